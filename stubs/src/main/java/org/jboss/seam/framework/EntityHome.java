// Stand-in for JBoss Seam 2 (not served by any registry here): only what this project calls.
package org.jboss.seam.framework;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;

import javax.persistence.EntityManager;

import org.jboss.seam.Container;

// Holds one entity, by its id or as the instance the client set, and persists, updates or removes it.
public class EntityHome<E> implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object id;

	private E instance;

	public Object getId() {
		return id;
	}

	public void setId(Object id) {
		this.id = id;
		this.instance = null;
	}

	public E getInstance() {
		if (instance == null) {
			instance = id != null ? find() : createInstance();
		}
		return instance;
	}

	public void setInstance(E instance) {
		this.instance = instance;
	}

	public void create() {
	}

	/**
	 * An id with no matching row gives null here, while Seam's EntityHome throws
	 * EntityNotFoundException.
	 */
	public E find() {
		return getEntityManager().find(getEntityClass(), id);
	}

	public String persist() {
		getEntityManager().persist(getInstance());
		getEntityManager().flush();
		return "persisted";
	}

	public String update() {
		// Unlike this stub, Seam's update() and remove() do not merge a detached instance first.
		if (!getEntityManager().contains(getInstance())) {
			instance = getEntityManager().merge(instance);
		}
		getEntityManager().flush();
		return "updated";
	}

	public String remove() {
		getEntityManager().remove(getEntityManager().contains(getInstance()) ? instance : getEntityManager().merge(instance));
		getEntityManager().flush();
		return "removed";
	}

	protected EntityManager getEntityManager() {
		return Container.entityManager();
	}

	protected E createInstance() {
		try {
			return getEntityClass().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	protected Class<E> getEntityClass() {
		Class<?> type = getClass();
		while (type.getSuperclass() != EntityHome.class) {
			type = type.getSuperclass();
		}
		return (Class<E>) ((ParameterizedType) type.getGenericSuperclass()).getActualTypeArguments()[0];
	}
}
