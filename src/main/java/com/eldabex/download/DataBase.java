package com.eldabex.download;

import java.sql.Connection;

/**
 * data base access.
 * 
 */
public interface DataBase {

	/**
	 * get connection of data source
	 * @return connection, or null if it can not be got
	 */
	public Connection getDbConnection();
	
}
