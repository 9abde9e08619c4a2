/*
 * Rule-execution error that can name the rule and the component involved. Its three-argument
 * getShowMessage writes a labeled line for each non-blank rule name, component code and component
 * description, then a message label, then the base text. The one- and two-argument base overloads
 * reach it with html true. printStackTrace adds the rule name when no thread resources exist.
 */
package wfr.exceptions;

import wfr.util.Resources;

public class WFRRuleException extends WebrunException {

    private static final long serialVersionUID = 6636051583787149575L;
    /**
     * Optional context; each stays null unless a constructor sets it, and getShowMessage skips it
     * when blank.
     */
    private String componentName;
    private String ruleName;
    private String componentDescription;

    public WFRRuleException(ExceptionMessage message, String ruleName, ExceptionMessage... params) {
        super(message, params);
        this.ruleName = ruleName;
        super.localizeParameters=true;
    }
    
    /**
     * A String right after the label selects this overload: new WFRRuleException(msg, "Save", 5)
     * makes "Save" the rule name and 5 the only parameter.
     */
    public WFRRuleException(ExceptionMessage message, String ruleName, Object... params) {
        super(message, params);
        this.ruleName = ruleName;
    }
    
    public WFRRuleException(ExceptionMessage message, Object... params) {
        super(message, params);
    }

    public WFRRuleException(ExceptionMessage message, ExceptionMessage... params) {
        super(message, params);
    }
    
    public WFRRuleException(ExceptionMessage message, String ruleName) {
        super(message);
        this.ruleName = ruleName;
    }

    /**
     * The String-only constructors put their text in messageStr, so the base shows it alone when
     * there is no label.
     */
    public WFRRuleException(String message) {
        super(message);
    }
    
    /**
     * The base constructor takes type before timer and position, so the arguments are reordered
     * here.
     */
    public WFRRuleException(String title, String message, int timer, String position, String type) {
        super(title, message, type, timer, position);
    }

    public WFRRuleException(String message, String ruleName) {
        super(message);
        this.ruleName = ruleName;
    }
    
    public WFRRuleException(ExceptionMessage message) {
        super(message);
    }

    public WFRRuleException(Throwable cause) {
        super(cause);
    }

    public WFRRuleException(ExceptionMessage message, String ruleName, String componentName,  String componentDescription) {
        super(message);
        this.ruleName = ruleName;
        this.componentName = componentName;
        this.componentDescription = componentDescription;
    }

    /**
     * For ruleName "Save" with the others blank and html false, the result is the rule label, ":
     * Save", a newline, the message label and ": ", then the base text.
     */
    public String getShowMessage(Resources resources, boolean showCause, boolean html) {
        StringBuilder str = new StringBuilder();
        boolean hasRuleName = this.getRuleName() != null && this.getRuleName().trim().length() > 0;
        if (hasRuleName) {
            str.append(html ? "<b>" : "").append(resources.getString(ExceptionMessage.LABEL_RULE)).append(": ").append(html ? "</b>" : "").append(this.getRuleName()).append("\n");
        }

        boolean hasComponentName = this.getComponentName() != null && this.getComponentName().trim().length() > 0;
        if (hasComponentName) {
            str.append(html ? "<b>" : "").append(resources.getString(ExceptionMessage.LABEL_COMPONENT_CODE)).append(": ").append(html ? "</b>" : "").append(this.getComponentName()).append("\n");
        }

        boolean hasComponentDescription = this.getComponentDescription() != null && this.getComponentDescription().trim().length() > 0;
        if (hasComponentDescription) {
            str.append(html ? "<b>" : "").append(resources.getString(ExceptionMessage.LABEL_COMPONENT_DESCRIPTION)).append(": ").append(html ? "</b>" : "").append(this.getComponentDescription()).append("\n");
        }

        // The message label is added only after some context line, so a bare error shows just the
        // base text.
        if (hasRuleName || hasComponentName || hasComponentDescription) {
           str.append(html ? "<b>" : "").append(resources.getString(ExceptionMessage.LABEL_MESSAGE)).append(": ").append(html ? "</b>" : "");
        }

        // Computing the base text also attempts the request log.
        str.append(super.getShowMessage(resources, showCause, html));

        return str.toString();
    }

    public String getRuleName() {
        return ruleName;
    }

    public String getComponentName() {
        return componentName;
    }

    public String getComponentDescription() {
        return componentDescription;
    }
    
    /**
     * Without thread resources the base prints only messageStr, so the rule name goes first;
     * printf adds no newline, and a null name prints as "null".
     */
    public void printStackTrace(){
        if (Resources.getThreadResources()==null)
            System.out.printf("Rule Name: %s", this.ruleName);
        super.printStackTrace();
    }

}
