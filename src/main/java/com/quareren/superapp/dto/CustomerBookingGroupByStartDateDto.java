/*
 * Groups CustomerBooking objects under one start date together with a Long total.
 */
package com.quareren.superapp.dto;

import com.quareren.superapp.model.CustomerBooking;

import java.util.LinkedList;
import java.util.List;

import org.joda.time.LocalDate;

public class CustomerBookingGroupByStartDateDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	private LocalDate startDate;
	/**
	 * Set independently of the list; nothing here keeps it equal to customerBooking.size().
	 */
	private Long totalBookings;
	/**
	 * Starts as an empty LinkedList so callers can add to getCustomerBooking() directly; the
	 * getter returns this same list, not a copy.
	 */
	private List<CustomerBooking> customerBooking = new LinkedList<CustomerBooking>();

	public LocalDate getStartDate() {
		return startDate;
	}

	public void setStartDate(final LocalDate startDate) {
		this.startDate = startDate;
	}

	public Long getTotalBookings() {
		return totalBookings;
	}

	public void setTotalBookings(final Long totalBookings) {
		this.totalBookings = totalBookings;
	}

	public List<CustomerBooking> getCustomerBooking() {
		return customerBooking;
	}

	public void setCustomerBooking(final List<CustomerBooking> customerBooking) {
		this.customerBooking = customerBooking;
	}

}
