/*
 * Serves the data requests of a search component whose behaviour is driven by a URL-encoded JSON
 * configuration. The configuration holds one entry per form plus a shared "campos" entry listing
 * the display fields. The "params" request returns the visible forms and the display fields. The
 * "filter" request returns a JavaScript command that opens a target form pre-filtered. Any other
 * request runs a paged, case-insensitive LIKE search over every visible form's SQL and returns the
 * rows as JSON. The getRelatedForms and getDisplayFields helpers read the same configuration for
 * both the params answer and the search rows.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.web.actions.ComponentDataAction;

public class HTMLQuery extends HTMLMakerFlowComponent{

	private static final long serialVersionUID = 3262370602185016733L;
	private static Logger logger = Logger.getLogger(HTMLQuery.class);
	
	public HTMLQuery(HTMLInterface _htmli, WFRData _data, WFRSystem _sys, WFRComponent _comp,
			ResultSet _rs, PrintWriter _out) throws Exception {
		super(_htmli, _data, _sys, _comp, _rs, _out);
	}

	@Override
	protected boolean isJavascriptComponent(){
		return true;
	}

	@Override
	public void handleDataRequest(ComponentDataAction action) throws Exception{
		super.handleDataRequest(action);
		String type = action.getParameter("type");
		Map<String, Object> hc = getComponentPropertiesWithHidden();
		DBConnection conn = data.connection(com_2.getProperty(ComponentProperty.FONTEDEDADOS));
		String driver = conn.getDriverName().toLowerCase();
		String lp_ = (String) hc.get("LimiteRegistros");
		// With no LimiteRegistros property, pages hold 15 rows; a limit of 0 or less skips paging
		// entirely.
		int limit = (lp_ != null && !lp_.isEmpty()) ? Integer.parseInt(lp_) : 15;
		String json = (String) hc.get("JsonConfiguracao");
		JSONObject response = new JSONObject();
		// This is cleared only by the filter branch, which writes its own JavaScript output. When
		// the configuration is empty, an empty JSON object is still written.
		Boolean writeResponse = true;
		
		try {
			if(json != null && !json.isEmpty()){
				json = URLDecoder.decode(json, Settings.CHARSET);
				JSONObject config = new JSONObject(json);
				
				if(type.equalsIgnoreCase("params")){
					response.put("forms", getRelatedForms(config));
					response.put("fields", getDisplayFields(config));
					response.put("success", "1");
				}else if(type.equalsIgnoreCase("filter")){
					String target = action.getParameter("target");
					String filters = action.getParameter("filters");
					JSONObject filtersj = new JSONObject(filters);
					JSONObject form = config.getJSONObject(target);
					JSONObject filter = form.getJSONObject("filtro");
					JSONObject fields = form.getJSONObject("campos");
					
					// Builds "field=value" pairs joined by ";". Integer fields get "@long". For
					// example, filters {"a":"5"}, filtro {"a":"ID"} and campos {"ID":"inteiro"}
					// produce "ID=5@long".
					StringBuilder filtersb = new StringBuilder();
					
					Iterator<?> i = filtersj.keys();
					while(i.hasNext()){
						String k = (String)i.next();
						// Filter keys not declared in the form's "filtro" map, and empty values,
						// are skipped.
						if(filter.has(k)){
							String v = filtersj.getString(k);
							if(v == null || v.isEmpty())
								continue;
							String field = filter.getString(k);
							String type_ = fields.getString(field);
							filtersb.append(field).append("=").append(v);
							if(type_.equalsIgnoreCase("inteiro"))
								filtersb.append("@long");
							if(i.hasNext())
								filtersb.append(";");
						}
					}
					
					action.writeOutput(
							"text/javascript", 
							HTMLForm.getFormOpenCommand(action.getSystem().getForm(target, conn), filtersb.toString(), 2));
					writeResponse = false;
				}else{
					String pageNumber = action.getParameter("offset");
					String query = action.getParameter("query");
					// An empty search returns without writing any response.
					if(query.isEmpty())
						return;

					boolean hasResults = false;
					List<String> fieldsl = getDisplayFields(config);
					JSONArray data_names = config.names();

					for(int ci = 0; ci < data_names.length(); ci++){
						String formName = data_names.getString(ci);
						// "campos" is the shared display-field list, not a form, so it is skipped
						// here and in getRelatedForms.
						if(formName.equalsIgnoreCase("campos"))
							continue;
						JSONObject display = config.getJSONObject(formName);
						// "mostrar" may be a JSON boolean or a string; the string values "true"
						// and "1" count as visible. A missing or unreadable flag hides the form.
						Boolean showOnQuery = false;
						try{
							showOnQuery = display.getBoolean("mostrar");
						}catch(Exception e){
							try{
								String sov = display.getString("mostrar");
								showOnQuery = sov.equalsIgnoreCase("true") || 
										sov.equalsIgnoreCase("1");
							}catch(Exception ec){}
						}
						if(!showOnQuery)
							continue;

						WFRForm form = action.getSystem().getForm(formName, conn);
						JSONObject filter = display.getJSONObject("filtro");

						String sql = form.getSQL();
						Iterator<?> keys = filter.keys();
						// fc ends up as the number of LIKE placeholders appended to the SQL, and
						// it later decides how many search values are bound.
						int fc = 0;
						for(; keys.hasNext(); fc++){
							String k = (String)keys.next();
							String value = filter.getString(k);
							// Each filter column is cast to text in driver-specific syntax,
							// lowercased and matched with LIKE. The first condition is joined with
							// AND and the rest with OR. With more than one filter, the group is
							// wrapped in parentheses, so two filters give "AND ((... LIKE ?) OR
							// (... LIKE ?))".
							if(driver.contains("firebird") || driver.contains("interbase"))
								sql = data.addSQLCondition(sql, (fc == 0 && filter.length() > 1 ? " (" : " ")+"(LOWER(CAST("+value+" AS VARCHAR(32765))) LIKE ?)"+(fc >= (filter.length() - 1) && filter.length() > 1 ? ")" : ""), fc == 0 ? "AND" : "OR");
							else if(driver.contains("postgresql"))
								sql = data.addSQLCondition(sql, (fc == 0 && filter.length() > 1 ? " (" : " ")+"(LOWER(CAST("+value+" AS text)) LIKE ?)"+(fc >= (filter.length() - 1) && filter.length() > 1 ? ")" : ""), fc == 0 ? "AND" : "OR");
							else if(driver.contains("oracle"))
								sql = data.addSQLCondition(sql, (fc == 0 && filter.length() > 1 ? " (" : " ")+"(LOWER(TO_CHAR("+value+")) LIKE ?)"+(fc >= (filter.length() - 1) && filter.length() > 1 ? ")" : ""), fc == 0 ? "AND" : "OR");
							else if(driver.contains("mssql"))
								sql = data.addSQLCondition(sql, (fc == 0 && filter.length() > 1 ? " (" : " ")+"(LOWER(CAST("+value+" AS VARCHAR(MAX))) LIKE ?)"+(fc >= (filter.length() - 1) && filter.length() > 1 ? ")" : ""), fc == 0 ? "AND" : "OR");
							else if(driver.contains("mysql"))
								sql = data.addSQLCondition(sql, (fc == 0 && filter.length() > 1 ? " (" : " ")+"(LOWER(CONCAT(" + value + ", '')) LIKE ?)"+(fc >= (filter.length() - 1) && filter.length() > 1 ? ")" : ""), fc == 0 ? "AND" : "OR");
						}

						// Paging syntax depends on the database driver
						if(limit > 0){
							// The offset parameter is used as a row offset. With limit 15 and
							// offset 30, Firebird gets "ROWS 31 TO 45" and PostgreSQL/MySQL get
							// "LIMIT 15 OFFSET 30".
							Integer offset = (pageNumber != null && !pageNumber.isEmpty()) ? Integer.parseInt(pageNumber) : 0;
							String tabela = WFRData.getMainTable(sql);
							String upperSQL = sql.toUpperCase();
							int startSelect = upperSQL.indexOf("SELECT");
							// atributos is the column list between the first SELECT and the first
							// FROM. It is reused as the ROW_NUMBER ordering and as the outer
							// projection.
							String atributos = sql.substring(startSelect + "SELECT".length(), upperSQL.indexOf("FROM"));
							if(driver.contains("interbase") || driver.contains("firebird"))
								sql = "SELECT * FROM (" + sql + ") AS results ROWS "+(offset + 1)+" TO "+(offset + limit);
							else if(driver.contains("mssql") || driver.contains("db2")){
								// The first SELECT is replaced with one that adds a Tabela_RowNum
								// column. The outer query then keeps row numbers offset+1 through
								// offset+limit, aliased with the main table's name.
								String subsql = sql.replaceFirst(Pattern.quote(sql.substring(startSelect, startSelect + "SELECT".length())), "SELECT ROW_NUMBER() OVER(ORDER BY " + atributos + ") AS Tabela_RowNum, ");
								sql = "SELECT " + atributos + " FROM (" + subsql+ ") AS " + tabela + " WHERE " + tabela + ".Tabela_RowNum BETWEEN "+(offset + 1)+" AND " + (offset + limit);
							}else if(driver.contains("postgresql") || driver.contains("mysql"))
								sql = "SELECT * FROM (" + sql + ") AS results "+"LIMIT " + limit + " OFFSET " + offset;
							else if(driver.contains("oracle"))
								sql = data.addSQLCondition(sql, "(ROWNUM BETWEEN " + (offset + 1) + " AND " + (offset + limit) +")", "AND");
							else if(driver.contains("ingres"))
								sql = "SELECT * FROM (" + sql + ") AS results "+"OFFSET " + offset + " FETCH FIRST " + limit + " ROWS ONLY";
						}

						PreparedSQL ps = action.getData().parseParams(sql, form, request);
						// The lowercased search text, wrapped in %...%, is appended after the
						// form's own parameter values, once per LIKE condition counted in fc.
						ArrayList<Object> values = new ArrayList<Object>(ps.getValues());
						
						for(int i = 0; i < fc; i++)
							values.add("%"+(query.toLowerCase())+"%");

						ResultSet queryRs = conn.getResultSet2(ps.getSQL(), values);
						while(queryRs.next()){
							JSONObject jsElem = new JSONObject();
							jsElem.put("form", formName);
							int csc = 0;
							// Each row becomes an object keyed "0", "1", and so on, in
							// display-field order, so its columns line up with the "fields" list
							// returned by "params". Display fields absent from this form's filtro
							// map are sent as "".
							for(int c = 0; c < fieldsl.size(); c++){
								if(filter.has(fieldsl.get(c)))
									jsElem.put(Integer.valueOf(csc++).toString(), queryRs.getString(filter.getString(fieldsl.get(c))));
								else
									jsElem.put(Integer.valueOf(csc++).toString(), "");
							}
							// append creates the "data" array on the first row and adds to it
							// afterwards.
							response.append("data", jsElem);
							hasResults = true;
						}

					}

					response.put("hasResults", hasResults ? "true" : "false");
					response.put("success", "1");
				}
			}
		}catch (Exception e) {
			logger.error(e.toString());
			// Any failure is reported as success "0"; the exception text is added only in debug
			// mode.
			response.put("success", "0");
			if(Functions.isDebugMode())
				response.put("details", e.toString());
		}
		if(writeResponse)
			action.writeOutput("application/json", response.toString());
	}

	public Map<String, String> getRelatedForms(String json) throws Exception{
		JSONObject data = new JSONObject(json);
		return getRelatedForms(data);
	}

	/**
	 * Maps each visible form's configuration key to its "nome" value. Unlike handleDataRequest,
	 * this reads "mostrar" with getBoolean, which throws if the flag is missing or not a boolean.
	 */
	public Map<String, String> getRelatedForms(JSONObject data) throws Exception{
		Map<String, String> relatedForms = new HashMap<String, String>();
		JSONArray names = data.names();

		for(int i = 0; i < names.length(); i++){
			String name = names.getString(i);
			if(name.equalsIgnoreCase("campos"))
				continue;
			JSONObject relatedForm = data.getJSONObject(name);
			if(relatedForm.getBoolean("mostrar"))
				relatedForms.put(name, relatedForm.getString("nome"));
		}
		return relatedForms;
	}

	public List<String> getDisplayFields(String json) throws Exception{
		JSONObject data = new JSONObject(json);
		return getDisplayFields(data);
	}

	/**
	 * Returns the keys of the top-level "campos" object in the JSONObject's iteration order. The
	 * search rows use this same order for their positional columns.
	 */
	public List<String> getDisplayFields(JSONObject data) throws Exception{
		List<String> fields = new ArrayList<String>();
		JSONObject fieldsJSONObject = (JSONObject)data.get("campos");
		Iterator<?> i = fieldsJSONObject.keys();
		
		while(i.hasNext())
			fields.add((String)i.next());

		return fields;
	}
}
