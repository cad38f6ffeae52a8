/*
 * Starts one XNode for the whole class on a temporary home, with the first repository's hot block
 * count set to 3, then drives it over the socket protocol. The tests cover login and per-request
 * error replies, a sum aggregation split by business hours, and defrosting a frozen block. Because
 * the tests share the node, each fills whatever block is HOT at the time. Teardown checks that
 * shutdown clears the repositories and closes the port.
 */
package com.calvodex.dataengine.xnode.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvodex.dataengine.xnode.XNodeTestHome;
import com.calvodex.dataengine.xnode.datarepository.AuditLogDR;
import com.calvodex.dataengine.xnode.datarepository.AuditLogDRBlock;
import com.calvodex.dataengine.xnode.datarepository.DataRepositoryManager;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DataEngineXNodeTest
{
	/**
	 * A login request that the copied conf accepts; it is sent first in each send call.
	 */
	private static final String LOGIN = "{\"request_id\":1,\"username\":\"xnode\",\"password\":\"xnode\"}";
	
	@BeforeClass
	public static void startXNode() throws Exception
	{
		XNodeTestHome.create(jRepositories -> jRepositories.getJSONObject(0).put("block_main_hot_count", 3));
		assertTrue(DataEngineXNode.start());
	}
	
	@AfterClass
	public static void shutdownStopsEveryService() throws Exception
	{
		DataEngineXNode.shutdown();
		assertTrue(DataRepositoryManager.getDataRepositories().isEmpty());
		// After shutdown, connecting must throw ConnectException; a successful connect fails the
		// test.
		try(Socket socket = new Socket(InetAddress.getLoopbackAddress(), (int)Environment.XNODE_CONNECTOR_PORT.value()))
		{
			fail("XNode still listens after shutdown");
		}
		catch(ConnectException expected)
		{
		}
	}
	
	private static AuditLogDR auditLog()
	{
		return (AuditLogDR)DataRepositoryManager.getDataRepository("auditlog");
	}
	
	@Test
	public void clientLogsInAndEachReplyCarriesItsRequestId() throws Exception
	{
		// Six requests go over one connection. The wrong password (id 7) is refused with its id
		// echoed, then the login succeeds and port-show answers. A request without an action and
		// two unknown actions each get an error reply while the connection carries on.
		JSONObject[] replies = XNodeTestHome.send("{\"request_id\":7,\"username\":\"xnode\",\"password\":\"wrong\"}", LOGIN,
				"{\"request_id\":2,\"action\":\"admin:port-show\"}", "{\"request_id\":3}", "{\"request_id\":4,\"action\":\"query:run\"}",
				"{\"request_id\":5,\"action\":\"admin:nosuch\"}");
		
		assertTrue(new JSONObject("{\"request_id\":7,\"response\":{\"error_msg\":\"Authentication failed!\",\"error_code\":1}}").similar(replies[0]));
		assertEquals("authentication_success", replies[1].getJSONObject("response").getString("status"));
		assertEquals(Environment.XNODE_CONNECTOR_PORT.value(), replies[2].getJSONObject("response").getInt("port"));
		assertEquals(2, replies[2].getLong("request_id"));
		assertTrue(replies[3].getJSONObject("response").getString("error_msg").endsWith("Mandatory request parameter not found in request!"));
		assertTrue(replies[4].getJSONObject("response").getString("error_msg").endsWith("Request handler for actionid 'query:run' not found!"));
		assertEquals(5, replies[5].getLong("request_id"));
		assertEquals(1, replies[5].getJSONObject("response").getInt("error_code"));
	}
	
	private static long localEpoch(String time)
	{
		// Uses the system zone, the same zone the aggregator checks hours in, so a local 10:00 is
		// still 10:00 there.
		return LocalDateTime.parse(time).atZone(ZoneId.systemDefault()).toEpochSecond();
	}
	
	private static double sum(String businessHourType) throws Exception
	{
		// The extra text is spliced just before the closing brace, e.g.
		// ",\"business_hour_type\":1"; replies[1] is the aggregate reply that follows the login.
		JSONObject jResponse = XNodeTestHome.send(LOGIN, "{\"request_id\":2,\"action\":\"dr:aggregate\",\"repository_name\":\"auditlog\","
				+ "\"aggregation\":{\"id\":\"traffic\",\"type\":\"sum\",\"field\":\"bytes\"}" + businessHourType + "}")[1].getJSONObject("response");
		assertEquals("traffic", jResponse.getString("id"));
		assertEquals("sum", jResponse.getString("type"));
		return jResponse.getDouble("value");
	}
	
	@Test
	public void aggregateSumsFieldInsideAndOutsideBusinessHours() throws Exception
	{
		// 2020-01-08 is a Wednesday and 2020-01-11 a Saturday. With 10:00 inside and 20:00 outside
		// the configured hours, type 1 sums only 1.5, type 2 sums 2.5 + 4 = 6.5, and no type or
		// type 3 sums all three, 8.0.
		AuditLogDRBlock block = XNodeTestHome.fillHotBlock(auditLog(), localEpoch("2020-01-08T10:00:00") + "\te1\tbob\tlogin\t1.5",
				localEpoch("2020-01-08T20:00:00") + "\te2\tbob\tlogout\t2.5", localEpoch("2020-01-11T10:00:00") + "\te3\tann\tlogin\t4");
		block.changeStateTo(AuditLogDRBlock.State.COLD);
		
		assertEquals(8.0, sum(""), 0);
		assertEquals(1.5, sum(",\"business_hour_type\":1"), 0);
		assertEquals(6.5, sum(",\"business_hour_type\":2"), 0);
		assertEquals(8.0, sum(",\"business_hour_type\":3"), 0);
		JSONObject jError = XNodeTestHome.send(LOGIN, "{\"request_id\":2,\"action\":\"dr:aggregate\",\"repository_name\":\"auditlog\","
				+ "\"aggregation\":{\"id\":\"traffic\",\"type\":\"avg\",\"field\":\"bytes\"}}")[1].getJSONObject("response");
		assertTrue(jError.getString("error_msg").contains("Aggregation type 'avg' not supported!"));
	}
	
	@Test
	public void defrostBlockRebuildsFrozenBlockIndex() throws Exception
	{
		// Epoch seconds one hour apart with zero bytes; the later one must come back as rangeTo
		// after defrost.
		AuditLogDRBlock block = XNodeTestHome.fillHotBlock(auditLog(), "1577872800\te1\tbob\tlogin\t0", "1577876400\te2\tann\tlogout\t0");
		// The block goes to COLD and is then frozen, to reach the frozen state this test defrosts
		// from.
		block.changeStateTo(AuditLogDRBlock.State.COLD);
		block.freezeBlock();
		
		JSONObject jResponse = XNodeTestHome.send(LOGIN, "{\"request_id\":9,\"action\":\"dr:defrost-block\",\"repository_name\":\"auditlog\","
				+ "\"block_name\":\"" + block.blockName() + "\"}")[1].getJSONObject("response");
		
		assertEquals(0, jResponse.getInt("error_code"));
		assertEquals(0, jResponse.getInt("error_count"));
		assertEquals("DEFROST", block.currentBlockStateAction().toString());
		// A count of 2 and the later time as range end show that the index was rebuilt.
		assertEquals(2, block.docCount());
		assertEquals(1577876400L, block.rangeTo());
		// A second defrost of the same block is refused because the block is already in DEFROST.
		JSONObject jAgain = XNodeTestHome.send(LOGIN, "{\"request_id\":9,\"action\":\"dr:defrost-block\",\"repository_name\":\"auditlog\","
				+ "\"block_name\":\"" + block.blockName() + "\"}")[1].getJSONObject("response");
		assertTrue(jAgain.getString("error_msg").contains("can't be defrosted in DEFROST state!"));
	}
}
