/*
 * A day header for a booking table: a date, a Long count of child rows and a unique id string.
 */
package com.quareren.superapp.dto;

import org.joda.time.LocalDate;

public class TableBookingDayDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	private LocalDate startDate;
	/**
	 * Set by the caller; nothing here counts the rows it describes.
	 */
	private Long totalChildren;
	private String uniqueId;

	public LocalDate getStartDate() {
		return startDate;
	}

	public void setStartDate(final LocalDate startDate) {
		this.startDate = startDate;
	}

	public Long getTotalChildren() {
		return totalChildren;
	}

	public void setTotalChildren(final Long totalChildren) {
		this.totalChildren = totalChildren;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(final String uniqueId) {
		this.uniqueId = uniqueId;
	}

}
