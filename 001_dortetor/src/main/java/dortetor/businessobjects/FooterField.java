/*
 * Accumulates a footer value for a ReportField: callers add int or float values, can count rows
 * for an average, and read a formatted string from getValue. For AVG and the percent function, the
 * caller must run calcAVG or calcPercentFirstSecondDivSecond before getValue. reset zeroes the
 * totals and the cached values, so one instance can serve several groups.
 */
package dortetor.businessobjects;

import java.util.ArrayList;

import dortetor.myutils.MathUtils;

public class FooterField {
	private String label="";
	private FooterFunctionType functionType=FooterFunctionType.STATIC_TEXT;
	private String value="";
	private ReportField owner=null;
	private Double aDoubleValue=new Double(0);
	private int aIntValue=0;
	private int aAvgCount=0;
	private ArrayList<ReportFieldCacheData> FieldCache=new ArrayList<ReportFieldCacheData>();
	
	
	public ArrayList<ReportFieldCacheData> getFieldCache() {
		return FieldCache;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public FooterFunctionType getFunctionType() {
		return functionType;
	}
	public void setFunctionType(FooterFunctionType functionType) {
		this.functionType = functionType;
	}
	public String getValue() {
		String aRes="";
		if (this.getFunctionType()==FooterFunctionType.COUNT){
			aRes=String.valueOf(aIntValue);
		}else{
		
		// owner must be set at this point; data types other than INTEGER and FLOAT leave the
		// result empty.
		switch (owner.getDataType()) {
		case	INTEGER:
			aRes=String.valueOf(aIntValue);
			break;
		case	FLOAT:
			// Right-aligned to width 9 with two decimals, so 3.456 prints as "     3.46".
			aRes=	String.format("%9.2f", aDoubleValue);	
			break;
		}
		}
		return aRes;
	}
	public ReportField getOwner() {
		return owner;
	}
	public void setOwner(ReportField owner) {
		this.owner = owner;
	}
	public FooterField(FooterFunctionType aFunctionType, String aLabel, ReportField aOwner){
		functionType=aFunctionType;
		label=aLabel;
		owner=aOwner;
		value="";
	}
	public FooterField(FooterFunctionType aFunctionType, String aLabel, ReportField aOwner,ArrayList<ReportFieldCacheData> FldCacheData){
		functionType=aFunctionType;
		label=aLabel;
		owner=aOwner;
		value="";
		FieldCache=FldCacheData;
	}
	private void resetFieldCacheData(){
		for (ReportFieldCacheData rfcd:FieldCache){
			rfcd.setFieldData(0);
		}
	}
	public void reset(){
		aDoubleValue=(double)0;
		aIntValue=0;
		value="";
		aAvgCount=0;
		if (FieldCache!=null){
			resetFieldCacheData();
		}
	}
	public void addValue(int aValue){
		aIntValue+=aValue;
	}
	public void addValue(float aValue){
		aDoubleValue+=aValue;
	}
	public void incAVGCount(){
		aAvgCount++;
	}
	/**
	 * Divides the running sum by the row count, so incAVGCount must have been called at least
	 * once; with a count of zero the INTEGER case throws ArithmeticException. Integer division
	 * truncates: a sum of 7 over 2 rows gives 3.
	 */
	public void calcAVG(){
		switch (owner.getDataType()) {
		case	INTEGER:
			aIntValue=aIntValue/aAvgCount;
			break;
		case	FLOAT:
			aDoubleValue=aDoubleValue/aAvgCount;	
			break;
		}

	}
	// (first - second) / second * 100, using the two cached values
	public void calcPercentFirstSecondDivSecond(){
		if (FieldCache==null){
			return;
		}
		if (FieldCache.size()!=2){
			return;
		}
		// With cached values 120 and 100 the result is (120-100)/100*100 = 20; a second value
		// equal to 0 gives 100 instead.
		if (MathUtils.equals(FieldCache.get(1).getFieldData(),0)){
			aDoubleValue=(double)100;
		}else{
			aDoubleValue=MathUtils.rnd2(((
										  FieldCache.get(0).getFieldData()-
										  FieldCache.get(1).getFieldData()
										)/
										FieldCache.get(1).getFieldData()
										)*100.0);
			
		}
	}
	public void prepareObjectFieldCache(int aPharmID){
		if (FieldCache==null){
			return;
		}
		for (ReportFieldCacheData rfcd:FieldCache){
			rfcd.setFieldName(rfcd.getFieldName()+aPharmID);
			rfcd.setFieldData(0);
		}
		
	}
	
}
