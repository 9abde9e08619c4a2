/*
 * Drives the websocket classes with dynamic-proxy sessions that record the texts sent to them. A
 * freed custom endpoint must drop its user. A chat user must be announced once when connected and
 * must stay connected while one of its sessions is open. A connection must bind only to the user
 * logged in its HTTP session. The chat manager is built with no system where that is enough, or
 * with a WFRXMLSystem allocated bare.
 */
package wfr.web.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.junit.Test;

import wfr.com.WFRAccessUser;
import wfr.com.WFRSystem;
import wfr.com.WFRXMLSystem;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.web.websocket.chat.ChatComponentInstance;
import wfr.web.websocket.chat.ChatComponentInstanceData;
import wfr.web.websocket.chat.ChatUser;
import wfr.web.websocket.chat.ChatUserState;
import wfr.web.websocket.chat.WFRChatManager;
import wfr.web.websocket.classes.CustomEndpoint;

public class WebsocketSessionsTest {

	/** An open session that keeps the texts sent to it; its close does nothing, as on one already closed. */
	private static Session session(String id, List<String> sent) {
		// sendText adds its text to sent; every other method of the remote returns null.
		RemoteEndpoint.Basic remote = (RemoteEndpoint.Basic) Proxy.newProxyInstance(Session.class.getClassLoader(),
				new Class<?>[] { RemoteEndpoint.Basic.class }, (p, m, a) -> m.getName().equals("sendText") ? sent.add((String) a[0]) : null);
		Map<String, Object> properties = new HashMap<>();
		// One properties map per session lets code store values under a key and read them back.
		// equals and hashCode go by identity, so each proxy works as a distinct map or set key.
		return (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] { Session.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getId": return id;
			case "getUserProperties": return properties;
			case "isOpen": return true;
			case "getBasicRemote": return remote;
			case "equals": return p == a[0];
			case "hashCode": return System.identityHashCode(p);
			default: return null;
			}
		});
	}

	@Test(timeout = 10000)
	public void freeingAnEndpointWhoseSessionIsAlreadyClosedEnds() {
		CustomEndpoint endpoint = new CustomEndpoint("WS1", 1);
		// The endpoint is marked taken before the user is added. setEndpointToFree must then
		// remove the user and mark it free, and the timeout catches any wait that never ends.
		endpoint.setFree(false);
		endpoint.addUser(session("s1", new ArrayList<>()));
		endpoint.setEndpointToFree();
		assertEquals(0, endpoint.getNumberOfUsers());
		assertTrue(endpoint.isFree());
	}

	@Test
	public void aUserWhoConnectsIsAnnouncedOnlyAsConnected() throws Exception {
		ChatComponentInstance instance = new ChatComponentInstance(null, "i", new ChatComponentInstanceData(null, "d"));
		instance.setShowUserStates(true);
		List<String> sent = new ArrayList<>();
		ChatUser user = instance.getChatUser(1, true);
		user.registerSession(session("s1", sent));
		user.setLastAlive(Instant.now());
		user.setState(ChatUserState.CONNECTED);
		// update runs twice but only one message is expected, so a state already announced is not
		// sent again.
		user.update();
		user.update();
		assertEquals(1, sent.size());
		assertTrue(sent.get(0), sent.get(0).contains("\"type\":\"connected\""));
	}

	@Test
	public void closingOneOfTwoSessionsKeepsTheUserConnected() {
		WFRChatManager manager = new WFRChatManager(null);
		ChatUser user = manager.registerInstance("i", "d").getChatUser(1, true);
		Session first = session("s1", new ArrayList<>());
		// Two sessions register for the same user through setAlive. Closing the first must leave
		// the user connected and alive through the second.
		manager.setAlive(user, first);
		manager.setAlive(user, session("s2", new ArrayList<>()));
		manager.onClose(null, first, null);
		assertEquals(ChatUserState.CONNECTED, user.getState());
		assertTrue(user.isAlive());
	}

	@Test
	public void aConnectionIsBoundOnlyToTheUserLoggedInItsHttpSession() throws Exception {
		// A system and its interface need a system file to be built: both are made bare, with only the logged user set.
		Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
		WFRSystem system = (WFRSystem) unsafe.allocateInstance(WFRXMLSystem.class);
		HTMLInterface html = (HTMLInterface) unsafe.allocateInstance(HTMLInterface.class);
		WFRChatManager manager = new WFRChatManager(system);
		manager.registerInstance("i", "d");
		Field user = HTMLInterface.class.getDeclaredField("accessuser");
		user.setAccessible(true);
		user.set(html, new WFRAccessUser(1, "one", "One", 'N', 0, null));
		HttpSession httpSession = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpSession.class },
				(p, m, a) -> m.getName().equals("getAttribute") && a[0].equals("WFR" + system.getCode()) ? html : null);
		Session session = session("s1", new ArrayList<>());
		// The HTTP session goes under the HttpSession class name, in the user properties of the
		// websocket session.
		session.getUserProperties().put(HttpSession.class.getName(), httpSession);
		// An alive message claiming user 2 must not bind the session, since the logged user is 1.
		// The same message claiming 1 does bind it.
		manager.onMessage(null, session, "{\"type\":\"alive\",\"chatInstance\":\"i\",\"from\":2}");
		assertNull(manager.getUserBySession(session));
		manager.onMessage(null, session, "{\"type\":\"alive\",\"chatInstance\":\"i\",\"from\":1}");
		assertEquals(1, manager.getUserBySession(session).getId().intValue());
	}
}
