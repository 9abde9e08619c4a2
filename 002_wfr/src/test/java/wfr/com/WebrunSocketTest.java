/*
 * Checks that WebrunSocket.readLine returns two lines that arrive in one write, one line per call.
 */
package wfr.com;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class WebrunSocketTest {

	@Test
	public void twoLinesSentTogetherAreBothRead() throws Exception {
		// Port 0 lets the operating system pick a free port.
		try (ServerSocket server = new ServerSocket(0)) {
			WebrunSocket client = new WebrunSocket("localhost", server.getLocalPort());
			try (Socket peer = server.accept()) {
				OutputStream out = peer.getOutputStream();
				out.write("first\nsecond\n".getBytes("US-ASCII"));
				out.flush();
				// Closing the peer's output ends the stream after both lines.
				peer.shutdownOutput();
				assertEquals("first", client.readLine());
				assertEquals("second", client.readLine());
			} finally {
				client.close();
			}
		}
	}
}
