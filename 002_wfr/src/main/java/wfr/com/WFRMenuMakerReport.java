package wfr.com;

import wfr.database.DBConnection;
import wfr.util.Functions;

public class WFRMenuMakerReport extends WFRMenu {
    private WFRForm form;
    private String link = "";
    private int formCode = -1;

    public WFRMenuMakerReport(WFRSystem system, int code, int formCode, String description) throws Exception {
        super(system);
        this.description = description;
        this.code = String.valueOf(code);
        this.formCode = formCode;

        // The link is built once here, with the description escaped twice by stringToJs. Later
        // label changes do not reach the link.
        this.link = "javascript:openWFRMakerReport('" + system.getCode() + "', '" + formCode + "', '" + Functions.stringToJs(Functions.stringToJs(description)) + "', 'false');";
    }

    /**
     * The form is built on first request, added to the system's forms and cached until reload().
     * The second null check inside the lock keeps concurrent callers from building it twice.
     */
    public WFRForm getForm(DBConnection conn) throws Exception {
        if (form == null) {
            synchronized (this) {
                if (form == null) {
                    form = new WFRDBForm(system, conn, formCode);
                    system.addForm(form);
                }
            }
        }
        return form;
    }

    public void reload() {
        form = null;
    }

    public String jsLink() {
        return link;
    }

    /**
     * A leaf entry, so no children are loaded.
     */
    public void createSubMenus(DBConnection conn, WFRSystem system) throws Exception {
    }

    /**
     * Permission is checked by form code, not by menu code.
     */
    public WFRAccessPermission getPermission(WFRAccessUser user, WFRAccess access) throws Exception {
        return access.getReportPermission(user, String.valueOf(formCode));
    }

    public int getDBCode() {
        return this.formCode;
    }
}
