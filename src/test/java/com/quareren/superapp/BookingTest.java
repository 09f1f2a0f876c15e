/*
 * Holds the static helpers the booking tests share and tests the booking life cycle through
 * bookingHome. A booking is built in memory, handed to the component with setInstance and stored
 * with persistWithRelationships, as the client does; reads use JPQL scoped to the current user
 * group, after fresh has ended the conversation. Tests cover one-off and repeating bookings around
 * holidays, editing, moving to another time, room or teacher, removing one booking or a whole
 * series, and prices.
 */
package com.quareren.superapp;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;

import com.quareren.superapp.dto.*;
import com.quareren.superapp.model.*;

/** J7: book, edit, move and delete. The static helpers set up a spa and book as the Flex client does. */
public class BookingTest extends ContainerTest {

	/**
	 * 4 March 2030, a Monday in a non-leap year; every test date is built from it.
	 */
	static final LocalDate MONDAY = new LocalDate(2030, 3, 4);

	/** Signs up, logs in and sets up a spa: Room A-C, teachers Ann Lee and Bob Tan, customers Cat Wu and Dan Ho, classes Massage and Facial. */
	static String setUpSpa() {
		String user = signUpAndLogIn();
		// The newline-separated lists give three rooms, two teachers, two customers and two
		// classes.
		assertEquals("", call("bookingHome", "setupUserSettings", "spa_booking_type", 15L, false, "", 3L, "Room A\nRoom B\nRoom C",
				"Ann Lee\nBob Tan", "Cat Wu\nDan Ho", "Massage\nFacial", false));
		return user;
	}

	@SuppressWarnings("unchecked")
	static <T> List<T> query(String jpql, Object... params) {
		// Every query binds the current user group as :g, so each JPQL string must use that
		// parameter; the remaining arguments are name and value pairs, and an odd count fails on
		// the missing value.
		javax.persistence.Query query = entityManager().createQuery(jpql).setParameter("g", call("bookingHome", "getUserGroup"));
		for (int i = 0; i < params.length; i += 2) {
			query.setParameter((String) params[i], params[i + 1]);
		}
		return query.getResultList();
	}

	@SuppressWarnings("unchecked")
	static BookingResource room(int index) {
		// The index follows the order in which getBookingResources lists the rooms.
		return ((List<BookingResource>) call("bookingHome", "getBookingResources")).get(index);
	}

	/** Ids of the setup's staff, customers or classes in name order ("Staff", "Customer", "ClassTreatment"). */
	static Long id(String entity, int index) {
		// Ordering by first or class name fixes the indices: Customer 0 is Cat and 1 Dan, Staff 0
		// Ann and 1 Bob, ClassTreatment 0 Facial and 1 Massage.
		String name = entity.equals("ClassTreatment") ? "classTreatmentName" : "firstName";
		return BookingTest.<Long> query("select e.id from " + entity + " e where e.userGroup = :g order by e." + name).get(index);
	}

	static Repeating repeating(RepeatingFrequencyType type, Integer times, LocalDate endDate) {
		Repeating repeating = new Repeating();
		repeating.setFrequencyType(type);
		// A null count stays null so an end date alone can end the series.
		repeating.setFrequencyTimes(times == null ? null : times.shortValue());
		repeating.setEndDate(endDate);
		return repeating;
	}

	/** Books an hour at the given day and hour for an existing customer. */
	static String book(LocalDate day, int hour, BookingResource room, Long customerId, Long staffId, Long classId, Repeating repeating) {
		CustomerDto customer = new CustomerDto();
		customer.setId(customerId);
		return book(day, hour, room, customer, false, staffId, classId, repeating);
	}

	/** Books as the client does: the booking as bookingHome's instance, then persistWithRelationships. */
	static String book(LocalDate day, int hour, BookingResource room, CustomerDto customer, Boolean createNewCustomer, Long staffId,
			Long classId, Repeating repeating) {
		Booking booking = new Booking();
		booking.setStartDate(day);
		booking.setStartTime(new LocalTime(hour, 0));
		booking.setBookingResource(room);
		CustomerBooking customerBooking = new CustomerBooking();
		// Each booking gets one customer booking, first in order and 60 minutes long, so a 10:00
		// start ends at 11:00.
		customerBooking.setBookingOrder(0L);
		customerBooking.setDurationMinutes(60L);
		booking.getCustomerBookingList().add(customerBooking);
		// The booking becomes the component's instance before persistWithRelationships is called,
		// the order the client uses.
		call("bookingHome", "setInstance", booking);
		StaffDto staff = null;
		if (staffId != null) {
			staff = new StaffDto();
			staff.setId(staffId);
		}
		ClassTreatmentDto classTreatment = null;
		if (classId != null) {
			classTreatment = new ClassTreatmentDto();
			classTreatment.setId(classId);
			// K1 is the code later read back on the booking and in the class summary.
			classTreatment.setClassCode("K1");
		}
		// Only ids are filled on the staff, class and customer DTOs; createNewCustomer false books
		// the existing customer with that id.
		return (String) call("bookingHome", "persistWithRelationships", null, classTreatment, customer, null, staff, false, false,
				createNewCustomer, false, false, false, repeating, null, null);
	}

	/** Books an hour in Room A without a customer, with the given duration and price. */
	static String book(LocalDate day, int hour, Long minutes, FinancialCustomerBookingPrice price) {
		Booking booking = new Booking();
		booking.setStartDate(day);
		booking.setStartTime(new LocalTime(hour, 0));
		booking.setBookingResource(room(0));
		CustomerBooking customerBooking = new CustomerBooking();
		customerBooking.setBookingOrder(0L);
		// A null duration is allowed and leaves the booking without an end time.
		customerBooking.setDurationMinutes(minutes);
		booking.getCustomerBookingList().add(customerBooking);
		call("bookingHome", "setInstance", booking);
		return (String) call("bookingHome", "persistWithRelationships", null, null, null, null, null, false, false, false, false, false, false,
				null, price, null);
	}

	/** The customer's customer bookings by date and time. */
	static List<CustomerBooking> bookingsOf(Long customerId) {
		// join fetch loads each booking with its customer booking, and ordering by date then time
		// makes list indices follow the calendar.
		return query("select cb from CustomerBooking cb join fetch cb.booking b where cb.userGroup = :g and cb.customer.id = :c"
				+ " order by b.startDate, b.startTime", "c", customerId);
	}

	/** Ends the conversation, as the client does between screens, so the next reads are fresh. */
	static void fresh() {
		call("bookingHome", "cancelEditing");
	}

	static Long bookingId(Long customerId, int index) {
		// Ends the conversation first so the list reflects earlier moves and strike-outs, then
		// indexes it in calendar order.
		fresh();
		return bookingsOf(customerId).get(index).getBooking().getId();
	}

	static List<LocalDate> dates(List<CustomerBooking> customerBookings) {
		return customerBookings.stream().map(customerBooking -> customerBooking.getBooking().getStartDate()).collect(Collectors.toList());
	}

	@Test
	public void bookOnceAndRepeatingDailyAndWeeklySkippingHolidays() {
		setUpSpa();
		Long cat = id("Customer", 0), dan = id("Customer", 1), ann = id("Staff", 0), massage = id("ClassTreatment", 1);
		assertEquals("ok", book(MONDAY, 10, room(0), cat, ann, massage, null));
		CustomerBooking once = bookingsOf(cat).get(0);
		assertEquals(new LocalTime(11, 0), once.getEndTime());
		assertEquals("Room A Ann Massage K1", once.getBooking().getBookingResource().getBookingResource() + " "
				+ once.getStaffTeacher().getFirstName() + " " + once.getClassTreatment().getClassTreatmentName() + " " + once.getClassCode());
		// Even a one-off gets a repeating whose end date is its own day.
		assertEquals(MONDAY, once.getRepeating().getEndDate());

		assertEquals("ok", book(MONDAY, 12, room(1), dan, ann, massage, repeating(RepeatingFrequencyType.Weekly, 3, null)));
		assertEquals(asList(MONDAY, MONDAY.plusWeeks(1), MONDAY.plusWeeks(2)), dates(bookingsOf(dan)));

		Holiday holiday = new Holiday();
		holiday.setStartDate(MONDAY.plusDays(2));
		assertEquals("ok", call("bookingHome", "saveHoliday", holiday));
		// A daily series from Tuesday to Thursday skips the Wednesday holiday, so Cat has MONDAY,
		// Tuesday and Thursday.
		assertEquals("ok", book(MONDAY.plusDays(1), 14, room(2), cat, null, null, repeating(RepeatingFrequencyType.Daily, null, MONDAY.plusDays(3))));
		assertEquals(asList(MONDAY, MONDAY.plusDays(1), MONDAY.plusDays(3)), dates(bookingsOf(cat)));
		Repeating everyOtherDay = repeating(RepeatingFrequencyType.Daily, 2, null);
		everyOtherDay.setStartDate(MONDAY.plusDays(1));
		// An interval of 2 steps every other day: two times from Tuesday give Tuesday and
		// Thursday.
		everyOtherDay.setFrequencyInterval((short) 2);
		List<LocalDate> offered = new LinkedList<LocalDate>();
		for (Object each : (List<?>) call("bookingHome", "getRepeatingFrom", everyOtherDay)) {
			offered.add(((AvailableBookingTimeResourceDto) each).getStartDate());
		}
		assertEquals(asList(MONDAY.plusDays(1), MONDAY.plusDays(3)), offered);

		// a one-off on a holiday books nothing; a new customer without a name books without a customer
		assertEquals("ok", book(MONDAY.plusDays(2), 9, room(0), cat, null, null, null));
		// Still 6 customer bookings: Cat's one-off and two series days plus Dan's three weekly
		// ones, as the holiday booking added none.
		assertEquals(6, query("select cb from CustomerBooking cb where cb.userGroup = :g").size());
		CustomerDto blank = new CustomerDto();
		blank.setFirstName(" ");
		assertEquals("ok", book(MONDAY, 16, room(0), blank, true, null, null, null));
		assertNull(BookingTest.<CustomerBooking> query("select cb from CustomerBooking cb where cb.userGroup = :g and cb.booking.startTime = :t",
				"t", new LocalTime(16, 0)).get(0).getCustomer());
		// The blank new customer was not created, so the group still has only Cat and Dan.
		assertEquals(2, query("select c from Customer c where c.userGroup = :g").size());
	}

	@Test
	public void selectUpdateMoveAndRemoveOneOrTheWholeGroup() {
		setUpSpa();
		Long cat = id("Customer", 0), dan = id("Customer", 1), ann = id("Staff", 0), bob = id("Staff", 1);
		book(MONDAY, 10, room(0), cat, ann, null, repeating(RepeatingFrequencyType.Weekly, 3, null));
		book(MONDAY, 12, room(1), dan, null, null, null);
		Long first = bookingId(cat, 0), second = bookingId(cat, 1), third = bookingId(cat, 2), danBooking = bookingId(dan, 0);

		assertEquals("ok", call("bookingHome", "selectBooking", first.intValue()));
		Booking selected = (Booking) call("bookingHome", "getInstance");
		// With the duration still 60 minutes, an 11:00 start moves the end to 12:00.
		selected.setStartTime(new LocalTime(11, 0));
		selected.getCustomerBookingList().get(0).setBookingNote("bring a towel");
		assertEquals("updated", call("bookingHome", "update"));
		fresh();
		CustomerBooking updated = bookingsOf(cat).get(0);
		assertEquals(new LocalTime(11, 0), updated.getBooking().getStartTime());
		assertEquals(new LocalTime(12, 0), updated.getEndTime());
		assertEquals("bring a towel", updated.getBookingNote());

		// the second moves to Tuesday 9:30 in Room C: a new booking, the old one struck out as moved
		assertEquals("ok", call("bookingHome", "moveBooking", second, MONDAY.plusDays(1), new LocalTime(9, 30), room(2)));
		fresh();
		List<CustomerBooking> cats = bookingsOf(cat);
		// The move adds a Tuesday entry while the old week-one entry stays, struck out, giving
		// four dates.
		assertEquals(asList(MONDAY, MONDAY.plusDays(1), MONDAY.plusWeeks(1), MONDAY.plusWeeks(2)), dates(cats));
		assertEquals("Room C 09:30", cats.get(1).getBooking().getBookingResource().getBookingResource() + " "
				+ cats.get(1).getBooking().getStartTime().toString("HH:mm"));
		// The new entry points back to the old one, which is marked as moved and has booking order
		// 1.
		assertEquals(cats.get(2).getId(), cats.get(1).getMovedFrom().getId());
		assertEquals(true, cats.get(2).getStrikeout().getBookingMoved());
		assertEquals(Long.valueOf(1), cats.get(2).getBookingOrder());

		// Dan cannot move onto Cat's booking: nothing changes
		call("bookingHome", "moveBooking", danBooking, MONDAY, new LocalTime(11, 0), room(0));
		fresh();
		assertEquals(1, bookingsOf(dan).size());
		assertNull(bookingsOf(dan).get(0).getStrikeout());

		// the third moves to Bob at 15:00, out of the rooms
		assertEquals("ok", call("bookingHome", "moveBookingStaff", third, MONDAY.plusWeeks(2), new LocalTime(15, 0),
				entityManager().find(Staff.class, bob)));
		fresh();
		// Index 4 is the new 15:00 entry, since the old week-two 10:00 entry sorts before it on
		// the same day.
		CustomerBooking toBob = bookingsOf(cat).get(4);
		assertEquals("15:00 Bob", toBob.getBooking().getStartTime().toString("HH:mm") + " " + toBob.getStaffTeacher().getFirstName());
		// Moving to a teacher leaves the booking without a room.
		assertNull(toBob.getBooking().getBookingResource());

		assertEquals("ok", call("bookingHome", "selectBooking", danBooking.intValue()));
		// remove answers "Ok" with a capital; false removes only the selected booking.
		assertEquals("Ok", call("bookingHome", "remove", false));
		assertEquals(0, bookingsOf(dan).size());
		// The series id is read before removal so its deletion can be checked afterwards.
		Long repeatingId = bookingsOf(cat).get(0).getRepeating().getId();
		fresh();
		assertEquals("ok", call("bookingHome", "selectBooking", first.intValue()));
		// true removes the whole group: every customer booking of the series, moved ones included,
		// and the repeating itself.
		assertEquals("Ok", call("bookingHome", "remove", true));
		assertEquals(0, query("select cb from CustomerBooking cb where cb.userGroup = :g").size());
		assertNull(entityManager().find(Repeating.class, repeatingId));
	}

	@Test
	public void weeklyAndMonthlyRepeatsEndByTheEndDate() {
		setUpSpa();
		Long cat = id("Customer", 0), dan = id("Customer", 1);
		assertEquals("ok", book(MONDAY, 10, room(0), cat, null, null, repeating(RepeatingFrequencyType.Weekly, null, MONDAY.plusDays(16))));
		// Weekly until MONDAY plus 16 days gives days 0, 7 and 14; day 21 is past the end.
		assertEquals(asList(MONDAY, MONDAY.plusWeeks(1), MONDAY.plusWeeks(2)), dates(bookingsOf(cat)));
		assertEquals("ok", book(MONDAY, 12, room(0), dan, null, null, repeating(RepeatingFrequencyType.Monthly, null, MONDAY.plusMonths(1).plusDays(20))));
		// Monthly until a month and 20 days on gives MONDAY and 4 April; 4 May is past the end.
		assertEquals(asList(MONDAY, MONDAY.plusMonths(1)), dates(bookingsOf(dan)));
	}

	@Test
	public void bookWithoutADurationAndWithThePriceOfTheSelectedBooking() {
		setUpSpa();
		assertEquals("ok", book(MONDAY, 9, null, null));
		assertNull(BookingTest.<CustomerBooking> query("select cb from CustomerBooking cb where cb.userGroup = :g").get(0).getEndTime());
		FinancialCustomerBookingPrice price = new FinancialCustomerBookingPrice();
		price.setEachCustomerAmount(new BigDecimal("50.00"));
		assertEquals("ok", book(MONDAY, 10, 60L, price));
		Long booked = BookingTest.<Long> query("select b.id from Booking b where b.userGroup = :g and b.startTime = :t", "t", new LocalTime(10, 0)).get(0);
		assertEquals("ok", call("bookingHome", "selectBooking", booked.intValue()));
		// The price object is taken from the selected booking and passed to the next one.
		price = ((Booking) call("bookingHome", "getInstance")).getCustomerBookingList().get(0).getFinancialCustomerBookingPrice();
		assertEquals("ok", book(MONDAY, 11, 60L, price));
		fresh();
		// Two rows hold 50, one per priced booking, so the reused price was stored again rather
		// than shared.
		assertEquals(2, query("select p from FinancialCustomerBookingPrice p where p.userGroup = :g and p.eachCustomerAmount = 50").size());
	}
}
