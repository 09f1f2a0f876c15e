/*
 * Describes one day of availability for a BookingResource: a date, start and end times, a minute
 * interval and a list of hour entries, each holding its own minute slots. Callers build the hour
 * list and its nested lists; nothing here derives them from the times or the interval.
 */
package com.quareren.superapp.dto;

import com.quareren.superapp.model.BookingResource;

import java.util.LinkedList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class RoomAvailabilityDayDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	private BookingResource bookingResource;
	private LocalDate startDate;
	private LocalTime startTime;
	private LocalTime endTime;
	/**
	 * A Long that is not checked against the time range or for being positive.
	 */
	private Long minuteInterval;
	/**
	 * Empty LinkedList at start, returned by reference from getDayHourList so callers can append
	 * directly.
	 */
	private List<RoomAvailabilityDayHourDto> dayHourList = new LinkedList<RoomAvailabilityDayHourDto>();

	public BookingResource getBookingResource() {
		return bookingResource;
	}

	public void setBookingResource(final BookingResource bookingResource) {
		this.bookingResource = bookingResource;
	}

	public LocalDate getStartDate() {
		return startDate;
	}

	public void setStartDate(final LocalDate startDate) {
		this.startDate = startDate;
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

	public Long getMinuteInterval() {
		return minuteInterval;
	}

	public void setMinuteInterval(final Long minuteInterval) {
		this.minuteInterval = minuteInterval;
	}

	public List<RoomAvailabilityDayHourDto> getDayHourList() {
		return dayHourList;
	}

	public void setDayHourList(final List<RoomAvailabilityDayHourDto> dayHourList) {
		this.dayHourList = dayHourList;
	}

}
