/*
 * Shares an amount, a status and two dates with every entity that extends it. As a mapped
 * superclass it has no table of its own, and its columns are repeated in each subclass table. The
 * protected copy helper lets subclasses fill their own new instance with these fields.
 */
package com.quareren.superapp.model;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Columns;
import org.hibernate.annotations.Type;
import org.joda.time.LocalDate;

@MappedSuperclass
public class FinancialPayment extends AbstractEntity {
	
	private static final long serialVersionUID = 1L;

	@Column(name = "amount", scale = 2, precision = 10, nullable = false)
	private BigDecimal amount;
	
	/**
	 * Starts as NotPaid; with no Enumerated mapping JPA stores the ordinal, so reordering the
	 * FinancialPaymentStatus constants would change what stored rows mean.
	 */
	@Column(name = "status", nullable = false)
	private FinancialPaymentStatus status = FinancialPaymentStatus.NotPaid;

	@Columns(columns = {@Column(name = "date_sent")})
	@Type(type = "org.joda.time.contrib.hibernate.PersistentLocalDate")
	private LocalDate dateSent;
	
	@Columns(columns = {@Column(name = "date_paid")})
	@Type(type = "org.joda.time.contrib.hibernate.PersistentLocalDate")
	private LocalDate datePaid;
	
	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public FinancialPaymentStatus getStatus() {
		return status;
	}

	public void setStatus(FinancialPaymentStatus status) {
		this.status = status;
	}
		
	public LocalDate getDateSent() {
		return dateSent;
	}

	public void setDateSent(LocalDate dateSent) {
		this.dateSent = dateSent;
	}

	public LocalDate getDatePaid() {
		return datePaid;
	}

	public void setDatePaid(LocalDate datePaid) {
		this.datePaid = datePaid;
	}

	/**
	 * Writes the four shared fields into the given object and returns it with its own type, so a
	 * subclass can chain this after creating its instance.
	 */
	protected <T extends FinancialPayment> T copy(T financialPayment) {
		financialPayment.setAmount(this.amount);
		financialPayment.setStatus(this.status);
		financialPayment.setDateSent(this.dateSent);
		financialPayment.setDatePaid(this.datePaid);
		return financialPayment;
	}

}
