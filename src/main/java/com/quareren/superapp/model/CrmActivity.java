/*
 * Activity recorded against an incoming CRM entry; it owns the link through the nullable
 * crm_incoming column, so it may exist without one.
 */
package com.quareren.superapp.model;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "crm_activity")
public class CrmActivity extends AbstractEntity {


    private static final long serialVersionUID = 1L;
    @JoinColumn(name = "crm_incoming", nullable = true)
    @ManyToOne
    private CrmIncoming crmIncoming;

    public CrmIncoming getCrmIncoming() {
        return crmIncoming;
    }
    
    public void setCrmIncoming(CrmIncoming crmIncoming) {
        this.crmIncoming = crmIncoming;
    }

}
