package com.eldabex.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Connection settings of the database pool; the defaults are the ones DataBaseImp falls back to
 * when it gets no config.
 */
public class DataSourceConfig {
	protected String host = "127.0.0.1";
	protected int port = 3306;
	protected String datebase = "eldabex";
	protected String user = "root";
	protected String password = "";
	/**
	 * Extra pool settings, each applied through the pool's setter of that name.
	 */
	protected Map<String, String> propertys = new HashMap<String, String>();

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

	public String getDatebase() {
		return datebase;
	}

	public void setDatebase(String datebase) {
		this.datebase = datebase;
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

	/**
	 * The live map, so settings put into it here are the ones applied.
	 */
	public Map<String, String> getPropertys() {
		return propertys;
	}

	/**
	 * Replaces the whole map; settings put in before are dropped, not merged.
	 */
	public void setPropertys(Map<String, String> propertys) {
		this.propertys = propertys;
	}
}
