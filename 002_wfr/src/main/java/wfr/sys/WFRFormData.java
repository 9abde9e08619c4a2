package wfr.sys;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.WFRResultSet;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.util.Functions;

/**
 * The field values of a form row being posted (or read by a rule), in the order they were added.
 * The items that are changed and not auto-increment are the SQL parameters of the insert / update
 * built from them. Rules and before-triggers of the form run on these values.
 */
public class WFRFormData {

	/** A rule input like FIELD={COMPONENT}: the value of a component that is not bound to a field. */
	public static final Pattern FIELD_NO_DBAWARE_PATTERN = Pattern.compile("^.+=\\{(.+)\\}$");
	/** A rule input like FIELD='text': a literal. */
	public static final Pattern LITERAL_PATTERN = Pattern.compile("^.+='(.*)'$");
	private static final Pattern FIELD_PATTERN = Pattern.compile("^.+=(.*)$");

	public static class FormFieldItem {
		public String field;
		public Object value;
		public WFRComponent component;
		public boolean autoinc;
		public boolean changed;
	}

	private List<FormFieldItem> items = new ArrayList<FormFieldItem>();
	private WFRResultSet rs;
	private HttpServletRequest request;
	private WFRForm form;
	private WFRData data;
	private PrintWriter out;
	private String SQL;
	private boolean developmentMode = false;
	private boolean cached = false;

	public WFRFormData() {
	}

	public WFRFormData(WFRResultSet rs, HttpServletRequest request, WFRForm form, WFRData data, PrintWriter out) {
		this.rs = rs;
		this.request = request;
		this.form = form;
		this.data = data;
		this.out = out;
	}

	private FormFieldItem item(String field) {
		for (FormFieldItem item : items)
			if (item.field.equalsIgnoreCase(field))
				return item;
		return null;
	}

	public boolean contains(String field) {
		return item(field) != null;
	}

	public FormFieldItem add(String field, Object value, WFRComponent component) throws SQLException {
		return add(field, value, component, false);
	}

	/**
	 * On an update a value counts as changed only when it differs from the current row; otherwise
	 * it always does. Values that stand for an auto-increment key are never SQL parameters.
	 */
	public FormFieldItem add(String field, Object value, WFRComponent component, boolean isUpdate) throws SQLException {
		FormFieldItem item = new FormFieldItem();
		item.field = field;
		item.value = value;
		item.component = component;
		item.autoinc = value instanceof Criteria.AutoincValue;
		item.changed = !isUpdate || rs == null || !Functions.objectEquals(value, rs.getObject(field));
		items.add(item);
		return item;
	}

	public void changeValue(String field, Object value) {
		changeValue(field, value, true);
	}

	public void changeValue(String field, Object value, boolean changed) {
		FormFieldItem item = item(field);
		if (item != null) {
			item.value = value;
			item.autoinc = value instanceof Criteria.AutoincValue;
			item.changed |= changed;
		}
	}

	public List<FormFieldItem> getItems() {
		return items;
	}

	/** The value of the first of the fields that is present, else of that column of the row. */
	public Object getValue(String[] fields) throws SQLException {
		for (String field : fields) {
			FormFieldItem item = item(field);
			if (item != null)
				return item.value;
		}
		return rs != null && fields.length > 0 ? rs.getObject(fields[0]) : null;
	}

	public FormFieldItem getAutoincField() {
		for (FormFieldItem item : items)
			if (item.autoinc)
				return item;
		return null;
	}

	/** The SQL parameter values: the changed items that are not auto-increment, in order. */
	public List<Object> getValues() {
		List<Object> values = new ArrayList<Object>();
		for (FormFieldItem item : items)
			if (item.changed && !item.autoinc)
				values.add(item.value);
		return values;
	}

	public void setParams(PreparedStatement ps, StringBuffer log) throws SQLException {
		Functions.setParams(ps, getValues(), log);
	}

	public String getInsertSQL() throws Exception {
		return data.getInsertSQL(form, rs, this);
	}

	public String getSQL() {
		return SQL;
	}

	public void setSQL(String SQL) {
		this.SQL = SQL;
	}

	public WFRResultSet getResultSet() {
		return rs;
	}

	public WFRForm getForm() {
		return form;
	}

	public void setDevelopmentMode(boolean developmentMode) {
		this.developmentMode = developmentMode;
	}

	/** A cached insert runs its trigger and rules when it is written, not when it is cached. */
	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public void setPrintWriter(PrintWriter out) {
		this.out = out;
	}

	/** Writes the values into the current row; fields that are not columns of it are left out. */
	public void updateResultSet() {
		updateResultSet(false);
	}

	/** Writes the changed values into the current row and returns the components they belong to. */
	public List<WFRComponent> updateResultSetWithChanged(WFRData data) {
		return updateResultSet(true);
	}

	private List<WFRComponent> updateResultSet(boolean onlyChanged) {
		List<WFRComponent> components = new ArrayList<WFRComponent>();
		if (rs != null)
			for (FormFieldItem item : items)
				if (!onlyChanged || item.changed)
					try {
						rs.updateObject(item.field, item.value);
						if (item.component != null && !components.contains(item.component))
							components.add(item.component);
					} catch (SQLException e) {
						/* not a column of the row */
					}
		return components;
	}

	public void fill() throws SQLException {
		fill(rs, false, true);
	}

	public void fill(WFRResultSet rs) throws SQLException {
		this.rs = rs;
		fill();
	}

	/**
	 * Adds the columns of the current row of source that are not present yet, marked changed or
	 * not; with onlyComponents only the columns a component of the form is bound to.
	 */
	public void fill(ResultSet source, boolean changed, boolean onlyComponents) throws SQLException {
		if (source == null)
			return;
		ResultSetMetaData md = source.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String field = md.getColumnName(i);
			List<WFRComponent> components = form == null ? new ArrayList<WFRComponent>() : form.getComponentsByField2(field);
			if (!contains(field) && (!onlyComponents || components.size() > 0))
				add(field, source.getObject(i), components.size() > 0 ? components.get(0) : null, false).changed = changed;
		}
	}

	public boolean executeTrigger(String suffix) throws Exception {
		return executeTrigger(suffix, true);
	}

	/**
	 * Runs the stored procedure named table + suffix (e.g. _BEFORE_INS) when it exists; false means
	 * the procedure cancelled the post. Skipped (true) while cached unless replaying (now false).
	 */
	public boolean executeTrigger(String suffix, boolean now) throws Exception {
		if (now && cached)
			return true;
		return data.execTriggerBefore(form, this, form.getTable() + suffix, true);
	}

	public Variant executeRule(String event) throws Exception {
		return executeRule(event, true);
	}

	/**
	 * Runs the rule of the form's first action for event (action code 12), with the inputs read
	 * from these values; null when there is none, it is a JavaScript rule, or the data is cached
	 * and this is not the replay (now false).
	 */
	public Variant executeRule(String event, boolean now) throws Exception {
		List<WFRAction> actions = form == null ? null : form.getActions(event);
		if ((now && cached) || actions == null || actions.isEmpty() || actions.get(0).getCode() != 12)
			return null;
		WFRAction action = actions.get(0);
		WFRSystem sys = form.getSystem();
		String name = action.getParam("Nome");
		if (sys.getJSManager().isJSRule(name))
			return null;
		WFRRule rule = sys.getRuleManager().getRuleClass(name, new WFRRuleClient(sys, data, out, request), data.connection(), this, developmentMode);
		Variant[] params = new Variant[rule.getInputNames().length];
		List<?> inputs = Functions.stringToList(action.getParam("Entrada"), ";");
		for (int j = 0; j < params.length; j++) {
			params[j] = Variant.VARIANT_NULL;
			if (j >= inputs.size())
				continue;
			String input = inputs.get(j).toString();
			Matcher m = LITERAL_PATTERN.matcher(input);
			if (m.find()) {
				params[j] = VariantPool.get(m.group(1));
				continue;
			}
			Object value = null;
			m = FIELD_NO_DBAWARE_PATTERN.matcher(input);
			if (m.find()) {
				value = contains(m.group(1)) ? getValue(new String[] { m.group(1) }) : null;
				WFRComponent component = form.getComponentByName(m.group(1));
				if (value == null && component != null && request != null)
					value = request.getParameter("WFRInput" + component.getCode());
			} else if ((m = FIELD_PATTERN.matcher(input)).find())
				value = getValue(new String[] { m.group(1) });
			if (value instanceof Data)
				params[j] = new Variant(value);
			else if (value != null)
				params[j] = new Variant(rule.getMetaData().get(j), value.toString());
		}
		return rule.execute(params);
	}
}
