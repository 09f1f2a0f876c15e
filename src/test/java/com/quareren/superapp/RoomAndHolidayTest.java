/*
 * Tests the "bookingHome" operations for rooms (BookingResource), businesses and holidays, each
 * run after signUpAndLogIn. setUp passes room and business names as newline-separated text to
 * setupUserSettings. The helpers list rooms by name or display order, find a room's id by name,
 * and read a business id from the entity manager for the session's userGroupId.
 * Container.endSession followed by signUpAndLogIn starts a new user group, which the tests use to
 * check that one group's rooms and holidays do not show up in another group or get changed from
 * it.
 */
package com.quareren.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.seam.Container;
import org.jboss.seam.contexts.Contexts;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;

import com.quareren.superapp.dto.BulkSheetColumnsDto;
import com.quareren.superapp.model.Booking;
import com.quareren.superapp.model.BookingResource;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.Holiday;
import com.quareren.superapp.model.Repeating;
import com.quareren.superapp.model.RepeatingFrequencyType;

public class RoomAndHolidayTest extends ContainerTest {

	/**
	 * Only the room text and the two business arguments vary between tests; the other settings
	 * passed here are fixed.
	 */
	private static void setUp(String rooms, boolean hasBusinesses, String businesses) {
		call("bookingHome", "setupUserSettings", "spa_booking_type", 15L, hasBusinesses, businesses, 3L, rooms, "Ann Lee", "Cat Wu", "Massage", false);
	}

	@SuppressWarnings("unchecked")
	private static List<BookingResource> rooms() {
		return (List<BookingResource>) call("bookingHome", "getBookingResources");
	}

	@SuppressWarnings("unchecked")
	private static List<String> names(Object resources) {
		List<String> result = new ArrayList<String>();
		for (BookingResource each : (List<BookingResource>) resources) {
			result.add(each.getBookingResource());
		}
		return result;
	}

	private static List<Long> orders(List<BookingResource> resources) {
		List<Long> result = new ArrayList<Long>();
		for (BookingResource each : resources) {
			result.add(each.getDisplayOrder());
		}
		return result;
	}

	private static Long room(String name) {
		// Searches the current rooms() on every call, so a deleted or renamed room can no longer
		// be found by its old name.
		for (BookingResource each : rooms()) {
			if (each.getBookingResource().equals(name)) {
				return each.getId();
			}
		}
		// Fails the test with the missing name instead of returning null.
		throw new AssertionError("no room " + name);
	}

	private static Long business(String name) {
		// getSingleResult throws when the group has no business with that name or more than one.
		return (Long) entityManager().createQuery("select b.id from Business b where b.businessName = :name and b.userGroup = :userGroup")
				.setParameter("name", name).setParameter("userGroup", Contexts.getSessionContext().get("userGroupId")).getSingleResult();
	}

	private static Holiday holiday(int year, int month, int day) {
		// Only the start date is set, and removeHoliday is given such a new object for a date, not
		// a stored one.
		Holiday holiday = new Holiday();
		holiday.setStartDate(new LocalDate(year, month, day));
		return holiday;
	}

	@SuppressWarnings("unchecked")
	private static List<LocalDate> holidays(long startYear, long endYear) {
		List<LocalDate> result = new ArrayList<LocalDate>();
		for (Holiday each : (List<Holiday>) call("bookingHome", "getAllHolidays", startYear, endYear)) {
			result.add(each.getStartDate());
		}
		// Sorted so the assertions do not depend on the order getAllHolidays returns.
		java.util.Collections.sort(result);
		return result;
	}

	/**
	 * Room names are per user group, so the six rooms of the first group never appear in the
	 * second. createManyResource skips blank lines and trims names such as "  Room E ". Moving the
	 * first room up or the last room down changes nothing. Deleting a room marks it deleted and
	 * renumbers the remaining display orders to 0..4.
	 */
	@Test
	public void roomsAreAddedMovedAndDeletedInDisplayOrder() {
		signUpAndLogIn();
		setUp("Other 1\nOther 2\nOther 3\nOther 4\nOther 5\nOther 6", false, "");
		Container.endSession();
		signUpAndLogIn();
		setUp("Room A\nRoom B\nRoom C", false, "");
		assertEquals("ok", call("bookingHome", "createManyResource", "Room D\n\n  Room E \nRoom F\n", 0L, false));
		assertEquals(Arrays.asList("Room A", "Room B", "Room C", "Room D", "Room E", "Room F"), names(rooms()));
		assertEquals(6L, call("bookingHome", "getTotalBookingResources", false, 0L));

		// Moving Room F up swaps it with Room E, the room directly above it.
		assertEquals("ok", call("bookingHome", "moveUpBookingResource", room("Room F")));
		assertEquals(Arrays.asList("Room A", "Room B", "Room C", "Room D", "Room F", "Room E"), names(rooms()));
		assertEquals("ok", call("bookingHome", "moveUpBookingResource", room("Room A")));
		assertEquals("ok", call("bookingHome", "moveDownBookingResource", room("Room E")));
		assertEquals(Arrays.asList("Room A", "Room B", "Room C", "Room D", "Room F", "Room E"), names(rooms()));
		// Moving Room A down swaps it with Room B.
		assertEquals("ok", call("bookingHome", "moveDownBookingResource", room("Room A")));
		assertEquals(Arrays.asList("Room B", "Room A", "Room C", "Room D", "Room F", "Room E"), names(rooms()));

		Long roomC = room("Room C");
		assertEquals("ok", call("bookingHome", "deleteBookingResource", roomC));
		assertEquals(Boolean.TRUE, entityManager().find(BookingResource.class, roomC).getDeletedResource());
		assertEquals(Arrays.asList(0L, 1L, 2L, 3L, 4L), orders(rooms()));
		assertEquals("ok", call("bookingHome", "moveUpBookingResource", room("Room E")));
		assertEquals(Arrays.asList("Room B", "Room A", "Room D", "Room E", "Room F"), names(rooms()));
		assertEquals(5L, call("bookingHome", "getTotalBookingResources", false, 0L));
		// With five rooms ordered B, A, D, E, F, page index 1 of size 2 returns D and E, so page
		// indexes count from 0.
		assertEquals(Arrays.asList("Room D", "Room E"), names(call("bookingHome", "getBookingResourcesByPageIndex", 1L, 2L, false, 0L)));
	}

	/**
	 * A day-sheet column whose short name is " " creates no room, and the rooms that are created
	 * take the long names. After a room is deleted, it is marked deleted in the store rather than
	 * removed. In the second group, the blank line in the business text is skipped, and empty room
	 * text still leaves a single "Room 1".
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void roomsAreSavedSelectedAndKeptPerBusiness() {
		signUpAndLogIn();
		BulkSheetColumnsDto sheet = new BulkSheetColumnsDto();
		sheet.setC1Short("A");
		sheet.setC1Long("Alpha");
		sheet.setC2Short("B");
		sheet.setC2Long("Beta");
		sheet.setC3Short(" ");
		sheet.setC3Long("Gamma");
		sheet.setC4Short("D");
		sheet.setC4Long("Delta");
		assertEquals("ok", call("bookingHome", "updateDaySheetColumns", sheet));
		assertEquals(Arrays.asList("Alpha", "Beta", "Delta"), names(rooms()));
		// display orders with a gap: the moved rooms swap their own orders
		assertEquals("ok", call("bookingHome", "createManyResource", "Echo\nFoxtrot", 0L, false));
		assertEquals("ok", call("bookingHome", "moveUpBookingResource", room("Foxtrot")));
		assertEquals(Arrays.asList("Alpha", "Beta", "Delta", "Foxtrot", "Echo"), names(rooms()));
		assertEquals("ok", call("bookingHome", "moveDownBookingResource", room("Foxtrot")));
		assertEquals(Arrays.asList("Alpha", "Beta", "Delta", "Echo", "Foxtrot"), names(rooms()));
		Long alpha = room("Alpha");
		assertEquals("ok", call("bookingHome", "deleteBookingResource", alpha));
		assertEquals(Arrays.asList("Beta", "Delta", "Echo", "Foxtrot"), names(rooms()));
		assertEquals(Boolean.TRUE, entityManager().find(BookingResource.class, alpha).getDeletedResource());

		Container.endSession();
		signUpAndLogIn();
		setUp("", true, "North\n\nSouth\n");
		Long north = business("North");
		Long south = business("South");
		assertEquals(Arrays.asList("Room 1"), names(rooms()));
		BookingResource hall = new BookingResource();
		hall.setBookingResource("Hall");
		hall.setBookingResourceShort("H");
		hall.setDisplayOrder(0L);
		// Hall goes to North, while Studio is saved with -1, which the later listings show as
		// outside North.
		assertEquals("ok", call("bookingHome", "saveNewBookingResource", hall, north));
		BookingResource studio = new BookingResource();
		studio.setBookingResource("Studio");
		studio.setDisplayOrder(5L);
		assertEquals("ok", call("bookingHome", "saveNewBookingResource", studio, -1L));
		assertEquals("ok", call("bookingHome", "createManyResource", "Hall B\nHall C", north, true));
		// With false the call returns North's own rooms; with true it returns Room 1 and Studio,
		// the rooms not in North.
		assertEquals(Arrays.asList("Hall", "Hall B", "Hall C"), names(call("bookingHome", "getBookingResourcesByBusinessId", north, false)));
		assertEquals(3L, call("bookingHome", "getTotalBookingResources", true, north));
		assertEquals(Arrays.asList("Room 1", "Studio"), names(call("bookingHome", "getBookingResourcesByBusinessId", north, true)));
		// Page index 1 of size 1 over North's three rooms returns the second one, Hall B.
		assertEquals(Arrays.asList("Hall B"), names(call("bookingHome", "getBookingResourcesByPageIndex", 1L, 1L, true, north)));

		// The selected room is held in the conversation context under "bookingResourceSelected";
		// editing that object and calling saveBookingResource stores the change under the given
		// business, which moves the renamed Studio into South.
		assertEquals("ok", call("bookingHome", "selectBookingResource", room("Studio")));
		((BookingResource) Contexts.getConversationContext().get("bookingResourceSelected")).setBookingResource("Studio 2");
		assertEquals("ok", call("bookingHome", "saveBookingResource", south));
		assertEquals(Arrays.asList("Studio 2"), names(call("bookingHome", "getBookingResourcesByBusinessId", south, false)));
		assertEquals("ok", call("bookingHome", "selectBookingResource", room("Room 1")));
		((BookingResource) Contexts.getConversationContext().get("bookingResourceSelected")).setBookingResourceShort("R1");
		// Saving with -1 keeps Room 1 out of any business while storing its new short name.
		assertEquals("ok", call("bookingHome", "saveBookingResource", -1L));
		assertEquals("R1", rooms().get(0).getBookingResourceShort());
		assertEquals(Arrays.asList("Room 1"), names(rooms()));

		assertEquals("ok", call("bookingHome", "deleteBookingResource", room("Room 1")));
		// Room 1 was the last room rooms() still returned, because Studio had moved to South.
		assertEquals(0, rooms().size());
		assertEquals("ok", call("bookingHome", "deleteBookingResource", hall.getId()));
		assertEquals(Arrays.asList("Hall B", "Hall C"), names(call("bookingHome", "getBookingResourcesByBusinessId", north, false)));
		// Deleting Hall renumbers North's remaining rooms so their display orders start again from
		// 0.
		assertEquals(Arrays.asList(0L, 1L), orders((List<BookingResource>) call("bookingHome", "getBookingResourcesByBusinessId", north, false)));
	}

	/**
	 * Each call on another group's room id must throw a RuntimeException. Afterwards the room is
	 * still not marked deleted, and the current group sees only its own Room X.
	 */
	@Test
	public void anotherUserGroupsRoomIsNotDeleted() {
		signUpAndLogIn();
		setUp("Room A\nRoom B", false, "");
		Long roomA = room("Room A");
		Container.endSession();
		signUpAndLogIn();
		setUp("Room X", false, "");
		try {
			call("bookingHome", "deleteBookingResource", roomA);
			fail("another user group's room was deleted");
		} catch (RuntimeException expected) {
		}
		try {
			call("bookingHome", "selectBookingResource", roomA);
			fail("another user group's room was selected for editing");
		} catch (RuntimeException expected) {
		}
		assertEquals(Boolean.FALSE, entityManager().find(BookingResource.class, roomA).getDeletedResource());
		assertEquals(Arrays.asList("Room X"), names(rooms()));
	}

	/**
	 * Saving the same date twice still lists it once, and the year range includes both ends.
	 * Removing a date that is not a holiday returns "ok", and a new user group starts with no
	 * holidays.
	 */
	@Test
	public void holidaysAreSavedListedByYearAndRemoved() {
		signUpAndLogIn();
		assertEquals("ok", call("bookingHome", "saveHoliday", holiday(2031, 12, 25)));
		assertEquals("ok", call("bookingHome", "saveHoliday", holiday(2031, 12, 25)));
		assertEquals("ok", call("bookingHome", "saveHoliday", holiday(2032, 1, 1)));
		assertEquals("ok", call("bookingHome", "saveHoliday", holiday(2030, 6, 1)));
		assertEquals(Arrays.asList(new LocalDate(2031, 12, 25)), holidays(2031L, 2031L));
		assertEquals(Arrays.asList(new LocalDate(2030, 6, 1), new LocalDate(2031, 12, 25), new LocalDate(2032, 1, 1)), holidays(2030L, 2032L));
		assertEquals("ok", call("bookingHome", "removeHoliday", holiday(2030, 6, 1)));
		assertEquals("ok", call("bookingHome", "removeHoliday", holiday(2030, 6, 2)));
		assertEquals(Arrays.asList(new LocalDate(2031, 12, 25), new LocalDate(2032, 1, 1)), holidays(2030L, 2032L));
		Container.endSession();
		signUpAndLogIn();
		assertEquals(0, holidays(2030L, 2032L).size());
	}

	/**
	 * Of the two holidays saved, only 2031-12-25 remains, because 2032-01-01 is removed again.
	 * Five weekly dates from 2031-12-11 would include 2031-12-25, which is skipped, leaving four
	 * bookings; 2032-01-01 is still booked. A second repeat whose end date falls before the start
	 * date adds no bookings, so the count stays at 4.
	 */
	@Test
	public void aRepeatingBookingLeavesOutTheHolidays() {
		signUpAndLogIn();
		setUp("Room A\nRoom B", false, "");
		call("bookingHome", "saveHoliday", holiday(2031, 12, 25));
		call("bookingHome", "saveHoliday", holiday(2032, 1, 1));
		call("bookingHome", "removeHoliday", holiday(2032, 1, 1));
		Booking booking = new Booking();
		booking.setBookingResource(rooms().get(1));
		booking.setStartDate(new LocalDate(2031, 12, 11));
		booking.setStartTime(new LocalTime(10, 0));
		CustomerBooking customerBooking = new CustomerBooking();
		customerBooking.setBooking(booking);
		customerBooking.setBookingOrder(0L);
		customerBooking.setDurationMinutes(60L);
		customerBooking.setBookingNote("");
		booking.getCustomerBookingList().add(customerBooking);
		// The booking is set as the current instance before each persistWithRelationships call,
		// and again before the second one.
		call("bookingHome", "setInstance", booking);
		Repeating weekly = new Repeating();
		weekly.setFrequencyType(RepeatingFrequencyType.Weekly);
		weekly.setFrequencyTimes((short) 5);
		assertEquals("ok", call("bookingHome", "persistWithRelationships", null, null, null, null, null, false, false, false, false, false, false,
				weekly, null, null));
		List<?> dates = entityManager().createQuery("select b.startDate from Booking b where b.userGroup = :userGroup order by b.startDate")
				.setParameter("userGroup", Contexts.getSessionContext().get("userGroupId")).getResultList();
		assertEquals(Arrays.asList(new LocalDate(2031, 12, 11), new LocalDate(2031, 12, 18), new LocalDate(2032, 1, 1), new LocalDate(2032, 1, 8)), dates);
		Repeating endsBeforeItStarts = new Repeating();
		endsBeforeItStarts.setFrequencyType(RepeatingFrequencyType.Weekly);
		endsBeforeItStarts.setEndDate(new LocalDate(2031, 11, 1));
		call("bookingHome", "setInstance", booking);
		assertEquals("ok", call("bookingHome", "persistWithRelationships", null, null, null, null, null, false, false, false, false, false, false,
				endsBeforeItStarts, null, null));
		assertEquals(4, entityManager().createQuery("select b from Booking b where b.userGroup = :userGroup")
				.setParameter("userGroup", Contexts.getSessionContext().get("userGroupId")).getResultList().size());
	}
}
