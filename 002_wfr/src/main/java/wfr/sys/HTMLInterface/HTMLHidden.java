/*
 * Hidden form element. It writes a client constructor named after the runtime class's simple name,
 * with arguments system code, form code, component code and display value, for example d.c_7 = new
 * HTMLHidden('S', 3, 7, 'v');. It writes no z-index script, and it reports its fields as one
 * string separated by semicolons.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

public class HTMLHidden extends HTMLElement {

    private static final long serialVersionUID = 1494789405930685982L;

    public HTMLHidden(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
        super(htmli, data, sys, component, rs, out);
    }

    @Override
    public void designJsObject() throws Exception {
        StringBuilder sText = new StringBuilder();
        String className = getClass().getName();
        // getClass() gives the runtime class, so a subclass produces its own simple class name
        // here.
        sText.append("d.c_").append(com_2.getCode()).append(" = new ").append(className.substring(className.lastIndexOf(".") + 1)).append("('");
        sText.append(com_2.getForm().getSystem().getCode()).append("', ");
        sText.append(com_2.getForm().getCode()).append(", ");
        sText.append(com_2.getCode()).append(", ");
        sText.append("'");
        sText.append(getJsShowValue()).append("'");
        sText.append(");");
        out.println(sText);
    }


    @Override
    protected void setZIndexJS(){
    }


    @Override
    public String getGridField() {
        String sFields = "";
        for (String f : com_2.getFields()) {
            if (sFields.length() > 0) {
                sFields = sFields.concat(";").concat(f);
            } else {
                sFields = f;
            }
        }
        return sFields;
    }
}
