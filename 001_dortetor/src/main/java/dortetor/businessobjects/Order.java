/*
 * Holds the parameters of one order calculation: supplier, delivery type, a period given as date
 * and time strings, an optional best-price window, filters by pharmacy, article group and
 * producer, and a document number and date. Every field except the connection starts at a sentinel
 * or default value: -1 for ids, empty strings, 0, false, or true for showing inactive articles.
 * reset() writes those same values back, so one instance can be reused from order to order. The
 * JDBC connection is only carried along here; reset() leaves it in place, and this class never
 * opens or closes it.
 */
package dortetor.businessobjects;

import java.sql.Connection;
import java.util.Date;

public class Order {
	
	/**
	 * -1 means no saved order yet; reset() restores it.
	 */
	private int ID = -1;
	private int SupplierID = -1;
	private int DeliveryTypeID = -1;
	private boolean ArticlesWithDeliveriesOnly = false; // В поръчка само Артикули по Доставки
	/**
	 * The caller owns this connection, and it survives reset() unchanged.
	 */
	private Connection connection = null;
	/**
	 * Period bounds stay unparsed strings here; an empty string is the starting value.
	 */
	private String ParamStartDate = ""; // външни параметри за изчисленията, начало на периода
	private String ParamEndDate = ""; // край на периода
	private String ParamStartTime = ""; // начален час
	private String ParamEndTime = ""; // краен час
	private boolean UseBestPrices = false; // външен параметър - използват ли се BestPrices
	private String BestPricesStartDate = ""; // външен параметър начало
	private String BestPricesEndDate = ""; // външен параметър край
	private int OrderType = 0; // тип на поръчката
	private String SelectedPharmacies = ""; // филтър по аптеки, ID-та разделени със запетая
	private boolean isConfirmed = false;
	private String ArticleGroupIDs = "";
	private int ProducerID = -1;
	/**
	 * The only flag that starts true, and reset() puts true back rather than false.
	 */
	private boolean ShowInactiveArticles = true;
	private int DocumentNo = 0;
	/**
	 * Stamped with the time the object is created.
	 */
	private Date DocumentDate = new Date();

	
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public int getSupplierID() {
		return SupplierID;
	}
	public void setSupplierID(int supplierID) {
		SupplierID = supplierID;
	}
	public int getDeliveryTypeID() {
		return DeliveryTypeID;
	}
	public void setDeliveryTypeID(int deliveryTypeID) {
		DeliveryTypeID = deliveryTypeID;
	}
	public boolean isArticlesWithDeliveriesOnly() {
		return ArticlesWithDeliveriesOnly;
	}
	public void setArticlesWithDeliveriesOnly(boolean articlesWithDeliveriesOnly) {
		ArticlesWithDeliveriesOnly = articlesWithDeliveriesOnly;
	}
	public Connection getConnection() {
		return connection;
	}
	public void setConnection(Connection connection) {
		this.connection = connection;
	}
	public String getParamStartDate() {
		return ParamStartDate;
	}
	public void setParamStartDate(String paramStartDate) {
		ParamStartDate = paramStartDate;
	}
	public String getParamEndDate() {
		return ParamEndDate;
	}
	public void setParamEndDate(String paramEndDate) {
		ParamEndDate = paramEndDate;
	}
	public String getParamStartTime() {
		return ParamStartTime;
	}
	public void setParamStartTime(String paramStartTime) {
		ParamStartTime = paramStartTime;
	}
	public String getParamEndTime() {
		return ParamEndTime;
	}
	public void setParamEndTime(String paramEndTime) {
		ParamEndTime = paramEndTime;
	}
	public boolean isUseBestPrices() {
		return UseBestPrices;
	}
	public void setUseBestPrices(boolean useBestPrices) {
		UseBestPrices = useBestPrices;
	}
	public String getBestPricesStartDate() {
		return BestPricesStartDate;
	}
	public void setBestPricesStartDate(String bestPricesStartDate) {
		BestPricesStartDate = bestPricesStartDate;
	}
	public String getBestPricesEndDate() {
		return BestPricesEndDate;
	}
	public void setBestPricesEndDate(String bestPricesEndDate) {
		BestPricesEndDate = bestPricesEndDate;
	}
	public int getOrderType() {
		return OrderType;
	}
	public void setOrderType(int orderType) {
		OrderType = orderType;
	}
	public String getSelectedPharmacies() {
		return SelectedPharmacies;
	}
	public void setSelectedPharmacies(String selectedPharmacies) {
		SelectedPharmacies = selectedPharmacies;
	}
	public boolean isConfirmed() {
		return isConfirmed;
	}
	public void setConfirmed(boolean isConfirmed) {
		this.isConfirmed = isConfirmed;
	}
	public String getArticleGroupIDs() {
		return ArticleGroupIDs;
	}
	public void setArticleGroupIDs(String articleGroupIDs) {
		ArticleGroupIDs = articleGroupIDs;
	}
	public int getProducerID() {
		return ProducerID;
	}
	public void setProducerID(int producerID) {
		ProducerID = producerID;
	}
	public boolean isShowInactiveArticles() {
		return ShowInactiveArticles;
	}
	public void setShowInactiveArticles(boolean showInactiveArticles) {
		ShowInactiveArticles = showInactiveArticles;
	}
	public int getDocumentNo() {
		return DocumentNo;
	}
	public void setDocumentNo(int documentNo) {
		DocumentNo = documentNo;
	}
	/**
	 * Returns the stored Date object itself, so a caller that changes it changes this order's
	 * date.
	 */
	public Date getDocumentDate() {
		return DocumentDate;
	}
	public void setDocumentDate(Date documentDate) {
		DocumentDate = documentDate;
	}
/**
 * Restores every field to its declared starting value except connection. DocumentDate gets a new
 * current time rather than the one from creation. A change to any default above must be repeated
 * here.
 */
public void reset() {
	
	ID = -1;
	SupplierID = -1;
	DeliveryTypeID = -1;
	ArticlesWithDeliveriesOnly = false;
	ParamStartDate = "";
	ParamEndDate = "";
	ParamStartTime = "";
	ParamEndTime = "";
	UseBestPrices = false;
	BestPricesStartDate = "";
	BestPricesEndDate = "";
	OrderType = 0;
	SelectedPharmacies = "";
	isConfirmed = false;	
	ArticleGroupIDs = "";
	ProducerID = -1;
	ShowInactiveArticles = true;
	DocumentNo = 0;
	DocumentDate = new Date();
}
}
