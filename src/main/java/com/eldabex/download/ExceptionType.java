/*
 * Integer codes for terminal exception kinds, where zero means none.
 */
package com.eldabex.download;

final class ExceptionType {
	public static final int NONE_EXCEPTION = 0;
	public static final int POWER_EXCEPTION = 1;//电量不足
	public static final int TIME_EXCEPTION = 2;//时间错误
	public static final int PLAY_EXCEPTION = 3;//播放异常
}
