/*
 * Carries one order line as ten preformatted strings and writes them out as a flat JSON object
 * through json-simple, so even the numeric values appear as quoted JSON strings.
 */
package dortetor.businessobjects;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

public class JSONOrderItem implements JSONAware {
	private String ObjectID="-1";
	private String ObjectName="";
	private String QuantityLeft="0.00";
	private String QuantitySold="0.00";
	private String QuantityOrdered="0";
	private String BuyPrice="0.00";
	private String TotalBuyPrice="0.00";
	private String SupplierName="";
	private String AtomicFactor="1";
	private String AutoDelFactor="1";
	
	/**
	 * The argument order differs from the JSON key order: QuantityOrdered comes before
	 * QuantitySold, and SupplierName before both prices. Because every parameter is a String,
	 * swapped arguments still compile.
	 */
	public JSONOrderItem(String aObjectID, String aObjectName,String aQuantityLeft,String aQuantityOrdered,String aQuantitySold,String aSupplierName,String aBuyPrice,String aTotalBuyPrice,String aAtomicFactor,String aAutoDelFactor){
		ObjectID=aObjectID;
		BuyPrice=aBuyPrice;
		ObjectName=aObjectName;
		QuantityLeft=aQuantityLeft;
		QuantityOrdered=aQuantityOrdered;
		QuantitySold=aQuantitySold;
		SupplierName=aSupplierName;
		TotalBuyPrice=aTotalBuyPrice;
		AtomicFactor=aAtomicFactor;
		AutoDelFactor=aAutoDelFactor;		
	}
	@SuppressWarnings("unchecked")
	@Override
	public String toJSONString() {
		JSONObject aObj=new JSONObject();
		aObj.put("ObjectID",ObjectID);
		aObj.put("ObjectName",ObjectName);
		aObj.put("QuantityLeft",QuantityLeft);
		aObj.put("QuantitySold",QuantitySold);
		aObj.put("QuantityOrdered",QuantityOrdered);
		aObj.put("BuyPrice",BuyPrice);
		aObj.put("TotalBuyPrice",TotalBuyPrice);
		aObj.put("SupplierName",SupplierName);
		aObj.put("AtomicFactor",AtomicFactor);
		aObj.put("AutoDelFactor",AutoDelFactor);
		

		// JSONObject.toString returns its JSON text, which json-simple embeds unquoted when this
		// item sits inside a larger structure.
		return aObj.toString();
	}
}
