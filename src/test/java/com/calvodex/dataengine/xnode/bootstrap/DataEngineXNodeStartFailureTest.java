/*
 * Checks the case where the connector cannot bind its port. start must report false, and the
 * services already started must be undone: no repositories remain and the store connection is
 * null.
 */
package com.calvodex.dataengine.xnode.bootstrap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvodex.dataengine.xnode.XNodeTestHome;
import com.calvodex.dataengine.xnode.database.DBManager;
import com.calvodex.dataengine.xnode.datarepository.DataRepositoryManager;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.Test;

public class DataEngineXNodeStartFailureTest
{
	@Test
	public void portInUseFailsTheServicesAlreadyStarted() throws Exception
	{
		Path home = XNodeTestHome.create(jRepositories -> {});
		// The socket holds the port through the whole start call, so the connector's bind fails.
		try(ServerSocket taken = new ServerSocket(0))
		{
			XNodeTestHome.setProperty(home, "xnode.connector.port", String.valueOf(taken.getLocalPort()));
			
			assertFalse(DataEngineXNode.start());
		}
		assertTrue(DataRepositoryManager.getDataRepositories().isEmpty());
		assertNull(DBManager.getStoreConnection());
	}
}
