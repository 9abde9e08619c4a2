/*
 * Wraps a chat message's JSON payload with a delivery state, hold and saved flags and a parsed
 * time, and stores it in a configurable history table. Accessors read and write keys of the JSON
 * (id, message, from, destination, group, time, attachment), so the JSON decides what is written
 * to and read back from the database. saveRow inserts the message once, or adopts an existing row
 * and rewrites its status. After that, setSent and setRead push status changes through
 * updateStatusRow, which does nothing until the message is saved. createMessageFromResultSet
 * rebuilds a message from a history row, and compareTo orders messages by parsed time.
 */
package wfr.web.websocket.chat;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

import wfr.database.DBConnection;
import wfr.sys.WFRData;
import wfr.util.Logger;

public class ChatMessage implements Comparable<ChatMessage>{
		
	private static Logger logger = Logger.getLogger(ChatMessage.class);

	private ChatComponentInstance chatInstance;
	/**
	 * Defaults to the moment of construction, or to the stored date when the message is rebuilt
	 * from a history row.
	 */
	private Instant serverSentTime;
	/**
	 * Used only by compareTo; it stays null until a setMessageTime overload succeeds or the
	 * message is rebuilt from the database.
	 */
	private ZonedDateTime messageTime;
	private JSONObject content;
	private ChatMessageState state;
	/**
	 * Set by setHold, and cleared once saveRow finds or inserts the row.
	 */
	private boolean hold;
	/**
	 * True once saveRow has found or inserted the row; it stops repeated inserts and enables
	 * updateStatusRow.
	 */
	private boolean saved;
	
	public ChatMessage(ChatComponentInstance chatInstance, JSONObject content) {
		this(chatInstance, content, Instant.now());
	}
	
	public ChatMessage(ChatComponentInstance chatInstance, JSONObject content, Instant serverSentTime) {
		this.chatInstance = chatInstance;
		this.serverSentTime = serverSentTime;
		this.content = content;
		this.state = ChatMessageState.SERVER_RECEIVED;
		this.hold = false;
		this.saved = false;
	}
	
	public ChatComponentInstance getChatInstance() {
		return chatInstance;
	}
	
	public Instant getServerTime() {
		return serverSentTime;
	}
	
	public void setServerTime(Instant serverSentTime) {
		this.serverSentTime = serverSentTime;
	}
	
	public JSONObject getContent() {
		return content;
	}
	
	public ChatMessageState getStatus() {
		return this.state;
	}
	
	public ChatMessageState setState(ChatMessageState state) {
		this.state = state;
		return this.state;
	}
	
	/**
	 * States are ordered by value, so a read message also counts as sent: USER_READ (3) >=
	 * USER_RECEIVED (2).
	 */
	public boolean isSent() {
		return this.state.getValue() >= ChatMessageState.USER_RECEIVED.getValue();
	}
	
	public boolean isRead() {
		return this.state.getValue() >= ChatMessageState.USER_READ.getValue();
	}
	
	/**
	 * Marking as sent does nothing if the message is already sent or read, so a read message is
	 * not set back to received. Clearing it returns to SERVER_RECEIVED even from USER_READ. The
	 * new state reaches the database only when the message is saved.
	 */
	public void setSent(boolean sent) {
		if(sent && isSent()) { return; }
		this.state = sent ? ChatMessageState.USER_RECEIVED : ChatMessageState.SERVER_RECEIVED;
		try {
			this.updateStatusRow();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Marking as read does nothing if the message is already read; clearing it sets USER_RECEIVED,
	 * whatever the earlier state.
	 */
	public void setRead(boolean read) {
		if(read && isRead()) { return; }
		this.state = read ? ChatMessageState.USER_READ : ChatMessageState.USER_RECEIVED;
		try {
			this.updateStatusRow();
		} catch (JSONException e) {
			logger.error(e);
		}
	}
	
	public boolean isHold() {
		return hold;
	}
	
	/**
	 * Holding a message also records wasHold=true in the JSON; releasing it leaves that key as it
	 * was.
	 */
	public void setHold(boolean hold) {
		this.hold = hold;
		try {
			if(hold) { this.setWasHold(true); }
		} catch (JSONException e) {
		}
	}
	
	public void setWasHold(boolean wasHold) throws JSONException {
		content.put("wasHold", wasHold);
	}
	
	public String getMessageId() throws JSONException {
		return content.getString("id");
	}
	
	public void setMessageId(String id) throws JSONException {
		content.put("id", id);
	}
	
	public String getMessageContent() throws JSONException {
		return content.getString("message").trim();
	}
	
	/**
	 * Any failure of the lookup, such as a missing key or a value that cannot be read as an int,
	 * yields null instead of an exception.
	 */
	public Integer getMessageDestination() throws JSONException {
		try { 
			return content.getInt("destination");
		} catch(Exception e) {
			return null;
		}
	}
	
	public void setMessageDestination(Integer destination) throws JSONException {
		content.put("destination", destination);
	}
	
	public Object getMessageGroup() throws JSONException {
		try { return content.get("group") ; } catch(Exception e) { return null;  } 
	}
	
	public void setMessageGroup(Object group) throws JSONException {
		content.put("group", group);
	}
	
	/**
	 * Unlike destination and group, a missing from key throws, and inside saveRow that leads to a
	 * rollback.
	 */
	public Integer getMessageFrom() throws JSONException {
		return content.getInt("from");
	}
	
	public void setMessageFrom(Integer from) throws JSONException {
		content.put("from", from);
	}
	
	public String getMessageType() throws JSONException {
		return content.getString("type");
	}
	
	/**
	 * The raw string goes into the JSON even if it cannot be parsed as an ISO date-time. In that
	 * case the error is logged and messageTime keeps its previous value, and getMessageTimeUTC
	 * will throw when it later parses the stored string.
	 */
	public void setMessageTime(String utcTime) throws JSONException {
		content.put("time", utcTime);
		try {
			this.messageTime = ZonedDateTime.parse( utcTime, DateTimeFormatter.ISO_DATE_TIME);
		} catch (Exception e){ 
			logger.error(e);
		}
	}
	
	public void setMessageTime(ZonedDateTime utcTime) throws JSONException { 
		content.put("time", utcTime.format(DateTimeFormatter.ISO_DATE_TIME));
		this.messageTime = utcTime;
	}
	
	public String getMessageTime() throws JSONException {
		return content.getString("time");
	}
	
	/**
	 * Parses the JSON time string on every call instead of using messageTime, so the result always
	 * follows the stored string.
	 */
	public ZonedDateTime getMessageTimeUTC() throws JSONException {
		return ZonedDateTime.parse( this.getMessageTime(), DateTimeFormatter.ISO_DATE_TIME);
	}
	
	/**
	 * Goes through an Instant, so the timestamp holds the same moment whatever offset the string
	 * carried.
	 */
	public Timestamp getMessageTimeUTCTimestamp() throws JSONException {
		return Timestamp.from(this.getMessageTimeUTC().toInstant());
	}
	
	public Instant getParsedMessageTime() throws JSONException {
		return this.getMessageTimeUTC().toInstant();
	}
	
	public void setMessageContent(String msg) throws JSONException {
		content.put("message", msg.trim());
	}
	
	public boolean isGroupMessage() {
		try {
			return this.content.has("group") && this.content.get("group") != null;
		} catch (JSONException e) {
		}
		return false;
	}
	
	/**
	 * An attachment counts only when it is a JSON object with a serverName key; any other value
	 * makes getJSONObject throw, which yields false.
	 */
	public boolean hasAttachment() {
		try {
			return this.content.has("attachment") 
					&& this.content.get("attachment") != null 
					&& this.content.getJSONObject("attachment") != null 
					&& this.content.getJSONObject("attachment").has("serverName");
		} catch (JSONException e) {
		}
		return false;
	}
	
	public JSONObject getAttachment() {
		try {
			return this.content.getJSONObject("attachment");
		} catch (JSONException e) {	}
		return null;
	}
	
	public String getAttachmentServerName() {
		try {
			return this.getAttachment() == null ? null : this.getAttachment().getString("serverName");
		} catch (JSONException e) { }
		return null;
	}
	
	/**
	 * For example, a server name abc.png gives abc, which saveRow stores as the media id;
	 * createMessageFromResultSet later adds the file name's extension back.
	 */
	public String getAttachmentServerNameWithoutExtension() {
		return FilenameUtils.getBaseName(this.getAttachmentServerName());
	}
	
	public String getAttachmentURL() {
		try {
			return this.getAttachment() == null ? null : this.getAttachment().getString("url");
		} catch (JSONException e) { 
			return null; 
		}
	}
	
	/**
	 * Each attachment setter reuses the existing attachment object, or starts a new one, then sets
	 * one key and stores the object back.
	 */
	public void setAttachmentURL(String url) throws JSONException {
		JSONObject json = content.has("attachment") ? this.getAttachment() : new JSONObject();
		json.put("url", url);
		content.put("attachment", json);
	}
	
	public String getAttachmentMimeType() {
		try {
			return this.getAttachment() == null ? null : this.getAttachment().getString("mimeType");
		} catch (JSONException e) { return null; }
	}
	
	public void setAttachmentMimeType(String mime) throws JSONException {
		JSONObject json = content.has("attachment") ? this.getAttachment() : new JSONObject();
		json.put("mimeType", mime);
		content.put("attachment", json);
	}
	
	public String getAttachmentName() {
		try {
			return this.getAttachment() == null ? null : this.getAttachment().getString("name");
		} catch (JSONException e) { return null; }
	}
	
	public String getAttachmentNameWithoutExtension() {
		return FilenameUtils.getBaseName(this.getAttachmentName());
	}
	
	public void setAttachmentFileName(String fileName) throws JSONException {
		JSONObject json = content.has("attachment") ? this.getAttachment() : new JSONObject();
		json.put("name", fileName);
		content.put("attachment", json);
	}
	
	public boolean isSaved() {
		return this.saved;
	}
	
	/**
	 * Stores the message in the history table at most once per object. It returns early when
	 * already saved, when there is no chat instance, or when history is off or its SQL is empty.
	 * Within one transaction it looks the id up with the history SQL, with ORDER BY removed and an
	 * id condition added, and inserts only if no row exists. A failure closes the result set,
	 * rolls back and logs, and saved stays false so a later call can try again.
	 */
	public void saveRow() {
		if(this.isSaved() || this.getChatInstance() == null) { return; }
		if(!this.getChatInstance().saveHistory() || this.getChatInstance().getHistorySQL() == null || this.getChatInstance().getHistorySQL().isEmpty())
			return;
		
		ResultSet rs = null;
		try {
			this.getChatInstance().getConnection().startTransaction();
			String TABLE_NAME = chatInstance.getHistorySQLTable();
			 
			PreparedStatement pStmt = this.getChatInstance().getConnection().getPreparedStatement( 
					WFRData.addCondition(this.getChatInstance().getHistoryFieldId() + " = ?", 
							WFRData.removeOrderBy( this.getChatInstance().getHistorySQL()) ) );
			pStmt.setString(1, this.getMessageId()); 
			rs = this.getChatInstance().getConnection().execQueryStatement(pStmt);
			
			// verifica se a mensagem ja existe no banco.
			if(rs.next()){
				// saved must be true before updateStatusRow runs, because that method returns
				// early for unsaved messages.
				this.saved = true;
				this.hold = false;
				this.updateStatusRow();				// atualiza o status da mensagem.
				this.getChatInstance().getConnection().commitTransaction();
			} 
			// nao existe entao faz o insert.
			else {
				PreparedStatement insertStmt;
				// Media columns are written only when the table has them and the attachment
				// carries a serverName.
				Boolean hasMedia = chatInstance.hasHistoryFieldMedia() && this.hasAttachment();
								
				// Group messages bind the group at index 5, and other messages bind the
				// destination there. The placeholder count follows the column list: six without
				// media and nine with media.
				if(chatInstance.hasHistoryFieldGroup() && this.isGroupMessage()) {
					insertStmt = this.getChatInstance().getConnection().getPreparedStatement(
							"INSERT INTO " + TABLE_NAME + " ("+
									getChatInstance().getHistoryFieldId() + ", " +
									getChatInstance().getHistoryFieldDate() + ", " + 
									getChatInstance().getHistoryFieldStatus() + ", " + 
									getChatInstance().getHistoryFieldFrom() + ", " + 
									getChatInstance().getHistoryFieldGroup() + ", " + 
									getChatInstance().getHistoryFieldContent() +
									(hasMedia ? ", " + 
											getChatInstance().getHistoryFieldMediaId() + ", " +
											getChatInstance().getHistoryFieldMediaMimeType() + ", " +
											getChatInstance().getHistoryFieldMediaFileName() : "") +
									") " + 
									"VALUES (?, ?, ?, ?, ?, ?"+(hasMedia ? ", ?, ?, ?" : "")+")");
					insertStmt.setString(1, this.getMessageId());
					insertStmt.setTimestamp(2, this.getMessageTimeUTCTimestamp() );
					insertStmt.setInt(3, this.getStatus().getValue() );
					insertStmt.setInt(4, this.getMessageFrom());
					insertStmt.setObject(5, this.getMessageGroup());
					insertStmt.setString(6, this.getMessageContent());
				} else {
					// A missing destination is bound as SQL NULL through setObject, because
					// getMessageDestination returns null.
					insertStmt = this.getChatInstance().getConnection().getPreparedStatement(
							"INSERT INTO " + TABLE_NAME + " ("+
									getChatInstance().getHistoryFieldId() + ", " +
									getChatInstance().getHistoryFieldDate() + ", " + 
									getChatInstance().getHistoryFieldStatus() + ", " + 
									getChatInstance().getHistoryFieldFrom() + ", " + 
									getChatInstance().getHistoryFieldDestination() + ", " + 
									getChatInstance().getHistoryFieldContent() + 
									(hasMedia ? ", " + 
									getChatInstance().getHistoryFieldMediaId() + ", " +
									getChatInstance().getHistoryFieldMediaMimeType() + ", " +
									getChatInstance().getHistoryFieldMediaFileName() : "") +
									") " + 
									"VALUES (?, ?, ?, ?, ?, ?"+(hasMedia ? ", ?, ?, ?" : "")+")");
					insertStmt.setString(1, this.getMessageId());
					insertStmt.setTimestamp(2, this.getMessageTimeUTCTimestamp() );
					insertStmt.setInt(3, this.getStatus().getValue() );
					insertStmt.setInt(4, this.getMessageFrom());
					insertStmt.setObject(5, this.getMessageDestination());
					insertStmt.setString(6, this.getMessageContent());
				}
				
				// Indexes 7 to 9 exist only in the media form of either statement, in the order
				// media id, MIME type, file name.
				if(hasMedia) {
					insertStmt.setString(7, this.getAttachmentServerNameWithoutExtension());
					insertStmt.setString(8, this.getAttachmentMimeType());
					insertStmt.setString(9, this.getAttachmentName());
				}
				 
				this.getChatInstance().getConnection().execStatement(insertStmt);
				// confirma a transacao
				this.getChatInstance().getConnection().commitTransaction();
				
				// The flags change only after the commit, so a failed insert leaves the message
				// unsaved and still held.
				this.saved = true;
				this.hold = false;
			}
			DBConnection.close(rs);
		} catch (Exception e) {
			// rollback
			DBConnection.close(rs);
			// Rollback errors are logged on their own, so the original error is still logged
			// afterwards.
			try { this.getChatInstance().getConnection().rollbackTransaction(); } 
			catch (Exception e1) { logger.error(e1); }
			
			logger.error(e); 
		}
	}
	
	/**
	 * Overwrites the status column of the row with this message's id, without opening its own
	 * transaction; saveRow calls it inside its transaction when the row already exists. It acts
	 * only for saved messages with history enabled. Every error inside, including a missing id
	 * key, is logged rather than thrown.
	 */
	public void updateStatusRow() throws JSONException {
		if(!this.isSaved() || this.getChatInstance() == null) { return; }
		if(!this.getChatInstance().saveHistory() || this.getChatInstance().getHistorySQL() == null || this.getChatInstance().getHistorySQL().isEmpty())
			return;
		
		try {
			PreparedStatement pStmt = this.getChatInstance().getConnection().getPreparedStatement(
					"UPDATE " + this.getChatInstance().getHistorySQLTable() + " " + 
							"SET " + this.getChatInstance().getHistoryFieldStatus() + " = ? " + 
							"WHERE " + this.getChatInstance().getHistoryFieldId() + " = ?" );
			pStmt.setInt(1, this.getStatus().getValue() );
			pStmt.setString(2, this.getMessageId());
			 
			this.getChatInstance().getConnection().execStatement(pStmt);
		} catch (Exception e) {
			logger.error(e);
		}
	}
	
	/**
	 * Returns the stored message with this id. It returns null when history is off, its SQL is
	 * empty, no row matches, or any error occurs, and errors are logged.
	 */
	public static ChatMessage getMessageFromDB(ChatComponentInstance chatInstance, String messageId) {
		ResultSet rs = null;
		try {
			if(!chatInstance.saveHistory() || chatInstance.getHistorySQL().isEmpty()) { return null; }
			
			PreparedStatement pStmt = chatInstance.getConnection().getPreparedStatement( 
					WFRData.addCondition(chatInstance.getHistoryFieldId() + " = ?", 
							WFRData.removeOrderBy( chatInstance.getHistorySQL()) ) );
			pStmt.setString(1, messageId);
			rs = chatInstance.getConnection().execQueryStatement(pStmt);
			
			ChatMessage message = null;
			if(rs.next()) {
				message = createMessageFromResultSet(chatInstance, rs, messageId);
			}
			
			DBConnection.close(rs);
			return message;
			
		} catch(Exception e) {
			DBConnection.close(rs);
			logger.error(e);
		}
		return null;
	}
	
	/**
	 * Rebuilds a message from the current row of rs, reading the id column when messageId is null
	 * or empty. The JSON gets type message, from, destination, an optional group, the UTC ISO
	 * time, trimmed content and the status value. The stored date also becomes the server time.
	 */
	public static ChatMessage createMessageFromResultSet(ChatComponentInstance chatInstance, ResultSet rs, String messageId) throws JSONException, SQLException {
		if(messageId == null || messageId.isEmpty())
			messageId = rs.getString(chatInstance.getHistoryFieldId());
		
		// fromInt maps any value of 3 or more to USER_READ, and values below 1 to USER_SENT.
		ChatMessageState status = ChatMessageState.fromInt( rs.getInt( chatInstance.getHistoryFieldStatus() ) );
		Instant date = rs.getTimestamp( chatInstance.getHistoryFieldDate() ).toInstant();
		ZonedDateTime dateTimeDB = date.atZone(ZoneOffset.UTC);

		JSONObject json = new JSONObject();
		json.put("type", "message");
		json.put("id", messageId);
		json.put("from", rs.getInt( chatInstance.getHistoryFieldFrom() ));
		// getInt yields 0 for a NULL column, so group rows get destination 0 in the JSON.
		json.put("destination", rs.getInt( chatInstance.getHistoryFieldDestination() ));
		if(chatInstance.hasHistoryFieldGroup()) {
			Object group = rs.getObject( chatInstance.getHistoryFieldGroup() );
			if(group != null) { json.put("group", group); }
		}
		json.put("time", dateTimeDB.format(DateTimeFormatter.ISO_DATE_TIME));
		json.put("message", rs.getString( chatInstance.getHistoryFieldContent() ).trim());
		json.put("status", status.getValue() );
		
		if(chatInstance.hasHistoryFieldMedia()) {
			String id = rs.getString( chatInstance.getHistoryFieldMediaId() );
			// Rows whose media id is NULL or empty get no attachment key at all.
			if(!rs.wasNull() && id != null && !id.isEmpty()) {
				String mimeType = rs.getString(chatInstance.getHistoryFieldMediaMimeType());
				String nameFile = rs.getString(chatInstance.getHistoryFieldMediaFileName());
				
				JSONObject attachment = new JSONObject();
				attachment.put("name", nameFile);
				attachment.put("mimeType", mimeType);
				// For example, media id abc and file name report.pdf give serverName abc.pdf and
				// url chat/upload/abc.pdf, built with File.separator, which is a backslash on
				// Windows.
				String extension = FilenameUtils.getExtension( nameFile );
				String fileNameServer = id;
				if(extension != null && !extension.isEmpty()) fileNameServer += "."+extension;
				attachment.put("url", "chat" + File.separator + "upload" + File.separator + fileNameServer);
				attachment.put("serverName", fileNameServer);
				attachment.put("inProgress", false);
				
				json.put("attachment", attachment);
			}
		}
				
		ChatMessage message = new ChatMessage(chatInstance, json, date);
		// Set directly from the parsed stored date, so compareTo works without parsing the time
		// string again.
		message.messageTime = dateTimeDB;
		// saved stays false on a rebuilt message, so its status changes reach the database only
		// after saveRow finds the existing row and marks it saved.
		message.setHold(false);
		message.setState(status);
		return message;
	}
	
	/**
	 * Updates the status of a stored row by id without loading the message, in its own
	 * transaction; errors roll back and are logged. An id with no row changes nothing.
	 */
	public static void updateMessageStateDB(ChatComponentInstance chatInstance, String messageId, ChatMessageState status) {
		
		try {
			if(!chatInstance.saveHistory() || chatInstance.getHistorySQL().isEmpty()) { return; }
			
			chatInstance.getConnection().startTransaction();
			
			PreparedStatement pStmt = chatInstance.getConnection().getPreparedStatement( 
					"UPDATE " + chatInstance.getHistorySQLTable() + " SET " + 
							chatInstance.getHistoryFieldStatus() + " = ? WHERE " + chatInstance.getHistoryFieldId() + " = ?" );
			pStmt.setInt(1, status.getValue());
			pStmt.setString(2, messageId);
			 
			chatInstance.getConnection().execStatement(pStmt);
			 
			// confirma a transacao
			chatInstance.getConnection().commitTransaction();
		} catch(Exception e) {
			try { chatInstance.getConnection().rollbackTransaction(); } 
			catch (Exception e1) { logger.error(e1); }
			
			logger.error(e); 
		}
		
	}
	
	@Override
	public int compareTo(ChatMessage o) {
		// A message without a parsed time compares equal to any other message.
		if(this.messageTime != null && o.messageTime != null)
			return this.messageTime.compareTo(o.messageTime);
		return 0;
	}
	
	@Override
	public String toString(){
		return this.getContent().toString();
	}
}
