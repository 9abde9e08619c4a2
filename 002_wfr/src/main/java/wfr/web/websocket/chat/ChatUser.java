/*
 * Tracks one chat participant of a chat component instance: its open websocket sessions, last
 * heartbeat, connection state and the messages held back while it cannot be reached. isAlive works
 * out liveness from state, sessions and heartbeat, and on each change of that result it arms a
 * connected or disconnected notice. update then drops closed sessions and broadcasts at most one
 * armed notice to everyone. sendMessage writes to every open session when alive and otherwise
 * parks the message in holdMessages, and sendPendentMessages moves this user's entries out of the
 * instance's sentMessages and resends held messages once alive. The remaining methods read first,
 * last and unread history rows through the instance's configured history SQL.
 */
package wfr.web.websocket.chat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.websocket.Session;

import org.json.JSONException;
import org.json.JSONObject;

import wfr.database.DBConnection;
import wfr.sys.WFRData;
import wfr.util.Logger;

public class ChatUser implements Comparable<ChatUser>{

	private static Logger logger = Logger.getLogger(ChatUser.class);
	
	private ChatComponentInstance chatInstance;
	private Integer id;
	private String cachedName;
	/**
	 * Every change to this list synchronizes on the list itself; getSessionById takes the same
	 * lock again, which is allowed because Java monitors are reentrant.
	 */
	private List<Session> sessions;
	private Instant lastAlive;
	private ChatUserState state;
	/**
	 * Result of the previous isAlive call, kept so the next call can detect a change between alive
	 * and not alive.
	 */
	private boolean lastAliveState;
	/**
	 * False means a disconnected notice is armed and waiting for update to broadcast it; the
	 * connected flag below works the same way.
	 */
	private boolean sentDisconnectedMsg;
	private boolean sentConnectedMsg;
	
	/**
	 * Messages still to be delivered, keyed by message id so one message is never held twice.
	 */
	public Map<String, ChatMessage> holdMessages;
	
	public ChatUser(ChatComponentInstance chatInstance, Integer id) {
		this(chatInstance, id, null);
	}

	public ChatUser(ChatComponentInstance chatInstance, Integer id, Session session) {
		// The heartbeat defaults to now, but a new user is still not alive because its state
		// starts as UNKNOWN rather than CONNECTED.
		this (chatInstance, id, session, Instant.now());
	}
	
	public ChatUser(ChatComponentInstance chatInstance, Integer id, Session session, Instant lastAlive) {
		this.chatInstance = chatInstance;
		this.id = id;
		this.lastAlive = lastAlive;
		this.state = ChatUserState.UNKNOWN;
		this.lastAliveState = false;
		// Starting true means no "connected" notice goes out until isAlive() sees a real not-alive
		// to alive flip, and no "disconnected" notice until a real alive to not-alive flip.
		this.sentConnectedMsg = true;
		this.sentDisconnectedMsg = true;
		this.sessions = new ArrayList<Session>();
		if (session != null) {
			this.sessions.add(session);
		}
		this.holdMessages = new HashMap<String, ChatMessage>();
	}
	
	public Integer getId() {
		return id;
	}

	public ChatComponentInstance getChatInstance() {
		return chatInstance;
	}
	public void setChatInstance(ChatComponentInstance instance) {
		this.chatInstance = instance;
	}

	public String getCachedName() {
		return cachedName;
	}
	public void setCachedName(String cachedName) {
		this.cachedName = cachedName;
	}

	public List<Session> getSessions() {
		return sessions;
	}
	/**
	 * Linear search by websocket session id; returns null when there are no sessions or none
	 * matches.
	 */
	public Session getSessionById(String id) {
		if (hasSessions() == true) {
			synchronized (sessions) {
				for (Session session : sessions) {
					if (session != null && session.getId().equals(id)) {
						return session;
					}
				}
			}
		}
		return null;
	}
	public Boolean hasSessions() {
		return (getSessions() != null && getSessions().size() > 0);
	}
	public void registerSession(Session session) {
		if (session != null) {
			synchronized (sessions) {
				// Deduplicates by session id, so registering the same session twice leaves a
				// single entry.
				if (getSessionById(session.getId()) == null) {
					sessions.add(session);
				}
			}
		}
	}
	public void removeSession(Session session) {
		if (session != null) {
			synchronized (sessions) {
				// Removes the stored session with the same id, which need not be the very object
				// passed in.
				Session find_session = getSessionById(session.getId());
				if (find_session != null) {
					sessions.remove(find_session);
				}
			}
		}
	}
	
	public Instant getLastAlive() {
		return lastAlive;
	}
	public ZonedDateTime getLastAliveUTC() {
		return lastAlive.atZone(ZoneOffset.UTC);
	}
	/**
	 * Because the zone is an offset, ISO_DATE_TIME prints the instant ending in "Z" with no
	 * bracketed region id.
	 */
	public String getLastAliveUTC_ISOString() {
		return getLastAliveUTC().format(DateTimeFormatter.ISO_DATE_TIME);
	}	
	public void setLastAlive(Instant lastAlive) {
		this.lastAlive = lastAlive;
		// Called only for its side effect, so a change of liveness caused by the new heartbeat is
		// recorded at once.
		isAlive();
	}
	
	// Alive means connected, with at least one session and a heartbeat within the last 10 seconds
	public boolean isAlive() {
		// The comparison is strict: a heartbeat at millisecond 5000 keeps the user alive only
		// while now is below 5000 plus the limit, and reaching it exactly counts as not alive.
		boolean newState = (getState().equals(ChatUserState.CONNECTED) && hasSessions() == true && lastAlive != null && Instant.now().toEpochMilli() < lastAlive.toEpochMilli() + WFRChatManager.MAX_USER_ALIVE_TIME);
		// Only a change arms a notice; repeated calls with the same result leave the flags
		// untouched, so each change is announced once.
		if (lastAliveState == true && newState == false) {
			sentDisconnectedMsg = false;
		}
		else if (lastAliveState == false && newState == true) {
			sentConnectedMsg = false;
		}
		lastAliveState = newState;
		return newState;
	}
	
	/**
	 * Only sends notices already armed by isAlive, so a change is broadcast on the first update
	 * call after isAlive observes it.
	 */
	public void update() throws JSONException {
		if (hasSessions() == true) {
			List<Session> remove = null;
			
			// Closed sessions are collected first and removed afterwards, because removing from
			// the list while the for-each loop walks it would throw
			// ConcurrentModificationException.
			synchronized (sessions) {
				for (Session session : sessions) {
					if (session != null && (session.isOpen() != true)) {
						if (remove == null) {
							remove = new ArrayList<Session>();
						}
						
						remove.add(session);
					}
				}
				if (remove != null && remove.size() > 0) {
					for (Session session : remove) {
						sessions.remove(session);
					}
				}
			}
		}
		
		// If both notices are armed, connected goes out first and the disconnected notice stays
		// armed for a later call.
		if (sentConnectedMsg == false) {
			sentConnectedMsg = true;
			
			JSONObject jmsgObj = new JSONObject();
			jmsgObj.put("type", "connected");
			jmsgObj.put("id", WFRChatManager.getUniqueId());
			jmsgObj.put("from", id);
			
			getChatInstance().sendMessageToEveryone(new ChatMessage(getChatInstance(), jmsgObj));
		}
		else if (sentDisconnectedMsg == false) {		
			sentDisconnectedMsg = true;
			
			JSONObject jmsgObj = new JSONObject();
			jmsgObj.put("type", "disconnected");
			jmsgObj.put("id", WFRChatManager.getUniqueId());
			jmsgObj.put("from", id);
			// lastSeen carries the last heartbeat as a UTC ISO string so clients can show when the
			// user was last reachable.
			if (getLastAlive() != null) {
				jmsgObj.put("lastSeen", getLastAliveUTC_ISOString());
			}
			
			getChatInstance().sendMessageToEveryone(new ChatMessage(getChatInstance(), jmsgObj));
		}
	}
	
	public boolean hasHoldMessages() {
		return (holdMessages != null && holdMessages.size() > 0);
	}
	public void clearHoldMessages() {
		if (holdMessages != null) {
			holdMessages.clear();
		}
	}
		
	public ChatUserState getState() {
		return state;
	}
	public void setState(ChatUserState state) {
		this.state = state;
		isAlive();
	}

	public void sendMessage(ChatMessage msg) throws JSONException {
		String messageId = msg.getMessageId();
		
		// When not alive, the message is held rather than dropped.
		if (isAlive()) {
			try {
				synchronized (sessions) {
		    		for (Session session : sessions) {
		    			if (session != null && session.isOpen()) {
		    				// Locking the session keeps concurrent senders from interleaving
		    				// writes on one blocking remote endpoint.
		    				synchronized (session) {
		    					session.getBasicRemote().sendText(msg.getContent().toString());
		    				}
		    			}
		    		}
				}
				msg.setSent(true);
				msg.setHold(false);
				if (holdMessages.containsKey(messageId)) {
					// The two-argument remove deletes the entry only if the id is still mapped to
					// a value equal to this message.
					holdMessages.remove(messageId, msg);
				}
			}
			catch (Exception err) {
				logger.error(err);
				// Moving to CONNECTION_FAIL makes the next isAlive false, and because this user
				// was alive a moment ago that arms a disconnected notice.
				setState(ChatUserState.CONNECTION_FAIL);
				if (holdMessages.containsKey(messageId) == false) {
					msg.setHold(true);
					holdMessages.put(messageId, msg);
				}
			}
		}
		else if (holdMessages.containsKey(messageId) == false) {
			msg.setHold(true);
			holdMessages.put(messageId, msg);
		}
	}
	public void sendPendentMessages() throws Exception {		
		// The instance's sentMessages map is locked for the whole scan and removal, so no other
		// thread changes it in between.
		synchronized (this.getChatInstance().getData().sentMessages) {
			if (this.getChatInstance().getData().sentMessages.size() > 0) {
				List<String> removeKeys = new ArrayList<String>();
				for (ChatMessage msg : this.getChatInstance().getData().sentMessages.values()) {
					// Only messages whose destination equals this user's id are moved; other
					// users' entries stay in sentMessages.
					if (msg.getMessageDestination().equals(this.id)) {
						removeKeys.add(msg.getMessageId());
						msg.setHold(true);
						holdMessages.put(msg.getMessageId(), msg);						
					}
				}
				// Keys are removed after the loop, not inside it, to avoid changing the map while
				// iterating its values.
				if (removeKeys.size() > 0) {
					for (String key : removeKeys) {
						this.getChatInstance().getData().sentMessages.remove(key);
					}
				}
				removeKeys.clear();
				removeKeys = null;
			}
		}
		
		// While not alive, held messages stay in the map until a later call finds the user alive.
		if (hasHoldMessages() && isAlive()) {
			ChatMessage[] holderArr = new ChatMessage[holdMessages.size()];
			holdMessages.values().toArray(holderArr);
			if (holderArr.length > 1) {
				// Sorting uses ChatMessage's own compareTo, so resends follow that ordering rather
				// than the HashMap's arbitrary order.
				Arrays.sort(holderArr);
			}
			// The map is cleared before resending, and the loop works only from the snapshot
			// array.
			holdMessages.clear();
			
			for (ChatMessage msg : holderArr) {
				msg.setHold(false);
				// Each message is resent through the manager instead of straight to the sessions.
				this.getChatInstance().getManager().sendMessage(null, msg, false, true);
			}
		}
	}
	
	public ChatMessage getFirstMessageWith(ChatUser withUser) throws Exception {
		return getFirstMessageWithUser(withUser.getId());
	}
	public ChatMessage getLastMessageWith(ChatUser withUser) throws Exception {
		return getLastMessageWithUser(withUser.getId());
	}
	public ChatMessage getFirstMessageWithUser(Integer userId) throws Exception {
		return getFirstLastMessageWithUser(userId, false);
	}
	public ChatMessage getLastMessageWithUser(Integer userId) throws Exception {
		return getFirstLastMessageWithUser(userId, true);
	}
	/**
	 * Builds the query from the history SQL with its ORDER BY stripped, adds a filter for messages
	 * in either direction between the two users, then orders by date; DESC yields the latest
	 * message, ASC the earliest. Returns null when history saving is off, the SQL is empty or no
	 * row matches.
	 */
	private ChatMessage getFirstLastMessageWithUser(Integer userId, boolean reverseOrder) throws Exception {
		if (getChatInstance() != null && getChatInstance().saveHistory() == true && getChatInstance().getHistorySQL().isEmpty() == false) {		
			PreparedStatement prep = getChatInstance().getConnection().getPreparedStatement(WFRData.addCondition(
					"((" + getChatInstance().getHistoryFieldFrom() + " = ? AND " + getChatInstance().getHistoryFieldDestination() + " = ?) OR (" + getChatInstance().getHistoryFieldFrom() + " = ? AND " + getChatInstance().getHistoryFieldDestination() + " = ?)) ",
					WFRData.removeOrderBy(
							getChatInstance().getHistorySQL())) + "ORDER BY " + getChatInstance().getHistoryFieldDate() + (reverseOrder == true ? " DESC" : " ASC"));
			// Parameters 1 and 4 are this user and 2 and 3 are the other user, matching from A to
			// B or from B to A.
			prep.setInt(1, getId());
			prep.setInt(2, userId);
			prep.setInt(3, userId);
			prep.setInt(4, getId());

			ResultSet resultSet = getChatInstance().getConnection().execQueryStatement(prep);
			ChatMessage result = null;
			try {
				if (resultSet.next() == true) {
					result = ChatMessage.createMessageFromResultSet(getChatInstance(), resultSet, null);
				}
			}
			finally {
				DBConnection.close(resultSet);
			}
			return result;
		}	
		return null;
	}

	public ChatMessage getFirstMessageWith(ChatGroup withGroup) throws Exception {
		return getFirstMessageWithGroup(withGroup.getId());
	}
	public ChatMessage getLastMessageWith(ChatGroup withGroup) throws Exception {
		return getLastMessageWithGroup(withGroup.getId());
	}
	public ChatMessage getFirstMessageWithGroup(Object groupId) throws Exception {
		return getFirstLastMessageWithGroup(groupId, false);
	}
	public ChatMessage getLastMessageWithGroup(Object groupId) throws Exception {
		return getFirstLastMessageWithGroup(groupId, true);
	}
	/**
	 * Same approach as the user version, but filtered by the group field alone, so messages from
	 * every member of the group count.
	 */
	private ChatMessage getFirstLastMessageWithGroup(Object groupId, boolean reverseOrder) throws Exception {
		if (getChatInstance() != null && getChatInstance().saveHistory() == true && getChatInstance().getHistorySQL().isEmpty() == false) {		
			PreparedStatement prep = getChatInstance().getConnection().getPreparedStatement(WFRData.addCondition(
					"(" + getChatInstance().getHistoryFieldGroup() + " = ?) ",
					WFRData.removeOrderBy(
							getChatInstance().getHistorySQL())) + "ORDER BY " + getChatInstance().getHistoryFieldDate() + (reverseOrder == true ? " DESC" : " ASC"));
			prep.setObject(1, groupId);

			ResultSet resultSet = getChatInstance().getConnection().execQueryStatement(prep);
			ChatMessage result = null;
			try {
				if (resultSet.next() == true) {
					result = ChatMessage.createMessageFromResultSet(getChatInstance(), resultSet, null);
				}
			}
			finally {
				DBConnection.close(resultSet);
			}
			return result;
		}	
		return null;
	}

	public int getTotalUnreadMessages(ChatUser withUser) throws Exception {
		return getTotalUnreadMessagesWithUser(withUser.getId());
	}
	public int getTotalUnreadMessagesWithUser(Integer userId) throws Exception {
		if (getChatInstance() != null && getChatInstance().saveHistory() == true && getChatInstance().getHistorySQL().isEmpty() == false) {		
			// Counts messages sent by userId to this user whose status value is below USER_READ,
			// that is, not yet read by this user.
			PreparedStatement prep = getChatInstance().getConnection().getPreparedStatement("SELECT COUNT(*) FROM " + chatInstance.getHistorySQLTable() + " WHERE (" + getChatInstance().getHistoryFieldFrom() + " = ? AND " + getChatInstance().getHistoryFieldDestination() + " = ? AND " + getChatInstance().getHistoryFieldStatus() + " < ?)");
			prep.setInt(1, userId);
			prep.setInt(2, getId());
			prep.setInt(3, ChatMessageState.USER_READ.getValue());
			
			// Unlike the other queries, this one runs directly on the statement rather than
			// through the connection helper.
			ResultSet resultSet = prep.executeQuery();
			Integer result = 0;
			try {
				if (resultSet.next() == true) {
					// The count is read as text and parsed, so a driver returning COUNT(*) as any
					// numeric type still works.
					result = Integer.parseInt(resultSet.getString(1));
				}
			}
			finally {
				DBConnection.close(resultSet);
			}
			return result;
		}	
		return 0;
	}
	public int getTotalUnreadMessages(ChatGroup withGroup) throws Exception {
		return getTotalUnreadMessagesWithGroup(withGroup.getId());
	}
	public int getTotalUnreadMessagesWithGroup(Object groupId) throws Exception {
		return 0;
	}
	
	@Override
	public int compareTo(ChatUser withUser) {
		// A null id on either side makes the users compare as equal, so sorting never fails on a
		// missing id.
		if (id == null || withUser.id == null) {
			return 0;
		}
		else {
			return id.compareTo(withUser.id);
		}
	}

}
