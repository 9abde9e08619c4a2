/*
 * Holds the users of one chat group and reloads them from the database when asked. updateCache
 * runs the instance's group-users SQL with its ORDER BY removed and a condition on the group-id
 * column, bound to this group's id. For each row it adds the chat user that the instance resolves
 * for that row's user id. getUsers returns the live list, so callers see each reload.
 */
package wfr.web.websocket.chat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import wfr.database.DBConnection;
import wfr.sys.WFRData;

public class ChatGroup {
	
	private ChatComponentInstance chatInstance;
	private Object id; 
	private ArrayList<ChatUser> users;
	
	public ChatGroup(ChatComponentInstance chatInstance, Object id) {
		this.chatInstance = chatInstance;
		this.id = id;
		this.users = new ArrayList<ChatUser>();
	}
		
	public Object getId() {
		return id;
	}
	
	public ArrayList<ChatUser> getUsers() {
		return users;
	}
	
	public ChatComponentInstance getChatInstance() {
		return chatInstance;
	}
	
	public void setChatInstance(ChatComponentInstance chatInstance) {
		this.chatInstance = chatInstance;
	}
	
	public void updateCache() throws Exception {
		// The list is emptied before the query runs, so a failed reload leaves the group with no
		// users rather than the previous ones.
		users.clear();
		PreparedStatement pStatement = getChatInstance().getConnection().getPreparedStatement(WFRData.addCondition(chatInstance.getGroupsUsersFieldGroupId()+" = ?", WFRData.removeOrderBy( getChatInstance().getGroupsUsersSQL())));
		ResultSet rs = null;
		try {
			pStatement.setObject(1, getId());
			rs = getChatInstance().getConnection().execQueryStatement(pStatement); 
			while(rs.next()) {
				// JDBC getInt yields 0 for a NULL user id, and 0 is then resolved like any other
				// id.
				Integer id = rs.getInt( chatInstance.getGroupsUsersFieldUserId()); 
				users.add( getChatInstance().getChatUser(id, true));
			}
		} finally {
			if (rs != null) {
				DBConnection.close(rs);
			}
			pStatement.close();
		}
	}
	
}
