/*
 * Wraps one CustomerBooking together with a display description and a booking count. The
 * description and count have defaults, while the booking itself starts null.
 */
package com.quareren.superapp.dto;

import com.quareren.superapp.model.CustomerBooking;

public class BookingSessionDto extends AbstractDto {
	
	private static final long serialVersionUID = 1L;
	
	private CustomerBooking customerBooking;
	/**
	 * Defaults to an empty string, so a fresh instance reads as blank rather than null.
	 */
	private String bookingTimeDayDescription = "";
	/**
	 * Defaults to 0L, so unboxing the count on a new instance is safe until a caller sets null.
	 */
	private Long numberOfBookings = 0L;

	public CustomerBooking getCustomerBooking() {
		return customerBooking;
	}

	public void setCustomerBooking(final CustomerBooking customerBooking) {
		this.customerBooking = customerBooking;
	}

	public String getBookingTimeDayDescription() {
		return bookingTimeDayDescription;
	}

	public void setBookingTimeDayDescription(final String bookingTimeDayDescription) {
		this.bookingTimeDayDescription = bookingTimeDayDescription;
	}

	public Long getNumberOfBookings() {
		return numberOfBookings;
	}

	public void setNumberOfBookings(final Long numberOfBookings) {
		this.numberOfBookings = numberOfBookings;
	}

	
}
