/*
 * Checks the two-decimal rounding helpers of MathUtils on values that sit just off a binary
 * boundary.
 */
package dortetor.myutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathUtilsTest {

	@Test
	public void rnd2RoundsHalfUpOnTheDecimalValue() {
		// 2.675 and 1.005 are stored just below the half in binary; plain Math.round(x * 100) gives 2.67 and 1.0
		assertEquals(2.68, MathUtils.rnd2(2.675), 0);
		assertEquals(1.01, MathUtils.rnd2(1.005), 0);
		// Negative halves round away from zero, so rounding is symmetric.
		assertEquals(-1.01, MathUtils.rnd2(-1.005), 0);
		assertEquals(0.13f, MathUtils.rnd2(0.125f), 0);
	}

	@Test
	public void equalsRnd2ComparesRoundedValues() {
		// 1.004 rounds to 1.00 and equals 1.0, while 1.005 rounds to 1.01 and does not.
		assertTrue(MathUtils.equalsRnd2(1.004, 1.0));
		assertFalse(MathUtils.equalsRnd2(1.005, 1.0));
	}
}
