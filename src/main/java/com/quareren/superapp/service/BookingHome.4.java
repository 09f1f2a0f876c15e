package com.quareren.superapp.service;

import com.quareren.superapp.dto.AvailableBookingTimeResourceDto;
import com.quareren.superapp.dto.BookingSummaryDto;
import com.quareren.superapp.dto.BusinessDto;
import com.quareren.superapp.model.Booking;
import com.quareren.superapp.model.BookingResource;
import com.quareren.superapp.model.BookingResourceComparable;
import com.quareren.superapp.model.Business;
import com.quareren.superapp.model.ClassTreatment;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.CustomerNote;
import com.quareren.superapp.model.Repeating;
import com.quareren.superapp.model.Staff;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import org.jboss.seam.framework.EntityHome;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

@Name("bookingHome")
@Restrict("#{identity.loggedIn}")
@Scope(ScopeType.CONVERSATION)
public class BookingHome extends EntityHome<Booking> implements AbstractService {

	@In
	FullTextEntityManager entityManager;

	@In(scope = ScopeType.SESSION, required = false)
	private Long staffId;

	@In(required = false, scope = ScopeType.SESSION)
	private Long userGroupId = 0L;

	@In(create = true)
	public BookingHomeShared bookingHomeShared;

	@Transactional
	private Long findMaximumDisplayOrder(Long businessId, Boolean inBusiness) {
		if (inBusiness) {
			Long result = (Long) entityManager
					.createQuery(
							"select max(r.displayOrder) from BookingResource r where r.inBusiness is not null and r.inBusiness.id = :businessId")
					.setParameter("businessId", businessId).getSingleResult();
			if (result == null) {
				result = 0L;
			}
			return result;
		} else {
			// not in business
			Long result = (Long) entityManager.createQuery("select max(r.displayOrder) from BookingResource r where r.inBusiness is null").getSingleResult();
			if (result == null) {
				result = 0L;
			}
			return result;
		}
	}

	@Transactional
	public String createManyResource(String many, Long businessId, Boolean inBusiness) {
		// this takes a string from the client where each line is considered to
		// be a new resource
		// we need to create a new BookingResource object for each in the list
		Long displayOrder = 0L;
		displayOrder = findMaximumDisplayOrder(businessId, inBusiness) + 1;

		String[] lines = many.split("\\n");
		for (String line : lines) {
			if (line != null && line.trim().length() > 0) {
				BookingResource resource = new BookingResource();
				resource.setDisplayOrder(displayOrder);
				displayOrder++;
				String shortStr = line.trim();
				resource.setBookingResourceShort(shortStr);
				String longStr = line.trim();
				resource.setBookingResource(longStr);
				resource.setDeletedResource(false);
				if (inBusiness) {
					Business business = (Business) entityManager.find(Business.class, businessId);
					resource.setInBusiness(business);
				}
				entityManager.persist(resource);
			}
		}
		entityManager.flush();

		return "ok";
	}

	@Transactional
	public String moveUpBookingResource(Long id) {
		BookingResource resource = (BookingResource) entityManager.find(BookingResource.class, id);
		List<BookingResource> bookingResources = null;
		if (resource.getInBusiness() != null) {
			bookingResources = entityManager.createQuery(
					"select r from BookingResource r where r.userGroup = :userGroup and r.deletedResource = false and r.inBusiness = :inBusiness order by r.displayOrder")
					.setParameter("userGroup", userGroupId).setParameter("inBusiness", resource.getInBusiness())
					.getResultList();
		} else {
			bookingResources = entityManager.createQuery(
					"select r from BookingResource r where r.userGroup = :userGroup and r.deletedResource = false and r.inBusiness is null order by r.displayOrder")
					.setParameter("userGroup", userGroupId).getResultList();
		}
		Long displayOrder = 0L;
		BookingResource previousBookingResource = null;
		for (BookingResource bookingResource : bookingResources) {
			if (!id.equals(bookingResource.getId())) {
				displayOrder++;
				previousBookingResource = bookingResource;
			} else {
				if (previousBookingResource != null) {
					bookingResource.setDisplayOrder(displayOrder - 1);
					previousBookingResource.setDisplayOrder(displayOrder);
					entityManager.persist(bookingResource);
					entityManager.persist(previousBookingResource);
				}
				break;
			}
		}
		entityManager.flush();

		return "ok";
	}

	@Transactional
	public String moveDownBookingResource(Long id) {
		BookingResource resource = (BookingResource) entityManager.find(BookingResource.class, id);
		List<BookingResource> bookingResources = null;
		if (resource.getInBusiness() != null) {
			bookingResources = entityManager.createQuery(
					"select r from BookingResource r where r.userGroup = :userGroup and r.deletedResource = false and r.inBusiness = :inBusiness order by r.displayOrder")
					.setParameter("userGroup", userGroupId).setParameter("inBusiness", resource.getInBusiness())
					.getResultList();
		} else {
			bookingResources = entityManager.createQuery(
					"select r from BookingResource r where r.userGroup = :userGroup and r.deletedResource = false and r.inBusiness is null order by r.displayOrder")
					.setParameter("userGroup", userGroupId).getResultList();

		}
		int bookingResourcesLength = bookingResources.size();
		Long displayOrder = 0L;
		BookingResource nextBookingResource = null;
		for (BookingResource bookingResource : bookingResources) {

			if (!id.equals(bookingResource.getId())) {
				displayOrder++;
			} else {
				if (displayOrder.intValue() + 1 < bookingResourcesLength) {
					nextBookingResource = bookingResources.get(displayOrder.intValue() + 1);
					if (displayOrder < bookingResourcesLength) {
						bookingResource.setDisplayOrder(displayOrder + 1);
						nextBookingResource.setDisplayOrder(displayOrder);
						entityManager.persist(bookingResource);
						entityManager.persist(nextBookingResource);
					}
				}
				break;
			}
		}
		entityManager.flush();

		return "ok";
	}

	@Transactional
	// Counts bookings of the session's staff member that CONFLICT with this slot
	private Long findConflictingStaffBookings(LocalDate startDate, LocalTime startTime, LocalTime endTime,
			Repeating repeatCriteria) {

		// if there's a long list of dates, assemble the search accordingly
		String startDateIsCriteria = "and b.startDate = :startDate ";
		List<LocalDate> dates = null;
		if (repeatCriteria != null) {
			dates = bookingHomeShared.generateListOfDatesFrom(repeatCriteria);
			startDateIsCriteria = "and b.startDate in (:startDate) ";
		}

		// this query counts the conflicting (overlapping) bookings
		Query query = entityManager.createQuery("select count(cb.id) from CustomerBooking cb left join cb.booking b "
				// make sure this personal professional is available for this
				// slot (only personal professionals will have a booking for
				// their staffId)
				+ "where cb.staffTeacher.id = :staffTeacherId "
				// other criteria
				+ startDateIsCriteria + "and (" + "((:startTime <= b.startTime) " + "and (b.startTime < :endTime)) or "
				// slot can't have an existing booking between START and END
				// times
				+ "((:startTime < cb.endTime) " + "and (cb.endTime <= :endTime)) or "
				// is START time between any existing booking?
				+ "((b.startTime <= :startTime) " + "and (:startTime < cb.endTime)) or "
				// is END time between any existing booking?
				+ "((b.startTime < :endTime) " + "and (:endTime <= cb.endTime))" + ")" +
				// make sure this existing booking hasn't been cancelled
				" and not exists (select s from Strikeout s where s.customerBooking = cb) "
				// other bookings should refer to same user group
				+ "and cb.userGroup = :userGroup").setParameter("staffTeacherId", staffId)
						.setParameter("startTime", startTime).setParameter("endTime", endTime)
						.setParameter("userGroup", userGroupId);
		if (repeatCriteria == null) {
			query.setParameter("startDate", startDate);
		} else {
			query.setParameter("startDate", dates);
		}
		Long bookingsFound = (Long) query.getSingleResult();
		return bookingsFound;
	}

	@Transactional
	// find any booking conflicts with the resource
	private Long findConflictingResourceBookings(Long bookingResourceId, LocalDate startDate, LocalTime startTime,
			LocalTime endTime, Repeating repeatCriteria) {

		// if there's a long list of dates, assemble the search accordingly
		String startDateIsCriteria = "and b.startDate = :startDate ";
		List<LocalDate> dates = null;
		if (repeatCriteria != null) {
			dates = bookingHomeShared.generateListOfDatesFrom(repeatCriteria);
			startDateIsCriteria = "and b.startDate in (:startDate) ";
		}

		// this query counts the conflicting (overlapping) bookings
		Query query = entityManager.createQuery(
				"select count(cb.id) from CustomerBooking cb left join cb.booking b left join b.bookingResource r where r.id = :bookingResourceId "
						+ startDateIsCriteria + "and (" + "((:startTime <= b.startTime) "
						+ "and (b.startTime < :endTime)) or "
						// slot can't have an existing booking between START and
						// END
						// times
						+ "((:startTime < cb.endTime) " + "and (cb.endTime <= :endTime)) or "
						// is START time between any existing booking?
						+ "((b.startTime <= :startTime) " + "and (:startTime < cb.endTime)) or "
						// is END time between any existing booking?
						+ "((b.startTime < :endTime) " + "and (:endTime <= cb.endTime))" + ") "
						// make sure this existing booking hasn't been cancelled
						+ "and not exists (select s from Strikeout s where s.customerBooking = cb) "
						// other bookings should refer to same user group
						+ "and cb.userGroup = :userGroup")
				.setParameter("bookingResourceId", bookingResourceId).setParameter("startTime", startTime)
				.setParameter("endTime", endTime).setParameter("userGroup", userGroupId);
		if (repeatCriteria == null) {
			query.setParameter("startDate", startDate);
		} else {
			query.setParameter("startDate", dates);
		}
		Long bookingsFound = (Long) query.getSingleResult();
		return bookingsFound;
	}

	@Transactional
	public List<AvailableBookingTimeResourceDto> queryForAvailableBookingTimeResource(LocalDate date, LocalTime time,
			Long minuteDuration, BusinessDto businessDto, Long bookingResourceId, Long staffId,
			Boolean automaticResourceSelection, Boolean firstFromleft, Boolean firstFromRight, Boolean randomMethod,
			Boolean farFromOthers, Long distanceFrom, Repeating repeatCriteria) {
		time = new LocalTime(time.getHourOfDay(), time.getMinuteOfHour(), 0, 0);
		BookingResource resource = null;
		if (bookingResourceId != null && bookingResourceId >= 0) {
			resource = (BookingResource) entityManager.find(BookingResource.class, bookingResourceId);
		}
		LinkedList<AvailableBookingTimeResourceDto> result = new LinkedList<AvailableBookingTimeResourceDto>();
		// in case any messages from the system, the first entry in result
		// will be a message/error
		AvailableBookingTimeResourceDto message = new AvailableBookingTimeResourceDto();
		message.setContainsMessageOnly(true);
		message.setMessageLine1("");
		message.setMessageLine2("");
		message.setMessageLine3("");

		List<String> messages = new LinkedList<String>();
		LocalTime endTime = time.plusMinutes(minuteDuration.intValue());

		Long bookingsFound = 0L;
		// first, exact match is attempted
		if (bookingResourceId != null && bookingResourceId >= 0) {
			bookingsFound = findConflictingResourceBookings(bookingResourceId, date, time, endTime, repeatCriteria);
			if (bookingsFound > 0) {
				messages.add(
						"This resource overlaps an existing booking. Please select a different resource or date/time to prevent overlap.");
			}
		}
		// is the selected staff available for this date and time?
		if (staffId != null && staffId >= 0) {
			Long bookingsFoundStaff = findConflictingStaffBookings(date, time, endTime, repeatCriteria);
			bookingsFound += bookingsFoundStaff;
			if (bookingsFoundStaff > 0) {
				messages.add(
						"This staff overlaps an existing booking. Please select a different staff or date/time to prevent overlap.");
			}
		}

		if (bookingsFound == 0) {
			if (!automaticResourceSelection) {
				AvailableBookingTimeResourceDto add = new AvailableBookingTimeResourceDto();
				add.setResource(resource);
				add.setStartDate(date);
				add.setStartTime(time);
				add.setExactMatch(true);
				result.add(add);
			}
		} else {
			messages.add("No exact match was found for your booking as other bookings conflict with this one.");
		}

		// automatic selection
		if (automaticResourceSelection) {
			// candidates will be all resources EXCEPT resources which already have a booking
			List<BookingResource> resources;
			if (businessDto == null) {
				resources = entityManager.createQuery(
						"select r from BookingResource r where r.userGroup = :userGroup and r.inBusiness is null order by r.displayOrder")
						.setParameter("userGroup", userGroupId).getResultList();
			} else {
				resources = entityManager.createQuery(
						"select r from BookingResource r where r.userGroup = :userGroup and r.inBusiness is not null and r.inBusiness.id = :inBusinessId order by r.displayOrder")
						.setParameter("userGroup", userGroupId)
						.setParameter("inBusinessId", businessDto.getId()).getResultList();
			}
			List<CustomerBooking> usedBookings;
			if (businessDto == null) {
				usedBookings = entityManager.createQuery(

						"select cb from CustomerBooking cb left join cb.booking b left join b.bookingResource r where cb.booking.startDate = :startDate and "
								+

								"(((b.startTime >= :startTime) and (b.startTime < :endTime)) or ((cb.endTime > :startTime) and (cb.endTime <= :endTime)) or ((b.startTime < :startTime) and (cb.endTime > :endTime))) and not exists (select s from Strikeout s where s.customerBooking = cb) "
								+

								"and cb.userGroup = :userGroup and cb.booking.bookingResource.inBusiness is null")
						.setParameter("startDate", date).setParameter("startTime", time).setParameter("endTime", endTime)
						.setParameter("userGroup", userGroupId).getResultList();
			} else {
				usedBookings = entityManager.createQuery(

						"select cb from CustomerBooking cb left join cb.booking b left join b.bookingResource r where cb.booking.startDate = :startDate and "
								+

								"(((b.startTime >= :startTime) and (b.startTime < :endTime)) or ((cb.endTime > :startTime) and (cb.endTime <= :endTime)) or ((b.startTime < :startTime) and (cb.endTime > :endTime))) and not exists (select s from Strikeout s where s.customerBooking = cb) "
								+

								"and cb.userGroup = :userGroup and cb.booking.bookingResource.inBusiness is not null and cb.booking.bookingResource.inBusiness.id = :inBusinessId")
						.setParameter("startDate", date).setParameter("startTime", time).setParameter("endTime", endTime)
						.setParameter("inBusinessId", businessDto.getId()).setParameter("userGroup", userGroupId)
						.getResultList();
			}

			List<BookingResource> usedResources = new LinkedList<BookingResource>();
			Map<Long, BookingResource> mapUsedBookingResources = new HashMap<Long, BookingResource>();
			for (CustomerBooking usedBooking : usedBookings) {
				BookingResource bookingResource = usedBooking.getBooking().getBookingResource();
				mapUsedBookingResources.put(bookingResource.getId(), bookingResource);
				usedResources.add(bookingResource);
			}

			Set<BookingResource> resourcesSet = new HashSet<BookingResource>();
			List<BookingResourceComparable> orderedListBookingResource = new ArrayList<BookingResourceComparable>();
			for (BookingResource bookingResource : resources) {
				if (!mapUsedBookingResources.containsKey(bookingResource.getId())) {
					resourcesSet.add(bookingResource);
				}
			}
			if (resourcesSet.size() > 0) {

				List<BookingResource> orderedListBR = new ArrayList<BookingResource>(resourcesSet);

				for (BookingResource bookingResource : orderedListBR) {
					// use the comparable interface to sort by display order
					orderedListBookingResource.add(new BookingResourceComparable(bookingResource));
				}
				Collections.sort(orderedListBookingResource);

				BookingResource automaticResource = null;
				if (firstFromleft) {
					// count distanceFrom places back from the last resource,
					// never going below the first one
					int from = orderedListBookingResource.size() - 1;
					from -= distanceFrom.intValue() - 1;
					if (from < 0) {
						from = 0;
					}
					automaticResource = orderedListBookingResource.get(from);
				}
				if (firstFromRight) {
					// if our chosen point is 3 places from the right, we start at 0, so we need to
					// add 2 to select the correct item in the list.
					int from = 0;
					from += distanceFrom.intValue() - 1;
					if (from > orderedListBookingResource.size() - 1) {
						from = orderedListBookingResource.size() - 1;
					}
					automaticResource = orderedListBookingResource.get(from);

				}
				if (randomMethod) {
					double rand = Math.floor(Math.random() * orderedListBookingResource.size());
					int pos = (int) rand;
					automaticResource = orderedListBookingResource.get(pos);
				}
				if (farFromOthers) {
					int longestSegmentLength = 0;
					int longestSegmentStart = 0;
					int currentSegmentLength = 0;
					int currentSegmentStart = 0;
					int previousDisplayOrder = -1;
					boolean isFirst = true;
					// segment starts are kept as positions in the list
					int index = 0;

					for (BookingResourceComparable bookingResource : orderedListBookingResource) {
						if (isFirst) {
							isFirst = false;
							currentSegmentStart = index;
						}
						int currentDisplayOrder = bookingResource.getDisplayOrder().intValue();
						// if difference with previous is 1, then the segment continues
						if ((currentDisplayOrder - previousDisplayOrder) == 1) {
							currentSegmentLength++;
						} else {
							// this signals the end of one segment
							// if it is longer than the last longest, then we have a new
							// candidate
							if (currentSegmentLength > longestSegmentLength) {
								longestSegmentLength = currentSegmentLength;
								longestSegmentStart = currentSegmentStart;
							}
							currentSegmentStart = index;
							currentSegmentLength = 0;
						}
						previousDisplayOrder = bookingResource.getDisplayOrder().intValue();
						index++;
					}
					// the last segment is a candidate as well
					if (currentSegmentLength > longestSegmentLength) {
						longestSegmentLength = currentSegmentLength;
						longestSegmentStart = currentSegmentStart;
					}
					// find the middle resource of the longest segment
					int start = longestSegmentStart;
					int end = longestSegmentLength / 2;
					automaticResource = orderedListBookingResource.get(start + end);
				}

				if (automaticResource != null) {
					AvailableBookingTimeResourceDto add = new AvailableBookingTimeResourceDto();
					add.setResource(automaticResource.copyFrom());
					add.setStartDate(date);
					add.setStartTime(time);
					add.setExactMatch(false);
					add.setTotalItems(new Long(orderedListBookingResource.size()));
					result.add(add);
				}

			}
		}

		if (messages.size() > 0) {
			int loop = 0;
			for (String s : messages) {
				if (loop == 0) {
					message.setMessageLine1(s);
				}
				if (loop == 1) {
					message.setMessageLine2(s);
				}
				if (loop == 2) {
					message.setMessageLine3(s);
				}
				loop++;
			}
			result.addFirst(message);
		}
		return result;
	}

	@Transactional
	public BookingSummaryDto generateSummaryForBooking(LocalDate today, LocalDate date, LocalTime time,
			Long minuteDuration, BusinessDto businessDto, Long bookingResourceId, Long staffId, Long customerId,
			Long classTreatmentId, Repeating repeatingCriteria) {
		BookingSummaryDto result = new BookingSummaryDto();
		// if there's any repeating criteria, we need to generate list of dates
		// this is to be attached for later use
		if (repeatingCriteria != null) {
			result.setDateList(bookingHomeShared.generateListOfDatesFrom(repeatingCriteria));
		}

		if (staffId != null && staffId >= 0) {
			Staff staff = entityManager.find(Staff.class, staffId);
			result.setStaff(staff);
			// the booking lists are left empty
			LinkedList<CustomerBooking> pastList = new LinkedList<CustomerBooking>();
			LinkedList<CustomerBooking> todayList = new LinkedList<CustomerBooking>();
			LinkedList<CustomerBooking> futureList = new LinkedList<CustomerBooking>();

			result.setStaffBookingListInPast(pastList);
			result.setStaffBookingListToday(todayList);
			result.setStaffBookingListInFuture(futureList);
			result.setTotalStaffBookings(0L);
		}

		if (businessDto != null && businessDto.getId() != null && businessDto.getId() >= 0) {
			Business business = entityManager.find(Business.class, businessDto.getId());
			result.setBusiness(business);
		}

		if (bookingResourceId != null && bookingResourceId >= 0) {
			BookingResource bookingResource = entityManager.find(BookingResource.class, bookingResourceId);
			result.setBookingResource(bookingResource);
		}

		if (customerId != null && customerId >= 0) {
			Customer customer = entityManager.find(Customer.class, customerId);
			Collection<CustomerNote> notes = customer.getCustomerNote();
			for (CustomerNote note : notes) {
				Long id = note.getId(); // just making sure these are returned by hibernate from the database
			}
			result.setCustomer(customer);
			// the booking lists are left empty
			LinkedList<CustomerBooking> pastList = new LinkedList<CustomerBooking>();
			LinkedList<CustomerBooking> todayList = new LinkedList<CustomerBooking>();
			LinkedList<CustomerBooking> futureList = new LinkedList<CustomerBooking>();

			result.setCustomerBookingListInPast(pastList);
			result.setCustomerBookingListToday(todayList);
			result.setCustomerBookingListInFuture(futureList);
			result.setTotalCustomerBookings(0L);
		}

		if (classTreatmentId != null && classTreatmentId >= 0) {
			ClassTreatment classTreatment = entityManager.find(ClassTreatment.class, classTreatmentId);
			result.setClassTreatment(classTreatment);
		}

		return result;
	}

	@Transactional
	public Long getTotalTeachersForDay(LocalDate day, Boolean inBusiness, Long businessId) {
		// loads the staff list to count it; a COUNT query would leave less work for hibernate
		List<Staff> result = getTeachersForDayByPageIndex(day, inBusiness, businessId, 0L, 99999L);
		if (result != null) {
			return new Long(result.size());
		} else {
			return 0L;
		}
	}

	@Transactional
	public List<Staff> getTeachersForDayByPageIndex(LocalDate day, Boolean inBusiness, Long businessId, Long pageIndex,
			Long pageSize) {
		// find all staff who are teaching on this day
		List<Staff> result = null;
		if (!inBusiness) {
			result = entityManager.createQuery(
					"select distinct(s) from Staff s, CustomerBooking b where b.staffTeacher = s and b.userGroup = :userGroup and b.booking.startDate = :dayDate order by s.firstName")
					.setParameter("dayDate", day).setParameter("userGroup", userGroupId)
					.setFirstResult(pageIndex.intValue() * pageSize.intValue()).setMaxResults(pageSize.intValue()).getResultList();
		} else {
			result = entityManager.createQuery(
					"select distinct(s) from Staff s, CustomerBooking b  left join b.business bus  where  bus.id = :businessId and b.staffTeacher = s and b.userGroup = :userGroup and b.booking.startDate = :dayDate order by s.firstName")
					.setParameter("businessId", businessId).setParameter("dayDate", day)
					.setParameter("userGroup", userGroupId).setFirstResult(pageIndex.intValue() * pageSize.intValue())
					.setMaxResults(pageSize.intValue()).getResultList();
		}
		return result;
	}

}
