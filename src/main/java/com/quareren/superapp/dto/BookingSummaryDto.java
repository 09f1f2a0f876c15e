/*
 * Gathers booking data for one view in three groups, each a set of stored references with no
 * logic. The first group is a booking resource and business. The second is a customer with
 * bookings split into past, today and future lists plus a total. The third is a class treatment
 * and staff member with the same three-way split and total. A separate list of dates sits
 * alongside these groups. Every field starts null, so readers must check each list and total
 * before use.
 */
package com.quareren.superapp.dto;

import com.quareren.superapp.model.BookingResource;
import com.quareren.superapp.model.Business;
import com.quareren.superapp.model.ClassTreatment;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.Staff;

import java.util.List;

import org.joda.time.LocalDate;

public class BookingSummaryDto extends AbstractDto {

	private static final long serialVersionUID = 1L;
	//Booking Summary
	private BookingResource bookingResource;
	private Business business;
	//Customer Booking Summary
	private Customer customer;
	/**
	 * The past, today and future lists are set independently. Nothing here assigns a booking to
	 * one list by comparing its date with today.
	 */
	private List<CustomerBooking> customerBookingListInPast;
	private List<CustomerBooking> customerBookingListToday;
	private List<CustomerBooking> customerBookingListInFuture;
	/**
	 * Stored separately from the three lists and not computed from their sizes. If the lists hold
	 * 2, 1 and 1 bookings, this total reads 4 only if the caller sets it so.
	 */
	private Long totalCustomerBookings;
	//Staff Booking Summary
	private ClassTreatment classTreatment;
	private Staff staff;
	/**
	 * The staff lists mirror the customer lists but are filled separately, so the same
	 * CustomerBooking can appear in both groups.
	 */
	private List<CustomerBooking> staffBookingListInPast;
	private List<CustomerBooking> staffBookingListToday;
	private List<CustomerBooking> staffBookingListInFuture;
	private Long totalStaffBookings;

	/**
	 * A plain list of Joda LocalDate days, kept apart from the booking lists and not checked
	 * against them.
	 */
	private List<LocalDate> dateList;
	
	public BookingResource getBookingResource() {
		return bookingResource;
	}

	public void setBookingResource(final BookingResource bookingResource) {
		this.bookingResource = bookingResource;
	}

	public Business getBusiness() {
		return business;
	}

	public void setBusiness(final Business business) {
		this.business = business;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(final Customer customer) {
		this.customer = customer;
	}

	public List<CustomerBooking> getCustomerBookingListInPast() {
		return customerBookingListInPast;
	}

	/**
	 * Each list setter stores the caller's list by reference without copying, so later changes the
	 * caller makes to that list show through the getter.
	 */
	public void setCustomerBookingListInPast(final List<CustomerBooking> customerBookingListInPast) {
		this.customerBookingListInPast = customerBookingListInPast;
	}

	public List<CustomerBooking> getCustomerBookingListToday() {
		return customerBookingListToday;
	}

	public void setCustomerBookingListToday(final List<CustomerBooking> customerBookingListToday) {
		this.customerBookingListToday = customerBookingListToday;
	}

	public List<CustomerBooking> getCustomerBookingListInFuture() {
		return customerBookingListInFuture;
	}

	public void setCustomerBookingListInFuture(final List<CustomerBooking> customerBookingListInFuture) {
		this.customerBookingListInFuture = customerBookingListInFuture;
	}

	public ClassTreatment getClassTreatment() {
		return classTreatment;
	}

	public void setClassTreatment(final ClassTreatment classTreatment) {
		this.classTreatment = classTreatment;
	}

	public Staff getStaff() {
		return staff;
	}

	public void setStaff(final Staff staff) {
		this.staff = staff;
	}

	public List<CustomerBooking> getStaffBookingListInPast() {
		return staffBookingListInPast;
	}

	public void setStaffBookingListInPast(final List<CustomerBooking> staffBookingListInPast) {
		this.staffBookingListInPast = staffBookingListInPast;
	}

	public List<CustomerBooking> getStaffBookingListToday() {
		return staffBookingListToday;
	}

	public void setStaffBookingListToday(final List<CustomerBooking> staffBookingListToday) {
		this.staffBookingListToday = staffBookingListToday;
	}

	public List<CustomerBooking> getStaffBookingListInFuture() {
		return staffBookingListInFuture;
	}

	public void setStaffBookingListInFuture(final List<CustomerBooking> staffBookingListInFuture) {
		this.staffBookingListInFuture = staffBookingListInFuture;
	}

	public Long getTotalCustomerBookings() {
		return totalCustomerBookings;
	}

	public void setTotalCustomerBookings(final Long totalCustomerBookings) {
		this.totalCustomerBookings = totalCustomerBookings;
	}

	public Long getTotalStaffBookings() {
		return totalStaffBookings;
	}

	public void setTotalStaffBookings(final Long totalStaffBookings) {
		this.totalStaffBookings = totalStaffBookings;
	}

	public List<LocalDate> getDateList() {
		return dateList;
	}

	public void setDateList(final List<LocalDate> dateList) {
		this.dateList = dateList;
	}
	
	
}
