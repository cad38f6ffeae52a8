/*
 * Keeps one audit-log block of a data repository, a Lucene index plus gzip raw files, and moves it
 * through a lifecycle held in one state object per enum value. The block goes
 * HOT→COLD→COLD__TO_FROZEN→FROZEN or FROZEN__COLD_INDEX_ND, then via FROZEN__TO_DEFROST to
 * DEFROST, and from DEFROST back to FROZEN or FROZEN__DEFROST_INDEX_ND. Each state's beforeExit
 * throws IllegalStateException for any other target, though ERROR is always allowed. Its afterExit
 * writes metadata, and its blockPath picks the directory: main, frozen or defrost. Freezing writes
 * the raw rows to one gzip archive and defrost rebuilds an index from such an archive, while
 * re-indexing rebuilds a HOT or COLD index from its raw files.
 */
package com.calvodex.dataengine.xnode.datarepository;

import com.calvodex.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.dataengine.commons.file.GzipUtil;
import com.calvodex.dataengine.commons.file.ZipUtil;
import com.calvodex.dataengine.xnode.database.DBManager;
import com.calvodex.dataengine.xnode.datarepository.search.SearchService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.util.SetOnce;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Block with audit-log lifecycle states; the current state object comes from the facade set once
 * in the constructor, and the inner state objects below share the block's range, count and size
 * fields through AuditLogDRBlock.this.
 */
public class AuditLogDRBlock extends DRBlock
{
    /**
     * Lucene SetOnce lets the constructor set the facade exactly once; a second set throws, and
     * get returns null before the first set.
     */
    private final SetOnce<DRBlockStateFacade > stateFacade = new SetOnce<>();
    
    private static final Logger LOGGER = LogManager.getLogger("DataRepository");
    
    /**
     * Each constant's text equals its own name, so toString and get round-trip, e.g.
     * get("cold__to_frozen") returns COLD__TO_FROZEN.
     */
    public enum State implements DRBlock.State {
        
        HOT("HOT"),
        COLD("COLD"),
        COLD__TO_FROZEN("COLD__TO_FROZEN"),
        FROZEN("FROZEN"),
        FROZEN__COLD_INDEX_ND("FROZEN__COLD_INDEX_ND"),   // block moved to FROZEN from COLD, but its index dir still exists and needs to be deleted
        FROZEN__DEFROST_INDEX_ND("FROZEN__DEFROST_INDEX_ND"),
        FROZEN__TO_DEFROST("FROZEN__TO_DEFROST"),
        DEFROST("DEFROST"),
        ERROR("ERROR");
        
		private String stateText;
        @Override
        public String toString() {
            return stateText;
        }
        
        State(final String stateText) {
            this.stateText = stateText;
        }

        /**
         * Compares ignoring case and returns null, not an exception, for unknown text; loadBlock
         * turns that null into an IllegalStateException.
         */
        public static AuditLogDRBlock.State get(final String stateText) {
            for (final AuditLogDRBlock.State stateType : values()) {
                if (stateType.stateText.equalsIgnoreCase(stateText)) {
                    return stateType;
                }
            }
            return null;
        }
    }
    
    /**
     * Maps an enum constant to the matching inner state object. The argument must be an
     * AuditLogDRBlock.State; any other DRBlock.State fails the cast with ClassCastException before
     * the switch runs.
     */
    @Override
    protected DRBlockState blockState(final DRBlock.State state) {
        switch ((AuditLogDRBlock.State) state) {
            case HOT: {
                return this.hot;
            }
            case COLD: {
                return this.cold;
            }
            case COLD__TO_FROZEN: {
                return this.cold__to_frozen;
            }
            case FROZEN: {
                return this.frozen;
            }
            case FROZEN__COLD_INDEX_ND: {
                return this.frozen__cold_index_nd;
            }
            case FROZEN__DEFROST_INDEX_ND: {
                return this.frozen__defrost_index_nd;
            }
            case FROZEN__TO_DEFROST: {
                return this.frozen__to_defrost;
            }
            case DEFROST: {
                return this.defrost;
            }
            case ERROR: {
                return this.error;
            }
            default: {
                return null;
            }
        }
    }
/**
 * Live state: the only state whose init opens a writer on the main-location index, which then
 * stays open for writes until the block leaves HOT.
 */
private final DRBlockState hot = new DRBlockState(AuditLogDRBlock.State.HOT.toString()) {
        // Null before init and again after closeIndexWriter; docCount below dereferences it, so it
        // only works while HOT is initialised.
        private volatile IndexWriter hotIndexWriter;
        
        @Override
        protected void init(final DRBlockState oldState) throws Exception {
            this.hotIndexWriter = LuceneIndexHandler.getIndexWriter(blockPath() + "luc-index", AuditLogDRBlock.this.dataRepository().getAnalyzerWrapper());
        }
        
        // Only COLD or ERROR may follow HOT. The writer is committed and closed even if the merge
        // fails, and the block's statistics are read only afterwards from the closed index.
        @Override
        protected void beforeExit(final DRBlockState newState) throws Exception {
            if (newState != AuditLogDRBlock.this.cold && newState != AuditLogDRBlock.this.error) {
                throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + this.toString() + "!");
            }
            // The count is taken before closeIndexWriter, since that method nulls the writer; with
            // no writer the block records 0 documents.
            int currentDocCount = 0;
            try {
                IndexWriter indexWriter = this.indexWriter();
                currentDocCount = (indexWriter == null) ? 0 : indexWriter.numDocs();
                if (indexWriter != null) {
                    indexWriter.forceMerge(1, true);
                }
            }
            finally {
                this.closeIndexWriter();
            }
            // The block counts as merged only when exactly one segment remains, which
            // forceMerge(1) normally leaves.
            AuditLogDRBlock.this.isMerged(SearchService.getSegmentCount(AuditLogDRBlock.this) == 1);
            JSONObject jRes = SearchService.getMinMaxLongField(AuditLogDRBlock.this.dataRepository().schema().getRangeField(), AuditLogDRBlock.this);
            // A min or max of -1 from the search means no value was found, so it is stored as 0;
            // e.g. min=-1 and max=1700 give range 0..1700.
            AuditLogDRBlock.this.rangeFrom((jRes.getLong("min") == -1L) ? 0L : jRes.getLong("min"));
            AuditLogDRBlock.this.rangeTo((jRes.getLong("max") == -1L) ? 0L : jRes.getLong("max"));
            AuditLogDRBlock.this.docCount(currentDocCount);
            // size covers the whole block directory, index and raw data together, while rawSize
            // covers only the raw-data subdirectory.
            AuditLogDRBlock.this.size(FileUtils.sizeOf(new File(blockPath())));
            AuditLogDRBlock.this.rawSize(FileUtils.sizeOf(new File(blockPath() + "raw-data")));
        }
        
        @Override
        protected void afterExit(final DRBlockState newState) throws Exception {
            AuditLogDRBlock.this.updateToMetaFile(true);
        }
        
        // Ends with a separator, so callers append names such as "luc-index" or "raw-data"
        // directly.
        @Override
        protected String blockPath() {
            return AuditLogDRBlock.this.dataRepository().defaultMainBlocksLocation() + File.separator + AuditLogDRBlock.this.blockName() + File.separator;
        }
        
        @Override
        protected IndexWriter indexWriter() throws Exception {
            return this.hotIndexWriter;
        }
        
        // Commits only when the writer is open and has pending changes, so repeated calls with
        // nothing new do no disk work.
        @Override
        protected void commitIndexWriter() throws Exception {
            if (this.hotIndexWriter != null && this.hotIndexWriter.isOpen() && this.hotIndexWriter.hasUncommittedChanges()) {
                LOGGER.debug("COMMITING HOT Block - '" + AuditLogDRBlock.this.blockName() + "'!");
                this.hotIndexWriter.commit();
            }
        }
        
        // Commits before closing so pending documents are kept. It closes the writer first, then
        // the Directory it wrote to, and nulls the field so a second call does nothing.
        @Override
        protected void closeIndexWriter() throws Exception {
            if (this.hotIndexWriter != null) {
                this.hotIndexWriter.commit();
                this.hotIndexWriter.close();
                this.hotIndexWriter.getDirectory().close();
                this.hotIndexWriter = null;
            }
        }
        
        @Override
        protected int docCount() {
            return this.hotIndexWriter.numDocs();
        }
    };
    /**
     * Same directory as HOT but with no long-lived writer; only COLD__TO_FROZEN or ERROR may
     * follow.
     */
    private final DRBlockState cold = new DRBlockState(AuditLogDRBlock.State.COLD.toString()) {
        @Override
        protected void beforeExit(final DRBlockState newState) throws Exception {
            if (newState != AuditLogDRBlock.this.cold__to_frozen && newState != AuditLogDRBlock.this.error) {
                throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + this.toString() + "!");
            }
        }
        
        // Three metadata calls run in this order on one store connection, which try-with-resources
        // closes even if one of them throws.
        @Override
        protected void afterExit(final DRBlockState newState) throws Exception {
            try (final Connection connection = DBManager.getStoreConnection()) {
                AuditLogDRBlock.this.dataRepository().persistenceHandler().updateToMetaFile(connection, AuditLogDRBlock.this, true);
                AuditLogDRBlock.this.dataRepository().persistenceHandler().addToMetaFile(connection, AuditLogDRBlock.this, false);
                AuditLogDRBlock.this.dataRepository().persistenceHandler().deleteFromMetaFile(connection, AuditLogDRBlock.this, true);
            }
        }
        
        @Override
        protected String blockPath() {
            return AuditLogDRBlock.this.dataRepository().defaultMainBlocksLocation() + File.separator + AuditLogDRBlock.this.blockName() + File.separator;
        }
        
        // Opens a short-lived writer on the cold index, merges it to one segment and always closes
        // both the writer and its directory, even when the merge throws.
        @Override
        protected void mergeIndex() throws Exception {
            final IndexWriter indexWriter = LuceneIndexHandler.getIndexWriter(blockPath() + "luc-index", AuditLogDRBlock.this.dataRepository().getAnalyzerWrapper());
            try {
                indexWriter.forceMerge(1, true);
            }
            finally {
                indexWriter.close();
                indexWriter.getDirectory().close();
            }
        }
    };
    /**
     * Transitional state during freezing; its files are still under the main location, and it may
     * only move to FROZEN, FROZEN__COLD_INDEX_ND or ERROR.
     */
    private final DRBlockState cold__to_frozen = new DRBlockState(AuditLogDRBlock.State.COLD__TO_FROZEN.toString()) {
        @Override
        protected void beforeExit(final DRBlockState newState) throws Exception {
            if (newState != AuditLogDRBlock.this.frozen && newState != AuditLogDRBlock.this.frozen__cold_index_nd && newState != AuditLogDRBlock.this.error) {
                throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + this.toString() + "!");
            }
        }
        
        @Override
        protected void afterExit(final DRBlockState newState) throws Exception {
            AuditLogDRBlock.this.updateToMetaFile(false);
        }
        
        @Override
        protected String blockPath() {
            return AuditLogDRBlock.this.dataRepository().defaultMainBlocksLocation() + File.separator + AuditLogDRBlock.this.blockName() + File.separator;
        }
    };
    /**
     * Archived state under the current frozen location; only FROZEN__TO_DEFROST or ERROR may
     * follow.
     */
    private final DRBlockState frozen = new DRBlockState(AuditLogDRBlock.State.FROZEN.toString()) {
        @Override
        protected void beforeExit(final DRBlockState newState) throws Exception {
            if (newState != AuditLogDRBlock.this.frozen__to_defrost && newState != AuditLogDRBlock.this.error) {
                throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + this.toString() + "!");
            }
        }
        
        @Override
        protected void afterExit(final DRBlockState newState) throws Exception {
            AuditLogDRBlock.this.updateToMetaFile(false);
        }
        
        @Override
        protected String blockPath() {
            return AuditLogDRBlock.this.dataRepository().currentFrozenBlocksLocation() + File.separator + AuditLogDRBlock.this.blockName() + File.separator;
        }
    };
    /**
     * Frozen, but the old main-location directory survived deletion in freezeBlock; it has the
     * same exits and directory as FROZEN.
     */
    private final DRBlockState frozen__cold_index_nd = new DRBlockState(AuditLogDRBlock.State.FROZEN__COLD_INDEX_ND.toString()) {
        @Override
        protected void beforeExit(final DRBlockState newState) throws Exception {
            if (newState != AuditLogDRBlock.this.frozen__to_defrost && newState != AuditLogDRBlock.this.error) {
                throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + this.toString() + "!");
            }
        }
        
        @Override
        protected void afterExit(final DRBlockState newState) throws Exception {
            AuditLogDRBlock.this.updateToMetaFile(false);
        }
        
        @Override
        protected String blockPath() {
            return AuditLogDRBlock.this.dataRepository().currentFrozenBlocksLocation() + File.separator + AuditLogDRBlock.this.blockName() + File.separator;
        }
    };
    /**
     * Frozen after DEFROST, with defrost leftovers not yet removed; it has the same exits and
     * directory as FROZEN.
     */
    private final DRBlockState frozen__defrost_index_nd = new DRBlockState(AuditLogDRBlock.State.FROZEN__DEFROST_INDEX_ND.toString()) {
        @Override
        protected void beforeExit(final DRBlockState newState) throws Exception {
            if (newState != AuditLogDRBlock.this.frozen__to_defrost && newState != AuditLogDRBlock.this.error) {
                throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + this.toString() + "!");
            }
        }
        
        @Override
        protected void afterExit(final DRBlockState newState) throws Exception {
            AuditLogDRBlock.this.updateToMetaFile(false);
        }
        
        @Override
        protected String blockPath() {
            return AuditLogDRBlock.this.dataRepository().currentFrozenBlocksLocation() + File.separator + AuditLogDRBlock.this.blockName() + File.separator;
        }
    };
    /**
     * Rebuilding state: indexes an archive into the defrost location, and its exit hook finalises
     * that index.
     */
    private final DRBlockState frozen__to_defrost = new DRBlockState(AuditLogDRBlock.State.FROZEN__TO_DEFROST.toString()) {
        private IndexWriter defrostIndexWriter;
        
        @Override
        protected void beforeExit(final DRBlockState newState) throws Exception {
            // DEFROST, FROZEN or ERROR may follow. Whatever the target, the defrost index is
            // merged and the range and count recorded, and the finally closes the writer even if a
            // step fails.
            if (newState != AuditLogDRBlock.this.defrost && newState != AuditLogDRBlock.this.frozen && newState != AuditLogDRBlock.this.error) {
                throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + this.toString() + "!");
            }
            try {
                // indexWriter() opens a writer if defrost() did not already do so, so the merge
                // always has one to work on.
                IndexWriter defrostIndexWriter = this.indexWriter();
                long elapsedMergeTimeMillis = System.currentTimeMillis();
                defrostIndexWriter.forceMerge(1, true);
                defrostIndexWriter.commit();
                elapsedMergeTimeMillis = System.currentTimeMillis() - elapsedMergeTimeMillis;
                JSONObject jRes = SearchService.getMinMaxLongField(AuditLogDRBlock.this.dataRepository().schema().getRangeField(), AuditLogDRBlock.this);
                // Unlike HOT, a -1 leaves the block's previous range in place instead of storing
                // 0.
                if (jRes.getLong("min") != -1L && jRes.getLong("max") != -1L) {
                    AuditLogDRBlock.this.rangeFrom(jRes.getLong("min"));
                    AuditLogDRBlock.this.rangeTo(jRes.getLong("max"));
                }
                AuditLogDRBlock.this.docCount(defrostIndexWriter.numDocs());
                LOGGER.info("DEFROST :: Total time to merge index : " + elapsedMergeTimeMillis);
                LOGGER.info("DEFROST :: Index-Document count : " + defrostIndexWriter.getDirectory() + " : " + defrostIndexWriter.numDocs());
                LOGGER.info("DEFROST :: maxDoc : " + defrostIndexWriter.maxDoc());
                LOGGER.info("DEFROST :: numRamDocs : " + defrostIndexWriter.numRamDocs());
            }
            finally {
                this.closeIndexWriter();
            }
        }
        
        @Override
        protected void afterExit(final DRBlockState newState) throws Exception {
            AuditLogDRBlock.this.updateToMetaFile(false);
        }
        
        @Override
        protected String blockPath() {
            return AuditLogDRBlock.this.dataRepository().defaultDefrostBlocksLocation() + File.separator + AuditLogDRBlock.this.blockName() + File.separator;
        }
        
        // Lazily opens the writer under the defrost location on first use and hands back the same
        // instance until closeIndexWriter nulls it.
        @Override
        protected IndexWriter indexWriter() throws Exception {
            if (this.defrostIndexWriter == null) {
                this.defrostIndexWriter = LuceneIndexHandler.getIndexWriter(blockPath() + "luc-index", AuditLogDRBlock.this.dataRepository().getAnalyzerWrapper());
            }
            return this.defrostIndexWriter;
        }
        
        @Override
        protected void commitIndexWriter() throws Exception {
            if (this.defrostIndexWriter != null && this.defrostIndexWriter.hasUncommittedChanges()) {
                this.defrostIndexWriter.commit();
            }
        }
        
        // Commit, close the writer, close its directory, then null the field; the next
        // indexWriter() call opens a fresh writer.
        @Override
        protected void closeIndexWriter() throws Exception {
            if (this.defrostIndexWriter != null) {
                this.defrostIndexWriter.commit();
                this.defrostIndexWriter.close();
                this.defrostIndexWriter.getDirectory().close();
                this.defrostIndexWriter = null;
            }
        }
    };
    /**
     * Defrosted block served from the defrost location; it may return to FROZEN or
     * FROZEN__DEFROST_INDEX_ND, or go to ERROR.
     */
    private final DRBlockState defrost = new DRBlockState(AuditLogDRBlock.State.DEFROST.toString()) {
        @Override
        protected void beforeExit(final DRBlockState newState) throws Exception {
            if (newState != AuditLogDRBlock.this.frozen && newState != AuditLogDRBlock.this.frozen__defrost_index_nd && newState != AuditLogDRBlock.this.error) {
                throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + this.toString() + "!");
            }
        }
        
        @Override
        protected void afterExit(final DRBlockState newState) throws Exception {
            AuditLogDRBlock.this.updateToMetaFile(false);
        }
        
        @Override
        protected String blockPath() {
            return AuditLogDRBlock.this.dataRepository().defaultDefrostBlocksLocation() + File.separator + AuditLogDRBlock.this.blockName() + File.separator;
        }
    };
    /**
     * Terminal state with no checks or metadata writes on exit and no block directory; blockPath
     * returns null.
     */
    private final DRBlockState error = new DRBlockState(AuditLogDRBlock.State.ERROR.toString()) {
        @Override
        protected void beforeExit(final DRBlockState newState) throws Exception {
        }
        
        @Override
        protected void afterExit(final DRBlockState newState) throws Exception {
        }
        
        @Override
        protected String blockPath() {
            return null;
        }
    };
    
    /**
     * Private; the static factories choose isNew and the initial state. With isNew true the block
     * is first added to the metadata store, after the facade is set so the current state exists.
     */
    private AuditLogDRBlock(final DataRepository dataRepository, final String blockName, final int version,
        final AuditLogDRBlock.State state, final String status, final Long creationTime, int metaIndex, final boolean isNew) throws Exception {        	
    	super(dataRepository, blockName, version, status, creationTime, metaIndex, isNew);

        // Checked after super has already received these values, so a null may fail inside the
        // superclass first.
        if (blockName == null || dataRepository == null || creationTime == null) {
            throw new NullPointerException("Trying to initailize DRBlock with blockName|dataRepository|creationTime's value as null!");
        }
        // The facade must be set before anything calls currentBlockStateAction or blockPath, which
        // is why this comes before the metadata and path steps.
        this.stateFacade.set(new DRBlockStateFacade(this.blockState(state)));
     	
        if (isNew) {
            try (final Connection connection = DBManager.getStoreConnection()) {
                dataRepository().persistenceHandler().addToMetaFile(connection, this, isNew);
            }
        }
        
        // Fixed name of the raw file currently written; initRawDataDir renames an existing one
        // aside to numbered names.
        this.rawDataFilePath(this.blockPath()+File.separator+"raw-data"+File.separator+"rawData.gz");
        this.updateStateFile();
    }
    
    /**
     * New blocks always start HOT with version 10 and status "-", and are registered in metadata
     * because isNew is true.
     */
    public static AuditLogDRBlock createHotBlock(final DataRepository dataRepository, final String blockName, final Long creationTime, final int metaIndex) throws Exception {
    	AuditLogDRBlock block = new AuditLogDRBlock(dataRepository, blockName, 10, AuditLogDRBlock.State.HOT, "-", creationTime, metaIndex, true);
        block.initRawDataDir();
        return block;
    }
    
    /**
     * Reopens an existing HOT block without re-registering it; the raw directory is still rotated
     * as for a new block.
     */
    public static AuditLogDRBlock loadHotBlock(final DataRepository dataRepository, final String blockName, final int version, final String status, 
    		final Long creationTime, final int metaIndex) throws Exception {
    	AuditLogDRBlock block =  new AuditLogDRBlock(dataRepository, blockName, version, AuditLogDRBlock.State.HOT, status, creationTime, metaIndex, false);
        block.initRawDataDir();
        return block;
    }
    
    /**
     * Rebuilds a non-new block of any state from stored metadata; range, count and sizes are
     * applied after construction, so updateStateFile in the constructor runs without them.
     */
    public static AuditLogDRBlock loadBlock(final DataRepository dataRepository, final String blockName, final int version,
        final String stateStr, final String status, final Long creationTime, final Long startTime, final Long endTime,
        final Integer docCount, final Long size, final Long rawSize, int metaIndex) throws Exception {
    	
    	AuditLogDRBlock.State state = AuditLogDRBlock.State.get(stateStr);
        if (state == null) {
            throw new IllegalStateException("EXCEPTION while Loading DRBlock, " + blockName + " not in expected state! current state - " + state);
        }
        // -1 is rejected the same as null, e.g. docCount=-1 throws NullPointerException; only
        // fully populated metadata rows load.
        if (startTime == null || endTime == null || docCount == null || size == null || rawSize == null 
            || startTime == -1L || endTime == -1L || docCount == -1 || size == -1L || rawSize == -1L) {
            throw new NullPointerException("Trying to LOAD DRBlock with startTime|endTime|docCount|size|rawSize's value as null!");
        }
        
        AuditLogDRBlock block = new AuditLogDRBlock(dataRepository, blockName, version, state, status, creationTime, metaIndex, false);
        

        block.rangeFrom(startTime);
        block.rangeTo(endTime);
        block.docCount(docCount);
        block.size(size);
        block.rawSize(rawSize);

        return block;
    }
    
    /**
     * Returns the concrete inner state object, so callers may compare it by identity as
     * isOlderThan does.
     */
    @Override
    public DRBlockState currentBlockStateAction() {
        return this.stateFacade.get().state();
    }
    
    @Override
    public DRBlockState currentBlockStateFacade() {
        return this.stateFacade.get();
    }
 
    /**
     * Keeps a single empty marker file named after the state in the block directory, e.g.
     * "block.state.cold".
     */
    @Override
    public void updateStateFile() throws Exception {
        File[] matchingFiles = new File(this.blockPath()).listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith("block.state");
            }
        });
    	 
    	// Stops if the directory cannot be listed or the state name starts with neither HOT nor
    	// COLD; COLD__TO_FROZEN starts with "COLD" and so still gets a marker.
    	if(matchingFiles == null || !(this.currentBlockStateAction().toString().startsWith(hot.toString()) || this.currentBlockStateAction().toString().startsWith(cold.toString()))) {
    		return;
    	}
    	
        // Removes every old marker first, so at most one block.state.* file remains.
        for (File file : matchingFiles) {
        	file.delete();
        }
 
        new File(this.blockPath()+File.separator+"block.state."+this.currentBlockStateAction().toString().toLowerCase()).createNewFile();
    }
    
    /**
     * Ensures raw-data exists. If it holds N files, rawData.gz becomes rawData_N.gz, e.g.
     * rawData.gz and rawData_1.gz give count 2 and rawData_2.gz; if rawData.gz is missing,
     * renameTo just returns false.
     */
    private void initRawDataDir() {
        // init raw data dir, if it contains files then rename the current raw file to "rawData_<count>.gz"
        File rawDataDir = new File(this.blockPath()+"raw-data");
        if (!rawDataDir.exists()) {
            rawDataDir.mkdirs();
        }
        
        int count = rawDataDir.listFiles().length;
        if (count > 0) {
            String newFileName = this.blockPath()+File.separator+"raw-data"+File.separator+"rawData_"+count+".gz";
            new File(this.rawDataFilePath()).renameTo(new File(newFileName));
        }
    }    
    
    
    /**
     * Archives a COLD block: raw files are merged into "<blockName>.gz" under the frozen location
     * and sizes recorded. The state then moves to COLD__TO_FROZEN, the main-location directory is
     * deleted, and the block becomes FROZEN, or FROZEN__COLD_INDEX_ND if deletion left the
     * directory.
     */
    public void freezeBlock() throws Exception {
        String archiveFilePath = "";
        try {
            LOGGER.info("COLD-FREEZE :: Going to freeze cold block - " + this.blockName());

            archiveFilePath = dataRepository().currentFrozenBlocksLocation()+File.separator+this.blockName()+".gz";
            long totalMergedRecords = this.mergeRawFiles(archiveFilePath);
            
            long totalIndexRecords = 0;
            
            // A corrupt index counts as 0 documents, so the raw-file archive is kept as is instead
            // of being rewritten from the index.
            try {
                totalIndexRecords = SearchService.getDocCount(this);
            }
            catch(CorruptIndexException cie) {
            	cie.printStackTrace();
            	totalIndexRecords = 0;
            }
            
            LOGGER.info("COLD-FREEZE :: Block name : "+this.blockName()+" :: raw file count : "+totalMergedRecords+" | index doc count : "+totalIndexRecords);
            // Example: 1000 merged raw records against 1005 index documents rewrites the archive
            // from the index; equal or fewer index documents leave the merged archive.
            if (totalIndexRecords > totalMergedRecords) {
                LOGGER.warn("WARNING : raw file of block "+this.blockName()+" might be corrupted!");
                // move the index to raw file in case there is a mismatch
                SearchService.writeIndexToRawFile(this, archiveFilePath);
            }
            
            // Taken before the main directory is deleted; size here is the index alone and rawSize
            // the archive, unlike HOT, which measures the whole block directory.
            this.size(FileUtils.sizeOf(new File(this.blockPath()+"luc-index")));
            this.rawSize(FileUtils.sizeOf(new File(archiveFilePath)));
            
            this.changeStateTo(AuditLogDRBlock.State.COLD__TO_FROZEN);
            
            // delete old index
            File file = new File(dataRepository().defaultMainBlocksLocation()+File.separator+this.blockName());
            // Deletion runs only after the move to COLD__TO_FROZEN, so a failure from here on
            // leaves the block past COLD with the archive kept.
            FileUtils.deleteDirectory(file);
            if (file.exists()) {
                this.changeStateTo(AuditLogDRBlock.State.FROZEN__COLD_INDEX_ND);
            }
            else {
                this.changeStateTo(AuditLogDRBlock.State.FROZEN);
            }
            
            LOGGER.info("COLD-FREEZE :: Cold block '"+this.blockName()+"' FROZEN!");
        }
        catch(Exception e) {
            LOGGER.error("COLD-FREEZE :: EXCEPTION while freezing block '"+this.blockName()+"!");
            e.printStackTrace();
            
            // chk current state :: if still in COLD, chk if gz archive file exists and delete it
            LOGGER.info("COLD-FREEZE :: Reverting back!");
            // A failure while still COLD means the state never changed, so any partial archive is
            // removed; in COLD__TO_FROZEN the archive is left in place, and the exception is
            // rethrown either way.
            if (this.currentBlockStateAction().toString().equals(cold.toString())) {
                LOGGER.info("COLD-FREEZE :: block in BLOCK_STATE_COLD state, deleting archive gz file if exists"); 
                File gzFile = new File(archiveFilePath);
                if (gzFile.exists()) {
                    gzFile.delete();
                }
            }
            else if (this.currentBlockStateAction().toString().equals(cold__to_frozen.toString())) {
                LOGGER.info("COLD-FREEZE :: block in BLOCK_STATE_COLD__TO_FROZEN state!");
            }
            throw e;
        }
    }
    
    
    /**
     * Indexes a tab-separated UTF-8 gzip archive into the writer of the current state, normally
     * FROZEN__TO_DEFROST, then moves to DEFROST. It returns error_code 0, the failed-record count,
     * their zero-based numbers and the indexing time in milliseconds.
     */
    public JSONObject defrost(String gzFileName, String dirPath) throws Exception {
        JSONObject jResponse = new JSONObject();
        String absFileName = dirPath+File.separator+gzFileName;
        File fileObj = new File(absFileName);
        IndexWriter defrostIndexWriter = null;
        
        GzipUtil gzipUtil = new GzipUtil();
        GzipUtil.GzipCsvReadHandle gzipCsvReadHandle = null;
        
        // Failing records count toward the batch too, so a commit follows every 300000th record
        // read, not every 300000th indexed.
        int commitBatchSize = 300000;
        JSONArray errorLineList = new JSONArray();
        
        if (!fileObj.exists()) {
            throw new Exception("EXCEPTION while indexing file["+absFileName+"], file does not exist!!");
        }
        
        try {
            LOGGER.info("DEFROST :: Starting to index file : " + absFileName + " ...");
            long startTimeMillis = System.currentTimeMillis(); 

            // start parsing the archive file
            gzipCsvReadHandle = gzipUtil.getGzipCsvReadHandle(absFileName, "UTF-8", '\t');
            ArrayList<DRIndexField> fieldList = this.dataRepository().getIndexFields();


            // The writer belongs to the state; it is closed by that state's exit hook during the
            // move to DEFROST, so only the local reference is cleared in the finally.
            defrostIndexWriter = this.currentBlockStateAction().indexWriter();
            
            String line[];
            int totalLineCount = 0;
            int errLineCount = 0;
            int lineNo = 0;
            
            startTimeMillis = System.currentTimeMillis();
            
            while ((line = gzipCsvReadHandle.readNext()) != null) {
                try {
                    totalLineCount++;
                    
                    // Archive rows must match the schema exactly, unlike defrostLegacy, where
                    // splitLine pads or truncates columns.
                    if (line.length != fieldList.size()) {
                        throw new Exception("Column total value count does not match the actual column size! Line Col Count : "+line.length +" :: Actual Column Count : "+ fieldList.size());
                    }

                    Document doc = getLucDocument(line, fieldList);
                    defrostIndexWriter.addDocument(doc);
                    
                    if (totalLineCount % commitBatchSize == 0) {
                    	defrostIndexWriter.commit();
                    }
                }
                catch(Exception e) {
                    LOGGER.error("EXCEPTION while parsing archive file : "+line);
                    LOGGER.error("EXCEPTION :: "+e.getMessage());
                    errLineCount++;
                    errorLineList.put(lineNo);
                }
                lineNo++;
            }
            
            defrostIndexWriter.commit();
            
            // An empty archive also throws, since 0 == 0. Otherwise 1 to 9999 failed records set a
            // WARNING status, 10000 or more a SEVERE one, and none resets it to "-".
            if (totalLineCount == errLineCount) {
                throw new Exception("EXCEPTION while parsing file["+gzFileName+"], total error lines : "+errLineCount);
            }
            else if (errLineCount > 0 && errLineCount < 10000) {
                this.status("WARNING : Unable to parse "+errLineCount+" lines!");
            }
            else if (errLineCount >= 10000) {
                this.status("SEVERE : Unable to parse "+errLineCount+" lines!");
            }
            else {
                this.status("-");
            }
            
            // The creation time is reset to now, so the defrosted block dates from the rebuild,
            // not from the original data.
            this.creationTime(System.currentTimeMillis());
            this.changeStateTo(AuditLogDRBlock.State.DEFROST);

            long endTimeMillis = System.currentTimeMillis();
            LOGGER.info("DEFROST :: Total time to index file '" + absFileName + "' : " + (endTimeMillis - startTimeMillis));
        
            jResponse.put("error_code", 0);
            jResponse.put("error_count", errLineCount);
            jResponse.put("error_line_list", errorLineList);        
            jResponse.put("index_process_time", (endTimeMillis - startTimeMillis));
        }        
        finally {
            if (gzipCsvReadHandle != null) {
                gzipCsvReadHandle.close();
            }
            defrostIndexWriter = null;
        }
        return jResponse;
    }

    /**
     * Legacy variant: unzips a password-protected ZIP beside itself and expects "<name>.csv" next
     * to it. It guesses the delimiter from encoding and the first line, indexes each record and
     * moves to DEFROST, deleting the extracted CSV in every case.
     */
    public JSONObject defrostLegacy(String zipFileName, String dirPath) throws Exception {
    	 JSONObject jResponse = new JSONObject();
        String absFileName = dirPath+File.separator+zipFileName;
        Charset encoding = Charset.forName("UTF-8");
        String splitBy = "\t";
        boolean isMySqlDb = false;
        boolean isMSSqlDb = false;
        BufferedReader br = null;
        File fileObj = new File(absFileName);
        IndexWriter defrostIndexWriter = null;
        int commitBatchSize = 300000;
        JSONArray errorLineList = new JSONArray();
        // Record terminator for the |**| format; a physical line not ending with it is continued
        // on the following lines.
        String msSQLLineTerminator = "|**|**|";
        
        if (!fileObj.exists()) {
            throw new Exception("EXCEPTION while indexing file["+absFileName+"], file does not exist!!");
        }
        
        try {
            LOGGER.info("DEFROST :: Starting to unzip file : " + absFileName + " ...");
            long startTimeMillis = System.currentTimeMillis(); 

            // unzip file            
            ZipUtil.unZip(fileObj, new File(dirPath), null, null, this.zipPassword());

            long endTimeMillis = System.currentTimeMillis();
            LOGGER.info("DEFROST :: Unzipped file : " + absFileName + ", total time : " + (endTimeMillis - startTimeMillis));

            
            // Every ".zip" in the path is replaced, so the CSV path is derived by plain text
            // substitution.
            encoding = getEncoding(absFileName.replace(".zip", ".csv"));

            // A UTF-16LE result is read as UTF-16 with the |**| delimiter, without checking the
            // first line.
            if (encoding.toString().equals("UTF-16LE")) {
                // case of mssqldb
                encoding = Charset.forName("UTF-16");
                splitBy = "\\|\\*\\*\\|";
                isMSSqlDb = true;
            }
            else {
                // check for line :: if "|**|" then its mssql db
                // else if no \t then its mysql
                br = new BufferedReader(new InputStreamReader(
                        new FileInputStream(absFileName.replace(".zip", ".csv")), encoding));
                String firstLine = br.readLine();
                // Example: "a|**|b" selects |**|; "1,2,3" has no tab, so comma-separated parsing
                // is used; "a\tb" keeps the tab default.
                if (firstLine.contains("|**|")) {
                    splitBy = "\\|\\*\\*\\|";
                    isMSSqlDb = true;
                }
                else if (!firstLine.contains("\t")) {
                    // In comma mode splitLine hands the line to splitMySqlLine, which handles
                    // quoted values instead of a plain split.
                    splitBy = ",";
                    isMySqlDb = true;
                }
                br.close();
            }

            LOGGER.info("DEFROST :: Delimeter for file '" + absFileName + "' : " + splitBy);
            LOGGER.info("DEFROST :: Encoding for file '" + absFileName + "' : " + encoding);

            // start parsing raw files
            ArrayList<DRIndexField> fieldList = this.dataRepository().getIndexFields();


            defrostIndexWriter = this.currentBlockStateAction().indexWriter();
            
            String line;
            String str[];
            int totalLineCount = 0;
            int errLineCount = 0;
            int lineNo = 0;
            
            // The file is reopened here, so the first line read during detection is indexed as
            // well.
            br = new BufferedReader(new InputStreamReader(
                        new FileInputStream(absFileName.replace(".zip", ".csv")), encoding));

            startTimeMillis = System.currentTimeMillis();
            while ((line = br.readLine()) != null) { 
                try {
                    totalLineCount++;
                    // an mssql record may span several lines, join them up to the terminator
                    if (isMSSqlDb && !line.endsWith(msSQLLineTerminator)) {
                        // Continuation lines are appended with no separator between them, and the
                        // joined record counts as one line for lineNo and the batch commit.
                        String secondline;
                        while ((secondline = br.readLine()) != null) {
                           line += secondline;
                           if (line.endsWith(msSQLLineTerminator)) {
                               break;
                           }
                        }
                    }
                    
                    // Only tab-separated files collapse a double backslash to one here; comma mode
                    // does this per value inside splitMySqlLine.
                    if (!isMSSqlDb && !isMySqlDb) {
                        line = line.replace("\\\\", "\\");
                    }
                    
                    // Legacy rows are padded or cut to the schema width, so a column-count
                    // mismatch never fails a row here.
                    str = this.splitLine(line, splitBy, fieldList.size(), isMySqlDb);

                    Document doc = getLucDocument(str, fieldList);
                    defrostIndexWriter.addDocument(doc);
                    
                    if (totalLineCount % commitBatchSize == 0) {
                    	defrostIndexWriter.commit();
                    }
                }
                catch(Exception e) {
                    LOGGER.error("EXCEPTION while parsing archive file : "+line);
                    LOGGER.error("EXCEPTION :: "+e.getMessage());
                    errLineCount++;
                    errorLineList.put(lineNo);
                }
                lineNo++;
            }
            
            defrostIndexWriter.commit();
            
            if (totalLineCount == errLineCount) {
                throw new Exception("EXCEPTION while parsing file["+zipFileName.replace(".zip", ".csv")+"], total error lines : "+errLineCount);
            }
            else if (errLineCount > 0 && errLineCount < 10000) {
                this.status("WARNING : Unable to parse "+errLineCount+" lines!");
            }
            else if (errLineCount >= 10000) {
                this.status("SEVERE : Unable to parse "+errLineCount+" lines!");
            }
            else {
                this.status("-");
            }
            
            this.creationTime(System.currentTimeMillis());
            
            this.changeStateTo(AuditLogDRBlock.State.DEFROST);
            
            endTimeMillis = System.currentTimeMillis();
            LOGGER.info("DEFROST :: Total time to index file '" + absFileName + "' : " + (endTimeMillis - startTimeMillis));

  
            jResponse.put("error_code", 0);
            jResponse.put("error_count", errLineCount);
            jResponse.put("error_line_list", errorLineList);        
            jResponse.put("index_process_time", (endTimeMillis - startTimeMillis));
        }        
        finally {
            if (br != null) {
                br.close();
            }
            defrostIndexWriter = null;

            new File(absFileName.replace(".zip", ".csv")).delete();
        }
        return jResponse;
    }
    
    /**
     * Rebuilds the index of a HOT or COLD block from every file in raw-data: it clears the old
     * index, indexes all rows, merges and then refreshes range, count, sizes and metadata. It
     * returns without changes when raw-data is missing or empty.
     */
    public void reindexFromRawFile() throws Exception {
        IndexWriter indexWriter = null;
        GzipUtil gzipUtil = new GzipUtil();
        GzipUtil.GzipCsvReadHandle gzipCsvReadHandle = null;
        
        int commitBatchSize = 300000;
        boolean closeIndexWriter = true;
        try {
            File rawDataDir = new File(blockPath()+"raw-data");
            if (!rawDataDir.exists()) {
                return;
            }
            
            File[] gzFiles = rawDataDir.listFiles();
            if (gzFiles == null || gzFiles.length == 0) {
                return;
            }
            
            ArrayList<DRIndexField> fieldList = this.dataRepository().getIndexFields();
            
            String line[];
            int totalLineCount = 0;
            int errLineCount = 0;
            
            // HOT reuses its long-lived writer, which stays open afterwards; any state whose name
            // starts with COLD, COLD__TO_FROZEN included, gets its own writer, closed in the
            // finally.
            if (this.currentBlockStateAction().toString().startsWith(AuditLogDRBlock.State.HOT.toString())) {
                indexWriter = this.currentBlockStateAction().indexWriter();
            }
            else if (this.currentBlockStateAction().toString().startsWith(AuditLogDRBlock.State.COLD.toString())) {
                indexWriter = LuceneIndexHandler.getIndexWriter(blockPath()+"luc-index", dataRepository().getAnalyzerWrapper());
            }
            else {
                throw new Exception("EXCEPTION while re-indexing DRBlock '"+this.blockName()+"', can't re-index in "+this.currentBlockStateAction().toString()+" state!");
            }

            long startTimeMillis = System.currentTimeMillis(); 

            
            LOGGER.info("RE-INDEX :: Going to re-index block " + this.blockName() + " from raw files...");

            // The old documents are deleted and committed before any raw file is read, so a later
            // failure leaves the index empty or partial.
            LOGGER.info("RE-INDEX :: Deleting old index...");
            // remove old index
            indexWriter.deleteAll();
            indexWriter.commit();            
            indexWriter.deleteUnusedFiles();
            
            LOGGER.info("RE-INDEX :: Deleted old index!");

            // start parsing raw files
            for (File rawFile : gzFiles) {
                // Files are read in listFiles order, which Java leaves unspecified. Rows are not
                // checked against the column count, and failing ones are only counted.
                LOGGER.info("RE-INDEX :: Starting to index file : " + rawFile.getName() + " ...");
                gzipCsvReadHandle = gzipUtil.getGzipCsvReadHandle(rawFile.getAbsolutePath(), "UTF-8", '\t');
                
                while ((line = gzipCsvReadHandle.readNext()) != null) {
                    try {
                        totalLineCount++;
                        
                        Document doc = getLucDocument(line, fieldList);
                        indexWriter.addDocument(doc);
                        
                        if (totalLineCount % commitBatchSize == 0) {
                        	indexWriter.commit();
                        }
                    }
                    catch(Exception e) {
                        LOGGER.error("EXCEPTION while parsing raw file : "+line);
                        LOGGER.error("EXCEPTION :: "+e.getMessage());
                        errLineCount++;
                    }
                }
                
                // Commits after each file and closes its handle; nulling it stops the finally from
                // closing it a second time.
                indexWriter.commit();
                gzipCsvReadHandle.close();
                gzipCsvReadHandle = null;
            }            
            indexWriter.forceMerge(1, true);
            indexWriter.commit();
            
            // Checked after the merge, so zero rows or all rows failing throws with the old index
            // already gone.
            if (totalLineCount == errLineCount) {
                throw new Exception("EXCEPTION while parsing raw files for re-index, total error lines : "+errLineCount);
            }

            isMerged(SearchService.getSegmentCount(this) == 1);

            JSONObject jRes = SearchService.getMinMaxLongField(this.dataRepository().schema().getRangeField(), this);
            
            // Same -1 to 0 rule as leaving HOT; size again covers the whole block directory and
            // rawSize only raw-data.
            rangeFrom((jRes.getLong("min") == -1)? 0:jRes.getLong("min"));
            rangeTo((jRes.getLong("max") == -1)? 0:jRes.getLong("max"));
            docCount((indexWriter == null)? 0: indexWriter.numDocs());
        
            size(FileUtils.sizeOf(new File(this.blockPath())));
            rawSize(FileUtils.sizeOf(new File(this.blockPath() + "raw-data")));
            this.updateToMetaFile(true);

            long endTimeMillis = System.currentTimeMillis();
            LOGGER.info("RE-INDEX :: Total time to re-index block '" + this.blockName() + "' : " + (endTimeMillis - startTimeMillis));
        }
        finally {
            if (gzipCsvReadHandle != null) {
                gzipCsvReadHandle.close();
            }
            // The state name is rechecked here, so HOT's shared writer stays open for further
            // writes, while the writer opened for a COLD state is closed.
            if (indexWriter != null && !this.currentBlockStateAction().toString().startsWith(AuditLogDRBlock.State.HOT.toString())) {
                indexWriter.close();
            }
        }
    }
        
    /**
     * True only for a block whose state object is COLD itself, not COLD__TO_FROZEN, and for
     * positive noDays. Example: a block ending 10 whole days ago gives dayDiff 10, and with noDays
     * 7 that returns true.
     */
    @Override
    public boolean isOlderThan(int noDays) throws Exception {
        if (this.currentBlockStateAction() == this.cold && noDays > 0) {
            DateTime nowDate = DateTime.now();
            // rangeTo is multiplied by 1000 into milliseconds, so the range end is treated as
            // seconds.
            DateTime blockEndTime = new DateTime(this.rangeTo() * 1000L);
            int dayDiff = Days.daysBetween(blockEndTime, nowDate).getDays();

            return (dayDiff >= noDays);
        }
        
        return false;
    }
    
    /**
     * Concatenates every file in raw-data into destFilePath and returns the record count reported
     * by GzipUtil, or 0 when raw-data does not exist.
     */
    private long mergeRawFiles(String destFilePath) throws Exception {
        long totalRecords = 0;
        
        // merge raw gz file first
        File rawDataDir = new File(this.blockPath()+"raw-data");
        if (rawDataDir.exists()) {
            // The frozen directory is created if missing, and an earlier archive at the target is
            // removed, so a retried freeze starts from an empty file.
            File archiveDir = new File(this.dataRepository().currentFrozenBlocksLocation());
            if (!archiveDir.exists()) {
                archiveDir.mkdirs();
            }
            
            if (new File(destFilePath).exists()) {
                new File(destFilePath).delete(); 
            }
            
            GzipUtil gzipUtil = new GzipUtil();
            totalRecords = gzipUtil.mergeGzipFiles(rawDataDir.listFiles(), destFilePath, '\t');
        }
        
        return totalRecords;
    }

    /**
     * Always returns exactly totalCols values, with null or empty values replaced by "-". Example:
     * "a\t\tb" split on tab with totalCols 4 gives ["a","-","b","-"]; columns beyond totalCols are
     * dropped.
     */
    private String[] splitLine(String line, String splitBy, int totalCols, boolean isMySql) {
        String rColStr[] = new String[totalCols];
        String aColStr[];

        if (isMySql) {
            // split mysqldb data
            aColStr = splitMySqlLine(line, totalCols);
        }
        else {
            // split by whole colstr
            aColStr = line.split(splitBy, -1);
        }
               
        // indexLen stops the copy at the shorter of the two lengths, so neither array is indexed
        // past its end.
        int actualColLen = aColStr.length;
        int indexLen = totalCols;
        if (actualColLen < totalCols) {
            indexLen = actualColLen;
        }
        
        for(int i=0; i < indexLen; i++) {                
            if (aColStr[i] == null || aColStr[i].isEmpty()) {
            	rColStr[i] = "-";
            }
            else {
                rColStr[i] = aColStr[i];
            }
        }
        
        // Fills only the columns the line did not supply; splitMySqlLine always returns totalCols
        // entries, so for it this loop adds nothing and its unfilled nulls were turned into "-"
        // above.
        for(int i=actualColLen; i < totalCols; i++) {
        	rColStr[i] = "-";
        }
        
        return rColStr;
    }

    /**
     * Splits a comma-separated line into at most totalCols values, honouring double quotes.
     * Example: 1,"a,b",\N with totalCols 3 gives ["1", "a,b", ""]; unfilled slots stay null.
     */
    private String[] splitMySqlLine(String line, int totalCols) {
        String[] splitStr = new String[totalCols];
        int len = line.length();
        int commaBeginIndex = 0, commaEndIndex = 0, splitStrIndex = 0;
        while (commaEndIndex < len && splitStrIndex < totalCols) {
            boolean isQuoteChk = false;
            // A leading quote starts a quoted value: the scan runs to the next quote that is not
            // preceded by a single backslash, so an escaped quote stays inside the value.
            if (line.charAt(commaBeginIndex) == '"') {
                commaBeginIndex = commaBeginIndex + 1;
                commaEndIndex = commaBeginIndex;
                while (commaEndIndex < len
             && (line.charAt(commaEndIndex) != '"'
             || ((line.charAt(commaEndIndex - 1) == '\\')
             && (commaEndIndex - 2) >= 0 
             && line.charAt(commaEndIndex - 2) != '\\'))) {
                    commaEndIndex++;
                }
                isQuoteChk = true;
            }
            else {
                // An unquoted value runs to the next comma; with no further comma, -1 becomes the
                // line end below.
                commaEndIndex = line.indexOf(',', commaBeginIndex);
            }
            
            if (commaEndIndex == -1) {
                commaEndIndex = len;
            }
            
            // put that substring to splitstr
            String colVal = line.substring(commaBeginIndex, commaEndIndex);
            // Each value has double backslashes collapsed, and the exact two-character token
            // backslash-N becomes an empty string.
            colVal = colVal.replace("\\\\", "\\");
            if (colVal.equals("\\N")) {
                colVal = "";
            }
            splitStr[splitStrIndex++] = colVal;
            // After a quoted value the next start skips both the closing quote and the following
            // comma; after a plain value it skips only the comma.
            commaBeginIndex = commaEndIndex + ((isQuoteChk)?2:1);
            commaEndIndex = commaBeginIndex;
        }
        
        return splitStr;
    }
}
