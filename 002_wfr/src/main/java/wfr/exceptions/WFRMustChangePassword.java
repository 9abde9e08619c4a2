package wfr.exceptions;

/**
 * The user has to change the password before going on (WFRAccessUser at logon and access
 * checks); Controller answers it by opening the password form.
 */
public class WFRMustChangePassword extends WebrunException {

    private static final long serialVersionUID = -2810957235123478690L;

    public WFRMustChangePassword(ExceptionMessage message) {
        super(message);
    }
}
