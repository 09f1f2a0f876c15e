/*
 * Checks application-wide components through the container: the version answer, a reindex that
 * rebuilds the customer search index from stored rows, the topic parameters used for observing and
 * publishing data, and the lines the date demo prints. The inherited call and sign-up helpers run
 * each step as a newly signed-up, logged-in user where one is needed.
 */
package com.quareren.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.granite.tide.data.DataObserveParams;
import org.granite.tide.data.DataPublishParams;
import org.hibernate.search.jpa.FullTextEntityManager;
import org.jboss.seam.Container;
import org.junit.Test;

import com.quareren.superapp.model.Customer;
import com.quareren.superapp.service.ObserveAllPublishAll;
import com.quareren.superapp.test.TestDate;

public class ApplicationTest extends ContainerTest {

	/**
	 * Counts customers whose indexed firstName holds exactly this term; a TermQuery is not
	 * analysed, so callers pass the lower-case token, as "quintus" for a stored "Quintus".
	 */
	private static int indexed(String firstName) {
		FullTextEntityManager entityManager = Container.entityManager();
		return entityManager.createFullTextQuery(new TermQuery(new Term("firstName", firstName)), Customer.class).getResultSize();
	}

	@Test
	public void versionAndReindexRebuildsTheSearchIndex() {
		assertEquals("7", call("applicationHome", "getVersion"));
		signUpAndLogIn();
		assertEquals("ok", call("customerHome", "createManyCustomer", "Quintus Ray\nQuintus Bell"));
		// Purging and flushing empties the index while the rows stay, so the count of 2 after
		// reindex shows the entries were rebuilt from the rows.
		Container.entityManager().purgeAll(Customer.class);
		Container.entityManager().flushToIndexes();
		assertEquals(0, indexed("quintus"));
		call("applicationHome", "reindex");
		assertEquals(2, indexed("quintus"));
	}

	@Test
	public void dataTopicParamsObserveTheUserAndPublishToThePublicTopic() {
		String user = signUpAndLogIn();
		DataObserveParams observe = new DataObserveParams();
		new ObserveAllPublishAll().observes(observe);
		// Observing must name both the user's own value and the shared public one.
		assertTrue(observe.toString(), observe.toString().contains(user) && observe.toString().contains("__public__"));
		DataPublishParams publish = new DataPublishParams();
		new ObserveAllPublishAll().publishes(publish, new Customer());
		assertTrue(publish.getHeaders().toString(), publish.getHeaders().containsValue("__public__"));
	}

	@Test
	public void testDatePrintsTheParsedAndPrintedDates() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			TestDate.main(new String[0]);
		} finally {
			// Restored in finally so a throwing main cannot leave later tests printing into the
			// buffer.
			System.setOut(out);
		}
		// Splitting on an optional carriage return keeps the count at six with either line ending.
		String[] lines = printed.toString().trim().split("\\r?\\n");
		assertEquals(6, lines.length);
		assertTrue(lines[0], lines[0].startsWith("1974-10-20T00:00:00"));
		assertEquals("20-10-1974", lines[3]);
		assertEquals("09:40:00", lines[4]);
		assertEquals("20-10-1974 09:40:00", lines[5]);
	}
}
