/*
 * Static helpers for JSP pages that hold no state. Most pass straight through to Settings,
 * WFRSystem, Resources or Functions, and two return fixed literals.
 */
package wfr.tags;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.util.ApplicationResources;
import wfr.util.Functions;
import wfr.util.Language;
import wfr.util.Resources;
import wfr.util.Settings;

public class JspFunctionsTag {

	// ====================================================================================================
	// CONSTRUCTORS
	// ====================================================================================================

	public JspFunctionsTag() {
		super();
	}

	// ====================================================================================================
	// FUNCTIONS
	// ====================================================================================================

	public static String charset() { return Settings.CHARSET; }
	
	/**
	 * Returns a fixed literal; nothing is read at runtime.
	 */
	public static String version() {
		return "1.2.0.88 .NET";
	}
	
	/**
	 * Returns a fixed literal unchanged.
	 */
	public static String type() {
		return "a423038f12e9027771469";
	}
	
	/**
	 * The four edition checks return WFRSystem's answers as boxed Booleans without changing them.
	 */
	public static Boolean isExtremeType() { return WFRSystem.isExtremeType(); }
	
	public static Boolean isEnterpriseType() { return WFRSystem.isEnterpriseType(); }

	public static Boolean isProfessionalType() { return WFRSystem.isProfessionalType(); }

	public static Boolean isStandardType() { return WFRSystem.isStandardType(); }

	/**
	 * The locale is resolved by Resources from the given request.
	 */
	public static Locale locale(HttpServletRequest request) {
		return Resources.getLocale(request);
	}
	
	public static Map<String, Language> locales() {
		return Resources.getLanguages();
	}

	/**
	 * Delegates directly to Functions.translate with the same form and resources.
	 */
	public static String translate(String name, WFRForm form, ApplicationResources resources) {
		return Functions.translate(name, form, resources);
	}
	
	/**
	 * Converts through Functions.stringToHTMLString, so its handling of null and special
	 * characters applies here.
	 */
	public static String toHTML(String value) { return Functions.stringToHTMLString(value); }

}
