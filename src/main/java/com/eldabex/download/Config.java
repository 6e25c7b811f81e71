package com.eldabex.download;

import java.util.Date;

/**
 * configuration
 */
class Config {

	/**
	 * id
	 */
	protected int id = 0;

	/**
	 * configuration xml text
	 */
	protected String xml = "";

	/**
	 * version
	 */
	protected Date version = null;

	/**
	 * get id
	 * @return id
	 */
	public int getId() {
		// Zero until setId is called.
		return this.id;
	}

	/**
	 * set the id
	 * @param id
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * get xml text
	 * @return xml
	 */
	public String getXml() {
		return this.xml;
	}

	/**
	 * set the xml text
	 * @param xml
	 */
	public void setXml(String xml) {
		// Accepts null, replacing the empty-string default.
		this.xml = xml;
	}

	/**
	 * get version
	 * @return version
	 */
	public Date getVersion() {
		// Null until setVersion is called with a date.
		return this.version;
	}

	/**
	 * set version
	 * @param version
	 */
	public void setVersion(Date version) {
		this.version = version;
	}
	
}
