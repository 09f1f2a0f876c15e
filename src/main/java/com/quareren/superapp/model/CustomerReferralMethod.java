/*
 * Lists the four ways a customer can be referred; getDescription and toString both return each
 * constant's label, equal to its name.
 */
package com.quareren.superapp.model;

public enum CustomerReferralMethod {
			
	InternetSearch("InternetSearch"), 
	Advertisement("Advertisement"), 
	Friend("Friend"),
	Other("Other");
			
	private String desc;
	
	private CustomerReferralMethod(String description) {
		this.desc=description;
	}
	
	public String getDescription() {
		return desc;
	}
	public String toString() {
		return desc;
	}
}
