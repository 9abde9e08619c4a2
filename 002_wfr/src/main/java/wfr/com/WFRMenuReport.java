/*
 * Menu entry for a report. It stores the report code, builds a JavaScript link that opens the
 * report, and registers itself with the system when constructed. The report itself is loaded
 * lazily through WFRReportFactory and kept until reload is called.
 */
package wfr.com;

import wfr.database.DBConnection;
import wfr.util.Functions;

public class WFRMenuReport extends WFRMenu {
    private WFRReport report;
    private String link = "";
    private int reportCode = -1;

    public WFRMenuReport(WFRSystem system, int code, int reportCode, String description) throws Exception {
        super(system);
        this.description = description;
        this.code = String.valueOf(code);
        this.reportCode = reportCode;

        // The description is passed through stringToJs twice before it goes inside the
        // single-quoted argument of the link.
        this.link = "javascript:openWFRReport('" + system.getCode() + "', '" + reportCode + "', '" + Functions.stringToJs(Functions.stringToJs(description)) + "', 'false');";

        // Registration happens in the constructor, so every instance is added to the system's
        // reports, including those built from XML.
        system.addReport(this);
    }

    /**
     * The second null check inside the lock stops concurrent first callers from creating the
     * report twice. After reload, the next call creates it again.
     */
    public WFRReport getReport(DBConnection conn) throws Exception {
        if (report == null) {
            synchronized (this) {
                if (report == null) {
                    this.report = WFRReportFactory.getInstance(system, String.valueOf(reportCode), conn);
                }
            }
        }
        return this.report;
    }

    public void reload() {
        this.report = null;
    }

    public boolean isLoaded() {
        return report != null;
    }

    public String jsLink() {
        return link;
    }

    /**
     * Left empty because reports have no children, which ends the createSubMenus recursion at this
     * node.
     */
    public void createSubMenus(DBConnection conn, WFRSystem system) throws Exception {
    }

    public WFRAccessPermission getPermission(WFRAccessUser user, WFRAccess access) throws Exception {
        // Checked by menu code, not by the report code.
        return access.getMenuPermission(user, this.code);
    }

    public int getDBCode() {
        return this.reportCode;
    }
}
