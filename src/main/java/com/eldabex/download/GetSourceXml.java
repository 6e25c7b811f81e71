/*
 * Serves the dynamic.xml file of one source. dataBaseProcess checks the source id, maps origin
 * "custom" or "system" to a ContentType code, logs the download and updates the last download
 * time. processHttpRequest builds base/dynamic/sourceId/dynamic.xml from either the customer
 * storage base or the work root and streams it.
 */
package com.eldabex.download;

import com.eldabex.common.Storage;

import java.io.File;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetSourceXml extends RequestHandler {

	@Parameter(name="source_id")
	private int sourceId = 0;

	@Parameter(name="origin")
	private String origin = "";

	/**
	 * Stays 0 until dataBaseProcess maps the origin; processHttpRequest throws RuntimeException
	 * for any other value.
	 */
	private int originType = 0;

	@Override
	protected boolean dataBaseProcess(Connection dbcon) throws Exception {

		DbHandle db = new DbHandle(customerId);

		if(sourceId == 0) {
			throw new HttpException(
					new StringBuilder()
						.append("Invalid source[").append(sourceId).append("]")
						.toString()
				);
		}

		if(origin == null) {
			throw new HttpException("Source origin null");
		}
		if(origin.equalsIgnoreCase("custom")) {
			originType = ContentType.CUSTOM_SOURCE;
		}
		else if(origin.equalsIgnoreCase("system")) {
			originType = ContentType.SYSTEM_SOURCE;
		}
		else {
			throw new HttpException(
				new StringBuilder()
					.append("Invalid source origin[").append(origin).append("]").toString()
			);
		}

		db.logEvent(dbcon,deviceId, EventType.TERMINAL_DONWLOAD, new StringBuilder()
				.append("text source[").append(sourceId).append("]")
				.toString()
			);
		db.updateLastDownloadTime(dbcon, deviceId);
		return false;
	}

	@Override
	protected void processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String filePath = "";

		if(ContentType.CUSTOM_SOURCE == originType) {
			// Only the numeric source id comes from the request here; the file name is the fixed
			// "dynamic.xml".
			filePath = new StringBuilder()
				.append((new Storage(customerId)).getCstmBase())
				.append("dynamic").append(File.separatorChar).append(sourceId)
				.append(File.separatorChar).append("dynamic.xml")
				.toString();
		}
		else if(ContentType.SYSTEM_SOURCE == originType) {
			filePath = new StringBuilder()
				.append(Storage.getWorkRootPath())
				.append("dynamic").append(File.separatorChar).append(sourceId)
				.append(File.separatorChar).append("dynamic.xml")
				.toString();
		}
		else
			throw new RuntimeException("invalid source orign");

		processFileRequest(filePath);
	}
}
