/*
 * Maps a holiday row holding one LocalDate, which the Joda-Time Hibernate contrib type converts to
 * and from a SQL date. Schema generation adds an index named holiday_start_date_index on
 * start_date.
 */
package com.quareren.superapp.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Index;
import org.hibernate.annotations.Type;
import org.joda.time.LocalDate;

@Entity
@Table(name = "holiday")
public class Holiday extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	@Column(name = "start_date")
	@Type(type = "org.joda.time.contrib.hibernate.PersistentLocalDate")
	@Index(name = "holiday_start_date_index")
	private LocalDate startDate;

	public LocalDate getStartDate() {
		return startDate;
	}

	public void setStartDate(LocalDate startDate) {
		this.startDate = startDate;
	}
}
