/*
 * Mutable holder for a key code, a count and a date bucket, each with a getter and setter. The
 * date defaults to null and the numbers to zero.
 */
package com.eldabex.download;

import java.util.Date;

class KeyLog
{
	protected Date hourRange = null;
	
	protected int keyCode = 0;
	protected int keyCount = 0;

	public Date getHourRange() {
		return hourRange;
	}
	
	public void setHourRange(Date value) {
		hourRange = value;
	}
	
	public int getKeyCode() {
		return keyCode;
	}
	
	public void setKeyCode(int value) {
		keyCode = value;
	}
	
	public int getKeyCount() {
		return keyCount;
	}
	
	public void setKeyCount(int value) {
		keyCount = value;
	}
}
