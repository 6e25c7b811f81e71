package com.eldabex.struts.action;

import com.eldabex.download.RequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The platform's side of a device's settings and hardware, kept in its tb_terminal row. Like
 * DbHandle, it swallows SQLException, so a database error looks the same as "nothing written".
 */
public class TerminalSettingAction {

	/**
	 * Keeps the body as the device's current settings (CUR_SETTING) and returns the setting XML
	 * assigned to it (ASSIGN_SETTING), or "" when none is.
	 */
	public static String deviceRequest(long deviceId, InputStream body) throws IOException {
		// The whole body is read into memory and decoded as UTF-8, whatever charset the request
		// declares.
		String current = new String(body.readAllBytes(), "UTF-8");
		String assigned = null;
		// A pooled connection; the finally block must close it on every path, which hands it back
		// to the pool.
		Connection dbcon = RequestHandler.getDataBase().getDbConnection();
		PreparedStatement dbcmd = null;
		ResultSet dbdr = null;
		try {
			// No transaction joins the update and the select. An unknown device changes no row and
			// finds none, so it gets "" rather than an error.
			update(dbcon, "UPDATE tb_terminal SET CUR_SETTING=? WHERE DEV_ID=?", current, deviceId);
			dbcmd = dbcon.prepareStatement("SELECT ASSIGN_SETTING FROM tb_terminal WHERE DEV_ID=?");
			dbcmd.setLong(1, deviceId);
			dbdr = dbcmd.executeQuery();
			if (dbdr.next())
				assigned = dbdr.getString("ASSIGN_SETTING");
		} catch (SQLException e) {
		} finally {
			try {
				if (dbdr != null) dbdr.close();
				if (dbcmd != null) dbcmd.close();
				dbcon.close();
			} catch (SQLException e) {}
		}
		// A null ASSIGN_SETTING and a missing row both give "".
		return assigned != null ? assigned : "";
	}

	/**
	 * Writes what the device reports of its hardware into its row.
	 */
	public static void hardwareInformation(long deviceId, long totalSpace, long freeSpace, int screenWidth, int screenHeight,
			String network, String storage, int volume, String licenseType) {
		Connection dbcon = RequestHandler.getDataBase().getDbConnection();
		try {
			// An unknown deviceId matches no row, and nothing reports it.
			update(dbcon, "UPDATE tb_terminal SET TOTAL_SPACE=?, FREE_SPACE=?, SCREEN_WIDTH=?, SCREEN_HEIGHT=?, CURRENT_NETWORK=?,"
					+ " CURRENT_STORAGE=?, CURRENT_VOLUME=?, LICENSE_TYPE=? WHERE DEV_ID=?",
					totalSpace, freeSpace, screenWidth, screenHeight, network, storage, volume, licenseType, deviceId);
		} catch (SQLException e) {
		} finally {
			try {
				dbcon.close();
			} catch (SQLException e) {}
		}
	}

	private static void update(Connection dbcon, String update, Object... params) throws SQLException {
		PreparedStatement dbcmd = dbcon.prepareStatement(update);
		try {
			for (int i = 0; i < params.length; i++)
				dbcmd.setObject(i + 1, params[i]);
			dbcmd.execute();
		} finally {
			// The statement is closed even when execute throws; the connection stays open for the
			// caller to close.
			dbcmd.close();
		}
	}
}
