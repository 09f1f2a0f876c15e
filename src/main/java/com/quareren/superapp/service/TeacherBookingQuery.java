/*
 * Returns one page of a staff member's bookings within the session's user group, leaving out any
 * booking that a Strikeout record points to. find reads staffId and an index window from the
 * filter map and counts all matching bookings in one query. A second query loads the page and
 * fetch-joins the booking, customer, staff, class treatment, group customers, prices and business.
 * Results come back in a map with firstResult, maxResults, resultCount and resultList, with the
 * newest start date first and earlier start times first within a day.
 */
package com.quareren.superapp.service;

import com.quareren.superapp.dto.StaffDto;
import com.quareren.superapp.model.CustomerBooking;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

import org.hibernate.search.jpa.FullTextEntityManager;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.annotations.security.Restrict;

@Name("teacherBookingQuery")
@Restrict("#{identity.loggedIn}")
public class TeacherBookingQuery implements AbstractService{


	private static final long serialVersionUID = 1L;

	
	@In 
    FullTextEntityManager entityManager;
	
	
	@SuppressWarnings("unused")
	@In(scope=ScopeType.SESSION)
	private Long customerId;  
	
    @In(required=false, scope=ScopeType.SESSION)
    private Long userGroupId;
    
    @In(required=false, scope=ScopeType.EVENT)
    private StaffDto selectedStaff;
	


	@SuppressWarnings("unused")
	private final int MAX_RESULTS = 50;

    
    @SuppressWarnings("unused")
	@Transactional
	public Map find(Object filter, int first, int max, Object order, Object desc){
			
			HashMap filterHashmap = (HashMap) filter;
	        Object[] orderArray = (Object[]) order;
	        Object[] descArray = (Object[]) desc;
			
	        Iterator iterator = filterHashmap.keySet().iterator();
	        
    		Long firstIndex = (long) 0;
    		Long lastIndex = (long) 0;
    		
	        String key;
	        String value;
	        // Stays "0" when the filter has no staffId key.
	        String staffId = "0";
	        
	        while (iterator.hasNext()){
	    		key = iterator.next().toString();
	    		 
	    		if (key.equalsIgnoreCase("staffId")) {
	    			value = filterHashmap.get(key).toString();
	    			// Only a number may go into the query text
	    			staffId = String.valueOf(Long.parseLong(value));
	     		}
	    		
	    		if (key.equalsIgnoreCase("firstIndex")) {
	    			value = filterHashmap.get(key).toString();
	    			firstIndex = Long.parseLong(value);
	     		}
	    		
	    		if (key.equalsIgnoreCase("lastIndex")) {
	    			value = filterHashmap.get(key).toString();
	    			lastIndex = Long.parseLong(value);
	     		}
	    		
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
			
			orderBy.append(" order by cb.booking.startDate desc, cb.booking.startTime asc");
	        
			Map result = new HashMap(4);	
			
			String join = " left join fetch cb.booking b "
					+ "left join fetch cb.customer c "  
					+ "left join fetch cb.staffTeacher st "  
					+ "left join fetch cb.classTreatment ct "  
					+ " left join fetch cb.customerGroup custgroup "  
					+ "left join fetch custgroup.groupCustomer "  
					+ "left join fetch cb.financialCustomerBookingPrice fincust "  
					+ " left join fetch cb.financialStaffBookingPrice finstaff "
					+ "left join fetch cb.business business ";
				

			
			
			// The user group and staff id are written straight into the query text, so neither
			// query binds parameters; the count query reuses these conditions without the fetch
			// joins.
			String whereConditions = " where not exists" +	
				" (from Strikeout as s " +
				"where s.customerBooking = cb) and (cb.userGroup = " + userGroupId +
				")" + " and (cb.staffTeacher.id = " + staffId + ")" ;

			
			String countQueryStr = "select count(cb.id) from CustomerBooking cb" + whereConditions;
			Long count = (Long) entityManager.createQuery(countQueryStr).getSingleResult();

			
			final String queryStr = "select cb from CustomerBooking cb" + join + whereConditions + orderBy.toString();
			Query query = entityManager.createQuery(queryStr);
			
			// Unless lastIndex exceeds firstIndex the page has no row limit. Example: firstIndex
			// 20 and lastIndex 45 set a limit of 25 rows starting at row 20.
			if (lastIndex > firstIndex) {
				query.setMaxResults((int) (lastIndex - firstIndex));
			}

			if (firstIndex < 0) { //Just a defensive statement, in case firstIndex ever goes below zero
				firstIndex = (long) 0;
			}
			
			query.setFirstResult(firstIndex.intValue());
											

			List<CustomerBooking> bookings = query.getResultList();
			
			// The reported window uses firstIndex after clamping, so firstIndex -5 with lastIndex
			// 20 queries up to 25 rows from row 0 but reports maxResults 20.
			result.put("firstResult", firstIndex);
			result.put("maxResults", (lastIndex - firstIndex));
			result.put("resultCount", count);
			result.put("resultList", bookings);
			
			return result;
	}

}
