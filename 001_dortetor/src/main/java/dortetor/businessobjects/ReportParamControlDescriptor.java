/*
 * Describes the input control for a report parameter: control type, key name, lists of data and
 * display field names, a key-to-value map, width, item limit and several flags. Each constructor
 * builds a ControlDescriptorDataSource for the given owner report, and refreshDataSource passes
 * the refresh on to it. The connection is reached through the owner report, so owner must be
 * non-null before getConnection is called.
 */
package dortetor.businessobjects;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import dortetor.controller.ControlDescriptorDataSource;

public class ReportParamControlDescriptor {
    
	private Report owner = null;
	private ControlType controlType = ControlType.UNKNOWN;
	private String keyName = "";
    private ArrayList<String> dataFields = new ArrayList<String>();
    private ArrayList<String> displayFields = new ArrayList<String>();
    private ControlDescriptorDataSource dataSource = null;
    /**
     * Keeps keys in insertion order, so iteration yields them in the order loadMap put them.
     */
    private LinkedHashMap<String,String> dataMap = new LinkedHashMap<String,String>();
    private int controlWidth = 0;
    private int maxItemCount = 0;
    private String nomDisplayText = "";
    private boolean addAllFilter = false;
    private boolean multiSelect = false;
    private String ajaxRequestCmdKey = "";
    
	public ControlDescriptorDataSource getDataSource() {
		return dataSource;
	}

	public String getAjaxRequestCmdKey() {
		return ajaxRequestCmdKey;
	}

	public void setAjaxRequestCmdKey(String ajaxRequestCmdKey) {
		this.ajaxRequestCmdKey = ajaxRequestCmdKey;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public boolean isAddAllFilter() {
		return addAllFilter;
	}

	public void setAddAllFilter(boolean addAllFilter) {
		this.addAllFilter = addAllFilter;
	}

	public String getNomDisplayText() {
		return nomDisplayText;
	}

	public void setNomDisplayText(String nomDisplayText) {
		this.nomDisplayText = nomDisplayText;
	}

	public LinkedHashMap<String, String> getDataMap() {
		return dataMap;
	}

	public int getMaxItemCount() {
		return maxItemCount;
	}

	public void setMaxItemCount(int maxItemCount) {
		this.maxItemCount = maxItemCount;
	}

	public int getControlWidth() {
		return controlWidth;
	}

	public void setControlWidth(int controlWidth) {
		this.controlWidth = controlWidth;
	}

	public ArrayList<String> getDataFields() {
		return dataFields;
	}

	public ArrayList<String> getDisplayFields() {
		return displayFields;
	}

	public Report getOwner() {
		return owner;
	}
	
	/**
	 * Changes only the owner; the data source keeps the report it was built with.
	 */
	public void setOwner(Report owner) {
		this.owner = owner;
	}
	
    public ControlType getControlType() {
		return controlType;
	}

	public void setControlType(ControlType controlType) {
		this.controlType = controlType;
	}

	public String getKeyName() {
		return keyName;
	}
	
	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public Connection getConnection(){
    	return owner.getConnection();
    }
    	
     public ReportParamControlDescriptor(Report owner) {
    	this.owner = owner; 
    	dataSource = new ControlDescriptorDataSource(owner);
    }
    
     public ReportParamControlDescriptor(Report owner, ControlType controlType, int controlWidth) {
     	this.owner = owner; 
     	dataSource = new ControlDescriptorDataSource(owner);
     	this.controlType = controlType;
     	this.controlWidth = controlWidth;
     }
    
     /**
      * Pairs aKeys[i] with aValues[i]; aValues must be at least as long as aKeys or an
      * ArrayIndexOutOfBoundsException is thrown, and extra values are ignored. A repeated key
      * replaces its value but keeps its first position: keys {a, b, a} with values {1, 2, 3} give
      * {a=3, b=2}. The map is not cleared first, so earlier entries stay.
      */
     public void loadMap(String []aKeys, String[] aValues) {
    	 int valueIndex = 0;
    	 for(String key: aKeys) {
    		dataMap.put(key, aValues[valueIndex]);
    		valueIndex ++ ;
    	 }
     }
     
     public void refreshDataSource() {
    	 dataSource.refresh();
     }
}
