/*
 * Writes a small config file with one item holding two parameters, replaces both in memory with
 * the text $crip$, and writes the file back. A fresh Config over the same file must then read the
 * original two values.
 */
package wfr.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A config file written back after a change. */
public class ConfigTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writeBackKeepsEachEncryptedParameter() throws Exception {
		File file = folder.newFile("config.xml");
		Files.write(file.toPath(), ("<config><group><group-name>Mail</group-name>"
				+ "<item><item-name>Account</item-name><item-param>first</item-param><item-param>second</item-param></item>"
				+ "</group></config>").getBytes(StandardCharsets.UTF_8));
		Config config = new Config(file.getPath());
		// Both positions get the same replacement text, so the check below also catches the two
		// parameters being written back as the same value.
		config.getList("Mail", "Account").set(0, "$crip$");
		config.getList("Mail", "Account").set(1, "$crip$");
		config.writeXmlFile();
		// Each parameter must come back as its own original, first then second, in order.
		assertEquals(Arrays.asList("first", "second"), new Config(file.getPath()).getList("Mail", "Account"));
	}
}
