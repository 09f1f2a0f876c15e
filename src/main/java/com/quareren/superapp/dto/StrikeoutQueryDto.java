/*
 * Carries the answers to a strikeout query about a customer: whether all of that customer's
 * bookings on the day are struck out, flags for what went wrong and how the customer made contact,
 * free text for other reasons and other contact means, the customer's first name, and a start and
 * end time. Every Boolean starts null, so each answer can be true, false or still unanswered, and
 * nothing here makes the flags agree with each other.
 */
package com.quareren.superapp.dto;

import org.joda.time.DateTime;

public class StrikeoutQueryDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; reading it straight into a boolean on a fresh object throws
	 * NullPointerException on unboxing.
	 */
	private Boolean allBookingsForThisCustomerOnThisDayStrikedOut;
	/**
	 * These four reason flags are independent fields, so more than one can be true at once.
	 */
	private Boolean customerLateForBooking;
	private Boolean customerChangedBookingDateTime;
	private Boolean customerCancelledBooking;
	private Boolean customerNoShow;
	/**
	 * The contact flags are independent as well; customerDidNotContactUs is not cleared when a
	 * contact flag is set, nor the other way round.
	 */
	private Boolean customerContactedUsByPhone;
	private Boolean customerContactedUsByEmail;
	private Boolean customerContactedUsInPerson;
	private Boolean customerDidNotContactUs;
	/**
	 * Free text paired with the flags above; it is stored as given and may be null or empty.
	 */
	private String customerGaveOtherReasonForStrikeout;
	private String customerContactOther;
	/**
	 * Only a first name is kept here, with no customer id.
	 */
	private String customerFirstName;
	/**
	 * Full DateTime values with time of day and zone, unlike the LocalDate fields of the other
	 * DTOs here; nothing checks that startDate precedes endDate.
	 */
	private DateTime startDate;
	private DateTime endDate;

	public Boolean getAllBookingsForThisCustomerOnThisDayStrikedOut() {
		return allBookingsForThisCustomerOnThisDayStrikedOut;
	}

	public void setAllBookingsForThisCustomerOnThisDayStrikedOut(final Boolean allBookingsForThisCustomerOnThisDayStrikedOut) {
		this.allBookingsForThisCustomerOnThisDayStrikedOut = allBookingsForThisCustomerOnThisDayStrikedOut;
	}

	public Boolean getCustomerLateForBooking() {
		return customerLateForBooking;
	}

	public void setCustomerLateForBooking(final Boolean customerLateForBooking) {
		this.customerLateForBooking = customerLateForBooking;
	}

	public Boolean getCustomerChangedBookingDateTime() {
		return customerChangedBookingDateTime;
	}

	public void setCustomerChangedBookingDateTime(final Boolean customerChangedBookingDateTime) {
		this.customerChangedBookingDateTime = customerChangedBookingDateTime;
	}

	public Boolean getCustomerCancelledBooking() {
		return customerCancelledBooking;
	}

	public void setCustomerCancelledBooking(final Boolean customerCancelledBooking) {
		this.customerCancelledBooking = customerCancelledBooking;
	}

	public Boolean getCustomerNoShow() {
		return customerNoShow;
	}

	public void setCustomerNoShow(final Boolean customerNoShow) {
		this.customerNoShow = customerNoShow;
	}

	public Boolean getCustomerContactedUsByPhone() {
		return customerContactedUsByPhone;
	}

	public void setCustomerContactedUsByPhone(final Boolean customerContactedUsByPhone) {
		this.customerContactedUsByPhone = customerContactedUsByPhone;
	}

	public Boolean getCustomerContactedUsByEmail() {
		return customerContactedUsByEmail;
	}

	public void setCustomerContactedUsByEmail(final Boolean customerContactedUsByEmail) {
		this.customerContactedUsByEmail = customerContactedUsByEmail;
	}

	public Boolean getCustomerContactedUsInPerson() {
		return customerContactedUsInPerson;
	}

	public void setCustomerContactedUsInPerson(final Boolean customerContactedUsInPerson) {
		this.customerContactedUsInPerson = customerContactedUsInPerson;
	}

	public Boolean getCustomerDidNotContactUs() {
		return customerDidNotContactUs;
	}

	public void setCustomerDidNotContactUs(final Boolean customerDidNotContactUs) {
		this.customerDidNotContactUs = customerDidNotContactUs;
	}

	public String getCustomerGaveOtherReasonForStrikeout() {
		return customerGaveOtherReasonForStrikeout;
	}

	public void setCustomerGaveOtherReasonForStrikeout(final String customerGaveOtherReasonForStrikeout) {
		this.customerGaveOtherReasonForStrikeout = customerGaveOtherReasonForStrikeout;
	}

	public String getCustomerContactOther() {
		return customerContactOther;
	}

	public void setCustomerContactOther(final String customerContactOther) {
		this.customerContactOther = customerContactOther;
	}

	public String getCustomerFirstName() {
		return customerFirstName;
	}

	public void setCustomerFirstName(final String customerFirstName) {
		this.customerFirstName = customerFirstName;
	}

	public DateTime getStartDate() {
		return startDate;
	}

	public void setStartDate(final DateTime startDate) {
		this.startDate = startDate;
	}

	public DateTime getEndDate() {
		return endDate;
	}

	public void setEndDate(final DateTime endDate) {
		this.endDate = endDate;
	}

}
