/*
 * Manages CustomerGroup entities in a Seam conversation and answers list queries about groups.
 * select and selectEditingCustomerGroup begin or join a conversation, and update and cancelEditing
 * end it. selectEditingCustomerGroup stores the chosen group in editingCustomerGroup, which is
 * outjected to the context. allGroupDtoRefresh lists named groups with member counts, and
 * getAllCustomersInGroup lists a group's customers. Every query filters on the session userGroupId
 * except the group lookup in getAllCustomersInGroup.
 */
package com.quareren.superapp.service;

import com.quareren.superapp.dto.CustomerGroupDto;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.CustomerGroup;

import java.util.Iterator;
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

@Name("customerGroupHome")
@Restrict("#{identity.loggedIn}")
@Scope(ScopeType.CONVERSATION)
public class CustomerGroupHome extends EntityHome<CustomerGroup> implements AbstractService {
	private static final long serialVersionUID = 1L;
	@Logger
	private Log log;

	@In
	FullTextEntityManager entityManager;

	@In(scope = ScopeType.SESSION)
	private Long customerId;

	@In(required = false, scope = ScopeType.SESSION)
	private Long userGroupId;

	@In(required = false)
	@Out(required = false)
	public CustomerGroup editingCustomerGroup;


	@Transactional
	@Begin(join = true)
	public void select() {
		// find loads the entity using the id set on this home, and setInstance makes it the
		// instance for later update or remove calls.
		CustomerGroup c = find();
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
	@Transactional
	@End
	public String update() {
		return super.update();
	}

	@Override
	@Transactional
	public String remove() {
		return super.remove();
	}


	@Transactional
	@Begin(join = true)
	public String selectEditingCustomerGroup(final Long customerGroupId) {
		// The parameter named customerId carries the group id; getSingleResult throws when no
		// group has that id in the session user group.
		editingCustomerGroup = (CustomerGroup) entityManager.createQuery("select distinct c from CustomerGroup c where c.id = :customerId and c.userGroup = :userGroup")
						.setParameter("customerId", customerGroupId)
						.setParameter("userGroup", userGroupId)
						.getSingleResult();
		return "ok";
	}

	@Transactional
	public List<CustomerGroupDto> allGroupDtoRefresh() {
		List<CustomerGroupDto> result = new LinkedList<CustomerGroupDto>();

		// Groups with a null or empty description are left out, and each row pairs the group with
		// the size of its groupCustomer collection.
		List<Object> foundObjects = entityManager.createQuery("select c, c.groupCustomer.size as s from CustomerGroup c where c.userGroup = :userGroup and (c.description is not null) and (length(c.description) > 0)  order by c.description")
						.setParameter("userGroup", userGroupId).getResultList();
		Iterator<Object> iterator = foundObjects.iterator();
		while (iterator.hasNext()) {
			Object[] foundObjectArray = (Object[]) iterator.next();
			CustomerGroup customerGroup = (CustomerGroup) foundObjectArray[0];

			Integer total = (Integer) foundObjectArray[1];

			CustomerGroupDto dto = new CustomerGroupDto();
			dto.setDescription(customerGroup.getDescription());
			// A null size is stored as 0.
			if (total != null)
				dto.setTotalNumberOfCustomersInGroup(total.longValue());
			else
				dto.setTotalNumberOfCustomersInGroup(0L);
			dto.setId(customerGroup.getId());
			result.add(dto);
		}

		return result;
	}

	@Transactional
	public List<Customer> getAllCustomersInGroup(final Long groupId) {
		List<Customer> result = new LinkedList<Customer>();
		// This lookup does not filter on user group, and it throws when the id matches no group.
		CustomerGroup inGroup = (CustomerGroup) entityManager.createQuery("select distinct c from CustomerGroup c where c.id = :customerId")
				.setParameter("customerId", groupId)
				.getSingleResult();

		// Returns only customers of the session user group whose customerGroups contain the group,
		// sorted by first name.
		List<Object> foundObjects = entityManager.createQuery("select c from Customer c where c.userGroup = :userGroup and :groups member of c.customerGroups order by c.firstName")
						.setParameter("userGroup", userGroupId)
						.setParameter("groups", inGroup)
						.getResultList();
		for (Object found : foundObjects) {
			result.add((Customer) found);
		}
		return result;
	}

}
