/*
 * Maps five object kinds to a numeric id, an upper-case label and a Bulgarian display text, and
 * finds a kind again from either its label or its id.
 */
package dortetor.businessobjects;

public enum NomObjectType {

	ARTICLE(1, "ARTICLE", "Стока"),
	ARTICLE_GROUP(2, "ARTICLE_GROUP", "Група стоки"),
	SUPPLIER(3, "SUPPLIER", "Доставчик"),
	PRODUCER(4, "PRODUCER", "Производител"),
	MEASURE_NAME(5, "MEASURE_NAME", "Мерна единица");
	
	private final int id;
	private final String label;
	private final String displayText;
	
	private NomObjectType(int id, String prmLabel, String prmText){
		this.id = id;
		this.label = prmLabel;
		this.displayText = prmText;
	}
	
	public int getId(){
		return this.id;	
	}

	/**
	 * Returns the label, which fromString matches against, so the two must stay in step.
	 */
	@Override
	public String toString() { 
		return label; 
	}
	
	public String getDisplayName(){ 
		return displayText; 
	}
	
	/**
	 * Case-insensitive linear scan: "article" finds ARTICLE; no match, including null input,
	 * returns null.
	 */
	public static NomObjectType fromString(String text) {
	    for (NomObjectType b : NomObjectType.values()) {
	    	if (b.toString().equalsIgnoreCase(text)) {
	    		return b;
	    	}
	    }
		return null;
	}
	
	/**
	 * Ids 1 to 5 match a constant; any other id returns null.
	 */
	public static NomObjectType fromId(int id) {
	    for (NomObjectType b : NomObjectType.values()) {
	    	if (b.id == id) {
	    		return b;
	    	}
	    }
		return null;
	}
}
