/*
 * Sends a device one stored configuration as XML. dataBaseProcess reads and checks it and records
 * the download, and processHttpRequest wraps it with its id and version.
 */
package com.eldabex.download;

import java.sql.Connection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetConfig extends RequestHandler {
	@Parameter(name = "CONFIG_ID")
	private int configId = 0;
	private Date configVersion = null;
	private String configeDetail = "";

	@Override
	protected boolean dataBaseProcess(Connection dbcon) throws Exception
	{
		// A zero id fails with HttpException, while a missing or unusable config fails with
		// IllegalStateException.
		if (configId == 0)
			throw new HttpException("config id is zero");
		
		DbHandle db = new DbHandle(customerId);
		
		Config config = db.readConfig(dbcon, deviceId, configId);
		if (config == null)
			throw new IllegalStateException("Read device[" + deviceId + "] config[" + configId + "] failed");
		
		if (config.xml == null || config.xml.length() == 0 || config.version == null)
			throw new IllegalStateException("device[" + deviceId + "] read an invalid config");
		
		this.configeDetail = config.xml;
		this.configVersion = config.version;
		db.logEvent(dbcon, deviceId, EventType.TERMINAL_DONWLOAD, "config [" + configId + "]");
		db.updateLastDownloadTime(dbcon, deviceId);
		return false;
	}
	@Override
	protected void processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// config.xml is inserted unescaped after the version, so it must already be XML that fits
		// inside the config element. For id 7 the result begins
		// "<config><config_id>7</config_id><config_ver>".
		String xml = "<?xml version=\"1.0\" ?><config><config_id>" + configId + "</config_id>" +
				"<config_ver>" + VersionUtils.toString(configVersion) + "</config_ver>" + configeDetail + "</config>";
		processXmlRequest(xml, "UTF-8");
	}

}
