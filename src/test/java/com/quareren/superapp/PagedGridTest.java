/*
 * Calls the find method of the paged grid query components and checks the map it returns:
 * firstResult, maxResults, resultCount and the resultList page. Each call passes a filter map in
 * the client's form, a first row, a page size, and parallel arrays of sort columns and directions;
 * customerBookingQuery also takes a datagrid filter. The tests build their data with
 * ListQueryTest.school(), so day n below means today plus n days. Booking i falls on day i+1, and
 * bookings 0 and 1 are struck out. The tests cover user group scope, sorting, filters, tree-grid
 * rows, pages past the end and keys or values that are refused.
 */
package com.quareren.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.seam.Container;
import org.joda.time.LocalDate;
import org.junit.Test;

import com.quareren.superapp.ListQueryTest.School;
import com.quareren.superapp.dto.CustomerBookingGroupByStartDateDto;
import com.quareren.superapp.dto.FlexiciousDatagridFilterDto;
import com.quareren.superapp.dto.TableBookingBookingDto;
import com.quareren.superapp.dto.TableBookingDayDto;
import com.quareren.superapp.model.AbstractEntityParent;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.CustomerReceipt;
import com.quareren.superapp.model.FinancialPaymentFromCustomer;
import com.quareren.superapp.model.Repeating;

import flex.messaging.io.ArrayCollection;

public class PagedGridTest extends ContainerTest {

	/**
	 * Empty sort arrays mean no sort columns and no directions; some calls pass null instead,
	 * which the queries accept too.
	 */
	private static final Object[] NONE = new Object[0];

	/** The filter map as the client sends it: key, value, key, value... */
	private static HashMap<String, Object> filter(Object... pairs) {
		HashMap<String, Object> filter = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			filter.put((String) pairs[i], pairs[i + 1]);
		}
		return filter;
	}

	private static String day(LocalDate date) {
		// Day, month, then four-digit year: the form in which the startDate and endDate filters
		// are given.
		return date.toString("dd-MM-yyyy");
	}

	private static Map<?, ?> find(String query, Object... args) {
		return (Map<?, ?>) call(query, "find", args);
	}

	private static List<?> rows(String query, Object... args) {
		// Keeps only the page's rows, from the result map's resultList entry.
		return (List<?>) find(query, args).get("resultList");
	}

	private static Map<?, ?> customerBookings(School school, int customer, int first, FlexiciousDatagridFilterDto datagridFilter) {
		// Filters by the chosen customer's id and fetches ten rows from first, unsorted.
		return find("customerBookingQuery", filter("customerId", school.customers.get(customer).getId()), datagridFilter, first, 10, NONE, NONE);
	}

	/**
	 * assertEquals on objects compares types too, so each expected value must match the query's
	 * own type: 7L passes only for a Long, 7 only for an Integer.
	 */
	private static void assertPage(Map<?, ?> page, Object first, Object max, Object count, int rows) {
		assertEquals(first, page.get("firstResult"));
		assertEquals(max, page.get("maxResults"));
		assertEquals(count, page.get("resultCount"));
		assertEquals(rows, ((List<?>) page.get("resultList")).size());
	}

	@Test
	public void gridsFindThePageAndCountOfTheSessionUserGroup() {
		ListQueryTest.school();
		Container.endSession();
		School school = ListQueryTest.school();
		LocalDate today = school.today;
		// Indices 0 to 7 from today give seven day rows, and the count of 7 is the number of days,
		// not of bookings.
		Map<?, ?> days = find("tableBookingQuery", filter("startDate", day(today), "endDate", day(today.plusDays(9)), "firstIndex", 0, "lastIndex", 7), 0, 7, NONE, NONE);
		assertPage(days, 0, 7, 7L, 7);
		long[] perDay = { 0, 0, 0, 1, 1, 1, 0 }; // the first two bookings are struck out
		for (int i = 0; i < 7; i++) {
			TableBookingDayDto row = (TableBookingDayDto) ((List<?>) days.get("resultList")).get(i);
			assertEquals(today.plusDays(i), row.getStartDate());
			// A day with no total counts as zero.
			assertEquals(perDay[i], (long) (row.getTotalChildren() == null ? 0 : row.getTotalChildren()));
		}
		// After the two strikeouts the teacher has three bookings left, and the first row is
		// booking 4, the latest.
		Map<?, ?> teacher = find("teacherBookingQuery", filter("staffId", school.staffId, "firstIndex", 0, "lastIndex", 10), 0, 10, NONE, NONE);
		assertPage(teacher, 0L, 10L, 3L, 3);
		assertEquals(school.bookings.get(4).getId(), ((CustomerBooking) ((List<?>) teacher.get("resultList")).get(0)).getId());
		Map<?, ?> classBookings = find("classBookingQuery", filter("pageStart", 0, "pageSize", 10), 0, 10, NONE, NONE);
		assertPage(classBookings, 0, 10, 3, 3);
		// The filter's pageSize of 2 wins over the 10 passed as page size: two of three rows, with
		// maxResults 2.
		assertPage(find("classBookingQuery", filter("pageStart", 0, "pageSize", 2), 0, 10, NONE, NONE), 0, 2, 3, 2);
		assertEquals(today.plusDays(3), ((TableBookingBookingDto) ((List<?>) classBookings.get("resultList")).get(0)).getStartDate());
		// Sorting by classCode with true puts K4 first, so true means descending; all five classes
		// count, struck-out ones included.
		Map<?, ?> classes = find("classQuery", filter(), 0, 10, new Object[] { "classCode" }, new Object[] { true });
		assertPage(classes, 0, 10, 5L, 5);
		Repeating first = (Repeating) ((List<?>) classes.get("resultList")).get(0);
		assertEquals("K4", first.getClassCode());
		assertEquals(Long.valueOf(1), first.getAdditionalDto().getNumberOfBookings());
		// Ann's bookings fall on days 1, 4 and 5; day 1 is struck out, which leaves two, with day
		// 5 first.
		Map<?, ?> ann = customerBookings(school, 0, 0, new FlexiciousDatagridFilterDto());
		assertPage(ann, 0, 10, 2L, 2);
		assertEquals(today.plusDays(5), ((CustomerBookingGroupByStartDateDto) ((List<?>) ann.get("resultList")).get(0)).getStartDate());
		// False sorts ascending here, so Ann comes first.
		Map<?, ?> customers = find("customerQueryFiltered", filter(), 0, 10, new Object[] { "firstName" }, new Object[] { false });
		assertPage(customers, 0, 10, 3L, 3);
		assertEquals("Ann", ((Customer) ((List<?>) customers.get("resultList")).get(0)).getFirstName());
		// Descending receipt numbers put Bob's 102 before Ann's 101.
		Map<?, ?> receipts = find("customerReceiptQuery", filter(), 0, 10, new Object[] { "receiptNumber" }, new Object[] { true });
		assertPage(receipts, 0, 10, 2L, 2);
		assertEquals(Long.valueOf(102), ((CustomerReceipt) ((List<?>) receipts.get("resultList")).get(0)).getReceiptNumber());
		assertPage(find("financialQuery", filter(), 0, 10, NONE, NONE), 0, 10, 2L, 2);
		for (String query : new String[] { "customerQueryFiltered", "customerReceiptQuery", "financialQuery" }) {
			for (Object row : rows(query, filter(), 0, 10, NONE, NONE)) {
				assertEquals(query, school.userGroupId, ((AbstractEntityParent) row).getUserGroup());
			}
		}
		// customers with one to four bookings to come: Ann (2), Cid (1); Bob's only booking is struck out
		Map<?, ?> rebooking = find("reportCustomerNeedRebookingQuery", filter(), 0, 10, NONE, NONE);
		assertEquals(2L, rebooking.get("resultCount"));
		Map<String, Object> counts = new HashMap<String, Object>();
		for (Object row : (List<?>) rebooking.get("resultList")) {
			// Each row pairs a customer with the count of that customer's coming bookings.
			counts.put(((Customer) ((Object[]) row)[0]).getFirstName(), ((Object[]) row)[1]);
		}
		assertEquals(2L, counts.get("Ann"));
		assertEquals(1L, counts.get("Cid"));
		// sorted and paged as asked
		Map<?, ?> byTotal = find("reportCustomerNeedRebookingQuery", filter(), 1, 1, new Object[] { "total" }, new Object[] { true });
		assertPage(byTotal, 1, 1, 2L, 1);
		assertEquals("Cid", ((Customer) ((Object[]) ((List<?>) byTotal.get("resultList")).get(0))[0]).getFirstName());
		// Descending names put Cid before Ann.
		List<?> byName = rows("reportCustomerNeedRebookingQuery", filter(), 0, 10, new Object[] { "firstLastName" }, new Object[] { true });
		assertEquals("Cid", ((Customer) ((Object[]) byName.get(0))[0]).getFirstName());
		// without a sort order the rows come unsorted
		for (String query : new String[] { "customerReceiptQuery", "financialQuery", "reportCustomerNeedRebookingQuery" }) {
			assertEquals(query, 2, rows(query, filter(), 0, 10, null, null).size());
		}
		// Without an end date the day rows still run from index 0 to 7.
		assertEquals(7, rows("tableBookingQuery", filter("startDate", day(today), "firstIndex", 0, "lastIndex", 7), 0, 7, null, null).size());
		assertEquals(3, rows("teacherBookingQuery", filter("staffId", school.staffId, "firstIndex", 0, "lastIndex", 10), 0, 10, null, null).size());
		assertEquals(3, rows("classBookingQuery", filter("pageStart", 0, "pageSize", 10), 0, 10, null, null).size());
		assertEquals(5, rows("classQuery", filter(), 0, 10, null, null).size());
		assertEquals(2, rows("customerBookingQuery", filter("customerId", school.customers.get(0).getId()), new FlexiciousDatagridFilterDto(), 0, 10, null, null).size());
	}

	@Test
	public void filtersNarrowTheRows() {
		School school = ListQueryTest.school();
		LocalDate today = school.today;
		// Bookings 0, 2 and 4 are Biz One's, and days 3, 4 and 5 hold bookings 2, 3 and 4, so only
		// days 3 and 5 keep a child.
		List<?> days = rows("tableBookingQuery", filter("startDate", day(today), "endDate", day(today.plusDays(9)), "businessId",
				school.businesses.get(0).getId(), "firstIndex", 0, "lastIndex", 7), 0, 7, NONE, NONE);
		assertEquals(Long.valueOf(1), ((TableBookingDayDto) days.get(3)).getTotalChildren());
		assertEquals(Long.valueOf(0), ((TableBookingDayDto) days.get(4)).getTotalChildren());
		assertEquals(Long.valueOf(1), ((TableBookingDayDto) days.get(5)).getTotalChildren());
		// the open rows of the tree grid, as the client sends them: the fourth day with its first booking, the fifth day
		ArrayCollection open = new ArrayCollection();
		// Each pair is a nest depth and a record index: day 3 at depth 1, its first booking at
		// depth 2, day 4 at depth 1.
		for (int[] row : new int[][] { { 1, 3 }, { 2, 0 }, { 1, 4 } }) {
			open.add(filter("levelNestDepth", row[0], "recordIndex", row[1]));
		}
		List<?> tree = rows("tableBookingQuery", filter("startDate", day(today), "multiLevelFilter", open), 0, 3, NONE, NONE);
		// Asked for three rows, the tree comes back flattened: day 3, its booking 2, then day 4.
		assertEquals(3, tree.size());
		assertEquals(today.plusDays(3), ((TableBookingDayDto) tree.get(0)).getStartDate());
		assertEquals(school.bookings.get(2).getId(), ((TableBookingBookingDto) tree.get(1)).getId());
		assertEquals(today.plusDays(4), ((TableBookingDayDto) tree.get(2)).getStartDate());
		Long repeatingK3 = school.bookings.get(3).getRepeating().getId();
		// Only booking 3 has class code K3, so its repeating holds one booking.
		List<?> classBookings = rows("classBookingQuery", filter("repeatingId", repeatingK3), 0, 10, NONE, NONE);
		assertEquals(1, classBookings.size());
		assertEquals(school.bookings.get(3).getId(), ((TableBookingBookingDto) classBookings.get(0)).getId());
		assertEquals(3, rows("classBookingQuery", filter("repeatingId", -1, "multiLevelFilter", open), 0, 10, NONE, NONE).size());
		// The lower-case "k3" finds "K3", so this filter ignores case.
		assertEquals("K3", ((Repeating) rows("classQuery", filter("classCode", "k3"), 0, 10, NONE, NONE).get(0)).getClassCode());
		FlexiciousDatagridFilterDto dates = new FlexiciousDatagridFilterDto();
		// Between day 4 and day 4 leaves Ann only her day-4 booking.
		dates.setFilterOperation("between");
		dates.setStartDate(today.plusDays(4));
		dates.setEndDate(today.plusDays(4));
		assertPage(customerBookings(school, 0, 0, dates), 0, 10, 1L, 1);
		assertEquals("Bob", ((Customer) rows("customerQueryFiltered", filter("firstName", "b"), 0, 10, NONE, NONE).get(0)).getFirstName());
		// "bo" picks Bob's receipt, 102, out of the two.
		assertPage(find("customerReceiptQuery", filter("receivedFromCustomer.firstName", "bo"), 0, 10, NONE, NONE), 0, 10, 1L, 1);
		assertPage(find("financialQuery", filter("customer.firstName", "bo"), 0, 10, NONE, NONE), 0, 10, 1L, 1);
		// A start from day 5 with no end leaves only Bob's payment, whose period starts on day 10;
		// Ann's starts today.
		Map<?, ?> payments = find("financialQuery", filter("startDate", day(today.plusDays(5)), "endDate", null), 0, 10, NONE, NONE);
		assertPage(payments, 0, 10, 1L, 1);
		assertEquals(today.plusDays(10), ((FinancialPaymentFromCustomer) ((List<?>) payments.get("resultList")).get(0)).getPaymentPeriodStartDate());
	}

	@Test
	public void pagesPastTheEndAreEmptyAndMistakesAreSkipped() {
		School school = ListQueryTest.school();
		LocalDate today = school.today;
		// Indices 3 to 6 start after the three teacher rows, so the page is empty while the count
		// stays 3.
		assertPage(find("teacherBookingQuery", filter("staffId", school.staffId, "firstIndex", 3, "lastIndex", 6), 3, 3, NONE, NONE), 3L, 3L, 3L, 0);
		// pageStart 3 overrides the first row passed, which puts the page past the three rows.
		assertPage(find("classBookingQuery", filter("pageStart", 3, "pageSize", 10), 0, 10, NONE, NONE), 3, 10, 3, 0);
		assertPage(find("classQuery", filter("pageStart", 5), 0, 10, NONE, NONE), 5, 10, 5L, 0);
		// Starting at the third of Ann's two bookings returns zero for first row, page size and
		// count alike.
		assertPage(customerBookings(school, 0, 2, new FlexiciousDatagridFilterDto()), 0, 0, 0, 0);
		assertPage(find("customerQueryFiltered", filter(), 3, 10, NONE, NONE), 3, 10, 3L, 0);
		assertPage(find("customerReceiptQuery", filter(), 2, 10, NONE, NONE), 2, 10, 2L, 0);
		// pageStart 2 is past the two payments.
		assertPage(find("financialQuery", filter("pageStart", 2), 0, 10, NONE, NONE), 2, 10, 2L, 0);
		// a last index before the first gives a hundred days; a negative first index starts at the first row
		assertEquals(100, rows("tableBookingQuery", filter("startDate", day(today), "firstIndex", 5, "lastIndex", 0), 0, 7, NONE, NONE).size());
		// -1 starts at row 0, so indices up to 1 give two rows.
		assertEquals(2, rows("teacherBookingQuery", filter("staffId", school.staffId, "firstIndex", -1, "lastIndex", 1), 0, 2, NONE, NONE).size());
		// without a last index, or with one before the first, the rows run from the first index to the end
		assertEquals(2, rows("teacherBookingQuery", filter("staffId", school.staffId, "firstIndex", 1), 0, 10, NONE, NONE).size());
		assertEquals(1, rows("teacherBookingQuery", filter("staffId", school.staffId, "firstIndex", 2, "lastIndex", 1), 0, 10, NONE, NONE).size());
		// A negative first row becomes 0 and a negative page size becomes 100.
		assertPage(find("customerQueryFiltered", filter(), -4, -1, NONE, NONE), 0, 100, 3L, 3);
		// keys and columns that are not plain property paths, and keys without a value, are left out
		assertEquals(5, rows("classQuery", filter("classCode) or (1=1", "x"), 0, 10, new Object[] { "id; drop" }, new Object[] { true }).size());
		assertEquals(3, rows("customerQueryFiltered", filter("firstName", ""), 0, 10, new Object[] { "1=1 --" }, new Object[] { false }).size());
		// A key with a null value and a key containing a space both drop out, which leaves both
		// receipts.
		assertEquals(2, rows("customerReceiptQuery", filter("receiptNoStr", null, "a b", "1"), 0, 10, NONE, NONE).size());
		// the customer of a booking list comes from the filter; without one there is none
		assertPage(find("customerBookingQuery", filter(), new FlexiciousDatagridFilterDto(), 0, 10, NONE, NONE), 0, 0, 0, 0);
		// staffId is parsed as a number, so text in it ends in NumberFormatException before any
		// rows are read.
		try {
			call("teacherBookingQuery", "find", filter("staffId", "1 or 1=1"), 0, 10, NONE, NONE);
			fail("a staff id that is not a number is refused");
		} catch (NumberFormatException expected) {
		}
		// Days 6 to 8 fall after the last booking, which is on day 5.
		for (Object row : rows("tableBookingQuery", filter("startDate", day(today), "firstIndex", 6, "lastIndex", 9), 6, 3, NONE, NONE)) {
			assertEquals(Long.valueOf(0), ((TableBookingDayDto) row).getTotalChildren()); // days after the last booking
		}
	}
}
