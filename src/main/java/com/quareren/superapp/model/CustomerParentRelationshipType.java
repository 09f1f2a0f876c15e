/*
 * Lists the two parent relationships; getDescription and toString both return each constant's
 * label, equal to its name.
 */
package com.quareren.superapp.model;

public enum CustomerParentRelationshipType {
	
	Mother("Mother"), 
	Father("Father");
			
	private String desc;
	
	private CustomerParentRelationshipType(String description) {
		this.desc=description;
	}
	
	public String getDescription() {
		return desc;
	}
	public String toString() {
		return desc;
	}
}
