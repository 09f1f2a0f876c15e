/*
 * Manages the customers of the session's user group as a conversation-scoped Seam entity home. It
 * selects, persists, updates and removes the current instance, and also serves single-field edits,
 * bulk creation from text, receipt saving, customer number generation and an incremental change
 * feed. Most of its JPQL queries filter on the session-injected userGroupId. The duplicate merge
 * repeatedly queries same-name pairs and folds each pair's bookings, groups, notes, receipts,
 * measurements and strikeouts into one customer before deleting the other. The measurement methods
 * act on editingCustomer, which selectEditingCustomer loads and outjects, so it should run earlier
 * in the same conversation.
 */
package com.quareren.superapp.service;

import com.quareren.superapp.dto.AllCustomerDto;
import com.quareren.superapp.dto.CustomerDto;
import com.quareren.superapp.dto.CustomerMerge;
import com.quareren.superapp.model.ClassTreatment;
import com.quareren.superapp.model.Customer;
import com.quareren.superapp.model.CustomerAttendance;
import com.quareren.superapp.model.CustomerBooking;
import com.quareren.superapp.model.CustomerBookingAttendance;
import com.quareren.superapp.model.CustomerGroup;
import com.quareren.superapp.model.CustomerMeasurement;
import com.quareren.superapp.model.CustomerNote;
import com.quareren.superapp.model.CustomerReceipt;
import com.quareren.superapp.model.CustomerReceiptItem;
import com.quareren.superapp.model.Strikeout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;

import org.hibernate.search.jpa.FullTextEntityManager;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.framework.EntityHome;
import org.jboss.seam.log.Log;
import org.joda.time.DateTime;

/**
 * Only logged-in identities may use it, and it lives in conversation scope, so the loaded instance
 * and editingCustomer survive across requests of one long-running conversation.
 */
@Name("customerHome")
@Restrict("#{identity.loggedIn}")
@Scope(ScopeType.CONVERSATION)
public class CustomerHome extends EntityHome<Customer> implements AbstractService {

	private static final long serialVersionUID = 1L;
	@Logger
	private Log log;

	@In
	FullTextEntityManager entityManager;
	/**
	 * Required from the session. saveImmediate and selectEditingCustomer take a parameter of the
	 * same name that shadows this field inside those methods.
	 */
	@In(scope = ScopeType.SESSION)
	private Long customerId;
	/**
	 * Tenant filter used by nearly every query here. It is optional, so it is null when the
	 * session holds no group.
	 */
	@In(required = false, scope = ScopeType.SESSION)
	private Long userGroupId;

	/**
	 * Both injected and outjected, so a customer loaded by selectEditingCustomer is visible to
	 * other components and pages under the same context name.
	 */
	@In(required = false)
	@Out(required = false)
	public Customer editingCustomer;

	@Transactional
	@Begin(join = true)
	public void select() {
		Customer c = find();
		setInstance(c);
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
	public String persist() {
		Customer customer = getInstance();
		// Persists through the injected entity manager first, then EntityHome.persist persists the
		// instance through its own entity manager and raises its events.
		entityManager.persist(customer);
		return super.persist();
	}

	@Override
	@Transactional
	@End
	public String update() {
		Customer customer = getInstance();
		return super.update();
	}

	/**
	 * Sets one customer property by reflection. The name is capitalised into a setter name, so
	 * "firstName" becomes setFirstName, and the first method with that name declared on Customer
	 * itself (inherited ones are not searched) is invoked with value. If no method matches,
	 * nothing is loaded or changed, and "ok" is still returned.
	 */
	@Transactional
	public String saveImmediate(Long customerId, String name, Object value) {
		try {
			Class customerClass = Customer.class;
			String prop = Character.toUpperCase(name.charAt(0)) + name.substring(1);
			String methodName = "set" + prop;
			Method foundMethod = null;

			Method[] methods = customerClass.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				Method method = methods[i];
				if (method.getName().equals(methodName)) {
					foundMethod = method;
					break;
				}
			}
			if (foundMethod != null) {
				// The group condition limits the lookup to the session's group. getSingleResult
				// throws NoResultException when the id is not found there.
				Customer customer = (Customer) entityManager.createQuery("select c from Customer c where c.id = :customerId and c.userGroup = :userGroup").
						setParameter("customerId", customerId).
						setParameter("userGroup", userGroupId).getSingleResult();
				// invoke throws IllegalArgumentException when value does not fit the setter's
				// parameter type. The catches below handle only reflective access errors and
				// exceptions thrown by the setter itself.
				foundMethod.invoke(customer, value);
				entityManager.persist(customer);
				entityManager.flush();
			}

		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Runs on every path, including when no setter matched or invoke failed.
		entityManager.flush();
		return "ok";
	}

	@Transactional
	public String mergeAllDuplicateCustomers() {
		List customers = null;
		int count = 0;
		// customers starts null so the first query always runs. Passes repeat until one finds no
		// pairs or 50 passes have run.
		while ((customers == null || customers.size() > 0) && count < 50) {
			count++;

			// The query returns both (a,b) and (b,a), and one customer can appear in many pairs,
			// so anyone already touched in this pass is skipped. With three matching customers X,
			// Y and Z, merging X and Y marks both as seen. Every remaining pair contains X or Y,
			// so Z waits for a later pass.
			Set<Customer> seenBefore = new HashSet<Customer>();

			customers = entityManager.createQuery(
					"select distinct a, b from Customer a, Customer b where  a.id != b.id and lower(a.firstName) = lower(b.firstName) and " +
							" lower(a.lastName) = lower(b.lastName) and a.userGroup = :userGroupId and b.userGroup = :userGroupId order by a.firstName").
					setParameter("userGroupId", userGroupId).getResultList();
			for (Object pair : customers) {
				Customer a = (Customer) ((Object[]) pair)[0];
				Customer b = (Customer) ((Object[]) pair)[1];
				if (!seenBefore.contains(a) && !seenBefore.contains(b)) {
					// a survives and b is deleted.
					mergeCustomers(a, b);
				}
				seenBefore.add(a);
				seenBefore.add(b);
			}
		}
		entityManager.flush();
		return "ok";
	}

	/**
	 * Re-points every dependent record of b to a, then fills a's null fields from b and removes b.
	 * Each of b's collections is cleared after its records move, so b no longer lists records that
	 * now belong to a.
	 */
	@Transactional
	private void mergeCustomers(Customer a, Customer b) {
		//Move all customerBookings from b to a and update all bookingAttendances
		Set<CustomerBooking> customerBookings = b.getCustomerBookingList();
		for (CustomerBooking booking : customerBookings) {
			// Attendances hang off each booking and carry their own customer reference, so they
			// are moved to a too.
			CustomerBookingAttendance attendance = booking.getCustomerBookingAttendance();
			if (attendance != null) {
				Set<CustomerAttendance> customerAttendances = attendance.getCustomerAttendance();
				for (CustomerAttendance customerAttendance : customerAttendances) {
					customerAttendance.setCustomer(a);
					entityManager.persist(customerAttendance);
				}
			}
			booking.setCustomer(a);
			a.getCustomerBookingList().add(booking);
			entityManager.persist(booking);
		}
		b.getCustomerBookingList().clear();

		Set<CustomerGroup> customerGroups = b.getCustomerGroups();
		for (CustomerGroup customerGroup : customerGroups) {
			// Membership is also held on the group side, so b is swapped for a in the group's own
			// set as well as being added to a's groups.
			customerGroup.getGroupCustomer().remove(b);
			customerGroup.getGroupCustomer().add(a);
			a.getCustomerGroups().add(customerGroup);
			entityManager.persist(customerGroup);
		}
		b.getCustomerGroups().clear();

		Collection<CustomerNote> customerNotes = b.getCustomerNote();
		for (CustomerNote customerNote : customerNotes) {
			customerNote.setCustomer(a);
			a.getCustomerNote().add(customerNote);
			entityManager.persist(customerNote);
		}
		b.getCustomerNote().clear();

		Collection<CustomerReceipt> customerReceipts = b.getCustomerReceipt();
		for (CustomerReceipt customerReceipt : customerReceipts) {
			customerReceipt.setReceivedFromCustomer(a);
			a.getCustomerReceipt().add(customerReceipt);
			entityManager.persist(customerReceipt);
		}
		b.getCustomerReceipt().clear();

		List<CustomerMeasurement> customerMeasurements = b.getMeasurementList();
		for (CustomerMeasurement customerMeasurement : customerMeasurements) {
			customerMeasurement.setCustomer(a);
			a.getMeasurementList().add(customerMeasurement);
			entityManager.persist(customerMeasurement);
		}
		b.getMeasurementList().clear();

		Set<Strikeout> strikeouts = b.getStrikeout();
		for (Strikeout strikeout : strikeouts) {
			strikeout.setCustomer(a);
			a.getStrikeout().add(strikeout);
			entityManager.persist(strikeout);
		}
		b.getStrikeout().clear();

		//Copy other fields to a from b, only if a's fields is null.
		a.copyFromButNotOverwrite(b);
		entityManager.persist(a);

		//Delete b
		entityManager.remove(b);
	}

	/**
	 * Keeps only merges with more than one customer and orders them by the lower-cased first name
	 * of whichever member the set iterator yields first. Merges whose chosen names are equal
	 * collapse into one entry and the last put wins, so two merges keyed "ann" leave only the
	 * second.
	 */
	private LinkedList<CustomerMerge> sort(LinkedList<CustomerMerge> merges) {
		LinkedList<CustomerMerge> result = new LinkedList<CustomerMerge>();

		TreeMap<String, CustomerMerge> map = new TreeMap<String, CustomerMerge>();

		for (CustomerMerge merge : merges) {
			if (merge.getCustomers().size() > 1) {
				Customer c = merge.getCustomers().iterator().next();
				map.put(c.getFirstName().toLowerCase(), merge);
			}
		}

		for (CustomerMerge merge : map.values()) {
			result.add(merge);
		}


		return result;
	}


	private void updateTotalNumberOfBookingsCache(Customer customer) {
		// Bulk JPQL update that stores the size of the customer's booking collection in
		// cacheTotalBookings. It bypasses the persistence context, so an already loaded Customer
		// keeps its old cached value.
		entityManager.createQuery("update Customer c set c.cacheTotalBookings = c.booking.size where c.id = :cid").
				setParameter("cid", customer.getId()).
				executeUpdate();
	}

	private CustomerMerge toCustomerMerge(List<Customer> currentGroup) {
		CustomerMerge merge = new CustomerMerge();
		merge.setCustomers(new HashSet<Customer>(currentGroup));
		return merge;
	}

	private boolean isEmpty(String currentKey) {
		// True only for the empty string; a null key throws NullPointerException.
		return currentKey.equalsIgnoreCase("");
	}

	@Override
	@Transactional
	public String remove() {
		Customer customer = getInstance();
		// Merges the instance's state into the persistence context before EntityHome.remove
		// deletes it.
		entityManager.merge(customer);
		return super.remove();
	}

	@Transactional
	@Begin(join = true)
	public String selectEditingCustomer(Long customerId) {
		// Loads the customer only if it belongs to the session's group; otherwise getSingleResult
		// throws. The result is outjected for the measurement methods below.
		editingCustomer = (Customer) entityManager.createQuery(
				"select distinct c from Customer c where c.id = :customerId and c.userGroup = :userGroup").
				setParameter("customerId", customerId).
				setParameter("userGroup", userGroupId).
				getSingleResult();
		return "ok";
	}

	@Transactional
	@Begin(join = true)
	public String deleteCustomerMeasurement(Long customerMeasurementId) {
		// Delegates to BookingHome's static helpers with whatever editingCustomer the conversation
		// currently holds.
		return BookingHome.deleteCustomerMeasurement_impl(entityManager, editingCustomer, customerMeasurementId);
	}

	@Transactional
	@Begin(join = true)
	public CustomerMeasurement newCustomerMeasurement(CustomerMeasurement customerMeasurement) {
		return BookingHome.newCustomerMeasurement_impl(entityManager, editingCustomer, customerMeasurement);
	}

	@Transactional
	@Begin(join = true)
	public String updateCustomerMeasurement(CustomerMeasurement customerMeasurement) {
		// Unlike add and delete, this update does not pass editingCustomer.
		return BookingHome.updateCustomerMeasurement_impl(entityManager, customerMeasurement);
	}


	@Transactional
	public AllCustomerDto getAllCustomerDto(Long lastTimestamp) {
		// Captured before the query, so a client that sends this value back next time re-receives
		// rows changed during this call instead of missing them.
		DateTime timestamp = new DateTime();
		List<CustomerDto> result = new LinkedList<CustomerDto>();
		// Returns customers of the group whose update time is at or after lastTimestamp, read as
		// epoch milliseconds. A client sending 0 gets every customer updated since the epoch.
		List<Customer> found = entityManager.createQuery("select c from Customer c where c.userGroup = :userGroup and c.updated >= (:timestamp) order by c.firstName").
				setParameter("userGroup", userGroupId).
				setParameter("timestamp", new DateTime(lastTimestamp)).
				getResultList();
		for (Customer customer : found) {
			CustomerDto dto = new CustomerDto();
			dto.setId(customer.getId());
			dto.setFirstName(customer.getFirstName());
			dto.setLastName(customer.getLastName());
			dto.setPhonePrimary(customer.getPhonePrimary());
			// The DTO calls the customer number customerCode.
			dto.setCustomerCode(customer.getCustomerNumber());
			dto.setChineseName(customer.getChineseName());
			dto.setEnglishName(customer.getEnglishName());
			dto.setUpdated(customer.getUpdated().getMillis());
			result.add(dto);
		}
		AllCustomerDto allCustomerDto = new AllCustomerDto();
		allCustomerDto.setCustomerDto(result);
		allCustomerDto.setLastUpdateTime(timestamp.getMillis());
		return allCustomerDto;
	}

	@Transactional
	public String saveCustomerReceiptCollection(List<CustomerReceipt> receipts) {
		// A null or empty list returns without flushing.
		if (receipts == null) return "ok";
		if (receipts.size() == 0) return "ok";
		for (CustomerReceipt receipt : receipts) {
			saveCustomerReceiptImpl(receipt);
		}
		entityManager.flush();
		return "ok";
	}

	@Transactional
	public String saveCustomerReceipt(CustomerReceipt receipt) {
		saveCustomerReceiptImpl(receipt);
		entityManager.flush();
		return "ok";
	}


	/**
	 * Turns the ids carried on the receipt's DTO into entities, links the receipt with the
	 * bookings named by its items, and persists the receipt and each item. Null or negative ids
	 * are ignored. It does not flush; both public wrappers flush afterwards.
	 */
	public String saveCustomerReceiptImpl(CustomerReceipt receipt) {
		if (receipt.getReceiptDto() != null) {
			Long customerId = receipt.getReceiptDto().getCustomerId();
			if (customerId != null && customerId >= 0) {
				// find returns null for an unknown id, in which case receivedFromCustomer is set
				// to null.
				Customer customer = entityManager.find(Customer.class, customerId);
				receipt.setReceivedFromCustomer(customer);
			}
		}

		Set<CustomerBooking> customerBookings = new HashSet<CustomerBooking>();

		List<CustomerReceiptItem> items = receipt.getCustomerReceiptItems();
		if (items != null) {
			for (CustomerReceiptItem item : items) {
				Long customerBookingId = item.getCustomerBookingId();
				if (customerBookingId != null) {
					CustomerBooking customerBooking = entityManager.find(CustomerBooking.class, customerBookingId);
					customerBookings.add(customerBooking);
					// The receipt is added to the booking's own receipt collection as well as the
					// booking to the receipt's set, so both sides of the association agree in
					// memory.
					customerBooking.getCustomerReceipts().add(receipt);
					entityManager.persist(customerBooking);
				}
			}
			// Runs only when the items list is non-null; an empty item list leaves the receipt
			// with an empty booking set.
			receipt.setCustomerBookings(customerBookings);
		}

		if (receipt.getReceiptDto() != null) {
			Long course1 = receipt.getReceiptDto().getCourseId1();
			if (course1 != null && course1 >= 0)
				receipt.setCourse1(entityManager.find(ClassTreatment.class, course1));

			Long course2 = receipt.getReceiptDto().getCourseId2();
			if (course2 != null && course2 >= 0)
				receipt.setCourse2(entityManager.find(ClassTreatment.class, course2));
		}

		// The receipt is persisted before its items so each item below links to a managed receipt.
		entityManager.persist(receipt);
		//Persist each item separately, linked back to the receipt.
		if (receipt.getCustomerReceiptItems() != null) {
			for (CustomerReceiptItem customerReceiptItem : receipt.getCustomerReceiptItems()) {
				customerReceiptItem.setCustomerReceipt(receipt);
				entityManager.persist(customerReceiptItem);
			}
		}
		return "ok";
	}

	/**
	 * Draws a number and redraws while the group already has a customer with it, for up to 50
	 * lookups. After 50 collisions the last draw is returned unchecked. Any exception from a
	 * lookup is swallowed, counts as no match and ends the loop.
	 */
	@Transactional
	@Begin(join = true)
	public String generateRandomCustomerNumber() {

		Boolean finished = false;
		int loopCount = 0;
		String randomNumber = random(8);
		while (!finished && loopCount < 50) {
			loopCount++;
			Customer found = null;
			try {
				found = (Customer) entityManager.createQuery("select c from Customer c where c.customerNumber = :customerNumber and " +
						" c.userGroup = :userGroup").
						setParameter("customerNumber", randomNumber).
						setParameter("userGroup", userGroupId).setMaxResults(1).getSingleResult();
			}
			catch (NoResultException ex) {
			}
			catch (EntityNotFoundException ex) {
			}
			catch (NonUniqueResultException ex) {
			}
			catch (IllegalStateException ex) {
			}
			if (found == null) {
				finished = true;
			} else {
				randomNumber = random(8);
			}
		}

		return randomNumber;
	}

	/**
	 * Always builds six decimal digits whatever i is, keeping leading zeros, as in "004719".
	 */
	private static String random(int i) {
		StringBuffer result = new StringBuffer();
		Random randomGenerator = new Random();

		for (int n = 0; n < 6; n++) {
			result.append(Integer.valueOf(randomGenerator.nextInt(10)).toString());
		}

		return result.toString();
	}


	/**
	 * Returns the first word when the trimmed line has one or two whitespace-separated words. For
	 * example, "x y" gives "x", "x" gives "x", and "x y z" gives "".
	 */
	@Transactional
	private String first(String line) {
		if (line == null) return "";
		if (line.length() == 0) return "";
		String[] str = line.trim().split("\\s+");
		if (str.length != 2 && str.length != 1) return "";
		return str[0];
	}

	/**
	 * Returns the second word only when there are exactly two; one word or three or more words
	 * give "".
	 */
	@Transactional
	private String last(String line) {
		if (line == null) return "";
		if (line.length() == 0) return "";
		String[] str = line.trim().split("\\s+");
		if (str.length == 2) return str[1];
		return "";
	}

	/**
	 * Creates one customer per non-blank line. A line with three or more words gets empty first
	 * and last names. A trailing carriage return from Windows line endings is dropped by trim in
	 * first and last. Notes and music grade are set to empty strings rather than left null.
	 */
	@Transactional
	public String createManyCustomer(String many) {
		String[] lines = many.split("\\n");

		for (String line : lines) {
			if (line != null) {
				if (line.trim().length() > 0) {

					String firstName = first(line);
					String lastName = last(line);
					Customer customer = new Customer();
					customer.setFirstName(firstName);
					customer.setLastName(lastName);
					customer.setCustomerNotes("");
					customer.setMusicGrade("");
					entityManager.persist(customer);
				}
			}
		}
		entityManager.flush();
		return "ok";
	}

}
