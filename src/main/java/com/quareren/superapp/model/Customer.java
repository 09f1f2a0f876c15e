/*
 * Customer is a JPA/Hibernate entity for the "customer" table, audited by Envers and full-text
 * indexed on its name, school and email fields. It holds scalar profile columns, related-record
 * collections owned by the other side, and a few @Transient flags that live only in memory.
 * copyFrom overwrites every scalar and transient field from another customer and passes that
 * customer's id to evilSetId, while copyFromButNotOverwrite only fills selected fields that are
 * still null or empty here. The nested CustomerEntityListener runs before every insert and update,
 * so a null cacheTotalBookings becomes 1 and emailDomain is re-derived from emailAddress after
 * either copy method has run.
 */
package com.quareren.superapp.model;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.FetchType;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Columns;
import org.hibernate.annotations.Type;
import org.joda.time.LocalDate;

@org.hibernate.envers.Audited
@org.hibernate.search.annotations.Indexed
@javax.persistence.Entity
@javax.persistence.Table(name = "customer")
@javax.persistence.EntityListeners(Customer.CustomerEntityListener.class)
public class Customer extends AbstractEntity {
    /**
     * Serialized instances carry this value, so changing it makes previously serialized customers
     * fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Static accessor that returns the fixed constant above; it has no per-instance behaviour.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    @org.hibernate.search.annotations.Field(index = org.hibernate.search.annotations.Index.TOKENIZED, store = org.hibernate.search.annotations.Store.NO)
    @org.hibernate.validator.NotEmpty
    @javax.persistence.Column(name = "first_name", columnDefinition = "VARCHAR", nullable = false)
    @org.hibernate.annotations.Index(name = "first_name_index")
    private String firstName;

    /**
     * Like firstName, this is tokenized but not stored in the search index and has its own
     * database index, but null is allowed here.
     */
    @org.hibernate.search.annotations.Field(index = org.hibernate.search.annotations.Index.TOKENIZED, store = org.hibernate.search.annotations.Store.NO)
    @javax.persistence.Column(name = "last_name", columnDefinition = "VARCHAR", nullable = true)
    @org.hibernate.annotations.Index(name = "last_name_index")
    private String lastName;

    /**
     * Searchable and database-indexed like lastName; copyFromButNotOverwrite never touches it.
     */
    @org.hibernate.search.annotations.Field(index = org.hibernate.search.annotations.Index.TOKENIZED, store = org.hibernate.search.annotations.Store.NO)
    @javax.persistence.Column(name = "english_name", columnDefinition = "VARCHAR", nullable = true)
    @org.hibernate.annotations.Index(name = "english_name_index")
    private String englishName;

    /**
     * Searchable and database-indexed; copyFrom copies it, but copyFromButNotOverwrite leaves it
     * alone.
     */
    @org.hibernate.search.annotations.Field(index = org.hibernate.search.annotations.Index.TOKENIZED, store = org.hibernate.search.annotations.Store.NO)
    @javax.persistence.Column(name = "chinese_name", columnDefinition = "VARCHAR", nullable = true)
    @org.hibernate.annotations.Index(name = "chinese_name_index")
    private String chineseName;

    /**
     * Full-text searchable, but unlike the name fields it has no database index, so plain SQL
     * lookups on it scan the table.
     */
    @org.hibernate.search.annotations.Field(index = org.hibernate.search.annotations.Index.TOKENIZED, store = org.hibernate.search.annotations.Store.NO)
    @javax.persistence.Column(name = "school_name", columnDefinition = "VARCHAR", nullable = true)
    private String schoolName;

    /**
     * This is database-indexed but absent from the full-text index, so it can be found by exact
     * query but not by text search.
     */
    @javax.persistence.Column(name = "customer_number", columnDefinition = "VARCHAR", nullable = true)
    @org.hibernate.annotations.Index(name = "customer_number_index")
    private String customerNumber;

  /**
   * The listener derives emailDomain from this value before each insert and update, so editing the
   * address is enough to change the stored domain.
   */
  @org.hibernate.search.annotations.Field(index = org.hibernate.search.annotations.Index.TOKENIZED, store = org.hibernate.search.annotations.Store.NO)
    @javax.persistence.Column(name = "email_address", columnDefinition = "VARCHAR", nullable = true)
    private String emailAddress;

    /**
     * The listener overwrites this only when emailAddress contains an "@" that is neither first
     * nor last. Otherwise, including when the email is null, it keeps whatever was set or copied
     * before.
     */
    @javax.persistence.Column(name = "email_domain", columnDefinition = "VARCHAR", nullable = true)
    private String emailDomain;

    @javax.persistence.Column(name = "phone_primary", columnDefinition = "VARCHAR", nullable = true)
    private String phonePrimary;

    @javax.persistence.Column(name = "phone_secondary", columnDefinition = "VARCHAR", nullable = true)
    private String phoneSecondary;

    @javax.persistence.Column(name = "occupation", columnDefinition = "VARCHAR", nullable = true)
    private String occupation;

    /**
     * The Boolean column allows three states, and null means no value has been given.
     * copyFromButNotOverwrite fills it only when it is null, so an existing false is never
     * replaced.
     */
    @javax.persistence.Column(name = "sex", nullable = true)
    private Boolean maleElseFemale;

    @javax.persistence.Column(name = "address_line_1", columnDefinition = "VARCHAR", nullable = true)
    private String addressLine1;

    @javax.persistence.Column(name = "address_line_2", columnDefinition = "VARCHAR", nullable = true)
    private String addressLine2;

    @javax.persistence.Column(name = "address_line_3", columnDefinition = "VARCHAR", nullable = true)
    private String addressLine3;

    @javax.persistence.Column(name = "address_room", columnDefinition = "VARCHAR", nullable = true)
    private String addressRoom;

    @javax.persistence.Column(name = "address_floor", columnDefinition = "VARCHAR", nullable = true)
    private String addressFloor;

    @javax.persistence.Column(name = "address_block", columnDefinition = "VARCHAR", nullable = true)
    private String addressBlock;

    @javax.persistence.Column(name = "address_building", columnDefinition = "VARCHAR", nullable = true)
    private String addressBuilding;

    @javax.persistence.Column(name = "address_street_estate", columnDefinition = "VARCHAR", nullable = true)
    private String addressStreetEstate;

    @javax.persistence.Column(name = "address_district", columnDefinition = "VARCHAR", nullable = true)
    private String addressDistrict;

    /**
     * The enum is stored by constant name, so renaming a constant leaves existing rows that no
     * longer map to any value. The column name differs from the field name.
     */
    @javax.persistence.Enumerated(javax.persistence.EnumType.STRING)
    @javax.persistence.Column(name = "customer_relationship_type", nullable = true)
    private CustomerParentRelationshipType customerParentRelationshipType;

    @javax.persistence.Column(name = "parent_name", columnDefinition = "VARCHAR", nullable = true)
    private String parentName;

    @javax.persistence.Column(name = "parent_home_phone", columnDefinition = "VARCHAR", nullable = true)
    private String parentHomePhone;

    @javax.persistence.Column(name = "parent_mobile_phone", columnDefinition = "VARCHAR", nullable = true)
    private String parentMobilePhone;

    @javax.persistence.Column(name = "parent_email_address", columnDefinition = "VARCHAR", nullable = true)
    private String parentEmailAddress;

    @javax.persistence.Column(name = "emergency_name", columnDefinition = "VARCHAR", nullable = true)
    private String emergencyName;

    @javax.persistence.Column(name = "emergency_phone", columnDefinition = "VARCHAR", nullable = true)
    private String emergencyPhone;

    @javax.persistence.Column(name = "emergency_relationship_with_student", columnDefinition = "VARCHAR", nullable = true)
    private String emergencyRelationshipWithStudent;

    /**
     * Stored by enum constant name like customerParentRelationshipType, so constants must keep
     * their names once rows exist.
     */
    @javax.persistence.Enumerated(javax.persistence.EnumType.STRING)
    @javax.persistence.Column(name = "customer_learn_about_us_type", nullable = true)
    private CustomerLearnAboutUsType customerLearnAboutUsType;

    // Birth date stored as a local date, without a time zone.
    @Columns(columns = {@javax.persistence.Column(name = "birth_date_without_timezone")})
    @Type(type = "org.joda.time.contrib.hibernate.PersistentLocalDate")
    @org.hibernate.annotations.Index(name = "birth_date_without_timezone_index")
    private LocalDate birthDateWithoutTimezone;

    /**
     * Hibernate cascade ALL propagates save, update and delete from the customer to its bookings.
     * mappedBy makes CustomerBooking's customer field the owner of the link, so adding a booking
     * here without setting that field stores no link.
     */
    @org.hibernate.envers.NotAudited
    @Cascade(CascadeType.ALL)
    @OneToMany(fetch = javax.persistence.FetchType.LAZY, mappedBy = "customer")
    private Set<CustomerBooking> customerBookingList = new HashSet<CustomerBooking>(0);

    /**
     * Stored by enum constant name. copyFromButNotOverwrite copies it only when this customer's
     * value is null.
     */
    @javax.persistence.Enumerated(javax.persistence.EnumType.STRING)
    @javax.persistence.Column(name = "customer_referral_method", nullable = true)
    private CustomerReferralMethod customerReferralMethod;

    /**
     * The TEXT column holds free-form notes of any length. copyFromButNotOverwrite fills it only
     * when it is null or empty.
     */
    @javax.persistence.Column(name = "customer_referral_notes", columnDefinition = "TEXT")
    private String customerReferralNotes;

    @javax.persistence.Enumerated(javax.persistence.EnumType.STRING)
    @javax.persistence.Column(name = "customer_type", nullable = true)
    private CustomerType customerType;

    /**
     * The column allows null, but the listener replaces null with 1 before every insert and
     * update. Nothing in this class recounts it from customerBookingList.
     */
    @javax.persistence.Column(name = "cache_total_bookings", nullable = true)
    private Integer cacheTotalBookings;

    /**
     * Same mapping as customerBookingList: lazy, owned by Strikeout's customer field, and cascaded
     * with Hibernate's ALL.
     */
    @org.hibernate.envers.NotAudited
    @Cascade(CascadeType.ALL)
    @OneToMany(fetch = javax.persistence.FetchType.LAZY, mappedBy = "customer")
    private Set<Strikeout> strikeout = new HashSet<Strikeout>(0);

    /**
     * Only removal cascades, so measurements must be saved on their own but are deleted with the
     * customer. When the list loads, it is sorted by dateOfMeasurement.
     */
    @org.hibernate.envers.NotAudited
    @javax.persistence.OneToMany(mappedBy = "customer", cascade = javax.persistence.CascadeType.REMOVE)
    @javax.persistence.OrderBy("dateOfMeasurement")
    private List<CustomerMeasurement> measurementList = new LinkedList<CustomerMeasurement>();

    /**
     * A new instance starts as FALSE rather than null. copyFrom overwrites it with the source
     * value, and copyFromButNotOverwrite deliberately skips it.
     */
    @javax.persistence.Column(name = "hidden_customer")
    private Boolean hiddenCustomer = Boolean.FALSE;

    /**
     * CustomerGroup's groupCustomer side owns this many-to-many, so adding a group to this set
     * alone writes no join row.
     */
    @org.hibernate.envers.NotAudited
    @javax.persistence.ManyToMany(mappedBy = "groupCustomer", fetch = FetchType.LAZY)
    private Set<CustomerGroup> customerGroups = new HashSet<CustomerGroup>(0);

    /**
     * Deleting the customer cascades removal to these notes, but saving does not cascade.
     */
    @org.hibernate.envers.NotAudited
    @OneToMany(mappedBy = "customer", cascade = javax.persistence.CascadeType.REMOVE)
    private Collection<CustomerNote> customerNote = new LinkedList<CustomerNote>();

    /**
     * Defaults to "" rather than null. mergeStrings treats the empty string as unset, so
     * copyFromButNotOverwrite fills a fresh customer's notes from the source.
     */
    @javax.persistence.Column(name = "customer_notes", columnDefinition = "TEXT")
    private String customerNotes = "";

    /**
     * Like customerNotes, this starts as "", so copyFromButNotOverwrite takes the source's grade
     * unless one has been set here.
     */
    @javax.persistence.Column(name = "music_grade", columnDefinition = "VARCHAR")
    private String musicGrade = "";

    /**
     * Owned by CustomerReceipt's receivedFromCustomer field and with no cascade, so receipts are
     * neither saved nor deleted along with the customer.
     */
    @org.hibernate.envers.NotAudited
    @OneToMany(mappedBy = "receivedFromCustomer")
    private Collection<CustomerReceipt> customerReceipt = new LinkedList<CustomerReceipt>();

    /**
     * No cascade is declared, so payments must be persisted and removed separately from the
     * customer.
     */
    @org.hibernate.envers.NotAudited
    @OneToMany(mappedBy = "customer")
    private Collection<FinancialPaymentFromCustomer> financialPaymentFromCustomer = new LinkedList<FinancialPaymentFromCustomer>();

    /**
     * CustomerMovement's customer field owns this many-to-many; changing only this set stores
     * nothing.
     */
    @org.hibernate.envers.NotAudited
    @ManyToMany(mappedBy = "customer")
    private Set<CustomerMovement> customerMovement = new HashSet<CustomerMovement>(0);

    /////////////////////////////////////////////////////////////////////////////
	// Getters and setters.
	/////////////////////////////////////////////////////////////////////////////


    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmailDomain() {
        return emailDomain;
    }

    public void setEmailDomain(String emailDomain) {
        this.emailDomain = emailDomain;
    }

    public String getPhonePrimary() {
        return phonePrimary;
    }

    public void setPhonePrimary(String phonePrimary) {
        this.phonePrimary = phonePrimary;
    }

    public String getPhoneSecondary() {
        return phoneSecondary;
    }

    public void setPhoneSecondary(String phoneSecondary) {
        this.phoneSecondary = phoneSecondary;
    }

    public String getOccupation() {
        return occupation;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    /**
     * Returns null when unset, so unboxing the result into a boolean would throw
     * NullPointerException.
     */
    public Boolean getMaleElseFemale() {
        return maleElseFemale;
    }

    public void setMaleElseFemale(Boolean maleElseFemale) {
        this.maleElseFemale = maleElseFemale;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getAddressLine3() {
        return addressLine3;
    }

    public void setAddressLine3(String addressLine3) {
        this.addressLine3 = addressLine3;
    }

    /**
     * Returns the entity's own set rather than a copy, so callers that add or remove elements
     * change the mapped collection directly.
     */
    public Set<CustomerBooking> getCustomerBookingList() {
        return customerBookingList;
    }

    public void setCustomerBookingList(Set<CustomerBooking> customerBookingList) {
        this.customerBookingList = customerBookingList;
    }

    public CustomerReferralMethod getCustomerReferralMethod() {
        return customerReferralMethod;
    }

    public void setCustomerReferralMethod(CustomerReferralMethod customerReferralMethod) {
        this.customerReferralMethod = customerReferralMethod;
    }

    public String getCustomerReferralNotes() {
        return customerReferralNotes;
    }

    public void setCustomerReferralNotes(String customerReferralNotes) {
        this.customerReferralNotes = customerReferralNotes;
    }

    public CustomerType getCustomerType() {
        return customerType;
    }

    public void setCustomerType(CustomerType customerType) {
        this.customerType = customerType;
    }

    /**
     * Can return null for a new customer that has not yet been flushed, because the listener's
     * default of 1 is applied only at insert or update.
     */
    public Integer getCacheTotalBookings() {
        return cacheTotalBookings;
    }

    public void setCacheTotalBookings(Integer cacheTotalBookings) {
        this.cacheTotalBookings = cacheTotalBookings;
    }

    public Set<Strikeout> getStrikeout() {
        return strikeout;
    }

    public void setStrikeout(Set<Strikeout> strikeout) {
        this.strikeout = strikeout;
    }

    public List<CustomerMeasurement> getMeasurementList() {
        return measurementList;
    }

    public void setMeasurementList(List<CustomerMeasurement> measurementList) {
        this.measurementList = measurementList;
    }

    /**
     * For a new instance this is FALSE until set otherwise, not null.
     */
    public Boolean getHiddenCustomer() {
        return hiddenCustomer;
    }

    public void setHiddenCustomer(Boolean hiddenCustomer) {
        this.hiddenCustomer = hiddenCustomer;
    }

    /**
     * The date has no time zone, so it reads the same regardless of the server's zone.
     */
    public LocalDate getBirthDateWithoutTimezone() {
        return birthDateWithoutTimezone;
    }

    public void setBirthDateWithoutTimezone(LocalDate birthDateWithoutTimezone) {
        this.birthDateWithoutTimezone = birthDateWithoutTimezone;
    }

    public Set<CustomerGroup> getCustomerGroups() {
        return customerGroups;
    }

    public void setCustomerGroups(Set<CustomerGroup> customerGroups) {
        this.customerGroups = customerGroups;
    }

    public String getCustomerNotes() {
        return customerNotes;
    }

    public void setCustomerNotes(String customerNotes) {
        this.customerNotes = customerNotes;
    }

    public String getMusicGrade() {
        return musicGrade;
    }

    public void setMusicGrade(String musicGrade) {
        this.musicGrade = musicGrade;
    }

    public Collection<CustomerReceipt> getCustomerReceipt() {
        return customerReceipt;
    }

    public void setCustomerReceipt(Collection<CustomerReceipt> customerReceipt) {
        this.customerReceipt = customerReceipt;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(String customerNumber) {
        this.customerNumber = customerNumber;
    }

    /////////////////////////////////////////////////////////////////////////////
    // copyFrom and copyFromButNotOverwrite.
    /////////////////////////////////////////////////////////////////////////////

    @Transient
    private String mergeStrings(String current, String other) {
        // Returns other only when other is non-empty and current is null or empty, and returns
        // current in every other case. For example, ("", "x") gives "x", ("a", "x") gives "a", and
        // ("a", null) gives "a".
        if (other != null && other.length() > 0) {
            if (current == null || current.length() == 0) {
                return other;
            }
        }

        return current;
    }

    @Transient
    public void copyFrom(Customer source) {
        // The flag is set first and is never reset here, so the copy reports copiedFrom=true for
        // as long as it lives in memory.
        setCopiedFrom(true);
        // The order matters: evilRegenerateUid runs before evilSetId receives the source's id, so
        // the copy carries the source's id once both calls finish.
        evilRegenerateUid();
        evilSetId(source.getId());

        // Every field is assigned even when the source value is null, so nulls in the source erase
        // values here. None of the relationship collections are copied.
        setFirstName(source.getFirstName());
        setLastName(source.getLastName());
        setEnglishName(source.getEnglishName());
        setSchoolName(source.getSchoolName());
        setChineseName(source.getChineseName());
        setCustomerNumber(source.getCustomerNumber());
        setEmailAddress(source.getEmailAddress());
        // The copied domain is temporary, because the listener re-derives it from the copied email
        // at the next flush whenever that email has a usable "@".
        setEmailDomain(source.getEmailDomain());
        setPhonePrimary(source.getPhonePrimary());
        setPhoneSecondary(source.getPhoneSecondary());
        setOccupation(source.getOccupation());
        setMaleElseFemale(source.getMaleElseFemale());
        setAddressLine1(source.getAddressLine1());
        setAddressLine2(source.getAddressLine2());
        setAddressLine3(source.getAddressLine3());
        setAddressRoom(source.getAddressRoom());
        setAddressFloor(source.getAddressFloor());
        setAddressBlock(source.getAddressBlock());
        setAddressBuilding(source.getAddressBuilding());
        setAddressStreetEstate(source.getAddressStreetEstate());
        setAddressDistrict(source.getAddressDistrict());
        setCustomerParentRelationshipType(source.getCustomerParentRelationshipType());
        setParentName(source.getParentName());
        setParentHomePhone(source.getParentHomePhone());
        setParentMobilePhone(source.getParentMobilePhone());
        setParentEmailAddress(source.getParentEmailAddress());
        setEmergencyName(source.getEmergencyName());
        setEmergencyPhone(source.getEmergencyPhone());
        setEmergencyRelationshipWithStudent(source.getEmergencyRelationshipWithStudent());
        setCustomerLearnAboutUsType(source.getCustomerLearnAboutUsType());
        setBirthDateWithoutTimezone(source.getBirthDateWithoutTimezone());
        setCustomerReferralMethod(source.getCustomerReferralMethod());
        setCustomerReferralNotes(source.getCustomerReferralNotes());
        setCustomerType(source.getCustomerType());
        // A null count copied here becomes 1 at the next insert or update through the listener.
        setCacheTotalBookings(source.getCacheTotalBookings());
        setHiddenCustomer(source.getHiddenCustomer());
        setCustomerNotes(source.getCustomerNotes());
        setMusicGrade(source.getMusicGrade());
        setStaffName(source.getStaffName()); // Staff name is not a DB field.
        // The transient receipt and movement flags are copied too, so the copy carries the same
        // in-memory state as the source.
        setReceiptGenerated(source.getReceiptGenerated());
        setReceiptPaid(source.getReceiptPaid());
        setMovedFromAnotherClass(source.getMovedFromAnotherClass());
    }

    @Transient
    public void copyFromButNotOverwrite(Customer source) {
        /////////////////////////////////////////////////////////////////////////////
        // Don't copy First and Last name.
        /////////////////////////////////////////////////////////////////////////////

        emailAddress = mergeStrings(emailAddress, source.getEmailAddress());
        emailDomain = mergeStrings(emailDomain, source.getEmailDomain()); // Will be recomputed by prepersist.
        phonePrimary = mergeStrings(phonePrimary, source.getPhonePrimary());
        phoneSecondary = mergeStrings(phoneSecondary, source.getPhoneSecondary());
        occupation = mergeStrings(occupation, source.getOccupation());
        // Non-string fields use a plain null check because mergeStrings handles only strings. A
        // value of false counts as set.
        if (maleElseFemale == null) {
            maleElseFemale = source.getMaleElseFemale();
        }
        addressLine1 = mergeStrings(addressLine1, source.getAddressLine1());
        addressLine2 = mergeStrings(addressLine2, source.getAddressLine2());
        addressLine3 = mergeStrings(addressLine3, source.getAddressLine3());
        // A birth date already present is kept even if the source's date differs.
        if (birthDateWithoutTimezone == null) {
            birthDateWithoutTimezone = source.getBirthDateWithoutTimezone();
        }
        // Enum fields are filled only when null, following the same rule as maleElseFemale.
        if (customerReferralMethod == null) {
            customerReferralMethod = source.getCustomerReferralMethod();
        }
        customerReferralNotes = mergeStrings(customerReferralNotes, source.getCustomerReferralNotes());
        // The customer type is taken from source only when none is set here.
        if (customerType == null) {
            customerType = source.getCustomerType();
        }
        // Don't copy cacheTotalBookings
        // Don't copy hiddenCustomer
        customerNotes = mergeStrings(customerNotes, source.getCustomerNotes());
        // Because musicGrade starts as "", a customer whose grade was never set takes the source's
        // grade.
        musicGrade = mergeStrings(musicGrade, source.getMusicGrade());
        // Don't copy staffName.
    }

/////////////////////////////////////////////////////////////////////////////
    // Getters and Setters (continued).
    /////////////////////////////////////////////////////////////////////////////

    public String getEnglishName() {
        return englishName;
    }

    public void setEnglishName(String englishName) {
        this.englishName = englishName;
    }

    public String getChineseName() {
        return chineseName;
    }

    public void setChineseName(String chineseName) {
        this.chineseName = chineseName;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public String getAddressRoom() {
        return addressRoom;
    }

    public void setAddressRoom(String addressRoom) {
        this.addressRoom = addressRoom;
    }

    public String getAddressFloor() {
        return addressFloor;
    }

    public void setAddressFloor(String addressFloor) {
        this.addressFloor = addressFloor;
    }

    public String getAddressBlock() {
        return addressBlock;
    }

    public void setAddressBlock(String addressBlock) {
        this.addressBlock = addressBlock;
    }

    public String getAddressBuilding() {
        return addressBuilding;
    }

    public void setAddressBuilding(String addressBuilding) {
        this.addressBuilding = addressBuilding;
    }

    public String getAddressStreetEstate() {
        return addressStreetEstate;
    }

    public void setAddressStreetEstate(String addressStreetEstate) {
        this.addressStreetEstate = addressStreetEstate;
    }

    public String getAddressDistrict() {
        return addressDistrict;
    }

    public void setAddressDistrict(String addressDistrict) {
        this.addressDistrict = addressDistrict;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getParentHomePhone() {
        return parentHomePhone;
    }

    public void setParentHomePhone(String parentHomePhone) {
        this.parentHomePhone = parentHomePhone;
    }

    public String getParentMobilePhone() {
        return parentMobilePhone;
    }

    public void setParentMobilePhone(String parentMobilePhone) {
        this.parentMobilePhone = parentMobilePhone;
    }

    public String getParentEmailAddress() {
        return parentEmailAddress;
    }

    public void setParentEmailAddress(String parentEmailAddress) {
        this.parentEmailAddress = parentEmailAddress;
    }

    public String getEmergencyName() {
        return emergencyName;
    }

    public void setEmergencyName(String emergencyName) {
        this.emergencyName = emergencyName;
    }

    public String getEmergencyPhone() {
        return emergencyPhone;
    }

    public void setEmergencyPhone(String emergencyPhone) {
        this.emergencyPhone = emergencyPhone;
    }

    public String getEmergencyRelationshipWithStudent() {
        return emergencyRelationshipWithStudent;
    }

    public void setEmergencyRelationshipWithStudent(String emergencyRelationshipWithStudent) {
        this.emergencyRelationshipWithStudent = emergencyRelationshipWithStudent;
    }

    public CustomerLearnAboutUsType getCustomerLearnAboutUsType() {
        return customerLearnAboutUsType;
    }

    public void setCustomerLearnAboutUsType(CustomerLearnAboutUsType customerLearnAboutUsType) {
        this.customerLearnAboutUsType = customerLearnAboutUsType;
    }

    public CustomerParentRelationshipType getCustomerParentRelationshipType() {
        return customerParentRelationshipType;
    }

    public void setCustomerParentRelationshipType(CustomerParentRelationshipType customerParentRelationshipType) {
        this.customerParentRelationshipType = customerParentRelationshipType;
    }

    @Transient
    private String staffName;

    public String getStaffName() {
        return staffName;
    }

    public void setStaffName(String staffName) {
        this.staffName = staffName;
    }

    /**
     * Like staffName, this exists only in memory and is null until set; copyFrom copies it.
     */
    @Transient
    private Boolean receiptGenerated;

    public Boolean getReceiptGenerated() {
        return receiptGenerated;
    }

    public void setReceiptGenerated(Boolean receiptGenerated) {
        this.receiptGenerated = receiptGenerated;
    }

    /**
     * This is in memory only and null until set, so callers should not unbox it without a null
     * check.
     */
    @Transient
    private Boolean receiptPaid;

    public Boolean getReceiptPaid() {
        return receiptPaid;
    }

    public void setReceiptPaid(Boolean receiptPaid) {
        this.receiptPaid = receiptPaid;
    }

    /**
     * This is in memory only and null on loaded entities; copyFrom copies it, and
     * copyFromButNotOverwrite ignores it.
     */
    @Transient
    private Boolean movedFromAnotherClass;

    public Boolean getMovedFromAnotherClass() {
        return movedFromAnotherClass;
    }

    public void setMovedFromAnotherClass(Boolean movedFromAnotherClass) {
        this.movedFromAnotherClass = movedFromAnotherClass;
    }

    /**
     * Starts as false and is set to true only by copyFrom. It is not mapped, so a customer
     * reloaded from the database reads false.
     */
    @Transient
    private Boolean copiedFrom = false;

    public Boolean getCopiedFrom() {
        return copiedFrom;
    }

    public void setCopiedFrom(Boolean copiedFrom) {
        this.copiedFrom = copiedFrom;
    }

    /**
     * Both callbacks run the same two steps in the same order, so an inserted customer and an
     * updated one are normalized identically.
     */
    public static class CustomerEntityListener {

        /**
         * Only null is replaced, so a count of 0 or any other stored value is kept. For example,
         * null becomes 1 and 0 stays 0.
         */
        private void preventNullCacheTotalBookings(Customer customer) {
            if (customer.getCacheTotalBookings() == null) {
                customer.setCacheTotalBookings(1);
            }
        }

        private void setDomainFromEmail(Customer customer) {
            String email = customer.getEmailAddress();
            if (email != null) {
                int atIndex = email.indexOf("@");
                if (atIndex > 0 && atIndex < email.length() - 1) {
                    customer.setEmailDomain(email.substring(atIndex + 1));
                }
            }
        }

        /**
         * JPA calls this before a new customer is inserted, so the row never gets a null
         * cacheTotalBookings through this path.
         */
        @javax.persistence.PrePersist
        public void onPrePersist(Customer customer) {
            preventNullCacheTotalBookings(customer);
            setDomainFromEmail(customer);
        }

        /**
         * JPA calls this before an existing customer is written back, so a changed emailAddress
         * gets its domain recomputed.
         */
        @javax.persistence.PreUpdate
        public void onPreUpdate(Customer customer) {
            preventNullCacheTotalBookings(customer);
            setDomainFromEmail(customer);
        }
    }

    /**
     * Returns the live collection; notes added here still need their own customer link and persist
     * call, because only removal cascades.
     */
    public Collection<CustomerNote> getCustomerNote() {
        return customerNote;
    }

    public void setCustomerNote(Collection<CustomerNote> customerNote) {
        this.customerNote = customerNote;
    }

    /**
     * Returns the live collection, which is not cascaded, so payments must be persisted and
     * removed on their own.
     */
    public Collection<FinancialPaymentFromCustomer> getFinancialPaymentFromCustomer() {
        return financialPaymentFromCustomer;
    }

    public void setFinancialPaymentFromCustomer(Collection<FinancialPaymentFromCustomer> financialPaymentFromCustomer) {
        this.financialPaymentFromCustomer = financialPaymentFromCustomer;
    }

    /**
     * Adding a movement to this set does not store the link, because CustomerMovement's customer
     * field owns the relationship.
     */
    public Set<CustomerMovement> getCustomerMovement() {
        return customerMovement;
    }

    public void setCustomerMovement(Set<CustomerMovement> customerMovement) {
        this.customerMovement = customerMovement;
    }
}
