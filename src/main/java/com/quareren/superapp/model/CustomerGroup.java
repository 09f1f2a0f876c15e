/*
 * Names a group of customers: a searchable description, the member customers held in a join table,
 * and the bookings that point at the group. Envers audits the entity but skips both relations, and
 * Hibernate Search indexes it. groupCustomerTransient is an unpersisted list that callers can fill
 * alongside the mapped set.
 */
package com.quareren.superapp.model;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.Index;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.Store;

@Audited
@Indexed
@Entity
@Table(name = "customer_group")
public class CustomerGroup extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Tokenized for full-text search and not stored in the index; the column may be null.
	 */
	@Field(index = Index.TOKENIZED, store = Store.NO)
	@Column(name = "description", columnDefinition = "VARCHAR", nullable = true)
	private String description;

	// owning side
	@NotAudited
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "customer_group_many_to_many")
	private Set<Customer> groupCustomer = new HashSet<Customer>(0);

	/**
	 * Inverse of CustomerBooking.customerGroup, so changing this collection does not move
	 * bookings; set customerGroup on each booking instead.
	 */
	@NotAudited
	// non-owning side of the relationship: customer_booking - it is inverse
	// side
	@OneToMany(mappedBy = "customerGroup")
	private Collection<CustomerBooking> customerBooking = new LinkedList<CustomerBooking>();

	/**
	 * Not persisted, and a List, so unlike groupCustomer it keeps insertion order and allows
	 * duplicates.
	 */
	@Transient
	private List<Customer> groupCustomerTransient = new LinkedList<Customer>();

	public CustomerGroup() {
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Set<Customer> getGroupCustomer() {
		return groupCustomer;
	}

	public void setGroupCustomer(Set<Customer> groupCustomer) {
		this.groupCustomer = groupCustomer;
	}

	public Collection<CustomerBooking> getCustomerBooking() {
		return customerBooking;
	}

	public void setCustomerBooking(Collection<CustomerBooking> customerBooking) {
		this.customerBooking = customerBooking;
	}

	public List<Customer> getGroupCustomerTransient() {
		return groupCustomerTransient;
	}

	public void setGroupCustomerTransient(List<Customer> groupCustomerTransient) {
		this.groupCustomerTransient = groupCustomerTransient;
	}

}
