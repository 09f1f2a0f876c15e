/*
 * Records, for one start date, two nullable Boolean values: attendance and memberOfBooking.
 */
package com.quareren.superapp.dto;

import org.joda.time.LocalDate;

public class CustomerAttendanceStateDto extends AbstractDto {

	private static final long serialVersionUID = 1L;
	
	private LocalDate startDate;
	/**
	 * These are boxed Booleans with no default, so both read as null until set. Unboxing one
	 * before it is set throws a NullPointerException.
	 */
	private Boolean attendance;
	
	private Boolean memberOfBooking;
	
	public LocalDate getStartDate() {
		return startDate;
	}
	public void setStartDate(LocalDate startDate) {
		this.startDate = startDate;
	}
	public Boolean getAttendance() {
		return attendance;
	}
	public void setAttendance(Boolean attendance) {
		this.attendance = attendance;
	}
	public Boolean getMemberOfBooking() {
		return memberOfBooking;
	}
	public void setMemberOfBooking(Boolean memberOfBooking) {
		this.memberOfBooking = memberOfBooking;
	}
	

}
