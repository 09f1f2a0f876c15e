/*
 * Stores one customer receipt in the customer_receipt table, with Envers auditing its plain
 * columns while relations marked NotAudited stay out of the history. A receipt belongs to exactly
 * one customer and carries totals, dates and payment details. It also links to bookings, up to two
 * class treatments, its ordered line items and an optional customer payment. Line items and the
 * payment own their links through mappedBy, so their side must point back to this receipt for the
 * link to be stored. A transient ReceiptDto rides along for callers and is never persisted.
 */
package com.quareren.superapp.model;

import com.quareren.superapp.dto.ReceiptDto;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Columns;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Type;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.joda.time.LocalDate;

@Audited
@Entity
@Table(name = "customer_receipt")
public class CustomerReceipt extends AbstractEntity {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The receipt number is kept both as this required Long and as the optional indexed
	 * receiptNoStr; the setters are independent, so callers keep the two consistent.
	 */
	@Column(name = "receipt_number", nullable = false)
	@Index(name = "receipt_number_index")
	private Long receiptNumber;
	
	/**
	 * Precision 10 with scale 2 leaves eight digits before the point, so the largest value that
	 * fits is 99999999.99.
	 */
	@Column(name = "total_price", scale = 2, precision = 10, nullable = false)
	@Index(name = "total_price_index")
	private BigDecimal totalPrice;
    
    /**
     * Required and lazily fetched: a receipt cannot be saved without a customer, and the customer
     * row is read only when first accessed.
     */
    @JoinColumn(name = "received_from_customer")
	@ManyToOne(optional = false,fetch = FetchType.LAZY)
	private Customer receivedFromCustomer;
    
	/**
	 * Each Joda LocalDate is stored in one date column through the PersistentLocalDate Hibernate
	 * type; no nullable flag is given, so these dates may be left null.
	 */
	@Columns(columns = {@Column(name = "received_date")})
	@Type(type = "org.joda.time.contrib.hibernate.PersistentLocalDate")
	@Index(name = "received_date_index")
	private LocalDate receivedDate;
	
	@Columns(columns = {@Column(name = "issue_date")})
	@Type(type = "org.joda.time.contrib.hibernate.PersistentLocalDate")
	@Index(name = "issue_date_index")
	private LocalDate issuedDate;
	
	@Column(name = "extra_items", nullable = true, columnDefinition="TEXT")
	private String extraItems;
	
	/**
	 * CascadeType.ALL means persisting, merging or deleting a receipt does the same to every
	 * linked booking, so removing a receipt also deletes its bookings; NotAudited keeps these
	 * links out of the audit history.
	 */
	@NotAudited
	@ManyToMany(cascade = CascadeType.ALL,fetch = FetchType.LAZY)
	@JoinTable(name = "customer_receipt_cb_many_to_many")
	private Set<CustomerBooking> customerBookings = new HashSet<CustomerBooking>(0);
	
	@Column(name = "price_in_english",columnDefinition="VARCHAR",nullable = true)
	private String priceInEnglish;
	
	@Column(name = "name_of_teacher",columnDefinition="VARCHAR",nullable = true)
	private String nameOfTeacher;
	
	/**
	 * Cash and cheque flags are separate nullable Booleans, so both, either or neither may be set.
	 */
	@Column(name = "cash_selected",nullable = true)
	@Index(name = "cash_selected_index")
	private Boolean cashSelected;
	
	@Column(name = "cheque_selected",nullable = true)
	@Index(name = "cheque_selected_index")
	private Boolean chequeSelected;
	
	@Column(name = "receipt_no_str",nullable = true)
	@Index(name = "receipt_no_str_index")
	private String receiptNoStr;
	
	@Column(name = "course_code_1",nullable = true)
	private String courseCode1;
	
	@Column(name = "course_code_2",nullable = true)
	private String courseCode2;
	
	
	/**
	 * Pairs with courseCode1 above; course1 and course2 are each an optional, lazily loaded
	 * ClassTreatment left out of auditing.
	 */
	@NotAudited
	@JoinColumn(name = "course1",nullable = true)
	@ManyToOne(fetch = FetchType.LAZY)
	private ClassTreatment course1;
	
	
	@NotAudited
	@JoinColumn(name = "course2",nullable = true)
	@ManyToOne(fetch = FetchType.LAZY)
	private ClassTreatment course2;
	
	@Column(name = "grand_total", scale = 2, precision = 10, nullable = true)
	@Index(name = "grand_total_index")
	private BigDecimal grandTotal;
	
	@Column(name = "pay_by", nullable = true)
	@Index(name = "pay_by_index")
	private String payBy;
	
	@Column(name = "cheque_number", nullable = true)
	@Index(name = "cheque_number_index")
	private String chequeNumber;
	
	/**
	 * Inverse side of CustomerReceiptItem.customerReceipt: adding to this list alone stores
	 * nothing, the item's own reference must be set. Items load sorted by receiptOrder, and
	 * deleting the receipt deletes its items.
	 */
	@NotAudited
	@OneToMany(mappedBy="customerReceipt", cascade = CascadeType.REMOVE)
	@OrderBy("receiptOrder")
	private List<CustomerReceiptItem> customerReceiptItems = new LinkedList<CustomerReceiptItem>();
	
	//non hibernate
	@Transient
	private ReceiptDto receiptDto;
	
	/**
	 * Defaults to false on a new object, but the column allows null, so rows read back from the
	 * database may still hold null.
	 */
	@Column(name = "receipt_is_paid", nullable=true)
	private Boolean receiptIsPaid = false;
	
	@Columns(columns = {@Column(name = "paid_date")})
	@Type(type = "org.joda.time.contrib.hibernate.PersistentLocalDate")
	@Index(name = "paid_date_index")
	private LocalDate paidDate;
	
	/**
	 * Owned by FinancialPaymentFromCustomer through its customerReceipt field; optional, not
	 * audited, and deleted together with the receipt.
	 */
	@NotAudited
	@OneToOne(mappedBy = "customerReceipt", optional = true, cascade = CascadeType.REMOVE)
	private FinancialPaymentFromCustomer financialPaymentFromCustomer;
	
	/**
	 * Like receiptIsPaid, starts false on new objects but sits in a nullable column.
	 */
	@Column(name = "cheque_bounced", nullable=true)
	private Boolean chequeBounced = false;

	public Long getReceiptNumber() {
		return receiptNumber;
	}

	public void setReceiptNumber(Long receiptNumber) {
		this.receiptNumber = receiptNumber;
	}

	public BigDecimal getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(BigDecimal totalPrice) {
		this.totalPrice = totalPrice;
	}

	public Customer getReceivedFromCustomer() {
		return receivedFromCustomer;
	}

	public void setReceivedFromCustomer(Customer receivedFromCustomer) {
		this.receivedFromCustomer = receivedFromCustomer;
	}

	public LocalDate getReceivedDate() {
		return receivedDate;
	}

	public void setReceivedDate(LocalDate receivedDate) {
		this.receivedDate = receivedDate;
	}

	public String getExtraItems() {
		return extraItems;
	}

	public void setExtraItems(String extraItems) {
		this.extraItems = extraItems;
	}

	public String getPriceInEnglish() {
		return priceInEnglish;
	}

	public void setPriceInEnglish(String priceInEnglish) {
		this.priceInEnglish = priceInEnglish;
	}

	public String getNameOfTeacher() {
		return nameOfTeacher;
	}

	public void setNameOfTeacher(String nameOfTeacher) {
		this.nameOfTeacher = nameOfTeacher;
	}

	public Boolean getCashSelected() {
		return cashSelected;
	}

	public void setCashSelected(Boolean cashSelected) {
		this.cashSelected = cashSelected;
	}

	public Boolean getChequeSelected() {
		return chequeSelected;
	}

	public void setChequeSelected(Boolean chequeSelected) {
		this.chequeSelected = chequeSelected;
	}

	public String getReceiptNoStr() {
		return receiptNoStr;
	}

	public void setReceiptNoStr(String receiptNoStr) {
		this.receiptNoStr = receiptNoStr;
	}

	public String getCourseCode1() {
		return courseCode1;
	}

	public void setCourseCode1(String courseCode1) {
		this.courseCode1 = courseCode1;
	}

	public String getCourseCode2() {
		return courseCode2;
	}

	public void setCourseCode2(String courseCode2) {
		this.courseCode2 = courseCode2;
	}

	public ClassTreatment getCourse1() {
		return course1;
	}

	public void setCourse1(ClassTreatment course1) {
		this.course1 = course1;
	}

	public ClassTreatment getCourse2() {
		return course2;
	}

	public void setCourse2(ClassTreatment course2) {
		this.course2 = course2;
	}

	public BigDecimal getGrandTotal() {
		return grandTotal;
	}

	public void setGrandTotal(BigDecimal grandTotal) {
		this.grandTotal = grandTotal;
	}

	public String getPayBy() {
		return payBy;
	}

	public void setPayBy(String payBy) {
		this.payBy = payBy;
	}

	public String getChequeNumber() {
		return chequeNumber;
	}

	public void setChequeNumber(String chequeNumber) {
		this.chequeNumber = chequeNumber;
	}

	public List<CustomerReceiptItem> getCustomerReceiptItems() {
		return customerReceiptItems;
	}

	public void setCustomerReceiptItems(
			List<CustomerReceiptItem> customerReceiptItems) {
		this.customerReceiptItems = customerReceiptItems;
	}

	/**
	 * The DTO lives only in memory; because the field is Transient it is gone whenever the receipt
	 * is reloaded.
	 */
	public ReceiptDto getReceiptDto() {
		return receiptDto;
	}

	public void setReceiptDto(ReceiptDto receiptDto) {
		this.receiptDto = receiptDto;
	}

	public LocalDate getIssuedDate() {
		return issuedDate;
	}

	public void setIssuedDate(LocalDate issuedDate) {
		this.issuedDate = issuedDate;
	}

	public Boolean getReceiptIsPaid() {
		return receiptIsPaid;
	}

	public void setReceiptIsPaid(Boolean receiptIsPaid) {
		this.receiptIsPaid = receiptIsPaid;
	}

	public LocalDate getPaidDate() {
		return paidDate;
	}

	public void setPaidDate(LocalDate paidDate) {
		this.paidDate = paidDate;
	}

	public Set<CustomerBooking> getCustomerBookings() {
		return customerBookings;
	}

	public void setCustomerBookings(Set<CustomerBooking> customerBookings) {
		this.customerBookings = customerBookings;
	}

	public FinancialPaymentFromCustomer getFinancialPaymentFromCustomer() {
		return financialPaymentFromCustomer;
	}

	public void setFinancialPaymentFromCustomer(
			FinancialPaymentFromCustomer financialPaymentFromCustomer) {
		this.financialPaymentFromCustomer = financialPaymentFromCustomer;
	}
	
	public Boolean getChequeBounced() {
		return chequeBounced;
	}

	public void setChequeBounced(Boolean chequeBounced) {
		this.chequeBounced = chequeBounced;
	}

	
}
