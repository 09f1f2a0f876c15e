/*
 * Holds one summary of a class of bookings: text labels for staff, codes, treatment, resource and
 * time, a date range, group-size and attendance statistics, payment totals, and three collections
 * of per-customer detail. Nothing here computes a figure. Whoever builds the object fills each
 * value through its setter, and readers get it back unchanged through the matching getter. The
 * three collections start empty, while every other field starts null until its setter runs.
 */
package com.quareren.superapp.dto;

import com.quareren.superapp.model.CustomerMovement;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDate;

public class BookingClassSummaryDto extends AbstractDto {

	private static final long serialVersionUID = 1L;
	
	//Class Details
	
	private String staff;
	/**
	 * The staff, code, treatment, resource and time labels are plain strings, so any formatting,
	 * such as how bookingTime is written, is done before the setter is called.
	 */
	private String classCode;
	private String courseCode;
	private String classTreatment;
	private String bookingResource;
	private String bookingTime;
	/**
	 * This and the other Long counts are wrapper objects that start null, so unboxing one before
	 * it is set, as in long n = getNumberOfBookings(), throws a NullPointerException.
	 */
	private Long numberOfBookings;
	/**
	 * A Joda LocalDate carries a calendar day with no time or zone. No setter checks that
	 * startDate falls on or before endDate.
	 */
	private LocalDate startDate;
	private LocalDate endDate;
	private Long minGroupSize;
	private Long maxGroupSize;
	/**
	 * Averages are Double rather than Long because they can be fractional: group sizes 3 and 4
	 * average to 3.5, which a Long field could not hold.
	 */
	private Double averageGroupSize;
	private Long minAttendance;
	private Long maxAttendance;
	private Double averageAttendance;
	/**
	 * Money figures use BigDecimal, which keeps exact decimal amounts such as 10.10 that a double
	 * would round. No setter checks the paid and unpaid totals against the overall total.
	 */
	private BigDecimal totalCustomerPayments;
	private BigDecimal totalCustomerPaymentsPaid;
	private BigDecimal totalCustomerPaymentsUnpaid;
	private Long totalCustomersInBookings;
	private BigDecimal totalCustomersPaidAmount;
	private BigDecimal pricePerStudentPerClass;
	private BigDecimal totalIncomeFromStudentPaymentsExpected;
	private BigDecimal totalIncomeFromStudentPaymentsPaid;
	/**
	 * Absence and attendance counts are set separately, and neither is derived from the
	 * customerAttendance list.
	 */
	private Long totalAbsences;
	private Long totalAttendances;

	/**
	 * Starts as an empty HashSet, so the getter returns a usable set on a new object. A HashSet
	 * keeps one entry per equal CustomerMovement, relying on that class's equals and hashCode.
	 */
	private Set<CustomerMovement> customerMovementSet = new HashSet<CustomerMovement>();

	/**
	 * Both lists start empty and keep entries in insertion order, with duplicates allowed. The
	 * getters return the stored list itself, so adding to it changes this object.
	 */
	private List<CustomerAttendanceDto> customerAttendance= new LinkedList<CustomerAttendanceDto>();
	private List<BookingClassSummaryNoteDto> bookingNotes= new LinkedList<BookingClassSummaryNoteDto>();

	
	public String getStaff() {
		return staff;
	}
	public String getClassCode() {
		return classCode;
	}
	public void setClassCode(final String classCode) {
		this.classCode = classCode;
	}
	public String getCourseCode() {
		return courseCode;
	}
	public void setCourseCode(final String courseCode) {
		this.courseCode = courseCode;
	}
	public void setStaff(final String staff) {
		this.staff = staff;
	}
	public String getClassTreatment() {
		return classTreatment;
	}
	public void setClassTreatment(final String classTreatment) {
		this.classTreatment = classTreatment;
	}
	public String getBookingResource() {
		return bookingResource;
	}
	public void setBookingResource(final String bookingResource) {
		this.bookingResource = bookingResource;
	}
	public String getBookingTime() {
		return bookingTime;
	}
	public void setBookingTime(final String bookingTime) {
		this.bookingTime = bookingTime;
	}
	public Long getNumberOfBookings() {
		return numberOfBookings;
	}
	public void setNumberOfBookings(final Long numberOfBookings) {
		this.numberOfBookings = numberOfBookings;
	}
	public LocalDate getStartDate() {
		return startDate;
	}
	public void setStartDate(final LocalDate startDate) {
		this.startDate = startDate;
	}
	public LocalDate getEndDate() {
		return endDate;
	}
	public void setEndDate(final LocalDate endDate) {
		this.endDate = endDate;
	}
	public Long getMinGroupSize() {
		return minGroupSize;
	}
	public void setMinGroupSize(final Long minGroupSize) {
		this.minGroupSize = minGroupSize;
	}
	public Long getMaxGroupSize() {
		return maxGroupSize;
	}
	public void setMaxGroupSize(final Long maxGroupSize) {
		this.maxGroupSize = maxGroupSize;
	}
	public Double getAverageGroupSize() {
		return averageGroupSize;
	}
	public void setAverageGroupSize(final Double averageGroupSize) {
		this.averageGroupSize = averageGroupSize;
	}
	public Long getMinAttendance() {
		return minAttendance;
	}
	public void setMinAttendance(final Long minAttendance) {
		this.minAttendance = minAttendance;
	}
	public Long getMaxAttendance() {
		return maxAttendance;
	}
	public void setMaxAttendance(final Long maxAttendance) {
		this.maxAttendance = maxAttendance;
	}
	public Double getAverageAttendance() {
		return averageAttendance;
	}
	public void setAverageAttendance(final Double averageAttendance) {
		this.averageAttendance = averageAttendance;
	}
	public BigDecimal getTotalCustomerPayments() {
		return totalCustomerPayments;
	}
	public void setTotalCustomerPayments(final BigDecimal totalCustomerPayments) {
		this.totalCustomerPayments = totalCustomerPayments;
	}
	public BigDecimal getTotalCustomerPaymentsPaid() {
		return totalCustomerPaymentsPaid;
	}
	public void setTotalCustomerPaymentsPaid(final BigDecimal totalCustomerPaymentsPaid) {
		this.totalCustomerPaymentsPaid = totalCustomerPaymentsPaid;
	}
	public BigDecimal getTotalCustomerPaymentsUnpaid() {
		return totalCustomerPaymentsUnpaid;
	}
	public void setTotalCustomerPaymentsUnpaid(final BigDecimal totalCustomerPaymentsUnpaid) {
		this.totalCustomerPaymentsUnpaid = totalCustomerPaymentsUnpaid;
	}
	public Long getTotalCustomersInBookings() {
		return totalCustomersInBookings;
	}
	public void setTotalCustomersInBookings(final Long totalCustomersInBookings) {
		this.totalCustomersInBookings = totalCustomersInBookings;
	}
	public BigDecimal getTotalCustomersPaidAmount() {
		return totalCustomersPaidAmount;
	}
	public void setTotalCustomersPaidAmount(final BigDecimal totalCustomersPaidAmount) {
		this.totalCustomersPaidAmount = totalCustomersPaidAmount;
	}
	public BigDecimal getPricePerStudentPerClass() {
		return pricePerStudentPerClass;
	}
	public void setPricePerStudentPerClass(final BigDecimal pricePerStudentPerClass) {
		this.pricePerStudentPerClass = pricePerStudentPerClass;
	}
	public BigDecimal getTotalIncomeFromStudentPaymentsExpected() {
		return totalIncomeFromStudentPaymentsExpected;
	}
	public void setTotalIncomeFromStudentPaymentsExpected(final BigDecimal totalIncomeFromStudentPaymentsExpected) {
		this.totalIncomeFromStudentPaymentsExpected = totalIncomeFromStudentPaymentsExpected;
	}
	public BigDecimal getTotalIncomeFromStudentPaymentsPaid() {
		return totalIncomeFromStudentPaymentsPaid;
	}
	public void setTotalIncomeFromStudentPaymentsPaid(final BigDecimal totalIncomeFromStudentPaymentsPaid) {
		this.totalIncomeFromStudentPaymentsPaid = totalIncomeFromStudentPaymentsPaid;
	}
	public Long getTotalAbsences() {
		return totalAbsences;
	}
	public void setTotalAbsences(final Long totalAbsences) {
		this.totalAbsences = totalAbsences;
	}
	public Long getTotalAttendances() {
		return totalAttendances;
	}
	public void setTotalAttendances(final Long totalAttendances) {
		this.totalAttendances = totalAttendances;
	}
	public Set<CustomerMovement> getCustomerMovementSet() {
		return customerMovementSet;
	}
	/**
	 * Stores the given set by reference without copying and accepts null. After setting null,
	 * getCustomerMovementSet returns null instead of an empty set.
	 */
	public void setCustomerMovementSet(final Set<CustomerMovement> customerMovementSet) {
		this.customerMovementSet = customerMovementSet;
	}
	public List<CustomerAttendanceDto> getCustomerAttendance() {
		return customerAttendance;
	}
	/**
	 * Replaces the list reference outright; the earlier list and anything already added to it are
	 * no longer reachable from this object.
	 */
	public void setCustomerAttendance(final List<CustomerAttendanceDto> customerAttendance) {
		this.customerAttendance = customerAttendance;
	}
	public List<BookingClassSummaryNoteDto> getBookingNotes() {
		return bookingNotes;
	}
	public void setBookingNotes(final List<BookingClassSummaryNoteDto> bookingNotes) {
		this.bookingNotes = bookingNotes;
	}
	
}
