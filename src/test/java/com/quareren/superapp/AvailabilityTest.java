package com.quareren.superapp;

import static com.quareren.superapp.BookingTest.MONDAY;
import static com.quareren.superapp.BookingTest.book;
import static com.quareren.superapp.BookingTest.bookingId;
import static com.quareren.superapp.BookingTest.bookingsOf;
import static com.quareren.superapp.BookingTest.fresh;
import static com.quareren.superapp.BookingTest.id;
import static com.quareren.superapp.BookingTest.repeating;
import static com.quareren.superapp.BookingTest.room;
import static com.quareren.superapp.BookingTest.setUpSpa;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;

import com.quareren.superapp.dto.AvailableBookingTimeResourceDto;
import com.quareren.superapp.dto.BookingClassSummaryDto;
import com.quareren.superapp.dto.BookingPerDay;
import com.quareren.superapp.dto.BookingSummaryDto;
import com.quareren.superapp.dto.BookingSummaryDto2;
import com.quareren.superapp.dto.PriceEstimateDto;
import com.quareren.superapp.model.ClassTreatment;
import com.quareren.superapp.model.Repeating;
import com.quareren.superapp.model.RepeatingFrequencyType;
import com.quareren.superapp.model.Staff;
import com.quareren.superapp.model.Strikeout;

/** J9: availability, prices and summaries. */
public class AvailabilityTest extends ContainerTest {

	/** What queryForAvailableBookingTimeResource offers for an hour: "message: line 1" or "room exact|auto of total". */
	@SuppressWarnings("unchecked")
	private static List<String> offers(LocalDate day, int hour, int minute, Long roomId, boolean automatic, boolean fromLeft,
			boolean fromRight, boolean farFromOthers, long distance, Repeating repeating) {
		List<String> result = new ArrayList<String>();
		for (AvailableBookingTimeResourceDto offer : (List<AvailableBookingTimeResourceDto>) call("bookingHome",
				"queryForAvailableBookingTimeResource", day, new LocalTime(hour, minute), 60L, null, roomId, -1L, automatic, fromLeft,
				fromRight, false, farFromOthers, distance, repeating)) {
			result.add(offer.getContainsMessageOnly() ? "message: " + offer.getMessageLine1() : offer.getResource().getBookingResource()
					+ (offer.getExactMatch() ? " exact" : " auto of " + offer.getTotalItems()));
		}
		return result;
	}

	@Test
	public void aTakenRoomAndTimeIsNotOffered() {
		setUpSpa();
		book(MONDAY, 10, room(0), id("Customer", 0), null, null, repeating(RepeatingFrequencyType.Weekly, 2, null));
		book(MONDAY, 10, room(2), id("Customer", 1), null, null, null);
		Long roomA = room(0).getId();
		String overlap = "message: This resource overlaps an existing booking. Please select a different resource or date/time to prevent overlap.";
		assertEquals(List.of(overlap), offers(MONDAY, 10, 30, roomA, false, false, false, false, 1L, null));
		assertEquals(List.of(overlap), offers(MONDAY, 9, 15, roomA, false, false, false, false, 1L, null));
		assertEquals(List.of("Room A exact"), offers(MONDAY, 11, 0, roomA, false, false, false, false, 1L, null));
		assertEquals(List.of("Room A exact"), offers(MONDAY, 9, 0, roomA, false, false, false, false, 1L, null));
		assertEquals(List.of("Room B exact"), offers(MONDAY, 10, 30, room(1).getId(), false, false, false, false, 1L, null));
		Repeating twoWeeksBefore = repeating(RepeatingFrequencyType.Weekly, 2, null);
		twoWeeksBefore.setStartDate(MONDAY.minusWeeks(1));
		assertEquals(List.of(overlap), offers(MONDAY.minusWeeks(1), 10, 0, roomA, false, false, false, false, 1L, twoWeeksBefore));

		// automatic selection offers only a free room; the rooms count from the left or the right
		assertEquals(List.of("Room B auto of 1"), offers(MONDAY, 10, 0, -1L, true, true, false, false, 1L, null));
		assertEquals(List.of("Room A auto of 3"), offers(MONDAY, 12, 0, -1L, true, true, false, false, 1L, null));
		assertEquals(List.of("Room B auto of 3"), offers(MONDAY, 12, 0, -1L, true, true, false, false, 2L, null));
		assertEquals(List.of("Room C auto of 3"), offers(MONDAY, 12, 0, -1L, true, true, false, false, 9L, null));
		assertEquals(List.of("Room C auto of 3"), offers(MONDAY, 12, 0, -1L, true, false, true, false, 1L, null));
		assertEquals(List.of("Room A auto of 3"), offers(MONDAY, 12, 0, -1L, true, false, true, false, 9L, null));

		// a struck-out booking no longer takes its room
		call("bookingHome", "selectBooking", bookingId(id("Customer", 0), 0).intValue());
		call("bookingHome", "strikeOut", new Strikeout());
		fresh();
		assertEquals(List.of("Room A exact"), offers(MONDAY, 10, 0, roomA, false, false, false, false, 1L, null));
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
		assertEquals(0, new BigDecimal("180").compareTo(annMassage.getStaffPrice()));
		assertEquals(0, new BigDecimal("350").compareTo(annMassage.getCoursePrice()));
		assertTrue(annMassage.getCoursePriceIsFromCourseFixed());
		assertEquals(Long.valueOf(2), annMassage.getTotalNumberOfCustomersPerBooking());
		PriceEstimateDto bobFacial = (PriceEstimateDto) call("bookingHome", "estimatePriceForBooking", bob, facial, (short) 1, (short) 30, -1L);
		assertEquals(0, BigDecimal.ZERO.compareTo(bobFacial.getStaffPrice()));
		assertEquals(0, new BigDecimal("45").compareTo(bobFacial.getCoursePrice()));
		assertTrue(bobFacial.getCoursePriceIsFromCoursePerHour());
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
		BookingSummaryDto summary = (BookingSummaryDto) call("bookingHome", "generateSummaryForBooking", MONDAY, MONDAY, new LocalTime(10, 0),
				60L, null, room(0).getId(), ann, cat, massage, repeating);
		assertEquals(List.of(MONDAY, MONDAY.plusDays(1)), summary.getDateList());
		assertEquals("Ann", summary.getStaff().getFirstName());
		assertEquals("Cat", summary.getCustomer().getFirstName());
		assertEquals("Massage", summary.getClassTreatment().getClassTreatmentName());
		assertEquals("Room A", summary.getBookingResource().getBookingResource());

		Long first = bookingId(cat, 0);
		BookingSummaryDto2 bookingSummary = (BookingSummaryDto2) call("bookingHome", "fetchBookingSummary", first, MONDAY);
		assertEquals(bookingsOf(cat).get(0).getId(), bookingSummary.getCustomerBooking().getId());
		assertEquals(List.of(MONDAY, MONDAY.plusWeeks(1), MONDAY.plusWeeks(2)), bookingSummary.getBookingSummaryDto().getDateList());
		assertEquals(cat, bookingSummary.getCustomerReceiptPaymentDtoList().get(0).getCustomer().getId());

		assertEquals(2L, call("bookingHome", "getTotalTeachersForDay", MONDAY, false, null));
		assertEquals("Bob", ((List<Staff>) call("bookingHome", "getTeachersForDayByPageIndex", MONDAY, false, null, 1L, 1L)).get(0).getFirstName());
		assertEquals(1L, call("bookingHome", "getTotalTeachersForDay", MONDAY.plusWeeks(1), false, null));

		List<BookingPerDay> year = (List<BookingPerDay>) call("bookingHome", "getYearBookingSummary", 2030L);
		assertEquals(365, year.size());
		assertEquals(Long.valueOf(2), year.get(MONDAY.getDayOfYear() - 1).getTotalBookings());
		assertEquals(Long.valueOf(1), year.get(MONDAY.getDayOfYear() + 6).getTotalBookings());
		assertEquals(Long.valueOf(0), year.get(MONDAY.getDayOfYear()).getTotalBookings());

		BookingClassSummaryDto classSummary = (BookingClassSummaryDto) call("bookingHome", "getClassSummary",
				bookingsOf(cat).get(0).getRepeating().getId());
		assertEquals(Long.valueOf(3), classSummary.getNumberOfBookings());
		assertEquals(MONDAY, classSummary.getStartDate());
		assertEquals(MONDAY.plusWeeks(2), classSummary.getEndDate());
		assertEquals("Ann Lee", classSummary.getStaff());
		assertEquals("Massage", classSummary.getClassTreatment());
		assertEquals("K1", classSummary.getClassCode());
		assertEquals(1, classSummary.getCustomerAttendance().size());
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
