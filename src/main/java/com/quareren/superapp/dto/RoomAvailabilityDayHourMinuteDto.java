/*
 * One slot holding only a Boolean available flag besides the inherited id, null until set.
 */
package com.quareren.superapp.dto;

public class RoomAvailabilityDayHourMinuteDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	private Boolean available;

	public Boolean getAvailable() {
		return available;
	}

	public void setAvailable(final Boolean available) {
		this.available = available;
	}

}
