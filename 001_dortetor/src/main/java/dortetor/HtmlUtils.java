package dortetor;

import dortetor.myutils.DebugUtils;

/**
 * Escapes text for HTML pages.
 */
public class HtmlUtils {

	/**
	 * Escapes & < > " ' as entities (DebugUtils.escapeHtml); null gives "".
	 */
	public static String htmlEscape(String s) {
		return (s == null) ? "" : DebugUtils.escapeHtml(s);
	}

	/**
	 * Like htmlEscape, but backslashes and line breaks become entities as well, so the result
	 * cannot end a JS or attribute string; a textarea still shows the line breaks.
	 */
	public static String htmlEscape2(String s) {
		return htmlEscape(s).replace("\\", "&#92;").replace("\r", "&#13;").replace("\n", "&#10;");
	}
}
