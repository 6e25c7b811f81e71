/*
 * Carries one device's assigned and current state as plain fields, filled one at a time through
 * setters that only assign, with no getters; the protected fields are reachable only from this
 * package or subclasses, and a field never set keeps 0 or null. Most items come as an assign/cur
 * pair (kernel, app, config, loop, demand and plugin task), and the cur side holds the same kinds
 * of values DeviceState carries.
 */
package com.eldabex.download;

import java.util.Date;

/**
 * A device's row of vw_terminal_detail, as DbHandle.read loads it: what the platform assigns to
 * it and what it last reported.
 */
class Device {
	/**
	 * deviceId is the only long id here; the customer, city, group, config and task ids are ints,
	 * so only a device id can go beyond Integer.MAX_VALUE.
	 */
	protected int customerId = 0;
	protected long deviceId = 0;
	protected String deviceName = null;
	protected String description = null;
	protected Date createTime = null;
	protected String createUser = null;
	protected int cityId = 0;
	protected String cityName = null;
	protected int groupId = 0;
	protected String groupName = null;
	/**
	 * Kernel and app versions are text names, such as "k7" and "2.0.1" in the tests, not
	 * yyyyMMddHHmmss versions; VersionUtils.toDate("2.0.1") fails its 14-digit check and throws
	 * IllegalArgumentException.
	 */
	protected String assignKernelVersion = null;
	protected String assignAppVersion = null;
	protected String curKernelVersion = null;
	protected String curAppVersion = null;
	protected int assignConfigId = 0;
	protected String assignConfigName = null;
	/**
	 * The config version is a Date; VersionUtils.toString turns 2026-05-06 07:08:09 into
	 * 20260506070809, the config_ver the tests expect from GetConfig.
	 */
	protected Date assignConfigVersion = null;
	protected int curConfigId = 0;
	protected String curConfigName = null;
	protected Date curConfigVersion = null;
	/**
	 * Loop tasks carry four versions and demand and plugin tasks three: only the loop task has a
	 * strategy version, and the tests' GetStrategyList serves the loop task's strategy file but
	 * refuses a demand task's. The four match the parts VersionUtils joins with ",", so
	 * VersionUtils.toDate(text, 3) picks the strategy part, and a text of only three parts gives
	 * date1970 there.
	 */
	protected int assignLoopTaskId = 0;
	protected String assignLoopTaskName = null;
	protected Date assignLoopTaskVersion = null;
	protected Date assignLoopFileVersion = null;
	protected Date assignLoopPlayVersion = null;
	protected Date assignLoopStrategyVersion = null;
	protected int curLoopTaskId = 0;
	protected String curLoopTaskName = null;
	protected Date curLoopTaskVersion = null;
	protected Date curLoopFileVersion = null;
	protected Date curLoopPlayVersion = null;
	protected Date curLoopStrategyVersion = null;
	/**
	 * Same layout as the loop task without the strategy version; GetFileList serves the assigned
	 * demand task's file.xml in the tests.
	 */
	protected int assignDemandTaskId = 0;
	protected String assignDemandTaskName = null;
	protected Date assignDemandTaskVersion = null;
	protected Date assignDemandFileVersion = null;
	protected Date assignDemandPlayVersion = null;
	protected int curDemandTaskId = 0;
	protected String curDemandTaskName = null;
	protected Date curDemandTaskVersion = null;
	protected Date curDemandFileVersion = null;
	protected Date curDemandPlayVersion = null;
	/**
	 * Same three versions as the demand task; GetPlayList serves the assigned plugin task's
	 * program.xml in the tests.
	 */
	protected int assignPluginTaskId = 0;
	protected String assignPluginTaskName = null;
	protected Date assignPluginTaskVersion = null;
	protected Date assignPluginFileVersion = null;
	protected Date assignPluginPlayVersion = null;
	protected int curPluginTaskId = 0;
	protected String curPluginTaskName = null;
	protected Date curPluginTaskVersion = null;
	protected Date curPluginFileVersion = null;
	protected Date curPluginPlayVersion = null;
	/**
	 * The source list has one assigned version and no cur field here; ASSIGN_SOURCE_VERSION
	 * 2026-02-03 04:05:06 comes back as version="20260203040506" on the GetSourceList answer.
	 */
	protected Date assignSourceVersion = null;
	/**
	 * The four schedules are XML fragments under a single scheduleVersion: the tests' GetSchedule
	 * answer places the rest, capture, standby and demand fragments in that order inside one
	 * schedule element whose ver is SCHEDULE_VERSION.
	 */
	protected String restSchedule = null;
	protected String standBySchedule = null;
	protected String captureSchedule = null;
	protected String demandSchedule = null;
	protected Date scheduleVersion = null;
	/**
	 * The subtitle is plain text with its assigned version and the version last reported;
	 * GetSubtitle sends the text in hex with a CRC sum.
	 */
	protected String subtitle = null;
	protected Date subtitleVersion = null;
	protected Date curSubtitleVersion = null;
	protected int onlineState = 0;
	protected Date logonTime = null;
	protected Date logoffTime = null;
	/**
	 * The two counters are long, so values past Integer.MAX_VALUE (2147483647) fit, while
	 * downloadType is an int.
	 */
	protected long downloadTotal = 0;
	protected long downloadFinished = 0;
	protected int downloadType = 0;
	protected int powerOn = 0;
	protected int powerOff = 0;
	protected int aliveInterval = 0;
	protected Date lastAlive = null;
	protected Date lastPatrol = null;
	/**
	 * lastDownload stays null until set; the tests check that serving GetApp fills LAST_DOWNLOAD
	 * of the device's row.
	 */
	protected Date lastDownload = null;
	/**
	 * One int flag per assigned item that has a cur side: kernel, app, config, the three tasks and
	 * the subtitle, seven in all; there is none for the schedule or the source list.
	 */
	protected int kernelUpdated = 0;
	protected int appUpdated = 0;
	protected int configUpdated = 0;
	protected int loopTaskUpdated = 0;
	protected int demandTaskUpdated = 0;
	protected int pluginTaskUpdated = 0;
	protected int subtitleUpdated = 0;

	/**
	 * Each setter stores its argument as given, with no check or conversion; a null Date stays
	 * null, which VersionUtils.toString would print as the text of date1970.
	 */
	public void setCustomerId(int value) {
		this.customerId = value;
	}

	public void setDeviceId(long value) {
		this.deviceId = value;
	}

	public void setDeviceName(String value) {
		this.deviceName = value;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public void setCreateTime(Date value) {
		this.createTime = value;
	}

	public void setCreateUser(String value) {
		this.createUser = value;
	}

	public void setCityId(int value) {
		this.cityId = value;
	}

	public void setCityName(String value) {
		this.cityName = value;
	}

	public void setGroupId(int value) {
		this.groupId = value;
	}

	public void setGroupName(String value) {
		this.groupName = value;
	}

	public void setAssignKernelVersion(String value) {
		this.assignKernelVersion = value;
	}

	public void setAssignAppVersion(String value) {
		this.assignAppVersion = value;
	}

	public void setCurKernelVersion(String value) {
		this.curKernelVersion = value;
	}

	public void setCurAppVersion(String value) {
		this.curAppVersion = value;
	}

	public void setAssignConfigId(int value) {
		this.assignConfigId = value;
	}

	public void setAssignConfigName(String value) {
		this.assignConfigName = value;
	}

	public void setAssignConfigVersion(Date value) {
		this.assignConfigVersion = value;
	}

	public void setCurConfigId(int value) {
		this.curConfigId = value;
	}

	public void setCurConfigName(String value) {
		this.curConfigName = value;
	}

	public void setCurConfigVersion(Date value) {
		this.curConfigVersion = value;
	}

	public void setAssignLoopTaskId(int value) {
		this.assignLoopTaskId = value;
	}

	public void setAssignLoopTaskName(String value) {
		this.assignLoopTaskName = value;
	}

	public void setAssignLoopTaskVersion(Date value) {
		this.assignLoopTaskVersion = value;
	}

	public void setAssignLoopFileVersion(Date value) {
		this.assignLoopFileVersion = value;
	}

	public void setAssignLoopPlayVersion(Date value) {
		this.assignLoopPlayVersion = value;
	}

	public void setAssignLoopStrategyVersion(Date value) {
		this.assignLoopStrategyVersion = value;
	}

	public void setCurLoopTaskId(int value) {
		this.curLoopTaskId = value;
	}

	public void setCurLoopTaskName(String value) {
		this.curLoopTaskName = value;
	}

	public void setCurLoopTaskVersion(Date value) {
		this.curLoopTaskVersion = value;
	}

	public void setCurLoopFileVersion(Date value) {
		this.curLoopFileVersion = value;
	}

	public void setCurLoopPlayVersion(Date value) {
		this.curLoopPlayVersion = value;
	}

	public void setCurLoopStrategyVersion(Date value) {
		this.curLoopStrategyVersion = value;
	}

	public void setAssignDemandTaskId(int value) {
		this.assignDemandTaskId = value;
	}

	public void setAssignDemandTaskName(String value) {
		this.assignDemandTaskName = value;
	}

	public void setAssignDemandTaskVersion(Date value) {
		this.assignDemandTaskVersion = value;
	}

	public void setAssignDemandFileVersion(Date value) {
		this.assignDemandFileVersion = value;
	}

	public void setAssignDemandPlayVersion(Date value) {
		this.assignDemandPlayVersion = value;
	}

	public void setCurDemandTaskId(int value) {
		this.curDemandTaskId = value;
	}

	public void setCurDemandTaskName(String value) {
		this.curDemandTaskName = value;
	}

	public void setCurDemandTaskVersion(Date value) {
		this.curDemandTaskVersion = value;
	}

	public void setCurDemandFileVersion(Date value) {
		this.curDemandFileVersion = value;
	}

	public void setCurDemandPlayVersion(Date value) {
		this.curDemandPlayVersion = value;
	}

	public void setAssignPluginTaskId(int value) {
		this.assignPluginTaskId = value;
	}

	public void setAssignPluginTaskName(String value) {
		this.assignPluginTaskName = value;
	}

	public void setAssignPluginTaskVersion(Date value) {
		this.assignPluginTaskVersion = value;
	}

	public void setAssignPluginFileVersion(Date value) {
		this.assignPluginFileVersion = value;
	}

	public void setAssignPluginPlayVersion(Date value) {
		this.assignPluginPlayVersion = value;
	}

	public void setCurPluginTaskId(int value) {
		this.curPluginTaskId = value;
	}

	public void setCurPluginTaskName(String value) {
		this.curPluginTaskName = value;
	}

	public void setCurPluginTaskVersion(Date value) {
		this.curPluginTaskVersion = value;
	}

	public void setCurPluginFileVersion(Date value) {
		this.curPluginFileVersion = value;
	}

	public void setCurPluginPlayVersion(Date value) {
		this.curPluginPlayVersion = value;
	}

	public void setAssignSourceVersion(Date value) {
		this.assignSourceVersion = value;
	}

	public void setRestSchedule(String value) {
		this.restSchedule = value;
	}

	public void setStandBySchedule(String value) {
		this.standBySchedule = value;
	}

	public void setCaptureSchedule(String value) {
		this.captureSchedule = value;
	}

	public void setDemandSchedule(String value) {
		this.demandSchedule = value;
	}

	public void setScheduleVersion(Date value) {
		this.scheduleVersion = value;
	}

	public void setSubtitle(String value) {
		this.subtitle = value;
	}

	public void setSubtitleVersion(Date value) {
		this.subtitleVersion = value;
	}

	public void setCurSubtitleVersion(Date value) {
		this.curSubtitleVersion = value;
	}

	public void setOnlineState(int value) {
		this.onlineState = value;
	}

	public void setLogonTime(Date value) {
		this.logonTime = value;
	}

	public void setLogoffTime(Date value) {
		this.logoffTime = value;
	}

	public void setDownloadTotal(long value) {
		this.downloadTotal = value;
	}

	public void setDownloadFinished(long value) {
		this.downloadFinished = value;
	}

	public void setDownloadType(int value) {
		this.downloadType = value;
	}

	public void setPowerOn(int value) {
		this.powerOn = value;
	}

	public void setPowerOff(int value) {
		this.powerOff = value;
	}

	public void setAliveInterval(int value) {
		this.aliveInterval = value;
	}

	public void setLastAlive(Date value) {
		this.lastAlive = value;
	}

	public void setLastPatrol(Date value) {
		this.lastPatrol = value;
	}

	public void setLastDownload(Date value) {
		this.lastDownload = value;
	}

	public void setKernelUpdated(int value) {
		this.kernelUpdated = value;
	}

	public void setAppUpdated(int value) {
		this.appUpdated = value;
	}

	public void setConfigUpdated(int value) {
		this.configUpdated = value;
	}

	public void setLoopTaskUpdated(int value) {
		this.loopTaskUpdated = value;
	}

	public void setDemandTaskUpdated(int value) {
		this.demandTaskUpdated = value;
	}

	public void setPluginTaskUpdated(int value) {
		this.pluginTaskUpdated = value;
	}

	public void setSubtitleUpdated(int value) {
		this.subtitleUpdated = value;
	}
}
