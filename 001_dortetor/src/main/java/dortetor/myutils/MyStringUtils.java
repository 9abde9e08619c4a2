package dortetor.myutils;

import dortetor.businessobjects.STRING_CONTENT_TYPE;

public class MyStringUtils 
{

	public static final String NUMERIC_CHARS = "0123456789";
	/**
	 * s must not be null. The first character sets NUMERIC or ALPHA; any later change of kind
	 * gives ALPHA_NUMERIC. Examples: "123" NUMERIC, "ab-c" ALPHA, "a1" ALPHA_NUMERIC, ""
	 * ALPHA_NUMERIC.
	 */
	public static STRING_CONTENT_TYPE getStringType(String s)
	{
		STRING_CONTENT_TYPE aRes = STRING_CONTENT_TYPE.ALPHA_NUMERIC;
		if (s.equals(""))
		{
			return aRes;
		}
		aRes = (NUMERIC_CHARS.indexOf(s.charAt(0))) > -1? STRING_CONTENT_TYPE.NUMERIC : STRING_CONTENT_TYPE.ALPHA;
		boolean aIsDigit = false;
		for(int i = 1; i < s.length(); i++)
		{
			aIsDigit = (NUMERIC_CHARS.indexOf(s.charAt(i))) > -1;
			if ((aRes == STRING_CONTENT_TYPE.ALPHA & aIsDigit))
			{
				aRes = STRING_CONTENT_TYPE.ALPHA_NUMERIC;
				return aRes;
			}
			if ((aRes == STRING_CONTENT_TYPE.NUMERIC) & (!aIsDigit))
			{
				aRes = STRING_CONTENT_TYPE.ALPHA_NUMERIC;
				return aRes;
			}
		
		}
		return aRes;
	}
	public static String getSafeSpaces(String aStrValue)
	{
		// Works on the chars of the string: char 160 (U+00A0, non-breaking space)
		// becomes 32, a plain space.
		char[] aChars = aStrValue.toCharArray();
		for (int i = 0; i < aChars .length; i++)
		{
			if (aChars[i] == 160)
			{
				aChars[i] = 32;
			}
		}
		return new String(aChars);
	}
	public static boolean equals(String aStr1, String aStr2)
	{
		boolean aRes = true;
		// Neither argument may be null. Lengths must match; only a 160 and 32 pair may
		// differ.
		char[] chars1 = aStr1.toCharArray();
		char[] chars2 = aStr2.toCharArray();
		if (chars1.length !=  chars2.length)
		{
			return false;
		}
		for (int i = 0; i < chars1.length; i++)
		{
			if (chars1[i] != chars2[i])
			{
				if (((chars1[i] == 160 & chars2[i] == 32) | (chars1[i] == 32 & chars2[i] == 160)))
				{
					// a non-breaking space and a plain space count as equal
				}
				else
				{
					aRes = false;
					break;
				}			
			}		
		}
		
		return aRes;
	}
 }
