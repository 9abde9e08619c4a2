/*
 * Computes the prices of one article in a pharmacy delivery: supplier unit price, buy price,
 * supplier discount, pharmacy overrate and sale price, each derived from the others, plus ceilings
 * on supplier and sale prices. The constructor takes the connection from GeneralOptions, loads
 * price bands through MinistryPricesInfo and calls reset. Callers then set the delivery, prices,
 * discounts and MustRecalculate flags and call calculateAll, which runs the single calculations in
 * a fixed order over the shared price fields. A sale price may come from a configured source read
 * through ArticleController before falling back to the overrate formula, and NZOK deliveries cap
 * it at NZOKPrice.
 */
package dortetor.businessobjects;

import java.sql.Connection;

import dortetor.controller.ArticleController;
import dortetor.myutils.MathUtils;

public class DeliveryPriceCalculation {
	/**
	 * Price band limits and per-band ceiling percentages, each read once in the constructor
	 * through AxpCentralEnvVariables.getDoubleVarValue by variable name, with a built-in value
	 * passed as the default. The setters let a caller change a value afterwards. Being an inner
	 * class, each instance belongs to a DeliveryPriceCalculation.
	 */
	public class MinistryPricesInfo{
		private double MaxSupplierOverrateForMinistryGroupB = 0d;
		private double MaxSupplierOverrateForMinistryGroupA = 0d;
		private double MaxSupplierOverrateForMinistryGroupC = 0d;
		private double MaxSupplierOverrateForMinistryGroupD = 0d;
		public double getMaxSupplierOverrateForMinistryGroupB() {
			return MaxSupplierOverrateForMinistryGroupB;
		}
		public void setMaxSupplierOverrateForMinistryGroupB(
				double maxSupplierOverrateForMinistryGroupB) {
			MaxSupplierOverrateForMinistryGroupB = maxSupplierOverrateForMinistryGroupB;
		}
		
		public double getMaxSupplierOverrateForMinistryGroupA() {
			return MaxSupplierOverrateForMinistryGroupA;
		}
		public void setMaxSupplierOverrateForMinistryGroupA(
				double maxSupplierOverrateForMinistryGroupA) {
			MaxSupplierOverrateForMinistryGroupA = maxSupplierOverrateForMinistryGroupA;
		}
		public double getMaxSupplierOverrateForMinistryGroupC() {
			return MaxSupplierOverrateForMinistryGroupC;
		}
		public void setMaxSupplierOverrateForMinistryGroupC(
				double maxSupplierOverrateForMinistryGroupC) {
			MaxSupplierOverrateForMinistryGroupC = maxSupplierOverrateForMinistryGroupC;
		}
		public double getMaxSupplierOverrateForMinistryGroupD() {
			return MaxSupplierOverrateForMinistryGroupD;
		}
		public void setMaxSupplierOverrateForMinistryGroupD(
				double maxSupplierOverrateForMinistryGroupD) {
			MaxSupplierOverrateForMinistryGroupD = maxSupplierOverrateForMinistryGroupD;
		}
		private double MaxPharmacyOverrateForMinistryGroupA = 0d;
		private double MaxPharmacyOverrateForMinistryGroupB = 0d;
		private double MaxPharmacyOverrateForMinistryGroupC = 0d;
		private double MaxPharmacyOverrateForMinistryGroupD = 0d;
		public double getMaxPharmacyOverrateForMinistryGroupA() {
			return MaxPharmacyOverrateForMinistryGroupA;
		}
		public void setMaxPharmacyOverrateForMinistryGroupA(
				double maxPharmacyOverrateForMinistryGroupA) {
			MaxPharmacyOverrateForMinistryGroupA = maxPharmacyOverrateForMinistryGroupA;
		}
		public double getMaxPharmacyOverrateForMinistryGroupB() {
			return MaxPharmacyOverrateForMinistryGroupB;
		}
		public void setMaxPharmacyOverrateForMinistryGroupB(
				double maxPharmacyOverrateForMinistryGroupB) {
			MaxPharmacyOverrateForMinistryGroupB = maxPharmacyOverrateForMinistryGroupB;
		}
		public double getMaxPharmacyOverrateForMinistryGroupC() {
			return MaxPharmacyOverrateForMinistryGroupC;
		}
		public void setMaxPharmacyOverrateForMinistryGroupC(
				double maxPharmacyOverrateForMinistryGroupC) {
			MaxPharmacyOverrateForMinistryGroupC = maxPharmacyOverrateForMinistryGroupC;
		}
		public double getMaxPharmacyOverrateForMinistryGroupD() {
			return MaxPharmacyOverrateForMinistryGroupD;
		}
		public void setMaxPharmacyOverrateForMinistryGroupD(
				double maxPharmacyOverrateForMinistryGroupD) {
			MaxPharmacyOverrateForMinistryGroupD = maxPharmacyOverrateForMinistryGroupD;
		}
		/**
		 * Base price bands: a BasePrice up to A (inclusive) is group A, up to B group B, up to C
		 * group C, and anything above C group D; the checks run in that order, so the limits only
		 * make sense ascending.
		 */
		private double UpperLimitPriceGroupA = 0d;
		private double UpperLimitPriceGroupB = 0d;
		private double UpperLimitPriceGroupC = 0d;
		
		public double getUpperLimitPriceGroupA() {
			return UpperLimitPriceGroupA;
		}
		public void setUpperLimitPriceGroupA(double upperLimitPriceGroupA) {
			UpperLimitPriceGroupA = upperLimitPriceGroupA;
		}
		public double getUpperLimitPriceGroupB() {
			return UpperLimitPriceGroupB;
		}
		public void setUpperLimitPriceGroupB(double upperLimitPriceGroupB) {
			UpperLimitPriceGroupB = upperLimitPriceGroupB;
		}
		public double getUpperLimitPriceGroupC() {
			return UpperLimitPriceGroupC;
		}
		public void setUpperLimitPriceGroupC(double upperLimitPriceGroupC) {
			UpperLimitPriceGroupC = upperLimitPriceGroupC;
		}
		/**
		 * SupplierUnitPrice limits that pick the overrate group in
		 * obtainGeneralOptionsPharmacyOverrate when the delivery is not taxed; the tax-registered
		 * set below is used for taxed deliveries.
		 */
		private double MaxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupC = 0d;
		private double MaxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupA = 0d;
		private double MaxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupB = 0d;
		
		public double getMaxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupC() {
			return MaxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupC;
		}
		public void setMaxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupC(
				double maxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupC) {
			MaxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupC = maxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupC;
		}
		public double getMaxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupA() {
			return MaxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupA;
		}
		public void setMaxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupA(
				double maxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupA) {
			MaxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupA = maxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupA;
		}
		public double getMaxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupB() {
			return MaxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupB;
		}
		public void setMaxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupB(
				double maxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupB) {
			MaxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupB = maxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupB;
		}
		private double MaxBuyPriceFromTaxRegisteredSupplierForMinistryGroupA = 0d;
		private double MaxBuyPriceFromTaxRegisteredSupplierForMinistryGroupB = 0d;
		private double MaxBuyPriceFromTaxRegisteredSupplierForMinistryGroupC = 0d;
		/**
		 * Variable names under which the constructor looks up each value.
		 */
		private static final String cMaxSuppOverForMinGroupAVarName = "MaxSupplierOverrateMinistryGroupA";
		private static final String cMaxSuppOverForMinGroupBVarName = "MaxSupplierOverrateMinistryGroupB";
		private static final String cMaxSuppOverForMinGroupCVarName = "MaxSupplierOverrateMinistryGroupC";
		private static final String cMaxSuppOverForMinGroupDVarName = "MaxSupplierOverrateMinistryGroupD";
		private static final String cMaxPharmOverForMinGroupAVarName = "MaxPharmacyOverrateForMinistryGroupA";
		private static final String cMaxPharmOverForMinGroupBVarName = "MaxPharmacyOverrateForMinistryGroupB";
		private static final String cMaxPharmOverForMinGroupCVarName = "MaxPharmacyOverrateForMinistryGroupC";
		private static final String cMaxPharmOverForMinGroupDVarName = "MaxPharmacyOverrateForMinistryGroupD";
		private static final String cUpperLimitPriceGroupAVarName = "UpperLimitPriceGroupA";
		private static final String cUpperLimitPriceGroupBVarName = "UpperLimitPriceGroupB";
		private static final String cUpperLimitPriceGroupCVarName = "UpperLimitPriceGroupC";
		private static final String cUpperLimitPriceGroupDVarName = "UpperLimitPriceGroupD";
		private static final String cMaxBuyPriceFromNonTaxRegSuppForMinGroupAVarName = "MaxBuyPriceFromNonTaxRegSuppForMinGroupA";
		private static final String cMaxBuyPriceFromNonTaxRegSuppForMinGroupBVarName = "MaxBuyPriceFromNonTaxRegSuppForMinGroupB";
		private static final String cMaxBuyPriceFromNonTaxRegSuppForMinGroupCVarName = "MaxBuyPriceFromNonTaxRegSuppForMinGroupC";
		private static final String cMaxBuyPriceFromTaxRegSuppForMinGroupAVarName = "MaxBuyPriceFromTaxRegSuppForMinGroupA";
		private static final String cMaxBuyPriceFromTaxRegSuppForMinGroupBVarName = "MaxBuyPriceFromTaxRegSuppForMinGroupB";
		private static final String cMaxBuyPriceFromTaxRegSuppForMinGroupCVarName = "MaxBuyPriceFromTaxRegSuppForMinGroupC";
		
		
		public double getMaxBuyPriceFromTaxRegisteredSupplierForMinistryGroupA() {
			return MaxBuyPriceFromTaxRegisteredSupplierForMinistryGroupA;
		}
		public void setMaxBuyPriceFromTaxRegisteredSupplierForMinistryGroupA(
				double maxBuyPriceFromTaxRegisteredSupplierForMinistryGroupA) {
			MaxBuyPriceFromTaxRegisteredSupplierForMinistryGroupA = maxBuyPriceFromTaxRegisteredSupplierForMinistryGroupA;
		}
		public double getMaxBuyPriceFromTaxRegisteredSupplierForMinistryGroupB() {
			return MaxBuyPriceFromTaxRegisteredSupplierForMinistryGroupB;
		}
		public void setMaxBuyPriceFromTaxRegisteredSupplierForMinistryGroupB(
				double maxBuyPriceFromTaxRegisteredSupplierForMinistryGroupB) {
			MaxBuyPriceFromTaxRegisteredSupplierForMinistryGroupB = maxBuyPriceFromTaxRegisteredSupplierForMinistryGroupB;
		}
		public double getMaxBuyPriceFromTaxRegisteredSupplierForMinistryGroupC() {
			return MaxBuyPriceFromTaxRegisteredSupplierForMinistryGroupC;
		}
		public void setMaxBuyPriceFromTaxRegisteredSupplierForMinistryGroupC(
				double maxBuyPriceFromTaxRegisteredSupplierForMinistryGroupC) {
			MaxBuyPriceFromTaxRegisteredSupplierForMinistryGroupC = maxBuyPriceFromTaxRegisteredSupplierForMinistryGroupC;
		}
		public MinistryPricesInfo(Connection aConn){
			
				// Values passed as defaults with each lookup: overrates are percentages, upper
				// limits are compared with BasePrice, buy price limits with SupplierUnitPrice.
				final double cMaxSuppOverForMinGroupADefVarValue = 9;
				final double cMaxSuppOverForMinGroupBDefVarValue = 9;
				final double cMaxSuppOverForMinGroupCDefVarValue = 8;
				final double cMaxSuppOverForMinGroupDDefVarValue = 6;
				final double cMaxPharmOverForMinGroupADefVarValue = 22;
				final double cMaxPharmOverForMinGroupBDefVarValue = 22;
				final double cMaxPharmOverForMinGroupCDefVarValue = 20;
				final double cMaxPharmOverForMinGroupDDefVarValue = 18;
				final double cUpperLimitPriceGroupADefVarValue = 1;
				final double cUpperLimitPriceGroupBDefVarValue = 10;
				final double cUpperLimitPriceGroupCDefVarValue = 30;
				final double cMaxBuyPriceFromNonTaxRegSuppForMinGroupADefVarValue = 1.29d;
				final double cMaxBuyPriceFromNonTaxRegSuppForMinGroupBDefVarValue = 12.9d;
				final double cMaxBuyPriceFromNonTaxRegSuppForMinGroupCDefVarValue = 37.81d;
				final double cMaxBuyPriceFromTaxRegSuppForMinGroupADefVarValue = 1.3d;
				final double cMaxBuyPriceFromTaxRegSuppForMinGroupBDefVarValue = 12.97d;
				final double cMaxBuyPriceFromTaxRegSuppForMinGroupCDefVarValue = 38.17d;
				// Reads through the connection handed in, so the connection must be usable when
				// the outer constructor runs.
				AxpCentralEnvVariables aEnvVars = new AxpCentralEnvVariables(aConn);
			MaxSupplierOverrateForMinistryGroupA = aEnvVars.getDoubleVarValue(cMaxSuppOverForMinGroupAVarName,cMaxSuppOverForMinGroupADefVarValue);
			MaxSupplierOverrateForMinistryGroupB = aEnvVars.getDoubleVarValue(cMaxSuppOverForMinGroupBVarName,cMaxSuppOverForMinGroupBDefVarValue);
			MaxSupplierOverrateForMinistryGroupC = aEnvVars.getDoubleVarValue(cMaxSuppOverForMinGroupCVarName,cMaxSuppOverForMinGroupCDefVarValue);
			MaxSupplierOverrateForMinistryGroupD = aEnvVars.getDoubleVarValue(cMaxSuppOverForMinGroupDVarName,cMaxSuppOverForMinGroupDDefVarValue);
			
			MaxPharmacyOverrateForMinistryGroupA = aEnvVars.getDoubleVarValue(cMaxPharmOverForMinGroupAVarName,cMaxPharmOverForMinGroupADefVarValue);
			MaxPharmacyOverrateForMinistryGroupB = aEnvVars.getDoubleVarValue(cMaxPharmOverForMinGroupBVarName,cMaxPharmOverForMinGroupBDefVarValue);
			MaxPharmacyOverrateForMinistryGroupC = aEnvVars.getDoubleVarValue(cMaxPharmOverForMinGroupCVarName,cMaxPharmOverForMinGroupCDefVarValue);
			MaxPharmacyOverrateForMinistryGroupD = aEnvVars.getDoubleVarValue(cMaxPharmOverForMinGroupDVarName,cMaxPharmOverForMinGroupDDefVarValue);
			
			UpperLimitPriceGroupA = aEnvVars.getDoubleVarValue(cUpperLimitPriceGroupAVarName,cUpperLimitPriceGroupADefVarValue);
			UpperLimitPriceGroupB = aEnvVars.getDoubleVarValue(cUpperLimitPriceGroupBVarName,cUpperLimitPriceGroupBDefVarValue);
			UpperLimitPriceGroupC = aEnvVars.getDoubleVarValue(cUpperLimitPriceGroupCVarName,cUpperLimitPriceGroupCDefVarValue);
			
			MaxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupA = aEnvVars.getDoubleVarValue(cMaxBuyPriceFromNonTaxRegSuppForMinGroupAVarName, cMaxBuyPriceFromNonTaxRegSuppForMinGroupADefVarValue);
			MaxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupB = aEnvVars.getDoubleVarValue(cMaxBuyPriceFromNonTaxRegSuppForMinGroupBVarName, cMaxBuyPriceFromNonTaxRegSuppForMinGroupBDefVarValue);
			MaxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupC = aEnvVars.getDoubleVarValue(cMaxBuyPriceFromNonTaxRegSuppForMinGroupCVarName, cMaxBuyPriceFromNonTaxRegSuppForMinGroupCDefVarValue);
			
			
			MaxBuyPriceFromTaxRegisteredSupplierForMinistryGroupA = aEnvVars.getDoubleVarValue(cMaxBuyPriceFromTaxRegSuppForMinGroupAVarName, cMaxBuyPriceFromTaxRegSuppForMinGroupADefVarValue);
			MaxBuyPriceFromTaxRegisteredSupplierForMinistryGroupB = aEnvVars.getDoubleVarValue(cMaxBuyPriceFromTaxRegSuppForMinGroupBVarName, cMaxBuyPriceFromTaxRegSuppForMinGroupBDefVarValue);
			MaxBuyPriceFromTaxRegisteredSupplierForMinistryGroupC = aEnvVars.getDoubleVarValue(cMaxBuyPriceFromTaxRegSuppForMinGroupCVarName, cMaxBuyPriceFromTaxRegSuppForMinGroupCDefVarValue);
			
		}
		
	}
	/**
	 * When true the delivery item carries the article VAT (see getDeliveryItemVAT) and
	 * tax-registered supplier limits choose the overrate group; reset sets it to true.
	 */
	private boolean IsDeliveryTaxed= false;
	private boolean IsSupplierDiscountMethodMathematical= false;
	private boolean IsPharmacyTaxRegistered= false;
	/**
	 * When true the overrate is applied to BuyPrice, which already includes discounts and delivery
	 * VAT; when false it is applied to SupplierUnitPrice grossed up by the delivery VAT.
	 */
	private boolean MustCalculateOverrateOverBuyPrice= false;
	/**
	 * Percentage, 20 after resetArticleDependent; every VAT getter derives from it.
	 */
	private double ArticleVAT =0;
	private double DeliveryItemVAT = 0;
	private double BasePrice = 0;
	private double SupplierUnitPrice = 0;
	/**
	 * Discounts are percentages; TotalDiscount is not cleared by resetArticleDependent, so it
	 * carries over between articles.
	 */
	private double TotalDiscount = 0d;
	private double SupplierDiscount = 0d;
	private double BuyPrice = 0d;
	/**
	 * Percentage markup of the sale price over the price base chosen by
	 * MustCalculateOverrateOverBuyPrice.
	 */
	private double Overrate = 0d;
	private double SalePrice = 0d;
	/**
	 * -1 means no NZOK price; any value above -1 turns on NZOK capping of sale prices and the NZOK
	 * overrate groups.
	 */
	private double NZOKPrice = 0d;
	/**
	 * Tell calculateAll which values to derive; calculateAll reads but never clears them, only the
	 * reset methods do.
	 */
	private boolean MustRecalculateBuyPrice = false;
	private boolean MustRecalculatePharmacyOverrate = false;
	private boolean MustRecalculateSalePrice = false;
	private boolean MustRecalculateSupplierUnitPrice = false;
	private MinistryPricesInfo PriceInfo = null;
	/**
	 * isNZOKDelivery dereferences this, so it must be set through setDelivery before any sale
	 * price or price source method runs.
	 */
	private Delivery aDelivery = null;
	private Article aArticle = null;
	private Connection conn = null;
	private GeneralOptions aGeneralOptions = null;
	
	public void setDelivery(Delivery delivery) {
		aDelivery = delivery;
	}

	public void setOverrate(double overrate) {
		Overrate = overrate;
	}

	public double getNZOKPrice() {
		return NZOKPrice;
	}

	public void setNZOKPrice(double price) {
		NZOKPrice = price;
	}

	public void setBasePrice(double basePrice) {
		BasePrice = basePrice;
	}

	
	public void setSupplierDiscountMethodMathematical(
			boolean isSupplierDiscountMethodMathematical) {
		IsSupplierDiscountMethodMathematical = isSupplierDiscountMethodMathematical;
	}



	public void setPharmacyTaxRegistered(boolean isPharmacyTaxRegistered) {
		IsPharmacyTaxRegistered = isPharmacyTaxRegistered;
	}



	public void setMustCalculateOverrateOverBuyPrice(
			boolean mustCalculateOverrateOverBuyPrice) {
		MustCalculateOverrateOverBuyPrice = mustCalculateOverrateOverBuyPrice;
	}



	public void setMustRecalculateBuyPrice(boolean mustRecalculateBuyPrice) {
		MustRecalculateBuyPrice = mustRecalculateBuyPrice;
	}



	public void setMustRecalculatePharmacyOverrate(
			boolean mustRecalculatePharmacyOverrate) {
		MustRecalculatePharmacyOverrate = mustRecalculatePharmacyOverrate;
	}



	public void setMustRecalculateSalePrice(boolean mustRecalculateSalePrice) {
		MustRecalculateSalePrice = mustRecalculateSalePrice;
	}



	public void setMustRecalculateSupplierUnitPrice(
			boolean mustRecalculateSupplierUnitPrice) {
		MustRecalculateSupplierUnitPrice = mustRecalculateSupplierUnitPrice;
	}



	/**
	 * Delivery type ID 2 counts as an NZOK delivery; every other ID is a direct sale.
	 */
	private boolean isNZOKDelivery(){
		if (aDelivery.getDelTypeID() == 2){
			return true;
		}
		else{
			return false;
		}
		
	}/*isNZOKDelivery*/
	
	/**
	 * A delivery object of type ADelivery is automatic; a null delivery gives false.
	 */
	private boolean isAutoDelivery(){
		return aDelivery instanceof ADelivery;		
	}/*isAutoDelivery*/
	
	/**
	 * Returns 0 when the sale price is acceptable, 2 when an NZOK price is set and lies below the
	 * unrounded SalePrice, and 1 when no NZOK price is set and the rounded sale price exceeds the
	 * rounded maximum sale price; no message is shown.
	 */
	public int checkSalePriceNoMessages(){
		int aRes = 0;
		if (NZOKPrice > -1) {
			if (NZOKPrice < SalePrice) {
				aRes = 2;
			}
		} else {
			if (getSalePrice() > MathUtils.rnd2(getMaxSalePrice())) {
				aRes = 1;
			}
		}
		return aRes; 
	}/*checkSalePriceNoMessages*/



	public double getTotalDiscount() {
		return TotalDiscount;
	}
	
	public void setArticleVAT(double articleVAT) {
		ArticleVAT = articleVAT;
	}

	public void setTotalDiscount(double totalDiscount) {
		TotalDiscount = totalDiscount;
	}

	public double getSupplierDiscount() {
		return SupplierDiscount;
	}

	public void setSupplierDiscount(double supplierDiscount) {
		SupplierDiscount = supplierDiscount;
	}

	public void setSupplierUnitPrice(double supplierUnitPrice) {
		SupplierUnitPrice = supplierUnitPrice;
	}

	public void setBuyPrice(double buyPrice) {
		BuyPrice = buyPrice;
	}
	
	public void setSalePrice(double salePrice) {
		SalePrice = salePrice;
	}

	/**
	 * Derives the supplier discount back from BuyPrice, stores it in SupplierDiscount and returns
	 * it. Example: BuyPrice 12 with 20% VAT gives 10 net; with SupplierUnitPrice 20 and no total
	 * discount the mathematical method yields 100 - 1000/20 = 50, the other method 100*20/10 - 100
	 * = 100.
	 */
	public double recalculateSupplierDiscount() {
		double aBuyPriceNoVAT = 0;
		double aRes = 0d;
		// Strips the delivery VAT so the net price can be compared with the VAT-free
		// SupplierUnitPrice.
		aBuyPriceNoVAT = BuyPrice / (1d + percentTo(getDeliveryItemVAT()));
		
		// A zero net buy price means everything was discounted: 100% when there is any price to
		// discount from, else 0.
		if (MathUtils.equals(aBuyPriceNoVAT, 0d)) {
			aRes = (BasePrice > 0)| (SupplierUnitPrice > 0) ?  100d : 0d;
			SupplierDiscount = aRes; 
			return aRes;
		}//if BuyPrice == 0
		
		if (isSupplierDiscountMethodMathematical()) {
			if ((
					MathUtils.equals(SupplierUnitPrice, 0d)
					)|(
							MathUtils.equals(1d - (getTotalDiscount()/100d), 0d)
							)) {
				aRes = 0d;
			} else {
				// inverse of BuyPrice = SupplierUnitPrice * (1 - SupplierDiscount%) * (1 - TotalDiscount%)
				aRes = 100d - (100d * aBuyPriceNoVAT) / (SupplierUnitPrice * (1d - (getTotalDiscount()/100d)));
			}
		} else {
			if ((MathUtils.equals(aBuyPriceNoVAT, 0d))|( MathUtils.equals(1d + (getTotalDiscount()/100d), 0d))) {
				aRes = 0d;
			} else {
				// inverse of BuyPrice = SupplierUnitPrice / (1 + SupplierDiscount%) / (1 + TotalDiscount%)
				aRes = ((100d * SupplierUnitPrice) /(aBuyPriceNoVAT * (1d + (getTotalDiscount()/100d)))) - 100d;
			}
		}
		
		// A buy price above what the discounts allow would give a negative discount; it is floored
		// at 0.
		if (aRes < 0){
			aRes = 0d;
		}
		SupplierDiscount = aRes;
		return aRes;
	}//recalculateSupplierDiscount


	
	/**
	 * Clears all four recalculation flags so the next calculateAll derives nothing until new flags
	 * are set.
	 */
	public void resetCalculationFlags(){
		MustRecalculateBuyPrice = false;
		MustRecalculatePharmacyOverrate = false;
		MustRecalculateSalePrice = false;
		MustRecalculateSupplierUnitPrice = false;
	}
	
	/**
	 * Prepares for a new article: VAT back to 20%, all prices and the supplier discount to zero,
	 * NZOKPrice to -1 (none), the article reference dropped and the flags cleared.
	 */
	public void resetArticleDependent(){
		ArticleVAT = 20d;
		BasePrice = 0d;
		SupplierUnitPrice = 0d;
		SupplierDiscount = 0d;
		NZOKPrice = -1;
		BuyPrice = 0d;
		Overrate = 0d;
		SalePrice = 0d;
		aArticle = null;
		this.resetCalculationFlags();
	}//resetArticleDependent
	
	/**
	 * Clears the same four flags as resetCalculationFlags.
	 */
	public void resetRecalculationFlags(){
		MustRecalculateBuyPrice = false;
		MustRecalculatePharmacyOverrate = false;
		MustRecalculateSalePrice = false;
		MustRecalculateSupplierUnitPrice = false;		
	}
	/**
	 * Restores the delivery-wide defaults: taxed delivery, mathematical discount method, tax
	 * registration from the general options, and overrate over buy price when the sale price
	 * calculation type is 1; then clears the article values. Needs aGeneralOptions set, so the
	 * constructor assigns it first.
	 */
	public void reset(){
		IsDeliveryTaxed= true;
		IsSupplierDiscountMethodMathematical= true;
		IsPharmacyTaxRegistered = aGeneralOptions.isCompanyIsTaxRegistered();
		MustCalculateOverrateOverBuyPrice = aGeneralOptions.getSalePriceCalcType() == 1;
		resetArticleDependent();		
	}



	public double getArticleVAT() {
		return ArticleVAT;
	}



	/**
	 * VAT on the delivery item: the article VAT for taxed deliveries, 0 otherwise.
	 */
	public double getDeliveryItemVAT() {
		if (IsDeliveryTaxed){
			return getArticleVAT();
		}
		else {
			return 0d;
		}		
	}



	public double getSupplierUnitPrice() {
		return SupplierUnitPrice;
	}

	public boolean isDeliveryTaxed() {
		return IsDeliveryTaxed;
	}

	public void setDeliveryTaxed(boolean isDeliveryTaxed) {
		IsDeliveryTaxed = isDeliveryTaxed;
	}


	/**
	 * Picks the maximum pharmacy overrate percentage from the BasePrice band. Example with the
	 * default limits 1, 10 and 30: a base price of 5 fails the group A test and passes group B,
	 * giving 22.
	 */
	public double obtainMaxPharmacyOverrateFromBasePrice(){
		if (this.getBasePrice() <= PriceInfo.getUpperLimitPriceGroupA()){
			return 	PriceInfo.getMaxPharmacyOverrateForMinistryGroupA();	
		}
		
		if (this.getBasePrice() <= PriceInfo.getUpperLimitPriceGroupB()){
			return 	PriceInfo.getMaxPharmacyOverrateForMinistryGroupB();	
		}
		
		if (this.getBasePrice() <= PriceInfo.getUpperLimitPriceGroupC()){
			return 	PriceInfo.getMaxPharmacyOverrateForMinistryGroupC();	
		}
		
		return PriceInfo.getMaxPharmacyOverrateForMinistryGroupD();
	}/*obtainMaxPharmacyOverrateFromBasePrice*/
	
	/**
	 * Picks the pharmacy overrate percentage from the general options by the SupplierUnitPrice
	 * band, using tax-registered supplier limits for taxed deliveries and non-tax ones otherwise;
	 * an NZOK price selects the NZOK variant of each group. Example, taxed with default limits: a
	 * unit price of 5 is above 1.3 and within 12.97, so group B.
	 */
	public double obtainGeneralOptionsPharmacyOverrate(){
		double aRes = 0d;
		
		if (isDeliveryTaxed()){
			if (this.getSupplierUnitPrice() <= PriceInfo.getMaxBuyPriceFromTaxRegisteredSupplierForMinistryGroupA()){
				aRes =  NZOKPrice > -1 ? aGeneralOptions.getOverrateNZOKGroupA() : aGeneralOptions.getOverrateGroupA();
				return aRes;
			}
			
			if (this.getSupplierUnitPrice() <= PriceInfo.getMaxBuyPriceFromTaxRegisteredSupplierForMinistryGroupB()){
				aRes =  NZOKPrice > -1 ? aGeneralOptions.getOverrateNZOKGroupB() :aGeneralOptions.getOverrateGroupB();
				return aRes;
			}
			
			if (this.getSupplierUnitPrice() <= PriceInfo.getMaxBuyPriceFromTaxRegisteredSupplierForMinistryGroupC()){
				aRes =  NZOKPrice > -1 ? aGeneralOptions.getOverrateNZOKGroupC() : aGeneralOptions.getOverrateGroupC();
				return aRes;
			}
			
			aRes =  NZOKPrice > -1 ? aGeneralOptions.getOverrateNZOKGroupD() : aGeneralOptions.getOverrateGroupD();
		}
		else{
			if (this.getSupplierUnitPrice() <= PriceInfo.getMaxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupA()){
				aRes = NZOKPrice > -1 ? aGeneralOptions.getOverrateNZOKGroupA() : aGeneralOptions.getOverrateGroupA();
				return aRes;
			}
			
			if (this.getSupplierUnitPrice() <= PriceInfo.getMaxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupB()){
				aRes = NZOKPrice > -1 ? aGeneralOptions.getOverrateNZOKGroupB() : aGeneralOptions.getOverrateGroupB();
				return aRes;
			}
			
			if (this.getSupplierUnitPrice() <= PriceInfo.getMaxBuyPriceFromNonTaxRegisteredSupplierForMinistryGroupC()){
				aRes = NZOKPrice > -1 ? aGeneralOptions.getOverrateNZOKGroupC() : aGeneralOptions.getOverrateGroupC();
				return aRes;
			}
			
			aRes = NZOKPrice > -1 ? aGeneralOptions.getOverrateNZOKGroupD() : aGeneralOptions.getOverrateGroupD();
		}
		
		
		return aRes;
	}

	
	/**
	 * Maximum supplier overrate percentage from the same BasePrice bands as the pharmacy overrate;
	 * with default values a base price of 20 falls in group C and yields 8.
	 */
	public double getMaxSupplierOverrate(){
		if (this.getBasePrice() <= PriceInfo.getUpperLimitPriceGroupA()){
				return 	PriceInfo.getMaxSupplierOverrateForMinistryGroupA();	
		}
		
		if (this.getBasePrice() <= PriceInfo.getUpperLimitPriceGroupB()){
			return 	PriceInfo.getMaxSupplierOverrateForMinistryGroupB();	
		}
		
		if (this.getBasePrice() <= PriceInfo.getUpperLimitPriceGroupC()){
			return 	PriceInfo.getMaxSupplierOverrateForMinistryGroupC();	
		}
		
		return PriceInfo.getMaxSupplierOverrateForMinistryGroupD();	
	}//getMaxSupplierOverrate

	/**
	 * Converts a percentage to a fraction, so 20 becomes 0.2.
	 */
	public static double percentTo(double aPercent){
		return aPercent / 100d;
	}//percentTo
	
	public double getBuyPrice() {
		return BuyPrice;
	}

	/**
	 * Always rounded to two decimals, so comparisons built on it work with cents.
	 */
	public double getSalePrice(){
		return MathUtils.rnd2(SalePrice);
	}
	
	
	public boolean getMustCalculateOverrateOverBuyPrice() {
		return MustCalculateOverrateOverBuyPrice;
	}


	public boolean isSupplierDiscountMethodMathematical() {
		return IsSupplierDiscountMethodMathematical;
	}

	
	/**
	 * Inverse of calculateBuyPrice: removes the delivery VAT, then undoes the total discount,
	 * rounding to cents, then the supplier discount. Example: BuyPrice 12, VAT 20%, no total
	 * discount, 50% supplier discount; mathematical gives 10 / 0.5 = 20, the other method 10 * 1.5
	 * = 15.
	 */
	public double calculateSupplierUnitPrice(){
		double aRes = 0d;
		aRes = BuyPrice / (1d + percentTo(getDeliveryItemVAT()));
		if (isSupplierDiscountMethodMathematical()){
			aRes = MathUtils.rnd2(aRes / (1d - percentTo(TotalDiscount))) / (1d - percentTo(SupplierDiscount));
		}
		else{
			aRes = MathUtils.rnd2(aRes * (1d + percentTo(TotalDiscount)))  * (1d + percentTo(SupplierDiscount));
		}
		aRes = MathUtils.rnd2(aRes);
		return aRes;
	}//calculateSupplierUnitPrice
	
	/**
	 * Applies the supplier discount, rounds to cents, applies the total discount and adds the
	 * delivery VAT; the result itself is not rounded. Example: unit price 20, 50% supplier
	 * discount, VAT 20%; mathematical gives 10 * 1.2 = 12, the other method 20 / 1.5 = 13.33 and
	 * then 15.996.
	 */
	public double calculateBuyPrice(){
		double aRes = 0d;
		if (isSupplierDiscountMethodMathematical()){
			aRes = MathUtils.rnd2(SupplierUnitPrice * (1d - percentTo(SupplierDiscount))) * (1d - percentTo(TotalDiscount));
		}
		else{
			aRes = MathUtils.rnd2(SupplierUnitPrice / (1d + percentTo(SupplierDiscount))) / (1d + percentTo(TotalDiscount));
			// In the divisive method a 100% discount would only halve the price, so it is forced
			// to zero here.
			if (
					(MathUtils.equals(SupplierDiscount, 100d))
					|
					(MathUtils.equals(TotalDiscount, 100d))
				){
				aRes = 0d;
			}//if SupplierDiscount == 100%
		}
		aRes *=(1d + percentTo((getDeliveryItemVAT())));
		return aRes;
	}//calculateBuyPrice
	
	
	public double getOverrate() {
		return Overrate;
	}

	/**
	 * Ceiling for the sale price when no base price is known: the price base (BuyPrice, or unit
	 * price plus delivery VAT) raised by the general options overrate. Example: unit price 10, VAT
	 * 20%, options overrate 25 gives 12 * 1.25 = 15.
	 */
	public double calculateMaxSalePriceFromSupplierUnitPrice(){
		double aRes = 0d;
		double aPriceToOverrate = 0;
		
			if (getMustCalculateOverrateOverBuyPrice()){
				aPriceToOverrate = BuyPrice;
			}
			else{
				aPriceToOverrate = SupplierUnitPrice * (1d + percentTo((getDeliveryItemVAT())));
			}		

		aRes = aPriceToOverrate * (1d + percentTo(obtainGeneralOptionsPharmacyOverrate()));
	
		// When an overrate is set and the price base passes the fixed threshold for the delivery's
		// tax state, the percentage markup is replaced by a flat 30 plus pharmacy VAT on top of
		// the base.
		if (getOverrate()> 0d){
			
			if (IsDeliveryTaxed  & (aPriceToOverrate > 192.60d)){
				aRes = aPriceToOverrate + 30d * (1d + percentTo(getPharmacyVAT()));
			}
			
			if (!IsDeliveryTaxed  & (aPriceToOverrate > 190.50d)){
				aRes = aPriceToOverrate + 30d * (1d + percentTo(getPharmacyVAT())); 
			}


		}
		
		
		aRes = MathUtils.rnd2(aRes);
		
		return aRes;
	}//calculateMaxSalePriceFromSupplierUnitPrice
	
	/**
	 * Ceiling for the sale price from BasePrice: the maximum supplier price with delivery VAT plus
	 * a pharmacy markup with pharmacy VAT. Example, taxed, tax-registered, VAT 20%, base 5:
	 * supplier max 5.45 * 1.2 = 6.54, markup 5 * 0.22 * 1.2 = 1.32, total 7.86.
	 */
	public double calculateMaxSalePriceFromBasePrice(){
		double aRes = 0d;
		double aSupplierMaxPrice = 0d;
		aSupplierMaxPrice =  calculateMaxSupplierUnitPrice() * (1d + percentTo(getDeliveryItemVAT()));

		// From a base price of 150 the markup is a flat 30 instead of the band percentage.
		if (this.getBasePrice() >= 150d){
				aRes = aSupplierMaxPrice + (30d * (1d + percentTo(getPharmacyVAT())));
		}
		else{
				aRes = aSupplierMaxPrice + ((getBasePrice()  * percentTo(obtainMaxPharmacyOverrateFromBasePrice())) * (1d + percentTo(getPharmacyVAT())));
		}
		
		aRes = MathUtils.rnd2(aRes);
		return aRes;
	}//calculateMaxSalePriceFromBasePrice
	
	/**
	 * Returns 0 without a base price, so any positive unit price then exceeds it. Above 214.28 the
	 * ceiling is the base plus a flat 15; otherwise the base raised by the band's supplier
	 * overrate. For untaxed deliveries the article VAT on the base is added in both cases.
	 * Example: base 5, taxed, group B at 9% gives 5.45.
	 */
	public double calculateMaxSupplierUnitPrice(){
		if (MathUtils.equals(BasePrice, 0d)){
			return 0d;
		}
		
		if (BasePrice > 214.28){
			return BasePrice + 15d + ((!isDeliveryTaxed() ? (BasePrice * percentTo(getArticleVAT())) : 0d));
		}
		return BasePrice * (1d + percentTo(getMaxSupplierOverrate())) + ((!isDeliveryTaxed() ? (BasePrice * percentTo(getArticleVAT())) : 0d));
	}//calculateMaxSupplierUnitPrice
	
	/**
	 * Price source code from the general options for the delivery kind; calculateSalePrice treats
	 * 2 as last sale price, 3 as default sale price and 4 as unit price with a fixed addition.
	 */
	public int generalOptionsADPriceSource(){
		if (isNZOKDelivery()){
			return aGeneralOptions.getADNZOKPriceSource();
		}
		else{
			return aGeneralOptions.getADPriceSource();
		}	
	}/*generalOptionsADPriceSource*/
	
	/**
	 * Fixed amount added to the unit price with VAT by setHardOverrate, chosen by delivery kind.
	 */
	public double getAdditionalPriceToDeliverySalePrice(){
		if (isNZOKDelivery()){
			return aGeneralOptions.getAdditionalPriceToDeliverySalePriceNZOK();
		}
		else{
			return aGeneralOptions.getAdditionalPriceToDeliverySalePriceDirectSale();
		}
		
	}/*getAdditionalPriceToDeliverySalePrice*/
	
	/**
	 * Returns {flag, price}, where flag 1 tells calculateSalePrice to fall back to the overrate
	 * formula. The price is the rounded unit price with delivery VAT plus the fixed addition; for
	 * NZOK deliveries a price that is not positive or not below NZOKPrice is replaced by
	 * NZOKPrice. Example: 10 at 20% VAT plus 0.5 gives 12.5; with NZOKPrice 11 the result is 11.
	 */
	private double[] setHardOverrate(){
		double[] aRes = new double[2];
		aRes[1] = ((MathUtils.rnd2(SupplierUnitPrice * (1d + percentTo((getDeliveryItemVAT())))))) + getAdditionalPriceToDeliverySalePrice();
		try{
			if (isNZOKDelivery()){
				aRes[1] =  (aRes[1] > 0.001) & (aRes[1] < NZOKPrice) ? aRes[1] :  NZOKPrice;
			}
		}
		finally{
			// Set in finally so the flag is computed after whatever price is final; a price of
			// zero or below requests the fallback.
			aRes[0] =  (aRes[1] <= 0d) ? 1d : 0d;
		}
		return aRes;
	}/*setHardOverrate*/
	/**
	 * Same {flag, price} convention, using the article's last sale price for this delivery type;
	 * with no positive last sale price the price stays 0 and the flag asks for the fallback.
	 */
	private double[] setLastSalePrice(){
		double[] aRes = new double[2];
		double aLastSUPrice = 0d;
		double aLastSaleUPrice = 0d;
		aRes[1] = 0d;
		try{
			// Element 0 is read as the last supplier unit price and element 1 as the last sale
			// price; aArticle must be set.
			double[] aPrices = ArticleController.getLastPrices(aArticle.getID(), aDelivery.getDelTypeID(), conn);
			aLastSUPrice = aPrices[0];
			aLastSaleUPrice = aPrices[1];
			if (aLastSaleUPrice > 0d){
				aRes[1] = aLastSaleUPrice;
				if (isNZOKDelivery()){
					aRes[1] =  (aRes[1] > 0.001) & (aRes[1] < NZOKPrice) ? aRes[1] :  NZOKPrice;
				}
			}
		}
		finally{
			aRes[0] =  (aRes[1] <= 0d) ? 1d : 0d;
		}
		return aRes;
	}/*setLastSalePrice*/
	
	/**
	 * Same {flag, price} convention from the article's default sale prices: element 1 for NZOK
	 * deliveries, capped at NZOKPrice when positive, element 0 otherwise.
	 */
	private double[] setDefaultSalePrice(){
		double aDefaultDirectSalePrice = 0d;
		double aDefaultNZOKSalePrice = 0d;
		double[] aRes = new double[2];
		double[] aPrices = ArticleController.getDefaultSalePrices(aArticle.getID(), conn);
		aDefaultDirectSalePrice = aPrices[0];
		aDefaultNZOKSalePrice = aPrices[1];
		if (isNZOKDelivery()){
			aRes[1] = aDefaultNZOKSalePrice;
			if (aDefaultNZOKSalePrice > 0d){
				if (isNZOKDelivery()){
					aRes[1] =  (aRes[1] > 0.001) & (aRes[1] < NZOKPrice) ? aRes[1] :  NZOKPrice;
				}				
			}
		}
		else{
			aRes[1] = aDefaultDirectSalePrice;			
		}
		
		// A default price of zero or below asks calculateSalePrice for the formula.
		aRes[0] =  (aRes[1] > 0d)? 0 : 1;
		return aRes;
	}/*setDefaultSalePrice*/
	
	
	/**
	 * Whether hand (non-automatic) deliveries also honour the configured price source, chosen by
	 * delivery kind.
	 */
	private boolean getUseADeliverySalePriceSourceForHandDelivery(){
		if (isNZOKDelivery()){
			return aGeneralOptions.isUseSalePriceSourceForNZOKHandDelivery();
		}
		else{
			return aGeneralOptions.isUseSalePriceSourceForFreeHandDelivery();
		}
	}/*getUseADeliverySalePriceSourceForHandDelivery*/
	
	
	
	/**
	 * Tries the configured price source first: automatic deliveries use only source 4, hand
	 * deliveries sources 2 to 4 when the option is on. A usable source price is stored in
	 * SalePrice and the overrate rederived; otherwise the price is computed from the overrate and
	 * returned without being stored.
	 */
	public double calculateSalePrice(){
		boolean aContinue = true;
		double aRes = 0d;
		double[] aDblRes = new double[2];
		aDblRes[0] = 0d;
		aDblRes[1] = 0d;
		if (isAutoDelivery()){
			if (generalOptionsADPriceSource() == 4){
				aDblRes = setHardOverrate();
				aRes = aDblRes[1];
				aContinue = MathUtils.equals(aDblRes[0], 1d);
			}			
		}
		else{		 
			if (getUseADeliverySalePriceSourceForHandDelivery()){
				switch (generalOptionsADPriceSource()) {
				case 2:
					aDblRes = setLastSalePrice();
					aContinue = MathUtils.equals(aDblRes[0], 1d);
					break;
				case 3:
					aDblRes = setDefaultSalePrice();
					aContinue = MathUtils.equals(aDblRes[0], 1d);
					break;					
				case 4:
					aDblRes = setHardOverrate();
					aContinue = MathUtils.equals(aDblRes[0], 1d);				
					break;
				}//switch
			}
		}	
		
		// aContinue stays true when no source applied or the source gave no usable price.
		if (aContinue){
			// With no overrate the NZOK price itself becomes the sale price.
			if (MathUtils.equals(Overrate, 0d) & (NZOKPrice > -1) ){
				return NZOKPrice;
			}
			
			if (getMustCalculateOverrateOverBuyPrice()){
				aDblRes[1] = BuyPrice * (1d +percentTo(getOverrate()));
			}
			else{
				// Example: unit price 10, VAT 20%, overrate 25 gives 12 * 1.25 = 15.
				aDblRes[1] = (SupplierUnitPrice * (1d + percentTo((getDeliveryItemVAT())))) * (1d +percentTo(getOverrate()));
			}			
		}//if aContinue
		else{
			SalePrice = aDblRes[1];
			recalculateOverrate();
			return aDblRes[1];
		}
		
		// Caps the formula price at NZOKPrice; a price of 15 with NZOKPrice 14 returns 14, and a
		// price not above 0.001 also becomes NZOKPrice.
		if (isNZOKDelivery()){
			aDblRes[1] =  (aDblRes[1] > 0.001) & (aDblRes[1] < NZOKPrice) ? aDblRes[1] : NZOKPrice;
			return aDblRes[1];
		}
		else{
			return aDblRes[1];
		}
		
	}//calculateSalePrice
	
	
	
	/**
	 * Derives Overrate from the rounded sale price and the price base chosen by
	 * MustCalculateOverrateOverBuyPrice; zero buy price, zero sale price, a sale price equal to
	 * the buy price to the cent, or a zero unit price in unit price mode all give 0. Example: sale
	 * 15, unit price 10, VAT 20%: 15 / 10 / 1.2 = 1.25, so 25.
	 */
	public void recalculateOverrate(){
		if (MathUtils.equals(getBuyPrice(), 0d)){
			Overrate  = 0d;
			return;
		}
		
		if (MathUtils.equalsRnd2(getBuyPrice(), getSalePrice())){
			Overrate  = 0d;
			return;
		}
		
		if (MathUtils.equals(getSalePrice(), 0d)){
			Overrate  = 0d;
			return;
		}
		
		if (getMustCalculateOverrateOverBuyPrice()){
			Overrate = ((getSalePrice() / getBuyPrice()) - 1d) * 100d; 
		}
		else{
			if (MathUtils.equals(getSupplierUnitPrice(), 0d)){
				Overrate  = 0d;
				return;
			}
			Overrate = ((getSalePrice() / getSupplierUnitPrice() / (1d + percentTo((getDeliveryItemVAT())))) - 1d) * 100d;			
		}
		
	}

	public double getBasePrice() {
		return BasePrice;
	}

	public boolean isPharmacyTaxRegistered() {
		return IsPharmacyTaxRegistered;
	}

	/**
	 * Markup of the sale price over BuyPrice in percent, floored at 0; a zero buy price gives 100
	 * when anything is sold. The fraction is rounded before scaling, so the result moves in whole
	 * percent: buy 12, sale 15.1 gives 0.2583, rounded 0.26, so 26.
	 */
	public double getRealOverrate(){
		double aRes = 0d;
		if (MathUtils.equals(getBuyPrice(), 0d)){
			aRes = getSalePrice() > 0d ? 100d : 0d;
			return aRes;
		}
		
		aRes = MathUtils.rnd2((getSalePrice() - getBuyPrice()) / getBuyPrice()) * 100d;
		
		if (aRes < 0d){
			aRes = 0d;
		}		
		return aRes;
	}//getRealOverrate

	/**
	 * The pharmacy charges VAT only on taxed deliveries when it is itself tax-registered.
	 */
	public double getPharmacyVAT() {
		if (isDeliveryTaxed() & isPharmacyTaxRegistered()){
			return getArticleVAT();
		}
		else{
			return 0d;
		}
	}//getPharmacyVAT

	/**
	 * Uses the base price ceiling whenever a positive BasePrice is known, otherwise the unit price
	 * ceiling.
	 */
	public double getMaxSalePrice(){
		if (getBasePrice() > 0d) {
			return calculateMaxSalePriceFromBasePrice();		
		}
		else{
			return calculateMaxSalePriceFromSupplierUnitPrice();			
		}
	}
	
	/**
	 * Both sides are rounded to cents so tiny floating differences do not count as exceeding.
	 */
	public boolean supplierUnitPriceExceedsMaxSuplierPrice(){
		if  ( MathUtils.rnd2(calculateMaxSupplierUnitPrice()) < MathUtils.rnd2(getSupplierUnitPrice())){
			return true;
		}
		return false;
	}//supplierUnitPriceExceedsMaxSuplierPrice
	
	/**
	 * getSalePrice is already rounded; both sides compare at cent precision.
	 */
	public boolean salePriceExceedsMaxPharmacySalePrice(){
		if  (MathUtils.rnd2(getSalePrice()) > MathUtils.rnd2(getMaxSalePrice())){
			return true;
		}
		return false;
	}//salePriceExceedsMaxPharmacySalePrice


	public boolean getMustRecalculateSupplierUnitPrice() {
		return MustRecalculateSupplierUnitPrice;
	}

	public boolean getMustRecalculateBuyPrice() {
		return MustRecalculateBuyPrice;
	}



	public boolean getMustRecalculatePharmacyOverrate() {
		return MustRecalculatePharmacyOverrate;
	}



	public boolean getMustRecalculateSalePrice() {
		return MustRecalculateSalePrice;
	}





	/**
	 * Runs the flagged derivations in dependency order over the shared fields; the flags are not
	 * cleared here, so a second call repeats the same steps.
	 */
	public void calculateAll(){
		// A unit price is only derived from BuyPrice when none was entered.
		if (MathUtils.equals(getSupplierUnitPrice(), 0d) & getMustRecalculateSupplierUnitPrice()){
			SupplierUnitPrice = calculateSupplierUnitPrice();
		}
		// Must run before the overrate and sale price steps, which read BuyPrice.
		if ( getMustRecalculateBuyPrice()){
			BuyPrice = calculateBuyPrice();
		}
		// With no overrate yet, the unit price is rederived from the buy price just computed so
		// recalculateOverrate works on consistent values.
		if ( MathUtils.equals(getOverrate(), 0d) & getMustRecalculatePharmacyOverrate()){
			SupplierUnitPrice = calculateSupplierUnitPrice();
		}
		// Recalculating the overrate and computing the sale price exclude each other: one of them
		// is treated as given.
		if ( getMustRecalculatePharmacyOverrate()){
			recalculateOverrate();
		}
		else{
			if (getMustRecalculateSalePrice()){
				SalePrice = calculateSalePrice();
			}
			// The sale price may have been capped at NZOKPrice, so the overrate is rederived to
			// match it.
			if (NZOKPrice > -1){
				recalculateOverrate();
			}
		}
	}//calculateAll
	
	/**
	 * Order matters: reset reads aGeneralOptions, and MinistryPricesInfo needs the connection, so
	 * both are assigned first.
	 */
	public DeliveryPriceCalculation(GeneralOptions generalOptions){
		aGeneralOptions = generalOptions;
		conn = generalOptions.getConn();
		PriceInfo = new MinistryPricesInfo(conn);
		reset();
	}//DeliveryPriceCalculation

}//DeliveryPriceCalculation
