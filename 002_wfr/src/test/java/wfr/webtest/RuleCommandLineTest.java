/*
 * Runs RuleCommandLine.main with a temporary .wfre file holding plain text and a full set of rule
 * arguments, with System.out and System.err captured. It checks that the refusal is the only thing
 * printed, as one line on stderr, and that stdout stays empty.
 */
package wfr.webtest;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

import wfr.rules.RuleCommandLine;

/** The command-line rule runner: the system file is checked before any rule runs. */
public class RuleCommandLineTest {

	@Test
	public void refusesASystemFileItCannotRead() throws Exception {
		File wfre = File.createTempFile("own", ".wfre");
		Files.writeString(wfre.toPath(), "not a system");
		// The original streams are kept and restored in finally, so later output reaches the
		// console again even if main throws.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream stdout = new ByteArrayOutputStream(), stderr = new ByteArrayOutputStream();
		System.setOut(new PrintStream(stdout, true));
		System.setErr(new PrintStream(stderr, true));
		try {
			RuleCommandLine.main(new String[] { "--wfre=" + wfre.getPath(), "--user=master", "--password=1",
					"--rulename=Own Rule", "Value1=12" });
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		// trim drops the line break that println adds after the message.
		assertEquals(".wfre files can't be read or written in this build: their cipher is not in the sources",
				stderr.toString().trim());
		assertEquals("", stdout.toString());
	}
}
