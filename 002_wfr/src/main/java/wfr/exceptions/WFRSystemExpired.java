/*
 * Signals an expired system, keeping the related entity name beside the label and returning it
 * unchanged from getEntityName.
 */
package wfr.exceptions;

public class WFRSystemExpired extends WebrunException{
    
    private static final long serialVersionUID = 338300340250435628L;
    private String entityName;
    
    public WFRSystemExpired(ExceptionMessage message, String entityName){
        super(message);
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
