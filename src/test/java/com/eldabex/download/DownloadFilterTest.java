/*
 * Drives the download filter over HTTP: how an action is chosen from the path, how success and
 * refusal show in the status and the Tenhz header, and that dataSource properties from the config
 * reach the pool.
 */
package com.eldabex.download;

import static org.junit.Assert.assertEquals;

import com.eldabex.config.EldabexConfigReader;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DownloadFilterTest extends AppTestSupport {

	@Test
	public void getScheduleAnswersTheDevicesScheduleAndRefusesAnUnknownDevice() throws Exception {
		device(DEV, "REST_SCHEDULE", "<rest/>", "CAPTURE_SCHEDULE", "<capture/>", "STANDBY_SCHEDULE", "<standby/>",
				"DEMAND_SCHEDULE", "<demand/>", "SCHEDULE_VERSION", "2026-03-04 05:06:07");

		Response response = get("/GetSchedule?DEV_ID=" + DEV);
		assertEquals(200, response.status);
		assertEquals("OK", response.header("Tenhz"));
		// SCHEDULE_VERSION 2026-03-04 05:06:07 becomes ver="20260304050607", and the fragments
		// follow in rest, capture, standby, demand order.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><schedule ver=\"20260304050607\">"
				+ "<rest/><capture/><standby/><demand/></schedule>", response.text());

		Response unknown = get("/GetSchedule?DEV_ID=" + (DEV + 1));
		assertEquals(400, unknown.status);
		assertEquals("ERROR", unknown.header("Tenhz"));
	}

	@Test
	public void anActionIsFoundByTheLastPathSegmentInAnyCaseAndOtherPathsPassDownTheChain() throws Exception {
		device(DEV);

		// Only the last segment, GETSCHEDULE, counts, in any case; an unknown action gets 404 from
		// further down the chain, not 400.
		assertEquals("OK", get("/devices/v2/GETSCHEDULE?DEV_ID=" + DEV).header("Tenhz"));
		assertEquals(404, get("/GetNothing?DEV_ID=" + DEV).status);
	}

	@Test
	public void aMissingRequiredParameterIsAnsweredWith400() throws Exception {
		device(DEV, "ASSIGN_APP", "2.0.1");

		// Without BIN_VER, GetApp answers 400 even though the device has an assigned app.
		assertEquals(400, get("/GetApp?DEV_ID=" + DEV).status);
	}

	@Test
	public void thePropertiesOfTheDataSourceReachTheConnectionPool() throws Exception {
		File config = File.createTempFile("eldabex", ".xml");
		// One property gives its value as an attribute, the other as a nested value element; both
		// must reach the pool.
		Files.write(config.toPath(), ("<eldabex><dataSource><host>127.0.0.1</host>"
				+ "<property name=\"maxActive\" value=\"7\"/>"
				+ "<property name=\"validationQuery\"><value>SELECT 1</value></property>"
				+ "</dataSource></eldabex>").getBytes("UTF-8"));

		DataBaseImp dataBase = new DataBaseImp();
		dataBase.initialize(EldabexConfigReader.load(config.getPath()).getDataSourceConfig());
		assertEquals(7, dataBase.dataSource.getMaxActive());
		assertEquals("SELECT 1", dataBase.dataSource.getValidationQuery());
	}
}
