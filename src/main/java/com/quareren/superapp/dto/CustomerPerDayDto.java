/*
 * Pairs a calendar date with the number of customers created on that date.
 */
package com.quareren.superapp.dto;

import org.joda.time.LocalDate;

public class CustomerPerDayDto extends AbstractDto {

	private static final long serialVersionUID = 1L;
	
	/**
	 * A boxed Long with no default, so a count that was never set reads as null rather than zero.
	 */
	private Long totalCustomerCreated;
	private LocalDate dateCreated;
	
	public Long getTotalCustomerCreated() {
		return totalCustomerCreated;
	}
	public void setTotalCustomerCreated(Long totalCustomerCreated) {
		this.totalCustomerCreated = totalCustomerCreated;
	}
	public LocalDate getDateCreated() {
		return dateCreated;
	}
	public void setDateCreated(LocalDate dateCreated) {
		this.dateCreated = dateCreated;
	} 
	
	

}
