/*
 * Writes client-side JavaScript that creates, fills and refreshes a tree control for a form
 * component, using rows from the component's SQL query. Top-level rows come from a null parent
 * field or from the configured parameters, and each row's key field becomes the parent-field
 * filter for the query that finds its children. designJsInit, innerHTML and filter emit setup or
 * clean calls on the control and then build nodes through loadTreeView or buildSimpleTreeView. The
 * node builders either write the whole tree now through insertNodes, or write only the current
 * level through insertSingleNode, adding a loading placeholder under nodes that have children.
 * When a levels list is configured, building is handed to level elements linked back to this tree,
 * and every query resolves its SQL parameters from the current record rs and the request.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Resources;
import wfr.util.Settings;

public class HTMLTreeview extends HTMLElement {
	private static final long serialVersionUID = -1539993806327604851L;
	
    protected boolean autoCollapse = false;
    /**
     * Code lists for the four expand and collapse events, handled in processEvents().
     */
    protected List<String> onBeforeOpenList = new ArrayList<String>();
    protected List<String> onAfterOpenList = new ArrayList<String>();
    protected List<String> onBeforeCloseList = new ArrayList<String>();
    protected List<String> onAfterCloseList = new ArrayList<String>();
    
    /**
     * True when the tree's rows depend on other values: PARAMETROS is set, the SQL holds
     * parameters, or the SQL matches PreparedSQL.COMPONENT_PATTERN. It is computed once in the
     * constructor, and innerHTML uses it to decide whether a refresh reloads the nodes.
     */
    protected boolean hasDependence;

    public HTMLTreeview(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
        super(htmli, data, sys, component, rs, out);

        hasDependence = component.getProperty(ComponentProperty.PARAMETROS).length() > 0;
        if (!hasDependence) {
            String sql = component.getProperty(ComponentProperty.SQL);
            hasDependence = WFRData.getParams(sql).size() > 0;
            // A component reference in the SQL also counts as a dependence, even when getParams
            // finds no parameters.
            if (!hasDependence && PreparedSQL.COMPONENT_PATTERN.matcher(sql).find()) {
                hasDependence = true;
            }
        }
    }

    @Override
    public void designJsInit(String eventName) throws Exception {
        out.println("d.c_" + component.getCode() + ".border = " + component.getPropertyAsBool(ComponentProperty.BORDA) + ";");

        if (htmli.getAccess() == AccessType.PERMISSION) {
            out.println("d.c_" + component.getCode() + ".permissionDescription = '" + Functions.stringToJs(component.getDescription()) + "';");
        }

        super.designJsInit(eventName);

        out.println("d.c_" + component.getCode() + ".show();");
        out.println("d.c_" + component.getCode() + ".useAutoCollapse(" + component.getPropertyAsBool(ComponentProperty.AUTO_EXPANDIR) + ");");
        out.println("d.c_" + component.getCode() + ".setCaptionBgColor('" + WFRAppearance.getColor(component.getProperty(ComponentProperty.COR_ELEMENTO_ATIVO)) + "');");

        // The node-building script is written after the show, auto-collapse and color lines, so it
        // runs against the configured control.
        loadTreeView();
    }
    
    @Override
    public void innerHTML(WFRPrintWriter pw, String jsEvent) throws Exception {
    	// && binds tighter than ||, so nodes are reloaded when hasDependence is set or jsEvent is
    	// "" or "refresh", but never for "edit". For example, hasDependence false with jsEvent
    	// null writes nothing. Output goes to the out field, and clean() runs first so the reload
    	// does not append to old nodes.
    	if ((hasDependence || jsEvent != null && (jsEvent.equals("") || jsEvent.equals("refresh"))) && !"edit".equals(jsEvent)) {
    		out.println("d.c_" + component.getCode() + ".clean();");
    		out.println("d.c_" + component.getCode() + ".setCaptionBgColor('" + WFRAppearance.getColor(component.getProperty(ComponentProperty.COR_ELEMENTO_ATIVO)) + "');");
    		loadTreeView();
    	}
    }

    /**
     * Rebuilds the tree from rows whose list field matches filterValue. A null or empty value
     * leaves parameters null, so getResultsetFiltered falls back to the normal top-level query.
     */
    public void filter(String filterValue) throws Exception {
        out.println("d.c_" + component.getCode() + ".clean();");
        out.println("d.c_" + component.getCode() + ".setCaptionBgColor('" + WFRAppearance.getColor(component.getProperty(ComponentProperty.COR_ELEMENTO_ATIVO)) + "');");

        Criteria parameters = null;
        if (filterValue != null && filterValue.length() > 0) {
            String propertyParams = component.getProperty(ComponentProperty.PARAMETROS);
            if (propertyParams.length() > 0) {
                // No parent-field condition is added in either branch, so matching rows from any
                // depth are listed at the top level.
                parameters = new Criteria(propertyParams, rs, data, request);
            }
            else {
            	parameters = new Criteria();
            }
            parameters.addItem(component.getProperty(ComponentProperty.CAMPO_LISTA), filterValue, 2);
        }
        buildSimpleTreeView(parameters);
    }

    @Override
    public int getWidth() {
        return component.getWidth();
    }

    @Override
    protected void setZIndexJS() {
        // Treeview não possui frente/trás
    }

    /**
     * A non-empty NIVEIS value (';'-separated level names) replaces the single-query build
     * entirely.
     */
    protected void loadTreeView() throws Exception {
        String componentLevelsName = component.getProperty(ComponentProperty.NIVEIS);
        if (componentLevelsName != null && !componentLevelsName.isEmpty()) {
            handleComponentsLevels(componentLevelsName);
        }
        else {
        	buildSimpleTreeView(null);
        }
    }
    
    /**
     * Writes the treeView, rootTreeView and nodeCurrent JS variables that insertSingleNode and
     * insertNodes refer to, so those methods need this preamble first. parameters goes to
     * getResultsetFiltered as its key: a Criteria is used as given, and null gives the top-level
     * query.
     */
    public void buildSimpleTreeView(Criteria parameters) throws Exception {
        ResultSet cursor = getResultsetFiltered(component, parameters);
        String componentField = component.getProperty(ComponentProperty.CAMPO_CHAVE);
        String componentListField = component.getProperty(ComponentProperty.CAMPO_LISTA);
        // Cria e adiciona os items raizes a arvore
        out.println("var treeView = d.c_" + component.getCode() + ";");

        out.println("var rootTreeView = treeView.getRoot();");
        out.println("var nodeCurrent;");

        // Deferred loading writes only this cursor's rows, each with a placeholder when it has
        // children. Otherwise insertNodes walks the whole tree now, numbering nodes from 0 under
        // the root (parent index -1).
        if (component.getPropertyAsBool(ComponentProperty.CARGA_POSTERGADA)) {
            while (cursor.next()) {
                insertSingleNode(cursor, component.getProperty(ComponentProperty.CAMPO_CHAVE), component.getProperty(ComponentProperty.CAMPO_LISTA));
            }
        }
        else {
            insertNodes(component, cursor, componentField, componentListField, 0, -1);
        }

        // This cursor is closed here, while insertNodes closes only the child result sets it opens
        // itself.
        DBConnection.close(cursor);
    }

    /**
     * Null becomes an empty string; any other value is trimmed and passed through
     * Functions.stringToJs before being placed inside single quotes.
     */
    private String toJavascript(String value) {
        return value == null ? "" : Functions.stringToJs(value.trim());
    }

    /**
     * Método que insere um único nó na árvore
     */
    public void insertSingleNode(ResultSet rs, String componentField, String componentListField) throws Exception {
        // Appends one node under rootTreeView through the shared nodeCurrent variable. An extra
        // child query runs for each row only to learn whether that row has children.
        String componentListText = toJavascript(rs.getString(componentListField));
        String componentKeyText = toJavascript(rs.getString(componentField));

        out.println("nodeCurrent = treeView.addChild(rootTreeView, '" + componentListText + "');");
        out.println("var nodeData = {'chave' : '" + componentKeyText + "', 'nome' : '" + componentListText + "'};");
        out.println("treeView.setElementDBInfo(nodeCurrent,nodeData);");

        // Verifica se há filhos 
        ResultSet nodeResultSet = getResultsetFiltered(component, rs.getObject(componentField));
        // Only the first child row is fetched, and that result set is closed at once.
        boolean hasChildren = nodeResultSet.next();
        DBConnection.close(nodeResultSet);

        int tipoNo = 2;
        String picturePath = null;

        // tipoNo defaults to 2. If the query has a NODE_TYPE column, its value is used as is
        // (getInt returns 0 for SQL NULL). If reading the column throws, as it does when the
        // column is missing, the node becomes type 1 only when it has children; for example, no
        // NODE_TYPE column and one child row gives 1.
        try {
            tipoNo = rs.getInt("NODE_TYPE");
        }
        catch (Exception e) {
            if (hasChildren) tipoNo = 1;
        }
        // A non-empty NODE_GALERY_IMAGE value becomes a gallery URL with the system code, the form
        // code and the URL-encoded value as guid, followed by '.gif'. A missing column is ignored.
        try {
            picturePath = rs.getString("NODE_GALERY_IMAGE");
            if (picturePath != null && picturePath.length() > 0) {
                picturePath = "openImageStreamFromGalery.do?sys=" + sys.getCode() + "&formID=" + component.getForm().getCodeStr() + "&guid=" + URLEncoder.encode(picturePath, Settings.CHARSET) + ".gif";
            }
        }
        catch (Exception e) {
            // Nao possui Galeria
        }

        // When CAMPO_ICONE is configured and its value is non-empty, it overrides the gallery
        // image. A value wrapped in braces becomes the same gallery URL, and any other value is
        // escaped and used directly as the icon path.
        if (component.getProperty(ComponentProperty.CAMPO_ICONE).length() > 0) {
            String img = rs.getString(component.getProperty(ComponentProperty.CAMPO_ICONE));
            if (img != null && img.length() > 0) {
                if (img.startsWith("{") && img.endsWith("}")) { // GUID
                    picturePath = "openImageStreamFromGalery.do?sys=" + sys.getCode() + "&formID=" + component.getForm().getCodeStr() + "&guid=" + URLEncoder.encode(img, Settings.CHARSET) + ".gif";
                }
                else {
                    picturePath = Functions.stringToJs(img);
                }
            }
        }

        // Nó com filhos: adiciona um filho provisório de carregamento
        if (tipoNo == 1 && hasChildren) {
            // Only type 1 nodes that have children get the placeholder child and start closed; a
            // type 2 node shows no children here.
            out.println("var nodeLoading = treeView.addChild(nodeCurrent, '" + Resources.getInstance(request).getString(ExceptionMessage.LABEL_LOADING) + "...');");
            out.println("treeView.setIcon(nodeLoading , 'loading');");
            out.println("nodeCurrent.close();");
        }

        if (picturePath != null) {
            out.println("treeView.setIcon(nodeCurrent , '" + picturePath + "');");
        }

        // Deferred nodes register load and after-close actions instead of the before-open and
        // after-close events that insertNodes attaches. The click, double-click, after-open and
        // before-close handlers are the same in both paths.
        out.println("treeView.addLoadActionEvent(nodeCurrent)");
        out.println("treeView.addAfterCloseActionEvent(nodeCurrent)");
        out.println("treeView.setOnClickEvt(nodeCurrent);");
        out.println("treeView.setOnDblClickEvt(nodeCurrent);");
        out.println("treeView.setOnAfterOpenEvt(nodeCurrent);");
        out.println("treeView.setOnBeforeCloseEvt(nodeCurrent);");

    }

    /**
     * Método que insere todos os nós na árvore
     */
    public int insertNodes(WFRComponent component, ResultSet rs, String componentField, String componentListField, int n, int parentIndex) throws SQLException, Exception {
        // Writes one node from the current row of rs, then recurses into that row's children and
        // then into the next sibling, returning the first unused index. The node's JS variable is
        // node<n>, added under rootTreeView when parentIndex is -1 and under node<parentIndex>
        // otherwise. Example: roots A (with child A1) and B give A=node0, A1=node1 and B=node4,
        // and the call returns 6; indices stay unique but leave gaps.
        if (rs.next()) {
            String picturePath = null;
            int tipoNo = 2;
            try {
                tipoNo = rs.getInt("NODE_TYPE"); // Type
            }
            catch (Exception e) {
                // Nao possui Tipo
            }
            // Icon selection follows the same gallery and CAMPO_ICONE rules as insertSingleNode.
            try {
                picturePath = rs.getString("NODE_GALERY_IMAGE");
                if (picturePath != null && picturePath.length() > 0) {
                    picturePath = "openImageStreamFromGalery.do?sys=" + sys.getCode() + "&formID=" + component.getForm().getCodeStr() + "&guid=" + URLEncoder.encode(picturePath, Settings.CHARSET) + ".gif";
                }
            }
            catch (Exception e) {
            }

            if (component.getProperty(ComponentProperty.CAMPO_ICONE).length() > 0) {
                String img = rs.getString(component.getProperty(ComponentProperty.CAMPO_ICONE));
                if (img != null && img.length() > 0) {
                    if (img.startsWith("{") && img.endsWith("}")) { // GUID
                        picturePath = "openImageStreamFromGalery.do?sys=" + sys.getCode() + "&formID=" + component.getForm().getCodeStr() + "&guid=" + URLEncoder.encode(img, Settings.CHARSET) + ".gif";
                    }
                    else {
                        picturePath = Functions.stringToJs(img);
                    }
                }
            }

            if (parentIndex == -1) {
                out.println("var node" + n + " = treeView.addChild(rootTreeView, '" + toJavascript(rs.getString(componentListField)) + "');");
            }
            else {
                out.println("var node" + n + " = treeView.addChild(node" + parentIndex + ", '" + toJavascript(rs.getString(componentListField)) + "');");
            }

            String componentListText = toJavascript(rs.getString(componentListField));
            String componentKeyText = toJavascript(rs.getString(componentField));

            // nodeData carries the key and list text that setElementDBInfo attaches to the client
            // node.
            out.println("var nodeData = {'chave' : '" + componentKeyText + "', 'nome' : '" + componentListText + "'};");
            if (picturePath != null)
                out.println("treeView.setIcon(node" + n + " , '" + picturePath + "');");
            out.println("treeView.setElementDBInfo(node" + n + ",nodeData);");

            out.println("treeView.setOnClickEvt(node" + n + ");");
            out.println("treeView.setOnDblClickEvt(node" + n + ");");
            out.println("treeView.setOnBeforeOpenEvt(node" + n + ");");
            out.println("treeView.setOnAfterOpenEvt(node" + n + ");");
            out.println("treeView.setOnBeforeCloseEvt(node" + n + ");");
            out.println("treeView.setOnAfterCloseEvt(node" + n + ");");

            // Filhos do nó atual, depois os irmãos seguintes
            ResultSet rs2 = getResultsetFiltered(component, rs.getObject(componentField));
            // Children are the rows whose parent field equals this row's key. They are numbered
            // from n+1 with this node as parent, and their result set is closed once the subtree
            // is written.
            n = insertNodes(component, rs2, componentField, componentListField, n + 1, n);
            DBConnection.close(rs2);

            // Siblings continue on the same rs with the next free index and the same parent. The
            // recursion ends when rs has no more rows, returning n unchanged.
            n = insertNodes(component, rs, componentField, componentListField, n + 1, parentIndex);
        }
        return n;
    }

    /**
     * Runs the component SQL with parameters resolved from rs and the request, without any parent
     * or criteria filter.
     */
    public ResultSet getResultset() throws Exception {
        PreparedSQL preparedSql = data.parseParams(component.getProperty(ComponentProperty.SQL), rs, request);
        return data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)).getResultSet(preparedSql);
    }

    /**
     * Chooses the criteria from key: a Criteria is used as given, null means the top level, and
     * any other value filters children by the parent field. The parent field name is swapped for
     * its real field when the SQL metadata contains it, and conditions are joined with AND.
     */
    public ResultSet getResultsetFiltered(WFRComponent component, Object key) throws Exception {
        PreparedSQL preparedSql = data.parseParams(component.getProperty(ComponentProperty.SQL), rs, request);
        String propertyParams = component.getProperty(ComponentProperty.PARAMETROS);
        Criteria parameters = null;
        if (key instanceof Criteria) {
            parameters = (Criteria)key;
        }
        else if (key == null) {
            // When PARAMETROS is configured, it alone defines the top level and no null-parent
            // condition is added.
            if (propertyParams.length() > 0) {
                parameters = new Criteria(propertyParams, rs, data, request);
            }
            else {
	           	// Without PARAMETROS, the top level is every row whose parent field is null.
	           	parameters = new Criteria();

            	if (component.containsSQLMetaData(component.getProperty(ComponentProperty.CAMPO_PAI))) {
            		parameters.addItem(component.getSQLMetaData(component.getProperty(ComponentProperty.CAMPO_PAI)).getRealField(), null);
            	}
	            else {
	            	parameters.addItem(component.getProperty(ComponentProperty.CAMPO_PAI), null);
	            }
            }
        }
        else {
        	parameters = new Criteria();

        	if (component.containsSQLMetaData(component.getProperty(ComponentProperty.CAMPO_PAI))) {
        		parameters.addItem(component.getSQLMetaData(component.getProperty(ComponentProperty.CAMPO_PAI)).getRealField(), key);
        	}
            else {
            	parameters.addItem(component.getProperty(ComponentProperty.CAMPO_PAI), key);
            }

        }
        
        return data.search(rs, preparedSql, parameters, "AND", false, null, 1, data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)), request);
    }

    /**
     * Works like the null-key case but resolves the SQL and PARAMETROS from currentRS instead of
     * the tree's own record. With no PARAMETROS the criteria stay null, so no condition is added.
     */
    public ResultSet getResultsetFilteredByResultSet(WFRComponent component, ResultSet currentRS) throws Exception {
        PreparedSQL preparedSql = data.parseParams(component.getProperty(ComponentProperty.SQL), currentRS, request);
        String propertyParams = component.getProperty(ComponentProperty.PARAMETROS);
        Criteria parameters = null;
        if (propertyParams.length() > 0) {
            parameters = new Criteria(propertyParams, currentRS, data, request);
        }
        return data.search(currentRS, preparedSql, parameters, "AND", false, null, 1, data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)), request);
    }

    @Override
    public void processEvents() throws Exception {
        super.processEvents();
        
        // Each list goes through processEvents under its designer label and then through doJsEvent
        // under the matching client event name, paired by position: before-open, after-open,
        // before-close, after-close.
        processEvents("Antes de Expandir", onBeforeOpenList);
        processEvents("Depois de Expandir", onAfterOpenList);
        processEvents("Antes de Contrair", onBeforeCloseList);
        processEvents("Depois de Contrair", onAfterCloseList);
        
        doJsEvent("onbeforeopen", onBeforeOpenList);
        doJsEvent("onafteropen", onAfterOpenList);
        doJsEvent("onbeforeclose", onBeforeCloseList);
        doJsEvent("onafterclose", onAfterCloseList);
    }

    public void handleComponentsLevels(String componentLevelsNames) throws Exception {
        if (componentLevelsNames == null || componentLevelsNames == "") return;

        // Each name must be a component on this tree's form, which is found through the system by
        // the form GUID. HTMLElementFactory must return an HTMLTreeViewLevel for each component,
        // or the cast fails.
        String[] listComponentLevelsName = componentLevelsNames.split(";");

        WFRForm currentForm = sys.getFormByGuid(component.getForm().getGuid());
        ArrayList<WFRComponent> componentLevelsList = new ArrayList<WFRComponent>();
        ArrayList<HTMLElement> levelsList = new ArrayList<HTMLElement>();

        // Every level is linked back to this tree before any is built. The first level then
        // receives the full component list and builds from there, so the list must yield at least
        // one name.
        for (int i = 0; i < listComponentLevelsName.length; i++) {
            WFRComponent currentComponent = currentForm.getComponentByName(listComponentLevelsName[i]);
            HTMLTreeViewLevel currentLevel = (HTMLTreeViewLevel) HTMLElementFactory.getInstance(htmli, data, currentComponent, sys, rs, out);

            currentLevel.setTree(this);
            levelsList.add(currentLevel);
            componentLevelsList.add(currentComponent);
        }

        ((HTMLTreeViewLevel) levelsList.get(0)).designLevel(componentLevelsList);
    }
}
