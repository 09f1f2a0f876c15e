/*
 * Links a customer id and two course ids, all Long values, with the Staff object stored as
 * createdReceipt; all four start null.
 */
package com.quareren.superapp.dto;

import com.quareren.superapp.model.Staff;

public class ReceiptDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	private Long customerId;
	/**
	 * Two fixed slots rather than a list, so a receipt here holds at most two course ids.
	 */
	private Long courseId1;
	private Long courseId2;
	private Staff createdReceipt;

	public Long getCustomerId() {
		return customerId;
	}
	public void setCustomerId(Long customerId) {
		this.customerId = customerId;
	}
	public Long getCourseId1() {
		return courseId1;
	}
	public void setCourseId1(Long courseId1) {
		this.courseId1 = courseId1;
	}
	public Long getCourseId2() {
		return courseId2;
	}
	public void setCourseId2(Long courseId2) {
		this.courseId2 = courseId2;
	}
	public Staff getCreatedReceipt() {
		return createdReceipt;
	}
	public void setCreatedReceipt(Staff createdReceipt) {
		this.createdReceipt = createdReceipt;
	}
}
