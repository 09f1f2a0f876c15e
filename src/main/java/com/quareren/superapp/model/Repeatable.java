/*
 * JPA entity mapped to the repeatable table, adding no fields beyond those inherited from
 * AbstractEntity.
 */
package com.quareren.superapp.model;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Represents a repeatable
 *
 */
@Entity
@Table(name = "repeatable")
public class Repeatable extends AbstractEntity {

    private static final long serialVersionUID = 1L;
}
