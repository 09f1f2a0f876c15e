/*
 * Records one customer's movement relative to a booking. It holds a direction Boolean, free-text
 * notes, a group of Boolean reason flags, the from and to date and time, and a staff name. The
 * reason flags are separate fields, so several can be true at once and none clears another;
 * setting classTooFull, for example, leaves noReasonGiven as it was. Every Boolean starts as null,
 * so a reason that was never set reads null rather than false. Nothing is computed here, and every
 * value comes back as it was stored.
 */
package com.quareren.superapp.dto;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class CustomerMovementDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	private CustomerDto customer;
	
	/**
	 * By its name, true is a movement into this booking and false a movement out. Null means no
	 * direction was set, and unboxing it without a check throws a NullPointerException.
	 */
	private Boolean movementIntoThisBookingElseOutOfThisBooking;
	
	/*
	 * Notes
	 */
	private String notes;
	
	/**
	 * Stored like the other reasons, with no rule that it excludes them; readers that want a
	 * single reason must resolve conflicts themselves.
	 */
	private Boolean noReasonGiven;
	
	private Boolean notHappyWithTheClass;
	private Boolean notHappyWithTheTeacher;
	private Boolean movedToAHigherClass;
	private Boolean movedToALowerClass;
	private Boolean classTooFull;
	private Boolean classTooEmpty;
	private Boolean classCancelled;
	
	/**
	 * From and to are each split into a LocalDate and a LocalTime. A move from a Monday 09:00 slot
	 * to a Wednesday 18:00 slot sets fromDate and fromTime to the first, and toDate and toTime to
	 * the second.
	 */
	private LocalDate fromDate;
	private LocalTime fromTime;
	
	private LocalDate toDate;
	private LocalTime toTime;
	
	/**
	 * A plain name string, not a StaffDto as in CustomerClassForPaymentDto, so only the name is
	 * carried.
	 */
	private String staffName;
	
	
	public CustomerDto getCustomer() {
		return customer;
	}
	public void setCustomer(CustomerDto customer) {
		this.customer = customer;
	}
	public Boolean getMovementIntoThisBookingElseOutOfThisBooking() {
		return movementIntoThisBookingElseOutOfThisBooking;
	}
	public void setMovementIntoThisBookingElseOutOfThisBooking(
			Boolean movementIntoThisBookingElseOutOfThisBooking) {
		this.movementIntoThisBookingElseOutOfThisBooking = movementIntoThisBookingElseOutOfThisBooking;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public Boolean getNoReasonGiven() {
		return noReasonGiven;
	}
	public void setNoReasonGiven(Boolean noReasonGiven) {
		this.noReasonGiven = noReasonGiven;
	}
	public Boolean getNotHappyWithTheClass() {
		return notHappyWithTheClass;
	}
	public void setNotHappyWithTheClass(Boolean notHappyWithTheClass) {
		this.notHappyWithTheClass = notHappyWithTheClass;
	}
	public Boolean getNotHappyWithTheTeacher() {
		return notHappyWithTheTeacher;
	}
	public void setNotHappyWithTheTeacher(Boolean notHappyWithTheTeacher) {
		this.notHappyWithTheTeacher = notHappyWithTheTeacher;
	}
	public Boolean getMovedToAHigherClass() {
		return movedToAHigherClass;
	}
	public void setMovedToAHigherClass(Boolean movedToAHigherClass) {
		this.movedToAHigherClass = movedToAHigherClass;
	}
	public Boolean getMovedToALowerClass() {
		return movedToALowerClass;
	}
	public void setMovedToALowerClass(Boolean movedToALowerClass) {
		this.movedToALowerClass = movedToALowerClass;
	}
	public Boolean getClassTooFull() {
		return classTooFull;
	}
	public void setClassTooFull(Boolean classTooFull) {
		this.classTooFull = classTooFull;
	}
	public Boolean getClassTooEmpty() {
		return classTooEmpty;
	}
	public void setClassTooEmpty(Boolean classTooEmpty) {
		this.classTooEmpty = classTooEmpty;
	}
	public Boolean getClassCancelled() {
		return classCancelled;
	}
	public void setClassCancelled(Boolean classCancelled) {
		this.classCancelled = classCancelled;
	}
	public LocalDate getFromDate() {
		return fromDate;
	}
	public void setFromDate(LocalDate fromDate) {
		this.fromDate = fromDate;
	}
	public LocalTime getFromTime() {
		return fromTime;
	}
	public void setFromTime(LocalTime fromTime) {
		this.fromTime = fromTime;
	}
	public LocalDate getToDate() {
		return toDate;
	}
	public void setToDate(LocalDate toDate) {
		this.toDate = toDate;
	}
	public LocalTime getToTime() {
		return toTime;
	}
	public void setToTime(LocalTime toTime) {
		this.toTime = toTime;
	}
	public String getStaffName() {
		return staffName;
	}
	public void setStaffName(String staffName) {
		this.staffName = staffName;
	} 
	
	
	

}
