/*
 * Static facade that picks the database adapter once, at class load, from configuration, and
 * forwards lifecycle calls to it. Only the value hsqldb, in any letter case, is accepted. stop and
 * fail set a shutdown flag, after which getStoreConnection logs an error and returns null instead
 * of opening a connection.
 */
package com.calvodex.dataengine.xnode.database;

import com.calvodex.dataengine.xnode.bootstrap.Environment;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBManager
{
	private static DBAdapter dbAdapter = null;
	/**
	 * Volatile so that a flag set by stop or fail is seen at once by threads asking for
	 * connections.
	 */
	private static volatile boolean isShuttingDown = false;
	private static final Logger LOGGER = LogManager.getLogger("XNode");
	
	static
	{
		try
		{
			String dbAdapterType = (String)Environment.XNODE_DB_STORE_DBADAPTER.value();
			if(dbAdapterType.equalsIgnoreCase("hsqldb"))
			{
				dbAdapter = new HsqlDBAdapter();
			}
			else
			{
				throw new Exception("DB Adapter '"+dbAdapterType+"'not supported!");
			}
		}
		catch(Exception e)
		{
			 // Makes the first use of the class fail; later uses get NoClassDefFoundError.
			 throw new ExceptionInInitializerError(e);
		}
	}
	
	public static boolean start() throws SQLException
	{
		return dbAdapter.initialize();
	}
	
	public static boolean stop() throws SQLException
	{
		isShuttingDown = true;
		return dbAdapter.shutdown();
	}
	
	public static boolean close() throws SQLException
	{
		return true;
	}
	
	public static boolean fail() throws SQLException
	{
		isShuttingDown = true;
		return dbAdapter.shutdown();
	}
	
	public static void writeCompact() throws SQLException
	{
		// Compaction runs only when the adapter is an HsqlDBAdapter; otherwise the call does
		// nothing.
		if (dbAdapter instanceof HsqlDBAdapter)
		{
			dbAdapter.shutdownCompact();
		}
	}
	
	public static Connection getStoreConnection() throws SQLException
	{
		Connection conn = null;
		// Callers must handle the null returned once shutdown has begun.
		if(isShuttingDown)
		{
			LOGGER.error("EXCEPTION :: Requesting store connection after DB shutdown request!");
		}
		else
		{
			conn = dbAdapter.getConnection();
		}
		return conn;
	}
}
