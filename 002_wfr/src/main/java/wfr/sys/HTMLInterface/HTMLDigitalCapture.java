package wfr.sys.HTMLInterface;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import wfr.util.biometry.Driver;
import wfr.util.biometry.fingerprint.nitgen.BiometricDriverError;
import wfr.util.biometry.fingerprint.nitgen.Hamster;

/**
 * Fingerprint capture for HTMLDigitalCaptureApplet through the NITGEN reader driver (Hamster,
 * over JNA). JNA looks for the reader's native library first in the folder given to the
 * constructor, where the applet extracts it. Failures are thrown with the message set for their
 * case through addError (the case name when none was set): a missing native library or JNA as
 * DEVICE_INIT_FAILED, a reader timeout or cancel as the two nested exceptions, any other reader
 * error as FINGERPRINT_CATCH_FAILED.
 */
public class HTMLDigitalCapture {

	public enum DigitalCaptureErrors {
		USER_CANCELLED_PROCESS, WAIT_TIME_IS_OVER, TRYING_SAVE_IMAGE, FINGERPRINT_CATCH_FAILED, DEVICE_INIT_FAILED;

		/** Name of the applet parameter that holds the message for this case. */
		public String getValue() {
			return name();
		}
	}

	public static class DigitalCaptureTimeoutException extends Exception {
		private static final long serialVersionUID = -6071370135527408113L;

		public DigitalCaptureTimeoutException(String message) {
			super(message);
		}
	}

	public static class DigitalCaptureCancelException extends Exception {
		private static final long serialVersionUID = 2318906209741540162L;

		public DigitalCaptureCancelException(String message) {
			super(message);
		}
	}

	// NBioAPI codes of a cancelled and of a timed out capture; the driver puts the code into the
	// message of its BiometricDriverError
	private static final String USER_CANCEL = String.valueOf(0x201);
	private static final String CAPTURE_TIMEOUT = String.valueOf(0x203);

	private final Map<DigitalCaptureErrors, String> errors = new EnumMap<DigitalCaptureErrors, String>(DigitalCaptureErrors.class);
	private String lastImg = "";
	private String lastImgBase64 = "";

	public HTMLDigitalCapture(String libraryDir) {
		System.setProperty("jna.library.path", libraryDir);
	}

	/**
	 * The driver has no call to load a skin, so the reader shows its own capture window.
	 */
	public void setSkinFileName(String skinFileName) {
	}

	public void addError(DigitalCaptureErrors error, String message) {
		errors.put(error, message);
	}

	private String message(DigitalCaptureErrors error) {
		return errors.containsKey(error) ? errors.get(error) : error.name();
	}

	/**
	 * @param purpose 1 enrollment, 2 audit (verification)
	 * @param timeout milliseconds
	 * @return the text encoded FIR of the sample
	 */
	public String capture(int purpose, int timeout) throws DigitalCaptureTimeoutException, DigitalCaptureCancelException, Exception {
		Driver driver = new Hamster();
		try {
			driver.capture(purpose, timeout);
		} catch (LinkageError e) {
			Throwable cause = e;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			throw new Exception(message(DigitalCaptureErrors.DEVICE_INIT_FAILED) + " (" + cause + ")", e);
		} catch (BiometricDriverError e) {
			List<String> numbers = Arrays.asList(String.valueOf(e.getMessage()).split("\\D+"));
			if (numbers.contains(CAPTURE_TIMEOUT)) {
				throw new DigitalCaptureTimeoutException(message(DigitalCaptureErrors.WAIT_TIME_IS_OVER));
			}
			if (numbers.contains(USER_CANCEL)) {
				throw new DigitalCaptureCancelException(message(DigitalCaptureErrors.USER_CANCELLED_PROCESS));
			}
			throw new Exception(message(DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED) + " (" + e.getMessage() + ")", e);
		}
		lastImg = driver.getLastFIRImage();
		lastImgBase64 = Base64.getMimeEncoder().encodeToString(lastImg.getBytes(StandardCharsets.ISO_8859_1));
		return driver.getLastFIRText();
	}

	/** The image of the last sample as the driver gives it. */
	public String getLastImg() {
		return lastImg;
	}

	/** getLastImg() in Base64, with a line break every 76 characters. */
	public String getLastImgBase64() {
		return lastImgBase64;
	}
}
