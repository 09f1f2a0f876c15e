/*
 * JPA entity for a payment received from a customer, stored in financial_payment_from_customer and
 * extending FinancialPayment. It records what was paid for (a class count, and a period in months
 * with start and end dates), how it was paid (cash and cheque flags), and links to the customer,
 * the receipt, the parent invoice, the payment items and the attendance records. The item
 * collection, the attendance collection and the invoice are inverse sides (mappedBy), so their
 * foreign keys are written from the other entities, and editing them here alone changes nothing in
 * the database. copy() fills the inherited fields through the base copy(...) and then carries over
 * this class's fields.
 */
package com.quareren.superapp.model;

import java.util.Collection;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Columns;
import org.hibernate.annotations.Type;
import org.hibernate.envers.NotAudited;
import org.joda.time.LocalDate;

/**
 * Represents the table that store informations about the
 * the payment received from a customer
 * 
 */
@Entity
@Table(name = "financial_payment_from_customer")
public class FinancialPaymentFromCustomer extends FinancialPayment {

    private static final long serialVersionUID = 1L;
   
    /**
     * New instances start at 0 rather than null, so an unset count is saved as 0; the setter can
     * still store null.
     */
    @Column(name = "number_of_classes_paid_for")
    private Long numberOfClassesPaidFor = 0L;
    
    /**
     * Also defaults to 0. Nothing here checks it against the start and end dates, which are stored
     * independently.
     */
    @Column(name = "payment_period_number_of_months")
    private Long paymentPeriodNumberOfMonths = 0L;
    
    /**
     * Mapped to one column through the Joda-Time Hibernate user type. It has no default, so it
     * stays null until set.
     */
    @Columns(columns = { @Column(name = "payment_period_start_date") })
    @Type(type = "org.joda.time.contrib.hibernate.PersistentLocalDate")
    private LocalDate paymentPeriodStartDate;
    
    @Columns(columns = { @Column(name = "payment_period_end_date") })
    @Type(type = "org.joda.time.contrib.hibernate.PersistentLocalDate")
    private LocalDate paymentPeriodEndDate;
    
    /**
     * Both payment-method flags default to false. Nothing here stops both from being true, or both
     * false.
     */
    @Column(name = "paid_by_cash")
    private Boolean paidByCash = false;
    
    @Column(name = "paid_by_cheque")
    private Boolean paidByCheque = false;
    
    /**
     * Inverse side of FinancialPaymentItem.financialPaymentFromCustomer. An item is linked by
     * setting that field on the item, not by adding it to this collection.
     */
    @OneToMany(mappedBy = "financialPaymentFromCustomer")
    private Collection<FinancialPaymentItem> paymentItem;
    
    /**
     * Inverse side. The foreign key lives in CustomerAttendance's customerPayment mapping.
     */
    @OneToMany (mappedBy="customerPayment")
    private Collection<CustomerAttendance> customerAttendance;

    //parent invoice
    @NotAudited
    @OneToOne (mappedBy="paymentFromCustomer", optional=true)
    private FinancialInvoice financialInvoice;
    
    /**
     * Optional, so a payment may be saved without a customer.
     */
    @JoinColumn(name = "customer")
    @ManyToOne(optional = true)
    private Customer customer;
    
    /**
     * Kept apart from the customer association above and not tracked by Envers. New instances hold
     * -1 rather than null.
     */
    @NotAudited
    @Column(name = "customer_id_unused", nullable = true)
    private Long customerId = -1L;
    
    /**
     * Owning side of the receipt link, with a nullable customer_receipt column. It is lazily
     * loaded, so the receipt is fetched on first access.
     */
    @JoinColumn(name = "customer_receipt", nullable = true)
    @OneToOne(fetch = FetchType.LAZY)
    private CustomerReceipt customerReceipt;
    
	public Collection<CustomerAttendance> getCustomerAttendance() {
		return customerAttendance;
	}

	public void setCustomerAttendance(Collection<CustomerAttendance> customerAttendance) {
		this.customerAttendance = customerAttendance;
	}

	public FinancialInvoice getFinancialInvoice() {
			return financialInvoice;
	}

	public void setFinancialInvoice(FinancialInvoice financialInvoice) {
			this.financialInvoice = financialInvoice;
	}

	public Long getNumberOfClassesPaidFor() {
		return numberOfClassesPaidFor;
	}

	public void setNumberOfClassesPaidFor(Long numberOfClassesPaidFor) {
		this.numberOfClassesPaidFor = numberOfClassesPaidFor;
	}

	public Long getPaymentPeriodNumberOfMonths() {
		return paymentPeriodNumberOfMonths;
	}

	public void setPaymentPeriodNumberOfMonths(Long paymentPeriodNumberOfMonths) {
		this.paymentPeriodNumberOfMonths = paymentPeriodNumberOfMonths;
	}

	public LocalDate getPaymentPeriodStartDate() {
		return paymentPeriodStartDate;
	}

	public void setPaymentPeriodStartDate(LocalDate paymentPeriodStartDate) {
		this.paymentPeriodStartDate = paymentPeriodStartDate;
	}

	public LocalDate getPaymentPeriodEndDate() {
		return paymentPeriodEndDate;
	}

	public void setPaymentPeriodEndDate(LocalDate paymentPeriodEndDate) {
		this.paymentPeriodEndDate = paymentPeriodEndDate;
	}

	public Boolean getPaidByCash() {
		return paidByCash;
	}

	public void setPaidByCash(Boolean paidByCash) {
		this.paidByCash = paidByCash;
	}

	public Boolean getPaidByCheque() {
		return paidByCheque;
	}

	public void setPaidByCheque(Boolean paidByCheque) {
		this.paidByCheque = paidByCheque;
	}

	public Collection<FinancialPaymentItem> getPaymentItem() {
		return paymentItem;
	}

	public void setPaymentItem(Collection<FinancialPaymentItem> paymentItem) {
		this.paymentItem = paymentItem;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Long customerId) {
		this.customerId = customerId;
	}

	public CustomerReceipt getCustomerReceipt() {
		return customerReceipt;
	}

	public void setCustomerReceipt(CustomerReceipt customerReceipt) {
		this.customerReceipt = customerReceipt;
	}

	/**
	 * The inherited copy(...) fills the base fields of the new instance, and the setters then copy
	 * the rest. Collections and entity references are assigned, not duplicated, so the copy shares
	 * the same paymentItem and customerAttendance collection objects, and the same customer,
	 * invoice and receipt, with this instance. Adding to the copy's collections changes the
	 * original's too.
	 */
	public FinancialPaymentFromCustomer copy(){
		FinancialPaymentFromCustomer financial = copy(new FinancialPaymentFromCustomer());
		financial.setNumberOfClassesPaidFor(this.numberOfClassesPaidFor);
		financial.setPaymentPeriodNumberOfMonths(this.paymentPeriodNumberOfMonths);
		financial.setPaymentPeriodStartDate(this.paymentPeriodStartDate);
		financial.setPaymentPeriodEndDate(this.paymentPeriodEndDate);
		financial.setPaidByCash(this.paidByCash);
		financial.setPaidByCheque(this.paidByCheque);
		financial.setPaymentItem(this.paymentItem);
		financial.setCustomerAttendance(this.customerAttendance);
		financial.setFinancialInvoice(this.financialInvoice);
		financial.setCustomer(this.customer);
		financial.setCustomerId(this.customerId);
		financial.setCustomerReceipt(this.customerReceipt);
		return financial;
	}
	
	
}
