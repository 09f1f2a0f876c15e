/*
 * Holds the parts of a price estimate: a resolved staff price, a resolved course price and, for
 * each, Boolean source flags that sit next to the rate each one names. The course price may come
 * from a per-hour or a fixed course rate. The staff price may come from a staff per-hour rate, a
 * staff-course per-hour rate or a staff-course fixed rate. All five flags default to false and are
 * separate fields, so the class does not stop two of them from being true at once. No arithmetic
 * is done here.
 */
package com.quareren.superapp.dto;

import java.math.BigDecimal;

public class PriceEstimateDto extends AbstractDto {
	
	private static final long serialVersionUID = 1L;

	public PriceEstimateDto() {};
	
	/**
	 * Both resolved prices start as null; unlike the flags they have no default, so reading one
	 * before it is set gives null.
	 */
	private BigDecimal staffPrice;
	private BigDecimal coursePrice;
	
	
	/**
	 * Each flag sits above the rate it describes, but setting a flag neither sets nor clears that
	 * rate, and a rate can be present while its flag stays false.
	 */
	private Boolean coursePriceIsFromCoursePerHour = false;
	private BigDecimal coursePricePerHour;
	
	private Boolean coursePriceIsFromCourseFixed = false;
	private BigDecimal coursePriceFixed;
	
	
	
	private Boolean staffPriceIsFromStaffPerHour = false;
	private BigDecimal staffPricePerHour;
	
	private Boolean staffPriceIsFromStaffCoursePerHour = false;
	private BigDecimal staffCoursePricePerHour;

	private Boolean staffPriceIsFromStaffCourseFixed = false;
	private BigDecimal staffCoursePriceFixed;
	
	
	/**
	 * The suffix is a lowercase L, so both counts start as the Long value 1 rather than null. A
	 * caller that multiplies by them without setting them gets a single-booking, single-customer
	 * amount: a coursePrice of 30 times 1 booking times 1 customer stays 30.
	 */
	private Long totalNumberOfBookings = 1l;
	private Long totalNumberOfCustomersPerBooking = 1l;
	
	
	
	
	
	
	
	public BigDecimal getStaffPrice() {
		return staffPrice;
	}
	public void setStaffPrice(BigDecimal staffPrice) {
		this.staffPrice = staffPrice;
	}
	public BigDecimal getCoursePrice() {
		return coursePrice;
	}
	public void setCoursePrice(BigDecimal coursePrice) {
		this.coursePrice = coursePrice;
	}
	public Boolean getCoursePriceIsFromCoursePerHour() {
		return coursePriceIsFromCoursePerHour;
	}
	public void setCoursePriceIsFromCoursePerHour(
			Boolean coursePriceIsFromCoursePerHour) {
		this.coursePriceIsFromCoursePerHour = coursePriceIsFromCoursePerHour;
	}
	public BigDecimal getCoursePricePerHour() {
		return coursePricePerHour;
	}
	public void setCoursePricePerHour(BigDecimal coursePricePerHour) {
		this.coursePricePerHour = coursePricePerHour;
	}
	public Boolean getCoursePriceIsFromCourseFixed() {
		return coursePriceIsFromCourseFixed;
	}
	public void setCoursePriceIsFromCourseFixed(Boolean coursePriceIsFromCourseFixed) {
		this.coursePriceIsFromCourseFixed = coursePriceIsFromCourseFixed;
	}
	public BigDecimal getCoursePriceFixed() {
		return coursePriceFixed;
	}
	public void setCoursePriceFixed(BigDecimal coursePriceFixed) {
		this.coursePriceFixed = coursePriceFixed;
	}
	
	public Boolean getStaffPriceIsFromStaffPerHour() {
		return staffPriceIsFromStaffPerHour;
	}
	public void setStaffPriceIsFromStaffPerHour(Boolean staffPriceIsFromStaffPerHour) {
		this.staffPriceIsFromStaffPerHour = staffPriceIsFromStaffPerHour;
	}
	public BigDecimal getStaffPricePerHour() {
		return staffPricePerHour;
	}
	public void setStaffPricePerHour(BigDecimal staffPricePerHour) {
		this.staffPricePerHour = staffPricePerHour;
	}
	public Boolean getStaffPriceIsFromStaffCoursePerHour() {
		return staffPriceIsFromStaffCoursePerHour;
	}
	public void setStaffPriceIsFromStaffCoursePerHour(
			Boolean staffPriceIsFromStaffCoursePerHour) {
		this.staffPriceIsFromStaffCoursePerHour = staffPriceIsFromStaffCoursePerHour;
	}
	public BigDecimal getStaffCoursePricePerHour() {
		return staffCoursePricePerHour;
	}
	public void setStaffCoursePricePerHour(BigDecimal staffCoursePricePerHour) {
		this.staffCoursePricePerHour = staffCoursePricePerHour;
	}
	public Boolean getStaffPriceIsFromStaffCourseFixed() {
		return staffPriceIsFromStaffCourseFixed;
	}
	public void setStaffPriceIsFromStaffCourseFixed(
			Boolean staffPriceIsFromStaffCourseFixed) {
		this.staffPriceIsFromStaffCourseFixed = staffPriceIsFromStaffCourseFixed;
	}
	public BigDecimal getStaffCoursePriceFixed() {
		return staffCoursePriceFixed;
	}
	public void setStaffCoursePriceFixed(BigDecimal staffCoursePriceFixed) {
		this.staffCoursePriceFixed = staffCoursePriceFixed;
	}
	public Long getTotalNumberOfBookings() {
		return totalNumberOfBookings;
	}
	public void setTotalNumberOfBookings(Long totalNumberOfBookings) {
		this.totalNumberOfBookings = totalNumberOfBookings;
	}
	public Long getTotalNumberOfCustomersPerBooking() {
		return totalNumberOfCustomersPerBooking;
	}
	public void setTotalNumberOfCustomersPerBooking(
			Long totalNumberOfCustomersPerBooking) {
		this.totalNumberOfCustomersPerBooking = totalNumberOfCustomersPerBooking;
	} 
	
	
	

}
