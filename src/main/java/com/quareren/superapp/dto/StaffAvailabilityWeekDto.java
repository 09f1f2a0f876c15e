/*
 * Ties a staff member, by Long id, to a date range and a list of weekday rules, one
 * StaffAvailabilityWeekDayDto per rule.
 */
package com.quareren.superapp.dto;

import java.util.List;

import org.joda.time.LocalDate;

public class StaffAvailabilityWeekDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds only the id, not a Staff object, so looking up the staff member is left to the reader.
	 */
	private Long staffId;
	private LocalDate startDate;
	private LocalDate endDate;
	/**
	 * No default list; null until setWeekDayDtoList is called.
	 */
	private List<StaffAvailabilityWeekDayDto> weekDayDtoList;

	public Long getStaffId() {
		return staffId;
	}

	public void setStaffId(final Long staffId) {
		this.staffId = staffId;
	}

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

	public List<StaffAvailabilityWeekDayDto> getWeekDayDtoList() {
		return weekDayDtoList;
	}

	public void setWeekDayDtoList(final List<StaffAvailabilityWeekDayDto> weekDayDtoList) {
		this.weekDayDtoList = weekDayDtoList;
	}

}
