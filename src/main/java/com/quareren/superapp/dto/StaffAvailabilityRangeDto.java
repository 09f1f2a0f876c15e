/*
 * Holds a date range and one StaffAvailabilityRangeTeacherDto per teacher for that range.
 */
package com.quareren.superapp.dto;

import java.util.LinkedList;
import java.util.List;

import org.joda.time.LocalDate;

public class StaffAvailabilityRangeDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	/**
	 * Neither date is checked against the other or against the teachers' day lists.
	 */
	private LocalDate startDate;
	private LocalDate endDate;
	/**
	 * Starts as an empty LinkedList; the getter returns it by reference, and setTeacherList may
	 * replace it, null included.
	 */
	private List<StaffAvailabilityRangeTeacherDto> teacherList = new LinkedList<StaffAvailabilityRangeTeacherDto>();

	public LocalDate getStartDate() {
		return startDate;
	}

	public void setStartDate(final LocalDate startDate) {
		this.startDate = startDate;
	}

	public LocalDate getEndDate() {
		return endDate;
	}

	public void setEndDate(final LocalDate endDate) {
		this.endDate = endDate;
	}

	public List<StaffAvailabilityRangeTeacherDto> getTeacherList() {
		return teacherList;
	}

	public void setTeacherList(final List<StaffAvailabilityRangeTeacherDto> teacherList) {
		this.teacherList = teacherList;
	}

}
