/*
 * Holds the field list for one NomFilterType and a selected subset of it, and turns the selected
 * fields and their data into an SQL where clause. Creating the filter or switching its type calls
 * NomFilterController.loadNomFilter with this object. Fields are looked up by name, ignoring case.
 */
package dortetor.businessobjects;

import java.sql.Connection;
import java.util.ArrayList;

import dortetor.controller.NomFilterController;

public class NomFilter {
	private NomFilterType nomType=NomFilterType.UNKNOWN;
	private Connection conn=null;
	private ArrayList<NomFilterField> filterFields=new ArrayList<NomFilterField>();
	private ArrayList<NomFilterField> selectedFilterFields=new ArrayList<NomFilterField>();
	private String nomName="";
	
	public String getNomName() {
		return nomName;
	}
	public void setNomName(String nomName) {
		this.nomName = nomName;
	}
	public ArrayList<NomFilterField> getSelectedFilterFields() {
		return selectedFilterFields;
	}
	public NomFilterType getNomType() {
		return nomType;
	}
	public void setNomType(NomFilterType nomType) {
		// Setting the same type does nothing. Otherwise reset(true) runs first, which also sets
		// conn to null and empties both lists; only then is the new type stored and the controller
		// reloads.
		if (this.nomType!=nomType){
			reset(true);
			this.nomType=nomType;
			NomFilterController.loadNomFilter(this);
		}
	}
	public Connection getConn() {
		return conn;
	}
	public void setConn(Connection conn) {
		this.conn = conn;
	}
	public ArrayList<NomFilterField> getFilterFields() {
		return filterFields;
	}
	public void setFilterFields(ArrayList<NomFilterField> filterFields) {
		this.filterFields = filterFields;
	}
	
	public void reset(boolean aResetNomType){
		if (aResetNomType){
			nomType=NomFilterType.UNKNOWN;
		}
		conn=null;
		filterFields.clear();
		selectedFilterFields.clear();
		nomName="";
	}
	public NomFilter(Connection aConn,NomFilterType aNomType){
		conn=aConn;
		nomType=aNomType;
		NomFilterController.loadNomFilter(this);
	}
	public boolean fieldSelected(NomFilterField aField){
	  boolean aRes=false;
	  for (NomFilterField aSelectedField:getSelectedFilterFields()){
		  if (aSelectedField.getName().equalsIgnoreCase(aField.getName())){
			 aRes=true;
			 break;
		  }
	  }
	  return aRes;
			
	}
	public void setFieldSelected(String aFilterFieldName){
		// Names not in filterFields are ignored. Calling again with the same name adds it a second
		// time, and removeSelectedField then removes one copy per call.
		NomFilterField aField=findFieldByName(aFilterFieldName);
		if (aField!=null){
			selectedFilterFields.add(aField);
		}
	}
	public NomFilterField findFieldByName(String aFilterFieldName) {
		NomFilterField aRes=null;
		for (NomFilterField nf:filterFields){
			if (nf.getName().equalsIgnoreCase(aFilterFieldName)){
				aRes=nf;
				break;
			}
		}
	
		return aRes;
	}
	public void removeSelectedField(String aDelFilterFieldName) {
		NomFilterField aField=findFieldByName(aDelFilterFieldName);
		if (aField!=null){
			selectedFilterFields.remove(aField);
	    }
	}
	// Builds a "where" clause matching every selected field case-insensitively
	public String getFilterStr() {
		StringBuilder sb=new StringBuilder();
		for (NomFilterField nf:selectedFilterFields){
			if (sb.length()>0)
				sb.append(" and ");
			// Field names go in as written, while the data is quoted by NomFilterField and
			// upper-cased. Two fields give "where (upper(A) like Q1) and (upper(B) like Q2)", and
			// no fields give an empty string.
			sb.append("(upper("+nf.getName()+") like "+nf.getQuotedData(true).toUpperCase()+")");
		}
		
		if (sb.length()>0)
			sb.insert(0,"where ");
		return sb.toString();
	}

}
