/*
 * Holds a user's login data, expiration rule, group memberships and manager rights. It checks, at
 * logon or later, whether the access period has ended or the password must be changed. Expiry is
 * computed as the stored date plus the stored days and compared with the current time, and root
 * managers skip every check. Groups are kept in a list whose first entry serves as the main group,
 * with a flag for having more than one. The shared default and anonymous users each belong only to
 * the default group.
 */
package wfr.com;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRMustChangePassword;
import wfr.exceptions.WFRUserNotLogged;

public class WFRAccessUser implements Serializable {
	private static final long serialVersionUID = -3881180274206593751L;

	/**
	 * Code -1, type 'N' and 0 days; 'N' matches neither expiring type, so the access checks never
	 * throw for this user. The date is the time the class was loaded.
	 */
	public static final WFRAccessUser DEFAULT_USER = new WFRAccessUser(-1, "default", "Default User", 'N', 0, null);
	static {
		DEFAULT_USER.addGroup(WFRAccessGroup.DEFAULT_GROUP);
	}

	public static final WFRAccessUser ANONYMOUS_USER = new WFRAccessUser(-1, "Anonymous", "Anonymous", 'N', 0, null);
	static {
		ANONYMOUS_USER.addGroup(WFRAccessGroup.DEFAULT_GROUP);
	}

	private String login, name;
	private char type;
	private int days;
	private Date date;
	private int code;
	private ArrayList<WFRAccessGroup> group;
	private HashMap<String, String> sysManager;
	private boolean manager = false;
	private boolean manyGroups = false;
	private boolean internal = true;

	/**
	 * The java.sql.Date is copied into a java.util.Date, so later changes to the argument do not
	 * affect the user.
	 */
	public WFRAccessUser(int code, String login, String name, char type, int days, java.sql.Date date){
		group = new ArrayList<WFRAccessGroup>();
		sysManager = new HashMap<String, String>();
		create(code, login, name, type, days, date);
	}

	public void create(int code, String login, String name, char type, int days, java.sql.Date date) {
		this.login = login;
		this.name = name;
		this.code = code;
		this.type = type;
		this.days = days;

		// A null date means the moment of creation, so the expiry count starts then.
		if (date == null) {
			this.date = new Date();
		} else {
			this.date = new Date(date.getTime());
		}
	}
	
	public void refresh(DBConnection connection) throws Exception {
	}
	
	// 'E': access expires after the given days; 'T': password must be changed after the given days
	public void checkAccess(boolean atLogon) throws WFRUserNotLogged, WFRAccessDenied, WFRMustChangePassword {
		// Root managers pass without checks. A type other than 'E' or 'T' never throws. At logon
		// the two cases raise WFRUserNotLogged and WFRMustChangePassword; at other times both
		// raise WFRAccessDenied with the matching message.
		if (!manager) {
			if (type == 'E') {
				Calendar expDate = Calendar.getInstance();
				expDate.setTime(date);
				expDate.add(Calendar.DATE, days);
	
				// Example: a date of 1 March 10:00 plus 30 days gives 31 March 10:00. Any check
				// after that moment throws, because the time of day counts too.
				if (expDate.compareTo(Calendar.getInstance()) < 0) {
					if (atLogon) {
						throw new WFRUserNotLogged(ExceptionMessage.ERROR_SYSTEM_ACCESS_PERIOD_EXPIRED);
					} else {
						throw new WFRAccessDenied(ExceptionMessage.ERROR_SYSTEM_ACCESS_PERIOD_EXPIRED);
					}
				}
			} else if (type == 'T') {
				Calendar expDate = Calendar.getInstance();
				expDate.setTime(date);
				expDate.add(Calendar.DATE, days);
				
				if (expDate.compareTo(Calendar.getInstance()) < 0) {
					if (atLogon) {
						throw new WFRMustChangePassword(ExceptionMessage.ERROR_CHANGE_PASSWORD);
					} else {
						throw new WFRAccessDenied(ExceptionMessage.ERROR_CHANGE_PASSWORD);
					}
				}
			}
		}
	}
	
	/**
	 * This is the logon-only form of the 'E' branch of checkAccess.
	 */
	public void checkAccessPeriodExpiredAtLogon() throws WFRUserNotLogged {
		if (!manager) {
			if (type == 'E') {
				Calendar expDate = Calendar.getInstance();
				expDate.setTime(date);
				expDate.add(Calendar.DATE, days);
	
				if (expDate.compareTo(Calendar.getInstance()) < 0) {
					throw new WFRUserNotLogged(ExceptionMessage.ERROR_SYSTEM_ACCESS_PERIOD_EXPIRED);
				}
			}
		}	
	}
	
	/**
	 * This is the logon-only form of the 'T' branch of checkAccess.
	 */
	public void checkMustChangePasswordAtLogon() throws WFRMustChangePassword {
		if (!manager) {
			if (type == 'T') {
				Calendar expDate = Calendar.getInstance();
				expDate.setTime(date);
				expDate.add(Calendar.DATE, days);
	
				if (expDate.compareTo(Calendar.getInstance()) < 0) {
					throw new WFRMustChangePassword(ExceptionMessage.ERROR_CHANGE_PASSWORD);
				}
			}
		}
	}

	public char getLoginType(){
		return type;
	}

	public String getLogin(){
		return login;
	}

	public int getCode(){
		return code;
	}

	public String getName(){
		return name;
	}
	
	public boolean isInternal() {
		return internal;
	}

	/**
	 * Returns the first group added or set, or null when the user has none.
	 */
	public WFRAccessGroup getGroup(){
		WFRAccessGroup ret = null;
		if (group != null && group.size() > 0) {
			ret = group.get(0);
		}
		return ret;
	}

	/**
	 * Replaces the list with a single entry, dropping every earlier group.
	 */
	public void setGroup(WFRAccessGroup grp){
		this.manyGroups = false;

		this.group = new ArrayList<WFRAccessGroup>(1);

		this.group.add(grp);
	}

	/**
	 * The flag is recomputed after each add, and adding the same group twice also counts as more
	 * than one.
	 */
	public void addGroup(WFRAccessGroup grp){
		this.group.add(grp);

		this.manyGroups = this.group.size() > 1;
	}

	public boolean moreThanOneGroup(){
		return manyGroups;
	}

	public List<WFRAccessGroup> getGroups(){
		return group;
	}

	public boolean isRootManager() {
		return manager;
	}

	public void setRootManager(boolean manager) {
		this.manager = manager;
	}

	public void setManagerOf(String code){
		// Only the presence of the key matters; the stored "true" value is never read.
		this.sysManager.put(code, "true");
	}

	public boolean isManagerOf(String code){
		// A root manager counts as manager of every system code.
		return manager || sysManager.containsKey(code);
	}

	public void setExpirationDate(java.sql.Date date){
		// A null date resets the start of the count to the current time.
		this.date = date == null ? new Date() : new Date(date.getTime());
	}

	public void setExpirationDays(int days){
		// A value of -1 is replaced by 30 days, and every other value is kept as given.
		this.days = days == -1 ? 30 : days;
	}

	public void setExpirationType(char type){
		this.type = type;
	}
	
	public void setInternal(boolean internal) {
		this.internal = internal;
	}
}
