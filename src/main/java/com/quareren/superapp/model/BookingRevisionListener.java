package com.quareren.superapp.model;

import org.hibernate.envers.RevisionListener;

public class BookingRevisionListener implements RevisionListener {

    /**
     * Adds nothing, so revision entities carry only their default fields.
     */
    public void newRevision(Object revisionEntity) {
        // No revision data is recorded
    }
}
