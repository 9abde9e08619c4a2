package unnamed;

/**
 * The class behind the hidden strings. The sources reach their string constants only through
 * a.a(...), and every argument was left as "" (the original text is not in this tree). This
 * class decodes nothing and restores no text: a(String) hands its argument back unchanged, so
 * every such call yields "".
 */
public class a {

	public static String a(String s) {
		return s;
	}
}
