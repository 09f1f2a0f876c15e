/*
 * Payment state with two constants, whose toString and getDescription return a label equal to the
 * constant name.
 */
package com.quareren.superapp.model;

public enum FinancialPaymentStatus{

	Paid ("Paid"),
	NotPaid("NotPaid");
	
	private String desc;
	
	private FinancialPaymentStatus(String descritpion){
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
