/*
 * Reads and writes a component's field value and prints the JavaScript that builds the matching
 * client object. Values come from the current row of the bound ResultSet when one is set, and
 * otherwise from the WFRData cache keyed by form and field; multi-field components pack their
 * fields into one composite string. designJsComponent drives rendering through designJs, which
 * first prints the constructor script from getDefaultScript and then prints event handlers, flags,
 * styling, masks, z-order, the design call and component dependences, all as statements on
 * d.c_<code>. The full constructor must run first, because it fills the access permission, tab
 * index, name, content type and the HTMLAction that processEvents draws handler code from.
 * Lifecycle hooks such as include, post, cancel and delete are left for subclasses; the base class
 * only resets includeMode and cancelEdit.
 */
package wfr.sys.HTMLInterface;

import com.oreilly.servlet.Base64Decoder;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.ActionType;
import wfr.com.WFRAccessPermission;
import wfr.com.WFRAction;
import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRField;
import wfr.com.WFRForm;
import wfr.com.WFRGridShowInterface;
import wfr.com.WFRSystem;
import wfr.com.WFRTabable;
import wfr.com.WFRTabableField;
import wfr.database.DBConnection;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRException;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Int;
import wfr.util.Logger;
import wfr.util.Resources;

public abstract class HTMLElement implements Comparable<HTMLElement>, WFRGridShowInterface, Cloneable, Serializable {

	private static final long serialVersionUID = 7434101934140084726L;
	/**
	 * Component type codes; getField compares component.getType() against LOOKUP to choose the
	 * list field property instead of the bound field names.
	 */
	public static final char
		CHART = 'A',
		BUTTON = 'B',
		COMBOBOX = 'C',
		DETAILPANEL = 'D',
		EDIT = 'E',
		GRID = 'G',
		CHECKBOX = 'H',
		IMAGE = 'I',
		LOOKUP = 'K',
		LABEL = 'L',
		MEMO = 'M',
		TREEVIEWLEVEL = 'N',
		CONTAINER = 'P',
		RADIOGROUP = 'R',
		DUALLIST = 'U',
		BEVEL = 'V',
		HIDDEN = 'Z';

	/**
	 * Values of the CONTEUDO property, which the constructor parses into contentType; designJsMask
	 * uses them to choose a default mask and JS type for components that have no web mask of their
	 * own.
	 */
	public static final int
		CONTENT_TYPE_FREE = 0,
		CONTENT_TYPE_NUMBER = 1,
		CONTENT_TYPE_DATE = 2,
		CONTENT_TYPE_UPPERCASE = 3,
		CONTENT_TYPE_LOWERCASE = 4,
		CONTENT_TYPE_NUMBER_TWO_DECIMALS = 5;

	protected static Logger logger = Logger.getLogger(HTMLElement.class);
	protected WFRData data;
	protected WFRSystem sys;
	protected WFRComponent component;
	/**
	 * The full constructor sets this to the same component as component; nothing else in this
	 * class reads it.
	 */
	protected WFRComponent com_2;
	protected PrintWriter out;
	/**
	 * Row source for all value accessors; when it is null they fall back to the WFRData cache
	 * instead.
	 */
	protected ResultSet rs;
	/**
	 * Handler script fragments for each client event, filled by processEvents from the HTMLAction
	 * and by the addOnClick-style methods, then printed by doJsEvent or joined by getJsEvent.
	 */
	protected List<String> onClick;
	protected List<String> onDblClick;
	protected List<String> onChange;
	protected List<String> onBlur;
	protected List<String> onFocus;
	protected List<String> onKeyPress;
	/**
	 * An alias of onChange, not a copy: both constructors point it at the same list, so
	 * getOnChange hands out the live onChange list.
	 */
	protected List<String> onChangeIsolated;
	protected List<String> onGetDataList;
	protected boolean forceReadonly;
	protected String name;
	protected boolean includeMode;
	protected HTMLForm parentForm;
	protected HTMLAction action;
	protected boolean enabled = true;
	/**
	 * -1 marks an unset override; getZIndex, getX and getY then fall back to the component's ORDEM
	 * property and its own coordinates.
	 */
	protected int fzIndex = -1;
	protected int fX = -1;
	protected int fY = -1;
	/**
	 * Offsets added to X and Y; setOffSetLeft and setOffSetTop only change them for components
	 * that have no container.
	 */
	protected int left = 0;
	protected int top = 0;
	/**
	 * Ordering key for compareTo; the constructor replaces it with tabulation plus (tab + 1) *
	 * 1000 when the component has a tabulation property.
	 */
	protected Integer tabIndex = new Integer("0");
	protected HttpServletRequest request;
	protected HttpServletResponse response;
	protected WFRAccessPermission perm;
	protected HTMLInterface htmli;
	private boolean gridshow = true;
	/**
	 * Holds the HTMLError entries that designJsComponent records, so a render failure does not
	 * propagate.
	 */
	protected List<Object> errors = new ArrayList<>();
	protected boolean cancelEdit;
	/**
	 * Starts true; designJsComponent(boolean) and designJsInit can only turn it off, never back
	 * on.
	 */
	protected boolean tabable = true;
	protected int grid_width;
	/**
	 * When a subclass sets this, designJsComponent refuses to render a component that is not
	 * DB-aware and records the refusal as an error.
	 */
	protected boolean dBAware;
	/**
	 * JavaScript expression for the parent element that is passed to design; getDiv swaps it for a
	 * lookup by id when the component names a container.
	 */
	protected String div = "d.t.getDiv()";
	protected boolean report;
	/**
	 * Start time for the loadComponentTime figure printed in development access; designJsComponent
	 * resets it.
	 */
	protected long tini = System.currentTimeMillis();
	protected boolean visible = true;
	protected int contentType = CONTENT_TYPE_FREE;

	/**
	 * Prepares only the event lists and an empty name; data, component, action and onGetDataList
	 * stay unset, so processEvents adds nothing because action is null.
	 */
	public HTMLElement(){
		onClick = new ArrayList<String>();
		onDblClick = new ArrayList<String>();
		onChange = new ArrayList<String>();
		onBlur = new ArrayList<String>();
		onFocus = new ArrayList<String>();
		onKeyPress = new ArrayList<String>();
		onChangeIsolated = onChange;
		name = "";
	}

	public HTMLElement(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out ) throws Exception {
		this.htmli = htmli;
		this.data = data;
		this.sys = sys;
		this.component = component;
		this.com_2 = component;
		this.out = out;
		this.rs = rs;
		onClick = new ArrayList<String>();
		onDblClick = new ArrayList<String>();
		onChange = new ArrayList<String>();
		onBlur = new ArrayList<String>();
		onFocus = new ArrayList<String>();
		onKeyPress = new ArrayList<String>();
		onGetDataList = new ArrayList<String>();
		onChangeIsolated = onChange;
		// Everything that depends on the component is skipped when component is null, which leaves
		// tabable, perm and name at their defaults.
		if (component != null) {
			this.tabable= component.getPropertyAsBool(ComponentProperty.TABULAR);
			String tabulacao = component.getProperty(ComponentProperty.TABULACAO);
			// Example: tabulation "5" on tab 0 gives 5 + 1 * 1000 = 1005, and on tab 2 it gives
			// 3005, so elements on earlier tabs sort first; a non-numeric value throws
			// NumberFormatException out of the constructor.
			if (tabulacao.length() > 0) {
				this.tabIndex = new Integer(Integer.parseInt(tabulacao) + ((component.getTab()+1))*1000);
			}
			// The permission is looked up by accessing user, form code and component code, and
			// only when an HTMLInterface is present; without one, perm stays null and the access
			// checks default to visible, enabled and editable.
			if (htmli != null) {
				this.perm = sys.getAccess().getComponentPermission(htmli.getAcessUser(), component.getForm().getCodeStr(), component.getCodeStr() );
			}
			this.name = "WFRInput" + component.getCode();
		}
		// Built even when component is null, so every element made by this constructor has an
		// action for processEvents to query.
		this.action = new HTMLAction(data, sys, component, rs, this);
		this.grid_width = component != null ? this.getWidth() : 0 ;

		if (component != null) {
			String contentType = component.getProperty(ComponentProperty.CONTEUDO);
			// A blank or missing CONTEUDO keeps CONTENT_TYPE_FREE; a non-numeric value throws
			// NumberFormatException.
			if (contentType != null && contentType.trim().length() > 0) {
				this.contentType = Integer.parseInt(contentType.trim());
			}
		}
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public Resources getResources() {
		// Returns null when no HTMLInterface was given.
		return this.htmli == null ? null : this.htmli.getResources();
	}

	public WFRComponent getComponent(){
		return component;
	}

	public void setResultSet(ResultSet rs){
		this.rs = rs;
	}

	public void setParentForm(HTMLForm form){
		parentForm = form;
	}

	public void setReadOnly(boolean readOnly){
		this.forceReadonly = readOnly;
	}

	public HTMLForm getParentForm(){
		return parentForm;
	}

	public void setHttpServletRequest(HttpServletRequest req){
		request = req;
	}

	public void setHttpServletResponse(HttpServletResponse res){
		response = res;
	}

	public void setName(String name){
		this.name = name;
	}

	public String getName(){
		return name;
	}

	public boolean isInBrowseMode() {
		// Without a parent form the element is never in browse mode.
		if (parentForm != null) {
			return parentForm.isInBrowseMode();
		}
		return false;
	}

	public boolean getDependence() {
		// In browse mode, dependence is reported as false whatever the component says.
		if (!isInBrowseMode()) {
			return component.getDependence();
		}
		return false;
	}

	public List<Object> getErrors(){
		return errors;
	}

	public boolean setValue( String value ) throws Exception {
		// Single field: the text is converted through the field's data type and written to the
		// current row when a ResultSet with data is bound, or to the WFRData cache when none is
		// bound; a bound ResultSet without data gets no write, so the result is false.
		if(!component.isMultipleField()) {
			Object oldValue = this.getValue();
			Object newValue = component.getDataField().getDataType().getUpdateObjectValue(value);

			if (this.rs != null){
				if (data.hasData(rs)){
					component.getDataField().getDataType().updateObjectResultSet(component.getField(), newValue, rs);
				}
			}
			else {
				this.data.setCachedValue(component.getForm(), component.getField(), newValue);
			}
			// getValue returns "" instead of null, so oldValue can be dereferenced here; the
			// comparison is against a fresh read taken after the write.
			if (oldValue.equals(this.getValue())) {
				return false;
			}

			return true;
		} else {
			// Multi-field: the incoming composite string is split into a map keyed by field name,
			// each field is converted and written separately, and the change test compares the
			// composite strings before and after.
			String _oldValue = this.getValue().toString();
			Map values = Functions.extractCompositeValue(value);
			String[] names = component.getFields();
			for (String name : names) {
				Object newValue = component.getDataField(name).getDataType().getUpdateObjectValue((String) values.get(name));
				if (this.rs != null){
					if (data.hasData(rs)){
						component.getDataField(name).getDataType().updateObjectResultSet(name, newValue, rs);
					}
				}
				else {
					// In the cache branch, missing entries and the literal "NULL" are cached as
					// they are; every other entry is first replaced by getUpdateValue's result.
					if (values.get(name) != null && !((String) values.get(name)).equals("NULL")) {
						values.put(name, component.getDataField(name).getDataType().getUpdateValue((String) values.get(name), true, false));
					}
					this.data.setCachedValue(component.getForm(), name, values.get(name));
				}
			}
			if (_oldValue.equals(this.getValue().toString())) {
				return false;
			}

			return true;
		}
	}

	/**
	 * Writes to the field named componentName on this element's form, which may be bound to a
	 * different component; the key componentName@formCode selects the components grouped under
	 * that field, and the result reports whether this element's own value changed.
	 */
	public boolean setValue( String componentName, String value ) throws Exception {
		Object oldValue = this.getValue();
		String key = componentName + "@" + component.getForm().getCode();

		List<WFRComponent> components = component.getForm().getComponentsGroupByField2().get(key);
		// When no component is bound to that field nothing is written, and the result compares a
		// second read of this element's value with the first one.
		if (components == null || components.size() <=0) {
			return !oldValue.equals(this.getValue());
		}

		// A RUNTIME value splits on ";" into the marker, the Base64-encoded SQL and an optional
		// parameter; the decoded SQL must match a value action of the form through isActionSQL,
		// otherwise WFRAccessDenied is thrown before any query runs.
		if (value.startsWith("RUNTIME")) {
			String[] values = value.split(";");
			String sql = Base64Decoder.decode(values[1]);
			if (!isActionSQL(component.getForm(), sql)) {
				throw new WFRAccessDenied(ExceptionMessage.ERROR_DENIED_ACTION_PERMISSION);
			}
			// The value sent with the SQL is bound as a parameter at each %1.
			List<Object> params = new ArrayList<Object>();
			if (values.length > 2) {
				// Example: SQL "... where a = %1 or b = %1" with parameter 7 adds 7 twice and
				// becomes "... where a = ? or b = ?"; the search resumes two characters past each
				// hit, so every occurrence is counted.
				for (int i = sql.indexOf("%1"); i != -1; i = sql.indexOf("%1", i + 2)) {
					params.add(values[2]);
				}
				sql = sql.replace("%1", "?");
			} else {
				// Without a parameter part, each %1 becomes the SQL literal NULL.
				sql = sql.replaceAll("%1","NULL");
			}

			// Only the first column of the first row is used, and no rows leaves the value empty;
			// the result set is closed in the finally block even when the query throws.
			ResultSet _rs = null;
			try{
				_rs = this.data.connection().getResultSet(sql, params);
				value = "";
				if (_rs.next()) {
					value = _rs.getString(1);
				}
			}finally{
				DBConnection.close(_rs);
			}
		} else if (value.equals("MAKER_PASSWD()")) {
			value = Functions.MD5AsString(rs.getString("USR_CODIGO")+"123456");
		}

		// only the first component bound to the field is updated
		Iterator<WFRComponent> comIt = components.iterator();
		while (comIt.hasNext()) {
			WFRComponent _component = comIt.next();
			WFRField dataField = _component.getDataField(componentName);
			// Components in the group that have no data field named componentName are passed over
			// and the next one is tried.
			if (dataField == null){
				continue;
			}
			Object newValue = dataField.getDataType().getUpdateObjectValue(value);
			if (this.rs != null){
				if (data.hasData(rs)){
					dataField.getDataType().updateObjectResultSet(componentName, newValue, rs);
				}
			} else {
				this.data.setCachedValue(_component.getForm(), componentName, newValue);
			}
			break;
		}
		if (oldValue.equals(this.getValue())) {
			return false;
		}
		return true;
	}

	/**
	 * Whether a value action of a component of the form names the SQL, written there as SQL("...")
	 * or RTC("...") and sent to the page in Base64 by HTMLAction.
	 */
	public static boolean isActionSQL(WFRForm form, String sql) {
		// Every component of the form is scanned; the SQL matches only when ("<sql>") appears
		// verbatim in the Lista de Campos parameter of a CHANGE_VALUE action. The first match
		// returns true, and a form with no such action returns false.
		for (WFRComponent c : form.getComponents().values()) {
			for (List<WFRAction> actions : c.getAllActions().values()) {
				for (WFRAction a : actions) {
					if (a.getType() == ActionType.CHANGE_VALUE && a.getParam("Lista de Campos").contains("(\"" + sql + "\")")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Unlike getValue, this returns raw column or cached objects and returns null instead of ""
	 * when nothing is found, including for components that are not DB-aware while a ResultSet is
	 * bound; multi-field components still get a composite string with missing parts set to "".
	 */
	public Object getObjectValue(){
		if (rs != null) {
			if (component.isDBAware()) {
				if(component.isMultipleField()) {
					String[] names = component.getFields();
					String[] values = new String[names.length];
					for (int i = 0; i < names.length; i++) {
						if (data != null)
							if (data.hasData(rs))
								try {
									// A failed read of one column turns only that part into "" and
									// does not stop the rest of the composite.
									Object columnValue = rs.getObject(names[i]);
									values[i] = columnValue != null ? columnValue.toString() : null;
								} catch (Exception e) {values[i] = "";}

						if (values[i] == null) {
							values[i] = "";
						}
					}
					return Functions.createCompositeValue(names, values);
				} else {
					if (data != null){
						if (data.hasData(rs)){
							try {
								return rs.getObject(component.getField());
							} catch (Exception e) {return null;}
						}
					}
				}
			}
		} else {
			//Update ainda nao executado
			if (component.isMultipleField()) {
				String[] names = component.getFields();
				String[] values = new String[names.length];
				for (int i = 0; i < names.length; i++) {
					if (data != null){
						Object cachedValue = data.getCachedValue(component.getForm(), names[i]);
						if (cachedValue != null) {
							values[i] = cachedValue.toString();
						} else {
							values[i] = "";
						}
					}
				}
				return Functions.createCompositeValue(names, values);
			} else {
				if (data != null){
					if (data.getCachedValue(component.getForm(),component.getField()) != null) {
						return data.getCachedValue(component.getForm(), component.getField());
					}
				}
			}
		}
		return null;
	}

	/**
	 * Current value for comparisons and JS output; it is never null, because column nulls, read
	 * errors and cache misses all become "". Multi-field components return a composite of
	 * per-field strings read with getString or taken from the cache.
	 */
	public Object getValue(){
		Object value = "";
		if (rs != null) {
			if (component.isDBAware()){
				if(!component.isMultipleField()) {
					if (data != null){
						if (data.hasData(rs)){
							try {
								value = rs.getObject(component.getField());
							} catch (Exception e){value = "";}
						}
					}
					if (value == null) value = "";
				} else {
					String[] names = component.getFields();
					String[] values = new String[names.length];
					for (int i = 0; i < names.length; i++) {
						if (data != null){
							if (data.hasData(rs)){
								try {
									values[i] = rs.getString(names[i]);
								} catch (Exception e){values[i] = "";}
							}
						}
						if (values[i] == null || values[i].length() == 0) values[i] = "";
					}
					// Example: fields A and B holding "1" and null are packed from ["1", ""];
					// Functions.createCompositeValue decides the packing format.
					value = Functions.createCompositeValue(names, values);
				}
			}
		} else {
			//Update ainda nao executado
			if (!component.isMultipleField()) {
				if (data != null){
					if (data.getCachedValue(component.getForm(),component.getField()) != null) {
						value = data.getCachedValue(component.getForm(), component.getField());
					}
				}
			} else {
				String[] names = component.getFields();
				String[] values = new String[names.length];
				for (int i = 0; i < names.length; i++) {
					if (data != null){
						Object cachedValue = data.getCachedValue(component.getForm(), names[i]);
						if (cachedValue != null) {
							values[i] = cachedValue.toString();
						} else {
							values[i] = "";
						}
					}
				}
				value = Functions.createCompositeValue(names, values);
			}
		}
		return value;
	}

	/**
	 * Reports whether any bound field changed in the current row; for DB-aware components rs must
	 * be a non-null WFRResultSet, because it is cast and queried without checks. Components that
	 * are not DB-aware always report false.
	 */
	public boolean changed() {
		if (component.isDBAware()){
			for (String field : component.getFields()) {
				if (((WFRResultSet) rs).changed(field)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Example: a component with no description bound to fields A and B gives "A;B"; a component
	 * that is not DB-aware and has no description gives "".
	 */
	public String getCaption() {
		if ( component.getProperty(ComponentProperty.DESCRICAO).length() > 0 ) {
			return component.getProperty(ComponentProperty.DESCRICAO);
		}
		if (component.isDBAware()) {
			String caption = "";
			for (String field : component.getFields()) {
				if(caption.length() > 0) {
					caption = caption.concat(";").concat(field);
				}else {
					caption = field;
				}
			}
			return caption;
		}
		return "";
	}

	/**
	 * Same shape as getValue, but it reads the row's previous values as strings formatted with
	 * each field's date-time pattern; without a ResultSet there is no separate old value, so the
	 * current cached value is returned.
	 */
	public Object getOldValue(){
		Object value = "";
		if (rs != null) {
			if (component.isDBAware()){
				if(!component.isMultipleField()){
					if (data != null){
						if (data.hasData(rs)){
							try {
								value = WFRResultSet.class.cast(rs).getOldString(component.getField(), component.getDataField().getDataType().getDateTimePattern());
							} catch (Exception e){value = "";}
						}
					}
					if (value == null) value = "";
				} else {
					String[] names = component.getFields();
					String[] values = new String[names.length];
					for (int i = 0; i < names.length; i++) {
						if (data != null){
							if (data.hasData(rs)){
								try {
									values[i] = WFRResultSet.class.cast(rs).getOldString(names[i], component.getDataFields()[i].getDataType().getDateTimePattern());
								} catch (Exception e) {
									values[i] = "";
								}
							}
						}
						if (values[i] == null || values[i].length() == 0) values[i] = "";
					}
					value = Functions.createCompositeValue(names, values);
				}
			}
		}
		else {
			//Update ainda nao executado
			if (!component.isMultipleField()){
				if (data != null){
					if (data.getCachedValue(component.getForm(), component.getField()) != null) {
						value = data.getCachedValue(component.getForm(), component.getField());
					}
				}
			} else {
				String[] names = component.getFields();
				String[] values = new String[names.length];
				for (int i = 0; i < names.length; i++) {
					if (data != null){
						Object cachedValue = data.getCachedValue(component.getForm(), names[i]);
						if (cachedValue != null) {
							values[i] = cachedValue.toString();
						} else {
							values[i] = "";
						}
					}
				}
				value = Functions.createCompositeValue(names, values);
			}
		}
		return value;
	}

	/**
	 * Object form of getOldValue: in the single-field case it gives null when nothing is found,
	 * but a read error yields "" instead of null.
	 */
	public Object getOldObjectValue(){
		Object value = null;
		if (rs != null){
			if (component.isDBAware()){
				if(!component.isMultipleField()){
					if (data != null){
						if (data.hasData(rs)) {
							try {
								value = ((WFRResultSet)rs).getOldObject(component.getField());
							} catch (Exception e) {
								value = "";
							}
						}
					}
				} else {
					String[] names = component.getFields();
					String[] values = new String[names.length];
					for (int i = 0; i < names.length; i++) {
						if (data != null){
							if (data.hasData(rs)){
								try {
									Object columnValue = ((WFRResultSet)rs).getOldObject(names[i]);
									values[i] = columnValue != null ? columnValue.toString() : null;
								} catch (Exception e) {values[i] = "";}
							}
						}
						if (values[i] == null || values[i].length() == 0) values[i] = "";
					}
					value = Functions.createCompositeValue(names, values);
				}
			}
		}
		else {
			//Update ainda nao executado
			if (!component.isMultipleField()){
				if (data != null){
					if (data.getCachedValue(component.getForm(), component.getField()) != null) {
						value = data.getCachedValue(component.getForm(), component.getField());
					}
				}
			} else {
				String[] names = component.getFields();
				String[] values = new String[names.length];
				for (int i = 0; i < names.length; i++) {
					if (data != null){
						Object cachedValue = data.getCachedValue(component.getForm(), names[i]);
						if (cachedValue != null) {
							values[i] = cachedValue.toString();
						} else {
							values[i] = "";
						}
					}
				}
				value = Functions.createCompositeValue(names, values);
			}
		}
		return value;
	}

	public String transHTML(String in){
		return Functions.stringToHTMLString(in);
	}

	protected String toJs(String in){
		return Functions.stringToJs(in);
	}

	public String getJsShowValue() {
		return toJs(getShowValue());
	}

	public String getJsValue() {
		return toJs(getValue().toString());
	}

	public String getShowValue() {
		return getShowValue(1);
	}

	public String getOldShowValue() {
		return getShowValue(2);
	}

	/**
	 * Shared by getShowValue with type 1 for the current value and getOldShowValue with type 2 for
	 * the previous value; every value passes through its data type's mask.
	 */
	private String getShowValue(int type) {
		String value = "";
		if (rs != null) {
			if (component.isDBAware()) {
				if (!component.isMultipleField()) {
					if (data != null){
						if (data.hasData(rs)){
							try {
								Object columnValue = null;
								if (type == 1) {
									// Binary columns are read as bytes and turned into a String
									// with the platform default charset before masking.
									if (WFRData.isBinary(this.rs, component.getField())) {
										columnValue = new String(rs.getBytes(component.getField()));
									} else {
										columnValue = rs.getObject(component.getField());
									}
								} else {
									columnValue = WFRResultSet.class.cast(rs).getOldObject(component.getField());
								}
								value = component.getDataField().getDataType().getMaskedValue(columnValue);
							} catch (Exception e){
								value = "";
							}
						}
					}
					if (value == null) value = "";
				} else {
					// Unlike the single-field branch, this branch reads columns without checking
					// data.hasData; any failure, including one while reading an old value, turns
					// that part into "".
					String[] names = component.getFields();
					String[] values = new String[names.length];
					Object columnValue;
					for (int i = 0; i < names.length; i++) {
						try {
							columnValue = null;
							if (type == 1) {
								if (WFRData.isBinary(this.rs, names[i])) {
									columnValue = new String(rs.getBytes(names[i]));
								} else {
									columnValue = rs.getObject(names[i]);
								}
							} else {
								columnValue = WFRResultSet.class.cast(rs).getOldObject(names[i]);
							}
							values[i] = component.getDataFields()[i].getDataType().getMaskedValue(columnValue);
						} catch (Exception e) {
							values[i] = "";
						}
					}
					value = Functions.createCompositeValue(names, values);
				}
			}
		} else {
			if(!component.isMultipleField()){
				if (data != null){
					Object cachedValue = data.getCachedValue(component.getForm(), component.getField());
					if (cachedValue != null) {
						// Cached values are masked only for DB-aware components; other components
						// show their cached text as it is.
						if (component.isDBAware()){
							value = component.getDataField().getDataType().getMaskedValue(cachedValue);
						} else {
							value = cachedValue.toString();
						}
					}
				}
			} else {
				String[] names = component.getFields();
				String[] values = new String[names.length];
				for (int i = 0; i < names.length; i++) {
					if (data != null){
						Object cachedValue = data.getCachedValue(component.getForm(), names[i]);
						if (cachedValue != null) {
							if (component.isDBAware()){
								values[i] = component.getDataFields()[i].getDataType().getMaskedValue(cachedValue);
							} else {
								values[i] = cachedValue.toString();
							}
						} else {
							values[i] = "";
						}
					}
				}
				value = Functions.createCompositeValue(names, values);
			}
			if (value == null){
				value = "";
			}
		}
		// Encrypted components always show a fixed placeholder, whatever the stored value is.
		if (component.isCrypt()){
			return "$crip$";
		}
		// Leading and trailing spaces are trimmed, so a value made only of spaces shows as "".
		return value.trim();
	}

	public String getGridShowValue( HTMLElement grid, int col, int row ) {
		// Grid, column and row are not used here; the show value is escaped for JavaScript and
		// wrapped in single quotes so it can be placed directly in a grid script.
		return '\'' + Functions.stringToJs(this.getShowValue(), true) + '\'';
	}

	/**
	 * Appends the action's handler code for the named event to the given list; nothing happens
	 * when there is no action or when the action returns null for that event.
	 */
	protected void processEvents(String event, List<String> list) throws Exception {
		if (action != null) {
			List<String> events= action.getAction(event);

			if (events != null) {
				list.addAll(events);
			}
		}
	}

	public boolean hasRuleAction(){
		if (action != null) {
			return action.hasRuleAction();
		}
		return false;
	}

	/**
	 * Each event name fills exactly one list; for example, "Ao Modificar" fills onChange. The
	 * lists are only appended to, never cleared, so every call adds the same handlers again;
	 * designJs calls this once per render.
	 */
	public void processEvents() throws Exception {
		processEvents("Ao Duplo Clicar", onDblClick);
		processEvents("Ao Clicar", onClick);
		processEvents("Ao Sair", onBlur);
		processEvents("Ao Entrar", onFocus);
		processEvents("Ao Modificar", onChange);
		processEvents("Ao Pressionar Tecla", onKeyPress);
		processEvents("Ao Preencher Lista", onGetDataList);
	}

	/**
	 * Prints a JS assignment of a handler function that runs the non-empty fragments in order;
	 * with exactly one fragment it adds return so the handler's result becomes the event's result.
	 * Example: onclick with ["a()"] on component 12 prints d.c_12.onclick =  function() { return
	 * a();  };
	 */
	protected void doJsEvent(String event, List<String> list){
		if (list.size() > 0 && event.length() > 0){
			out.print( "d.c_" + component.getCodeStr() + "." + event + " =  function() { " );
			if (list.size() == 1) {
				out.print("return ");
			}
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).length() > 0){
					out.print(list.get(i) +"; ");
				}
			}
			out.println(" };" );
		}
	}

	/**
	 * Returns the text "null" for an empty list, which getGridCommand checks for; otherwise it
	 * returns each non-empty fragment followed by "; ".
	 */
	protected String getJsEvent(List<String> list){
		if (list.size() > 0) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).length() > 0){
					buffer.append(list.get(i) +"; ");
				}
			}
			return buffer.toString();
		}
		return "null";
	}

	/**
	 * Calls the client event method with a function that wraps the fragments, or with null when
	 * there are none.
	 */
	protected void doInnerJsEvent(String event, List<String> list){
		if (list.size() > 0 && event.length() > 0){
			out.print( "d.c_" + component.getCodeStr() + "." + event + "(function() { " );
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).length() > 0){
					out.print(list.get(i) +"; ");
				}
			}
			out.println(" });" );
		}else{
			out.print( "d.c_" + component.getCodeStr() + "." + event + "(null);" );
		}
	}

	/**
	 * In PERMISSION access the element is never read-only. Otherwise it is read-only when the
	 * permission, the component, setReadOnly or an autoincrement placeholder in any bound column
	 * of the current row says so; any exception during these checks yields false.
	 */
	protected boolean isReadOnly() {
		try {
			if (htmli.getAccess() == AccessType.PERMISSION) return false;
			boolean hasAutoInc = false;
			if (rs != null) {
				if (data.hasData(rs)) {
					if (component.isDBAware()) {
						for (String field : component.getFields()) {
							hasAutoInc = hasAutoInc || rs.getObject(field) instanceof Criteria.AutoincValue;
						}
					}
				}
			}

			return accessReadOnly() || component.isReadOnly() || forceReadonly || hasAutoInc;
		}
		catch (Exception e) { return false; }
	}

	/**
	 * PERMISSION access always shows the element; otherwise both the user permission and the
	 * component's own flag must allow it, and isEnabled below applies the same rule.
	 */
	protected boolean isVisible() {
		if (htmli.getAccess() != AccessType.PERMISSION)
			return (this.accessVisible() && component.isVisible());
		return true;
	}

	protected boolean isEnabled() {
		if (htmli.getAccess() != AccessType.PERMISSION)
			return (this.accessEnabled() && component.isEnabled());
		return true;
	}

	/**
	 * Multi-field components, and components without a data field or data type, are never numeric;
	 * isDate and isTime below follow the same rule.
	 */
	public boolean isNumeric() {
		if(component.isMultipleField()){
			return false;
		}
		else {
			if (component.getDataFields() != null && component.getDataField() != null && component.getDataField().getDataType() != null){
				return component.getDataField().getDataType().isNumeric();
			} else {
				return false;
			}
		}
	}

	public boolean isDate() {
		if(component.isMultipleField()){
			return false;
		}
		else {
			if (component.getDataFields() != null && component.getDataField() != null && component.getDataField().getDataType() != null) {
				return component.getDataField().getDataType().isDate();
			}
			else {
				return false;
			}
		}
	}

	public boolean isTime() {
		if(component.isMultipleField()){
			return false;
		}
		else {
			if (component.getDataFields() != null && component.getDataField() != null && component.getDataField().getDataType() != null) {
				return component.getDataField().getDataType().isTime();
			}
			else {
				return false;
			}
		}
	}

	public void setPrintWriter(PrintWriter out) {
		this.out = out;
	}

	public int getWidth(){
		return component.getWidth();
	}

	public int getHeight(){
		return component.getHeight();
	}

	/**
	 * Example: with no override, a component X of 10 and an offset of 5 give 15; after setX(40)
	 * the result is 45.
	 */
	public int getX(){
		if (this.fX != -1) return this.fX + this.left;
		return component.getX() + this.left;
	}

	public int getY(){
		if (this.fY != -1) return this.fY + this.top;
		return component.getY() + this.top;
	}

	public void setX(int x){
		this.fX = x;
	}

	public void setY(int y){
		this.fY = y;
	}

	/**
	 * Offsets apply only to components outside a container; a component with a CONTAINER property
	 * keeps its current offset.
	 */
	public void setOffSetLeft( int left ){
		String container = component.getProperty(ComponentProperty.CONTAINER);
		if (container == null || container.isEmpty() || container.trim().isEmpty()) {
			this.left = left;
		}
	}

	public void setOffSetTop( int top ){
		String container = component.getProperty(ComponentProperty.CONTAINER);
		if (container == null || container.isEmpty() || container.trim().isEmpty()) {
			this.top = top;
		}
	}

	public void addOnClick( String jscript ) {
		onClick.add(jscript);
	}

	public void addOnKeyPress( String jscript ) {
		onKeyPress.add(jscript);
	}

	public void addOnChange( String jscript ) {
		onChange.add(jscript);
	}

	public List<String> getOnClick() {
		return onClick;
	}

	public List<String> getOnKeyPress() {
		return onKeyPress;
	}

	public List<String> getOnDblClick() {
		return onDblClick;
	}

	/**
	 * Returns the onChange list itself, through the alias set in the constructors.
	 */
	public List<String> getOnChange() {
		return onChangeIsolated;
	}

	/**
	 * True only in PERMISSION access, and only when the access configuration has restrictions for
	 * this form and component.
	 */
	public boolean hasRestrictions(){
		return htmli.getAccess() == AccessType.PERMISSION && sys.getAccess().hasComRestrictions(component.getForm().getCodeStr(), component.getCodeStr());
	}

	/**
	 * ANDs the caller's flag into tabable, so a caller can disable tabbing but cannot enable it.
	 */
	public final void designJsComponent(boolean tabable) throws Exception {
		this.tabable = this.tabable && tabable;
		designJsComponent();
	}

	/**
	 * Entry point for rendering. Any exception from designJs, including the DB-aware check below,
	 * is wrapped as an HTMLError carrying the component, element, form and exception, added to
	 * errors and logged, so rendering of other elements can go on.
	 */
	public final void designJsComponent() throws Exception {
		tini = System.currentTimeMillis();
		try {
			if (dBAware && !component.isDBAware()) {
				throw new WFRException(ExceptionMessage.ERROR_ASSOCIATE_COMPONENT_TO_SELECT_QUERY_FIELD);
			}

			designJs();
		} catch (Exception e) {
			HTMLError error = new HTMLError();
			error.COMPONENT = component;
			error.ELEMENT = this;
			error.FORM = component.getForm();
			error.EXCEPTION = e;
			errors.add(error);
			logger.error(htmli.getUser(),sys.getCode(),e);
		}
	}

	/**
	 * include sets include mode; post, cancel and error clear it and set cancelEdit. The remaining
	 * navigation and delete hooks do nothing in this class.
	 */
	public void include(boolean apply) throws Exception {
		this.includeMode = true;
	}

	public void post(boolean applyFields, boolean applyFile, int id, WFRForm form) throws Exception {
		this.includeMode = false;
		cancelEdit = true;
	}

	public void cancel() throws Exception {
		this.includeMode = false;
		cancelEdit = true;
	}

	public void error() throws Exception {
		this.includeMode = false;
		cancelEdit = true;
	}

	public void delete(boolean ignoreFK, Int lastUpdateId, WFRForm form) throws Exception {
	}

	public void endDelete() throws Exception {
	}

	public void end() throws Exception {

	}

	public void edit() throws Exception {

	}

	public void startModify() throws Exception {

	}

	public void next() throws Exception {

	}

	public void previous() throws Exception {

	}

	public void last() throws Exception {

	}

	public void first() throws Exception {

	}

	public void absolute(int absolute) throws Exception {

	}

	/**
	 * Re-emits the value through innerHTML; the base innerHTML ignores the wrapper and prints to
	 * out.
	 */
	public void refresh() throws Exception {
		WFRPrintWriter wfrPrintWriter = new WFRPrintWriter(out);
		this.innerHTML(wfrPrintWriter, "");
	}

	/**
	 * Emits client masking for single-field components only; multi-field components get no mask
	 * and no regular expression.
	 */
	private void designJsMask() throws Exception {
		if (!component.isMultipleField()){
			if (component.isDBAware() && !component.getHidden()
					&& component.getDataField().getDataType().getWebMask() != null && component.getDataField().getDataType().getWebMask().length() > 0) {
				out.println("d.c_" + component.getCode() + ".typeName = '" + component.getDataField().getDataType().getTypeName() + "';");
				out.println("d.c_" + component.getCode() + ".typeNumber = " + component.getDataField().getDataType().getSQLType() + ";");
				// A date data type, or a DATE SQL type property, uses textMask, plus a lower-cased
				// dateMask when the type has a date mask.
				if (isDate() || component.getSQLTypeProperty() == Types.DATE) {
					out.println("d.c_" + component.getCode() + ".textMask = '" + component.getDataField().getDataType().getWebMask() + "';");
					if (component.getDataField().getDataType().isDateMask() ) {
						out.println("d.c_" + component.getCode() + ".dateMask = '" + component.getDataField().getDataType().getDatePattern().toLowerCase() + "';");
					}
				} else {
					// mask type 1 is numeric
					if (component.getDataField().getDataType().getMaskType() == 1) {
						out.println("d.c_" + component.getCode() + ".numberMask = '" + component.getDataField().getDataType().getWebMask() + "';");
					} else {
						out.println("d.c_" + component.getCode() + ".textMask = '" + component.getDataField().getDataType().getWebMask() + "';");
					}
				}
			} else if (!component.getHidden()) {
				String mask = component.getProperty(ComponentProperty.MASCARA_JS);
				// Components without a usable web mask take their JS type and mask from
				// contentType, and a MASCARA_JS property overrides each default. Example:
				// CONTENT_TYPE_NUMBER with no mask prints typeName double, numberMask
				// #,###.########## and right alignment.
				switch (this.contentType) {
					case CONTENT_TYPE_NUMBER :
						if(mask == null || mask.length()==0) mask = "#,###.##########";
						out.println("d.c_" + component.getCode() + ".typeName = 'double';");
						out.println("d.c_" + component.getCode() + ".numberMask = '" + mask + "';");
						out.println("d.c_" + component.getCode() + ".align = 'right';");
						break;
					case CONTENT_TYPE_NUMBER_TWO_DECIMALS :
						if(mask == null || mask.length()==0) mask = "#.##";
						out.println("d.c_" + component.getCode() + ".typeName = 'double';");
						out.println("d.c_" + component.getCode() + ".numberMask = '" + mask + "';");
						out.println("d.c_" + component.getCode() + ".align = 'right';");
						break;
					case CONTENT_TYPE_DATE :
						if (mask == null || mask.length() == 0) mask = "##/##/####";
						out.println("d.c_" + component.getCode() + ".typeName = 'date';");
						out.println("d.c_" + component.getCode() + ".textMask = '" + mask + "';");
						break;
					case CONTENT_TYPE_UPPERCASE :
						if (mask == null || mask.length() == 0) mask = "U>";
						out.println("d.c_" + component.getCode() + ".typeName = 'string';");
						out.println("d.c_" + component.getCode() + ".textMask = '" + mask + "';");
						break;
					case CONTENT_TYPE_LOWERCASE :
						if (mask == null || mask.length() == 0) mask = "l>";
						out.println("d.c_" + component.getCode() + ".typeName = 'string';");
						out.println("d.c_" + component.getCode() + ".textMask = '" + mask + "';");
						break;
					default:
						// Free content emits a mask only when MASCARA_JS is set.
						if (mask != null && mask.length() > 0) {
							out.println("d.c_" + component.getCode() + ".typeName = 'string';");
							out.println("d.c_" + component.getCode() + ".textMask = '" + mask + "';");
						}
						break;
				}
			}

			// A component-level regular expression takes precedence over the data type's.
			String regularExpression = component.getProperty(ComponentProperty.REGULAR_EXPRESSION);
			if (regularExpression != null && regularExpression.length() > 0){
				out.println("d.c_" + component.getCode() + ".regularExpression = '" + Functions.stringToJs(regularExpression) +"';");
			}
			else {
				if (component.getDataField() != null && component.getDataField().getDataType() != null && component.getDataField().getDataType().getRegularExpression().length() > 0) {
					out.println("d.c_" + component.getCode() + ".regularExpression = '" + Functions.stringToJs(component.getDataField().getDataType().getRegularExpression()) +"';");
				}
			}
		 }
	}

	public void designJsObject() throws Exception {
		out.println(getDefaultScript());
	}

	/**
	 * Tabbing can only be turned off here, through the per-form list that isTabable checks; the
	 * design call receives the parent div expression and the final tabable flag.
	 */
	public void designJsInit(String div) throws Exception {
		if(tabable) {
			tabable = isTabable();
		}
		out.println("d.c_" + component.getCode() + ".design(" + div + ", " + tabable + ");");
	}

	/**
	 * Overload used when a hint is rendered: it updates tabable the same way but prints nothing in
	 * this class.
	 */
	public void designJsInit(String div, boolean hasHint) throws Exception {
		if(tabable) {
			tabable = isTabable();
		}
	}

	/**
	 * Looks up the form's list of non-tabable components in the HTMLInterface map, loading and
	 * storing it when it is absent or empty, so a form whose list is empty reloads it on every
	 * call. A component found in the list is not tabable, and membership depends on
	 * WFRTabableField.equals with only the code set; an IOException during loading is logged and
	 * leaves the result true.
	 */
	public Boolean isTabable() {
		boolean retorno = true;
		List<WFRTabableField> perms = null;
		perms = htmli.getTabableFieldMap().get(component.getForm().getCodeStr());

		try {
			if (perms == null || perms.isEmpty()) {
				perms = new ArrayList<WFRTabableField>();
				new WFRTabable(htmli).loadTabableFieldMap(perms, component.getForm().getCodeStr(), sys.getCode());
				htmli.getTabableFieldMap().put(component.getForm().getCodeStr(), perms);
			}

			WFRTabableField filter = new WFRTabableField();
			filter.setCodigo(component.getCodeStr());
			if (perms.contains(filter)) {
				retorno = false;
			}

		} catch (IOException e) {
			logger.error(htmli.getUser(),sys.getCode(), e.getMessage(), e);
		}
		return retorno;
	}

	public final void designJs() throws Exception {
		this.designJs(true);
	}

	/**
	 * True when the security settings remove invisible fields and the user's permission hides this
	 * one; designJs then prints nothing for the element.
	 */
	public boolean securityPermissionRemoveInvisibleFields(){
		return sys.getSecurityProperties().permissionRemoveInvisibleFields() && !accessVisible();
	}

	public final void designJs(boolean withDiv) throws Exception {
		this.designJs(withDiv, false);
	}

	/**
	 * Order matters: the constructor script from designJsObject must come first, because every
	 * later line sets a property on, or calls a method of, the object it creates. Elements limited
	 * to managers or root managers print nothing for other users.
	 */
	public final void designJs(boolean withDiv, boolean hasHint) throws Exception {
		if (component.onlyManager()) {
			if (!htmli.isManager()){
				return;
			}
		}
		if (component.onlyRootManager()) {
			if (!htmli.isRootManager()){
				return;
			}
		}
		if (securityPermissionRemoveInvisibleFields()) {
			return;
		}

		designJsObject();
		// The event lists are filled before they are printed; without this step only handlers
		// added through the addOnClick-style methods would be printed.
		processEvents();

		doJsEvent( "onclick", onClick);
		doJsEvent( "onkeypress", onKeyPress);
		doJsEvent( "ondblclick", onDblClick);
		doJsEvent( "onchange", onChange);
		doJsEvent( "onblur", onBlur);
		doJsEvent( "onfocus", onFocus);

		if (component.getDependence() && !this.isReadOnly()) {
			out.println("d.c_" + component.getCode() + ".dependent = true;");
		}

		if (component.isDBAware()) {
			if(!component.getHidden()) {
				// Hidden components, and fields holding an autoincrement placeholder, are not
				// marked required.
				if (component.isRequired() && !( this.getObjectValue() instanceof Criteria.AutoincValue)) {
					out.println("d.c_" + component.getCode() + ".required = true;");
				}
			}
		}

		if (this.isReadOnly()) {
			out.println("d.c_" + component.getCode() + ".readonly = true;");
		}

		if (!this.isVisible()) {
			out.println("d.c_" + component.getCode() + ".visible = false;");
		}
		if (!this.isEnabled()) {
			out.println("d.c_" + component.getCode() + ".enabled = false;");
		}

		if (this.isReport()) {
			out.println("d.c_" + component.getCode() + ".report = true;");
		}

		String labelPosition = component.getProperty(ComponentProperty.LABEL_POSITION).trim();
		if (labelPosition.length() > 0) {
			out.println("d.c_" + component.getCode() + ".labelPosition = '" + labelPosition + "';");
		}

		String field = "";

		// With formRemoveDBName the client sees the placeholder FIELD instead of the column names;
		// otherwise the names are joined with ";".
		if (component.isDBAware()) {
			if (sys.getSecurityProperties().formRemoveDBName()) {
				field = "FIELD";
			} else {
				for (String _field : component.getFields()) {
					if(field.length() > 0) {
						field = field.concat(";").concat(_field);
					}else {
						field = _field;
					}
				}
			}
			out.println("d.c_" + component.getCode() + ".field = '" + field + "';");

			if (!component.isMultipleField()){
				// The CPF and CNPJ flags come from the data type name or from the component
				// property; components that are not DB-aware use only the property.
				if (component.getDataField().getDataType().getType().compareToIgnoreCase("CPF") == 0 || component.getProperty(ComponentProperty.CPF).equalsIgnoreCase("true")) {
					out.println("d.c_" + component.getCode() + ".cpf = true;");
				}
				if (component.getDataField().getDataType().getType().compareToIgnoreCase("CNPJ")  == 0 || component.getProperty(ComponentProperty.CNPJ).equalsIgnoreCase("true")) {
					out.println("d.c_" + component.getCode() + ".cnpj = true;");
				}
			}
		} else {
			if (component.getProperty(ComponentProperty.CPF).equalsIgnoreCase("true")) {
				out.println("d.c_" + component.getCode() + ".cpf = true;");
			}
			if (component.getProperty(ComponentProperty.CNPJ).equalsIgnoreCase("true")) {
				out.println("d.c_" + component.getCode() + ".cnpj = true;");
			}
		}

		out.println("d.c_" + component.getCode() + ".id = '" + component.getName() + "';");
		// Line breaks are stripped from CSS values so that the single-quoted JS string stays on
		// one line.
		out.println("d.c_" + component.getCode() + ".styleCss = '" + component.getProperty(ComponentProperty.ESTILO_CSS).replaceAll("[\n\r]", "") + "';");
		out.println("d.c_" + component.getCode() + ".container = '" + component.getProperty(ComponentProperty.CONTAINER, "") + "';");
		if (!component.getProperty(ComponentProperty.NOME_CLASSE_CSS).isEmpty()) {
			out.println("d.c_" + component.getCode() + ".classCss = '" + component.getProperty(ComponentProperty.NOME_CLASSE_CSS).replaceAll("[\n\r]", "") + "';");
		}
		setDecoration();
		setFontDecoration();

		designJsMask();

		// In PERMISSION access the flag is printed, and it is always true in this branch.
		if (htmli.getAccess() == AccessType.PERMISSION) {
			out.println("d.c_" + component.getCode() + ".permissionMode = " + (htmli.getAccess()== AccessType.PERMISSION)+ ";");
		}
		if (this.hasRestrictions()) {
			out.println("d.c_" + component.getCode() + ".hasRestrictions = " + this.hasRestrictions()+ ";");
		}
		setZIndexJS();

		// Development access prints the milliseconds since tini, which is set in
		// designJsComponent, or at construction when designJs is called directly.
		if (htmli.getAccess() == AccessType.DEVELOPMENT){
			out.println("d.c_" + component.getCode() + ".loadComponentTime = " + (System.currentTimeMillis() - this.tini)+ ";");
		}

		// The design call comes after all property lines, and setHint and the initial value are
		// printed after it; the hint is translated before it is escaped.
		if (withDiv) {
			if (!hasHint) {
				designJsInit(this.getDiv());
			} else {
				designJsInit(this.getDiv(), hasHint);
			}
		}

		String hint = component.getProperty(ComponentProperty.DICA);

		if (hint != null && hint.length() > 0){
			hint = Functions.translate(hint, component.getForm(), sys.getApplicationResources());
			out.println("d.c_" + component.getCode() + ".setHint('" + Functions.stringToJs(hint,false) + "');");
		}

		// Only elements without a bound field take VALOR_INICIAL as their starting value.
		if (!component.isDBAware() && !component.getProperty(ComponentProperty.VALOR_INICIAL).isEmpty()) {
			out.println("d.c_" + component.getCode() + ".setValue(\"" + Functions.stringToJs(component.getProperty(ComponentProperty.VALOR_INICIAL))+"\", true);");
		}

		// Dependences are registered only when the element is rendered into a div.
		if (withDiv) {
			this.handleComponentDependence();
		}
	}

	public void handleComponentDependence() throws Exception {
		// HTMLSerie don't need this verification, cause the HTMLChart already did this
		if( this.getClass().isAssignableFrom(HTMLSerie.class)){
			return;
		}

		// Collects every SQL text whose parameters may reference other components: the creation
		// form's query for grids and detail panels, both queries for dual lists, one query per
		// series for charts, and the matching property for the other kinds. Each branch is taken
		// when the runtime class is the named class or a supertype of it, which is the direction
		// isAssignableFrom checks here.
		List<String> sqlTexts = new ArrayList<>();
		if( this.getClass().isAssignableFrom(HTMLGrid.class)){
			HTMLGrid grid = (HTMLGrid) this;
			HTMLForm creationForm = grid.getCreationForm();

			String sqlText = "";
			if(creationForm != null && creationForm.getWFRForm() != null && creationForm.getWFRForm().getSQL() != null) {
				sqlText = creationForm.getWFRForm().getSQL().trim();
			}
			sqlTexts.add(sqlText);
		} else if( this.getClass().isAssignableFrom(HTMLDetailPanel.class)){
			HTMLDetailPanel panel = (HTMLDetailPanel) this;
			HTMLForm creationForm = panel.getCreationForm();

			String sqlText = "";
			if(creationForm != null && creationForm.getWFRForm() != null && creationForm.getWFRForm().getSQL() != null) {
				sqlText = creationForm.getWFRForm().getSQL().trim();
			}
			sqlTexts.add(sqlText);
		}  else if( this.getClass().isAssignableFrom(HTMLDualList.class)){
			HTMLDualList list = (HTMLDualList) this;
			sqlTexts.add(list.getSQL(ComponentProperty.SQL_PRINCIPAL));
			sqlTexts.add(list.getSQL(ComponentProperty.SQL_SELECIONADOS));
		} else if(this.getClass().isAssignableFrom(HTMLChart.class)){
			for (HTMLSerie serie : ((HTMLChart) this).getSeries()) {
				WFRComponent component = serie.getComponent();
				sqlTexts.add(component.getProperty(ComponentProperty.SQL).trim());
			}
		} else if(this.getClass().isAssignableFrom(HTMLAccordion.class)){
			sqlTexts.add(component.getProperty(ComponentProperty.CONSULTASQL).trim());
		} else if(this.getClass().isAssignableFrom(HTMLCalendar.class)){
			sqlTexts.add(component.getProperty(ComponentProperty.CONSULTASQL).trim());
			sqlTexts.add(component.getProperty(ComponentProperty.CONSULTASQLATIVIDADE).trim());
		} else if(this.getClass().isAssignableFrom(HTMLImageGallery.class)){
			sqlTexts.add(component.getProperty(ComponentProperty.CONSULTASQL).trim());
		} else if(this.getClass().isAssignableFrom(HTMLChat.class)){
			sqlTexts.add(component.getProperty(ComponentProperty.USUARIOSSISTEMA).trim());
		} else {
			sqlTexts.add(component.getProperty(ComponentProperty.SQL).trim());
		}

		List<String> handledComponentNames = new ArrayList<>();
		String componentName = null;
		WFRComponent dependenceComponent;
		List<String> params;

		// For each SQL parameter that matches PreparedSQL.COMPONENT_PATTERN, the name comes from
		// the first non-null group, and each name found on the same form prints one
		// addComponentDependences(this code, other code) line. Names that do not resolve are not
		// recorded and are looked up again if they recur.
		for (String sqlText : sqlTexts) {
			params = WFRData.getParams(sqlText);
			if (params.size() > 0) {
				for (String param : params) {
					Matcher match = PreparedSQL.COMPONENT_PATTERN.matcher(param);
					if (match.find()) {
						componentName = getComponentName(match);
						if(handledComponentNames.contains(componentName)){
							continue;
						}

						dependenceComponent = component.getForm().getComponentByName(componentName);
						if (dependenceComponent != null) {
							handledComponentNames.add(componentName);
							out.println("addComponentDependences(" + component.getCode() + ", " + dependenceComponent.getCode() + ");");
						}
					}
				}
			}
		}

		// Second pass over the parameter properties of grids, detail panels, dual lists and tree
		// views, using group 1 of Criteria.COMPONENT_PATTERN; handledComponentNames is shared with
		// the SQL pass, so a component referenced in both places is registered once.
		List<String> conditions = new ArrayList<>();
		if( this.getClass().isAssignableFrom(HTMLGrid.class)){
			conditions.add(((HTMLGrid) this).getComponent().getProperty(ComponentProperty.PARAMETROS));
		} else if( this.getClass().isAssignableFrom(HTMLDetailPanel.class)){
			conditions.add(((HTMLDetailPanel) this).getComponent().getProperty(ComponentProperty.PARAMETROS));
		} else if( this.getClass().isAssignableFrom(HTMLDualList.class)){
			HTMLDualList list = (HTMLDualList) this;
			conditions.add(list.getComponent().getProperty(ComponentProperty.PARAMETROS_PRINCIPAL));
			conditions.add(list.getComponent().getProperty(ComponentProperty.PARAMETROS_SELECIONADOS));
		} else if( this.getClass().isAssignableFrom(HTMLTreeview.class)){
			HTMLTreeview treeview = (HTMLTreeview) this;
			conditions.add(treeview.getComponent().getProperty(ComponentProperty.PARAMETROS));
		}
		for (String criteria : conditions) {
			Matcher match = Criteria.COMPONENT_PATTERN.matcher(criteria);
			for (; match.find(); ) {
				componentName = match.group(1);
				if(handledComponentNames.contains(componentName)){
					continue;
				}

				dependenceComponent = component.getForm().getComponentByName(componentName);
				if (dependenceComponent != null) {
					handledComponentNames.add(componentName);
					out.println("addComponentDependences(" + component.getCode() + ", " + dependenceComponent.getCode() + ");");
				}
			}
		}
	}

	/**
	 * The pattern has alternative forms that put the name in one of four groups; this returns the
	 * first non-null group, or null when all four are null.
	 */
	private String getComponentName(Matcher match) {
		String componentName = match.group(1);
		if(componentName == null) {
			componentName = match.group(2);
			if(componentName == null) {
				componentName = match.group(3);
				if(componentName == null) {
					componentName = match.group(4);
				}
			}
		}
		return componentName;
	}

	/**
	 * With a font, prints one setDecoration call with the font name, size, the four style flags,
	 * the background colour and the font colour, using empty strings for missing values; without a
	 * font, only a non-empty background colour is printed, as bgColor.
	 */
	protected void setDecoration(){
		if (component.getFont() != null) {
			out.print("d.c_" + component.getCode() + ".setDecoration(");
			out.print("'" + (component.getFont().FONT.length() > 0 ? component.getFont().FONT : "") +"', ");
			out.print("'" +(component.getFont().SIZE.length() > 0 ? component.getFont().SIZE : "")+"', ");
			out.print(component.getFont().BOLD+", ");
			out.print(component.getFont().ITALIC+", ");
			out.print(component.getFont().UNDERLINE+", ");
			out.print(component.getFont().STRIKEOUT+", ");
			if (component.getColor() != null) {
				out.print("'" +(component.getColor().length() > 0 ?  component.getColor() : "")+"', ");
			} else {
				out.print("'', ");
			}
			out.print("'" + (component.getFont().COLOR.length() > 0 ? component.getFont().COLOR : "") + "'");
			out.println(");");
		}
		else {
			if (component.getColor() != null && component.getColor().length() > 0) {
				out.print("d.c_" + component.getCode() + ".bgColor = ");
				out.print("'"+component.getColor()+"'");
				out.println(";");
			}
		}
	}

	/**
	 * Builds CSS for the description font from FONTE_DESCRICAO, prints it as fontDescStyle and
	 * returns it; an empty property gives "" and prints nothing. Example: font Verdana with no
	 * size and bold gives font-family: Verdana; font-size: 12px; font-weight:
	 * bold;text-decoration: ; color: #747474;
	 */
	protected String setFontDecoration() {
		String fontDecoration = "";
		WFRAppearance.WFRFont font = null;
		if ( component.getProperty(ComponentProperty.FONTE_DESCRICAO).length() > 0 ) {
			font = new WFRAppearance.WFRFont(component.getProperty(ComponentProperty.FONTE_DESCRICAO));
		}

		if( font != null) {
			fontDecoration += font.FONT.length() > 0 ? ("font-family: " + font.FONT + ";") : "font-family: arial, sans-serif;";
			fontDecoration += font.SIZE.length() > 0 ? (" font-size: " + font.SIZE + ";") : " font-size: 12px;";

			if (font.BOLD)
				fontDecoration += " font-weight: bold;";

			if (font.ITALIC)
				fontDecoration += " font-style: italic;";

			String textDecoration = "";

			if (font.UNDERLINE)
				textDecoration += " underline ";

			if (font.STRIKEOUT)
				textDecoration += " line-through ";

			fontDecoration += "text-decoration: " + textDecoration +";";

			fontDecoration += font.COLOR.length() > 0 ? (" color: " + font.COLOR + ";") : " color: #747474;";
			out.println("d.c_" + component.getCode() + ".fontDescStyle = '" +fontDecoration+"';");
		}

		return fontDecoration;
	}

	/**
	 * Builds the same CSS as setFontDecoration but prints nothing.
	 */
	protected String getFontDecoration() {

		String fontDecoration = "";
		WFRAppearance.WFRFont font = null;
		if ( component.getProperty(ComponentProperty.FONTE_DESCRICAO).length() > 0 ) {
			font = new WFRAppearance.WFRFont(component.getProperty(ComponentProperty.FONTE_DESCRICAO));
		}

		if( font != null) {
			fontDecoration += font.FONT.length() > 0 ? ("font-family: " + font.FONT + ";") : "font-family: arial, sans-serif;";
			fontDecoration += font.SIZE.length() > 0 ? (" font-size: " + font.SIZE + ";") : " font-size: 12px;";

			if (font.BOLD)
				fontDecoration += " font-weight: bold;";

			if (font.ITALIC)
				fontDecoration += " font-style: italic;";

			String textDecoration = "";

			if (font.UNDERLINE)
				textDecoration += " underline ";

			if (font.STRIKEOUT)
				textDecoration += " line-through ";

			fontDecoration += "text-decoration: " + textDecoration +";";

			fontDecoration += font.COLOR.length() > 0 ? (" color: " + font.COLOR + ";") : " color: #747474;";
		}

		return fontDecoration;
	}

	public Integer getTabIndex() {
		return tabIndex;
	}

	public void setTabIndex(int tab) {
		this.tabIndex = new Integer(tab);
	}

	/**
	 * Orders elements by tab index only, and equal indexes compare as 0; for example, 1005 sorts
	 * before 3005.
	 */
	public int compareTo(HTMLElement other ) {
		return this.tabIndex.compareTo(other.getTabIndex());
	}

	/**
	 * In PERMISSION access, or when no permission was loaded, the element counts as visible;
	 * accessEnabled and accessReadOnly below follow the same pattern, with defaults of true and
	 * false.
	 */
	public boolean accessVisible(){
		boolean visible = true;
		if (htmli.getAccess() != AccessType.PERMISSION) {
			if (perm != null) {
				visible = perm.getVisible();
			}
		}
		return visible;
	}

	public boolean accessEnabled(){
		boolean enabled = true;
		if (htmli.getAccess() != AccessType.PERMISSION){
			if (perm != null) {
				enabled = perm.getEnabled();
			}
		}
		return enabled;
	}

	public boolean accessReadOnly(){
		boolean readOnly = false;
		if (htmli.getAccess() != AccessType.PERMISSION){
			if (perm != null){
				readOnly = perm.getReadOnly();
			}
		}
		return readOnly;
	}

	/**
	 * Lookups report their CAMPO_LISTA property; other components report their field names joined
	 * with ";", or "" when they have none.
	 */
	public String getField() {
		if (component.getType() == LOOKUP) {
			return component.getProperty(ComponentProperty.CAMPO_LISTA);
		}

		String field = "";
		for (String _field : component.getFields()) {
			if(field.length() > 0) {
				field = field.concat(";").concat(_field);
			}else {
				field = _field;
			}
		}
		return field;
	}

	@Override
	public String getGridField() {
		return component.getName();
	}

	@Override
	public void setGridShow(boolean show) {
		this.gridshow = show;
	}

	@Override
	public boolean getGridShow() {
		return this.gridshow;
	}

	@Override
	public String getDescription() {
		return component.getDescription();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return this;
	}

	/**
	 * This version pushes the masked, JS-escaped show value to the client object of DB-aware
	 * components; printWriter and formatedValue are not used here.
	 */
	public void innerHTML(WFRPrintWriter printWriter, String formatedValue) throws Exception {
		if (component.isDBAware()){
			out.println("d.c_" + component.getCode() + ".setValue('" + getJsShowValue() + "');");
		}
	}

	/**
	 * Builds the client constructor call from the runtime class's simple name, so each subclass
	 * needs a JS constructor of the same name. The arguments are the quoted system code, form
	 * code, component code, then x, y, width and height, then the escaped description and show
	 * value; the geometry becomes null whenever ESTILO_CSS contains anything besides whitespace.
	 */
	protected String getDefaultScript(){
		StringBuilder str = new StringBuilder();
		str.append("d.c_").append(component.getCode()).append(" = new ").append(this.getClass().getSimpleName()).append("('");
		str.append(component.getForm().getSystem().getCode()).append("', ");
		str.append(component.getForm().getCode()).append(", ");
		str.append(component.getCode()).append(", ");
		if(component.getProperty(ComponentProperty.ESTILO_CSS).replaceAll("\\s+","").isEmpty()){
			str.append(this.getX()).append(", ");
			str.append(this.getY()).append(", ");
			str.append(this.getWidth()).append(", ");
			str.append(this.getHeight()).append(", '");
		}else{
			str.append("null").append(", ");
			str.append("null").append(", ");
			str.append("null").append(", ");
			str.append("null").append(", '");
		}
		str.append(Functions.stringToJs(component.getDescription())).append("', '");
		str.append(this.getJsShowValue()).append("'");
		str.append(");");

		return str.toString();
	}

	public void setZIndex(int zindex){
		this.fzIndex = zindex;
	}

	/**
	 * An explicit setZIndex wins; otherwise ORDEM is parsed as an integer, which throws on
	 * non-numeric text, and an empty or missing ORDEM gives 0.
	 */
	public int getZIndex() {
		if (this.fzIndex != -1) {
			return this.fzIndex;
		}

		String order = component.getProperty(ComponentProperty.ORDEM);
		if (order != null && !order.equals("")) {
			return Integer.parseInt(order);
		}
		return 0;
	}

	/**
	 * Prints a zindex line only when an override is set or ORDEM is present, and prints ORDEM as
	 * its raw text.
	 */
	protected void setZIndexJS() {
		if (this.fzIndex == -1) {
			String order = component.getProperty(ComponentProperty.ORDEM);
			if (order != null && !order.equals("")) {
				out.println("d.c_" + component.getCode() + ".zindex = " + order + ";");
			}
		} else {
			out.println("d.c_" + component.getCode() + ".zindex = " + this.fzIndex + ";");
		}
	}

	/**
	 * The factory creates a hidden element that shares this element's interface, data, component,
	 * system, row and writer; getGridCommand renders these elements to carry values for rule
	 * actions.
	 */
	public HTMLHidden getHiddenElement() throws Exception {
		return HTMLElementFactory.getHiddenInstance(htmli, data, component, sys, rs, out);
	}

	public int getGridWidth() {
		return grid_width;
	}

	public void setGridWidth( int width ) {
		this.grid_width = width;
	}

	/**
	 * Builds a multi-line message from the form's description and code, the component's
	 * description and code, and msg; showError always throws it as a plain Exception.
	 */
	protected String formatError(String msg) {
		return Functions.formatMessage("ERRO\nFormulário: {0} - {1}\nComponente: {2} - {3}\nMensagem: {4}",
				component.getForm().getDescription(), component.getForm().getCodeStr(), component.getDescription(), component.getCodeStr(), msg);
	}

	protected void showError(String msg) throws Exception {
		throw new Exception(this.formatError(msg));
	}

	protected void setDiv(String div) throws Exception {
		this.div = div;
	}

	/**
	 * A CONTAINER property replaces the div expression with a lookup of that container id.
	 */
	protected String getDiv(){
		String container = component.getProperty(ComponentProperty.CONTAINER, "");
		if( container.equals("") ){
			return div;
		}
		return "d.getElementById('"+container+"')";
	}

	public boolean isReport() {
		return report;
	}

	public void setReport(boolean report) {
		this.report = report;
	}

	public boolean isDBAware() {
		return component.isDBAware();
	}

	/**
	 * Example output: {enabled: true, readonly: false, hint: 'Name'}, where the hint has been
	 * translated and then JS-escaped.
	 */
	protected String getGridJSONProperties() {
		String hint = component.getProperty(ComponentProperty.DICA);

		if (hint != null && hint.length() > 0) {
			hint = Functions.translate(hint, component.getForm(), sys.getApplicationResources());
		}

		StringBuilder jsonProperties = new StringBuilder();
		jsonProperties.append("{");
		jsonProperties.append("enabled: ").append(this.isEnabled());
		jsonProperties.append(", ");
		jsonProperties.append("readonly: ").append(this.isReadOnly());
		jsonProperties.append(", ");
		jsonProperties.append("hint: '").append(Functions.stringToJs(hint)).append("'");
		jsonProperties.append("}");

		return jsonProperties.toString();
	}

	protected int getContentType() {
		return this.contentType;
	}

	public String getGridClickCommand(HTMLElement grid, int row, int column) throws Exception {
		return getGridClickCommand(grid, row, column, true);
	}

	public String getGridClickCommand(HTMLElement grid, int row, int column, boolean jsEscape) throws Exception {
		return getGridCommand(grid, this.onClick, row, column, jsEscape, true);
	}

	public String getGridChangeCommand(HTMLElement grid, int row, int column) throws Exception {
		return getGridChangeCommand(grid, row, column, true);
	}

	public String getGridChangeCommand(HTMLElement grid, int row, int column, boolean jsEscape) throws Exception {
		return getGridCommand(grid, this.onChange, row, column, jsEscape, true);
	}

	/**
	 * Disabled or read-only elements get "". Otherwise the command starts by resetting arguments
	 * and then appends the event code, unless getJsEvent returned "null" for an empty list.
	 */
	public String getGridCommand(HTMLElement grid, List<String> onEvent, int row, int column, boolean jsEscape, boolean includeEvent) throws Exception {
		if (!this.isReadOnly() && this.isEnabled()) {
			String event = "";
			if(includeEvent) {
				event = this.getJsEvent(onEvent);
			}

			StringBuffer command = new StringBuffer();
			command.append("arguments = [];");
			if (event != null && !event.equals("null")) {
				// With a rule action, grid must be an HTMLGrid. Each allowed element of its
				// creation form is rendered as a hidden element into a separate writer, and that
				// text, with newlines turned into spaces, is inlined; non-DB-aware selected
				// elements copy the grid cell at this row and at the column of their position in
				// the selected list. After the event, each of those elements is freed.
				if (hasRuleAction()) {
					HTMLGrid rule = (HTMLGrid) grid;
					List<HTMLElement> elements = rule.getCreationForm().getElements();
					List<HTMLElement> selectedElements = rule.getSelectedElements();

					for (HTMLElement element : elements) {
						if (HTMLGrid.isCommandAllowed(element)) {
							HTMLElement hiddenElement = element.getHiddenElement();

							WFRPrintWriter sw = new WFRPrintWriter(out, false);
							hiddenElement.setPrintWriter(sw);
							hiddenElement.designJsComponent();

							command.append(sw.getSaida().trim().replaceAll("\\n"," ")+" ");
							if (!element.isDBAware() && selectedElements.contains(element)) {
								command.append("d.c_" + element.getComponent().getCode() + ".setValue(d.c_"+ grid.getComponent().getCode() + ".getCellData(" + row + ", " + selectedElements.indexOf(element) + ")); ");
							}
						}
					}

					command.append(event + " ");

					for (HTMLElement element : elements) {
						if (HTMLGrid.isCommandAllowed(element)) {
							command.append("d.c_" + element.getComponent().getCode() + ".free(); ");
						}
					}
				} else {
					command.append(event);
				}
			}
			// Every backslash-quote pair is removed from the command before the optional
			// JavaScript escaping.
			return jsEscape ? Functions.stringToJs(command.toString().replaceAll("\\\\\"", "")) : command.toString().replaceAll("\\\\\"", "") ;
		}
		return "";
	}
}
