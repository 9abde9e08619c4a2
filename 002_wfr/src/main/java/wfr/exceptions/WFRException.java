/*
 * General WebrunException subtype whose constructors only forward to the base, pairing an optional
 * cause with a label and either plain or localized parameters.
 */
package wfr.exceptions;

public class WFRException extends WebrunException {

    private static final long serialVersionUID = 633493873649024409L;

    public WFRException(Throwable cause) {
        super(cause);
    }

    public WFRException(ExceptionMessage message) {
        super(message);
    }

    public WFRException(Throwable e, ExceptionMessage message, Object... objs) {
        super(e, message, objs);
    }

    /**
     * Typing the parameters as ExceptionMessage selects the base constructor that marks them for
     * lookup in resources before formatting.
     */
    public WFRException(Throwable e, ExceptionMessage message, ExceptionMessage... params) {
        super(e, message, params);
    }

    public WFRException(Throwable e, ExceptionMessage message) {
        super(e, message);
    }

    public WFRException(ExceptionMessage message, Object... params) {
        super(message, params);
    }

    public WFRException(ExceptionMessage message, ExceptionMessage... params) {
        super(message, params);
    }
}
