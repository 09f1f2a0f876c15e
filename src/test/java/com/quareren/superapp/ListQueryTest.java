/*
 * Builds a whole school through the service components, then checks the Seam list queries against
 * it. Each query shows only rows of the session's user group and pages with setFirstResult and
 * setMaxResults. strikeoutQuery narrows by whichever properties of the exampleStrikeout component
 * are set. PagedGridTest also uses school() and relies on its order: customers by first name,
 * bookings by start date, and booking i dated today plus i+1 days.
 */
package com.quareren.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jboss.seam.Container;
import org.jboss.seam.contexts.Contexts;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;

import com.quareren.superapp.dto.BusinessDto;
import com.quareren.superapp.dto.ClassTreatmentDto;
import com.quareren.superapp.dto.CustomerDto;
import com.quareren.superapp.dto.CustomerGroupDto;
import com.quareren.superapp.dto.ReceiptDto;
import com.quareren.superapp.dto.StaffDto;
import com.quareren.superapp.dto.StrikeoutQueryDto;
import com.quareren.superapp.model.AbstractEntityParent;
import com.quareren.superapp.model.Booking;
import com.quareren.superapp.model.BookingResource;
import com.quareren.superapp.model.Business;
import com.quareren.superapp.model.ClassTreatment;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.CustomerGroup;
import com.quareren.superapp.model.CustomerReceipt;
import com.quareren.superapp.model.CustomerReceiptItem;
import com.quareren.superapp.model.FinancialPaymentFromCustomer;
import com.quareren.superapp.model.FinancialPaymentItem;
import com.quareren.superapp.model.Staff;
import com.quareren.superapp.model.Strikeout;
import com.quareren.superapp.service.BookingHome;

public class ListQueryTest extends ContainerTest {

	/** What school() made for the logged-in user (lists ordered by name; bookings by date). */
	static class School {
		/**
		 * Read from the session context so tests can compare each row's user group with it.
		 */
		Long userGroupId;
		Long staffId;
		/**
		 * Taken when the School is made; every booking, receipt and payment date is counted from
		 * it.
		 */
		LocalDate today = new LocalDate();
		List<Customer> customers;
		List<Business> businesses;
		List<CustomerBooking> bookings;
	}

	/**
	 * Signs a user up and sets up a school: room, teacher Tina, customers Ann, Bob, Cid, businesses and classes;
	 * five bookings on the next five days for Ann, Bob, Cid (in the "Evening group"), Ann, Ann with class codes
	 * K0..K4; the first two struck out (Ann no-show, Bob late); receipts 101 (Ann) and 102 (Bob); payments from
	 * Ann (today) and Bob (in ten days).
	 */
	static School school() {
		signUpAndLogIn();
		School school = new School();
		school.userGroupId = (Long) Contexts.getSessionContext().get("userGroupId");
		// Runs before the booking loop, which takes the group's first BookingResource and first
		// Staff by id.
		call("bookingHome", "setupUserSettings", "normal_school_booking_type", 15L, false, "", 1L, "Room A", "Tina Teach", "", "", false);
		// Each line of the text is one first and last name, giving three customers.
		assertEquals("ok", call("customerHome", "createManyCustomer", "Ann Able\nBob Bell\nCid Cole"));
		assertEquals("ok", call("businessHome", "createMany", "Biz One\nBiz Two"));
		assertEquals("ok", call("classTreatmentHome", "createMany", "Art\nMaths"));
		// Ordered by first name, so indices 0, 1 and 2 are Ann, Bob and Cid, which who below
		// relies on.
		school.customers = mine(school, "Customer", "firstName");
		school.businesses = mine(school, "Business", "businessName");
		List<ClassTreatment> classes = mine(school, "ClassTreatment", "classTreatmentName");
		StaffDto teacher = new StaffDto();
		teacher.setId(school.staffId = ListQueryTest.<Staff> mine(school, "Staff", "id").get(0).getId());
		// Customer index per booking: Ann, Bob, Cid, Ann, Ann, so Ann holds bookings 0, 3 and 4.
		int[] who = { 0, 1, 2, 0, 0 };
		for (int i = 0; i < who.length; i++) {
			Booking booking = new Booking();
			booking.setStartDate(school.today.plusDays(i + 1));
			booking.setStartTime(new LocalTime(10, 0));
			booking.setBookingResource(ListQueryTest.<BookingResource> mine(school, "BookingResource", "id").get(0));
			CustomerBooking customerBooking = new CustomerBooking();
			customerBooking.setBookingOrder(0L);
			customerBooking.setDurationMinutes(60L);
			booking.getCustomerBookingList().add(customerBooking);
			((BookingHome) Container.component("bookingHome")).setInstance(booking);
			CustomerDto customer = new CustomerDto();
			customer.setId(school.customers.get(who[i]).getId());
			customer.setFirstName(school.customers.get(who[i]).getFirstName());
			BusinessDto business = new BusinessDto();
			// i % 2 alternates: bookings 0, 2 and 4 get Biz One and Art, bookings 1 and 3 get Biz
			// Two and Maths.
			business.setId(school.businesses.get(i % 2).getId());
			ClassTreatmentDto classTreatment = new ClassTreatmentDto();
			classTreatment.setId(classes.get(i % 2).getId());
			classTreatment.setClassCode("K" + i);
			CustomerGroupDto group = null;
			// Only booking 2 carries a group, and the group flag passed below is true only for it.
			if (i == 2) {
				group = new CustomerGroupDto();
				group.setDescription("Evening group");
				group.getGroupCustomers().add(customer);
			}
			assertEquals("ok", call("bookingHome", "persistWithRelationships", business, classTreatment, customer, group, teacher,
					false, false, false, group != null, false, false, null, null, null));
		}
		// Ordered by start date, so index i is the booking made in pass i, dated today plus i+1
		// days.
		school.bookings = entityManager().createQuery("select cb from CustomerBooking cb join fetch cb.booking left join fetch cb.repeating where cb.userGroup = :g order by cb.booking.startDate")
				.setParameter("g", school.userGroupId).getResultList();
		// Strikes out bookings 0 and 1: i == 0 marks Ann's as a no-show, i == 1 Bob's as late.
		for (int i = 0; i < 2; i++) {
			assertEquals("ok", call("bookingHome", "selectBooking", school.bookings.get(i).getBooking().getId().intValue()));
			Strikeout strikeout = new Strikeout();
			strikeout.setCustomerNoShow(i == 0);
			strikeout.setCustomerLateForBooking(i == 1);
			strikeout.setCustomer(school.customers.get(i));
			assertEquals("ok", call("bookingHome", "strikeOut", strikeout));
		}
		entityManager().clear(); // as a new request would: the bookings made above come back with their collections
		for (int i = 0; i < 2; i++) {
			CustomerReceipt receipt = new CustomerReceipt();
			// Receipt 101 goes to Ann and 102 to Bob, each with one item, on booking 3 or booking
			// 4.
			receipt.setReceiptNumber(101L + i);
			receipt.setTotalPrice(new BigDecimal("50.00"));
			receipt.setReceiptDto(new ReceiptDto());
			receipt.getReceiptDto().setCustomerId(school.customers.get(i).getId());
			CustomerReceiptItem item = new CustomerReceiptItem();
			item.setCustomerBookingId(school.bookings.get(3 + i).getId());
			receipt.setCustomerReceiptItems(new ArrayList<CustomerReceiptItem>(Arrays.asList(item)));
			assertEquals("ok", call("customerHome", "saveCustomerReceipt", receipt));
			FinancialPaymentFromCustomer payment = new FinancialPaymentFromCustomer();
			payment.setCustomerId(school.customers.get(i).getId());
			payment.setAmount(new BigDecimal("30.00"));
			// 10 * i starts Ann's payment period today and Bob's ten days out, which
			// PagedGridTest's date filter tells apart.
			payment.setPaymentPeriodStartDate(school.today.plusDays(10 * i));
			payment.setPaymentItem(new ArrayList<FinancialPaymentItem>());
			assertEquals("ok", call("bookingHome", "saveFinancialPaymentFromCustomer", payment));
		}
		return school;
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> mine(School school, String entity, String order) {
		// entity and order are joined into the query text, so they must be an entity name and one
		// of its properties; only the group is bound as a parameter.
		return entityManager().createQuery("select e from " + entity + " e where e.userGroup = :g order by e." + order)
				.setParameter("g", school.userGroupId).getResultList();
	}

	/**
	 * Runs getResultList on the named query component, with whatever paging or example it
	 * currently holds.
	 */
	private static List<?> list(String query) {
		return (List<?>) call(query, "getResultList");
	}

	/**
	 * A set, so row order and duplicate names do not affect the comparisons.
	 */
	private static Set<String> firstNames(List<?> customers) {
		Set<String> names = new HashSet<String>();
		for (Object customer : customers) {
			names.add(((Customer) customer).getFirstName());
		}
		return names;
	}

	@Test
	public void listsHoldOnlyTheSessionUserGroupsRows() {
		// A first school in its own session gives the lists rows they must leave out; only the
		// second school's rows may appear.
		school();
		Container.endSession();
		School school = school();
		// Every row of these lists must belong to the second school's user group.
		for (String query : new String[] { "customerQuery", "businessQuery", "businessQueryAll", "classTreatmentQuery", "customerGroupQuery" }) {
			for (Object row : list(query)) {
				assertEquals(query, school.userGroupId, ((AbstractEntityParent) row).getUserGroup());
			}
		}
		assertEquals(new HashSet<String>(Arrays.asList("Ann", "Bob", "Cid")), firstNames(list("customerQuery")));
		assertEquals(2, list("businessQuery").size());
		assertEquals(2, list("businessQueryAll").size());
		assertEquals(2, list("classTreatmentQuery").size());
		// only the group with a description, of the five the bookings made
		List<?> groups = list("customerGroupQuery");
		assertEquals(1, groups.size());
		assertEquals("Evening group", ((CustomerGroup) groups.get(0)).getDescription());
		// strikeoutQuery rows are arrays: the strikeout first, then the start date of its booking.
		List<?> strikeouts = list("strikeoutQuery");
		assertEquals(2, strikeouts.size());
		for (Object row : strikeouts) {
			Strikeout strikeout = (Strikeout) ((Object[]) row)[0];
			assertEquals(school.userGroupId, strikeout.getUserGroup());
			assertEquals(strikeout.getCustomerBooking().getBooking().getStartDate(), ((Object[]) row)[1]);
		}
	}

	@Test
	public void listsPageAndTheExampleStrikeoutNarrowsBySetProperties() {
		School school = school();
		// With at most two rows per page, page 1 holds two customers and page 2, from index 2, the
		// third; three distinct names show that the pages do not overlap.
		call("customerQuery", "setMaxResults", 2);
		List<?> page1 = list("customerQuery");
		call("customerQuery", "setFirstResult", 2);
		List<?> page2 = list("customerQuery");
		assertEquals(2, page1.size());
		assertEquals(1, page2.size());
		Set<String> names = firstNames(page1);
		names.addAll(firstNames(page2));
		assertEquals(3, names.size());
		// Index 3 is past the three customers, so this page is empty.
		call("customerQuery", "setFirstResult", 3);
		assertEquals(0, list("customerQuery").size());

		// The query reads this example: a property that is set narrows the rows, and setting it
		// back to null removes that condition.
		StrikeoutQueryDto example = (StrikeoutQueryDto) Container.evaluate("#{exampleStrikeout}");
		example.setCustomerNoShow(true);
		List<?> noShows = list("strikeoutQuery");
		assertEquals(1, noShows.size());
		// Ann's no-show was booking 0, dated tomorrow.
		assertEquals(school.today.plusDays(1), ((Object[]) noShows.get(0))[1]);
		example.setCustomerNoShow(null);
		example.setCustomerLateForBooking(true);
		// Bob's late mark was booking 1, two days out.
		assertEquals(school.today.plusDays(2), ((Object[]) list("strikeoutQuery").get(0))[1]);
		example.setCustomerLateForBooking(null);
		example.setCustomerFirstName(""); // empty: left out
		assertEquals(2, list("strikeoutQuery").size());
		example.setCustomerFirstName("b");
		// Of the two struck-out customers, Ann and Bob, only Bob's name contains "b".
		assertEquals("Bob", ((Strikeout) ((Object[]) list("strikeoutQuery").get(0))[0]).getCustomer().getFirstName());
		example.setCustomerFirstName(null);
		example.setStartDate(new DateTime().plusHours(1));
		// A start date an hour from now leaves out both strikeouts.
		assertTrue(list("strikeoutQuery").isEmpty());
	}
}
