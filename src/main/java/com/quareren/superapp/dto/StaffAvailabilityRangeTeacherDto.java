/*
 * One teacher row in a range: name, email and phone strings with a list of day entries, one
 * StaffAvailabilityRangeTeacherAvailabilityDto per day.
 */
package com.quareren.superapp.dto;

import java.util.LinkedList;
import java.util.List;

public class StaffAvailabilityRangeTeacherDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	private String staffName;
	private String staffEmail;
	private String staffPhone;
	/**
	 * Empty LinkedList by default, so callers can add days through getDayList without calling the
	 * setter; entries keep the order in which they are added.
	 */
	private List<StaffAvailabilityRangeTeacherAvailabilityDto> dayList = new LinkedList<StaffAvailabilityRangeTeacherAvailabilityDto>();

	public String getStaffName() {
		return staffName;
	}

	public void setStaffName(final String staffName) {
		this.staffName = staffName;
	}

	public String getStaffEmail() {
		return staffEmail;
	}

	public void setStaffEmail(final String staffEmail) {
		this.staffEmail = staffEmail;
	}

	public String getStaffPhone() {
		return staffPhone;
	}

	public void setStaffPhone(final String staffPhone) {
		this.staffPhone = staffPhone;
	}

	public List<StaffAvailabilityRangeTeacherAvailabilityDto> getDayList() {
		return dayList;
	}

	public void setDayList(final List<StaffAvailabilityRangeTeacherAvailabilityDto> dayList) {
		this.dayList = dayList;
	}

}
