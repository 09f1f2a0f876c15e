/*
 * Checks the staffHome component end to end: creating, selecting, updating and removing staff;
 * linking staff to classes; saving weekly and single-day availability; listing free teachers over
 * a range or a set of dates; and the room slot grid around a booking. Helpers build the DTOs, save
 * them through call, and turn what comes back into short strings such as "true 09:00-17:00", so
 * each assert compares plain text. Each test begins with signUpAndLogIn, and the later calls work
 * inside that user group. Entities are read back with a cleared entityManager, so asserts see
 * stored rows.
 */
package com.quareren.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import javax.persistence.NoResultException;

import org.jboss.seam.Container;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.framework.EntityHome;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;

import com.quareren.superapp.dto.RoomAvailabilityDayDto;
import com.quareren.superapp.dto.RoomAvailabilityDayHourDto;
import com.quareren.superapp.dto.RoomAvailabilityDayHourMinuteDto;
import com.quareren.superapp.dto.StaffAvailabilityDayDto;
import com.quareren.superapp.dto.StaffAvailabilityRangeDto;
import com.quareren.superapp.dto.StaffAvailabilityRangeTeacherDto;
import com.quareren.superapp.dto.StaffAvailabilityWeekDayDto;
import com.quareren.superapp.dto.StaffAvailabilityWeekDto;
import com.quareren.superapp.dto.StaffDto;
import com.quareren.superapp.dto.TimeSpanDto;
import com.quareren.superapp.model.Booking;
import com.quareren.superapp.model.BookingResource;
import com.quareren.superapp.model.ClassTreatment;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.Staff;
import com.quareren.superapp.model.StaffAvailability;
import com.quareren.superapp.model.StaffAvailabilityType;

/**
 * call, entityManager and signUpAndLogIn are inherited from ContainerTest; they are neither
 * declared nor statically imported here.
 */
public class StaffTest extends ContainerTest {

	// Monday 4 March 2030; the weeks saved here run four weeks from a Monday
	private static final LocalDate MONDAY = new LocalDate(2030, 3, 4);

	@SuppressWarnings("unchecked")
	private static <E> EntityHome<E> home(String name) {
		// The cast is unchecked, so a component of another type fails only when its instance is
		// used.
		return (EntityHome<E>) Container.component(name);
	}

	@SuppressWarnings("unchecked")
	private static List<StaffDto> allStaff() {
		// The first test shows that this list holds only the current user group's staff, sorted by
		// first name.
		return (List<StaffDto>) call("staffHome", "getAllStaffDto");
	}

	/**
	 * index counts in the sorted order of allStaff, not in the order the names are given; for
	 * example, "Ann Lee\nBob Tan\nCher Wu" puts Cher Wu at index 2.
	 */
	private static Long staffId(String many, int index) {
		assertEquals("ok", call("staffHome", "createManyStaff", many));
		return allStaff().get(index).getId();
	}

	private static Staff staff(Long id) {
		// Clearing first makes find load the row again instead of returning an instance already
		// held in the context; find gives null once the row has been removed.
		entityManager().clear();
		return entityManager().find(Staff.class, id);
	}

	private static Long classId(String name) {
		call("classTreatmentHome", "createMany", name);
		// createMany's result is not checked, so the id is looked up by name, newest first, which
		// picks the class just made even if an older class has the same name.
		return ((ClassTreatment) entityManager().createQuery("select c from ClassTreatment c where c.classTreatmentName = :name order by c.id desc")
				.setParameter("name", name).setMaxResults(1).getSingleResult()).getId();
	}

	private static StaffAvailabilityWeekDayDto day(long dayOfWeek, int from, int to) {
		StaffAvailabilityWeekDayDto day = new StaffAvailabilityWeekDayDto();
		// Day numbers count from Monday as 1; day(3, ...) shows up on MONDAY plus two days.
		day.setDayOfWeek(dayOfWeek);
		day.setStartTime(new LocalTime(from, 0));
		day.setEndTime(new LocalTime(to, 0));
		day.setNote("day " + dayOfWeek);
		return day;
	}

	private static String saveWeeks(Long staffId, LocalDate from, StaffAvailabilityWeekDayDto... days) {
		// from plus 27 days covers four whole weeks, for example Monday 4 March through Sunday 31
		// March.
		return saveWeeks(staffId, from, from.plusDays(27), days);
	}

	private static String saveWeeks(Long staffId, LocalDate from, LocalDate to, StaffAvailabilityWeekDayDto... days) {
		StaffAvailabilityWeekDto week = new StaffAvailabilityWeekDto();
		week.setStaffId(staffId);
		week.setStartDate(from);
		week.setEndDate(to);
		// Weekdays left out of days read back as "false" on every date in the range.
		week.setWeekDayDtoList(Arrays.asList(days));
		return (String) call("staffHome", "saveBulkStaffAvailability", week);
	}

	private static String saveDay(Long staffId, LocalDate date, boolean available, Integer from, Integer to) {
		// Null hours become null times, which the not-available saves use.
		return saveTimes(staffId, date, available, from == null ? null : new LocalTime(from, 0), to == null ? null : new LocalTime(to, 0));
	}

	private static String saveTimes(Long staffId, LocalDate date, boolean available, LocalTime from, LocalTime to) {
		StaffAvailability single = new StaffAvailability();
		// A null staffId leaves the record without staff, and saveStaffAvailability then answers
		// "fail".
		single.setAvailableStaff(staffId == null ? null : staff(staffId));
		// Each call stores a SingleDate record whose start and end are the same date.
		single.setAvailabilityType(StaffAvailabilityType.SingleDate);
		single.setStartDate(date);
		single.setEndDate(date);
		single.setStartTime(from);
		single.setEndTime(to);
		single.setAvailable(available);
		return (String) call("staffHome", "saveStaffAvailability", single);
	}

	/** Each day as "available spans", e.g. "true 09:00-17:00", one a day. */
	@SuppressWarnings("unchecked")
	private static List<String> availability(Long staffId, LocalDate from, LocalDate to, LocalTime startTime, LocalTime endTime) {
		List<String> days = new java.util.ArrayList<String>();
		for (StaffAvailabilityDayDto day : (List<StaffAvailabilityDayDto>) call("staffHome", "getStaffAvailability", staffId, from, to, startTime, endTime)) {
			// The flag comes first, then the spans, so a day can read just "true" when the asked
			// times or bookings leave none of its hours free.
			days.add(day.getAvailable() + spans(day.getAvailableTimes()));
		}
		return days;
	}

	private static String spans(List<TimeSpanDto> spans) {
		StringBuilder text = new StringBuilder();
		for (TimeSpanDto span : spans) {
			// Every span carries a leading space, so an empty list adds nothing.
			text.append(" ").append(span.getStartTime().toString("HH:mm")).append("-").append(span.getEndTime().toString("HH:mm"));
		}
		return text.toString();
	}

	/** The teachers by name, each as "name: spans of each day | ...". */
	private static String teachers(StaffAvailabilityRangeDto range) {
		// The TreeSet orders teachers by their text, which starts with the name, so the result
		// does not depend on the DTO's list order.
		java.util.TreeSet<String> teachers = new java.util.TreeSet<String>();
		for (StaffAvailabilityRangeTeacherDto teacher : range.getTeacherList()) {
			StringBuilder text = new StringBuilder(teacher.getStaffName() + ":");
			for (int i = 0; i < teacher.getDayList().size(); i++) {
				// Days are separated by " |", and a day with no spans adds nothing: "Ann Lee:
				// 09:00-17:00 | |" is three days with hours on the first only.
				text.append(i == 0 ? "" : " |").append(spans(teacher.getDayList().get(i).getAvailableTimes()));
			}
			teachers.add(text.toString());
		}
		// TreeSet text has the form "[a, b]"; commas become "; " and the brackets are stripped, so
		// no teachers gives "".
		return teachers.toString().replace(", ", "; ").replaceAll("^\\[|\\]$", "");
	}

	@Test
	public void staffAreCreatedListedSelectedUpdatedStampedAndRemoved() {
		signUpAndLogIn();
		// The blank and whitespace-only lines create no staff, and "Cher" gets an empty last name,
		// so three staff come back.
		assertEquals("ok", call("staffHome", "createManyStaff", "Bob Tan\nAnn Lee\n\n  \nCher"));
		List<StaffDto> all = allStaff();
		assertEquals(3, all.size());
		assertEquals("Ann Lee", all.get(0).getFirstName() + " " + all.get(0).getLastName());
		assertEquals("Bob Tan", all.get(1).getFirstName() + " " + all.get(1).getLastName());
		assertEquals("Cher", all.get(2).getFirstName() + all.get(2).getLastName());
		Long ann = all.get(0).getId();
		Long bob = all.get(1).getId();

		home("staffHome").setId(ann);
		call("staffHome", "select");
		assertEquals("Ann", ((Staff) home("staffHome").getInstance()).getFirstName());
		// selectEditingStaff puts the staff into the conversation context under "editingStaff"
		// rather than into the home's instance.
		assertEquals("ok", call("staffHome", "selectEditingStaff", bob));
		assertEquals("Bob", ((Staff) Contexts.getConversationContext().get("editingStaff")).getFirstName());

		// The staff field reads -1 until a logged-in staff is chosen; after
		// selectStaffLoggedIn(bob), update stamps bob's id on Ann.
		assertEquals(-1L, staff(ann).getStaff().longValue());
		assertEquals("ok", call("staffHome", "selectStaffLoggedIn", bob));
		home("staffHome").setId(ann);
		call("staffHome", "select");
		((Staff) home("staffHome").getInstance()).setLastName("Leigh");
		assertEquals("updated", call("staffHome", "update"));
		assertEquals("Leigh", staff(ann).getLastName());
		assertEquals(bob, staff(ann).getStaff());

		// a teacher leaves with working hours and the classes stay, for the other teacher too
		Long yoga = classId("Yoga");
		call("staffHome", "saveStaffCanTeachLesson", yoga, true, ann);
		call("staffHome", "saveStaffCanTeachLesson", yoga, true, bob);
		// Ann has a class link and weekly hours before removal, so remove must succeed with those
		// rows in place.
		assertEquals("ok", saveWeeks(ann, MONDAY, day(1, 9, 17)));
		home("staffHome").setId(ann);
		assertEquals("removed", call("staffHome", "remove"));
		assertNull(staff(ann));
		assertEquals(2, allStaff().size());
		// Removing Ann leaves the Yoga class and Bob's link to it.
		assertEquals("Yoga", staff(bob).getStaffCanTeachClass().iterator().next().getClassTreatmentName());

		signUpAndLogIn();
		assertTrue(allStaff().isEmpty());
		// another user group's staff is not found for editing, as an id that does not exist
		try {
			// Bob belongs to the first user group, so after the new sign-up he is not found.
			call("staffHome", "selectEditingStaff", bob);
			fail("another user group's staff is selected");
		} catch (NoResultException expected) {
		}
	}

	@Test
	public void staffCanTeachLessonIsSetAndUnset() {
		signUpAndLogIn();
		Long ann = staffId("Ann Lee", 0);
		Long yoga = classId("Yoga");
		assertEquals("ok", call("staffHome", "saveStaffCanTeachLesson", yoga, true, ann));
		assertEquals("Yoga", staff(ann).getStaffCanTeachClass().iterator().next().getClassTreatmentName());
		assertEquals("ok", call("staffHome", "saveStaffCanTeachLesson", yoga, false, ann));
		assertTrue(staff(ann).getStaffCanTeachClass().isEmpty());
		// Unsetting drops only the link; the ClassTreatment row still exists.
		assertFalse(entityManager().find(ClassTreatment.class, yoga) == null);
	}

	@Test
	public void weeklyAndSingleDayAvailabilityIsSavedAndRead() {
		signUpAndLogIn();
		Long ann = staffId("Ann Lee", 0);
		assertEquals("ok", saveWeeks(ann, MONDAY, day(1, 9, 17), day(3, 10, 12)));
		// Seven dates from MONDAY give seven strings: Monday 9-17, Wednesday 10-12, and the rest
		// "false".
		assertEquals(Arrays.asList("true 09:00-17:00", "false", "true 10:00-12:00", "false", "false", "false", "false"),
				availability(ann, MONDAY, MONDAY.plusDays(6), null, null));
		// Reading one date returns one string.
		assertEquals(Arrays.asList("true 10:00-12:00"), availability(ann, MONDAY.plusDays(2), MONDAY.plusDays(2), null, null));
		// only the spans that overlap the asked times are kept
		assertEquals(Arrays.asList("true 09:00-17:00", "false", "true"), availability(ann, MONDAY, MONDAY.plusDays(2), new LocalTime(13, 0), new LocalTime(14, 0)));

		// a single day overrides the week, also on the week's first day, and leaves the other days
		assertEquals("ok", saveDay(ann, MONDAY, true, 14, 16));
		// Tuesday has no weekly hours, yet a single day still gives it 8-9.
		assertEquals("ok", saveDay(ann, MONDAY.plusDays(1), true, 8, 9));
		assertEquals("fail", saveDay(null, MONDAY.plusDays(1), true, 10, 11));
		// Monday's 14-16 replaces the week's 9-17, and Wednesday keeps its weekly hours.
		assertEquals(Arrays.asList("true 14:00-16:00", "true 08:00-09:00", "true 10:00-12:00"), availability(ann, MONDAY, MONDAY.plusDays(2), null, null));
		// not available: stored against the week, the single day without a week is removed
		assertEquals("ok", saveDay(ann, MONDAY.plusDays(7), false, null, null));
		assertEquals("ok", saveDay(ann, MONDAY.plusDays(1), false, null, null));
		// MONDAY+7 is the second Monday, so "false" overrides its weekly 9-17; Tuesday has no
		// hours, and Wednesday still reads 10-12.
		assertEquals(Arrays.asList("false", "false", "true 10:00-12:00"), availability(ann, MONDAY.plusDays(7), MONDAY.plusDays(9), null, null).subList(0, 3));
		assertEquals("false", availability(ann, MONDAY.plusDays(1), MONDAY.plusDays(1), null, null).get(0));

		// the next four weeks are read with their own times
		assertEquals("ok", saveWeeks(ann, MONDAY.plusDays(28), day(1, 10, 11)));
		List<String> days = availability(ann, MONDAY.plusDays(21), MONDAY.plusDays(28), null, null);
		// Index 0 is MONDAY+21, the last Monday of the first block; index 7 is MONDAY+28, the
		// first day of the new block.
		assertEquals(Arrays.asList("true 09:00-17:00", "true 10:00-11:00"), Arrays.asList(days.get(0), days.get(7)));
		// saving the same weeks again replaces them
		assertEquals("ok", saveWeeks(ann, MONDAY.plusDays(28), day(2, 7, 8)));
		// The new save lists only Tuesday, so that Monday now reads "false".
		assertEquals(Arrays.asList("false", "true 07:00-08:00"), availability(ann, MONDAY.plusDays(28), MONDAY.plusDays(29), null, null));
		// weeks saved inside a longer saved range replace it too
		LocalDate later = MONDAY.plusDays(56);
		// later to later+55 spans eight weeks; the next save covers weeks three to six of that
		// span.
		assertEquals("ok", saveWeeks(ann, later, later.plusDays(55), day(1, 9, 17)));
		assertEquals("ok", saveWeeks(ann, later.plusDays(14), day(2, 7, 8)));
		// later+14 is a Monday inside the long span, and only the newer Tuesday hours are left
		// there.
		assertEquals(Arrays.asList("false", "true 07:00-08:00"), availability(ann, later.plusDays(14), later.plusDays(15), null, null));
	}

	@Test
	public void teachersFreeInARangeOrOnDates() {
		signUpAndLogIn();
		Long ann = staffId("Ann Lee\nBob Tan\nCher Wu", 0);
		// Cher is at index 2 in the name order.
		Long cher = allStaff().get(2).getId();
		Long yoga = classId("Yoga");
		saveWeeks(ann, MONDAY, day(1, 9, 17));
		saveDay(cher, MONDAY.plusDays(1), true, 14, 16);
		// Ann has weekly Monday hours, Cher has only a Tuesday single day and the Yoga link, and
		// Bob has nothing.
		call("staffHome", "saveStaffCanTeachLesson", yoga, true, cher);

		assertEquals("Ann Lee: 09:00-17:00 | |; Cher Wu: | 14:00-16:00 |",
				teachers((StaffAvailabilityRangeDto) call("staffHome", "getStaffAvailabilityByDateRange", MONDAY, MONDAY.plusDays(2), null, null, -1L)));
		assertEquals("Cher Wu: | 14:00-16:00 |",
				teachers((StaffAvailabilityRangeDto) call("staffHome", "getStaffAvailabilityByDateRange", MONDAY, MONDAY.plusDays(2), null, null, yoga)));
		// Nobody has hours on Saturday or Sunday, so no teacher is listed.
		assertEquals("", teachers((StaffAvailabilityRangeDto) call("staffHome", "getStaffAvailabilityByDateRange", MONDAY.plusDays(5), MONDAY.plusDays(6), null, null, yoga)));

		// The dates are given out of order.
		List<LocalDate> dates = Arrays.asList(MONDAY.plusDays(7), MONDAY.plusDays(1));
		StaffAvailabilityRangeDto onDates = (StaffAvailabilityRangeDto) call("staffHome", "getStaffAvailabilityByDates", dates, null, null, -1L);
		// The start and end are the earliest and latest of the dates.
		assertEquals(MONDAY.plusDays(1), onDates.getStartDate());
		assertEquals(MONDAY.plusDays(7), onDates.getEndDate());
		// Each teacher gets one entry per given date, in date order (MONDAY+1, then MONDAY+7), not
		// one for every day between them.
		assertEquals("Ann Lee: | 09:00-17:00; Cher Wu: 14:00-16:00 |", teachers(onDates));
		assertEquals("Cher Wu: 14:00-16:00 |", teachers((StaffAvailabilityRangeDto) call("staffHome", "getStaffAvailabilityByDates", dates, null, null, yoga)));
		// An empty date list gives no teachers.
		assertEquals("", teachers((StaffAvailabilityRangeDto) call("staffHome", "getStaffAvailabilityByDates", new java.util.ArrayList<LocalDate>(), null, null, -1L)));
	}

	/** Each room and day as "room hh:oo..", an o for a free and an x for a booked slot. */
	@SuppressWarnings("unchecked")
	private static List<String> rooms(LocalTime startTime, LocalTime endTime) {
		List<String> rows = new java.util.ArrayList<String>();
		// The rows cover MONDAY and the next day; the two slot characters per hour come from the
		// 30L step.
		for (RoomAvailabilityDayDto day : (List<RoomAvailabilityDayDto>) call("staffHome", "loadRoomAvailability", MONDAY, MONDAY.plusDays(1),
				startTime, endTime, 30L, -1L, null, true)) {
			// Each row starts with the day of month and the room name.
			StringBuilder row = new StringBuilder(day.getStartDate().getDayOfMonth() + " " + day.getBookingResource().getBookingResource());
			for (RoomAvailabilityDayHourDto hour : day.getDayHourList()) {
				row.append(" ").append(hour.getHourOfDay().getHourOfDay()).append(":");
				for (RoomAvailabilityDayHourMinuteDto slot : hour.getHourMinuteList()) {
					// "o" is a free slot and "x" a booked one.
					row.append(slot.getAvailable() ? "o" : "x");
				}
			}
			rows.add(row.toString());
		}
		return rows;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void roomsAndTeachersAreNotFreeWhereBooked() {
		signUpAndLogIn();
		Long ann = staffId("Ann Lee", 0);
		saveWeeks(ann, MONDAY, day(1, 9, 17));
		assertEquals("ok", call("bookingHome", "createManyResource", "Room A\nRoom B\nRoom C", -1L, false));
		BookingResource roomB = (BookingResource) entityManager().createQuery("select r from BookingResource r where r.bookingResource = 'Room B' order by r.id desc")
				.setMaxResults(1).getSingleResult();
		// a deleted room is not shown
		assertEquals("ok", call("bookingHome", "deleteBookingResource", entityManager().createQuery("select r.id from BookingResource r where r.bookingResource = 'Room C' order by r.id desc")
				.setMaxResults(1).getSingleResult()));
		Booking booking = new Booking();
		booking.setStartDate(MONDAY);
		// The booking runs 10:30 to 11:30 in Room B, from the start time and the 60-minute
		// duration.
		booking.setStartTime(new LocalTime(10, 30));
		booking.setBookingResource(roomB);
		CustomerBooking customerBooking = new CustomerBooking();
		customerBooking.setBookingOrder(0L);
		customerBooking.setDurationMinutes(60L);
		booking.getCustomerBookingList().add(customerBooking);
		StaffTest.<Booking> home("bookingHome").setInstance(booking);
		StaffDto teacher = new StaffDto();
		teacher.setId(ann);
		// Ann is the teacher, so her free time loses the booking's hour too.
		assertEquals("ok", call("bookingHome", "persistWithRelationships", null, null, null, null, teacher, false, false, false, false, false, false, null, null, null));

		// 10:30-11:30 fills the second half of hour 10 and the first half of hour 11, giving
		// "10:ox 11:xo". Rows run by day, then room, and the deleted Room C is not shown. A range
		// of 9:00-11:30 still lists hours 9 through 12.
		assertEquals(Arrays.asList("4 Room A 9:oo 10:oo 11:oo 12:oo", "4 Room B 9:oo 10:ox 11:xo 12:oo", "5 Room A 9:oo 10:oo 11:oo 12:oo",
				"5 Room B 9:oo 10:oo 11:oo 12:oo"), rooms(new LocalTime(9, 0), new LocalTime(11, 30)));
		// without times the whole day from 5 to 23 is shown
		List<String> wholeDay = rooms(null, null);
		// Two days times two rooms.
		assertEquals(4, wholeDay.size());
		assertTrue(wholeDay.get(1), wholeDay.get(1).startsWith("4 Room B 5:oo ") && wholeDay.get(1).contains(" 10:ox 11:xo ")
				&& wholeDay.get(1).endsWith(" 23:oo"));

		// Monday's 9-17 loses the 10:30-11:30 booking.
		assertEquals(Arrays.asList("true 09:00-10:30 11:30-17:00"), availability(ann, MONDAY, MONDAY, null, null));
		// a booking from before the teacher's hours takes their start; times to the end of the day or without an end
		assertEquals("ok", saveDay(ann, MONDAY, true, 11, 17));
		// With hours 11-17, the booking that began at 10:30 moves the free start to 11:30.
		assertEquals(Arrays.asList("true 11:30-17:00"), availability(ann, MONDAY, MONDAY, null, null));
		// a booking past the end of the teacher's hours, or over all of them, leaves no free time after its start
		assertEquals("ok", saveDay(ann, MONDAY, true, 9, 11));
		// With hours 9-11, only the time before the booking's 10:30 start stays free.
		assertEquals(Arrays.asList("true 09:00-10:30"), availability(ann, MONDAY, MONDAY, null, null));
		assertEquals("ok", saveTimes(ann, MONDAY, true, new LocalTime(10, 45), new LocalTime(11, 15)));
		// Hours 10:45-11:15 lie inside the booking, so the day is "true" with no spans.
		assertEquals(Arrays.asList("true"), availability(ann, MONDAY, MONDAY, null, null));
		// 22:00-23:30 shows hours 22 and 23 only.
		assertEquals("4 Room B 22:oo 23:oo", rooms(new LocalTime(22, 0), new LocalTime(23, 30)).get(1));
		// A start time with no end gives the same rows as no times at all.
		assertEquals(wholeDay, rooms(new LocalTime(10, 0), null));
	}
}
