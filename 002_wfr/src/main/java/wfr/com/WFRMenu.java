/*
 * Builds and holds a tree of menu entries for a system, from the FR_MENU table or from a menu.xml
 * file in the system's class folder. The database version of getListMenu reads the top-level rows,
 * turns each into a subtype by its MNU_TIPO through getMenu, then calls createSubMenus on it,
 * which loads that node's child rows and recurses. The XML version walks nested MENU elements
 * through createMenuList instead. Every node keeps its children in its own subMenus list.
 * getPermission falls back to the access object's default permission unless a subtype overrides
 * it.
 */
package wfr.com;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

public class WFRMenu {
    /**
     * Used only by the XML version of getListMenu, to log a failed load under the system's code.
     */
    private static Logger logger = Logger.getLogger(WFRMenu.class);
    /**
     * A node that keeps the default "-1" code looks for children whose parent is -1 when
     * createSubMenus runs.
     */
    protected String code = "-1", description = "";
    /**
     * Children in the order they were added, which is MNU_INDICE order when loaded from the table.
     */
    protected ArrayList<WFRMenu> subMenus = new ArrayList<WFRMenu>();
    protected boolean manager = false, accessmode = false;
    /**
     * Null after the no-argument constructor, in which case getDescription returns the raw text.
     */
    protected WFRSystem system;

    public WFRMenu() {
        super();
    }

    public WFRMenu(WFRSystem system) {
        super();
        this.system = system;
    }

    public WFRMenu(WFRSystem system, String description, String code) {
        super();
        this.system = system;
        // Every '&' is removed from the description, and a null description throws a
        // NullPointerException here.
        this.description = description.replaceAll("&", "");
        this.code = code;
    }

    public String getDescription() {
        // With a system, the stored text goes through Functions.translate using the system's
        // application resources; without one, it is returned unchanged.
        return system != null ? Functions.translate(description, (String) null, system.getApplicationResources()) : description;
    }

    public String getCode() {
        return this.code;
    }

    public List<WFRMenu> getSubMenus() {
        // Callers that add to or clear the returned list change this node directly.
        return this.subMenus;
    }

    public void setManager(boolean b) {
        this.manager = b;
    }

    public boolean getManager() {
        return this.manager;
    }

    public void setAccessMode(boolean b) {
        this.accessmode = b;
    }

    public boolean getAccessMode() {
        return this.accessmode;
    }

    public WFRMenu addSubMenu(WFRMenu item) {
        this.subMenus.add(item);
        // Returns this so that several additions can be chained.
        return this;
    }

    public void clear() {
        this.subMenus.clear();
    }

    @SuppressWarnings("unchecked")
    public void createSubMenus(DBConnection conn, WFRSystem system) throws Exception {
        ResultSet rs = null;
        String query;
        query = "SELECT * FROM FR_MENU WHERE MNU_CODIGO_PARENT = " + this.code + " ORDER BY MNU_INDICE";
        try {
            rs = conn.getResultSet(query);
            while (rs.next()) {
                if (rs.getString("MNU_DESCRICAO") == null) {
                    String x = "";
                }

                // The flag counts only when it equals "S", ignoring case.
                if (rs.getString("MNU_SEPARADOR") != null && rs.getString("MNU_SEPARADOR").compareToIgnoreCase("S") == 0) {
                    subMenus.add(new WFRMenuSeparator(system, rs.getString("MNU_CODIGO")));
                }

                WFRMenu subMenu = getMenu(conn, rs, system);
                if (subMenu != null) {
                    // Each child loads its whole subtree before it is appended, so the tree is
                    // filled depth-first and the children stay in index order.
                    subMenu.createSubMenus(conn, system);
                    this.subMenus.add(subMenu);
                }
            }

            this.subMenus.trimToSize();
        } finally {
            // Runs even when a nested load throws. Each recursive call opens its own result set
            // while the caller's is still open.
            DBConnection.close(rs);
        }
    }

    /**
     * Uses the first character of MNU_TIPO, case-sensitively. 'M' gives a maker report built from
     * FRM_CODIGO, 'F' or 'S' gives a WFRMenuItem read from the whole row, and 'R' gives a
     * WFRMenuReport built from REL_CODIGO. A null type or any other letter, such as 'm', returns
     * null and the caller skips the row. An empty string makes charAt throw.
     */
    private static WFRMenu getMenu(DBConnection conn, ResultSet rs, WFRSystem system) throws Exception {
        char chrType;
        chrType = ' ';
        if (rs.getString("MNU_TIPO") != null) {
            chrType = rs.getString("MNU_TIPO").charAt(0);
        }
        switch (chrType) {
            case 'M':
                return new WFRMenuMakerReport(system, rs.getInt("MNU_CODIGO"), rs.getInt("FRM_CODIGO"), rs.getString("MNU_DESCRICAO"));
            case 'F':
            case 'S':
                return new WFRMenuItem(conn, rs, system);
            case 'R':
                return new WFRMenuReport(system, rs.getInt("MNU_CODIGO"), rs.getInt("REL_CODIGO"), rs.getString("MNU_DESCRICAO"));
        }
        return null;
    }

    /**
     * Top-level rows belong to the system's real code and have no parent. Unlike in
     * createSubMenus, separator rows are skipped entirely here, so the top level never holds a
     * separator.
     */
    public static List<WFRMenu> getListMenu(DBConnection conn, WFRSystem system) throws Exception {
        java.util.ArrayList<WFRMenu> listMenu = new java.util.ArrayList<WFRMenu>();
        ResultSet rs = null;
        try {
            rs = conn.getResultSetParameterized("SELECT * FROM FR_MENU WHERE SIS_CODIGO = ? AND MNU_CODIGO_PARENT IS NULL ORDER BY MNU_INDICE", system.getRealCode());

            while (rs.next()) {
                if (rs.getString("MNU_SEPARADOR") == null || rs.getString("MNU_SEPARADOR").compareToIgnoreCase("S") != 0) {
                    WFRMenu menu = getMenu(conn, rs, system);
                    if (menu != null) {
                        menu.createSubMenus(conn, system);
                        listMenu.add(menu);
                    }
                }
            }

            listMenu.trimToSize();
        } finally {
            DBConnection.close(rs);
        }

        return listMenu;
    }

    /**
     * Returns 0 for any value that does not parse as an int, including null. For example, "12"
     * gives 12, while "abc" and null both give 0.
     */
    private static int getCode(String code) {
        try {
            return Integer.parseInt(code);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Nested MENU elements are added straight into menu's own list, because getSubMenus returns the
     * live list. SEPARATOR="true" wins over FORM and REPORT. In the FORM branch the code goes
     * through getCode, so "abc" becomes "0". The plain branch keeps CODE as written.
     */
    private static void createMenuList(DBConnection conn, WFRSystem sys, List<Element> elems, List<WFRMenu> listMenu) throws Exception {
        for (Element e : elems) {
            WFRMenu menu = null;
            if ("true".equals(e.getAttributeValue("SEPARATOR"))) {
                menu = new WFRMenuSeparator();
            } else {
                String codigo = e.getAttributeValue("CODE");
                if (e.getChild("FORM") != null) {
                    // No image text is passed, so the item gets image code 0. The FORM text is
                    // passed on as the form code.
                    menu = new WFRMenuItem(conn, String.valueOf(getCode(codigo)), e.getChild("DESCRIPTION").getValue(), null, e.getChild("FORM").getValue(), sys);
                } else if (e.getChild("REPORT") != null) {
                    // The REPORT text is parsed without getCode, so a non-numeric value throws and
                    // stops the whole load.
                    menu = new WFRMenuReport(sys, getCode(codigo), Integer.parseInt(e.getChild("REPORT").getValue()), e.getChild("DESCRIPTION").getValue());
                } else {
                    menu = new WFRMenuItem(conn, e.getAttributeValue("CODE"), e.getChild("DESCRIPTION").getValue(), null, null, sys);
                }
            }

            listMenu.add(menu);

            // Separators are recursed into as well, so MENU elements nested under a separator
            // become its children.
            createMenuList(conn, sys, e.getChildren("MENU"), menu.getSubMenus());
        }
    }

    public static List<WFRMenu> getListMenu(DBConnection conn, WFRSystem system, String caminho) throws Exception {
        java.util.ArrayList<WFRMenu> listMenu = new java.util.ArrayList<WFRMenu>();
        ResultSet rs = null;

        try {
            // The file is looked for in the folder that Functions.classFolder returns for the
            // system's runtime class.
            Document d = new SAXBuilder().build(new File(Functions.classFolder(system.getClass()) + "/menu.xml"));
            createMenuList(conn, system, d.getRootElement().getChildren("MENU"), listMenu);
        } catch (Exception e) {
            // Any failure, such as a missing file, bad XML or a bad REPORT number, is only logged.
            // The list is still returned, holding the entries added before the failure, and it may
            // be empty.
            logger.error("SYSTEM", system.getCode(), e);
        }

        listMenu.trimToSize();
        return listMenu;
    }

    public WFRAccessPermission getPermission(WFRAccessUser user, WFRAccess access) throws Exception {
        // Subtypes that map to forms or reports override this to check their own code.
        return access.getDefaultPermission();
    }
}
