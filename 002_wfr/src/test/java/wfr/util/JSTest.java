/*
 * Checks that JS.getPath gives a script named relative to the application folder a hash query
 * parameter.
 */
package wfr.util;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JSTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aScriptNamedRelativeToTheApplicationGetsItsHash() throws Exception {
		folder.newFile("app.js");
		// The current folder is saved and set back in finally, so other tests keep the application
		// folder they expect.
		String dir = WFRConfig.dir();
		// The temp folder, which holds the empty app.js, becomes the application folder.
		WFRConfig.setContext(folder.getRoot().getAbsolutePath());
		try {
			String path = JS.getPath("app.js");
			assertTrue(path, path.startsWith("app.js?hash="));
		} finally {
			WFRConfig.setContext(dir);
		}
	}
}
