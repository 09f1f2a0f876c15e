/*
 * Maps a customer_note row whose customer column joins to one Customer. That Customer loads lazily
 * on first access, which needs an open persistence context at that moment.
 */
package com.quareren.superapp.model;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "customer_note")
public class CustomerNote extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	@JoinColumn(name = "customer")
	@ManyToOne(fetch = FetchType.LAZY)
	private Customer customer;

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
}
