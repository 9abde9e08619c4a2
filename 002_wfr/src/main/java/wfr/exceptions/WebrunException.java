/*
 * Base of the application's exceptions. It holds an ExceptionMessage label with its numeric code,
 * an optional detail string, format parameters and a cause, and turns them into user text. The
 * constructor chosen fixes the parameter mode: ExceptionMessage varargs set localizeParameters, so
 * each parameter is looked up before formatting. getShowMessage resolves text by priority and then
 * tries to log it through the current request. toXML wraps that text and the stack trace in an
 * error document.
 */
package wfr.exceptions;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Date;

import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Resources;
import wfr.util.Settings;

public abstract class WebrunException extends Exception implements Serializable {
    private static final long serialVersionUID = -3195506377273098927L;
    /**
     * Copied from the label's getCode; stays 0 with a null label or with the String-only and
     * Throwable-only constructors.
     */
    protected long code;
    protected ExceptionMessage message;
    /**
     * Free-text detail: getMessage prefers it when non-blank, and getShowMessage appends it after
     * the label or shows it alone.
     */
    protected String messageStr;
    /**
     * Set by the five-argument constructor; the type also by setType.
     */
    protected String messageMsg;
    /**
     * In this class, title, timer and position are set only by the five-argument constructor; type
     * starts as "" and can also change through setType.
     */
    protected String title;
    protected String type = "";
    protected int timer;
    protected String position; 
    /**
     * With localizeParameters each entry must be an ExceptionMessage or a String resource key;
     * otherwise the entries go to the label format unchanged.
     */
    protected Object[] parameters;
    protected boolean localizeParameters;

    public WebrunException(String message) {
        super();
        this.messageStr = message;
    }

    /**
     * Leaves the label, detail string and cause unset, so getShowMessage finds no text until its
     * messageMsg fallback, which then becomes the whole result.
     */
    public WebrunException(String title, String messageMensagem, String type, int timer, String position) {
        super();
        this.title = title;
        this.messageMsg = messageMensagem;
        this.type = type;
        this.timer = timer;
        this.position = position;

    }

    /**
     * A lone String here becomes messageStr, printed under the label rather than formatted into
     * it.
     */
    public WebrunException(ExceptionMessage message, String messageStr) {
        super();
        this.messageStr = messageStr;
        this.message = message;
        this.code = this.message != null ? this.message.getCode() : 0;
    }

    public WebrunException(ExceptionMessage message, String messageStr, Object... params) {
        super();
        this.messageStr = messageStr;
        this.message = message;
        this.code = this.message != null ? this.message.getCode() : 0;
        this.parameters = params;
    }

    public WebrunException(Throwable cause) {
        super(cause);
    }

    public WebrunException(ExceptionMessage message) {
        super();
        this.message = message;
        this.code = this.message != null ? this.message.getCode() : 0;
    }

    public WebrunException(ExceptionMessage message, Object... objs) {
        this(message);
        this.parameters = objs;
    }

    public WebrunException(Throwable cause, ExceptionMessage message) {
        super(cause);
        this.message = message;
        this.code = this.message != null ? this.message.getCode() : 0;
    }

    public WebrunException(Throwable cause, ExceptionMessage message, Object... objs) {
        this(cause, message);
        this.parameters = objs;
    }

    /**
     * ExceptionMessage parameters set localizeParameters, so getShowMessage looks each one up
     * before formatting the label.
     */
    public WebrunException(Throwable cause, ExceptionMessage message, ExceptionMessage... params) {
        this(cause, message);
        this.parameters = params;
        this.localizeParameters = true;
    }

    public WebrunException(ExceptionMessage message, ExceptionMessage... params) {
        this(message);
        this.parameters = params;
        this.localizeParameters = true;
    }

    public long getCode() {
        return this.code;
    }

    /**
     * Being final, it always delegates with showCause false; dynamic dispatch still reaches any
     * subclass override of the two-argument form.
     */
    public final String getShowMessage(Resources resources) {
        return this.getShowMessage(resources, false);
    }

    /**
     * HTML by default; the three-argument call dispatches dynamically, so a subclass override of
     * it is used.
     */
    public String getShowMessage(Resources resources, boolean showCause) {

        return getShowMessage(resources, showCause, true);
    }

    /**
     * Uses the first source that applies: the label plus any non-blank messageStr, then messageStr
     * alone, then the cause, then Throwable's message, and finally messageMsg if all of these gave
     * nothing. showCause and doHtml are only passed on to a WebrunException cause.
     */
    public String getShowMessage(Resources resources, boolean showCause, boolean doHtml) {
        StringBuilder str = new StringBuilder();
        String message = null;
        if (this.message != null) {
            if (this.parameters != null) {
                if (this.localizeParameters) {
                    Object[] lParameters = new Object[this.parameters.length];
                    for (int i = 0; i < this.parameters.length; i++) {
                        // ExceptionMessage entries resolve through their own overload; any other
                        // entry is cast to String as a key and throws ClassCastException if it is
                        // not one.
                        if (this.parameters[i] instanceof ExceptionMessage) {
                            lParameters[i] = resources.getString(ExceptionMessage.class.cast(this.parameters[i]));
                        } else {
                            lParameters[i] = resources.getString(String.class.cast(this.parameters[i]));
                        }
                    }
                    message = resources.getString(this.message, lParameters);
                }else{
                    message = resources.getString(this.message, this.parameters);
                }
            } else {
                message = resources.getString(this.message);
            }
            str.append(message);

            // hasLabel records whether the label produced text; the newline before messageStr is
            // added only in that case.
            boolean hasLabel = str.length() > 0;
            if (!hasLabel) {
                str.append(resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED));
            }

            if (this.messageStr != null && this.messageStr.trim().length() > 0) {
                if (hasLabel)
                    str.append("\n");
                str.append(this.messageStr);
            }
        } else if (this.messageStr != null && this.messageStr.trim().length() > 0) {
            str.append(this.messageStr);
        } else if (super.getCause() != null) {
            Throwable cause = super.getCause();
            if (cause instanceof WebrunException) {
                str.append(((WebrunException) cause).getShowMessage(resources, showCause, doHtml));
            } else if (this.getCauseMessage() != null && this.getCauseMessage().trim().length() > 0) {
                str.append(this.getCauseMessage());
            }
        } else if (super.getMessage() != null && super.getMessage().trim().length() > 0) {
            str.append(super.getMessage());
        }
         // Fallback for the five-argument constructor, whose text lives only in messageMsg.
         if (str.toString().isEmpty() && messageMsg != null) {
            str.append(messageMsg);
        }
         
         // Logs the text through the current request's Interface attribute, using a connection
         // from getNewDBConnection. Any exception there is swallowed, so the text is still
         // returned, and each nested cause's call logs its own entry too.
         StringBuffer loggedText = new StringBuffer();
         try{
             HTMLInterface interFaces = (HTMLInterface)  HTMLInterface.CURRENT_REQUEST.get().getAttribute("Interface");
             interFaces.getSystem().getAccess().doLog(interFaces.getSystem().getNewDBConnection(), interFaces.getSystem().getForm(), interFaces.getData(), new Date(), 'S', interFaces.getUser(), loggedText.append(str), -1);
         }catch(Exception e){}
          
        return str.toString();
    }

    protected String getCauseMessage() {
        return super.getCause() != null ? super.getCause().getMessage() : null;
    }

    public boolean localizeParameters() {
        return this.localizeParameters;
    }

    public ExceptionMessage getLabelMessage() {
        return this.message;
    }

    public Object[] getParameters() {
        return this.parameters;
    }

    @Override
    public String getMessage() {
        
        // A blank messageStr falls back to Throwable's message, which is the cause's toString for
        // cause-built instances and null otherwise.
        return this.messageStr != null && this.messageStr.trim().length() > 0 ? this.messageStr : super.getMessage();
    }

    public String getType() {
        return type;
    }

    public String getMessageMsg() {
        return messageMsg;
    }

    public long getTimer() {
        return timer;
    }

    public String getTitle() {
        return title;
    }

    public String getPosition() {
        return position;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    /**
     * With thread resources it prints the plain-text display with showCause true, which also runs
     * the log attempt; otherwise it prints only a non-blank messageStr. The standard trace follows
     * in both cases.
     */
    public void printStackTrace(){
        Resources resources = Resources.getThreadResources();
        if (resources != null)
            System.out.println(getShowMessage(resources, true, false));
        else if (this.messageStr != null && this.messageStr.trim().length() > 0)
            System.out.println("Message: " + this.messageStr);
        super.printStackTrace();
    }
    
    /**
     * Built once at class load with Settings.CHARSET; in toXML, placeholders 0, 1 and 2 receive
     * the code, message and details.
     */
    public static final StringBuilder XML_ERROR = new StringBuilder();

    static {
        XML_ERROR.append("<?xml version=\"1.0\" encoding=\"");
        XML_ERROR.append(Settings.CHARSET);
        XML_ERROR.append("\"?>");
        XML_ERROR.append("<error code=\"{0}\" xml:space=\"preserve\">");
        XML_ERROR.append("<message>{1}</message>");
        XML_ERROR.append("<details>{2}</details>");
        XML_ERROR.append("</error>");
    }
    
    public String toXML(Resources resources) {
        // The plain-text display is escaped with Functions.stringToXMLString, as is the stack
        // trace below it.
        String message = Functions.stringToXMLString(this.getShowMessage(resources, false, false));
        String details = Functions.stringToXMLString(Functions.getStackTrace(this, resources, false));
        // Pads the code to at least five digits: code 42 gives "WBR-00042", while 123456 keeps all
        // six digits.
        DecimalFormat format = new DecimalFormat("00000");
        String errorcode = "WBR-" + format.format(this.code);
        return Functions.formatMessage(XML_ERROR.toString(), errorcode, message, details);
    }
}
