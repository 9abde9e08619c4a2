/*
 * Menu entry that carries a command string and prefixes its code with the system's code. For
 * example, system "ABC" with code "7" gives "ABC7".
 */
package wfr.com;

public class WFRMenuGeneric extends WFRMenu {
    private String command;

    public WFRMenuGeneric(WFRSystem system, String description, String code, String command) {
        super(system, description, system.getCode() + code);
        this.command = command;
    }

    public String getCommand() {
        return this.command;
    }
}
