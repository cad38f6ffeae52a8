/*
 * Boots the XNode services one by one and keeps those that started in a static list, which the
 * failure path and the shutdown path both walk from back to front. start and shutdown are
 * synchronized on the class, so a shutdown cannot interleave with a bootstrap.
 */
package com.calvodex.dataengine.xnode.bootstrap;

import com.calvodex.dataengine.commons.utils.DEService;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportService;
import com.calvodex.dataengine.xnode.database.DBService;
import com.calvodex.dataengine.xnode.datarepository.DataRepositoryService;
import com.calvodex.dataengine.xnode.scheduler.SchedulerService;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts the XNode server: the store, the data repositories, the scheduler and the TCP connector,
 * in that order, and stops them in reverse order on shutdown.
 */
public class DataEngineXNode
{
	public enum StartType
	{
		SERVER,
		CMD
	}
	
	private static final ArrayList<DEService> startedServices = new ArrayList<>();
	private static final Logger LOGGER = LogManager.getLogger("XNode");
	
	public static void main(String[] args)
	{
		// The ordinal is what gets stored, so SERVER is kept as 0, and reordering the constants
		// changes that value.
		Environment.XNODE_START_TYPE.set(StartType.SERVER.ordinal());
		if(!start())
		{
			System.exit(1);
		}
		// The hook is added only after a successful start; a failed start exits with status 1
		// without it.
		Runtime.getRuntime().addShutdownHook(new Thread(DataEngineXNode::shutdown, "shutdown"));
	}
	
	public static synchronized boolean start()
	{
		LOGGER.info("BOOTSTRAPING XNode...");
		try
		{
			Environment.initialize();
			for(DEService service : new DEService[] {new DBService(), new DataRepositoryService(), new SchedulerService(), new TransportService()})
			{
				if(!service.start())
				{
					throw new Exception(service.getClass().getSimpleName()+" did not start!");
				}
				// A service is recorded only after its start returns true, so the service that
				// failed is not itself sent fail.
				startedServices.add(service);
			}
			LOGGER.info("XNode STARTED!");
			return true;
		}
		catch(Throwable e)
		{
			LOGGER.error("EXCEPTION while bootstraping XNode : "+e, e);
			// For example, if SchedulerService returns false, fail runs on DataRepositoryService
			// and then on DBService.
			callInReverse("failing", DEService::fail);
			startedServices.clear();
			return false;
		}
	}
	
	public static synchronized void shutdown()
	{
		LOGGER.info("Going to SHUTDOWN XNode...");
		// The stop pass runs over every service before any close, and each pass runs in reverse
		// start order.
		callInReverse("stopping", DEService::stop);
		callInReverse("closing", DEService::close);
		startedServices.clear();
		LOGGER.info("XNode SHUTDOWN!!");
	}
	
	private interface ServiceCall
	{
		boolean run(DEService service) throws Exception;
	}
	
	private static void callInReverse(String action, ServiceCall call)
	{
		for(int i = startedServices.size()-1; i >= 0; i--)
		{
			try
			{
				// The boolean result is ignored and an exception is only logged, so one failing
				// service does not keep the rest from their call.
				call.run(startedServices.get(i));
			}
			catch(Exception e)
			{
				LOGGER.error("EXCEPTION while "+action+" "+startedServices.get(i).getClass().getSimpleName()+" : "+e, e);
			}
		}
	}
}
