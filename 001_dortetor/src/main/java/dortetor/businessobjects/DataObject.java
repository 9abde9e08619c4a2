/*
 * Describes a named data object by a name, a display name and an ordered list of
 * DataObjectProperty entries. Callers change the list in place through addProperty and
 * removeProperty, or swap the whole list with setProperties.
 */
package dortetor.businessobjects;

import java.util.ArrayList;

public class DataObject {
	
	private String name = "";
	private String displayName = "";
	private ArrayList<DataObjectProperty> properties = new ArrayList<DataObjectProperty>();
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public ArrayList<DataObjectProperty> getProperties() {
		return properties;
	}
	
	public void setProperties(ArrayList<DataObjectProperty> properties) {
		this.properties = properties;
	}
	
	/**
	 * Keeps a reference to the given list, so later changes the caller makes to that list show up
	 * here.
	 */
	public DataObject(String displayName, String name,
			ArrayList<DataObjectProperty> properties) {
		this.displayName = displayName;
		this.name = name;
		this.properties = properties;
	}
	
	public DataObject() {
		super();
	}
	
	public int getPropertiesCount(){
		return this.properties.size();
	}
	
	/**
	 * Appends an empty property and returns it so the caller can fill it in place.
	 */
	public DataObjectProperty addProperty (){
		DataObjectProperty aProp = new DataObjectProperty();
		properties.add(aProp);
		return aProp;
	}
	
	/**
	 * Delegates to ArrayList.remove(int): later entries shift down one index, and an out-of-range
	 * index throws IndexOutOfBoundsException.
	 */
	public void removeProperty (int aIndex){
		properties.remove(aIndex);
	}
	
	
	
	
	
}
