/*
 * Lists the four kinds of staff availability; getDescription and toString both return the
 * constant's own name text.
 */
package com.quareren.superapp.model;

public enum StaffAvailabilityType {
	SingleDate("SingleDate"), DateRange("DateRange"), Repeating("Repeating"), DayOfWeekOnly("DayOfWeekOnly");

	private String desc;

	private StaffAvailabilityType(String description) {
		this.desc = description;
	}

	public String getDescription() {
		return desc;
	}

	@Override
	public String toString() {
		return desc;
	}
}
