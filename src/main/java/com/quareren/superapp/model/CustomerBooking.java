/*
 * Persists one customer's place in a booking, with its teacher, treatment, group, pricing,
 * attendance, receipts and move history. Several links are inverse sides, so their values are
 * saved by setting the field on the other entity. CustomerBookingEntityListener recomputes endTime
 * from the booking's start time plus durationMinutes before every insert and update. copyFrom
 * carries one booking's data onto another and repoints the two financial price records to the
 * receiving booking.
 */
package com.quareren.superapp.model;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Index;
import org.hibernate.annotations.Type;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.envers.RelationTargetAuditMode;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.IndexedEmbedded;
import org.hibernate.search.annotations.Store;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

@Audited
@Entity
@Table(name = "customer_booking")
@EntityListeners(CustomerBooking.CustomerBookingEntityListener.class)
public class CustomerBooking extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * When Hibernate generates the schema, it creates booking_order_index on this column.
	 */
	@Index(name = "booking_order_index")
	@Column(name = "booking_order")
	private Long bookingOrder;
	// Booking 1 to many customers
	@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
	@JoinColumn(name = "booking")
	@ManyToOne(fetch = FetchType.LAZY)
	private Booking booking;

	@IndexedEmbedded
	@JoinColumn(name = "customer")
	@ManyToOne(fetch = FetchType.EAGER)
	private Customer customer;

	/**
	 * Not persisted; a holder apart from customer that callers can fill without touching the
	 * mapped relation.
	 */
	@Transient
	private Customer customerTransient;

	/**
	 * Stored as TEXT and tokenized for full-text search, but not stored in the index, so reading
	 * the note needs the entity itself.
	 */
	@Field(index = org.hibernate.search.annotations.Index.TOKENIZED, store = Store.NO)
	@Column(name = "booking_note", columnDefinition = "TEXT")
	private String bookingNote;

	@Column(name = "class_code", columnDefinition = "VARCHAR")
	private String classCode;

	/**
	 * Inverse side of MovedBooking.movedCustomerBooking, read in order of MovedBooking's created
	 * property; adding to this list does not persist the link.
	 */
	@NotAudited
	// non-owning side of the relationship - it is inverse side
	@OneToMany(mappedBy = "movedCustomerBooking")
	@OrderBy("created")
	private List<MovedBooking> movedCustomerBooking;

	/**
	 * Owning side of the self-referencing move link: the join column is on this row and points at
	 * the booking it came from; it stays null for a booking that was never moved.
	 */
	@NotAudited
	@JoinColumn
	@OneToOne(fetch = FetchType.LAZY, optional = true)
	private CustomerBooking movedFrom = null;

	/**
	 * Inverse of movedFrom on the other booking, so setting movedTo alone saves nothing; the link
	 * is written only by setting movedFrom on the newer booking.
	 */
	@NotAudited
	@OneToOne(mappedBy = "movedFrom", optional = true, fetch = FetchType.LAZY)
	private CustomerBooking movedTo;

	/**
	 * Strikeout holds the foreign key; cascade REMOVE deletes the strikeout when this booking is
	 * deleted.
	 */
	@NotAudited
	@OneToOne(optional = true, mappedBy = "customerBooking", fetch = FetchType.LAZY, cascade = { CascadeType.REMOVE })
	private Strikeout strikeout;

	/**
	 * Envers records this link in revisions without needing ClassTreatment to be audited; business
	 * and staffTeacher below are mapped the same way.
	 */
	@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
	@IndexedEmbedded
	@JoinColumn(name = "class_treatment", nullable = true)
	@ManyToOne(fetch = FetchType.LAZY)
	private ClassTreatment classTreatment;

	@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
	@IndexedEmbedded
	@JoinColumn(name = "business", nullable = true)
	@ManyToOne(fetch = FetchType.LAZY)
	private Business business;

	/**
	 * The listener adds these minutes to the booking's start time; when null, endTime is left
	 * unchanged.
	 */
	@Column(name = "duration_minutes", nullable = true)
	private Long durationMinutes;

	/*
	 * this should be used as booking.getStartTime().plus(durationMinutes)
	 */
	@Column(name = "end_time")
	@Type(type = "org.joda.time.contrib.hibernate.PersistentLocalTimeAsTime")
	private LocalTime endTime;

	@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
	@IndexedEmbedded
	@JoinColumn(name = "staff_teacher", nullable = true)
	@ManyToOne(fetch = FetchType.LAZY)
	private Staff staffTeacher;

	@NotAudited
	@IndexedEmbedded
	@JoinColumn(name = "customer_group", nullable = true)
	@ManyToOne(fetch = FetchType.LAZY)
	private CustomerGroup customerGroup;

	/**
	 * This booking owns the attendance link through column customer_booking_attendance, with
	 * CustomerBookingAttendance.customerBooking as its inverse; cascade REMOVE deletes the
	 * attendance record along with the booking.
	 */
	@NotAudited
	@OneToOne(optional = true, fetch = FetchType.LAZY, cascade = { CascadeType.REMOVE })
	@JoinColumn(name = "customer_booking_attendance")
	private CustomerBookingAttendance customerBookingAttendance;

	@NotAudited
	@JoinColumn(name = "repeating_item", nullable = true)
	@ManyToOne(fetch = FetchType.LAZY)
	private Repeating repeating;

	@NotAudited
	@JoinColumn(name = "financial_payment_to_staff", nullable = true)
	@ManyToOne(fetch = FetchType.LAZY)
	private FinancialPaymentToStaff financialPaymentToStaff;

	// costing from customer perspective
	@NotAudited
	@OneToOne(mappedBy = "customerBooking", optional = true, cascade = { CascadeType.REMOVE })
	private FinancialCustomerBookingPrice financialCustomerBookingPrice;

	/**
	 * Like financialCustomerBookingPrice above, the price entity holds the foreign key. No fetch
	 * type is given, so JPA's one-to-one default of eager applies, and cascade REMOVE deletes the
	 * price with this booking.
	 */
	@NotAudited
	@OneToOne(mappedBy = "customerBooking", optional = true, cascade = CascadeType.REMOVE)
	private FinancialStaffBookingPrice financialStaffBookingPrice;

	/**
	 * Inverse side of CustomerReceipt.customerBookings with cascade ALL, so persist, merge and
	 * remove on this booking are passed on to every linked receipt. Not initialised, so it is null
	 * on a new instance until set.
	 */
	@NotAudited
	@ManyToMany(cascade = CascadeType.ALL, mappedBy = "customerBookings")
	private Collection<CustomerReceipt> customerReceipts;

	/**
	 * Inverse side of CustomerMovement.removedFromCustomerBooking, initialised empty; cascade
	 * REMOVE deletes the linked movements when this booking is deleted.
	 */
	@NotAudited
	@ManyToMany(mappedBy = "removedFromCustomerBooking", fetch = FetchType.LAZY, cascade = { CascadeType.REMOVE })
	private Set<CustomerMovement> customerMovementFrom = new HashSet<CustomerMovement>();

	/**
	 * Same as customerMovementFrom, for movements mapped through movedToCustomerBooking.
	 */
	@NotAudited
	@ManyToMany(mappedBy = "movedToCustomerBooking", fetch = FetchType.LAZY, cascade = { CascadeType.REMOVE })
	private Set<CustomerMovement> customerMovementTo = new HashSet<CustomerMovement>();

	/**
	 * The transient fields from here on are never written to the database; paidBooking and
	 * attendance start false, the others null.
	 */
	@Transient
	private Integer totalPastSessions;

	@Transient
	private Integer totalFutureSessions;

	@Transient
	private Boolean strikeoutBooking;

	@Transient
	private Boolean paidBooking = false;

	@Transient
	private LocalDate paidBookingDate;

	@Transient
	private Boolean attendance = false;

	/**
	 * Nullable column that this class never changes except through setChangeCounter.
	 */
	@Column(name = "change_counter", nullable = true)
	private Long changeCounter;

	public CustomerBooking() {
	}

	public Long getBookingOrder() {
		return bookingOrder;
	}

	public void setBookingOrder(Long bookingOrder) {
		this.bookingOrder = bookingOrder;
	}

	public Booking getBooking() {
		return booking;
	}

	public void setBooking(Booking booking) {
		this.booking = booking;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getBookingNote() {
		return bookingNote;
	}

	public void setBookingNote(String bookingNote) {
		this.bookingNote = bookingNote;
	}

	public List<MovedBooking> getMovedCustomerBooking() {
		return movedCustomerBooking;
	}

	public void setMovedCustomerBooking(List<MovedBooking> movedCustomerBooking) {
		this.movedCustomerBooking = movedCustomerBooking;
	}

	public Strikeout getStrikeout() {
		return strikeout;
	}

	public void setStrikeout(Strikeout strikeout) {
		this.strikeout = strikeout;
	}

	@Transient
	public Integer getTotalPastSessions() {
		return totalPastSessions;
	}

	public void setTotalPastSessions(Integer totalPastSessions) {
		this.totalPastSessions = totalPastSessions;
	}

	@Transient
	public Integer getTotalFutureSessions() {
		return totalFutureSessions;
	}

	public void setTotalFutureSessions(Integer totalFutureSessions) {
		this.totalFutureSessions = totalFutureSessions;
	}

	public Boolean getStrikeoutBooking() {
		return strikeoutBooking;
	}

	public void setStrikeoutBooking(Boolean strikeoutBooking) {
		this.strikeoutBooking = strikeoutBooking;
	}

	/**
	 * Copies scalar values and references from the source, so both bookings share the same
	 * Customer, teacher, group, attendance record and other related objects rather than copies.
	 * booking, bookingOrder, endTime, move links, strikeout, receipts, movements, transient values
	 * and changeCounter are not copied.
	 */
	@Transient
	public void copyFrom(CustomerBooking moveCustomerBooking) {
		setClassCode(moveCustomerBooking.getClassCode());
		setCustomer(moveCustomerBooking.getCustomer());
		setBookingNote(moveCustomerBooking.getBookingNote());
		setDurationMinutes(moveCustomerBooking.getDurationMinutes());
		setClassTreatment(moveCustomerBooking.getClassTreatment());
		setBusiness(moveCustomerBooking.getBusiness());
		setStaffTeacher(moveCustomerBooking.getStaffTeacher());
		setCustomerGroup(moveCustomerBooking.getCustomerGroup());
		setCustomerBookingAttendance(moveCustomerBooking.getCustomerBookingAttendance());
		setRepeating(moveCustomerBooking.getRepeating());
		setFinancialPaymentToStaff(moveCustomerBooking.getFinancialPaymentToStaff());

		// The price entity owns the foreign key, so it must also be pointed at this booking;
		// setting only this side would leave the stored link on the source booking. The source's
		// own field still refers to the same price object.
		if (moveCustomerBooking.getFinancialCustomerBookingPrice() != null) {
			setFinancialCustomerBookingPrice(moveCustomerBooking.getFinancialCustomerBookingPrice());
			moveCustomerBooking.getFinancialCustomerBookingPrice().setCustomerBooking(this);
		}

		// Same reassignment for the staff price, whose entity also owns the foreign key.
		if (moveCustomerBooking.getFinancialStaffBookingPrice() != null) {
			setFinancialStaffBookingPrice(moveCustomerBooking.getFinancialStaffBookingPrice());
			moveCustomerBooking.getFinancialStaffBookingPrice().setCustomerBooking(this);
		}
	}

	public CustomerBooking getMovedFrom() {
		return movedFrom;
	}

	public void setMovedFrom(CustomerBooking movedFrom) {
		this.movedFrom = movedFrom;
	}

	public CustomerBooking getMovedTo() {
		return movedTo;
	}

	public void setMovedTo(CustomerBooking movedTo) {
		this.movedTo = movedTo;
	}

	public Long getDurationMinutes() {
		return durationMinutes;
	}

	public void setDurationMinutes(Long durationMinutes) {
		this.durationMinutes = durationMinutes;
	}

	public LocalTime getEndTime() {
		return endTime;
	}

	public void setEndTime(LocalTime endTime) {
		this.endTime = endTime;
	}

	public ClassTreatment getClassTreatment() {
		return classTreatment;
	}

	public void setClassTreatment(ClassTreatment classTreatment) {
		this.classTreatment = classTreatment;
	}

	public Business getBusiness() {
		return business;
	}

	public void setBusiness(Business business) {
		this.business = business;
	}

	public Staff getStaffTeacher() {
		return staffTeacher;
	}

	public void setStaffTeacher(Staff staffTeacher) {
		this.staffTeacher = staffTeacher;
	}

	public CustomerGroup getCustomerGroup() {
		return customerGroup;
	}

	public void setCustomerGroup(CustomerGroup customerGroup) {
		this.customerGroup = customerGroup;
	}

	public Repeating getRepeating() {
		return repeating;
	}

	public void setRepeating(Repeating repeating) {
		this.repeating = repeating;
	}

	public FinancialStaffBookingPrice getFinancialStaffBookingPrice() {
		return financialStaffBookingPrice;
	}

	public void setFinancialStaffBookingPrice(FinancialStaffBookingPrice financialStaffBookingPrice) {
		this.financialStaffBookingPrice = financialStaffBookingPrice;
	}

	public Boolean getPaidBooking() {
		return paidBooking;
	}

	public void setPaidBooking(Boolean paidBooking) {
		this.paidBooking = paidBooking;
	}

	public LocalDate getPaidBookingDate() {
		return paidBookingDate;
	}

	public void setPaidBookingDate(LocalDate paidBookingDate) {
		this.paidBookingDate = paidBookingDate;
	}

	public Boolean getAttendance() {
		return attendance;
	}

	public void setAttendance(Boolean attendance) {
		this.attendance = attendance;
	}

	public String getClassCode() {
		return classCode;
	}

	public void setClassCode(String classCode) {
		this.classCode = classCode;
	}

	public Customer getCustomerTransient() {
		return customerTransient;
	}

	public void setCustomerTransient(Customer customerTransient) {
		this.customerTransient = customerTransient;
	}

	public static class CustomerBookingEntityListener {
		/**
		 * Derives endTime as the booking's start time plus durationMinutes, so a start of 09:30
		 * with 90 minutes gives 11:00. Joda LocalTime wraps past midnight, so 23:30 plus 60 gives
		 * 00:30. Returns without change when booking or duration is null; otherwise the booking's
		 * start time must be set.
		 */
		private void adjustEndTime(CustomerBooking customerBooking) {
			if (customerBooking.getBooking() == null || customerBooking.getDurationMinutes() == null) {
				return;
			}
			LocalTime endTime = customerBooking.getBooking().getStartTime().plusMinutes(customerBooking.getDurationMinutes().intValue());
			customerBooking.setEndTime(endTime);
		}

		/**
		 * Runs before insert, so a new row gets endTime computed from its booking and duration.
		 */
		@PrePersist
		public void onPrePersist(CustomerBooking customerBooking) {
			adjustEndTime(customerBooking);
		}

		/**
		 * Runs before update, so changing durationMinutes or the booking recalculates endTime; a
		 * change made only to the booking's own start time does not mark this entity dirty and
		 * does not fire it.
		 */
		@PreUpdate
		public void onPreUpdate(CustomerBooking customerBooking) {
			adjustEndTime(customerBooking);
		}

	}

	public CustomerBookingAttendance getCustomerBookingAttendance() {
		return customerBookingAttendance;
	}

	public void setCustomerBookingAttendance(CustomerBookingAttendance customerBookingAttendance) {
		this.customerBookingAttendance = customerBookingAttendance;
	}

	public FinancialPaymentToStaff getFinancialPaymentToStaff() {
		return financialPaymentToStaff;
	}

	public void setFinancialPaymentToStaff(FinancialPaymentToStaff financialPaymentToStaff) {
		this.financialPaymentToStaff = financialPaymentToStaff;
	}

	public FinancialCustomerBookingPrice getFinancialCustomerBookingPrice() {
		return financialCustomerBookingPrice;
	}

	public void setFinancialCustomerBookingPrice(FinancialCustomerBookingPrice financialCustomerBookingPrice) {
		this.financialCustomerBookingPrice = financialCustomerBookingPrice;
	}

	public Collection<CustomerReceipt> getCustomerReceipts() {
		return customerReceipts;
	}

	public void setCustomerReceipts(Collection<CustomerReceipt> customerReceipts) {
		this.customerReceipts = customerReceipts;
	}

	public Set<CustomerMovement> getCustomerMovementFrom() {
		return customerMovementFrom;
	}

	public void setCustomerMovementFrom(Set<CustomerMovement> customerMovementFrom) {
		this.customerMovementFrom = customerMovementFrom;
	}

	public Set<CustomerMovement> getCustomerMovementTo() {
		return customerMovementTo;
	}

	public void setCustomerMovementTo(Set<CustomerMovement> customerMovementTo) {
		this.customerMovementTo = customerMovementTo;
	}

	public Long getChangeCounter() {
		return changeCounter;
	}

	public void setChangeCounter(Long changeCounter) {
		this.changeCounter = changeCounter;
	}

}
