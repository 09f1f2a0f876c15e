/*
 * JPA entity for one line of a customer payment, stored in financial_payment_item. Each row must
 * reference its parent FinancialPaymentFromCustomer, and this is the owning side of that parent's
 * paymentItem collection. The line holds a title, a description, a price, a discount, two flags
 * for how the discount is meant, and a price after discount. None of these values are computed
 * here.
 */
package com.quareren.superapp.model;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Represents the table that store informations about the payment item of a customer payment
 * 
 */
@Entity
@Table(name = "financial_payment_item")
public class FinancialPaymentItem extends AbstractEntity {

    private static final long serialVersionUID = 1L;
   
    //parent payment
    @JoinColumn(name = "financial_payment_from_customer")
    @ManyToOne(optional = false)
    private FinancialPaymentFromCustomer financialPaymentFromCustomer;
    
    /**
     * The VARCHAR column definition gives no length, and the column accepts null. The description
     * column below is mapped the same way.
     */
    @Column(name="item_title", columnDefinition="VARCHAR", nullable= true)
	private String itemTitle;
	
    @Column(name="item_description", columnDefinition="VARCHAR", nullable= true)
	private String itemDescription;

    /**
     * Precision 10 with scale 2 leaves 8 digits before the decimal point, so the largest value is
     * 99999999.99. The discount and post-discount columns use the same limits.
     */
    @Column(name = "item_price", scale = 2, precision = 10, nullable = true)
    private BigDecimal itemPrice;
    
    @Column(name = "item_discount", scale = 2, precision = 10, nullable = true)
    private BigDecimal itemDiscount;

    /**
     * Both discount-kind flags default to false. No code here ties them to each other or to
     * itemDiscount.
     */
    @Column(name = "item_discount_fixed")
    private Boolean itemDiscountFixed = false;
    
    @Column(name = "item_discount_percentage")
    private Boolean itemDiscountPercentage = false;
    
    /**
     * Stored as given. Changing price or discount here does not recompute it, so callers keep the
     * three values consistent.
     */
    @Column(name = "item_price_post_discount", scale = 2, precision = 10, nullable = true)
    private BigDecimal itemPricePostDiscount;

	//GETTERS AND SETTERS
    public FinancialPaymentFromCustomer getFinancialPaymentFromCustomer() {
		return financialPaymentFromCustomer;
	}

	public void setFinancialPaymentFromCustomer(FinancialPaymentFromCustomer financialPaymentFromCustomer) {
		this.financialPaymentFromCustomer = financialPaymentFromCustomer;
	}
	
    public String getItemTitle() {
		return itemTitle;
	}

	public void setItemTitle(String itemTitle) {
		this.itemTitle = itemTitle;
	}

	public String getItemDescription() {
		return itemDescription;
	}

	public void setItemDescription(String itemDescription) {
		this.itemDescription = itemDescription;
	}

	public BigDecimal getItemPrice() {
		return itemPrice;
	}

	public void setItemPrice(BigDecimal itemPrice) {
		this.itemPrice = itemPrice;
	}

	public BigDecimal getItemDiscount() {
		return itemDiscount;
	}

	public void setItemDiscount(BigDecimal itemDiscount) {
		this.itemDiscount = itemDiscount;
	}

	public BigDecimal getItemPricePostDiscount() {
		return itemPricePostDiscount;
	}

	public void setItemPricePostDiscount(BigDecimal itemPricePostDiscount) {
		this.itemPricePostDiscount = itemPricePostDiscount;
	}

	public Boolean getItemDiscountFixed() {
		return itemDiscountFixed;
	}

	public void setItemDiscountFixed(Boolean itemDiscountFixed) {
		this.itemDiscountFixed = itemDiscountFixed;
	}

	public Boolean getItemDiscountPercentage() {
		return itemDiscountPercentage;
	}

	public void setItemDiscountPercentage(Boolean itemDiscountPercentage) {
		this.itemDiscountPercentage = itemDiscountPercentage;
	}	
	
}
