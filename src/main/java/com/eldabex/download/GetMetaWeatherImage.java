/*
 * Serves a pre-rendered weather image for the device's city. dataBaseProcess trims and checks the
 * image type and the day, which must be today, tomorrow or aftertomorrow in any letter case. It
 * then looks up the device's city and asks a weather image class, reached by reflection, for the
 * image path. processHttpRequest streams the path that dataBaseProcess stored.
 */
package com.eldabex.download;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetMetaWeatherImage extends RequestHandler {

	@Parameter(name="type")
	private String imageType = "";

	@Parameter(name="day")
	private String day = "";

	@Parameter(name="fontname", encoding="UTF-8", must=false)
	private String fontName = "";

	@Parameter(name="fontcolor", must=false)
	private String fontColor = "";

	protected String imagePath = null;

	@Override
	protected boolean dataBaseProcess(Connection dbcon) throws Exception {
		// The assignment inside the condition stores the trimmed value before the emptiness check
		// reads it.
		if((imageType = (imageType == null) ? null : imageType.trim()) == null
			|| imageType.length() == 0)
			throw new HttpException("Image type is null");

		if((day = (day == null) ? null : day.trim()) == null || day.length() == 0)
			throw new HttpException("Day is null");
		if(!day.equalsIgnoreCase("today") && !day.equalsIgnoreCase("tomorrow")
			&& !day.equalsIgnoreCase("aftertomorrow"))
			throw new HttpException(new StringBuilder()
				.append("Invalid day: ").append(day).toString());

		fontName = (fontName == null) ? null : fontName.trim();
		fontColor = (fontColor == null) ? null : fontColor.trim();
		DbHandle db = new DbHandle(customerId);
		// A city id of 0 means the device has no city. The error prints the device id in
		// hexadecimal, e.g. 255 as FF.
		int cityId = db.readCityId(dbcon, deviceId);
		if(cityId == 0) {
			throw new HttpException(
				new StringBuilder()
					.append("Device[").append(String.format("%X", deviceId)).append("] have no city")
					.toString()
			);
		}
		// fontName is optional, so it may be null or empty here; it is passed to the lookup
		// unchanged.
		imagePath = getWeatherImagePath(cityId, imageType, day, fontName);
		imagePath = (imagePath == null) ? null : imagePath.trim();
		if(imagePath == null || imagePath.length() == 0) {
			throw new HttpException(
				new StringBuilder()
					.append("Image path is null, ").append("type=").append(imageType).append(";")
					.append("day=").append(day).append(";")
					.append("fontName=").append((fontName != null) ? fontName : "null").append(".")
					.toString()
			);
		}
		return false;
	}

	@Override
	protected void processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		processFileRequest(imagePath);
	}
	
	/**
	 * Caches the reflected method, so the class and method are resolved only on the first call for
	 * each handler instance.
	 */
	protected Method getWeatherImagePathMethod = null;
	/**
	 * Invokes WeatherImagePath.getWeatherImagePath(int, String, String, String) with a null
	 * target, so that method must be static. A result that is not a String becomes null, which the
	 * caller turns into an error. Reflection failures become HttpException messages carrying only
	 * the exception class name.
	 */
	protected String getWeatherImagePath(int cityId, String typeImage, String weatherDay, String fontName)
		throws Exception {
		try {
			if(getWeatherImagePathMethod == null) {
				Class<?> weatherImagePathClass = Class.forName("com.eldabex.weatherimage.WeatherImagePath");
				getWeatherImagePathMethod = weatherImagePathClass.getMethod(
					"getWeatherImagePath", new Class<?>[] {int.class, String.class, String.class, String.class}
				);
			}
			if(getWeatherImagePathMethod == null)
				return null;
			Object returnObject = getWeatherImagePathMethod.invoke(
				null, new Object[] {cityId, typeImage, weatherDay, fontName}
			);
			return (returnObject != null && (returnObject instanceof String)) ? (String)returnObject : null;
		}
		catch(ClassNotFoundException cnfe) {
			throw new HttpException("ClassNotFoundException");
		}
		catch(IllegalArgumentException iae) {
			throw new HttpException("IllegalArgumentException");
		}
		catch(IllegalAccessException iae) {
			throw new HttpException("IllegalAccessException");
		}
		catch(InvocationTargetException ite) {
			// When the called method itself threw, the message carries that exception's class name
			// and message instead.
			Throwable thr = ite.getTargetException();
			if(thr != null)
				throw new HttpException(
					new StringBuilder()
						.append("InvocationTargetException[").append(thr.getClass().getName()).append("]: ")
						.append(thr.getMessage())
						.toString()
				);
			throw new HttpException("InvocationTargetException[NULL]: ");
		}
		catch(SecurityException se) {
			throw new HttpException("SecurityException");
		}
		catch(NoSuchMethodException nsme) {
			throw new HttpException("NoSuchMethodException");
		}
	}

}
