/*
 * Converts color values to hex strings prefixed with "#" and parses comma-separated font
 * descriptions into `WFRFont`. `getColor` accepts three notations: a decimal integer, which is
 * read with red in the low byte; a "$"-prefixed hex string, whose byte order is reversed; or a
 * color name looked up in a fixed table. Empty and "transparent" results are returned without the
 * "#".
 */
package wfr.com;

import java.io.Serializable;
import java.util.List;

import wfr.util.Functions;

public class WFRAppearance {

	public static WFRFont getFont(String inputValue) {
		return new WFRFont(inputValue);
	}

	public static String getColor(String inputValue) {
		boolean isDelphiColor = true;

		try {
			Integer.parseInt(inputValue);
		} catch (Exception e) {
			isDelphiColor = false;
		}

		String outputValue = "";

		// The string is parsed a second time here because the earlier try only sets the flag.
		if (isDelphiColor) {
			outputValue = tColorToHex(Integer.parseInt(inputValue));
		} else if (inputValue.startsWith("$")) {
			outputValue = inputValue.substring(3);
			outputValue = outputValue.substring(4, outputValue.length()) + outputValue.substring(2, 4) + outputValue.substring(0, 2);
		} else {
			outputValue = convertDelphiColor(inputValue);
		}

		if (outputValue.length() > 0 && !outputValue.equals("transparent")) {
			outputValue = "#" + outputValue;
		}

		return outputValue;
	}

	/**
	 * Names not in the table return an empty string, and `getColor` passes that through without
	 * "#".
	 */
	private static String convertDelphiColor(String name) {
		if (name.equals("clNone"))
			return "transparent";
		else if (name.equals(DELPHI_DEFAULT))
			return "F6F6F4";
		else if (name.equals("clAqua"))
			return "33FFFF";
		else if (name.equals("clBlack"))
			return "000000";
		else if (name.equals("clBlue"))
			return "0000FF";
		else if (name.equals("clCream"))
			return "FFFBF0";
		else if (name.equals("clFuchsia"))
			return "FF00FF";
		else if (name.equals("clGray"))
			return "808080";
		else if (name.equals("clGreen"))
			return "008000";
		else if (name.equals("clLime"))
			return "00FF00";
		else if (name.equals("clMaroon"))
			return "800000";
		else if (name.equals("clMedGray"))
			return "A0A0A4";
		else if (name.equals("clMoneyGreen"))
			return "C0DCC0";
		else if (name.equals("clNavy"))
			return "000080";
		else if (name.equals("clOlive"))
			return "808000";
		else if (name.equals("clPurple"))
			return "800080";
		else if (name.equals("clRed"))
			return "FF0000";
		else if (name.equals("clSilver"))
			return "C0C0C0";
		else if (name.equals("clSkyBlue"))
			return "A6CAF0";
		else if (name.equals("clTeal"))
			return "008080";
		else if (name.equals(DELPHI_WHITE) || name.equals(DELPHI_WHITE_))
			return "FFFFFF";
		else if (name.equals("clYellow"))
			return "FFFF00";
		else
			return "";
	}

	/**
	 * The cast to byte followed by the mask keeps only bits 0–7. Red is the lowest byte, green the
	 * next and blue the third.
	 */
	private static int getRValue(int rgb) {
		return 0xff & (byte) rgb;
	}

	private static int getGValue(int rgb) {
		return 0xff & (byte) (rgb >> 8);
	}

	private static int getBValue(int rgb) {
		return 0xff & (byte) (rgb >> 16);
	}

	/**
	 * Pads single-digit hex to two digits, so 5 becomes "05".
	 */
	private static String fix(String hex) {
		if (hex.length() < 2) {
			return "0" + hex.toUpperCase();
		}

		return hex.toUpperCase();
	}

	/**
	 * For example, 255 gives "FF0000" and 16711680 gives "0000FF". Any negative value other than
	 * -1 gives an empty string.
	 */
	private static String tColorToHex(int rgb) {
		if (rgb == -1) {
			return "transparent";
		}

		if (rgb < 0) {
			return "";
		}

		return fix(Integer.toHexString(getRValue(rgb))) + fix(Integer.toHexString(getGValue(rgb))) + fix(Integer.toHexString(getBValue(rgb)));
	}

	// #########################################################################
	// CONSTANTS
	//

	private static final String DELPHI_DEFAULT = "Padrão";

	private static final String DELPHI_WHITE = "clWhite";

	private static final String DELPHI_WHITE_ = "Branco";

	// #########################################################################
	// INNER CLASSES
	//

	public static class WFRFont implements Serializable {
		private static final long serialVersionUID = -7719607933689463627L;

		public String FONT = "";

		public String SIZE = "";

		public boolean BOLD = false;

		public boolean ITALIC = false;

		public boolean UNDERLINE = false;

		public boolean STRIKEOUT = false;

		public String COLOR = "";

		/**
		 * Fewer than three items leaves every default in place. The third item needs at least four
		 * characters, and each position set to '1' turns on bold, italic, underline or strikeout
		 * in that order. For example, "Arial,10,1000" gives SIZE "10pt" and BOLD true.
		 */
		public WFRFont(String inputText) {
			List<String> font = Functions.stringToList(inputText, ",");
			if (font.size() > 2) {
				FONT = font.get(0);
				if (font.get(1).length() > 0) {
					SIZE = font.get(1) + "pt";
				}

				String attr = font.get(2);
				BOLD = (attr.charAt(0) == '1') ? true : false;
				ITALIC = (attr.charAt(1) == '1') ? true : false;
				UNDERLINE = (attr.charAt(2) == '1') ? true : false;
				STRIKEOUT = (attr.charAt(3) == '1') ? true : false;

				if (font.size() > 3) {
					COLOR = WFRAppearance.getColor(font.get(3));
				}
			}
		}
	}
}
