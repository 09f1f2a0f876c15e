package com.quareren.superapp.service;
import com.quareren.superapp.model.Booking;
import com.quareren.superapp.model.ClassTreatment;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.CustomerGroup;
import com.quareren.superapp.model.CustomerLearnAboutUsType;
import com.quareren.superapp.model.CustomerMovement;
import com.quareren.superapp.model.CustomerReceipt;
import com.quareren.superapp.model.Staff;
import com.quareren.superapp.model.SystemSetting;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import org.hibernate.search.jpa.FullTextEntityManager;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.framework.EntityHome;
import org.joda.time.LocalDate;

@Name("bookingHome")
@Restrict("#{identity.loggedIn}")
@Scope(ScopeType.CONVERSATION)
public class BookingHome extends EntityHome<Booking> 
	implements AbstractService
{
	@In FullTextEntityManager entityManager;
	@In(scope=ScopeType.SESSION,required=false) private Long customerId;
	@In(required=false,scope=ScopeType.SESSION) private Long userGroupId=0L;
	@Out(required=false) public List<Booking> customerBookings ;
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
			CustomerGroup group = customerBooking.getCustomerGroup();
			if (group != null)
			{
				for (CustomerBooking booking : group.getCustomerBooking())
				{
					booking.setStaffTeacher(staff);
					entityManager.persist(booking);
				}
			}
		}
		entityManager.flush();
		return "ok";
	}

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
				.getSingleResult();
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
	private String randomCourt()
	{
		Random rnd = new Random();
		String court = courtPrivate[rnd.nextInt(courtPrivate.length)];
		return court;
	}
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
		ClassTreatment c1 = new ClassTreatment();
		c1.setClassTreatmentName("Primary Chinese Language F1-F3");
		c1.setPriceFixed(new BigDecimal(160));
		c1.setPricePerHour(new BigDecimal(160));
		c1.setCourseCode("PC-F1-F3");
		entityManager.persist(c1);
		
		c1 = new ClassTreatment();
		c1.setClassTreatmentName("Primary Chinese Language F4-F6");
		c1.setPriceFixed(new BigDecimal(180));
		c1.setPricePerHour(new BigDecimal(180));
		c1.setCourseCode("PC-F4-F6");
		entityManager.persist(c1);
		
		c1 = new ClassTreatment();
		c1.setClassTreatmentName("Primary Chinese Writing F1-F3");
		c1.setPriceFixed(new BigDecimal(160));
		c1.setPricePerHour(new BigDecimal(160));
		c1.setCourseCode("PCW-F1-F3");
		entityManager.persist(c1);
		
		c1 = new ClassTreatment();
		c1.setClassTreatmentName("Primary Chinese Writing F4-F6");
		c1.setPriceFixed(new BigDecimal(195));
		c1.setPricePerHour(new BigDecimal(195));
		c1.setCourseCode("PCW-F4-F6");
		entityManager.persist(c1);
		
		c1 = new ClassTreatment();
		c1.setClassTreatmentName("Primary English Reading and Writing");
		c1.setPriceFixed(new BigDecimal(195));
		c1.setPricePerHour(new BigDecimal(195));
		c1.setCourseCode("PCERW");
		entityManager.persist(c1);
		
		c1 = new ClassTreatment();
		c1.setClassTreatmentName("Primary Mathematics F5");
		c1.setPriceFixed(new BigDecimal(180));
		c1.setPricePerHour(new BigDecimal(180));
		c1.setCourseCode("PM-F5");
		entityManager.persist(c1);
		
		c1 = new ClassTreatment();
		c1.setClassTreatmentName("Primary Mathematics F6");
		c1.setPriceFixed(new BigDecimal(195));
		c1.setPricePerHour(new BigDecimal(195));
		c1.setCourseCode("PM-F6");
		entityManager.persist(c1);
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
}
