/*
 * Serves a calendar component whose dates and events come from SQL queries named in component
 * properties. designJsObject adds two flags to the client object. handleDataRequest answers client
 * requests. With a type parameter "a", "d" or "e", it adds, deletes or edits a row in the main
 * table of the activity query, or returns a command opening a configured edit form. Without a
 * type, it returns JSON with holidays from the date query and events from the activity query
 * inside the requested range. The event id column's SQL type is cached in a field and in the HTTP
 * session, so delete and edit can bind ids as numbers or text.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.web.actions.ComponentDataAction;

public class HTMLCalendar extends HTMLMakerFlowComponent  {

	private static final long serialVersionUID = 3924470586073882619L;

    /**
     * -1 means the id column type is not yet known. It is filled by tryAssignEventIdDataType and
     * reloaded from the session by getEventIdDataType.
     */
    private int eventIdDataType = -1;

	public HTMLCalendar(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, sys, component, rs, out);
	}
	
	@Override
	protected boolean isJavascriptComponent() {
		return true;
	}
	
	@Override
	public void designJsObject() throws Exception {	
		super.designJsObject();
		
		Map<String, Object> props = getComponentPropertiesWithHidden();
		
		String selectAtividade = (String)props.get("consultaSQLAtividade");
		String idAtividade = (String)props.get("campoIDAtividade");

		// True when getTablesFromSQL finds more than one table in the activity query. Both flags
		// become properties of the client object created by super.designJsObject.
		Boolean hasMoreTables = WFRData.getTablesFromSQL(selectAtividade).size() > 1;
		Boolean hasEventsIds = (idAtividade != null && !idAtividade.isEmpty());
		
		out.println("d.c_" + component.getCode() + ".hasMoreTables = " + hasMoreTables + ";");
		out.println("d.c_" + component.getCode() + ".hasEventsIds = " + hasEventsIds + ";");
	}
	
	public Boolean isCalendarEditable() {
		// Only the text true, in any case and with surrounding spaces, enables editing. For
		// example " TRUE " counts and "1" does not.
		return ((String)component.getComponentProperties().get("Editavel")).trim().equalsIgnoreCase("true");
	}

	public int getEventIdDataType() {
		// Loads lazily from the session only while the field is -1 and a request with a session is
		// bound to the thread. The key joins form GUID and component name, so each calendar keeps
		// its own type. Values that are not Integer leave -1.
		if(this.eventIdDataType == -1 && HTMLInterface.CURRENT_REQUEST != null
				&& HTMLInterface.CURRENT_REQUEST.get() != null && HTMLInterface.CURRENT_REQUEST.get().getSession() != null) {
			Object dataType = HTMLInterface.CURRENT_REQUEST.get().getSession().getAttribute("e_datatype_" + component.getForm().getGuid() + component.getName());
			if(dataType != null && dataType instanceof Integer)
				this.eventIdDataType = (int)dataType;
		}
		return this.eventIdDataType;
	}

	/**
	 * Also stored in the session so lookups from later requests find the type without querying the
	 * table again.
	 */
	protected void setEventIdDataType(int dataType) {
		this.eventIdDataType = dataType;
		if(HTMLInterface.CURRENT_REQUEST != null && HTMLInterface.CURRENT_REQUEST.get() != null)
			HTMLInterface.CURRENT_REQUEST.get().getSession().setAttribute("e_datatype_" + component.getForm().getGuid() + component.getName(), eventIdDataType);
	}

	/**
	 * Selects the id column from the whole table only to read its type from the result set. The
	 * caller owns the connection, so only the result set is closed here. Errors are logged and the
	 * type stays -1.
	 */
	protected void tryAssignEventIdDataType(DBConnection connection, String tableName) { // A conexão não deve ser fechada aqui.
		if(getEventIdDataType() != -1 || connection == null || tableName == null || tableName.isEmpty())
			return;
		try {
			String idAtividade = (String) getComponentPropertiesWithHidden().get("campoIDAtividade");
			ResultSet tableRS = connection.getResultSet("SELECT " + idAtividade + " FROM " + tableName);
			tryAssignEventIdDataType(tableRS, idAtividade);
			if(tableRS != null)
				tableRS.close();
		} catch(Exception e) { logger.error(e.toString()); }
	}

	/**
	 * Reads the type from a result set that already contains the id column. It does nothing when
	 * the type is known.
	 */
	protected void tryAssignEventIdDataType(ResultSet rs, String idAtividade) {
		if(getEventIdDataType() != -1 || rs == null || idAtividade == null || idAtividade.isEmpty())
			return;
		try {
			setEventIdDataType(WFRData.getIntDataType(rs, idAtividade));
		} catch(Exception e) { logger.error(e.toString()); }
	}
	
	@Override
	public void handleDataRequest(ComponentDataAction action) throws Exception {
		super.handleDataRequest(action);
		
		String id = action.getParameter("req");
		String type = action.getParameter("type");
		JSONObject json = new JSONObject();
		
		// Set to false when a form-open command has already been written, or when the calendar is
		// not editable. In that case nothing is written.
		Boolean toOutput = true;
				
		Map<String, Object> props = getComponentPropertiesWithHidden();
		
		DBConnection connection = data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS));
		String selectDatas = (String)props.get("consultaSQL");
		String campoData = (String)props.get("campoData");
		String campoTitulo = (String)props.get("campoDescricao");
		String selectAtividade = (String)props.get("consultaSQLAtividade");
		String idAtividade = (String)props.get("campoIDAtividade");
		String campoDataAtividade = (String)props.get("campoDataAtividade");
		String campoDataFimAtividade = (String)props.get("campoDataFimAtividade");
		String campoTituloAtividade = (String)props.get("campoDescricaoAtividade");

		// Missing color columns become "", so the isEmpty checks in the events loop skip them.
		String calEventColorColumn = props.get("campoCorAtividade") != null ? (String)props.get("campoCorAtividade") : "";
		String calTextColorColumn = props.get("campoCorFonteAtividade") != null ? (String)props.get("campoCorFonteAtividade") : "";
		
		if(type != null && !type.isEmpty()) {
			//
			// An action is being requested
			//
			
			if(type.equalsIgnoreCase("a")) {
				//
				// Add item
				//
				
				if(isCalendarEditable()) {
					try {
						String title = action.getParameter("title");
						String start = action.getParameter("start");
						String end = action.getParameter("end");
						String allDay = action.getParameter("allDay");
						String tableName = WFRData.getMainTable((String)props.get("consultaSQLAtividade"));
						String editForm = (String)props.get("FormularioDeEdicao");
						
						// With an edit form configured, adding returns a text command that opens
						// that form with an empty filter and the onClose payload. No row is
						// inserted.
						if(editForm != null && !editForm.isEmpty()) {
							JSONObject jsonUpdateOnClose = getJSONUpdateOnClose(editForm);
							
							action.writeOutput("text/plain", 
	           			    HTMLForm.getFormOpenCommand(action.getSystem().getFormByGuid(editForm), "", 1, false, jsonUpdateOnClose.toString()));

							toOutput = false;
						} else {
							
							if(campoDataFimAtividade != null && !campoDataFimAtividade.isEmpty()) {
								Timestamp start_dt = Timestamp.valueOf(start);
								// allDay "true" in any case forces a null end, and an empty end
								// does too. A null end is stored as the start value, so with
								// allDay="false" and end="" both columns get the start.
								// Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss form.
								Timestamp end_dt = allDay.isEmpty() || !allDay.equalsIgnoreCase("true") ? 
										           !end.isEmpty() ? Timestamp.valueOf(end) : null
										           : null;
										           
								// Column and table names come from component properties; values
								// are bound as parameters. Each change is committed at once.
								PreparedStatement stmt = connection.getPreparedStatement("INSERT INTO " + tableName + " (" + campoDataAtividade + ", " + campoDataFimAtividade + ", " + campoTituloAtividade + ") VALUES (?, ?, ?)");
								try {
								stmt.setTimestamp(1, start_dt);
								stmt.setTimestamp(2, (end_dt == null) ? start_dt : end_dt);
								stmt.setString(3, title);
								
								stmt.execute();
								connection.commit();
								} finally {
								if(stmt != null) {
									stmt.close();
								}
								}
							} else {
								Timestamp start_dt = Timestamp.valueOf(start);
								PreparedStatement stmt = connection.getPreparedStatement("INSERT INTO " + tableName + " (" + campoDataAtividade + ", " + campoTituloAtividade + ") VALUES (?, ?)");
								try {
								stmt.setTimestamp(1, start_dt);
								stmt.setString(2, title);
								
								stmt.execute();
								connection.commit();
								} finally {
								if(stmt != null) {
									stmt.close();
								}
								}
							}
							
							
							json.put("success", "1");
						}
					} catch(Exception e) {
						logger.error(e.toString());
						json.put("success", "0");
						if(Functions.isDebugMode())
							json.put("details", e.toString());
					}
				} else {
					toOutput = false;
				}				
			} else if(type.equalsIgnoreCase("d")) {
				//
				// Delete an item
				//
				if(isCalendarEditable()) {
					try {
						String eventId = action.getParameter("id");
						
						// Deletion needs both an id parameter and a configured activity query;
						// otherwise success is "0".
						if(eventId != null && !eventId.isEmpty() && selectAtividade != null && !selectAtividade.isEmpty()) {
							String tableName = WFRData.getMainTable((String)props.get("consultaSQLAtividade"));
							
							PreparedStatement stmt = connection.getPreparedStatement("DELETE FROM " + tableName + " WHERE " + idAtividade + " = ?");
							try {
							
							// The type is resolved before binding. A numeric type with id "42"
							// calls setInt(1, 42). A non-numeric id for a numeric column throws
							// NumberFormatException, which is caught and reported as success "0".
							tryAssignEventIdDataType(connection, tableName);

							if(WFRData.isSQLNumber(getEventIdDataType())) {
								stmt.setInt(1, Integer.parseInt(eventId));
							} else {	
								stmt.setString(1, eventId);
							}
							
							stmt.execute();
							connection.commit();
							} finally {
							if(stmt != null) {
								stmt.close();
							}
							}
							
							json.put("success", "1");
						} else {
							json.put("success", "0");
						}
					} catch(Exception e) {
						logger.error(e.toString());
						json.put("success", "0");
						if(Functions.isDebugMode())
							json.put("details", e.toString());
					}
				} else {
					toOutput = false;
				}
			} else if(type.equalsIgnoreCase("e")) {
				//
				// Edit an item
				//
				if(isCalendarEditable()) {
					try {
						
						String tableName = WFRData.getMainTable((String)props.get("consultaSQLAtividade"));
						
						String editForm = (String)props.get("FormularioDeEdicao");
						
						if(editForm != null && !editForm.isEmpty()) {
							if(id != null && !id.isEmpty()) {

								tryAssignEventIdDataType(connection, tableName);

								// For example, id column "COD" with id 42 gives "COD=42", and
								// "@long" is appended when the column type is numeric.
								String filter = idAtividade + "=" + id;
								if(WFRData.isSQLNumber(getEventIdDataType()))
									filter += "@long";
								
								JSONObject jsonUpdateOnClose = getJSONUpdateOnClose(editForm);
								
								action.writeOutput("text/plain", 
				           			    HTMLForm.getFormOpenCommand(action.getSystem().getFormByGuid(editForm), filter, 2, false, jsonUpdateOnClose.toString()));
								
								toOutput = false;
							} else {
								json.put("success", "0");
							}
						} else {
							String eventId = action.getParameter("id");
							String title = action.getParameter("title");
							String start = action.getParameter("start");
							String end = action.getParameter("end");
							String allDay = action.getParameter("allDay");
							
							// Without an edit form, the row is updated in place using the same
							// start, end and allDay rules as adding.
							if(eventId != null && !eventId.isEmpty() && selectAtividade != null && !selectAtividade.isEmpty()) {
								Timestamp start_dt = Timestamp.valueOf(start);
								Timestamp end_dt = allDay.isEmpty() || !allDay.equalsIgnoreCase("true") ? 
										       	 	!end.isEmpty() ? Timestamp.valueOf(end) : null
										 			: null;

								PreparedStatement stmt = null;
								try {
								
								if(campoDataFimAtividade != null && !campoDataFimAtividade.isEmpty()) {									
									stmt = connection.getPreparedStatement("UPDATE " + tableName + " SET " + campoDataAtividade + " = ?, " + campoDataFimAtividade + " = ?," + campoTituloAtividade + " = ? WHERE " + idAtividade + " = ?");
									stmt.setTimestamp(1, start_dt);
									stmt.setTimestamp(2, (end_dt == null) ? start_dt : end_dt);
									stmt.setString(3, title);
									tryAssignEventIdDataType(connection, tableName);
									if(WFRData.isSQLNumber(getEventIdDataType()))
										stmt.setInt(4, Integer.parseInt(eventId));
									else
										stmt.setString(4, eventId);
									
									stmt.executeUpdate();
									connection.commit();
									if(stmt != null) {
										stmt.close();
									}
								} else {
									stmt = connection.getPreparedStatement("UPDATE " + tableName + " SET " + campoDataAtividade + " = ?, " + campoTituloAtividade + " = ? WHERE " + idAtividade + " = ?");
									stmt.setTimestamp(1, start_dt);
									stmt.setString(2, title);
									tryAssignEventIdDataType(connection, tableName);
									if(WFRData.isSQLNumber(eventIdDataType))
										stmt.setInt(3, Integer.parseInt(eventId));
									else
										stmt.setString(3, eventId);
									
									stmt.executeUpdate();
									connection.commit();
									if(stmt != null) {
										stmt.close();
									}
								}
								
								} finally {
									if(stmt != null)
										stmt.close();
								}
								json.put("success", "1");
							} else {
								json.put("success", "0");
							}
						
						}
					} catch(Exception e) {
						logger.error(e.toString());
						json.put("success", "0");
						if(Functions.isDebugMode())
							json.put("details", e.toString());
					}
				} else {
					toOutput = false;
				}
			}
		} else {
			//
			// Events list is being requested
			//
			
			Instant start = Instant.parse(action.getParameter("start"));
			Instant end = Instant.parse(action.getParameter("end"));
			
			List<Map<String, String>> holidays = new ArrayList<Map<String, String>>();
			List<Map<String, String>> events = new ArrayList<Map<String, String>>();

			ResultSet datesRS = null;
			
			if(selectDatas != null && !selectDatas.isEmpty()) {
				// The range condition adds two placeholders. The filter list holds parseParams
				// values first, then start and end.
				selectDatas = data.addSQLCondition(selectDatas, "(" + campoData + " BETWEEN ? AND ?)");
				
				Functions.checkInvalidCommand(selectDatas);
				
				Object sqlSelectDatas = null;

				// Parameters resolve against the current record when there is one, otherwise
				// against the request's form instance.
				if(rs != null)
					sqlSelectDatas = data.parseParams(selectDatas, rs, action.getRequest());
				else
					sqlSelectDatas = data.parseParams(selectDatas, action.getFormInstance(), action.getRequest());
					

				List<Object> filter = null;
				
				// parseParams may return a PreparedSQL with bound values or plain SQL text. The
				// values are copied into a new list so appending the range does not touch the
				// PreparedSQL.
				if(sqlSelectDatas instanceof PreparedSQL) {
					filter = new ArrayList<Object>(((PreparedSQL)sqlSelectDatas).getValues());
				} else {
					filter = new ArrayList<Object>();
				}
				
				filter.add(java.sql.Timestamp.from(start));
				filter.add(java.sql.Timestamp.from(end));
			
				datesRS = connection.getResultSet(sqlSelectDatas.toString(), filter);
				try {
	
				while(datesRS.next()) {
					Timestamp dt = datesRS.getTimestamp(campoData);
					Map<String, String> holiday = new HashMap<String, String>();
					holiday.put("title", datesRS.getString(campoTitulo));
					// Each holiday carries a title and the Timestamp.toString text of its date.
					holiday.put("date", dt.toString());
					holidays.add(holiday);
				}
				} finally {
					if(datesRS != null) {
						datesRS.close();
						datesRS = null;
					}
				}
	
				if(datesRS != null) {
					datesRS.close();
					datesRS = null;
				}
			}
			
			if(selectAtividade != null && !selectAtividade.isEmpty()) {
				// With an end column, a row matches when its start or its end lies in the range,
				// giving "((S BETWEEN ? AND ?) OR (E BETWEEN ? AND ?))" and four range values.
				// Without one, it gives "((S BETWEEN ? AND ?))" and two values.
				String selectData = data.addSQLCondition(selectAtividade, "((" + campoDataAtividade + " BETWEEN ? AND ?)" + 
						                                                   ((campoDataFimAtividade != null && !campoDataFimAtividade.isEmpty()) ? 
						                                                        " OR (" + campoDataFimAtividade + " BETWEEN ? AND ?))" : ")"
						                                                   ));
				
				Functions.checkInvalidCommand(selectData);
				
				Object sqlSelectAtividade = null;
				
				if(rs != null)
					sqlSelectAtividade = data.parseParams(selectData, rs, action.getRequest());
				else
					sqlSelectAtividade = data.parseParams(selectData, action.getFormInstance(), action.getRequest());
				
				List<Object> filter = null;
				
				if(sqlSelectAtividade instanceof PreparedSQL) {
					filter =  new ArrayList<Object>(((PreparedSQL)sqlSelectAtividade).getValues()); 
				} else {
					filter = new ArrayList<Object>();
				}
				
				filter.add(java.sql.Timestamp.from(start));
				filter.add(java.sql.Timestamp.from(end));
				if(campoDataFimAtividade != null && !campoDataFimAtividade.isEmpty()) {
					filter.add(java.sql.Timestamp.from(start));
					filter.add(java.sql.Timestamp.from(end));						
				}
				
				datesRS = connection.getResultSet(sqlSelectAtividade.toString(), filter);
				try {

				// Resolves the id type from this query's metadata before reading rows, caching it
				// for later delete and edit requests.
				tryAssignEventIdDataType(datesRS, idAtividade);
				
				while(datesRS.next()) {
					Timestamp dt = datesRS.getTimestamp(campoDataAtividade);
					Timestamp end_dt = null;
					
					if(campoDataFimAtividade != null && !campoDataFimAtividade.isEmpty()) {
						Timestamp activityEnd = datesRS.getTimestamp(campoDataFimAtividade);
						// A null end value falls back to the start, so every event gets "end"
						// whenever an end column is configured. "allDay" is set only when there is
						// no end column.
						end_dt = activityEnd == null ? dt : activityEnd;								
					}
					
					Map<String, String> event = new HashMap<String, String>();
					
					if(idAtividade != null && !idAtividade.isEmpty()) 
						event.put("id", datesRS.getString(idAtividade));
					
					event.put("title", datesRS.getString(campoTituloAtividade));
					event.put("start", dt.toString());

					if(end_dt != null) 
						event.put("end", end_dt.toString());
					else 
						event.put("allDay", "true");

					// Color columns are read only when configured, and each is stored under its
					// own key in the event map.
					if(!calEventColorColumn.isEmpty())
						event.put("eventColor", datesRS.getString(calEventColorColumn));

					if(!calTextColorColumn.isEmpty())
						event.put("textColor", datesRS.getString(calTextColorColumn));
					
					events.add(event);
				}
				} finally {
					if(datesRS != null) {
						datesRS.close();
						datesRS = null;
					}
				}
			
				if(datesRS != null) {
					datesRS.close();
					datesRS = null;
				}
			}
						
			// The response has the shape {"holidays":[...],"events":[...]}, with both lists empty
			// when their queries are not configured.
			json.put("holidays", holidays);
			json.put("events", events);
		}			
		
		// Send the response
		if(toOutput)
			action.writeOutput("application/json", json.toString());
	}

	/**
	 * Builds the payload passed to getFormOpenCommand for the edit form. It sets onClose to true
	 * and, under jsonProperties, the calling form GUID, the target form, the JS-escaped component
	 * name, action "wea" and method "updateData".
	 */
	private JSONObject getJSONUpdateOnClose(String targetForm) throws JSONException {
		JSONObject jsonUpdateOnClose = new JSONObject();

		jsonUpdateOnClose.put("onClose", true);
		jsonUpdateOnClose.put("jsonProperties", new JSONObject()
				.put("formGUID", getComponent().getForm().getGuid())
				.put("formTarget", targetForm)
				.put("component", Functions.stringToJs(getComponent().getName()))
				.put("action", "wea")
				.put("method", "updateData")
		);

		return jsonUpdateOnClose;
	}

}
