/*
 * Compile-error subtype of WFRException whose constructors forward unchanged; the overload chosen
 * decides how the parameters are treated.
 */
package wfr.exceptions;

public class WFRCompileException extends WFRException {

    private static final long serialVersionUID = 633493873649024409L;

    public WFRCompileException(Throwable cause) {
        super(cause);
    }

    public WFRCompileException(ExceptionMessage message) {
        super(message);
    }

    public WFRCompileException(Throwable e, ExceptionMessage message, Object... objs) {
        super(e, message, objs);
    }

    public WFRCompileException(Throwable e, ExceptionMessage message) {
        super(e, message);
    }

    /**
     * Object parameters are formatted into the label as given.
     */
    public WFRCompileException(ExceptionMessage message, Object... params) {
        super(message, params);
    }

    /**
     * ExceptionMessage parameters reach the base constructor that sets localizeParameters, so each
     * is translated before formatting.
     */
    public WFRCompileException(ExceptionMessage message, ExceptionMessage... params) {
        super(message, params);
    }
}
