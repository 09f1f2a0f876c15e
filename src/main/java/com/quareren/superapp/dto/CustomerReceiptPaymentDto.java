/*
 * Links a customer entity with an optional receipt entity and two flags: whether a receipt was
 * generated and whether it was paid.
 */
package com.quareren.superapp.dto;

import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.CustomerReceipt;

public class CustomerReceiptPaymentDto extends AbstractDto {
	
	private static final long serialVersionUID = 1L;
	
	private Customer customer;
	
	// If generated or paid
	
	private Boolean receiptGenerated;
	/**
	 * Nothing ties this reference to receiptGenerated. The flag can be true while the receipt is
	 * still null, so readers should check the reference itself before using it.
	 */
	private CustomerReceipt customerReceipt;
	
	/**
	 * Independent of customerReceipt and receiptGenerated; all three start as null.
	 */
	private Boolean receiptPaid;
	
	
	public Customer getCustomer() {
		return customer;
	}
	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
	public Boolean getReceiptGenerated() {
		return receiptGenerated;
	}
	public void setReceiptGenerated(Boolean receiptGenerated) {
		this.receiptGenerated = receiptGenerated;
	}
	public CustomerReceipt getCustomerReceipt() {
		return customerReceipt;
	}
	public void setCustomerReceipt(CustomerReceipt customerReceipt) {
		this.customerReceipt = customerReceipt;
	}
	public Boolean getReceiptPaid() {
		return receiptPaid;
	}
	public void setReceiptPaid(Boolean receiptPaid) {
		this.receiptPaid = receiptPaid;
	}
	

}
