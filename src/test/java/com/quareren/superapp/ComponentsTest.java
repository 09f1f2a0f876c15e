/*
 * Checks that each @Name component in the service package can be reached through the container.
 * Each component gets one cheap call. Restricted components must refuse that call before login,
 * and after login each call must either succeed or fail only inside the called method. The
 * component set is read from the compiled classes on disk and must equal the set the call table
 * covers, so a component without a call entry fails the test. The test ends by checking the
 * startup wiring between the two async components and the daily cron job they schedule.
 */
package com.quareren.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.jboss.seam.Container;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.security.Restrict;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.impl.matchers.GroupMatcher;

import com.quareren.superapp.service.AsyncEventHome;

public class ComponentsTest extends ContainerTest {

	/**
	 * Empty arguments for the trailing array parameters of the query components' find calls.
	 */
	private static final Object[] NONE = {};

	/** A cheap call each component takes, through the container, so its @In fields are injected. */
	private static final Object[][] CALLS = {
			{ "applicationHome", "getVersion" },
			{ "authenticator", "createNewUser", "abc", "secret1", "abc@example.org", false },
			{ "bookingHome", "getUserGroupSetting", "booking_type" },
			{ "bookingHomeShared", "getStaff", -1L },
			{ "businessHome", "loadAllBusinessDto" },
			{ "classTreatmentHome", "getAllClassTreatmentDto" },
			{ "customerGroupHome", "allGroupDtoRefresh" },
			{ "customerHome", "getAllCustomerDto", 0L },
			{ "staffHome", "getAllStaffDto" },
			{ "customerQuery", "getResultList" },
			{ "businessQuery", "getResultList" },
			{ "businessQueryAll", "getResultList" },
			{ "classTreatmentQuery", "getResultList" },
			{ "customerGroupQuery", "getResultList" },
			{ "strikeoutQuery", "getResultList" },
			{ "tableBookingQuery", "find", dates(), 0, 10, NONE, NONE },
			{ "teacherBookingQuery", "find", new HashMap<String, Object>(), 0, 10, NONE, NONE },
			{ "classBookingQuery", "find", new HashMap<String, Object>(), 0, 10, NONE, NONE },
			{ "classQuery", "find", new HashMap<String, Object>(), 0, 10, NONE, NONE },
			{ "customerBookingQuery", "find", new HashMap<String, Object>(), null, 0, 10, NONE, NONE },
			{ "customerQueryFiltered", "find", new HashMap<String, Object>(), 0, 10, NONE, NONE },
			{ "customerReceiptQuery", "find", new HashMap<String, Object>(), 0, 10, NONE, NONE },
			{ "financialQuery", "find", new HashMap<String, Object>(), 0, 10, NONE, NONE },
			{ "reportCustomerNeedRebookingQuery", "find", new HashMap<String, Object>(), 0, 10, NONE, NONE } };

	private static HashMap<String, Object> dates() {
		// A start and end date written as text; tableBookingQuery gets this filter, while the
		// other find calls get an empty map.
		HashMap<String, Object> filter = new HashMap<String, Object>();
		filter.put("startDate", "01-03-2024");
		filter.put("endDate", "07-03-2024");
		return filter;
	}

	/** The @Name classes of the service package, by component name. */
	private static Map<String, Class<?>> components() throws Exception {
		Map<String, Class<?>> components = new HashMap<String, Class<?>>();
		// Service classes are listed from the directory that a known service class was loaded
		// from, which assumes the compiled classes sit in a directory.
		File dir = new File(new File(AsyncEventHome.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
				"com/quareren/superapp/service");
		for (String file : dir.list()) {
			// Skips nested and anonymous classes, whose file names contain "$", and every file
			// that is not a class file.
			if (file.endsWith(".class") && !file.contains("$")) {
				Class<?> type = Class.forName("com.quareren.superapp.service." + file.replace(".class", ""));
				if (type.isAnnotationPresent(Name.class)) {
					// Keyed by the @Name value, which is the name the container calls the
					// component by.
					components.put(type.getAnnotation(Name.class).value(), type);
				}
			}
		}
		return components;
	}

	private static Object call(Object[] each) {
		// A table row holds the component, then the method, then the arguments.
		return call((String) each[0], (String) each[1], Arrays.copyOfRange(each, 2, each.length));
	}

	/**
	 * True when the exception's stack trace passed through that method of that class, meaning the
	 * call got past creation and injection into the component's own code.
	 */
	private static boolean entered(Throwable e, Class<?> type, String method) {
		for (StackTraceElement frame : e.getStackTrace()) {
			if (frame.getClassName().equals(type.getName()) && frame.getMethodName().equals(method)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void everyComponentIsCreatedAndInjectedAfterLogInAndRestrictedOnesRefusedBefore() throws Exception {
		Map<String, Class<?>> components = components();
		// The two async components have no row in the table; they count as covered here and are
		// checked at the end.
		TreeSet<String> covered = new TreeSet<String>(Arrays.asList("asyncEventHome", "asyncEventProcessor"));
		for (Object[] each : CALLS) {
			covered.add((String) each[0]);
		}
		// Fails both when a component has no call and when a call names something that is not a
		// service component.
		assertEquals(new TreeSet<String>(components.keySet()), covered);

		for (Object[] each : CALLS) {
			// Only components with @Restrict on the class are called before login; the others are
			// skipped here.
			if (components.get(each[0]).isAnnotationPresent(Restrict.class)) {
				try {
					call(each);
					fail(each[0] + " answered before login");
				} catch (SecurityException expected) {
				}
			}
		}

		signUpAndLogIn();
		for (Object[] each : CALLS) {
			try {
				call(each);
			} catch (RuntimeException e) {
				// a fault inside the method's own body (the jobs' tests try those) still shows it was created and injected
				if (!entered(e, components.get(each[0]), (String) each[1])) {
					throw new AssertionError(each[0] + "." + each[1] + ": " + e, e);
				}
			}
		}

		// at boot asyncEventHome (@Startup) got asyncEventProcessor and scheduled its dailyEvent with the cron
		Field processor = AsyncEventHome.class.getDeclaredField("asyncEventProcessor");
		// The field is private, so reflection is needed to read what was injected.
		processor.setAccessible(true);
		assertSame(Container.component("asyncEventProcessor"), processor.get(Container.component("asyncEventHome")));
		boolean scheduled = false;
		for (JobKey job : Container.getScheduler().getJobKeys(GroupMatcher.anyJobGroup())) {
			// Job names start with the component and method and then carry more text, so they are
			// matched by prefix.
			if (job.getName().startsWith("asyncEventProcessor.dailyEvent.")) {
				CronTrigger trigger = (CronTrigger) Container.getScheduler().getTriggersOfJob(job).get(0);
				// The job's first trigger must hold the Quartz expression for every day at
				// midnight; if several jobs matched, the last one checked decides.
				scheduled = "0 0 0 * * ?".equals(trigger.getCronExpression());
			}
		}
		assertTrue(scheduled);
	}
}
