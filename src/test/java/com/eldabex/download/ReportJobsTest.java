/*
 * Tests the calls a device makes to report its state: keep-alive, exceptions, download progress,
 * power-on, play logs and screenshots. Each test seeds a device through the support class and
 * sends the request over HTTP. It checks the answer, then the rows left in tb_terminal,
 * tb_exception, tb_terminal_event, tb_playlog and tb_keylog, or the files under workRoot. The
 * keep-alive test shows the full answer: assigned ids and versions, the 14-digit version texts,
 * the clock time and the weather. The power-on test also runs two devices' requests through a
 * concurrency helper to show that neither picks up the other's patrol time.
 */
package com.eldabex.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

public class ReportJobsTest extends AppTestSupport {
	/**
	 * Query tail for a device that runs nothing: every id is 0 and every version is empty.
	 */
	static final String NOTHING_ASSIGNED = "&KERNEL_VER=&BIN_VER=&CONFIG_ID=0&CONFIG_VER=&TASK_ID=0&TASK_VER="
			+ "&DEMAND_TASK_ID=0&DEMAND_TASK_VER=&PLUGIN_TASK_ID=0&PLUGIN_TASK_VER=";

	@Test
	public void reportAliveSavesTheReportedStateAndAnswersWhatIsAssignedWithTheWeather() throws Exception {
		// Each assigned version is one second apart from the next, so any field answered or stored
		// in the wrong place breaks the assertion.
		device(DEV, "ASSIGN_LOOPTASK_ID", 9101, "ASSIGN_LOOPTASK_NAME", "大厅", "ASSIGN_LOOPTASK_VERSION", "2026-01-01 00:00:01",
				"ASSIGN_LOOPFILE_VERSION", "2026-01-01 00:00:02", "ASSIGN_LOOPPLAY_VERSION", "2026-01-01 00:00:03",
				"ASSIGN_LOOPSTRATEGY_VERSION", "2026-01-01 00:00:04", "ASSIGN_PLUGINTASK_ID", 9103,
				"ASSIGN_PLUGINTASK_VERSION", "2026-01-01 00:00:05", "ASSIGN_PLUGINFILE_VERSION", "2026-01-01 00:00:06",
				"ASSIGN_PLUGINPLAY_VERSION", "2026-01-01 00:00:07", "ASSIGN_APP", "3.1", "ASSIGN_KERNEL", "k7", "CONFIG_ID", 9301,
				"SUBTITLE_VERSION", "2026-01-01 00:00:08", "ASSIGN_SOURCE_VERSION", "2026-01-01 00:00:09",
				"SCHEDULE_VERSION", "2026-01-01 00:00:10", "CITY_ID", CITY, "DOWNLOAD_TYPE", 1, "DOWNLOAD_TOTAL", 100);
		// The config row's version is the one the answer must echo as config_ver.
		sql("INSERT INTO tb_config(CSTM_ID, CONFIG_ID, CONFIG_XML, VERSION) VALUES(?, 9301, '', '2026-01-01 00:00:11')", CSTM);
		LocalDate today = LocalDate.now();
		// Four days of weather are stored, from today to three days ahead. Type is the day index,
		// the high is 20 plus the day and the low is 10 plus the day.
		for (int day = 0; day < 4; day++)
			sql("INSERT INTO tb_weather(CITY_ID, WEATHER_DATE, WEATHER_TYPE, WEATHER_TEXT, HIGH, LOW) VALUES(?, ?, ?, '晴', ?, ?)",
					CITY, today.plusDays(day).toString(), day, 20 + day, 10 + day);

		// TASK_VER carries four comma-separated parts: task, file list, program and strategy.
		// PLUGIN_TASK_VER carries three.
		Response response = get("/ReportAlive?DEV_ID=" + DEV + "&KERNEL_VER=k7&BIN_VER=3.1&CONFIG_ID=9301&CONFIG_VER=20260101000011"
				+ "&TASK_ID=9101&TASK_VER=20260101000001,20260101000002,20260101000003,20260101000004"
				+ "&DEMAND_TASK_ID=0&DEMAND_TASK_VER=&PLUGIN_TASK_ID=9103&PLUGIN_TASK_VER=20260101000005,20260101000006,20260101000007");
		assertEquals(200, response.status);
		String weather = "";
		// Only three days are expected, so the fourth stored day checks that the answer stops
		// after today plus two.
		for (int day = 0; day < 3; day++)
			weather += "<weather><date>" + today.plusDays(day).format(DateTimeFormatter.BASIC_ISO_DATE) + "</date><type>" + day
					+ "</type><text>晴</text><low>" + (10 + day) + "</low><high>" + (20 + day) + "</high></weather>";
		// The answer is GB2312 text, and the datetimes appear as 14 digits with separators
		// dropped. The unassigned demand task answers id 0 with the 1970 version in all three
		// version fields.
		assertEquals("<?xml version=\"1.0\" encoding=\"GB2312\"?><config><error>0</error><cstm_id>" + CSTM + "</cstm_id>"
				+ "<task_id>9101</task_id><task_name>大厅</task_name><task_ver>20260101000001</task_ver>"
				+ "<filelist_ver>20260101000002</filelist_ver><program_ver>20260101000003</program_ver>"
				+ "<plugin_task_id>9103</plugin_task_id><plugin_task_ver>20260101000005</plugin_task_ver>"
				+ "<plugin_filelist_ver>20260101000006</plugin_filelist_ver><plugin_program_ver>20260101000007</plugin_program_ver>"
				+ "<demand_task_id>0</demand_task_id><demand_task_ver>19700101000000</demand_task_ver>"
				+ "<demand_filelist_ver>19700101000000</demand_filelist_ver><demand_program_ver>19700101000000</demand_program_ver>"
				+ "<strategy_ver>20260101000004</strategy_ver><bin_ver>3.1</bin_ver><kernel_ver>k7</kernel_ver>"
				+ "<config_id>9301</config_id><config_ver>20260101000011</config_ver><subtitle>20260101000008</subtitle>"
				+ "<source>20260101000009</source><schedule>20260101000010</schedule><time>0</time>" + weather + "</config>",
				new String(response.body, "GB2312").replaceAll("<time>\\d+</time>", "<time>0</time>"));

		// The stored strategy version comes from the fourth TASK_VER part. The seeded download
		// type 1 and total 100 read back as 0 0 because every reported part matches what is
		// assigned.
		assertEquals("9101 2026-01-01 00:00:04 9103 2026-01-01 00:00:06 3.1 k7 2026-01-01 00:00:11 0 0", value(
				"SELECT CONCAT_WS(' ', CUR_LOOPTASK_ID, CUR_LOOPSTRATEGY_VERSION, CUR_PLUGINTASK_ID, CUR_PLUGINFILE_VERSION,"
				+ " CUR_APP, CUR_KERNEL, CUR_CONFIG_VERSION, DOWNLOAD_TYPE, DOWNLOAD_TOTAL) FROM tb_terminal WHERE DEV_ID=?", DEV));
	}

	@Test
	public void reportAliveAnswersADeviceWithNothingAssigned() throws Exception {
		device(DEV);

		Response response = get("/ReportAlive?DEV_ID=" + DEV + NOTHING_ASSIGNED);
		assertEquals(200, response.status);
		String answer = new String(response.body, "GB2312");
		// With no task assigned, the name is answered as the text "null" and the version as the
		// 1970 one.
		assertTrue(answer, answer.contains("<task_id>0</task_id><task_name>null</task_name><task_ver>19700101000000</task_ver>"));
		assertTrue(answer, answer.contains("<bin_ver></bin_ver><kernel_ver></kernel_ver><config_id>0</config_id>"));
		// The device has no CITY_ID, so no weather follows the time element.
		assertTrue(answer, answer.endsWith("</time></config>"));
		// A version in dashed datetime form instead of 14 digits is refused with 400.
		assertEquals(400, get("/ReportAlive?DEV_ID=" + DEV + NOTHING_ASSIGNED.replace("&TASK_VER=", "&TASK_VER=2026-01-01")).status);
	}

	@Test
	public void reportExceptionLogsTimeAndPlayExceptionsOrSetsTheAliveInterval() throws Exception {
		device(DEV);

		// A time exception stores exception 2 with an empty text, which gives the "2:" entry
		// below.
		assertEquals(200, get("/ReportException?DEV_ID=" + DEV + "&type=time").status);
		// A play exception stores exception 3 with the text "file[id] at time".
		assertEquals(200, get("/ReportException?DEV_ID=" + DEV + "&type=play&file_id=123&time=10:00").status);
		// This call answers 200, yet the later check finds only two tb_exception rows, so it adds
		// none.
		assertEquals(200, get("/ReportException?DEV_ID=" + DEV + "&type=play&file_id=0x00000001").status);
		// An unknown type is refused with 400.
		assertEquals(400, get("/ReportException?DEV_ID=" + DEV + "&type=power").status);

		assertEquals("2:;3:file[123] at 10:00", value("SELECT GROUP_CONCAT(EXCEPTION, ':', EXT_STRING ORDER BY EXCEPTION SEPARATOR ';')"
				+ " FROM tb_exception WHERE DEV_ID=?", DEV));
		// ALIVE_INTERVAL reads back as 1 after these calls.
		assertEquals("1", value("SELECT ALIVE_INTERVAL FROM tb_terminal WHERE DEV_ID=?", DEV));
	}

	@Test
	public void reportProgressSetsTheDownloadProgress() throws Exception {
		device(DEV);

		// Type app is stored as DOWNLOAD_TYPE 2, next to the given total and finished counts.
		assertEquals(200, get("/ReportProgress?DEV_ID=" + DEV + "&type=app&total=1000&finished=250").status);
		assertEquals("2 1000 250", value("SELECT CONCAT_WS(' ', DOWNLOAD_TYPE, DOWNLOAD_TOTAL, DOWNLOAD_FINISHED)"
				+ " FROM tb_terminal WHERE DEV_ID=?", DEV));
		// An unknown progress type is refused with 400.
		assertEquals(400, get("/ReportProgress?DEV_ID=" + DEV + "&type=font&total=1&finished=1").status);
	}

	@Test
	public void reportPowerOnRecordsThePowerOnEvent() throws Exception {
		device(DEV);

		assertEquals(200, get("/ReportPowerOn?DEV_ID=" + DEV + "&alive=60&poweron=8:00&poweroff=22:30").status);
		// Spaces in the patrol time are sent as %20. Without a patrol value, the event text holds
		// patrol[NULL].
		assertEquals(200, get("/ReportPowerOn?DEV_ID=" + DEV + "&alive=60&poweron=8:00&poweroff=22:30&patrol=2026-12-12%2010:00:00").status);
		// A power-on time that is not in h:mm form is refused with 400.
		assertEquals(400, get("/ReportPowerOn?DEV_ID=" + DEV + "&alive=60&poweron=8h&poweroff=22:30").status);

		// The texts are sorted, so the row whose patrol starts with a digit comes before
		// patrol[NULL].
		assertEquals("poweron[8:00] poweroff[22:30] alive[60] patrol[2026-12-12 10:00:00];poweron[8:00] poweroff[22:30] alive[60] patrol[NULL]",
				value("SELECT GROUP_CONCAT(EXT_STRING ORDER BY EXT_STRING SEPARATOR ';') FROM tb_terminal_event WHERE DEV_ID=? AND EVENT=1", DEV));
	}

	@Test
	public void powerOnReportsOfTwoDevicesAtOnceKeepTheirOwnPatrolTimes() throws Exception {
		device(DEV);
		device(DEV + 1);
		// Each device gets its own patrol time, so a value that crosses between concurrent
		// requests shows up in the check below.
		String[] patrols = {"2026-12-10 10:00:00", "2035-06-21 23:59:59"};

		// The helper takes a count of 500 and a request per device index, 0 or 1, that counts as
		// right when it answers 200. No wrong answers are expected.
		assertEquals(0, wrongAnswersOfTwoDevicesAtOnce(500, device -> get("/ReportPowerOn?DEV_ID=" + (DEV + device)
				+ "&alive=60&poweron=8:00&poweroff=22:30&patrol=" + patrols[device].replace(" ", "%20")).status == 200));
		// This counts events whose text does not end with its own device's patrol, and none may
		// exist.
		assertEquals("0", value("SELECT COUNT(*) FROM tb_terminal_event WHERE EVENT=1 AND (DEV_ID=? AND EXT_STRING NOT LIKE ?"
				+ " OR DEV_ID=? AND EXT_STRING NOT LIKE ?)", DEV, "%patrol[" + patrols[0] + "]", DEV + 1, "%patrol[" + patrols[1] + "]"));
	}

	@Test
	public void uploadPlayLogWritesPlayAndKeyLogsOfAValidHour() throws Exception {
		device(DEV);
		String files = "";
		// 21 idle files, each with show_times 5 and counter 2, should sum to N 21, C 42 and T 105.
		for (int i = 1; i <= 21; i++)
			files += "<file id=\"" + (90000 + i) + "\" show_times=\"5\" counter=\"2\"/>";
		String body = "<log time=\"2026-12-12 10\"><idle>" + files + "</idle><click><file id=\"90100\" show_times=\"9\" counter=\"1\"/></click>"
				+ "<press><key code=\"13\" counter=\"3\"/><key code=\"27\" counter=\"4\"/></press></log>";

		// With the hour cut from the log time, the call still answers 200 but stores no play rows.
		assertEquals(200, post("/UploadPlayLog?DEV_ID=" + DEV, "text/xml", body.replace("2026-12-12 10", "2026-12-12").getBytes("UTF-8")).status);
		assertEquals("0", value("SELECT COUNT(*) FROM tb_playlog WHERE DEV_ID=?", DEV));

		assertEquals(200, post("/UploadPlayLog?DEV_ID=" + DEV, "text/xml", body.getBytes("UTF-8")).status);
		// PLAY_MODE 0 holds the idle files and 1 the click file. PLAY_COUNT comes from counter and
		// PLAY_TIMES from show_times.
		assertEquals("0:21:42:105;1:1:1:9", value("SELECT GROUP_CONCAT(CONCAT_WS(':', PLAY_MODE, N, C, T) ORDER BY PLAY_MODE SEPARATOR ';') FROM"
				+ " (SELECT PLAY_MODE, COUNT(*) AS N, SUM(PLAY_COUNT) AS C, SUM(PLAY_TIMES) AS T FROM tb_playlog"
				+ " WHERE DEV_ID=? AND DATE_TIME='2026-12-12 10:00:00' GROUP BY PLAY_MODE) AS t", DEV));
		// Both key entries collapse into one row with KEY_CODE 0 and KEY_COUNT 3 + 4 = 7, stamped
		// at the hour given in the log.
		assertEquals("2026-12-12 10:00:00 0 7", value("SELECT CONCAT_WS(' ', DATE_TIME, KEY_CODE, KEY_COUNT) FROM tb_keylog WHERE DEV_ID=?", DEV));
	}

	@Test
	public void uploadScreenStoresTheBodyAndReplacesTheLastScreen() throws Exception {
		device(DEV);
		// Arbitrary bytes, including values above 0x7F, so the stored file must match byte for
		// byte.
		byte[] picture = {(byte) 0xFF, (byte) 0xD8, 0, 1, 2, (byte) 0x80, (byte) 0xFF, (byte) 0xD9};
		// The device folder is terminal/ plus DEV as 16 uppercase hex digits, zero-padded.
		File folder = new File(workRoot, "terminal/" + String.format("%016X", DEV));

		assertEquals(200, post("/UploadScreen?DEV_ID=" + DEV + "&file=first.jpg", "image/jpeg", new byte[] {1, 2, 3}).status);
		// The name carries parent-directory steps, yet the file lands in the device folder under
		// its last name.
		assertEquals(200, post("/UploadScreen?DEV_ID=" + DEV + "&file=../../second.jpg", "image/jpeg", picture).status);

		// Only the second screen remains, so the upload removed the first.
		assertArrayEquals(new String[] {"second.jpg"}, folder.list());
		assertArrayEquals(picture, Files.readAllBytes(new File(folder, "second.jpg").toPath()));
		// Nothing was written at the work root itself.
		assertFalse(new File(workRoot, "second.jpg").exists());
	}
}
