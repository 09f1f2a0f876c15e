/*
 * Gathers, in one object, a customer's booked class for payment handling: its date, start time and
 * length, the staff and class treatment, the booking resource, group size and lesson position,
 * attendance, and the customer's payment and receipt state. Every field is nullable and has no
 * default, so an unset Boolean reads as null, not false. Staff and class treatment are held as
 * DTOs, but the booking resource is held as the model type itself. No method derives one field
 * from another, so prices, amounts paid and group values come back exactly as they were supplied.
 */
package com.quareren.superapp.dto;

import com.quareren.superapp.model.BookingResource;

import java.math.BigDecimal;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class CustomerClassForPaymentDto extends AbstractDto {
	
	private static final long serialVersionUID = 1L;

	private Boolean strikeout;
	private Long customerBookingId;
	private LocalDate startDate;
	/**
	 * Date and start time are kept apart from durationMinutes, and nothing here combines them. For
	 * example, a 10:00 start with 45 minutes ends at 10:45 only if the reader computes that.
	 */
	private LocalTime startTime;
	private Long durationMinutes;
	private StaffDto staffDto;
	private String notes;
	/**
	 * Held as the model object, not as a DTO like staffDto and classTreatmentDto.
	 */
	private BookingResource bookingResource;
	private ClassTreatmentDto classTreatmentDto;
	
	private Long totalPeopleInGroup;
	
	private Long lessonNumberNOfGroup;
	
	/**
	 * Nullable, so null means not set rather than absent; unboxing it unchecked throws a
	 * NullPointerException.
	 */
	private Boolean customerAttendedBooking;
	
	// Customer Information
	private Boolean receiptBeenPrinted;
	private Boolean paid;
	/**
	 * Stored independently of priceOfClass, paid and datePaid. No method compares them, so keeping
	 * the amount, the flag and the date consistent is the job of whoever fills the object.
	 */
	private BigDecimal totalPaid;
	private LocalDate datePaid;
	/**
	 * A date, not a flag. receiptBeenPrinted is the matching Boolean, and the two are set
	 * separately with no check that they agree.
	 */
	private LocalDate receiptPrinted;
	
	private BigDecimal priceOfClass;
	
	/**
	 * Set separately from totalPeopleInGroup; neither value is derived from or checked against the
	 * other.
	 */
	private Boolean trueIfGroupBooking;
	
	/**
	 * A String, so any receipt number format is kept as given, with no parsing or validation here.
	 */
	private String customerReceiptNumber;



	public Boolean getStrikeout() {
		return strikeout;
	}


	public void setStrikeout(Boolean strikeout) {
		this.strikeout = strikeout;
	}


	public Long getCustomerBookingId() {
		return customerBookingId;
	}


	public void setCustomerBookingId(Long customerBookingId) {
		this.customerBookingId = customerBookingId;
	}


	public LocalDate getStartDate() {
		return startDate;
	}


	public void setStartDate(LocalDate startDate) {
		this.startDate = startDate;
	}


	public LocalTime getStartTime() {
		return startTime;
	}


	public void setStartTime(LocalTime startTime) {
		this.startTime = startTime;
	}


	public Long getDurationMinutes() {
		return durationMinutes;
	}


	public void setDurationMinutes(Long durationMinutes) {
		this.durationMinutes = durationMinutes;
	}


	public StaffDto getStaffDto() {
		return staffDto;
	}


	public void setStaffDto(StaffDto staffDto) {
		this.staffDto = staffDto;
	}


	public String getNotes() {
		return notes;
	}


	public void setNotes(String notes) {
		this.notes = notes;
	}


	public BookingResource getBookingResource() {
		return bookingResource;
	}


	public void setBookingResource(BookingResource bookingResource) {
		this.bookingResource = bookingResource;
	}

	public ClassTreatmentDto getClassTreatmentDto() {
		return classTreatmentDto;
	}


	public void setClassTreatmentDto(ClassTreatmentDto classTreatmentDto) {
		this.classTreatmentDto = classTreatmentDto;
	}


	public Long getTotalPeopleInGroup() {
		return totalPeopleInGroup;
	}


	public void setTotalPeopleInGroup(Long totalPeopleInGroup) {
		this.totalPeopleInGroup = totalPeopleInGroup;
	}


	public Long getLessonNumberNOfGroup() {
		return lessonNumberNOfGroup;
	}

	public void setLessonNumberNOfGroup(Long lessonNumberNOfGroup) {
		this.lessonNumberNOfGroup = lessonNumberNOfGroup;
	}


	public Boolean getCustomerAttendedBooking() {
		return customerAttendedBooking;
	}


	public void setCustomerAttendedBooking(Boolean customerAttendedBooking) {
		this.customerAttendedBooking = customerAttendedBooking;
	}


	public Boolean getReceiptBeenPrinted() {
		return receiptBeenPrinted;
	}


	public void setReceiptBeenPrinted(Boolean receiptBeenPrinted) {
		this.receiptBeenPrinted = receiptBeenPrinted;
	}


	public Boolean getPaid() {
		return paid;
	}


	public void setPaid(Boolean paid) {
		this.paid = paid;
	}


	public BigDecimal getTotalPaid() {
		return totalPaid;
	}


	public void setTotalPaid(BigDecimal totalPaid) {
		this.totalPaid = totalPaid;
	}


	public LocalDate getDatePaid() {
		return datePaid;
	}


	public void setDatePaid(LocalDate datePaid) {
		this.datePaid = datePaid;
	}


	public LocalDate getReceiptPrinted() {
		return receiptPrinted;
	}


	public void setReceiptPrinted(LocalDate receiptPrinted) {
		this.receiptPrinted = receiptPrinted;
	}


	public BigDecimal getPriceOfClass() {
		return priceOfClass;
	}


	public void setPriceOfClass(BigDecimal priceOfClass) {
		this.priceOfClass = priceOfClass;
	}


	public Boolean getTrueIfGroupBooking() {
		return trueIfGroupBooking;
	}


	public void setTrueIfGroupBooking(Boolean trueIfGroupBooking) {
		this.trueIfGroupBooking = trueIfGroupBooking;
	}


	public String getCustomerReceiptNumber() {
		return customerReceiptNumber;
	}


	public void setCustomerReceiptNumber(String customerReceiptNumber) {
		this.customerReceiptNumber = customerReceiptNumber;
	}
	
	

}
