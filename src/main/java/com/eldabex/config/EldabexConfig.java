/*
 * Groups storage, data-source and message-server settings; each section starts as a default
 * instance so a reader can fill it in place, and setters swap in a whole section.
 */
package com.eldabex.config;

public class EldabexConfig {
	protected StorageConfig storageConfig = new StorageConfig();
	protected DataSourceConfig dataSourceConfig = new DataSourceConfig();
	protected MessageServerConfig messageServerConfig = new MessageServerConfig();

	public StorageConfig getStorageConfig() {
		return storageConfig;
	}

	/**
	 * Setting null here makes the config reader skip the storage section.
	 */
	public void setStorageConfig(StorageConfig storageConfig) {
		this.storageConfig = storageConfig;
	}

	public DataSourceConfig getDataSourceConfig() {
		return dataSourceConfig;
	}

	public void setDataSourceConfig(DataSourceConfig dataSourceConfig) {
		this.dataSourceConfig = dataSourceConfig;
	}

	public MessageServerConfig getMessageServerConfig() {
		return messageServerConfig;
	}

	public void setMessageServerConfig(MessageServerConfig messageServerConfig) {
		this.messageServerConfig = messageServerConfig;
	}
}
