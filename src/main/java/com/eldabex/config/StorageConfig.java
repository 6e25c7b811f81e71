/*
 * Holds the configured storage directory, which stays null until set.
 */
package com.eldabex.config;

public class StorageConfig {
	protected String directory = null;

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String value) {
		this.directory = value;
	}
}
