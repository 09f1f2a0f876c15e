/*
 * Holds a filter operation string with a start and end LocalDate; nothing checks that startDate
 * comes before endDate or that either is set.
 */
package com.quareren.superapp.dto;

import org.joda.time.LocalDate;

public class FlexiciousDatagridFilterDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	/**
	 * Free text; no allowed values are enforced here.
	 */
	private String filterOperation;
	private LocalDate startDate;
	private LocalDate endDate;

	public String getFilterOperation() {
		return filterOperation;
	}

	public void setFilterOperation(final String filterOperation) {
		this.filterOperation = filterOperation;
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

}
