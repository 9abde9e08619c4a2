/*
 * Form-level subtype of WFRAccessDenied that inherits its getMessage fallback to the localized
 * label.
 */
package wfr.exceptions;

public class WFRAccessFormDeniedException extends WFRAccessDenied {

    private static final long serialVersionUID = -6359821116356799842L;

    public WFRAccessFormDeniedException(ExceptionMessage message) {
        super(message);
    }

}
