/*
 * Holds each setting as a volatile value on its enum constant. initialize fixes the home folder
 * first, then loads the properties file and parses every constant that has a key by its declared
 * type. settingsFile and Path parsing both read XNODE_HOME_DIR, so initialize must run before
 * store or any parse. XNODE_START_TYPE and XNODE_HOME_DIR have no key; they are set in code, not
 * from the file.
 */
package com.calvodex.dataengine.xnode.bootstrap;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The settings of XNode, read from conf/xnode.properties under the home (the system property
 * xnode.home, else the working directory); folders resolve against the home.
 */
public enum Environment
{
	XNODE_START_TYPE(null, Integer.class),
	XNODE_HOME_DIR(null, Path.class),
	XNODE_DB_DIR("xnode.db.dir", Path.class),
	XNODE_DB_STORE_DBNAME("xnode.db.store.dbname", String.class),
	XNODE_DB_STORE_DBADAPTER("xnode.db.store.dbadapter", String.class),
	XNODE_DB_REPAIR_ON_STARTUP("xnode.db.repair_on_startup", Boolean.class),
	XNODE_SCHEDULER_CONF_DIR("xnode.scheduler.conf.dir", Path.class),
	XNODE_CONNECTOR_PORT("xnode.connector.port", Integer.class),
	XNODE_CONNECTOR_USERNAME("xnode.connector.username", String.class),
	XNODE_CONNECTOR_PASSWORD("xnode.connector.password", String.class),
	XNODE_CONNECTOR_ACCEPT_REMOTE_REQUEST("xnode.connector.accept_remote_request", Boolean.class),
	XNODE_CONNECTOR_TCP_NETTY_WORKER_COUNT("xnode.connector.tcp.netty.worker_count", Integer.class),
	XNODE_CONNECTOR_TCP_BLOCKING_SERVER("xnode.connector.tcp.blocking_server", Boolean.class),
	XNODE_CONNECTOR_TCP_REUSE_ADDRESS("xnode.connector.tcp.reuse_address", Boolean.class),
	XNODE_CONNECTOR_TCP_JSON_DECODE_SIZE_MB("xnode.connector.tcp.json_decode_size_mb", Integer.class),
	XNODE_TERMINAL_ALPHA_PASSWORD("xnode.terminal.alpha.password", String.class),
	XNODE_TERMINAL_OPERATOR_PASSWORD("xnode.terminal.operator.password", String.class),
	XNODE_BUSINESS_HOUR_START("xnode.business_hour.start", Integer.class),
	XNODE_BUSINESS_HOUR_END("xnode.business_hour.end", Integer.class);
	
	private final String key;
	private final Class<?> type;
	private volatile Object value;
	
	Environment(String key, Class<?> type)
	{
		this.key = key;
		this.type = type;
	}
	
	public Object value()
	{
		return value;
	}
	
	public void set(Object value)
	{
		this.value = value;
	}
	
	public static synchronized void initialize() throws IOException
	{
		// xnode.home wins over the working directory, and the result is made absolute and
		// normalized, so later resolves yield absolute paths.
		XNODE_HOME_DIR.set(Paths.get(System.getProperty("xnode.home", System.getProperty("user.dir"))).toAbsolutePath().normalize());
		Properties properties = new Properties();
		try(Reader reader = Files.newBufferedReader(settingsFile(), StandardCharsets.UTF_8))
		{
			properties.load(reader);
		}
		for(Environment setting : values())
		{
			if(setting.key != null)
			{
				// A key missing from the file makes parse throw IllegalStateException, which ends
				// initialize, so every keyed setting is required.
				setting.set(setting.parse(properties.getProperty(setting.key)));
			}
		}
	}
	
	public static void updateDBRepairOnStartup(boolean repair) throws IOException
	{
		XNODE_DB_REPAIR_ON_STARTUP.store(repair);
	}
	
	/**
	 * Sets the value and writes it to the settings file, so that the next start sees it.
	 */
	public synchronized void store(Object value) throws IOException
	{
		List<String> lines = new ArrayList<>(Files.readAllLines(settingsFile(), StandardCharsets.UTF_8));
		String line = key + "=" + value;
		// Drops any earlier line for this key written as "key=..." or "key ...", e.g.
		// "xnode.db.repair_on_startup = true". Other lines keep their place, and the new line goes
		// at the end.
		lines.removeIf(l -> l.trim().startsWith(key + "=") || l.trim().startsWith(key + " "));
		lines.add(line);
		Files.write(settingsFile(), lines, StandardCharsets.UTF_8);
		set(parse(String.valueOf(value)));
	}
	
	private static Path settingsFile()
	{
		return ((Path)XNODE_HOME_DIR.value()).resolve("conf").resolve("xnode.properties");
	}
	
	private Object parse(String text)
	{
		if(text == null)
		{
			throw new IllegalStateException("Setting '"+key+"' not found in "+settingsFile());
		}
		text = text.trim();
		if(type == Path.class)
			return ((Path)XNODE_HOME_DIR.value()).resolve(text);
		if(type == Boolean.class)
			return Boolean.parseBoolean(text);
		if(type == Integer.class)
			return Integer.parseInt(text);
		return text;
	}
}
