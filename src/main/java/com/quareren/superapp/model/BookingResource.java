/*
 * Named resource that bookings are placed on, with a short name, a display order, a deleted flag
 * and an optional owning business. copyFrom and copyTo both reuse the base protectedCopyTo and
 * then copy the name, short name and display order. Copies therefore share the uid and version,
 * but leave out the booking set and business, and keep the deleted flag at its default of false.
 */
package com.quareren.superapp.model;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "booking_resource")
public class BookingResource extends AbstractEntity {

    private static final long serialVersionUID = 1L;

    @Index(name = "booking_resource_index")
    @Column(name = "booking_resource", columnDefinition = "VARCHAR", nullable = false)
    private String bookingResource;
    @Column(name = "booking_resource_short", columnDefinition = "VARCHAR", nullable = true)
    private String bookingResourceShort;
    /**
     * Inverse side of Booking.bookingResource, loaded lazily.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "bookingResource")
    private Set<Booking> booking;
    @Column(name = "display_order")
    private Long displayOrder;
    /**
     * Starts as false for new instances; the column is nullable, so a loaded row may give null.
     */
    @Column(name = "deleted_resource", nullable = true)
    private Boolean deletedResource = false;
    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    private Business inBusiness;

    public String getBookingResource() {
        return bookingResource;
    }

    public void setBookingResource(String bookingResource) {
        this.bookingResource = bookingResource;
    }

    public String getBookingResourceShort() {
        return bookingResourceShort;
    }

    public void setBookingResourceShort(String bookingResourceShort) {
        this.bookingResourceShort = bookingResourceShort;
    }

    public Set<Booking> getBooking() {
        return booking;
    }

    public void setBooking(Set<Booking> booking) {
        this.booking = booking;
    }

    public Long getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(Long displayOrder) {
        this.displayOrder = displayOrder;
    }

    public Boolean getDeletedResource() {
        return deletedResource;
    }

    public void setDeletedResource(Boolean deletedResource) {
        this.deletedResource = deletedResource;
    }

    public Business getInBusiness() {
        return inBusiness;
    }

    public void setInBusiness(Business inBusiness) {
        this.inBusiness = inBusiness;
    }

    /**
     * Copies this instance into a new, unsaved resource that equals it by uid.
     */
    public BookingResource copyFrom() {
        BookingResource result = new BookingResource();
        protectedCopyTo(result);
        result.setBookingResource(getBookingResource());
        result.setDisplayOrder(getDisplayOrder());
        result.setBookingResourceShort(getBookingResourceShort());
        return result;
    }

    /**
     * Same copy as copyFrom, but into an existing comparable; BookingResourceComparable's
     * constructor relies on it.
     */
    public void copyTo(BookingResourceComparable bookingResourceComparable) {
        protectedCopyTo(bookingResourceComparable);
        bookingResourceComparable.setBookingResource(getBookingResource());
        bookingResourceComparable.setDisplayOrder(getDisplayOrder());
        bookingResourceComparable.setBookingResourceShort(getBookingResourceShort());
    }
}
