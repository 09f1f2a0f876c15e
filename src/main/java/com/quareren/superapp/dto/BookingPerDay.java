/*
 * Pairs a count of bookings with the Joda LocalDate it starts on. Both fields start null, so
 * callers must check totalBookings before unboxing it.
 */
package com.quareren.superapp.dto;

import org.joda.time.LocalDate;

public class BookingPerDay extends AbstractDto {
	
	private static final long serialVersionUID = 1L;
	
	private Long totalBookings;
	private LocalDate startDate;

	public Long getTotalBookings() {
		return totalBookings;
	}

	public void setTotalBookings(Long totalBookings) {
		this.totalBookings = totalBookings;
	}

	/**
	 * @return the startDate
	 */
	public LocalDate getStartDate() {
		return startDate;
	}

	/**
	 * @param startDate the startDate to set
	 */
	public void setStartDate(final LocalDate startDate) {
		this.startDate = startDate;
	}

    
}
