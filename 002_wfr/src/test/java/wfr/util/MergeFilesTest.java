/*
 * Checks MergeFiles.merge on files written into a JUnit temporary folder. Sources are joined in
 * the order the list gives, each followed by a newline. A source that does not exist raises
 * NoSuchFileException, and the target is not created.
 */
package wfr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergeFilesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private void write(String name, String text) throws Exception {
		Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void joinsInListOrderWithLineBreaks() throws Exception {
		// The trailing line comment of a.js shows that its text is copied as it stands, with only
		// a newline added after it.
		write("a.js", "var a = 1; // end");
		write("b.js", "var b = 2;");
		// The list puts b.js first, so the expected text starts with b's line even though a.js was
		// written first.
		MergeFiles.merge(folder.getRoot().getPath(), Arrays.asList("b.js", "a.js"), "all.js");
		assertEquals("var b = 2;\nvar a = 1; // end\n", new String(Files.readAllBytes(new File(folder.getRoot(), "all.js").toPath()), "UTF-8"));
	}

	@Test
	public void missingFileLeavesNoTarget() throws Exception {
		write("a.js", "var a = 1;");
		try {
			MergeFiles.merge(folder.getRoot().getPath(), Arrays.asList("a.js", "gone.js"), "all.js");
			fail();
		} catch (NoSuchFileException e) {
			// all.js must not exist after the failure, even though a.js was read before gone.js
			// was reached.
			assertFalse(new File(folder.getRoot(), "all.js").exists());
		}
	}
}
