/*
 * Reports a failed login, keeping the user and password it was raised with beside a
 * WebrunException label. getShowMessage renders the label, with parameters localized when the base
 * flag is set. Failing that, it uses the cause's display text or message, or else the plain
 * message. Unlike the base formatting, this method makes no logging attempt itself.
 */
package wfr.exceptions;

import wfr.util.Functions;
import wfr.util.Resources;

public class WFRUserNotLogged extends WebrunException {

    private static final long serialVersionUID = -139342458314448581L;
    /**
     * Remain "" unless one of the credential constructors assigns them.
     */
    private String user = "";
    private String pass = "";

    public WFRUserNotLogged(ExceptionMessage message, String user, String password) {
        super(message);
        this.user = user;
        this.pass = password;
    }

    public WFRUserNotLogged(ExceptionMessage message, String user, String pass, Object... params) {
        super(message, params);
        this.user = user;
        this.pass = pass;
    }

    public WFRUserNotLogged(ExceptionMessage message) {
        super(message);
    }

    public WFRUserNotLogged(Throwable cause) {
        super(cause);
    }

    public WFRUserNotLogged(Throwable cause, ExceptionMessage message) {
        super(cause, message);
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return pass;
    }

    /**
     * Overrides the base two-argument form, which the one-argument base call also dispatches to;
     * printStackTrace and toXML still use the three-argument base overload.
     */
    public String getShowMessage(Resources resources, boolean type) {
        StringBuilder str = new StringBuilder();
        String message;
        // Compared by identity, so only the exact LABEL_EMPTY_STRING constant means no label.
        if (super.getLabelMessage() != null
                && super.getLabelMessage() != ExceptionMessage.LABEL_EMPTY_STRING) {
            if (super.getParameters() != null) {
                if (super.localizeParameters()) {
                    Object[] lParameters = new Object[super.getParameters().length];
                    for (int i = 0; i < super.getParameters().length; i++) {
                        lParameters[i] = resources.getString((String) super.getParameters()[i]);
                    }
                    message = resources.getString(
                            super.getLabelMessage(),
                            lParameters);
                }else{
                    message = resources.getString(
                            super.getLabelMessage(),
                            super.getParameters());
                }
            } else {
                message = resources.getString(super.getLabelMessage());
            }
            str.append(message);
            // On an empty lookup a newline is added, then the non-blank message or the
            // not-specified text, so the result begins with "\n".
            if (message.length() == 0) {
                str.append("\n").append(getExceptionMessage(super.getMessage(), resources));
            }
            if (type && this.getCauseMessage() != null)
                str.append("\n").append(this.getCauseMessage());
        } else if (super.getCause() != null) {
            Throwable cause = super.getCause();
            // Nested WebrunException causes format themselves, recursing through the chain with
            // the same flag.
            if (cause instanceof WebrunException) {
                str.append(((WebrunException) cause).getShowMessage(resources, type));
            } else if (this.getCauseMessage() != null) {
                str.append(this.getCauseMessage());
            }
        } else if (super.getMessage() != null) {
            str.append(super.getMessage());
        }
        return str.toString();
    }

    /**
     * Null or whitespace-only input gives the localized not-specified error; other text passes
     * through Functions.handleUserErrorMessage.
     */
    private String getExceptionMessage(String message, Resources resources) {
        return message != null && message.trim().length() > 0
                ? Functions.handleUserErrorMessage(message)
                : resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
    }
}
