package com.eldabex.config;

/**
 * Address of the message server; no host and port 0 until eldabex.xml names them.
 */
public class MessageServerConfig {
	protected String host = null;
	protected int port = 0;
	/**
	 * Like host, null means no directory was configured.
	 */
	protected String logDirectory = null;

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

	public void setLogDirectory(String logDirectory) {
		this.logDirectory = logDirectory;
	}
}
