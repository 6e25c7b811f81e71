/*
 * Serves one text-to-speech file of a task. dataBaseProcess checks the task id and file name and
 * confirms with validTask that the task belongs to the device. It then builds the path under the
 * task's TTS directory, rejects paths that resolve outside it, logs the download and records
 * download progress. processHttpRequest streams filePath, so it needs dataBaseProcess to have
 * completed first.
 */
package com.eldabex.download;

import com.eldabex.common.Storage;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetTTSFile extends RequestHandler {
	
	@Parameter(name="TASK_ID")
	private int taskId = 0;
	
	@Parameter(name="PROGRAM_ID", must=false)
	private int programId = 0;
	
	@Parameter(name="file")
	private String ttsFile = "";
	
	protected String filePath = null;

	@Override
	protected boolean dataBaseProcess(Connection dbcon) throws Exception {
		if(taskId == 0) {
			throw new HttpException(
				new StringBuilder()
					.append("Invalid task id[").append(taskId).append("]")
					.toString()
			);
		}

		ttsFile = (ttsFile == null) ? null : ttsFile.trim();
		if(ttsFile == null || ttsFile.length() == 0)
			throw new HttpException("Meta file is null");

		DbHandle db = new DbHandle(customerId);
		if(!db.validTask(dbcon, deviceId, taskId)) {
			throw new HttpException(
				new StringBuilder()
					.append("Metafile from invalid task[").append(taskId).append("]")
					.toString()
			);
		}

		String ttsDir = new Storage(customerId).getTaskTTSDirectory(taskId);
		filePath = new StringBuilder()
			.append(ttsDir)
			.append(File.separatorChar)
			.append(ttsFile)
			.toString();
		filePath = (filePath == null) ? null : filePath.trim();
		if(filePath == null || filePath.length() == 0) {
			throw new HttpException(
				new StringBuilder()
					.append("TTS file path is null, ")
					.append("task=").append(taskId).append(", ")
					.append("ttsFile=").append(ttsFile).append(".")
					.toString()
			);
		}
		// Stops names such as "../../x" from reaching files outside this task's TTS directory.
		if(!isWithin(ttsDir, filePath)) {
			throw new HttpException(
				new StringBuilder()
					.append("Invalid TTS file, ")
					.append("task=").append(taskId).append(", ")
					.append("ttsFile=").append(ttsFile).append(".")
					.toString()
			);
		}

		db.logEvent(dbcon,deviceId, EventType.TERMINAL_DONWLOAD, new StringBuilder()
			.append("tts file[").append(taskId).append(",").append(ttsFile).append("]").toString()
		);
		// download content size(bytes) = 5248 KB
		int downloadTotalSize = 5248*1024;
		// download already size = 2792 KB
		int downloadFinished = 2792*1024;
		// Progress uses fixed sizes: 5248*1024 = 5373952 total bytes and 2792*1024 = 2859008
		// finished.
		db.updateDownloadProgress(
			dbcon, deviceId, DownloadType.DOWNLOAD_TTSFILE, downloadTotalSize, downloadFinished
		);
		return false;
	}

	@Override
	protected void processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		processFileRequest(filePath);
	}

	/**
	 * Canonical paths resolve ".." and links, and the added separator stops a base of "/tts/1"
	 * from matching "/tts/12/x".
	 */
	private static boolean isWithin(String baseDir, String path) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if(!base.endsWith(File.separator))
			base = base + File.separator;
		return target.startsWith(base);
	}

}
