/*
 * JPA entity for a repeating schedule, stored in repeating_item. It holds the recurrence rule —
 * frequency type, interval, times, a start and end date, and seven day-of-week flags — plus an
 * optional class code and class treatment. It is the inverse parent of the customer bookings made
 * under it, and deleting it removes those bookings as well. The entity generates no dates itself;
 * it only stores the rule. additionalDto travels with the object in memory and is never saved.
 */
package com.quareren.superapp.model;

import com.quareren.superapp.dto.RepeatingAdditionalDto;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Columns;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Type;
import org.joda.time.LocalDate;

/**
 * Represents a repeating item
 *
 */
@Entity
@Table(name = "repeating_item")
public class Repeating extends AbstractEntity {

    private static final long serialVersionUID = 1L;
    
    /**
     * Uses VARCHAR with no length and accepts null.
     */
    @Column(name = "class_code", columnDefinition = "VARCHAR", nullable = true)
    private String classCode;
    
    /**
     * Optional and lazily loaded, so the treatment is fetched on first access.
     */
    @JoinColumn(name = "class_treatment", nullable = true)
    @ManyToOne(fetch = FetchType.LAZY)
    private ClassTreatment classTreatment;
    
    /**
     * CascadeType.REMOVE deletes each booking in the set when this entity is removed through the
     * entity manager. CustomerBooking.repeating owns the foreign key. The field starts as an empty
     * HashSet, so the getter returns an empty set rather than null unless null is set explicitly.
     */
    @OneToMany(mappedBy = "repeating", cascade = CascadeType.REMOVE)
    private Set<CustomerBooking> customerBooking = new HashSet<CustomerBooking>();
    
    @Column(name = "frequency_type")
    private RepeatingFrequencyType frequencyType;
	
    /**
     * Nullable Short, so its range is up to 32767 and callers must handle null before unboxing.
     */
    @Column(name = "frequency_interval", nullable = true)
    private Short frequencyInterval;
	
    /**
     * Also a nullable Short.
     */
    @Column(name = "frequency_times", nullable = true)
    private Short frequencyTimes;
    
    /**
     * Required column, so it defaults to false instead of null.
     */
    @Column(name = "contains_virtual_bookings", nullable = false)
    private Boolean containsVirtualBookings = false;
    
    @Index(name = "repeating_start_date_index")
    @Columns(columns = { @Column(name = "start_date") })
    @Type(type = "org.joda.time.contrib.hibernate.PersistentLocalDate")
    private LocalDate startDate;
    
    @Index(name = "repeating_end_date_index")
    @Columns(columns = { @Column(name = "end_date") })
    @Type(type = "org.joda.time.contrib.hibernate.PersistentLocalDate")
    private LocalDate endDate;
    
    
    /**
     * Each day flag is a nullable Boolean and so has three states. Code like if
     * (getSundaySelected()) throws a NullPointerException when the value is null.
     */
    @Column(name = "sunday_selected", nullable = true)
    private Boolean sundaySelected;
    
    @Column(name = "monday_selected", nullable = true)
    private Boolean mondaySelected;
    
    @Column(name = "tuesday_selected", nullable = true)
    private Boolean tuesdaySelected;
    
    @Column(name = "wednesday_selected", nullable = true)
    private Boolean wednesdaySelected;
    
    @Column(name = "thursday_selected", nullable = true)
    private Boolean thursdaySelected;
    
    @Column(name = "friday_selected", nullable = true)
    private Boolean fridaySelected;
    
    @Column(name = "saturday_selected", nullable = true)
    private Boolean saturdaySelected;

    /**
     * Transient, so it is neither written nor reloaded. It is null on any instance read back from
     * the database.
     */
    @Transient
    private RepeatingAdditionalDto additionalDto;
    
	/**
	 * Returns the live set. Changes to it are persisted only through each CustomerBooking's own
	 * repeating field.
	 */
	public Set<CustomerBooking> getCustomerBooking() {
		return customerBooking;
	}

	public void setCustomerBooking(Set<CustomerBooking> customerBooking) {
		this.customerBooking = customerBooking;
	}

	public RepeatingFrequencyType getFrequencyType() {
		return frequencyType;
	}

	public void setFrequencyType(RepeatingFrequencyType frequencyType) {
		this.frequencyType = frequencyType;
	}

	public Short getFrequencyInterval() {
		return frequencyInterval;
	}

	public void setFrequencyInterval(Short frequencyInterval) {
		this.frequencyInterval = frequencyInterval;
	}

	public Short getFrequencyTimes() {
		return frequencyTimes;
	}

	public void setFrequencyTimes(Short frequencyTimes) {
		this.frequencyTimes = frequencyTimes;
	}

	public Boolean getContainsVirtualBookings() {
		return containsVirtualBookings;
	}

	public void setContainsVirtualBookings(Boolean containsVirtualBookings) {
		this.containsVirtualBookings = containsVirtualBookings;
	}

	public LocalDate getStartDate() {
		return startDate;
	}

	public void setStartDate(LocalDate startDate) {
		this.startDate = startDate;
	}

	public LocalDate getEndDate() {
		return endDate;
	}

	public void setEndDate(LocalDate endDate) {
		this.endDate = endDate;
	}

	public String getClassCode() {
		return classCode;
	}

	public void setClassCode(String classCode) {
		this.classCode = classCode;
	}

	public ClassTreatment getClassTreatment() {
		return classTreatment;
	}

	public void setClassTreatment(ClassTreatment classTreatment) {
		this.classTreatment = classTreatment;
	}

	public RepeatingAdditionalDto getAdditionalDto() {
		return additionalDto;
	}

	public void setAdditionalDto(RepeatingAdditionalDto additionalDto) {
		this.additionalDto = additionalDto;
	}

	public Boolean getSundaySelected() {
		return sundaySelected;
	}

	public void setSundaySelected(Boolean sundaySelected) {
		this.sundaySelected = sundaySelected;
	}

	public Boolean getMondaySelected() {
		return mondaySelected;
	}

	public void setMondaySelected(Boolean mondaySelected) {
		this.mondaySelected = mondaySelected;
	}

	public Boolean getTuesdaySelected() {
		return tuesdaySelected;
	}

	public void setTuesdaySelected(Boolean tuesdaySelected) {
		this.tuesdaySelected = tuesdaySelected;
	}

	public Boolean getWednesdaySelected() {
		return wednesdaySelected;
	}

	public void setWednesdaySelected(Boolean wednesdaySelected) {
		this.wednesdaySelected = wednesdaySelected;
	}

	public Boolean getThursdaySelected() {
		return thursdaySelected;
	}

	public void setThursdaySelected(Boolean thursdaySelected) {
		this.thursdaySelected = thursdaySelected;
	}

	public Boolean getFridaySelected() {
		return fridaySelected;
	}

	public void setFridaySelected(Boolean fridaySelected) {
		this.fridaySelected = fridaySelected;
	}

	public Boolean getSaturdaySelected() {
		return saturdaySelected;
	}

	public void setSaturdaySelected(Boolean saturdaySelected) {
		this.saturdaySelected = saturdaySelected;
	}

	
}
