/*
 * Extends the generic element's JavaScript object for a multi-line text field, writing extra
 * property assignments after super.designJsObject() has created the client object.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRField;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.util.Functions;

public class HTMLMemo extends HTMLElement
{

	private static final long serialVersionUID = -8580739982870645581L;
	
	public HTMLMemo(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, sys, component, rs, out);
	}
    
    public void designJsObject() throws Exception {

    	super.designJsObject();
    	
    	// MAXLENGTH
        boolean maxLengthSet = false;
        // An explicit positive maximum takes precedence; non-numeric text makes parseInt throw,
        // and zero or negative falls through to the field size.
        String maxLength = component.getProperty(ComponentProperty.TAMANHO_MAXIMO);
        if (maxLength != null && maxLength.trim().length() > 0){
        	int max = Integer.parseInt(maxLength.trim());
        	if (max >  0){
        		maxLengthSet = true;
        		out.println("d.c_" + component.getCode()+".maxlength = " + max + ";");
        	}
        }
        // Fallback for single-field DB-aware memos: the first data field's type size becomes the
        // limit.
        if (! maxLengthSet && component.isDBAware() && ! component.isMultipleField()){
        	WFRField field = component.getDataFields() != null ? component.getDataFields()[0] : null;
    		if (field != null)
    			out.println("d.c_" + component.getCode() + ".maxlength = " + field.getDataType().getSize() + ";");
        }

        // PLACEHOLDER
        String placeHolder = component.getPlaceholder().trim();
        // A placeholder that is blank after trimming is not emitted.
        if (placeHolder.length()>0)
        	out.println("d.c_" + component.getCode() + ".placeholder = '" + Functions.stringToJs(placeHolder) + "';");
        
        // Quebra Automática de Linhas
        if (component.getProperty(ComponentProperty.QUEBRA_AUTOMATICA_DE_LINHA).trim().length() > 0)
            out.println("d.c_" + component.getCode() + ".wrap = " + component.getPropertyAsBool(ComponentProperty.QUEBRA_AUTOMATICA_DE_LINHA) + ";");
        
        // RICHTEXT
        String richText = component.getProperty(ComponentProperty.TEXTO_RICO);
        // Only rich text types 1 and 2 are emitted; other numbers are ignored and non-numeric text
        // throws.
        if (richText != null && richText.trim().length() > 0){
        	int typeRichText = Integer.parseInt(richText.trim());
        	if (typeRichText == 1 || typeRichText == 2)
        		out.println("d.c_" + component.getCode() + ".richText = " + typeRichText + ";");
        }
        
    }
}
