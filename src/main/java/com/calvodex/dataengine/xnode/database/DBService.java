/*
 * Wraps DBManager in the service lifecycle and reflects each outcome in the health state: GREEN
 * after a successful start, RED when start fails and after stop, close or fail.
 */
package com.calvodex.dataengine.xnode.database;

import com.calvodex.dataengine.commons.utils.DEService;
import com.calvodex.dataengine.commons.utils.HealthState;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBService extends DEService
{	
	private static final Logger LOGGER = LogManager.getLogger("XNode");
    
    public DBService()
    {
        super();
    }
    
    @Override
    protected boolean doStart() throws Exception
    {
        boolean status = false;
		try
		{
			// A false result leaves the health unchanged and is returned to the caller.
			status = DBManager.start();
			if(status)
				setHealth(HealthState.GREEN);
		}
		catch(Throwable e)
		{
			// Health is marked RED before the error is logged and rethrown, so the failure is
			// visible in health state too.
			setHealth(HealthState.RED);
			LOGGER.error("EXCEPTION : Unable to start DatabaseService : "+e.getMessage());
			throw e;
		}
        return status;
    }
    
    @Override
    protected boolean doStop() throws Exception
    {
        boolean status = DBManager.stop();
        // Health becomes RED even when stop reports false.
        setHealth(HealthState.RED);
        LOGGER.info("STOPPING DatabaseService, isStopped : "+status);
        return status;
    }
    
    @Override
    protected boolean doClose() throws Exception
    {
        boolean status = DBManager.close();
        setHealth(HealthState.RED);
        LOGGER.info("CLOSING DatabaseService, isClosed : "+status);
        return status;
    }
    
    @Override
    protected boolean doFail() throws Exception
    {
        boolean status = DBManager.fail();
        setHealth(HealthState.RED);
        return status;
    }
}
