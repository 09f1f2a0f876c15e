/*
 * JPA entity recording a salary amount paid to a staff member. It has a lazily loaded many-to-one
 * staff link and a lazily loaded inverse collection of ClassTreatment rows that point back through
 * their financialStaffSalary field. Unlike the payment entities, it has no copy method.
 */
package com.quareren.superapp.model;

import java.math.BigDecimal;
import java.util.Collection;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Represents the table that store informations about
 * the salary paid to the staff as a whole
 * 
 */
@Entity
@Table(name = "financial_staff_salary")
public class FinancialStaffSalary extends AbstractEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Required, so a salary row cannot be saved without an amount. The column allows at most 8
     * whole digits and 2 decimals.
     */
    @Column(name = "amount", scale = 2, precision = 10, nullable = false)
    private BigDecimal amount;
    
    /**
     * Inverse side: a treatment is tied to this salary by setting
     * ClassTreatment.financialStaffSalary, not by adding it here.
     */
    @OneToMany (fetch= FetchType.LAZY, mappedBy = "financialStaffSalary")
    private Collection<ClassTreatment> classTreatment;

    @JoinColumn(name = "staff_paid")
    @ManyToOne(fetch = FetchType.LAZY)
    private Staff staffPaid;
    
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

	public Collection<ClassTreatment> getClassTreatment() {
		return classTreatment;
	}

	public void setClassTreatment(Collection<ClassTreatment> classTreatment) {
		this.classTreatment = classTreatment;
	}

	public Staff getStaffPaid() {
		return staffPaid;
	}

	public void setStaffPaid(Staff staffPaid) {
		this.staffPaid = staffPaid;
	}
    
}
