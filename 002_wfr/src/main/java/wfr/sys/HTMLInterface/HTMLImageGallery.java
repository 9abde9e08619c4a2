/*
 * Serves an image-gallery component backed by a configured SQL query. It answers client data
 * requests in three ways: listing image IDs, deleting one image row, or streaming one image's
 * bytes. The constructor reads the hidden component properties and probes the query's metadata
 * with a condition that never matches. It records the ID column's real name and data type, which
 * handleDataRequest uses to bind the image ID as text or as an integer. Deletion happens only when
 * PermitirExclusao is true.
 */
package wfr.sys.HTMLInterface;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import wfr.com.WFRComponent;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.web.actions.ComponentDataAction;

public class HTMLImageGallery extends HTMLMakerFlowComponent {
	private static final long serialVersionUID = -1164854944012193453L;
	
	/**
	 * Data type name of the campoID column; string binds IDs as text, and any other value makes
	 * them go through Integer.parseInt.
	 */
	private String type;
	
	/**
	 * Column name that campoID maps to in the underlying table, used in the DELETE condition.
	 */
	private String realField;
	
	private boolean allowDelete;
	
	/**
	 * Value of the type request parameter that selects listing; any type other than the two
	 * constants streams an image, with m choosing the thumbnail.
	 */
	public final static String REQUEST_TYPE_LIST_IMAGES = "l";
	
	public final static String REQUEST_TYPE_DELETE_IMAGE = "d";

	public HTMLImageGallery(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, sys, component, rs, out);

		loadComponentProperties();
	}
	
	/**
	 * Procura pelas propriedades do componente
	 * 
	 * @throws Exception Case any error occurs
	 */
	private void loadComponentProperties() throws Exception {
		final Map<?, ?> compProps = getComponentPropertiesWithHidden();
		
		// Delete stays off unless PermitirExclusao is present and parses as true.
		setAllowDelete(compProps.containsKey("PermitirExclusao") && 
					   Functions.stringToBoolean((String) compProps.get("PermitirExclusao")));
		
		final String consultaSQL = (String) compProps.get("consultaSQL");
		// Adding 1 <> 1 gives a query that returns no rows, so only column metadata is fetched.
		final String sqlCache = data.addSQLCondition(consultaSQL, "1 <> 1");

		createSQLMetaData(data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)), sqlCache);
		
		final String campoIDProp = (String) compProps.get("campoID");
		
		// If campoID is not among the query's columns, type and realField stay null, and a
		// streaming request retries the lookup.
		if (containsSQLMetaData(campoIDProp)) {
			final WFRMetaData signoFdIndiv = getSQLMetaData(campoIDProp);

			final String data = signoFdIndiv.getDataTypeAsString();
			
			setRealField(signoFdIndiv.getRealField());
			// An empty type name defaults to string, so IDs are bound as text.
			setType((data.isEmpty()) ? "string" : data);
		}
	}

	@Override
	protected boolean isJavascriptComponent() {
		return true;
	}

	@Override
	public void handleDataRequest(ComponentDataAction action) throws Exception {
		super.handleDataRequest(action);
		
		final String reqParam = action.getParameter("req");
		
		// An empty req parameter becomes the ID 0.
		final String imageID = reqParam.isEmpty() ? "0" : reqParam;
		final String reqType = action.getParameter("type");
		
		final Map<?, ?> compProps = getComponentPropertiesWithHidden();
		final DBConnection conexao = data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS));
		
		final String campoIDProp = (String) compProps.get("campoID");
		final String campoImg = (String) compProps.get("campoMiniatura");
		final String campoImgFull = (String) compProps.get("campoImagem");
		final String consultaSQL = (String) compProps.get("consultaSQL");		
		
		final JSONObject result = new JSONObject();
		
		if (reqType.equalsIgnoreCase(REQUEST_TYPE_LIST_IMAGES)) {
			try {
				PreparedSQL q = null;
				
				// Parameters in the query are resolved from the current row when rs is set, and
				// otherwise from the form instance and request.
				if (rs != null)
					q = data.parseParams(consultaSQL, rs, action.getRequest());
				else
					q = data.parseParams(consultaSQL, action.getFormInstance(), action.getRequest());	
				
				final ArrayList<Object> params;
				
				if (q instanceof PreparedSQL)
					params = new ArrayList<Object>(q.getValues());
				else
					params = new ArrayList<Object>();				
				
				final ResultSet rs = conexao.getResultSet(q.toString(), params);
				
				while (rs.next()) {
					// Each row appends its campoID value as text to the data array, giving for
					// example {"data":["3","7"],"success":true}.
					result.append("data", rs.getObject(campoIDProp).toString());	
				}
				
				result.put("success", true);
			}
			catch (Exception e) {
				// Failures still answer with success false, and the exception text is added only
				// in debug mode.
				e.printStackTrace();
				
				if (Functions.isDebugMode()) {
					result.put("details", e.toString());
				}
				
				result.put("success", false);
			}
			
			action.writeOutput("application/json", result.toString());
		}
		else if (reqType.equalsIgnoreCase(REQUEST_TYPE_DELETE_IMAGE) && isAllowDelete()) {
			try {
				final String table = WFRData.getMainTable(consultaSQL);
				final String realField = getRealField();
				
				// Deletes from the main table of the gallery query, matching realField against the
				// ID, which is bound as text or as an int depending on type.
				final PreparedStatement st = conexao.getPreparedStatement("DELETE FROM " + table + " WHERE " + 
																		  realField + " = ?");
				
				st.setObject(1, getType().equals("string") ? imageID : Integer.parseInt(imageID));
				
				conexao.execStatement(st);
				
				result.put("success", true);
			}
			catch (Exception e) {
				e.printStackTrace();
				
				if (Functions.isDebugMode()) {
					result.put("details", e.toString());
				}
				
				result.put("success", false);
			}
			
			action.writeOutput("application/json", result.toString());			
		}
		else {
			try {
				// Retries the metadata lookup with the unmodified query when the constructor did
				// not find campoID; failures are ignored, and the raw property name is then used
				// as the column.
				if (!containsSQLMetaData(campoIDProp))
					createSQLMetaData(data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)), consultaSQL);
				
				if (getType() == null && containsSQLMetaData(campoIDProp)) {
					final String dataType = getSQLMetaData(campoIDProp).getDataTypeAsString();
					
					setRealField(getSQLMetaData(campoIDProp).getRealField());
					setType((dataType.isEmpty()) ? "string" : dataType);
				}
			} catch (Exception ex) {
				// Ignore
			}
			
			final String campoID = containsSQLMetaData(campoIDProp) ?  
									  getSQLMetaData(campoIDProp).getRealField() :
									  campoIDProp;
			
			// Restricts the gallery query to the requested ID, whose value is added as the last
			// bind parameter after the query's own parameters.
			final String consultaWhere = data.addSQLCondition(consultaSQL, campoID + " = ?");
			
			PreparedSQL q = null;
			
			if (rs != null)
				q = data.parseParams(consultaWhere, rs, action.getRequest());
			else
				q = data.parseParams(consultaWhere, action.getFormInstance(), action.getRequest());

			final List<Object> params;
			
			if (q instanceof PreparedSQL)
				params = new ArrayList<Object>(q.getValues());
			else
				params = new ArrayList<Object>();

			// IDs bind as text when type is string and as int otherwise, so a non-numeric ID for a
			// numeric column throws NumberFormatException.
			params.add(getType().equals("string") ? imageID : Integer.parseInt(imageID));
			
			final ResultSet rs = conexao.getResultSet(q.toString(), params);		
			
			// When no row matches, nothing is written to the response.
			if (rs.next()) {
				action.getResponse().setHeader("Cache-Control", "private, max-age=2592000, no-cache, no-store");
				action.getResponse().setHeader("Pragma", "no-cache");
				action.getResponse().setContentType("application/octet-stream");
				
				// Type m asks for the thumbnail column campoMiniatura and falls back to
				// campoImagem when it is empty; any other type prefers campoImagem and falls back
				// to the thumbnail.
				final InputStream blob = rs.getBinaryStream(reqType != null && reqType.equalsIgnoreCase("m") ? 
														   ((campoImg != null && campoImg.length() > 0) ? campoImg : campoImgFull) : 
														   ((campoImgFull != null && campoImgFull.length() > 0) ? campoImgFull : campoImg));
		
				if (blob != null) {
					// Uses the action's output stream, and the element's response stream only when
					// the action has none.
					final OutputStream output = action.getOutputStream() != null ? action.getOutputStream() : response.getOutputStream();
		
					try {					
						byte[] buffer = new byte[1024];
						int bytesRead = 0, bytesTotal = 0;
						
						// Copies in 1024-byte chunks until read returns -1, counting the bytes for
						// the content length set afterwards.
						while ((bytesRead = blob.read(buffer)) >= 0) {
							output.write(buffer,0,bytesRead);
							bytesTotal += bytesRead;
						}
								
						action.getResponse().setContentLength(bytesTotal);
					}
					finally {
						// Both streams are closed even when copying fails.
						blob.close();
						output.close();
					}
				}
			}			
		}
	}

	public boolean isAllowDelete() {
		return allowDelete;
	}

	public void setAllowDelete(boolean allowDelete) {
		this.allowDelete = allowDelete;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRealField() {
		return realField;
	}

	public void setRealField(String realField) {
		this.realField = realField;
	}

}
