/*
 * Streams a task's task list file from customer storage. dataBaseProcess rejects a zero task id,
 * confirms with validTask that the task belongs to the device, logs the download and updates the
 * last download time.
 */
package com.eldabex.download;

import com.eldabex.common.Storage;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetTaskList extends RequestHandler {
	
	@Parameter(name="TASK_ID")
	private int taskId = 0;

	@Override
	protected boolean dataBaseProcess(Connection dbcon) throws Exception {
		if(taskId == 0) {
			throw new HttpException(
				new StringBuilder()
					.append("Invalid task id[").append(taskId).append("]")
					.toString()
			);
		}

		DbHandle db = new DbHandle(customerId);
		if(!db.validTask(dbcon, deviceId, taskId)) {
			throw new HttpException(
				new StringBuilder()
					.append("download invalid task[").append(taskId).append("]")
					.toString()
			);
		}
		db.logEvent(dbcon,deviceId, EventType.TERMINAL_DONWLOAD, new StringBuilder()
			.append("task list[").append(taskId).append("]").toString()
		);
		db.updateLastDownloadTime(dbcon, deviceId);
		return false;
	}

	@Override
	protected void processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		processFileRequest((new Storage(customerId)).getTaskListPath(taskId));
	}
}
