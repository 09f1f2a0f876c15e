/*
 * Serves one page of a filtered, sorted customer table and answers with a map of firstResult,
 * maxResults, resultCount and resultList. Filter entries become case-insensitive prefix matches on
 * customer properties. The exceptions are pageStart and pageSize, which override the paging
 * arguments. order and desc are parallel arrays of column names and direction flags. A count query
 * and a data query share the same where text and parameters, limited to the session's group and to
 * customers not hidden, and each data row also brings the customer's staff member, whose name is
 * copied onto the customer.
 */
package com.quareren.superapp.service;

import com.quareren.superapp.dto.StaffDto;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.Staff;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

import org.hibernate.search.jpa.FullTextEntityManager;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.annotations.security.Restrict;

@Name("customerQueryFiltered")
@Restrict("#{identity.loggedIn}")
@Scope(ScopeType.EVENT)
public class CustomerQueryFiltered implements AbstractService {

	@SuppressWarnings("unused")
	private static final long serialVersionUID = 1L;
	@In
	FullTextEntityManager entityManager;

	@In(scope = ScopeType.SESSION)
	private Long customerId;

	@In(required = false, scope = ScopeType.SESSION)
	private Long userGroupId;

	@In(required = false, scope = ScopeType.EVENT)
	private StaffDto selectedStaff;


	private final int MAX_RESULTS = 20;


	@Transactional
	public Map find(Object filter, int first, int max, Object order, Object desc) {
		String extraWhere = "";
		HashMap filterHashmap = (HashMap) filter;
		Object[] orderArray = (Object[]) order;
		Object[] descArray = (Object[]) desc;
		System.out.println("first results:" + first + " max:" + max);

		String filterLetter = "";
		extraWhere = createExtraWhere(extraWhere, filterHashmap);

		if (orderArray != null) {
			for (Object o : orderArray) {
				System.out.println("Order Array:" + o);
			}
		}
		if (descArray != null) {
			for (Object o : descArray) {
				System.out.println("Desc Array:" + o);
			}
		}

		if (filterHashmap != null) {
			Iterator iterator = filterHashmap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next().toString();
				String value = filterHashmap.get(key).toString();
				if (key.equals("pageStart")) {
					// Integer.parseInt throws NumberFormatException on a non-numeric value.
					first = Integer.parseInt(value);
				}
				if (key.equals("pageSize")) {
					max = Integer.parseInt(value);
				}
			}
		}

		// A negative first becomes 0 and a negative max becomes 100.
		if (first < 0) first = 0;
		if (max < 0) max = 100;

		System.out.println("first results:" + first + " max:" + max);
		StringBuffer orderBy = new StringBuffer();
		// desc must have at least as many entries as order. For example, order {"lastName","a b"}
		// with desc {true,false} yields " order by c.lastName desc", because "a b" fails the name
		// check.
		for (int i = 0; orderArray != null && i< orderArray.length; i++) {
			String orderCol = (String) orderArray[i];
			Boolean orderDesc = (Boolean) descArray[i];
			// Column names go into the query text, so only plain property names are accepted
			if (!isPropertyName(orderCol)) {
				continue;
			}
			if ( orderBy.length() == 0 ) {
				orderBy.append(" order by ");
			} else {
				orderBy.append(", ");
			}
			orderBy.append("c."+orderCol);
			if ( orderDesc ) {
				orderBy.append(" desc");
			}
		}
		orderBy.append("");


		Map result = new HashMap(4);

		String join = "";
		// A null hiddenCustomer counts as visible.
		String whereConditions = " where (c.userGroup = :userGroupId) and (c.hiddenCustomer = FALSE or c.hiddenCustomer = null)";

		if (extraWhere != null && extraWhere.length() > 0) {
			whereConditions += extraWhere;
		}
		// Uses the same where text as the data query, so resultCount is the total number of
		// matches regardless of paging.
		String countQueryStr = "select count(c.id) from Customer c" + whereConditions;

		Query query = entityManager.createQuery(countQueryStr).setParameter("userGroupId", userGroupId);
		// Must bind exactly the parameter names createExtraWhere wrote. Both methods skip the same
		// keys and empty values so the two stay in step.
		query = createExtraParameters(query, filterHashmap);

		Long count = (Long) query.getSingleResult();

		// The subselect fetches the Staff whose id equals c.staff, so the second column is null
		// when none matches.
		String queryStr = "select c, (select s from Staff s where s.id = c.staff) from Customer c" + join + whereConditions + orderBy.toString();
		Query queryData = entityManager.createQuery(queryStr).setParameter("userGroupId", userGroupId);
		queryData = createExtraParameters(queryData, filterHashmap);

		// Paging is applied only to the data query.
		List<Object> rows = queryData.setMaxResults(max).setFirstResult(first).getResultList();
		System.out.println("first results:" + first + " max:" + max + " resultCount:" + count + " all:" + rows.size());
		List<Customer> customers = new LinkedList<Customer>();
		for (Object obj : rows) {
			final Object[] row = (Object[]) obj;
			Customer customer = (Customer) row[0];
			Staff staff = (Staff) row[1];
			if (staff != null) {
				customer.setStaffName(staff.getFirstName() + " " + staff.getLastName());
			}
			customers.add(customer);
		}
		result.put("firstResult", first);
		result.put("maxResults", max);
		result.put("resultCount", count);
		result.put("resultList", customers);

		return result;
	}

	@Transactional
	private List<Customer> padToPageSize(List<Customer> customers, int max) {
		for (int n = customers.size(); n <= max; n++) {
			customers.add(new Customer());
		}
		return customers;
	}

	/**
	 * Accepts a letter or underscore followed by letters, digits, underscores or dots.
	 * "staff.firstName" passes, but "name desc" does not.
	 */
	private boolean isPropertyName(String name) {
		return name != null && name.matches("[A-Za-z_][A-Za-z0-9_.]*");
	}


	/**
	 * Binds each usable filter value under "key_" plus the key with dots replaced by underscores,
	 * so key "staff.firstName" binds key_staff_firstName.
	 */
	private Query createExtraParameters(Query query, HashMap filterHashmap) {
		String KEY = "key_";
		if (filterHashmap != null) {
			Iterator iterator = filterHashmap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next().toString();
				Boolean isPageParam = key.equals("pageStart") || key.equals("pageSize");
				if (! isPageParam && isPropertyName(key)) {
					String value = filterHashmap.get(key).toString();
					if ( value != null && value.length() > 0 ) {
						// The raw value is bound as is; the where clause appends the % wildcard.
						query.setParameter((KEY+key).replace('.', '_'), value);
					}
				}
			}
		}
		return query;
	}

	/**
	 * For each usable entry it appends a clause such as " and lower(c.lastName) like
	 * lower(concat(:key_lastName,'%'))", so the value "sm" matches "Smith".
	 */
	private String createExtraWhere(String extraWhere, HashMap filterHashmap) {
		String KEY = "key_";
		if (filterHashmap != null) {
			Iterator iterator = filterHashmap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next().toString();
				String value = filterHashmap.get(key).toString();

				Boolean isPageParam = key.equals("pageStart") || key.equals("pageSize");
				if (! isPageParam && isPropertyName(key)) {
					if ( value != null && value.length() > 0 ) {
						System.out.println("Filter key value:" + key + ": value:" + value);
						extraWhere += " and lower(c." + key + ") like lower(concat(:"+(KEY+key).replace('.', '_')+",'%'))";
					}
				}
			}
		}
		return extraWhere;
	}


}
