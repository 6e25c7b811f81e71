/*
 * Records a device error report. The type parameter must be "time" or "play", case-insensitive
 * after trimming. A play report logs text holding the file id and time. A play report whose file
 * id is 0 and whose raw file_id text is "0x00000001" or "0x00000000" instead sets the device's
 * alive interval to 1 or 0 and logs nothing. The HTTP step writes no reply body.
 */
package com.eldabex.download;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 设备异常上报
 */
public class ReportException extends RequestHandler {

	@Parameter(name="type")
	private String stringType = null;
	@Parameter(name="file_id", must=false)
	private long fileId = 0;
	@Parameter(name="time", must=false)
	private String stringTime = null;
	

	@Override
	protected boolean dataBaseProcess(Connection dbcon) throws Exception {
		int exceptionType = 0;
		String ext_string = "";
		// -1 means log an exception. 0 or 1 means update the alive interval instead.
		int aliveInterval = -1;
		if (stringType == null) throw new HttpException("Invalid exception type is null");
		stringType = stringType.trim();
		if (stringType.length() == 0)throw new HttpException("Invalid exception type is empty");
		
		if(stringType.equalsIgnoreCase("time")){
			exceptionType = ExceptionType.TIME_EXCEPTION;	// 时间异常
		}
		else if (stringType.equalsIgnoreCase("play")) {
			exceptionType = ExceptionType.PLAY_EXCEPTION;	// 播放异常
			// Built before the file id check, so the text goes unused when the interval branch is
			// taken below.
			ext_string = new StringBuilder("file[").append(fileId).append("] at ").append(stringTime != null ? stringTime : "NULL").toString();
			if(fileId == 0) {
				// The raw text is re-read because these hex forms are matched as strings, not
				// through the numeric field.
				String value = getParameter(request, "file_id");
				if (value != null && "0x00000001".equalsIgnoreCase(value)) {
					aliveInterval = 1;	//修改自动轮询间隔
				}
				else if (value != null && "0x00000000".equalsIgnoreCase(value)) {
					aliveInterval = 0;	//恢复自动轮询间隔为普通间隔
				}
			}
		}
		else {
			throw new HttpException("Invalid exception type["+stringType+"]");
		}
		
		// Only one of the two writes happens per request, chosen by aliveInterval.
		DbHandle db = new DbHandle(customerId);
		if (aliveInterval >= 0) {
			db.updateAliveInterval(dbcon, deviceId, aliveInterval);
		}
		else {
			db.logException(dbcon, deviceId, exceptionType, ext_string);
		}
		return true;
	}
	

	@Override
	protected void processHttpRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
	}
		
}
