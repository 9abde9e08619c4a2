/*
 * Plain mutable bean for an application user: id, name, two password strings, a comment, a group
 * id and a modified flag. It can be filled through the all-fields constructor or through setters,
 * and reset() returns it to the same defaults the field initializers give.
 */
package dortetor.businessobjects;

public class AppUser {
	
	private int ID = -1;
	private String Name = "";
	private String Pwd1 = "";
	private String Pwd2 = "";
	private String Comment = "";
	private int GroupID = -1;
	private boolean Modified = false;
	
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getPwd1() {
		return Pwd1;
	}
	public void setPwd1(String pwd1) {
		Pwd1 = pwd1;
	}
	public String getPwd2() {
		return Pwd2;
	}
	public void setPwd2(String pwd2) {
		Pwd2 = pwd2;
	}
	public String getComment() {
		return Comment;
	}
	public void setComment(String comment) {
		Comment = comment;
	}
	public int getGroupID() {
		return GroupID;
	}
	public void setGroupID(int groupid) {
		GroupID = groupid;
	}
	public boolean isModified() {
		return Modified;
	}
	public void setModified(boolean modified) {
		Modified = modified;
	}
	
	/**
	 * Copies every argument straight into its field with no checks, so null strings are kept as
	 * given.
	 */
	public AppUser(String comment, int id, String name, String pwd1, String pwd2, int groupid, boolean modified) {
		Comment = comment;
		ID = id;
		Name = name;
		Pwd1 = pwd1;
		Pwd2 = pwd2;
		GroupID = groupid;
		Modified = modified;
	}

	public AppUser() {
		super();
	}
	
	/**
	 * Restores the initializer values, so a reset instance is the same as one made with the
	 * no-argument constructor.
	 */
	public void reset() {
		ID = -1;
		Name = "";
		Pwd1 = "";
		Pwd2 = "";
		Comment = "";
		GroupID = -1;
		Modified = false;
	}
	
	
}
