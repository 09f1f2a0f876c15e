/*
 * Pages through one customer's bookings for a datagrid and returns them grouped by booking start
 * date. find takes the customer id from the filter map and builds a single where clause. A count
 * query and a fetch-joined page query both use it, limited to the session user group and,
 * optionally, to a start-date range. It then loads that customer's attendance records for the
 * page's bookings to mark each booking as paid and attended. Finally it folds consecutive bookings
 * with the same start date into DTOs.
 */
package com.quareren.superapp.service;

import com.quareren.superapp.dto.CustomerBookingGroupByStartDateDto;
import com.quareren.superapp.dto.FlexiciousDatagridFilterDto;
import com.quareren.superapp.model.CustomerAttendance;
import com.quareren.superapp.model.CustomerAttendanceState;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.FinancialPaymentStatus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

import org.hibernate.HibernateException;
import org.hibernate.search.jpa.FullTextEntityManager;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.annotations.security.Restrict;
import org.joda.time.LocalDate;

@Name("customerBookingQuery")
@Restrict("#{identity.loggedIn}")
public class CustomerBookingQuery implements AbstractService {
	private static final long serialVersionUID = 1L;

	@In
	FullTextEntityManager entityManager;

	/**
	 * The session value is shadowed inside find by a local customerId, so the queries use the id
	 * taken from the filter map.
	 */
	@In(scope = ScopeType.SESSION)
	private Long customerId;

	@In(required = false, scope = ScopeType.SESSION)
	private Long userGroupId;

	private final int MAX_RESULTS = 50;


	@Transactional
	public Map find(Object filterMap, FlexiciousDatagridFilterDto datagridFilter, int first, int max, Object order, Object desc) {
		HashMap filterHashmap = (HashMap)filterMap;
		Object[] orderArray = (Object[])order;
		Object[] descArray = (Object[])desc;

		Iterator iterator = filterHashmap.keySet().iterator();

		// Stays "0" when no key matches "customerId" in any letter case, which gives id 0 in the
		// queries; a non-numeric value makes Long.parseLong throw NumberFormatException.
		String customerId = "0";
		while (iterator.hasNext()) {
			String key = iterator.next().toString();
			// toString is called on every value, so each entry in the filter map must be non-null.
			String value = filterHashmap.get(key).toString();
			if (key.equalsIgnoreCase("customerId"))
				customerId = value;
		}

		if (orderArray != null) {
			for (Object o : orderArray) {
			}
		}
		if (descArray != null) {
			for (Object o : descArray) {
			}
		}

		String filter2WhereCondition = "";
		// Any non-empty filter operation turns on the range filter, and both bounds are inclusive.
		if (datagridFilter.getFilterOperation() != null && datagridFilter.getFilterOperation().length() > 0) {
			filter2WhereCondition = "(cb.booking.startDate >= :filterStartDate and cb.booking.startDate <= :filterEndDate)";
		}

		StringBuffer orderBy = new StringBuffer();
		// The grouping loop below only compares each booking with the one before it, so it relies
		// on this order to keep equal start dates adjacent.
		orderBy.append(" order by cb.booking.startDate desc, cb.booking.startTime asc");

		Map result = new HashMap(4);
		// The fetch joins load the booking, customer, teacher, treatment and prices along with
		// each row; the group and member joins are plain because they only serve the where clause.
		String join = " left join fetch cb.booking b left join fetch cb.customer c" +
							" left join fetch cb.staffTeacher st left join fetch cb.classTreatment ct" +
							" left join cb.customerGroup cg left join cg.groupCustomer cc " +
							" left join fetch cb.financialCustomerBookingPrice cbcprice left join fetch cb.financialStaffBookingPrice cbstaffprice";


		// A booking matches when the customer is its direct customer or any member of its group.
		// Because the join yields one row per group member, the same booking can come back several
		// times: a booking whose direct customer is this customer and whose group has three
		// members returns three rows.
		String whereConditions = " where cb.bookingOrder = 0  and (cb.userGroup = " + userGroupId + ") and" +
						 " ((cc.id = :customerId) or (c.id = :customerId))";

		if (filter2WhereCondition.length() > 0) {
			whereConditions = whereConditions + " and " + filter2WhereCondition;
		}

		// Only the joins the where clause needs are included, so the count covers matching rows
		// rather than fetched graphs.
		String countQueryStr = "select count(cb.id) from CustomerBooking cb left join cb.customer c" + " left join cb.customerGroup cg left join cg.groupCustomer cc" +
								       whereConditions;
		Query queryCount = entityManager.createQuery(countQueryStr);
		queryCount.setParameter("customerId", Long.parseLong(customerId));
		if (filter2WhereCondition.length() > 0) {
			queryCount.setParameter("filterStartDate", datagridFilter.getStartDate());
			queryCount.setParameter("filterEndDate", datagridFilter.getEndDate());
		}

		Long count = (Long) queryCount.getSingleResult();

		String queryStr = "select cb from CustomerBooking cb" + join + whereConditions + orderBy.toString();

		Query query = entityManager.createQuery(queryStr);
		query.setParameter("customerId", Long.parseLong(customerId));
		if (filter2WhereCondition.length() > 0) {
			query.setParameter("filterStartDate", datagridFilter.getStartDate());
			query.setParameter("filterEndDate", datagridFilter.getEndDate());
		}

		// first and max select rows, and these may include repeated bookings.
		List<CustomerBooking> bookings = query.setMaxResults(max).setFirstResult(first).getResultList();

		// get bookings paid
		HashMap<Long, CustomerBooking> mapBookings = new HashMap<Long, CustomerBooking>();
		HashSet<Long> setCustomerBookings = new HashSet<Long>();
		for (CustomerBooking booking : bookings) {
			mapBookings.put(booking.getId(), booking);
			setCustomerBookings.add(booking.getId());
		}

		List<CustomerBookingGroupByStartDateDto> resultList = new LinkedList<>();
		// The set is never null here; an empty page returns zeros and an empty list without
		// running the attendance query.
		if (setCustomerBookings == null || setCustomerBookings.size() == 0) {
			result.put("firstResult", 0);
			result.put("maxResults", 0);
			result.put("resultCount", 0);
			result.put(("resultList"), resultList);
			return result;
		}

		try {
			// Limited to this customer and to the booking ids on the current page, so every
			// attendance row maps back to an entry in mapBookings.
			List<CustomerAttendance> customerAttendances = entityManager.createQuery("select a from CustomerAttendance a left join a.customer c left join a.customerBookingAttendance ca  left join ca.customerBooking cb  " +
							" where  c.id = :customerId and  cb.id in (:customerBookings)")
							.setParameter("customerId", Long.parseLong(customerId))
							.setParameter("customerBookings", setCustomerBookings)
							.getResultList();

			Iterator<CustomerAttendance> iteratorCustomerAttendance = customerAttendances.iterator();
			while (iteratorCustomerAttendance.hasNext()){
				CustomerAttendance customerAttendance = iteratorCustomerAttendance.next();
				CustomerBooking bookingPaid = mapBookings.get(customerAttendance.getCustomerBookingAttendance().getCustomerBooking().getId());
				// A booking counts as paid only when the status is Paid and a payment is attached,
				// and the paid date comes from that payment.
				if (customerAttendance.getStatus() != null && customerAttendance.getStatus().equals(FinancialPaymentStatus.Paid) &&
								customerAttendance.getCustomerPayment() != null) {
					bookingPaid.setPaidBooking(true);
					bookingPaid.setPaidBookingDate(customerAttendance.getCustomerPayment().getDatePaid());
				}
				// This runs for every attendance row; when a booking has several rows, the last
				// one read decides the flag.
				bookingPaid.setAttendance(customerAttendance.getCustomerAttendanceState().equals(CustomerAttendanceState.AttendedBooking));

			}
			customerAttendances = null;
			mapBookings = null;
		} catch (HibernateException h) {
			throw h;
		}

		LocalDate currentStartDate = null;
		CustomerBookingGroupByStartDateDto add = null;
		HashSet<CustomerBooking> preventDuplicates = new HashSet<CustomerBooking>();
		long id = 0;
		for (CustomerBooking booking : bookings) {
			if (currentStartDate == null) {
				// first iteration
				currentStartDate = booking.getBooking().getStartDate();
				add = new CustomerBookingGroupByStartDateDto();
				// Group ids start at 0 on each call and increase in output order.
				add.setId(id++);
				add.setStartDate(currentStartDate);
				add.setTotalBookings(0L);
				// add the booking
				add.getCustomerBooking().add(booking);
				preventDuplicates.add(booking);
			} else {
				// A new group starts whenever the date changes, for example dates 12, 12, 11 give
				// two groups of sizes 2 and 1.
				if (!currentStartDate.isEqual(booking.getBooking().getStartDate())) {
					resultList.add(add);
					// Duplicate tracking is reset for each group, which is enough because repeated
					// rows of one booking share a start date.
					preventDuplicates = new HashSet<CustomerBooking>();
					add = new CustomerBookingGroupByStartDateDto();
					add.setId(id++);
					add.setStartDate(booking.getBooking().getStartDate());
					add.setTotalBookings(0L);
					currentStartDate = booking.getBooking().getStartDate();
				}
				if (!preventDuplicates.contains(booking)) {
					add.getCustomerBooking().add(booking);
					preventDuplicates.add(booking);
				}
			}
		}
		// The last group has no date change to close it, so it is added here.
		if (add != null) {
			if (add.getCustomerBooking() != null && add.getCustomerBooking().size() > 0)
				resultList.add(add);
		}
		result.put("firstResult", first);
		result.put("maxResults", max);
		// resultCount is the row count from the count query, while resultList holds date groups,
		// so the two sizes differ.
		result.put("resultCount", count);
		result.put(("resultList"), resultList);

		return result;
	}

}
