/*
 * Runs one Quartz scheduler per SchedulerType constant as part of the service lifecycle. doStart
 * builds each scheduler from its type's conf file, points the jobInitializer plugin at that type's
 * jobs XML, starts it and keeps it in schedulerMap keyed by type; doStop and doClose later walk
 * the same map to shut every scheduler down. Health turns GREEN only after all schedulers have
 * started, and RED on a start failure, stop, close or fail.
 */
package com.calvodex.dataengine.xnode.scheduler;

import com.calvodex.dataengine.commons.utils.DEService;
import com.calvodex.dataengine.commons.utils.HealthState;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

public class SchedulerService extends DEService {

    /**
     * Uses the logger name org.quartz, so these messages follow whatever log4j settings apply to
     * that name.
     */
    private static final Logger LOGGER = LogManager.getLogger("org.quartz");
    private HashMap<SchedulerType, Scheduler> schedulerMap = new HashMap<>();

	@Override
	protected boolean doStart() throws Exception {
		boolean status = true;
		
		try
		{
            // Replaced on each start, so the map holds only schedulers created by this run.
            schedulerMap = new HashMap<>();
            for (SchedulerType schedulerType : SchedulerType.values()) {
                final Properties properties = new Properties();
                // try-with-resources closes the stream even if load fails; a missing conf file
                // throws and lands in the catch below.
                try (InputStream in = new FileInputStream(schedulerType.confFile())) {
                    properties.load(in);
                }
                // Overrides any fileNames value from the conf file with the absolute path of this
                // type's jobs XML; it only has an effect if the conf file configures a plugin
                // named jobInitializer.
                properties.setProperty("org.quartz.plugin.jobInitializer.fileNames", schedulerType.jobsFile().getAbsolutePath());
                final Scheduler scheduler = new StdSchedulerFactory(properties).getScheduler();

                // Start Scheduler
                scheduler.start();

                // Stored only after start returns, so a scheduler whose start throws is not in the
                // map that doStop and doClose walk.
                schedulerMap.put(schedulerType, scheduler);
            }

            setHealth(HealthState.GREEN);
		}
		catch(Throwable e)
		{
			// Any Throwable, Errors included, marks the service RED and is rethrown; schedulers
			// started in earlier iterations remain in the map.
			setHealth(HealthState.RED);
			status = false;
			
			LOGGER.error("EXCEPTION : Unable to start SchedulerService service : "+e.getMessage());
			throw e;
		}
		
		return status;
	}

	@Override
	protected boolean doStop() {
        String schedulerName = null;
        // Each scheduler is shut down on its own; a SchedulerException is logged and the loop goes
        // on with the rest.
        for (Scheduler scheduler : schedulerMap.values()) {
            try {
                // Read before shutdown so the error log can name the scheduler that failed.
                schedulerName = scheduler.getSchedulerName();
                scheduler.shutdown();
            } catch (SchedulerException e) {
                LOGGER.error("EXCEPTION : Unable to stop Scheduler - " + schedulerName + ", Err : " + e.getMessage());
                e.printStackTrace();
            }
        }

        // Health is set RED and true returned whether or not any shutdown failed.
        setHealth(HealthState.RED);
        LOGGER.info("STOPPING SchedulerService, isStopped : true");
		return true;
	}

	@Override
	protected boolean doClose() {
        String schedulerName = null;
        for (Scheduler scheduler : schedulerMap.values()) {
            try {
                schedulerName = scheduler.getSchedulerName();
                // Skips schedulers doStop already shut down, so close after stop does not repeat
                // the shutdown.
                if(!scheduler.isShutdown()) {
                    scheduler.shutdown();
                }
            } catch (SchedulerException e) {
                LOGGER.error("EXCEPTION : Unable to close Scheduler - " + schedulerName + ", Err : " + e.getMessage());
                e.printStackTrace();
            }
        }

        setHealth(HealthState.RED);
        LOGGER.info("CLOSING SchedulerService, isClosed : true");
		return true;
	}

	@Override
	protected boolean doFail() {
		// Only marks health RED; schedulerMap is not touched.
		setHealth(HealthState.RED);
		return true;
	}
	
}
