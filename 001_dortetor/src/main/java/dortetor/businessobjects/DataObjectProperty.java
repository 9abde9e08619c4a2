/*
 * Describes one property of a data object: its name, display name, declared type and the property
 * data held as a string. assign copies all four fields from another property through the setters.
 * getDataTypeDefValue gives the text to use as a starting value for the declared type.
 */
package dortetor.businessobjects;

public class DataObjectProperty {
	
	private String name = "";
	private String displayName = "";
	/**
	 * Starts as UNKNOWN, for which getDataTypeDefValue returns an empty string.
	 */
	private DataObjectPropertyType dataType = DataObjectPropertyType.UNKNOWN;
	private String propertyData = "";
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public String getPropertyData() {
		return propertyData;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public DataObjectPropertyType getDataType() {
		return dataType;
	}
	
	public void setDataType(DataObjectPropertyType dataType) {
		this.dataType = dataType;
	}
	
	public void setPropertyData(String aData) {
		propertyData = aData;
	}

	public DataObjectProperty(DataObjectPropertyType dataType, String displayName,
			String name) {
		this.dataType = dataType;
		this.displayName = displayName;
		this.name = name;
	}



	public DataObjectProperty() {
		super();
	}
	
	public void assign (DataObjectProperty aSrc){
		this.setDataType(aSrc.getDataType());
		this.setDisplayName(aSrc.getDisplayName());
		this.setName(aSrc.getName());
		this.setPropertyData(aSrc.getPropertyData());
	}
	
	/**
	 * Only STRING, INTEGER and FLOAT have cases; every other type, such as BOOLEAN or DATE, takes
	 * the default branch and returns "". For example, INTEGER gives "0" and FLOAT gives "0.00".
	 */
	public String getDataTypeDefValue (){
		String aRes = "";
		switch (this.dataType){
		case STRING:
			aRes = "";
			break;
		case INTEGER:
			aRes = "0";
			break;
		case FLOAT:
			aRes = "0.00";
			break;
		default:
			break;
		}
		return aRes;
	}
	
}
