/*
 * Tests the customerHome component, plus some bookingHome calls, against a user signed up fresh in
 * each test. Customers are created through the container as the client does, then looked up or
 * counted with JPQL scoped to the session's user group id. Clearing the entity manager before a
 * check makes it read the database. The tests cover create, update and remove; single-property
 * saves; change-based customer lists; bulk creation from text; merging duplicates together with
 * their bookings and measurements; autocomplete; and measurements. Several tests log out and sign
 * up a second user to show that one user group cannot reach another's customers.
 */
package com.quareren.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.NoResultException;

import org.hibernate.validator.InvalidStateException;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.security.Identity;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;

import com.quareren.superapp.dto.AllCustomerDto;
import com.quareren.superapp.dto.CustomerDto;
import com.quareren.superapp.model.Booking;
import com.quareren.superapp.model.BookingResource;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.CustomerMeasurement;

public class CustomerTest extends ContainerTest {

	private static Long group() {
		// The logged-in user's group id, which is held in the session context after login.
		return (Long) Contexts.getSessionContext().get("userGroupId");
	}

	private static Customer customer(String first, String last) {
		// getSingleResult throws NoResultException when nothing matches and
		// NonUniqueResultException when more than one customer does.
		return (Customer) entityManager().createQuery("select c from Customer c where c.firstName = :f and c.lastName = :l and c.userGroup = :g")
				.setParameter("g", group()).setParameter("f", first).setParameter("l", last).getSingleResult();
	}

	/** A one-off booking of that customer, made as the client does through bookingHome.persistWithRelationships. */
	private static Long book(Customer customer) {
		// The room is named with the nanosecond clock so each booking gets a room of its own,
		// which lets the booking be found by room below.
		String name = "Room " + System.nanoTime();
		call("bookingHome", "createManyResource", name, -1L, false);
		BookingResource room = (BookingResource) entityManager().createQuery("select r from BookingResource r where r.bookingResource = :n and r.userGroup = :g")
				.setParameter("g", group()).setParameter("n", name).getSingleResult();
		Booking booking = new Booking();
		booking.setStartDate(new LocalDate(2024, 3, 4));
		booking.setStartTime(new LocalTime(10, 0));
		booking.setBookingResource(room);
		CustomerBooking customerBooking = new CustomerBooking();
		customerBooking.setBookingOrder(0L);
		customerBooking.setDurationMinutes(60L);
		booking.getCustomerBookingList().add(customerBooking);
		call("bookingHome", "setInstance", booking);
		CustomerDto dto = new CustomerDto();
		// With no customer, a new Kim Lo is described, and the merge test expects the booking call
		// to create it; the argument computed from customer == null is true only in that case.
		// Otherwise the existing customer is referred to by id.
		if (customer == null) {
			dto.setFirstName("Kim");
			dto.setLastName("Lo");
		} else {
			dto.setId(customer.getId());
		}
		assertEquals("ok", call("bookingHome", "persistWithRelationships", null, null, dto, null, null, false, false, customer == null, false, false,
				false, null, null, null));
		// Each fresh room holds exactly one booking, so a single result is expected.
		return (Long) entityManager().createQuery("select b.id from Booking b where b.bookingResource = :r").setParameter("r", room).getSingleResult();
	}

	private static long count(String jpql, Object... params) {
		javax.persistence.Query query = entityManager().createQuery(jpql);
		for (int i = 0; i < params.length; i++) {
			// Parameters are named :p1, :p2 and so on, in argument order.
			query.setParameter("p" + (i + 1), params[i]);
		}
		// Meant for count queries, whose single result is a Long.
		return (Long) query.getSingleResult();
	}

	private static List<String> names(AllCustomerDto all) {
		List<String> names = new ArrayList<String>();
		for (CustomerDto dto : all.getCustomerDto()) {
			names.add(dto.getFirstName() + " " + dto.getLastName());
		}
		return names;
	}

	@Test
	public void customerHomePersistSelectUpdateRemove() {
		signUpAndLogIn();
		Customer eve = new Customer();
		eve.setFirstName("Eve");
		eve.setLastName("Stone");
		call("customerHome", "setInstance", eve);
		assertEquals("persisted", call("customerHome", "persist"));
		Customer max = new Customer();
		max.setFirstName("Max");
		call("customerHome", "setInstance", max);
		assertEquals("persisted", call("customerHome", "persist"));
		// a customer without a first name is refused and nothing is stored
		Customer nameless = new Customer();
		// An empty first name is what triggers the refusal below.
		nameless.setFirstName("");
		call("customerHome", "setInstance", nameless);
		try {
			call("customerHome", "persist");
			fail("a customer without a first name was stored");
		} catch (InvalidStateException expected) {
		}
		// Still two: the refused customer left no row.
		assertEquals(2L, count("select count(c) from Customer c where c.userGroup = :p1", group()));
		// Clearing makes select load the customer afresh instead of reusing Eve's object.
		entityManager().clear();

		call("customerHome", "setId", eve.getId());
		call("customerHome", "select");
		Customer selected = (Customer) call("customerHome", "getInstance");
		assertEquals("Stone", selected.getLastName());
		// The change made on the selected instance is what update stores.
		selected.setLastName("Rock");
		assertEquals("updated", call("customerHome", "update"));
		entityManager().clear();
		assertEquals("Rock", entityManager().find(Customer.class, eve.getId()).getLastName());

		call("customerHome", "setId", max.getId());
		call("customerHome", "select");
		assertEquals("removed", call("customerHome", "remove"));
		// The removal takes effect at once, so find no longer returns the row.
		assertNull(entityManager().find(Customer.class, max.getId()));
		assertNotNull(entityManager().find(Customer.class, eve.getId()));
	}

	@Test
	public void saveImmediateChangesOnePropertyAndIgnoresAnUnknownOne() {
		signUpAndLogIn();
		// One customer per line, given as a first name and a last name.
		assertEquals("ok", call("customerHome", "createManyCustomer", "Ann Lee\nBob Tan"));
		Long ann = customer("Ann", "Lee").getId();
		assertEquals("ok", call("customerHome", "saveImmediate", ann, "firstName", "Eve"));
		// An unknown property name still answers "ok" and changes nothing.
		assertEquals("ok", call("customerHome", "saveImmediate", ann, "shoeSize", "42"));
		entityManager().clear();
		Customer stored = entityManager().find(Customer.class, ann);
		assertEquals("Eve Lee", stored.getFirstName() + " " + stored.getLastName());
		// The other customer created on the same call is left as it was.
		assertEquals("Bob", customer("Bob", "Tan").getFirstName());

		// another user group's customer is not changed
		Identity.instance().logout();
		signUpAndLogIn();
		try {
			// For another group's customer id, both the save and the editing selection behave as
			// if nothing was found.
			call("customerHome", "saveImmediate", ann, "firstName", "Max");
			fail("another group's customer was changed");
		} catch (NoResultException expected) {
		}
		try {
			call("customerHome", "selectEditingCustomer", ann);
			fail("another group's customer was loaded");
		} catch (NoResultException expected) {
		}
		entityManager().clear();
		// The first user's customer keeps the earlier change.
		assertEquals("Eve", entityManager().find(Customer.class, ann).getFirstName());
	}

	@Test
	public void getAllCustomerDtoGivesTheGroupsCustomersThenOnlyWhatChanged() throws Exception {
		signUpAndLogIn();
		assertEquals("ok", call("customerHome", "createManyCustomer", "Bob Tan\nAnn Lee"));
		// 0 as the since-time returns all of the group's customers, sorted by name although they
		// were created in the other order.
		AllCustomerDto all = (AllCustomerDto) call("customerHome", "getAllCustomerDto", 0L);
		assertEquals(Arrays.asList("Ann Lee", "Bob Tan"), names(all));
		// The pause makes the save below fall after the returned update time.
		Thread.sleep(5);
		call("customerHome", "saveImmediate", customer("Bob", "Tan").getId(), "phonePrimary", "555 0101");
		// Passing back the last update time returns only the customers changed since then, with
		// their new values.
		AllCustomerDto changed = (AllCustomerDto) call("customerHome", "getAllCustomerDto", all.getLastUpdateTime());
		assertEquals(Arrays.asList("Bob Tan"), names(changed));
		assertEquals("555 0101", changed.getCustomerDto().get(0).getPhonePrimary());

		Identity.instance().logout();
		signUpAndLogIn();
		assertEquals("ok", call("customerHome", "createManyCustomer", "Cid Wong"));
		// A second user group sees only its own customer.
		assertEquals(Arrays.asList("Cid Wong"), names((AllCustomerDto) call("customerHome", "getAllCustomerDto", 0L)));
	}

	@Test
	public void randomCustomerNumbersHaveSixDigits() {
		signUpAndLogIn();
		// Both components produce a six-digit number string.
		assertTrue(((String) call("customerHome", "generateRandomCustomerNumber")).matches("\\d{6}"));
		assertTrue(((String) call("bookingHome", "generateRandomCustomerNumber")).matches("\\d{6}"));
	}

	@Test
	public void createManyCustomerSkipsBlankLinesAndRefusesALineOfThreeNames() {
		signUpAndLogIn();
		// The blank line and the line of spaces are skipped, and a line with one name gives a
		// first name with an empty last name.
		assertEquals("ok", call("customerHome", "createManyCustomer", "Ann Lee\nBob Tan\n\n  \nCher"));
		assertEquals(3L, count("select count(c) from Customer c where c.userGroup = :p1", group()));
		assertEquals("", customer("Cher", "").getLastName());
		// "Mary Ann Lee" gives no first name, so the whole list is refused
		try {
			call("customerHome", "createManyCustomer", "Dan Ho\nMary Ann Lee");
			fail("a line of three names was stored");
		} catch (InvalidStateException expected) {
		}
		// The count is unchanged, so the valid first line of that list was not stored either.
		assertEquals(3L, count("select count(c) from Customer c where c.userGroup = :p1", group()));
	}

	@Test
	public void mergeAllDuplicateCustomersKeepsOneWithTheBookingsOfAll() {
		signUpAndLogIn();
		// Duplicates in another user group must survive the merge; the last check counts them.
		assertEquals("ok", call("customerHome", "createManyCustomer", "Ann Lee\nAnn Lee"));
		Long otherGroup = group();
		Identity.instance().logout();

		signUpAndLogIn();
		// Three Ann Lee entries that differ only in letter case; the lower-case query finds all
		// three, and the merge treats them as one customer, since two customers remain.
		assertEquals("ok", call("customerHome", "createManyCustomer", "Ann Lee\nann LEE\nAnn Lee\nBob Tan"));
		List<Customer> anns = entityManager().createQuery("select c from Customer c where lower(c.firstName) = 'ann' and c.userGroup = :g")
				.setParameter("g", group()).getResultList();
		// Each duplicate gets something to carry over: the first two get a booking each and the
		// third gets a measurement.
		Long first = book(anns.get(0));
		Long second = book(anns.get(1));
		CustomerMeasurement measurement = measurement("weighed");
		measurement.setCustomer(anns.get(2));
		entityManager().persist(measurement);
		// the client merges in a later request, whose persistence context loads the customers afresh
		entityManager().flush();
		entityManager().clear();
		assertEquals("ok", call("customerHome", "mergeAllDuplicateCustomers"));
		entityManager().clear();

		List<Customer> left = entityManager().createQuery("select c from Customer c where c.userGroup = :g order by c.firstName")
				.setParameter("g", group()).getResultList();
		// Three Anns become one; Bob sorts after Ann.
		assertEquals(2, left.size());
		assertEquals("Bob", left.get(1).getFirstName());
		Long kept = left.get(0).getId();
		// The kept customer now owns both bookings.
		assertEquals(2L, count("select count(cb) from CustomerBooking cb where cb.customer.id = :p1 and cb.booking.id in (:p2, :p3)", kept,
				first, second));
		assertEquals(Arrays.asList("weighed"), notes(kept));
		assertEquals(2L, count("select count(c) from Customer c where c.userGroup = :p1", otherGroup));
	}

	@Test
	public void mergeAllDuplicateCustomersMadeInTheDaySheetConversation() {
		signUpAndLogIn();
		// The day's bookings are loaded first, so the bookings and the merge below come after the
		// day sheet was opened in this session.
		call("bookingHome", "getDayBookings", new LocalDate(2024, 3, 4), 0L);
		// Each booking creates a new Kim Lo, which gives two duplicates.
		Long first = book(null);
		Long second = book(null);
		assertEquals("ok", call("customerHome", "mergeAllDuplicateCustomers"));
		entityManager().clear();
		// getSingleResult would throw if both copies were left.
		Long kept = customer("Kim", "Lo").getId();
		assertEquals(2L, count("select count(cb) from CustomerBooking cb where cb.customer.id = :p1 and cb.booking.id in (:p2, :p3)", kept,
				first, second));
	}

	@Test
	public void autocompleteCustomerFindsTheGroupsShownCustomersByFirstName() {
		signUpAndLogIn();
		// A matching customer in another user group, which autocomplete must not return.
		assertEquals("ok", call("customerHome", "createManyCustomer", "Anna Other"));
		Identity.instance().logout();

		signUpAndLogIn();
		assertEquals("ok", call("customerHome", "createManyCustomer", "Ann Lee\nandy Ho\nBob Tan\nDan Anders\nAnton Hidden"));
		// The hidden customer matches "an" but is left out.
		call("customerHome", "saveImmediate", customer("Anton", "Hidden").getId(), "hiddenCustomer", true);
		// Matching is on the start of the first name regardless of case: Dan Anders matches only
		// by last name and is not found.
		assertEquals("ok", call("bookingHome", "autocompleteCustomer", "an"));
		List<String> found = new ArrayList<String>();
		// The results are placed in the event context, not returned.
		for (Customer each : (List<Customer>) Contexts.getEventContext().get("autocompleteCustomers")) {
			found.add(each.getFirstName());
		}
		assertEquals(Arrays.asList("Ann", "andy"), found);
	}

	private static CustomerMeasurement measurement(String note) {
		CustomerMeasurement measurement = new CustomerMeasurement();
		measurement.setDateOfMeasurement(new LocalDate(2024, 3, 4));
		measurement.setWeightKg(new BigDecimal("61.5"));
		measurement.setNote(note);
		return measurement;
	}

	private static List<String> notes(Long customerId) {
		// Notes are sorted alphabetically, which is why the tests prefix them with a, b and c.
		return entityManager().createQuery("select m.note from CustomerMeasurement m where m.customer.id = :c order by m.note")
				.setParameter("c", customerId).getResultList();
	}

	@Test
	public void measurementsOfTheEditingCustomerThroughCustomerHome() {
		signUpAndLogIn();
		assertEquals("ok", call("customerHome", "createManyCustomer", "Ann Lee\nBob Tan"));
		Long bob = customer("Bob", "Tan").getId();
		// Puts the customer in the conversation as editingCustomer; the measurement calls below
		// work on that customer.
		assertEquals("ok", call("customerHome", "selectEditingCustomer", bob));
		assertEquals(bob, ((Customer) Contexts.getConversationContext().get("editingCustomer")).getId());
		CustomerMeasurement first = (CustomerMeasurement) call("customerHome", "newCustomerMeasurement", measurement("a first"));
		CustomerMeasurement second = (CustomerMeasurement) call("customerHome", "newCustomerMeasurement", measurement("b second"));
		// The stored measurement comes back with its id set.
		assertNotNull(first.getId());
		assertEquals(Arrays.asList("a first", "b second"), notes(bob));
		second.setNote("c changed");
		assertEquals("ok", call("customerHome", "updateCustomerMeasurement", second));
		assertEquals("ok", call("customerHome", "deleteCustomerMeasurement", first.getId()));
		assertEquals(Arrays.asList("c changed"), notes(bob));
		// The conversation's customer is kept in step and has one measurement left.
		assertEquals(1, ((Customer) Contexts.getConversationContext().get("editingCustomer")).getMeasurementList().size());
		// a measurement without its required note is refused and nothing is stored
		try {
			// Without the required note the measurement is refused, and the list of notes stays as
			// it was.
			call("customerHome", "newCustomerMeasurement", measurement(null));
			fail("a measurement without a note was stored");
		} catch (RuntimeException expected) {
		}
		assertEquals(Arrays.asList("c changed"), notes(bob));
	}

	@Test
	public void measurementsOfTheSelectedBookingsCustomerThroughBookingHome() {
		signUpAndLogIn();
		assertEquals("ok", call("customerHome", "createManyCustomer", "Ann Lee\nBob Tan"));
		Customer ann = customer("Ann", "Lee");
		Long booking = book(ann);
		// selectBooking takes an int, so the id is narrowed; the measurement calls then attach to
		// the selected booking's customer only, and Bob gets none.
		assertEquals("ok", call("bookingHome", "selectBooking", booking.intValue()));
		CustomerMeasurement first = (CustomerMeasurement) call("bookingHome", "newCustomerMeasurement", measurement("a first"));
		CustomerMeasurement second = (CustomerMeasurement) call("bookingHome", "newCustomerMeasurement", measurement("b second"));
		second.setNote("c changed");
		assertEquals("ok", call("bookingHome", "updateCustomerMeasurement", second));
		assertEquals("ok", call("bookingHome", "deleteCustomerMeasurement", first.getId()));
		assertEquals(Arrays.asList("c changed"), notes(ann.getId()));
		assertEquals(Arrays.asList(), notes(customer("Bob", "Tan").getId()));
	}
}
