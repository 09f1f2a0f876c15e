/*
 * Carries a description and a Joda start and end LocalTime, which are times of day with no date or
 * zone, through plain getters and setters.
 */
package com.quareren.superapp.dto;

import org.joda.time.LocalTime;

public class TimeSpanDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	private String description;
	/**
	 * Nothing here checks that startTime comes before endTime or that either one is set.
	 */
	private LocalTime startTime;
	private LocalTime endTime;

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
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

}
