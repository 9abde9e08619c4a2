package dortetor.businessobjects;

/**
 * A user group: a row of app_user_central with no GROUP_ID.
 */
public class AppUserGroup {

	private int ID;
	private String Name;
	private String Comment;

	public AppUserGroup(int id, String name, String comment) {
		ID = id;
		Name = name;
		Comment = comment;
	}

	public int getID() {
		return ID;
	}

	public String getName() {
		return Name;
	}

	public String getComment() {
		return Comment;
	}
}
