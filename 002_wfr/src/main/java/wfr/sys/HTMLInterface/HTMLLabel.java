/*
 * Renders a text label as a client-side object: designJsObject prints its constructor call with
 * geometry and text, followed by optional alignment and wrap settings, and innerHTML re-sends the
 * value of a data-bound label. Both paths HTML-escape a bound value when line wrapping is on and
 * scripting is disabled by a system property.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

public class HTMLLabel extends HTMLElement {
    private static final long serialVersionUID = -1539993806327604851L;
    /**
     * True when either advanced system property, the general one or the one for text labels,
     * disables scripting; read once at construction.
     */
    private boolean scriptDisabled;
    private boolean wrap;

    public HTMLLabel(HTMLInterface htmli, WFRData wfrd, WFRSystem sys, WFRComponent component, ResultSet _rs, PrintWriter out) throws Exception {
        super(htmli, wfrd, sys, component, _rs, out);
        tabable = false;
        scriptDisabled = Functions.stringToBoolean(sys.getAdvancedProperty("DesabilitarScript")) || Functions.stringToBoolean(sys.getAdvancedProperty("DesabilitarScriptTexto"));
        wrap = component.getPropertyAsBool(ComponentProperty.QUEBRA_AUTOMATICA_DE_LINHA);
    }

    @Override
    public void designJsObject() throws Exception {
        final StringBuilder str = new StringBuilder();
        // The class name is taken at run time, so a subclass constructs its own client-side type
        // with the same arguments.
        str.append("d.c_").append(com_2.getCode()).append(" = new ").append(getClass().getSimpleName()).append("('");
        str.append(com_2.getForm().getSystem().getCode()).append("', ");
        str.append(com_2.getForm().getCode()).append(", ");
        str.append(com_2.getCode()).append(", ");
        // A CSS style that is non-blank after removing all whitespace replaces x, y, width and
        // height with null.
        if (com_2.getProperty(ComponentProperty.ESTILO_CSS).replaceAll("\\s+", "").isEmpty()) {
            str.append(getX()).append(", ");
            str.append(getY()).append(", ");
            str.append(getWidth()).append(", ");
            str.append(getHeight()).append(", ");
        } else {
            str.append("null").append(", ");
            str.append("null").append(", ");
            str.append("null").append(", ");
            str.append("null").append(", ");
        }
        str.append("'");
        String jsShowValue;

        // Data-bound labels show the field's display value, others their fixed description escaped
        // by toJs; either way the text sits between single quotes and must already be escaped for
        // that.
        if (com_2.isDBAware()) {
            jsShowValue = getJsShowValue();
            // With wrap on and scripting disabled, the bound value is additionally HTML-escaped
            // before it is placed in the script.
            if (wrap && scriptDisabled) {
                jsShowValue = Functions.stringToHTMLString(jsShowValue);
            }
        } else {
            jsShowValue = toJs(getDescription());
        }
        str.append(jsShowValue);
        str.append("'");
        str.append(");");
        out.println(str);

        // Horizontal alignment
        String horizontalAlignment = com_2.getProperty(ComponentProperty.HORIZONTAL_ALIGNMENT);
        // Alignment values are trimmed and lowercased, and emitted only when not blank.
        if (horizontalAlignment.trim().length() > 0) {
            out.println("d.c_" + com_2.getCode() + ".horizontalAlignment = '" + horizontalAlignment.toLowerCase().trim() + "';");
        }

        // Vertical alignment
        String verticalAlignment = com_2.getProperty(ComponentProperty.VERTICAL_ALIGNMENT);
        if (verticalAlignment.trim().length() > 0) {
            out.println("d.c_" + com_2.getCode() + ".verticalAlignment = '" + verticalAlignment.toLowerCase().trim() + "';");
        }

        // Quebra Automática de Linha 
        if (wrap) {
            out.println("d.c_" + com_2.getCode() + ".wrap = true;");
        }
    }

    @Override
    public int getWidth() {
        return com_2.getWidth();
    }

    @Override
    public void innerHTML(WFRPrintWriter wfrpw, String dontMask) throws Exception {
        // Only data-bound labels change after rendering; the update goes to out rather than to the
        // wfrpw argument, using the same escaping as designJsObject.
        if (com_2.isDBAware()) {
            String jsShowValue = getJsShowValue();
            if (wrap && scriptDisabled) {
                jsShowValue = Functions.stringToHTMLString(jsShowValue);
            }
            out.println("d.c_" + com_2.getCode() + ".setValue('" + jsShowValue + "');");
        }
    }

}
