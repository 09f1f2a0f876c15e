/*
 * Holds one day's bookings as a data holder: the queried date and a query timestamp, the full
 * booking list, and an optional diff made of created or updated bookings plus deleted-booking
 * records. Two Boolean flags mark whether the diff and the deleted part are filled. Both flags
 * default to false. No code here links a flag to the contents of its list, so whoever fills the
 * object must set each flag together with its list.
 */
package com.quareren.superapp.dto;

import com.quareren.superapp.model.Booking;

import java.util.LinkedList;
import java.util.List;

import org.joda.time.LocalDate;

public class CachedDayBookings extends AbstractDto {
	
	private static final long serialVersionUID = 1L;
	
	private LocalDate queryDate;
	
	/**
	 * A boxed Long that stays null until set; this class fixes neither its unit nor its meaning
	 * beyond being stored next to queryDate.
	 */
	private Long queryTimeStamp;

	// Bookings
	private List<Booking> bookings = new LinkedList<Booking>();
	
	// Only supply the differences between 
	// what is in the cache and what has been created or updated or deleted
	private Boolean containsDiff = false;

	// Only supply if created or updated bookings
	private List<Booking> createdUpdatedBookings = new LinkedList<Booking>();
	
	/**
	 * Also defaults to false, like containsDiff; deleted entries go in their own list of
	 * CachedDeletedBooking records, not in createdUpdatedBookings.
	 */
	private Boolean containsDeleted = false;
	
	// Only supply if deleted bookings
	private List<CachedDeletedBooking> deletedBookings = new LinkedList<CachedDeletedBooking>();

	
	public LocalDate getQueryDate() {
		return queryDate;
	}

	public void setQueryDate(LocalDate queryDate) {
		this.queryDate = queryDate;
	}

	public Long getQueryTimeStamp() {
		return queryTimeStamp;
	}

	public void setQueryTimeStamp(Long queryTimeStamp) {
		this.queryTimeStamp = queryTimeStamp;
	}
	
	/**
	 * Returns the list instance itself, not a copy, so a caller that adds to it changes this
	 * object. After setBookings(null) this getter returns null rather than an empty list.
	 */
	public List<Booking> getBookings() {
		return bookings;
	}

	public void setBookings(List<Booking> bookings) {
		this.bookings = bookings;
	}

	public Boolean getContainsDiff() {
		return containsDiff;
	}

	public void setContainsDiff(Boolean containsDiff) {
		this.containsDiff = containsDiff;
	}

	public List<Booking> getCreatedUpdatedBookings() {
		return createdUpdatedBookings;
	}

	public void setCreatedUpdatedBookings(List<Booking> createdUpdatedBookings) {
		this.createdUpdatedBookings = createdUpdatedBookings;
	}

	public Boolean getContainsDeleted() {
		return containsDeleted;
	}

	public void setContainsDeleted(Boolean containsDeleted) {
		this.containsDeleted = containsDeleted;
	}

	public List<CachedDeletedBooking> getDeletedBookings() {
		return deletedBookings;
	}

	public void setDeletedBookings(List<CachedDeletedBooking> deletedBookings) {
		this.deletedBookings = deletedBookings;
	}

	
	
	

}
