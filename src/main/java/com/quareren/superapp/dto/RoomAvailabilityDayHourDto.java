/*
 * One hour row of a day grid: a LocalTime marking the hour and its list of minute slot entries.
 */
package com.quareren.superapp.dto;

import java.util.LinkedList;
import java.util.List;

import org.joda.time.LocalTime;

public class RoomAvailabilityDayHourDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	private LocalTime hourOfDay;
	/**
	 * Begins empty, not null; getHourMinuteList returns the live list for callers to fill.
	 */
	private List<RoomAvailabilityDayHourMinuteDto> hourMinuteList = new LinkedList<RoomAvailabilityDayHourMinuteDto>();

	public LocalTime getHourOfDay() {
		return hourOfDay;
	}

	public void setHourOfDay(final LocalTime hourOfDay) {
		this.hourOfDay = hourOfDay;
	}

	public List<RoomAvailabilityDayHourMinuteDto> getHourMinuteList() {
		return hourMinuteList;
	}

	public void setHourMinuteList(final List<RoomAvailabilityDayHourMinuteDto> hourMinuteList) {
		this.hourMinuteList = hourMinuteList;
	}

}
