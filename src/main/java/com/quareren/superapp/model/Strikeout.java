/*
 * Records one strikeout against a customer booking. It notes the customer, the optional group it
 * belongs to, and flags for the reason (late, no-show, changed date, cancelled, moved) and for how
 * the customer got in touch. Free-text fields hold other reasons or contact routes. Each strikeout
 * is tied one-to-one to a booking and may share a StrikeoutGroup with others, with group
 * membership held in this entity's group column. The copy constructor clones the details of an
 * existing strikeout and leaves the booking to be set.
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

@Entity
@Table(name = "strikeout")
public class Strikeout extends AbstractEntity {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Required association: optional=false means a strikeout cannot be persisted without a
	 * booking, and the foreign key sits in this table's customer_booking column.
	 */
	@OneToOne(optional = false, fetch = FetchType.LAZY)
	@JoinColumn(name = "customer_booking")
	private CustomerBooking customerBooking;
	
	/**
	 * Owning side of the customer link; optional is not set, so the customer column may be null.
	 */
	@JoinColumn(name = "customer")
	@ManyToOne(fetch = FetchType.LAZY)
	private Customer customer;
	
	/**
	 * Null when the strikeout stands alone; when set, this column is what puts the strikeout into
	 * the group's strikeout collection.
	 */
	@ManyToOne(optional = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "strikeout_group")
	private StrikeoutGroup strikeoutGroup;
	
	/**
	 * Each flag column is NOT NULL and starts as false on a new instance, so only the flags a
	 * caller sets become true. A null passed to a setter fails the NOT NULL constraint when saved.
	 */
	@Column(name = "all_bookings_for_this_customer_on_this_day_striked_out", nullable = false)
	private Boolean allBookingsForThisCustomerOnThisDayStrikedOut = false;
	
	@Column(name = "customer_late_for_booking", nullable = false)
	private Boolean customerLateForBooking = false;
	
	@Column(name = "customer_no_show", nullable = false)
	private Boolean customerNoShow = false;
	
	@Column(name = "customer_changed_booking_date_time", nullable = false)
	private Boolean customerChangedBookingDateTime = false;
	
	@Column(name = "customer_cancelled_booking", nullable = false)
	private Boolean customerCancelledBooking = false;
	
	/**
	 * Free text for a reason the flags do not cover. It is nullable and is copied as-is by the
	 * copy constructor.
	 */
	@Column(name = "customer_gave_other_reason_for_strikeout")
	private String customerGaveOtherReasonForStrikeout;
	
	@Column(name = "customer_contacted_us_by_phone", nullable = false)
	private Boolean customerContactedUsByPhone = false;
	
	@Column(name = "customer_contacted_us_by_email", nullable = false)
	private Boolean customerContactedUsByEmail = false;
	
	@Column(name = "customer_contacted_us_in_person", nullable = false)
	private Boolean customerContactedUsInPerson = false;
	
	@Column(name = "customer_did_not_contact_us", nullable = false)
	private Boolean customerDidNotContactUs = false;
	
	@Column(name = "booking_moved", nullable = false)
	private Boolean bookingMoved = false;
	
	@Column(name = "customer_contact_other", columnDefinition = "VARCHAR")
	private String customerContactOther;
		
	/**
	 * This is the inverse side, owned by the Booking entity's strikeoutSecondaryLegacy field, so
	 * adding to this collection writes nothing by itself.
	 */
	@OneToMany(mappedBy = "strikeoutSecondaryLegacy")
	private Collection<Booking> bookingLegacy;
	
	public Strikeout() {
		// Default constructor needed for JPA
	}
	
	/**
	 * Copies the customer, the group reference and every flag and text field from the given
	 * strikeout. It does not copy customerBooking, bookingLegacy or anything held by
	 * AbstractEntity. The copy therefore joins the same group and must be given its own booking
	 * before it can be persisted. A null argument throws NullPointerException on the first getter
	 * call.
	 */
	public Strikeout(Strikeout strikeout) {
		this.setCustomer(strikeout.getCustomer());
		this.setStrikeoutGroup(strikeout.getStrikeoutGroup());
		this.setAllBookingsForThisCustomerOnThisDayStrikedOut(strikeout.getAllBookingsForThisCustomerOnThisDayStrikedOut());
		this.setCustomerLateForBooking(strikeout.getCustomerLateForBooking());
		this.setCustomerNoShow(strikeout.getCustomerNoShow());
		this.setCustomerChangedBookingDateTime(strikeout.getCustomerChangedBookingDateTime());
		this.setCustomerCancelledBooking(strikeout.getCustomerCancelledBooking());
		this.setCustomerGaveOtherReasonForStrikeout(strikeout.getCustomerGaveOtherReasonForStrikeout());
		this.setCustomerContactedUsByPhone(strikeout.getCustomerContactedUsByPhone());
		this.setCustomerContactedUsByEmail(strikeout.getCustomerContactedUsByEmail());
		this.setCustomerContactedUsInPerson(strikeout.getCustomerContactedUsInPerson());
		this.setCustomerDidNotContactUs(strikeout.getCustomerDidNotContactUs());
		this.setBookingMoved(strikeout.getBookingMoved());
		this.setCustomerContactOther(strikeout.getCustomerContactOther());
	}

	public CustomerBooking getCustomerBooking() {
		return customerBooking;
	}

	public void setCustomerBooking(CustomerBooking customerBooking) {
		this.customerBooking = customerBooking;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public StrikeoutGroup getStrikeoutGroup() {
		return strikeoutGroup;
	}

	public void setStrikeoutGroup(StrikeoutGroup strikeoutGroup) {
		this.strikeoutGroup = strikeoutGroup;
	}

	public Boolean getAllBookingsForThisCustomerOnThisDayStrikedOut() {
		return allBookingsForThisCustomerOnThisDayStrikedOut;
	}

	public void setAllBookingsForThisCustomerOnThisDayStrikedOut(
			Boolean allBookingsForThisCustomerOnThisDayStrikedOut) {
		this.allBookingsForThisCustomerOnThisDayStrikedOut = allBookingsForThisCustomerOnThisDayStrikedOut;
	}

	public Boolean getCustomerLateForBooking() {
		return customerLateForBooking;
	}

	public void setCustomerLateForBooking(Boolean customerLateForBooking) {
		this.customerLateForBooking = customerLateForBooking;
	}

	public Boolean getCustomerNoShow() {
		return customerNoShow;
	}

	public void setCustomerNoShow(Boolean customerNoShow) {
		this.customerNoShow = customerNoShow;
	}

	public Boolean getCustomerChangedBookingDateTime() {
		return customerChangedBookingDateTime;
	}

	public void setCustomerChangedBookingDateTime(
			Boolean customerChangedBookingDateTime) {
		this.customerChangedBookingDateTime = customerChangedBookingDateTime;
	}

	public Boolean getCustomerCancelledBooking() {
		return customerCancelledBooking;
	}

	public void setCustomerCancelledBooking(Boolean customerCancelledBooking) {
		this.customerCancelledBooking = customerCancelledBooking;
	}

	public String getCustomerGaveOtherReasonForStrikeout() {
		return customerGaveOtherReasonForStrikeout;
	}

	public void setCustomerGaveOtherReasonForStrikeout(
			String customerGaveOtherReasonForStrikeout) {
		this.customerGaveOtherReasonForStrikeout = customerGaveOtherReasonForStrikeout;
	}

	public Boolean getCustomerContactedUsByPhone() {
		return customerContactedUsByPhone;
	}

	public void setCustomerContactedUsByPhone(Boolean customerContactedUsByPhone) {
		this.customerContactedUsByPhone = customerContactedUsByPhone;
	}

	public Boolean getCustomerContactedUsByEmail() {
		return customerContactedUsByEmail;
	}

	public void setCustomerContactedUsByEmail(Boolean customerContactedUsByEmail) {
		this.customerContactedUsByEmail = customerContactedUsByEmail;
	}

	public Boolean getCustomerContactedUsInPerson() {
		return customerContactedUsInPerson;
	}

	public void setCustomerContactedUsInPerson(Boolean customerContactedUsInPerson) {
		this.customerContactedUsInPerson = customerContactedUsInPerson;
	}

	public Boolean getCustomerDidNotContactUs() {
		return customerDidNotContactUs;
	}

	public void setCustomerDidNotContactUs(Boolean customerDidNotContactUs) {
		this.customerDidNotContactUs = customerDidNotContactUs;
	}

	public String getCustomerContactOther() {
		return customerContactOther;
	}

	public void setCustomerContactOther(String customerContactOther) {
		this.customerContactOther = customerContactOther;
	}

	public Collection<Booking> getBookingLegacy() {
		return bookingLegacy;
	}

	public void setBookingLegacy(Collection<Booking> bookingLegacy) {
		this.bookingLegacy = bookingLegacy;
	}

	public Boolean getBookingMoved() {
		return bookingMoved;
	}

	public void setBookingMoved(Boolean bookingMoved) {
		this.bookingMoved = bookingMoved;
	}	
}
