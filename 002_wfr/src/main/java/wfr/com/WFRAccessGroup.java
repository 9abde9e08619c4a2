/*
 * Holds an access group's code, description, member users and four permission tables, one each for
 * components, forms, reports and menus. setPermission files each permission by its type letter.
 * getPermission reads a permission back by checking menu, then report, then form with component,
 * then form alone. Access to the permission maps is synchronized on the group, but the users list
 * is not. Groups sort by description.
 */
package wfr.com;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WFRAccessGroup implements Comparable<WFRAccessGroup>, Serializable {
	private static final long serialVersionUID = -3269840155872691529L;
	/**
	 * This shared group has code "-1" and is the only group given to the built-in default and
	 * anonymous users.
	 */
	public static final WFRAccessGroup DEFAULT_GROUP = new WFRAccessGroup("-1","Default Group");

	private String description;
	private String code;

	private List<WFRAccessUser> users;
	/**
	 * Keys join form and component with '@', so form "10" with component "5" is stored under
	 * "10@5".
	 */
	private HashMap<String, WFRAccessPermission> comPerms;
	private HashMap<String, WFRAccessPermission> formPerms;
	private HashMap<String, WFRAccessPermission> repPerms;
	private HashMap<String, WFRAccessPermission> menuPerms;

	public WFRAccessGroup(String code, String description){
		this.users = new ArrayList<WFRAccessUser>();
		this.comPerms = new HashMap<String, WFRAccessPermission>();
		this.formPerms = new HashMap<String, WFRAccessPermission>();
		this.repPerms = new HashMap<String, WFRAccessPermission>();
		this.menuPerms = new HashMap<String, WFRAccessPermission>();

		this.code = code;
		this.description = description;
	}

	public String getCode(){
		return code;
	}

	public String getDescription(){
		return description;
	}

	public void addUser(WFRAccessUser user){
		users.add(user);
	}

	public List<WFRAccessUser> getUsers(){
		return users;
	}

	public boolean hasUser(WFRAccessUser user){
		// Membership uses WFRAccessUser.equals through indexOf.
		return (users.indexOf(user) != -1);
	}

	public synchronized WFRAccessPermission getComponentPermission(String form, String component){
		return comPerms.get(form + '@' + component);
	}
	
	public synchronized WFRAccessPermission getFormPermission(String form){
		return formPerms.get(form);
	}

	public synchronized WFRAccessPermission getReportPermission(String report){
		return repPerms.get(report);
	}

	public synchronized WFRAccessPermission getMenuPermission(String menu){
		return menuPerms.get(menu);
	}

	/**
	 * A non-null menu wins even when form or report is also given. The result is null when every
	 * argument is null or when the chosen map has no entry for the key.
	 */
	public WFRAccessPermission getPermission(String form, String component, String report, String menu) {
		if (menu != null) {
			return getMenuPermission(menu);
		}

		if (report != null) {
			return getReportPermission(report);
		}

		if (form != null && component != null) {
			return getComponentPermission(form, component);
		}

		if (form != null) {
			return getFormPermission(form);
		}

		return null;
	}

	public synchronized void setPermission(WFRAccessPermission perm){
		// Any other type letter, such as the 'D' of default instances, is ignored and nothing is
		// stored.
		switch(perm.getType()){
			case 'C':
				setComponentPermission(perm.getForm(), perm.getComponent(), perm);
				break;
			case 'R':
				setReportPermission(perm.getReport(), perm);
				break;
			case 'F':
				setFormPermission(perm.getForm(), perm);
				break;
			case 'M':
				setMenuPermission(perm.getMenu(), perm);
				break;
		}		
	}

	public synchronized void setReportPermission(String report, WFRAccessPermission perm){
		repPerms.put(report, perm);
	}

	public synchronized void setFormPermission(String form, WFRAccessPermission perm){
		formPerms.put(form, perm);
	}

	public synchronized void setComponentPermission(String form, String component, WFRAccessPermission perm){
		comPerms.put(form + '@' + component, perm);
	}
	
	public synchronized void setMenuPermission(String menu, WFRAccessPermission perm){
		menuPerms.put(menu, perm);
	}

	@Override
	public int compareTo(WFRAccessGroup o1) {
		return description.compareTo(o1.getDescription());
	}
}
