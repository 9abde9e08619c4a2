/*
 * Checks that when the reader library cannot be loaded, capture fails with the recorded start-up
 * error text instead of a timeout or a cancel.
 */
package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class HTMLDigitalCaptureTest {

	@Test
	public void missingReaderLibraryFailsAsDeviceInit() throws Exception {
		HTMLDigitalCapture capture = new HTMLDigitalCapture(System.getProperty("java.io.tmpdir"));
		// The text recorded for DEVICE_INIT_FAILED begins the thrown message, and the cause
		// follows in parentheses.
		capture.addError(HTMLDigitalCapture.DigitalCaptureErrors.DEVICE_INIT_FAILED, "reader not started");
		try {
			capture.capture(1, 1000);
			fail();
		} catch (HTMLDigitalCapture.DigitalCaptureTimeoutException | HTMLDigitalCapture.DigitalCaptureCancelException e) {
			fail(e.toString());
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("reader not started ("));
			// LinkageError is the JVM's error for a class or native library that cannot be linked.
			assertTrue(e.getCause() instanceof LinkageError);
		}
	}
}
