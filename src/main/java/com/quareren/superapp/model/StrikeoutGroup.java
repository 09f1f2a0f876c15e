/*
 * Groups related strikeouts under one primary strikeout. Membership is recorded in each
 * Strikeout's strikeoutGroup column, and this side only reads it.
 */
package com.quareren.superapp.model;

import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "strikeout_group")
public class StrikeoutGroup extends AbstractEntity {

	private static final long serialVersionUID = 1L;
	
	/**
	 * A group cannot be saved without a primary. Deleting the group deletes the primary strikeout
	 * and, through the collection cascade below, every member strikeout.
	 */
	@OneToOne(optional = false, fetch = FetchType.LAZY, cascade = { CascadeType.REMOVE })
	@JoinColumn(name = "primary_strikeout")
	private Strikeout primaryStrikeout;	
	
	@OneToMany(mappedBy = "strikeoutGroup", cascade = { CascadeType.REMOVE })
	private Collection<Strikeout> strikeout;

	public Strikeout getPrimaryStrikeout() {
		return primaryStrikeout;
	}

	public void setPrimaryStrikeout(Strikeout primaryStrikeout) {
		this.primaryStrikeout = primaryStrikeout;
	}

	public Collection<Strikeout> getStrikeout() {
		return strikeout;
	}

	public void setStrikeout(Collection<Strikeout> strikeout) {
		this.strikeout = strikeout;
	}
}
