/*
 * Tests the life of audit log blocks: rotation from HOT to COLD, freezing, defrosting, refused
 * state moves and failures that must leave a block as it was. The home and both services are
 * static and start once for the class, so blocks made by one test stay there for the next. Each
 * test therefore fetches its own block through fillHotBlock or hotBlock instead of assuming fixed
 * names. Two repositories are set up: auditlog, which rotates on a tiny size, and legacylog, a
 * legacy copy used to defrost zipped exports.
 */
package com.calvodex.dataengine.xnode.datarepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvodex.dataengine.xnode.XNodeTestHome;
import com.calvodex.dataengine.xnode.bootstrap.Environment;
import com.calvodex.dataengine.xnode.database.DBService;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AuditLogDRTest
{
	private static Path home;
	private static DBService dbService = new DBService();
	private static DataRepositoryService dataRepositoryService = new DataRepositoryService();
	
	@BeforeClass
	public static void startRepositories() throws Exception
	{
		home = XNodeTestHome.create(jRepositories -> {
			JSONObject jAuditLog = jRepositories.getJSONObject(0);
			// A rotation size of 1 makes any hot block holding test lines due at the next
			// refreshHotBlocks call, and the long refresh interval leaves those calls to the
			// tests.
			jAuditLog.put("block_main_hot_refresh_interval", 3600).put("block_main_hot_rotation_type", "size").put("block_main_hot_rotation_size", 1);
			// Round-tripping through a string copies the entry, so the puts below change only
			// legacylog.
			JSONObject jLegacy = new JSONObject(jAuditLog.toString());
			// Four hot blocks give legacylog_1 to legacylog_4, one for each export in the legacy
			// defrost test.
			jLegacy.put("repository_name", "legacylog").put("container_name", "legacylog").put("block_prefix", "legacylog")
					.put("is_legacy", true).put("block_main_hot_count", 4);
			jRepositories.put(jLegacy);
		});
		// Must follow create so Environment reads this home's configuration.
		Environment.initialize();
		assertTrue(dbService.start());
		assertTrue(dataRepositoryService.start());
	}
	
	@AfterClass
	public static void stopRepositories() throws Exception
	{
		dataRepositoryService.stop();
		dbService.stop();
	}
	
	private static AuditLogDR auditLog()
	{
		return (AuditLogDR) DataRepositoryManager.getDataRepository("auditlog");
	}
	
	/**
	 * Fills a hot block with one line and lets the size rule rotate it to COLD, because freezing
	 * needs a COLD block (HOT to FROZEN is refused). Returns it FROZEN.
	 */
	private static AuditLogDRBlock frozenBlock() throws Exception
	{
		AuditLogDRBlock block = XNodeTestHome.fillHotBlock(auditLog(), "1577872800\te1\tbob\tlogin\t1.5");
		auditLog().refreshHotBlocks();
		block.freezeBlock();
		return block;
	}
	
	@Test
	public void dueHotBlockRotatesToColdAndNewHotBlockTakesItsPlace() throws Exception
	{
		// Two events one hour apart, 1577872800 and 1577876400, which become the block's range and
		// a document count of 2.
		AuditLogDRBlock block = XNodeTestHome.fillHotBlock(auditLog(), "1577872800\te1\tbob\tlogin\t1.5", "1577876400\te2\tann\tlogout\t2.5");
		
		auditLog().refreshHotBlocks();
		
		assertEquals("COLD", block.currentBlockStateAction().toString());
		assertTrue(new File(block.blockPath() + "block.state.cold").exists());
		assertTrue(XNodeTestHome.meta(home, "auditlog_main").contains(block.metaIndex() + "\t" + block.blockName() + "\t10\tCOLD\t-\t"
				+ block.creationTime() + "\t1577872800\t1577876400\t2\t"));
		// After rotation a different block holds the hot slot, with its own hot state file.
		AuditLogDRBlock hotBlock = XNodeTestHome.hotBlock(auditLog());
		assertNotEquals(block.blockName(), hotBlock.blockName());
		assertTrue(new File(hotBlock.blockPath() + "block.state.hot").exists());
	}
	
	@Test
	public void restartReloadsEveryBlockInTheStateItHad() throws Exception
	{
		// Leaves one FROZEN block, one COLD block from the fill and refresh below, and the current
		// HOT blocks, so all three states are present before the restart.
		frozenBlock();
		XNodeTestHome.fillHotBlock(auditLog(), "1577872800\te1\tbob\tlogin\t1.5");
		auditLog().refreshHotBlocks();
		HashMap<String, String> states = blockStates();
		assertTrue(states.containsValue("HOT") && states.containsValue("COLD") && states.containsValue("FROZEN"));
		
		// Only the repository service restarts, and the database keeps running underneath.
		dataRepositoryService.stop();
		dataRepositoryService.start();
		
		// Every name and state pair from before must come back, while blocks added by the restart
		// may add entries.
		assertTrue(blockStates().entrySet().containsAll(states.entrySet()));
	}
	
	/**
	 * Probes the names prefix_1 to prefix_29 in every repository and records each block's state by
	 * name. block() throws for a name that does not exist, and such names are skipped, so a block
	 * whose meta index is 30 or more is never listed.
	 */
	private static HashMap<String, String> blockStates() throws Exception
	{
		HashMap<String, String> states = new HashMap<>();
		for (DataRepository dataRepository : DataRepositoryManager.getDataRepositories().values())
		{
			for (int metaIndex = 1; metaIndex < 30; metaIndex++)
			{
				String blockName = dataRepository.blockPrefix() + "_" + metaIndex;
				try
				{
					states.put(blockName, ((AuditLogDR) dataRepository).block(blockName).currentBlockStateAction().toString());
				}
				catch (Exception notFound)
				{
				}
			}
		}
		return states;
	}
	
	@Test
	public void moveThatStateRefusesLeavesBlockInItsState() throws Exception
	{
		AuditLogDRBlock block = XNodeTestHome.hotBlock(auditLog());
		try
		{
			// HOT can't go straight to FROZEN, so this throws and the block must stay HOT.
			block.changeStateTo(AuditLogDRBlock.State.FROZEN);
			fail("HOT moved to FROZEN");
		}
		catch (IllegalStateException e)
		{
			assertEquals("Can't move to FROZEN state from HOT!", e.getMessage());
		}
		assertEquals("HOT", block.currentBlockStateAction().toString());
	}
	
	@Test
	public void defrostWhoseLinesAllFailLeavesBlockFrozen() throws Exception
	{
		AuditLogDRBlock block = frozenBlock();
		// Replaces the archive with a single line of only two fields, so every line of the defrost
		// input fails.
		XNodeTestHome.writeGz(auditLog().currentFrozenBlocksLocation() + File.separator + block.blockName() + ".gz", "1577872800\tonly-two");
		
		try
		{
			auditLog().defrostBlock(block.blockName());
			fail("defrost of a file with no valid line succeeded");
		}
		catch (Exception e)
		{
			// One bad line out of one fails the whole defrost.
			assertTrue(e.getMessage().contains("total error lines : 1"));
		}
		assertEquals("FROZEN", block.currentBlockStateAction().toString());
	}
	
	@Test
	public void freezeFailingWhileColdRemovesItsArchive() throws Exception
	{
		AuditLogDRBlock block = XNodeTestHome.fillHotBlock(auditLog(), "1577872800\te1\tbob\tlogin\t1.5");
		auditLog().refreshHotBlocks();
		// Without its Lucene index the COLD block can't be frozen.
		org.apache.commons.io.FileUtils.deleteDirectory(new File(block.blockPath() + "luc-index"));
		
		try
		{
			block.freezeBlock();
			fail("freeze without an index succeeded");
		}
		catch (Exception expected)
		{
		}
		assertEquals("COLD", block.currentBlockStateAction().toString());
		// The failed freeze must not leave a partial .gz behind.
		assertFalse(new File(auditLog().currentFrozenBlocksLocation() + File.separator + block.blockName() + ".gz").exists());
	}
	
	@Test
	public void legacyDefrostReadsTabMySqlAndMsSqlExports() throws Exception
	{
		// Four export layouts, each holding the same two rows: tab-separated with a doubled
		// backslash inside a field; comma-separated with quoted fields, a comma inside quotes and
		// \N for a null; fields split by |**| with rows ending in |**|**| and a newline inside one
		// field; and the same layout in UTF-16LE with a byte order mark and CRLF line ends.
		String[][] exports = {
				{"UTF-8", "1577872800\te1\tbob\tlogin\t1.5\n1577876400\te2\tann\tlog\\\\out\t2.5\n"},
				{"UTF-8", "1577872800,\"e1\",\"bob, jr\",\\N,1.5\n1577876400,\"e2\",ann,logout,2.5\n"},
				{"UTF-8", "1577872800|**|e1|**|bob|**|login|**|1.5|**|**|\n1577876400|**|e2|**|ann\n|**|logout|**|2.5|**|**|\n"},
				{"UTF-16LE", "\uFEFF1577872800|**|e1|**|bob|**|login|**|1.5|**|**|\r\n1577876400|**|e2|**|ann|**|logout|**|2.5|**|**|\r\n"}};
		AuditLogDR legacy = (AuditLogDR) DataRepositoryManager.getDataRepository("legacylog");
		for (int i = 0; i < exports.length; i++)
		{
			AuditLogDRBlock block = legacy.block("legacylog_" + (i + 1));
			// Forced to COLD and then frozen, so the block is FROZEN before its archive is
			// replaced by the zip below.
			block.changeStateTo(AuditLogDRBlock.State.COLD);
			block.freezeBlock();
			File csv = new File(Files.createTempDirectory("export").toFile(), block.blockName() + ".csv");
			Files.write(csv.toPath(), exports[i][1].getBytes(Charset.forName(exports[i][0])));
			ZipParameters parameters = new ZipParameters();
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
			// An encrypted zip named after the block in the frozen location, which is the archive
			// form this legacy repository defrosts.
			try (ZipFile zip = new ZipFile(new File(legacy.currentFrozenBlocksLocation(), block.blockName() + ".zip"), "secret".toCharArray()))
			{
				zip.addFile(csv, parameters);
			}
			// The block must know the password, or defrost can't open the zip.
			block.zipPassword("secret");
			
			JSONObject jResult = legacy.defrostBlock(block.blockName());
			
			// The export text is the assertion message, so a failure shows which layout broke.
			assertEquals(exports[i][1], 0, jResult.getInt("error_count"));
			assertEquals("DEFROST", block.currentBlockStateAction().toString());
			// Every layout must yield two rows with the same time range.
			assertEquals(2, block.docCount());
			assertEquals(1577872800L, block.rangeFrom());
			assertEquals(1577876400L, block.rangeTo());
		}
	}
}
