/*
 * Tests the terminal in two ways. In process, it swaps the private static ioHandle for a scripted
 * handler before the bootstrap services start, then calls the private authenticate and
 * listenConsole methods by reflection. Queued lines act as typed input and the printed text is
 * collected for checks. As a child JVM, it runs the real main class on a copied home with piped
 * input and reads back what it printed.
 */
package com.calvodex.dataengine.xnode.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.dataengine.xnode.XNodeTestHome;
import com.calvodex.dataengine.xnode.bootstrap.DataEngineXNode;
import com.calvodex.dataengine.xnode.bootstrap.Environment;
import com.calvodex.dataengine.xnode.datarepository.AuditLogDR;
import com.calvodex.dataengine.xnode.datarepository.DataRepositoryManager;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives XNodeTerminal's own start, login and console loop with typed lines in place of JLine.
 */
public class XNodeTerminalTest
{
	private static Path home;
	private static final ScriptedIO io = new ScriptedIO();
	
	/**
	 * Hands out queued lines and answers exit once the queue is empty, so the login and console
	 * loops always end instead of blocking. Prompts and masks are ignored, and the screen and
	 * completer calls do nothing.
	 */
	private static class ScriptedIO extends IOHandler
	{
		final ArrayDeque<String> input = new ArrayDeque<>();
		final StringBuilder output = new StringBuilder();
		
		public String readLine() { return input.isEmpty() ? "exit" : input.poll(); }
		public String readLine(String prompt) { return readLine(); }
		public String readLine(String prompt, Character mask) { return readLine(); }
		public void print(CharSequence txt) { output.append(txt); }
		public void println(CharSequence txt) { output.append(txt).append('\n'); }
		public void println() { output.append('\n'); }
		public void flush() {}
		public void setPrompt(String prompt) {}
		public void clearScreen() {}
		public void addCompleter(Object completer) {}
		public void clearCompleters() {}
	}
	
	/**
	 * Reaches only static methods with no parameters, invoked with a null target.
	 */
	private static Object call(String method) throws Exception
	{
		Method m = XNodeTerminal.class.getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(null);
	}
	
	/**
	 * Logs in with the first two lines and runs the console on the rest, as XNodeTerminal.doStart does.
	 */
	private static String session(String... lines) throws Exception
	{
		// Clears earlier output so each session returns only its own text. The first two lines go
		// to authenticate and the rest to the console loop.
		io.output.setLength(0);
		io.input.addAll(Arrays.asList(lines));
		assertTrue((boolean) call("authenticate"));
		call("listenConsole");
		return io.output.toString();
	}
	
	@BeforeClass
	public static void startTerminal() throws Exception
	{
		home = XNodeTestHome.create(jRepositories -> {});
		XNodeTestHome.setProperty(home, "xnode.terminal.alpha.password", "alpha-secret");
		// Set before initialize so the terminal runs as the command-line start type.
		Environment.XNODE_START_TYPE.set(DataEngineXNode.StartType.CMD.ordinal());
		Environment.initialize();
		Field ioHandle = XNodeTerminal.class.getDeclaredField("ioHandle");
		ioHandle.setAccessible(true);
		// Installed before the services start, so everything they print goes to the scripted
		// handler.
		ioHandle.set(null, io);
		call("initBootstrapServices");
		assertTrue((boolean) call("startBootstrapServices"));
	}
	
	@Test
	public void operatorShowsRepositoriesAndReindexesBlockButCannotChangePort() throws Exception
	{
		AuditLogDR auditLog = (AuditLogDR) DataRepositoryManager.getDataRepository("auditlog");
		String blockName = XNodeTestHome.hotBlock(auditLog).blockName();
		// Three raw events to reindex, giving the range 1577872800 to 1577880000 and 3 documents,
		// as checked below.
		XNodeTestHome.writeGz(XNodeTestHome.hotBlock(auditLog).blockPath() + "raw-data/events.gz",
				"1577872800\te1\tbob\tlogin\t1.5", "1577876400\te2\tann\tlogout\t2.5", "1577880000\te3\tann\tlogin\t3");
		
		// Covers a valid reindex, an unknown repository, an unknown block and a missing argument,
		// then a port change the operator is not allowed to make.
		String output = session("operator", "operator", "dr show", "dr show-detail", "dr reindex-block auditlog " + blockName,
				"dr reindex-block nosuch " + blockName, "dr reindex-block auditlog nosuch", "dr reindex-block auditlog",
				"admin port-change 9555", "account logout");
		
		// Table columns are padded to 25, 20 and 50 characters.
		assertTrue(output.contains(String.format("%-25s%-20s%-50s", "auditlog", "auditlog", "Audit log of user actions")));
		assertTrue(output.contains(String.format("%-50s%-50s", "block_main_retention_days", ": 30")));
		assertTrue(output.contains("Re-indexing completed!"));
		assertTrue(XNodeTestHome.meta(home, "auditlog_main").contains("\t" + blockName + "\t10\tHOT\t-\t"));
		assertTrue(XNodeTestHome.meta(home, "auditlog_main").contains("\t1577872800\t1577880000\t3\t"));
		assertTrue(output.contains("Command not supported for this repository!"));
		assertTrue(output.contains("# ERROR \n\nDRBlock 'nosuch' not found in DataRepository 'auditlog'!"));
		assertTrue(output.contains("DR REINDEX-BLOCK <REPO_NAME> <DR_BLOCK_NAME>"));
		assertTrue(output.contains("# Access Denied!"));
	}
	
	@Test
	public void alphaChangesPortInSettingsOnlyToValidPort() throws Exception
	{
		// The home sets alpha's password to alpha-secret, so logging in with alpha is refused.
		io.input.addAll(Arrays.asList("alpha", "alpha"));
		assertFalse((boolean) call("authenticate"));
		String output = session("alpha", "alpha-secret", "admin port-change 9555", "admin port-show", "admin port-change",
				"admin port-change 70000", "admin port-change 95x", "account logout");
		
		assertTrue(output.contains("TCP port of XNode changed to 9555"));
		assertTrue(output.contains("TCP port of XNode : 9555"));
		// The usage line appears three times: for the missing port, for 70000, which is out of
		// range, and for the non-numeric 95x.
		assertEquals(3, output.split("ADMIN PORT-CHANGE <PORT>", -1).length - 1);
		assertTrue(new String(Files.readAllBytes(home.resolve("conf/xnode.properties")), StandardCharsets.UTF_8).contains("xnode.connector.port=9555"));
		// Re-reading the properties file shows the new port is persisted, not only held in memory.
		Environment.initialize();
		assertEquals(9555, Environment.XNODE_CONNECTOR_PORT.value());
	}
	
	/**
	 * Runs XNodeTerminal in a process of its own on the home, with the input as its console, and returns what it printed.
	 */
	private static String runTerminal(Path terminalHome, String input) throws Exception
	{
		File output = terminalHome.resolve("terminal.out").toFile();
		// Same Java and classpath as the test, with the home passed as xnode.home and stderr
		// merged into the output file.
		Process terminal = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dxnode.home=" + terminalHome,
				"-cp", System.getProperty("java.class.path"), XNodeTerminal.class.getName()).redirectErrorStream(true).redirectOutput(output).start();
		// Closing the stream after writing gives the terminal end-of-input, which it must answer
		// by exiting.
		try(OutputStream console = terminal.getOutputStream())
		{
			console.write(input.getBytes(StandardCharsets.UTF_8));
		}
		try
		{
			assertTrue("XNodeTerminal still runs after its input ended", terminal.waitFor(90, TimeUnit.SECONDS));
		}
		finally
		{
			// Always kills the process, even after a timeout, so no terminal is left running.
			terminal.destroyForcibly();
		}
		return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
	}
	
	@Test
	public void terminalExitsWhenItsInputEndsAtLoginOrConsole() throws Exception
	{
		Path terminalHome = Files.createTempDirectory("xnode-terminal");
		// A fresh copy of the working conf, without the alpha-secret override, so alpha logs in
		// with alpha in the second run.
		FileUtils.copyDirectory(new File("conf"), terminalHome.resolve("conf").toFile());
		
		// Input ends after a failed login, and the terminal must still say Bye! and exit.
		String output = runTerminal(terminalHome, "alpha\nwrong\n");
		assertTrue(output.contains("Authentication failed! Retry") && output.endsWith(" Bye!\n\n"));
		output = runTerminal(terminalHome, "alpha\nalpha\ndr show\n");
		assertTrue(output.contains("Audit log of user actions") && output.endsWith(" Bye!\n\n"));
	}
}
