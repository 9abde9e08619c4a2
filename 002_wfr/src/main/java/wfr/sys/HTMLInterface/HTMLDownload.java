/*
 * Keeps request strings in a static map keyed by random GUIDs, so a caller stores a string, hands
 * out the id, and looks it up later; entries stay until removeRequest.
 */
package wfr.sys.HTMLInterface;

import java.util.HashMap;

import wfr.util.RandomGUID;

public class HTMLDownload {
	
	private static HashMap<String, String> requests = new HashMap<String, String>();

	/**
	 * All three methods synchronize on the class, so the shared HashMap is never touched
	 * concurrently.
	 */
	public static synchronized String createRequest(String request) {
		String id = new RandomGUID().toString();
		requests.put(id, request);
		return id;
	}
	
	public static synchronized String getRequest(String id) {
		return requests.get(id);
	}
	
	public static synchronized void removeRequest(String id) {
		if(id != null && requests.containsKey(id))
			requests.remove(id);
	}
	
}
