/*
 * JPA entity holding the amount owed to each staff member for one customer booking, through a
 * one-to-one link that owns the customer_booking column. copy() builds the duplicate directly
 * rather than through a base copy.
 */
package com.quareren.superapp.model;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "financial_staff_booking_price")
public class FinancialStaffBookingPrice extends AbstractEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Required, with at most 8 whole digits and 2 decimals.
     */
    @Column(name = "each_staff_amount", scale = 2, precision = 10, nullable = false)
    private BigDecimal eachStaffAmount;
    
    @JoinColumn(name = "customer_booking")
    @OneToOne
    private CustomerBooking customerBooking;

    public BigDecimal getEachStaffAmount() {
        return eachStaffAmount;
    }

    public void setEachStaffAmount(BigDecimal eachStaffAmount) {
        this.eachStaffAmount = eachStaffAmount;
    }

	public CustomerBooking getCustomerBooking() {
		return customerBooking;
	}

	public void setCustomerBooking(CustomerBooking customerBooking) {
		this.customerBooking = customerBooking;
	}

	/**
	 * Only the amount and the booking are carried over. Inherited AbstractEntity fields stay as a
	 * fresh instance has them, and the booking object itself is shared, not duplicated.
	 */
	public FinancialStaffBookingPrice copy(){
		FinancialStaffBookingPrice financialStaffBookingPrice = new FinancialStaffBookingPrice();
		financialStaffBookingPrice.setEachStaffAmount(this.getEachStaffAmount());
		financialStaffBookingPrice.setCustomerBooking(this.getCustomerBooking());
		return financialStaffBookingPrice;
	}

    
}
