package com.eldabex.download;

import java.util.Date;
import java.util.List;

/**
 * The sources of a device's assigned tasks and the version of that list.
 */
class DeviceSource {
	/**
	 * Null until set; VersionUtils.toString turns a null version into the 1970 text.
	 */
	protected Date version = null;
	protected List<Source> sources = null;

	public void setVersion(Date value) {
		this.version = value;
	}

	public void setSources(List<Source> value) {
		this.sources = value;
	}
}
