/*
 * Serves the form for creating, editing, cancelling and deleting one article group, and saves the
 * result. The group being edited lives in the session under EDIT_SESSION_OBJECT across round
 * trips. Each post copies the submitted fields into that object and then chooses one of three
 * paths. It either redraws the form, calls ArticleGroupController to save or delete and redirects
 * to the list servlet, or shows an error dialog. The page script submits the form back here with
 * the chosen edit action id and the list offset in hidden fields.
 */
package dortetor.action;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dortetor.HtmlUtils;
import dortetor.SessionUtils;
import dortetor.businessobjects.ArticleGroup;
import dortetor.businessobjects.DataObjectPropertyType;
import dortetor.controller.ArticleGroupController;
import dortetor.data.DatabaseConnector;
import dortetor.myutils.HTMLDialogs;
import dortetor.myutils.ObjectHTMLUtils;
import dortetor.myutils.SecurityUtils;

/**
 * Servlet implementation class ArticleGroupServlet
 */
public class ArticleGroupServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private Connection aConn = null;
	private static final String EDIT_OBJECT_KEY_PARAM = "group_id";
	private static final String ACTIVE_PAGE_INDEX_PARAM = "active_page_index";
	private static final String ACTION_ID_PARAM = "action_id";
	private static final String EDIT_OBJECT_ACTION_ID_PARAM = "edit_article_group_action_id";
	private static final String EDIT_SESSION_OBJECT = "edit_article_group_object";
	private static final String VIEW_NOM_SERVLET = "doViewArticleGroupNom";
	private static final String HTML_FORM_NAME = "artgrpfrm";
	private static final String EDIT_OBJECT_SERVLET = "doEditArticleGroup";
	
	private static final String FORM_CAPTION = "Данни за група";

	/**
	 * Copies every non-service request parameter onto the group through
	 * ArticleGroupController.setProperty and collects the messages it returns. The action_id and
	 * edit_article_group_action_id parameters are not excluded, so they are passed to setProperty
	 * like the data fields.
	 */
	private ArrayList<String> setArticleGroupObjProperties(ArticleGroup aArticleGroup, HttpServletRequest aRequest) {
		ArrayList<String> aRes = new ArrayList<String>();
		String aName;
		Enumeration e = aRequest.getParameterNames();
		while (e.hasMoreElements()) {
			aName = (String)e.nextElement();
			if (isServiceParam(aName)) {
				continue;
			} else {
				String aValue = aRequest.getParameter(aName).toString();
				String aPropAssignRes = ArticleGroupController.setProperty(aArticleGroup, aName, aValue);
				// An empty string from setProperty means the value was accepted, and anything else
				// is kept as an error message for the caller.
				if (!aPropAssignRes.equals("")) {
					aRes.add(aPropAssignRes);
				}
			}
		}
		return aRes;
	}
	
	/**
	 * Builds the client script for the form. submitIt1 writes into the hidden inputs with ids
	 * offset and edit_article_group_action_id and posts the form named artgrpfrm, so those names
	 * must stay in step with the markup written in doPost.
	 */
	private String getJavaScriptStatements() {
		StringBuilder	sb = new StringBuilder();
		sb.append("<script type=\"text/javascript\" src=\"my_js/dataCheck.js\"></script>");
		sb.append("<script type=\"text/javascript\" src=\"my_js/tabHandle.js\"></script>");
		sb.append("<script>");
		sb.append("function submitIt1(aActionId, aOffset){\n");		
		// Only the confirm action (1) asks the user first, and cancelling the dialog leaves the
		// form unsubmitted.
		sb.append("if ((aActionId == 1) && (!confirm('Сигурни ли сте, че желаете да регистрирате заявка за промяна на групата стоки?'))) return;");
		sb.append("document.getElementById('offset').value = aOffset;\n");
		sb.append("document.getElementById('edit_article_group_action_id').value = aActionId;\n");
		sb.append("document.artgrpfrm.submit();\n");
		sb.append("}\n");
		sb.append("</script>");

		return sb.toString();		
	}
	
	/**
	 * Service parameters are navigation state, not group properties, so
	 * setArticleGroupObjProperties must not pass them to setProperty.
	 */
	private boolean isServiceParam(String name) {
		if ((name.equals(ArticleGroupServlet.EDIT_OBJECT_KEY_PARAM)) || (name.equals(ArticleGroupServlet.ACTIVE_PAGE_INDEX_PARAM)) || (name.equals("offset"))) {
			return true;
		} else {
			return false;
		}
	}
	
	private void displayNewPropertiesDataErrors(ArrayList<String> aErrorList, PrintWriter out) {
		out.println(HTMLDialogs.getErrors("", aErrorList, true));
	}
	
	/**
	 * Field order for keyboard tabbing, ending at the OK button id. The first six names are the
	 * same strings used as field names in getArticleGroupDetailHTML.
	 */
	private static final String[] ARTICLE_GROUP_TAB_STOP = {"ArticleGroupName",
																												"ArticleGroupMaxOverrate",
																												"ArticleGroupDefaultDiscount",
																												"ArticleGroupDefaultNZOKDiscount",
																												"ArticleGroupCustomCardsDiscount",
																												"ArticleGroupTicketGroup", "aBtnOk"};	
	
	private String getJSTabStopDescription() {
		StringBuilder sb = new StringBuilder();
		sb.append("<script>\n");
		sb.append("var aTabStopArray = [\n");
		for (int i = 0; i < ARTICLE_GROUP_TAB_STOP.length; i++) {
			// A comma follows every entry except the last. With these seven names the output is
			// "ArticleGroupName",...,"ArticleGroupTicketGroup","aBtnOk".
			sb.append(String.format("\"%1$s\"%2$s", ARTICLE_GROUP_TAB_STOP[i], i < (ARTICLE_GROUP_TAB_STOP.length - 1) ? "," : ""));
		}
		sb.append("];\n");
		sb.append("</script>");
		return sb.toString();
	}

	protected void doPost(HttpServletRequest aRequest,
			HttpServletResponse aResponse) throws ServletException, IOException {
		// The request encoding has to be set before the first getParameter call, or the Cyrillic
		// form values are decoded with the default charset.
		aRequest.setCharacterEncoding("cp1251");
		String aArticleGroupID = aRequest
				.getParameter(ArticleGroupServlet.EDIT_OBJECT_KEY_PARAM);
		String aActionId = aRequest
				.getParameter(ArticleGroupServlet.ACTION_ID_PARAM);
		ArticleGroup aArticleGroup = null;
		HttpSession session = aRequest.getSession();
		if (aActionId == null) {
			aActionId = "0";
		}
		// action_id 1 starts a new group: the stored edit object is dropped and the id becomes -1,
		// so the next lookup returns null and a fresh object is created below.
		if (aActionId.equals("1")) {
			aArticleGroupID = "-1";
			session.removeAttribute(ArticleGroupServlet.EDIT_SESSION_OBJECT);
		}

		aArticleGroup = (ArticleGroup) session
				.getAttribute(ArticleGroupServlet.EDIT_SESSION_OBJECT);

		aResponse.setCharacterEncoding("cp1251");
		PrintWriter out = aResponse.getWriter();
		// One JDBC connection is cached per session and reused by later requests from the same
		// user.
		Connection aConn = (Connection) session.getAttribute("db_connection");
		if (aConn == null) {
			aConn = DatabaseConnector.getConnection();
			session.setAttribute("db_connection", aConn);
		}
		// This check comes before any output and outside the try block, so a refused user gets
		// only the redirect, with no header or footer.
		if (!SecurityUtils.getHasPermission((Integer)session.getAttribute("CURRENT_USER_ID"), SecurityUtils.getPermissionId(22), aConn)) {
			aResponse.sendRedirect("no_permission.jsp");
			return;
		}
		int aAppUserId = SessionUtils.getAppUserId(aRequest);
		out.println("<html>");
		out.println("<head><title>Данни за група</title>");
		out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\" />");
		out.println("<link type=\"text/css\" rel=\"stylesheet\" href=\"style1.css\">");
		out.println(this.getJavaScriptStatements());
		out.println("</head>");
		out.println("<body onLoad='javascript:initKeyCtrls();'>");
		getServletConfig().getServletContext()
				.getRequestDispatcher("/header.jsp")
				.include(aRequest, aResponse);
		getServletConfig().getServletContext()
				.getRequestDispatcher("/menu.jsp").include(aRequest, aResponse);

		// Everything in this block ends in the finally clause, which appends the footer and
		// closing tags.
		try {

			int aIntArticleGroupID;
			boolean aSaveActionRequested = false;
			String aOffset = aRequest.getParameter("offset");
			if (aOffset == null) {
				aOffset = "0";
			}
			int aIntOffset = 0;
			try {
				aIntOffset = Integer.parseInt(aOffset);
			} catch (Exception e) {
				aIntOffset = 0;
			}
			// A missing or non-numeric group id becomes 0, which means no explicit id was
			// requested.
			if (aArticleGroupID == null) {
				aIntArticleGroupID = 0;
			} else {
				try {
					aIntArticleGroupID = Integer.parseInt(aArticleGroupID);
				} catch (Exception e) {
					aIntArticleGroupID = 0;
					aArticleGroupID = null;
				}
			}

			// edit action ids: 1 - save, 2 - cancel, 3 - delete
			if (aActionId.equals("3")
					|| (aRequest
							.getParameter(ArticleGroupServlet.EDIT_OBJECT_ACTION_ID_PARAM) != null && (!aRequest
							.getParameter(ArticleGroupServlet.EDIT_OBJECT_ACTION_ID_PARAM)
							.equals("0")))) {
            // Reached for action_id 3 or for any edit action other than 0. A non-numeric edit
            // action id is treated as 2 (cancel).
            int aEditActionID;
    		if (! aActionId.equals("3")) {
					
						try {
							aEditActionID = Integer
									.parseInt(aRequest
											.getParameter(ArticleGroupServlet.EDIT_OBJECT_ACTION_ID_PARAM));
						} catch (Exception e) {
							aEditActionID = 2;
						}
					} else {
						aEditActionID = 3;
					}
					// Cancel discards the session copy so that the next visit starts fresh, and
					// returns to the list at the same page offset.
					if (aEditActionID == 2) {
						if (session
								.getAttribute(ArticleGroupServlet.EDIT_SESSION_OBJECT) != null) {
							session
									.removeAttribute(ArticleGroupServlet.EDIT_SESSION_OBJECT);
						}
						aResponse.sendRedirect(new StringBuilder(
								ArticleGroupServlet.VIEW_NOM_SERVLET)
								.append("?").append("offset=")
								.append(aIntOffset).toString());
						return;
					}
					if (aEditActionID == 1) {
						aSaveActionRequested = true;
					}
					// Delete works from the id in the request, not from the session object. On
					// success the browser goes back to the list, and on failure it gets an error
					// dialog.
					if (aEditActionID == 3) {
						try {
							ArticleGroupController.delete(aIntArticleGroupID,
									aAppUserId, aConn);
							aResponse.sendRedirect(new StringBuilder()
									.append(ArticleGroupServlet.VIEW_NOM_SERVLET).append("?")
									.append("offset=").append(aIntOffset).toString());
							return;
						} catch (Exception e) {
							displayError(e, out, aIntOffset);
							return;
						}						
					}
			}

			// The first request only creates and stores an empty object. Later requests apply the
			// posted fields to the stored one. Any rejected value turns a save request into a
			// redisplay, with the messages printed above the form.
			if (aArticleGroup == null) {
				aArticleGroup = new ArticleGroup();
				session.setAttribute(ArticleGroupServlet.EDIT_SESSION_OBJECT,
						aArticleGroup);
			} else {
				ArrayList<String> aErrorList = this
						.setArticleGroupObjProperties(aArticleGroup,
								aRequest);
				if (aErrorList.size() > 0) {
					aSaveActionRequested = false;
					displayNewPropertiesDataErrors(aErrorList, out);
				}
			}
			// When the request names no id, the session object's own id is used, so a repost
			// without group_id keeps editing the same group.
			if ((aIntArticleGroupID == 0) && (aArticleGroup.getID() >= 0)) {
				aIntArticleGroupID = aArticleGroup.getID();
			}
			if (!aSaveActionRequested) {
				try {
					// Because & binds tighter than |, this reads as (id 0 and unmodified) or
					// (requested id positive and different from the loaded one). For example,
					// group_id=7 while the session holds group 3 reloads group 7. A modified
					// object with a matching id keeps the user's unsaved edits.
					if ((aArticleGroup.getID() == 0)
							& (!aArticleGroup.isModified())
							| ((aIntArticleGroupID > 0) & (aIntArticleGroupID != aArticleGroup
									.getID()))) {
						ArticleGroupController.load(aArticleGroup,
								aIntArticleGroupID, aConn);
					}
				} catch (Exception e) {
					displayError(e, out, aIntOffset);
					return;
				}
				out.println("<center>");
				out.println(this.getJSTabStopDescription());
				// The form posts back to this servlet, and the hidden edit action id starts at 0
				// so that a plain reload is not taken as an action.
				out.println("<form name=\""+ ArticleGroupServlet.HTML_FORM_NAME +"\" method='post' action='"+ ArticleGroupServlet.EDIT_OBJECT_SERVLET +"'>");
				out.println("<input type='hidden' id='edit_article_group_action_id' name='edit_article_group_action_id' value='0'>");
				out.println(new StringBuilder().append(
						"<input type='hidden' id='offset' name='offset' value='")
						.append(aIntOffset).append("'>").toString());
				out.println("<table cellpadding=\"0\" cellspacing=\"0\">");
				out.println(ObjectHTMLUtils.getTitleRowHTML(ArticleGroupServlet.FORM_CAPTION));
				out.println("<tr><td>");
				out.println("<table class=\"edtDetailContent\" cellpadding=\"0\" cellspacing=\"0\">");
				out.println("<tr><td class=\"edtDetailContentVertBrdr\"></td>");
				out.println("<td width=\"10px\"></td>");
				out.println("<td>");
				out.println(getArticleGroupDetailHTML(aArticleGroup));
				out.println("</td>");
				out.println("<td class=\"edtDetailContentVertBrdr\"></td></tr>");
				out.println("<tr><td colspan=4 class=\"edtDetailContentBottomBrdr\"></td></tr>");
				out.println("</table>");
				out.println("</td></tr>");
				out.println("<tr><td colspan=4 class=\"edtDetailPanBottom\">");
				out.println("<table cellspacing='5px'>");
				out.println("<tr align='right'>");
				out.println("<td width='220px'>");
				out.println("</td>");
				// OK and Cancel both call submitIt1, with 1 (save) or 2 (cancel) and the current
				// offset.
				out.println(ObjectHTMLUtils
						.getButtonTdHTML(
								"&nbsp;Потвърди&nbsp;",
								new StringBuilder()
										.append("javascript:submitIt1(1, ")
										.append(aIntOffset).append(");")
										.toString(),
								"images/btnOK1.png", 0, 0, "aBtnOk"));
				out.println(ObjectHTMLUtils
						.getButtonTdHTML(
								"&nbsp;Откажи&nbsp;",
								new StringBuilder()
										.append("javascript:submitIt1(2, ")
										.append(aIntOffset).append(");")
										.toString(),
								"images/btnCancel1.png", 0, 0, "aBtnCancel"));
				out.println("</tr>");
				out.println("</table>");
				out.println("</td>");
				out.println("</tr>");
				out.println("</table>");
				out.println("</form>");

				out.println("</center>");
				return;
			} else {
				// After a successful save the list is opened without an offset, at its first page.
				try {
					ArticleGroupController.save(aArticleGroup, aAppUserId,
							aConn);
					aResponse
							.sendRedirect(ArticleGroupServlet.VIEW_NOM_SERVLET);
				} catch (Exception e) {
					displayError(e, out, aIntOffset);
					return;
				}
			}
		} finally {
			// The finally clause also runs after the returns and redirects inside the try block,
			// so the footer is always written once the page header has gone out.
			getServletConfig().getServletContext()
					.getRequestDispatcher("/footer.jsp")
					.include(aRequest, aResponse);
			out.println("</body>");
			out.println("</html>");
		}
	}

	/**
	 * Prints an error dialog with the HTML-escaped exception message and a link back to the list
	 * at the given offset. The caption is empty.
	 */
	private void displayError(Exception e, PrintWriter out, int aIntOffset) {
		String aCaption = "";
		out.println(HTMLDialogs.getError(aCaption,
				HtmlUtils.htmlEscape(e.getMessage()),
				new StringBuilder().append(VIEW_NOM_SERVLET).append("?")
						.append("offset=").append(aIntOffset).toString()));
	}
	
	/**
	 * Renders one row per editable property, filled from the current group values. Each field
	 * carries a client-side validation handler built from the property type and numeric arguments.
	 */
	private String getArticleGroupDetailHTML(ArticleGroup aArticleGroup) {
		StringBuilder sb = new StringBuilder();
		sb.append("<table>");
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		sb.append(ObjectHTMLUtils.getInputTextFieldRow("Наименование :", aArticleGroup.getName(), "ArticleGroupName", 
				280, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING,
																											 true,
																											 -1,
																											 100), true, true));
		sb.append(ObjectHTMLUtils.getInputTextFieldAfterTextRow("Макс. надценка : ",
																														String.valueOf(aArticleGroup.getMaxOverrate()),
																														"ArticleGroupMaxOverrate",
																														70,
																														"%",
																														ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.FLOAT, true, 0, -1)));
		sb.append(ObjectHTMLUtils.getInputTextFieldAfterTextRow("ТО в своб. продажби : ",
																														String.valueOf(aArticleGroup.getDefaultDiscount()),
																														"ArticleGroupDefaultDiscount",
																														70,
																														"%",
																														ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.FLOAT, true, 0, -1)));		
		sb.append(ObjectHTMLUtils.getInputTextFieldAfterTextRow("ТО в рецепти НЗОК : ",
																														String.valueOf(aArticleGroup.getDefaultNZOKDiscount()),
																														"ArticleGroupDefaultNZOKDiscount",
																														70,
																														"%",
																														ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.FLOAT, true, 0, -1)));
		sb.append(ObjectHTMLUtils.getInputTextFieldAfterTextRow("ТО клиентски карти : ",
																														String.valueOf(aArticleGroup.getCustomCardsDiscount()),
																														"ArticleGroupCustomCardsDiscount",
																														70,
																														"%",
																														ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.FLOAT, true, 0, -1)));
		sb.append(ObjectHTMLUtils.getInputTextFieldRow("Група кас. апарат :", String.valueOf(aArticleGroup.getTicketGroup()),
			"ArticleGroupTicketGroup",
			70, ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.INTEGER, true,
				1, 4), true, true));		
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		sb.append("</table>");
		return sb.toString();
	}

	/**
	 * GET is handled exactly like POST, so links and form posts share the same logic.
	 */
	protected void doGet(HttpServletRequest aRequest,
			HttpServletResponse aResponse) throws ServletException, IOException {
		doPost(aRequest, aResponse);
	}

}
