/*
 * Builds the server-side model of one form screen and writes the page or script that shows it in
 * the browser. It loads the form definition, checks access, and picks the form's result set from a
 * rule, from session data or from a new search. It wraps each permitted component in an
 * HTMLElement, moves the cursor, and switches between browse, edit and include modes. Saves and
 * deletes run inside optional transactions and write audit log entries. Almost every operation
 * calls createElements first; that method builds the element list once, and later calls only
 * rebind each element to the current rs. A save is postUpdates followed by end(), or error() if it
 * fails; a delete is delete() followed by endDelete(). design() writes the full page, and
 * innerHTML writes the script for a partial refresh.
 */
package wfr.sys.HTMLInterface;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.owasp.encoder.Encode;

import wfr.com.ImageType;
import wfr.com.WFRAccessPermission;
import wfr.com.WFRAccessUser;
import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRFieldDefaultValue;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRReport;
import wfr.com.WFRSystem;
import wfr.com.WFRTab;
import wfr.database.CachedResultSet;
import wfr.database.DBConnection;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;
import wfr.rules.Variant;
import wfr.rules.WFRAvailableRuleType;
import wfr.rules.WFRRuleType;
import wfr.sys.Criteria;
import wfr.sys.InnerPrintWriter;
import wfr.sys.ResultSetModes;
import wfr.sys.ResultSetProperties;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRLoader;
import wfr.sys.WFRNavigation;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Int;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.MergeFiles;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class HTMLForm implements ResultSetModes {

    public static final String DESKTOP_PRESENTATION = "0";
    /**
     * Compared with the form's APRESENTACAO property in getFormOpenCommand. Only this value turns
     * on the toolbar, menu and location defaults; it also sets the starting values for scrollbars
     * and resizing, which form properties can override.
     */
    public static final String WEB_PRESENTATION = "1";
    /**
     * Read from the Sessao/DebugCachedFiles setting in each constructor and create method. When
     * true, component scripts are imported one file at a time, and the merge step runs again on
     * every call instead of once.
     */
    private boolean DEBUG;
    private static Logger logger = Logger.getLogger(HTMLForm.class);
    protected static boolean merged = false;
    /**
     * Names of the bundle files already merged, shared by every instance.
     */
    private static final Set<String> mergedBundles = Collections.synchronizedSet(new HashSet<String>());
    protected WFRSystem sys;
    protected WFRForm form;
    protected ResultSet rs;
    protected PrintWriter out;
    protected boolean showMenu;
    protected WFRData data;
    protected String id;
    protected int top;
    protected int left;
    protected boolean filterMode;
    protected boolean includeMode;
    protected boolean editMode;
    protected boolean wasIncludeMode;
    protected boolean wasEditMode;
    protected boolean isPrincipal;
    /**
     * Starts as NORMAL and changes only through setAccess. PERMISSION makes design() emit the
     * permission-form editor and makes designJsNavigation enable the include, alter and delete
     * buttons whatever the user's rights.
     */
    protected AccessType access = AccessType.NORMAL;
    /**
     * Cleared when the form enters include or edit mode, or when the form shows neither the alter
     * nor the include image. cancelUpdates sets it back to true.
     */
    protected boolean browseMode = true;
    protected Criteria filter = Criteria.BLANK_CRITERIA;
    protected String url = "";
    /**
     * Both lists stay null until createElements runs. After that, elements is sorted and
     * edtelements keeps only writable input kinds, in the order they were added. delete() sets
     * elements back to null so the next createElements builds a new set.
     */
    protected List<HTMLElement> elements, edtelements;
    /**
     * Holds component codes in the sorted element order. design() prints it as the client array
     * orderTab, for example "[12, 15, 30]", which List.toString writes as a valid JavaScript
     * array.
     */
    protected List<Integer> orderTabElements;
    /**
     * Each key is "WFRTabArea" followed by the tab's hashCode, and each value lists that tab's
     * elements in the order they were added. designJsTabs looks tabs up with the same key, so the
     * two must build it the same way.
     */
    protected Map<String, List<HTMLElement>> tabs;
    protected Map<WFRComponent, HTMLElement> elemsByCom;
    protected Map<String, HTMLElement> elemsByName;
    protected List<HTMLForm> children = new ArrayList<HTMLForm>();
    /**
     * JavaScript statements queued by addOnLoad. designOnload prints them, one statement per line,
     * inside the client formOnLoad function.
     */
    protected List<String> onLoad = new ArrayList<String>();
    protected HTMLAction action;
    protected HTMLInterface htmli;
    protected HTMLFormSearch search;
    protected HttpServletRequest request;
    protected HttpServletResponse response;
    /**
     * A blank before any save, 'I' while an insert is posted and 'A' while an update is posted.
     * postUpdates uses it to build the log text, and error() uses it to decide whether to cancel
     * row updates.
     */
    protected char type;
    protected int mode;
    /**
     * These four flags are set by postUpdates and read later by end() and cancelUpdates.
     * postUpdates resets include and inserted on each call, but never resets update.
     */
    protected boolean inserted;
    protected boolean update;
    protected boolean include;
    protected boolean refreshData;
    /**
     * Set only by the create method that takes a component id. refreshPK uses it to decide between
     * a full rebuild and a single-row refresh.
     */
    protected String comID;
    protected String componentTabName;
    protected boolean developmentMode;
    protected Resources resources;
    protected static final ThreadLocal<String> lastTab = new ThreadLocal<String>();
    /**
     * A null list means no restriction. setAllowedComponets fills the first with component type
     * characters, and setAllowedField fills the second with field names.
     */
    private List allowedComponents, allowedFields;
    /**
     * Set when the instance is created. The constructors subtract it from the time at their end,
     * so loadTime measures only construction.
     */
    private long tini = System.currentTimeMillis();
    private long loadTime;
    private String image = "";
    /**
     * True only while a transaction opened by this instance is in progress. error(), postUpdates
     * and delete use it to decide whether to roll back or commit, so a transaction the caller
     * started is left for the caller to end.
     */
    private boolean transactionStarted;

    /**
     * Opens a form by id and takes its filter and mode from the session. The fields are assigned
     * before verifySecurity because the permission lookup needs htmli and form. When loadData is
     * false, rs stays null and the mode checks receive null.
     */
    public HTMLForm(HTMLInterface htmli, WFRSystem sys, String id, WFRData data, PrintWriter out, boolean showMenu, boolean loadData, HttpServletRequest request) throws Exception {
        DEBUG = WFRConfig.config().getBoolean("Sessao", "DebugCachedFiles");
        this.htmli = htmli;
        this.id = id;
        this.sys = sys;
        this.data = data;
        this.out = out;
        this.showMenu = showMenu;
        // getHTMLInterface reads the htmli field, so this line must come after htmli is assigned.
        this.developmentMode = getHTMLInterface().getAccess() == AccessType.DEVELOPMENT;
        this.resources = Resources.getInstance(request);
        this.request = request;
        componentTabName = "";

        top = 0;
        left = 0;

        //Mode de load
        form = sys.getForm(id, data.connection());
        // Throws before any data is loaded, so a user without rights never causes a query.
        verifySecurity();

        //Guarda as colunas invisibles do grid
        defineInvisibleFields(request);

        //Se eh o PORTAL, nao vou fazer o select do grid para melhor performance.
        //O form n vai ser utilizado mesmo
        rs = null;
        if (loadData) {
           // When the form defines an "Ao Receber Dados" rule, the rows come from that rule.
           // Passing false reuses a result set already cached for the form code.
           if(form.getActions("Ao Receber Dados") != null) {
               rs = onGetDataResultSet(false);
           } 
           else {
               rs = data.getFormResultSet(id, request);
           }
        }

        // The modes come from the session properties of rs. The was* copies keep the mode at load
        // time, so innerHTML can still tell after a post whether the form was editing or
        // inserting.
        this.includeMode = data.isInInsert(rs);
        this.editMode = data.isInEdit(rs);
        wasIncludeMode = includeMode;
        wasEditMode = editMode;

        this.filter = data.getFormFilter(String.valueOf(form.getCode()));
        Criteria formLinkFilter = data.getFormLink(String.valueOf(form.getCode()));

        //Se existe um link de origem, vai ter uma filter.
        if (filter.size() > 0 || formLinkFilter.size() > 0) {
            filterMode = true;
        }

        //Se o property FormularioLocalizar esta visivel para o usuario devo entrar no if e n instanciar o objeto
        //Se estiver invisivel devo instanciar o objeto search
        //O objeto Search eh responsavel por gerar a criteria e direcionar para a primeira pagina de localizar
        if ((data.getSystem().getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals(""))
                || (data.getSystem().getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals("0"))) {
            if ((form.getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals(""))
                    || (form.getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals("0"))) {
                search = new HTMLFormSearch(this, rs, sys, id, data, out, request);
            }
        }
        // The action helper is bound to this rs, and the client event lists used in design() and
        // designOnload come from it.
        action = new HTMLAction(data, sys, form, rs, null);

        if (includeMode) {
            browseMode = false;
        } else {
            //Verifica se permite alteracao da linha (IMGAlter Habilitado)
            if (editable() == false) {
                browseMode = false;
            }
        }
        loadTime = System.currentTimeMillis() - tini;
    }

    /**
     * Runs the "Ao Receber Dados" rule when refresh is true or no properties are cached for the
     * form code. Otherwise it returns the cached set. Null comes back when the rule returns
     * nothing or returns a value that is not a result set.
     */
    private ResultSet onGetDataResultSet(boolean refresh) throws Exception {
        ResultSet rs = null;
        ResultSetProperties rsp = data.getFormResultSetProperties(form.getCodeStr());
        if(refresh || rsp == null) {
            // The rule writes to a StringWriter, so its output is discarded and never reaches the
            // response.
            WFRFormData formData = new WFRFormData(null, request, form, data, new PrintWriter(new StringWriter()));
            formData.setDevelopmentMode(developmentMode);
            Variant rv = formData.executeRule("Ao Receber Dados");
            if(rv != null && !rv.isNull() && rv.getType() == WFRRuleType.RESULTSET) {
                rs = new CachedResultSet("", data.connection());
                ((CachedResultSet) rs).open(rv.getResultSet());
                // Moves to the first row; the return value is ignored. The set is then stored
                // under the form code, so the next call without refresh finds it through
                // getFormResultSetProperties.
                rs.next();
                data.setFormResultSet(form.getCodeStr(), rs);
            }
        } else {
            rs = rsp.getResultSet();
        }
        return rs;
    }

    /**
     * Reads a comma-separated list of component names from the invisibleFields parameter, for
     * example "NAME,CITY", and marks each one found on the form as invisible. Unknown names are
     * skipped.
     */
    private void defineInvisibleFields(HttpServletRequest request) {
        if (request.getParameter("invisibleFields") != null) {
            String[] invisibleFields = request.getParameter("invisibleFields").split(",");
            if (invisibleFields != null) {
                for (int f = 0; f < invisibleFields.length; f++) {
                    WFRComponent c = form.getComponent(invisibleFields[f]);
                    if (c != null) {
                        form.addInvisibleComponent(c);
                    }
                }
            }
        }
    }

    /**
     * The filter string is wrapped in a Criteria and passed on to create.
     */
    public HTMLForm(HTMLInterface htmli, WFRSystem sys, String id, WFRData data, PrintWriter out, String filter, boolean showMenu, boolean loadData, boolean refreshData, HttpServletRequest request) throws Exception {
        create(htmli, sys, id, data, out, new Criteria(filter), showMenu, loadData, refreshData, request);
    }

    public HTMLForm(HTMLInterface htmli, WFRSystem sys, String id, WFRData data, PrintWriter out, Criteria filter, boolean showMenu, boolean loadData, boolean refreshData, HttpServletRequest request) throws Exception {
        create(htmli, sys, id, data, out, filter, showMenu, loadData, refreshData, request);
    }

    /**
     * Sets up a form opened with an explicit filter, so filterMode is always true here. search and
     * action are created only when loadData is true; otherwise they keep whatever values they had.
     */
    public void create(HTMLInterface htmli, WFRSystem sys, String id, WFRData data, PrintWriter out, Criteria filter, boolean showMenu, boolean loadData, boolean refreshData, HttpServletRequest request) throws Exception {
        DEBUG = WFRConfig.config().getBoolean("Sessao", "DebugCachedFiles");
        this.htmli = htmli;
        this.id = id;
        this.sys = sys;
        this.data = data;
        this.out = out;
        this.showMenu = showMenu;
        this.developmentMode = getHTMLInterface().getAccess() == AccessType.DEVELOPMENT;
        this.resources = Resources.getInstance(request);
        this.request = request;

        top = 0;
        left = 0;
        filterMode = true;
        // A null filter becomes BLANK_CRITERIA, so later equals and size calls do not fail.
        if (filter == null) {
        	filter = Criteria.BLANK_CRITERIA;
        }
        this.filter = filter;

        //Mode de load
        form = sys.getForm(id, data.connection());
        verifySecurity();

        //Guarda as colunas invisibles do grid
        defineInvisibleFields(request);

        rs = null;
        if (loadData) {
    		if(form.getActions("Ao Receber Dados") != null) {
            	rs = onGetDataResultSet(refreshData);
            }
            else if (refreshData) {
                //Vai fazer um novo search, usando o filter
                rs = data.getFormResultSet(form, filter, request);
            } else if (data.getFormFilter(form.getCodeStr()).equals(filter)) {
                //Se recebeu a mesma criteria nao precisa fazer novo search
                rs = data.getFormResultSet(form.getCodeStr(), request);
            } else {
                //Vai fazer um novo search, usando o filter
                rs = data.getFormResultSet(form, filter, request);
            }

            // If the cursor is past the last row, it steps back onto the last row. Any exception
            // is swallowed, including the one from a null rs, so a missing or empty set still
            // reaches the code below.
            try {
                if (rs.isAfterLast()) {
                    rs.previous();
                }
            } catch (Exception e) {
            }

            //Jah joga no search o ultimo resultSet do form.
            search = new HTMLFormSearch(this, rs, sys, id, data, out, request);
            action = new HTMLAction(data, sys, form, rs, null);
        }
        this.includeMode = data.isInInsert(rs);
        this.editMode = data.isInEdit(rs);
        wasIncludeMode = includeMode;
        wasEditMode = editMode;

        if (includeMode) {
            browseMode = false;
        } else {
            //Verifica se permite alteracao da linha (IMGAlter Habilitado)
            if (editable() == false) {
                browseMode = false;
            }
        }
        loadTime = System.currentTimeMillis() - tini;
    }

    public HTMLForm(HTMLInterface htmli, WFRSystem sys, String id, String comID, WFRData data, PrintWriter out, Criteria filter, boolean useCache, HttpServletRequest request) throws Exception {
        create(htmli, sys, id, comID, data, out, filter, useCache, request);
    }

    /**
     * Sets up a form whose result set belongs to component comID rather than to the form's own
     * session entry. The saved filter for it is keyed as id + "@" + comID; for example, id "12"
     * and comID "45" give "12@45". Only includeMode is set here; editMode and the was* flags keep
     * their values.
     */
    public void create(HTMLInterface htmli, WFRSystem sys, String id, String comID, WFRData data, PrintWriter out, Criteria filter, boolean useCache, HttpServletRequest request) throws Exception {
        DEBUG = WFRConfig.config().getBoolean("Sessao", "DebugCachedFiles");
        this.comID = comID;
        this.htmli = htmli;
        this.id = id;
        this.sys = sys;
        this.data = data;
        this.out = out;
        this.developmentMode = getHTMLInterface().getAccess() == AccessType.DEVELOPMENT;
        this.resources = Resources.getInstance(request);
        this.request = request;

        top = 0;
        left = 0;
        filterMode = true;
        if (filter == null) {
        	filter = Criteria.BLANK_CRITERIA;
        }
        this.filter = filter;

        //Mode de load
        form = sys.getForm(id, data.connection());
        verifySecurity();

        //Se etiver uma ACAO AO RECEBER DADOS
        if(form.getActions("Ao Receber Dados") != null) {
        	// With the rule, useCache false forces the rule to run again.
        	rs = onGetDataResultSet(!useCache);
        }
        else {
            //Pega a resultSet de Data
            rs = data.getObjectResultSet(comID);

            //Se feito um refresh
            if (!useCache) {
                // When the cache may not be used, the stored set is kept only if it exists and its
                // saved filter equals the new one. Otherwise the form SQL, after
                // parseSystemParams, is searched with the filter's join type, and both the filter
                // and the new set are stored. When useCache is true, the stored set is used as it
                // is, even when it is null.
                if (rs != null && data.getFormFilter(id + "@" + comID).equals(filter)) {
                    //Se recebeu a mesma criteria nao precisa fazer novo search
                    rs = data.getObjectResultSet(comID);
                } else {
                    //Vai fazer um novo search, usando o filter
                    rs = data.search(null, data.parseSystemParams(form.getSQL()), filter, filter.getJoinType(), false, form.getConnection(data.connection()), request);
                    data.setFormFilter(id + "@" + comID, filter);
                    data.setObjectResultSet(comID, rs);
                }
            }
        }
        try {
            if (rs.isAfterLast()) {
                rs.previous();
            }
        } catch (Exception e) {
        }

        search = new HTMLFormSearch(this, rs, sys, id, data, out, request);
        action = new HTMLAction(data, sys, form, rs, null);
        this.includeMode = data.isInInsert(rs);

        if (includeMode) {
            browseMode = false;
        } else {
            //Verifica se permite alteracao da linha (IMGAlter Habilitado)
            if (editable() == false) {
                browseMode = false;
            }
        }
        loadTime = System.currentTimeMillis() - tini;
    }

    /**
     * Three checks, and each one throws the same exception. This runs at construction and again at
     * the start of include, postUpdates, edit and delete, so rights that change during a session
     * take effect at the next operation.
     */
    private void verifySecurity() throws Exception {
        if (form.onlyManager() && !htmli.isManager()) {
            throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
        }
        if (form.onlyRootManager() && !htmli.isRootManager()) {
            throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
        }
        // The form must be both visible and enabled for the user; if either flag is false, access
        // is denied.
        if (!getFormPermission().getVisible() || !getFormPermission().getEnabled()) {
            throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
        }
    }

    public void addChild(HTMLForm f) {
        children.add(f);
    }

    public HTMLAction getAction() {
        return action;
    }

    public DBConnection getConnection() throws Exception {
        return form.getConnection(data.connection());
    }

    /**
     * Swaps in the request for a new round trip. It reaches search only under the same
     * FORMULARIO_LOCALIZAR test the first constructor used to create it, and it reaches only the
     * elements already built.
     */
    public void setHttpServletRequest(HttpServletRequest request) {
        this.request = request;
        if ((data.getSystem().getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals(""))
                || (data.getSystem().getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals("0"))) {
            if ((form.getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals(""))
                    || (form.getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals("0"))) {
                search.setRequest(request);
            }
        }
        if (elements != null) {
            for (int e = 0; e < elements.size(); e++) {
                elements.get(e).setHttpServletRequest(request);
            }
        }
    }

    /**
     * Elements built later get the response from createElements, which passes the stored field to
     * each one.
     */
    public void setHttpServletResponse(HttpServletResponse response) {
        this.response = response;
        if (elements != null) {
            for (int e = 0; e < elements.size(); e++) {
                elements.get(e).setHttpServletResponse(response);
            }
        }
    }

    /**
     * Offsets set before createElements are applied to the elements when they are built; offsets
     * set later are pushed to the existing elements here.
     */
    public void setOffSetTop(int top) {
        this.top = top;
        if (elements != null) {
            for (int e = 0; e < elements.size(); e++) {
                elements.get(e).setOffSetTop(top);
            }
        }
    }

    public void setOffSetLeft(int left) {
        this.left = left;
        if (elements != null) {
            for (int e = 0; e < elements.size(); e++) {
                elements.get(e).setOffSetLeft(left);
            }
        }
    }

    //Informa ao controller quais formularios estao carregados para fazer a atualizacao
    public void addFormLoadInformations() {
        out.println("controller.addForm(" + form.getCode() + ", '" + form.getGuid() + "');");
        if (htmli.getAccess() == AccessType.DEVELOPMENT) {
            out.println("controller.addFormInfo('" + Functions.stringToJs(form.getDescription()) + "', " + form.getCode() + ", '" + form.getGuid() + "', '" + loadTime + "');");
        }
    }

    public boolean isInEditMode() {
        return editMode;
    }

    public boolean isInIncludeMode() {
        return includeMode;
    }

    public boolean isInBrowseMode() {
        return browseMode;
    }

    public int getOffSetTop() {
        return top;
    }

    public int getOffSetLeft() {
        return left;
    }

    /**
     * Callers rely on rs being a CachedResultSet; any other kind of ResultSet makes this cast
     * throw.
     */
    public CachedResultSet getResultSet() {
        return (CachedResultSet) rs;
    }

    public String getURL() {
        return url;
    }

    public List<HTMLElement> getElements() {
        return elements;
    }
    
    public List<HTMLElement> getEditableElements() {
        return edtelements;
    }

    public List<Integer> getOrderTabElements() {
        return orderTabElements;
    }

    public HTMLFormSearch getSearch() {
        return search;
    }

    /**
     * Also stores the set in the session under the form code, so later constructors for the same
     * form pick it up. Elements already built are rebound to it.
     */
    public void setResultSet(ResultSet rs) throws Exception {
        this.rs = rs;
        data.setFormResultSet(String.valueOf(form.getCode()), rs);
        if (elements != null) {
            for (int e = 0; e < elements.size(); e++) {
                elements.get(e).setResultSet(rs);
            }
        }
    }

    /**
     * Opens a new row with default values filled.
     */
    public void include() throws Exception {
        include(true);
    }

    public void setFormFilter(Criteria filter) {
        this.filter = filter;
    }

    /**
     * Opens a new row for inserting. In mode 0 it switches to mode 2 and moves to the insert row.
     * If the row is already being inserted, it moves there again. In any other mode, for example
     * edit mode 1, it does not move the cursor and fills no defaults, but includeMode is still set
     * to true.
     */
    public void include(boolean fillDefaults) throws Exception {
        if (rs == null) {
            throw new WFRException(ExceptionMessage.ERROR_FORM_RESULTSET_NOT_FOUND);
        } else {
            verifySecurity();
            boolean flagInsert = false;
            ResultSetProperties props = data.getResultSetProperties(rs);
            // The modes used in this class are 0 for browse (set by cancelUpdates), 1 for edit
            // (set by edit()) and 2 for insert (set here).
            if (props.getMode() == 0) {
                flagInsert = true;
                props.setMode(2);
                rs.moveToInsertRow();
            } else if (data.isInInsert(rs)) {
                flagInsert = true;
                rs.moveToInsertRow();
            }
            includeMode = true;
            if (flagInsert && fillDefaults) {
                // Each entry in fields is a table name joined to a field name, for example "CLI"
                // and "NAME" give "CLINAME". It records which fields already have a value, so a
                // field that two components share gets filled only once.
                List fields = new ArrayList();
                List components = form.getAllComponents();

                // First pass: defaults stored for the current user through htmli are applied.
                // Because the second pass skips keys already set here, these defaults win over the
                // defaults defined on the component.
                for (WFRComponent p : (List<WFRComponent>) components) {
                    if (p.isDBAware()) {
                        String[] dataFields = p.getFields();
                        for (int d = 0; d < dataFields.length; d++) {
                            if (fields.indexOf(p.getTables()[d] + dataFields[d]) == -1) {
                                WFRFieldDefaultValue fd = htmli.getFieldDefaultValue(form, dataFields[d]);
                                if (fd != null) {
                                    fields.add(p.getTables()[d] + dataFields[d]);
                                    p.getDataFields()[d].getDataType().updateObjectResultSet(dataFields[d], fd.getFieldValue(), rs);
                                }
                            }
                        }
                    }
                }

                for (WFRComponent p : (List<WFRComponent>) components) {
                    if (p.isDBAware()) {
                        String[] dataFields = p.getFields();
                        for (int d = 0; d < dataFields.length; d++) {
                            // Second pass: component defaults, taken from a table of values or a
                            // fixed value. The key is recorded even when the value is null, so a
                            // later component bound to the same field cannot fill it.
                            if (fields.indexOf(p.getTables()[d] + dataFields[d]) == -1 && p.getDataFields()[d].hasDefaultValue()) {
                                //Pega o valor padrão definido no componente através de uma tabela de valores ou valor fixo
                                Object value = p.getDataFields()[d].getDefaultValue(htmli, form.getProperty(ComponentProperty.FONTEDEDADOS), request);
								
								//Se o componente estiver com o property Criptografado como true, o valor padrão definido no campo deve ser criptografado
								if(p.isCrypt() && value != null){
									value = Functions.encrypt(value.toString());
								}
                                fields.add(p.getTables()[d] + dataFields[d]);
                                // A null or blank value, such as "  ", is stored as SQL null
                                // instead of an empty string.
                                if (value != null && value.toString().trim().length() != 0) {
                                    rs.updateObject(dataFields[d], value);
                                    // A byte array is also written through
                                    // data.writeBytesToStream, in addition to the updateObject
                                    // call above.
                                    if (value instanceof byte[]) {
                                        data.writeBytesToStream(dataFields[d], (byte[]) value, form, rs);
                                    }
                                } else {
                                    rs.updateNull(dataFields[d]);
                                }
                            }
                        }
                    }
                }
            }

            //Aplica os filter a resultSet
            applyFilters();

            // Runs after defaults and filters, so each element's include sees the finished row.
            createElements();
            for (int e = 0; e < elements.size(); e++) {
                elements.get(e).include(fillDefaults);
            }
            browseMode = false;
        }
    }

    /**
     * Copies each filter value into the current row, which is how a new record inherits the link
     * that opened the form. A key is first matched, ignoring case, against the real fields of the
     * form's component metadata. If nothing matches, the part after the last dot is used as the
     * column name; for example, "ORD.CUSTOMER" updates "CUSTOMER". Nothing happens when rs has no
     * data, and update errors are logged rather than thrown.
     */
    public void applyFilters() throws Exception {
        if (this.data.hasData(rs)) {
            //Preenche os componentes que tem campos aderentes a bd
            Iterator fields = filter.getKeys();
            while (fields.hasNext()) {
                String field = (String) fields.next();
                String originalField = field;
                boolean found = false;

                try {
                    List components = form.getAllComponents();
                    for (WFRComponent p : (List<WFRComponent>) components) {
                        WFRMetaData[] meta = p.getMetaDatas();
                        for (WFRMetaData metaData : meta) {
                            // The break leaves the metadata loop, and the found flag then stops
                            // the outer component loop, so only the first matching component is
                            // written.
                            if (metaData.getRealField().equalsIgnoreCase(field)) {
                                rs.updateObject(metaData.getField(), filter.getItem(field).value);
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    logger.error(htmli.getUser(), sys.getCode(), e);
                }

                if (found == false) {
                    try {
                        if (field.indexOf(".") != -1) {
                            field = field.substring(field.lastIndexOf(".") + 1, field.length());
                        }
                        // The value is looked up with originalField because field may have lost
                        // its table prefix by now.
                        rs.updateObject(field, filter.getItem(originalField).value);
                    } catch (Exception e) {
                        logger.error(htmli.getUser(), sys.getCode(), e);
                    }
                }
            }
        }
    }

    /**
     * Saves with the defaults: reopen an insert after an insert, no forced log, a log code of -1,
     * this form as the log form, a new transaction, and a refresh afterwards.
     */
    public int postUpdates() throws Exception {
        return postUpdates(true, false, -1, null, true, true);
    }

    /**
     * Saves the current row and returns 2 for an insert or 1 for an update. Inside one optional
     * transaction it writes the row, records an audit entry, posts this form's elements and runs
     * the server after-rule. On any exception it calls error(), logs the error and rethrows it.
     * After a successful call, the caller is expected to call end(), which uses the include and
     * refreshData flags set here.
     */
    public int postUpdates(boolean includeAfter, boolean logged, int code, WFRForm logForm, boolean startTransaction, boolean refreshData) throws Exception {
        verifySecurity();
        int result = 0;
        include = false;
        inserted = false;
        this.refreshData = refreshData;

        if (logForm == null) {
            logForm = form;
        }
        type = ' ';

        transactionStarted = false;
        if (startTransaction) {
            getConnection().startTransaction();
            transactionStarted = true;
        }

        // Refresh mode 1 makes a later cancelUpdates re-read this row by its primary keys instead
        // of reloading the whole set.
        data.getResultSetProperties(rs).setRefreshMode(1);

        WFRFormData rdata = null;
        try {
            if (data.isInInsert(rs)) {
                type = 'I';
                // Records whether end() should open another insert row after this one is saved.
                include = includeAfter;
                rdata = data.doInclude(form, (WFRResultSet) rs, request, out, developmentMode);
                inserted = true;
                result = 2;
            } else {
                type = 'A';
                result = 1;
                rdata = data.doUpdate(form, (WFRResultSet) rs, request, out, developmentMode);
                update = true;
            }
            includeMode = false;

            createElements();
            // The audit text has one line per field, joined by newlines. An update lists only
            // changed fields as caption, tab, old value, tab, new value; for example
            // "Name\tAnn\tAnna". An insert lists every element bound to a field as caption, two
            // tabs, then the new value.
            StringBuffer sb = new StringBuffer();
            for (int e = 0; e < elements.size(); e++) {
                HTMLElement el = elements.get(e);
                if (type == 'A') {
                    if (el.changed()) {
                        if (sb.length() > 0) {
                            sb.append("\n");
                        }
                        sb.append(el.getCaption() + "\t" + limitLog(el.getOldShowValue()) + "\t" + limitLog(el.getShowValue()));
                    }
                } else if (type == 'I') {
                    if (el.getField().length() > 0) {
                        if (sb.length() > 0) {
                            sb.append("\n");
                        }
                        sb.append(el.getCaption() + "\t\t" + limitLog(el.getShowValue()));
                    }
                }
            }

            boolean log = false;
            if (form.getLogable() || logged) {
                // An insert is always logged, while an update is logged only when the WFRResultSet
                // reports a change. log is true whenever logging applies, so elements post in
                // logging mode even when no log row was written.
                if (type == 'I' || ((WFRResultSet) rs).changed()) {
                    // doLog returns the log code, and the same code is then passed to each
                    // element's post.
                    code = sys.getAccess().doLog(data.connection(), logForm, data, new Date(), type, htmli.getUser(), sb, code);
                }
                log = true;
            }

            for (int e = 0; e < elements.size(); e++) {
                // Only elements whose component belongs to this form are posted.
                if (own(elements.get(e))) {
                    elements.get(e).post(includeAfter, log, code, logForm);
                }
            }

            if (type == 'I') {
                rdata.executeRule("Depois de Inserir");
            } else if (type == 'A') {
                rdata.executeRule("Depois de Gravar");
            }

            // A cached set is not refreshed from the database, so the saved values are written
            // into its in-memory row.
            if (((CachedResultSet) rs).isCached()) {
                rs.updateRow();
            }
        } catch (Exception e) {
            error();
            logger.error(htmli.getUser(), sys.getCode(), e);
            throw e;
        }

        // Commits only a transaction started by this call; when the caller passed startTransaction
        // false, it commits on its own.
        if (transactionStarted) {
            data.rollBackImages(form, rs, false);
            getConnection().commitTransaction();
        }
        return result;
    }

    /**
     * Matches by reference between the component's form and this form.
     */
    private boolean own(Object el) {
        return ((HTMLElement) el).getComponent().getForm() == this.form;
    }

    /**
     * Finishes a successful postUpdates. With refreshData set, cancelUpdates(true) returns to the
     * current row and refreshes it by the refresh mode set during the post. If an include was
     * requested, a new insert row is opened. Own elements then run end, and after any update the
     * row is written back into rs.
     */
    public void end() throws Exception {
        createElements();
        if (refreshData) {
            cancelUpdates(true);
            if (include) {
                include();
            }
        }
        for (int i = 0; i < elements.size(); i++) {
            if (own(elements.get(i))) {
                elements.get(i).end();
            }
        }
        // update is never reset in this class, so once an update has been posted, every later
        // end() call also runs updateRow.
        if (update) {
            rs.updateRow();
        }
    }

    /**
     * Undoes a failed post. Auto-increment values of an insert are cleared, the transaction opened
     * here is rolled back with any rollback failure ignored, an update's pending row changes are
     * cancelled, and each own element runs error.
     */
    public void error() throws Exception {
        if (isInIncludeMode() || data.isInInsert(rs)) {
            ((CachedResultSet) rs).setNullAutoincValues();
        }

        if (transactionStarted) {
            try {
                getConnection().rollbackTransaction();
            } catch (Exception e) {
            }
            if (type == 'A') {
                rs.cancelRowUpdates();
            }
        }

        if (elements != null) {
            for (int e = 0; e < elements.size(); e++) {
                if (own(elements.get(e))) {
                    elements.get(e).error();
                }
            }
        }
    }

    public void cancelUpdates() throws Exception {
        cancelUpdates(false);
    }

    public void cancelUpdates(boolean refreshCurrent) throws Exception {
        cancelUpdates(refreshCurrent, true);
    }

    public ResultSetProperties getResultSetProperties() {
        return data.getResultSetProperties(rs);
    }

    /**
     * Leaves edit or insert mode and returns to browse. A row just inserted into a non-cached set
     * is first placed with insertRow; success selects refresh mode 1, and failure selects mode 2
     * for a full reload. The refresh mode then decides what happens to the current row. Elements
     * are cancelled before any reload, and the reload reads the whole set when refreshData is
     * true, or reloads by key otherwise.
     */
    public void cancelUpdates(boolean refreshCurrent, boolean refreshData) throws Exception {
        if (rs != null) {
            ResultSetProperties props = data.getResultSetProperties(rs);
            if (!((CachedResultSet) rs).isCached() && inserted) {
                if (((CachedResultSet) rs).insertRow(form.getPrimaryKeys(), data, form.getSQL())) {
                    props.setRefreshMode(1);
                } else {
                    props.setRefreshMode(2);
                }
            }
            boolean doRefresh = false;
            // Mode 2 reloads a non-cached set later. A cached set only returns to its current row,
            // because it holds the data itself.
            if (props.getRefreshMode() == 2) {
                if (((CachedResultSet) rs).isCached() == false) {
                    doRefresh = true;
                } else {
                    rs.moveToCurrentRow();
                }
            } else if (props.getRefreshMode() == 1) {
                rs.moveToCurrentRow();
                if (((CachedResultSet) rs).refreshRow(form.getPrimaryKeys(), data, form.getSQL(), request) == false) {
                    doRefresh = true;
                }
            } else if (props.getRefreshMode() == 0) {
                //Elimina as imagens temporarias jah enviadas
                data.rollBackImages(form, rs);
                rs.moveToCurrentRow();
                rs.cancelRowUpdates();
                if (refreshCurrent) {
                    ((CachedResultSet) rs).refreshRow(form.getPrimaryKeys(), data, form.getSQL(), request);
                }
            } else if (props.getRefreshMode() == 3) {
                //Só deve refazer o current, porem, não deve fazer refresh posteriormente.
                rs.moveToCurrentRow();
            }

            // Resetting the session mode to 0 makes later isInEdit and isInInsert checks report
            // browse.
            props.setMode(0);
            editMode = false;
            includeMode = false;

            createElements();
            for (int i = 0; i < elements.size(); i++) {
                elements.get(i).cancel();
            }

            if (doRefresh) {
                if (refreshData) {
                    refreshAll();
                } else {
                    refreshPK();
                }
            }
            browseMode = true;
        }
    }

    /**
     * Enters edit mode. The session mode is set to 1 only when properties exist for rs, but the
     * local flags change either way.
     */
    public void edit() throws Exception {
        verifySecurity();
        editMode = true;
        browseMode = false;
        ResultSetProperties props = data.getResultSetProperties(rs);
        if (props != null) {
            props.setMode(1);
        }

        createElements();
        if (elements != null) {
            for (int e = 0; e < elements.size(); e++) {
                elements.get(e).edit();
            }
        }
    }
	/**
	 * For each component of type 'G', clears the cached result set of the form named in its
	 * CODIGO_FORM property, so that grid queries again the next time it loads.
	 */
	public void clearGridCachedSQL (){
		for (WFRComponent c : this.getWFRForm().getAllComponents()) {
			if(c.getType() == 'G'){
				String formID = c.getProperty(ComponentProperty.CODIGO_FORM);
				data.clearCachedResultSetInSQL(formID);
			}
		}
	}
	
    /**
     * Cuts values longer than 200 characters to 200 plus "...", and removes CR and LF so each
     * field stays on one line of the newline-separated audit text. A 250-character value becomes
     * 203 characters before line breaks are removed. Null becomes an empty string.
     */
    private String limitLog(String value) {
        if (value != null) {
            if (value.length() > 200) {
                return (value.substring(0, 200) + "...").replaceAll("\n", "").replaceAll("\r", "");
            }
            return value.replaceAll("\n", "").replaceAll("\r", "");
        } else {
            return "";
        }
    }

    /**
     * A form tied to a component calls create again with useCache false, which searches again
     * unless the filter is unchanged, and then stores the set through setResultSet. Any other form
     * only refreshes its current row.
     */
    public void refreshPK() throws Exception {
        if (comID != null) {
            create(htmli, sys, id, comID, data, out, filter, false, request);
            setResultSet(rs);
        } else {
            refreshRow();
        }
    }

    /**
     * If the current row can no longer be read by its keys, which happens when it was deleted
     * elsewhere, the user sees an info message (only when the set had data) and the whole set is
     * reloaded.
     */
    public void refreshRow() throws Exception {
        if (((CachedResultSet) rs).refreshRow(form.getPrimaryKeys(), data, form.getSQL(), request) == false) {
            if (data.hasData(rs)) {
                out.println("interactionInfo('" + Functions.stringToJs(resources.getString(ExceptionMessage.INFO_DELETED_RECORD_UPDATED_FORM)) + "')");
            }
            setResultSet(data.refreshData(String.valueOf(form.getCode()), (WFRResultSet) rs));
        }
    }

    public void refreshAll() throws Exception {
        setResultSet(data.refreshData(String.valueOf(form.getCode()), (WFRResultSet) rs));
    }

    /**
     * Moves to a 1-based row and clamps it to the set. An insert in progress is cancelled first,
     * and rows of 0 or less, or the current row, cause no move. For example, absolute(7) on a set
     * of 3 rows ends past the last row and is moved back to row 3. The elements still receive the
     * requested number, 7.
     */
    public void absolute(int row) throws Exception {
        if (row > 0 && getRow() != row) {
            //Cancela a insercao
            if (data.isInInsert(rs)) {
                cancelUpdates();
            }
            rs.beforeFirst();
            rs.absolute(row);
            if (rs.isAfterLast()) {
                rs.last();
            }
            if (rs.isBeforeFirst()) {
                rs.first();
            }
        }
        createElements();
        for (HTMLElement el : elements) {
            el.absolute(row);
        }
    }

    /**
     * Returns -1 when there is no result set. Otherwise it returns the JDBC row number, which
     * starts at 1 and is 0 when the cursor is on no row.
     */
    public int getRow() throws Exception {
        int row = -1;
        if (rs != null) {
            row = rs.getRow();
        }
        return row;
    }

    public void close() throws Exception {
    }

    public void delete() throws Exception {
    	delete(false, new Int(-1), null);
    }

    public void delete(boolean logged, Int code, WFRForm logForm) throws Exception {
    	delete(logged, code, logForm, true);
    }
    
    /**
     * Deletes the current record. Elements are deleted in the reverse of their sorted order, then
     * the row itself is deleted on the server, logged as 'E' and followed by the "Depois de
     * Deletar" server rule. Any failure rolls back a transaction started here and is rethrown. The
     * row is removed from rs only later, by endDelete.
     */
    public void delete(boolean logged, Int code, WFRForm logForm, boolean startTransaction) throws Exception {
        verifySecurity();
        WFRFormData rdata = null;

        transactionStarted = false;
        if (startTransaction) {
            getConnection().startTransaction();
            transactionStarted = true;
        }

        try {
            if (logForm == null) {
                logForm = form;
            }

            // A loggable form forces logging, so element deletes also write log entries under the
            // shared code.
            if (form.getLogable()) {
                logged = true;
            }

            createElements();

            for (int i = elements.size() - 1; i >= 0; i--) {
                HTMLElement el = elements.get(i);
                el.delete(logged, code, logForm);
            }

            StringBuffer sb = null;
            ResultSetProperties props = data.getResultSetProperties(rs);
            // A row still being inserted (mode 2) has nothing stored yet, so only browse or edit
            // rows are logged and deleted. The log text lists each field as caption, tab, value,
            // tab.
            if (data.hasData(rs) && (props.getMode() == 0 || props.getMode() == 1)) {
                sb = new StringBuffer();
                for (int el = 0; el < elements.size(); el++) {
                    HTMLElement p = elements.get(el);
                    if (p.getField().length() > 0) {
                        if (sb.length() > 0) {
                            sb.append("\n");
                        }
                        sb.append(p.getCaption() + "\t" + limitLog(p.getShowValue()) + "\t");
                    }
                }
                rdata = data.doDelete(form, (WFRResultSet) rs, request, out, false, developmentMode);

            }

            if (sb != null) {
                if (form.getLogable() || logged) {
                    // The Int holder passes the new log code back to the caller.
                    code.setValue(sys.getAccess().doLog(data.connection(), logForm, data, new Date(), 'E', htmli.getUser(), sb, code.getValue()));
                }
            }

            if (rdata != null) {
                rdata.executeRule("Depois de Deletar");
            }
        } catch (Exception e) {
            try {
                if (transactionStarted) {
                    getConnection().rollbackTransaction();
                }
            } catch (Exception ex) {
                logger.error(ex);
            }
            logger.error(htmli.getUser(), sys.getCode(), e);
            throw e;
        }

        if (transactionStarted) {
            getConnection().commitTransaction();
        }

        // Throws away the element set and builds a new one, so no element stays bound to the
        // deleted row.
        elements = null;
        createElements();
    }

    /**
     * Removes the deleted row from the in-memory set, but only in browse mode 0 with data and
     * outside an insert. Own elements then run their endDelete.
     */
    public void endDelete() throws Exception {
        ResultSetProperties props = data.getResultSetProperties(rs);
        if (data.hasData(rs) && props.getMode() == 0 && !data.isInInsert(rs)) {
            rs.deleteRow();
        }

        createElements();

        for (int i = 0; i < elements.size(); i++) {
            if (own(elements.get(i))) {
                elements.get(i).endDelete();
            }
        }
    }

    public void writeFileToStream(String field, File file) throws Exception {
        data.writeFileToStream(field, file, form, rs);
    }

    public void writeDigitalToStream(String field, String digitalIdField, byte[] digitalBytes, String fir, boolean encrypted) throws Exception {
        data.writeDigitalToStream(field, digitalIdField, digitalBytes, fir, encrypted, form, rs);
    }

    /**
     * Each of these navigation methods moves the cursor first. createElements then rebinds the
     * elements to rs before each element makes the same move.
     */
    public void first() throws Exception {
        rs.first();
        createElements();
        for (HTMLElement el : elements) {
            el.first();
        }
    }

    /**
     * Returns false when the cursor moves past the last row; the elements are told to move either
     * way.
     */
    public boolean next() throws Exception {
        boolean result = rs.next();
        createElements();
        for (HTMLElement el : elements) {
            el.next();
        }
        return result;
    }

    public void previous() throws Exception {
        rs.previous();
        createElements();
        for (HTMLElement el : elements) {
            el.previous();
        }
    }

    public void last() throws Exception {
        rs.last();
        createElements();
        for (HTMLElement el : elements) {
            el.last();
        }
    }

    /**
     * Refresh mode 0 makes the next cancelUpdates discard edits and temporary images instead of
     * re-reading the row. Nothing happens when rs has no properties.
     */
    public void startModify() throws Exception {
        ResultSetProperties props = data.getResultSetProperties(rs);
        if (props != null) {
            props.setRefreshMode(0);

            createElements();
            for (int i = 0; i < elements.size(); i++) {
                elements.get(i).startModify();
            }
        }
    }

    public WFRForm getWFRForm() {
        return form;
    }

    /**
     * elemsByName is filled by createElements, so call this only after elements exist.
     */
    public HTMLElement getElementByName(String name) {
        return elemsByName.get(name);
    }

    /**
     * Merged bundles are tracked statically, so each bundle is built once for all instances. With DEBUG on,
     * every call re-runs the merge step, which then prints each file on its own and no combined
     * script tag is emitted.
     */
    public void mergeImports() {
        // bundleName(null, true) always gives "HTMLComponents.js", the full bundle.
        if (!mergedBundles.contains(bundleName(null, true)) || DEBUG) {
            doMergeImports();
        }
        if (!DEBUG) {
            out.println("<script type=\"text/javascript\" src=\"" + JS.getPath("components/HTMLComponents.js") + "\"></script>");
        }
    }

    /**
     * Works like the version without arguments, but collects script paths into importList instead
     * of printing them. In DEBUG mode, doMergeImports has already added each file on its own, so
     * no bundle path is added.
     */
    public void mergeImports(String[] componentList, List<String> importList, boolean hasMakerFlow) {
        if (!mergedBundles.contains(bundleName(componentList, hasMakerFlow)) || DEBUG) {
            doMergeImports(componentList, importList, hasMakerFlow);
        }
        if (!DEBUG) {
            if (hasMakerFlow) {
                importList.add(JS.getPath("components/HTMLComponents.js"));
            } else {
                importList.add(JS.getPath("components/" + bundleName(componentList, false)));
            }
        }
    }

    /**
     * Returns the full bundle name for maker-flow use. Otherwise it compares the array by
     * reference: the exact DEFAULT_REPORT_JS_IMPORT array gives the light report bundle, and any
     * other array, DEFAULT_FORM_JS_IMPORT included, gives "HTMLComponentsLight.js".
     */
    private String bundleName(String[] componentList, boolean hasMakerFlow) {
        if (hasMakerFlow) {
            return "HTMLComponents.js";
        }
        return componentList == DEFAULT_REPORT_JS_IMPORT ? "HTMLComponentsLightReport.js" : "HTMLComponentsLight.js";
    }

    /**
     * Merges every component script into "HTMLComponents.js". importList is null, so in DEBUG mode
     * each file is printed as its own script tag.
     */
    public synchronized void doMergeImports() {
        doMergeImports(new String[]{
            "HTMLMakerController.js", "HTMLObject.js", "ImageObject.js", "HTMLElementBase.js",
            "HTMLElementController.js", "HTMLLabeledComponent.js", "HTMLEdit.js",
            "HTMLMemo.js", "HTMLContainer.js", "HTMLGroupBox.js",
            "HTMLHidden.js", "HTMLLabel.js", "HTMLButton.js",
            "HTMLImageButton.js", "HTMLLookup.js", "HTMLTab.js",
            "HTMLComboBox.js", "HTMLCheckbox.js",
            "HTMLNavigation.js", "HTMLNavigationGrid.js", "HTMLNavigationForm.js",
            "HTMLGrid.js", "HTMLPaging.js", "HTMLRadioGroup.js",
            "HTMLPage.js", "HTMLDetailPanel.js", "HTMLImage.js",
            "HTMLAlert.js", "HTMLPermissionForm.js", "HTMLShape.js",
            "HTMLTreeview.js", "HTMLTreeviewNode.js", "HTMLMultiSelect.js",
            "HTMLProgressBar.js", "HTMLWait.js", "FlowFunctions.js",
            "HTMLShapeBase.js", "HTMLTimer.js", "HTMLChart.js",
            "HTMLSerie.js", "HTMLDualList.js", "HTMLTreeViewLevel.js",
            "HTMLMakerFlowComponent.js", "HTMLNavigationButton.js", "HTMLNavigationButtonSingleImage.js",
            "HTMLMessage.js", "HTMLActionButton.js", "HTMLSlider.js",
            "HTMLSliderPanel.js", "HTMLImageGallery.js", "HTMLAccordion.js",
            "HTMLCalendar.js", "HTMLChat.js", "HTMLIntegration.js", "HTMLPlayer.js",
            "HTMLRssFeed.js", "HTMLQuery.js"
        }, null, true);
    }

    public synchronized void doMergeImports(String[] componentList, List<String> importList, boolean hasMakerFlow) {
        // The method lock covers only this instance, so the class lock serializes merges across
        // all instances. The check is repeated inside the lock so that a bundle another thread
        // just finished is not merged again.
        synchronized (HTMLForm.class) {
            if (!mergedBundles.contains(bundleName(componentList, hasMakerFlow)) || DEBUG) {
                List componentFiles = new ArrayList();
                for (int j = 0; j < componentList.length; j++) {
                    componentFiles.add(componentList[j]);
                    if (DEBUG) {
                        if (importList == null) {
                            out.println("<script type=\"text/javascript\" src=\"" + JS.getPath("components/" + componentList[j]) + "\" charset=\"" + Settings.CHARSET + "\"></script>");
                        } else {
                            importList.add(JS.getPath("components/" + componentList[j]));
                        }
                    }
                }

                // A failed merge prints its stack trace and leaves the bundle unrecorded, so the
                // next call tries again.
                try {
                    if (!DEBUG) {
                        String fileName = "HTMLComponents.js";
                        if (!hasMakerFlow) {
                            fileName = bundleName(componentList, false);
                        }

                        MergeFiles.merge(WFRConfig.dir() + "/components/", componentFiles, fileName);
                        JS.reloadHash("components/" + fileName);
                        mergedBundles.add(fileName);
                        merged = true;
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }
    }

    /**
     * Imports the core script, rule scripts and components for a normal form.
     */
    public void designImports() {
        designImports(true, true, true, false);
    }

    /**
     * Reports get the page CSS before their scripts.
     */
    public void designReportImports() {
        designCss();
        designImports(true, true, true, true);
    }

    /**
     * The base scripts of the light import for forms. The report list below is the same except
     * that it leaves out the two navigation button scripts. Which array object is passed also
     * decides the bundle name in bundleName.
     */
    private static final String[] DEFAULT_FORM_JS_IMPORT = new String[]{
        "HTMLObject.js",
        "HTMLElementBase.js",
        "HTMLElementController.js",
        "HTMLMakerController.js",
        "HTMLNavigation.js",
        "HTMLImageButton.js",
        "HTMLNavigationForm.js",
        "HTMLAlert.js",
        "HTMLWait.js",
        "HTMLTab.js",
        "HTMLPermissionForm.js",
        "HTMLPage.js",
        "HTMLProgressBar.js",
        "HTMLNavigationButton.js",
        "HTMLNavigationButtonSingleImage.js"};

    private static final String[] DEFAULT_REPORT_JS_IMPORT = new String[]{
        "HTMLObject.js",
        "HTMLElementBase.js",
        "HTMLElementController.js",
        "HTMLMakerController.js",
        "HTMLNavigation.js",
        "HTMLImageButton.js",
        "HTMLNavigationForm.js",
        "HTMLAlert.js",
        "HTMLWait.js",
        "HTMLTab.js",
        "HTMLPermissionForm.js",
        "HTMLPage.js",
        "HTMLProgressBar.js"};

    /**
     * @param wfrScript    define se vai importar o script do webrun.
     * @param rulesScripts define se vai importar os scripts de regras e de
     *                     MakerFlowComponents.
     * @param components   define se vai importar os scripts dos componentes.
     * @param isJreport    verifica se eh um relatorio via JReport
     */
    public void designImports(boolean wfrScript, boolean rulesScripts, boolean components, boolean isJreport) {
        // The system setting importAllJSScripts chooses between printing every script up front and
        // a light import based on the components actually used.
        if (sys.importAllJSScripts()) { //Importacao completa
            designImportFull(wfrScript, rulesScripts, components, isJreport);
        } else { //Importacao leve
            designImportLight(wfrScript, rulesScripts, components, isJreport);
        }
    }

    /**
     * Prints the script tags directly, in this order: shared libraries, core script, grid
     * libraries, rule scripts, translations, then the full component bundle. The form's rule
     * scripts are added only when its rule manager has a JavaScript file.
     */
    public void designImportFull(boolean wfrScript, boolean rulesScripts, boolean components, boolean isJreport) {
        importDefaultJSSystems();
        if (wfrScript) {
            out.println("<script type=\"text/javascript\" src=\"" + JS.getPath("wfr.js") + "\"></script>");
        }
        loadComponentGrid();
        if (rulesScripts) {
            out.println("<script type=\"text/javascript\" src=\"" + JS.getPath("rulesFunctions.js") + "\"></script>");
            if (form.getRuleJSManager() != null && form.getRuleJSManager().hasJsFile()) {
                out.println("<script type=\"text/javascript\" src=\"" + sys.getFlowMethodsManager().getRulesFunctionsName() + "\"></script>");
                out.println("<script type=\"text/javascript\" src=\"" + form.getRuleJSManager().getJsName(htmli) + "\"></script>");
            }
            if (sys.getJSManager().hasMakerFlowComponents()) {
                out.println("<script type=\"text/javascript\" src=\"" + sys.getJSManager().getJsMakerFlowComponentsName() + "\"></script>");
            }
        }
        
        String i18nJSImport = resources.getI18NFilePath();
        if(i18nJSImport.length() > 0) {
            out.println("<script type=\"text/javascript\" src=\""+ i18nJSImport +"\"></script>");
        }
        
        // The translations file for the base language is always included, whether or not a locale
        // file was found above.
        out.println("<script type=\"text/javascript\" src=\"i18n/translations_"+ sys.getApplicationResources().getBaseLanguage() +".js\"></script>");
        if (components) {
            //Importa os componentes
            mergeImports();
        }
    }

    /**
     * Emits the grid library and chart library. The locale names pt_BR, es_ES and fr_FR each map
     * to a messages file; any other locale loads none. Outside DEBUG, grid.min.js is built once
     * from seven source files if it is missing and then loaded deferred. If that fails, or in
     * DEBUG, the separate files are printed from HTMLConstants.
     */
    public void loadComponentGrid() {
        //Carregar o js da grade
        String currLocale = Resources.getThreadResources().getLocale().toString();
        String localeFilePath = "";
        if (currLocale.equals("pt_BR")) {
            localeFilePath = "components/isomorphic/locales/frameworkMessages_pt.js";
        } else if (currLocale.equals("es_ES")) {
            localeFilePath = "components/isomorphic/locales/frameworkMessages_es.js";
        } else if (currLocale.equals("fr_FR")) {
            localeFilePath = "components/isomorphic/locales/frameworkMessages_fr.js";
        }
        out.println("<script type=\"text/javascript\">var isomorphicDir = 'components/isomorphic/';\n" +
                    "window.isc_loadCustomFonts = false;</script>");
        
        if (!DEBUG) {
            try {
                //Caso nao exista o arquivo somente compactado
    			File gridJS = new File(Functions.adjustPath(WFRConfig.dir() + File.separator.toString() + "/components/isomorphic/grid.min.js"));
    			// The merged file is created only when missing, so changes to the source files
    			// need the file deleted before they show up.
    			if(!gridJS.exists()) {
                    //Cria estrutura das imports
                    List<String> jsFiles = new ArrayList<String>();
                    jsFiles.add("ISC_Core.js");
                    jsFiles.add("ISC_Foundation.js");
                    jsFiles.add("ISC_Containers.js");
                    jsFiles.add("ISC_Grids.js");
                    jsFiles.add("ISC_Forms.js");
                    jsFiles.add("ISC_DataBinding.js");
                    jsFiles.add("load_skin.js");
                    MergeFiles.merge(WFRConfig.dir() + "/components/isomorphic/", jsFiles, "grid.min.js");
    			}
				out.println("<script type=\"text/javascript\" src=\"" + JS.getPath("components/isomorphic/grid.min.js") + "\" defer></script>");
                out.println("<script type=\"text/javascript\" src=\"" + JS.getPath("components/isomorphic/skins/default/load_skin.js") + "\" defer></script>");
                out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + JS.getPath("components/isomorphic/skins/default/skin_styles.css") + "\"></link>");
            } catch (Exception e) {
                out.println(HTMLConstants.ISC_CORE_JS);
                out.println(HTMLConstants.ISC_FOUNDATION_JS);
                out.println(HTMLConstants.ISC_CONTAINERS_JS);
                out.println(HTMLConstants.ISC_GRID_JS);
                out.println(HTMLConstants.ISC_FORM_JS);
                out.println(HTMLConstants.ISC_DATABINDING_JS);
                out.println(HTMLConstants.ISC_LOADINGSKINS_JS);
            }
        } else {
            out.println(HTMLConstants.ISC_CORE_JS);
            out.println(HTMLConstants.ISC_FOUNDATION_JS);
            out.println(HTMLConstants.ISC_CONTAINERS_JS);
            out.println(HTMLConstants.ISC_GRID_JS);
            out.println(HTMLConstants.ISC_FORM_JS);
            out.println(HTMLConstants.ISC_DATABINDING_JS);
            out.println(HTMLConstants.ISC_LOADINGSKINS_JS);
        }

        //Importa a biblioteca para grafico
        out.println("<script type=\"text/javascript\" src=\"" + JS.getPath("components/chart/echarts.min.js") + "\" defer></script>");
        if (localeFilePath.length() > 0) {
            out.println("<script type=\"text/javascript\" src=\"" + JS.getPath(localeFilePath) + "\" defer></script>");
        }
    }

    /**
     * Collects the core, translation and rule script paths into importList, then adds the light
     * bundle and prints the list. Reports skip the rule scripts. After that, each component class
     * used on the form, including those of referenced subforms, is printed as its own script, and
     * a grid also pulls in the grid libraries. Errors while building elements or finding
     * dependencies are logged and the import continues. The collected list is printed only when
     * components is true.
     */
    public void designImportLight(boolean wfrScript, boolean rulesScripts, boolean components, boolean isJreport) {
        importDefaultJSSystems();
        List<String> importList = new ArrayList<String>();
        //Adiciona o arquivo de inicializacao do Webrun
        if (wfrScript) {
            importList.add(JS.getPath("wfr.js"));
        }
        //Adiciona o arquivo de traducao caso aplicavel
        String i18nJSImport = resources.getI18NFilePath();
        if(i18nJSImport.length() > 0) {
            importList.add(i18nJSImport);
        }
        if (!isJreport) {
            //Adicionar os scripts de regras e de makerFlowComponents
            importList.add(JS.getPath("rulesFunctions.js"));
            importList.add(sys.getJSManager().getJsMakerFlowComponentsName());
            importList.add(sys.getFlowMethodsManager().getRulesFunctionsName());
            importList.add(form.getRuleJSManager().getJsName(htmli));
        }
        if (components) {
            try {
                createElements();
            } catch (Exception e) {
                logger.error(htmli.getUser(), sys.getCode(), e);
            }
            if (!isJreport) {
                mergeImports(DEFAULT_FORM_JS_IMPORT, importList, false);
            } else {
                mergeImports(DEFAULT_REPORT_JS_IMPORT, importList, false);
            }
            
            for (String script : importList) {
                out.println("<script type=\"text/javascript\" src=\"" + script + "\"></script>");
            }
            List<String> dependences = new ArrayList<String>();
            // Report pages always load the checkbox script, whether or not the form uses one.
            if (isJreport) {
                dependences.add("HTMLCheckbox");
            }
            try {
                setComponentDependences(getWFRForm().getComponents().values(), dependences);
            } catch (Exception e) {
                logger.error(htmli.getUser(), sys.getCode(), e);
            }
            for (Iterator it = WFRLoader.getComponentDependences(dependences).iterator(); it.hasNext();) {
                String componentClassName = (String) it.next();
                if (componentClassName.equalsIgnoreCase("HTMLGrid")) {
                    loadComponentGrid();
                }
                out.println("<script type=\"text/javascript\" src=\"" + JS.getPath("components/" + componentClassName + ".js") + "\"></script>");
            }
        }
    }

    /**
     * Adds the client class name of each component to dependences once. It follows the form
     * referenced by an editable, enabled, writable grid or by a type 'D' component, and reads that
     * form's components the same way. A maker-flow component adds both its specific class and
     * HTMLMakerFlowComponent.
     */
    private void setComponentDependences(Collection<WFRComponent> elemsCollection, List<String> dependences) throws Exception {
        if (elemsCollection != null) {
            for (WFRComponent p : elemsCollection) {
                //Inclui as dependencias dos formularios referenciados
                if ((p.getType() == 'G' && p.getPropertyAsBool(ComponentProperty.EDITAVEL) && p.isEnabled() && !p.isReadOnly() || p.getType() == 'D') && p.hasFormReference()) {
                    WFRForm subformReference = sys.getForm(p.getProperty(ComponentProperty.CODIGO_FORM), data.connection());
                    if (subformReference != null) {
                        setComponentDependences(subformReference.getComponents().values(), dependences);
                    }
                }
                String componentClassName = HTMLElementFactory.getComponentClassName(p);
                if (componentClassName.trim().equalsIgnoreCase("HTMLMakerFlowComponent")) {
                    String className = "";
                    // Maps the CLASSE_COMPONENTE property to a script class; for example, "Slider"
                    // gives HTMLSlider. Any value not listed falls back to HTMLMakerFlowComponent.
                    switch(p.getProperty(ComponentProperty.CLASSE_COMPONENTE)) {
                        case "Acao" : className = "HTMLActionButton"; break;
                        case "Slider" : className = "HTMLSlider"; break;
                        case "Slider Panel" : className = "HTMLSliderPanel"; break;
                        case "Galeria de Imagens" : className = "HTMLImageGallery"; break;
                        case "Accordion" : className = "HTMLAccordion"; break;
                        case "MultiSelect" : className = "HTMLMultiSelect"; break;
                        case "Calendario" : className = "HTMLCalendar"; break;
                        case "Chat" : className = "HTMLChat"; break;
                        case "Integracao" : className = "HTMLIntegration"; break;
                        case "Player" : className = "HTMLPlayer"; break;
                        case "RSS" : className = "HTMLRssFeed"; break;
                        case "Timer" : className = "HTMLTimer"; break;
                        case "Consulta" : className = "HTMLQuery"; break;
                        default : className = "HTMLMakerFlowComponent"; break;
                    }
                    if(!dependences.contains(className))
                        dependences.add(className);
                }
                
                if (!dependences.contains(componentClassName))
                    dependences.add(componentClassName);
            }
        }
    }

    /**
     * Prints the framework CSS, then the form CSS, then the responsive CSS when RESPONSIVO is
     * "true". A skin file is linked only if the named file exists under assets/skins.
     */
    public void designCss() {
        out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"assets/bootstrap.min.css\">");
        out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"assets/bootstrap-submenu.min.css\">");
        out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"assets/fontawesome/css/all.min.css\">");
        out.println(HTMLConstants.FORM_CSS);
        
        if ("true".equalsIgnoreCase(form.getProperty(ComponentProperty.RESPONSIVO))) {
            out.println(HTMLConstants.FORM_RESPONSIVE_CSS);
        }
        
        String skinFileName = sys.getProperty(ComponentProperty.SKIN);
        if(skinFileName != null && !skinFileName.trim().isEmpty()) {
            File skinFile = new File(Functions.adjustPath(WFRConfig.dir() + File.separator.toString() + "assets/skins/" + skinFileName + ".css"));
            if(skinFile.exists()) {
                out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\""+ JS.getPath("assets/skins/" + skinFileName + ".css") +"\">");
            }
        }
    }

    /**
     * Searches depth-first for a grid, including grids inside the forms of detail panels. Only
     * elements already built are checked, and a null list counts as no grid.
     */
    public boolean importGridCss(List<HTMLElement> forms) {
        if (forms != null) {
            for (HTMLElement elem : forms) {
                if (elem instanceof HTMLGrid) {
                    return true;
                }
                if (elem instanceof HTMLDetailPanel) {
                    HTMLForm f = ((HTMLDetailPanel) elem).getCreationForm();
                    if (importGridCss(f.getElements())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reports whether any memo, at any depth, uses rich text (TEXTO_RICO 1 or 2). Elements of
     * detail-panel forms are built before they are searched. A value that is not a number makes
     * parseInt throw.
     */
    public boolean findRichText(List<HTMLElement> elements) throws Exception {
        for (int e = 0; e < elements.size(); e++) {
            Object element = elements.get(e);
            if (element instanceof HTMLDetailPanel) {
                HTMLDetailPanel detailpanel = (HTMLDetailPanel) element;
                detailpanel.getCreationForm().createElements();
                if (findRichText(detailpanel.getCreationForm().getElements())) {
                    return true;
                }
            } else if (element instanceof HTMLMemo) {
                HTMLMemo memo = (HTMLMemo) element;
                String memoType = memo.getComponent().getProperty(ComponentProperty.TEXTO_RICO).trim();
                if (memoType.length() > 0) {
                    int type = Integer.parseInt(memoType);
                    if (type == 1 || type == 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    //Importa os scripts/jsfile necessarios para o bom funcionamento do webrun
    public void importDefaultJSSystems() {
        out.println("<script type=\"text/javascript\" src=\"assets/jquery.min.js\"></script>");
        out.println("<script type=\"text/javascript\" src=\"assets/bootstrap.min.js\"></script>");
        out.println("<script type=\"text/javascript\" src=\"assets/bootstrap-submenu.min.js\"></script>");
        out.println(Functions.legacyMessage());
        out.println(Functions.showMessageConfig(sys));
        out.println(HTMLConstants.API_MESSAGE);
        out.println("<script type=\"text/javascript\" src=\"" + JS.getPath("components/sweetalert/sweetalert.min.js") + "\"></script>");
    }

    /**
     * Writes the whole page. The head holds the tab order, imports and CSS. The body script sets
     * client globals, preloads forms for the main form, sets up unload cleanup and the rule
     * functions, then draws navigation, tabs and components inside onloadWebrunComponents, which
     * runs on DOMContentLoaded. createElements must run before the tab order is printed, because
     * getOrderTabElements is null until then.
     */
    public void design() throws Exception {
        //Browser capabilities
        String nav = request.getHeader("user-agent");
        // Browser checks on the user agent. Chrome and Safari exclude "OPR/", and Safari also
        // excludes Chrome and Firefox. For example, an agent with both "Chrome/" and "Safari/"
        // counts as Chrome, not Safari. sfi is true only for Chrome on iOS ("CriOS/").
        boolean ie = nav != null && (nav.contains("rv:11.0") || nav.contains("Trident"));
        boolean opr = nav != null && nav.contains("OPR/");
        boolean cr = nav != null && !opr && (nav.contains("Chrome/") || nav.contains("CriOS/"));
        boolean ff = nav != null && (nav.contains("Firefox/") || nav.contains("FxiOS/"));
        boolean sf = nav != null && !opr && !cr && !ff && nav.contains("Safari/");
        boolean sfi = nav != null && !opr && cr && !ff && nav.contains("CriOS/");

        String overflowY = "";
        boolean isResponsiveForm = this.form.getProperty(ComponentProperty.RESPONSIVO).equalsIgnoreCase("true");
        boolean isLoginForm = sys.getProperty(ComponentProperty.FORMULARIO_DE_LOGIN).equals(this.form.getCodeStr());
        boolean isMainForm = sys.getProperty(ComponentProperty.CODIGO_FORM).equals(this.form.getCodeStr());
        // POP_UP takes effect only when set; an empty value keeps the default of true.
        boolean isPopUp = true; //Por default todo formulario eh um popup
        if (this.form.getProperty(ComponentProperty.POP_UP).length() > 0)
            isPopUp = this.form.getProperty(ComponentProperty.POP_UP).equalsIgnoreCase("true");

        isPrincipal = isMainForm;
        createElements();

        // When BARRA_DE_ROLAGEM is "true", no overflow class is added. Otherwise a responsive form
        // hides overflow only at the small breakpoint, and any other form always hides it.
        if (this.form.getProperty(ComponentProperty.BARRA_DE_ROLAGEM).equalsIgnoreCase("true")) {
            overflowY = "";
        } else {
            if (isResponsiveForm)
                overflowY = " overflow-sm-hidden";
            else
                overflowY = " overflow-hidden";
        }
        // The doctype is left out for the Trident or rv:11.0 browser.
        if (!ie) {
            out.println("<!DOCTYPE html>");
        }
        out.println("<html class=\"w-100" + overflowY + "\">");
        out.println("<head>");
        out.println("<meta charset=\"" + Settings.CHARSET + "\">");
        out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + Settings.CHARSET + "\">");
        out.println("<title>" + Functions.stringToHTMLString(this.form.getDescription()) + "</title>");
        out.println("<script type=\"text/javascript\">");
        out.println("var orderTab = " + getOrderTabElements().toString() + ";");
        out.println("var detailPanelComponentsTab = new Map();");
        out.println("var pfstart = new Date().getTime();");
        out.println("</script>");
        designImports();
        designCss();

        String bkColor = "";
        if (this.form.getColor() != null && this.form.getColor().length() > 0) {
            bkColor = " background-color: " + this.form.getColor() + ";";
        }

        if(ie) {
            out.println("<script type=\"text/javascript\" src=\"assets/css-vars-ponyfill.min.js\"></script>");
            out.print("<script type=\"text/javascript\">");
            out.print("cssVars({ });");
            out.println("</script>");
        }

		// The extra bcp.min.js script is loaded only for Safari, the Trident browser and Chrome on
		// iOS.
		if(sf || ie || sfi){
			out.println("<script type=\"text/javascript\" src=\"bcp.min.js\"></script>");			
		}

        out.println("</head>");
        out.println("<body class=\"w-100\" style=\"min-height: 100vh;" + bkColor + "\" onload=\"formOnLoad(true); setFocusFormOnLoad(); defineOnUnload();\">");
        boolean disabledLoading = Functions.stringToBoolean(sys.getAdvancedProperty("DesabilitarCarregando"));
        if (!disabledLoading) {
            out.println("<div id=\"loading\"><div class=\"spinner-border text-primary\" role=\"status\"><span class=\"sr-only\">...</span></div></div>");
        }
        
        out.println("<script type=\"text/javascript\">");
        out.println("document.addEventListener('DOMContentLoaded', function () {");
        out.println("//Realiza o design dos componentes carregados de forma async.");
        out.println("  formOnLoadComponents(true);");
        out.println("//Executa o evento Ao Entrar caso definido.");
        out.println("  formOnLoadAction();");
        out.println("});");
        out.println("var DECIMAL_POINT = \"" + resources.getDecimalSymbols().getDecimalSeparator() + "\";");
        out.println("var GROUPING_POINT = \"" + resources.getDecimalSymbols().getGroupingSeparator() + "\";");
        out.println("var DATE_PATTERN = \"" + resources.getDatePattern() + "\";");
        out.println("var TIME_PATTERN = \"" + resources.getTimePattern() + "\";");
        out.println("var DATE_TIME_PATTERN = \"" + resources.getDateTimePattern() + "\";");
        
        // findRichText may build the elements of detail-panel forms as a side effect.
        out.println("var richTextFound = " + findRichText(elements) + ";");
        out.println("var mainform = window;");
        out.println("var mainframe = (opener != null) ? opener.mainframe : parent.mainframe;");
        out.println("var sysCode = \"" + sys.getCode() + "\";");
        out.println("var idForm = \"" + this.form.getCode() + "\";");
        out.println("var formGUID = \"" + this.form.getGuid() + "\";");
		out.println("var isPopup = " + isPopUp + ";");
        boolean dotnet = Functions.isDotNetPlatform();
        boolean tomcat7 = Functions.isTomcat7();
        out.println("var isDotNET = " + dotnet + ";");
        out.println("var isTomcat7 = " + tomcat7 + ";");
        out.println("var projectMode = \"" + htmli.getAccess().getValue() +"\";");
        
        // The externalAccess request attribute must be a Boolean when present; when absent, the
        // value is false.
        boolean externalAccess = request.getAttribute("externalAccess") != null ? ((Boolean)request.getAttribute("externalAccess")).booleanValue(): false;
        
        out.println("var e_access = "+ externalAccess +";");
        // Each system gets its own broadcast channel, named with its code in lowercase.
        out.println("const webrunBroadcast = new BroadcastChannel('webrun_channel_"+ sys.getCode().toLowerCase() +"');");
        out.println("webrunLoadOnmessage();");
        out.println("mainform.webrunBroadcast = webrunBroadcast;");
        out.println("var navigationFixed = "+ Boolean.valueOf(this.form.getProperty(ComponentProperty.FORMULARIO_BARRA_NAVEGACAO_FIXA, "false")) +";");
        boolean validateToken = Functions.isTokenByRequest(htmli);
        // Outside token-by-request mode, the client token is an empty string.
        out.println("var WEBRUN_CSRFTOKEN = \""+ ( validateToken ? request.getAttribute("WEBRUN-CSRFTOKEN") : "" ) +"\";"); 
        out.println("var isPrincipal = " + Boolean.toString(isPrincipal) + ";");
        // Only the main form preloads other forms. Every form with PRE_LOAD true that does not
        // open as a popup gets its open command queued with setTimeout 0, so it runs after the
        // current script finishes.
        if (isPrincipal) {
            //Se esta criando o principal, contem a tabela de Forms permitidos
            out.println("var principal = $mainform();");
            Map formList = sys.getForms();
            
            List<WFRForm> preLoadFormList = new ArrayList<WFRForm>();

            String formID;
            Iterator iterator = formList.keySet().iterator();
            while (iterator.hasNext()) {
                formID = (String) iterator.next();
                WFRForm wfrForm = (WFRForm) formList.get(formID);
                //Verifica se eh adicionado o form dentro da lista de pre load
                if(Boolean.parseBoolean(wfrForm.getProperty(ComponentProperty.PRE_LOAD))) {
                    //Forms que abrem como popup nao entram no preload
                    boolean isPopup = Boolean.parseBoolean(wfrForm.getProperty(ComponentProperty.POP_UP));
                    if(!isPopup) {
                        preLoadFormList.add(wfrForm);
                    }
                }
            }

            for(WFRForm wfrForms : preLoadFormList) {
                out.println("setTimeout(function() {");
                out.println(getFormOpenCommand(wfrForms, null));
                out.println("}, 0);");
            }
            
            preLoadFormList.clear();
        }

        out.println("var isLoginForm = " + isLoginForm + ";");
        // The main and login forms set the window title to the system description. Other popup
        // forms use their own description, and embedded forms leave the title unchanged.
        if (id.equals(sys.getProperty(ComponentProperty.CODIGO_FORM)) || (id.equals(sys.getProperty(ComponentProperty.FORMULARIO_DE_LOGIN)))) {
            out.println("var loginForm = true;");
            out.println("parent.changeTitle(\"" + sys.getDescription() + "\");");
        } else {
            if (isPopUp) {
                out.println("var loginForm = false;");
                out.println("parent.changeTitle(\"" + this.form.getDescription() + "\");");
            }
        }

        // When result_maker is present, it and result_component are passed to the top document.
        // result_component is parsed client-side as JSON.
        String resultMaker = request.getParameter("result_maker");
        if (resultMaker != null) {
            String resultComponent = request.getParameter("result_component");
            out.println("top.document.result_maker = '" + Functions.stringToJs(resultMaker) + "';");
            out.println("top.document.result_component = JSON.parse('" + Functions.stringToJs(resultComponent) + "');");
        }

        // The emitted unload handler keeps any earlier onunload and calls it first. It then
        // releases the client objects d.c_<code> for each element and for each element of a
        // detail-panel form, and flushes the alert controller.
        out.println("function defineOnUnload() {");
            out.println("  if (window.onunload) {");
            out.println("    window.formWindowOnUnload = window.onunload;");
            out.println("  }");
            out.println("  window.onunload = function(e) {");
            out.println("    if (window.formWindowOnUnload) {");
            out.println("      window.formWindowOnUnload(e);");
            out.println("    }");
            out.println("    formOnUnLoad(true);");
            for (Iterator i = getElements().iterator(); i.hasNext();) {
                HTMLElement el = (HTMLElement) i.next();
                String v = "d.c_" + el.getComponent().getCode();
                out.print("    if (");
                out.print(v);
                out.print(") ");
                out.print(v);
                out.println(" = null;");
                // isAssignableFrom is true only when HTMLDetailPanel is the same class as, or a
                // subclass of, the element's class. So, unlike instanceof, elements of a subclass
                // of HTMLDetailPanel do not match.
                if (el.getClass().isAssignableFrom(HTMLDetailPanel.class)
                        && ((HTMLDetailPanel) el).getCreationForm() != null) {
                    for (Iterator j = ((HTMLDetailPanel) el).getCreationForm().getElements().iterator(); j.hasNext();) {
                        HTMLElement subEl = (HTMLElement) j.next();
                        String subV = "d.c_" + subEl.getComponent().getCode();
                        out.print("    if (");
                        out.print(subV);
                        out.print(") ");
                        out.print(subV);
                        out.println(" = null;");
                    }
                }

            }
            out.println("    if (makercontroller) makercontroller = null;");
            out.println("    if (d.ac && d.ac.flush) {");
                out.println("      d.ac.flush();");
                out.println("      d.ac = null;");
            out.println("    }");

            out.println("    if (d.t) d.t = null;");
            out.println("    if (d.n) d.n = null;");
            out.println("    if (d.p) d.p = null;");

            out.println("    if (d) d = null;");
            out.println("    clearReferences(document);");
            out.println("    window.onunload = function(e) {return false;}");
        out.println("  }");
        out.println("}");
        // Any REQUER_AUTENTICACAO value other than "false", the empty string included, sets the
        // anonymousAuthentication flag to true.
        if (!sys.getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase("false")) {
            out.println("var anonymousAuthentication = true;");
        } else {
            out.println("var anonymousAuthentication = false;");
        }
        out.println("var loggedUserWithProfile = " + (htmli.getAcessUser() != WFRAccessUser.DEFAULT_USER) + ";");
        out.println("</script>");
        // Prints the client rule functions and data globals in a separate script block before the
        // form markup.
        prepareComponents();
        if (this.form.getProperty(ComponentProperty.IMAGEM).length() > 0 && !this.form.getProperty(ComponentProperty.IMAGEM).equals("0")) {
            // The braces in the image GUID are percent-encoded as %7b and %7d for the query
            // string.
            image = "openImageStreamFromGalery.do?sys=" + sys.getCode() + "&formID=" + this.form.getCodeStr() + "&guid=" + this.form.getProperty(ComponentProperty.IMAGEM).replace("{", "%7b").replace("}", "%7d");
        }
        // The form below posts into this hidden frame, so server responses run there without
        // reloading the page.
        out.println("<iframe class=\"d-none\" allowtransparency=\"true\" name=\"WFRFormComands\" src=\"nothing.html\" width=\"0\" height=\"0\"></iframe>");
        String formAttrs = "w-100 m-0 d-flex flex-fill";
        Boolean centered = Boolean.parseBoolean(this.form.getProperty(ComponentProperty.CENTRALIZADO));
        Boolean centeredVertical = Boolean.parseBoolean(this.form.getProperty(ComponentProperty.CENTRALIZADO_VERTICAL));
        if(centered) {
            formAttrs += " justify-content-center";
        }
        if(centeredVertical) {
            formAttrs += " align-items-center";
        }
        out.println("<form class=\"" + formAttrs.trim() + "\" name=\"WFRForm\" method=\"post\" action=\"form.do\" target=\"WFRFormComands\">");
        out.println("<input name=\"sys\" type=\"hidden\" value=\"" + sys.getCode() + "\">");
        out.println("<input name=\"formID\" type=\"hidden\" value=\"" + this.form.getCode() + "\">");
        out.println("<input name=\"action\" type=\"hidden\" value=\"form\">");
        out.println("<input name=\"param\" type=\"hidden\" value=\"post\">");
        out.println("<input name=\"WEBRUN-CSRFTOKEN\" type=\"hidden\" value=\""+ request.getAttribute("WEBRUN-CSRFTOKEN") +"\">");
        // The current row number, which lets a post return to the same record.
        out.println("<input name=\"goto\" type=\"hidden\" value=\"" + getRow() + "\">");
        out.println("<input name=\"invisibleFields\" type=\"hidden\" value=\"\">");
        out.println("<input name=\"storedProcedureName\" type=\"hidden\" value=\"\">");
        out.println("<input name=\"storedProcedureParams\" type=\"hidden\" value=\"\">");
        if(isResponsiveForm) {
            out.println("<div class=\"w-100 d-flex flex-column flex-fill\" id=\"lay\" style=\"width: " + this.form.getWidth() + "px; min-height: 100vh;\">");
        } else {
            out.println("<div class=\"d-flex flex-column flex-fill\" id=\"lay\" style=\"width: " + this.form.getWidth() + "px; min-height: 100vh;\">");
        }
        
        //CSS adicional do formulario, dentro da div lay
        String additionalCss = this.form.getProperty(ComponentProperty.CLASSE_CSS);
        if(additionalCss != null && additionalCss != "" && !additionalCss.isEmpty()) {
            out.println("<style type=\"text/css\">");
            out.println(additionalCss);
            out.println("</style>");
        }
        
        out.println("<script type=\"text/javascript\">");
        addFormLoadInformations();
        if (!isPopUp) {
            // Adiciona o proprio form a hierarquia
            out.println("if (isFormOpenInGroupBox()) {");
            out.println("  var parentGroupBox = getFormParentGroupBox();");
            out.println("  if (parentGroupBox) addFormToHierarchy(parentGroupBox.formID, idForm);");
            out.println("}");
        }
        // In permission-editing access, the permission editor is drawn. When this is also the main
        // form, it receives every form except those whose description contains
        // FORMULARIO_DO_SISTEMA and auto-deployed forms.
        if (access == AccessType.PERMISSION) {
            out.println("var pf = new HTMLPermissionForm('" + sys.getCode() + "', '" + this.form.getCodeStr() + "', '" + this.form.getWidth() + "', '" + this.form.getHeight() + "', '" + Functions.stringToJs(this.form.getDescription()) + "');");
			if(this.form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase("false"))
				out.println("pf.visibleNav = false;");

            if (isPrincipal) {
                Collection c = sys.getForms().values();
                JSONArray arr = new JSONArray();
                for (Iterator j = c.iterator(); j.hasNext();) {
                    WFRForm f = (WFRForm) j.next();
                    String desc = f.getDescription();
                    if (desc != null && desc.indexOf("FORMULARIO_DO_SISTEMA") < 0 && !f.getFormProperties().getBoolean("AUTODEPLOY_FORM")) {
                        JSONObject json = new JSONObject();
                        json.put("guid", f.getGuid());
                        json.put("name", desc);
                        arr.put(json);
                    }
                }
                out.println("pf.forms = " + arr.toString() + ";");
            }
            out.println("pf.design();");
        }
        //controller
        out.println("var d = document;");
        out.println("d.lay = d.getElementById('lay');");
        designJsMakerController();
        out.println("var messagesAsAlert = " + Functions.stringToBoolean(sys.getAdvancedProperty("MostrarMensagemComoAlert")) + ";");
        out.println("var securityVersion = \"" + sys.getSecurityVersion() + "\";");
        out.println("var webrunVersion = \"1.2.0.88 .NET\";");
        
        //Abre o escopo
        startScriptWebrunLoadComponents();
        if (showMenu) {
            // With a fixed navigation bar, a sticky div is added before the bar. Its background is
            // the form color, or else the body's computed color.
            if(Boolean.valueOf(this.form.getProperty(ComponentProperty.FORMULARIO_BARRA_NAVEGACAO_FIXA, "false"))) {
                out.println("d.formNavDiv = d.createElement(\"div\");");
                out.println("d.formNavDiv.className = \"sticky-top\";");
                if (this.form.getColor() != null && this.form.getColor().length() > 0) {
                    out.println("d.formNavDiv.style.backgroundColor = \"" + this.form.getColor() + "\";");
                } else {
                    out.println("d.formNavDiv.style.backgroundColor = window.getComputedStyle(d.body).backgroundColor;"); 
                }
                out.println("d.formNavDiv.style.zIndex = \"100002\";");
                out.println("d.lay.appendChild(d.formNavDiv);");
            }
            // Navigation must be drawn first, because designJsTabs links d.n to the tab and alert
            // controllers.
            designJsNavigation();
            designJsTabs();
            printNavigation();
        }
        if (access == AccessType.PERMISSION) {
            out.println("d.t.edit();");
        }

        finalScriptWebrunLoadComponents(); // Fecha o escopo
        designOnload();
        designFlashInteraction();
        out.println("addKeyEvent();");
        out.println("</script>");
        out.println("</div>");
        out.println("</form>");
        out.println("<div id=\"messageDIV\" style=\"position:absolute; left:0px; top:0px; width:150px; height:18px; z-index:1001; visibility: hidden;\"></div>");
        out.println("</body>");
        out.println("</html>");

    }
    
    private void designFlashInteraction() {
        out.println("function executeFromActionScript(ruleName, ruleParams, isServerRule) {");
        out.println("  if(isServerRule) {");
        out.println("    return executeSyncJavaRule(sysCode, idForm, ruleName, ruleParams);");
        out.println("  } else {");
        out.println("    return executeJSRuleNoField(sysCode, idForm, ruleName, ruleParams, true)");
        out.println("  }");
        out.println("}");
    }
    
    /**
     * Writable input kinds only: edits, combos, lookups, checkboxes, memos, radio groups and
     * detail panels, and never when read-only.
     */
    private boolean permit(HTMLElement el) throws Exception {
        return !el.isReadOnly() && (el instanceof HTMLEdit || el instanceof HTMLComboBox || el instanceof HTMLLookup || el instanceof HTMLCheckbox || el instanceof HTMLMemo || el instanceof HTMLRadioGroup || el instanceof HTMLDetailPanel);
    }

    /**
     * Creates the client alert and tab controllers, sizes them to the larger of the window's inner
     * height and the components' minimum area, applies the background, and links them to
     * navigation. Each sorted tab then becomes either the search tab or a normal tab, and each
     * element on a normal tab is drawn and registered for onload. At the end, the queued
     * maker-flow and container drawing functions run.
     */
    protected void designJsTabs() throws Exception {
        createElements();

        boolean hideTabButtons = form.getProperty(ComponentProperty.ABAS).equalsIgnoreCase("false");

        out.println("d.ac = new HTMLAlert();");
		if(form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase("false")){
			out.println("d.ac.hideImages = true;");
			out.println("d.ac.visible = false;");
		}
        out.println("d.ac.design(d.lay);");
        out.print("d.t = new HTMLTabController('" + form.getSystem().getCode() + "', " + form.getCode() + ", 0, 0, " + form.getComponentsMinAreaWidth() + ", " + Math.max(form.getWindowInnerHeight(), form.getComponentsMinAreaHeight()) + ", " + hideTabButtons + ");");
        if (hideTabButtons) {
            out.print("d.t.showTabButtons = false;");
        }
		if(form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase("false")){
			out.println("d.t.useReadOnlyDiv = false;");
        }
		if(form.getProperty(ComponentProperty.EDITAR_AO_DUPLO_CLICAR).equalsIgnoreCase("false")) {
			out.println("d.t.editWithDoubleClick = false;");
        }
        out.println("d.t.responsive = " + form.getProperty(ComponentProperty.RESPONSIVO).equalsIgnoreCase("true") + ";");
        out.println("d.t.horizontalCentered = " + Boolean.parseBoolean(form.getProperty(ComponentProperty.CENTRALIZADO)) + ";");
        out.println("d.t.verticalCentered = " + Boolean.parseBoolean(form.getProperty(ComponentProperty.CENTRALIZADO_VERTICAL)) + ";");

        if (image != null && image.length() > 0) {
            out.println("d.t.color = 'transparent';");
            
            // With a background image, the tab area is transparent. The image display defaults to
            // STRETCH unless EXIBICAO_IMAGEM_FUNDO names another type.
            ImageType imageType = ImageType.STRETCH;
            if (form.getProperty(ComponentProperty.EXIBICAO_IMAGEM_FUNDO).length() > 0) {
                imageType = ImageType.getByDescription(form.getProperty(ComponentProperty.EXIBICAO_IMAGEM_FUNDO));
            }
            out.println("d.t.setBackgroundImage(\""+ Encode.forJavaScript(image) +"\", \""+ imageType.getCssKey() +"\");");
        } else {
            if (form.getColor() != null) {
                out.println("d.t.color = '" + form.getColor() + "';");
            }
        }
        out.println("d.t.dependences = new Array();"); // para todos os componentes no lado cliente
        out.println("d.n.setTabController(d.t);");
        out.println("d.n.setAlertController(d.ac);");
        out.println("d.t.design(d.lay);");

        boolean navigate = canNavigate();
        for (WFRTab currentTab : form.getSortedtabs()) {
        	// The first "Ao Clicar Aba" action is attached to every tab, not to one tab in
        	// particular.
        	List action = this.action.getAction("Ao Clicar Aba");
        
            // The search tab is drawn only when tab buttons are shown, ABA_LOCALIZAR is not
            // "false", the form has SQL, and there is no "Ao Receber Dados" rule.
            if (currentTab.isSearchTab()) {
                if (navigate && hideTabButtons == false) {
                    if (!form.getProperty(ComponentProperty.ABA_LOCALIZAR).equalsIgnoreCase("false") && form.getSQL().trim().length() > 0) {
                        if (form.getActions("Ao Receber Dados") != null) {
                    		continue; //Nao monta a tab de localizar.	
                        }
                		out.print("d.p = new HTMLPage('" + sys.getCode() + "', '" + form.getCode() + "', 0, 0, 0, " + form.getWidth() + ", " + form.getHeight() + ", d.n, true);");
						String token = request.getAttribute("WEBRUN-CSRFTOKEN") != null ? request.getAttribute("WEBRUN-CSRFTOKEN").toString() : null;
                		// This is the body of a JavaScript string, and its quote breaks make
                		// this.sys, this.formID and formrow take their values in the browser. The
                		// CSRF token is appended only when the request carries one.
                		String requestTokenForm = "sys='+this.sys+'&action=form&param=goto&formID='+this.formID+'&align=-1&mode=&goto='+formrow+'&filter=&find=true&forceGetResponse=true";
						if(token != null && token.length() > 0) {
							requestTokenForm += "&WEBRUN-CSRFTOKEN=" + request.getAttribute("WEBRUN-CSRFTOKEN");
						}

                		requestTokenForm = "function() { d.n.normal(); eval(postURL('form.do', '"+ requestTokenForm +"'));}";
						
                        if (action != null && action.size() > 0) {
                        	out.println("d.t.addSearchTab('" + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_FIND)) + "', function() { d.p.load(); " + ((String) action.get(0)) + "}, "+ requestTokenForm +", null);");
						} else {
                			out.println("d.t.addSearchTab('" + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_FIND)) + "', d.p, "+ requestTokenForm +", null);");
						}
                        out.println("d.p.design(d.t.getDiv(), false);");
                        // ENTRAR_COMO_PESQUISA opens the search tab at once, but only when no
                        // filter came with the form.
                        if (form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase("true") && filter.size() == 0) {
                            //Entrar como pesquisa
                            out.println("d.t.lastCreatedTab.clickAction();");
                        }
                    }
                }
            } else {
                //Translation
                String tabTitle = Functions.translate(currentTab.getName(), this.form, sys.getApplicationResources());
                if (action != null && action.size() > 0) {
                	out.println("d.t.add('" + Functions.stringToJs(tabTitle) + "', function() { " + ((String) action.get(0)) + " });");
                } else {
                	out.println("d.t.add('" + Functions.stringToJs(tabTitle) + "');");
                }
                //Designs elements of the current tab
                List elements = tabs.get("WFRTabArea" + currentTab.hashCode());
                for (Object obj : elements) {
                	HTMLElement element = (HTMLElement) obj;
                    element.designJsComponent();
                    addOnLoad(element);
                }
            }
        }
        
        out.println("if (window.makerFlowComponentsDesign) {");
            out.println("  while (makerFlowComponentsDesign.length > 0) {");
                out.println("    makerFlowComponentsDesign.shift()();");
            out.println("  }");
        out.println("}");
        
        out.println("if (window.containerComponentsDesign) {");
            out.println("  while (containerComponentsDesign.length > 0) {");
                out.println("    containerComponentsDesign.shift()();");
            out.println("  }");
        out.println("}");
        out.println("defineComponentDependences();");
    }

    /**
     * Uses the form's current filter as text.
     */
    public String getFormOpenCommand() {
        return getFormOpenCommand(form, filter.toString());
    }

    public static String getFormOpenCommand(WFRForm form, String filter) {
        return getFormOpenCommand(form, filter, -1);
    }

    public static String getFormOpenCommand(WFRForm form, String filter, int align) {
        return getFormOpenCommand(form, filter, align, false);
    }

    public static String getFormOpenCommand(WFRForm form, String filter, int align, boolean onlyFunction) {
        return getFormOpenCommand(form, filter, align, onlyFunction, null);
    }

    /**
     * Builds the client openForm({...}) call, or only its property list when onlyFunction is true.
     * Web presentation turns the toolbar, menu, location, scrollbar and resize defaults on;
     * explicit MODAL, BARRA_DE_ROLAGEM, CENTRALIZADO, BOTAO_MAXIMIZAR, POP_UP and PRE_LOAD values
     * then override their flags. advancedProperties is inserted as raw script text.
     */
    public static String getFormOpenCommand(WFRForm form, String filter, int align, boolean onlyFunction, String advancedProperties) {
        boolean notWebPresentation = !form.getProperty(ComponentProperty.APRESENTACAO).equalsIgnoreCase(WEB_PRESENTATION);
        String target = "WebrunWindow";
        boolean flagToolbar = notWebPresentation == false;
        boolean flagMenu = flagToolbar;
        boolean flagStatus = true;
        boolean flagLocation = flagToolbar;
        boolean flagModal = false;
        if (form.getProperty(ComponentProperty.MODAL).length() > 0) {
            flagModal = form.getProperty(ComponentProperty.MODAL).equalsIgnoreCase("true");
        }
        boolean flagScrollbars = flagToolbar;
        if (form.getProperty(ComponentProperty.BARRA_DE_ROLAGEM).length() > 0) {
            flagScrollbars = form.getProperty(ComponentProperty.BARRA_DE_ROLAGEM).equalsIgnoreCase("true");
        }
        boolean flagCentralized = true;
        if (form.getProperty(ComponentProperty.CENTRALIZADO).length() > 0) {
            flagCentralized = form.getProperty(ComponentProperty.CENTRALIZADO).equalsIgnoreCase("true");
        }
        boolean flagResizable = flagToolbar;
        if (form.getProperty(ComponentProperty.BOTAO_MAXIMIZAR).length() > 0) {
            flagResizable = form.getProperty(ComponentProperty.BOTAO_MAXIMIZAR).equalsIgnoreCase("true");
        }
        boolean flagNewWindow = true;
        if (form.getProperty(ComponentProperty.POP_UP).length() > 0) {
            flagNewWindow = form.getProperty(ComponentProperty.POP_UP).equalsIgnoreCase("true");
        }
        boolean preLoad = false;
        if (form.getProperty(ComponentProperty.PRE_LOAD).length() > 0) {
            preLoad = form.getProperty(ComponentProperty.PRE_LOAD).equalsIgnoreCase("true");
        }
        boolean isResponsiveForm = "true".equalsIgnoreCase(form.getProperty(ComponentProperty.RESPONSIVO));

        WFRSystem sys = form.getSystem();
        StringBuffer exec = new StringBuffer();
        
        boolean hasNavigation = false;
        if (form.getProperty(ComponentProperty.NAVEGACAO).length() > 0) {
            hasNavigation = Functions.stringToBoolean(form.getProperty(ComponentProperty.NAVEGACAO));
        }
        boolean hasTabs = false;
        if (form.getProperty(ComponentProperty.ABAS).length() > 0) {
            hasTabs = Functions.stringToBoolean(form.getProperty(ComponentProperty.ABAS));
        }
        
        if(!onlyFunction) {
            exec.append("openForm({");
        }

        exec.append("sys: '" + sys.getCode() + "', ");
        exec.append("form: '" + form.getCodeStr() + "', ");
        exec.append("width: " + form.getWidth() + ", ");
        exec.append("height: " + form.getWindowHeight() + ", ");
        exec.append("innerHeight: " + form.getWindowInnerHeight() + ", ");
        exec.append("centralized: " + flagCentralized + ", ");
        exec.append("posX: " + form.getX() + ", ");
        exec.append("posY: " + form.getY() + ", ");
        exec.append("newWindow: " + flagNewWindow + ", ");
        exec.append("returnWindow: " + true + ", ");
        exec.append("toolbar: " + flagToolbar + ", ");
        exec.append("status: " + flagStatus + ", ");
        exec.append("menubar: " + flagMenu + ", ");
        exec.append("scrollbars: " + flagScrollbars + ", ");
        exec.append("resizable: " + flagResizable + ", ");
        exec.append("location: " + flagLocation + ", ");
        exec.append("mode: " + align + ", ");
        exec.append("modal: " + flagModal + ", ");
        exec.append("preLoad: " + preLoad + ", ");
        exec.append("hasNavigation: " + hasNavigation + ", ");
        exec.append("hasTabs: " + hasTabs + ", ");
        exec.append("responsive: ").append(isResponsiveForm).append(", ");
        if (advancedProperties != null && !advancedProperties.isEmpty()) {
            exec.append("advancedProps: ").append(advancedProperties).append(", ");
        }

        try {
            // After URL encoding, these replacements turn "+" into "%20" and restore "!", "(", ")"
            // and "~". For example, "A (b)" becomes "A%20(b)". If encoding fails, the raw
            // description is used.
            String description = URLEncoder.encode(form.getDescription().toString(), "UTF-8")
                    .replaceAll("\\+", "%20")
                    .replaceAll("\\%21", "!")
                    .replaceAll("\\%28", "(")
                    .replaceAll("\\%29", ")")
                    .replaceAll("\\%7E", "~");
            exec.append("description: '" + description + "', ");
        } catch (Exception ex) {
            exec.append("description: '" + form.getDescription() + "', ");
        }

        if (filter != null && filter.length() > 0) {
            exec.append("filter: processFilter('" + Functions.stringToJs(filter) + "'), ");
        }
        // The window name joins "WebrunWindow", the system code and the form code; for example,
        // system "ABC" and form 5 give "WebrunWindowABC5". That gives each form its own reusable
        // window.
        exec.append("target: '" + target + sys.getCode() + form.getCode() + "'");

        if(!onlyFunction) {
            exec.append("});");
        }
        return exec.toString();
    }

    public void designExecuteRule(String ruleName) throws Exception {
        designExecuteRule(ruleName, "", "");
    }

    /**
     * Parameter forms: name='text' passes a literal, name={Component} passes the code of a
     * component that has no database field, and name=FIELD passes the first component bound to
     * that field. They are tried in that order, because the looser patterns also match the
     * stricter forms.
     */
    private static final Pattern literalPattern = Pattern.compile("^.+='(.*)'$");
    private static final Pattern fieldPattern = Pattern.compile("^.+=(.*)$");
    private static final Pattern fieldNoDBAwarePattern = Pattern.compile("^.+=\\{(.+)\\}$");

    /**
     * Writes the client body for one form event. Only actions with code 12 are handled. An action
     * runs client-side when its Destino parameter is "1", or, when Destino is empty, when the rule
     * manager says the rule is JavaScript; it then prints an executeJSRule call between init and
     * end. Otherwise only init and end are printed. For example, parameters "a='x'" and
     * "b={Edit1}" give ['x', 57] when Edit1 has code 57. An event with no actions prints only init
     * and end.
     */
    public void designExecuteRule(String ruleName, String init, String end) throws Exception {
        List<WFRAction> ruleList = form.getActions(ruleName);
        if (ruleList != null) {
            for (WFRAction action : ruleList) {
                if (action.getCode() == 12) {
                    String calledRuleName = action.getParam("Nome");
                    boolean js = true;

                    String executionField = action.getParam("Destino");
                    if (executionField != null && executionField.length() > 0) {
                        js = executionField.equals("1");
                    } else {
                        js = form.getRuleJSManager().isJSRule(calledRuleName);
                    }

                    if (js) {
                        // Each entry of the Entrada parameter becomes one item of the client
                        // argument array, in order.
                        List params = Functions.stringToList(action.getParam("Entrada"), "\n", ";");
                        StringBuilder ruleExec = new StringBuilder();
                        ruleExec.append("[");

                        for (Iterator k = params.iterator(); k.hasNext();) {
                            String entrada = (String) k.next();
                            Matcher mtch = literalPattern.matcher(entrada);
                            if (mtch.find()) {
                                ruleExec.append("'").append(Functions.stringToJs(mtch.group(1))).append("'");
                            } else {
                                mtch = fieldNoDBAwarePattern.matcher(entrada);
                                if (mtch.find()) {//parametro nao relacionado ao database
                                    String fieldName = mtch.group(1);
                                    WFRComponent wfrComponent = form.getComponentByName(fieldName);
                                    if (wfrComponent != null) {
                                        ruleExec.append(wfrComponent.getCode());
                                    } else {
                                        ruleExec.append("null");
                                    }
                                } else {
                                    mtch = fieldPattern.matcher(entrada);
                                    if (mtch.find()) {
                                        String field = mtch.group(1);
                                        if (field.length() > 0) {
                                            WFRComponent wfrComponent = null;
                                            List fieldComponents = form.getComponentsByField2(field);
                                            if (fieldComponents != null && fieldComponents.isEmpty() == false && fieldComponents.get(0) != null) {
                                                wfrComponent = (WFRComponent)fieldComponents.get(0);
                                                ruleExec.append(wfrComponent.getCode());
                                            } else {
                                                ruleExec.append("null");
                                            }
                                        } else {
                                            ruleExec.append("null");
                                        }
                                    }
                                }
                            }
                            if (k.hasNext()) {
                                ruleExec.append(", ");
                            }
                        }
                        ruleExec.append("]");

                        // The rule name is passed through reduceVariable, and the page's own
                        // arguments are forwarded to the rule.
                        out.println(init + "executeJSRule('" + sys.getCode() + "', '" + form.getCode() + "', '" + RulesFunctions.reduceVariable(calledRuleName, false) + "', " + ruleExec + ", true, arguments);" + end);
                    } else {
                        out.println(init + end);
                    }
                }
            }
        } else {
            out.println(init + end);
        }
    }

    /**
     * Prints the six before and after event functions, formOnNavigate with the JavaScript "Ao
     * Navegar" actions, and the globals the client reads about the current row: keys, row number,
     * data, filter, edit and insert.
     */
    public void prepareComponents() throws Exception {
        createElements();

        out.println("<script type=\"text/javascript\">");
        beforeUpdateClientMethod();
        beforeInsertClientMethod();
        beforeDeleteClientMethod();

        afterUpdateClientMethod();
        afterInsertClientMethod();
        afterDeleteClientMethod();

        out.println("function formOnNavigate() {");
        List actions = action.getAction("Ao Navegar", WFRAvailableRuleType.JS);
        for (Iterator j = actions.iterator(); j.hasNext();) {
            out.println("  " + j.next() + ";");
        }
        out.println("}");
        out.println("var pkeys = '" + Functions.stringToJs(primaryKeys()) + "';");
        out.println("var formrow = " + getRow() + ";");
        out.println("var hasdata = " + data.hasData(rs) + ";");
        out.println("var filter = " + filterMode + ";");
        out.println("var edit = " + data.isInEdit(rs) + ";");
        out.println("var insert = " + data.isInInsert(rs) + ";");
        if (action.getAction("Ao Pressionar Tecla", WFRAvailableRuleType.JS).size() > 0) {
            // A key handler is installed only when the form defines JavaScript "Ao Pressionar
            // Tecla" actions, and it returns the rule's result.
            designExecuteRule("Ao Pressionar Tecla", "window.onkeyprezz = function() { return ", " };");
        }
        out.println("</script>");
    }

    /**
     * formAfterDelete and the two other after-functions below are called from the script innerHTML
     * writes after a post, a cancel or a delete.
     */
    public void afterDeleteClientMethod() throws Exception {
        out.println("function formAfterDelete() {");
        //Obtem as regras do banco de acordo com o comando
        designExecuteRule("Depois de Deletar");
        out.println("}");
    }

    public void afterInsertClientMethod() throws Exception {
        out.println("function formAfterInsert() {");
        designExecuteRule("Depois de Inserir");
        out.println("}");
    }

    public void afterUpdateClientMethod() throws Exception {
        out.println("function formAfterUpdate() {");
        designExecuteRule("Depois de Gravar");
        out.println("}");
    }

    /**
     * The three before-functions wrap the rules that run before a delete, an insert or a save.
     */
    public void beforeDeleteClientMethod() throws Exception {
        out.println("function formBeforeDelete() {");
        designExecuteRule("Antes de Deletar");
        out.println("}");
    }

    public void beforeInsertClientMethod() throws Exception {
        out.println("function formBeforeInsert() {");
        designExecuteRule("Antes de Inserir");
        out.println("}");
    }

    public void beforeUpdateClientMethod() throws Exception {
        out.println("function formBeforeUpdate() {");
        designExecuteRule("Antes de Gravar");
        out.println("}");
    }

    /**
     * Holds component type characters; getType returns a char, so the list must contain Character
     * values to match.
     */
    public void setAllowedComponets(List list) {
        allowedComponents = list;
    }

    /**
     * Components limited to managers or root managers are left out for other users. All other
     * components pass when no type list is set, or when their type is in the list.
     */
    private boolean isAllowedComponent(WFRComponent com) {
    	if(com.onlyRootManager() && !htmli.isRootManager()) {
    		return false;
    	} else if(com.onlyManager() && !htmli.isManager()) {
    		return false;
    	} else {
            return allowedComponents == null || allowedComponents.contains(com.getType());
        }
    }

    public void setAllowedField(List list) {
        allowedFields = list;
    }

    /**
     * With a field list set, a component passes only if it is database-aware and every one of its
     * fields is in the list.
     */
    private boolean isAllowedField(WFRComponent com) {
        if (allowedFields == null) {
            return true;
        } else {
            String[] fields = com.getFields();
            boolean ok = com.isDBAware();
            for (int f = 0; f < fields.length; f++) {
                ok = ok && allowedFields.contains(fields[f]);
            }
            return ok;
        }
    }

    //Cria os componentes do formulario
    public void createElements() throws Exception {
        // Builds the elements once. Later calls only rebind each element to the current rs, so to
        // rebuild, set elements to null first. A component is skipped when its type or fields are
        // not allowed, when it belongs to another form, or when the factory returns null.
        if (elements == null) {
            orderTabElements = new ArrayList<Integer>();
            edtelements = new ArrayList<HTMLElement>();
            tabs = new HashMap<String, List<HTMLElement>>();
            elements = new ArrayList<HTMLElement>();
            
            //Carrega os controles do site
            List usetabs = form.getSortedtabs();
            
            HTMLElement el;
            elemsByCom = new HashMap<WFRComponent, HTMLElement>();
            elemsByName = new HashMap<String, HTMLElement>();
            
            for (int t = 0; t < usetabs.size(); t++) {
                WFRTab tab = (WFRTab) usetabs.get(t);
                List elems = tab.getComponents();
                List tabComponents = new ArrayList();
                tabs.put("WFRTabArea" + tab.hashCode(), tabComponents);
                for (Iterator it = elems.iterator(); it.hasNext();) {
                    WFRComponent wfrComponent = (WFRComponent) it.next();
                    // The form check compares references, so components that the tabs list from
                    // other forms are skipped.
                    if (isAllowedComponent(wfrComponent) && isAllowedField(wfrComponent) && wfrComponent.getForm() == this.form) {
                        el = HTMLElementFactory.getInstance(htmli, data, wfrComponent, sys, rs, out);
                        if (el != null) {
                            if(el instanceof HTMLDetailPanel) {
                                // lastTab is static per thread, so it holds the translated name of the
                                // last tab of this request that contained a detail panel, across all
                                // form instances.
                                lastTab.set(Functions.translate(tab.getName(), this.form, sys.getApplicationResources()));
                            }
                            elemsByName.put(wfrComponent.getName(), el);
                            elemsByCom.put(wfrComponent, el);
                            el.setOffSetTop(top);
                            el.setOffSetLeft(left);
                            el.setParentForm(this);
                            el.setHttpServletRequest(request);
                            el.setHttpServletResponse(response);
                            elements.add(el);
                            tabComponents.add(el);
                            // permit already excludes read-only elements.
                            if (permit(el) && !el.isReadOnly()) {
                                edtelements.add(el);
                            }
                        }
                    }
                }
            }

            // The sort reorders elements itself. After this, getElements() returns the sorted
            // order, while each tab's list keeps the order in which the components were added.
            Collections.sort(elements);
            for (HTMLElement e : elements) {
                    orderTabElements.add(e.getComponent().getCode());
            }
        } else {
            //Se o elemento jah existe
            for (HTMLElement hel : elements) {
                hel.setResultSet(rs);
            }
        }
    }
    
    /**
     * Only when the system has callOnClickOnFormEnter set, this queues a client onclick for
     * combos, lookups and checkboxes that have "Ao Clicar" events and were not removed by
     * group-box security. Detail panels pass the elements of their forms through the same checks.
     */
    protected void addOnLoad(HTMLElement element) throws Exception {
        if ((this.sys.getAdvancedProperties()).callOnClickOnFormEnter) {
            if ((element instanceof HTMLComboBox) || (element instanceof HTMLLookup) || (element instanceof HTMLCheckbox)) {
                if (!element.securityPermissionRemoveInvisibleFields()) { // Para nao chama-lo caso o componente seja removido pelo security do GROUPBOX.
                    List e = new ArrayList();
                    element.processEvents("Ao Clicar", e);
                    if (e != null && !e.isEmpty()) {
                        String comCode = element.getComponent().getCodeStr();
                        this.onLoad.add("if (d.c_" + comCode + ".onclick) d.c_" + comCode + ".onclick()");
                    }
                }
            } else if (element instanceof HTMLDetailPanel) {
                HTMLForm formPanel = ((HTMLDetailPanel) element).getCreationForm();
                if (formPanel != null) {
                    List list = formPanel.getElements();
                    for (int e = 0; e < list.size(); e++) {
                        HTMLElement el = (HTMLElement) list.get(e);
                        addOnLoad(el);
                    }
                }
            }
        }
    }

    public void designTabComponents() throws Exception {
        //Se tiver usando componente aba
        createElements();
    }

    /**
     * Runs a server rule with form data filled from the current row, writing its output to the
     * page. Errors are formatted into the output instead of being thrown.
     */
    public void executeRule(String rule) throws Exception {
        try {
            WFRFormData rdata = new WFRFormData((WFRResultSet) rs, request, form, data, out);
            rdata.fill(getResultSet(), false, true);
            htmli.executeRule(form, rule, rdata, new InnerPrintWriter(out), request, response);
        } catch (Exception e) {
            Functions.formatFinalException(e, new InnerPrintWriter(out), response, resources, form, sys.getApplicationResources());
        }

    }

    /**
     * Writes formOnLoadAction and the other client load and unload functions. setTagScript(false)
     * while inside formOnLoadAction lets the server rules executed here print plain statements
     * into that function. The system "Ao Entrar" rules run only on the first load of the main
     * form; the form's "Ao Entrar" and "Ao Navegar" rules run on every page build.
     */
    public void designOnload() throws Exception {
        boolean isPopUp = true; // Por default todo formulario eh um popup
        if (this.form.getProperty(ComponentProperty.POP_UP).length() > 0)
            isPopUp = this.form.getProperty(ComponentProperty.POP_UP).equalsIgnoreCase("true");

        out.println("function formOnLoadAction() {");
        htmli.setTagScript(false);
        
        //Ativa a biblioteca de tooltip
        out.println("  bootstrapInitTooltip('[data-toggle=\"tooltip\"]');");
        
        out.println("  controller.sortOrderTab();");
        String mode = request.getParameter("mode");
        // The mode parameter selects the start state: 1 inserts, 2 edits, 99 opens the design
        // action, and an absent mode does nothing. A value that is not a number makes parseInt
        // throw.
        switch (Integer.parseInt((mode == null) ? "0" : mode)) {
            case 1:
                out.println("  d.n.insert();");
                out.println("  d.ac.showFilter(" + filterMode + ");");
                break;
            case 2:
                out.println("  d.n.edit();");
                out.println("  d.ac.showFilter(" + filterMode + ");");
                break;
            case 99:
                out.println("  d.n.actDesign();");
                break;
        }

        if (isPrincipal && getWFRForm().isSystemMainForm() && Boolean.valueOf(request.getParameter("firstLoad"))) {
            HTMLAction a = new HTMLAction(data, sys, sys, null, null);
            List actions = a.getAction("Ao Entrar", WFRAvailableRuleType.JS);
            if (!actions.isEmpty()) {
                for (Iterator j = actions.iterator(); j.hasNext();) {
                    out.println("  " + j.next() + ";");
                }
            }
        }
        List actions = action.getAction("Ao Entrar", WFRAvailableRuleType.JS);

        if (!actions.isEmpty()) {
            for (Iterator j = actions.iterator(); j.hasNext();) {
                out.println("  " + j.next() + ";");
            }
        }
        if (getWFRForm().isSystemMainForm() && Boolean.valueOf(request.getParameter("firstLoad"))) {
            // The server-side system "Ao Entrar" rule runs only when this form's code equals the
            // system's CODIGO_FORM.
            int code = Integer.parseInt(sys.getProperty(ComponentProperty.CODIGO_FORM));
            if (getWFRForm().getCode() == code) {
                htmli.executeRule(sys, "Ao Entrar", new WFRFormData(), new InnerPrintWriter(out), request, response);
            }
        }
        executeRule("Ao Entrar");
        executeRule("Ao Navegar");

        if (htmli.isDevelopmentMode()) {
            out.println("  loadTimeText = '" + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_LOAD_TIME)) + ": ' + (new Date().getTime() - pfstart) + 'ms'; ");
            out.println("  parent.document.title += ' [' + loadTimeText + ']'; ");
        }
        out.println("}");

        //Vai mostrar todos errors gerados durante o processamento do form
        List errors = new ArrayList();
        // Collects the errors of the form, of every subform, and of the built elements, so
        // showErrors reports all of them.
        errors.addAll(form.getErrors());

		//Qdo eh include tem a lista de subforms.
        for (int i = 0; i < form.getSubForms().size(); i++) {
            errors.addAll(form.getSubForms().get(i).getErrors());
        }

        for (int e = 0; e < elements.size(); e++) {
            errors.addAll(elements.get(e).getErrors());
        }

        out.println("function showErrors() {");
        for (Iterator i = errors.iterator(); i.hasNext();) {
            Object error = i.next();
            if (error instanceof HTMLError) {
                out.println("  " + Functions.getInteractionErrorMessage((HTMLError) error, resources, false));
            } else {
                out.println("  " + Functions.getInteractionErrorMessage(error.toString()));
            }
        }
        out.println("}");

        out.println("function formOnLoadComponents (load) {");
        out.println("  if (load) onloadWebrunComponents();");
        out.println("}");

        out.println("function formOnLoad(load) {");
        // The error panel opens at load only when errors were collected.
        if (errors.size() > 0) {
            out.println(" d.ac.showError(true);");
        }
        for (Iterator i = onLoad.iterator(); i.hasNext();) {
            out.println("  " + i.next() + ";");
        }
		out.println("  controller.onFormLoadAction();");
        out.println("  formOnNavigate();");
        out.println("  if (d.hasRuleErrors) d.hasRuleErrors = false;");
        out.println("  if (d.n.editCancel) d.n.editCancel = false;");
        //Esconde a DIV de loading da pagina
        out.println("  var preloaderElement = d.getElementById(\"loading\");");
        out.println("  if (preloaderElement) preloaderElement.style.display = \"none\";");
        out.println("}");
        
        out.println("function formOnUnLoad(load) {");
        out.println("  EventCache.flush();");
        out.println("  controller.flush();");
        out.println("  if (mainform.isPrincipal) closeFormHierarchy(mainSystemFrame.formId);");
        out.println("}");
        
        out.println("function formOnUnLoadAction() {");
        if (!isPopUp) {
            out.println("  if (isFormOpenInGroupBox()) {");
            out.println("    try {");
            out.println("      closeFloatingFormChilds(idForm);");
            out.println("      removeFormFromHierarchy(idForm);");
            out.println("    } catch (e) { }");
            out.println("  }");
            out.println();
        }
        //controller
        out.println("  var d = document;");

        // "Ao Sair" actions are read with rule type 1, and the default type is restored afterwards
        // so later getAction calls are not affected.
        action.setExecuteRuleType(1);
        actions = action.getAction("Ao Sair");
        if (!actions.isEmpty()) {
            for (Iterator j = actions.iterator(); j.hasNext();) {
                out.println("  " + j.next() + ";");
            }
        }
        action.setExecuteRuleTypeAsDefault();

        if (isPrincipal && getWFRForm().isSystemMainForm() && Boolean.valueOf(request.getParameter("firstLoad"))) {
            HTMLAction a = new HTMLAction(data, sys, sys, null, null);
            a.setExecuteRuleType(1);
            actions = a.getAction("Ao Sair");
            // The system's exit actions are skipped for a user whose code is -1.
            if (!actions.isEmpty() && data.getUser().getCode() != -1) {
                for (Iterator j = actions.iterator(); j.hasNext();) {
                    out.println("  " + j.next() + ";");
                }
            }
            a.setExecuteRuleTypeAsDefault();
        }
        htmli.setTagScript(true);
        out.println("}");
    }

    /**
     * Draws every element in a flat order, for forms that are not split into tabs. Onload clicks
     * are queued only for elements not removed by security.
     */
    public void designJsComponents() throws Exception {
        createElements();
        for (int i = 0; i < elements.size(); i++) {
        	HTMLElement elem = elements.get(i);
            elem.designJsComponent();
            if (!elem.securityPermissionRemoveInvisibleFields()) { 
                addOnLoad(elem);
            }
        }
    }

    /**
     * Same as the version above, but also adds each element that was not removed to the client
     * array named in ref.
     */
    public void designJsComponents(String ref) throws Exception {
        //Array passado como parametro em ref
        createElements();
        for (int i = 0; i < elements.size(); i++) {
            HTMLElement elem = elements.get(i);
            elem.designJsComponent();
            if (!elem.securityPermissionRemoveInvisibleFields()) { // Para nao chama-lo caso o componente seja removido pelo security do GROUPBOX.
                out.println(ref + ".add(d.c_" + elem.getComponent().getCode() + ");");
                addOnLoad(elem);
            }
        }
    }

    /**
     * Passes onlyDate on to each element's drawing.
     */
    public void designJsComponents(String ref, boolean onlyDate) throws Exception {
        //Array passado como parametro em ref
        createElements();
        for (int i = 0; i < elements.size(); i++) {
            HTMLElement elem = elements.get(i);
            elem.designJsComponent(onlyDate);
            if (!elem.securityPermissionRemoveInvisibleFields()) { // Para nao chama-lo caso o componente seja removido pelo security do GROUPBOX.
                out.println(ref + ".add(d.c_" + elem.getComponent().getCode() + ");");
                addOnLoad(elem);
            }
        }
    }

    /**
     * Browse mode requires at least one of the alter or include images.
     */
    private boolean editable() {
        return form.getIMGAlter() || form.getIMGInclude();
    }

    private boolean canNavigate() {
        return true;
    }

    private WFRAccessPermission getPerm(String code) throws Exception {
        return getFormPermission();
    }

    /**
     * Permission-editing access always shows the item. Otherwise the form-level permission must be
     * visible, writable and enabled; the perm argument does not change which permission is read.
     */
    public boolean getShowPerm(String perm) throws Exception {
        if (htmli.getAccess() == AccessType.PERMISSION) {
            return true;
        } else {
            WFRAccessPermission permission = getPerm(perm);
            return permission.getVisible() && !permission.getReadOnly() && permission.getEnabled();
        }
    }

    private WFRAccessPermission getFormPermission() throws Exception {
    	return sys.getAccess().getFormPermission(htmli.getAcessUser(), form.getCodeStr());
    }

    /**
     * Creates the client navigation bar. setMainImages receives 13 flags, each 1 or -1, in this
     * order: include, alter, first, previous, next, last, delete, update, log, default values,
     * print, help, exit.
     */
    protected void designJsNavigation() throws Exception {
        out.println("d.n = new HTMLNavigationForm('" + sys.getCode() + "', " + form.getCode() + ", 2, 3);");
        out.println("d.n.developmentMode = " + (access == AccessType.DEVELOPMENT) + ";");
        out.println("d.n.isEditable = " + sys.isEditable() + ";");
        out.println("d.n.isModal = " + form.getProperty(ComponentProperty.MODAL).equalsIgnoreCase("true") + ";");
        out.println("d.n.responsive = " + ("true".equalsIgnoreCase(form.getProperty(ComponentProperty.RESPONSIVO))) + ";");
        if (form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase("false")) {
            out.println("d.n.hideButtons = true;");
			out.println("d.n.visible = false;");
        }
        out.println("d.n.design(d.lay);");

        out.print("d.n.setMainImages(");
        // Include, alter and delete need both the user's right and the form's image, unless access
        // is PERMISSION.
        out.print(((getFormPermission().getInclude() && form.getIMGInclude()) || htmli.getAccess() == AccessType.PERMISSION) ? 1 : -1);
        out.print(", ");
        out.print(((getFormPermission().getReadOnly() == false && form.getIMGAlter()) || htmli.getAccess() == AccessType.PERMISSION) ? 1 : -1);
        out.print(", ");
        out.print(form.getIMGFirst() ? 1 : -1);
        out.print(", ");
        out.print(form.getIMGPrevious() ? 1 : -1);
        out.print(", ");
        out.print(form.getIMGNext() ? 1 : -1);
        out.print(", ");
        // The last button is hidden when the form enters as a search, unless the
        // ForcarUltimoRegistro property is set.
        out.print((form.getIMGLast() && ((!form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase("true")) || Functions.stringToBoolean(sys.getAdvancedProperty("ForcarUltimoRegistro")))) ? 1 : -1);
        out.print(", ");
        out.print(((getFormPermission().getDelete() && form.getIMGDelete()) || htmli.getAccess() == AccessType.PERMISSION) ? 1 : -1);
        out.print(", ");
        out.print(form.getIMGUpdate() ? 1 : -1);
        out.print(", ");
        // The log button needs a manager, an existing log table and the form's log image.
        out.print(((htmli.isManager() && sys.getAccess().hasLogTable() && form.getIMGLog())) ? 1 : -1);
        out.print(", ");
        out.print(form.getIMGDefaultValues() ? 1 : -1);
        out.print(", ");
        out.print((form.getIMGPrint() && (form.getReportCode() > 0)) ? 1 : -1);
        out.print(", ");
        out.print(form.getIMGHelp() ? 1 : -1);
        out.print(", ");
        out.print(form.getIMGExit() ? 1 : -1);
        out.println(");");

        // When the form names a report that exists, its id and name go to the navigation bar.
        if (form.getReportCode() > 0) {
            WFRReport report = sys.getReport(String.valueOf(form.getReportCode()), data.connection());
            if (report != null) {
                out.println("d.n.reportCode = '" + report.getID() + "';");
                out.println("d.n.reportDescription = '" + report.getName() + "';");
            }
        }
        out.print("d.n.setEditImages(");
        out.print(form.getIMGSave() ? 1 : -1);
        out.print(", ");
        out.print(form.getIMGCancel() ? 1 : -1);
        out.println(");");

        out.print("d.n.setIncludeImages(");
        out.print(form.getIMGSave() ? 1 : -1);
        out.print(", ");
        out.print(form.getIMGCancel() ? 1 : -1);
        out.print(", ");
        out.print(form.getIMGSaveMore() ? 1 : -1);
        out.println(");");

    }

    protected void designJsMakerController() throws Exception {
        out.println("var makercontroller = new HTMLMakerController('" + sys.getCode() + "', " + form.getCode() + ");");
    }

    public void setHTMLInterface(HTMLInterface htmli) {
        this.htmli = htmli;
    }

    public HTMLInterface getHTMLInterface() {
        return htmli;
    }

    public void setAccess(AccessType access) throws Exception {
        this.access = access;
    }

    public AccessType getAccess() {
        return access;
    }

    public HTMLElement getElementByCom(WFRComponent com) throws Exception {
        createElements();
        return elemsByCom.get(com);
    }

    /**
     * Unlike designOnload, this leaves out subform errors and sees only elements already built.
     */
    public List<Object> getErrors() {
        //Vai mostrar todos errors gerados durante o processamento do form
        List vec = new ArrayList();
        vec.addAll(form.getErrors());

        if (elements != null) {
            for (int e = 0; e < elements.size(); e++) {
                vec.addAll(elements.get(e).getErrors());
            }
        }
        return vec;
    }

    public boolean isFilterMode() {
        return filterMode;
    }

    public void setFilterMode(boolean filterMode) {
        this.filterMode = filterMode;
    }

    public void setBrowseMode(boolean browseMode) {
        this.browseMode = browseMode;
    }

    /**
     * Joins the current row's primary key values with commas; for example, keys 7 and 2 give
     * "7,2". A null or unreadable key adds an empty string, so a null second key gives "7,". With
     * no data, or during an insert, the result is empty.
     */
    private String primaryKeys() throws Exception {
        List pkeys = form.getPrimaryKeys();
        String joinedKeys = "";

        if (data.hasData(rs) && !data.isInInsert(rs)) {
            for (int j = 0; j < pkeys.size(); j++) {
                if (joinedKeys.length() > 0) {
                    joinedKeys += ",";
                }
                String pkey = "";
                try {
                    if (rs.getString(((WFRMetaData) pkeys.get(j)).getField()) != null) {
                        pkey = rs.getString(((WFRMetaData) pkeys.get(j)).getField());
                    }
                } catch (Exception e) {
                }
                joinedKeys += pkey;
            }
        }
        return joinedKeys;
    }

    public void innerHTML(String event) throws Exception {
        innerHTML(event, 0);
    }

    /**
     * Writes the script for a partial refresh after an event. Each element is redrawn against rs,
     * and errors are collected. For "post", the after-save calls are emitted, end() runs, and the
     * elements are drawn again. Then one try block emits the after-cancel or after-delete calls,
     * sets the navigation state for the event, runs formOnLoad and the "Ao Navegar" rule, updates
     * the row and keys, and reports errors. A trailing comment gives the elapsed milliseconds.
     */
    public void innerHTML(String event, final int responseFormat) throws Exception {
        long t0 = System.currentTimeMillis();
        createElements();
        List formElements = getElements();
        List errors = new ArrayList();

        out.println("hasdata = " + data.hasData(rs) + ";");
        List dps = new ArrayList();

        //PRE
        for (Iterator i = formElements.iterator(); i.hasNext();) {
            long t0k = System.currentTimeMillis();
            HTMLElement el = (HTMLElement) i.next();
            el.setHttpServletRequest(request);
            el.setHttpServletResponse(response);
            el.setResultSet(rs);
            el.innerHTML(new WFRPrintWriter(out), event);
            // Detail panels are remembered for these events so their own after-handlers can be
            // called below.
            if ((event.equalsIgnoreCase("postcancel") || event.equalsIgnoreCase("post") || event.equalsIgnoreCase("delete")) && (el instanceof HTMLDetailPanel)) {
                dps.add(el);
            }
            if (developmentMode) {
                out.println("d.c_" + el.getComponent().getCode() + ".refreshTime = " + (System.currentTimeMillis() - t0k));
            }
        }

        for (Iterator i = formElements.iterator(); i.hasNext();) {
            HTMLElement el = (HTMLElement) i.next();
            errors.addAll(el.getErrors());
        }

        if (event.equalsIgnoreCase("post")) {
            // The was* flags are used because postUpdates has already cleared includeMode, so they
            // still tell whether this post was an update or an insert.
            if (wasEditMode) {
                out.println("formAfterUpdate();");
                for (Iterator dpi = dps.iterator(); dpi.hasNext();) {
                    HTMLElement delem = (HTMLElement) dpi.next();
                    out.println("try { if(d.c_" + delem.getComponent().getCode() + ".afterUpdate){d.c_" + delem.getComponent().getCode() + ".afterUpdate();}} catch(e){ handleException(e); };");
                }
            }
            if (wasIncludeMode) {
                out.println("try { formAfterInsert(); } catch(e) { handleException(e); }");
                for (Iterator dpi = dps.iterator(); dpi.hasNext();) {
                    HTMLElement delem = (HTMLElement) dpi.next();
                    out.println("try { if(d.c_" + delem.getComponent().getCode() + ".afterInsert){d.c_" + delem.getComponent().getCode() + ".afterInsert();}} catch(e){ handleException(e); };");
                }
            }

            // end() can refresh the row or open a new insert row, so the second drawing pass shows
            // the state after the save. Elements of type 'W' are not drawn again.
            end();
            for (Iterator i = formElements.iterator(); i.hasNext();) {
                HTMLElement el = (HTMLElement) i.next();
                if (el.getComponent().getType() != 'W') {
                    long t0k = System.currentTimeMillis();
                    el.setHttpServletRequest(request);
                    el.setHttpServletResponse(response);
                    el.setResultSet(rs);
                    el.innerHTML(new WFRPrintWriter(out), event);
                    if (developmentMode) {
                        out.println("d.c_" + el.getComponent().getCode() + ".refreshTime = " + (System.currentTimeMillis() - t0k));
                    }
                }
            }
        }

        out.println("try {");
        if (event.equalsIgnoreCase("postcancel")) {
            if (wasEditMode) {
                out.println("formAfterUpdate();");
                for (Iterator dpi = dps.iterator(); dpi.hasNext();) {
                    HTMLElement delem = (HTMLElement) dpi.next();
                    out.println("try { if(d.c_" + delem.getComponent().getCode() + ".afterUpdate){d.c_" + delem.getComponent().getCode() + ".afterUpdate();}} catch(e){ handleException(e); };");
                }
            }
            if (wasIncludeMode) {
                out.println("try { formAfterInsert(); } catch(e) { handleException(e); }");
                for (Iterator dpi = dps.iterator(); dpi.hasNext();) {
                    HTMLElement delem = (HTMLElement) dpi.next();
                    out.println("try { if(d.c_" + delem.getComponent().getCode() + ".afterInsert){d.c_" + delem.getComponent().getCode() + ".afterInsert();}} catch(e){ handleException(e); };");
                }
            }
        }

        if (event.equalsIgnoreCase("delete")) {
            out.println("try { formAfterDelete(); } catch(e) { handleException(e); }");
            for (Iterator dpi = dps.iterator(); dpi.hasNext();) {
                HTMLElement delem = (HTMLElement) dpi.next();
                out.println("try { if(d.c_" + delem.getComponent().getCode() + ".afterDelete){d.c_" + delem.getComponent().getCode() + ".afterDelete();}} catch(e){ handleException(e); };");
            }
        }

        if (event.equalsIgnoreCase("include")) {
            out.println("d.n.insert();");
            out.println("if (d.n.focusXY) {");
            out.println("  controller.focusXY(d.n.mX, d.n.mY, d.n.findPosY);");
            out.println("  d.n.focusXY = false;");
            out.println("} else {");
            out.println("  controller.focusFirst();");
            out.println("}");
        } else if (event.equalsIgnoreCase("cancel")) {
            out.println("d.n.normal();");
        } else if (event.equalsIgnoreCase("postcancel")) {
            out.println("d.n.normal();");
        } else if (event.equalsIgnoreCase("edit")) {
            out.println("d.n.edit();");
            out.println("if (d.n.focusXY) {");
            out.println("  controller.focusXY(d.n.mX, d.n.mY, d.n.findPosY);");
            out.println("  d.n.focusXY = false;");
            out.println("}");
        } else if (event.equalsIgnoreCase("post")) {
            // includeMode is true here only when end() opened a new insert row after the save.
            if (includeMode) {
                out.println("d.n.insert();");
            }
        }
        out.println("edit = " + data.isInEdit(rs) + ";");
        out.println("insert = " + data.isInInsert(rs) + ";");

        out.println("formOnLoad(false);");
        executeRule("Ao Navegar");
        printNavigation();
        out.println("formrow = " + getRow() + ";");
        out.println("pkeys = '" + Functions.stringToJs(primaryKeys()) + "';");
        for (Iterator i = errors.iterator(); i.hasNext();) {
            Object error = i.next();
            if (error instanceof HTMLError) {
                out.println("  " + Functions.getInteractionErrorMessage((HTMLError) error, resources, false));
            } else {
                out.println("  " + Functions.getInteractionErrorMessage(error.toString()));
            }
        }

        out.println("d.n.checkForPostActions();");
        out.println("} catch(e) { handleException(e) }");

        out.println("//T: " + (System.currentTimeMillis() - t0));
    }

    /**
     * Enables the first, previous, next and last buttons from the cursor position. Delete and
     * default values are enabled only when rs has data.
     */
    public void printNavigation() throws Exception {
        WFRNavigation nav = new WFRNavigation(rs, data);

        out.println("if (d.n.btFirst) d.n.btFirst.setEnabled(" + nav.hasFirst() + ");");
        out.println("if (d.n.btPrevious) d.n.btPrevious.setEnabled(" + nav.hasPrev() + ");");
        out.println("if (d.n.btNext) d.n.btNext.setEnabled(" + nav.hasNext() + ");");
        out.println("if (d.n.btLast) d.n.btLast.setEnabled(" + nav.hasLast() + ");");
        out.println("if (d.n.btDelete) d.n.btDelete.setEnabled(" + data.hasData(rs) + ");");
        out.println("if (d.n.btDefaultValues) d.n.btDefaultValues.setEnabled(" + data.hasData(rs) + ");");
        out.println("d.ac.showFilter(" + filterMode + ");");
    }

    /**
     * Opens the client function that design() fills with the navigation and component drawing
     * code.
     */
    public void startScriptWebrunLoadComponents() throws Exception {
        out.println("function onloadWebrunComponents () {");
    }

    public void finalScriptWebrunLoadComponents() throws Exception {
        // Fecha o escopo
        out.println("}");
    }

    public long getLoadTime() {
        return loadTime;
    }

    /**
     * Returns the name last stored by createElements on this thread, or null if none has been
     * stored yet.
     */
    public static String getNameLastTab () {
        return lastTab.get();
    }
    protected String getComponentTabName() {
        return componentTabName;
    }

    protected void setComponentTabName(String componentTabName) {
        this.componentTabName = componentTabName;
    }
}
