/*
 * Serves one file from a task's meta-file directory after checking the task against the device. It
 * also confirms that the requested name cannot resolve outside that directory. dataBaseProcess
 * stores the resolved path in filePath, and processHttpRequest streams it.
 */
package com.eldabex.download;

import com.eldabex.common.Storage;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetMetaFile extends RequestHandler {
	@Parameter(name = "TASK_ID")
	private int taskId = 0;
	/**
	 * Appears only in an error message below.
	 */
	@Parameter(name = "PROGRAM_ID",must = false)
	private int programId = 0;
	@Parameter(name = "file")
	private String metaFile = "";
	protected String filePath = null;
	@Override
	protected boolean dataBaseProcess(Connection dbcon) throws Exception {
		if (taskId == 0)
			throw new HttpException("Invalid task id[" + taskId + "]");
		if (metaFile == null || (metaFile = metaFile.trim()).length() == 0)
			throw new HttpException("Meta file is null");
		DbHandle db = new DbHandle(customerId);
		if (!db.validTask(dbcon, deviceId, taskId))
			throw new HttpException("Metafile from invalid task[" + taskId + "]");
		String metaDirectory = new Storage(customerId).getMetaFileDirectory(taskId);
		this.filePath = metaDirectory + File.separatorChar + metaFile;
		if (filePath == null || (filePath = filePath.trim()).length() == 0)
			throw new HttpException("Meta file path is null, task=" + taskId + ";" +
					"program=" + programId + ";" +
					"metaFile=" + metaFile + ".");
		// Rejects names such as "../x" whose canonical path leaves the task's directory.
		if (!isInsideDirectory(metaDirectory, filePath))
			throw new HttpException("Invalid meta file[" + metaFile + "]");
		db.logEvent(dbcon, deviceId, EventType.TERMINAL_DONWLOAD, "meta file[" + taskId + "," + metaFile + "]");
		// Fixed total and finished values reported for every meta-file request.
		int downloadTotalSize = 0x220000;
		int downloadFinished = 0x1C0000;
		db.updateDownloadProgress(dbcon, deviceId, DownloadType.DOWNLOAD_METAFILE, downloadTotalSize, downloadFinished);
		return false;
	}
	@Override
	protected void processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		processFileRequest(this.filePath);
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. A trailing separator is
	 * added to the base so that a sibling such as "/data/meta2/f" does not match "/data/meta".
	 */
	private static boolean isInsideDirectory(String directory, String path) throws IOException {
		String base = new File(directory).getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		return new File(path).getCanonicalPath().startsWith(base);
	}

}
