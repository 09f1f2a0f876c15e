package com.quareren.superapp.service;

import com.quareren.superapp.dto.CustomerClassForPaymentDto;
import com.quareren.superapp.dto.RepeatingAdditionalDto;
import com.quareren.superapp.model.Booking;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.CustomerAttendance;
import com.quareren.superapp.model.CustomerAttendanceState;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.CustomerBookingAttendance;
import com.quareren.superapp.model.CustomerGroup;
import com.quareren.superapp.model.CustomerReceipt;
import com.quareren.superapp.model.FinancialPaymentFromCustomer;
import com.quareren.superapp.model.FinancialPaymentStatus;
import com.quareren.superapp.model.Holiday;
import com.quareren.superapp.model.Repeating;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.Query;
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
public class BookingHome extends EntityHome<Booking> implements AbstractService {

    @In
    FullTextEntityManager entityManager;
    @In(scope=ScopeType.SESSION,required=false)
    private Long customerId;

	@In(required = false,scope=ScopeType.SESSION)
	private Long userGroupId = 0l;

    @Out(required = false)	
	public List<Booking> customerBookings;
	

	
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
    

	@Transactional	
	private void addRepeatingClasses(LocalDate start, LocalDate end, List<Repeating> repeatingsResult, Set<Long> classTreatmentSet, Set<Long> repeatingIds) {
		List<Object> queryResult = null;
		String extraWhere = "";
		// Skip repeatings that an earlier call has already added
		if ( repeatingIds.size() > 0 ) {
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
			 query = entityManager.createQuery("select r, r.customerBooking.size as s from Repeating r left join fetch r.classTreatment c where  r.userGroup = :userGroupId and  (r.startDate >= :endDate) and  r.classTreatment.id in (:classTreatmentSet)"+extraWhere)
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
				Integer t = (Integer)((Object[])repeat)[1];
				dto.setNumberOfBookings(new Long(t));
			}
			r.setAdditionalDto(dto);
			repeatingsResult.add(r);
		}

	}
    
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
						customer.getCustomerBookingList().add(customerBooking);		
						this.entityManager.persist(group);
						added = true;
					}
					
				}
							
			}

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
	
	@Transactional
	public String saveReceiptNumber(Long newNumber) {
		
		Customer customer = null;
		
		try {
			customer = (Customer)this.entityManager.createQuery("select r.receivedFromCustomer from CustomerReceipt r "		
					+" order by r.created desc")
			.setMaxResults(1)
			.getSingleResult();
		}catch(Exception e) {
			
		}
		
		
		CustomerReceipt receipt = new CustomerReceipt();
		receipt.setReceiptNumber(newNumber-1);
		receipt.setReceivedFromCustomer(customer);
		receipt.setTotalPrice(new BigDecimal(0));
		
		this.entityManager.persist(receipt);
		this.entityManager.flush();
		return "ok";
	}
	
	@Transactional
	public String payReceiptNumber(String receiptNumber, LocalDate today) {
		
		Long num = Long.parseLong(receiptNumber);
		
		this.payReceiptNumberImpl(num, today);
		
		this.entityManager.flush();
		
		return "ok";
	}
	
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
					.setParameter("customerId", customerId)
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
    
    @Transactional
    public List<Holiday> getAllHolidays(Long startYear, Long endYear) {
    	LocalDate startDate = new LocalDate(startYear.intValue(),1,1);
    	LocalDate endDate = new LocalDate(endYear.intValue()+1,1,1);
    	
    	List<Holiday> holidays = this.entityManager.createQuery("select h from Holiday h where h.startDate >= :startDate and h.startDate < :endDate and h.userGroup = :userGroupId")
    	.setParameter("userGroupId", userGroupId).setParameter("startDate", startDate).setParameter("endDate", endDate)
    	.getResultList();
    	
    	return holidays;
    }
    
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
    

}
