/*
 * One customer in a group booking, held as strings: code, first and last name, English and Chinese
 * names, email and phone. It mirrors several CustomerDto fields but names them email and phone
 * instead of emailAddress and phonePrimary, so code mapping between the two must rename them.
 */
package com.quareren.superapp.dto;

public class TableBookingGroupCustomerDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	/**
	 * No uniqueness is enforced, so two entries in the same group list may share a code.
	 */
	private String customerCode;
	private String firstName;
	private String lastName;
	private String englishName;
	private String chineseName;
	private String email;
	private String phone;

	public String getCustomerCode() {
		return customerCode;
	}

	public void setCustomerCode(final String customerCode) {
		this.customerCode = customerCode;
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

	public String getEnglishName() {
		return englishName;
	}

	public void setEnglishName(final String englishName) {
		this.englishName = englishName;
	}

	public String getChineseName() {
		return chineseName;
	}

	public void setChineseName(final String chineseName) {
		this.chineseName = chineseName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(final String phone) {
		this.phone = phone;
	}

}
