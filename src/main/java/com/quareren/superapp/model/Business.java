/*
 * Business with a name that Hibernate Search indexes as tokenized text without storing it, plus
 * the inverse ends of its customer bookings and resources.
 */
package com.quareren.superapp.model;

import java.util.Collection;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "business")
public class Business extends AbstractEntity {
    private static final long serialVersionUID = 1L;

    @org.hibernate.search.annotations.Field(index = org.hibernate.search.annotations.Index.TOKENIZED, store = org.hibernate.search.annotations.Store.NO)
    @Column(name = "business_name", columnDefinition = "VARCHAR", nullable = false)
    private String businessName;
    /**
     * Inverse of CustomerBooking.business; changing this collection alone writes nothing, since
     * the owning side sets the column.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "business")
    private Collection<CustomerBooking> customerBooking;
    /**
     * Inverse of BookingResource.inBusiness, whose join column holds the link; loaded lazily by
     * the JPA default for one-to-many.
     */
    @OneToMany(mappedBy = "inBusiness")
    private Collection<BookingResource> resource;

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public Collection<CustomerBooking> getCustomerBooking() {
        return customerBooking;
    }

    public void setCustomerBooking(Collection<CustomerBooking> customerBooking) {
        this.customerBooking = customerBooking;
    }

    public Collection<BookingResource> getResource() {
        return resource;
    }

    public void setResource(Collection<BookingResource> resource) {
        this.resource = resource;
    }

}
