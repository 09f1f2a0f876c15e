/*
 * JPA entity mapped to the school table, adding no fields beyond those inherited from
 * AbstractEntity.
 */
package com.quareren.superapp.model;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Represents a school table
 *
 */
@Entity
@Table(name = "school")
public class School extends AbstractEntity {

    private static final long serialVersionUID = 1L;
}
