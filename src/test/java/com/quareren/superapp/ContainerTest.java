package com.quareren.superapp;

import static org.junit.Assert.assertEquals;

import javax.persistence.EntityManager;

import org.jboss.seam.Container;
import org.jboss.seam.security.Identity;
import org.junit.After;
import org.junit.BeforeClass;

/**
 * Boots the container on PostgreSQL once; each test signs up its own user, so its user group is its own.
 */
public abstract class ContainerTest {

	/**
	 * Keeps two sign-ups within the same millisecond apart.
	 */
	private static long users;

	@BeforeClass
	public static void boot() {
		Container.boot();
	}

	@After
	public void endSession() {
		// Ends the session after every test, so the next test's login starts without the previous
		// user group.
		Container.endSession();
	}

	/** Signs a new user up and logs in, as the client does, and returns the user's name. */
	protected static String signUpAndLogIn() {
		// Milliseconds in base 36 plus a running count, e.g. 36 ms and count 0 gives "user100".
		String user = "user" + Long.toString(System.currentTimeMillis(), 36) + (users++);
		assertEquals("ok", call("authenticator", "createNewUser", user, "secret1", user + "@example.org", true));
		assertEquals("loggedIn", logIn(user, "secret1"));
		return user;
	}

	protected static String logIn(String user, String password) {
		Identity.instance().getCredentials().setUsername(user);
		Identity.instance().getCredentials().setPassword(password);
		return Identity.instance().login();
	}

	/** Calls a component by name, through the container, with the arguments the client sends. */
	protected static Object call(String component, String method, Object... args) {
		return Container.call(component, method, args);
	}

	protected static EntityManager entityManager() {
		return Container.entityManager();
	}
}
