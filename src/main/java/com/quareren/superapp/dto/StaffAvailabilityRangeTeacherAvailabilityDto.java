/*
 * One teacher's entry for a single date: a list of TimeSpanDto spans plus availability and comment
 * strings.
 */
package com.quareren.superapp.dto;

import java.util.List;

import org.joda.time.LocalDate;

public class StaffAvailabilityRangeTeacherAvailabilityDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	private LocalDate startDate;
	/**
	 * Unlike the list fields in the sibling DTOs, this one has no default, so getAvailableTimes
	 * returns null until set.
	 */
	private List<TimeSpanDto> availableTimes;
	/**
	 * A string, not a flag; no allowed values are enforced here.
	 */
	private String availability;
	private String comment;

	public LocalDate getStartDate() {
		return startDate;
	}

	public void setStartDate(final LocalDate startDate) {
		this.startDate = startDate;
	}

	public List<TimeSpanDto> getAvailableTimes() {
		return availableTimes;
	}

	public void setAvailableTimes(final List<TimeSpanDto> availableTimes) {
		this.availableTimes = availableTimes;
	}

	public String getAvailability() {
		return availability;
	}

	public void setAvailability(final String availability) {
		this.availability = availability;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(final String comment) {
		this.comment = comment;
	}

}
