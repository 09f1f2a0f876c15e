/*
 * Pages through top-level customer bookings (bookingOrder 0) of the session's user group, ordered
 * by booking start date and optionally narrowed to one repeating series, and turns each into a
 * grid row DTO. find reads paging values and a repeatingId from the filter map, then builds a JPQL
 * data query and a count query that share the same where clause and parameters. Each fetched
 * CustomerBooking goes through fromBooking, and the rows are returned with the paging values and
 * total count in a four-entry map. Separate helpers build per-day summary DTOs from (count, date)
 * pairs, with unique ids derived from the date.
 */
package com.quareren.superapp.service;

import com.quareren.superapp.dto.AbstractDto;
import com.quareren.superapp.dto.StaffDto;
import com.quareren.superapp.dto.TableBookingBookingDto;
import com.quareren.superapp.dto.TableBookingDayDto;
import com.quareren.superapp.dto.TableBookingGroupCustomerDto;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.CustomerBooking;

import flex.messaging.io.ArrayCollection;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Query;

import org.hibernate.search.jpa.FullTextEntityManager;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.annotations.security.Restrict;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Seam component reachable only by a logged-in identity; event scope gives each request a fresh
 * instance, so the injected session values are read again on every call.
 */
@Name("classBookingQuery")
@Restrict("#{identity.loggedIn}")
@Scope(ScopeType.EVENT)
public class ClassBookingQuery implements AbstractService {

	private static final long serialVersionUID = 1L;

	@In
	FullTextEntityManager entityManager;

	/**
	 * Injection is required, so the component cannot be used unless a customerId is in the
	 * session.
	 */
	@In(scope = ScopeType.SESSION)
	private Long customerId;

	/**
	 * Optional; whatever is in the session, possibly null, is bound to :userGroup in both queries.
	 */
	@In(required = false, scope = ScopeType.SESSION)
	private Long userGroupId;

	@In(required = false, scope = ScopeType.EVENT)
	private StaffDto selectedStaff;

	private final int MAX_RESULTS = 50;

	/**
	 * Holds one entry of the multiLevelFilter: its nesting depth and record index as sent by the
	 * client.
	 */
	class VirtualLoad {
		public int levelIndex = 0;
		public int levelNestDepth = 0;
		public Object value = null;
	}

	class SecondLevelBookings {
		public List<CustomerBooking> customerBookings = null;
	}

	@SuppressWarnings({ "unused", "unchecked", "rawtypes" })
	@Transactional
	public Map find(Object filter, int first, int max, Object order, Object desc) {
		Integer timezoneOffset = new Date().getTimezoneOffset();

		// The filter must be a HashMap and order/desc Object arrays or null; every filter value
		// must be non-null, because toString is called on each one.
		HashMap filterHashmap = (HashMap) filter;
		Object[] orderArray = (Object[]) order;
		Object[] descArray = (Object[]) desc;

		Iterator iterator = filterHashmap.keySet().iterator();

		// Negative means no repeating filter; it stays -1 unless the filter supplies a repeatingId
		// of zero or more.
		Long repeatingId = -1L;

		// Always-true condition keeps the where clause valid without a repeating filter
		String extraWhere = "1 = 1 ";
		Long firstIndex = 0L;
		Long lastIndex = 0L;

		LinkedList<VirtualLoad> multiLevelFilter = new LinkedList<VirtualLoad>();
		Boolean multiLevelFilterSet = false;

		while (iterator.hasNext()) {
			String key = iterator.next().toString();
			String value = filterHashmap.get(key).toString();
			// pageStart and pageSize in the filter override the first and max arguments; their
			// values must parse as ints, e.g. "20".
			if (key.equals("pageStart"))
				first = Integer.parseInt(value);
			if (key.equals("pageSize"))
				max = Integer.parseInt(value);
			if (key.equalsIgnoreCase("repeatingId")) {
				repeatingId = Long.parseLong(value);
				// A negative repeatingId leaves the always-true clause in place, so bookings of
				// every series are returned.
				if (repeatingId >= 0)
					extraWhere = "r.id = :repeatingId ";
			}
			// The client sends a Flex ArrayCollection of maps whose levelNestDepth and recordIndex
			// values are Integers; each map becomes one VirtualLoad, and other keys are ignored.
			if (key.equalsIgnoreCase("multiLevelFilter")) {
				multiLevelFilterSet = true;
				ArrayCollection collection = (ArrayCollection) filterHashmap.get(key);
				for (Object object : collection) {
					HashMap hashMap = (HashMap) object;
					VirtualLoad virtualLoad = new VirtualLoad();
					for (Object entryObject : hashMap.entrySet()) {
						Map.Entry<String, Integer> mapEntry = (Map.Entry) entryObject;

						Integer valueInteger = mapEntry.getValue();

						if (mapEntry.getKey().equals("levelNestDepth"))
							virtualLoad.levelNestDepth = valueInteger;
						if (mapEntry.getKey().equals("recordIndex"))
							virtualLoad.levelIndex = valueInteger;
					}
					multiLevelFilter.add(virtualLoad);
				}
			}
		}
		for (VirtualLoad virtualLoad : multiLevelFilter) {
		}

		// Order entries are for normal grid sorting, not multiLevelFilter
		if (orderArray != null) {
			for (Object obj : orderArray) {
			}
		}
		if (descArray != null) {
			for (Object obj : descArray) {
			}
		}

		StringBuffer orderBy = new StringBuffer();
		orderBy.append("");
		Map result = new HashMap(4);
		List<AbstractDto> bookings = new LinkedList<AbstractDto>();
		int count;

		int minLevelIndexLoc = 0;

		TableBookingDayDto day = null;

		String leftRepeating = "";
		// The join is added only together with the r.id clause, because that clause needs the
		// alias r.
		if (repeatingId >= 0)
			leftRepeating = " left join cb.repeating r";
		// With repeatingId 7 this reads "select cb from CustomerBooking cb left join cb.booking b
		// left join cb.repeating r where r.id = :repeatingId and cb.userGroup = :userGroup and
		// cb.bookingOrder = 0 order by b.startDate asc".
		String queryStr = "select cb from CustomerBooking cb "
				+ " left join cb.booking b "
				+ leftRepeating
				+ " where "
				+ extraWhere
				+ " and cb.userGroup = :userGroup "
				+ " and cb.bookingOrder = 0 "
				+ " order by b.startDate asc";

		Query query = entityManager.createQuery(queryStr);
		if (repeatingId >= 0)
			query.setParameter("repeatingId", repeatingId);

		// Find the first and last rows
		int minLevelIndex = -1;
		int maxLevelIndex = -1;
		int maxResults = 0;

		if (!multiLevelFilterSet) {
			maxResults = (int) (lastIndex - firstIndex);
			if (maxResults < 0)
				maxResults = 100;
		} else {
			// Among depth-1 entries, tracks the smallest and largest levelIndex and the list
			// position of the smallest, with -1 meaning none seen yet; indices 4, 2, 6 give min 2
			// at position 1 and max 6.
			for (VirtualLoad virtualLoad : multiLevelFilter) {
				if (virtualLoad.levelNestDepth == 1) {
					if (minLevelIndex == -1
							|| virtualLoad.levelIndex < minLevelIndex) {
						minLevelIndex = virtualLoad.levelIndex;
						minLevelIndexLoc = multiLevelFilter
								.indexOf(virtualLoad);
					}
					if (maxLevelIndex == -1
							|| virtualLoad.levelIndex > maxLevelIndex)
						maxLevelIndex = virtualLoad.levelIndex;
				}
			}
		}

		// Paging uses first and max after any pageStart/pageSize override from the filter.
		query.setMaxResults(max);
		query.setFirstResult(first);
		query.setParameter("userGroup", userGroupId);
		List<CustomerBooking> customerBookings = query.getResultList();
		if (!multiLevelFilterSet) {
			// May Need to adjust paging
		}

		// Rows are converted in query order, so the start-date ordering carries into resultList.
		for (CustomerBooking customerBooking : customerBookings) {
			TableBookingBookingDto bookingBookingDto = fromBooking(customerBooking);
			bookings.add(bookingBookingDto);
		}

		// Same where clause and parameters as the data query but without paging, so resultCount is
		// the total number of matching bookings; the booking join is left out because nothing here
		// sorts by it.
		Query countQuery = entityManager.createQuery("select count(cb) from CustomerBooking cb" + leftRepeating
				+ " where " + extraWhere + " and cb.userGroup = :userGroup and cb.bookingOrder = 0");
		if (repeatingId >= 0)
			countQuery.setParameter("repeatingId", repeatingId);
		countQuery.setParameter("userGroup", userGroupId);
		count = ((Long) countQuery.getSingleResult()).intValue();

		// Callers read these four keys: paging echo, total count and the page of DTOs.
		result.put("firstResult", first);
		result.put("maxResults", max);
		result.put("resultCount", count);
		result.put("resultList", bookings);

		return result;
	}

	/**
	 * Formats dates as day-month-year with dashes, two-digit day and month and four-digit year.
	 */
	private DateTimeFormatter parserDate = DateTimeFormat.forPattern("dd-MM-yyyy");

	private String genUniqueId(String prefix,
			LocalDate currentDate) {
		// Prefix and formatted date joined by a colon, so every DTO of one type on one date gets
		// the same id.
		return prefix + ":" + currentDate.toString(parserDate);
	}

	/**
	 * Each row must be an Object[] of {Long total, LocalDate date}; if a date repeats, the later
	 * row's total replaces the earlier one.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<LocalDate, Long> bookingCountsToHashmap(
			List<Object> bookingCounts) {
		HashMap<LocalDate, Long> hashMap = new HashMap<LocalDate, Long>();
		for (Object object : bookingCounts) {
			Object[] bookingCountArr = (Object[]) object;
			Long total = (Long) bookingCountArr[0];
			LocalDate date = (LocalDate) bookingCountArr[1];
			hashMap.put(date, total);
		}
		return hashMap;
	}

	private LocalDate dateFromLevelIndex(LocalDate startDate, int levelIndex) {
		// levelIndex 3 gives the date three days after startDate; 0 gives startDate itself.
		return startDate.plusDays(levelIndex);
	}

	// Sql results to Dto
	private TableBookingDayDto createTableBookingDayDto(Object[] bookingCountArr) {
		// The row layout is {Long total, LocalDate date}; total must be non-null because the
		// comparison with 0 unboxes it.
		Long total = (Long) bookingCountArr[0];
		LocalDate date = (LocalDate) bookingCountArr[1];
		TableBookingDayDto day = new TableBookingDayDto();
		day.setStartDate(date);
		day.setTotalChildren(total);
		// To make grid display blank, and not 0 value.
		if (total == 0)
			day.setTotalChildren(null);
		day.setUniqueId(genUniqueId("TableBookingDayDto", date));
		return day;
	}

	/**
	 * Copies a CustomerBooking and the entities it links into a flat grid DTO; getBooking() must
	 * be non-null because its start date, time, resource and id are read without a check.
	 */
	@Transactional
	private TableBookingBookingDto fromBooking(CustomerBooking customerBooking) {
		TableBookingBookingDto booking = new TableBookingBookingDto();
		booking.setBookingNote(customerBooking.getBookingNote());
		booking.setDurationMinutes(customerBooking.getDurationMinutes());

		// Missing business, class treatment and resource become empty strings rather than null.
		if (customerBooking.getBusiness() != null)
			booking.setBusiness(customerBooking.getBusiness().getBusinessName());
		else
			booking.setBusiness("");

		if (customerBooking.getClassTreatment() != null)
			booking.setClassTreatment(customerBooking.getClassTreatment()
					.getClassTreatmentName());
		else
			booking.setClassTreatment("");

		// Without a customer the name fields are left at whatever the DTO defaults to.
		if (customerBooking.getCustomer() != null) {
			booking.setCustomerFirstName(customerBooking.getCustomer()
					.getFirstName());
			booking.setCustomerLastName(customerBooking.getCustomer()
					.getLastName());
		}

		// Prices default to zero and are replaced only when a financial price record exists.
		booking.setCustomerPrice(new BigDecimal(0.0));
		if (customerBooking.getFinancialCustomerBookingPrice() != null)
			booking.setCustomerPrice(customerBooking
					.getFinancialCustomerBookingPrice().getEachCustomerAmount());

		booking.setStartDate(customerBooking.getBooking().getStartDate());
		booking.setStartTime(customerBooking.getBooking().getStartTime());
		booking.setEndTime(customerBooking.getEndTime());

		booking.setGroupOfCustomers(false);
		// Marked as a group only if the group exists and holds at least one customer; each member
		// becomes its own contact DTO added to the booking's group list.
		if (customerBooking.getCustomerGroup() != null
				&& customerBooking.getCustomerGroup().getGroupCustomer() != null
				&& customerBooking.getCustomerGroup().getGroupCustomer().size() > 0) {
			booking.setGroupOfCustomers(true);
			Set<Customer> groupCustomers = customerBooking.getCustomerGroup()
					.getGroupCustomer();
			for (Customer groupCustomer : groupCustomers) {
				TableBookingGroupCustomerDto addCustomer = new TableBookingGroupCustomerDto();
				addCustomer.setCustomerCode(groupCustomer.getCustomerNumber());
				addCustomer.setFirstName(groupCustomer.getFirstName());
				addCustomer.setLastName(groupCustomer.getLastName());
				addCustomer.setEnglishName(groupCustomer.getEnglishName());
				addCustomer.setChineseName(groupCustomer.getChineseName());
				addCustomer.setEmail(groupCustomer.getEmailAddress());
				addCustomer.setPhone(groupCustomer.getPhonePrimary());
				booking.getGroupCustomers().add(addCustomer);
			}
		}

		// True whenever the booking belongs to a repeating series.
		booking.setRepeating(customerBooking.getRepeating() != null);

		if (customerBooking.getStaffTeacher() != null) {
			booking.setStaffFirstName(customerBooking.getStaffTeacher()
					.getFirstName());
			booking.setStaffLastName(customerBooking.getStaffTeacher()
					.getLastName());
		}

		booking.setStaffPrice(new BigDecimal(0.0));
		if (customerBooking.getFinancialStaffBookingPrice() != null)
			booking.setStaffPrice(customerBooking
					.getFinancialStaffBookingPrice().getEachStaffAmount());

		if (customerBooking.getBooking().getBookingResource() != null)
			booking.setResource(customerBooking.getBooking()
					.getBookingResource().getBookingResource());
		else
			booking.setResource("");

		booking.setId(customerBooking.getId());
		booking.setBookingId(customerBooking.getBooking().getId());

		// Booking id 42 gives "TableBookingBookingDto:42", distinct from the day DTO ids.
		booking.setUniqueId("TableBookingBookingDto:"
				+ customerBooking.getId());
		return booking;
	}
}
