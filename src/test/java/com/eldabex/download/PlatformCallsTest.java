/*
 * Tests four device calls: the assigned-setting exchange, the hardware report, font download and
 * weather image download. Each test seeds a device row with device(...) and files under the work
 * root with file(...). It then sends the request through get or post and checks the status, header
 * or body, and the stored columns read back through value(...).
 */
package com.eldabex.download;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

public class PlatformCallsTest extends AppTestSupport {

	@Test
	public void requestSettingAnswersTheAssignedSettingAndKeepsThePostedOne() throws Exception {
		// The assigned setting differs from the posted one, so the test shows which of the two
		// goes where.
		device(DEV, "ASSIGN_SETTING", "<setting><volume>5</volume></setting>");

		// The response body is the assigned setting, the posted body lands in CUR_SETTING, and the
		// Tenhz header carries OK.
		Response response = post("/RequestSetting?DEV_ID=" + DEV, "text/xml", "<setting><volume>3</volume></setting>".getBytes("UTF-8"));
		assertEquals("OK", response.header("Tenhz"));
		assertEquals("<setting><volume>5</volume></setting>", response.text());
		assertEquals("<setting><volume>3</volume></setting>", value("SELECT CUR_SETTING FROM tb_terminal WHERE DEV_ID=?", DEV));
	}

	@Test
	public void reportHardwareWritesTheValuesIntoTheDevicesRow() throws Exception {
		device(DEV);

		assertEquals(200, get("/ReportHardware?DEV_ID=" + DEV + "&TOTAL_SPACE=8000&FREE_SPACE=2000&SCREEN_WIDTH=1920"
				+ "&SCREEN_HEIGHT=1080&CURRENT_NETWORK=wifi&CURRENT_VOLUME=7&CURRENT_STORAGE=sd&LICENSE_TYPE=pro").status);
		// CONCAT_WS lists CURRENT_STORAGE before CURRENT_VOLUME, which is why "sd" precedes "7"
		// although the request sends volume first.
		assertEquals("8000 2000 1920 1080 wifi sd 7 pro", value("SELECT CONCAT_WS(' ', TOTAL_SPACE, FREE_SPACE, SCREEN_WIDTH,"
				+ " SCREEN_HEIGHT, CURRENT_NETWORK, CURRENT_STORAGE, CURRENT_VOLUME, LICENSE_TYPE) FROM tb_terminal WHERE DEV_ID=?", DEV));
	}

	@Test
	public void getFontFileServesTheFontFileOfThatName() throws Exception {
		device(DEV);
		file("font/SimHei.ttf", "font file");
		// A folder of the same font name also holds a file, so the call has to pick the .ttf file
		// and not this one.
		file("font/SimHei/0x4E2D", "glyph");

		assertEquals("font file", get("/GetFontFile?DEV_ID=" + DEV + "&fontname=SimHei").text());
		// No font file exists under that name, and the call answers 400.
		assertEquals(400, get("/GetFontFile?DEV_ID=" + DEV + "&fontname=KaiTi").status);
	}

	@Test
	public void getMetaWeatherImageServesTheImageOfTheDevicesCity() throws Exception {
		device(DEV, "CITY_ID", CITY);
		// The second device has no CITY_ID and serves as the no-city case.
		device(DEV + 1);
		// Weather images sit under weather/, the city, then tomorrow's date as yyyyMMdd
		// (BASIC_ISO_DATE).
		String tomorrow = "weather/" + CITY + "/" + LocalDate.now().plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE) + "/";
		file(tomorrow + "sunny", "sunny image");
		file(tomorrow + "sunny_SimHei", "sunny image in SimHei");

		assertEquals("sunny image", get("/GetMetaWeatherImage?DEV_ID=" + DEV + "&type=sunny&day=tomorrow").text());
		// "Tomorrow" with a capital still matches, and a fontname picks the file with "_" plus
		// that name appended.
		assertEquals("sunny image in SimHei", get("/GetMetaWeatherImage?DEV_ID=" + DEV + "&type=sunny&day=Tomorrow&fontname=SimHei").text());
		// A type that climbs out with parent-directory steps is refused with 400.
		assertEquals(400, get("/GetMetaWeatherImage?DEV_ID=" + DEV + "&type=../../" + CITY + "/x&day=tomorrow").status);
		// The image exists for the city, but this device has no city, so the answer is 400.
		assertEquals(400, get("/GetMetaWeatherImage?DEV_ID=" + (DEV + 1) + "&type=sunny&day=tomorrow").status);
	}
}
