/*
 * Records a deleted booking by its former id, start date, start time and resource, the resource
 * held as a plain string rather than an object.
 */
package com.quareren.superapp.dto;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class CachedDeletedBooking extends AbstractDto {

	private static final long serialVersionUID = 1L;

	/**
	 * Separate from the inherited id, so the DTO's own id and the deleted booking's id can differ.
	 */
	private Long deletedId;
	private LocalDate startDate;
	private LocalTime startTime;
	private String bookingResource;

	public Long getDeletedId() {
		return deletedId;
	}

	public void setDeletedId(final Long deletedId) {
		this.deletedId = deletedId;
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

	public String getBookingResource() {
		return bookingResource;
	}

	public void setBookingResource(final String bookingResource) {
		this.bookingResource = bookingResource;
	}

}
