/*
 * Incoming CRM entry stored in the crm_lead table, with a free-text note and its activities.
 */
package com.quareren.superapp.model;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "crm_lead")
public class CrmIncoming extends AbstractEntity {


    private static final long serialVersionUID = 1L;
    @Column(name = "note", columnDefinition = "TEXT")
    private String note;
    /**
     * Deleting an entry also deletes its activities; the link is stored on CrmActivity, so adding
     * to this list alone saves nothing.
     */
    @OneToMany(mappedBy = "crmIncoming", cascade = {CascadeType.REMOVE})
    private List<CrmActivity> crmActivityList = new LinkedList<CrmActivity>();

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public List<CrmActivity> getCrmActivityList() {
        return crmActivityList;
    }

    public void setCrmActivityList(List<CrmActivity> crmActivityList) {
        this.crmActivityList = crmActivityList;
    }

}
