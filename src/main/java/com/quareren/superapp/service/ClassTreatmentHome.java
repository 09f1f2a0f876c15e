package com.quareren.superapp.service;

import com.quareren.superapp.dto.ClassTreatmentDto;
import com.quareren.superapp.model.ClassTreatment;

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

/**
 * Conversation-scoped home for ClassTreatment, restricted to logged-in identities.
 */
@Name("classTreatmentHome")
@Restrict("#{identity.loggedIn}")
@Scope(ScopeType.CONVERSATION)
public class ClassTreatmentHome extends EntityHome<ClassTreatment> implements
		AbstractService {

	private static final long serialVersionUID = 1L;

	@Logger
	private Log log;

	@In
	FullTextEntityManager entityManager;

	@In(scope = ScopeType.SESSION)
	private Long customerId;

	@In(required = false, scope = ScopeType.SESSION)
	private Long userGroupId;

	/**
	 * Injected and outjected so the treatment picked in selectEditingBusiness is visible to other
	 * components in the conversation.
	 */
	@In(required = false)
	@Out(required = false)
	public ClassTreatment editingClassTreatment;

	/**
	 * Joins the running conversation or begins one, then loads the instance for the id currently
	 * set on this home.
	 */
	@Transactional
	@Begin(join = true)
	public void select() {
		ClassTreatment c = this.find();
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

	/**
	 * Ends the conversation once the update is saved.
	 */
	@Transactional
	@End
	@Override
	public String update() {
		return super.update();
	}

	@Transactional
	@Begin(join = true)
	public String selectEditingBusiness(Long classTreatmentId) {
		// Restricted to the user group. getSingleResult throws when the id is unknown or belongs
		// to another group.
		editingClassTreatment = (ClassTreatment) entityManager
				.createQuery(
						"select distinct b from ClassTreatment b where b.id = :id and b.userGroup = :userGroup")
				.setParameter("id", classTreatmentId).setParameter("userGroup", userGroupId).getSingleResult();
		return "ok";
	}

	@Transactional
	public String createMany(String many) {
		// One treatment per non-blank line. trim also removes a trailing \r from CRLF input.
		String[] lines = many.split("\\n");
		for (String line : lines) {
			if (line != null && line.trim().length() > 0) {
				ClassTreatment classTreatment = new ClassTreatment();
				classTreatment.setClassTreatmentName(line.trim());

				entityManager.persist(classTreatment);
			}
		}
		// A single flush at the end makes persistence errors surface before "ok" is returned.
		entityManager.flush();
		return "ok";
	}

	@Transactional
	public List<ClassTreatmentDto> getAllClassTreatmentDto() {
		List<ClassTreatmentDto> result = new LinkedList<ClassTreatmentDto>();
		List<ClassTreatment> found = entityManager
				.createQuery(
						"select c from ClassTreatment c where c.userGroup = :userGroup order by c.classTreatmentName")
				.setParameter("userGroup", userGroupId).getResultList();
		for (ClassTreatment classTreatment : found) {
			ClassTreatmentDto dto = new ClassTreatmentDto();
			// The course code fills both courseCode and classCode.
			dto.setCourseCode(classTreatment.getCourseCode());
			dto.setPriceFixed(classTreatment.getPriceFixed());
			dto.setPricePerHour(classTreatment.getPricePerHour());
			dto.setId(classTreatment.getId());
			dto.setClassTreatmentName(classTreatment.getClassTreatmentName());
			dto.setClassCode(classTreatment.getCourseCode());
			result.add(dto);
		}
		return result;
	}
}
