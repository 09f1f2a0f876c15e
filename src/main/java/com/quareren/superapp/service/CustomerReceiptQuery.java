/*
 * Serves paged, filtered and sorted pages of customer receipts for one user group to a data grid.
 * find turns the filter map into case-insensitive prefix conditions with createExtraWhere and
 * binds their values with createExtraParameters. It runs the same conditions twice: once as a
 * count over every match and once as a paged select. Each selected receipt is paired with the
 * staff member whose id equals the receipt's staff value, and that staff member is attached to the
 * receipt through a new ReceiptDto. The result is a map holding the paging inputs, the total count
 * and the page of receipts.
 */
package com.quareren.superapp.service;

import com.quareren.superapp.dto.ReceiptDto;
import com.quareren.superapp.dto.StaffDto;
import com.quareren.superapp.model.CustomerReceipt;
import com.quareren.superapp.model.Staff;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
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

/**
 * Registered with Seam as customerReceiptQuery, kept for the length of a conversation and callable
 * only while the identity is logged in.
 */
@Name("customerReceiptQuery")
@Restrict("#{identity.loggedIn}")
@Scope(ScopeType.CONVERSATION)
public class CustomerReceiptQuery implements AbstractService {
	private static final long serialVersionUID = 1L;

	// Filter keys and order columns are written into the query text, so only plain field paths are accepted
	private static final Pattern FIELD_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

	/**
	 * Supplied by Seam injection; used for both the count query and the data query.
	 */
	@In
    FullTextEntityManager entityManager;
	
	/**
	 * Required from the session, so Seam injection fails when no customerId is set there.
	 */
	@In(scope=ScopeType.SESSION) private Long customerId;
	/**
	 * Optional; bound as :userGroupId so both queries only see receipts of this user group.
	 */
	@In(required = false, scope = ScopeType.SESSION) private Long userGroupId;
    @In(required = false, scope = ScopeType.EVENT) private StaffDto selectedStaff;
	
	private final int MAX_RESULTS = 20;

	public CustomerReceiptQuery() {
	}
	
	
	/**
	 * Expects filter to be a HashMap of receipt field path to value, order to be an array of
	 * column names, and desc to hold a Boolean at each index of order; first and max page the data
	 * query.
	 */
	@Transactional
    public Map find(Object filter, int first, int max, Object order, Object desc) {
		
		this.cleanupFinancialPaymentFromCustomer(); //run on every call
		String extraJoin = "";
		String extraWhere = "";
		HashMap filterHashmap = (HashMap) filter;
		Object orderArray[] = (Object[]) order;
		Object descArray[] = (Object[]) desc;
		
		Iterator iterator = filterHashmap.keySet().iterator();
		Long requestedUserId = -1l;
		String filterLetter = "";
	    
	    //Prepare search criteria
		extraWhere = createExtraWhere(extraWhere, filterHashmap);
		
	    while(iterator.hasNext()) {
	        String key = iterator.next().toString();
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

  		// Builds the order clause from the grid's columns in the order given; for example, order
  		// {"x","y.z"} with desc {true,false} gives " order by r.x desc, r.y.z".
  		for(int i = 0; orderArray != null && i < orderArray.length; i++) {
			String orderCol = (String) orderArray[i];
			Boolean orderDesc = (Boolean) descArray[i];
			// A column that is null or not a plain field path is dropped, and the remaining
			// columns still sort.
			if(!isSafeField(orderCol)) {
				continue;
			}
			
			if(orderBy.length() == 0) {
				orderBy.append(" order by ");
			}
			else {
				orderBy.append(", ");
			}
			// Column names are taken relative to the receipt alias r.
			orderBy.append("r." + orderCol);
			
			if(orderDesc) {
				orderBy.append(" desc");	
			}
			
		}
		orderBy.append("");
	    
    	
        Map result = new HashMap(4);
        
        String select = "";
        String join = ""+extraJoin;
        // The group restriction always comes first, and each condition from createExtraWhere
        // starts with " and", so the two join directly.
        String whereConditions = " where (r.userGroup = :userGroupId)";
        if(extraWhere != null && extraWhere.length() > 0) {
        	whereConditions += extraWhere;
        }
        
        // Counts without paging, so resultCount is the total number of matches and not the size of
        // the page.
        String countQueryStr = "select count(r.id) from CustomerReceipt r" + whereConditions;
        Query countQuery = entityManager.createQuery(countQueryStr).setParameter("userGroupId",userGroupId);
        
        //Apply all provided parameters
        countQuery = createExtraParameters(countQuery, filterHashmap);
        Long count = (Long)countQuery.getSingleResult();
        
        
        
        // Each row comes back as an array of the receipt, the size of its customerBookings and the
        // matching Staff, or null when no staff matches.
        String queryStr = "select r, r.customerBookings.size as s, (select s from Staff s where s.id = r.staff) from CustomerReceipt r"
        		+ " left join fetch r.receivedFromCustomer c"
        		+ select + join
                        + whereConditions
                        + orderBy.toString();
      
        // Filter parameters must be bound on this query as well, because it repeats the same where
        // conditions as the count.
        Query queryData = entityManager.createQuery(queryStr).setParameter("userGroupId",userGroupId);
        //Apply all provided parameters
        queryData = this.createExtraParameters(queryData, filterHashmap);
        
        Long cnt = 0l;
        
        // Paging is applied only here, after the count has been taken.
        queryData = queryData.setMaxResults(max).setFirstResult(first);
        List customerReceipts = queryData.getResultList();
        LinkedList<CustomerReceipt> customerReceiptsResult = new LinkedList<CustomerReceipt>();
        
        Iterator rowIterator = customerReceipts.iterator();
        while(rowIterator.hasNext()) {
        	Object obj[] = (Object[]) rowIterator.next();
        	CustomerReceipt r = (CustomerReceipt)obj[0];
        	
        	// Only receipts with a matching staff member get a ReceiptDto; the others are returned
        	// as loaded.
        	Staff staffCreated = (Staff)obj[2];
        	if (staffCreated != null) {
        		r.setReceiptDto(new ReceiptDto());
        		r.getReceiptDto().setCreatedReceipt(staffCreated);
        	}
        	customerReceiptsResult.add(r);
        	
        }
        
        // The caller's first and max are reported as they were passed in, next to the total count
        // and the page.
        result.put("firstResult", first);
        result.put("maxResults", max);
        result.put("resultCount", count);
        result.put("resultList", customerReceiptsResult);
        
        
        return result;
    }

	
	@Transactional
	private void cleanupFinancialPaymentFromCustomer() {
	}
	
	
	private String dotToUnderscore(String key) {
		return key.replace('.', '_');
	}
	
	private boolean isSafeField(String field) {
		return field != null && FIELD_PATTERN.matcher(field).matches();
	}
	
	/**
	 * Binds one value for each condition that createExtraWhere wrote, so its exclusion rules must
	 * stay the same: JPA rejects binding a name that is absent from the query, and running a query
	 * with an unbound parameter fails. A key "a.b" with value "Sm" is bound as key_a_b.
	 */
	private Query createExtraParameters(Query query, HashMap filterHashmap) {
		String KEY = "key_";
	    if(filterHashmap != null) {
	        Iterator iterator = filterHashmap.keySet().iterator();
		        while(iterator.hasNext()) {
		        	boolean exclude = false;
		            String key = iterator.next().toString();
		    		exclude = (key.equals("pageStart") || key.equals("pageSize") || !isSafeField(key));
	            	if(!exclude) {
	            		Object rawValue = filterHashmap.get(key);
	            		String value = rawValue != null ? rawValue.toString() : null;
	            		if(value != null && value.length() > 0) {
	            			query.setParameter(dotToUnderscore(KEY + key), value);
	            		}
	            	}
		        }
	    }
	    return query;
	}
	
	/**
	 * Adds a case-insensitive prefix match for each filter key that has a non-empty value and is
	 * neither pageStart, pageSize nor an unsafe path. For example, key "a.b" with value "Sm" adds
	 * " and lower(r.a.b) like lower(concat(:key_a_b,'%'))", which matches values starting with
	 * "sm" in any case.
	 */
	private String createExtraWhere(String extraWhere, HashMap filterHashmap) {
		String KEY = "key_";
	    if(filterHashmap != null) {
	        Iterator iterator = filterHashmap.keySet().iterator();
		        while(iterator.hasNext()) {
		        	boolean exclude = false;
		            String key = iterator.next().toString();
		            Object rawValue = filterHashmap.get(key);
		            String value = rawValue != null ? rawValue.toString() : null;
		    		exclude = (key.equals("pageStart") || key.equals("pageSize") || !isSafeField(key));
		            if(!exclude && value != null && value.length() > 0) {
		            	
		            	System.out.println("Filter key value:" + key + ": value:" + value);
		                extraWhere += " and lower(r." + key + ") like lower(concat(:" + dotToUnderscore(KEY + key) + ",'%'))";
		            }
		        }
	    }
	    return extraWhere;
	}
}
