/*
 * Lists the customers of the session's user group through Seam's EntityQuery, returning at most 80
 * rows per page, for logged-in identities only.
 */
package com.quareren.superapp.service;

import com.quareren.superapp.model.Customer;

import java.util.Arrays;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.framework.EntityQuery;

@Name("customerQuery")
@Restrict("#{identity.loggedIn}")
public class CustomerQuery extends EntityQuery<Customer> implements AbstractService {

	private static final String EJBQL = "select c from Customer c";

	@In(required = false, scope = ScopeType.SESSION)
	private Long userGroupId;

	/**
	 * The restriction is applied only when #{userGroupId} resolves to a value; Seam drops
	 * restrictions whose value is null.
	 */
	private static final String[] RESTRICTIONS = {
			"c.userGroup = #{userGroupId}",
	};

	public CustomerQuery() {
		setEjbql(EJBQL);
		setRestrictionExpressionStrings(Arrays.asList(RESTRICTIONS));
		setMaxResults(80);
	}

}
