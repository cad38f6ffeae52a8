package com.calvodex.dataengine.commons.datarepository;

import org.json.JSONObject;

/**
 * One field of a repository's schema: its name, its type (long, double or string) and whether it
 * is unique.
 */
public class DRIndexField
{
	private final String name;
	private final String type;
	private final boolean unique;
	
	public DRIndexField(JSONObject jField)
	{
		this.name = jField.getString("name");
		this.type = jField.getString("type").toLowerCase();
		this.unique = jField.optBoolean("unique", false);
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getType()
	{
		return type;
	}
	
	public boolean isUnique()
	{
		return unique;
	}
}
