/*
 * Links an invoice to the customer payment it bills, to records of when it was sent out and to an
 * optional receipt. Only the payment link is owned here, through the payment column; the sent-out
 * records and the receipt hold their own foreign keys, so those links are set on their entities.
 */
package com.quareren.superapp.model;

import java.util.Collection;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "financial_invoice")
public class FinancialInvoice extends AbstractEntity {
	
	private static final long serialVersionUID = 1L;
	
	@JoinColumn(name = "payment")
	@OneToOne(fetch = FetchType.LAZY)
	private FinancialPaymentFromCustomer paymentFromCustomer;
	
	/**
	 * Populated from FinancialInvoiceSentOut.financialInvoice; no initial collection is created,
	 * so this is null on a new object.
	 */
	@OneToMany(mappedBy="financialInvoice")
	private Collection<FinancialInvoiceSentOut> financialInvoiceSentOut;
	
	@OneToOne(mappedBy="financialInvoice", optional = true)
	private FinancialReceipt financialReceipt;

	public FinancialPaymentFromCustomer getPaymentFromCustomer() {
		return paymentFromCustomer;
	}

	public void setPaymentFromCustomer(
			FinancialPaymentFromCustomer paymentFromCustomer) {
		this.paymentFromCustomer = paymentFromCustomer;
	}

	public Collection<FinancialInvoiceSentOut> getFinancialInvoiceSentOut() {
		return financialInvoiceSentOut;
	}

	public void setFinancialInvoiceSentOut(
			Collection<FinancialInvoiceSentOut> financialInvoiceSentOut) {
		this.financialInvoiceSentOut = financialInvoiceSentOut;
	}
	
	public FinancialReceipt getFinancialReceipt() {
		return financialReceipt;
	}

	public void setFinancialReceipt(FinancialReceipt financialReceipt) {
		this.financialReceipt = financialReceipt;
	}

}
