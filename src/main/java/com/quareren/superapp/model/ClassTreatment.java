/*
 * Class or treatment definition, stored in the treatment table, with a searchable name, an
 * optional course code, hourly and fixed prices, and links to its pricing and staff salary
 * records. Its collections of customer bookings, repeatings and staff who can teach it are inverse
 * sides, so the other entities store those links. canBeTaughtByStaff is a helper value held per
 * instance and never saved.
 */
package com.quareren.superapp.model;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Lekce, Aktivita
 */

@Entity
@Table(name = "treatment")
public class ClassTreatment extends AbstractEntity {


    private static final long serialVersionUID = 1L;

    /**
     * Tokenized into the Hibernate Search index but not stored there, so searches match words of
     * the name while results are loaded from the database.
     */
    @org.hibernate.search.annotations.Field(index = org.hibernate.search.annotations.Index.TOKENIZED, store = org.hibernate.search.annotations.Store.NO)
    @Column(name = "class_treatment_name", columnDefinition = "VARCHAR", nullable = false)
    private String classTreatmentName;
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "classTreatment")
    private Collection<CustomerBooking> customerBooking;
    /**
     * Many-to-one without a fetch setting, so JPA loads it eagerly along with the treatment; the
     * same holds for the salary link below.
     */
    @JoinColumn(name = "financial_cost")
    @ManyToOne
    private FinancialCustomerBookingPrice financialCustomerBookingPrice;
    @JoinColumn(name = "financial_staff_salary")
    @ManyToOne
    private FinancialStaffSalary financialStaffSalary;
    /**
     * Precision 10 and scale 2 allow up to eight digits before the point, e.g. 12345678.90; both
     * prices may be null.
     */
    @Column(name = "price_per_hour", scale = 2, precision = 10, nullable = true)
    private BigDecimal pricePerHour;
    @Column(name = "price_fixed", scale = 2, precision = 10, nullable = true)
    private BigDecimal priceFixed;
    /**
     * Owned by Staff.staffCanTeachClass, so adding to this set alone does not change the join
     * table.
     */
    @ManyToMany(mappedBy = "staffCanTeachClass")
    private Set<Staff> staffCanTeach;
    /**
     * Not stored, so it is lost when the entity is reloaded and plays no part in equality.
     */
    @Transient
    private Staff canBeTaughtByStaff;
    @OneToMany(mappedBy = "classTreatment")
    private Collection<Repeating> repeating;
    @Column(name = "course_code", columnDefinition = "VARCHAR", nullable = true)
    private String courseCode;


    public String getClassTreatmentName() {
        return classTreatmentName;
    }

    public void setClassTreatmentName(String classTreatmentName) {
        this.classTreatmentName = classTreatmentName;
    }

    public Collection<CustomerBooking> getCustomerBooking() {
        return customerBooking;
    }

    public void setCustomerBooking(Collection<CustomerBooking> customerBooking) {
        this.customerBooking = customerBooking;
    }

    public FinancialCustomerBookingPrice getFinancialCustomerBookingPrice() {
        return financialCustomerBookingPrice;
    }

    public void setFinancialCustomerBookingPrice(FinancialCustomerBookingPrice financialCustomerBookingPrice) {
        this.financialCustomerBookingPrice = financialCustomerBookingPrice;
    }

    public FinancialStaffSalary getFinancialStaffSalary() {
        return financialStaffSalary;
    }

    public void setFinancialStaffSalary(FinancialStaffSalary financialStaffSalary) {
        this.financialStaffSalary = financialStaffSalary;
    }

    public BigDecimal getPricePerHour() {
        return pricePerHour;
    }

    public void setPricePerHour(BigDecimal pricePerHour) {
        this.pricePerHour = pricePerHour;
    }

    public BigDecimal getPriceFixed() {
        return priceFixed;
    }

    public void setPriceFixed(BigDecimal priceFixed) {
        this.priceFixed = priceFixed;
    }

    public Set<Staff> getStaffCanTeach() {
        return staffCanTeach;
    }

    public void setStaffCanTeach(Set<Staff> staffCanTeach) {
        this.staffCanTeach = staffCanTeach;
    }

    @Transient
    public Staff getCanBeTaughtByStaff() {
        return canBeTaughtByStaff;
    }

    @Transient
    public void setCanBeTaughtByStaff(Staff canBeTaughtByStaff) {
        this.canBeTaughtByStaff = canBeTaughtByStaff;
    }

    public Collection<Repeating> getRepeating() {
        return repeating;
    }

    public void setRepeating(Collection<Repeating> repeating) {
        this.repeating = repeating;
    }

    public String getCourseCode() {
        return courseCode;
    }

    public void setCourseCode(String courseCode) {
        this.courseCode = courseCode;
    }

}
