/*
 * Checks the report scriptlet's formatting helpers on plain values: string masks with literal and
 * escaped characters, a number mask, a null number and a date mask.
 */
package wfr.com.report;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import org.junit.Test;

public class ScriptletReportScripletTest {

	private final ScriptletReportScriplet scriptlet = new ScriptletReportScriplet();

	@Test
	public void stringMaskInsertsLiteralsAndEscapes() {
		assertEquals("01310-100", scriptlet.getStringMasked("01310100", "00000-000;0"));
		// Each character after a backslash is copied as it is, so the ten digits come out as (11)
		// 3456-7890.
		assertEquals("(11) 3456-7890", scriptlet.getStringMasked("1134567890", "\\(99\\) 9999\\-9999;0"));
	}

	@Test
	public void numberMaskUsesBrazilianSeparators() {
		// Dots group the thousands and a comma marks the decimals, and the value is cut to two
		// places: 1234567.891 gives 1.234.567,89.
		assertEquals("1.234.567,89", scriptlet.getDoubleMasked(1234567.891, "#,##0.00"));
	}

	@Test
	public void nullValueGivesEmptyText() {
		assertEquals("", scriptlet.getDoubleMasked((Double) null, "#,##0.00"));
	}

	@Test
	public void dateMaskReadsNForMinutesAndDropsZeroTime() {
		// With nn read as minutes, a date that has no time part prints only its day, month and
		// year.
		assertEquals("17/12/2026", scriptlet.getDateMasked(Date.valueOf("2026-12-17"), "dd/mm/yyyy HH:nn"));
	}
}
