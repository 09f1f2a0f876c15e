/*
 * Holds a single booking count that starts at zero.
 */
package com.quareren.superapp.dto;

public class RepeatingAdditionalDto extends AbstractDto {

	private static final long serialVersionUID = 1L;
	/**
	 * 0l is a Long zero; its default avoids a null when the value is unboxed before it is set.
	 */
	private Long numberOfBookings = 0l;

	public Long getNumberOfBookings() {
		return numberOfBookings;
	}

	public void setNumberOfBookings(Long numberOfBookings) {
		this.numberOfBookings = numberOfBookings;
	} 
	
	

}
