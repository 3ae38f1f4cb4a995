package com.lorlevik.integrity.api;

/**
 * One server connection: host, port and user. The password stays null, since the client keeps it.
 */
public class IntegrityConnection {

	private String host;
	private int port;
	private String user;
	/**
	 * Never assigned, so getPassword always returns null.
	 */
	private String password = null;

	public IntegrityConnection(String host, int port, String user) {
		this.host = host;
		this.port = port;
		this.user = user;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public String toString() {
		// Gives user@host:port, e.g. "user@localhost:7001".
		return user + "@" + host + ":" + port;
	}
}
