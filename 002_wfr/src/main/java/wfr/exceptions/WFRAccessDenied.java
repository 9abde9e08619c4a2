/*
 * Access-denied exception whose getMessage returns a non-blank detail string as it is, and
 * otherwise the label rendered with the current thread's resources.
 */
package wfr.exceptions;

import wfr.util.Resources;

public class WFRAccessDenied extends WebrunException {

    private static final long serialVersionUID = 2968489140977805638L;

    public WFRAccessDenied(ExceptionMessage message) {
        super(message);
    }

    @Override
    public String getMessage() {
        if (messageStr == null || messageStr.trim().length() == 0)
            return super.getShowMessage(Resources.getThreadResources());
        else
            return messageStr;
    }
}
