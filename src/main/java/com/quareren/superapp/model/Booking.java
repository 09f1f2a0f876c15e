/*
 * One dated, timed slot on a booking resource, holding the customer bookings placed into it,
 * ordered by their booking order. Its listener copies startTime into the separately indexed
 * startTimeNumber column before every insert and update. The copy constructor builds a booking for
 * another date from an existing one and carries over the current customer booking, which
 * getCurrentCustomerBooking picks by list size, booking order and strikeout. Fields marked
 * NotAudited are left out of the Envers revisions kept for this entity.
 */
package com.quareren.superapp.model;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Columns;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Type;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Booking of a person to a booking resource.
 */
@Entity
@Audited
@Table(name = "booking")
@EntityListeners(Booking.BookingEntityListener.class)
public class Booking extends AbstractEntity {


    /**
     * Listener called by JPA before insert and update; it touches only the derived time column,
     * never the customer bookings.
     */
    public static class BookingEntityListener {

        private void adjustEndTime(Booking booking) {
            // End time is not adjusted
        }

        @PrePersist
        public void onPrePersist(Booking booking) {
            adjustStartTime(booking);
            adjustEndTime(booking);
        }

        @PreUpdate
        public void onPreUpdate(Booking booking) {
            adjustStartTime(booking);
            adjustEndTime(booking);
        }

        /**
         * Leaves startTimeNumber unchanged when startTime is null, so clearing the start time does
         * not clear the copy.
         */
        private void adjustStartTime(Booking booking) {
            LocalTime startTime = booking.getStartTime();
            if (startTime != null) {
                booking.setStartTimeNumber(startTime);
            }
        }
    }

    private static final long serialVersionUID = 1L;
    @Index(name = "booking_start_date_index")
    @Columns(columns = {
            @Column(name = "start_date")
    })
    @Type(type = "org.joda.time.contrib.hibernate.PersistentLocalDate")
    private LocalDate startDate;
    @Index(name = "booking_start_time_index")
    @Column(name = "start_time")
    @Type(type = "org.joda.time.contrib.hibernate.PersistentLocalTimeAsTime")
    private LocalTime startTime;
    @Index(name = "booking_start_time_number_index")
    @Column(name = "start_time_number", nullable = true)
    @Type(type = "org.joda.time.contrib.hibernate.PersistentLocalTimeExact")
    private LocalTime startTimeNumber;
    /**
     * Removing a booking also removes its customer bookings, but persist is not cascaded, so new
     * entries in this list must be persisted on their own. The list is the inverse side;
     * CustomerBooking.booking holds the link.
     */
    @NotAudited
    @OneToMany(mappedBy = "booking", cascade = {CascadeType.REMOVE})
    @OrderBy("bookingOrder")
    private List<CustomerBooking> customerBookingList = new LinkedList<CustomerBooking>();
    @NotAudited
    @Column(name = "free_trial", nullable = true)
    private Boolean freeTrialLegacy;
    /**
     * Loaded eagerly together with each booking.
     */
    @NotAudited
    @JoinColumn(name = "booking_resource")
    @ManyToOne(fetch = FetchType.EAGER)
    private BookingResource bookingResource;
    @NotAudited
    @Column(name = "booking_note", columnDefinition = "TEXT")
    private String bookingNoteLegacy;
    @NotAudited
    @JoinColumn(name = "strikeoutsecondary_id")
    @ManyToOne(optional = true, fetch = FetchType.LAZY)
    private Strikeout strikeoutSecondaryLegacy;

    public Booking() {
    }

    /**
     * Builds an unsaved booking on bookingDate with the source's start time and resource. If the
     * source has a current customer booking, a new one copied from it is linked to this booking
     * and given repeatingCriteria, the source's booking order and its strikeout booking; otherwise
     * the list stays empty. The source booking is not changed.
     */
    public Booking(Booking booking, Repeating repeatingCriteria, LocalDate bookingDate) {
        super();
        setStartDate(bookingDate);
        setStartTime(booking.getStartTime());
        setBookingResource(booking.getBookingResource());
        if (booking.getCurrentCustomerBooking() != null) {
            CustomerBooking customerBooking = new CustomerBooking();
            customerBooking.copyFrom(booking.getCurrentCustomerBooking());
            customerBooking.setRepeating(repeatingCriteria);
            customerBooking.setBookingOrder(booking.getCurrentCustomerBooking().getBookingOrder());
            customerBooking.setStrikeoutBooking(booking.getCurrentCustomerBooking().getStrikeoutBooking());
            customerBooking.setBooking(this);
            getCustomerBookingList().add(customerBooking);
        }
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDate startDate) {
        this.startDate = startDate;
    }

    public LocalTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalTime startTime) {
        this.startTime = startTime;
    }

    public LocalTime getStartTimeNumber() {
        return startTimeNumber;
    }

    public void setStartTimeNumber(LocalTime startTimeNumber) {
        this.startTimeNumber = startTimeNumber;
    }

    public List<CustomerBooking> getCustomerBookingList() {
        return customerBookingList;
    }

    public void setCustomerBookingList(List<CustomerBooking> customerBookingList) {
        this.customerBookingList = customerBookingList;
    }

    public Boolean getFreeTrialLegacy() {
        return freeTrialLegacy;
    }

    public void setFreeTrialLegacy(Boolean freeTrialLegacy) {
        this.freeTrialLegacy = freeTrialLegacy;
    }

    public BookingResource getBookingResource() {
        return bookingResource;
    }

    public void setBookingResource(BookingResource bookingResource) {
        this.bookingResource = bookingResource;
    }

    /**
     * @return booking note
     */
    public String getBookingNoteLegacy() {
        return bookingNoteLegacy;
    }

    public void setBookingNoteLegacy(String bookingNoteLegacy) {
        this.bookingNoteLegacy = bookingNoteLegacy;
    }

    public Strikeout getStrikeoutSecondaryLegacy() {
        return strikeoutSecondaryLegacy;
    }

    public void setStrikeoutSecondaryLegacy(Strikeout strikeoutSecondaryLegacy) {
        this.strikeoutSecondaryLegacy = strikeoutSecondaryLegacy;
    }

    /**
     * Returns the first entry in list order with no strikeout, but only when the list holds one or
     * two entries; with two, that entry must also have booking order 0 or 1. Example: with two
     * entries where order 0 has a strikeout and order 1 has none, the loop skips the first and
     * returns the order 1 entry. An empty list, or one with three or more entries, gives null.
     */
    @Transient
    public CustomerBooking getCurrentCustomerBooking() {
        for (CustomerBooking customerBooking : customerBookingList) {
            if ((customerBookingList.size() == 1) && (customerBooking.getStrikeout() == null)) {
                return customerBooking;
            } else
            if ((customerBookingList.size() == 2) && (customerBooking.getBookingOrder() == 0) && (customerBooking.getStrikeout() == null)) {
                return customerBooking;
            } else
            if ((customerBookingList.size() == 2) && (customerBooking.getBookingOrder() == 1) && (customerBooking.getStrikeout() == null)) {
                return customerBooking;
            }
        }
        return null;
    }

}
