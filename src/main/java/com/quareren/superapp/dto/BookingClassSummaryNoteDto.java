/*
 * Pairs a Joda LocalDate with a free text note; both start null and are stored and returned as
 * given, with no validation.
 */
package com.quareren.superapp.dto;

import org.joda.time.LocalDate;

public class BookingClassSummaryNoteDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	private LocalDate startDate;
	private String note;

	public LocalDate getStartDate() {
		return startDate;
	}

	public void setStartDate(final LocalDate startDate) {
		this.startDate = startDate;
	}

	public String getNote() {
		return note;
	}

	public void setNote(final String note) {
		this.note = note;
	}

}
