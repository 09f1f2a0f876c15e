/*
 * Maps a user_group_setting row as a VARCHAR name with an optional VARCHAR value. The mapping
 * declares no unique constraint and no link to any group, so a lookup by name may return several
 * rows.
 */
package com.quareren.superapp.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "user_group_setting")
public class UserGroupSetting extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	@Column(name = "name", columnDefinition = "VARCHAR")
	private String name;

	@Column(name = "value", columnDefinition = "VARCHAR", nullable = true)
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
