/*
 * Builds a throwaway XNode home for tests. It copies the conf folder from the working directory,
 * picks a free connector port, lets the test edit the repository list, and points the xnode.home
 * system property at the result. The other helpers read .meta files, write gzipped raw input, talk
 * to the running node over one socket, and fill the HOT block of an audit-log repository.
 */
package com.calvodex.dataengine.xnode;

import com.calvodex.dataengine.xnode.bootstrap.Environment;
import com.calvodex.dataengine.xnode.datarepository.AuditLogDR;
import com.calvodex.dataengine.xnode.datarepository.AuditLogDRBlock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A temporary XNode home: the repository's conf/ on a free port, set as xnode.home for this JVM.
 */
public class XNodeTestHome
{
	public static Path create(Consumer<JSONArray> editRepositories) throws Exception
	{
		Path home = Files.createTempDirectory("xnode-home");
		// The source is the relative "conf" folder, so tests need it in the working directory.
		FileUtils.copyDirectory(new File("conf"), home.resolve("conf").toFile());
		int port;
		// Binding port 0 lets the OS pick a free port; the socket closes at once and only the
		// number is kept.
		try(ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		setProperty(home, "xnode.connector.port", String.valueOf(port));
		Path reposFile = home.resolve("conf/data-repositories.json");
		JSONArray jRepositories = new JSONArray(new String(Files.readAllBytes(reposFile), StandardCharsets.UTF_8));
		// The callback edits the parsed array in place, and the array is then written back
		// indented by two spaces.
		editRepositories.accept(jRepositories);
		Files.write(reposFile, jRepositories.toString(2).getBytes(StandardCharsets.UTF_8));
		System.setProperty("xnode.home", home.toString());
		return home;
	}
	
	public static void setProperty(Path home, String key, String value) throws Exception
	{
		Path settings = home.resolve("conf/xnode.properties");
		String text = new String(Files.readAllBytes(settings), StandardCharsets.UTF_8);
		// With (?m), ^ and $ match at each line, so only a line starting with the key and "=" is
		// replaced; the key's dots are escaped, giving ^xnode\.connector\.port=.*$. A key with no
		// line changes nothing.
		Files.write(settings, text.replaceAll("(?m)^" + key.replace(".", "\\.") + "=.*$", key + "=" + value).getBytes(StandardCharsets.UTF_8));
	}
	
	public static String meta(Path home, String table) throws Exception
	{
		// The table argument must be the lower-cased table name that DRPersistenceHandler gives as
		// SOURCE, e.g. "auditlog_main".
		return new String(Files.readAllBytes(home.resolve("db/xnode/" + table + ".meta")), StandardCharsets.UTF_8);
	}
	
	/**
	 * Writes the audit-log lines (event_time, event_id, user_name, action, bytes) gzipped, one per line.
	 */
	public static void writeGz(String path, String... lines) throws Exception
	{
		// Parent folders are made first, so a block's raw-data folder need not exist yet.
		new File(path).getParentFile().mkdirs();
		try(Writer writer = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(path)), StandardCharsets.UTF_8))
		{
			for(String line : lines)
				writer.write(line + "\n");
		}
	}
	
	/**
	 * Sends each request on one loopback connection to the XNode port and returns the replies.
	 */
	public static JSONObject[] send(String... requests) throws Exception
	{
		JSONObject[] replies = new JSONObject[requests.length];
		try(Socket socket = new Socket(InetAddress.getLoopbackAddress(), (int)Environment.XNODE_CONNECTOR_PORT.value()))
		{
			// The 30-second timeout makes a missing reply fail the test instead of hanging it.
			socket.setSoTimeout(30000);
			Reader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			for(int i = 0; i < requests.length; i++)
			{
				socket.getOutputStream().write(requests[i].getBytes(StandardCharsets.UTF_8));
				// One reader serves every reply, because a buffered reader may already hold the
				// start of the next reply; each fresh tokener parses exactly one JSON value from
				// it.
				replies[i] = (JSONObject) new JSONTokener(reader).nextValue();
			}
		}
		return replies;
	}
	
	public static AuditLogDRBlock hotBlock(AuditLogDR dataRepository)
	{
		for(AuditLogDRBlock block : dataRepository.indexedBlocks())
		{
			// Returns the first HOT block found, or null when none is HOT.
			if(block.currentBlockStateAction().toString().equals("HOT"))
				return block;
		}
		return null;
	}
	
	/**
	 * Indexes the lines into the repository's HOT block from its raw-data folder and returns the block.
	 */
	public static AuditLogDRBlock fillHotBlock(AuditLogDR dataRepository, String... lines) throws Exception
	{
		// With no HOT block this is null, and the next line throws.
		AuditLogDRBlock block = hotBlock(dataRepository);
		writeGz(block.blockPath() + "raw-data/test.gz", lines);
		dataRepository.reindexBlockFromRawFile(block.blockName());
		return block;
	}
}
