package wfr.util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers every authentication request (the HTTP proxy, see Functions.setSettingsProxy) with
 * one fixed user and password. A missing password counts as empty.
 */
public class SimpleAuthenticator extends Authenticator {

	private final String user;
	private final String password;

	public SimpleAuthenticator(String user, String password) {
		this.user = user;
		this.password = password == null ? "" : password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password.toCharArray());
	}
}
