/*
 * Tests the payment, invoice and receipt operations of the "bookingHome" and "customerHome"
 * components, each reached through call. Every test starts by building a School fixture with
 * customers and weekly bookings, then reads the stored state back with queries scoped to the
 * fixture's user group. The classes, sum and attendance helpers turn returned lists into strings
 * or totals, so one assertEquals can check dates, prices, group sizes, receipt numbers and paid
 * flags together. The receipt helper builds an unsaved CustomerReceipt, and stored fetches a saved
 * one by its number. Call order within a test matters, because receipt numbers advance as receipts
 * are saved.
 */
package com.quareren.superapp;

import static com.quareren.superapp.ClassGroupTest.nextRequest;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.jboss.seam.Container;
import org.joda.time.LocalDate;
import org.junit.Test;

import com.quareren.superapp.ClassGroupTest.School;
import com.quareren.superapp.dto.ClassTreatmentDto;
import com.quareren.superapp.dto.CustomerClassForPaymentDto;
import com.quareren.superapp.dto.ReceiptDto;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.CustomerAttendance;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.CustomerReceipt;
import com.quareren.superapp.model.CustomerReceiptItem;
import com.quareren.superapp.model.FinancialPaymentFromCustomer;
import com.quareren.superapp.model.FinancialPaymentItem;

/** J12 payments and invoices and J13 receipts, on a language school with weekly classes. */
public class PaymentTest extends ContainerTest {

	/** Each class as "date price people receipt paid", in the order given. */
	private static String classes(Object dtos) {
		// The cast to a typed list is unchecked, so a list holding other element types fails with
		// ClassCastException inside the loop rather than here.
		List<String> result = new ArrayList<String>();
		for (CustomerClassForPaymentDto dto : (List<CustomerClassForPaymentDto>) dtos) {
			// A class with no receipt prints "null" for both the receipt number and the paid flag,
			// which is why unreceipted classes appear as "... 1 null null" in the expected
			// strings.
			result.add(dto.getStartDate() + " " + dto.getPriceOfClass() + " " + dto.getTotalPeopleInGroup() + " " + dto.getCustomerReceiptNumber() + " " + dto.getPaid());
		}
		// List.toString wraps the entries in brackets and joins them with ", ", so an empty result
		// compares equal to "[]".
		return result.toString();
	}

	private static BigDecimal sum(Object dtos) {
		// BigDecimal.add keeps the larger scale, so three 100.00 prices give 300.00; this matters
		// because BigDecimal.equals compares scale, and 300.0 would not equal 300.00.
		BigDecimal result = BigDecimal.ZERO;
		for (CustomerClassForPaymentDto dto : (List<CustomerClassForPaymentDto>) dtos) {
			result = result.add(dto.getPriceOfClass());
		}
		return result;
	}

	/** Each attendance of the school as "customer booking status state payment cost". */
	private static List<String> attendance(School school) {
		nextRequest();
		List<String> result = new ArrayList<String>();
		// Ordering by id makes the expected lists follow the attendance ids rather than the order
		// the rows come back from the store.
		for (CustomerAttendance a : school.<CustomerAttendance>query("select a from CustomerAttendance a where a.userGroup = :g order by a.id")) {
			// The customer and booking chain are dereferenced directly, while a missing payment or
			// cost price prints "null" instead of throwing.
			result.add(a.getCustomer().getFirstName() + " " + a.getCustomerBookingAttendance().getCustomerBooking().getId() + " " + a.getStatus() + " "
					+ a.getCustomerAttendanceState() + " " + (a.getCustomerPayment() == null ? null : a.getCustomerPayment().getAmount()) + " "
					+ (a.getFinancialCostPrice() == null ? null : a.getFinancialCostPrice().getEachCustomerAmount()));
		}
		return result;
	}

	/**
	 * Paying 200.00 for the first two of three bookings gives each of them a Paid attendance
	 * carrying the 200.00 payment and the 100.00 booking price. Marking the second and third as
	 * not paid then flips only the second to NotPaid, keeps its 200.00 amount, and adds no
	 * attendance for the third.
	 */
	@Test
	public void invoiceIsMarkedPaidThenNotPaid() {
		School school = new School();
		Customer cat = school.customers.get(0);
		List<CustomerBooking> english = school.book(cat, new LocalDate(2030, 1, 7), 3, "100.00");
		Long first = english.get(0).getId(), second = english.get(1).getId(), third = english.get(2).getId();
		assertEquals("ok", call("bookingHome", "markCustomerInvoiceAsPaid", new BigDecimal("200.00"), cat.getId(), Arrays.asList(first, second), new LocalDate(2030, 1, 5)));
		assertEquals(Arrays.asList("Cat " + first + " Paid Unknown 200.00 100.00", "Cat " + second + " Paid Unknown 200.00 100.00"), attendance(school));

		assertEquals("ok", call("bookingHome", "markCustomerInvoiceAsNotPaid", new BigDecimal("100.00"), cat.getId(), Arrays.asList(second, third), new LocalDate(2030, 1, 5)));
		assertEquals(Arrays.asList("Cat " + first + " Paid Unknown 200.00 100.00", "Cat " + second + " NotPaid Unknown 200.00 100.00"), attendance(school));
	}

	/**
	 * The first customer has three English classes at 100.00 and joins the second customer's maths
	 * group, so the customer's classes span two courses.
	 */
	@Test
	public void classesForPaymentCarryTheStoredPricesAndGroupSizes() {
		School school = new School();
		Customer cat = school.customers.get(0), dan = school.customers.get(1);
		List<CustomerBooking> english = school.book(cat, new LocalDate(2030, 1, 7), 3, "100.00");
		List<CustomerBooking> maths = school.book(dan, new LocalDate(2030, 2, 8), 2, "80.00");
		// After this join the maths group holds two people, and its class reports a group size of
		// 2.
		call("bookingHome", "addCustomerToBookingsGroup", maths.get(0).getId(), cat.getId());

		List<ClassTreatmentDto> courses = (List<ClassTreatmentDto>) call("bookingHome", "getCustomersClasses", cat.getId());
		assertEquals(4, courses.size());
		assertEquals("English E1", courses.get(0).getClassTreatmentName() + " " + courses.get(0).getClassCode());

		// Counting from 2030-01-01, the classes are three English classes at 100.00 and one maths
		// class at 80.00, so 300.00 + 80.00 = 380.00.
		Object all = call("bookingHome", "getAllClassesOfCustomerForPaymentIncludeAll", cat.getId(), new LocalDate(2030, 1, 1));
		assertEquals("[2030-01-07 100.00 1 null null, 2030-01-14 100.00 1 null null, 2030-01-21 100.00 1 null null, 2030-02-08 80.00 2 null null]", classes(all));
		assertEquals(new BigDecimal("380.00"), sum(all));

		// english1 holds only the first course returned, which the assertion above confirms is
		// English E1.
		HashSet<ClassTreatmentDto> english1 = new HashSet<ClassTreatmentDto>(courses.subList(0, 1));
		LocalDate today = new LocalDate(2030, 1, 20);
		// With english1, the first flag alone gives the three English classes (300.00), the second
		// flag alone gives only the maths class, and both flags give all four (380.00). An empty
		// course set yields nothing even with every flag set, and the 2030-01-20 date does not
		// drop the earlier January classes.
		assertEquals(new BigDecimal("300.00"), sum(call("bookingHome", "getAllClassesOfCustomerForPayment", cat.getId(), english1, true, false, false, false, false, false, false, false, today)));
		assertEquals("[2030-02-08 80.00 2 null null]", classes(call("bookingHome", "getAllClassesOfCustomerForPayment", cat.getId(), english1, false, true, false, false, false, false, false, false, today)));
		assertEquals(new BigDecimal("380.00"), sum(call("bookingHome", "getAllClassesOfCustomerForPayment", cat.getId(), english1, true, true, false, false, false, false, false, false, today)));
		assertEquals("[]", classes(call("bookingHome", "getAllClassesOfCustomerForPayment", cat.getId(), new HashSet<ClassTreatmentDto>(), true, true, true, true, true, true, true, true, today)));

		// Looking up by the second English booking returns all three classes of that course,
		// totalling 300.00.
		Object byBooking = call("bookingHome", "getAllCustomerClassesByCustomerBookingId", english.get(1).getId());
		assertEquals(3, ((List<?>) byBooking).size());
		assertEquals(new BigDecimal("300.00"), sum(byBooking));
	}

	/**
	 * Saves a 150.00 payment with two items for the first customer, then a 30.00 payment with
	 * customer id -1 and no items. Reading them back shows the items sum to the amount (100.00 +
	 * 50.00) and that -1 leaves the customer null.
	 */
	@Test
	public void paymentFromCustomerIsStoredWithItsItems() {
		School school = new School();
		Customer cat = school.customers.get(0);
		assertEquals("ok", call("bookingHome", "saveFinancialPaymentFromCustomer", payment("150.00", cat.getId(), "100.00", "50.00")));
		assertEquals("ok", call("bookingHome", "saveFinancialPaymentFromCustomer", payment("30.00", -1L)));
		nextRequest();
		// Descending amount order puts the 150.00 payment at index 0 and the 30.00 payment at
		// index 1.
		List<FinancialPaymentFromCustomer> payments = school.query("select p from FinancialPaymentFromCustomer p where p.userGroup = :g order by p.amount desc");
		assertEquals(2, payments.size());
		assertEquals("Cat", payments.get(0).getCustomer().getFirstName());
		BigDecimal items = BigDecimal.ZERO;
		for (FinancialPaymentItem item : payments.get(0).getPaymentItem()) {
			items = items.add(item.getItemPrice());
		}
		assertEquals(payments.get(0).getAmount(), items);
		assertEquals(2, payments.get(0).getPaymentItem().size());
		assertNull(payments.get(1).getCustomer());
		assertEquals(new BigDecimal("30.00"), payments.get(1).getAmount());
	}

	/**
	 * Both sides of the payment–item link are set, because each item points back to the payment
	 * and is also added to its list. With no item prices, the payment gets an empty list.
	 */
	private static FinancialPaymentFromCustomer payment(String amount, Long customerId, String... items) {
		FinancialPaymentFromCustomer payment = new FinancialPaymentFromCustomer();
		payment.setAmount(new BigDecimal(amount));
		payment.setCustomerId(customerId);
		payment.setPaymentItem(new ArrayList<FinancialPaymentItem>());
		for (String price : items) {
			FinancialPaymentItem item = new FinancialPaymentItem();
			item.setItemTitle("lessons");
			item.setItemPrice(new BigDecimal(price));
			item.setFinancialPaymentFromCustomer(payment);
			payment.getPaymentItem().add(item);
		}
		return payment;
	}

	/**
	 * The receipt number is drawn from getReceiptNumber when the receipt is built, not when it is
	 * saved. Course 1 is always the school's first class and course 2 is -1. The loop relies on a
	 * new CustomerReceipt already holding a non-null item list.
	 */
	private static CustomerReceipt receipt(School school, Customer customer, String total, CustomerBooking... bookings) {
		CustomerReceipt receipt = new CustomerReceipt();
		receipt.setReceiptNumber((Long) call("bookingHome", "getReceiptNumber"));
		receipt.setTotalPrice(new BigDecimal(total));
		ReceiptDto dto = new ReceiptDto();
		dto.setCustomerId(customer.getId());
		dto.setCourseId1(school.classes.get(0).getId());
		dto.setCourseId2(-1L);
		receipt.setReceiptDto(dto);
		for (CustomerBooking booking : bookings) {
			CustomerReceiptItem item = new CustomerReceiptItem();
			item.setCustomerBookingId(booking.getId());
			// Each item's order is its index at the time it is added, so the first booking gets 0
			// and the second gets 1.
			item.setReceiptOrder((long) receipt.getCustomerReceiptItems().size());
			receipt.getCustomerReceiptItems().add(item);
		}
		return receipt;
	}

	private static CustomerReceipt stored(School school, long number) {
		nextRequest();
		// The number is concatenated into the query, and get(0) throws IndexOutOfBoundsException
		// when the group has no receipt with that number.
		return (CustomerReceipt) school.query("select r from CustomerReceipt r where r.userGroup = :g and r.receiptNumber = " + number).get(0);
	}

	/**
	 * Numbering starts at 1 and moves to 2 once a receipt is saved. Paying or bouncing receipt
	 * "7", which does not exist, still returns "ok" and leaves receipt 1 unpaid. Receipt numbers
	 * are passed to these calls as strings.
	 */
	@Test
	public void receiptIsSavedPaidAndItsChequeBounced() {
		School school = new School();
		Customer cat = school.customers.get(0);
		List<CustomerBooking> english = school.book(cat, new LocalDate(2030, 1, 7), 2, "100.00");
		assertEquals(1L, call("bookingHome", "getReceiptNumber"));
		assertEquals("ok", call("customerHome", "saveCustomerReceipt", receipt(school, cat, "200.00", english.get(0), english.get(1))));
		CustomerReceipt receipt = stored(school, 1);
		assertEquals("Cat", receipt.getReceivedFromCustomer().getFirstName());
		assertEquals("English", receipt.getCourse1().getClassTreatmentName());
		assertEquals(2, receipt.getCustomerBookings().size());
		assertEquals(2, receipt.getCustomerReceiptItems().size());
		assertEquals(2L, call("bookingHome", "getReceiptNumber"));

		// Attendance for the first booking is recorded before payment, so after paying, that
		// attendance reads AttendedBooking while the second one reads Unknown.
		call("bookingHome", "saveCustomerGroupAttendance", english.get(0).getId(), cat.getId(), true);
		assertEquals("ok", call("bookingHome", "payReceiptNumber", "7", new LocalDate(2030, 1, 20)));
		assertEquals("ok", call("bookingHome", "bounceCheque", "7", true));
		receipt = stored(school, 1);
		assertEquals(false, receipt.getReceiptIsPaid());
		assertEquals(false, receipt.getChequeBounced());
		// Only the attendance recorded above exists, which confirms that the payment for "7"
		// created none.
		assertEquals(1, attendance(school).size());

		assertEquals("ok", call("bookingHome", "payReceiptNumber", "1", new LocalDate(2030, 1, 20)));
		receipt = stored(school, 1);
		assertEquals(true, receipt.getReceiptIsPaid());
		assertEquals(new LocalDate(2030, 1, 20), receipt.getPaidDate());
		// Paying the receipt stores a payment for its full 200.00 total.
		assertEquals(new BigDecimal("200.00"), receipt.getFinancialPaymentFromCustomer().getAmount());
		assertEquals(Arrays.asList("Cat " + english.get(0).getId() + " Paid AttendedBooking 200.00 100.00", "Cat " + english.get(1).getId() + " Paid Unknown 200.00 100.00"), attendance(school));
		// After payment, both classes show receipt number 1 and a paid flag of true.
		assertEquals("[2030-01-07 100.00 1 1 true, 2030-01-14 100.00 1 1 true]", classes(call("bookingHome", "getAllClassesOfCustomerForPaymentIncludeAll", cat.getId(), new LocalDate(2030, 1, 1))));

		// The boolean argument sets the bounced flag each way, first to true and then back to
		// false.
		assertEquals("ok", call("bookingHome", "bounceCheque", "1", true));
		assertEquals(true, stored(school, 1).getChequeBounced());
		assertEquals("ok", call("bookingHome", "bounceCheque", "1", false));
		assertEquals(false, stored(school, 1).getChequeBounced());
	}

	@Test
	public void receiptNumbersCollectionsAndMarkingReceiptsPaid() {
		School school = new School();
		Customer cat = school.customers.get(0), dan = school.customers.get(1);
		List<CustomerBooking> english = school.book(cat, new LocalDate(2030, 1, 7), 2, "100.00");
		CustomerReceipt forCat = receipt(school, cat, "100.00", english.get(0));
		CustomerReceipt forDan = receipt(school, dan, "100.00", english.get(1));
		// No receipt is saved between building forCat and forDan, and forDan is given number 2 by
		// hand. stored(school, 1) and stored(school, 2) later find forCat and forDan.
		forDan.setReceiptNumber(2L);
		assertEquals("ok", call("customerHome", "saveCustomerReceiptCollection", Arrays.asList(forCat, forDan)));
		// Saving an empty collection still returns "ok".
		assertEquals("ok", call("customerHome", "saveCustomerReceiptCollection", new ArrayList<CustomerReceipt>()));
		assertEquals("Dan", stored(school, 2).getReceivedFromCustomer().getFirstName());
		assertEquals(2, school.query("select r from CustomerReceipt r where r.userGroup = :g").size());

		// After saving 50 as the receipt number, getReceiptNumber returns 50.
		assertEquals("ok", call("bookingHome", "saveReceiptNumber", 50L));
		assertEquals(50L, call("bookingHome", "getReceiptNumber"));

		assertEquals("ok", call("bookingHome", "markReceiptsAsPaid", Arrays.asList(stored(school, 1).getId(), stored(school, 2).getId()), new LocalDate(2030, 1, 9)));
		// A null id list also returns "ok", and the receipts paid by the call above keep their
		// 2030-01-09 date.
		assertEquals("ok", call("bookingHome", "markReceiptsAsPaid", null, new LocalDate(2030, 1, 9)));
		assertEquals(new LocalDate(2030, 1, 9), stored(school, 1).getPaidDate());
		assertEquals(true, stored(school, 2).getReceiptIsPaid());
		// A receipt numbered 49 exists after saveReceiptNumber(50) and is not paid.
		assertEquals(false, stored(school, 49).getReceiptIsPaid());
	}

	/**
	 * After the session ends and a second school is set up, saving receipt number 50 yields a
	 * receipt 49 whose customer belongs to the second school's user group, not to the first
	 * school's customer.
	 */
	@Test
	public void aNewReceiptNumberIsNotLinkedToAnotherUserGroupsCustomer() {
		School first = new School();
		Customer cat = first.customers.get(0);
		assertEquals("ok", call("customerHome", "saveCustomerReceipt", receipt(first, cat, "100.00", first.book(cat, new LocalDate(2030, 1, 7), 1, "100.00").get(0))));
		Container.endSession();
		School second = new School();
		assertEquals("ok", call("bookingHome", "saveReceiptNumber", 50L));
		assertEquals(second.group, stored(second, 49).getReceivedFromCustomer().getUserGroup());
	}

	/**
	 * The second saveReceiptConfig overwrites the first, including storing empty strings as "".
	 * Seven SystemSetting rows exist for the group after both saves. No logo can be downloaded
	 * before one is saved, and a later logo save replaces both the stored bytes and the recorded
	 * file name.
	 */
	@Test
	public void receiptConfigAndLogoAreStoredAndReadBack() {
		School school = new School();
		assertEquals("ok", call("bookingHome", "saveReceiptConfig", "Lee School", "1 Main St", "Floor 2", "HK", "Thank you", "LEE", "/receipts", "r.pdf", "zh"));
		assertEquals("ok", call("bookingHome", "saveReceiptConfig", "Lee School Ltd", "1 Main St", "Floor 3", "HK", "Thanks", "", "", "r.pdf", "en"));
		assertEquals("Lee School Ltd", call("bookingHome", "getSystemSetting", "orgName"));
		assertEquals("en", call("bookingHome", "getSystemSetting", "alternativeLanguage"));
		assertEquals("", call("bookingHome", "getSystemSetting", "customerCode"));
		assertEquals(7, school.query("select s from SystemSetting s where s.userGroup = :g").size());

		assertNull(call("bookingHome", "downloadTopLeftReceiptLogo"));
		byte[] logo = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff };
		assertEquals("ok", call("bookingHome", "saveTopLeftReceiptLogo", "old.png", new byte[] { 1 }));
		assertEquals("ok", call("bookingHome", "saveTopLeftReceiptLogo", "logo.png", logo));
		assertArrayEquals(logo, (byte[]) call("bookingHome", "downloadTopLeftReceiptLogo"));
		assertEquals("logo.png", call("bookingHome", "getSystemSetting", "receipt_image_file"));
	}
}
