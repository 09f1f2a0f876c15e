/*
 * Maps a Long primary key into the table of each entity that extends this class, with the value
 * generated by the provider's AUTO strategy, and adds the id to the parent class's copy step.
 */
package com.quareren.superapp.model;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class AbstractEntity extends AbstractEntityParent {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	public Long getId() {
		return id;
	}

	public void evilSetId(Long id) {
		this.id = id;
	}

	protected void protectedCopyTo(AbstractEntity e) {
		super.protectedCopyTo(e);
		e.id = id;
	}
}
