package dortetor;

/**
 * Escapes text for HTML pages.
 */
public class HtmlUtils {

	/**
	 * Escapes & < > " ' as entities; null gives "".
	 */
	public static String htmlEscape(String s) {
		if (s == null) return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Like htmlEscape, but backslashes and line breaks become entities as well, so the result
	 * cannot end a JS or attribute string; a textarea still shows the line breaks.
	 */
	public static String htmlEscape2(String s) {
		return htmlEscape(s).replace("\\", "&#92;").replace("\r", "&#13;").replace("\n", "&#10;");
	}
}
