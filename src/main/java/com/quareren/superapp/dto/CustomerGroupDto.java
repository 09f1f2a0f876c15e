/*
 * Describes a customer group by a text description, a member list and a separate member count.
 */
package com.quareren.superapp.dto;

import java.util.LinkedList;
import java.util.List;

public class CustomerGroupDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	private String description; 
	/**
	 * Starts as an empty list, and the getter returns this same instance rather than a copy.
	 */
	private List<CustomerDto> groupCustomers = new LinkedList<CustomerDto>();
	/**
	 * Not derived from groupCustomers, so it can differ from groupCustomers.size() unless the
	 * caller keeps the two in step.
	 */
	private Long totalNumberOfCustomersInGroup;
	
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public List<CustomerDto> getGroupCustomers() {
		return groupCustomers;
	}
	public void setGroupCustomers(List<CustomerDto> groupCustomers) {
		this.groupCustomers = groupCustomers;
	}
	public Long getTotalNumberOfCustomersInGroup() {
		return totalNumberOfCustomersInGroup;
	}
	public void setTotalNumberOfCustomersInGroup(
			Long totalNumberOfCustomersInGroup) {
		this.totalNumberOfCustomersInGroup = totalNumberOfCustomersInGroup;
	}
	

}
