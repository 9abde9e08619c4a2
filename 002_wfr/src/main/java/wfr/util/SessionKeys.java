/*
 * String constants naming the stored locale, rule progress bar and authentication data.
 */
package wfr.util;

public interface SessionKeys {

	public final static String LOCALE = "locale";
	public final static String RULE_PROGRESS_BAR = "ruleProgressBar";
	public final static String AUTHENTICATION_DATA = "AuthenticationData";
}
