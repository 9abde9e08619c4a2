/*
 * Renders a form's Find tab. searchResults turns parallel field, value and operator lists into
 * Criteria, runs the form's SQL with the stored form filter, records the result set, filter and
 * criteria in WFRData under the form id, and then calls navigateResults. In grid mode that call is
 * handed to an HTMLNavigation that was built with this object as its HTMLNavigationShow. In form
 * mode the call goes to showForm, which draws the form read-only over the current result set.
 * showResultsTop opens a script block and declares the client navigation object n, showResult adds
 * one row to n, and showResultsDown closes the block. They must therefore run in that order, with
 * any rows in between.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import wfr.com.WFRAccessUser;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Resources;
import wfr.util.WFRConfig;

public class HTMLFormSearch implements HTMLNavigationShow {

    public static final int SHOW_TYPE_GRID = 1;
    public static final int SHOW_TYPE_FORM = 2;

    public static final int NAVIGATION_TYPE_SEARCH = 1;
    public static final int NAVIGATION_TYPE_NAVIGATE = 2;

    private HTMLForm hform;

    private WFRSystem sys;

    private WFRForm form;

    private ResultSet rs;

    private PrintWriter out;

    private WFRData data;

    private String id;

    private HTMLNavigation nav;

    private List<?> gridFields;

    /**
     * Only SHOW_TYPE_GRID and SHOW_TYPE_FORM lead to output in navigateResults; any other value
     * makes it do nothing.
     */
    private int showType = SHOW_TYPE_GRID;

    private HttpServletRequest request;

    private Resources resources;

    private boolean scriptDisabled;

    private boolean advancedQuery;

    private boolean showResults;

    private boolean disableUserCustomize;

    /**
     * Loads the form and its grid fields as customised for the current user, and builds the
     * paginator with the page size taken from the Componentes/PaginacaoConsulta setting.
     */
    public HTMLFormSearch(HTMLForm hform, ResultSet rs, WFRSystem sys, String id, WFRData data, PrintWriter out, HttpServletRequest request) throws Exception {
        this.hform = hform;
        this.id = id;
        this.sys = sys;
        this.data = data;
        this.out = out;
        this.request = request;
        this.form = sys.getForm(id, data.connection());
        this.resources = sys.getResources();
        this.gridFields = hform.getHTMLInterface().getUserInfo().getGridFields(form.getGuid(), form.getGridFields());
        this.rs = rs;
        this.nav = new HTMLNavigation(hform.getHTMLInterface(), this, WFRConfig.config().getInt("Componentes", "PaginacaoConsulta"), data, sys, form, rs, "queryform", out);
        // The advanced-query flag lives in the session under a key built from the encoded form
        // code, so it survives between requests; a missing attribute means false.
        Object isAdvancedQuery = request.getSession().getAttribute("AdvancedQuery_" + Functions.fromISOtoBASE(form.getCodeStr()));
        this.advancedQuery = isAdvancedQuery != null && (Boolean) isAdvancedQuery;
        // Scripts count as disabled when either the system-wide setting or the Find-tab setting is
        // on. In that case showResult HTML-escapes grid values before JS-escaping them.
        this.scriptDisabled = Functions.stringToBoolean(sys.getAdvancedProperty("DesabilitarScript")) || Functions.stringToBoolean(sys.getAdvancedProperty("DesabilitarScriptAbaLocalizar"));
        // Default and anonymous users are detected by reference comparison with the shared
        // WFRAccessUser constants; they, like any user when the grid setting is on, lose the
        // ordering menu items.
        this.disableUserCustomize = data.getUser() == WFRAccessUser.DEFAULT_USER || data.getUser() == WFRAccessUser.ANONYMOUS_USER || Functions.stringToBoolean(sys.getAdvancedProperty("Grade:DesabilitarCustomizarUsuario"));
        this.showResults = true;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    @Override
    public boolean searchResults(List<String> fields, List<String> values, List<String> operators, boolean reqFrwd, boolean reProc) throws Exception {
        boolean noResultFields = false;
        // In form mode with no search fields, the form is drawn over no record (showForm skips
        // positioning when rs is null), and true is returned; every other path returns false.
        if (showType != SHOW_TYPE_GRID && fields.size() == 0) {
            noResultFields = true;
            rs = null;
            navigateResults("show", reqFrwd, reProc);
        } else {
            ResultSet rs = null;
            Criteria criterios = new Criteria();
            // The three lists are read by the same index, so values and operators must be at least
            // as long as fields. Each operator must be a decimal integer, or parseInt throws.
            for (int i = 0; i < fields.size(); i++) {
                criterios.addItem(fields.get(i), values.get(i), Integer.parseInt(operators.get(i)));
            }
            // The stored form filter is passed to the search alongside the new criteria, and the
            // criteria are joined with "AND".
            Criteria filtro = data.getFormFilter(id);
            boolean invalidFilter = false;
            try {
                rs = data.search(null, new PreparedSQL(data.parseSystemParams(form.getSQL()), data, request), criterios, "AND", false, filtro, hform.getConnection());
            } catch (Exception e) {
                invalidFilter = true;
                out.println("<script type=\"text/javascript\">");
                out.println("mainform = parent.parent;");
                out.println("alert('" + Functions.stringToJs(resources.getString(ExceptionMessage.ERROR_INCORRECT_SELECT_FILTER_FIELD)) + "');");
                out.println("</script>");
                if (showType != SHOW_TYPE_FORM)
                    navigateResults("show", reqFrwd, reProc);
            }
            if (!invalidFilter) {
                try {
                    rs.beforeFirst();
                } catch (Exception e) {
                }
                // The result set, filter and criteria are saved per form id before navigating, so
                // later navigation requests for this form can work from them.
                data.setFormResultSet(id, rs);
                data.setFormFilter(id, filtro);
                data.setFormLink(id, criterios);
                this.rs = rs;
                rs.beforeFirst();
                // "first" makes the paginator start again from the top of the new result set.
                navigateResults("first", reqFrwd, reProc);
            }
        }
        return noResultFields;

    }

    @Override
    public void showResultsTop() throws Exception {
        if (!shouldShowResults())
            return;
        out.println("<script type=\"text/javascript\">");
        // An existing parent.nav is reused. Otherwise a new HTMLNavigationQuery is created, which
        // showResultsDown stores as parent.nav at the end of its first-time design block.
        out.println("var n = parent.nav ? parent.nav : new parent.HTMLNavigationQuery('" + sys.getCode() + "', '" + nav.getId() + "');");
        out.println("if (!n.isInitialized()) n.setDocument(parent.document);");
        HashMap<?, ?> fields = hform.getHTMLInterface().getOrder(String.valueOf(form.getCode())).fields;
        out.print("n.setOrderState(");
        // Writes one order code per grid field: 0 when the field's real name is not in the order
        // map, 1 when its entry is a non-empty string, and 2 when the entry is empty. Example:
        // grid fields A, B, C with the map {B:"x", C:""} give "n.setOrderState(0, 1, 2);".
        for (int i = 0; i < gridFields.size(); i++) {
            WFRMetaData fld = (WFRMetaData) gridFields.get(i);
            if (fields.containsKey(fld.getRealField())) {
                if (((String) fields.get(fld.getRealField())).length() > 0)
                    out.print("1");
                else
                    out.print("2");
            } else
                out.print("0");
            if (i < gridFields.size() - 1) {
                out.print(", ");
            }
        }
        out.println(");");
        out.println("n.setAdvancedQuery(" + isAdvancedQuery() + ");");
        out.println("n.clearGrid();");
        // JDBC getRow gives the cursor's current 1-based row, or 0 when there is no current row,
        // so the client can number the page.
        out.println("n.setGridFirstRow(" + rs.getRow() + ");");
    }

    @Override
    public void showResult(ResultSet rs) throws Exception {
        if (!shouldShowResults())
            return;
        // Fields with getGridShow false are skipped entirely, so array positions follow only the
        // visible fields. Each value is written quoted with a trailing comma, so "A" and "B"
        // become n.addGridRow(["A","B",]).
        out.print("n.addGridRow([");
        String template = "";
        String value = "";
        for (int i = 0; i < gridFields.size(); i++) {
            WFRMetaData fld = (WFRMetaData) gridFields.get(i);

            if (fld.getGridShow()) {
                // Values are read by the field name, not by column position.
                Object rsValue = rs.getObject(fld.getField());
                // Null or blank values become &nbsp;. Other values are formatted by the field's
                // data type and then escaped for a JS string literal.
                if (rsValue != null && !rsValue.toString().trim().isEmpty()) {
                    template = fld.getDataField().getDataType().getMaskedValue(rsValue);
                    if (scriptDisabled)
                        template = Functions.stringToHTMLString(template);
                    value = Functions.stringToJs(template);

                } else {
                    value = "&nbsp;";
                }
                out.print("\"" + value + "\",");
            }
        }
        out.println("]);");
    }

    @Override
    public void showResultsDown() throws Exception {
        if (!shouldShowResults())
            return;
        // Each of the four flags is the negation of the matching HTMLNavigation call, in the order
        // first, previous, next, last.
        out.println("n.setPaginationState(" + !nav.first() + ", " + !nav.previous() + ", " + !nav.next() + ", " + !nav.last() + ");");
        out.println();
        // The menu is designed only once per client navigator; later requests only refresh the
        // grid and pagination above and below.
        out.println("if (!n.isInitialized()) {");
        out.println("  n.design(parent.document);");
        Boolean itemsDesigned = false;
        // The report menu appears when the form allows default reports or the
        // PermitirRelatoriosPadroes setting (default "true") is on.
        if (form.getAllowReportsDefault() || Functions.stringToBoolean(sys.getAdvancedProperty("PermitirRelatoriosPadroes", "true"))) {
            // Each export kind is enabled by the form flag, by the form property (passed "true" as
            // default), or by the system setting (passed "false" as default); any one of them is
            // enough.
            Boolean allowStandardReportList = form.getFindTabAllowListReport() || Functions.stringToBoolean(form.getProperty(ComponentProperty.ABA_LOCALIZAR_PERMITIR_RELATORIO_LISTAGEM, "true")) || Functions.stringToBoolean(sys.getAdvancedProperty("PermitirRelatorioListagem", "false"));
            Boolean allowStandardReportHTML = form.getFindTabAllowHTMLReport() || Functions.stringToBoolean(form.getProperty(ComponentProperty.ABA_LOCALIZAR_PERMITIR_RELATORIO_HTML, "true")) || Functions.stringToBoolean(sys.getAdvancedProperty("PermitirRelatorioHTML", "false"));
            Boolean allowStandardReportXML = form.getFindTabAllowXMLReport() || Functions.stringToBoolean(form.getProperty(ComponentProperty.ABA_LOCALIZAR_PERMITIR_RELATORIO_XML, "true")) || Functions.stringToBoolean(sys.getAdvancedProperty("PermitirRelatorioXML", "false"));
            Boolean allowStandardReportTXT = form.getFindTabAllowTXTReport() || Functions.stringToBoolean(form.getProperty(ComponentProperty.ABA_LOCALIZAR_PERMITIR_RELATORIO_TXT, "true")) || Functions.stringToBoolean(sys.getAdvancedProperty("PermitirRelatorioTXT", "false"));
            // nExport is declared only here, under the same four flags that guard every
            // designDropdownItem line below, so the generated script never uses it undeclared.
            if (allowStandardReportList || allowStandardReportHTML || allowStandardReportXML || allowStandardReportTXT) {
                out.println("  n.designDivider();");
                out.println("  var nExport = n.designItemDropdown(\"export-data\", null, true, \"fas fa-download\", \"" + Functions.stringToJs(resources.getString("JS.LABEL.EXPORT")) + "\");");
                out.println("  n.designDropdownTitle(nExport, \"" + Functions.stringToJs(resources.getString("JS.LABEL.EXPORT")) + "\");");
                itemsDesigned = true;
            }
            if (allowStandardReportList) {
                out.println("  n.designDropdownItem(nExport, \"export-list\", \"" + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_LISTING)) + "\", n.exportGridDataLST);");
                // The divider after the listing item is written only when at least one more export
                // item follows it.
                if (allowStandardReportHTML || allowStandardReportXML || allowStandardReportTXT) {
                    out.println("  n.designDropdownDivider(nExport);");
                }
            }
            if (allowStandardReportHTML) {
                out.println("  n.designDropdownItem(nExport, \"export-html\", \"" + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_HTML_EXPORT)) + "\", n.exportGridDataHTML);");
            }
            if (allowStandardReportXML) {
                out.println("  n.designDropdownItem(nExport, \"export-xml\", \"" + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_XML_EXPORT)) + "\", n.exportGridDataXML);");
            }
            if (allowStandardReportTXT) {
                out.println("  n.designDropdownItem(nExport, \"export-txt\", \"" + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_TXT_EXPORT)) + "\", n.exportGridDataTXT);");
            }
            Boolean allowImportData = form.getFindTabAllowImportData() || Functions.stringToBoolean(form.getProperty(ComponentProperty.ABA_LOCALIZAR_PERMITIR_IMPORTAR_DADOS, "true")) || Functions.stringToBoolean(sys.getAdvancedProperty("PermitirImportarDados", "false"));
            // File import also requires an authenticated session. It adds a plain item with no
            // divider and does not set itemsDesigned.
            if (allowImportData && hform.getHTMLInterface().isAuthenticated()) {
                out.println("  n.designItem(\"import-data\", n.importGridData, true, \"fas fa-upload\", \"" + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_FILE_IMPORT)) + "\");");
            }
        }
        Boolean allowGridOrder = form.getFindTabAllowGridOrder() || Functions.stringToBoolean(form.getProperty(ComponentProperty.ABA_LOCALIZAR_PERMITIR_ORDERNAR_GRADE, "true")) || Functions.stringToBoolean(sys.getAdvancedProperty("PermitirOrdenarGrade", "false"));
        // Both ordering options are turned off for users who may not customise the grid (see
        // disableUserCustomize).
        allowGridOrder = allowGridOrder && !disableUserCustomize;
        Boolean allowGridOrderRemove = form.getFindTabAllowGridOrderRemove() || Functions.stringToBoolean(form.getProperty(ComponentProperty.ABA_LOCALIZAR_PERMITIR_REMOVER_ORDENACAO_GRADE, "true")) || Functions.stringToBoolean(sys.getAdvancedProperty("PermitirRemoverOrdenacaoGrade", "false"));
        allowGridOrderRemove = allowGridOrderRemove && !disableUserCustomize;
        if (allowGridOrder) {
            out.println("  n.designDivider();");
            itemsDesigned = true;
            out.println("  var nOrder = n.designItemDropdown(\"grid-visibility\", null, true, \"fas fa-table\", \"" + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_GRID_FIELD_MANAGE)) + "\");");
            out.println("  n.designDropdownTitle(nOrder, \"" + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_GRID_FIELD_MANAGE)) + "\");");
            // For each grid field, this passes its index, field name, translated description,
            // visibility, width and real field name, so the client can toggle and resize columns.
            for (int i = 0; i < gridFields.size(); i++) {
                WFRMetaData fld = (WFRMetaData) gridFields.get(i);
                out.println("  n.assignGridField(nOrder, " + i + ", \"" + Functions.stringToJs(fld.getField()) + "\", \"" + Functions.stringToJs(Functions.translate(fld.getDescription(), form, sys.getApplicationResources())) + "\", " + Boolean.valueOf(fld.getGridShow()).toString() + ", " + fld.getGridWidth() + ", \"" + Functions.stringToJs(fld.getRealField()) + "\");");
            }
            out.println("  n.finishDropdownDesign(nOrder, \"" + Functions.stringToJs(resources.getString("LABEL.BACK_DEFAULT")) + "\");");
        }
        // itemsDesigned records whether a divider has already been written, so the remove-ordering
        // item adds its own divider only when nothing came before it.
        if (allowGridOrderRemove) {
            if (!itemsDesigned) {
                out.println("  n.designDivider();");
                itemsDesigned = true;
            }
            out.println("  n.designItem(\"grid-order-rem\", n.removeGridOrder, true, \"fas fa-sort\", \"" + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_GRID_ORDER_REMOVE)) + "\");");
        }
        out.println("  n.finishDesign();");
        out.println("  parent.nav = n;");
        out.println("}");
        out.println();
        out.println("n.onRequestFinished();");
        out.println("</script>");
        // volta cursor para o ultimo registro
        if (rs.isAfterLast())
            rs.last();
        // Desmarca o ultimo registro quando o formulario entra como pesquisa, salvo se ForcarUltimoRegistro estiver ativo
        if (form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase("true") && !Functions.stringToBoolean(sys.getAdvancedProperty("ForcarUltimoRegistro")))
            nav.setLast(false);
    }

    @Override
    public void navigateResults(String view, boolean reqFrwd, boolean reProc) throws Exception {
        // In grid mode, paging and row output are handed to HTMLNavigation.
        if (showType == SHOW_TYPE_GRID) {
            nav.navigateResults(String.valueOf(form.getCode()), view, 1, null); // para modo de exibicao = 1 -> modo de exibicao para localizar
        }
        if (showType == SHOW_TYPE_FORM) {
            showForm();
        }
    }

    /**
     * Points the HTMLForm at the result set and, when one exists, moves to its first row before
     * the elements are built, so each element shows that record.
     */
    private void showForm() throws Exception {
        hform.setResultSet(rs);
        if (rs != null) {
            rs.first();
        }
        hform.designImports();
        // The hidden iframe named WFRFormComands is the target of the WFRForm post, so form
        // submissions load there instead of replacing this page.
        out.println("<iframe style=\"display: none; left: 0px; position: absolute; top: 0px\" allowtransparency=\"true\" name=\"WFRFormComands\" src=\"nothing.html\" width=\"0\" height=\"0\" scrolling=\"no\"></iframe>");
        out.println("<form name=\"WFRForm\" method=\"post\" action=\"form.do\" target=\"WFRFormComands\">");
        // The CSRF token is copied from the request attribute into the posted form.
        out.println("<input name=\"WEBRUN-CSRFTOKEN\" type=\"hidden\" value=\"" + request.getAttribute("WEBRUN-CSRFTOKEN") + "\">");
        out.println("<div id=\"lay\" style=\"width: " + form.getWidth() + "px; height: " + form.getHeight() + "px;\">");
        out.println("<script type=\"text/javascript\">");
        out.println("var d = document;");
        out.println("d.lay = d.getElementById('lay');");
        out.println("var sysCode = '" + sys.getCode() + "';");
        out.println("var mainform = window;");
        // hasdata tells the client script whether the result set has a current record.
        out.println("var hasdata = " + data.hasData(rs) + ";");
        hform.createElements();
        // Every element is placed inside the lay div and made read-only, except buttons, which
        // stay usable.
        for (HTMLElement elem : hform.getElements()) {
            elem.setDiv("d.lay");
            elem.setReadOnly(!(elem instanceof HTMLButton));
            elem.designJsComponent();
        }
        out.println("</script>");
        out.println("</div>");
        out.println("</form>");
    }

    /**
     * Replaces the request later used for the session write in setAdvancedQuery and for the CSRF
     * token in showForm.
     */
    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public ResultSet getNavigationResultSet() throws Exception {
        return this.rs;
    }

    public boolean isAdvancedQuery() {
        return advancedQuery;
    }

    /**
     * Writes the flag back to the same session key the constructor reads, so the choice carries
     * over to later requests for this form.
     */
    public void setAdvancedQuery(boolean advancedQuery) {
        this.advancedQuery = advancedQuery;
        request.getSession().setAttribute("AdvancedQuery_" + Functions.fromISOtoBASE(form.getCodeStr()), this.advancedQuery);
    }

    /**
     * Starts as true; when false, showResultsTop, showResult and showResultsDown write nothing.
     */
    public boolean shouldShowResults() {
        return showResults;
    }

    public void setShowResults(boolean show) {
        this.showResults = show;
    }
}
