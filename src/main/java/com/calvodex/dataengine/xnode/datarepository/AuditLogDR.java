/*
 * Keeps the repository's blocks in a map by name and moves each block through its states. start
 * rebuilds the map from the meta tables and tops up HOT blocks; a timer thread commits and rotates
 * HOT blocks; the public maintenance calls merge, freeze, unload or defrost the other blocks.
 * start, stop, refresh and the maintenance calls are synchronized on the repository, so the timer
 * and requests never run them at once. indexedBlocks and block read the concurrent map without
 * that lock.
 */
package com.calvodex.dataengine.xnode.datarepository;

import com.calvodex.dataengine.commons.concurrent.CommonThreadFactory;
import com.calvodex.dataengine.xnode.database.DBManager;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * An audit-log repository: its blocks are filled while HOT, rotate to COLD, are frozen to an
 * archive file and may be defrosted from it again.
 */
public class AuditLogDR extends DataRepository
{
	private final ConcurrentHashMap<String, AuditLogDRBlock> blocks = new ConcurrentHashMap<>();
	/**
	 * Highest meta index seen, from loaded rows and new HOT blocks; the next HOT block takes one
	 * more, e.g. loaded indexes 3 and 5 give prefix_6.
	 */
	private int lastMetaIndex = 0;
	private ScheduledExecutorService refreshTimer;
	
	private static final Logger LOGGER = LogManager.getLogger("DataRepository");
	
	public AuditLogDR(final JSONObject jConf)
	{
		super(jConf);
	}
	
	@Override
	public synchronized void start() throws Exception
	{
		try (final Connection connection = DBManager.getStoreConnection())
		{
			persistenceHandler().createMetaFiles(connection);
			// Rows come from both meta tables, main first; a name present in both keeps the block
			// from the second table, because put replaces it.
			for (final boolean main : new boolean[] {true, false})
			{
				try (final Statement statement = connection.createStatement();
						final ResultSet rs = statement.executeQuery("SELECT * FROM " + persistenceHandler().tableName(main)))
				{
					while (rs.next())
					{
						loadBlock(rs);
					}
				}
			}
		}
		// Creates only as many HOT blocks as are missing, e.g. 1 loaded with hotBlockCount 3
		// creates two.
		for (int hotCount = blocksIn(AuditLogDRBlock.State.HOT).size(); hotCount < hotBlockCount(); hotCount++)
		{
			createHotBlock();
		}
		refreshTimer = Executors.newSingleThreadScheduledExecutor(new CommonThreadFactory("hotBlockRefresh"));
		// With a fixed delay, the first refresh runs one interval after start, and each later one
		// an interval after the previous finishes, so runs never overlap.
		refreshTimer.scheduleWithFixedDelay(this::refreshHotBlocks, hotBlockRefreshInterval(), hotBlockRefreshInterval(), TimeUnit.SECONDS);
		LOGGER.info("DataRepository '" + repositoryName() + "' STARTED with " + blocks.size() + " blocks!");
	}
	
	@Override
	public synchronized void stop() throws Exception
	{
		if (refreshTimer != null)
		{
			refreshTimer.shutdownNow();
		}
		// refreshHotBlocks is synchronized on this as well, so no refresh can be committing while
		// these writers are closed.
		for (final AuditLogDRBlock block : blocksIn(AuditLogDRBlock.State.HOT))
		{
			block.currentBlockStateAction().closeIndexWriter();
		}
		blocks.clear();
		LOGGER.info("DataRepository '" + repositoryName() + "' STOPPED!");
	}
	
	private void loadBlock(final ResultSet rs) throws Exception
	{
		final AuditLogDRBlock block;
		// The hot-block factory takes no range or counts, so they are set one by one after it;
		// rows in other states pass them all to loadBlock.
		if (AuditLogDRBlock.State.HOT.toString().equals(rs.getString("state")))
		{
			block = AuditLogDRBlock.loadHotBlock(this, rs.getString("block_name"), rs.getInt("version"), rs.getString("status"),
					rs.getLong("creation_time"), rs.getInt("block_id"));
			block.rangeFrom(rs.getLong("start_time"));
			block.rangeTo(rs.getLong("end_time"));
			block.docCount(rs.getInt("doc_count"));
			block.size(rs.getLong("size"));
			block.rawSize(rs.getLong("raw_size"));
		}
		else
		{
			block = AuditLogDRBlock.loadBlock(this, rs.getString("block_name"), rs.getInt("version"), rs.getString("state"),
					rs.getString("status"), rs.getLong("creation_time"), rs.getLong("start_time"), rs.getLong("end_time"),
					rs.getInt("doc_count"), rs.getLong("size"), rs.getLong("raw_size"), rs.getInt("block_id"));
		}
		block.isMerged(rs.getBoolean("is_merged"));
		block.zipPassword(rs.getString("zip_password"));
		lastMetaIndex = Math.max(lastMetaIndex, block.metaIndex());
		blocks.put(block.blockName(), block);
	}
	
	private void createHotBlock() throws Exception
	{
		final int metaIndex = ++lastMetaIndex;
		// The name is the block prefix, an underscore and the meta index; the creation time is the
		// current millis, which period rotation measures from.
		final AuditLogDRBlock block = AuditLogDRBlock.createHotBlock(this, blockPrefix() + "_" + metaIndex, System.currentTimeMillis(), metaIndex);
		blocks.put(block.blockName(), block);
		LOGGER.info("Created HOT block '" + block.blockName() + "'!");
	}
	
	/**
	 * Commits each HOT block and rotates it to COLD when its size or period is reached, with a new
	 * HOT block in its place.
	 */
	synchronized void refreshHotBlocks()
	{
		// blocksIn returns a new list, so HOT blocks added by createHotBlock inside this loop are
		// not visited in the same run.
		for (final AuditLogDRBlock block : blocksIn(AuditLogDRBlock.State.HOT))
		{
			try
			{
				block.currentBlockStateAction().commitIndexWriter();
				final boolean rotate;
				if ("size".equalsIgnoreCase(hotBlockRotationType()))
				{
					// The size on disk of the block folder, in bytes, is compared with
					// hotBlockRotationSize.
					rotate = FileUtils.sizeOfDirectory(new File(block.blockPath())) >= hotBlockRotationSize();
				}
				else
				{
					// Elapsed milliseconds since creation are checked against the period in
					// seconds, e.g. 3600 gives 3,600,000 ms; a rotation type other than size or
					// period never rotates.
					rotate = "period".equalsIgnoreCase(hotBlockRotationType())
							&& System.currentTimeMillis() - block.creationTime() >= hotBlockRotationPeriod() * 1000L;
				}
				if (rotate)
				{
					LOGGER.info("Rotating HOT block '" + block.blockName() + "' to COLD!");
					block.changeStateTo(AuditLogDRBlock.State.COLD);
					createHotBlock();
				}
			}
			catch (Exception e)
			{
				// Errors are caught per block, so one failing block does not stop the others.
				LOGGER.error("EXCEPTION while refreshing HOT block '" + block.blockName() + "' : " + e, e);
			}
		}
	}
	
	public synchronized void reindexBlockFromRawFile(final String blockName) throws Exception
	{
		block(blockName).reindexFromRawFile();
	}
	
	public synchronized void mergeColdBlockSegments() throws Exception
	{
		for (final AuditLogDRBlock block : blocksIn(AuditLogDRBlock.State.COLD))
		{
			// The merged flag keeps a block from being merged twice; it is written to the main
			// meta table after the merge.
			if (!block.isMerged())
			{
				block.currentBlockStateAction().mergeIndex();
				block.isMerged(true);
				block.updateToMetaFile(true);
				LOGGER.info("Merged COLD block '" + block.blockName() + "'!");
			}
		}
	}
	
	public synchronized void archiveOldBlocks() throws Exception
	{
		for (final AuditLogDRBlock block : blocksIn(AuditLogDRBlock.State.COLD))
		{
			if (block.isOlderThan(mainBlockRetentionDays()))
			{
				block.freezeBlock();
			}
		}
	}
	
	/**
	 * Deletes the defrost folder of each DEFROST block defrosted more than
	 * block_defrost_retention_days back and moves the block to FROZEN.
	 */
	public synchronized void unloadOldArchiveBlocks() throws Exception
	{
		// Cutoff in milliseconds, e.g. 7 days gives now minus 604,800,000; it is compared with
		// each block's creationTime.
		final long oldestCreationTime = System.currentTimeMillis() - defrostBlockRetentionDays() * 86400000L;
		for (final AuditLogDRBlock block : blocksIn(AuditLogDRBlock.State.DEFROST))
		{
			if (block.creationTime() < oldestCreationTime)
			{
				final File defrostDir = new File(block.blockPath());
				FileUtils.deleteDirectory(defrostDir);
				// If the folder is still there after the delete, the block is marked
				// FROZEN__DEFROST_INDEX_ND instead of FROZEN.
				block.changeStateTo(defrostDir.exists() ? AuditLogDRBlock.State.FROZEN__DEFROST_INDEX_ND : AuditLogDRBlock.State.FROZEN);
				LOGGER.info("Unloaded DEFROST block '" + block.blockName() + "'!");
			}
		}
	}
	
	public synchronized JSONObject defrostBlock(final String blockName) throws Exception
	{
		final AuditLogDRBlock block = block(blockName);
		final String state = block.currentBlockStateAction().toString();
		// Only the three FROZEN states may be defrosted; any other state, including
		// FROZEN__TO_DEFROST, is refused.
		if (!EnumSet.of(AuditLogDRBlock.State.FROZEN, AuditLogDRBlock.State.FROZEN__COLD_INDEX_ND, AuditLogDRBlock.State.FROZEN__DEFROST_INDEX_ND)
				.contains(AuditLogDRBlock.State.get(state)))
		{
			throw new IllegalStateException("DRBlock '" + blockName + "' can't be defrosted in " + state + " state!");
		}
		// The block moves to FROZEN__TO_DEFROST before the archive is read, and back to FROZEN if
		// the defrost throws, after which the exception is passed on.
		block.changeStateTo(AuditLogDRBlock.State.FROZEN__TO_DEFROST);
		try
		{
			// Legacy repositories read "<block>.zip", others "<block>.gz", from the current frozen
			// blocks location.
			return isLegacy() ? block.defrostLegacy(blockName + ".zip", currentFrozenBlocksLocation())
					: block.defrost(blockName + ".gz", currentFrozenBlocksLocation());
		}
		catch (Exception e)
		{
			LOGGER.error("EXCEPTION while defrosting DRBlock '" + blockName + "' : " + e, e);
			block.changeStateTo(AuditLogDRBlock.State.FROZEN);
			throw e;
		}
	}
	
	/**
	 * The blocks that hold an index: HOT, COLD and DEFROST.
	 */
	public ArrayList<AuditLogDRBlock> indexedBlocks()
	{
		// blocksIn gives a fresh list, so appending to it leaves the map untouched; the order is
		// HOT, then COLD, then DEFROST.
		final ArrayList<AuditLogDRBlock> indexedBlocks = blocksIn(AuditLogDRBlock.State.HOT);
		indexedBlocks.addAll(blocksIn(AuditLogDRBlock.State.COLD));
		indexedBlocks.addAll(blocksIn(AuditLogDRBlock.State.DEFROST));
		return indexedBlocks;
	}
	
	private ArrayList<AuditLogDRBlock> blocksIn(final AuditLogDRBlock.State state)
	{
		final ArrayList<AuditLogDRBlock> stateBlocks = new ArrayList<>();
		for (final AuditLogDRBlock block : blocks.values())
		{
			// States are matched by name: the current state object's toString against the enum
			// constant's.
			if (block.currentBlockStateAction().toString().equals(state.toString()))
			{
				stateBlocks.add(block);
			}
		}
		return stateBlocks;
	}
	
	AuditLogDRBlock block(final String blockName) throws Exception
	{
		final AuditLogDRBlock block = blocks.get(blockName);
		if (block == null)
		{
			throw new Exception("DRBlock '" + blockName + "' not found in DataRepository '" + repositoryName() + "'!");
		}
		return block;
	}
}
