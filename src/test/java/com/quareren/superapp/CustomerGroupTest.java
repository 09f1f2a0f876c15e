/*
 * Tests the customerGroupHome component: selecting, updating and removing a group, and showing
 * that group lists, members and the editing selection stay within the logged-in user's group.
 * Groups and their customers are persisted directly through the test's entity manager and flushed,
 * then read back through container calls. The entity manager is cleared before the checks of what
 * the database holds.
 */
package com.quareren.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.persistence.NoResultException;

import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.security.Identity;
import org.junit.Test;

import com.quareren.superapp.dto.CustomerGroupDto;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.CustomerGroup;

public class CustomerGroupTest extends ContainerTest {

	/** A group of those new customers (first names), persisted as a class booking would leave it. */
	private static CustomerGroup group(String description, String... firstNames) {
		CustomerGroup group = new CustomerGroup();
		group.setDescription(description);
		// Starts with an empty set so members can be added; each member is a new customer,
		// persisted before the group that refers to it.
		group.setGroupCustomer(new HashSet<Customer>());
		for (String firstName : firstNames) {
			Customer customer = new Customer();
			customer.setFirstName(firstName);
			entityManager().persist(customer);
			group.getGroupCustomer().add(customer);
		}
		entityManager().persist(group);
		// Flushing lets the container calls that follow find these rows by query.
		entityManager().flush();
		return group;
	}

	private static List<String> describe(List<CustomerGroupDto> groups) {
		List<String> result = new ArrayList<String>();
		for (CustomerGroupDto dto : groups) {
			// Each group becomes "description:member count", for example "Piano:2".
			result.add(dto.getDescription() + ":" + dto.getTotalNumberOfCustomersInGroup());
		}
		return result;
	}

	private static List<String> firstNames(Object customers) {
		List<String> result = new ArrayList<String>();
		for (Customer customer : (List<Customer>) customers) {
			result.add(customer.getFirstName());
		}
		return result;
	}

	@Test
	public void customerGroupHomeSelectUpdateRemove() {
		signUpAndLogIn();
		CustomerGroup piano = group("Piano", "Ann", "Bob");
		CustomerGroup art = group("Art", "Cid");
		call("customerGroupHome", "setId", piano.getId());
		call("customerGroupHome", "select");
		CustomerGroup selected = (CustomerGroup) call("customerGroupHome", "getInstance");
		assertEquals("Piano", selected.getDescription());
		// The change made on the returned instance is what update stores, as the reload after
		// clearing shows.
		selected.setDescription("Piano duets");
		assertEquals("updated", call("customerGroupHome", "update"));

		call("customerGroupHome", "setId", art.getId());
		call("customerGroupHome", "select");
		// Removing the group leaves its member: the count below still finds the one customer.
		assertEquals("removed", call("customerGroupHome", "remove"));
		entityManager().clear();
		assertEquals("Piano duets", entityManager().find(CustomerGroup.class, piano.getId()).getDescription());
		assertNull(entityManager().find(CustomerGroup.class, art.getId()));
		assertEquals(1L, entityManager().createQuery("select count(c) from Customer c where c.firstName = 'Cid' and c.userGroup = :g")
				.setParameter("g", Contexts.getSessionContext().get("userGroupId")).getSingleResult());

		assertEquals("ok", call("customerGroupHome", "selectEditingCustomerGroup", piano.getId()));
		// The editing selection is put in the conversation context under editingCustomerGroup.
		assertEquals(piano.getId(), ((CustomerGroup) Contexts.getConversationContext().get("editingCustomerGroup")).getId());
	}

	@Test
	public void groupListsAndMembersAreThoseOfTheUserGroup() {
		signUpAndLogIn();
		CustomerGroup piano = group("Piano", "Bob", "Ann");
		group("Art", "Cid");
		group("", "Dan");
		// The group with an empty description and the one with no description and no members are
		// both left out, so only Art and Piano appear, in description order.
		group(null);
		assertEquals(Arrays.asList("Art:1", "Piano:2"), describe((List<CustomerGroupDto>) call("customerGroupHome", "allGroupDtoRefresh")));
		// Members come back sorted by first name, even though they were added in the other order.
		assertEquals(Arrays.asList("Ann", "Bob"), firstNames(call("customerGroupHome", "getAllCustomersInGroup", piano.getId())));

		Identity.instance().logout();
		// A second user has a user group of its own and sees only its own groups.
		signUpAndLogIn();
		group("Choir", "Eve");
		assertEquals(Arrays.asList("Choir:1"), describe((List<CustomerGroupDto>) call("customerGroupHome", "allGroupDtoRefresh")));
		// Another user group's members come back as an empty list, but selecting that group for
		// editing throws NoResultException.
		assertEquals(Arrays.asList(), firstNames(call("customerGroupHome", "getAllCustomersInGroup", piano.getId())));
		try {
			call("customerGroupHome", "selectEditingCustomerGroup", piano.getId());
			fail("another group's customer group was loaded");
		} catch (NoResultException expected) {
		}
	}
}
