/*
 * Quartz job that archives old data repository blocks and then unloads old archive blocks, timing
 * and logging each run. An exception logs its stack trace and is rethrown as
 * JobExecutionException, so Quartz records the run as failed.
 */
package com.calvodex.dataengine.xnode.scheduler.jobs;

import com.calvodex.dataengine.xnode.datarepository.DataRepositoryManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.PersistJobDataAfterExecution;

/**
 * Job data is saved after each run, and two runs of this job detail never overlap.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class DataRepositoryArchiveJob implements Job {
	
	private static final Logger LOGGER = LogManager.getLogger("Scheduler");
	
	public DataRepositoryArchiveJob() {}

	public void execute(JobExecutionContext context) throws JobExecutionException {
		
		try
		{
			final JobKey jobKey = context.getJobDetail().getKey();
			long elapsedTime = System.currentTimeMillis();
			
			LOGGER.info("DataRepositoryArchiveJob STARTED [KEY : "+jobKey+"] [Fire Time : "+context.getFireTime()+"] [Next Fire Time : "+context.getNextFireTime());
	        
			// Order is fixed: unloading runs only after archiving returns without throwing.
			DataRepositoryManager.archiveOldBlocks();
			DataRepositoryManager.unloadOldArchiveBlocks();
			
			elapsedTime = System.currentTimeMillis() - elapsedTime;
			LOGGER.info("DataRepositoryArchiveJob ENDED [RunTime : "+((double)elapsedTime/1000)+" secs]");
		}
		catch(Exception e)
		{
			LOGGER.error("DataRepositoryArchiveJob ERROR", e);
			throw new JobExecutionException(e);
		}
	}

}
