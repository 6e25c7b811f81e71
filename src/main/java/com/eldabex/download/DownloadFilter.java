/*
 * Servlet filter that routes download requests to Action classes named in an XML mapping and
 * passes every other request down the chain. init loads the action map and the shared settings,
 * then sets up the database, RequestHandler, the storage work roots and, if configured, the
 * message server. doFilter asks getAction for a fresh Action for each request. A matched action
 * writes the whole response itself, and the chain is skipped. destroy releases what init created.
 */
package com.eldabex.download;

import com.eldabex.common.Storage;
import com.eldabex.config.DataSourceConfig;
import com.eldabex.config.EldabexConfig;
import com.eldabex.config.EldabexConfigReader;
import com.eldabex.config.MessageServerConfig;
import com.eldabex.config.StorageConfig;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class DownloadFilter implements Filter {
	
	protected DataBaseImp dataBase = null;
	protected EldabexConfig eldabexConfig = null;
	/**
	 * Maps a lower-cased action name or servlet path to its Action constructor. It stays null
	 * without a "config" parameter, and then every request passes through.
	 */
	protected Map<String, Constructor<? extends Action>> actionMap = null;

	public void init(FilterConfig fConfig) throws ServletException {
		ServletContext servletContext = fConfig.getServletContext();
		
		String configFile = fConfig.getInitParameter("config");
		configFile = StringUtils.trimToNull(configFile);
		if (configFile != null) {
			// A name starting with '/' resolves against the web application root, and any other
			// name resolves under /WEB-INF. For example, "actions.xml" becomes "<real path of
			// /WEB-INF>/actions.xml".
			String rootDir = servletContext.getRealPath(configFile.charAt(0) == '/'? "" : "/WEB-INF");
			// Appends a separator only when getRealPath lacks one, so the file name is not glued
			// onto the directory name.
			if (!rootDir.endsWith(Character.toString(File.separatorChar)))
				rootDir += File.separatorChar;
			
			actionMap = FilterConfigReader.load(rootDir + configFile);
		}
		
		// Same resolution rule, but read from a context-wide init parameter rather than from this
		// filter's own parameters.
		configFile = servletContext.getInitParameter("eldabex-config");
		configFile = StringUtils.trimToNull(configFile);
		if (configFile != null) {
			String rootDir = servletContext.getRealPath(configFile.charAt(0) == '/'? "" : "/WEB-INF");
			if (!rootDir.endsWith(Character.toString(File.separatorChar)))
				rootDir += File.separatorChar;
			
			eldabexConfig = EldabexConfigReader.load(rootDir + configFile);
		}
		
		StorageConfig storageConfig = null;
		DataSourceConfig dataSourceConfig = null;
		MessageServerConfig messageServerConfig = null;
		
		if (eldabexConfig != null) {
			storageConfig = eldabexConfig.getStorageConfig();
			dataSourceConfig = eldabexConfig.getDataSourceConfig();
			messageServerConfig = eldabexConfig.getMessageServerConfig();
		}
		
		DataBaseImp dataBaseImp = new DataBaseImp();
		// Runs even with no eldabex config, so the database is initialized with a null data source
		// config in that case.
		dataBaseImp.initialize(dataSourceConfig);
		this.dataBase = dataBaseImp;
		
		// RequestHandler receives the database here, so this call must follow the database
		// initialization.
		RequestHandler.initialize(dataBase);
		
		if (storageConfig != null) {
			String directory = storageConfig.getDirectory();
			if ((directory = StringUtils.trimToNull(directory)) != null) {
				Storage.setWorkRootPath(directory);
			}
			
			try {
				//设置文件保存目录
				String rootDir = servletContext.getRealPath("");
				if (!rootDir.endsWith(Character.toString(File.separatorChar)))
					rootDir += File.separatorChar;				
				// The server-side Storage always works under "<webapp root>/eldabex_work",
				// independent of the configured directory above.
				rootDir += "eldabex_work";
				
				// The server-side Storage class is looked up by name at runtime. When it is absent
				// or the call fails, the stack trace is printed and init continues.
				Class<?> storageClass = Class.forName("com.eldabex.server.Storage");
				Method setPathMethod = storageClass.getMethod("setWorkRootPath", String.class);
				setPathMethod.invoke(null, rootDir);
			} catch (ClassNotFoundException e) {
				e.printStackTrace(System.out);
			} catch (IllegalArgumentException e) {
				e.printStackTrace(System.out);
			} catch (IllegalAccessException e) {
				e.printStackTrace(System.out);
			} catch (InvocationTargetException e) {
				e.printStackTrace(System.out);
			} catch (SecurityException e) {
				e.printStackTrace(System.out);
			} catch (NoSuchMethodException e) {
				e.printStackTrace(System.out);
			}
		}
		
		// Only a non-blank host with a positive port initializes the message server. Other values
		// print an IllegalArgumentException trace without throwing, so the filter still starts.
		if (messageServerConfig != null) {
			String host = StringUtils.trimToNull(messageServerConfig.getHost());
			int port = messageServerConfig.getPort();
			if (host != null && port > 0) {
				try {
					Class<?> msgsvrClass = Class.forName("com.eldabex.server.handle.MessageServer");
					Method initMethod = msgsvrClass.getMethod("initialize", String.class, int.class);
					initMethod.invoke(null, host, port);
				} catch (ClassNotFoundException e) {
					e.printStackTrace(System.out);
				} catch (IllegalArgumentException e) {
					e.printStackTrace(System.out);
				} catch (IllegalAccessException e) {
					e.printStackTrace(System.out);
				} catch (InvocationTargetException e) {
					e.printStackTrace(System.out);
				} catch (SecurityException e) {
					e.printStackTrace(System.out);
				} catch (NoSuchMethodException e) {
					e.printStackTrace(System.out);
				}
			}
			else
			{
				new IllegalArgumentException("invalid message server config").printStackTrace(System.out);
			}
		}
	}

	/**
	 * Undoes init: RequestHandler, which was initialized with the database, is torn down before
	 * the database is destroyed and released.
	 */
	public void destroy() {
		RequestHandler.destroy();
		
		if (dataBase != null) {
			dataBase.destroy();
			dataBase = null;
		}
		
		if (eldabexConfig != null) {
			eldabexConfig = null;
		}
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
		Action action = null;
		if (request instanceof HttpServletRequest && response instanceof HttpServletResponse)
			action = getAction((HttpServletRequest)request);
		
		if (action != null) {
			try {
				action.execute((HttpServletRequest)request, (HttpServletResponse)response);
			} catch (Exception e) {
				e.printStackTrace(System.out);
				
				// A committed response can no longer carry an error status, so sendError is
				// attempted only before commit.
				if (!response.isCommitted())
					((HttpServletResponse)response).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
				
				// IOException and ServletException are rethrown unchanged, and any other exception
				// is wrapped in a ServletException.
				if (e instanceof IOException)
					throw (IOException)e;
				if (e instanceof ServletException)
					throw (ServletException)e;
				throw new ServletException(e);
			}
		}
		else
			chain.doFilter(request, response);
	}
	
	/**
	 * Returns null, which sends the request down the chain, when the map is null or empty, the
	 * servlet path is blank, no key matches, or construction fails.
	 */
	protected Action getAction(HttpServletRequest request) {
		if (actionMap != null && actionMap.size() > 0) {
			String servletPath = request.getServletPath();
			if ((servletPath = StringUtils.trimToNull(servletPath)) == null)
				return null;
			servletPath = servletPath.toLowerCase();
			
			Constructor<? extends Action> actionConstructor = actionMap.get(servletPath);
			if (actionConstructor == null) {
	    		// Falls back to the last path segment. For example, "/Dev/GetApp" is tried as
	    		// "/dev/getapp" and then as "getapp".
	    		String actionName = StringUtils.substringAfterLast(servletPath, "/");
	    		if ((actionName = StringUtils.trimToNull(actionName)) != null)
	    			actionConstructor = actionMap.get(actionName);
			}
			
			if (actionConstructor == null)
				return null;

			try {
	  			// Each call builds a new Action, so per-request fields are not shared between
	  			// requests. Instantiation errors are printed and yield null.
	  			return actionConstructor.newInstance();
			} catch (IllegalArgumentException e) {
				e.printStackTrace(System.out);
	  		} catch (InstantiationException e) {
	  			e.printStackTrace(System.out);
	  		} catch (IllegalAccessException e) {
	  			e.printStackTrace(System.out);
	  		} catch (InvocationTargetException e) {
	  			e.printStackTrace(System.out);
	  		}
		}
		return null;
	}
}
