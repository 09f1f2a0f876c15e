/*
 * Pages through strikeout records for the session's user group using Seam's EntityQuery, fetching
 * each strikeout's customer and selecting its booking's start date with it. Each entry in
 * RESTRICTIONS filters on one field of the event-scoped exampleStrikeout, which the factory below
 * creates on demand. Seam drops a restriction whose parameter evaluates to null, so fields of the
 * example that are left unset do not filter.
 */
package com.quareren.superapp.service;

import com.quareren.superapp.dto.StrikeoutQueryDto;
import com.quareren.superapp.model.Strikeout;

import java.util.Arrays;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.framework.EntityQuery;

@Name("strikeoutQuery")
@Scope(ScopeType.EVENT)
@Restrict("#{identity.loggedIn}")
public class StrikeoutQuery extends EntityQuery<Strikeout> implements AbstractService {

	
	private static final String EJBQL = 
		"select s, s.customerBooking.booking.startDate as startDate from Strikeout s join fetch s.customer";
	
    
    @In(required=false, scope=ScopeType.SESSION)
    private Long userGroupId;
	
    @In(required=false, scope=ScopeType.EVENT)
    private StrikeoutQueryDto exampleStrikeout;
    
    
	/**
	 * Runs when exampleStrikeout is looked up and absent, so the restriction expressions always
	 * resolve against a fresh StrikeoutQueryDto.
	 */
	@Factory(value="exampleStrikeout", autoCreate=true, scope=ScopeType.EVENT)
	public StrikeoutQueryDto loadWikiRoot() {
		return new StrikeoutQueryDto();
	}	
    
    
	/**
	 * Text restrictions match a case-insensitive prefix: a customerFirstName of "an" becomes like
	 * 'an%' once both sides are lowercased. Both created bounds are strict, so a strikeout created
	 * exactly at startDate or endDate is excluded.
	 */
	private static final String[] RESTRICTIONS = {
		"s.userGroup = #{userGroupId}",
		"s.allBookingsForThisCustomerOnThisDayStrikedOut = #{exampleStrikeout.allBookingsForThisCustomerOnThisDayStrikedOut}",
		"s.customerLateForBooking = #{exampleStrikeout.customerLateForBooking}",
		"s.customerChangedBookingDateTime = #{exampleStrikeout.customerChangedBookingDateTime}",
		"s.customerCancelledBooking = #{exampleStrikeout.customerCancelledBooking}",
		"s.customerNoShow = #{exampleStrikeout.customerNoShow}",
		"s.customerContactedUsByPhone = #{exampleStrikeout.customerContactedUsByPhone}",
		"s.customerContactedUsByEmail = #{exampleStrikeout.customerContactedUsByEmail}",
		"s.customerContactedUsInPerson = #{exampleStrikeout.customerContactedUsInPerson}",
		"s.customerDidNotContactUs = #{exampleStrikeout.customerDidNotContactUs}", 
		"lower(s.customerGaveOtherReasonForStrikeout) like lower(concat(#{exampleStrikeout.customerGaveOtherReasonForStrikeout},'%'))",
		"lower(s.customerContactOther) like lower(concat(#{exampleStrikeout.customerContactOther},'%'))",
		"lower(s.customer.firstName) like lower(concat(#{exampleStrikeout.customerFirstName},'%'))",
		"s.created > #{exampleStrikeout.startDate}",
		"s.created < #{exampleStrikeout.endDate}"
	};
	

	public StrikeoutQuery() {
		setEjbql(EJBQL);

		setRestrictionExpressionStrings(Arrays.asList(RESTRICTIONS));
		
		// Caps each page at 60 rows.
		setMaxResults(60);
	}

}
