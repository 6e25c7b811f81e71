package com.eldabex.download;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DownloadFilterTest extends AppTestSupport {

	@Test
	public void getScheduleAnswersTheDevicesScheduleAndRefusesAnUnknownDevice() throws Exception {
		device(DEV, "REST_SCHEDULE", "<rest/>", "CAPTURE_SCHEDULE", "<capture/>", "STANDBY_SCHEDULE", "<standby/>",
				"DEMAND_SCHEDULE", "<demand/>", "SCHEDULE_VERSION", "2026-03-04 05:06:07");

		Response response = get("/GetSchedule?DEV_ID=" + DEV);
		assertEquals(200, response.status);
		assertEquals("OK", response.header("Tenhz"));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><schedule ver=\"20260304050607\">"
				+ "<rest/><capture/><standby/><demand/></schedule>", response.text());

		assertEquals(400, get("/GetSchedule?DEV_ID=" + (DEV + 1)).status);
	}
}
