/*
 * Conversation-scoped Seam home for Business entities that only logged-in users can use and that
 * also serves remote calls. Most queries are limited to the userGroupId placed in the session at
 * login, so a user sees only their own group's businesses and resources. select and
 * selectEditingBusiness begin or join a conversation, while update and cancelEditing end it.
 * Autocomplete results are outjected for the current event only.
 */
package com.quareren.superapp.service;

import com.quareren.superapp.dto.BusinessDto;
import com.quareren.superapp.model.BookingResource;
import com.quareren.superapp.model.Business;

import java.util.LinkedList;
import java.util.List;

import org.hibernate.search.jpa.FullTextEntityManager;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.framework.EntityHome;
import org.jboss.seam.log.Log;

@Name("businessHome")
@Restrict("#{identity.loggedIn}")
@Scope(ScopeType.CONVERSATION)
public class BusinessHome extends EntityHome<Business> implements AbstractService {
	
    @Logger
    private Log log;
    
    private static final long serialVersionUID = 1L;

	@In
	FullTextEntityManager entityManager;

	/**
	 * This is required, so the component cannot be used before a login has put customerId in the
	 * session.
	 */
	@In(scope=ScopeType.SESSION)
	private Long customerId;
	
	/**
	 * May be absent; the queries then bind a null group, which an equality comparison never
	 * matches.
	 */
	@In(required = false, scope = ScopeType.SESSION)
	private Long userGroupId;
	
	@In(required=false)
	@Out(required=false)
	public Business editingBusiness;
	
	// businesses returned after start of typing a name
	@Out(required=false, scope=ScopeType.EVENT)
	public List<Business> autocompleteBusiness;
	
	@Transactional
	@Begin(join=true)
	public void select() {
		Business c = find();
		setInstance(c);
	}	
	
	
	@Transactional
	@End
	public void cancelEditing() {
	}

	@Override
	public void create() {
		super.create();
	}
	
	@Override
	@End
	@Transactional
	public String update() {
		return super.update();
	}
	
	/**
	 * Selects a business for editing.
	 * @param businessId - id of the business
	 */
	@Transactional
	@Begin(join=true)
	public String selectEditingBusiness(Long businessId) {
		// Filtering by group as well as id means an id from another group yields no row, and
		// getSingleResult then throws NoResultException instead of returning null.
		editingBusiness = (Business)entityManager.createQuery("select distinct b from Business b where b.id = :id and b.userGroup = :userGroup")
			.setParameter("id", businessId)
			.setParameter("userGroup", userGroupId)
			.getSingleResult();
		
		return "ok";
	}
	
	/**
	 * Create many Business names. Business names are separated by rows.
	 * @param many
	 */
	@Transactional
	public String createMany(String many) {
		// Splits on line feeds only. A leftover carriage return is removed by trim() and blank
		// lines are skipped, so "Acme\r\n\r\n Beta " creates two businesses, "Acme" and "Beta".
		String[] lines = many.split("\\n");
		for(String line : lines) {
			if(line != null && line.trim().length() > 0) {
				Business business = new Business();
				business.setBusinessName(line.trim());
				entityManager.persist(business);
			}
		}
		// A single flush after the loop writes all the inserts together and surfaces errors within
		// this call.
		entityManager.flush();
		return "ok";
	}
	
		
	/**
	 * Finds businesses whose name starts with the typed string
	 * 
	 * @param typedString - start of the business name
	 * 
	 */
	@Transactional
	public String autocompleteBusiness(String typedString) {
		List<Business> result = null;
		// Case-insensitive prefix match: typing "ac" finds "Acme" and "ACE Ltd". The characters %
		// and _ in the typed text act as LIKE wildcards.
		result = entityManager.createQuery("select distinct b from Business b where lower(b.businessName) like lower(concat(:businessName,'%')) and b.userGroup = :userGroup order by b.businessName")
		.setParameter("businessName", typedString)
		.setParameter("userGroup", userGroupId)
		.setMaxResults(20) // limit result set - eg max up to 20 entities returned
		.getResultList();
		// update out parameter
		autocompleteBusiness = result;
		// The list reaches the view through the outjected field, not through the return value.
		return "ok";
	}
	
	@Transactional
	public List<BusinessDto> loadAllBusinessDto() {
		
		// Only the id and name are copied into plain DTOs, so callers never receive the entity
		// objects.
		List<BusinessDto> returnResult = new LinkedList<BusinessDto>();
		
		List<Business> result = null;
		
		result = entityManager.createQuery("select b from Business b where b.userGroup = :userGroup order by b.businessName")
		.setParameter("userGroup", userGroupId)
		.getResultList();
		
		for(Business business : result) {
			BusinessDto dto = new BusinessDto();
			dto.setId(business.getId());
			dto.setBusinessName(business.getBusinessName());
			returnResult.add(dto);
		}
		return returnResult;
	}
	
	/**
	 * Loads all of the resources using a business id
	 * @param businessId - a negative id loads resources without a business
	 * @return list of resources
	 */
	@Transactional
	@Begin(join=true)
	public List<BookingResource> loadResourceByBusiness(Long businessId) {
		List<BookingResource> result = null;
		Boolean isNullBusiness = false;
		// Any negative id, e.g. -1, selects resources with no business; zero and positive ids are
		// matched against the business id. Deleted resources are excluded in both branches.
		if(businessId < 0L) {
			isNullBusiness = true;
		}
		if(isNullBusiness) {
			result = entityManager.createQuery("select b from BookingResource b where b.deletedResource = false and b.userGroup = :userGroup and b.inBusiness is null  order by b.bookingResourceShort")
			.setParameter("userGroup", userGroupId)
			.getResultList();
		} else {
			result = entityManager.createQuery("select b from BookingResource b where b.deletedResource = false and b.userGroup = :userGroup and b.inBusiness.id = :businessId  order by b.bookingResourceShort")
			.setParameter("userGroup", userGroupId)
			.setParameter("businessId", businessId)
			.getResultList();
		}
		
		return result;
	}
}
