/*
 * Records one dated body measurement for a customer: a weight in kilograms, a measurement in
 * centimetres and a note, each kept as a plain field with a getter and setter.
 */
package com.quareren.superapp.model;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.joda.time.LocalDate;

@Entity
@Table(name = "customer_measurement")
public class CustomerMeasurement extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	@Column(name = "date_of_measurement")
	@Type(type = "org.joda.time.contrib.hibernate.PersistentLocalDate")
	private LocalDate dateOfMeasurement;
	
	/**
	 * Weight and measure are BigDecimal and may both be null, so a row can hold only a date and a
	 * note.
	 */
	@Column(name = "weight_kg", nullable = true)	
	private BigDecimal weightKg;
	@Column(name = "measure_cm", nullable = true)
	private BigDecimal measureCm;
	/**
	 * The column is NOT NULL, so a measurement needs a non-null note before it is flushed.
	 */
	@Column(name = "note", columnDefinition="TEXT", nullable = false)
	private String note;
	/**
	 * optional = false, so every measurement must belong to a customer; the customer is loaded
	 * lazily.
	 */
	@JoinColumn(name = "customer")
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private Customer customer;
	

	public CustomerMeasurement() {
	}

	public LocalDate getDateOfMeasurement() {
		return dateOfMeasurement;
	}

	public void setDateOfMeasurement(LocalDate dateOfMeasurement) {
		this.dateOfMeasurement = dateOfMeasurement;
	}

	public BigDecimal getWeightKg() {
		return weightKg;
	}

	public void setWeightKg(BigDecimal weightKg) {
		this.weightKg = weightKg;
	}

	public BigDecimal getMeasureCm() {
		return measureCm;
	}

	public void setMeasureCm(BigDecimal measureCm) {
		this.measureCm = measureCm;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

}
