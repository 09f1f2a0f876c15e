/*
 * Serves paged, filtered and sorted pages of customer payments for one user group to a data grid.
 * find first reads paging overrides and a day-month-year date range from the filter map. It then
 * builds the where clause with createExtraWhere and binds the values with createExtraParameters,
 * and both helpers skip the same keys so that every named parameter written into the query is
 * bound. The same conditions run once as an unpaged count and once as a paged select that fetches
 * each payment's customer. The result map carries the effective paging values, the total count and
 * the page of payments.
 */
package com.quareren.superapp.service;

import com.quareren.superapp.dto.StaffDto;
import com.quareren.superapp.model.FinancialPaymentFromCustomer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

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

/**
 * Registered with Seam as financialQuery, kept for the length of a conversation and callable only
 * while the identity is logged in.
 */
@Name("financialQuery")
@Restrict("#{identity.loggedIn}")
@Scope(ScopeType.CONVERSATION)
public class FinancialQuery implements AbstractService {

	private static final long serialVersionUID = 1L;

	// Filter keys and order columns are written into the query text, so only plain field paths are accepted
	private static final Pattern FIELD_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

	/**
	 * Parses the startDate and endDate filter values, written as two-digit day, two-digit month
	 * and four-digit year separated by dashes.
	 */
	private DateTimeFormatter parserDate = DateTimeFormat.forPattern("dd-MM-yyyy");
	
	@In
    FullTextEntityManager entityManager;
	
	@In(scope=ScopeType.SESSION) private Long customerId;
	/**
	 * Optional; bound as :userGroupId so both queries only see payments of this user group.
	 */
	@In(required = false, scope = ScopeType.SESSION) private Long userGroupId;
    @In(required = false, scope = ScopeType.EVENT) private StaffDto selectedStaff;
	
	private final int MAX_RESULTS = 20;

	public FinancialQuery() {
	}
	
	
	/**
	 * Expects filter to be a HashMap of payment field path to value, order to be an array of
	 * column names, and desc to hold a Boolean at each index of order. The filter keys pageStart
	 * and pageSize take precedence over first and max.
	 */
	@Transactional
	public Map find(Object filter, int first, int max, Object order, Object desc) {
		String extraJoin = "";
		String extraWhere = "";
		HashMap filterHashmap = (HashMap) filter;
		Object orderArray[] = (Object[]) order;
		Object descArray[] = (Object[]) desc;
		
		String filterLetter = "";
	    
	    if(orderArray != null) {
	    	for (Object o : orderArray) {
	    		System.out.println("Order Array:" + o);
	    	}
	    }
	    
	    if(descArray != null) {
	    	for (Object o : descArray) {
	    		System.out.println("Desc Array:" + o);
	    	}
	    }
        
	    LocalDate startDate = null;
	    LocalDate endDate = null;
	    
	    //Read paging and date range, ignoring keys without a value
	    if(filterHashmap != null) {
	        Iterator iterator = filterHashmap.keySet().iterator();
		        while(iterator.hasNext()) {
		            String key = iterator.next().toString();
		            String value = null;
		            try {
			            value = filterHashmap.get(key).toString();
		            }
					catch(NullPointerException ex) {
					}
            		// A key whose value is null is blanked so that none of the checks below match
            		// it.
            		if(value == null) {key = "";}
            		
		    		// Integer.parseInt throws NumberFormatException when the value is not a whole
		    		// number, which ends the call.
		    		if(key.equals("pageStart")) {
		    			first = Integer.parseInt(value);
		    		}
		    		if(key.equals("pageSize")) {
		    			max = Integer.parseInt(value);
		    		}
		    		
		    		// The time of day is discarded; only the calendar date is compared.
		    		if(key.equals("startDate") && value != null) {
						DateTime startDateTime = parserDate.parseDateTime(value);
						startDate = startDateTime.toLocalDate();
					}
		    		
		    		if(key.equals("endDate") && value != null) {
						DateTime endDateTime = parserDate.parseDateTime(value);
						endDate = endDateTime.toLocalDate();
					}
	            
	            
		        }
	    }
	    
	    //Set values if missing
		if(first < 0) {first = 0;}
		// A negative page size falls back to 100 rows, and a negative start falls back to the
		// first row.
		if(max < 0) {max = 100;}
						
	    //Prepare search criteria
		extraWhere = createExtraWhere(startDate, endDate, extraWhere, filterHashmap);
		
	    
    	
  		StringBuffer orderBy = new StringBuffer();

  		// Builds the order clause from the grid's columns in the order given, skipping any column
  		// that is not a plain field path.
  		for(int i = 0; orderArray != null && i < orderArray.length; i++) {
			String orderCol = (String) orderArray[i];
			Boolean orderDesc = (Boolean) descArray[i];
			if(!isSafeField(orderCol)) {
				continue;
			}
			
			if(orderBy.length() == 0) {
				orderBy.append(" order by ");
			}
			else {
				orderBy.append(", ");
			}
			// Columns are appended without an alias, so each one must already be a path the select
			// accepts, such as one starting with c or cus.
			orderBy.append(orderCol);
			
			if(orderDesc) {
				orderBy.append(" desc");	
			}
			
		}
		orderBy.append("");
	    
    	
        Map result = new HashMap(4);
        
        String select = "";
        String join = ""+extraJoin;
        // The group restriction comes first, and every condition from createExtraWhere starts with
        // " and".
        String whereConditions = " where (c.userGroup = :userGroupId)";
        if(extraWhere != null && extraWhere.length() > 0) {
        	whereConditions += extraWhere;
        }
        
        // Counts without paging, so resultCount is the total number of matching payments.
        String countQueryStr = "select count(c.id) from FinancialPaymentFromCustomer c" + whereConditions;
        Query query = entityManager.createQuery(countQueryStr).setParameter("userGroupId",userGroupId);
        //Apply all provided parameters
        query = createExtraParameters(startDate, endDate, query, filterHashmap);
        Long count = (Long)query.getSingleResult();
        
        
        
        // The fetch join loads each payment's customer together with the payment.
        String queryStr = "select c from FinancialPaymentFromCustomer c"
        		+ " left join fetch c.customer cus"
                        + select + join
                        + whereConditions
                        + orderBy.toString();
      
        Query queryData = entityManager.createQuery(queryStr).setParameter("userGroupId",userGroupId);
        //Apply all provided parameters
        queryData = createExtraParameters(startDate, endDate, queryData, filterHashmap);
        // Paging is applied only to the data query, using the values after the overrides and
        // defaults.
        queryData = queryData.setMaxResults(max).setFirstResult(first);
        List<FinancialPaymentFromCustomer> payments = queryData.getResultList(); 
        
        result.put("firstResult", first);
        result.put("maxResults", max);
        result.put("resultCount", count);
        result.put("resultList", payments);
        
        return result;
	}
	
	private boolean isSafeField(String field) {
		return field != null && FIELD_PATTERN.matcher(field).matches();
	}
	
	/**
	 * Binds the date bounds and one value for each filter condition that createExtraWhere wrote.
	 * The two helpers must exclude the same keys, because JPA rejects binding a name that is
	 * absent from the query and a query with an unbound parameter fails.
	 */
	private Query createExtraParameters(LocalDate startDate, LocalDate endDate, Query query, HashMap filterHashmap) {
		if(startDate != null) {
			query.setParameter("startDate", startDate);
		}
		if(endDate != null) {
			query.setParameter("endDate", endDate);
		}
		String KEY = "key_";
	    if(filterHashmap != null) {
	        Iterator iterator = filterHashmap.keySet().iterator();
		        while(iterator.hasNext()) {
		        	boolean exclude = false;
		            String key = iterator.next().toString();
		    		// The date keys are excluded here because they were already bound above as
		    		// LocalDate values under their own names.
		    		exclude = (key.equals("pageStart") || key.equals("pageSize") || key.equals("startDate") || key.equals("endDate") || !isSafeField(key));
	            	if(!exclude) {
	            		Object rawValue = filterHashmap.get(key);
	            		String value = rawValue != null ? rawValue.toString() : null;
	            		if(value != null && value.length() > 0) {
	            			query.setParameter((KEY + key).replace('.', '_'), value);
	            		}
	            	}
		        }
	    }
	    return query;
	}
	
	/**
	 * Both bounds are compared with paymentPeriodStartDate and are inclusive; either one may be
	 * missing, which leaves that side open.
	 */
	private String createExtraWhere(LocalDate startDate, LocalDate endDate, String extraWhere, HashMap filterHashmap) {
		if(startDate != null) {
			extraWhere = extraWhere + " and c.paymentPeriodStartDate >= :startDate";
		}
		if(endDate != null) {
			extraWhere = extraWhere + " and c.paymentPeriodStartDate <= :endDate";
		}
		String KEY = "key_";
	    if(filterHashmap != null) {
	        Iterator iterator = filterHashmap.keySet().iterator();
		        while(iterator.hasNext()) {
		        	boolean exclude = false;
		            String key = iterator.next().toString();
		            Object rawValue = filterHashmap.get(key);
		            String value = rawValue != null ? rawValue.toString() : null;
		    		exclude = (key.equals("pageStart") || key.equals("pageSize") || key.equals("startDate") || key.equals("endDate") || !isSafeField(key));
		            if(!exclude && value != null && value.length() > 0) {
		            	
		            	System.out.println("Filter key value:" + key + ": value:" + value);
		                // Adds a case-insensitive prefix match: key "a.b" with value "Sm" gives "
		                // and lower(c.a.b) like lower(concat(:key_a_b,'%'))".
		                extraWhere += " and lower(c." + key + ") like lower(concat(:" + (KEY + key).replace('.', '_') + ",'%'))";
		            }
		        }
	    }
	    return extraWhere;
	}
}
