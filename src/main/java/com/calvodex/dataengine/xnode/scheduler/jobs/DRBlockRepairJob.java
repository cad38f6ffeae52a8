/*
 * Quartz job that, when the XNode home directory's partition has more than 100 MB usable,
 * write-compacts the database and then merges cold block segments of every AuditLogDR repository,
 * leaving other repository types alone. Low disk space skips the whole run with a warning. Any
 * exception is logged and swallowed, so Quartz records the run as finished normally.
 */
package com.calvodex.dataengine.xnode.scheduler.jobs;

import com.calvodex.dataengine.xnode.bootstrap.Environment;
import com.calvodex.dataengine.xnode.database.DBManager;
import com.calvodex.dataengine.xnode.datarepository.AuditLogDR;
import com.calvodex.dataengine.xnode.datarepository.DataRepository;
import com.calvodex.dataengine.xnode.datarepository.DataRepositoryManager;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.PersistJobDataAfterExecution;

/**
 * Quartz saves the JobDataMap after each run and never runs two instances of this job detail at
 * once, so a slow compaction is not overlapped by the next firing.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class DRBlockRepairJob implements Job {

	private static final Logger LOGGER = LogManager.getLogger("Scheduler");
	private static final Logger XNODE_LOGGER = LogManager.getLogger("XNode");
	
	/**
	 * Public no-arg constructor lets Quartz's default job factory create a new instance for each
	 * firing.
	 */
	public DRBlockRepairJob() {}

	public void execute(JobExecutionContext context) throws JobExecutionException {
		
		try
		{
			// 104857600 bytes; the product fits in an int and is widened to long.
			final long thresholdSpace = 100*1024*1024; // 100 MB
			
			final JobKey jobKey = context.getJobDetail().getKey();
			long elapsedTime = System.currentTimeMillis();
			
			LOGGER.info("DRBlockRoutineJob STARTED [KEY : "+jobKey+"] [Fire Time : "+context.getFireTime()+"] [Next Fire Time : "+context.getNextFireTime());
	        
			File serverDir = ((Path) Environment.XNODE_HOME_DIR.value()).toFile();
			// Usable bytes on the partition holding the home directory; File.getUsableSpace
			// returns 0 if the path names no partition, which skips the job.
			long freeSpace = serverDir.getUsableSpace();
			// Integer division gives whole megabytes, e.g. 157286400 bytes logs as 150 MB.
			LOGGER.info("DRBlockRoutineJob :: Free Space : "+freeSpace+" Bytes, "+(freeSpace/(1024*1024))+" MB");
			
			// Strictly greater, so exactly 100 MB free still skips the job.
			if(freeSpace > thresholdSpace)
			{
				XNODE_LOGGER.info("Started to WRITE-COMPACT DB...");
				// Compaction finishes before any segment merge starts.
				DBManager.writeCompact();
				XNODE_LOGGER.info("Completed WRITE-COMPACT DB!");
				
				ConcurrentHashMap<String, DataRepository> dataRepositoryMap = DataRepositoryManager.getDataRepositories();
				for(DataRepository dataRepository : dataRepositoryMap.values())
				{
					// Only AuditLogDR has mergeColdBlockSegments; every other repository is
					// skipped.
					if(dataRepository instanceof AuditLogDR)
					{
						((AuditLogDR)dataRepository).mergeColdBlockSegments();
					}
				}
			}
			else
			{
				LOGGER.warn("DRBlockRoutineJob :: Skipped the job due to diskspace constraint!");
			}
			
			// Elapsed milliseconds, logged as fractional seconds, e.g. 2350 ms prints 2.35 secs.
			elapsedTime = System.currentTimeMillis() - elapsedTime;
			LOGGER.info("DRBlockRoutineJob ENDED [RunTime : "+((double)elapsedTime/1000)+" secs]");
		}
		catch(Exception e)
		{
			// Not rethrown, so Quartz does not see the run as failed.
			LOGGER.error("DRBlockRoutineJob ERROR");
			e.printStackTrace();
		}
	}

}
