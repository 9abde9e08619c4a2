/*
 * Carries one row of order data for an article: its id, code and name, quantity ordered and buy
 * price for the article and as separate totals, a total article count, minimum and maximum
 * reserve, stock left and sold, measure name and two factors. It is a plain holder with a getter
 * and setter per field and no logic or checks. Fields start at -1 for the article id, 1 for both
 * factors, and 0 or an empty string for the rest.
 */
package dortetor.businessobjects;

public class OrderInfo {
	/**
	 * -1 marks a row with no article set.
	 */
	private int ArticleID = -1;
	private int ArticleQuantityOrdered = 0;
	/**
	 * Prices are float, so totals built from many rows carry float rounding.
	 */
	private float ArticleTotalBuyPrice = 0;
	/**
	 * These totals are separate from the Article-prefixed pair above; nothing here computes one
	 * from the other or keeps them in step.
	 */
	private int QuantityOrdered = 0;
	private float TotalBuyPrice = 0;
	/**
	 * Set only from outside; no code in this class counts anything.
	 */
	private int TotalArticleCount = 0;
	private String ArticleNZOKCode = "";
	private String ArticleCyrName = "";
	/**
	 * Reserve limits are whole numbers, while the quantities left and sold below are float and can
	 * hold fractions.
	 */
	private int ArticleQuantityMinReserve = 0;
	private int ArticleQuantityMaxReserve = 0;
	private float ArticleQuantityLeft = 0;
	private float ArticleQuantitySold = 0;
	private String ArticleMeasureName = "";
	/**
	 * Both factors start at 1, not 0, so a row that never sets them holds 1.
	 */
	private int ArticleAtomicFactor = 1;
	private int ArticleAutoDelFactor = 1;

	public int getArticleID() {
		return ArticleID;
	}
	public void setArticleID(int articleID) {
		ArticleID = articleID;
	}
	public int getArticleQuantityOrdered() {
		return ArticleQuantityOrdered;
	}
	public void setArticleQuantityOrdered(int articleQuantityOrdered) {
		ArticleQuantityOrdered = articleQuantityOrdered;
	}
	public float getArticleTotalBuyPrice() {
		return ArticleTotalBuyPrice;
	}
	public void setArticleTotalBuyPrice(float articleTotalBuyPrice) {
		ArticleTotalBuyPrice = articleTotalBuyPrice;
	}
	public int getQuantityOrdered() {
		return QuantityOrdered;
	}
	public void setQuantityOrdered(int quantityOrdered) {
		QuantityOrdered = quantityOrdered;
	}
	public float getTotalBuyPrice() {
		return TotalBuyPrice;
	}
	public void setTotalBuyPrice(float totalBuyPrice) {
		TotalBuyPrice = totalBuyPrice;
	}
	public int getTotalArticleCount() {
		return TotalArticleCount;
	}
	public void setTotalArticleCount(int totalArticleCount) {
		TotalArticleCount = totalArticleCount;
	}
	public String getArticleNZOKCode() {
		return ArticleNZOKCode;
	}
	public void setArticleNZOKCode(String articleNZOKCode) {
		ArticleNZOKCode = articleNZOKCode;
	}
	public String getArticleCyrName() {
		return ArticleCyrName;
	}
	public void setArticleCyrName(String articleCyrName) {
		ArticleCyrName = articleCyrName;
	}
	public int getArticleQuantityMinReserve() {
		return ArticleQuantityMinReserve;
	}
	public void setArticleQuantityMinReserve(int articleQuantityMinReserve) {
		ArticleQuantityMinReserve = articleQuantityMinReserve;
	}
	public int getArticleQuantityMaxReserve() {
		return ArticleQuantityMaxReserve;
	}
	public void setArticleQuantityMaxReserve(int articleQuantityMaxReserve) {
		ArticleQuantityMaxReserve = articleQuantityMaxReserve;
	}
	public float getArticleQuantityLeft() {
		return ArticleQuantityLeft;
	}
	public void setArticleQuantityLeft(float articleQuantityLeft) {
		ArticleQuantityLeft = articleQuantityLeft;
	}
	public float getArticleQuantitySold() {
		return ArticleQuantitySold;
	}
	public void setArticleQuantitySold(float articleQuantitySold) {
		ArticleQuantitySold = articleQuantitySold;
	}
	public String getArticleMeasureName() {
		return ArticleMeasureName;
	}
	public void setArticleMeasureName(String articleMeasureName) {
		ArticleMeasureName = articleMeasureName;
	}
	public int getArticleAtomicFactor() {
		return ArticleAtomicFactor;
	}
	public void setArticleAtomicFactor(int articleAtomicFactor) {
		ArticleAtomicFactor = articleAtomicFactor;
	}
	public int getArticleAutoDelFactor() {
		return ArticleAutoDelFactor;
	}
	public void setArticleAutoDelFactor(int articleAutoDelFactor) {
		ArticleAutoDelFactor = articleAutoDelFactor;
	}
	
	
	
}
