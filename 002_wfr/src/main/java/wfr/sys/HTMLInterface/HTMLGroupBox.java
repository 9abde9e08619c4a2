/*
 * Group box form element. Besides the base client object, it sets the box's style (FORMA, or 1
 * when empty), its styleMold (ESTILO), and, when set, the linked form code. When its inner HTML is
 * rendered, a box linked to a positive form code that is enabled, editable and on an existing
 * record writes a call to ebfFrameOpenFilteredForm. That call opens the linked form filtered by
 * the PARAMETROS expression, evaluated against the current record.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.sys.Criteria;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;

public class HTMLGroupBox extends HTMLElement {

    private static final long serialVersionUID = -7967953585184761582L;

    public HTMLGroupBox(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
        super(htmli, data, sys, component, rs, out);
    }

    @Override
    public void designJsObject() throws Exception {
        super.designJsObject();
        out.println("d.c_" + com_2.getCode() + ".style = " + (com_2.getProperty(ComponentProperty.FORMA).length() == 0 ? "1" : com_2.getProperty(ComponentProperty.FORMA)) + ";");
        out.println("d.c_" + com_2.getCode() + ".styleMold = " + com_2.getProperty(ComponentProperty.ESTILO) + ";");
        if (com_2.getProperty(ComponentProperty.CODIGO_FORM) != null && !com_2.getProperty(ComponentProperty.CODIGO_FORM).isEmpty()) {
            out.println("d.c_" + com_2.getCode() + ".codigoForm = " + com_2.getProperty(ComponentProperty.CODIGO_FORM) + ";");
        }
    }

    public void doFilterEvent() throws Exception {
        // CODIGO_FORM must be numeric here, or parseInt throws; zero or negative codes open
        // nothing.
        if (!isReadOnly() && isEnabled() && com_2.getProperty(ComponentProperty.CODIGO_FORM).length() > 0) {
            if (Integer.parseInt(com_2.getProperty(ComponentProperty.CODIGO_FORM)) > 0) {
                if (data.hasData(rs) && !data.isInInsert(rs)) {
                    WFRForm filterForm = this.sys.getForm(com_2.getProperty(ComponentProperty.CODIGO_FORM), data.connection());
                    String filter = null;
                    String parameters = com_2.getProperty(ComponentProperty.PARAMETROS);
                    if (parameters.length() > 0) {
                        // The parameter expression is resolved against the current record and
                        // retyped to the target form's fields before being turned into the filter
                        // text.
                        Criteria filters = data.parseFilter(rs, parameters, request, false);
                        filters.updateFieldsType(filterForm);
                        filter = filters.toString();
                    }
                    out.println("ebfFrameOpenFilteredForm(" + com_2.getForm().getCode() + ",'" + com_2.getProperty(ComponentProperty.NOME).toString() + "'," + com_2.getProperty(ComponentProperty.CODIGO_FORM) + "," + (false) + ",'" + escapeJsString(filter) + "'," + true + ");");
                }
            }
        }
    }

    private static String escapeJsString(String text) {
        if (text == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again. Example: a'b becomes a\'b. Turning "<" into \x3C keeps a "</script>"
        // inside the text from closing the script block.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\r", "\\r").replace("\n", "\\n").replace("<", "\\x3C");
    }

    @Override
    public void innerHTML(WFRPrintWriter out, String id) throws Exception {
        doFilterEvent();
    }
}
