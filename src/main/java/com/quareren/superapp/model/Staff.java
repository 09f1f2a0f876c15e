/*
 * Maps a staff row holding the person's name, contact details, hourly price and a staff-member
 * flag. It also links the row to the bookings they teach, the payments and salaries paid to them,
 * their availability entries and the class treatments they may teach. Each to-many link except the
 * teachable-class set is the inverse side, owned by the field named in mappedBy on the other
 * entity, so only changes made on that side are written. The display name is built from first and
 * last name on each call and is never stored.
 */
package com.quareren.superapp.model;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.envers.NotAudited;
import org.hibernate.validator.Email;

@Entity
@Table(name = "staff")
public class Staff extends AbstractEntity {

	private static final long serialVersionUID = 1L;

    @Column(name = "first_name", columnDefinition = "VARCHAR")
	private String firstName;

    @Column(name = "last_name", columnDefinition = "VARCHAR")
	private String lastName;
	
    /**
     * Envers leaves this column out of audit history. The column accepts null, so the flag has
     * three states: true, false and unset.
     */
    @NotAudited
    @Column(name = "staff_member", nullable = true)
    private Boolean staffMember;	
	
	@OneToMany(mappedBy = "staffTeacher")
	private Collection<CustomerBooking> customerBooking;
	
	@OneToMany(mappedBy = "staffPaid")
	private Collection<FinancialPaymentToStaff> financialPaymentToStaff;
	
    /**
     * Loaded only when first accessed, so reading it after the persistence context has closed can
     * raise a lazy-initialization error.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "staffPaid")
    private Collection<FinancialStaffSalary> financialStaffSalary;	
    
    /**
     * Precision 10 with scale 2 leaves eight digits before the point, so the largest storable
     * value is 99999999.99.
     */
    @Column(name = "price_per_hour", scale = 2, precision = 10, nullable = true)
    private BigDecimal pricePerHour;    

    @Column(name = "email_address", nullable = true, columnDefinition = "VARCHAR")
    @Email
    private String emailAddress;
	
    @Column(name = "phone_primary", nullable = true, columnDefinition = "VARCHAR")
    private String phonePrimary;    
    
    /**
     * Removing a staff entity also removes every availability row that points at it through
     * availableStaff.
     */
    @OneToMany(mappedBy = "availableStaff", cascade = CascadeType.REMOVE)
	private Collection<StaffAvailability> staffAvailability;
    
    /**
     * This is the owning side, so join-table rows are written from this set. Class treatments
     * added here are persisted or merged along with the staff entity. It starts as an empty set,
     * so it is never null unless a setter passes null.
     */
    @ManyToMany(cascade = { CascadeType.PERSIST, CascadeType.MERGE }, fetch = FetchType.LAZY)
	@JoinTable(name = "staff_can_teach_class_many_to_many")
	private Set<ClassTreatment> staffCanTeachClass = new HashSet<ClassTreatment>(0);
    
	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public Collection<CustomerBooking> getCustomerBooking() {
		return customerBooking;
	}

	public void setCustomerBooking(Collection<CustomerBooking> customerBooking) {
		this.customerBooking = customerBooking;
	}

	public Collection<FinancialPaymentToStaff> getFinancialPaymentToStaff() {
		return financialPaymentToStaff;
	}

	public void setFinancialPaymentToStaff(
			Collection<FinancialPaymentToStaff> financialPaymentToStaff) {
		this.financialPaymentToStaff = financialPaymentToStaff;
	}

	public Collection<FinancialStaffSalary> getFinancialStaffSalary() {
		return financialStaffSalary;
	}

	public void setFinancialStaffSalary(
			Collection<FinancialStaffSalary> financialStaffSalary) {
		this.financialStaffSalary = financialStaffSalary;
	}

	public BigDecimal getPricePerHour() {
		return pricePerHour;
	}

	public void setPricePerHour(BigDecimal pricePerHour) {
		this.pricePerHour = pricePerHour;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getPhonePrimary() {
		return phonePrimary;
	}

	public void setPhonePrimary(String phonePrimary) {
		this.phonePrimary = phonePrimary;
	}

	public Collection<StaffAvailability> getStaffAvailability() {
		return staffAvailability;
	}

	public void setStaffAvailability(Collection<StaffAvailability> staffAvailability) {
		this.staffAvailability = staffAvailability;
	}

	public Set<ClassTreatment> getStaffCanTeachClass() {
		return staffCanTeachClass;
	}

	public void setStaffCanTeachClass(Set<ClassTreatment> staffCanTeachClass) {
		this.staffCanTeachClass = staffCanTeachClass;
	}
    @Transient
    public String getFirstLastName() {
    	if ((this.firstName != null) && (this.firstName.length() > 0) && (this.lastName != null) && (this.lastName.length() > 0)) {
    		return this.firstName + " " + this.lastName;
    	}
    	else if ((this.firstName == null) && (this.lastName == null)) {
    		return "";
    	}
    	else if ((this.firstName != null) && (this.firstName.length() != 0)) {
			if ((this.lastName != null) && (this.lastName.length() != 0)) {
				return this.firstName + " " + this.lastName;
			}
			else {
				return this.firstName;
			}
		}
    	else {
			return this.lastName;
		}
    }

	public Boolean getStaffMember() {
		return staffMember;
	}

	public void setStaffMember(Boolean staffMember) {
		this.staffMember = staffMember;
	}	
}
