/*
 * Checks sign-up, log-in and access rules through the authenticator component and the Seam
 * identity. Sign-up stores a lower-cased user with a group of the same name, log-in fills session
 * values and counts failed tries, and some components refuse calls until someone is logged in.
 */
package com.quareren.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.security.Identity;
import org.junit.Test;

import com.quareren.superapp.model.BookingUser;
import com.quareren.superapp.model.UserGroup;

public class AuthenticatorTest extends ContainerTest {

	/**
	 * Matches the stored name exactly, so callers pass the lower-cased form; getSingleResult
	 * throws when no user or more than one matches.
	 */
	private static BookingUser user(String name) {
		return (BookingUser) entityManager().createQuery("select u from BookingUser u where u.userName = :name")
				.setParameter("name", name).getSingleResult();
	}

	@Test
	public void signUpStoresUserAndGroupAndRefusesShortOrTakenNames() {
		// The nanoTime suffix keeps the name unused across runs on the same database, and the
		// capital A checks that it is stored lower-cased.
		String name = "Anna" + System.nanoTime();
		assertEquals("ok", call("authenticator", "createNewUser", name, "secret1", "anna@example.org", true));
		BookingUser user = user(name.toLowerCase());
		assertEquals("anna@example.org", user.getEmailAddress());
		assertEquals(name.toLowerCase(), entityManager().find(UserGroup.class, user.getInGroup()).getGroupName());

		// A three-character name is refused, and so is the same name in upper case, as names
		// compare after lower-casing; the count below shows no second row was stored.
		assertEquals("fail", call("authenticator", "createNewUser", "abc", "secret1", "abc@example.org", false));
		assertEquals("fail", call("authenticator", "createNewUser", name.toUpperCase(), "other", "b@example.org", false));
		assertEquals(1L, entityManager().createQuery("select count(u) from BookingUser u where u.userName = :name")
				.setParameter("name", name.toLowerCase()).getSingleResult());
	}

	@Test
	public void logInFillsTheSessionAndAWrongPasswordCountsAttempts() {
		String name = signUpAndLogIn();
		assertTrue(Identity.instance().isLoggedIn());
		// The stored password is not the plain text.
		assertFalse(user(name).getUserPassword().contains("secret1"));
		UserGroup group = entityManager().find(UserGroup.class, user(name).getInGroup());
		assertEquals(group.getId(), Contexts.getSessionContext().get("userGroupId"));
		assertEquals(user(name).getId(), Contexts.getSessionContext().get("customerId"));
		// The user is not staff, so staffId holds -1.
		assertEquals(-1L, Contexts.getSessionContext().get("staffId"));
		assertNotNull(Contexts.getSessionContext().get("browserSessionId"));
		assertEquals(group.getPaidUserGroup(), Contexts.getSessionContext().get("paidUserGroup"));

		Identity.instance().logout();
		assertFalse(Identity.instance().isLoggedIn());
		assertNull(Contexts.getSessionContext().get("userGroupId"));

		// Each wrong password returns null and adds one to loginAttempts, giving 2 after these two
		// tries.
		assertNull(logIn(name, "wrong"));
		assertNull(logIn(name, "wrong"));
		assertFalse(Identity.instance().isLoggedIn());
		assertEquals(Long.valueOf(2L), user(name).getLoginAttempts());
		assertNull(logIn("nobody" + System.nanoTime(), "secret1"));
		// The upper-case name still logs in because it is matched in lower case.
		assertEquals("loggedIn", logIn(name.toUpperCase(), "secret1"));
		// a password stored before passwords were hashed still logs in
		user(name).setUserPassword("secret1");
		// flush writes the plain password to the database before login reads it.
		entityManager().flush();
		assertEquals("loggedIn", logIn(name, "secret1"));
	}

	@Test
	public void restrictedComponentsAreRefusedBeforeLogIn() {
		Object[][] calls = { { "bookingHome", "getUserGroupSetting", "booking_type" }, { "customerHome", "getAllCustomerDto", 0L },
				{ "customerQuery", "getResultList" } };
		for (Object[] each : calls) {
			try {
				// Elements after the component and method names become the arguments, none for
				// customerQuery.
				call((String) each[0], (String) each[1], java.util.Arrays.copyOfRange(each, 2, each.length));
				// fail throws an AssertionError, which the SecurityException catch does not
				// swallow.
				fail(each[0] + " answered before login");
			} catch (SecurityException expected) {
			}
		}
		signUpAndLogIn();
		assertNotNull(call("customerQuery", "getResultList"));
	}
}
