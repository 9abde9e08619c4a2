/*
 * Menu entry that may open a form and carries an image. It is built from an FR_MENU row, from XML
 * values, or from a form object given directly, and its permission is looked up by its menu code.
 */
package wfr.com;

import java.sql.ResultSet;

import wfr.database.DBConnection;

public class WFRMenuItem extends WFRMenu {
    protected WFRForm form = null;
    protected WFRImage image;
    protected DBConnection db;

    public WFRMenuItem(WFRSystem system) {
        super(system);
    }

    /**
     * A null description becomes "" and is trimmed, with every '&' removed. IMG_CODIGO is read
     * through getInt, so an SQL NULL gives image code 0.
     */
    public WFRMenuItem(DBConnection conn, ResultSet rs, WFRSystem system) throws Exception {
        this(system);
        this.db = conn;
        this.code = rs.getString("MNU_CODIGO");
        String descriptionText = rs.getString("MNU_DESCRICAO");
        if (descriptionText == null) {
            descriptionText = "";
        }
        this.description = descriptionText.trim().replaceAll("&", "");
        this.image = new WFRImage(system, conn, rs.getInt("IMG_CODIGO"));
        // The null check on the string is needed because getInt returns 0 for SQL NULL. A form is
        // loaded only for a real, nonzero code.
        if (rs.getString("FRM_CODIGO") != null && rs.getInt("FRM_CODIGO") != 0) {

            this.form = system.getForm(rs.getString("FRM_CODIGO"), conn);
        }
    }

    public WFRMenuItem(DBConnection conn, String codigo, String descricao, String imagem, String frmcodigo, WFRSystem system) throws Exception {
        super(system);
        this.db = conn;
        this.code = codigo;
        String descriptionText = descricao;
        if (descriptionText == null) {
            descriptionText = "";
        }

        this.description = descriptionText.trim().replaceAll("&", "");
        // A null image gives code 0, and non-numeric image text throws NumberFormatException.
        this.image = new WFRImage(system, conn, imagem != null ? Integer.parseInt(imagem) : 0);
        // "0" means no form, and non-numeric text throws before getForm is reached.
        if (frmcodigo != null && Integer.parseInt(frmcodigo) != 0) {
            this.form = system.getForm(frmcodigo, conn);
        }
    }

    /**
     * No connection is stored and no image is built here, so getImage returns null for items made
     * this way.
     */
    public WFRMenuItem(WFRSystem system, String description, String code, WFRForm form) throws Exception {
        super(system);
        this.code = code;
        this.description = description.replaceAll("&", "");
        this.form = form;
    }

    public void setForm(WFRForm form) {
        this.form = form;
    }

    public WFRForm getForm() {
        return this.form;
    }

    public WFRImage getImage() {
        return this.image;
    }

    public WFRAccessPermission getPermission(WFRAccessUser user, WFRAccess access) throws Exception {
        // Looked up by this item's menu code, not by the form's code.
        return access.getMenuPermission(user, this.code);
    }
}
