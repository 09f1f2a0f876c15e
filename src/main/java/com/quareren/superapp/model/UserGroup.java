/*
 * Maps a named user group with a flag marking whether it is paid.
 */
package com.quareren.superapp.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "user_group")
public class UserGroup extends AbstractEntity {

	private static final long serialVersionUID = 1L;
	
	@Column(name = "group_name", columnDefinition = "VARCHAR")
	private String groupName;
	
	/**
	 * Starts as false on a new instance, but the column allows null, so a null passed to the
	 * setter is stored as null.
	 */
	@Column(name = "paid_user_group")
	private Boolean paidUserGroup = false;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public Boolean getPaidUserGroup() {
		return paidUserGroup;
	}

	public void setPaidUserGroup(Boolean paidUserGroup) {
		this.paidUserGroup = paidUserGroup;
	}	
}
