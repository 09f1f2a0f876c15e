/*
 * Maps a customer_receipt_item row that holds a lazily loaded many-to-one link to a
 * CustomerReceipt, a booking id and an order number.
 */
package com.quareren.superapp.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "customer_receipt_item")
public class CustomerReceiptItem extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	@JoinColumn(name = "customer_receipt")
	@ManyToOne(fetch = FetchType.LAZY)
	private CustomerReceipt customerReceipt;

	/**
	 * Kept as a raw Long rather than a relation, so JPA neither joins it nor checks that such a
	 * booking exists.
	 */
	@Column(name = "customer_booking_id", nullable = true)
	private Long customerBookingId;

	/**
	 * This class neither assigns nor sorts by receiptOrder, so callers that want ordered items
	 * must set the value and sort by it themselves.
	 */
	@Column(name = "receipt_order", nullable = true)
	private Long receiptOrder;

	public CustomerReceipt getCustomerReceipt() {
		return customerReceipt;
	}

	public void setCustomerReceipt(CustomerReceipt customerReceipt) {
		this.customerReceipt = customerReceipt;
	}

	public Long getCustomerBookingId() {
		return customerBookingId;
	}

	public void setCustomerBookingId(Long customerBookingId) {
		this.customerBookingId = customerBookingId;
	}

	public Long getReceiptOrder() {
		return receiptOrder;
	}

	public void setReceiptOrder(Long receiptOrder) {
		this.receiptOrder = receiptOrder;
	}
}
