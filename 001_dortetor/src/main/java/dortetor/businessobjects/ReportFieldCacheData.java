/*
 * Keeps a field name with a running float total that addData increases; reset clears both the
 * total and the name, so a reset instance no longer names its field.
 */
package dortetor.businessobjects;

public class ReportFieldCacheData {
	private String FieldName = "";
	private float FieldData = 0;
	
	public String getFieldName() {
		return FieldName;
	}
	public void setFieldName(String fieldName) {
		FieldName = fieldName;
	}
	public float getFieldData() {
		return FieldData;
	}
	public void setFieldData(float fieldData) {
		FieldData = fieldData;
	}
	
	public void reset() {
		FieldName = "";
		FieldData = 0;
	}
	
	public ReportFieldCacheData( String afieldName ) {
		FieldName = afieldName; 
	}
	
	public void addData(float aFltData) {
		FieldData += aFltData;
	}
	
}
