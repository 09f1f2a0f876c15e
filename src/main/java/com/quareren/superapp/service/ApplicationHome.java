/*
 * Application-wide remote service that reports a fixed version string and rebuilds the full-text
 * search indexes through the injected Hibernate Search entity manager.
 */
package com.quareren.superapp.service;

import org.hibernate.search.jpa.FullTextEntityManager;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Transactional;

@Name("applicationHome")
// application scope so application wide
@Scope(ScopeType.APPLICATION)
public class ApplicationHome implements AbstractService {

	@In
	FullTextEntityManager entityManager;
	
	public String getVersion() {
		return "7";
	}
	
	@Transactional
	public void reindex() {
		try {
			// Blocks until the mass indexer finishes; if the thread is interrupted, the interrupt
			// flag is restored and the method returns without waiting further.
			entityManager.createIndexer().startAndWait();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
