package wfr.com;

/**
 * A default value a user stored for a form field. Written with XStream as an element "field";
 * the reader (WFRDefaultValue) takes the name from child "a" and the value from child "b", hence
 * the field names.
 */
public class WFRFieldDefaultValue {
	private String a;
	private Object b;

	public String getFieldName() {
		return a;
	}

	public void setFieldName(String fieldName) {
		a = fieldName;
	}

	public Object getFieldValue() {
		return b;
	}

	public void setFieldValue(Object fieldValue) {
		b = fieldValue;
	}
}
