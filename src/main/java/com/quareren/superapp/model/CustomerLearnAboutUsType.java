/*
 * Lists the channels through which a customer may have heard of the business. Each description
 * equals the constant's name, and toString returns it.
 */
package com.quareren.superapp.model;

public enum CustomerLearnAboutUsType {
	Magazines("Magazines"), Posters("Posters"), InternetEmail("InternetEmail"), Newspapers("Newspapers"), DirectMailing("DirectMailing"), Others("Others"), FriendsRelativeSchoolmates(
			"FriendsRelativeSchoolmates");
	private String desc;

	private CustomerLearnAboutUsType(String desc) {
		this.desc = desc;
	}

	public String getDescription() {
		return desc;
	}

	public String toString() {
		return desc;
	}
}
