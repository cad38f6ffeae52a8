/*
 * Starts a full XNode once and fires its routine jobs by hand, instead of waiting for their cron
 * times. Before start, one cron expression in the home's jobs file is changed, so a test can prove
 * the scheduler loaded that file. fire triggers a job through the running scheduler and polls
 * until the job's effect shows and no job is still executing. Blocks persist between tests because
 * the node runs for the whole class.
 */
package com.calvodex.dataengine.xnode.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.dataengine.commons.file.GzipUtil;
import com.calvodex.dataengine.xnode.XNodeTestHome;
import com.calvodex.dataengine.xnode.bootstrap.DataEngineXNode;
import com.calvodex.dataengine.xnode.datarepository.AuditLogDR;
import com.calvodex.dataengine.xnode.datarepository.AuditLogDRBlock;
import com.calvodex.dataengine.xnode.datarepository.DataRepositoryManager;
import com.calvodex.dataengine.xnode.datarepository.LuceneIndexHandler;
import com.calvodex.dataengine.xnode.datarepository.search.SearchService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Fires the jobs of common-routine-jobs.xml on the scheduler of a running XNode.
 */
public class SchedulerJobsTest
{
	private static Path home;
	
	@BeforeClass
	public static void startXNode() throws Exception
	{
		home = XNodeTestHome.create(jRepositories -> jRepositories.getJSONObject(0).put("block_main_hot_count", 3));
		Path jobs = home.resolve("conf/scheduler/common-routine-jobs.xml");
		// Rewrites 03:00 to 04:00 before start, and the first test checks for the 04:00 expression
		// on the running trigger.
		Files.write(jobs, new String(Files.readAllBytes(jobs), StandardCharsets.UTF_8).replace("0 0 3 * * ?", "0 0 4 * * ?").getBytes(StandardCharsets.UTF_8));
		assertTrue(DataEngineXNode.start());
	}
	
	@AfterClass
	public static void shutdownXNode()
	{
		DataEngineXNode.shutdown();
	}
	
	private static AuditLogDR auditLog()
	{
		return (AuditLogDR)DataRepositoryManager.getDataRepository("auditlog");
	}
	
	private static Scheduler scheduler() throws Exception
	{
		// Quartz returns the scheduler already registered under the name in this config file, so
		// this is the scheduler XNode started, not a new one.
		return new StdSchedulerFactory(SchedulerType.COMMON_ROUTINE.confFile().getAbsolutePath()).getScheduler();
	}
	
	private static void fire(String jobName, Callable<Boolean> done) throws Exception
	{
		Scheduler scheduler = scheduler();
		scheduler.triggerJob(new JobKey(jobName, "COMMON_ROUTINE"));
		// Polls every 100 ms, up to 300 times (about 30 seconds), until the condition holds and
		// the scheduler reports no running job.
		for(int wait = 0; wait < 300 && !(done.call() && scheduler.getCurrentlyExecutingJobs().isEmpty()); wait++)
			Thread.sleep(100);
		// Checked again so a timeout fails here rather than later.
		assertTrue(jobName + " did not do its work", done.call());
	}
	
	private static AuditLogDRBlock coldBlock(String... lines) throws Exception
	{
		// Fills a hot block and sets it COLD directly, without going through rotation.
		AuditLogDRBlock block = XNodeTestHome.fillHotBlock(auditLog(), lines);
		block.changeStateTo(AuditLogDRBlock.State.COLD);
		return block;
	}
	
	@Test
	public void archiveJobFreezesOldColdBlockAndUnloadsOldDefrostBlock() throws Exception
	{
		assertEquals("the home's jobs file", "0 0 4 * * ?", ((CronTrigger)scheduler().getTrigger(new TriggerKey("DataRepositoryArchiveTrigger", "COMMON_ROUTINE"))).getCronExpression());
		AuditLogDRBlock block = coldBlock("1577872800\te1\tbob\tlogin\t1.5", "1577876400\te2\tann\tlogout\t2.5");
		String mainDir = block.blockPath();
		
		// The archive job freezes the old COLD block, which is done once its state reads FROZEN.
		fire("DataRepositoryArchiveJob", () -> block.currentBlockStateAction().toString().equals("FROZEN"));
		
		File archive = new File(auditLog().currentFrozenBlocksLocation(), block.blockName() + ".gz");
		// The archive is gzipped, tab-separated text holding the original rows in order.
		try(GzipUtil.GzipCsvReadHandle handle = new GzipUtil().getGzipCsvReadHandle(archive.getPath(), "UTF-8", '\t'))
		{
			assertEquals("1577872800 e1 bob login 1.5", String.join(" ", handle.readNext()));
			assertEquals("1577876400 e2 ann logout 2.5", String.join(" ", handle.readNext()));
		}
		// Freezing removes the block's main directory and moves its meta row from auditlog_main to
		// auditlog_archive.
		assertFalse(new File(mainDir).exists());
		assertFalse(XNodeTestHome.meta(home, "auditlog_main").contains(block.blockName()));
		assertTrue(XNodeTestHome.meta(home, "auditlog_archive").contains("\t" + block.blockName() + "\t10\tFROZEN\t"));
		
		assertEquals(0, auditLog().defrostBlock(block.blockName()).getInt("error_code"));
		assertEquals(2, block.docCount());
		assertEquals(1577872800L, block.rangeFrom());
		String defrostDir = block.blockPath();
		assertTrue(new File(defrostDir).exists());
		// Backdates creation by eight days (8 × 86,400,000 ms) so the next archive run treats the
		// defrosted block as old and unloads it.
		block.creationTime(System.currentTimeMillis() - 8 * 86400000L);
		
		fire("DataRepositoryArchiveJob", () -> block.currentBlockStateAction().toString().equals("FROZEN"));
		
		// Unloading deletes the defrost directory, and the block is again FROZEN in the archive
		// meta.
		assertFalse(new File(defrostDir).exists());
		assertTrue(XNodeTestHome.meta(home, "auditlog_archive").contains("\t" + block.blockName() + "\t10\tFROZEN\t"));
	}
	
	@Test
	public void repairJobMergesColdBlockLeftWithSeveralSegments() throws Exception
	{
		// In epoch seconds, like the timestamps in the other test lines.
		long now = System.currentTimeMillis() / 1000;
		AuditLogDRBlock block = coldBlock(now + "\te1\tbob\tlogin\t1.5");
		// A second writer adds two empty documents around a commit, and close commits again, so
		// the index ends with 3 segments: the original one plus two.
		IndexWriter writer = LuceneIndexHandler.getIndexWriter(block.blockPath() + "luc-index", auditLog().getAnalyzerWrapper());
		writer.addDocument(new Document());
		writer.commit();
		writer.addDocument(new Document());
		writer.close();
		// Marks the block as unmerged, which leaves it for the repair job to handle.
		block.isMerged(false);
		assertEquals(3, SearchService.getSegmentCount(block));
		
		fire("DRBlockRepairJob", block::isMerged);
		
		assertEquals(1, SearchService.getSegmentCount(block));
		// The one event plus the two empty documents, now merged into a single segment.
		assertEquals(3L, SearchService.getDocCount(block));
		assertTrue(XNodeTestHome.meta(home, "auditlog_main").matches("(?s).*\t" + block.blockName() + "\t10\tCOLD\t.*\ttrue\t.*"));
		// After the repair the node still answers a login with one reply.
		assertEquals(1, XNodeTestHome.send("{\"request_id\":1,\"username\":\"xnode\",\"password\":\"xnode\"}").length);
	}
}
