/*
 * Checks what bookingHome offers for a time, what it charges and how it summarises bookings, on
 * the spa that BookingTest's static helpers set up. Each test books a few hours around MONDAY,
 * asks the component and compares short strings or DTO fields; fresh ends the conversation between
 * writes and reads so answers reflect the latest state.
 */
package com.quareren.superapp;

import static com.quareren.superapp.BookingTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;

import com.quareren.superapp.dto.*;
import com.quareren.superapp.model.*;

/** J9: availability, prices and summaries. */
public class AvailabilityTest extends ContainerTest {

	/** What queryForAvailableBookingTimeResource offers for an hour: "taken" or "room exact|auto of total". */
	@SuppressWarnings("unchecked")
	private static List<String> offers(LocalDate day, LocalTime time, Long roomId, boolean automatic, boolean fromLeft, long distance,
			Repeating repeating) {
		// Asks for a 60-minute slot with no staff (-1) and turns each DTO into "taken" for a room
		// overlap, or the room name followed by "exact" or "auto of" and the number of candidate
		// rooms; fromLeft and its negation fill the two direction flags.
		List<String> result = new ArrayList<String>();
		for (AvailableBookingTimeResourceDto offer : (List<AvailableBookingTimeResourceDto>) call("bookingHome",
				"queryForAvailableBookingTimeResource", day, time, 60L, null, roomId, -1L, automatic, fromLeft, !fromLeft, false, false,
				distance, repeating)) {
			result.add(offer.getContainsMessageOnly() && offer.getMessageLine1().startsWith("This resource overlaps") ? "taken"
					: offer.getResource().getBookingResource() + (offer.getExactMatch() ? " exact" : " auto of " + offer.getTotalItems()));
		}
		return result;
	}

	private static List<String> offers(LocalTime time, Long roomId) {
		return offers(MONDAY, time, roomId, false, false, 1L, null);
	}

	/**
	 * Room -1 means none was chosen, so the component picks one.
	 */
	private static List<String> automatic(int hour, boolean fromLeft, long distance) {
		return offers(MONDAY, new LocalTime(hour, 0), -1L, true, fromLeft, distance, null);
	}

	@Test
	public void aTakenRoomAndTimeIsNotOffered() {
		setUpSpa();
		book(MONDAY, 10, room(0), id("Customer", 0), null, null, repeating(RepeatingFrequencyType.Weekly, 2, null));
		book(MONDAY, 10, room(2), id("Customer", 1), null, null, null);
		Long roomA = room(0).getId();
		// Room A holds 10:00-11:00: a 10:30 start overlaps its end, and a 9:15 start runs to
		// 10:15, into it.
		assertEquals(asList("taken"), offers(new LocalTime(10, 30), roomA));
		assertEquals(asList("taken"), offers(new LocalTime(9, 15), roomA));
		// Slots that only touch the booking, starting at 11:00 or ending at 10:00, are free, so
		// shared end points do not count as overlap.
		assertEquals(asList("Room A exact"), offers(new LocalTime(11, 0), roomA));
		assertEquals(asList("Room A exact"), offers(new LocalTime(9, 0), roomA));
		assertEquals(asList("Room B exact"), offers(new LocalTime(10, 30), room(1).getId()));
		Repeating twoWeeksBefore = repeating(RepeatingFrequencyType.Weekly, 2, null);
		twoWeeksBefore.setStartDate(MONDAY.minusWeeks(1));
		// A two-week weekly repeat starting a week earlier lands on MONDAY in its second week, so
		// the whole series is refused although its first date is free.
		assertEquals(asList("taken"), offers(MONDAY.minusWeeks(1), new LocalTime(10, 0), roomA, false, false, 1L, twoWeeksBefore));

		// automatic selection offers only a free room; the rooms count from the left or the right
		assertEquals(asList("Room B auto of 1"), automatic(10, true, 1L));
		// At 10:00 Rooms A and C are taken, leaving one candidate; at 12:00 all three are free and
		// the distance picks the first, second or third from the chosen side, a distance of 9
		// stopping at the far end.
		assertEquals(asList("Room A auto of 3"), automatic(12, true, 1L));
		assertEquals(asList("Room B auto of 3"), automatic(12, true, 2L));
		assertEquals(asList("Room C auto of 3"), automatic(12, true, 9L));
		assertEquals(asList("Room C auto of 3"), automatic(12, false, 1L));
		assertEquals(asList("Room A auto of 3"), automatic(12, false, 9L));

		// a struck-out booking no longer takes its room
		call("bookingHome", "selectBooking", bookingId(id("Customer", 0), 0).intValue());
		call("bookingHome", "strikeOut", new Strikeout());
		fresh();
		assertEquals(asList("Room A exact"), offers(new LocalTime(10, 0), roomA));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theChosenStaffIsCheckedAndDeletedRoomsAreNotOffered() {
		setUpSpa();
		Long ann = id("Staff", 0);
		book(MONDAY, 10, room(0), id("Customer", 0), ann, null, null);
		// Ann already teaches 10:00-11:00, so asking for Room B at 10:30 with her returns only a
		// staff overlap message, though the room is free.
		List<AvailableBookingTimeResourceDto> annAt1030 = (List<AvailableBookingTimeResourceDto>) call("bookingHome",
				"queryForAvailableBookingTimeResource", MONDAY, new LocalTime(10, 30), 60L, null, room(1).getId(), ann, false, false, true, false,
				false, 1L, null);
		assertEquals(Boolean.TRUE, annAt1030.get(0).getContainsMessageOnly());
		assertTrue(annAt1030.get(0).getMessageLine1().startsWith("This staff overlaps"));

		assertEquals("ok", call("bookingHome", "deleteBookingResource", room(2).getId()));
		// With Room C deleted two rooms remain: nearest from the right is now Room B, from the
		// left Room A.
		assertEquals(asList("Room B auto of 2"), automatic(12, false, 1L));
		assertEquals(asList("Room A auto of 2"), automatic(12, true, 1L));
	}

	@Test
	public void pricesFromTheStaffAndClassPrices() {
		setUpSpa();
		Long ann = id("Staff", 0), bob = id("Staff", 1), facial = id("ClassTreatment", 0), massage = id("ClassTreatment", 1);
		entityManager().find(Staff.class, ann).setPricePerHour(new BigDecimal("120"));
		entityManager().find(ClassTreatment.class, massage).setPriceFixed(new BigDecimal("350"));
		entityManager().find(ClassTreatment.class, facial).setPricePerHour(new BigDecimal("90"));
		fresh();
		PriceEstimateDto annMassage = (PriceEstimateDto) call("bookingHome", "estimatePriceForBooking", ann, massage, (short) 2, (short) 90, -1L);
		// The staff price is the hourly rate times the duration: 120 per hour for 90 minutes gives
		// 180.
		assertEquals(0, new BigDecimal("180").compareTo(annMassage.getStaffPrice()));
		// The fixed class price stays 350 whatever the duration or customer count, and the flag
		// names its source.
		assertEquals(0, new BigDecimal("350").compareTo(annMassage.getCoursePrice()));
		assertTrue(annMassage.getCoursePriceIsFromCourseFixed());
		assertEquals(Long.valueOf(2), annMassage.getTotalNumberOfCustomersPerBooking());
		PriceEstimateDto bobFacial = (PriceEstimateDto) call("bookingHome", "estimatePriceForBooking", bob, facial, (short) 1, (short) 30, -1L);
		// Bob has no hourly rate, so his price is zero, while Facial's 90 per hour for 30 minutes
		// gives 45.
		assertEquals(0, BigDecimal.ZERO.compareTo(bobFacial.getStaffPrice()));
		assertEquals(0, new BigDecimal("45").compareTo(bobFacial.getCoursePrice()));
		assertTrue(bobFacial.getCoursePriceIsFromCoursePerHour());
		// With -1 for both staff and class the staff price is zero and there is no class price.
		PriceEstimateDto nobody = (PriceEstimateDto) call("bookingHome", "estimatePriceForBooking", -1L, -1L, (short) 1, (short) 60, -1L);
		assertEquals(0, BigDecimal.ZERO.compareTo(nobody.getStaffPrice()));
		assertNull(nobody.getCoursePrice());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void summariesOfABookingADayAYearAndAClass() {
		setUpSpa();
		Long cat = id("Customer", 0), ann = id("Staff", 0), bob = id("Staff", 1), massage = id("ClassTreatment", 1);
		book(MONDAY, 10, room(0), cat, ann, massage, repeating(RepeatingFrequencyType.Weekly, 3, null));
		book(MONDAY, 12, room(1), id("Customer", 1), bob, null, null);
		fresh();
		Repeating repeating = repeating(RepeatingFrequencyType.Daily, 2, null);
		repeating.setStartDate(MONDAY);
		// A daily repeat of two from MONDAY yields MONDAY and the next day, with staff, customer,
		// class and room resolved to entities.
		BookingSummaryDto summary = (BookingSummaryDto) call("bookingHome", "generateSummaryForBooking", MONDAY, MONDAY, new LocalTime(10, 0),
				60L, null, room(0).getId(), ann, cat, massage, repeating);
		assertEquals(asList(MONDAY, MONDAY.plusDays(1)), summary.getDateList());
		assertEquals("Ann Cat Massage Room A", summary.getStaff().getFirstName() + " " + summary.getCustomer().getFirstName() + " "
				+ summary.getClassTreatment().getClassTreatmentName() + " " + summary.getBookingResource().getBookingResource());

		Long first = bookingId(cat, 0);
		BookingSummaryDto2 bookingSummary = (BookingSummaryDto2) call("bookingHome", "fetchBookingSummary", first, MONDAY);
		assertEquals(bookingsOf(cat).get(0).getId(), bookingSummary.getCustomerBooking().getId());
		// The stored booking's summary lists its own weekly series of three, not the daily repeat
		// asked about above.
		assertEquals(asList(MONDAY, MONDAY.plusWeeks(1), MONDAY.plusWeeks(2)), bookingSummary.getBookingSummaryDto().getDateList());
		assertEquals(cat, bookingSummary.getCustomerReceiptPaymentDtoList().get(0).getCustomer().getId());

		assertEquals(2L, call("bookingHome", "getTotalTeachersForDay", MONDAY, false, null));
		assertEquals("Bob", ((List<Staff>) call("bookingHome", "getTeachersForDayByPageIndex", MONDAY, false, null, 1L, 1L)).get(0).getFirstName());
		// A week later only Ann's weekly repeat remains, so one teacher.
		assertEquals(1L, call("bookingHome", "getTotalTeachersForDay", MONDAY.plusWeeks(1), false, null));

		List<BookingPerDay> year = (List<BookingPerDay>) call("bookingHome", "getYearBookingSummary", 2030L);
		// 2030 is not a leap year, so one entry per day gives 365.
		assertEquals(365, year.size());
		// MONDAY is day 63, so index 62 holds its two bookings, index 69 the repeat a week later
		// and index 63, the Tuesday, none.
		assertEquals(Long.valueOf(2), year.get(MONDAY.getDayOfYear() - 1).getTotalBookings());
		assertEquals(Long.valueOf(1), year.get(MONDAY.getDayOfYear() + 6).getTotalBookings());
		assertEquals(Long.valueOf(0), year.get(MONDAY.getDayOfYear()).getTotalBookings());

		BookingClassSummaryDto classSummary = (BookingClassSummaryDto) call("bookingHome", "getClassSummary",
				bookingsOf(cat).get(0).getRepeating().getId());
		assertEquals(Long.valueOf(3), classSummary.getNumberOfBookings());
		assertEquals(MONDAY.plusWeeks(2), classSummary.getEndDate());
		assertEquals("Ann Lee Massage K1", classSummary.getStaff() + " " + classSummary.getClassTreatment() + " " + classSummary.getClassCode());
		assertEquals(1, classSummary.getCustomerAttendance().size());
		// An unknown repeating id gives an empty summary without a start date rather than an
		// error.
		assertNull(((BookingClassSummaryDto) call("bookingHome", "getClassSummary", -5L)).getStartDate());

		// a struck-out booking has no current customer booking to summarise; the report is always empty
		call("bookingHome", "selectBooking", first.intValue());
		call("bookingHome", "strikeOut", new Strikeout());
		fresh();
		assertNull(((BookingSummaryDto2) call("bookingHome", "fetchBookingSummary", first, MONDAY)).getBooking());
		call("bookingHome", "selectBooking", first.intValue());
		assertEquals("", call("bookingHome", "getBookingReport"));
	}
}
