/*
 * Recurrence kinds, whose labels equal their names. Repeating stores them by ordinal, so their
 * order matters.
 */
package com.quareren.superapp.model;

public enum RepeatingFrequencyType{

	Daily ("Daily"),
	Weekly("Weekly"),
	Monthly("Monthly"),
	SetOptions("SetOptions");
	
	private String desc;
	
	private RepeatingFrequencyType(String descritpion){
		this.desc = descritpion;
	}
	
	public String getDescription(){
		return desc;
	}
	
	@Override
	public String toString(){
		return this.desc;
	}
	
}
