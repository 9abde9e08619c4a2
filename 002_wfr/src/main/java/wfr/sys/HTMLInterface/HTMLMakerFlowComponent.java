/*
 * Renders a form component as JavaScript statements written to the page output, driven by the
 * component's property map. The constructor builds the hidden-property list first and then the
 * filtered property map, which createComponentProperties depends on. designJsObject emits the
 * client object and its properties, designJsInit calls its design routine with a flow name, and
 * innerHTML runs a navigation flow for a record. Non-JavaScript components receive their events
 * inside the property map, while JavaScript components get them through designJsEvents.
 * createSQLMetaData builds a cache of column metadata for a query on first call, which
 * containsSQLMetaData and getSQLMetaData later read.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRField;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.rules.Variant;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.web.actions.ComponentDataAction;

public class HTMLMakerFlowComponent extends HTMLElement {

	private static final long serialVersionUID = -4637853177718170701L;
	private static final String INIT_FLOW = "Iniciar Componente";
	private static final String INNER_FLOW = "Navegar";
	/**
	 * Copy of the component's properties with events, translated tab and panel offsets applied and
	 * hidden keys removed; built once in the constructor and reused by every JS emitter below.
	 */
	private Map<String, Object> componentProperties;
	private List<String> hiddenProperties;
	/**
	 * Column metadata cache keyed by upper-cased column label; stays null until createSQLMetaData
	 * builds it.
	 */
	protected Map<String, WFRMetaData> SQLMetaData;
	/**
	 * Holds the same reference as component.
	 */
	protected WFRComponent com;

	public HTMLMakerFlowComponent(	HTMLInterface htmli, WFRData data, WFRSystem sys, 
			WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {

		super(htmli, data, sys, component, rs, out);
		this.htmli = htmli;
		this.data = data;
		this.sys = sys;
		this.component = component;
		this.com = component;
		this.out = out;
		this.rs = rs;

		// hiddenProperties must exist before createComponentProperties runs, because that method
		// removes each listed key from the map it builds.
		hiddenProperties = createHiddenProperties();
		componentProperties = createComponentProperties();
	}

	@Override
	public void designJsInit(String id) throws Exception {

		// Can only narrow the flag: once false it stays false, otherwise isTabable() decides.
		if (tabable)
			tabable = isTabable();

		StringBuilder js = new StringBuilder();
		if (isJavascriptComponent()) {
			js.append("d.c_").append(component.getCode())
					.append(".design(").append(id).append(", ").append(tabable).append(");");
		}else {
			// Emits design('<class> - <flow>', params), where the class is the CLASSE_COMPONENTE
			// property and the flow name comes from getInitFlow().
			js.append("d.c_").append(component.getCode())
			.append(".design(").append("'").append(component.getProperty(ComponentProperty.CLASSE_COMPONENTE))
			.append(" - ").append(getInitFlow()).append("'");
			
			// HASHMAPPARAMS defaults to "true"; any other value sends only the component name
			// under "Nome" instead of the whole property map.
			if (component.getProperty(ComponentProperty.HASHMAPPARAMS, "true").equalsIgnoreCase("true")) {
				js.append(", ").append(new Variant(componentProperties).toJS()).append(");");
			} else {
				HashMap<String, Object> nameOnlyParams = new HashMap<String, Object>();
				nameOnlyParams.put("Nome", component.getName());
				
				js.append(", ").append(new Variant(nameOnlyParams).toJS()).append(");");
			}
		}
		out.println(js);
		
		// DB-aware components then receive their current display value right after design.
		if (component.isDBAware())
			out.println("d.c_" + component.getCodeStr() + ".setValue('" + getJsShowValue() + "');");
	}

	protected List<String> createHiddenProperties() {
		// Entries are separated by ";", so "A;B" yields [A, B]; an empty property yields a single
		// empty string, whose removal changes nothing unless the map has an empty key.
		String[] hiddens = component.getProperty(ComponentProperty.HIDDENPROPERTIES).split(";");
		return new ArrayList<>(Arrays.asList(hiddens));
	}

	/**
	 * Monta o Objeto que será enviado ao Componente(Objeto) no HTML para ser
	 * Desenhado.
	 */
	protected Map<String, Object> createComponentProperties() throws Exception {
		// Works on a copy so the removals and overwrites below never alter the component's own
		// property map.
		Map<String, Object> props = getComponentPropertiesWithHidden();
		
		if (!isJavascriptComponent()) {
			defineEvents(props);
		}
		translateNeededProperties(sys, component.getForm(), props);

		// Inside a detail panel the component goes on the last tab and its coordinates are shifted
		// by the panel origin, e.g. PosicaoY "40" with a panel top of 200 becomes 240. PosicaoX
		// and PosicaoY must hold integer text or parseInt throws.
		if (HTMLDetailPanel.getisDetailPanel()) {
			// ABA
			props.put("Aba", HTMLForm.getNameLastTab());

			// TOP
			Integer top = Integer.parseInt(props.get("PosicaoY").toString())
					+ HTMLDetailPanel.getTopDetailPanel();
			props.put("PosicaoY", top);

			// Left
			Integer left = Integer.parseInt(props.get("PosicaoX").toString())
					+ HTMLDetailPanel.getLetDetailPanel();
			props.put("PosicaoX", left);
		}
		// Hidden keys are removed last, so any entry set above under a hidden name, including an
		// event entry, is dropped too.
		for (String hiddenProperty : hiddenProperties) {
			props.remove(hiddenProperty);
		}
		// The list of hidden names is itself never sent to the client.
		props.remove(ComponentProperty.HIDDENPROPERTIES.getDescription());
		return props;
	}

	/**
	 * Keeps the first three characters of the Aba value unchanged and translates the trimmed
	 * remainder using the form's IDIOMA_BASE property and the application resources; e.g. "XYZ
	 * Dados" keeps "XYZ" and translates "Dados". The value must be present and at least three
	 * characters long, or get/substring throws.
	 */
	public static void translateNeededProperties(WFRSystem sys, WFRForm form, Map<String, Object> props) {
		String guide = props.get(ComponentProperty.ABA.getDescription()).toString();
		
		String guideTraducted = Functions.translate(guide.substring(3, guide.length()).trim(), form.getProperty(ComponentProperty.IDIOMA_BASE),
				sys.getApplicationResources());
		props.put(ComponentProperty.ABA.getDescription(), guide.substring(0, 3) + guideTraducted);
	}

	public Map<String, Object> getComponentProperties() {
		return componentProperties;
	}

	public Map<String, Object> getComponentPropertiesWithHidden() {
		return new HashMap<>(component.getComponentProperties().getMap());
	}

	public List<String> getHiddenProperties() {
		return hiddenProperties;
	}

	/**
	 * The simple class name is used as the JavaScript constructor name, so each subclass is
	 * instantiated with a client prototype of the same name.
	 */
	protected String getPrototypeName() {
		return getClass().getSimpleName();
	}

	/**
	 * Subclasses return true to use design(id, tabable) and designJsEvents instead of flow-based
	 * design and events carried in the property map.
	 */
	protected boolean isJavascriptComponent() {
		return false;
	}

	@Override
	public void designJsObject() throws Exception {
		StringBuilder js = new StringBuilder();
		// Constructor arguments: system code, form code, component code, x, y, width, height,
		// description, value and display value, with the string ones wrapped in single quotes.
		js.append("d.c_").append(component.getCode()).append(" = new ").append(getPrototypeName())
				.append("('").append(component.getForm().getSystem().getCode()).append("', ")
				.append(component.getForm().getCode()).append(", ").append(component.getCode()).append(", ")
				.append(getX()).append(", ").append(getY()).append(", ").append(getWidth()).append(", ")
				.append(getHeight()).append(", '")
				.append(Functions.stringToJs(component.getDescription())).append("', '")
				.append(getJsValue()).append("', '").append(getJsShowValue()).append("'")
				.append(");");
		out.println(js);

		for (Map.Entry<String, Object> prop : componentProperties.entrySet()) {
			// Property names become JS identifiers by stripping accents and spaces, so "Posição Y"
			// becomes "PosicaoY".
			String name = StringUtils.stripAccents(prop.getKey()).replaceAll(" ", "");
			designJsProperty(name, prop.getValue());
		}
		if (isJavascriptComponent())
			designJsEvents();
	}

	protected void designJsProperty(String prop, Object value) {
		// The value is rendered as a JS literal by Variant.toJS.
		out.println("d.c_" + component.getCode() + "." + prop + " = " + new Variant(value).toJS() + ";");
	}

	@Override
	public void innerHTML(WFRPrintWriter writer, String recId) throws Exception {
		
		StringBuilder js = new StringBuilder();
		
		if (!isJavascriptComponent()){
			
			// The call is emitted only when a JS rule named "<class> - Navegar" exists; this check
			// uses the INNER_FLOW constant, while the emitted name comes from getInnerFlow().
			if (sys.getJSManager().isJSRule(component.getProperty(ComponentProperty.CLASSE_COMPONENTE)+ " - " + INNER_FLOW)){
				
				js.append("d.c_").append(component.getCode()).append(".inner(").append("'")
				.append(component.getProperty(ComponentProperty.CLASSE_COMPONENTE)).append(" - ").append(getInnerFlow()).append("'");
				if (component.getProperty(ComponentProperty.HASHMAPPARAMS, "true").equalsIgnoreCase("true")) {
					js.append(", ").append(new Variant(componentProperties).toJS()).append(", ")
						.append(new Variant(recId).toJS()).append(");");
				} else {	
					HashMap<String, Object> nameOnlyParams = new HashMap<String, Object>();
					nameOnlyParams.put("Nome", component.getName());
					
					js.append(", ").append(new Variant(nameOnlyParams).toJS()).append(", ")
					.append(new Variant(recId).toJS()).append(");");
				}
			}
		}
		
		// Appended to the same builder, so DB-aware components still get their value when no inner
		// call is built.
		if (component.isDBAware())
			js.append("d.c_" + component.getCodeStr()).append(".setValue('" + getJsShowValue() + "');");
		
		// Output goes to the element's own writer, not to the writer argument.
		out.println(js);
	}
	
	/**
	 * Faz o tratamento dos Eventos declarados no componente, alteração usada para
	 * habilitar, em tempo de execução, o tratamento da JSRule associada ao Evento
	 * do componente
	 */
	private void defineEvents(Map<String, Object> props) throws Exception {
		// Each event becomes a map entry keyed by event name holding a copy of its first action's
		// parameters; every action list must be non-empty and carry a "Nome" parameter.
		Map<String, List<WFRAction>> actions = component.getAllActions();
		if (actions != null && actions.size() > 0) {
			for (Map.Entry<String, List<WFRAction>> action : actions.entrySet()) {
				Map<String, Object> param = new HashMap<String, Object>(
						action.getValue().get(0).getParameters().getMap());
				// Nome is reduced with reduceVariable when there is no Destino and Nome names a
				// known JS rule, or when Destino parses to 1; other Destino values keep Nome as
				// is, and a non-numeric Destino throws.
				if (param.get("Destino") == null && sys.getJSManager().isJSRule(param.get("Nome").toString()))
					param.put("Nome", Functions.reduceVariable(param.get("Nome").toString()));
				else {
					if (param.get("Destino") != null) {
						if (Integer.parseInt(param.get("Destino").toString()) == 1)
							param.put("Nome", Functions.reduceVariable(param.get("Nome").toString()));
					}
				}
				props.put(action.getKey(), param);
			}
		}
	}

	/**
	 * Faz o Tratamento dos Eventos para os novos componentes
	 */
	public void designJsEvents() throws Exception {
		Set<String> actions = component.getAllActions().keySet();
		if (actions != null && actions.size() > 0) {
			for (String action : actions) {
				// Events named here are skipped; the rest are emitted through doJsEvent under the
				// reduced event name, and only when the inherited action lookup returns commands.
				if (action != null && !action.isEmpty() && !action.equalsIgnoreCase("Ao Duplo Clicar")
						&& !action.equalsIgnoreCase("Ao Clicar") && !action.equalsIgnoreCase("Ao Sair")
						&& !action.equalsIgnoreCase("Ao Entrar") && !action.equalsIgnoreCase("Ao Modificar")
						&& !action.equalsIgnoreCase("Ao Pressionar Tecla")
						&& !action.equalsIgnoreCase("Ao Preencher Lista")) {
					List<String> commands = this.action.getAction(action);
					if (commands != null) {
						doJsEvent(Functions.reduceVariable(action), commands);
					}
				}
			}
		}
	}

	/**
	 * Empty hook; subclasses override it to answer data requests.
	 */
	public void handleDataRequest(ComponentDataAction action) throws Exception {}

	/**
	 * Builds the map only on the first call; later calls return the cached map whatever query is
	 * passed. An empty query gives an empty map, while a null integration with a non-empty query
	 * leaves it null.
	 */
	public Map<String, WFRMetaData> createSQLMetaData(DBConnection integration, String query) 
    {
        String sql                   = "";
        ResultSet rs                 = null;
        String alias                 = "";

        if (SQLMetaData == null)
        {
        	if (query.length() == 0){
                this.SQLMetaData = new TreeMap<String, WFRMetaData>(String.CASE_INSENSITIVE_ORDER);
        	} else {
                if (integration != null)
                {
                	this.SQLMetaData = new TreeMap<String, WFRMetaData>(String.CASE_INSENSITIVE_ORDER);
                    try
                    {
                    	// The FONTEDEDADOS property selects the connection and, when non-empty,
                    	// prefixes the table name for the field lookup, so alias A and table T
                    	// look up "A:T".
                    	alias = component.getProperty(ComponentProperty.FONTEDEDADOS);
                    	DBConnection remote  = integration.getDBConnection(alias);
                        sql = query;
                        rs  = remote.getResultSet4Metadata(sql);
                        try
                        {
                        	int totalColumns  = rs.getMetaData().getColumnCount();
                            for (int i=1;i<=totalColumns;i++)
                            {
                                // Binary columns are skipped and get no metadata entry.
                                if (!WFRData.isBinary(rs, rs.getMetaData().getColumnLabel(i)))
                                {
                                	WFRField field;
                                	if (alias.length()>0)
                                		field = component.getForm().getSystem().getField(rs.getMetaData().getSchemaName(i), alias+":"+rs.getMetaData().getTableName(i), rs.getMetaData().getColumnLabel(i));
                                	else
                                		field = component.getForm().getSystem().getField(rs.getMetaData().getSchemaName(i), rs.getMetaData().getTableName(i), rs.getMetaData().getColumnLabel(i));
                                	String fieldDescription = rs.getMetaData().getColumnLabel(i);
                                    // Falls back to the column label when no system field matches.
                                    if (field != null)
                                        fieldDescription = field.getDescription();
                                    WFRMetaData meta = new WFRMetaData(rs.getMetaData().getColumnLabel(i), 
                                    									fieldDescription,
                                    									rs.getMetaData().getColumnDisplaySize(i),
                                    									query, rs, alias);
                                    meta.setDataType(component.getForm().getSystem(),rs);
                                    // Stored under the upper-cased label, matching the
                                    // upper-casing in containsSQLMetaData and getSQLMetaData.
                                    SQLMetaData.put(rs.getMetaData().getColumnLabel(i).toUpperCase(), meta);
                                }
                            }
                        }
                        finally {
                        	// Closes the metadata result set even when reading a column fails.
                        	DBConnection.close(rs);
                		}
                    }
                    catch (Exception e)
                    {
                        // A failure is logged with the SQL; the map keeps what was filled so far
                        // and, being non-null, is not rebuilt on later calls.
                        logger.info("SYSTEM", component.getForm().getSystem().getCode(), sql);
                        logger.error("SYSTEM", component.getForm().getSystem().getCode(), e);
                    }
                }
            }
        }
        return SQLMetaData;
    }

	public boolean containsSQLMetaData(String alias) {
		// Returns false instead of throwing when metadata has not been built yet.
		return SQLMetaData != null ? SQLMetaData.containsKey(alias.toUpperCase()) : false;
	}
	
	public WFRMetaData getSQLMetaData(String alias) {
		// Requires createSQLMetaData to have run; otherwise SQLMetaData is null and this throws.
		return SQLMetaData.get(alias.toUpperCase());
	}
	
	/**
	 * Fluxo para iniciar um novo componente, apenas no client-side.
	 */
	public String getInitFlow() {
		// Returns the same text as INIT_FLOW; subclasses override it to change the flow name used
		// by designJsInit.
		return "Iniciar Componente";
	}
	
	/**
	 * Fluxo para navegar entre os componentes e verificar quais devem ser habilitados / desabilitados,
	 * apenas no client-side.
	 */
	public String getInnerFlow() {
		// Same text as INNER_FLOW, used as the flow name in the inner call built by innerHTML.
		return "Navegar";
	}

}
