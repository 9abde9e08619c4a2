/*
 * Report-error subtype of WebrunException built from a label, parameters or a cause; formatting is
 * inherited.
 */
package wfr.exceptions;

public class WFRReportException extends WebrunException {

    private static final long serialVersionUID = -8619623284983010893L;

    public WFRReportException(ExceptionMessage message) {
        super(message);
    }
    
    /**
     * A lone String goes to messageStr and is appended under the label, not formatted into it.
     */
    public WFRReportException(ExceptionMessage message, String param){
        super(message, param);
    }

    public WFRReportException(ExceptionMessage message, Object... objs) {
        super(message, objs);
    }

    public WFRReportException(Throwable cause) {
        super(cause);
    }
}
