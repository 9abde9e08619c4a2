/*
 * Holds a case-insensitive key/value bag of settings. It can be filled from JDBC rows, jdom
 * elements or a PROPERTIES XML file, read through typed getters, and written out as sorted XML.
 * Values whose text starts with the @$& prefix are Base64-decoded and passed through
 * Functions.xorDecrypt only while XML is generated, so the map keeps them in their stored form. An
 * optional second instance, created by getMetadata on first use, supplies per-key text that
 * generateXML writes as an XML comment above the matching PROPERTY element.
 */
package wfr.com;

import com.oreilly.servlet.Base64Decoder;

import java.io.File;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;
import wfr.util.Settings;

public class WebrunProperties implements Serializable {

	private static final long serialVersionUID = -9028988474180070235L;

	/**
	 * CASE_INSENSITIVE_ORDER makes "Port" and "PORT" the same key; a later put with different
	 * casing replaces the value, but the TreeMap keeps the first spelling of the key.
	 */
	private Map<String,Object> properties = new TreeMap<String,Object>(String.CASE_INSENSITIVE_ORDER);
	
	private WebrunProperties metadata;
	
	/**
	 * Returns the live backing map, so changes made through it show up in this object.
	 */
	public Map<String,Object> getMap() {
		return properties;
	}
	
	public Set<String> keySey() {
		return properties.keySet();
	}
	
	public Collection<Object> values() {
		return properties.values();		
	}
	
    public String getString(String key) {
        return this.getString(key, false);
    }
	
	/**
	 * A missing key and a key mapped to null both give null, unless returnStringNotNull is set, in
	 * which case "" is returned.
	 */
	public String getString(String key, boolean returnStringNotNull) {
		String result = null;
		if (properties.get(key) != null)
			result = properties.get(key).toString();
		else if (returnStringNotNull)
			result = "";
		return result;
	}
	
	/**
	 * Missing, null or empty-string values give 0. Numbers are truncated by intValue, so 3.9 gives
	 * 3. Other text goes through Integer.parseInt, so "12" gives 12 and "abc" throws
	 * NumberFormatException.
	 */
	public int getInt(String key) {
		Object value = properties.get(key);
		int result = 0;
		if ((value != null) && !(value instanceof String && (((String) value).length() == 0)))
			if (value instanceof Number)
				result = ((Number) value).intValue();
			else
				result = Integer.parseInt(value.toString());
		return result;
	}
	
	/**
	 * Unlike getInt, an empty string is not mapped to 0 here: Double.parseDouble("") throws
	 * NumberFormatException.
	 */
	public double getDouble(String key) {
		Object value = properties.get(key);
		double result = 0;
		if (value != null)
			if (value instanceof Number)
				result = ((Number) value).doubleValue();
			else
				result = Double.parseDouble(value.toString());
		return result;		
	}
	
	public Object get(String key) {
		return properties.get(key);
	}

	public boolean containsKey(String key) {
		return properties.containsKey(key);
	}
	
    /**
     * Boolean values are used as they are, any other value is converted from its text by
     * Functions.stringToBoolean, and a missing value gives false.
     */
    public boolean getBoolean(String key) {
        Object value = properties.get(key);
        boolean result = false;
        if (value != null) {
            if (value instanceof Boolean)
                result = ((Boolean) value).booleanValue();
            else
                result = Functions.stringToBoolean(value.toString());
        }			
        return result;		
    } 
	
	public void put(String key, Object o) {
		properties.put(key, o);
	}

	/**
	 * Reads the column named by key from the current row of rs; JDBC getInt yields 0 for SQL NULL,
	 * whereas putRsString and putRsObject store null.
	 */
	public void putRsInt(String key, ResultSet rs) throws Exception {
		properties.put(key, rs.getInt(key));		
	}
	
	public void putRsString(String key, ResultSet rs) throws Exception {
		properties.put(key, rs.getString(key));
	}	
	
	public void putRsObject(String key, ResultSet rs) throws Exception {
		properties.put(key, rs.getObject(key));
	}	

	/**
	 * Copies every entry of wp, overwriting keys that are already present when compared
	 * case-insensitively.
	 */
	public void putAll(WebrunProperties wp) {
		this.properties.putAll(wp.getMap());
	}
	
	/**
	 * Selects the first child property element whose name attribute equals property and returns
	 * its text; no match, or any XPath failure, gives null.
	 */
	private String getXMLString(Element root, String property) {
		String result = null;
		try {
			Element prop = (Element) XPath.newInstance("property[@name = '" + property + "']").selectSingleNode(root);
			if (prop != null)
				result = prop.getValue();
		} catch (Exception e) {
			result = null;
		}
		return result;		
	}
	
    public void putXMLString(String key, Element root) throws Exception {
        properties.put(key, getXMLString(root, key));                   
    }    
    
    /**
     * The instance is created on the first call, so generateXML writes no comments until this has
     * been called.
     */
    public WebrunProperties getMetadata() {
    	if (metadata == null) metadata = new WebrunProperties();
    	return metadata;
    }
    
    /**
     * Strings shorter than three characters can never carry the prefix.
     */
    private boolean isSignatured(String value) {
    	return ((value.length() >= 3) && (value.substring(0, 3).equals("@$&")));
    }
    
    public StringBuffer generateXML() throws Exception {
    	return generateXML(true);
    }
    
	@SuppressWarnings("unchecked")
	public StringBuffer generateXML(boolean writeHeader) throws Exception {
		ArrayList sortedKeys = new ArrayList();
		sortedKeys.addAll(keySey());
		sortedKeys.trimToSize();
		// Collections.sort uses case-sensitive natural String order, with uppercase before
		// lowercase, so the output order can differ from the map's own case-insensitive iteration
		// order.
		Collections.sort(sortedKeys);
		StringBuffer xml = new StringBuffer();
		// With writeHeader false the XML declaration is left out; when it is written, the declared
		// encoding is Settings.CHARSET.
		if (writeHeader) xml.append("<?xml version=\"1.0\" encoding=\"").append(Settings.CHARSET).append("\"?>\n");
		xml.append("<PROPERTIES>\n");
		for (Iterator sortedKeysList = sortedKeys.iterator(); sortedKeysList.hasNext();) {
			String valor = (String) sortedKeysList.next();
			// Passing true turns a null value into "", so the element is written empty rather than
			// skipped.
			String decodedValue = getString(valor, true);
			// The prefix is stripped before Base64 decoding; only the output is decoded, and the
			// stored value keeps its prefix.
			if (this.isSignatured(decodedValue))
				decodedValue = Functions.xorDecrypt(Base64Decoder.decode(decodedValue.substring(3)));
            // A comment line is written only when metadata exists and holds this key.
            if ((metadata != null) && metadata.containsKey(valor))
                xml.append("<!-- ").append(valor).append(": ").append(metadata.getString(valor)).append(" -->\n");
			xml.append("<PROPERTY KEY=\"").append(valor).append("\">").append(Functions.stringToXMLString(decodedValue)).append("</PROPERTY>\n");
		}
		xml.append("</PROPERTIES>");
		return xml;
	}

	public void save(String filename) throws Exception {
		this.save(new File(filename));		
	}
	 
	/**
	 * Writes the full generateXML output, header included, to the file's absolute path.
	 */
	public void save(File file) throws Exception {		
		Functions.saveBytesToFile(generateXML(), file.getAbsolutePath());		
	}

	public void load(String filename) throws Exception {
		this.load(new File(filename));
	}
	
	/**
	 * A missing file leaves the current entries unchanged and raises nothing. External general and
	 * parameter entities are switched off on the parser, so entity declarations in the file are
	 * not resolved from outside sources.
	 */
	public void load(File file) throws Exception {
		if (file.exists()) {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			load(builder.build(file).getRootElement());
		}
	}
	
	/**
	 * Reads each direct PROPERTY child and stores its text under its KEY attribute, overwriting
	 * existing keys and keeping entries absent from the XML. Values arrive as strings, so the
	 * typed getters parse them.
	 */
	@SuppressWarnings("unchecked")
	public void load(Element properties) throws Exception {
		List xmlList = properties.getChildren("PROPERTY");
		for (Iterator xmlIterator = xmlList.iterator(); xmlIterator.hasNext();) {
			Element nameValue = (Element) xmlIterator.next();
			this.put(nameValue.getAttributeValue("KEY"), nameValue.getValue());
		}		
	}
	
	/**
	 * Keys that ComponentProperty.getByDescription does not recognise are skipped; values come
	 * from getString, so null stays null.
	 */
	public Map<ComponentProperty, String> getComponentProperties() {
		Map<ComponentProperty, String> map = new HashMap<ComponentProperty, String>();
		for (Iterator<String> i = keySey().iterator(); i.hasNext();) {
			String key = i.next();
			ComponentProperty componentProperty = ComponentProperty.getByDescription(key);
			if (componentProperty == null) continue;
			map.put(componentProperty, getString(key));
		}
		return map;
	}	
	
}
