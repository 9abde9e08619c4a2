/*
 * Checks that AccessType.get matches a name without regard to case and falls back to NORMAL for an
 * unknown name.
 */
package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AccessTypeTest {

	@Test
	public void getIgnoresCaseAndFallsBackToNormal() {
		assertEquals(AccessType.DEVELOPMENT, AccessType.get(AccessType.DEVELOPMENT.getValue()));
		// Mixed-case text still finds PERMISSION.
		assertEquals(AccessType.PERMISSION, AccessType.get("Permission"));
		assertEquals(AccessType.NORMAL, AccessType.get("other"));
	}
}
