/*
 * Builds one chart series as a JSON object from a component's settings and rows, then hands it to
 * a TChart. designSerie picks the chart type and the HORIZONTAL flag, then plotChart reads rows
 * either from the component's SQL or from a server rule. Each row becomes a value/name entry, and
 * setSeriesProperties adds the display settings. The rule path first overwrites the three
 * field-name properties with fixed column names, so plotChart then reads every source by those
 * names. htmlChart must be set before any row is read, because plotChart uses it once per row.
 */
package wfr.sys.HTMLInterface;

import com.steema.teechart.DateTime;
import com.steema.teechart.TChart;
import com.sun.rowset.CachedRowSetImpl2;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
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
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

public class HTMLSerie extends HTMLElement {

    private static final long serialVersionUID = 2748977133443478746L;

    

    /**
     * Fixed column names. getSeriesResultSet(int, Criteria) writes them into the field-name
     * properties and also uses them as the columns of the row set built from a rule's list.
     */
    private static final String Y_VALUE_FIELD = "YValueField";

    private static final String VALUE_FIELD = "ValueField";

    private static final String LABEL_FIELD = "LabelField";

    public static final int LABEL = 1;

    public static final int LABELPERCENT = 2;

    public static final int LABELPERCENTTOTAL = 3;

    public static final int LABELVALUE = 4;

    public static final int LEGEND = 5;

    public static final int PERCENT = 6;

    public static final int PERCENTTOTAL = 7;

    public static final int VALUE = 8;

    public static final int XVALUE = 9;

    public static final int XY = 10;
    
    /**
     * Set only by designSerie: false for chart types 1-4 and true for 5-7. plotChart copies it
     * into the series JSON as "horizontal".
     */
    public boolean HORIZONTAL;
    
    
    /**
     * Values of the ORIGEM_DADOS property. RESULTSET runs the component's SQL; FLOW first runs the
     * rule named by NOME_FLUXO. getResultSetFromMap also compares its tipoEtiqueta argument with
     * RESULTSET.
     */
    public static final int RESULTSET = 1;

    public static final int FLOW = 2;
    
    

    /**
     * Values of TIPO_PLOTAGEM. PEN gives a line chart a "solid" style, and any other value gives
     * "dotted".
     */
    public static final int PEN = 1;

    public static final int DOTS = 2;

    
    /**
     * Handlers for the series drawing event. processEvents passes them both to the server-side
     * event step and to the client event "onplotserie".
     */
    protected List<String> onPlotSerie;
    
    /**
     * Owning chart. plotChart uses its description, or its name when the description is blank, as
     * the chart named in axis errors.
     */
    public HTMLChart htmlChart = null;

    public HTMLSerie(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component,
            ResultSet rs, PrintWriter out) throws Exception {

        super(htmli, data, sys, component, rs, out);
        onPlotSerie = new ArrayList<String>();

    }
    
    
    public void designJsObject () throws Exception {
    	super.designJsObject();
    }
    
    
    /**
     * Chart types 1-4 are vertical line, bar, pie and area; 5-7 are horizontal line, bar and area.
     * Any other number returns null, and a non-numeric setting throws. HORIZONTAL must be set
     * before fillChart, which emits it. The series built is also added to the chart to be drawn.
     */
    public String designSerie (TChart chart) throws Exception{
    	String js = null;
    	switch (Integer.parseInt(component.getProperty (ComponentProperty.TIPO_GRAFICO))){
    	
    	case 1:
    		HORIZONTAL = false;
    		  js = fillChart ("line");
    		   break;
    	case 2:
    			HORIZONTAL = false;
    			js = fillChart ("bar");
    		   break;
    		   
    	case 3: 
    			HORIZONTAL = false;
    		js = fillChart ("pie");
    		   break;
    		   
    	case 4: 
    			HORIZONTAL = false;
    		   js = fillChart ("area");
    		   break;
    	case 5: 
    			HORIZONTAL = true;
    		js = fillChart ("line");
    		   break;
    		   
    	case 6: 
    			HORIZONTAL = true;
    		   js = fillChart ("bar");
    		   break;
    	case 7:
    			HORIZONTAL = true;
    		   js = fillChart ("area");
    		   break;
    	
    	}
    	
    	// plotChart always builds a JSON object, so parsing yields a map, which the chart takes as
    	// the series definition.
    	if (js != null)
    		chart.addSeries((Map<?, ?>) JSONValue.parse(js));
    	return js;
    }

    

   

	/**
	 * Copies display settings onto the given object and returns that same object. "visible" and
	 * "randomColor" parse raw text, so anything but "true" (any case) gives false.
	 * "largestSliceDistance" is only a flag, true when the distance is above zero. "title" and
	 * "name" both take the title.
	 */
	public JSONObject setSeriesProperties (JSONObject plotSeries){
		 
		 	plotSeries.put("visible",Boolean.parseBoolean(component.getProperty(ComponentProperty.VISIVEL)));
		 	plotSeries.put("showLegend",component.getPropertyAsBool(ComponentProperty.APARECER_EM_LEGENDA));
		 	plotSeries.put("color",WFRAppearance.getColor(component.getProperty(ComponentProperty.COR)));
		    plotSeries.put("title",component.getProperty(ComponentProperty.TITULO));
		    plotSeries.put("contentBrands",component.getPropertyAsInt(ComponentProperty.CONTEUDO_MARCAS));
		     plotSeries.put("disposition",component.getPropertyAsInt(ComponentProperty.DISPOSICAO));
		    plotSeries.put("largestSliceDistance",component.getPropertyAsInt(ComponentProperty.DISTANCIA_MAIOR_FATIA) > 0);
		    plotSeries.put("name",component.getProperty(ComponentProperty.TITULO));
		    plotSeries.put("randomColor",Boolean.parseBoolean(component.getProperty(ComponentProperty.COR_PARA_CADA)));
		     plotSeries.put("showBrands",component.getPropertyAsBool(ComponentProperty.MOSTRAR_MARCAS));
		     plotSeries.put("decimalPrecision", getSeriesPrecision ());
		return plotSeries;
	}

	


	/**
	 * Writes no HTML; this series is output only as the JSON built by plotChart.
	 */
	@Override
	public void innerHTML(WFRPrintWriter out, String serie) throws Exception {
		
		
		
	}
	
	

    /**
     * Passes the type name through unchanged; designSerie only sends "line", "bar", "pie" or
     * "area".
     */
    public String fillChart (String type) throws Exception {

        return plotChart(type);


    }
    
    /**
     * Turns a map into a two-column row set with one row per entry, key then value, named by
     * CAMPO_CHAVE and CAMPO_LISTA. For example, {"A"=3} gives the single row ["A", 3]. Anything
     * that is not a map returns null.
     */
    protected ResultSet getResultSetFromMap(Object result, int tipoEtiqueta) throws SQLException {
        ResultSet seriesResultSet = null;
        if (result instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<Object,Object> resultList = Map.class.cast(result);
            List<List<Object>> content;
            if (resultList.size() == 0)
                content = Collections.emptyList();
            else {
                content = new ArrayList<List<Object>> (resultList.size());
                for (Object key : resultList.keySet()) {
                    List<Object> objectContent = new ArrayList<Object> (2);
                    objectContent.add(key);
                    objectContent.add(resultList.get(key));
                    content.add(objectContent);                    
                }
                // The caller's map is emptied once its entries are copied.
                resultList.clear();
            }

            seriesResultSet = new CachedRowSetImpl2();
            CachedRowSetImpl2.class.cast(seriesResultSet).populate2(content, component.getProperty (ComponentProperty.CAMPO_CHAVE), component.getProperty (ComponentProperty.CAMPO_LISTA));
            
            // Only RESULTSET moves the cursor onto the first row; for other values the cursor
            // stays where populate2 left it.
            if (tipoEtiqueta == RESULTSET)
                seriesResultSet.first();
        }
        return seriesResultSet;
    }
    
    /**
     * True only for DATE, TIME and TIMESTAMP columns. A null row set or an empty field name gives
     * false, and a name that is not a column makes findColumn throw.
     */
    private boolean isDate (ResultSet rs, String field) throws SQLException {
        if (rs != null && field != null && field.length() > 0) {
            int column = rs.findColumn(field);
            int type = rs.getMetaData().getColumnType(column);
            switch (type) {
            case java.sql.Types.TIME:
            case java.sql.Types.TIMESTAMP:
            case java.sql.Types.DATE:
                return true;
            default:
                return false;
            }
        }
        return false;
    }

    /**
     * Same checks as isDate, but for the numeric SQL types, BIT included.
     */
    private boolean isNumeric (ResultSet rs, String field) throws SQLException {
        if (rs != null && field != null && field.length() > 0) {
            int column = rs.findColumn(field);
            int type = rs.getMetaData().getColumnType(column);
            switch (type) {
            case java.sql.Types.BIT:
            case java.sql.Types.BIGINT:
            case java.sql.Types.DECIMAL:
            case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT:
            case java.sql.Types.INTEGER:
            case java.sql.Types.NUMERIC:
            case java.sql.Types.REAL:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                return true;
            default:
                return false;
            }
        }
        return false;
    }

    private boolean isString (ResultSet rs, String field) throws SQLException {
        if (rs != null && field != null && field.length() > 0) {
            int column = rs.findColumn(field);
            int type = rs.getMetaData().getColumnType(column);
            switch (type) {
            case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.VARCHAR:
            case java.sql.Types.CHAR:
                return true;
            default:
                return false;
            }
        }
        return false;
    }

    /**
     * Converts the column through its epoch milliseconds, using the typed getter for dates and
     * times. Any other column type is parsed from its text with Functions.toDate. A null row set
     * or an empty field name returns null.
     */
    private DateTime getDateTime (ResultSet rs, String field) throws SQLException {
        DateTime ret = null;
        if (rs != null && field != null && field.length() > 0) {
            int column = rs.findColumn(field);
            int type = rs.getMetaData().getColumnType(column);
            switch (type) {
            case java.sql.Types.DATE:
                ret = new DateTime(rs.getDate(field).getTime());
                break;
            case java.sql.Types.TIME:
                ret = new DateTime(rs.getTime(field).getTime());
                break;
            case java.sql.Types.TIMESTAMP:
                ret = new DateTime(rs.getTimestamp(field).getTime());
                break;
            default:
                ret = new DateTime(Functions.toDate(rs.getString(field)).getTime());
                break;
            }
        }
        return ret;
    }

	/**
	 * Each row adds one value/name object to "data" and, when a label field is set, its label to
	 * "label". Pie charts, and rows with no value field or a null X value, store a single number.
	 * Other rows store an [x, y] pair, and an X/Y type mix that is not allowed throws a
	 * WFRException naming the chart. The row set is closed in finally, on errors as well.
	 */
	public String plotChart (String type) throws Exception {
        ResultSet rs = null;
        try {

            switch (component.getPropertyAsInt(ComponentProperty.ORIGEM_DADOS)) {
            case RESULTSET:
                rs = getSeriesResultSet();
                break;
            case FLOW:
                rs = getSeriesResultSet(1, null);
                break;
            }

            JSONArray bulline_etiqueta = new JSONArray();
            JSONObject Json_afunction_plo = new JSONObject();
            JSONArray serie_vetor = new JSONArray();
            JSONArray plot_valor_vetor = new JSONArray();
            
            // An empty (after trimming) label or value field name turns off labels or X values for
            // every row.
            String campoEtiqueta = component.getProperty(ComponentProperty.CAMPO_ETIQUETA).trim();
            boolean bLabelField = campoEtiqueta.length() > 0;
            String campoValor = component.getProperty(ComponentProperty.CAMPO_VALOR).trim();
            boolean bValueField = campoValor.length() > 0;
            String campoValorY = component.getProperty(ComponentProperty.CAMPO_VALOR_Y).trim();

            while (rs.next()) {

                // These checks read column metadata, so the answers are the same for every row; an
                // empty field name gives false for both.
                boolean bXDate = isDate(rs, campoValor);
                boolean bXNumeric = isNumeric(rs, campoValor);
                boolean bYDate = isDate(rs, campoValorY);
                boolean bYNumeric = isNumeric(rs, campoValorY);

                String descricaoGrafico = htmlChart.getDescription();
                if(descricaoGrafico == null || descricaoGrafico.trim().length() == 0)
                	descricaoGrafico = htmlChart.getName();
                
                String etiqueta = null;
                if (bLabelField) {
                    etiqueta = rs.getString(campoEtiqueta);
                    bulline_etiqueta.add(etiqueta);
                }
                boolean bUseValue = false;
                if (bValueField) {
                    Object oLiteralValue = rs.getObject(campoValor);
                    bUseValue = (oLiteralValue != null);
                }
                
                
                // In the single-value case, a pie reads CAMPO_VALOR and other types read
                // CAMPO_VALOR_Y. For example, a bar row with a null X and a Y of 7.5 gives
                // {"value":7.5,"name":label}. getDouble reads SQL NULL as 0.
                if (!bUseValue || type.equals("pie")) {
                	Json_afunction_plo.put("value", rs.getDouble(type.equals("pie") ? campoValor : campoValorY));
                	Json_afunction_plo.put("name", etiqueta);
                } else if (bXDate) {
                	plot_valor_vetor.add(getDateTime(rs, campoValor));
                	
                	if (bYDate) {
                		plot_valor_vetor.add(getDateTime(rs, campoValorY));
                		// A copy is stored and the working array is then cleared, so the same
                		// buffer serves the next row without changing values already stored.
                		Json_afunction_plo.put("value", plot_valor_vetor.clone());
                		Json_afunction_plo.put("name", etiqueta);
                		plot_valor_vetor.clear();
                		
                		
                		
                    } else if (bYNumeric) {
                    	plot_valor_vetor.add(rs.getDouble(campoValorY));
                    	Json_afunction_plo.put("value", plot_valor_vetor.clone());
                		Json_afunction_plo.put("name", etiqueta);
                		plot_valor_vetor.clear();
                    } else {
                        String errorTextAxis = getResources().getString(ExceptionMessage.ERROR_TEXT_X_Y_AXIS);
                        throw new WFRException(ExceptionMessage.ERROR_CHART_ERROR_MESSAGE, "", descricaoGrafico, errorTextAxis);
                    }
                    


                } else if (bXNumeric) {
                	// Numeric X needs a numeric Y, for example [3.0, 12.0]; a date Y is rejected
                	// here too.
                	plot_valor_vetor.add(rs.getDouble(campoValor));
                    if (!bYNumeric) {
                        String errorTextAxis = getResources().getString(ExceptionMessage.ERROR_DATE_TIME_Y_AXIS);
                        throw new WFRException(ExceptionMessage.ERROR_CHART_ERROR_MESSAGE, "", descricaoGrafico, errorTextAxis);
                    } else {
                    	plot_valor_vetor.add(rs.getDouble(campoValorY));
                		Json_afunction_plo.put("value", plot_valor_vetor.clone());
                		Json_afunction_plo.put("name", etiqueta);
                		plot_valor_vetor.clear();
                    }

                } else {
                    // A present X value that is neither a date nor a number, such as text, is
                    // rejected.
                    String errorTextAxis = getResources().getString(ExceptionMessage.ERROR_TEXT_X_AXIS_EXIST_Y_AXIS);
                    throw new WFRException(ExceptionMessage.ERROR_CHART_ERROR_MESSAGE, "", descricaoGrafico, errorTextAxis);
                }
                

                	// Only the clone goes into "data"; the working object is cleared and reused
                	// for the next row.
                	serie_vetor.add(Json_afunction_plo.clone());
                	Json_afunction_plo.clear();
                }

            JSONObject obj_function = new JSONObject();

            obj_function.put("label", bulline_etiqueta);
            obj_function.put("data", serie_vetor);
            obj_function.put("type", type);
            if(type.contains("line")  ){
       	     JSONObject line_desing = new JSONObject();
       	     // Width comes from LINHA_ESPESSURA, and the style is solid only for PEN.
       	     line_desing.put("width",component.getPropertyAsInt(ComponentProperty.LINHA_ESPESSURA));
       	     if(component.getPropertyAsInt(ComponentProperty.TIPO_PLOTAGEM) == PEN)
       	     line_desing.put("type","solid");
       	     else line_desing.put("type","dotted");
       	     
       	     
       	     // A clone is stored, so clearing line_desing afterwards leaves the stored style
       	     // intact.
       	     obj_function.put("lineStyle",line_desing.clone());
       	     line_desing.clear();
       	    
            }
            // adiciona se é horizontal
            obj_function.put("horizontal",HORIZONTAL);
            // define se sera percorrido como uma matriz de valores
            obj_function.put("matriz", type.equals("pie") ? false  : bValueField && component.getPropertyAsInt(ComponentProperty.ORIGEM_DADOS) != FLOW); 
                
            // Pie center and radius: "0" or an empty setting falls back to a 50% center and a 75%
            // radius. Any other text is passed through with "%" appended, so a center X of "30"
            // becomes "30%".
            if (type.contains("pie")) {
               JSONArray center_design = new JSONArray();
              	
             	String centerY = component.getProperty(ComponentProperty.CENTRALIZACAO_EIXO_Y);
             	String centerX = component.getProperty(ComponentProperty.CENTRALIZACAO_EIXO_X);
             	String raio = component.getProperty(ComponentProperty.RAIO);
             	
             	 centerX = centerX.equals("0") || centerX.equals("") || centerX.isEmpty() ? "50" : centerX;
             	 centerY = centerY.equals("0") || centerY.equals("") || centerY.isEmpty() ? "50" : centerY;
             	 raio = raio.equals("0") || raio.equals("") || raio.isEmpty() ? "75" : raio;
             	 
             	// centralização e raio do grafico 
             	center_design.add(centerX.concat("%"));
             	center_design.add(centerY.concat("%"));
             	raio = raio.concat("%");

             	obj_function.put("center", center_design);
             	obj_function.put("radius",raio);
            }
            

 
            
            // The display settings are merged in last, so those keys are added on top of the data
            // keys.
            return JSONValue.toJSONString(setSeriesProperties (obj_function));
            
        } finally {
            // Closes whichever row set was used, the SQL one or the in-memory one built from a
            // rule's list.
            DBConnection.close(rs);
        }
	}



	/**
	 * Runs the rule and, if it returns a non-empty list, builds an in-memory row set with a
	 * VARCHAR label column and two DOUBLE value columns. An empty list, a non-list result, or no
	 * rule name (which gives null) falls back to the component's SQL. The field names are
	 * overwritten before the rule runs, so plotChart reads the fixed names in the fallback case
	 * too.
	 */
	protected ResultSet getSeriesResultSet(int type, Criteria criteria) throws Exception {
        ResultSet rs;

        Object result = null;
        component.setProperty(ComponentProperty.CAMPO_ETIQUETA, LABEL_FIELD);
        component.setProperty(ComponentProperty.CAMPO_VALOR, VALUE_FIELD);
        component.setProperty(ComponentProperty.CAMPO_VALOR_Y, Y_VALUE_FIELD);

        result = executeGetDataListRule(type, criteria);

        if (result instanceof List) {
            List<?> resultList = List.class.cast(result);
            if (resultList.size() > 0) {
                List<String> columnNames = new ArrayList<String> (2);
                columnNames.add(LABEL_FIELD);
                columnNames.add(VALUE_FIELD);
                columnNames.add(Y_VALUE_FIELD);
                List<Integer> columnTypes = new ArrayList<Integer> (2);
                columnTypes.add(java.sql.Types.VARCHAR);
                columnTypes.add(java.sql.Types.DOUBLE);
                columnTypes.add(java.sql.Types.DOUBLE);
                
                
                rs = new CachedRowSetImpl2();
                CachedRowSetImpl2.class.cast(rs).populateList(columnNames, columnTypes, resultList);
                // Puts the cursor before the first row so that plotChart's rs.next() loop starts
                // at row one.
                rs.beforeFirst();
            } else {
                rs = getSeriesResultSet();                
            }
        } else {
            rs = getSeriesResultSet();
        }
        return rs;
    }

    public ResultSet getSeriesResultSet() throws Exception {
        // SQL parameters are resolved from the current form row set and the request, and the query
        // runs on the connection named by FONTEDEDADOS. The caller must close the result.
        PreparedSQL psql = data.parseParams(component.getProperty(ComponentProperty.SQL), rs, request);
        DBConnection connection = data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS));
        ResultSet seriesResultSet = connection.getResultSet(psql);

        return seriesResultSet;
    }

    /**
     * Rejects client-side rules. Arguments are [type, value of the first criteria item, its type],
     * with nulls when criteria is null or empty. The rule runs in a transaction on the default
     * connection and is committed after execute. On failure it logs, tries a rollback, logs any
     * rollback error and rethrows the original exception. Returns null when no rule name is set.
     */
    @SuppressWarnings("unchecked")
    private Object executeGetDataListRule(int type, Criteria criteria) throws Exception {
        String ruleName = component.getProperty(ComponentProperty.NOME_FLUXO);
        Object dataList = null;
        if (ruleName != null && ruleName.length() > 0) {
            if (sys.getJSManager().isJSRule(ruleName))
                throw new Exception("Regra cliente não é permitida em um gráfico!");
            else {
                Variant[] arrayVariant = new Variant[3];
                Variant auxVariant = VariantPool.get(type);
                arrayVariant[0] = auxVariant;
                if (criteria != null && criteria.size() != 0) {
                    Criteria.CriteriaItem criteriaItem = criteria.getItem(criteria.getKeys().next());
                    auxVariant = VariantPool.get(criteriaItem.value);
                    arrayVariant[1] = auxVariant;
                    auxVariant = VariantPool.get(criteriaItem.type);
                    arrayVariant[2] = auxVariant;
                } else {
                    arrayVariant[1] = Variant.VARIANT_NULL;
                    arrayVariant[2] = Variant.VARIANT_NULL;
                }

                DBConnection connection = this.data.connection();
                try {
                    WFRRuleClient rcInterface = new WFRRuleClient(sys, data, null, request);

                    // The form is filled from the current row set so the rule sees the current
                    // field values; rs must be a WFRResultSet or the cast fails.
                    WFRFormData form = new WFRFormData((WFRResultSet) rs, this.request, component.getForm(), data, out);
                    form.fill((WFRResultSet) rs);
                    WFRRule ruleClass = sys.getRuleManager().getRuleClass(ruleName, rcInterface, connection,
                            form, htmli.isDevelopmentMode());

                    connection.startTransactionIfNecessary();

                    Variant rulesResult = ruleClass.execute(arrayVariant);

                    dataList = rulesResult.getObject();
                    connection.commitTransaction();
                } catch (Exception e) {
                    logger.error("SYSTEM", sys.getCode(), "Gráfico via fluxo: Erro ao executar regra de negócio "
                            + ruleName + ".", e);
                    try {
                        if (connection != null) {
                            connection.rollbackTransaction();
                        }
                    } catch (Exception e1) {
                        logger.error("SYSTEM", sys.getCode(),
                                "Gráfico via fluxo: Erro ao dar rollback na regra de negócio " + ruleName + ".", e1);
                    }
                    throw e;
                }
            }
        }
        return dataList;
    }

    /**
     * The parent's events are handled first, then the series drawing handlers on the server, then
     * the client "onplotserie" event.
     */
    public void processEvents() throws Exception {
        super.processEvents();
        processEvents("Ao Desenhar Serie", onPlotSerie);
        doJsEvent("onplotserie", onPlotSerie);
    }

    public HTMLChart getHtmlChart() {
        return htmlChart;
    }

    public void setHtmlChart(HTMLChart htmlChart) {
        this.htmlChart = htmlChart;
    }

    public void setPermission(WFRAccessPermission perm) {
        this.perm = perm;
    }

    /**
     * A property value of 0 or more wins, so 0 decimals is allowed. A negative value falls back to
     * the advanced setting "Grafico:PrecisaoCasasDecimais", parsed as an int (non-numeric text
     * throws), and then to 2. For example, a property of -1 with the setting "4" gives 4.
     */
    public int getSeriesPrecision() {

        int precisaoCasaDecimais = 2; // padrão
        if (component.getPropertyAsInt(ComponentProperty.SERIES_PRECISAO_CASAS_DECIMAIS) >= 0)
            precisaoCasaDecimais = component.getPropertyAsInt(ComponentProperty.SERIES_PRECISAO_CASAS_DECIMAIS);
        else if (sys.getAdvancedProperty("Grafico:PrecisaoCasasDecimais").length() > 0)
            precisaoCasaDecimais = Integer.parseInt(sys.getAdvancedProperty("Grafico:PrecisaoCasasDecimais"));
        return precisaoCasaDecimais;
    }

	

}
