/*
 * Checks the request that WebrunRequestWrapper builds without a servlet container. The same
 * session comes back whether or not creation is asked for, and its id has 36 characters. There are
 * no locales and no locale parameter, and an attribute can be set and then removed.
 */
package wfr.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class WebrunRequestWrapperTest {

	// Resources.getInstance and Functions.getLocale read these while systems load at startup
	@Test
	public void startupRequestHasSessionEmptyLocalesAndOwnAttributes() {
		WebrunRequestWrapper request = new WebrunRequestWrapper();
		// getSession() and getSession(false) must return the very same object.
		assertSame(request.getSession(), request.getSession(false));
		assertEquals(36, request.getSession().getId().length());
		assertFalse(request.getLocales().hasMoreElements());
		assertNull(request.getParameter("locale"));
		request.setAttribute("htmlInterface", "x");
		assertEquals("x", request.getAttribute("htmlInterface"));
		// Setting null is expected to remove the attribute, so the next read gives null.
		request.setAttribute("htmlInterface", null);
		assertNull(request.getAttribute("htmlInterface"));
	}
}
