package wfr.util;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * A mutable int, so a method can hand a value back through its argument (HTMLForm.delete
 * returns the log code this way).
 */
public class Int extends MutableInt {

	public Int(int value) {
		super(value);
	}
}
