/*
 * Carries one Long activity figure paired with a staff name, both null until set, read back
 * through plain getters and setters.
 */
package com.quareren.superapp.dto;

public class ActivityByStaffDto extends AbstractDto  {
	
	private static final long serialVersionUID = 1L;
	
	private Long activity;
	public String staffName;
	
	public Long getActivity() {
		return activity;
	}
	public void setActivity(final Long activity) {
		this.activity = activity;
	}
	public String getStaffName() {
		return staffName;
	}
	public void setStaffName(final String staffName) {
		this.staffName = staffName;
	}
	
}
