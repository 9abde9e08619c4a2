// Stand-in written for this project for the charting library's date value: an instant in
// milliseconds. toString gives the milliseconds, so a date written into a series' JSON is a number.
package com.steema.teechart;

public class DateTime {

	private final long millis;

	public DateTime(long millis) {
		this.millis = millis;
	}

	@Override
	public String toString() {
		return String.valueOf(millis);
	}
}
