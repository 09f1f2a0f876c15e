/*
 * Seeds a user group's starting data and creates repeated bookings, then publishes booking
 * messages to browsers over Gravity. setupUserSettingsImpl turns newline-separated name lists into
 * settings, rooms or businesses, staff, customers and classes, and flushes once at the end.
 * persistWithRelationshipsImpl uses the home's Booking instance as a template. It expands the
 * repeat rule into dates, drops holiday dates, resolves or creates the related entities, sets the
 * repeat's end date, and calls createBooking once per date. The userGroupId field is shared state
 * read by the settings delete, the holiday and display-order queries and the message subtopic, so
 * it must be set through setUserGroupId or a send method first.
 */
package com.quareren.superapp.service;

import com.quareren.superapp.dto.BusinessDto;
import com.quareren.superapp.dto.ClassTreatmentDto;
import com.quareren.superapp.dto.CustomerDto;
import com.quareren.superapp.dto.CustomerGroupDto;
import com.quareren.superapp.dto.MessageBooking;
import com.quareren.superapp.dto.StaffDto;
import com.quareren.superapp.model.Booking;
import com.quareren.superapp.model.BookingResource;
import com.quareren.superapp.model.Business;
import com.quareren.superapp.model.ClassTreatment;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.CustomerGroup;
import com.quareren.superapp.model.FinancialCustomerBookingPrice;
import com.quareren.superapp.model.FinancialStaffBookingPrice;
import com.quareren.superapp.model.Holiday;
import com.quareren.superapp.model.Repeating;
import com.quareren.superapp.model.RepeatingFrequencyType;
import com.quareren.superapp.model.Staff;
import com.quareren.superapp.model.UserGroup;
import com.quareren.superapp.model.UserGroupSetting;

import flex.messaging.messages.AsyncMessage;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.servlet.ServletContext;

import org.granite.gravity.Gravity;
import org.granite.gravity.GravityManager;
import org.hibernate.search.jpa.FullTextEntityManager;
import org.hibernate.validator.InvalidStateException;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.contexts.ServletLifecycle;
import org.jboss.seam.framework.EntityHome;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Seam component; as an EntityHome<Booking> its getInstance() supplies the booking that
 * persistWithRelationshipsImpl copies for every generated date.
 */
@Name("bookingHomeShared")
public class BookingHomeShared extends EntityHome<Booking>  implements AbstractService {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Injected by Seam; every persist, find and query in this class goes through it, so all work
	 * joins the same persistence context.
	 */
	@In
	FullTextEntityManager entityManager;
	
	/**
	 * Scopes the settings delete, the holiday query, the max display order query and the Gravity
	 * subtopic; the send methods overwrite it, so later queries on this component use the last
	 * value they were given.
	 */
	private Long userGroupId;
	
	public void setUserGroupId(Long id) {
		this.userGroupId = id;
	}
	
	 /**
	  * Replaces the group's settings with booking_type and minute_interval, then creates entities
	  * from the name lists in a fixed order: businesses or rooms, staff, customers, classes.
	  * teacherNames, customerNames, classNames and minuteInterval must be non-null, as must
	  * businessNames when hasBusinesses is true or roomNames when it is false, because they are
	  * split or converted directly. The Boolean flags are unboxed, so null throws. It always
	  * returns an empty string.
	  */
	 @Transactional
	
	public String setupUserSettingsImpl(String bookingType,Long minuteInterval,Boolean hasBusinesses,String businessNames,Long numberOfRooms,String roomNames,String teacherNames,String customerNames,String classNames,Boolean createRandomData) {
		//delete settings put added booking_type and minute_interval only
		
		entityManager.createQuery("delete from UserGroupSetting u where u.userGroup = :userGroupId")
		.setParameter("userGroupId", this.userGroupId)
		.executeUpdate();
		
		UserGroup userGroup = entityManager.find(UserGroup.class, this.userGroupId);
		
		UserGroupSetting bookingTypeSetting = new UserGroupSetting();
		bookingTypeSetting.setName("booking_type");
		bookingTypeSetting.setValue(bookingType);
		entityManager.persist(bookingTypeSetting);
		UserGroupSetting minuteIntervalSetting = new UserGroupSetting();
		minuteIntervalSetting.setName("minute_interval");
		minuteIntervalSetting.setValue(minuteInterval.toString());
		entityManager.persist(minuteIntervalSetting);
		
		if (hasBusinesses) {	
			//create businesses first, then a single default room
			
			List<String> businesses = listFromString(businessNames);
			for (String business : businesses) {
			  Business create = new Business();
			  create.setBusinessName(business);
			  entityManager.persist(create);
			}
			
			//TODO - always persist for time being for testing outside of rooms, FIX once we have UI for this
			createRooms("Room ",1,null);
		} else {
			List<String> rooms = listFromString(roomNames);
			
			
			// Display order follows input order from zero, so "Red\nBlue" gives Red=0 and Blue=1;
			// blank lines were already dropped by listFromString and take no number.
			Long displayOrder = 0l;
			for (String room : rooms) {
				createBookingResource(room,room,displayOrder++);
			}		
		}
		
		
		List<String> teachers = listFromString(teacherNames);
		for (String teacher : teachers) {
			if (teacher != null && teacher.length() > 0) {
				teacher = teacher.trim();
				
				Staff staff = new Staff();
				// Names are split on whitespace with the last word as surname, so "Mary Ann Smith"
				// becomes first "Mary Ann" and last "Smith".
				staff.setFirstName(firstNameFromString(teacher));
				staff.setLastName(lastNameFromString(teacher));
				
				// Random data is filled in before persist, so generated email and phone pass
				// through the same validation as the names.
				if (createRandomData) {
					createRandomStaff(staff);
				}
				
				entityManager.persist(staff);
			}
			
		}
		
		List<String> customers = listFromString(customerNames);
		for (String customer : customers) {
			if (customer != null && customer.length() > 0) {
				customer = customer.trim();
				
				Customer create = new Customer();
				create.setFirstName(firstNameFromString(customer));
				create.setLastName(lastNameFromString(customer));
				
				if (createRandomData) {
					createRandomCustomer(create);
				}
				
				try {
					// lastNameFromString never returns null, so a one-word name such as "Cher" is
					// still persisted with an empty last name; only a blank first name is skipped.
					if (create.getFirstName() != null && create.getFirstName().trim().length() != 0 && create.getLastName() != null) {
						entityManager.persist(create);
					}
				} catch (org.hibernate.validator.InvalidStateException ex) {
					// A validation failure on one customer is printed and the loop goes on with
					// the next name instead of aborting the whole setup.
					System.out.println(ex);
				}
				
			}
		}
		
		List<String> classes = listFromString(classNames);
		// Course codes are "C" plus a counter that only advances for non-blank items, giving C1,
		// C2, C3 in list order.
		String classId = "C";
		int n = 1;
		for (String classItem : classes) {
			if (classItem != null && classItem.length() > 0) {
				classItem = classItem.trim();
				
				ClassTreatment create = new ClassTreatment();
				create.setClassTreatmentName(classItem);
				create.setCourseCode(classId + n++);
				
				if (createRandomData) {
					createRandomClass(create);
				}
				
				entityManager.persist(create);
			}
		}
		
		// Flushing here writes all queued inserts inside this call, so database constraint errors
		// are raised here rather than at commit.
		entityManager.flush();
		
		return "";
	}

	/**
	 * Splits on CRLF, lone CR or lone LF, trims each line and keeps only non-blank ones; " Ann
	 * \r\n\r\nBob" gives ["Ann", "Bob"]. A null argument throws at the split.
	 */
	private List<String> listFromString(String names) {
		List<String> result = new LinkedList<String>();
		
		String[] lines = names.split("\\r?\\n|\\r|\\n");
		
		for (String line : lines) {
			if (line != null && line.trim().length() > 0) {
				result.add(line.trim());
			}
		}
		
		return result;
	}
	
	/**
	 * Fills demo values on an unsaved customer. Each phone half is nextInt(8999)+1000, so it falls
	 * in 1000..9998 and prints as "dddd dddd". Notes are set on about one customer in five, when
	 * nextInt(5) returns 0. The email uses the names already set, so they must be non-null.
	 */
	@Transactional
	private void createRandomCustomer(Customer customer) {
		Random rand = new Random();
		customer.setMaleElseFemale(rand.nextBoolean());
		
		customer.setOccupation("");
		
		int a = rand.nextInt(8999) + 1000;
		int b = rand.nextInt(8999) + 1000;
		customer.setPhonePrimary("" + a + " " + b);
		
		a = rand.nextInt(8999) + 1000;
		b = rand.nextInt(8999) + 1000;
		customer.setPhoneSecondary("" + a + " " + b);
		
		customer.setAddressLine1("");
		customer.setAddressLine2("");
		customer.setAddressLine3("");
		customer.setEmailAddress(generateEmail(customer.getFirstName(),customer.getLastName()));
		customer.setCustomerNotes("");
		if (rand.nextInt(5)==0) {
			customer.setCustomerNotes("Example note about the customer.");
		}		
		customer.setMusicGrade("");
	}

	/**
	 * Sets a demo email, phone and hourly rate. i takes 0..4: 0 to 3 replace the default with 90,
	 * 140, 115 or 160, and 4 keeps 150, so each rate has roughly a one-in-five chance.
	 */
	@Transactional
	private void createRandomStaff(Staff staff) {
		staff.setEmailAddress(generateEmail(staff.getFirstName(),staff.getLastName()));
		
		Random rand = new Random();
		int a = rand.nextInt(8999) + 1000;
		int b = rand.nextInt(8999) + 1000;
		staff.setPhonePrimary("" + a + " " + b);
		
		int i = rand.nextInt(5);
		
		staff.setPricePerHour(new BigDecimal(150.00));
		
		if (i == 0) staff.setPricePerHour(new BigDecimal(90.00));
		if (i == 1) staff.setPricePerHour(new BigDecimal(140.00));
		if (i == 2) staff.setPricePerHour(new BigDecimal(115.00));
		if (i == 3) staff.setPricePerHour(new BigDecimal(160.00));		
	}


	/**
	 * Creates roomNumber resources named prefix plus 1..roomNumber with display orders
	 * 0..roomNumber-1. ("Room ", 2, null) gives "Room 1"/0 and "Room 2"/1, and a count of zero or
	 * less creates none.
	 */
	@Transactional
	private void createRooms(String prefix, int roomNumber, Business business) {
		Long displayOrder = 0l;
		while (displayOrder < roomNumber) {
			//displayOrder starts at zero but room1 would be better than room0
			String desc = prefix + ((displayOrder) + 1);
			
			if (business != null) {
				createBookingResourceBusiness(desc,desc,displayOrder,business);
			} else {
				createBookingResource(desc,desc,displayOrder);
			}
			
			displayOrder++;
		}		
	}
	
	/**
	 * Same as createBookingResourceBusiness with no owning business.
	 */
	@Transactional
	public BookingResource createBookingResource(String shortDesc,String longDesc, Long displayOrder) {
			return createBookingResourceBusiness(shortDesc, longDesc, displayOrder, null);		
	}
	
	/**
	 * Returns null without persisting when either description is null or blank after trimming;
	 * otherwise it persists a non-deleted resource and returns it. The business link is set only
	 * when one is given.
	 */
	@Transactional 
	public BookingResource createBookingResourceBusiness(String shortDesc,String longDesc, Long displayOrder, Business business) {
		if (shortDesc == null || longDesc == null) {
			//TODO: Exception 
			return null;
		}
		
		if (shortDesc.trim().length() == 0) {
			//TODO: Exception can't be blank
			return null;
		}
		
		if (longDesc.trim().length() == 0) {
			//TODO: Exception can't be blank
			return null;
		}
		
		BookingResource resource = new BookingResource();
			
		resource.setDisplayOrder(displayOrder);
		resource.setBookingResource(longDesc);
		resource.setBookingResourceShort(shortDesc);
		resource.setDeletedResource(false);
		
		if (business != null) {
			resource.setInBusiness(business);
		}
		
		entityManager.persist(resource);
		return resource;
		
	}
	
	@Transactional
	private void createRandomClass(ClassTreatment classTreatment) {
		Random rand = new Random();
		int i = rand.nextInt(3);
		
		if (i==0) classTreatment.setPriceFixed(new BigDecimal(350.0));
		if (i==1) classTreatment.setPriceFixed(new BigDecimal(380.0));
		if (i==2) classTreatment.setPriceFixed(new BigDecimal(375.0));
	}
	
	@Transactional
	private String generateEmail(String firstName, String lastName) {                          
		return new StringBuilder().append(firstName.toLowerCase()).append(".").append(lastName.toLowerCase()).append("@").append("example.com").toString();
	}
	
	/**
	 * Returns the last whitespace-separated word, or "" when there is only one word: "Ann Lee"
	 * gives "Lee" and "Ann" gives "". Callers trim first, because a leading space would add an
	 * empty first token.
	 */
	private String lastNameFromString(String fullName) {
		
		String[] strings = fullName.split("\\s+");
		
		if (strings != null && strings.length==1) {
			return "";
		}
		
		if (strings != null && strings.length==2) {
			if (strings[1]==null) {
				return "";
			} else {
				return strings[1];
			}
			
		}
		
		return strings[strings.length - 1];
	}

	/**
	 * One word returns the input unchanged and two words return the first. For three or more words
	 * it cuts the last word's length off the end and trims. "Mary Ann Smith" (14 chars) minus
	 * "Smith" (5) gives substring(0, 9) "Mary Ann ", then "Mary Ann". The input must already be
	 * trimmed, or a trailing space shifts the cut.
	 */
	private String firstNameFromString(String fullName) {
		String[] strings = fullName.split("\\s+");
		
		if (strings != null && strings.length==1) {
			return fullName;
		}
		
		if (strings != null && strings.length==2) {
			if (strings[0]==null) {
				return "";
			} else {
				return strings[0];
			}			
		}
		
		return fullName.substring(0, fullName.length() - strings[strings.length - 1].length()).trim();
	}
	 
	
	/**
	 * Returns "ok" when bookings were made or no dates were left, and "fail" when a new customer
	 * fails validation. The createNew flags are unboxed only when their matching DTO is non-null,
	 * but flush and createNewResource are always used, so they must be non-null. Entities
	 * persisted before a "fail" return stay in the persistence context.
	 */
	@Transactional
	public String persistWithRelationshipsImpl(BusinessDto businessDto, ClassTreatmentDto classTreatmentDto, CustomerDto customerDto,CustomerGroupDto customerGroupDto,
			StaffDto staffDto,Boolean createNewBusiness, Boolean createNewClass, Boolean createNewCustomer, Boolean createNewCustomerGroup, Boolean createNewStaff,Boolean createNewResource,
			Repeating repeatingCriteria,
			FinancialCustomerBookingPrice financialCustomerBookingPrice, FinancialStaffBookingPrice financialStaffBookingPrice
			,Boolean flush
			,Boolean sendGravity,Long staffId,Long browserSessionId
			,Boolean isSchool) {
		
		
		// The home's current instance acts only as a template; createBooking builds a new Booking
		// from it for each date.
		Booking booking = getInstance();
		
		List<LocalDate> dates = null;
		
		//Check if there is repeating info - if not set repeat daily once :)
		if (repeatingCriteria==null) {
			repeatingCriteria = new Repeating();
			Short shortOne = new Long(1).shortValue();
			repeatingCriteria.setFrequencyTimes(shortOne);
			repeatingCriteria.setFrequencyType(RepeatingFrequencyType.Daily);
		}
		
		// The start date always comes from the booking, overriding any start date already on the
		// supplied criteria.
		repeatingCriteria.setStartDate(booking.getStartDate());
		
		// Dates are computed before any entity is created. If every date is a holiday, the method
		// returns "ok" having persisted nothing.
		dates = removeHolidaysFromListOfDates(generateListOfDatesFrom(repeatingCriteria));
		
		if (dates.size() <= 0) return "ok";
		
		String classCode = "";
		if (classTreatmentDto !=null ) {
			classCode = classTreatmentDto.getClassCode();
		}
				
		Staff staff = null;
		if (staffDto!=null) {
			// A new staff member gets only the DTO's names; otherwise the staff is loaded by id,
			// and a missing id or unknown row leaves it null.
			if (createNewStaff) {
				staff = new Staff();
				staff.setFirstName(staffDto.getFirstName());
				staff.setLastName(staffDto.getLastName());
				entityManager.persist(staff);
			} else {
				
				if (staffDto.getId() != null) {
					staff = entityManager.find(Staff.class, staffDto.getId());
				}
				
			}
		}
		
		Customer customer = null;
		// A customer is resolved only when no group DTO was passed; with a group, bookings carry
		// the group instead.
		if (customerGroupDto==null) {
			if (customerDto!=null) {
				
				// In school mode a new group DTO is built and createNewCustomerGroup is forced on.
				// The customer DTO is added to it before its id exists. Because it is the same
				// object, the id assigned after persist below is visible when the group is built
				// per date.
				if (isSchool) {
					createNewCustomerGroup = true;
					
					customerGroupDto = new com.quareren.superapp.dto.CustomerGroupDto();
					
					boolean isNewEmptyCustomer = (customerDto.getFirstName()!=null && customerDto.getFirstName().trim().length()!=0 ? false : true);
					
					if (isNewEmptyCustomer == false) {
						customerGroupDto.getGroupCustomers().add(customerDto);
						customerGroupDto.setTotalNumberOfCustomersInGroup(new Long(1));
					} else {
						customerGroupDto.setTotalNumberOfCustomersInGroup(new Long(0));
					}
					
				}				
				
				if (createNewCustomer) {
					// A new customer needs a non-blank first name; otherwise customer stays null
					// and no customer row is written.
					if (customerDto.getFirstName()!=null && customerDto.getFirstName().trim().length()!=0 ) {
						customer = new Customer();
						customer.setFirstName(customerDto.getFirstName());
						customer.setLastName(customerDto.getLastName());
						customer.setPhonePrimary(customerDto.getPhonePrimary());
						customer.setEmailAddress(customerDto.getEmailAddress());
						
						try {
							entityManager.persist(customer);
						} catch (org.hibernate.validator.InvalidStateException e) {
							return "fail";
						}					
						
						if (isSchool) {
							if (customer!=null) {
								//link up Dto for batch creation later
								customerDto.setId(customer.getId());
							}							
						}
						
					} else {
						customer = null;
					}
				} else {
					if (customerDto.getId()!=null) {
						customer = entityManager.find(Customer.class,customerDto.getId());
					}
					
				}
				
				// The customer persisted above stays as a group member, but the bookings
				// themselves get no direct customer in school mode.
				if (isSchool) {
					//if this is a School then a customer is never created from here but through the group of Customers
					customer = null;
				}
				
			}
		}
		
		Business business = null;
		if (businessDto!=null) {
			if (createNewBusiness) {
				business = new Business();
				business.setBusinessName(businessDto.getBusinessName());
				entityManager.persist(business);
			} else {
				
				if (businessDto.getId() != null) {
					business = entityManager.find(Business.class, businessDto.getId());
				}
				
			}
		}
		
		ClassTreatment classTreatment = null;
		if (classTreatmentDto!=null) {
			// Only the name is copied to a new class; the DTO's class code goes onto each customer
			// booking and the repeat instead.
			if (createNewClass) {
				classTreatment = new ClassTreatment();
				classTreatment.setClassTreatmentName(classTreatmentDto.getClassTreatmentName());
				entityManager.persist(classTreatment);
			} else {
				
				if (classTreatmentDto.getId() != null) {
					classTreatment = entityManager.find(ClassTreatment.class, classTreatmentDto.getId());
				}
			}
		}
				
		
		
		// repeatingCriteria is non-null here because the null case was replaced by the default
		// above.
		if (repeatingCriteria != null) {
			
			// The end date is derived from the repeat count before persisting, so the stored
			// repeat records its last occurrence.
			fixNTimes(repeatingCriteria);
			
			repeatingCriteria.evilRegenerateUid();
			entityManager.persist(repeatingCriteria);
			
			
			// One booking per non-holiday date, all sharing one repeat, staff, customer, business
			// and class. Weekly, 3 times from the 1st gives the 1st, 8th and 15th; with a holiday
			// on the 8th, two bookings result. When createNewCustomerGroup is true, each date gets
			// its own new group.
			for (LocalDate date : dates) {
				
				CustomerGroup customerGroup = null;
				
				if ( customerGroupDto!=null ) {
					customerGroup = createNewCustomerGroupFromDto(customerGroupDto, createNewCustomerGroup);
				}
				
				createBooking(date,booking,business,classTreatment,customer,customerGroup,staff,createNewBusiness,createNewClass,createNewCustomer,createNewCustomerGroup,createNewStaff,createNewResource,repeatingCriteria
						,financialCustomerBookingPrice, financialStaffBookingPrice
						,classCode);
			}
						
		}
		
		// Flushing is optional so a caller can batch several calls and let the transaction write
		// them together.
		if (flush) {
			entityManager.flush();
		}
		
		
		return "ok";
	}


	@Transactional
	private void fixNTimes(Repeating repeatingCriteria) {
		if (repeatingCriteria.getFrequencyTimes()!=null) {
			
			if (repeatingCriteria.getFrequencyType() == RepeatingFrequencyType.Daily) {
				
				if (repeatingCriteria.getFrequencyInterval() != null) {
					if (repeatingCriteria.getFrequencyTimes() == 1) {
						//special case for Daily repeat times and interval > 1 i.e. end date is last appointment - which should be first
						repeatingCriteria.setEndDate(repeatingCriteria.getStartDate());
					} else {
						repeatingCriteria.setEndDate(repeatingCriteria.getStartDate().plusDays(
								repeatingCriteria.getFrequencyInterval()*(repeatingCriteria.getFrequencyTimes()-1)));
						
					}
				} else {
					repeatingCriteria.setEndDate(repeatingCriteria.getStartDate().plusDays(repeatingCriteria.getFrequencyTimes()-1));
				}
			}
			else if (repeatingCriteria.getFrequencyType() == RepeatingFrequencyType.Monthly) {
				//TODO: We need to deal with challenging end dates - e.g. starting at end of month and ending at end of other shorter month
				//set end date to the last of the nTimes - need to do this ASAP because otherwise list of dates can't be generated!
				repeatingCriteria.setEndDate(repeatingCriteria.getStartDate().plusMonths(
						(repeatingCriteria.getFrequencyInterval() == null ? 1 : repeatingCriteria.getFrequencyInterval())*(repeatingCriteria.getFrequencyTimes()-1)));
			}
			else if (repeatingCriteria.getFrequencyType() == RepeatingFrequencyType.Weekly) {
				//set end date to the last of the nTimes - need to do this ASAP because otherwise list of dates can't be generated!
				repeatingCriteria.setEndDate(repeatingCriteria.getStartDate().plusWeeks(
						(repeatingCriteria.getFrequencyInterval() == null ? 1 : repeatingCriteria.getFrequencyInterval())*(repeatingCriteria.getFrequencyTimes()-1)));
			}
			else if (repeatingCriteria.getFrequencyType() == RepeatingFrequencyType.SetOptions) {
				System.out.println("#### FIX THIS");
			}
		
		}
	}


	@Transactional
	private CustomerGroup createNewCustomerGroupFromDto(
			CustomerGroupDto customerGroupDto, Boolean createNewCustomerGroup) {
		CustomerGroup customerGroup = null;
		
		if (createNewCustomerGroup) {
			customerGroup = new CustomerGroup();
			
			if (customerGroupDto.getDescription() != null) {
				if (customerGroupDto.getDescription().length() > 0){
					customerGroup.setDescription(customerGroupDto.getDescription());
				}
			}
			
			Set<Customer> customers = new HashSet<Customer>();
			
			for (CustomerDto dto: customerGroupDto.getGroupCustomers()) {
				if (dto.getId()!=null) {
					customers.add(entityManager.getReference(Customer.class, dto.getId()));
				}
			}
			
			customerGroup.setGroupCustomer(customers);
			entityManager.persist(customerGroup);
			
		} else {
			if (customerGroupDto.getId()!=null) {
				customerGroup = entityManager.find(CustomerGroup.class,customerGroupDto.getId());
			}
		}
		
		return customerGroup;
	}

	@Transactional
	public Staff getStaff(Long staffId) {
		if (staffId<0) {
			return null;
		}
		return entityManager.find(Staff.class, staffId);
	}
	
	@Transactional
	public void sendGravityMessageBooking(Long userGroupIdParam,Long browserSessionId,Long staffId,Booking booking,Customer customer,String messageLineA,String messageLineB) {
		
		this.userGroupId = userGroupIdParam;
 		
		MessageBooking messageBooking = new MessageBooking();
		messageBooking.setMessageLineA(messageLineA);
		messageBooking.setMessageLineB(messageLineB);
		messageBooking.setBrowserSessionId(browserSessionId);
		messageBooking.setBooking(booking);
		messageBooking.setStaff(this.getStaff(staffId));
		messageBooking.setCustomer(customer);

		this.sendGravityMessage(messageBooking);
 		
	}

	@Transactional
	public void sendGravityMessageBookingUpdate(Long userGroupIdParam,Long browserSessionId,Long staffId,Booking booking,Customer customer) {
		
		this.userGroupId = userGroupIdParam;
 		
		MessageBooking messageBooking = new MessageBooking();
		messageBooking.setMessageLineA("");
		messageBooking.setMessageLineB("");
		messageBooking.setBrowserSessionId(browserSessionId);
		messageBooking.setBooking(booking);
		messageBooking.setStaff(this.getStaff(staffId));
		messageBooking.setCustomer(customer);
		messageBooking.setObjectUpdateOnly(true);

		this.sendGravityMessage(messageBooking);
 		
	}

	
	/**
	 * Publishes the booking message on the "gravity" destination with subtopic "usergroup-" plus
	 * the group id, so only clients subscribed to that group receive it. userGroupId must be
	 * non-null. If no Gravity instance is registered for the servlet context, the message is
	 * dropped without error.
	 */
	public void sendGravityMessage(MessageBooking messageBooking) {
		
		ServletContext servletContext = (ServletContext) ServletLifecycle.getServletContext();
		
        Gravity gravity = GravityManager.getGravity(servletContext);
        
        AsyncMessage message = new AsyncMessage();
        
        message.setDestination("gravity");
        message.setHeader("DSSubtopic","usergroup-" + this.userGroupId.toString());
        
        message.setBody(messageBooking);
        
        if (gravity != null) {
            gravity.publishMessage(message);
        }
        

	}
	
	@Transactional
	public List<LocalDate> removeHolidaysFromListOfDates(List<LocalDate> dates) {
		
		List<LocalDate> result = new LinkedList<LocalDate>();
		if (dates.isEmpty()) {
			return result;
		}
		
		List<Holiday> holidays = entityManager.createQuery("select h from Holiday h where " +
				" h.userGroup = :userGroupId " +
				" and h.startDate in (:startDates)")
				.setParameter("userGroupId", this.userGroupId )
				.setParameter("startDates", dates)
				.getResultList();
		
		for (LocalDate date : dates) {
			
			//look for holiday on this date
			Boolean failed = false;
			for (Holiday holiday : holidays) {
				if (date.equals(holiday.getStartDate()) ) {
					failed = true;
					break;
				}
			}
			
			if (!failed) {
				result.add(date);
			}
			
			
		}
		
		return result;
	}
	
	
	
	@Transactional
	public List<LocalDate> generateListOfDatesFrom(Repeating repeatCriteria) {
		
		Boolean isDaysOfWeekSelected = isDaysOfWeekSelected(repeatCriteria);
		
		List<LocalDate> result = new LinkedList<LocalDate>();
		
		LocalDate startDate = repeatCriteria.getStartDate();
		
		Short frequencyInterval = repeatCriteria.getFrequencyInterval();
		if (frequencyInterval==null) frequencyInterval = 1;
		
		if (repeatCriteria.getFrequencyType().equals(RepeatingFrequencyType.Daily)) {
			
			if (repeatCriteria.getFrequencyTimes()!=null) { //must be in iterative mode		
				// Count mode offsets each date from the start, so monthly from Jan 31 gives Feb 28
				// (Joda clamps to month end) and then Mar 31.
				for (int n = 0 ; n < repeatCriteria.getFrequencyTimes() ; n++) {
					result.add(startDate.plusDays(n * frequencyInterval));				
				}
			} else if (repeatCriteria.getEndDate()!=null) {
				LocalDate currentDate = startDate;
				// End-date mode is inclusive because of the plusDays(1) bound: daily, interval 2
				// from the 1st to the 6th gives 1st, 3rd, 5th. It steps from the previous date, so
				// monthly from Jan 31 gives Feb 28 and then Mar 28.
				while (currentDate.isBefore(repeatCriteria.getEndDate().plusDays(1))) {
					result.add(currentDate);
					currentDate = currentDate.plusDays(frequencyInterval);
				}
			}
			
		} else if (repeatCriteria.getFrequencyType().equals(RepeatingFrequencyType.Weekly)) {
			
			if (repeatCriteria.getFrequencyTimes()!=null) { //must be in iterative mode		
				for (int n = 0 ; n < repeatCriteria.getFrequencyTimes() ; n++) {
					result.add(startDate.plusWeeks(n * frequencyInterval));				
				}
			} else if (repeatCriteria.getEndDate()!=null) {
				LocalDate currentDate = startDate;
				while (currentDate.isBefore(repeatCriteria.getEndDate().plusDays(1))) {
					result.add(currentDate);
					currentDate = currentDate.plusWeeks(frequencyInterval);
				}
			}
			
		} else if (repeatCriteria.getFrequencyType().equals(RepeatingFrequencyType.Monthly)) {
			if (repeatCriteria.getFrequencyTimes()!=null) { //must be in iterative mode		
				for (int n = 0 ; n < repeatCriteria.getFrequencyTimes() ; n++) {
					result.add(startDate.plusMonths(n * frequencyInterval));				
				}
			} else if (repeatCriteria.getEndDate()!=null) {
				LocalDate currentDate = startDate;
				while (currentDate.isBefore(repeatCriteria.getEndDate().plusDays(1))) {
					result.add(currentDate);
					currentDate = currentDate.plusMonths(frequencyInterval);
				}
			}
		}
		
		return result;
	}
	
	private List<LocalDate> getDaysOfThisWeek(LocalDate startDate,
			Repeating repeatCriteria) {
		List<LocalDate> result = new LinkedList<LocalDate>();
		
		
		daysOfWeek(startDate);
		return null;
	}

	/**
	 * Returns the Joda ISO day number, 1 for Monday through 7 for Sunday.
	 */
	private int daysOfWeek(LocalDate startDate) {
		int dayOfWeek = startDate.dayOfWeek().get();
		return dayOfWeek;
	}

	@Transactional
	private Boolean isDaysOfWeekSelected(Repeating repeatCriteria) {
		
		return false;
	}

	@Transactional
	private Booking createBooking(LocalDate bookingDate, 
			Booking booking,
			Business business,
			ClassTreatment classTreatment,
			Customer customer,
			CustomerGroup customerGroup,
			Staff staff,
			Boolean createNewBusiness,
			Boolean createNewClass,
			Boolean createNewCustomer,
			Boolean createNewCustomerGroup,
			Boolean createNewStaff,
			Boolean createNewResource,
			Repeating repeatingCriteria,
			FinancialCustomerBookingPrice financialCustomerBookingPrice,FinancialStaffBookingPrice financialStaffBookingPrice,
			String classCode) {
		

		Long largestResourceDisplayOrder = 0l;
		Long businessId = null;
		if(business!=null && business !=null) {
			businessId = business.getId();
		}
		// The next display order is the current maximum plus 1, taken within the business when one
		// is given and across the group otherwise. A max of 4 gives 5, and no resources gives -1 +
		// 1 = 0.
		largestResourceDisplayOrder = getLargestResourceDisplayOrder(businessId) + 1;
		
		//Need to work out what largestResourceDisplayOrder is one per business
		
		
		booking = new Booking(booking,repeatingCriteria,bookingDate);

		// Seconds and milliseconds are zeroed, so 09:30:45.123 becomes 09:30:00.000.
		LocalTime startTime = new LocalTime(booking.getStartTime().getHourOfDay(),
				booking.getStartTime().getMinuteOfHour(),
				0,0);
		booking.setStartTime(startTime);
		
		CustomerBooking customerBooking = booking.getCustomerBookingList().get(0);		
		customerBooking.setClassCode(classCode);
		
		if ( repeatingCriteria != null) {
			// The shared repeat's class code and class are set again on every call; with the same
			// inputs the values do not change.
			repeatingCriteria.setClassCode(classCode);
			
			if (classTreatment != null) {
				repeatingCriteria.setClassTreatment(classTreatment);
				if (classTreatment.getRepeating()!=null) {
					classTreatment.getRepeating().add(repeatingCriteria);					
				}
			}
		}
		
				
		customerBooking.setRepeating(repeatingCriteria);
		customerBooking.setBusiness(business);
		customerBooking.setClassTreatment(classTreatment);
		customerBooking.setStaffTeacher(staff);
		
		customerBooking.setBooking(booking);
		customerBooking.setCustomer(customer);
		
		if (customerGroup != null) {
			customerBooking.setCustomerGroup(customerGroup);
		}
		
		FinancialCustomerBookingPrice persistFinancialCustomerBookingPrice = null;		
		if (financialCustomerBookingPrice!=null) {
			// Each booking gets its own copy of the price, pointed back at its own customer
			// booking, so one passed-in price serves every date without being persisted itself.
			persistFinancialCustomerBookingPrice = financialCustomerBookingPrice.copy();
			persistFinancialCustomerBookingPrice.setCustomerBooking(customerBooking);
			customerBooking.setFinancialCustomerBookingPrice(persistFinancialCustomerBookingPrice);
		}
		
		
		FinancialStaffBookingPrice persistFinancialStaffBookingPrice = null;
		if (financialStaffBookingPrice!=null) {
			persistFinancialStaffBookingPrice = financialStaffBookingPrice.copy();
			persistFinancialStaffBookingPrice.setCustomerBooking(customerBooking);
			customerBooking.setFinancialStaffBookingPrice(persistFinancialStaffBookingPrice);			
		}
		
		
		
		
		if (customer != null) {
			if (customer.getCustomerBookingList() != null) {
				customer.getCustomerBookingList().add(customerBooking);
			}
			entityManager.persist(customer);
		}
		
		
		BookingResource bookingResource = booking.getBookingResource();
		// Only when a new resource is requested does the booking's resource get the next display
		// order and get persisted. It is tied to the business only when that business was not
		// newly created in this call, so a non-null resource on the booking is required.
		if (createNewResource) {
			
			//increment with each one created in business or for whole state
			bookingResource.setDisplayOrder(largestResourceDisplayOrder);
			
			if (!createNewBusiness) {
				bookingResource.setInBusiness(business);
			}
			
			entityManager.persist(bookingResource);
		}
		
		
		entityManager.persist(customerBooking);
		
		//Maybe we don't want to change prices??? be careful
		if (persistFinancialCustomerBookingPrice!=null) {
			entityManager.persist(persistFinancialCustomerBookingPrice);
		}
		
		if (persistFinancialStaffBookingPrice!=null) {
			entityManager.persist(persistFinancialStaffBookingPrice);
		}
		
		
		entityManager.persist(booking);	
		
		if ( customerGroup != null ) {
			// Collections are updated only for entities loaded rather than created here, and only
			// when already non-null, so in-memory associations match what was just persisted.
			if (!createNewCustomerGroup) {
				if (customerGroup.getCustomerBooking() != null) {
					customerGroup.getCustomerBooking().add(customerBooking);
				}
			}
		}
		
		if (business != null) {
			if (!createNewBusiness) {
				if (business.getCustomerBooking() != null) {
					business.getCustomerBooking().add(customerBooking);
				}
			}
		}
		
		if (classTreatment != null) {
			if (!createNewClass) {
				if (classTreatment.getCustomerBooking() != null) {
					classTreatment.getCustomerBooking().add(customerBooking);
				}
			}
		}
		
		if (staff != null) {
			if (!createNewStaff) {
				if (staff.getCustomerBooking() != null) {
					staff.getCustomerBooking().add(customerBooking);
				}
			}
		}
		
		
		
		return booking;
	}


	@Transactional
	public Long getLargestResourceDisplayOrder(Long id) {
		Long result = (long) 0;
		if (id == null) {
			result = (Long) entityManager.createQuery("select max(r.displayOrder) from BookingResource r where r.userGroup = :userGroup")
					.setParameter("userGroup", this.userGroupId)
					.getSingleResult();
		} else {
			result = (Long) entityManager.createQuery("select max(r.displayOrder) from BookingResource r where r.userGroup = :userGroup and r.inBusiness.id = :businessId")
					.setParameter("userGroup", this.userGroupId)
					.setParameter("businessId",id)
					.getSingleResult();			
		}
		
		if (result == null) {
			result = (long) -1; 
		}
		
		
		return result;		
	}


	
}
