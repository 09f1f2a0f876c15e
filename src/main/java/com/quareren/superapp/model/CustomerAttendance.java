/*
 * Records one customer's attendance within a booking's attendance record, with its attendance
 * state, payment link, payment status and cost price. Each row must point at a customer and at a
 * CustomerBookingAttendance, which lists these rows through its inverse set. The accessors only
 * read and write fields, and JPA writes the links on flush.
 */
package com.quareren.superapp.model;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "customer_attendance")
public class CustomerAttendance extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	@JoinColumn(name = "customer", nullable = false)
	@ManyToOne(fetch = FetchType.LAZY)
	private Customer customer;

	/**
	 * Cascade ALL passes persist, merge and remove on this row on to the linked
	 * CustomerBookingAttendance, so removing one attendance row also removes that parent record.
	 */
	@ManyToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@JoinColumn(name = "customer_booking_attendance", nullable = false)
	private CustomerBookingAttendance customerBookingAttendance;

	@Column(name = "customer_attendance_state")
	private CustomerAttendanceState customerAttendanceState;
	
	@JoinColumn(name = "customer_payment", nullable = true)
	@ManyToOne(fetch = FetchType.LAZY)
	private FinancialPaymentFromCustomer customerPayment;
	/**
	 * New instances start as NotPaid, but the column accepts null, so a row loaded from the
	 * database may still carry null.
	 */
	@Column(name = "payment_status", nullable = true)
	private FinancialPaymentStatus status = FinancialPaymentStatus.NotPaid;

	/**
	 * Optional link with cascade ALL, so a new price set here is persisted together with this
	 * attendance.
	 */
	@JoinColumn(name = "financial_cost", nullable = true)
	@ManyToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private FinancialCustomerBookingPrice financialCostPrice;

	public CustomerAttendance() {
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public CustomerBookingAttendance getCustomerBookingAttendance() {
		return customerBookingAttendance;
	}

	public void setCustomerBookingAttendance(
			CustomerBookingAttendance customerBookingAttendance) {
		this.customerBookingAttendance = customerBookingAttendance;
	}

	public CustomerAttendanceState getCustomerAttendanceState() {
		return customerAttendanceState;
	}

	public void setCustomerAttendanceState(
			CustomerAttendanceState customerAttendanceState) {
		this.customerAttendanceState = customerAttendanceState;
	}

	public FinancialPaymentFromCustomer getCustomerPayment() {
		return customerPayment;
	}

	public void setCustomerPayment(FinancialPaymentFromCustomer customerPayment) {
		this.customerPayment = customerPayment;
	}

	public FinancialPaymentStatus getStatus() {
		return status;
	}

	public void setStatus(FinancialPaymentStatus status) {
		this.status = status;
	}

	public FinancialCustomerBookingPrice getFinancialCostPrice() {
		return financialCostPrice;
	}

	public void setFinancialCostPrice(
			FinancialCustomerBookingPrice financialCostPrice) {
		this.financialCostPrice = financialCostPrice;
	}

}
