/*
 * Holds a class treatment's name, a class code, a course code and two BigDecimal prices, one fixed
 * and one per hour, behind plain accessors with no logic.
 */
package com.quareren.superapp.dto;

import java.math.BigDecimal;

public class ClassTreatmentDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	/**
	 * A no-argument constructor that does nothing; the semicolon after its body is an empty
	 * declaration with no effect.
	 */
	public ClassTreatmentDto() {};


	private String classTreatmentName;
	private String classCode;
	private String courseCode;
	/**
	 * Both prices start as null. Nothing here chooses between the fixed and the hourly price, or
	 * requires either one to be set.
	 */
	private BigDecimal priceFixed;
	private BigDecimal pricePerHour;
	
	
	public String getClassTreatmentName() {
		return classTreatmentName;
	}
	public void setClassTreatmentName(String classTreatmentName) {
		this.classTreatmentName = classTreatmentName;
	}
	public String getClassCode() {
		return classCode;
	}
	public void setClassCode(String classCode) {
		this.classCode = classCode;
	}
	public String getCourseCode() {
		return courseCode;
	}
	public void setCourseCode(String courseCode) {
		this.courseCode = courseCode;
	}
	public BigDecimal getPriceFixed() {
		return priceFixed;
	}
	public void setPriceFixed(BigDecimal priceFixed) {
		this.priceFixed = priceFixed;
	}
	public BigDecimal getPricePerHour() {
		return pricePerHour;
	}
	public void setPricePerHour(BigDecimal pricePerHour) {
		this.pricePerHour = pricePerHour;
	}
	

	
	
	
}
