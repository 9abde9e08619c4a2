/*
 * Describes one unit of measure for an article: its id, a measure name id, a Factor and an atomic
 * flag. The no-argument constructor leaves ID and ArticleID at 0, Factor at 1 and IsAtomic false.
 */
package dortetor.businessobjects;

public class Measure {
	private int ID=0;
	private int ArticleID=0;
	private int MeasureNameID=0;
	private int Factor=1;
	private boolean IsAtomic=false;
	
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public int getArticleID() {
		return ArticleID;
	}
	public void setArticleID(int articleID) {
		ArticleID = articleID;
	}
	public int getMeasureNameID() {
		return MeasureNameID;
	}
	public void setMeasureNameID(int measureNameID) {
		MeasureNameID = measureNameID;
	}
	public int getFactor() {
		return Factor;
	}
	public void setFactor(int factor) {
		Factor = factor;
	}
	public boolean isAtomic() {
		return IsAtomic;
	}
	public void setAtomic(boolean isAtomic) {
		IsAtomic = isAtomic;
	}
	public Measure(){
		
	}
	/**
	 * The parameters run article, factor, id, atomic flag, name id, which is not the field order.
	 */
	public Measure(int aArticleID,int aFactor,int aID,boolean aIsAtomic,int aMeasureNameID){
		ArticleID=aArticleID;
		Factor=aFactor;
		ID=aID;
		IsAtomic=aIsAtomic;
		MeasureNameID=aMeasureNameID;
	}
}
