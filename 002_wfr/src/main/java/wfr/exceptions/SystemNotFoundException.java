/*
 * WebrunException subtype built from a message label; all message formatting is inherited.
 */
package wfr.exceptions;

public class SystemNotFoundException extends WebrunException {

    private static final long serialVersionUID = -8627726930600699820L;

    public SystemNotFoundException(ExceptionMessage message) {
        super(message);
    }

    /**
     * The single String becomes messageStr, shown below the localized label rather than used as a
     * format parameter.
     */
    public SystemNotFoundException(ExceptionMessage message, String messageStr) {
        super(message, messageStr);
    }

    public SystemNotFoundException(ExceptionMessage message, Object... objs) {
        super(message, objs);
    }

}
