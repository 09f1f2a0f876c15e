/*
 * Records one date on which an invoice was sent out, so one invoice can gather many such records.
 */
package com.quareren.superapp.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Columns;
import org.hibernate.annotations.Type;
import org.joda.time.LocalDate;

@Entity
@Table(name = "financial_invoice_sent_out")
public class FinancialInvoiceSentOut extends AbstractEntity {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Stored as a single date column through the Joda PersistentLocalDate type.
	 */
	@Columns(columns = {@Column(name = "date_sent")})
	@Type(type = "org.joda.time.contrib.hibernate.PersistentLocalDate")
	private LocalDate dateSent;
	
	/**
	 * Owning side of FinancialInvoice's sent-out collection; optional and lazily loaded, so a
	 * record can exist without an invoice.
	 */
	@JoinColumn(name = "financial_invoice")
	@ManyToOne(optional = true,fetch = FetchType.LAZY)
	private FinancialInvoice financialInvoice;

	public LocalDate getDateSent() {
		return dateSent;
	}

	public void setDateSent(LocalDate dateSent) {
		this.dateSent = dateSent;
	}

	public FinancialInvoice getFinancialInvoice() {
		return financialInvoice;
	}

	public void setFinancialInvoice(FinancialInvoice financialInvoice) {
		this.financialInvoice = financialInvoice;
	}
	
}
