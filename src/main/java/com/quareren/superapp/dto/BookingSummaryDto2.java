/*
 * Bundles a BookingSummaryDto with one Booking, one CustomerBooking, and three detail lists for
 * attendance summaries, receipt payments and customer movements. The three lists start as empty
 * LinkedLists, so callers can add entries straight away. The single references and the nested
 * summary start null.
 */
package com.quareren.superapp.dto;

import com.quareren.superapp.model.Booking;
import com.quareren.superapp.model.CustomerBooking;

import java.util.LinkedList;
import java.util.List;

public class BookingSummaryDto2 extends AbstractDto {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds the nested summary by reference, so changes made through either object are seen by
	 * both.
	 */
	private BookingSummaryDto bookingSummaryDto;
	private Booking booking;
	private CustomerBooking customerBooking;
	/**
	 * The empty initial lists keep insertion order and allow duplicates. The getters return the
	 * stored list itself, so adding through a getter changes this object.
	 */
	private List<CustomerAttendanceSummaryDto> customerAttendanceSummaryDtoList = new LinkedList<CustomerAttendanceSummaryDto>();
	private List<CustomerReceiptPaymentDto> customerReceiptPaymentDtoList = new LinkedList<CustomerReceiptPaymentDto>();
	private List<CustomerMovementDto> customerMovementDtoList = new LinkedList<CustomerMovementDto>();
	
	public BookingSummaryDto getBookingSummaryDto() {
		return bookingSummaryDto;
	}
	public void setBookingSummaryDto(final BookingSummaryDto bookingSummaryDto) {
		this.bookingSummaryDto = bookingSummaryDto;
	}
	public Booking getBooking() {
		return booking;
	}
	public void setBooking(final Booking booking) {
		this.booking = booking;
	}
	public CustomerBooking getCustomerBooking() {
		return customerBooking;
	}
	public void setCustomerBooking(final CustomerBooking customerBooking) {
		this.customerBooking = customerBooking;
	}
	public List<CustomerAttendanceSummaryDto> getCustomerAttendanceSummaryDtoList() {
		return customerAttendanceSummaryDtoList;
	}
	/**
	 * Replaces the list outright and accepts null, after which the getter returns null instead of
	 * an empty list.
	 */
	public void setCustomerAttendanceSummaryDtoList(final List<CustomerAttendanceSummaryDto> customerAttendanceSummaryDtoList) {
		this.customerAttendanceSummaryDtoList = customerAttendanceSummaryDtoList;
	}
	public List<CustomerReceiptPaymentDto> getCustomerReceiptPaymentDtoList() {
		return customerReceiptPaymentDtoList;
	}
	public void setCustomerReceiptPaymentDtoList(final List<CustomerReceiptPaymentDto> customerReceiptPaymentDtoList) {
		this.customerReceiptPaymentDtoList = customerReceiptPaymentDtoList;
	}
	public List<CustomerMovementDto> getCustomerMovementDtoList() {
		return customerMovementDtoList;
	}
	public void setCustomerMovementDtoList(final List<CustomerMovementDto> customerMovementDtoList) {
		this.customerMovementDtoList = customerMovementDtoList;
	}

}
