/*
 * Serves one named file of a dynamic source. dataBaseProcess checks the source id, maps origin
 * "custom" or "system" (any letter case) to a ContentType code, trims the file name and logs the
 * download. processHttpRequest builds base/dynamic/sourceId/file, using the customer storage base
 * for custom sources and the work root for system ones. It checks that the path stays in the
 * source directory and streams it.
 */
package com.eldabex.download;

import com.eldabex.common.Storage;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetSourceFile extends RequestHandler {

	@Parameter(name="source_id")
	private int sourceId = 0;

	@Parameter(name="origin")
	private String origin = "";

	@Parameter(name="file")
	private String fileName = "";

	/**
	 * Set only by dataBaseProcess; if it stays 0, processHttpRequest throws RuntimeException.
	 */
	private int originType = 0;

	@Override
	protected boolean dataBaseProcess(Connection dbcon) throws Exception {

		DbHandle db = new DbHandle(customerId);

		if(sourceId == 0) {
			throw new HttpException(
					new StringBuilder()
						.append("Invalid source[").append(sourceId).append("] file")
						.toString()
				);
		}
		// origin is not trimmed, so " custom" with a leading space is rejected.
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

		fileName = (fileName == null) ? "" : fileName.trim();
		if(fileName.length() == 0) {
			throw new HttpException(
				new StringBuilder().append("Invalid source file[").append(fileName).append("]").toString()
			);
		}

		db.logEvent(dbcon,deviceId, EventType.TERMINAL_DONWLOAD, new StringBuilder()
				.append("source file [").append(sourceId).append(":").append(fileName).append("]")
				.toString()
			);
		db.updateLastDownloadTime(dbcon, deviceId);
		return false;
	}

	@Override
	protected void processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String filePath = "";
		String sourceDir = "";

		if(ContentType.CUSTOM_SOURCE == originType) {
			// The base is joined straight to "dynamic", so getCstmBase must end with a separator
			// to give base/dynamic/id.
			sourceDir = new StringBuilder()
				.append((new Storage(customerId)).getCstmBase())
				.append("dynamic").append(File.separatorChar).append(sourceId)
				.toString();
			filePath = new StringBuilder()
				.append(sourceDir)
				.append(File.separatorChar).append(fileName)
				.toString();
		}
		else if(ContentType.SYSTEM_SOURCE == originType) {
			sourceDir = new StringBuilder()
				.append(Storage.getWorkRootPath())
				.append("dynamic").append(File.separatorChar).append(sourceId)
				.toString();
			filePath = new StringBuilder()
				.append(sourceDir)
				.append(File.separatorChar).append(fileName)
				.toString();
		}
		else
			throw new RuntimeException("invalid source orign");

		// Names such as "../7/x" that resolve outside dynamic/sourceId are refused before any file
		// is opened.
		if(!isWithin(sourceDir, filePath)) {
			throw new HttpException(
				new StringBuilder().append("Invalid source file[").append(fileName).append("]").toString()
			);
		}
		
		processFileRequest(filePath);
	}

	/**
	 * Compares canonical paths, with a separator appended to the base, so a sibling directory
	 * whose name starts with the same text does not count as inside.
	 */
	private static boolean isWithin(String baseDir, String path) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if(!base.endsWith(File.separator))
			base = base + File.separator;
		return target.startsWith(base);
	}
}
