/*
 * Checks the business and class components: bulk creation from newline-separated names, listing,
 * search, selection by id and update, and that a second signed-up user's group sees none of the
 * first group's records. Resources load per business, or with -1 for none, and deleted ones are
 * left out.
 */
package com.quareren.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.NoResultException;

import org.jboss.seam.Container;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.framework.EntityHome;
import org.junit.Test;

import com.quareren.superapp.dto.BusinessDto;
import com.quareren.superapp.dto.ClassTreatmentDto;
import com.quareren.superapp.model.BookingResource;
import com.quareren.superapp.model.Business;
import com.quareren.superapp.model.ClassTreatment;

public class BusinessAndClassTest extends ContainerTest {

	/**
	 * Casts the named component to EntityHome so a test can set its id and read the loaded
	 * instance.
	 */
	private static EntityHome<?> home(String name) {
		return (EntityHome<?>) Container.component(name);
	}

	@SuppressWarnings("unchecked")
	private static List<BusinessDto> businesses() {
		return (List<BusinessDto>) call("businessHome", "loadAllBusinessDto");
	}

	@SuppressWarnings("unchecked")
	private static List<String> autocomplete(String typed) {
		// autocompleteBusiness answers "ok" and leaves its matches in the event context under the
		// same name, read straight after the call.
		assertEquals("ok", call("businessHome", "autocompleteBusiness", typed));
		List<String> names = new ArrayList<String>();
		for (Business business : (List<Business>) Contexts.getEventContext().get("autocompleteBusiness")) {
			names.add(business.getBusinessName());
		}
		return names;
	}

	@SuppressWarnings("unchecked")
	private static List<String> resources(Long businessId) {
		List<String> names = new ArrayList<String>();
		for (BookingResource resource : (List<BookingResource>) call("businessHome", "loadResourceByBusiness", businessId)) {
			// Collects short names in the order the component returns them.
			names.add(resource.getBookingResourceShort());
		}
		return names;
	}

	@SuppressWarnings("unchecked")
	private static List<ClassTreatmentDto> classes() {
		return (List<ClassTreatmentDto>) call("classTreatmentHome", "getAllClassTreatmentDto");
	}

	@Test
	public void businessesAreCreatedFoundSelectedAndUpdated() {
		signUpAndLogIn();
		// Blank lines are skipped and names trimmed, so "  South " is stored as South and three
		// businesses come back sorted by name.
		assertEquals("ok", call("businessHome", "createMany", "North\n\n  South \nNorway"));
		List<BusinessDto> all = businesses();
		assertEquals("North Norway South", all.get(0).getBusinessName() + " " + all.get(1).getBusinessName() + " " + all.get(2).getBusinessName());
		assertEquals(3, all.size());
		// Matching ignores case: "sOU" finds South, and "x" finds nothing.
		assertEquals(Arrays.asList("North", "Norway"), autocomplete("No"));
		assertEquals(Arrays.asList("South"), autocomplete("sOU"));
		assertTrue(autocomplete("x").isEmpty());

		Long north = all.get(0).getId();
		// The id is set on the home before select loads that instance; the test then edits the
		// managed entity and update stores it.
		home("businessHome").setId(north);
		call("businessHome", "select");
		Business business = (Business) home("businessHome").getInstance();
		assertEquals("North", business.getBusinessName());
		business.setBusinessName("Northside");
		assertEquals("updated", call("businessHome", "update"));
		assertEquals("Northside", businesses().get(0).getBusinessName());
		assertEquals("ok", call("businessHome", "selectEditingBusiness", north));
		// selectEditingBusiness puts the loaded business into the conversation context as
		// editingBusiness.
		assertEquals("Northside", ((Business) Contexts.getConversationContext().get("editingBusiness")).getBusinessName());

		// A second sign-up logs in as a new user in a new group, which sees none of the first
		// group's businesses.
		signUpAndLogIn();
		assertTrue(businesses().isEmpty());
		assertTrue(autocomplete("No").isEmpty());
		try {
			// Loading another group's id raises NoResultException; fail's AssertionError is not
			// caught by that catch.
			call("businessHome", "selectEditingBusiness", north);
			fail("another group's business was loaded");
		} catch (NoResultException expected) {
		}
	}

	@Test
	public void resourcesAreLoadedByBusinessOrWithoutOne() {
		signUpAndLogIn();
		call("businessHome", "createMany", "North\nSouth");
		Long north = businesses().get(0).getId();
		Long south = businesses().get(1).getId();
		// Rooms given out of order come back sorted by short name; -1 creates Hall without a
		// business.
		assertEquals("ok", call("bookingHome", "createManyResource", "Room 2\nRoom 1\nRoom 3", north, true));
		assertEquals("ok", call("bookingHome", "createManyResource", "Hall", -1L, false));
		assertEquals(Arrays.asList("Room 1", "Room 2", "Room 3"), resources(north));
		assertEquals(Arrays.asList("Hall"), resources(-1L));
		assertTrue(resources(south).isEmpty());

		// a deleted room is left out (marked here: bookingHome.deleteBookingResource is job J5's)
		BookingResource room3 = (BookingResource) entityManager().createQuery("select r from BookingResource r where r.bookingResource = 'Room 3' and r.inBusiness.id = :north")
				.setParameter("north", north).getSingleResult();
		// The flag is set on the managed entity and flushed so the next query sees it.
		room3.setDeletedResource(true);
		entityManager().flush();
		assertEquals(Arrays.asList("Room 1", "Room 2"), resources(north));
	}

	@Test
	public void classesAreCreatedListedSelectedAndUpdated() {
		signUpAndLogIn();
		// The blank middle line is skipped and "Facial " trimmed, so two classes come back, Facial
		// before Massage.
		assertEquals("ok", call("classTreatmentHome", "createMany", "Massage\n \nFacial "));
		List<ClassTreatmentDto> all = classes();
		assertEquals(2, all.size());
		assertEquals("Facial", all.get(0).getClassTreatmentName());
		assertEquals("Massage", all.get(1).getClassTreatmentName());

		Long facial = all.get(0).getId();
		home("classTreatmentHome").setId(facial);
		call("classTreatmentHome", "select");
		ClassTreatment classTreatment = (ClassTreatment) home("classTreatmentHome").getInstance();
		assertEquals("Facial", classTreatment.getClassTreatmentName());
		classTreatment.setCourseCode("F1");
		classTreatment.setPricePerHour(new BigDecimal("40.00"));
		assertEquals("updated", call("classTreatmentHome", "update"));
		ClassTreatmentDto stored = classes().get(0);
		assertEquals(facial, stored.getId());
		assertEquals("F1", stored.getCourseCode());
		// Setting the course code gives the DTO the same class code, F1.
		assertEquals("F1", stored.getClassCode());
		assertEquals(new BigDecimal("40.00"), stored.getPricePerHour());

		assertEquals("ok", call("classTreatmentHome", "selectEditingBusiness", facial));
		assertEquals("Facial", ((ClassTreatment) Contexts.getConversationContext().get("editingClassTreatment")).getClassTreatmentName());

		signUpAndLogIn();
		assertTrue(classes().isEmpty());
		try {
			// As with businesses, another group's class id is not found.
			call("classTreatmentHome", "selectEditingBusiness", facial);
			fail("another group's class was loaded");
		} catch (NoResultException expected) {
		}
	}
}
