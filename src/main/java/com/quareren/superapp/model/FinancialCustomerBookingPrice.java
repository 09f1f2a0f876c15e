/*
 * Holds the per-customer price attached to one customer booking, stored in
 * financial_customer_booking_price. The entity owns a required one-to-one link to its booking,
 * while attendances and class treatments point at it from their side and appear here as inverse
 * collections. Three flags, all false on a new object, record how the price was set, and copy
 * builds a fresh instance carrying the amount, flags and booking.
 */
package com.quareren.superapp.model;

import java.math.BigDecimal;
import java.util.Collection;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "financial_customer_booking_price")
public class FinancialCustomerBookingPrice extends AbstractEntity {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Required, with precision 10 and scale 2, so values up to 99999999.99 fit.
	 */
	@Column(name = "each_customer_amount", scale = 2, precision = 10, nullable = false)
	private BigDecimal eachCustomerAmount;
	
	/**
	 * Filled from CustomerAttendance.financialCostPrice; this side does not own the link, so
	 * changing the collection here writes nothing.
	 */
	@OneToMany(mappedBy="financialCostPrice")
	private Collection<CustomerAttendance> customerAttendance;
	
	@OneToMany(mappedBy="financialCustomerBookingPrice")
	private Collection<ClassTreatment> classTreatment;

	@Column(name = "automatically_set")
	private Boolean automaticallySet = false;
	
	@Column(name = "derived_from_class_treatment")
	private Boolean derivedFromClassTreatment = false;
	
	@Column(name = "derived_from_staff_salary")
	private Boolean derivedFromStaffSalary = false;
	
	/**
	 * Owning side of the one-to-one: the customer_booking foreign key lives in this table and must
	 * be set before saving.
	 */
	@JoinColumn(name = "customer_booking")
	@OneToOne(optional = false)
	private CustomerBooking customerBooking;

	public BigDecimal getEachCustomerAmount() {
		return eachCustomerAmount;
	}

	public void setEachCustomerAmount(BigDecimal eachCustomerAmount) {
		this.eachCustomerAmount = eachCustomerAmount;
	}
	
	public Collection<CustomerAttendance> getCustomerAttendance() {
		return customerAttendance;
	}

	public void setCustomerAttendance(
			Collection<CustomerAttendance> customerAttendance) {
		this.customerAttendance = customerAttendance;
	}
	
	public Collection<ClassTreatment> getClassTreatment() {
		return classTreatment;
	}

	public void setClassTreatment(Collection<ClassTreatment> classTreatment) {
		this.classTreatment = classTreatment;
	}

	public Boolean getAutomaticallySet() {
		return automaticallySet;
	}
	

	public void setAutomaticallySet(Boolean automaticallySet) {
		this.automaticallySet = automaticallySet;
	}

	public Boolean getDerivedFromClassTreatment() {
		return derivedFromClassTreatment;
	}

	public void setDerivedFromClassTreatment(Boolean derivedFromClassTreatment) {
		this.derivedFromClassTreatment = derivedFromClassTreatment;
	}

	public Boolean getDerivedFromStaffSalary() {
		return derivedFromStaffSalary;
	}

	public void setDerivedFromStaffSalary(Boolean derivedFromStaffSalary) {
		this.derivedFromStaffSalary = derivedFromStaffSalary;
	}

	public CustomerBooking getCustomerBooking() {
		return customerBooking;
	}

	public void setCustomerBooking(CustomerBooking customerBooking) {
		this.customerBooking = customerBooking;
	}
	
	/**
	 * Copies the amount, the three flags and the booking reference into a new object; BigDecimal
	 * is immutable, so the shared amount needs no separate copy. Both inverse collections are set
	 * to null, so the copy is linked to no attendances or class treatments until those entities
	 * point at it.
	 */
	public FinancialCustomerBookingPrice copy() {
		FinancialCustomerBookingPrice financialCustomerBookingPrice =
				new FinancialCustomerBookingPrice();
		
		financialCustomerBookingPrice.setEachCustomerAmount(this.eachCustomerAmount);
		financialCustomerBookingPrice.setCustomerAttendance(null);
		financialCustomerBookingPrice.setClassTreatment(null);
		financialCustomerBookingPrice.setAutomaticallySet(this.automaticallySet);
		financialCustomerBookingPrice.setDerivedFromClassTreatment(this.derivedFromClassTreatment);
		financialCustomerBookingPrice.setDerivedFromStaffSalary(this.derivedFromStaffSalary);
		financialCustomerBookingPrice.setCustomerBooking(this.customerBooking);

		
		return financialCustomerBookingPrice;
	}

}
