/*
 * Plain holder whose public fields group a procedure name, SQL text, a form, an output-check flag
 * and lists of fields and values; it has no behaviour of its own.
 */
package wfr.database;

import java.util.List;

import wfr.com.WFRForm;

public class CachedUpdate {
	
	public List valuesIN, fieldsIN, coms, values, fields;
	
	public String procedure;
	
	public WFRForm form;
	
	public boolean checkoutput;
	
	public String SQL;
	
}
