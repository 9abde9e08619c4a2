/*
 * Pairs a value with an integer type code; getObject unwraps a Data to its value and returns any
 * other object unchanged.
 */
package wfr.sys;

public class Data {
	
	private Object value;
	private int type;
	
	public Object getValue() {
		return value;
	}
	
	public static final Object getObject(Object obj) {
		if (obj instanceof Data) {
			return ((Data)obj).getValue();
		} else {
			return obj;
		}
	}
	
	public void setValue(Object value) {
		this.value = value;
	}
	
	public String toString() {
		if (value != null) {
			return value.toString();
		}
		
		// Returns null, not an empty string, when there is no value.
		return null;
	}
	
	public Data(Object value, int type) {
		this.value = value;
		this.type = type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public int getType(){
		return type;
	}
	
}
