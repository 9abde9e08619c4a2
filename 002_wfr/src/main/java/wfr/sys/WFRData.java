package wfr.sys;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import wfr.com.ActionType;
import wfr.com.ComponentInterface;
import wfr.com.WFRAccessPermission;
import wfr.com.WFRAccessUser;
import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFREFile;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.database.CachedResultSet;
import wfr.database.DBConnection;
import wfr.database.DBMetadata;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRException;
import wfr.rules.Variant;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.ArrayListCI;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.TableNameParser;

/**
 * The mode and refresh constants used unqualified below (INCLUDE_MODE, EDIT_MODE, BROWSE_MODE,
 * REFRESH_CACHED) are inherited from ResultSetModes, since no field here declares them.
 */
public class WFRData implements ResultSetModes, Serializable {

	/**
	 * Text that cancels a write when a before-write rule returns it in doUpdate, doInclude or
	 * doDelete; as a column name in execTriggerBefore's result row it makes that method return
	 * false.
	 */
	private static final String CANCELPOST = "CANCELPOST";
	private static final long serialVersionUID = 2071112251852839067L;
	/**
	 * Criteria item type codes read by the switch in doOperator; each picks an SQL operator,
	 * optional case folding and '%' wrapping, and whether string values are parsed as dates (the
	 * _DATE codes) or numbers (the _NUMERIC_NEW codes) before binding. SEARCH_TYPE_EQUAL_NUMERIC
	 * and SEARCH_TYPE_EQUAL_OLD_NUMERIC share one case.
	 */
	public final static int SEARCH_TYPE_EQUAL_BOOLEAN = 28;
	public final static int SEARCH_TYPE_DIFFERENT_DATE = 27;
	public final static int SEARCH_TYPE_DIFFERENT_NUMERIC_NEW = 26;
	public final static int SEARCH_TYPE_DIFFERENT = 25;
	public final static int SEARCH_TYPE_NOT_LIKE_PRE = 24;
	public final static int SEARCH_TYPE_NOT_LIKE_POS = 23;
	public final static int SEARCH_TYPE_NOT_LIKE_FULL = 22;
	public final static int SEARCH_TYPE_LOWER_THAN_NUMERIC_NEW = 21;
	public final static int SEARCH_TYPE_GREATER_THAN_NUMERIC_NEW = 20;
	public final static int SEARCH_TYPE_LOWER_NUMERIC_NEW = 19;
	public final static int SEARCH_TYPE_GREATER_NUMERIC_NEW = 18;
	public final static int SEARCH_TYPE_EQUAL_NUMERIC_NEW = 17;
	public final static int SEARCH_TYPE_EQUAL_OLD_NUMERIC = 16;
	public final static int SEARCH_TYPE_EQUAL_NUMERIC = 15;
	public final static int SEARCH_TYPE_LOWER_OR_EQUAL_DATE = 14;
	public final static int SEARCH_TYPE_GREATER_OR_EQUAL_DATE = 13;
	public final static int SEARCH_TYPE_LOWER_DATE = 12;
	public final static int SEARCH_TYPE_GREATER_DATE = 11;
	public final static int SEARCH_TYPE_EQUAL_DATE = 10;
	public final static int SEARCH_TYPE_LOWER_OR_EQUAL = 9;
	public final static int SEARCH_TYPE_GREATER_OR_EQUAL = 8;
	public final static int SEARCH_TYPE_LOWER = 7;
	public final static int SEARCH_TYPE_GREATER = 6;
	public final static int SEARCH_TYPE_EQUAL_CASE_SENSITIVE = 5;
	public final static int SEARCH_TYPE_LIKE_PRE = 4;
	public final static int SEARCH_TYPE_LIKE_POS = 3;
	public final static int SEARCH_TYPE_LIKE_FULL = 2;
	public final static int SEARCH_TYPE_EQUAL_CASE_INSENSITIVE = 1;
	/**
	 * Walk state for the JSON criteria tree: the index of the next field name to take from the
	 * constraint list, the root's main operator, whether no condition has been emitted yet, and
	 * the last combined NOT operator. The advanced search resets all four before and after each
	 * walk, because getWhereJsonCondition reads and changes them across its recursive calls.
	 */
	private int GLOBAL_INDEX = 0;
	private String MAIN_CRITERIA = "";
	private boolean FIRST = true;
	private String NOT_OPERATOR = "";
	private static Logger logger;
    private DBConnection db;
    private WFRSystem sys;
    private WFRAccessUser user;
    private boolean isClosing = false;
    /**
     * Open form result sets, keyed by the form code string passed in; closeFormResultSet also
     * tries the form GUID as a key.
     */
    private Map rsf; 
    /**
     * SQL text per form code, saved from a CachedResultSet by setResultSetSQLInCached;
     * getFormResultSet(WFRForm, ...) prefers it over the form's own SQL.
     */
    private Map crs; 
    /**
     * Reverse index from each registered ResultSet to its properties, shared by the form and
     * component maps; the mode checks (isInInsert, isInEdit, isBrowse) and getResultSetProperties
     * read it.
     */
    private Map rsr; 
    /**
     * Open component result sets keyed by component code.
     */
    private Map rso;
    private BinaryData bd;
    private BinaryData nbd;
    /**
     * Per-form field values keyed "field@formCode", plus entries keyed by component code that
     * closeFormResultSet removes.
     */
    private HashMap<String, Object> cache;
    private HTMLInterface htmlInterface;
    private WFREFile file;
    
    /**
     * Name of the data connection given to a constructor; stays empty when the constructor takes
     * none.
     */
    private String dataConnection = "";

    
    
    public WFRSystem getSystem() {
    	return sys;
    }
    
    /**
     * Every constructor builds empty registries and the two binary buffers, obtains a connection
     * from the system and then asks it to create its sub-connections; this one opens it with
     * explicit credentials on the named data connection and passes itself to the connection.
     */
    public WFRData(WFRSystem sys, HTMLInterface htmlInterface, String dbUser, String dbPassword, String dataConnection) throws Exception {
    	this.rsf = new TreeMap(); 
    	this.crs = new TreeMap(); 
    	this.rsr = new HashMap(); 
    	this.rso = new TreeMap();
    	this.bd = new BinaryData();
    	this.nbd = new BinaryData();
    	this.sys = sys;
    	this.htmlInterface = htmlInterface;
    	this.dataConnection = dataConnection;
    	db = sys.getNewDBConnection(dbUser, dbPassword, dataConnection, this);
    	this.cache = new HashMap();
    	db.createSubconnections(sys);
	
    }

    public WFRData(WFRSystem sys, HTMLInterface htmlInterface, String dbUser, String dbPassword) throws Exception {
			this.rsf = new TreeMap(); 
			this.crs = new TreeMap(); 
			this.rsr = new HashMap(); 
			this.rso = new TreeMap();
			this.bd = new BinaryData();
			this.nbd = new BinaryData();
			this.sys = sys;
			this.htmlInterface = htmlInterface;
			// Same setup with credentials but no data-connection name, so dataConnection keeps its
			// empty default.
			db = sys.getNewDBConnection(dbUser, dbPassword);
			this.cache = new HashMap();
			db.createSubconnections(sys);
		
    }

    public WFRData(WFRSystem sys, HTMLInterface htmlInterface, String dataConnection) throws Exception 
    {
			this.rsf = new TreeMap(); 
			this.crs = new TreeMap(); 
			this.rsr = new HashMap(); 
			this.rso = new TreeMap();
			this.bd = new BinaryData();
			this.nbd = new BinaryData();
			this.sys = sys;
			this.htmlInterface = htmlInterface;
			this.dataConnection = dataConnection;
			// Opens the named data connection without credentials given here.
			db = sys.getNewDBConnection(dataConnection, this);
			this.cache = new HashMap();
			db.createSubconnections(sys);
    }
    
    public WFRData(WFRSystem sys, HTMLInterface htmlInterface) throws Exception 
    {
			this.rsf = new TreeMap(); 
			this.crs = new TreeMap(); 
			this.rsr = new HashMap(); 
			this.rso = new TreeMap();
			this.bd = new BinaryData();
			this.nbd = new BinaryData();
			this.sys = sys;
			this.htmlInterface = htmlInterface;
			// Uses the system's no-argument connection factory.
			db = sys.getNewDBConnection();
			this.cache = new HashMap();
			db.createSubconnections(sys);
    }
    
    public WFRData(WFRSystem sys) throws Exception {
			this.rsf = new TreeMap(); 
			this.crs = new TreeMap(); 
			this.rsr = new HashMap(); 
			this.rso = new TreeMap();
			this.bd = new BinaryData();
			this.nbd = new BinaryData();
			this.sys = sys;
			// Leaves htmlInterface null, so getHtmlInterface returns null for objects built this
			// way.
			db = sys.getNewDBConnection();
			this.cache = new HashMap();
			db.createSubconnections(sys);
    }
    
    public void setFile(WFREFile file) {
    	this.file = file;
    }
    
    public WFREFile getFile() {
    	// Falls back to the system's file until setFile supplies one for this object.
    	if (this.file == null)
    		return sys.getFile();
    	return this.file;
    }

    public void setUser(WFRAccessUser user) {
    	this.user = user;
    	// Keeps the connection's access user in step with this object's user, which
    	// parseSystemParams and checkFields also read.
    	connection().setAccessUser(user);
    }
    
    public WFRAccessUser getUser() {
    	return this.user;
    }
    
    public DBConnection connection() {
        return db;
    }
    
    public DBConnection connection(String connectionName) throws Exception {
        // Looks up a named sub-connection on the main connection; form code passes the form's
        // data-source property here.
        return db.getDBConnection(connectionName);
    }

    public void close() {
    	try {
    		// Closes with no session and the connection included, discarding any exception raised
    		// while closing.
    		close(null);
    	}catch (Exception e) {
    	}
    }
    
    public void close(HttpSession session) throws Exception {
    	close(session, true);
    }    
    
    public void close(HttpSession session, boolean closeConnection) throws Exception {
    	// Set before closing forms so closeFormResultSet ignores the session's @NOTCLOSE markers;
    	// nothing resets it, so later closeFormResultSet calls on this object ignore them too.
    	isClosing = true;
        // Keys are copied to an array first because closeFormResultSet removes entries from rsf
        // while the loop runs; iterating the live key set would fail on the concurrent change.
        Object keys[] = rsf.keySet().toArray();
        for(int i = 0; i < keys.length; i++)
            closeFormResultSet((String)keys[i], session);

        // Any component result sets still registered are closed and unregistered from the
        // component map.
        keys = rso.keySet().toArray();
        for(int i = 0; i < keys.length; i++)
        {
            String componentCode = (String)keys[i];
            ((ResultSetProperties)rso.get(componentCode)).close();
            rso.remove(componentCode);
        }

        // Every entry still in the reverse index, including those of the component result sets the
        // previous loop left there, is closed through its properties and then by the connection's
        // syncClose.
        keys = rsr.keySet().toArray();
        for(int i = 0; i < keys.length; i++)
        {
            ResultSet resultset = (ResultSet)keys[i];
            ((ResultSetProperties)rsr.get(resultset)).close();
            db.syncClose(resultset);
            rsr.remove(resultset);
        }
        // With closeConnection false the database connection stays open and only the registries
        // are cleared.
        if (closeConnection)
        	db.closeConnection();
    }
    
    /**
     * Closes and unregisters only the form's own properties; the reverse-index entry, nested forms
     * and component result sets stay as they are.
     */
    public void justCloseFormResultSet(String formCode) throws Exception {
        ResultSetProperties resultsetproperties = (ResultSetProperties)rsf.get(formCode);
        if(resultsetproperties != null)
        {
            rsf.remove(formCode);
            resultsetproperties.close();
        }
    }

    /**
     * Each of these lookups returns null when nothing is registered under the key.
     */
    public ResultSetProperties getFormResultSetProperties(String formCode)
    {
        return (ResultSetProperties)rsf.get(formCode);
    }    
    
    public ResultSetProperties getObjectResultSetProperties(String componentCode)
    {
        return (ResultSetProperties)rso.get(componentCode);
    }    
    
    public ResultSetProperties getResultSetProperties(ResultSet resultset)
    {
        return (ResultSetProperties)rsr.get(resultset);
    }    
    
    public void closeFormResultSet(String formCode, HttpSession session) throws Exception {
    	closeFormResultSet(sys.getForm(formCode, db), session);
    }
    
    public void closeFormResultSet(WFRForm form, HttpSession session) throws Exception {

    	// A form flagged in the session with GUID + "@NOTCLOSE" is kept open, unless close() is
    	// running or no session is given.
    	if (!isClosing && session != null && session.getAttribute(form.getGuid() + "@NOTCLOSE") != null) {
    		return;
    	}
    	
    	String formCode = form.getCodeStr();
    	String formGuid = form.getGuid();
        // The form may have been registered under either its code or its GUID; both keys are
        // removed so neither leaves a stale entry.
        ResultSetProperties resultsetproperties = (ResultSetProperties)rsf.get(formCode);
        if(resultsetproperties == null)
            resultsetproperties = (ResultSetProperties)rsf.get(formGuid);
        if(resultsetproperties != null)
        {
            resultsetproperties.close();
            rsf.remove(formCode);
            rsf.remove(formGuid);
            rsr.remove(resultsetproperties.getResultSet());
        }
        // Each own component's result set and cached entry is dropped; components of type 'D' or
        // 'G' that name another form through CODIGO_FORM also close that form.
        for(int i = 0; i < form.getOwnComponents().size(); i++)
        {
            WFRComponent component = form.getOwnComponents().get(i);
            ResultSetProperties componentRsProperties = (ResultSetProperties)rso.get(component.getCodeStr());
            if(componentRsProperties != null)
            {
                componentRsProperties.close();
                rso.remove(component.getCodeStr());
                rsr.remove(componentRsProperties.getResultSet());
            }
            cache.remove(component.getCodeStr());
            String definedFormCode = component.getProperty(ComponentProperty.CODIGO_FORM);
            // An empty code or "0" means the component names no other form.
            if(definedFormCode.length() > 0 && !definedFormCode.equals("0") && (component.getType() == 'D' || component.getType() == 'G'))
            {
            	WFRForm definedForm = sys.getForm(definedFormCode, connection());
                try {
                	// Both session markers of the named form are removed before the recursive
                	// close, so its own @NOTCLOSE check cannot keep it open; failures here are
                	// only logged.
                	if (session != null) {
                		session.removeAttribute(definedForm.getGuid() + "@NOTCLOSE");
                	}
				} catch (Exception e) {
                	logger.error("SYSTEM", "GER", e);					
				}
                
                try {
                	if (session != null) {
                		session.removeAttribute(definedForm.getGuid() + "_" + component.getName());
                	}
				} catch (Exception e) {
                	logger.error("SYSTEM", "GER", e);					
				}
                // Recurses by form code, so a chain of linked forms is closed depth first.
                closeFormResultSet(component.getProperty(ComponentProperty.CODIGO_FORM), session);
            }
        }
    }    
    

    /**
     * Unregisters the component's result set from both the component map and the reverse index
     * after closing it; an unknown component is a no-op.
     */
    public void closeObjectResultSet(WFRComponent component) throws Exception
    {
        ResultSetProperties resultsetproperties = (ResultSetProperties)rso.get(component.getCodeStr());
        if(resultsetproperties != null)
        {
            resultsetproperties.close();
            rso.remove(component.getCodeStr());
            rsr.remove(resultsetproperties.getResultSet());
        }
    }

    public ResultSet refreshData(String formCode, WFRResultSet wfrresultset)
        throws Exception
    {
        // Rebuilds the result set on the connection that owns the old one, registers it under the
        // form code (closing the old properties since the ResultSet differs) and moves to the
        // first row.
        ResultSet resultset = wfrresultset.getConnection().refreshResultSet(wfrresultset);
        setFormResultSet(formCode, resultset);
        resultset.next();
        return resultset;
    }

    /**
     * Both getters fall back to Criteria.BLANK_CRITERIA when the form has no open result set, and
     * both setters below do nothing in that case.
     */
    public Criteria getFormFilter(String formCode)
    {
        if(rsf.containsKey(formCode))
            return ((ResultSetProperties)rsf.get(formCode)).getFilter();
        else
            return Criteria.BLANK_CRITERIA;
    }

    public Criteria getFormLink(String formCode)
    {
        if(rsf.containsKey(formCode))
            return ((ResultSetProperties)rsf.get(formCode)).getLink();
        else
            return Criteria.BLANK_CRITERIA;
    }

    public void setFormLink(String formCode, Criteria criteria)
    {
        if(rsf.containsKey(formCode))
            ((ResultSetProperties)rsf.get(formCode)).setLink(criteria);
    }

    public void setFormFilter(String formCode, Criteria criteria)
    {
        if(rsf.containsKey(formCode))
            ((ResultSetProperties)rsf.get(formCode)).setFilter(criteria);
    }

    private ResultSetProperties createFormResultSetProperties(String formCode, ResultSet resultset)
    {
        return createResultSetProperties(rsf, formCode, resultset);
    }

    private ResultSetProperties createObjectResultSetProperties(String componentCode, ResultSet resultset)
    {
        return createResultSetProperties(rso, componentCode, resultset);
    }

    
    /**
     * Keeps one properties object per key: re-registering the same ResultSet returns the existing
     * properties with their filter and link intact, while a different ResultSet closes the old
     * properties and removes the old reverse-index entry before the new one is stored in both
     * maps.
     */
    private ResultSetProperties createResultSetProperties(Map map, String key, ResultSet resultset)
    {
        if(map.containsKey(key))
        {
            ResultSetProperties resultsetproperties = (ResultSetProperties)map.get(key);
            if(resultsetproperties.getResultSet() == resultset)
                return resultsetproperties;
            resultsetproperties.close();
            rsr.remove(resultsetproperties.getResultSet());
        }
        ResultSetProperties newProperties = new ResultSetProperties(db, resultset);
        map.put(key, newProperties);
        rsr.put(resultset, newProperties);
        return newProperties;
    }    
    
    /**
     * Only a CachedResultSet carries SQL, so any other ResultSet fails here with a
     * ClassCastException.
     */
    public void setResultSetSQLInCached(String formCode, ResultSet resultset)
    {
        String sql = ((CachedResultSet)resultset).getSQL();
        if(crs.containsKey(formCode))
        {
            crs.remove(formCode);
            crs.put(formCode, sql);
        } else
        {
            crs.put(formCode, sql);
        }
    }     
    
    /**
     * Returns "" for an empty form code or when no SQL was saved, which getFormResultSet treats as
     * "use the form's own SQL".
     */
    public final String getResultSetSQLInCache(String formCode)
    {
        String sql = "";
        if(!formCode.equals(""))
            if(crs.containsKey(formCode))
                sql = (String)crs.get(formCode);
            else
                sql = "";
        else
            sql = "";
        return sql;
    }    
    
    public void clearCachedResultSetInSQL(String formCode)
    {
        if(!formCode.equals("") && crs.containsKey(formCode))
            crs.remove(formCode);
    }    
    
    public ResultSet getFormResultSet(String formCode)
        throws Exception
    {
    	return getFormResultSet(formCode, null);
    }
    
    /**
     * Opens the form's result set lazily: the first call for a code runs the form SQL and
     * registers it, and later calls return the registered one without querying again.
     */
    public ResultSet getFormResultSet(String formCode, HttpServletRequest request)
        throws Exception
    {
        ResultSet resultset;
        String loadDataOnSearch;
        resultset = null;
        if(!rsf.containsKey(formCode))
        {
            WFRForm form = sys.getForm(formCode, db);
            // A form with no SQL gets no result set; null is returned and nothing is registered.
            if(form.getSQL().length() > 0)
            {
                String sql = form.getSQL();
                sql = parseSystemParams(sql);
                // The advanced property "CarregarDadosNaPesquisa" defaults to "false"; with that
                // value a form whose ENTRAR_COMO_PESQUISA property is true opens with "1!=1"
                // added, giving its columns but no rows.
                loadDataOnSearch = sys.getAdvancedProperty("CarregarDadosNaPesquisa", "false");
                
                if(form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase("true") && loadDataOnSearch.equalsIgnoreCase("false")) {
                    sql = addSQLCondition(sql, "1!=1");
                }
                
                // The query runs on the sub-connection named by the form's FONTEDEDADOS property,
                // with parameters resolved by PreparedSQL from this object and the request.
                resultset = connection(form.getProperty(ComponentProperty.FONTEDEDADOS)).getResultSet2(new PreparedSQL(sql, this, request));
                // Positions on the first row, so callers can read the current record without
                // calling next.
                resultset.next();
                createFormResultSetProperties(formCode, resultset);
            }
        } else
        {
            resultset = ((ResultSetProperties)rsf.get(formCode)).getResultSet();
        }
        return resultset;
    }    
    
    public ResultSet getFormResultSet(ResultSet resultset, WFRForm wfrform, Criteria criteria)
        throws Exception
    {
        // Master-detail load: the form SQL, with system parameters filled in, is filtered by
        // criteria whose values come from the master row's columns, joined with AND, on the form's
        // connection; the criteria is then kept as the form's link.
        ResultSet detailResultSet = doMasterDetail(resultset, parseSystemParams(wfrform.getSQL()), criteria, true, wfrform.getConnection(db));
        createFormResultSetProperties(wfrform.getCodeStr(), detailResultSet).setLink(criteria);
        return detailResultSet;
    }    
    
    public ResultSet getFormResultSet(WFRForm wfrform, Criteria criteria) throws Exception
    {
    	return getFormResultSet(wfrform, criteria, null);
    }
    
    public ResultSet getFormResultSet(WFRForm wfrform, Criteria criteria, HttpServletRequest request) throws Exception
    {
        ResultSet resultset;
        String sql;
        resultset = null;
        // SQL saved by setResultSetSQLInCached for this form wins over the form definition.
        String cachedSql = getResultSetSQLInCache(wfrform.getCodeStr());
        if(!cachedSql.equals(""))
        {
            sql = cachedSql;
        } else
        {
            sql = wfrform.getSQL();
        }
        // A request with param=editorfilter takes the JSON-tree search, passing the form's grid
        // field list and grid criteria with no request; other requests use the flat criteria
        // search with the criteria's own join type.
        if(request != null && request.getParameter("param") != null && request.getParameter("param").equals("editorfilter"))
        {
            PreparedSQL preparedsql = new PreparedSQL(parseSystemParams(sql), this, request);
            resultset = search(null, preparedsql, criteria, "", false, null, 0, wfrform.getConnection(db), null, wfrform.getGridOrderFields(), wfrform.getGridSearchCriteria());
        } else
        {
            resultset = search(null, new PreparedSQL(parseSystemParams(sql), this, request), criteria, criteria.getJoinType(), false, wfrform.getConnection(db));
        }
        // Registered under the form code with the criteria stored as its filter, which
        // getFormFilter returns.
        createFormResultSetProperties(wfrform.getCodeStr(), resultset).setFilter(criteria);
        return resultset;
    }    
    
    public void setFormResultSet(String formCode, ResultSet resultset)
        throws Exception
    {
        createFormResultSetProperties(formCode, resultset);
    }
    
    public ResultSet getObjectResultSet(String componentCode)
        throws Exception
    {
        ResultSet resultset = null;
        if(rso.containsKey(componentCode))
            resultset = ((ResultSetProperties)rso.get(componentCode)).getResultSet();
        return resultset;
    }    
    
    public void setObjectResultSet(String componentCode, ResultSet resultset)
        throws Exception
    {
        createObjectResultSetProperties(componentCode, resultset);
        // Registers first, then moves to the first row; a failure of next is ignored so the result
        // set stays registered.
        try
		{
            resultset.next();
		} catch (Exception e)
		{
		}
    }
    
    /**
     * The original-data buffer: the write methods below store a field's existing bytes here once,
     * before the first change, so rollBackImages can restore them.
     */
    public BinaryData getOriginalData()
    {
        return bd;
    }

    /**
     * The new-data buffer, where bytes for a field stay staged until doUpdateStream or checkFields
     * uses them.
     */
    public BinaryData getNewData()
    {
        return nbd;
    }    
    
    public Object getCachedValue(WFRForm wfrform, String field)
    {
        Object value = null;
        // Cache keys are field + "@" + form code, e.g. "NOME@12"; the binary buffers use the same
        // key scheme.
        String key = (new StringBuilder()).append(field).append("@").append(wfrform.getCode()).toString();
        value = cache.get(key);
        return value;
    }    
    
    public void setCachedValue(WFRForm wfrform, String field, Object value)
    {
        String key = (new StringBuilder()).append(field).append("@").append(wfrform.getCode()).toString();
        value = Data.getObject(value);
        // A value that Data.getObject turns into the text "NULL" removes the entry instead of
        // storing it, so getCachedValue then returns null.
        if("NULL".equals(value))
            cache.remove(key);
        else
            cache.put(key, value);
    } 
    
	/**
	 * Accepts one token that is bracketed ([a.b]), double-quoted ("a.b") or made only of word
	 * characters and dots.
	 */
	private static final Pattern TABLE_NAME_PATTERN = Pattern.compile(
			"^(\\[[\\w.]+\\])$|^(\"[\\w.]+\")$|^([\\w.]+)$", Pattern.DOTALL);

	public static String getMainTable(String query) {
		String tableName = "";

		if (query != null && query.trim().length() > 0) {
			// Prefers a FROM that starts a line; in both branches j points at the F of the FROM
			// keyword.
			int i = query.toUpperCase().indexOf("\nFROM");
			int j = -1;
			
			if (i == -1) {
				j = query.toUpperCase().indexOf("FROM");
			} else {
				j = i + 1;
			}
						
			// Example: "SELECT a, b\nFROM Cli c, Ped p" gives "Cli c  Ped p " after trimming and
			// turning line breaks, tabs and commas into spaces; cutting at the first space then
			// leaves "Cli".
			String sql = ((query.substring(j + 4)).trim() + ' ').replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').replace(',', ' ');

			sql = sql.substring(0, sql.indexOf(' ')).trim();

			Matcher matcher = TABLE_NAME_PATTERN.matcher(sql);

			// A token that fails the pattern, such as "(SELECT" for a derived table, yields "".
			if (matcher.find())
				tableName = matcher.group();
		}

		return tableName;
	}

	public static Collection<String> getTablesFromSQL(String sql) {
		return new TableNameParser(sql).tables();
	}

	public static String modifySQL(String query, DBConnection db) {
		    	// Rewrites SQL for metadata use with the connection's settings: its modify text
		    	// goes after SELECT, its append text at the end and its insert text at the front;
		    	// then an optional extra condition is added and, when configured, the ORDER BY is
		    	// cut.
		    	String sql = modifySQL(query, db.getModify4MetaData(),db.getAppend4MetaData(),db.getInsert4MeataData());
		    	if (db.getProperties().addCondition4MeataData.length()>0) {
		    		sql = addCondition(db.getProperties().addCondition4MeataData, sql);
		    	}
		    	
		    	if (db.getProperties().removeOrderBy4MeataData) {
		    		sql = removeOrderBy(sql);
		    	}
		    	
		    	return sql;
	}
	
    /**
     * Builds prefix + " " + body + " " + suffix, trimmed; when afterSelect is non-empty the text
     * after SELECT is rewritten first. Example: "SELECT *\nFROM T" with "TOP 0" has no qualifying
     * line, so pLen stays 6 and the result is "SELECT TOP 0 *\nFROM T"; "SELECT a\nFROM T" with
     * "COUNT(*)" sets pLen to 8, drops "SELECT a" and gives "SELECT COUNT(*)\nFROM T".
     */
    public static String modifySQL(String sql, String afterSelect, String suffix, String prefix)
    {
        String body = sql.trim();
        String ctePrefix = "";
        if(afterSelect.length()>0) {
        	// A leading WITH block is split off and re-attached in front, so the select-list
        	// rewrite applies to the main SELECT and not to one inside a CTE.
        	if(body.toLowerCase().startsWith("with")) {
        		int index = body.toUpperCase().indexOf("(")+getIndexEndCTEInQuery(body.substring(body.toUpperCase().indexOf("(")));
        		ctePrefix=body.substring (0,index)+"\n";
        		body=body.substring(index);
        	}
        	
        	List lines = Functions.clearStringToList(body, "\n");
        	int pLen = 6;
        	for (int i=0; i<lines.size(); i++)  {
        		
        		String t = ((String) lines.get(i)).toUpperCase().trim();
        		// A single-line select list (no trailing comma, no *) is measured so the whole
        		// line is replaced; with multi-line or * lists the columns stay and afterSelect is
        		// placed before them.
        		if (t.startsWith("SELECT") && !t.endsWith(",") && t.indexOf("*")==-1) {
        			pLen = t.length();
        			break;
        		}
        	}      
        	body = body.substring(body.toUpperCase().indexOf("SELECT") + pLen);
            body = "SELECT " + afterSelect + body;
        }
        return (new StringBuilder()).append(ctePrefix+prefix).append(" ").append(body).append(" ").append(suffix).toString().trim();
    }

    // Posição logo após o fechamento do bloco de CTEs (cláusula WITH)
    private static int getIndexEndCTEInQuery(String sql) {
    	// Returns the offset just past the closing parenthesis of the last CTE, counted from the
    	// string's first '('. Example: for "(SELECT 1), b AS (SELECT 2) SELECT x" the first close
    	// is followed by a comma, so isCTE is cleared; the second close at offset 26 is followed
    	// by a space, so 27 is returned.
    	int index=0;
    	Stack<Character> stack = new Stack<Character>();
    	int firstParentheses = '(';
    	int lastParentheses = ')';
    	int comma = ',';
    	boolean isCTE = false;
    	
    	for (int i = 0; i < sql.length(); i++) {
    		if (sql.charAt(i)==firstParentheses) {
    			stack.push((char)firstParentheses);
    			isCTE = true;
    		}else if (sql.charAt(i)==lastParentheses){
    			stack.pop();
    		}
    		// Checked on every character while no parenthesis is open; a ')' followed directly by
    		// ',' means another CTE follows.
    		if (stack.isEmpty()) {
    			if (sql.charAt(i+1)==comma) {
    				isCTE = false;
    			}else if (isCTE) {
    				index = i+1;
    				break;
    			}
    		}
		}
    	
    	return index;
    }
    	
    public static boolean hasColumn(String columnName, ResultSet resultset)
    {
        boolean found = false;
        try
        {
            for(int i = 1; i <= resultset.getMetaData().getColumnCount(); i++)
            {
                // Compares column names ignoring case; any metadata error makes the answer false.
                if(!resultset.getMetaData().getColumnName(i).equalsIgnoreCase(columnName))
                    continue;
                found = true;
                break;
            }

        }
        catch(Exception exception)
        {
            found = false;
        }
        return found;
    }

    public static String getTable(ResultSet resultset, String columnName)
        throws Exception
    {
        // These helpers resolve the column by name with findColumn, which throws when the column
        // is absent.
        return resultset.getMetaData().getTableName(resultset.findColumn(columnName));
    }    
    
    public static int getIntDataType(ResultSet resultset, String columnName)
        throws Exception
    {
        return resultset.getMetaData().getColumnType(resultset.findColumn(columnName));
    }    
    
    public static String getDataType(ResultSet resultset, String columnName)
        throws Exception
    {
        return resultset.getMetaData().getColumnTypeName(resultset.findColumn(columnName));
    }    
    
    public static boolean isBinary(ResultSet resultset, String columnName)
        throws Exception
    {
        // CLOB is counted as binary alongside BLOB and the three binary types.
        int type = resultset.getMetaData().getColumnType(resultset.findColumn(columnName));
        return type == Types.LONGVARBINARY || type == Types.BINARY || type == Types.BLOB || type == Types.CLOB || type == Types.VARBINARY;
    }

    public static boolean isBoolean(ResultSet resultset, String columnName)
        throws Exception
    {
        int type = resultset.getMetaData().getColumnType(resultset.findColumn(columnName));
        return type == Types.BIT || type == Types.BOOLEAN;
    }    
    
    public static boolean isReadOnly(String sql, ResultSet resultset, String columnName)
        throws Exception
    {
        // A column is read-only when its reported table differs, ignoring case, from the main
        // table getMainTable finds in the SQL, as for columns brought in by a join.
        return resultset.getMetaData().getTableName(resultset.findColumn(columnName)).compareToIgnoreCase(getMainTable(sql)) != 0;
    }

    public static boolean isReadOnly(WFRComponent wfrcomponent, ResultSet resultset)
        throws Exception
    {
        return isReadOnly(wfrcomponent.getForm().getSQL(), resultset, wfrcomponent.getProperty(ComponentProperty.CAMPO));
    }    
    
    public static boolean isNoNull(ResultSet resultset, String columnName)
        throws Exception
    {
        // True only for columns reported as columnNoNulls; columns whose nullability is unknown
        // count as nullable.
        return resultset.getMetaData().isNullable(resultset.findColumn(columnName)) == ResultSetMetaData.columnNoNulls;
    }

    /**
     * Collects the names of :name parameters outside single-quoted literals, in order and with
     * repeats. Example: "WHERE a = :COD AND b = ':x' OR c=:COD)" gives [COD, COD].
     */
    public static List<String> getParams(String sql)
    {
        // A trailing space is appended so a parameter at the very end of the SQL is ended by a
        // delimiter and added.
        String text = (new StringBuilder()).append(sql).append(" ").toString();
        List list = new ArrayList();
        boolean inQuote = false;
        boolean inParam = false;
        String paramName = "";
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if(inParam)
                if(" \n\t\r'\":)(,-+<>=".indexOf(c) >= 0)
                {
                    inParam = false;
                    list.add(paramName);
                    paramName = "";
                } else
                {
                    paramName = (new StringBuilder()).append(paramName).append(c).toString();
                }
            // The quote toggle runs after the parameter check, so a quote right after a name still
            // ends that name.
            if(c == '\'')
                inQuote = !inQuote;
            if(!inQuote && c == ':')
            {
                paramName = "";
                inParam = true;
            }
        }

        if(paramName.length() > 0)
            list.add(paramName);
        return list;
    }    
    
    /**
     * Runs SELECT * on the table through the metadata result-set call and returns its column
     * names, upper-cased when asked; the result set is closed even on failure.
     */
    public static List<String> getAllFields(String tableName, DBConnection db, boolean upper)
        throws Exception
    {
        List list = new ArrayListCI();
        String sql = "SELECT * FROM " + tableName;
        ResultSet resultset = null;
        try
        {
            resultset = db.getResultSet4Metadata(sql);
            ResultSetMetaData resultsetmetadata = resultset.getMetaData();
            int i = resultsetmetadata.getColumnCount();
            for(int j = 1; j <= i; j++) {
            	if (upper)
            		list.add(resultsetmetadata.getColumnName(j).toUpperCase());
            	else
                	list.add(resultsetmetadata.getColumnName(j));
            }

        }
        finally
        {
            DBConnection.close(resultset);
        }
        return list;
    }

    /**
     * Uses column labels rather than names, so SQL aliases appear in the list.
     */
    public static List<String> getAllFields(ResultSet resultset, boolean upper)
        throws Exception
    {
        List list = new ArrayListCI();
        ResultSetMetaData resultsetmetadata = resultset.getMetaData();
        int i = resultsetmetadata.getColumnCount();
        for(int j = 1; j <= i; j++) {
        	if (upper)
        		list.add(resultsetmetadata.getColumnLabel(j).toUpperCase());
        	else
                list.add(resultsetmetadata.getColumnLabel(j));
        }
        return list;
    }    
    
    public static List<String> getEditablesFields(String sql, ResultSet resultset)
        throws Exception
    {
        List list = new ArrayList();
        String tableName = getMainTable(sql);
        ResultSetMetaData resultsetmetadata = resultset.getMetaData();
        int i = resultsetmetadata.getColumnCount();
        for(int j = 1; j <= i; j++)
        {
            String columnName = resultsetmetadata.getColumnName(j);
            // Keeps only columns whose reported table matches the main table, ignoring case.
            if(resultsetmetadata.getTableName(j).compareToIgnoreCase(tableName) == 0)
                list.add(columnName);
        }
        return list;
    } 
    
    public static boolean isSQLDate(int type)
    {
        // TIME columns are not counted as dates.
        if(type != Types.DATE && type != Types.TIMESTAMP) {
        	return false;
        }
        return true;
    }    
    
    public static boolean isSQLNumber(int type)
    {
        // Integer, decimal and floating-point types count as numbers.
        if(type != Types.BIGINT && type != Types.INTEGER && type != Types.SMALLINT && type != Types.TINYINT && type != Types.DECIMAL && type != Types.DOUBLE && type != Types.NUMERIC && type != Types.FLOAT && type != Types.REAL) {
        	return false;
        } 
        return true;
    }    
    
    public ResultSet parseParamsRs(String sql, ResultSet resultset, HttpServletRequest request)
        throws Exception
    {
        // Same parameter resolution as parseParams, but runs the SQL on the main connection and
        // returns its result set.
        return connection().getResultSet(new PreparedSQL(parseSystemParams(sql), this, resultset, request));
    }    
    
    public PreparedSQL parseParams(String sql, ResultSet resultset, HttpServletRequest request) throws Exception
    {
        return new PreparedSQL(parseSystemParams(sql), this, resultset, request);
    }
    
    public PreparedSQL parseParams(String sql, WFRForm form, HttpServletRequest request) throws Exception
    {
        return new PreparedSQL(parseSystemParams(sql), this, form, request);
    }    
    
    /**
     * Replaces the system placeholders in SQL text: user code, quoted login and administrator flag
     * only when a user is set, and the quoted system code always. Example: "WHERE U =
     * :MAKER_CODIGO_USUARIO" for user code 7 becomes "WHERE U = 7".
     */
    public String parseSystemParams(String sql)
    {
        String parsedSql = sql;
        if(user != null)
        {
            DBMetadata dbmetadata = null;
            try
            {
                dbmetadata = connection().getMetaData();
            }
            catch(Exception exception)
            {
                logger.debug(exception);
            }
            parsedSql = parsedSql.replaceAll(":MAKER_CODIGO_USUARIO", String.valueOf(user.getCode()));
            // With metadata the login is escaped by prepareStringParam; without it only single
            // quotes are doubled.
            if(dbmetadata != null)
            	if (Boolean.parseBoolean(sys.getAdvancedProperty("AutenticacaoIntegrada")) && user.getLogin().indexOf("\\") > -1) {
                    parsedSql = parsedSql.replaceAll(":MAKER_LOGIN_USUARIO", "'" + dbmetadata.prepareStringParam(user.getLogin()) + "'");
                } else {
                    parsedSql = parsedSql.replaceAll(":MAKER_LOGIN_USUARIO", "'" + dbmetadata.prepareStringParam(user.getLogin()).replaceAll("\\\\", "\\\\\\\\") + "'");
                }
            else
                parsedSql = parsedSql.replaceAll(":MAKER_LOGIN_USUARIO", "'" + user.getLogin().replace("'", "''") + "'");
            // :MAKER_ADMINISTRADOR becomes the literal true or false from isRootManager.
            parsedSql = parsedSql.replaceAll(":MAKER_ADMINISTRADOR", String.valueOf(user.isRootManager()));
        }
        parsedSql = parsedSql.replaceAll(":MAKER_SISTEMA", "'" + sys.getRealCode() + "'");
        return parsedSql;
    }    

    /**
     * Calls a procedure with positional string arguments, then reloads the form's current row by
     * its primary keys and returns what refreshRow reports. Each entry of
     * Functions.stringToList(paramValues, "$;$") gets one "?"; an entry equal to "NULL" is bound
     * as SQL NULL. If the entries are "5", "NULL" and "abc", the call is {call P(?, ?, ?)} bound
     * with "5", NULL and "abc".
     */
    public boolean exeStroredProcedure(WFRForm wfrform, String procedureName, String paramValues, HttpServletRequest request) throws Exception
    {
        String formCode = String.valueOf(wfrform.getCode());
        ResultSet resultset = null;
        
        boolean exists = false;
        
        String placeholders = "";
        List list = Functions.stringToList(paramValues, "$;$");
        for (int i = 0; i < list.size(); i++)
        {
            if (placeholders.length() > 0)
                placeholders = placeholders + ", ";
            placeholders = placeholders + "?";
        }

        // The procedure runs on the form's connection, which may differ from the main one.
        DBConnection db = wfrform.getConnection(this.db);
        
        CallableStatement callablestatement = null;
        try
        {
            callablestatement = db.getConnection().prepareCall("{call " + procedureName + "(" + placeholders + ")}");
            for (int j = 0; j < list.size(); j++)
            {
                String paramValue = (String) list.get(j);
                if (paramValue.compareTo("NULL") == 0)
                    callablestatement.setNull(j + 1, Types.NULL);
                else
                    callablestatement.setString(j + 1, paramValue);
            }

            db.execStatement(callablestatement);
        } finally
        {
            DBConnection.close(callablestatement);
        }
        // getFormResultSet opens the form if it is not open yet; the cast requires a
        // CachedResultSet.
        resultset = (CachedResultSet) getFormResultSet(formCode);
        exists = ((CachedResultSet) resultset).refreshRow(wfrform.getPrimaryKeys(), this, wfrform.getSQL(), request);
        return exists;
    }
    
    public void exeStoredProcedure(String procedureName, String paramValue)
        throws Exception
    {
        // Calls a procedure with a single string argument on the main connection; the statement is
        // closed even when execution fails.
        CallableStatement callablestatement = db.getConnection().prepareCall("{call " + procedureName + "(?)}");
        try {
            callablestatement.setString(1, paramValue);
            connection().execStatement(callablestatement);
        } finally {
            callablestatement.close();
        }
    }    
    
    /**
     * The procedure must be one that a procedure action of the form or of one of its components
     * names.
     */
    public static boolean isFormProcedure(WFRForm form, String procName) {
        // The form itself is checked after its components; a match on any of them is enough.
        List<ComponentInterface> owners = new ArrayList<ComponentInterface>(form.getComponents().values());
        owners.add(form);
        return namesProcedure(owners, ActionType.EXECUTE_STORED_PROCEDURE, procName);
    }

    /**
     * Whether an action of the given type of one of the owners names the procedure in its
     * "Nome de Stored Procedure" parameter.
     */
    public static boolean namesProcedure(List<ComponentInterface> owners, ActionType type, String procName) {
        // Returns true on the first action of the given type whose parameter equals procName
        // exactly, with case counted; owners with no action map are skipped.
        for (ComponentInterface owner : owners) {
            Map<String, List<WFRAction>> actions = owner.getAllActions();
            if (actions != null) {
                for (List<WFRAction> list : actions.values()) {
                    for (WFRAction a : list) {
                        if (a.getType() == type && procName.equals(a.getParam("Nome de Stored Procedure"))) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Calls a procedure whose arguments are read from the form's current row. fieldNames lists the
     * field for each placeholder; each value is masked and then converted to its update form by
     * the field's data type, and null or "NULL" is bound as SQL NULL. When refresh is set the row
     * is reloaded afterwards.
     */
    public void exeStoredProcedureParams(WFRForm wfrform, String procedureName, String fieldNames, boolean refresh, HttpServletRequest request) throws Exception {
        ResultSet resultset;
        CallableStatement callablestatement;
        resultset = getFormResultSet(String.valueOf(wfrform.getCode()));
        DBConnection db = wfrform.getConnection(this.db);
        List list = Functions.stringToList(fieldNames, ";");
        String placeholders = "";
        for(int i = 0; i < list.size(); i++)
        {
            if(placeholders.length() > 0)
                placeholders = (new StringBuilder()).append(placeholders).append(", ").toString();
            placeholders = (new StringBuilder()).append(placeholders).append("?").toString();
        }

        // Parentheses are added only when there is at least one field, giving {call P} for none
        // and {call P(?, ?)} for two.
        if(placeholders.length() > 0)
            placeholders = (new StringBuilder()).append("(").append(placeholders).append(")").toString();
        // Fails before anything is prepared if the name is null or the database reports no such
        // procedure.
        if(procedureName == null || !db.getMetaData().procedureExists(procedureName))
            throw new WFRException(ExceptionMessage.ERROR_PROCEDURE_EXECUTION_FAILED);
        // Only a procedure named by a stored-procedure action of this form or its components may
        // run; any other name is refused.
        if(!isFormProcedure(wfrform, procedureName))
            throw new WFRAccessDenied(ExceptionMessage.ERROR_DENIED_ACTION_PERMISSION);
        callablestatement = null;
        try
        {
        	callablestatement = db.getConnection().prepareCall("{call " + procedureName + "" + placeholders + "}");
        	logger.info("SYSTEM", sys.getCode(), "{call " + procedureName + "" + placeholders + "}");
            for(int j = 0; j < list.size(); j++)
            {
                // The first component bound to the field supplies the value; a field with no bound
                // component aborts the call.
                List components = wfrform.getComponentsByField2((String)list.get(j));
                if(components.size() > 0)
                {
                    WFRComponent wfrcomponent = (WFRComponent)components.get(0);
                    // A component with several data fields fills consecutive placeholders: for
                    // fields "A;B;C" where A's component has two data fields, positions 1 and 2
                    // take those two values, j moves past B, and C fills position 3.
                    for(int fieldIndex = 0; fieldIndex < wfrcomponent.getDataFields().length && j < list.size(); fieldIndex++)
                    {
                        String maskedValue = wfrcomponent.getDataFields()[fieldIndex].getDataType().getMaskedValue(resultset.getString(wfrcomponent.getFields()[fieldIndex]));
                        String updateValue = wfrcomponent.getDataFields()[fieldIndex].getDataType().getUpdateValue(maskedValue, true, false);
                        if(fieldIndex > 0)
                            j++;
                        if(updateValue == null || updateValue.equals("NULL")) {
                            callablestatement.setNull(j + 1, Types.NULL);
                        	
                        }
                        else {
                            callablestatement.setString(j + 1, updateValue);
                        }
                        logger.info("SYSTEM", sys.getCode(), (j + 1) + ". " + updateValue);
                    }

                } else
                {
                    throw new WFRException(ExceptionMessage.ERROR_PROCEDURE_EXECUTION_FAILED);
                }
            }

            db.execStatement(callablestatement);
        }
        finally
        {
            DBConnection.close(callablestatement);
        }
        // If refreshRow cannot find the row again, the whole form result set is rebuilt by
        // refreshData.
        if(refresh && !((CachedResultSet)resultset).refreshRow(wfrform.getPrimaryKeys(), this, wfrform.getSQL(), request))
            refreshData(wfrform.getCodeStr(), (CachedResultSet)resultset);
    }    

    public boolean hasData(ResultSet resultset)
    {
        // A row being inserted counts as data even before it exists in the database.
        if(isInInsert(resultset)) {
        	return true;
        }
        
        return connection().hasData(resultset);
    }    
    
    /**
     * The mode checks look the ResultSet up in the reverse index; an unregistered one is reported
     * as browsing, not inserting or editing.
     */
    public boolean isInInsert(ResultSet resultset)
    {
        boolean inInsert = false;
        if(rsr.containsKey(resultset))
            inInsert = ((ResultSetProperties)rsr.get(resultset)).getMode() == INCLUDE_MODE;
        return inInsert;
    }    
    
    public boolean isInEdit(ResultSet resultset)
    {
        boolean inEdit = false;
        if(rsr.containsKey(resultset))
            inEdit = ((ResultSetProperties)rsr.get(resultset)).getMode() == EDIT_MODE;
        return inEdit;
    }

    public boolean isBrowse(ResultSet resultset)
    {
        boolean browse = true;
        if(rsr.containsKey(resultset))
            browse = ((ResultSetProperties)rsr.get(resultset)).getMode() == BROWSE_MODE;
        return browse;
    }    
    
    public String parseFilter(ResultSet resultset, String filterText)
        throws Exception {
        return (new Criteria(filterText, resultset)).toString();
    }
    
    public Criteria parseFilter(ResultSet resultset, String filterText, HttpServletRequest request) 
    	throws Exception
    {
        return parseFilter(resultset, filterText, request, true);
    }
    
    /**
     * parseValues is handed to Criteria together with this object and the request; the simpler
     * overloads build a Criteria from the text and result set alone or with the request.
     */
    public Criteria parseFilter(ResultSet resultset, String filterText, HttpServletRequest request, boolean parseValues) 
    	throws Exception
    {
        return new Criteria(filterText, resultset, this, request, parseValues);
    }

    public Criteria parseMasterDetail(ResultSet resultset, String linkText)
        throws Exception
    {
        return new Criteria(linkText, resultset);
    }
    
    public Criteria parseMasterDetail(ResultSet resultset, String linkText, HttpServletRequest request)
        throws Exception
    {
        return new Criteria(linkText, resultset, this, request);
    }
    


    /**
     * Appends one criteria item to where and its bind values to list, returning the new where; the
     * first item opens with "(", later ones start with joinOperator. Example: an empty where,
     * field "COD", type SEARCH_TYPE_GREATER and value 5 give "( (COD", the operator " > ", the
     * placeholder concatValues builds from "?" and a closing ")", with 5 added to list; the caller
     * closes the outer parenthesis.
     */
    private String doOperator(ResultSet resultset, String where, String field, Criteria.CriteriaItem criteriaitem, String joinOperator, boolean masterdetail, List<Object> list, DBConnection db, HttpServletRequest request) throws Exception
    {
        // Strips "$" plus digits from the key, so a key such as NOME$2 is rendered as NOME.
        field = field.replaceAll("\\$\\d+", "");
        Object itemValue = criteriaitem.value;
        String operator = "";
        String upperStart = "";
        String upperEnd = "";
        String valuePrefix = "";
        String valueSuffix = "";
        
        boolean like = false;
        boolean isDate = false;
        boolean isNumber = false;
        boolean removeNonAsciiChars = false;
        boolean isLikeFilter = false;
        
        // Case folding is used only when the database compares text case-sensitively; then the
        // field is wrapped in the database's upper function and the value is folded too.
        boolean caseSensitive = db.getMetaData().isCaseSensitive();
        // The field text may hold parameters of its own; PreparedSQL resolves them against the
        // master row and request, and their values go into list ahead of the item's value because
        // the field comes first in the SQL.
        PreparedSQL preparedsql = new PreparedSQL(field, this, resultset, request);
        switch(criteriaitem.type)
        {
        // On a case-insensitive database this is a plain equality; accent removal follows the
        // database setting.
        case SEARCH_TYPE_EQUAL_CASE_INSENSITIVE:
            operator = "=";
            upperStart = caseSensitive ? " " + db.getMetaData().getUpperFunctionStart() : "";
            upperEnd = caseSensitive ? " " + db.getMetaData().getUpperFunctionEnd() : "";
            valuePrefix = "";
            valueSuffix = "";
            like = caseSensitive;
            removeNonAsciiChars = db.getMetaData().isRemoveNonAsciiCharsOnTextSearch();
            break;

        case SEARCH_TYPE_EQUAL_CASE_SENSITIVE:
            operator = " = ";
            upperStart = "";
            upperEnd = "";
            valuePrefix = "";
            valueSuffix = "";
            like = false;
            break;

        // LIKE variants wrap the placeholder with '%' on both sides (_FULL), after it (_POS) or
        // before it (_PRE); the NOT LIKE cases mirror them.
        case SEARCH_TYPE_LIKE_FULL:
            operator = " LIKE ";
            upperStart = caseSensitive ? " " + db.getMetaData().getUpperFunctionStart() : "";
            upperEnd = caseSensitive ? " " + db.getMetaData().getUpperFunctionEnd() : "";
            valuePrefix = "'%'";
            valueSuffix = "'%'";
            like = caseSensitive;
            isLikeFilter = true;
            
            removeNonAsciiChars = db.getMetaData().isRemoveNonAsciiCharsOnTextSearch();
            break;

        case SEARCH_TYPE_LIKE_POS:
            operator = " LIKE ";
            upperStart = caseSensitive ? " " + db.getMetaData().getUpperFunctionStart() : "";
            upperEnd = caseSensitive ? " " + db.getMetaData().getUpperFunctionEnd() : "";
            valuePrefix = "";
            valueSuffix = "'%'";
            like = caseSensitive;
            isLikeFilter = true;
            removeNonAsciiChars = db.getMetaData().isRemoveNonAsciiCharsOnTextSearch();
            break;
            
        case SEARCH_TYPE_LIKE_PRE:
            operator = " LIKE ";
            upperStart = caseSensitive ? " " + db.getMetaData().getUpperFunctionStart() : "";
            upperEnd = caseSensitive ? " " + db.getMetaData().getUpperFunctionEnd() : "";
            valuePrefix = "'%'";
            valueSuffix = "";
            like = caseSensitive;
            isLikeFilter = true;
            removeNonAsciiChars = db.getMetaData().isRemoveNonAsciiCharsOnTextSearch();
            break;
            
        case SEARCH_TYPE_GREATER:
            operator = " > ";
            upperStart = "";
            upperEnd = "";
            valuePrefix = "";
            valueSuffix = "";
            like = false;
            break;

        case SEARCH_TYPE_LOWER:
            operator = " < ";
            upperStart = "";
            upperEnd = "";
            valuePrefix = "";
            valueSuffix = "";
            like = false;
            break;

        case SEARCH_TYPE_GREATER_OR_EQUAL:
            operator = " >= ";
            upperStart = "";
            upperEnd = "";
            valuePrefix = "";
            valueSuffix = "";
            like = false;
            break;

        case SEARCH_TYPE_LOWER_OR_EQUAL:
            operator = " <= ";
            upperStart = "";
            upperEnd = "";
            valuePrefix = "";
            valueSuffix = "";
            like = false;
            break;

        case SEARCH_TYPE_LOWER_OR_EQUAL_DATE:
            operator = " <= ";
            upperStart = "";
            upperEnd = "";
            valuePrefix = "";
            valueSuffix = "";
            isDate = true;
            break;

        case SEARCH_TYPE_GREATER_OR_EQUAL_DATE:
            operator = " >= ";
            upperStart = "";
            upperEnd = "";
            valuePrefix = "";
            valueSuffix = "";
            isDate = true;
            break;

        case SEARCH_TYPE_LOWER_DATE:
            operator = " < ";
            upperStart = "";
            upperEnd = "";
            valuePrefix = "";
            valueSuffix = "";
            isDate = true;
            break;

        case SEARCH_TYPE_GREATER_DATE:
            operator = " > ";
            upperStart = "";
            upperEnd = "";
            valuePrefix = "";
            valueSuffix = "";
            isDate = true;
            break;

        case SEARCH_TYPE_EQUAL_DATE:
            operator = " = ";
            upperStart = "";
            upperEnd = "";
            valuePrefix = "";
            valueSuffix = "";
            isDate = true;
            break;

        case SEARCH_TYPE_EQUAL_NUMERIC_NEW:
            operator = " = ";
            upperStart = "";
            upperEnd = "";
            valuePrefix = "";
            valueSuffix = "";
            isNumber = true;
            break;

        case SEARCH_TYPE_LOWER_NUMERIC_NEW:
            operator = " < ";
            upperStart = "";
            upperEnd = "";
            valuePrefix = "";
            valueSuffix = "";
            isNumber = true;
            break;

        case SEARCH_TYPE_GREATER_NUMERIC_NEW:
            operator = " > ";
            upperStart = "";
            upperEnd = "";
            valuePrefix = "";
            valueSuffix = "";
            isNumber = true;
            break;

        case SEARCH_TYPE_LOWER_THAN_NUMERIC_NEW:
            operator = " <= ";
            upperStart = "";
            upperEnd = "";
            valuePrefix = "";
            valueSuffix = "";
            isNumber = true;
            break;

        case SEARCH_TYPE_GREATER_THAN_NUMERIC_NEW:
            operator = " >= ";
            upperStart = "";
            upperEnd = "";
            valuePrefix = "";
            valueSuffix = "";
            isNumber = true;
            break;

        case SEARCH_TYPE_DIFFERENT:
            operator = " <> ";
            upperStart = "";
            upperEnd = "";
            valuePrefix = "";
            valueSuffix = "";
            like = false;
            break;

        case SEARCH_TYPE_NOT_LIKE_FULL:
            operator = " NOT LIKE ";
            upperStart = caseSensitive ? " " + db.getMetaData().getUpperFunctionStart() : "";
            upperEnd = caseSensitive ? " " + db.getMetaData().getUpperFunctionEnd() : "";
            valuePrefix = "'%'";
            valueSuffix = "'%'";
            like = caseSensitive;
            isLikeFilter = true;
            removeNonAsciiChars = db.getMetaData().isRemoveNonAsciiCharsOnTextSearch();
            break;

        case SEARCH_TYPE_NOT_LIKE_POS:
            operator = " NOT LIKE ";
            upperStart = caseSensitive ? " " + db.getMetaData().getUpperFunctionStart() : "";
            upperEnd = caseSensitive ? " " + db.getMetaData().getUpperFunctionEnd() : "";
            valuePrefix = "";
            valueSuffix = "'%'";
            like = caseSensitive;
            isLikeFilter = true;
            removeNonAsciiChars = db.getMetaData().isRemoveNonAsciiCharsOnTextSearch();
            break;

        case SEARCH_TYPE_NOT_LIKE_PRE:
            operator = " NOT LIKE ";
            upperStart = caseSensitive ? " " + db.getMetaData().getUpperFunctionStart() : "";
            upperEnd = caseSensitive ? " " + db.getMetaData().getUpperFunctionEnd() : "";
            valuePrefix = "'%'";
            valueSuffix = "";
            like = caseSensitive;
            isLikeFilter = true;
            removeNonAsciiChars = db.getMetaData().isRemoveNonAsciiCharsOnTextSearch();
            break;

        // These two equality codes bind the value as given, without number parsing.
        case SEARCH_TYPE_EQUAL_NUMERIC:
        case SEARCH_TYPE_EQUAL_OLD_NUMERIC:
            operator = " = ";
            upperStart = "";
            upperEnd = "";
            valuePrefix = "";
            valueSuffix = "";
            break;

        case SEARCH_TYPE_DIFFERENT_NUMERIC_NEW:
            operator = " <> ";
            upperStart = "";
            upperEnd = "";
            valuePrefix = "";
            valueSuffix = "";
            isNumber = true;
            break;

        case SEARCH_TYPE_DIFFERENT_DATE:
            operator = " <> ";
            upperStart = "";
            upperEnd = "";
            valuePrefix = "";
            valueSuffix = "";
            isDate = true;
            break;

        case SEARCH_TYPE_EQUAL_BOOLEAN:
            operator = " = ";
            upperStart = "";
            upperEnd = "";
            valuePrefix = "";
            valueSuffix = "";
            break;
        }
        if(where.length() == 0)
            where = "(";
        else
            where = (new StringBuilder()).append(where).append(" ").append(joinOperator).toString();
        where = (new StringBuilder()).append(where).append(" (").append(upperStart).toString();
        where = (new StringBuilder()).append(where).append(preparedsql.toString()).toString();
        where = (new StringBuilder()).append(where).append(upperEnd).toString();
        Object value = null;
        // In master-detail mode the item value names a column of the master row and the bound
        // value is read from it; with no name the value stays null.
        if(masterdetail)
        {
            if(itemValue != null)
                value = resultset.getObject(itemValue.toString());
        } else
        if(itemValue instanceof Data)
            value = Data.class.cast(itemValue).getValue();
        else
            value = itemValue;
        // The text NULL in any case is treated as a real null and renders as IS NULL.
        if(value != null && (value instanceof String) && value.toString().toUpperCase().equals("NULL"))
            value = null;
        if(value != null) {
            
            // Date types parse string values with Functions.toDate into java.sql.Date; a parse
            // failure is reported with the offending value.
            if(isDate && (value instanceof String)) {
                try
                {
                    list.add(new Date(Functions.toDate(value.toString()).getTime()));
                }
                catch(Exception exception)
                {
                	throw new WFRException(ExceptionMessage.ERROR_INVALID_DATE_FORMAT_ALLOWED_FORMAT, value);
                }
                
            } else
            if(isNumber && (value instanceof String))
            {
                // Numeric types parse with Functions.toNumber; a null result is reported as an
                // invalid number.
                Number number = Functions.toNumber(value.toString());
                if(number == null)
                	throw new WFRException(ExceptionMessage.ERROR_INVALID_NUMBER_FORMAT_ALLOWED_FORMAT, value);
                	
                list.add(number);
            } else {
                if((value instanceof String))
                {
                    // Text is folded to lower case when the metadata forces lower case and to
                    // upper case otherwise.
                    if(like)
                    	if (db.getMetaData().isForceLowerCase()) {
                    		value = value.toString().toLowerCase();
                    	} else {
                    		value = value.toString().toUpperCase();
                    	}
                    	
                    // Accented characters go through Functions.translateAcentos when the database
                    // asks for non-ASCII removal on text searches.
                    if(removeNonAsciiChars) {
                    	value = Functions.translateAcentos(value.toString());
                    }

                } else {
                
                	// A LIKE search on a non-text value binds its string form.
                	if (isLikeFilter && value != null) {
                		if (!(value instanceof String)) 
                			value = value.toString();
                	}
                }
                
                // Field parameters come first, then the item value, in the order their
                // placeholders appear in the text.
                list.addAll(preparedsql.getValues());
                list.add(value);
            }
            // For LIKE searches the placeholder is surrounded by the connection's
            // insertBeforeParameter and appendAfterParameter text; concatValues then joins it with
            // the '%' prefix and suffix in the database's own syntax.
            String parameterFormated = "";
            if (isLikeFilter) {
            	parameterFormated = db.getProperties().insertBeforeParameter+" ? "+db.getProperties().appendAfterParameter;
            } else {
            	parameterFormated = "?";
            }
        
            where = (new StringBuilder()).append(where).append(" ").append(operator).toString();
            where = (new StringBuilder()).append(where).append(" ").append(db.getMetaData().concatValues(valuePrefix, parameterFormated, valueSuffix)).toString();
        } else
        {
            where = (new StringBuilder()).append(where).append(" IS NULL").toString();
            // A null value binds nothing of its own; only the field's parameters are added.
            list.addAll(preparedsql.getValues());
        }
        where = (new StringBuilder()).append(where).append(")").toString();
        return where;
    }

    /**
     * All doMasterDetail overloads join the criteria with AND and run in mode 0; those without a
     * connection use the main one.
     */
    public ResultSet doMasterDetail(ResultSet resultset, Object query, Criteria criteria, boolean masterdetail, DBConnection db)
        throws Exception
    {
        return search(resultset, query, criteria, "AND", masterdetail, null, 0, db);
    }
    
    public ResultSet doMasterDetail(ResultSet resultset, Object query, Criteria criteria, boolean masterdetail, DBConnection db, HttpServletRequest request)
            throws Exception
        {
            return search(resultset, query, criteria, "AND", masterdetail, null, 0, db, request);
        }    
    
    public ResultSet doMasterDetail(ResultSet resultset, Object query, Criteria criteria, boolean masterdetail)
        throws Exception
    {
        return search(resultset, query, criteria, "AND", masterdetail, null, 0, db);
    }    
    
    public ResultSet doMasterDetail(ResultSet resultset, Object query, Criteria criteria, HttpServletRequest request, boolean masterdetail)
            throws Exception
        {
            return search(resultset, query, criteria, "AND", masterdetail, null, 0, db, request);
        }    
    
    
    /**
     * These overloads fill in the defaults: no extra AND criteria, mode 0, the main connection
     * when none is given, and no request.
     */
    public ResultSet search(ResultSet resultset, Object query, Criteria criteria, String joinOperator, boolean masterdetail, DBConnection db)
        throws Exception
    {
        return search(resultset, query, criteria, joinOperator, masterdetail, null, 0, db);
    }
    
    public ResultSet search(ResultSet resultset, Object query, Criteria criteria, String joinOperator, boolean masterdetail, DBConnection db, HttpServletRequest request)
            throws Exception
        {
            return search(resultset, query, criteria, joinOperator, masterdetail, null, 0, db, request);
        }    
    
    public ResultSet search(ResultSet resultset, Object query, Criteria criteria, String joinOperator, boolean masterdetail)
        throws Exception
    {
        return search(resultset, query, criteria, joinOperator, masterdetail, null, 0, db);
    }
    
    public ResultSet search(ResultSet resultset, Object query, Criteria criteria, String joinOperator, boolean masterdetail, Criteria andCriteria, DBConnection db)
        throws Exception
    {
        return search(resultset, query, criteria, joinOperator, masterdetail, andCriteria, 0, db);
    }
    
    public ResultSet search(ResultSet resultset, Object query, Criteria criteria, String joinOperator, boolean masterdetail, Criteria andCriteria)
        throws Exception
    {
        return search(resultset, query, criteria, joinOperator, masterdetail, andCriteria, 0, db);
    }
    
    public ResultSet search(ResultSet resultset, Object query, Criteria criteria, String joinOperator, boolean masterdetail, Criteria andCriteria, int mode, DBConnection db)
        throws Exception
    {
        return search(resultset, query, criteria, joinOperator, masterdetail, andCriteria, mode, db, null);
    }

    public static String addCondition(String condition, String sql)
    {
    	String finalSQL = "";
        if(sql.indexOf("/*WHERE_") >= 0)
        {
        	finalSQL = sql.replaceAll("/\\*WHERE_NEW\\*/", " WHERE " + condition + " /*WHERE_ADD_*/").replaceAll("/\\*WHERE_ADD\\*/", " AND " + condition + " /*WHERE_ADD_*/").replaceAll("/\\*WHERE_ADD_\\*/", " /*WHERE_ADD*/");
        } else
        {
        	// Without markers, everything from the first ORDER...BY match in the upper-cased text
        	// is moved after the new WHERE; the match is greedy and the cut starts at the first
        	// ORDER.
        	Pattern pat =  Pattern.compile("ORDER.*BY");
        	Matcher mat = pat.matcher(sql.toUpperCase());
            String orderClause="";
            if(mat.find()) {
                orderClause = sql.substring(mat.start());
                sql = sql.substring(0, mat.start());
            }
            String orderSql = orderClause.length() != 0 ? orderClause : "/*ORDER_NEW*/";
            finalSQL = sql + " WHERE " + condition + "/*WHERE_ADD*/ " + orderSql;
        }
        return finalSQL;
    }

    /**
     * Cuts the text from the first ORDER that is followed somewhere by BY.
     */
    public static String removeOrderBy(String sql)
    {
    	Pattern pat =  Pattern.compile("ORDER.*BY");
    	Matcher mat = pat.matcher(sql.toUpperCase());
        if(mat.find()) {
            sql = sql.substring(0, mat.start());
        }
        return sql;
    }

	/**
	 * Core search: builds a WHERE from criteria (joined by joinOperator) and andCriteria (joined
	 * by AND), splices it into the query and runs it on db with the bind values in placeholder
	 * order. Mode 0 positions on the first row; other modes return the result set untouched.
	 * Errors are logged with the SQL and values, then rethrown.
	 */
	public ResultSet search(ResultSet masterResultSet, Object query, Criteria criteria, String joinOperator,
			boolean masterdetail, Criteria andCriteria, int mode, DBConnection db, HttpServletRequest request) throws Exception {
        List list;
        String sql;
        // A String query becomes a PreparedSQL, bound to the master row when there is one so its
        // parameters can read master columns.
        if(query instanceof String)
            if(masterResultSet != null)
                query = new PreparedSQL(parseSystemParams(query.toString()), this, masterResultSet, request);
            else
                query = new PreparedSQL(parseSystemParams(query.toString()), this, request);
        sql = parseSystemParams(query.toString());
        String where = "";
        // The query's own bind values start the list, ahead of any criteria values, matching their
        // earlier placeholders.
        if(query instanceof PreparedSQL) {
            list = new ArrayList(((PreparedSQL)query).getValues());
        } else {
            list = new ArrayList();
        }
        if(criteria != null && criteria.size() > 0) {
            String field;
            for(Iterator iterator = criteria.getKeys(); iterator.hasNext(); where = doOperator(masterResultSet, where, field, criteria.getItem(field), joinOperator, masterdetail, list, db, request))
                field = (String)iterator.next();

        }
        if(andCriteria != null && andCriteria.size() > 0) {
            String field;
            for(Iterator iterator = andCriteria.getKeys(); iterator.hasNext(); where = doOperator(masterResultSet, where, field, andCriteria.getItem(field), "AND", masterdetail, list, db, request))
                field = (String)iterator.next();

        }
        // where starts with the "(" opened by doOperator; a length above 1 means at least one item
        // was rendered, and the matching ")" is added here.
        if(where.length() > 1) 
        {
            where = where + ")";
            // Marker SQL takes the WHERE through the same three-step replacement as addCondition.
            if(sql.indexOf("/*WHERE_") >= 0) {
                sql = sql.replaceAll("/\\*WHERE_NEW\\*/", " WHERE " + where + " /*WHERE_ADD_*/").replaceAll("/\\*WHERE_ADD\\*/", " AND " + where + " /*WHERE_ADD_*/").replaceAll("/\\*WHERE_ADD_\\*/", " /*WHERE_ADD*/");
            } else {
            	// Line breaks become spaces so the single-line patterns below can match across the
            	// whole statement.
            	String clearAlias = sql.replace("\n", " ").replace("\r", " ");
            	Pattern pt = Pattern.compile("\\(Select.*",Pattern.CASE_INSENSITIVE);
            	Matcher mt = pt.matcher(clearAlias);
            	if(mt.find()) {
            		String str = clearAlias.substring(mt.start(), clearAlias.length());
            		int endIndex = getLastBracketIndex(str)+mt.start();
            		String stringAfterLastBracket = clearAlias.substring(endIndex, clearAlias.length());
            		int index = stringAfterLastBracket.toUpperCase().indexOf("WHERE ");
            		if(index!=-1) {
            			index += "WHERE ".length();
            			StringBuilder builder = new StringBuilder(clearAlias);
            			// The ORDER BY pattern only matches a clause at the very end made of
            			// spaces, letters, digits, dots and underscores; the marker goes one
            			// character before it, ahead of the separating space.
            			Pattern pr =  Pattern.compile("Order By[ \nA-Za-z_.0-9]*$",Pattern.CASE_INSENSITIVE);
                    	Matcher mc = pr.matcher(clearAlias.toUpperCase());
                    	if(mc.find()) {
                        	clearAlias = builder.insert(mc.start()-1, "/*WHERE_ADD*/").toString();
                    	}else {
                    		clearAlias = builder.insert(clearAlias.length(), "/*WHERE_ADD*/").toString();
                    	}
            		}
                	sql = addSQLCondition(clearAlias, where);
            	}else {
            		// Without a subquery, any "WHERE " in the upper-cased text marks an existing
            		// condition and gets the same marker treatment.
            		Pattern pr =  Pattern.compile("WHERE ");
                	Matcher mc = pr.matcher(clearAlias.toUpperCase());
                	if(mc.find()) {
                    	StringBuilder builder = new StringBuilder(clearAlias);
                    	Pattern pat =  Pattern.compile("Order By[ \nA-Za-z_.0-9]*$",Pattern.CASE_INSENSITIVE);
                    	Matcher mat = pat.matcher(clearAlias.toUpperCase());
                    	if(mat.find()) {
                        	clearAlias = builder.insert(mat.start()-1, "/*WHERE_ADD*/").toString();
                    	}else {
                    		clearAlias = builder.insert(clearAlias.length(), "/*WHERE_ADD*/").toString();
                    	}
                	}
    				sql = addSQLCondition(clearAlias, where);
            	}
            }
        }
        // Empty-data criteria force "1!=1", so the query returns its columns but no rows whatever
        // WHERE was built.
        if(criteria != null && criteria.isEmptyData()) {
                sql = addSQLCondition(sql, "1!=1");
        }
        

        ResultSet resultset = null;
        ResultSet result = null;
        try
        {
	        if(mode == 0)
	        {
	        	// On MySQL a comment holding a random number is appended, so repeated identical
	        	// searches never send the same SQL text.
	        	if("MySQL".equalsIgnoreCase(db.getProperties().drivername)) {
	        		sql += " /*"+Math.random()+"*/";
	            }
	            resultset = db.getResultSet2(sql, list);
	            resultset.next();
	            result = resultset;
	        } else
	        {
	            result = db.getResultSet(sql, list);
	            resultset = result;
	        }
        } catch (Exception e) {
        	// Logs the SQL followed by each bind value as "index. value" (0-based, NULL for nulls)
        	// before rethrowing the original exception.
        	StringBuffer params = new StringBuffer();
        	params.append(sql);
            for(int h = 0; h < list.size(); h++) {
            	if(list.get(h)!=null) {
            		params.append(h + ". " + list.get(h).toString());
            	}else {
            		params.append(h + ". NULL");
            	}
            }
        	logger.info("SYSTEM", sys.getCode(), "ERRO ao fazer pesquisa", params.toString());
			logger.info("SYSTEM", sys.getCode(), "ERRO ao fazer pesquisa", e);
			throw e;
        }
        return result;
    }

	/**
	 * Variant of search for a JSON criteria tree: fields named in constraintsJSON are rendered
	 * through getWhereJsonCondition in tree order, the remaining criteria items are added after
	 * them with AND, and a failure reaches the caller as an invalid filter field error.
	 */
	public ResultSet search(ResultSet masterResultSet, Object query, Criteria criteria, String joinOperator,
			boolean masterdetail, Criteria andCriteria, int mode, DBConnection db, HttpServletRequest request, List<String> constraintsJSON, JsonObject mainCriteriaJSON) throws Exception {
        logger.info("SYSTEM", sys.getCode(), "Grade - Filtro Avan\u00E7ado.");
        List list;
        String sql;
        if(query instanceof String)
            if(masterResultSet != null)
                query = new PreparedSQL(parseSystemParams(query.toString()), this, masterResultSet, request);
            else
                query = new PreparedSQL(parseSystemParams(query.toString()), this, request);
        sql = parseSystemParams(query.toString());
        String where = "";
        if(query instanceof PreparedSQL) {
            list = new ArrayList(((PreparedSQL)query).getValues());
        } else {
            list = new ArrayList();
        }
        if(criteria != null && criteria.size() > 0) {
            String field;
            
            // The walk state is reset so the tree starts at its first constraint with no condition
            // emitted yet.
            GLOBAL_INDEX = 0;
            MAIN_CRITERIA = "";
            FIRST = true;
            NOT_OPERATOR = "";
            if (mainCriteriaJSON != null) {
            	where = getWhereJsonCondition(mainCriteriaJSON, constraintsJSON, masterResultSet, where, criteria, joinOperator, masterdetail, list, db, request, "");
            }
            
            // critérios fora da árvore JSON entram com AND
            for(Iterator iterator = criteria.getKeys(); iterator.hasNext();) {
            	field = (String)iterator.next();
            	// constraintsJSON must be non-null whenever criteria has items, since it decides
            	// which items the tree has already rendered.
            	if(!constraintsJSON.contains(field)) {
            		
            		where = doOperator(masterResultSet, where, field, criteria.getItem(field), "AND", masterdetail, list, db, request);
            	}
            }
            GLOBAL_INDEX = 0;
            MAIN_CRITERIA = "";
            FIRST = true;
            NOT_OPERATOR = "";
        }
        if(where.length() > 0) 
        {
        	// The tree closes its own groups; only the flat path, whose first doOperator call
        	// opened "(", needs the closing parenthesis here.
        	if (mainCriteriaJSON == null) {
        		 where = where + ")";
        	}

            if(sql.indexOf("/*WHERE_") >= 0) {
            	sql = sql.replaceAll("/\\*WHERE_NEW\\*/", " WHERE " + where + " /*WHERE_ADD_*/").replaceAll("/\\*WHERE_ADD\\*/", " AND " + where + " /*WHERE_ADD_*/").replaceAll("/\\*WHERE_ADD_\\*/", " /*WHERE_ADD*/");
            } else {
            	String clearAlias = sql.replace("\n", " ").replace("\r", " ");
            	Pattern pt = Pattern.compile("\\(Select.*",Pattern.CASE_INSENSITIVE);
            	Matcher mt = pt.matcher(clearAlias);
            	if(mt.find()) {
            		String str = clearAlias.substring(mt.start(), clearAlias.length());
            		int endIndex = getLastBracketIndex(str)+mt.start();
            		String stringAfterLastBracket = clearAlias.substring(endIndex, clearAlias.length());
            		int index = stringAfterLastBracket.toUpperCase().indexOf("WHERE ");
            		if(index!=-1) {
            			index += "WHERE ".length();
            			StringBuilder builder = new StringBuilder(clearAlias);
            			Pattern pr =  Pattern.compile("Order By[ \nA-Za-z_.0-9]*$",Pattern.CASE_INSENSITIVE);
                    	Matcher mc = pr.matcher(clearAlias.toUpperCase());
                    	if(mc.find()) {
                        	clearAlias = builder.insert(mc.start()-1, "/*WHERE_ADD*/").toString();
                    	}else {
                    		clearAlias = builder.insert(clearAlias.length(), "/*WHERE_ADD*/").toString();
                    	}
            		}
                	sql = addSQLCondition(clearAlias, where);
            	}else {
            		Pattern pr =  Pattern.compile("WHERE ");
                	Matcher mc = pr.matcher(clearAlias.toUpperCase());
                	if(mc.find()) {
                    	StringBuilder builder = new StringBuilder(clearAlias);
                    	Pattern pat =  Pattern.compile("Order By[ \nA-Za-z_.0-9]*$",Pattern.CASE_INSENSITIVE);
                    	Matcher mat = pat.matcher(clearAlias.toUpperCase());
                    	if(mat.find()) {
                        	clearAlias = builder.insert(mat.start()-1, "/*WHERE_ADD*/").toString();
                    	}else {
                    		clearAlias = builder.insert(clearAlias.length(), "/*WHERE_ADD*/").toString();
                    	}
                	}
    				sql = addSQLCondition(clearAlias, where);
            	}
            }
        }
        if(criteria != null && criteria.isEmptyData()) {
                sql = addSQLCondition(sql, "1!=1");
        }
        

        ResultSet resultset = null;
        ResultSet result = null;
        try
        {
	        if(mode == 0)
	        {
	        	if("MySQL".equalsIgnoreCase(db.getProperties().drivername)) {
	        		sql += " /*"+Math.random()+"*/";
	            }
	            resultset = db.getResultSet2(sql, list);
	            resultset.next();
	            result = resultset;
	        } else
	        {
	            result = db.getResultSet(sql, list);
	            resultset = result;
	        }
        } catch (Exception e) {
        	StringBuffer params = new StringBuffer();
        	params.append(sql);
            for(int h = 0; h < list.size(); h++) {
            	if(list.get(h)!=null) {
            		params.append(h + ". " + list.get(h).toString());
            	}else {
            		params.append(h + ". NULL");
            	}
            }
        	logger.info("SYSTEM", sys.getCode(), "ERRO ao fazer pesquisa", params.toString());
			logger.info("SYSTEM", sys.getCode(), "ERRO ao fazer pesquisa", e);
			// Unlike search, the caller gets ERROR_INCORRECT_SELECT_FILTER_FIELD; the original
			// exception is only logged.
			throw new WFRException(ExceptionMessage.ERROR_INCORRECT_SELECT_FILTER_FIELD);
        }
        return result;
    }
   
	// Posição logo após o parêntese que fecha o primeiro aberto na string
	private static int getLastBracketIndex(String input) {
        // Starting from an opening parenthesis at index 0, returns the index just after its
        // matching ')'. Example: "(SELECT (1)) x" gives 12.
        int lastIndex = 0;
        
        Stack<Character> stack = new Stack<Character>();
        int firstParentheses = '(';
        int lastParentheses = ')';
        
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == firstParentheses)
                stack.push((char)firstParentheses);
            else if (input.charAt(i) == lastParentheses)
            	stack.pop();

            if (stack.isEmpty()) {
            	lastIndex = i+1;
            	break;
            }
        }
        
        return lastIndex;
    }
    
    /**
     * Adds the condition joined with AND.
     */
    public String addSQLCondition(String sql, String condition)
    {
        return addSQLCondition(sql, condition, "AND");
    }
    
    public String addSQLCondition(String sql, String condition, String joinOperator)
    
    {
        String result = sql;
    // Conditions of zero or one character are ignored and the SQL is returned unchanged.
    if(condition.length() > 1) {
        if(result.indexOf("/*WHERE_") >= 0)
        {
            result = result.replaceAll("/\\*WHERE_NEW\\*/", " WHERE " + condition + " /*WHERE_ADD_*/").replaceAll("/\\*WHERE_ADD\\*/", " " + joinOperator + " " + condition + " /*WHERE_ADD_*/").replaceAll("/\\*WHERE_ADD_\\*/", " /*WHERE_ADD*/");
        } else
        {
            String limitClause = "";
            if(result.toUpperCase().indexOf("LIMIT ") > -1)
            {
    	        int i = result.toUpperCase().indexOf("LIMIT ");
        		limitClause = result.substring(i,result.length()); 
	        	result = result.substring(0,i);
            }
            Pattern pat =  Pattern.compile("Order By[ \nA-Za-z_.0-9]*$",Pattern.CASE_INSENSITIVE);
        	Matcher mat = pat.matcher(result.toUpperCase());
            String orderClause = "";
            if(mat.find()) {
	        	orderClause = result.substring(mat.start()); 
	        	result = result.substring(0,mat.start());
            }
            orderClause = orderClause.length() != 0 ? (orderClause+" /*ORDER_ADD*/") : "/*ORDER_NEW*/";
            result = result + " WHERE " + condition + "/*WHERE_ADD*/ " + orderClause + " " + limitClause;
        }
    }
    return result;
    }    
    
    public ResultSet order(CachedResultSet cachedresultset, String orderBy)
        throws Exception
    {
        String sql = cachedresultset.getSQL();
        DBConnection db = cachedresultset.getConnection();
        if(orderBy.trim().length() > 0)
        {
            if(sql.indexOf("/*ORDER_NEW*/") >= 0)
            {
                sql = sql.replaceAll("/\\*ORDER_NEW\\*/", " ORDER BY " + orderBy + " /*ORDER_ADD*/");
            } else
            {

            	String afterOrder = "";
                // Text after the marker, such as a LIMIT, is kept and re-attached after the new
                // clause.
                if(sql.indexOf("/*ORDER_ADD*/") >= 0)
                {
                	afterOrder = sql.substring(sql.indexOf("/*ORDER_ADD*/")+"/*ORDER_ADD*/".length(), sql.length());
                } else {
                	// Without the marker, the last " LIMIT " (one with no later limit after it) is
                	// split off so the new ORDER BY lands before it.
                	Pattern pat = Pattern.compile("\\s+limit\\s+(?![\\s\\S]+limit)", Pattern.CASE_INSENSITIVE);
                	Matcher mat = pat.matcher(sql.toUpperCase());
                    if(mat.find()) {
                    	afterOrder = sql.substring(mat.start()); 
                    	sql = sql.substring(0,mat.start());
                    }
                }
                
                sql = sql.replaceAll("/\\*ORDER_ADD\\*/", "");
            	Pattern pt = Pattern.compile("ORDER.*BY");
            	Matcher mt = pt.matcher(sql.toUpperCase());
                if(mt.find()) {
                    sql = sql.substring(0, mt.start()) + " ORDER BY " + orderBy + " /*ORDER_ADD*/" + afterOrder;
                }
                else {
                    sql = sql + " ORDER BY " + orderBy + " /*ORDER_ADD*/ " + afterOrder;
                }
            }
        } else
        {
            int i = sql.indexOf("/*ORDER_ADD*/");
            if(i > 0) {
            	String afterOrder = sql.substring(i+"/*ORDER_ADD*/".length(), sql.length());
            	sql = sql.replaceAll("/\\*ORDER_ADD\\*/", "").replaceAll("/\\*ORDER_NEW\\*/", "");
            	Pattern pt = Pattern.compile("ORDER.*BY");
            	Matcher mt = pt.matcher(sql.toUpperCase());
            	if(mt.find()) {
            		sql = sql.substring(0, mt.start());
            	}
            	sql = sql + " /*ORDER_NEW*/";
            	
            	if(afterOrder.toUpperCase().indexOf("LIMIT") > -1) {
            		sql = sql +afterOrder;}
            }
            
        }
        ResultSet resultset = null;
        try
        {
            // Uses the cached result set's connection and parameters, so the reordered rows keep
            // the original filter values.
            resultset = db.getResultSet2(sql, cachedresultset.getParams());
            resultset.next();
        }
        catch(Exception exception)
        {
        	logger.info("SYSTEM", sys.getCode(), "ERRO ao fazer ordena\u00E7\u00E3o. SQL:"+sql);
            logger.error("SYSTEM", "GER", exception);
        }
        return resultset;
    }

    public ResultSet order2(String sql, String orderBy)
    			throws Exception {
        String orderedSql = sql;
        if(orderBy.trim().length() > 0)
        {
            if(orderedSql.indexOf("/*ORDER_NEW*/") >= 0)
            {
                orderedSql = orderedSql.replaceAll("/\\*ORDER_NEW\\*/", " ORDER BY " + orderBy + " /*ORDER_ADD*/");
            }
            else if(orderedSql.indexOf("/*ORDER_ADD*/") >= 0)
            {
                orderedSql = orderedSql.replaceAll("/\\*ORDER_ADD\\*/", ", " + orderBy + " /*ORDER_ADD*/");
            } else
            {
                orderedSql = orderedSql + " ORDER BY " + orderBy + " /*ORDER_ADD*/";
            }
        } else
        {
            orderedSql = orderedSql.replaceAll("/\\*ORDER_ADD\\*/", "");
            orderedSql = orderedSql.replaceAll("/\\*ORDER_NEW\\*/", "");
        	Pattern pt = Pattern.compile("ORDER.*BY");
        	Matcher mt = pt.matcher(orderedSql.toUpperCase());
            if(mt.find()) {
                orderedSql = orderedSql.substring(0, mt.start()) + " /*ORDER_NEW*/";
            }
        }
        ResultSet resultset = null;
        try
        {
            resultset = db.getResultSet2(orderedSql);
            resultset.next();
        }
        catch(Exception exception)
        {
        	logger.info("SYSTEM", sys.getCode(), "ERRO ao fazer ordena\u00E7\u00E3o.  SQL:"+orderedSql);
            logger.error("SYSTEM", "GER", exception);
        }
        return resultset;
    }
    
    /**
     * Builds form data from the current row for deletion: every column bound to a component is
     * added with its row value, using the first bound component.
     */
    private WFRFormData checkRsFields(WFRForm form, WFRResultSet set, HttpServletRequest request, PrintWriter writer) throws Exception {
        
    	WFRFormData wfrformdata = new WFRFormData(set, request, form, this, writer);
    	
    	for(int i = 1; i <= set.getMetaData().getColumnCount(); i++)
        {
            List list = form.getComponentsByField2(set.getMetaData().getColumnName(i));
            if(list.size() > 0)
            {
                WFRComponent wfrcomponent = (WFRComponent)list.get(0);
                
                Object value = set.getObject(set.getMetaData().getColumnName(i));
                wfrformdata.add(set.getMetaData().getColumnName(i), value, wfrcomponent);
            }
        }
    	
    	return wfrformdata;
    }
    
    /**
     * Collects the values to write for the given components from the request, or from the new-data
     * buffer and the row, and returns them as form data. A field already collected is skipped, so
     * the first component bound to a field wins; with the list ordered by sortVisibleComponents,
     * visible components win.
     */
    private WFRFormData checkFields(List<WFRComponent> list, boolean includeEmpty, HttpServletRequest request, WFRForm form, WFRResultSet resultSet, boolean operationRefresh, boolean isUpdate, PrintWriter writer)
            throws Exception {
        Object value = null;
        
    	WFRFormData wfrformdata = new WFRFormData(resultSet, request, form, this, writer);

        // With postSameIfNotPresent=true, an empty input keeps the row's current value instead of
        // writing an empty one.
        boolean checkSame = request.getParameter("postSameIfNotPresent") != null && request.getParameter("postSameIfNotPresent").equals("true");

        for(int i = 0; i < list.size(); i++)
        {
            WFRComponent wfrcomponent = list.get(i);
            String fields[] = wfrcomponent.getFields();
            int j = fields.length;
            for(int k = 0; k < j; k++)
            {
                String field = fields[k];
                if(!wfrformdata.contains(field))
                {     
                    
                    // Image components ('I') take only bytes staged in the new-data buffer under
                    // field@formCode, plus the row's digital id field when the component names
                    // one; with nothing staged the field is left out.
                    if(wfrcomponent.getType() == 'I') {
                        String digitalIdField = wfrcomponent.getProperty(ComponentProperty.CAMPO_COD_IMP_DIGITAL).trim();
                        String key = (new StringBuilder()).append(field).append("@").append(wfrcomponent.getForm().getCode()).toString();
                        if(getNewData().existsBytes(key))
                        {
                            Object newValue = getNewData().getObject(key);
                            wfrformdata.add(field, new Data(newValue, wfrcomponent.getDataField(field).getDataType().getSQLType()), wfrcomponent, isUpdate);
                            if(digitalIdField.length() > 0) {
                                wfrformdata.add(digitalIdField, resultSet.getObject(digitalIdField), wfrcomponent, isUpdate);
                                
                            }
                        }
                    } else if(resultSet.getObject(field) instanceof Criteria.AutoincValue) {
                        // Auto-increment values already in the row are passed through unchanged.
                        wfrformdata.add(field, resultSet.getObject(field), wfrcomponent, isUpdate);
                    } else {
                        // Components limited to root managers, or to managers of this system, are
                        // skipped for users without that right, so such users never write their
                        // fields.
                        if(wfrcomponent.onlyRootManager() && !user.isRootManager())
                            continue;
                        if(wfrcomponent.onlyManager() && !user.isManagerOf(sys.getRealCode()))
                            continue;
                        String inputValue = "";
                        try {
                            // Input comes from request parameter "WFRInput" + component code; a
                            // multi-field component packs several fields and this field's part is
                            // extracted. Any exception here leaves inputValue as it stood.
                            inputValue = Functions.fromISOtoBASE(request.getParameter("WFRInput"+wfrcomponent.getCode())).trim();                      
                            if(wfrcomponent.isMultipleField()) {
                                Map compositeValues = Functions.extractCompositeValue(inputValue);
                                inputValue = (String)compositeValues.get(field);
                            } 
                            // The literal text null counts as empty.
                            if ("null".equalsIgnoreCase(inputValue)) {
                            	inputValue = "";
                            }
                        } catch(Exception exception) { 
                        } 
                        if(checkSame && inputValue.length() == 0)
                            inputValue = "$same$";
                        
                        // Required components with empty input end in sendError, which always
                        // throws; with postSameIfNotPresent set the input is already "$same$" and
                        // passes.
                        if(operationRefresh && wfrcomponent.isRequired() && inputValue.length() == 0) {

	                       String description = wfrcomponent.getDescription();
	                       if (description != null && description.length() > 0) {
		                    	sendError(ExceptionMessage.ERROR_REQUIRED_FIELD, null, description);
	                       } else {
	                    	   sendError(ExceptionMessage.ERROR_REQUIRED_BLANK_FIELD, null, "");
	                       }

                        }
                        
                        // The "$crip$" input leaves the field out altogether, so the stored value
                        // is not touched.
                        if(inputValue.equals("$crip$"))
                            continue;
                                                
                        // Encrypted fields store Functions.MD5AsString of the input; for USR_SENHA
                        // the row's USR_CODIGO value is prefixed first, so code 12 and input abc
                        // hash "12abc".
                        if(wfrcomponent.isCrypt() && !inputValue.equals("$same$")) {
                        	if(field.equalsIgnoreCase("USR_SENHA")) {
                        		inputValue = resultSet.getString("USR_CODIGO")+inputValue;
                        	}
                            inputValue = Functions.MD5AsString(inputValue);
                        }
                        
                        // "$same$" reads the current row value; any other input is converted by
                        // the field's data type.
                        if(inputValue.equals("$same$")) {
                            value = resultSet.getObject(field);
                        }
                        else {
                            value = wfrcomponent.getDataField(field).getDataType().getUpdateObjectValue(inputValue, true);
                        }
                        
                        // includeEmpty adds every value, empty ones included; otherwise only
                        // non-empty input is added.
                        if(includeEmpty)
                        {
                            wfrformdata.add(field, value, wfrcomponent, isUpdate);
                            continue;
                        }
                        if(inputValue.length() > 0) {
                            wfrformdata.add(field, value, wfrcomponent, isUpdate);
                        }
                    }
                }                
            }
        }

        return wfrformdata;
    }

    /**
     * Writes staged binary values of an image component straight to the table. For each field with
     * bytes in the new-data buffer it runs an UPDATE that binds the bytes, the row's digital id
     * and the row's key values in that order, e.g. "UPDATE T SET FOTO = ?, COD_DIG = ? WHERE ID =
     * ?".
     */
    public void doUpdateStream(WFRComponent wfrcomponent, ResultSet resultset)
            throws Exception
    {      
        String sql = "";            
        List list;
        String fields[] = wfrcomponent.getFields();
        int i = fields.length;
        for(int j = 0; j < i; j++)
        {
            String field = fields[j];
            String digitalIdField = wfrcomponent.getProperty(ComponentProperty.CAMPO_COD_IMP_DIGITAL).trim();
            String key = (new StringBuilder()).append(field).append("@").append(wfrcomponent.getForm().getCode()).toString();
            if(getNewData().existsBytes(key))
            {
                Object newValue = getNewData().getObject(key);
                sql = "";
                list = new ArrayList();
                String setValues = "?";
                list.add(newValue);
                if(digitalIdField.length() > 0)
                {
                    setValues = (new StringBuilder()).append(setValues).append(", ").append(digitalIdField).append(" = ?").toString();
                    list.add(resultset.getObject(digitalIdField));
                }
                
                sql = "UPDATE " + wfrcomponent.getForm().getTable() + " SET " + field + " = " + setValues + " WHERE ";
                try
                {
                    // A key column absent from the row raises the undefined-primary-key error
                    // through sendError.
                    List primaryKeys = wfrcomponent.getForm().getPrimaryKeys();
                    for(int kix = 0; kix < primaryKeys.size(); kix++)
                    {
                        if(kix != 0)
                            sql = (new StringBuilder()).append(sql).append(" AND ").toString();
                        sql = (new StringBuilder()).append(sql).append(primaryKeys.get(kix)).append(" = ?").toString();
                        list.add(resultset.getObject(primaryKeys.get(kix).toString()));
                    }

                } catch(SQLException sqlexception) {
					logger.error("SYSTEM", sys.getCode(), sqlexception);
					sendError(ExceptionMessage.ERROR_PRIMARY_KEY_UNDEFINED_IN_FORM_SELECT, sqlexception);
        		} 
                logger.info("SYSTEM", sys.getCode(), sql);
                
                PreparedStatement ps = null;
                try
                {                    
                    // Statement and execution both use the sub-connection named by the form's
                    // FONTEDEDADOS property.
                    ps = connection(wfrcomponent.getForm().getProperty(ComponentProperty.FONTEDEDADOS)).getConnection().prepareStatement(sql);
                    Functions.setParams(ps, list);
                    
                    connection(wfrcomponent.getForm().getProperty(ComponentProperty.FONTEDEDADOS)).execStatement(ps);
                }
                finally
                {
                	DBConnection.close(ps);
                }
                // After the update the staged value is also written into the row, so the result
                // set matches the table.
                getNewData().updateResultSet(key, resultset, field);
            }
            // Runs for every field, written or not: rollBack is called for the key on the
            // original-data buffer and the staged bytes are removed.
            getOriginalData().rollBack(key);
            getNewData().removeBytes(key);
        }
    }    
    
    /**
     * Builds INSERT text for changed, non-auto-increment items in form-data order with one "?"
     * each, e.g. "INSERT INTO T (NOME, DATA) VALUES(?, ?)"; column names pass through
     * getEscapeField.
     */
    public String getInsertSQL(WFRForm wfrform, WFRResultSet resultset, WFRFormData wfrformdata)
        throws Exception
    {
        StringBuilder sql = new StringBuilder();
        StringBuilder values = new StringBuilder();

        boolean first = true;
        
        // The form's connection supplies only the empty-insert syntax; escaping uses the main
        // connection's properties.
        DBConnection db = wfrform.getConnection(this.db);
        
        List list = wfrformdata.getItems();
        
        sql.append("INSERT INTO " + wfrform.getTable());
        values.append("VALUES");

        for(int i = 0; i < list.size(); i++)
        {
        	WFRFormData.FormFieldItem item = (WFRFormData.FormFieldItem)list.get(i);
            if(!item.autoinc)
            	if (item.changed) {
            		if(!first)
            		{
            			values.append(", ");
            			sql.append(", ");
            		} else
            		{
            			values.append("(");
            			sql.append(" (");
            		}
            		sql.append(getEscapeField(item.field));
            		values.append("?");
            		first = false;
            	}
        }      
        
        
        if(!first)
        {
            sql.append(")");
            values.append(")");
            sql.append(" ").append(values);
        } else {
        	
            // With no column to insert, the database's empty-insert syntax from metadata is
            // appended; a database that has none rejects the insert with
            // ERROR_AT_LEAST_ONE_FIELD_WITH_DATA.
            String em = db.getMetaData().suportEmptyINSERT();
            if(em.length()>0) {
            	sql.append(em);
            }else{
            	throw new WFRException(ExceptionMessage.ERROR_AT_LEAST_ONE_FIELD_WITH_DATA);
            } 
        }
        
        return sql.toString();
    }
    
    /**
     * Wraps a column name in the connection's escape characters when it contains a space or any
     * character of the configured safeChars list, and only when all three properties are set.
     * Example: with [ and ] as escapes, "DATA NASC" becomes "[DATA NASC]"; otherwise the name is
     * returned as is.
     */
    private String getEscapeField(String field) throws Exception {
    	String safe = db.getProperties().safeChars.toString();
    	String esc_start = db.getProperties().escapeCharStart.toString();
    	String esc_end = db.getProperties().escapeCharEnd.toString();
    	if (safe.length()>0 && esc_start.length()>0  && esc_end.length()>0 ) {
        	for (int i = 0; i< field.length(); i++) {
        		if ((safe.indexOf(field.charAt(i)))!=-1 || field.contains(" ")) {
        			return esc_start+field+esc_end;
        		}
        	}
    	}
    	return field;
    }
    
    /**
     * Builds UPDATE text whose SET lists changed, non-auto-increment items and whose WHERE matches
     * every primary key, each with "?". Returns "" when no item changed, and doUpdate then runs no
     * statement.
     */
    private String getUpdateSQL(WFRForm wfrform, WFRResultSet wfrresultset, WFRFormData wfrformdata)
        throws Exception
    {
        String sql = "UPDATE " + wfrform.getTable() + " SET ";
        boolean first = true;
        List list = wfrformdata.getItems();
        for(int i = 0; i < list.size(); i++)
        {
        	WFRFormData.FormFieldItem item = (WFRFormData.FormFieldItem)list.get(i);
            if(!item.autoinc)
            	if (item.changed) {
            		if(!first)
            			sql += ", ";
            		sql += getEscapeField(item.field)+" = ?";
            		first = false;
            	}
        }

        sql +=" WHERE ";
        try {
            List primaryKeys = wfrform.getPrimaryKeys();
            for(int j = 0; j < primaryKeys.size(); j++)
            {
                if(j != 0)
                    sql +=" AND ";
                
                Object keyValue = null;
                // When the key was edited, its old value is used, so the statement still targets
                // the stored row.
                if (wfrresultset.hasOldValue(primaryKeys.get(j).toString())) {
                    keyValue = wfrresultset.getOldObject(primaryKeys.get(j).toString());
                } else {
                    keyValue = wfrresultset.getObject(primaryKeys.get(j).toString());
                	
                }
                
                sql += getEscapeField(primaryKeys.get(j).toString())+" = ?";
                // Key values join the form data as "<key>_PK" items, a null key as the text
                // "NULL".
                if (keyValue==null) {
                	wfrformdata.add(primaryKeys.get(j).toString()+"_PK", "NULL", null, false);
                } else 
                	wfrformdata.add(primaryKeys.get(j).toString()+"_PK", keyValue, null, false);
            }

        }
		catch(Exception sqlexception)
		{
			logger.error("SYSTEM", sys.getCode(), sqlexception);
			sendError(ExceptionMessage.ERROR_RECORD_UPDATE_FAILED, sqlexception, sqlexception.getMessage());
        }

        
        return first? "" : sql;
    }
    
    /**
     * True when text contains any fragment in the list; null text gives false.
     */
    private boolean containsString(List<String> list, String text) {
    	boolean contains = false;
    	if (text != null) {
	    	for (String t: list) {
	    		if (text.contains(t)) {
	    			contains = true;
	    			break;
	    		}
	    	}
    	}
    	return contains;
    }
    
    /**
     * Turns a write failure into a user message and always throws. A message containing a
     * configured primary-key fragment yields the form's translated primary-key message or
     * ERROR_RECORD_MAY_ALREADY_EXIST; else a foreign-key fragment yields the form's foreign-key
     * message or ERROR_RECORD_MAY_ALREADY_BE_USED_ANOTHER_INSERT; any other error is rethrown
     * unchanged.
     */
    public void checkException(WFRForm form, Exception e, ExceptionMessage operation, DBConnection db) throws Exception {
		if (db.getExceptionPrimaryKey() != null && containsString(db.getExceptionPrimaryKey(), e.getMessage())) {
		    String pkMessage = form.getProperty(ComponentProperty.MENSAGEM_ERRO_CHAVE_PRIMARIA).trim();            
		    if(pkMessage.length() > 0) {
		        String translatedMessage = Functions.translate(pkMessage, form, sys.getApplicationResources());
		        throw new Exception(translatedMessage, e);
		    } else {
		    	throw new WFRException(e, ExceptionMessage.ERROR_RECORD_MAY_ALREADY_EXIST, operation);
		    } 
		} else {
        	String fkMessage = form.getProperty(ComponentProperty.MENSAGEM_ERRO_CHAVE_ESTRANGEIRA).trim();        	
    		if (db.getExceptionForeignKey() != null && containsString(db.getExceptionForeignKey(), e.getMessage())) {
		        if(fkMessage.length() > 0) {
		            String translatedMessage = Functions.translate(fkMessage, form, sys.getApplicationResources());
		            throw new Exception(translatedMessage, e);
		        } else {
		            throw new WFRException(e, ExceptionMessage.ERROR_RECORD_MAY_ALREADY_BE_USED_ANOTHER_INSERT, operation);
		        }
	    	} else {
	    		throw e;
	    	}
		}    	
    }

    /**
     * Saves edits to the current row in this order: permission check, field collection,
     * _BEFORE_UPD trigger and "Antes de Gravar" rule (either can cancel), UPDATE built and bound,
     * version check, execution, then the row is refreshed from the form data and an optional
     * request-named procedure runs.
     */
    public WFRFormData doUpdate(WFRForm wfrform, WFRResultSet wfrresultset, HttpServletRequest request, PrintWriter out, boolean isDevelopment) throws Exception
    {
		

    	// When navigator actions are validated, the user needs a permission on the form that is
    	// not read-only, and getIMGAlter must be true.
    	checkActionPermission(sys.getSecurityProperties().formValidateNavigatorAction(), !getFormPermission(wfrform).getReadOnly() && wfrform.getIMGAlter());

		
    	WFRFormData wfrformdata = null;
        DBConnection db = wfrresultset.getConnection();
        String sql = "";        
        PreparedStatement ps = null;
        try
        {         
            boolean execute = true;
            // A row held in the cache has not reached the database, so saving it goes through
            // doInclude with skipupdate true.
            boolean isCached = ((CachedResultSet)wfrresultset).isCached();
            if(isCached)
            {
                return doInclude(wfrform, wfrresultset, request, out, isDevelopment, true); // registro em cache: grava pela inclusão
            }
            // Visible components are listed first; every value is collected, empty ones too, and
            // required checks apply.
            wfrformdata = checkFields(sortVisibleComponents(wfrform.getMainComponents()), true, request, wfrform, wfrresultset, true, true, out);
            wfrformdata.setDevelopmentMode(isDevelopment);
            wfrformdata.setCached(isCached);
            
            execute = wfrformdata.executeTrigger("_BEFORE_UPD");

            Variant variant = wfrformdata.executeRule("Antes de Gravar");
            if (variant != null && CANCELPOST.equals(variant.toString())) {
    	    	execute = false;
            }
            
            
            if (execute) {
            	sql = getUpdateSQL(wfrform, wfrresultset, wfrformdata);
            }
           
            // An empty SQL (nothing changed) skips the database but the row is still refreshed
            // below.
            if(execute && sql.length() > 0)
            {
                if(!((CachedResultSet)wfrresultset).isCached())
                {
                	StringBuffer params = new StringBuffer();
                	params.append(sql);
                    ps = db.getConnection().prepareStatement(sql);         
                    wfrformdata.setParams(ps, params);
                    
                    logger.info("SYSTEM", sys.getCode(), "Atualizando registro", params.toString());
                    
                    // The version check runs before the UPDATE, so a stale row aborts before
                    // anything is written.
                    checkCompetition(wfrform, db, wfrformdata);
                    
                    db.execStatement(ps);
                    
                    // Forms flagged to redo access rebuild the system's access data after the
                    // write.
                    if(wfrform.redoAccess())
                        sys.redoAccess(connection());
                } else
                {
                    getResultSetProperties(wfrresultset).setRefreshMode(REFRESH_CACHED);
                }
            }
            // Runs whether or not the UPDATE ran, including when the trigger or rule cancelled it.
            wfrformdata.updateResultSet();
            // An optional procedure named in the request runs afterwards with values from the row
            // and without a reload; exeStoredProcedureParams refuses names the form does not
            // declare.
            String procedureName = request.getParameter("storedProcedureName");
            if(procedureName != null && procedureName.length() > 0)
                exeStoredProcedureParams(wfrform, procedureName, Functions.fromISOtoBASE(request.getParameter("storedProcedureParams")), false, request);
        }
        catch(Exception exception)
        {
            // checkException always throws, so a failed update never returns form data.
            checkException(wfrform, exception, ExceptionMessage.LABEL_UPDATE, db);
        }

        finally
        {
            DBConnection.close(ps);
        }
        return wfrformdata;
    }    

    // Confere se a versão do registro no banco ainda é a mesma lida (concorrência)
    private void checkCompetition(WFRForm wfrform, DBConnection db,
			WFRFormData wfrformdata) throws Exception {
	
		// Optimistic version check, skipped when the form has no version field or the row's
		// version is null. Example with version field VERSAO and keys ID, SEQ: "SELECT <first key>
		// FROM T WHERE VERSAO = ? AND ID = ? AND SEQ = ?", bound with the row's version then its
		// keys; no row back means the stored version or keys differ and raises
		// ERROR_CHECK_COMPETITION_FAILED.
		if (wfrform.getProperty(ComponentProperty.CAMPO_VERSAO).length()<=0) {
			return;
		}
		

		if (wfrformdata.getResultSet().getObject(wfrform.getProperty(ComponentProperty.CAMPO_VERSAO))==null) {
			return;
		}
		
	    List list = wfrform.getPrimaryKeys();
        StringBuilder sb = new StringBuilder();   
        sb.append("SELECT " + list.get(0) + " FROM " + wfrform.getTable() + " WHERE "+ wfrform.getProperty(ComponentProperty.CAMPO_VERSAO) + " = ?");
        for(WFRMetaData mtd: (List<WFRMetaData>)list) {
        	sb.append(" AND " + mtd.getField() + " = ?");
        }

		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = db.getPreparedStatement(sb.toString());
			ps.setObject(1, wfrformdata.getResultSet().getObject(wfrform.getProperty(ComponentProperty.CAMPO_VERSAO)));
			for (int i =1; i<=list.size(); i++)
				ps.setObject(i+1, wfrformdata.getResultSet().getObject(((WFRMetaData)list.get(i-1)).getField()));
			rs = ps.executeQuery();
			
			
			if (!rs.next()) {
				throw new WFRException(ExceptionMessage.ERROR_CHECK_COMPETITION_FAILED);
			} 
			
			
		} finally {
			DBConnection.close(rs);
			DBConnection.close(ps);
		}

	}

	/**
	 * Runs a before-trigger procedure if the database has it, binding its IN parameters by name
	 * from the form data. With update set, the first result row is read back: each column
	 * overwrites or adds the same-named form field, a CANCELPOST column makes the method return
	 * false, and a SEMPARAM column stops write-back for itself and every later column. Without
	 * update it is only executed; a procedure that does not exist leaves everything as is and
	 * returns true.
	 */
	public boolean execTriggerBefore(WFRForm wfrform, WFRFormData wfrformdata, String procedureName, boolean update)
        throws Exception
    {
        CallableStatement callablestatement = null;
    	boolean result = true;
        try {
            DBConnection db = wfrform.getConnection(connection());
            // Whether the procedure name ends in _BEFORE_UPD is passed on to changeValue for each
            // returned column.
            boolean triggerAtualiza = procedureName.endsWith("_BEFORE_UPD");
            StringBuffer params = new StringBuffer();
            if(db.getMetaData().procedureExists(procedureName))
            {
                List list = db.getMetaData().procedureINFields(procedureName);
                String placeholders = "";
                for(int i = 0; i < list.size(); i++)
                {
                    if(placeholders.length() > 0)
                        placeholders = (new StringBuilder()).append(placeholders).append(", ").toString();
                    placeholders = (new StringBuilder()).append(placeholders).append("?").toString();
                }

                callablestatement = db.getConnection().prepareCall("{call " + procedureName + "(" + placeholders + ")}");
                params.append("{call " + procedureName + "(" + placeholders + ")"+'\n');
                
                for(int j = 0; j < list.size(); j++)
                {
                    String inField = (String)list.get(j);
                    // Bound in the order the procedure metadata lists its IN parameters.
                    Object value = wfrformdata.getValue(new String[] {inField});

                    Functions.setParam(callablestatement, j + 1, value);
                    if (value != null)
                    	params.append("IN ("+inField+") "+(j + 1) + ". " + value.toString()+'\n');
                    else
                    	params.append("IN ("+inField+") "+(j + 1) + ". NULL"+'\n');
                }

                logger.info("SYSTEM", sys.getCode(), "Executando procedure de before: " + procedureName, params.toString());
                if(update)
                {
                	
                	StringBuffer outParams = new StringBuffer();
                	
                	ResultSet rs=null;
                	
                	try {
	                    rs = db.execQueryStatement(callablestatement);
	                    
	                    boolean throwError = true;
	
	            		// Only the first row is read; no result set or no row means no output
	            		// values.
	            		if(rs != null && rs.next() ) {
	                    for(int column = 1; column <= rs.getMetaData().getColumnCount(); column++)
	                    {
	                        String columnName = rs.getMetaData().getColumnName(column);
	                        
	                        // throwError never turns back on, so SEMPARAM and all columns after it
	                        // skip write-back, though the CANCELPOST test still runs for them.
	                        if (columnName.equalsIgnoreCase("SEMPARAM")){
	                        	throwError = false;
	                        } 
	                        if (columnName.equalsIgnoreCase(CANCELPOST)) {
		                    	result = false;
	                        } 
	                        if (throwError) {
		                        // A column not yet in the form data is added only when a component
		                        // is bound to it; otherwise the check below throws
		                        // ERROR_PROCEDURE_OUT_FIELD_DOESNT_EXIST.
		                        if(!wfrformdata.contains(columnName))
		                        {
		                            List components = wfrform.getComponentsByField2(columnName);
		                            if(components.size() > 0)
		                            {
		                                WFRComponent wfrcomponent = (WFRComponent)components.get(0);
		                                wfrformdata.add(columnName, rs.getObject(columnName), wfrcomponent, false);
		                            }
		                        } else
		                        {
		                        	wfrformdata.changeValue(columnName, rs.getObject(columnName), triggerAtualiza);
		                        }
		                        if(!wfrformdata.contains(columnName)) {
		                            throw new WFRException(ExceptionMessage.ERROR_PROCEDURE_OUT_FIELD_DOESNT_EXIST, columnName, procedureName, wfrform.getDescription(), wfrform.getCode());
		                        }
		                        
		                        if (rs.getObject(columnName)!=null)
		                        	outParams.append("OUT "+columnName+" = "+rs.getObject(columnName).toString()+'\n');
		                        else
		                        	outParams.append("OUT "+columnName+" = NULL"+'\n');
	                        }
	                    }	                    
	                    
	            		}
                	} finally {
                		DBConnection.close(rs);
                	}

            		if (outParams.length()>0)
                		logger.info("SYSTEM", sys.getCode(), "Modificando campos de sa\u00EDda", outParams.toString());                	
                    
                } else
                {
                    // Without update the procedure is executed without reading results, and the
                    // method returns true.
                    db.execStatement(callablestatement);
                }
            }
        } catch (Exception e) {
			throw e;		
		}
        finally {
        	DBConnection.close(callablestatement);
        }
        return result;
    }    
    

    public WFRFormData doInclude(WFRForm wfrform, WFRResultSet wfrresultset, HttpServletRequest request, PrintWriter out, boolean isDevelopment) 
    			throws Exception
    {
        return doInclude(wfrform, wfrresultset, request, out, isDevelopment, false);
    }

    /**
     * Stable partition: visible components first, then invisible ones, each group in original
     * order. checkFields keeps the first component per field, so a visible input wins over a
     * hidden one bound to the same field.
     */
    private List<WFRComponent> sortVisibleComponents(List<WFRComponent> list) {
    	List<WFRComponent> visible = new ArrayList<WFRComponent>();
    	List<WFRComponent> invisible = new ArrayList<WFRComponent>();
    	

        for (WFRComponent c: list){
        	if (c.isVisible())
        		visible.add(c);
        	else
        		invisible.add(c);
        }    
        
        List<WFRComponent> sortedList=new ArrayList<WFRComponent>(list.size());
        sortedList.addAll(visible);
        sortedList.addAll(invisible);
        
    	return sortedList;
    }

	/**
	 * Looks up the current user's permission on the form by its code string.
	 */
	private WFRAccessPermission getFormPermission(WFRForm form) throws Exception {
		return sys.getAccess().getFormPermission(getUser(), form.getCodeStr());
	}
	
	/**
	 * Throws only when validation is on (form true) and the permission is absent; with validation
	 * off every action passes.
	 */
	public void checkActionPermission(boolean form, boolean permissao) throws WFRException {
		if(form && !permissao)
    		throw new WFRException(ExceptionMessage.ERROR_DENIED_ACTION_PERMISSION);
	}

    /**
     * Inserts a new row, or queues it when the result set caches writes. skipupdate, set when
     * doUpdate saves a cached row, makes fields be collected with isUpdate false and a cached
     * insert be updated by updateSQLInsert instead of added by cacheInsert.
     */
    public WFRFormData doInclude(WFRForm wfrform, WFRResultSet wfrresultset, HttpServletRequest request, PrintWriter out, boolean development, boolean skipupdate)
    			throws Exception {
    	
		// Inserting needs the include permission and getIMGInclude to be true when navigator
		// actions are validated.
		checkActionPermission(sys.getSecurityProperties().formValidateNavigatorAction(), getFormPermission(wfrform).getInclude() && wfrform.getIMGInclude());
		DBConnection db = wfrresultset.getConnection();
    	

        WFRFormData data = checkFields(sortVisibleComponents(wfrform.getMainComponents()), true, request, wfrform, wfrresultset, true, !skipupdate, out);
        data.setDevelopmentMode(development);
        // Here doCache decides whether the insert is cached, whereas doUpdate and doDelete ask
        // isCached.
        boolean isCached = ((CachedResultSet)wfrresultset).doCache();
        data.setCached(isCached);

        String tobemagic=null;
        try {        	
            boolean execute = true;
            // The _BEFORE_INS trigger runs before the rule; a false result skips both the rule and
            // the INSERT, and caching as well.
            execute = data.executeTrigger("_BEFORE_INS");

            // The row is updated from the form data before any INSERT, and again after it so an
            // auto-increment value reaches the row.
            data.updateResultSet();
            
            
            String sql = "";
            if (execute) {
	            if(!isCached)
	            {
					StringBuffer params = new StringBuffer();

	            	Variant variant = data.executeRule("Antes de Inserir");
	                if (variant != null && CANCELPOST.equals(variant.toString())) {
	        	    	execute = false;
	                }
	                
	                if (execute) {
		                sql = getInsertSQL(wfrform, wfrresultset, data);
		                params.append(sql);
		                // The connection runs the INSERT and, when the form has an auto-increment
		                // field, returns its new value, which is written into both the form data
		                // and the row.
		                Object autoincValue = db.execInsertStatement(sql, wfrform.getTable(), data.getAutoincField()!=null? data.getAutoincField().field:null, data, params);
		                if(autoincValue != null)
		                {
		                	data.changeValue(data.getAutoincField().field, autoincValue);
		                    wfrresultset.updateObject(data.getAutoincField().field, autoincValue);                
		                }
		                
		                data.updateResultSet();
		                if(wfrform.redoAccess())
		                    sys.redoAccess(connection());
	                }
	            } else
	            {
	            	// Cached inserts keep their SQL in the form data, and the result set is
	            	// switched to cached refresh mode.
	            	data.setSQL(getInsertSQL(wfrform, wfrresultset, data));	                
	                if(skipupdate)
	                    ((CachedResultSet)wfrresultset).updateSQLInsert(data);
	                else
	                    ((CachedResultSet)wfrresultset).cacheInsert(data);
	                getResultSetProperties(wfrresultset).setRefreshMode(REFRESH_CACHED);
	            }		
            }
            // Same optional request-named procedure as in doUpdate, run after the insert or the
            // caching.
            tobemagic = request.getParameter("storedProcedureName");
            if(tobemagic != null && tobemagic.length() > 0)
                exeStoredProcedureParams(wfrform, tobemagic, Functions.fromISOtoBASE(request.getParameter("storedProcedureParams")), false, request);	            
        } catch (Exception e) {
            logger.error("SYSTEM", sys.getCode(), e);
	        // Logged, then mapped by checkException, which always throws.
	        checkException(wfrform, e, ExceptionMessage.LABEL_INCLUDE, db);
        } 

        return data;
    }

    /**
     * Deletes the current row by its primary keys. The _BEFORE_DEL trigger always runs, but the
     * "Antes de Deletar" rule, the version check and the DELETE run only for result sets that are
     * not cached; excuteDel commits right after.
     */
    public WFRFormData doDelete(WFRForm wfrform, WFRResultSet wfrresultset, HttpServletRequest request, PrintWriter out, boolean excuteDel, boolean development)
	        	throws Exception {
    	
    	
    	// Deleting needs the delete permission and getIMGDelete to be true when navigator actions
    	// are validated.
    	checkActionPermission(sys.getSecurityProperties().formValidateNavigatorAction(), getFormPermission(wfrform).getDelete() && wfrform.getIMGDelete());
    	
        DBConnection db = wfrresultset.getConnection();
        
        // Pending edits are discarded first, so the key values and the form data come from the
        // stored row.
        wfrresultset.cancelRowUpdates();
        WFRFormData wfrformdata = checkRsFields(wfrform, wfrresultset, request, out);
        wfrformdata.setDevelopmentMode(development);
        boolean execute = true;
        boolean isCached = ((CachedResultSet)wfrresultset).isCached();
        wfrformdata.setCached(isCached);
        execute = wfrformdata.executeTrigger("_BEFORE_DEL");
        
        StringBuilder sql = new StringBuilder("DELETE FROM " + wfrform.getTable() + " WHERE ");
        List primaryKeys = wfrform.getPrimaryKeys();
        List parameters = new ArrayList();
        
        for(int kix = 0; kix < primaryKeys.size(); kix++)
        {
            if(kix != 0)
                sql.append(" AND ");
            
            String keyField = ((WFRMetaData)primaryKeys.get(kix)).toString();
            Object keyValue = wfrresultset.getObject(keyField);
            // Each key value is bound as Data with the column's SQL type, e.g. "DELETE FROM T
            // WHERE ID = ? AND SEQ = ?" with two typed values.
            int typ = wfrresultset.getMetaData().getColumnType(wfrresultset.findColumn(keyField));
            sql.append(getEscapeField(((WFRMetaData)primaryKeys.get(kix)).toString()) + " = ?");
            parameters.add(new Data(keyValue, typ));
        }
        PreparedStatement ps = null;
        try
        {
        	
            if(execute && !isCached)
            {
            	StringBuffer params = new StringBuffer();
            	params.append(sql);
                Variant variant = wfrformdata.executeRule("Antes de Deletar");
                if (variant != null && CANCELPOST.equals(variant.toString())) {
        	    	execute = false;
                }
                
                if (execute) {
	                ps = db.getConnection().prepareStatement(sql.toString());         
	                Functions.setParams(ps, parameters, params);	    
	                logger.info("SYSTEM", sys.getCode(), "Excluindo registro", params.toString());
	            
	                checkCompetition(wfrform, db, wfrformdata);
	            
	                db.execStatement(ps);	                
	                // Commits on the form's connection only when the caller asks for it.
	                if(excuteDel)
	                    db.getConnection().commit();
                
                }
            }
        }
        catch(Exception exception)
        {
            logger.error("SYSTEM", sys.getCode(), exception);	        
	        checkException(wfrform, exception, ExceptionMessage.LABEL_DELETE, db);
        }
        finally
        {
            DBConnection.close(ps);
        }
        return wfrformdata;
    }    

    /**
     * Stages a captured image for a field. The bytes go to a temporary jpg file, the field's
     * current bytes are saved once as the original, and the new bytes are staged and written into
     * the row. The fir text is then registered for a digital id stored in digitalIdField; a
     * registration failure is only logged, and the temporary file is deleted in every case.
     */
    public void writeDigitalToStream(String field, String digitalIdField, byte digitalBytes[], String fir, boolean encrypted, WFRForm wfrform, ResultSet rs)
        throws Exception
    {

    	File file = new File(BinaryData.generateFullFile(digitalBytes, "jpg"));
        try {
        String key = (new StringBuilder()).append(field).append("@").append(wfrform.getCode()).toString();
        // The original snapshot is taken only on the first change, so repeated writes still roll
        // back to the stored value.
        if(!getOriginalData().existsBytes(key))
            getOriginalData().setBytesFromResultSet(key, rs, field);
        getNewData().setBytes(key, file, rs, field);
        getNewData().updateResultSet(key, rs, field);
        try
        {
            int digitalId = sys.getDigitalCapture().add(fir);
            rs.updateInt(digitalIdField, digitalId);
            logger.info("SYSTEM", sys.getCode(), "Adicionado: "+digitalId);
        }
        catch(Exception exception) {
		    logger.error("SYSTEM", sys.getCode(), exception);	        
        }
        } finally {
            file.delete();
        }
    }

    /**
     * Same staging as writeDigitalToStream, from a file here and from a byte array below, without
     * a digital id.
     */
    public void writeFileToStream(String field, File file, WFRForm wfrform, ResultSet rs)
        throws Exception
    {
        String key = (new StringBuilder()).append(field).append("@").append(wfrform.getCode()).toString();
        if(!getOriginalData().existsBytes(key))
            getOriginalData().setBytesFromResultSet(key, rs, field);
        getNewData().setBytes(key, file, rs, field);
        getNewData().updateResultSet(key, rs, field);
    }

    public void writeBytesToStream(String field, byte bytes[], WFRForm wfrform, ResultSet resultset)
        throws Exception
    {
        String key = (new StringBuilder()).append(field).append("@").append(wfrform.getCode()).toString();
        if(!getOriginalData().existsBytes(key))
            getOriginalData().setBytesFromResultSet(key, resultset, field);
        getNewData().setBytes(key, bytes, resultset, field);
        getNewData().updateResultSet(key, resultset, field);
    }    
    
    public void rollBackImages(WFRForm wfrform, ResultSet resultset)
        throws Exception
    {
        // Restores images and also removes them from the new-data buffer.
        rollBackImages(wfrform, resultset, true);
    }

    // Monta recursivamente a condição WHERE a partir da árvore de critérios em JSON
    public String getWhereJsonCondition(JsonObject constraints, List<String> constraintsJSON, ResultSet masterResultSet, String where, 
    		Criteria criteria, String joinOperator,
			boolean masterdetail, List<Object> list, DBConnection db, HttpServletRequest request, String mainOperator) throws Exception {    
    	
		// Renders the JSON criteria tree recursively. A node with "criterias" is a group whose
		// children are joined by the root's "mainCriteria", which is read on the first call of a
		// walk only; a node with "_constructor" carries its own "mainOperator" and child list; any
		// other node is a leaf that takes the next name from constraintsJSON. Example: a group
		// under AND with leaves A and B gives "( (A … ?)", then "  AND (B … ?)", then the group's
		// closing ")".
		if(GLOBAL_INDEX == 0 && MAIN_CRITERIA.length() == 0) {
			MAIN_CRITERIA = constraints.getString("mainCriteria");
		}

		if(constraints.getJsonArray("criterias") != null) {
    		JsonArray criterias = constraints.getJsonArray("criterias");
    		int csize = criterias.size();
    		boolean isConstructor = false;
    		
    		for(int i=0; i<csize; i++) {
	    		isConstructor = criterias.getJsonObject(i).getJsonObject("_constructor") != null;
	    		// Children get an empty where while nothing has been emitted, so doOperator opens
	    		// "(", and " " afterwards, so doOperator prefixes the join word.
	    		String r = getWhereJsonCondition(criterias.getJsonObject(i), constraintsJSON, masterResultSet, (FIRST==true)?"":" ", criteria, MAIN_CRITERIA, masterdetail, list, db, request, "");
	    		where += r;
				if (FIRST)
					FIRST = false;    			
			}
    		// The group closes the parenthesis its first leaf opened, except when its only child
    		// is a constructor.
    		if (!(csize == 1 && isConstructor)) {
	    		where += ")";
    		}
    		
    		// While the root operator is NOT, each group's text is prefixed with " NOT ".
    		if (MAIN_CRITERIA.equals("NOT"))	
    			where = " "+MAIN_CRITERIA+" "+where;
    		
    		
    		return where;
    		
    	} else	if(constraints.getJsonObject("_constructor") != null) {
				
    		String condition, statement = "";
			JsonObject constructor = constraints.getJsonObject("_constructor");
			String mainCriteria = constructor.getString("mainOperator");

			// A NOT constructor after the first condition is combined with an operator in front:
			// with no enclosing operator it takes the root's, or AND when the root is NOT; under a
			// NOT it takes AND; otherwise the enclosing one, e.g. OR NOT.
			if (mainCriteria.equals("NOT") && !FIRST) {
				if (mainOperator.length() == 0 && MAIN_CRITERIA.equals("NOT")) {
					mainCriteria = "AND "+mainCriteria;
				}else if (mainOperator.equals("NOT")) {
					mainCriteria = "AND "+mainCriteria;
				} else if (mainOperator.length() == 0) {
					mainCriteria = MAIN_CRITERIA+" "+mainCriteria;
				} else {
					mainCriteria = mainOperator+" "+mainCriteria;
				}
				NOT_OPERATOR = mainCriteria;
			}
						
			JsonArray criteria2 = constructor.getJsonArray("criteria");
			// Whether any child is itself a constructor decides whether the first child starts
			// with an empty where and whether the list is closed with ")".
			boolean isConstructor = checkConstainsCriteria(criteria2);
			int ssize = criteria2.size();
			
			for(int k = 0; k < ssize; k++) {
				condition = getWhereJsonCondition(criteria2.getJsonObject(k), constraintsJSON, masterResultSet, ((k==0 && isConstructor) || FIRST)?"":" ", criteria, mainCriteria, masterdetail, list, db, request, mainCriteria);
				// When called with a non-empty where, the first child's text is prefixed with the
				// operator unless it already starts with it.
				if (where.length()>0 && k==0) {
					if (!condition.trim().startsWith(mainCriteria)) {
						statement += mainCriteria+condition;
					}else {
						statement += condition;
					}
				}else {
					statement += condition;
				}
				// The closing parenthesis is added after the last child when there are several
				// children, something was emitted before, and a child is a constructor.
				if (ssize>1 && k+1==ssize && !FIRST && isConstructor)
					statement += ")";
				
				if (FIRST)
					FIRST = false;
			}
			
			return statement;

    	} else {
    		
    		// Leaves consume constraintsJSON in visit order, so the list must name the tree's
    		// leaves in that same order and hold at least as many entries.
    		String CI = constraintsJSON.get(GLOBAL_INDEX);
    		String condition = doOperator(masterResultSet, where, CI, criteria.getItem(CI), joinOperator, masterdetail, list, db, request);
    		GLOBAL_INDEX++;
    		return condition;
		}
    	
    	
	}
    
    /**
     * Returns true as soon as one element holds a "_constructor" object; setting i to size ends
     * the loop.
     */
    public boolean checkConstainsCriteria(JsonArray jsa) throws Exception {
		int size = jsa.size();
		boolean hasConstructor = false;
		for(int i = 0;i < size; i++) {
			JsonObject jso = jsa.getJsonObject(i);
			if (jso.getJsonObject("_constructor")!=null) {
				i=size;
				hasConstructor = true;
			}
		}
		return hasConstructor;
	}
    
    /**
     * For each field of the form's main image components with an original snapshot, the original
     * is written back into the row, the snapshot removed, and the staged new value rolled back;
     * removeFromNBD is passed to that rollback.
     */
    public void rollBackImages(WFRForm wfrform, ResultSet resultset, boolean removeFromNBD) throws Exception {
        for(int i = 0; i < wfrform.getMainImages().size(); i++)
        {
            WFRComponent wfrcomponent = wfrform.getMainImages().get(i);
            String fields[] = wfrcomponent.getFields();
            int j = fields.length;
            for(int k = 0; k < j; k++)
            {
                String field = fields[k];
                String key = (new StringBuilder()).append(field).append("@").append(wfrform.getCode()).toString();
                if(getOriginalData().existsBytes(key))
                {
                    getOriginalData().updateResultSet(key, resultset, field);
                    getOriginalData().removeBytes(key);
                    getNewData().rollBack(key, removeFromNBD);
                }
            }
        }
    }

    static 
    {
        // One logger shared by all instances.
        logger = Logger.getLogger(WFRData.class);
    }    
    
	/**
	 * Always throws: e itself when its message is a pipe user error message, otherwise a
	 * WFRException built from message and params.
	 */
	public void sendError(ExceptionMessage message, Exception e, Object... params) throws Exception {
		if (Functions.isPipeUserErrorMessage(Functions.getExceptionMessage(e, sys.getResources()))) {
			throw e;
		} else {
			throw new WFRException(message, params);
		}
	}

	public HTMLInterface getHtmlInterface() {
		return htmlInterface;
	}
	
	/**
	 * Both work-boundary methods pass the request to the main connection's matching call.
	 */
	public void endWork(HttpServletRequest request) {
		db.endWork(request);
	}
	
	public void beginWork(HttpServletRequest request) {
		db.beginWork(request);
	}

	public String getDataConnection() {
		return dataConnection;
	}
	
}
