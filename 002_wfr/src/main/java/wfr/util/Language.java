/*
 * Pairs a Locale with a display description, and instances sort by description, ignoring case.
 */
package wfr.util;

import java.io.Serializable;
import java.util.Locale;

public class Language implements Serializable, Comparable<Language> {

	private static final long serialVersionUID = -1978276323282942717L;
	/**
	 * Returned by toString when the locale is null.
	 */
	private static final String UNDEFINED_LOCALE = "Undefined Locale";
	
	public static final String PORTUGUESE = "Português (Brasil)";
	public static final String ENGLISH = "English (USA)";
	public static final String SPANISH = "Español";
	public static final String FRENCH = "Français";
	
	private String description;
	private Locale locale;
	
	public Language(Locale locale) {
		super();
		this.locale = locale;
	}
	
	public Language(Locale locale, String description) {
		this(locale);
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
	
	public Locale getLocale() {
		return locale;
	}
	
	@Override
	public String toString() {
		// Gives the Locale's own form, e.g. pt_BR for new Locale("pt", "BR").
		return locale == null ? UNDEFINED_LOCALE : locale.toString();
	}

	@Override
	public int compareTo(Language other) {
		// A null other sorts before this instance.
		if (other == null) return 1;
		return getDescription().compareToIgnoreCase(other.getDescription());
	}
	
	
	
}
