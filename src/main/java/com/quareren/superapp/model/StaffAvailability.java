/*
 * Maps a staff_availability row. It holds a lazily loaded link to one Staff, an optional type, a
 * date range, an optional time-of-day range, an optional day-of-week number, an available flag and
 * a free-text note. Dates and times pass through the Joda-Time Hibernate contrib types, dates as
 * SQL dates and times as SQL TIME values. No setter validates anything, so a range may be reversed
 * or only half set.
 */
package com.quareren.superapp.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Index;
import org.hibernate.annotations.Type;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

@Entity
@Table(name = "staff_availability")
public class StaffAvailability extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	@JoinColumn(name = "available_staff")
	@ManyToOne(fetch = FetchType.LAZY)
	private Staff availableStaff;

	/**
	 * Stored by constant name, so renaming a StaffAvailabilityType constant breaks rows saved
	 * under the old name, while reordering the constants does no harm.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "availability_type", nullable = true)
	private StaffAvailabilityType availabilityType;

	/**
	 * Only start_date carries an index, so a query that filters on end_date alone gets no index
	 * from this mapping.
	 */
	@Column(name = "start_date")
	@Type(type = "org.joda.time.contrib.hibernate.PersistentLocalDate")
	@Index(name = "staff_availability_start_date_index")
	private LocalDate startDate;

	@Column(name = "end_date")
	@Type(type = "org.joda.time.contrib.hibernate.PersistentLocalDate")
	private LocalDate endDate;

	/**
	 * Both time columns are nullable, so a row may carry a date range with no times at all.
	 */
	@Column(name = "start_time", nullable = true)
	@Type(type = "org.joda.time.contrib.hibernate.PersistentLocalTimeAsTime")
	private LocalTime startTime;

	@Column(name = "end_time", nullable = true)
	@Type(type = "org.joda.time.contrib.hibernate.PersistentLocalTimeAsTime")
	private LocalTime endTime;

	/**
	 * A plain Long with no range check in this class.
	 */
	@Column(name = "day_of_week", nullable = true)
	private Long dayOfWeek;

	/**
	 * Boxed Boolean, so null is a third stored state distinct from false.
	 */
	@Column(name = "available", nullable = true)
	private Boolean available;

	/**
	 * Mapped as TEXT, so the generated column carries no VARCHAR length.
	 */
	@Column(name = "note", columnDefinition = "TEXT", nullable = true)
	private String note;

	public Staff getAvailableStaff() {
		return availableStaff;
	}

	public void setAvailableStaff(Staff availableStaff) {
		this.availableStaff = availableStaff;
	}

	public StaffAvailabilityType getAvailabilityType() {
		return availabilityType;
	}

	public void setAvailabilityType(StaffAvailabilityType availabilityType) {
		this.availabilityType = availabilityType;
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

	public LocalTime getStartTime() {
		return startTime;
	}

	public void setStartTime(LocalTime startTime) {
		this.startTime = startTime;
	}

	public LocalTime getEndTime() {
		return endTime;
	}

	public void setEndTime(LocalTime endTime) {
		this.endTime = endTime;
	}

	public Long getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(Long dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public Boolean getAvailable() {
		return available;
	}

	public void setAvailable(Boolean available) {
		this.available = available;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
