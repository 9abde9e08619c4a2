/*
 * Runs a JDK HttpServer on a free local port that answers every request with 204 and no body. It
 * checks that WFRChatAPIWhatsApp.clearQueue returns an empty string for that answer.
 */
package wfr.util;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class WFRChatAPIWhatsAppTest {

	@Test
	public void anAnswerWithNoBodyGivesAnEmptyText() throws Exception {
		HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		api.createContext("/", exchange -> {
			// A length of -1 tells HttpServer that no response body follows.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		api.start();
		try {
			assertEquals("", WFRChatAPIWhatsApp.clearQueue("http://127.0.0.1:" + api.getAddress().getPort() + "/", "t"));
		} finally {
			api.stop(0);
		}
	}
}
