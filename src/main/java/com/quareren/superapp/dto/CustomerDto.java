/*
 * Flat customer record with names in several forms, primary phone, email, a customer code and an
 * updated value, all strings except the Long updated. Each property is independent and null until
 * set; the start class reads only the first and last name from instances inside AllCustomerDto.
 */
package com.quareren.superapp.dto;

public class CustomerDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	private String firstName;
	private String lastName;
	private String phonePrimary;
	private String emailAddress;
	private String customerCode;
	private String chineseName;
	private String englishName;
	/**
	 * A Long, not a date type; nothing here fixes its unit, so readers must interpret it the same
	 * way the code that sets it does.
	 */
	private Long updated;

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

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(final String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getCustomerCode() {
		return customerCode;
	}

	public void setCustomerCode(final String customerCode) {
		this.customerCode = customerCode;
	}

	public String getChineseName() {
		return chineseName;
	}

	public void setChineseName(final String chineseName) {
		this.chineseName = chineseName;
	}

	public String getEnglishName() {
		return englishName;
	}

	public void setEnglishName(final String englishName) {
		this.englishName = englishName;
	}

	public Long getUpdated() {
		return updated;
	}

	public void setUpdated(final Long updated) {
		this.updated = updated;
	}

}
