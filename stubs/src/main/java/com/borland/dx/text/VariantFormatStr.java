// Stand-in written for this project for the data-access library's display-mask formatter. The
// callers pass the mask, a type code and a locale. Numbers are formatted with a DecimalFormat
// pattern ("#,##0.00") and the locale's separators, dates and times with a SimpleDateFormat
// pattern ("dd/MM/yyyy HH:mm"), other values with an edit mask, where 0 9 # L l A a C c U & ?
// take one character of the value, > and < switch to upper and lower case, a backslash escapes a
// literal and ";0" (literals are not part of the stored value) ends the mask.
// Type codes parse reads (those WFRDataType passes): 5 long, 10 decimal, 13 date, 14 time,
// 15 timestamp; anything else is text.
package com.borland.dx.text;

import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class VariantFormatStr {

	private static final String PLACEHOLDERS = "09#LlAaCcU&?";

	private final String mask;
	private final int type;
	private final Locale locale;

	public VariantFormatStr(String mask, int type, Locale locale) {
		this.mask = mask;
		this.type = type;
		this.locale = locale;
	}

	/** Formats by the kind of value held; null for a null value, the plain text for an empty mask. */
	public String format(Variant variant) {
		Object value = variant.getAsObject();
		if (value == null || mask.length() == 0)
			return value == null ? null : value.toString();
		if (value instanceof Number)
			return numberFormat().format(value);
		if (value instanceof java.util.Date)
			return new SimpleDateFormat(pattern(), locale).format(value);
		return editMask(value.toString(), true);
	}

	/** Reads text written with the mask back into a value of the type code. */
	public Variant parse(String text) throws ParseException {
		Variant v = new Variant();
		switch (type) {
		case 5: case 10:
			BigDecimal n = (BigDecimal) numberFormat().parse(text);
			if (type == 10) v.setBigDecimal(n);
			else v.setLong(n.longValue());
			break;
		case 13: case 14: case 15:
			long millis = new SimpleDateFormat(pattern(), locale).parse(text).getTime();
			if (type == 13) v.setDate(millis);
			else if (type == 14) v.setTime(new Time(millis));
			else v.setTimestamp(new Timestamp(millis));
			break;
		default:
			v.setString(mask.contains(";0") ? editMask(text, false) : text);
		}
		return v;
	}

	/** The mask without the edit-mask markers ";0", ";1" and "!". */
	private String pattern() {
		return mask.replaceAll(";0", "").replaceAll(";1", "").replaceAll("!", "");
	}

	private DecimalFormat numberFormat() {
		DecimalFormat f = new DecimalFormat(pattern(), new DecimalFormatSymbols(locale));
		f.setParseBigDecimal(true);
		return f;
	}

	/**
	 * Walks the mask over the value until the value runs out. Literals of the mask are written
	 * (and skipped in the value where it already has them) when withLiterals is set, else dropped.
	 */
	private String editMask(String value, boolean withLiterals) {
		StringBuilder out = new StringBuilder();
		int j = 0, caseMode = 0;
		for (int i = 0; i < mask.length() && j < value.length(); i++) {
			char c = mask.charAt(i);
			if (c == ';')
				break;
			if (c == '!')
				continue;
			if (c == '>' || c == '<') {
				boolean off = i + 1 < mask.length() && mask.charAt(i + 1) == (c == '<' ? '>' : '<');
				caseMode = off ? 0 : (c == '>' ? 1 : -1);
				i += off ? 1 : 0;
			} else if (c != '\\' && PLACEHOLDERS.indexOf(c) >= 0) {
				char v = value.charAt(j++);
				out.append(caseMode > 0 ? Character.toUpperCase(v) : caseMode < 0 ? Character.toLowerCase(v) : v);
			} else {
				if (c == '\\' && i + 1 < mask.length())
					c = mask.charAt(++i);
				if (withLiterals)
					out.append(c);
				if (value.charAt(j) == c)
					j++;
			}
		}
		return out.toString();
	}
}
