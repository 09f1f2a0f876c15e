/*
 * Groups the per-customer attendance rows for one customer booking. Both relations are inverse:
 * CustomerBooking.customerBookingAttendance and CustomerAttendance.customerBookingAttendance hold
 * the foreign keys. A link is therefore saved by setting those fields, not by changing this
 * entity.
 */
package com.quareren.superapp.model;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "customer_booking_attendance")
public class CustomerBookingAttendance extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	@OneToOne(optional = false,  mappedBy = "customerBookingAttendance", fetch = FetchType.LAZY)
	private CustomerBooking customerBooking;

	/**
	 * Starts as an empty set; adding an element here does not link it in the database.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "customerBookingAttendance")
	private Set<CustomerAttendance> customerAttendance = new HashSet<CustomerAttendance>(0);

	public CustomerBookingAttendance() {
	}

	public CustomerBooking getCustomerBooking() {
		return customerBooking;
	}

	public void setCustomerBooking(CustomerBooking customerBooking) {
		this.customerBooking = customerBooking;
	}

	public Set<CustomerAttendance> getCustomerAttendance() {
		return customerAttendance;
	}

	public void setCustomerAttendance(Set<CustomerAttendance> customerAttendance) {
		this.customerAttendance = customerAttendance;
	}

}
