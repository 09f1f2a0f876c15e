package com.quareren.superapp.service;

import com.quareren.superapp.dto.CachedDayBookings;
import com.quareren.superapp.dto.CachedDeletedBooking;
import com.quareren.superapp.dto.CustomerReceiptPaymentDto;
import com.quareren.superapp.model.Booking;
import com.quareren.superapp.model.BookingResource;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.CustomerGroup;
import com.quareren.superapp.model.CustomerMovement;
import com.quareren.superapp.model.CustomerReceipt;
import com.quareren.superapp.model.FinancialCustomerBookingPrice;
import com.quareren.superapp.model.FinancialStaffBookingPrice;
import com.quareren.superapp.model.Repeating;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.WrongClassException;
import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.RevisionType;
import org.hibernate.envers.query.AuditEntity;
import org.hibernate.envers.query.AuditQuery;
import org.hibernate.search.jpa.FullTextEntityManager;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.framework.EntityHome;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.MutableDateTime;

@Name("bookingHome")
@Restrict("#{identity.loggedIn}")
@Scope(ScopeType.CONVERSATION)
public class BookingHome extends EntityHome<Booking> implements AbstractService {

    @In
    FullTextEntityManager entityManager;
    @In(scope = ScopeType.SESSION, required = false)
    private Long customerId;
    @In(scope = ScopeType.SESSION, required = false)
    private Long staffId;

    @In(create = true)
    public BookingHomeShared bookingHomeShared;
        
    @In(required = false, scope = ScopeType.SESSION)
    private Long userGroupId = 0L;
    @In(scope = ScopeType.SESSION, required = false)
    private Long browserSessionId;
    @Out(required = false)
    public List<Booking> customerBookings;

    
    // Loads the bookings of one day together with receipt information; with a non-zero
    // lastTimestamp only the bookings changed or deleted since then are returned.
    @Transactional
    @Begin
    public CachedDayBookings getDayBookings(LocalDate day, Long lastTimestamp) {

        // map made of customerId:customerBookingId and list of receipts
        Map<String, List<CustomerReceipt>> todaysCustomerReceipts = new HashMap<String, List<CustomerReceipt>>();
        
        // Load all of todays receipts 
        List<?> receipts = entityManager.createQuery("select c.id as receievedFromCustomerId, cb.id as customerBookingId, r  from CustomerReceipt r left join fetch r.customerBookings cb  left join fetch r.receivedFromCustomer c  where cb.booking.startDate = :today and  cb.userGroup = :userGroup and r.userGroup = :userGroup").setParameter("today", day).setParameter("userGroup", userGroupId).getResultList();

        for (Object receipt : receipts) {
            // the result set is 3 columns wide
            Long customerId = (Long) ((Object[]) receipt)[0];
            Long customerBookingId = (Long) ((Object[]) receipt)[1];    
            CustomerReceipt customerReceipt = (CustomerReceipt) ((Object[]) receipt)[2]; 

            String key = "" + customerId + ":" + customerBookingId;
            List customerReceiptSet = null;
            
            if (todaysCustomerReceipts.containsKey(key)) {
                customerReceiptSet = todaysCustomerReceipts.get(key);
            } else {
                customerReceiptSet = new LinkedList();
            }
            customerReceiptSet.add(customerReceipt);
            todaysCustomerReceipts.put(key, customerReceiptSet);
        }
        
        // Load the movements of this day
        List<CustomerMovement> customerMovementList = entityManager.createQuery("select m from CustomerMovement m " +
                " left join m.movedToCustomerBooking movedTo " +
                " left join m.removedFromCustomerBooking removedFrom where " +
                " ((movedTo.booking.startDate = :startDate) " + 
                "or (removedFrom.booking.startDate = :startDate)) and " +
                " m.userGroup = :userGroup")
                .setParameter("userGroup", userGroupId).setParameter("startDate", day).getResultList();
        Set<CustomerMovement> movements = new HashSet<CustomerMovement>();
        movements.addAll(customerMovementList);

        CachedDayBookings result = new CachedDayBookings();
        List<Booking> bookings = null;
        DateTime timestamp = new DateTime();
        result.setQueryDate(day);
        if (lastTimestamp == null || lastTimestamp == 0) {            
            // load all customer bookings of the day
            List<CustomerBooking> customerBookings = entityManager.createQuery("select distinct cb from CustomerBooking cb " +
                    "left join fetch cb.booking b left join fetch cb.staffTeacher st left join fetch cb.business "+
                    "business left join fetch cb.classTreatment ct left join fetch cb.customer cus "+
                    "left join fetch cb.customerGroup cg left join fetch cg.groupCustomer gc left join fetch cb.financialCustomerBookingPrice cfin left join fetch cb.financialStaffBookingPrice sfin where "+
                    "(b.bookingResource in (select br from BookingResource br where br.deletedResource = false and br.userGroup = :userGroup) or " +
                     "(b.bookingResource is null))" +
                    " and b.startDate = :dayDate and cb.userGroup = :userGroup").setParameter("dayDate", day).setParameter("userGroup", userGroupId).getResultList();

            Set<Booking> bookingSet = new HashSet<Booking>();
            for (CustomerBooking customerBooking : customerBookings) {
                System.out.println(customerBooking.getId());
                if (customerBooking != null) {
                    bookingSet.add(customerBooking.getBooking());
                }
            }
            bookings = new LinkedList<Booking>(bookingSet);

            for (Booking booking : bookings) {
                
                loadLazys2(booking);
                List<CustomerBooking> allCustomerBooking = booking.getCustomerBookingList();
                for (CustomerBooking customerBooking : allCustomerBooking) {
                    System.out.println(customerBooking.getId());
                    try {
                        addReceiptInfo(movements, todaysCustomerReceipts, customerBooking);
                        loadLazys(customerBooking);
                    }
                    catch (WrongClassException e) {
                        // ignored
                    } catch (Throwable ex) {
                        System.out.println(ex.toString());
                    }

                }
            }
            
            findTotalPastFutureSessions(bookings);            
            result.setBookings(bookings);
            result.setContainsDiff(false);
            result.setQueryTimeStamp(timestamp.getMillis());
            
        } 
        else {

           // load the customer bookings updated since lastTimestamp
            List<CustomerBooking> customerBookings = entityManager.createQuery("select distinct cb from CustomerBooking cb " +
                    "left join fetch cb.booking b left join fetch cb.staffTeacher st left join fetch cb.business "+
                    "business left join fetch cb.classTreatment ct left join fetch cb.customer cus "+
                    "left join fetch cb.customerGroup cg left join fetch cg.groupCustomer gc left join fetch cb.financialCustomerBookingPrice cfin left join fetch cb.financialStaffBookingPrice sfin where "+
                    "(b.bookingResource in (select br from BookingResource br where br.deletedResource = false and br.userGroup = :userGroup) or " +
                     "(b.bookingResource is null))" +
                    " and b.startDate = :dayDate and cb.userGroup = :userGroup and ((cb.updated > :timestamp) or (b.updated > :timestamp))").setParameter("dayDate", day).setParameter("userGroup", userGroupId).setParameter("timestamp", new DateTime(lastTimestamp)).getResultList();

            Set<Booking> bookingSet = new HashSet<Booking>();
            for (CustomerBooking customerBooking : customerBookings) {
                bookingSet.add(customerBooking.getBooking());
            }
            bookings = new LinkedList<Booking>(bookingSet);
       
            for (Booking booking : bookings) {
                List<CustomerBooking> allCustomerBooking = booking.getCustomerBookingList();
                for (CustomerBooking customerBooking : allCustomerBooking) {
                    try {
                        addReceiptInfo(movements, todaysCustomerReceipts, customerBooking);
                        loadLazys(customerBooking);
                    }
                    catch (WrongClassException e) {
                        // ignored
                    }
                }
            }
            
            findTotalPastFutureSessions(bookings);            
            result.setCreatedUpdatedBookings(bookings);
            result.setContainsDiff(true);
            result.setQueryTimeStamp(timestamp.getMillis());
                        
            AuditReader reader = AuditReaderFactory.get(entityManager);
            
            // the Booking revisions deleted since lastTimestamp
            AuditQuery query = reader.createQuery()
                         .forRevisionsOfEntity(Booking.class, false, true)
                         .add(AuditEntity.revisionType().eq(RevisionType.DEL))
                         .add(AuditEntity.revisionProperty("timestamp").gt(lastTimestamp));
            
            List deletedBookings = query.getResultList(); 
            for (Object deletedBookingArray : deletedBookings) {
                Object one = ((Object[])deletedBookingArray)[0];
                Object two = ((Object[])deletedBookingArray)[1];
                Object three = ((Object[])deletedBookingArray)[2];

                // For each deleted booking look up its earlier revisions
                Booking deletedBooking = (Booking) one;
                
                List allBookingRevisions = reader.createQuery()
                        .forRevisionsOfEntity(Booking.class, true, false)
                        .add(AuditEntity.id().eq(deletedBooking.getId())).getResultList();
                
                // take the last revision without an updated timestamp
                Booking mostRecentlyUpdatedBooking = new Booking();
                Boolean versionFound = false;
                
                mostRecentlyUpdatedBooking.setUpdated(new DateTime(1990, 1, 1, 0, 0, 0, 0));
                
                for (Object allBookingRevision : allBookingRevisions) {
                    Booking booking = (Booking) allBookingRevision;
                    if (booking != null && mostRecentlyUpdatedBooking != null && booking.getUpdated() == null){
                        mostRecentlyUpdatedBooking = booking;
                        versionFound = true;
                    }                    
                }

                if (versionFound) {                
                    if (mostRecentlyUpdatedBooking.getStartDate() != null && mostRecentlyUpdatedBooking.getStartDate().equals(day)) {
                        CachedDeletedBooking cachedDeletedBooking = new CachedDeletedBooking();
                        cachedDeletedBooking.setDeletedId(mostRecentlyUpdatedBooking.getId());
                        cachedDeletedBooking.setStartDate(mostRecentlyUpdatedBooking.getStartDate());
                        cachedDeletedBooking.setStartTime(mostRecentlyUpdatedBooking.getStartTime());
                        if (mostRecentlyUpdatedBooking.getBookingResource() != null) {
                            cachedDeletedBooking.setBookingResource(mostRecentlyUpdatedBooking.getBookingResource().getBookingResource());
                        }
                        result.getDeletedBookings().add(cachedDeletedBooking);
                        result.setContainsDeleted(true);
                    }            
                                
                }
            }

        }
        
        return result;
    }
    
    @Transactional
    private void addReceiptInfo(Set<CustomerMovement> movements, Map<String, List<CustomerReceipt>> todaysCustomerReceipts, CustomerBooking customerBooking) {
        
        // bookings with neither a customer nor a group are skipped
        Boolean isGroup = customerBooking.getCustomer() == null;        
        if (isGroup && customerBooking.getCustomerGroup() == null) {
            return;
        }
        
        if (isGroup) {
            List<Customer> newCustomerSet = new LinkedList<Customer>();
            if (customerBooking.getCustomerGroup() != null) {
                Set<Customer> groupCustomers = customerBooking.getCustomerGroup().getGroupCustomer();
                for (Customer groupCustomer: groupCustomers) {
                    Customer toAdd = addReceiptInfoCustomer(movements, todaysCustomerReceipts, customerBooking, groupCustomer);
                    newCustomerSet.add(toAdd);
                }            
            }
            customerBooking.getCustomerGroup().setGroupCustomerTransient(newCustomerSet);
        }
        else {            
            customerBooking.setCustomerTransient(addReceiptInfoCustomer(movements, todaysCustomerReceipts, customerBooking, customerBooking.getCustomer()));
        }
    }
    
    @Transactional
    private Customer addReceiptInfoCustomer(Set<CustomerMovement> movements, Map<String, List<CustomerReceipt>> todaysCustomerReceipts, CustomerBooking customerBooking , Customer groupCustomer) {
        Customer result = null;
        
        if (groupCustomer == null) {
            return null;
        }
        
        if (groupCustomer.getCopiedFrom()) {
            return groupCustomer;
        }

        
        result = new Customer();
        result.copyFrom(groupCustomer);

        CustomerReceiptPaymentDto customerReciptPaymentDto = new CustomerReceiptPaymentDto();

        String key = "" + groupCustomer.getId() + ":" + customerBooking.getId();
        
        List<CustomerReceipt> customerReceipt = todaysCustomerReceipts.get(key);
                
        if (customerReceipt != null) {
            // use the most recently created receipt
            CustomerReceipt mostRecentReceipt = null;
            for (CustomerReceipt receipt : customerReceipt) {
                if (mostRecentReceipt == null) {
                    mostRecentReceipt = receipt;
                }
                
                if (receipt.getCreated().isAfter(mostRecentReceipt.getCreated())) {
                    mostRecentReceipt = receipt;
                }
            }
            
            result.setReceiptGenerated(true);
            result.setReceiptPaid(mostRecentReceipt.getReceiptIsPaid());
            result.evilRegenerateUid();
        }


        return result;
    }
    
    @Transactional
    private void loadLazys(CustomerBooking customerBooking) {
        
        CustomerGroup group = customerBooking.getCustomerGroup();
        
        if (group != null) {
        
            for (Customer customer : group.getGroupCustomer()){
                 // touch the id to initialize the customer
                 Long i = customer.getId();
                 i++;
                 Long n = i;
                 // drop the lazy collections
                 customer.setCustomerMovement(null);
                 customer.setCustomerNote(null);
                 customer.setCustomerReceipt(null);
                 customer.setCustomerBookingList(null);
                 customer.setFinancialPaymentFromCustomer(null);
                 customer.setStrikeout(null);
                 customer.setMeasurementList(null);
                 customer.setCustomerGroups(null);
           }

        }
        
        // print the related entities so that they are loaded
        if (customerBooking.getStrikeout() != null) {
            System.out.println("Strikeout" + customerBooking.getStrikeout().getId());
        }
        if (customerBooking.getRepeating() != null) {     
            System.out.println(customerBooking.getRepeating().getId());
        }
        if (customerBooking.getStaffTeacher() != null) {
            System.out.println(customerBooking.getStaffTeacher().getId());
        }
        if (customerBooking.getCustomerGroup() != null){
            System.out.println(customerBooking.getCustomerGroup().getGroupCustomer());
        }
        
        // Remove attendance 
        customerBooking.setCustomerBookingAttendance(null);
        // Remove customerMovementFrom and customerMovementTo
        customerBooking.setCustomerMovementFrom(null);
        customerBooking.setCustomerMovementTo(null);
        customerBooking.setCustomerReceipts(null);
        
        FinancialCustomerBookingPrice p = customerBooking.getFinancialCustomerBookingPrice();
        if (p != null) {
            System.out.println(p.getId());
        }
        customerBooking.setFinancialPaymentToStaff(null);
        
        FinancialStaffBookingPrice s = customerBooking.getFinancialStaffBookingPrice();
        if (s != null) {
            System.out.println(s.getId());
        }
        
        // Remove the moved from/to links
        customerBooking.setMovedFrom(null);
        customerBooking.setMovedTo(null);
        
    }

    @Transactional
    private void loadLazys2(Booking booking) {
        booking.setStrikeoutSecondaryLegacy(null);
    }
    
    @Transactional
    @Begin
    public List<CachedDayBookings> getWeekBookings(LocalDate startDate, Long cache1, Long cache2, Long cache3, Long cache4, Long cache5, Long cache6, Long cache7) {
        List<CachedDayBookings> result = new LinkedList<CachedDayBookings>();
        
        MutableDateTime date = new MutableDateTime(startDate.getYear(), startDate.getMonthOfYear(), startDate.getDayOfMonth(), 0,0,0,0);
        for (int n =  0; n < 7; n ++) {
            
            Long cache = null;
            if (n == 0) { cache = cache1; }
            if (n == 1) { cache = cache2; }
            if (n == 2) { cache = cache3; }
            if (n == 3) { cache = cache4; }
            if (n == 4) { cache = cache5; }
            if (n == 5) { cache = cache6; }
            if (n == 6) { cache = cache7; }

            // one day at a time, each with its own cache timestamp
            CachedDayBookings day = getDayBookings(LocalDate.fromDateFields(date.toDate()), cache); 
            result.add(day);
            
            date.addDays(1);
        }
        
        return result;
        
    }    

    
    @Transactional
    public  Long getTotalBookingResources(Boolean businessSet, Long businessId){
        Long result = 0L;         
        if (businessSet) {
            result = (Long) entityManager.createQuery("select count(r) from BookingResource r where r.userGroup = :userGroup and r.inBusiness is not null and r.inBusiness.id = :businessId and r.deletedResource = false").setParameter("userGroup", userGroupId).setParameter("businessId", businessId).getSingleResult();
        }
        else {
            result = (Long) entityManager.createQuery("select count(r) from BookingResource r where r.userGroup = :userGroup and r.inBusiness is null and r.deletedResource = false").setParameter("userGroup", userGroupId).getSingleResult();

        }
        return result;
    }
    
    @Transactional
    public  List<BookingResource> getBookingResourcesByPageIndex(Long pageIndex, Long pageSize, Boolean businessSet, Long businessId){        

        List<BookingResource> result = null;
        if (businessSet) {
            result = entityManager.createQuery("select r from BookingResource r where r.userGroup = :userGroup and r.inBusiness is not null and r.inBusiness.id = :businessId and r.deletedResource = false order by displayOrder").setParameter("userGroup", userGroupId).setParameter("businessId", businessId).setFirstResult(pageIndex.intValue() * pageSize.intValue()).setMaxResults(pageSize.intValue()).getResultList();
        }
        else {
            result = entityManager.createQuery("select r from BookingResource r where r.userGroup = :userGroup and r.inBusiness is null and r.deletedResource = false order by displayOrder").setParameter("userGroup", userGroupId).setFirstResult(pageIndex.intValue() * pageSize.intValue()).setMaxResults(pageSize.intValue()).getResultList();
        }
        return result;
    }
    

    @Transactional
    public List<BookingResource> getBookingResources() {
        upgradeDatabase();

        List<BookingResource> result = null;
        result = entityManager.createQuery("select r from BookingResource r where r.userGroup = :userGroup and r.inBusiness is null and r.deletedResource = false order by displayOrder").setParameter("userGroup", userGroupId).getResultList();

        if (result != null && result.size() == 0) {
        }
        return result;

    }
    
    @Transactional
    public List<BookingResource> getBookingResourcesByBusinessId(Long id, Boolean nullId){
        List<BookingResource> result = null;
        
        if (nullId) {
            return getBookingResources();            
        }
        
        result = entityManager.createQuery("select r from BookingResource r where r.userGroup = :userGroup and r.deletedResource = false and r.inBusiness is not null and r.inBusiness.id = :businessId order by displayOrder").setParameter("userGroup", userGroupId).setParameter("businessId", id).getResultList();
        return result;
    }
    
    @Transactional
    private void deleteCustomerBooking(CustomerBooking customerBooking) {
        preRemoveCustomerBooking(customerBooking);
        
        Booking booking = customerBooking.getBooking();
        if (booking.getCustomerBookingList() != null) {
            if (booking.getCustomerBookingList().size() == 1) {
                // remove the booking
                entityManager.remove(customerBooking.getBooking());                
            }
            else {
                booking.getCustomerBookingList().remove(customerBooking);
                for (CustomerBooking reOrder : booking.getCustomerBookingList()){
                    reOrder.setBookingOrder(0L);
                    entityManager.persist(reOrder);
                }
                
                entityManager.persist(booking);                
                entityManager.remove(customerBooking);
            }
        }
                
    }
    
    @Transactional
    private void preRemoveCustomerBooking(CustomerBooking customerBooking) {
        if (customerBooking.getCustomerGroup() != null) {
            CustomerGroup customerGroup = customerBooking.getCustomerGroup();
            if (customerGroup.getCustomerBooking().size() == 1) {
                entityManager.remove(customerGroup);
            }
        }
        
        Set<CustomerMovement> movementFrom = customerBooking.getCustomerMovementFrom();
        for (CustomerMovement customerMovement : movementFrom) {
            if (customerMovement.getRemovedFromCustomerBooking().contains(customerBooking) || customerMovement.getMovedToCustomerBooking().contains(customerBooking)) {
                customerMovement.getMovedToCustomerBooking().remove(customerBooking);
                customerMovement.getRemovedFromCustomerBooking().remove(customerBooking);
                entityManager.persist(customerMovement);
            }
            
        }
        
        Set<CustomerMovement> movementTo = customerBooking.getCustomerMovementTo();
        if (movementTo != null) {
            for (CustomerMovement customerMovement : movementTo) {
                if (customerMovement.getRemovedFromCustomerBooking().contains(customerBooking) || customerMovement.getMovedToCustomerBooking().contains(customerBooking)) {
                    customerMovement.getMovedToCustomerBooking().remove(customerBooking);
                    customerMovement.getRemovedFromCustomerBooking().remove(customerBooking);
                    entityManager.persist(customerMovement);
                }
                
            }
        }

    }
    

    
    @Transactional
    @End
    public String remove (Boolean removeGroup) {
        Booking booking =  (Booking)getInstance();
        Booking bookingDelete = (Booking) entityManager.createQuery("select distinct b from CustomerBooking cb join cb.booking b where b.id = :bookingId and cb.userGroup = :userGroup").setParameter("bookingId", booking.getId()).setParameter("userGroup", userGroupId).getSingleResult();
        
        if (removeGroup) {
            Repeating repeating = bookingDelete.getCurrentCustomerBooking().getRepeating();
            for (CustomerBooking customerBooking : repeating.getCustomerBooking()) {
                deleteCustomerBooking(customerBooking);
            }
            
            entityManager.remove(repeating);
        }
        else {
            deleteCustomerBooking(bookingDelete.getCurrentCustomerBooking());
        }
        
        bookingHomeShared.sendGravityMessageBooking(userGroupId, browserSessionId, staffId, booking, null, "Booking deleted", "");
        entityManager.flush();
        
        return "Ok";
    }


}
