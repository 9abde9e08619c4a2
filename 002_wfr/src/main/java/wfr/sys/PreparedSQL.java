/*
 * Rewrites SQL that has named parameters so each name becomes a placeholder. It keeps the names in
 * order, with a parallel list of values. create fills the names and sets each value to null. The
 * constructors then fill values from a result set, the request or cached form values. Names that
 * match the component pattern or carry one of two prefixes are looked up as system constants;
 * other names come from the row or the cache.
 */
package wfr.sys;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRForm;

public class PreparedSQL {
	private String SQL;
	/**
	 * Names in the order returned by WFRData.getParams.
	 */
	private List<String> params = new ArrayList<String>();
	/**
	 * Same length as params: index i holds the value for parameter i and is null until filled.
	 */
	private List<Object> values = new ArrayList<Object>();
	/**
	 * Stays null when only SQL is given, and then addValuesFromResultSet reads every value
	 * straight from the result set.
	 */
	private WFRData data;
	
	public static final Pattern COMPONENT_PATTERN = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);
	
	public PreparedSQL(String strSQL, WFRData wfrData) throws Exception {
		data = wfrData;
		create(strSQL);
		addValuesFromResultSet(null, null);
	}
	
	public PreparedSQL(String strSQL, WFRData wfrData, WFRForm form, HttpServletRequest request) throws Exception {
		data = wfrData;
		create(strSQL);
		addValuesFromCache(wfrData, form, request);
	}
	
	public PreparedSQL(String strSQL, WFRData wfrData, HttpServletRequest request) throws Exception {
		data = wfrData;
		create(strSQL);
		addValuesFromResultSet(null, request);
	}
	
	/**
	 * No values are filled, so every value remains null.
	 */
	public PreparedSQL(String strSQL) {
		create(strSQL);
	}
	
	public PreparedSQL(String strSQL, WFRData wfrData, ResultSet rs, HttpServletRequest request) throws Exception {
		data = wfrData;
		create(strSQL);
		addValuesFromResultSet(rs, request);
	}

	public List<Object> getValues() {
		return values;
	}
	
	public boolean hasWherePlaceHolder() {
		return SQL.indexOf(a.a("")) >= 0;
	}
	
	public boolean hasOrderPlaceHolder() {
		return SQL.indexOf(a.a("")) >= 0;
	}
	
	public String getMainTable() {
		return WFRData.getMainTable(SQL);
	}
	
	public String getSQL() {
		return SQL;
	}
	
	public void addValuesFromCache(WFRData data, WFRForm form, HttpServletRequest request) throws Exception {
		Matcher matcher;
		String strParamentName;
		Object value;
		
		for (int i = 0; i < params.size(); i++) {
			strParamentName = params.get(i);
			matcher = COMPONENT_PATTERN.matcher(strParamentName);
			if (matcher.find()) {
				strParamentName = getComponentName(matcher);
				
				value = data.getSystem().getSystemConstant(data.connection(), data.getHtmlInterface(), a.a("") + strParamentName, request);
				values.set(i, value);
			} else if (strParamentName.startsWith(a.a("")) || strParamentName.startsWith(a.a(""))) {
				strParamentName = strParamentName.replace(a.a(""), "");
				strParamentName = strParamentName.replace(a.a(""), "");
				strParamentName = strParamentName.replace('_', ':');
				
				value = data.getSystem().getSystemConstant(data.connection(), data.getHtmlInterface(), strParamentName, request);
				values.set(i, value);
			} else {
				// Any other name takes the form's cached value.
				values.set(i, data.getCachedValue(form, params.get(i)));
			}
		}
	}
	
	/**
	 * Returns the first non-null of groups 1 to 4, which is whichever alternative of the pattern
	 * matched; it returns null if none captured.
	 */
	private String getComponentName(Matcher matcher) {
		String str = matcher.group(1);
		
		if (str == null) {
			str = matcher.group(2);
		}
		
		if (str == null) {
			str = matcher.group(3);
		}
		
		if (str == null) {
			str = matcher.group(4);
		}
		
		return str;
	}
	
	public void addValuesFromResultSet(ResultSet rs, HttpServletRequest request) throws Exception {
		Matcher matcher;
		String strParamentName;
		Object value;
		
		for (int i = 0; i < params.size(); i++) {
			strParamentName = params.get(i);
			if (data != null) {
				matcher = COMPONENT_PATTERN.matcher(strParamentName);
				if (matcher.find()) {
					strParamentName = getComponentName(matcher);
					
					value = data.getSystem().getSystemConstant(data.connection(), data.getHtmlInterface(), a.a("") + strParamentName, request);
					values.set(i, value);
				} else if (strParamentName.startsWith(a.a("")) || strParamentName.startsWith(a.a(""))) {
					strParamentName = strParamentName.replace(a.a(""), "");
					strParamentName = strParamentName.replace(a.a(""), "");
					strParamentName = strParamentName.replace('_', ':');
					
					value = data.getSystem().getSystemConstant(data.connection(), data.getHtmlInterface(), strParamentName, request);
					values.set(i, value);
				} else {
					// Without a result set, the slot keeps its previous value; with one but no row
					// data, it becomes null.
					if (rs != null) {
						if (data.hasData(rs)) {
							values.set(i, rs.getObject(params.get(i)));
						} else {
							values.set(i, null);
						}
					}
				}
			} else if (rs != null) {
					values.set(i, rs.getObject(params.get(i)));
			}
		}
	}
	
	public String toString() {
		return SQL;
	}
	
	public void create(String strSQL) {
		
		List<String> ls = WFRData.getParams(strSQL);
		List<Object> nullValues = new ArrayList<Object>(); 
		String sql = strSQL;
		List<String> params;
	
		// One null value per parameter, so values starts with the same length as params.
		if (ls != null) {
			if (ls.size() > 0) {
				for (int i = 0; i < ls.size(); i++) {
					nullValues.add(null);
				}
			}
		}
		
		// Longest names first, so that a name is not replaced inside a longer one
		params = new ArrayList<String>(ls);
		// Sorting and then reversing gives descending order. For example, "ab" comes before "a",
		// so "ab" is replaced whole before "a" could match its first character.
		Collections.sort(params);
		
		Collections.reverse(params);
		
		for (int i = 0; i < params.size(); i++) {
			// replaceAll reads the name as a regular expression.
			sql = sql.replaceAll("" + params.get(i), a.a(""));
		}
		
		// Only the sorted copy drives replacement; params keep the getParams order, so that values
		// line up with them.
		this.params.addAll(ls);
		values.addAll(nullValues);
		SQL = sql;
	}

	
	public void setSQL(String sql) {
		SQL = sql;
	}
	
}
