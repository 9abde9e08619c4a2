/*
 * WebrunException subtype built from either a message label or a wrapped cause; it adds no
 * behavior of its own.
 */
package wfr.exceptions;

public class InnerException extends WebrunException {

    private static final long serialVersionUID = -2808225918764882257L;

    public InnerException(ExceptionMessage message) {
        super(message);
    }
    
    public InnerException(Throwable cause) {
        super(cause);
    }
}
