/*
 * Starts a full XNode with the blocking TCP server switched on and logs in five clients over
 * loopback, one after another. No socket is ever closed, so all five connections are open at once
 * by the time the last one is served.
 */
package com.calvodex.dataengine.xnode.connector.global.transport.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.dataengine.xnode.XNodeTestHome;
import com.calvodex.dataengine.xnode.bootstrap.DataEngineXNode;
import com.calvodex.dataengine.xnode.bootstrap.Environment;

import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;

public class NettyTcpServerTest
{
	@Test
	public void blockingServerServesFiveClientsAtOnce() throws Exception
	{
		Path home = XNodeTestHome.create(jRepositories -> {});
		// Set in the home before start, so the startup reads it.
		XNodeTestHome.setProperty(home, "xnode.connector.tcp.blocking_server", "true");
		assertTrue(DataEngineXNode.start());
		try
		{
			for(int i = 1; i <= 5; i++)
			{
				Socket client = new Socket(InetAddress.getLoopbackAddress(), (int)Environment.XNODE_CONNECTOR_PORT.value());
				// A stalled reply fails the read after 30 seconds instead of hanging the test.
				client.setSoTimeout(30000);
				client.getOutputStream().write(("{\"request_id\":" + i + ",\"username\":\"xnode\",\"password\":\"xnode\"}").getBytes(StandardCharsets.UTF_8));
				// The tokener reads exactly one JSON value, so it returns without waiting for the
				// still-open connection to end.
				JSONObject reply = (JSONObject) new JSONTokener(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).nextValue();
				assertEquals("authentication_success", reply.getJSONObject("response").getString("status"));
			}
		}
		finally
		{
			// Runs even when an assertion fails, so the node never outlives the test.
			DataEngineXNode.shutdown();
		}
	}
}
