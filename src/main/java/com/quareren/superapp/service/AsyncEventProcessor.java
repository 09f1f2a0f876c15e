/*
 * Seeds up to four demo accounts with default settings, sample bookings and staff availability,
 * and tops them up again whenever dailyEvent fires on its Seam/Quartz timer. createDemoUser calls
 * createDemoUserImpl once per account; that method creates the user group, user and settings only
 * when the user name is missing, and then always calls createDemoBookings. createDemoBookings
 * counts existing bookings and availabilities and fills any shortfall through createDemoBooking
 * (one day per call) or createDemoBookingSchool (a batch spread over many days). Every query and
 * persist is scoped by the shared userGroupId field. Each entry point saves that field, points it,
 * bookingHomeShared and the session context at the demo group, and restores all three afterwards.
 * The generate* helpers build newline-separated name lists that are passed to
 * setupUserSettingsImpl.
 */
package com.quareren.superapp.service;

import com.quareren.superapp.dto.BusinessDto;
import com.quareren.superapp.dto.ClassTreatmentDto;
import com.quareren.superapp.dto.CustomerDto;
import com.quareren.superapp.dto.CustomerGroupDto;
import com.quareren.superapp.dto.StaffDto;
import com.quareren.superapp.model.Booking;
import com.quareren.superapp.model.BookingResource;
import com.quareren.superapp.model.BookingUser;
import com.quareren.superapp.model.Business;
import com.quareren.superapp.model.ClassTreatment;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.FinancialCustomerBookingPrice;
import com.quareren.superapp.model.FinancialStaffBookingPrice;
import com.quareren.superapp.model.Repeating;
import com.quareren.superapp.model.Staff;
import com.quareren.superapp.model.StaffAvailability;
import com.quareren.superapp.model.StaffAvailabilityType;
import com.quareren.superapp.model.UserGroup;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.hibernate.search.jpa.FullTextEntityManager;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.annotations.async.Asynchronous;
import org.jboss.seam.annotations.async.Expiration;
import org.jboss.seam.annotations.async.IntervalCron;
import org.jboss.seam.async.QuartzTriggerHandle;
import org.jboss.seam.contexts.Contexts;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/*
 * Creates the demo users and keeps them filled with sample bookings and staff availability.
 * dailyEvent is run asynchronously on a timer.
 */

@Name("asyncEventProcessor")
@AutoCreate
@Scope(ScopeType.APPLICATION)
public class AsyncEventProcessor {
	
    /**
     * Hibernate Search's full-text EntityManager, injected by Seam; here it is used only for plain
     * JPQL queries, persist and flush.
     */
    @In FullTextEntityManager entityManager;
    
    /**
     * Group that every query in the booking generators filters on. Because the component is
     * application scoped, this single value is shared by all calls; it starts at 0 and is swapped
     * to a demo group only for the duration of a seeding run.
     */
    private Long userGroupId = 0L;
    
    /**
     * Created on demand if absent; it receives each generated booking and performs the actual
     * persisting with its relationships.
     */
    @In(create=true)
	private BookingHomeShared bookingHomeShared;
    
    /**
     * Makes the new booking the current instance of bookingHomeShared, ahead of the
     * persistWithRelationshipsImpl call made for the same booking.
     */
    @Transactional
	private void setInstance(Booking booking) {
		bookingHomeShared.setInstance(booking);	
	}
    
	/**
	 * Splits on runs of whitespace and returns the second word only when there are exactly two
	 * words, so "x y" gives "y" while a one-word or three-word name gives an empty string.
	 */
	private String lastNameFromString(String fullName)
	{
		String[] strings = fullName.split("\\s+");
		if (strings != null && strings.length == 2)
			return strings[1];
		return "";				
	}
	
	/**
	 * Mirror of lastNameFromString: "x y" gives "x", and any name that is not exactly two words
	 * gives an empty string.
	 */
	private String firstNameFromString(String fullName)
	{
		String[] strings = fullName.split("\\s+");
		if (strings != null && strings.length == 2)
			return strings[0];
		return "";				
	}
	
	/**
	 * Tops up bookings and staff availability for an existing demo user; it does nothing unless
	 * exactly one user has this name. The flush at the end runs only for new availabilities,
	 * because the booking generators flush on their own.
	 */
	@Transactional
	private void createDemoBookings(String demoUserName, String userType) {
		Boolean changed = false;
        List<BookingUser> users = entityManager.createQuery("select u from BookingUser u where u.userName = :userName")
		.setParameter("userName", demoUserName).getResultList();
		// Zero matches or duplicate user names both skip all seeding, so userGroupId is never
		// switched in those cases.
		if (users.size() == 1) {
        	// This is an update for an existing user
        	// We'll now add fake bookings for this user if there are too few
        	BookingUser user = users.get(0);
        	// The previous group is kept so it can be restored after seeding, since the generators
        	// below read the field instead of taking a parameter.
        	Long oldUserGroupId = userGroupId;
        	userGroupId = user.getUserGroup();
        	Contexts.getSessionContext().set("userGroupId", userGroupId);
        	// Spa, language school and music school share the per-day filling; the
        	// visiting-teacher type gets a single batch instead.
        	if (userType.equals("spa_booking_type") || userType.equals("language_teaching_school_booking_type") ||
        			userType.equals("music_learning_school_booking_type")) {
        		LocalDate startDate = new LocalDate().minusDays(3);
        		LocalDate endDate = new LocalDate().plusDays(8);
            	// Walks 11 days, from three days ago through seven days ahead, because endDate at
            	// eight days ahead is exclusive.
            	for(LocalDate today = startDate.plusDays(0); today.isBefore(endDate); today = today.plusDays(1))
            	{
            		Long totalCount = (Long) entityManager.createQuery("select count(b) from Booking b where b.startDate = :startDate and b.userGroup = :userGroupId")
            			.setParameter("startDate", today)
            			.setParameter("userGroupId", userGroupId).getSingleResult();
            		// A day with 10 or more bookings is left alone; otherwise a full day is added
            		// for every resource, so a partly filled day can end up with overlapping
            		// slots.
            		if (totalCount < 10) {
            			createDemoBooking(today);
            		}
            	}
        	} else if (userType.equals("teachers_visiting_schools_booking_type")) {
        		LocalDate startDate = new LocalDate().minusDays(3);
        		LocalDate endDate = new LocalDate().plusDays(8);
        		LocalDate today = startDate.plusDays(0);
        		
        		// Counts bookings starting strictly after three days ago, in the whole group and
        		// not per day. Below 50, one batch of 100 bookings is created from that start
        		// date.
        		Long totalCount = (Long) entityManager.createQuery("select count(b) from Booking b where b.startDate > :startDate and b.userGroup = :userGroupId")
            		.setParameter("startDate", today)
            		.setParameter("userGroupId", userGroupId).getSingleResult();
            	if (totalCount < 50) {
            		createDemoBookingSchool(today);
            	}
        	}
        	
    		// If there are fewer than 5 staff availabilities then create 40 more
    		LocalDate today = new LocalDate();
    		Long countAvailability = (Long) entityManager.createQuery("select count(s) from StaffAvailability s where s.userGroup = :userGroupId")
    				.setParameter("userGroupId", userGroupId).getSingleResult();
    		// Only a nearly empty group (fewer than 5 availabilities of any date) gets new ones,
    		// so repeated daily runs do not keep adding them.
    		if (countAvailability < 5) {
    			List<Staff> staffs = entityManager.createQuery("select s from Staff s where s.userGroup = :userGroupId")
    				.setParameter("userGroupId", userGroupId).getResultList();
    			if (staffs.size() > 0) {
    				// Each of the 40 availabilities goes to a different staff member, because of
    				// the redraw loop; 40 picks therefore need at least 40 staff in the group.
    				Random rand = new Random();
    				HashSet<Staff> seenStaff = new HashSet<Staff>();
    				
    				for(int n = 0; n < 40; n++) {
    					Staff staff = staffs.get(rand.nextInt(staffs.size()));
    					while (seenStaff.contains(staff)) {
    						staff = staffs.get(rand.nextInt(staffs.size()));
    					}
    					seenStaff.add(staff);
    					StaffAvailability availability = new StaffAvailability();
    					// The availability covers a single day, 0 to 59 days ahead, so its start
    					// and end dates are the same.
    					int daysInFutureRand = rand.nextInt(60);
    					availability.setStartDate(today.plusDays(daysInFutureRand));
    					availability.setEndDate(today.plusDays(daysInFutureRand));
    					StaffAvailabilityType availabilityType = StaffAvailabilityType.SingleDate;
    					availability.setAvailabilityType(availabilityType);
    					// The same hour shift is applied to start and end. With fiveRand 2,
    					// minutes 15 and 0, the window is 12:15 to 18:00; every window runs
    					// between 5h15 and 6h45, starting between 10:00 and 14:45.
    					int fiveRand = rand.nextInt(5);
    					int minuteRand1 = rand.nextInt(4) * 15;
    					int minuteRand2 = rand.nextInt(4) * 15;
    					availability.setStartTime(new LocalTime(10 + fiveRand, minuteRand1));
    					availability.setEndTime(new LocalTime(16 + fiveRand, minuteRand2));
    					availability.setAvailable(true);
    					availability.setNote("");
    					availability.setAvailableStaff(staff);
    					entityManager.persist(availability);
    				}
    				seenStaff = null;
    				changed = true;
    			}	
    		}
        	
    		// New bookings are flushed by their own generators, so this flush covers the
    		// availabilities persisted above.
    		if (changed) {
    	        entityManager.flush();
    		}
            // Restores the caller's group on the field, on bookingHomeShared (which the generators
            // set) and in the session context.
            userGroupId = oldUserGroupId;
            bookingHomeShared.setUserGroupId(userGroupId);
        	Contexts.getSessionContext().set("userGroupId", userGroupId);
		}
	}

	/**
	 * Creates 100 bookings without a booking resource, each tied to a random business, class,
	 * customer and staff member of the current group. Every list it draws from must be non-empty,
	 * because rand.nextInt needs a positive bound.
	 */
	@Transactional
	private void createDemoBookingSchool(LocalDate today)
	{
		List<Business> businesses = entityManager.createQuery("select b from Business b where b.userGroup = :userGroupId")
    			.setParameter("userGroupId", userGroupId).getResultList();
		Random rand = new Random();
		BusinessDto businessDto = null;
		List<BookingResource> resources = entityManager.createQuery("select r from BookingResource r where r.userGroup = :userGroupId")
    			.setParameter("userGroupId", userGroupId).getResultList();
		List<ClassTreatment> classTreatments = entityManager.createQuery("select c from ClassTreatment c where c.userGroup = :userGroupId")
    			.setParameter("userGroupId", userGroupId).getResultList();
		List<Customer> customers = entityManager.createQuery("select c from Customer c where c.userGroup = :userGroupId")
    			.setParameter("userGroupId", userGroupId).getResultList();
		List<Staff> staffs = entityManager.createQuery("select s from Staff s where s.userGroup = :userGroupId order by s.lastName")
    			.setParameter("userGroupId", userGroupId).getResultList();
		
		for(int loop = 0; loop < 100; loop++)
		{
			businessDto = new BusinessDto();
			
			Business business = businesses.get(rand.nextInt(businesses.size()));
			businessDto.setId(business.getId());
			
			// The start is on the hour, from 9:00 to 16:00, and the date is 0 to 99 days after the
			// given date. With today set to three days ago, that spans roughly three days back to
			// 96 days ahead.
			int startHour = 9 + rand.nextInt(8);
			int startMinute = 0;
			LocalTime currentTime = new LocalTime(startHour, startMinute);
			LocalDate startDate = today.plusDays(rand.nextInt(100));	
			ClassTreatment classTreatment = classTreatments.get(rand.nextInt(classTreatments.size()));
			ClassTreatmentDto classTreatmentDto = new ClassTreatmentDto();
			classTreatmentDto.setId(classTreatment.getId());
			Customer customer = customers.get(rand.nextInt(customers.size()));
			CustomerDto customerDto = new CustomerDto();
			customerDto.setId(customer.getId());
			// Base 120 minutes: case 0 gives 210, case 1 gives 150, case 2 gives 165 and case 3
			// leaves 120.
			Long duration = 120L;
			int randDuration = rand.nextInt(4);
			if (randDuration == 0)
				duration += 60L + 30L;
			if (randDuration == 1)
				duration += 30L;
			if (randDuration == 2)
				duration += 45L;
			
			LocalTime endTime = currentTime.plusMinutes(duration.intValue());

			Staff staff = null;
			StaffDto staffDto = new StaffDto();
			staff = staffs.get(rand.nextInt(staffs.size()));
			staffDto.setId(staff.getId());
			CustomerGroupDto customerGroupDto = null;
			Repeating repeatingCriteria = null;
			FinancialCustomerBookingPrice financialCustomerBookingPrice = null;
			FinancialStaffBookingPrice financialStaffBookingPrice = null;

			Booking booking = new Booking();
			booking.setBookingResource(null);
			booking.setStartDate(startDate);
			booking.setStartTime(currentTime);
			CustomerBooking customerBooking = new CustomerBooking();
			customerBooking.setBooking(booking);
			customerBooking.setBookingNote("");
			customerBooking.setBookingOrder(0L);
			customerBooking.setDurationMinutes(duration);
			
			financialCustomerBookingPrice = new FinancialCustomerBookingPrice();
			financialCustomerBookingPrice.setEachCustomerAmount(classTreatment.getPriceFixed());
			
			financialStaffBookingPrice = new FinancialStaffBookingPrice();
			// The staff amount is the hourly price times hours. For 150 minutes that is 150 / 60.0
			// = 2.5 times the rate, and each possible duration divides into an exactly
			// representable double.
			financialStaffBookingPrice.setEachStaffAmount(staff.getPricePerHour().multiply(new BigDecimal(duration / 60.0)));

			booking.getCustomerBookingList().add(customerBooking);
			// The booking, with its single customer booking, is handed over before
			// persistWithRelationshipsImpl is called.
			setInstance(booking);
				
			// About one booking in three becomes a group of 3 to 22 customers.
			if (rand.nextInt(3) == 0)
			{
				customerGroupDto = new CustomerGroupDto();
				int people = rand.nextInt(20) + 3;
				HashSet<Customer> addedCustomers = new HashSet<Customer>();
				for(int l = 0; l < people; l++)
				{
					Customer customerAdd = customers.get(rand.nextInt(customers.size()));
					// Redraws until a customer not yet in the group comes up, so the group members
					// are distinct. The loop needs at least as many customers as the group size.
					while (addedCustomers.contains(customerAdd))
					{
						customerAdd = customers.get(rand.nextInt(customers.size()));
					}
					addedCustomers.add(customerAdd);
					CustomerDto customerDtoAdd = new CustomerDto();
					customerDtoAdd.setId(customerAdd.getId());
					customerGroupDto.getGroupCustomers().add(customerDtoAdd);
				}
				addedCustomers = null;
				// With a group present, the single-customer DTO is dropped so only the group is
				// passed to the persist call.
				customerDto = null;
				customerGroupDto.setTotalNumberOfCustomersInGroup(new Long(customerGroupDto.getGroupCustomers().size()));
			}
			bookingHomeShared.setUserGroupId(userGroupId);
			// The ninth flag is true only for group bookings. This call differs from the one in
			// createDemoBooking only in the fifteenth argument, which is true here.
			bookingHomeShared.persistWithRelationshipsImpl(businessDto, classTreatmentDto, customerDto, customerGroupDto, staffDto, false, false, false, customerGroupDto != null, false, false, repeatingCriteria, financialCustomerBookingPrice, financialStaffBookingPrice, true, false, 0L, 0L, true);
		}
        entityManager.flush();
	}

	/**
	 * Fills one date for every booking resource with back-to-back bookings from 9:00, assigning
	 * staff in last-name order and rotating to the next one at random.
	 */
	@Transactional
	private void createDemoBooking(LocalDate today) {
		
		Random rand = new Random();
		BusinessDto businessDto = null;
		List<BookingResource> resources = entityManager.createQuery("select r from BookingResource r where r.userGroup = :userGroupId")
    			.setParameter("userGroupId", userGroupId).getResultList();
		List<ClassTreatment> classTreatments = entityManager.createQuery("select c from ClassTreatment c where c.userGroup = :userGroupId")
    			.setParameter("userGroupId", userGroupId).getResultList();
		List<Customer> customers = entityManager.createQuery("select c from Customer c where c.userGroup = :userGroupId")
    			.setParameter("userGroupId", userGroupId).getResultList();
		List<Staff> staffs = entityManager.createQuery("select s from Staff s where s.userGroup = :userGroupId order by s.lastName")
    			.setParameter("userGroupId", userGroupId).getResultList();
		// The staff cursor is not reset per resource, so the rotation carries on from one room to
		// the next.
		int staffLeftIndex = 0;
		for(BookingResource resource : resources) {
			
			int startHour = 9;
			int startMinute = 0;
			int endHour = 18;
			int endMinute = 30;
			LocalTime currentTime = new LocalTime(startHour, startMinute);
			LocalTime endTime = new LocalTime(endHour, endMinute);
			// A new booking is started while the current time is before 18:30. A 90-minute booking
			// starting at 18:15 therefore runs until 19:45.
			while (currentTime.isBefore(endTime))
			{
				ClassTreatment classTreatment = classTreatments.get(rand.nextInt(classTreatments.size()));
				ClassTreatmentDto classTreatmentDto = new ClassTreatmentDto();
				classTreatmentDto.setId(classTreatment.getId());
				Customer customer = customers.get(rand.nextInt(customers.size()));
				CustomerDto customerDto = new CustomerDto();
				customerDto.setId(customer.getId());
				// Each of 90, 30, 45 and 60 minutes has a one-in-four chance.
				Long duration = 60L;
				int randDuration = rand.nextInt(4);
				if (randDuration == 0)
					duration = 90L;
				if (randDuration == 1)
					duration = 30L;
				if (randDuration == 2)
					duration = 45L;
				
				LocalTime newTime = currentTime.plusMinutes(duration.intValue());

				Staff staff = null;
				StaffDto staffDto = new StaffDto();
				// The current staff member keeps bookings until a one-in-four draw moves the
				// cursor forward, and it wraps to the first staff member after the last. With no
				// staff the DTO stays without an id.
				if (staffLeftIndex < staffs.size())
				{
					staff = staffs.get(staffLeftIndex);
					staffDto.setId(staff.getId());
					if (rand.nextInt(4) == 0)
						staffLeftIndex++;
					if (staffLeftIndex >= staffs.size())
						staffLeftIndex = 0;
				}
				CustomerGroupDto customerGroupDto = null;
				Repeating repeatingCriteria = null;
				FinancialCustomerBookingPrice financialCustomerBookingPrice = null;
				FinancialStaffBookingPrice financialStaffBookingPrice = null;

				Booking booking = new Booking();
				booking.setBookingResource(resource);
				LocalDate startDate = today.plusDays(0);
				booking.setStartDate(startDate);
				booking.setStartTime(currentTime);
				CustomerBooking customerBooking = new CustomerBooking();
				customerBooking.setBooking(booking);
				customerBooking.setBookingNote("");
				customerBooking.setBookingOrder(0L);
				customerBooking.setDurationMinutes(duration);
				
				financialCustomerBookingPrice = new FinancialCustomerBookingPrice();
				financialCustomerBookingPrice.setEachCustomerAmount(classTreatment.getPriceFixed());
				
				financialStaffBookingPrice = new FinancialStaffBookingPrice();
				// For a 45-minute booking the staff amount is the hourly price times 0.75.
				financialStaffBookingPrice.setEachStaffAmount(staff.getPricePerHour().multiply(new BigDecimal(duration / 60.0)));

				booking.getCustomerBookingList().add(customerBooking);
				setInstance(booking);
				
				// About one booking in five becomes a group of 3 to 12 distinct customers.
				if (rand.nextInt(5) == 0)
				{
					customerGroupDto = new CustomerGroupDto();
					int people = rand.nextInt(10) + 3;
					HashSet<Customer> addedCustomers = new HashSet<Customer>();
					for(int l = 0; l < people; l++)
					{
						Customer customerAdd = customers.get(rand.nextInt(customers.size()));
						while (addedCustomers.contains(customerAdd))
						{
							customerAdd = customers.get(rand.nextInt(customers.size()));
						}
						addedCustomers.add(customerAdd);
						CustomerDto customerDtoAdd = new CustomerDto();
						customerDtoAdd.setId(customerAdd.getId());
						customerGroupDto.getGroupCustomers().add(customerDtoAdd);
					}
					addedCustomers = null;
					// As in the school generator, only the group is passed once one exists.
					customerDto = null;
					customerGroupDto.setTotalNumberOfCustomersInGroup(new Long(customerGroupDto.getGroupCustomers().size()));
				}
				bookingHomeShared.setUserGroupId(userGroupId);
				bookingHomeShared.persistWithRelationshipsImpl(businessDto, classTreatmentDto, customerDto, customerGroupDto, staffDto, false, false, false, customerGroupDto != null, false, false, repeatingCriteria, financialCustomerBookingPrice, financialStaffBookingPrice, false, false, 0L, 0L, true);
				// The next slot starts at this booking's end, plus any gap added below.
				currentTime = newTime;
				//randomly add free time before the next booking
				if (rand.nextInt(4) == 0)
					currentTime = currentTime.plusMinutes(15);
				// The two independent 15-minute draws give no gap 9/16 of the time, 15 minutes
				// 6/16 and 30 minutes 1/16.
				if (rand.nextInt(4) == 0)
					currentTime = currentTime.plusMinutes(15);
			}
		}
        // Flushes all bookings created for this date in one go.
        entityManager.flush();
	}
	
	/**
	 * Public entry point, also used by dailyEvent; the four accounts are processed in the order
	 * listed, each with its own booking type string.
	 */
	@Transactional
	public void createDemoUser() {
		// Each demo user is created if it doesn't exist yet
		// and then gets fake bookings if it has too few
		createDemoUserImpl("demospa", "spa_booking_type");
		createDemoUserImpl("demoteacher", "teachers_visiting_schools_booking_type");
		createDemoUserImpl("demoschool", "language_teaching_school_booking_type");
		createDemoUserImpl("demomusic", "music_learning_school_booking_type");
	}
	
	@Transactional
	private void createDemoUserImpl(String demoUserName, String userType) {
        // Existence is decided only by user name, so an account that already exists keeps its
        // settings and is just topped up.
        List users = entityManager.createQuery("select u from BookingUser u where u.userName = :userName")
		.setParameter("userName", demoUserName).getResultList();
        if (users == null || users.size() == 0) {
			String userName = demoUserName;
			String password = demoUserName;
			UserGroup userGroup = new UserGroup();
			userGroup.setGroupName(userName);
			// The group is persisted first, because its id becomes the user's group and the scope
			// for every setting created below.
			entityManager.persist(userGroup);
			
			Long oldUserGroupId = userGroupId;
			userGroupId = userGroup.getId();
			Contexts.getSessionContext().set("userGroupId", userGroupId);
			
			BookingUser bookingUser = new BookingUser();
			bookingUser.setEmailAddress("demo@demo-user.example");
			bookingUser.setUserName(userName);
			// The demo password equals the user name and is stored only in the form produced by
			// Authenticator.hashPassword.
			bookingUser.setUserPassword(Authenticator.hashPassword(password, null));
			bookingUser.setInGroup(userGroup.getId());
			bookingUser.setUserGroup(userGroup.getId());
			bookingUser.setAllowSetUserGroup(true);
			entityManager.persist(bookingUser);
			
	        // Flushes the new group and user before setupUserSettingsImpl creates data that refers
	        // to them.
	        entityManager.flush();
	        
	        // Only the visiting-teacher type gets school names (and true for the flag before
	        // them). The language school gets 15 rooms and the other types 5; all types ask for 20
	        // staff and 100 customers.
	        if (userType.equals("teachers_visiting_schools_booking_type")) {
	            bookingHomeShared.setUserGroupId(userGroupId);
	        	bookingHomeShared.setupUserSettingsImpl(userType, 15L, true, generateSchoolNames(), 5L, generateRoomNames(5), generateStaffNames(20), generateCustomerNames(100), generateClassNames(userType), true);
	        }
	        else if (userType.equals("language_teaching_school_booking_type")) {
	            bookingHomeShared.setUserGroupId(userGroupId);
	        	bookingHomeShared.setupUserSettingsImpl(userType, 15L, false, "", 5L, generateRoomNames(15), generateStaffNames(20), generateCustomerNames(100), generateClassNames(userType), true);
	        } else {
	            bookingHomeShared.setUserGroupId(userGroupId);
	        	bookingHomeShared.setupUserSettingsImpl(userType, 15L, false, "", 5L, generateRoomNames(5), generateStaffNames(20), generateCustomerNames(100), generateClassNames(userType), true);
	        }
	        
	        // Restores the caller's group in all three places before seeding, so
	        // createDemoBookings can do its own save and restore.
	        userGroupId = oldUserGroupId;
        	bookingHomeShared.setUserGroupId(userGroupId);
			Contexts.getSessionContext().set("userGroupId", userGroupId);
        }
        
        // Runs for both new and existing users; a newly created user is looked up again by name
        // inside.
        createDemoBookings(demoUserName, userType);
	}
	
	/**
	 * Returns the five school names joined by newlines, with no trailing newline.
	 */
	@Transactional
	private String generateSchoolNames() {
		String[] names = {
				"Example school 1",
				"Example school 2",
				"Example school 3",
				"Australian International School",
				"Canadian International School"
		};
		StringBuffer result = new StringBuffer();		
		for (String name : names) {
			if (result.length() > 0) {
				result.append("\n");
			}
			result.append(name);
		}
		return result.toString();
	}
	
	/**
	 * Picks a class list by booking type. The spa type, and any type not matched, falls to the
	 * last branch; the result is newline-joined like the other lists.
	 */
	@Transactional
	private String generateClassNames(String userType) {
		String[] names = null;
		if (userType.equals("teachers_visiting_schools_booking_type")) {
			names = new String[] {
					"English level 1 class",
					"Dance class",
					"English level 2 class",
					"English level 3 class",
					"English level 4 class"
			};
		}
		else if (userType.equals("language_teaching_school_booking_type")) {
			names = new String[] {
					"English level 1 class",
					"English level 2 class",
					"English level 3 class",
					"English level 4 class"
			};
		} else if (userType.equals("music_learning_school_booking_type")) {
			names = new String[] {
					"Flute",
					"Piano",
					"Trumpet",
					"Clarinet",
					"Cello",
					"Harp",
					"Theory"
			};
		}
		else {
			names = new String[] {
					"Massage",
					"Thai massage",
					"Hot stone massage",
					"Sauna",
					"Anti-Ageing Radiance Facial",
					"Sculpting Eye Lift",
					"Active Vitamin Facial",
					"Pure Oxygen Brightening Facial",
					"Luxury Manicure"
			};
		}
		StringBuffer result = new StringBuffer();		
		for (String name : names) {
			if (result.length() > 0) {
				result.append("\n");
			}
			result.append(name);
		}
		return result.toString();
	}
	
	/**
	 * Builds count customer names, one per line; count 0 gives an empty string.
	 */
	@Transactional
	private String generateCustomerNames(int count) {
		StringBuffer result = new StringBuffer();
		String[] names = new String[] {
				"Brady Johnson",
				"Cruz Garner",
				"Nathaniel Mcleod",
				"Abraham Chapman",
				"Xenos Bishop",
				"Griffin Harrison",
				"Richard Mercado",
				"Elliott Parks",
				"Brody Gutierrez",
				"Silas Mcleod",
				"Declan Griffin",
				"Gavin Williams",
				"Jason Blair",
				"Kennan Jenkins",
				"Mohammad Finley",
				"Erasmus Salas",
				"Philip Mcbride",
				"Brian Jefferson",
				"Chadwick Carlson",
				"Logan Chandler",
				"Clinton Beach",
				"Kane Ball",
				"Martin Stout",
				"Oleg Salinas",
				"Dalton Mcgee",
				"Griffith Leblanc",
				"Wayne Salinas",
				"James Jacobson",
				"Tanner Bonner",
				"Vincent Maynard",
				"Fuller Faulkner",
				"Gareth Camacho",
				"Simon Lang",
				"Lance Bartlett",
				"Mannix Donaldson",
				"Ciaran Stokes",
				"Donovan Rice",
				"Todd Wilcox",
				"Lucian Morrison",
				"Price Terrell",
				"Craig Conrad",
				"Hamilton Cook",
				"Abdul Velazquez",
				"Marshall Sykes",
				"Abraham Meadows",
				"Howard Hamilton",
				"Thaddeus Skinner",
				"Jasper Rasmussen",
				"Fritz Burris",
				"Ralph Baker",
				"Fritz Adkins",
				"Todd Nguyen",
				"Phillip Saunders",
				"Lionel Herman",
				"Hop Hernandez",
				"Dustin Parrish",
				"Lane Pope",
				"Timon Melendez",
				"Malcolm Matthews",
				"Jameson Nicholson",
				"Cedric Wilkerson",
				"Amery Blake",
				"Rogan Mann",
				"Ross Collins",
				"Merrill Michael",
				"Colby Battle",
				"Levi Cabrera",
				"Nicholas Hawkins",
				"Walker Gonzalez",
				"Reese Hernandez",
				"Phelan Burnett",
				"Brady Guzman",
				"Sebastian Atkins",
				"Zachery Knox",
				"Kieran Kemp",
				"Carson Robbins",
				"Hop David",
				"Seth Figueroa",
				"Quinlan Odom",
				"Ian Irwin",
				"Duncan Pace",
				"Jelani Waller",
				"Rooney Delacruz",
				"Emmanuel Rivers",
				"Kenneth Carpenter",
				"Chaim Golden",
				"Darius Franco",
				"Nissim Burke",
				"Elvis Patterson",
				"Levi Vaughan",
				"Chester Salas",
				"Myles Nicholson",
				"Alexander Lyons",
				"Walter Santiago",
				"Conan Hoffman",
				"Derek Lloyd",
				"Brenden Rowe",
				"Ian Webb",
				"Alec Sampson",
				"Nolan Mejia",
				"Warren Valenzuela",
				"Wesley Daugherty",
				"Cole Oliver",
				"Erich Lyons",
				"Gavin Wilkerson",
				"Hunter Mcgowan",
				"Price Christensen",
				"Dante Sanchez",
				"Noah Cunningham",
				"Lev Weiss",
				"Lucius Tyler",
				"Jackson Riggs",
				"Nehru Wilkerson",
				"Noah Preston",
				"Quamar Howe",
				"Ferris Powers",
				"Forrest Fry",
				"Wesley Mccullough",
				"Zeus Foreman",
				"Bruce Harrington",
				"Dean Medina",
				"Zachary Beach",
				"Quentin Dotson",
				"Solomon Kline",
				"Hop Kelley",
				"Honorato Bruce",
				"Gil Wells",
				"Sylvester Bryant",
				"Uriah Mckee",
				"Sean Patton",
				"Amos Cote",
				"Hedley Herring",
				"Jermaine Henry",
				"Abbot Lang",
				"Neil Carey",
				"Todd Wong",
				"Patrick Terrell",
				"Ali Livingston",
				"Buckminster Thornton",
				"Amal Mcmillan",
				"Gary Knapp",
				"Nicholas Romero",
				"Howard Mcgee",
				"Tiger Hartman",
				"Channing Ratliff",
				"Bert Dominguez",
				"Warren Madden",
				"Malik Jimenez",
				"Wing Newton",
				"Zeph Norris",
				"Reece Tran",
				"Malcolm Marsh",
				"Raphael Owens",
				"Berk Warner",
				"Kirk Carr",
				"Kadeem Woodard",
				"Magee England",
				"Price Burns",
				"Solomon Oconnor",
				"Jeremy Bell",
				"Harlan Michael",
				"Drew Harper",
				"Carter Whitehead",
				"Steel Carlson",
				"Lev Solomon",
				"Robert Holman",
				"Phelan Johnston",
				"Zeus Marsh",
				"Carlos Bridges",
				"Jared Riggs",
				"Cyrus Benjamin",
				"Patrick Torres",
				"Elvis Lindsay",
				"Aladdin Conley",
				"Clinton Long",
				"Dalton Morton",
				"Callum Mack",
				"Ali Glover",
				"Jeremy Torres",
				"Ivan Carney",
				"Peter Franklin",
				"Kennedy Leach",
				"Rafael Mccall",
				"Basil Whitehead",
				"Melvin Mcintyre",
				"Oleg Villarreal",
				"Malcolm Kelley",
				"Roth Woodward",
				"Alan Smith",
				"Castor Dixon",
				"George Holder",
				"Thaddeus Marks",
				"Zachary Villarreal",
				"Tobias Klein",
				"Rudyard Harvey",
				"Macaulay Mcgee",
				"Nathan Delacruz",
				"Branden Kemp",
				"Reese Crawford",
				"Hilel Kelly",
		};
		Random rand = new Random();
		// Each customer name mixes a random first name with a random last name
		for(int n = 0; n < count; n++) {
			// The two indexes are drawn independently, so a name can be paired with its own
			// surname, and the same full name can come up more than once.
			int posa = rand.nextInt(names.length);
			int posb = rand.nextInt(names.length);
			String firstName = firstNameFromString(names[posa]);
			String lastName = lastNameFromString(names[posb]);
			
			// The separator goes before every name but the first, so the text has no trailing
			// newline.
			if (result.length() > 0) {
				result.append("\n");
			}
			result.append(firstName + " " + lastName);
		}		
		return result.toString();
	}
	
	/**
	 * Numbers rooms from 1: count 3 gives "Room 1", "Room 2" and "Room 3" on separate lines, and
	 * count 0 gives an empty string.
	 */
	@Transactional
	private String generateRoomNames(int count) {
		StringBuffer result = new StringBuffer();		
		for(int n = 0; n < count; n++) {
			if (result.length() > 0) {
				result.append("\n");
			}
			result.append("Room " + (n+1));
		}		
		return result.toString();
	}
	
	// Returns all staff names; the requested count is not used
	@Transactional
	private String generateStaffNames(int count) {
		StringBuffer result = new StringBuffer();
		String[] names = new String[] {
				"Lane Rodriguez",
				"Fitzgerald Britt",
				"Armando Harris",
				"Curran Brady",
				"Kadeem York",
				"Arthur Chang",
				"Abraham Guthrie",
				"Declan Schneider",
				"Jerome Greer",
				"Julian Morrison",
				"Jason Mcleod",
				"Gage Carter",
				"Lane Noel",
				"Jordan Lindsey",
				"Kuame Rollins",
				"Hilel Craft",
				"Keith Santana",
				"Dylan Morales",
				"Ciaran Maddox",
				"Oleg Reilly",
				"Kamal Russell",
				"Ulric Marquez",
				"Carl Cooke",
				"Garrett Owen",
				"Kasimir Wagner",
				"Erich Blackwell",
				"Joseph Pennington",
				"Colin Carr",
				"Gary Rice",
				"Merritt Wooten",
				"Kamal Cantu",
				"Charles Byrd",
				"Warren Knight",
				"Phillip Chang",
				"Armando Kirk",
				"Ulric Mendoza",
				"Duncan Simpson",
				"Carter Jones",
				"Amery Martin",
				"Carlos Mcneil",
				"Jacob Lancaster",
				"Merrill Barlow",
				"Colton Turner",
				"Chadwick Merritt",
				"Marvin Stark",
				"Lars Davis",
				"Acton Salas",
				"Ferris Wilcox",
				"Eaton Burris",
				"Brian Hampton",
				"Lester Becker",
				"Zephania Wagner",
				"Timon Clay",
				"Gregory Weaver",
				"Orlando Mccray",
				"Kasimir Dillard",
				"Berk Dominguez",
				"Demetrius Gibbs",
				"Cadman Hurst",
				"Warren Scott",
				"Emery Massey",
				"Anthony Glass",
				"Gage Hendrix",
				"Eagan Osborn",
				"John Horton",
				"Ashton Castillo",
				"Jamal Best",
				"Basil Hendricks",
				"Cyrus Kirby",
				"Fitzgerald Woodward",
				"Basil Vargas",
				"Colt Conley",
				"Caleb Kline",
				"Jin Fulton",
				"Wylie Juarez",
				"Burke Foster",
				"Anthony Cooley",
				"Luke Hogan",
				"Lane Wells",
				"Brandon Cantrell",
				"Graham Conner",
				"Donovan Trujillo",
				"Daquan Hardy",
				"Eaton Knox",
				"Tate Nolan",
				"Jakeem Wise",
				"Kieran Pittman",
				"Carl Reeves",
				"Connor Parker",
				"Austin Cotton",
				"Chaim Daugherty",
				"Jared Dillon",
				"Hall Case",
				"Martin Ball",
				"Blaze Rosales",
				"Cameron Landry",
				"Zachery James",
				"Hamilton Drake",
				"Silas Pratt",
				"Peter Ramos",
		};
		// Every entry in the array is joined with newlines in array order.
		for (String name : names) {
			if (result.length() > 0) {
				result.append("\n");
			}
			result.append(name);
		}
		return result.toString();
	}

	@Asynchronous
	@Transactional
	public QuartzTriggerHandle dailyEvent(@Expiration Date when, @IntervalCron String interval) {
		new Date().toString();
		// Each firing repeats the full create-or-top-up pass for all four demo accounts.
		createDemoUser();
		return null;
	}
	
}
