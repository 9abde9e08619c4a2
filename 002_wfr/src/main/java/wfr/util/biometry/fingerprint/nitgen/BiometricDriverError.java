package wfr.util.biometry.fingerprint.nitgen;

/**
 * A reader failed: the device did not open or close, or the capture failed (the message then
 * carries the reader's error code).
 */
public class BiometricDriverError extends Exception {

	private static final long serialVersionUID = 4209815311786245143L;

	public BiometricDriverError(String message) {
		super(message);
	}
}
