/*
 * Handles a device's keep-alive report in two steps that share instance state. dataBaseProcess
 * loads the device's stored record, packs the reported kernel, app, config, task, subtitle and
 * source versions into a DeviceState, and writes it with updateCurrentState. It then loads the
 * device's weather list. processHttpRequest reads the device and weatherList fields left by that
 * step and builds a GB2312 XML reply. The reply lists the task ids and versions assigned to the
 * device, shared subtitle, source and schedule versions, the server time and weather entries, and
 * hands it to processXmlRequest. processHttpRequest dereferences device without a null check, so
 * it depends on dataBaseProcess having completed first.
 */
package com.eldabex.download;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * 向管理平台上报设备当前的各种状态信息
 */
public class ReportAlive extends RequestHandler {
	/**
	 * SimpleDateFormat is not thread-safe, so each request's handler has its own.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	
	//基本信息
	@Parameter(name="KERNEL_VER")
	private String kernelVerion = null;	//内核版本
	@Parameter(name="BIN_VER")
	private String appVerion = null;	//应用软件版本
	/**
	 * Plain int, unlike the string version fields, and copied unchanged into the state.
	 */
	@Parameter(name="CONFIG_ID")
	private int configId = 0;	//固件配置编号
	@Parameter(name="CONFIG_VER")
	private String configVerion = null;	//固件配置版本号
	
	//轮循任务相关
	@Parameter(name="TASK_ID")
	private int loopTaskId = 0;	//轮循任务编号
	@Parameter(name="TASK_VER")
	private String loopTaskVersion = null;	//轮循任务版本号
	
	//点播任务相关
	@Parameter(name="DEMAND_TASK_ID")
	private int demandTaskId = 0;
	@Parameter(name="DEMAND_TASK_VER")
	private String demandTaskVersion = null;
	
	//插播任务相关
	@Parameter(name="PLUGIN_TASK_ID")
	private int pluginTaskId = 0;
	@Parameter(name="PLUGIN_TASK_VER")
	private String pluginTaskVersion = null;
	
	/**
	 * Marked must=false and starting as an empty string rather than null, unlike the task version
	 * fields above.
	 */
	@Parameter(name="SUBTITLE_VER", must=false)
	private String subtitleVersion = "";	//字幕窗口版本号
	/**
	 * Also must=false with an empty-string start, like subtitleVersion.
	 */
	@Parameter(name="SOURCE_VER", must=false) 
	private String sourceVersion = "";
	
	
	/**
	 * Written by dataBaseProcess and read by processHttpRequest for every assigned id and version
	 * in the reply.
	 */
	private Device device = null;
	/**
	 * Can stay null, and processHttpRequest checks for that before building weather nodes.
	 */
	private List<Weather> weatherList = null;

	
	@Override
	protected boolean dataBaseProcess(Connection dbcon) throws Exception {
		// Each handler builds its own DbHandle for this request's customer.
		DbHandle db = new DbHandle(customerId);
		
		device = db.read(dbcon, deviceId);	//获取该终端上一轮的状态信息
		// Throwing here stops the step before any state is written. Without it, the reply code
		// would fail on device later.
		if (device == null) throw new IllegalStateException("read device["+deviceId+"] failed");
		
		DeviceState current = new DeviceState();
		current.kernelVersion = kernelVerion;
		current.appVersion = appVerion;
		current.configId = configId;
		// The config version is converted whole with the one-argument form. The task versions
		// below are split by segment index instead.
		current.configVersion = VersionUtils.toDate(configVerion);
		
		// 版本串分段: 0 任务, 1 文件列表, 2 节目, 3 策略
		current.loopTaskId = loopTaskId;
		// The loop task reads all four segments, including strategy (3). The demand and plug-in
		// blocks below read only segments 0 to 2.
		current.loopTaskVersion = VersionUtils.toDate(loopTaskVersion ,0);
		current.loopFileVersion = VersionUtils.toDate(loopTaskVersion, 1);
		current.loopPlayVersion = VersionUtils.toDate(loopTaskVersion, 2);
		current.loopStrategyVersion = VersionUtils.toDate(loopTaskVersion, 3);
		
		current.demandTaskId = demandTaskId;
		current.demandTaskVersion = VersionUtils.toDate(demandTaskVersion ,0);
		current.demandFileVersion = VersionUtils.toDate(demandTaskVersion, 1);
		current.demandPlayVersion = VersionUtils.toDate(demandTaskVersion, 2);
		
		current.pluginTaskId = pluginTaskId;
		current.pluginTaskVersion = VersionUtils.toDate(pluginTaskVersion ,0);
		current.pluginFileVersion = VersionUtils.toDate(pluginTaskVersion, 1);
		current.pluginPlayVersion = VersionUtils.toDate(pluginTaskVersion, 2);
		
		current.subtitleVersion = VersionUtils.toDate(subtitleVersion);
		current.sourceVersion = VersionUtils.toDate(sourceVersion);
		// The stored record and the freshly reported state go in together, so DbHandle receives
		// the previous and current values in one call.
		db.updateCurrentState(dbcon, device, current);
		
		// Read after the state update, on the same connection.
		weatherList = db.readWeathers(dbcon, deviceId);	//天气预报数据列表
		return true;
	}

	
	@Override
	protected void processHttpRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Always 0 on this path, so the reply's error element is always 0. Failures surface as
		// exceptions from dataBaseProcess instead.
		int nErrCode = 0;
		// Seconds since the epoch truncated to int, sent as the time element.
		int ts_now = (int)(System.currentTimeMillis() / 1000);
		
		String weatherNodes = "";
		// A null or empty list leaves weatherNodes as an empty string, so the reply then carries
		// no weather elements.
		if (weatherList != null && weatherList.size() > 0) {
			for (Weather weather : weatherList) {
				// Each entry appends one weather element. The date uses the instance's yyyyMMdd
				// format, so it always renders as eight digits.
				weatherNodes = weatherNodes + "<weather><date>" + dateFormat.format(weather.weatherDate) + "</date>"
						+ "<type>" + weather.weatherType + "</type>"
						+ "<text>" + weather.weatherText + "</text>"
						+ "<low>" + weather.low + "</low>"
						+ "<high>" + weather.hight + "</high>"
						+ "</weather>";
			}
		}

		/*******************  构建XML文件 *********************/
		String xml = new StringBuilder()
					.append("<?xml version=\"1.0\" encoding=\"GB2312\"?>")
					.append("<config>")
						.append("<error>").append(nErrCode).append("</error>")
						
						//======================平台下发设备信息======================
						.append("<cstm_id>").append(device.customerId).append("</cstm_id>")
						
						//======================轮询任务信息======================
						.append("<task_id>").append(device.assignLoopTaskId).append("</task_id>")
						.append("<task_name>").append(device.assignLoopTaskName).append("</task_name>")
						.append("<task_ver>").append(VersionUtils.toString(device.assignLoopTaskVersion)).append("</task_ver>")
						.append("<filelist_ver>").append(VersionUtils.toString(device.assignLoopFileVersion)).append("</filelist_ver>")
						.append("<program_ver>").append(VersionUtils.toString(device.assignLoopPlayVersion)).append("</program_ver>")
						
						
						//======================插播任务信息======================
						.append("<plugin_task_id>").append(device.assignPluginTaskId).append("</plugin_task_id>")
						.append("<plugin_task_ver>").append(VersionUtils.toString(device.assignPluginTaskVersion)).append("</plugin_task_ver>")
						.append("<plugin_filelist_ver>").append(VersionUtils.toString(device.assignPluginFileVersion)).append("</plugin_filelist_ver>")
						.append("<plugin_program_ver>").append(VersionUtils.toString(device.assignPluginPlayVersion)).append("</plugin_program_ver>")
						
						//======================点播任务信息======================
						.append("<demand_task_id>").append(device.assignDemandTaskId).append("</demand_task_id>")
						.append("<demand_task_ver>").append(VersionUtils.toString(device.assignDemandTaskVersion)).append("</demand_task_ver>")
						.append("<demand_filelist_ver>").append(VersionUtils.toString(device.assignDemandFileVersion)).append("</demand_filelist_ver>")
						.append("<demand_program_ver>").append(VersionUtils.toString(device.assignDemandPlayVersion)).append("</demand_program_ver>")
						
						//======================系统管理======================
						.append("<strategy_ver>").append(VersionUtils.toString(device.assignLoopStrategyVersion)).append("</strategy_ver>")
						.append("<bin_ver>").append(StringUtils.trimToEmpty(device.assignAppVersion)).append("</bin_ver>")
						.append("<kernel_ver>").append(StringUtils.trimToEmpty(device.assignKernelVersion)).append("</kernel_ver>")
						.append("<config_id>").append(device.assignConfigId).append("</config_id>")
						.append("<config_ver>").append(VersionUtils.toString(device.assignConfigVersion)).append("</config_ver>")
						
						//======================全部设备共用信息======================
						.append("<subtitle>").append(VersionUtils.toString(device.subtitleVersion)).append("</subtitle>")
						.append("<source>").append(VersionUtils.toString(device.assignSourceVersion)).append("</source>")
						.append("<schedule>").append(VersionUtils.toString(device.scheduleVersion)).append("</schedule>")
						.append("<time>").append(ts_now).append("</time>")
						
						.append(weatherNodes)
					.append("</config>")
					.toString();

		
		// Matches the encoding declared in the XML prolog above, so the declared and actual
		// encodings agree.
		String encoding = "GB2312";
		processXmlRequest(xml, encoding);
	}
}
