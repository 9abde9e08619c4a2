/*
 * Checks that opening a .wfre file is refused with an UnsupportedOperationException whose message
 * names the .wfre extension.
 */
package wfr.com;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class WFREFileTest {

	@Test
	public void openingAWfreFileIsRefusedWithoutItsCipher() throws Exception {
		File wfre = File.createTempFile("system", ".wfre");
		wfre.deleteOnExit();
		Files.write(wfre.toPath(), new byte[] { 1, 2, 3 });
		try {
			new WFREFile(wfre);
			// This line is reached only if the constructor returns normally.
			fail("a .wfre file was read although its cipher is not in this build");
		} catch (UnsupportedOperationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(".wfre"));
		}
	}
}
