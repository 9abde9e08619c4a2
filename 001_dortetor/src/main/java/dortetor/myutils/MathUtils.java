package dortetor.myutils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding and comparing of money and percent values.
 */
public class MathUtils {

	private static final double EPSILON = 0.00001;

	/**
	 * Rounds half up to 2 decimals, e.g. 2.675 gives 2.68.
	 */
	public static double rnd2(double d) {
		return new BigDecimal(Double.toString(d)).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	public static float rnd2(float f) {
		return new BigDecimal(Float.toString(f)).setScale(2, RoundingMode.HALF_UP).floatValue();
	}

	public static boolean equals(double a, double b) {
		return Math.abs(a - b) < EPSILON;
	}

	public static boolean equalsRnd2(double a, double b) {
		return rnd2(a) == rnd2(b);
	}
}
