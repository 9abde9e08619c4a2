/*
 * Reports a failed password change, keeping the user name, current password and new password
 * beside a WebrunException label. getShowMessage renders the label, localizing each parameter when
 * the base flag asks. Without a label it falls back to the cause's own display text or message,
 * then to the plain exception message. Only the four- and five-argument constructors fill the
 * credential fields.
 */
package wfr.exceptions;

import wfr.util.Functions;
import wfr.util.Resources;

public class ChangePasswordException extends WebrunException {
    private static final long serialVersionUID = 792080059029109860L;
    /**
     * Start as empty strings so the getters return "" when a constructor without credentials was
     * used.
     */
    private String user = "";
    private String password = "";
    private String newPassword = "";

    public ChangePasswordException(ExceptionMessage message, String user, String password, String newPassword) {
        super(message);
        this.user = user;
        this.password = password;
        this.newPassword = newPassword;
    }

    public ChangePasswordException(ExceptionMessage message, String user, String password, String newPassword, Object... objs) {
        super(message, objs);
        this.user = user;
        this.password = password;
        this.newPassword = newPassword;
    }

    public ChangePasswordException(ExceptionMessage message) {
        super(message);
    }

    public ChangePasswordException(Throwable cause) {
        super(cause);
    }

    public ChangePasswordException(Throwable cause, ExceptionMessage message) {
        super(cause, message);
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getNewPassword() {
        return newPassword;
    }

    /**
     * Replaces the base two-argument version, which the one-argument base call also reaches;
     * printStackTrace and toXML use the three-argument base overload, which is not overridden
     * here, so they show the base format. This method itself makes no logging attempt.
     */
    public String getShowMessage(Resources resources, boolean type) {
        StringBuilder str = new StringBuilder();
        String message;
        // Identity comparison: only the exact LABEL_EMPTY_STRING constant counts as having no
        // label.
        if (super.getLabelMessage() != null
                && super.getLabelMessage() != ExceptionMessage.LABEL_EMPTY_STRING) {
            if (super.getParameters() != null) {
                if (super.localizeParameters()) {
                    Object[] lParameters = new Object[super.getParameters().length];
                    for (int i = 0; i < super.getParameters().length; i++) {
                        // Each parameter is cast to String and used as a resource key, and its
                        // localized text replaces it.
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
            // An empty lookup adds a newline and then the raw or not-specified message, so the
            // result starts with "\n".
            if (message.length() == 0) {
                str.append("\n").append(getExceptionMessage(super.getMessage(), resources));
            }
            if (type && this.getCauseMessage() != null)
                str.append("\n").append(this.getCauseMessage());
        } else if (super.getCause() != null) {
            Throwable cause = super.getCause();
            // A wrapped WebrunException formats itself with the same flag, so nested causes unwind
            // recursively.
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
     * Non-blank text goes through Functions.handleUserErrorMessage; null, "" or "   " yields the
     * localized not-specified error.
     */
    private String getExceptionMessage(String message, Resources resources) {
        return message != null && message.trim().length() > 0
                ? Functions.handleUserErrorMessage(message)
                : resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
    }
}
