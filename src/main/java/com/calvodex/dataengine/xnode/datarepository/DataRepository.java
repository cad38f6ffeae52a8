/*
 * Wraps one repository's JSON configuration and reads each setting from it on every call, so a
 * single object backs all the getters. The constructor parses the "schema" object into a DRSchema
 * and makes a DRPersistenceHandler named after repository_name; subclasses supply start and stop.
 * Block folders are resolved under the home's data folder by container name and split into main,
 * frozen and defrost.
 */
package com.calvodex.dataengine.xnode.datarepository;

import com.calvodex.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.dataengine.commons.datarepository.DRSchema;
import com.calvodex.dataengine.xnode.bootstrap.Environment;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.json.JSONObject;

/**
 * A data repository as conf/data-repositories.json sets it out; its blocks live under the home's
 * data folder, in the folder of its container.
 */
public abstract class DataRepository
{
	/**
	 * Required keys are read with getString, getInt or getLong, which throw a JSONException when
	 * the key is absent; optional ones use opt*, which give "" or false instead.
	 */
	private final JSONObject jConf;
	private final DRSchema schema;
	private final DRPersistenceHandler persistenceHandler;
	/**
	 * No per-field analyzers are added, so every field falls back to KeywordAnalyzer and each
	 * value is indexed as one whole token; one instance serves all callers.
	 */
	private final Analyzer analyzerWrapper = new PerFieldAnalyzerWrapper(new KeywordAnalyzer());
	
	protected DataRepository(final JSONObject jConf)
	{
		this.jConf = jConf;
		this.schema = new DRSchema(jConf.getJSONObject("schema"));
		// repositoryName() reads jConf, so jConf must be assigned before this line.
		this.persistenceHandler = new DRPersistenceHandler(repositoryName());
	}
	
	public abstract void start() throws Exception;
	
	public abstract void stop() throws Exception;
	
	public String repositoryName()
	{
		return jConf.getString("repository_name");
	}
	
	public String repositoryType()
	{
		return jConf.getString("repository_type");
	}
	
	public String description()
	{
		return jConf.optString("description");
	}
	
	public String repositoryState()
	{
		return jConf.optString("repository_state");
	}
	
	public String containerName()
	{
		return jConf.getString("container_name");
	}
	
	public boolean isLegacy()
	{
		return jConf.optBoolean("is_legacy");
	}
	
	public DRSchema schema()
	{
		return schema;
	}
	
	public boolean storeRawData()
	{
		return jConf.optBoolean("store_raw_data");
	}
	
	public boolean containsDuplicate()
	{
		return jConf.optBoolean("contains_duplicate");
	}
	
	public String blockPrefix()
	{
		return jConf.getString("block_prefix");
	}
	
	public int hotBlockCount()
	{
		return jConf.getInt("block_main_hot_count");
	}
	
	public long hotBlockRefreshInterval()
	{
		return jConf.getLong("block_main_hot_refresh_interval");
	}
	
	public String hotBlockRotationType()
	{
		return jConf.getString("block_main_hot_rotation_type");
	}
	
	public long hotBlockRotationSize()
	{
		return jConf.getLong("block_main_hot_rotation_size");
	}
	
	public long hotBlockRotationPeriod()
	{
		return jConf.getLong("block_main_hot_rotation_period");
	}
	
	public int mainBlockRetentionDays()
	{
		return jConf.getInt("block_main_retention_days");
	}
	
	public int frozenBlockRetentionDays()
	{
		return jConf.getInt("block_frozen_retention_days");
	}
	
	public int defrostBlockRetentionDays()
	{
		return jConf.getInt("block_defrost_retention_days");
	}
	
	public ArrayList<DRIndexField> getIndexFields()
	{
		return schema.getIndexFields();
	}
	
	public Analyzer getAnalyzerWrapper()
	{
		return analyzerWrapper;
	}
	
	/**
	 * For home /opt/xnode and container "c1" this gives /opt/xnode/data/c1/main, with no trailing
	 * separator.
	 */
	public String defaultMainBlocksLocation()
	{
		return containerLocation() + File.separator + "main";
	}
	
	public String currentFrozenBlocksLocation()
	{
		return containerLocation() + File.separator + "frozen";
	}
	
	public String defaultDefrostBlocksLocation()
	{
		return containerLocation() + File.separator + "defrost";
	}
	
	public DRPersistenceHandler persistenceHandler()
	{
		return persistenceHandler;
	}
	
	private String containerLocation()
	{
		// The value of XNODE_HOME_DIR is cast to Path, so it must hold a Path.
		return ((Path) Environment.XNODE_HOME_DIR.value()).resolve("data").resolve(containerName()).toString();
	}
}
