package dortetor.myutils;

import java.util.ArrayList;

import dortetor.HtmlUtils;
import dortetor.IConstants;

/**
 * Error boxes shown in place of a page.
 */
public class HTMLDialogs {

	private static String getDialog(String aCaption, String aMessageHtml, String aButtonHref) {
		return "<table class='edtDetailContent'>\n"
				+ "<tr><td class='edtDetailCaption' colspan='2'>"
				+ HtmlUtils.htmlEscape(aCaption.equals("") ? IConstants.ERROR_MSG_JSP_ERROR : aCaption) + "</td></tr>\n"
				+ "<tr><td><img src='" + IConstants.ERROR_MSG_ICO_URL + "' border='0'></td><td>" + aMessageHtml + "</td></tr>\n"
				+ (aButtonHref == null ? "" : "<tr><td colspan='2' class='htButton'><a id='aBtnOk' href=\"" + aButtonHref
						+ "\"><img src='" + IConstants.OK_BUTTON_ICO_URL + "' border='0'>&nbsp;&nbsp;OK&nbsp;</a></td></tr>\n")
				+ "</table>\n";
	}

	/**
	 * aMessage must already be HTML-escaped; OK goes to aBackUrl.
	 */
	public static String getError(String aCaption, String aMessage, String aBackUrl) {
		return getDialog(aCaption, aMessage, HtmlUtils.htmlEscape(aBackUrl));
	}

	/**
	 * One line per message; with aWithBackButton, OK goes back to the previous page.
	 */
	public static String getErrors(String aCaption, ArrayList<String> aErrors, boolean aWithBackButton) {
		StringBuilder sb = new StringBuilder();
		for (String aError : aErrors) {
			sb.append(HtmlUtils.htmlEscape(aError)).append("<br>\n");
		}
		return getDialog(aCaption, sb.toString(), aWithBackButton ? "javascript:history.back();" : null);
	}
}
