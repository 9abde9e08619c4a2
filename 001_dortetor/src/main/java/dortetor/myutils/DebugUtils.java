/*
 * Servlet debugging helpers: both DisplayParams overloads write the session attributes, request
 * attributes and request parameters as HTML lines, passing every name and value through escapeHtml
 * so that markup shows as text. stack2string turns an exception's stack trace into a framed
 * string. The two DisplayParams overloads have identical bodies and differ only in whether output
 * goes to a PrintWriter or a PrintStream.
 */
package dortetor.myutils;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DebugUtils {

	public static void DisplayParams(HttpServletRequest aRequest, PrintWriter out)
	{
		
		// getSession() with no argument creates a session when the request has none, so calling
		// this can start one.
		HttpSession session = aRequest.getSession();

		out.println("<br>Session<br>");
		out.println("=======================<br>");
		Enumeration<String> aAttributes = session.getAttributeNames();
		while (aAttributes.hasMoreElements())
		{
			String aAttribName = aAttributes.nextElement();
			// Each value is shown as its toString() text, which is then escaped before printing.
			String aAttribValue = session.getAttribute(aAttribName).toString();
			out.println("Attribute: " + escapeHtml(aAttribName) + " -> " + escapeHtml(aAttribValue) + "<br>");
		}
		out.println("=======================<br>");

		out.println("<br>Request - Attributes<br>");
		out.println("=======================<br>");
		Enumeration<String> aRequestAttributes = aRequest.getAttributeNames();
		while (aRequestAttributes.hasMoreElements())
		{
			String aAttribName = aRequestAttributes.nextElement();
			String aAttribValue = aRequest.getAttribute(aAttribName).toString();
			out.println("Attribute: " + escapeHtml(aAttribName) + " -> " + escapeHtml(aAttribValue) + "<br>");
		}
		out.println("=======================<br>");

		
		out.println("<br>Request - Parameters<br>");
		out.println("=======================<br>");
		Enumeration<String> aParameters = aRequest.getParameterNames();
		while (aParameters.hasMoreElements())
		{
			String aParamName = aParameters.nextElement();
			// getParameter gives only the first value of a multi-valued parameter, so any further
			// values are not listed.
			String aParamValue = aRequest.getParameter(aParamName);
			out.println("Parameter: " + escapeHtml(aParamName) + " -> " + escapeHtml(aParamValue) + "<br>");
		}
		out.println("=======================<br>");

	}
    
    //stack trace i kato string    
    public static String stack2string(Exception e) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // Printing into a PrintWriter over a StringWriter captures the full trace, causes
            // included, as text.
            e.printStackTrace(pw);
            // Dash lines ending in CRLF mark where the trace starts and ends.
            return "------\r\n" + sw.toString() + "------\r\n";
        } catch(Exception e2) {
            // Any failure while formatting yields this fixed marker instead of propagating.
            return "bad stack2string";
        }
    }
    
	/**
	 * Produces the same HTML as the PrintWriter overload, written to a PrintStream such as
	 * System.out.
	 */
	public static void DisplayParams(HttpServletRequest aRequest, PrintStream out)
	{
		HttpSession session = aRequest.getSession();

		out.println("<br>Session<br>");
		out.println("=======================<br>");
		Enumeration<String> aAttributes = session.getAttributeNames();
		while (aAttributes.hasMoreElements())
		{
			String aAttribName = aAttributes.nextElement();
			String aAttribValue = session.getAttribute(aAttribName).toString();
			out.println("Attribute: " + escapeHtml(aAttribName) + " -> " + escapeHtml(aAttribValue) + "<br>");
		}
		out.println("=======================<br>");

		out.println("<br>Request - Attributes<br>");
		out.println("=======================<br>");
		Enumeration<String> aRequestAttributes = aRequest.getAttributeNames();
		while (aRequestAttributes.hasMoreElements())
		{
			String aAttribName = aRequestAttributes.nextElement();
			String aAttribValue = aRequest.getAttribute(aAttribName).toString();
			out.println("Attribute: " + escapeHtml(aAttribName) + " -> " + escapeHtml(aAttribValue) + "<br>");
		}
		out.println("=======================<br>");

		
		out.println("<br>Request - Parameters<br>");
		out.println("=======================<br>");
		Enumeration<String> aParameters = aRequest.getParameterNames();
		while (aParameters.hasMoreElements())
		{
			String aParamName = aParameters.nextElement();
			String aParamValue = aRequest.getParameter(aParamName);
			out.println("Parameter: " + escapeHtml(aParamName) + " -> " + escapeHtml(aParamValue) + "<br>");
		}
		out.println("=======================<br>");

	}

	// escapes HTML special characters so that values are shown as text
	public static String escapeHtml(String aValue)
	{
		// Null comes back as null, not as an empty string.
		if (aValue == null)
		{
			return null;
		}
		// Sized to the input; entities only make it grow. Example: a<b&c becomes a&lt;b&amp;c.
		StringBuilder aRes = new StringBuilder(aValue.length());
		for (int i = 0; i < aValue.length(); i++)
		{
			char c = aValue.charAt(i);
			// Only these five characters are replaced with entities; every other character,
			// non-ASCII included, is copied unchanged, so "x" becomes &quot;x&quot;.
			switch (c)
			{
				case '<': aRes.append("&lt;"); break;
				case '>': aRes.append("&gt;"); break;
				case '&': aRes.append("&amp;"); break;
				case '"': aRes.append("&quot;"); break;
				case '\'': aRes.append("&#39;"); break;
				default: aRes.append(c);
			}
		}
		return aRes.toString();
	}

}
