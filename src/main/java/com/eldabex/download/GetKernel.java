/*
 * Serves a kernel file for a version the database accepts for the requesting device. It then logs
 * the download and updates the device's last download time.
 */
package com.eldabex.download;

import com.eldabex.common.Storage;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetKernel extends RequestHandler {
	@Parameter(name = "KERNEL_VER")
	private String kernelVersion = null;

	@Override
	protected boolean dataBaseProcess(Connection dbcon) throws Exception {
		DbHandle db = new DbHandle(customerId);
		// Missing or blank versions fail before the database check, and the trimmed value is kept
		// for building the path.
		if (kernelVersion == null)
			throw new HttpException("kernel version is null");
		kernelVersion = kernelVersion.trim();
		if (kernelVersion.length() == 0)
			throw new HttpException("kernel version is empty");
		if (!db.validKernel(dbcon, deviceId, kernelVersion))
			throw new HttpException("Invalid kernel[" + kernelVersion + "]");
		db.logEvent(dbcon, deviceId, EventType.TERMINAL_DONWLOAD, "kernel[" + kernelVersion + "]");
		db.updateLastDownloadTime(dbcon, deviceId);
		return false;
	}
	@Override
	protected void processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Relies on kernelVersion having been validated and trimmed by dataBaseProcess.
		processFileRequest(Storage.getKernelPath(kernelVersion));
	}
}
