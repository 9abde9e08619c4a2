/*
 * Delivery states of a chat message, each with a numeric value that is stored in the history
 * status column. Callers compare these values, so the order of the values must follow delivery
 * progress.
 */
package wfr.web.websocket.chat;

import wfr.util.Resources;

public enum ChatMessageState {

	USER_SENT(0), 
	SERVER_RECEIVED(1), 
	USER_RECEIVED(2), 
	USER_READ(3);
	
	private final int value;
	
	ChatMessageState(int value){
		this.value = value;
	}

	public int getValue() {
		return value;
	}
	
	@Override
	public String toString() {
		return Integer.valueOf(this.value).toString();
	}
	
	/**
	 * USER_SENT has no label and falls back to its number, and null resources also give the
	 * number.
	 */
	public String toLocalizedString(Resources resources) {
		if(resources == null) { return toString(); }
		
		if(this.value == SERVER_RECEIVED.getValue()) { 
			return resources.getString("LABEL.CHAT_MESSAGE_STATUS_SENT"); 
		} else if(this.value == USER_RECEIVED.getValue()) { 
		 	return resources.getString("LABEL.CHAT_MESSAGE_STATUS_RECEIVED");
		} else if(this.value >= USER_READ.getValue()) {
			return resources.getString("LABEL.CHAT_MESSAGE_STATUS_READ"); 
		}
		return toString();
	}
	
	/**
	 * For example, 7 gives USER_READ, while 0 or any negative number gives USER_SENT.
	 */
	public static ChatMessageState fromInt(int value) {
		if(value == SERVER_RECEIVED.getValue()) { return SERVER_RECEIVED; } 
		else if(value == USER_RECEIVED.getValue()) { return USER_RECEIVED; } 
		else if(value >= USER_READ.getValue()) { return USER_READ; }
		
		return USER_SENT;
	}
}
