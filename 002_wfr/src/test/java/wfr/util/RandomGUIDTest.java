/*
 * Checks that RandomGUID.newGUID gives an 8-4-4-4-12 string of upper-case hex digits, and that a
 * GUID made by the constructor differs from it.
 */
package wfr.util;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RandomGUIDTest {

	@Test
	public void newGuidsAreUpperCaseGuidsAndDiffer() {
		String first = RandomGUID.newGUID();
		assertTrue(first, first.matches("[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}"));
		assertNotEquals(first, new RandomGUID().toString());
	}
}
