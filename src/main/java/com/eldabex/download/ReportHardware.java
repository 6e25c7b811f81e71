/*
 * Validates a device's hardware report, then passes the report to the management side's hardware
 * handler. dataBaseProcess checks the disk space and screen figures and trims the network name.
 * processHttpRequest calls writeHardwareInfo, which finds the static method hardwareInformation on
 * TerminalSettingAction by reflection and invokes it with the device id and the eight reported
 * values. Every reflection failure becomes an HttpException carrying the exception's type name.
 */
package com.eldabex.download;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 硬件配置信息上报
 */
public class ReportHardware extends RequestHandler {
	
	@Parameter(name="TOTAL_SPACE")
	private long mTotalSpace = 0;

	@Parameter(name="FREE_SPACE")
	private long mFreeSpace = 0;
	
	@Parameter(name="SCREEN_WIDTH")
	private int mScreenWidth = 0;

	@Parameter(name="SCREEN_HEIGHT")
	private int mScreenHeight = 0;
	
	@Parameter(name="CURRENT_NETWORK")
	private String mCurrentNetwork = "";
	
	@Parameter(name="CURRENT_STORAGE", must=false)
	private String mCurrentStorage = "";
	
	@Parameter(name="CURRENT_VOLUME")
	private int mVolume = 0;
	
	@Parameter(name="LICENSE_TYPE", must=false)
	private String mLicenseType = "";
	
	
	/**
	 * Cached per handler instance, so the lookup runs at most once per instance.
	 */
	protected Method hardwareInformation = null;
	
	
	@Override
	protected boolean dataBaseProcess(Connection dbcon) throws Exception {
		// Total must be positive, free non-negative and no larger than total. For example, free
		// 120 with total 100 is rejected.
		if (mTotalSpace <= 0 || mFreeSpace < 0 || mTotalSpace < mFreeSpace) {
			throw new HttpException("Invalid space parameter[" + mFreeSpace + "/" + mTotalSpace + "]");
		}
		if (mScreenWidth <= 0 || mScreenHeight <= 0) {
			throw new HttpException("Invalid screen parameter[" + mScreenWidth + "x" + mScreenHeight + "]");
		}

		// Leaves an empty string for a null name, so the reflective call never receives null here.
		mCurrentNetwork = mCurrentNetwork == null ? "" : mCurrentNetwork.trim();
		return false;
	}

	@Override
	protected void processHttpRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		writeHardwareInfo();
	}

	protected String writeHardwareInfo() throws Exception {
		try {
			// 通过反射调用管理端的硬件信息处理方法
			if (hardwareInformation == null) {
				Class<?> terminalSettingActionClass = Class.forName("com.eldabex.struts.action.TerminalSettingAction");
				// The nine parameter types must match the target exactly, or NoSuchMethodException
				// is raised and mapped below.
				hardwareInformation = terminalSettingActionClass.getMethod("hardwareInformation", long.class, long.class, long.class, int.class, int.class,
						String.class, String.class, int.class, String.class);
			}

			if (hardwareInformation == null)
				return null;

			// The null receiver works only because the target is static. Invoking an instance
			// method this way would throw NullPointerException.
			Object returnObject = hardwareInformation.invoke(null, deviceId, mTotalSpace, mFreeSpace, mScreenWidth, mScreenHeight, mCurrentNetwork, mCurrentStorage, mVolume, mLicenseType);  
			// Any non-string result comes back as null. The string is not used by
			// processHttpRequest.
			return (returnObject != null && returnObject instanceof String) ? (String) returnObject : null;
			
		} catch (ClassNotFoundException e) {
			throw new HttpException("ClassNotFoundException");

		} catch (IllegalArgumentException e) {
			throw new HttpException("IllegalArgumentException");

		} catch (IllegalAccessException e) {
			throw new HttpException("IllegalAccessException");

		} catch (InvocationTargetException e) {

			// The target's own exception class and message go into the HttpException, so the real
			// cause stays visible.
			Throwable thr = e.getTargetException();
			if (thr != null) {
				throw new HttpException("InvocationTargetException[" + thr.getClass().getName() + "]: " + thr.getMessage());

			} else {
				throw new HttpException("InvocationTargetException[NULL]: ");
			}

		} catch (SecurityException e) {
			throw new HttpException("SecurityException");

		} catch (NoSuchMethodException e) {
			throw new HttpException("NoSuchMethodException");

		}
	}
}
