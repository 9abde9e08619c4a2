/*
 * Starts the web app once for the class through WebappServer, with VersaoSeguranca set to 1 in
 * config.xml and tmp/report.txt added. It checks that the ism=true flag does not by itself open a
 * file named in the request. A download registered in the app through HTMLDownload.createRequest
 * is served by its id.
 */
package wfr.webtest;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The download servlet in security mode (VersaoSeguranca 1). */
public class DownloadTest {

	private static WebappServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = WebappServer.start(webapp -> {
			try {
				File config = new File(webapp, "webrun/config.xml");
				// The replace changes the file only if config.xml holds this exact item text with
				// 0. It runs in the prepare step, before the container starts and reads the
				// configuration.
				Files.writeString(config.toPath(), Files.readString(config.toPath()).replace(
						"<item-name>VersaoSeguranca</item-name><item-param>0</item-param>",
						"<item-name>VersaoSeguranca</item-name><item-param>1</item-param>"));
				new File(webapp, "tmp").mkdirs();
				Files.writeString(new File(webapp, "tmp/report.txt").toPath(), "own report");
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
	public void publicPanelFlagAloneDoesNotSkipTheAuthorization() throws Exception {
		// Naming a file under tmp is refused with 403 both without and with ism=true.
		assertEquals(403, server.client().get("download?download_file=tmp/report.txt").statusCode());
		assertEquals(403, server.client().get("download?download_file=tmp/report.txt&ism=true").statusCode());
	}

	@Test
	public void publicPanelFlagServesADownloadTheServerRegistered() throws Exception {
		String path = new File(server.webapp, "tmp/report.txt").getPath();
		// createRequest is reached by reflection through the web app's class loader, so the path
		// is registered in the running app; the id it returns is all the download request carries.
		String id = (String) server.context.getClassLoader().loadClass("wfr.sys.HTMLInterface.HTMLDownload")
				.getMethod("createRequest", String.class).invoke(null, path);
		assertEquals("own report", server.client().get("download?id=" + id + "&ism=true&name=report.txt").body());
	}
}
