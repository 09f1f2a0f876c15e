package com.quareren.superapp;

import org.jboss.seam.Container;
import org.jboss.seam.security.Identity;

import com.quareren.superapp.dto.AllCustomerDto;
import com.quareren.superapp.dto.CustomerDto;

/**
 * The host's part, as the Flex client would use the server: boots the components on the database,
 * signs a user up, logs in and calls a few components by name.
 */
public class Start {

	public static void main(String[] args) throws Exception {
		String user = args.length > 0 ? args[0] : "anna";
		Container.boot();
		System.out.println("applicationHome.getVersion: " + Container.call("applicationHome", "getVersion"));
		System.out.println("authenticator.createNewUser: " + Container.call("authenticator", "createNewUser", user, "secret1", user + "@example.org", true));
		Identity.instance().getCredentials().setUsername(user);
		Identity.instance().getCredentials().setPassword("secret1");
		System.out.println("identity.login: " + Identity.instance().login());
		System.out.println("bookingHome.setupUserSettings: " + Container.call("bookingHome", "setupUserSettings", "spa_booking_type", 15L, false, "",
				3L, "Room A\nRoom B\nRoom C", "Ann Lee\nBob Tan", "Cat Wu\nDan Ho", "Massage\nFacial", false));
		System.out.println("bookingHome.getUserGroupSetting(booking_type): " + Container.call("bookingHome", "getUserGroupSetting", "booking_type"));
		System.out.println("bookingHome.getTotalBookingResources: " + Container.call("bookingHome", "getTotalBookingResources", false, 0L));
		AllCustomerDto customers = (AllCustomerDto) Container.call("customerHome", "getAllCustomerDto", 0L);
		for (CustomerDto customer : customers.getCustomerDto()) {
			System.out.println("customerHome.getAllCustomerDto: " + customer.getFirstName() + " " + customer.getLastName());
		}
		Identity.instance().logout();
		// Hibernate Search's directory writer thread is not a daemon, so the JVM would not end by itself
		System.exit(0);
	}
}
