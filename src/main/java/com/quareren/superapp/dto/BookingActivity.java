/*
 * Pairs a Long activity value with a Joda LocalTime, a clock time with no date or zone; both
 * fields start null until set.
 */
package com.quareren.superapp.dto;

import org.joda.time.LocalTime;

public class BookingActivity extends AbstractDto {
	private static final long serialVersionUID = 1L;
	private Long activity;
	private LocalTime timeOfDay;
	
	public Long getActivity() {
		return activity;
	}
	public void setActivity(final Long activity) {
		this.activity = activity;
	}
	public LocalTime getTimeOfDay() {
		return timeOfDay;
	}
	public void setTimeOfDay(final LocalTime timeOfDay) {
		this.timeOfDay = timeOfDay;
	}
	
}
