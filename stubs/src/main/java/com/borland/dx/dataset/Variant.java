// Stand-in written for this project for the data-access library's Variant: holds one value of any
// of the types the project sets, for VariantFormatStr to format.
package com.borland.dx.dataset;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;

public class Variant {

	private Object value;

	public void setBigDecimal(BigDecimal value) { this.value = value; }
	public void setBoolean(Boolean value) { this.value = value; }
	public void setDate(long millis) { this.value = new java.sql.Date(millis); }
	public void setDate(java.sql.Date value) { this.value = value; }
	public void setDouble(Double value) { this.value = value; }
	public void setFloat(Float value) { this.value = value; }
	public void setInt(Integer value) { this.value = value; }
	public void setLong(Long value) { this.value = value; }
	public void setString(String value) { this.value = value; }
	public void setTime(Time value) { this.value = value; }
	public void setTimestamp(Timestamp value) { this.value = value; }

	public Object getAsObject() { return value; }

	/** The value's own text; "" when it holds null. */
	@Override
	public String toString() { return value == null ? "" : value.toString(); }
}
