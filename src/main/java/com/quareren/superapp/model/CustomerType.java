/*
 * Lists the three customer kinds; getDescription and toString both return the label given to each
 * constant, equal to its name.
 */
package com.quareren.superapp.model;

public enum CustomerType {		
		
	Member("Member"), 
	Visitor("Visitor"), 
	Discount("Discount");
	
			private String desc;
			private CustomerType(String description) {
				this.desc=description;
			}
			
			public String getDescription() {
				return desc;
			}
			public String toString() {
				return desc;
			}
		}
