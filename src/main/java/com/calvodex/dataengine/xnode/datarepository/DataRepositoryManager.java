/*
 * Holds the started repositories in one static map keyed by repository name. start fills the map
 * from the home's configuration file and stop empties it. start and stop are synchronized on the
 * class so they do not interleave, while the two maintenance calls walk the map without that lock.
 * Only the "auditlog" type is accepted, so every entry is an AuditLogDR.
 */
package com.calvodex.dataengine.xnode.datarepository;

import com.calvodex.dataengine.xnode.bootstrap.Environment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the data repositories from conf/data-repositories.json under the home and starts and
 * stops each of them.
 */
public class DataRepositoryManager
{
	/**
	 * getDataRepositories hands out this live map, so callers see later starts and the clear in
	 * stop.
	 */
	private static final ConcurrentHashMap<String, DataRepository> dataRepositories = new ConcurrentHashMap<>();
	private static final Logger LOGGER = LogManager.getLogger("DataRepository");
	
	public static ConcurrentHashMap<String, DataRepository> getDataRepositories()
	{
		return dataRepositories;
	}
	
	public static DataRepository getDataRepository(String repositoryName)
	{
		return dataRepositories.get(repositoryName);
	}
	
	public static synchronized boolean start() throws Exception
	{
		Path confFile = ((Path)Environment.XNODE_HOME_DIR.value()).resolve("conf").resolve("data-repositories.json");
		// The file must be a JSON array of repository objects; a parse error aborts before any
		// repository starts.
		JSONArray jRepositories = new JSONArray(new String(Files.readAllBytes(confFile), StandardCharsets.UTF_8));
		for(int i = 0; i < jRepositories.length(); i++)
		{
			JSONObject jRepository = jRepositories.getJSONObject(i);
			// The type is compared ignoring case, so "AuditLog" passes; any other type throws and
			// ends the loop, and repositories from earlier entries stay started and in the map.
			if(!jRepository.getString("repository_type").equalsIgnoreCase("auditlog"))
			{
				throw new Exception("DataRepository type '"+jRepository.getString("repository_type")+"' not supported!");
			}
			DataRepository dataRepository = new AuditLogDR(jRepository);
			// A repository enters the map only after its start returns, so one whose start throws
			// is absent; two entries with the same name leave only the later one in the map.
			dataRepository.start();
			dataRepositories.put(dataRepository.repositoryName(), dataRepository);
		}
		return true;
	}
	
	public static synchronized boolean stop() throws Exception
	{
		// An exception from any stop propagates at once, before the clear runs.
		for(DataRepository dataRepository : dataRepositories.values())
		{
			dataRepository.stop();
		}
		dataRepositories.clear();
		return true;
	}
	
	/**
	 * Freezes the COLD blocks of every audit-log repository whose range ended more than
	 * block_main_retention_days back.
	 */
	public static void archiveOldBlocks() throws Exception
	{
		for(DataRepository dataRepository : dataRepositories.values())
		{
			if(dataRepository instanceof AuditLogDR)
			{
				((AuditLogDR)dataRepository).archiveOldBlocks();
			}
		}
	}
	
	public static void unloadOldArchiveBlocks() throws Exception
	{
		for(DataRepository dataRepository : dataRepositories.values())
		{
			if(dataRepository instanceof AuditLogDR)
			{
				((AuditLogDR)dataRepository).unloadOldArchiveBlocks();
			}
		}
	}
}
