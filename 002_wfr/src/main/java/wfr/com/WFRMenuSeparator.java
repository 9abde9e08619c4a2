/*
 * Menu divider with no description. The row-based constructor keeps the row's menu code.
 */
package wfr.com;

public class WFRMenuSeparator extends WFRMenu {
    public WFRMenuSeparator() {
        super();
    }

    public WFRMenuSeparator(WFRSystem system, String code) {
        super(system);
        this.code = code;
    }
}
