/*
 * Stores a screen image uploaded by a device and records the upload as an event. dataBaseProcess
 * trims and checks the "file" parameter, then logs a terminal-upload event for the device. Both
 * writer methods first empty the device's screen directory of regular files, or create it, so only
 * the newest upload stays. processHttpRequest copies the raw request body to the file byte for
 * byte. _processHttpRequest instead decodes the body as an image and re-encodes it as JPEG.
 */
package com.eldabex.download;

import com.eldabex.common.Storage;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class UploadScreen extends RequestHandler {

	/**
	 * Starts as an empty string, which the check in dataBaseProcess treats the same as a missing
	 * parameter.
	 */
	@Parameter(name="file")
	private String fileName = "";
	
	protected boolean dataBaseProcess(Connection dbcon) throws Exception {
		// trimToNull maps blank text to null; for example "  shot.jpg " becomes "shot.jpg". The
		// trimmed value is stored back in the field, so later uses see it.
		if ((fileName = StringUtils.trimToNull(fileName)) == null) {
			throw new HttpException("Invalid request, parameter error!");
		}
		
		DbHandle db = new DbHandle(customerId);
		db.logEvent(dbcon
				, deviceId
				, EventType.TERMINAL_UPLOAD
				, new StringBuilder("upload screen [").append(fileName).append("]").toString());
		
		return false;
	}

	protected void _processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {	
		// read image from request body
		
		InputStream inputStream = null;
		BufferedImage screenImage = null;	
		try {
			inputStream = request.getInputStream();
			// The whole image is decoded into memory before the stream is closed.
			screenImage = ImageIO.read(inputStream);	
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ex) {
			}
		}	
		
		// save screen image to approptiate file
		FileOutputStream fileOutputStream = null;
		try {
			// find target dir for put screen file
			String dir = Storage.getDeviceScreenDirctory(deviceId);
			File dirFile = new File(dir);
			// Only regular files are deleted, so subdirectories survive. A failed delete is
			// ignored.
			if (dirFile.exists()) {
				// remove old files
				File[] childs = dirFile.listFiles();
				if (childs != null && childs.length > 0) {
					for (int i = 0; i < childs.length; i++) {
						if (childs[i].isFile()) {
							childs[i].delete();
						}
					}
				}
			} else {
				// mkdir target dir
				dirFile.mkdirs();
			}
			
			// keep only the last path component so the file stays inside dir
			File screenFile = new File(dir + new File(fileName).getName());		
			if (!screenFile.exists()) {
				screenFile.createNewFile();
			}
			
			fileOutputStream = new FileOutputStream(screenFile);
			JPEGEncodeParam p = JPEGCodec.getDefaultJPEGEncodeParam(screenImage);
			// A quality of 0.6 gives a smaller file than full quality at some cost in detail.
			// Passing false leaves baseline JPEG unforced.
			p.setQuality(0.6f, false);
			JPEGImageEncoder jpegEncoder = JPEGCodec.createJPEGEncoder(fileOutputStream, p);
			jpegEncoder.encode(screenImage);	
			
		} finally {
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException ex) {
			}
		}		
	}
	
	protected void processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {	
		InputStream inputStream = null;		
		FileOutputStream fileOutputStream = null;
		try {
			int contentLength = request.getContentLength();
			// A length of -1 (unknown) or 0 is rejected because the copy loop below is bounded by
			// this value.
			if (contentLength <= 0) {
				throw new HttpException("Invalid Content-Length: " + contentLength);
			}			
			inputStream = request.getInputStream();
			
			// find target dir for put screen file
			String dir = Storage.getDeviceScreenDirctory(deviceId);
			File dirFile = new File(dir);
			if (dirFile.exists()) {
				// remove old files
				File[] childs = dirFile.listFiles();
				if (childs != null && childs.length > 0) {
					for (int i = 0; i < childs.length; i++) {
						if (childs[i].isFile()) {
							childs[i].delete();
						}
					}
				}
			} else {
				// mkdir target dir
				dirFile.mkdirs();
			}
			
			// keep only the last path component so the file stays inside dir
			File screenFile = new File(dir + new File(fileName).getName());		
			if (!screenFile.exists()) {
				screenFile.createNewFile();
			}
			
			fileOutputStream = new FileOutputStream(screenFile);
			
			final int BUF_SIZE = 16384;
			byte[] buffer = new byte[BUF_SIZE];
			int totalReadLen = 0, readlen = 0;
			// The loop ends when the declared length is reached or read reports end of stream. For
			// a 40000-byte body, reads of 16384, 16384 and 7232 bring the total to 40000.
			while (totalReadLen < contentLength) {
				readlen = inputStream.read(buffer);
				if (readlen <= 0) {
					break;
				}
				fileOutputStream.write(buffer, 0, readlen);
				totalReadLen += readlen;
			}
			
			// A short body leaves a partial file on disk; the shortfall is only logged.
			if (totalReadLen < contentLength) {
				log(new StringBuilder("date len[").append(totalReadLen)
						.append("] less than Content-Length[").append(contentLength).append("]").toString());
			}		
		} finally {
			// Each stream is closed in its own try, so a failure closing the input still lets the
			// output close.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
				}
			}	
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException ex) {
				}
			}
		}		
	}	
}
