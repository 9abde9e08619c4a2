/*
 * Builds JSON object text by hand from two parallel lists of names and values, all escaped and
 * quoted, with an optional raw addString placed inside the braces. jsonArrayToString joins several
 * such objects into array text.
 */
package dortetor.businessobjects;

import java.util.ArrayList;

public class MyJSONObject {
	private ArrayList<String> aFieldNames=new ArrayList<String>();
	private ArrayList<String> aFieldValues=new ArrayList<String>();
	private String addString="";
	public void addField(String aFieldName,String aFieldData){
		aFieldNames.add(aFieldName);
		aFieldValues.add(aFieldData);
	}
	public void Clear(){
		aFieldNames.clear();
		aFieldValues.clear();
		addString="";
	}
	private static String getQuottedStr(String aStr){
		// String.valueOf turns null into the text "null", so a null value is written as the quoted
		// string "null".
		String aText=String.valueOf(aStr);
		StringBuilder sb=new StringBuilder("\"");
		for (int i=0;i<aText.length();i++){
			char c=aText.charAt(i);
			switch (c){
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c<0x20)
					sb.append(String.format("\\u%04x",(int)c));
				else
					sb.append(c);
			}
		}
		sb.append("\"");
		return sb.toString();
	}
	@Override
	public String toString(){
		StringBuilder sb=new StringBuilder();
		if (aFieldNames.size()>0)
			sb.append("{");
		for (int i=0;i<aFieldNames.size();i++){
			sb.append(
					String.format("%1$s:%2$s%3$s", 
								  getQuottedStr(aFieldNames.get(i)),
								  getQuottedStr(aFieldValues.get(i)),
								  (i<(aFieldNames.size()-1))?",":""
								  )
					);			
		}
		// addString is appended without escaping, so it must already be valid member text such as
		// "b":2; with a field a=1 the result is {"a":"1","b":2}. With no fields, addString is
		// returned alone, without braces.
		if ((sb.length()>0)&(addString.length()>0)){
			sb.append(",");
		}
		
		if (addString.length()>0){
			sb.append(addString);
		}
		if (aFieldNames.size()>0)
			sb.append("}");
		return sb.toString();
	}
	/**
	 * Returns the first value whose name matches exactly, or null; addField allows duplicate
	 * names.
	 */
	public String getFieldData(String aFieldName){
		String aRes=null;
		for (int i=0;i<aFieldNames.size();i++){
			if (aFieldNames.get(i).equals(aFieldName)){
				aRes=aFieldValues.get(i);
				break;
			}
		}
		return aRes;
	}
	public String getAddString() {
		return addString;
	}
	public void setAddString(String addString) {
		this.addString = addString;
	}
	public static String jsonArrayToString(ArrayList<MyJSONObject> aJSONArray){
		StringBuilder sb=new StringBuilder();
		// An empty list gives an empty string, not "[]".
		if (aJSONArray.size()>0)
			sb.append("[");
		for (int i=0;i<aJSONArray.size();i++){
			sb.append(
					String.format("%1$s%2$s", 
								  aJSONArray.get(i).toString(),
								  (i<(aJSONArray.size()-1))?",":""
								  )
					);			
		}
		if (aJSONArray.size()>0)
			sb.append("]");
		return sb.toString();
		
	}
}
