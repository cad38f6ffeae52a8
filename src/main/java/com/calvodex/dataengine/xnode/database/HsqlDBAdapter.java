/*
 * Adapts a file-based HSQLDB store: a data source points at the store directory with write delay
 * off and automatic shutdown disabled, and shutdown issues SHUTDOWN or SHUTDOWN COMPACT.
 * getConnection retries lock failures, and on a unique-constraint failure with repair enabled it
 * backs up the whole DB directory, rewrites the store's .script file without INSERT rows whose id
 * appears in the matching .meta file, switches the repair flag off and tries again.
 */
package com.calvodex.dataengine.xnode.database;

import com.calvodex.dataengine.xnode.bootstrap.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hsqldb.jdbc.JDBCDataSource;
import org.joda.time.format.DateTimeFormat;

public class HsqlDBAdapter implements DBAdapter
{
	private static final String FILE_URL_PREFIX = "jdbc:hsqldb:file:";
	/**
	 * Directory that repair copies to the backup and size-compares against it.
	 */
	private String dbPath = Environment.XNODE_DB_DIR.value().toString();
	/**
	 * Ends with a separator, so for DB dir db and store name s this is db/s/ and the script file
	 * is db/s/.script.
	 */
	private String storePath = dbPath + File.separator + Environment.XNODE_DB_STORE_DBNAME.value() + File.separator;
	private String confDBUrl;
	private JDBCDataSource dataSource;
	
	private static final Logger LOGGER = LogManager.getLogger("XNode");
	
	public HsqlDBAdapter()
	{
		super();
		// The URL ends in a separator, so HSQLDB names its files with an empty base name inside
		// the store directory, matching the .script path used by repair.
		confDBUrl = FILE_URL_PREFIX + Environment.XNODE_DB_DIR.value() + File.separator + Environment.XNODE_DB_STORE_DBNAME.value() + File.separator + ";hsqldb.write_delay=false;shutdown=false";
		dataSource = new JDBCDataSource();
		dataSource.setDatabase(confDBUrl);
	}
	
	@Override
	public boolean initialize() throws SQLException
	{
		// No setup is needed; the database opens on the first connection.
		return true;
	}
	
	@Override
	public boolean shutdown() throws SQLException
	{
		try(Connection con = dataSource.getConnection())
		{
			try(Statement statement = con.createStatement())
			{
				statement.execute("SHUTDOWN");
			}
		}
		return true;
	}
	
	@Override
	public boolean shutdownCompact() throws SQLException
	{
		try(Connection con = dataSource.getConnection())
		{
			try(Statement statement = con.createStatement())
			{
				// Unlike SHUTDOWN, this also rewrites the database files to reclaim space.
				statement.execute("SHUTDOWN COMPACT");
			}
		}
		return true;
	}
	
	@Override
	public Connection getConnection() throws SQLException
	{
		Connection connection = null;
		boolean retry = false;
		// Lock failures allow three attempts: failures leave counts 2, 1 and 0, and the third
		// failure rethrows.
		int retryLockErrCount = 3;
		
		do
		{
			retry = false;
			try
			{
				connection = dataSource.getConnection();
			}
			catch(SQLException e)
			{
				LOGGER.info("EXCEPTION while connecting to database! Retrying "+retryLockErrCount+" more times!");
				e.printStackTrace();
				retryLockErrCount--;
				// The cause is judged by message text; with repair disabled, retry stays false and
				// the error is rethrown.
				if(e.getMessage().contains("integrity constraint violation: unique constraint"))
				{
					// If the error is due to unique constraint violation, it's a script error
					if((boolean)Environment.XNODE_DB_REPAIR_ON_STARTUP.value())
					{
						// Repair the error
						retry = repairScriptError();
						// Switch off repair on next startup
						try
						{
							// If the flag cannot be saved, no retry happens and the original error
							// is thrown.
							Environment.updateDBRepairOnStartup(false);
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
							retry = false;
						}
					}
				}
				else if(e.getMessage().contains("Database lock acquisition failure"))
				{
					retry = (retryLockErrCount > 0);
				}
				LOGGER.info("Retry for DB Connection : "+retry);
				// Any other error is rethrown at once.
				if(!retry)
					throw e;
			}
		}
		while(retry);
		
		return connection;
	}
	
	private boolean repairScriptError()
	{
		boolean repaired = true;
		
		LOGGER.info("DB REPAIR : Going to repair DB");
		
		try
		{
			// The backup folder sits under the home directory's backup folder, named db_ plus a
			// day-month-year_hour-minute-second timestamp.
			String backupPath = Environment.XNODE_HOME_DIR.value()+File.separator+"backup"+File.separator+"db_"+DateTimeFormat.forPattern("dd-MM-yyyy_HH-mm-ss").print(System.currentTimeMillis());
			
			// Build the file map
			HashMap<String, HashMap<String, Integer>> map = new HashMap<>();
			// Expected column count for each table-name suffix; both kinds have 14 columns.
			HashMap<String, Integer> tableColCountMap = new HashMap<>();
			tableColCountMap.put("_MAIN", 14);
			tableColCountMap.put("_ARCHIVE", 14);
			// Lines in .meta files that begin with this text are skipped.
			String lineStartStr = "block_id";
			
			// Backup the db
			backupDB(backupPath);
			// Repair goes on only when the backup's total byte size equals the original's.
			if(!isBackupSuccess(backupPath))
			{
				LOGGER.error("DB REPAIR : Backup DB failed!");
				repaired = false;
			}
			else
			{
				// Backup is complete, start fixing now
				File storeDir = new File(storePath);
				// listFiles returns null when storePath is not a directory; the exception that
				// follows ends the repair as failed.
				for(File dbFile : storeDir.listFiles())
				{
					if(dbFile.isFile() && dbFile.getName().endsWith(".meta"))
					{
						HashMap<String, Integer> fileMap = new HashMap<>();
						// For t1_main.meta the name becomes T1_MAIN and the type _MAIN; any other
						// suffix makes the count lookup null, and the comparison then throws,
						// failing the repair.
						String fileName = dbFile.getName().replace(".meta", "").toUpperCase();
						String fileType = fileName.substring(fileName.lastIndexOf("_"));
						try(BufferedReader reader = new BufferedReader(new FileReader(dbFile)))
						{
							String line;
							while((line = reader.readLine()) != null)
							{
								if(line.startsWith(lineStartStr))
									continue;
								// The -1 limit keeps trailing empty fields, so rows with empty
								// last columns still count 14 fields; the second field is recorded
								// as the id.
								String tokens[] = line.split("\t", -1);
								int tokensLen = tokens.length;
								if(tableColCountMap.get(fileType) == tokensLen)
								{
									fileMap.put(tokens[1], tokensLen);
								}
								else
								{
									LOGGER.warn("DB REPAIR : INVALID LINE '"+dbFile.getName()+"' :: "+line);
								}
							}
						}
						map.put(fileName, fileMap);
					}
				}
				LOGGER.info("DB REPAIR : Fetched table info");
				
				// Read the script and ignore the lines corresponding to the block_id's in the map
				File orgScriptFile = new File(storePath+".script");
				File newScriptFile = new File(storePath+".script_new");
				try(	BufferedReader reader = new BufferedReader(new FileReader(orgScriptFile));
						BufferedWriter writer = new BufferedWriter(new FileWriter(newScriptFile))	)
				{
					String line;
					while((line = reader.readLine()) != null)
					{
						// Only INSERT lines for tables other than BLOCKS are checked; all other
						// lines are copied as they are.
						if(line.startsWith("INSERT") && !line.startsWith("INSERT INTO BLOCKS"))
						{
							// INSERT INTO T1_MAIN VALUES(...) splits into INSERT INTO T1_MAIN and
							// (...).
							String tokens[] = line.split(" VALUES");
							if((tokens.length >= 2) && tokens[1].startsWith("(") && tokens[1].endsWith(")"))
							{
								// Check if the value of id in list is present in the fileMap, if present skip this line
								String fileName = tokens[0].replace("INSERT INTO ", "");
								String fileType = fileName.substring(fileName.lastIndexOf("_"));
								
								String values[] = tokens[1].split(",", -1);
								// A row is kept when it has at least the expected number of
								// comma-separated fields and its second field, quotes stripped, is
								// not an id listed for that table.
								if((values.length >= tableColCountMap.get(fileType)) && (!map.containsKey(fileName) || !map.get(fileName).containsKey(values[1].replace("'", ""))))
								{
									// Kept lines are written with CRLF endings.
									writer.write(line+"\r\n");
								}
								else if(values.length < tableColCountMap.get(fileType))
								{
									LOGGER.warn("DB REPAIR : INVALID LINE in SCRIPT '"+fileName+"' :: "+line);
								}
								else
								{
									// Skip this line 
									LOGGER.warn("DB REPAIR : SKIPPING from script '"+fileName+"' :: "+line);
								}
							}
							else
							{
								LOGGER.warn("DB REPAIR : INVALID LINE in SCRIPT :: "+line);
							}
						}
						else
						{
							writer.write(line+"\r\n");
						}
					}
				}
				// The rename is tried only if the original was deleted; the backup still holds the
				// original content.
				LOGGER.info("DB REPAIR : Deleting original script file, status : "+orgScriptFile.delete());
				if(!orgScriptFile.exists())
					LOGGER.info("DB REPAIR : Renaming new script file, status : "+newScriptFile.renameTo(orgScriptFile));
			}
		}
		catch(Exception e)
		{
			LOGGER.error("DB REPAIR : Exception occurred while repairing DB");
			e.printStackTrace();
			// Any failure returns false, so getConnection rethrows the original connection error.
			repaired = false;
		}
		
		return repaired;
	}
	
	private boolean isBackupSuccess(String backupPath)
	{
		long origSize = FileUtils.sizeOfDirectory(new File(dbPath));
		long backupSize = FileUtils.sizeOfDirectory(new File(backupPath));
		LOGGER.info("DB REPAIR : Original DB Size : "+origSize);
		LOGGER.info("DB REPAIR : Backup DB Size : "+backupSize);
		return (origSize == backupSize);
	}
	
	private void backupDB(String backupPath) throws IOException
	{
		LOGGER.info("DB REPAIR : Backing DB to : "+backupPath);
		// Copies the whole DB directory, not just this store's folder.
		FileUtils.copyDirectory(new File(dbPath), new File(backupPath));
	}
}
