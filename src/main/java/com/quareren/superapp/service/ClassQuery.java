/*
 * Pages through Repeating series of the session's user group for a grid, with optional
 * case-insensitive prefix filters and client-chosen sort columns. find builds a shared where
 * clause from the filter map through createExtraWhere, binds the matching parameters through
 * createExtraParameters, runs a count query and then a paged data query that also returns each
 * series' booking count. Both helpers apply the same key rules, so every named parameter in the
 * clause receives a value. Results come back as Repeating entities carrying a
 * RepeatingAdditionalDto, in the same four-key map as the other query services.
 */
package com.quareren.superapp.service;

import com.quareren.superapp.dto.RepeatingAdditionalDto;
import com.quareren.superapp.dto.StaffDto;
import com.quareren.superapp.model.Repeating;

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

@Name("classQuery")
@Restrict("#{identity.loggedIn}")
@Scope(ScopeType.EVENT)
public class ClassQuery implements AbstractService {

	private static final long serialVersionUID = 1L;
	private final int MAX_RESULTS = 20;

	@In
	FullTextEntityManager entityManager;

	@In(scope = ScopeType.SESSION)
	private Long customerId;

	@In(required = false, scope = ScopeType.SESSION)
	private Long userGroupId;

	@In(required = false, scope = ScopeType.EVENT)
	private StaffDto selectedStaff;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Transactional
	public Map find(Object filter, int first, int max, Object order, Object desc) {

		String extraWhere = "";
		HashMap filterHashmap = (HashMap) filter;
		Object[] orderArray = (Object[]) order;
		Object[] descArray = (Object[]) desc;
		Iterator iterator = filterHashmap.keySet().iterator();
		Long customerId = -1L;
		String filterLetter = "";

		// Page keys are skipped inside createExtraWhere, so it can run before this loop reads
		// them.
		extraWhere = createExtraWhere(extraWhere, filterHashmap);

		while (iterator.hasNext()) {
			String key = iterator.next().toString();
			String value = filterHashmap.get(key).toString();
			if (key.equals("pageStart"))
				first = Integer.parseInt(value);
			if (key.equals("pageSize"))
				max = Integer.parseInt(value);
		}

		if (orderArray != null) {
			for (Object obj : orderArray) {
			}
		}
		if (descArray != null) {
			for (Object obj : descArray) {
			}
		}

		StringBuffer orderBy = new StringBuffer();
		// descArray must have a Boolean at each index that orderArray uses; sort names that fail
		// isSafePath are dropped.
		for (int i = 0; orderArray != null && i < orderArray.length; i++) {
			String orderCol = (String) orderArray[i];
			Boolean orderDesc = (Boolean) descArray[i];
			if (!isSafePath(orderCol))
				continue;
			if (orderBy.length() == 0)
				orderBy.append(" order by ");
			else
				orderBy.append(", ");
			// Order entries ["startDate", "name"] with desc [true, false] give " order by
			// r.startDate desc, r.name".
			orderBy.append("r." + orderCol);
			if (orderDesc)
				orderBy.append(" desc");
		}

		orderBy.append("");

		Map result = new HashMap(4);
		long count;

		String join = "";
		// Filter clauses start with " and", so they append directly after the group condition.
		String whereConditions = " where (r.userGroup = :userGroupId)";
		if (extraWhere != null && extraWhere.length() > 0)
			whereConditions = whereConditions + extraWhere;

		// Count
		String countQueryStr = "select count(r.id) from Repeating r"
				+ whereConditions;
		// Parameters are bound again on each query because every Query object keeps its own
		// bindings.
		Query countQuery = entityManager.createQuery(countQueryStr)
				.setParameter("userGroupId", userGroupId);
		countQuery = createExtraParameters(countQuery, filterHashmap);
		count = (Long) countQuery.getSingleResult();

		// Each row is an Object[] of the Repeating and the size of its customerBooking collection;
		// the fetch join loads the class treatment in the same query.
		String queryStr = "select r, r.customerBooking.size as s from Repeating r left join fetch r.classTreatment t"
				+ join + whereConditions + orderBy.toString();

		Query queryData = entityManager.createQuery(queryStr).setParameter(
				"userGroupId", userGroupId);
		queryData = createExtraParameters(queryData, filterHashmap);

		queryData.setMaxResults(max).setFirstResult(first);

		List<Object> repeatings = queryData.getResultList();
		LinkedList<Repeating> repeatingsResult = new LinkedList<Repeating>();
		for (Object object : repeatings) {
			Repeating r = (Repeating) ((Object[]) object)[0];
			Long numberOfBookings = 0L;
			RepeatingAdditionalDto dto = new RepeatingAdditionalDto();
			// A second column is read as an Integer count and widened to Long; otherwise the DTO
			// keeps no booking count.
			if (((Object[]) object).length == 2) {
				Integer bookingCount = (Integer) ((Object[]) object)[1];
				dto.setNumberOfBookings(new Long(bookingCount));
			}
			r.setAdditionalDto(dto);
			repeatingsResult.add(r);
		}

		result.put("firstResult", first);
		result.put("maxResults", max);
		result.put("resultCount", count);
		result.put("resultList", repeatingsResult);

		return result;
	}

	private String dotToUnderscore(String key) {
		// "key_classTreatment.name" becomes "key_classTreatment_name", since dots cannot appear in
		// a JPQL parameter name.
		return key.replace('.', '_');
	}

	// Only plain property paths may be placed into the query text
	private boolean isSafePath(String path) {
		// Accepts a letter or underscore followed by letters, digits, underscores or dots, so
		// "classTreatment.name" passes but "name desc" or "name)" do not.
		return path != null && path.matches("[A-Za-z_][A-Za-z0-9_.]*");
	}

	/**
	 * Must skip exactly the keys createExtraWhere skips; binding a name the clause lacks, or
	 * missing one it has, makes the query fail.
	 */
	private Query createExtraParameters(Query query, HashMap filterHashmap) {
		final String KEY = "key_";
		if (filterHashmap != null) {
			Iterator iterator = filterHashmap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next().toString();
				boolean isPageParam = key.equals("pageStart")
						|| key.equals("pageSize");

				if (isPageParam == false && isSafePath(key)) {
					String value = filterHashmap.get(key).toString();
					if (value != null && value.length() > 0)
						query.setParameter(dotToUnderscore(KEY + key), value);
				}
			}
		}
		return query;
	}

	private String createExtraWhere(String extraWhere, HashMap filterHashmap) {
		final String KEY = "key_";
		if (filterHashmap != null) {
			Iterator iterator = filterHashmap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next().toString();
				String value = filterHashmap.get(key).toString();

				boolean isPageParam = key.equals("pageStart")
						|| key.equals("pageSize");

				if (isPageParam == false && value != null && value.length() > 0
						&& isSafePath(key)) {
					System.out.println("Filter key value:" + key + ": value:"
							+ value);

					// Key "name" with value "Yo" adds " and lower(r.name) like
					// lower(concat(:key_name,'%'))", matching names that start with "yo" in any
					// case.
					extraWhere = extraWhere + " and lower(r." + key
							+ ") like lower(concat(:"
							+ dotToUnderscore(KEY + key) + ",'%'))";
				}
			}
		}
		return extraWhere;
	}

}
