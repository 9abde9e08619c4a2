/*
 * Renders and saves a two-list picker: an available list read by one query and a selected list
 * read by another, each row giving a key and a display text. At design time it writes a JavaScript
 * constructor call that carries both lists, after removing every selected key from the available
 * list, and then writes optional font decoration. innerHTML later refills that client object. On
 * post, the keys the browser reports as removed or added are deleted from or inserted into the
 * main table of the selected-items query. setFieldsAndValues fills three lists that delete and
 * include read by index, so it has to run before them, as post does.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import oracle.sql.DATE;

import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRDataType;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Logger;

public class HTMLDualList extends HTMLElement 
{
	private static final long serialVersionUID = -8580739982870645581L;
	private static Logger logger = Logger.getLogger(HTMLDualList.class);

	/**
	 * True when the available list has parameters. getMap then reads it through a master-detail
	 * search instead of a plain query.
	 */
	private boolean hasParamsLEFT;

	/**
	 * Same rule as hasParamsLEFT, for the selected list.
	 */
	private boolean hasParamsRIGHT;

	private static final String LEFT = "LEFT";

	private static final String RIGHT = "RIGHT";

	protected List<String> onBeforeAddItem;

	protected List<String> onBeforeAddAll;

	protected List<String> onAfterAddItem;

	protected List<String> onAfterAddAll;

	protected List<String> onBeforeRemItem;

	protected List<String> onBeforeRemAll;

	protected List<String> onAfterRemItem;

	protected List<String> onAfterRemAll;

	/**
	 * Column names taken from the selected-list parameters, with any prefix up to the first '.'
	 * removed. setFieldsAndValues fills this list, and delete and include read it as extra WHERE
	 * or INSERT columns.
	 */
	private ArrayList<String> fieldsList;

	/**
	 * Values for those columns, added in the same loop as fieldsList, and bound from position 1 in
	 * delete and include.
	 */
	private ArrayList<Object> valuesList;

	/**
	 * SQL types from java.sql.Types, used with the values at the same index to choose the setter
	 * in setStatementValue.
	 */
	private ArrayList<Integer> typesList;

	protected WFRAppearance.WFRFont fontPrincipal;

	protected WFRAppearance.WFRFont fontSelecionados;

	public HTMLDualList(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception 
	{
		super(htmli, data, sys, component, rs, out);
		this.hasParamsLEFT = component.getProperty(ComponentProperty.PARAMETROS_PRINCIPAL).length() > 0;
		this.hasParamsRIGHT = component.getProperty(ComponentProperty.PARAMETROS_SELECIONADOS).length() > 0;

		this.onBeforeAddItem	= new ArrayList<String>();
		this.onBeforeAddAll		= new ArrayList<String>();
		this.onAfterAddItem		= new ArrayList<String>();
		this.onAfterAddAll		= new ArrayList<String>();
		this.onBeforeRemItem	= new ArrayList<String>();
		this.onBeforeRemAll		= new ArrayList<String>();
		this.onAfterRemItem		= new ArrayList<String>();
		this.onAfterRemAll		= new ArrayList<String>();

		this.fieldsList = new ArrayList<String>();
		this.valuesList = new ArrayList<Object>();
		this.typesList = new ArrayList<Integer>();

		// A font that matches this exact default (MS Sans Serif, 8pt, empty color, no styles) is
		// set to null, so setDecorationDescription writes nothing for it.
		this.fontPrincipal = WFRAppearance.getFont(component.getProperty(ComponentProperty.FONTE_DESCRICAO_PRINCIPAL));
		if (this.fontPrincipal != null
				&& this.fontPrincipal.FONT.length() > 0 && this.fontPrincipal.FONT.equals("MS Sans Serif")
				&& this.fontPrincipal.SIZE.length() > 0 && this.fontPrincipal.SIZE.equals("8pt")
				&& this.fontPrincipal.COLOR != null && this.fontPrincipal.COLOR.length() == 0 && !this.fontPrincipal.BOLD
				&& !this.fontPrincipal.ITALIC && !this.fontPrincipal.STRIKEOUT && !this.fontPrincipal.UNDERLINE)
			this.fontPrincipal = null;

		this.fontSelecionados = WFRAppearance.getFont(component.getProperty(ComponentProperty.FONTE_DESCRICAO_SELECIONADOS));
		if (this.fontSelecionados != null
				&& this.fontSelecionados.FONT.length() > 0 && this.fontSelecionados.FONT.equals("MS Sans Serif")
				&& this.fontSelecionados.SIZE.length() > 0 && this.fontSelecionados.SIZE.equals("8pt")
				&& this.fontSelecionados.COLOR != null && this.fontSelecionados.COLOR.length() == 0 && !this.fontSelecionados.BOLD
				&& !this.fontSelecionados.ITALIC && !this.fontSelecionados.STRIKEOUT && !this.fontSelecionados.UNDERLINE)
			this.fontSelecionados = null;
	}

	/**
	 * Writes d.c_<code> = new HTMLDualList('system', form, code, x, y, w, h, 'descLeft',
	 * 'descRight', leftTexts, leftKeys, rightTexts, rightKeys, dblClick, add, addAll, rem,
	 * remAll). The last five flags are the property text in lower case, passed as JavaScript
	 * literals.
	 */
	public void designJsObject() throws Exception 
	{
		StringBuilder sb = new StringBuilder();
		sb.append("d.c_").append(com_2.getCode()).append(" = ");
		sb.append("new ").append(this.getClass().getSimpleName()).append("(");
		sb.append("'").append(com_2.getForm().getSystem().getCode()).append("', ");
		sb.append(com_2.getForm().getCode()).append(", ");
		sb.append(com_2.getCode()).append(", ");
		sb.append(getX()).append(", ");
		sb.append(getY()).append(", ");
		sb.append(getWidth()).append(", ");
		sb.append(getHeight()).append(", ");
		sb.append("'").append(Functions.stringToJs(com_2.getDescriptionPrincipal())).append("', ");
		sb.append("'").append(Functions.stringToJs(com_2.getDescriptionSelecionados())).append("', ");
		PreparedSQL sqlP = data.parseParams(com_2.getProperty(ComponentProperty.SQL_PRINCIPAL), rs, request);
		PreparedSQL sqlS = data.parseParams(com_2.getProperty(ComponentProperty.SQL_SELECIONADOS), rs, request);
		LinkedHashMap<String, String> itensPrincipal = new LinkedHashMap<String, String>();
		itensPrincipal = (LinkedHashMap<String, String>) getMap(sqlP, hasParamsLEFT, LEFT);
		LinkedHashMap<String, String> itensSelecionados = new LinkedHashMap<String, String>();
		itensSelecionados = (LinkedHashMap<String, String>) getMap(sqlS, hasParamsRIGHT, RIGHT);
		// Keys are compared after masking. If the available map is {1→A, 2→B} and the selected map
		// is {2→B}, the left list becomes {1→A}, so no item appears on both sides.
		Object[] itsel = itensSelecionados.keySet().toArray();
		for (int i = 0; i < itsel.length; i++) 
		{
			if (itensPrincipal.containsKey(itsel[i].toString())) 
			{
				itensPrincipal.remove(itsel[i].toString());
			}
		}
		sb.append(getValue(itensPrincipal)).append(", ");
		sb.append(getValue(itensSelecionados)).append(", ");
		sb.append(com_2.getProperty(ComponentProperty.DUPLO_CLICAR).toLowerCase()).append(", ");
		sb.append(com_2.getProperty(ComponentProperty.ADICIONAR_ITEM).toLowerCase()).append(", ");
		sb.append(com_2.getProperty(ComponentProperty.ADICIONAR_TODOS).toLowerCase()).append(", ");
		sb.append(com_2.getProperty(ComponentProperty.REMOVER_ITEM).toLowerCase()).append(", ");
		sb.append(com_2.getProperty(ComponentProperty.REMOVER_TODOS).toLowerCase());
		sb.append(");");
		out.println(sb);
		//DECORATION
		this.setDecorationDescription(LEFT);
		this.setDecorationDescription(RIGHT);
	}

	public WFRAppearance.WFRFont getFontDescription(String tipo) 
	{
		// Any value other than LEFT gets the selected-list font.
		if (LEFT.equals(tipo))
			return this.fontPrincipal;

		return this.fontSelecionados;
	}

	/**
	 * Builds an ordered map from masked key to masked display text, one entry per row. A key that
	 * appears twice keeps its first position but takes the later text. If anything fails, the
	 * error is added to errors and logged, the entries collected so far are returned, and the
	 * result set is always closed.
	 */
	private Map<String, String> getMap(PreparedSQL sql, boolean hasParams, String tipo) throws Exception 
	{
		Map<String, String> lista = new LinkedHashMap<String, String>();
		ResultSet rsp = null;
		String fieldChaveCode = null;
		String fieldChaveDecodificado = null;
		String fieldExibicao = null;
		String paramsFields = null;
		try 
		{
			// Compared by reference, so callers must pass the LEFT constant itself, as both
			// callers here do.
			if (tipo == LEFT) 
			{
				fieldChaveCode 			= com_2.getProperty(ComponentProperty.CAMPO_CHAVE_PRINCIPAL);
				fieldChaveDecodificado 	= com_2.getProperty(ComponentProperty.CAMPO_LISTA_PRINCIPAL);
				paramsFields 			= com_2.getProperty(ComponentProperty.PARAMETROS_PRINCIPAL);
			} 
			else 
			{
				fieldChaveCode 			= com_2.getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS);
				fieldChaveDecodificado 	= com_2.getProperty(ComponentProperty.CAMPO_LISTA_SELECIONADOS);
				paramsFields 			= com_2.getProperty(ComponentProperty.PARAMETROS_SELECIONADOS);
			}

			if (hasParams) 
			{
				// The parameters are matched against the current record and the request to form a
				// criteria, which is joined with AND to the query.
				Criteria criteria = data.parseMasterDetail(this.rs, paramsFields, this.request);			
				rsp = data.search(rs, sql, criteria, "AND", false);
				// first() moves onto row one, so that row is read here. The while loop below then
				// continues from row two with next().
				if (rsp.first()) 
				{
					int fieldChaveCodeIndex = getColumnIdx(rsp, fieldChaveCode);
					// A fresh data type is created for each column. setSQLType reads the column's
					// type from the metadata, so getMaskedValue formats the raw string the way the
					// database type requires.
					WFRDataType fieldChaveCodeDataType = WFRDataType.getDataType("", sys);
					fieldChaveCodeDataType.setSQLType(fieldChaveCodeIndex, rsp, sys);
					String fieldChaveCodeValue = fieldChaveCodeDataType.getMaskedValue(rsp.getString(fieldChaveCodeIndex));
					int fieldChaveDecodificadoIndex = getColumnIdx(rsp, fieldChaveDecodificado);
					WFRDataType fieldChaveDecodificadoDatatype = WFRDataType.getDataType("", sys);
					fieldChaveDecodificadoDatatype.setSQLType(getColumnIdx(rsp, fieldChaveDecodificado), rsp, sys);
					String fieldChaveDecodificadoValue = fieldChaveDecodificadoDatatype.getMaskedValue(rsp.getString(fieldChaveDecodificadoIndex));
					lista.put(fieldChaveCodeValue, fieldChaveDecodificadoValue);
				}
			} 
			else 
			{
				// Without parameters, the parsed SQL runs directly on the component's data source,
				// and the loop below starts before the first row.
				DBConnection con = data.connection(com_2.getProperty(ComponentProperty.FONTEDEDADOS));
				rsp = con.getResultSet(sql);
			}
			
			while (rsp.next()) 
			{
				int fieldChaveCodeIndex = getColumnIdx(rsp, fieldChaveCode);
				WFRDataType fieldChaveCodeDataType = WFRDataType.getDataType("", sys);
				fieldChaveCodeDataType.setSQLType(fieldChaveCodeIndex, rsp, sys);
				String fieldChaveCodeValue = fieldChaveCodeDataType.getMaskedValue(rsp.getString(fieldChaveCodeIndex));
				int fieldChaveDecodificadoIndex = getColumnIdx(rsp, fieldChaveDecodificado);
				WFRDataType fieldChaveDecodificadoDatatype = WFRDataType.getDataType("", sys);
				fieldChaveDecodificadoDatatype.setSQLType(getColumnIdx(rsp, fieldChaveDecodificado), rsp, sys);
				String fieldChaveDecodificadoValue = fieldChaveDecodificadoDatatype.getMaskedValue(rsp.getString(fieldChaveDecodificadoIndex));
				lista.put(fieldChaveCodeValue, fieldChaveDecodificadoValue);
			}
		}
		catch (Exception e) 
		{
			errors.add(Functions.formatHTMLError(e, com_2, com_2.getForm()));
			logger.error(htmli.getUser(), sys.getCode(), e);
		} 
		finally 
		{
			DBConnection.close(rsp);
		}
		return lista;
	}

	/**
	 * Returns two JavaScript array literals, texts first and keys second. For example {1→A, 2→B}
	 * gives ['A', 'B'], ['1', '2'], and an empty map gives [], [].
	 */
	private String getValue(Map<String, String> lista) 
	{
		StringBuilder sb = new StringBuilder();
		StringBuilder listaA = new StringBuilder();
		StringBuilder listaB = new StringBuilder();
		Set<String> list = lista.keySet();
		Iterator<String> it = list.iterator();
		listaB.append("[");
		listaA.append("[");
		while (it.hasNext()) 
		{
			String key = it.next();
			listaB.append("'").append(Functions.stringToJs(key)).append("', ");
			listaA.append("'").append(Functions.stringToJs(lista.get(key))).append("', ");
		}
		// A length above 1 means at least one item follows the '['. Only then is the trailing ", "
		// cut from both arrays, which always have the same item count.
		if (listaB.length() > 1) 
		{
			listaB.delete(listaB.lastIndexOf(", "), listaB.length());
			listaA.delete(listaA.lastIndexOf(", "), listaA.length());
		}
		listaB.append("]");
		listaA.append("]");
		sb.append(listaA);
		sb.append(", ");
		sb.append(listaB);
		return sb.toString();
	}

	/**
	 * Only the two query properties are parsed against the current record and request. Any other
	 * key returns null, and getSQL then returns an empty string.
	 */
	public PreparedSQL getPreparedSQL(ComponentProperty chave) throws Exception
	{
		switch (chave)
		{
		case SQL_PRINCIPAL:
		case SQL_SELECIONADOS:
			return data.parseParams(com_2.getProperty(chave),this.rs,this.request);	
		default: return null;
		}
	}
	
	public String getSQL(ComponentProperty chave) throws Exception
	{
		PreparedSQL p = this.getPreparedSQL(chave);
		return p != null ? p.getSQL() : "";
	}
	
	/**
	 * Refreshes a client object that designJsObject already created: events are gathered first,
	 * then both lists are reloaded with the same removal of selected keys.
	 */
	public void innerHTML(WFRPrintWriter writer, String label) throws Exception 
	{
		processEvents();
		PreparedSQL sqlP = data.parseParams(com_2.getProperty(ComponentProperty.SQL_PRINCIPAL), rs, request);
		LinkedHashMap<String, String> itensPrincipal = new LinkedHashMap<String, String>();
		itensPrincipal = (LinkedHashMap<String, String>) getMap(sqlP, hasParamsLEFT, LEFT);

		PreparedSQL sqlS = data.parseParams(com_2.getProperty(ComponentProperty.SQL_SELECIONADOS), rs, request);
		LinkedHashMap<String, String> itensSelecionados = new LinkedHashMap<String, String>();
		itensSelecionados = (LinkedHashMap<String, String>) getMap(sqlS, hasParamsRIGHT, RIGHT);
		Object[] itsel = itensSelecionados.keySet().toArray();

		for (int i = 0; i < itsel.length; i++) 
		{
			if (itensPrincipal.containsKey(itsel[i].toString())) 
			{
				itensPrincipal.remove(itsel[i].toString());
			}
		}
		StringBuilder js = new StringBuilder();
		js.append("var selectComponent = d.c_").append(com_2.getCode()).append(";\n");
		js.append("selectComponent.clearBoth();\n");
		js.append("selectComponent.clearInput();\n");
		js.append("selectComponent.setOptions(selectComponent.leftSelect, ").append(getValue(itensPrincipal)).append(");\n");
		js.append("selectComponent.setOptions(selectComponent.rightSelect, ").append(getValue(itensSelecionados)).append(");");

		out.println(js.toString());
	}

	/**
	 * Deletions run before inclusions, and each step runs only when its request field is present
	 * and non-empty. Both fields hold keys separated by '|'.
	 */
	public void post(boolean all, boolean validate, int column, WFRForm form) throws Exception 
	{
		String sql_sele 		= this.com_2.getProperty(ComponentProperty.SQL_SELECIONADOS);
		
		setFieldsAndValues();
		
		String valuesDelete = this.request.getParameter("WFRInputDelete" + com_2.getCode());
		if(valuesDelete != null && valuesDelete.length() > 0)
		{
			this.delete(sql_sele, valuesDelete);
		}
		
		String valuesInclude = this.request.getParameter("WFRInputInclude" + com_2.getCode());
		if(valuesInclude != null && valuesInclude.length() > 0)
		{
			this.include(sql_sele, valuesInclude);
		}

	}

	/**
	 * Builds DELETE FROM <main table> WHERE p1 = ? AND p2 = ? AND <key> = ?. With no parameters it
	 * is just WHERE <key> = ?. Parameter values go to positions 1..n and the key to n+1.
	 */
	public void delete(String sql_sele, String value_field_key_sele_delete) throws Exception 
	{		
		PreparedStatement ps_del 		= null;
		ResultSet dtsel 				= null;
		try 
		{						
			DBConnection con 			= data.connection(com_2.getProperty(ComponentProperty.FONTEDEDADOS));			

			StringBuilder q_del 		= new StringBuilder();
			q_del.append(" DELETE FROM ").append(WFRData.getMainTable(sql_sele));
			q_del.append(" WHERE ");			
			
			if(this.fieldsList.size() > 0)
			{
				q_del.append(this.fieldsList.get(0)).append(" = ?");	
				for(int i=1; i < this.fieldsList.size(); i++)
				{
					q_del.append(" AND ").append(this.fieldsList.get(i)).append(" = ?");									
				}
				q_del.append(" AND ");
			}
			q_del.append(com_2.getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS)).append(" = ?");
			ps_del 		= con.getPreparedStatement(q_del.toString());
			// This result set is used only for its metadata, to find the SQL type of the key
			// column.
			dtsel 		= con.getResultSet4Metadata(com_2.getProperty(ComponentProperty.SQL_SELECIONADOS));				

			int i 	= 0;
			for(; i < this.valuesList.size(); i++)
			{								
				setStatementValue(ps_del, i+1, this.valuesList.get(i), this.typesList.get(i));
			}
			// After the loop i equals valuesList.size(), so the increment moves it to the key
			// placeholder. With two parameters the key is bound at 3, and with none at 1.
			i++;

			int field_key_sele_delete_type 	= getColumnType(dtsel, com_2.getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS));
			String[] ids 					= value_field_key_sele_delete.split("\\|");
			// One executeUpdate runs per key. For example "3|7" deletes two rows, and the
			// parameter bindings stay the same between runs.
			for (String itemtoken : ids) 
			{																
				setStatementValue(ps_del, i, itemtoken, field_key_sele_delete_type);
				ps_del.executeUpdate();
			}
		}
		finally 
		{
			DBConnection.close(dtsel);
			DBConnection.close(ps_del);
		}

	}
	
	//NO MODO INCLUSAO
	public void include(String sql_sele, String value_field_key_sele) throws Exception 
	{
		// The flag is set before any SQL is built, so it stays set even if the insert fails.
		this.includeMode = true;
		ResultSet dtsel = null;
		PreparedStatement ps_stmt = null;
		try 
		{						
			DBConnection con 	= data.connection(com_2.getProperty(ComponentProperty.FONTEDEDADOS));			
			StringBuilder q_stmt 		= new StringBuilder();
			q_stmt.append(" INSERT INTO ").append(WFRData.getMainTable(sql_sele));
			q_stmt.append(" ( "); 			 
			
			if(this.fieldsList.size() > 0)
			{
				q_stmt.append(this.fieldsList.get(0));	
				for(int i=1; i < this.fieldsList.size(); i++)
				{
					q_stmt.append(",").append(this.fieldsList.get(i));									
				}
				q_stmt.append(",");
			}			
			q_stmt.append(com_2.getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS));
			q_stmt.append(" ) VALUES ( ");
			q_stmt.append(" ? ");
			if(this.valuesList.size() > 0)
			{
				for(int i=0; i < this.valuesList.size(); i++)
				{
					q_stmt.append(", ?");									
				}
			}
			q_stmt.append(" ) ");
			
			ps_stmt 		= con.getPreparedStatement(q_stmt.toString());
			dtsel 			= con.getResultSet4Metadata(com_2.getProperty(ComponentProperty.SQL_SELECIONADOS));				

			int i 	= 0;
			for(; i < this.valuesList.size(); i++)
			{								
				setStatementValue(ps_stmt, i+1, this.valuesList.get(i), this.typesList.get(i));
			}
			i++;
			
			int field_key_sele_delete_type 	= getColumnType(dtsel, com_2.getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS));
			
			// Each '|'-separated key inserts one row that carries the same parameter values, so
			// "4|9" adds two rows.
			String[] ids = value_field_key_sele.split("\\|");
			for (int j = 0; j < ids.length; j++)
			{
				setStatementValue(ps_stmt, i, ids[j], field_key_sele_delete_type);
				ps_stmt.executeUpdate();
			}
		}
		finally 
		{
			DBConnection.close(dtsel);
			DBConnection.close(ps_stmt);
		}
	}
	
	
	/**
     * Retorna o tipo SQL(java.sql.Types) referente a um campo.
     */
    private int getColumnTypeFromComponent(ResultSet dtsel, String valueFieldName) throws SQLException
    {
    	// VARCHAR is returned unless the parameter matches the component or literal pattern. In
    	// that case the text before '=' is stripped up to its first '.' and looked up in the
    	// selected query's metadata; for example "T.COL=..." looks up COL.
    	int type = Types.VARCHAR;
    	if( WFRFormData.FIELD_NO_DBAWARE_PATTERN.matcher(valueFieldName).find() || WFRFormData.LITERAL_PATTERN.matcher(valueFieldName).find() )
    	{
    		String fieldName = valueFieldName.split("=")[0];
    		type = getColumnType(dtsel, fieldName.substring(fieldName.indexOf(".")+1, fieldName.length()));
    	}
        return type;
    }
    
    /**
     * Retorna o valor referente a um campo(via naoDBAWARE) extraindo seu valor do componente correspondente. 
     */
    private String getColumnValueFromComponent(String valueFieldName)
    {
    	// Returns null when the pattern does not match or no component on the form has the
    	// captured name.
    	String valor = null;
    	
    	Matcher m = WFRFormData.FIELD_NO_DBAWARE_PATTERN.matcher(valueFieldName);

    	if (m.find())
    	{
    		String fieldValueNoDBAwareName = m.group(1);
    		WFRComponent fieldValueNoDBAwareComponent = com_2.getForm().getComponentByName(fieldValueNoDBAwareName);
    		
    		if (fieldValueNoDBAwareComponent != null)
    		{
    			// If this element has no request of its own, HTMLInterface.CURRENT_REQUEST
    			// supplies one, and the value is read from the field WFRInput<component code>.
    			HttpServletRequest request = this.request != null ? this.request : HTMLInterface.CURRENT_REQUEST.get();
    			valor = request.getParameter("WFRInput" + fieldValueNoDBAwareComponent.getCode());
    		}
    	}
    	
    	return valor;
    }
    
    /**
     * Does nothing when the selected-list parameters are empty, so delete and include then match
     * on the key alone.
     */
    public void setFieldsAndValues() throws Exception
    {
        ResultSet dtsel = null;
        try 
        { 
        	String paramsFields = this.com_2.getProperty(ComponentProperty.PARAMETROS_SELECIONADOS);
        	
            if (paramsFields.length() > 0)
            {
            	// Parameters may be separated by ';' or by line breaks. Each one has the form
            	// <prefix.field>=<source>.
            	List<String> parametros = Functions.stringToList(paramsFields.replace(';','\n'), "\n");
            	this.fieldsList.clear();
            	this.valuesList.clear();
            	
        		DBConnection con = data.connection(com_2.getProperty(ComponentProperty.FONTEDEDADOS));
				dtsel = con.getResultSet4Metadata(com_2.getProperty(ComponentProperty.SQL_SELECIONADOS));
				
				for (String param : parametros)
            	{
            		String fieldName	= param.split("=")[0];
            		String field		= fieldName.substring(fieldName.indexOf(".") + 1, fieldName.length());
            		
            		this.fieldsList.add(field);            		
            		Object value		= null;
            		
                	Matcher m = WFRFormData.FIELD_NO_DBAWARE_PATTERN.matcher(param);
                	
                	// The source is checked in this order: a component on the form, then a literal
                	// (capture group 1), then a column of the current record read through this.rs
                	// by the name to the right of '='.
                	if (m.find())
                	{
                		value = getColumnValueFromComponent(param);
                		this.typesList.add(this.getColumnTypeFromComponent(dtsel,param));
                	}
                	else
                	{
                		m = WFRFormData.LITERAL_PATTERN.matcher(param);
                		
                		if (m.find())
                		{
                			value = m.group(1);
                			this.typesList.add(this.getColumnTypeFromComponent(dtsel,param));
                		}
                		else
                		{
                			String fieldOtherDBAwareName = param.split("=")[1];
                			value = this.rs.getObject(fieldOtherDBAwareName);
                			this.typesList.add(this.getColumnType(this.rs,fieldOtherDBAwareName));
                		}
                	}
                	this.valuesList.add(value);
            	}            	
            }    
        }
        finally 
		{
        	DBConnection.close(dtsel);
        }
    }

	/**
	 * Gets the column type from getColumnIdx, so it has the same name-then-label lookup.
	 */
	public int getColumnType(ResultSet rs, String column_name) throws SQLException 
	{
		int i = getColumnIdx(rs, column_name);
		ResultSetMetaData rsmd = rs.getMetaData();
		return rsmd.getColumnType(i);
	}

	/**
	 * Column names are tried before labels, and both matches ignore case. The result is 1-based,
	 * or -1 when nothing matches.
	 */
	public int getColumnIdx(ResultSet rs ,String column_name) throws SQLException 
	{
		int i = 0;
		ResultSetMetaData rsmd = rs.getMetaData();
		for(i=1; i <= rsmd.getColumnCount(); i++)
		{
			if (rsmd.getColumnName(i).equalsIgnoreCase(column_name)) 
				return i;
		}
		for(i=1; i <= rsmd.getColumnCount(); i++)
		{
			if (rsmd.getColumnLabel(i).equalsIgnoreCase(column_name)) 
				return i;
		}
		return -1;
	}


	/**
	 * Each value is converted from its toString form, so value must not be null. BIGINT goes
	 * through setInt and must therefore fit in an int. DATE accepts a java.util.Date or a
	 * yyyy-[m]m-[d]d string. TIMESTAMP needs the Timestamp.valueOf format. BOOLEAN is true only
	 * for "true" in any case. Every other type is bound as a string.
	 */
	public void setStatementValue(PreparedStatement st, int idx, Object value, int type) throws SQLException
	{
		switch (type) 
		{
		case Types.BIGINT:
		case Types.INTEGER:
			st.setInt(idx, Integer.parseInt(value.toString()));
			break;
		// NUMERIC goes through BigDecimal, so bound values keep their full decimal precision.
		case Types.NUMERIC:
			st.setBigDecimal(idx, new BigDecimal(value.toString()));
			break;
		case Types.FLOAT:
			st.setFloat(idx, Float.parseFloat(value.toString()));
			break;
		case Types.DOUBLE:
			st.setDouble(idx, Double.parseDouble(value.toString()));
			break;
		case Types.BOOLEAN:
			st.setBoolean(idx, Boolean.valueOf(value.toString()));
			break;
		case Types.DATE:
			st.setDate(idx, value instanceof java.util.Date ? new java.sql.Date(((java.util.Date) value).getTime()) : java.sql.Date.valueOf(value.toString()));
			break;
		case Types.TIMESTAMP:
			st.setTimestamp(idx, Timestamp.valueOf(value.toString()));
			break;
		case Types.VARCHAR:
			st.setString(idx, value.toString());
			break;
		case Types.CHAR:
			st.setString(idx, value.toString());
			break;
		default:
			st.setString(idx, value.toString());
		}
		
	}
	
	/**
	 * Reads a column by name with the getter that matches its java.sql.Types code. Unknown types
	 * fall back to getString.
	 */
	public Object getResultSetFieldValue(ResultSet rs, String fieldName, int type) throws SQLException
    {
    	Object fieldNameValue = null;
    	
    	switch (type) 
		{
		case Types.INTEGER:
			fieldNameValue = rs.getInt(fieldName);
			break;
		case Types.NUMERIC:
			fieldNameValue = rs.getFloat(fieldName);
			break;
		case Types.FLOAT:
			fieldNameValue = rs.getFloat(fieldName);
			break;
		case Types.DOUBLE:
			fieldNameValue = rs.getDouble(fieldName);
			break;
		case Types.BOOLEAN:
			fieldNameValue = rs.getBoolean(fieldName);
			break;
		case Types.DATE:
			fieldNameValue = rs.getDate(fieldName);
			break;
		case Types.TIMESTAMP:
			fieldNameValue = rs.getTimestamp(fieldName);
			break;
		case Types.VARCHAR:
			fieldNameValue = rs.getString(fieldName);
			break;
		case Types.CHAR:
			fieldNameValue = rs.getString(fieldName);
			break;
		default:
			fieldNameValue = rs.getString(fieldName);
		}    	
    	
    	return fieldNameValue;
    }	
	
	/**
	 * Listener lists are filled from the form's actions before doJsEvent writes them, so this
	 * order must stay. The double-click actions go into the inherited onDblClick list, and
	 * doJsEvent is not called for that list here.
	 */
	public void processEvents() throws Exception 
	{
		processEvents("Antes de adicionar item", onBeforeAddItem);
		processEvents("Antes de adicionar todos", onBeforeAddAll);
		processEvents("Antes de remover item", onBeforeRemItem);
		processEvents("Antes de remover todos", onBeforeRemAll);
		processEvents("Ao Duplo Clicar", onDblClick);
		processEvents("Depois de adicionar item", onAfterAddItem);
		processEvents("Depois de adicionar todos", onAfterAddAll);
		processEvents("Depois de remover item", onAfterRemItem);
		processEvents("Depois de remover todos", onAfterRemAll);
		doJsEvent("onBeforeAddItem", onBeforeAddItem);
		doJsEvent("onBeforeAddAll", onBeforeAddAll);
		doJsEvent("onAfterAddItem", onAfterAddItem);
		doJsEvent("onAfterAddAll", onAfterAddAll);
		doJsEvent("onBeforeRemItem", onBeforeRemItem);
		doJsEvent("onBeforeRemAll", onBeforeRemAll);
		doJsEvent("onAfterRemItem", onAfterRemItem);
		doJsEvent("onAfterRemAll", onAfterRemAll);
	}

	/**
	 * Appends to the list rather than replacing it, and an event with no action leaves the list
	 * unchanged.
	 */
	protected void processEvents(String event, List<String> listenerList) throws Exception 
	{
		List<String> action = this.action.getAction(event);
		if (action != null) 
		{
			listenerList.addAll(action);
		}
	}

	/**
	 * Writes d.c_<code>.setDecorationDescriptionLEFT or ...RIGHT('font', 'size', bold, italic,
	 * underline, strikeout, 'color') only for a font that was not cleared as the default in the
	 * constructor.
	 */
	protected void setDecorationDescription(String tipo)
	{	
		if(this.getFontDescription(tipo) != null) 
		{
			out.print("d.c_" + com_2.getCode() + ".setDecorationDescription" + tipo + "(");
			//FONT
			out.print("'" + (this.getFontDescription(tipo).FONT.length() > 0 ? this.getFontDescription(tipo).FONT : "") + "', ");			
			//SIZE
			out.print("'" + (this.getFontDescription(tipo).SIZE.length() > 0 ? this.getFontDescription(tipo).SIZE : "") + "', ");			
			//BOLD
			out.print(this.getFontDescription(tipo).BOLD + ", ");
			//ITALIC
			out.print(this.getFontDescription(tipo).ITALIC + ", ");
			//UNDERLINE
			out.print(this.getFontDescription(tipo).UNDERLINE + ", ");
			//STRIKEOUT
			out.print(this.getFontDescription(tipo).STRIKEOUT + ", ");
			//COLOR
			out.print("'" + (this.getFontDescription(tipo).COLOR.length() > 0 ? this.getFontDescription(tipo).COLOR : "") + "'");
			out.println(");");
		}		
	}
	

}
