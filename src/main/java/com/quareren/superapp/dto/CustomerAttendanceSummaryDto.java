/*
 * Holds a customer id together with a single attendance flag.
 */
package com.quareren.superapp.dto;

public class CustomerAttendanceSummaryDto extends AbstractDto {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Starts as false rather than null, unlike customerId, which stays null until it is set.
	 */
	private Boolean attendance = false;
	private Long customerId;
	
	public Boolean getAttendance() {
		return attendance;
	}
	public void setAttendance(Boolean attendance) {
		this.attendance = attendance;
	}
	public Long getCustomerId() {
		return customerId;
	}
	public void setCustomerId(Long customerId) {
		this.customerId = customerId;
	}
	
	

}
