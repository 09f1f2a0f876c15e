/*
 * Mapped persistence base that gives each subclass a lazily created UUID string identity, creation
 * and update timestamps, an optimistic-lock version, a restricted flag, and user-group and staff
 * ids. The nested listener fills these in just before insert and update, reading the user group
 * and staff id from the Seam session context. Two transient flags let a caller keep timestamp and
 * user-group values it set itself. Equality and hashing go through the private uid() accessor, so
 * the first comparison, hash, copy or persist fixes the identity of the instance.
 */
package com.quareren.superapp.model;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.EntityListeners;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Transient;
import javax.persistence.Version;

import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jboss.seam.contexts.Contexts;
import org.joda.time.DateTime;

@MappedSuperclass
@EntityListeners(AbstractEntityParent.AbstractEntityListener.class)
public abstract class AbstractEntityParent implements Serializable {

    private static final long serialVersionUID = 1L;

    public AbstractEntityParent() {
        super();
    }

    // UUID of the entity, generated lazily
    @Column(name = "entity_uid", unique = true, nullable = false, updatable = false, length = 36)
    private String uid;

    // Creation time
    @NotNull
    @Column(name = "created")
    @Type(type = "org.joda.time.contrib.hibernate.PersistentDateTime")
    private DateTime created;

    // Last update time
    @NotNull
    @Column(name = "updated")
    @Type(type = "org.joda.time.contrib.hibernate.PersistentDateTime")
    private DateTime updated;

    // Version id
    @Version
    @Column(name = "entity_version")
    private Integer entityVersion;

    @Column(name = "restricted")
    private boolean restricted;

    // User group taken from the session on persist
    @Column(name = "user_group", nullable = true)
    private Long userGroup;

    // Staff that last updated the entity
    @Column(name = "staff", nullable = true)
    private Long staff;

    /**
     * When true, the persist and update callbacks leave created and updated as the caller set
     * them; being transient, it is false again on every newly loaded instance.
     */
    @Transient
    private boolean allowSetCreatedUpdated = false;

    /**
     * When true, persist keeps the caller's userGroup instead of taking userGroupId from the
     * session; staff is overwritten either way.
     */
    @Transient
    private boolean allowSetUserGroup = false;

    public Integer getEntityVersion() {
        return entityVersion;
    }

    public DateTime getCreated() {
        return created;
    }

    public void setCreated(DateTime created) {
        this.created = created;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public void setUpdated(DateTime updated) {
        this.updated = updated;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    @Override
    public boolean equals(Object o) {
        // Two instances are equal when their uid strings match, whatever their class or other
        // field values; calling this on either side assigns a UUID if none exists yet.
        return o == this || (o instanceof AbstractEntityParent && this.uid().equals(((AbstractEntityParent) o).uid()));
    }

    @Override
    public int hashCode() {
        return this.uid().hashCode();
    }

    public Long getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(Long userGroup) {
        this.userGroup = userGroup;
    }

    public Long getStaff() {
        return staff;
    }

    public void setStaff(Long staff) {
        this.staff = staff;
    }

    /**
     * Copies all persisted base fields, including uid and entityVersion, so the target equals the
     * source and carries the same version; the source gets a uid first if it had none. The two
     * transient flags are not copied.
     */
    protected void protectedCopyTo(AbstractEntityParent e) {
        e.uid = uid();
        e.updated = updated;
        e.created = created;
        e.staff = staff;
        e.entityVersion = entityVersion;
        e.userGroup = userGroup;
        e.restricted = restricted;
    }

    public static class AbstractEntityListener {
        @PrePersist
        public void onPrePersist(AbstractEntityParent abstractEntity) {
            abstractEntity.uid();
            if (!(abstractEntity.getAllowSetCreatedUpdated())) {
                abstractEntity.created = new DateTime();
                abstractEntity.updated = new DateTime();
            }
            if (!(abstractEntity.getAllowSetUserGroup())) {
                Long userGroup = (Long) Contexts.getSessionContext().get("userGroupId");
                abstractEntity.setUserGroup(userGroup);
            }

            Long staffId = (Long) Contexts.getSessionContext().get("staffId");

            abstractEntity.setStaff(staffId);
        }

        @PreUpdate
        public void onPreUpdate(AbstractEntityParent abstractEntity) {
            if (!(abstractEntity.getAllowSetCreatedUpdated())) {
                abstractEntity.updated = new DateTime();
            }

            Long staffId = (Long) Contexts.getSessionContext().get("staffId");
            abstractEntity.setStaff(staffId);
        }

    }

    /**
     * Creates the UUID on the first call and returns the same value afterwards; its 36 characters
     * match the column length.
     */
    @Transient
    private String uid() {
        if (uid == null) {
            uid = UUID.randomUUID().toString();
        }
        return uid;
    }

    /**
     * Returns the stored uid without creating one, so it is null for an instance that has never
     * gone through uid().
     */
    @Transient
    public String generateUniqueId() {
        return uid;
    }

    @Override
    public String toString() {
        return "";
    }

    public void createUid() {
        uid();
    }

    /**
     * Replaces the uid with a fresh UUID even when one is set, which changes equals and hashCode
     * for this instance; the column is not updatable, so updates do not write the new value for an
     * already stored row.
     */
    public void evilRegenerateUid() {
        uid = UUID.randomUUID().toString();
    }

    @Transient
    public boolean getAllowSetCreatedUpdated() {
        return allowSetCreatedUpdated;
    }

    @Transient
    public void setAllowSetCreatedUpdated(boolean value) {
        allowSetCreatedUpdated = value;
    }

    @Transient
    public boolean getAllowSetUserGroup() {
        return allowSetUserGroup;
    }

    @Transient
    public void setAllowSetUserGroup(boolean value) {
        allowSetUserGroup = value;
    }
}
