/*
 * Builds an XML list of the device's sources. dataBaseProcess reads the device source record,
 * keeps its version (the 1970 date when missing) and its list, and logs the download.
 * processHttpRequest writes a sources element with one empty source element per entry, holding id,
 * type, origin and version. An unknown type or origin, or a null source version, throws
 * RuntimeException before processXmlRequest is called.
 */
package com.eldabex.download;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetSourceList extends RequestHandler {
	/**
	 * SimpleDateFormat is not thread-safe, so each request's handler has its own.
	 */
	private final SimpleDateFormat versionDateFormat =
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private Date sourceVersion = null;
	/**
	 * May be null or empty, which yields a sources element with no children.
	 */
	protected List<Source> sources = null;
	
	@Override
	protected boolean dataBaseProcess(Connection dbcon) throws Exception {
		DbHandle db = new DbHandle(customerId);
		DeviceSource ds = db.readSources(dbcon, deviceId);
		if(ds == null) {
			throw new IllegalStateException(
				new StringBuilder()
					.append("Read device[").append(deviceId).append("] device source list failed")
					.toString()
			);
		}
		sourceVersion = ds.version != null ? ds.version : VersionUtils.date1970;
		sources = ds.sources;
		db.logEvent(dbcon, deviceId, EventType.TERMINAL_DONWLOAD, new StringBuilder()
				.append("source list [").append(VersionUtils.toString(sourceVersion)).append("]").toString()
		);
		db.updateLastDownloadTime(dbcon, deviceId);
		return false;
	}

	@Override
	protected void processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		xml += new StringBuilder()
			.append("<sources version=\"").append(VersionUtils.toString(sourceVersion)).append("\">")
			.toString();
		if(sources != null && sources.size() > 0) {
			for(Source s : sources) {
				xml += new StringBuilder()
					.append("<source id=\"").append(s.sourceId).append("\" ")
					.append("type=\"").append(typeToString(s.sourceType)).append("\" ")
					.append("origin=\"").append(originToString(s.sourceOrigin)).append("\" ")
					.append("version=\"").append(versionToString(s.version)).append("\" ")
					.append("/>")
					.toString();
			}
		}
		xml += new StringBuilder().append("</sources>").toString();
		processXmlRequest(xml, "UTF-8");
	}
	
	/**
	 * Uses this instance's yyyy-MM-dd HH:mm:ss formatter. Unlike the list version, a null entry
	 * version fails rather than falling back to 1970.
	 */
	protected String versionToString(Date date) {
		if(date == null)
			throw new RuntimeException("invalid source version");
		return versionDateFormat.format(date);
	}
	
	/**
	 * Text and RSS are both reported as text; any other type fails the response.
	 */
	protected static String typeToString(int type) {
		if(SourceType.IMAGE == type)
			return "image";
		else if(SourceType.VIDEO == type)
			return "video";
		else if(SourceType.TEXT == type || SourceType.RSS == type)
			return "text";
		else
			throw new RuntimeException("invalid source type");
	}
	
	/**
	 * Only custom and system sources are valid, matching the origin codes the file handlers accept.
	 */
	protected static String originToString(int origin) {
		if(ContentType.CUSTOM_SOURCE == origin)
			return "custom";
		else if(ContentType.SYSTEM_SOURCE == origin)
			return "system";
		else
			throw new RuntimeException("invalid source orign");
	}
}
