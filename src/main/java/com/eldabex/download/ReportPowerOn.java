/*
 * Validates a device's power-on report and records it as a TERMINAL_POWERON event. The event text
 * lists the on and off times, the alive interval and the last patrol time.
 */
package com.eldabex.download;

import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportPowerOn extends RequestHandler {
	/**
	 * SimpleDateFormat is not thread-safe, so each request's handler has its own.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	@Parameter(name="alive")
	private int aliveInterval = 0;
	@Parameter(name="poweron")
	private String powerOn = "00:00";
	@Parameter(name="poweroff")
	private String powerOff = "00:00";
	@Parameter(name="patrol", must=false)
	private String lastPatrol = null;

	@Override
	protected boolean dataBaseProcess(Connection dbcon) throws Exception {
		if (aliveInterval <= 0) throw new HttpException("Invalid alive interval[" + aliveInterval + "]!");
		// Each part needs one or two digits with no range check. So "8:30" and "99:99" pass, while
		// "8:30:00" fails.
		if (!(powerOn.matches("^\\d{1,2}:\\d{1,2}$") && powerOff.matches("^\\d{1,2}:\\d{1,2}$"))) {
			throw new HttpException("invalid power on/off string");
		}
		
		Date timePatrol = null;
		if (lastPatrol != null && lastPatrol.length()>0) {
			try {
				// An unparseable patrol string is swallowed, leaving timePatrol null for the log
				// text.
				timePatrol = timeFormat.parse(lastPatrol);
			}
			catch (ParseException e) {
			}
		}
		// The event is logged only after all checks pass, so rejected reports leave no record.
		new DbHandle(customerId).logEvent(dbcon, deviceId, EventType.TERMINAL_POWERON, "poweron[" + powerOn + "] poweroff[" + powerOff
				+ "] alive[" + aliveInterval + "] patrol[" + DbHandle.toText(timePatrol) + "]");
		
		return true;
	}
	

	@Override
	protected void processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
	}
}
