/*
 * Integer codes for terminal events; every download handler shown logs its downloads as
 * TERMINAL_DONWLOAD.
 */
package com.eldabex.download;

class EventType {
	public static final int TERMINAL_POWERON = 1;
	public static final int TERMINAL_LOGIN = 2;
	public static final int TERMINAL_LOGOFF = 3;
	public static final int TERMINAL_UPLOAD = 4;
	public static final int TERMINAL_DONWLOAD = 5;
}
