/*
 * Represents one permission entry for a menu, report, form or form component. It carries five
 * flags: enabled, visible, read-only, include and delete. Factory methods set the type letter and
 * the target. Flags come from "S"/"N" strings, from request parameters through update, or from
 * merging another permission. updatePermission writes the entry to FR_PERMISSAO: it inserts a row
 * and records the new key while code is -1, and otherwise updates the flags of the existing row.
 */
package wfr.com;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.Types;

import javax.servlet.http.HttpServletRequest;

import wfr.database.DBConnection;

public class WFRAccessPermission implements Serializable {
	private static final long serialVersionUID = 6463451235255712321L;

	/**
	 * Only the fields that match the type are set, and the rest stay null.
	 */
	private String form, com, rep, menu;
	/**
	 * The type is 'F', 'C', 'R' or 'M' from the factories, or 'D' for the default instance.
	 */
	private char type = ' ';
	/**
	 * The value -1 means not yet stored. updatePermission replaces it after the first insert.
	 */
	private int code = -1;
	/**
	 * These defaults grant everything, so a new permission has no restriction until a setter
	 * changes it.
	 */
	private boolean enabled = true;
	private boolean visible = true;
	private boolean readonly = false;
	private boolean include = true;
	private boolean delete = true;
	private WFRAccess access;
	private WFRSystem sys;

	private static String TRUE_STRING = "S";
	private static String FALSE_STRING = "N";

	/**
	 * access must be non-null, because the system is read from it here.
	 */
	private WFRAccessPermission(char type, WFRAccess access, String form, String component, String report, String menu){
		this.type = type;
		this.access = access;
		this.form = form;
		this.com = component;
		this.sys = access.getSystem();
		this.rep = report;
		this.menu = menu;
	}
	
	public static WFRAccessPermission getDefaultInstance(WFRAccess access) {
		return new WFRAccessPermission('D', access, null, null, null, null);
	}

	/**
	 * This uses the same precedence as WFRAccessGroup.getPermission, so an instance built from the
	 * same arguments is filed where the group looks for it.
	 */
	public static WFRAccessPermission getInstance(WFRAccess access, String form, String component, String report, String menu) {
		if (menu != null) {
			return getMenuInstance(access, menu);
		}

		if (report != null) {
			return getReportInstance(access, report);
		}

		if (form != null && component != null) {
			return getComponentInstance(access, form, component);
		}

		if (form != null) {
			return getFormInstance(access, form);
		}

		return null;
	}

	public WFRAccess getAccess() { 
		return this.access;
	}

	public static WFRAccessPermission getFormInstance(WFRAccess access, String form){
		return new WFRAccessPermission('F', access, form, null, null, null);
	}

	public static WFRAccessPermission getComponentInstance(WFRAccess access, String form, String component){
		return new WFRAccessPermission('C', access, form, component, null, null);
	}

	public static WFRAccessPermission getReportInstance(WFRAccess access, String report){
		return new WFRAccessPermission('R', access, null, null, report, null);
	}

	public static WFRAccessPermission getMenuInstance(WFRAccess access, String menu){
		return new WFRAccessPermission('M', access, null, null, null, menu);
	}

	public char getType(){
		return type;
	}

	public String getForm(){
		return form;
	}

	public String getComponent(){
		return com;
	}

	public String getReport(){
		return rep;
	}

	public String getMenu() {
		return menu;
	}

	public void setEnabled(boolean value){
		enabled = value;
	}

	public void setVisible(boolean value){
		visible = value;
	}

	public void setReadOnly(boolean value){
		readonly = value;
	}

	public void setInclude(boolean value){
		include = value;
	}

	public void setDelete(boolean value){
		delete = value;
	}

	public void setCode(int value){
		code = value;
	}

	/**
	 * An empty string counts as granted, and "S" counts as granted; any other non-empty text
	 * clears the flag.
	 */
	public void setEnabled(String value){
		enabled = (value.length() == 0 || value.compareTo(TRUE_STRING) == 0);
	}

	public void setVisible(String value){
		visible = (value.length() == 0 || value.compareTo(TRUE_STRING) == 0);
	}

	/**
	 * Read-only reverses the rule used by the other string setters: an empty string means false,
	 * and only "S" sets it.
	 */
	public void setReadOnly(String value){
		if (value.length() == 0) {
			readonly = false;
		} else {
			readonly = (value.compareTo(TRUE_STRING) == 0);
		}
	}

	public void setInclude(String value){
		include = (value.length() == 0 || value.compareTo(TRUE_STRING) == 0);
	}

	public void setDelete(String value){
		delete = (value.length() == 0 || value.compareTo(TRUE_STRING) == 0);
	}

	public boolean getEnabled(){
		return enabled;
	}

	public boolean getVisible(){
		return visible;
	}

	public boolean getReadOnly(){
		return readonly;
	}

	public boolean getInclude(){
		return include;
	}

	public boolean getDelete(){
		return delete;
	}

	/**
	 * Returns "checked" for an HTML checkbox when the flag is set, otherwise an empty string.
	 */
	public String getHTMLEnabled(){
		String ret = "";
		if(enabled) ret = "checked";
		return ret;
	}

	public String getHTMLVisible(){
		String ret = "";
		if(visible) ret = "checked";
		return ret;
	}

	public String getHTMLReadOnly(){
		String ret = "";
		if(readonly) ret = "checked";
		return ret;
	}

	public String getHTMLInclude(){
		String ret = "";
		if(include) ret = "checked";
		return ret;
	}

	public String getHTMLDelete(){
		String ret = "";
		if(delete) ret = "checked";
		return ret;
	}

	/**
	 * Only the exact text "true" gives true. A parameter that is missing, empty or holds any other
	 * text gives false, so an unchecked checkbox clears the flag.
	 */
	private boolean boolValue(HttpServletRequest request, String key) throws Exception{
		boolean value = true;
		if (request.getParameter(key) == null || request.getParameter(key).length() == 0) {
			value = false;
		} else {
			if (request.getParameter(key).compareTo("true") != 0) {
				value = false;
			}
		}
		return value;
	}

	/**
	 * True when any flag differs from its fully permissive default.
	 */
	public boolean hasRetrictions() {
		return ( !getEnabled() || !getVisible() || getReadOnly() || !getInclude() || !getDelete() );
	}
	
	/**
	 * A null perm falls back to defaultPerms, and if both are null nothing changes. With group
	 * defaults enabled, merging only loosens: every right the other grants is granted here.
	 * Otherwise merging only tightens: every restriction in the other is copied. Example: here
	 * visible=true and the other has visible=false, so tightening sets false while loosening
	 * leaves true.
	 */
	public void merge(WFRAccessPermission perm, WFRAccessPermission defaultPerms){
		if (perm == null) {
			perm = defaultPerms;
		}

		if (sys.useGroupsDefaultPermission()) {
			if (perm != null) {
				if (perm.getVisible()) {
					setVisible(true);
				}

				if (perm.getEnabled()) {
					setEnabled(true);
				}

				if (!perm.getReadOnly()) {
					setReadOnly(false);
				}

				if (perm.getInclude()) {
					setInclude(true);
				}

				if (perm.getDelete()) {
					setDelete(true);
				}
			}
		} else {
			if (perm != null) {
				if (!perm.getVisible()) {
					setVisible(false);
				}

				if (!perm.getEnabled()) {
					setEnabled(false);
				}

				if (perm.getReadOnly()) {
					setReadOnly(true);
				}

				if (!perm.getInclude()) {
					setInclude(false);
				}

				if (!perm.getDelete()) {
					setDelete(false);
				}
			}
		}
	}

	/**
	 * All five flags are overwritten from the request, so a parameter that is absent turns its
	 * flag off.
	 */
	public void update(HttpServletRequest request) throws Exception{
		setEnabled(boolValue(request, "enabled"));
		setVisible(boolValue(request, "visible"));
		setReadOnly(boolValue(request, "readonly"));
		setInclude(boolValue(request, "include"));
		setDelete(boolValue(request, "delete"));
	}

	private String SQLValue(boolean v) throws Exception {
		if(v){
			return TRUE_STRING;
		} else {
			return FALSE_STRING;
		}
	}

	/**
	 * A null value becomes SQL NULL. Text that is not an integer makes parseInt throw, so the
	 * group code and target codes must be numeric strings.
	 */
	private void setIntParameterValue(PreparedStatement stmnt, int pos, String value) throws Exception {
		if (value == null) {
			stmnt.setNull(pos, Types.INTEGER);
		} else {
			stmnt.setInt(pos, Integer.parseInt(value));
		}
	}
	
	public void updatePermission(DBConnection transConnection, WFRAccessGroup grp) throws Exception{
		DBConnection connection = sys.getAccessConnection(transConnection);
		PreparedStatement stmnt = null;
		try{
			if(code == -1) {
				// code is assigned only after the commit, so if the insert fails it stays -1 and a
				// later call inserts again.
				int permCode = connection.getSelectMax("PER_CODIGO", "FR_PERMISSAO");
				stmnt = connection.getConnection().prepareStatement("INSERT INTO FR_PERMISSAO" +
						" (PER_CODIGO, GRP_CODIGO, SIS_CODIGO, REL_CODIGO," +
						" FRM_CODIGO, COM_CODIGO, MNU_CODIGO," +
						" PER_ADICIONAR, PER_EXCLUIR, PER_EDITAR, PER_VISUALIZAR, PER_HABILITADO)" +
						" VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");

				stmnt.setInt(1, permCode);

				setIntParameterValue(stmnt, 2, grp.getCode());

				stmnt.setString(3, sys.getRealCode());
				
				setIntParameterValue(stmnt, 4, rep);
				setIntParameterValue(stmnt, 5, form);
				setIntParameterValue(stmnt, 6, com);
				setIntParameterValue(stmnt, 7, menu);
				// The columns map as follows: include to PER_ADICIONAR, delete to PER_EXCLUIR, the
				// inverse of readonly to PER_EDITAR, visible to PER_VISUALIZAR and enabled to
				// PER_HABILITADO. For example, readonly=true stores "N" in PER_EDITAR.
				stmnt.setString(8, SQLValue(include));
				stmnt.setString(9, SQLValue(delete));
				stmnt.setString(10, SQLValue(!readonly));
				stmnt.setString(11, SQLValue(visible));
				stmnt.setString(12, SQLValue(enabled));
				stmnt.executeUpdate();
				connection.commit();
				
				code = permCode;
			} else {
				// Only the flag columns change; the group, system and target columns of the row
				// are left as they were.
				stmnt = connection.getConnection().prepareStatement("UPDATE FR_PERMISSAO" +
						" SET PER_ADICIONAR = ?, PER_EXCLUIR = ?, PER_EDITAR = ?, PER_VISUALIZAR = ?, PER_HABILITADO = ?" +
						" WHERE PER_CODIGO = ?");

				stmnt.setString(1, SQLValue(include));
				stmnt.setString(2, SQLValue(delete));
				stmnt.setString(3, SQLValue(!readonly));
				stmnt.setString(4, SQLValue(visible));
				stmnt.setString(5, SQLValue(enabled));
				stmnt.setInt(6, code);
				stmnt.executeUpdate();
				connection.commit();
			}
		} finally {
			// The statement and the connection obtained from the system are released even when the
			// insert or update throws.
			DBConnection.close(stmnt);
			
			sys.closeTempConnection(connection);
		}
	}
}
