/*
 * Pairs one customer with a list of attendance states. The list starts empty, so entries can be
 * added without a null check.
 */
package com.quareren.superapp.dto;

import java.util.LinkedList;
import java.util.List;

public class CustomerAttendanceDto extends AbstractDto {

	private static final long serialVersionUID = 1L;
	
	private CustomerDto customerDto;
	
	/**
	 * The getter returns this same instance, while setAttendance replaces it; a null argument is
	 * stored as given.
	 */
	private List<CustomerAttendanceStateDto> attendance = new LinkedList<CustomerAttendanceStateDto>();

	public CustomerDto getCustomerDto() {
		return customerDto;
	}

	public void setCustomerDto(CustomerDto customerDto) {
		this.customerDto = customerDto;
	}

	public List<CustomerAttendanceStateDto> getAttendance() {
		return attendance;
	}

	public void setAttendance(List<CustomerAttendanceStateDto> attendance) {
		this.attendance = attendance;
	}

	


}
