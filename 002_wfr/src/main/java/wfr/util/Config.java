package wfr.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;

/**
 * Defines and provides some basic functionality to read and write xml files
 * defined on framework to provide external parametrization.
 * 
 * The file holds groups, each with named items that carry a list of
 * parameters.
 * 
 */
public class Config implements Serializable {

	private static final long serialVersionUID = 7888160751352084732L;
	private static final Logger logger = Logger.getLogger(Config.class);

	private String file;

	/**
	 * Saves a configuration of groups, items and parameters
	 * 
	 */
	private Map<String, Map<String, List<String>>> groups = new TreeMap<String, Map<String, List<String>>>();

	/**
	 * Constructor
	 * 
	 * @param file
	 *            Path to the xml config file.
	 */
	public Config(String file) {
		this(file, false);
	}

	/**
	 * Constructor
	 * 
	 * @param file
	 *            Path to the xml config file.
	 * @param reorganize
	 *            not used
	 */
	public Config(String file, boolean reorganize) {

		this.file = file;

		try {
			// Any load or parse failure is logged and swallowed, leaving an empty config whose
			// getters return their defaults.
			Element root = Functions.parseXML(file, null, false).getRootElement();
			this.parseConfig(root);

		} catch (Exception e) {
			logger.error("SYSTEM", "GER", e);
		}
	}

	/**
	 * Parse the configuration.
	 * 
	 * @param root
	 */
	@SuppressWarnings("unchecked")
	private void parseConfig(Element root) {

		List<Element> groupsElement = root.getChildren("group");

		for (Element e : groupsElement) {

			String groupName = e.getChildTextTrim("group-name");
			Map<String, List<String>> map = new TreeMap<String, List<String>>();
			// A repeated group-name replaces the earlier group. A missing group-name gives a null
			// key, which the TreeMap rejects; that aborts the rest of parsing.
			this.groups.put(groupName, map);

			List<Element> mapValues = e.getChildren("item");

			if (mapValues != null) {
				for (Element mapChild : mapValues) {

					String key = mapChild.getChildTextTrim("item-name");
					List<String> params = new LinkedList<String>();
					// A repeated item-name replaces the earlier item. Parameters keep their order
					// from the file.
					map.put(key, params);

					List<Element> parms = mapChild.getChildren("item-param");
					if (parms != null) {
						for (Element parm : parms) {
							// Trimmed text; an empty element adds an empty string.
							params.add(parm.getTextTrim());
						}
					}
				}
			}
		}
	}

	/**
	 * Creates a new group by giving the string that will require the values.
	 * 
	 * @param groupName
	 *            String of key
	 */
	public void newGroup(String groupName) {

		// Replaces any existing group of the same name with an empty one.
		this.groups.put(groupName, new TreeMap<String, List<String>>());
	}

	/**
	 * Remove a defined group using his name.
	 * 
	 * @param groupName
	 *            String of key
	 */
	public void removeGroup(String groupName) {

		this.groups.remove(groupName);

	}

	/**
	 * Adds a new defined kit group.
	 * 
	 * @param groupName
	 *            String of key
	 * @param items
	 *            Value of this key
	 */
	public void setGroup(String groupName, Map<String, List<String>> items) {

		// Stored by reference, so later changes by the caller show through.
		this.groups.put(groupName, items);

	}

	/**
	 * Returns all parameters of an item in the group, joined by spaces.
	 * 
	 * @param group
	 *            Group
	 * @param key
	 *            Key that identifies the item
	 * @return Parameters of this item separated by spaces, or an empty string.
	 */
	public String get(String group, String key) {

		// For example, parameters [a, b, c] give "a b c". A missing group or item gives "".
		StringBuilder buffer = new StringBuilder();
		Map<String, List<String>> map = this.groups.get(group);

		if (map != null) {
			List<String> params = map.get(key);

			if (params != null) {
				for (int x = 0; x < params.size(); x++) {

					buffer.append(params.get(x));

					if (x != (params.size() - 1)) {
						buffer.append(" ");
					}

				}
			}
		}

		return buffer.toString();
	}

	/**
	 * Returns a kind of item group as a whole number. If the configuration is
	 * not a number, it returns -1.
	 * 
	 * @param group
	 *            Group
	 * @param key
	 *            Name that identifies the item
	 * 
	 * @return Value of the first parameter field of this item.
	 */
	public int getInt(String group, String key) {

		Map<String, List<String>> map = this.groups.get(group);

		if (map != null) {
			List<String> params = map.get(key);

			if (params != null && !params.isEmpty() && Functions.isNumeric(params.get(0))) {
				// Only the first parameter is read. A stored value of -1 cannot be told apart from
				// a missing one.
				return Integer.parseInt(params.get(0));
			}
		}

		return -1;
	}

	/**
	 * Returns a kind of item group as a whole number. If the configuration is
	 * not a number returns the defaultValue.
	 * 
	 * @param group
	 *            Group
	 * @param key
	 *            Name that identifies the item
	 * @param defaultValue
	 *            value that will be return if the configuration is not a number
	 * 
	 * @return Value of the first parameter field of this item.
	 */
	public int getInt(String group, String key, int defaultValue) {
		int value = this.getInt(group, key);
		// A configured -1 also yields defaultValue.
		if (value == -1)
			return defaultValue;
		else
			return value;
	}

	/**
	 * Checks if the first parameter of the group item is numeric and
	 * greater than zero. If it is, assume that it is true; otherwise
	 * return false.
	 * 
	 * @param group
	 *            Group
	 * @param key
	 *            Name that identifies the item
	 * 
	 * @return Whether the first parameter of the item is a number greater than zero
	 */
	public boolean getBoolean(String group, String key) {

		// "1" or "7" is true. "0", negatives, non-numbers and missing items are false.
		return (this.getInt(group, key) > 0);
	}

	/**
	 * Returns the list of parameters of an item in the group.
	 * 
	 * @param group
	 *            Group
	 * @param key
	 *            Name that identifies the item
	 * @return List of item string fields.
	 */
	public List<String> getList(String group, String key) {

		Map<String, List<String>> map = this.groups.get(group);
		List<String> values = null;

		if (map != null) {
			// Returns the stored list itself, so changes made by the caller alter the config. The
			// empty fallback cannot be modified.
			values = map.get(key);
		}

		if (values == null) {
			values = Collections.emptyList();
		}

		return values;
	}

	/**
	 * Returns a map of items by a group key.
	 * 
	 * @param group
	 *            Group
	 * 
	 * @return Map of items from the given group
	 */
	public Map<String, List<String>> getList(String group) {

		Map<String, List<String>> map = this.groups.get(group);

		if (map == null) {
			// Same as above: the stored map is returned directly, and the empty fallback cannot be
			// modified.
			map = Collections.emptyMap();
		}

		return map;
	}

	/**
	 * Return a map<key, value> of key and value by group.
	 * 
	 * @param group
	 *            Group
	 * 
	 * @return Map of items from the given group
	 */
	public Map<String, String> getMapStringItems(String group) {

		Map<String, String> map = new TreeMap<String, String>();

		// Items come in key order, each with its parameters joined by single spaces.
		for (String key : this.getList(group).keySet()) {

			map.put(key, this.get(group, key));

		}

		return map;
	}

	/**
	 * Returns a string list of the group names in the document.
	 * 
	 * @return String list of the names of the groups loaded from the XML file in
	 *         case of problems loading this returns an empty list.
	 */
	public List<String> getGroupsNames() {

		List<String> groupList = new LinkedList<String>();

		Set<String> groupsKeySet = groups.keySet();
		if (groupsKeySet != null && !groupsKeySet.isEmpty()) {
			for (String groupName : groupsKeySet) {
				groupList.add(groupName);
			}
		}
		return groupList;
	}

	/**
	 * Return the entire set of an item group.
	 * 
	 * @param group
	 *            Group
	 * 
	 * @return Map of items from the given group
	 */
	public Map<String, List<String>> getMapItems(String group) {

		// Returns null for an unknown group, unlike getList(String).
		return this.groups.get(group);
	}

	/**
	 * Check the existence of a group.
	 * 
	 * @param group
	 *            Group
	 * 
	 * @return true if the group exists
	 */
	public boolean exists(String group) {

		boolean exists = false;

		if (this.groups != null) {

			exists = this.groups.containsKey(group);
		}

		return exists;
	}

	/**
	 * Check if a configuration item contains a non-empty value.
	 * 
	 * @param group
	 *            Group
	 * @param key
	 *            Name that identifies the item
	 * @return result
	 */
	public boolean exists(String group, String key) {

		// An item with one empty parameter counts as absent, but two empty parameters give " " and
		// count as present.
		return (this.get(group, key).length() > 0);
	}

	/**
	 * 
	 * Writes an XML file.
	 * 
	 */
	public void writeXmlFile() {
		try {
			Document doc = this.toXML();
			// Overwrites the file this config was loaded from. Errors are logged and rethrown unchecked.
			Functions.documentToXMLFile(doc, this.file);
		} catch (Exception e) {
			logger.error("SYSTEM", "GER", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * converts the groups to XML format
	 */
	private Document toXML() {

		Element root = new Element("config");
		for (String key : this.groups.keySet()) {
			Element group = new Element("group");
			root.addContent(group);

			Element groupName = new Element("group-name");
			groupName.setText(key);
			group.addContent(groupName);

			Map<String, List<String>> itens = this.groups.get(key);

			if (itens != null && !itens.isEmpty()) {
				for (String keyItem : itens.keySet()) {
					Element item = new Element("item");
					group.addContent(item);

					Element groupItemName = new Element("item-name");
					groupItemName.setText(keyItem);
					item.addContent(groupItemName);

					List<String> params = itens.get(keyItem);
					if (params != null && !params.isEmpty()) {
						int paramIndex = -1;
						for (String p : params) {
							paramIndex++;
							Element elementParam = new Element("item-param");
							if ("$crip$".equals(p)) {
								// encrypted value: keep the parameter currently stored in the file
								try {
									// The file is re-read for every marker. The item-param at the
									// same position as p in the matching item is copied. If the
									// group, item or parameter is missing, the lookup throws
									// and the parameter is written empty.
									Element e = Functions.parseXML(this.file, null, false).getRootElement();
									// This selects the group-name element; its parent, the group,
									// is then searched for the item.
									XPath xp = XPath.newInstance("group/group-name[text()=$groupName]");
									xp.setVariable("groupName", key);
									Element eGroup = (Element) xp.selectSingleNode(e);
									XPath itemXp = XPath.newInstance("item/item-name[text()=$itemName]");
									itemXp.setVariable("itemName", keyItem);
									Element eElementItem = ((Element) itemXp.selectSingleNode(eGroup.getParentElement())).getParentElement();
									Element eItemParam = (Element) eElementItem.getChildren("item-param").get(paramIndex);
									elementParam.setText(eItemParam.getValue());
								} catch (Exception e1) {
									logger.error("SYSTEM", "GER", e1);
								}
							} else {
								elementParam.setText(p);
							}
							item.addContent(elementParam);
						}
					}

				}
			}

		}

		Document doc = new Document(root);
		doc.setProperty("newlines", true);

		return doc;

	}

	/**
	 * Return the config file name.
	 * 
	 * @return the file
	 */
	public String getFile() {
		return this.file;
	}

}
