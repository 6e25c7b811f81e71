/*
 * Tests VersionUtils, which turns 14-digit version text (yyyyMMddHHmmss, possibly comma-separated
 * parts) into dates and back, with date1970 for blank or absent parts. Another test drives
 * DbHandle directly: it reads the device row, then calls updateCurrentState with a DeviceState
 * built by loopTaskReported. The download type and total are cleared only when the reported loop
 * task versions match every assigned one.
 */
package com.eldabex.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;

import org.junit.Test;

public class VersionRulesTest extends AppTestSupport {

	@Test
	public void aVersionTextTurnsIntoADateAndBackPartByPart() {
		assertEquals("20260102030405", VersionUtils.toString(VersionUtils.toDate("20260102030405")));
		// Index 1 picks the second comma-separated part.
		assertEquals("20260102030406", VersionUtils.toString(VersionUtils.toDate("20260102030405,20260102030406", 1)));
		// An index past the last part gives date1970 rather than an error.
		assertEquals(VersionUtils.date1970, VersionUtils.toDate("20260102030405,20260102030406", 2));
		// Blank text gives date1970.
		assertEquals(VersionUtils.date1970, VersionUtils.toDate(" "));
	}

	@Test
	public void aTextThatIsNotAVersionIsRefused() {
		// Dashed datetime form, month 13 and a 13-digit text are each expected to throw
		// IllegalArgumentException.
		for (String text : new String[] {"2026-01-02 03:04:05", "20261302030405", "2026010203040"}) {
			try {
				VersionUtils.toDate(text);
				fail(text);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void theDownloadIsClearedOnlyWhenEveryAssignedPartIsReported() throws Exception {
		device(DEV, "ASSIGN_LOOPTASK_ID", 9101, "ASSIGN_LOOPTASK_VERSION", "2026-01-01 00:00:01",
				"ASSIGN_LOOPFILE_VERSION", "2026-01-01 00:00:02", "ASSIGN_LOOPPLAY_VERSION", "2026-01-01 00:00:03",
				"ASSIGN_LOOPSTRATEGY_VERSION", "2026-01-01 00:00:04", "DOWNLOAD_TYPE", 1, "DOWNLOAD_TOTAL", 100);
		DbHandle db = new DbHandle(CSTM);
		try (Connection dbcon = connect()) {
			// The fourth part, the strategy version, ends in 09 while 04 is assigned, so the
			// download stays at 1 100.
			db.updateCurrentState(dbcon, db.read(dbcon, DEV), loopTaskReported("20260101000001,20260101000002,20260101000003,20260101000009"));
			assertEquals("1 100", value("SELECT CONCAT_WS(' ', DOWNLOAD_TYPE, DOWNLOAD_TOTAL) FROM tb_terminal WHERE DEV_ID=?", DEV));

			// All four parts now match the assigned versions, and the type and total drop to 0 0.
			db.updateCurrentState(dbcon, db.read(dbcon, DEV), loopTaskReported("20260101000001,20260101000002,20260101000003,20260101000004"));
			assertEquals("0 0", value("SELECT CONCAT_WS(' ', DOWNLOAD_TYPE, DOWNLOAD_TOTAL) FROM tb_terminal WHERE DEV_ID=?", DEV));
		}
	}

	/**
	 * What ReportAlive makes of a device that runs loop task 9101 at these versions and nothing else.
	 */
	private static DeviceState loopTaskReported(String taskVersion) {
		DeviceState current = new DeviceState();
		current.appVersion = "";
		// Every version outside the loop task is set to date1970 and the app version to empty, so
		// only the loop task parts can match or differ.
		current.configVersion = current.subtitleVersion = VersionUtils.date1970;
		current.demandTaskVersion = current.demandFileVersion = current.demandPlayVersion = VersionUtils.date1970;
		current.pluginTaskVersion = current.pluginFileVersion = current.pluginPlayVersion = VersionUtils.date1970;
		current.loopTaskId = 9101;
		// Indices 0 to 3 split the comma-separated text into task, file, play and strategy
		// versions.
		current.loopTaskVersion = VersionUtils.toDate(taskVersion, 0);
		current.loopFileVersion = VersionUtils.toDate(taskVersion, 1);
		current.loopPlayVersion = VersionUtils.toDate(taskVersion, 2);
		current.loopStrategyVersion = VersionUtils.toDate(taskVersion, 3);
		return current;
	}
}
