/*
 * Builds a pooled MySQL connection source from a DataSourceConfig and hands out connections from
 * it. initialize must run before getDbConnection, because dataSource stays null until then, and
 * destroy closes the pool and clears it again. Config problems are printed to standard output
 * rather than thrown. Extra config properties are mapped by reflection onto matching setters of
 * the pool.
 */
package com.eldabex.download;

import com.eldabex.config.DataSourceConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.lang.StringUtils;

/**
 * database source implement
 *
 */
class DataBaseImp implements DataBase {

	/**
	 * Set by initialize; callers must initialize before asking for a connection.
	 */
	protected BasicDataSource dataSource = null;

	public DataBaseImp() {
	}
	
	/**
	 * get database connection
	 */
	@Override
	public Connection getDbConnection() {
		// A SQLException is turned into a null return after its trace is printed, so callers must
		// check for null.
		try {
			return this.dataSource.getConnection();
		} catch (SQLException e) {
			e.printStackTrace(System.out);
			return null;
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void initialize(DataSourceConfig config) {
		if(config == null) {
			// The exception is only printed, not thrown; initialization goes on with the fallback
			// values below.
			new IllegalArgumentException("data source config is null").printStackTrace(System.out);
		}
		
		// Each value falls back on its own default when config is null; a null getter result
		// becomes an empty string through trimToEmpty.
		String host = (config != null ? config.getHost() : "127.0.0.1"),	//host
				datebase = (config != null ? config.getDatebase() : "eldabex"),	//datebase name
				user = (config != null ? config.getUser() : "root");	//user name

		host = StringUtils.trimToEmpty(host);
		datebase = StringUtils.trimToEmpty(datebase);
		user = StringUtils.trimToEmpty(user);
		
		int port = (config != null ? config.getPort() : 3306);	//port
		String password = (config != null ? config.getPassword() : "");	//password

		// This check only reports; the pool is still built with the bad values.
		if( (host.length() == 0) || (port <= 0) || (datebase.length() == 0) || (user.length() == 0) ) {
			String msg = new StringBuilder()
					.append("host[").append(host).append("], ")
					.append("port[").append(port).append("], ")
					.append("datebase[").append(datebase).append("], ")
					.append("user[").append(user).append("]")
					.toString();
			new IllegalArgumentException( new StringBuilder().append("invalid data source config: ").append(msg).toString() )
				.printStackTrace(System.out);
		}
		
		BasicDataSource basicDataSource = new BasicDataSource();
		
		String url = new StringBuilder()
			.append("jdbc:mysql://").append(host).append(":").append(port)
			.append("/").append(datebase)
			.append("?useUnicode=true&characterEncoding=utf-8")
			.toString();
		
		basicDataSource.setDriverClassName("com.mysql.jdbc.Driver");
		basicDataSource.setUrl(url);
		basicDataSource.setUsername(user);
		basicDataSource.setPassword(password);
		
		Class<?> dataSourceClass = basicDataSource.getClass();
		// getMethods lists public methods, inherited ones included, so setters from superclasses
		// can match too.
		Method[] methodArray = dataSourceClass.getMethods();

		Set<Map.Entry<String, String>> entrySet = null;
		if(config != null && methodArray != null && methodArray.length > 0) {
			Map<String, String> propertys = config.getPropertys();
			if(propertys != null && propertys.size() > 0) {
				entrySet = propertys.entrySet();
			}
		}

		// apply each extra property through the matching single-argument setter
		if(entrySet != null && entrySet.size() > 0) {
			for(Map.Entry<String, String> entry : entrySet) {
				String name = entry.getKey();
				String value = entry.getValue();
				
				// Null or blank names and null values are skipped, so charAt(0) below always has a
				// character.
				name = StringUtils.trimToNull(name);

				if( (name == null) || (value == null) ) {
					continue;
				}
				
				try {
					// For example, "maxActive" becomes "setMaxActive".
					String setMethodName = new StringBuilder()
						.append("set")
						.append(Character.toUpperCase(name.charAt(0))).append(name.substring(1))
						.toString();
										
					Method setMethod = null;
					Class<?> paramType = null;
					
					// The first void method with that name and exactly one parameter is used.
					for(Method method : methodArray) {
						if(method.getReturnType().equals(void.class) &&
								method.getName().equals(setMethodName)) {
							Class[] paramTypes = method.getParameterTypes(); 
							if(paramTypes.length == 1) {
								setMethod = method;
								paramType = paramTypes[0];
								break;
							}
						}
					}
										
					if( (setMethod != null) && (paramType != null) ) {
						setMethod.setAccessible(true);
						
						Object valueOject = null;
						
						// Only String, boolean and the numeric primitives or their wrappers are
						// converted; any other parameter type leaves valueOject null and the
						// property is skipped.
						if(paramType.equals(String.class)) {
							valueOject = value;
						}
						else {
							if(paramType.equals(Boolean.class) || paramType.equals(boolean.class)) {
								valueOject = Boolean.parseBoolean(value);
							}
							else if(paramType.equals(Byte.class) || paramType.equals(byte.class)) {
								valueOject = Byte.parseByte(value);
							}
							else if(paramType.equals(Short.class) || paramType.equals(short.class)) {
								valueOject = Short.parseShort(value);
							}
							else if(paramType.equals(Integer.class) || paramType.equals(int.class)) {
								// A bad number throws NumberFormatException, which is an
								// IllegalArgumentException and is caught below, so only this
								// property is lost.
								valueOject = Integer.parseInt(value);
							}
							else if(paramType.equals(Long.class) || paramType.equals(long.class)) {
								valueOject = Long.parseLong(value);
							}
							else if(paramType.equals(Float.class) || paramType.equals(float.class)) {
								valueOject = Float.parseFloat(value);
							}
							else if(paramType.equals(Double.class) || paramType.equals(double.class)) {
								valueOject = Double.parseDouble(value);
							}
						}
						
						if(valueOject != null) {
							setMethod.invoke(basicDataSource, valueOject);
						}
					}
				}
				catch (SecurityException e) {
					e.printStackTrace(System.out);
				} catch (IllegalArgumentException e) {
					e.printStackTrace(System.out);
				} catch (IllegalAccessException e) {
					e.printStackTrace(System.out);
				} catch (InvocationTargetException e) {
					e.printStackTrace(System.out);
				}
			}
		}
							
		// Assigned only after every property has been applied.
		this.dataSource = basicDataSource;
	}
	
	public void destroy() {
		if(this.dataSource != null) {
			try {
				// Close failures are ignored; the field is cleared so a second destroy does
				// nothing.
				this.dataSource.close();
			} catch (SQLException e) {
			}
			this.dataSource = null;
		}
	}

}
