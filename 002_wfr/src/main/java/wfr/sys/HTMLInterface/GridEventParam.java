/*
 * Maps grid event parameter kinds to the numeric codes 1 to 5, and converts between a
 * comma-separated code text, a list of kinds, and a bracketed code string.
 */
package wfr.sys.HTMLInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import wfr.util.Functions;

public enum GridEventParam {

	ABSOLUTE_ROW(1),
	RELATIVE_ROW(2),
	PRIMARY_KEY_LIST(3),
	SHOWN_VALUES_LIST(4),
	QUERY_VALUES_LIST(5);
	
	int value;
	
	private GridEventParam(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return this.value;
	}
	
	/**
	 * Unknown codes, such as 0 or 6, yield null, and asList relies on that to drop them.
	 */
	public static GridEventParam get(int value) {
		if (value == 1) {
			return ABSOLUTE_ROW;
		}
		if (value == 2) {
			return RELATIVE_ROW;
		}
		if (value == 3) {
			return PRIMARY_KEY_LIST;
		}
		if (value == 4) {
			return SHOWN_VALUES_LIST;
		}
		if (value == 5) {
			return QUERY_VALUES_LIST;
		}
		return null;
	}
	
	/**
	 * Pieces that are not numeric or not a known code are skipped, so "3,x,9" gives
	 * [PRIMARY_KEY_LIST]. The exact text "<empty>" yields an empty list, while null, blank or
	 * wholly unrecognised text falls through to the default below.
	 */
	public static List<GridEventParam> asList(String text) {
		if ("<empty>".equals(text)) {
			return Collections.emptyList();
		}
		ArrayList<GridEventParam> result = new ArrayList<GridEventParam>();
		if (text != null && text.trim().length() > 0) {
			for (String val : Functions.stringToList(text, ",")) {
				if (Functions.isNumeric(val)) {
					GridEventParam param = GridEventParam.get(Integer.parseInt(val));
					if (param != null) {
						result.add(param);
					}
				}
			}
		}
		// When nothing valid was read, the default is ABSOLUTE_ROW followed by RELATIVE_ROW.
		if (result.isEmpty()) {
			result.add(ABSOLUTE_ROW);
			result.add(RELATIVE_ROW);
		}
		result.trimToSize();
		return result;
	}
	
	/**
	 * Produces the codes in list order, so [ABSOLUTE_ROW, PRIMARY_KEY_LIST] gives "[1,3]"; a null
	 * or empty list gives "[]" rather than "<empty>".
	 */
	public static String asStringArray(List<GridEventParam> list) {
		StringBuilder result = new StringBuilder();
		result.append("[");
		if (list != null && ! list.isEmpty()) {
			boolean empty = true;
			for (GridEventParam param : list) {
				if (empty) {
					empty = false;
				} else {
					result.append(",");
				}
				result.append(param.getValue());
			}
		}
		result.append("]");
		return result.toString();
	}
}
