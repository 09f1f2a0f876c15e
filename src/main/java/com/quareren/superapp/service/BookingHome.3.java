package com.quareren.superapp.service;

import com.quareren.superapp.dto.CachedCustomers;
import com.quareren.superapp.dto.CustomerName;
import com.quareren.superapp.model.Booking;
import com.quareren.superapp.model.BookingResource;
import com.quareren.superapp.model.Business;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.CustomerMeasurement;
import com.quareren.superapp.model.Staff;
import com.quareren.superapp.model.Strikeout;
import com.quareren.superapp.model.SystemSetting;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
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
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.framework.EntityHome;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

@Name("bookingHome")
@Restrict("#{identity.loggedIn}")
@Scope(ScopeType.CONVERSATION)
public class BookingHome extends EntityHome<Booking> implements AbstractService {
	
	/**
	 * Injected entity manager.
	 */
	@In FullTextEntityManager entityManager;
	
	/**
	 * Injected staff id.
	 */
	@In(scope=ScopeType.SESSION, required=false) private Long staffId;
	
	@In(create = true) public BookingHomeShared bookingHomeShared;
	
	/**
	 * The user group of the session.
	 */
	@In(required=false, scope=ScopeType.SESSION) private Long userGroupId = 0L;
		
	/**
	 * The currently selected booking.
	 */
	@In(required = false, scope = ScopeType.CONVERSATION) @Out(required = false, scope = ScopeType.CONVERSATION) 
	public Booking selectedBooking;
	
	@In(scope = ScopeType.SESSION, required = false) private Long browserSessionId;
		
	/**
	 * The customer booking list.
	 */
	@Out(required = false)
	public List<Booking> customerBookings;
	
    /**
     * Get all customers created after the given timestamp via cached customer object.
     */
    @SuppressWarnings("unchecked")
    @Transactional public CachedCustomers getAllCustomers(Long timestampLong) {
    	
    	DateTime timestamp = new DateTime(timestampLong);
    			
    	if (timestampLong == null || timestampLong <= 0L)
    		timestamp = new DateTime(1990, 1, 1, 0, 0, 0, 0);
    	
    	CachedCustomers result = new CachedCustomers();
    	
    	List<CustomerName> customerNames = new LinkedList<CustomerName>();
    			
    	List customers = null;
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

		Customer customer = booking.getCustomerBookingList().get(0).getCustomer();

		List<CustomerBooking> bookings = null;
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

		if ( !(booking.getCustomerBookingList().size() >= 1 && booking.getCustomerBookingList().size() <= 2) )
			return "fail";
    	
    	CustomerBooking preventStrikeout = booking.getCustomerBookingList().get(0);
    	
    	if (preventStrikeout.getStrikeout() != null)
    		return "fail";
    	
    	entityManager.persist(strikeout);

    	strikeoutBooking(booking, booking, booking.getCustomerBookingList().get(0), strikeout);

    	if (strikeout.getAllBookingsForThisCustomerOnThisDayStrikedOut()) {
    		for (CustomerBooking b : bookings) {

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
    	
		if ( !(currentBooking.getCustomerBookingList().size() >= 1 && currentBooking.getCustomerBookingList().size() < 2) )
			return;
    	
    	List<CustomerBooking> customerBookingList = currentBooking.getCustomerBookingList();

    	CustomerBooking firstCustomerBooking = customerBookingList.get(0);

    	if (firstCustomerBooking.getBookingOrder() > 0L)
    		return;
    	
    	for (CustomerBooking customerBookingShift : customerBookingList) { // there should be only one... 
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
		booking = (Booking)entityManager.find(Booking.class, booking.getId());
		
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

	@Transactional private void upgradeDatabase19() {
		List<Booking> booking = entityManager.createQuery("select b from Booking b").getResultList();
		for (Booking bookingItem : booking) {
			bookingItem.setStartTimeNumber(bookingItem.getStartTime());
			entityManager.persist(bookingItem);
		}
		
	}

	@Transactional private void upgradeDatabase18() {
		entityManager.createQuery("update UserGroup r set r.paidUserGroup = false where id >= 0").
		executeUpdate();
	}
	
	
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
	
	private Boolean notNullBoolean(Boolean freeTrialLegacy) {
		
		if (freeTrialLegacy == null)
			return false;
		
		return freeTrialLegacy;
	}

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
	
	@Transactional public String moveBooking(Long bookingId, LocalDate toDate, LocalTime toTime, 
			BookingResource toResource) {
				
		moveBooking2(bookingId, toDate, toTime, toResource, null);
		
		return "ok";
	}
	
	@Transactional public String moveBookingStaff(Long bookingId, LocalDate toDate, LocalTime toTime, 
			Staff toStaff) {
				
		moveBooking2(bookingId, toDate, toTime, null, toStaff);
		
		return "ok";
	}
	
	@Transactional private String moveBooking2(Long bookingId, LocalDate toDate, LocalTime toTime, 
			BookingResource toResource, Staff toStaff) {
		
		toTime = new LocalTime(toTime.getHourOfDay(), toTime.getMinuteOfHour()); // keep only hours and minutes
		
		Booking booking = entityManager.find(Booking.class, bookingId);
		
		List<CustomerBooking> customerBookings = booking.getCustomerBookingList();
		
		if (customerBookings.size() == 0)
			return "fail";

		if ( !(customerBookings.size() < 2) )
			return "fail";
		
		CustomerBooking moveCustomerBooking = booking.getCustomerBookingList().get(0);
		
		Booking bookingAtMoveDestination = null;
		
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
				
		Strikeout strikeout = new Strikeout();
		strikeout.setBookingMoved(true);
		strikeout.setAllBookingsForThisCustomerOnThisDayStrikedOut(false);
		strikeout.setCustomerBooking(moveCustomerBooking);
		
		strikeoutImplementation(booking, strikeout);
		
		entityManager.persist(booking);
		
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
	
	@Transactional @End public String deleteBookingResource(Long id) {
   		
		BookingResource resource = entityManager.find(BookingResource.class, id);
		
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
		
		entityManager.createQuery("update BookingResource r set r.deletedResource = true " +
				"where id = :bid").
		setParameter("bid", id).executeUpdate();		
		
		// rewrite the display order
		
		Long displayOrder = 0L;
		for (BookingResource bookingResource : bookingResources) {
			bookingResource.setDisplayOrder(displayOrder++);
			entityManager.persist(bookingResource);
		}
		
		entityManager.flush();
		
		return "ok";
	}
		
	/**
	 * The currently selected booking resource.
	 */
	@In(required=false, scope=ScopeType.CONVERSATION)
	@Out(required=false, scope=ScopeType.CONVERSATION)
	private BookingResource bookingResourceSelected;
	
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
		
		bookingResourceSelected = entityManager.find(BookingResource.class, id);
	
		return "ok";
	}
	
	/**
	 * Saves the currently selected booking resource to the persistence store.
	 * 
	 * @param businessId Negative for no business.
	 * @return
	 */
	@Transactional @End public String saveBookingResource(Long businessId) {
		
   		if (businessId >= 0) {
   			Business business = entityManager.find(Business.class, businessId);
   			bookingResourceSelected.setInBusiness(business);
   		}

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
		
   		if (businessId >= 0) {
   			Business business = entityManager.find(Business.class, businessId);
   			resource.setInBusiness(business);   		
   		}
		
	   	entityManager.persist(resource);		
		entityManager.flush();;
		
		return "ok";
	}
}
