/*
 * Returns the device's subtitle as XML with the text hex-encoded. dataBaseProcess reads the
 * subtitle, defaulting the text to empty and the version to 1970, and logs the download.
 * processHttpRequest encodes the text's UTF-8 bytes as hex and puts the CRC32 of those same bytes
 * in the sum attribute.
 */
package com.eldabex.download;

import java.sql.Connection;
import java.util.Date;
import java.util.zip.CRC32;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetSubtitle extends RequestHandler {

	private Date subtitleVersion = null;

	private String subtitleText = "";

	@Override
	protected boolean dataBaseProcess(Connection dbcon) throws Exception {
		DbHandle db = new DbHandle(customerId);
		Subtitle subtitle = db.readSubtilte(dbcon, deviceId);
		if(subtitle == null ) {
			throw new IllegalStateException(
				new StringBuilder()
					.append("Read device[").append(deviceId).append("] subtitle failed")
					.toString()
			);
		}
		subtitleText = subtitle.text != null ? subtitle.text : "";
		subtitleVersion = subtitle.version != null ? subtitle.version : VersionUtils.date1970;
		db.logEvent(dbcon,deviceId, EventType.TERMINAL_DONWLOAD, new StringBuilder()
				.append("subtitle[").append(VersionUtils.toString(subtitleVersion)).append("]").toString()
		);
		db.updateLastDownloadTime(dbcon, deviceId);
		return false;
	}

	@Override
	protected void processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		long crcValue = 0;
		String encodingSubtitle = "";
		// Empty text leaves sum at 0 and the text element empty.
		if(subtitleText != null && subtitleText.length() > 0) {
			byte[] byteArray = subtitleText.getBytes("UTF-8");
			CRC32 crc32 = new CRC32();
			crc32.update(byteArray);
			// getValue returns the unsigned 32-bit checksum in a long, so sum is never negative.
			crcValue = crc32.getValue();

			StringBuilder builder = new StringBuilder();
			for(int i=0; i<byteArray.length; i++) {
				// Formatter prints a byte as its unsigned value, so "é" (UTF-8 bytes C3 A9)
				// becomes "C3A9" and "A" becomes "41".
				builder.append(String.format("%02X", byteArray[i]));
			}
			encodingSubtitle = builder.toString();
		}

		String xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>")
			.append("<texts ver=\"").append(VersionUtils.toString(subtitleVersion)).append("\">")
			.append("<text sum=\"").append(crcValue).append("\">").append(encodingSubtitle).append("</text>")
			.append("</texts>")
			.toString();

		processXmlRequest(xml, "UTF-8");
	}

}
