/*
 * Carries a list of CustomerDto rows plus a Long update time, both null until set; unlike several
 * other DTOs here, the list has no empty default, so getCustomerDto returns null before
 * setCustomerDto.
 */
package com.quareren.superapp.dto;

import java.util.List;

public class AllCustomerDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	private List<CustomerDto> customerDto;
	private Long lastUpdateTime;

	public List<CustomerDto> getCustomerDto() {
		return customerDto;
	}

	public void setCustomerDto(final List<CustomerDto> customerDto) {
		this.customerDto = customerDto;
	}

	public Long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(final Long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

}
