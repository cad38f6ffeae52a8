/*
 * Maps each block of one repository to a row in one of two HSQLDB text tables and writes that row
 * through plain JDBC on a connection the caller owns. Table names come from the repository name
 * plus a main or archive flag. createMetaFiles must run on a connection before the add, update or
 * delete calls, because those assume both tables exist. Every write goes through setValues, which
 * fills the fourteen columns in COLUMNS order from the block's getters, so COLUMNS, COLUMN_TYPES
 * and setValues must change together. Rows are keyed by the block's metaIndex.
 */
package com.calvodex.dataengine.xnode.datarepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Keeps a repository's block rows in two HSQLDB text tables, <REPO>_MAIN for HOT and COLD blocks
 * and <REPO>_ARCHIVE for the others, whose tab-separated .meta files lie in the store folder.
 */
public class DRPersistenceHandler
{
	/**
	 * Column order here is the parameter order in setValues and the header line of each .meta
	 * file; block_id is the key that update and delete match on.
	 */
	private static final String[] COLUMNS = {"block_id", "block_name", "version", "state", "status", "creation_time", "start_time",
			"end_time", "doc_count", "size", "raw_size", "is_merged", "zip_password", "location"};
	private static final String COLUMN_TYPES = "(block_id INT PRIMARY KEY, block_name VARCHAR(256) UNIQUE, version INT, state VARCHAR(64), "
			+ "status VARCHAR(1024), creation_time BIGINT, start_time BIGINT, end_time BIGINT, doc_count INT, size BIGINT, raw_size BIGINT, "
			+ "is_merged BOOLEAN, zip_password VARCHAR(256), location VARCHAR(4096))";
	
	private final String repositoryName;
	
	public DRPersistenceHandler(final String repositoryName)
	{
		this.repositoryName = repositoryName;
	}
	
	/**
	 * For repository "auditlog" this gives AUDITLOG_MAIN when main is true and AUDITLOG_ARCHIVE
	 * otherwise; the upper case matches how HSQLDB stores unquoted names in INFORMATION_SCHEMA.
	 */
	public String tableName(final boolean main)
	{
		return repositoryName.toUpperCase() + (main ? "_MAIN" : "_ARCHIVE");
	}
	
	/**
	 * Creates the two tables and their .meta files when missing.
	 */
	public void createMetaFiles(final Connection connection) throws SQLException
	{
		// Each table is checked and created on its own, so a missing archive table is still made
		// when the main one exists.
		for (final boolean main : new boolean[] {true, false})
		{
			final String table = tableName(main);
			try (final PreparedStatement exists = connection.prepareStatement("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?"))
			{
				exists.setString(1, table);
				try (final ResultSet resultSet = exists.executeQuery())
				{
					// COUNT(*) always yields exactly one row, so the result of next() is not
					// tested.
					resultSet.next();
					if (resultSet.getInt(1) > 0)
					{
						continue;
					}
				}
			}
			try (final Statement statement = connection.createStatement())
			{
				statement.execute("CREATE TEXT TABLE " + table + " " + COLUMN_TYPES);
				// The source file is the lower-cased table name, e.g. auditlog_main.meta; the tab
				// separator splits fields, and ignore_first skips the header line set next.
				statement.execute("SET TABLE " + table + " SOURCE '" + table.toLowerCase() + ".meta;fs=\\t;ignore_first=true'");
				statement.execute("SET TABLE " + table + " SOURCE HEADER '" + String.join("\t", COLUMNS) + "'");
			}
		}
	}
	
	public void addToMetaFile(final Connection connection, final DRBlock block, final boolean main) throws SQLException
	{
		// Fourteen placeholders, one per column, are filled by setValues; a second row with the
		// same block_id or block_name breaks the PRIMARY KEY or UNIQUE constraint and throws an
		// SQLException.
		try (final PreparedStatement statement = connection.prepareStatement("INSERT INTO " + tableName(main) + " ("
				+ String.join(", ", COLUMNS) + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"))
		{
			setValues(statement, block);
			statement.executeUpdate();
		}
	}
	
	public void updateToMetaFile(final Connection connection, final DRBlock block, final boolean main) throws SQLException
	{
		// Joining with " = ?, " and appending " = ?" gives "block_id = ?, block_name = ?, …,
		// location = ? WHERE block_id = ?", so parameters 1 to 14 are the new values and 15 is the
		// key.
		try (final PreparedStatement statement = connection.prepareStatement("UPDATE " + tableName(main) + " SET "
				+ String.join(" = ?, ", COLUMNS) + " = ? WHERE block_id = ?"))
		{
			setValues(statement, block);
			// COLUMNS.length + 1 is 15, the WHERE placeholder; block_id itself is rewritten with
			// the same metaIndex.
			statement.setInt(COLUMNS.length + 1, block.metaIndex());
			statement.executeUpdate();
		}
	}
	
	public void deleteFromMetaFile(final Connection connection, final DRBlock block, final boolean main) throws SQLException
	{
		// A block_id with no row deletes nothing and raises no error.
		try (final PreparedStatement statement = connection.prepareStatement("DELETE FROM " + tableName(main) + " WHERE block_id = ?"))
		{
			statement.setInt(1, block.metaIndex());
			statement.executeUpdate();
		}
	}
	
	private void setValues(final PreparedStatement statement, final DRBlock block) throws SQLException
	{
		statement.setInt(1, block.metaIndex());
		statement.setString(2, block.blockName());
		statement.setInt(3, block.version());
		// The state column holds the state's toString, e.g. "HOT", the same text the tests compare
		// against.
		statement.setString(4, block.currentBlockStateAction().toString());
		statement.setString(5, block.status());
		statement.setLong(6, block.creationTime());
		// start_time and end_time hold the block's range bounds, not wall-clock times of the
		// block's life.
		statement.setLong(7, block.rangeFrom());
		statement.setLong(8, block.rangeTo());
		statement.setInt(9, block.docCount());
		statement.setLong(10, block.size());
		statement.setLong(11, block.rawSize());
		statement.setBoolean(12, block.isMerged());
		statement.setString(13, block.zipPassword());
		statement.setString(14, block.blockPath());
	}
}
