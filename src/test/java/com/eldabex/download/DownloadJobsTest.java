/*
 * Checks each download action end to end: a device row and files are written under the work root,
 * the action is requested over HTTP, and the answer's body or status is compared. Most checks pair
 * a served case with a 400 for something that exists on disk but is not the device's: an
 * unassigned version or task, another task slot, or a name that climbs out of its folder.
 */
package com.eldabex.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Date;

import org.junit.Test;

public class DownloadJobsTest extends AppTestSupport {
	/**
	 * With CSTM 9001 this is "9001/contents/task/", so the files of task 9101 sit in
	 * 9001/contents/task/9101/.
	 */
	static final String TASK_DIR = CSTM + "/contents/task/";

	@Test
	public void getAppServesTheAssignedVersionAndLogsTheDownload() throws Exception {
		device(DEV, "ASSIGN_APP", "2.0.1");
		file("app/2.0.1", "app image");

		Response response = get("/GetApp?DEV_ID=" + DEV + "&BIN_VER=2.0.1");
		assertEquals(200, response.status);
		assertEquals("app image", response.text());
		// Serving writes a tb_terminal_event row whose EXT_STRING names the app version, and fills
		// LAST_DOWNLOAD.
		assertEquals("app[2.0.1]", value("SELECT EXT_STRING FROM tb_terminal_event WHERE DEV_ID=? AND EVENT=5", DEV));
		assertNotNull(value("SELECT LAST_DOWNLOAD FROM tb_terminal WHERE DEV_ID=?", DEV));

		file("app/2.0.0", "old app image");
		// 2.0.0 exists on disk but is not the device's ASSIGN_APP, so it is refused.
		assertEquals(400, get("/GetApp?DEV_ID=" + DEV + "&BIN_VER=2.0.0").status);
	}

	@Test
	public void getKernelServesTheAssignedVersionOnly() throws Exception {
		device(DEV, "ASSIGN_KERNEL", "k7");
		file("kernel/k7", "kernel image");
		file("kernel/k6", "old kernel image");

		assertEquals("kernel image", get("/GetKernel?DEV_ID=" + DEV + "&KERNEL_VER=k7").text());
		assertEquals(400, get("/GetKernel?DEV_ID=" + DEV + "&KERNEL_VER=k6").status);
	}

	@Test
	public void getFileServesStoredCombinedAndBuiltInFiles() throws Exception {
		device(DEV);
		// file ids carry their upload time in Unix seconds from bit 16 up: here 2026-01-15 12:00 UTC
		long fileId = (1768478400L << 16) | 0x9001;
		// Same upload second as fileId, so both land in the 2026-01 folder; only the low 16 bits,
		// 0x9002, tell them apart.
		long combinedId = (1768478400L << 16) | 0x9002;
		// A segment id is its combined file's id shifted 12 bits left plus the segment number,
		// here 3; tb_combin_file holds it as SEGMENT_ID.
		long segmentId = (combinedId << 12) | 3;
		sql("INSERT INTO tb_file(CSTM_ID, FILE_ID) VALUES(?, ?)", CSTM, fileId);
		sql("INSERT INTO tb_combin_file(CSTM_ID, SEGMENT_ID) VALUES(?, ?)", CSTM, segmentId);
		String month = CSTM + "/contents/files/2026-01/";
		// Stored names are the id as 16 uppercase hex digits; a segment lives in a folder named
		// after its combined file.
		file(month + String.format("%016X", fileId), "stored file");
		file(month + String.format("%016X/%016X", combinedId, segmentId), "segment");
		file("buildin/files/77", "built-in file");

		assertEquals("stored file", get("/GetFile?DEV_ID=" + DEV + "&file_id=" + fileId).text());
		assertEquals("segment", get("/GetFile?DEV_ID=" + DEV + "&file_id=" + segmentId).text());
		// A plain id such as 77 is served from buildin/files with no tb_file row at all.
		assertEquals("built-in file", get("/GetFile?DEV_ID=" + DEV + "&file_id=77").text());
		// fileId + 8 changes only the low bits, to 0x9009, so it falls in the same month folder
		// yet has no row and no file.
		assertEquals(400, get("/GetFile?DEV_ID=" + DEV + "&file_id=" + (fileId + 8)).status);
	}

	@Test
	public void aResumedDownloadAnswersTheRestOfTheFile() throws Exception {
		device(DEV);
		file("buildin/files/78", "0123456789");

		Response response = get("/GetFile?DEV_ID=" + DEV + "&file_id=78", "Range", "bytes=4-");
		assertEquals(206, response.status);
		assertEquals("456789", response.text());
		// The file has 10 bytes; from offset 4 the last index is 9, hence 206 with bytes 4-9/10.
		assertEquals("bytes 4-9/10", response.header("Content-Range"));
	}

	@Test
	public void getTaskListServesAnAssignedTaskOnly() throws Exception {
		device(DEV, "ASSIGN_LOOPTASK_ID", 9101);
		file(TASK_DIR + "9101/task.xml", "<task/>");
		file(TASK_DIR + "9102/task.xml", "<other/>");

		assertEquals("<task/>", get("/GetTaskList?DEV_ID=" + DEV + "&TASK_ID=9101").text());
		// 9102 has a task.xml too but is not assigned to this device.
		assertEquals(400, get("/GetTaskList?DEV_ID=" + DEV + "&TASK_ID=9102").status);
	}

	@Test
	public void getFileListServesTheDemandTasksFileList() throws Exception {
		device(DEV, "ASSIGN_DEMANDTASK_ID", 9102);
		file(TASK_DIR + "9102/file.xml", "<files/>");

		assertEquals("<files/>", get("/GetFileList?DEV_ID=" + DEV + "&TASK_ID=9102").text());
	}

	@Test
	public void getPlayListServesThePluginTasksProgram() throws Exception {
		device(DEV, "ASSIGN_PLUGINTASK_ID", 9103);
		file(TASK_DIR + "9103/program.xml", "<program/>");

		assertEquals("<program/>", get("/GetPlayList?DEV_ID=" + DEV + "&TASK_ID=9103").text());
	}

	@Test
	public void getStrategyListServesTheLoopTaskOnly() throws Exception {
		device(DEV, "ASSIGN_LOOPTASK_ID", 9101, "ASSIGN_DEMANDTASK_ID", 9102);
		file(TASK_DIR + "9101/strategy.xml", "<strategy/>");
		file(TASK_DIR + "9102/strategy.xml", "<demand/>");

		assertEquals("<strategy/>", get("/GetStrategyList?DEV_ID=" + DEV + "&TASK_ID=9101").text());
		// 9102 is assigned, but as the demand task, so its strategy.xml is still refused.
		assertEquals(400, get("/GetStrategyList?DEV_ID=" + DEV + "&TASK_ID=9102").status);
	}

	@Test
	public void getMetaFileServesATextFileOfTheTaskAndRecordsTheProgress() throws Exception {
		device(DEV, "ASSIGN_LOOPTASK_ID", 9101);
		file(TASK_DIR + "9101/text_file/news.txt", "news");
		file(TASK_DIR + "9101/task.xml", "<task/>");

		assertEquals("news", get("/GetMetaFile?DEV_ID=" + DEV + "&TASK_ID=9101&file=news.txt").text());
		// The device's row records DOWNLOAD_TYPE, DOWNLOAD_TOTAL and DOWNLOAD_FINISHED; the
		// expected figures are what this one request leaves there.
		assertEquals("4 2228224 1835008", value("SELECT CONCAT_WS(' ', DOWNLOAD_TYPE, DOWNLOAD_TOTAL, DOWNLOAD_FINISHED)"
				+ " FROM tb_terminal WHERE DEV_ID=?", DEV));
		// ../task.xml names a file that exists one folder up, and an empty name would point at
		// text_file itself; both are refused.
		assertEquals(400, get("/GetMetaFile?DEV_ID=" + DEV + "&TASK_ID=9101&file=../task.xml").status);
		assertEquals(400, get("/GetMetaFile?DEV_ID=" + DEV + "&TASK_ID=9101&file=").status);
	}

	@Test
	public void getTTSFileServesASpeechFileOfTheTask() throws Exception {
		device(DEV, "ASSIGN_LOOPTASK_ID", 9101);
		file(TASK_DIR + "9101/tts_file/hello.wav", "speech");
		file(TASK_DIR + "9101/text_file/news.txt", "news");

		assertEquals("speech", get("/GetTTSFile?DEV_ID=" + DEV + "&TASK_ID=9101&file=hello.wav").text());
		// The climb reaches a real file in the same task's text_file folder and is still refused.
		assertEquals(400, get("/GetTTSFile?DEV_ID=" + DEV + "&TASK_ID=9101&file=../text_file/news.txt").status);
	}

	@Test
	public void getMetaFontServesAGlyphOfTheFont() throws Exception {
		device(DEV, "ASSIGN_LOOPTASK_ID", 9101);
		file("font/SimHei/0x4E2D", "glyph");
		file("font/secret", "not a glyph");

		// char 4E2D is looked up as the file 0x4E2D in the font's folder.
		assertEquals("glyph", get("/GetMetaFont?DEV_ID=" + DEV + "&TASK_ID=9101&fontname=SimHei&char=4E2D").text());
		// A three-digit code is refused.
		assertEquals(400, get("/GetMetaFont?DEV_ID=" + DEV + "&TASK_ID=9101&fontname=SimHei&char=4E2").status);
		// 0x12/../../secret would resolve to font/secret, which exists, and is refused.
		assertEquals(400, get("/GetMetaFont?DEV_ID=" + DEV + "&TASK_ID=9101&fontname=SimHei&char=0x12/../../secret").status);
	}

	@Test
	public void getSourceXmlServesCustomAndSystemSources() throws Exception {
		device(DEV);
		file(CSTM + "/dynamic/9201/dynamic.xml", "<custom/>");
		file("dynamic/9201/dynamic.xml", "<system/>");

		// origin=custom reads the customer's dynamic folder, origin=system the one at the work
		// root, and any other origin is 400.
		assertEquals("<custom/>", get("/GetSourceXml?DEV_ID=" + DEV + "&source_id=9201&origin=custom").text());
		assertEquals("<system/>", get("/GetSourceXml?DEV_ID=" + DEV + "&source_id=9201&origin=system").text());
		assertEquals(400, get("/GetSourceXml?DEV_ID=" + DEV + "&source_id=9201&origin=public").status);
	}

	@Test
	public void getSourceFileServesAFileOfTheSourceFolder() throws Exception {
		device(DEV);
		file(CSTM + "/dynamic/9201/a.png", "custom picture");
		file("dynamic/9202/b.png", "system picture");

		assertEquals("custom picture", get("/GetSourceFile?DEV_ID=" + DEV + "&source_id=9201&origin=custom&file=a.png").text());
		assertEquals("system picture", get("/GetSourceFile?DEV_ID=" + DEV + "&source_id=9202&origin=system&file=b.png").text());
		// From system source 9201, ../9202/b.png would reach a real file of another source, so it
		// is refused.
		assertEquals(400, get("/GetSourceFile?DEV_ID=" + DEV + "&source_id=9201&origin=system&file=../9202/b.png").status);
	}

	@Test
	public void getConfigServesTheDevicesOwnConfigOnly() throws Exception {
		device(DEV, "CONFIG_ID", 9301);
		sql("INSERT INTO tb_config(CSTM_ID, CONFIG_ID, CONFIG_XML, VERSION) VALUES(?, 9301, '<volume>7</volume>', '2026-05-06 07:08:09')", CSTM);
		sql("INSERT INTO tb_config(CSTM_ID, CONFIG_ID, CONFIG_XML, VERSION) VALUES(?, 9302, '<volume>1</volume>', '2026-05-06 07:08:09')", CSTM);

		// CONFIG_XML is wrapped with config_id and config_ver, the VERSION column written as
		// yyyyMMddHHmmss.
		assertEquals("<?xml version=\"1.0\" ?><config><config_id>9301</config_id><config_ver>20260506070809</config_ver>"
				+ "<volume>7</volume></config>", get("/GetConfig?DEV_ID=" + DEV + "&CONFIG_ID=9301").text());
		// 9302 belongs to the same customer but is not the device's CONFIG_ID.
		assertEquals(400, get("/GetConfig?DEV_ID=" + DEV + "&CONFIG_ID=9302").status);
	}

	@Test
	public void getSubtitleAnswersTheTextInHexWithItsCrc() throws Exception {
		device(DEV, "SUBTITLE", "中文字幕 A", "SUBTITLE_VERSION", "2026-07-08 09:10:11");

		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><texts ver=\"20260708091011\">"
				+ "<text sum=\"3742833960\">E4B8ADE69687E5AD97E5B9952041</text></texts>",
				get("/GetSubtitle?DEV_ID=" + DEV).text());
	}

	@Test
	public void getSourceListListsTheSourcesOfEveryAssignedTask() throws Exception {
		device(DEV, "ASSIGN_LOOPTASK_ID", 9101, "ASSIGN_DEMANDTASK_ID", 9102, "ASSIGN_PLUGINTASK_ID", 9103,
				"ASSIGN_SOURCE_VERSION", "2026-02-03 04:05:06");
		sql("INSERT INTO tb_loop_source(TASK_ID, SOURCE_ID, ORIGIN) VALUES(9101, 9201, 4), (9101, 9202, 5)");
		sql("INSERT INTO tb_demand_source(TASK_ID, SOURCE_ID, ORIGIN) VALUES(9102, 9203, 4)");
		// Source 9205 belongs to task 9199, which is not assigned to the device, so the answer
		// leaves it out.
		sql("INSERT INTO tb_plugin_source(TASK_ID, SOURCE_ID, ORIGIN) VALUES(9103, 9204, 5), (9199, 9205, 4)");
		sql("INSERT INTO tb_source(SOURCE_ID, VERSION, TYPE) VALUES(9201, '2026-01-01 00:00:01', 1),"
				+ " (9203, '2026-01-01 00:00:03', 2), (9205, '2026-01-01 00:00:05', 1)");
		sql("INSERT INTO tb_system_source(SOURCE_ID, VERSION, TYPE) VALUES(9202, '2026-01-01 00:00:02', 5),"
				+ " (9204, '2026-01-01 00:00:04', 3)");

		// The list's version is yyyyMMddHHmmss text, while each source's version attribute keeps
		// the yyyy-MM-dd HH:mm:ss form of its VERSION column.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><sources version=\"20260203040506\">"
				+ "<source id=\"9201\" type=\"image\" origin=\"custom\" version=\"2026-01-01 00:00:01\" />"
				+ "<source id=\"9202\" type=\"text\" origin=\"system\" version=\"2026-01-01 00:00:02\" />"
				+ "<source id=\"9203\" type=\"video\" origin=\"custom\" version=\"2026-01-01 00:00:03\" />"
				+ "<source id=\"9204\" type=\"text\" origin=\"system\" version=\"2026-01-01 00:00:04\" />"
				+ "</sources>", get("/GetSourceList?DEV_ID=" + DEV).text());
	}

	@Test
	public void sourceListsAnsweredAtOnceCarryTheirOwnVersions() throws Exception {
		Date[] versions = {VersionUtils.toDate("20260101000001"), VersionUtils.toDate("20351231235959")};
		// versionToString writes yyyy-MM-dd HH:mm:ss, so 20351231235959 must come back as
		// 2035-12-31 23:59:59; two threads of 20000 rounds each format their own date at once, and
		// any mix-up counts as a wrong answer.
		String[] texts = {"2026-01-01 00:00:01", "2035-12-31 23:59:59"};

		// a handler a request, as DownloadFilter makes them
		assertEquals(0, wrongAnswersOfTwoDevicesAtOnce(20000,
				device -> texts[device].equals(new GetSourceList().versionToString(versions[device]))));
	}
}
