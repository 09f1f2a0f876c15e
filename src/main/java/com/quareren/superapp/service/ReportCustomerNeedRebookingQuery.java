/*
 * Lists the customers of the current user group who hold a few future first-order bookings,
 * together with their booking totals. Two aggregate queries count the bookings, one through
 * customer groups and one through direct customer bookings, and their counts are summed per
 * customer in a map. Each customer id is then loaded as a Customer entity and paired with its
 * total. The rows are sorted in memory by the grid's columns and cut to the requested page, and
 * the returned map uses the same keys as the other grid queries.
 */
package com.quareren.superapp.service;

import com.quareren.superapp.dto.StaffDto;
import com.quareren.superapp.model.Customer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.hibernate.search.jpa.FullTextEntityManager;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.annotations.security.Restrict;
import org.joda.time.LocalDate;

/**
 * Registered with Seam as reportCustomerNeedRebookingQuery; EVENT scope means a new instance is
 * used for each request.
 */
@Name("reportCustomerNeedRebookingQuery")
@Restrict("#{identity.loggedIn}")
@Scope(ScopeType.EVENT)
public class ReportCustomerNeedRebookingQuery implements AbstractService {

	private static final long serialVersionUID = 1L;

	@In
    FullTextEntityManager entityManager;
	
	@In(scope=ScopeType.SESSION) private Long customerId;
	@In(required = false, scope = ScopeType.SESSION) private Long userGroupId;
    @In(required = false, scope = ScopeType.EVENT) private StaffDto selectedStaff;
	
	private final int MAX_RESULTS = 50;

	public ReportCustomerNeedRebookingQuery() {
	}
	
	
	/**
	 * The filter map must not be null, because its keys are read. Sorting and paging are done in
	 * memory over every qualifying customer rather than in the database.
	 */
	@Transactional
	public Map find(Object filter, int first, int max, Object order, Object desc) {
		LocalDate today = new LocalDate();
		
		// Counts, for each customer, the bookings reached through the customer's groups whose
		// bookingOrder is 0 and whose start date is after today. Only customers with between 1 and
		// 4 such bookings are kept.
		ArrayList groupResults = (ArrayList) entityManager.createQuery(
				"select c.id, count(b.id) as cnt from Customer c "
				+ " left join c.customerGroups cg "
				+ " left join cg.customerBooking cb "
				+ " left join cb.booking b "
				+ " where  c.userGroup = :userGroup "
				+ " and cb.bookingOrder = 0 "
				+ " and b.startDate > :today "
				+ " group by c.id "
				+ " having ((count(b.id) < 5) "
				+ " and (count(b.id) > 0)) "
				+ " order by count(b.id), c.id")
			    .setParameter("userGroup", this.userGroupId).setParameter("today", today)
			    .getResultList();

		for (Object result : groupResults) {
		}
		
	
		// Applies the same rules to bookings linked directly to the customer. The 1-to-4 limit is
		// checked separately in each query, before the two counts are added together.
		ArrayList results = (ArrayList) entityManager.createQuery(
				"select c.id, count(b.id) as cnt from CustomerBooking b, Customer c "
				+ " where b.customer = c "
				+ " and b.bookingOrder = 0 "
				+ " and b.booking.startDate > :today "
				+ " and c.userGroup = :userGroup "
				+ " group by c.id "
				+ " having ((count(b.id) < 5) "
				+ " and (count(b.id) > 0)) "
				+ " order by count(b.id), c.id")
			    .setParameter("userGroup", this.userGroupId).setParameter("today", today)
			    .getResultList();
		
		// Keyed by customer id, so a customer found by both queries gets one entry.
		HashMap<Long, Long> hashMap = new HashMap<Long, Long>();
		
		for (Object result : groupResults) {
			Long customerId = (Long) ((Object[]) result)[0];
			Long count = (Long) ((Object[]) result)[1];
			hashMap.put(customerId, count);
			
		}
		
		// Adds the direct count to any group count; for example, 2 bookings through groups plus 3
		// direct bookings give a total of 5.
		for (Object result : results) {
			Long customerId = (Long) ((Object[]) result)[0];
			Long count = (Long) ((Object[]) result)[1];
			
			Long val = 0l;
			if (hashMap.containsKey(customerId)) {
				val = hashMap.get(customerId);
			}
			val = val + count;
			hashMap.remove(customerId);
			hashMap.put(customerId, val);
			
		}
		
		LinkedList<Object[]> rows = new LinkedList<Object[]>();
		
		// HashMap iteration order is unspecified, so the rows have no useful order until they are
		// sorted below; each id triggers its own entity lookup.
		for (Map.Entry<Long, Long> entry : hashMap.entrySet()) {
			Long customerId = entry.getKey();
			Customer customer = entityManager.find(Customer.class, customerId);
			Object obj[] = new Object[2];
			obj[0] = customer;
			obj[1] = entry.getValue();
			rows.add(obj);
		}
		
		hashMap = null;
		
		HashMap filterHashmap = (HashMap) filter;
		Object orderArray[] = (Object[]) order;
		Object descArray[] = (Object[]) desc;
		
		Iterator iterator = filterHashmap.keySet().iterator();
		String filterLetter = "";
	    while(iterator.hasNext()) {
	        String key = iterator.next().toString();
	        if(key.equalsIgnoreCase("filterLetter")) {
	        	String value = filterHashmap.get(key).toString();
	        	filterLetter = value;
	        }
	    }
	    
	    if(orderArray != null) {
	    	for (Object o : orderArray) {
	    	}
	    }
	    
	    if(descArray != null) {
	    	for (Object o : descArray) {
	    	}
	    }
    	
  		StringBuffer orderBy = new StringBuffer();
  		orderBy.append("");
  		int i = 0;
  		for (Object o : orderArray != null ? orderArray : new Object[0]) {
  			String orderField = (String) o;
  			if (orderField.equals("firstLastName")) {
  				orderField = "c.firstName";
  			}
  			else if (orderField.equals("phonePrimary")) {
  				orderField = "c.phonePrimary";
  			}
  			else if (orderField.equals("emailAddress")) {
  				orderField = "c.emailAddress";
  			}
  			else if (orderField.equals("total")) {
  				orderField = "cc";
  			}
  			
  			if (orderBy.length() > 0) {
  				orderBy.append(", ");
  			}
  			orderBy.append(orderField);
  			if ((Boolean) descArray[i]) {
  				orderBy.append(" desc");
  			}
  			else {
  				orderBy.append(" asc");
  			}
  			i++;
  		}
  		
  		if (orderBy.length() > 0) {
  			orderBy = new StringBuffer(" order by " + orderBy.toString());
  		}
  		
        Map result = new HashMap(4);
        
        String select = "";
        String join = ""+"";
        String whereConditions = " where c.userGroup = :userGroupId";
        
        String countQueryStr = "select count(c) from Customer c " + whereConditions;
        
        String selectCriteria = " c ";
        String selectFrom = " from Customer c ";
        
        String queryStr = "select " + selectCriteria 
        		+ selectFrom
        		+ join + whereConditions
                        + orderBy.toString();
        
        // The total counts every qualifying customer, before the page is cut.
        Long count = 0l;
        if (rows != null && rows.size() > 0) {
        	count = new Long(rows.size());
        }
        
        // sort and page the rows as the grid asks
        final Object[] sortColumns = orderArray;
        final Object[] sortDesc = descArray;
        // Compares rows column by column and uses the first column that differs; a column that
        // sortValue does not recognise gives null on both sides and never decides the order.
        Collections.sort(rows, new Comparator<Object[]>() {
        	public int compare(Object[] a, Object[] b) {
        		for (int k = 0; sortColumns != null && k < sortColumns.length; k++) {
        			Comparable x = sortValue(a, (String) sortColumns[k]);
        			Comparable y = sortValue(b, (String) sortColumns[k]);
        			// In ascending order a null value sorts before any other value, and a
        			// descending column reverses this along with the rest of the order.
        			int compared = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
        			if (compared != 0) {
        				return (Boolean) sortDesc[k] ? -compared : compared;
        			}
        		}
        		return 0;
        	}
        });
        // Clamps the page to the list: with 30 rows, first 20 and max 20, the page is rows 20 to
        // 29. A max of 0 or less returns every row from first onward.
        int from = Math.min(Math.max(first, 0), rows.size());
        int to = max > 0 ? Math.min(from + max, rows.size()) : rows.size();
       
        result.put("firstResult", first);
        result.put("maxResults", max);
        result.put("resultCount", count);
        // The page is copied into a new list, so the returned list does not share storage with
        // rows.
        result.put("resultList", new LinkedList<Object[]>(rows.subList(from, to)));
        
        
        return result;
    }

	/**
	 * Maps a grid column to the value it sorts by: firstLastName sorts by first name only, and
	 * total sorts by the summed booking count in row[1].
	 */
	private Comparable sortValue(Object[] row, String column) {
		Customer customer = (Customer) row[0];
		if (column.equals("firstLastName")) {
			return customer.getFirstName();
		}
		else if (column.equals("phonePrimary")) {
			return customer.getPhonePrimary();
		}
		else if (column.equals("emailAddress")) {
			return customer.getEmailAddress();
		}
		else if (column.equals("total")) {
			return (Comparable) row[1];
		}
		return null;
	}

}
