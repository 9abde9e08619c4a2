package wfr.util;

/**
 * A mutable int, so a method can hand a value back through its argument (HTMLForm.delete
 * returns the log code this way).
 */
public class Int {

	private int value;

	public Int(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
