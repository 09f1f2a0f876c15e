/*
 * Checks bookingHome's strike-out: striking a booking, striking it again, undoing it, whole-day
 * strikes, and moving another booking onto a struck slot. Bookings are made with BookingTest's
 * static helpers (setUpSpa, book, bookingId, bookingsOf, query). strikeOut selects a booking by
 * id, strikes it as a no-show and calls fresh, so later reads see stored rows. sessions turns a
 * customer's sessions into short text.
 */
package com.quareren.superapp;

import static com.quareren.superapp.BookingTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalTime;
import org.junit.Test;

import com.quareren.superapp.dto.*;
import com.quareren.superapp.model.*;

/** J8: strike out. */
public class StrikeoutTest extends ContainerTest {

	private static String strikeOut(Long bookingId, boolean wholeDay) {
		// strikeOut acts on the booking that was selected, so the select must come first.
		call("bookingHome", "selectBooking", bookingId.intValue());
		Strikeout strikeout = new Strikeout();
		strikeout.setCustomerNoShow(true);
		strikeout.setAllBookingsForThisCustomerOnThisDayStrikedOut(wholeDay);
		String result = (String) call("bookingHome", "strikeOut", strikeout);
		fresh();
		return result;
	}

	@SuppressWarnings("unchecked")
	private static List<String> sessions(Long customerId) {
		List<String> result = new ArrayList<String>();
		for (BookingSessionDto session : (List<BookingSessionDto>) call("bookingHome", "loadAllCustomerBookingSessionsForCustomerId",
				customerId.intValue())) {
			// For example "Monday 10:00 x3 from " followed by the first date.
			result.add(session.getBookingTimeDayDescription() + " x" + session.getNumberOfBookings() + " from "
					+ session.getCustomerBooking().getBooking().getStartDate());
		}
		return result;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void strikeOutAndUndoAndTheCustomersStrikeoutsAndSessions() {
		setUpSpa();
		Long cat = id("Customer", 0), dan = id("Customer", 1);
		// A weekly repeat of 3 makes one session with three bookings.
		book(MONDAY, 10, room(0), cat, null, null, repeating(RepeatingFrequencyType.Weekly, 3, null));
		book(MONDAY.plusDays(1), 9, room(1), cat, null, null, null);
		book(MONDAY, 12, room(1), dan, null, null, null);
		assertEquals(asList("Monday 10:00 x3 from " + MONDAY, "Tuesday 09:00 x1 from " + MONDAY.plusDays(1)), sessions(cat));

		Long first = bookingId(cat, 0);
		assertEquals("ok", strikeOut(first, false));
		CustomerBooking struck = bookingsOf(cat).get(0);
		assertTrue(struck.getStrikeout().getCustomerNoShow());
		// The struck booking's order becomes 1; undo sets it back to 0.
		assertEquals(Long.valueOf(1), struck.getBookingOrder());
		List<CustomerBooking> strikeouts = (List<CustomerBooking>) call("bookingHome", "loadAllCustomerBookingStrikeoutsForCustomerId", cat.intValue());
		assertEquals(1, strikeouts.size());
		assertEquals(struck.getId(), strikeouts.get(0).getId());
		assertEquals(4, ((List<CustomerBooking>) call("bookingHome", "loadAllCustomerBookingsWithoutStrikeoutForCustomerId", cat.intValue())).size());
		assertEquals(0, ((List<CustomerBooking>) call("bookingHome", "loadAllCustomerBookingStrikeoutsForCustomerId", dan.intValue())).size());
		// The struck Monday leaves its session, so that session now counts two and starts a week
		// later, after Tuesday's.
		assertEquals(asList("Tuesday 09:00 x1 from " + MONDAY.plusDays(1), "Monday 10:00 x2 from " + MONDAY.plusWeeks(1)), sessions(cat));

		// striking out again leaves the one strikeout
		strikeOut(first, false);
		// The second strike adds no new Strikeout row.
		assertEquals(1, query("select s from Strikeout s where s.userGroup = :g").size());

		call("bookingHome", "selectBooking", first.intValue());
		assertEquals("ok", call("bookingHome", "undoStrikeOut"));
		CustomerBooking undone = bookingsOf(cat).get(0);
		assertNull(undone.getStrikeout());
		assertEquals(Long.valueOf(0), undone.getBookingOrder());
		assertEquals(0, query("select s from Strikeout s where s.userGroup = :g").size());

		// a strikeout for the whole day strikes out the customer's other booking that day, not other customers'
		book(MONDAY, 15, room(2), cat, null, null, null);
		assertEquals("ok", strikeOut(first, true));
		assertEquals(2, ((List<CustomerBooking>) call("bookingHome", "loadAllCustomerBookingStrikeoutsForCustomerId", cat.intValue())).size());
		// Both struck bookings are on MONDAY, and Dan's noon booking is not touched.
		assertEquals(asList(MONDAY, MONDAY), BookingTest.dates(query("select s.customerBooking from Strikeout s where s.userGroup = :g")));
		assertNull(bookingsOf(dan).get(0).getStrikeout());
	}

	@Test
	public void aBookingMovedOntoAStrikeoutIsStruckOutInTurn() {
		setUpSpa();
		Long cat = id("Customer", 0), dan = id("Customer", 1);
		book(MONDAY, 10, room(0), cat, null, null, null);
		book(MONDAY, 12, room(1), dan, null, null, null);
		Long slot = bookingId(cat, 0);
		assertEquals("ok", strikeOut(slot, false));
		// Dan's booking moves into the struck slot at Monday 10:00 in room 0.
		assertEquals("ok", call("bookingHome", "moveBooking", bookingId(dan, 0), MONDAY, new LocalTime(10, 0), room(0)));
		fresh();
		// After the move, Dan's booking has the struck slot's id.
		assertEquals(slot, bookingId(dan, 0));
		assertEquals("ok", strikeOut(slot, false));
		assertTrue(bookingsOf(dan).get(0).getStrikeout().getCustomerNoShow());
		// After the new strike, no Strikeout is left without a booking.
		assertEquals(0, query("select s from Strikeout s where s.userGroup = :g and s.customerBooking is null").size());
	}
}
