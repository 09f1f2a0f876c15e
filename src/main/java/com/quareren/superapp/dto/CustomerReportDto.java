/*
 * Exposes public fields, with no accessors, for a customer's booking dates, the index and date of
 * the current or next booking, past and future booking counts, and strikeouts.
 */
package com.quareren.superapp.dto;

import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.Strikeout;

import java.util.List;

import org.joda.time.LocalDate;

public class CustomerReportDto extends AbstractDto {

	private static final long serialVersionUID = 1L;
	
	public List<CustomerBooking> allbookingDates;
	
	public Long currentOrNextBookingIndex;
	public LocalDate currentOrNextBookingDate;
	
	public Long totalFutureBookingsIncludingToday;
	public Long totalPastBookingsNotIncludingToday;
	
	public List<Strikeout> strikeouts;
	
	
}
