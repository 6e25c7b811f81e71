package com.eldabex.weatherimage;

import com.eldabex.common.Storage;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Where the platform's weather renderer stores its images:
 * weather/<city id>/<yyyyMMdd>/<type>, or <type>_<font name> for a font of their text.
 */
public class WeatherImagePath {

	/**
	 * day is today, tomorrow or aftertomorrow, counted from the server's date. A type or font name
	 * that would lead out of that date's folder gives null.
	 */
	public static String getWeatherImagePath(int cityId, String type, String day, String fontName) throws IOException {
		// Any other text, "today" or a typo alike, means 0 days; a null day throws
		// NullPointerException. LocalDate.now() uses the server's default time zone.
		int days = day.equalsIgnoreCase("tomorrow") ? 1 : day.equalsIgnoreCase("aftertomorrow") ? 2 : 0;
		File dir = new File(Storage.getWorkRootPath() + "weather" + File.separatorChar + cityId + File.separatorChar
				+ LocalDate.now().plusDays(days).format(DateTimeFormatter.BASIC_ISO_DATE));
		File image = new File(dir, (fontName == null || fontName.length() == 0) ? type : type + "_" + fontName);
		// The canonical parent must be exactly the date folder, so "../x" and "a/b" both give
		// null; symlinks are resolved before the comparison.
		return image.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile()) ? image.getPath() : null;
	}
}
