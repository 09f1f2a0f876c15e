package com.quareren.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;

import com.quareren.superapp.dto.ClassTreatmentDto;
import com.quareren.superapp.dto.CustomerDto;
import com.quareren.superapp.dto.StaffDto;
import com.quareren.superapp.model.Booking;
import com.quareren.superapp.model.BookingResource;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.Holiday;
import com.quareren.superapp.model.Repeating;
import com.quareren.superapp.model.RepeatingFrequencyType;

/** J7: book, edit, move and delete. The static helpers set up a spa and book as the Flex client does. */
public class BookingTest extends ContainerTest {

	static final LocalDate MONDAY = new LocalDate(2030, 3, 4);

	/** Signs up, logs in and sets up a spa: Room A-C, teachers Ann Lee and Bob Tan, customers Cat Wu and Dan Ho, classes Massage and Facial. */
	static void setUpSpa() {
		signUpAndLogIn();
		assertEquals("", call("bookingHome", "setupUserSettings", "spa_booking_type", 15L, false, "", 3L, "Room A\nRoom B\nRoom C",
				"Ann Lee\nBob Tan", "Cat Wu\nDan Ho", "Massage\nFacial", false));
	}

	@SuppressWarnings("unchecked")
	static <T> List<T> query(String jpql, Object... params) {
		javax.persistence.Query query = entityManager().createQuery(jpql).setParameter("g", call("bookingHome", "getUserGroup"));
		for (int i = 0; i < params.length; i += 2) {
			query.setParameter((String) params[i], params[i + 1]);
		}
		return query.getResultList();
	}

	@SuppressWarnings("unchecked")
	static BookingResource room(int index) {
		return ((List<BookingResource>) call("bookingHome", "getBookingResources")).get(index);
	}

	/** Ids of the setup's staff, customers or classes in name order ("Staff", "Customer", "ClassTreatment"). */
	static Long id(String entity, int index) {
		String name = entity.equals("ClassTreatment") ? "classTreatmentName" : "firstName";
		return BookingTest.<Long> query("select e.id from " + entity + " e where e.userGroup = :g order by e." + name).get(index);
	}

	static Repeating repeating(RepeatingFrequencyType type, Integer times, LocalDate endDate) {
		Repeating repeating = new Repeating();
		repeating.setFrequencyType(type);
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
		customerBooking.setBookingOrder(0L);
		customerBooking.setDurationMinutes(60L);
		booking.getCustomerBookingList().add(customerBooking);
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
			classTreatment.setClassCode("K1");
		}
		return (String) call("bookingHome", "persistWithRelationships", null, classTreatment, customer, null, staff, false, false,
				createNewCustomer, false, false, false, repeating, null, null);
	}

	/** The customer's customer bookings by date and time. */
	static List<CustomerBooking> bookingsOf(Long customerId) {
		return query("select cb from CustomerBooking cb join fetch cb.booking b where cb.userGroup = :g and cb.customer.id = :c"
				+ " order by b.startDate, b.startTime", "c", customerId);
	}

	static List<LocalDate> dates(List<CustomerBooking> customerBookings) {
		List<LocalDate> result = new ArrayList<LocalDate>();
		for (CustomerBooking customerBooking : customerBookings) {
			result.add(customerBooking.getBooking().getStartDate());
		}
		return result;
	}

	@Test
	public void bookOnceAndRepeatingDailyAndWeeklySkippingHolidays() {
		setUpSpa();
		Long cat = id("Customer", 0), dan = id("Customer", 1), ann = id("Staff", 0), massage = id("ClassTreatment", 1);
		assertEquals("ok", book(MONDAY, 10, room(0), cat, ann, massage, null));
		CustomerBooking once = bookingsOf(cat).get(0);
		assertEquals(new LocalTime(11, 0), once.getEndTime());
		assertEquals("Room A", once.getBooking().getBookingResource().getBookingResource());
		assertEquals(ann, once.getStaffTeacher().getId());
		assertEquals("Massage", once.getClassTreatment().getClassTreatmentName());
		assertEquals("K1", once.getClassCode());
		assertEquals(RepeatingFrequencyType.Daily, once.getRepeating().getFrequencyType());
		assertEquals(MONDAY, once.getRepeating().getEndDate());

		assertEquals("ok", book(MONDAY, 12, room(1), dan, ann, massage, repeating(RepeatingFrequencyType.Weekly, 3, null)));
		assertEquals(List.of(MONDAY, MONDAY.plusWeeks(1), MONDAY.plusWeeks(2)), dates(bookingsOf(dan)));

		Holiday holiday = new Holiday();
		holiday.setStartDate(MONDAY.plusDays(2));
		assertEquals("ok", call("bookingHome", "saveHoliday", holiday));
		assertEquals("ok", book(MONDAY.plusDays(1), 14, room(2), cat, null, null, repeating(RepeatingFrequencyType.Daily, null, MONDAY.plusDays(3))));
		assertEquals(List.of(MONDAY, MONDAY.plusDays(1), MONDAY.plusDays(3)), dates(bookingsOf(cat)));
		assertEquals(List.of(MONDAY.plusDays(1), MONDAY.plusDays(3)), dates(query("select cb from CustomerBooking cb join fetch cb.booking"
				+ " where cb.userGroup = :g and cb.repeating.id = :r", "r", bookingsOf(cat).get(1).getRepeating().getId())));
		Repeating everyOtherDay = repeating(RepeatingFrequencyType.Daily, 2, null);
		everyOtherDay.setStartDate(MONDAY.plusDays(1));
		everyOtherDay.setFrequencyInterval((short) 2);
		assertEquals(List.of(MONDAY.plusDays(1), MONDAY.plusDays(3)), call("bookingHomeShared", "generateListOfDatesFrom", everyOtherDay));

		// a one-off on a holiday books nothing; a new customer without a name books without a customer
		assertEquals("ok", book(MONDAY.plusDays(2), 9, room(0), cat, null, null, null));
		assertEquals(6, query("select cb from CustomerBooking cb where cb.userGroup = :g").size());
		CustomerDto blank = new CustomerDto();
		blank.setFirstName(" ");
		assertEquals("ok", book(MONDAY, 16, room(0), blank, true, null, null, null));
		List<CustomerBooking> at16 = query("select cb from CustomerBooking cb where cb.userGroup = :g and cb.booking.startTime = :t",
				"t", new LocalTime(16, 0));
		assertEquals(1, at16.size());
		assertNull(at16.get(0).getCustomer());
		assertEquals(2, query("select c from Customer c where c.userGroup = :g").size());
	}
}
