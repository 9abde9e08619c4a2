/*
 * Builds the HTML for a tabular report: a title block returned as a string, plus header, data and
 * summary rows written to a PrintWriter. The header methods lay out columns as plain display
 * fields, then object-field columns grouped per selected pharmacy, then total columns. The data
 * methods fetch rows through ReportController.fillDataSet and write one cell per display field and
 * then one per total field. While doing so they feed each field's FooterField through
 * updateFooterFieldValue, and these accumulators are finalized into a closing summary row. The Ext
 * variants produce one flat header row and wrap the output in thead, tbody and tfoot.
 */
package dortetor.myutils;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import dortetor.HtmlUtils;
import dortetor.businessobjects.DataObjectPropertyType;
import dortetor.businessobjects.FooterField;
import dortetor.businessobjects.FooterFunctionType;
import dortetor.businessobjects.Pharmacy;
import dortetor.businessobjects.Report;
import dortetor.businessobjects.ReportField;
import dortetor.businessobjects.ReportFieldCacheData;
import dortetor.businessobjects.ReportParameter;
import dortetor.controller.DBAdapter;
import dortetor.controller.ReportController;

public class ReportDesigner {
	 

	    /**
	     * Returns a one-row, three-cell table: the delivery type on the left, the report display
	     * name as a heading in the middle, and the current date and time on the right.
	     */
	    public static String getTitleSectionHTML(Report aReport){
	    	
	    	StringBuilder sb = new StringBuilder();
	    	sb.append("<table cellpading='0' cellspacing='0' border='0' width='100%'> \n");
	    	
	    	sb.append("<tr> \n");
	    	
	    	
	    	sb.append("<td width='10%' valign='top'> \n");
	    	

	    	// The left cell is left empty when the report carries no DeliveryTypeID parameter;
	    	// otherwise getDeliveryTypeStr turns the parameter data into the label text.
	    	ReportParameter aParam = aReport.findParamByName("DeliveryTypeID");
	    	if (aParam != null)
	    		sb.append("Тип: " + ReportController.getDeliveryTypeStr(aParam.getParamData()));
	    		
	    	sb.append("</td> \n");
	    	
	    	// title
	    	sb.append("<td width='70%' align='center'> \n");
	    	sb.append("<h2>" + aReport.getReportDisplayName() + "</h2> \n");
	    	sb.append("</td> \n");
	    	
	    	sb.append("<td width='30%' align='center'> \n");
			
	    	 
			
			// SimpleDateFormat is not thread-safe, so a fresh local instance avoids sharing one
			// formatter between concurrent requests.
			SimpleDateFormat aDateFormat = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss");
			
			sb.append("Дата и час на<br>разпечатване:<br>" + aDateFormat.format(new Date()));
	    	
	    	sb.append("</td> \n");
	    	
	    	
	    	sb.append("</tr> \n");
	    	
	    	sb.append("</table> \n");
	    	
	    	return sb.toString();
	    }

		/**
		 * Writes two header rows. Non-object display fields take rowspan 2 and so fill both rows.
		 * The first row adds one cell per selected pharmacy spanning the object-field count, then
		 * one cell spanning the total-field count. The second row names the spanned columns.
		 * Example: with 2 pharmacies, 3 object fields and 1 total field, the first row has 2 cells
		 * of colspan 3 and 1 of colspan 1, and the second row has 6 + 1 = 7 cells.
		 */
		public static void getDetailHeaderHTML(Report aReport, PrintWriter out){
			ArrayList<ReportField> aFields = aReport.getDisplayFields();
			int i = 0;
			//--headers
			int aObjectFieldsCount = aReport.getObjectFields().size();
			int aTotalFieldsCount = aReport.getTotalFields().size();
			
			out.println("<tr class=\"rptTblHeader\">");
			
			for (i = 0; i < aFields.size(); i++) {
				if(!aFields.get(i).isObjectField()){
					
					
					out.println("<td rowspan='2' " +
							( (aFields.get(i).getWidth() > 0) ? ( " width='" + aFields.get(i).getWidth() + "px'") : "") +
							" style='border:1px solid black; align:center;' align='center'>");
					out.println(HtmlUtils.htmlEscape(aFields.get(i).getDisplayName()));
					out.println("</td>");
				}
			}
		
			// The same pharmacy list drives both header rows, so the group cells and the per-field
			// cells beneath them stay in step.
			ArrayList<Pharmacy> aSelectedPharmacyList = ReportController.getSelectedPharmacyList(aReport);

			// With no object fields, no pharmacy group cells are written, and the second-row loop
			// below also writes nothing for them.
			if (aReport.getObjectFields().size() > 0) { 
				for (Pharmacy ph: aSelectedPharmacyList) {
					out.println("<td colspan='" + aObjectFieldsCount + "' align='center' " + " style='border:1px solid black; align:center;' align='center'>");
					out.println(HtmlUtils.htmlEscape(ph.getName()));
					out.println("</td>");
				}
			}
			// The totals group cell is skipped when there are no total fields, matching the empty
			// totals loop in the second row.
			if (aReport.getTotalFields().size() > 0) {
				out.println("<td colspan='" + aTotalFieldsCount + "' align='center' " + " style='border:1px solid black; align:center;' align='center'>");
				out.println("Общо");
				out.println("</td>");
			}			
			
			out.println("</tr>");
			
			
			out.println("<tr class=\"rptTblHeader\">");
			
			for (i = 0; i < aSelectedPharmacyList.size(); i++) {			
				for (int j = 0; j < aReport.getObjectFields().size(); j++) {
					out.println("<td style='border:1px solid black; align:center;' align='center'>");
					out.println(HtmlUtils.htmlEscape(aReport.getObjectFields().get(j).getDisplayName()));
					out.println("</td>");
				}
			}
			
			
			for (i = 0; i < aTotalFieldsCount; i++) {
				out.println("<td style='border:1px solid black; align:center;' align='center'>");
				out.println(HtmlUtils.htmlEscape(aReport.getTotalFields().get(i).getDisplayName()));
				out.println("</td>");
			}
			out.println("</tr>");
		}
	    

		
		/**
		 * Reads the column named by the field from the current row and formats it by data type;
		 * any type not handled by the switch yields an empty string. INTEGER uses getInt, so SQL
		 * NULL shows as 0.
		 */
		public static String getFieldValueFromResultSet(ReportField aField, ResultSet rs)
				throws SQLException {
			
			String aRes = "";
			Date aFieldData;
			
			switch (aField.getDataType()) {
			case STRING:
				aRes = DBAdapter.checkString(rs.getString(aField.getName()));
				break;
			case INTEGER:
				aRes = "" + rs.getInt(aField.getName());
				break;
			case FLOAT:
				// The width-9 format pads the number and trim removes the padding. For example,
				// 3.14159 becomes "     3.14" and then "3.14". The decimal separator follows the
				// default locale.
				aRes = String.format("%9.2f", rs.getFloat(aField.getName())).trim();
				break;
			case BOOLEAN:
				// getBoolean returns false for SQL NULL, so a null shows as F.
				aRes = rs.getBoolean(aField.getName())? "T": "F";
				break;
			case DATE:
				
				// Any failure while reading the date is treated like NULL and gives an empty cell
				// rather than aborting the row.
				try{
					aFieldData = rs.getDate(aField.getName());	
				} catch (Exception e) {
					aFieldData = null;
				}
				
				if (aFieldData == null){
					aRes = "";
				}else{
					aRes = (new SimpleDateFormat("dd.MM.yyyy")).format(aFieldData);
				}
				break;
			case DATETIME:
				Date aTempDate;
				try{
					// getTimestamp keeps the time-of-day part. Timestamp extends Date, so the same
					// formatter type applies.
					aTempDate = rs.getTimestamp(aField.getName());
				}catch(Exception e){
					aTempDate = null;
				}
				if (aTempDate == null){
					aRes = "";
				}else{
					
					aRes = (new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")).format(aTempDate);
				}
				break;
		
		}
			return aRes;
		}	
		
		

		 
		/**
		 * Adds the current row to the field's footer accumulator. COUNT adds 1 for every row
		 * whatever the value and returns early, so it also skips the cache step. SUM and AVG add
		 * the INTEGER or rounded FLOAT column value, with 0 added when the read fails. AVG then
		 * increments its row count for a later calcAVG. That count is incremented even for data
		 * types that added no value.
		 */
		public static void updateFooterFieldValue(ReportField aField, ResultSet rs) {
			
			FooterField aFooterField = aField.getFooterField();
			int aInt;
			float aFloat;
			if (aFooterField.getFunctionType() == FooterFunctionType.COUNT) {
				aFooterField.addValue(1);
				return;
			}
			if ((aFooterField.getFunctionType() == FooterFunctionType.SUM) |
					(aFooterField.getFunctionType() == FooterFunctionType.AVG)) {
			
				if (aField.getDataType() == DataObjectPropertyType.INTEGER) {
					try {
						aInt = rs.getInt(aField.getName());
					} catch (SQLException e) {
						aInt = 0;
						e.printStackTrace();
					}
					aFooterField.addValue(aInt);
				} 
				if (aField.getDataType() == DataObjectPropertyType.FLOAT) {
					try {
						aFloat = MathUtils.rnd2(rs.getFloat(aField.getName()));
					} catch (SQLException e) {
						aFloat = 0;
						e.printStackTrace();
					}
					aFooterField.addValue(aFloat);
				} 
				if (aFooterField.getFunctionType() == FooterFunctionType.AVG) {
					aFooterField.incAVGCount();					
				}
			} 
				
			// For FLOAT fields with a field cache, each cache entry reads its own named column
			// from the same row and appends the rounded value. This runs for every function type
			// except COUNT.
			if (( aField.getDataType() == DataObjectPropertyType.FLOAT) && 
					(aFooterField.getFieldCache() != null)){ // cache the values of the related fields
				for(ReportFieldCacheData  rfcd: aFooterField.getFieldCache()) {
					float aFlt;
					try {
						aFlt = MathUtils.rnd2( rs.getFloat(rfcd.getFieldName()));
					} catch (SQLException e) {
						aFlt = 0;
						e.printStackTrace();
					}
					rfcd.addData(aFlt);
				}
			}
		}
	    
	    
		
		/**
		 * Only FLOAT gets a CSS class, used for numeric cells. The surrounding spaces let the
		 * result be concatenated straight into a td tag; other types give an empty string.
		 */
		public static String getRptFieldStyleClass(DataObjectPropertyType aType){
			String aRes = "";

			switch(aType){
			case FLOAT:
				aRes = " class='rptFloatCell' ";
				break;
			default:
				aRes = "";
				break;
			}
			
			return aRes;
		}
		
		 

	    
	    /**
	     * Footer accumulators are reset before reading, so a previous render of the same Report
	     * does not carry into these totals. On SQLException, the message is written into the page
	     * and the rows already written stay. The summary row is still emitted from whatever was
	     * accumulated, and the result set is closed in finally.
	     */
	    public static void getDetailDataHTML(Report aReport, PrintWriter out){
			String aFieldValue;
			ResultSet rs = ReportController.fillDataSet(aReport);
			aReport.resetFooterFields();
			
		 	try{
			
			
				boolean aIsEven = false;
				
				while(rs.next()){
					// Toggling before the row is written makes the first row rptRE, the second
					// rptRO, and so on.
					aIsEven = !aIsEven;
					out.println(String.format("<tr class='%s'> \n", (aIsEven? "rptRE": "rptRO")));
					
					for (ReportField aDisplayField:aReport.getDisplayFields()){ // we calculate footer fields for all listed fields
						
						// The formatted value and the footer update both read the same current
						// row, so the value must be taken before rs.next() advances.
						aFieldValue = ReportDesigner.getFieldValueFromResultSet(aDisplayField, rs);
						
						if (aDisplayField.hasFooterField()){
							updateFooterFieldValue(aDisplayField, rs);
						}
						out.println("<td nowrap cellpadding='3' " + getRptFieldStyleClass(aDisplayField.getDataType()) + ">");
						
						// The appended space keeps an empty value from producing an empty cell.
						out.println(HtmlUtils.htmlEscape(aFieldValue + " "));
						out.println("</td> \n");
					}
					
					for (ReportField aTotalField:aReport.getTotalFields()){ // we calculate footer fields for all listed fields
						
						aFieldValue = ReportDesigner.getFieldValueFromResultSet(aTotalField, rs);
						
						if (aTotalField.hasFooterField()){
							updateFooterFieldValue(aTotalField, rs);
						}
						out.println("<td " + getRptFieldStyleClass(aTotalField.getDataType()) + "> \n");
						
						out.println(HtmlUtils.htmlEscape(aFieldValue + " "));
						out.println("</td> \n");
					}			
								
					out.println("</tr> \n");
				}
			} catch (SQLException e) {
				out.println(e.getMessage());
				e.printStackTrace();
			} finally {
				DBUtils.closeResultSet(rs);
			}
			
			
			// The summary row comes after the loop so each FooterField holds the result over all
			// rows. Display fields finalize AVG or the percent calculation before getValue is
			// read. Fields without a footer get a blank cell.
			out.println("<tr class=\"rptSummary\"> \n");
			
			for (ReportField aDisplayField:aReport.getDisplayFields()){
				
				aFieldValue = ""; 
				if (aDisplayField.hasFooterField()){
					if ( aDisplayField.getFooterField().getFunctionType() == FooterFunctionType.AVG){
						aDisplayField.getFooterField().calcAVG();
					}else{
						if ( aDisplayField.getFooterField().getFunctionType() == FooterFunctionType.CALC_PERCENT_FIRST_SECOND_DIF_SECOND){
							aDisplayField.getFooterField().calcPercentFirstSecondDivSecond();
						}
					}
					aFieldValue = aDisplayField.getFooterField().getLabel() + " " + aDisplayField.getFooterField().getValue();
				}
				
				out.println("<td nowrap " + getRptFieldStyleClass(aDisplayField.getDataType()) + "> \n");
				// An empty value becomes a space, and the appended space below then makes it two
				// spaces.
				if (aFieldValue.equals("")){
					aFieldValue = " ";
				}
				out.println(HtmlUtils.htmlEscape(aFieldValue + " "));
				out.println("</td> \n");
			}
			

			// Total columns finalize only AVG; the percent calculation is not run for them here.
			for (ReportField aTotalField:aReport.getTotalFields()){
				
				aFieldValue = "";
				if (aTotalField.hasFooterField()){
					if ( aTotalField.getFooterField().getFunctionType() == FooterFunctionType.AVG){
						aTotalField.getFooterField().calcAVG();
					}
					aFieldValue = aTotalField.getFooterField().getLabel() + " " + aTotalField.getFooterField().getValue();
				}
				
				out.println("<td nowrap " + getRptFieldStyleClass(aTotalField.getDataType()) + "> \n");
				if (aFieldValue.equals("")){
					aFieldValue = " ";
				}
				out.println(HtmlUtils.htmlEscape(aFieldValue + " "));
				out.println("</td> \n");
			}			
			
			out.println("</tr> \n");
	    }
 
/**
 * Same three-cell layout as getTitleSectionHTML; only the caption before the timestamp differs.
 */
public static String getTitleSectionHTMLExt(Report aReport){
	    	
	    	StringBuilder sb = new StringBuilder();
	    	sb.append("<table cellpading='0' cellspacing='0' border='0' width='100%'> \n");
	    	
	    	sb.append("<tr> \n");
	    	
	    	
	    	sb.append("<td width='10%' valign='top'> \n");
	    	

	    	ReportParameter aParam = aReport.findParamByName("DeliveryTypeID");
	    	if (aParam != null)
	    		sb.append("Тип: " + ReportController.getDeliveryTypeStr(aParam.getParamData()));
	    		
	    	sb.append("</td> \n");
	    	
	    	// title
	    	sb.append("<td width='70%' align='center'> \n");
	    	sb.append("<h2>" + aReport.getReportDisplayName() + "</h2> \n");
	    	sb.append("</td> \n");
	    	
	    	sb.append("<td width='30%' align='center'> \n");
			
	    	 
			
			SimpleDateFormat aDateFormat = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss");
			
			sb.append("Дата и час на<br>генериране:<br>" + aDateFormat.format(new Date()));
	    	
	    	sb.append("</td> \n");
	    	
	    	
	    	sb.append("</tr> \n");
	    	
	    	sb.append("</table> \n");
	    	
	    	return sb.toString();
	    }

		/**
		 * Writes a single header row inside thead. Each pharmacy and object field pair gets its
		 * own cell labelled "pharmacy - field", for example 2 pharmacies × 3 object fields = 6
		 * cells. Total columns carry a fixed prefix, and non-object display fields keep their
		 * optional pixel width.
		 */
		public static void getDetailHeaderHTMLExt(Report aReport, PrintWriter out){
			out.println("<thead>\n");
			ArrayList<ReportField> aFields = aReport.getDisplayFields();
			int i = 0;
			//--headers
			int aTotalFieldsCount = aReport.getTotalFields().size();
			
			out.println("<tr class=\"rptTblHeader\">");
			
			for (i = 0; i < aFields.size(); i++) {
				if(!aFields.get(i).isObjectField()){
					
					
					out.println("<td " +
							( (aFields.get(i).getWidth() > 0) ? ( " width='" + aFields.get(i).getWidth() + "px'") : "") +
							" align='center'>");
					out.println(HtmlUtils.htmlEscape(aFields.get(i).getDisplayName()));
					out.println("</td>");
				}
			}
		
			ArrayList<Pharmacy> aSelectedPharmacyList = ReportController.getSelectedPharmacyList(aReport);

			if (aReport.getObjectFields().size() > 0) { 
				for (Pharmacy ph: aSelectedPharmacyList) {
					for (int j = 0; j < aReport.getObjectFields().size(); j++) {
						out.println("<td align='middle'>");
						out.println(HtmlUtils.htmlEscape(ph.getName() + " - " + aReport.getObjectFields().get(j).getDisplayName()));
						out.println("</td>");
					}
				}
			}
			
			for (i = 0; i < aTotalFieldsCount; i++) {
				out.println("<td align='middle'>");
				out.println(HtmlUtils.htmlEscape("Всички - " + aReport.getTotalFields().get(i).getDisplayName()));
				out.println("</td>");
			}
			out.println("</tr>");
			out.println("</thead>\n");
		}
 
		
	    /**
	     * Same row logic as getDetailDataHTML, but the data rows are wrapped in tbody and the
	     * summary in tfoot, and data cells carry no cellpadding attribute.
	     */
	    public static void getDetailDataHTMLExt(Report aReport, PrintWriter out){
	    	out.println("<tbody>\n");
			String aFieldValue;
			ResultSet rs = ReportController.fillDataSet(aReport);
			aReport.resetFooterFields();
			
		 	try{
			
			
				boolean aIsEven = false;
				
				while(rs.next()){
					aIsEven = !aIsEven;
					out.println(String.format("<tr class='%s'> \n", (aIsEven? "rptRE": "rptRO")));
					
					for (ReportField aDisplayField:aReport.getDisplayFields()){ // we calculate footer fields for all listed fields
						
						aFieldValue = ReportDesigner.getFieldValueFromResultSet(aDisplayField, rs);
						
						if (aDisplayField.hasFooterField()){
							updateFooterFieldValue(aDisplayField, rs);
						}
						out.println("<td nowrap " + getRptFieldStyleClass(aDisplayField.getDataType()) + ">");
						
						out.println(HtmlUtils.htmlEscape(aFieldValue + " "));
						out.println("</td> \n");
					}
					
					for (ReportField aTotalField:aReport.getTotalFields()){ // we calculate footer fields for all listed fields
						
						aFieldValue = ReportDesigner.getFieldValueFromResultSet(aTotalField, rs);
						
						if (aTotalField.hasFooterField()){
							updateFooterFieldValue(aTotalField, rs);
						}
						out.println("<td " + getRptFieldStyleClass(aTotalField.getDataType()) + "> \n");
						
						out.println(HtmlUtils.htmlEscape(aFieldValue + " "));
						out.println("</td> \n");
					}			
								
					out.println("</tr> \n");
				}
			} catch (SQLException e) {
				out.println(e.getMessage());
				e.printStackTrace();
				
			} finally {
				DBUtils.closeResultSet(rs);
			}
			// tbody is closed after the finally block, so it is written even when a SQLException
			// was caught above.
			out.println("</tbody>\n");
			out.println("<tfoot>\n");
			
			out.println("<tr class=\"rptSummary\"> \n");
			
			for (ReportField aDisplayField:aReport.getDisplayFields()){
				
				aFieldValue = ""; 
				if (aDisplayField.hasFooterField()){
					if ( aDisplayField.getFooterField().getFunctionType() == FooterFunctionType.AVG){
						aDisplayField.getFooterField().calcAVG();
					}else{
						if ( aDisplayField.getFooterField().getFunctionType() == FooterFunctionType.CALC_PERCENT_FIRST_SECOND_DIF_SECOND){
							aDisplayField.getFooterField().calcPercentFirstSecondDivSecond();
						}
					}
					aFieldValue = aDisplayField.getFooterField().getLabel() + " " + aDisplayField.getFooterField().getValue();
				}
				
				out.println("<td nowrap " + getRptFieldStyleClass(aDisplayField.getDataType()) + "> \n");
				if (aFieldValue.equals("")){
					aFieldValue = " ";
				}
				out.println(HtmlUtils.htmlEscape(aFieldValue + " "));
				out.println("</td> \n");
			}
			

			for (ReportField aTotalField:aReport.getTotalFields()){
				
				aFieldValue = "";
				if (aTotalField.hasFooterField()){
					if ( aTotalField.getFooterField().getFunctionType() == FooterFunctionType.AVG){
						aTotalField.getFooterField().calcAVG();
					}
					aFieldValue = aTotalField.getFooterField().getLabel() + " " + aTotalField.getFooterField().getValue();
				}
				
				out.println("<td nowrap " + getRptFieldStyleClass(aTotalField.getDataType()) + "> \n");
				if (aFieldValue.equals("")){
					aFieldValue = " ";
				}
				out.println(HtmlUtils.htmlEscape(aFieldValue + " "));
				out.println("</td> \n");
			}			
			out.println("</tr> \n");
			out.println("</tfoot>\n");
	    }

}
