/*
 * Wraps a TCP client socket opened in the constructor. Each write sends its text through a fresh
 * PrintWriter that is flushed at once, using the platform default charset. Reads go through one
 * BufferedReader created on the first read and then reused, so characters already buffered by an
 * earlier read are not lost to a new reader.
 */
package wfr.com;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class WebrunSocket {

	private Socket socket;

	private BufferedReader reader;

	public WebrunSocket(String host, int port) throws UnknownHostException,
			IOException {
		socket = new Socket(host, port);
	}

	public void write(char[] ch) throws Exception {
		this.write(new String(ch));
	}

	public void write(String ch) throws Exception {
		this.validateSocket();
		PrintWriter pw = new PrintWriter(socket.getOutputStream());
		pw.write(ch);
		pw.flush();
	}

	public String readLine() throws Exception {
		this.validateSocket();
		BufferedReader br = getReader();
		return br.readLine();
	}

	/**
	 * Reads exactly one character and returns null at end of stream instead of a character.
	 */
	public Character readChar() throws Exception {
		this.validateSocket();
		char[] result = new char[1];
		if (getReader().read(result) == -1)
			return null;
		return Character.valueOf(result[0]);
	}

	public void close() throws Exception {
		this.validateSocket();
		socket.close();
	}

	/**
	 * The reader is built lazily and kept in the field, so readLine and readChar share one buffer.
	 */
	private BufferedReader getReader() throws IOException {
		if (reader == null)
			reader = new BufferedReader(new InputStreamReader(socket
					.getInputStream()));
		return reader;
	}

	private void validateSocket() throws Exception {
		if (socket == null)
			throw new Exception("Socket undefined!");
	}

	public Socket getSocket() {
		return socket;
	}

}
