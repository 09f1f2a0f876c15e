/*
 * Flattens one booking into a table row: booking id and unique id, note, duration, business and
 * class or treatment names, customer and staff names and prices, date, start and end times,
 * resource name, and flags for group and repeating bookings, with the group's customers as a list.
 * Names and the resource are held as plain strings rather than references to model objects, so the
 * row holds no link back to the model.
 */
package com.quareren.superapp.dto;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class TableBookingBookingDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	/**
	 * Separate from the inherited id and from uniqueId; the three are set independently and
	 * nothing here ties them together.
	 */
	private Long bookingId;
	private String uniqueId;
	private String bookingNote;
	/**
	 * Stored as given, not derived from startTime and endTime, so callers must keep it consistent;
	 * for a booking from 10:00 to 11:30 the matching value would be 90.
	 */
	private Long durationMinutes;
	private String business;
	private String classTreatment;
	private String customerFirstName;
	private String customerLastName;
	/**
	 * Kept separate from staffPrice; neither price is computed from durationMinutes here.
	 */
	private BigDecimal customerPrice;
	private LocalDate startDate;
	private LocalTime startTime;
	private LocalTime endTime;
	/**
	 * Null until set; a true value is not checked against groupCustomers being non-empty.
	 */
	private Boolean groupOfCustomers;
	/**
	 * Empty LinkedList from the start, returned live by getGroupCustomers so rows can be appended
	 * without a setter call.
	 */
	private List<TableBookingGroupCustomerDto> groupCustomers = new LinkedList<TableBookingGroupCustomerDto>();
	/**
	 * Only a flag; the repeat pattern itself is not carried in this DTO.
	 */
	private Boolean repeating;
	private String staffFirstName;
	private String staffLastName;
	private BigDecimal staffPrice;
	private String resource;

	public Long getBookingId() {
		return bookingId;
	}

	public void setBookingId(final Long bookingId) {
		this.bookingId = bookingId;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(final String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getBookingNote() {
		return bookingNote;
	}

	public void setBookingNote(final String bookingNote) {
		this.bookingNote = bookingNote;
	}

	public Long getDurationMinutes() {
		return durationMinutes;
	}

	public void setDurationMinutes(final Long durationMinutes) {
		this.durationMinutes = durationMinutes;
	}

	public String getBusiness() {
		return business;
	}

	public void setBusiness(final String business) {
		this.business = business;
	}

	public String getClassTreatment() {
		return classTreatment;
	}

	public void setClassTreatment(final String classTreatment) {
		this.classTreatment = classTreatment;
	}

	public String getCustomerFirstName() {
		return customerFirstName;
	}

	public void setCustomerFirstName(final String customerFirstName) {
		this.customerFirstName = customerFirstName;
	}

	public String getCustomerLastName() {
		return customerLastName;
	}

	public void setCustomerLastName(final String customerLastName) {
		this.customerLastName = customerLastName;
	}

	public BigDecimal getCustomerPrice() {
		return customerPrice;
	}

	public void setCustomerPrice(final BigDecimal customerPrice) {
		this.customerPrice = customerPrice;
	}

	public LocalDate getStartDate() {
		return startDate;
	}

	public void setStartDate(final LocalDate startDate) {
		this.startDate = startDate;
	}

	public LocalTime getStartTime() {
		return startTime;
	}

	public void setStartTime(final LocalTime startTime) {
		this.startTime = startTime;
	}

	public LocalTime getEndTime() {
		return endTime;
	}

	public void setEndTime(final LocalTime endTime) {
		this.endTime = endTime;
	}

	public Boolean getGroupOfCustomers() {
		return groupOfCustomers;
	}

	public void setGroupOfCustomers(final Boolean groupOfCustomers) {
		this.groupOfCustomers = groupOfCustomers;
	}

	public List<TableBookingGroupCustomerDto> getGroupCustomers() {
		return groupCustomers;
	}

	public void setGroupCustomers(final List<TableBookingGroupCustomerDto> groupCustomers) {
		this.groupCustomers = groupCustomers;
	}

	public Boolean getRepeating() {
		return repeating;
	}

	public void setRepeating(final Boolean repeating) {
		this.repeating = repeating;
	}

	public String getStaffFirstName() {
		return staffFirstName;
	}

	public void setStaffFirstName(final String staffFirstName) {
		this.staffFirstName = staffFirstName;
	}

	public String getStaffLastName() {
		return staffLastName;
	}

	public void setStaffLastName(final String staffLastName) {
		this.staffLastName = staffLastName;
	}

	public BigDecimal getStaffPrice() {
		return staffPrice;
	}

	public void setStaffPrice(final BigDecimal staffPrice) {
		this.staffPrice = staffPrice;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(final String resource) {
		this.resource = resource;
	}

}
