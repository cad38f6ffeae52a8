/*
 * Terminal command group for data repositories with help, show, show-detail and reindex-block
 * children. show prints one fixed-width row per repository known to DataRepositoryManager,
 * show-detail prints a ruled block of labelled settings per repository, and reindex-block rebuilds
 * one block of a named AuditLogDR from its raw file. Each child is an anonymous
 * LeafTerminalCommand that forwards to a private method here, and the constructor registers them
 * by name in the order help, show, show-detail, reindex-block.
 */
package com.calvodex.dataengine.xnode.terminal;

import com.calvodex.dataengine.xnode.datarepository.AuditLogDR;
import com.calvodex.dataengine.xnode.datarepository.DataRepository;
import com.calvodex.dataengine.xnode.datarepository.DataRepositoryManager;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class DRCmd extends StemTerminalCommand {

    public TerminalCommand help = new LeafTerminalCommand(getCmdId()+"0", "help", "Lists available commands") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            DRCmd.this.processHelp();
        }
    };

    public TerminalCommand show = new LeafTerminalCommand(getCmdId()+"1", "show", "Shows the available DataRepositories") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            processShow(cmdStr, processIndex);
        }
    };

    public TerminalCommand show_detail = new LeafTerminalCommand(getCmdId()+"2", "show-detail", "Shows the detailed available DataRepositories") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            processShowDetail(cmdStr, processIndex);
        }
    };

    public TerminalCommand reindex_block = new LeafTerminalCommand(getCmdId()+"2", "reindex-block", "Re-Indexes a block from raw file") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            processReindexBlock(cmdStr, processIndex);
        }
    };

    /**
     * Runs after the field initializers, so all four children already exist when they are put in
     * the map.
     */
    public DRCmd(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);

        final LinkedHashMap<String, TerminalCommand> childCmdList = new LinkedHashMap<>();

        childCmdList.put(help.getCmdName(), help);
        childCmdList.put(show.getCmdName(), show);
        childCmdList.put(show_detail.getCmdName(), show_detail);
        childCmdList.put(reindex_block.getCmdName(), reindex_block);

        setChildCmdList(childCmdList);
    }

    private void processShow(String[] cmdStr, int processIndex) throws IOException {
        // Columns are left-aligned and padded to 25, 20 and 50 characters; %-Ns pads but never
        // cuts, so a longer value pushes later columns right.
        ioHandle().print(String.format("\n\t%-25s%-20s%-50s", "DataRepository", "Type", "Description"));
        ioHandle().print("\n\t-----------------------------------------------------------");

        // Rows follow ConcurrentHashMap iteration order, not name order, and iteration is weakly
        // consistent, so repositories added or removed meanwhile may or may not appear.
        final ConcurrentHashMap<String, DataRepository> dataRepositoryMap = DataRepositoryManager.getDataRepositories();
        for(DataRepository dataRepository : dataRepositoryMap.values()) {
            ioHandle().print(String.format("\n\t%-25s%-20s%-50s", dataRepository.repositoryName(), dataRepository.repositoryType(), dataRepository.description()));
        }

        // With no repositories only the header and its rule are printed.
        ioHandle().print("\n\n");
    }

    private void processShowDetail(String[] cmdStr, int processIndex) throws IOException {
        ioHandle().print("\n");

        final ConcurrentHashMap<String, DataRepository> dataRepositoryMap = DataRepositoryManager.getDataRepositories();
        // Each repository gets a ruled heading with its name followed by one label and value line
        // per setting.
        for(DataRepository dataRepository : dataRepositoryMap.values()) {
            ioHandle().print("\n\t--------------------------------------------------------------------");
            ioHandle().print("\n\tDATA REPOSITORY - " + dataRepository.repositoryName());
            ioHandle().print("\n\t--------------------------------------------------------------------");

            // Labels are padded to 50 characters and each value is prefixed with a colon and
            // space, so values line up in one column.
            ioHandle().print(String.format("\n\t%-50s%-50s", "repository_state", ": " + dataRepository.repositoryState()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "repository_type", ": " + dataRepository.repositoryType()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "description", ": " + dataRepository.description()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "container_name", ": " + dataRepository.containerName()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "is_legacy", ": " + dataRepository.isLegacy()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "schema_name", ": " + dataRepository.schema().getSchemaName()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "store_raw_data", ": " + dataRepository.storeRawData()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "contains_duplicate", ": " + dataRepository.containsDuplicate()));

            // Block settings follow the general ones, grouped as prefix, hot-block count, refresh
            // interval, rotation type, size and period, then retention days for main, frozen and
            // defrost blocks.
            ioHandle().print(String.format("\n\t%-50s%-50s", "block_prefix", ": " + dataRepository.blockPrefix()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "block_main_hot_count", ": " + dataRepository.hotBlockCount()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "block_main_hot_refresh_interval", ": " + dataRepository.hotBlockRefreshInterval()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "block_main_hot_rotation_type", ": " + dataRepository.hotBlockRotationType()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "block_main_hot_rotation_size", ": " + dataRepository.hotBlockRotationSize()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "block_main_hot_rotation_period", ": " + dataRepository.hotBlockRotationPeriod()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "block_main_retention_days", ": " + dataRepository.mainBlockRetentionDays()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "block_frozen_retention_days", ": " + dataRepository.frozenBlockRetentionDays()));
            ioHandle().print(String.format("\n\t%-50s%-50s", "block_defrost_retention_days", ": " + dataRepository.defrostBlockRetentionDays()));

            ioHandle().print("\n");
        }

        ioHandle().print("\n\n");
    }

    private void processReindexBlock(String[] cmdStr, int processIndex) throws Exception {
        int len = cmdStr.length;

        ioHandle().print("\n");
        // Exactly two arguments must follow the command: e.g. tokens dr, reindex-block, audit,
        // blk1 with processIndex 1 give 3 == 4 - 1, so audit is the repository name and blk1 the
        // block name.
        if(processIndex+2 == len-1) {
            final String repoName = cmdStr[processIndex+1];
            final String blockName = cmdStr[processIndex+2];

            // If the lookup returns null for an unknown name, instanceof is false and the
            // unsupported message is shown.
            DataRepository dataRepository = DataRepositoryManager.getDataRepository(repoName);
            // Only AuditLogDR can re-index from a raw file; the call runs to completion before the
            // completion message is printed, and an exception propagates out of the command.
            if(dataRepository instanceof AuditLogDR) {
                ((AuditLogDR)dataRepository).reindexBlockFromRawFile(blockName);
                ioHandle().print("\n Re-indexing completed!\n\n\n");
            }
            else {
                ioHandle().print("\n Command not supported for this repository!\n\n\n");
            }
        }
        else {
            // Too few or too many arguments print the usage text instead.
            ioHandle().print("\n Wrong Usage!\n");
            ioHandle().print("\n Syntax:\n");
            ioHandle().print("\n     DR REINDEX-BLOCK <REPO_NAME> <DR_BLOCK_NAME>\n\n\n");
        }
    }
}
