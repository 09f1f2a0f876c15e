/*
 * Lists the attendance outcomes a customer can have for a booking. Each description equals the
 * constant's own name, and toString returns that description.
 */
package com.quareren.superapp.model;

public enum CustomerAttendanceState {
	AttendedBooking("AttendedBooking"), DidNotAttendBooking(
			"DidNotAttendBooking"), WillAttendBooking("WillAttendBooking"), MaybeWillAttendBooking(
					"MaybeWillAttendBooking"), WillNotAttendBooking("WillNotAttendBooking"), Unknown("Unknown");
	private String desc;

	private CustomerAttendanceState(String desc) {
		this.desc = desc;
	}

	public String getDescription() {
		return desc;
	}

	public String toString() {
		return desc;
	}
}
