/*
 * Adapts DataRepositoryManager to the DEService lifecycle and reports health: GREEN only after a
 * successful start, and RED after a failed start, a stop, a close or a fail.
 */
package com.calvodex.dataengine.xnode.datarepository;

import com.calvodex.dataengine.commons.utils.DEService;
import com.calvodex.dataengine.commons.utils.HealthState;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataRepositoryService extends DEService
{
	private static final Logger LOGGER = LogManager.getLogger("XNode");
	
	@Override
	protected boolean doStart() throws Exception
	{
		try
		{
			// DataRepositoryManager.start returns true or throws, so a normal return always sets
			// GREEN.
			boolean status = DataRepositoryManager.start();
			if(status)
				setHealth(HealthState.GREEN);
			return status;
		}
		catch(Throwable e)
		{
			setHealth(HealthState.RED);
			LOGGER.error("EXCEPTION : Unable to start DataRepositoryService : "+e.getMessage());
			// Health and the log are set first, then the error is rethrown so the caller still
			// sees the failure.
			throw e;
		}
	}
	
	@Override
	protected boolean doStop() throws Exception
	{
		boolean status = DataRepositoryManager.stop();
		setHealth(HealthState.RED);
		LOGGER.info("STOPPING DataRepositoryService, isStopped : "+status);
		return status;
	}
	
	@Override
	protected boolean doClose() throws Exception
	{
		// Close only marks health; stopping the repositories is left to doStop or doFail.
		setHealth(HealthState.RED);
		LOGGER.info("CLOSING DataRepositoryService, isClosed : true");
		return true;
	}
	
	@Override
	protected boolean doFail() throws Exception
	{
		boolean status = DataRepositoryManager.stop();
		setHealth(HealthState.RED);
		return status;
	}
}
