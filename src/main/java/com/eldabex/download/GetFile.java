/*
 * Serves a file by numeric id. It chooses between a customer file, a combined file and a built-in
 * file by the id's range and by database checks.
 */
package com.eldabex.download;

import com.eldabex.common.Storage;

import java.io.File;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetFile extends RequestHandler {
	@Parameter(name = "file_id")
	private long fileId = 0;
	private boolean isCombinFile = false;
	
	@Override
	protected boolean dataBaseProcess(Connection dbcon) throws Exception {
		// Reset so the path choice depends only on the current id.
		this.isCombinFile = false;
		DbHandle db = new DbHandle(customerId);
		if (fileId <= 0)
			throw new HttpException("Invalid file[" + fileId + "]");
		// Only ids above Integer.MAX_VALUE are checked against the database: a regular file is
		// tried first, then a combined file. Ids from 1 to Integer.MAX_VALUE pass without a
		// lookup.
		if (fileId > Integer.MAX_VALUE && !db.validFile(dbcon, fileId)) {
			if (!db.validCombinFile(dbcon, fileId))
				throw new HttpException("Invalid file[" + fileId + "]");
			this.isCombinFile = true;
		}
		db.logEvent(dbcon, deviceId, EventType.TERMINAL_DONWLOAD, "file[" + fileId + "]");
		db.updateLastDownloadTime(dbcon, deviceId);
		return false;
	}

	@Override
	protected void processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (fileId > Integer.MAX_VALUE) {
			if (this.isCombinFile) {
				processFileRequest(new Storage(customerId).getCombinFilePath(fileId));
			}
			else {
				processFileRequest(new Storage(customerId).getFilePath(fileId));
			}
		}
		else if (fileId > 0) {
			// ids in the int range refer to built-in files
			processFileRequest(Storage.getWorkRootPath() + "buildin" + File.separatorChar + "files" + File.separatorChar + fileId);
		}
	}
}
