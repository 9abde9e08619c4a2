/*
 * Converts values between database text and Java: 'T'/'F' booleans, single-quoted SQL literals,
 * null defaults, and dotted dates or colon-separated times rewritten into SQL order.
 */
package dortetor.controller;

import java.math.BigDecimal;

public class DBAdapter {

	/**
	 * Only the exact string "T" is true; anything else is false, and null throws
	 * NullPointerException.
	 */
	public static boolean boolValue(String aDBBoolStr)
	{
		return aDBBoolStr.equals("T");
	}

	public static char boolChar(boolean aBoolValue)
	{
		return aBoolValue ? 'T' : 'F';
	}

	/**
	 * Doubles each single quote and can wrap the value in % for LIKE; for example, it's with the
	 * percent flag becomes '%it''s%'.
	 */
	public static String quotedStr(String aString, 
			boolean aIncludePercentSign)
	{
		return "'" + (aIncludePercentSign ? "%" : "" ) + 
		aString.replace("'", "''") +
		(aIncludePercentSign ? "%" : "") +
		"'";
	}

	public static String checkString(String aStr) {
		if (aStr == null) aStr = "";
		return aStr;
	}

	public static BigDecimal checkBigDecimal(BigDecimal aBigDecimal) {
		if (aBigDecimal == null) aBigDecimal = new BigDecimal("0.00");
		return aBigDecimal;
	}
	
	/**
	 * Expects day.month.year. Day and month are zero-padded to two digits, and the year is copied
	 * as is, so "7.4.Y" gives "Y-04-07". Any other part count yields "".
	 */
	public static String convertParamDateToSqlFormattedDate(String aParamDate) {
		String aRes = "";
  	String[] aDateParts = aParamDate.split("\\.");
  	
  	if (aDateParts.length == 3) {
			// Year.
			aRes += aDateParts[2] + "-"; 
			      
			// Month.
			if (aDateParts[1].length() == 1)
				aDateParts[1] = "0" + aDateParts[1]; 
			aRes += aDateParts[1] + "-";
					
			// Day.
			if (aDateParts[0].length() == 1)
				aDateParts[0] = "0" + aDateParts[0]; 
			aRes += aDateParts[0];
  	}				
		
		return aRes;
	}
	
	/**
	 * Expects h:m:s. Minutes and seconds are zero-padded, but hours are not, so "9:5:7" gives
	 * "9:05:07". Any other part count yields "".
	 */
	public static String convertParamTimeToSqlFormattedTime(String aParamTime) {
		String aRes = "";
  	String[] aTimeParts = aParamTime.split(":");
  	
  	if (aTimeParts.length == 3) {
		  // Hours.
			aRes += aTimeParts[0] + ":"; 
			
			// Minutes.
			if (aTimeParts[1].length() == 1)
				aTimeParts[1] = "0" + aTimeParts[1]; 
			aRes += aTimeParts[1] + ":";
					
			// Seconds.
			if (aTimeParts[2].length() == 1)
				aTimeParts[2] = "0" + aTimeParts[2]; 
			aRes += aTimeParts[2];
  	}				
		
		return aRes;
	}
}
