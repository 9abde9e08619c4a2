/*
 * Picks a locale for each web request and serves localized messages, number symbols and date and
 * time patterns for it. getInstance(request) tries the locale request parameter first, then an
 * instance already stored in the session under locale, then the WebrunLocale cookie, then the
 * configured default. Each new instance is stored in the session and in a per-thread slot that
 * getThreadResources reads, with DEFAULT_RESOURCES as the fallback. A static language map, seeded
 * with four locales and replaced once from the Idiomas configuration, decides which locales are
 * accepted. Messages come from the i18n/messages bundle through MessageFormat.
 */
package wfr.util;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import wfr.exceptions.ExceptionMessage;
import wfr.rules.WFRRuleJSSystemManager;

public class Resources implements Serializable{
	
	private static final long serialVersionUID = 2054095487678069664L;
	
	/**
	 * The bundle is not serialized. After deserialization getBundle reloads it for the locale the
	 * instance was built with, or DEFAULT_LOCALE when that locale is unknown.
	 */
	private transient ResourceBundle bundle;

	/**
	 * The locale passed to setBundle, kept so getBundle can rebuild after deserialization;
	 * getLocale reports the bundle's own locale instead, which can be more general when no exact
	 * properties file exists.
	 */
	private Locale locale;

	private DecimalFormatSymbols decimalSymbols;

	private SimpleDateFormat dateFormat;

	public static final boolean I18N_FIXED = false;
	
	/**
	 * Set before the configuration is read, so fillLanguagesMap loads the Idiomas list at most
	 * once until reset clears it.
	 */
	private static boolean hasFillLanguages = false;
	
	/**
	 * Keyed by Locale.toString(), such as en_US; insertion order follows the four defaults or the
	 * configured list.
	 */
	private static LinkedHashMap<String, Language> languages = new LinkedHashMap<String, Language>();
	
	private static final ThreadLocal<Resources> CURRENT_RESOURCES = new ThreadLocal<Resources>();
	
	public static final Locale BRAZIL = new Locale("pt","BR");
	public static final Locale SPANISH = new Locale("es","ES");
	
	/**
	 * Not final: fillLanguagesMap replaces it when the configuration lists exactly one language,
	 * and every fallback here reads the current value.
	 */
	public static Locale DEFAULT_LOCALE = BRAZIL;
	
	/**
	 * Built before the static block runs, so the map is still empty and the constructor falls back
	 * to DEFAULT_LOCALE, which is the same locale at this point.
	 */
	private static Resources DEFAULT_RESOURCES = new Resources(DEFAULT_LOCALE);
	
	static{
		defaultLanguages();
	}
	
	private Resources(Locale locale) {
		if(languages.containsKey(locale.toString())){
			setBundle(locale);
		}else{
			setBundle(DEFAULT_LOCALE);
		}	
	}
	
	private Resources(HttpServletRequest request) {
		setBundle(Functions.getLocale(request));
		if(request != null){
			request.getSession().setAttribute("locale", this);
		}
		Resources.setThreadResources(this);
	}
	
	private Resources(HttpServletRequest request, String language) {
		Locale locale = null;
		// language must be an exact map key such as en_US; anything else takes the request's
		// locale, which is not checked against the map.
		if(languages.containsKey(language)){
			locale = languages.get(language).getLocale();
		}else{
			locale = Functions.getLocale(request);
		}
		setBundle(locale);		
		if(request != null){
			request.getSession().setAttribute("locale", this);
		}
		Resources.setThreadResources(this);	
	}
	
	private Resources(HttpServletRequest request, Locale locale) {
		if(languages.containsKey(locale.toString())){
			setBundle(locale);
		}else{
			setBundle(Functions.getLocale(request));
		}
		
		if(request != null){
			request.getSession().setAttribute("locale", this);
		}
		Resources.setThreadResources(this);	
	}
	
	public static void setThreadResources(Resources resources){
		CURRENT_RESOURCES.set(resources);
	}
	
	public static Resources getThreadResources(){
		Resources resources = CURRENT_RESOURCES.get();
		if(resources == null){
			return DEFAULT_RESOURCES;
		}
		return resources;
	}
	
	private static Locale getLocale(HttpServletRequest request, String language){
		if(language != null && language.trim().length() > 0){
			return Functions.getLocale(language);
		}else{
			return Functions.getLocale(request);
		}
	}
	
	public static Resources getInstance(HttpServletRequest request, String language){
		// The map must be loaded before the constructor checks the locale against it.
		fillLanguagesMap();
		return new Resources(request, getLocale(request,language));
	}
	
	public static Resources getInstance(HttpServletRequest request) {
		Resources resources = null;
		fillLanguagesMap();
		String language = request.getParameter("locale");
		// An explicit parameter wins over the session value and replaces it, since the new
		// instance is stored back under the same attribute.
		if(language != null && language.trim().length() > 0){
			resources = new Resources(request, language);
		}else{
			HttpSession session = request.getSession();
			// A session hit is reused as it is and only registered for this thread; getSession()
			// creates a session when none exists.
			resources = (Resources)session.getAttribute("locale");
			if(resources != null){
				Resources.setThreadResources(resources);
				return resources;
			}
			language = Functions.getCookie(request, "WebrunLocale");
			if(language != null && language.trim().length() > 0){
				resources =  new Resources(request, language);
			}else{
				// Last resort: the Sessao DefaultLocale setting, which goes through the same key
				// check as a cookie value.
				resources = new Resources(request, WFRConfig.config().get("Sessao", "DefaultLocale"));
			}
		}
		return resources;
	}
	
	/**
	 * returns JS i18n file path of current locale. 
	 * 
	 * @return <code>String</code> i18n file path of current locale. 
	 * */
	public String getI18NFilePath(){
		// A missing or blank entry for the current locale falls back to the default locale's
		// script.
		String i18nJs = WFRRuleJSSystemManager.getI18NJs(getLocale().toString());
		if (i18nJs == null || i18nJs.trim().length() == 0){
			i18nJs = WFRRuleJSSystemManager.getI18NJs(DEFAULT_LOCALE.toString());
		}
		return i18nJs.trim();
	}

	/**
	 * returns JS i18n file path of given locale. 
	 * 
	 * @return <code>String</code> i18n file path of given locale. 
	 * */
	public static String i18nFilePath(Locale locale){
		String i18nJs = WFRRuleJSSystemManager.getI18NJs(locale.toString());
		if (i18nJs == null || i18nJs.trim().length() == 0){
			i18nJs = WFRRuleJSSystemManager.getI18NJs(DEFAULT_LOCALE.toString());
			return i18nJs.trim();
		}
		return i18nJs.trim();
	}

	/**
	 * Runs once under the class lock. A non-empty Idiomas list replaces the four defaults: each
	 * key becomes a locale and the first value of its entry the display name. An empty list leaves
	 * the defaults in place.
	 */
	private static synchronized void fillLanguagesMap(){
		if(!hasFillLanguages){
			hasFillLanguages = true;
			Map<String, List<String>> list = WFRConfig.config().getList("Idiomas");
			if(list.size() > 0){
				boolean singleLanguage = (list.size() == 1);
				languages.clear();
				for (String key : list.keySet()) {
					Locale locale = Functions.getLocale(key);
					Language lang = new Language(locale, list.get(key).get(0));
					languages.put(key, lang);
					// DEFAULT_RESOURCES keeps its old locale until reset rebuilds it.
					if(singleLanguage){
						DEFAULT_LOCALE = locale;
					}
				}
			}			
		}
	}

	private void setBundle(Locale locale) {
		this.locale = locale;
		// The bundle, symbols and format are rebuilt together so they always describe one locale.
		bundle = ResourceBundle.getBundle("i18n/messages", locale);
		decimalSymbols = new DecimalFormatSymbols(locale);
		dateFormat = SimpleDateFormat.class.cast(DateFormat.getDateInstance(DateFormat.SHORT, locale));
	}
	
	public String getDatePattern() {
		// Widens the short date pattern to a four-digit year and two-digit month and day by
		// inserting copies at each letter's first occurrence; e.g. M/d/yy counts y=2, M=1, d=1 and
		// becomes MM/dd/yyyy. Longer runs are kept. Each of y, M and d must appear, since indexOf
		// gives -1 for a missing letter and insert then throws.
		StringBuilder pattern = new StringBuilder(this.dateFormat.toPattern());
		int year = 0;
		int month = 0;
		int day = 0;
		for(int index = 0 ; index < pattern.length() ; index++){
			switch(pattern.charAt(index)){
			case 'y':
				year++;
				break;
			case 'M':
				month++;
				break;
			case 'd':
				day++;
				break;
			}
		}
			
		for(int index = 0 ; index < (4 - year) ; index++){
			pattern.insert(pattern.indexOf("y"), 'y');
		}
		
		for(int index = 0 ; index < (2 - month); index++){
			pattern.insert(pattern.indexOf("M"), 'M');
		}
		
		for(int index = 0 ; index < (2 - day) ; index++){
			pattern.insert(pattern.indexOf("d"), 'd');
		}
		return pattern.toString();
	}
	
	public String getDateTimePattern(){
		return this.getDateTimePattern(Calendar.SECOND);
	}
	
	/**
	 * Joins the widened date pattern and a time pattern with a space, e.g. Calendar.MINUTE gives
	 * MM/dd/yyyy HH:mm for the pattern above.
	 */
	public String getDateTimePattern(int formatoTempo){
		StringBuilder pattern = new StringBuilder();
		pattern.append(this.getDatePattern());
		pattern.append(" ");
		pattern.append(this.getTimePattern(formatoTempo));
		return pattern.toString();
	}
	
	public String getTimePattern(){
		return this.getTimePattern(Calendar.SECOND);
	}
	
	public String getTimePattern(int formatoTempo){
		String pattern = "";
		// The time part ignores the locale and is always 24-hour. HOUR and HOUR_OF_DAY both give
		// hours only; any field not listed, SECOND included, gives HH:mm:ss.
		switch (formatoTempo) {
		
		case Calendar.HOUR:
		case Calendar.HOUR_OF_DAY:
			pattern = "HH";
			break;
		case Calendar.MINUTE:
			pattern = "HH:mm";
			break;
		case Calendar.MILLISECOND:
			pattern = "HH:mm:ss.SSS";
			break;
		default:
			pattern = "HH:mm:ss";
			break;
			
		}
		return pattern;
	}
	
	public static Locale getLocaleByLanguage(String language){
		// Reads the map without loading the configuration, so before the first getInstance only
		// the four default keys are known.
		Language lang = languages.get(language);
		if(lang == null){
			return DEFAULT_LOCALE;
		}else{
			return lang.getLocale();
		}
	}

	public static Map<String, Language> getLanguages(){
		// Returns the live map; reset swaps in a new map, so a reference held from before no
		// longer sees updates.
		return languages;
	}

	public ResourceBundle getBundle() {
		// This also rebuilds decimalSymbols and dateFormat for the same locale, replacing the
		// deserialized ones.
		if (this.bundle == null) {
			this.setBundle(this.locale != null ? this.locale : DEFAULT_LOCALE);
		}
		return this.bundle;
	}

	public SimpleDateFormat getDateFormat() {
		return this.dateFormat;
	}

	public DecimalFormatSymbols getDecimalSymbols() {
		return this.decimalSymbols;
	}

	public Locale getLocale() {
		return this.getBundle().getLocale();
	}
	
	public static Locale getLocale(HttpServletRequest request) {
		// Carries the side effects of getInstance: it can store an instance in the session and
		// sets the thread's instance.
		return Resources.getInstance(request).getLocale();
	}

	public String getString(ExceptionMessage exceptionMsg) {
		return (exceptionMsg == null) ? "Undefined Resource Key"
				: this.getString(exceptionMsg.getValue());
	}

	public String getString(ExceptionMessage exceptionMsg, ExceptionMessage... exceptions) {
		// Each extra message is first resolved to its localized text and passed as argument {0},
		// {1} and so on; a null entry becomes Undefined Resource Key.
		return this.getString(exceptionMsg, this.toObjectArray(exceptions));
	}

	public String getString(String exceptionMsg, ExceptionMessage... exceptions) {
		return this.getString(exceptionMsg, this.toObjectArray(exceptions));
	}
	
	/**
	 * Two String arguments bind to this overload rather than the varargs one, so the second string
	 * is fallback text, never a {0} argument, and it skips MessageFormat.
	 */
	public String getString(String key, String defaultValue) {
		String returned;
		try {
			returned = this.getBundle().getString(key);
		} catch (MissingResourceException ex) {
			returned = defaultValue;
		}
		return this.replaceUnicodeQuote(returned);
	}

	public String getString(String key) {
		String returned;
		try {
			// Without arguments the pattern is returned raw, so doubled quotes and {n}
			// placeholders stay as written, unlike the formatting overloads.
			returned = this.getBundle().getString(key);
		} catch (MissingResourceException ex) {
			returned = this.handleMissingResource(key);
		}
		return this.replaceUnicodeQuote(returned);
	}

	public String getString(ExceptionMessage exceptionMsg, Object... objects) {
		String returned;
		try {
			String pattern = this.getBundle().getString(exceptionMsg.getValue());
			MessageFormat mf = new MessageFormat(pattern, this.getLocale());
			returned = mf.format(objects);
		} catch (MissingResourceException ex) {
			returned = this.handleMissingResource(exceptionMsg.getValue());
		}
		return this.replaceUnicodeQuote(returned);
	}

	public String getString(String key, Object... objects) {
		String returned;
		try {
			String pattern = this.getBundle().getString(key);
			MessageFormat mf = new MessageFormat(pattern, this.getLocale());
			returned = mf.format(objects);
		} catch (MissingResourceException ex) {
			// A missing key gives the placeholder and the arguments are dropped.
			returned = this.handleMissingResource(key);
		}
		return this.replaceUnicodeQuote(returned);
	}

	private String replaceUnicodeQuote(String value) {
		// This runs after MessageFormat. A pattern can hold &#39; and print an apostrophe, whereas
		// a raw ' would start a quoted section.
		return value.replace("&#39;", "\'");
	}

	private Object[] toObjectArray(ExceptionMessage... exceptions) {
		String[] strArray = new String[exceptions.length];
		for (int i = 0; i < exceptions.length; i++) {
			strArray[i] = this.getString(exceptions[i]);
		}
		return strArray;
	}

	private String handleMissingResource(String key) {
		// Uses the bundle's locale, e.g. [pt_BR][user.name] for a missing user.name key.
		return "[" + this.getBundle().getLocale().toString()
				+ "][" + key + "]";
	}
	
	/**
	 * reset resources.
	 * */
	protected static void reset(){
		// Clearing the flag lets fillLanguagesMap reload, the defaults give a base when the
		// configuration is empty, and DEFAULT_RESOURCES is rebuilt last so it uses the possibly
		// changed DEFAULT_LOCALE. DEFAULT_LOCALE itself is not set back to BRAZIL.
		Resources.hasFillLanguages = false;
		Resources.languages = new LinkedHashMap<String, Language>();
		Resources.defaultLanguages();
		Resources.fillLanguagesMap();
		DEFAULT_RESOURCES = new Resources(DEFAULT_LOCALE);
	}
	
	private static void defaultLanguages(){
		Resources.languages.put(BRAZIL.toString(), new Language(BRAZIL, "Português (Brasil)"));
		Resources.languages.put(Locale.US.toString(), new Language(Locale.US, "English (USA)"));
		Resources.languages.put(SPANISH.toString(), new Language(SPANISH, "Español"));
		Resources.languages.put(Locale.FRANCE.toString(), new Language(Locale.FRANCE, "Français"));
	}
}
