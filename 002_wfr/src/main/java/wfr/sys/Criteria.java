/*
 * Holds field-to-value conditions plus a join mode. They are built from a link text or from
 * primary-key metadata, then resolved against a result set, request or form. parseLink splits the
 * text into items and types each value by its suffix. parseValues then replaces string values that
 * name a column or component with the actual value, and wraps a null auto-increment column in
 * AutoincValue so it can be read later. getKeys and size hide null items in the ignore-null mode.
 * toString serializes the items, and compareTo and equals compare that text. updateFieldsType
 * converts values to the types of matching form fields.
 */
package wfr.sys;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.util.Functions;

public class Criteria implements Comparable<Criteria>, Serializable {

	private static final long serialVersionUID = -6519269293656705280L;

	public static final int JOIN_TYPE_AND = 1;

	public static final int JOIN_TYPE_OR = 2;

	public static final int JOIN_TYPE_IGNORE_NULL = 3;

	/**
	 * Shared empty instance; changing it would affect every user of it.
	 */
	public static final Criteria BLANK_CRITERIA = new Criteria();
	
	public static final Pattern COMPONENT_PATTERN = Pattern.compile(a.a(""));
	
	/**
	 * Pairs a value with a search type from the WFRData constants. toString appends a type marker
	 * to numbers, booleans and dates, which parseLink reads back to restore the type.
	 */
	public class CriteriaItem implements Serializable {
		public CriteriaItem(Object objValue, int intType) {
			value = objValue;
			type = intType;
		}

		public Object value;

		public int type;

		public boolean isNull() {
			return value == null;
		}

		@Override
		public String toString() {
			SimpleDateFormat sdf;

			// Timestamp is tested before Date because a Timestamp is also a Date.
			if (value == null)
				return "";
			else if (Functions.isLong(value))
				return value.toString() + a.a("");
			else if (Functions.isDouble(value))
				return value.toString() + a.a("");
			else if (Functions.isBoolean(value))
				return value.toString() + a.a("");
			else if (isTimestamp(value)) {
				sdf = new SimpleDateFormat("");
				return sdf.format(value) + a.a("");
			} else if(isDate(value)) {
				sdf = new SimpleDateFormat("");
				return sdf.format(value) + a.a("");
			} else
				return value.toString();
		}
	}

	/**
	 * Keeps the result set and column name so the column's value can be read from the row at a
	 * later point instead of now.
	 */
	public class AutoincValue {
		private ResultSet rs;

		private String field;

		public AutoincValue(String strField, ResultSet rsResult) {
			field = strField;
			rs = rsResult;
		}

		public Object getObject() throws SQLException {
			return rs.getObject(field);
		}

		@Override
		public String toString() {
			return a.a("") + field + "" + rs;
		}
	}

	/**
	 * Keys are field names. A HashMap keeps no fixed order, so the order of items in toString
	 * follows the map.
	 */
	private HashMap<String, CriteriaItem> criteria = new HashMap<String, CriteriaItem>();

	/**
	 * AND unless the link text starts with a mode prefix.
	 */
	private int joinType = JOIN_TYPE_AND;

	private boolean emptyData = false;

	public Criteria(String linkText, ResultSet rs) throws Exception {
		parseLink(linkText);
		parseValues(rs);
	}

	public Criteria(String linkText, ResultSet rs, WFRData data, HttpServletRequest request) throws Exception {
		this(linkText, rs, data, request, true);
	}

	/**
	 * Recognizes one of three prefixes, sets the join type and strips the prefix (4, 5 or 13
	 * characters). A link with no prefix is returned unchanged and keeps the current mode.
	 */
	private String extractJoinType(String link) {
		if (link.startsWith(a.a(""), 0)) {
			joinType = JOIN_TYPE_OR;
			return link.substring(4);
		} else if (link.startsWith(a.a(""), 0)) {
			joinType = JOIN_TYPE_AND;
			return link.substring(5);
		} else if (link.startsWith(a.a(""), 0)) {
			joinType = JOIN_TYPE_IGNORE_NULL;
			return link.substring(13);
		} else
			return link;
	}

	public Criteria(String linkText, ResultSet rs, WFRData data, HttpServletRequest request, boolean blnUserInput) throws Exception {
		parseLink(linkText);
		parseValues(rs, data, request, blnUserInput);
	}

	/**
	 * Collects only keys whose value is non-null; used by the ignore-null mode.
	 */
	private List<String> getKeyList() {
		List<String> ls = new ArrayList<String>();
		Iterator<?> it = criteria.keySet().iterator();
		Object object;
		while (it.hasNext()) {
			object = it.next();
			if (criteria.get(object).isNull() == false) {
				ls.add(object.toString());
			}
		}
		return ls;
	}

	public void parseValues(ResultSet rs, WFRData data, HttpServletRequest request) throws Exception {
		parseValues(rs, data, request, true);
	}

	public Criteria(String linkText) throws Exception {
		parseLink(linkText);
	}

	/**
	 * Each primary-key column yields a case-insensitive equality item. It is keyed by the real
	 * field name and takes its value from the row column named by getField.
	 */
	public Criteria(List<WFRMetaData> lsPk, ResultSet rs) throws Exception {
		for (final WFRMetaData metaData : lsPk) {
			criteria.put(metaData.getRealField(), new CriteriaItem(rs.getObject(metaData.getField()), WFRData.SEARCH_TYPE_EQUAL_CASE_INSENSITIVE));
		}
	}

	private boolean isTimestamp(Object obj) {
		return obj instanceof Timestamp;
	}

	private boolean isDate(Object obj) {
		return obj instanceof Date || obj instanceof java.sql.Date;
	}

	
	public CriteriaItem getItem(String strKey) {
		return criteria.get(strKey);
	}
	
	public Criteria() {
	}

	public void addItem(String fieldName, Object objValue, int dataType) {
		criteria.put(fieldName, new CriteriaItem(objValue, dataType));
	}

	public boolean hasValue(Object objValue) throws Exception {
		CriteriaItem item;
		Iterator<?> iter;

		// A null argument never matches, even when an item holds null.
		if (objValue == null) {
			return false;
		}
		iter = criteria.keySet().iterator();
		while (iter.hasNext()) {
			item = getItem((String) iter.next());
			if (item.value != null && item.value.equals(objValue))
				return true;
		}
		return false;
	}

	public void addItem(String fieldName, Object objValue) {
		criteria.put(fieldName, new CriteriaItem(objValue, WFRData.SEARCH_TYPE_EQUAL_NUMERIC));
	}

	public void parseValues(ResultSet rs, WFRData data, HttpServletRequest request, boolean blnUserInput) throws Exception {
		Iterator<String> it = criteria.keySet().iterator();
		CriteriaItem param;
		String strValue;
		Matcher matcher;
		String strFieldName;
		WFRForm form;
		WFRComponent comp;

		while (it.hasNext()) {
			param = getItem(it.next());
			// Only String values are treated as references to resolve; values already typed by
			// parseLink stay as they are.
			if (param.value != null && param.value instanceof String) {
				try {
					strValue = param.value.toString();

					matcher = COMPONENT_PATTERN.matcher(strValue);

					// Including components
					if (matcher.find() && data != null && request != null) {
						strFieldName = matcher.group(1);

						if ((form = data.getSystem().getForm(request.getParameter(a.a("")),
							data.connection())) != null) {
							if ((comp = form.getComponentByName(strFieldName)) != null) {
								// Uses the request value when the input counts as user input or
								// the request carries the component's parameter. Otherwise the
								// value is a text built from the component name and the form GUID.
								if (blnUserInput || request.getParameterMap().containsKey(a.a("") + comp.getCode())) {
									param.value = request.getParameter(a.a("") + comp.getCode());
								} else {	
									param.value = a.a("") + comp.getName() + a.a("") + form.getGuid() + a.a("");
								}
								// Empty request text counts as no value.
								if (param.value != null && param.value.toString().length() == 0) {
									param.value = null;
								}
							}
						}
					} else {
						param.value = rs.getObject(strValue);
					}
					// A null auto-increment value is read later from the result set
					if (param.value == null && rs.getMetaData().isAutoIncrement(rs.findColumn(strValue))) {
						param.value = new AutoincValue(strValue, rs);
					}
				} catch (Exception e) {
					param.value = null;
				}
			}
		}
	}

	public void parseValues(ResultSet rs) throws Exception {
		Iterator<String> it = criteria.keySet().iterator();
		CriteriaItem param;
		String strValue;
		while (it.hasNext()) {
			param = getItem(it.next());
			if (param.value != null && param.value instanceof String) {
				strValue = param.value.toString();
				try {
					param.value = rs.getObject(strValue);

					// A null auto-increment value is read later from the result set
					if (param.value == null && rs.getMetaData().isAutoIncrement(rs.findColumn(strValue))) {
						param.value = new AutoincValue(strValue, rs);
					}
				} catch (Exception e) {
					// When the column cannot be read, the reference text stays as a literal value.
					param.value = strValue;
				}
			}
		}
	}

	public String getJoinType() {
		// The ignore-null mode still joins with AND; it differs only in skipping null items.
		switch (joinType) {
			case JOIN_TYPE_AND:
				return "AND";
			case JOIN_TYPE_OR:
				return a.a("");
			case JOIN_TYPE_IGNORE_NULL:
				return "AND";
			default:
				return "AND";
		}
	}

	public String getJoinTypeFlag() {
		switch (joinType) {
			case JOIN_TYPE_AND:
				return a.a("");
			case JOIN_TYPE_OR:
				return a.a("");
			case JOIN_TYPE_IGNORE_NULL:
				return a.a("");
			default:
				return a.a("");
		}
	}

	/**
	 * Ordering follows the serialized text, which includes the join flag and the items in map
	 * order.
	 */
	public int compareTo(Criteria criteria) {
		return toString().compareTo(criteria.toString());
	}

	public boolean equals(Criteria criteria) {
		return toString().equals(criteria.toString());
	}

	private void parseLink(String link) throws Exception {
		int totalParams;
		List<String> ls;

		link = extractJoinType(link);
		// Semicolons and newlines both separate items.
		link = link.replace(';', '\n');
		ls = Functions.stringToList(link, "\n");
		totalParams = 0;

		String strItem;
		String strField;
		String strValue;
		Object objValue;
		int intPos;
		for (int i = totalParams; i < ls.size(); i++) {
			strItem = ls.get(i);
			strField = "";
			strValue = "";

			// Splits at the first separator: the text before it is the field and the rest is the
			// value. An item without a separator has an empty value.
			if ((intPos = strItem.indexOf("")) != -1) {
				strField = strItem.substring(0, intPos);
				strValue = strItem.substring(intPos + 1);
			} else {
				strField = strItem;
			}
			
			// Items with an empty field name are dropped.
			if (strField.length() > 0) {
				objValue = strValue;
				// An empty value becomes null. Otherwise a trailing marker selects Long, Double,
				// Boolean, SQL date or Timestamp once the marker is removed. Text with no marker
				// stays a String for parseValues to resolve.
				if (strValue.equals("")) {
					objValue = null;
				} else if (strValue.endsWith(a.a(""))) {
					strValue = strValue.replaceAll(a.a(""), "");
					objValue = Long.valueOf(strValue);
				} else if (strValue.endsWith(a.a(""))) {
					strValue = strValue.replaceAll(a.a(""), "");
					objValue = Double.valueOf(strValue);
				} else if (strValue.endsWith(a.a(""))) {
					strValue = strValue.replaceAll(a.a(""), "");
					objValue = Boolean.valueOf(strValue);
				} else if (strValue.endsWith(a.a(""))) {
					strValue = strValue.replaceAll(a.a(""), "");
					objValue = new java.sql.Date(Functions.toDate(strValue).getTime());
				} else if (strValue.endsWith(a.a(""))) {
					strValue = strValue.replaceAll(a.a(""), "");
					objValue = new Timestamp(Functions.toDate(strValue).getTime());
				}
				// A repeated field replaces its earlier item.
				criteria.put(strField, new CriteriaItem(objValue, WFRData.SEARCH_TYPE_EQUAL_CASE_SENSITIVE));
			}
		}
	}

	@Override
	public String toString() {
		Iterator<String> it = null;
		StringBuffer sbLink;
		String strField;

		sbLink = new StringBuffer();
		it = getKeys();

		// Modes other than AND get a flag prefix so that parseLink can restore the mode.
		if (joinType != JOIN_TYPE_AND) {
			sbLink.insert(0, getJoinTypeFlag() + a.a(""));
		}

		// Items are separated by ';' as parseLink expects. Each value is written through
		// CriteriaItem.toString, so typed values keep their marker.
		while (it.hasNext()) {
			strField = it.next();
			sbLink.append(strField + "" + criteria.get(strField));
			if (it.hasNext())
				sbLink.append(';');
		}

		return sbLink.toString();
	}

	public boolean isEmptyData() {
		return emptyData;
	}

	public void setEmptyData(boolean emptyData) {
		this.emptyData = emptyData;
	}

	public Iterator<String> getKeys() {
		// The ignore-null mode iterates a fresh list of non-null keys instead of the live key set.
		return (joinType == JOIN_TYPE_IGNORE_NULL) ? getKeyList().iterator() : criteria.keySet().iterator();
	}

	public int size() {
		return (joinType == JOIN_TYPE_IGNORE_NULL) ? getKeyList().size() : criteria.size();
	}

	public void updateFieldsType(WFRForm form) throws Exception {
		Iterator<String> it = getKeys();

		int index;
		CriteriaItem item;
		String strKey;
		String strRealField;
		List<WFRComponent> lsComponents;
		WFRComponent component;
		String strDBType;
		WFRMetaData metaData;

		while (it.hasNext()) {
			strKey = it.next();
			// Only keys that contain the separator are typed. The part after the last separator is
			// looked up as a form field.
			if ((index = strKey.lastIndexOf(a.a(""))) > -1) {
				strRealField = strKey.substring(index + 1);

				// Only the first component for the field, and its first metadata entry, decide the
				// type.
				if (!(lsComponents = form.getComponentsByField(strRealField)).isEmpty()) {
					if ((component = lsComponents.get(0)) != null) {
						if (component.getMetaDatas() != null && component.getMetaDatas().length > 0) {
							metaData = component.getMetaDatas()[0];
							if (metaData != null) {
								if ((strDBType = metaData.getDataTypeAsString()).length() > 0) {
									item = getItem(strKey);
									
									if (item.value != null && item.value instanceof String) {
										// Component references get the database type inserted into
										// their text; plain text is converted by the field's data
										// type.
										if (COMPONENT_PATTERN.matcher(item.value.toString()).find()) {
											item.value = item.value.toString().replace(a.a(""), a.a("") + strDBType + a.a(""));
										} else if (metaData.getDataField() != null && metaData.getDataField().getDataType() != null) {
											item.value = metaData.getDataField().getDataType().getUpdateObjectValue(item.value.toString());
										}
										
										// The item type changes only for String values and only
										// when the field has a data type.
										if (metaData.getDataField() != null && metaData.getDataField().getDataType() != null) {
											item.type = metaData.getDataField().getDataType().getCode();	
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
