/*
 * Stops a rule: the constructor's rule-name argument lands in messageStr, and getShowMessage
 * returns it, or "", without localizing the label or logging.
 */
package wfr.exceptions;

import wfr.util.Resources;

public class WFRRuleStopException extends WebrunException {

    private static final long serialVersionUID = -7239048541562004504L;

    public WFRRuleStopException(ExceptionMessage message, String ruleName) {
        super(message, ruleName);
    }
    
    public String getShowMessage(Resources resources, boolean param, boolean doHTML) {
        return super.messageStr == null || super.messageStr.length() == 0 ? "" : super.messageStr;
    }

}
