/*
 * Builds the HTML of the application's pages and parses the values those pages post back. The
 * check* methods pass posted text through parseNumber, checkRange or parseDate and throw an
 * Exception whose message is the user-facing error. Form controls are assembled from a few private
 * builders (labelTd, input, selectOpen, option), which keep the id and name of each control equal.
 * List grids come from a per-type NomView of SQL and links, paged and sorted through URL
 * parameters. The grid, order, payment and report methods read through a given Connection and
 * either return a string or print straight to a PrintWriter.
 */
package dortetor.myutils;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dortetor.HtmlUtils;
import dortetor.IConstants;
import dortetor.businessobjects.ActionRequest;
import dortetor.businessobjects.AppUserGroup;
import dortetor.businessobjects.ControlType;
import dortetor.businessobjects.DataObjectPropertyType;
import dortetor.businessobjects.Delivery;
import dortetor.businessobjects.DeliveryItem;
import dortetor.businessobjects.DeliveryPayments;
import dortetor.businessobjects.Measure;
import dortetor.businessobjects.NomFilter;
import dortetor.businessobjects.NomFilterField;
import dortetor.businessobjects.NomFilterType;
import dortetor.businessobjects.Order;
import dortetor.businessobjects.Report;
import dortetor.businessobjects.ReportParamControlDescriptor;
import dortetor.businessobjects.ReportParameter;
import dortetor.businessobjects.SortField;
import dortetor.controller.ArticleController;
import dortetor.controller.DBAdapter;
import dortetor.controller.DeliveryController;
import dortetor.controller.DeliveryPaymentsController;
import dortetor.controller.OrderController;
import dortetor.controller.ShelfCentralController;
import dortetor.data.DatabaseConnector;

/**
 * HTML building blocks of the pages (windows-1251 pages, tables styled by style1.css, relative URLs)
 * and the parsing of the values posted by them. The parsing helpers throw an Exception whose message
 * is shown after the field name; a limit of -1 means "no limit".
 */
public class ObjectHTMLUtils {

	// ---------------------------------------------------------------- parsing of posted values

	private static String fmtLimit(double d) {
		// Goes through String.valueOf, so the double's shortest decimal text is used rather than
		// its exact binary value. stripTrailingZeros plus toPlainString then drop useless zeros
		// without switching to exponent form: 100.0 prints as "100", not "1E+2", and 0.50 prints
		// as "0.5".
		return new BigDecimal(String.valueOf(d)).stripTrailingZeros().toPlainString();
	}

	/**
	 * -1 switches a bound off, so -1 can never serve as a real minimum or maximum. Both tests are
	 * inclusive: with aMax 5, a value of 5 passes and 5.01 fails. The int and float limits of the
	 * callers are widened to double before the comparison.
	 */
	private static void checkRange(double v, double aMin, double aMax) throws Exception {
		if ((aMin != -1) && (v < aMin))
			throw new Exception("Стойността не може да е по-малка от " + fmtLimit(aMin) + "!");
		if ((aMax != -1) && (v > aMax))
			throw new Exception("Стойността не може да е по-голяма от " + fmtLimit(aMax) + "!");
	}

	/** Parses a number written with '.' or ',' as decimal separator. */
	private static BigDecimal parseNumber(String aValue) throws Exception {
		// null and blank input both raise the no-value message before any number parsing is tried,
		// so a required field is reported as empty rather than as an invalid number.
		if ((aValue == null) || aValue.trim().equals(""))
			throw new Exception(IConstants.ERROR_NO_VALUE);
		try {
			// The value is trimmed and a comma becomes a dot, so "1,5" and " 1.5 " both give 1.5.
			// Text that uses both separators, such as "1.234,5", turns into "1.234.5" and is
			// rejected. BigDecimal also accepts a sign and exponent forms such as "1e3".
			return new BigDecimal(aValue.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			// NumberFormatException is rethrown as a plain Exception with a readable message, so
			// every check* caller catches a single type and shows its text.
			throw new Exception("Невалидно число!");
		}
	}

	public static int checkInt(String aValue, int aMin, int aMax) throws Exception {
		// Parsing through BigDecimal first means integers accept the same comma or dot forms as
		// the decimal parsers.
		BigDecimal d = parseNumber(aValue);
		int aRes;
		try {
			// intValueExact accepts only whole values that fit in an int. "3.0" gives 3, while
			// "3.5" and "3000000000" throw ArithmeticException, which is reported as an invalid
			// whole number.
			aRes = d.intValueExact();
		} catch (ArithmeticException e) {
			throw new Exception("Невалидно цяло число!");
		}
		// The range is checked on the converted int, after the exactness test.
		checkRange(aRes, aMin, aMax);
		return aRes;
	}

	public static float checkFloat(String aValue, float aMin, float aMax) throws Exception {
		// floatValue rounds to the nearest float, so digits beyond float precision are lost before
		// the range check. Values too large for a float become infinity, which fails only when an
		// upper bound is set.
		float aRes = parseNumber(aValue).floatValue();
		checkRange(aRes, aMin, aMax);
		return aRes;
	}

	public static double checkDouble(String aValue, double aMin, double aMax) throws Exception {
		// Works like checkFloat but keeps double precision.
		double aRes = parseNumber(aValue).doubleValue();
		checkRange(aRes, aMin, aMax);
		return aRes;
	}

	public static BigDecimal checkBigDecimal(String aValue, float aMin, float aMax) throws Exception {
		// The BigDecimal is returned unrounded and keeps the scale as typed ("2,50" gives 2.50).
		// Only the range test works on a double approximation of it.
		BigDecimal aRes = parseNumber(aValue);
		checkRange(aRes.doubleValue(), aMin, aMax);
		return aRes;
	}

	/** Length check; null is taken as "". */
	public static String checkString(String aValue, int aMinLen, int aMaxLen) throws Exception {
		// The length is counted in UTF-16 chars of the untrimmed text, so leading and trailing
		// spaces count. A minimum of 1 therefore accepts a single space; checkStringSp is the
		// variant that trims first.
		String aRes = DBAdapter.checkString(aValue);
		if ((aMinLen != -1) && (aRes.length() < aMinLen))
			throw new Exception("Текстът трябва да е поне " + aMinLen + " символа!");
		if ((aMaxLen != -1) && (aRes.length() > aMaxLen))
			throw new Exception("Текстът не може да е по-дълъг от " + aMaxLen + " символа!");
		return aRes;
	}

	/** Like checkString, on the value without surrounding spaces. */
	public static String checkStringSp(String aValue, int aMinLen, int aMaxLen) throws Exception {
		// Trimming happens before the length test and the trimmed text is what gets returned. With
		// a minimum of 3, "  ab  " fails as "ab".
		return checkString(DBAdapter.checkString(aValue).trim(), aMinLen, aMaxLen);
	}

	private static Date parseDate(String aValue, String aRegex, String aPattern, String aError) throws Exception {
		// The value is trimmed first, so spaces around a date typed into a box do not make it
		// invalid.
		String aTrimmedValue = DBAdapter.checkString(aValue).trim();
		// matches() must cover the whole string. This shape check is needed because
		// SimpleDateFormat.parse stops after a valid prefix and would accept text that trails
		// behind a date.
		if (!aTrimmedValue.matches(aRegex))
			throw new Exception(aError);
		SimpleDateFormat f = new SimpleDateFormat(aPattern);
		// Strict parsing rejects values that pass the regex but are impossible, such as day 31 of
		// February or month 13. Lenient parsing would roll these over into the next month or year.
		f.setLenient(false);
		try {
			return f.parse(aTrimmedValue);
		} catch (Exception e) {
			// Any parse failure, ParseException included, is reported with the same caller-given
			// message as a wrong shape.
			throw new Exception(aError);
		}
	}

	/** Date as dd.MM.yyyy (the limits are not used by any caller: all pass -1). */
	public static Date checkDate(String aValue, int aMin, int aMax) throws Exception {
		// The regex allows one or two digits for the day and month and exactly four for the year.
		// SHORT_DATE_FORMAT_STR must parse every text of that shape, or valid-looking input is
		// reported as invalid.
		return parseDate(aValue, "\\d{1,2}\\.\\d{1,2}\\.\\d{4}", IConstants.SHORT_DATE_FORMAT_STR, "Невалидна дата (дд.мм.гггг)!");
	}

	/** Month and year as MM.yy, e.g. a parcel's expiry date (limits as in checkDate). */
	public static Date checkMonthYearDate(String aValue, int aMin, int aMax) throws Exception {
		// The regex requires exactly two year digits, so the pattern in MONTH_YEAR_DATE_FORMAT_STR
		// must use a two-digit year for the shape check and the parse to agree.
		return parseDate(aValue, "\\d{1,2}\\.\\d{2}", IConstants.MONTH_YEAR_DATE_FORMAT_STR, "Невалидна дата (мм.гг)!");
	}

	// ---------------------------------------------------------------- formatting

	public static String getFormattedDate(Date aDate, String aPattern) {
		// A null date gives "", so pages can print unset dates directly. A new SimpleDateFormat is
		// made on each call because instances of that class are not thread-safe.
		return (aDate == null) ? "" : new SimpleDateFormat(aPattern).format(aDate);
	}

	/** "%9.2f" with '.' as decimal separator (the values are parsed back, e.g. by AxpCentralEnvVariables). */
	public static String getFormattedDouble(double aValue) {
		// The width of 9 pads on the left with spaces: 3.5 gives "     3.50". Callers that need
		// the bare number trim it, as cellValue does. Locale.US keeps '.' as the decimal separator
		// whatever the server's default locale is.
		return String.format(Locale.US, "%9.2f", aValue);
	}

	public static String getFormattedFloat(float aValue) {
		// The float is boxed and printed with the same "%9.2f" as doubles, rounding half up to two
		// places. 0.1f therefore prints as "     0.10".
		return String.format(Locale.US, "%9.2f", aValue);
	}

	/** The "no date" value: day 0 of the pharmacy programs (30.12.1899). */
	public static Date getNullDate() {
		// A new Date is built on each call because Date is mutable. Its time is midnight in the
		// JVM's default time zone, so comparisons against it depend on that zone.
		return new GregorianCalendar(1899, Calendar.DECEMBER, 30).getTime();
	}

	private static String esc(String s) {
		// Short alias used for every escaped label, value and option text in this class.
		return HtmlUtils.htmlEscape(s);
	}

	/** Text as a JavaScript string literal. */
	private static String js(String s) {
		// The backslash is escaped first, so the backslashes added by the later replacements are
		// not doubled again. Quotes, CR and LF become escape sequences, and '<' becomes \x3c,
		// which JavaScript reads back as '<' while no '<' appears in the page text. The result is
		// wrapped in double quotes.
		return "\"" + DBAdapter.checkString(s).replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r")
				.replace("\n", "\\n").replace("<", "\\x3c") + "\"";
	}

	private static String script(String aFile) {
		// The path is relative to the page, so pages that use these scripts must be served from
		// the directory that contains my_js.
		return "<script type=\"text/javascript\" src=\"my_js/" + aFile + "\"></script>\n";
	}

	private static void close(ResultSet rs) {
		// Close errors are printed and swallowed, so callers can use close in a finally block
		// without a try of their own. A null ResultSet is accepted and ignored.
		try {
			if (rs != null)
				rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------- edit form controls

	public static String getHorizontalMarginHTML(int aHeight, int aColspan) {
		// Empty spacer row; aColspan must equal the number of columns of the surrounding table, or
		// the row breaks the layout.
		return "<tr><td colspan='" + aColspan + "' style='height: " + aHeight + "px'></td></tr>\n";
	}

	public static String getTitleRowHTML(String aCaption) {
		// aCaption goes in as HTML without escaping; getReportParamControlsHTML escapes the report
		// name before passing it in.
		return "<tr><td class=\"edtDetailCaption\">" + aCaption + "</td></tr>\n";
	}

	public static String getButtonTdHTML(String aCaption, String aHref, String aImage, int aWidth, int aHeight) {
		// Delegates with an empty id, which leaves the id attribute out.
		return getButtonTdHTML(aCaption, aHref, aImage, aWidth, aHeight, "");
	}

	/** Width/height 0 keep the image's own size. */
	public static String getButtonTdHTML(String aCaption, String aHref, String aImage, int aWidth, int aHeight, String aId) {
		// aCaption, aHref and aImage are inserted without escaping, so captions may carry entities
		// such as &nbsp; and hrefs may be javascript: URLs. An empty aId leaves the id attribute
		// out; non-positive sizes leave the width and height attributes out.
		return "<td class='htButton'><a" + (aId.equals("") ? "" : " id='" + aId + "'") + " href=\"" + aHref + "\">"
				+ "<img src='" + aImage + "' border='0'" + (aWidth > 0 ? " width='" + aWidth + "'" : "")
				+ (aHeight > 0 ? " height='" + aHeight + "'" : "") + ">&nbsp;&nbsp;" + aCaption + "</a></td>\n";
	}

	private static String labelTd(String aLabel, String aLabelId) {
		// A null aLabelId leaves the id attribute out; the label text itself is escaped.
		return "<td class='ctrlLabelStyle'" + ((aLabelId == null) ? "" : " id='" + aLabelId + "'") + ">" + esc(aLabel) + "</td>\n";
	}

	private static String input(String aType, String aValue, String aName, int aWidth, String aOnBlur, boolean aEnabled, boolean aVisible) {
		// id and name are both aName, so scripts find the box with getElementById and the form
		// posts it under the same key. Only the value is escaped, inside double quotes; aName and
		// aOnBlur go in as given. A null or empty aOnBlur leaves the attribute out, and a hidden
		// box gets display: none after its width.
		return "<input type='" + aType + "' id='" + aName + "' name='" + aName + "' value=\"" + esc(aValue) + "\""
				+ " style='width: " + aWidth + "px" + (aVisible ? "" : "; display: none") + "'"
				+ ((aOnBlur == null || aOnBlur.equals("")) ? "" : " onBlur=\"" + aOnBlur + "\"")
				+ (aEnabled ? "" : " disabled") + ">";
	}

	/** Label and text box cells; a disabled box is not posted, a hidden one keeps its label hidden too. */
	public static String getInputTextField(String aLabel, String aValue, String aName, int aWidth, String aOnBlur,
			boolean aEnabled, boolean aVisible) {
		// Delegates with a null label id, so the label cell gets no id.
		return getInputTextField(aLabel, aValue, aName, aWidth, aOnBlur, aEnabled, aVisible, null);
	}

	private static String getInputTextField(String aLabel, String aValue, String aName, int aWidth, String aOnBlur,
			boolean aEnabled, boolean aVisible, String aLabelId) {
		// The label is hidden by rewriting the opening "<td " of the labelTd output, which relies
		// on that output starting with "<td ". When aVisible is true the replace changes nothing.
		return labelTd(aLabel, aLabelId).replace("<td ", aVisible ? "<td " : "<td style='display: none' ")
				+ "<td class='ctrlDataStyle'>" + input("text", aValue, aName, aWidth, aOnBlur, aEnabled, aVisible) + "</td>\n";
	}

	public static String getInputTextFieldRow(String aLabel, String aValue, String aName, int aWidth, String aOnBlur,
			boolean aEnabled, boolean aVisible) {
		// Wraps the two cells of the label and box in one table row.
		return "<tr>\n" + getInputTextField(aLabel, aValue, aName, aWidth, aOnBlur, aEnabled, aVisible) + "</tr>\n";
	}

	/** aLabelId lets scripts show/hide the label together with the box. */
	public static String getInputTextFieldRow(String aLabel, String aValue, String aName, int aWidth, String aOnBlur,
			boolean aEnabled, boolean aVisible, String aLabelId) {
		// Same row as above, but the label cell carries aLabelId.
		return "<tr>\n" + getInputTextField(aLabel, aValue, aName, aWidth, aOnBlur, aEnabled, aVisible, aLabelId) + "</tr>\n";
	}

	public static String getInputTextFieldAfterTextRow(String aLabel, String aValue, String aName, int aWidth,
			String aAfterText, String aOnBlur) {
		// aAfterText follows the box in the same cell, escaped; the box here is always enabled and
		// visible.
		return "<tr>\n" + labelTd(aLabel, null) + "<td class='ctrlDataStyle'>"
				+ input("text", aValue, aName, aWidth, aOnBlur, true, true) + "&nbsp;" + esc(aAfterText) + "</td>\n</tr>\n";
	}

	/** Label and text box followed by another control (e.g. a measure select); no row. */
	public static String getInputTextFieldAfterCtrl(String aLabel, String aValue, String aName, int aWidth,
			String aCtrlHTML, String aOnBlur) {
		// aCtrlHTML is appended unescaped after the box, so it can be a complete select such as
		// the output of getSelectControl with aWithLabel false.
		return labelTd(aLabel, null) + "<td class='ctrlDataStyle'>"
				+ input("text", aValue, aName, aWidth, aOnBlur, true, true) + "&nbsp;" + aCtrlHTML + "</td>\n";
	}

	public static String getInputPasswordFieldRow(String aLabel, String aValue, String aName, int aWidth, String aOnBlur) {
		// Built by the same input helper as the text boxes, so a prefilled aValue lands escaped in
		// the value attribute.
		return "<tr>\n" + labelTd(aLabel, null) + "<td class='ctrlDataStyle'>"
				+ input("password", aValue, aName, aWidth, aOnBlur, true, true) + "</td>\n</tr>\n";
	}

	public static String getInputHiddenField(String aName, String aValue) {
		// id and name are equal here too, which lets scripts such as the check box's onClick find
		// the field by id and still have it posted.
		return "<input type='hidden' id='" + aName + "' name='" + aName + "' value=\"" + esc(aValue) + "\">\n";
	}

	/**
	 * Check box without a name (an unchecked box is not posted): a click copies its state as 1/0 into
	 * the hidden field "<id>Param" when the page has one.
	 */
	public static String getInputCheckBox(String aLabel, boolean aChecked, boolean aLabelBefore, String aId, boolean aOwnTd) {
		// Delegates with no extra onClick code.
		return getInputCheckBox(aLabel, aChecked, aLabelBefore, aId, aOwnTd, "");
	}

	private static String getInputCheckBox(String aLabel, boolean aChecked, boolean aLabelBefore, String aId,
			boolean aOwnTd, String aOnClick) {
		// The inline onClick looks for an element with id "<id>Param", sets it to 1 or 0 when it
		// exists, and then runs aOnClick. aOnClick is spliced into the same attribute, so it must
		// be plain statements with no "javascript:" prefix. The hidden field's initial value is
		// not written here; the page sets it.
		String aBox = "<input type='checkbox' id='" + aId + "'" + (aChecked ? " checked" : "")
				+ " onClick=\"var p = document.getElementById(this.id + 'Param'); if (p) p.value = this.checked ? 1 : 0; "
				+ aOnClick + "\">";
		// The label is escaped and placed before or after the box with a non-breaking space
		// between them.
		String aRes = aLabelBefore ? esc(aLabel) + "&nbsp;" + aBox : aBox + "&nbsp;" + esc(aLabel);
		// When aOwnTd is set the result is wrapped in its own label-styled cell; otherwise the
		// caller supplies the cell.
		return aOwnTd ? "<td class='ctrlLabelStyle'>" + aRes + "</td>\n" : aRes;
	}

	public static String getInputCheckBoxRow(String aLabel, boolean aChecked, boolean aLabelBefore, String aId) {
		// The label goes in the label column and the box gets an empty label, so only the "&nbsp;"
		// separator sits beside the box in the data cell.
		return "<tr>\n" + labelTd(aLabel, null) + "<td class='ctrlDataStyle'>"
				+ getInputCheckBox("", aChecked, aLabelBefore, aId, false) + "</td>\n</tr>\n";
	}

	public static String getInputCheckBoxRightRow(String aLabel, boolean aChecked, boolean aLabelBefore, String aId) {
		// Delegates with no extra onClick code.
		return getInputCheckBoxRightRow(aLabel, aChecked, aLabelBefore, aId, "");
	}

	/** Check box with its label in the right-hand (data) column. */
	public static String getInputCheckBoxRightRow(String aLabel, boolean aChecked, boolean aLabelBefore, String aId,
			String aOnClick) {
		// The leading empty cell keeps the box in the data column of two-column forms.
		// "javascript:" is stripped from aOnClick because the code ends up inside an onClick
		// attribute, not an href.
		return "<tr>\n<td></td>\n<td class='ctrlLabelStyle'>"
				+ getInputCheckBox(aLabel, aChecked, aLabelBefore, aId, false, aOnClick.replace("javascript:", ""))
				+ "</td>\n</tr>\n";
	}

	/** onBlur code that checks the box's value with dataCheck.js; callers may append more code. */
	public static String getOnBlurDataValidationHandler(DataObjectPropertyType aType, boolean aRequired, int aMin, int aMax) {
		// The enum constant's name() is passed as a quoted string, so dataCheck.js must know the
		// same names. For example, aRequired true, aMin 0 and aMax -1 give "checkFieldData(this,
		// '<NAME>', true, 0, -1);". The trailing ';' lets callers append further statements.
		return "checkFieldData(this, '" + aType.name() + "', " + aRequired + ", " + aMin + ", " + aMax + ");";
	}

	private static String selectOpen(String aName, int aSize, int aWidth, String aOnChange) {
		// id and name are both aName, and a null or empty aOnChange leaves the attribute out.
		// aSize 1 gives a drop-down list; larger values give a list box of that many rows.
		return "<select id='" + aName + "' name='" + aName + "' size='" + aSize + "' style='width: " + aWidth + "px'"
				+ ((aOnChange == null || aOnChange.equals("")) ? "" : " onChange=\"" + aOnChange + "\"") + ">\n";
	}

	private static String option(String aKey, String aText, boolean aSelected) {
		// Key and text are both escaped, and the key is double-quoted, so keys may contain single
		// quotes.
		return "<option value=\"" + esc(aKey) + "\"" + (aSelected ? " selected" : "") + ">" + esc(aText) + "</option>\n";
	}

	/**
	 * The ResultSet is always closed here, in the finally block, so callers must not read it again
	 * afterwards. A null ResultSet gives no options.
	 */
	private static String options(String aSelKey, ResultSet rs, String aKeyField, String aTextField) {
		StringBuilder sb = new StringBuilder();
		try {
			while ((rs != null) && rs.next()) {
				String aKey = rs.getString(aKeyField);
				// The selected option is found by comparing key strings, so aSelKey must use the
				// same text form as rs.getString ("5", not "05"). String.valueOf turns a null key
				// into "null" for the comparison, so such a row is never selected by an ordinary
				// key.
				sb.append(option(aKey, rs.getString(aTextField), String.valueOf(aKey).equals(aSelKey)));
			}
		} catch (SQLException e) {
			// An SQLException ends the list early; the options read so far are still returned.
			e.printStackTrace();
		} finally {
			close(rs);
		}
		return sb.toString();
	}

	private static String options(String aSelKey, ArrayList<Measure> aMeasures, ArrayList<String> aNames) {
		StringBuilder sb = new StringBuilder();
		// aMeasures and aNames are parallel lists: aNames.get(i) labels aMeasures.get(i). If
		// aNames is shorter, get throws IndexOutOfBoundsException.
		for (int i = 0; i < aMeasures.size(); i++) {
			// The measure's ID, as text, is the option value and the value compared with aSelKey.
			String aKey = String.valueOf(aMeasures.get(i).getID());
			sb.append(option(aKey, aNames.get(i), aKey.equals(aSelKey)));
		}
		return sb.toString();
	}

	private static String withLabel(String aLabel, String aSelect, boolean aWithLabel) {
		// With aWithLabel the select is put in a data cell beside a label cell; without it the
		// bare select is returned for the caller to place.
		return aWithLabel ? labelTd(aLabel, null) + "<td class='ctrlDataStyle'>" + aSelect + "</td>\n" : aSelect;
	}

	/** Select filled from a ResultSet (closed afterwards); aWithLabel adds the label cell and a data cell. */
	public static String getSelectControl(String aLabel, String aSelKey, String aName, ResultSet rs, String aKeyField,
			String aTextField, int aSize, int aWidth, boolean aWithLabel) {
		// This variant has no onChange handler.
		return withLabel(aLabel, selectOpen(aName, aSize, aWidth, "") + options(aSelKey, rs, aKeyField, aTextField)
				+ "</select>", aWithLabel);
	}

	/** Select of an article's measures (ids) with their names; the field names are not needed. */
	public static String getSelectControl(String aLabel, String aSelKey, String aName, ArrayList<Measure> aMeasures,
			ArrayList<String> aNames, String aKeyField, String aTextField, int aSize, int aWidth, boolean aWithLabel) {
		// Delegates with an empty onChange.
		return getSelectControl(aLabel, aSelKey, aName, aMeasures, aNames, aKeyField, aTextField, aSize, aWidth, aWithLabel, "");
	}

	public static String getSelectControl(String aLabel, String aSelKey, String aName, ArrayList<Measure> aMeasures,
			ArrayList<String> aNames, String aKeyField, String aTextField, int aSize, int aWidth, boolean aWithLabel,
			String aOnChange) {
		// aKeyField and aTextField are not passed on, because measures supply their own IDs and
		// aNames supplies the texts.
		return withLabel(aLabel, selectOpen(aName, aSize, aWidth, aOnChange) + options(aSelKey, aMeasures, aNames)
				+ "</select>", aWithLabel);
	}

	public static String getSelectControlRow(String aLabel, String aSelKey, String aName, ResultSet rs, String aKeyField,
			String aTextField, int aSize, int aWidth) {
		// Delegates with an empty onChange.
		return getSelectControlRow(aLabel, aSelKey, aName, rs, aKeyField, aTextField, aSize, aWidth, "");
	}

	public static String getSelectControlRow(String aLabel, String aSelKey, String aName, ResultSet rs, String aKeyField,
			String aTextField, int aSize, int aWidth, String aOnChange) {
		// Always adds the label cell and wraps both cells in a row.
		return "<tr>\n" + withLabel(aLabel, selectOpen(aName, aSize, aWidth, aOnChange)
				+ options(aSelKey, rs, aKeyField, aTextField) + "</select>", true) + "</tr>\n";
	}

	public static String getSelectControlRow(String aLabel, String aSelKey, String aName, ArrayList<Measure> aMeasures,
			ArrayList<String> aNames, String aKeyField, String aTextField, int aSize, int aWidth) {
		// Row form of the measure select, always with the label cell.
		return "<tr>\n" + getSelectControl(aLabel, aSelKey, aName, aMeasures, aNames, aKeyField, aTextField, aSize, aWidth, true)
				+ "</tr>\n";
	}

	/** Select row with an extra first option aInsKey/aInsText (e.g. "0 - not an opiate"). */
	public static String getSelectControlRowInsLine(String aLabel, String aSelKey, String aName, String aInsKey,
			String aInsText, ResultSet rs, String aKeyField, String aTextField, int aSize, int aWidth) {
		// The extra option comes before the query's rows and is selected when aInsKey equals
		// aSelKey. If a query row has the same key, both options carry "selected".
		return "<tr>\n" + withLabel(aLabel, selectOpen(aName, aSize, aWidth, "") + option(aInsKey, aInsText, aInsKey.equals(aSelKey))
				+ options(aSelKey, rs, aKeyField, aTextField) + "</select>", true) + "</tr>\n";
	}

	/** aValue is put in as given (callers escape it). */
	public static String getTextArea(String aName, String aValue, int aRows, int aCols) {
		// Unlike the input boxes, the text goes between the tags unescaped; a caller's value that
		// contains "</textarea>" would end the element early.
		return "<textarea id='" + aName + "' name='" + aName + "' rows='" + aRows + "' cols='" + aCols + "'>"
				+ DBAdapter.checkString(aValue) + "</textarea>";
	}

	public static String getHTMLLabelRow(String aLabel) {
		// The label spans both columns of a label/data form and is escaped and shown in bold.
		return "<tr><td colspan='2' class='ctrlLabelStyle'><b>" + esc(aLabel) + "</b></td></tr>\n";
	}

	public static String getRadioButtonGroupHTML(String[] aLabels, String aName, String[] aValues, String aSelValue,
			boolean aVertical) {
		StringBuilder sb = new StringBuilder();
		// aValues must be at least as long as aLabels, or the lookup throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < aLabels.length; i++) {
			// ids run aName0, aName1, and so on, so each button can be addressed, while the shared
			// name makes the buttons exclusive and posts the chosen value. A null aSelValue checks
			// none; a duplicate value checks each matching button.
			sb.append("<input type='radio' id='" + aName + i + "' name='" + aName + "' value=\"" + esc(aValues[i]) + "\""
					+ (aValues[i].equals(aSelValue) ? " checked" : "") + ">&nbsp;" + esc(aLabels[i])
					+ (aVertical ? "<br>\n" : "&nbsp;&nbsp;\n"));
		}
		return sb.toString();
	}

	/** Label and a text (span aId) that scripts change. */
	public static String getLabeledTextRow(String aLabel, String aText, String aId, int aWidth) {
		// Delegates with plain text and no fixed height.
		return getLabeledTextRow(aLabel, aText, aId, aWidth, false, 0);
	}

	/** aBold shows the text in bold. */
	public static String getLabeledTextRow(String aLabel, String aText, String aId, int aWidth, boolean aBold) {
		// Delegates with no fixed height.
		return getLabeledTextRow(aLabel, aText, aId, aWidth, aBold, 0);
	}

	/** aHeight in px. */
	public static String getLabeledTextRow(String aLabel, String aText, String aId, int aWidth, int aHeight) {
		// Delegates with plain text.
		return getLabeledTextRow(aLabel, aText, aId, aWidth, false, aHeight);
	}

	private static String getLabeledTextRow(String aLabel, String aText, String aId, int aWidth, boolean aBold, int aHeight) {
		// The width is always set and the height only when positive. The escaped text sits inside
		// span aId, so scripts can replace it without touching the label.
		return "<tr>\n" + labelTd(aLabel, null) + "<td class='ctrlDataStyle' style='width: " + aWidth + "px"
				+ (aHeight > 0 ? "; height: " + aHeight + "px" : "") + "'><span id='" + aId + "'>" + (aBold ? "<b>" : "")
				+ esc(aText) + (aBold ? "</b>" : "") + "</span></td>\n</tr>\n";
	}

	public static String getGenericOpenTableHTML() {
		// Full-width layout table with no borders or spacing; close it with getCloseTableHTML.
		return "<table border='0' cellpadding='0' cellspacing='0' width='100%'>\n";
	}

	public static String getCloseTableHTML() {
		return "</table>\n";
	}

	// ---------------------------------------------------------------- info panels

	/** Captioned box; aCaption and aContentHTML are HTML. The third argument is "" at every caller and unused. */
	public static String getCategoryViewHTML(String aCaption, String aContentHTML, String aUnused, String aWidth) {
		// An empty aWidth leaves the width to the browser; other values, such as "100%" or "300",
		// are written as given.
		return "<table cellpadding='0' cellspacing='0'" + (aWidth.equals("") ? "" : " width='" + aWidth + "'") + ">\n"
				+ "<tr><td class='edtDetailCaption'>" + aCaption + "</td></tr>\n"
				+ "<tr><td class='edtDetailContent' style='padding: 5px'>" + aContentHTML + "</td></tr>\n</table>\n";
	}

	/** aValueHTML is HTML (callers escape it). */
	public static String getCategoryTableLabelInfoRow(String aLabel, String aValueHTML) {
		// nowrap keeps labels on one line. The value is inserted as HTML as given.
		return "<tr><td class='ctrlLabelStyle' nowrap>" + esc(aLabel) + "</td><td class='ctrlDataStyle'>" + aValueHTML
				+ "</td></tr>\n";
	}

	public static String getCategoryTableSeparatorRow() {
		// A one-pixel row with a grey bottom border, used to divide groups of info rows.
		return "<tr><td colspan='2' style='height: 1px; border-bottom: 1px solid #c0c0c0'></td></tr>\n";
	}

	/** Per-pharmacy state of a nomenclature change request (action_request_status rows). */
	public static String getActionRequestStatusInfoGrid(ActionRequest aActionRequest, Connection aConn) {
		StringBuilder sb = new StringBuilder("<table class='scrollGrid' border='1' cellpadding='2' cellspacing='0'>\n"
				+ "<tr class='rptTblHeader'><td>Аптека</td><td>Статус</td><td>Дата и час на промяна</td></tr>\n");
		// The left outer join keeps status rows whose pharmacy no longer exists; their name column
		// is then null. Rows are ordered by pharmacy name.
		try (PreparedStatement ps = aConn.prepareStatement("select p.name, ars.request_status, ars.modify_date "
				+ "from action_request_status ars left outer join pharmacy p on (p.id = ars.pharm_id) "
				+ "where (ars.action_request_id = ?) order by p.name")) {
			ps.setInt(1, aActionRequest.getID());
			// The ResultSet is not listed in the try-with-resources; closing the PreparedStatement
			// closes it too, as JDBC requires.
			ResultSet rs = ps.executeQuery();
			boolean aEven = false;
			while (rs.next()) {
				// aEven flips before it is used, so the first row gets rptRE, the second rptRO,
				// and so on alternately.
				aEven = !aEven;
				// A request_status of 0 shows the waiting text; any other value shows the
				// processed text. The timestamp is formatted with DATE_FORMAT_STR, and a null
				// timestamp gives an empty cell.
				sb.append("<tr class='" + (aEven ? "rptRE" : "rptRO") + "'><td>" + esc(rs.getString(1)) + "</td><td>"
						+ (rs.getInt(2) == 0 ? "Чака обработка" : "Обработена") + "</td><td>"
						+ getFormattedDate(rs.getTimestamp(3), IConstants.DATE_FORMAT_STR) + "</td></tr>\n");
			}
		} catch (SQLException e) {
			// On an SQL error the rows read so far are kept and the table is still closed below,
			// so the page markup stays balanced.
			e.printStackTrace();
		}
		return sb.append("</table>\n").toString();
	}

	public static String getAppUserGroupButtonHtml(AppUserGroup aGroup, boolean aSelected, String aOnClick) {
		// The group's comment becomes the row's tooltip. aOnClick is placed after "javascript:"
		// and followed by ';', so it must be an expression or call, not a full statement list with
		// its own prefix.
		return "<table cellpadding='2' cellspacing='0' width='160px'><tr class='" + (aSelected ? "edtActTab" : "edtInactTab")
				+ "' title=\"" + esc(aGroup.getComment()) + "\"><td class='htButton'><a href=\"javascript:" + aOnClick
				+ ";\"><img src='images/users-32x32.png' border='0' align='middle'>&nbsp;" + esc(aGroup.getName())
				+ "</a></td></tr></table>\n";
	}

	/** Defines setLeftNavFrmAction(formId, fieldId, value): sets the field and submits the form. */
	public static String getLeftNavJSHandler() {
		// The function takes element ids, not form names, and submits as soon as the value is set,
		// so the field must belong to the form aFrm.
		return "<script type=\"text/javascript\">\nfunction setLeftNavFrmAction(aFrm, aFld, aValue) {\n"
				+ "  document.getElementById(aFld).value = aValue;\n  document.getElementById(aFrm).submit();\n}\n</script>\n";
	}

	// ---------------------------------------------------------------- list grids

	/** A list: FROM part, key column, edit servlet + key parameter, columns (SQL expression, alias, caption). */
	private static class NomView {
		/**
		 * from is the FROM text (a table with joins or an aliased subquery), key is the SQL
		 * expression of the row id, editUrl and keyParam build the edit links, and listUrl is
		 * where the grid links back to.
		 */
		String from, key, editUrl, keyParam, listUrl;
		/**
		 * Each entry holds the SQL expression, the output alias used for sorting and for reading
		 * the cell, and the header caption, which is escaped when shown.
		 */
		String[][] cols;
		/**
		 * false hides the New button and the delete links; the edit link is still shown.
		 */
		boolean canEdit = true;

		NomView(String from, String key, String editUrl, String keyParam, String listUrl, String[][] cols) {
			this.from = from;
			this.key = key;
			this.editUrl = editUrl;
			this.keyParam = keyParam;
			this.listUrl = listUrl;
			this.cols = cols;
		}
	}

	private static NomView getNomView(NomFilterType aType) {
		// A fresh NomView is built on every call, so changing canEdit on one view does not affect
		// later calls.
		switch (aType) {
		case ARTICLE:
			// The first column of every view here is its id, and getNomViewHTML sorts by
			// cols[0][1] when no valid sort is given, so lists default to id order.
			return new NomView("article a left outer join article_nzok an on (an.id = a.id)", "a.id", "doEditArticle",
					"article_id", "doViewArticleNom", new String[][] { { "a.id", "id", "Код" },
							{ "a.cyr_name", "cyr_name", "Наименование" }, { "a.name", "name", "Наименование (лат.)" },
							{ "an.nzok_code", "nzok_code", "НЗОК код" }, { "a.barcode1", "barcode1", "Баркод" } });
		case ARTICLE_GROUP:
			return new NomView("article_group ag", "ag.id", "doEditArticleGroup", "group_id", "doViewArticleGroupNom",
					new String[][] { { "ag.id", "id", "Код" }, { "ag.name", "name", "Наименование" },
							{ "ag.max_overrate", "max_overrate", "Макс. надценка" },
							{ "ag.ticket_group", "ticket_group", "Група кас. апарат" } });
		case SUPPLIER:
			return new NomView("supplier s", "s.id", "doEditSupplier", "supplier_id", "doViewSupplierNom",
					new String[][] { { "s.id", "id", "Код" }, { "s.name", "name", "Наименование" },
							{ "s.sticker", "sticker", "Стикер" }, { "s.address", "address", "Адрес" },
							{ "s.tel", "tel", "Телефон" }, { "s.bulstat", "bulstat", "ЕИК" } });
		case PRODUCER:
			return new NomView("producer p", "p.id", "doEditProducer", "producer_id", "doViewProducerNom",
					new String[][] { { "p.id", "id", "Код" }, { "p.name", "name", "Наименование" },
							{ "p.address", "address", "Адрес" }, { "p.tel", "tel", "Телефон" } });
		case MEASURE_NAME:
			return new NomView("measure_name mn", "mn.id", "doEditMeasureName", "measure_name_id", "doViewMeasureNameNom",
					new String[][] { { "mn.id", "id", "Код" }, { "mn.name", "name", "Наименование" },
							{ "mn.short_name", "short_name", "Съкращение" } });
		case PHARMACY:
			return new NomView("pharmacy ph", "ph.id", "doEditPharmacy", "pharmacy_id", "doViewPharmacyNom",
					new String[][] { { "ph.id", "id", "Код" }, { "ph.name", "name", "Наименование" },
							{ "ph.last_update_date", "last_update_date", "Последна актуализация" } });
		case APP_USERS:
			return new NomView("app_user_central auc", "auc.id", "doEditAppUser", "app_user_id", "doViewAppUserNom",
					new String[][] { { "auc.id", "id", "Код" }, { "auc.name", "name", "Име" },
							{ "auc.comment", "comment", "Коментар" } });
		case ORDER_LIST:
			// The supplier is joined so its name can be listed under the alias supplier_name.
			// Orders without a supplier still appear, with an empty cell.
			return new NomView("delivery_order_central doc left outer join supplier s on (s.id = doc.supplier_id)", "doc.id",
					"doEditOrder", "order_id", "doViewOrderList", new String[][] { { "doc.id", "id", "Код" },
							{ "doc.document_no", "document_no", "Номер" }, { "doc.document_date", "document_date", "Дата" },
							{ "s.name", "supplier_name", "Доставчик" } });
		case DELIVERY_LIST:
			return new NomView("delivery_central dc", "dc.id", "doEditDelivery", "delivery_id", "doViewDeliveryList",
					new String[][] { { "dc.id", "id", "Код" }, { "dc.document_no", "document_no", "Номер" } });
		case ACTION_REQUEST:
			// The derived table arv gives the action requests flat column names. nom_key is joined
			// to every nomenclature table, and the CASE takes the name only from the table that
			// matches the request's nomenclature, so matching keys in the other tables are
			// ignored. The sender and the user fall back to a fixed label when pharm_id is 0 or
			// user_id is 0 or below. Because the subquery already names its columns, each
			// expression equals its alias and the key is the bare column.
			NomView v = new NomView("(select ar.id as action_request_id, ar.action_date, n.display_name as nom_name, "
					+ "na.display_name as action_name, case when upper(n.name) = 'ARTICLE' then a.cyr_name "
					+ "when upper(n.name) = 'ARTICLE_GROUP' then ag.name when upper(n.name) = 'SUPPLIER' then s.name "
					+ "when upper(n.name) = 'PRODUCER' then p.name when upper(n.name) = 'MEASURE_NAME' then mn.name "
					+ "else '' end as nom_object_name, "
					+ "case when ar.pharm_id = 0 then 'Централ' else ph.name end as request_sender, "
					+ "case when ar.user_id <= 0 then 'Централ' else u.name end as request_user_name, ar.remark, "
					+ "case when ar.is_processed = 'T' then 'Приключена' else 'Обработка' end as status "
					+ "from action_request ar left outer join nomenclature n on (n.id = ar.nom_id) "
					+ "left outer join nom_action na on (na.id = ar.action_id) "
					+ "left outer join article a on (a.id = ar.nom_key) left outer join article_group ag on (ag.id = ar.nom_key) "
					+ "left outer join supplier s on (s.id = ar.nom_key) left outer join producer p on (p.id = ar.nom_key) "
					+ "left outer join measure_name mn on (mn.id = ar.nom_key) "
					+ "left outer join pharmacy ph on (ph.id = ar.pharm_id) "
					+ "left outer join app_user_central u on (u.id = ar.user_id)) arv", "action_request_id",
					"doEditActionRequest", "action_request_id", "doViewActionRequests",
					new String[][] { { "action_request_id", "action_request_id", "Код" },
							{ "action_date", "action_date", "Дата" }, { "nom_name", "nom_name", "Номенклатура" },
							{ "action_name", "action_name", "Действие" },
							{ "nom_object_name", "nom_object_name", "Наименование" },
							{ "request_sender", "request_sender", "Обект" },
							{ "request_user_name", "request_user_name", "Потребител" }, { "remark", "remark", "Забележка" },
							{ "status", "status", "Статус" } });
			// Requests are shown here but not created or deleted, so the New button and the delete
			// links are left out.
			v.canEdit = false;
			return v;
		default:
			// Types with no case get null; getNomViewRedirectURL handles that, while
			// getNomViewHTML expects a type that has a case.
			return null;
		}
	}

	/** List URL of a nomenclature type (menu_noms.jsp for the others). */
	public static String getNomViewRedirectURL(NomFilterType aType) {
		NomView v = getNomView(aType);
		// Types with no view send the user back to the nomenclature menu.
		return (v == null) ? "menu_noms.jsp" : v.listUrl;
	}

	/** Functions of the list grids' links (my_js/my_grid.js). */
	public static String getGridJSHandler() {
		// The edit, new and delete links of the grid call gridGo and gridDel, which come from this
		// script.
		return script("my_grid.js");
	}

	/** Valid "<column>srtd<0|1>" of the view (1 = descending), else null. */
	private static String[] parseSort(String aSort, String[][] aCols) {
		if (aSort != null) {
			// For example, "namesrtd1" gives i = 4, and "name" is matched case-insensitively
			// against the aliases, returning {"name", "1"}. The alias is taken from cols rather
			// than from the input, and the direction is "0" or "1", so only known aliases and
			// directions reach an ORDER BY. i > 0 rejects a bare "srtd0", and lastIndexOf copes
			// with an alias that itself contains "srtd".
			int i = aSort.lastIndexOf("srtd");
			if ((i > 0) && (aSort.endsWith("srtd0") || aSort.endsWith("srtd1"))) {
				for (String[] c : aCols)
					if (c[1].equalsIgnoreCase(aSort.substring(0, i)))
						return new String[] { c[1], aSort.substring(i + 4) };
			}
		}
		return null;
	}

	private static String pagerHTML(String aUrl, int aOffset, int aRows, int aCount) {
		// aUrl must end in '?' or '&' because "offset=" is appended straight to it. With aRows 20
		// and aCount 45, offset 0 shows "1 - 20" and a link to offset 20. Offset 40 shows "41 -
		// 45" with a link back to 20 and no next link. The previous link never goes below 0.
		StringBuilder sb = new StringBuilder("<table width='100%'><tr><td align='left'>");
		if (aOffset > 0)
			sb.append("<a href=\"" + aUrl + "offset=" + Math.max(0, aOffset - aRows) + "\">&lt;&lt; Предишни</a>");
		// An empty list shows "0 - 0" rather than "1 - 0".
		sb.append("</td><td align='center'>" + (aCount == 0 ? 0 : aOffset + 1) + " - " + Math.min(aCount, aOffset + aRows)
				+ " от " + aCount + "</td><td align='right'>");
		if (aOffset + aRows < aCount)
			sb.append("<a href=\"" + aUrl + "offset=" + (aOffset + aRows) + "\">Следващи &gt;&gt;</a>");
		return sb.append("</td></tr></table>\n").toString();
	}

	private static String headerCell(String aUrl, String aSortParam, String[] aCol, String[] aSort) {
		// Clicking the column that is sorted ascending asks for descending (srtd1). Any other
		// click, including on a column sorted descending, asks for ascending, so repeated clicks
		// toggle the order. The arrow image appears only on the current column.
		boolean aCur = (aSort != null) && aSort[0].equals(aCol[1]);
		boolean aDesc = aCur && aSort[1].equals("1");
		return "<td nowrap><a href=\"" + aUrl + aSortParam + "=" + aCol[1] + "srtd" + (aCur && !aDesc ? "1" : "0") + "\">"
				+ esc(aCol[2]) + "</a>" + (aCur ? "&nbsp;<img src='images/" + (aDesc ? "sort_desc1.gif" : "sort_asc1.gif")
						+ "' border='0'>" : "") + "</td>\n";
	}

	private static String cellValue(ResultSet rs, int i) throws SQLException {
		// Timestamp is tested before Date because it is a subclass of java.util.Date;
		// java.sql.Date values fall through to the short date format. Float, Double and BigDecimal
		// values become trimmed two-decimal text, so 3.456 gives "3.46". Integers and everything
		// else use toString, and SQL NULL gives "".
		Object o = rs.getObject(i);
		if (o instanceof java.sql.Timestamp)
			return getFormattedDate((Date) o, "dd.MM.yyyy HH:mm");
		if (o instanceof Date)
			return getFormattedDate((Date) o, IConstants.SHORT_DATE_FORMAT_STR);
		if ((o instanceof Double) || (o instanceof Float) || (o instanceof BigDecimal))
			return getFormattedDouble(((Number) o).doubleValue()).trim();
		return (o == null) ? "" : o.toString();
	}

	/** Paged list of a nomenclature (aWhereClause "" or starting with "where"). */
	public static String getNomViewHTML(int aOffset, int aRows, Connection aConn, String aWhereClause, NomFilterType aType,
			int aSelectedFilterCount, String aSortParam) {
		// Public entry for the plain lists: it passes the sort parameter and no extra link
		// parameter, and -1 as the delivery type.
		return getNomViewHTML(aOffset, aRows, aConn, aWhereClause, aType, aSelectedFilterCount, aSortParam, "", "", -1);
	}

	/** As above; aAddParamName=aAddParamValue is added to every link (e.g. the selected user group). */
	public static String getNomViewHTML(int aOffset, int aRows, Connection aConn, String aWhereClause, NomFilterType aType,
			int aSelectedFilterCount, String aAddParamName, String aAddParamValue) {
		// This variant has no sort; aAddParamName=aAddParamValue is added to every link instead.
		return getNomViewHTML(aOffset, aRows, aConn, aWhereClause, aType, aSelectedFilterCount, null, aAddParamName,
				aAddParamValue, -1);
	}

	/** Paged list of the deliveries of one type (deltypeid). */
	public static String getDocumentViewHTML(int aOffset, int aRows, Connection aConn, String aWhereClause,
			NomFilterType aType, int aSelectedFilterCount, int aDelTypeID) {
		// An empty where clause becomes "where (dc.del_type_id = 3)" for type 3; otherwise " and
		// (dc.del_type_id = 3)" is appended to the given clause, so a non-empty aWhereClause must
		// already begin with "where". The type is also passed as the link parameter deltypeid, so
		// paging, sorting and edit links keep it.
		String aWhere = aWhereClause.trim().equals("") ? "where (dc.del_type_id = " + aDelTypeID + ")"
				: aWhereClause + " and (dc.del_type_id = " + aDelTypeID + ")";
		return getNomViewHTML(aOffset, aRows, aConn, aWhere, aType, aSelectedFilterCount, null, "deltypeid",
				String.valueOf(aDelTypeID), aDelTypeID);
	}

	private static String getNomViewHTML(int aOffset, int aRows, Connection aConn, String aWhereClause, NomFilterType aType,
			int aSelectedFilterCount, String aSortParam, String aAddParamName, String aAddParamValue, int aDelTypeID) {
		// v is used without a null check, so aType must be one of the types that getNomView
		// handles.
		NomView v = getNomView(aType);
		// The extra parameter ends in '&' so more parameters can follow; for example, deltypeid 3
		// gives "deltypeid=3&".
		String aAdd = aAddParamName.equals("") ? "" : aAddParamName + "=" + aAddParamValue + "&";
		String aListUrl = v.listUrl + "?" + aAdd;
		String[] aSort = parseSort(aSortParam, v.cols);
		// The current sort is repeated in the pager links so that paging keeps the order. Header
		// links leave it out because each header sets its own sort.
		String aSortUrl = aSort == null ? "" : "sortfld=" + aSort[0] + "srtd" + aSort[1] + "&";
		boolean aIsDoc = (aType == NomFilterType.ORDER_LIST) || (aType == NomFilterType.DELIVERY_LIST);
		// Order and delivery edit links carry action_id=2; the New button below uses action_id=1
		// and the delete links use action_id=3.
		String aEditUrl = v.editUrl + "?" + aAdd + (aIsDoc ? "action_id=2&" : "");
		StringBuilder sb = new StringBuilder();
		int aCount = 0;
		try {
			// count(*) uses the same FROM and WHERE text as the page query, so the pager total
			// matches the rows shown. Any failure, including a null or non-numeric result, counts
			// as 0.
			aCount = Integer.parseInt(DatabaseConnector.getSQLValue("select count(*) from " + v.from + " " + aWhereClause, aConn));
		} catch (Exception e) {
			aCount = 0;
		}
		sb.append("<table class='scrollGrid' border='0' cellpadding='0' cellspacing='0'><tr><td>\n<table width='100%'><tr>");
		// The New link carries the current offset so the edit page can come back to the same page
		// of the list.
		if (v.canEdit)
			sb.append(getButtonTdHTML("Нов", "javascript:gridGo('" + v.editUrl + "?" + aAdd + "action_id=1&offset=" + aOffset
					+ "');", "images/nom_add.png", 0, 0, "aBtnNew"));
		// NomFilterController has no pharmacy, user, order or delivery filter
		if ((aType.compareTo(NomFilterType.PHARMACY) < 0) || (aType == NomFilterType.ACTION_REQUEST))
			sb.append(getButtonTdHTML("Търсене" + (aSelectedFilterCount > 0 ? " (" + aSelectedFilterCount + ")" : ""),
					"javascript:gridGo('doNomFilter?nom_type=" + aType.ordinal() + "');", "images/key_ico.png", 0, 0,
					"aBtnFilter"));
		sb.append("<td width='100%'></td></tr></table>\n</td></tr><tr><td>\n");
		sb.append("<table id='nomGrid' border='1' cellpadding='2' cellspacing='0' width='100%'>\n<tr class='rptTblHeader'>");
		// Header links keep the current offset and the extra parameter, and use "sortfld" as the
		// sort parameter name.
		for (String[] c : v.cols)
			sb.append(headerCell(aListUrl + "offset=" + aOffset + "&", "sortfld", c, aSort));
		sb.append("<td></td></tr>\n");
		// The key is selected first as grid_key, so the data columns start at index 2 in the loop
		// below.
		StringBuilder aSelect = new StringBuilder("select " + v.key + " as grid_key");
		for (String[] c : v.cols)
			aSelect.append(", " + c[0] + " as " + c[1]);
		// The ORDER BY takes the parsed alias or the first column's alias, never raw request text.
		// LIMIT and OFFSET are bound as parameters.
		aSelect.append(" from " + v.from + " " + aWhereClause + " order by "
				+ (aSort == null ? v.cols[0][1] : aSort[0] + (aSort[1].equals("1") ? " desc" : " asc")) + " limit ? offset ?");
		try (PreparedStatement ps = aConn.prepareStatement(aSelect.toString())) {
			ps.setInt(1, aRows);
			// A negative offset is clamped to 0 for the query, while the pager and the links still
			// get the raw aOffset.
			ps.setInt(2, Math.max(0, aOffset));
			ResultSet rs = ps.executeQuery();
			boolean aEven = false;
			while (rs.next()) {
				aEven = !aEven;
				// Edit and delete links carry the row key under keyParam and the current offset,
				// so the servlet can return to the same page.
				String aKeyArg = v.keyParam + "=" + rs.getString(1) + "&offset=" + aOffset;
				// Double-clicking a row opens the same edit link as the pencil icon.
				sb.append("<tr class='" + (aEven ? "rptRE" : "rptRO") + "' style='cursor: pointer' onDblClick=\"gridGo('"
						+ aEditUrl + aKeyArg + "');\">");
				for (int i = 0; i < v.cols.length; i++)
					sb.append("<td>" + esc(cellValue(rs, i + 2)) + "</td>");
				sb.append("<td nowrap><a href=\"javascript:gridGo('" + aEditUrl + aKeyArg + "');\"><img src='images/nom_edit.png' border='0' title='Редакция'></a>");
				// PharmacyServlet serves no delete
				if (v.canEdit && (aType != NomFilterType.DELIVERY_LIST) && (aType != NomFilterType.PHARMACY))
					sb.append("&nbsp;<a href=\"javascript:gridDel('" + v.editUrl + "?" + aAdd + "action_id=3&" + aKeyArg
							+ "');\"><img src='images/nom_delete.png' border='0' title='Изтриване'></a>");
				sb.append("</td></tr>\n");
			}
		} catch (SQLException e) {
			// A query error becomes one row spanning the data columns plus the action column, with
			// the escaped message, and the grid is still closed below.
			sb.append("<tr><td colspan='" + (v.cols.length + 1) + "'>" + esc(e.getMessage()) + "</td></tr>\n");
		}
		// The pager links combine the list URL, the extra parameter and the current sort.
		sb.append("</table>\n</td></tr><tr><td>\n" + pagerHTML(aListUrl + aSortUrl, aOffset, aRows, aCount)
				+ "</td></tr></table>\n");
		return sb.toString();
	}

	// ---------------------------------------------------------------- filter editor (doNomFilter)

	/** Functions of the filter editor: fltIns(field), fltDel(field), fltApply(). */
	public static String getFilterJSHandler() {
		// fltIns disables flt_del_name so that field is not posted at all, which lets the servlet
		// tell adding a field from the other posts. fltApply posts flt_del_name empty, and fltDel
		// posts the field name to remove. All three submit the same form, so the values typed so
		// far travel each time.
		return "<script type=\"text/javascript\">\n"
				+ "function fltIns(aFld) { var f = document.fltfrm; f.flt_ins_name.value = aFld; f.flt_del_name.disabled = true; f.submit(); }\n"
				+ "function fltDel(aFld) { var f = document.fltfrm; f.flt_del_name.value = aFld; f.submit(); }\n"
				+ "function fltApply() { var f = document.fltfrm; f.flt_del_name.value = ''; f.submit(); }\n</script>\n";
	}

	/** Form with the selected criteria (fldName<field> boxes); posting it with an empty flt_del_name applies the filter. */
	public static String getNomFilterSelectedFieldsHTML(NomFilter aNomFilter) {
		// nom_type carries the ordinal of the nomenclature type, so the servlet can rebuild the
		// filter; reordering the enum changes these numbers.
		StringBuilder sb = new StringBuilder("<form name='fltfrm' method='post' action='doNomFilter'>\n"
				+ getInputHiddenField("nom_type", String.valueOf(aNomFilter.getNomType().ordinal()))
				+ "<input type='hidden' name='flt_ins_name' value=''>\n<input type='hidden' name='flt_del_name' value=''>\n"
				+ "<table class='edtDetailContent' cellpadding='2' cellspacing='0'>\n");
		for (NomFilterField f : aNomFilter.getSelectedFilterFields()) {
			// Each criterion's box is posted as "fldName" plus the field name and is prefilled
			// with its current value, escaped.
			sb.append("<tr><td class='ctrlLabelStyle'>" + esc(f.getDisplayName()) + "</td><td class='ctrlDataStyle'>"
					+ "<input type='text' name='fldName" + f.getName() + "' value=\"" + esc(f.getPropertyData())
					+ "\" style='width: 200px'></td><td><a href=\"javascript:fltDel('" + f.getName()
					+ "');\"><img src='images/nom_delete.png' border='0' title='Премахни'></a></td></tr>\n");
		}
		// The cancel button is a plain GET with remove_filter=1, so it does not post the values
		// typed in the boxes.
		sb.append("</table>\n<table cellspacing='5px'><tr>"
				+ getButtonTdHTML("Търси", "javascript:fltApply();", "images/btnOK1.png", 0, 0, "aBtnOk")
				+ getButtonTdHTML("Без филтър", "doNomFilter?nom_type=" + aNomFilter.getNomType().ordinal() + "&remove_filter=1",
						"images/btnCancel1.png", 0, 0, "aBtnCancel")
				+ "</tr></table>\n</form>\n");
		return sb.toString();
	}

	/** Criteria that can still be added. */
	public static String getNomFilterAvailableFieldsHTML(NomFilter aNomFilter) {
		StringBuilder sb = new StringBuilder("<table class='edtDetailContent' cellpadding='2' cellspacing='0'>\n"
				+ "<tr><td class='edtDetailCaption'>Добави критерий</td></tr>\n");
		// Every filter field not already selected is offered, as a link that adds it through
		// fltIns.
		for (NomFilterField f : aNomFilter.getFilterFields()) {
			if (!aNomFilter.fieldSelected(f))
				sb.append("<tr><td class='ctrlDataStyle'><a href=\"javascript:fltIns('" + f.getName() + "');\">"
						+ esc(f.getDisplayName()) + "</a></td></tr>\n");
		}
		return sb.append("</table>\n").toString();
	}

	// ---------------------------------------------------------------- pickers and checked lists

	/**
	 * Check boxes "<name>Param" (radio buttons when not aMulti; a select when aMaxRows is 1) filled by
	 * aSql; aSelectedCsv lists the checked keys, -1 is the "all" entry added by aAddAll (a select also shows
	 * it when -1 is preselected, e.g. the order form's producer: -1 = no producer filter). aWidth -1 = auto.
	 */
	public static String getCheckedListBoxHTML(String aName, int aMaxRows, String aSelectedCsv, int aWidth, boolean aAddAll,
			boolean aMulti, Connection aConn, String aSql, String aKeyField, String aTextField) {
		// Spaces are removed before splitting, so "1, 2,3" gives ["1","2","3"]; an empty csv gives
		// [""].
		List<String> aSel = Arrays.asList(DBAdapter.checkString(aSelectedCsv).replace(" ", "").split(","));
		String aPName = aName + "Param";
		// The ResultSet is opened before the branch. The select branch closes it through options
		// and the list branch closes it in the finally block below.
		ResultSet rs = DatabaseConnector.openSQL(aSql, aConn);
		// For a single select only the first key of the csv is preselected. The "all" option is
		// added when aAddAll is set or when -1 is among the selected keys, so a stored -1 stays
		// visible and selected.
		if (aMaxRows == 1)
			return selectOpen(aPName, 1, aWidth > 0 ? aWidth : 250, "")
					+ (aAddAll || aSel.contains("-1") ? option("-1", "Всички", aSel.contains("-1")) : "")
					+ options(aSel.isEmpty() ? "" : aSel.get(0), rs, aKeyField, aTextField) + "</select>";
		// The height is 20 px per visible row, so aMaxRows 5 gives 100 px; the width is set only
		// when positive.
		StringBuilder sb = new StringBuilder("<div class='scrollGrid' style='overflow: auto; height: " + (aMaxRows * 20)
				+ "px" + (aWidth > 0 ? "; width: " + aWidth + "px" : "") + "'>\n");
		int i = 0;
		ArrayList<String[]> aItems = new ArrayList<String[]>();
		// The "all" entry goes first, so it gets the plain id "<name>Param".
		if (aAddAll)
			aItems.add(new String[] { "-1", "Всички" });
		try {
			// The rows are read into memory first, so the ResultSet can be closed before the HTML
			// is written.
			while ((rs != null) && rs.next())
				aItems.add(new String[] { rs.getString(aKeyField), rs.getString(aTextField) });
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(rs);
		}
		for (String[] it : aItems) {
			// The first input's id is "<name>Param" and later ones add their index, so the ids run
			// Param, Param1, Param2. All inputs share one name, so check boxes post every checked
			// key and radio buttons post one. The checked state compares each key string with the
			// csv list.
			sb.append("<input type='" + (aMulti ? "checkbox" : "radio") + "' id='" + aPName + (i == 0 ? "" : "" + i)
					+ "' name='" + aPName + "' value=\"" + esc(it[0]) + "\"" + (aSel.contains(it[0]) ? " checked" : "")
					+ ">&nbsp;" + esc(it[1]) + "<br>\n");
			i++;
		}
		return sb.append("</div>").toString();
	}

	/**
	 * Picker: box "<name>Param" with the id and a search box; typed text is posted as <name>SearchTxt
	 * to aServlet and the answer (getXxxAjaxResponseList) is shown as a list to pick from. aMinChars
	 * characters start a search; aOnChange runs when the id changes.
	 */
	public static String getNomSelectInputCtrlHTML(String aName, String aValue, int aWidth, String aServlet, String aCaption,
			int aMinChars, String aOnChange) {
		// The id box's onChange calls nomSelIdChanged with the picker name and then runs aOnChange
		// with "javascript:" removed. The search box has no name attribute, so only "<name>Param"
		// is posted with the form. The hidden "<name>List" div sits inside a relatively positioned
		// span, so it drops down under the boxes.
		return "<span style='position: relative'><input type='text' id='" + aName + "Param' name='" + aName + "Param' value=\"" + esc(aValue)
				+ "\" style='width: " + aWidth + "px' onChange=\"nomSelIdChanged('" + aName + "'); " + aOnChange.replace("javascript:", "") + "\">"
				+ "&nbsp;<input type='text' id='" + aName + "Search' value=\"" + esc(aCaption) + "\" style='width: 220px'"
				+ " autocomplete='off' onFocus='this.select();' onKeyUp=\"nomSelSearch('" + aName + "', '" + aServlet + "', "
				+ aMinChars + ");\">"
				+ "<div id='" + aName + "List' class='nomSelList' style='display: none; position: absolute; z-index: 10;"
				+ " background: white; border: 1px solid gray; max-height: 250px; overflow: auto'></div></span>";
	}

	/** Article code box "<name>Param" (the article is looked up by the page's own handler in aOnChange). */
	public static String getArtNomSelectInputCtrlHTML(String aName, String aValue, int aWidth, String aServlet,
			String aCaption, int aMinChars, String aOnChange) {
		// aOnChange is given to input() as the onBlur code, so the lookup runs when the box loses
		// focus. The "<name>Caption" span is added only for a non-empty caption.
		return input("text", aValue, aName + "Param", aWidth, aOnChange, true, true)
				+ (aCaption.equals("") ? "" : "&nbsp;<span id='" + aName + "Caption'>" + esc(aCaption) + "</span>");
	}

	/** Registers a picker: aAjaxKey names the getAjaxCmdKey that returns the name of a typed id. */
	public static String getNomSelectInputControlHandleScript(String aName, String aAjaxKey, String aServlet) {
		// window.nomSelCfg || {} lets several pickers on one page share one map; each call adds or
		// replaces the entry for aName. aAjaxKey and aServlet are placed inside single quotes
		// without escaping.
		return "<script type=\"text/javascript\">\nvar nomSelCfg = window.nomSelCfg || {};\nnomSelCfg['" + aName
				+ "'] = {key: '" + aAjaxKey + "', url: '" + aServlet + "'};\n</script>\n";
	}

	public static String getNomSelectExternalJS() {
		// ajax.js is loaded before nom_select.js, so the picker script comes after the request
		// helpers.
		return script("ajax.js") + script("nom_select.js");
	}

	/** Rows as a JavaScript array [[id, text, ...], ...] (read by nom_select.js). */
	private static String getAjaxList(Connection aConn, String aSql, String... aParams) {
		StringBuilder sb = new StringBuilder("[");
		// Parameters are bound as strings, in order, to the ? placeholders of aSql.
		try (PreparedStatement ps = aConn.prepareStatement(aSql)) {
			for (int i = 0; i < aParams.length; i++)
				ps.setString(i + 1, aParams[i]);
			ResultSet rs = ps.executeQuery();
			// Every selected column is written, so a query of id and name gives rows of two
			// strings and the article query gives three.
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				// sb starts as "[", so a length above 1 means a row is already written and a
				// separator is needed. Two rows give [["1", "A"],\n["2", "B"]].
				sb.append(sb.length() > 1 ? ",\n[" : "[");
				for (int i = 1; i <= n; i++)
					sb.append((i > 1 ? ", " : "") + js(rs.getString(i)));
				sb.append("]");
			}
		} catch (SQLException e) {
			// On an SQL error the rows read so far are returned, still closed with ']' so the
			// result stays a valid array.
			e.printStackTrace();
		}
		return sb.append("]").toString();
	}

	/** Articles whose name contains the text or whose code/barcode/NZOK code is the text. */
	public static String getArticleAjaxResponseList(String aText, Connection aConn) {
		// The text is trimmed once. The name is matched case-insensitively as a substring, while
		// the barcode, the NZOK code and the id must match exactly; casting the id to char lets
		// "12" match article 12. At most 50 rows are returned.
		String aTrimmedText = aText.trim();
		return getAjaxList(aConn, "select a.id, a.cyr_name, an.nzok_code from article a left outer join article_nzok an "
				+ "on (an.id = a.id) where (upper(a.cyr_name) like ?) or (a.barcode1 = ?) or (an.nzok_code = ?) "
				+ "or (cast(a.id as char) = ?) order by a.cyr_name limit 50", "%" + aTrimmedText.toUpperCase() + "%", aTrimmedText, aTrimmedText, aTrimmedText);
	}

	public static String getSupplierAjaxResponseList(String aText, Connection aConn) {
		// Case-insensitive substring search on the supplier name, limited to 50 rows and sorted by
		// name.
		return getAjaxList(aConn, "select s.id, s.name from supplier s where upper(s.name) like ? order by s.name limit 50",
				"%" + aText.trim().toUpperCase() + "%");
	}

	// ---------------------------------------------------------------- orders

	/** checkControls(), submOrdParam(n), changeArtFromSupplier(), changeBestDeliveryPrices() of the new order form. */
	public static String getDeliveryOrderParamJSHandler() {
		// dataCheck.js is loaded before order_params.js, so the order form's script comes after
		// the field checks.
		return script("dataCheck.js") + script("order_params.js");
	}

	/**
	 * Order grid: one row per article with the totals of all pharmacies (getOrderItemsViewSql(order, true)),
	 * sorted by aSort "<column>srtd<0|1>"; a click shows the per-pharmacy detail (my_js/order_grid.js).
	 */
	public static void getOrderEditableMasterDetailGridHTML(Order aOrder, PrintWriter out, String aSort) {
		// The aliases also serve as sort keys in the header links and as suffixes of the cell ids.
		String[][] aCols = { { "article_id", "article_id", "Код" }, { "article_nzok_code", "article_nzok_code", "НЗОК код" },
				{ "article_cyr_name", "article_cyr_name", "Наименование (кир.)" },
				{ "quantity_min_reserve", "quantity_min_reserve", "Мин. резерв" },
				{ "quantity_max_reserve", "quantity_max_reserve", "Макс. резерв" },
				{ "quantity_left", "quantity_left", "Нал. кол." }, { "quantity_sold", "quantity_sold", "Продадено" },
				{ "quantity_ordered", "quantity_ordered", "Поръчано" },
				{ "total_buy_price", "total_buy_price", "Пок. стойност" }, { "measure_name", "measure_name", "Мярка" } };
		// With no valid sort the grid is ordered by article id ascending.
		String[] aParsedSort = parseSort(aSort, aCols);
		if (aParsedSort == null)
			aParsedSort = new String[] { "article_id", "0" };
		out.println(script("ajax.js") + script("order_grid.js"));
		// The order id is exposed as the global ordId for the scripts included above.
		out.println("<script type=\"text/javascript\">var ordId = " + aOrder.getID() + ";</script>");
		out.println("<table><tr><td class='ctrlLabelStyle'>Заявка No. " + aOrder.getDocumentNo() + " / "
				+ getFormattedDate(aOrder.getDocumentDate(), IConstants.SHORT_DATE_FORMAT_STR) + "</td><td width='40px'></td>"
				+ "<td class='ctrlLabelStyle'>Добави стока:</td><td><span style='position: relative'><input type='text' "
				+ "id='artSelectFilter' style='width: 250px' autocomplete='off' onKeyUp='ordArtSearch(this);'>"
				+ "<div id='artSelectList' class='nomSelList' style='display: none; position: absolute; z-index: 10; "
				+ "background: white; border: 1px solid gray; max-height: 250px; overflow: auto'></div></span></td></tr></table>");
		out.println("<div class='scrollGrid' style='height: 350px; overflow: auto'>\n"
				+ "<table id='ordMasterGrid' border='1' cellpadding='2' cellspacing='0' width='100%'>\n<tr class='rptTblHeader'>");
		// Header links return to doEditOrder with action_id=2 for this order and use "ordmgsf" as
		// the sort parameter name.
		for (String[] c : aCols)
			out.print(headerCell("doEditOrder?action_id=2&order_id=" + aOrder.getID() + "&", "ordmgsf", c, aParsedSort));
		out.println("<td></td></tr>");
		// The view SQL is wrapped as a derived table, so the ORDER BY can name its aliases. The
		// column comes from parseSort or the default, both taken from aCols.
		ResultSet rs = DatabaseConnector.openSQL("select * from (" + OrderController.getOrderItemsViewSql(aOrder, true)
				+ ") og order by " + aParsedSort[0] + (aParsedSort[1].equals("1") ? " desc" : " asc"), aOrder.getConnection());
		try {
			while ((rs != null) && rs.next()) {
				int aArtId = rs.getInt("article_id");
				// Row and cell ids embed the article id and the column alias, for example
				// ordCell12quantity_ordered, so scripts can reach a single row or cell. One row
				// per article id is assumed, since the ids must be unique.
				out.print("<tr id='ordRow" + aArtId + "' style='cursor: pointer' onClick='ordSelRow(" + aArtId + ");'>");
				for (String[] c : aCols)
					out.print("<td id='ordCell" + aArtId + c[1] + "'>" + esc(cellValue(rs, rs.findColumn(c[1]))) + "</td>");
				out.println("<td><a href='javascript:ordDelArt(" + aArtId
						+ ");'><img src='images/nom_delete.png' border='0' title='Изтриване'></a></td></tr>");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(rs);
		}
		// The empty ordDetail div is where the per-pharmacy detail of a clicked row is shown.
		out.println("</table>\n</div>\n<br>\n<div id='ordDetail'></div>");
		out.println("<table cellspacing='5px'><tr>"
				+ getButtonTdHTML("Към списъка", "doViewOrderList", "images/btnCancel1.png", 0, 0, "aBtnBack") + "</tr></table>");
	}

	// ---------------------------------------------------------------- deliveries

	/** Header and item-entry functions of the delivery page (my_js/delivery.js). */
	public static String getDeliveryParamJSHandler() {
		return script("ajax.js") + script("delivery.js");
	}

	/** Items of the delivery being entered; my_grid1.js adds/updates rows from the GridDelItem answers. */
	public static void getDeliveryItemsGrid(Delivery aDelivery, PrintWriter out, Connection aConn) {
		out.println("<table id='delItemsTbl' border='1' cellpadding='2' cellspacing='0' width='100%'>");
		out.println("<tr class='rptTblHeader'><td>No.</td><td>Код</td><td>НЗОК код</td><td>Наименование</td><td>Партида</td>"
				+ "<td>Количество</td><td>Мярка</td><td>Пок. цена</td><td>ТО %</td><td>Прод. цена</td><td>Рафт</td></tr>");
		// Rows are keyed by the item's row id, not by its position, so the row id must be unique
		// within the delivery.
		for (DeliveryItem it : aDelivery.getDeliveryItems()) {
			// Each item makes two lookups on aConn, for the measure name and the shelf name.
			// Prices keep the left padding of "%9.2f", and the quantity is shown as
			// DeliveryController's text for the item's measure.
			out.println("<tr id='delItemRow" + it.getRowID() + "' style='cursor: pointer' onClick='selDelItemRow("
					+ it.getRowID() + ");'>" + "<td>" + it.getRowID() + "</td><td>" + it.getArticle().getID() + "</td><td>"
					+ esc(it.getArticle().getNZOKCode()) + "</td><td>" + esc(it.getArticle().getCyrName()) + "</td><td>"
					+ esc(it.getParcelNo()) + "</td><td>"
					+ esc(DeliveryController.quantityToString(it.getQuantity(), it.getMeasureID(), it.getArticle())) + "</td><td>"
					+ esc(ArticleController.getMeasureName(it.getMeasureID(), aConn)) + "</td><td>"
					+ getFormattedDouble(it.getBuyPrice()) + "</td><td>" + getFormattedDouble(it.getSupplierDiscount())
					+ "</td><td>" + getFormattedDouble(it.getSalePrice()) + "</td><td>"
					+ esc(ShelfCentralController.getShelfName(it.getShelfID(), aConn)) + "</td></tr>");
		}
		out.println("</table>");
	}

	// ---------------------------------------------------------------- payments

	private static void gridRows(PrintWriter out, ResultSet rs, String[][] aCols, String aRowLink, String[] aLinkCols,
			String aExtraCellFormat) throws SQLException {
		boolean aEven = false;
		// A null ResultSet writes no rows. aEven alternates the row classes as in the other grids.
		while ((rs != null) && rs.next()) {
			aEven = !aEven;
			Object[] aArgs = new Object[aLinkCols.length];
			// The values of aLinkCols are read as strings, by column name, into the format
			// arguments.
			for (int i = 0; i < aLinkCols.length; i++)
				aArgs[i] = rs.getString(aLinkCols[i]);
			// aRowLink and aExtraCellFormat are format strings filled positionally (%1$s, %2$s),
			// so a literal '%' in them would have to be written as '%%'. The values go in
			// unescaped.
			String aLink = String.format(aRowLink, aArgs);
			out.print("<tr class='" + (aEven ? "rptRE" : "rptRO") + "' style='cursor: pointer' onClick='gridSelRow(this);'"
					+ " onDblClick=\"location.href='" + aLink + "';\">");
			for (String[] c : aCols)
				out.print("<td>" + esc(cellValue(rs, rs.findColumn(c[0]))) + "</td>");
			out.println(String.format(aExtraCellFormat, aArgs) + "</tr>");
		}
	}

	/** Deliveries of the supplier/period (getPreparedDelsSQL), sorted by aSort "<column>srtd<0|1>" (dpgps). */
	public static void getDelPaymentsDeliveriesGrid(DeliveryPayments aDelPayments, PrintWriter out, Connection aConn,
			String aSort) {
		// The first element is the result column read by gridRows, the second is the sort alias
		// used in the header links and the ORDER BY, and the third is the caption.
		String[][] aCols = { { "PharmacyName", "PharmacyName", "Аптека" }, { "DOCUMENT_NO", "document_no", "Доставка No." },
				{ "DEL_DATE", "del_date", "Дата" }, { "INVOICE_NO", "invoice_no", "Фактура No." },
				{ "INVOICE_DATE", "invoice_date", "Дата фактура" }, { "PAYMENT_DATE", "payment_date", "Падеж" },
				{ "PaymentTypeName", "PaymentTypeName", "Плащане" }, { "ATOTAL_BUY_PRICE", "atotal_buy_price", "Сума" },
				{ "Paid_with_Cons", "paid_with_cons", "Платено" }, { "NotPaid", "notpaid", "Неплатено" } };
		// With no valid sort the deliveries are ordered by payment_date ascending.
		String[] aParsedSort = parseSort(aSort, aCols);
		if (aParsedSort == null)
			aParsedSort = new String[] { "payment_date", "0" };
		out.println("<table id='delPayDelsGrid' border='1' cellpadding='2' cellspacing='0'>\n<tr class='rptTblHeader'>");
		for (String[] c : aCols)
			out.print(headerCell("doEditPayments?step_num=2&", "dpgps", c, aParsedSort));
		out.println("</tr>");
		// The prepared SQL is wrapped as a derived table so the ORDER BY can name its lower-case
		// aliases.
		ResultSet rs = DatabaseConnector.openSQL("select * from (" + DeliveryPaymentsController.getPreparedDelsSQL(aDelPayments, aConn)
				+ ") dp order by " + aParsedSort[0] + (aParsedSort[1].equals("1") ? " desc" : " asc"), aConn);
		try {
			// Delivery 7 in pharmacy record 2 gives the row link
			// doEditPayments?step_num=3&delivery_id=7p2. No extra cell is added.
			gridRows(out, rs, aCols, "doEditPayments?step_num=3&delivery_id=%1$sp%2$s",
					new String[] { "DELIVERY_ID", "PharmInfID" }, "");
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(rs);
		}
		out.println("</table>");
	}

	/** Payments of one delivery (getDelPayDetailsSQL) with add/edit/delete links (step_num=4). */
	public static void getDelPaymentsPayDetailsGrid(DeliveryPayments aDelPayments, PrintWriter out, Connection aConn) {
		String[][] aCols = { { "PAYMENT_DATE" }, { "AMOUNT" }, { "payment_type_name" } };
		// The pharmacy id of the payment being edited is appended after "phid" in the edit links.
		int aPharmID = aDelPayments.getEditPayment().getPharmID();
		out.println("<table id='delPayDetailsGrid' border='1' cellpadding='2' cellspacing='0'>\n<tr class='rptTblHeader'>"
				+ "<td>Дата</td><td>Сума</td><td>Вид плащане</td><td></td></tr>");
		ResultSet rs = DatabaseConnector.openSQL(DeliveryPaymentsController.getDelPayDetailsSQL(aDelPayments), aConn);
		try {
			// Payment 15 with IS_CENTRAL_PAYMENT "1" and pharmacy 4 gives pay_id=pid15isC1phid4 in
			// both the row link and the pencil link. The delete link carries pid and isC only.
			gridRows(out, rs, aCols, "doEditPayments?step_num=4&action_id=2&pay_id=pid%1$sisC%2$sphid" + aPharmID,
					new String[] { "ID", "IS_CENTRAL_PAYMENT" },
					"<td nowrap><a href='doEditPayments?step_num=4&action_id=2&pay_id=pid%1$sisC%2$sphid" + aPharmID
							+ "'><img src='images/nom_edit.png' border='0' title='Редакция'></a>&nbsp;"
							+ "<a href=\"javascript:gridDel('doEditPayments?step_num=4&action_id=3&pay_id=pid%1$sisC%2$s');\">"
							+ "<img src='images/nom_delete.png' border='0' title='Изтриване'></a></td>");
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(rs);
		}
		// The new payment link uses pay_id=new with action_id=1, and the back link uses
		// action_id=4, both on step 4.
		out.println("</table>\n<table cellspacing='5px'><tr>"
				+ getButtonTdHTML("Ново плащане", "doEditPayments?step_num=4&action_id=1&pay_id=new", "images/nom_add.png", 0, 0, "aBtnAdd")
				+ getButtonTdHTML("Назад", "doEditPayments?step_num=4&action_id=4", "images/btnCancel1.png", 0, 0, "aBtnBack")
				+ "</tr></table>");
	}

	// ---------------------------------------------------------------- reports

	/** Scripts of the report parameter form (dates, pickers) and the pickers' registration. */
	public static String getReportParamJSSupportHTML(Report aReport) {
		// The date, field-check and picker scripts are loaded once for the whole form, before the
		// per-parameter registrations.
		StringBuilder sb = new StringBuilder(script("myDateUtils.js") + script("dataCheck.js") + getNomSelectExternalJS());
		for (int i = 0; i < aReport.getParametersCount(); i++) {
			ReportParameter p = aReport.getParameter(i);
			ControlType t = p.getDescriptor().getControlType();
			// The multi flag is added by rewriting the closing "'};" of the registration script,
			// which relies on that script ending its object with the quoted servlet. Group pickers
			// get "multi: true" and single pickers "multi: false".
			if ((t == ControlType.NOM_SELECTABLE) || (t == ControlType.NOM_GROUP_SELECTABLE))
				sb.append(getNomSelectInputControlHandleScript(p.getName(), p.getDescriptor().getAjaxRequestCmdKey(), "doReport")
						.replace("'};", "', multi: " + (t == ControlType.NOM_GROUP_SELECTABLE) + "};"));
		}
		// submitRpt puts the action code in rptActionParam and submits the form; the buttons below
		// use 1 to show, 3 to show with a fixed header and 2 to cancel.
		return sb.append("<script type=\"text/javascript\">\nfunction submitRpt(aAction) {\n"
				+ "  document.rptParamsFrm.rptActionParam.value = aAction;\n  document.rptParamsFrm.submit();\n}\n</script>\n")
				.toString();
	}

	/** Keys and texts of a parameter's list: its fixed map, else the rows of its data source. */
	private static ArrayList<String[]> getParamItems(ReportParamControlDescriptor d) {
		ArrayList<String[]> aRes = new ArrayList<String[]>();
		// The "all" entry, key -1, comes first when the descriptor asks for it.
		if (d.isAddAllFilter())
			aRes.add(new String[] { "-1", "Всички" });
		for (Map.Entry<String, String> e : d.getDataMap().entrySet())
			aRes.add(new String[] { e.getKey(), e.getValue() });
		// The text column is the first data field, or the key column itself when no data fields
		// are listed, in which case the keys are shown as texts.
		String aText = d.getDataFields().isEmpty() ? d.getKeyName() : d.getDataFields().get(0);
		// The data source is refreshed and read only when the fixed map is empty, so a descriptor
		// with map entries never queries its source here.
		if (d.getDataMap().isEmpty()) {
			d.refreshDataSource();
			for (Map<String, String> r : d.getDataSource().getRows())
				aRes.add(new String[] { r.get(d.getKeyName()), r.get(aText) });
		}
		return aRes;
	}

	private static String getReportParamControlHTML(Report aReport, ReportParameter p) {
		ReportParamControlDescriptor d = p.getDescriptor();
		String aName = p.getName() + "Param";
		// aData is the parameter's current value; for list controls it is a comma-separated list
		// of keys.
		String aData = DBAdapter.checkString(p.getParamData());
		// A control width of 0 or less falls back to 150 px.
		int aWidth = d.getControlWidth() > 0 ? d.getControlWidth() : 150;
		// Spaces are removed before splitting, so "1, 2" preselects keys 1 and 2 in the list
		// controls.
		List<String> aSel = Arrays.asList(aData.replace(" ", "").split(","));
		StringBuilder sb = new StringBuilder();
		switch (d.getControlType()) {
		case COMMON_EDIT:
			return input("text", aData, aName, aWidth, "", true, true);
		case COMMON_DATE:
			// The date and time boxes check themselves on blur with checkDateFieldValue and
			// checkTimeFieldValue, which the page's scripts must define.
			return input("text", aData, aName, aWidth, "checkDateFieldValue(this);", true, true);
		case COMMON_TIME:
			return input("text", aData, aName, aWidth, "checkTimeFieldValue(this);", true, true);
		case NOM_SELECTABLE:
		case NOM_GROUP_SELECTABLE:
			// The picker posts its searches to doReport and starts searching after 2 typed
			// characters.
			return getNomSelectInputCtrlHTML(p.getName(), aData, aWidth, "doReport", d.getNomDisplayText(), 2, "");
		case CHECKBOX:
			// Only the hidden field is posted, because the visible box has no name; it carries T
			// or F. Any stored value other than "T" shows as unchecked.
			return getInputHiddenField(aName, aData.equals("T") ? "T" : "F") + "<input type='checkbox'"
					+ (aData.equals("T") ? " checked" : "") + " onClick=\"document.getElementById('" + aName
					+ "').value = this.checked ? 'T' : 'F';\">";
		case LISTBOX_CHECKED:
			// The height is 20 px per item, with at least one row even when the maximum item count
			// is 0.
			sb.append("<div class='scrollGrid' style='overflow: auto; height: " + (Math.max(d.getMaxItemCount(), 1) * 20)
					+ "px; width: " + aWidth + "px'>\n");
			int i = 0;
			for (String[] it : getParamItems(d))
				sb.append("<input type='checkbox' id='" + aName + (i++ == 0 ? "" : "" + i) + "' name='" + aName + "' value=\""
						+ esc(it[0]) + "\"" + (aSel.contains(it[0]) ? " checked" : "") + ">&nbsp;" + esc(it[1]) + "<br>\n");
			return sb.append("</div>").toString();
		case COMBOBOX:
		case LISTBOX:
			// A LISTBOX always allows several choices; a COMBOBOX does so only when its descriptor
			// is multi-select.
			boolean aMulti = d.isMultiSelect() || (d.getControlType() == ControlType.LISTBOX);
			ArrayList<String[]> aItems = getParamItems(d);
			// A multi list shows min(max items, item count) rows, but at least 1: max 10 with 4
			// items gives size 4. "multiple" is added by rewriting the "<select " prefix from
			// selectOpen.
			sb.append(selectOpen(aName, aMulti ? Math.max(1, Math.min(d.getMaxItemCount(), aItems.size())) : 1, aWidth, "")
					.replace("<select ", aMulti ? "<select multiple " : "<select "));
			for (String[] it : aItems)
				sb.append(option(it[0], it[1], aSel.contains(it[0])));
			return sb.append("</select>").toString();
		default: // the sort order (SortPrm): the report's sort fields
			// The -1 option keeps the report's default order and is selected when the stored value
			// is "-1".
			sb.append(selectOpen(aName, 1, 250, "") + option("-1", "По подразбиране", aData.equals("-1")));
			for (SortField f : aReport.getSortFields())
				sb.append(option(f.getSignature(), f.getDisplayName(), f.getSignature().equals(aData)));
			return sb.append("</select>").toString();
		}
	}

	/** Parameter form posted to doReport: one line per row index, controls "<Param>Param". */
	public static String getReportParamControlsHTML(Report aReport) {
		StringBuilder sb = new StringBuilder("<form name='rptParamsFrm' method='post' action='doReport'>\n"
				+ getInputHiddenField("rptName", aReport.getReportName()) + getInputHiddenField("rptActionParam", "1")
				+ "<table cellpadding='0' cellspacing='0'>\n" + getTitleRowHTML(esc(aReport.getReportDisplayName()))
				+ "<tr><td class='edtDetailContent'>\n<table cellpadding='3'>\n");
		ArrayList<ReportParameter> aParams = new ArrayList<ReportParameter>();
		for (int i = 0; i < aReport.getParametersCount(); i++)
			aParams.add(aReport.getParameter(i));
		// Parameters are ordered by row index and then by order number, so parameters with the
		// same row index share one line in order.
		aParams.sort((a, b) -> (a.getRowIndex() != b.getRowIndex()) ? a.getRowIndex() - b.getRowIndex()
				: a.getOrderNo() - b.getOrderNo());
		// MIN_VALUE marks that no line is open yet; it decides whether a closing cell and row are
		// needed before the next line and at the end.
		int aLine = Integer.MIN_VALUE;
		for (ReportParameter p : aParams) {
			if (p.getRowIndex() != aLine) {
				// The first parameter of a line puts its name in the label column; later
				// parameters on the same line are placed inline, each preceded by its own name.
				sb.append((aLine == Integer.MIN_VALUE ? "" : "</td></tr>\n") + "<tr><td class='ctrlLabelStyle' valign='top'>"
						+ esc(p.getDisplayName()) + " :</td><td class='rptCtrlDataStyle'>");
				aLine = p.getRowIndex();
			} else
				sb.append("&nbsp;&nbsp;" + esc(p.getDisplayName()) + " : ");
			// The end text, when present, is escaped and placed right after the control.
			sb.append(getReportParamControlHTML(aReport, p) + (p.getEndText().equals("") ? "" : "&nbsp;" + esc(p.getEndText())));
		}
		// The last line is closed only if one was opened, so a report with no parameters still
		// gives balanced markup.
		sb.append((aLine == Integer.MIN_VALUE ? "" : "</td></tr>\n") + "</table>\n</td></tr>\n<tr><td class='edtDetailPanBottom'>"
				+ "<table cellspacing='5px'><tr>"
				+ getButtonTdHTML("&nbsp;Покажи&nbsp;", "javascript:submitRpt(1);", "images/btnOK1.png", 0, 0, "aBtnOk")
				+ getButtonTdHTML("&nbsp;Покажи (с фиксирана глава)&nbsp;", "javascript:submitRpt(3);", "images/btnOK1.png", 0, 0,
						"aBtnOkExt")
				+ getButtonTdHTML("&nbsp;Откажи&nbsp;", "javascript:submitRpt(2);", "images/btnCancel1.png", 0, 0, "aBtnCancel")
				+ "</tr></table>\n</td></tr>\n</table>\n</form>\n");
		return sb.toString();
	}

	/** The report as one table (ReportDesigner). */
	public static void getReportHTML(Report aReport, PrintWriter out) {
		// Plain view: title section, then the header and data rows inside one collapsed-border
		// table.
		out.println(ReportDesigner.getTitleSectionHTML(aReport));
		out.println("<table cellpadding='2' cellspacing='0' style='border-collapse: collapse'>");
		ReportDesigner.getDetailHeaderHTML(aReport, out);
		ReportDesigner.getDetailDataHTML(aReport, out);
		out.println("</table>");
	}

	/** The report as a table with thead/tbody/tfoot and id aTableId (for the scrolling view). */
	public static void getReportHTMLExt(Report aReport, PrintWriter out, String aTableId) {
		out.println(ReportDesigner.getTitleSectionHTMLExt(aReport));
		// The table id lets the scrolling view find the table; the header and data come from the
		// Ext variants, which write the thead, tbody and tfoot sections.
		out.println("<table id='" + aTableId + "' cellpadding='2' cellspacing='0'>");
		ReportDesigner.getDetailHeaderHTMLExt(aReport, out);
		ReportDesigner.getDetailDataHTMLExt(aReport, out);
		out.println("</table>");
	}
}
