/*
 * Tests Functions helpers: the rule error script, the login captcha check, SQL parameter and
 * placeholder substitution, number parsing per locale, the user code lookup, the mail proxy
 * settings and charset conversion. The captcha test runs a local HTTP server reached through the
 * JVM's http.proxyHost and http.proxyPort properties. The user code test uses the local database
 * connection that WFRResultSetTest provides.
 */
package wfr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import wfr.database.DBConnection;
import wfr.database.WFRResultSetTest;
import wfr.exceptions.WFRRuleException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.exceptions.WebrunException;
import wfr.rules.Variant;

public class FunctionsTest {

	@Test
	public void aRuleErrorMessageKeepsItsOwnTextWhenAnotherIsBuilt() {
		WebrunException first = new WFRRuleException("Title A", "Text A", 5, "top", "newMessage");
		// A second exception with the same last argument is built after the first one; the first
		// one's script must still carry its own title, text and 5.
		new WFRRuleException("Title B", "Text B", 9, "bottom", "newMessage");
		String script = Functions.getInteractionErrorMessage(first, null);
		assertTrue(script, script.contains("\"Title A\",\"Text A\",5"));
	}

	@Test
	public void aCaptchaRefusedWithAnotherErrorCodeStopsTheLogin() throws Exception {
		// The verifier is reached through the HTTP proxy setting and refuses with a code of its own.
		HttpServer verifier = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		verifier.createContext("/", exchange -> {
			// The reply refuses the answer, with an error code on its second line;
			// checkLoginReCaptcha must throw WFRUserNotLogged instead of letting the login go on.
			byte[] answer = "false\ninvalid-site-public-key".getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		verifier.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The server was bound to port 0, so the system picked a free port, which is read back
		// here for the proxy setting.
		System.setProperty("http.proxyPort", String.valueOf(verifier.getAddress().getPort()));
		// The request answers every getParameter with the same text and getRemoteAddr with the
		// loopback address; every other call returns null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getParameter") ? "answer" : m.getName().equals("getRemoteAddr") ? "127.0.0.1" : null);
		try {
			Functions.checkLoginReCaptcha(request);
			fail("login went on");
		} catch (WFRUserNotLogged expected) {
		} finally {
			// The proxy properties are cleared and the server stopped even when the check fails,
			// so later tests do not go through this proxy.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			verifier.stop(0);
		}
	}

	@Test
	public void aTextParameterKeepsItsQuoteAndDollarSign() throws Exception {
		// The text is quoted with its apostrophe doubled, as SQL literals need, and the dollar
		// sign is kept.
		String sql = Functions.getSQLParameters("?", 1, new Variant("O'Neil paid $5"));
		assertTrue(sql, sql.startsWith("'O''Neil paid $5'"));
	}

	@Test
	public void aParameterValueWithADollarSignIsPutAsItIs() {
		// The dollar sign inside the value is not read as a placeholder mark, so APP$DATA goes in
		// whole.
		assertEquals("ALTER SESSION SET CURRENT_SCHEMA = APP$DATA", Functions.replaceParam("ALTER SESSION SET CURRENT_SCHEMA = $schema$", "schema", "APP$DATA"));
	}

	@Test
	public void aNullParameterValueTakesTheDefault() {
		// $P:dflt$ gives parameter P with the default dflt after the colon; with a null value the
		// default is put in.
		assertEquals("adfltb", Functions.replaceParam("a$P:dflt$b", "P", null));
	}

	@Test
	public void aDecimalNumberIsReadInTheUsAndBrazilForms() {
		// The same number is read from the US marks (comma groups, dot decimals) and from the
		// Brazilian ones (dot groups, comma decimals).
		assertEquals(1234.5, Functions.toNumber("1,234.5", Locale.US));
		assertEquals(1234.5, Functions.toNumber("1.234,5", new Locale("pt", "BR")));
	}

	@Test
	public void theUserCodeLookupClosesItsStatement() throws Exception {
		List<PreparedStatement> opened = new ArrayList<>();
		// Keeps every statement getPreparedStatement hands out, so the test can see whether
		// getUserCode closed its own.
		DBConnection con = new DBConnection(WFRResultSetTest.localDatabase()) {
			@Override
			public synchronized PreparedStatement getPreparedStatement(String sql) throws Exception {
				PreparedStatement ps = super.getPreparedStatement(sql);
				opened.add(ps);
				return ps;
			}
		};
		try {
			// A temporary table holds one user row for the lookup and goes away when the
			// connection closes.
			con.executeQuery("CREATE TEMPORARY TABLE fr_usuario (usr_codigo INT, usr_login VARCHAR(20))");
			con.executeQuery("INSERT INTO fr_usuario VALUES (7, 'ana')");
			assertEquals(Integer.valueOf(7), Functions.getUserCode(con, "ana"));
			assertTrue(opened.get(0).isClosed());
		} finally {
			con.closeConnection();
		}
	}

	@Test
	public void theProxySettingsWithoutAProxyUserKeepHostAndPort() throws Exception {
		// The system properties are copied here and restored in finally, so the proxy values set
		// below do not leak into other tests.
		Properties saved = (Properties) System.getProperties().clone();
		try {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyUser");
			// With no proxy host set, no mail proxy entries are added.
			assertTrue(Functions.getProxySettings(new Properties()).isEmpty());
			System.setProperty("http.proxyHost", "proxy.local");
			System.setProperty("http.proxyPort", "3128");
			Properties props = Functions.getProxySettings(new Properties());
			assertEquals("proxy.local", props.get("mail.smtp.proxy.host"));
			assertEquals("3128", props.get("mail.smtp.proxy.port"));
			// Without http.proxyUser, the host and port are still copied and no user entry is
			// added.
			assertFalse(props.containsKey("mail.smtp.proxy.user"));
		} finally {
			System.setProperties(saved);
		}
	}

	@Test
	public void aTextConvertedBetweenCharsetsComesBackWithoutTrailingBytes() {
		// Converting from UTF-8 to UTF-8 must return the same text, with no extra bytes at the
		// end.
		assertEquals("plain text", Functions.convertCharset("plain text", "UTF-8", "UTF-8"));
	}
}
