package com.quareren.superapp.service;
import com.quareren.superapp.dto.BookingClassSummaryDto;
import com.quareren.superapp.dto.BookingClassSummaryNoteDto;
import com.quareren.superapp.dto.ClassTreatmentDto;
import com.quareren.superapp.dto.CustomerAttendanceDto;
import com.quareren.superapp.dto.CustomerAttendanceStateDto;
import com.quareren.superapp.dto.CustomerDto;
import com.quareren.superapp.model.Booking;
import com.quareren.superapp.model.BookingResource;
import com.quareren.superapp.model.ClassTreatment;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.CustomerAttendance;
import com.quareren.superapp.model.CustomerAttendanceState;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.CustomerBookingAttendance;
import com.quareren.superapp.model.CustomerGroup;
import com.quareren.superapp.model.CustomerMovement;
import com.quareren.superapp.model.FinancialCustomerBookingPrice;
import com.quareren.superapp.model.FinancialPaymentFromCustomer;
import com.quareren.superapp.model.FinancialPaymentItem;
import com.quareren.superapp.model.Repeating;
import com.quareren.superapp.model.Staff;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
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
import org.joda.time.LocalTime;

@Name("bookingHome")
@Restrict("#{identity.loggedIn}")
@Scope(ScopeType.CONVERSATION)
public class BookingHome extends EntityHome<Booking> implements AbstractService {

    @In
    FullTextEntityManager entityManager;


    @Out(required = false)
    public List<Booking> customerBookings;


    @Transactional
    public String addCustomerToBookingsGroup(Long customerBookingId, Long customerId) {
        return addCustomerToBookingsGroupImpl(customerBookingId, customerId, true);
    }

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


    @Transactional
    public String saveFinancialPaymentFromCustomer(FinancialPaymentFromCustomer paymentFromCustomer) {

        Collection<FinancialPaymentItem> items = paymentFromCustomer.getPaymentItem();
        for (FinancialPaymentItem item : items) {
            entityManager.persist(item);
        }

        if (paymentFromCustomer.getCustomerId() > 0) {
            Customer customer = entityManager.find(Customer.class, paymentFromCustomer.getCustomerId());
            paymentFromCustomer.setCustomer(customer);
            customer.getFinancialPaymentFromCustomer().add(paymentFromCustomer);
            entityManager.persist(customer);
        }

        entityManager.persist(paymentFromCustomer);
        entityManager.flush();
        return "ok";
    }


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


    @Transactional
    public BookingClassSummaryDto getClassSummary(Long repeatingId) {
        BookingClassSummaryDto result = new BookingClassSummaryDto();
        Repeating repeating = entityManager.find(Repeating.class, repeatingId);

        if (repeating == null)
            return result;

        Set<Customer> customers = new HashSet<Customer>();
        TreeMap<LocalDate, CustomerBooking> customerBookingsByDate = new TreeMap();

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

            if (customerBooking.getCustomerGroup() != null) {
                CustomerGroup group = customerBooking.getCustomerGroup();

                groupSize = group.getGroupCustomer().size();
                customers.addAll(group.getGroupCustomer());
            } else if (customerBooking.getCustomer() != null) {
                customers.add(customerBooking.getCustomer());
                groupSize = 1;
            }
            sumGroupSize += groupSize;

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
            if (price != null && (pricePerStudentPerClass == null || pricePerStudentPerClass.signum() == 0)) {
                pricePerStudentPerClass = price.getEachCustomerAmount();
            }

        }

        result.setBookingNotes(notes);

        LinkedList<CustomerAttendanceDto> customerAttendanceList = new LinkedList();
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


        if (pricePerStudentPerClass != null)
            totalIncomeFromStudentPaymentsExpected =
                    pricePerStudentPerClass.multiply(new BigDecimal(totalCustomersInBookings));

        for (FinancialPaymentFromCustomer financialPayment : financialPayments) {
            totalIncomeFromStudentPaymentsPaid = totalIncomeFromStudentPaymentsPaid.add(financialPayment.getAmount());

        }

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
    private void loadCustomers(Set<Customer> customer) {
        if (customer != null)
            for (Customer customer1 : customer) {
                System.out.println(customer1.getId());
            }
    }

    @Transactional
    private void loadCustomerBookings(Set<CustomerBooking> movedToCustomerBooking) {
        if (movedToCustomerBooking != null)
            for (CustomerBooking customerBooking : movedToCustomerBooking) {
                System.out.println(customerBooking.getId());
                System.out.println(customerBooking.getBooking().getStartDate());
            }
    }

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

}
