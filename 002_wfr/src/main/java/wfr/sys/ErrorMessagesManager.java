package wfr.sys;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds messages to be shown on the next page: put gives a key to pass in the URL, get hands the
 * message out once.
 */
public class ErrorMessagesManager {
	private Map<String, String> messages = new ConcurrentHashMap<String, String>();

	public String put(String message) {
		String key = UUID.randomUUID().toString();
		messages.put(key, message == null ? "" : message);
		return key;
	}

	public String get(String key) {
		return messages.remove(key);
	}
}
