/*
 * Contract for a database backend: start-up, normal and compacting shutdown, and handing out JDBC
 * connections.
 */
package com.calvodex.dataengine.xnode.database;

import java.sql.Connection;
import java.sql.SQLException;

public interface DBAdapter
{
	public boolean initialize() throws SQLException;
	public boolean shutdown() throws SQLException;
	public boolean shutdownCompact() throws SQLException;
	public Connection getConnection() throws SQLException;
}
