/*
 * Renders a database-backed grid component by writing JavaScript to a PrintWriter, using a
 * sub-form (HTMLForm) whose result set supplies the rows. The constructor reads paging size, the
 * master-grid link and script flags. searchResults builds criteria from the component parameters,
 * caller criteria and the master grid's row, then rebuilds the sub-form. navigateResults writes
 * the client object and moves the HTMLNavigation, which holds this grid as its HTMLNavigationShow;
 * showResultsTop, showResult and showResultsDown then write columns, one object per row and the
 * closing setup, in that order. Edit, row fetch, post and delete requests go through the lazily
 * created sub-form, and grids whose master is this one are re-rendered after each change.
 */
package wfr.sys.HTMLInterface;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.servlet.http.HttpSession;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRAccessUser;
import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRDataType;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.database.CachedResultSet;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.rules.WFRRuleType;
import wfr.sys.Criteria;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public class HTMLGrid extends HTMLElement implements HTMLNavigationShow {

	private static final long serialVersionUID = 3798227923424193635L;
	/**
	 * The WFRForm named by the grid's form-code property; set by getCreationForm and searchResults
	 * and read by nearly every rendering method, so one of them must run first.
	 */
	private WFRForm form;
	/**
	 * Sub-form whose result set feeds the grid; built lazily by getCreationForm, replaced with a
	 * criteria-filtered one by searchResults, and set to null by refresh so the next access
	 * rebuilds it.
	 */
	private HTMLForm htmlForm;
	/**
	 * showColumns holds the field keys listed one per line in the columns property, an empty list
	 * letting every allowed element through; showFormColumns holds the keys of the rendered
	 * columns in order, so conditional colours can turn column names into indices.
	 */
	private List<String> showColumns, showFormColumns;
	/**
	 * gridElements are the elements shown as columns, possibly reordered from the user's saved
	 * configuration; formElements are all sub-form elements. Both are set only by selectColumns.
	 */
	private List<HTMLElement> gridElements, formElements;
	/**
	 * One list of Variants per field key, one entry per rendered row, kept for every form element
	 * and not just visible columns, so colour rules and expressions can read hidden fields.
	 */
	private Map<String, List<Variant>> gridValues;
	/**
	 * rows counts rows passed to showResult and gives the zero-based row index as rows - 1; ci is
	 * the number written into each row object's row property.
	 */
	private int rows, ci, tw, th;
	/**
	 * Running suffix for criterion keys in recursiveCriteria; it is a field, so nested criteria
	 * keep counting from where the outer level stopped. editorFilter resets it to 0.
	 */
	private int INDEX = 0;
	private int totalRows = 0;
	/**
	 * forInner sends output through an InnerPrintWriter and skips creating the client object;
	 * forFilter skips the master-grid filter; forNavigation makes navigateResults refresh
	 * dependent grids; selected stops selectColumns from running twice.
	 */
	private boolean hasData, forInner, forFilter, forNavigation = true, notFocusGrid = true, hasParams = true, selected, editable, resizable;
	/**
	 * Component named by the first entry of the grid-parent property; null when the property is
	 * empty.
	 */
	private WFRComponent masterGridComponent;
	private WFRComponent gridComponent;
	/**
	 * Right-hand parts of the grid-parent entries joined with ';', read against the master row to
	 * build extra criteria.
	 */
	private String masterGridFilter = "";
	/**
	 * Set once a master result set was found, which makes showResultsDown mark the first row.
	 */
	private boolean filteredByMaster;
	/**
	 * When true the master's current row is used instead of the first row of the master's page.
	 */
	private boolean masterOnCurrent;
	/**
	 * JavaScript array text built from the column component codes in showResultsTop.
	 */
	private String row = "";
	private ConditionalColor ccolor;
	private HTMLNavigation nav;
	/**
	 * Written out verbatim near the end of showResultsDown.
	 */
	private StringBuilder cellColors = new StringBuilder();
	/**
	 * Component type codes that may appear in the grid's sub-form; editable grids exclude 'Z' as
	 * well, see editableGridElem.
	 */
	public static List<Character> ALLOWED_COMPONENTS = new ArrayList<Character>();
	/**
	 * Criterion keys collected by recursiveCriteria and handed to the form for the duration of
	 * editorFilter's search.
	 */
	public List<String> orderFields = new ArrayList<String>();

	static {
		ALLOWED_COMPONENTS.add('E');
		ALLOWED_COMPONENTS.add('C');
		ALLOWED_COMPONENTS.add('H');
		ALLOWED_COMPONENTS.add('K');
		ALLOWED_COMPONENTS.add('M');
		ALLOWED_COMPONENTS.add('Z');
		ALLOWED_COMPONENTS.add('I');
		ALLOWED_COMPONENTS.add('B');
	}
	
	/**
	 * Result-set row numbers of the first and last rendered rows, sent to the client as page
	 * bounds; pagingSize is the number of rows per page.
	 */
	private int lastGridRowNo, firstGridRowNo, pagingSize;
	/**
	 * Passed to processEvents for the "Ao Entrar2" rules and then written as the onfocus2 handler;
	 * onBlur2 does the same for "Ao Sair2".
	 */
	List<String> onFocus2 = new ArrayList<String>();
	List<String> onBlur2 = new ArrayList<String>();
	/**
	 * When true, cell values of components without a field are HTML-escaped before being written.
	 */
	private boolean scriptDisabled;
	/**
	 * JavaScript arrays of per-row primary-key values and query values; opened in showResultsTop,
	 * given one entry per showResult and closed in showResultsDown.
	 */
	protected StringBuilder scriptPrimayKeys = new StringBuilder();
	protected StringBuilder scriptQueryValues = new StringBuilder();
	private boolean execOnChangeOnNavigate;
	/**
	 * Decides whether getPrimaryKeysArray and getQueryValuesArray fill their arrays; without the
	 * matching entry each row gets an empty array.
	 */
	private List<GridEventParam> eventParams;

	/**
	 * Reads session and component settings that stay fixed for this instance; no data is fetched
	 * here.
	 */
	public HTMLGrid(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, sys, component, rs, out);
		gridComponent = component;

		// Grids with parameters depend on the owning record, which setValue and innerHTML rely on.
		hasParams = !component.getProperty(ComponentProperty.PARAMETROS).isEmpty();

		// The session page key page_<formGuid>_<name> is created once with 1.0; navigateResults
		// overwrites it with the current page only when the key exists.
		HttpSession hs = HTMLInterface.CURRENT_REQUEST.get().getSession();
		if (hs.getAttribute("page_" + component.getForm().getGuid() + "_" + component.getName()) == null) {
			hs.setAttribute("page_" + component.getForm().getGuid() + "_" + component.getName(), 1.0);
		}
		// Paging size takes the session value first, then the component property unless it is
		// empty or "0", then the global PaginacaoGrid setting; a property of "0" with no session
		// value therefore uses the global setting.
		if (hs.getAttribute("paging_" + component.getForm().getGuid() + "_" + component.getName()) != null) {
			pagingSize = Integer.valueOf(hs.getAttribute("paging_" + component.getForm().getGuid() + "_" + component.getName()).toString());
		} else if (!component.getProperty(ComponentProperty.PAGINACAO).isEmpty() && !component.getProperty(ComponentProperty.PAGINACAO).equals("0")) {
			pagingSize = Integer.parseInt(component.getProperty(ComponentProperty.PAGINACAO));
		} else {
			pagingSize = WFRConfig.config().getInt("Componentes", "PaginacaoGrid");
		}
		nav = new HTMLNavigation(htmli, this, pagingSize, data, sys, component, rs, "grid", out);
		nav.setNavigationType(3);
		ccolor = new ConditionalColor();
		editable = component.getProperty(ComponentProperty.EDITAVEL).compareToIgnoreCase("true") == 0;
		if (!component.getProperty(ComponentProperty.GRID_PAI).isEmpty() && !forFilter) {
			String field = "";
			masterGridFilter = "";
			// Entries are "master:filter" pairs separated by ';'. The master name comes from the
			// first entry whose left part is non-blank and all right parts are joined; "a:p1;b:p2"
			// gives master "a" and filter "p1;p2".
			String[] filter = component.getProperty(ComponentProperty.GRID_PAI).split(";");
			// A property made only of ';' characters splits into no entries, so the whole value is
			// used as a single entry.
			if (filter.length == 0)
				filter = new String[] { component.getProperty(ComponentProperty.GRID_PAI) };
			for (int i = 0; i < filter.length; i++) {
				String[] split = filter[i].split(":");
				if (split.length > 0) {
					if (field.length() == 0)
						field = split[0].trim();
					if (split.length > 1)
						masterGridFilter += (masterGridFilter.length() > 0 ? ";" : "") + split[1].trim();
				}
			}
			masterGridComponent = component.getForm().getComponentByName(field);
		}
		// Either advanced property turns escaping on for the whole grid.
		scriptDisabled = Functions.stringToBoolean(sys.getAdvancedProperty("DesabilitarScript")) || Functions.stringToBoolean(sys.getAdvancedProperty("DesabilitarScriptGrade"));
		eventParams = GridEventParam.asList(component.getProperty(ComponentProperty.PARAMETROS_DOS_EVENTOS));
		// The system-wide advanced property or the component property can each enable this flag.
		execOnChangeOnNavigate = (Functions.stringToBoolean(sys.getAdvancedProperty("Grade:ExecutarAoModificarAoPaginar")) || Functions.stringToBoolean(component.getProperty(ComponentProperty.GRADE_EXECUTAR_AO_MODIFICAR_AO_PAGINAR)));
	}
	
	/**
	 * Lazily creates the sub-form without criteria, limited to the allowed component types, and
	 * reuses it on later calls until refresh clears it or searchResults replaces it.
	 */
	public HTMLForm getCreationForm() throws Exception {
		if (htmlForm == null) {
			form = sys.getForm(gridComponent.getProperty(ComponentProperty.CODIGO_FORM), data.connection());
			htmlForm = new HTMLForm(htmli, sys, gridComponent.getProperty(ComponentProperty.CODIGO_FORM), data, out, false, true, request);
			htmlForm.setAllowedComponets(ALLOWED_COMPONENTS);
			htmlForm.setHttpServletRequest(request);
			htmlForm.setHttpServletResponse(response);
		}
		return htmlForm;
	}

	/**
	 * True when the element's component type is one of ALLOWED_COMPONENTS.
	 */
	public static boolean isAllowed(HTMLElement element) {
		return (ALLOWED_COMPONENTS.contains(element.getComponent().getType()));
	}

	/**
	 * Like isAllowed but also excludes buttons and images.
	 */
	public static boolean isCommandAllowed(HTMLElement element) {
		return (isAllowed(element) && !(element instanceof HTMLButton) && !(element instanceof HTMLImage));
	}

	/**
	 * An element is shown only when it is visible and marked for grid display, and it passes the
	 * editable or non-editable column rule.
	 */
	private boolean showElement(HTMLElement element) {
		final boolean hide = element.getGridShow() && element.isVisible();
		if (editable)
			return hide && editableGridElem(element);
		else
			return hide && nonEditableGridElem(element);
	}

	/**
	 * Editable grids accept any allowed type except 'Z', regardless of the columns property.
	 */
	private boolean editableGridElem(HTMLElement element) {
		return ALLOWED_COMPONENTS.contains(element.getComponent().getType()) && (element.getComponent().getType() != 'Z');
	}

	/**
	 * Builds the element's key by joining its fields with ';' and accepts it when the columns
	 * property is empty or lists that key; showColumns must already be set by selectColumns.
	 */
	private boolean nonEditableGridElem(HTMLElement element) {
		String field = "";
		for (String fieldName : element.getComponent().getFields()) {
			if (field.length() > 0) {
				field = field.concat(";").concat(fieldName);
			} else {
				field = fieldName;
			}
		}
		return ALLOWED_COMPONENTS.contains(element.getComponent().getType()) && (showColumns.size() == 0 || showColumns.contains(field));
	}

	/**
	 * Marks the search as inner and filtered, so no client object is created and the master filter
	 * is skipped, then sends the new total and re-renders dependent grids.
	 */
	public boolean filter(Criteria criteria) throws Exception {
		forInner = true;
		forFilter = true;
		boolean result = searchResults(criteria, false, true);
		out.println("d.c_" + gridComponent.getCode() + ".setTotalRows(" + totalRows + ");");
		if (result) {
			refreshDependentsGrid(false);
		}
		return result;
	}

	/**
	 * Parses a JSON object with a "criterias" array into Criteria and sets the form's order fields
	 * and search criteria only for the duration of the search, clearing both afterwards. form must
	 * already be loaded, for example by getCreationForm, because it is used before searchResults
	 * reloads it. Returns false whatever the search found.
	 */
	public boolean editorFilter(String jsonCriteria) throws Exception {
		forInner = true;
		forFilter = true;

		InputStream in = new ByteArrayInputStream(jsonCriteria.getBytes(Charset.forName("UTF-8")));
		JsonReader reader = Json.createReader(in);
		JsonObject json = reader.readObject();
		reader.close();

		// Order fields accumulate through addOrderField while the criteria are built.
		Criteria criteria = recursiveCriteria(json.getJsonArray("criterias"), new Criteria());

		INDEX = 0;

		form.setGridOrderFields(orderFields);
		form.setGridSearchCriteria(json);

		boolean result = searchResults(criteria, false, true);

		out.println("d.c_" + gridComponent.getCode() + ".setTotalRows(" + totalRows + ");");
		if (result) {
			refreshDependentsGrid(false);
		}

		form.setGridSearchCriteria(Json.createObjectBuilder().build());
		form.setGridOrderFields(new ArrayList<>());

		return false;
	}

	/**
	 * Walks the JSON criteria; an entry with "_constructor" recurses into its "criteria" array and
	 * adds to the same Criteria, and any other entry is a leaf with operator, field (a component
	 * code) and value. Each leaf's key is the real database field plus "$" and INDEX, so two
	 * leaves on real field R give "R$0" and "R$1".
	 */
	public Criteria recursiveCriteria(JsonArray jsonArrayCriterias, Criteria criteria) throws Exception {
		int size = jsonArrayCriterias.size();

		for (int i = 0; i < size; i++) {
			Object data = null;
			JsonObject jsonC = (JsonObject) jsonArrayCriterias.get(i);

			if (jsonC.getJsonObject("_constructor") != null) {
				recursiveCriteria(jsonC.getJsonObject("_constructor").getJsonArray("criteria"), criteria);
			} else {
				int operator = jsonC.getInt("operator");
				int field = jsonC.getInt("field");
				String type = jsonC.get("value").getValueType().toString();

				// JSON numbers become double, int or long depending on the parser's number class
				// name; null, arrays and objects fall to the default branch and are kept as JSON
				// text.
				switch (type) {
				case "STRING":
					data = jsonC.getString("value");
					break;
				case "NUMBER":
					if (jsonC.getJsonNumber("value").getClass().getSimpleName().equalsIgnoreCase("JsonBigDecimalNumber")) {
						data = jsonC.getJsonNumber("value").doubleValue();
					} else if (jsonC.getJsonNumber("value").getClass().getSimpleName().equalsIgnoreCase("JsonIntNumber")) {
						data = jsonC.getJsonNumber("value").intValue();
					} else {
						data = jsonC.getJsonNumber("value").longValue();
					}
					break;
				case "TRUE":
				case "FALSE":
					data = jsonC.getBoolean("value");
					break;
				default:
					data = String.valueOf(jsonC.get("value").toString());
					break;
				}

				WFRComponent wfrComponent = form.getComponent(String.valueOf(field));
				String fieldName = wfrComponent.getField();

				WFRDataType wfrDataType = wfrComponent.getDataField().getDataType();
				String realFieldName = form.getFieldMetaData(fieldName).getRealField();
				String realField = realFieldName + "$" + INDEX;

				// The value is passed as text to the field's data type, which produces the object
				// stored in the criterion.
				criteria.addItem(realField, wfrDataType.getMaskedObject(data.toString()), operator);
				addOrderField(realField);

				INDEX++;
			}
		}
		return criteria;
	}

	/**
	 * For every grid component on the same form that has a parent property, a new HTMLGrid is
	 * built; only those whose master is this grid's component are re-rendered and then recurse, so
	 * grandchildren follow. master=true makes children use the master's current row.
	 */
	public void refreshDependentsGrid(boolean master) throws Exception {
		for (WFRComponent comp : gridComponent.getForm().getAllComponents()) {
			if (comp.getType() == 'G' && !comp.getProperty(ComponentProperty.GRID_PAI).isEmpty()) {

				HTMLGrid child = new HTMLGrid(htmli, data, sys, comp, rs, out);
				child.setHttpServletRequest(request);
				child.setHttpServletResponse(response);

				if (master)
					child.setMasterOnCurrent(true);

				// The comparison is by reference, so it matches only when the child's lookup by
				// name returns the same component object this grid holds.
				if (child.getMasterGridComponent() == this.gridComponent) {

					child.innerHTML(null, null);
					child.refreshDependentsGrid(master);

				}
			}
		}
	}

	public WFRComponent getMasterGridComponent() {
		return masterGridComponent;
	}

	/**
	 * Adapter for the interface signature; tabs, types and hidden inputs are not used, submit
	 * becomes the reload flag.
	 */
	@Override
	public boolean searchResults(List<String> tabs, List<String> tipos, List<String> hideInput, boolean submit, boolean firstSelectBox) throws Exception {
		return searchResults(null, submit, firstSelectBox);
	}

	/**
	 * Rebuilds the sub-form with the combined criteria and renders the first page. The last
	 * argument reaches navigateResults as its inner flag, so true writes a partial refresh and
	 * false creates the client object. Returns true or throws.
	 */
	public boolean searchResults(Criteria criteria, boolean reload, boolean firstSelectBox) throws Exception {
		forNavigation = false;
		if (!gridComponent.hasFormReference()) {
			throw new WFRException(ExceptionMessage.ERROR_ASSOCIATE_COMPONENT_TO_FORM);
		}
		// Drops any row saved by gridEdit so a new search does not jump back to it.
		request.getSession().removeAttribute("gridend" + gridComponent.getCode());
		form = sys.getForm(gridComponent.getProperty(ComponentProperty.CODIGO_FORM), data.connection());

		Criteria _criteria = null;
		// Component parameters are resolved against the owning form's result set rs, then caller
		// criteria overwrite or add keys.
		_criteria = new Criteria(gridComponent.getProperty(ComponentProperty.PARAMETROS), rs, data, request);
		_criteria.updateFieldsType(form);

		if (criteria != null) {		
			Iterator<String> it = criteria.getKeys();
			while (it.hasNext()) {
				String field = it.next();
				_criteria.addItem(field, criteria.getItem(field).value, criteria.getItem(field).type);
			}
		}

		// The master grid's result set provides the filter values; when it is not loaded yet, no
		// master filter is applied and filteredByMaster stays false.
		if (masterGridComponent != null && !forFilter) {
			ResultSet rsMaster = data.getFormResultSet(masterGridComponent.getProperty(ComponentProperty.CODIGO_FORM), request);
			if (rsMaster != null) {
				HTMLGrid masterGrid = new HTMLGrid(htmli, data, sys, masterGridComponent, rs, out);
				boolean noData = false;

				// Without masterOnCurrent the master cursor is put on the first row of its page
				// and advanced once; otherwise the current master row is used if it has data.
				if (!masterOnCurrent) {
					masterGrid.getNavigation().gotoFirstFromPage(rsMaster);
					noData = !rsMaster.next();
				} else
					noData = !data.hasData(rsMaster);

				if (!noData) {
					int masterRow = rsMaster.getRow();
					final Criteria extraCriteria = new Criteria(masterGridFilter, rsMaster);
					final Iterator<String> i = extraCriteria.getKeys();
					while (i.hasNext()) {
						final String field = i.next();
						_criteria.addItem(field, extraCriteria.getItem(field).value);
					}
					// The master cursor is moved back to the row the values were read from after
					// the criteria are built.
					rsMaster.absolute(masterRow);
				} else
					_criteria.setEmptyData(true);
				filteredByMaster = true;
			}
		}
		if (!form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).isEmpty() && form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase("true")
				&& !forInner)
			_criteria.setEmptyData(true);
		htmlForm = new HTMLForm(htmli, sys, gridComponent.getProperty(ComponentProperty.CODIGO_FORM), data, out, _criteria, false, true, !data.isInInsert(rs), request);
		htmlForm.setAllowedComponets(ALLOWED_COMPONENTS);
		htmlForm.setHttpServletRequest(request);
		htmlForm.setHttpServletResponse(response);
		ResultSet rsSCR = data.getFormResultSet(form.getCodeStr(), request);
		// While the owning record is being inserted, a grid with parameters caches its changes;
		// post applies them and end discards them.
		if (data.isInInsert(rs) && hasParams)
			((CachedResultSet) rsSCR).setDoCache(true);
		// Rewinds the result set so navigation starts from the first row.
		rsSCR.beforeFirst();
		totalRows = nav.getTotalRows(gridComponent.getProperty(ComponentProperty.CODIGO_FORM), request);
		navigateResults("first", reload, firstSelectBox);
		return true;
	}

	private WFRAccessPermission getFormPermission() throws Exception {
		return sys.getAccess().getFormPermission(htmli.getAcessUser(), form.getCodeStr());
	}

	@Override
	public void navigateResults(String cmd, boolean nresult, boolean _forInner) throws Exception {
		if (_forInner) {
			forInner = true;
			// setPrintWriter also switches the navigation to the inner writer.
			setPrintWriter(new InnerPrintWriter(out));
		}
		getCreationForm();
		if (!forInner) {
			StringBuilder line = new StringBuilder();
			htmlForm.addFormLoadInformations();
			// Creates the client object with the system code, owning form code, component code,
			// position, size and sub-form code; the constructor name is the runtime class's simple
			// name, so a subclass gets its own name.
			line.append("d.c_").append(gridComponent.getCode()).append(" = new ").append(this.getClass().getSimpleName()).append("('");
			line.append(sys.getCode()).append("', ");
			line.append(gridComponent.getForm().getCode()).append(", ");
			line.append(gridComponent.getCode()).append(", ");
			line.append(getX()).append(", ");
			line.append(getY()).append(", ");
			line.append(getWidth()).append(", ");
			line.append(getHeight()).append(", ");
			line.append(form.getCode());
			line.append(");");
			boolean enableSimpleFilter = gridComponent.getPropertyAsBool(ComponentProperty.GRID_ENABLE_SIMPLE_FILTER, false);
			out.println(line);
			
			out.println("d.c_" + gridComponent.getCode() + ".pagingSize = " + pagingSize + ";");
			out.println("d.c_" + gridComponent.getCode() + ".formGUID = " + "'" + form.getGuid() + "';");
			out.println("d.c_" + gridComponent.getCode() + ".formWidth = " + form.getWidth() + ";");
			out.println("d.c_" + gridComponent.getCode() + ".formHeight = " + form.getHeight() + ";");
			out.println("d.c_" + gridComponent.getCode() + ".editable = " + (gridComponent.getProperty(ComponentProperty.EDITAVEL).compareToIgnoreCase("true") == 0) + ";");
			out.println("d.c_" + gridComponent.getCode() + ".callForm = " + (gridComponent.getProperty(ComponentProperty.CHAMA_SUB_FORM).compareToIgnoreCase("true") == 0) + ";");
			out.println("d.c_" + gridComponent.getCode() + ".canFreezeColumns = " + gridComponent.getPropertyAsBool(ComponentProperty.GRID_CAN_FREEZE_COLUMNS, true) + ";");
			out.println("d.c_" + gridComponent.getCode() + ".enableGridExport = " + gridComponent.getPropertyAsBool(ComponentProperty.GRID_ENABLE_GRID_EXPORT, true) + ";");
			out.println("d.c_" + gridComponent.getCode() + ".enableSimpleFilter = " + enableSimpleFilter + ";");
			out.println("d.c_" + gridComponent.getCode() + ".filterMode = " + gridComponent.getProperty(ComponentProperty.GRID_MODE_FILTER, "0") + ";");
			out.println("d.c_" + gridComponent.getCode() + ".description = '" + gridComponent.getProperty(ComponentProperty.DESCRICAO) + "';");
			if (isReadOnly())
				out.println("d.c_" + gridComponent.getCode() + ".readonly = true;");
			if (!isEnabled())
				out.println("d.c_" + gridComponent.getCode() + ".enabled = false;");
			if (gridComponent.getProperty(ComponentProperty.PERMITE_ORDENACAO).equalsIgnoreCase("true"))
				out.println("d.c_" + gridComponent.getCode() + ".allowsOrder = true;");

			if (gridComponent.getProperty(ComponentProperty.PLACE_HOLDER).length() > 0)
				out.println("d.c_" + gridComponent.getCode() + ".placeholder = '" + Functions.stringToJs(gridComponent.getProperty(ComponentProperty.PLACE_HOLDER)) + "';");

			if (gridComponent.getProperty(ComponentProperty.ALTURA_LINHA).length() > 0 && Functions.isNumeric(gridComponent.getProperty(ComponentProperty.ALTURA_LINHA)))
				out.println("d.c_" + gridComponent.getCode() + ".rowHeight = " + gridComponent.getProperty(ComponentProperty.ALTURA_LINHA) + ";");
			if (gridComponent.getProperty(ComponentProperty.ALTURA_CABECALHO).length() > 0 && Functions.isNumeric(gridComponent.getProperty(ComponentProperty.ALTURA_CABECALHO)))
				out.println("d.c_" + gridComponent.getCode() + ".headerHeight = " + gridComponent.getProperty(ComponentProperty.ALTURA_CABECALHO) + ";");
			if (gridComponent.getProperty(ComponentProperty.LARGURA_CABECALHO).length() > 0 && Functions.isNumeric(gridComponent.getProperty(ComponentProperty.LARGURA_CABECALHO)))
				out.println("d.c_" + gridComponent.getCode() + ".headerWidth = " + gridComponent.getProperty(ComponentProperty.LARGURA_CABECALHO) + ";");

			if (gridComponent.getProperty(ComponentProperty.TAMANHO_AUTOMATICO).equalsIgnoreCase("false"))
				out.println("d.c_" + gridComponent.getCode() + ".autoRowSize = false;");
			if (masterGridComponent != null) {
				out.println("d.c_" + gridComponent.getCode() + ".gridMaster = '" + masterGridComponent.getName() + "';");
				out.println("d.c_" + gridComponent.getCode() + ".gridMasterFilter = '" + masterGridFilter + "';");
			}
			// Saved per-user advanced filters are only sent outside development mode.
			if (!htmli.isDevelopmentMode())
				out.println("d.c_" + gridComponent.getCode() + ".gridSavedConfigFilter = " + htmli.getUserInfo().getJSONAdvancedFilter(this.form.getGuid(), gridComponent.getName()) + ";");
			// Each flag is 1 to show and -1 to hide an image; include, alter and delete need both
			// the user's permission and the form setting, unless the interface is in permission
			// mode. For example, permission to include with the form's include image off, outside
			// permission mode, gives -1.
			out.print("d.c_" + gridComponent.getCode() + ".setMainImages(");
			out.print(getFormPermission().getInclude() && form.getIMGInclude() || htmli.getAccess() == AccessType.PERMISSION ? 1 : -1);
			out.print(", ");
			out.print(!getFormPermission().getReadOnly() && form.getIMGAlter() || htmli.getAccess() == AccessType.PERMISSION ? 1 : -1);
			out.print(", ");
			out.print(getFormPermission().getDelete() && form.getIMGDelete() || htmli.getAccess() == AccessType.PERMISSION ? 1 : -1);
			out.print(", ");
			out.print(form.getIMGUpdate() ? 1 : -1);
			out.println(");");
			// Edit and include image flags both come from the form's save and cancel settings.
			out.print("d.c_" + gridComponent.getCode() + ".setEditImages(");
			out.print(form.getIMGSave() ? 1 : -1);
			out.print(", ");
			out.print(form.getIMGCancel() ? 1 : -1);
			out.println(");");
			out.print("d.c_" + gridComponent.getCode() + ".setIncludeImages(");
			out.print(form.getIMGSave() ? 1 : -1);
			out.print(", ");
			out.print(form.getIMGCancel() ? 1 : -1);
			out.println(");");
			designGridEvents();
		}
		// A row saved in the session by gridEdit is restored before navigation and removed, so
		// only one navigation returns to it.
		if (request.getSession().getAttribute("gridend" + gridComponent.getCode()) != null) {
			absolute(htmlForm, (Integer) request.getSession().getAttribute("gridend" + gridComponent.getCode()));
			request.getSession().removeAttribute("gridend" + gridComponent.getCode());
		}
		
		nav.navigateResults(gridComponent.getProperty(ComponentProperty.CODIGO_FORM), cmd,1, request);
		
		// The page is rounded to a whole number for the client.
		out.println("d.c_" + gridComponent.getCode() + ".isLastPage = " + nav.last() + ";");
		out.println("d.c_" + gridComponent.getCode() + ".gridPage = " + Math.round(nav.getPage()) + ";");
		out.println("d.c_" + gridComponent.getCode() + ".updatePage();");
		if(request.getSession().getAttribute("page_" + gridComponent.getForm().getGuid() + "_" + gridComponent.getName()) != null){
			request.getSession().setAttribute("page_" + gridComponent.getForm().getGuid() + "_" + gridComponent.getName(), nav.getPage());			
		}
		
		
		// gridElements is set by selectColumns, which showResultsTop runs while rows are written;
		// this loop relies on that having happened.
		errors.addAll(form.getErrors());
		for (HTMLElement element : gridElements) {
			errors.addAll(element.getErrors());
		}
		// forNavigation stays true only for plain navigation; searchResults, innerHTML and
		// refreshPage clear it, so their own callers decide whether children refresh.
		if (forNavigation)
			refreshDependentsGrid(false);
	}
	
	/**
	 * Wraps the named form rule in a function assigned to the client event property of this grid.
	 */
	private void designGridEvent(final String gridEvent, final String ruleName) throws Exception {
		htmlForm.designExecuteRule(ruleName, "d.c_" + gridComponent.getCode() + "." + gridEvent + " = function() { ", "}; ");
	}
	
	/**
	 * Binds the six insert, update and delete rules to their before and after handlers, then
	 * writes the second focus and blur handlers.
	 */
	private void designGridEvents() throws Exception {
		designGridEvent("afterDelete", "Depois de Deletar");
		designGridEvent("afterInsert", "Depois de Inserir");
		designGridEvent("afterUpdate", "Depois de Gravar");
		designGridEvent("beforeDelete", "Antes de Deletar");
		designGridEvent("beforeInsert", "Antes de Inserir");
		designGridEvent("beforeUpdate", "Antes de Gravar");
		processEvents("Ao Entrar2", onFocus2);
		processEvents("Ao Sair2", onBlur2);
		doJsEvent("onfocus2", onFocus2);
		doJsEvent("onblur2", onBlur2);
	}
	
	public boolean isEditable() {
		return editable;
	}
	
	/**
	 * Picks the grid columns once per instance. Non-editable grids keep allowed elements listed in
	 * the columns property and set each tab index to its position in that list; editable grids
	 * keep every allowed element except 'Z'. Either list is then sorted with the elements' natural
	 * order.
	 */
	private void selectColumns() throws Exception {
		if (selected)
			return;
		htmlForm.createElements();
		List<HTMLElement> htmlElements = htmlForm.getElements();
		List<HTMLElement> elements = new ArrayList<HTMLElement>(htmlElements.size());
		if (!editable) {
			// The columns property holds one field key per line; a field's position in it becomes
			// the element's tab index, -1 when the list is empty.
			showColumns = Functions.stringToList(gridComponent.getProperty(ComponentProperty.COLUNAS), "\n");
			for (int i = 0; i < htmlElements.size(); i++) {
				HTMLElement element = htmlElements.get(i);
				if (!nonEditableGridElem(element))
					continue;
				String field = "";
				for (String fieldName : element.getComponent().getFields()) {
					if (field.length() > 0) {
						field = field.concat(";").concat(fieldName);
					} else {
						field = fieldName;
					}
				}
				elements.add(element);
				element.setTabIndex(showColumns.indexOf(field));
			}
		} else {
			Collections.sort(htmlElements);
			showColumns = Collections.emptyList();
			for (int i = 0; i < htmlElements.size(); i++) {
				HTMLElement element = htmlElements.get(i);
				if (!editableGridElem(element))
					continue;
				elements.add(element);
			}
		}
		Collections.sort(elements);
		// Stores the chosen elements in the session under formGuid_gridName and sets the
		// formGuid@NOTCLOSE flag to "true".
		request.getSession().setAttribute(form.getGuid() + "_" + gridComponent.getName(), elements);
		request.getSession().setAttribute(form.getGuid() + "@NOTCLOSE", "true");
		if (htmli.isDevelopmentMode()) {
			gridElements = elements;
			formElements = htmlElements;
		} else {
			// Outside development mode the user's saved grid field configuration can reorder or
			// filter both lists.
			gridElements = htmli.getUserInfo().getGridFields(form.getGuid() + "_" + getGridField(), elements);
			formElements = htmli.getUserInfo().getGridFields(form.getGuid() + "_" + getGridField(), htmlElements);
		}
		selected = true;
	}

	/**
	 * Returns the columns that showElement accepts, running selectColumns first if needed.
	 */
	public List<HTMLElement> getSelectedElements() throws Exception {
		selectColumns();
		final List<HTMLElement> list = new ArrayList<HTMLElement>(gridElements.size());
		for (HTMLElement element : gridElements) {
			if (showElement(element)) {
				list.add(element);
			}
		}
		return list;
	}

	@Override
	public void showResultsTop() throws Exception {
		selectColumns();
		final String NAME = "'name'";
		final String TITLE = "'title'";
		final String WIDTH = "'width'";
		final String TYPE = "'type'";
		final String COMP = "'comp'";
		final String REAL_INDEX = "realIndex";
		final String SEPARATOR = ",";
		final String SEPARATORII = ":";
		final String OPENQUERY = "{";
		final String CLOSEQUERY = "}";
		String valueMap = "";
		int count = 0;
		int col = 0;
		int vezes = 0; 
		int mapped = 0;
		boolean enableSimpleFilter = gridComponent.getPropertyAsBool(ComponentProperty.GRID_ENABLE_SIMPLE_FILTER, false);
		gridValues = new LinkedHashMap<String, List<Variant>>();
		showFormColumns = new ArrayList<String>();
		scriptPrimayKeys = new StringBuilder();
		StringBuilder script = new StringBuilder();
		script.append("d.c_").append(gridComponent.getCode()).append(".bind = [");
		scriptPrimayKeys.append("d.c_").append(gridComponent.getCode()).append(".keys = [");
		scriptQueryValues = new StringBuilder();
		scriptQueryValues.append("d.c_").append(gridComponent.getCode()).append(".queryValues = [");
		StringBuilder cols = new StringBuilder();
		cols.append("cols_").append(gridComponent.getCode()).append(" = [");
		StringBuilder widths = new StringBuilder();
		widths.append("cwidth_").append(gridComponent.getCode()).append(" = [");
		StringBuilder comps = new StringBuilder();
		comps.append("ccoms_").append(gridComponent.getCode()).append(" = [");
		List<WFRMetaData> primaryKeys = form.getPrimaryKeys();
		String primaryKey = "";
		if (primaryKeys.size() > 0)
			if (primaryKeys.size() == 1)
				primaryKey = primaryKeys.get(0).toString();
		row = "[";
		for (HTMLElement element : formElements) {
			String field = "";
			for (String fieldName : element.getComponent().getFields()) {
				if (field.length() > 0) {
					field = field.concat(";").concat(fieldName);
				} else {
					field = fieldName;
				}
			}
			// Elements without fields use their description as key; if that is also blank the
			// element gets no gridValues list.
			if (field == null || field.trim().length() == 0) {
				field = element.getComponent().getProperty(ComponentProperty.DESCRICAO);
			}
			if (field != null && field.trim().length() > 0) {
				gridValues.put(field, new LinkedList<Variant>());
			}
			// Only grid elements become columns; hidden ones are still written, with their visible
			// and showIf values.
			if (gridElements.contains(element)) {
				if (showElement(element)) {
					if (element.getWidth() > tw)
						tw = element.getGridWidth() + 22 + 15 + 15;
					th += element.getHeight() + 15;
				}
				field = "";
				++col;
				for (String fieldName : element.getComponent().getFields()) {
					if (field.length() > 0) {
						field = field.concat(";").concat(fieldName);
					} else {
						field = fieldName;
					}
				}
				if (field == null || field.trim().length() == 0) {
					field = element.getComponent().getProperty(ComponentProperty.DESCRICAO);
				}
				showFormColumns.add(field);
				if (vezes != 0) {
					cols.append(", ");
					widths.append(", ");
					comps.append(", ");
					row = row + ", '";
				}
				vezes = 1;
				// The translated description, escaped for JavaScript, is the column title; an
				// empty one becomes "&nbsp".
				String description = Functions.stringToJs(Functions.translate(element.getComponent().getProperty(ComponentProperty.DESCRICAO), gridComponent.getForm(), form.getSystem().getApplicationResources()), true);
				String title = description.equals("") ? "&nbsp" : description;
				String componentField = element.getComponent().getField();
				String compID = "field" + element.getComponent().getCodeStr();
				String name = "";
				String valueMaps = "";
				String num = null;
				String formatMask = null;
				String typeProperty = element.getComponent().getProperty(ComponentProperty.TIPO);
				// A number format mask is only read when the element has a field and a type
				// property.
				if (componentField != null && !componentField.equals("") && (typeProperty != null && !typeProperty.equals(""))) {
					formatMask = element.getComponent().getDataField(componentField).getDataType().getFormatMask();
				}
				String type = null;
				// Buttons and images become "image" columns, checkboxes "boolean", other
				// field-bound elements that are not lookups or combos take their data type name,
				// except HORA_SIMPLES which becomes "datetime". Lookups, combos and unbound
				// elements become "text".
				if ((element instanceof HTMLImage) || (element instanceof HTMLButton)) {
					if (element instanceof HTMLButton) {
						type = "image";
						name = description.equals("") ? "gridButton" + element.getComponent().getCode() : description;
					} else {
						type = "image";
						name = description.equals("") ? "gridImage" + element.getComponent().getCode() : description;
					}
				} else if (element instanceof HTMLCheckbox) {
					type = "boolean";
					name = description.equals("") ? "gridCheck" + element.getComponent().getCode() : description;
				} else if (!(element instanceof HTMLLookup) && !(element instanceof HTMLComboBox) && !componentField.equals("")) {
					if (element.getComponent().getDataField(componentField).getDataType().getType().equals("HORA_SIMPLES")) {
						type = "datetime";
					} else {
						type = element.getComponent().getDataField(componentField).getDataType().getTypeName();
					}
				} else {
					// With the simple filter enabled, each lookup's or combo's JSON is appended to
					// the bind array, separated by commas, and its own valueMap array is attached
					// to the column.
					if (enableSimpleFilter) {
						if (element instanceof HTMLLookup) {
							final JsonObject json = ((HTMLLookup) element).getJSONResultSet(element.getComponent().getProperty(ComponentProperty.SQL));
							valueMaps = json.getJsonObject(element.getComponent().getCodeStr()).getJsonArray("valueMap").toString();
							if (mapped == 0) {
								valueMap = valueMap.concat(json.toString());
								mapped = 1;
							} else {
								valueMap = valueMap.concat(",").concat(json.toString());
							}
						} else if (element instanceof HTMLComboBox) {
							final JsonObject json = ((HTMLComboBox) element).getJSONValues();
							valueMaps = json.getJsonObject(element.getComponent().getCodeStr()).getJsonArray("valueMap").toString();
							if (mapped == 0) {
								valueMap = valueMap.concat(json.toString());
								mapped = 1;
							} else {
								valueMap = valueMap.concat(",").concat(json.toString());
							}
						}
					}
					name = "gridText" + element.getComponent().getCode();
					type = "text";
				}
				if (title.equals(""))
					title = name;
				cols.append(OPENQUERY).append(NAME).append(SEPARATORII).append("'" + compID + "'").append(SEPARATOR);
				cols.append(TITLE).append(SEPARATORII).append("'" + title + "'").append(SEPARATOR);
				// Image columns cannot be filtered or sorted and are centred; other columns not
				// bound to the database cannot be filtered.
				if(type.equals("image")){
					cols.append(TYPE).append(SEPARATORII).append("'" + type + "'").append(SEPARATOR);
					cols.append("'imageURLPrefix'").append(SEPARATORII).append("''").append(SEPARATOR);
					cols.append("'canFilter'").append(SEPARATORII).append("false").append(SEPARATOR);
					cols.append("'canSort'").append(SEPARATORII).append("false").append(SEPARATOR);
					cols.append("'align'").append(SEPARATORII).append("'center'").append(SEPARATOR);
				}
				else{
					cols.append(TYPE).append(SEPARATORII).append("'" + type + "'").append(SEPARATOR);
					if(!element.isDBAware())
						cols.append("'canFilter'").append(SEPARATORII).append("false").append(SEPARATOR);
				}
				if(type.equals("boolean")){
					cols.append("canEdit").append(SEPARATORII).append("true").append(SEPARATOR);
					cols.append("canFilter").append(SEPARATORII).append("false").append(SEPARATOR);
				}
				if(type.equalsIgnoreCase("datetime")){
					cols.append("'format'").append(SEPARATORII).append("'dd/MM/yyyy'").append(SEPARATOR);
					cols.append("'align'").append(SEPARATORII).append("'left'").append(SEPARATOR);
				}
				if(type.equalsIgnoreCase("date")){
					cols.append("'format'").append(SEPARATORII).append("'dd/MM/yyyy'").append(SEPARATOR);
					cols.append("'align'").append(SEPARATORII).append("'left'").append(SEPARATOR);
				}
				// Numeric columns with a mask get a client formatter that falls back to the raw
				// value when NumberUtil.format returns an empty string.
				if ((type.equalsIgnoreCase("double") || type.equalsIgnoreCase("integer")) && (typeProperty != null) && formatMask != null) {
					num = "function (value) { if(isc.NumberUtil.format(value,'" + formatMask + "') === '') return value;" + " else return isc.NumberUtil.format(value,'" + formatMask + "');}";
					cols.append("'formatCellValue'").append(SEPARATORII).append(num).append(SEPARATOR);
					cols.append("'format'").append(SEPARATORII).append("'" + formatMask + "'").append(SEPARATOR);
				}
				if(type.equals("time")){
					cols.append("'align'").append(SEPARATORII).append("'left'").append(SEPARATOR);
				}
				cols.append(WIDTH).append(SEPARATORII).append("'").append(element.getGridWidth()).append("'").append(SEPARATOR);
				cols.append("'visible'").append(SEPARATORII).append(element.isVisible()).append(SEPARATOR);
				// realIndex is the element's position in gridElements.
				cols.append(REAL_INDEX).append(SEPARATORII).append(gridElements.indexOf(element)).append(SEPARATOR);
				cols.append(COMP).append(SEPARATORII).append("'" + element.getGridField() + "'").append(SEPARATOR);
				if (enableSimpleFilter && ((element instanceof HTMLLookup) || (element instanceof HTMLComboBox))) {
					cols.append("'valueMap'").append(SEPARATORII).append(valueMaps).append(SEPARATOR);
				}
				// showIf is written as the quoted text 'true' or 'false'.
				cols.append("'showIf'").append(SEPARATORII).append("'" + showElement(element) + "'").append(CLOSEQUERY);
				widths.append(element.getGridWidth());
				comps.append(element.getComponent().getCodeStr());
				row = row + element.getComponent().getCode() + "'";
			}
		}
		cols.append("];");
		widths.append("];");
		comps.append("];");
		row = row + "]";
		out.println(cols);
		out.println(widths);
		out.println(comps);
		script.append(valueMap);
		script.append("];");
		out.println(script);
		// The sub-form's current row when rendering starts becomes the page's first row number.
		firstGridRowNo = htmlForm.getResultSet().getRow();
		out.println("d.c_" + gridComponent.getCode() + ".setGridPageIni(" + firstGridRowNo + ");");
		out.println("data_" + gridComponent.getCode() + " = [");
	}

	@Override
	public void showResult(ResultSet set) throws Exception {
		lastGridRowNo = set.getRow();
		rows++;
		final String OPEN = "{";
		final String CLOSE = "}";
		final String SEPARATOR = ":";
		final String REMCODE = "row";
		final StringBuilder line = new StringBuilder();
		line.append(OPEN);
		// A separator is added unless the array was just opened, which leaves '[' as its last
		// character.
		if (scriptPrimayKeys.charAt(scriptPrimayKeys.length() - 1) != '[') {
			scriptPrimayKeys.append(", ");
		}
		scriptPrimayKeys.append(getPrimaryKeysArray());
		if (scriptQueryValues.charAt(scriptQueryValues.length() - 1) != '[') {
			scriptQueryValues.append(", ");
		}
		scriptQueryValues.append(getQueryValuesArray());
		if (ci > 0)
			out.println(",");
		boolean vezes = false;
		int idx = -1;
		for (HTMLElement element : formElements) {
			String field = "";
			for (String fieldName : element.getComponent().getFields()) {
				if (field.length() > 0) {
					field = field.concat(";").concat(fieldName);
				} else {
					field = fieldName;
				}
			}
			if (field == null || field.trim().length() == 0) {
				field = element.getComponent().getProperty(ComponentProperty.DESCRICAO);
			}
			if (field != null && field.trim().length() > 0) {
				Object value = element.getObjectValue();
				// The size check stores one value per row per key; if two elements share key X,
				// the first one on row 3 makes the list 3 long and the second is skipped.
				if (gridValues.get(field).size() < rows) {
					if (value != null && value.getClass() == String.class) {
						gridValues.get(field).add(VariantPool.get(value.toString().trim()));
					} else {
						gridValues.get(field).add(VariantPool.get(value));
					}
				}
			}
			if (gridElements.contains(element)) {
				idx++;
				if (vezes)
					line.append(",");
				vezes = true;
				Object value = "";
				// Password components always show the literal '******'.
				if (element.getComponent().isPassword())
					value = "'******'";
				else {
					String componentField = element.getComponent().getField();
					if (componentField != null && !componentField.equals("")) {
						String typeName = element.getComponent().getDataField(componentField).getDataType().getTypeName();
						String typeProperty = element.getComponent().getProperty(ComponentProperty.TIPO);
						// Numeric fields with a type property and mask send the raw value, 0 when
						// empty, so the column formatter formats it; everything else uses
						// getGridShowValue with the zero-based row and column index.
						if ((typeName != null && !typeName.equals("")) && (typeName.equalsIgnoreCase("double") || typeName.equalsIgnoreCase("integer")) && (typeProperty != null && !typeProperty.equals(""))) {
							String formatMask = element.getComponent().getDataField(componentField).getDataType().getFormatMask();
							if (formatMask != null && !formatMask.equals("")) {
								value = element.getValue();
								if (value == null || value.equals(""))
									value = 0;
							} else
								value = element.getGridShowValue(this, rows - 1, idx);
						} else
							value = element.getGridShowValue(this, rows - 1, idx);
					} else {
						// Components without a field may be escaped, and blank or '' results
						// become '&nbsp;' so the cell is not empty.
						value = element.getGridShowValue(this, rows - 1, idx);
						if (scriptDisabled)
							value = Functions.stringToHTMLString(value.toString());
						if (value == null || value.toString().trim().length() == 0 || value.toString().trim().equals("''")) {
							value = "'&nbsp;'";
						}
					}
				}
				String componentField = element.getComponent().getField();
				String desc = element.getComponent().getDescription();
				String compID = "field" + element.getComponent().getCodeStr();
				String title = componentField.equals("") ? "&nbsp" : componentField;
				String name = "";
				String type = null;
				if ((element instanceof HTMLImage) || (element instanceof HTMLButton)) {
					type = "IMAGE";
					if (element instanceof HTMLButton) {
						name = desc.equals("") ? "gridButton" + element.getComponent().getCode() : desc;
					} else {
						name = desc.equals("") ? "gridImage" + element.getComponent().getCode() : desc;
					}
				} else if ((element instanceof HTMLComboBox) || (element instanceof HTMLLookup) || !componentField.equals("")) {
					name = desc.equals("") ? "gridText" + element.getComponent().getCode() : desc;
				} else if (element instanceof HTMLCheckbox) {
					name = desc.equals("") ? "gridCheck" + element.getComponent().getCode() : desc;
				}
				line.append("'").append(compID).append("'").append(SEPARATOR).append(value);
				// Becomes true once any column value has been written, and is sent as hasdata in
				// showResultsDown.
				hasData = true;
			}
		}
		// ci starts at 0 for each instance and rises by one per row.
		line.append(",").append(REMCODE).append(SEPARATOR).append(ci);
		ci++;
		line.append(CLOSE);
		out.print(line);
	}

	/**
	 * Builds the client object for the sub-form's current row using the shown columns, like
	 * showResult but with unquoted keys and a raw masked value only for double fields. The row
	 * number comes from the request parameter "line", which must be present and numeric or parsing
	 * throws.
	 */
	public String getRowArray() throws Exception {
		final StringBuffer line = new StringBuffer();
		final int row = htmlForm.getResultSet().getRow();
		line.append("{");
		boolean vezes = false;
		int idx = -1;
		for (HTMLElement element : gridElements) {
			if (showElement(element)) {
				final String compID = "field" + element.getComponent().getCodeStr();
				idx++;
				if (vezes)
					line.append(", ");
				vezes = true;
				Object value = "";
				if (element.getComponent().isPassword())
					value = "'******'";
				else {
					final WFRComponent wfrComp = element.getComponent();
					String componentField = wfrComp.getField();
					if (componentField != null && !componentField.equals("")) {
						String typeName = wfrComp.getDataField(componentField).getDataType().getTypeName();
						if ((typeName != null && !typeName.equals("")) && typeName.equalsIgnoreCase("double")) {
							String formatMask = wfrComp.getDataField(componentField).getDataType().getFormatMask();
							if (formatMask != null && !formatMask.equals("")) {
								value = element.getValue();
								if (value == null || value.equals(""))
									value = 0;
							} else
								value = element.getGridShowValue(this, row - 1, idx);
						} else
							value = element.getGridShowValue(this, row - 1, idx);
					} else {
						value = element.getGridShowValue(this, row - 1, idx);
						if (scriptDisabled)
							value = Functions.stringToHTMLString(value.toString());
						if (value == null || value.toString().trim().length() == 0 || value.toString().trim().equals("''")) {
							value = "'&nbsp;'";
						}
					}
				}
				line.append(compID).append(":").append(value);
			}
		}
		final int rowName = Integer.parseInt(request.getParameter("line").toString());
		line.append(",").append("row").append(":").append(rowName);
		line.append("}");
		return line.toString();
	}

	/**
	 * Returns the current row's primary key values as a JavaScript array, strings trimmed, or "[]"
	 * when the event parameters do not ask for the key list.
	 */
	public String getPrimaryKeysArray() throws Exception {
		final List<WFRMetaData> list = form.getPrimaryKeys();
		final StringBuilder line = new StringBuilder();
		line.append("[");
		if (eventParams.contains(GridEventParam.PRIMARY_KEY_LIST)) {
			for (int i = 0; i < list.size(); i++) {
				WFRMetaData metaData = list.get(i);
				if (i != 0)
					line.append(", ");
				Object value = htmlForm.getResultSet().getObject(metaData.getField());
				if (value instanceof String) {
					value = value.toString().trim();
				}
				line.append(VariantPool.get(value).toJS());
			}
		}
		line.append("]");
		return line.toString();
	}

	/**
	 * Returns every form field's value for the current row in form field order, strings trimmed,
	 * or "[]" unless the query-values list is requested.
	 */
	public String getQueryValuesArray() throws Exception {
		final List<WFRMetaData> list = form.getAllFields();
		final StringBuilder sb = new StringBuilder();
		boolean vezes = true;
		sb.append("[");
		if (eventParams.contains(GridEventParam.QUERY_VALUES_LIST)) {
			for (WFRMetaData metaData : list) {
				if (vezes)
					vezes = false;
				else
					sb.append(", ");
				Object value = htmlForm.getResultSet().getObject(metaData.getField());
				if (value instanceof String)
					value = value.toString().trim();
				sb.append(VariantPool.get(value).toJS());
			}
		}
		sb.append("]");
		return sb.toString();
	}

	@Override
	public void showResultsDown() throws Exception {
		out.println();
		out.println("];");
		scriptPrimayKeys.append("];");
		out.println(scriptPrimayKeys);
		out.println("d.c_" + gridComponent.getCode() + ".keysLength = " + form.getPrimaryKeys().size() + ";");
		scriptQueryValues.append("];");
		out.println(scriptQueryValues);
		out.println("d.c_" + gridComponent.getCode() + ".queryValuesLength = " + form.getAllFields().size() + ";");
		
		// Scrolling comes from the form's scroll-bar property only when that property is set;
		// otherwise the field keeps its previous value.
		if(htmlForm.getWFRForm().getProperty(ComponentProperty.BARRA_DE_ROLAGEM).length() > 0)
			resizable = htmlForm.getWFRForm().getProperty(ComponentProperty.BARRA_DE_ROLAGEM).equalsIgnoreCase("true");

		// With a master, the master's data decides parentHasData; otherwise the owning record must
		// have data and not be caching, or the grid must not depend on database-bound parameters.
		if (masterGridComponent != null) {
			ResultSet rsMaster = data.getFormResultSet(masterGridComponent.getProperty(ComponentProperty.CODIGO_FORM), request);
			out.println("d.c_" + gridComponent.getCode() + ".parentHasData = " + (data.hasData(rsMaster) && !((CachedResultSet) rsMaster).doCache()) + ";");
		} else
			out.println("d.c_" + gridComponent.getCode() + ".parentHasData = " + (data.hasData(rs) && !((CachedResultSet) rs).doCache() || !gridComponent.hasDBAwareParamsDependence()) + ";");
		
		out.println("d.c_" + gridComponent.getCode() + ".hasdata = " + hasData + ";");
		out.println("d.c_" + gridComponent.getCode() + ".setGridPageEnd(" + lastGridRowNo + ");");
		out.println("d.c_" + gridComponent.getCode() + ".setData(data_" + gridComponent.getCode() + ");");

		String summaryProperties = (gridComponent.getProperty(ComponentProperty.GRID_SUMMARY_PROPERTIES).equals("") ? "{}" : gridComponent.getProperty(ComponentProperty.GRID_SUMMARY_PROPERTIES));

		out.println("d.c_" + gridComponent.getCode() + ".summaryProperties = " + summaryProperties + ";");
		out.println("d.c_" + gridComponent.getCode() + ".setColumns(cols_" + gridComponent.getCode() + ", cwidth_" + gridComponent.getCode() + ", ccoms_" + gridComponent.getCode() + ");");
		out.println("d.c_" + gridComponent.getCode() + ".isCached = " + htmlForm.getResultSet().doCache() + ";");
		out.println("d.c_" + gridComponent.getCode() + ".scrolling = " + resizable + ";");
		out.println("d.c_" + gridComponent.getCode() + ".execOnChangeOnNavigate = " + execOnChangeOnNavigate + ";");

		final String prop;
		// The component's double-click-only property wins; when blank the advanced property is
		// used with "true" as default.
		if (!gridComponent.getProperty(ComponentProperty.EXECUTAR_APENAS_DUPLO_CLICAR).trim().isEmpty()) {
			prop = gridComponent.getProperty(ComponentProperty.EXECUTAR_APENAS_DUPLO_CLICAR);
		} else {
			prop = sys.getAdvancedProperty("GradeExecutarApenasDuploClicar", "true");
		}
		final boolean doubleClickOnly = Functions.stringToBoolean(prop);
		out.println("d.c_" + gridComponent.getCode() + ".doubleClickOnly = " + doubleClickOnly + ";");

		if (filteredByMaster && masterOnCurrent != true)
			out.println("d.c_" + gridComponent.getCode() + ".markFirst();");
		out.println("d.c_" + gridComponent.getCode() + ".resetRowColor();");
		
		List<String> listCondictions = new ArrayList<String>();

		out.println("var arrPaint" + gridComponent.getCode() + "= new Array();");

		// Keys starting with "FUNCAO(fluxo:" name a rule; substring(13, length - 1) drops that
		// 13-character prefix and the closing character, so "FUNCAO(fluxo:R)" gives rule R. Other
		// keys are expressions collected into conditionExpression.
		for (String keys : ccolor.map.keySet()) {
			if (keys.startsWith("FUNCAO(fluxo:")) {
				String[] dado = keys.split(";");
				paintLineUsingRules(dado[0].substring(13, dado[0].length() - 1), WFRAppearance.getColor(dado[1]), ccolor.map.get(keys));
			} else {
				String[] dado = keys.split(";");
				String paintLine = paintLineUsingExpression(dado[0], WFRAppearance.getColor(dado[1]), ccolor.map.get(keys));
				if (!paintLine.equals("")) {
					listCondictions.add(paintLine);
				}
			}
		}
		out.println("d.c_" + gridComponent.getCode() + ".conditionExpression = " + listCondictions + ";");
		out.println("d.c_" + gridComponent.getCode() + ".conditionExpressionFlow = arrPaint" + gridComponent.getCode() + ";");
		
		// idx counts only shown columns, so setNumericFormat receives the client column index.
		int idx = -1;
		for (HTMLElement element : formElements) {
			if (gridElements.contains(element) && showElement(element)) {
				idx++;
				if (element.isNumeric() || element.getContentType() == 1)
					out.println("d.c_" + gridComponent.getCode() + ".setNumericFormat(" + idx + ");");
			}
		}
		if (forInner) {
			out.println(cellColors.toString());
			out.println("d.c_" + gridComponent.getCode() + ".refreshData(" + notFocusGrid + ");");
			checkNavigation();
		} else
			out.println(cellColors.toString());
		th = 75;
		tw = 366;
	}

	/**
	 * Paints rows chosen by a rule. Column indices are shifted by one when the numeric column
	 * property is true; if the condition names columns and none are shown, nothing is painted.
	 * gridValues must have at least one key because the row count is read from the first list.
	 */
	private void paintLineUsingRules(String key, String color, Collection<String> colsPaint) throws Exception {
		String nameRule = RulesFunctions.reduceVariable(key);
		String fields[] = gridValues.keySet().toArray(new String[] {});
		Integer count = gridValues.get(fields[0]).size();
		Boolean applyColumn = false;
		Boolean habilitarColunaNumerica = Functions.stringToBoolean(gridComponent.getProperty(ComponentProperty.GRADE_HABILITAR_COLUNA_NUMERICA));
		
		StringBuilder sb = new StringBuilder();
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < showFormColumns.size(); i++) {
			if (colsPaint.contains(showFormColumns.get(i))) {
				applyColumn = true;
				if (habilitarColunaNumerica) {
					list.add(i + 1);
				} else {
					list.add(i);
				}
			}
		}
		if (colsPaint.size() != 0 && !applyColumn)
			return;
		// Rules run in the browser when the system is reloadable and the rule is a JavaScript
		// rule, or when it is not reloadable and no server class exists; otherwise they run on the
		// server.
		if (sys.isReloadable() && sys.getJSManager().isJSRule(key) || !sys.isReloadable() && sys.getRuleManager().getRuleClass(key) == null) {
			for (int i = 0; i < count; i++) {
				out.println("var mapToRule" + gridComponent.getCode() + "_" + i + " = new Map();");
				for (String fieldName : fields) {
					out.println("mapToRule" + gridComponent.getCode() + "_" + i + ".add('" + fieldName + "', " + gridValues.get(fieldName).get(i).toJS() + ");");
				}
				final String varName = "methodReturn" + sys.getCode() + "_" + i;
				out.println("var " + varName + " = new " + nameRule + "(null, '" + sys.getCode() + "', '" + form.getCodeStr() + "').run(mapToRule" + gridComponent.getCode() + "_" + i + ", " + i
						+ ");");
				// In the browser a result of length 7 is used as the colour itself, and any other
				// truthy result uses the configured colour.
				out.println("if (" + varName + ".length == 7) {");
				sb.delete(0, sb.toString().length());
				sb = sb.append("{").append("'color'").append(":").append(varName).append(",").append("'colsPaint'").append(":").append(list.toString()).append(",").append("'row'").append(":")
						.append("" + i).append("}");
				out.println("arrPaint" + gridComponent.getCode() + ".push(" + sb.toString() + ");");
				out.println("} else if (" + varName + ") {");
				sb.delete(0, sb.toString().length());
				sb = sb.append("{").append("'color'").append(":").append("'" + color + "'").append(",").append("'colsPaint'").append(":").append(list.toString()).append(",").append("'row'")
						.append(":").append("" + i).append("}");
				out.println("arrPaint" + gridComponent.getCode() + ".push(" + sb.toString() + ");");
				out.println("}");
			}
		} else {
			final WFRFormData fd = new WFRFormData((WFRResultSet) data.getFormResultSet(form.getCodeStr(), request), request, form, data, out);
			WFRRule rule = sys.getRuleManager().getRuleClass(key, new WFRRuleClient(sys, data, new WFRPrintWriter(out), request), data.connection(), fd, htmli.isDevelopmentMode());
			for (int i = 0; i < count; i++) {
				final Map<String, Variant> map = new HashMap<String, Variant>();
				for (String fieldName : fields) {
					map.put(fieldName, gridValues.get(fieldName).get(i));
				}
				final Variant[] args = new Variant[] { VariantPool.get(map), VariantPool.get(i) };
				// Each server rule call runs in its own transaction and is committed before the
				// next row.
				data.connection().startTransactionIfNecessary();
				final Variant ruleResult = rule.execute(args);
				data.connection().commitTransaction();
				// A true boolean paints the configured colour and a string paints its own value;
				// other result types paint nothing.
				if (ruleResult.getType() == WFRRuleType.BOOLEAN) {
					if (ruleResult.getBoolean()) {
						sb.delete(0, sb.toString().length());
						sb = sb.append("{").append("'color'").append(":").append("'" + color + "'").append(",").append("'colsPaint'").append(":").append(list.toString()).append(",").append("'row'")
								.append(":").append("" + i).append("}");
						out.println("arrPaint" + gridComponent.getCode() + ".push(" + sb.toString() + ");");
					}
				} else if (ruleResult.getType() == WFRRuleType.STRING) {
					sb.delete(0, sb.toString().length());
					sb = sb.append("{").append("'color'").append(":").append(ruleResult.toJS()).append(",").append("'colsPaint'").append(":").append(list.toString()).append(",").append("'row'").append(":")
							.append("" + i).append("}");
					out.println("arrPaint" + gridComponent.getCode() + ".push(" + sb.toString() + ");");
				}
			}
		}
	}

	/**
	 * Returns comma-separated client objects, one per row, each holding the expression with field
	 * names replaced by that row's values, the colour, the row index and, when columns are named,
	 * their indices. Returns "" when the named columns are not shown or there are no rows, and the
	 * caller skips that.
	 */
	private String paintLineUsingExpression(String key, String color, Collection<String> colsPaint) {
		String fields[] = gridValues.keySet().toArray(new String[] {});
		StringBuilder sb = new StringBuilder();
		Integer count = gridValues.get(fields[0]).size();
		boolean first = true;
		Boolean applyColumn = false;
		Boolean habilitarColunaNumerica = Functions.stringToBoolean(gridComponent.getProperty(ComponentProperty.GRADE_HABILITAR_COLUNA_NUMERICA));

		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < showFormColumns.size(); i++) {
			if (colsPaint.contains(showFormColumns.get(i))) {
				applyColumn = true;
				if (habilitarColunaNumerica) {
					list.add(i + 1);
				} else {
					list.add(i);
				}
			}
		}
		if (colsPaint.size() != 0 && !applyColumn)
			return "";

		for (int i = 0; i < count; i++) {
			String newKey = Functions.normalizeExpression(key);
			if (!first)
				sb = sb.append(",");
			first = false;
			for (String fieldName : fields) {
				String spaced = " ".concat(fieldName).concat(" ");
				// Only names surrounded by spaces in the normalized expression are replaced, so a
				// row where A is 5 turns " A " into " 5 ".
				if (key.contains(fieldName) && newKey.contains(spaced)) {
					newKey = newKey.replace(spaced, " ".concat(gridValues.get(fieldName).get(i).toJS()).concat(" "));
				}
			}
			sb = sb.append("{").append("'expression'").append(":").append(newKey).append(",").append("'color'").append(":").append("'" + color + "'").append(",").append("'row'").append(":")
					.append("" + i);

			if (applyColumn) {
				sb = sb.append(",'colsPaint'").append(":").append(list.toString()).append("}");
			} else {
				sb = sb.append("}");
			}
		}
		return sb.toString();
	}

	@Override
	public void designJsObject() throws Exception {
		searchResults(null, null, null, false, false);
		final boolean disableSelectionRowOnEdit = Functions.stringToBoolean(sys.getAdvancedProperty("GradeDesabilitarSelecaoDuranteEdicao"));
		out.println("d.c_" + gridComponent.getCode() + ".disableSelectionRowOnEdit = " + disableSelectionRowOnEdit + ";");
		out.println("d.c_" + gridComponent.getCode() + ".setTotalRows(" + totalRows + ");");
		if (htmli.getAccess() == AccessType.PERMISSION)
			out.println("d.c_" + gridComponent.getCode() + ".permissionDescription = '" + Functions.stringToJs(gridComponent.getDescription()) + "';");
		out.println("d.c_" + gridComponent.getCode() + ".eventParams = " + GridEventParam.asStringArray(eventParams) + ";");
		boolean passwordFieldHideValue = Functions.stringToBoolean(sys.getAdvancedProperty("Grade:CampoSenha:OcultarValor"));
		out.println("d.c_" + gridComponent.getCode() + ".passwordFieldHideValue = " + passwordFieldHideValue + ";");
		String gridColumnNumberWidth;
		// The numbering column width is "0" when disabled, else the component width, else the
		// escaped advanced property; nothing is written when the result is null or empty.
		if (!gridComponent.getPropertyAsBool(ComponentProperty.GRADE_HABILITAR_COLUNA_NUMERICA, true)) {
			gridColumnNumberWidth = "0";
		} else if (gridComponent.getProperty(ComponentProperty.GRADE_LARGURA_COLUNA_NUMERICA).trim().length() > 0) {
			gridColumnNumberWidth = gridComponent.getProperty(ComponentProperty.GRADE_LARGURA_COLUNA_NUMERICA);
		} else {
			gridColumnNumberWidth = Functions.stringToJs(sys.getAdvancedProperty("Grade:LarguraColunaNumeracao"));
		}
		if (gridColumnNumberWidth != null && gridColumnNumberWidth.length() > 0) {
			out.println("d.c_" + gridComponent.getCode() + ".gridColumnNumberWidth = " + gridColumnNumberWidth + ";");
		}
	}
	
	@Override
	public void designJsInit(String name) throws Exception {
		if (!forInner) {
			if (htmli.getAccess() == AccessType.PERMISSION)
				out.println("d.c_" + gridComponent.getCode() + ".formName = '" + form.getDescription() + "';");
			if (htmli.getUserInfo().getCustomUserColumnWidth(form.getGuid() + "_" + gridComponent.getName())){
				out.println(new StringBuilder().append("d.c_").append(gridComponent.getCode()).append(".userCustomColumnWidth =").append(true).append(";").toString());
			}
			boolean disableUserCustomize;
		    if (!gridComponent.getProperty(ComponentProperty.GRADE_DESABILITAR_CUSTOMIZAR_USUARIO).trim().isEmpty()) {
		        disableUserCustomize = gridComponent.getPropertyAsBool(ComponentProperty.GRADE_DESABILITAR_CUSTOMIZAR_USUARIO);
		    } else {
		        disableUserCustomize = Functions.stringToBoolean(sys.getAdvancedProperty("Grade:DesabilitarCustomizarUsuario"));
		    }
		    // Default and anonymous users can never customise the grid; the check compares user
		    // objects by reference.
		    disableUserCustomize = disableUserCustomize || (data.getUser() == WFRAccessUser.DEFAULT_USER) || (data.getUser() == WFRAccessUser.ANONYMOUS_USER);
		    out.println("d.c_" + gridComponent.getCode() + ".disableUserCustomize = " + disableUserCustomize + ";");
			setHasPagination();
			out.println("d.c_" + gridComponent.getCode() + ".design(" + name + ", " + tabable + ");");
			out.println("d.c_" + gridComponent.getCode() + ".setGridPageIni(" + firstGridRowNo + ");");
			out.println("d.c_" + gridComponent.getCode() + ".setGridPageEnd(" + lastGridRowNo + ");");			
			if (!isReport())
				checkNavigation();
		}
	}

	@Override
	public void setPrintWriter(final PrintWriter out) {
		super.setPrintWriter(out);
		nav.setPrintWriter(out);
	}

	@Override
	protected String getDiv() {
		String div = gridComponent.getProperty(ComponentProperty.CONTAINER, "");
		if (div.equals("")) {
			final String tab;
			if (HTMLDetailPanel.getisDetailPanel()) {
				tab = getParentForm().getComponentTabName();
			} else {
				final String tabProperty = gridComponent.getProperty(ComponentProperty.ABA);
				tab = tabProperty.substring(3, tabProperty.length()).trim();
			}
			div = Functions.stringToJs(Functions.translate(tab, (String) null, sys.getApplicationResources(), new Object[0]));
			div = "d.t.getDiv('" + div + "')";
		} else {
			div = "d.getElementById('" + div + "')";
		}
		return div;
	}

	/**
	 * hasPagination is false only when first(), previous(), next() and last() all return true.
	 */
	private void setHasPagination() {
		if (nav.first() && nav.previous() && nav.next() && nav.last()) {
			out.println(new StringBuilder().append("d.c_").append(gridComponent.getCode()).append(".hasPagination = ").append(false).append(";").toString());
		} else {
			out.println(new StringBuilder().append("d.c_").append(gridComponent.getCode()).append(".hasPagination = ").append(true).append(";").toString());
		}
	}

	/**
	 * Each button is enabled when its navigation flag is false, and the bar is shown when any flag
	 * is false.
	 */
	private void checkNavigation() {
		out.println("d.c_" + gridComponent.getCode() + ".enableNavigation(" + !nav.first() + ", " + !nav.previous() + ", " + !nav.next() + ", " + !nav.last() + ");");
		if (!nav.first() || !nav.previous() || !nav.next() || !nav.last()) {
			out.println(new StringBuilder().append("d.c_").append(gridComponent.getCode()).append(".showNav( ").append(true).append(" );").toString());
		}
	}

	@Override
	public void innerHTML(final WFRPrintWriter writer, final String cmd) throws Exception {
		if (hasParams && cmd != null && !cmd.equals("edit") || cmd == null || cmd.length() == 0 || cmd.equals("refresh") || !gridComponent.getProperty(ComponentProperty.GRID_PAI).isEmpty()) {
			forNavigation = false;
			forInner = true;
			notFocusGrid = true;
			setPrintWriter(new InnerPrintWriter(this.out));
			designJs(false);
			checkNavigation();
			// Inner mode is switched off again so later output from this instance creates full
			// output.
			forInner = false;
			out.println("d.c_" + gridComponent.getCode() + ".refreshURL = null;");
			if (cmd != null && cmd.compareToIgnoreCase("goto") == 0 && gridComponent.getPropertyAsBool(ComponentProperty.GRID_ENABLE_SIMPLE_FILTER, false))
				out.println("d.c_" + gridComponent.getCode() + ".updateFilter();");
		}
	}

	@Override
	protected void setZIndexJS() {

	}

	/*
	 * Colouring
	 */
	private class ConditionalColor {

		/*
		 * The key holds the condition and the color separated by ';'; the value holds the columns to paint
		 */
		private Map<String, Collection<String>> map;

		/**
		 * Parses the conditional-colour property: one rule per line, a tab between the
		 * condition-and-colour key and a ';' list of column names, with blank names dropped.
		 * Duplicate keys merge their columns. Without the keep-order advanced property a HashMap
		 * is used, so rule order is not kept.
		 */
		public ConditionalColor() {
			if (Functions.stringToBoolean(sys.getAdvancedProperty("Grade:CorCondicional:ManterOrdem"))) {
				map = new LinkedHashMap<String, Collection<String>>();
			} else {
				map = new HashMap<String, Collection<String>>();
			}
			StringTokenizer st = new StringTokenizer(gridComponent.getProperty(ComponentProperty.COR_CONDICIONAL), "\n");
			while (st.hasMoreTokens()) {
				StringTokenizer ruleTokens = new StringTokenizer(st.nextToken(), "\t");
				if (ruleTokens.hasMoreTokens()) {
					String color = new String(ruleTokens.nextToken());
					Collection<String> col = new ArrayList<String>();
					if (ruleTokens.hasMoreTokens()) {
						StringTokenizer columnTokens = new StringTokenizer(ruleTokens.nextToken(), ";");
						int i = 0;
						while (columnTokens.hasMoreTokens()) {
							String field = columnTokens.nextToken().trim();
							if (field.length() > 0) {
								col.add(field);
							}
							++i;
						}
					}
					if (map.containsKey(color))
						map.get(color).addAll(col);
					else
						map.put(color, col);
				}
			}
		}
	}

	@Override
	public void post(boolean refreshPage, boolean updatesAtEnd, int pos, WFRForm form) throws Exception {
		includeMode = false;
		getCreationForm();
		CachedResultSet rs = htmlForm.getResultSet();
		if (rs != null && rs.isCached())
			rs.applyCachedUpdates(data.connection(), out);
	}

	@Override
	public void end() throws Exception {
		getCreationForm();
		CachedResultSet rs = htmlForm.getResultSet();
		boolean clean = false;
		if (rs != null && rs.isCached()) {
			rs.cleanCachedUpdates();
			clean = true;
		}
		htmlForm.end();
		if (clean)
			data.closeFormResultSet(htmlForm.getWFRForm().getCodeStr(), null);

	}

	@Override
	public void error() throws Exception {
		getCreationForm();
		htmlForm.error();
	}
	
	private void absolute(HTMLForm form, int row) throws Exception {
		form.absolute(row);
	}
	
	/**
	 * Same as gridEdit(row, true).
	 */
	public void gridEdit(int row) throws Exception{
		gridEdit(row, true);
	}

	/**
	 * Puts the sub-form on a row, in edit mode if asked, then writes editors for shown columns and
	 * hidden elements for the rest, and lists every element in document.editComponents<code>. The
	 * row before the move is saved in the session once, except for row -1, so the next navigation
	 * returns to it.
	 */
	public void gridEdit(int row, boolean editRow) throws Exception {	
		getCreationForm();
		if(row != -1 && request.getSession().getAttribute("gridend" + gridComponent.getCode()) == null)
			request.getSession().setAttribute("gridend" + gridComponent.getCode(), htmlForm.getResultSet().getRow());
		if(editRow){
			htmlForm.edit();
		}
		absolute(htmlForm, row);
		selectColumns();
		final StringBuffer line = new StringBuffer();
		line.append("document.editComponents" + gridComponent.getCode() + " = [");
		boolean vezes = true;
		for (HTMLElement element : htmlForm.getElements()) {
			if (gridElements.contains(element) && showElement(element)) {
				element.designJs(false);
				element.handleComponentDependence();
			} else
				element.getHiddenElement().designJs(false);
			if (vezes)
				vezes = false;
			else
				line.append(", ");
			line.append("d.c_").append(element.getComponent().getCodeStr());
		}
		line.append("];");
		out.println(line.toString());
	}

	/**
	 * Moves to the row and writes its data, keys and query values to document variables; the
	 * request must carry the "line" parameter.
	 */
	public void getRow(int row) throws Exception {
		getCreationForm();
		absolute(htmlForm, row);
		selectColumns();
		out.println("document.rowData" + gridComponent.getCode() + " = " + getRowArray() + ";");
		out.println("document.rowKeysData" + gridComponent.getCode() + " = " + getPrimaryKeysArray() + ";");
		out.println("document.rowQueryValues" + gridComponent.getCode() + " = " + getQueryValuesArray() + ";");
	}

	/**
	 * Starts an insert and writes editors with row -1 and no edit call, so no return row is saved.
	 */
	public void getIncludeRow() throws Exception {
		getCreationForm();
		htmlForm.include();
		gridEdit(-1, false);
	}

	/**
	 * Posts the edited or new row, sends it back through completePost and updates totals. Include
	 * mode is read before posting because the post and end steps run before it is used.
	 */
	public void postUpdates() throws Exception {
		try {
			getCreationForm();
			boolean includeMode = htmlForm.isInIncludeMode();
			htmlForm.setHttpServletRequest(request);
			htmlForm.setHttpServletResponse(response);
			htmlForm.startModify();
			htmlForm.postUpdates(false, false, -1, null, true, true);
			htmlForm.end();
			selectColumns();
			out.println("d.c_" + gridComponent.getCode() + ".completePost(false, " + getRowArray() + ", " + getPrimaryKeysArray() + ", " + getQueryValuesArray() + ");");
			totalRows = nav.getTotalRows(gridComponent.getProperty(ComponentProperty.CODIGO_FORM), request);
			out.println("d.c_" + gridComponent.getCode() + ".setTotalRows(" + totalRows + ");");
			out.println("d.c_" + gridComponent.getCode() + ".checkGridEnd(" + totalRows + ");");
			if (includeMode) {
				out.println("d.c_" + gridComponent.getCode() + ".completeIncludePost();");
			}
			boolean visibleOrDBAware = true;
			// A post from a checkbox whose component is not database-bound skips the colour
			// refresh below.
			if (Boolean.valueOf(request.getParameter("checkBoxPost"))) {
				String isCheckPost = request.getParameter("checkCode");
				if (isCheckPost != null && isCheckPost.length() > 0) {
					for (final HTMLElement element : htmlForm.getElements()) {
						if (element.getComponent().getType() == 'H') {
							if (element.getComponent().getCodeStr().equals(isCheckPost)) {
								visibleOrDBAware = element.getComponent().isDBAware();
								break;
							}
						}
					}
				}
			}
			// Conditional colours are recomputed by refreshing the page only when the result set
			// is not caching; the cursor is put back on the posted row afterwards.
			if (visibleOrDBAware && !htmlForm.getResultSet().isCached() && gridComponent.getProperty(ComponentProperty.COR_CONDICIONAL).length() > 0) {
				int row = htmlForm.getResultSet().getRow();
				refreshPage();
				if (row > 0)
					htmlForm.getResultSet().absolute(row);
				out.println("d.c_" + gridComponent.getCode() + ".setAllColumns(d.c_" + gridComponent.getCode() + ".columns);");
			}
			// Dependent grids are refreshed against the master's current row.
			refreshDependentsGrid(true);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Puts the sub-form into modify state and discards its pending changes.
	 */
	public void cancelUpdates() throws Exception {
		getCreationForm();
		htmlForm.startModify();
		htmlForm.cancelUpdates();
	}
	
	@Override
	public void refresh() throws Exception{
		data.closeFormResultSet(gridComponent.getProperty(ComponentProperty.CODIGO_FORM), null);
		htmlForm = null;
		innerHTML(null, null);
		refreshDependentsGrid(false);
	}

	/**
	 * Cancels any pending edit or insert, then renders the current page as an inner refresh;
	 * clearing forNavigation keeps navigateResults from refreshing dependents.
	 */
	public void refreshPage() throws Exception {
		getCreationForm();
		forInner = true;
		forNavigation = false;
		if (htmlForm.isInIncludeMode() || htmlForm.isInEditMode())
			htmlForm.cancelUpdates();
		navigateResults("refresh", false, true);
		checkNavigation();
		forInner = false;

	}

	/**
	 * Deletes the row, refreshes the page, restores the cursor to the row left after the delete
	 * when positive, refreshes dependents against it and tells the client the new total.
	 */
	public void delete(int row) throws Exception {
		getCreationForm();
		absolute(htmlForm, row);	
		htmlForm.startModify();
		htmlForm.delete();
		htmlForm.endDelete();
		final int currentRow = htmlForm.getResultSet().getRow();
		refreshPage();	
		totalRows = nav.getTotalRows(gridComponent.getProperty(ComponentProperty.CODIGO_FORM), request);
		if (currentRow > 0)
			htmlForm.getResultSet().absolute(currentRow);
		refreshDependentsGrid(true);
		out.println("d.c_" + gridComponent.getCode() + ".setTotalRows(" + totalRows + ");");
		out.println("d.c_" + gridComponent.getCode() + ".completeDeleteRow();");
	}

	@Override
	public boolean setValue(String fieldName) throws Exception {
		return false;
	}

	@Override
	public boolean setValue(String fieldName, String value) throws Exception {
		if (hasParams && rs != null && data.hasData(rs)) {
			if (new Criteria(gridComponent.getProperty(ComponentProperty.PARAMETROS)).hasValue(fieldName)) {
				String oldValue = rs.getString(fieldName);
				if (oldValue == null)
					oldValue = "";
				super.setValue(fieldName, value);
				return !oldValue.equals(rs.getString(fieldName));
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public ResultSet getNavigationResultSet() throws Exception {
		getCreationForm();
		return htmlForm.getResultSet();
	}

	public HTMLNavigation getNavigation() {
		return nav;
	}

	public boolean isForFilter() {
		return forFilter;
	}

	public void setForFilter(boolean forFilter) {
		this.forFilter = forFilter;
	}

	public boolean isMasterOnCurrent() {
		return masterOnCurrent;
	}

	public void setMasterOnCurrent(boolean onCurrent) {
		masterOnCurrent = onCurrent;
	}
	
	/**
	 * Adds one key to the order fields that editorFilter passes to the form.
	 */
	public void addOrderField(String orderField){
		orderFields.add(orderField);
	}
	
	public int getTotalRows() {
		return totalRows;
	}
}
