/*
 * Starts the web app once for the class through WebappServer and checks the jobs that run with no
 * system loaded. These are startup, admin logon and configuration changes, the SOAP services,
 * downloads, the compress-and-cache filter, a websocket relay and the self-test servlet. The
 * config names a system NOSYS that has no file. A realm user, tmp/report.txt and two scripts are
 * added. Each test makes its own client, with its own cookies and HTTP session, so a logon in one
 * test does not carry into another.
 */
package wfr.webtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wfr.web.generated.WFRAdminWebService;
import wfr.web.generated.WFRAdminWebServiceServiceLocator;
import wfr.web.generated.WFRWebService;
import wfr.web.generated.WFRWebServiceServiceLocator;

/** The jobs that run without a loaded system, each through the web app as web.xml joins it. */
public class WebappTest {

	/**
	 * Shared by every test; started before the first and stopped after the last.
	 */
	private static WebappServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = WebappServer.start(webapp -> {
			try {
				File config = new File(webapp, "webrun/config.xml");
				// Putting an item-param right after the Sistemas item name adds NOSYS to the
				// configured systems. No file for it is written, so loading it fails at startup.
				Files.writeString(config.toPath(), Files.readString(config.toPath()).replace(
						"<item-name>Sistemas</item-name>", "<item-name>Sistemas</item-name><item-param>NOSYS</item-param>"));
				// Gives user tester the password secret and the role manager, for the self-test's
				// basic authentication.
				Files.writeString(new File(webapp, "WEB-INF/realm.properties").toPath(), "tester: secret,manager\n");
				new File(webapp, "tmp").mkdirs();
				Files.writeString(new File(webapp, "tmp/report.txt").toPath(), "own report");
				// own.js has a block comment, a line comment and spaced operators, so the filter's
				// minifying shows in the response.
				Files.writeString(new File(webapp, "own.js").toPath(),
						"/* comment */\nfunction add(first, second) {\n  // sum\n  return first + second;\n}\n");
				// broken.js has an unclosed parenthesis, so it cannot be minified.
				Files.writeString(new File(webapp, "broken.js").toPath(), "function broken( {\n");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
	}

	@Test
	public void startupLogsTheMissingAutoloadSystemAndGoesOn() throws Exception {
		// The fragment checked ends the message logged when the configured system is not found;
		// after it the app must still serve index.jsp.
		assertTrue(server.startupLog, server.startupLog.contains("o encontrado."));
		assertEquals(200, server.client().get("index.jsp").statusCode());
	}

	@Test
	public void adminLogonChecksTheAdminXmlPassword() throws Exception {
		WebappServer.Client admin = server.client();
		assertEquals(403, admin.get("indexConfig.jsp").statusCode());
		String refused = admin.post("AdminCore", "action", "logon", "user", "admin", "password", "wrong").body();
		assertTrue(refused, refused.contains("index.jsp?login=true"));
		// The regex keeps only the msgKey value in the redirect script, up to its closing quote,
		// so the test can follow it to the message page.
		String key = refused.replaceAll("(?s).*msgKey=([^']*)'.*", "$1");
		assertTrue(admin.get("index.jsp?login=true&msgKey=" + key).body().contains("inv\u00e1lidos"));
		// The password webrun is expected to be accepted, and the reply sends the browser to the
		// console page.
		assertTrue(admin.post("AdminCore", "action", "logon", "user", "admin", "password", "webrun").body()
				.contains("window.location = 'indexConfig.jsp'"));
		HttpResponse<String> console = admin.get("indexConfig.jsp");
		assertEquals(200, console.statusCode());
		assertTrue(console.body().contains("<table id=\"systems\">"));
	}

	@Test
	public void adminCoreReadsSearchesAndChangesAConfigurationParameter() throws Exception {
		WebappServer.Client admin = server.client();
		// One change sets value index 0 of the Tempo parameter in the Agendador group to 300000.
		String changes = "[{\"type\":\"value\",\"action\":\"modify\",\"group\":\"Agendador\",\"param\":\"Tempo\",\"valueIndex\":0,\"value\":\"300000\"}]";
		// Before logon the search finds no groups, the commit does not answer 1, and config.xml
		// gets no 300000, so each of these needs an admin session.
		assertFalse(admin.get("AdminCore?action=searchConfig&search=agend").body().contains("foundGroups"));
		assertFalse(admin.post("AdminCore", "action", "commitConfigChanges", "changes", changes).body().equals("1"));
		assertFalse(Files.readString(new File(server.webapp, "webrun/config.xml").toPath()).contains("300000"));
		admin.post("AdminCore", "action", "logon", "user", "admin", "password", "webrun");
		assertTrue(admin.get("AdminCore?action=searchConfig&search=agend").body().contains("\"foundGroups\":[\"Agendador\"]"));
		assertEquals("1", admin.post("AdminCore", "action", "commitConfigChanges", "changes", changes).body());
		// The new value is seen through the parameter read and also in config.xml on disk, so a
		// commit writes the file.
		assertTrue(admin.get("AdminCore?action=getConfigGroupParams&group=Agendador").body().contains("[\"300000\"]"));
		assertTrue(Files.readString(new File(server.webapp, "webrun/config.xml").toPath()).contains("300000"));
	}

	@Test
	public void soapServicesAnswerThroughAxis() throws Exception {
		WFRAdminWebService admin = new WFRAdminWebServiceServiceLocator()
				.getWFRAdminWebService(server.uri("services/WFRAdminWebService").toURL());
		// Expected answers: the app's version text, an empty systems list since NOSYS did not
		// load, and the not-started message for NOSYS.
		assertEquals("1.2.0.88 .NET", admin.getVersion("admin", "webrun"));
		assertEquals("<systems>\n</systems>", admin.getSystems("admin", "webrun"));
		assertEquals("Sistema n\u00e3o iniciado.", admin.reloadDataDictionary("admin", "webrun", "NOSYS"));
		WFRWebService rules = new WFRWebServiceServiceLocator().getWFRWebService(server.uri("services/WFRWebService").toURL());
		assertEquals("OK", rules.test());
	}

	@Test
	public void soapAdminPasswordMustMatchItsCase() throws Exception {
		WFRAdminWebService admin = new WFRAdminWebServiceServiceLocator()
				.getWFRAdminWebService(server.uri("services/WFRAdminWebService").toURL());
		// WEBRUN differs from the accepted webrun only by case and must be refused like a wrong
		// password. Refusals come back as text starting with an ERROR comment.
		String refused = admin.reloadDataDictionary("admin", "WEBRUN", "NOSYS");
		assertTrue(refused, refused.startsWith("<!-- ERROR"));
		String systems = admin.getSystems("admin", "wrong");
		assertTrue(systems, systems.startsWith("<!-- ERROR"));
	}

	@Test
	public void errorPageScriptIsServed() throws Exception {
		HttpResponse<String> js = server.client().get("components/HTMLMessage.js");
		assertEquals(200, js.statusCode());
		assertTrue(js.body(), js.body().contains("showErrorMessage"));
	}

	@Test
	public void downloadServesTmpFilesOnly() throws Exception {
		WebappServer.Client client = server.client();
		HttpResponse<String> file = client.get("download?download_file=tmp/report.txt");
		assertEquals(200, file.statusCode());
		assertEquals("own report", file.body());
		assertEquals("attachment; filename=\"report.txt\"", file.headers().firstValue("Content-Disposition").get());
		// admin.xml lies outside tmp and is refused. The ../ form is refused too, even though it
		// starts with tmp/.
		assertEquals(403, client.get("download?download_file=webrun/admin.xml").statusCode());
		assertEquals(403, client.get("download?download_file=tmp/../webrun/admin.xml").statusCode());
	}

	@Test
	public void downloadOfAMissingFileAnswersNotFound() throws Exception {
		// A path under tmp is not refused; with no file there, the answer is 404.
		assertEquals(404, server.client().get("download?download_file=tmp/missing.txt").statusCode());
	}

	@Test
	public void compressAndCacheFilterServesAMinifiedGzippedScript() throws Exception {
		// The header asks for gzip. The body is unpacked here because HttpClient does not
		// decompress responses itself.
		HttpResponse<byte[]> js = server.client().getBytes("own.js", "Accept-Encoding", "gzip");
		assertEquals("gzip", js.headers().firstValue("Content-Encoding").get());
		String body = new String(new GZIPInputStream(new ByteArrayInputStream(js.body())).readAllBytes(), StandardCharsets.UTF_8);
		// Both comments must be gone and the spaces around + removed.
		assertFalse(body, body.contains("comment") || body.contains("sum"));
		assertTrue(body, body.contains("return first+second"));
	}

	@Test
	public void scriptThatCannotBeMinifiedIsServedAsItIs() throws Exception {
		// The same unchanged text must come back on a second request, after the first has already
		// been handled.
		for (int i = 0; i < 2; i++)
			assertEquals("function broken( {\n", server.client().get("broken.js").body());
	}

	@Test
	public void websocketEndpointRelaysMessages() throws Exception {
		// WebSocketProxy is reached by reflection through the web app's class loader, so the
		// endpoint is allocated in the running app. Its name is the path the client connects to.
		ClassLoader app = server.context.getClassLoader();
		Class<?> proxyClass = app.loadClass("wfr.rules.WebSocketProxy");
		Object proxy = proxyClass.getMethod("getInstance").invoke(null);
		Object endpoint = proxyClass.getMethod("allocEndpoint").invoke(proxy);
		String name = (String) endpoint.getClass().getMethod("getEndName").invoke(endpoint);
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		// The client endpoint puts every text message it receives on the queue, and the test waits
		// on that queue for up to five seconds.
		Session session = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
			@Override
			public void onOpen(Session s, EndpointConfig config) {
				s.addMessageHandler(new MessageHandler.Whole<String>() {
					@Override
					public void onMessage(String message) {
						received.add(message);
					}
				});
			}
		}, ClientEndpointConfig.Builder.create().build(), URI.create("ws://localhost:" + server.port() + "/webrun/" + name));
		session.getBasicRemote().sendText("hello");
		assertEquals("hello", received.poll(5, TimeUnit.SECONDS));
		session.close();
	}

	@Test
	public void selfTestNeedsAContainerRoleAndReportsTheConfiguration() throws Exception {
		WebappServer.Client client = server.client();
		// Without credentials the servlet answers 401. The basic header carries tester:secret from
		// realm.properties.
		assertEquals(401, client.get("AutoTestServlet").statusCode());
		String basic = "Basic " + Base64.getEncoder().encodeToString("tester:secret".getBytes(StandardCharsets.ISO_8859_1));
		HttpResponse<String> page = client.get("AutoTestServlet", "Authorization", basic);
		assertEquals(200, page.statusCode());
		assertTrue(page.body(), page.body().contains("1.2.0.88 .NET"));
		// The regex expects a row marked ok for the configuration, whose path ends in
		// webrun/config.xml; its accents appear as numeric HTML entities.
		assertTrue(page.body(), page.body().matches("(?s).*<tr class=\"ok\"><td>Configura&#231;&#227;o</td><td>[^<]*/webrun/config.xml<.*"));
	}

	/** Without a .wfre that can be read, logon, forms and the calendar stop where the system is loaded. */
	@Test
	public void jobsNeedingASystemStopWhereTheSystemIsLoaded() throws Exception {
		WebappServer.Client client = server.client();
		// NOSYS never loaded, so logon must answer with the error script showing the not-found
		// message, and the calendar request must report SystemNotFoundException.
		String logon = client.post("logon.do", "sys", "NOSYS", "user", "u", "password", "p").body();
		assertTrue(logon, logon.contains("showErrorMessage(\"\",\"Sistema n\u00e3o encontrado.\""));
		String calendar = client.get("getdate?sys=NOSYS&month=2&year=2024&field=WFRInput1").body();
		assertTrue(calendar, calendar.contains("wfr.exceptions.SystemNotFoundException"));
	}
}
