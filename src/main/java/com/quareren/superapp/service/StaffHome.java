/*
 * Manages Staff records in a Seam conversation and works out when staff and rooms are free,
 * scoping every query by the session's userGroupId. getStaffAvailability is the core: it builds
 * one DTO per day from weekly (DayOfWeekOnly) and single-date (SingleDate) StaffAvailability rows,
 * with a single-date row taking the place of the weekly one for its date. availabilityToDto then
 * cuts that day's window into free TimeSpans around the staff member's bookings, through
 * findTimespanToSplit and splitTimespan, and keeps only spans that pass isInTimeRange.
 * getStaffAvailabilityByDates and getStaffAvailabilityByDateRange first pick candidate staff with
 * one query and then call getStaffAvailability for each candidate. The save methods rewrite
 * availability rows so those reads stay consistent, and loadRoomAvailability builds a per-room,
 * per-slot booking grid on its own.
 */
package com.quareren.superapp.service;

import com.quareren.superapp.dto.RoomAvailabilityDayDto;
import com.quareren.superapp.dto.RoomAvailabilityDayHourDto;
import com.quareren.superapp.dto.RoomAvailabilityDayHourMinuteDto;
import com.quareren.superapp.dto.StaffAvailabilityDayDto;
import com.quareren.superapp.dto.StaffAvailabilityRangeDto;
import com.quareren.superapp.dto.StaffAvailabilityRangeTeacherAvailabilityDto;
import com.quareren.superapp.dto.StaffAvailabilityRangeTeacherDto;
import com.quareren.superapp.dto.StaffAvailabilityWeekDayDto;
import com.quareren.superapp.dto.StaffAvailabilityWeekDto;
import com.quareren.superapp.dto.StaffDto;
import com.quareren.superapp.dto.TimeSpanDto;
import com.quareren.superapp.model.BookingResource;
import com.quareren.superapp.model.ClassTreatment;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.Staff;
import com.quareren.superapp.model.StaffAvailability;
import com.quareren.superapp.model.StaffAvailabilityType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.persistence.Query;

import org.apache.commons.collections.MultiHashMap;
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
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Seam component registered as staffHome, usable only by a logged-in identity and held in
 * conversation scope; because it extends EntityHome, find, update and remove act on the Staff
 * instance that home currently holds.
 */
@Name("staffHome")
@Restrict("#{identity.loggedIn}")
@Scope(ScopeType.CONVERSATION)
public class StaffHome extends EntityHome<Staff> implements AbstractService {

    private static final long serialVersionUID = 1L;

    /**
     * Injected by Seam; every query, persist, remove and flush in this class goes through it.
     */
    @In
    FullTextEntityManager entityManager;

    @In(scope = ScopeType.SESSION)
    private Long customerId;

    /**
     * Optional session value bound as the userGroup parameter of every query here; when it is
     * absent, null is bound instead.
     */
    @In(required = false, scope = ScopeType.SESSION)
    private Long userGroupId;

    /**
     * Bijected both ways, so the Staff loaded by selectEditingStaff is pushed back into the
     * context for later pages in the same conversation.
     */
    @In(required = false)
    @Out(required = false)
    public Staff editingStaff;

    /**
     * Starts a long-running conversation or joins the current one, then loads the entity for the
     * home's current id and makes it the edited instance.
     */
    @Transactional
    @Begin(join = true)
    public void select() {
        Staff staff = find();
        setInstance(staff);
    }

    @Transactional
    @End
    public void cancelEditing() {
    }

    @Override
    public void create() {
        super.create();
    }

    @Override
    @Transactional
    @End
    public String update() {
        return super.update();
    }

    /**
     * Merges the held instance into the persistence context before EntityHome deletes it; the
     * value returned by merge is not kept.
     */
    @Override
    @Transactional
    public String remove() {
        Staff staff = getInstance();
        entityManager.merge(staff);
        return super.remove();
    }

    /**
     * Loads the staff row only if it belongs to the session's user group; getSingleResult throws
     * when no row matches, so "ok" is returned only after a successful load.
     */
    @Transactional
    @Begin(join = true)
    public String selectEditingStaff(Long staffId) {
        editingStaff = (Staff) entityManager.createQuery("select s from Staff s where s.id = :id and s.userGroup = :userGroup").
                setParameter("id", staffId).
                setParameter("userGroup", userGroupId).
                getSingleResult();
        return "ok";
    }

    /**
     * Only records the id in the Seam session context under "staffId"; no database access happens
     * here.
     */
    public String selectStaffLoggedIn(Long staffId) {
        Contexts.getSessionContext().set("staffId", staffId);
        return "ok";
    }

    /**
     * Copies id, hourly price and names of every staff member in the user group into flat DTOs,
     * ordered by first name.
     */
    @Transactional
    public List<StaffDto> getAllStaffDto() {
        List<StaffDto> result = new LinkedList<StaffDto>();
        List<Staff> found = entityManager.createQuery("select c from Staff c where c.userGroup = :userGroup order by c.firstName").
                setParameter("userGroup", userGroupId).
                getResultList();
        for (Staff staff : found) {
            StaffDto dto = new StaffDto();
            dto.setId(staff.getId());
            dto.setPricePerHour(staff.getPricePerHour());
            dto.setFirstName(staff.getFirstName());
            dto.setLastName(staff.getLastName());
            result.add(dto);
        }
        return result;
    }

    /**
     * Returns exactly one DTO per day from startDate to endDate inclusive. Each day starts
     * unavailable, gets the matching weekly row unless a single-date row exists for that day, then
     * gets the single-date row. startTime and endTime are passed down only to filter the free
     * spans.
     */
    @Transactional
    public List<StaffAvailabilityDayDto> getStaffAvailability(Long staffId, LocalDate startDate, LocalDate endDate, LocalTime startTime, LocalTime endTime) {
        List<StaffAvailabilityDayDto> result = new LinkedList<StaffAvailabilityDayDto>();

        // first is weekly
        String weeklyQuery = "select s from StaffAvailability s where "
                + " s.availableStaff.id = :staffId and "
                + " s.userGroup = :userGroup and "
                + " ((s.startDate >= :startDate and "
                + " s.startDate <= :endDate) or "
                + " (s.endDate >= :startDate and "
                + " s.endDate <= :endDate) or "
                + " (:startDate >= s.startDate and :startDate <= s.endDate) or "
                + " (:endDate >= s.startDate and :endDate <= s.endDate)) and "
                + " s.availabilityType = :availabilityType";
        // For a one-day request the weekly query is narrowed to that weekday; for longer ranges
        // the weekday match is done in the day loop below.
        if (startDate.equals(endDate)) {
            weeklyQuery = weeklyQuery + " and s.dayOfWeek = :dayOfWeek";

        }
        // The four-way date test keeps any weekly row whose start-to-end range overlaps the
        // requested range at all, including rows that enclose it.
        Query query = entityManager.createQuery(weeklyQuery)
                .setParameter("availabilityType", StaffAvailabilityType.DayOfWeekOnly)
                .setParameter("userGroup", userGroupId)
                .setParameter("staffId", staffId)
                .setParameter("userGroup", userGroupId)
                .setParameter("startDate", startDate)
                .setParameter("endDate", endDate);

        // Joda numbers days 1 (Monday) to 7 (Sunday); % 7 turns Sunday into 0 and leaves Monday to
        // Saturday as 1 to 6. This matches the value saveStaffAvailability stores, e.g. Sunday
        // gives 7 % 7 = 0.
        if (startDate.equals(endDate)) {
            LocalDate.Property dayOfWeekProperty = startDate.dayOfWeek();
            query.setParameter("dayOfWeek", new Long(dayOfWeekProperty.get() % 7));
        }
        List<StaffAvailability> staffAvailabilityListWeekly = query.getResultList();

        // now get single dates (overrides weekly)
        List<StaffAvailability> staffAvailabilityList = entityManager.createQuery("select s from StaffAvailability s where "
                + "s.availableStaff.id = :staffId and "
                + "s.startDate >= :startDate and "
                + "s.startDate <= :endDate and "
                + "s.userGroup = :userGroup and "
                + "s.availabilityType = :availabilityType "
                + "order by startDate").
                setParameter("availabilityType", StaffAvailabilityType.SingleDate).
                setParameter("userGroup", userGroupId).
                setParameter("staffId", staffId).
                setParameter("startDate", startDate).
                setParameter("endDate", endDate).
                getResultList();

        // Single-date rows indexed by date; if two rows share a date, the one put later in result
        // order replaces the earlier one.
        HashMap<LocalDate, StaffAvailability> mapForDto = new HashMap<LocalDate, StaffAvailability>();
        for (StaffAvailability staffAvailability : staffAvailabilityList) {
            mapForDto.put(staffAvailability.getStartDate(), staffAvailability);
        }

        // go through each day in the range and add a Dto
        for (LocalDate today = new LocalDate(startDate); !today.isAfter(endDate); today = today.plusDays(1)) {
            // Defaulting to false means a day with no matching row, or with only a null-start-time
            // row, stays unavailable.
            StaffAvailabilityDayDto dto = new StaffAvailabilityDayDto();
            dto.setStartDate(today);
            dto.setAvailable(false);

            // for this day see if there is availability....first check weekly

            Long dayOfWeek = today.getDayOfWeek() % 7L;
            // Weekly rows are skipped when the weekday differs, and also for any day with a
            // single-date row, so that row alone decides the day.
            for (StaffAvailability availability : staffAvailabilityListWeekly) {
                if (!dayOfWeek.equals(availability.getDayOfWeek()) || mapForDto.containsKey(today)) {
                    continue;
                }
                // Inclusive test that today lies between the row's start and end dates, so both
                // boundary days count.
                if (
                        ((today.isAfter(availability.getStartDate()) || today.equals(availability.getStartDate()))
                        && today.isBefore(availability.getEndDate())) || today.equals(availability.getEndDate())) {
                    // findWeekly searches the list again from the start and returns the first row
                    // that covers today; the break then ensures at most one weekly row is applied
                    // to a day.
                    StaffAvailability weekly = findWeekly(staffAvailabilityListWeekly, today, dayOfWeek);
                    if (weekly != null) {
                        availabilityToDto(weekly, dto, staffId, today, startTime, endTime);
                    }
                    break;
                }
            }

            // for this day see if there is an availability for SingleDate
            StaffAvailability existing = mapForDto.get(today);
            // Applied after the weekly check; since the weekly loop skipped this date, the
            // single-date row is the only one written into this day's DTO.
            if (existing != null) {
                availabilityToDto(existing, dto, staffId, today, startTime, endTime);
            }

            // keep this day
            result.add(dto);
        }

        return result;
    }

    /**
     * Keeps only days whose availableTimes list holds at least one span; startTime and endTime are
     * not consulted, so the time filtering has already happened in availabilityToDto.
     */
    @Transactional
    private List<StaffAvailabilityDayDto> removeAvailabilityNotInTimeRange(List<StaffAvailabilityDayDto> listAvailability, LocalTime startTime, LocalTime endTime) {
        List<StaffAvailabilityDayDto> result = new LinkedList<StaffAvailabilityDayDto>();
        for (StaffAvailabilityDayDto staffAvailabilityDayDto : listAvailability) {
            List<TimeSpanDto> timeSpanDtos = staffAvailabilityDayDto.getAvailableTimes();
            if (timeSpanDtos == null || timeSpanDtos.size() <= 0) {
                continue;
            }
            // this has at least one time span available
            result.add(staffAvailabilityDayDto);
        }
        return result;
    }

    /**
     * Free interval inside one day. Its ordering uses only startTime, but equality uses a random
     * uid, so a TreeSet built on this ordering keeps just one span per start time even though the
     * spans are unequal under equals.
     */
    private class TimeSpan implements Comparable<TimeSpan> {

        /**
         * Each span has its own uid, so equals and hashCode never consider two separately created
         * spans equal, even with the same times.
         */
        private String uid = UUID.randomUUID().toString();
        public LocalTime startTime;
        public LocalTime endTime;

        public TimeSpan() {
        }

        @Override
        public int compareTo(TimeSpan o) {
            // A null startTime throws here; availabilityToDto returns before building spans when
            // the row's start time is null.
            return this.startTime.compareTo(o.startTime);
        }

        @Override
        public boolean equals(Object other) {
            if (other == null) {
                return false;
            }
            if (other == this) {
                return true;
            }
            if (getClass() != other.getClass()) {
                return false;
            }
            TimeSpan otherMyClass = (TimeSpan) other;
            if (this.uid.equals(otherMyClass.uid)) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return uid.hashCode();
        }
    }

    /**
     * Passes the TreeSet the same start-time order that TimeSpan defines.
     */
    private class MyComparator implements Comparator<TimeSpan> {

        @Override
        public int compare(TimeSpan a, TimeSpan b) {
            return a.compareTo(b);
        }
    }

    /**
     * Fills dto from one availability row and turns its window into free spans: it starts from a
     * single span, cuts out each overlapping primary booking of this staff on startDate, then adds
     * the remaining spans that pass the optional time filter to the DTO's availableTimes.
     */
    @Transactional
    private void availabilityToDto(StaffAvailability availability, StaffAvailabilityDayDto dto, Long staffTeacherId, LocalDate startDate, LocalTime startTime, LocalTime endTime) {

        // A null start time leaves dto untouched, so the day keeps available=false and no
        // startTimeA; the range methods then show an empty availability text for it.
        if (availability.getStartTime() == null) {
            // we will assume that this is a cancellation for all day...based ontime being null
            return;
        }

        // The flag comes from the row, so a row marked not available still yields spans;
        // startTimeA and endTimeA keep the raw window for the range reports.
        dto.setAvailable(availability.getAvailable());
        dto.setNote(availability.getNote());
        dto.setStartTimeA(availability.getStartTime());
        dto.setEndTimeA(availability.getEndTime());

        // initial time span is the staff time entry
        TreeSet<TimeSpan> timeSpans = new TreeSet<TimeSpan>(new MyComparator());
        // Before any booking is applied, the whole window is one span, e.g. 09:00 to 17:00.
        TimeSpan initialTimeSpan = new TimeSpan();
        initialTimeSpan.startTime = availability.getStartTime();
        initialTimeSpan.endTime = availability.getEndTime();
        timeSpans.add(initialTimeSpan);

        // now go through bookings with the staff name
        // and split the time into multiple time spans
        Object bookings = entityManager.createQuery("select b.startTime, cb.endTime from CustomerBooking cb left join cb.staffTeacher st left join cb.booking b "
                + " where "
                + " cb.bookingOrder = 0 and b.startDate = :startDate "
                + " and st.id = :staffTeacherId and cb.userGroup = :userGroup "
                + " and ((b.startTime >= :startTime and b.startTime <= :endTime) or "
                + " (cb.endTime >= :startTime and cb.endTime <= :endTime) or "
                + " (b.startTime <= :startTime and cb.endTime >= :endTime)) order by b.startTime").
                setParameter("startDate", startDate).
                setParameter("startTime", availability.getStartTime()).
                setParameter("endTime", availability.getEndTime()).
                setParameter("userGroup", userGroupId).
                setParameter("staffTeacherId", staffTeacherId).
                getResultList();

        // Each row is [booking start time, customer-booking end time] for primary (bookingOrder 0)
        // bookings of this staff on this date that overlap the window, in start order, so the
        // spans are cut left to right.
        if (bookings != null) {
            ArrayList allBookings = (ArrayList) bookings;
            for (Object row : allBookings) {
                Object[] singleBooking = (Object[]) row;
                LocalTime start = (LocalTime) singleBooking[0];
                LocalTime end = (LocalTime) singleBooking[1];

                // Example: window 09:00-17:00 and a booking 10:00-11:00 give spans 09:00-10:00 and
                // 11:00-17:00; a booking that finds no span is ignored.
                TimeSpan timeSpan = findTimespanToSplit(timeSpans, start, end);
                if (timeSpan != null) {
                    splitTimespan(timeSpans, timeSpan, start, end);
                }
            }
        }

        // put the time spans into Dto
        for (TimeSpan timeSpan : timeSpans) {
            TimeSpanDto timeSpanDto = new TimeSpanDto();
            // The pattern "hh:mm a" gives a 12-hour clock with AM/PM, e.g. 13:30 is shown as
            // "01:30 PM".
            timeSpanDto.setDescription(timeSpan.startTime.toString("hh:mm a") + " - " + timeSpan.endTime.toString("hh:mm a"));
            timeSpanDto.setStartTime(timeSpan.startTime);
            timeSpanDto.setEndTime(timeSpan.endTime);

            // without a requested time range every time span is kept

            if (startTime == null && endTime == null) {
                dto.getAvailableTimes().add(timeSpanDto);
                continue;
            }

            // With at least one bound given, a span is kept if it overlaps the requested range or
            // lies inside it.
            Boolean timeSpanInTimeRange = isInTimeRange(timeSpan.startTime, timeSpan.endTime, startTime, endTime);

            if (timeSpanInTimeRange) {
                dto.getAvailableTimes().add(timeSpanDto);
            }
        }
    }

    /**
     * Decides whether a span [startTime, endTime] touches the range; touching at an endpoint
     * counts. Example with range 10:00-12:00: 09:00-10:30 covers the range start, 12:00-13:00
     * covers the range end because equality is allowed, 10:30-11:00 lies inside, and 13:00-14:00
     * matches none of these, so only the last returns false.
     */
    @Transactional
    private Boolean isInTimeRange(LocalTime startTime, LocalTime endTime, LocalTime startTimeRange, LocalTime endTimeRange) {

        Boolean wrapping = false;


        // check if there is any overlap
        //
        //                         |----------|
        //    |--------|
        //                             |------------|
        //             |-----------------|
        //    |--------------------------------|

        Boolean startTimeAfter = false;
        // A missing range start counts as satisfied, so only the end bound can then reject the
        // span.
        if (startTimeRange != null) {
            startTimeAfter = startTime.equals(startTimeRange) || startTime.isAfter(startTimeRange);
        } else {
            startTimeAfter = true;
        }

        Boolean endTimeBefore = false;
        // Same rule for the end: without a range end, any span end is accepted.
        if (endTimeRange != null) {
            endTimeBefore = endTime.equals(endTimeRange) || endTime.isBefore(endTimeRange);
        } else {
            endTimeBefore = true;
        }


        // see if the startTime of the teacher availability wraps the class treatment
        // availability
        Boolean startWrapped = false;
        //
        //    |--------------------------------|
        //    |-------------------|
        //                             |------------|
        //             |-----------------|
        //    |-----------------|

        if (startTimeRange != null
                && (
                ((startTime.equals(startTimeRange) || startTime.isBefore(startTimeRange))
                && (endTime.equals(startTimeRange) || endTime.isAfter(startTimeRange)))
                )) {
            // Reached when the span starts at or before the range start and ends at or after it,
            // i.e. it straddles the range start.
            startWrapped = true;
        }

        Boolean endWrapped = false;
        //
        //    |--------------------------------|
        //    |-------------------|
        //                             |------------|
        //             |-----------------|
        //                              |-----------------|

        if (endTimeRange != null
                && (
                ((startTime.equals(endTimeRange) || startTime.isBefore(endTimeRange))
                && (endTime.equals(endTimeRange) || endTime.isAfter(endTimeRange)))
                )) {
            // Reached when the span starts at or before the range end and ends at or after it,
            // i.e. it straddles the range end.
            endWrapped = true;
        }

        // With both bounds, any of the three overlap shapes is enough. With only a start bound,
        // the two tests together accept any span that ends at or after that start. With only an
        // end bound, they accept any span that starts at or before that end.
        if (startTimeRange != null && endTimeRange != null) {
            return startWrapped || endWrapped || (startTimeAfter && endTimeBefore);
        } else if (startTimeRange != null) {
            return startWrapped || startTimeAfter;
        } else if (endTimeRange != null) {
            return endWrapped || endTimeBefore;
        } else {
            return true;  // no times to compare
        }
    }

    /**
     * Scans spans in start order and returns the first one the booking falls on: the booking
     * starts inside the span (endpoints included), or starts earlier but ends after the span's
     * start. Example: span 09:00-17:00 with booking 08:30-09:30 matches through the second case.
     * Only one span is split per booking.
     */
    private TimeSpan findTimespanToSplit(TreeSet<TimeSpan> timeSpans, LocalTime start, LocalTime end) {
        for (TimeSpan timeSpan : timeSpans) {
            if ((start.equals(timeSpan.startTime) || start.isAfter(timeSpan.startTime) || end.isAfter(timeSpan.startTime))
                    && (start.equals(timeSpan.endTime) || start.isBefore(timeSpan.endTime))) {
                // we found the time span that we need to split
                return timeSpan;
            }
        }

        return null;
    }

    /**
     * Replaces the span with a left piece [span start, booking start] and a right piece [booking
     * end, span end]. The left piece is dropped when the booking starts before the span, and the
     * right piece when it ends after it. Example: span 09:00-17:00 and booking 08:30-09:30 leave
     * only 09:30-17:00.
     */
    private void splitTimespan(TreeSet<TimeSpan> timeSpans, TimeSpan timeSpan, LocalTime start, LocalTime end) {

        // TreeSet removal goes by the comparator, so the span is found by its start time.
        timeSpans.remove(timeSpan);
        TimeSpan first = new TimeSpan();
        first.startTime = timeSpan.startTime;
        first.endTime = start;
        if (!start.isBefore(timeSpan.startTime)) {
            timeSpans.add(first);
        }

        TimeSpan second = new TimeSpan();
        second.startTime = end;
        second.endTime = timeSpan.endTime;
        if (!end.isAfter(timeSpan.endTime)) {
            timeSpans.add(second);
        }
    }

    /**
     * Returns the first weekly row in list order whose weekday equals dayOfWeek and whose
     * inclusive date range contains today, or null if none does.
     */
    @Transactional
    private StaffAvailability findWeekly(List<StaffAvailability> staffAvailabilityListWeekly, LocalDate today, Long dayOfWeek) {
        // Values already in 0..6 are unchanged by % 7; the modulo only guards callers that pass
        // Joda's 1..7 numbering.
        Long ourDayOfWeek = dayOfWeek % 7;
        for (StaffAvailability availability : staffAvailabilityListWeekly) {
            if (availability.getDayOfWeek().equals(ourDayOfWeek) && !today.isBefore(availability.getStartDate()) && !today.isAfter(availability.getEndDate())) {
                return availability;
            }
        }
        return null;
    }

    /**
     * Saves one availability entry and returns "fail" without touching the database when no staff
     * is attached. An available entry replaces any row of the same type on its date. A
     * not-available entry is stored only when a weekly row covers the date; otherwise same-type
     * rows on that date are simply deleted, because having no row already reads as unavailable.
     */
    @Transactional
    public String saveStaffAvailability(StaffAvailability staffAvailability) {
        if (staffAvailability.getAvailableStaff() == null) {
            // something went wrong
            return "fail";
        }
        // Stores the weekday as 0 for Sunday and 1 to 6 for Monday to Saturday, which is what
        // getStaffAvailability compares against.
        staffAvailability.setDayOfWeek(new Long(staffAvailability.getStartDate().getDayOfWeek() % 7));
        // The available branch deletes same-date rows of the incoming row's own type for this
        // staff, so after persisting, that date holds just the new row of that type.
        if (staffAvailability.getAvailable()) {
            // remove single day items too
            List<StaffAvailability> atSameDateList = entityManager.createQuery("select a from StaffAvailability a "
                    + " left join a.availableStaff s where a.startDate = :startDate "
                    + " and s.id = :staffId "
                    + " and a.availabilityType = :availabilityType "
                    + " and a.userGroup = :userGroup").
                    setParameter("staffId", staffAvailability.getAvailableStaff().getId()).
                    setParameter("userGroup", userGroupId).
                    setParameter("availabilityType", staffAvailability.getAvailabilityType()).
                    setParameter("startDate", staffAvailability.getStartDate()).getResultList();
            // entityManager.remove needs managed entities; the rows come straight from the query,
            // so they already are.
            for (StaffAvailability availability : atSameDateList) {
                entityManager.remove(availability);
            }
            // Swaps the incoming Staff for the managed copy from find, so the persisted row points
            // to the entity loaded in this persistence context.
            Staff staff = staffAvailability.getAvailableStaff();
            staff = entityManager.find(Staff.class, staff.getId());
            staffAvailability.setAvailableStaff(staff);
            // found the staff now make it persistent
            entityManager.persist(staffAvailability);
        } else {
            // check whether a weekly entry covers this date
            Long count = (Long) entityManager.createQuery("select count(a) from StaffAvailability a "
                    + " where a.startDate <= :startDate and "
                    + " a.endDate >= :startDate and "
                    + " a.userGroup = :userGroup and "
                    + " a.availabilityType = :availabilityType and "
                    + " a.dayOfWeek = :dayOfWeek and "
                    + " a.availableStaff.id = :staffId").
                    setParameter("staffId", staffAvailability.getAvailableStaff().getId()).
                    setParameter("startDate", staffAvailability.getStartDate()).
                    setParameter("userGroup", userGroupId).
                    setParameter("availabilityType", StaffAvailabilityType.DayOfWeekOnly).
                    setParameter("dayOfWeek", staffAvailability.getDayOfWeek()).getSingleResult();
            // count is the number of weekly rows for this staff and weekday whose range covers the
            // date; zero means there is no weekly schedule for this row to cancel.
            if (count == 0) {
                // no weekly entry, so remove single day
                entityManager.createQuery("delete from StaffAvailability a where a.startDate = :startDate "
                        + " and a.availabilityType = :availabilityType  "
                        + " and a.userGroup = :userGroup "
                        + " and a.availableStaff.id = :staffId").
                        setParameter("staffId", staffAvailability.getAvailableStaff().getId()).
                        setParameter("userGroup", userGroupId).
                        setParameter("startDate", staffAvailability.getStartDate()).
                        setParameter("availabilityType", staffAvailability.getAvailabilityType()).
                        executeUpdate();

            } else {
                // it is weekly here so we can save this as staff not available
                Staff staff = staffAvailability.getAvailableStaff();
                staff = entityManager.find(Staff.class, staff.getId());
                staffAvailability.setAvailableStaff(staff);
                // found the staff now make it persistent
                entityManager.persist(staffAvailability);

            }
        }
        // Flushing inside the call sends the SQL now, so constraint errors show up here and not at
        // commit.
        entityManager.flush();
        return "ok";
    }

    /**
     * Rewrites a staff member's weekly schedule for dto's date range. It bulk-deletes single-date
     * rows starting in the range, removes every weekly row overlapping the range (a row that
     * extends past it is removed whole, not trimmed), then persists one available weekly row per
     * weekday entry covering the dto's whole range.
     */
    @Transactional
    public String saveBulkStaffAvailability(StaffAvailabilityWeekDto dto) {
        // erase the old single day available items
        entityManager.createQuery("delete from StaffAvailability a "
                + " where a.startDate >= :startDate and a.startDate <= :endDate and "
                + " a.availabilityType = :availabilityType and "
                + " a.userGroup = :userGroup and "
                + " a.availableStaff.id = :staffId").
                setParameter("staffId", dto.getStaffId()).
                setParameter("startDate", dto.getStartDate()).
                setParameter("endDate", dto.getEndDate()).
                setParameter("availabilityType", StaffAvailabilityType.SingleDate).
                setParameter("userGroup", userGroupId).
                executeUpdate();

        // erase the old items in this weekly range
        List<StaffAvailability> staffAvailabilityAround = entityManager.createQuery("select s from StaffAvailability s "
                + " left join s.availableStaff sa "
                + " where "
                + " ((s.startDate >= :startDate and s.startDate <= :endDate) or "
                + " (s.endDate >= :startDate and s.endDate <= :endDate) or "
                + " (s.startDate <= :startDate and s.endDate >= :endDate)) "
                + " and "
                + " s.availabilityType = :availabilityType and "
                + " s.userGroup = :userGroup and "
                + " sa.id = :staffId").
                setParameter("startDate", dto.getStartDate()).
                setParameter("endDate", dto.getEndDate()).
                setParameter("availabilityType", StaffAvailabilityType.DayOfWeekOnly).
                setParameter("userGroup", userGroupId).
                setParameter("staffId", dto.getStaffId()).getResultList();
        // The three overlap cases in the query are: starts inside, ends inside, or encloses the
        // range; every matching row is removed one by one through the persistence context.
        for (StaffAvailability availability : staffAvailabilityAround) {
            // remove overlaps
            entityManager.remove(availability);
        }

        // The staff is loaded once and shared by all new rows; the loop below persists one row per
        // element of the weekday list.
        Staff staff = entityManager.find(Staff.class, dto.getStaffId());

        // make the bulk entries
        List<StaffAvailabilityWeekDayDto> listDays = dto.getWeekDayDtoList();
        for (StaffAvailabilityWeekDayDto listDay : listDays) {
            StaffAvailability availability = new StaffAvailability();
            availability.setAvailabilityType(StaffAvailabilityType.DayOfWeekOnly);
            availability.setDayOfWeek(listDay.getDayOfWeek());
            availability.setStartDate(dto.getStartDate());
            availability.setStartTime(listDay.getStartTime());
            availability.setAvailableStaff(staff);
            availability.setNote(listDay.getNote());
            availability.setAvailable(true);
            availability.setEndDate(dto.getEndDate());
            availability.setEndTime(listDay.getEndTime());
            entityManager.persist(availability);
        }

        entityManager.flush();
        return "ok";
    }

    /**
     * For a list of possibly scattered dates, reports each candidate staff member's availability
     * on only those dates. Staff with no listed date that has a start time are left out. A null or
     * empty list returns an empty range DTO without querying.
     */
    @Transactional
    public StaffAvailabilityRangeDto getStaffAvailabilityByDates(
            List<LocalDate> dateList,
            LocalTime startTime,
            LocalTime endTime,
            Long classTreatmentId) {

        if (dateList == null || dateList.size() == 0) {
            StaffAvailabilityRangeDto rangeDto = new StaffAvailabilityRangeDto();
            return rangeDto;
        }

        // Finds the earliest and latest dates in one pass; e.g. days 5, 2 and 9 of a month give
        // start 2 and end 9. Both begin as the first element and are then widened.
        LocalDate startDate = null;
        LocalDate endDate = null;
        for (LocalDate localDate : dateList) {
            // find the starting date
            if (startDate == null) {
                startDate = localDate;
            }
            // find the ending date
            if (endDate == null) {
                endDate = localDate;
            }
            if (localDate.isBefore(startDate)) {
                startDate = localDate;
            }
            if (localDate.isAfter(endDate)) {
                endDate = localDate;
            }
        }

        // Set of requested dates used to pick days out of the contiguous start-to-end result;
        // duplicate dates collapse into one key.
        HashMap<LocalDate, Boolean> mapDates = new HashMap<LocalDate, Boolean>();
        for (LocalDate localDate : dateList) {
            mapDates.put(localDate, true);
        }

        // see what staff is available during these dates
        List<Staff> staffSingleDayList = null;
        // A negative classTreatmentId means no class filter. Otherwise only staff linked to that
        // class through staffCanTeachClass qualify. In both cases a candidate needs an available
        // single-date row on a listed date or any weekly row overlapping the outer range, so a
        // weekly row on an unlisted weekday can still make someone a candidate.
        if (classTreatmentId < 0) {
            staffSingleDayList = entityManager.createQuery("select distinct s "
                    + "from Staff s left join s.staffAvailability a where "
                    + " (a.availabilityType = :availabilityTypeSingleDate and "
                    + " a.startDate in (:dateList) and "
                    + " a.userGroup = :userGroup and "
                    + " a.available = true) or "
                    + " (a.availabilityType = :availabilityTypeDayOfWeek and "
                    + " a.userGroup = :userGroup and "
                    + " a.startDate <= :endDate and a.endDate >= :startDate)").
                    setParameter("availabilityTypeSingleDate", StaffAvailabilityType.SingleDate).
                    setParameter("availabilityTypeDayOfWeek", StaffAvailabilityType.DayOfWeekOnly).
                    setParameter("dateList", dateList).
                    setParameter("startDate", startDate).
                    setParameter("endDate", endDate).
                    setParameter("userGroup", userGroupId).getResultList();
        } else {
            staffSingleDayList = entityManager.createQuery("select distinct s "
                    + "from Staff s left join s.staffAvailability a join s.staffCanTeachClass c where "
                    + " (c.id = :classTreatmentId) and ("
                    + " (a.availabilityType = :availabilityTypeSingleDate and "
                    + " a.startDate in (:dateList) and "
                    + " a.userGroup = :userGroup and "
                    + " a.available = true) or "
                    + " (a.availabilityType = :availabilityTypeDayOfWeek and "
                    + " a.userGroup = :userGroup and "
                    + " a.startDate <= :endDate and a.endDate >= :startDate))").
                    setParameter("classTreatmentId", classTreatmentId).
                    setParameter("availabilityTypeSingleDate", StaffAvailabilityType.SingleDate).
                    setParameter("availabilityTypeDayOfWeek", StaffAvailabilityType.DayOfWeekOnly).
                    setParameter("dateList", dateList).
                    setParameter("startDate", startDate).
                    setParameter("endDate", endDate).
                    setParameter("userGroup", userGroupId).getResultList();
        }

        dateList = null;

        StaffAvailabilityRangeDto rangeDto = new StaffAvailabilityRangeDto();
        rangeDto.setStartDate(startDate);
        rangeDto.setEndDate(endDate);


        // Each candidate's availability is computed over the full start-to-end span, and only the
        // listed dates are copied into the report.
        for (Staff staff : staffSingleDayList) {
            StaffAvailabilityRangeTeacherDto teacher = new StaffAvailabilityRangeTeacherDto();
            teacher.setStaffName(firstLastName(staff.getFirstName(), staff.getLastName()));
            teacher.setStaffEmail(staff.getEmailAddress());
            teacher.setStaffPhone(staff.getPhonePrimary());


            // for each teacher find the availability
            // for each of the days

            boolean foundOne = false;
            List<StaffAvailabilityDayDto> availability = getStaffAvailability(staff.getId(), startDate, endDate, startTime, endTime);
            for (StaffAvailabilityDayDto staffAvailabilityDayDto : availability) {
                if (mapDates.containsKey(staffAvailabilityDayDto.getStartDate())) {
                    StaffAvailabilityRangeTeacherAvailabilityDto avail = new StaffAvailabilityRangeTeacherAvailabilityDto();
                    avail.setStartDate(staffAvailabilityDayDto.getStartDate());
                    avail.setAvailableTimes(staffAvailabilityDayDto.getAvailableTimes());

                    // startTimeA is set whenever availabilityToDto got past its null-start check,
                    // whatever the row's available flag, so foundOne marks that at least one
                    // listed date had a row with times.
                    if (staffAvailabilityDayDto.getStartTimeA() != null) {
                        foundOne = true;
                        avail.setAvailability("" + staffAvailabilityDayDto.getStartTimeA().toString("hh:mm a") + " - " + staffAvailabilityDayDto.getEndTimeA().toString("hh:mm a"));
                        avail.setComment(staffAvailabilityDayDto.getNote());
                    } else {
                        avail.setAvailability("");
                    }

                    teacher.getDayList().add(avail);
                }

            }
            // Candidates that passed the query but have no timed row on any listed date are
            // dropped here.
            if (foundOne) {
                rangeDto.getTeacherList().add(teacher);
            }
        }

        return rangeDto;
    }

    /**
     * Joins the names with one space; a null last name is left out, and a null first name with a
     * last name gives a leading space, e.g. (null, last) gives " " followed by last.
     */
    private String firstLastName(String firstName, String lastName) {

        StringBuffer result = new StringBuffer();
        if (firstName != null) {
            result.append(firstName);
        }
        if (lastName != null) {
            result.append( " ");
            result.append(lastName);
        }

        return result.toString();
    }

    /**
     * Same candidate query as getStaffAvailabilityByDates but over a contiguous range. Every
     * candidate is kept and every day in the range is reported, with an empty availability text
     * for days without a timed row.
     */
    @Transactional
    public StaffAvailabilityRangeDto getStaffAvailabilityByDateRange(LocalDate startDate, LocalDate endDate, LocalTime startTime, LocalTime endTime, Long classTreatmentId) {

        // see what staff is available during these dates
        List<Staff> staffSingleDayList = null;
        if (classTreatmentId < 0) {
            staffSingleDayList = entityManager.createQuery("select distinct s "
                    + "from Staff s left join s.staffAvailability a where "
                    + " (a.availabilityType = :availabilityTypeSingleDate and "
                    + " a.startDate >= :startDate and a.startDate <= :endDate and "
                    + " a.userGroup = :userGroup and "
                    + " a.available = true) or "
                    + " (a.availabilityType = :availabilityTypeDayOfWeek and "
                    + " a.userGroup = :userGroup and "
                    + " a.userGroup = :userGroup and "
                    + " a.startDate <= :endDate and a.endDate >= :startDate)").
                    setParameter("availabilityTypeSingleDate", StaffAvailabilityType.SingleDate).
                    setParameter("availabilityTypeDayOfWeek", StaffAvailabilityType.DayOfWeekOnly).
                    setParameter("startDate", startDate).
                    setParameter("endDate", endDate).
                    setParameter("userGroup", userGroupId).getResultList();
        } else {
            staffSingleDayList = entityManager.createQuery("select distinct s "
                    + "from Staff s left join s.staffAvailability a join s.staffCanTeachClass c where "
                    + " (c.id = :classTreatmentId) and ("
                    + " (a.availabilityType = :availabilityTypeSingleDate and "
                    + " a.startDate >= :startDate and a.startDate <= :endDate and "
                    + " a.userGroup = :userGroup and "
                    + " a.available = true) or "
                    + " (a.availabilityType = :availabilityTypeDayOfWeek and "
                    + " a.userGroup = :userGroup and "
                    + " a.userGroup = :userGroup and "
                    + " a.startDate <= :endDate and a.endDate >= :startDate))").
                    setParameter("classTreatmentId", classTreatmentId).
                    setParameter("availabilityTypeSingleDate", StaffAvailabilityType.SingleDate).
                    setParameter("availabilityTypeDayOfWeek", StaffAvailabilityType.DayOfWeekOnly).
                    setParameter("startDate", startDate).
                    setParameter("endDate", endDate).
                    setParameter("userGroup", userGroupId).getResultList();
        }

        StaffAvailabilityRangeDto rangeDto = new StaffAvailabilityRangeDto();
        rangeDto.setStartDate(startDate);
        rangeDto.setEndDate(endDate);


        for (Staff staff : staffSingleDayList) {
            StaffAvailabilityRangeTeacherDto teacher = new StaffAvailabilityRangeTeacherDto();
            teacher.setStaffName(firstLastName(staff.getFirstName(), staff.getLastName()));
            teacher.setStaffEmail(staff.getEmailAddress());
            teacher.setStaffPhone(staff.getPhonePrimary());


            // for each teacher find the availability
            // for each of the days

            List<StaffAvailabilityDayDto> availability = getStaffAvailability(staff.getId(), startDate, endDate, startTime, endTime);
            for (StaffAvailabilityDayDto staffAvailabilityDayDto : availability) {
                StaffAvailabilityRangeTeacherAvailabilityDto avail = new StaffAvailabilityRangeTeacherAvailabilityDto();
                avail.setStartDate(staffAvailabilityDayDto.getStartDate());
                avail.setAvailableTimes(staffAvailabilityDayDto.getAvailableTimes());

                if (staffAvailabilityDayDto.getStartTimeA() != null) {
                    avail.setAvailability("" + staffAvailabilityDayDto.getStartTimeA().toString("hh:mm a") + " - " + staffAvailabilityDayDto.getEndTimeA().toString("hh:mm a"));
                    avail.setComment(staffAvailabilityDayDto.getNote());
                } else {
                    avail.setAvailability("");
                }

                teacher.getDayList().add(avail);
            }

            rangeDto.getTeacherList().add(teacher);
        }

        return rangeDto;
    }

    /**
     * Adds or removes the class in the staff member's staffCanTeachClass collection. Both entities
     * are loaded through find, and the change is flushed before "ok" is returned.
     */
    @Transactional
    public String saveStaffCanTeachLesson(Long classTreatmentId, Boolean setValue, Long staffId) {

        ClassTreatment classTreatment = entityManager.find(ClassTreatment.class, classTreatmentId);

        Staff staff = entityManager.find(Staff.class, staffId);

        if (setValue) {
            staff.getStaffCanTeachClass().add(classTreatment);
        } else {
            staff.getStaffCanTeachClass().remove(classTreatment);
        }

        entityManager.persist(classTreatment);

        entityManager.persist(staff);

        entityManager.flush();
        return "ok";
    }

    /**
     * Builds one RoomAvailabilityDayDto per day per non-deleted room, with days in the outer loop
     * and rooms in displayOrder inside. Each DTO marks which minute slots are covered by a primary
     * booking in that room.
     */
    @Transactional
    public List<RoomAvailabilityDayDto> loadRoomAvailability(LocalDate startDate, LocalDate endDate,
            LocalTime startTime, LocalTime endTime, Long minuteInterval, Long optionalOnlyForClassTreatmentId, Set<BookingResource> optionalOnlyTheseRooms, Boolean groupByDateElseGroupByRoom) {
        List<RoomAvailabilityDayDto> result = new LinkedList<RoomAvailabilityDayDto>();

        // The four tests keep bookings that start inside the window, end inside it, or span either
        // window boundary.
        String timeQuery = " and ((b.startTime >= :startTime and b.startTime <= :endTime) "
                + " or (cb.endTime >= :startTime and cb.endTime <= :endTime) "
                + " or (b.startTime <= :startTime and cb.endTime >= :startTime) "
                + " or (b.startTime <= :endTime and cb.endTime >= :endTime)) ";
        // Without both bounds the clause is dropped, so every primary booking on the dates counts.
        if (startTime == null || endTime == null) {
            timeQuery = "";
        }
        Query query = entityManager.createQuery("select cb from CustomerBooking cb "
                + "join cb.booking b join b.bookingResource r "
                + " where "
                + " cb.userGroup = :userGroupId "
                + " and (b.startDate >= :startDate and b.startDate <= :endDate) "
                + timeQuery
                + " and cb.bookingOrder = 0 "
                + " order by b.startDate").
                setParameter("userGroupId", userGroupId).
                setParameter("startDate", startDate).
                setParameter("endDate", endDate);

        // These parameters are bound only when the clause using them was added, since binding a
        // name the query lacks is an error in JPA.
        if (startTime != null && endTime != null) {
            query.setParameter("startTime", startTime);
            query.setParameter("endTime", endTime);
        }

        List<CustomerBooking> customerBookings = query.getResultList();

        // group by date:booking resource
        MultiHashMap startDateRoomMap = new MultiHashMap();
        // Key is the ISO date text, ":" and the room id, so bookings are grouped per date and
        // room; the MultiHashMap keeps every booking under a shared key.
        for (CustomerBooking customerBooking : customerBookings) {
            String key = customerBooking.getBooking().getStartDate().toString() + ":" + customerBooking.getBooking().getBookingResource().getId().toString();
            startDateRoomMap.put(key, customerBooking);
        }

        List<BookingResource> rooms = entityManager.createQuery("select r from BookingResource r where "
                + " r.userGroup = :userGroupId and r.deletedResource = false "
                + " order by r.displayOrder asc").
                setParameter("userGroupId", userGroupId).getResultList();

        // Walks every day from startDate to endDate inclusive.
        for (LocalDate today = startDate; today.isBefore(endDate) || today.equals(endDate); today = today.plusDays(1)) {
            for (BookingResource room : rooms) {
                String key = today.toString() + ":" + room.getId().toString();
                // getCollection gives null for a date and room with no bookings;
                // createRoomAvailabilityDayDto treats null as fully free.
                Collection bookingsOnDateResource = startDateRoomMap.getCollection(key);

                RoomAvailabilityDayDto row = createRoomAvailabilityDayDto(today, room, rooms, startTime, endTime, minuteInterval, bookingsOnDateResource);
                result.add(row);


            }
        }
        return result;
    }

    /**
     * Without a full time window the grid runs from 05:00 through the 23:00 hour; otherwise it
     * covers the window's hours. Example: 09:00-17:30 gives hours 9 to 18, because minutes past
     * the hour add one more hour.
     */
    @Transactional
    private RoomAvailabilityDayDto createRoomAvailabilityDayDto(LocalDate today, BookingResource room, List<BookingResource> rooms, LocalTime startTime, LocalTime endTime, Long minuteInterval, Collection bookingsOnDateResource) {

        int startHour = 5;
        int endHour = 23;
        if (startTime != null && endTime != null) {
            startHour = startTime.getHourOfDay();
            endHour = endTime.getHourOfDay();
            if (endTime.getMinuteOfHour() > 0) {
                // if minutes past the hour then add extra hour
                // for example 5:30pm
                // 5pm spot needs to be added
                endHour = endHour + 1;
            }
            // Clamps the last hour to 23: an end before the start, e.g. 20:00-08:00, or an end
            // hour of 24 after rounding up from 23:30 both become 23.
            if (endHour < startHour || endHour > 23) {
                endHour = 23;
            }
        }

        RoomAvailabilityDayDto result = new RoomAvailabilityDayDto();
        result.setBookingResource(room);

        result.setStartDate(today);
        result.setStartTime(startTime);
        result.setEndTime(endTime);
        result.setMinuteInterval(minuteInterval);
        // Each hour gets slots at minute 0, minuteInterval, 2 × minuteInterval and so on below 60,
        // e.g. 0, 15, 30, 45 for 15. minuteInterval must be positive, since j would otherwise
        // never reach 60.
        for (int i = startHour; i <= endHour; i++) {
            // hour
            RoomAvailabilityDayHourDto hourDto = new RoomAvailabilityDayHourDto();
            hourDto.setHourOfDay(new LocalTime(i, 0));

            // minutes
            for (int j = 0; j < 60; j += minuteInterval) {
                LocalTime now = new LocalTime(i, j);

                // one availability entry per minute interval
                RoomAvailabilityDayHourMinuteDto availableDto = new RoomAvailabilityDayHourMinuteDto();
                // A slot stays free unless some booking covers it below.
                availableDto.setAvailable(true);

                if (bookingsOnDateResource == null) {
                    availableDto.setAvailable(true);
                } else {

                    for (Object obj : bookingsOnDateResource) {
                        CustomerBooking booking = (CustomerBooking) obj;
                        if (!room.getId().equals(booking.getBooking().getBookingResource().getId())) {
                            continue;
                        }

                        // A slot is busy when the booking starts at or before it and the customer
                        // booking ends after it. Example: a booking from 10:00 to 10:30 with
                        // 15-minute slots marks 10:00 and 10:15 busy and leaves 10:30 free.
                        if ((booking.getBooking().getStartTime().isEqual(now) || booking.getBooking().getStartTime().isBefore(now))
                                && booking.getEndTime().isAfter(now)) {
                            availableDto.setAvailable(false);
                        }
                    }
                }
                hourDto.getHourMinuteList().add(availableDto);
            }
            result.getDayHourList().add(hourDto);
        }
        return result;
    }

    /**
     * Returns the first word only when the trimmed line has one or two words, e.g. "alpha beta"
     * gives "alpha" but "alpha beta gamma" gives "".
     */
    @Transactional
    private String first(String line) {
        if (line == null) {
            return "";
        }
        if (line.length() == 0) {
            return "";
        }
        // Trimming first keeps leading whitespace from producing an empty first element; a
        // trailing carriage return from Windows line endings is also removed here.
        String[] str = line.trim().split("\\s+");
        if (str.length != 2 && str.length != 1) {
            return "";
        }
        return str[0];
    }

    /**
     * Returns the second word only when the line has exactly two words; a single word gives "", so
     * that staff member gets an empty last name.
     */
    @Transactional
    private String last(String line) {
        if (line == null) {
            return "";
        }
        if (line.length() == 0) {
            return "";
        }
        String[] str = line.trim().split("\\s+");
        if (str.length == 2) {
            return str[1];
        }
        return "";
    }

    /**
     * Creates one Staff per non-blank line of the text, with names from first and last. A line of
     * three or more words still creates a staff member, with both names empty.
     */
    @Transactional
    public String createManyStaff(String many) {

        String[] lines = many.split("\\n");
        for (String line : lines) {
            if (line == null) {
                continue;
            }
            // Whitespace-only lines, including the empty element left between consecutive
            // newlines, create no staff.
            if (line.trim().length() <= 0) {
                continue;
            }
            String firstName = first(line);
            String lastName = last(line);
            Staff staff = new Staff();
            staff.setFirstName(firstName);
            staff.setLastName(lastName);
            entityManager.persist(staff);
        }

        // All new rows are flushed together before "ok" is returned.
        entityManager.flush();
        return "ok";
    }
}
