/*
 * One weekday rule of staff availability: a day number, a start and end time and a note.
 */
package com.quareren.superapp.dto;

import org.joda.time.LocalTime;

public class StaffAvailabilityWeekDayDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	/**
	 * A Long with no range check here, so the day numbering is whatever the caller uses.
	 */
	private Long dayOfWeek;
	/**
	 * The end time is not checked to follow the start time.
	 */
	private LocalTime startTime;
	private LocalTime endTime;
	private String note;

	public Long getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(final Long dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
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

	public String getNote() {
		return note;
	}

	public void setNote(final String note) {
		this.note = note;
	}

}
