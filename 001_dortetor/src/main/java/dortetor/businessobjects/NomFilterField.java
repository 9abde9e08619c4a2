/*
 * A filter field built on DataObjectProperty that passes its property data to DBAdapter.quotedStr;
 * the flag chooses whether a percent sign is included.
 */
package dortetor.businessobjects;

import dortetor.controller.DBAdapter;

public class NomFilterField extends DataObjectProperty {

	public NomFilterField() {
		super();
	}

	public NomFilterField(DataObjectPropertyType dataType, String displayName,
			String name) {
		super(dataType, displayName, name);
	}
	public String getQuotedData(boolean aIncludePercentSign){
		String aRes=this.getPropertyData();
		aRes=DBAdapter.quotedStr(aRes,aIncludePercentSign);
		return aRes;
	}
	private boolean needQuotes(){
		if ((this.getDataType()==DataObjectPropertyType.STRING)||
			(this.getDataType()==DataObjectPropertyType.DATE)||
			(this.getDataType()==DataObjectPropertyType.DATETIME)){
			return true;
		}else{
			return false;
		}
	}

}
