package wfr.util.biometry;

import wfr.util.biometry.fingerprint.nitgen.BiometricDriverError;

/**
 * A biometric reader. capture() reads one sample; the last sample is then available as text
 * encoded FIR and as image.
 */
public abstract class Driver {

	/**
	 * @param purpose 1 enrollment, any other value audit
	 * @param timeout capture timeout in milliseconds, 0 for none
	 */
	public abstract boolean capture(int purpose, int timeout) throws BiometricDriverError;

	public abstract String getLastFIRImage();

	public abstract String getLastFIRText();
}
