/*
 * One report parameter: its row index, order number, trailing end text, control descriptor and
 * owning report, with its value held as the inherited property data through getParamData and
 * setParamData.
 */
package dortetor.businessobjects;

import java.sql.Connection;

public class ReportParameter  extends DataObjectProperty {
    private int rowIndex = 0;
    private int orderNo = 0;

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public int getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(int orderNo) {
		this.orderNo = orderNo;
	}
	
	public String getEndText() {
		return endText;
	}

	public void setEndText(String endText) {
		this.endText = endText;
	}

	private String endText = "";
	private Report owner = null;
	private ReportParamControlDescriptor descriptor = null;	
	
    /**
     * Leaves descriptor and owner null; the owner is set later by Report.addParameter.
     */
    public ReportParameter() {
		super();
	}

	public ReportParameter(DataObjectPropertyType dataType,
			String displayName, String name, int orderNo, int rowIndex, String endText,
			ReportParamControlDescriptor descriptor, String aData) {
		super(dataType, displayName, name);
		this.orderNo = orderNo;
		this.rowIndex = rowIndex;
		this.endText = endText; 
		this.descriptor = descriptor;
		this.setPropertyData(aData);
	}

	/**
	 * Works only once setOwner has run, as Report.addParameter does; otherwise owner is null and
	 * this throws NullPointerException.
	 */
	public Connection getConnection(){
    	return owner.getConnection();
    }
	
	public void setOwner(Report owner) {
		this.owner = owner;
	}

	public ReportParamControlDescriptor getDescriptor() {
		return descriptor;
	}
    
	public String getParamData() {
    	return getPropertyData();
    }
    
    public void setParamData(String aData) {
    	setPropertyData(aData);
    }
}
