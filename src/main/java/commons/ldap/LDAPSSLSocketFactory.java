/*
 * The socket factory JNDI uses for LDAPS when an LDAPAccount has ssl set. JNDI calls its static
 * getDefault(). It accepts the server's certificate without checking it, so that servers with a
 * self-signed certificate can be reached.
 */
package commons.ldap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

public class LDAPSSLSocketFactory extends SSLSocketFactory {

	private final SSLSocketFactory factory;

	public LDAPSSLSocketFactory() {
		try {
			// The context's only trust manager is AcceptAllTrustManager; a null SecureRandom lets
			// the platform choose its default source.
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { new AcceptAllTrustManager() }, null);
			factory = ctx.getSocketFactory();
		} catch (Exception ex) {
			// A NoSuchAlgorithmException or KeyManagementException from the lines above lands here
			// and is rethrown unchecked, so getDefault can keep a signature without checked
			// exceptions.
			throw new RuntimeException("Init LDAP SSL socket factory error.", ex);
		}
	}

	/**
	 * Each call builds a new factory with its own SSLContext; nothing is cached between calls.
	 */
	public static SocketFactory getDefault() {
		return new LDAPSSLSocketFactory();
	}

	/**
	 * The cipher-suite queries and all six createSocket overloads pass straight to the wrapped
	 * factory, so every socket carries the settings of the context built in the constructor.
	 */
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	/**
	 * Gives an unconnected socket that the caller connects itself.
	 */
	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	/**
	 * Layers TLS over the already connected socket s; autoClose decides whether closing the TLS
	 * socket also closes s.
	 */
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return factory.createSocket(s, host, port, autoClose);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return factory.createSocket(host, port, localHost, localPort);
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}

	private static class AcceptAllTrustManager extends X509ExtendedTrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
		}

		/**
		 * The interface expects a non-null array, so an empty one stands for no listed issuers.
		 */
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
