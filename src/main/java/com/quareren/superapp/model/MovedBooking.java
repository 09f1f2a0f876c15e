/*
 * JPA entity recording that a customer booking was moved from one booking to another. It keeps
 * four lazily loaded many-to-one links, all with non-null join columns, so a row can be saved only
 * when all four are set. Because the links are many-to-one, several move rows may reference the
 * same booking.
 */
package com.quareren.superapp.model;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "moved_booking")
public class MovedBooking extends AbstractEntity{

	private static final long serialVersionUID = 1L;

	/**
	 * The booking the customer was moved from. The next field holds the booking the customer was
	 * moved to.
	 */
	@JoinColumn(name = "moved_from_booking", nullable = false)
    @ManyToOne(fetch = FetchType.LAZY)
    private Booking movedFromBooking;
	
	@JoinColumn(name = "moved_to_booking", nullable = false)
    @ManyToOne(fetch = FetchType.LAZY)
    private Booking movedToBooking;
	
	/**
	 * The customer booking that was moved, tied to the source booking above.
	 */
	@JoinColumn(name = "moved_customer_booking", nullable = false)
    @ManyToOne(fetch = FetchType.LAZY)
    private CustomerBooking movedCustomerBooking;
    
	/**
	 * The customer booking that resulted from the move. It is kept separate from the one above, so
	 * both the old and the new record stay reachable.
	 */
	@JoinColumn(name = "moved_customer_booking_to_customer_booking", nullable = false)
    @ManyToOne(fetch = FetchType.LAZY)
    private CustomerBooking movedToCustomerBooking;

	public Booking getMovedFromBooking() {
		return movedFromBooking;
	}

	public void setMovedFromBooking(Booking movedFromBooking) {
		this.movedFromBooking = movedFromBooking;
	}

	public Booking getMovedToBooking() {
		return movedToBooking;
	}

	public void setMovedToBooking(Booking movedToBooking) {
		this.movedToBooking = movedToBooking;
	}

	public CustomerBooking getMovedCustomerBooking() {
		return movedCustomerBooking;
	}

	public void setMovedCustomerBooking(CustomerBooking movedCustomerBooking) {
		this.movedCustomerBooking = movedCustomerBooking;
	}

	public CustomerBooking getMovedToCustomerBooking() {
		return movedToCustomerBooking;
	}

	public void setMovedToCustomerBooking(CustomerBooking movedToCustomerBooking) {
		this.movedToCustomerBooking = movedToCustomerBooking;
	}
	
	
	
	
}
