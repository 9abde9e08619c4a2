package wfr.web.websocket.chat;

/**
 * Connection state of a chat user. Like ChatMessageState, toString() gives the numeric value,
 * so HTMLChat sends the same "state" for users with and without a ChatUser.
 */
public enum ChatUserState {

	UNKNOWN(0),
	CONNECTED(1),
	DISCONNECTED(2),
	CONNECTION_FAIL(3);

	private final int value;

	ChatUserState(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return Integer.valueOf(this.value).toString();
	}
}
