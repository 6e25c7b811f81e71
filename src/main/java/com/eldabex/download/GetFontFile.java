/*
 * Serves a font file located through a FontsManager class found by reflection. dataBaseProcess
 * resolves and stores fontPath, then logs the download and a fixed progress for the meta-font
 * type. processHttpRequest streams fontPath, so the two must run in that order.
 */
package com.eldabex.download;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetFontFile extends RequestHandler {
	@Parameter(name = "fontname", encoding = "UTF-8")
	private String fontName = "";
	private String fontPath = null;
	
	@Override
	protected boolean dataBaseProcess(Connection dbcon) throws Exception {
		// The name is trimmed in place; a null or blank name fails with HttpException.
		if (fontName == null || (fontName = fontName.trim()).length() <= 0)
			throw new HttpException("Invalid font name[" + (fontName ==  null? "null" : fontName) + "]");
		
		fontPath = getFontFilePath(fontName);
		// An empty result, including one from a non-String return, is reported as a missing font.
		if (fontPath == null || (fontPath = fontPath.trim()).length() <= 0)
			throw new HttpException("Cannot find font file[" + fontName + "]");
		
		DbHandle db = new DbHandle(customerId);		
		db.logEvent(dbcon, deviceId, EventType.TERMINAL_DONWLOAD, "font file[" + fontName + "]");
		// Fixed total and finished values, the same for every font request.
		int downloadTotalSize = 0x120000;
		int downloadFinished = 0xC0000;
		db.updateDownloadProgress(dbcon, deviceId, DownloadType.DOWNLOAD_METAFONT, downloadTotalSize, downloadFinished);
		
		return false;
	}

	@Override
	protected void processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		processFileRequest(fontPath);
	}
	
	/**
	 * Cached handle to the static FontsManager method. It lives on the instance, and
	 * DownloadFilter builds a new handler for each request, so the lookup repeats each time.
	 */
	protected Method getFontFilePath = null;
	private String getFontFilePath(final String fontName) throws Exception
	{
		try {
			if (getFontFilePath == null)
			{
				Class<?> clazzFontsManager = Class.forName("com.eldabex.struts.filter.FontsManager");
				getFontFilePath = clazzFontsManager.getMethod("getFontFilePath", String.class);
			}
			
			if (getFontFilePath == null)
				return "";
			
			Object returnObject = getFontFilePath.invoke(null, fontName);
			return returnObject != null && returnObject instanceof String? (String)returnObject : "";
			
		} catch (ClassNotFoundException e) {
			// Each reflection failure becomes an HttpException naming its exception type; for a
			// failing call, the target's class and message are kept.
			throw new HttpException("ClassNotFoundException");
		} catch (IllegalArgumentException e) {
			throw new HttpException("IllegalArgumentException");
		} catch (IllegalAccessException e) {
			throw new HttpException("IllegalAccessException");
		} catch (InvocationTargetException e) {
			Throwable thr = e.getTargetException();
			if (thr != null)
				throw new HttpException("InvocationTargetException[" + thr.getClass().getName() + "]: " + thr.getMessage());
			else
				throw new HttpException("InvocationTargetException[NULL]: ");
		} catch (SecurityException e) {
			throw new HttpException("SecurityException");
		} catch (NoSuchMethodException e) {
			throw new HttpException("NoSuchMethodException");
		}
	}

}
