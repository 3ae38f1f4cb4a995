package com.lorlevik.integrity.api;

/**
 * Connection settings for IntegrityAPI: the kind of integration point, and the server host, port,
 * user and password.
 */
public class IntegrityConfiguration {

	/**
	 * CLIENT goes through the local client; SERVER connects to the server directly.
	 */
	public enum ApiIntegrationPoint {
		CLIENT,
		SERVER
	}

	/**
	 * Unless set, the connection type is CLIENT. Host, user and password start as null and the
	 * port as 0, so a caller sets them before connecting.
	 */
	private ApiIntegrationPoint apiConnectionType = ApiIntegrationPoint.CLIENT;
	private String host = null;
	private int port = 0;
	private String user = null;
	private String password = null;

	/**
	 * Null is accepted and stored as it is.
	 */
	public void setApiConnectionType(ApiIntegrationPoint apiConnectionType) {
		this.apiConnectionType = apiConnectionType;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
