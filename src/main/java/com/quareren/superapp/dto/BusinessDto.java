/*
 * Holds a single business name string on top of the inherited id, null until set.
 */
package com.quareren.superapp.dto;

public class BusinessDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	private String businessName;

	public String getBusinessName() {
		return businessName;
	}

	public void setBusinessName(final String businessName) {
		this.businessName = businessName;
	}

}
