/*
 * Serializable base of the DTOs, holding one Long id that stays null until setId is called.
 */
package com.quareren.superapp.dto;

import java.io.Serializable;

public abstract class AbstractDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
