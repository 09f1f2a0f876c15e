/*
 * Builds the rows of a day-by-day booking table for the session's user group and returns them in a
 * map with firstResult, maxResults, resultCount and resultList. find reads dates, a business id,
 * an index window and an optional multiLevelFilter from the filter map, then runs one grouped
 * query for per-day booking counts. Without multiLevelFilter it emits one row for each day in the
 * window and fills gaps with zero-count rows. With it, find follows the filter's entries in order:
 * depth-1 entries become day rows, and depth-2 entries become booking rows, fetched per day and
 * cached in secondLevelBookings. Helpers turn count rows and CustomerBooking entities into DTOs
 * whose ids come from the type plus either the date or the booking id.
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
import java.util.ArrayList;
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
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@Name("tableBookingQuery")
@Restrict("#{identity.loggedIn}")
@Scope(ScopeType.EVENT)
public class TableBookingQuery implements AbstractService{


	private static final long serialVersionUID = 1L;

	
	@In 
    FullTextEntityManager entityManager;
	
	
	/**
	 * Injected from the session as required, so Seam refuses to inject the component when no
	 * customerId is set there.
	 */
	@SuppressWarnings("unused")
	@In(scope=ScopeType.SESSION)
	private Long customerId;  
	
    @In(required=false, scope=ScopeType.SESSION)
    private Long userGroupId;
    
    @In(required=false, scope=ScopeType.EVENT)
    private StaffDto selectedStaff;
	


	@SuppressWarnings("unused")
	private final int MAX_RESULTS = 50;


	/**
	 * Parses the startDate and endDate filter values and formats the date part of day-row ids, so
	 * both use day-month-year with dashes.
	 */
	private DateTimeFormatter parserDate = DateTimeFormat.forPattern("dd-MM-yyyy"); 
	
    
    /**
     * One entry of multiLevelFilter: levelNestDepth 1 marks a day row and 2 a booking row within a
     * day. levelIndex holds the entry's recordIndex, which is a day offset from startDate for
     * depth 1 and a booking position within its day for depth 2.
     */
    class VirtualLoad {
    	public int levelIndex = 0;
    	public int levelNestDepth = 0;
		public Object value = null;	    	
    }
    
	/**
	 * Holds the bookings fetched for one day; it is stored by date in secondLevelBookings, and a
	 * day is only queried while its date is absent from that map.
	 */
	class SecondLevelBookings {
		public List<CustomerBooking> customerBookings = null;
	}
    
    /**
     * Expects filter to be a HashMap and order and desc to be Object arrays or null; the filter
     * must carry startDate, since both branches shift it with plusDays.
     */
    @SuppressWarnings("unused")
	@Transactional
	public Map find(Object filter, int first, int max, Object order, Object desc){
			
			new Date().getTimezoneOffset();		
	
			HashMap filterHashmap = (HashMap) filter;
	        Object[] orderArray = (Object[]) order;
	        Object[] descArray = (Object[]) desc;
			
	        Iterator iterator = filterHashmap.keySet().iterator();
	        
	    	String startDateString = "";
	    	String endDateString = "";
	    	
    		LocalDate startDate = null;
    		LocalDate endDate = null;
    	
    		Long businessId = (long) -1;
			String extraWhere = "";
			

    		Long firstIndex = (long) 0;
    		Long lastIndex = (long) 0;
    		
    		LinkedList<VirtualLoad> multiLevelFilter = new LinkedList<VirtualLoad>();
    		Boolean multiLevelFilterSet = false;
    		
	        String key;
	        String value;
	        
	        // Keys match case-insensitively and every value is read through toString, so numbers
	        // may arrive as strings or as numbers; a malformed date or number throws out of find.
	        while (iterator.hasNext()){
	    		key = iterator.next().toString();
	    		
	    		if (key.equalsIgnoreCase("startDate")) {
	    			value = filterHashmap.get(key).toString();
	    			startDateString = value;
	    			DateTime dateTime =  parserDate.parseDateTime(startDateString);
	    			startDate = dateTime.toLocalDate();

	     		}

	    		if (key.equalsIgnoreCase("endDate")) {
	    			value = filterHashmap.get(key).toString();
	    			endDateString = value;
	    			DateTime dateTime =  parserDate.parseDateTime(endDateString);
	    			endDate = dateTime.toLocalDate();
	     		}	    	
	    		 
	    		if (key.equalsIgnoreCase("businessId")) {
	    			value = filterHashmap.get(key).toString();
	    			businessId = Long.parseLong(value);
	    			// A negative businessId leaves the business out, because extraWhere and the
	    			// bus join are only added for zero or above.
	    			if (businessId >= 0) {
	    				extraWhere = "bus.id = :businessId and ";
	    			}
	     		}	    
	    		
	    		if (key.equalsIgnoreCase("firstIndex")) {
	    			value = filterHashmap.get(key).toString();
	    			firstIndex = Long.parseLong(value);
	     		}
	    		
	    		if (key.equalsIgnoreCase("lastIndex")) {
	    			value = filterHashmap.get(key).toString();
	    			lastIndex = Long.parseLong(value);
	     		}
	    		
	    		if (key.equalsIgnoreCase("multiLevelFilter")) {
	    			
		    		multiLevelFilterSet = true;
		    		Integer valueInteger;
		        	VirtualLoad virtualLoad;
		    		
	    			// Each element is a map whose recordIndex and levelNestDepth become a
	    			// VirtualLoad, and a key missing from it leaves that field at 0; list order is
	    			// kept because the walk below depends on it.
	    			ArrayCollection collection = (ArrayCollection) filterHashmap.get(key);
	    			for ( Object obj : collection) {
	    				
	                	HashMap<String, Integer> hashMap = (HashMap) obj;
				        Set entrySet = hashMap.entrySet();

				        virtualLoad = new VirtualLoad();
				        for (Object entryObject : entrySet) {
				            java.util.Map.Entry<String, Integer> entry = (java.util.Map.Entry<String, Integer>) entryObject;
				            valueInteger = entry.getValue();
				            if (entry.getKey().equals("levelNestDepth")) {
			                	virtualLoad.levelNestDepth = valueInteger;
				            }
				            if (entry.getKey().equals("recordIndex")) {
			                	virtualLoad.levelIndex = valueInteger;
				            }		            
				        }
				        multiLevelFilter.add(virtualLoad);
	    			}
	    			
	    		}
	        }
	        
	        for (VirtualLoad virtualLoad : multiLevelFilter) {
	        }
	        
	        if (orderArray != null) {
	            for (Object o : orderArray) {
	            }
	        }
	        
	        if (descArray != null) {
	            for (Object o : descArray) {
	        	
	            }
	        }
	        
			StringBuffer orderBy = new StringBuffer();
			
			orderBy.append("");
	        
			Map result = new HashMap(4);	
			List<AbstractDto> bookings = new LinkedList<AbstractDto>();
			
			int minLevelIndexLoc = 0;
			TableBookingDayDto day = null;
			
			String leftBusiness = "";
			if (businessId >= 0) {
				leftBusiness = " left join cb.business bus";
								
			}
			
			// Counts bookings with bookingOrder 0 per start date between both dates inclusive, in
			// ascending date order, and days without bookings yield no row. extraWhere uses the
			// bus alias, so it must always be paired with the leftBusiness join.
			Query query = entityManager.createQuery(
					"select count(cb), b.startDate from CustomerBooking cb " +  
					" left join cb.booking b " + leftBusiness +
					" where " + extraWhere + " b.startDate >= :startDate " +
					" and b.startDate <= :endDate " +
					" and cb.userGroup = :userGroup " +  
					" and cb.bookingOrder = 0 " + 
					" group by b.startDate" + 
					" order by b.startDate asc"
					); 
			
			if (businessId >= 0) {
				query.setParameter("businessId", businessId);
			}
			
			int minLevelIndex = -1;
			int maxLevelIndex = -1;
			int maxResults = 0;
			
			// In window mode the index pair picks days relative to startDate and replaces any
			// endDate from the filter. Example: firstIndex 10 and lastIndex 40 give 30 days, so
			// startDate becomes S+10 and endDate S+40; a lastIndex below firstIndex falls back to
			// 100 days.
			if (multiLevelFilterSet == false) {
				maxResults = (int) (lastIndex - firstIndex);
				
				if (maxResults < 0) {
					maxResults = 100;
				}
				if (firstIndex > 0) {
					startDate = startDate.plusDays(firstIndex.intValue());
				}
				endDate = startDate.plusDays(maxResults);
				
			} else {
				
				// Finds the smallest and largest day offset among depth-1 entries and the list
				// position of the smallest. Example: depth-1 indexes 5, 6 and 7 make the range S+5
				// to S+7. With no depth-1 entry both stay -1, so the range is the single day S-1.
				for (VirtualLoad virtualLoad : multiLevelFilter) {
					if (virtualLoad.levelNestDepth == 1) {
						if (minLevelIndex == -1) {
							minLevelIndex =  virtualLoad.levelIndex;
							minLevelIndexLoc = multiLevelFilter.indexOf(virtualLoad);
						} else if (virtualLoad.levelIndex < minLevelIndex) { // if second or more
							minLevelIndex =  virtualLoad.levelIndex;
							minLevelIndexLoc = multiLevelFilter.indexOf(virtualLoad);
						}
						if (maxLevelIndex == -1) {
							maxLevelIndex =  virtualLoad.levelIndex;
						} else if (virtualLoad.levelIndex > maxLevelIndex) {
							maxLevelIndex =  virtualLoad.levelIndex;								
						}
					}
				}
				startDate = startDate.plusDays(minLevelIndex);
				endDate = startDate.plusDays(maxLevelIndex - minLevelIndex);
			}
			
			// The query's date bounds are both inclusive, so the row limit is the day span plus
			// one; S+10 to S+40 allows 31 rows.
			query.setMaxResults(org.joda.time.Days.daysBetween(startDate, endDate).getDays() + 1);
			query.setFirstResult(0);
			query.setParameter("startDate", startDate).setParameter("endDate", endDate).setParameter("userGroup", userGroupId);
			
			List<Object> bookingCounts = query.getResultList();
			
			Long total;
			LocalDate date;
			Object[] bookingCountArr;
			
			if (multiLevelFilterSet == false) {
			
				Iterator iteratorBookingCounts = bookingCounts.iterator();
				LocalDate currentDate;
				Object currentBookingCount;
				
				// No booking counts at all means every day in the range is empty
				currentBookingCount = iteratorBookingCounts.hasNext() ? iteratorBookingCounts.next() : null;
				// Walks each day from startDate up to but not including endDate, merging the
				// ascending count rows into the walk: a matching row becomes a day with its count,
				// and any other day gets a zero-count row. The cursor only advances after a match,
				// which keeps the rows aligned with the days.
				currentDate = startDate.plusDays(0);		
				while (currentDate.isBefore(endDate)) {
					bookingCountArr = (Object[]) currentBookingCount;		
					date = bookingCountArr != null ? (LocalDate) bookingCountArr[1] : null;
	
					if (currentDate.equals(date)) {
						bookings.add(this.createTableBookingDayDto(bookingCountArr));
						if (iteratorBookingCounts.hasNext()) {
							currentBookingCount = iteratorBookingCounts.next();
						}
					} else {
					    TableBookingDayDto dayInsert = new TableBookingDayDto();
					    dayInsert.setStartDate(currentDate);
					    dayInsert.setTotalChildren(0L);
					    dayInsert.setUniqueId(this.genUniqueId("TableBookingDayDto", currentDate));
					    bookings.add(dayInsert);
					}
					currentDate = currentDate.plusDays(1);
				}
	
				
				
				// resultCount is the number of day rows, 30 in the example above, while
				// firstResult and maxResults echo the caller's arguments.
				Long count = new Long(bookings.size());
				
				TableBookingDayDto dayDto = null;
				for (AbstractDto booking : bookings) {
					if (booking instanceof TableBookingDayDto) {
						dayDto = (TableBookingDayDto) booking;
					}
				}
				result.put("firstResult", first);
				result.put("maxResults", max);
				result.put("resultCount", count);
				result.put("resultList", bookings);
								
			} else {
				
				// A date lookup lets each day row find its total, with a day that had no bookings
				// falling back to 0 below.
				HashMap<LocalDate, Long> bookingCountsHashmap = this.bookingCountsToHashmap(bookingCounts);
				
				List<AbstractDto> newBookings = new ArrayList<AbstractDto>(maxResults);
				LocalDate currentDate = startDate.plusDays(0);
				HashMap<LocalDate, SecondLevelBookings> secondLevelBookings = new HashMap<LocalDate, SecondLevelBookings>();
				
				TableBookingDayDto newDay;

				Query queryCustomerBookings;
				SecondLevelBookings secondLevel;
				VirtualLoad startVirtualLoad;
				VirtualLoad endVirtualLoad;
				
				int startLevelIndex = 0;
				LocalDate todaysDate;
				
				int start;
				int end;
				int counter;
				int offset;
				VirtualLoad walkingVirtualLoad;
				TableBookingBookingDto bookingBookingDto;
	
	        	for (VirtualLoad virtualLoad : multiLevelFilter) {
				}				
				for (VirtualLoad virtualLoad : multiLevelFilter) {
				}
				
				Boolean hasBeenAtLevelOne = false;
				// currentDate starts at the first requested day and moves one day per depth-1
				// entry, so the n-th depth-1 entry gets startDate plus n-1 whatever its own
				// levelIndex is.
				for (VirtualLoad virtualLoad : multiLevelFilter) {
					
		        	// Depth-1 entries become day rows, depth-2 entries with a levelIndex other
		        	// than -1 become booking rows, and any other entry adds nothing.
		        	if (virtualLoad.levelNestDepth == 1) {
		    			total = bookingCountsHashmap.get(currentDate);
		    			if (total == null) {
		    				total = (long) 0;
		    			}
		    		    newDay = new TableBookingDayDto();
		    		    newDay.setStartDate(currentDate);
		    		    newDay.setUniqueId(this.genUniqueId("TableBookingDayDto", currentDate));
		    		    newDay.setTotalChildren(total);
		    		    bookings.add(newDay);
		    		    currentDate = currentDate.plusDays(1);
		    		    hasBeenAtLevelOne = true;
					
		        	} else if (virtualLoad.levelNestDepth == 2 && virtualLoad.levelIndex != -1) {
		    			
		        		counter = 0;
		        		
		    			// At a new data row, pull out the customer record relevant to it
		    			todaysDate = currentDate.minusDays(counter);
		    			
		    			// Picks the day a booking row belongs to. Once a day row has been emitted,
		    			// or when the smallest day entry is not first in the list, it is the day
		    			// before currentDate, that is the last emitted day or, before any, the day
		    			// before the range. The else branch is reached only when no depth-1 entry
		    			// exists; startDate is then S-1, so rows are read from S.
		    			if (minLevelIndexLoc > 0) {
		    				hasBeenAtLevelOne = true;
		    			}
		    			
		    			if (hasBeenAtLevelOne) {
		    				todaysDate = currentDate.minusDays(1);	
		    			} else {
		    				todaysDate = currentDate.plusDays(1);
		    			}
		    			
		    			if (secondLevelBookings.containsKey(todaysDate) == false) {

			    			// Finds the run of consecutive depth-2 entries starting here and steps
			    			// back to its last member, so that one query covers the whole run.
			    			// Example: entries at list positions 3 to 5 with recordIndex 2, 3 and
			    			// 4, followed by a depth-1 entry, stop end at 6, step back to 5 and
			    			// fetch 3 bookings starting at position 2.
			    			start = multiLevelFilter.indexOf(virtualLoad);
			    			end = start;
			    			walkingVirtualLoad = virtualLoad;
			    			while (walkingVirtualLoad != null && end < multiLevelFilter.size() && walkingVirtualLoad.levelNestDepth == 2) {
			    				end++;
			    				if (end == multiLevelFilter.size()) {
			    					walkingVirtualLoad = null;
			    				} else {
			    					walkingVirtualLoad = multiLevelFilter.get(end);
			    				}
			    			}
			    			if (end >= start) {
			    				end--;
			    				walkingVirtualLoad = multiLevelFilter.get(end);
			    			}
			    			startVirtualLoad = virtualLoad;
			    			endVirtualLoad = walkingVirtualLoad;
			    			startLevelIndex = startVirtualLoad.levelIndex;
		    				if (businessId >= 0) {
		    					leftBusiness = " left join cb.business bus ";
		    				}
			    			// Loads that day's bookings ordered by start time, with ties going to
			    			// the higher id, and fetches each booking's booking and customer in
			    			// the same query.
			    			queryCustomerBookings = entityManager.createQuery(
									"select cb from CustomerBooking cb " +
									" left join fetch cb.booking b " +  
									" left join fetch cb.customer c " +
									leftBusiness + 
									" where " + extraWhere + " b.startDate = :startDate " +
									" and cb.userGroup = :userGroup " +  
									" and cb.bookingOrder = 0 " + 
									" order by b.startTimeNumber asc, b.id desc"); 
							
			    			queryCustomerBookings.setParameter("startDate", todaysDate).setParameter("userGroup", userGroupId);
			    			if (businessId >= 0) {
			    				queryCustomerBookings.setParameter("businessId", businessId);
			    			}
			    			List<CustomerBooking> customerBookings = queryCustomerBookings.setFirstResult(startVirtualLoad.levelIndex).setMaxResults(endVirtualLoad.levelIndex - startVirtualLoad.levelIndex + 1).getResultList();
	
			    			secondLevel = new SecondLevelBookings();
			    			secondLevel.customerBookings = customerBookings;
			    			secondLevelBookings.put(todaysDate, secondLevel);
		    			}
		    			
		    			
		    			// Later entries for the same day reuse the cached list, so offset is
		    			// measured from the levelIndex of the run that filled it, and an offset
		    			// past the fetched rows adds nothing. In the example, recordIndex 4 gives
		    			// offset 2.
		    			secondLevel = secondLevelBookings.get(todaysDate);
		    			offset = virtualLoad.levelIndex - startLevelIndex;
		    			if (offset < secondLevel.customerBookings.size())  {
			    			bookingBookingDto = this.fromBooking(secondLevel.customerBookings.get(offset));
			    			bookings.add(bookingBookingDto);
		    			}
		    			
					}
				}
				
				// resultCount counts both day rows and booking rows, and firstResult is reported
				// as 0.
				maxResults = bookings.size();
				first = 0;
				
				result.put("firstResult", first);
				result.put("maxResults", max);
				result.put("resultCount", maxResults);
				result.put("resultList", bookings);
			}
			return result;
	}

    /**
     * Joins the prefix and the date in dd-MM-yyyy form, so a given day's row gets the same id
     * whichever branch built it.
     */
    private String genUniqueId(String prefix, LocalDate currentDate) {
    	return prefix + ":" + currentDate.toString(parserDate);
	}


	/**
	 * A later row for the same date would overwrite the earlier total, though the grouped query
	 * yields one row per date.
	 */
	private HashMap<LocalDate, Long> bookingCountsToHashmap(List<Object> bookingCounts) {
		
		Long total;
		LocalDate date;
		Object[] bookingCountArr;
		HashMap<LocalDate, Long> hashMap = new HashMap<LocalDate, Long>();

		
		for (Object bookingCount : bookingCounts) {
			bookingCountArr = (Object[]) bookingCount;
			total = (Long) bookingCountArr[0];
			date = (LocalDate) bookingCountArr[1];
			hashMap.put(date, total);
		}
		
		return hashMap;
		
	}

    private LocalDate dateFromLevelIndex(LocalDate startDate, int levelIndex) {
    	
    	return startDate.plusDays(levelIndex);
	}
	

	/**
	 * Expects a count row holding the count and then the date; a zero count is stored as null
	 * children rather than 0.
	 */
	private TableBookingDayDto createTableBookingDayDto(Object[] bookingCountArr) {
		
		Long total = (Long) bookingCountArr[0];
		LocalDate date = (LocalDate) bookingCountArr[1];
		TableBookingDayDto day = new TableBookingDayDto();
		day.setStartDate(date);
		day.setTotalChildren(total);
		if (total== 0) {
			day.setTotalChildren(null);
		}
		
		day.setUniqueId(this.genUniqueId("TableBookingDayDto", date));
		
		return day;
	}


	/**
	 * Copies a booking into its table DTO. A missing business, class treatment or resource becomes
	 * an empty string, a missing price becomes zero, and customer and staff names stay unset when
	 * those are absent. The booking itself must be present, since its date, time, resource and id
	 * are read without a check.
	 */
	@Transactional
	private TableBookingBookingDto fromBooking(CustomerBooking customerBooking){
		TableBookingBookingDto booking = new TableBookingBookingDto();
	
		booking.setBookingNote(customerBooking.getBookingNote());
		booking.setDurationMinutes(customerBooking.getDurationMinutes());
		
		if (customerBooking.getBusiness() != null) {		
			booking.setBusiness(customerBooking.getBusiness().getBusinessName());
		} else {
			booking.setBusiness("");
		}
		
		if (customerBooking.getClassTreatment() != null) {
			booking.setClassTreatment(customerBooking.getClassTreatment().getClassTreatmentName());
		} else { 
			booking.setClassTreatment("");
		}

		if (customerBooking.getCustomer() != null) {
			booking.setCustomerFirstName(customerBooking.getCustomer().getFirstName());
			booking.setCustomerLastName(customerBooking.getCustomer().getLastName());
		}
		
		booking.setCustomerPrice(new BigDecimal(0.0));
		if (customerBooking.getFinancialCustomerBookingPrice() != null) {		
			booking.setCustomerPrice(customerBooking.getFinancialCustomerBookingPrice().getEachCustomerAmount());
		}
		
		booking.setStartDate(customerBooking.getBooking().getStartDate());
		booking.setStartTime(customerBooking.getBooking().getStartTime());
		booking.setEndTime(customerBooking.getEndTime());

		booking.setGroupOfCustomers(false);
		// A group counts only when it has at least one customer, and each of its customers is
		// copied with code, names, email and primary phone.
		if (customerBooking.getCustomerGroup() != null && customerBooking.getCustomerGroup().getGroupCustomer() != null && customerBooking.getCustomerGroup().getGroupCustomer().size() > 0) {
			booking.setGroupOfCustomers(true);
			Set<Customer> groupCustomers = customerBooking.getCustomerGroup().getGroupCustomer();
			for (Customer groupCustomer : groupCustomers) {
				TableBookingGroupCustomerDto addCustomer = new TableBookingGroupCustomerDto();
				addCustomer.setCustomerCode(groupCustomer.getCustomerNumber());
				addCustomer.setFirstName(groupCustomer.getFirstName());
				addCustomer.setLastName(groupCustomer.getLastName());
				addCustomer.setChineseName(groupCustomer.getChineseName());
				addCustomer.setEnglishName(groupCustomer.getEnglishName());
				addCustomer.setEmail(groupCustomer.getEmailAddress());
				addCustomer.setPhone(groupCustomer.getPhonePrimary());
				booking.getGroupCustomers().add(addCustomer);				
			}
			
		}

		// repeating is true whenever any repeating record is attached.
		booking.setRepeating(customerBooking.getRepeating() != null);
		
		if (customerBooking.getStaffTeacher() != null) {
			booking.setStaffFirstName(customerBooking.getStaffTeacher().getFirstName());
			booking.setStaffLastName(customerBooking.getStaffTeacher().getLastName());
		}
		
		booking.setStaffPrice(new BigDecimal(0.0));
		if (customerBooking.getFinancialStaffBookingPrice() != null) {		
			booking.setStaffPrice(customerBooking.getFinancialStaffBookingPrice().getEachStaffAmount());
		}

		if (customerBooking.getBooking().getBookingResource() != null) {		
			booking.setResource(customerBooking.getBooking().getBookingResource().getBookingResource());
		} else {
			booking.setResource("");
		}

		booking.setId(customerBooking.getId());
		booking.setBookingId(customerBooking.getBooking().getId());
		// Booking rows take their id from the CustomerBooking id, which keeps them apart from the
		// date-based ids of day rows.
		booking.setUniqueId("TableBookingBookingDto:" + customerBooking.getId());

		return booking;
	}
		
}
