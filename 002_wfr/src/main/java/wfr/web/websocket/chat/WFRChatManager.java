/*
 * Coordinates one system's chat component instances over a single websocket endpoint. Instances
 * are keyed by a composite id, and each points to a data object keyed by a data id that several
 * instances may share; a fixed-rate timer refreshes every data object. Incoming JSON frames are
 * routed by their "type" field. Outgoing messages are kept in the data's sentMessages map until a
 * "received" frame for their id clears them, which may in turn send a "userreceived" notice to the
 * original sender. Sessions are mapped to users by scanning the connected users of every instance.
 */
package wfr.web.websocket.chat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.json.JSONException;
import org.json.JSONObject;

import wfr.com.WFRAccessUser;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.rules.WebSocketProxy;
import wfr.sys.WFRData;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Logger;
import wfr.web.websocket.classes.CustomEndpoint;

public class WFRChatManager {
	private static Logger logger = Logger.getLogger(WFRChatManager.class);

	public static final int MAX_USER_ALIVE_TIME = 10000;
	public static final int MAX_MESSAGE_WAITING_TIME = 5000;
	public static final int CHAT_ROUTINE_INTERVAL = 2500;
	
	private WFRSystem system;
	private CustomEndpoint endpoint;
	/**
	 * Concurrent maps let the timer thread iterate the data values while registrations add entries
	 * from other threads.
	 */
	private Map<String, ChatComponentInstance> chatInstances;
	/**
	 * Keyed by dataId, so each instance registered with the same dataId shares one data object and
	 * its sentMessages map.
	 */
	private Map<String, ChatComponentInstanceData> chatInstancesDatas;
	private Timer timer;
	
	public WFRChatManager(WFRSystem system) {
		this.system = system;	
		this.endpoint = WebSocketProxy.getInstance().allocEndpoint(true, system, null);
		this.chatInstances = new ConcurrentHashMap<String, ChatComponentInstance>();
		this.chatInstancesDatas = new ConcurrentHashMap<String, ChatComponentInstanceData>();
		
		initialize();
	}

	private void initialize() {
		final WFRChatManager _this = this;
		
		timer = new Timer();
		// Runs first with no delay, then every CHAT_ROUTINE_INTERVAL ms (2500). The outer catch
		// keeps any exception from escaping run(), because an uncaught exception there would end
		// the Timer thread and stop all later refreshes.
		timer.scheduleAtFixedRate(new TimerTask() {				
			@Override
			public void run() {
				try {
					// Atualizar os dados
					for (ChatComponentInstanceData ccd : _this.chatInstancesDatas.values()) {						
						// A JSONException from one data object is logged and the loop continues
						// with the rest; any other exception ends only the current tick.
						try {
							ccd.update();
						} catch (JSONException e) {
							logger.error(e);
						}
					}
					
				} catch (Exception ioe) {
					logger.error(ioe);
				}
			}
		}, 0, CHAT_ROUTINE_INTERVAL);
	}
	
	public WFRSystem getSystem() {
		return system;
	}
	
	public CustomEndpoint getEndpoint() {
		return endpoint;
	}
	
	/**
	 * For example, system code "S1", component "chat" and instance "7" give "S1$chat$7".
	 */
	public String getInstanceId(String component, String instance) {
		return this.getSystem().getCode() + "$" + component + "$" + instance;
	}
	
	/**
	 * An id that is already registered returns the existing instance, and dataId is then ignored.
	 * A new instance reuses or creates the shared data, then reloads unacknowledged history rows
	 * into it; a failure there is only logged, and the instance is still returned.
	 */
	public ChatComponentInstance registerInstance(String instanceId, String dataId) {
		if (chatInstances.containsKey(instanceId)) {
			return chatInstances.get(instanceId);
		}
		
		ChatComponentInstanceData data = null;
		
		if (chatInstancesDatas.containsKey(dataId)) {
			data = chatInstancesDatas.get(dataId);
		} else {
			data = new ChatComponentInstanceData(this, dataId);
			chatInstancesDatas.put(dataId, data);
		}
		
		ChatComponentInstance instance = new ChatComponentInstance(this, instanceId, data);
		chatInstances.put(instanceId, instance);
		
		try {
			checkUnsentMessages(instance);
		} catch (Exception e) {
			logger.error(e);
		}
		
		return instance;
	}
	
	public Collection<ChatComponentInstance> getChatInstances() {
		return chatInstances.values();
	}
	
	public Set<String> getChatInstancesIds() {
		return chatInstances.keySet();
	}
	
	/**
	 * Returns null for a null, empty or unregistered id.
	 */
	public ChatComponentInstance getChatInstanceById(String id) {
		if (id == null || id.isEmpty() || !chatInstances.containsKey(id))
			return null;
		else
			return chatInstances.get(id);
	}
	
	public ChatUser getUserBySession(Session session) {
		if (session == null)
			return null;
		
		return getUserBySessionId(session.getId());
	}
	
	/**
	 * Linear scan over every instance's connected users; the first user holding a session with
	 * this id is returned.
	 */
	public ChatUser getUserBySessionId(String id) {
		for (ChatComponentInstance chatInstance : chatInstances.values()) {
			for (ChatUser user : chatInstance.getConnectedUsers()) {
				if (user.getSessionById(id) != null) {
					return user;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Registers the session if the user has none or does not yet hold this one. If the user still
	 * has no sessions afterwards, it is marked disconnected; otherwise its alive time is refreshed
	 * and pending messages are flushed, and a flush failure is only logged.
	 */
	public void setAlive(ChatUser user, Session session) {
		if (!user.hasSessions() || user.getSessionById(session.getId()) == null) {
			user.registerSession(session);
		}
		
		if (!user.hasSessions()) {
			user.setState(ChatUserState.DISCONNECTED);
		} else {
			user.setLastAlive(Instant.now());
			user.setState(ChatUserState.CONNECTED);
			
			try {
				user.sendPendentMessages();
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}
	
	public void sendMessage(ChatUser fromUser, ChatMessage message, boolean sendConfirmationBack, boolean held) throws Exception {
		// The instance comes from the sender when it has one, otherwise from the message.
		ChatComponentInstance instance = (fromUser == null || fromUser.getChatInstance() == null) ? message.getChatInstance() : fromUser.getChatInstance();

		if (message.isGroupMessage()) {
			// A group message is fanned out as a fresh message per member, each with that member
			// as its destination and the original content.
			ChatGroup chatGroup = instance.getChatGroup(message.getMessageGroup(), true);

			for (ChatUser toUser : chatGroup.getUsers()) {
				ChatMessage newMsg = new ChatMessage(instance, message.getContent());
				newMsg.setMessageDestination(toUser.getId());
				
				sendMessage(fromUser, toUser, newMsg, sendConfirmationBack, held);
			}
		} else {
			sendMessage(fromUser, instance.getChatUser(message.getMessageDestination(), true), message, sendConfirmationBack, held);
		}
	}
	
	public void sendMessage(ChatUser fromUser, ChatUser toUser, ChatMessage message, boolean sendConfirmationBack, boolean held) throws JSONException {
		Instant now = Instant.now();
		
		String msgId = message.getMessageId();
		
		// Resolution order for the instance: sender's, then recipient's, then the message's own.
		ChatComponentInstance instance = (fromUser == null || fromUser.getChatInstance() == null) ? (toUser == null || toUser.getChatInstance() == null) ? message.getChatInstance() : toUser.getChatInstance() : fromUser.getChatInstance();

		// A message already flagged as sent only has its tracking entries cleared and is not
		// delivered again.
		if (message.isSent()) {
			synchronized (instance.getData().sentMessages) {
				if (instance.getData().sentMessages.containsKey(msgId)) {
					instance.getData().sentMessages.remove(msgId);
				}
			}
			
			if (toUser.holdMessages.containsKey(msgId)) {
				toUser.holdMessages.remove(msgId);
			}
		} else {
			synchronized (instance.getData().sentMessages) {
				// Tracked before delivery, so a later "received" frame with this id can find it in
				// onMessage.
				instance.getData().sentMessages.put(msgId, message);
			}
			
			if (message.getMessageType().equalsIgnoreCase("message")) {
				// Trimmed, then cut to the instance limit: with a limit of 5, "  hello world "
				// becomes "hello world" and then "hello".
				String messageContent = message.getContent().getString("message").trim();
				
				int maxChars = instance.getMaxMessageLength();
				
				if (messageContent.length() > maxChars) {
					messageContent = messageContent.substring(0, maxChars);
				}
				
				if (sendConfirmationBack && fromUser != null) {
					JSONObject confirmationObject = new JSONObject();
					confirmationObject.put("type", "received");
					// The "-c" suffix marks this confirmation, so when its own acknowledgement
					// arrives, onMessage clears it without sending a further notice.
					confirmationObject.put("id", msgId + "-c");
					confirmationObject.put("messageId", msgId);
					
					if (message.isGroupMessage()) {
						confirmationObject.put("group", message.getMessageGroup());
					}
					
					confirmationObject.put("destination", message.getMessageDestination());
					
					fromUser.sendMessage(new ChatMessage(instance, confirmationObject, now));
				} else if (fromUser == null){
					// Without a sender object, the sender is looked up from the message's own
					// "from" field so that its id can be stamped below.
					fromUser = instance.getChatUser(message.getMessageFrom(), false);
				}
				
				message.setMessageFrom(fromUser.getId());
				message.setMessageTime(now.atZone(ZoneOffset.UTC));
				message.setMessageContent(messageContent);
				
				if (held) message.setWasHold(true);

				message.setServerTime(now);
				// Persisted before being pushed to the recipient.
				message.saveRow();
				
				toUser.sendMessage(message);
			} else if (message.getMessageType().equalsIgnoreCase("read")) {
				// When the instance hides read confirmations, the read notice is not delivered; it
				// is marked sent and dropped from both tracking maps.
				if (instance.showReadConfirmation()) {
					message.setServerTime(now);
					toUser.sendMessage(message);
				} else {
					message.setServerTime(now);
					message.setSent(true);
					message.setHold(false);
					
					synchronized (instance.getData().sentMessages) {
						if (instance.getData().sentMessages.containsKey(msgId)) {
							instance.getData().sentMessages.remove(msgId);
						}
					}
					
					if (toUser.holdMessages.containsKey(msgId)) {
						toUser.holdMessages.remove(msgId);
					}
				}
			} else {
				// Other types, such as action and userreceived notices, are forwarded with only
				// the server time set.
				message.setServerTime(now);
				
				if (held) message.setWasHold(true);
				
				toUser.sendMessage(message);
			}
		}
	}
	
	/**
	 * Only sessions already bound to a user are affected; a new session has no user until its
	 * first "alive" frame.
	 */
	public void onOpen(CustomEndpoint endpoint, Session session, EndpointConfig ec) {
		ChatUser user = getUserBySession(session);
		
		if (user != null) {
			user.setState(ChatUserState.CONNECTED);
		}
	}
	
	public void onClose(CustomEndpoint endpoint, Session session, CloseReason cr) {
		ChatUser user = getUserBySession(session);
		
		// A user with several sessions stays in its state until the last one closes.
		if (user != null) {
			user.removeSession(session);
			if (!user.hasSessions()) {
				user.setState(ChatUserState.DISCONNECTED);
			}
		}
	}
	
	public void onError(CustomEndpoint endpoint, Session session, Throwable t) {
		ChatUser user = getUserBySession(session);
		
		if (user != null) {
			user.setState(ChatUserState.CONNECTION_FAIL);
		}
	}
	
	/**
	 * Any parsing, lookup or delivery exception is caught here and logged, so a bad frame never
	 * reaches the endpoint.
	 */
	public void onMessage(CustomEndpoint endpoint, Session session, String messageString) {
		try {
			JSONObject message = new JSONObject(messageString);
			
			ChatUser fromUser = getUserBySession(session);
			
			if (fromUser != null) {
				fromUser.setState(ChatUserState.CONNECTED);
			}
			
			String messageType = message.getString("type");
			
			if (messageType.equalsIgnoreCase("alive")) {
				// An unknown session is bound only when the chat instance exists, the handshake's
				// HTTP session holds this system's interface object, its user is not anonymous,
				// and its code equals the frame's "from" value.
				if (fromUser == null && message.has("chatInstance")) {					
					String chatInstanceId = message.getString("chatInstance");
					ChatComponentInstance chatInstance = getChatInstanceById(chatInstanceId);
					
					// The session is bound only to the user logged in the HTTP session of its handshake.
					HttpSession httpSession = (HttpSession) session.getUserProperties().get(HttpSession.class.getName());
					HTMLInterface html = (httpSession == null) ? null : (HTMLInterface) httpSession.getAttribute("WFR" + system.getCode());

					if (chatInstance != null && html != null && html.getAcessUser().getCode() != WFRAccessUser.ANONYMOUS_USER.getCode() && html.getAcessUser().getCode() == message.getInt("from")) {
						int fromUserNum = message.getInt("from");
								
						fromUser = chatInstance.getChatUser(fromUserNum, true);
						fromUser.setChatInstance(chatInstance);
					}
				}
				
				if (fromUser != null) {
					setAlive(fromUser, session);
				}
			} else if (messageType.equalsIgnoreCase("message")) {
				ChatMessage msg = new ChatMessage(fromUser.getChatInstance(), message);

				sendMessage(fromUser, msg, true, false);
			} else if (messageType.equalsIgnoreCase("received")) {
				// Acknowledgement of a tracked message: it is flagged sent and untracked under the
				// same lock used by sendMessage.
				String msgId = message.getString("id");

				synchronized (fromUser.getChatInstance().getData().sentMessages) {
					if (fromUser.getChatInstance().getData().sentMessages.containsKey(msgId)) {
						ChatMessage msg = fromUser.getChatInstance().getData().sentMessages.get(msgId);
						
						msg.setSent(true);
						
						fromUser.getChatInstance().getData().sentMessages.remove(msgId);
						
						// Acknowledgements of confirmations ("-c" ids) stop here; only real
						// messages produce a "userreceived" notice to their original sender.
						if (!msgId.endsWith("-c")) {
							Integer from = msg.getMessageFrom();
							
							ChatUser toUser = fromUser.getChatInstance().getChatUser(from, false);
							
							JSONObject confirmationObject = new JSONObject();
							confirmationObject.put("type", "userreceived");
							confirmationObject.put("id", msgId + "-c");
							confirmationObject.put("destination", from);
							confirmationObject.put("messageId", msgId);
							
							if (msg.isGroupMessage()) {
								confirmationObject.put("group", msg.getMessageGroup());
							}
							
							// Tells the original sender which user acknowledged the message.
							confirmationObject.put("messageDestination", (fromUser == null) ? msg.getMessageDestination() : fromUser.getId());
							
							sendMessage(toUser, new ChatMessage(fromUser.getChatInstance(), confirmationObject), false, false);
						}
					}
				}
			} else if (messageType.equalsIgnoreCase("read")) {
				String messageId = message.getString("messageId");
				
				// Stores the read state in the database before the read notice is routed through
				// sendMessage.
				ChatMessage.updateMessageStateDB(fromUser.getChatInstance(), messageId, ChatMessageState.USER_READ);

				sendMessage(fromUser, new ChatMessage(fromUser.getChatInstance(), message), false, false);
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}
	
	public void checkUnsentMessages(ChatComponentInstance instance) throws Exception {		
		// Runs only when history is saved and a history query is configured.
		if (instance.saveHistory() && !instance.getHistorySQL().isEmpty()) {
			// Reuses the history table query with its ORDER BY removed and a condition added,
			// selecting rows whose status is below USER_RECEIVED.
			PreparedStatement ps = instance.getConnection().getPreparedStatement(WFRData.addCondition(instance.getHistoryFieldStatus() + " < ?", WFRData.removeOrderBy(instance.getHistorySQLTable())));
			ps.setInt(1, ChatMessageState.USER_RECEIVED.getValue());
			
			ResultSet rs = instance.getConnection().execQueryStatement(ps);

			try {
				while (rs.next()) {
					ChatMessage msg = ChatMessage.createMessageFromResultSet(instance, rs, null);
					// Each such row is tracked again as awaiting acknowledgement. The result set
					// is closed in the finally block even when building a message fails.
					instance.getData().sentMessages.put(msg.getMessageId(), msg);
				}
			} finally {
				DBConnection.close(rs);
			}
		}
	}
	
	public void sendActionRequest(ChatGroup chatGroup, String action) throws Exception {
		for (ChatUser user : chatGroup.getUsers()) {
			sendActionRequest(user, action);
		}
	}
	
	/**
	 * Same as the group overload, except that the member whose id equals fromUser is skipped.
	 */
	public void sendActionRequest(ChatGroup chatGroup, Integer fromUser, String action) throws Exception {
		for (ChatUser user : chatGroup.getUsers()) {
			if (user.getId() == fromUser)
				continue;
			
			sendActionRequest(user, action);
		}
	}
	
	/**
	 * Sends an "action" frame with no sender, so sendMessage takes the instance from the
	 * recipient, and no confirmation is sent back.
	 */
	public void sendActionRequest(ChatUser user, String action) throws Exception {		
		JSONObject actionObject = new JSONObject();
		actionObject.put("type", "action");
		actionObject.put("action", action);
		actionObject.put("id", getUniqueId());
		actionObject.put("destination", user.getId());
		
		sendMessage(null, user, new ChatMessage(user.getChatInstance(), actionObject), false, false);
	}
	
	public static String getHash() {
		// Math.random() * 1000000 + 1 lies in [1, 1000001); truncation yields a value from 1 to
		// 1000000.
		return Integer.valueOf(Double.valueOf(Math.abs(Math.random() * 1000000 + 1)).intValue()).toString();
	}
	
	public static String getUniqueId() {
		// Epoch milliseconds joined to the random hash, for example "123-45", so ids created in
		// the same millisecond differ only by the hash.
		return Instant.now().toEpochMilli() + "-" + getHash();
	}
	
	/**
	 * Each entry is {cachedName, id, lastAlive in epoch ms}, for connected users whose isAlive is
	 * true, gathered across all instances.
	 */
	public Object[] getOnlineUsers() {
		List<Object[]> users = new ArrayList<Object[]>();
		
		for (ChatComponentInstance cci : getChatInstances()) {
			for (ChatUser cu : cci.getConnectedUsers()) {
				if (cu != null && cu.isAlive()) {
					users.add(new Object[] { cu.getCachedName(), cu.getId(), cu.getLastAlive().toEpochMilli() });
				}
			}
		}
		
		return users.toArray();
	}
}
