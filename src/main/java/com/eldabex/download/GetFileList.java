/*
 * Serves a task's file list once the database accepts the task for the requesting device, and logs
 * the download.
 */
package com.eldabex.download;

import com.eldabex.common.Storage;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetFileList extends RequestHandler {
	@Parameter(name = "TASK_ID")
	private int taskId = 0;

	@Override
	protected boolean dataBaseProcess(Connection dbcon) throws Exception {
		// Zero, the field's initial value, is rejected before the database is touched.
		if (taskId == 0)
			throw new HttpException("Invalid task id[" + taskId + "]");
		DbHandle db = new DbHandle(customerId);
		if (!db.validTask(dbcon, deviceId, taskId))
			throw new HttpException("download invalid task[" + taskId + "]");
		db.logEvent(dbcon, deviceId, EventType.TERMINAL_DONWLOAD, "filelist[" + taskId + "]");
		db.updateLastDownloadTime(dbcon, deviceId);
		return false;
	}
	@Override
	protected void processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The path comes from the customer's Storage, keyed by the task id checked above.
		processFileRequest(new Storage(customerId).getFileListPath(taskId));
	}
}
