/*
 * Creates booking user accounts and checks login credentials against stored PBKDF2 hashes for the
 * Seam identity. Each new user gets their own user group and a salted hash. authenticate() looks
 * up the lowercased user name, compares hashes and counts failed attempts. On success it fills
 * session variables such as userGroupId and customerId, which other services inject. A private
 * routine bulk-deletes every row tied to a user's group before removing the user and the group.
 */
package com.quareren.superapp.service;

import com.quareren.superapp.model.BookingResource;
import com.quareren.superapp.model.BookingUser;
import com.quareren.superapp.model.UserGroup;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;

import org.hibernate.search.jpa.FullTextEntityManager;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.security.Identity;

/**
 * Creates and authenticates booking users.
 */
@Name("authenticator")
public class Authenticator implements AbstractService {

	private static final long serialVersionUID = 1L;

	@In
	private Identity identity;
	
	@In
	FullTextEntityManager entityManager;

	@Transactional
	public String createNewUser(String userName, String password, String emailAddress, Boolean specialOffers) {
		if(userName == null) {
			return "fail";
		}
		if(userName.length() < 4) {
			return "fail";
		}
		// Names are stored lowercased, and authenticate() lowercases the entered name too, so
		// "Alice" and "alice" are the same account and the taken-name check below is
		// case-insensitive.
		userName = userName.toLowerCase();
		// check if user name is already taken
		List<BookingUser> userFound = entityManager.createQuery("select b from BookingUser b where b.userName = :user")
			.setParameter("user", userName)
			.getResultList();
		
		if( (userFound != null) && (userFound.size() > 0) ) {
			return "fail";
		}
		
		// Each user gets a group named after them; the group is persisted first and its id is
		// copied into both group fields of the user.
		UserGroup userGroup = new UserGroup();
		userGroup.setGroupName(userName);
		entityManager.persist(userGroup);
		
		BookingUser bookingUser = new BookingUser();
		bookingUser.setSpecialOffersByEmail(specialOffers);
		bookingUser.setEmailAddress(emailAddress);
		bookingUser.setUserName(userName);
		 
		// Passing null as the stored value makes hashPassword draw a fresh random salt and return
		// "salt:hash" in Base64.
		bookingUser.setUserPassword(hashPassword(password, null));
		bookingUser.setInGroup(userGroup.getId());
		bookingUser.setUserGroup(userGroup.getId());
		bookingUser.setAllowSetUserGroup(true);
		entityManager.persist(bookingUser);
		
		// Flushing here makes insert failures surface inside this call rather than at commit.
		entityManager.flush();
		
		return "ok";
	}
	
	/**
	 * delete user, their user group and everything belonging to that group
	 */
	@Transactional
	private void deleteUser(BookingUser bookingUser) {
		// Every delete below is a JPQL bulk statement filtered by this group id, so it removes
		// rows directly in the database without loading them.
		UserGroup deleteUserGroup = entityManager.find(UserGroup.class, bookingUser.getInGroup());
		List<BookingResource> resources = entityManager.createQuery("select r from BookingResource r where r.userGroup = :userGroup")
		.setParameter("userGroup", deleteUserGroup.getId())
		.getResultList();
		for(BookingResource resource : resources) {
		}

		// delete all strikeout groups
		entityManager.createQuery("delete from StrikeoutGroup s where s.userGroup = :userGroup")
			.setParameter("userGroup", deleteUserGroup.getId())
			.executeUpdate();	
		
		// delete all strikeouts
		entityManager.createQuery("delete from Strikeout s where s.userGroup = :userGroup")
			.setParameter("userGroup", deleteUserGroup.getId())
			.executeUpdate();	
		
		// delete bookings moved
		entityManager.createQuery("delete from MovedBooking m where m.userGroup = :userGroup")
			.setParameter("userGroup", deleteUserGroup.getId())
			.executeUpdate();
		
		// delete customer bookings
		entityManager.createQuery("delete from CustomerBooking cb where cb.userGroup = :userGroup")
			.setParameter("userGroup", deleteUserGroup.getId())
			.executeUpdate();
		
		// delete bookings
		entityManager.createQuery("delete from Booking b where b.userGroup = :userGroup")
			.setParameter("userGroup", deleteUserGroup.getId())
			.executeUpdate();
		
		// delete customers
		entityManager.createQuery("delete from Customer c where c.userGroup = :userGroup")
			.setParameter("userGroup", deleteUserGroup.getId())
			.executeUpdate();
		
		// resources
		entityManager.createQuery("delete from BookingResource r where r.userGroup = :userGroup")
			.setParameter("userGroup", deleteUserGroup.getId())
			.executeUpdate();
		
		entityManager.remove(bookingUser); // must remove user before user group
		entityManager.remove(deleteUserGroup);
		entityManager.flush();
	}

	/**
	 * authenticate a user
	 * 
	 * @return true if authentic, false if not
	 */
	@Transactional
	public boolean authenticate() {
		// Stays false on every non-matching path: unknown name, duplicate names, a disabled
		// account or a wrong password, since the lookup exceptions are swallowed below.
		Boolean result = false;
		try {
			BookingUser user = (BookingUser) entityManager
					.createQuery("select u from BookingUser u where u.userName = :userName")
					.setParameter("userName", identity.getCredentials().getUsername().toLowerCase())
					.getSingleResult();
			Boolean disabled = false;
			// A null disabled flag counts as enabled.
			if ( (user.getDisabledAccount() != null) && user.getDisabledAccount() == true) {
				disabled = true;
			}
			if ((user != null) && (disabled == false)) {
				// The stored value supplies the salt, so re-hashing the entered password with it
				// reproduces the stored string only when the password matches.
				if (user.getUserPassword().equals(hashPassword(identity.getCredentials().getPassword(), user.getUserPassword()))) {
					// success
					user.setLoginAttempts(0L);
					// The session variables set below are what other services inject; for example,
					// BusinessHome reads userGroupId from the session to scope its queries.
					UserGroup group = entityManager.find(UserGroup.class, user.getInGroup());
					Contexts.getSessionContext().set("paidUserGroup", group.getPaidUserGroup());
					Contexts.getSessionContext().set("customerId", user.getId());
					Contexts.getSessionContext().set("userGroupId", group.getId());
					Contexts.getSessionContext().set("staffId", -1L);
					Random random = new SecureRandom();
					Contexts.getSessionContext().set("browserSessionId", random.nextLong());
					result = true; // success
				} else {
					// password did not match, increment login attempts
					Long attempts = user.getLoginAttempts();
					attempts += 1L;
					user.setLoginAttempts(attempts);
					// The counter is incremented before the check, so the account is disabled on
					// the hundredth failed attempt (99 + 1 = 100 > 99).
					if (attempts > 99L) {
						// disable the account due to excessive login attempts
						user.setDisabledAccount(true);
					}
					entityManager.persist(user);
				}
			}
		} catch (NoResultException ex) {
			// ignore, not found in database
		} catch (EntityNotFoundException ex) {
		} catch (NonUniqueResultException ex) {
		}

		return result;
	}

	/**
	 * Hashes the password with PBKDF2 and the salt of the stored "salt:hash" (a new random salt when null).
	 * A stored password in another form, from before passwords were hashed, is given back as the password itself.
	 */
	static String hashPassword(String password, String stored) {
		// A 16-byte salt encodes to 24 Base64 characters and the 32-byte hash to 44, so a stored
		// "salt:hash" is 24 + 1 + 44 = 69 characters with the colon at index 24.
		byte[] salt = new byte[16];
		if (stored == null) {
			new SecureRandom().nextBytes(salt);
		} else if (stored.length() == 69 && stored.charAt(24) == ':') {
			salt = Base64.getDecoder().decode(stored.substring(0, 24));
		} else {
			return password;
		}
		try {
			// PBKDF2 with HMAC-SHA256, 65536 iterations and a 256-bit key; changing any of these
			// stops existing stored hashes from matching.
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 65536, 256)).getEncoded();
			return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash);
		} catch (GeneralSecurityException e) {
			// Reached only if the algorithm is unavailable, and reported as an unchecked error.
			throw new IllegalStateException(e);
		}
	}

}
