// Stand-in for JBoss Seam 2 (not served by any registry here): only what this project calls.
package org.jboss.seam.framework;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Query;

import org.jboss.seam.Container;

// Runs its EJB-QL with each restriction whose #{...} values are all set (not null, not an empty string),
// the values bound as query parameters.
public class EntityQuery<E> implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Pattern EXPRESSION = Pattern.compile("#\\{[^}]*\\}");

	private String ejbql;

	private List<String> restrictionExpressionStrings = new ArrayList<String>();

	private Integer firstResult;

	private Integer maxResults;

	public void setEjbql(String ejbql) {
		this.ejbql = ejbql;
	}

	public void setRestrictionExpressionStrings(List<String> restrictionExpressionStrings) {
		this.restrictionExpressionStrings = restrictionExpressionStrings;
	}

	public Integer getFirstResult() {
		return firstResult;
	}

	public void setFirstResult(Integer firstResult) {
		this.firstResult = firstResult;
	}

	public Integer getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(Integer maxResults) {
		this.maxResults = maxResults;
	}

	@SuppressWarnings("unchecked")
	public List<E> getResultList() {
		StringBuilder where = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		for (String restriction : restrictionExpressionStrings) {
			Matcher matcher = EXPRESSION.matcher(restriction);
			StringBuffer clause = new StringBuffer();
			List<Object> clauseValues = new ArrayList<Object>();
			while (matcher.find()) {
				Object value = Container.evaluate(matcher.group());
				// An empty collection still counts as a set value here, while Seam skips the
				// restriction for it.
				if (value == null || "".equals(value)) {
					clauseValues = null;
					break;
				}
				clauseValues.add(value);
				matcher.appendReplacement(clause, ":el" + (values.size() + clauseValues.size()));
			}
			if (clauseValues != null) {
				matcher.appendTail(clause);
				where.append(where.length() == 0 ? " where " : " and ").append(clause);
				values.addAll(clauseValues);
			}
		}
		Query query = Container.entityManager().createQuery(ejbql + where);
		for (int i = 0; i < values.size(); i++) {
			query.setParameter("el" + (i + 1), values.get(i));
		}
		if (firstResult != null) {
			query.setFirstResult(firstResult);
		}
		if (maxResults != null) {
			query.setMaxResults(maxResults);
		}
		return query.getResultList();
	}
}
