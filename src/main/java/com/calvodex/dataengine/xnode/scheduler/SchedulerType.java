/*
 * Lists the schedulers SchedulerService starts, each naming its Quartz properties file and jobs
 * XML inside the XNODE_SCHEDULER_CONF_DIR directory.
 */
package com.calvodex.dataengine.xnode.scheduler;

import com.calvodex.dataengine.xnode.bootstrap.Environment;

import java.io.File;
import java.nio.file.Path;

public enum SchedulerType {

    COMMON_ROUTINE {
        public File confFile() {
            return ((Path) Environment.XNODE_SCHEDULER_CONF_DIR.value()).resolve("common-routine.conf").toFile();
        }
        public File jobsFile() {
            return ((Path) Environment.XNODE_SCHEDULER_CONF_DIR.value()).resolve("common-routine-jobs.xml").toFile();
        }
    };

    /**
     * SchedulerService iterates values(), so each added constant starts one more scheduler.
     */
    public abstract File confFile();
    public abstract File jobsFile();

}
