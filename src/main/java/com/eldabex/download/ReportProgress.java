/*
 * Maps a reported download type name to a DownloadType code, then stores the total and finished
 * sizes for the device through DbHandle. The HTTP step writes no reply body.
 */
package com.eldabex.download;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportProgress extends RequestHandler {
	
	@Parameter(name = "type")
	private String stringType = null;
	
	@Parameter(name = "total")
	private long downloadTotalSize = 0;
	
	@Parameter(name = "finished")
	private long downloadFinished = 0;

	@Override
	protected boolean dataBaseProcess(Connection dbcon) throws Exception {
		int downloadType = 0;
		
		if (stringType == null)
			throw new HttpException("Invalid download type is null");
		
		// Trimming before the length check rejects a type that is only whitespace.
		stringType = stringType.trim();
		if (stringType.length() == 0)
			throw new HttpException("Invalid download type is empty");
		
		// The type is case-insensitive and maps CONTENTS, APP and KERNEL to their download types;
		// anything else is rejected.
		if (stringType.equalsIgnoreCase("CONTENTS")) {
			downloadType = DownloadType.DOWNLOAD_CONTENTS;
			
		} else if (stringType.equalsIgnoreCase("APP")) {
			downloadType = DownloadType.DOWNLOAD_APP;
			
		} else if (stringType.equalsIgnoreCase("KERNEL")) {
			downloadType = DownloadType.DOWNLOAD_KERNEL;
			
		} else {
			throw new HttpException("Invalid download type[" + stringType + "]");
		}


		DbHandle db = new DbHandle(customerId);
		// The total and finished sizes are passed on with no range or ordering check. For example,
		// finished larger than total is stored as given.
		db.updateDownloadProgress(dbcon, deviceId, downloadType, downloadTotalSize, downloadFinished);
		// Returns false, as ReportHardware does, while the other handlers shown return true.
		return false;
	}

	@Override
	protected void processHttpRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
	}

}
