package com.quareren.superapp.service;

import com.quareren.superapp.dto.BookingPerDay;
import com.quareren.superapp.dto.BookingSummaryDto;
import com.quareren.superapp.dto.BookingSummaryDto2;
import com.quareren.superapp.dto.BusinessDto;
import com.quareren.superapp.dto.CustomerAttendanceSummaryDto;
import com.quareren.superapp.dto.CustomerDto;
import com.quareren.superapp.dto.CustomerMovementDto;
import com.quareren.superapp.dto.CustomerReceiptPaymentDto;
import com.quareren.superapp.dto.PriceEstimateDto;
import com.quareren.superapp.model.Booking;
import com.quareren.superapp.model.ClassTreatment;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.CustomerAttendance;
import com.quareren.superapp.model.CustomerAttendanceState;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.CustomerBookingAttendance;
import com.quareren.superapp.model.CustomerGroup;
import com.quareren.superapp.model.CustomerMovement;
import com.quareren.superapp.model.CustomerReceipt;
import com.quareren.superapp.model.FinancialPaymentFromCustomer;
import com.quareren.superapp.model.FinancialPaymentStatus;
import com.quareren.superapp.model.Repeating;
import com.quareren.superapp.model.Staff;
import com.quareren.superapp.model.UserGroupSetting;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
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

    @In(scope = ScopeType.SESSION, required = false)
    private Boolean paidUserGroup;

    @In(create = true)
    public BookingHomeShared bookingHomeShared;

    @In(required = false, scope = ScopeType.SESSION)
    private Long userGroupId = 0L;

    @In(scope = ScopeType.SESSION, required = false)
    private Long browserSessionId;

    @Out(required = false)
    public List<Booking> customerBookings;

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

    private BigDecimal calculateStaffSalary(BigDecimal staffSalaryPerHour, Short durationMinutes) {
        return staffSalaryPerHour.multiply(new BigDecimal(durationMinutes)).divide(new BigDecimal(60), MathContext.DECIMAL128);
    }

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


        List<Customer> customers = new LinkedList<>();
        if (customerBooking.getCustomerGroup() != null) {
            customers.addAll(customerBooking.getCustomerGroup().getGroupCustomer());
        } else {
            customers.add(customerBooking.getCustomer());
        }

        for (Customer customer : customers) {
            if (customer != null) {
                CustomerReceiptPaymentDto paymentDto = new CustomerReceiptPaymentDto();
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

        Set<CustomerMovement> movementFrom = customerBooking.getCustomerMovementFrom();

        List<CustomerMovementDto> customerMovementDtoList = new LinkedList<>();
        customerMovementDtoList.addAll(addMovementDtos(movementFrom, false));

        Set<CustomerMovement> movementTo = customerBooking.getCustomerMovementTo();
        customerMovementDtoList.addAll(addMovementDtos(movementTo, true));

        result.setCustomerMovementDtoList(customerMovementDtoList);

        return result;
    }

    @Transactional
    private List<CustomerMovementDto> addMovementDtos(Set<CustomerMovement> movementFrom, Boolean movementIntoThisBookingElseOutOfThisBooking) {
        List<CustomerMovementDto> result = new LinkedList<>();

        for (CustomerMovement customerMovement : movementFrom) {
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

    @Transactional
    public String markCustomerInvoiceAsPaid(BigDecimal customerPayment, Long customerId, List<Long> bookingIds, LocalDate datePaid) {

        FinancialPaymentFromCustomer payment = new FinancialPaymentFromCustomer();
        payment.setAmount(customerPayment);

        Customer customer = entityManager.getReference(Customer.class, customerId);

        List<CustomerAttendance> customerAttendanceList = new LinkedList<>();
        payment.setDatePaid(datePaid);
        payment.setStatus(FinancialPaymentStatus.Paid);
        payment.setFinancialInvoice(null);
        entityManager.persist(payment);

        for (Long bookingId : bookingIds) {
            CustomerBooking customerBooking = entityManager.find(CustomerBooking.class, bookingId);
            CustomerAttendance customerAttendance = null;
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

    @Transactional
    public List<BookingPerDay> getYearBookingSummary(Long year) {
        List<BookingPerDay> result = new LinkedList<>();

        LocalDate startDate = new LocalDate(year.intValue(), 1, 1);
        LocalDate endDate = new LocalDate(year.intValue() + 1, 1, 1);

        HashMap<LocalDate, Long> hashMap = new HashMap<>();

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

        for (Object o : dbResult) {
            LocalDate date = (LocalDate) ((Object[]) o)[0];
            Long total = (Long) ((Object[]) o)[1];
            hashMap.put(date, total);
        }

        LocalDate today = new LocalDate(year.intValue(), 1, 1);

        while (today.isBefore(endDate)) {

            BookingPerDay add = new BookingPerDay();
            Long total = hashMap.get(today);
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

    private String lastNameFromString(String teacher) {
        String[] strings = teacher.split("\\s+");
        if (strings != null && strings.length == 2) {
            return strings[1];
        }
        return "";
    }

    private String firstNameFromString(String teacher) {
        String[] strings = teacher.split("\\s+");
        if (strings != null && strings.length == 2) {
            return strings[0];
        }
        return "";
    }

    @Transactional
    public void setUserGroupId(Long id) {
        this.userGroupId = id;
    }

    @Transactional
    public Long getBrowserSessionId() {
        return browserSessionId;
    }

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

}
