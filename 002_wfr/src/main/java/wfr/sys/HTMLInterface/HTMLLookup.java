/*
 * Renders a lookup (dynamic list) component in combo, edit or memo style and serves its data. It
 * writes the JavaScript that builds the client object, works out the description shown for the
 * current key, and answers paginated searches with XML `<d v="key">text</d>` rows. Rows come from
 * the component SQL through the data helpers, unless the first "Ao Preencher Lista" action runs a
 * rule that returns a Map or List; those become a cached row set. getShowValue sets ldataType and
 * thereIsNoValueToDefine, which isNumeric and innerHTML read later. searchResults stores its
 * result set in data under the component code, and setValue and innerHTML release it.
 */
package wfr.sys.HTMLInterface;

import com.sun.rowset.CachedRowSetImpl2;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRDataType;
import wfr.com.WFRField;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.Criteria;
import wfr.sys.InnerPrintWriter;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;
import wfr.web.actions.ComponentDataAction;

/**
 * Componente que exibe um campo em formato Combo, Edt ou Memo
 */

public class HTMLLookup extends HTMLElement implements HTMLNavigationShow
{
	private static final long serialVersionUID = 572971879040979874L;
	private static Logger logger = Logger.getLogger(HTMLLookup.class);
	//***************************************************************************

	public static final int LK_COMBO_TYPE = 0, LK_EDIT_TYPE = 1, LK_MEMO_TYPE = 2;

	/**
	 * One of the LK_* constants, parsed from the ESTILO property. Combo style widens the client
	 * width and changes how isNumeric answers.
	 */
	private int style;
	/**
	 * Pagination helper built with this instance as its row writer. Its page size comes from the
	 * component's PAGINACAO, or from configuration when that is empty or "0".
	 */
	private HTMLNavigation nav;
	private HTMLInterface htmlInterface;
	
	/**
	 * Type of the list column. It is built from the first row passed to showResult and reused for
	 * every later row, so all rows are assumed to share one column type.
	 */
	private WFRDataType listDataType;
	/**
	 * One type per ';'-separated CAMPO_CHAVE entry, in the same order. Built once in showResult.
	 */
	private WFRDataType[] keyDataTypes;
	
	/**
	 * Row counter: showResultsTop sets it to 1 and each showResult call increments it.
	 */
	private int opti = 0;
	/**
	 * True only for combo style when CHAMA_SUB_FORM is "True" (ignoring case) and CODIGO_FORM is a
	 * positive number. When set, designJsObject emits the sub-form settings.
	 */
	private boolean openSubForm = false;
	
	/**
	 * Type of the list column found by the last getShowValue call. It is reset to null at the
	 * start of each call, and a null value makes isNumeric return false.
	 */
	private WFRDataType ldataType = null;
	//***************************************************************************

	public HTMLLookup( HTMLInterface htmlInterface, WFRData data, WFRSystem sys, 
			               WFRComponent comp, ResultSet rs, PrintWriter out) throws Exception            
	{
		super(htmlInterface, data, sys, comp, rs, out);
		this.htmlInterface = htmlInterface;
		// A non-numeric ESTILO makes parseInt throw, so the component cannot be built.
		style = Integer.parseInt(comp.getProperty(ComponentProperty.ESTILO));
		
		int paginationQuantity = WFRConfig.config().getInt("Componentes", "PaginacaoMoreLookup");
		// Example: PAGINACAO "20" gives pages of 20 rows; "" or "0" keeps the configured
		// PaginacaoMoreLookup value.
		if(comp.getProperty(ComponentProperty.PAGINACAO).length() > 0 && !comp.getProperty(ComponentProperty.PAGINACAO).equals("0"))
			paginationQuantity = Integer.parseInt(comp.getProperty(ComponentProperty.PAGINACAO));
		
		nav = new HTMLNavigation(htmlInterface, this, paginationQuantity, data, sys, comp, rs, "lookup", out);
		nav.setNavigationType(2);
		
		// Verifica se o lookup está configurado para chamar o SubForm
		openSubForm = Integer.parseInt(comp.getProperty(ComponentProperty.ESTILO)) == LK_COMBO_TYPE && 
			comp.getProperty(ComponentProperty.CHAMA_SUB_FORM).compareToIgnoreCase("True") == 0 && 
			Functions.isNumeric(comp.getProperty(ComponentProperty.CODIGO_FORM)) && 
			Integer.parseInt(comp.getProperty(ComponentProperty.CODIGO_FORM)) > 0;
	}
	//***************************************************************************
	
	public void setStyle(int defStyle)
	{
		style = defStyle;
	}
	//***************************************************************************
	
	public int getStyle()
	{
		return style;
	}
	//***************************************************************************
	
	@Override
	public boolean setValue(String value) throws Exception
	{
		// Releases any result set that searchResults stored for this component, so later
		// navigation cannot continue over rows read before the value changed.
		data.closeObjectResultSet(component);
		return super.setValue(value);
	}
	//***************************************************************************

	@Override
	public boolean setValue(String value, String origem) throws Exception
	{
		data.closeObjectResultSet(component);
		
		// With no current record, or a record without data, each field falls through to the plain
		// parent setValue and its own change flag.
		boolean changed = false;
		boolean hasData = rs != null && data.hasData(rs);
		
		// super.setValue runs once per component field, and the flags are ORed together. With an
		// empty field array nothing is set and false is returned.
		String[] componentDependentFields = component.getFields();
		for (String componentDependentField : componentDependentFields)
		{
			// For a dependent or matching field, the change is judged by reading the column named
			// by value before and after the update, instead of trusting the parent's return.
			if(hasData && (component.getDependentFields().contains(value) || componentDependentField.equals(value)))
			{
				String oldValue = rs.getString(value);
				// A null old value becomes "" so equals can be called on it safely.
				if(oldValue == null) oldValue = "";
				super.setValue(value, origem);
				changed = changed || !oldValue.equals(rs.getString(value));
			}
			else
				changed = changed || super.setValue(value, origem);
		}
		return changed;
	}
	//***************************************************************************
	
	@Override
	public String getOldShowValue()
	{
		// State 2 reads the old object value; state 1 (getShowValue) reads the current one.
		return getShowValue(2);
	}
	//***************************************************************************

	@Override
	public String getShowValue()
	{
		return getShowValue(1);
	}
	//***************************************************************************

	public String getShowValue(Object value)
	{
		// Uses state 1 with a caller-given value in place of getObjectValue.
		return getShowValue(1, value);
	}
	//***************************************************************************

	private String getShowValue(int state)
	{
		// A component that is not DB-aware passes a null value. That sends getShowValue(int,
		// Object) into the branch that only sets up the data field from the list column.
		if(!component.isDBAware())
			return getShowValue(state, null);
		
		Object value = null;
		if(state == 1)
	    value = getObjectValue();
		else
		  value = getOldObjectValue();
		return getShowValue(state, value);
	}
  //***************************************************************************
	
	private boolean thereIsNoValueToDefine = true;
	
	/**
	 * Retorna o valor a ser exibido na Lista Dinâmica
	 */
	private String getShowValue( int state, Object value)
	{
    // There are three paths. A non-DB-aware component with no value only sets up its data field,
    // so the default text is shown. SQL with a where placeholder looks up the key through a
    // criteria query. Any other SQL scans the whole list in getValueSequential.
    String showValue = null;
    // Cleared first so that a failure or an early path leaves isNumeric working from no type
    // rather than a stale one.
    ldataType = null;
		ResultSet showRs = null;
    try
    {
      if( !component.isDBAware() && value == null)
      {
      	PreparedSQL preparedSql = data.parseParams(component.getProperty(ComponentProperty.SQL), rs, request);
      	try
      	{
      		// Define o campo de dados do componente a partir do campo lista
      		if(component.getDataFields() == null || component.getDataFields().length == 0 ||
      				(component.getDataFields().length == 1 && component.getDataFields()[0] == null))
      		{
      			// Mode 2 reads the full list only to get the metadata of the CAMPO_LISTA column.
      			showRs = getLookupResultSet(2, preparedSql, null);
      			int col = showRs.findColumn(component.getProperty(ComponentProperty.CAMPO_LISTA));
      			int type = showRs.getMetaData().getColumnType(col);
      			ldataType = new WFRDataType(type, sys);
      			ldataType.setFormatMask(component.getProperty(ComponentProperty.MASCARA));
      			ldataType.setSQLType(col, showRs, sys);
      			
      			String tableName = WFRData.getMainTable(component.getProperty(ComponentProperty.SQL));
      			// The field is looked up by the column's schema, the SQL's main table and the list
      			// column name. If it is not registered, a field is built from the result set's
      			// type and the component description.
      			WFRField dataField = sys.getField(showRs.getMetaData().getSchemaName(col), tableName, component.getProperty(ComponentProperty.CAMPO_LISTA));
      			if(dataField == null) {
      				WFRDataType dt = new WFRDataType(WFRData.getIntDataType(showRs, component.getProperty(ComponentProperty.CAMPO_LISTA)), sys);
      				dataField = new WFRField(sys, component.getProperty(ComponentProperty.DESCRICAO), tableName, component.getProperty(ComponentProperty.CAMPO_LISTA), "", dt);
      			}else
      				dataField = dataField.cloneObj();
      			
            if(dataField.getDataType() == null)
              dataField.setDataType(new WFRDataType(WFRData.getIntDataType(showRs, component.getProperty(ComponentProperty.CAMPO_LISTA)), sys));
            dataField.getDataType().setSQLType(col, showRs, sys);
            
      			// After this the data-field check above no longer matches, so later calls skip the
      			// metadata query.
      			component.setDataFields(new WFRField[]{dataField});
      		}
      	}finally
      	{
      		DBConnection.close(showRs);
      	}
      }
      else
      {
        // With a DB-aware component on an empty record there is no key to describe, so nothing is
        // queried and the default text is used.
        if( !data.hasData(rs) && rs != null && component.isDBAware())
				  thereIsNoValueToDefine = true;
				else
				{
					Object auxValue = null;
					PreparedSQL preparedSql = null;
					// Parameters are taken from the current record when there is one, otherwise
					// from the form.
					if(rs != null)
					  preparedSql = data.parseParams(component.getProperty(ComponentProperty.SQL), rs, request);
					else
						preparedSql = data.parseParams(component.getProperty(ComponentProperty.SQL), component.getForm(), request);
						
					if(preparedSql.hasWherePlaceHolder() && (component.getProperty(ComponentProperty.SQL).length() > 0) )
					{
						String keyFields = component.getProperty(ComponentProperty.CAMPO_CHAVE);
						// The exception is caught at the end of this method: the error is recorded
						// and the default text is returned.
						if(keyFields.length() == 0)
							throw new WFRException(ExceptionMessage.ERROR_REQUIRED_PROPERTY, "CampoChave");
						
						Criteria c = new Criteria();
						// Column-name priority is the same in every branch: the real field from
						// SQL metadata, then TABELA.field, then the SQL main table.field. 15 is
						// the operator code this class passes to every key criterion.
						if(keyFields.indexOf(";") == -1)
						{
							String fieldName;
							if(component.containsSQLMetaData(component.getProperty(ComponentProperty.CAMPO_CHAVE)))
								fieldName = component.getSQLMetaData(component.getProperty(ComponentProperty.CAMPO_CHAVE)).getRealField();
							else if(component.getProperty(ComponentProperty.TABELA).length() > 0)
								fieldName = component.getProperty(ComponentProperty.TABELA) + "." + keyFields;
							else
								fieldName = preparedSql.getMainTable() + "." + keyFields;
							c.addItem(fieldName, value, 15);
						}
						else if(value == null)
						{
							for (String str : keyFields.split(";"))
							{
								String fieldName;
								if(component.containsSQLMetaData(str))
									fieldName = component.getSQLMetaData(str).getRealField();
								else if(component.getProperty(ComponentProperty.TABELA).length() > 0)
									fieldName = component.getProperty(ComponentProperty.TABELA) + "." + str;
								else
									fieldName = preparedSql.getMainTable() + "." + str;
								c.addItem(fieldName, value, 15);
							}
						}
						else
						{
							// The map's entries are paired with the CAMPO_CHAVE parts by position,
							// so its iteration order must follow the order of CAMPO_CHAVE. More
							// entries than parts makes fields[i++] throw, which ends in the
							// default text.
							Map map = Functions.extractCompositeValue(value.toString());
							int i = 0;
							String fields[] = component.getProperty(ComponentProperty.CAMPO_CHAVE).split(";");

							Set keySet = map.keySet();
							for (Iterator iterator = keySet.iterator(); iterator.hasNext();)
							{
								Object name = iterator.next();
								String fieldName;
								String field = fields[i++];
								if(component.containsSQLMetaData(field))
									fieldName = component.getSQLMetaData(field).getRealField();
								else
								if(component.getProperty(ComponentProperty.TABELA).length() > 0)
									fieldName = component.getProperty(ComponentProperty.TABELA) + "." + field;
								else
									fieldName = preparedSql.getMainTable() + "." + field;
								c.addItem(fieldName, map.get(name), 15);
							}
						}
						
						ResultSet rst = null;
						try
						{
						  // Mode 1 returns at most the keyed record: either doMasterDetail with
						  // the criteria, or a rule row set already positioned on its first row.
						  rst = getLookupResultSet(1, preparedSql, c);
							int type = rst.getMetaData().getColumnType(rst.findColumn(component.getProperty(ComponentProperty.CAMPO_LISTA)));
							ldataType = new WFRDataType(type, sys);
							ldataType.setFormatMask(component.getProperty(ComponentProperty.MASCARA));
							ldataType.setSQLType(rst.findColumn(component.getProperty(ComponentProperty.CAMPO_LISTA)), rst, sys);
							// Only a matching row sets a real value; no match leaves showValue
							// null, so the default text is used.
							if(data.hasData(rst))
							{
								showValue = ldataType.getMaskedValue(rst.getObject(component.getProperty(ComponentProperty.CAMPO_LISTA)));
								thereIsNoValueToDefine = false;
							}
						}finally
						{
							DBConnection.close(rst);
						}
					}
					else
					{
						// The holder brings back the masked list type, which getValueSequential
						// sets only when MASCARA is non-empty. Without a mask, ldataType stays
						// null.
						Container c = new Container();
						showValue = getValueSequential(state, c, value);
						// The flag is cleared even when the scan found nothing, because
						// getValueSequential returns the default text rather than null. That text
						// then goes out trimmed like a real value.
						thereIsNoValueToDefine = false;
						ldataType = ( WFRDataType )c.content;
					}
				}
      }
    }catch(Exception e)
    {
      errors.add(Functions.formatHTMLError(e, component, component.getForm()));
      logger.error(htmlInterface.getUser(), sys.getCode(), e);
      // Any failure is shown as an error in the page and falls back to the default text.
      thereIsNoValueToDefine = true;
    }

    thereIsNoValueToDefine = thereIsNoValueToDefine || showValue == null;
    if( thereIsNoValueToDefine )
      showValue = getLookupDefaultText();
    
    // With an encrypted list column, the default text is only escaped for JavaScript, while a real
    // value is decrypted before being returned.
    if( component.getProperty(ComponentProperty.CAMPO_LISTA_CRIPTOGRAFADO).compareToIgnoreCase("True") == 0 )
    {
      if( thereIsNoValueToDefine )
        return Functions.stringToJs(showValue);
      else
        return Functions.dencrypt(showValue);
    }

    try
    {
      if( thereIsNoValueToDefine )
      { 
      	// Only the default-text case needs the driver name. On MySQL an empty default text is
      	// replaced by the raw key value.
      	String dbName = data.connection().getDriverName();
      	if((showValue == null || showValue.length() == 0) && dbName.equals("MYSQL"))
      		return Functions.stringToJs(value.toString());
      	else
      		return Functions.stringToJs(showValue);
      }
      else
        return showValue.trim();
    }catch(Exception e)
    {
      // Any failure above, such as a failed connection lookup or a null value in the MySQL branch,
      // returns the escaped default text.
      return Functions.stringToJs(showValue).trim();
    }
	}
  //***************************************************************************
  
  private String getLookupDefaultText()
  {
    // Read from configuration each time (section Componentes, key LookupTextoPadrao). It is also
    // the first, empty-key row of every search response.
    return WFRConfig.config().get("Componentes", "LookupTextoPadrao");

  }
  //***************************************************************************

  /**
   * Recupera o valor a ser exibido de forma sequencial
   */

  public String getValueSequential(int actualState, Container c, Object value)
  {
    ResultSet rst = null;
    String showValue = getLookupDefaultText();
    
    String val = "";
    // A null value becomes "", and an empty key skips the query below.
    if(value == null) val = ""; else val = value.toString();
    
    try
    {
      if( data.hasData(rs) && val.length() > 0 )
      {
        PreparedSQL preparedSql = data.parseParams(component.getProperty(ComponentProperty.SQL), rs, request);
        Criteria keyCriteria = new Criteria();
        keyCriteria.addItem(component.getProperty(ComponentProperty.CAMPO_CHAVE), val, 15);
        try
        {
          // In default mode this query ignores keyCriteria, so every row is read and the key is matched in
          // the loop below; keyCriteria only reaches an "Ao Preencher Lista" rule.
          rst = getLookupResultSet(2, preparedSql, keyCriteria);
          // The data type is handed back only when a mask is configured; otherwise the container
          // stays empty.
          if(component.getProperty(ComponentProperty.MASCARA).length() > 0)
          {
          	int type = rst.getMetaData().getColumnType(rst.findColumn(component.getProperty(ComponentProperty.CAMPO_LISTA)));
          	WFRDataType dataType = new WFRDataType(type, sys);
          	dataType.setFormatMask(component.getProperty(ComponentProperty.MASCARA));
          	dataType.setSQLType(rst.findColumn(component.getProperty(ComponentProperty.CAMPO_LISTA)), rst, sys);
          	c.content = dataType;
          }
          String keyField = component.getProperty(ComponentProperty.CAMPO_CHAVE);
          String descriptionField = component.getProperty(ComponentProperty.CAMPO_LISTA);
          while(rst.next())
          {
          	if(val.compareTo(rst.getString(keyField)) == 0)
          	{
          		showValue = rst.getString(descriptionField);
          		break;
          	}
          }
        }finally
        {
        	DBConnection.close(rst);
        }
      }
      else
        showValue = getLookupDefaultText();
    }catch(Exception e)
    {
      // The message includes the component name, its code and the exception text. The page still
      // renders with the default text.
      errors.add(getResources().getString(ExceptionMessage.ERROR_LOOKUP_SHOW_ERROR, component.getProperty(ComponentProperty.NOME), component.getCode(), e.getMessage()));
      logger.error(htmlInterface.getUser(), sys.getCode(), e);
      showValue = getLookupDefaultText();
    }

    // A null description column on the matched row also falls back to the default text.
    if( showValue == null )
      showValue = getLookupDefaultText();

    return showValue;
  }
  //***************************************************************************

  /**
   * Método utilizado para efetuar a pesquisa e encher o lookup novamente
   */

  @Override
  public boolean searchResults( List<String> criteriaFields, List<String> values, List<String> operators, boolean qualified, boolean remote)
      throws Exception
  {
    // Parameters come from the current record when there is one, otherwise from the form.
    PreparedSQL preparedSql = null;
    if(rs != null)
      preparedSql = data.parseParams(component.getProperty(ComponentProperty.SQL), rs, request);
    else
      preparedSql = data.parseParams(component.getProperty(ComponentProperty.SQL), component.getForm(), request);
	
    String field = component.getProperty(ComponentProperty.CAMPO_LISTA);
    
    // Cria os metadados do SQL caso ainda não existam para o campo lista
    try { if(!component.containsSQLMetaData(component.getProperty(ComponentProperty.CAMPO_LISTA))) 
     component.createSQLMetaData(data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS))); } catch( Exception e) {}
    String fieldName;
    if(component.containsSQLMetaData(component.getProperty(ComponentProperty.CAMPO_LISTA)))
      fieldName = component.getSQLMetaData(component.getProperty(ComponentProperty.CAMPO_LISTA)).getRealField();
    else if(component.getProperty(ComponentProperty.TABELA).length() > 0)
      fieldName = component.getProperty(ComponentProperty.TABELA) + "." + field;
    else
      fieldName = preparedSql.getMainTable() + "." + field;
    
    // Value type for the search text. DB-aware components use the list column's metadata type. A
    // rule-only list with no SQL uses VARCHAR. Anything else uses the component's own data field
    // type.
    WFRDataType dataType = null;
    if(component.isDBAware())
    {
      if(component.containsSQLMetaData(component.getProperty(ComponentProperty.CAMPO_LISTA)))
        dataType = component.getSQLMetaData(component.getProperty(ComponentProperty.CAMPO_LISTA)).getDataField().getDataType();
      else if(component.getProperty(ComponentProperty.SQL).length() == 0 && 
      		    component.getActions("Ao Preencher Lista").size() > 0)
        dataType = new WFRDataType(Types.VARCHAR, sys);
      else
        dataType = component.getDataField().getDataType();
    }else
      dataType = component.getDataField().getDataType();

    // Only the first value and the first operator are used; the other criteria lists are not read.
    String value = values.get(0);
    Criteria criteria = new Criteria();
    // Empty search text adds no criterion, so mode 3 returns the whole list.
    if(value.length() > 0)
    	criteria.addItem(fieldName, dataType.getMaskedObject(value), Integer.parseInt(operators.get(0)));
    
    ResultSet lookupRs = getLookupResultSet(3, preparedSql, criteria);
    // Stored under the component code; setValue and innerHTML release it through
    // closeObjectResultSet.
    data.setObjectResultSet(component.getCodeStr(), lookupRs);

    // Starts the response at orientation "first". The qualified and remote flags go into the
    // byOrientation and qualified parameters, in that order.
    navigateResults("first", qualified, remote);

    // Always true; any failure is thrown instead.
    return true;
  }
  //***************************************************************************

  public void navigateResults(String orientation, boolean byOrientation, boolean qualified) throws Exception
  {
  	// Written as the v attribute of the first row, so the client can always pick the empty choice.
  	String emptyKey = emptyKeyValue();
  	
    out.print("<?xml version=\"1.0\" encoding=\"" + Settings.CHARSET + "\"?>");
    out.print("<r>");
    // The default text is XML-escaped because it is written as element content.
    out.print("<d v=\"" + emptyKey + "\">" + Functions.stringToXMLString(getLookupDefaultText()) + "</d>");

    // The navigation writes the page's rows between the opening and closing r tags.
    nav.navigateResults(String.valueOf(component.getCode()), orientation, 2, request);
    
    out.print("</r>");
  }
  //***************************************************************************

  private String emptyKeyValue()
  {
  	// A single-field key uses "". A multi-field key uses the composite value of all-empty parts,
  	// XML-escaped.
  	String retorno = "";
  	
  	if(component.isMultipleField())
  	{
  		String[] fields = component.getFields();
  		String values[] = new String[fields.length];
			for (int i = 0; i < fields.length; i++)
				values[i] = "";
  		
  		retorno = Functions.stringToXMLString(Functions.createCompositeValue(fields, values));
  	}
  	
  	return retorno;
  }
  //***************************************************************************

  public void showResultsTop()
  {
    // Resets the row counter that showResult increments.
    opti = 1;
  }
  //***************************************************************************

  public void showResultsDown() throws Exception
  { }
  //***************************************************************************

  protected String toJs(String str)
  {
  	// Carriage returns are dropped before the parent's escaping, so "a\r\nb" is escaped as "a\nb".
  	str = str.replaceAll("\r", "");
  	return super.toJs(str);
  }
  //***************************************************************************

  public void showResult(ResultSet rst) throws SQLException, Exception
  {
    // Pega tipo da coluna do campo lista deste resultset
    if( component.getProperty(ComponentProperty.CAMPO_LISTA).length() > 0 && listDataType == null)
    {
			int type = rst.getMetaData().getColumnType(rst.findColumn(component.getProperty(ComponentProperty.CAMPO_LISTA)));
      listDataType = new WFRDataType(type, sys);
      listDataType.setFormatMask(component.getProperty(ComponentProperty.MASCARA));
      listDataType.setSQLType(rst.findColumn(component.getProperty(ComponentProperty.CAMPO_LISTA)), rst, sys);
    }
    
    if( component.getProperty(ComponentProperty.CAMPO_CHAVE).length() > 0 && keyDataTypes == null)
    {
    	String keyFields[] = component.getProperty(ComponentProperty.CAMPO_CHAVE).split(";");
    	keyDataTypes = new WFRDataType[keyFields.length];
    	int type;
    	for (int i = 0; i < keyFields.length; i++)
			{
    		type = rst.getMetaData().getColumnType(rst.findColumn(keyFields[i]));
      	keyDataTypes[i] = new WFRDataType(type, sys);
      	// Key values are formatted with full timestamp format, so the keys written here follow
      	// that format rather than the list column's mask.
      	keyDataTypes[i].setFullTimestampFormat(true);
      	keyDataTypes[i].setSQLType(rst.findColumn(keyFields[i]), rst, sys);
			}
    }
    
    String retorno = "";
    String chave = "";
    String fields[] = {""};
    String values[] = {""};
    
		if(listDataType != null)
		{
			// Encrypted descriptions are decrypted from the raw string, and no mask is applied.
			if( component.getProperty(ComponentProperty.CAMPO_LISTA_CRIPTOGRAFADO).compareToIgnoreCase("True") == 0 )
				retorno = Functions.dencrypt(rst.getString(component.getProperty(ComponentProperty.CAMPO_LISTA)));
			else
			{
				try
				{
					// If masking fails, the raw column string is used instead.
					retorno = listDataType.getMaskedValue(rst.getObject(component.getProperty(ComponentProperty.CAMPO_LISTA)));
				}catch(Exception e) 
				{
					retorno = rst.getString(component.getProperty(ComponentProperty.CAMPO_LISTA));
				}
			}
		}
		
		if(keyDataTypes != null)
		{
    	// The component fields and the CAMPO_CHAVE parts are paired by position, so there must be
    	// at least as many key parts as fields.
    	String keyFields[] = component.getProperty(ComponentProperty.CAMPO_CHAVE).split(";");
			fields = component.getFields();
			values = new String[fields.length];
			Object value;
			for (int i = 0; i < fields.length; i++)
			{
				value = rst.getObject(keyFields[i]);
				try
				{
					values[i] = keyDataTypes[i].getMaskedValue(value);
				}catch(Exception e) 
				{
					values[i] = value == null ? "" : value.toString();
				}
			}
		}
		
		// With more than one field the key is the composite value of all parts. With one field it
		// is that single masked value, and "" when CAMPO_CHAVE is empty.
		if(fields.length > 1)
			chave = Functions.createCompositeValue(fields, values);
		else
			chave = values[0];

		opti++;
		// The key and the trimmed description are both XML-escaped before being written as one
		// row.
		out.print("<d v=\"" + Functions.stringToXMLString(chave) + "\">" + Functions.stringToXMLString( retorno.trim()) + "</d>");
  }
  //***************************************************************************

  
  public Object insertValue(String value) throws Exception{
		// The target table is the main table of the component SQL. Only the CAMPO_LISTA column is
		// filled, with the value bound as a parameter.
		String table = WFRData.getMainTable(component.getProperty(ComponentProperty.SQL));
		ArrayList params = new ArrayList();
		params.add(value);
		
		// CAMPO_CHAVE is passed as the key column name, and the call's result is returned as it
		// is.
		return data.connection().execInsertStatement("INSERT INTO " + table + " (" + component.getProperty(ComponentProperty.CAMPO_LISTA) + ") VALUES (?)", table, component.getProperty(ComponentProperty.CAMPO_CHAVE), params, null);
	}
  //***************************************************************************

	public void handleDataRequest(ComponentDataAction action) throws Exception
	{
		// Only the "insert" type is handled, and only when the system's
		// ListaDinamica:<code>:<PERMITIR_INCLUSAO description> property is true. Any other request
		// writes nothing.
		String operationType = action.getParameter("type").trim();
		if(operationType.equalsIgnoreCase("insert")
				&& Functions.stringToBoolean(sys.getAdvancedProperty("ListaDinamica:" + component.getCode() + ":" + ComponentProperty.PERMITIR_INCLUSAO.getDescription()))){
			try
			{
				// Verifica a permissão de inclusão no formulário associado, se houver
				boolean hasFormPermissions = Functions.isNumeric(component.getProperty(ComponentProperty.CODIGO_FORM))
						&& Integer.parseInt(component.getProperty(ComponentProperty.CODIGO_FORM)) > 0;
				// The form-level include permission is checked only when CODIGO_FORM is a positive
				// number.
				if(hasFormPermissions)
					if(!sys.getAccess().getFormPermission(htmlInterface.getAcessUser(), component.getProperty(ComponentProperty.CODIGO_FORM)).getInclude())
						throw new Exception(getResources().getString(ExceptionMessage.ERROR_DENIED_ACTION_PERMISSION));
				
				insertValue(action.getParameter("value").trim());
				// On success the client's afterInsert callback is sent back.
				action.writeOutput("d.c_" + component.getCode() + ".afterInsert();");
			}catch(Exception e)
			{
				// On failure the response gets status 500 and script that hides the loading
				// spinner, followed by the formatted exception.
				action.getResponse().setStatus(500);
				InnerPrintWriter wfrAction = new InnerPrintWriter(new PrintWriter(action.getOutputStream()));
				wfrAction.println("if(d.c_" + getComponent().getCodeStr() + ".loadingSpinner)");
				wfrAction.println("  d.c_" + getComponent().getCodeStr() + ".loadingSpinner.style.display = \"none\";");
				Functions.formatFinalException(e, wfrAction, action.getResponse(), getResources());
				wfrAction.flush();
				wfrAction.close();
			}
		}
	}
	//***************************************************************************

  public void designJsObject() throws Exception
  {
    // The constructor call passes, in order: the system, form and component codes, x, y, width,
    // height, description, key value and show value.
    StringBuilder jsString = new StringBuilder();
    jsString.append("d.c_")
    			  .append(component.getCode())
    			  .append(" = new ")
    			  .append(getClass().getSimpleName())
    			  .append("('");
    jsString.append(component.getForm().getSystem().getCode()).append("', ");
    jsString.append(component.getForm().getCode()).append(", ");
    jsString.append(component.getCode()).append(", ");
    
    // Informa coordenadas nulas se houver estilo CSS para que as informações passem a ser informadas no CSS
    if(component.getProperty(ComponentProperty.ESTILO_CSS).replaceAll("\\s+", "").isEmpty()){
      jsString.append(this.getX()).append(", ");
      jsString.append(this.getY()).append(", ");
    }else{
      jsString.append("null").append(", ");
      jsString.append("null").append(", ");
    }
    
    // Combo style adds 26 to the width. Example: a width of 150 is sent as 176.
    if(style == LK_COMBO_TYPE)
      jsString.append(this.getWidth() + 26).append(", ");
    else
      jsString.append(this.getWidth()).append(", ");

    jsString.append(this.getHeight()).append(", ");
    jsString.append("'").append(Functions.stringToJs(component.getDescription())).append("', ");
    jsString.append("'").append(getJsValue()).append("', '");
    jsString.append(getJsShowValue()).append("'");
    jsString.append(");");
    
    out.println(jsString);
   
    out.println("d.c_" + component.getCode() + ".style = " + style + ";");
    
    // isNumeric reads ldataType, which only getShowValue sets.
    if(isNumeric()) 
      out.println("d.c_" + component.getCode() + ".align = 'right';");

    // ListaDinamicaWeb defaults to "0", which leaves the client's presentation flags unset.
    if(Functions.stringToBoolean(sys.getAdvancedProperty("ListaDinamicaWeb", "0")))
    {
      out.println("d.c_" + component.getCode() + ".webPresentation = "
        + "true;");
      out.println("d.c_" + component.getCode() + ".mobile = !(d.c_" + component.getCode() + ".webPresentation);");
    }
    
    if(openSubForm)
    {
    	out.println("d.c_" + component.getCode() + ".openSubForm = true;");
    	// If the form is not found, only the openSubForm flag is written.
    	WFRForm subForm = sys.getForm(component.getProperty(ComponentProperty.CODIGO_FORM), data.connection());
    	if(subForm != null) 
    	{
    		out.println("d.c_" + component.getCode() + ".subFormCode = " + subForm.getCodeStr() + ";");
    		out.println("d.c_" + component.getCode() + ".subFormWidth = " + subForm.getWidth() + ";");
    		out.println("d.c_" + component.getCode() + ".subFormHeight = " + subForm.getHeight() + ";");
    		out.println("d.c_" + component.getCode() + ".subFormOpenCommand = '" + Functions.stringToJs(HTMLForm.getFormOpenCommand(subForm, "")) + "';");
    	}
    }
    
    String placeholder = component.getPlaceholder().trim();
    if(placeholder.length() > 0)
    	out.println("d.c_"+ component.getCode() + ".placeholder = '" + Functions.stringToJs(placeholder) + "';");
    
    String searchIncremental = component.getProperty(ComponentProperty.BUSCA_INCREMENTAL);
    if(searchIncremental.length() > 0)
    	out.println("d.c_"+ component.getCode() + ".filterOnKeyPress = " + Functions.stringToBoolean(searchIncremental) + ";");
  
  	// Propriedade que define se o usuário pode inserir informações ou não na Lista Dinâmica 
  	String allowInsert = sys.getAdvancedProperty("ListaDinamica" + ":" + component.getCode() + ":" + ComponentProperty.PERMITIR_INCLUSAO.getDescription());
  	if(allowInsert.length() > 0)
    	out.println("d.c_"+ component.getCode() + ".allowInsert = " + Functions.stringToBoolean(allowInsert) + ";");
  	
  	// The component's TIPO_FILTRO_INICIAL wins over the system's ListaDinamica:TipoFiltroInicial,
  	// and text that does not parse keeps 3.
  	int initialType = 3;
  	String initialFilterType = component.getProperty(ComponentProperty.TIPO_FILTRO_INICIAL);
  	if(initialFilterType.length() > 0)
		{
			if(initialFilterType.length() > 0)
			{
				try
				{
					initialType = Integer.parseInt(initialFilterType);
				}catch(NumberFormatException e)
				{
					// Valor padrão
				}
			}
		}
  	else
  	{
  		initialFilterType = sys.getAdvancedProperty("ListaDinamica:TipoFiltroInicial");
  		
  		if(initialFilterType.length() > 0)
  		{
  			try
  			{
  				initialType = Integer.parseInt(initialFilterType);
  			}catch(NumberFormatException e)
  			{
  				// Valor padrão
  			}
  		}
  	}
  	
  	// Preenche o tipo do filtro ou o valor padrão
  	if(initialType >= 1 && initialType <= 4)
  		out.println("d.c_" + component.getCode() + ".initialType = " + initialType + ";");
  	
  	// Written inside double quotes using the same XML-escaped value that navigateResults uses.
  	out.println("d.c_" + component.getCode() + ".emptyKeyValue = \"" + emptyKeyValue() + "\";");
  	// LARGURA_EXIBICAO defaults to "0" when unset.
  	out.println("d.c_" + component.getCode() + ".larguraExibicao" + " = \"" + component.getProperty(ComponentProperty.LARGURA_EXIBICAO, "0") + "\";");
  	
  	// Legacy mode is turned on only by the exact string "true".
  	if(sys.getAdvancedProperty("HabilitarModoLegadoListaDinamica", "false").equals("true"))
  		out.println("d.c_" + component.getCode() + ".legacy = true;");
  }
  //***************************************************************************

  public boolean isNumeric()
  {
    // No known list type means not numeric.
    if(ldataType == null) return false;
    // An editable combo is never aligned as numeric. Read-only combos and the edit and memo styles
    // follow the list column type.
    if(style == LK_COMBO_TYPE && !isReadOnly()) return false;
    
    return ldataType.isNumeric();
  }
  //***************************************************************************

  private class Container
  {
    public Object content;
  }
  //***************************************************************************

  public void innerHTML(WFRPrintWriter writer, String values) throws Exception
  { 
  	// Only DB-aware components are refreshed. The script goes to out, not to the writer parameter.
  	if(component.isDBAware()){
    	
    	out.println("d.c_" + component.getCode() + ".setShowValue('" + getJsShowValue() + "');");
    	// When no description was found and LookupLimparChaveNaDependencia is true, the client key
    	// is cleared instead of being set.
    	if(thereIsNoValueToDefine && Functions.stringToBoolean(sys.getAdvancedProperty("LookupLimparChaveNaDependencia", "false"))){
    		out.println("d.c_" + component.getCode() + ".setValue('', true);");
    	}
    	else{
    		out.println("d.c_" + component.getCode() + ".setValue('" + super.getJsValue() + "');");
    	}
    	
    	// Libera o resultSet associado ao componente
    	data.closeObjectResultSet(component);
    }
  }
  //***************************************************************************
  
  protected ResultSet getLookupResultSet(int type, PreparedSQL preparedSql, Criteria c)
  throws Exception
  {
    // Modes: 1 finds the keyed record through doMasterDetail, 2 reads the full list, and 3
    // searches with the criteria joined by "OR". A rule returning "<DEFAULT>" (ignoring case)
    // selects these SQL queries. Otherwise the rule's Map or List becomes a row set, and any other
    // return leaves the result null.
    ResultSet returnRs = null;
  	boolean useDefaultQueryMode = false;
  	Object returnValue = executeGetDataListRule(type, c);
  	if(returnValue instanceof String && returnValue.toString().equalsIgnoreCase("<DEFAULT>"))
  		useDefaultQueryMode = true;
  	
  	if(useDefaultQueryMode)
  	{
      switch ( type )
      {
        case 1:
          returnRs = data.doMasterDetail(rs, preparedSql, c, false, data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)));
          break;
        case 2:
          returnRs = data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)).getResultSet(preparedSql);
          break;
        case 3:
          returnRs = data.search(null, preparedSql, c, "OR", false, data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)), request);
          break;
      }
  	}
  	else
  	{
  		// Define nomes padrão para os campos chave e lista caso não estejam configurados
  		if(component.getProperty(ComponentProperty.CAMPO_CHAVE).equals("") ||
  				component.getProperty(ComponentProperty.CAMPO_LISTA).equals(""))
  		{
  			component.setProperty(ComponentProperty.CAMPO_CHAVE, "KEY_VALUE");
  			component.setProperty(ComponentProperty.CAMPO_LISTA, "DESCRIPTION");
  		}
  		
  		List resultList = null;
  		// Each map entry becomes a two-item row [key, value] in the map's iteration order.
  		// Example: {1:"A", 2:"B"} gives rows (1,"A") and (2,"B"). The rule's map is cleared
  		// afterwards.
  		if(returnValue instanceof Map)
  		{
  			Map mapValue = Map.class.cast(returnValue);
  			Object key;
  			List line;
  			if(mapValue.size() == 0)
  				resultList = Collections.emptyList();
  			else
  			{
  				resultList = new ArrayList(mapValue.size());
  				for (Iterator iterator = mapValue.keySet().iterator(); iterator.hasNext();)
  				{
  					line = new ArrayList(2);
  					key = iterator.next();
  					line.add(key);
  					line.add(mapValue.get(key));
  					resultList.add(line);
  				}
  				mapValue.clear();
  			}
  			
  			returnValue = resultList;
  		}
  		if(returnValue instanceof List)
  		{
  			// The list rows are loaded under the CAMPO_CHAVE and CAMPO_LISTA column names, so
  			// callers can read them by those names.
  			returnRs = new CachedRowSetImpl2();
  			((CachedRowSetImpl2)returnRs).populate2(List.class.cast(returnValue), 
  					component.getProperty(ComponentProperty.CAMPO_CHAVE), component.getProperty(ComponentProperty.CAMPO_LISTA));
  			// Mode 1 callers read the current row without calling next, so the row set is placed
  			// on its first row.
  			if(type == 1)
  				returnRs.first(); // Posiciona no primeiro registro
  		}
  	}
    
    return returnRs;
  }
  //***************************************************************************
  
  private Object executeGetDataListRule(int mode, Criteria c) throws Exception
  {
  	// Only the first "Ao Preencher Lista" action is looked at, and only action code 12 runs a
  	// rule. No action, or another code, returns "<DEFAULT>".
  	List actions = getComponent().getActions("Ao Preencher Lista");
  	Object ruleReturn = new String("<DEFAULT>");
  	if(actions != null && actions.size() > 0)
  	{
      WFRAction action = (WFRAction) actions.get(0);
      switch(action.getCode())
      {
        // Executa regra
        case ( byte ) 12:
        {
          String ruleName = action.getParam("Nome");
          
          // JavaScript rules are not run on the server here; "<DEFAULT>" makes the SQL path be
          // used.
          if(sys.getJSManager().isJSRule(ruleName))
          	return "<DEFAULT>";

          // The rule receives the query mode, then the value and type of the first criterion, or
          // nulls. A composite key therefore passes only its first part.
          Variant args [] = new Variant[3];
      	  args[0] = VariantPool.get(mode);

      	  if(c != null && c.size() != 0) {
			  Criteria.CriteriaItem item = c.getItem(c.getKeys().next());
			  args[1] = VariantPool.get(item.value);
			  args[2] = VariantPool.get(item.type);
		  } else {
      	  	args[1] = Variant.VARIANT_NULL;
      	  	args[2] = Variant.VARIANT_NULL;
      	  }
		  try
          {
			  WFRRuleClient client = new WFRRuleClient(sys, data, null, request);
			  // The current record is cast to WFRResultSet to build the form data the rule runs
			  // against.
			  WFRFormData formData = new WFRFormData((WFRResultSet)rs,
					  request, component.getForm(), data, out);
			  formData.fill((WFRResultSet)rs);

			  WFRRule rule = sys.getRuleManager().getRuleClass(ruleName, client, data.connection(), formData, this.htmlInterface.isDevelopmentMode());
			  // The rule runs inside a transaction: it is started if needed and committed after a
			  // successful run.
			  data.connection().startTransactionIfNecessary();
			  ruleReturn = rule.execute(args).getObject();
			  data.connection().commitTransaction();
          }catch(Exception e)
          {
            logger.error("SYSTEM", sys.getCode(), "Erro ao executar regra de negócio " + ruleName + ".", e);
            // On failure the transaction is rolled back, a rollback error is only logged, and the
            // original exception is rethrown.
            try
            {
            	if(data != null)
          			data.connection().rollbackTransaction();
          	}catch(Exception ex)
          	{
          	  logger.error("SYSTEM", sys.getCode(), "Erro ao dar rollbak na regra de negócio " + ruleName + ".", ex);
          	}
          	throw e;
          }
          
          break;
        }
      }
    }
  	
  	return ruleReturn;
  }
  //***************************************************************************
  
  //***************************************************************************
  public ResultSet getNavigationResultSet() throws Exception
  {
    return null;
  }
  //***************************************************************************
  
  /**
   * Converte o valor chave de acordo com a configuração do componente e o
   * tipo do campo.
   * 
   * @param value
   *          Valor a ser convertido
   * @return Valor chave convertido
   * @throws Exception
   */
	public Object convertKey(String value) throws Exception
	{
		Object retorno = null;
		
		// Only a key column with SQL metadata and a data type is converted. Otherwise the string
		// is returned unchanged.
		if(component.containsSQLMetaData(component.getProperty(ComponentProperty.CAMPO_CHAVE)))
		{
			WFRMetaData metaData = component.getSQLMetaData(component.getProperty(ComponentProperty.CAMPO_CHAVE));
			
			if(metaData.getDataField() != null && metaData.getDataField().getDataType() != null)
			{
				WFRDataType type = metaData.getDataField().getDataType();
				retorno = type.getUpdateObjectValue(value, type.isChar());
			}
			else
				retorno = value;
		}
		else
			retorno = value;
		
		return retorno;
	}
	//***************************************************************************
	
	public JsonObject getJSONResultSet(String sqlTweaked) throws Exception
	{
		JsonObjectBuilder job = Json.createObjectBuilder();
		JsonObjectBuilder jsonInternalBuilder = Json.createObjectBuilder();
		JsonArrayBuilder mapArrayBuilder = Json.createArrayBuilder();

		// This local shadows the record field and is still null when parseParams runs, so
		// parameters are parsed without a current record.
		ResultSet rs = null;
		// Stays "integer" unless at least one row is read and the component has a data field. Then
		// it becomes that field's lowercased type name.
		String valueType = "integer";
		boolean valueTypeNotSet = true;
		try
		{
			PreparedSQL psql = data.parseParams(sqlTweaked, rs, request);
			ArrayList val = new ArrayList(psql.getValues());
			rs = data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)).getResultSet2(psql.getSQL(), val);
			Object key;
			Object value;
			while(rs.next()){
				key = rs.getObject(component.getProperty(ComponentProperty.CAMPO_CHAVE));
				value = rs.getObject(component.getProperty(ComponentProperty.CAMPO_LISTA));
				
				if(valueTypeNotSet && component.getDataField() != null)
				{
					valueType = component.getDataField().getDataType().getTypeName().toLowerCase();
					valueTypeNotSet = false;
				}

				key = (key == null) ? "" : key;
				value = (value == null) ? "" : value;

				// String keys map to strings, and Integer or Long keys map to JSON numbers. A key
				// of any other type is left out of the mapping but its description still goes into
				// valueMap.
				if(key.getClass().getSimpleName().equalsIgnoreCase("String")){
					jsonInternalBuilder.add(value.toString(), key.toString());
				}
				else if(key.getClass().getSimpleName().equalsIgnoreCase("Integer") || key.getClass().getSimpleName().equalsIgnoreCase("Long"))
				{
					jsonInternalBuilder.add(value.toString(), Long.valueOf(key.toString()).longValue());
				}
				
				// valueMap keeps every description in row order, including those whose key type
				// was skipped.
				mapArrayBuilder.add(value.toString());
			}
			jsonInternalBuilder.add("valueMap", mapArrayBuilder.build())
							   .add("type", valueType);
		}catch(Exception e)
		{
			if(rs != null)
				rs.close();
			throw e;
		}finally
		{
			if(rs != null)
				rs.close();
		}
		
		// { "<código>": { "<descrição>": chave, ..., "valueMap": [...], "type": "<tipo>" } }
		return job.add(getComponent().getCodeStr(), jsonInternalBuilder.build()).build();
	}
	//***************************************************************************
}
