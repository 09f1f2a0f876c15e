/*
 * Pairs a Long query timestamp with the list of CustomerName results it goes with. Both start
 * null, and the list is stored by reference, not copied.
 */
package com.quareren.superapp.dto;

import java.util.List;

public class CachedCustomers extends AbstractDto {

	private static final long serialVersionUID = 1L;

	private Long queryTimeStamp;
	private List<CustomerName> customerNameList;
	
	public Long getQueryTimeStamp() {
		return queryTimeStamp;
	}
	public void setQueryTimeStamp(final Long queryTimeStamp) {
		this.queryTimeStamp = queryTimeStamp;
	}
	public List<CustomerName> getCustomerNameList() {
		return customerNameList;
	}
	public void setCustomerNameList(final List<CustomerName> customerNameList) {
		this.customerNameList = customerNameList;
	}
	
	
	
	
}
