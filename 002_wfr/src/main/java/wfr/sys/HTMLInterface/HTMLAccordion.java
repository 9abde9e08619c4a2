/*
 * Answers the accordion component's data requests with JSON, in one of two modes chosen by its
 * properties. When "consultaSQL" is set, the query runs on the component's data source and each
 * row's first two columns become a code and title pair under type "content". Otherwise the
 * "ListaTitulo" property names forms, which are resolved into description, code, width and height
 * under type "form" and keyed by the name given in the list. The reply is written in both modes
 * and carries success "1", or "0" if anything threw along the way.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.web.actions.ComponentDataAction;

public class HTMLAccordion extends HTMLMakerFlowComponent {
	
	private static final long serialVersionUID = 4818207874479786309L;

	public HTMLAccordion(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent com, ResultSet rs, PrintWriter pw) throws Exception {
		super(htmli, data, sys, com, rs, pw);
	}

	@Override
	protected boolean isJavascriptComponent() {
		return true;
	}
	
	@Override
	public void handleDataRequest(ComponentDataAction action) throws Exception {
		super.handleDataRequest(action);
		Map<String,Object> properties = getComponentPropertiesWithHidden();
		DBConnection connection = data.connection(com.getProperty(ComponentProperty.FONTEDEDADOS));
		JSONObject json = new JSONObject();
		try {
			String sql = (String) properties.get("consultaSQL");
			PreparedSQL prepared = null;
			if (sql != null && !sql.isEmpty()) {
				json.put("type", "content");
				// Query parameters are filled from the current record when there is one, otherwise
				// from the form instance in the request.
				if (rs != null) {
					prepared = data.parseParams(sql, rs, action.getRequest());
				} else {
					prepared = data.parseParams(sql, action.getFormInstance(), action.getRequest());
				}
				List<Object> values = null;
				if (prepared instanceof PreparedSQL) {
					values = new ArrayList<Object>(prepared.getValues());
				} else {
					values = new ArrayList<Object>();
				}
				ResultSet result = connection.getResultSet(prepared.toString(), values);
				List<String[]> content = new ArrayList<String[]>();
				// Only columns 1 and 2 are read, so the query must return the code first and the
				// title second.
				while (result.next()) {
					String code = result.getString(1);
					String title = result.getString(2);
					content.add(new String[] { code, title });
				}
				json.put("content", content);
				json.put("success", "1");
			} else {
				json.put("type", "form");
				Map<String,String[]> contents = new HashMap<String,String[]>();
				String menu = (String) properties.get("ListaTitulo");
				if (menu != null && !menu.isEmpty()) {
					// The list is URL-decoded with the configured charset, then split on "|" into
					// key=value entries; for example "Formulario=A|Formulario=B" asks for two
					// forms, stored under A and B.
					String menuDecoded = URLDecoder.decode(menu, Settings.CHARSET);
					if (menuDecoded.contains("|")) {
						String[] menuArray = menuDecoded.split(Pattern.quote("|"));
						for (int i = 0; i < menuArray.length; i++) {
							String[] content = menuArray[i].split(Pattern.quote("="));
							// Entries whose key is not Formulário or Formulario, in any case, are
							// ignored. In this multi-entry branch the value is looked up as a form
							// GUID.
							if (content[0].equalsIgnoreCase("Formulário") || content[0].equalsIgnoreCase("Formulario")) {
								WFRForm form = action.getSystem().getFormByGuid(content[1]);
								if (form != null) {
									contents.put(content[1], new String[] { form.getDescription(), ((Integer) form.getCode()).toString(), ((Integer) form.getWidth()).toString(), ((Integer) form.getHeight()).toString() });
								}
							}
						}
					} else if (menuDecoded.contains("=")) {
						// A single entry without "|" is resolved through getForm with a connection
						// instead of by GUID.
						String[] content = menuDecoded.split(Pattern.quote("="));
						if (content[0].equalsIgnoreCase("Formulário") || content[0].equalsIgnoreCase("Formulario")) {
							WFRForm form = action.getSystem().getForm(content[1], action.getHtmlInterface().getData().connection());
							if (form != null) {
								contents.put(content[1], new String[] { form.getDescription(), ((Integer) form.getCode()).toString(), ((Integer) form.getWidth()).toString(), ((Integer) form.getHeight()).toString() });
							}
						}
					}
				}
				json.put("content", contents);
				json.put("success", "1");
			}
		} catch (Exception e) {
			json.put("success", "0");
			// The stack trace and the error text in "details" are produced only in debug mode.
			if (Functions.isDebugMode()) {
				e.printStackTrace();
				json.put("details", e.toString());
			}
		}
		action.writeOutput("application/json", json.toString());
	}
}
