/*
 * Reads the device's schedule record and returns it as XML. dataBaseProcess loads the reset,
 * capture, standby and demand fragments, turning nulls into empty strings and a missing version
 * into the 1970 date, then logs the download. processHttpRequest writes the fragments in that
 * fixed order inside a schedule element whose ver attribute is the version.
 */
package com.eldabex.download;

import java.sql.Connection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetSchedule extends RequestHandler {

	private Date scheduleVersion = null;

	private String resetSchedule = "";
	private String captureSchedule = "";
	private String standbySchedule = "";
	private String demandSchedule = "";

	@Override
	protected boolean dataBaseProcess(Connection dbcon) throws Exception {
		DbHandle db = new DbHandle(customerId);
		Schedule schedule = db.readSchedule(dbcon, deviceId);
		// A missing record raises IllegalStateException, not the HttpException used for bad
		// parameters.
		if(schedule == null ) {
			throw new IllegalStateException(
				new StringBuilder()
					.append("Read device[").append(deviceId).append("] schedule failed")
					.toString()
			);
		}

		resetSchedule = schedule.reset != null ? schedule.reset : "";
		captureSchedule = schedule.capture != null ? schedule.capture : "";
		standbySchedule = schedule.standby != null ? schedule.standby : "";
		demandSchedule = schedule.demand != null ? schedule.demand : "";
		scheduleVersion = schedule.version != null ? schedule.version : VersionUtils.date1970;
		db.logEvent(dbcon,deviceId, EventType.TERMINAL_DONWLOAD, new StringBuilder()
				.append("schedule [").append(VersionUtils.toString(scheduleVersion)).append("]").toString()
		);
		db.updateLastDownloadTime(dbcon, deviceId);
		return false;
	}

	@Override
	protected void processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		xml += new StringBuilder()
			.append("<schedule ver=\"").append(VersionUtils.toString(scheduleVersion)).append("\">")
			.toString();
		// The fragments are inserted as raw markup, not escaped text, so each one must already be
		// valid XML content.
		xml += new StringBuilder().append(resetSchedule)
				.append(captureSchedule)
				.append(standbySchedule)
				.append(demandSchedule)
				.toString();
		xml += new StringBuilder().append("</schedule>").toString();
		processXmlRequest(xml, "UTF-8");
	}
}
