/*
 * JPA entity mapped to the room table, adding no fields beyond those inherited from
 * AbstractEntity.
 */
package com.quareren.superapp.model;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Represents a room table
 *
 */
@Entity
@Table(name = "room")
public class Room extends AbstractEntity {

    private static final long serialVersionUID = 1L;
}
