package com.quareren.superapp.service;

import com.quareren.superapp.dto.AvailableBookingTimeResourceDto;
import com.quareren.superapp.dto.BusinessDto;
import com.quareren.superapp.dto.ClassTreatmentDto;
import com.quareren.superapp.dto.CustomerDto;
import com.quareren.superapp.dto.CustomerGroupDto;
import com.quareren.superapp.dto.StaffDto;
import com.quareren.superapp.model.Booking;
import com.quareren.superapp.model.BookingResource;
import com.quareren.superapp.model.Business;
import com.quareren.superapp.model.ClassTreatment;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.FinancialCustomerBookingPrice;
import com.quareren.superapp.model.FinancialStaffBookingPrice;
import com.quareren.superapp.model.Repeating;
import com.quareren.superapp.model.RepeatingFrequencyType;
import com.quareren.superapp.model.Staff;
import com.quareren.superapp.model.SystemSetting;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import javax.persistence.NoResultException;
import org.hibernate.search.jpa.FullTextEntityManager;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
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


    @In(scope = ScopeType.SESSION, required = false)
    private Long userGroupId = 0L;

    @In(scope = ScopeType.SESSION, required = false)
    private Long staffId;

    @In(create = true)
    public BookingHomeShared bookingHomeShared;

    @Transactional
    private Long createDemoBookingSchool(LocalDate today, Long courseCode) {
        List<Business> businesses = (List<Business>) entityManager.createQuery("select b from Business b where b.userGroup = :userGroupId")
                .setParameter("userGroupId", userGroupId).getResultList();
        Random selectRandom = new Random();
        BusinessDto businessDto;
        List<BookingResource> resources = (List<BookingResource>) entityManager.createQuery("select r from BookingResource r where r.userGroup = :userGroupId")
                .setParameter("userGroupId", userGroupId).getResultList();
        List<ClassTreatment> classTreatments = (List<ClassTreatment>) entityManager.createQuery("select c from ClassTreatment c where c.userGroup = :userGroupId")
                .setParameter("userGroupId", userGroupId).getResultList();
        List<Customer> customers = (List<Customer>) entityManager.createQuery("select c from Customer c where c.userGroup = :userGroupId  order by c.customerNumber")
                .setMaxResults(1000).setParameter("userGroupId", userGroupId).getResultList();
        List<Staff> staffs = (List<Staff>) entityManager.createQuery("select s from Staff s where s.userGroup = :userGroupId order by s.lastName")
                .setParameter("userGroupId", userGroupId).getResultList();
        for (int loop = 0; loop < selectRandom.nextInt(30) + 30; loop++) {
            businessDto = new BusinessDto();
            if (businesses.size() == 0) {
                businessDto = null;
            } else {
                Business create = businesses.get(selectRandom.nextInt(businesses.size()));
                businessDto.setId(create.getId());
            }
            LocalTime currentTime = new LocalTime(13 + selectRandom.nextInt(6), 0);
            LocalDate createDate = today;
            ClassTreatment classTreatment = classTreatments.get(selectRandom.nextInt(classTreatments.size()));
            final ClassTreatmentDto classTreatmentDto = new ClassTreatmentDto();
            classTreatmentDto.setId(classTreatment.getId());
            Long duration = 30L;
            int randDuration = selectRandom.nextInt(4);
            if (randDuration == 0) {
                duration += 30L;
            }
            if (randDuration == 1) {
                duration += 60L;
            }
            if (randDuration == 2) {
                duration += 15L;
            }
            LocalTime endTimeFromDuration = currentTime.plusMinutes(duration.intValue());
            Staff staff = null;
            StaffDto staffDto = new StaffDto();
            CustomerGroupDto customerGroupDto = null;
            BookingResource bookingResource = resources.get(selectRandom.nextInt(resources.size()));
            Repeating repeatingCriteria = null;
            Boolean repeatingOk = false;
            int tries = 0;

            while (!repeatingOk) {
                repeatingCriteria = new Repeating();
                repeatingCriteria.setStartDate(createDate);
                repeatingCriteria.setFrequencyType(RepeatingFrequencyType.Weekly);
                short times = 8;
                repeatingCriteria.setFrequencyTimes(times);

                bookingResource = resources.get(selectRandom.nextInt(resources.size()));
                staff = staffs.get(selectRandom.nextInt(staffs.size()));
                staffDto.setId(staff.getId());
                repeatingOk = checkRepeatingOk(repeatingCriteria, bookingResource, staff, currentTime, endTimeFromDuration);
                // Give up looking for a free slot after 100 attempts
                if (++tries > 100) {
                    break;
                }
            }

            FinancialCustomerBookingPrice financialCustomerBookingPrice = null;
            FinancialStaffBookingPrice financialStaffBookingPrice = null;

            Booking booking = new Booking();
            booking.setBookingResource(bookingResource);
            booking.setStartDate(createDate);
            booking.setStartTime(currentTime);
            CustomerBooking customerBooking = new CustomerBooking();
            customerBooking.setBooking(booking);
            customerBooking.setBookingNote("");
            customerBooking.setBookingOrder(0L);
            customerBooking.setDurationMinutes(duration);
            financialCustomerBookingPrice = new FinancialCustomerBookingPrice();
            if (classTreatment.getPriceFixed() != null) {
                financialCustomerBookingPrice.setEachCustomerAmount(classTreatment.getPriceFixed());
            } else {
                financialCustomerBookingPrice.setEachCustomerAmount(new BigDecimal(120.0));
            }
            financialStaffBookingPrice = new FinancialStaffBookingPrice();
            BigDecimal eachStaffAmount = new BigDecimal(0.0);
            if (staff.getPricePerHour() != null) {
                eachStaffAmount = staff.getPricePerHour().multiply(new BigDecimal(duration / 60));
            }
            financialStaffBookingPrice.setEachStaffAmount(eachStaffAmount);

            booking.getCustomerBookingList().add(customerBooking);

            this.setInstance(booking);

            CustomerDto customerDto = null;
            customerGroupDto = new CustomerGroupDto();

            int people = selectRandom.nextInt(8) + 2;
            HashSet<Customer> addedCustomers = new HashSet<Customer>();

            for (int l = 0; l < people; l++) {
                Customer customerAdd = customers.get(selectRandom.nextInt(customers.size()));
                int preventInfiniteLoop = 0;
                while (addedCustomers.contains(customerAdd)) {
                    customerAdd = customers.get(selectRandom.nextInt(customers.size()));
                    preventInfiniteLoop++;
                    if (preventInfiniteLoop > 100) {
                        break;
                    }
                }
                addedCustomers.add(customerAdd);
                CustomerDto customerDtoAdd = new CustomerDto();
                customerDtoAdd.setId(customerAdd.getId());
                if (preventInfiniteLoop <= 100) {
                    customerGroupDto.getGroupCustomers().add(customerDtoAdd);
                }
            }
            addedCustomers = null;
            customerDto = null;
            customerGroupDto.setTotalNumberOfCustomersInGroup(new Long(customerGroupDto.getGroupCustomers().size()));
            bookingHomeShared.setInstance(booking);

            classTreatmentDto.setClassCode("C-" + today.getMonthOfYear() + "-" + today.getYearOfCentury());
            customerBooking.setClassCode("C-" + today.getMonthOfYear() + "-" + today.getYearOfCentury());
            courseCode++;
            bookingHomeShared.setUserGroupId(userGroupId);
            bookingHomeShared.persistWithRelationshipsImpl(businessDto, classTreatmentDto, customerDto,
                    customerGroupDto, staffDto, false, false, false,
                    customerGroupDto != null, false,
                    false, repeatingCriteria, financialCustomerBookingPrice, financialStaffBookingPrice, false, false, 0L, 0L, true);
        }
        return courseCode;
    }

    @Transactional
    private Boolean checkRepeatingOk(Repeating repeatingCriteria, BookingResource bookingResource, Staff staff, LocalTime startTime, LocalTime endTime) {
        Long bookingsFound = 0L;
        Long bookingResourceId = bookingResource.getId();
        if (bookingResourceId != null && bookingResourceId != null &&
                bookingResourceId >= 0) {
            bookingsFound = findConflictingResourceBookings(bookingResourceId,
                    repeatingCriteria.getStartDate(), startTime,
                    endTime, repeatingCriteria);
        }
        if (staffId != null &&
                staffId != null &&
                staffId >= 0) {
            Long bookingsFoundStaff =
                    findConflictingStaffBookings(repeatingCriteria.getStartDate(),
                            startTime,
                            endTime, repeatingCriteria);
            bookingsFound += bookingsFoundStaff;
        }

        if (bookingsFound > 0) {
            return false;
        }
        return true;
    }


    private static String[] schoolNames = new String[]{"Canossa School (Hong Kong)", "Caritas Lok Yi School - special-needs school",
            "CCC Kei Wan Primary School", "CCC Kei Wan Primary School (Aldrich Bay)", "Chai Wan Faith Love Lutheran School",
            "Chai Wan Star of the Sea Catholic Primary School", "Chan's Creative School (Hong Kong Island)", "Chinese International School",
            "Chinese Methodist School (North Point)", "Delia School of Canada", "Endeavour Leung Lee Sau Yu Memorial Primary School",
            "Hon Wah College (Primary Section)", "HKCWC Hioe Tjo Yoeng Primary School", "HKUGA Primary School", "Kiangsu and Chekiang Primary School",
            "Korean International School", "Meng Tak Catholic School"};

    private String generateSchoolName() {
        Random rnd = new Random();
        return schoolNames[rnd.nextInt(schoolNames.length)];
    }

    private static String[] districtPrivate = new String[]{"Aberdeen/Ap Lei Chau", "Causeway Bay", "Central/Sheung Wan", "Chai Wan",
            "Happy Valley/Wong Nai Chung", "Island South", "Kennedy Town/Sai Ying Pun", "Mid-Levels", "North Point",
            "Pokfulam", "Quarry Bay", "Sai Wan Ho", "Shaukeiwan",
            "Tai Hang/Jardine's Lookout", "The Peak"};

    private String generateDistrict() {
        Random rnd = new Random();
        return districtPrivate[rnd.nextInt(districtPrivate.length)];
    }

    private String generateFloor() {
        Random rnd = new Random();
        int i = 1 + rnd.nextInt(77);
        return "" + i;
    }

    private String generateEmail(String name) {
        if (name != null && name.length() > 0) {
            return name.toLowerCase() + "@" + generateEmailDomain();
        }
        return "";
    }

    private static String[] emailDomainsPrivate = new String[]{"hotmail.com", "mail-alpha.example", "mail-beta.example", "mail-gamma.example", "mail-delta.example", "mail-epsilon.example"};

    private String generateEmailDomain() {
        Random rnd = new Random();
        return emailDomainsPrivate[rnd.nextInt(emailDomainsPrivate.length)];
    }


    private static String[] englishNamesPrivate = new String[]{"Ben", "Peter", "Jo", "Carol", "Sarah", "John", "Sam", "Kathy", "",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", ""};

    private String generateEnglishName() {
        Random rnd = new Random();
        return englishNamesPrivate[rnd.nextInt(englishNamesPrivate.length)];
    }


    private static String[] lastNamePrivate = new String[]{"Whitley", "Decker", "Roy", "Mejia", "Marquez", "Mclean", "Sparks", "Joseph", "Horn", "Marsh",
            "Pitts", "Zimmerman", "Tran", "Garner", "Mccullough", "Love", "Copeland", "Medina",
            "Taylor", "Thompson", "Golden", "Cline", "Travis", "Carrillo", "Klein", "Ewing", "Lowe", "Nielsen", "Cross", "Hendricks", "Carson",
            "Clements", "Mooney", "Watts", "Rosa", "Cooley", "Maddox", "Mullins", "Odonnell", "Zimmerman", "Dale", "Henson", "Zimmerman", "Burt",
            "Preston", "Mccullough", "Nicholson", "Walton"};

    private String generateLastNamePrivate() {
        Random rnd = new Random();
        return lastNamePrivate[rnd.nextInt(lastNamePrivate.length)];
    }


    private static String[] firstNamePrivate = new String[]{"Jackson", "Dalton", "Remedios", "Kareem", "Carter", "Rhiannon", "Ora", "Knox", "Jamal", "Zephania",
            "Peter", "Aladdin", "Jana", "Brendan", "Ignatius", "Noah", "Gisela", "Mufutau",
            "Laith", "Uma", "Chanda", "Ava", "Uriel", "Ella", "Aspen", "Jelani",
            "Vaughan", "Beck", "Driscoll", "Drake", "Violet", "Ora", "Kaitlin", "Orson",
            "Daria", "Miranda", "Kelly", "Xyla", "Dalton", "Zenia", "Xantha",
            "Yuri", "Adrian", "Imelda", "Bethany", "Inga", "Buffy",
            "Jamal", "Brenden", "Nigel", "Hammett", "Emily", "Raymond", "Eric", "Leroy", "Silas", "Quynn", "Katell", "Willa", "Anastasia", "Renee", "Tara",
            "Ramona", "Ethan", "Maisie", "Alec", "Yoshio", "Carol", "Zia", "Colleen", "Candace",
            "Wyoming", "Christine", "Cassady", "Hector", "Erasmus", "Lisandra", "Keiko", "Prescott", "Oleg", "Daniel", "Burke",
            "Alea", "Alexa", "Irma", "Lynn", "TaShya", "Colin", "Brynn", "Selma", "Diana", "Velma", "Orson"
    };

    private String generateFirstName() {
        Random rnd = new Random();
        return firstNamePrivate[rnd.nextInt(firstNamePrivate.length)];
    }

    private static String[] chineseFirstNamesPrivate = new String[]{"\u66fc", "\u5349", "\u854a", "\u8431", "\u65cb",
            "\u5343\u67d4", "\u5c14\u5bb9", "\u78a7\u4e91", "\u74a8", "\u7199", "\u741b", "\u74a0",
            "\u9526", "\u7430", "\u73a5", "\u73ae", "\u73f2", "\u5bb6\u8f89", "\u51ef\u6587"};
    private static String[] chineseSurnamesPrivate = new String[]{"\u5b89", "\u5f35", "\u8d99", "\u8d99", "\u77bf", "\u6234",
            "\u66fe", "\u8303", "\u845b", "\u570b", "\u53e4", "\u5ee3", "\u570b", "\u90dd", "\u548c", "\u4f55",
            "\u856d", "\u8a31", "\u8cc8", "\u8523", "\u77cd", "\u5289", "\u99ac", "\u6885", "\u6885", "\u8076",
            "\u6710", "\u6c99", "\u8b1d", "\u5981"
    };

    private String generateChineseName() {
        Random rnd = new Random();
        return chineseSurnamesPrivate[rnd.nextInt(chineseSurnamesPrivate.length)];
    }

    private static String[] estatesPrivate = new String[]{"Abba House", "Aberdeen Centre", "Ap Lei Chau Centre", "Bayshore Apartments",
            "Billion Court - Aberdeen/Ap Lei Chau", "Coble Court", "Comfort Centre", "Command Tower",
            "Ever Secure Mansion", "Fortune Mansion -Ap Lei Chau", "Full Jade Mansion", "Grandview Garden - Aberdeen/Ap Lei Chau",
            "Harrow Mansion", "Hip Sing Mansion", "Hoi Fai Mansion", "Hoi Lee Building - Aberdeen/Ap Lei Chau",
            "Hung Fook Court", "Hung Shing Building", "Jing Hui Garden", "Jumbo Building",
            "Ka Fook Court", "Ka Lung Court", "Ka Wo Building - Aberdeen/Ap Lei Chau", "Kin Fai Building - Aberdeen/Ap Lei Chau",
            "Kingston Mansion", "Kong Kai Building", "May Court", "Ngan Fung Building",
            "Ocean House", "On Fai Building", "On Tai Building - Aberdeen/Ap Lei Chau", "Pat Leung Building",
            "Pelene Mansion", "Port Centre", "Seaview Court", "Sham Wan Tower",
            "Shun Fung Court - Aberdeen/Ap Lei Chau", "Shun King Court", "Silver Mansion", "Siu Kwan Mansion",
            "South Horizons", "South View Garden", "Tin Wan Court", "Toho Court",
            "Wai King Mansion", "Waterfront South",
            "Yee Hing Building", "Yee On Building", "Yee Tiam Building", "Yen Ching Building",
            "Yen Shing Mansion", "Yue Fai Court", "Yue On Court"};

    private static String[] blockTowerPrivate = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J"};
    private static String[] courtPrivate = new String[]{"Hoi Chun Court", "Hoi Chu Court", "Hoi Shan Court", "Hoi Wu Court",
            "Kong Fu Court", "Kong Shing Court", "Kong Cheong Court", "Kong Tai Court",
            "Kong Wing Court", "Kong Hing Court",
            "Hoi Tsing Court", "Hoi Ying Court", "Hoi Tin Court", "Hoi Lung Court",
            "Mei Kwong Court", "Mei Fai Court", "Mei Fung Court",
            "Kwun Hoi Court", "Kwun Chiu Court", "Kwun King Court"};

    private String randomEstate() {
        Random rnd = new Random();
        int index = rnd.nextInt(estatesPrivate.length);
        return estatesPrivate[index];
    }

    private String generateBlock() {
        Random rnd = new Random();
        int index = rnd.nextInt(blockTowerPrivate.length);
        return "Block " + blockTowerPrivate[index];
    }

    private String randomPhone() {
        StringBuffer result = new StringBuffer();
        Random rnd = new Random();
        int n = 0;
        n = rnd.nextInt(10);
        result.append("" + n);
        n = rnd.nextInt(10);
        result.append("" + n);
        n = rnd.nextInt(10);
        result.append("" + n);
        n = rnd.nextInt(10);
        result.append("" + n);
        result.append(" ");
        n = rnd.nextInt(10);
        result.append("" + n);
        n = rnd.nextInt(10);
        result.append("" + n);
        n = rnd.nextInt(10);
        result.append("" + n);
        n = rnd.nextInt(10);
        result.append("" + n);
        return result.toString();
    }


    public List<AvailableBookingTimeResourceDto> getRepeatingFrom(Repeating repeatingCriteria) {
        List<LocalDate> dates = bookingHomeShared.generateListOfDatesFrom(repeatingCriteria);

        for (LocalDate date : dates) {
        }

        return null;
    }

    /**
     * Marks Receipts <code>receiptIds</code> as paid.
     */
    @Transactional
    public String markReceiptsAsPaid(List<Long> receiptIds, LocalDate today) {
        if (receiptIds == null) {
            return "ok";
        }

        for (Long receiptId : receiptIds) {
            payReceiptNumberImpl(receiptId, today);
        }
        entityManager.flush();
        return "ok";
    }

    @Transactional
    public String addStudentsToClasses(List<Long> customerIds,
                                       List<Long> customerBookingIds) {
        for (Long customerBookingId : customerBookingIds) {
            for (Long id : customerIds) {
                addCustomerToBookingsGroupImpl(customerBookingId, id, false);
            }
        }
        entityManager.flush();
        return "ok";
    }

    @Transactional
    public String saveTopLeftReceiptLogo(String imageFile, byte[] image) {
        final String name = "receipt_image_file";
        entityManager.createQuery("delete from SystemSetting s where s.userGroup = :userGroup and  s.name = :name").setParameter("userGroup", userGroupId).setParameter("name", name).executeUpdate();
        entityManager.flush();
        SystemSetting setting = new SystemSetting();
        setting.setName("receipt_image_file");
        setting.setValue(imageFile);
        setting.setBinaryData(image);
        entityManager.persist(setting);
        entityManager.flush();
        return "ok";
    }

    @Transactional
    public byte[] downloadTopLeftReceiptLogo() {
        final String name = "receipt_image_file";
        SystemSetting result = null;
        try {
            result = (SystemSetting) entityManager.createQuery("select s from SystemSetting s where s.userGroup = :userGroup and  s.name = :name").setParameter("userGroup", userGroupId).setParameter("name", name).getSingleResult();
            if (result == null) {
                return null;
            }
            return result.getBinaryData();
        } catch (NoResultException ex) {

        } catch (Exception ex) {

        }
        return null;
    }

    @Transactional
    public Long getSystemSettingId(String name) {
        Object result = entityManager.createQuery("select max(s.id) from SystemSetting s where s.name = :name and  s.userGroup = :userGroup").setParameter("name", name).setParameter("userGroup", userGroupId).getSingleResult();
        System.out.println(result);
        return (Long) result;
    }

}
