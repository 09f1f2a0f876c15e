/*
 * Persists one record of customers moving between bookings, mapped to the customer_movement table.
 * Eight required Boolean flags record the reasons and a required TEXT column holds free notes.
 * Three lazily loaded many-to-many sets link the customers moved, the bookings they left and the
 * bookings they joined. Each set has its own join table and no mappedBy, so this entity owns all
 * three links and changes to them are written from here.
 */
package com.quareren.superapp.model;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

@Entity
@Table(name = "customer_movement")
public class CustomerMovement extends AbstractEntity {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The reason flags are Boolean wrappers that start as null, yet every column is declared not
	 * nullable, so each one needs a true or false value before the entity is saved.
	 */
	@Column(name = "no_reason_given", nullable = false)
	private Boolean noReasonGiven;
	
	@Column(name = "not_happy_with_the_class", nullable = false)
	private Boolean notHappyWithTheClass;
	
	@Column(name = "not_happy_with_the_teacher", nullable = false)
	private Boolean notHappyWithTheTeacher;
	
	@Column(name = "moved_to_a_higher_class", nullable = false)
	private Boolean movedToAHigherClass;
	
	@Column(name = "moved_to_a_lower_class", nullable = false)
	private Boolean movedToALowerClass;
	
	@Column(name = "class_too_full", nullable = false)
	private Boolean classTooFull;
	
	@Column(name = "class_too_empty", nullable = false)
	private Boolean classTooEmpty;
	
	@Column(name = "class_cancelled", nullable = false)
	private Boolean classCancelled;
	
	/**
	 * Stored as TEXT and also required, so a non-null string must be set even when there is
	 * nothing to record.
	 */
	@Column(name = "notes",columnDefinition="TEXT", nullable = false)
	private String notes;
	
	/**
	 * Starts as an empty set, so a new instance never returns null here; the contents are read
	 * from the cm_customer_moved join table on first access, which needs an open persistence
	 * session.
	 */
	@JoinTable(name = "cm_customer_moved")
	@ManyToMany(fetch = FetchType.LAZY)
	private Set<Customer> customer = new HashSet<Customer>(0);
	
	/**
	 * Removed-from and moved-to bookings both target CustomerBooking but use separate join tables,
	 * so the two roles are stored apart.
	 */
	@JoinTable(name = "removed_from_customer_booking")
	@ManyToMany(fetch = FetchType.LAZY)
	private Set<CustomerBooking> removedFromCustomerBooking = new HashSet<CustomerBooking>(0);
	
	@JoinTable(name = "moved_to_customer_booking")
	@ManyToMany(fetch = FetchType.LAZY)
	private Set<CustomerBooking> movedToCustomerBooking = new HashSet<CustomerBooking>(0);

	public Boolean getNoReasonGiven() {
		return noReasonGiven;
	}

	public void setNoReasonGiven(Boolean noReasonGiven) {
		this.noReasonGiven = noReasonGiven;
	}

	public Boolean getNotHappyWithTheClass() {
		return notHappyWithTheClass;
	}

	public void setNotHappyWithTheClass(Boolean notHappyWithTheClass) {
		this.notHappyWithTheClass = notHappyWithTheClass;
	}

	public Boolean getNotHappyWithTheTeacher() {
		return notHappyWithTheTeacher;
	}

	public void setNotHappyWithTheTeacher(Boolean notHappyWithTheTeacher) {
		this.notHappyWithTheTeacher = notHappyWithTheTeacher;
	}

	public Boolean getMovedToAHigherClass() {
		return movedToAHigherClass;
	}

	public void setMovedToAHigherClass(Boolean movedToAHigherClass) {
		this.movedToAHigherClass = movedToAHigherClass;
	}

	public Boolean getMovedToALowerClass() {
		return movedToALowerClass;
	}

	public void setMovedToALowerClass(Boolean movedToALowerClass) {
		this.movedToALowerClass = movedToALowerClass;
	}

	public Boolean getClassTooFull() {
		return classTooFull;
	}

	public void setClassTooFull(Boolean classTooFull) {
		this.classTooFull = classTooFull;
	}

	public Boolean getClassTooEmpty() {
		return classTooEmpty;
	}

	public void setClassTooEmpty(Boolean classTooEmpty) {
		this.classTooEmpty = classTooEmpty;
	}

	public Boolean getClassCancelled() {
		return classCancelled;
	}

	public void setClassCancelled(Boolean classCancelled) {
		this.classCancelled = classCancelled;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
	 * Returns the live set, so adding or removing bookings through it changes what is written to
	 * the join table; the setter replaces the whole set reference instead.
	 */
	public Set<CustomerBooking> getRemovedFromCustomerBooking() {
		return removedFromCustomerBooking;
	}

	public void setRemovedFromCustomerBooking(
			Set<CustomerBooking> removedFromCustomerBooking) {
		this.removedFromCustomerBooking = removedFromCustomerBooking;
	}

	public Set<CustomerBooking> getMovedToCustomerBooking() {
		return movedToCustomerBooking;
	}

	public void setMovedToCustomerBooking(
			Set<CustomerBooking> movedToCustomerBooking) {
		this.movedToCustomerBooking = movedToCustomerBooking;
	}

	public Set<Customer> getCustomer() {
		return customer;
	}

	public void setCustomer(Set<Customer> customer) {
		this.customer = customer;
	}

}
