/*
 * Carries a set of customer entities, one selected merge customer and a free-text reason.
 */
package com.quareren.superapp.dto;

import com.quareren.superapp.model.Customer;

import java.util.Set;

public class CustomerMerge extends AbstractDto {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Unlike the list fields in the other DTOs here, this set has no initial value, so it is null
	 * until setCustomers is called. Nothing checks that selectedMergeCustomer belongs to it.
	 */
	private Set<Customer> customers;
	private Customer selectedMergeCustomer;
	private String reason;
	
	
	public Set<Customer> getCustomers() {
		return customers;
	}
	public void setCustomers(Set<Customer> customers) {
		this.customers = customers;
	}
	public Customer getSelectedMergeCustomer() {
		return selectedMergeCustomer;
	}
	public void setSelectedMergeCustomer(Customer selectedMergeCustomer) {
		this.selectedMergeCustomer = selectedMergeCustomer;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	
	

}
