/*
 * Checks the form-input parsers of ObjectHTMLUtils. Numbers, strings and dates are parsed and
 * range or length checked, and bad input is rejected with an exception whose message names the
 * broken limit or reason. Numbers are formatted with a dot whatever the default locale.
 * assertRejected accepts any exception type and matches only part of its message.
 */
package dortetor.myutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class ObjectHTMLUtilsTest {

	private static void assertRejected(ThrowingRunnable p, String aMessagePart) {
		String aMessage = assertThrows(Exception.class, p).getMessage();
		// Puts the actual message in the failure text for diagnosis.
		assertTrue("message: " + aMessage, aMessage.contains(aMessagePart));
	}

	@Test
	public void numbersAreRangeCheckedAndMinusOneMeansNoLimit() throws Exception {
		// Input is trimmed and the maximum is inclusive, so 4 with limits 1 and 4 passes.
		assertEquals(4, ObjectHTMLUtils.checkInt(" 4 ", 1, 4));
		// -1 for both limits disables the range check, so -7 passes.
		assertEquals(-7, ObjectHTMLUtils.checkInt("-7", -1, -1));
		assertRejected(() -> ObjectHTMLUtils.checkInt("5", 1, 4), "4");
		assertRejected(() -> ObjectHTMLUtils.checkFloat("-0.5", 0f, -1f), "0");
		// A fraction is refused as a whole number even with no limits.
		assertRejected(() -> ObjectHTMLUtils.checkInt("1.5", -1, -1), "цяло");
		assertRejected(() -> ObjectHTMLUtils.checkDouble("", -1, -1), "Не е въведена");
		assertRejected(() -> ObjectHTMLUtils.checkDouble("NaN", -1, -1), "Невалидно");
	}

	@Test
	public void decimalCommaIsAccepted() throws Exception {
		assertEquals(12.5, ObjectHTMLUtils.checkDouble("12,5", 0, -1), 0);
		// BigDecimal equality includes the scale, so the result must keep two decimals, 3.10
		// rather than 3.1.
		assertEquals(new BigDecimal("3.10"), ObjectHTMLUtils.checkBigDecimal("3,10", 0f, -1f));
	}

	@Test
	public void stringsAreLengthChecked() throws Exception {
		// checkStringSp trims before measuring, so the two letters fit a maximum of 2.
		assertEquals("ab", ObjectHTMLUtils.checkStringSp("  ab  ", -1, 2));
		assertRejected(() -> ObjectHTMLUtils.checkString("abc", -1, 2), "2");
	}

	@Test
	public void datesAreStrict() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
		// Day and month may have one digit; the result formats back with two.
		assertEquals("05.03.2024", f.format(ObjectHTMLUtils.checkDate("5.3.2024", -1, -1)));
		// A day past the month's end is refused rather than rolled into the next month.
		assertRejected(() -> ObjectHTMLUtils.checkDate("31.02.2024", -1, -1), "дата");
		// checkDate refuses a two-digit year, whereas checkMonthYearDate below takes one.
		assertRejected(() -> ObjectHTMLUtils.checkDate("1.1.24", -1, -1), "дата");
		// A month and two-digit year give the first day of that month.
		assertEquals("01.03.2027", f.format(ObjectHTMLUtils.checkMonthYearDate("03.27", -1, -1)));
		assertRejected(() -> ObjectHTMLUtils.checkMonthYearDate("13.27", -1, -1), "дата");
	}

	@Test
	public void formattedNumbersUseDotInAnyLocale() {
		Locale aOld = Locale.getDefault();
		// A Bulgarian default locale formats with a decimal comma, so a dot in the output shows
		// the helpers do not follow the locale.
		Locale.setDefault(new Locale("bg", "BG"));
		try {
			// Rounded to two decimals and right-aligned to nine characters.
			assertEquals("     1.50", ObjectHTMLUtils.getFormattedDouble(1.499999));
			assertEquals("1.25", ObjectHTMLUtils.getFormattedFloat(1.25f).trim());
		} finally {
			// Restores the old default so later tests run in their usual locale.
			Locale.setDefault(aOld);
		}
	}
}
