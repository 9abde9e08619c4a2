/*
 * Reads values from a string-keyed map, built either by parsing a JSON string through
 * Functions.fromJson or taken as given, and converts them on request to boolean, numeric or Date
 * types. Absent, blank or unparseable values give defaults instead of exceptions.
 */
package wfr.util;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class JsonConverter {
	
	private String json;
	private Map<String,String> mappings;
	
	/**
	 * Keeps the raw text so toString can return it; the map-based constructor leaves it null.
	 */
	public JsonConverter(String json) {
		super();
		this.json = json;
		this.mappings = Functions.fromJson(json);
	}
	
	public JsonConverter(Map<String, String> mappings) {
		super();
		this.mappings = mappings;
	}
	
	public Map<String,String> getMappings() {
		return mappings;
	}
	
	public Set<String> getKeys() {
		return mappings.keySet();
	}
	
	public Collection<String> getValues() {
		return mappings.values();
	}
	
	public String getValue(String key) {
		return mappings.get(key);
	}
	
	/**
	 * Parses as true only for "true" in any letter case; a missing key gives false.
	 */
	public boolean getValueAsBoolean(String key) {
		return Boolean.parseBoolean( getValue(key) );
	}
	
	/**
	 * Blankness is tested on the trimmed value, but parsing uses the untrimmed one, so " 42 "
	 * fails Integer.parseInt and returns 0.
	 */
	public int getValueAsInt(String key) {
		int id = 0;
		String value = getValue(key);
		if (value != null && value.trim().length() > 0)
			try {
				id = Integer.parseInt(value);
			} catch (NumberFormatException nfe) {
				id = 0;
			}
		return id;
	}
	
	public long getValueAsLong(String key) {
		long id = 0;
		String value = getValue(key);
		if (value != null && value.trim().length() > 0)
			try {
				id = Long.parseLong(value);
			} catch (NumberFormatException nfe) {
				id = 0;
			}
		return id;
	}
	
	public double getValueAsDouble(String key) {
		double id = 0;
		String value = getValue(key);
		if (value != null && value.trim().length() > 0)
			try {
				id = Double.parseDouble(value);
			} catch (NumberFormatException nfe) {
				id = 0;
			}
		return id;
	}
	
	public Date getValueAsDate(String key) {
		return getValueAsDate(key, "");
	}
	
	/**
	 * Returns null when the key is missing or its value is blank; otherwise the value and format
	 * go to Functions.toDate.
	 */
	public Date getValueAsDate(String key, String format) {
		Date date = null;
		String value = getValue(key);
		if (value != null && value.trim().length() > 0)
			date = Functions.toDate(value, format);
		return date;
	}
	
	public String toString() {
		return json;
	}
	
}
