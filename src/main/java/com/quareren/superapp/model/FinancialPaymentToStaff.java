/*
 * JPA entity for a payment made to a staff member, extending FinancialPayment. It adds a lazily
 * loaded staff link and an inverse collection of customer bookings, whose foreign key is owned by
 * CustomerBooking.financialPaymentToStaff. copy() fills the base fields through the inherited
 * copy(...). It then shares the same staff reference and the same booking collection object with
 * the original.
 */
package com.quareren.superapp.model;

import java.util.Collection;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Represents the table that store informations about the the payment to a staff
 * 
 */
@Entity
@Table(name = "financial_payment_to_staff")
public class FinancialPaymentToStaff extends FinancialPayment {

    private static final long serialVersionUID = 1L;

    
    @JoinColumn(name = "staff_paid")
    @ManyToOne(fetch = FetchType.LAZY)
    private Staff staffPaid;
    
    /**
     * Setting bookings here is not persisted. Each CustomerBooking must point at this payment
     * itself.
     */
    @OneToMany (mappedBy="financialPaymentToStaff")
    private Collection<CustomerBooking> customerBooking;

	public Staff getStaffPaid() {
		return staffPaid;
	}

	public void setStaffPaid(Staff staffPaid) {
		this.staffPaid = staffPaid;
	}

	public Collection<CustomerBooking> getCustomerBooking() {
		return customerBooking;
	}

	public void setCustomerBooking(Collection<CustomerBooking> customerBooking) {
		this.customerBooking = customerBooking;
	}

	public FinancialPaymentToStaff copy(){
		FinancialPaymentToStaff financial = copy(new FinancialPaymentToStaff());
		financial.setStaffPaid(this.staffPaid);
		financial.setCustomerBooking(this.customerBooking);
		return financial;
	}

}
