/*
 * Bundles two message lines and a browser session id with Booking, Staff and Customer model
 * objects, plus a flag that defaults to false. Values are stored by reference as given, so the DTO
 * shares its model objects with whoever set them.
 */
package com.quareren.superapp.dto;

import com.quareren.superapp.model.Booking;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.Staff;

public class MessageBooking extends AbstractDto {

	private static final long serialVersionUID = 1L;

	private String messageLineA;
	private String messageLineB;
	/**
	 * Null until set; this class neither creates nor checks session ids.
	 */
	private Long browserSessionId;
	private Booking booking;
	private Staff staff;
	private Customer customer;
	/**
	 * Defaults to false instead of null, so getObjectUpdateOnly can be unboxed before any setter
	 * call.
	 */
	private Boolean objectUpdateOnly = false;

	public String getMessageLineA() {
		return messageLineA;
	}

	public void setMessageLineA(final String messageLineA) {
		this.messageLineA = messageLineA;
	}

	public String getMessageLineB() {
		return messageLineB;
	}

	public void setMessageLineB(final String messageLineB) {
		this.messageLineB = messageLineB;
	}

	public Long getBrowserSessionId() {
		return browserSessionId;
	}

	public void setBrowserSessionId(final Long browserSessionId) {
		this.browserSessionId = browserSessionId;
	}

	public Booking getBooking() {
		return booking;
	}

	public void setBooking(final Booking booking) {
		this.booking = booking;
	}

	public Staff getStaff() {
		return staff;
	}

	public void setStaff(final Staff staff) {
		this.staff = staff;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(final Customer customer) {
		this.customer = customer;
	}

	public Boolean getObjectUpdateOnly() {
		return objectUpdateOnly;
	}

	public void setObjectUpdateOnly(final Boolean objectUpdateOnly) {
		this.objectUpdateOnly = objectUpdateOnly;
	}

}
