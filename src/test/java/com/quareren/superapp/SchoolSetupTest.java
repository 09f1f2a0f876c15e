package com.quareren.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jboss.seam.Container;
import org.jboss.seam.contexts.Contexts;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;

public class SchoolSetupTest extends ContainerTest {

	private static long count(String entity, Long userGroup) {
		// The entity name is put straight into the query, so only class-defined entity names are
		// passed.
		return (Long) entityManager().createQuery("select count(e) from " + entity + " e where e.userGroup = :userGroup")
				.setParameter("userGroup", userGroup).getSingleResult();
	}

	private static boolean running(Scheduler scheduler, JobKey key) throws Exception {
		for (JobExecutionContext each : scheduler.getCurrentlyExecutingJobs()) {
			if (each.getJobDetail().getKey().equals(key)) {
				return true;
			}
		}
		return false;
	}

	/** Runs the scheduled job now (after a run the cron started, if one is going on), as its cron would, and waits for it to end. */
	private static void runNow(JobKey key) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		Scheduler scheduler = Container.getScheduler();
		// Waits up to 600000 ms (10 minutes), checking every 500 ms, for a run already in progress
		// to end. Otherwise the listener below would count that run's end.
		for (long end = System.currentTimeMillis() + 600000; running(scheduler, key) && System.currentTimeMillis() < end;) {
			Thread.sleep(500);
		}
		// The name is unique, so a listener left by an earlier call cannot clash with this one.
		String listener = "wait" + System.nanoTime();
		scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
			public String getName() {
				return listener;
			}

			public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
				done.countDown();
			}
		}, KeyMatcher.keyEquals(key));
		try {
			scheduler.triggerJob(key);
			assertTrue("dailyEvent did not end in 10 minutes", done.await(10, TimeUnit.MINUTES));
		} finally {
			// Removed even after a timeout, so the listener does not stay on the shared scheduler.
			scheduler.getListenerManager().removeJobListener(listener);
		}
	}

	private static long bookings(Long userGroup, LocalDate day) {
		return (Long) entityManager().createQuery("select count(b) from Booking b where b.startDate = :day and b.userGroup = :userGroup")
				.setParameter("day", day).setParameter("userGroup", userGroup).getSingleResult();
	}

	private static Long userGroup() {
		return (Long) Contexts.getSessionContext().get("userGroupId");
	}

	private static List<?> list(String select, String entity) {
		return entityManager().createQuery("select " + select + " from " + entity + " e where e.userGroup = :userGroup order by e.id")
				.setParameter("userGroup", userGroup()).getResultList();
	}

	/** Sets up a school; "Mary Ann Lee" has the first name "Mary Ann" and the last name "Lee". */
	private static String setUp(String bookingType, Long minutes, boolean hasBusinesses, String businesses, String teachers, boolean random) {
		return (String) call("bookingHome", "setupUserSettings", bookingType, minutes, hasBusinesses, businesses, 3L, "Room A\nRoom B\nRoom C",
				teachers, "Cat Wu\nMary Ann Lee\nDan Ho", "Massage\nFacial", random);
	}

	@Test
	public void setupUserSettingsStoresTheSettingsRoomsTeachersCustomersAndClasses() {
		signUpAndLogIn();
		// An empty string means the setup succeeded.
		assertEquals("", setUp("spa_booking_type", 15L, false, "", "Ann Lee\nBob Tan", false));
		assertEquals("spa_booking_type", call("bookingHome", "getUserGroupSetting", "booking_type"));
		assertEquals("15", call("bookingHome", "getUserGroupSetting", "minute_interval"));
		// An unknown setting reads as "", not null.
		assertEquals("", call("bookingHome", "getUserGroupSetting", "no_such_setting"));
		assertEquals(Arrays.asList("Room A", "Room B", "Room C"), list("e.bookingResource", "BookingResource"));
		assertEquals(Arrays.asList(0L, 1L, 2L), list("e.displayOrder", "BookingResource"));
		assertEquals(Arrays.asList("Ann Lee", "Bob Tan"), list("concat(e.firstName, ' ', e.lastName)", "Staff"));
		assertEquals(Arrays.asList("Cat Wu", "Mary Ann Lee", "Dan Ho"), list("concat(e.firstName, ' ', e.lastName)", "Customer"));
		assertEquals("Mary Ann", list("e.firstName", "Customer").get(1));
		assertEquals(Arrays.asList("Massage C1", "Facial C2"), list("concat(e.classTreatmentName, ' ', e.courseCode)", "ClassTreatment"));
		// Without random data, staff get no email address.
		assertEquals(Arrays.asList(null, null), list("e.emailAddress", "Staff"));
	}

	@Test
	public void setupSplitsATeacherNameOfThreeWordsAtTheLastWord() {
		signUpAndLogIn();
		assertEquals("", setUp("spa_booking_type", 15L, false, "", "Li Mei Chen", false));
		assertEquals(Arrays.asList("Li Mei/Chen"), list("concat(e.firstName, '/', e.lastName)", "Staff"));
	}

	@Test
	public void setupReplacesTheSettingsAndCreatesBusinessesAndRandomData() {
		signUpAndLogIn();
		setUp("spa_booking_type", 15L, false, "", "Ann Lee", false);
		// Names are trimmed and blank lines skipped. The group still has two settings, and the
		// rooms from the first setup are not added again.
		assertEquals("", setUp("language_teaching_school_booking_type", 30L, true, "North School\n\n  South School \n", "Eve Ng\n \nFay Li", true));
		assertEquals("language_teaching_school_booking_type", call("bookingHome", "getUserGroupSetting", "booking_type"));
		assertEquals("30", call("bookingHome", "getUserGroupSetting", "minute_interval"));
		assertEquals(2, list("e.id", "UserGroupSetting").size());
		assertEquals(Arrays.asList("North School", "South School"), list("e.businessName", "Business"));
		assertEquals(Arrays.asList("Room A", "Room B", "Room C", "Room 1"), list("e.bookingResource", "BookingResource"));
		assertEquals(Arrays.asList("Ann Lee", "Eve Ng", "Fay Li"), list("concat(e.firstName, ' ', e.lastName)", "Staff"));
		assertEquals(Arrays.asList(null, "eve.ng@example.com", "fay.li@example.com"), list("e.emailAddress", "Staff"));
		// The first setup's customers have no email. The second setup's customers get a lowercased
		// "first.last" address, and "Mary Ann" keeps its space.
		assertEquals(Arrays.asList(null, null, null, "cat.wu@example.com", "mary ann.lee@example.com", "dan.ho@example.com"),
				list("e.emailAddress", "Customer"));
		// Only the two teachers added by the random setup have a random price.
		for (Object price : list("e.pricePerHour", "Staff").subList(1, 3)) {
			assertTrue(price.toString(), Arrays.asList(90, 115, 140, 150, 160).contains(((BigDecimal) price).intValue()));
		}
		// Positions 2 and 3 are the classes added by the second setup.
		for (Object price : list("e.priceFixed", "ClassTreatment").subList(2, 4)) {
			assertTrue(price.toString(), Arrays.asList(350, 375, 380).contains(((BigDecimal) price).intValue()));
		}
	}

	@Test
	public void sessionAndSystemSettingsAndTheDatabaseVersion() {
		signUpAndLogIn();
		assertEquals(Boolean.FALSE, call("bookingHome", "getIsPaidUserGroup"));
		assertEquals("ok", call("bookingHome", "setClientTimezoneOffset", -480L));
		assertEquals(-480L, Contexts.getSessionContext().get("clientTimezoneOffset"));
		assertEquals("", call("bookingHome", "getSystemSetting", "databaseVersion"));
		assertNull(call("bookingHome", "getSystemSettingId", "databaseVersion"));
		assertEquals("", call("bookingHome", "upgradeDatabase"));
		// Upgrading a second time returns "" again and adds no second version row.
		assertEquals("", call("bookingHome", "upgradeDatabase"));
		assertEquals("20", call("bookingHome", "getSystemSetting", "databaseVersion"));
		assertEquals(list("e.id", "SystemSetting"), Arrays.asList(call("bookingHome", "getSystemSettingId", "databaseVersion")));
	}

	@Test
	public void createDemoSchoolFillsASchoolWithCustomersClassesStaffAndBookings() {
		signUpAndLogIn();
		setUp("language_teaching_school_booking_type", 15L, false, "", "Ann Lee", false);
		assertEquals("ok", call("bookingHome", "createDemoSchool"));
		assertEquals(403, list("e.id", "Customer").size());
		assertEquals(9, list("e.id", "ClassTreatment").size());
		assertEquals(5, list("e.id", "Staff").size());
		int repeating = list("e.id", "Repeating").size();
		// Each repeating series gives exactly eight bookings, hence the factor of 8 below.
		assertTrue("" + repeating, repeating >= 6 * 30);
		assertEquals(8 * repeating, list("e.id", "Booking").size());
		LocalDate today = new LocalDate();
		Object[] range = (Object[]) entityManager().createQuery("select min(e.startDate), max(e.startDate) from Booking e where e.userGroup = :userGroup")
				.setParameter("userGroup", userGroup()).getSingleResult();
		// The bookings run from today to 5 + 7 × 7 = 54 days ahead.
		assertEquals(Arrays.asList(today, today.plusDays(5 + 7 * 7)), Arrays.asList(range));
	}

	/**
	 * Each demo user logs in with its user name as its password.
	 */
	private static final String[][] DEMOS = { { "demospa", "spa_booking_type" }, { "demoteacher", "teachers_visiting_schools_booking_type" },
			{ "demoschool", "language_teaching_school_booking_type" }, { "demomusic", "music_learning_school_booking_type" } };

	/** Logs in as each demo user, checks what the client would see and gives each group's bookings and staff availability. */
	private static List<Long> checkDemoUsers() {
		List<Long> counts = new ArrayList<Long>();
		LocalDate today = new LocalDate();
		for (String[] demo : DEMOS) {
			assertEquals(demo[0], "loggedIn", logIn(demo[0], demo[0]));
			assertEquals(demo[1], call("bookingHome", "getUserGroupSetting", "booking_type"));
			Long group = (Long) Contexts.getSessionContext().get("userGroupId");
			assertEquals(demo[0], demo[0].equals("demoteacher") ? 1 : demo[0].equals("demoschool") ? 15 : 5,
					((List<?>) call("bookingHome", "getBookingResources")).size());
			if (demo[0].equals("demoteacher")) {
				assertEquals(5L, count("Business", group));
				assertTrue(demo[0], (Long) entityManager().createQuery("select count(b) from Booking b where b.startDate > :day and b.userGroup = :userGroup")
						.setParameter("day", today.minusDays(3)).setParameter("userGroup", group).getSingleResult() >= 50);
			} else {
				// Every day from 3 days ago to 7 days ahead must hold at least ten bookings.
				for (int n = -3; n < 8; n++) {
					assertTrue(demo[0] + " " + today.plusDays(n), bookings(group, today.plusDays(n)) >= 10);
				}
			}
			assertTrue(demo[0], count("StaffAvailability", group) >= 5);
			// Added in the order of DEMOS, booking count first, so two runs give lists that can be
			// compared.
			counts.add(count("Booking", group));
			counts.add(count("StaffAvailability", group));
			Container.endSession();
		}
		return counts;
	}

	@Test
	public void bootSchedulesDailyEventWhoseRunFillsTheDemoUsersOnce() throws Exception {
		Scheduler scheduler = Container.getScheduler();
		JobKey key = null;
		for (JobKey each : scheduler.getJobKeys(GroupMatcher.anyJobGroup())) {
			// If several jobs match the prefix, the last match is used.
			key = each.getName().startsWith("asyncEventProcessor.dailyEvent.") ? each : key;
		}
		assertNotNull("dailyEvent is not scheduled", key);
		Trigger cron = scheduler.getTriggersOfJob(key).get(0);
		assertEquals("0 0 0 * * ?", ((CronTrigger) cron).getCronExpression());
		// the cron would fire by itself at midnight: a run beside the test's would share the component
		scheduler.pauseTrigger(cron.getKey());
		try {
			runNow(key);
			List<Long> first = checkDemoUsers();
			runNow(key);
			// The second run must leave every count unchanged, so the demo users are filled only
			// once.
			assertEquals(first, checkDemoUsers());
		} finally {
			// Resumed even after a failure, so the shared scheduler keeps its midnight run.
			scheduler.resumeTrigger(cron.getKey());
		}
	}
}
