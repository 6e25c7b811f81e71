/*
 * Serves an application binary to a device after the database accepts the requested version for
 * that device. It then logs the download and updates the device's last download time.
 */
package com.eldabex.download;

import com.eldabex.common.Storage;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetApp extends RequestHandler {
	@Parameter(name = "BIN_VER")
	private String appVersion = null;

	@Override
	protected boolean dataBaseProcess(Connection dbcon) throws Exception {
		DbHandle db = new DbHandle(customerId);
		// A missing or blank version fails with HttpException before any database check.
		if (appVersion == null)
			throw new HttpException("app version is null");
		appVersion = appVersion.trim();
		if (appVersion.length() == 0)
			throw new HttpException("app version is empty");
		if (!db.validApp(dbcon, deviceId, appVersion))
			throw new HttpException("Invalid app[" + appVersion + "]");
		
		db.logEvent(dbcon, deviceId, EventType.TERMINAL_DONWLOAD, "app[" + appVersion + "]");
		db.updateLastDownloadTime(dbcon, deviceId);
		return false;
	}
	@Override
	protected void processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		processFileRequest(Storage.getAppPath(appVersion));
	}
}
