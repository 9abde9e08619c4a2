/*
 * Tests the logon lockout of HTMLInterface with a system whose logon always refuses the password
 * and counts its calls. logonSys is reached through the private constructor and proxy stubs of the
 * request and response. Every attempt uses a new HTMLInterface and request with no cookie, so the
 * lock these tests see is kept outside the session and applies to one user name.
 */
package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import wfr.com.WFRMenuMakerReportTest;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.WFRData;

public class HTMLInterfaceTest {

	/** A system whose logon always refuses the password, counting the logons that reach it. */
	static class WrongPasswordSystem extends WFRMenuMakerReportTest.EmptySystem {
		/**
		 * Counts calls that reach logon; an attempt refused by the lockout must not add to it.
		 */
		int logons;

		WrongPasswordSystem(String code, String lockSeconds) {
			super(code);
			// TempoPermitirLogin takes the lock time in seconds; with 0, the test below shows that
			// no attempt is blocked.
			this.advancedProperties.put("TempoPermitirLogin", lockSeconds);
		}

		@Override
		public WFRData logon(String username, String password, String dataConnection, boolean checkPassword, String remoteHost, String remoteAddress, boolean debug, PrintWriter writer,
				HttpServletRequest request, HTMLInterface hInt) throws Exception {
			logons++;
			throw new WFRUserNotLogged(ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD, username, password);
		}

	}

	/** Logs on in a new session, as a client that keeps no cookie does, and returns the message of the refusal. */
	private static ExceptionMessage logonInNewSession(WFRSystem sys, String user) throws Exception {
		// The constructor is not public, so reflection opens it to build a fresh HTMLInterface for
		// each attempt.
		Constructor<HTMLInterface> constructor = HTMLInterface.class.getDeclaredConstructor(WFRSystem.class);
		constructor.setAccessible(true);
		// The request answers getRequestURL with a fixed logon address and every other call, such
		// as a session or cookie lookup, with null, so each attempt looks like a new client.
		Object request = Proxy.newProxyInstance(HTMLInterfaceTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getRequestURL") ? new StringBuffer("http://localhost/webrun/logon.do") : null);
		Object response = Proxy.newProxyInstance(HTMLInterfaceTest.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> null);
		try {
			// A call that gets through returns null; a refusal returns its label message, which
			// the tests compare.
			constructor.newInstance(sys).logonSys(new PrintWriter(new StringWriter()), user, "wrong", null, (HttpServletRequest) request, (HttpServletResponse) response, true, false);
			return null;
		} catch (WFRUserNotLogged e) {
			return e.getLabelMessage();
		}
	}

	@Test
	public void lockoutHoldsInANewSession() throws Exception {
		WrongPasswordSystem sys = new WrongPasswordSystem("LCK", "300");
		// Six wrong passwords (i from 0 to 5) each reach logon and fail as invalid; the seventh is
		// refused with the access-limit message before logon runs, so the count stays at 6.
		for (int i = 0; i <= 5; i++) {
			assertEquals(ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD, logonInNewSession(sys, "ana"));
		}
		assertEquals(ExceptionMessage.ERROR_ACCESS_LIMIT_EXCEEDED, logonInNewSession(sys, "ana"));
		assertEquals(6, sys.logons);
		// A different user name is not held by that lock.
		assertEquals(ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD, logonInNewSession(sys, "bia"));
	}

	@Test
	public void logonIsTriedAgainAfterTheLockTime() throws Exception {
		WrongPasswordSystem sys = new WrongPasswordSystem("END", "0");
		// With a lock time of 0, none of the eight attempts is blocked: all of them reach logon.
		for (int i = 0; i <= 7; i++) {
			logonInNewSession(sys, "ana");
		}
		assertEquals(8, sys.logons);
	}
}
