/*
 * Checks the booking home's day, week and customer sheets, which load in steps. A timestamp of 0
 * returns everything. An earlier result's query timestamp returns only what was created, updated
 * or deleted since, for the logged-in school alone. day fetches MONDAY's sheet, and sheet turns
 * bookings into sorted strings so that plain lists can be compared.
 */
package com.quareren.superapp;

import static com.quareren.superapp.BookingTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalTime;
import org.jboss.seam.Container;
import org.junit.Test;

import com.quareren.superapp.dto.*;
import com.quareren.superapp.model.*;

/** J6: the day and week sheet. */
public class DaySheetTest extends ContainerTest {

	/**
	 * Asks bookingHome for MONDAY's sheet since lastTimestamp: 0 gives the whole day with
	 * getContainsDiff false, while an earlier result's query timestamp gives only the changes
	 * since then.
	 */
	private static CachedDayBookings day(Long lastTimestamp) {
		CachedDayBookings result = (CachedDayBookings) call("bookingHome", "getDayBookings", MONDAY, lastTimestamp);
		fresh();
		return result;
	}

	/** "customer name at start time: past sessions/future sessions" for each customer booking, by start time. */
	private static List<String> sheet(List<Booking> bookings) {
		List<String> result = new ArrayList<String>();
		for (Booking booking : bookings) {
			for (CustomerBooking customerBooking : booking.getCustomerBookingList()) {
				result.add(customerBooking.getCustomerTransient().getFirstName() + " at " + booking.getStartTime().toString("HH:mm") + ": "
						+ customerBooking.getTotalPastSessions() + "/" + customerBooking.getTotalFutureSessions());
			}
		}
		// Sorting makes the result independent of booking order; entries start with the first name
		// and HH:mm is zero-padded, so "Cat at 09:00" sorts before "Cat at 10:00" and both before
		// "Dan at 12:00".
		java.util.Collections.sort(result);
		return result;
	}

	@Test
	public void dayBookingsThenOnlyWhatChangedAndWhatWasDeletedSince() throws InterruptedException {
		String user = setUpSpa();
		Long cat = id("Customer", 0), dan = id("Customer", 1);
		// Four weekly sessions from a week before MONDAY give Cat one past and two future sessions
		// on MONDAY; bookingId(cat, 1) below is the MONDAY one.
		book(MONDAY.minusWeeks(1), 10, room(0), cat, null, null, repeating(RepeatingFrequencyType.Weekly, 4, null));
		book(MONDAY, 12, room(1), dan, null, null, null);
		book(MONDAY, 14, room(1), dan, null, null, null);
		call("bookingHome", "moveBooking", bookingId(cat, 1), MONDAY, new LocalTime(9, 0), room(2));
		fresh();

		CachedDayBookings full = day(0L);
		assertFalse(full.getContainsDiff());
		assertEquals(MONDAY, full.getQueryDate());
		// Cat's moved session is the second of four; the one struck out as moved counts for no session
		assertEquals(asList("Cat at 09:00: 1/2", "Cat at 10:00: 1/2", "Dan at 12:00: 0/0", "Dan at 14:00: 0/0"), sheet(full.getBookings()));

		// Lets the clock pass full's query timestamp, so the removal and update below count as
		// later than it.
		Thread.sleep(5);
		Long danAt12 = bookingId(dan, 0), danAt14 = bookingId(dan, 1);
		call("bookingHome", "selectBooking", danAt12.intValue());
		assertEquals("Ok", call("bookingHome", "remove", false));
		call("bookingHome", "selectBooking", danAt14.intValue());
		((Booking) call("bookingHome", "getInstance")).getCustomerBookingList().get(0).setBookingNote("late");
		call("bookingHome", "update");
		// another school deletes a booking on the same day
		Container.endSession();
		setUpSpa();
		book(MONDAY, 12, room(0), id("Customer", 0), null, null, null);
		Long otherSchools = bookingId(id("Customer", 0), 0);
		call("bookingHome", "selectBooking", otherSchools.intValue());
		call("bookingHome", "remove", false);
		Container.endSession();
		logIn(user, "secret1");
		// Revtype 2 marks deletions in the audit table: both removals are recorded, yet the diff
		// below reports only this school's.
		assertEquals(2L, ((Number) entityManager().createNativeQuery("select count(*) from booking_aud where revtype = 2 and id in ("
				+ danAt12 + ", " + otherSchools + ")").getSingleResult()).longValue());

		CachedDayBookings diff = day(full.getQueryTimeStamp());
		assertTrue(diff.getContainsDiff());
		// The removed 12:00 booking is left only in the deleted list; the 14:00 one is here
		// because its note changed.
		assertEquals(asList("Dan at 14:00: 0/0"), sheet(diff.getCreatedUpdatedBookings()));
		assertTrue(diff.getContainsDeleted());
		assertEquals(1, diff.getDeletedBookings().size());
		CachedDeletedBooking deleted = diff.getDeletedBookings().get(0);
		assertEquals(danAt12, deleted.getDeletedId());
		assertEquals(MONDAY, deleted.getStartDate());
		assertEquals(new LocalTime(12, 0), deleted.getStartTime());

		// reading the sheet changes nothing: a third call finds no change
		CachedDayBookings none = day(diff.getQueryTimeStamp());
		assertEquals(0, none.getCreatedUpdatedBookings().size());
		assertEquals(0, none.getDeletedBookings().size());
		// The move linked two of Cat's bookings: the entry at index 1 of bookingsOf names the one
		// at index 2 as where it moved from.
		List<CustomerBooking> cats = BookingTest.bookingsOf(cat);
		assertEquals(cats.get(2).getId(), cats.get(1).getMovedFrom().getId());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void weekBookingsAndCachedCustomers() {
		setUpSpa();
		book(MONDAY, 10, room(0), id("Customer", 0), null, null, repeating(RepeatingFrequencyType.Daily, 2, null));
		CachedDayBookings monday = day(0L);
		// The week starts the day before MONDAY and takes one timestamp per day; only MONDAY,
		// second, gets monday's timestamp, so only it comes back as a diff.
		List<CachedDayBookings> week = (List<CachedDayBookings>) call("bookingHome", "getWeekBookings", MONDAY.minusDays(1), 0L,
				monday.getQueryTimeStamp(), 0L, 0L, 0L, 0L, 0L);
		assertEquals(7, week.size());
		assertEquals(MONDAY.plusDays(5), week.get(6).getQueryDate());
		assertTrue(week.get(1).getContainsDiff());
		assertEquals(0, week.get(1).getCreatedUpdatedBookings().size());
		List<Integer> sizes = new ArrayList<Integer>();
		for (CachedDayBookings day : week) {
			sizes.add(day.getBookings().size());
		}
		// Index 1 is MONDAY's diff with no full list, so only index 2 shows a booking, the second
		// daily session; the seventh day is MONDAY plus five.
		assertEquals(asList(0, 0, 1, 0, 0, 0, 0), sizes);

		CachedCustomers all = (CachedCustomers) call("bookingHome", "getAllCustomers", 0L);
		assertEquals(asList("Cat", "Dan"), asList(all.getCustomerNameList().get(0).getFirstName(), all.getCustomerNameList().get(1).getFirstName()));
		assertEquals(0, ((CachedCustomers) call("bookingHome", "getAllCustomers", all.getQueryTimeStamp())).getCustomerNameList().size());
		CustomerDto eve = new CustomerDto();
		eve.setFirstName("Eve");
		eve.setLastName("Ng");
		book(MONDAY, 16, room(1), eve, true, null, null, null);
		// Eve, booked as a new customer, is the one change since all's timestamp.
		CachedCustomers added = (CachedCustomers) call("bookingHome", "getAllCustomers", all.getQueryTimeStamp());
		assertEquals("Eve", added.getCustomerNameList().get(0).getFirstName());
		assertEquals(3, ((CachedCustomers) call("bookingHome", "getAllCustomers", -1L)).getCustomerNameList().size());
	}
}
