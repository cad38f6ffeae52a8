/*
 * Checks that opening an HSQLDB connection repairs a meta table whose script repeats a row. The DB
 * and repository services run once to write a real database with meta rows into a fresh home. The
 * test then injects a duplicate INSERT of one auditlog_main row into the script and opens a
 * connection. It expects the row gone from the live script and kept in a single backup, and the
 * repair flag turned off both in the properties file and in Environment.
 */
package com.calvodex.dataengine.xnode.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calvodex.dataengine.xnode.XNodeTestHome;
import com.calvodex.dataengine.xnode.bootstrap.Environment;
import com.calvodex.dataengine.xnode.datarepository.DataRepositoryService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.Test;

public class HsqlDBAdapterTest
{
	@Test
	public void scriptRepeatingMetaRowIsRepairedOnceAndRepairSwitchedOff() throws Exception
	{
		Path home = XNodeTestHome.create(jRepositories -> {});
		XNodeTestHome.setProperty(home, "xnode.db.repair_on_startup", "true");
		Environment.initialize();
		DBService dbService = new DBService();
		DataRepositoryService dataRepositoryService = new DataRepositoryService();
		dbService.start();
		dataRepositoryService.start();
		dataRepositoryService.stop();
		dbService.stop();
		// Takes the second line of the meta text, the first one after the top line.
		String metaRow = XNodeTestHome.meta(home, "auditlog_main").split("\n")[1];
		// The -1 limit keeps trailing empty fields, so index 13 exists even when the last columns
		// are blank.
		String[] values = metaRow.split("\t", -1);
		// Copies fields 0–5 and 13 and fills the columns between with zeros, FALSE and NULL,
		// quoting the text fields 1, 3, 4 and 13.
		String insert = "INSERT INTO AUDITLOG_MAIN VALUES(" + values[0] + ",'" + values[1] + "'," + values[2] + ",'" + values[3] + "','"
				+ values[4] + "'," + values[5] + ",0,0,0,0,0,FALSE,NULL,'" + values[13] + "')";
		Path script = home.resolve("db/xnode/.script");
		String scriptText = new String(Files.readAllBytes(script), StandardCharsets.UTF_8);
		// Placed under SET SCHEMA PUBLIC just before the LOB schema section, so HSQLDB replays it
		// into the public table on load and the row appears twice.
		Files.write(script, scriptText.replace("SET SCHEMA SYSTEM_LOBS", "SET SCHEMA PUBLIC\n" + insert + "\nSET SCHEMA SYSTEM_LOBS").getBytes(StandardCharsets.UTF_8));
		
		// Getting a connection is what runs the startup repair.
		try (Connection connection = new HsqlDBAdapter().getConnection())
		{
			assertNotNull(connection);
		}
		
		assertFalse(new String(Files.readAllBytes(script), StandardCharsets.UTF_8).contains(insert));
		File[] backups = home.resolve("backup").toFile().listFiles();
		// Exactly one backup directory, holding the script as it was before the repair.
		assertEquals(1, backups.length);
		assertTrue(new String(Files.readAllBytes(backups[0].toPath().resolve("xnode/.script")), StandardCharsets.UTF_8).contains(insert));
		assertTrue(new String(Files.readAllBytes(home.resolve("conf/xnode.properties")), StandardCharsets.UTF_8).contains("xnode.db.repair_on_startup=false"));
		assertEquals(false, Environment.XNODE_DB_REPAIR_ON_STARTUP.value());
	}
}
