/*
 * Maps a system_setting row as a name with an optional text value and an optional byte payload.
 * The mapping declares no unique constraint on name, so a lookup by name may find several rows.
 */
package com.quareren.superapp.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "system_setting")
public class SystemSetting extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	@Column(name = "name", columnDefinition = "VARCHAR")
	private String name;

	@Column(name = "value", columnDefinition = "VARCHAR", nullable = true)
	private String value;

	/**
	 * The array is shared by reference through the getter and setter, so a caller that changes it
	 * also changes this entity.
	 */
	@Column(name = "binary_data", nullable = true)
	private byte[] binaryData;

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

	public byte[] getBinaryData() {
		return binaryData;
	}

	public void setBinaryData(byte[] binaryData) {
		this.binaryData = binaryData;
	}
}
