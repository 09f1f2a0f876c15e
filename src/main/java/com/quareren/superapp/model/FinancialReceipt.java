/*
 * JPA entity for a receipt tied to one invoice through a one-to-one link.
 */
package com.quareren.superapp.model;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * Represents the table that store informations about
 * the receipt of a certain payment
 * 
 */
@Entity
@Table(name = "financial_receipt")
public class FinancialReceipt extends AbstractEntity {

    private static final long serialVersionUID = 1L;
    
    /**
     * The non-null join column means a receipt cannot be saved without an invoice. Lazy fetching
     * defers loading the invoice until it is accessed.
     */
    @JoinColumn(name = "financial_invoice", nullable = false)
    @OneToOne(fetch = FetchType.LAZY)
    private FinancialInvoice financialInvoice;

	public FinancialInvoice getFinancialInvoice() {
		return financialInvoice;
	}

	public void setFinancialInvoice(FinancialInvoice financialInvoice) {
		this.financialInvoice = financialInvoice;
	}
}
