/*
 * Lists ClassTreatment rows through Seam's EntityQuery, which runs the fixed select with the
 * user-group restriction and returns at most 80 rows per page.
 */
package com.quareren.superapp.service;

import com.quareren.superapp.model.ClassTreatment;

import java.util.Arrays;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.framework.EntityQuery;

@Name("classTreatmentQuery")
@Restrict("#{identity.loggedIn}")
public class ClassTreatmentQuery extends EntityQuery<ClassTreatment> implements
		AbstractService {

	private static final String EJBQL = "select b from ClassTreatment b";

	@In(required = false, scope = ScopeType.SESSION)
	private Long userGroupId;

	/**
	 * The restriction reads userGroupId through an EL expression evaluated when the query runs,
	 * not through the injected field.
	 */
	private static final String[] RESTRICTIONS = { "b.userGroup = #{userGroupId}", };

	public ClassTreatmentQuery() {
		setEjbql(EJBQL);
		setRestrictionExpressionStrings(Arrays.asList(RESTRICTIONS));
		setMaxResults(80);
	}

}
