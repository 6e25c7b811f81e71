/*
 * Handles a device's hourly play-log upload. dataBaseProcess records an upload event and reads the
 * request body as XML. It parses the root's time attribute to the hour and collects play entries
 * and key-press entries. It stores the play entries plus one summed key-press count for that hour.
 * No body is written, and execute ignores the boolean result, so an unreadable body or bad time
 * still ends as success and is recorded only in the log.
 */
package com.eldabex.download;

import com.eldabex.common.utils.DomUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UploadPlayLog
        extends RequestHandler {
    /**
     * Hour-granular pattern: the time attribute must begin with year, month, day and hour, and any
     * text after that is not read.
     */
    private final SimpleDateFormat hourFormat = new SimpleDateFormat("yyyy-MM-dd HH");

    protected boolean dataBaseProcess(Connection dbcon)
            throws Exception {
        DbHandle db = new DbHandle(this.customerId);
        // The event is recorded before the body is read, so even an upload that later fails to
        // parse leaves a record.
        db.logEvent(dbcon, this.deviceId, EventType.TERMINAL_UPLOAD, "upload playlog");

        Element rootElement = null;
        InputStream inputStream = null;
        try {
            inputStream = request.getInputStream();
            Document doc = DomUtils.load(inputStream);
            if (doc != null) {
                rootElement = doc.getDocumentElement();
            }
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ex) {
            }
        }

        // When no document element was obtained the work ends without storing anything.
        if (rootElement == null) {
            return false;
        }

        String hourSting = DomUtils.getAttributeString(rootElement, "time");
        Date hourRange = null;

        try {
            // A missing or malformed time is logged and nothing is stored.
            hourRange = hourFormat.parse(hourSting);
        } catch (ParseException e) {
            log(new StringBuilder().append("invalid hour string[").append(hourSting).append("] in play log").toString());

            return false;
        }

        List<PlayLog> playLogList = parsePlayLog(rootElement, hourRange);
        List<KeyLog> keyLogList = parseKeyLog(rootElement, hourRange);

        if ((playLogList != null) && (playLogList.size() > 0)) {
            db.insertPlayLog(dbcon, this.deviceId, playLogList);
        }

        if ((keyLogList == null) || (keyLogList.size() <= 0)) {
            return true;
        }

        // Key codes are dropped at this point, and only the hour's total is stored: counters 3 and
        // 5 on two keys store 8.
        int count = 0;
        for (KeyLog keyLog : keyLogList) {
            count += (keyLog.keyCount > 0) ? keyLog.keyCount : 0;
        }

        if (count > 0) {
            db.insertKeyLog(dbcon, this.deviceId, hourRange, count);
        }

        return true;
    }

    /**
     * Writes no body; the device gets only the status and the success header.
     */
    protected void processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    /**
     * Collects idle/file entries as AUTO_PLAY and click/file entries as DEMAND_PLAY, all tagged
     * with the same hour. An entry is kept only with a nonzero id and positive show_times and
     * counter, so a missing attribute, read as 0, drops it. An exception on one element skips just
     * that element.
     */
    public List<PlayLog> parsePlayLog(Element rootElement, Date hourRange) {
        NodeList nodeList = null;
        int length = 0;
        int index = 0;
        List<PlayLog> playLogList = new ArrayList<>();

        nodeList = DomUtils.selectNodes(rootElement, "idle/file");
        length = nodeList != null ? nodeList.getLength() : 0;
        for (index = 0; index < length; ++index) {
            Element elem = (Element) nodeList.item(index);
            try {
                long fileId = DomUtils.getAttributeLong(elem, "id", 0L);
                int time = DomUtils.getAttributeInt(elem, "show_times", 0);
                int count = DomUtils.getAttributeInt(elem, "counter", 0);
                if ((fileId != 0L) && (time > 0) && (count > 0)) {
                    PlayLog playLog = new PlayLog();
                    playLog.setHourRange(hourRange);
                    playLog.setFileId(fileId);
                    playLog.setPlayMode(PlayLog.AUTO_PLAY);
                    playLog.setPlayCount(count);
                    playLog.setPlayTime(time);
                    playLogList.add(playLog);
                }
            } catch (Exception ex) {
            }
        }
        nodeList = DomUtils.selectNodes(rootElement, "click/file");
        length = nodeList != null ? nodeList.getLength() : 0;
        for (index = 0; index < length; ++index) {
            Element elem = (Element) nodeList.item(index);
            try {
                long fileId = DomUtils.getAttributeLong(elem, "id", 0L);
                int time = DomUtils.getAttributeInt(elem, "show_times", 0);
                int count = DomUtils.getAttributeInt(elem, "counter", 0);
                if ((fileId != 0L) && (time > 0) && (count > 0)) {
                    PlayLog playLog = new PlayLog();
                    playLog.setHourRange(hourRange);
                    playLog.setFileId(fileId);
                    playLog.setPlayMode(PlayLog.DEMAND_PLAY);
                    playLog.setPlayCount(count);
                    playLog.setPlayTime(time);
                    playLogList.add(playLog);
                }
            } catch (Exception ex) {
            }
        }
        return playLogList;
    }

    /**
     * Keeps press/key entries with a positive counter, and a missing code is stored as 0; counters
     * 3, 0 and 5 yield two entries.
     */
    public List<KeyLog> parseKeyLog(Element rootElement, Date hourRange) {
        NodeList nodeList = null;
        int length = 0;
        int index = 0;
        List<KeyLog> keyLogList = new ArrayList<>();

        nodeList = DomUtils.selectNodes(rootElement, "press/key");
        length = nodeList != null ? nodeList.getLength() : 0;
        for (index = 0; index < length; ++index) {
            Element elem = (Element) nodeList.item(index);
            try {
                int keycode = DomUtils.getAttributeInt(elem, "code", 0);
                int count = DomUtils.getAttributeInt(elem, "counter", 0);
                if (count > 0) {
                    KeyLog keyLog = new KeyLog();
                    keyLog.setHourRange(hourRange);
                    keyLog.setKeyCount(count);
                    keyLog.setKeyCode(keycode);
                    keyLogList.add(keyLog);
                }
            } catch (Exception ex) {
            }
        }

        return keyLogList;
    }
}
