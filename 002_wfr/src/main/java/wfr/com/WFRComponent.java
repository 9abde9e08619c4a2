/*
 * Models one form component by gathering its properties and event actions and answering layout,
 * visibility, SQL parameter and metadata questions from them. The data comes either from the
 * FR_PROPRIEDADE, FR_ACAOCOMPONENTE and FR_PARAMETRO tables or from maps supplied in memory.
 * Properties live in two stores: the map keyed by ComponentProperty, which getProperty and toInt
 * read, and the WebrunProperties keyed by description text. setProperty writes to both stores. The
 * database constructor must set code, formCode and db before create runs, because the loaders
 * query with them. SQL metadata is built on the first successful createSQLMetaData call and reused
 * after that.
 */
package wfr.com;

import java.io.IOException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import wfr.database.DBConnection;
import wfr.sys.Criteria;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.util.ArrayListCI;
import wfr.util.Functions;
import wfr.util.Logger;

public class WFRComponent implements Cloneable, ComponentInterface, Serializable {

   // Criando um logger
   private static Logger logger = Logger.getLogger(WFRComponent.class);

   private static final long serialVersionUID = -2926302044046636030L;

   /**
    * When a generated code is below this value, the value is added to it, so hash 1234 becomes
    * 90001234 while hash 95000000 stays unchanged.
    */
   private static final int HIDDEN_FIELDS_INC_VALUE = 90000000;

   /**
    * Shared immutable empty map for components built without actions. Collections.emptyMap rejects
    * put, so addEvent on a component that holds this map throws UnsupportedOperationException.
    */
   public final static Map<String, List<WFRAction>> EMPTY_ACTIONS = Collections.emptyMap();

   /**
    * The property map starts empty, so CAMPO is absent and getGenCode receives a null salt, which
    * yields a random code.
    */
   public static WFRComponent getComponent(WFRForm form, char type) throws Exception {
      Map<ComponentProperty, String> properties = new HashMap<>();
      return new WFRComponent(form, properties, type);
   }

   /**
    * Hashes the form GUID joined with the salt, so the same form and field name give the same code
    * on every call. With a null salt a random number between 0 and 101 is appended instead, so
    * repeated calls differ.
    */
   protected static synchronized int getGenCode(WFRForm form, String salt) {
      String nameHash;
      if (salt != null) {
         nameHash = form.getGuid() + salt;
      } else {
         nameHash = form.getGuid() + Math.random() * 101; // NOSONAR
      }
      int code = Math.abs(nameHash.hashCode());
      if (code < HIDDEN_FIELDS_INC_VALUE) {
         code += HIDDEN_FIELDS_INC_VALUE;
      }
      return code;
   }

   /**
    * Event moments are looked up case-insensitively. create replaces the whole map with the one it
    * is given.
    */
   protected Map<String, List<WFRAction>> actions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

   protected int code;

   protected String color = "";

   protected WebrunProperties componentProperties;

   protected String formConnectionProperty = "";

   protected boolean cript = false;

   protected DBConnection db;

   /**
    * Receives the dependent fields of every action passed to addEvent. canChange reads it.
    */
   protected ArrayList<String> dependentFields = new ArrayListCI<>();

   protected WFRField[] fields;

   protected WFRAppearance.WFRFont font;

   protected WFRForm form;

   protected int formCode;

   protected boolean hasDependence = false;

   protected boolean hidden;

   protected WFRImage image;

   protected int left;

   protected WFRMetaData[] metadatas;

   public boolean visible = true;

   protected String name = null;

   protected boolean onlyManager = false;

   protected boolean onlyRootManager = false;

   /**
    * Rebuilt by createProperties from the SQL-bearing properties and by findMoreParameters. create
    * first resets it to a plain ArrayList.
    */
   protected ArrayList<String> parameters = new ArrayListCI<>(); // Funciona como params do combo...

   protected Map<ComponentProperty, String> properties = new HashMap<>(); // Propriedades do componente

   protected boolean required;

   protected boolean ro;

   /**
    * Stays null until createSQLMetaData runs with a database or an empty SQL. Keys are upper-cased
    * column labels, matching the upper-cased lookups.
    */
   protected Map<String, WFRMetaData> SQLMetaData;

   protected int tab = 1;

   protected String[] tables;

   protected int top;

   protected char type; // NOSONAR

   public WFRComponent() {
      super();
   }

   /**
    * code, formCode and db are assigned first because createComponentProperties and
    * createComponentActions query with them before create runs.
    */
   public WFRComponent(DBConnection db, WFRForm form, int code, char type) throws Exception {
      super();
      this.code = code;
      this.type = type;
      this.formCode = form.getCode();
      this.db = db;
      this.form = form;
      create(db, form, createComponentProperties(), createComponentActions());
   }

   /**
    * Only the fields that create assigns are filled, so code, formCode, type and the form field
    * keep their defaults here.
    */
   public WFRComponent(DBConnection db, WFRForm form, WebrunProperties properties) throws Exception {
      super();
      create(db, form, properties, new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
   }

   /**
    * Builds a hidden component of type 'Z' whose code comes from the field name and whose CAMPO
    * and NOME are that name. hidden is set after create because create resets it to false.
    */
   public WFRComponent(String fieldName, WFRForm form) throws Exception {
      WebrunProperties properties = new WebrunProperties();
      this.code = getGenCode(form, fieldName);
      this.type = 'Z';
      this.form = form;
      this.formCode = form.getCode();
      properties.put(ComponentProperty.CAMPO.getDescription(), fieldName);
      properties.put(ComponentProperty.NOME.getDescription(), fieldName);
      create(db, form, properties, EMPTY_ACTIONS);
      hidden = true;
   }

   /**
    * formCode receives the component's own generated code rather than the form's code. The given
    * map becomes the property store itself, and componentProperties stays null, so setProperty
    * updates only the typed map.
    */
   public WFRComponent(WFRForm form, Map<ComponentProperty, String> properties, char type) throws Exception {
      super();
      this.top = 0;
      this.left = 0;
      this.ro = false;
      this.code = getGenCode(form, properties.get(ComponentProperty.CAMPO));
      this.formConnectionProperty = form.getProperty(ComponentProperty.FONTEDEDADOS);
      this.formCode = this.code;
      this.form = form;
      this.image = null;
      this.type = type;
      this.properties = properties;
   }

   /**
    * Same as the previous constructor, but it also fills a description-keyed store from the typed
    * map. That store is the given webrunProperties, or a new one when that argument is null.
    */
   public WFRComponent(WFRForm form, char type, Map<ComponentProperty, String> properties, WebrunProperties webrunProperties) throws Exception {
      super();
      this.top = 0;
      this.left = 0;
      this.ro = false;
      this.code = getGenCode(form, properties.get(ComponentProperty.CAMPO));
      this.formConnectionProperty = form.getProperty(ComponentProperty.FONTEDEDADOS);
      this.formCode = this.code;
      this.form = form;
      this.image = null;
      this.type = type;
      this.properties = properties;
      componentProperties = createProperties(properties, webrunProperties);
   }

   /**
    * Only the fallback connection that getProperty uses for FONTEDEDADOS changes. The form field
    * is left as it was.
    */
   public void defineParentForm(WFRForm form) {
      formConnectionProperty = form.getProperty(ComponentProperty.FONTEDEDADOS);
   }

   /**
    * Creates the list for an event on first use, so actions for one moment keep their insertion
    * order. It also appends the action's dependent fields and trims the list's spare capacity.
    */
   public void addEvent(String event, WFRAction action) {
      List<WFRAction> actionsPerEvent = actions.get(event);
      if (actionsPerEvent == null) {
         actionsPerEvent = new ArrayList<>();
         actions.put(event, actionsPerEvent);
      }
      actionsPerEvent.add(action);
      dependentFields.addAll(action.getDependentFields());
      dependentFields.trimToSize();
   }

   /**
    * True when the name is a dependent field or one of the semicolon-separated CAMPO entries,
    * compared ignoring case. For example, CAMPO "A;B" makes canChange("b") true. Hidden 'Z'
    * components always answer false.
    */
   public boolean canChange(String fieldName) {
      boolean contains = this.dependentFields.contains(fieldName);
      for (String fName : getFields()) {
         contains = contains || fName.equalsIgnoreCase(fieldName);
      }
      return this.type != 'Z' && contains;
   }

   /**
    * Object.clone makes a shallow copy, so the clone shares the maps, lists and arrays with the
    * original.
    */
   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }

   /**
    * The key is upper-cased to match how createSQLMetaData stores column labels. A null config
    * throws NullPointerException.
    */
   public boolean containsSQLMetaData(String config) {
      return (SQLMetaData != null) && SQLMetaData.containsKey(config.toUpperCase());
   }

   /**
    * Resets position, read-only and hidden state, reads the connection from the form and loads the
    * image from IMG_CODIGO. parameters is reset before createProperties so the query parameters
    * are rebuilt from scratch, and actions is assigned last.
    */
   protected void create(DBConnection db, WFRForm form, WebrunProperties properties, Map<String, List<WFRAction>> actions) throws Exception {
      this.db = db;
      top = left = 0;
      ro = false;
      hidden = false;
      formConnectionProperty = form.getProperty(ComponentProperty.FONTEDEDADOS);
      image = new WFRImage(form.getSystem(), db, properties.getInt("IMG_CODIGO"));
      this.parameters = new ArrayList<>();
      this.componentProperties = properties;
      createProperties(properties);
      this.actions = actions;
   }

   /**
    * For each action row, collects that action's parameters for the same form, component and
    * moment. An EXECUTE_RULE action also needs the rule named by its "Nome" parameter in
    * FR_REGRAS: the rule's destination is stored as "Destino", and the action is dropped when no
    * rule matches. Each inner result set is closed in finally before rs2 is reused.
    */
   protected Map<String, List<WFRAction>> createComponentActions() throws Exception {
      WFRAction action = null;
      ResultSet rs = null;
      ResultSet rs2 = null;
      boolean add;
      try {
         rs = db.getResultSetParameterized("SELECT * FROM FR_ACAOCOMPONENTE WHERE COM_CODIGO = ? AND FRM_CODIGO = ?", code, formCode);
         while (rs.next()) {
            WebrunProperties properties = new WebrunProperties();
            try {
               rs2 = db.getResultSetParameterized("SELECT * FROM FR_PARAMETRO WHERE ACO_CODIGO = ? AND FRM_CODIGO = ? AND COM_CODIGO = ? AND ACC_MOMENTO = ?", rs.getInt("ACO_CODIGO"), formCode, code, rs.getString("ACC_MOMENTO"));
               while (rs2.next()) {
                  properties.put(rs2.getString("PAR_NOME"), rs2.getString("PAR_VALOR"));
               }
            } finally {
               DBConnection.close(rs2);
            }
            add = true;
            if (ActionType.getByCode(rs.getInt("ACO_CODIGO")) == ActionType.EXECUTE_RULE) {
               try {
                  rs2 = db.getResultSetParameterized("SELECT REG_DESTINO FROM FR_REGRAS WHERE REG_NOME = ?", properties.getString("Nome"));
                  if (rs2.next()) {
                     properties.put("Destino", rs2.getString("REG_DESTINO"));
                  } else {
                     add = false;
                  }
               } finally {
                  DBConnection.close(rs2);
               }
            }
            if (add) {
               action = new WFRAction(ActionType.getByCode(rs.getInt("ACO_CODIGO")), rs.getString("ACC_MOMENTO"), properties);
               this.addEvent(rs.getString("ACC_MOMENTO"), action);
            }
         }
      } finally {
         DBConnection.close(rs);
      }
      // addEvent has filled this.actions, and that same map is returned, so create ends up
      // assigning the map to itself.
      return actions;
   }

   protected WebrunProperties createComponentProperties() throws Exception {
      WebrunProperties properties = new WebrunProperties();
      ResultSet rs = null;
      try {
         rs = db.getResultSetParameterized("SELECT * FROM FR_PROPRIEDADE WHERE COM_CODIGO = ? AND FRM_CODIGO = ?", this.code, this.formCode);
         while (rs.next()) {
            // Names are trimmed so padded column values still match ComponentProperty
            // descriptions.
            properties.put(rs.getString("PRO_NOME").trim(), rs.getString("PRO_VALOR"));
         }
      } finally {
         DBConnection.close(rs);
      }
      return properties;
   }

   /**
    * Copies each known property into the typed map and skips descriptions that ComponentProperty
    * does not recognise. The SQL entry replaces the parameter list, while SQLPrincipal,
    * SQLSelecionados, consultaSQL, consultaSQLAtividade and UsuariosSistema append to it, so the
    * final list depends on the order keySey returns the keys.
    */
   private void createProperties(WebrunProperties properties) throws Exception {
      for (String propertyDescription : properties.keySey()) {
         ComponentProperty componentProperty = ComponentProperty.getByDescription(propertyDescription);
         if (componentProperty == null) {
            continue;
         }
         this.properties.put(componentProperty, properties.getString(propertyDescription));
         if (propertyDescription.equalsIgnoreCase("SQL")) {
            this.parameters = (ArrayList<String>) WFRData.getParams(properties.getString(propertyDescription));
         }
         if (propertyDescription.equalsIgnoreCase("SQLPrincipal")) {
            this.parameters.addAll(WFRData.getParams(properties.getString(propertyDescription)));
         }
         if (propertyDescription.equalsIgnoreCase("SQLSelecionados")) {
            this.parameters.addAll(WFRData.getParams(properties.getString(propertyDescription)));
         }
         if (propertyDescription.equalsIgnoreCase("consultaSQL")) {
            this.parameters.addAll(WFRData.getParams(properties.getString(propertyDescription)));
         }
         if (propertyDescription.equalsIgnoreCase("consultaSQLAtividade")) {
            this.parameters.addAll(WFRData.getParams(properties.getString(propertyDescription)));
         }
         if (propertyDescription.equalsIgnoreCase("UsuariosSistema")) {
            this.parameters.addAll(WFRData.getParams(properties.getString(propertyDescription)));
         }
         if (propertyDescription.equalsIgnoreCase("Fonte")) {
            // A font equal to the default is stored as null, so getFont returns null for default
            // text.
            this.font = WFRAppearance.getFont(properties.getString(propertyDescription));
            if (isDefaultFont(this.font)) {
               this.font = null;
            }
         }
         if (propertyDescription.equalsIgnoreCase(ComponentProperty.COR.getDescription())) {
            // An empty colour string is turned into null.
            this.color = WFRAppearance.getColor(properties.getString(propertyDescription));
            if (this.color != null && this.color.length() == 0) {
               this.color = null;
            }
         }
         if (propertyDescription.equalsIgnoreCase(ComponentProperty.TIPO.getDescription())) {
            // A TIPO value starting with '#' carries flags as text that are matched by substring.
            // For example, "#Password=true" sets cript and leaves both manager flags false.
            if (properties.getString(propertyDescription) != null && properties.getString(propertyDescription).startsWith("#")) {
               this.cript = properties.getString(propertyDescription).contains("Password=true");
               this.onlyRootManager = properties.getString(propertyDescription).contains("ApenasMasterGeral=true");
               this.onlyManager = properties.getString(propertyDescription).contains("ApenasMaster=true");
            }
         }
      }
      // Runs after the loop so the PARAMETROS entries it reads are already in the typed map.
      findMoreParameters();
   }

   /**
    * Copies every typed entry into the description-keyed store under its description and creates
    * the store when the caller passes null.
    */
   private WebrunProperties createProperties(Map<ComponentProperty, String> properties, WebrunProperties componentProperties) throws Exception {
      if (componentProperties == null) {
         componentProperties = new WebrunProperties();
      }

      for (ComponentProperty pro : properties.keySet()) {
         componentProperties.put(pro.getDescription(), properties.get(pro));
      }
      return componentProperties;
   }

   /**
    * A font counts as default when it is 8pt "MS Sans Serif", or 8pt "Tahoma" on a type 'H'
    * component, has an empty colour and has no bold, italic, strikeout or underline.
    */
   private Boolean isDefaultFont(WFRAppearance.WFRFont font) {
      return font != null && 
             font.FONT.length() > 0 && 
             (font.FONT.equals("MS Sans Serif") || (font.FONT.equals("Tahoma") && this.getType() == 'H')) && 
             font.SIZE.length() > 0 && 
             font.SIZE.equals("8pt") && 
             font.COLOR != null && 
             font.COLOR.length() == 0 && 
             !font.BOLD && !font.ITALIC && !font.STRIKEOUT && !font.UNDERLINE;
   }

   /**
    * An empty SQL caches an empty map. A null db leaves the field null, so a later call tries
    * again. Otherwise the SQL runs on the FONTEDEDADOS connection, binary columns are skipped, and
    * each column's description comes from the system field when one is found, falling back to the
    * column label. A failure is logged with the query, and whatever columns were filled before it
    * stay cached.
    */
   public Map<String, WFRMetaData> createSQLMetaData(DBConnection db) {
      if (SQLMetaData == null) {
         ResultSet rs;
         String query = "";
         if (this.getProperty(ComponentProperty.SQL).length() == 0) {
            SQLMetaData = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
         }
         // Tenta pegar o metadata
         else if (db != null) {
            SQLMetaData = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            try {
               String connection = this.getProperty(ComponentProperty.FONTEDEDADOS);
               DBConnection bd = db.getDBConnection(connection);
               query = this.getProperty(ComponentProperty.SQL);
               rs = bd.getResultSet4Metadata(query);
               try {
                  // JDBC column indexes start at 1, hence the inclusive bound.
                  for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                     if (!WFRData.isBinary(rs, rs.getMetaData().getColumnLabel(i))) {
                        WFRField aux;
                        if (connection.length() > 0) {
                           // On a named connection the table is looked up as "connection:table".
                           aux = this.form.getSystem().getField(rs.getMetaData().getSchemaName(i), connection + ":" + rs.getMetaData().getTableName(i), rs.getMetaData().getColumnLabel(i));
                        } else {
                           aux = this.form.getSystem().getField(rs.getMetaData().getSchemaName(i), rs.getMetaData().getTableName(i), rs.getMetaData().getColumnLabel(i));
                        }
                        String desc = rs.getMetaData().getColumnLabel(i);
                        if (aux != null) {
                           desc = aux.getDescription();
                        }
                        WFRMetaData met = new WFRMetaData(rs.getMetaData().getColumnLabel(i), desc, rs.getMetaData().getColumnDisplaySize(i), this.getProperty(ComponentProperty.SQL), rs, connection);
                        met.setDataType(this.form.getSystem(), rs);
                        SQLMetaData.put(rs.getMetaData().getColumnLabel(i).toUpperCase(), met);
                     }

                  }
               } finally {
                  DBConnection.close(rs);
               }
            } catch (Exception e) {
               logger.info("SYSTEM", this.getForm().getSystem().getCode(), query);
               logger.error("SYSTEM", this.getForm().getSystem().getCode(), e);
            }
         }
      }
      return SQLMetaData;
   }

   // Se é um AdvangedGridCombo ou similar, tem que buscar partes do SQL
   protected void findMoreParameters() {
      if (getProperty(ComponentProperty.PARAMETROS).length() > 0) {
         Map<String, String> params = Functions.stringToMap(getProperty(ComponentProperty.PARAMETROS), "\n", "=");
         Object[] paramsArray = params.values().toArray();
         for (int i = 0; i < paramsArray.length; i++) {
            String param = (String) paramsArray[i];
            if (param.indexOf(".") != -1) {
               param = param.substring(param.indexOf(".") + 1);
            }
            this.parameters.add(param);
         }
      }
      if (getProperty(ComponentProperty.PARAMETROS_PRINCIPAL).length() > 0) {
         Map<String, String> params = Functions.stringToMap(getProperty(ComponentProperty.PARAMETROS_PRINCIPAL), "\n", "=");
         Object[] paramsArray = params.values().toArray();
         for (int i = 0; i < paramsArray.length; i++) {
            String param = (String) paramsArray[i];
            if (param.indexOf(".") != -1) {
               param = param.substring(param.indexOf(".") + 1);
            }
            this.parameters.add(param);
         }
      }
      if (getProperty(ComponentProperty.PARAMETROS_SELECIONADOS).length() > 0) {
         Map<String, String> params = Functions.stringToMap(getProperty(ComponentProperty.PARAMETROS_SELECIONADOS), "\n", "=");
         Object[] paramsArray = params.values().toArray();
         for (int i = 0; i < paramsArray.length; i++) {
            String param = (String) paramsArray[i];
            if (param.indexOf(".") != -1) {
               param = param.substring(param.indexOf(".") + 1);
            }
            this.parameters.add(param);
         }
      }
      this.parameters.trimToSize();
   }

   /**
    * Replaces the list with the SQL property's parameters alone, which discards the ones collected
    * from the other properties.
    */
   public void findParameters() {
      this.parameters = (ArrayList<String>) WFRData.getParams(this.getProperty(ComponentProperty.SQL));
   }

   @Override
   public List<WFRAction> getActions(String moment) {
      return actions.get(moment);
   }

   @Override
   public Map<String, List<WFRAction>> getAllActions() {
      return this.actions;
   }

   public int getCode() {
      return this.code;
   }

   public String getCodeStr() {
      return String.valueOf(code);
   }

   public String getColor() {
      return color;
   }

   public WebrunProperties getComponentProperties() {
      return this.componentProperties;
   }

   public void setComponentProperties(WebrunProperties properties) {
      if (properties == null) {
         this.componentProperties = new WebrunProperties();
      } else {
         this.componentProperties = properties;
      }
   }

   public WFRField[] getDataFields() {
      return this.fields;
   }

   /**
    * Returns null when fields is null or empty.
    */
   public WFRField getDataField() {
      if (this.fields != null && this.fields.length > 0) {
         return this.fields[0];
      } else {
         return null;
      }
   }

   /**
    * Matches the field name exactly and case-sensitively. When nothing matches it falls back to
    * the first data field, and it returns null only when the array is null or empty.
    */
   public WFRField getDataField(String field) {
      if (this.fields == null) {
         return null;
      }
      for (WFRField f : this.fields) {
         if (f.getField().equals(field)) {
            return f;
         }
      }
      return getDataField();
   }

   public boolean getDependence() {
      return hasDependence;
   }

   public List<String> getDependentFields() {
      return dependentFields;
   }

   /**
    * The raw DESCRICAO value is passed through Functions.translate with the system's application
    * resources.
    */
   public String getDescription() {
      return (Functions.translate(getProperty(ComponentProperty.DESCRICAO), this.form, this.form.getSystem().getApplicationResources()));
   }
   
   /**
    * Returns null when the placeholder is empty or absent. Otherwise the text is translated like
    * the description.
    */
   public String getPlaceholder() {
	   if(getProperty(ComponentProperty.PLACE_HOLDER) == null || getProperty(ComponentProperty.PLACE_HOLDER).equals("") ) {
		   return null;
	   }else {
		   return (Functions.translate(getProperty(ComponentProperty.PLACE_HOLDER), this.form, this.form.getSystem().getApplicationResources()));
	   }
   }

   public String getDescriptionPrincipal() {
      return (Functions.translate(getProperty(ComponentProperty.DESCRICAO_PRINCIPAL), this.form, this.form.getSystem().getApplicationResources()));
   }

   public String getDescriptionSelecionados() {
      return (Functions.translate(getProperty(ComponentProperty.DESCRICAO_SELECIONADOS), this.form, this.form.getSystem().getApplicationResources()));
   }

   /**
    * An empty CAMPO splits into a single empty string, so getField then returns "" and isDBAware
    * returns false.
    */
   public String[] getFields() {
      return getProperty(ComponentProperty.CAMPO).split(";"); // $NON-NLS-1$
   }

   public String getField() {
      if (getFields().length > 0) {
         return getFields()[0];
      } else {
         return ""; //$NON-NLS-1$
      }
   }

   public WFRAppearance.WFRFont getFont() {
      return font;
   }

   @Override
   public WFRForm getForm() {
      return form;
   }

   public int getHeight() {
      return toInt(ComponentProperty.ALTURA);
   }

   /**
    * Carriage returns and line feeds are removed from the stored CSS.
    */
   public String getStyleCss() {
      return this.getProperty(ComponentProperty.ESTILO_CSS).replaceAll("[\n\r]", "");
   }
   
   public String getClassCss() {
      return this.getProperty(ComponentProperty.NOME_CLASSE_CSS).replaceAll("[\n\r]", "");
   }

   public boolean getHidden() {
      return hidden;
   }

   public WFRMetaData[] getMetaDatas() {
      return metadatas;
   }

   /**
    * The name is worked out once and cached, so a later NOME change through setProperty is not
    * seen. With no NOME, code 90001234 gives "MakerHidden90001234".
    */
   public String getName() {
      if (name == null) {
         name = getProperty(ComponentProperty.NOME);
         if (name.length() == 0) {
            name = "MakerHidden" + code;
         }
      }
      return name;
   }

   public List<String> getParameters() {
      return parameters;
   }

   /**
    * True as soon as one non-blank parameter fails to match Criteria.COMPONENT_PATTERN. An empty
    * list gives false.
    */
   public boolean hasDBAwareParamsDependence() {
      boolean dependent = false;
      for (String param : this.getParameters()) {
         if (param != null && param.trim().length() > 0 &&
             !Criteria.COMPONENT_PATTERN.matcher(param.trim()).find()) {
            dependent = true;
            break;
         }
      }
      return dependent;
   }

   @Override
   public String getProperty(ComponentProperty compProperty) {
      return getProperty(compProperty, "");
   }

   /**
    * For FONTEDEDADOS, a blank own value falls back to the form's connection, so defaultValue is
    * never returned for it. Every other property returns its stored value even when that value is
    * empty, and returns defaultValue only when the property is absent.
    */
   public String getProperty(ComponentProperty compProperty, String defaultValue) {
   	if (compProperty == ComponentProperty.FONTEDEDADOS) {
   		String property = properties.get(compProperty);
   		if (property != null && property.trim().length() != 0) {
   			return property;
   		} else {
   			return formConnectionProperty;
   		}
   	} else {
   		String property = properties.get(compProperty);
   		if (property != null) {
   			return property;
   		}
   	}
      return defaultValue;
   }

	public boolean getPropertyAsBool(ComponentProperty compProperty) {
		return getPropertyAsBool(compProperty, false);
	}

	/**
	 * Trimmed "true" in any case gives true, any other non-blank text gives false, and a blank or
	 * absent value gives the default.
	 */
	public boolean getPropertyAsBool(ComponentProperty compProperty, boolean defaultValue) {
		String property = getProperty(compProperty, null);
		if (property != null && property.trim().length() != 0) {
			return property.trim().equalsIgnoreCase("true");
		}
		return defaultValue;
	}

	public int getPropertyAsInt(ComponentProperty compProperty) {
		return getPropertyAsInt(compProperty, 0);
	}

	/**
	 * Integer.parseInt throws NumberFormatException for non-numeric text.
	 */
	public int getPropertyAsInt(ComponentProperty compProperty, int defaultValue) {
		String property = getProperty(compProperty, null);
		if (property != null && property.trim().length() != 0) {
			return Integer.parseInt(property.trim());
		}
		return defaultValue;
	}
	
	public double getPropertyAsDouble(ComponentProperty compProperty) {
		return getPropertyAsDouble(compProperty, 0.0);
	}

	/**
	 * Double.parseDouble throws NumberFormatException for non-numeric text.
	 */
	public double getPropertyAsDouble(ComponentProperty compProperty, double defaultValue) {
		String property = getProperty(compProperty, null);
		if (property != null && property.trim().length() != 0) {
			return Double.parseDouble(property.trim());
		}
		return defaultValue;
	}

   public WFRMetaData getSQLMetaData(String config) {
      return (SQLMetaData != null) ? SQLMetaData.get(config.toUpperCase()) : null;
   }

   public int getSQLTypeProperty() {
      return toInt(ComponentProperty.TIPO_SQL, 0);
   }

   public int getTab() {
      return tab;
   }

   public String[] getTables() {
      return tables;
   }

   public char getType() {
      return type;
   }

   /**
    * When TAMANHO is absent, empty or "-1", the width is the sum of the metadata grid widths, so
    * two columns of 100 give 200. Without metadata the width is 0.
    */
   public int getWidth() {
      int width = toInt(ComponentProperty.TAMANHO, -1);
      if (width == -1) {
         width = 0;
         if (this.metadatas != null) {
            for (WFRMetaData m : this.metadatas) {
               width += m.getGridWidth();
            }
         }
      }
      return width;
   }

   /**
    * The stored X position plus the left offset, which create sets to 0.
    */
   public int getX() {
      return toInt(ComponentProperty.POSICAO_X) + this.left;
   }

   public int getY() {
      return toInt(ComponentProperty.POSICAO_Y) + this.top;
   }

   /**
    * The component references a form only when CODIGO_FORM is neither empty nor "0".
    */
   public boolean hasFormReference() {
      return this.getProperty(ComponentProperty.CODIGO_FORM).length() != 0 && !this.getProperty(ComponentProperty.CODIGO_FORM).equals("0");
   }

   public boolean isCrypt() {
      return this.cript || this.getProperty(ComponentProperty.CRIPTOGRAFADO).trim().equalsIgnoreCase("true");
   }

   /**
    * Same as isCrypt, but the SENHA property also counts.
    */
   public boolean isPassword() {
      return this.cript || this.getProperty(ComponentProperty.CRIPTOGRAFADO).trim().equalsIgnoreCase("true") || this.getProperty(ComponentProperty.SENHA).trim().equalsIgnoreCase("true");

   }

   /**
    * Depends on getFields returning at least one entry, which split on a non-null string does.
    */
   public boolean isDBAware() {
      return this.getFields()[0].length() > 0;
   }

   public boolean isMultipleField() {
      return this.getFields().length > 1;
   }

   /**
    * An empty HABILITADO means enabled, and only "true" in any case enables otherwise.
    */
   public boolean isEnabled() {
      String enable = getProperty(ComponentProperty.HABILITADO).trim().toLowerCase();

      if (enable.length() == 0) {
         return true;
      }
      return enable.equals("true");
   }

   /**
    * Either the APENAS_LEITURA property or the flag set through setReadOnly makes the component
    * read-only.
    */
   public boolean isReadOnly() {
      return getProperty(ComponentProperty.APENAS_LEITURA).trim().compareToIgnoreCase("True") == 0 || ro;
   }

   public boolean isRequired() {
      return required;
   }

   /**
    * The form's list is loaded into the shared map on gbd on first use, keyed by form code. The
    * result is false when a probe carrying only this component's code is found in the list by
    * equality, and true otherwise, including when loading throws IOException.
    */
   public Boolean isTabable(HTMLInterface gbd) {
      Boolean disabled = true;
      ArrayList<WFRTabableField> tabableList = (ArrayList<WFRTabableField>) gbd.getTabableFieldMap().get(this.getForm().getCodeStr());
      try {
         if (tabableList == null || tabableList.isEmpty()) {
            tabableList = new ArrayList<>();
            new WFRTabable(gbd).loadTabableFieldMap(tabableList, this.getForm().getCodeStr(), this.getForm().getSystem().getCode());
            gbd.getTabableFieldMap().put(this.getForm().getCodeStr(), tabableList);
         }
         WFRTabableField tabable = new WFRTabableField();
         tabable.setCodigo(this.getCodeStr());
         if (tabableList.contains(tabable)) {
            disabled = false;
         }
      } catch (IOException e) {
         logger.error(gbd.getUser(), this.getForm().getSystem().getCode(), e.getMessage(), e);
      }
      return disabled;
   }

   /**
    * An empty VISIVEL means visible, and only "true" in any case means visible otherwise.
    */
   public boolean isVisible() {
      String visibility = getProperty(ComponentProperty.VISIVEL).trim().toLowerCase();
      if (visibility.length() == 0) {
         return true;
      }
      return visibility.equals("true");
   }

   public boolean onlyManager() {
      return onlyManager;
   }

   public boolean onlyRootManager() {
      return this.onlyRootManager;
   }

   public void setDependence(boolean dependence) {
      this.hasDependence = dependence;
   }

   public void setOnlyManager(boolean onlyManager) {
      this.onlyManager = onlyManager;
   }

   public void setOnlyRootManager(boolean onlyRootManager) {
      this.onlyRootManager = onlyRootManager;
   }

   /**
    * Both stores are kept in step. componentProperties is null after the Map-only constructor, so
    * only the typed map changes then.
    */
   public void setProperty(ComponentProperty compProperty, String value) {
      if (this.properties == null) {
         this.properties = new HashMap<>();
      }
      this.properties.put(compProperty, value);
      if (this.componentProperties != null) {
         this.componentProperties.put(compProperty.getDescription(), value);
      }
   }

   public void setReadOnly(boolean readOnly) {
      this.ro = readOnly;

   }

   public void setRequired(boolean required) {
      this.required = required;
   }

   public void setDataFields(WFRField[] fields) {
      this.fields = fields;
   }

   public void setMetaDatas(WFRMetaData[] metadatas) {
      this.metadatas = metadatas;
   }

   public void setTab(int tab) {
      this.tab = tab;
   }

   public void setTables(String[] tables) {
      this.tables = tables;
   }

   protected int toInt(ComponentProperty compProperty) {
      return toInt(compProperty, 0);
   }

   /**
    * Reads the typed map directly, so the FONTEDEDADOS fallback does not apply here. A missing or
    * empty value becomes the default, and non-numeric text throws NumberFormatException.
    */
   protected int toInt(ComponentProperty compProperty, int defValue) {
      String integer = properties.get(compProperty);
      if (integer == null || integer.length() == 0) {
         integer = defValue + "";
      }
      return Integer.parseInt(integer);
   }

   public void setFont(WFRAppearance.WFRFont font) {
      this.font = font;
   }
}
