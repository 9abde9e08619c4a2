/*
 * Writes an HTML page with embedded JavaScript, straight to the inherited writer `out`, that shows
 * a form as a printable report or as a search page built from the form's search fields. design()
 * writes the head and a script that links the page to its opener or parent frame. It then calls
 * designElementsInto, which repeats the element layout once per record reached through
 * first()/next(), places each copy one form height lower and grows reportHeight. After that,
 * designOnload writes the formOnLoad and formOnUnLoad functions that the body tag calls, plus the
 * collected error messages.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.Criteria;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Settings;

public class HTMLReportBuilder extends HTMLForm {

    /**
     * Total pixel height of the report, built up by designElementsInto at one form height per
     * record pass; design() writes it to the 'back' table only after layout. It is not reset here,
     * so a second layout pass adds to the earlier total.
     */
    protected int reportHeight;

    public HTMLReportBuilder(HTMLInterface htmli, WFRSystem sys, String id, String title, WFRData data, 
                             java.io.PrintWriter writer, Criteria crit, boolean readOnly) throws Exception {
        super(htmli, sys, id, title, data, writer, crit, readOnly, null);
    }

    public HTMLReportBuilder(HTMLInterface htmli, WFRSystem sys, String id, WFRData data, java.io.PrintWriter writer, boolean permission, boolean readOnly) throws Exception {
        super(htmli, sys, id, data, writer, permission, readOnly, null);
    }

    public HTMLReportBuilder(HTMLInterface htmli, WFRSystem sys, String id, WFRData data, java.io.PrintWriter writer, String formName, boolean permission, boolean readOnly, boolean preview) throws Exception {
        super(htmli, sys, id, data, writer, formName, permission, readOnly, preview, null);
    }

    /**
     * Writes the full report page; createElements runs first so that getElements() has the
     * elements to lay out.
     */
    public void design() throws Exception {
        createElements();
        out.println("<script type=\"text/javascript\">");
        // pfstart marks when the page started; formOnLoadAction subtracts it to put the load time
        // into the parent window's title.
        out.println("var pfstart  = new Date().getTime();");
        out.println("</script>");
        out.println("<html>");
        out.println("<head>");
        out.println("<title>" + form.getDescription() + "</title>");
        out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + Settings.CHARSET + "\">");
        designImports();
        out.println("<link rel=\"stylesheet\" href=\"" + htmli.getSkin().getCss() + "\">");
        out.println("<link href=\"" + htmli.getSkin().getDir() + "HTMLGrid/grid.css\" rel=\"stylesheet\" type=\"text/css\"></link>");
        out.println("</head>");
        out.println("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
        out.println("<!--");
        out.println("var mainform  = window;");
        out.println("var mainframe = null;");
        out.println("var sysCode = \"" + sys.getCode() + "\";");
        out.println("var idForm = \"" + id + "\";");
        // A popup takes mainframe from the window that opened it; otherwise the page is taken to
        // sit in a frame, takes the parent's mainframe and passes its title to parent.changeTitle.
        out.println("if (opener != null) {");
        out.println("  mainframe = opener.mainframe;");
        out.println("} else {");
        out.println("  parent.changeTitle(document.title);");
        out.println("  mainframe = parent.mainframe;");
        out.println("}");
        out.println("//-->");
        out.println("</script>");
        prepareComponents();

        out.println("<body leftmargin=0 topmargin=0 marginwidth=0 marginheight=0 onload=\"formOnLoad(true);\" onunload=\"formOnUnLoad(true);\">");
        out.println("<table width='595' id='back' height='100%' border='0' background='" + htmli.getSkin().getDir() + "back_report.gif' cellpadding='0' cellspacing='0'>");
        out.println("<tr>");
        out.println("<td>");
        out.print("<div id='lay' style='position: absolute; width: " + form.getWidth() + "px; height: " + form.getHeight() + "px; ");
        out.println("left: 0px; top: 0px;'>");
        out.println("<script type=\"text/javascript\">");
        // Only in permission mode is an HTMLPermissionForm built, with system code, form code,
        // size and description, and drawn before the elements.
        if (access == AccessType.PERMISSION) {
            out.print("var pf = new HTMLPermissionForm('");
            out.print(sys.getCode() + "', '" + form.getCodeStr() + "', '" + form.getWidth() + "', '" + form.getHeight() + "', '");
            out.println(form.getDescription() + "');");
            out.println("pf.design();");
        }
        out.println("var d = document;");
        out.println("d.body.style.backgroundColor = '#CCCCCC';");
        out.println("var mainDiv = d.getElementById('lay');");
        designElementsInto("mainDiv", getElements());
        designOnload();
        // Must follow designElementsInto, because reportHeight is complete only after every record
        // pass.
        out.println("d.getElementById('back').height = " + reportHeight);
        out.println("</script>");
        out.println("</div>");
        out.println("</td>");
        out.println("</tr>");
        out.println("</table>");
        out.println("</body>");
        out.println("</html>");
    }

    /**
     * Writes a search page with one control per search field, stacked down from y = 20. Each
     * search field must have at least one bound component, since only the first one returned is
     * used.
     */
    public void designComponentsSearch() throws Exception {
        java.util.List fields = form.getSearchFields();
        WFRMetaData componentfield;
        WFRComponent component;
        HTMLElement elementfield;
        int y = 20;
        out.println("<html>");
        out.println("<head>");
        out.println("<title>" + form.getDescription() + "</title>");
        out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + Settings.CHARSET + "\">");
        designImports();
        out.println("<link rel=\"stylesheet\" href=\"" + htmli.getSkin().getCss() + "\">");
        out.println("<link href=\"" + htmli.getSkin().getDir() + "HTMLGrid/grid.css\" rel=\"stylesheet\" type=\"text/css\"></link>");
        out.println("</head>");
        out.println("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
        out.println("<!--");
        out.println("var d  = document;");
        out.println("var mainform  = window;");
        out.println("var mainframe = null;");
        out.println("var sysCode = \"" + sys.getCode() + "\";");
        out.println("var idForm = \"" + id + "\";");
        // The div is created in the head script but appended only in the body script, because
        // document.body does not yet exist while the head is parsed.
        out.println("  var mainDiv = d.createElement('DIV');");
        out.println("  mainDiv.name = 'divPrincipal';");
        out.println("  mainDiv.id   = 'divPrincipal';");
        out.println("//-->");
        out.println("</script>");
        prepareComponents();

        out.println("<body leftmargin=0 topmargin=0 marginwidth=0 marginheight=0 onload=\"formOnLoad(true);\" onunload=\"formOnUnLoad(true);\">");
        out.println("<script type=\"text/javascript\">");
        out.println("  d.body.appendChild(mainDiv);");
        designOnload();

        for (int i = 0; i < fields.size(); i++) {
            componentfield = (WFRMetaData) fields.get(i);
            component = form.getComponentsByField2(componentfield.getField()).get(0);
            elementfield = HTMLElementFactory.getInstance(htmli, data, component, sys, rs, out);
            elementfield.setX(2);
            elementfield.setY(y);
            elementfield.setValue("");
            elementfield.setDiv("mainDiv");
            // An empty value and report = false make the control render as an editable search
            // input rather than a report cell.
            elementfield.report = false;
            elementfield.designJs(false);
            out.println("d.c_" + elementfield.getComponent().getCode() + ".design(mainDiv);");
            // Labels and hidden fields get no enable control; every other control receives the
            // negation of its component's required flag.
            if (!(elementfield instanceof HTMLLabel) && !(elementfield instanceof HTMLHidden)) {
                out.println("d.c_" + elementfield.getComponent().getCode() + ".designEnableControl(" + !elementfield.getComponent().isRequired() + ");");
            }
            // Each control sits its own height plus 50 px below the previous one; for example,
            // heights of 20 give y = 20, 90, 160.
            y += elementfield.getHeight() + 50;
        }
        out.println("</script>");
        out.println("</body>");
        out.println("</html>");
    }

    /**
     * Produz o código javascript do evento formOnLoad.
     */
    public void designOnload() throws Exception {
        // Writes the load and unload JavaScript functions and gathers errors from the form, each
        // subform and each element into one list for showErrors.
        ArrayList allerrors = new ArrayList();
        //evento formOnLoadAction
        out.println("function formOnLoadAction() {");
        // Actions registered under "Ao Entrar" become the body of formOnLoadAction.
        for (String function : action.getAction("Ao Entrar")) {
            out.println("  " + function + ";");
        }
        out.println("  loadTimeText = '" + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_LOAD_TIME)) + ": ' + (new Date().getTime() - pfstart) + 'ms'; ");
        out.println("  parent.document.title = parent.document.title + ' [' + loadTimeText + ']'; ");
        out.println("}");
        allerrors.addAll(form.getErrors());
        for (int i = 0; i < form.getSubForms().size(); i++) {
            allerrors.addAll(form.getSubForms().get(i).getErrors());
        }
        for (int i = 0; i < elements.size(); i++) {
            allerrors.addAll(elements.get(i).getErrors());
        }
        allerrors.trimToSize();
        //regras
        out.println("function showErrors() {");
        for (Iterator j = allerrors.iterator(); j.hasNext();) {
            Object object = j.next();
            // HTMLError objects are formatted with the resource bundle; any other error object is
            // formatted from its toString text.
            if (object instanceof HTMLError) {
                out.println("  " + Functions.getInteractionErrorMessage((HTMLError)object, resources, false));
            } else {
                out.println("  " + Functions.getInteractionErrorMessage(object.toString()));
            }
        }
        out.println("}");
        out.println("function formOnLoad(load) {");
        //rules
        if (allerrors.size() > 0) {
            out.println(" d.ac.showError(true);");
        }
        out.println("if (d.hasRuleErrors) d.hasRuleErrors = false;");
        // onLoad is filled by addOnLoad during designElementsInto, so that method must run before
        // this one for its element code to appear here.
        for (String function : onLoad) {
            out.println("  " + function + ";");
        }
        out.println("}\n\n");
        //evento formOnUnload
        out.println("function formOnUnLoad(load) {");
        // On unload, the page's event cache and controller are flushed.
        out.println("  EventCache.flush();");
        out.println("  controller.flush();");
        out.println("}\n\n");
        //eventos
        out.println("function formOnUnLoadAction() {");
        out.println("  var d = document;");
        // Actions registered under "Ao Sair" become the body of formOnUnLoadAction.
        for (String function : action.getAction("Ao Sair")) {
            out.println("  " + function + ";");
        }
        out.println("}");
    }

    /**
     * Lays out the same elements once per record, starting with first(). Because it is a do-while,
     * the elements are drawn once even when next() yields nothing more.
     */
    public void designElementsInto(String div, List<HTMLElement> elements) throws Exception {
        boolean main = true;
        int rely = 0;
        HTMLElement element;
        first();
        do {
            if (main) {
                rely = 0;
                reportHeight += form.getHeight();
                main = false;
            } else {
                // Later passes add one form height to each element's current Y, which was already
                // moved on the previous pass, so the offsets add up. With a form height of 400, an
                // element at y 10 lands at 10, 410 and 810, and reportHeight reaches 1200 after
                // three records.
                rely = form.getHeight();
                reportHeight += form.getHeight();
            }
            for (Iterator i = elements.iterator(); i.hasNext();) {
                element = (HTMLElement) i.next();
                element.setReport(true);
                element.setDiv(div);
                element.setY(element.getY() + rely);
                // setReport(true) before this call makes the element render in report form inside
                // the given div.
                element.designJsComponent();
                // Queues the element's load code into onLoad, which designOnload later writes into
                // formOnLoad.
                addOnLoad(element);
            }
        } while (next());
    }
}
