/*
 * Writes the rows of a query to the output writer in four formats: a bordered HTML table, an XML
 * document, a full HTML listing page and semicolon-separated text. Each export reads the SQL and
 * parameters from the given CachedResultSet and runs them again on the held connection to get its
 * own result set. Only columns whose grid-show flag is set are written, in list order. Each value
 * goes through getCheckNull, and the HTML and XML outputs also pass it through escapeXml. Every
 * export closes the result set it opened in a finally block.
 */
package wfr.com;

import java.io.PrintWriter;
import java.io.Writer;

import wfr.database.CachedResultSet;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;

public class WFRExport {
	private static Logger logger = Logger.getLogger(WFRExport.class);
	private DBConnection db;
	/**
	 * Wraps the caller's Writer; all four exports print through it, and nothing here flushes or
	 * closes it.
	 */
	private PrintWriter out;

/** 
 * Cria um objeto para exportação de dados para XML, HTML, CSV, simples-HTML.
 * @param db DBConnection
 * @param out Writer Saída
 */
	public WFRExport(
			/*1*/DBConnection db,
			/*2*/Writer out) {

		this.out = new PrintWriter (out);
		this.db  = db;
	}

/** 
 * Gera uma tabela simples, em HTML. 
 * @param form WFRForm Formulário
 * @param rs ResultSet SQL
 * @param metadatas List Colunas do formulário
 * @see #getCheckNull
 */
	public void exportSimpleHtml(
			 /*1*/WFRForm form,
			 /*2*/java.sql.ResultSet rs,
			 /*3*/java.util.List<WFRMetaData> metadatas )

	throws Exception {
		WFRMetaData vc;
		java.sql.ResultSet _rs = null;
		int i, j, lines;

		try {

			// rs must be a CachedResultSet or the cast throws ClassCastException; running its SQL
			// again means the export starts at the first row whatever the cursor of rs has read.
			_rs = db.getResultSet (((CachedResultSet) rs).getSQL(), ((CachedResultSet) rs).getParams());
			out.println("<table border=\"1\"><tr>");

			for (i = 0; i < metadatas.size(); i++) {
				vc = metadatas.get (i);
				if (vc.getGridShow())
					out.println("<td>" + Functions.translate (vc.getDescription(), form, form.getSystem().getApplicationResources()) + "</td>");
			}

			out.println("</tr>");

			lines = 0;
			while (_rs.next()) {
				lines++;
				out.println("<tr>");

			for (j = 0; j < metadatas.size(); j++) {
				vc = metadatas.get (j);
				if (vc.getGridShow()){
					// lines counts from 1, so row 1 gives 1 % 2 = 1 (white #FFFFFF) and row 2
					// gives 0 (gray #CCCCCC), alternating from there.
					if (lines % 2 == 0 )
						out.println ("<td bgcolor=\"#CCCCCC\">");
							else
						out.println ("<td bgcolor=\"#FFFFFF\">");
							out.println( escapeXml(getCheckNull(vc, _rs.getObject(vc.getField()))) + "</td>");
				}
			}

			}
			out.println("</tr>");
			out.println("</table>");
		} finally {
			DBConnection.close(_rs);
		}

	}


/** 
 * Gera uma lista dos valores resultantes da consulta em XML. 
 * @param form WFRForm Formulário
 * @param rs ResultSet SQL
 * @param metadatas List Colunas do formulário
 * @throws Exception
 * @see #getCheckNull
 */
	public void exportToXml  (/*1*/WFRForm form,
			 							/*2*/java.sql.ResultSet rs,
			 							/*3*/java.util.List<WFRMetaData> metadatas )
	throws Exception {
		WFRMetaData vc;
		java.sql.ResultSet _rs = null;
		int i;

		try {

			_rs = db.getResultSet (((CachedResultSet) rs).getSQL(), ((CachedResultSet) rs).getParams());
			// The declared encoding comes from Settings.CHARSET, so the writer should encode with
			// the same charset.
			out.println("<?xml version=\"1.0\" encoding=\"" + Settings.CHARSET + "\"?>");
			out.println("<data>");

			while (_rs.next()) {
				out.println("  <result>");
				for (i = 0; i < metadatas.size(); i++) {
					vc = metadatas.get (i);
					if (vc.getGridShow()) {
							// The field name is used as-is for the element name; field CODE
							// holding a<b prints as <CODE>a&lt;b</CODE>.
							out.println("    <" + vc.getField() +">" + escapeXml(getCheckNull(vc, _rs.getObject(vc.getField()))) + "</" + vc.getField() + ">");
					}

				}
			out.println("  </result>");
			}
			out.println("</data>");
		} finally {
			DBConnection.close(_rs);
		}

	}

	/**
	 * Formats a value through its column's data type mask; a null value, a null mask result or any
	 * exception (logged, not thrown) yields an empty string, so callers can chain string calls
	 * safely.
	 */
	public String getCheckNull (WFRMetaData vc, Object o) {

		String vlString = "";

		try {
			if (o != null) {
				vlString = vc.getDataField().getDataType().getMaskedValue(o);

				if (vlString == null)
					vlString = "";
			}
		} catch (Exception err) {
			logger.error (err);
		}
		return vlString;
	}

	/**
	 * & is replaced first so the entities added for < and > are not escaped again: a<b&c becomes
	 * a&lt;b&amp;c. Quotes are left unchanged.
	 */
	public static String escapeXml (String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public void exportToHtml  (/*1*/WFRForm form,
			 							/*2*/java.sql.ResultSet rs,
			 							/*3*/java.util.List<WFRMetaData> metadatas,
			 							/*4*/WFRData entity)
	throws Exception {
		WFRMetaData vc;
		java.sql.ResultSet _rs = null;
		Resources _resources = form.getSystem().getResources();
		int i, j, lines, totalWidth, cols;
		double width;

		totalWidth = 0;
		cols = 0;
		// First pass over visible columns: cols sets the colspan of the separator and footer rows,
		// and totalWidth is the base for each header's percentage.
		for (i = 0; i < metadatas.size(); i++) {
			vc = metadatas.get (i);
			if (vc.getGridShow()) {
				totalWidth += vc.getGridWidth();
				cols++;
			}
		}

		out.println("<html>");
		out.println("<head>");
		out.println( "<title>" + form.getDescription() + "</title>" );
		out.println( "</head>" );
		out.println( "<body>" );

		String entityName = form.getSystem().getEntityName (entity);

		if (entityName != null) entityName = Functions.translate (entityName, form, form.getSystem().getApplicationResources());

		// A null entity name skips translation and prints as an empty heading.
		if (entityName == null) entityName = "";
		out.println( "<p>&nbsp;</p>");
		out.println("<font size=\"5\" face=\"Arial, Helvetica, sans-serif\"><strong><center>" + entityName + "</center></strong></font>");
		out.println("<font size=\"5\" face=\"Arial, Helvetica, sans-serif\"><strong><center> " + form.getSystem().getDescription());
		out.println("<font size=\"5\" face=\"Arial, Helvetica, sans-serif\"><strong> &nbsp;&nbsp;- " + _resources.getString(ExceptionMessage.LABEL_LISTING) + " -</strong></font>");
		out.println("<font size=\"5\" face=\"Arial, Helvetica, sans-serif\"><strong> &nbsp;&nbsp;" + form.getDescription()  + "</center></strong></font></p>");
		out.println("<table width=\"100%\"  bgcolor=\"#FFFFFF\">");
		out.println("<tr bgcolor=\"#000000\"><td height=\"1\" colspan=\"" + cols + "\"></td></tr>");
		out.println("<tr>");

		for (i = 0; i < metadatas.size(); i++) {
			vc = metadatas.get (i);
			if (vc.getGridShow()) {
				// Share of the total width, truncated by the int cast: widths 1 and 2 give 33% and
				// 66%.
				width = (double) vc.getGridWidth()/totalWidth * 100;
				out.println("<td width=" + (int) width + "% bordercolor=\"#000000\" bgcolor=\"#FFFFFF\"><font face=\"Arial, Helvetica, sans-serif\"><strong>");
				out.println(Functions.stringToHTMLString (Functions.translate (vc.getDescription(), form, form.getSystem().getApplicationResources()))+ "</strong></font></td>");
			}
		}

		out.println("</tr>");
		out.println("<tr bgcolor=\"#000000\"><td height=\"1\" colspan=\"" + cols + "\"></td></tr>");

		lines = 0;
		try {
			_rs = db.getResultSet (((CachedResultSet) rs).getSQL(), ((CachedResultSet) rs).getParams());
			while (_rs.next()) {
				lines++;
				out.println("<tr>");
				for (j = 0; j < metadatas.size(); j++) {
					vc = metadatas.get (j);
					if (vc.getGridShow()) {
						out.println("<td><font size=\"2\" face=\"Arial, Helvetica, sans-serif\">" + escapeXml(getCheckNull(vc, _rs.getObject (vc.getField()))) + "</font></td>");
					}
				}
			}
			out.println("</tr>");
			out.println("<tr bgcolor=\"#000000\"><td height=\"1\" colspan=\"" + cols + "\"></td></tr>");
			// The footer spans all visible columns and reports the row count gathered in lines.
			out.println("<tr><td colspan=\"" + cols + "\"><font size=\"2\" face=\"Arial, Helvetica, sans-serif\">" +  _resources.getString(ExceptionMessage.INFO_TOTAL_RECORDS) + ": " + lines + "</font></td></tr>");
			out.println("</table>");
			out.println( "</body>" );
			out.println("</html>");
		} finally {
			DBConnection.close(_rs);
		}

	}


	public void exportToText  (/*1*/WFRForm form,
			 							/*2*/java.sql.ResultSet rs,
			 							/*3*/java.util.List<WFRMetaData> metadatas )
	throws Exception {

		WFRMetaData vc;
		java.sql.ResultSet _rs = null;
		boolean labelFirst, valueFirst;
		String vlString;
		int i, j;
		StringBuilder buffer;
		// The whole text is built in memory and printed only after the result set is closed, so a
		// failure while reading writes nothing.
		buffer = new StringBuilder ();
		labelFirst = true;
		for (i = 0; i < metadatas.size(); i++) {
			vc = metadatas.get (i);
			if (vc.getGridShow()) {

				// A semicolon goes before every label except the first; labels are always
				// double-quoted.
				if (!labelFirst)
					buffer.append(";");

				labelFirst = false;
				buffer.append ("\"").append (Functions.translate (vc.getDescription(), form, form.getSystem().getApplicationResources())).append("\"");
			}
		}

		try {
			_rs = db.getResultSet (((CachedResultSet) rs).getSQL(), ((CachedResultSet) rs).getParams());
			while (_rs.next()) {
				valueFirst = true;
				// Each row starts with a newline, so the output has no trailing newline and an
				// empty query gives only the header line.
				buffer.append("\n");
				for (j = 0; j < metadatas.size(); j++) {
					vc = metadatas.get (j);
					if (vc.getGridShow()) {
						if (!valueFirst)
							buffer.append(";");

						valueFirst = false;

						vlString = "";
						// Non-numeric values are wrapped in quotes; quotes inside any value are
						// doubled, so a text value 12" prints as "12""".
						if (!vc.isNumeric()) vlString = "\"";
						buffer.append (vlString).append(getCheckNull(vc, _rs.getObject(vc.getField())).replace("\"", "\"\"")).append(vlString);
					}
				}
			}

		} finally {
			DBConnection.close(_rs);
		}

		out.print (buffer.toString());
	}
}
