/*
 * Serves as the conversation-scoped Seam component behind the booking screens. It loads day and
 * week sheets with receipt flags and deletions, counts slot conflicts and picks free resources,
 * moves, strikes out and deletes bookings, and keeps booking resources in display order. It also
 * manages customer groups, attendance, receipts and payments, builds class summaries and fills a
 * group with demo data. Nearly every query is filtered by the session's userGroupId, which Seam
 * injects together with staffId and browserSessionId. The booking being worked on is the
 * EntityHome instance, set by selectBooking or setInstance and read by persist, update, remove and
 * the strikeout methods; selectedBooking is also kept in the conversation for the measurement
 * methods. Many writes end by calling bookingHomeShared.sendGravityMessageBooking with the user
 * group, browser session and staff ids, and the shared helper receives the instance and user group
 * before its own persist or setup code runs.
 */
package com.quareren.superapp.service;
import com.quareren.superapp.dto.BookingSessionDto;
import com.quareren.superapp.dto.BulkSheetColumnsDto;
import com.quareren.superapp.dto.BusinessDto;
import com.quareren.superapp.dto.ClassTreatmentDto;
import com.quareren.superapp.dto.CustomerDto;
import com.quareren.superapp.dto.CustomerGroupDto;
import com.quareren.superapp.dto.StaffDto;
import com.quareren.superapp.model.Booking;
import com.quareren.superapp.model.BookingResource;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.CustomerMeasurement;
import com.quareren.superapp.model.FinancialCustomerBookingPrice;
import com.quareren.superapp.model.FinancialStaffBookingPrice;
import com.quareren.superapp.model.Repeating;
import com.quareren.superapp.model.UserGroupSetting;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import org.hibernate.search.jpa.FullTextEntityManager;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.framework.EntityHome;
import org.jboss.seam.log.Log;
import com.quareren.superapp.dto.CachedDayBookings;
import com.quareren.superapp.dto.CachedDeletedBooking;
import com.quareren.superapp.dto.CustomerReceiptPaymentDto;
import com.quareren.superapp.model.CustomerGroup;
import com.quareren.superapp.model.CustomerMovement;
import com.quareren.superapp.model.CustomerReceipt;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.hibernate.WrongClassException;
import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.RevisionType;
import org.hibernate.envers.query.AuditEntity;
import org.hibernate.envers.query.AuditQuery;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.MutableDateTime;
import com.quareren.superapp.dto.CachedCustomers;
import com.quareren.superapp.dto.CustomerName;
import com.quareren.superapp.model.Business;
import com.quareren.superapp.model.Staff;
import com.quareren.superapp.model.Strikeout;
import com.quareren.superapp.model.SystemSetting;
import java.math.BigDecimal;
import java.util.Iterator;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import org.jboss.seam.contexts.Contexts;
import org.joda.time.LocalTime;
import com.quareren.superapp.dto.AvailableBookingTimeResourceDto;
import com.quareren.superapp.dto.BookingSummaryDto;
import com.quareren.superapp.model.BookingResourceComparable;
import com.quareren.superapp.model.ClassTreatment;
import com.quareren.superapp.model.CustomerNote;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import javax.persistence.Query;
import com.quareren.superapp.dto.BookingPerDay;
import com.quareren.superapp.dto.BookingSummaryDto2;
import com.quareren.superapp.dto.CustomerAttendanceSummaryDto;
import com.quareren.superapp.dto.CustomerMovementDto;
import com.quareren.superapp.dto.PriceEstimateDto;
import com.quareren.superapp.model.CustomerAttendance;
import com.quareren.superapp.model.CustomerAttendanceState;
import com.quareren.superapp.model.CustomerBookingAttendance;
import com.quareren.superapp.model.FinancialPaymentFromCustomer;
import com.quareren.superapp.model.FinancialPaymentStatus;
import java.math.MathContext;
import com.quareren.superapp.dto.BookingClassSummaryDto;
import com.quareren.superapp.dto.BookingClassSummaryNoteDto;
import com.quareren.superapp.dto.CustomerAttendanceDto;
import com.quareren.superapp.dto.CustomerAttendanceStateDto;
import com.quareren.superapp.model.FinancialPaymentItem;
import java.util.TreeMap;
import com.quareren.superapp.dto.CustomerClassForPaymentDto;
import com.quareren.superapp.dto.RepeatingAdditionalDto;
import com.quareren.superapp.model.Holiday;
import com.quareren.superapp.model.CustomerLearnAboutUsType;
import java.util.Random;
import javax.persistence.NonUniqueResultException;
import com.quareren.superapp.model.RepeatingFrequencyType;

@Name("bookingHome")
@Restrict("#{identity.loggedIn}")
@Scope(ScopeType.CONVERSATION)
public class BookingHome extends EntityHome<Booking> implements AbstractService {

	private static final long serialVersionUID = 1L;

	
	/**
	 * Injected entity manager.
	 */
    @In
    FullTextEntityManager entityManager;
    
    /**
     * Optional session value; most methods here take their own customerId parameter, which shadows
     * this field inside them.
     */
    @In(scope = ScopeType.SESSION, required = false)
    private Long customerId;
    
	/**
	 * Injected staff id.
	 */
    @In(scope = ScopeType.SESSION, required = false)
    private Long staffId;
    
    /**
     * Client timezone offset read from the session; setClientTimezoneOffset writes it into the
     * session context, so it is injected here on later calls.
     */
    @In(scope = ScopeType.SESSION, required = false)
    private Long clientTimezoneOffset;
    
    /**
     * Paid-group flag taken from the session and returned unchanged by getIsPaidUserGroup.
     */
    @In(scope = ScopeType.SESSION, required = false)
    private Boolean paidUserGroup;

    @Logger
    private Log log;

    /**
     * Shared helper created by Seam when first needed. It holds the persistence and notification
     * logic used here; before persistWithRelationshipsImpl or setupUserSettingsImpl is called on
     * it, this component copies its instance and user group into it with setInstance and
     * setUserGroupId.
     */
    @In(create=true)
    public BookingHomeShared bookingHomeShared; 
    
	/**
	 * The currently selected booking.
	 */
    @In(required = false, scope=ScopeType.CONVERSATION)
    @Out(required = false, scope=ScopeType.CONVERSATION)
    public Booking selectedBooking;

    @In(required = false)
    @Out(required = false)
    public Customer editingCustomer;
    
    @Restrict("#{identity.loggedIn}")
	@Transactional
	@Begin
	public String selectBooking(Integer id) {
    	selectedBooking = (Booking) entityManager.createQuery("select b from Booking b left join fetch b.customerBookingList" +
    			" where b.id = :bid and b.bookingResource.userGroup = :userGroup")
    			.setParameter("bid", Long.valueOf(id))
    			.setParameter("userGroup", userGroupId)
    			.getSingleResult();
    	List<CustomerBooking> list = selectedBooking.getCustomerBookingList();
    	// Each entry's strikeout and customer are read while the transaction is still open, before
    	// the conversation carries the booking on to later requests.
    	for (CustomerBooking customerBooking : list) {
    		customerBooking.getStrikeout();
    		customerBooking.getCustomer();
    	}
    	setInstance(selectedBooking);
		return "ok";
	}
    
    /**
     * Hands all fifteen column pairs of the sheet, short name and long name, to
     * bookingHomeShared.createBookingResource with display indexes 1 to 15 in column order; how a
     * blank column is treated is up to that helper. One flush at the end writes everything it
     * created.
     */
    @Transactional
    public String updateDaySheetColumns(BulkSheetColumnsDto sheet) {
    	Long nextIndex = 1L;
    	bookingHomeShared.createBookingResource(sheet.getC1Short(), sheet.getC1Long(), nextIndex++);
    	bookingHomeShared.createBookingResource(sheet.getC2Short(), sheet.getC2Long(), nextIndex++);
    	bookingHomeShared.createBookingResource(sheet.getC3Short(), sheet.getC3Long(), nextIndex++);
    	bookingHomeShared.createBookingResource(sheet.getC4Short(), sheet.getC4Long(), nextIndex++);
    	bookingHomeShared.createBookingResource(sheet.getC5Short(), sheet.getC5Long(), nextIndex++);
    	bookingHomeShared.createBookingResource(sheet.getC6Short(), sheet.getC6Long(), nextIndex++);
    	bookingHomeShared.createBookingResource(sheet.getC7Short(), sheet.getC7Long(), nextIndex++);
    	bookingHomeShared.createBookingResource(sheet.getC8Short(), sheet.getC8Long(), nextIndex++);
    	bookingHomeShared.createBookingResource(sheet.getC9Short(), sheet.getC9Long(), nextIndex++);
    	bookingHomeShared.createBookingResource(sheet.getC10Short(), sheet.getC10Long(), nextIndex++);
    	bookingHomeShared.createBookingResource(sheet.getC11Short(), sheet.getC11Long(), nextIndex++);
    	bookingHomeShared.createBookingResource(sheet.getC12Short(), sheet.getC12Long(), nextIndex++);
    	bookingHomeShared.createBookingResource(sheet.getC13Short(), sheet.getC13Long(), nextIndex++);
    	bookingHomeShared.createBookingResource(sheet.getC14Short(), sheet.getC14Long(), nextIndex++);
    	bookingHomeShared.createBookingResource(sheet.getC15Short(), sheet.getC15Long(), nextIndex++);
    	entityManager.flush();
    	return "ok";
    }
    
    /**
     * Returns every customer booking of the customer in this user group whose resource is not
     * deleted, fetching each booking with it. Struck-out entries are not filtered out by this
     * query. The path through b.booking.bookingResource is an implicit inner join, so entries
     * whose booking has no resource are left out.
     */
    @Transactional
    public List<CustomerBooking> loadAllCustomerBookingsWithoutStrikeoutForCustomerId(Integer customerId) {
	    List<CustomerBooking> result = entityManager.createQuery("select b from CustomerBooking b left join fetch b.booking" +
				" where b.customer.id = :cid and b.booking.bookingResource.deletedResource = false" +
				" and b.booking.bookingResource.userGroup = :userGroup")
					.setParameter("cid", Long.valueOf(customerId))
					.setParameter("userGroup", userGroupId)
					.getResultList();
	    return result;
    }
    
    /**
     * Same filters as the previous method plus a strikeout that is present, so only struck-out
     * entries come back, each with its booking and strikeout fetched in the same query.
     */
    @Transactional 
    public List<CustomerBooking> loadAllCustomerBookingStrikeoutsForCustomerId(Integer id) {
    	List<CustomerBooking> result = entityManager.createQuery("select b from CustomerBooking b left join fetch b.booking" +
    			" left join fetch b.strikeout where b.customer.id = :bid" +
    			" and b.strikeout.id is not null and b.booking.bookingResource.deletedResource = false" +
    			" and b.booking.bookingResource.userGroup = :userGroup")
						.setParameter("bid", Long.valueOf(id))
						.setParameter("userGroup", userGroupId)
						.getResultList();
    	return result;
    }

    
    /**
     * Groups the customer's active bookings into weekly sessions. The key is the English weekday
     * plus the HH:mm start time, so bookings on two Mondays at 09:00 and one Wednesday at 17:30
     * give two sessions, "Monday 09:00" and "Wednesday 17:30". Bookings on deleted resources, or
     * without a resource, are left out by the same implicit join as above.
     */
    @Transactional 
    public List<BookingSessionDto> loadAllCustomerBookingSessionsForCustomerId(Integer id) {
    	List<BookingSessionDto> result = new LinkedList<BookingSessionDto>();

    	// the customer's bookings that are not struck out, one session per day of the week and time
    	List<CustomerBooking> customerBookings = entityManager.createQuery("select b from CustomerBooking b left join fetch b.booking bk" +
    			" where b.customer.id = :cid and b.booking.bookingResource.deletedResource = false" +
    			" and b.booking.bookingResource.userGroup = :userGroup" +
    			" and not exists (select s from Strikeout s where s.customerBooking = b)" +
    			" order by bk.startDate, bk.startTime")
    				.setParameter("cid", Long.valueOf(id))
    				.setParameter("userGroup", userGroupId)
    				.getResultList();
    	// A LinkedHashMap keeps sessions in the order first seen, which follows the query's start
    	// date and time ordering; the earliest booking of each key becomes that session's
    	// representative customerBooking and later ones only raise its count.
    	Map<String, BookingSessionDto> sessions = new LinkedHashMap<String, BookingSessionDto>();
    	for (CustomerBooking customerBooking : customerBookings) {
    		String description = customerBooking.getBooking().getStartDate().dayOfWeek().getAsText(Locale.ENGLISH) + " " +
    				customerBooking.getBooking().getStartTime().toString("HH:mm");
    		BookingSessionDto session = sessions.get(description);
    		if (session == null) {
    			session = new BookingSessionDto();
    			session.setCustomerBooking(customerBooking);
    			session.setBookingTimeDayDescription(description);
    			sessions.put(description, session);
    		}
    		// Raised once per booking under the key, so the Monday session in the example is
    		// raised twice and the Wednesday one once.
    		session.setNumberOfBookings(session.getNumberOfBookings() + 1);
    	}
    	result.addAll(sessions.values());
    	return result;
    }
    
    // Walks the customer's bookings and measurements so their lazy collections get loaded
    @Transactional
    protected static void forceLoadCustomerRelations(EntityManager entityManager, Customer customer) {
    	Set<CustomerBooking> allCustomerBookings = customer.getCustomerBookingList();
    	for (CustomerBooking allCustomerBooking : allCustomerBookings) {
    	}
		// The empty loop over the booking set is enough to load it, because iterating a lazy
		// Hibernate collection initializes it; measurements are loaded the same way by reading
		// each id.
		List<CustomerMeasurement> measurements = customer.getMeasurementList();
		for (CustomerMeasurement measurement : measurements) {
			measurement.getId();
		}
    	
    }

    @Transactional
    @End
    public void cancelEditing() {
    }

	/**
	 * Only runs EntityHome's own creation step.
	 */
	@Override
	public void create() {
    	super.create();
	}
	
	/**
	 * The user group of the session.
	 */
	@In(required=false, scope=ScopeType.SESSION)
	private Long userGroupId = 0L;
	
    /**
     * Browser session id of the caller, passed into each notification call and into
     * persistWithRelationships, and returned by getBrowserSessionId.
     */
    @In(scope = ScopeType.SESSION, required = false)
    private Long browserSessionId;
    

	
	/**
	 * Exposes the user group id that scopes the queries of this component.
	 */
	@Transactional
	public Long getUserGroup() {
		return userGroupId;
	}
    
	/**
	 * The customer booking list.
	 */
    @Out(required = false)
    public List<Booking> customerBookings;

	/**
	 * The currently selected booking resource.
	 */
    @In(required = false, scope=ScopeType.CONVERSATION)
    @Out(required = false, scope=ScopeType.CONVERSATION)
    private BookingResource bookingResourceSelected;
    

     
    /**
     * Result of autocompleteCustomer, outjected into the event context so it lasts for the current
     * request only.
     */
    @Out(required = false, scope=ScopeType.EVENT)
    public List<Customer> autocompleteCustomers;
    
 	/**
 	 * Case-insensitive prefix match on first name: typing jo matches names starting with Jo or JO.
 	 * Because the text is used inside LIKE, a % or _ typed by the user acts as a wildcard. Hidden
 	 * customers are excluded while false and null both count as visible, results are ordered by
 	 * first name and capped at 20, and the list is published through autocompleteCustomers; the
 	 * return value is always ok.
 	 */
 	public String autocompleteCustomer(String typedString) {
    	
    	
    	List<Customer> result = null;
    	result = entityManager.createQuery("select distinct c from Customer c" +
    			" where lower(c.firstName) like lower(concat(:firstName,'%')) and (c.hiddenCustomer = FALSE or c.hiddenCustomer = null) and c.userGroup = :userGroup order by c.firstName")
    					.setParameter("firstName", typedString)
    					.setParameter("userGroup", userGroupId)
						.setMaxResults(20)
    					.getResultList();
    	autocompleteCustomers =  result;
    	
    	return "ok";
    }
	
    /**
     * Saves the current instance together with whatever business, class, customer, customer group,
     * staff, resource and repeating series the create flags ask for, all inside
     * bookingHomeShared.persistWithRelationshipsImpl. After the caller's arguments it appends two
     * true values, the session staffId and browserSessionId and the school flag from getIsSchool;
     * createDemoBookingSchool calls the same helper with false, false, 0L, 0L and true in those
     * places.
     */
    @Transactional
    public String persistWithRelationships(BusinessDto businessDto, ClassTreatmentDto classTreatmentDto, 
    		CustomerDto customerDto, CustomerGroupDto customerGroupDto,
    		StaffDto staffDto, 
    		Boolean createNewBusiness, Boolean createNewClass, Boolean createNewCustomer, Boolean createNewCustomerGroup, Boolean createNewStaff, Boolean createNewResource,
    		Repeating repeatingCriteria,
    		FinancialCustomerBookingPrice financialCustomerBookingPrice,
    		FinancialStaffBookingPrice financialStaffBookingPrice) {
		
    	// Looked up before delegating because the helper receives the school flag as a plain
    	// argument.
    	Boolean isSchool = getIsSchool();
    	
		bookingHomeShared.setInstance(getInstance());
		bookingHomeShared.setUserGroupId(userGroupId);
		return bookingHomeShared.persistWithRelationshipsImpl(businessDto, classTreatmentDto, customerDto, customerGroupDto,
    		staffDto, 
    		createNewBusiness, createNewClass, createNewCustomer, createNewCustomerGroup, createNewStaff,	createNewResource, 
    		repeatingCriteria,
    		financialCustomerBookingPrice, financialStaffBookingPrice, true, true, staffId, browserSessionId, isSchool);
    }
    
    /**
     * Reads the user group's booking_type setting and reports a school booking type only when
     * exactly one such row exists and its value contains the word school. The three named values
     * all contain that word as well, so the substring test on its own decides the result. No row,
     * or more than one row, gives false.
     */
    @Transactional
    private Boolean getIsSchool() {
    	List<UserGroupSetting> settings;
		settings = entityManager.createQuery("select b from UserGroupSetting b where " +
				"  b.userGroup = :userGroupId and b.name = :bookingTypeName")
				.setParameter("userGroupId", userGroupId)
				.setParameter("bookingTypeName", "booking_type")
				.getResultList();
		Boolean isSchool = false;
		if (settings.size() == 1) {
			UserGroupSetting setting = settings.get(0);
			if (setting.getValue().equals("normal_school_booking_type") || setting.getValue().equals("teachers_visiting_schools_booking_type") ||
					setting.getValue().equals("language_teaching_school_booking_type") || setting.getValue().indexOf("school")>=0) {
				isSchool = true;
			}
		}
		return isSchool;
    }
    
    /**
     * Builds an SMTP session from fixed properties, sends one plain-text test message to a single
     * fixed recipient and closes the transport. Session.getDefaultInstance returns the JVM-wide
     * default session, so if one was created earlier, that session's properties are used instead
     * of these. Provider and messaging failures are printed and swallowed, so no exception reaches
     * the caller.
     */
    @Transactional
    private void sendTestEmail() {
    	Properties props = new Properties();
    	props.setProperty("mail.transport.protocol", "smtp");
    	props.setProperty("mail.host", "localhost");
    	props.setProperty("mail.user", "mailuser");
    	props.setProperty("mail.password", "PASSWORDCHANGEDFORSECURITY");
    	
    	Session mailSession = Session.getDefaultInstance(props, null);
    	Transport transport;
		try {
			transport = mailSession.getTransport();

	    	MimeMessage message = new MimeMessage(mailSession);
	    	message.setSubject("Testing javamail plain");
	    	message.setContent("This is a test", "text/plain");
	    
	    	message.addRecipient(Message.RecipientType.TO, new InternetAddress("recipient@mail.example"));
	    
	    	transport.connect();
	    	
	    	transport.sendMessage(message,
	    	    message.getRecipients(Message.RecipientType.TO));
	    	transport.close();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Always reports false.
	 */
	@Transactional
	private boolean overTrialLimit() {
		return false;
	}	
	
    /**
     * Before the EntityHome insert, each customer booking is linked in both directions: it is
     * added to its customer's booking set when that set exists, and its booking field is pointed
     * at this booking, after which the customer and the entry are persisted. The loop reads
     * getCustomer() without a null check, so every entry needs a customer here. The notification
     * is sent before super.persist() inserts the booking itself.
     */
    @Override
    @Transactional
	public String persist() {
    	Booking booking = getInstance();
    	
    	List<CustomerBooking> customerBookingList = booking.getCustomerBookingList();	
    	for (CustomerBooking customerBooking: customerBookingList) {
   			Customer customer = customerBooking.getCustomer();
			Set<CustomerBooking> customerBookings = customer.getCustomerBookingList();
			if (customerBookings != null) {
				customerBookings.add(customerBooking);
			}
    		customerBooking.setBooking(booking);
   			entityManager.persist(customer); 	// Link booking to customer
    		entityManager.persist(customerBooking);
    	}
    	
    	bookingHomeShared.sendGravityMessageBooking(userGroupId, browserSessionId, staffId, booking, null, "New booking created", "");
    	
    	return super.persist();
	}
	
    /**
     * Saves changes to the instance and ends the conversation. Customers that have no id yet are
     * persisted first, so each entry refers to a stored customer; each entry is then pointed back
     * at the booking and persisted, and only after EntityHome.update runs is the notification
     * sent. Unlike persist, a null customer is allowed here.
     */
    @Override
    @Transactional
    @End
    public String update() {
    	Booking booking = getInstance();
    	
    	List<CustomerBooking> customerBookingList = booking.getCustomerBookingList();
    	
    	for (CustomerBooking customerBooking: customerBookingList) {
   			Customer customer = customerBooking.getCustomer();
			if (customer != null && customer.getId() == null) {
	   			entityManager.persist(customer);		// If customer not persisted yet, persist it to get an id.
			}
    		customerBooking.setBooking(booking);
    		entityManager.persist(customerBooking);
    	}

    	String result = super.update();
    	
    	bookingHomeShared.sendGravityMessageBooking(userGroupId, browserSessionId, staffId, booking, null, "Existing booking saved", "");
    	
    	return result;
    }
    
    /**
     * Fills in, for every entry shown, how many active sessions of its repeating series fall
     * before and after this booking's date. One query fetches repeating id and date for all the
     * series at once, then each entry scans that list. Example: a weekly series of eight sessions
     * viewed on the third, with the fifth struck out, gives past 2 and future 4 (the fourth,
     * sixth, seventh and eighth); the entry's own date counts as neither. Entries without a series
     * get 0 and 0.
     */
    @Transactional
    private void findTotalPastFutureSessions(List<Booking> bookings) {
        // the sessions of a customer booking are the customer bookings of its repeating group that are not struck out
        Set<Long> repeatingIds = new HashSet<Long>();
        for (Booking booking : bookings) {
            for (CustomerBooking customerBooking : booking.getCustomerBookingList()) {
                if (customerBooking.getRepeating() != null) {
                    repeatingIds.add(customerBooking.getRepeating().getId());
                }
            }
        }
        List<Object[]> sessions = new LinkedList<Object[]>();
        // The query is only run when there are ids, because a JPQL IN parameter needs at least one
        // element; with none the list stays empty and every count is 0. COMMIT flush mode keeps
        // Hibernate from flushing pending changes just to run this query.
        if (repeatingIds.size() > 0) {
            sessions = entityManager.createQuery("select cb.repeating.id, cb.booking.startDate from CustomerBooking cb " +
                    "where cb.repeating.id in (:repeatingIds) and cb.userGroup = :userGroup " +
                    "and not exists (select s from Strikeout s where s.customerBooking = cb)")
                    .setParameter("repeatingIds", repeatingIds).setParameter("userGroup", userGroupId)
                    .setFlushMode(FlushModeType.COMMIT).getResultList();
        }
        for (Booking booking : bookings) {
            for (CustomerBooking customerBooking : booking.getCustomerBookingList()) {
                int past = 0;
                int future = 0;
                for (Object[] session : sessions) {
                    if (customerBooking.getRepeating() != null && customerBooking.getRepeating().getId().equals(session[0])) {
                        if (((LocalDate) session[1]).isBefore(booking.getStartDate())) {
                            past++;
                        }
                        if (((LocalDate) session[1]).isAfter(booking.getStartDate())) {
                            future++;
                        }
                    }
                }
                customerBooking.setTotalPastSessions(past);
                customerBooking.setTotalFutureSessions(future);
            }
        }
    }

    
    // Loads the bookings of one day together with receipt information; with a non-zero
    // lastTimestamp only the bookings changed or deleted since then are returned.
    @Transactional
    @Begin
    public CachedDayBookings getDayBookings(LocalDate day, Long lastTimestamp) {

        // map made of customerId:customerBookingId and list of receipts
        Map<String, List<CustomerReceipt>> todaysCustomerReceipts = new HashMap<String, List<CustomerReceipt>>();
        
        // Load all of todays receipts 
        List<?> receipts = entityManager.createQuery("select c.id as receievedFromCustomerId, cb.id as customerBookingId, r  from CustomerReceipt r left join fetch r.customerBookings cb  left join fetch r.receivedFromCustomer c  where cb.booking.startDate = :today and  cb.userGroup = :userGroup and r.userGroup = :userGroup").setParameter("today", day).setParameter("userGroup", userGroupId).getResultList();

        // Each row is customer id, customer booking id and the receipt. Receipts are grouped under
        // a key such as "12:345", customer 12 and customer booking 345, which is the key
        // addReceiptInfoCustomer builds; a receipt linked to several customer bookings of the day
        // is filed under each of their keys.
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
        // Movements whose source or destination entry falls on the day; the joins over collections
        // can return one movement several times, and the set keeps one of each.
        Set<CustomerMovement> movements = new HashSet<CustomerMovement>();
        movements.addAll(customerMovementList);

        CachedDayBookings result = new CachedDayBookings();
        List<Booking> bookings = null;
        // Taken before the booking queries run, so changes committed while they run are newer than
        // the returned stamp and are picked up again by the next diff call.
        DateTime timestamp = new DateTime();
        result.setQueryDate(day);
        // A null or zero lastTimestamp asks for the whole day. Any other value, normally the
        // queryTimeStamp of an earlier result, asks only for bookings changed or deleted after it.
        if (lastTimestamp == null || lastTimestamp == 0) {            
            // load all customer bookings of the day
            List<CustomerBooking> customerBookings = entityManager.createQuery("select distinct cb from CustomerBooking cb " +
                    "left join fetch cb.booking b left join fetch cb.staffTeacher st left join fetch cb.business "+
                    "business left join fetch cb.classTreatment ct left join fetch cb.customer cus "+
                    "left join fetch cb.customerGroup cg left join fetch cg.groupCustomer gc left join fetch cb.financialCustomerBookingPrice cfin left join fetch cb.financialStaffBookingPrice sfin where "+
                    "(b.bookingResource in (select br from BookingResource br where br.deletedResource = false and br.userGroup = :userGroup) or " +
                     "(b.bookingResource is null))" +
                    " and b.startDate = :dayDate and cb.userGroup = :userGroup").setParameter("dayDate", day).setParameter("userGroup", userGroupId).getResultList();

            // The query starts from CustomerBooking, so the day's Booking objects are collected
            // from the entries; the set keeps a booking once even when it has several entries.
            Set<Booking> bookingSet = new HashSet<Booking>();
            for (CustomerBooking customerBooking : customerBookings) {
                System.out.println(customerBooking.getId());
                if (customerBooking != null) {
                    bookingSet.add(customerBooking.getBooking());
                }
            }
            bookings = new LinkedList<Booking>(bookingSet);

            for (Booking booking : bookings) {
                
                // Only the full load clears the booking's legacy secondary strikeout link; the
                // diff branch below leaves it as loaded.
                loadLazys2(booking);
                List<CustomerBooking> allCustomerBooking = booking.getCustomerBookingList();
                for (CustomerBooking customerBooking : allCustomerBooking) {
                    System.out.println(customerBooking.getId());
                    // Each entry first gets its customer copies with receipt flags and then has
                    // its associations trimmed. A WrongClassException for one entry is ignored and
                    // any other failure is printed, so a bad row does not stop the rest of the
                    // day.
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
            
            // Run after trimming; the past and future counts only need the repeating link, which
            // loadLazys leaves in place.
            findTotalPastFutureSessions(bookings);            
            result.setBookings(bookings);
            // containsDiff false marks a full day rather than a diff, and queryTimeStamp is the
            // stamp to send back as lastTimestamp next time.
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

            // An entry is picked when it or its booking changed after lastTimestamp, but then
            // every entry of that booking is processed, not just the changed one.
            Set<Booking> bookingSet = new HashSet<Booking>();
            for (CustomerBooking customerBooking : customerBookings) {
                bookingSet.add(customerBooking.getBooking());
            }
            bookings = new LinkedList<Booking>(bookingSet);
       
            for (Booking booking : bookings) {
                List<CustomerBooking> allCustomerBooking = booking.getCustomerBookingList();
                // Unlike the full load, only WrongClassException is caught here; any other failure
                // ends the whole call.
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
            // Changed bookings go into createdUpdatedBookings and containsDiff is true, marking
            // the result as a change set on top of what was sent before.
            result.setCreatedUpdatedBookings(bookings);
            result.setContainsDiff(true);
            result.setQueryTimeStamp(timestamp.getMillis());
                        
            // Deleted bookings no longer exist in the live tables, so the Envers audit log is
            // searched for Booking delete revisions whose revision timestamp is later than
            // lastTimestamp.
            AuditReader reader = AuditReaderFactory.get(entityManager);
            
            // the Booking revisions deleted since lastTimestamp
            AuditQuery query = reader.createQuery()
                         .forRevisionsOfEntity(Booking.class, false, true)
                         .add(AuditEntity.revisionType().eq(RevisionType.DEL))
                         .add(AuditEntity.revisionProperty("timestamp").gt(lastTimestamp));
            
            // forRevisionsOfEntity(Booking.class, false, true) includes deleted entities and
            // returns, for each match, an array of entity, revision entity and revision type.
            List deletedBookings = query.getResultList(); 
            for (Object deletedBookingArray : deletedBookings) {
                Object entity = ((Object[])deletedBookingArray)[0];
                Object revisionEntity = ((Object[])deletedBookingArray)[1];
                Object revisionType = ((Object[])deletedBookingArray)[2];

                // For each deleted booking look up its earlier revisions
                Booking deletedBooking = (Booking) entity;
                
                // Under Envers' default settings a delete revision stores only the id, so the
                // booking's earlier revisions in this user group are loaded to recover its date,
                // time and resource.
                List allBookingRevisions = reader.createQuery()
                        .forRevisionsOfEntity(Booking.class, true, false)
                        .add(AuditEntity.id().eq(deletedBooking.getId()))
                        .add(AuditEntity.property("userGroup").eq(userGroupId)).getResultList();
                
                // take the most recently updated revision
                Booking mostRecentlyUpdatedBooking = new Booking();
                Boolean versionFound = false;
                
                // The placeholder starts at a fixed early updated value, so any real revision is
                // at least as new and replaces it. Because the test is !isBefore, a revision with
                // an equal updated value also replaces the current pick, so ties go to the one
                // listed last.
                mostRecentlyUpdatedBooking.setUpdated(new DateTime(1990, 1, 1, 0, 0, 0, 0));
                
                for (Object allBookingRevision : allBookingRevisions) {
                    Booking booking = (Booking) allBookingRevision;
                    if (booking != null && mostRecentlyUpdatedBooking != null && !booking.getUpdated().isBefore(mostRecentlyUpdatedBooking.getUpdated())){
                        mostRecentlyUpdatedBooking = booking;
                        versionFound = true;
                    }                    
                }

                if (versionFound) {                
                    // Only deletions of bookings that were on the requested day are reported,
                    // since each day is answered by its own call.
                    if (mostRecentlyUpdatedBooking.getStartDate() != null && mostRecentlyUpdatedBooking.getStartDate().equals(day)) {
                        CachedDeletedBooking cachedDeletedBooking = new CachedDeletedBooking();
                        cachedDeletedBooking.setDeletedId(mostRecentlyUpdatedBooking.getId());
                        cachedDeletedBooking.setStartDate(mostRecentlyUpdatedBooking.getStartDate());
                        cachedDeletedBooking.setStartTime(mostRecentlyUpdatedBooking.getStartTime());
                        if (mostRecentlyUpdatedBooking.getBookingResource() != null) {
                            // The resource is sent as its long name text rather than as an entity.
                            cachedDeletedBooking.setBookingResource(mostRecentlyUpdatedBooking.getBookingResource().getBookingResource());
                        }
                        result.getDeletedBookings().add(cachedDeletedBooking);
                        result.setContainsDeleted(true);
                    }            
                                
                }
            }

        }
        
        // the bookings were trimmed for the client (loadLazys): none of that is written back
        entityManager.clear();
        
        return result;
    }
    
    /**
     * Gives each entry detached customer copies carrying receipt flags. A single customer's copy
     * becomes the entry's customerTransient; a group's members are copied in set iteration order
     * into the group's groupCustomerTransient list.
     */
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
    
    /**
     * Returns a copy of the customer made with copyFrom, carrying receipt state from the newest
     * receipt filed under "customerId:customerBookingId"; a customer without a receipt that day
     * comes back as a plain copy. A null customer gives null.
     */
    @Transactional
    private Customer addReceiptInfoCustomer(Set<CustomerMovement> movements, Map<String, List<CustomerReceipt>> todaysCustomerReceipts, CustomerBooking customerBooking , Customer groupCustomer) {
        Customer result = null;
        
        if (groupCustomer == null) {
            return null;
        }
        
        // A customer whose getCopiedFrom() is true is handed back as is, with no new copy and no
        // receipt lookup.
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
            // Picks the receipt with the latest created value: the first element seeds the search
            // and a receipt with an equal created value does not replace it. Example: receipts
            // created at 10:00 and 11:30 give the 11:30 one, whose paid flag is reported.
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
    
    /**
     * Prepares one entry for sending to the client. Each group member has its lazy collections set
     * to null, the single-valued links the client reads (strikeout, repeating, staff, both prices)
     * are read while the session is open, and the entry's own collections of attendance,
     * movements, receipts and staff payments, plus its movedFrom and movedTo links, are set to
     * null.
     */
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

    /**
     * Clears the booking's legacy secondary strikeout link; only the full day load calls it.
     */
    @Transactional
    private void loadLazys2(Booking booking) {
        booking.setStrikeoutSecondaryLegacy(null);
    }
    
    /**
     * Builds seven consecutive days starting at startDate, each loaded by getDayBookings with its
     * own cache stamp: cache1 for startDate, cache2 for the next day, up to cache7. A null or zero
     * stamp returns that day in full while the others can be diffs. Each day's call ends with
     * entityManager.clear(), so the days already collected are detached by the time the next one
     * loads.
     */
    @Transactional
    @Begin
    public List<CachedDayBookings> getWeekBookings(LocalDate startDate, Long cache1, Long cache2, Long cache3, Long cache4, Long cache5, Long cache6, Long cache7) {
        List<CachedDayBookings> result = new LinkedList<CachedDayBookings>();
        
        // A MutableDateTime at local midnight is advanced one day per pass and turned back into a
        // LocalDate for each call.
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

    
    /**
     * Counts the non-deleted resources of the user group: with businessSet true those of
     * businessId, otherwise those attached to no business. The filters match
     * getBookingResourcesByPageIndex, so the count agrees with the pages.
     */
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
    
    /**
     * Returns one page of the same resources in display order. The offset is pageIndex × pageSize,
     * worked out in int, so page 2 with size 10 holds rows 20 to 29 counting from 0.
     */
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
    

    /**
     * Runs upgradeDatabase first, which may create the databaseVersion setting, then returns the
     * non-deleted resources of the user group that belong to no business, in display order.
     */
    @Transactional
    public List<BookingResource> getBookingResources() {
        upgradeDatabase();

        List<BookingResource> result = null;
        result = entityManager.createQuery("select r from BookingResource r where r.userGroup = :userGroup and r.inBusiness is null and r.deletedResource = false order by displayOrder").setParameter("userGroup", userGroupId).getResultList();

        if (result != null && result.size() == 0) {
        }
        return result;

    }
    
    /**
     * With nullId true the id is not used and the business-less list from getBookingResources is
     * returned, including its upgradeDatabase step; otherwise only the non-deleted resources of
     * business id are returned.
     */
    @Transactional
    public List<BookingResource> getBookingResourcesByBusinessId(Long id, Boolean nullId){
        List<BookingResource> result = null;
        
        if (nullId) {
            return getBookingResources();            
        }
        
        result = entityManager.createQuery("select r from BookingResource r where r.userGroup = :userGroup and r.deletedResource = false and r.inBusiness is not null and r.inBusiness.id = :businessId order by displayOrder").setParameter("userGroup", userGroupId).setParameter("businessId", id).getResultList();
        return result;
    }
    
    /**
     * Deletes one entry after preRemoveCustomerBooking has detached its group and movements. When
     * it is the booking's only entry, the Booking itself is what is passed to remove. Otherwise
     * the entry is taken out of the list, every remaining entry's bookingOrder is reset to 0 and
     * the entry is removed, so a struck-out entry left behind in the booking returns to order 0.
     * With a null list nothing is removed.
     */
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
    
    /**
     * Clears references to the entry before it is deleted. Its customer group is removed when this
     * entry is the group's only booking, while a group shared with other bookings is kept. The
     * entry is also taken out of both sides, moved-to and removed-from, of every movement it
     * appears in, first for movements where it was the source and then for those where it was the
     * destination.
     */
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
    

    
    /**
     * Deletes the current instance's active entry, or, with removeGroup true, every entry of its
     * repeating series followed by the Repeating row; it then notifies, flushes and ends the
     * conversation. The booking is reloaded through a query limited to the user group, so an
     * instance from another group makes getSingleResult throw NoResultException. Which entry
     * counts as current is decided by getCurrentCustomerBooking. The return value is Ok with a
     * capital O, unlike the ok returned elsewhere.
     */
    @Transactional
    @End
    public String remove (Boolean removeGroup) {
        Booking booking =  getInstance();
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
	
    /**
     * Get all customers created after the given timestamp via cached customer object.
     */
    @SuppressWarnings("unchecked")
    @Transactional public CachedCustomers getAllCustomers(Long timestampLong) {
    	
    	DateTime timestamp = new DateTime(timestampLong);
    			
    	// A null or non-positive timestamp is replaced by a fixed early date, so the call returns
    	// every visible customer of the group.
    	if (timestampLong == null || timestampLong <= 0L)
    		timestamp = new DateTime(1990, 1, 1, 0, 0, 0, 0);
    	
    	CachedCustomers result = new CachedCustomers();
    	
    	List<CustomerName> customerNames = new LinkedList<CustomerName>();
    			
    	List customers = null;
    	// Only the name fields are selected, in the order uid, id, first name, last name, primary
    	// phone, which is the order the CustomerName constructor below receives them. Customers
    	// with an empty or null first name and hidden customers are left out, and distinct applies
    	// to the whole tuple.
    	customers = entityManager.createQuery("select distinct c.uid, c.id, c.firstName, c.lastName, c.phonePrimary " +
    			"from Customer c " +
    			"where length(c.firstName) > 0 and c.firstName is not null " +
    			"and (c.hiddenCustomer = FALSE " +
    				"or c.hiddenCustomer = null) " +
    			"and c.userGroup = :userGroup " +
    			"and c.created > :timestamp " +
    			"order by c.firstName").setParameter("userGroup", userGroupId).
    			setParameter("timestamp", timestamp).
    			getResultList();
    	
    	for (Object customerLoop : customers) {
    		Object customer[] = (Object[]) customerLoop; 
    		CustomerName name = new CustomerName((String)customer[0], (Long)customer[1], (String)customer[2], (String)customer[3], (String)customer[4]);
    		customerNames.add(name);
    	}
    	
    	result.setCustomerNameList(customerNames);
    	
    	// Returned as queryTimeStamp; passing it back as timestampLong limits the next result to
    	// customers created after it.
    	result.setQueryTimeStamp(new DateTime().getMillis());
    	
    	return result;
    }

    /**
     * Strikes out the current booking.
     * 
     * @param strikeout The strikeout details.
     * @return ok.
     */
    @Transactional public String strikeOut(Strikeout strikeout) {
    	// The result of strikeoutImplementation is not checked: the flush and notification run and
    	// ok is returned either way.
    	Booking booking = getInstance();
    	
    	strikeoutImplementation(booking, strikeout);
    	
    	entityManager.flush();
    	
    	bookingHomeShared.sendGravityMessageBooking(userGroupId, browserSessionId, 
    			staffId, booking, null, "Strikeout booking", "");
    	
    	return "ok";
    }
	
    /**
     * Helper function.
     * 
     * @param booking
     * @param strikeout
     * @return
     */
    @Transactional private String strikeoutImplementation(Booking booking, Strikeout strikeout) {

		// The customer is taken from the first entry in the booking's list.
		Customer customer = booking.getCustomerBookingList().get(0).getCustomer();

		List<CustomerBooking> bookings = null;
		// With the all-day flag set, the customer's other active entries (bookingOrder 0) on the
		// same date in this user group are fetched now, before the size checks below.
		if (strikeout.getAllBookingsForThisCustomerOnThisDayStrikedOut()) {

			bookings = entityManager
					.createQuery(
							"select b " +
							"from CustomerBooking b " +
							"where b.customer.id = :customerId " +
							"and b.booking.startDate = :selectedDate " +
							"and b.bookingOrder = 0 " +
							"and b.userGroup = :userGroup")
					.setParameter("selectedDate", booking.getStartDate())
					.setParameter("customerId", customer.getId())
					.setParameter("userGroup", userGroupId)
					.getResultList();
		}

		// Only bookings with one or two entries can be struck out; fail is returned for any other
		// count, and also when the first entry already has a strikeout, so an entry cannot be
		// struck out twice.
		if ( !(booking.getCustomerBookingList().size() >= 1 && booking.getCustomerBookingList().size() <= 2) )
			return "fail";
    	
    	CustomerBooking preventStrikeout = booking.getCustomerBookingList().get(0);
    	
    	if (preventStrikeout.getStrikeout() != null)
    		return "fail";
    	
    	// The booking's own first entry receives the strikeout, which is then persisted.
    	strikeoutBooking(booking, booking, booking.getCustomerBookingList().get(0), strikeout);

    	entityManager.persist(strikeout);

    	if (strikeout.getAllBookingsForThisCustomerOnThisDayStrikedOut()) {
    		for (CustomerBooking b : bookings) {

    			// Every other booking the customer has that day gets its own copy made with the
    			// Strikeout copy constructor, since one strikeout row is linked to one customer
    			// booking; the booking being struck out is recognised by id and skipped, and each
    			// changed booking gets an update notification.
    			if (!b.getBooking().getId().equals(booking.getId())) {
    				Strikeout strikeoutClone = new Strikeout(strikeout);
    				strikeoutBooking(booking, b.getBooking(), b, strikeoutClone);
    				entityManager.persist(strikeoutClone);
    				
    				bookingHomeShared.sendGravityMessageBookingUpdate(userGroupId, browserSessionId, staffId, b.getBooking(), null);
    				
    			}
    		}
    	}    	
    	return "ok";
    }

    /**
     * Helper function.
     * 
     * @param primaryBooking
     * @param currentBooking
     * @param customerBooking
     * @param strikeout
     */
    @Transactional private void strikeoutBooking(Booking primaryBooking, Booking currentBooking, CustomerBooking customerBooking, 
    		Strikeout strikeout) {
    	
		// Bookings without one or two entries are left unchanged, and so is a booking whose first
		// entry already has a bookingOrder above 0.
		if ( !(currentBooking.getCustomerBookingList().size() >= 1 && currentBooking.getCustomerBookingList().size() <= 2) )
			return;
    	
    	List<CustomerBooking> customerBookingList = currentBooking.getCustomerBookingList();

    	CustomerBooking firstCustomerBooking = customerBookingList.get(0);

    	if (firstCustomerBooking.getBookingOrder() > 0L)
    		return;
    	
    	for (CustomerBooking customerBookingShift : customerBookingList) { // there should be only one... 
    		// When an entry in the list is at order 0, the strikeout is attached to the given
    		// customer booking in both directions; the given entry's bookingOrder is raised above
    		// 0 in every pass, which takes it out of queries that filter on bookingOrder = 0, such
    		// as getYearBookingSummary and the all-day lookup in strikeoutImplementation.
    		if (customerBookingShift.getBookingOrder() == 0L) {
	  			customerBooking.setStrikeout(strikeout);
    			customerBooking.setStrikeoutBooking(true);
    			strikeout.setCustomerBooking(customerBooking);
    		}
  			customerBooking.setBookingOrder(customerBooking.getBookingOrder() + 1L);
   			entityManager.persist(customerBooking);
   			entityManager.persist(currentBooking);
    	}
    }
	
	/**
	 * Undoes a strikeout so the bookings is as it was before.
	 */
	@Transactional @End public String undoStrikeOut() {
		Booking booking = getInstance();
		booking = entityManager.find(Booking.class, booking.getId());
		
		// With two entries, the first entry is deleted and unlinked from its customer, and the
		// second entry's Strikeout row is removed and its order reset to 0, putting it back at the
		// active position. An unsaved first entry, one without an id, leaves the booking
		// unchanged.
		if (booking.getCustomerBookingList().size() == 2) {
		
			CustomerBooking customerBooking = booking.getCustomerBookingList().get(0);
			CustomerBooking customerBookingStrikeout = booking.getCustomerBookingList().get(1);
			
			if (customerBooking.getId() != null) {
				
				
				booking.getCustomerBookingList().remove(0);
				customerBooking.getCustomer().getCustomerBookingList().remove(customerBooking);
				
				entityManager.remove(customerBooking);
				entityManager.remove(customerBookingStrikeout.getStrikeout());
				customerBookingStrikeout.setStrikeout(null);
				customerBookingStrikeout.setBookingOrder(0L);
				
				entityManager.persist(customerBookingStrikeout);				
			}
		} else if (booking.getCustomerBookingList().size() == 1) {
			CustomerBooking customerBookingStrikeout = booking.getCustomerBookingList().iterator().next();
			
			entityManager.remove(customerBookingStrikeout.getStrikeout());
			customerBookingStrikeout.setStrikeout(null);
			customerBookingStrikeout.setBookingOrder(0L);
			
			entityManager.persist(customerBookingStrikeout);				
		}
		
		entityManager.flush();
					
		bookingHomeShared.sendGravityMessageBooking(userGroupId, browserSessionId, 
				staffId, booking, null, "Undo strikeout", "");
		
		return "ok";
	}
	
	/**
	 * Get booking report.
	 * 
	 * @return Always an empty string.
	 */
	@SuppressWarnings( { "unchecked", "unchecked" })
	@Transactional public String getBookingReport() {
		Booking booking = getInstance();
		
		return "";
	}
	
	/**
	 * Returns the value of the first row named name in this user group, in the order the query
	 * returns them, or an empty string when there is none; the loop stops after one element.
	 */
	@Transactional public String getSystemSetting(String name) {
		
		String result = "";
		List<SystemSetting> settings = entityManager.createQuery("select s from SystemSetting s where s.name = :name and s.userGroup = :userGroupId").
		setParameter("name", name).setParameter("userGroupId", userGroupId).getResultList();
		
		if (settings.size() > 0) {
			SystemSetting systemSetting = null;		
			Iterator<SystemSetting> iterator = settings.iterator();
			while (iterator.hasNext()) {
				systemSetting = iterator.next();		
				result = systemSetting.getValue();

				break;
			}
		}
		
		return result;
	}
	
	/**
	 * When the query finds no databaseVersion setting for the user group, a new one with value 20
	 * is persisted and flushed. getBookingResources calls this on every call, and the return value
	 * is always the empty string.
	 */
	@Transactional public String upgradeDatabase() {
		String result = "";
		List<SystemSetting> settings = entityManager.createQuery("select s from SystemSetting s where s.name = :name and s.userGroup = :userGroupId").
		setParameter("userGroupId", userGroupId).setParameter("name", "databaseVersion").getResultList();
		
		if (settings.size() > 0) {
			String version = "";
			SystemSetting systemSetting = null;		
			Iterator<SystemSetting> iterator = settings.iterator();
			while (iterator.hasNext()) {
				systemSetting = iterator.next();		
				version = systemSetting.getValue();

				break;
			}
			
		} else {
			
			SystemSetting setting = new SystemSetting();
			setting.setName("databaseVersion");
			setting.setValue("20");

			entityManager.persist(setting);
			entityManager.flush();
		}
		return result;		
	}

	/**
	 * Copies each booking's start time into startTimeNumber for every Booking row, across all user
	 * groups.
	 */
	@Transactional private void upgradeDatabase19() {
		List<Booking> booking = entityManager.createQuery("select b from Booking b").getResultList();
		for (Booking bookingItem : booking) {
			bookingItem.setStartTimeNumber(bookingItem.getStartTime());
			entityManager.persist(bookingItem);
		}
		
	}

	/**
	 * Bulk update setting paidUserGroup false on all UserGroup rows with id 0 or more, across all
	 * groups. A bulk JPQL update bypasses the persistence context, so UserGroup entities already
	 * loaded keep their old value.
	 */
	@Transactional private void upgradeDatabase18() {
		entityManager.createQuery("update UserGroup r set r.paidUserGroup = false where id >= 0").
		executeUpdate();
	}
	
	
	/**
	 * True for a single dot or anything Integer.parseInt accepts. nextNumber passes one character
	 * at a time, so digits and a dot count as number characters while a lone minus or plus sign
	 * does not.
	 */
	public boolean isInteger(String input) {  

		if (input.equals("."))
			return true;
		
		try {
		       Integer.parseInt(input);  
		       return true;  
		} catch(Exception e) {  
		       return false;  
		}  
	}  
	
	/**
	 * Extracts the first run of digits and dots from a text such as a weight and parses it. In
	 * "Weight 72.5kg" the run starts at index 7 and stops at the k at index 11, giving 72.5. Text
	 * without any digit leaves start and end at 0, so the whole string is parsed, fails and gives
	 * null; a run such as 1.2.3 also fails and gives null.
	 */
	private BigDecimal nextNumber(String weight) {
		
		Boolean inNumber = false;
		
		int start = 0;
		int end = 0;
		
		for (int i = 0; i < weight.length(); ++i) {
			if (isInteger(""+weight.charAt(i))) {
				
				if (!inNumber)
					start = i;
				
				inNumber = true;
			} else if (inNumber) {
				end = i;
				break;
			}
		}
		
		String num = "";
		
		// the number runs to the end of the string
		if (end == 0)
			end = weight.length();
		
		try { 
			num = weight.substring(start, end);
		} catch (StringIndexOutOfBoundsException ex) {
			
		}
		
		BigDecimal result = null;
		
		try {
			result = new BigDecimal(num);
		} catch (NumberFormatException ex) {
			
		}

		return result;
		
	}
	
	/**
	 * Builds a strikeout with every reason and contact flag false and both free-text fields null.
	 */
	private Strikeout newEmptyStrikeout() {
		Strikeout result = new Strikeout();
		
		result.setAllBookingsForThisCustomerOnThisDayStrikedOut(false);
		result.setCustomerCancelledBooking(false);
		result.setCustomerChangedBookingDateTime(false);
		result.setCustomerLateForBooking(false);
		result.setCustomerNoShow(false);
		result.setCustomerGaveOtherReasonForStrikeout(null);
		
		result.setCustomerContactedUsByEmail(false);
		result.setCustomerContactedUsByPhone(false);
		result.setCustomerContactedUsInPerson(false);
		result.setCustomerContactOther(null);
		result.setCustomerDidNotContactUs(false);
		
		return result;
	}
	
	/**
	 * Maps null to false and passes any other value through.
	 */
	private Boolean notNullBoolean(Boolean freeTrialLegacy) {
		
		if (freeTrialLegacy == null)
			return false;
		
		return freeTrialLegacy;
	}

	/**
	 * Copies a strikeout's reasons, contact fields, customer and created and updated stamps into a
	 * new one. allowSetCreatedUpdated is set to true before the stamps are copied, and
	 * customerNoShow is false in every copy.
	 */
	private Strikeout newStrikeout(Strikeout strikeout) {
		Strikeout result = new Strikeout();

		result.setCustomerNoShow(false);
		result.setAllowSetCreatedUpdated(true);
		result.setCreated(strikeout.getCreated());
		result.setUpdated(strikeout.getUpdated());
		result.setCustomer(strikeout.getCustomer());

		result.setAllBookingsForThisCustomerOnThisDayStrikedOut(strikeout.getAllBookingsForThisCustomerOnThisDayStrikedOut());
		result.setCustomerCancelledBooking(strikeout.getCustomerCancelledBooking());
		result.setCustomerChangedBookingDateTime(strikeout.getCustomerChangedBookingDateTime());
		result.setCustomerLateForBooking(strikeout.getCustomerLateForBooking());
		result.setCustomerNoShow(false);
		result.setCustomerGaveOtherReasonForStrikeout(strikeout.getCustomerGaveOtherReasonForStrikeout());

		result.setCustomerContactedUsByEmail(strikeout.getCustomerContactedUsByEmail());
		result.setCustomerContactedUsByPhone(strikeout.getCustomerContactedUsByPhone());
		result.setCustomerContactedUsInPerson(strikeout.getCustomerContactedUsInPerson());
		result.setCustomerContactOther(strikeout.getCustomerContactOther());
		result.setCustomerDidNotContactUs(strikeout.getCustomerDidNotContactUs());

		return result;
	}
	
	/**
	 * Moves a booking to another resource at the given date and time through moveBooking2; its
	 * result, including fail, is not passed on and ok is returned.
	 */
	@Transactional public String moveBooking(Long bookingId, LocalDate toDate, LocalTime toTime, 
			BookingResource toResource) {
				
		moveBooking2(bookingId, toDate, toTime, toResource, null);
		
		return "ok";
	}
	
	/**
	 * Moves a booking to another staff member at the given date and time through moveBooking2; no
	 * destination lookup is made for staff moves, so a new destination Booking is always created,
	 * and ok is returned whatever moveBooking2 reports.
	 */
	@Transactional public String moveBookingStaff(Long bookingId, LocalDate toDate, LocalTime toTime, 
			Staff toStaff) {
				
		moveBooking2(bookingId, toDate, toTime, null, toStaff);
		
		return "ok";
	}
	
	/**
	 * Moves a booking that has exactly one entry. A copy of that entry is placed at the
	 * destination with movedFrom pointing at the original, and the original is struck out with
	 * bookingMoved set. For a resource move, an existing Booking at the same date, time and
	 * resource is used only when its single entry is struck out, and the copy is then inserted at
	 * index 0, ahead of the strikeout; otherwise a new Booking is built. Each refused case returns
	 * fail before anything is written.
	 */
	@Transactional private String moveBooking2(Long bookingId, LocalDate toDate, LocalTime toTime, 
			BookingResource toResource, Staff toStaff) {
		
		toTime = new LocalTime(toTime.getHourOfDay(), toTime.getMinuteOfHour()); // keep only hours and minutes
		
		Booking booking = entityManager.find(Booking.class, bookingId);
		
		List<CustomerBooking> customerBookings = booking.getCustomerBookingList();
		
		// Zero entries, or two or more, are refused.
		if (customerBookings.size() == 0)
			return "fail";

		if ( !(customerBookings.size() < 2) )
			return "fail";
		
		CustomerBooking moveCustomerBooking = booking.getCustomerBookingList().get(0);
		
		Booking bookingAtMoveDestination = null;
		
		// A destination lookup is only made for resource moves. NoResultException means the slot
		// is free and is caught; a slot holding more than one entry fails.
		if (toResource != null) {
			try {
				bookingAtMoveDestination = (Booking)entityManager.createQuery("select b from Booking b where b.startDate = :startDate and " +
						"b.startTime = :startTime and b.bookingResource.id = :resourceId")
				.setParameter("startDate", toDate).setParameter("startTime", toTime).
				setParameter("resourceId", toResource.getId()).getSingleResult();
				
				if ( !(bookingAtMoveDestination.getCustomerBookingList().size() <= 1) )
					return "fail";
			} catch (EntityNotFoundException ex) {
			} catch (NoResultException ex) {
			}
		}
	 
		Boolean destinationIsAStrikeout = false;
		
		// For a new destination, a resource move attaches the reloaded resource, while a staff
		// move leaves the booking without a resource and sets the staff on the original entry
		// before the copy is made from it.
		if (bookingAtMoveDestination == null) {
			bookingAtMoveDestination = new Booking();
			
			if (toResource != null) {
				BookingResource res = entityManager.find(BookingResource.class, toResource.getId());
				bookingAtMoveDestination.setBookingResource(res);
			} else if (toStaff != null) {
				Staff staff = entityManager.find(Staff.class, toStaff.getId());
				moveCustomerBooking.setStaffTeacher(staff);
			}
			
			bookingAtMoveDestination.setStartDate(toDate);
			bookingAtMoveDestination.setStartTime(toTime);
			
		} else {
			
			List<CustomerBooking> cb = bookingAtMoveDestination.getCustomerBookingList();
			
			// only valid if the only thing in the list is a strikeout
			if ( !(cb.size() == 1 && cb.get(0).getStrikeout() != null) )
				return "fail";
			
			destinationIsAStrikeout = true;
		}
		
		if ( !(bookingAtMoveDestination.getCustomerBookingList().size() < 2) )
			return "fail";
		
		CustomerBooking movedToCustomerBooking = new CustomerBooking();
		
		// The copy starts at order 0, the active position.
		movedToCustomerBooking.setBookingOrder(0L);
		movedToCustomerBooking.setBooking(bookingAtMoveDestination);
		movedToCustomerBooking.copyFrom(moveCustomerBooking);

		if (destinationIsAStrikeout) {
			bookingAtMoveDestination.getCustomerBookingList().add(0, movedToCustomerBooking);	
		} else {
			bookingAtMoveDestination.getCustomerBookingList().add(movedToCustomerBooking);			
		}
		
		movedToCustomerBooking.setMovedFrom(moveCustomerBooking);
		
		entityManager.persist(movedToCustomerBooking);
		entityManager.persist(bookingAtMoveDestination);
				
		// The original goes through the normal strikeout path, so the same one-or-two-entry rule
		// applies; with the all-day flag off no other booking is touched.
		Strikeout strikeout = new Strikeout();
		strikeout.setBookingMoved(true);
		strikeout.setAllBookingsForThisCustomerOnThisDayStrikedOut(false);
		strikeout.setCustomerBooking(moveCustomerBooking);
		
		strikeoutImplementation(booking, strikeout);
		
		entityManager.persist(booking);
		
		// Both the destination booking and the source booking are announced.
		bookingHomeShared.sendGravityMessageBooking(userGroupId, browserSessionId, staffId, bookingAtMoveDestination, null, "Move booking", "");
		
		bookingHomeShared.sendGravityMessageBookingUpdate(userGroupId, browserSessionId, staffId, booking, null);
		
		entityManager.flush();

		return "ok";
	}
    
    /**
     * Delete customer measurement. Joins the current conversation.
     * 
     * @param customerMeasurementId
     * @return Ok if success.
     */
    @SuppressWarnings("static-access")
	@Transactional @Begin(join = true) public String deleteCustomerMeasurement(Long customerMeasurementId) {
    	
    	Customer customer = null;
    	
    	// The customer is the one on the first entry of selectedBooking, so selectBooking must
    	// already have run in this conversation.
    	List<CustomerBooking> list = selectedBooking.getCustomerBookingList();
		for (CustomerBooking customerBooking : list) {
			customer = customerBooking.getCustomer();
			break; // only the first
		}

    	String result = deleteCustomerMeasurement_impl(entityManager, 
    			customer, customerMeasurementId);

    	return result;
    }

    /**
     * Removes the measurement and reloads the customer.
     */
    @Transactional protected static String deleteCustomerMeasurement_impl(EntityManager entityManager, Customer customer, 
    		Long customerMeasurementId) {
    	
    	// getReference returns a proxy without loading the row. The flush writes the delete before
    	// the customer is refreshed, so the refreshed measurement list no longer contains it.
    	CustomerMeasurement measurement = entityManager.getReference(CustomerMeasurement.class, customerMeasurementId);
    	
    	entityManager.remove(measurement);
    	entityManager.flush();
    	
    	entityManager.refresh(customer);
    	forceLoadCustomerRelations(entityManager, customer);
    	
    	return "ok";
    }
    
    /**
     * Create a new customer measurement. Joins the current conversation.
     * 
     * @param customerMeasurement
     * @return Returns a new customer measurement.
     */
    @SuppressWarnings("static-access")
	@Transactional @Begin(join = true) public CustomerMeasurement newCustomerMeasurement(CustomerMeasurement customerMeasurement) {
    	
    	Customer customer = null;
    	
    	// As for deletion, the measurement goes to the customer of selectedBooking's first entry.
    	List<CustomerBooking> list = selectedBooking.getCustomerBookingList();
		for (CustomerBooking customerBooking : list) {
			customer = customerBooking.getCustomer();
			break; // only the first
		}
						   	
    	return newCustomerMeasurement_impl(entityManager, customer, 
    			customerMeasurement);
    }

    /**
     * Adds the measurement to the customer and persists it.
     */
    @Transactional @Begin(join = true) protected static CustomerMeasurement newCustomerMeasurement_impl(EntityManager entityManager, 
    		Customer customer, CustomerMeasurement customerMeasurement) {
    	
    	// The measurement is added to the customer's list and given its owner before it is
    	// persisted, so both sides agree in memory; the flush writes it before it is returned.
    	List<CustomerMeasurement> listCustomerMeasurement = customer.getMeasurementList();
    	listCustomerMeasurement.add(customerMeasurement);
    	customerMeasurement.setCustomer(customer);
    	
    	entityManager.persist(customerMeasurement);
    	entityManager.flush();
    	
    	return customerMeasurement;
    }
    
    /**
     * Update customer measurement.
     * 
     * @param customerMeasurement The measurement to update.
     */
    @SuppressWarnings("static-access")
	@Transactional @Begin(join = true) public String updateCustomerMeasurement(CustomerMeasurement customerMeasurement) {
    	
    	return updateCustomerMeasurement_impl(entityManager, customerMeasurement);
    }

    @Transactional protected static String updateCustomerMeasurement_impl(EntityManager entityManager, 
    		CustomerMeasurement customerMeasurement) {
    	
    	// persist does not merge a detached instance: the measurement has to be managed in this
    	// persistence context for the flush to write its changes.
    	entityManager.persist(customerMeasurement);
    	entityManager.flush();
    	
    	return "ok";
    }
    
    /**
     * Stores the timezone offset of the client in the session context.
     * 
     * @param value
     * @return
     */
    @Transactional public String setClientTimezoneOffset(Long value) {
   		Contexts.getSessionContext().set("clientTimezoneOffset", value);
    	return "ok";
    }
	
	/**
	 * Soft-deletes a resource of this user group and renumbers its siblings, then ends the
	 * conversation. The sibling list, with the same business or with no business, is read before
	 * the bulk update, so it still contains the resource, which is then taken out of the list. The
	 * others get display orders 0, 1, 2 in their current order: siblings at 0, 1, 3, 4 with the
	 * one at 1 deleted become 0, 1, 2.
	 */
	@Transactional @End public String deleteBookingResource(Long id) {
   		
		BookingResource resource = (BookingResource) entityManager.createQuery("select r from BookingResource r " +
				"where r.id = :id and r.userGroup = :userGroup").setParameter("id", id).
				setParameter("userGroup", userGroupId).getSingleResult();
		
		List<BookingResource> bookingResources = null;
		if (resource.getInBusiness() != null) {
			bookingResources = entityManager.createQuery("select r from BookingResource r " +
					"where r.userGroup = :userGroup and r.deletedResource = false " +
					"and r.inBusiness = :inBusiness " +
					"order by r.displayOrder").setParameter("userGroup", userGroupId).
					setParameter("inBusiness", resource.getInBusiness()).
					getResultList();
		} else {
			bookingResources = entityManager.createQuery("select r from BookingResource r " +
					"where r.userGroup = :userGroup and r.deletedResource = false " +
					"and r.inBusiness is null " +
					"order by r.displayOrder").setParameter("userGroup", userGroupId).
					getResultList();
		}
		
		// A bulk JPQL update writes straight to the table and does not change the loaded entity,
		// so the resource object still shows deletedResource false in memory.
		entityManager.createQuery("update BookingResource r set r.deletedResource = true " +
				"where id = :bid").
		setParameter("bid", id).executeUpdate();		
		
		// rewrite the display order
		
		bookingResources.remove(resource);
		Long displayOrder = 0L;
		for (BookingResource bookingResource : bookingResources) {
			bookingResource.setDisplayOrder(displayOrder++);
			entityManager.persist(bookingResource);
		}
		
		entityManager.flush();
		
		return "ok";
	}
	
	public void  setBookingResourceSelected(BookingResource r) {
		bookingResourceSelected = r;
	}
	
	public BookingResource getBookingResourceSelected() {
		return bookingResourceSelected;
	}

	/**
	 * Selects the booking resource with the given id.
	 * 
	 * @param id
	 * @return
	 */
	@Transactional @Begin(join = false) public String selectBookingResource(Long id) {
		
		// Restricted to the user group, so an id outside it makes getSingleResult throw
		// NoResultException; the result stays in the conversation for saveBookingResource.
		bookingResourceSelected = (BookingResource) entityManager.createQuery("select r from BookingResource r " +
				"where r.id = :id and r.userGroup = :userGroup").setParameter("id", id).
				setParameter("userGroup", userGroupId).getSingleResult();
	
		return "ok";
	}
	
	/**
	 * Saves the currently selected booking resource to the persistence store.
	 * 
	 * @param businessId Negative for no business.
	 * @return
	 */
	@Transactional @End public String saveBookingResource(Long businessId) {
		
   		// With a negative businessId the resource keeps whatever business link it already had.
   		if (businessId >= 0) {
   			Business business = entityManager.find(Business.class, businessId);
   			bookingResourceSelected.setInBusiness(business);
   		}

	   	// The selected resource was loaded by selectBookingResource in this conversation, so it is
	   	// managed, and the flush writes its changes.
	   	entityManager.persist(bookingResourceSelected);		
		entityManager.flush();;
		
		return "ok";
	}
	
	/**
	 * Saves a new booking resource to the persistence store.
	 * 
	 * @param resource The new booking resource.
	 * @param businessId Negative for no business.
	 * @return ok.
	 */
	@Transactional public String saveNewBookingResource(BookingResource resource, Long businessId) {
		
   		// A negative businessId leaves the new resource without a business; its display order is
   		// whatever the caller set.
   		if (businessId >= 0) {
   			Business business = entityManager.find(Business.class, businessId);
   			resource.setInBusiness(business);   		
   		}
		
	   	entityManager.persist(resource);		
		entityManager.flush();;
		
		return "ok";
	}

	/**
	 * Highest display order among the user group's resources in the business, or among those with
	 * no business. Deleted resources are counted too, and a set with no rows gives 0.
	 */
	@Transactional
	private Long findMaximumDisplayOrder(Long businessId, Boolean inBusiness) {
		if (inBusiness) {
			Long result = (Long) entityManager
					.createQuery(
							"select max(r.displayOrder) from BookingResource r where r.userGroup = :userGroup and r.inBusiness is not null and r.inBusiness.id = :businessId")
					.setParameter("userGroup", userGroupId).setParameter("businessId", businessId).getSingleResult();
			if (result == null) {
				result = 0L;
			}
			return result;
		} else {
			// not in business
			Long result = (Long) entityManager.createQuery("select max(r.displayOrder) from BookingResource r where r.userGroup = :userGroup and r.inBusiness is null").setParameter("userGroup", userGroupId).getSingleResult();
			if (result == null) {
				result = 0L;
			}
			return result;
		}
	}

	/**
	 * Each non-blank line becomes a resource whose short and long names are the trimmed line,
	 * numbered after the current maximum. With a maximum of 4 and the lines Room A, an empty line
	 * and Room B, the two resources get 5 and 6; with no resources yet the maximum is 0, so the
	 * first gets 1.
	 */
	@Transactional
	public String createManyResource(String many, Long businessId, Boolean inBusiness) {
		// this takes a string from the client where each line is considered to
		// be a new resource
		// we need to create a new BookingResource object for each in the list
		Long displayOrder = 0L;
		displayOrder = findMaximumDisplayOrder(businessId, inBusiness) + 1;

		// Splitting on a bare newline leaves a trailing carriage return on Windows-style lines,
		// which the trim below removes.
		String[] lines = many.split("\\n");
		for (String line : lines) {
			if (line != null && line.trim().length() > 0) {
				BookingResource resource = new BookingResource();
				resource.setDisplayOrder(displayOrder);
				displayOrder++;
				String shortStr = line.trim();
				resource.setBookingResourceShort(shortStr);
				String longStr = line.trim();
				resource.setBookingResource(longStr);
				resource.setDeletedResource(false);
				if (inBusiness) {
					Business business = entityManager.find(Business.class, businessId);
					resource.setInBusiness(business);
				}
				entityManager.persist(resource);
			}
		}
		entityManager.flush();

		return "ok";
	}

	/**
	 * Swaps the display order of the resource with the one just before it among its non-deleted
	 * siblings (same business, or no business). Example: with A at 0, B at 1 and C at 2, moving C
	 * up gives C 1 and B 2. The first resource has no predecessor, and an id not in the list
	 * matches nothing, so in both cases no order changes.
	 */
	@Transactional
	public String moveUpBookingResource(Long id) {
		BookingResource resource = entityManager.find(BookingResource.class, id);
		List<BookingResource> bookingResources = null;
		if (resource.getInBusiness() != null) {
			bookingResources = entityManager.createQuery(
					"select r from BookingResource r where r.userGroup = :userGroup and r.deletedResource = false and r.inBusiness = :inBusiness order by r.displayOrder")
					.setParameter("userGroup", userGroupId).setParameter("inBusiness", resource.getInBusiness())
					.getResultList();
		} else {
			bookingResources = entityManager.createQuery(
					"select r from BookingResource r where r.userGroup = :userGroup and r.deletedResource = false and r.inBusiness is null order by r.displayOrder")
					.setParameter("userGroup", userGroupId).getResultList();
		}
		Long displayOrder = 0L;
		BookingResource previousBookingResource = null;
		for (BookingResource bookingResource : bookingResources) {
			if (!id.equals(bookingResource.getId())) {
				displayOrder++;
				previousBookingResource = bookingResource;
			} else {
				if (previousBookingResource != null) {
					Long previousDisplayOrder = previousBookingResource.getDisplayOrder();
					previousBookingResource.setDisplayOrder(bookingResource.getDisplayOrder());
					bookingResource.setDisplayOrder(previousDisplayOrder);
					entityManager.persist(bookingResource);
					entityManager.persist(previousBookingResource);
				}
				break;
			}
		}
		entityManager.flush();

		return "ok";
	}

	/**
	 * Swaps with the following sibling. The counter of resources passed before the match equals
	 * its list index, so the next one sits at index + 1. Example: with A at 0, B at 1 and C at 2,
	 * moving A down gives A 1 and B 0; the last resource has no successor and nothing changes.
	 */
	@Transactional
	public String moveDownBookingResource(Long id) {
		BookingResource resource = entityManager.find(BookingResource.class, id);
		List<BookingResource> bookingResources = null;
		if (resource.getInBusiness() != null) {
			bookingResources = entityManager.createQuery(
					"select r from BookingResource r where r.userGroup = :userGroup and r.deletedResource = false and r.inBusiness = :inBusiness order by r.displayOrder")
					.setParameter("userGroup", userGroupId).setParameter("inBusiness", resource.getInBusiness())
					.getResultList();
		} else {
			bookingResources = entityManager.createQuery(
					"select r from BookingResource r where r.userGroup = :userGroup and r.deletedResource = false and r.inBusiness is null order by r.displayOrder")
					.setParameter("userGroup", userGroupId).getResultList();

		}
		int bookingResourcesLength = bookingResources.size();
		Long displayOrder = 0L;
		BookingResource nextBookingResource = null;
		for (BookingResource bookingResource : bookingResources) {

			if (!id.equals(bookingResource.getId())) {
				displayOrder++;
			} else {
				if (displayOrder.intValue() + 1 < bookingResourcesLength) {
					nextBookingResource = bookingResources.get(displayOrder.intValue() + 1);
					if (displayOrder < bookingResourcesLength) {
						Long nextDisplayOrder = nextBookingResource.getDisplayOrder();
						nextBookingResource.setDisplayOrder(bookingResource.getDisplayOrder());
						bookingResource.setDisplayOrder(nextDisplayOrder);
						entityManager.persist(bookingResource);
						entityManager.persist(nextBookingResource);
					}
				}
				break;
			}
		}
		entityManager.flush();

		return "ok";
	}

	@Transactional
	// Counts bookings of the given staff member that CONFLICT with this slot
	private Long findConflictingStaffBookings(Long staffId, LocalDate startDate, LocalTime startTime, LocalTime endTime,
			Repeating repeatCriteria) {

		// if there's a long list of dates, assemble the search accordingly
		String startDateIsCriteria = "and b.startDate = :startDate ";
		// With a repeating series, every date the helper generates for it is checked in one IN
		// query and the single startDate argument is not used, so a series conflicts when any of
		// its dates does.
		List<LocalDate> dates = null;
		if (repeatCriteria != null) {
			dates = bookingHomeShared.generateListOfDatesFrom(repeatCriteria);
			startDateIsCriteria = "and b.startDate in (:startDate) ";
		}

		// this query counts the conflicting (overlapping) bookings
		Query query = entityManager.createQuery("select count(cb.id) from CustomerBooking cb left join cb.booking b "
				// make sure this personal professional is available for this
				// slot (only personal professionals will have a booking for
				// their staffId)
				+ "where cb.staffTeacher.id = :staffTeacherId "
				// other criteria
				+ startDateIsCriteria + "and (" + "((:startTime <= b.startTime) " + "and (b.startTime < :endTime)) or "
				// slot can't have an existing booking between START and END
				// times
				+ "((:startTime < cb.endTime) " + "and (cb.endTime <= :endTime)) or "
				// is START time between any existing booking?
				+ "((b.startTime <= :startTime) " + "and (:startTime < cb.endTime)) or "
				// is END time between any existing booking?
				+ "((b.startTime < :endTime) " + "and (:endTime <= cb.endTime))" + ")" +
				// make sure this existing booking hasn't been cancelled
				" and not exists (select s from Strikeout s where s.customerBooking = cb) "
				// other bookings should refer to same user group
				+ "and cb.userGroup = :userGroup").setParameter("staffTeacherId", staffId)
						.setParameter("startTime", startTime).setParameter("endTime", endTime)
						.setParameter("userGroup", userGroupId);
		// Times are compared as half-open ranges. An existing booking from 10:00 to 11:00 does not
		// conflict with a new 11:00 to 12:00 slot, while a new 10:30 to 11:30 slot matches the
		// third test, 10:00 <= 10:30 and 10:30 < 11:00. Struck-out entries and entries of other
		// user groups never count.
		if (repeatCriteria == null) {
			query.setParameter("startDate", startDate);
		} else {
			query.setParameter("startDate", dates);
		}
		Long bookingsFound = (Long) query.getSingleResult();
		return bookingsFound;
	}

	@Transactional
	// find any booking conflicts with the resource
	private Long findConflictingResourceBookings(Long bookingResourceId, LocalDate startDate, LocalTime startTime,
			LocalTime endTime, Repeating repeatCriteria) {

		// if there's a long list of dates, assemble the search accordingly
		String startDateIsCriteria = "and b.startDate = :startDate ";
		// Same date and overlap rules as findConflictingStaffBookings, keyed on the booking's
		// resource; bookings with no resource never match because r.id has to equal the given id.
		List<LocalDate> dates = null;
		if (repeatCriteria != null) {
			dates = bookingHomeShared.generateListOfDatesFrom(repeatCriteria);
			startDateIsCriteria = "and b.startDate in (:startDate) ";
		}

		// this query counts the conflicting (overlapping) bookings
		Query query = entityManager.createQuery(
				"select count(cb.id) from CustomerBooking cb left join cb.booking b left join b.bookingResource r where r.id = :bookingResourceId "
						+ startDateIsCriteria + "and (" + "((:startTime <= b.startTime) "
						+ "and (b.startTime < :endTime)) or "
						// slot can't have an existing booking between START and
						// END
						// times
						+ "((:startTime < cb.endTime) " + "and (cb.endTime <= :endTime)) or "
						// is START time between any existing booking?
						+ "((b.startTime <= :startTime) " + "and (:startTime < cb.endTime)) or "
						// is END time between any existing booking?
						+ "((b.startTime < :endTime) " + "and (:endTime <= cb.endTime))" + ") "
						// make sure this existing booking hasn't been cancelled
						+ "and not exists (select s from Strikeout s where s.customerBooking = cb) "
						// other bookings should refer to same user group
						+ "and cb.userGroup = :userGroup")
				.setParameter("bookingResourceId", bookingResourceId).setParameter("startTime", startTime)
				.setParameter("endTime", endTime).setParameter("userGroup", userGroupId);
		if (repeatCriteria == null) {
			query.setParameter("startDate", startDate);
		} else {
			query.setParameter("startDate", dates);
		}
		Long bookingsFound = (Long) query.getSingleResult();
		return bookingsFound;
	}

	/**
	 * Checks whether a slot is free and can pick a free resource. The result can start with a
	 * message-only entry holding up to three warnings, followed by an exact-match entry when
	 * nothing conflicts and automatic selection is off, or by one automatically chosen resource.
	 * Conflicts for the given resource and staff are counted across the repeating dates when a
	 * series is given, but the automatic branch only looks at the single date.
	 */
	@Transactional
	public List<AvailableBookingTimeResourceDto> queryForAvailableBookingTimeResource(LocalDate date, LocalTime time,
			Long minuteDuration, BusinessDto businessDto, Long bookingResourceId, Long staffId,
			Boolean automaticResourceSelection, Boolean firstFromleft, Boolean firstFromRight, Boolean randomMethod,
			Boolean farFromOthers, Long distanceFrom, Repeating repeatCriteria) {
		time = new LocalTime(time.getHourOfDay(), time.getMinuteOfHour(), 0, 0);
		BookingResource resource = null;
		// A null or negative resource id means no resource was chosen.
		if (bookingResourceId != null && bookingResourceId >= 0) {
			resource = entityManager.find(BookingResource.class, bookingResourceId);
		}
		LinkedList<AvailableBookingTimeResourceDto> result = new LinkedList<AvailableBookingTimeResourceDto>();
		// in case any messages from the system, the first entry in result
		// will be a message/error
		AvailableBookingTimeResourceDto message = new AvailableBookingTimeResourceDto();
		message.setContainsMessageOnly(true);
		message.setMessageLine1("");
		message.setMessageLine2("");
		message.setMessageLine3("");

		List<String> messages = new LinkedList<String>();
		// End time is start plus duration; a slot running past midnight wraps, so 23:30 plus 60
		// minutes gives 00:30, which sorts before the start.
		LocalTime endTime = time.plusMinutes(minuteDuration.intValue());

		Long bookingsFound = 0L;
		// first, exact match is attempted
		if (bookingResourceId != null && bookingResourceId >= 0) {
			bookingsFound = findConflictingResourceBookings(bookingResourceId, date, time, endTime, repeatCriteria);
			if (bookingsFound > 0) {
				messages.add(
						"This resource overlaps an existing booking. Please select a different resource or date/time to prevent overlap.");
			}
		}
		// is the selected staff available for this date and time?
		if (staffId != null && staffId >= 0) {
			Long bookingsFoundStaff = findConflictingStaffBookings(staffId, date, time, endTime, repeatCriteria);
			// bookingsFound adds the staff conflicts to the resource conflicts, so either kind is
			// enough to block the exact match.
			bookingsFound += bookingsFoundStaff;
			if (bookingsFoundStaff > 0) {
				messages.add(
						"This staff overlaps an existing booking. Please select a different staff or date/time to prevent overlap.");
			}
		}

		if (bookingsFound == 0) {
			// With automatic selection on, no exact-match entry is added even when the slot is
			// free.
			if (!automaticResourceSelection) {
				AvailableBookingTimeResourceDto add = new AvailableBookingTimeResourceDto();
				add.setResource(resource);
				add.setStartDate(date);
				add.setStartTime(time);
				add.setExactMatch(true);
				result.add(add);
			}
		} else {
			messages.add("No exact match was found for your booking as other bookings conflict with this one.");
		}

		// automatic selection
		if (automaticResourceSelection) {
			// candidates will be all resources EXCEPT resources which already have a booking
			List<BookingResource> resources;
			// Candidates are the non-deleted resources in the chosen business, or those with no
			// business when businessDto is null, in display order.
			if (businessDto == null) {
				resources = entityManager.createQuery(
						"select r from BookingResource r where r.userGroup = :userGroup and r.deletedResource = false and r.inBusiness is null order by r.displayOrder")
						.setParameter("userGroup", userGroupId).getResultList();
			} else {
				resources = entityManager.createQuery(
						"select r from BookingResource r where r.userGroup = :userGroup and r.deletedResource = false and r.inBusiness is not null and r.inBusiness.id = :inBusinessId order by r.displayOrder")
						.setParameter("userGroup", userGroupId)
						.setParameter("inBusinessId", businessDto.getId()).getResultList();
			}
			// Entries on this date that overlap the slot and are not struck out. The first two
			// tests use the same half-open rule as the conflict counts, and the third catches a
			// booking that starts before the slot and ends after it.
			List<CustomerBooking> usedBookings;
			if (businessDto == null) {
				usedBookings = entityManager.createQuery(

						"select cb from CustomerBooking cb left join cb.booking b left join b.bookingResource r where cb.booking.startDate = :startDate and "
								+

								"(((b.startTime >= :startTime) and (b.startTime < :endTime)) or ((cb.endTime > :startTime) and (cb.endTime <= :endTime)) or ((b.startTime < :startTime) and (cb.endTime > :endTime))) and not exists (select s from Strikeout s where s.customerBooking = cb) "
								+

								"and cb.userGroup = :userGroup and cb.booking.bookingResource.inBusiness is null")
						.setParameter("startDate", date).setParameter("startTime", time).setParameter("endTime", endTime)
						.setParameter("userGroup", userGroupId).getResultList();
			} else {
				usedBookings = entityManager.createQuery(

						"select cb from CustomerBooking cb left join cb.booking b left join b.bookingResource r where cb.booking.startDate = :startDate and "
								+

								"(((b.startTime >= :startTime) and (b.startTime < :endTime)) or ((cb.endTime > :startTime) and (cb.endTime <= :endTime)) or ((b.startTime < :startTime) and (cb.endTime > :endTime))) and not exists (select s from Strikeout s where s.customerBooking = cb) "
								+

								"and cb.userGroup = :userGroup and cb.booking.bookingResource.inBusiness is not null and cb.booking.bookingResource.inBusiness.id = :inBusinessId")
						.setParameter("startDate", date).setParameter("startTime", time).setParameter("endTime", endTime)
						.setParameter("inBusinessId", businessDto.getId()).setParameter("userGroup", userGroupId)
						.getResultList();
			}

			List<BookingResource> usedResources = new LinkedList<BookingResource>();
			Map<Long, BookingResource> mapUsedBookingResources = new HashMap<Long, BookingResource>();
			// A resource counts as used when any overlapping entry sits on it; the map is keyed by
			// id, so matching does not depend on entity identity.
			for (CustomerBooking usedBooking : usedBookings) {
				BookingResource bookingResource = usedBooking.getBooking().getBookingResource();
				mapUsedBookingResources.put(bookingResource.getId(), bookingResource);
				usedResources.add(bookingResource);
			}

			Set<BookingResource> resourcesSet = new HashSet<BookingResource>();
			List<BookingResourceComparable> orderedListBookingResource = new ArrayList<BookingResourceComparable>();
			for (BookingResource bookingResource : resources) {
				if (!mapUsedBookingResources.containsKey(bookingResource.getId())) {
					resourcesSet.add(bookingResource);
				}
			}
			// The set loses the query's display order, so the free resources are sorted again
			// before any position is picked.
			if (resourcesSet.size() > 0) {

				List<BookingResource> orderedListBR = new ArrayList<BookingResource>(resourcesSet);

				for (BookingResource bookingResource : orderedListBR) {
					// use the comparable interface to sort by display order
					orderedListBookingResource.add(new BookingResourceComparable(bookingResource));
				}
				Collections.sort(orderedListBookingResource);

				BookingResource automaticResource = null;
				if (firstFromleft) {
					// count distanceFrom places back from the last resource,
					// never going below the first one
					int from = orderedListBookingResource.size() - 1;
					// Example: with 5 free resources and distanceFrom 2 the index is 4 − 1 = 3,
					// the second from the end; distanceFrom 9 gives −4, which is raised to 0.
					from -= distanceFrom.intValue() - 1;
					if (from < 0) {
						from = 0;
					}
					automaticResource = orderedListBookingResource.get(from);
				}
				if (firstFromRight) {
					// if our chosen point is 3 places from the right, we start at 0, so we need to
					// add 2 to select the correct item in the list.
					int from = 0;
					from += distanceFrom.intValue() - 1;
					// Example: distanceFrom 3 gives index 2, the third from the start; with only 2
					// free resources it is lowered to index 1.
					if (from > orderedListBookingResource.size() - 1) {
						from = orderedListBookingResource.size() - 1;
					}
					automaticResource = orderedListBookingResource.get(from);

				}
				// Each flag that is set overrides the pick of those checked before it, so with
				// several flags true the last in the order left, right, random, farFromOthers
				// decides. The random pick is a uniform index from 0 to size − 1.
				if (randomMethod) {
					double rand = Math.floor(Math.random() * orderedListBookingResource.size());
					int pos = (int) rand;
					automaticResource = orderedListBookingResource.get(pos);
				}
				// Finds the longest run of consecutive display orders among the free resources and
				// picks its middle. Example with free orders 0, 3, 4, 5, 6: the run at 0 closes
				// with length 1 when 3 arrives, the run starting at list index 1 reaches length 3
				// at order 6 and wins after the loop, and the pick is index 1 + 3 / 2 = 2, which
				// is order 4.
				if (farFromOthers) {
					int longestSegmentLength = 0;
					int longestSegmentStart = 0;
					int currentSegmentLength = 0;
					int currentSegmentStart = 0;
					int previousDisplayOrder = -1;
					boolean isFirst = true;
					// segment starts are kept as positions in the list
					int index = 0;

					for (BookingResourceComparable bookingResource : orderedListBookingResource) {
						if (isFirst) {
							isFirst = false;
							currentSegmentStart = index;
						}
						int currentDisplayOrder = bookingResource.getDisplayOrder().intValue();
						// if difference with previous is 1, then the segment continues
						if ((currentDisplayOrder - previousDisplayOrder) == 1) {
							currentSegmentLength++;
						} else {
							// this signals the end of one segment
							// if it is longer than the last longest, then we have a new
							// candidate
							if (currentSegmentLength > longestSegmentLength) {
								longestSegmentLength = currentSegmentLength;
								longestSegmentStart = currentSegmentStart;
							}
							currentSegmentStart = index;
							currentSegmentLength = 0;
						}
						previousDisplayOrder = bookingResource.getDisplayOrder().intValue();
						index++;
					}
					// the last segment is a candidate as well
					if (currentSegmentLength > longestSegmentLength) {
						longestSegmentLength = currentSegmentLength;
						longestSegmentStart = currentSegmentStart;
					}
					// find the middle resource of the longest segment
					int start = longestSegmentStart;
					int end = longestSegmentLength / 2;
					automaticResource = orderedListBookingResource.get(start + end);
				}

				if (automaticResource != null) {
					AvailableBookingTimeResourceDto add = new AvailableBookingTimeResourceDto();
					// The chosen resource is returned as a copy made by copyFrom, and totalItems
					// is the number of free resources.
					add.setResource(automaticResource.copyFrom());
					add.setStartDate(date);
					add.setStartTime(time);
					add.setExactMatch(false);
					add.setTotalItems(new Long(orderedListBookingResource.size()));
					result.add(add);
				}

			}
		}

		// At most three messages can arise, one per line; the message entry is put at the front of
		// the list, ahead of any match.
		if (messages.size() > 0) {
			int loop = 0;
			for (String s : messages) {
				if (loop == 0) {
					message.setMessageLine1(s);
				}
				if (loop == 1) {
					message.setMessageLine2(s);
				}
				if (loop == 2) {
					message.setMessageLine3(s);
				}
				loop++;
			}
			result.addFirst(message);
		}
		return result;
	}

	/**
	 * Assembles the entities named by the non-negative ids into a summary: staff, business,
	 * resource, customer with its notes loaded, and class, plus the dates of the repeating series
	 * when one is given. The staff and customer booking lists are set to empty lists and their
	 * totals to 0.
	 */
	@Transactional
	public BookingSummaryDto generateSummaryForBooking(LocalDate today, LocalDate date, LocalTime time,
			Long minuteDuration, BusinessDto businessDto, Long bookingResourceId, Long staffId, Long customerId,
			Long classTreatmentId, Repeating repeatingCriteria) {
		BookingSummaryDto result = new BookingSummaryDto();
		// if there's any repeating criteria, we need to generate list of dates
		// this is to be attached for later use
		if (repeatingCriteria != null) {
			result.setDateList(bookingHomeShared.generateListOfDatesFrom(repeatingCriteria));
		}

		if (staffId != null && staffId >= 0) {
			Staff staff = entityManager.find(Staff.class, staffId);
			result.setStaff(staff);
			// the booking lists are left empty
			LinkedList<CustomerBooking> pastList = new LinkedList<CustomerBooking>();
			LinkedList<CustomerBooking> todayList = new LinkedList<CustomerBooking>();
			LinkedList<CustomerBooking> futureList = new LinkedList<CustomerBooking>();

			result.setStaffBookingListInPast(pastList);
			result.setStaffBookingListToday(todayList);
			result.setStaffBookingListInFuture(futureList);
			result.setTotalStaffBookings(0L);
		}

		if (businessDto != null && businessDto.getId() != null && businessDto.getId() >= 0) {
			Business business = entityManager.find(Business.class, businessDto.getId());
			result.setBusiness(business);
		}

		if (bookingResourceId != null && bookingResourceId >= 0) {
			BookingResource bookingResource = entityManager.find(BookingResource.class, bookingResourceId);
			result.setBookingResource(bookingResource);
		}

		if (customerId != null && customerId >= 0) {
			Customer customer = entityManager.find(Customer.class, customerId);
			Collection<CustomerNote> notes = customer.getCustomerNote();
			for (CustomerNote note : notes) {
				Long id = note.getId(); // just making sure these are returned by hibernate from the database
			}
			result.setCustomer(customer);
			// the booking lists are left empty
			LinkedList<CustomerBooking> pastList = new LinkedList<CustomerBooking>();
			LinkedList<CustomerBooking> todayList = new LinkedList<CustomerBooking>();
			LinkedList<CustomerBooking> futureList = new LinkedList<CustomerBooking>();

			result.setCustomerBookingListInPast(pastList);
			result.setCustomerBookingListToday(todayList);
			result.setCustomerBookingListInFuture(futureList);
			result.setTotalCustomerBookings(0L);
		}

		if (classTreatmentId != null && classTreatmentId >= 0) {
			ClassTreatment classTreatment = entityManager.find(ClassTreatment.class, classTreatmentId);
			result.setClassTreatment(classTreatment);
		}

		return result;
	}

	/**
	 * Counts the staff teaching on the day by loading the first page of up to 99999 rows from
	 * getTeachersForDayByPageIndex, so the count can never exceed that page size.
	 */
	@Transactional
	public Long getTotalTeachersForDay(LocalDate day, Boolean inBusiness, Long businessId) {
		// loads the staff list to count it; a COUNT query would leave less work for hibernate
		List<Staff> result = getTeachersForDayByPageIndex(day, inBusiness, businessId, 0L, 99999L);
		if (result != null) {
			return new Long(result.size());
		} else {
			return 0L;
		}
	}

	/**
	 * Distinct staff who teach any entry of the day in this user group, ordered by first name and
	 * paged by pageIndex × pageSize; with inBusiness true only entries of businessId count.
	 * Struck-out entries are counted too.
	 */
	@Transactional
	public List<Staff> getTeachersForDayByPageIndex(LocalDate day, Boolean inBusiness, Long businessId, Long pageIndex,
			Long pageSize) {
		// find all staff who are teaching on this day
		List<Staff> result = null;
		if (!inBusiness) {
			result = entityManager.createQuery(
					"select distinct(s) from Staff s, CustomerBooking b where b.staffTeacher = s and b.userGroup = :userGroup and b.booking.startDate = :dayDate order by s.firstName")
					.setParameter("dayDate", day).setParameter("userGroup", userGroupId)
					.setFirstResult(pageIndex.intValue() * pageSize.intValue()).setMaxResults(pageSize.intValue()).getResultList();
		} else {
			result = entityManager.createQuery(
					"select distinct(s) from Staff s, CustomerBooking b  left join b.business bus  where  bus.id = :businessId and b.staffTeacher = s and b.userGroup = :userGroup and b.booking.startDate = :dayDate order by s.firstName")
					.setParameter("businessId", businessId).setParameter("dayDate", day)
					.setParameter("userGroup", userGroupId).setFirstResult(pageIndex.intValue() * pageSize.intValue())
					.setMaxResults(pageSize.intValue()).getResultList();
		}
		return result;
	}

    /**
     * Gives the helper the user group id and hands the setup text fields to setupUserSettingsImpl,
     * returning its result.
     */
    @Transactional
    public String setupUserSettings(String bookingType, Long minuteInterval, Boolean hasBusinesses,
                                    String businessNames, Long numberOfRooms, String roomNames, String teacherNames,
                                    String customerNames, String classNames, Boolean createRandomData) {
        bookingHomeShared.setUserGroupId(userGroupId);
        return bookingHomeShared.setupUserSettingsImpl(bookingType, minuteInterval, hasBusinesses, businessNames,
                numberOfRooms, roomNames, teacherNames, customerNames, classNames, createRandomData);
    }

    // Splits text into its non-blank, trimmed lines
    private List<String> listFromString(String businessNames) {
        List<String> result = new LinkedList<>();
        // The pattern accepts \r\n, a lone \r or a lone \n as a line end, so text from any
        // platform splits the same way.
        String[] lines = businessNames.split("\\r?\\n|\\r|\\n");
        for (String line : lines) {
            if (line != null && line.trim().length() > 0) {
                String toAdd = line.trim();
                if (toAdd.length() > 0) {
                    result.add(toAdd);
                }
            }
        }
        return result;
    }

    /**
     * Value of the named setting for the user group; with several rows the first one returned is
     * used, and with none the result is an empty string.
     */
    @Transactional
    public String getUserGroupSetting(String name) {
        List<UserGroupSetting> setting = entityManager.createQuery("select s from UserGroupSetting s " +
                "where s.userGroup = :userGroup and s.name = :name")
                .setParameter("userGroup", userGroupId)
                .setParameter("name", name)
                .getResultList();
        if (setting != null && setting.size() == 1) {
            UserGroupSetting result = setting.get(0);
            return result.getValue();
        }
        if (setting != null && setting.size() > 1) {
            UserGroupSetting result = setting.get(0);
            return result.getValue();
        }
        return "";
    }

    @Transactional
    public Boolean getIsPaidUserGroup() {
        return paidUserGroup;
    }

    /**
     * Estimates staff cost and course price for a slot. Staff cost is the staff member's hourly
     * price scaled by duration with calculateStaffSalary, and is 0 when no staff or no hourly
     * price is found. The course price uses the class's hourly price the same way when it is set,
     * otherwise its fixed price, which may be null. Example: a class at 180 per hour for 45
     * minutes costs 180 × 45 / 60 = 135.
     */
    @Transactional
    public PriceEstimateDto estimatePriceForBooking(Long staffId, Long courseId,
                                                    Short numberOfStudents, Short durationMinutes, Long customerBookingId) {
        PriceEstimateDto result = new PriceEstimateDto();
        result.setTotalNumberOfCustomersPerBooking(numberOfStudents.longValue());

        BigDecimal calculatedSalary = null;
        BigDecimal staffSalaryPerHour = null;

        if (staffId != null && staffId >= 0) {
            Staff staff = entityManager.find(Staff.class, staffId);
            if (staff != null) {

                staffSalaryPerHour = staff.getPricePerHour();
                if (staffSalaryPerHour != null) {
                    calculatedSalary = calculateStaffSalary(staffSalaryPerHour, durationMinutes);
                }
            }
        }

        //Cost of course
        BigDecimal calculatedCoursePrice = null;
        BigDecimal coursePricePerHour = null;
        BigDecimal coursePriceFixed = null;


        if (courseId != null && courseId >= 0) {
            ClassTreatment course = entityManager.find(ClassTreatment.class, courseId);
            if (course != null) {
                coursePricePerHour = course.getPricePerHour();

                if (coursePricePerHour != null) {
                    calculatedCoursePrice = calculateStaffSalary(coursePricePerHour, durationMinutes);
                }
                coursePriceFixed = course.getPriceFixed();
            }
        }


        if (calculatedSalary == null) {
            calculatedSalary = new BigDecimal(0.0);
        }

        result.setStaffPrice(calculatedSalary);
        result.setStaffPricePerHour(staffSalaryPerHour);
        result.setStaffPriceIsFromStaffPerHour(true);


        //Decide on price: either fixed or variable per hour
        if (calculatedCoursePrice == null) {
            calculatedCoursePrice = coursePriceFixed;
            result.setCoursePriceIsFromCourseFixed(true);
            result.setCoursePriceFixed(coursePriceFixed);
        } else {
            result.setCoursePriceIsFromCoursePerHour(true);
            result.setCoursePricePerHour(coursePricePerHour);
        }

        result.setCoursePrice(calculatedCoursePrice);

        return result;
    }

    /**
     * Hourly price × minutes ÷ 60. Dividing with DECIMAL128 (34 significant digits) lets a
     * non-terminating result such as 100 per hour for 20 minutes, 33.333…, round instead of
     * throwing ArithmeticException.
     */
    private BigDecimal calculateStaffSalary(BigDecimal staffSalaryPerHour, Short durationMinutes) {
        return staffSalaryPerHour.multiply(new BigDecimal(durationMinutes)).divide(new BigDecimal(60), MathContext.DECIMAL128);
    }

    /**
     * Builds the detail view of one booking from its current entry: the generic summary from
     * generateSummaryForBooking, then attendance for each group member, receipt state for each
     * customer, and the movements into and out of the entry. A booking without a current entry
     * gives an empty BookingSummaryDto2.
     */
    @Transactional
    public BookingSummaryDto2 fetchBookingSummary(Long bookingId, LocalDate today) {
        Booking booking = entityManager.find(Booking.class, bookingId);

        CustomerBooking customerBooking = booking.getCurrentCustomerBooking();

        if (customerBooking == null) {
            return new BookingSummaryDto2();
        }

        BusinessDto businessDto = null;
        if (customerBooking.getBusiness() != null) {
            businessDto = new BusinessDto();
            businessDto.setId(customerBooking.getBusiness().getId());
            businessDto.setBusinessName(customerBooking.getBusiness().getBusinessName());
        }
        Long bookingResourceId = null;
        if (booking.getBookingResource() != null) {
            bookingResourceId = booking.getBookingResource().getId();
        }
        Long staffTeacherId = null;
        if (customerBooking.getStaffTeacher() != null) {
            staffTeacherId = customerBooking.getStaffTeacher().getId();
        }
        Long customerId = null;
        if (customerBooking.getCustomer() != null) {
            customerId = customerBooking.getCustomer().getId();
        }
        Long classTreatmentId = null;
        if (customerBooking.getClassTreatment() != null) {
            classTreatmentId = customerBooking.getClassTreatment().getId();
        }
        Repeating repeatingCriteria = customerBooking.getRepeating();


        BookingSummaryDto innerResult = generateSummaryForBooking(today, null, null,
                0L, businessDto, bookingResourceId, staffTeacherId, customerId, classTreatmentId,
                repeatingCriteria);

        BookingSummaryDto2 result = new BookingSummaryDto2();
        result.setBookingSummaryDto(innerResult);

        result.setBooking(booking);
        result.setCustomerBooking(customerBooking);

        // The series' entries and their bookings, customers and groups are read here, inside the
        // transaction, so they are loaded before the result is returned.
        if (customerBooking.getRepeating() != null) {
            Set<CustomerBooking> customerBookings = customerBooking.getRepeating().getCustomerBooking();
            for (CustomerBooking loopBooking : customerBookings) {
                loopBooking.getId();
                System.out.println(loopBooking.getBooking().getStartDate());
                System.out.println(loopBooking.getBooking().getStartTime());
                if (loopBooking.getCustomer() != null) {
                    loopBooking.getCustomer().getId();
                }
                if (loopBooking.getCustomerGroup() != null) {
                    loopBooking.getCustomerGroup().getId();
                }

            }
        }
        // Iterating the group members, even with an empty loop body, initializes that lazy set.
        if (customerBooking.getCustomerGroup() != null) {
            Set<Customer> customers = customerBooking.getCustomerGroup().getGroupCustomer();
            for (Customer customer : customers) {

            }
        }
        if (customerBooking.getCustomer() != null) {
            customerBooking.getCustomer().getId();
        }
        if (customerBooking.getFinancialCustomerBookingPrice() != null) {
            customerBooking.getFinancialCustomerBookingPrice().getId();
        }
        if (customerBooking.getFinancialStaffBookingPrice() != null) {
            customerBooking.getFinancialStaffBookingPrice().getId();
        }

        // Attendance is reported per customer as true only for AttendedBooking; every other state,
        // Unknown included, gives false.
        if (customerBooking.getCustomerBookingAttendance() != null) {
            Set<CustomerAttendance> customerAttendanceSet = customerBooking.getCustomerBookingAttendance().getCustomerAttendance();

            if (customerAttendanceSet != null) {
                for (CustomerAttendance customerAttendance : customerAttendanceSet) {
                    Long customerInGroupId = customerAttendance.getCustomer().getId();
                    Boolean attendance = customerAttendance.getCustomerAttendanceState().equals(CustomerAttendanceState.AttendedBooking);
                    CustomerAttendanceSummaryDto dto = new CustomerAttendanceSummaryDto();
                    dto.setCustomerId(customerInGroupId);
                    dto.setAttendance(attendance);
                    result.getCustomerAttendanceSummaryDtoList().add(dto);
                }
            }
        }


        // A group entry is reported per member and a single entry for its one customer; a null
        // customer is skipped below.
        List<Customer> customers = new LinkedList<>();
        if (customerBooking.getCustomerGroup() != null) {
            customers.addAll(customerBooking.getCustomerGroup().getGroupCustomer());
        } else {
            customers.add(customerBooking.getCustomer());
        }

        for (Customer customer : customers) {
            if (customer != null) {
                CustomerReceiptPaymentDto paymentDto = new CustomerReceiptPaymentDto();
                // Receipts of this customer that include this entry, highest id first. The flags
                // start false and are set from each receipt the loop visits, so with no receipt
                // both stay false.
                List<CustomerReceipt> receipts = entityManager.createQuery("select r from CustomerReceipt r " +
                        "left join r.customerBookings cb " +
                        "where  r.userGroup = :userGroupId  and r.receivedFromCustomer.id = :customerId " +
                        " and cb.id = :customerBookingId  order by r.id desc")
                        .setParameter("userGroupId", userGroupId)
                        .setParameter("customerId", customer.getId())
                        .setParameter("customerBookingId", customerBooking.getId())
                        .getResultList();

                paymentDto.setReceiptGenerated(false);
                paymentDto.setCustomer(customer);
                paymentDto.setReceiptPaid(false);

                for (CustomerReceipt customerReceipt : receipts) {
                    paymentDto.setCustomerReceipt(customerReceipt);
                    paymentDto.setReceiptGenerated(true);
                    paymentDto.setReceiptPaid(customerReceipt.getReceiptIsPaid());

                }

                result.getCustomerReceiptPaymentDtoList().add(paymentDto);
            }

        }

        // Movements where this entry was the source are flagged false, out of this booking, and
        // those where it was the destination are flagged true.
        Set<CustomerMovement> movementFrom = customerBooking.getCustomerMovementFrom();

        List<CustomerMovementDto> customerMovementDtoList = new LinkedList<>();
        customerMovementDtoList.addAll(addMovementDtos(movementFrom, false));

        Set<CustomerMovement> movementTo = customerBooking.getCustomerMovementTo();
        customerMovementDtoList.addAll(addMovementDtos(movementTo, true));

        result.setCustomerMovementDtoList(customerMovementDtoList);

        return result;
    }

    /**
     * Produces one DTO per customer per movement, so a movement of three customers gives three
     * entries with the same reasons, notes and dates. The staff name comes from finding Staff by
     * the movement's stored staff id and is empty when none is found. When a movement lists
     * several source or destination entries, the date and time of the last one iterated are kept.
     */
    @Transactional
    private List<CustomerMovementDto> addMovementDtos(Set<CustomerMovement> movements, Boolean movementIntoThisBookingElseOutOfThisBooking) {
        List<CustomerMovementDto> result = new LinkedList<>();

        for (CustomerMovement customerMovement : movements) {
            for (Customer customer : customerMovement.getCustomer()) {
                CustomerMovementDto movementDto = new CustomerMovementDto();
                CustomerDto customerDto = toDto(customer);

                movementDto.setCustomer(customerDto);

                movementDto.setClassCancelled(customerMovement.getClassCancelled());
                movementDto.setClassTooEmpty(customerMovement.getClassTooEmpty());
                movementDto.setClassTooFull(customerMovement.getClassTooFull());
                movementDto.setMovedToAHigherClass(customerMovement.getMovedToAHigherClass());
                movementDto.setMovedToALowerClass(customerMovement.getMovedToALowerClass());
                movementDto.setNoReasonGiven((customerMovement.getNoReasonGiven()));
                movementDto.setNotHappyWithTheClass(customerMovement.getNotHappyWithTheClass());
                movementDto.setNotHappyWithTheTeacher(customerMovement.getNotHappyWithTheTeacher());
                movementDto.setNotes(customerMovement.getNotes());
                movementDto.setMovementIntoThisBookingElseOutOfThisBooking(movementIntoThisBookingElseOutOfThisBooking);

                Staff staff = entityManager.find(Staff.class, customerMovement.getStaff());

                movementDto.setStaffName("");
                if (staff != null) {
                    movementDto.setStaffName(staff.getFirstLastName());
                }
                Set<CustomerBooking> movedFromCustomerBookings = customerMovement.getRemovedFromCustomerBooking();
                for (CustomerBooking movedFromCustomerBooking : movedFromCustomerBookings) {
                    movementDto.setFromDate(movedFromCustomerBooking.getBooking().getStartDate());
                    movementDto.setFromTime(movedFromCustomerBooking.getBooking().getStartTime());
                }
                Set<CustomerBooking> movedToCustomerBookings = customerMovement.getMovedToCustomerBooking();
                for (CustomerBooking movedToCustomerBooking : movedToCustomerBookings) {
                    movementDto.setToDate(movedToCustomerBooking.getBooking().getStartDate());
                    movementDto.setToTime(movedToCustomerBooking.getBooking().getStartTime());
                }


                result.add(movementDto);
            }
        }
        return result;
    }

    /**
     * Sets status NotPaid on the customer's existing attendance records for the listed customer
     * booking ids. No record is created where none exists, and no payment row is changed or
     * removed.
     */
    @Transactional
    public String markCustomerInvoiceAsNotPaid(BigDecimal customerPayment, Long customerId, List<Long> bookingIds, LocalDate datePaid) {
        List<CustomerAttendance> customerAttendanceList = entityManager.createQuery("select c from CustomerAttendance c " +
                "where c.customer.id = :customerId " +
                " and c.customerBookingAttendance.customerBooking.id in (:bookingIds)")
                .setParameter("bookingIds", bookingIds)
                .setParameter("customerId", customerId)
                .getResultList();
        for (CustomerAttendance customerAttendance : customerAttendanceList) {
            customerAttendance.setStatus(FinancialPaymentStatus.NotPaid);
            entityManager.persist(customerAttendance);
        }
        entityManager.flush();

        return "ok";
    }

    /**
     * Records one payment for the amount and date, then marks the customer's attendance on each
     * listed entry as Paid with that payment and the entry's price. A missing record is created
     * with state Unknown and attached to the entry's CustomerBookingAttendance, which is created
     * too when absent; existing records keep their attendance state. An empty id list still stores
     * the payment.
     */
    @Transactional
    public String markCustomerInvoiceAsPaid(BigDecimal customerPayment, Long customerId, List<Long> bookingIds, LocalDate datePaid) {

        FinancialPaymentFromCustomer payment = new FinancialPaymentFromCustomer();
        payment.setAmount(customerPayment);

        // A reference is enough here because the customer is only used as a link target on new
        // attendance records.
        Customer customer = entityManager.getReference(Customer.class, customerId);

        List<CustomerAttendance> customerAttendanceList = new LinkedList<>();
        payment.setDatePaid(datePaid);
        payment.setStatus(FinancialPaymentStatus.Paid);
        payment.setFinancialInvoice(null);
        entityManager.persist(payment);

        for (Long bookingId : bookingIds) {
            CustomerBooking customerBooking = entityManager.find(CustomerBooking.class, bookingId);
            CustomerAttendance customerAttendance = null;
            // NoResultException means there is no record yet for this customer and entry, which
            // leads to a new record below.
            try {
                customerAttendance = (CustomerAttendance) entityManager.createQuery("select a from " +
                        "CustomerAttendance a where a.customer.id = :customerId and a.customerBookingAttendance.customerBooking.id = :bookingId")
                        .setParameter("customerId", customerId)
                        .setParameter("bookingId", bookingId)
                        .getSingleResult();
            } catch (EntityNotFoundException ex) {
            } catch (NoResultException ex) {

            }

            if (customerAttendance == null) {
                customerAttendance = new CustomerAttendance();
                customerAttendance.setCustomer(customer);
                customerAttendance.setCustomerAttendanceState(CustomerAttendanceState.Unknown);

            }


            customerAttendance.setCustomerPayment(payment);
            customerAttendance.setStatus(FinancialPaymentStatus.Paid);
            customerAttendance.setFinancialCostPrice(customerBooking.getFinancialCustomerBookingPrice());
            customerAttendanceList.add(customerAttendance);

            CustomerBookingAttendance customerBookingAttendance = customerBooking.getCustomerBookingAttendance();
            if (customerBookingAttendance == null) {
                customerBookingAttendance = new CustomerBookingAttendance();
                customerBookingAttendance.setCustomerBooking(customerBooking);
            }
            // Only a new record is added to the entry's attendance set; an existing one is already
            // linked to it.
            if (customerAttendance.getId() == null) {
                customerBookingAttendance.getCustomerAttendance().add(customerAttendance);
                customerAttendance.setCustomerBookingAttendance(customerBookingAttendance);
            }

            if (customerBooking.getCustomerBookingAttendance() == null) {
                customerBooking.setCustomerBookingAttendance(customerBookingAttendance);
            }

            entityManager.persist(customerAttendance);
            entityManager.persist(customerBookingAttendance);
        }
        entityManager.flush();

        return "ok";
    }

    /**
     * One entry per day of the year, 365 or 366 in total, with the number of active entries
     * (bookingOrder 0) that start that day. Struck-out entries are excluded because
     * strikeoutBooking raises their order above 0. The end bound is the first day of the following
     * year, exclusive.
     */
    @Transactional
    public List<BookingPerDay> getYearBookingSummary(Long year) {
        List<BookingPerDay> result = new LinkedList<>();

        LocalDate startDate = new LocalDate(year.intValue(), 1, 1);
        LocalDate endDate = new LocalDate(year.intValue() + 1, 1, 1);

        HashMap<LocalDate, Long> totalsByDate = new HashMap<>();

        List<Object> dbResult = entityManager.createQuery("select distinct b.startDate, count(cb) " +
                "from Booking b join b.customerBookingList cb " +
                " where cb.bookingOrder = 0 and b.startDate >= :startDate " +
                "and b.startDate < :endDate " +
                " and cb.userGroup = :userGroup " +
                " group by b.startDate")
                .setParameter("userGroup", userGroupId)
                .setParameter("startDate", startDate)
                .setParameter("endDate", endDate)
                .getResultList();

        for (Object row : dbResult) {
            LocalDate date = (LocalDate) ((Object[]) row)[0];
            Long total = (Long) ((Object[]) row)[1];
            totalsByDate.put(date, total);
        }

        LocalDate today = new LocalDate(year.intValue(), 1, 1);

        // Days with no row in the query result get 0, so the list has no gaps.
        while (today.isBefore(endDate)) {

            BookingPerDay add = new BookingPerDay();
            Long total = totalsByDate.get(today);
            if (total == null) {
                total = 0L;
            }
            add.setStartDate(today);
            add.setTotalBookings(total);
            result.add(add);

            today = today.plusDays(1);

        }

        return result;
    }

    /**
     * Next receipt number: the number on the user group's most recently created receipt plus one,
     * so after saveReceiptNumber(500) stores 499 this returns 500. The newest by creation time is
     * used, not the highest number, and any query failure, including there being no receipt at
     * all, gives 1.
     */
    @Transactional
    public Long getReceiptNumber() {
        Long maxReceiptNumber = 0L;
        try {
            maxReceiptNumber = (Long) entityManager.createQuery("select r.receiptNumber from CustomerReceipt r " +
                    " where r.userGroup = :userGroup " +
                    " order by r.created desc")
                    .setParameter("userGroup", userGroupId)
                    .setMaxResults(1)
                    .getSingleResult();
        } catch (Exception e) {

        }

        if (maxReceiptNumber == null) {
            maxReceiptNumber = 0L;
        }
        return maxReceiptNumber + 1;
    }

    /**
     * Last word of a name with exactly two whitespace-separated words, so "Alpha Beta" gives
     * "Beta". One word or three give an empty string, and so does " Alpha Beta", because the
     * leading space produces an empty first token.
     */
    private String lastNameFromString(String teacher) {
        String[] strings = teacher.split("\\s+");
        if (strings != null && strings.length == 2) {
            return strings[1];
        }
        return "";
    }

    /**
     * First word of a two-word name under the same rule, so "Alpha Beta" gives "Alpha".
     */
    private String firstNameFromString(String teacher) {
        String[] strings = teacher.split("\\s+");
        if (strings != null && strings.length == 2) {
            return strings[0];
        }
        return "";
    }

    /**
     * Replaces the user group id that this component's queries are filtered by.
     */
    @Transactional
    public void setUserGroupId(Long id) {
        this.userGroupId = id;
    }

    @Transactional
    public Long getBrowserSessionId() {
        return browserSessionId;
    }

    /**
     * Adds a customer to this entry's group or, for a repeating series, to the group of every
     * series entry dated on or after this entry. An entry without a group is first converted: a
     * new CustomerGroup takes the entry and its single customer on both sides, and the entry's
     * customer field is cleared. A customer already in a group is not added again.
     */
    @Transactional
    public String addCustomerToCustomerBookingGroupAndAllFuture(Long customerBookingId, Long customerId) {
        CustomerBooking customerBooking = entityManager.find(CustomerBooking.class, customerBookingId);
        LocalDate startDate = customerBooking.getBooking().getStartDate();

        Customer customer = entityManager.find(Customer.class, customerId);


        if (customerBooking.getRepeating() == null) {
            CustomerGroup cg = customerBooking.getCustomerGroup();
            if (cg == null) {
                cg = new CustomerGroup();
                cg.getCustomerBooking().add(customerBooking);
                customerBooking.setCustomerGroup(cg);
                if (customerBooking.getCustomer() != null) {
                    Customer customerInBooking = customerBooking.getCustomer();
                    cg.getGroupCustomer().add(customerInBooking);
                    customerInBooking.getCustomerGroups().add(cg);
                    customerBooking.setCustomer(null);
                    entityManager.persist(customerInBooking);
                }
            }
            if (!cg.getGroupCustomer().contains(customer)) {
                cg.getGroupCustomer().add(customer);
                customer.getCustomerGroups().add(cg);
            }
            entityManager.persist(cg);
            entityManager.persist(customerBooking);
        } else {
            Repeating repeating = customerBooking.getRepeating();
            for (CustomerBooking cb : repeating.getCustomerBooking()) {
                // isAfter or isEqual includes this entry's own date, while earlier sessions of the
                // series keep their groups unchanged.
                if (cb.getBooking().getStartDate().isAfter(startDate) || cb.getBooking().getStartDate().isEqual(startDate)) {
                    CustomerGroup cg = cb.getCustomerGroup();
                    if (cg == null) {
                        cg = new CustomerGroup();
                        cg.getCustomerBooking().add(cb);
                        cb.setCustomerGroup(cg);
                        if (cb.getCustomer() != null) {
                            Customer customerInBooking = cb.getCustomer();
                            cg.getGroupCustomer().add(customerInBooking);
                            customerInBooking.getCustomerGroups().add(cg);
                            cb.setCustomer(null);
                            entityManager.persist(customerInBooking);
                        }
                    }
                    if (!cg.getGroupCustomer().contains(customer)) {
                        cg.getGroupCustomer().add(customer);
                        customer.getCustomerGroups().add(cg);
                    }
                    entityManager.persist(cg);
                }
                entityManager.persist(cb);
            }
        }
        entityManager.persist(customer);
        entityManager.flush();
        return "ok";
    }


    /**
     * Adds a customer to an entry's group and flushes at once.
     */
    @Transactional
    public String addCustomerToBookingsGroup(Long customerBookingId, Long customerId) {
        return addCustomerToBookingsGroupImpl(customerBookingId, customerId, true);
    }

    /**
     * Adds the customer to the entry's group, creating the group from the entry's current customer
     * when there is none, and raises changeCounter, a null counter becoming 1. With flush false
     * the writes wait for a later flush; addStudentsToClasses uses that to flush once after many
     * additions.
     */
    @Transactional
    public String addCustomerToBookingsGroupImpl(Long customerBookingId, Long customerId, Boolean flush) {
        CustomerBooking customerBooking = entityManager.find(CustomerBooking.class, customerBookingId);
        Customer customer = entityManager.find(Customer.class, customerId);
        CustomerGroup customerGroup = customerBooking.getCustomerGroup();
        if (customerGroup == null) {
            Customer existingCustomer = customerBooking.getCustomer();
            customerBooking.setCustomer(null);
            customerGroup = new CustomerGroup();
            customerBooking.setCustomerGroup(customerGroup);

            customerGroup.getCustomerBooking().add(customerBooking);

            if (existingCustomer != null) {
                customerGroup.getGroupCustomer().add(existingCustomer);
                existingCustomer.getCustomerGroups().add(customerGroup);
                entityManager.persist(existingCustomer);
            }
            customerGroup.getGroupCustomer().add(customer);
            customer.getCustomerGroups().add(customerGroup);

        }
        if (customerGroup != null) {

            customerGroup.getGroupCustomer().add(customer);
            customer.getCustomerGroups().add(customerGroup);
            entityManager.persist(customerGroup);
            entityManager.persist(customer);

            if (customerBooking.getChangeCounter() == null)
                customerBooking.setChangeCounter(1L);
            else
                customerBooking.setChangeCounter(customerBooking.getChangeCounter()+1);

            entityManager.persist(customerBooking);
            if (flush)
                entityManager.flush();
        }
        return "ok";
    }


    /**
     * Takes the customer out of this entry's group on both sides; nothing happens when the entry
     * has no group or the customer is not in it, and only a removal is followed by a flush. A
     * group left empty is kept.
     */
    @Transactional
    public String removeCustomerFromBookingGroup(Long customerBookingId, Long customerId) {
        CustomerBooking customerBooking = entityManager.find(CustomerBooking.class, customerBookingId);
        Customer customer = entityManager.find(Customer.class, customerId);
        CustomerGroup customerGroup = customerBooking.getCustomerGroup();
        if (customerGroup != null) {
            if (customerGroup.getGroupCustomer().contains(customer)) {

                customerGroup.getGroupCustomer().remove(customer);
                customer.getCustomerGroups().remove(customerGroup);
                entityManager.persist(customerGroup);
                entityManager.persist(customer);
                entityManager.flush();
            }
        }

        return "ok";
    }


    /**
     * Removes the customer from the group member set of every series entry dated on or after this
     * entry. An entry outside a series returns ok without any change, even to its own group.
     */
    @Transactional
    public String removeCustomerFromBookingGroupIncludeAllFuture(Long customerBookingId, Long customerId) {
        Customer customer = entityManager.find(Customer.class, customerId);
        CustomerBooking customerBooking = entityManager.find(CustomerBooking.class, customerBookingId);

        LocalDate startDate = customerBooking.getBooking().getStartDate();
        Repeating repeating = customerBooking.getRepeating();
        if (repeating == null)
            return "ok";

        Set<CustomerBooking> repeatingCustomerBooking = repeating.getCustomerBooking();

        for (CustomerBooking cb : repeatingCustomerBooking) {
            if (cb.getBooking().getStartDate().isAfter(startDate) ||
                    cb.getBooking().getStartDate().isEqual(startDate)) {
                CustomerGroup cg = cb.getCustomerGroup();
                if (cg != null && cg.getGroupCustomer().contains(customer)) {
                    cg.getGroupCustomer().remove(customer);
                    entityManager.persist(cg);
                }
            }
        }
        entityManager.persist(customer);
        entityManager.flush();
        return "ok";
    }


    /**
     * Records whether one member of a group entry attended: every existing record for that
     * customer and entry is set to AttendedBooking or DidNotAttendBooking; otherwise a new record
     * is created and attached to the entry's CustomerBookingAttendance, which is created as well
     * when missing. An entry that is not a group booking returns ok unchanged.
     */
    @Transactional
    public String saveCustomerGroupAttendance(Long customerBookingId, Long customerId, Boolean attendance) {
        CustomerBooking customerBooking = entityManager.find(CustomerBooking.class, customerBookingId);
        if (customerBooking.getCustomerGroup() == null)
            return "ok";
        CustomerGroup customerGroup = customerBooking.getCustomerGroup();
        Customer customer = entityManager.find(Customer.class, customerId);


        List<CustomerAttendance> customerAttendanceList =
                entityManager.createQuery("select c from CustomerAttendance c  left join c.customer cus where cus.id" +
                        " = :customer  and c.customerBookingAttendance.customerBooking.id = :customerBooking")
                        .setParameter("customerBooking", customerBookingId)
                        .setParameter("customer", customerId)
                        .getResultList();

        if (customerAttendanceList != null && customerAttendanceList.size() != 0) {
            for (CustomerAttendance customerAttendance : customerAttendanceList) {
                if (attendance) {
                    customerAttendance.setCustomerAttendanceState(CustomerAttendanceState.AttendedBooking);
                } else {
                    customerAttendance.setCustomerAttendanceState(CustomerAttendanceState.DidNotAttendBooking);
                }
                entityManager.persist(customerAttendance);
            }

        } else {

            CustomerAttendance customerAttendance = new CustomerAttendance();
            customerAttendance.setCustomer(customer);
            if (attendance) {
                customerAttendance.setCustomerAttendanceState(CustomerAttendanceState.AttendedBooking);
            } else {
                customerAttendance.setCustomerAttendanceState(CustomerAttendanceState.DidNotAttendBooking);
            }
            CustomerBookingAttendance customerBookingAttendance = customerBooking.getCustomerBookingAttendance();
            if (customerBookingAttendance == null) {
                customerBookingAttendance =
                        new CustomerBookingAttendance();
                customerBookingAttendance.getCustomerAttendance().add(customerAttendance);
                customerAttendance.setCustomerBookingAttendance(customerBookingAttendance);
                customerBookingAttendance.setCustomerBooking(customerBooking);

                customerBooking.setCustomerBookingAttendance(customerBookingAttendance);
            } else {
                customerBookingAttendance.getCustomerAttendance().add(customerAttendance);
            }
            customerBookingAttendance.getCustomerAttendance().add(customerAttendance);
            customerAttendance.setCustomerBookingAttendance(customerBookingAttendance);
            entityManager.persist(customerAttendance);
            entityManager.persist(customerBookingAttendance);
            entityManager.persist(customerBooking);
        }

        entityManager.flush();
        return "ok";
    }


    /**
     * Stores a payment and its items; with a customer id above 0 the payment is first linked to
     * that customer in both directions. Items are persisted one by one after the payment.
     */
    @Transactional
    public String saveFinancialPaymentFromCustomer(FinancialPaymentFromCustomer paymentFromCustomer) {

        if (paymentFromCustomer.getCustomerId() > 0) {
            Customer customer = entityManager.find(Customer.class, paymentFromCustomer.getCustomerId());
            paymentFromCustomer.setCustomer(customer);
            customer.getFinancialPaymentFromCustomer().add(paymentFromCustomer);
            entityManager.persist(customer);
        }

        entityManager.persist(paymentFromCustomer);

        Collection<FinancialPaymentItem> items = paymentFromCustomer.getPaymentItem();
        for (FinancialPaymentItem item : items) {
            entityManager.persist(item);
        }
        entityManager.flush();
        return "ok";
    }


    /**
     * Lists one ClassTreatmentDto per entry that has a class, first the customer's single entries
     * and then the group entries the customer belongs to. Neither query filters by user group, and
     * nothing is merged, so a class booked weekly appears once per session.
     */
    @Transactional
    public List<ClassTreatmentDto> getCustomersClasses(Long customerId) {
        LocalDate now = new LocalDate();
        LocalDate lastMonth = now.minusMonths(2);

        List<ClassTreatmentDto> result = new LinkedList<ClassTreatmentDto>();
        Set<ClassTreatment> resultSet = new HashSet();
        List<CustomerBooking> customerBookings1 =
                entityManager.createQuery("select c from CustomerBooking c  where c.customer is not null and c.customer.id = :customerId")
                        .setParameter("customerId", customerId)

                        .getResultList();
        if (customerBookings1 != null)
            for (CustomerBooking customerBooking : customerBookings1)
                if (customerBooking.getClassTreatment() != null) {
                    ClassTreatmentDto add = new ClassTreatmentDto();
                    add.setId(customerBooking.getClassTreatment().getId());
                    add.setClassCode(customerBooking.getClassCode());
                    add.setClassTreatmentName(customerBooking.getClassTreatment().getClassTreatmentName());
                    add.setCourseCode(customerBooking.getClassTreatment().getCourseCode());
                    result.add(add);
                }


        List<CustomerBooking> customerBookings2 =
                entityManager.createQuery("select c from CustomerBooking c  left join fetch c.customerGroup cg left join c.customerGroup.groupCustomer gc  where c.customerGroup is not null and  gc is not null and  gc.id = :customerId")

                        .setParameter("customerId", customerId)
                        .getResultList();


        if (customerBookings2 != null)
            for (CustomerBooking customerBooking : customerBookings2)
                if (customerBooking.getClassTreatment() != null) {
                    ClassTreatmentDto add = new ClassTreatmentDto();
                    add.setId(customerBooking.getClassTreatment().getId());
                    add.setClassCode(customerBooking.getClassCode());
                    add.setClassTreatmentName(customerBooking.getClassTreatment().getClassTreatmentName());
                    add.setCourseCode(customerBooking.getClassTreatment().getCourseCode());
                    result.add(add);
                }

        return result;
    }


    /**
     * Summarizes one repeating series over its entries that are not struck out: date range,
     * teachers, classes, resources and times as joined text, group size and attendance ranges and
     * averages, notes, movements, an attendance grid per customer and date, and expected and paid
     * income. numberOfBookings counts every entry of the series, struck out or not, while all
     * other figures use the filtered set. An unknown id returns an empty DTO.
     */
    @Transactional
    public BookingClassSummaryDto getClassSummary(Long repeatingId) {
        BookingClassSummaryDto result = new BookingClassSummaryDto();
        Repeating repeating = entityManager.find(Repeating.class, repeatingId);

        if (repeating == null)
            return result;

        Set<Customer> customers = new HashSet<Customer>();
        // Entries keyed by start date in ascending order, which orders the columns of the
        // attendance grid; if two entries share a date, only the last one put is kept.
        TreeMap<LocalDate, CustomerBooking> customerBookingsByDate = new TreeMap();

        // Holds "customerBookingId:customerId" for every AttendedBooking record, so each grid cell
        // is a single set lookup.
        HashSet<String> hashSetCustomerBookingIdAndCustomerIdForAttendance = new HashSet();


        Set<Staff> teachers = new HashSet<Staff>();
        Set<ClassTreatment> classTreatments = new HashSet<ClassTreatment>();
        Set<BookingResource> bookingResources = new HashSet<BookingResource>();
        Set<LocalTime> bookingTimes = new HashSet<LocalTime>();


        Long numberOfBookings = new Long(repeating.getCustomerBooking().size());
        int minGroupSize = -1;
        int maxGroupSize = -1;

        int sumGroupSize = 0;

        double averageGroupSize = -1;

        int minAttendance = -1;
        int maxAttendance = -1;
        int totalAttendance = 0;

        double averageAttendance = -1;

        BigDecimal totalCustomerPayments = new BigDecimal(0);

        BigDecimal totalCustomerPaymentsPaid = new BigDecimal(0);

        BigDecimal totalCustomerPaymentsUnpaid = new BigDecimal(0);

        int totalCustomersInBookings = 0;
        BigDecimal totalCustomersPaidAmount = new BigDecimal(0);

        BigDecimal pricePerStudentPerClass = new BigDecimal(0);

        BigDecimal totalIncomeFromStudentPaymentsExpected = new BigDecimal(0);
        BigDecimal totalIncomeFromStudentPaymentsPaid = new BigDecimal(0);

        Set<FinancialPaymentFromCustomer> financialPayments = new HashSet<FinancialPaymentFromCustomer>();


        LocalDate startDate = null;
        LocalDate endDate = null;

        List<BookingClassSummaryNoteDto> notes = new LinkedList();

        Set<CustomerBooking> customerBookings = removeStrikeouts(repeating.getCustomerBooking());

        for (CustomerBooking customerBooking : customerBookings) {

            String note = customerBooking.getBookingNote();
            if (note != null && note.length() > 0) {
                BookingClassSummaryNoteDto add = new BookingClassSummaryNoteDto();
                add.setStartDate(customerBooking.getBooking().getStartDate());
                add.setNote(note);
                notes.add(add);
            }

            customerBookingsByDate.put(customerBooking.getBooking().getStartDate(), customerBooking);


            result.getCustomerMovementSet().addAll(loadCustomerMovements(customerBooking.getCustomerMovementFrom()));
            result.getCustomerMovementSet().addAll(loadCustomerMovements(customerBooking.getCustomerMovementTo()));

            if (startDate == null) {
                startDate = customerBooking.getBooking().getStartDate();
                endDate = customerBooking.getBooking().getStartDate();
            } else {
                if (customerBooking.getBooking().getStartDate().isBefore(startDate)) {
                    startDate = new LocalDate(customerBooking.getBooking().getStartDate());
                }

                if (customerBooking.getBooking().getStartDate().isAfter(endDate)) {
                    endDate = new LocalDate(customerBooking.getBooking().getStartDate());
                }
            }

            if (customerBooking.getStaffTeacher() != null) {
                teachers.add(customerBooking.getStaffTeacher());
            }

            if (customerBooking.getClassTreatment() != null) {
                classTreatments.add(customerBooking.getClassTreatment());
            }

            if (customerBooking.getBooking().getBookingResource() != null) {
                bookingResources.add(customerBooking.getBooking().getBookingResource());
            }


            bookingTimes.add(customerBooking.getBooking().getStartTime());

            int groupSize = 0;

            // A group's size is its member count, a single-customer entry counts 1 and an entry
            // with neither counts 0. Example: entries of sizes 3, 5 and 4 give min 3, max 5, sum
            // 12 and, over three entries, an average of 4.0.
            if (customerBooking.getCustomerGroup() != null) {
                CustomerGroup group = customerBooking.getCustomerGroup();

                groupSize = group.getGroupCustomer().size();
                customers.addAll(group.getGroupCustomer());
            } else if (customerBooking.getCustomer() != null) {
                customers.add(customerBooking.getCustomer());
                groupSize = 1;
            }
            sumGroupSize += groupSize;

            // A value of −1 means nothing has been seen yet, so the first entry seeds both minimum
            // and maximum.
            if (minGroupSize < 0) {
                minGroupSize = groupSize;
                maxGroupSize = groupSize;
            } else {
                if (groupSize < minGroupSize) {
                    minGroupSize = groupSize;
                }
                if (groupSize > maxGroupSize) {
                    maxGroupSize = groupSize;
                }
            }

            totalCustomersInBookings += groupSize;

            int numberAttendedThisBooking = 0;

            // Only entries that have a CustomerBookingAttendance take part in min and max
            // attendance, but totalAttendance adds 0 for the others, so the average still divides
            // by every entry.
            if (customerBooking.getCustomerBookingAttendance() != null) {
                CustomerBookingAttendance attendance = customerBooking.getCustomerBookingAttendance();

                if (attendance != null) {

                    {
                        if (attendance.getCustomerAttendance() != null) {
                            Set<CustomerAttendance> customerAttendances =
                                    attendance.getCustomerAttendance();

                            for (CustomerAttendance customerAttendance : customerAttendances) {
                                if (customerAttendance.getCustomerAttendanceState() == CustomerAttendanceState.AttendedBooking) {
                                    hashSetCustomerBookingIdAndCustomerIdForAttendance.add("" + customerBooking.getId() + ":" + customerAttendance.getCustomer().getId());
                                    numberAttendedThisBooking++;
                                }
                                // Payments are collected in a set, so a payment shared by several
                                // attendance records, as markCustomerInvoiceAsPaid and
                                // payReceiptNumberImpl create, is added to the paid total once.
                                FinancialPaymentFromCustomer payment = customerAttendance.getCustomerPayment();
                                if (payment != null) {
                                    financialPayments.add(payment);
                                }
                            }
                        }
                        if (minAttendance < 0) {
                            minAttendance = numberAttendedThisBooking;
                            maxAttendance = numberAttendedThisBooking;
                        } else {
                            if (numberAttendedThisBooking < minAttendance) {
                                minAttendance = numberAttendedThisBooking;
                            }
                            if (numberAttendedThisBooking > maxAttendance) {
                                maxAttendance = numberAttendedThisBooking;
                            }
                        }
                    }
                }
            }

            totalAttendance += numberAttendedThisBooking;

            // The first price found is used as the price per student per class
            FinancialCustomerBookingPrice price = customerBooking.getFinancialCustomerBookingPrice();
            // The price is taken while pricePerStudentPerClass is null or zero, so the first
            // non-zero price found is kept; customerBookings is a HashSet, so first means
            // iteration order, not date order.
            if (price != null && (pricePerStudentPerClass == null || pricePerStudentPerClass.signum() == 0)) {
                pricePerStudentPerClass = price.getEachCustomerAmount();
            }

        }

        result.setBookingNotes(notes);

        LinkedList<CustomerAttendanceDto> customerAttendanceList = new LinkedList();
        // One row per customer seen in any entry, with one cell per date of
        // customerBookingsByDate, marked attended when its key is in the attendance set;
        // memberOfBooking is false in every cell.
        for (Customer customer : customers) {

            CustomerAttendanceDto attendanceDto = new CustomerAttendanceDto();
            CustomerDto customerDto = toDto(customer);
            attendanceDto.setCustomerDto(customerDto);

            LinkedList<CustomerAttendanceStateDto> orderedAttendance = new LinkedList<CustomerAttendanceStateDto>();

            for (Map.Entry<LocalDate, CustomerBooking> localDateCustomerBookingEntry : customerBookingsByDate.entrySet()) {

                Boolean attended = false;
                String key = "" + localDateCustomerBookingEntry.getValue().getId() + ":" + customer.getId();

                if (hashSetCustomerBookingIdAndCustomerIdForAttendance.contains(key)) {
                    attended = true;
                }

                CustomerAttendanceStateDto stateDto = new CustomerAttendanceStateDto();
                stateDto.setAttendance(attended);
                stateDto.setMemberOfBooking(false);
                stateDto.setStartDate(localDateCustomerBookingEntry.getValue().getBooking().getStartDate());

                stateDto.setId(customer.getId());
                orderedAttendance.add(stateDto);
            }

            attendanceDto.setAttendance(orderedAttendance);
            attendanceDto.setId(customer.getId());
            customerAttendanceList.add(attendanceDto);
        }

        result.setCustomerAttendance(customerAttendanceList);


        // Expected income is the price per student times all customers across entries: 150 per
        // student with groups of 3, 5 and 4 gives 150 × 12 = 1800.
        if (pricePerStudentPerClass != null)
            totalIncomeFromStudentPaymentsExpected =
                    pricePerStudentPerClass.multiply(new BigDecimal(totalCustomersInBookings));

        for (FinancialPaymentFromCustomer financialPayment : financialPayments) {
            totalIncomeFromStudentPaymentsPaid = totalIncomeFromStudentPaymentsPaid.add(financialPayment.getAmount());

        }

        // Averages divide by the number of entries that are not struck out; with none, 0 / 0 in
        // double arithmetic gives NaN. averageAttendance is then set to −1 when no entry had
        // attendance records.
        averageGroupSize = (double) sumGroupSize / customerBookings.size();
        averageAttendance = (double) totalAttendance / customerBookings.size();
        if (minAttendance < 0) {
            averageAttendance = -1;

        }
        result.setBookingResource(createBookingResource(bookingResources));
        result.setBookingTime(createBookingTime(bookingTimes));
        result.setClassTreatment(createClassTreatments(classTreatments));
        result.setClassCode(createClassCodes(customerBookings));
        result.setCourseCode(createCourseCodes(classTreatments));
        result.setStaff(createStaff(teachers));

        result.setStartDate(startDate);
        result.setEndDate(endDate);
        result.setMinAttendance(new Long(minAttendance));
        result.setMaxAttendance(new Long(maxAttendance));
        result.setAverageAttendance(averageAttendance);
        result.setMinGroupSize(new Long(minGroupSize));
        result.setMaxGroupSize(new Long(maxGroupSize));
        result.setAverageGroupSize(averageGroupSize);
        result.setNumberOfBookings(numberOfBookings);
        result.setPricePerStudentPerClass(pricePerStudentPerClass);
        result.setTotalCustomerPayments(totalCustomerPayments);
        result.setTotalCustomerPaymentsPaid(totalCustomerPaymentsPaid);
        result.setTotalCustomerPaymentsUnpaid(totalCustomerPaymentsUnpaid);
        result.setTotalCustomersInBookings(new Long(totalCustomersInBookings));
        result.setTotalCustomersPaidAmount(totalCustomersPaidAmount);
        result.setTotalIncomeFromStudentPaymentsExpected(totalIncomeFromStudentPaymentsExpected);
        result.setTotalIncomeFromStudentPaymentsPaid(totalIncomeFromStudentPaymentsPaid);
        return result;
    }


    /**
     * Copies the customer's display fields into a DTO; customerNumber goes into customerCode.
     */
    @Transactional
    private CustomerDto toDto(Customer customer) {
        CustomerDto result = new CustomerDto();
        result.setChineseName(customer.getChineseName());
        result.setCustomerCode(customer.getCustomerNumber());
        result.setEnglishName(customer.getEnglishName());
        result.setEmailAddress(customer.getEmailAddress());
        result.setFirstName(customer.getFirstName());
        result.setLastName(customer.getLastName());
        result.setPhonePrimary(customer.getPhonePrimary());
        result.setId(customer.getId());
        return result;
    }


    // Touches the lazy associations of each movement so they are loaded
    @Transactional
    private Set<CustomerMovement> loadCustomerMovements(Set<CustomerMovement> customerMovements) {
        Set<CustomerMovement> results = new HashSet();
        if (customerMovements != null)
            for (CustomerMovement customerMovement : customerMovements) {
                loadCustomerBookings(customerMovement.getMovedToCustomerBooking());
                loadCustomerBookings(customerMovement.getRemovedFromCustomerBooking());
                loadCustomers(customerMovement.getCustomer());
                results.add(customerMovement);
            }
        return results;
    }

    @Transactional
    private void loadCustomers(Set<Customer> customers) {
        if (customers != null)
            for (Customer customer : customers) {
                System.out.println(customer.getId());
            }
    }

    @Transactional
    private void loadCustomerBookings(Set<CustomerBooking> bookings) {
        if (bookings != null)
            for (CustomerBooking customerBooking : bookings) {
                System.out.println(customerBooking.getId());
                System.out.println(customerBooking.getBooking().getStartDate());
            }
    }

    /**
     * Returns a new set without the struck-out entries; a null input is returned as null.
     */
    @Transactional
    private Set<CustomerBooking> removeStrikeouts(Set<CustomerBooking> customerBooking) {
        Set<CustomerBooking> result = new HashSet();
        if (customerBooking == null)
            return customerBooking;
        for (CustomerBooking booking : customerBooking) {
            if (booking.getStrikeout() == null)
                result.add(booking);
        }

        return result;
    }

    /**
     * Distinct non-null class codes joined with appendStr; they come from a HashSet, so the joined
     * text is not sorted.
     */
    @Transactional
    private String createClassCodes(Set<CustomerBooking> customerBookings) {
        Set< String > result = new HashSet< String >();
        for (CustomerBooking customerBooking : customerBookings ) {
            if (customerBooking.getClassCode() != null) {
                result.add(customerBooking.getClassCode());
            }
        }

        StringBuilder strResult = new StringBuilder();

        for (String s : result ) {
            strResult = appendStr(strResult, s);
        }

        return strResult.toString();
    }


    @Transactional
    private String createCourseCodes(Set<ClassTreatment> classTreatments) {
        if (classTreatments == null) {
            return "";
        }
        if (classTreatments.size() == 0) {
            return "";
        }

        StringBuilder result = new StringBuilder();

        for (ClassTreatment classTreatment : classTreatments ) {
            result = appendStr(result, classTreatment.getCourseCode());
        }

        return result.toString();
    }


    @Transactional
    private String createStaff(Set<Staff> teachers) {
        if (teachers == null) {
            return "";
        }
        if (teachers.size() == 0) {
            return "";
        }

        StringBuilder result = new StringBuilder();

        for (Staff teacher : teachers ) {
            result = appendStr(result, teacher.getFirstLastName());
        }

        return result.toString();
    }


    @Transactional
    private String createClassTreatments(Set<ClassTreatment> classTreatments) {
        if (classTreatments == null) {
            return "";
        }
        if (classTreatments.size() == 0) {
            return "";
        }

        StringBuilder result = new StringBuilder();

        for (ClassTreatment classTreatment : classTreatments ) {
            result = appendStr(result, classTreatment.getClassTreatmentName());
        }

        return result.toString();
    }


    @Transactional
    private String createBookingTime(Set<LocalTime> bookingTimes) {
        if (bookingTimes == null) {
            return "";
        }
        if (bookingTimes.size() == 0) {
            return "";
        }

        StringBuilder result = new StringBuilder();

        for (LocalTime bookingTime : bookingTimes ) {
            // Times are written in the h:mm a pattern, so 17:30 becomes 5:30 followed by the
            // afternoon marker of the default locale.
            result = appendStr(result, bookingTime.toString("h:mm a"));
        }

        return result.toString();
    }


    @Transactional
    private String createBookingResource(Set<BookingResource> bookingResources) {
        if (bookingResources == null) {
            return "";
        }
        if (bookingResources.size() == 0) {
            return "";
        }

        StringBuilder result = new StringBuilder();

        for (BookingResource bookingResource : bookingResources ) {
            result = appendStr(result, bookingResource.getBookingResource());
        }

        return result.toString();
    }


    /**
     * Joins with a space before the comma, so A, B and C become "A ,B ,C"; a null value is
     * appended as the text null.
     */
    @Transactional
    private StringBuilder appendStr(StringBuilder builder, String append) {
        if (builder.length() == 0) {
            builder.append(append);
        } else {
            builder.append(" ,");
            builder.append(append);
        }
        return builder;
    }


    /**
     * Collects every active (order 0) entry of the user group for the customer, group entries
     * first and then single-customer entries, each part ordered by start date. The receipt fetch
     * join repeats an entry once per receipt, so ids already seen are skipped; each part keeps its
     * own id set.
     */
    @Transactional
    public List<CustomerClassForPaymentDto> getAllClassesOfCustomerForPaymentIncludeAll(Long customerId, LocalDate today) {

        List<CustomerClassForPaymentDto> resultBeforeSort = new LinkedList<CustomerClassForPaymentDto>();

        List<CustomerBooking> customerBookings = null;

        Query query = entityManager.createQuery("select c from CustomerBooking c left join fetch c.customerReceipts receipt left join c.booking b " +
                                            " left join fetch c.customerGroup cg left join c.customerGroup.groupCustomer gc " +
                                            " where " +
                                            " c.bookingOrder = 0 and " +
                                            " c.userGroup = :userGroup and " +
                                            " c.customerGroup is not null and " +
                                            " gc is not null and " +
                                            " gc.id = :customerId " +
                                            " order by b.startDate");



        query.setParameter("customerId", customerId);
        query.setParameter("userGroup", userGroupId);

        customerBookings = (List<CustomerBooking>)query.getResultList();

        HashSet<Long> customerBookingIds = new HashSet<Long>();

        if (customerBookings != null) {
            for (CustomerBooking customerBooking : customerBookings) {
                if (!customerBookingIds.contains(customerBooking.getId())) {
                    resultBeforeSort.add(toDto(customerBooking, 0l, customerId));
                    customerBookingIds.add(customerBooking.getId());
                }
            }
        }


        List<CustomerBooking> customerBookings2 = null;

        Query query2 = entityManager.createQuery("select c from CustomerBooking c left join fetch c.customerReceipts receipt left join c.booking b " +
                                            " left join fetch c.customer cus " +
                                            " where " +
                                            " c.bookingOrder = 0 and " +
                                            " c.userGroup = :userGroup and " +
                                            " cus is not null and " +
                                            " cus.id = :customerId " +
                                            " order by b.startDate");

        query2.setParameter("customerId", customerId);
        query2.setParameter("userGroup", userGroupId);

        customerBookings2 = (List<CustomerBooking>)query2.getResultList();

        HashSet<Long> customerBookingIds2 = new HashSet<Long>();

        if (customerBookings2 != null) {
            for (CustomerBooking customerBooking : customerBookings2) {
                if (!customerBookingIds2.contains(customerBooking.getId())) {
                    resultBeforeSort.add(toDto(customerBooking, 0l, customerId));
                    customerBookingIds2.add(customerBooking.getId());
                }
            }
        }

        return resultBeforeSort;
    }


    /**
     * Lists the customer's active entries for the given classes within the months chosen by the
     * flags, single-customer entries first and group entries second. An empty class set returns an
     * empty list before any query. Ids are not de-duplicated here, so an entry fetched with
     * several receipts appears once per receipt row.
     */
    @Transactional
    public List<CustomerClassForPaymentDto> getAllClassesOfCustomerForPayment(Long customerId, Set<ClassTreatmentDto> classTreatmentDtos,
                Boolean one, Boolean two, Boolean three, Boolean four, Boolean five,
                Boolean past1, Boolean past2, Boolean past3, LocalDate today) {
        if (classTreatmentDtos.size() == 0 ) {
            return new LinkedList<CustomerClassForPaymentDto>();
        }

        HashSet<Long> classTreatmentIds = new HashSet<Long>();

        for (ClassTreatmentDto classTreatmentDto : classTreatmentDtos) {
            classTreatmentIds.add(classTreatmentDto.getId());
        }

        List<CustomerClassForPaymentDto> resultBeforeSort = new LinkedList<CustomerClassForPaymentDto>();

        List<CustomerBooking> customerBookings1 = null;

        Query query = entityManager.createQuery("select c from CustomerBooking c left join fetch c.customerReceipts receipt left join c.booking b left join c.customer cus " +
                                            " where " +
                                            " c.bookingOrder = 0 and " +
                                            " c.userGroup = :userGroup and " +
                                            " cus is not null and " +
                                            " cus.id = :customerId and " +
                                            " c.classTreatment.id in (:classTreatmentIds)" +
                additional(one, two, three, four, five, past1, past2, past3, today));

        query.setParameter("customerId", customerId);
        query.setParameter("classTreatmentIds", classTreatmentIds);
        query.setParameter("userGroup", userGroupId);
        additionalQuery(query, one, two, three, four, five, past1, past2, past3, today);

        customerBookings1 = (List<CustomerBooking>)query.getResultList();

        List<CustomerBooking> customerBookings2 = null;

        Query query2 = entityManager.createQuery("select c from CustomerBooking c left join fetch c.customerReceipts receipt left join c.booking b " +
                                            " left join fetch c.customerGroup cg left join c.customerGroup.groupCustomer gc " +
                                            " where " +
                                            " c.bookingOrder = 0 and " +
                                            " c.userGroup = :userGroup and " +
                                            " c.customerGroup is not null and " +
                                            " gc is not null and " +
                                            " gc.id = :customerId and " +
                                            " c.classTreatment.id in (:classTreatmentIds)" +
                                            additional(one, two, three, four, five, past1, past2, past3, today));

        query2.setParameter("customerId", customerId);
        query2.setParameter("classTreatmentIds", classTreatmentIds);
        query2.setParameter("userGroup", userGroupId);
        additionalQuery(query2, one, two, three, four, five, past1, past2, past3, today);

        customerBookings2 = (List<CustomerBooking>)query2.getResultList();

        if (customerBookings1 != null) {
            for (CustomerBooking customerBooking : customerBookings1 ) {
                resultBeforeSort.add(toDto(customerBooking, 0l, customerId));
            }
        }

        if (customerBookings2 != null) {
            for (CustomerBooking customerBooking : customerBookings2 ) {
                resultBeforeSort.add(toDto(customerBooking, 0l, customerId));
            }
        }

        return resultBeforeSort;
    }


    // Binds the month range parameters used by the filter that additional() builds.
    @Transactional
    private void additionalQuery(Query query, Boolean one, Boolean two, Boolean three, Boolean four, Boolean five,
                        Boolean past1, Boolean past2, Boolean past3, LocalDate today) {
        // start is the first day of today's month: today minus (day of month − 1) days, so the
        // 17th goes back 16 days. Each flag then binds a first and last day: one is the current
        // month, two to five the next four months, past1 to past3 the three months before.
        LocalDate start = today.minusDays(today.dayOfMonth().get() - 1);
        LocalDate startLocal = start.plusMonths(0);
        LocalDate endLocal = startLocal.plusMonths(1).minusDays(1);

        if (one) {
            query.setParameter("oneStart", startLocal);
            query.setParameter("oneEnd", endLocal);
        }

        if (two) {
            query.setParameter("twoStart", startLocal.plusMonths(1));
            query.setParameter("twoEnd", endLocal.plusMonths(1));
        }

        if (three) {
            query.setParameter("threeStart", startLocal.plusMonths(2));
            query.setParameter("threeEnd", endLocal.plusMonths(2));
        }

        if (four) {
            query.setParameter("fourStart", startLocal.plusMonths(3));
            query.setParameter("fourEnd", endLocal.plusMonths(3));
        }

        if (five) {
            query.setParameter("fiveStart", startLocal.plusMonths(4));
            query.setParameter("fiveEnd", endLocal.plusMonths(4));
        }

        if (past1) {
            query.setParameter("past1Start", startLocal.minusMonths(1));
            query.setParameter("past1End", endLocal.minusMonths(1));
        }

        if (past2) {
            query.setParameter("past2Start", startLocal.minusMonths(2));
            query.setParameter("past2End", endLocal.minusMonths(2));
        }

        if (past3) {
            query.setParameter("past3Start", startLocal.minusMonths(3));
            query.setParameter("past3End", endLocal.minusMonths(3));
        }
    }


    // Builds an " and (... or ...)" filter on the booking start date for the selected months.
    @Transactional
    private String additional(Boolean one, Boolean two, Boolean three, Boolean four, Boolean five,
                        Boolean past1, Boolean past2, Boolean past3, LocalDate today) {
        StringBuffer resultBuffer = new StringBuffer();

        if (one) {
            additionalAppend(resultBuffer, "((b.startDate >= :oneStart) and (b.startDate <= :oneEnd))");
        }

        if (two) {
            additionalAppend(resultBuffer, "((b.startDate >= :twoStart) and (b.startDate <= :twoEnd))");
        }

        if (three) {
            additionalAppend(resultBuffer, "((b.startDate >= :threeStart) and (b.startDate <= :threeEnd))");
        }

        if (four) {
            additionalAppend(resultBuffer, "((b.startDate >= :fourStart) and (b.startDate <= :fourEnd))");
        }

        if (five) {
            additionalAppend(resultBuffer, "((b.startDate >= :fiveStart) and (b.startDate <= :fiveEnd))");
        }

        if (past1) {
            additionalAppend(resultBuffer, "((b.startDate >= :past1Start) and (b.startDate <= :past1End))");
        }

        if (past2) {
            additionalAppend(resultBuffer, "((b.startDate >= :past2Start) and (b.startDate <= :past2End))");
        }

        if (past3) {
            additionalAppend(resultBuffer, "((b.startDate >= :past3Start) and (b.startDate <= :past3End))");
        }

        // Example: one and past1 give " and (((b.startDate >= :oneStart) and (b.startDate <=
        // :oneEnd)) or ((b.startDate >= :past1Start) and (b.startDate <= :past1End)))"; with no
        // flag set the result is empty and the date is not filtered at all.
        String result = null;
        if (resultBuffer.length() > 0) {
            result = " and (" + resultBuffer.toString() + ")";
        } else {
            result = resultBuffer.toString();
        }

        return result;
    }


    /**
     * Puts " or " before every window except the first.
     */
    @Transactional
    private void additionalAppend(StringBuffer resultBuffer, String s) {
        if (resultBuffer.length() > 0) {
            resultBuffer.append(" or ");
        }
        resultBuffer.append(s);
    }


    /**
     * Flattens one entry for the payment view; a null entry gives an empty DTO. Receipt number,
     * paid flag and paid date come from the entry's receipts received from customerId, the last
     * matching one in iteration order deciding. A negative customerId, such as the −1 passed by
     * getAllCustomerClassesByCustomerBookingId, skips receipts and leaves those fields unset.
     */
    @Transactional
    private CustomerClassForPaymentDto toDto(CustomerBooking customerBooking, Long lessonNumber, Long customerId) {
        CustomerClassForPaymentDto dto = new CustomerClassForPaymentDto();
        if (customerBooking == null) {
            return dto;
        }

        dto.setId(customerBooking.getId());
        dto.setBookingResource(customerBooking.getBooking().getBookingResource());

        dto.setClassTreatmentDto(toDto(customerBooking.getClassTreatment(), customerBooking.getClassCode()));
        dto.setDurationMinutes(customerBooking.getDurationMinutes());

        dto.setStartTime(customerBooking.getBooking().getStartTime());
        dto.setStartDate(customerBooking.getBooking().getStartDate());

        Boolean attendance = false;
        // getAttendance() is unboxed in this test, so it has to return a non-null value.
        if (customerBooking.getAttendance()) {
            attendance = true;
        }
        dto.setCustomerAttendedBooking(attendance);
        dto.setCustomerBookingId(customerBooking.getId());

        if (customerBooking.getFinancialCustomerBookingPrice() != null) {
            dto.setPriceOfClass(customerBooking.getFinancialCustomerBookingPrice().getEachCustomerAmount());
        }

        dto.setNotes(customerBooking.getBookingNote());
        dto.setBookingResource(customerBooking.getBooking().getBookingResource());
        dto.setReceiptBeenPrinted(false);

        dto.setStrikeout(customerBooking.getStrikeout() != null);
        dto.setStaffDto(toDto(customerBooking.getStaffTeacher()));

        Boolean groupBooking = false;
        if (customerBooking.getCustomerGroup() != null) {
            groupBooking = true;
        }
        dto.setTrueIfGroupBooking(groupBooking);

        Long peopleInGroup = 0l;

        if (groupBooking) {
            Set<Customer> setCustomers = customerBooking.getCustomerGroup().getGroupCustomer();
            if (setCustomers != null) {
                peopleInGroup = new Long(setCustomers.size());
            }
        } else {
            if (customerBooking.getCustomer() != null) {
                peopleInGroup = 1l;
            }
        }

        dto.setTotalPeopleInGroup(peopleInGroup);
        dto.setLessonNumberNOfGroup(lessonNumber);

        if (customerId >= 0) {
            Collection<CustomerReceipt> customerReceipts = customerBooking.getCustomerReceipts();

            for (CustomerReceipt customerReceipt : customerReceipts) {
                if (customerReceipt.getReceivedFromCustomer() != null) {
                    if (customerReceipt.getReceivedFromCustomer().getId().equals(customerId)) {
                        dto.setCustomerReceiptNumber(customerReceipt.getReceiptNumber().toString());
                        dto.setPaid(customerReceipt.getReceiptIsPaid());
                        dto.setDatePaid(customerReceipt.getPaidDate());
                    }
                }
            }
        }

        return dto;
    }


    /**
     * A null staff member maps to null; otherwise id and names are copied.
     */
    @Transactional
    private StaffDto toDto(Staff staffTeacher) {
    if (staffTeacher == null) {
        return null;
    }

    StaffDto result = new StaffDto();
    result.setId(staffTeacher.getId());
    result.setFirstName(staffTeacher.getFirstName());
    result.setLastName(staffTeacher.getLastName());
    return result;
}

    /**
     * A null class maps to null; the class code comes from the entry, since it is passed in
     * separately from the class.
     */
    @Transactional
    private ClassTreatmentDto toDto(ClassTreatment classTreatment, String classCode) {
        if (classTreatment == null) {
            return null;
        }

        ClassTreatmentDto dto = new ClassTreatmentDto();

        dto.setId(classTreatment.getId());
        dto.setClassCode(classCode);

        dto.setClassTreatmentName(classTreatment.getClassTreatmentName());
        dto.setCourseCode(classTreatment.getCourseCode());

        return dto;
    }
	

	
    /**
     * Finds repeating series of the given classes whose date range touches the selected periods,
     * each series at most once, in the order the checks add them. Null or empty class ids give an
     * empty list. allTime, or allPast together with allFuture, returns every series of those
     * classes; allPast adds series starting on or before endDate and allFuture those ending on or
     * after startDate. month1 to month15 are skipped when allFuture is set and past1 to past3 when
     * allPast is set, while month0 is always checked.
     */
    @Transactional
    public List<Repeating> getAllClassesByCourses(
			Set<Long> classTreatmentSet
			, LocalDate startDate, LocalDate endDate
			,Boolean month0,Boolean month1,Boolean month2,Boolean month3,Boolean month4,Boolean month5, Boolean past1,Boolean past2,Boolean past3, Boolean allTime, Boolean allPast, Boolean allFuture, LocalDate todaysDate, Boolean month6, Boolean month7,Boolean month8,Boolean month9, Boolean month10,Boolean month11,Boolean month12, Boolean month13, Boolean month14, Boolean month15) {
        
		Set<Long> repeatingUniqueIds = new HashSet<Long>();
		
        List<Repeating> repeatingsResult = new LinkedList<Repeating>();
        
        if ( classTreatmentSet == null ) {
        	return repeatingsResult;
        } else if ( classTreatmentSet.size() == 0 ) {
        	return repeatingsResult;
        }
        
        
        if ( allTime || (allPast && allFuture) ) {
			this.addRepeatingClasses(null, null, repeatingsResult, classTreatmentSet, repeatingUniqueIds);
    		return repeatingsResult;
        }
        
        if ( allPast ) {
			this.addRepeatingClasses(null, endDate, repeatingsResult, classTreatmentSet, repeatingUniqueIds);
        }
        
        if ( allFuture ) {
			this.addRepeatingClasses(startDate, null, repeatingsResult, classTreatmentSet, repeatingUniqueIds);
        }
        
 
    	// First day of todaysDate's month. Each window runs from the first to the last day of one
    	// month, so month2 covers the whole month two after the current one and past1 the whole
    	// month before it.
    	LocalDate start = todaysDate.minusDays(todaysDate.dayOfMonth().get()-1);
    	
    	if ( month0 ) {
        	LocalDate startLocal = start.plusMonths(0);
        	LocalDate endLocal = startLocal.plusMonths(1).minusDays(1);
    		this.addRepeatingClasses(startLocal, endLocal, repeatingsResult, classTreatmentSet, repeatingUniqueIds);
    	}
    	
    	if ( !allFuture ) {
	    	if ( month1 ) {
	        	LocalDate startLocal = start.plusMonths(1);
	        	LocalDate endLocal = startLocal.plusMonths(1).minusDays(1);
	    		this.addRepeatingClasses(startLocal, endLocal, repeatingsResult, classTreatmentSet, repeatingUniqueIds);
	    	}
	    	if ( month2 ) {
	        	LocalDate startLocal = start.plusMonths(2);
	        	LocalDate endLocal = startLocal.plusMonths(1).minusDays(1);
	    		this.addRepeatingClasses(startLocal, endLocal, repeatingsResult, classTreatmentSet, repeatingUniqueIds);
	    	}
	    	if ( month3 ) {
	        	LocalDate startLocal = start.plusMonths(3);
	        	LocalDate endLocal = startLocal.plusMonths(1).minusDays(1);
	    		this.addRepeatingClasses(startLocal, endLocal, repeatingsResult, classTreatmentSet, repeatingUniqueIds);
	    	}
	    	if ( month4 ) {
	        	LocalDate startLocal = start.plusMonths(4);
	        	LocalDate endLocal = startLocal.plusMonths(1).minusDays(1);
	    		this.addRepeatingClasses(startLocal, endLocal, repeatingsResult, classTreatmentSet, repeatingUniqueIds);
	    	}
	    	if ( month5 ) {
	        	LocalDate startLocal = start.plusMonths(5);
	        	LocalDate endLocal = startLocal.plusMonths(1).minusDays(1);
	    		this.addRepeatingClasses(startLocal, endLocal, repeatingsResult, classTreatmentSet, repeatingUniqueIds);
	    	}
	    	if ( month6 ) {
	        	LocalDate startLocal = start.plusMonths(6);
	        	LocalDate endLocal = startLocal.plusMonths(1).minusDays(1);
	    		this.addRepeatingClasses(startLocal, endLocal, repeatingsResult, classTreatmentSet, repeatingUniqueIds);
	    	}
	    	if ( month7 ) {
	        	LocalDate startLocal = start.plusMonths(7);
	        	LocalDate endLocal = startLocal.plusMonths(1).minusDays(1);
	    		this.addRepeatingClasses(startLocal, endLocal, repeatingsResult, classTreatmentSet, repeatingUniqueIds);
	    	}
	    	if ( month8 ) {
	        	LocalDate startLocal = start.plusMonths(8);
	        	LocalDate endLocal = startLocal.plusMonths(1).minusDays(1);
	    		this.addRepeatingClasses(startLocal, endLocal, repeatingsResult, classTreatmentSet, repeatingUniqueIds);
	    	}
	    	if ( month9 ) {
	        	LocalDate startLocal = start.plusMonths(9);
	        	LocalDate endLocal = startLocal.plusMonths(1).minusDays(1);
	    		this.addRepeatingClasses(startLocal, endLocal, repeatingsResult, classTreatmentSet, repeatingUniqueIds);
	    	}
	    	if ( month10 ) {
	        	LocalDate startLocal = start.plusMonths(10);
	        	LocalDate endLocal = startLocal.plusMonths(1).minusDays(1);
	    		this.addRepeatingClasses(startLocal, endLocal, repeatingsResult, classTreatmentSet, repeatingUniqueIds);
	    	}
	    	if ( month11 ) {
	        	LocalDate startLocal = start.plusMonths(11);
	        	LocalDate endLocal = startLocal.plusMonths(1).minusDays(1);
	    		this.addRepeatingClasses(startLocal, endLocal, repeatingsResult, classTreatmentSet, repeatingUniqueIds);
	    	}
	    	if ( month12 ) {
	        	LocalDate startLocal = start.plusMonths(12);
	        	LocalDate endLocal = startLocal.plusMonths(1).minusDays(1);
	    		this.addRepeatingClasses(startLocal, endLocal, repeatingsResult, classTreatmentSet, repeatingUniqueIds);
	    	}
	    	if ( month13 ) {
	        	LocalDate startLocal = start.plusMonths(13);
	        	LocalDate endLocal = startLocal.plusMonths(1).minusDays(1);
	    		this.addRepeatingClasses(startLocal, endLocal, repeatingsResult, classTreatmentSet, repeatingUniqueIds);
	    	}
	    	if ( month14 ) {
	        	LocalDate startLocal = start.plusMonths(14);
	        	LocalDate endLocal = startLocal.plusMonths(1).minusDays(1);
	    		this.addRepeatingClasses(startLocal, endLocal, repeatingsResult, classTreatmentSet, repeatingUniqueIds);
	    	}

	    	if ( month15 ) {
	        	LocalDate startLocal = start.plusMonths(15);
	        	LocalDate endLocal = startLocal.plusMonths(1).minusDays(1);
	    		this.addRepeatingClasses(startLocal, endLocal, repeatingsResult, classTreatmentSet, repeatingUniqueIds);
	    	}
    	}
    	
    	
    	if ( !allPast ) {
	    	if ( past1 ) {
	        	LocalDate startLocal = start.minusMonths(1);
	        	LocalDate endLocal = startLocal.plusMonths(1).minusDays(1);
	    		this.addRepeatingClasses(startLocal, endLocal, repeatingsResult, classTreatmentSet, repeatingUniqueIds);
	    	}
	    	if ( past2 ) {
	        	LocalDate startLocal = start.minusMonths(2);
	        	LocalDate endLocal = startLocal.plusMonths(1).minusDays(1);
	    		this.addRepeatingClasses(startLocal, endLocal, repeatingsResult, classTreatmentSet, repeatingUniqueIds);
	    	}
	    	if ( past3 ) {
	        	LocalDate startLocal = start.minusMonths(3);
	        	LocalDate endLocal = startLocal.plusMonths(1).minusDays(1);
	    		this.addRepeatingClasses(startLocal, endLocal, repeatingsResult, classTreatmentSet, repeatingUniqueIds);
	    	}

    	}

    	
        return repeatingsResult;
    }
    

	/**
	 * Appends series of the given classes that overlap the range to repeatingsResult and records
	 * their ids, so later calls skip them. A series overlaps when it ends on or after start and
	 * starts on or before end; a null start or end leaves that side open. Each series also gets an
	 * attached RepeatingAdditionalDto with its number of entries.
	 */
	@Transactional	
	private void addRepeatingClasses(LocalDate start, LocalDate end, List<Repeating> repeatingsResult, Set<Long> classTreatmentSet, Set<Long> repeatingIds) {
		List<Object> queryResult = null;
		String extraWhere = "";
		// Skip repeatings that an earlier call has already added
		if ( repeatingIds.size() > 0 ) {
			// Added only when there are ids, because an IN list needs at least one element; the
			// parameter is bound below under the same condition.
			extraWhere = " and r.id not in (:repeatingIds)";
		}
		Query query = null;
		if ( start == null && end == null ) {
			query = entityManager.createQuery("select r, r.customerBooking.size as s from Repeating r left join fetch r.classTreatment c where  r.userGroup = :userGroupId and  r.classTreatment.id in (:classTreatmentSet)"+extraWhere)
	    	.setParameter("userGroupId", userGroupId)
			.setParameter("classTreatmentSet", classTreatmentSet);
		} else if ( start != null && end == null ) {
			query = entityManager.createQuery("select r, r.customerBooking.size as s from Repeating r left join fetch r.classTreatment c where  r.userGroup = :userGroupId and  (r.endDate >= :startDate) and  r.classTreatment.id in (:classTreatmentSet)"+extraWhere)
	    	.setParameter("userGroupId", userGroupId)
			 .setParameter("startDate", start)
			 .setParameter("classTreatmentSet", classTreatmentSet); 
				
		} else if ( start == null && end != null ) {
			 query = entityManager.createQuery("select r, r.customerBooking.size as s from Repeating r left join fetch r.classTreatment c where  r.userGroup = :userGroupId and  (r.startDate <= :endDate) and  r.classTreatment.id in (:classTreatmentSet)"+extraWhere)
	    	.setParameter("userGroupId", userGroupId)
			 .setParameter("endDate", end)
			 .setParameter("classTreatmentSet", classTreatmentSet); 
		} else {
			 query = entityManager.createQuery("select r, r.customerBooking.size as s from Repeating r left join fetch r.classTreatment c where  r.userGroup = :userGroupId and  ((r.endDate >= :startDate) and (r.startDate <= :endDate)) and  c.id in (:classTreatmentSet)"+extraWhere)
	    	.setParameter("userGroupId", userGroupId)
			 .setParameter("startDate", start)
			 .setParameter("endDate", end)
			 .setParameter("classTreatmentSet", classTreatmentSet); 				
		}
		
		if ( repeatingIds.size() > 0 ) {
			query.setParameter("repeatingIds", repeatingIds);
		}
		
		queryResult = query
	    	.getResultList();
		
		for ( Object repeat : queryResult ) {
			Repeating r = (Repeating)((Object[])repeat)[0];
			repeatingIds.add(r.getId());
			RepeatingAdditionalDto dto = new RepeatingAdditionalDto();
			if ( ((Object[])repeat).length == 2 ) {
				// The entry count arrives as an Integer and is stored as a Long.
				Integer bookingCount = (Integer)((Object[])repeat)[1];
				dto.setNumberOfBookings(new Long(bookingCount));
			}
			r.setAdditionalDto(dto);
			repeatingsResult.add(r);
		}

	}
    
    /**
     * Loads the series with class, entries, their bookings, resources and teachers in one query;
     * distinct removes the repeated Repeating rows the collection fetches produce. Null or empty
     * ids give an empty list without a query.
     */
    @Transactional
    public List<Repeating> getAllBookingsByRepeatingIds(Set<Long> repeatingIds) {
        List<Repeating> result = new LinkedList<Repeating>();
        if ( repeatingIds == null ) {
        	return result;
        } else if ( repeatingIds.size() == 0 ) {
        	return result;
        }
        
        result = entityManager.createQuery(
                "select distinct r from Repeating r " + 
						" left join fetch r.classTreatment t " + 
						" left join fetch r.customerBooking b " +
						" left join fetch b.booking bo " +
						" left join fetch bo.bookingResource res " +
						" left join fetch b.staffTeacher staff " +
						" where "
						+" r.id in (:repeatingIds) and r.userGroup = :userGroupId"
                )
        		.setParameter("repeatingIds", repeatingIds)
        		.setParameter("userGroupId", userGroupId)
        		.getResultList();
        return result;
    }
    
	/**
	 * Adds each customer to the group of each listed entry, skipping customers already in a group.
	 * An entry without a group is converted as in addCustomerToBookingsGroupImpl: its current
	 * customer moves into a new group and the entry's customer field is cleared. Entries come from
	 * getReference, so they load on first access and an unknown id throws EntityNotFoundException
	 * there.
	 */
	@Transactional
	public String addCustomersToCustomerBookings(Set<Long> customerIds, Set<Long> customerBookingIds) {
		
		Boolean changedAnything = false;
		
		for ( Long cId : customerIds ) {

			Boolean added = false;
			Customer customer = entityManager.find(Customer.class, cId);
		
			for ( Long customerBookingId : customerBookingIds ) {

				CustomerBooking customerBooking = entityManager.getReference(CustomerBooking.class, customerBookingId);

				CustomerGroup group = customerBooking.getCustomerGroup();	
				if ( group == null ) {
					// Turn the single-customer booking into a group booking
					Customer customerForGroup = customerBooking.getCustomer();
					customerBooking.setCustomer(null);
					
					CustomerGroup cg = new CustomerGroup();
					cg.getCustomerBooking().add(customerBooking);
					customerBooking.setCustomerGroup(cg);
					if ( customerForGroup != null ) {
						cg.getGroupCustomer().add(customerForGroup);
						customerForGroup.getCustomerGroups().add(cg);
					}
					customer.getCustomerGroups().add(cg);
					cg.getGroupCustomer().add(customer);
					
					if ( customerForGroup != null ) {
						this.entityManager.persist( customerForGroup );
					}
					
					this.entityManager.persist(cg);
					
					added = true;
									
				} else {
					if ( !group.getGroupCustomer().contains(customer) ) {
						group.getGroupCustomer().add(customer);
						customer.getCustomerGroups().add(group);		
						this.entityManager.persist(group);
						added = true;
					}
					
				}
							
			}

			// A customer is persisted only when it was added somewhere, and the flush below only
			// runs when anything changed at all.
			if ( added ) {
				this.entityManager.persist(customer);
				changedAnything = true;
			}
			
		}
		
		if ( changedAnything ) {
			this.entityManager.flush();
		}

		return "ok";
	}
	
	/**
	 * Sets the next receipt number by storing a zero-total placeholder receipt numbered newNumber
	 * − 1, because getReceiptNumber adds one to the newest receipt's number: saving 500 stores 499
	 * and the next receipt gets 500. The placeholder is attributed to the customer of the newest
	 * receipt or, when that lookup fails, to the group's customer with the lowest id.
	 */
	@Transactional
	public String saveReceiptNumber(Long newNumber) {
		
		Customer customer = null;
		
		try {
			customer = (Customer)this.entityManager.createQuery("select r.receivedFromCustomer from CustomerReceipt r "		
					+" where r.userGroup = :userGroupId order by r.created desc")
			.setParameter("userGroupId", userGroupId)
			.setMaxResults(1)
			.getSingleResult();
		}catch(Exception e) {
			// no receipt yet: the placeholder goes to one of the own customers
			customer = (Customer)this.entityManager.createQuery("select c from Customer c where c.userGroup = :userGroupId order by c.id")
			.setParameter("userGroupId", userGroupId)
			.setMaxResults(1)
			.getSingleResult();
		}
		
		
		CustomerReceipt receipt = new CustomerReceipt();
		receipt.setReceiptNumber(newNumber-1);
		receipt.setReceivedFromCustomer(customer);
		receipt.setTotalPrice(new BigDecimal(0));
		
		this.entityManager.persist(receipt);
		this.entityManager.flush();
		return "ok";
	}
	
	/**
	 * The text is parsed as a Long, so anything else throws NumberFormatException before any
	 * change; then the newest receipt with that number is paid and everything is flushed.
	 */
	@Transactional
	public String payReceiptNumber(String receiptNumber, LocalDate today) {
		
		Long num = Long.parseLong(receiptNumber);
		
		this.payReceiptNumberImpl(num, today);
		
		this.entityManager.flush();
		
		return "ok";
	}
	
	/**
	 * Marks the newest receipt with this number in the user group as paid on today and records a
	 * Paid FinancialPaymentFromCustomer for its total, linked to the receipt in both directions.
	 * Each customer booking on the receipt then gets the paying customer's attendance record,
	 * found or created with state Unknown, set to Paid with this payment and the entry's price, as
	 * markCustomerInvoiceAsPaid does. An unknown number changes nothing; the flush is left to the
	 * callers.
	 */
	@Transactional
	public String payReceiptNumberImpl(Long num, LocalDate today) {
		
		List<CustomerReceipt> receipts = this.entityManager.createQuery("select r from CustomerReceipt r where r.receiptNumber = :num "
				+" and r.userGroup = :userGroupId "
				+" order by r.created desc")
				.setParameter("userGroupId", userGroupId)
		.setParameter("num", num)
		.setMaxResults(1)
		.getResultList();
		
		for ( CustomerReceipt receipt : receipts ) {
			receipt.setPaidDate(today);
			receipt.setReceiptIsPaid(true);
			
			Set< CustomerBooking > customerBookings = receipt.getCustomerBookings();
	
			Customer customerForId = receipt.getReceivedFromCustomer();
			
			FinancialPaymentFromCustomer payment = new FinancialPaymentFromCustomer(); 
			payment.setAmount(receipt.getTotalPrice());
			
			// A reference to the paying customer is used as the link target for any new attendance
			// records.
			final Customer customer = entityManager.getReference(Customer.class, customerForId.getId());
			 
			List<CustomerAttendance> customerAttendanceList =  new LinkedList<CustomerAttendance>();
	
			payment.setDatePaid(today);
			payment.setStatus(FinancialPaymentStatus.Paid);
			payment.setFinancialInvoice(null);
			payment.setCustomerReceipt(receipt);
			
			receipt.setFinancialPaymentFromCustomer(payment);
			
			this.entityManager.persist(payment);
			this.entityManager.persist(receipt);
			
			for ( CustomerBooking customerBooking : customerBookings ) {
				Long bookingId = customerBooking.getId();
				CustomerAttendance customerAttendance = null;
				try {
					customerAttendance = (CustomerAttendance)this.entityManager.createQuery(
							"select a from CustomerAttendance a "
							+" where a.customer.id = :customerId"
							+" and a.customerBookingAttendance.customerBooking.id = :bookingId")
					.setParameter("customerId", customerForId.getId())
					.setParameter("bookingId", bookingId)
					.getSingleResult();
					
				} catch ( EntityNotFoundException ex ) {
					
				} catch ( NoResultException ex ) {
					
				}
				
				if ( customerAttendance == null ) {
					customerAttendance = new CustomerAttendance();
					customerAttendance.setCustomer(customer);
					customerAttendance.setCustomerAttendanceState(CustomerAttendanceState.Unknown );
					
					
				}
				
				customerAttendance.setCustomerPayment(payment);
				customerAttendance.setStatus(FinancialPaymentStatus.Paid);
				customerAttendance.setFinancialCostPrice ( customerBooking.getFinancialCustomerBookingPrice() );
				customerAttendanceList.add(customerAttendance);
				
				CustomerBookingAttendance customerBookingAttendance = customerBooking.getCustomerBookingAttendance();
				
				if ( customerBookingAttendance == null ){
					customerBookingAttendance = new CustomerBookingAttendance();
					customerBookingAttendance.setCustomerBooking(customerBooking);
				}
				
				// Only a new record is added to the entry's attendance set; a found record is
				// already linked to it.
				if ( customerAttendance.getId() == null ){
					customerBookingAttendance.getCustomerAttendance().add(customerAttendance);
					customerAttendance.setCustomerBookingAttendance(customerBookingAttendance);
				}
	
				if ( customerBooking.getCustomerBookingAttendance() == null ) {
					customerBooking.setCustomerBookingAttendance(customerBookingAttendance);
				}					
						
	
				this.entityManager.persist(customerAttendance);
				this.entityManager.persist(customerBookingAttendance);
			}
				 
	
			this.entityManager.persist ( receipt );
				
				
	
		}
		
		return "ok";
	}

    /**
     * Replaces any holidays of the user group on the same start date with this one: the old rows
     * are removed before the new one is persisted.
     */
    @Transactional
    public String saveHoliday(Holiday holiday) {
    	final List<Holiday> holidays = this.entityManager.createQuery("select h from Holiday h where h.startDate = :startDate and h.userGroup = :userGroupId")
    	.setParameter("userGroupId", userGroupId).setParameter("startDate", holiday.getStartDate())
    	.getResultList();
    	
    	for ( Holiday h : holidays ) {
    		this.entityManager.remove(h);
    	}
    	
    	this.entityManager.persist(holiday);
    	
    	this.entityManager.flush();
    	
    	return "ok";
    }
    
    
    /**
     * Removes every holiday of the group on the given holiday's start date; only the date of the
     * argument is compared.
     */
    @Transactional
    public String removeHoliday(Holiday holiday) {
    	final List<Holiday> holidays = this.entityManager.createQuery("select h from Holiday h where h.startDate = :startDate and h.userGroup = :userGroupId")
    	.setParameter("userGroupId", userGroupId).setParameter("startDate", holiday.getStartDate())
    	.getResultList();
    	
    	for ( Holiday h : holidays ) {
    		this.entityManager.remove(h);
    	}
    	
    	this.entityManager.flush();
    	
    	return "ok";
    }
    
    /**
     * Holidays from the first day of startYear up to the last day of endYear, since the end bound
     * is the first day of endYear + 1, exclusive; equal years give one whole year.
     */
    @Transactional
    public List<Holiday> getAllHolidays(Long startYear, Long endYear) {
    	LocalDate startDate = new LocalDate(startYear.intValue(),1,1);
    	LocalDate endDate = new LocalDate(endYear.intValue()+1,1,1);
    	
    	List<Holiday> holidays = this.entityManager.createQuery("select h from Holiday h where h.startDate >= :startDate and h.startDate < :endDate and h.userGroup = :userGroupId")
    	.setParameter("userGroupId", userGroupId).setParameter("startDate", startDate).setParameter("endDate", endDate)
    	.getResultList();
    	
    	return holidays;
    }
    
    /**
     * Every customer who was on any entry of the entry's series, as single customer or group
     * member, at any date. An unknown id or an entry outside a series gives an empty set.
     */
    @Transactional
    public Set<Customer> getAllCustomersInWholeHistoryOfBookingGroup(Long customerBookingId) {
    	
    	Set<Customer> setCustomers = new HashSet<Customer>();
    	
    	final CustomerBooking customerBooking = this.entityManager.find(CustomerBooking.class, customerBookingId);
    	if ( customerBooking == null  ) {
    		return setCustomers;
    	}
    	
    	Repeating repeating = customerBooking.getRepeating();
    	if ( repeating != null ) {
    		final Set<CustomerBooking> repeatingCustomerBookings = repeating.getCustomerBooking();
    		if ( repeatingCustomerBookings != null ) {
    			for ( CustomerBooking repeatingCustomerBooking : repeatingCustomerBookings ) {
    				if ( repeatingCustomerBooking.getCustomer() != null ) {
    					setCustomers.add(repeatingCustomerBooking.getCustomer() );
    				}
    				if ( repeatingCustomerBooking.getCustomerGroup() != null) {
    					final CustomerGroup group = repeatingCustomerBooking.getCustomerGroup();
    	    			final Set<Customer> groupCustomer = group.getGroupCustomer();
    	    			if ( groupCustomer != null ) {
    	    				setCustomers.addAll(groupCustomer);
    	    			}
    				}
    			}
    		}
    	}
    	return setCustomers;
    }
    
    /**
     * One payment-view DTO per entry of the series, struck out or not; −1 as customer id makes
     * toDto skip the receipt details.
     */
    @Transactional
    public List<CustomerClassForPaymentDto> getAllCustomerClassesByCustomerBookingId(Long customerBookingId) {
    	
    	List<CustomerClassForPaymentDto> result = new LinkedList<CustomerClassForPaymentDto>();
    	
    	final CustomerBooking customerBooking = this.entityManager.find(CustomerBooking.class, customerBookingId);
    	if ( customerBooking == null  ) {
    		return result;
    	}
    	
    	Repeating repeating = customerBooking.getRepeating();
    	if ( repeating != null ) {
    		final Set<CustomerBooking> repeatingCustomerBookings = repeating.getCustomerBooking();
    		if ( repeatingCustomerBookings != null ) {
    			for ( CustomerBooking repeatingCustomerBooking : repeatingCustomerBookings ) {
    				result.add(toDto(repeatingCustomerBooking, 0l, -1l));
    			}
    		}
    	}
    	
    	return result;
    }

	/**
	 * Takes the given customers off the given entries of this user group: a matching single
	 * customer is unlinked from the entry, and matching group members are removed from the group
	 * on both sides. When a movement is passed, it is first filled with these customers and source
	 * entries and persisted. An entry left with no customers is kept.
	 */
	@Transactional
	public String removeCustomersFromCustomerBookings(CustomerMovement movement, Set<Long> customerIds,  Set<Long> customerBookingIds )
	{
		if (movement != null)
		{
			saveRemoveMovement(movement, customerIds, customerBookingIds, true);
		}
		List<CustomerBooking> customerBookings = entityManager.
			createQuery("select cb from CustomerBooking cb where  cb.id in (:customerBookingIds) and cb.userGroup = :userGroupId")
		.setParameter("customerBookingIds", customerBookingIds)
		.setParameter("userGroupId", userGroupId)
		.getResultList();
		for (CustomerBooking customerBooking : customerBookings)
		{
			if (customerBooking.getCustomer() != null && (customerIds.contains(customerBooking.getCustomer().getId())))
			{
				customerBooking.getCustomer().getCustomerBookingList().remove(customerBooking);
				customerBooking.setCustomer(null);
				entityManager.persist(customerBooking);
			}
			if (customerBooking.getCustomerGroup() != null)
			{
				Boolean foundChange = false;
				CustomerGroup customerGroup = customerBooking.getCustomerGroup();
				Set<Customer> customers = customerGroup.getGroupCustomer();
				Set<Customer> customersToRemove = new HashSet<Customer>();
				if (customers != null)
				{
					for (Customer customer : customers)
					{
						if (customerIds.contains(customer.getId()))
						{
							customersToRemove.add(customer);
						}
					}
					if (customersToRemove.size() > 0)
					{
						customerGroup.getGroupCustomer().removeAll(customersToRemove);
						for (Customer customer : customersToRemove)
						{
							customer.getCustomerGroups().remove(customerGroup);
							entityManager.persist(customer);
						}
						entityManager.persist(customerGroup);
					}
				}
			}
		}
		entityManager.flush();
		return "ok";
	}

	/**
	 * Records one movement for the whole transfer, then removes and adds. null is passed to the
	 * removal step so the movement is not saved a second time as a plain removal.
	 */
	@Transactional
	public String removeCustomersFromCustomerBookingsThenAddCustomersToCustomerBookings(CustomerMovement movement,Set<Long> customerIdsRemove,  Set<Long> customerBookingIdsRemove, Set<Long> customerIdsAdd, Set<Long> customerBookingIdsAdd)
	{
		if (movement != null)
		{
			saveMoveMovement(movement, customerIdsRemove, customerBookingIdsRemove, customerIdsAdd, customerBookingIdsAdd);
		}
		removeCustomersFromCustomerBookings(null, customerIdsRemove, customerBookingIdsRemove);
		addCustomersToCustomerBookings(customerIdsAdd, customerBookingIdsAdd);
		entityManager.flush();
		return "ok";
	}

	/**
	 * Links the movement to each customer and each source entry on both sides. saveMoveMovement
	 * passes false for persistMovement, so the movement is persisted only after its destinations
	 * are added.
	 */
	@Transactional
	private void saveRemoveMovement(CustomerMovement movement, Set<Long> customerIds,  Set<Long> customerBookingIds, Boolean persistMovement)
	{
		if (movement.getCustomer() == null)
		{
			movement.setCustomer(new HashSet<Customer>(0));
		}
		for (Long customerId :customerIds)
		{
			Customer customer = entityManager.find(Customer.class, customerId);
			movement.getCustomer().add(customer);
			customer.getCustomerMovement().add(movement);
			entityManager.persist(customer);
		}
		if (movement.getRemovedFromCustomerBooking() == null)
		{
			movement.setRemovedFromCustomerBooking(new HashSet<CustomerBooking>());
		}
		for (Long customerBookingId : customerBookingIds)
		{
			CustomerBooking customerBooking = entityManager.find(CustomerBooking.class, customerBookingId);
			movement.getRemovedFromCustomerBooking().add(customerBooking);
			customerBooking.getCustomerMovementFrom().add(movement);
			entityManager.persist(customerBooking);
		}
		if (persistMovement)
		{
			entityManager.persist(movement);
		}
		
	}

	/**
	 * Adds the incoming customers and the destination entries to the same movement, so one
	 * movement holds both sides of the transfer.
	 */
	@Transactional
	private void saveMoveMovement(CustomerMovement movement, Set<Long> customerIdsRemove,  Set<Long> customerBookingIdsRemove, Set<Long> customerIdsAdd, Set<Long> customerBookingIdsAdd)
	{
		saveRemoveMovement(movement, customerIdsRemove, customerBookingIdsRemove, false);
		if (movement.getMovedToCustomerBooking() == null)
		{
			movement.setMovedToCustomerBooking(new HashSet<CustomerBooking>());
		}
		for (Long customerId :customerIdsAdd)
		{
			Customer customer = entityManager.find(Customer.class, customerId);
			movement.getCustomer().add(customer);
			customer.getCustomerMovement().add(movement);
			entityManager.persist(customer);
		}
		for (Long customerBookingId : customerBookingIdsAdd)
		{
			CustomerBooking customerBooking = entityManager.find(CustomerBooking.class, customerBookingId);
			movement.getMovedToCustomerBooking().add(customerBooking);
			customerBooking.getCustomerMovementTo().add(movement);
			entityManager.persist(customerBooking);
		}
		entityManager.persist(movement);
		
	}
	
	
	/**
	 * Sets the teacher on this entry only, or with the flag false on every series entry dated on
	 * or after it. An unknown entry or staff id returns ok without change, and with the flag false
	 * an entry outside a series is left unchanged.
	 */
	@Transactional
	public String changeTeacherForCustomerBooking(Long customerBookingId, Long newStaffId, Boolean thisOneOnlyElseThisAndAllFuture )
	{
		CustomerBooking customerBooking = entityManager.find(CustomerBooking.class, customerBookingId);
		if (customerBooking == null)
		{
			return "ok";
		}
		Staff staff = entityManager.find(Staff.class, newStaffId);
		if (staff == null)
		{
			return "ok";
		}
		if (thisOneOnlyElseThisAndAllFuture) // only this one changed
		{
			customerBooking.setStaffTeacher(staff);
			entityManager.persist(customerBooking);
			
		}
		else // this and all future changed
		{
			Repeating repeating = customerBooking.getRepeating();
			if (repeating != null)
			{
				for (CustomerBooking booking : repeating.getCustomerBooking())
				{
					if (!booking.getBooking().getStartDate().isBefore(customerBooking.getBooking().getStartDate()))
					{
						booking.setStaffTeacher(staff);
						entityManager.persist(booking);
					}
				}
			}
		}
		entityManager.flush();
		return "ok";
	}

	/**
	 * Sets or clears the chequeBounced flag on the newest receipt with this number in the user
	 * group; the number text has to parse as a Long.
	 */
	@Transactional
	public String bounceCheque(String receiptNumber, Boolean toBounce)
	{
		Long num = Long.parseLong(receiptNumber);
		List<CustomerReceipt> receipts = entityManager.createQuery(
			      "select r from CustomerReceipt r where r.receiptNumber = :num  and r.userGroup = :userGroupId  order by r.created desc")
			      .setParameter("userGroupId", userGroupId)
			      .setParameter("num", num)
			      .setMaxResults(1)
			      .getResultList();
		for (CustomerReceipt receipt : receipts)
		{
			receipt.setChequeBounced(toBounce);
			entityManager.persist(receipt);
			break;
		}
		entityManager.flush();
		return "ok";
	}

	/**
	 * Replaces the receipt header settings: all nine names are bulk-deleted for the user group and
	 * flushed, then written again. receiptFolder and customerCode are only recreated when
	 * non-empty, so an empty value removes the setting, while the others are stored even when
	 * null. A customerCode of demoschool also runs createDemoSchool.
	 */
	@Transactional
	public String saveReceiptConfig(String orgName,
									String address1,
									String address2,
									String address3,
									String footer,
									String customerCode,
									String receiptFolder,
									String receiptFilename,
									String altLang)
	{
		 entityManager.createQuery( "delete from SystemSetting s where s.name = :name and s.userGroup = :userGroup")
		 .setParameter("userGroup", userGroupId)
		 .setParameter("name", "orgName")
		 .executeUpdate();
		 entityManager.createQuery( "delete from SystemSetting s where s.name = :name and s.userGroup = :userGroup")
		 .setParameter("userGroup", userGroupId)
		 .setParameter("name", "address1")
		 .executeUpdate();
		 entityManager.createQuery( "delete from SystemSetting s where s.name = :name and s.userGroup = :userGroup")
		 .setParameter("userGroup", userGroupId)
		 .setParameter("name", "address2")
		 .executeUpdate();
		 entityManager.createQuery( "delete from SystemSetting s where s.name = :name and s.userGroup = :userGroup")
		 .setParameter("userGroup", userGroupId)
		 .setParameter("name", "address3")
		 .executeUpdate();
		 entityManager.createQuery( "delete from SystemSetting s where s.name = :name and s.userGroup = :userGroup")
		 .setParameter("userGroup", userGroupId)
		 .setParameter("name", "footer")
		 .executeUpdate();
		 entityManager.createQuery( "delete from SystemSetting s where s.name = :name and s.userGroup = :userGroup")
		 .setParameter("userGroup", userGroupId)
		 .setParameter("name", "customerCode")
		 .executeUpdate();
		 entityManager.createQuery( "delete from SystemSetting s where s.name = :name and s.userGroup = :userGroup")
		 .setParameter("userGroup", userGroupId)
		 .setParameter("name", "receiptFolder")
		 .executeUpdate();
		 entityManager.createQuery( "delete from SystemSetting s where s.name = :name and s.userGroup = :userGroup")
		 .setParameter("userGroup", userGroupId)
		 .setParameter("name", "receiptFilename")
		 .executeUpdate();
		 entityManager.createQuery( "delete from SystemSetting s where s.name = :name and s.userGroup = :userGroup")
		 .setParameter("userGroup", userGroupId)
		 .setParameter("name", "alternativeLanguage")
		 .executeUpdate();
		 entityManager.flush();
		 SystemSetting setting;
		 setting = new SystemSetting();
		 setting.setName("orgName");
		 setting.setValue(orgName);
		 entityManager.persist(setting);
		 
		 setting = new SystemSetting();
		 setting.setName("address1");
		 setting.setValue(address1);
		 entityManager.persist(setting);
		 
		 setting = new SystemSetting();
		 setting.setName("address2");
		 setting.setValue(address2);
		 entityManager.persist(setting);
		 
		 setting = new SystemSetting();
		 setting.setName("address3");
		 setting.setValue(address3);
		 entityManager.persist(setting);
		 
		 setting = new SystemSetting();
		 setting.setName("footer");
		 setting.setValue(footer);
		 entityManager.persist(setting);
		 
		 setting = new SystemSetting();
		 setting.setName("alternativeLanguage");
		 setting.setValue(altLang);
		 entityManager.persist(setting);

		 if (receiptFolder != null && receiptFolder.length() > 0 )
		 {
			 setting = new SystemSetting();
			 setting.setName("receiptFolder");
			 setting.setValue(receiptFolder);
			 entityManager.persist(setting);
		 }

		 setting = new SystemSetting();
		 setting.setName("receiptFilename");
		 setting.setValue(receiptFilename);
		 entityManager.persist(setting);

		 if (customerCode != null && customerCode.length() > 0)
		 {
			 setting = new SystemSetting();
			 setting.setName("customerCode");
			 setting.setValue(customerCode);
			 entityManager.persist(setting);
		 }
		 entityManager.flush();

		 if (customerCode != null && customerCode.equals("demoschool") )
		 {
			 createDemoSchool();
		 }
		 return "ok";
	}

	/**
	 * Draws six-digit numbers until one is not used as customerNumber in the user group, trying at
	 * most 50 times. After 50 collisions the last number drawn is returned even though it is
	 * taken. Any of the caught query exceptions counts as not found and ends the search.
	 */
	@Transactional
	public String generateRandomCustomerNumber()
	{
		Boolean finished = false;
		int loopCount = 0;
		String randomNumber = random(8);
		while (!finished && loopCount < 50)
		{
			loopCount++;
			Customer found = null;
			try
			{
				found = (Customer)  entityManager.createQuery("select c from Customer c where c.customerNumber = :customerNumber and  c.userGroup = :userGroup")
				.setParameter("customerNumber", randomNumber)
				.setParameter("userGroup", userGroupId)
				.setMaxResults(1).getSingleResult();
			}
			catch (NoResultException ex){}
			catch (EntityNotFoundException ex){}
			catch (NonUniqueResultException ex){}
			catch (IllegalStateException ex){}
			if (found == null)
			{
				finished = true;
			}
			else
			{
				randomNumber = random(8);
			}
		}
		return randomNumber;
	}

	// always six digits; the length argument is not used
	private static String random( int length )
		{
		  StringBuffer result = new StringBuffer();
		  Random randomGenerator = new Random();
		  for ( int n = 0 ; n < 6 ; n++ ){
		    result.append( Integer.toString( randomGenerator.nextInt(10) ) ) ;
		  }
		  return result.toString();
	}

	/**
	 * Picks a random entry of courtPrivate.
	 */
	private String randomCourt()
	{
		Random rnd = new Random();
		String court = courtPrivate[rnd.nextInt(courtPrivate.length)];
		return court;
	}

	/**
	 * Fills the user group with demo data: 400 customers with random generated details, seven
	 * class treatments with fixed and hourly prices, four staff at 400 per hour, then series for
	 * today and the next five days from createDemoBookingSchool, whose returned counter is passed
	 * into the next day's call. Each stage is flushed before the next one queries it.
	 */
	@Transactional
	public String createDemoSchool()
	{
		Long courseCode = 1L;

		Random rnd = new Random();
		for (int n = 0; n < 400; n++)
		{
			Customer customer = new Customer();
			customer.setCustomerNumber(generateRandomCustomerNumber());
			customer.setAddressBlock(generateBlock());
			customer.setAddressBuilding(randomEstate());
			customer.setAddressDistrict(generateDistrict());
			customer.setAddressFloor(generateFloor());
			customer.setAddressLine1("");
			customer.setAddressLine2("");
			customer.setAddressLine3("");
			customer.setAddressRoom("Room " + (rnd.nextInt(7)+1));
			customer.setAddressStreetEstate(randomEstate());
			// The birth year is one of 15 consecutive years, the month 1 to 11 and the day 1 to
			// 25, so every combination is a valid date.
			int y = 1995 + rnd.nextInt(15);
			int m = rnd.nextInt(11)+ 1;
			int d = rnd.nextInt(25)+ 1;
			customer.setBirthDateWithoutTimezone(new LocalDate(y,m,d));
			customer.setChineseName(generateChineseName());
			customer.setEnglishName(generateEnglishName());
			customer.setStaffName("");
			customer.setFirstName(generateFirstName());
			customer.setLastName(generateLastNamePrivate());
			customer.setStaff(0L);
			customer.setSchoolName(generateSchoolName());
			customer.setCustomerNotes("");
			customer.setEmailAddress(generateEmail(customer.getFirstName()));
			customer.setCustomerLearnAboutUsType(CustomerLearnAboutUsType.InternetEmail);
			customer.setPhonePrimary(randomPhone());
			customer.setPhoneSecondary(randomPhone());
			customer.setCustomerReferralNotes("");
			String parentName = generateFirstName();
			customer.setParentName(parentName);
			customer.setParentEmailAddress(generateEmail(parentName));
			customer.setParentHomePhone(randomPhone());
			customer.setParentMobilePhone(randomPhone());
			customer.setEmergencyName(parentName);
			customer.setEmergencyPhone(randomPhone());
			customer.setEmergencyRelationshipWithStudent("");
			entityManager.persist(customer);
		}
		entityManager.flush();
		ClassTreatment classTreatment = new ClassTreatment();
		classTreatment.setClassTreatmentName("Primary Chinese Language F1-F3");
		classTreatment.setPriceFixed(new BigDecimal(160));
		classTreatment.setPricePerHour(new BigDecimal(160));
		classTreatment.setCourseCode("PC-F1-F3");
		entityManager.persist(classTreatment);
		
		classTreatment = new ClassTreatment();
		classTreatment.setClassTreatmentName("Primary Chinese Language F4-F6");
		classTreatment.setPriceFixed(new BigDecimal(180));
		classTreatment.setPricePerHour(new BigDecimal(180));
		classTreatment.setCourseCode("PC-F4-F6");
		entityManager.persist(classTreatment);
		
		classTreatment = new ClassTreatment();
		classTreatment.setClassTreatmentName("Primary Chinese Writing F1-F3");
		classTreatment.setPriceFixed(new BigDecimal(160));
		classTreatment.setPricePerHour(new BigDecimal(160));
		classTreatment.setCourseCode("PCW-F1-F3");
		entityManager.persist(classTreatment);
		
		classTreatment = new ClassTreatment();
		classTreatment.setClassTreatmentName("Primary Chinese Writing F4-F6");
		classTreatment.setPriceFixed(new BigDecimal(195));
		classTreatment.setPricePerHour(new BigDecimal(195));
		classTreatment.setCourseCode("PCW-F4-F6");
		entityManager.persist(classTreatment);
		
		classTreatment = new ClassTreatment();
		classTreatment.setClassTreatmentName("Primary English Reading and Writing");
		classTreatment.setPriceFixed(new BigDecimal(195));
		classTreatment.setPricePerHour(new BigDecimal(195));
		classTreatment.setCourseCode("PCERW");
		entityManager.persist(classTreatment);
		
		classTreatment = new ClassTreatment();
		classTreatment.setClassTreatmentName("Primary Mathematics F5");
		classTreatment.setPriceFixed(new BigDecimal(180));
		classTreatment.setPricePerHour(new BigDecimal(180));
		classTreatment.setCourseCode("PM-F5");
		entityManager.persist(classTreatment);
		
		classTreatment = new ClassTreatment();
		classTreatment.setClassTreatmentName("Primary Mathematics F6");
		classTreatment.setPriceFixed(new BigDecimal(195));
		classTreatment.setPricePerHour(new BigDecimal(195));
		classTreatment.setCourseCode("PM-F6");
		entityManager.persist(classTreatment);
		entityManager.flush();

		Staff staff = new Staff();
		staff.setEmailAddress("");
		staff.setFirstName("Apple");
		staff.setLastName("");
		staff.setPricePerHour(new BigDecimal(400.0));
		staff.setPhonePrimary("");
		entityManager.persist(staff);
		
		staff = new Staff();
		staff.setEmailAddress("");
		staff.setFirstName("Miss Au");
		staff.setLastName("");
		staff.setPricePerHour(new BigDecimal(400.0));
		staff.setPhonePrimary("");
		entityManager.persist(staff);
		
		staff = new Staff();
		staff.setEmailAddress("");
		staff.setFirstName("Miss Ng");
		staff.setLastName("");
		staff.setPricePerHour(new BigDecimal(400.0));
		staff.setPhonePrimary("");
		entityManager.persist(staff);
		
		staff = new Staff();
		staff.setEmailAddress("");
		staff.setFirstName("Chan");
		staff.setLastName("");
		staff.setPricePerHour(new BigDecimal(400.0));
		staff.setPhonePrimary("");
		entityManager.persist(staff);

		entityManager.flush();
		LocalDate today = new LocalDate();
		for (int n = 0; n < 6; n++)
		{
			courseCode = createDemoBookingSchool(today.plusDays(n), courseCode);
		}
		entityManager.flush();
		return "ok";
	}

    /**
     * Creates between 30 and 59 weekly series of eight sessions starting on the given day. Each
     * gets a random business, class, start hour from 13 to 18, a length of 30, 45, 60 or 90
     * minutes, a resource and teacher pair that checkRepeatingOk accepts, and a group of 2 to 9
     * customers, and is saved through persistWithRelationshipsImpl as a new customer group.
     */
    @Transactional
    private Long createDemoBookingSchool(LocalDate today, Long courseCode) {
        List<Business> businesses = (List<Business>) entityManager.createQuery("select b from Business b where b.userGroup = :userGroupId")
                .setParameter("userGroupId", userGroupId).getResultList();
        Random selectRandom = new Random();
        BusinessDto businessDto;
        List<BookingResource> resources = (List<BookingResource>) entityManager.createQuery("select r from BookingResource r where r.userGroup = :userGroupId")
                .setParameter("userGroupId", userGroupId).getResultList();
        List<ClassTreatment> classTreatments = (List<ClassTreatment>) entityManager.createQuery("select c from ClassTreatment c where c.userGroup = :userGroupId")
                .setParameter("userGroupId", userGroupId).getResultList();
        List<Customer> customers = (List<Customer>) entityManager.createQuery("select c from Customer c where c.userGroup = :userGroupId  order by c.customerNumber")
                .setMaxResults(1000).setParameter("userGroupId", userGroupId).getResultList();
        List<Staff> staffs = (List<Staff>) entityManager.createQuery("select s from Staff s where s.userGroup = :userGroupId order by s.lastName")
                .setParameter("userGroupId", userGroupId).getResultList();
        // The bound calls nextInt each time it is tested, so the first 30 passes always run and
        // each later pass continues only while loop stays under a fresh random limit of 30 to 59.
        for (int loop = 0; loop < selectRandom.nextInt(30) + 30; loop++) {
            businessDto = new BusinessDto();
            if (businesses.size() == 0) {
                businessDto = null;
            } else {
                Business business = businesses.get(selectRandom.nextInt(businesses.size()));
                businessDto.setId(business.getId());
            }
            LocalTime currentTime = new LocalTime(13 + selectRandom.nextInt(6), 0);
            LocalDate createDate = today;
            ClassTreatment classTreatment = classTreatments.get(selectRandom.nextInt(classTreatments.size()));
            final ClassTreatmentDto classTreatmentDto = new ClassTreatmentDto();
            classTreatmentDto.setId(classTreatment.getId());
            Long duration = 30L;
            int randDuration = selectRandom.nextInt(4);
            // Base length 30 minutes: a draw of 0 makes it 60, 1 makes it 90, 2 makes it 45 and 3
            // leaves it at 30.
            if (randDuration == 0) {
                duration += 30L;
            }
            if (randDuration == 1) {
                duration += 60L;
            }
            if (randDuration == 2) {
                duration += 15L;
            }
            LocalTime endTimeFromDuration = currentTime.plusMinutes(duration.intValue());
            Staff staff = null;
            StaffDto staffDto = new StaffDto();
            CustomerGroupDto customerGroupDto = null;
            BookingResource bookingResource = resources.get(selectRandom.nextInt(resources.size()));
            Repeating repeatingCriteria = null;
            Boolean repeatingOk = false;
            int tries = 0;

            // Each attempt draws a new resource and teacher and checks the whole series; if every
            // attempt conflicts, the last pair drawn is used anyway.
            while (!repeatingOk) {
                repeatingCriteria = new Repeating();
                repeatingCriteria.setStartDate(createDate);
                repeatingCriteria.setFrequencyType(RepeatingFrequencyType.Weekly);
                short times = 8;
                repeatingCriteria.setFrequencyTimes(times);

                bookingResource = resources.get(selectRandom.nextInt(resources.size()));
                staff = staffs.get(selectRandom.nextInt(staffs.size()));
                staffDto.setId(staff.getId());
                repeatingOk = checkRepeatingOk(repeatingCriteria, bookingResource, staff, currentTime, endTimeFromDuration);
                // Give up looking for a free slot after 100 attempts
                if (++tries > 100) {
                    break;
                }
            }

            FinancialCustomerBookingPrice financialCustomerBookingPrice = null;
            FinancialStaffBookingPrice financialStaffBookingPrice = null;

            Booking booking = new Booking();
            booking.setBookingResource(bookingResource);
            booking.setStartDate(createDate);
            booking.setStartTime(currentTime);
            CustomerBooking customerBooking = new CustomerBooking();
            customerBooking.setBooking(booking);
            customerBooking.setBookingNote("");
            customerBooking.setBookingOrder(0L);
            customerBooking.setDurationMinutes(duration);
            financialCustomerBookingPrice = new FinancialCustomerBookingPrice();
            if (classTreatment.getPriceFixed() != null) {
                financialCustomerBookingPrice.setEachCustomerAmount(classTreatment.getPriceFixed());
            } else {
                financialCustomerBookingPrice.setEachCustomerAmount(new BigDecimal(120.0));
            }
            financialStaffBookingPrice = new FinancialStaffBookingPrice();
            BigDecimal eachStaffAmount = new BigDecimal(0.0);
            if (staff.getPricePerHour() != null) {
                // Same per-hour formula as calculateStaffSalary: 400 per hour for 90 minutes gives
                // 600.
                eachStaffAmount = staff.getPricePerHour().multiply(new BigDecimal(duration)).divide(new BigDecimal(60), MathContext.DECIMAL128);
            }
            financialStaffBookingPrice.setEachStaffAmount(eachStaffAmount);

            booking.getCustomerBookingList().add(customerBooking);

            this.setInstance(booking);

            CustomerDto customerDto = null;
            customerGroupDto = new CustomerGroupDto();

            int people = selectRandom.nextInt(8) + 2;
            HashSet<Customer> addedCustomers = new HashSet<Customer>();

            for (int i = 0; i < people; i++) {
                Customer customerAdd = customers.get(selectRandom.nextInt(customers.size()));
                int preventInfiniteLoop = 0;
                // A customer already drawn is redrawn; after more than 100 redraws the duplicate
                // is skipped rather than added twice.
                while (addedCustomers.contains(customerAdd)) {
                    customerAdd = customers.get(selectRandom.nextInt(customers.size()));
                    preventInfiniteLoop++;
                    if (preventInfiniteLoop > 100) {
                        break;
                    }
                }
                addedCustomers.add(customerAdd);
                CustomerDto customerDtoAdd = new CustomerDto();
                customerDtoAdd.setId(customerAdd.getId());
                if (preventInfiniteLoop <= 100) {
                    customerGroupDto.getGroupCustomers().add(customerDtoAdd);
                }
            }
            addedCustomers = null;
            customerDto = null;
            customerGroupDto.setTotalNumberOfCustomersInGroup(new Long(customerGroupDto.getGroupCustomers().size()));
            bookingHomeShared.setInstance(booking);

            // The class code is C- followed by the month number and the year of century of the
            // given day, not zero-padded, so every series created for one day shares it.
            classTreatmentDto.setClassCode("C-" + today.getMonthOfYear() + "-" + today.getYearOfCentury());
            customerBooking.setClassCode("C-" + today.getMonthOfYear() + "-" + today.getYearOfCentury());
            // The counter rises once per series and is returned for the next day's call; it is not
            // stored on any entity here.
            courseCode++;
            bookingHomeShared.setUserGroupId(userGroupId);
            bookingHomeShared.persistWithRelationshipsImpl(businessDto, classTreatmentDto, customerDto,
                    customerGroupDto, staffDto, false, false, false,
                    customerGroupDto != null, false,
                    false, repeatingCriteria, financialCustomerBookingPrice, financialStaffBookingPrice, false, false, 0L, 0L, true);
        }
        return courseCode;
    }

    /**
     * Adds the resource conflicts over all dates of the series to the staff conflicts counted for
     * the staffId field when that field is non-negative; any count above zero gives false.
     */
    @Transactional
    private Boolean checkRepeatingOk(Repeating repeatingCriteria, BookingResource bookingResource, Staff staff, LocalTime startTime, LocalTime endTime) {
        Long bookingsFound = 0L;
        Long bookingResourceId = bookingResource.getId();
        if (bookingResourceId != null && bookingResourceId != null &&
                bookingResourceId >= 0) {
            bookingsFound = findConflictingResourceBookings(bookingResourceId,
                    repeatingCriteria.getStartDate(), startTime,
                    endTime, repeatingCriteria);
        }
        if (staffId != null &&
                staffId != null &&
                staffId >= 0) {
            Long bookingsFoundStaff =
                    findConflictingStaffBookings(staffId, repeatingCriteria.getStartDate(),
                            startTime,
                            endTime, repeatingCriteria);
            bookingsFound += bookingsFoundStaff;
        }

        if (bookingsFound > 0) {
            return false;
        }
        return true;
    }


    /**
     * Sample school names for demo customers.
     */
    private static String[] schoolNames = new String[]{"Canossa School (Hong Kong)", "Caritas Lok Yi School - special-needs school",
            "CCC Kei Wan Primary School", "CCC Kei Wan Primary School (Aldrich Bay)", "Chai Wan Faith Love Lutheran School",
            "Chai Wan Star of the Sea Catholic Primary School", "Chan's Creative School (Hong Kong Island)", "Chinese International School",
            "Chinese Methodist School (North Point)", "Delia School of Canada", "Endeavour Leung Lee Sau Yu Memorial Primary School",
            "Hon Wah College (Primary Section)", "HKCWC Hioe Tjo Yoeng Primary School", "HKUGA Primary School", "Kiangsu and Chekiang Primary School",
            "Korean International School", "Meng Tak Catholic School"};

    private String generateSchoolName() {
        Random rnd = new Random();
        return schoolNames[rnd.nextInt(schoolNames.length)];
    }

    /**
     * Sample district names for demo addresses.
     */
    private static String[] districtPrivate = new String[]{"Aberdeen/Ap Lei Chau", "Causeway Bay", "Central/Sheung Wan", "Chai Wan",
            "Happy Valley/Wong Nai Chung", "Island South", "Kennedy Town/Sai Ying Pun", "Mid-Levels", "North Point",
            "Pokfulam", "Quarry Bay", "Sai Wan Ho", "Shaukeiwan",
            "Tai Hang/Jardine's Lookout", "The Peak"};

    private String generateDistrict() {
        Random rnd = new Random();
        return districtPrivate[rnd.nextInt(districtPrivate.length)];
    }

    /**
     * Floor number from 1 to 77 as text.
     */
    private String generateFloor() {
        Random rnd = new Random();
        int i = 1 + rnd.nextInt(77);
        return "" + i;
    }

    /**
     * Lower-cased name at a random domain from emailDomainsPrivate; an empty or null name gives an
     * empty address.
     */
    private String generateEmail(String name) {
        if (name != null && name.length() > 0) {
            return name.toLowerCase() + "@" + generateEmailDomain();
        }
        return "";
    }

    private static String[] emailDomainsPrivate = new String[]{"hotmail.com", "mail-alpha.example", "mail-beta.example", "mail-gamma.example", "mail-delta.example", "mail-epsilon.example"};

    private String generateEmailDomain() {
        Random rnd = new Random();
        return emailDomainsPrivate[rnd.nextInt(emailDomainsPrivate.length)];
    }


    /**
     * More than half of the entries are empty strings, so most demo customers get no English name.
     */
    private static String[] englishNamesPrivate = new String[]{"Ben", "Peter", "Jo", "Carol", "Sarah", "John", "Sam", "Kathy", "",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", ""};

    private String generateEnglishName() {
        Random rnd = new Random();
        return englishNamesPrivate[rnd.nextInt(englishNamesPrivate.length)];
    }


    private static String[] lastNamePrivate = new String[]{"Whitley", "Decker", "Roy", "Mejia", "Marquez", "Mclean", "Sparks", "Joseph", "Horn", "Marsh",
            "Pitts", "Zimmerman", "Tran", "Garner", "Mccullough", "Love", "Copeland", "Medina",
            "Taylor", "Thompson", "Golden", "Cline", "Travis", "Carrillo", "Klein", "Ewing", "Lowe", "Nielsen", "Cross", "Hendricks", "Carson",
            "Clements", "Mooney", "Watts", "Rosa", "Cooley", "Maddox", "Mullins", "Odonnell", "Zimmerman", "Dale", "Henson", "Zimmerman", "Burt",
            "Preston", "Mccullough", "Nicholson", "Walton"};

    private String generateLastNamePrivate() {
        Random rnd = new Random();
        return lastNamePrivate[rnd.nextInt(lastNamePrivate.length)];
    }


    private static String[] firstNamePrivate = new String[]{"Jackson", "Dalton", "Remedios", "Kareem", "Carter", "Rhiannon", "Ora", "Knox", "Jamal", "Zephania",
            "Peter", "Aladdin", "Jana", "Brendan", "Ignatius", "Noah", "Gisela", "Mufutau",
            "Laith", "Uma", "Chanda", "Ava", "Uriel", "Ella", "Aspen", "Jelani",
            "Vaughan", "Beck", "Driscoll", "Drake", "Violet", "Ora", "Kaitlin", "Orson",
            "Daria", "Miranda", "Kelly", "Xyla", "Dalton", "Zenia", "Xantha",
            "Yuri", "Adrian", "Imelda", "Bethany", "Inga", "Buffy",
            "Jamal", "Brenden", "Nigel", "Hammett", "Emily", "Raymond", "Eric", "Leroy", "Silas", "Quynn", "Katell", "Willa", "Anastasia", "Renee", "Tara",
            "Ramona", "Ethan", "Maisie", "Alec", "Yoshio", "Carol", "Zia", "Colleen", "Candace",
            "Wyoming", "Christine", "Cassady", "Hector", "Erasmus", "Lisandra", "Keiko", "Prescott", "Oleg", "Daniel", "Burke",
            "Alea", "Alexa", "Irma", "Lynn", "TaShya", "Colin", "Brynn", "Selma", "Diana", "Velma", "Orson"
    };

    private String generateFirstName() {
        Random rnd = new Random();
        return firstNamePrivate[rnd.nextInt(firstNamePrivate.length)];
    }

    private static String[] chineseFirstNamesPrivate = new String[]{"\u66fc", "\u5349", "\u854a", "\u8431", "\u65cb",
            "\u5343\u67d4", "\u5c14\u5bb9", "\u78a7\u4e91", "\u74a8", "\u7199", "\u741b", "\u74a0",
            "\u9526", "\u7430", "\u73a5", "\u73ae", "\u73f2", "\u5bb6\u8f89", "\u51ef\u6587"};

    private static String[] chineseSurnamesPrivate = new String[]{"\u5b89", "\u5f35", "\u8d99", "\u8d99", "\u77bf", "\u6234",
            "\u66fe", "\u8303", "\u845b", "\u570b", "\u53e4", "\u5ee3", "\u570b", "\u90dd", "\u548c", "\u4f55",
            "\u856d", "\u8a31", "\u8cc8", "\u8523", "\u77cd", "\u5289", "\u99ac", "\u6885", "\u6885", "\u8076",
            "\u6710", "\u6c99", "\u8b1d", "\u5981"
    };

    /**
     * Returns one random entry of chineseSurnamesPrivate.
     */
    private String generateChineseName() {
        Random rnd = new Random();
        return chineseSurnamesPrivate[rnd.nextInt(chineseSurnamesPrivate.length)];
    }

    private static String[] estatesPrivate = new String[]{"Abba House", "Aberdeen Centre", "Ap Lei Chau Centre", "Bayshore Apartments",
            "Billion Court - Aberdeen/Ap Lei Chau", "Coble Court", "Comfort Centre", "Command Tower",
            "Ever Secure Mansion", "Fortune Mansion -Ap Lei Chau", "Full Jade Mansion", "Grandview Garden - Aberdeen/Ap Lei Chau",
            "Harrow Mansion", "Hip Sing Mansion", "Hoi Fai Mansion", "Hoi Lee Building - Aberdeen/Ap Lei Chau",
            "Hung Fook Court", "Hung Shing Building", "Jing Hui Garden", "Jumbo Building",
            "Ka Fook Court", "Ka Lung Court", "Ka Wo Building - Aberdeen/Ap Lei Chau", "Kin Fai Building - Aberdeen/Ap Lei Chau",
            "Kingston Mansion", "Kong Kai Building", "May Court", "Ngan Fung Building",
            "Ocean House", "On Fai Building", "On Tai Building - Aberdeen/Ap Lei Chau", "Pat Leung Building",
            "Pelene Mansion", "Port Centre", "Seaview Court", "Sham Wan Tower",
            "Shun Fung Court - Aberdeen/Ap Lei Chau", "Shun King Court", "Silver Mansion", "Siu Kwan Mansion",
            "South Horizons", "South View Garden", "Tin Wan Court", "Toho Court",
            "Wai King Mansion", "Waterfront South",
            "Yee Hing Building", "Yee On Building", "Yee Tiam Building", "Yen Ching Building",
            "Yen Shing Mansion", "Yue Fai Court", "Yue On Court"};

    private static String[] blockTowerPrivate = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J"};

    private static String[] courtPrivate = new String[]{"Hoi Chun Court", "Hoi Chu Court", "Hoi Shan Court", "Hoi Wu Court",
            "Kong Fu Court", "Kong Shing Court", "Kong Cheong Court", "Kong Tai Court",
            "Kong Wing Court", "Kong Hing Court",
            "Hoi Tsing Court", "Hoi Ying Court", "Hoi Tin Court", "Hoi Lung Court",
            "Mei Kwong Court", "Mei Fai Court", "Mei Fung Court",
            "Kwun Hoi Court", "Kwun Chiu Court", "Kwun King Court"};

    /**
     * Random entry of estatesPrivate, used for both building and street fields.
     */
    private String randomEstate() {
        Random rnd = new Random();
        int index = rnd.nextInt(estatesPrivate.length);
        return estatesPrivate[index];
    }

    /**
     * "Block " followed by one random letter from blockTowerPrivate.
     */
    private String generateBlock() {
        Random rnd = new Random();
        int index = rnd.nextInt(blockTowerPrivate.length);
        return "Block " + blockTowerPrivate[index];
    }

    /**
     * Eight random digits in two groups of four separated by a space, such as 1234 5678; the
     * digits are appended as text, so leading zeros are kept.
     */
    private String randomPhone() {
        StringBuffer result = new StringBuffer();
        Random rnd = new Random();
        int n = 0;
        n = rnd.nextInt(10);
        result.append("" + n);
        n = rnd.nextInt(10);
        result.append("" + n);
        n = rnd.nextInt(10);
        result.append("" + n);
        n = rnd.nextInt(10);
        result.append("" + n);
        result.append(" ");
        n = rnd.nextInt(10);
        result.append("" + n);
        n = rnd.nextInt(10);
        result.append("" + n);
        n = rnd.nextInt(10);
        result.append("" + n);
        n = rnd.nextInt(10);
        result.append("" + n);
        return result.toString();
    }


    /**
     * Lists the dates bookingHomeShared generates for the series, one DTO per date with only the
     * start date set.
     */
    public List<AvailableBookingTimeResourceDto> getRepeatingFrom(Repeating repeatingCriteria) {
        List<LocalDate> dates = bookingHomeShared.generateListOfDatesFrom(repeatingCriteria);
        List<AvailableBookingTimeResourceDto> result = new LinkedList<AvailableBookingTimeResourceDto>();

        for (LocalDate date : dates) {
            AvailableBookingTimeResourceDto add = new AvailableBookingTimeResourceDto();
            add.setStartDate(date);
            result.add(add);
        }

        return result;
    }

    /**
     * Marks Receipts <code>receiptIds</code> as paid.
     */
    @Transactional
    public String markReceiptsAsPaid(List<Long> receiptIds, LocalDate today) {
        if (receiptIds == null) {
            return "ok";
        }

        for (Long receiptId : receiptIds) {
            // Each id is turned into its receipt number within the user group, and
            // payReceiptNumberImpl then pays the newest receipt carrying that number; an id
            // outside the group makes getSingleResult throw NoResultException.
            payReceiptNumberImpl((Long) entityManager.createQuery("select r.receiptNumber from CustomerReceipt r where r.id = :id and r.userGroup = :userGroup")
                    .setParameter("id", receiptId).setParameter("userGroup", userGroupId).getSingleResult(), today);
        }
        entityManager.flush();
        return "ok";
    }

    /**
     * Adds every customer to every listed entry's group through addCustomerToBookingsGroupImpl
     * with flushing off, then flushes once at the end.
     */
    @Transactional
    public String addStudentsToClasses(List<Long> customerIds,
                                       List<Long> customerBookingIds) {
        for (Long customerBookingId : customerBookingIds) {
            for (Long id : customerIds) {
                addCustomerToBookingsGroupImpl(customerBookingId, id, false);
            }
        }
        entityManager.flush();
        return "ok";
    }

    /**
     * Replaces the receipt_image_file setting: the old row for the user group is bulk-deleted and
     * flushed, then a new row stores the file name as value and the image bytes as binary data.
     */
    @Transactional
    public String saveTopLeftReceiptLogo(String imageFile, byte[] image) {
        final String name = "receipt_image_file";
        entityManager.createQuery("delete from SystemSetting s where s.userGroup = :userGroup and  s.name = :name").setParameter("userGroup", userGroupId).setParameter("name", name).executeUpdate();
        entityManager.flush();
        SystemSetting setting = new SystemSetting();
        setting.setName("receipt_image_file");
        setting.setValue(imageFile);
        setting.setBinaryData(image);
        entityManager.persist(setting);
        entityManager.flush();
        return "ok";
    }

    /**
     * Returns the stored image bytes, or null when the setting is missing or the lookup fails for
     * any other reason, several matching rows included.
     */
    @Transactional
    public byte[] downloadTopLeftReceiptLogo() {
        final String name = "receipt_image_file";
        SystemSetting result = null;
        try {
            result = (SystemSetting) entityManager.createQuery("select s from SystemSetting s where s.userGroup = :userGroup and  s.name = :name").setParameter("userGroup", userGroupId).setParameter("name", name).getSingleResult();
            if (result == null) {
                return null;
            }
            return result.getBinaryData();
        } catch (NoResultException ex) {

        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Highest id among settings of that name in the user group; max over no rows gives null.
     */
    @Transactional
    public Long getSystemSettingId(String name) {
        Object result = entityManager.createQuery("select max(s.id) from SystemSetting s where s.name = :name and  s.userGroup = :userGroup").setParameter("name", name).setParameter("userGroup", userGroupId).getSingleResult();
        System.out.println(result);
        return (Long) result;
    }

}
