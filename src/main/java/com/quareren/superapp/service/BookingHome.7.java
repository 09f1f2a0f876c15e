package com.quareren.superapp.service;

import com.quareren.superapp.dto.ClassTreatmentDto;
import com.quareren.superapp.dto.CustomerClassForPaymentDto;
import com.quareren.superapp.dto.StaffDto;
import com.quareren.superapp.model.Booking;
import com.quareren.superapp.model.BookingResource;
import com.quareren.superapp.model.ClassTreatment;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.CustomerReceipt;
import com.quareren.superapp.model.Staff;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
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
import org.joda.time.LocalTime;

@Name("bookingHome")
@Scope(ScopeType.CONVERSATION)
@Restrict("#{identity.loggedIn}")
public class BookingHome extends EntityHome<Booking> implements AbstractService {

    @In FullTextEntityManager entityManager;

    @In(required = false, scope = ScopeType.SESSION)
    private Long userGroupId = 0l;


    @Out(required = false)
    public List<Booking> customerBookings;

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

        String result = null;
        if (resultBuffer.length() > 0) {
            result = " and (" + resultBuffer.toString() + ")";
        } else {
            result = resultBuffer.toString();
        }

        return result;
    }


    @Transactional
    private void additionalAppend(StringBuffer resultBuffer, String s) {
        if (resultBuffer.length() > 0) {
            resultBuffer.append(" or ");
        }
        resultBuffer.append(s);
    }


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

}
