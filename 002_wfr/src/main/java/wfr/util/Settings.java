/*
 * Shared mutable defaults; call falls back to CHARSET when no encoding is given.
 */
package wfr.util;

public class Settings {

	public static String CHARSET = "ISO-8859-1";
	public static String JRE = "8";
	public static String PAGES_EXTENSION = ".jsp";
	public static String MIN_SDK = "12.0.35";
	public static String MIN_MAKER_STUDIO = "1.2.0.65";
}
