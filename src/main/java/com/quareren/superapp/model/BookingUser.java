/*
 * Persists a user row in booking_user through plain getters and setters that check nothing. The
 * row holds a login name, a password, an email address, a special-offers flag, an in_group number,
 * a count of login attempts and a disabled flag.
 */
package com.quareren.superapp.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "booking_user")
public class BookingUser extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * The Hibernate index on user_name exists only when Hibernate generates the schema. The
	 * VARCHAR columnDefinition replaces JPA's default string length of 255 with a bare VARCHAR in
	 * that DDL.
	 */
	@Column(name = "user_name", columnDefinition = "VARCHAR")
	@Index(name = "user_name_index")
	private String userName;

	@Column(name = "user_password", columnDefinition = "VARCHAR")
	private String userPassword;

	@Column(name = "email_address", columnDefinition = "VARCHAR", nullable = true)
	private String emailAddress;

	@Column(name = "special_offers_by_email", nullable = true)
	private Boolean specialOffersByEmail;

	/**
	 * A plain Long column rather than a mapped relation, so JPA makes no join and checks no
	 * foreign key for it.
	 */
	@Column(name = "in_group")
	private Long inGroup;

	/**
	 * Starts at 0 for an object built in Java, so a newly persisted user stores 0 unless the
	 * setter is called. A loaded row whose column is NULL puts null here instead.
	 */
	@Column(name = "login_attempts")
	private Long loginAttempts = 0L;

	/**
	 * Boxed Boolean, so null, false and true are three distinct stored states and callers must
	 * handle null.
	 */
	@Column(name = "disabled_account", nullable = true)
	private Boolean disabledAccount;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public Boolean getSpecialOffersByEmail() {
		return specialOffersByEmail;
	}

	public void setSpecialOffersByEmail(Boolean specialOffersByEmail) {
		this.specialOffersByEmail = specialOffersByEmail;
	}

	public Long getInGroup() {
		return inGroup;
	}

	public void setInGroup(Long inGroup) {
		this.inGroup = inGroup;
	}

	public Long getLoginAttempts() {
		return loginAttempts;
	}

	public void setLoginAttempts(Long loginAttempts) {
		this.loginAttempts = loginAttempts;
	}

	public Boolean getDisabledAccount() {
		return disabledAccount;
	}

	public void setDisabledAccount(Boolean disabledAccount) {
		this.disabledAccount = disabledAccount;
	}
}
