/*
 * Drives a combo box whose options come from two newline-separated properties that are paired by
 * position: LISTA holds the display texts (translated) and VALORES holds the stored keys. The
 * constructor loads them into keys and values. navigateResult prints these pairs as an option
 * list, filtered when a search text is given. getJSONValues turns them into a grid filter map.
 * getShowValue re-reads both properties to map the field's value to its text.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class HTMLComboBox extends HTMLElement implements HTMLNavigationShow {

	private static final long serialVersionUID = -8687293613567996523L;
	
	/**
	 * Holds the translated display texts, while keys holds the raw VALORES entries. The same index
	 * pairs one entry in each list.
	 */
	private List<String> values = null;
	private List<String> keys = new ArrayList<String>();
	
	public HTMLComboBox(HTMLInterface htmli, WFRData data, WFRSystem sys,
			WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, sys, component, rs, out);

		String dados, dados_temp;		
		StringTokenizer dados_st, dados_temp_st;

		values = new ArrayList<String>();
		// The loop runs once per LISTA line and advances the VALORES tokenizer in step. If VALORES
		// has fewer lines, nextToken throws NoSuchElementException; extra VALORES lines are
		// ignored. Empty lines are skipped by StringTokenizer, but a line of spaces still counts
		// and becomes "".
		dados_temp_st = new StringTokenizer( component.getProperty(ComponentProperty.VALORES),"\n");
		for (dados_st = new StringTokenizer(component.getProperty(ComponentProperty.LISTA),"\n");
		     dados_st.hasMoreTokens(); ) {
			dados 		= dados_temp_st.nextToken().trim();
			dados_temp 	= Functions.translate(dados_st.nextToken().trim(), component.getForm(), sys.getApplicationResources());
			keys.add(dados);
			values.add(dados_temp);
		}
	}

	/**
	 * Only the first value and first mode are used; the field list, distinct and activeForm are
	 * ignored. The mode is parsed with Integer.parseInt, so a non-numeric mode throws
	 * NumberFormatException. The method returns true whenever it completes.
	 */
	public boolean searchResults(List<String> searchFields, List<String> values,
					List<String> searchMode, boolean distinct, boolean activeForm)
					throws Exception {
		String value = "";
		int searchType = -1;
		
		if ( values != null && !values.isEmpty() ){
			value = values.iterator().next();
		}
		if (searchMode != null && !searchMode.isEmpty()){
			searchType = Integer.parseInt(searchMode.iterator().next().toString());
		}
		navigateResult(true, value, searchType);
		return true;
	}

	public void designJsObject() throws Exception {
		StringBuilder sbJsObject = new StringBuilder();
			
		sbJsObject.append(a.a("")).append(component.getCode());
		sbJsObject.append(a.a("").concat(this.getClass().getSimpleName()).concat(a.a("")));
		
		sbJsObject.append(component.getForm().getSystem().getCode()).append(a.a(""));
		sbJsObject.append(component.getForm().getCode()).append(a.a(""));
		sbJsObject.append(component.getCode()).append(a.a(""));
		
		sbJsObject.append(getX()).append(a.a(""));
		sbJsObject.append(getY()).append(a.a(""));
		sbJsObject.append(getWidth()).append(a.a(""));
		sbJsObject.append(getHeight()).append(a.a(""));
	    sbJsObject.append(Functions.stringToJs(component.getDescription())).append(a.a(""));
		
		sbJsObject.append(getJsValue()).append(a.a(""));
		sbJsObject.append(getJsShowValue()).append(a.a(""));
		sbJsObject.append(a.a(""));
		
		out.println(sbJsObject);
		
		out.println(a.a("").concat(component.getCodeStr()).concat(
				a.a("").concat(toArray(component.getProperty(ComponentProperty.LISTA), true)).concat(a.a("")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		out.println(a.a("").concat(component.getCodeStr()).concat(
				a.a("").concat(toArray(component.getProperty(ComponentProperty.VALORES))).concat(a.a("")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		
		out.println(a.a("") + component.getCode()
				+ a.a("") + Functions.stringToJs(getLookupDefaultText()) + a.a(""));

		out.println(a.a("") + component.getCode()
				+ a.a("") + Functions.stringToJs(Functions.stringToXMLString(getLookupDefaultText())) + a.a(""));

	
	}


	public void innerHTML(WFRPrintWriter printWriter, String reportFileName)
			throws Exception {
		if (component.isDBAware()) {
			out.println(a.a("") + component.getCode()
					+ a.a("") + getJsValue() + a.a(""));
		}
	}
	
	/**
	 * Text from WFRConfig under a fixed key and default. It is printed as the first option and is
	 * the fallback in getShowValue.
	 */
	private String getLookupDefaultText() {
		String text = WFRConfig.config().get(a.a(""), a.a(""));
		return text;
	}

	/**
	 * Filtering happens only when showResults is true and dado is non-empty. The match is against
	 * the display text, not the key, and ignores case by upper-casing both sides. Mode 2 is
	 * contains, 3 is starts-with and 4 is ends-with. For example, with "Apple" and "Pineapple" and
	 * dado "app", mode 3 keeps only "Apple" while mode 2 keeps both. Keys and texts are
	 * HTML-escaped before printing.
	 */
	private void navigateResult(boolean showResults, String dado, int checkOption) {

		out.print(a.a("").concat(Settings.CHARSET)
				.concat(a.a("")));
		out.print(a.a(""));
		out.print(a.a("").concat(Functions.stringToXMLString(getLookupDefaultText())).concat(a.a("")));
		
		for (int iIndex=0; iIndex < values.size(); iIndex++) {
			String key = keys.get(iIndex);
			String value = values.get(iIndex);

			if (showResults && !dado.equals("")) {
				boolean blnValor = false;
				switch (checkOption) {
				case 2:
					blnValor = (value.toUpperCase().indexOf(dado.toUpperCase(), 0) != -1) ? true : false;
					break;
				case 3:
					blnValor = value.toUpperCase().startsWith(dado.toUpperCase());
					break;
				case 4:
					blnValor = value.toUpperCase().endsWith(dado.toUpperCase());
					break;
				default:
					// unknown search modes do not filter
					blnValor = true;
					break;
				}
				if (!blnValor) {
					continue;
				}
			}
			out.print(a.a(""));
			out.print(Functions.stringToHTMLString(key));
			out.print(a.a(""));
			out.print(Functions.stringToHTMLString(value));
			out.print(a.a(""));
		}
		out.print(a.a(""));
		out.print(a.a(""));
		out.print(a.a(""));
		out.print(a.a(""));
		out.print(a.a(""));
		out.print(a.a(""));
		out.print(a.a(""));
	}

	/**
	 * Lists every option unfiltered; all three arguments are ignored.
	 */
	public void navigateResults(String data, boolean call, boolean isFk) throws Exception {
		navigateResult(false, "", -1);
	}
	
	public String toArray(String dados) {
		return toArray(dados, false);
	}
	
	public void showResultsDown() throws Exception {
		
	}

	public void showResultsTop() throws Exception {
		
	}
	
	public void showResult(ResultSet rs) throws Exception {
		
	}

	public ResultSet getNavigationResultSet() throws Exception {
		return null;
	}
	
	/**
	 * Here the roles are swapped compared with the constructor: dados is the VALORES key and
	 * dados_temp is the translated LISTA text. The field value is compared numerically through
	 * toNumber when it is numeric, and as an object otherwise. For example, with VALORES "1\n2",
	 * LISTA "Yes\nNo" and value 2, the result is "No". With no match, the default lookup text is
	 * returned.
	 */
	public String getShowValue() {
		String dados, dados_temp;		
		StringTokenizer dados_st, dados_temp_st;
		String dados_resp = null;
		
		//valor do campo
		Object valor_campo = getObjectValue();

		dados_temp_st = new StringTokenizer( component.getProperty(ComponentProperty.LISTA).trim(),"\n");
		for (dados_st = new StringTokenizer( component.getProperty(ComponentProperty.VALORES).trim(),"\n"), 
				dados_resp = getLookupDefaultText();
		     dados_temp_st.hasMoreTokens(); ) {
			dados = dados_st.nextToken().trim();
			dados_temp = Functions.translate(dados_temp_st.nextToken().trim(), component.getForm(), sys.getApplicationResources());			
			if (Functions.isNumeric(valor_campo)
					? Functions.objectEquals(valor_campo,Functions.toNumber(dados))
					: Functions.objectEquals(valor_campo,dados)
				) {
				dados_resp = dados_temp;
				break;
			}
		}
		return dados_resp;
	}
	
	/**
	 * Items are trimmed, translated if requested, and escaped with stringToJs. Separators go only
	 * between items. When dados has no lines, only the closing piece is returned.
	 */
	public String toArray(String dados, boolean isTranslate) {
		String dados_ret = "";
        
		StringTokenizer dados_st = new StringTokenizer(dados.trim(),"\n"); //$NON-NLS-1$

		while (dados_st.hasMoreTokens()) {
			if (dados_ret.length() > 0)
				dados_ret += a.a(""); //$NON-NLS-1$
			
			String item = dados_st.nextToken().trim();
			if (isTranslate) {
				item = Functions.translate(item, component.getForm(), sys.getApplicationResources());
			}
			dados_ret += a.a("").concat(Functions.stringToJs(item)).concat(a.a(""));
		}

		return "" + dados_ret + a.a("");
	}
	
	public String getValue() {
		return super.getValue().toString();
	}

	/** Value map for the grid filter, shaped like HTMLLookup.getJSONResultSet:
	 * { "<code>": { "<description>": key, ..., "valueMap": [...], "type": "<type>" } } */
	public JsonObject getJSONValues() {
		// If two display texts are equal, the later add replaces the earlier key in the map, while
		// valueMap keeps both entries.
		JsonObjectBuilder map = Json.createObjectBuilder();
		JsonArrayBuilder valueMap = Json.createArrayBuilder();
		for (int i = 0; i < values.size(); i++) {
			map.add(values.get(i), keys.get(i));
			valueMap.add(values.get(i));
		}
		// The type is the data field's type name in lower case. It falls back to "integer" when
		// the component has no data field.
		map.add("valueMap", valueMap).add("type", component.getDataField() != null ? component.getDataField().getDataType().getTypeName().toLowerCase() : "integer");
		return Json.createObjectBuilder().add(component.getCodeStr(), map).build();
	}
	
}
