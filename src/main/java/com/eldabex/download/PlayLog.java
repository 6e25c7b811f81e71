/*
 * Holds one play record: an hour range, a file id, a play mode, a play count and a play time, each
 * reached through a plain getter and setter with no checks.
 */
package com.eldabex.download;

import java.util.Date;

class PlayLog {
	protected Date hourRange = null;
	protected long fileId = 0;
	/**
	 * Compare against AUTO_PLAY and DEMAND_PLAY below, which hold the same 0 and 1.
	 */
	protected int playMode = 0;		//0: auto; 1: demand
	protected int playCount = 0;
	protected int playTime = 0;
	
	public Date getHourRange() {
		return hourRange;
	}
	public void setHourRange(Date value) {
		this.hourRange = value;
	}
	
	public long getFileId() {
		return fileId;
	}
	public void setFileId(long value) {
		this.fileId = value;
	}
	
	public int getPlayMode() {
		return playMode;
	}
	public void setPlayMode(int value) {
		this.playMode = value;
	}
	
	public int getPlayCount() {
		return playCount;
	}
	public void setPlayCount(int value) {
		this.playCount = value;
	}
	
	public int getPlayTime() {
		return playTime;
	}
	public void setPlayTime(int value) {
		this.playTime = value;
	}
	
	/**
	 * The setter accepts any int, so values other than these two are not rejected.
	 */
	public static final int AUTO_PLAY = 0;
	public static final int DEMAND_PLAY = 1;
}
