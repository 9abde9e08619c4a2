/*
 * Holds one keyed test entry with a key fixed at construction, a settable value, an error flag and
 * an observation, and judges equality by the key alone.
 */
package wfr.web.test;

import java.io.Serializable;

import wfr.util.Functions;

public class AutoTest implements Serializable {
	
	public void setError(boolean error) {
		this.error = error;
	}

	public void setValue(String value) {
		this.value = value;
	}

	private String value;
	private String key;
	private static final long serialVersionUID = 7807509564978422268L;
	private boolean error;
	private String obs;

	public AutoTest(String key) {
		super();
		this.key = key;
	}

	public String getValue() {
		return value;
	}
	
	@Override
	public boolean equals(Object o) {
		// Subclasses of AutoTest also pass this check.
		if (o == null || !(o instanceof AutoTest)) {
			return false;
		}
		AutoTest other = (AutoTest) o;
		// Two null keys count as equal, and a null key never equals a non-null one.
		if (key == null) {
			return other.getKey() == null;
		}
		if (other.getKey() == null) {
			return false;
		}
		return key.hashCode() == other.getKey().hashCode();
	}

	public void setObs(String obs) {
		this.obs = obs;
	}

	public boolean isError() {
		return error;
	}

	public AutoTest(String key, String obs) {
		this(key);
		this.obs = obs;
	}

	public String getObs() {
		// Each read passes obs through Functions.stringToJs instead of returning it raw.
		return Functions.stringToJs(obs);
	}

	public String getKey() {
		return key;
	}
}
