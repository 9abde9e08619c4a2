/*
 * Renders a radio-button group as a client-side JavaScript object. The constructor pairs stored
 * option keys with translated labels. getShowValue maps the current value back to its label.
 * designJsObject writes the constructor call, column count and classic-mode flag. innerHTML pushes
 * the current value into that object for data-bound components.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

public class HTMLRadioGroup extends HTMLElement{

	private static final long serialVersionUID = -3448526679425629566L;
	/**
	 * keys.get(i) is the stored value of the option whose label is values.get(i).
	 */
	private List<String> keys;
	private List<String> values;
	
	public HTMLRadioGroup(HTMLInterface _htmli, WFRData _data, WFRSystem _sys, WFRComponent _comp,
			ResultSet _rs, PrintWriter _out) throws Exception {
		super(_htmli, _data, _sys, _comp, _rs, _out);
		keys = new ArrayList<String>();
		values = new ArrayList<String>();
		// Options may be separated by ";" or by newlines. The loop runs once per label, taking the
		// next key each time.
		StringTokenizer keyTokens = new StringTokenizer(_comp.getProperty(ComponentProperty.VALORES).replaceAll(";", "\n"), "\n");
		StringTokenizer labelTokens = new StringTokenizer(_comp.getProperty(ComponentProperty.LISTA).replaceAll(";", "\n"), "\n");
		
		while(labelTokens.hasMoreTokens()){
			String key = keyTokens.nextToken().trim();
			String value = Functions.translate(labelTokens.nextToken().trim(), _comp.getForm(), _sys.getApplicationResources());
			
			keys.add(key);
			values.add(value);
		}
		
	}
	
	@Override
	public String getShowValue() {
		Object objectValue = getObjectValue();
		// When the current value is numeric, each key is converted to a number before comparing,
		// so a value of 2 matches the key "2".
		boolean isNumeric = Functions.isNumeric(objectValue);
		
		for(int i = 0; i < keys.size(); i++){
			String key = keys.get(i);
			if(Functions.objectEquals(objectValue, isNumeric ? Functions.toNumber(key) : key))
				return Functions.translate(values.get(i), com_2.getForm(), sys.getApplicationResources());
		}
		
		// A value matching no option displays as empty text.
		return "";
	}
	
	@Override
	public void designJsObject() throws Exception {
		StringBuilder js = new StringBuilder();
		
		js.append("d.c_").append(com_2.getCode());
		js.append(" = ");
		js.append("new ").append(getClass().getSimpleName()).append("(");
		js.append("'").append(com_2.getForm().getSystem().getCode()).append("', ");
		js.append(com_2.getForm().getCode()).append(", ");
		js.append(com_2.getCode()).append(", ");
		
		// Whitespace is stripped from the CSS property before testing it. When custom CSS is set,
		// the position and size arguments are sent as null.
		if(com_2.getProperty(ComponentProperty.ESTILO_CSS).replaceAll("\\s+", "").isEmpty()){
			js.append(getX()).append(", ");
			js.append(getY()).append(", ");
			js.append(getWidth()).append(", ");
			js.append(getHeight()).append(", ");
			js.append("'");
		}else{
			js.append("null").append(", ");
			js.append("null").append(", ");
			js.append("null").append(", ");
			js.append("null").append(", ");
			js.append("'");
		}
		
		js.append(Functions.stringToJs(com_2.getDescription())).append("', ");
		js.append("'").append(getJsValue()).append("', ");
		js.append(toArray(values));
		js.append(", ");
		js.append(toArray(keys));
		js.append(", ");
		js.append("'" + getFontDecoration()).append("', ");
		js.append("'" + com_2.getStyleCss() + "'");
		js.append(");");

		out.println(js);
		
		int qtde = 1;
		String qc = com_2.getProperty(ComponentProperty.QTDE_COLUNAS);
		// An empty or non-positive column count falls back to a single column.
		if(qc.length() > 0)
			qtde = Integer.parseInt(qc);
		if(qtde <= 0) 
			qtde = 1;

		out.println("d.c_" + com_2.getCode() + ".columns = " + qtde + ";");
		out.println("d.c_" + com_2.getCode() + ".classic = " + com_2.getPropertyAsBool(ComponentProperty.MODO_CLASSICO, false) + ";");
	}
	
	/**
	 * Builds a JavaScript array literal of escaped, single-quoted strings, such as ['A', 'B']; a
	 * null list gives [].
	 */
	public String toArray(List<String> list){
		StringBuilder sb = new StringBuilder();
		
		if(list != null){
			for(String k : list){
				if(sb.length() > 0)
					sb.append(", ");
				sb.append("'").append(Functions.stringToJs(k)).append("'");
			}
		}
		
		return "[" + sb.toString() + "]";
	}
	
	@Override
	public void innerHTML(WFRPrintWriter out, String value) throws Exception {
		// Writes a setValue call to the component's own writer, using getJsValue rather than the
		// passed writer and value; it writes nothing for components that are not data-bound.
		if(com_2.isDBAware())
			this.out.println("d.c_" + com_2.getCode() + ".setValue('" + getJsValue() + "');");
	}

}
