/*
 * Shows the measure list of the Article kept in the session under edit_article_object, applies
 * edits to it, and sends the user back to the article editor doEditArticle when done. Each call to
 * doPost first copies the posted row values onto the article's measures through
 * setMeasuresProperties. It then performs the chosen add, delete, confirm or cancel action, and
 * otherwise renders the form again with any errors. The rows are rendered by getMeasuresDetailHTML
 * and getMeasureRowHTML, whose control names (MeasureNameID<i>, MeasureFactor<i>) are what
 * setMeasuresProperties reads back on the next post. The session's database connection reaches the
 * row renderer through a per-thread holder.
 */
package dortetor.action;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dortetor.HtmlUtils;
import dortetor.businessobjects.Article;
import dortetor.businessobjects.DataObjectPropertyType;
import dortetor.businessobjects.Measure;
import dortetor.controller.ArticleController;
import dortetor.data.DatabaseConnector;
import dortetor.myutils.HTMLDialogs;
import dortetor.myutils.ObjectHTMLUtils;

/**
 * Editor of the measures of the article in the session (edit_article_object), reached from the
 * article editor; the measures are stored together with the article.
 */
public class MeasuresServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private Connection aConn = null;

	//connection of the request being served by the current thread, used while rendering
	private final ThreadLocal<Connection> aRequestConn = new ThreadLocal<Connection>();

	private static final String EDIT_OBJECT_ACTION_ID_PARAM = "edit_measures_action_id";
	private static final String MEASURE_INDEX_PARAM = "measure_index";

	private static final String EDIT_SESSION_OBJECT = "edit_article_object";
	private static final String VIEW_NOM_SERVLET = "doViewArticleNom";
	private static final String EDIT_ARTICLE_SERVLET = "doEditArticle";
	private static final String HTML_FORM_NAME = "msrfrm";
	private static final String EDIT_OBJECT_SERVLET = "doEditMeasures";
	private static final String FORM_CAPTION = "Мерки на стока";

	//Applies the posted measure name and quantity of every row (MeasureNameID<i>, MeasureFactor<i>)
	private ArrayList<String> setMeasuresProperties(Article aArticle, HttpServletRequest aRequest){
		// Collects one message per row whose values fail checkInt; the caller shows them and, for
		// the confirm action, stays on the page instead of redirecting.
		ArrayList<String> aRes = new ArrayList<String>();
		
		for (int i = 0; i < aArticle.getMeasures().size(); i++){
			Measure m = aArticle.getMeasures().get(i);
			String aNameID = aRequest.getParameter("MeasureNameID" + i);
			String aFactor = aRequest.getParameter("MeasureFactor" + i);
			
			// A row absent from the request, as on a first visit by GET, keeps its current values.
			if ((aNameID == null) || (aFactor == null)){
				continue;
			}
			
			try{
				int aIntNameID = ObjectHTMLUtils.checkInt(aNameID, -1, -1);
				int aIntFactor = ObjectHTMLUtils.checkInt(aFactor, 1, -1);
				// The modified flag is raised only when a value actually changes, so resubmitting
				// the form unchanged leaves the flag as it was.
				if ((aIntNameID != m.getMeasureNameID()) || (aIntFactor != m.getFactor())){
					m.setMeasureNameID(aIntNameID);
					m.setFactor(aIntFactor);
					aArticle.setMeasuresModified(true);
				}
			}
			catch(Exception ex){
				// Errors from either field carry the quantity column's label shown in the table
				// header.
				aRes.add("Кол. в опаковка : " + ex.getMessage());
			}
		}
		
		return aRes;
	}
	
	private String getJavaScriptStatements(){
		StringBuilder sb = new StringBuilder();
		sb.append("<script type=\"text/javascript\" src=\"my_js/dataCheck.js\"></script>");
		
		sb.append("<script>");
		// submitIt1 fills the hidden offset, measure_index and action fields by id and posts the
		// form, so the hidden fields written at the start of the form must carry ids equal to
		// these names.
		sb.append("function submitIt1(aActionId, aOffset, aIndex){\n");
		sb.append("document.getElementById('offset').value = aOffset;\n");
		sb.append("document.getElementById('" + MEASURE_INDEX_PARAM + "').value = aIndex;\n");
		sb.append("document.getElementById('" + EDIT_OBJECT_ACTION_ID_PARAM + "').value = aActionId;\n");
		sb.append("document." + HTML_FORM_NAME + ".submit();\n");
		sb.append("}\n");
		sb.append("</script>");
		
		return sb.toString();
	}
	
	protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws ServletException, IOException {
		
		aRequest.setCharacterEncoding("cp1251");
		HttpSession session = aRequest.getSession();
		
		Article aArticle = (Article)session.getAttribute(EDIT_SESSION_OBJECT);
		
		aResponse.setCharacterEncoding("cp1251");
		PrintWriter out = aResponse.getWriter();
		
		// The connection is created once per session and reused on later requests of the same
		// session.
		Connection aConn = (Connection)session.getAttribute("db_connection");
		
		if (aConn == null){
			aConn = DatabaseConnector.getConnection();
			session.setAttribute("db_connection", aConn);
		}
		
		int aIntOffset = 0;
		
		try{
			// A missing or non-numeric offset falls back to 0, because parseInt throws on null
			// too; the offset is only carried along in redirects and the form to keep the list
			// position.
			aIntOffset = Integer.parseInt(aRequest.getParameter("offset"));
		}
		catch(Exception ex){
			aIntOffset = 0;
		}
		
		//no article in the session, so there are no measures to edit
		if (aArticle == null){
			aResponse.sendRedirect(VIEW_NOM_SERVLET + "?offset=" + aIntOffset);
			return;
		}
		
		//1 - confirm, 2 - cancel (back to the article), 3 - add a measure, 4 - delete a measure
		String aEditActionID = aRequest.getParameter(EDIT_OBJECT_ACTION_ID_PARAM);
		
		if (aEditActionID == null){
			aEditActionID = "0";
		}
		
		// Cancel leaves before the posted rows are applied; changes made to the session article by
		// earlier add or delete requests remain on it.
		if (aEditActionID.equals("2")){
			aResponse.sendRedirect(EDIT_ARTICLE_SERVLET + "?offset=" + aIntOffset);
			return;
		}
		
		// Posted rows are applied before add or delete so that unsaved edits in the other rows
		// survive the re-rendered form.
		ArrayList<String> aErrorList = setMeasuresProperties(aArticle, aRequest);
		
		if (aEditActionID.equals("3")){
			try{
				// The new row's quantity and measure come from the NewMeasure* controls; a
				// checkInt failure is reported and nothing is added.
				ArticleController.addMeasure(aArticle, new Measure(aArticle.getID(), 
						ObjectHTMLUtils.checkInt(aRequest.getParameter("NewMeasureFactor"), 1, -1), 0, false, 
						ObjectHTMLUtils.checkInt(aRequest.getParameter("NewMeasureNameID"), -1, -1)));
			}
			catch(Exception ex){
				aErrorList.add("Кол. в опаковка : " + ex.getMessage());
			}
		}
		
		if (aEditActionID.equals("4")){
			try{
				// measure_index is the row number i that submitIt1 received from the delete
				// button; a missing or out-of-range index throws and is reported instead of
				// deleting.
				ArticleController.deleteMeasure(aArticle, 
						aArticle.getMeasures().get(Integer.parseInt(aRequest.getParameter(MEASURE_INDEX_PARAM))));
			}
			catch(Exception ex){
				aErrorList.add("Изтриване на мярка : " + ex.getMessage());
			}
		}
		
		// Confirm returns to the article editor only when every row parsed; with errors the form
		// is shown again with the messages above it.
		if (aEditActionID.equals("1") && (aErrorList.size() == 0)){
			aResponse.sendRedirect(EDIT_ARTICLE_SERVLET + "?offset=" + aIntOffset);
			return;
		}
		
		// The connection is published for getMeasureRowHTML, which has no connection parameter; a
		// ThreadLocal keeps concurrent requests on this shared servlet instance from seeing each
		// other's connection.
		aRequestConn.set(aConn);
		out.println("<html>");
		out.println("<head><title>"+FORM_CAPTION+"</title>");
		out.println("<meta http-equiv=\"Content-Type\" "+
					"content=\"text/html; charset=windows-1251\" />");
		out.println("<link type=\"text/css\" rel=\"stylesheet\" "+
					"href=\"style1.css\">");
		out.println(getJavaScriptStatements());
		out.println("</head>");
		out.println("<body>");
			
		getServletConfig().getServletContext().getRequestDispatcher("/header.jsp").include(aRequest, aResponse);
		getServletConfig().getServletContext().getRequestDispatcher("/menu.jsp").include(aRequest, aResponse);
		
		if (aErrorList.size() > 0){
			out.println(HTMLDialogs.getErrors("", aErrorList, true));
		}
		
		out.println("<center>");
		out.println("<form name=\""+ HTML_FORM_NAME +"\" method='post' "+
						"action='"+ EDIT_OBJECT_SERVLET +"'>");
		// Hidden fields start as action 0 and index -1, so a post that did not go through
		// submitIt1 is treated as a plain redisplay.
		out.println(ObjectHTMLUtils.getInputHiddenField(EDIT_OBJECT_ACTION_ID_PARAM, "0"));
		out.println(ObjectHTMLUtils.getInputHiddenField(MEASURE_INDEX_PARAM, "-1"));
		out.println(ObjectHTMLUtils.getInputHiddenField("offset", "" + aIntOffset));
		out.println("<table cellpadding=\"0\" cellspacing=\"0\">");
		out.println(ObjectHTMLUtils.getTitleRowHTML(FORM_CAPTION + " - " + 
				HtmlUtils.htmlEscape(aArticle.getCyrName())));
		
		out.println("<tr><td>");
		//Content HTML
		out.println("<table class=\"edtDetailContent\" cellpadding=\"0\" cellspacing=\"0\">");
		out.println("<tr><td class=\"edtDetailContentVertBrdr\"></td>");
		out.println("<td width=\"10px\"></td>");
		out.println("<td>");
		
		//BEGIN - Details
		out.println(getMeasuresDetailHTML(aArticle, aIntOffset));
		// Cleared right after the only code that reads it, so the thread keeps no reference to the
		// connection after rendering.
		aRequestConn.remove();
		//END - Details
		
		out.println("</td>");
		out.println("<td class=\"edtDetailContentVertBrdr\"></td></tr>");
		out.println("<tr><td colspan=4 "+ "class=\"edtDetailContentBottomBrdr\"></td></tr>");
		out.println("</table>");
		//End Content HTML
		out.println("</td></tr>");
		
		out.println("<tr><td colspan=4 class=\"edtDetailPanBottom\">");
		out.println("<table cellspacing='5px'>");
		out.println("<tr align='right'>");
		out.println("<td width='220px'>");
		out.println("</td>");
		
		// Confirm and cancel pass index -1 because they act on no single row.
		out.println(ObjectHTMLUtils.getButtonTdHTML("&nbsp;Потвърди&nbsp;", "javascript:submitIt1(1, "+ aIntOffset +", -1);", "images/btnOK1.png", 0, 0, "aBtnOk"));
		
		out.println(ObjectHTMLUtils.getButtonTdHTML("&nbsp;Откажи&nbsp;", "javascript:submitIt1(2, "+ aIntOffset +", -1);", "images/btnCancel1.png", 0, 0, "aBtnCancel"));
		
		out.println("</tr>");
		out.println("</table>");
		out.println("</td>");
		out.println("</tr>");
		out.println("</table>");
		out.println("</form>");
		out.println("</center>");
		
		getServletConfig().getServletContext().getRequestDispatcher("/footer.jsp").include(aRequest, aResponse);
		out.println("</body>");
		out.println("</html>");
	}
	
	/**
	 * Builds one table row: a select filled from measure_name with aNameID preselected, the
	 * quantity text box with a client-side integer check, and the given button cell. Each call
	 * runs its own query, so an article with 3 measures costs 4 queries, counting the new-measure
	 * row.
	 */
	private String getMeasureRowHTML(String aNameIDCtrl, String aNameID, String aFactorCtrl, String aFactor, String aButtonHTML){
		return "<tr class='ctrlDataStyle'><td>" + 
				ObjectHTMLUtils.getSelectControl("", aNameID, aNameIDCtrl, 
						DatabaseConnector.openSQL("select id, name from measure_name order by name", aRequestConn.get()), 
						"id", "name", 1, 180, false) + 
				"</td><td><input type='text' id='" + aFactorCtrl + "' name='" + aFactorCtrl + "' value='" + 
				HtmlUtils.htmlEscape(aFactor) + "' style='width: 70px' onBlur=\"" + 
				ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.INTEGER, true, 1, -1) + 
				"\"></td>" + aButtonHTML + "</tr>";
	}
	
	/**
	 * Row i gets the controls MeasureNameID<i> and MeasureFactor<i> and a delete button posting
	 * action 4 with index i; the trailing new-measure row starts with no measure selected and
	 * quantity 1.
	 */
	private String getMeasuresDetailHTML(Article aArticle, int aIntOffset){
		StringBuilder sb = new StringBuilder();
		
		sb.append("<table>");
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 3));
		sb.append("<tr class='ctrlLabelStyle'><td>Мярка</td><td>Кол. в опаковка</td><td></td></tr>");
		
		for (int i = 0; i < aArticle.getMeasures().size(); i++){
			Measure m = aArticle.getMeasures().get(i);
			sb.append(getMeasureRowHTML("MeasureNameID" + i, "" + m.getMeasureNameID(), 
					"MeasureFactor" + i, "" + m.getFactor(), 
					ObjectHTMLUtils.getButtonTdHTML("Изтриване", "javascript:submitIt1(4, " + aIntOffset + ", " + i + ");", 
							"images/nom_delete.png", 0, 0)));
		}
		
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 3));
		sb.append("<tr class='ctrlLabelStyle'><td colspan='3'>Нова мярка</td></tr>");
		sb.append(getMeasureRowHTML("NewMeasureNameID", "", "NewMeasureFactor", "1", 
				ObjectHTMLUtils.getButtonTdHTML("Добави", "javascript:submitIt1(3, " + aIntOffset + ", -1);", 
						"images/nom_add.png", 0, 0)));
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 3));
		
		sb.append("</table>");
		return sb.toString();
	}
	
	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
		
		// GET is handled as POST, so following a link to the editor renders it with the session
		// article.
		doPost(aRequest, aResponse);
	}
}
