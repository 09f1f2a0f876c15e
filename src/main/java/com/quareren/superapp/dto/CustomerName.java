/*
 * Light customer identity made of a uid string, the inherited id, first and last name and primary
 * phone, all given in one constructor call.
 */
package com.quareren.superapp.dto;

public class CustomerName extends AbstractDto {

	private static final long serialVersionUID = 1L;

	private String uid;
	private String firstName;
	private String lastName;
	private String phonePrimary;

	/**
	 * The only constructor, so every instance needs all five values up front; id goes through
	 * setId because the field is private in AbstractDto.
	 */
	public CustomerName(final String uid, final Long id, final String firstName, final String lastName, final String phonePrimary) {
		this.uid = uid;
		setId(id);
		this.firstName = firstName;
		this.lastName = lastName;
		this.phonePrimary = phonePrimary;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(final String uid) {
		this.uid = uid;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(final String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(final String lastName) {
		this.lastName = lastName;
	}

	public String getPhonePrimary() {
		return phonePrimary;
	}

	public void setPhonePrimary(final String phonePrimary) {
		this.phonePrimary = phonePrimary;
	}

}
