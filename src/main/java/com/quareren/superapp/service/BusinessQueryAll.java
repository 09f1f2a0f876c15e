/*
 * Configured the same as businessQuery: a Seam entity query over Business for logged-in users,
 * limited to the session's user group through the EL restriction and capped at 80 rows per page.
 */
package com.quareren.superapp.service;

import com.quareren.superapp.model.Business;

import java.util.Arrays;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.framework.EntityQuery;

@Name("businessQueryAll")
@Restrict("#{identity.loggedIn}")
public class BusinessQueryAll extends EntityQuery<Business> implements AbstractService {

	private static final String EJBQL = "select b from Business b";
	
	@In(required = false, scope = ScopeType.SESSION)
	private Long userGroupId;
	
	/**
	 * #{userGroupId} is resolved by name from the Seam contexts when the query runs; the
	 * restriction does not read the injected field of the same name.
	 */
	private static final String[] RESTRICTIONS = { "b.userGroup = #{userGroupId}" };

	public BusinessQueryAll() {
		setEjbql(EJBQL);
		setRestrictionExpressionStrings(Arrays.asList(RESTRICTIONS));
		setMaxResults(80);
	}

}
