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

@Name("bookingHome")
@Restrict("#{identity.loggedIn}")
@Scope(ScopeType.CONVERSATION)
public class BookingHome extends EntityHome<Booking> implements AbstractService {

	private static final long serialVersionUID = 1L;

	
    @In
    FullTextEntityManager entityManager;
    
    @In(scope = ScopeType.SESSION, required = false)
    private Long customerId;
    
    @In(scope = ScopeType.SESSION, required = false)
    private Long staffId;
    
    @In(scope = ScopeType.SESSION, required = false)
    private Long clientTimezoneOffset;
    
    @In(scope = ScopeType.SESSION, required = false)
    private Boolean paidUserGroup;

    @Logger
    private Log log;

    @In(create=true)
    public BookingHomeShared bookingHomeShared; 
    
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
    	for (CustomerBooking customerBooking : list) {
    		customerBooking.getStrikeout();
    		customerBooking.getCustomer();
    	}
    	setInstance(selectedBooking);
		return "ok";
	}
    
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

    
    @Transactional 
    public List<BookingSessionDto> loadAllCustomerBookingSessionsForCustomerId(Integer id) {
    	List<BookingSessionDto> result = new LinkedList<BookingSessionDto>();

    	return result;
    }
    
    // Walks the customer's bookings and measurements so their lazy collections get loaded
    @Transactional
    protected static void forceLoadCustomerRelations(EntityManager entityManager, Customer customer) {
    	Set<CustomerBooking> allCustomerBookings = customer.getCustomerBookingList();
    	for (CustomerBooking allCustomerBooking : allCustomerBookings) {
    	}
		List<CustomerMeasurement> measurements = customer.getMeasurementList();
		for (CustomerMeasurement measurement : measurements) {
			measurement.getId();
		}
    	
    }

    @Transactional
    @End
    public void cancelEditing() {
    }

	@Override
	public void create() {
    	super.create();
	}
	
	@In(required=false, scope=ScopeType.SESSION)
	private Long userGroupId = 0L;
	
    @In(scope = ScopeType.SESSION, required = false)
    private Long browserSessionId;
    

	
	@Transactional
	public Long getUserGroup() {
		return userGroupId;
	}
    
    @Out(required = false)
    public List<Booking> customerBookings;

    @In(required = false, scope=ScopeType.CONVERSATION)
    @Out(required = false, scope=ScopeType.CONVERSATION)
    private BookingResource bookingResourceSelected;
    

     
    @Out(required = false, scope=ScopeType.EVENT)
    public List<Customer> autocompleteCustomers;
    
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
	
    @Transactional
    public String persistWithRelationships(BusinessDto businessDto, ClassTreatmentDto classTreatmentDto, 
    		CustomerDto customerDto, CustomerGroupDto customerGroupDto,
    		StaffDto staffDto, 
    		Boolean createNewBusiness, Boolean createNewClass, Boolean createNewCustomer, Boolean createNewCustomerGroup, Boolean createNewStaff, Boolean createNewResource,
    		Repeating repeatingCriteria,
    		FinancialCustomerBookingPrice financialCustomerBookingPrice,
    		FinancialStaffBookingPrice financialStaffBookingPrice) {
		
    	Boolean isSchool = getIsSchool();
    	
		bookingHomeShared.setInstance(getInstance());
		bookingHomeShared.setUserGroupId(userGroupId);
		return bookingHomeShared.persistWithRelationshipsImpl(businessDto, classTreatmentDto, customerDto, customerGroupDto,
    		staffDto, 
    		createNewBusiness, createNewClass, createNewCustomer, createNewCustomerGroup, createNewStaff,	createNewResource, 
    		repeatingCriteria,
    		financialCustomerBookingPrice, financialStaffBookingPrice, true, true, staffId, browserSessionId, isSchool);
    }
    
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

	@Transactional
	private boolean overTrialLimit() {
		return false;
	}	
	
    @Override
    @Transactional
	public String persist() {
    	Booking booking = (Booking) getInstance();
    	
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
	
    @Override
    @Transactional
    @End
    public String update() {
    	Booking booking = (Booking) getInstance();
    	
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
    
    @Transactional
    private void findTotalPastFutureSessions(List<Booking> bookings) {
    }

}
