/*
 * Renders an HTML month calendar that works as a date picker, driven by the month, year, field and
 * sys query parameters. Each arrow link and the year drop-down request getdate again with a
 * shifted month or year, so navigation keeps no state and every link must carry sys and field
 * forward. Each day link, and the today link, calls the embedded WFRSetDate script, which writes
 * the formatted date into the named field of the opener window or main form. Labels and the date
 * pattern come from the request's Resources. Any failure while the page is built is written into
 * the page as an HTML comment and a script alert.
 */
package wfr.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRImage;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Resources;

public class GetDate extends HttpServlet {

	private static final long serialVersionUID = -5904377115509389704L;
	private static final String CONTENT_TYPE = "text/html";
	/**
	 * Number of years listed on each side of the requested year in the year drop-down, so it shows
	 * 2 * 30 + 1 = 61 options.
	 */
	private static final int YEAR_COUNT = 30;

	public void init() throws ServletException {}

	/**
	 * Zero-pads to two digits for the dd/MM/yyyy string built in doGet: 7 becomes "07" and 12
	 * stays "12".
	 */
	private String pad(int number) {
		if (number < 10) {
			return "0" + number;
		} else {
			return "" + number;
		}

	}

	private String toJsString(String value) {
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '/' || c < 0x20 || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the whole calendar page for one month; month is zero-based as in Calendar, so 0 is
	 * January.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Resources resources = Resources.getInstance(request);
		int month = 0;
		int year = 1980;
		String field = "";
		String WFRInput = "";
		String sys = request.getParameter("sys");

		try {
			if (request.getParameter("field") != null) {
				field = request.getParameter("field");
			}
			// Month is parsed before year, so a bad or missing month leaves the defaults January
			// 1980, while a valid month with a bad year keeps that month in 1980; the empty catch
			// swallows both cases.
			month = Integer.parseInt(request.getParameter("month"));
			year = Integer.parseInt(request.getParameter("year"));
		} catch(Exception e) {}

		response.setContentType(CONTENT_TYPE);

		PrintWriter out = response.getWriter();
		try {
			// The field name is used in two forms: escaped for the JavaScript literal, and
			// URL-encoded with the response charset for the navigation links.
			String fieldScript = toJsString(field);
			String fieldParam = URLEncoder.encode(field, response.getCharacterEncoding());
			String sysParam = URLEncoder.encode(String.valueOf(sys), response.getCharacterEncoding());
			HTMLInterface htmlInterface = HTMLInterface.getInstance(request);
			WFRSystem system = htmlInterface.getSystem();
			// Default favicon, replaced by the system's stored image path only when the system has
			// an icon image with a positive code.
			String icon = "webrun.ico";
			if (system.getIconImage() != null && system.getIconImage().getCode() > 0) {
				icon=WFRImage.getImagePath(system.getCode(), String.valueOf(system.getIconImage().getCode()));
			}

			out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
			out.println("<html style=\"height:100%; width:100%;\">");
			out.println("<head>");
			out.println("<title>"+resources.getString(ExceptionMessage.LABEL_CHOOSE_DATE)+"</title>");
			out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + response.getCharacterEncoding() +  "\">");
			out.println("<link rel=\"stylesheet\" href=\"" + htmlInterface.getSkin().getCss() + "\">");
			out.println("<link rel=\"shortcut icon\" href=\"" + icon + " \"type=\"image/x-icon\">");
			out.println("<script type=\"text/javascript\" language=\"JavaScript1.2\" src=\"" + JS.getPath("wfr.js") + "\"></script>");
			out.println("</head>");
			out.println("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
			out.println("<!--");
			out.println("var WFRField = '" + fieldScript + "';");
			// The emitted WFRFieldObj maps the field name to an object path: WFRInput12 becomes
			// d.c_12, is split on dots and is walked from the given base, giving base.d.c_12.
			out.println("function WFRFieldObj(base) {");
			out.println("  var path = WFRField.replace('WFRInput', 'd.c_').split('.');");
			out.println("  for (var i = 0; i < path.length; i++) {");
			out.println("    base = base[path[i]];");
			out.println("  }");
			out.println("  return base;");
			out.println("}");
			// WFRSetDate prefers the opener window and closes the popup afterwards; without an
			// opener it targets $mainform() and calls closeDate, returning before window.close; if
			// either path throws, it falls back to looking up the field by name in the opener.
			out.println("function WFRSetDate(dt) {");
			out.println("  try {");
			out.println("    if (opener) {");
			out.println("      WFRFieldObj(opener).setValue(dt, true);");
			out.println("      WFRFieldObj(opener).focus();");
			out.println("    } else {");
			out.println("      WFRFieldObj($mainform()).setValue(dt, true);");
			out.println("      WFRFieldObj($mainform()).focus();");
			out.println("      WFRFieldObj($mainform()).closeDate();");
			out.println("      return;");
			out.println("    }");
			out.println("  } catch(e) {");
			out.println("    opener.MM_findObj(WFRField).value = dt;");
			out.println("    opener.MM_findObj(WFRField).focus();");
			out.println("  }");
			out.println("  window.close();");
			out.println("}");
			out.println("//-->");
			out.println("</script>");
			out.println("<body bgcolor=\"FFFFFF\" style=\"width: 100%; height: 100%; overflow:hidden\" leftmargin=0 topmargin=0 marginwidth=0 marginheight=0>");
			// Localized month names, indexed 0 to 11 to match Calendar.MONTH.
			String[] months = new String[12];

			months[0] = resources.getString(ExceptionMessage.LABEL_JANUARY);
			months[1] = resources.getString(ExceptionMessage.LABEL_FEBRUARY);
			months[2] = resources.getString(ExceptionMessage.LABEL_MARCH);
			months[3] = resources.getString(ExceptionMessage.LABEL_APRIL);
			months[4] = resources.getString(ExceptionMessage.LABEL_MAY);
			months[5] = resources.getString(ExceptionMessage.LABEL_JUNE);
			months[6] = resources.getString(ExceptionMessage.LABEL_JULY);
			months[7] = resources.getString(ExceptionMessage.LABEL_AUGUST);
			months[8] = resources.getString(ExceptionMessage.LABEL_SEPTEMBER);
			months[9] = resources.getString(ExceptionMessage.LABEL_OCTOBER);
			months[10] = resources.getString(ExceptionMessage.LABEL_NOVEMBER);
			months[11] = resources.getString(ExceptionMessage.LABEL_DECEMBER);

			Calendar today = Calendar.getInstance();
			// Every date sent to WFRSetDate is formatted with this resource pattern, so the field
			// receives the date in the user's locale format.
			DateFormat formatter = new SimpleDateFormat(resources.getDatePattern());

			Calendar firstDate = Calendar.getInstance();
			firstDate.set(year, month, 1);

			// The last day is found by moving to the first of the next month and stepping back one
			// day: February 2024 goes to 1 March and then to 29 February, so lastDay is 29.
			Calendar lastDate = Calendar.getInstance();
			lastDate.set(year, month, 1);
			lastDate.add(Calendar.MONTH, 1);
			lastDate.add(Calendar.DAY_OF_MONTH, -1);

			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which matches the Sunday-first
			// header row.
			int firstDay = firstDate.get(Calendar.DAY_OF_WEEK);
			int lastDay = lastDate.get(Calendar.DAY_OF_MONTH);

			// The four navigation targets start from the first of the month so that Calendar.add
			// rolls over cleanly: one month back from January 2024 gives month 11 of 2023.
			Calendar backMonth = Calendar.getInstance();
			backMonth.set(year, month, 1);
			backMonth.add(Calendar.MONTH, -1);

			Calendar nextMonth = Calendar.getInstance();
			nextMonth.set(year, month, 1);
			nextMonth.add(Calendar.MONTH, 1);

			Calendar backYear = Calendar.getInstance();
			backYear.set(year, month, 1);
			backYear.add(Calendar.YEAR, -1);

			Calendar nextYear = Calendar.getInstance();
			nextYear.set(year, month, 1);
			nextYear.add(Calendar.YEAR, 1);

			out.println("<table width=\"100%\" border=0 cellspacing=0 cellpadding=0 class=\"calendar\">");
			out.println("<tr>");
			out.println("<td colspan=8><table width=\"100%\" bgcolor=\"#0A246A\" border=0 cellspacing=4 cellpadding=0>");
			out.println("<tr>");
			out.println("<td width=\"5%\"><a href=\"getdate?sys="+sysParam+"&month="+String.valueOf(backYear.get(Calendar.MONTH))+"&year="+backYear.get(Calendar.YEAR)+"&field="+fieldParam+"\"><img src=\""+htmlInterface.getSkin().getDir()+"WFRDate/arrow_back_m.gif\" border=0></a></td>");
			out.println("<td width=\"5%\"><a href=\"getdate?sys="+sysParam+"&month="+String.valueOf(backMonth.get(Calendar.MONTH))+"&year="+backMonth.get(Calendar.YEAR)+"&field="+fieldParam+"\"><img src=\""+htmlInterface.getSkin().getDir()+"WFRDate/arrow_back.gif\" border=0></a></td>");
			// A month outside 0 to 11 throws here, after part of the page has been written, and
			// the catch block appends the error.
			out.println("<td width=\"80%\"><center><font size=1 color=\"#FFFFFF\"><b>"+months[month]+" "+resources.getString(ExceptionMessage.LABEL_OF)+" </b>");
			// The year drop-down changes only the year and keeps the current month and field.
			out.println("<select name=\"YEAR\" onChange=\"document.location='getdate?sys="+sysParam+"&month="+month+"&field="+fieldParam+"&year='+this.value;\" class=\"lookup\">");
			String selected = "";
			// Lists year - 30 through year + 30 inclusive, with the requested year preselected.
			for (int i = year - YEAR_COUNT;i < year + YEAR_COUNT + 1; i++) {
				if (i == year) {
					selected = "selected";
				} else {
					selected = "";
				}
				out.println("<option value=\"" + i + "\" "+selected+">" + i + "</option>");
			}
			out.println("</select></font></center></td>");
			out.println("<td width=\"5%\" align=right><a href=\"getdate?sys="+sysParam+"&month="+String.valueOf(nextMonth.get(Calendar.MONTH))+"&year="+nextMonth.get(Calendar.YEAR)+"&field="+fieldParam+"\"><img src=\""+htmlInterface.getSkin().getDir()+"WFRDate/arrow_go.gif\" border=0></a></td>");
			out.println("<td width=\"5%\" align=right><a href=\"getdate?sys="+sysParam+"&month="+String.valueOf(nextYear.get(Calendar.MONTH))+"&year="+nextYear.get(Calendar.YEAR)+"&field="+fieldParam+"\"><img src=\""+htmlInterface.getSkin().getDir()+"WFRDate/arrow_go_m.gif\" border=0></a></td>");
			out.println("</tr>");
			out.println("</table></td>");
			out.println("</tr>");
			out.println("<tr class=\"calendarHeader\"><td width=\"14%\">" + resources.getString(ExceptionMessage.LABEL_SUNDAY_SHORT) + "</td><td width=\"14%\">" + resources.getString(ExceptionMessage.LABEL_MONDAY_SHORT) + "</td><td width=\"14%\">" + resources.getString(ExceptionMessage.LABEL_TUESDAY_SHORT) + "</td><td width=\"14%\">" + resources.getString(ExceptionMessage.LABEL_WEDNESDAY_SHORT) + "</td><td width=\"14%\">" + resources.getString(ExceptionMessage.LABEL_THURSDAY_SHORT) + "</td><td width=\"14%\">" + resources.getString(ExceptionMessage.LABEL_FRIDAY_SHORT) + "</td><td width=\"14%\">" + resources.getString(ExceptionMessage.LABEL_SATURDAY_SHORT) + "</td></tr>");
			out.println("<tr><td colspan=7 height=\"1\" bgcolor=\"#000000\"></td></tr>");

			// td counts the cells in the current row and resets after seven. bg toggles on every
			// cell but is used only in the row's opening tag, so with seven toggles per row,
			// consecutive rows alternate between calendarLine1 and calendarLine2.
			int i;
			String bg = "";
			int td = 0;
			// Starting at 2 - firstDay leaves firstDay - 1 blank cells before day 1: if the month
			// begins on a Wednesday (4), i runs -2, -1, 0 as empty Sunday to Tuesday cells and 1
			// lands under Wednesday.
			for(i = (- (firstDay) + 2); i <= lastDay; i++){
				if(bg.compareToIgnoreCase("calendarLine1") == 0) {
					bg = "calendarLine2";
				} else {
					bg = "calendarLine1";
				}
				if(td == 0) {
					out.println("<tr class=\""+bg+"\">");
				}
				out.println("<td onMouseOut=\"this.style.backgroundColor='#FFFFFF'\" onMouseOver=\"this.style.backgroundColor='#EEEEEE'\" bgcolor=\"#FFFFFF\">");
				if (i > 0) {
					// The date is built through a fixed dd/MM/yyyy string, e.g. day 5 of month
					// index 2 in 2024 gives 05/03/2024, and is then reformatted with the locale
					// pattern for the link.
					Date dt = Functions.toDate(this.pad(i) + '/' + this.pad(month + 1) + '/' + year, "dd/MM/yyyy");
					out.println("<a href=\"javascript:WFRSetDate('" + formatter.format(dt) + "');\">" + i + "</a>");
				}
				out.println("</td>");
				td++;
				if(td % 7 == 0){
					out.println("</tr>");
					td = 0;
				}
			}
			// Fills the last partial week with empty cells and closes its row; a month ending on a
			// Saturday leaves td at 0 and needs no filler.
			if (td > 0 && td < 7) {
				for (i = td; i < 7; i++) {
					out.println("<td></td>");
				}
				out.println("</tr>");
			}

			// The today link uses the current date, not the month shown, and carries the id that
			// the closing script focuses.
			out.println("<tr><td colspan=7><table border=0 cellspacing=4 cellpadding=0><tr><td><img src=\""+htmlInterface.getSkin().getDir()+"WFRDate/today.gif\" border=0></td><td><b>" + resources.getString(ExceptionMessage.LABEL_TODAY) + ": <a id=\"actualDate\" href=\"javascript:WFRSetDate('" + formatter.format(today.getTime()) + "');\">" + formatter.format(today.getTime()) + "</a></b></td></tr></table></td></tr>");
			out.println("</table>");

			out.println("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
			out.println("<!--");
			out.println("MM_findObj('actualDate').focus();");
			out.println("//-->");
			out.println("</script>");
			out.println("</body>");
			out.println("</html>");
		} catch (Exception e) {
			out.println("<!-- Exception -->\n\n");
			out.println("<!--");
			e.printStackTrace(out);
			out.println("//-->");
			out.println("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
			out.println("<!--");
			out.println("alert('" + e.getMessage() + "');");
			out.println("//-->");
			out.println("</script>");
		}
		out.close();
	}

}
