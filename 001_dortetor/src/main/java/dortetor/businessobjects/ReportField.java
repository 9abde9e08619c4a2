/*
 * Describes one output column of a report on top of the inherited property data: whether it
 * belongs to an object, the object's name and id, two aggregate function strings, a width and an
 * optional FooterField. The constructors fill progressively more of these values, leaving the rest
 * at their defaults of false, empty string, zero or null. A field has a footer only while
 * footerField is non-null, which hasFooterField reports and Report.resetFooterFields checks before
 * resetting it.
 */
package dortetor.businessobjects;

public class ReportField extends DataObjectProperty {
    
	public int getObjectId() {
		return objectId;
	}
	
	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}
	
	private boolean isObjectField = false;

	public boolean isObjectField() {
		return isObjectField;
	}
	
	public void setObjectField(boolean isObjectField) {
		this.isObjectField = isObjectField;
	}
    
	private String objectName = "";
		
	public String getGroupAggregateFuncStr() {
		return groupAggregateFuncStr;
	}

	public void setGroupAggregateFuncStr(String groupAggregateFuncStr) {
		this.groupAggregateFuncStr = groupAggregateFuncStr;
	}

	public String getObjectAgreggateFuncStr() {
		return objectAgreggateFuncStr;
	}

	public void setObjectAgreggateFuncStr(String objectAgreggateFuncStr) {
		this.objectAgreggateFuncStr = objectAgreggateFuncStr;
	}

	private String groupAggregateFuncStr = "";
	private int objectId = 0;
	private String objectAgreggateFuncStr = "";
	private int width = 0;
	/**
	 * Null means no footer; getFooterField then returns null, so callers check hasFooterField
	 * first.
	 */
	private FooterField footerField = null;
	
	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}
	
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}
	
	public FooterField getFooterField() {
		return footerField;
	}

	/**
	 * Unlike the ten-argument constructor, this setter does not call setOwner on the footer.
	 */
	public void setFooterField(FooterField footerField) {
		this.footerField = footerField;
	}
	
	public boolean hasFooterField() {

		if(footerField != null) {
			return true;
		}
		return false;
	}

	public ReportField() {
		super();
	}

	public ReportField(DataObjectPropertyType dataType,
			String displayName, String name) {
		super(dataType, displayName, name);
	}
	
	public ReportField(DataObjectPropertyType dataType,
			String displayName, String name, boolean isObjectField, String objectName ) {
		super(dataType, displayName, name);
		this.isObjectField = isObjectField;
		this.objectName = objectName;
	}
	
	/**
	 * Leaves footerField null, so fields built this way have no footer until setFooterField is
	 * called.
	 */
	public ReportField(DataObjectPropertyType dataType,
			String displayName, String name, boolean isObjectField, String objectName,
			int objectId, String groupAggregateFuncStr, String objectAggregateFuncStr,
			int width) {
		super(dataType, displayName, name);
		this.isObjectField = isObjectField;
		this.objectName = objectName;
		this.groupAggregateFuncStr = groupAggregateFuncStr;
		this.objectAgreggateFuncStr = objectAggregateFuncStr;
		this.objectId = objectId;
		this.width = width;
	}

	public ReportField(DataObjectPropertyType dataType,
			String displayName, String name, boolean isObjectField, String objectName,
			int objectId, String groupAggregateFuncStr, String objectAggregateFuncStr,
			int width, FooterField footerField ) {
		super(dataType, displayName, name);
		this.isObjectField = isObjectField;
		this.objectName = objectName;
		this.groupAggregateFuncStr = groupAggregateFuncStr;
		this.objectAgreggateFuncStr = objectAggregateFuncStr;
		this.objectId = objectId;
		this.width = width;
		this.footerField = footerField;
		// Links the footer back to this field; a null footer is skipped and leaves the field
		// without one.
		if( footerField!=null ) this.footerField.setOwner(this); 
	}

	public ReportField(boolean isObjectField) {
		super();
		this.isObjectField = isObjectField;
	}
	
	public ReportField(String objectName, boolean isObjectField) {
		super();
		this.isObjectField = isObjectField;
		this.objectName = objectName;
	}
	
}
