/*
 * Staff summary with first and last name and an hourly price as BigDecimal.
 */
package com.quareren.superapp.dto;

import java.math.BigDecimal;

public class StaffDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	private String firstName;
	private String lastName;
	/**
	 * BigDecimal keeps decimal amounts exact, where a double would round values such as 0.10;
	 * scale and currency are left to callers.
	 */
	private BigDecimal pricePerHour;

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(final String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(final String lastName) {
		this.lastName = lastName;
	}

	public BigDecimal getPricePerHour() {
		return pricePerHour;
	}

	public void setPricePerHour(final BigDecimal pricePerHour) {
		this.pricePerHour = pricePerHour;
	}

}
