/*
 * Describes one bookable time for a resource, with its date and start time, or, when
 * containsMessageOnly is set, just up to three lines of message text. Every field is a plain
 * property read and written through paired getters and setters, with no checks or derived values.
 */
package com.quareren.superapp.dto;

import com.quareren.superapp.model.BookingResource;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class AvailableBookingTimeResourceDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts false rather than null, so getContainsMessageOnly can be unboxed safely on a fresh
	 * object; every other field here starts null.
	 */
	private Boolean containsMessageOnly = false;
	private String messageLine1;
	private String messageLine2;
	private String messageLine3;
	private BookingResource resource;
	private LocalDate startDate;
	private LocalTime startTime;
	/**
	 * Null until set, unlike containsMessageOnly, so unboxing it to a boolean before setExactMatch
	 * is called throws NullPointerException.
	 */
	private Boolean exactMatch;
	private Long totalItems;

	public Boolean getContainsMessageOnly() {
		return containsMessageOnly;
	}

	public void setContainsMessageOnly(final Boolean containsMessageOnly) {
		this.containsMessageOnly = containsMessageOnly;
	}

	public String getMessageLine1() {
		return messageLine1;
	}

	public void setMessageLine1(final String messageLine1) {
		this.messageLine1 = messageLine1;
	}

	public String getMessageLine2() {
		return messageLine2;
	}

	public void setMessageLine2(final String messageLine2) {
		this.messageLine2 = messageLine2;
	}

	public String getMessageLine3() {
		return messageLine3;
	}

	public void setMessageLine3(final String messageLine3) {
		this.messageLine3 = messageLine3;
	}

	public BookingResource getResource() {
		return resource;
	}

	public void setResource(final BookingResource resource) {
		this.resource = resource;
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

	public Boolean getExactMatch() {
		return exactMatch;
	}

	public void setExactMatch(final Boolean exactMatch) {
		this.exactMatch = exactMatch;
	}

	public Long getTotalItems() {
		return totalItems;
	}

	public void setTotalItems(final Long totalItems) {
		this.totalItems = totalItems;
	}

}
