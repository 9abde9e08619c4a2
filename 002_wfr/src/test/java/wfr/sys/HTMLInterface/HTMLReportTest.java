/*
 * Calls the private createHiddenFilter through reflection and checks that a value with an
 * apostrophe, an ampersand and double quotes is escaped for the HTML attribute and for the
 * single-quoted script string that writes it.
 */
package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;

import org.junit.Test;

public class HTMLReportTest {

	@Test
	public void hiddenFilterValueWithQuotesAndAmpersandStaysInsideTheScriptString() throws Exception {
		StringWriter script = new StringWriter();
		PrintWriter out = new PrintWriter(script);
		Method filter = HTMLReport.class.getDeclaredMethod("createHiddenFilter", String.class, String.class, boolean.class);
		filter.setAccessible(true);
		filter.invoke(new HTMLReport(null, null, null, out), "NAME", "O'Brien & \"Sons\"", false);
		// Flushing puts the written script into the StringWriter before it is read; only the first
		// output line is compared, split on any line break.
		out.flush();
		// \x26 is the JavaScript escape of &, so the page writes value="O&#39;Brien &amp; &#34;Sons&#34;".
		assertEquals("document.write('<input name=\"NAME\" type=\"hidden\" value=\"O\\x26#39;Brien \\x26amp; \\x26#34;Sons\\x26#34;\">');",
				script.toString().split("\\R")[0]);
	}
}
