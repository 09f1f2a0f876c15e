/*
 * One day of staff availability: a date, an available flag, a note, a single start and end time
 * pair and a list of further TimeSpanDto spans.
 */
package com.quareren.superapp.dto;

import java.util.LinkedList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class StaffAvailabilityDayDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	private LocalDate startDate;
	/**
	 * Null until set, so it can be true, false or not yet known.
	 */
	private Boolean available;
	private String note;
	/**
	 * A single time pair kept alongside availableTimes; nothing here keeps the two in step.
	 */
	private LocalTime startTimeA;
	private LocalTime endTimeA;
	/**
	 * Empty LinkedList by default and returned live from getAvailableTimes, so appending needs no
	 * prior setter call.
	 */
	private List<TimeSpanDto> availableTimes = new LinkedList<TimeSpanDto>();

	public LocalDate getStartDate() {
		return startDate;
	}

	public void setStartDate(final LocalDate startDate) {
		this.startDate = startDate;
	}

	public Boolean getAvailable() {
		return available;
	}

	public void setAvailable(final Boolean available) {
		this.available = available;
	}

	public String getNote() {
		return note;
	}

	public void setNote(final String note) {
		this.note = note;
	}

	public LocalTime getStartTimeA() {
		return startTimeA;
	}

	public void setStartTimeA(final LocalTime startTimeA) {
		this.startTimeA = startTimeA;
	}

	public LocalTime getEndTimeA() {
		return endTimeA;
	}

	public void setEndTimeA(final LocalTime endTimeA) {
		this.endTimeA = endTimeA;
	}

	public List<TimeSpanDto> getAvailableTimes() {
		return availableTimes;
	}

	public void setAvailableTimes(final List<TimeSpanDto> availableTimes) {
		this.availableTimes = availableTimes;
	}

}
