/*
 * Reads and updates the database records for devices, their assigned tasks, sources, configs,
 * schedules, subtitles and weather over a JDBC Connection that the caller supplies, and writes
 * device events, exceptions, play logs and key logs. One instance carries a customer id from its
 * constructor, and many queries and updates are limited to rows of that customer. Each method
 * builds its SQL, runs it on a fresh Statement, and closes the result set and statement in a
 * finally block. An SQLException is caught inside the method, so reads fall back to 0, false, null
 * or an empty list, and writes simply end. The caller opens and closes the connection.
 */
package com.eldabex.download;

import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

class DbHandle {
	public DbHandle(int customer_id) {
		customerId = customer_id;
	}
	/**
	 * Customer id set by the constructor and appended as CSTM_ID to the file, combined-file,
	 * config, event, exception, play-log and key-log statements, and to the last-download and
	 * alive-interval updates. The default of 0 is replaced by every constructor call.
	 */
	protected int customerId = 0;

	/**
	 * Looks up the customer that owns a device in tb_terminal. Being static, it needs no instance,
	 * and it returns an int of the same kind the constructor takes. A null connection or a device
	 * id of 0 throws IllegalArgumentException before any SQL runs.
	 */
	public static int readCustomerId(Connection dbcon, long device_id) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");
		if(device_id == 0)
			throw new IllegalArgumentException("invalid device id");
		String query = new StringBuilder("SELECT CSTM_ID FROM tb_terminal WHERE DEV_ID=")
			.append(device_id)
			.append(" LIMIT 0, 1")
			.toString();
		// Stays 0 when the device has no row or the query fails, so callers cannot tell those two
		// cases apart from the result.
		int customer_id = 0;

		Statement dbcmd = null;
		ResultSet dbdr = null;
		try {
			dbcmd = dbcon.createStatement();
			dbdr = dbcmd.executeQuery(query);
			// LIMIT 0, 1 returns at most one row, so only the first match is read.
			if(dbdr != null&&dbdr.next())
				customer_id = dbdr.getInt("CSTM_ID");
		} catch (SQLException e) {
		} finally {
			try {
				if(dbdr != null) dbdr.close();
				if(dbcmd != null) dbcmd.close();
			} catch (SQLException e) {}
		}

		return customer_id;
	}

	/**
	 * Runs an existence query and returns true when it yields at least one row. Returns false when
	 * there is no row or an SQLException occurs. Every validX method with numeric arguments builds
	 * its query and delegates here.
	 */
	protected boolean queryExsit(Connection dbcon, String query) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");

		Statement dbcmd = null;
		ResultSet dbdr = null;
		try {
			dbcmd = dbcon.createStatement();
			dbdr = dbcmd.executeQuery(query);
			return (dbdr != null&&dbdr.next());
		} catch (SQLException e) {
			return false;
		} finally {
			try {
				if(dbdr != null) dbdr.close();
				if(dbcmd != null) dbcmd.close();
			} catch (SQLException e) {}
		}
	}

	/**
	 * Same existence check, but the query holds exactly one ? placeholder, bound to param at index
	 * 1. validApp and validKernel use it so the version string is sent as a parameter, not spliced
	 * into the SQL.
	 */
	private boolean queryExsit(Connection dbcon, String query, String param) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");

		PreparedStatement dbcmd = null;
		ResultSet dbdr = null;
		try {
			dbcmd = dbcon.prepareStatement(query);
			dbcmd.setString(1, param);
			dbdr = dbcmd.executeQuery();
			return (dbdr != null&&dbdr.next());
		} catch (SQLException e) {
			return false;
		} finally {
			try {
				if(dbdr != null) dbdr.close();
				if(dbcmd != null) dbcmd.close();
			} catch (SQLException e) {}
		}
	}

	/**
	 * True when tb_terminal has a row for the device, whatever its customer. A device id of 0
	 * returns false here instead of throwing, unlike most methods in this class.
	 */
	public boolean validDevice(Connection dbcon, long device_id) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");
		if(device_id == 0)
			return false;

		String query = new StringBuilder("SELECT 1 FROM tb_terminal WHERE DEV_ID=")
			.append(device_id)
			.append(" LIMIT 0, 1")
			.toString();
		return queryExsit(dbcon, query);
	}

	/**
	 * True when the file id exists for this customer either in tb_file or in tb_file_dustbin, so a
	 * file moved to the dustbin still counts as valid. A file id of 0 returns false.
	 */
	public boolean validFile(Connection dbcon, long file_id) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");
		if(file_id == 0)
			return false;

		// Selecting from the one-row derived table (SELECT 1) and filtering with EXISTS ... OR
		// EXISTS yields exactly one row when either table matches and none otherwise, which is
		// what queryExsit tests.
		String query = new StringBuilder("SELECT 1 AS FILE_EXIST FROM (SELECT 1) AS TB WHERE EXISTS(")
			.append(" SELECT 1 FROM tb_file WHERE CSTM_ID=")
			.append(customerId)
			.append(" AND FILE_ID=")
			.append(file_id)
			.append(" LIMIT 0, 1) ")
			.append("OR EXISTS( ")
			.append("SELECT 1 FROM tb_file_dustbin WHERE CSTM_ID=")
			.append(customerId)
			.append(" AND FILE_ID=")
			.append(file_id)
			.append(" LIMIT 0, 1) ")
			.toString();
		return queryExsit(dbcon, query);
	}

	/**
	 * True when tb_combin_file has a row for this customer with the given segment id; 0 returns
	 * false.
	 */
	public boolean validCombinFile(Connection dbcon, long segment_id) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");
		if(segment_id == 0)
			return false;

		String query = new StringBuilder("SELECT 1 FROM tb_combin_file WHERE CSTM_ID=")
			.append(customerId).append(" AND SEGMENT_ID=").append(segment_id)
			.append(" LIMIT 0, 1")
			.toString();
		return queryExsit(dbcon, query);
	}

	/**
	 * True when the device's assigned app version equals the given version after trimming. The
	 * comparison is done by the database on the bound parameter.
	 */
	public boolean validApp(Connection dbcon, long device_id, String version) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");
		if(device_id == 0)
			return false;
		// trimToNull turns null, empty and whitespace-only input into null, so for example "  "
		// returns false without a query, while " 2.1 " is compared as "2.1".
		if(null == (version = StringUtils.trimToNull( version )))
			return false;

		String query = new StringBuilder("SELECT 1 FROM TB_TERMINAL WHERE DEV_ID=")
			.append(device_id)
			.append(" AND ASSIGN_APP=?")
			.toString();
		return queryExsit(dbcon, query, version);
	}

	/**
	 * Same check as validApp against the ASSIGN_KERNEL column: device id 0 or a blank version
	 * returns false, and the trimmed version is bound as a parameter.
	 */
	public boolean validKernel(Connection dbcon, long device_id, String version) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");
		if(device_id == 0)
			return false;
		if(null == (version = StringUtils.trimToNull( version )))
			return false;

		String query = new StringBuilder("SELECT 1 FROM tb_terminal WHERE DEV_ID=")
			.append(device_id)
			.append(" AND ASSIGN_KERNEL=?")
			.toString();
		return queryExsit(dbcon, query, version);
	}

	/**
	 * True when the task id is assigned to the device as its loop, demand or plugin task; matching
	 * any one of the three columns is enough. A device id or task id of 0 throws instead of
	 * returning false.
	 */
	public boolean validTask(Connection dbcon, long device_id, int task_id) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");
		if(device_id == 0)
			throw new IllegalArgumentException("invalid device id");
		if(task_id == 0)
			throw new IllegalArgumentException("invalid task id");

		String query = new StringBuilder("SELECT 1 FROM TB_TERMINAL WHERE DEV_ID=")
			.append(device_id)
			.append(" AND (ASSIGN_LOOPTASK_ID=").append(task_id)
			.append(" OR ASSIGN_DEMANDTASK_ID=").append(task_id)
			.append(" OR ASSIGN_PLUGINTASK_ID=").append(task_id)
			.append(")")
			.toString();
		return queryExsit(dbcon, query);
	}
	/**
	 * Narrower form of validTask that only accepts a match on ASSIGN_LOOPTASK_ID, so a demand or
	 * plugin task with the same id returns false.
	 */
	public boolean validloopTask(Connection dbcon, long device_id, int task_id) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");
		if(device_id == 0)
			throw new IllegalArgumentException("invalid device id");
		if(task_id == 0)
			throw new IllegalArgumentException("invalid loop task id");

		String query = new StringBuilder("SELECT 1 FROM TB_TERMINAL WHERE DEV_ID=")
			.append(device_id)
			.append(" AND ASSIGN_LOOPTASK_ID=").append(task_id)
			.toString();
		return queryExsit(dbcon, query);
	}

	/**
	 * Returns the CONFIG_XML text of this customer's config with the given id. The result is null
	 * when no row matches or the query fails. A config id of 0 throws.
	 */
	public String getConfig(Connection dbcon, int config_id) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");
		if(config_id == 0)
			throw new IllegalArgumentException("invalid config id");

		String query = new StringBuilder("SELECT CONFIG_XML FROM tb_config WHERE CSTM_ID=")
			.append(customerId)
			.append(" AND CONFIG_ID=")
			.append(config_id)
			.toString();

		Statement dbcmd = null;
		ResultSet dbdr = null;
		String xml = null;
		try {
			dbcmd = dbcon.createStatement();
			dbdr = dbcmd.executeQuery(query);
			if(dbdr.next())
				xml = dbdr.getString("CONFIG_XML");
		} catch (SQLException e) {
			xml = null;
		} finally {
			try {
				if(dbdr != null) dbdr.close();
				if(dbcmd != null) dbcmd.close();
			} catch (SQLException e) {}
		}
		return xml;
	}

	/**
	 * Convenience overload that records the event with ext_int set to 0.
	 */
	public void logEvent(Connection dbcon, long device_id, int event, String ext_string) {
		logEvent( dbcon, device_id, event, 0, ext_string );
	}
	/**
	 * Inserts one row into tb_terminal_event stamped with the database's NOW() and scoped to this
	 * customer. The numeric values are appended into the SQL text and only ext_string is bound as
	 * a parameter.
	 */
	public void logEvent(Connection dbcon, long device_id, int event, int ext_int, String ext_string) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");
		if(device_id == 0)
			throw new IllegalArgumentException("invalid device id");
		// Cuts the text to its first 100 characters before binding, so a 130-character string is
		// stored as characters 0 to 99. Strings of 100 characters or fewer pass unchanged.
		if(ext_string.length() > 100)
			ext_string = ext_string.substring(0, 100);

		String insert = new StringBuilder("INSERT INTO tb_terminal_event(CSTM_ID,DEV_ID,DATE_TIME,EVENT,EXT_INT,EXT_STRING) VALUES(")
			.append(customerId).append(",")
			.append(device_id).append(",NOW(),")
			.append(event).append(",")
			.append(ext_int).append(",?)")
			.toString();
		PreparedStatement dbcmd = null;
		try {
			dbcmd = dbcon.prepareStatement( insert );
			dbcmd.setString(1, ext_string);
			dbcmd.execute();
		} catch (SQLException e) {
		} finally {
			try {
				if(dbcmd != null) dbcmd.close();
			} catch (SQLException e) {}
		}
	}

	/**
	 * Sets LAST_DOWNLOAD to the database's current time for the device, but only when the device
	 * row belongs to this customer; otherwise no row changes.
	 */
	public void updateLastDownloadTime(Connection dbcon, long device_id) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");
		if(device_id == 0)
			throw new IllegalArgumentException("invalid device id");

		String update = new StringBuilder("UPDATE tb_terminal SET LAST_DOWNLOAD=NOW() WHERE CSTM_ID=")
			.append(customerId).append(" AND DEV_ID=").append(device_id)
			.toString();
		Statement dbcmd = null;
		try {
			dbcmd = dbcon.createStatement();
			dbcmd.execute( update );
		} catch (SQLException e) {
		} finally {
			try {
				if(dbcmd != null) dbcmd.close();
			} catch (SQLException e) {}
		}
	}
	/**
	 * Compares two version dates where a missing date counts as equal to VersionUtils.date1970.
	 * Both null gives true; one null gives true only when the other equals that constant;
	 * otherwise Date.equals decides. updateCurrentState uses it to compare reported and assigned
	 * versions.
	 */
	public static boolean versionEquals(Date v1, Date v2) {
		if(v1 == null&&v2 == null) return true;
		if(v1 != null&&v2 == null) return v1.equals( VersionUtils.date1970 );
		if(v1 == null&&v2 != null) return v2.equals( VersionUtils.date1970 );
		return v1.equals( v2 );
	}
	/**
	 * Writes the state a device reports into its tb_terminal row. LAST_ALIVE is always refreshed;
	 * every other CUR_ column is added to the SET clause only when the reported value differs from
	 * the one already held in device, so unchanged columns are not rewritten. The download
	 * progress columns are reset when the reported state matches what was assigned for the pending
	 * download type. The update matches on DEV_ID alone.
	 */
	public void updateCurrentState(Connection dbcon, Device device, DeviceState current) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");
		if(device != null&&device.deviceId != 0)
			;
		else
			throw new IllegalArgumentException("invalid device");
		if(null == current)
			throw new IllegalArgumentException("current state cannot null");

		// Version dates are written as quoted text in yyyy-MM-dd HH:mm:ss form, so parts of a
		// second are dropped.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Starting value of the SET clause; every later change is appended with a leading comma,
		// so the clause stays valid however many columns are added.
		String field = "LAST_ALIVE=NOW()";
		// Values for the ? placeholders, in the order their columns are appended; the binding loop
		// uses list position plus one as the JDBC index.
		List<String> params = new ArrayList<String>();

		// Kernel comes before app, so when both changed the clause ends with
		// ",CUR_KERNEL=?,CUR_APP=?" and params holds [kernel, app], bound at indexes 1 and 2. A
		// reported kernel of null is also written, as a bound null.
		if(current.kernelVersion == null
			||current.kernelVersion.equalsIgnoreCase(device.curKernelVersion) == false) {
			field = new StringBuilder(field).append(",CUR_KERNEL=?").toString();
			params.add(current.kernelVersion);
		}
		// The app version is compared case-insensitively, so "V2" reported against a stored "v2"
		// adds nothing.
		if(device.curAppVersion == null
			||current.appVersion.equalsIgnoreCase(device.curAppVersion) == false) {
			field = new StringBuilder(field).append(",CUR_APP=?").toString();
			params.add(current.appVersion);
		}
		// Task and config ids are ints, so they are appended directly without a placeholder.
		if(current.configId != device.curConfigId)
			field = new StringBuilder(field).append(",CUR_CONFIG_ID=").append(current.configId).toString();
		// Each version date is rewritten when the stored value is null or differs from the
		// reported one; the same pattern repeats for every loop, demand, plugin and subtitle
		// version below.
		if(device.curConfigVersion == null
			||current.configVersion.equals(device.curConfigVersion) == false)
			field = new StringBuilder(field).append(",CUR_CONFIG_VERSION='").append(fmt.format(current.configVersion)).append("'").toString();
		if(current.loopTaskId != device.curLoopTaskId)
			field = new StringBuilder(field).append(",CUR_LOOPTASK_ID=").append(current.loopTaskId).toString();
		if(device.curLoopTaskVersion == null
			||current.loopTaskVersion.equals(device.curLoopTaskVersion) == false)
			field = new StringBuilder(field).append(",CUR_LOOPTASK_VERSION='").append(fmt.format(current.loopTaskVersion)).append("'").toString();
		if(device.curLoopFileVersion == null
			||current.loopFileVersion.equals(device.curLoopFileVersion) == false)
			field = new StringBuilder(field).append(",CUR_LOOPFILE_VERSION='").append(fmt.format(current.loopFileVersion)).append("'").toString();
		if(device.curLoopPlayVersion == null
			||current.loopPlayVersion.equals(device.curLoopPlayVersion) == false)
			field = new StringBuilder(field).append(",CUR_LOOPPLAY_VERSION='").append(fmt.format(current.loopPlayVersion)).append("'").toString();
		if(device.curLoopStrategyVersion == null
			||current.loopStrategyVersion.equals(device.curLoopStrategyVersion) == false)
			field = new StringBuilder(field).append(",CUR_LOOPSTRATEGY_VERSION='").append(fmt.format(current.loopStrategyVersion)).append("'").toString();
		if(current.demandTaskId != device.curDemandTaskId)
			field = new StringBuilder(field).append(",CUR_DEMANDTASK_ID=").append(current.demandTaskId).toString();
		if(device.curDemandTaskVersion == null
			||current.demandTaskVersion.equals(device.curDemandTaskVersion) == false)
			field = new StringBuilder(field).append(",CUR_DEMANDTASK_VERSION='").append(fmt.format(current.demandTaskVersion)).append("'").toString();
		if(device.curDemandFileVersion == null
			||current.demandFileVersion.equals(device.curDemandFileVersion) == false)
			field = new StringBuilder(field).append(",CUR_DEMANDFILE_VERSION='").append(fmt.format(current.demandFileVersion)).append("'").toString();
		if(device.curDemandPlayVersion == null
			||current.demandPlayVersion.equals(device.curDemandPlayVersion) == false)
			field = new StringBuilder(field).append(",CUR_DEMANDPLAY_VERSION='").append(fmt.format(current.demandPlayVersion)).append("'").toString();
		if(current.pluginTaskId != device.curPluginTaskId)
			field = new StringBuilder(field).append(",CUR_PLUGINTASK_ID=").append(current.pluginTaskId).toString();
		if(device.curPluginTaskVersion == null
			||current.pluginTaskVersion.equals(device.curPluginTaskVersion) == false)
			field = new StringBuilder(field).append(",CUR_PLUGINTASK_VERSION='").append(fmt.format(current.pluginTaskVersion)).append("'").toString();
		if(device.curPluginFileVersion == null
			||current.pluginFileVersion.equals(device.curPluginFileVersion) == false)
			field = new StringBuilder(field).append(",CUR_PLUGINFILE_VERSION='").append(fmt.format(current.pluginFileVersion)).append("'").toString();
		if(device.curPluginPlayVersion == null
			||current.pluginPlayVersion.equals(device.curPluginPlayVersion) == false)
			field = new StringBuilder(field).append(",CUR_PLUGINPLAY_VERSION='").append(fmt.format(current.pluginPlayVersion)).append("'").toString();
		if(device.curSubtitleVersion == null
			||current.subtitleVersion.equals(device.curSubtitleVersion) == false)
			field = new StringBuilder(field).append(",CUR_SUBTITLE_VERSION='").append(fmt.format(current.subtitleVersion)).append("'").toString();

		// Stays false for any download type not listed in the switch, so an unknown type never
		// resets progress.
		boolean clearDownload = false;
		// The contents, meta file, meta font and TTS types share the task check; the app and kernel
		// types compare versions. Any other type leaves the progress untouched.
		switch(device.downloadType ) {
		case DownloadType.DOWNLOAD_CONTENTS:
		case DownloadType.DOWNLOAD_METAFILE:
		case DownloadType.DOWNLOAD_METAFONT:
		case DownloadType.DOWNLOAD_TTSFILE:
			// Every one of the three task kinds must be settled. A kind is settled when nothing is
			// assigned (id 0) or the reported id equals the assigned id and all its versions match
			// by versionEquals. For example, with no demand or plugin task assigned and a loop
			// task 5 reported with all four versions equal to the assigned ones, the result is
			// true; one differing loop version makes it false.
			clearDownload = ((device.assignLoopTaskId == 0
					||(current.loopTaskId == device.assignLoopTaskId
					&&versionEquals(current.loopTaskVersion, device.assignLoopTaskVersion)
					&&versionEquals(current.loopFileVersion, device.assignLoopFileVersion)
					&&versionEquals(current.loopPlayVersion, device.assignLoopPlayVersion)
					&&versionEquals(current.loopStrategyVersion, device.assignLoopStrategyVersion)))
				&&(device.assignDemandTaskId == 0
					||(current.demandTaskId == device.assignDemandTaskId
					&&versionEquals(current.demandTaskVersion, device.assignDemandTaskVersion)
					&&versionEquals(current.demandFileVersion, device.assignDemandFileVersion)
					&&versionEquals(current.demandPlayVersion, device.assignDemandPlayVersion)))
				&&(device.assignPluginTaskId == 0
					||(current.pluginTaskId == device.assignPluginTaskId
					&&versionEquals(current.pluginTaskVersion, device.assignPluginTaskVersion)
					&&versionEquals(current.pluginFileVersion, device.assignPluginFileVersion)
					&&versionEquals(current.pluginPlayVersion, device.assignPluginPlayVersion))))
				;
			break;
		// For an app download, progress is cleared once the reported app version equals the
		// assigned one, ignoring case.
		case DownloadType.DOWNLOAD_APP:
			clearDownload = current.appVersion.equalsIgnoreCase(device.assignAppVersion);
			break;
		case DownloadType.DOWNLOAD_KERNEL:
			clearDownload = current.kernelVersion.equalsIgnoreCase(device.assignKernelVersion);
			break;
		default:
			break;
		}
		// Zeroes the total, finished count and type in the same statement as the state columns, so
		// the state and the reset are written together.
		if(clearDownload)
			field = new StringBuilder(field).append(",DOWNLOAD_TOTAL=0,DOWNLOAD_FINISHED=0,DOWNLOAD_TYPE=0").toString();

		// Example result: "UPDATE tb_terminal SET LAST_ALIVE=NOW(),CUR_APP=? WHERE DEV_ID=42" when
		// only the app version changed on device 42.
		String update = new StringBuilder("UPDATE tb_terminal SET ")
			.append(field)
			.append(" WHERE DEV_ID=")
			.append(device.deviceId)
			.toString();

		PreparedStatement dbcmd = null;
		try {
			dbcmd = dbcon.prepareStatement( update );
			// Binds params in list order, matching the order the placeholders were appended to
			// field.
			for(int i = 0; i < params.size(); i++)
				dbcmd.setString(i + 1, params.get(i));
			dbcmd.execute();
		} catch (SQLException e) {
		} finally {
			try {
				if(dbcmd != null) dbcmd.close();
			} catch (SQLException e) {}
		}
	}
	/**
	 * Stores the download type and the total and finished amounts exactly as given, matching on
	 * DEV_ID only, not on this customer. A device id of 0 throws.
	 */
	public void updateDownloadProgress(Connection dbcon, long device_id, int type, long total, long finished) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");
		if(device_id == 0)
			throw new IllegalArgumentException("invalid device id");

		String update = new StringBuilder("UPDATE tb_terminal SET DOWNLOAD_TYPE=").append(type).append(",")
			.append("DOWNLOAD_TOTAL=").append(total).append(",")
			.append("DOWNLOAD_FINISHED=").append(finished).append(" ")
			.append("WHERE DEV_ID=").append(device_id)
			.toString();

		Statement dbcmd = null;
		try {
			dbcmd = dbcon.createStatement();
			dbcmd.execute( update );
		} catch (SQLException e) {
		} finally {
			try {
				if(dbcmd != null) dbcmd.close();
			} catch (SQLException e) {}
		}
	}

	/**
	 * Sets ALIVE_INTERVAL for the device, limited to rows of this customer; for a device of
	 * another customer no row changes.
	 */
	public void updateAliveInterval(Connection dbcon, long device_id, int alive_interval) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");
		if(device_id == 0)
			throw new IllegalArgumentException("invalid device id");

		String update = new StringBuilder("UPDATE tb_terminal SET ALIVE_INTERVAL=").append(alive_interval).append(" ")
			.append("WHERE CSTM_ID=").append(customerId)
			.append(" AND DEV_ID=").append(device_id)
			.toString();
		Statement dbcmd = null;
		try {
			dbcmd = dbcon.createStatement();
			dbcmd.execute( update );
		} catch (SQLException e) {
		} finally {
			try {
				if(dbcmd != null) dbcmd.close();
			} catch (SQLException e) {}
		}
	}

	/**
	 * Loads one device with all its assigned and current settings from the view vw_terminal_detail
	 * into a new Device. Returns null when the view has no row for the id or the query fails. The
	 * view is not filtered by this customer; CSTM_ID comes from the row itself.
	 */
	public Device read(Connection dbcon, long device_id) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");
		if(device_id == 0)
			throw new IllegalArgumentException("invalid device id");

		String query = new StringBuilder("SELECT CSTM_ID, DEV_ID, NAME, DESCP, GROUP_ID, GROUP_NAME, ")
			.append("CITY_ID, CITY_NAME, CREATE_TIME, CREATE_USER, ")
			.append("ASSIGN_KERNEL, ASSIGN_APP, CUR_KERNEL, CUR_APP, ")
			.append("ASSIGN_CONFIG_ID, ASSIGN_CONFIG_NAME, ASSIGN_CONFIG_VERSION, CUR_CONFIG_ID, CUR_CONFIG_NAME, CUR_CONFIG_VERSION, ")
			.append("ASSIGN_LOOPTASK_ID, ASSIGN_LOOPTASK_NAME, ASSIGN_LOOPTASK_VERSION, ASSIGN_LOOPFILE_VERSION, ASSIGN_LOOPPLAY_VERSION, ASSIGN_LOOPSTRATEGY_VERSION, ")
			.append("CUR_LOOPTASK_ID, CUR_LOOPTASK_NAME, CUR_LOOPTASK_VERSION, CUR_LOOPFILE_VERSION, CUR_LOOPPLAY_VERSION, CUR_LOOPSTRATEGY_VERSION, ")
			.append("ASSIGN_DEMANDTASK_ID, ASSIGN_DEMANDTASK_NAME, ASSIGN_DEMANDTASK_VERSION, ASSIGN_DEMANDFILE_VERSION, ASSIGN_DEMANDPLAY_VERSION, ")
			.append("CUR_DEMANDTASK_ID, CUR_DEMANDTASK_NAME, CUR_DEMANDTASK_VERSION, CUR_DEMANDFILE_VERSION, CUR_DEMANDPLAY_VERSION, ")
			.append("ASSIGN_PLUGINTASK_ID, ASSIGN_PLUGINTASK_NAME, ASSIGN_PLUGINTASK_VERSION, ASSIGN_PLUGINFILE_VERSION, ASSIGN_PLUGINPLAY_VERSION, ")
			.append("CUR_PLUGINTASK_ID, CUR_PLUGINTASK_NAME, CUR_PLUGINTASK_VERSION, CUR_PLUGINFILE_VERSION, CUR_PLUGINPLAY_VERSION, ")
			.append("ASSIGN_SOURCE_VERSION, ")
			.append("REST_SCHEDULE, STANDBY_SCHEDULE, CAPTURE_SCHEDULE, DEMAND_SCHEDULE, SCHEDULE_VERSION, ")
			.append("SUBTITLE, SUBTITLE_VERSION, CUR_SUBTITLE_VERSION, ")
			.append("ONLINE_STATE, LOGON_TIME, LOGOFF_TIME, DOWNLOAD_TOTAL, DOWNLOAD_FINISHED, DOWNLOAD_TYPE, POWERON, POWEROFF, ")
			.append("ALIVE_INTERVAL, LAST_ALIVE, LAST_PATROL, LAST_DOWNLOAD, KERNEL_UPDATED, APP_UPDATED, ")
			.append("CONFIG_UPDATED, LOOPTASK_UPDATED, DEMANDTASK_UPDATED, PLUGINTASK_UPDATED, SUBTITLE_UPDATED ")
			.append("FROM vw_terminal_detail WHERE DEV_ID=")
			.append(Long.toString( device_id ))
			.toString();

		Statement dbcmd = null;
		ResultSet dbdr = null;
		try {
			dbcmd = dbcon.createStatement();
			dbdr = dbcmd.executeQuery(query);
			// Only the first row is mapped; each setter takes the column of the same meaning, with
			// versions and times read as timestamps.
			if(dbdr != null&&dbdr.next()) {
				Device device = new Device();
				device.setCustomerId( dbdr.getInt("CSTM_ID") );
				device.setDeviceId( dbdr.getLong("DEV_ID") );
				device.setDeviceName( dbdr.getString("NAME") );
				device.setDescription( dbdr.getString("DESCP") );
				device.setCreateTime( dbdr.getTimestamp("CREATE_TIME") );
				device.setCreateUser( dbdr.getString("CREATE_USER") );
				device.setCityId( dbdr.getInt("CITY_ID") );
				device.setCityName( dbdr.getString("CITY_NAME") );
				device.setGroupId( dbdr.getInt("GROUP_ID") );
				device.setGroupName( dbdr.getString("GROUP_NAME") );
				device.setAssignKernelVersion( dbdr.getString("ASSIGN_KERNEL") );
				device.setAssignAppVersion( dbdr.getString("ASSIGN_APP") );
				device.setCurKernelVersion( dbdr.getString("CUR_KERNEL") );
				device.setCurAppVersion( dbdr.getString("CUR_APP") );
				device.setAssignConfigId( dbdr.getInt("ASSIGN_CONFIG_ID") );
				device.setAssignConfigName( dbdr.getString("ASSIGN_CONFIG_NAME") );
				device.setAssignConfigVersion( dbdr.getTimestamp("ASSIGN_CONFIG_VERSION") );
				device.setCurConfigId( dbdr.getInt("CUR_CONFIG_ID") );
				device.setCurConfigName(dbdr.getString("CUR_CONFIG_NAME") );
				device.setCurConfigVersion(dbdr.getTimestamp("CUR_CONFIG_VERSION") );
				device.setAssignLoopTaskId( dbdr.getInt("ASSIGN_LOOPTASK_ID") );
				device.setAssignLoopTaskName( dbdr.getString("ASSIGN_LOOPTASK_NAME") );
				device.setAssignLoopTaskVersion( dbdr.getTimestamp("ASSIGN_LOOPTASK_VERSION") );
				device.setAssignLoopFileVersion( dbdr.getTimestamp("ASSIGN_LOOPFILE_VERSION") );
				device.setAssignLoopPlayVersion( dbdr.getTimestamp("ASSIGN_LOOPPLAY_VERSION") );
				device.setAssignLoopStrategyVersion( dbdr.getTimestamp("ASSIGN_LOOPSTRATEGY_VERSION") );
				device.setCurLoopTaskId( dbdr.getInt("CUR_LOOPTASK_ID") );
				device.setCurLoopTaskName(dbdr.getString("CUR_LOOPTASK_NAME") );
				device.setCurLoopTaskVersion(dbdr.getTimestamp("CUR_LOOPTASK_VERSION") );
				device.setCurLoopFileVersion(dbdr.getTimestamp("CUR_LOOPFILE_VERSION") );
				device.setCurLoopPlayVersion(dbdr.getTimestamp("CUR_LOOPPLAY_VERSION") );
				device.setCurLoopStrategyVersion(dbdr.getTimestamp("CUR_LOOPSTRATEGY_VERSION") );
				device.setAssignDemandTaskId( dbdr.getInt("ASSIGN_DEMANDTASK_ID") );
				device.setAssignDemandTaskName( dbdr.getString("ASSIGN_DEMANDTASK_NAME") );
				device.setAssignDemandTaskVersion( dbdr.getTimestamp("ASSIGN_DEMANDTASK_VERSION") );
				device.setAssignDemandFileVersion( dbdr.getTimestamp("ASSIGN_DEMANDFILE_VERSION") );
				device.setAssignDemandPlayVersion( dbdr.getTimestamp("ASSIGN_DEMANDPLAY_VERSION") );
				device.setCurDemandTaskId( dbdr.getInt("CUR_DEMANDTASK_ID") );
				device.setCurDemandTaskName(dbdr.getString("CUR_DEMANDTASK_NAME") );
				device.setCurDemandTaskVersion(dbdr.getTimestamp("CUR_DEMANDTASK_VERSION") );
				device.setCurDemandFileVersion(dbdr.getTimestamp("CUR_DEMANDFILE_VERSION") );
				device.setCurDemandPlayVersion(dbdr.getTimestamp("CUR_DEMANDPLAY_VERSION") );
				device.setAssignPluginTaskId( dbdr.getInt("ASSIGN_PLUGINTASK_ID") );
				device.setAssignPluginTaskName( dbdr.getString("ASSIGN_PLUGINTASK_NAME") );
				device.setAssignPluginTaskVersion( dbdr.getTimestamp("ASSIGN_PLUGINTASK_VERSION") );
				device.setAssignPluginFileVersion( dbdr.getTimestamp("ASSIGN_PLUGINFILE_VERSION") );
				device.setAssignPluginPlayVersion( dbdr.getTimestamp("ASSIGN_PLUGINPLAY_VERSION") );
				device.setCurPluginTaskId( dbdr.getInt("CUR_PLUGINTASK_ID") );
				device.setCurPluginTaskName(dbdr.getString("CUR_PLUGINTASK_NAME") );
				device.setCurPluginTaskVersion(dbdr.getTimestamp("CUR_PLUGINTASK_VERSION") );
				device.setCurPluginFileVersion(dbdr.getTimestamp("CUR_PLUGINFILE_VERSION") );
				device.setCurPluginPlayVersion(dbdr.getTimestamp("CUR_PLUGINPLAY_VERSION") );
				device.setAssignSourceVersion( dbdr.getTimestamp("ASSIGN_SOURCE_VERSION") );
				device.setRestSchedule( dbdr.getString("REST_SCHEDULE") );
				device.setStandBySchedule( dbdr.getString("STANDBY_SCHEDULE") );
				device.setCaptureSchedule( dbdr.getString("CAPTURE_SCHEDULE") );
				device.setDemandSchedule( dbdr.getString("DEMAND_SCHEDULE") );
				device.setScheduleVersion(  dbdr.getTimestamp("SCHEDULE_VERSION") );
				device.setSubtitle( dbdr.getString("SUBTITLE") );
				device.setSubtitleVersion( dbdr.getTimestamp("SUBTITLE_VERSION") );
				device.setCurSubtitleVersion( dbdr.getTimestamp("CUR_SUBTITLE_VERSION") );
				device.setOnlineState( dbdr.getInt("ONLINE_STATE") );
				device.setLogonTime( dbdr.getTimestamp("LOGON_TIME") );
				device.setLogoffTime( dbdr.getTimestamp("LOGOFF_TIME") );
				device.setDownloadTotal( dbdr.getLong("DOWNLOAD_TOTAL") );
				device.setDownloadFinished( dbdr.getLong("DOWNLOAD_FINISHED") );
				device.setDownloadType( dbdr.getInt("DOWNLOAD_TYPE") );
				device.setPowerOn( dbdr.getInt("POWERON") );
				device.setPowerOff( dbdr.getInt("POWEROFF") );
				device.setAliveInterval( dbdr.getInt("ALIVE_INTERVAL") );
				device.setLastAlive( dbdr.getTimestamp("LAST_ALIVE") );
				device.setLastPatrol( dbdr.getTimestamp("LAST_PATROL") );
				device.setLastDownload( dbdr.getTimestamp("LAST_DOWNLOAD") );
				device.setKernelUpdated( dbdr.getInt("KERNEL_UPDATED") );
				device.setAppUpdated( dbdr.getInt("APP_UPDATED") );
				device.setConfigUpdated( dbdr.getInt("CONFIG_UPDATED") );
				device.setLoopTaskUpdated( dbdr.getInt("LOOPTASK_UPDATED") );
				device.setDemandTaskUpdated( dbdr.getInt("DEMANDTASK_UPDATED") );
				device.setPluginTaskUpdated( dbdr.getInt("PLUGINTASK_UPDATED") );
				device.setSubtitleUpdated( dbdr.getInt("SUBTITLE_UPDATED") );
				return device;
			}
		} catch (SQLException e) {
		} finally {
			try {
				if(dbdr != null) dbdr.close();
				if(dbcmd != null) dbcmd.close();
			} catch (SQLException e) {}
		}
		// Reached when no row was found or an SQLException was caught.
		return null;
	}

	/**
	 * Returns this customer's config with the given id, but only when the device's row in
	 * tb_terminal also has that CONFIG_ID. If the device points at another config, the result is
	 * null even when the config exists.
	 */
	public Config readConfig(Connection dbcon, long device_id, int config_id) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");
		if(device_id == 0)
			throw new IllegalArgumentException("invalid device id");
		if(config_id == 0)
			throw new IllegalArgumentException("invalid config id");

		// The EXISTS subquery ties the config to the device in the same statement, so no second
		// round trip is needed.
		String query = new StringBuilder("SELECT CONFIG_ID, CONFIG_XML, VERSION FROM tb_config WHERE CSTM_ID=")
			.append(customerId).append(" ")
			.append("AND CONFIG_ID=").append(config_id).append(" ")
			.append("AND EXISTS (SELECT 1 FROM tb_terminal ")
			.append("WHERE DEV_ID=").append(device_id)
			.append(" AND CONFIG_ID=").append(config_id)
			.append(")")
			.toString();

		Config config = null;
		Statement dbcmd = null;
		ResultSet dbdr = null;
		try {
			dbcmd = dbcon.createStatement();
			dbdr = dbcmd.executeQuery(query);
			if(dbdr != null&&dbdr.next()) {
				config = new Config();
				config.setId( dbdr.getInt("CONFIG_ID") );
				config.setXml( dbdr.getString("CONFIG_XML") );
				config.setVersion( dbdr.getTimestamp("VERSION") );
			}
		} catch (SQLException e) {
		} finally {
			try {
				if(dbdr != null) dbdr.close();
				if(dbcmd != null) dbcmd.close();
			} catch (SQLException e) {}
		}
		return config;
	}

	/**
	 * Reads the device's subtitle text and version straight from tb_terminal. Returns null when
	 * the device has no row or the query fails; a row with empty columns still gives a Subtitle
	 * holding nulls.
	 */
	public Subtitle readSubtilte(Connection dbcon, long device_id) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");
		if(device_id == 0)
			throw new IllegalArgumentException("invalid device id");

		String query = new StringBuilder("SELECT SUBTITLE, SUBTITLE_VERSION ")
			.append("FROM tb_terminal WHERE DEV_ID=")
			.append(device_id)
			.toString();

		Subtitle subtitle = null;
		Statement dbcmd = null;
		ResultSet dbdr = null;
		try {
			dbcmd = dbcon.createStatement();
			dbdr = dbcmd.executeQuery(query);
			if(dbdr != null&&dbdr.next()) {
				subtitle = new Subtitle();
				subtitle.setText( dbdr.getString("SUBTITLE") );
				subtitle.setVersion( dbdr.getTimestamp("SUBTITLE_VERSION") );
			}
		} catch (SQLException e) {
		} finally {
			try {
				if(dbdr != null) dbdr.close();
				if(dbcmd != null) dbcmd.close();
			} catch (SQLException e) {}
		}
		return subtitle;
	}

	/**
	 * Reads the rest, standby, capture and demand schedule texts and their shared version from the
	 * device row into a Schedule. Null when there is no row or the query fails.
	 */
	public Schedule readSchedule(Connection dbcon, long device_id) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");
		if(device_id == 0)
			throw new IllegalArgumentException("invalid device id");

		String query = new StringBuilder("SELECT REST_SCHEDULE, STANDBY_SCHEDULE, CAPTURE_SCHEDULE, DEMAND_SCHEDULE, SCHEDULE_VERSION ")
			.append("FROM tb_terminal WHERE DEV_ID=")
			.append(device_id)
			.toString();

		Schedule schedule = null;
		Statement dbcmd = null;
		ResultSet dbdr = null;
		try {
			dbcmd = dbcon.createStatement();
			dbdr = dbcmd.executeQuery(query);
			if(dbdr != null&&dbdr.next()) {
				schedule = new Schedule();
				schedule.setReset( dbdr.getString("REST_SCHEDULE") );
				schedule.setStandby( dbdr.getString("STANDBY_SCHEDULE") );
				schedule.setCapture( dbdr.getString("CAPTURE_SCHEDULE") );
				schedule.setDemand( dbdr.getString("DEMAND_SCHEDULE" ));
				schedule.setVersion( dbdr.getTimestamp("SCHEDULE_VERSION" ));
			}
		} catch (SQLException e) {
		} finally {
			try {
				if(dbdr != null) dbdr.close();
				if(dbcmd != null) dbcmd.close();
			} catch (SQLException e) {}
		}
		return schedule;
	}

	/**
	 * Collects the sources used by the device's assigned loop, demand and plugin tasks. One
	 * statement runs two queries in turn: first the three task ids and the source version, then a
	 * union over custom and system source tables. The returned DeviceSource always carries the
	 * version when the device row exists; its source list is set only when at least one source is
	 * found. Null means no device row or a failed query.
	 */
	public DeviceSource readSources(Connection dbcon, long device_id) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");
		if(device_id == 0)
			throw new IllegalArgumentException("invalid device id");

		DeviceSource ds = null;
		Statement dbcmd = null;
		ResultSet dbdr = null;
		try {
			dbcmd = dbcon.createStatement();

			// IFNULL maps a missing assignment to 0, so getInt gives 0 for both NULL and 0 and the
			// checks below treat both as no task.
			String query = new StringBuilder("SELECT IFNULL(ASSIGN_LOOPTASK_ID, 0) AS ASSIGN_LOOPTASK_ID, ")
				.append("IFNULL(ASSIGN_DEMANDTASK_ID, 0) AS ASSIGN_DEMANDTASK_ID, ")
				.append("IFNULL(ASSIGN_PLUGINTASK_ID, 0) AS ASSIGN_PLUGINTASK_ID, ")
				.append("ASSIGN_SOURCE_VERSION FROM tb_terminal WHERE DEV_ID=")
				.append(device_id)
				.toString();
			dbdr = dbcmd.executeQuery(query);
			if(dbdr != null&&dbdr.next()) {
				int loop = dbdr.getInt("ASSIGN_LOOPTASK_ID");
				int demand = dbdr.getInt("ASSIGN_DEMANDTASK_ID");
				int plugin = dbdr.getInt("ASSIGN_PLUGINTASK_ID");

				ds = new DeviceSource();
				ds.setVersion( dbdr.getTimestamp("ASSIGN_SOURCE_VERSION") );
				// The first result set is closed and nulled before the statement is reused. If the
				// second query never runs, finally then finds nothing left to close.
				dbdr.close();
				dbdr = null;

				// With no task assigned the method returns ds holding only the version, without
				// running the source query.
				if(loop != 0||demand != 0||plugin != 0) {
					String customSql = "";
					String systemSql = "";

					// One entry per task kind, null where that kind has no task, so the loop below
					// skips it.
					String[] sqlProgram = new String[] {
						(loop == 0) ? null : new StringBuilder("SELECT SOURCE_ID FROM tb_loop_source WHERE TASK_ID=").append(loop).toString(),
						(demand == 0) ? null : new StringBuilder("SELECT SOURCE_ID FROM tb_demand_source WHERE TASK_ID=").append(demand).toString(),
						(plugin == 0) ? null : new StringBuilder("SELECT SOURCE_ID FROM tb_plugin_source WHERE TASK_ID=").append(plugin).toString() };
					for(String sql : sqlProgram) {
						if(sql != null&&sql.length() > 0) {
							// Each assigned task contributes one subquery per origin, joined with
							// UNION. Custom sources are checked against tb_source and system
							// sources against tb_system_source.
							customSql = new StringBuilder(customSql)
								.append((customSql.length() > 0)?" UNION ":"")
								.append(sql).append(" AND ORIGIN=").append(ContentType.CUSTOM_SOURCE)
								.toString();
							systemSql = new StringBuilder(systemSql)
								.append((systemSql.length() > 0)?" UNION ":"")
								.append(sql).append(" AND ORIGIN=").append(ContentType.SYSTEM_SOURCE)
								.toString();
						}
					}
					// Both strings grow in the same loop and at least one task id is non-zero
					// here, so they are non-empty together. For loop task 5 and plugin task 7,
					// customSql becomes the loop and plugin subqueries, each filtered to
					// CUSTOM_SOURCE origin and joined by UNION; systemSql is the same with
					// SYSTEM_SOURCE.
					if(customSql.length() > 0||systemSql.length() > 0) {
						customSql = new StringBuilder("SELECT DISTINCT SOURCE_ID, VERSION, TYPE, ").append(ContentType.CUSTOM_SOURCE).append(" AS ORIGIN")
							.append(" FROM tb_source WHERE SOURCE_ID IN (").
							append(customSql).append(")")
							.toString();
						systemSql = new StringBuilder("SELECT DISTINCT SOURCE_ID, VERSION, TYPE, ").append(ContentType.SYSTEM_SOURCE).append(" AS ORIGIN")
							.append(" FROM tb_system_source WHERE SOURCE_ID IN (")
							.append(systemSql).append(")")
							.toString();
						// UNION also removes duplicate rows between the two tables, and sorting by
						// SOURCE_ID gives a stable order; each row keeps its origin constant so
						// callers can tell which table it came from.
						query = new StringBuilder("SELECT * FROM (")
							.append(customSql).append(" UNION ").append(systemSql)
							.append(") AS t ORDER BY SOURCE_ID ASC")
							.toString();
						dbdr = dbcmd.executeQuery( query );
						if(dbdr != null) {
							List<Source> sourceList = new ArrayList<Source>();
							while(dbdr.next()) {
								Source s = new Source();
								s.setSourceId( dbdr.getInt("SOURCE_ID") );
								s.setVersion( dbdr.getTimestamp("VERSION") );
								s.setSourceType( dbdr.getInt("TYPE") );
								s.setSourceOrigin( dbdr.getInt("ORIGIN") );
								sourceList.add( s );
							}
							// An empty result leaves the sources unset on ds instead of setting an
							// empty list.
							if(sourceList.size() > 0)
								ds.setSources( sourceList );
						}
					}
				}
				return ds;
			}
		} catch (SQLException e) {
		} finally {
			try {
				if(dbdr != null) dbdr.close();
				if(dbcmd != null) dbcmd.close();
			} catch (SQLException e) {}
		}
		// Reached when the device row is missing or an SQLException was caught anywhere, including
		// during the source query.
		return null;
	}

	/**
	 * Returns the device's CITY_ID, or 0 when the device has no row or the query fails.
	 */
	public int readCityId(Connection dbcon, long device_id) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");
		if(device_id == 0)
			throw new IllegalArgumentException("invalid device id");

		String query = new StringBuilder("SELECT CITY_ID FROM tb_terminal WHERE DEV_ID=")
			.append(device_id)
			.append(" LIMIT 0, 1")
			.toString();
		int city_id = 0;

		Statement dbcmd = null;
		ResultSet dbdr = null;
		try {
			dbcmd = dbcon.createStatement();
			dbdr = dbcmd.executeQuery(query);
			if(dbdr != null&&dbdr.next())
				city_id = dbdr.getInt("CITY_ID");
		} catch (SQLException e) {
		} finally {
			try {
				if(dbdr != null) dbdr.close();
				if(dbcmd != null) dbcmd.close();
			} catch (SQLException e) {}
		}

		return city_id;
	}

	/**
	 * Returns the weather rows for the device's city, joined through tb_terminal on CITY_ID and
	 * ordered by date. An empty list, not null, comes back when nothing matches or the query
	 * fails.
	 */
	public List<Weather> readWeathers(Connection dbcon, long device_id) {
		if(device_id == 0)
			throw new IllegalArgumentException("invalid device id");
		// The window is from today inclusive to today plus DAY_NUM exclusive, so with 3 it covers
		// today and the next two days, at most one row per date if tb_weather holds one per city
		// and day.
		final int DAY_NUM = 3;

		String query = new StringBuilder("SELECT WEATHER_DATE, WEATHER_TYPE, WEATHER_TEXT, HIGH,  LOW ")
			.append("FROM tb_weather AS w, tb_terminal AS t WHERE ")
			.append("t.DEV_ID=").append(device_id).append(" ")
			.append("AND w.CITY_ID=t.CITY_ID ")
			.append("AND w.WEATHER_DATE>=CURRENT_DATE() ")
			.append("AND w.WEATHER_DATE<TIMESTAMPADD(DAY,").append(DAY_NUM).append(",CURRENT_DATE()) ")
			.append("ORDER BY WEATHER_DATE ASC")
			.toString();

		List<Weather> weatherList = new ArrayList<Weather>();
		Statement dbcmd = null;
		ResultSet dbdr = null;
		try {
			dbcmd = dbcon.createStatement();
			dbdr = dbcmd.executeQuery( query );
			if(dbdr != null) {
				while(dbdr.next()) {
					Weather weather = new Weather();
					weather.setWeatherDate( dbdr.getDate("WEATHER_DATE") );
					weather.setWeatherType( dbdr.getInt("WEATHER_TYPE") );
					weather.setWeatherText( dbdr.getString("WEATHER_TEXT") );
					weather.setHight( dbdr.getInt("HIGH"));
					weather.setLow( dbdr.getInt("LOW"));
					weatherList.add(weather);
				}
			}
		} catch (SQLException e) {
		} finally {
			try {
				if(dbdr != null) dbdr.close();
				if(dbcmd != null) dbcmd.close();
			} catch(SQLException e) {}
		}

		return weatherList;
	}

	/**
	 * Convenience overload that records the exception with ext_int set to 0.
	 */
	public void logException(Connection dbcon, long device_id, int exception, String ext_string) {
		logException(dbcon, device_id, exception, 0, ext_string);
	}

	/**
	 * Inserts one row into tb_exception stamped with the database's NOW() and scoped to this
	 * customer. Unlike logEvent, ext_string is bound without being cut to 100 characters.
	 */
	public void logException(Connection dbcon, long device_id, int exception, int ext_int, String ext_string) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");
		if(device_id == 0)
			throw new IllegalArgumentException("invalid device id");

		String insert = new StringBuilder("INSERT INTO tb_exception(CSTM_ID,DEV_ID,DATE_TIME,EXCEPTION,EXT_INT,EXT_STRING) VALUES(")
			.append(customerId).append(",")
			.append(device_id).append(",NOW(),")
			.append(exception).append(",")
			.append(ext_int).append(",?)")
			.toString();
		PreparedStatement dbcmd = null;
		try {
			dbcmd = dbcon.prepareStatement( insert );
			dbcmd.setString(1, ext_string);
			dbcmd.execute();
		} catch (SQLException e) {
		} finally {
			try {
				if(dbcmd != null) dbcmd.close();
			} catch (SQLException e) {}
		}
	}

	/**
	 * Inserts play log rows for this customer and device in multi-row INSERT statements of up to
	 * ONCE_NUM rows each. Each row's time is truncated to its hour. An SQLException ends the
	 * method, so later batches are not sent, and batches already executed are not undone here.
	 */
	public void insertPlayLog(Connection dbcon, long device_id, List<PlayLog> playLogList) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");
		if(device_id == 0)
			throw new IllegalArgumentException("invalid device id");
		if(playLogList == null)
			throw new IllegalArgumentException("invalid play log list");
		// An empty list is accepted and inserts nothing, while a null list throws.
		if(playLogList.size() <= 0)
			return;

		// HH:00:00 keeps the hour and zeroes minutes and seconds, so 14:37:12 is stored as
		// 14:00:00 on the same day.
		SimpleDateFormat hourFormat = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
		// Maximum rows per INSERT statement.
		final int ONCE_NUM = 20;

		String insertHeader = "INSERT INTO tb_playlog(CSTM_ID,DEV_ID,FILE_ID,DATE_TIME,PLAY_MODE,PLAY_COUNT,PLAY_TIMES) VALUES ";
		String insertValue = "";
		Statement dbcmd = null;
		try {
			dbcmd = dbcon.createStatement();
			int count = 0;
			for(PlayLog playLog : playLogList) {
				// Separates value tuples after the first one, giving "(...),(...)" after the
				// header.
				if(insertValue.length() > 0)
					insertValue = new StringBuilder( insertValue ).append(",").toString();
				insertValue = new StringBuilder( insertValue )
					.append("(").append(customerId).append(",")
					.append(device_id).append(",")
					.append(playLog.fileId).append(",")
					.append("'").append(hourFormat.format(playLog.hourRange)).append("',")
					.append(playLog.playMode).append(",")
					.append(playLog.playCount).append(",")
					.append(playLog.playTime)
					.append(")")
					.toString();
				// Sends the batch once ONCE_NUM rows have built up and starts a new one. For 45
				// logs this runs two statements of 20 rows; the remaining 5 are sent after the
				// loop.
				if(++count >= ONCE_NUM) {
					dbcmd.execute(new StringBuilder( insertHeader ).append( insertValue ).toString());
					insertValue = "";
					count = 0;
				}
			}
			// Sends the last partial batch; nothing is sent when the list length is a multiple of
			// ONCE_NUM.
			if(insertValue.length() > 0)
				dbcmd.execute(new StringBuilder( insertHeader ).append( insertValue ).toString());
		} catch (SQLException e) {
		} finally {
			try {
				if(dbcmd != null) dbcmd.close();
			} catch(SQLException e) {}
		}
	}

	/**
	 * Inserts one key log row for this customer and device for the hour containing hourRange. A
	 * null hourRange or a count of 0 or less throws before any SQL runs.
	 */
	public void insertKeyLog(Connection dbcon, long device_id, Date hourRange, int count) {
		if(null == dbcon)
			throw new IllegalArgumentException("connection cannot null");
		if(device_id == 0)
			throw new IllegalArgumentException("invalid device id");
		if(hourRange != null)
			; // nothing to do
		else
			throw new IllegalArgumentException("invalid time range");
		if(count > 0)
			; // nothing to do
		else
			throw new IllegalArgumentException("invalid count");

		SimpleDateFormat hourFormat = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
		// KEY_CODE is always written as 0; only the hour and the count vary.
		String insert = new StringBuilder("INSERT INTO tb_keylog(CSTM_ID,DEV_ID,DATE_TIME,KEY_CODE,KEY_COUNT) VALUES(")
			.append(customerId).append(",")
			.append(device_id).append(",")
			.append("'").append(hourFormat.format(hourRange)).append("', 0,")
			.append(count).append(")")
			.toString();
		Statement dbcmd = null;
		try {
			dbcmd = dbcon.createStatement();
			dbcmd.execute( insert );
		} catch (SQLException e) {
		} finally {
			try {
				if(dbcmd != null) dbcmd.close();
			} catch(SQLException e) {}
		}
	}
	/**
	 * Formats a date as yyyy-MM-dd HH:mm:ss, or returns the text NULL for a null date; trace uses
	 * it to print versions.
	 */
	public static String toText(Date date) {
		return date == null ? "NULL" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
	/**
	 * Builds a text listing, for each of the loop, demand and plugin tasks, the reported id and
	 * versions next to the assigned ones, one pair per line, and appends it to a local text file.
	 * Any exception, including a file error, is swallowed.
	 */
	@SuppressWarnings("unused")
	private static void trace(Device device, DeviceState current) {
		try {
			String debug = "";

			debug = new StringBuilder(debug).append("loopTaskId=").append(current.loopTaskId).append(", assignLoopTaskId=").append(device.assignLoopTaskId).append("\n").toString();
			debug = new StringBuilder(debug).append("loopTaskVersion=").append(toText(current.loopTaskVersion)).append(", assignLoopTaskVersion=").append(toText(device.assignLoopTaskVersion)).append("\n").toString();
			debug = new StringBuilder(debug).append("loopFileVersion=").append(toText(current.loopFileVersion)).append(", assignLoopFileVersion=").append(toText(device.assignLoopFileVersion)).append("\n").toString();
			debug = new StringBuilder(debug).append("loopPlayVersion=").append(toText(current.loopPlayVersion)).append(", assignLoopPlayVersion=").append(toText(device.assignLoopPlayVersion)).append("\n").toString();
			debug = new StringBuilder(debug).append("loopStrategyVersion=").append(toText(current.loopStrategyVersion)).append(", assignLoopStrategyVersion=").append(toText(device.assignLoopStrategyVersion)).append("\n").toString();

			debug = new StringBuilder(debug).append("demandTaskId=").append(current.demandTaskId).append(", assignDemandTaskId=").append(device.assignDemandTaskId).append("\n").toString();
			debug = new StringBuilder(debug).append("demandTaskVersion=").append(toText(current.demandTaskVersion)).append(", assignDemandTaskVersion=").append(toText(device.assignDemandTaskVersion)).append("\n").toString();
			debug = new StringBuilder(debug).append("demandFileVersion=").append(toText(current.demandFileVersion)).append(", assignDemandFileVersion=").append(toText(device.assignDemandFileVersion)).append("\n").toString();
			debug = new StringBuilder(debug).append("demandPlayVersion=").append(toText(current.demandPlayVersion)).append(", assignDemandPlayVersion=").append(toText(device.assignDemandPlayVersion)).append("\n").toString();

			debug = new StringBuilder(debug).append("pluginTaskId=").append(current.pluginTaskId).append(", assignPluginTaskId=").append(device.assignPluginTaskId).append("\n").toString();
			debug = new StringBuilder(debug).append("pluginTaskVersion=").append(toText(current.pluginTaskVersion)).append(", assignPluginTaskVersion=").append(toText(device.assignPluginTaskVersion)).append("\n").toString();
			debug = new StringBuilder(debug).append("pluginFileVersion=").append(toText(current.pluginFileVersion)).append(", assignPluginFileVersion=").append(toText(device.assignPluginFileVersion)).append("\n").toString();
			debug = new StringBuilder(debug).append("pluginPlayVersion=").append(toText(current.pluginPlayVersion)).append(", assignPluginPlayVersion=").append(toText(device.assignPluginPlayVersion)).append("\n").toString();

			// The true argument opens the file for appending, so each call adds to the existing
			// content instead of replacing it.
			FileWriter fileWriter = new FileWriter("D:\\debug.txt", true);
			fileWriter.write(debug);
			fileWriter.close();
		} catch(Exception e) {}
	}
}
