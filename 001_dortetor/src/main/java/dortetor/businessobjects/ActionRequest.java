/*
 * Holds one action request as a plain mutable bean: identifiers for the nomenclature, action, user
 * and pharmacy, timestamps, status flags and a remark, plus display names for a listing. Every
 * field has a getter and setter with no checks. reset() puts every field back to its declared
 * starting value, so one instance can be cleared and filled again instead of constructing a new
 * one.
 */
package dortetor.businessobjects;

import java.util.Date;

public class ActionRequest {
	
	/**
	 * Identifier fields start at -1, which callers can read as "not yet assigned"; UserID is the
	 * exception and starts at 0.
	 */
	private int ID = -1;
	private int NomID = -1;
	private int ActionID = -1;
	/**
	 * Set to the time the object is created; reset() takes a fresh current time rather than
	 * keeping this one.
	 */
	private Date ActionDate = new Date();
	private boolean SyncRequired = false;
	private boolean IsProcessed = false;
	private String Remark = "";
	// additional fields
	private int NomKey = -1;
	/**
	 * Stays null until a caller sets it, so readers must handle a missing process date.
	 */
	private Date ProcessDate = null;
	private int UserID = 0;
	private String NomName = "";
	private String NomDisplayName = "";
	private String NomObjName = "";
	private String ActionName = "";
	private String RequestSenderName = "";
	private String UserName = "";
	private int PharmID = -1;
	
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public int getNomID() {
		return NomID;
	}
	public void setNomID(int nomID) {
		NomID = nomID;
	}
	public int getActionID() {
		return ActionID;
	}
	public void setActionID(int actionID) {
		ActionID = actionID;
	}
	public Date getActionDate() {
		return ActionDate;
	}
	public void setActionDate(Date actionDate) {
		ActionDate = actionDate;
	}
	public boolean isSyncRequired() {
		return SyncRequired;
	}
	public void setSyncRequired(boolean syncRequired) {
		SyncRequired = syncRequired;
	}
	public boolean isProcessed() {
		return IsProcessed;
	}
	public void setProcessed(boolean isProcessed) {
		IsProcessed = isProcessed;
	}
	public String getRemark() {
		return Remark;
	}
	public void setRemark(String remark) {
		Remark = remark;
	}
	public int getNomKey() {
		return NomKey;
	}
	public void setNomKey(int nomKey) {
		NomKey = nomKey;
	}
	public Date getProcessDate() {
		return ProcessDate;
	}
	public void setProcessDate(Date processDate) {
		ProcessDate = processDate;
	}
	public int getUserID() {
		return UserID;
	}
	public void setUserID(int userID) {
		UserID = userID;
	}
	public String getNomName() {
		return NomName;
	}
	public void setNomName(String nomName) {
		NomName = nomName;
	}
	public String getNomDisplayName() {
		return NomDisplayName;
	}
	public void setNomDisplayName(String nomDisplayName) {
		NomDisplayName = nomDisplayName;
	}
	public String getNomObjName() {
		return NomObjName;
	}
	public void setNomObjName(String nomObjName) {
		NomObjName = nomObjName;
	}
	public String getActionName() {
		return ActionName;
	}
	public void setActionName(String actionName) {
		ActionName = actionName;
	}
	public String getRequestSenderName() {
		return RequestSenderName;
	}
	public void setRequestSenderName(String requestSenderName) {
		RequestSenderName = requestSenderName;
	}
	public String getUserName() {
		return UserName;
	}
	public void setUserName(String userName) {
		UserName = userName;
	}
	public int getPharmID() {
		return PharmID;
	}
	public void setPharmID(int pharmID) {
		PharmID = pharmID;
	}
	
	/**
	 * Mirrors the field initializers one for one. A field added to the class has to be added here
	 * too, or it keeps its old value across a reset. For example, after reset() NomKey is -1 and
	 * ProcessDate is null again, while ActionDate becomes the current time.
	 */
	public void reset() {
		ID = -1;
		NomID = -1;
		ActionID = -1;
		ActionDate = new Date();
		SyncRequired = false;
		IsProcessed = false;
		Remark = "";
		NomKey = -1;
		ProcessDate = null;
		UserID = 0;
		NomName = "";
		NomDisplayName = "";
		NomObjName = "";
		ActionName = "";
		RequestSenderName = "";
		UserName = "";
		PharmID = -1;
	}
	
}
