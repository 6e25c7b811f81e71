/*
 * Checks a terminal's request for one meta font glyph file, resolves it under the font's storage
 * directory, records the download, and then streams the file. dataBaseProcess validates the task
 * id, font name and character code, builds charPath and confirms that it stays inside the font
 * directory. processHttpRequest only sends charPath, so it needs dataBaseProcess to have run first
 * and succeeded.
 */
package com.eldabex.download;

import com.eldabex.common.Storage;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetMetaFont extends RequestHandler {
	
	/**
	 * A zero task id is rejected, so the default of 0 acts as "missing".
	 */
	@Parameter(name="TASK_ID")
	private int taskId = 0;
	
	@Parameter(name="PROGRAM_ID", must=false)
	private int programId = 0;
	
	@Parameter(name="fontname", encoding="UTF-8")
	private String fontName = "";
	
	@Parameter(name="char")
	private String fontChar = "";
	
	protected String charPath = null;
	
	@Override
	protected boolean dataBaseProcess(Connection dbcon) throws Exception {
		if(taskId == 0) {
			throw new HttpException(
				new StringBuilder()
					.append("Invalid task id[").append(taskId).append("]")
					.toString()
			);
		}

		fontName = (fontName == null) ? null : fontName.trim();
		if(fontName == null || fontName.length() == 0) {
			throw new HttpException("font name is null");
		}

		fontChar = (fontChar == null) ? null : fontChar.trim();
		if(fontChar == null || fontChar.length() == 0) {
			throw new HttpException("font char is null");
		}
		// Length is checked before the prefix is added, so "0x1" is rejected, while "00A1" passes
		// and becomes "0x00A1".
		if(fontChar.length() < 4) {
			throw new HttpException(
				new StringBuilder().append("invalid font char").append(fontChar).toString()
			);
		}
		if(!fontChar.startsWith("0x") && !fontChar.startsWith("0X")) {
			fontChar = new StringBuilder().append("0x").append(fontChar).toString();
		}

		String fontDir = Storage.getMetaFontDirectory(fontName);
		// The glyph file is named by the prefixed code, e.g. the font directory, a separator, then
		// "0x00A1".
		charPath = new StringBuilder()
			.append(fontDir)
			.append(File.separatorChar)
			.append(fontChar)
			.toString();
		charPath = (charPath == null) ? null : charPath.trim();
		if(charPath == null || charPath.length() == 0) {
			throw new HttpException(
				new StringBuilder()
					.append("Font char path is null, ").append("task=").append(taskId).append(";")
					.append("program=").append(programId).append(";")
					.append("fontName=").append(fontName).append(";")
					.append("char=").append(fontName).append(".")
					.toString()
			);
		}
		// Refuses codes containing ".." or separators that would resolve to a file outside the
		// font directory.
		if(!isWithin(fontDir, charPath)) {
			throw new HttpException(
				new StringBuilder().append("invalid font char").append(fontChar).toString()
			);
		}

		DbHandle db = new DbHandle(customerId);
		db.logEvent(dbcon,deviceId, EventType.TERMINAL_DONWLOAD, new StringBuilder()
			.append("meta font[").append(fontName).append(",").append(fontChar).append("]").toString()
		);
		// download content size(bytes) = 1152KB
		int downloadTotalSize = 1152*1024;
		// download already size = 768KB
		int downloadFinished = 768*1024;
		// Progress is reported with fixed sizes: 1152*1024 = 1179648 total bytes and 768*1024 =
		// 786432 finished, which is two thirds.
		db.updateDownloadProgress(
			dbcon, deviceId, DownloadType.DOWNLOAD_METAFONT, downloadTotalSize, downloadFinished
		);
		return false;
	}

	@Override
	protected void processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// charPath is still null unless dataBaseProcess completed.
		processFileRequest(charPath);
	}

	/**
	 * Canonical paths resolve "..", "." and symbolic links before the comparison. The separator
	 * added to the base stops "/fonts/a" from accepting "/fonts/ab/x". IOException from
	 * canonicalization propagates.
	 */
	private static boolean isWithin(String baseDir, String path) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if(!base.endsWith(File.separator))
			base = base + File.separator;
		return target.startsWith(base);
	}

}
