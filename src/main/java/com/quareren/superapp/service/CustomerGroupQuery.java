/*
 * Seam query for the customer groups of the session user group, keeping only groups with a
 * non-empty description and returning at most 80 rows per page.
 */
package com.quareren.superapp.service;

import com.quareren.superapp.model.CustomerGroup;

import java.util.Arrays;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.framework.EntityQuery;

@Name("customerGroupQuery")
@Restrict("#{identity.loggedIn}")
public class CustomerGroupQuery extends EntityQuery<CustomerGroup> implements AbstractService {

	private static final String EJBQL = "select c from CustomerGroup c";

	@In(required = false, scope = ScopeType.SESSION)
	private Long userGroupId;

	/**
	 * #{userGroupId} is resolved from the Seam context when the query runs.
	 */
	private static final String[] RESTRICTIONS = {
					"((c.userGroup = #{userGroupId}) and (c.description is not null) and (length(c.description) > 0))"};

	public CustomerGroupQuery() {
		setEjbql(EJBQL);
		setRestrictionExpressionStrings(Arrays.asList(RESTRICTIONS));
		setMaxResults(80);
	}

}
