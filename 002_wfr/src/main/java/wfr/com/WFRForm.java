/*
 * Builds the in-memory model of a screen form from its stored properties and from the metadata of
 * its SELECT statement. The constructor gets the properties from a subclass hook, then create()
 * reads toolbar flags, SQL, keys, defaults and masks, places the subclass-supplied components on
 * tabs, and analyses columns against a metadata result set (or, without SQL, lets each component
 * build its own SQL metadata). Components are indexed in case-insensitive maps keyed as field or
 * name plus '@' plus the owning form code, and those indexes feed dependence detection and
 * lookups. Grid and detail subforms come from 'G' and 'D' components, resolved lazily and cached.
 */
package wfr.com;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.JsonObject;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.rules.WFRRuleJSManager;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.ArrayListCI;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;

/**
 * Implements ComponentInterface so a form answers getProperty, getActions and getForm like a
 * component; property reads are delegated to the form's 'F' component, which createComponents
 * picks out of the subclass list.
 */
public abstract class WFRForm implements ComponentInterface, Serializable {
  
  private static Logger     logger                         = Logger.getLogger(WFRForm.class);
  
  private static final long serialVersionUID               = 3790900546304204151L;
  /**
   * Event name to action list, compared case-insensitively. It is filled only from the first 'F'
   * component in createComponents, so a form without one has no actions and getActions returns
   * null for every event name.
   */
  protected Map<String, List<WFRAction>> actions                    = new TreeMap<String, List<WFRAction>>(String.CASE_INSENSITIVE_ORDER);
  /**
   * Every component passed through addComponent, in insertion order, including generated ones;
   * note that getAllComponents returns ownComponents, not this list.
   */
  protected List<WFRComponent> allComponents                 = new ArrayList<WFRComponent>();
  /**
   * Metadata of every non-binary column of the form SQL, in result set order; binary columns are
   * kept only in allFieldsIclBinary.
   */
  protected List<WFRMetaData> allFields                     = new ArrayList<WFRMetaData>();
  
  /**
   * Metadata of every column whose metadata could be built, binary ones included.
   */
  protected List<WFRMetaData> allFieldsIclBinary            = new ArrayList<WFRMetaData>();
  
  /**
   * Column name to metadata for non-binary columns only, so getFieldMetaData returns null for a
   * binary or unknown column.
   */
  protected Map<String, WFRMetaData> allFieldsMap = new TreeMap<String, WFRMetaData>(String.CASE_INSENSITIVE_ORDER);
  
  protected int               code;
  
  protected String            codeStr;
  
  protected String            color;
  
  /**
   * Components keyed by String.valueOf of their code; getComponent expects that string, e.g. "15"
   * for code 15.
   */
  protected Map<String, WFRComponent> components                 = new TreeMap<String, WFRComponent>(String.CASE_INSENSITIVE_ORDER);
  
  protected int               componentsMinAreaHeight;
  
  protected int               componentsMinAreaWidth;
  
  /**
   * Components keyed as field + '@' + owning form code, for both the component's fields and its
   * parameters. A component on form 12 with field NOME and parameter UF appears under "NOME@12"
   * and "UF@12".
   */
  protected Map<String, List<WFRComponent>> componentsByField         = new TreeMap<String, List<WFRComponent>>(String.CASE_INSENSITIVE_ORDER);
  
  /**
   * Same key scheme as componentsByField but only for the component's own fields, never its
   * parameters; in the example above only "NOME@12" would be present.
   */
  protected Map<String, List<WFRComponent>> componentsByField2        = new TreeMap<String, List<WFRComponent>>(String.CASE_INSENSITIVE_ORDER);
  
  /**
   * Component by name + '@' + owning form code; the first component registered under a key keeps
   * it, later ones with the same name are not stored.
   */
  protected Map<String, WFRComponent> componentsByName                = new TreeMap<String, WFRComponent>(String.CASE_INSENSITIVE_ORDER);
  
  /**
   * Holds only components of type 'W', keyed by their code string, filled by addComponent.
   */
  private Map<String, WFRComponent> componentsMkrFlow             = new TreeMap<String, WFRComponent>(String.CASE_INSENSITIVE_ORDER);
  
  protected char              creationType;
  
  protected DBConnection      db;
  /**
   * Field name to default value parsed from FNT_SQLDEFAULT in create; analizeFields copies a
   * non-empty entry onto the matching component data field.
   */
  protected Map<String, String> defaults       = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
  
  protected String            description;
  
  /**
   * Subform to the 'D' component that embeds it, filled by processRecursiveForms and read by
   * getDetailPanel.
   */
  protected Map<WFRForm, WFRComponent>        details                        = new HashMap<WFRForm, WFRComponent>();
  
  /**
   * Components that are not read-only and use at least one field listed in updatable; rebuilt from
   * empty on each analizeFields run.
   */
  protected ArrayList<WFRComponent> editables                       = new ArrayList<WFRComponent>();
  
  protected List<Object>      errors                         = new ArrayList<Object>();
  
  /**
   * Entries of FNT_SQLUPDATE split on newline and ';'.
   */
  protected List<String>      fieldsToUpdate                 = new ArrayListCI<String>();
  
  // Campos e critérios de pesquisa na grid
  protected List<String>      arrOrderFields                 = new ArrayListCI<String>();
  
  protected JsonObject        jsonWhere                      = null;
  
  protected WFRComponent      formComponent;
  protected WebrunProperties  formProperties       = new WebrunProperties();
  
  /**
   * Set only after processRecursiveForms finishes its loop, so a failing pass is retried on the
   * next call to getRecursiveGrids or getRecursiveSubForms.
   */
  private boolean             formsProcessed;
  
  /**
   * Grid column names from FNT_CAMPOGRADE; analizeFields fills it with all result set columns when
   * empty and rewrites each entry to its column label.
   */
  protected List<String>      gFields                        = new ArrayListCI<String>();
  
  protected List<WFRMetaData>  gridFields                     = new ArrayList<WFRMetaData>();
  
  protected List<WFRForm>      grids                          = new ArrayList<WFRForm>();
  
  protected String            guid;
  protected boolean           hasCrypt;
  
  protected int               height;
  
  protected boolean           img_alter;
  
  protected boolean           img_cancel;
  
  protected boolean           img_delete;
  
  protected boolean           img_exit;
  
  protected boolean           img_first;
  
  protected boolean           img_help;
  
  protected boolean           img_include;
  
  protected boolean           img_last;
  
  protected boolean           img_next;
  
  protected boolean           img_previous;
  
  protected boolean           img_print;
  
  protected boolean           img_save;
  
  protected boolean           img_update;
  
  protected boolean           img_util;
  
  protected boolean           img_save_more = true;
  
  protected boolean           img_log = true;
  
  protected boolean           img_default_values = true;
  
  private boolean                     findTabAllowHTMLReport = true;
  private boolean                     findTabAllowTXTReport = true;
  private boolean                     findTabAllowXMLReport = true;
  private boolean                     findTabAllowListReport = true;
  private boolean                     findTabAllowGridOrder = true;
  private boolean                     findTabAllowGridOrderRemove = true;
  
  private boolean                     findTabAllowImportData = true;
  private boolean                     allowReportsDefault = true;
  
  /**
   * Entries of FNT_CAMPOCHAVE split on newline and ';', kept as written, unlike pKeys which
   * analizeFields may rewrite or replace.
   */
  protected List<String>      keyFields                      = new ArrayListCI<String>();
  
  protected List<WFRComponent> mainCom                        = new ArrayList<WFRComponent>();
  
  protected List<WFRComponent> mainImages                     = new ArrayList<WFRComponent>();
  
  protected List<WFRComponent> invisibles                     = new ArrayList<WFRComponent>();
  
  protected Map<String, String> masks          = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
  
  protected boolean           onlyManager;
  
  protected boolean           onlyRootManager;
  
  protected List<WFRComponent> ownComponents                  = new ArrayList<WFRComponent>();

  
  /**
   * SQL parameter names found in the form SQL, sorted and then reversed, so they are held in
   * descending string order.
   */
  protected List<String>      parameters                     = new ArrayListCI<String>();
  
  /**
   * Key column names: from FNT_CAMPOCHAVE or an immutable empty list, then rewritten to column
   * labels or replaced by the candidate keys in analizeFields. An empty list is replaced before
   * any set or remove call reaches it.
   */
  protected List<String>      pKeys                          = new ArrayListCI<String>();
  
  protected int               posX;
  
  protected int               posY;
  
  /**
   * Metadata built from the final pKeys list, skipping binary columns; getPrimaryKeysSQL reads the
   * real field names from here.
   */
  protected List<WFRMetaData>  primaryKeys                    = new ArrayList<WFRMetaData>();
  
  protected List<WFRForm>      recursiveGrids                 = new ArrayList<WFRForm>();
  protected List<WFRForm>      recursiveSubForms              = new ArrayList<WFRForm>();
  
  protected boolean           redoAccess;
  
  protected int               reportCode                     = -1;
  
  /**
   * Transient, so it is not serialized and stays null after deserialization until createJSManager
   * runs again.
   */
  protected transient WFRRuleJSManager ruleJSManager;
  
  protected List<WFRComponent> screenEditables                = new ArrayList<WFRComponent>();
  
  protected List<WFRMetaData>  searchFields                   = new ArrayList<WFRMetaData>();
  
  /**
   * Search field names from FNT_CAMPOPESQUISA, rewritten to column labels in analizeFields before
   * their metadata goes into searchFields.
   */
  protected List<String>      sFields                        = new ArrayListCI<String>();
  
  /**
   * Tabs ordered by their natural ordering; built in create after the find tab is added, and
   * rebuilt unsorted by processForm.
   */
  protected List<WFRTab> sortedTabs                  = new ArrayList<WFRTab>();
  
  protected String            SQL = "";
  
  protected List<WFRForm> subForms          = new ArrayList<WFRForm>();
  
  protected WFRSystem         sys;
  
  protected String            table                          = "";
  
  protected Map<String, WFRTab> tabs                  = new TreeMap<String, WFRTab>(String.CASE_INSENSITIVE_ORDER);
  
  protected char              type;
  /**
   * Fields the form may write, from FNT_SQLUPDATE with commas turned into newlines, so "A,B\nC"
   * yields A, B and C; a component is editable only when it uses one of them.
   */
  protected List<String>      updatable                      = new ArrayListCI<String>();
  
  protected int               width;
  
  protected boolean           logable;
  protected Resources resources;
  protected boolean isSystemMainForm;
  
  /**
   * Names of server rules that may affect other forms; only filled for external forms, otherwise
   * it stays null.
   */
  protected List<String> externalFormDependentRules;
  
  /**
   * Nome da aba padrão do formulário.
   */
  public static final String DEFAULT_TAB_NAME = "01-Cadastro"; //$NON-NLS-1$
  
  /**
   * Tab used when addComponent gets an empty title; each addComponent call updates it, so untitled
   * components land on the tab of the component added just before them.
   */
  public String lastTabCreated = DEFAULT_TAB_NAME;
  
  /**
   * Cria um formulário vazio.
   */
  public WFRForm() {
    // Do nothing
  }
  
  /**
   * Construtor básico
   * @param sys Sistema ao qual o formulário pertence.
   * @param db Conexão com o banco de dados.
   * @param code Código do formulário
   * @throws Exception
   */
  public WFRForm(final WFRSystem sys, final DBConnection db, final int code) throws Exception {
    // The system resources must be set before create, because create and addComponent build WFRTab
    // objects with them; the subclass hook supplies the only property set create reads.
    this.db = db;
    this.sys = sys;
    this.code = code;
    this.resources = sys.getResources();
    this.formProperties = createFormProperties();
    this.create(formProperties);
    
  }
  
  public boolean getLogable() {
    return this.logable;
  }
  
  /**
   * Non-recursive shortcut: updates this form only, leaving grid forms unchanged.
   */
  public final void setLogable(final boolean logable, final DBConnection db) throws Exception {
    setLogable(logable, false, db);
  }
  /**
   * A null component is ignored; otherwise it is listed and its visible flag is cleared.
   */
  public void addInvisibleComponent(WFRComponent com){
    if (com == null) return; 
    this.invisibles.add(com);
    com.visible = false;
  }
  
  /**
   * Stores the flag, lets the subclass persist it through updateLog, and when recursive repeats
   * this for each distinct form from getRecursiveGrids. That call resolves the grids lazily, and
   * each nested call resolves its own grids, so the whole grid tree is reached.
   */
  public final void setLogable(final boolean logable, final boolean recursive, final DBConnection db) throws Exception {
    this.logable = logable;
    updateLog(logable, db);
    if (recursive) {
      final java.util.Iterator<WFRForm> iter = Functions.extractDistinctList(this.getRecursiveGrids()).iterator();
      while (iter.hasNext()) {
        final WFRForm grid = iter.next();
        grid.setLogable(logable, recursive, db);
      }
    }
  }
  
  /**
   * Subclass hook that applies the log flag to wherever the form is stored; called before any
   * recursion into grid forms.
   */
  protected abstract void updateLog(boolean logable, final DBConnection db) throws Exception;
  
  /**
   * Places the component on the tab named title, creating the tab on first use, then registers it
   * in every index. An empty title reuses lastTabCreated, e.g. after a component on "02-Dados" an
   * untitled one also goes to "02-Dados". Fields go into both field maps, parameters only into
   * componentsByField, and 'W' components also into the MkrFlow map.
   */
  public void addComponent(final WFRComponent c, String title) {
    if (title.length() == 0) {
      title = this.lastTabCreated;
    }
    this.lastTabCreated = title;
    WFRTab tab = null;
    if (tabs.containsKey(title)) {
      tab = tabs.get(title);
    } else {
      tab = new WFRTab(title, this.resources);
      tabs.put(title, tab);
    }
    tab.addComponent(c);
    c.setTab(tab.getOrder());
    /*
     * Adiciona os campos iclusos no Componente
     */
    for (final String field : c.getFields()) {
      this.addComponentByField(c, field);
      this.addComponentByField2(c, field);
    }
    /*
     * Adiciona pelo nome
     */
    addComponentByName(c, c.getName());
    /*
     * Adiciona os campos parâmetros
     */
    final List<String> params = c.getParameters();
    for (int i = 0; i < params.size(); i++) {
      this.addComponentByField(c, params.get(i));
    }
    /*
     * Adiciona na lista de componentes
     */
    components.put(String.valueOf(c.getCode()), c);
    allComponents.add(c);
    /*
     * Adiciona na lista de componentes MkrFlow
     */
    if (c.getType() == 'W') {
      this.getComponentsMkrFlow().put(String.valueOf(c.getCode()), c);
    }
  }
  
  /**
   * Adiciona um componente por campo
   * @param c Componente
   * @param field Nome do campo
   */
  protected void addComponentByField(final WFRComponent c, final String field) {
    // Empty names are skipped. The key uses the component's own form code, not this form's, so a
    // component from form 7 with field ID is stored under "ID@7". A component already in the list
    // is not added twice, and the list is trimmed after every call.
    if (field.length() > 0) {
      final String key = field + "@" + c.getForm().getCode();
      ArrayList<WFRComponent> byField = null;
      if (componentsByField.containsKey(key)) {
        byField = (ArrayList<WFRComponent>)componentsByField.get(key);
      } else {
        byField = new ArrayList<WFRComponent>();
        componentsByField.put(key, byField);
      }
      if (!byField.contains(c)) {
        byField.add(c);
      }
      // Redimenciona o vetor interno, economizando memória.
      byField.trimToSize();
    }
  }
  
  /**
   * Cria um Map de componentesPorCampo específico para o indice de campos iclusos
   * nos componentes.
   *
   * @param c
   * @param field
   */
  protected void addComponentByField2(final WFRComponent c, final String field) {
    // Same rules as addComponentByField but for the map that holds only components' own fields.
    if (field.length() > 0) {
      final String key = field + '@' + c.getForm().getCode();
      ArrayList<WFRComponent> byField = null;
      if (componentsByField2.containsKey(key)) {
        byField = (ArrayList<WFRComponent>)componentsByField2.get(key);
      } else {
        byField = new ArrayList<WFRComponent>();
        componentsByField2.put(key, byField);
      }
      if (!byField.contains(c)) {
        byField.add(c);
      }
      // Redimenciona o vetor interno, economizando memória.
      byField.trimToSize();
    }
  }
  
  /**
   * Cria um Map de ComponentesPorNome
   *
   * @param c
   * @param name
   */
  protected void addComponentByName(final WFRComponent c, final String name) {
    // Empty names are skipped, and an existing entry is never overwritten.
    if (name.length() > 0) {
      final String key = name + '@' + c.getForm().getCode();
      if (!componentsByName.containsKey(key)) {
        componentsByName.put(key, c);
      }
    }
  }
  
  /**
   * Remove um componente a partir do nome do componente .
   *
   * @param name
   */
  public void removeComponent(final String name) {
    // Looks up the name under this form's code. For each field of the found component the whole
    // list under that field key is dropped from both field maps, so other components sharing the
    // field lose those entries too. Tab membership, parameter keys, ownComponents and the MkrFlow
    // map are left as they are.
    WFRComponent c = null;
    c = this.getComponentByName(name);
    if (c != null) {
      String key;
      for (final String field : c.getFields()) {
        key = field + '@' + c.getForm().getCode();
        componentsByField.remove(key);
        componentsByField2.remove(key);
      }
      
      this.componentsByName.remove(c.getName() + '@' + getCode());
      components.remove(String.valueOf(c.getCode()));
      
      for (int i = 0; i < allComponents.size(); i++) {
        if (allComponents.get(i) == c) {
          allComponents.remove(i);
        }
      }
    }
  }
  
  /**
   * Analisa os componentes do formulário quando este não possui SQL.
   */
  protected void analizeComponents() {
    // Used in place of analizeFields when the form has no SQL. Masks are set first, then each own
    // component builds SQL metadata on the datasource connection. A failing component is only
    // logged, while a failure to get the connection is also added to errors for display.
    WFRComponent c;
    DBConnection connection;
    try {
      defineComponentMask();
      connection = db.getDBConnection(this.getProperty(ComponentProperty.FONTEDEDADOS));
      for (int i = 0; i < ownComponents.size(); i++) {
        c = ownComponents.get(i);
        try {
          c.createSQLMetaData(connection);
        } catch (final Exception e) {
          logger.error("SYSTEM", codeStr, e);
        }
      }
    } catch (final Exception e) {
      errors.add(Functions.formatHTMLError(e, this));
      logger.error("SYSTEM", codeStr, e);
    }
  }
  
  /**
   * Analisa os campos do SQL do formulário e cria os metadados dos campos,
   * chaves primárias e componentes.
   */
  @SuppressWarnings("unchecked")
  protected void analizeFields() {
    // Opens a metadata result set for the form SQL on the datasource connection and derives field
    // metadata, grid and search fields, primary keys, generated components, read-only, required
    // and editable flags from it. Any error outside the per-item try blocks is caught below, added
    // to errors and logged, and the finally block always closes the result set.
    String sql = this.SQL;
    this.editables = new ArrayList<WFRComponent>();
    final ArrayList<String> ownFields = new ArrayListCI<String>();
    WFRField dataField;
    this.screenEditables = new ArrayList<WFRComponent>();
    
    ResultSet rs = null;
    String dbKey = "";
    DBConnection dbCon;
    ArrayList<String> fields;
    ArrayList<String> selectFields;
    String tableName;
    List<String> pkCandidates = new ArrayListCI<String>(), selectColumns = new ArrayListCI<String>();
    WFRDataType type = null;
    
    try {
      dbKey = getProperty(ComponentProperty.FONTEDEDADOS);
      dbCon = db.getDBConnection(dbKey);
      rs = dbCon.getResultSet4Metadata(sql);
      fields = (ArrayList<String>)WFRData.getAllFields(rs, false);
      // Redimenciona o vetor interno, economizando memória.
      fields.trimToSize();
      
      String realField;
      WFRMetaData metaData;
      String caption;
      // Rewrites each DB-aware component's CAMPO property to the result set column labels of its
      // fields, joined by ';'. A component with fields cli_nome and cli_uf labelled NOME and UF
      // gets ";NOME;UF", and substring(1) drops the leading ';' to leave "NOME;UF".
      for (int i = 0; i < ownComponents.size(); i++) {
        if (ownComponents.get(i).isDBAware()) {
          realField = "";
          for (final String ownField : ownComponents.get(i).getFields()) {
            final int indice = rs.findColumn(ownField);
            if (indice > 0) {
              realField += ";" + rs.getMetaData().getColumnLabel(indice);
            }
          }
          
          if (realField.length() > 0) {
            ownComponents.get(i).setProperty(ComponentProperty.CAMPO, realField.substring(1));
          }
        }
      }
      // Builds metadata for every column. The caption is the description of the system dictionary
      // field when one is found, else the column name. A column whose metadata fails is skipped
      // without any error being recorded.
      for (int i = 0; i < fields.size(); i++) {
        try {
          final int columnIndex = rs.findColumn(fields.get(i));
          realField = fields.get(i);
          metaData = new WFRMetaData(fields.get(i), // campo real
              realField, // campo destino (ao alias)
              rs.getMetaData().getColumnDisplaySize(columnIndex), SQL, rs,
              dbKey);
          caption = realField;
          
          tableName = rs.getMetaData().getTableName(columnIndex);
          if (tableName != null && tableName.length() != 0) {
            // Tables on a named datasource are looked up in the dictionary as "key:table"; with an
            // empty key or the main connection key the plain table name is used, e.g.
            // "ERP:CLIENTE" versus "CLIENTE".
            String key = tableName;
            if (dbKey.length() > 0 && !dbKey.equalsIgnoreCase("(Conexão Principal)")) { //$NON-NLS-1$
              key = dbKey + ":" + key;
            }
            dataField = this.sys.getField(rs.getMetaData().getSchemaName(columnIndex),
                key, fields.get(i));
          } else {
            dataField = this.sys.getField(rs.getMetaData().getSchemaName(columnIndex),
                metaData.getConnectionKeyAndTable(),
                metaData.getField());
          }
          
          if (dataField != null) {
            caption = dataField.getDescription();
          }
          metaData.setDescription(caption);
          metaData.setDataType(this.sys, rs);
          
          if (!WFRData.isBinary(rs, fields.get(i))) {
            this.allFields.add(metaData);
            this.allFieldsMap.put(fields.get(i), metaData);
          }
          this.allFieldsIclBinary.add(metaData);
          
        } // fim do try.
        catch (final Exception e) {
        }
      }
      
      // With no grid fields configured, every result set column becomes a grid field.
      if (this.gFields.size() == 0) {
        this.gFields = WFRData.getAllFields(rs, false);
      }
      
      // Each grid field is renamed to its column label before its metadata is built; binary
      // columns are left out, and a failing field adds a message to errors and the loop continues.
      for (int i = 0; i < gFields.size(); i++) {
        try {
          if (!WFRData.isBinary(rs, gFields.get(i))) {
            // Usa o rótulo da coluna do ResultSet.
            final int rsFieldIndex = rs.findColumn(gFields.get(i));
            if (rsFieldIndex > 0) {
              gFields.set(i, rs.getMetaData().getColumnLabel(rsFieldIndex));
            }
            
            realField = gFields.get(i);
            metaData = new WFRMetaData(gFields.get(i), // campo real
                realField, // campo destino (ao alias)
                rs.getMetaData().getColumnDisplaySize(rsFieldIndex), SQL,
                rs, dbKey);
            
            caption = realField;
            tableName = rs.getMetaData().getTableName(rsFieldIndex);
            if (tableName != null && tableName.length() != 0) {
              String key = tableName;
              if (dbKey.length() > 0 && !dbKey.equalsIgnoreCase("(Conexão Principal)")) { //$NON-NLS-1$
                key = dbKey + ":" + key;
              }
              dataField = this.sys.getField(
                  rs.getMetaData().getSchemaName(rsFieldIndex), key,
                  gFields.get(i));
            } else {
              dataField = this.sys.getField(
                  rs.getMetaData().getSchemaName(rsFieldIndex),
                  metaData.getConnectionKeyAndTable(),
                  metaData.getField());
            }
            
            if (dataField != null) {
              caption = dataField.getDescription();
            }
            metaData.setDescription(caption);
            metaData.setDataType(this.sys, rs);
            
            gridFields.add(metaData);
          }
        } catch (final Exception e) {
          errors.add("Erro ao criar componente de grid de pesquisa "
              + "para campo " + this.gFields.get(i)
              + ": " + e.getMessage());
        }
      }
      
      // Same handling as the grid fields, producing searchFields; failures are also logged.
      for (int i = 0; i < sFields.size(); i++) {
        try {
          if (!WFRData.isBinary(rs, sFields.get(i))) {
            // Usa o rótulo da coluna do ResultSet.
            final int columnIndex = rs.findColumn(sFields.get(i));
            if (columnIndex > 0) {
              sFields.set(i, rs.getMetaData().getColumnLabel(columnIndex));
            }
            
            realField = sFields.get(i);
            metaData = new WFRMetaData(sFields.get(i),
                // campo real
                realField, // campo destino (ao
                // alias)
                rs.getMetaData().getColumnDisplaySize(columnIndex), SQL, rs,
                dbKey);
            
            caption = realField;
            tableName = rs.getMetaData().getTableName(columnIndex);
            if (tableName != null && tableName.length() != 0) {
              String key = tableName;
              if (dbKey.length() > 0 && !dbKey.equalsIgnoreCase("(Conexão Principal)")) { //$NON-NLS-1$
                key = dbKey + ":" + key;
              }
              dataField = this.sys.getField(rs.getMetaData().getSchemaName(columnIndex),
                  key, sFields.get(i));
            } else {
              dataField = this.sys.getField(rs.getMetaData().getSchemaName(columnIndex),
                  metaData.getConnectionKeyAndTable(),
                  metaData.getField());
            }
            
            if (dataField != null) {
              caption = dataField.getDescription();
            }
            metaData.setDescription(caption);
            metaData.setDataType(this.sys, rs);
            
            searchFields.add(metaData);
          }
        } catch (final Exception e1) {
          errors.add("Erro ao criar componente de pesquisa "
              + "para campo " + this.sFields.get(i)
              + ": " + e1.getMessage());
          logger.error("SYSTEM", codeStr, e1);
        }
      }
      
      // Collects every field already covered by an own component, so the later pass only generates
      // components for uncovered columns.
      for (int i = 0; i < ownComponents.size(); i++) {
        for (final String ownField : ownComponents.get(i).getFields()) {
          ownFields.add(ownField); // campo real
        }
      }
      
      // Key candidates are the select columns that also exist in the form's main table, e.g. for
      // SELECT c.ID, c.NOME, u.SIGLA over CLIENTE with columns ID and NOME the candidates are ID
      // and NOME.
      List<String> allTableFields = (List)WFRData.getAllFields(this.table, dbCon, false);
      selectFields = (ArrayList<String>)WFRData.getAllFields(rs, false);
      
      // Redimenciona o vetor interno, economizando memória.
      selectFields.trimToSize();
      for (int i = 0; i < selectFields.size(); i++) {
        if (allTableFields.indexOf(selectFields.get(i)) != -1) {
          pkCandidates.add(selectFields.get(i));
        }
        selectColumns.add(selectFields.get(i));
      }
      
      // Without configured keys the candidates are used. Each key is then rewritten to its column
      // label; a key not found in the SQL is logged and removed, with i-- so the element that
      // shifted into its slot is not skipped.
      if (pKeys.size() == 0) {
        pKeys = pkCandidates;
      }
      boolean primaryKeysNotFound = false;
      for (int i = 0; i < pKeys.size(); i++) {
        try {
          final int columnIndex = rs.findColumn(pKeys.get(i));
          if (columnIndex > 0) {
            pKeys.set(i, rs.getMetaData().getColumnLabel(columnIndex));
          }
        } catch (final Exception e) {
          logger.error("SYSTEM",
              "Erro no formulário " + description + " (" + code + "): "
                  + "chave primária " + pKeys.get(i)
                  + " não definida no SQL que o define.", e);
          primaryKeysNotFound = true;
          pKeys.remove(i);
          i--;
        }
      }
      
      // If any configured key was missing, or none remain, the whole list falls back to the
      // candidates rather than keeping a partial key.
      if (primaryKeysNotFound || pKeys.size() == 0) {
        pKeys = pkCandidates;
      }
      
      // Builds primaryKeys from the final key list; binary keys are skipped, and failures are
      // recorded in errors and logged under the system code.
      for (int i = 0; i < pKeys.size(); i++) {
        try {
          if (!WFRData.isBinary(rs, pKeys.get(i))) {
            final int columnIndex = rs.findColumn(pKeys.get(i));
            realField = pKeys.get(i);
            metaData = new WFRMetaData(pKeys.get(i), // campo real.
                realField, // campo destino (ao alias).
                rs.getMetaData().getColumnDisplaySize(columnIndex), this.SQL, rs,
                dbKey);
            
            caption = realField;
            tableName = rs.getMetaData().getTableName(columnIndex);
            if (tableName != null && tableName.length() != 0) {
              String key = tableName;
              if (dbKey.length() > 0 && !dbKey.equalsIgnoreCase("(Conexão Principal)")) { //$NON-NLS-1$
                key = dbKey + ":" + key;
              }
              dataField = this.sys.getField(rs.getMetaData().getSchemaName(columnIndex),
                  key, pKeys.get(i));
            } else {
              dataField = this.sys.getField(rs.getMetaData().getSchemaName(columnIndex),
                  metaData.getConnectionKeyAndTable(),
                  metaData.getField());
            }
            
            if (dataField != null) {
              caption = dataField.getDescription();
            }
            metaData.setDescription(caption);
            metaData.setDataType(this.sys, rs);
            
            primaryKeys.add(metaData);
          }
        } catch (final Exception e) {
          errors.add("Erro ao verificar chave primária "
              + pKeys.get(i) + ": "
              + e.getMessage());
          logger.error("SYSTEM", sys.getCode(), e);
        }
      }
      
      /****************************************
       * Verifica se algum campo chave não foi encontrado.
       ****************************************/
      boolean hasPK = true;
      // Checks again that every key resolves to a column, stopping at the first miss; any miss
      // replaces the list with the candidates.
      for (int i = 0; i < pKeys.size(); i++) {
        try {
          hasPK = rs.findColumn(pKeys.get(i)) > 0;
        } catch (final Exception e) {
          hasPK = false;
        }
        if (!hasPK) {
          break;
        }
      }
      
      if (!hasPK) {
        pKeys = pkCandidates;
      }
      
      // Each non-binary select column not used by any own component gets a generated component. It
      // goes on the first tab in case-insensitive key order, e.g. "01-Cadastro" before "02-Dados",
      // or on lastTabCreated when there are no tabs yet.
      for (int i = 0; i < selectColumns.size(); i++) {
        realField = selectColumns.get(i);
        if (!ownFields.contains(selectColumns.get(i)) & !WFRData.isBinary(rs, realField)) {
          final WFRComponent c = new WFRComponent(realField, this);
          String title = lastTabCreated;
          if (tabs.keySet().toArray().length > 0) {
            // Usa a primeira aba existente.
            title = (String)tabs.keySet().toArray()[0];
          }
          this.addComponent(c, title);
          this.ownComponents.add(c);
        }
      }
      
      // Repeats the CAMPO relabelling because the generated components were added after the first
      // pass.
      for (int i = 0; i < ownComponents.size(); i++) {
        if (ownComponents.get(i).isDBAware()) {
          realField = "";
          for (final String ownField : ownComponents.get(i).getFields()) {
            final int indice = rs.findColumn(ownField);
            if (indice > 0) {
              realField += ";" + rs.getMetaData().getColumnLabel(indice);
            }
          }
          
          if (realField.length() > 0) {
            ownComponents.get(i).setProperty(ComponentProperty.CAMPO, realField.substring(1));
          }
        }
      }
      
      // Per own component: sets the form's crypt flag, builds metadata, tables and data fields for
      // DB-aware ones, derives read-only, required and editable flags, then builds SQL metadata. A
      // failure is recorded in errors with the component and analysis moves on to the next
      // component.
      for (int i = 0; i < ownComponents.size(); i++) {
        final WFRComponent c = ownComponents.get(i);
        try {
          if (c.isCrypt()) {
            this.hasCrypt = true;
          }
          
          if (c.isDBAware()) {
            String ownField;
            final String[] nomes = ownComponents.get(i).getFields();
            int indice;
            c.setMetaDatas(new WFRMetaData[c.getFields().length]);
            c.setTables(new String[c.getFields().length]);
            c.setDataFields(new WFRField[c.getFields().length]);
            for (int j = 0; j < nomes.length; j++) {
              ownField = nomes[j];
              c.getMetaDatas()[j] = new WFRMetaData(ownField, // campo real
                  ownField, // campo destino (ao alias)
                  rs.getMetaData().getColumnDisplaySize(rs.findColumn(ownField)),
                  SQL, rs, dbKey);
              c.getMetaDatas()[j].setDataType(this.sys, rs);
              // The table comes from the result set column; if empty, from the metadata; if still
              // empty, the form's main table.
              c.getTables()[j] = WFRData.getTable(rs, ownField);
              if (c.getTables()[j] == null || c.getTables()[j].length() == 0) {
                c.getTables()[j] = c.getMetaDatas()[j].getTable();
                
                if (c.getTables()[j] == null || c.getTables()[j].length() == 0) {
                  c.getTables()[j] = table;
                }
              }
              
              indice = rs.findColumn(ownField);
              // Uses the dictionary field when found, stored as its cloneObj() result; otherwise
              // builds a new field from the component description, table, column and the column's
              // JDBC type.
              c.getDataFields()[j] = this.sys.getField(rs.getMetaData().getSchemaName(indice),
                  c.getTables()[j], ownField);
              if (c.getDataFields()[j] == null) {
                type = new WFRDataType(WFRData.getIntDataType(rs, ownField), this.sys);
                c.getDataFields()[j] = new WFRField(this.sys, c.getProperty(ComponentProperty.DESCRICAO),
                    c.getTables()[j], ownField, "", type);
              } else {
                c.getDataFields()[j] = c.getDataFields()[j].cloneObj();
              }
              if (c.getDataFields()[j].getDataType() == null) {
                type = new WFRDataType(WFRData.getIntDataType(rs, ownField), this.sys);
                c.getDataFields()[j].setDataType(type);
              }
              
              c.getDataFields()[j].getDataType().setSQLType(rs.findColumn(ownField), rs, this.sys);
              
              // Valor padrão
              final String defaultValue = this.defaults.get(ownField);
              if (defaultValue != null && defaultValue.length() > 0) {
                c.getDataFields()[j].setDefaultValue(defaultValue);
              }
              
              // A mask naming a system data type contributes that type's presentation mask; any
              // other mask text is used as the format mask itself.
              if (masks.containsKey(ownField)) {
                final String mascara = masks.get(ownField);
                if (mascara != null) {
                  
                  type = sys.getAllDataTypesByName().get(mascara);
                  if (type != null) {
                    c.getDataFields()[j].getDataType().setFormatMask(type.getPresentationMask());
                  } else {
                    c.getDataFields()[j].getDataType().setFormatMask(mascara);
                  }
                }
              }
              
              /*
               * Tipo de dados deste componente.
               */
              final String typeName = c.getProperty(ComponentProperty.TIPO);
              // A TIPO naming a known system data type overrides the type name and presentation
              // mask set above.
              if (typeName.length() > 0
                  && sys.getAllDataTypesByName().containsKey(typeName)) {
                type = sys.getAllDataTypesByName().get(typeName);
                if (type != null) {
                  c.getDataFields()[j].getDataType().setType(typeName);
                  c.getDataFields()[j].getDataType().setFormatMask(type.getPresentationMask());
                }
              }
              
              // CONTEUDO "3" and "4" always end with format masks "U>" and "l>", overriding any
              // mask set earlier in this loop.
              if (c.getProperty(ComponentProperty.CONTEUDO).equals("3")) {
                c.getDataFields()[j].getDataType().setFormatMask("U>");
              }
              if (c.getProperty(ComponentProperty.CONTEUDO).equals("4")) {
                c.getDataFields()[j].getDataType().setFormatMask("l>");
              }
            }
            
            if (c.getProperty(ComponentProperty.CONTEUDO).equals("3")) {
              c.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertStringMask("U>"));
            }
            if (c.getProperty(ComponentProperty.CONTEUDO).equals("4")) {
              c.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertStringMask("l>"));
            }
            
            // Ajusta/Seta descrição do componente.
            caption = c.getDataFields()[0].getDescription();
            if (caption.trim().length() == 0) {
              caption = c.getField();
            }
            
            for (int n = 0; n < c.getDataFields().length; n++) {
              c.getMetaDatas()[n].setDescription(caption);
              c.getMetaDatas()[n].setGridField(c.getName());
            }
            
            if (c.getType() == 'Z' && c.getProperty(ComponentProperty.DESCRICAO).trim().length() == 0) {
              c.setProperty(ComponentProperty.DESCRICAO, caption);
            }
            
            // hasFields ends true when any field lies outside the main table candidates, and such
            // a component is made read-only. For fields ID and CIDADE_NOME with only ID a
            // candidate, it is read-only but still listed once in mainCom because of ID.
            boolean hasFields = false;
            for (final String field : nomes) {
              hasFields = hasFields || !pkCandidates.contains(field);
            }
            
            for (final String field : nomes) {
              if (!pkCandidates.contains(field)) {
                continue;
              }
              
              mainCom.add(c);
              if (c.getType() == 'I') {
                mainImages.add(c);
              }
              if (c.getType() != 'Z' && c.getType() != 'I') {
                screenEditables.add(c);
              }
              break;
            }
            c.setReadOnly(hasFields);
            
            // Se um campo autoincremento faz parte do componente, este não pode ser
            // editado.
            for (final String field : nomes) {
              // A field the driver reports as auto-increment makes the component read-only.
              if (!c.isReadOnly() && rs.getMetaData().isAutoIncrement(rs.findColumn(field))) {
                c.setReadOnly(true);
              }
            }
            
            // Se foi encontrado algum campo que deve ser atualizado
            for (final String field : nomes) {
              // A writable component using an updatable field becomes editable. Its required flag
              // follows the column's NOT NULL flag when the advanced property is "1" (the default
              // for legacy systems), and is always true otherwise.
              if (!c.isReadOnly() && this.updatable.contains(field)) {
                final String value = this.sys.getAdvancedProperty(
                    "CompatibilidadeCamposRequeridos", //$NON-NLS-1$
                    this.sys.isLegacy() ? "1" : "2"); //$NON-NLS-1$ //$NON-NLS-2$
                if (value.equals("1")) { //$NON-NLS-1$
                  c.setRequired(WFRData.isNoNull(rs, field));
                } else {
                  c.setRequired(true);
                }
                // Adiciona à lista de componentes editáveis.
                editables.add(c);
                
                break;
              }
            }
          }
          c.createSQLMetaData(dbCon);
        } catch (final Exception e) {
          errors.add(Functions.formatHTMLError(e, c, this));
          logger.error("SYSTEM", codeStr, e);
        }
      }
      
      // Runs after the data fields exist, so the CONTEUDO rules in defineComponentMask also reach
      // their format masks.
      defineComponentMask();
    } catch (final Exception e) {
      this.errors.add(Functions.formatHTMLError(e, this));
      logger.error("SYSTEM", codeStr, e);
    } finally {
      DBConnection.close(rs);
    }
  }
  
  /**
   * Define as máscaras e expressões regulares dos componentes a partir dos seus
   * tipos de dados.
   */
  private void defineComponentMask() throws Exception {
    // For own components whose TIPO is a known system type: a presentation mask that matches the
    // type's regular expression pattern yields REGULAR_EXPRESSION from its first group; otherwise
    // MASCARA_JS is converted by CONTEUDO ("1" number, "2" date, "5" unchanged, anything else
    // string).
    for (final WFRComponent component : ownComponents) {
      final String componentType = component.getProperty(ComponentProperty.TIPO);
      if (componentType.length() > 0
          && sys.getAllDataTypesByName().containsKey(componentType)) {
        final WFRDataType type = sys.getAllDataTypesByName().get(componentType);
        if (type != null) {
          final Matcher m = WFRDataType.REGULAR_EXPRESSION_PATTERN.matcher(type.getPresentationMask());
          if (m.find()) {
            component.setProperty(ComponentProperty.REGULAR_EXPRESSION, m.group(1));
          } else {
            if (component.getProperty(ComponentProperty.CONTEUDO).equals("1")) {
              component.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertNumberMask(type.getPresentationMask()));
            } else if (component.getProperty(ComponentProperty.CONTEUDO).equals("2")) {
              component.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertDateMask(type.getPresentationMask()));
            } else if (component.getProperty(ComponentProperty.CONTEUDO).equals("5")) {
              component.setProperty(ComponentProperty.MASCARA_JS, type.getPresentationMask());
            } else {
              component.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertStringMask(type.getPresentationMask()));
            }
          }
          
          // A presentation mask of '$' followed only by digits, e.g. "$2", is copied unchanged
          // into MASCARA_JS unless that already has this form.
          if (type.getPresentationMask().matches("^\\$\\d*$")) {
            if (!component.getProperty(ComponentProperty.MASCARA_JS).matches("^\\$\\d*$")) {
              component.setProperty(ComponentProperty.MASCARA_JS, type.getPresentationMask());
            }
          }
        }
        
        if (componentType.equals("CPF")) {
          component.setProperty(ComponentProperty.CPF, "true");
        }
        
        if (componentType.equals("CNPJ")) {
          component.setProperty(ComponentProperty.CNPJ, "true");
        }
      }
      
      // Components with data fields get the same forced "U>" and "l>" masks for CONTEUDO "3" and
      // "4" as in analizeFields, on both the data fields and MASCARA_JS.
      if (component.getDataFields() != null) {
        for (final WFRField df : component.getDataFields()) {
          if (component.getProperty(ComponentProperty.CONTEUDO).equals("3")) {
            df.getDataType().setFormatMask("U>");
          }
          if (component.getProperty(ComponentProperty.CONTEUDO).equals("4")) {
            df.getDataType().setFormatMask("l>");
          }
        }
        
        if (component.getProperty(ComponentProperty.CONTEUDO).equals("3")) {
          component.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertStringMask("U>"));
        }
        if (component.getProperty(ComponentProperty.CONTEUDO).equals("4")) {
          component.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertStringMask("l>"));
        }
      }
    }
  }
  
  /**
   * Define quais componentes do formulário possuem dependência.
   */
  public void checkDependences() {
    // Components of type 'D' are skipped both as subjects and as changers. First rule: a DB-aware
    // component depends on others when any of its field keys lists more than one component;
    // parameter users count too, since componentsByField holds them. Must run after the field
    // index is filled.
    Object[] componentsArray = components.values().toArray();
    for (int i = 0; i < componentsArray.length; i++) {
      boolean hasDependence = false;
      final WFRComponent component = (WFRComponent)componentsArray[i];
      if (component.getType() == 'D') {
        continue;
      }
      
      final String[] componentFields = component.getFields();
      
      /*
       * Se um mesmo campo está sendo usado por mais de um componente, o componente
       * possui dependência.
       */
      if (component.isDBAware()) {
        for (final String field : componentFields) {
          if (getComponentsByField(field).size() > 1) {
            hasDependence = true;
            break;
          }
        }
      }
      
      // Se ainda for falso, passa para a próxima regra
      if (!hasDependence) {
        // Second rule: the component depends on others when some other non-'D' component reports
        // through canChange that it can change one of its fields (DB-aware only) or parameters.
        // The search stops at the first hit.
        final ArrayList<String> elementos = new ArrayListCI<String>();
        // O componente possui dependência se outro componente puder alterar um dos
        // seus campos ou parâmetros.
        if (component.isDBAware()) {
          for (final String element : componentFields) {
            elementos.add(element);
          }
        }
        
        elementos.addAll(component.getParameters());
        
        elementos.trimToSize();
        for (int j = 0; j < elementos.size(); j++) {
          for (int k = 0; k < componentsArray.length; k++) {
            if (componentsArray[k] == component) {
              continue;
            }
            if (((WFRComponent)componentsArray[k]).getType() == 'D') {
              continue;
            }
            if (((WFRComponent)componentsArray[k]).canChange(elementos.get(j))) {
              hasDependence = true;
              break;
            }
          }
          if (hasDependence) {
            break;
          }
        }
      }
      component.setDependence(hasDependence);
    }
  }
  
  /**
   * Cria o formulário a partir das suas propriedades.
   * @param formParameters Propriedades do formulário.
   * @throws Exception Exceção genérica.
   */
  protected void create(final WebrunProperties formParameters) throws Exception {
    // Reads every form setting from the properties; the order below matters, because the
    // components must exist before field analysis, dependences need the filled indexes, and the
    // sorted tabs and JS manager need the final tab set.
    this.code = formParameters.getInt("CODE"); //$NON-NLS-1$
    this.codeStr = formParameters.getString("CODE"); //$NON-NLS-1$
    this.description = formParameters.getString("FRM_DESCRICAO"); //$NON-NLS-1$
    logger.info("SYSTEM", this.sys.getCode(), //$NON-NLS-1$
        "Criando formulário " + this.code + ": " //$NON-NLS-1$ //$NON-NLS-2$
            + formParameters.getString("FRM_DESCRICAO"));  //$NON-NLS-1$
    /*
     * Propriedades da Grid Localização - início.
     */
    setFindTabAllowHTMLReport(Boolean.parseBoolean(formParameters.getString("AbaLocalizarPermitirRelatorioHtml"))); //$NON-NLS-1$
    setFindTabAllowTXTReport(Boolean.parseBoolean(formParameters.getString("AbaLocalizarPermitirRelatorioTxt"))); //$NON-NLS-1$
    setFindTabAllowXMLReport(Boolean.parseBoolean(formParameters.getString("AbaLocalizarPermitirRelatorioXml"))); //$NON-NLS-1$
    setFindTabAllowListReport(Boolean.parseBoolean(formParameters.getString("AbaLocalizarPermitirRelatorioListagem"))); //$NON-NLS-1$
    /*
     * Opções do botão ordenar da Aba Localizar do Formulário
     */
    setFindTabAllowGridOrder(Boolean.parseBoolean(formParameters.getString("AbaLocalizarPermitirOrdenarGrade"))); //$NON-NLS-1$
    setFindTabAllowGridOrderRemove(Boolean.parseBoolean(formParameters.getString("AbaLocalizarPermitirRemoverOrdenacaoGrade"))); //$NON-NLS-1$
    
    /*
     * Opção de importar dados da Aba Localizar
     */
    setFindTabAllowImportData(Boolean.parseBoolean(formParameters.getString("AbaLocalizarPermitirImportarDados"))); //$NON-NLS-1$
    
    /*
     * Propriedades da Grid Localização - fim.
     */
    
    /*
     * Opção para permitir o uso dos relatórios padrões.
     */
    setAllowReportsDefault(Boolean.parseBoolean(formParameters.getString("PermitirRelatoriosPadroes"))); //$NON-NLS-1$
    
    // Each toolbar flag is on when its stored integer is positive, e.g. IMG_INCLUIR = 1 shows it
    // and 0 hides it.
    this.img_include = formParameters.getInt("IMG_INCLUIR") > 0; //$NON-NLS-1$
    this.img_alter = formParameters.getInt("IMG_ALTERAR") > 0; //$NON-NLS-1$
    this.img_delete = formParameters.getInt("IMG_EXCLUIR") > 0; //$NON-NLS-1$
    this.img_save = formParameters.getInt("IMG_GRAVAR") > 0; //$NON-NLS-1$
    this.img_cancel = formParameters.getInt("IMG_CANCELAR") > 0; //$NON-NLS-1$
    this.img_update = formParameters.getInt("IMG_ATUALIZAR") > 0; //$NON-NLS-1$
    this.img_util = formParameters.getInt("IMG_UTILITARIO") > 0; //$NON-NLS-1$
    this.img_exit = formParameters.getInt("IMG_SAIR") > 0; //$NON-NLS-1$
    this.img_print = formParameters.getInt("IMG_IMPRIMIR") > 0;     //$NON-NLS-1$
    this.img_help = formParameters.getInt("IMG_AJUDA") > 0; //$NON-NLS-1$
    this.img_next = formParameters.getInt("IMG_PROXIMO") > 0; //$NON-NLS-1$
    this.img_last = formParameters.getInt("IMG_ULTIMO") > 0; //$NON-NLS-1$
    this.img_first = formParameters.getInt("IMG_PRIMEIRO") > 0; //$NON-NLS-1$
    this.img_previous = formParameters.getInt("IMG_ANTERIOR") > 0; //$NON-NLS-1$
    // These three flags default to true and change only when their key is present.
    if (formParameters.containsKey("IMG_GRAVAR_MAIS")) {  //$NON-NLS-1$
      this.img_save_more = formParameters.getInt("IMG_GRAVAR_MAIS") > 0; //$NON-NLS-1$
    }
    
    if (formParameters.containsKey("IMG_LOG")) { //$NON-NLS-1$
      this.img_log = formParameters.getInt("IMG_LOG") > 0; //$NON-NLS-1$
    }
    
    if (formParameters.containsKey("IMG_VALORES_PADRAO")) { //$NON-NLS-1$
      this.img_default_values = formParameters.getInt("IMG_VALORES_PADRAO") > 0; //$NON-NLS-1$
    }
    this.logable = formParameters.getBoolean("FRM_LOG"); //$NON-NLS-1$
    this.reportCode = formParameters.getInt("REL_CODIGO"); //$NON-NLS-1$
    // Define o tipo de formulário.
    if (formParameters.getString("FRM_TIPO") != null //$NON-NLS-1$
        && formParameters.getString("FRM_TIPO").length() > 0) { //$NON-NLS-1$
      this.type = formParameters.getString("FRM_TIPO").charAt(0); //$NON-NLS-1$
    }
    this.posX = formParameters.getInt("FRM_POSICAOX"); //$NON-NLS-1$
    this.posY = formParameters.getInt("FRM_POSICAOY"); //$NON-NLS-1$
    this.width = formParameters.getInt("FRM_TAMANHO"); //$NON-NLS-1$
    this.height = formParameters.getInt("FRM_ALTURA"); //$NON-NLS-1$
    this.guid = formParameters.getString("FRM_GUID"); //$NON-NLS-1$
    if (formParameters.getString("FRM_TIPO_CRIACAO") != null //$NON-NLS-1$
        && formParameters.getString("FRM_TIPO_CRIACAO").length() > 0) { //$NON-NLS-1$
      this.creationType = formParameters.getString("FRM_TIPO_CRIACAO").charAt(0); //$NON-NLS-1$
    }
    
    // Cria o SQL do formulário.
    this.SQL = formParameters.getString("FNT_SQLSELECT"); //$NON-NLS-1$
    if (this.SQL == null) {
      this.SQL = ""; //$NON-NLS-1$
    }
    
    // An SQL that is only SELECT ... FROM with nothing after FROM, e.g. "select a, b from", is
    // replaced by the empty tableName, so the form is treated as having no SQL and
    // analizeComponents runs.
    final Pattern p = Pattern.compile("^SELECT(.+)FROM$", Pattern.DOTALL); //$NON-NLS-1$
    final Matcher m = p.matcher(this.SQL.trim().toUpperCase());
    String tableName = ""; //$NON-NLS-1$
    if (m.matches()) {
      this.SQL = tableName;
    }
    
    /*
     * A tabela de FNT_TABELA só é usada quando não se obtém a tabela principal
     * do SQL.
     */
    tableName = WFRData.getMainTable(this.SQL);
    if (tableName == null || tableName.length() == 0) {
      tableName = formParameters.getString("FNT_TABELA"); //$NON-NLS-1$
    }
    if (tableName == null) {
      tableName = ""; //$NON-NLS-1$
    }
    this.table = tableName;
    
    // Grid and search field lists split on ';'.
    this.gFields = Functions.stringToList(formParameters.getString("FNT_CAMPOGRADE"), //$NON-NLS-1$
                                          ";"   //$NON-NLS-1$
    );
    
    this.sFields = Functions.stringToList(formParameters.getString("FNT_CAMPOPESQUISA"),  //$NON-NLS-1$
                                          ";"  //$NON-NLS-1$
    );
    
    if (formParameters.getString("FNT_CAMPOCHAVE") != null  //$NON-NLS-1$
        && formParameters.getString("FNT_CAMPOCHAVE").trim().length() > 0) { //$NON-NLS-1$
      this.pKeys = Functions.stringToList(formParameters.getString("FNT_CAMPOCHAVE"), //$NON-NLS-1$
          ";", //$NON-NLS-1$
          "\n"  //$NON-NLS-1$
      );
    } else {
      this.pKeys = Collections.emptyList();
    }
    
    this.fieldsToUpdate = Functions.stringToList(formParameters.getString("FNT_SQLUPDATE"), "\n", //$NON-NLS-1$ //$NON-NLS-2$
        ";"); //$NON-NLS-1$
    this.keyFields = Functions.stringToList(formParameters.getString("FNT_CAMPOCHAVE"), "\n", //$NON-NLS-1$ //$NON-NLS-2$
        ";"); //$NON-NLS-1$
    // Defaults may be separated by ';' or newlines: semicolons are turned into newlines before
    // parsing with newline and '=' as separators, so "UF=SP;ATIVO=1" is read like two lines.
    this.defaults = Functions.stringToMap(
        formParameters.getString("FNT_SQLDEFAULT", true).replaceAll(";", "\n"), "\n", "="); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    this.masks = Functions.stringToMap(formParameters.getString("FNT_SQLMASCARA"), "\n", "="); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    String toCompare = formParameters
        .getString("FNT_SQLUPDATE");
    if (toCompare != null) {
      toCompare = toCompare.replaceAll(
          ",", "\n").trim(); //$NON-NLS-1$ //$NON-NLS-2$
    }
    this.updatable = Functions.stringToList(toCompare, "\n"); //$NON-NLS-1$
    
    // Parameters come from the final SQL, which may have been emptied above.
    this.parameters = WFRData.getParams(SQL);
    Collections.sort(parameters);
    Collections.reverse(parameters);
    
    this.createComponents(createComponentsList());
    
    if (this.SQL.trim().length() > 0) {
      this.analizeFields();
    } else {
      this.analizeComponents();
    }
    /*
     * Verifica Dependencias
     */
    checkDependences();
    
    // Inclusão de aba exclusiva de procura.
    this.tabs.put("98-Localizar", new WFRTab( //$NON-NLS-1$
        "98-" + this.resources.getString(ExceptionMessage.LABEL_FIND), //$NON-NLS-1$
        this.resources, true));

    this.sortedTabs = new ArrayList<WFRTab>(tabs.values());
    Collections.sort(this.sortedTabs);
    
    // Cria o javascript principal do Form
    this.createJSManager();
    
    // (existing comment explains the code comparison)
    int formCode = -1;
    try {
      // This reads the system's form code, not this form's. A missing or unparsable value counts
      // as -1, so isSystemMainForm is true only for a positive code equal to this form's code.
      formCode = Integer.parseInt(sys.getProperty(ComponentProperty.CODIGO_FORM));
    } catch(Exception e) {
      formCode = -1;
    }
    isSystemMainForm = formCode > 0 && formCode == this.code;
    
    // Both flags read the 'F' component's properties, so they are false whenever getProperty
    // returns an empty string.
    onlyManager = Functions.stringToBoolean(getProperty(ComponentProperty.SOMENTE_ADMINISTRADOR));
    onlyRootManager = Functions.stringToBoolean(getProperty(ComponentProperty.SOMENTE_SUPER_ADMINISTRADOR));
    
    // Faz um mapeamento das regras que podem influenciar em outros formulários.
    // Apenas para formulários externos.
    if (!"$_FORMULARIO_DO_SISTEMA".equals(description) && isExternal()) {
      
      // A stored rule list is used as-is when present. Otherwise the names of server rules from
      // the form's "Ao Sair" actions and from every non-'F' component's actions are collected
      // without duplicates and written back through setProperty joined by ';'.
      final String info = getProperty(ComponentProperty.EXTERNAL_FORM_DEPENDENT_RULES).trim();
      if (info.length() > 0) {
        externalFormDependentRules = Functions.stringToList(info, ";", "\n");
      } else {
        externalFormDependentRules = new ArrayList<String>();
        
        List<WFRAction> listActions = this.actions.get("Ao Sair");
        
        if (listActions != null) {
          for (WFRAction action : listActions) {
            if (action.isServerRule()) {
              String regra = action.getParam("Nome");
              if (!externalFormDependentRules.contains(regra)) {
                externalFormDependentRules.add(regra);
              }
            }
          }
        }
        
        for (String componentKey : this.components.keySet()) {
          WFRComponent componentAux = this.components.get(componentKey);
          if (componentAux.getType() != 'F') {
            Map<String, List<WFRAction>> componentActions = componentAux.getAllActions();
            for (List<WFRAction> acoes : componentActions.values()) {
              for (WFRAction action : acoes) {
                if (action.isServerRule()) {
                  String regra = action.getParam("Nome");
                  if (!externalFormDependentRules.contains(regra)) {
                    externalFormDependentRules.add(regra);
                  }
                }
              }
            }
          }
        }
        
        setProperty(ComponentProperty.EXTERNAL_FORM_DEPENDENT_RULES, Functions.listToString(
            externalFormDependentRules, ";"));
      }
    }
  }
  
  /**
   * Without a system JS manager the form's manager stays null; otherwise a new one is created and
   * processed with the form connection.
   */
  public void createJSManager() throws Exception {
    if (sys.getJSManager() != null) {
      this.ruleJSManager = new WFRRuleJSManager(this.sys, this);
      this.ruleJSManager.process(db);
    }
  }
  
  /**
   * The first 'F' component becomes the form component and its actions and properties are merged
   * into the form; it is never placed on a tab. Tabs start from an empty map, 'P' components with
   * a tab are placed before all others with a tab, and components without a tab are deferred.
   */
  protected void createComponents(final List<WFRComponent> components) throws Exception {
    for (final WFRComponent component : components) {
      if (component.getType() == 'F') {
        this.formComponent = component;
        this.actions.putAll(component.getAllActions());
        this.formProperties.putAll(component.getComponentProperties());
        break;
      }
    }
    
    this.tabs = new TreeMap<String, WFRTab>(
        String.CASE_INSENSITIVE_ORDER);
    
    final List<WFRComponent> temp = new ArrayList<WFRComponent>();
    
    for (final WFRComponent component : components) {
      if (component.getProperty(ComponentProperty.ABA).length() == 0
          && component.getType() == 'P') {
        temp.add(component);
      } else if (component.getType() != 'F') {
        if (component.getType() == 'P') {
          this.ownComponents.add(component);
          this.addComponent(component,
              component.getProperty(ComponentProperty.ABA));
        }
      }
    }
    
    for (final WFRComponent component : components) {
      if (component.getProperty(ComponentProperty.ABA).length() == 0
          && component.getType() != 'P') {
        temp.add(component);
      } else if (component.getType() != 'F') {
        if (component.getType() != 'P') {
          this.ownComponents.add(component);
          this.addComponent(component,
              component.getProperty(ComponentProperty.ABA));
        }
      }
    }
    
    // Every component, including deferred ones, gets this form as parent before the deferred
    // components are placed.
    for (final WFRComponent component : components) {
      component.defineParentForm(this);
    }
    
    // Deferred components go to lastTabCreated, i.e. the tab of the last component placed, or
    // DEFAULT_TAB_NAME when none was placed; 'F' components from the second pass are filtered out
    // here.
    if (temp.size() > 0) {
      for (final WFRComponent c : temp) {
        if (c.getType() != 'F') {
          this.ownComponents.add(c);
          this.addComponent(c, this.lastTabCreated);
        }
      }
    }
  }
  
  /**
   * Subclass hook supplying every component of the form, including the 'F' component that carries
   * form-level properties and actions.
   */
  protected abstract List<WFRComponent> createComponentsList() throws Exception;
  
  /**
   * Subclass hook supplying the stored form settings read by create.
   */
  protected abstract WebrunProperties createFormProperties() throws Exception;
  
  /**
   * Walks this form and then its subforms depth-first, adding a screen-editable component once for
   * each of its field@formCode keys not seen before. A component with two unseen fields is added
   * twice, while a field already seen on an earlier form is skipped. subForms is filled only by
   * processRecursiveForms, so nested forms are walked only after that has run.
   */
  private void fillComponents(final List<WFRComponent> editables, final List<String> fields, final WFRForm form) {
    List<WFRComponent> atuais = form.getScreenEditableComponents();
    if ((atuais != null) && (!atuais.isEmpty())) {
      for (final WFRComponent component : atuais) {
        final String[] componentFields = component.getFields();
        for (final String field : componentFields) {
          final String key = field + '@' + component.getForm().getCode();
          if (!fields.contains(key)) {
            fields.add(key);
            editables.add(component);
          }
        }
      }
    }
    
    if (form.hasSubForms()) {
      for (final WFRForm subForm : form.getSubForms()) {
        fillComponents(editables, fields, subForm);
      }
    }
  }
  
  @Override
  public List<WFRAction> getActions(final String eventName) {
    return actions.get(eventName);
  }
  
  @Override
  public Map<String, List<WFRAction>> getAllActions() {
    return this.actions;
  }
  
  public List<WFRComponent> getAllComponents() {
    return ownComponents;
  }
  
  public List<WFRMetaData> getAllFields() {
    return allFields;
  }
  
  public List<WFRMetaData> getAllFieldsIclBinary() {
    return allFieldsIclBinary;
  }
  
  public int getCode() {
    return code;
  }
  
  public String getCodeStr() {
    return codeStr;
  }
  
  public String getColor() {
    // Computed once from the COR property and then cached; with no form component the empty
    // property is passed on.
    if (color == null) {
      color = WFRAppearance.getColor(getProperty(ComponentProperty.COR));
    }
    return color;
  }
  
  public WFRComponent getComponent(final String chave) {
    return components.get(chave);
  }
  
  public WFRComponent getComponentByName(final String name) {
    // Looks up the name under this form's own code; the two-argument version reaches components
    // registered under another form code.
    return this.componentsByName.get(name + '@' + getCode());
  }
  
  public WFRComponent getComponentByName(final String name, final String formCode) {
    return this.componentsByName.get(name + '@' + formCode);
  }
  
  public Map<String, WFRComponent> getComponents() {
    return components;
  }
  
  /**
   * Retorna a altura mínima da área dos componentes.
   *
   * @return componentsMinAreaHeight
   */
  public int getComponentsMinAreaHeight() {
    // Cached once positive: the largest y + height over all components, e.g. components at y=10
    // height 20 and y=50 height 30 give 80. With no components it stays 0 and is recomputed on
    // every call.
    if (this.componentsMinAreaHeight <= 0) {
      final Iterator<String> i = getComponents().keySet().iterator();
      while (i.hasNext()) {
        final String key = i.next();
        final int h = getComponent(key).getHeight() + getComponent(key).getY();
        if (h > this.componentsMinAreaHeight) {
          this.componentsMinAreaHeight = h;
        }
      }
    }
    
    return this.componentsMinAreaHeight;
  }
  
  /**
   * Retorna a largura mínima da área dos componentes.
   *
   * @return componentsMinAreaWidth
   */
  public int getComponentsMinAreaWidth() {
    // Same caching as the height: the largest x + width, e.g. x=5 width 100 and x=200 width 40
    // give 240.
    if (this.componentsMinAreaWidth <= 0) {
      final Iterator<String> i = getComponents().keySet().iterator();
      while (i.hasNext()) {
        final String key = i.next();
        final int w = getComponent(key).getWidth() + getComponent(key).getX();
        if (w > this.componentsMinAreaWidth) {
          this.componentsMinAreaWidth = w;
        }
      }
    }
    
    return this.componentsMinAreaWidth;
  }
  
  /*
   * Retorna um vetor dos componentes associados a um campo.
   */
  public List<WFRComponent> getComponentsByField(final String field) {
    // Returns an immutable empty list instead of null when the field has no components.
    List<WFRComponent> fieldComponents = this.componentsByField.get(field + '@' + getCode());
    if (fieldComponents == null) {
      fieldComponents = Collections.emptyList();
    }
    return fieldComponents;
  }
  
  public List<WFRComponent> getComponentsByField(final String field,
                                                final String formCode) {
    List<WFRComponent> fieldComponents = this.componentsByField.get(field
        + '@' + formCode);
    if (fieldComponents == null) {
      fieldComponents = Collections.emptyList();
    }
    return fieldComponents;
  }
  
  /*
   * Retorna um vetor dos componentes que possuem campos associados ao componente
   * avaliado.
   */
  public List<WFRComponent> getComponentsByField(final WFRComponent component) {
    // Concatenates the lists for each of the component's fields under its own form code, so a
    // component appearing under two of those fields is listed twice.
    final String[] componentFields = component.getFields();

    List<WFRComponent> result = new ArrayList<WFRComponent>();

    for (final String field : componentFields) {
      final List<WFRComponent> fieldComponents = this.componentsByField.get(field + '@'
          + component.getForm()
              .getCode());
      if (fieldComponents != null) {
        result.addAll(fieldComponents);
      }
    }
    
    return result;
  }
  
  /** Mesma função do getComponentsByField porém para o componentsByField2 */
  public List<WFRComponent> getComponentsByField2(final String field) {
    List<WFRComponent> fieldComponents = this.componentsByField2.get(field + '@'
        + getCode());
    if (fieldComponents == null) {
      fieldComponents = Collections.emptyList();
    }
    return fieldComponents;
  }
  
  public Map<String, List<WFRComponent>> getComponentsGroupByField() {
    return componentsByField;
  }
  
  public Map<String, List<WFRComponent>> getComponentsGroupByField2() {
    return componentsByField2;
  }
  
  /**
   * Retorna a conexão da fonte de dados do formulário.
   *
   * @throws Exception
   */
  public DBConnection getConnection(final DBConnection db) throws Exception {
    return db.getDBConnection(getProperty(ComponentProperty.FONTEDEDADOS));
  }
  
  /**
   * Retorna a descrição traduzida do formulário.
   *
   * @return descricao
   */
  public String getDescription() {
    // Translated through the system's application resources on each call; setDescription changes
    // the untranslated text.
    return Functions.translate(this.description, this,
        this.getSystem().getApplicationResources());
  }
  
  /*
   * Retorna o componente de detalhe associado ao formulário informado.
   */
  public WFRComponent getDetailPanel(final WFRForm f) {
    return this.details.get(f);
  }
  
  public List<WFRComponent> getEditableComponents() {
    return this.editables;
  }
  
  public List<Object> getErrors() {
    return this.errors;
  }
  
  public WFRMetaData getFieldMetaData(final String name) {
    return this.allFieldsMap.get(name);
  }
  
  public List<String> getFieldsToUpdate() {
    return this.fieldsToUpdate;
  }
  
  @Override
  public WFRForm getForm() {
    return this;
  }
  
  public WebrunProperties getFormProperties() {
    return formProperties;
  }
  
  public List<WFRMetaData> getGridFields() {
    return this.gridFields;
  }
  
  public List<WFRForm> getGrids() {
    return this.grids;
  }
  
  public String getGuid() {
    return guid;
  }
  
  public int getHeight() {
    // The stored form height less 35, e.g. 500 becomes 465.
    return this.height - 35;
  }
  
  /**
   * Retorna a altura da janela, descontando a barra de navegação e a barra de
   * abas quando estas não são exibidas.
   *
   * @return windowHeight
   */
  public int getWindowHeight() {
    // With height 500 (465 after getHeight): navigation hidden and tabs hidden gives 465 - 42 - 20
    // = 403; navigation hidden and tabs shown gives 423; navigation shown and tabs hidden cancels
    // the 20, giving 465.
    int windowHeight = getHeight();
        
    final boolean showNavBar = Functions.stringToBoolean(
        getProperty(ComponentProperty.NAVEGACAO));
    if (!showNavBar) {
      windowHeight -= 42;
    }
    
    final boolean showTabsBar = Functions.stringToBoolean(
        getProperty(ComponentProperty.ABAS));
    if (!showTabsBar) {
      windowHeight -= 20;
    }
    
    // Exceção quando Barra de Abas está escondida, mas Navegação está visível
    if (showNavBar && !showTabsBar) {
      windowHeight += 20;
    }
    
    return windowHeight;
  }
  
  /**
   * Retorna a altura útil menos a altura da barra de menu e a altura padrão
   * da barra de abas.
   *
   * @return innerHeight
   */
  public int getWindowInnerHeight() {
    // Always subtracts both bars whatever the properties say, e.g. 465 - 42 - 20 = 403.
    int innerHeight = getHeight();
    innerHeight -= 42; // Altura Fixa da MenuBar
    
    innerHeight -= 20; // Altura fixa da TabStripDiv
    
    return innerHeight;
  }
  
  public boolean getIMGAlter() {
    return this.img_alter;
  }
  
  public boolean getIMGCancel() {
    return this.img_cancel;
  }
  
  public boolean getIMGDelete() {
    return this.img_delete;
  }
  
  public boolean getIMGExit() {
    return this.img_exit;
  }
  
  public boolean getIMGFirst() {
    return this.img_first;
  }
  
  public boolean getIMGHelp() {
    return this.img_help;
  }
  
  public boolean getIMGInclude() {
    return this.img_include;
  }
  
  public boolean getIMGLast() {
    return this.img_last;
  }
  
  public boolean getIMGNext() {
    return this.img_next;
  }
  
  public boolean getIMGPrevious() {
    return this.img_previous;
  }
  
  public boolean getIMGPrint() {
    return this.img_print;
  }
  
  public boolean getIMGSave() {
    return this.img_save;
  }
  
  public boolean getIMGUpdate() {
    return this.img_update;
  }
  
  public boolean getIMGUtil() {
    return this.img_util;
  }
  
  public boolean getIMGSaveMore() {
    return this.img_save_more;
  }
  
  public boolean getIMGLog() {
    return this.img_log;
  }
  
  public boolean getIMGDefaultValues() {
    return this.img_default_values;
  }
  
  public List<String> getKeyFields() {
    return keyFields;
  }
  
  /**
   * Retorna lista de componentes que utilizam campos da tabela principal do
   * formulário.
   *
   * @return
   */
  public List<WFRComponent> getMainComponents() {
    return this.mainCom;
  }
  
  public List<WFRComponent> getMainImages() {
    return this.mainImages;
  }
  
  public List<WFRComponent> getOwnComponents() {
    return ownComponents;
  }
  
  public List<WFRMetaData> getPrimaryKeys() {
    return this.primaryKeys;
  }
  
  /**
   * Retorna o SQL do formulário selecionando apenas as chaves primárias.
   *
   * @return pkSQL
   */
  protected String getPrimaryKeysSQL() {
    // Needs the SQL to have SELECT and the field list on separate lines, with a newline before
    // FROM; otherwise an empty string is returned. The key real fields are joined with ",\n"
    // between the SELECT line and the FROM part.
    final Pattern p = Pattern.compile("^(SELECT.*\n)(.+)(\nFROM.+)", //$NON-NLS-1$
        Pattern.CASE_INSENSITIVE + Pattern.DOTALL);
    final Matcher m = p.matcher(this.SQL.trim());
    final StringBuffer pkSQL = new StringBuffer();
    String temp;
    if (m.find()) {
      // Concat SELECT
      pkSQL.append(m.group(1));
      
      // Append fields
      for (int i = 0; i < this.primaryKeys.size(); i++) {
        temp = this.primaryKeys.get(i).getRealField();
        
        pkSQL.append(temp);
        if (i != this.primaryKeys.size() - 1) {
          pkSQL.append(",\n"); //$NON-NLS-1$
        }
      }
      
      pkSQL.append('a');
      pkSQL.append('a').append('a');
      
      // Concat FROM
      pkSQL.append(m.group(3));
    }
    
    return pkSQL.toString();
    
  }
  
  @Override
  public String getProperty(final ComponentProperty propertyName) {
    // Without a form component both variants return an empty string; the two-argument one then
    // returns "" rather than the supplied default.
    if (this.formComponent == null) {
      return ""; //$NON-NLS-1$
    }
    return this.formComponent.getProperty(propertyName);
  }
  
  public String getProperty(final ComponentProperty propertyName, final String valorPadrao) {
    if (this.formComponent == null) {
      return ""; //$NON-NLS-1$
    }
    return this.formComponent.getProperty(propertyName, valorPadrao);
  }
  
  /**
   * Written to both the form component, when present, and formProperties under the property
   * description, so the two stay in step.
   */
  public void setProperty(final ComponentProperty propertyName, final String value) {
    if (this.formComponent != null) {
      this.formComponent.setProperty(propertyName, value);
    }
    
    // Tambem salva nas propriedades do formulario
    formProperties.put(propertyName.getDescription(), value);
  }
  
  /**
   * Returns the same list object as getRecursiveGrids, which is already reduced to distinct forms.
   */
  public List<WFRForm> getRecursiveDistinctGrids() {
    return getRecursiveGrids();
  }
  
  public List<WFRForm> getRecursiveGrids() {
    // Resolves subforms on first use; an exception is only printed and whatever was collected so
    // far is returned.
    try {
      processRecursiveForms();
    } catch (final Exception e) {
      e.printStackTrace();
    }
    return this.recursiveGrids;
  }
  
  public List<WFRForm> getRecursiveSubForms() {
    try {
      processRecursiveForms();
    } catch (final Exception e) {
      e.printStackTrace();
    }
    return this.recursiveSubForms;
  }
  
  public int getReportCode() {
    return this.reportCode;
  }
  
  public WFRRuleJSManager getRuleJSManager() {
    return this.ruleJSManager;
  }
  
  /**
   * New lists on every call, so callers can change the result without affecting the form.
   */
  public List<WFRComponent> getScreenEditableAllFormsComponents() {
    final List<WFRComponent> editables = new ArrayList<WFRComponent>();
    final List<String> fields = new ArrayListCI<String>();
    fillComponents(editables, fields, this);
    return editables;
  }
  
  public List<WFRComponent> getScreenEditableComponents() {
    return this.screenEditables;
  }
  
  public List<WFRMetaData> getSearchFields() {
    return this.searchFields;
  }
  
  public List<WFRTab> getSortedtabs() {
    return this.sortedTabs;
  }
  
  public String getSQL() {
    return this.SQL;
  }
  
  public List<WFRForm> getSubForms() {
    return this.subForms;
  }
  
  public WFRSystem getSystem() {
    return sys;
  }
  
  public String getTable() {
    return this.table;
  }
  
  public Map<String, WFRTab> getTabs() {
    return this.tabs;
  }
  
  public int getWidth() {
    return width;
  }
  
  public int getX() {
    return this.posX;
  }
  
  public int getY() {
    return this.posY;
  }
  
  public boolean hasCryptComponent() {
    return this.hasCrypt;
  }
  
  private boolean hasSubForms() {
    return getSubForms() != null && !getSubForms().isEmpty();
  }
  
  public boolean onlyManager() {
    return this.onlyManager;
  }
  
  public boolean onlyRootManager() {
    return this.onlyRootManager;
  }
  
  public void processForm() {
    // Rebuilds the tab list from the map without sorting it.
    this.sortedTabs = new ArrayList<WFRTab>(this.tabs.values());
  }
  
  private void processRecursiveForms() throws Exception {
    if (this.formsProcessed) {
      return; // Já foi processado.
    }
    WFRForm form;
    // 'G' components add their form to grids and, with that form's own recursive grids, to
    // recursiveGrids. 'D' components add their form to subForms and details, and their nested
    // subforms and grids to the recursive lists. Duplicates are removed afterwards.
    for (final WFRComponent c : this.components.values()) {
      if (c.getType() == 'G') {
        // G é para formulários do tipo Grid
        form = this.sys.getForm(c.getProperty(ComponentProperty.CODIGO_FORM), this.db);
        this.recursiveGrids.add(form);
        this.recursiveGrids.addAll(form.getRecursiveGrids());
        this.grids.add(form);
      }
      if (c.getType() == 'D') {
        // D é pra formulários do tipo Detalhe
        form = this.sys.getForm(c.getProperty(ComponentProperty.CODIGO_FORM), this.db);
        this.recursiveSubForms.add(form);
        this.recursiveSubForms.addAll(form.getRecursiveSubForms());
        this.recursiveGrids.addAll(form.getRecursiveGrids());
        this.details.put(form, c);
        this.subForms.add(form);
      }
    }
    this.recursiveSubForms = Functions.extractDistinctList(this.recursiveSubForms);
    this.recursiveGrids = Functions.extractDistinctList(this.recursiveGrids);
    this.formsProcessed = true;
  }
  
  public boolean redoAccess() {
    return this.redoAccess;
  }
  
  public void setDescription(final String value) {
    this.description = value;
  }
  
  public void setOnlyManager(final boolean value) {
    this.onlyManager = value;
  }
  
  public void setOnlyRootManager(final boolean value) {
    this.onlyRootManager = value;
  }
  
  public boolean isExternal() {
    // True when the system's external form list contains either this form's GUID or its code
    // string.
    return sys.getExternalForms().contains(getGuid()) || sys.getExternalForms().contains(getCodeStr());
  }
  
  public Map<String, String> getDefaultValues() {
    return this.defaults;
  }
  
  public boolean isSystemMainForm() {
    return this.isSystemMainForm;
  }
 
  public List<String> getExternalFormDependentRules() {
    return this.externalFormDependentRules;
  }
  
  public boolean isExternalFormDependentRule(final String run) {
    // False for non-external forms, and for external forms whose rule list was never built.
    if (isExternal()) {
      if (this.externalFormDependentRules == null) {
        return false;
      } else {
       return this.externalFormDependentRules.contains(run);
      }
    } else {
      return false;
    }
  }
  
  public Map<String, WFRComponent> getComponentsMkrFlow() {
    return componentsMkrFlow;
  }

  public boolean getFindTabAllowHTMLReport() {
    return findTabAllowHTMLReport;
  }

  protected void setFindTabAllowHTMLReport(boolean findTabAllowHTMLReport) {
    this.findTabAllowHTMLReport = findTabAllowHTMLReport;
  }
  
  public boolean getFindTabAllowTXTReport() {
    return findTabAllowTXTReport;
  }

  protected void setFindTabAllowTXTReport(boolean findTabAllowTXTReport) {
    this.findTabAllowTXTReport = findTabAllowTXTReport;
  }
  
  public boolean getFindTabAllowXMLReport() {
    return findTabAllowXMLReport;
  }

  protected void setFindTabAllowXMLReport(boolean findTabAllowXMLReport) {
    this.findTabAllowXMLReport = findTabAllowXMLReport;
  }
  
  public boolean getFindTabAllowListReport() {
    return findTabAllowListReport;
  }

  protected void setFindTabAllowListReport(boolean findTabAllowListReport) {
    this.findTabAllowListReport = findTabAllowListReport;
  }

  public boolean getFindTabAllowGridOrder() {
    return this.findTabAllowGridOrder;
  }

  protected void setFindTabAllowGridOrder(boolean findTabAllowGridOrder) {
    this.findTabAllowGridOrder = findTabAllowGridOrder;
  }

  public boolean getFindTabAllowGridOrderRemove() {
    return this.findTabAllowGridOrderRemove;
  }

  protected void setFindTabAllowGridOrderRemove(boolean findTabAllowGridOrderRemove) {
    this.findTabAllowGridOrderRemove = findTabAllowGridOrderRemove;
  }

  public boolean getFindTabAllowImportData() {
    return findTabAllowImportData;
  }

  protected void setFindTabAllowImportData(boolean findTabAllowImportData) {
    this.findTabAllowImportData = findTabAllowImportData;
  }

  public boolean getAllowReportsDefault() {
    return allowReportsDefault;
  }
 
  protected void setAllowReportsDefault(boolean allowReportsDefault) {
    this.allowReportsDefault = allowReportsDefault;
  }

  // Campos e critérios de pesquisa na grid
  public void setGridOrderFields(List<String> arrOrderFields) {
    // Stores the caller's list directly, replacing the empty case-insensitive list created with
    // the form.
    this.arrOrderFields = arrOrderFields;
  }
  
  public List<String> getGridOrderFields() {
    return this.arrOrderFields;
  }
  
  public void setGridSearchCriteria(JsonObject jsonWhere) {
    this.jsonWhere = jsonWhere;
  }
  
  public JsonObject getGridSearchCriteria() {
    return jsonWhere;
  }

}
