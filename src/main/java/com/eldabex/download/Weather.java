/*
 * Holds one weather record: a date, an integer type code, two integer readings and a text, each
 * exposed through a plain getter and setter.
 */
package com.eldabex.download;

public class Weather {

	/**
	 * The date starts as null, the numbers as 0 and the text as an empty string. The setters store
	 * any value, null included, without checks.
	 */
	protected java.util.Date weatherDate = null;
	protected int weatherType = 0;
	protected int hight = 0;
	protected int low = 0;
	protected java.lang.String weatherText = "";
	
	public java.util.Date getWeatherDate() {
		return this.weatherDate;
	}
	public void setWeatherDate(java.util.Date newWeatherDate) {
		this.weatherDate = newWeatherDate;
	}
	public int getWeatherType() {
		return this.weatherType;
	}
	public void setWeatherType(int newWeatherType) {
		this.weatherType = newWeatherType;
	}	
	public int getHight() {
		return this.hight;
	}
	public void setHight(int newHight) {
		this.hight = newHight;
	}
	public int getLow() {
		return this.low;
	}
	public void setLow(int newLow) {
		this.low = newLow;
	}
	public java.lang.String getWeatherText() {
		return this.weatherText;
	}
	public void setWeatherText(java.lang.String newWeatherText) {
		this.weatherText = newWeatherText;
	}	
}
