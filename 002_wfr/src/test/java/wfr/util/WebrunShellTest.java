/*
 * Runs a command whose million bytes of output are more than a pipe holds; the 20-second timeout
 * fails the test if exec hangs.
 */
package wfr.util;

import org.junit.Test;

public class WebrunShellTest {

	@Test(timeout = 20000)
	public void aCommandWithMoreOutputThanThePipeHoldsEnds() {
		WebrunShell.exec("head -c 1000000 /dev/zero");
	}
}
