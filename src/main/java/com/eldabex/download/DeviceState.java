/*
 * Holds the reported versions as bare protected fields with no accessors, reachable only from this
 * package or subclasses. All but sourceVersion match a cur field of Device, which has only
 * assignSourceVersion; as there, only the loop task has a strategy version.
 */
package com.eldabex.download;

import java.util.Date;

/**
 * What a device reports of itself in ReportAlive, saved by DbHandle.updateCurrentState.
 */
class DeviceState {
	protected String kernelVersion = null;
	protected String appVersion = null;
	protected int configId = 0;
	protected Date configVersion = null;

	protected int loopTaskId = 0;
	protected Date loopTaskVersion = null;
	protected Date loopFileVersion = null;
	protected Date loopPlayVersion = null;
	protected Date loopStrategyVersion = null;

	protected int demandTaskId = 0;
	protected Date demandTaskVersion = null;
	protected Date demandFileVersion = null;
	protected Date demandPlayVersion = null;

	protected int pluginTaskId = 0;
	protected Date pluginTaskVersion = null;
	protected Date pluginFileVersion = null;
	protected Date pluginPlayVersion = null;

	protected Date subtitleVersion = null;
	protected Date sourceVersion = null;
}
