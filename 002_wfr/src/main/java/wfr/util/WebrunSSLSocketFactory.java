/*
 * Builds one TLS context from a PKCS12 key store and a JKS trust store, then uses it to make every
 * socket Apache Commons HttpClient asks for. The constructor also makes that context's factory the
 * process-wide default for HttpsURLConnection and sets a JVM system property. Both of these affect
 * code outside this class each time an instance is created. Each createSocket overload draws on
 * the same context, so client certificate and trusted CAs are fixed at construction.
 */
package wfr.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * This class is responsible for configuring org apache http client API,for default ssl socket
 *
 */
public class WebrunSSLSocketFactory implements SecureProtocolSocketFactory {

	static {
		System.out.println(">>>>in SecureProtocolSocketFactory>>>>");
	}
	private SSLContext sslContext = null;


	/**
	 * Each store's stream is closed in a finally block even when loading fails. The key store
	 * password both opens the store and unlocks its private keys for the key manager.
	 */
	public WebrunSSLSocketFactory(String keyStorePath,String keyStorePass,String trustStorePath,String trustStorePass) throws Exception {
		FileInputStream fis =new FileInputStream(keyStorePath);
		KeyStore ks = KeyStore.getInstance("PKCS12");//support only PKCS12 type.
		char[] keyStorePassArr = keyStorePass==null?null:keyStorePass.toCharArray();
		try {
			ks.load(fis, keyStorePassArr );
		} finally {
			fis.close();
		}

		KeyManagerFactory keymanager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keymanager.init(ks, keyStorePassArr);
		KeyManager[] keyManager = keymanager.getKeyManagers();

		FileInputStream fis1=new FileInputStream(trustStorePath); //Get Trust store

		KeyStore trustStore = KeyStore.getInstance("JKS");
		char[] trustPassArr = trustStorePass==null?null:trustStorePass.toCharArray();
		try {
			trustStore.load(fis1, trustPassArr);
		} finally {
			fis1.close();
		}

		TrustManagerFactory trustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The trust store password is only needed to load the store; the trust manager factory
		// takes the store alone.
		trustManager.init(trustStore);
		TrustManager[] trustCA = trustManager.getTrustManagers();

		//Create SSLContext and initiate with key managers and trust managers, null for secure random
		sslContext=SSLContext.getInstance("TLS");
		// Passing null for the random source lets the provider use its default SecureRandom.
		sslContext.init(keyManager, trustCA, null);
		
		// Set default SSL socket factory for HttpsURLConnection
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		// Changes a JVM-wide system property on every construction, not just for this factory.
		System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
	}

	/**
	 * Layers TLS over an already connected socket. When autoClose is true, closing the TLS socket
	 * also closes the underlying one.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException {
		return this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);


	}

	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return this.sslContext.getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException,
			UnknownHostException {
		return this.sslContext.getSocketFactory().createSocket(host,port,clientHost,clientPort);
	}

	public Socket createSocket(final String host,final int port, final InetAddress localAddress, final int localPort,
			final HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
		if (params == null) {
			throw new IllegalArgumentException("Parameters may not be null");
		}
		int timeout = params.getConnectionTimeout();
		final SocketFactory socketfactory = sslContext.getSocketFactory();
		// A timeout of 0 means no connect limit, so the factory's connecting overload is used
		// directly.
		if (timeout == 0) {
			return socketfactory.createSocket(host, port, localAddress, localPort);
		} else {
			// Otherwise an unconnected socket is bound locally and then connected, so that connect
			// can be given the timeout in milliseconds.
			Socket socket = socketfactory.createSocket();
			InetSocketAddress localaddr = new InetSocketAddress(localAddress, localPort);
			// InetSocketAddress resolves the host name here, so the DNS lookup is not covered by
			// the connect timeout.
			InetSocketAddress remoteaddr = new InetSocketAddress(host, port);
			socket.bind(localaddr);
			socket.connect(remoteaddr, timeout);
			return socket;
		}
	}
}
