/*
 * Tests how bookingHome handles class groups, teachers and attendance for a school that is set up
 * fresh in each test. Each test builds a School, which signs up a new user and lets
 * setupUserSettings create the rooms, staff, customers and class treatments. It then books weekly
 * repeating classes through persistWithRelationships. Every server call goes through the container
 * by component and method name. Before reading results, the helpers clear the entity manager so
 * the checks see stored rows rather than cached entities. Groups, teachers and attendance are
 * turned into sorted strings, so each assertion compares one plain value.
 */
package com.quareren.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;

import com.quareren.superapp.dto.BookingSummaryDto2;
import com.quareren.superapp.dto.ClassTreatmentDto;
import com.quareren.superapp.dto.CustomerAttendanceSummaryDto;
import com.quareren.superapp.dto.CustomerDto;
import com.quareren.superapp.dto.StaffDto;
import com.quareren.superapp.model.AbstractEntity;
import com.quareren.superapp.model.Booking;
import com.quareren.superapp.model.BookingResource;
import com.quareren.superapp.model.ClassTreatment;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.CustomerMovement;
import com.quareren.superapp.model.FinancialCustomerBookingPrice;
import com.quareren.superapp.model.Repeating;
import com.quareren.superapp.model.RepeatingFrequencyType;
import com.quareren.superapp.model.Staff;

/** J10 class groups and J11 attendance, on a language school with weekly classes. */
public class ClassGroupTest extends ContainerTest {

	/** A language school set up through bookingHome.setupUserSettings, as the client does. */
	static class School {
		/**
		 * The room that comes first by display order; book puts every class in this room.
		 */
		BookingResource room;
		List<Customer> customers;
		List<Staff> staff;
		List<ClassTreatment> classes;
		/**
		 * Id of the signed-up user's group; query binds it to the :g parameter of every lookup.
		 */
		Long group;

		School() {
			// A new user per School gives each test its own user group, so the queries below see
			// only what this setup created.
			signUpAndLogIn();
			// The tests rely on this call creating the newline-separated rooms, staff, customers
			// and classes, which are then read back sorted by name.
			call("bookingHome", "setupUserSettings", "language_teaching_school_booking_type", 15L, false, "", 2L, "Room A\nRoom B", "Ann Lee\nBob Tan", "Cat Wu\nDan Ho\nEve Ng", "English\nMaths", false);
			// Starts a clean persistence context so the lookups below load what setupUserSettings
			// stored.
			nextRequest();
			group = (Long) call("bookingHome", "getUserGroup");
			room = (BookingResource) query("select r from BookingResource r where r.userGroup = :g order by r.displayOrder").get(0);
			// Sorted by first name so the tests can take customers by index 0, 1 and 2 in a fixed
			// order.
			customers = query("select c from Customer c where c.userGroup = :g order by c.firstName");
			staff = query("select c from Staff c where c.userGroup = :g order by c.firstName");
			// Sorted by name; book attaches every class to classes.get(0).
			classes = query("select c from ClassTreatment c where c.userGroup = :g order by c.classTreatmentName");
		}

		@SuppressWarnings("unchecked")
		<T> List<T> query(String jpql) {
			return entityManager().createQuery(jpql).setParameter("g", group).getResultList();
		}

		/**
		 * Books the customer, or no customer when null, into a weekly class of the first class
		 * treatment at ten o'clock for sixty minutes. It returns that repeating's CustomerBookings
		 * sorted by start date, one per week in the tests' checks.
		 */
		List<CustomerBooking> book(Customer customer, LocalDate start, int weeks, String price) {
			Booking booking = new Booking();
			booking.setStartDate(start);
			booking.setStartTime(new LocalTime(10, 0));
			booking.setBookingResource(room);
			CustomerBooking cb = new CustomerBooking();
			cb.setBookingOrder(0L);
			cb.setDurationMinutes(60L);
			booking.getCustomerBookingList().add(cb);
			// persistWithRelationships works on the booking held by bookingHome, so the instance
			// has to be set before that call.
			call("bookingHome", "setInstance", booking);
			Repeating repeating = new Repeating();
			repeating.setFrequencyType(RepeatingFrequencyType.Weekly);
			repeating.setFrequencyTimes((short) weeks);
			FinancialCustomerBookingPrice p = new FinancialCustomerBookingPrice();
			p.setEachCustomerAmount(new BigDecimal(price));
			CustomerDto c = new CustomerDto();
			// With no customer the DTO stays empty and null is passed in its place, which leaves
			// the classes without a group ("-" in groups).
			if (customer != null) {
				c.setId(customer.getId());
				c.setFirstName(customer.getFirstName());
			}
			ClassTreatmentDto ct = new ClassTreatmentDto();
			ct.setId(classes.get(0).getId());
			ct.setClassCode("E1");
			StaffDto s = new StaffDto();
			s.setId(staff.get(0).getId());
			// Arguments are positional, in the order the client sends them. The query below relies
			// on repeating having received its id during this call.
			assertEquals("ok", call("bookingHome", "persistWithRelationships", null, ct, customer == null ? null : c, null, s, false, false, false, false, false, false, repeating, p, null));
			nextRequest();
			// Join fetch loads the booking and the repeating now, so callers can still read them
			// after the persistence context is cleared.
			return entityManager().createQuery("select cb from CustomerBooking cb join fetch cb.booking b join fetch cb.repeating where cb.repeating.id = :r order by b.startDate").setParameter("r", repeating.getId()).getResultList();
		}
	}

	/** In JBoss Seam each client call without @Begin has its own persistence context: start the next one fresh. */
	static void nextRequest() {
		entityManager().clear();
	}

	/** The names in each class's group, by date, read back from the database; "-" for a class without a group. */
	static String groups(List<CustomerBooking> classes) {
		// Clearing first makes find reload each booking and its group, so changes from earlier
		// calls are seen instead of stale copies.
		nextRequest();
		List<String> result = new ArrayList<String>();
		for (CustomerBooking each : classes) {
			CustomerBooking stored = entityManager().find(CustomerBooking.class, each.getId());
			// Example: two classes, the first with a group of Dan and Cat and the second without a
			// group, give "[[Cat, Dan], -]".
			result.add(stored.getCustomerGroup() == null ? "-" : names(stored.getCustomerGroup().getGroupCustomer()));
		}
		return result.toString();
	}

	/**
	 * Sorting makes the membership string independent of the order in which the set iterates.
	 */
	static String names(Collection<Customer> customers) {
		List<String> result = new ArrayList<String>();
		for (Customer customer : customers) {
			result.add(customer.getFirstName());
		}
		Collections.sort(result);
		return result.toString();
	}

	/**
	 * Id sets are the form the bookingHome calls take for customers and bookings; a set also makes
	 * comparisons independent of order.
	 */
	static Set<Long> ids(AbstractEntity... entities) {
		Set<Long> result = new HashSet<Long>();
		for (AbstractEntity entity : entities) {
			result.add(entity.getId());
		}
		return result;
	}

	/**
	 * Gives the teachers' first names, reloaded after a clear and joined with single spaces, for
	 * example "Bob Ann Ann Ann".
	 */
	private static String teachers(List<CustomerBooking> classes) {
		nextRequest();
		StringBuilder result = new StringBuilder();
		for (CustomerBooking each : classes) {
			result.append(entityManager().find(CustomerBooking.class, each.getId()).getStaffTeacher().getFirstName()).append(' ');
		}
		return result.toString().trim();
	}

	/**
	 * Of all the reason flags, only "not happy with the class" is true; the rest are set to false
	 * explicitly, and the notes tell the tests' movements apart.
	 */
	private static CustomerMovement movement(String notes) {
		CustomerMovement movement = new CustomerMovement();
		movement.setNotHappyWithTheClass(true);
		movement.setNoReasonGiven(false);
		movement.setNotHappyWithTheTeacher(false);
		movement.setMovedToAHigherClass(false);
		movement.setMovedToALowerClass(false);
		movement.setClassTooFull(false);
		movement.setClassTooEmpty(false);
		movement.setClassCancelled(false);
		movement.setNotes(notes);
		return movement;
	}

	@Test
	public void customersJoinAndLeaveOneClassOrThisAndAllFuture() {
		School school = new School();
		Customer cat = school.customers.get(0), dan = school.customers.get(1), eve = school.customers.get(2);
		// Three weekly classes, each starting with a group of the first customer only.
		List<CustomerBooking> english = school.book(cat, new LocalDate(2030, 1, 7), 3, "100.00");
		assertEquals("[[Cat], [Cat], [Cat]]", groups(english));

		assertEquals("ok", call("bookingHome", "addCustomerToBookingsGroup", english.get(0).getId(), dan.getId()));
		// Adding the same customer a second time still answers "ok" but leaves only one
		// membership, and only the first class changes.
		assertEquals("ok", call("bookingHome", "addCustomerToBookingsGroup", english.get(0).getId(), dan.getId()));
		assertEquals("[[Cat, Dan], [Cat], [Cat]]", groups(english));
		assertEquals(Long.valueOf(2), entityManager().find(CustomerBooking.class, english.get(0).getId()).getChangeCounter());

		// The "and all future" variant starts at the second class, so the first class does not get
		// Eve.
		assertEquals("ok", call("bookingHome", "addCustomerToCustomerBookingGroupAndAllFuture", english.get(1).getId(), eve.getId()));
		assertEquals("[[Cat, Dan], [Cat, Eve], [Cat, Eve]]", groups(english));

		assertEquals("ok", call("bookingHome", "removeCustomerFromBookingGroup", english.get(0).getId(), cat.getId()));
		// Removing a customer who is not in that class's group still answers "ok".
		assertEquals("ok", call("bookingHome", "removeCustomerFromBookingGroup", english.get(0).getId(), eve.getId()));
		// Removal of this class and all future classes starts at the third class, so the second
		// class keeps Eve.
		assertEquals("ok", call("bookingHome", "removeCustomerFromBookingGroupIncludeAllFuture", english.get(2).getId(), eve.getId()));
		assertEquals("[[Dan], [Cat, Eve], [Cat]]", groups(english));

		// The whole-history lookup reports every customer who was ever in the repeating's classes,
		// even when the class asked about now holds only Cat.
		assertEquals("[Cat, Dan, Eve]", names((Set<Customer>) call("bookingHome", "getAllCustomersInWholeHistoryOfBookingGroup", english.get(2).getId())));
		// An unknown id gives an empty set rather than an error.
		assertTrue(((Set<?>) call("bookingHome", "getAllCustomersInWholeHistoryOfBookingGroup", -1L)).isEmpty());
	}

	@Test
	public void customersAreAddedToManyClassesAndMovedWithAReason() {
		School school = new School();
		Customer cat = school.customers.get(0), dan = school.customers.get(1), eve = school.customers.get(2);
		List<CustomerBooking> english = school.book(cat, new LocalDate(2030, 1, 7), 2, "100.00");
		// A class booked without a customer has no group at all, which groups shows as "-".
		List<CustomerBooking> maths = school.book(null, new LocalDate(2030, 1, 8), 2, "80.00");
		assertEquals("[-, -]", groups(maths));

		// Two customers are added to two classes in one call, both passed as id sets.
		assertEquals("ok", call("bookingHome", "addCustomersToCustomerBookings", ids(dan, eve), ids(english.get(0), english.get(1))));
		assertEquals("[[Cat, Dan, Eve], [Cat, Dan, Eve]]", groups(english));

		// One call removes Eve from both English classes, records the reason as a
		// CustomerMovement, and adds her to both Maths classes, which had no group until now.
		assertEquals("ok", call("bookingHome", "removeCustomersFromCustomerBookingsThenAddCustomersToCustomerBookings", movement("too hard"),
				ids(eve), ids(english.get(0), english.get(1)), ids(eve), ids(maths.get(0), maths.get(1))));
		assertEquals("[[Cat, Dan], [Cat, Dan]]", groups(english));
		assertEquals("[[Eve], [Eve]]", groups(maths));
		// The only movement so far in this user group; the checks below cover its notes, customer
		// and both booking sets.
		CustomerMovement moved = (CustomerMovement) school.query("select m from CustomerMovement m where m.userGroup = :g").get(0);
		assertEquals("too hard", moved.getNotes());
		assertEquals("[Eve]", names(moved.getCustomer()));
		assertEquals(ids(english.get(0), english.get(1)), ids(moved.getRemovedFromCustomerBooking().toArray(new AbstractEntity[0])));
		assertEquals(ids(maths.get(0), maths.get(1)), ids(moved.getMovedToCustomerBooking().toArray(new AbstractEntity[0])));

		// Removal on its own also records a movement, which makes two.
		assertEquals("ok", call("bookingHome", "removeCustomersFromCustomerBookings", movement("left"), ids(dan), ids(english.get(1))));
		assertEquals("[[Cat, Dan], [Cat]]", groups(english));
		assertEquals(2, school.query("select m from CustomerMovement m where m.userGroup = :g").size());

		// addStudentsToClasses takes plain id lists; only the second Maths class is named, so only
		// it changes.
		assertEquals("ok", call("bookingHome", "addStudentsToClasses", Arrays.asList(cat.getId(), dan.getId()), Arrays.asList(maths.get(1).getId())));
		assertEquals("[[Eve], [Cat, Dan, Eve]]", groups(maths));
	}

	@Test
	public void teacherChangesForThisClassOnlyOrThisAndAllFuture() {
		School school = new School();
		Staff bob = school.staff.get(1);
		List<CustomerBooking> english = school.book(school.customers.get(0), new LocalDate(2030, 1, 7), 4, "100.00");
		// true limits the change to this class, so the other three keep Ann, who was set by book.
		assertEquals("ok", call("bookingHome", "changeTeacherForCustomerBooking", english.get(0).getId(), bob.getId(), true));
		assertEquals("Bob Ann Ann Ann", teachers(english));
		// false changes this class and every later one: the third and fourth switch to Bob, while
		// the second keeps Ann.
		assertEquals("ok", call("bookingHome", "changeTeacherForCustomerBooking", english.get(2).getId(), bob.getId(), false));
		assertEquals("Bob Ann Bob Bob", teachers(english));
		// An unknown teacher id answers "ok" and changes no class.
		assertEquals("ok", call("bookingHome", "changeTeacherForCustomerBooking", english.get(1).getId(), -1L, false));
		assertEquals("Bob Ann Bob Bob", teachers(english));
	}

	@Test
	public void classesAreFoundByCourseMonthAndRepeating() {
		School school = new School();
		// Two courses of the same class treatment: three weekly classes in the month of the
		// reference date that classes passes, and two classes two months later.
		List<CustomerBooking> january = school.book(school.customers.get(0), new LocalDate(2030, 1, 7), 3, "100.00");
		List<CustomerBooking> march = school.book(school.customers.get(1), new LocalDate(2030, 3, 5), 2, "80.00");
		Set<Long> english = ids(school.classes.get(0));
		// All time finds both courses; their booking counts 3 and 2 print largest first.
		assertEquals("3 2", classes(english, true, false, false, null));
		// This month finds only the three-class course, and two months on finds only the two-class
		// course.
		assertEquals("3", classes(english, false, true, false, null));
		assertEquals("2", classes(english, false, false, true, null));
		// With a cut-off at the end of the first course's month, the past filter finds just that
		// course.
		assertEquals("3", classes(english, false, false, false, new LocalDate(2030, 1, 31)));
		// A class treatment that was never booked, or an empty course set, finds nothing.
		assertEquals("", classes(ids(school.classes.get(1)), true, false, false, null));
		assertEquals("", classes(new HashSet<Long>(), true, false, false, null));

		// Both repeatings come back with their bookings, 3 + 2 = 5 in total.
		List<Repeating> found = (List<Repeating>) call("bookingHome", "getAllBookingsByRepeatingIds", ids(january.get(0).getRepeating(), march.get(0).getRepeating()));
		assertEquals(2, found.size());
		assertEquals(5, found.get(0).getCustomerBooking().size() + found.get(1).getCustomerBooking().size());
		assertTrue(((List<?>) call("bookingHome", "getAllBookingsByRepeatingIds", new HashSet<Long>())).isEmpty());
	}

	/** The number of bookings of each class of the courses found all time, this month, in two months' time or all past up to a date, largest first. */
	private static String classes(Set<Long> courses, boolean allTime, boolean thisMonth, boolean inTwoMonths, LocalDate allPastUpTo) {
		List<Long> result = new ArrayList<Long>();
		// Of the positional flags, this helper sets only the course set, the cut-off (which also
		// switches on the past filter), this month, two months, all time, and a fixed date that
		// the month filters measure from, so the results do not depend on today.
		for (Repeating repeating : (List<Repeating>) call("bookingHome", "getAllClassesByCourses", courses, null, allPastUpTo, thisMonth, false, inTwoMonths,
				false, false, false, false, false, false, allTime, allPastUpTo != null, false, new LocalDate(2030, 1, 15), false, false, false, false, false, false, false, false, false, false)) {
			// Each repeating carries its booking count in its additional DTO.
			result.add(repeating.getAdditionalDto().getNumberOfBookings());
		}
		Collections.sort(result, Collections.reverseOrder());
		// Sorted in descending order and stripped of brackets and commas, so [3, 2] becomes "3 2"
		// and an empty list becomes "".
		return result.toString().replaceAll("[\\[\\],]", "");
	}

	@Test
	public void attendanceIsStoredAndReadBack() {
		School school = new School();
		Customer cat = school.customers.get(0), dan = school.customers.get(1);
		List<CustomerBooking> english = school.book(cat, new LocalDate(2030, 1, 7), 2, "100.00");
		// Dan joins the first class only, so only that class has two members to mark.
		call("bookingHome", "addCustomerToBookingsGroup", english.get(0).getId(), dan.getId());
		assertEquals("ok", call("bookingHome", "saveCustomerGroupAttendance", english.get(0).getId(), cat.getId(), true));
		assertEquals("ok", call("bookingHome", "saveCustomerGroupAttendance", english.get(0).getId(), dan.getId(), true));
		// Saving again for the same customer and class replaces the mark instead of adding a row;
		// the count of 2 below confirms this.
		assertEquals("ok", call("bookingHome", "saveCustomerGroupAttendance", english.get(0).getId(), dan.getId(), false));
		assertEquals("{" + cat.getId() + "=true, " + dan.getId() + "=false}", attendance(english.get(0)));
		assertEquals(2, school.query("select a from CustomerAttendance a where a.userGroup = :g").size());
		// No marks were saved for the second class, so its summary lists none.
		assertEquals("{}", attendance(english.get(1)));

		List<CustomerBooking> noGroup = school.book(null, new LocalDate(2030, 1, 8), 1, "80.00");
		// Marking attendance on a class that has no group answers "ok" but stores nothing; the
		// count stays at 2.
		assertEquals("ok", call("bookingHome", "saveCustomerGroupAttendance", noGroup.get(0).getId(), cat.getId(), true));
		assertEquals(2, school.query("select a from CustomerAttendance a where a.userGroup = :g").size());
	}

	/** Attendance by customer id, as the booking summary reads it back. */
	private static String attendance(CustomerBooking customerBooking) {
		nextRequest();
		// Reads the summary of the class's booking for a fixed date; the TreeMap orders the
		// entries by customer id so the string is stable.
		BookingSummaryDto2 summary = (BookingSummaryDto2) call("bookingHome", "fetchBookingSummary", customerBooking.getBooking().getId(), new LocalDate(2030, 1, 1));
		TreeMap<Long, Boolean> result = new TreeMap<Long, Boolean>();
		for (CustomerAttendanceSummaryDto each : summary.getCustomerAttendanceSummaryDtoList()) {
			result.put(each.getCustomerId(), each.getAttendance());
		}
		return result.toString();
	}
}
