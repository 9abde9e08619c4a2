/*
 * Models one report definition: its names, type, permission id, the JDBC connection it runs on,
 * the SQL FROM clause, and lists of general, object, display, total and sort fields, plus its
 * parameters kept in its own properties list. Parameters added through addParameter get this
 * report as owner, which lets them and their control descriptors reach the connection. Lookups by
 * name or sort signature scan in order and return the first match or null. Every entry in
 * properties is read back as a ReportParameter, so only ReportParameter objects may be placed
 * there.
 */
package dortetor.businessobjects;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

public class Report extends DataObject {
	 private String reportName = "";
	 private String reportDisplayName = "";
	 /**
	  * Holds the parameters; getParameter, hasDateTimeParams and hasNomSelectableParams cast each
	  * entry to ReportParameter, so a plain DataObjectProperty here makes them throw
	  * ClassCastException.
	  */
	 private ArrayList<DataObjectProperty> properties = new ArrayList<DataObjectProperty>();
	 private ReportType reportType = ReportType.UNKNOWN;
	 private Connection connection = null;
	 private ArrayList<ReportField> generalFields =  new ArrayList<ReportField>();
	 private ArrayList<ReportField> objectFields =  new ArrayList<ReportField>();
	 private ArrayList<ReportField> displayFields = new ArrayList<ReportField>();
	 private String sqlFromClause = "";
	 private String groupPharmacyFieldName = "";
	 private ArrayList<ReportField> totalFields =  new ArrayList<ReportField>();
	 private LinkedList<SortField> sortFields = new LinkedList<SortField>(); 
	 private int reportPermissionId = 0;
	 
	 public ArrayList<ReportField> getObjectFields() {
		return objectFields;
	}
	 
	public ArrayList<ReportField> getDisplayFields() {
		return displayFields;
	}
	
	public ArrayList<ReportField> getTotalFields() {
		return totalFields;
	}
	 
	 public LinkedList<SortField> getSortFields() {
		return sortFields;
	}

	public String getReportName() {
		return reportName;
	}
	
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	
    public String getReportDisplayName() {
		return reportDisplayName;
	}
    
	public void setReportDisplayName(String reportDisplayName) {
		this.reportDisplayName = reportDisplayName;
	}
	
	public ArrayList<ReportField> getGeneralFields() {
		return generalFields;
	}
		
	public ReportType getReportType() {
		return reportType;
	}

	public void setReportType(ReportType reportType) {
		this.reportType = reportType;
	}
	 
		
	public Report(String displayName, String name,
			ArrayList<DataObjectProperty> properties,
			String reportDisplayName, String reportName, 
			ReportType reportType,
			Connection connection) {
		super(displayName, name, properties);
		// A null properties argument leaves the parameter list empty instead of failing.
		if (properties != null) {
			this.properties.addAll(properties);
		}
		this.reportDisplayName = reportDisplayName;
		// The inherited display name is set from reportDisplayName after the super call has
		// received displayName.
		setDisplayName(reportDisplayName);
		this.reportName = reportName;
		this.reportType = reportType;
		this.connection = connection;
		
	}
	
	public Report(String reportDisplayName, String reportName, ReportType reportType,
			Connection connection) {
		this.reportDisplayName = reportDisplayName;
		setDisplayName(reportDisplayName);
		this.reportName = reportName;
		this.reportType = reportType;
		this.connection = connection;
		
	}
	
	public int getParametersCount() {
		return properties.size();
	}
	
	/**
	 * Creates an empty parameter tied to this report; it has no descriptor, and
	 * hasNomSelectableParams reads the descriptor of every parameter.
	 */
	public ReportParameter addParameter(){
		ReportParameter aParam = new ReportParameter();
		aParam.setOwner(this);
		properties.add(aParam);
		return aParam;
	}
	
	public ReportParameter addParameter(DataObjectPropertyType dataType, String displayName, String name, 
    		int orderNo, int rowIndex, String aEndText, ReportParamControlDescriptor descriptor, String aData) {
		ReportParameter aParam = new ReportParameter(dataType, displayName, name, orderNo, rowIndex, aEndText, descriptor, aData);
		aParam.setOwner(this);
		properties.add(aParam);
		return aParam;
	}
	
	/**
	 * Removes by position, so every later parameter shifts down one index.
	 */
	public void removeParameter(int aIndex) {
		properties.remove(aIndex);
	}
	
	public Connection getConnection() {
		return connection;
	}
	

	public ReportParameter getParameter(int aIndex) {
		return  (ReportParameter) properties.get(aIndex);
	}

    /**
     * Returns the first parameter whose name equals aName, or null when none matches; each
     * parameter checked must have a non-null name.
     */
    public ReportParameter findParamByName(String aName){
    	ReportParameter aParam = null;
    	int aParamCount = getParametersCount();
    	for(int i=0; i<aParamCount; i++) {
    		if(getParameter(i).getName().equals(aName)) {
    			aParam = getParameter(i);
    			break;
    		}
    	}
    	return aParam;
    }
    
    public int getGeneralFieldsCount() {
    	return generalFields.size();
    }
    
	public String getSqlFromClause() {
		return sqlFromClause;
	}
	
	public void setSqlFromClause(String sqlFromClause) {
		this.sqlFromClause = sqlFromClause;
	}
	
	public String getGroupPharmacyFieldName() {
		return groupPharmacyFieldName;
	}
	
	public void setGroupPharmacyFieldName(String groupPharmacyFieldName) {
		this.groupPharmacyFieldName = groupPharmacyFieldName;
	}
	
	public int getReportPermissionId() {
		return reportPermissionId;
	}

	public void setReportPermissionId(int reportPermissionId) {
		this.reportPermissionId = reportPermissionId;
	}

	/**
	 * Only display and total fields are reset; fields without a footer are skipped.
	 */
	public void resetFooterFields() {
		
		for(ReportField aField: displayFields ){
			if( (aField.hasFooterField()) ) {
				aField.getFooterField().reset();
			}
		}
		
		for(ReportField aTotalField: totalFields) {
			if(aTotalField.hasFooterField() ) {
				aTotalField.getFooterField().reset();
			}
		}
	}
	
	private static boolean isDateTimeType(DataObjectPropertyType aDataType) {
		boolean aRes = false;
		switch(aDataType) {
		case DATE:
			aRes=true;
			break;
		case DATETIME:
			aRes=true;
			break;
			default:
				break;
		}
		return aRes;
	}
	
	/**
	 * Stops at the first DATE or DATETIME parameter; a report with no parameters gives false.
	 */
	public boolean hasDateTimeParams() {
		boolean aRes = false;
		for(DataObjectProperty p:properties) {
			aRes = isDateTimeType(((ReportParameter) p).getDataType());
			if(aRes) {
				break;
			}
		}
		return aRes;
	}
	
	/**
	 * True as soon as one parameter's control is NOM_SELECTABLE or NOM_GROUP_SELECTABLE; every
	 * parameter checked must have a descriptor.
	 */
	public boolean hasNomSelectableParams() {
		boolean aRes = false;
		ReportParameter aReportParam;
		for(DataObjectProperty p:properties) {
			aReportParam = (ReportParameter) p;
			aRes = (aReportParam.getDescriptor().getControlType() == ControlType.NOM_SELECTABLE) ||
					(aReportParam.getDescriptor().getControlType() == ControlType.NOM_GROUP_SELECTABLE);
			if(aRes) {
				break;
			}
		}
		return aRes;
	}
	
	/**
	 * Compares against the string built by SortField.getSignature and returns the first equal one,
	 * or null when none matches.
	 */
	public SortField findSortFieldBySignature(String aSortFieldSignature) {
		SortField aSortField = null;
		for(SortField sf: getSortFields()) {
			if(sf.getSignature().equals(aSortFieldSignature)) {
				aSortField = sf;
				break;
			}
		}
		return aSortField;
	}
}
