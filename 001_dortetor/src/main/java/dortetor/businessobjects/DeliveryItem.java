/*
 * Holds one line of a delivery as plain fields: ids, quantities, supplier and sale prices,
 * certificate, sticker and expiry, plus an owned Article and a back reference to its Delivery. The
 * constructor stores the delivery and then calls reset, which puts every field in its empty state
 * and takes the default sticker from that delivery's supplier. The quantity's display text comes
 * from DeliveryController, using the quantity, the measure id and the article.
 */
package dortetor.businessobjects;

import java.util.Date;

import dortetor.controller.DeliveryController;

public class DeliveryItem {
	private int ID;
	private int	DeliveryID;
	private int ParcelID;
	private int ShelfID;
	private int Quantity;
	private int MeasureID;
	private int QuantityLeft;
	private double SupplierUnitPrice;
	private double SupplierDiscount;
	private double BuyPrice;
	private double Overrate;
	private double SalePrice;
	private double Vat;
	private String CertificateNo;
	private Date CertificateDate;
	private String Sticker;
	private double Rebate;
	private int ArticleID;
	/**
	 * Created once with the item and never replaced; reset clears it in place through
	 * Article.reset, and getArticle hands out this same instance.
	 */
	private Article article=new Article();
	/**
	 * Starts at -1; reset does not touch it, so a value set with setRowID survives later resets.
	 */
	private int RowID=-1;
	private Delivery aDelivery=null;

	private String ParcelNo;
	private Date ExpiryDate;
	
	public int getRowID() {
		return RowID;
	}
	public void setRowID(int rowID) {
		RowID = rowID;
	}
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		this.ID = iD;
	}
	public int getDeliveryID() {
		return DeliveryID;
	}
	public void setDeliveryID(int DeliveryID) {
		this.DeliveryID = DeliveryID;
	}
	public int getParcelID() {
		return ParcelID;
	}
	public void setParcelID(int ParcelID) {
		this.ParcelID = ParcelID;
	}
	
	public int getShelfID() {
		return ShelfID;
	}
	public void setShelfID(int shelfID) {
		ShelfID = shelfID;
	}
	public int getQuantity() {
		return Quantity;
	}
	public void setQuantity(int Quantity) {
		this.Quantity = Quantity;
	}
	public int getMeasureID() {
		return MeasureID;
	}
	public void setMeasureID(int MeasureID) {
		this.MeasureID = MeasureID;
	}
	public int getQuantityLeft() {
		return QuantityLeft;
	}
	public void setQuantityLeft(int QuantityLeft) {
		this.QuantityLeft = QuantityLeft;
	}
	public double getSupplierUnitPrice() {
		return SupplierUnitPrice;
	}
	public void setSupplierUnitPrice(double SupplierUnitPrice) {
		this.SupplierUnitPrice = SupplierUnitPrice;
	}
	public double getSupplierDiscount() {
		return SupplierDiscount;
	}
	public void setSupplierDiscount(double SupplierDiscount) {
		this.SupplierDiscount = SupplierDiscount;
	}
	public double getBuyPrice() {
		return BuyPrice;
	}
	public void setBuyPrice(double BuyPrice) {
		this.BuyPrice = BuyPrice;
	}
	public double getOverrate() {
		return Overrate;
	}
	public void setOverrate(double Overrate) {
		this.Overrate = Overrate;
	}
	public double getSalePrice() {
		return SalePrice;
	}
	public void setSalePrice(double SalePrice) {
		this.SalePrice = SalePrice;
	}
	public double getVat() {
		return Vat;
	}
	public void setVat(double Vat) {
		this.Vat = Vat;
	}
	public String getCertificateNo() {
		return CertificateNo;
	}
	public void setCertificateNo(String CertificateNo) {
		this.CertificateNo = CertificateNo;
	}
	public Date getCertificateDate() {
		return CertificateDate;
	}
	public void setCertificateDate(Date CertificateDate) {
		this.CertificateDate = CertificateDate;
	}
	public String getSticker() {
		return Sticker;
	}
	public void setSticker(String Sticker) {
		this.Sticker = Sticker;
	}
	public double getRebate() {
		return Rebate;
	}
	public void setRebate(double Rebate) {
		this.Rebate = Rebate;
	}
	public int getArticleID() {
		return ArticleID;
	}
	public void setArticleID(int ArticleID) {
		this.ArticleID = ArticleID;
	}
	
	public Article getArticle() {
		return article;
	}
	
	public String getParcelNo() {
		return ParcelNo;
	}
	public void setParcelNo(String parcelNo) {
		ParcelNo = parcelNo;
	}
	public Date getExpiryDate() {
		return ExpiryDate;
	}
	public void setExpiryDate(Date expiryDate) {
		ExpiryDate = expiryDate;
	}
	/**
	 * Restores the empty state: ids become -1, quantities and money fields 0, text fields empty,
	 * ExpiryDate null and CertificateDate the current time.
	 */
	public void reset(){
		ID=-1;
		DeliveryID=-1;
		ParcelID=-1;
		ParcelNo="";
		ExpiryDate=null;
		ShelfID=-1;
		Quantity=0;
		MeasureID=-1;
		QuantityLeft=0;
		
		SupplierUnitPrice=0;
		SupplierDiscount=0;
		BuyPrice=0;
		Overrate=0;
		SalePrice=0;
		Vat=0;
		CertificateNo="";
		CertificateDate=new Date();
		// Read only when reset runs; a delivery assigned later through setADelivery does not
		// change Sticker until reset is called again.
		Sticker=getDefaultSticker();
		Rebate=0;
		ArticleID=-1;
		article.reset();
	}
	
	// Sticker of the delivery's supplier, "00" when there is none
	private String getDefaultSticker(){
		String aRes="00";
		if (aDelivery==null){
			return aRes;
		}
		// A delivery without a supplier keeps "00"; a supplier whose getSticker returns null makes
		// the result null.
		if (aDelivery.getSupplier()!=null){
			aRes=aDelivery.getSupplier().getSticker();
		}
		return aRes;
	}
	public String getQuantityVisual(){
		// Passes the raw quantity, its measure id and the owned article; the formatting is left
		// entirely to DeliveryController.quantityToString.
		return DeliveryController.quantityToString(Quantity,MeasureID,article);
	}
	
	public Delivery getADelivery() {
		return aDelivery;
	}
	public void setADelivery(Delivery aDelivery) {
		this.aDelivery = aDelivery;
	}
	public DeliveryItem(Delivery aDelivery) {
		super();
		// Must be assigned before reset, because reset reads aDelivery to pick the default
		// sticker; in the reverse order every new item would get "00".
		this.aDelivery = aDelivery;
		reset();
	}
	
	
	
}
