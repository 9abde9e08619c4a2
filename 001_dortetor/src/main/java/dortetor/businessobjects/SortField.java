/*
 * One sort criterion: field name, display name, field type, a numeric id and direction, defaulting
 * to an ascending general field. getSignature turns name, type and id into a string key that
 * Report.findSortFieldBySignature matches against, so two sort fields with equal name, type and id
 * are treated as the same.
 */
package dortetor.businessobjects;

public class SortField {
    private String name = "";
    private String displayName = "";
    private FieldType fieldType = FieldType.GENERAL_FIELD;
    private int pharmId = 0;
    private SortType sortType = SortType.ASC;
    
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	public void setFieldType(FieldType fieldType) {
		this.fieldType = fieldType;
	}

	public int getPharmId() {
		return pharmId;
	}

	public void setPharmId(int pharmId) {
		this.pharmId = pharmId;
	}

	public SortType getSortType() {
		return sortType;
	}

	public void setSortType(SortType sortType) {
		this.sortType = sortType;
	}
    
    private String getFieldTypeStr() {
    	String aRes = "";
    	switch(fieldType) {
    	case GENERAL_FIELD:
    		aRes = "gnr";
    		break;
    	case OBJECT_FIELD:
    		aRes = "obj";
    		break;
    	case TOTAL_FIELD:
    		aRes = "ttl";
    		break;
    	default:
    		aRes = "";
    		break;
    	}
    	return aRes;
    }
    
    /**
     * Joins the prefix srt, the name, a three-letter type code and pharmId: name qty with
     * OBJECT_FIELD and pharmId 5 gives srtqtyobj5. A field type without a code adds nothing
     * between name and id.
     */
    public String getSignature() {
    	return String.format("srt%1$s%2$s%3$d",this.name, this.getFieldTypeStr(), this.pharmId);
    }
    
    public SortField(String name, String displayName, FieldType fieldType, int pharmId,
    		SortType sortType ) {
    	this.name = name;
    	this.displayName = displayName;
    	this.fieldType = fieldType;
    	this.pharmId = pharmId;
    	this.sortType = sortType; 
    }
	    
}
