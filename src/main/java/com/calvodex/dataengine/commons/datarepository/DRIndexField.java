package com.calvodex.dataengine.commons.datarepository;

import org.json.JSONObject;

/**
 * One field of a repository's schema: its name and its type (long, double or string).
 */
public class DRIndexField
{
	private final String name;
	private final String type;
	
	public DRIndexField(JSONObject jField)
	{
		this.name = jField.getString("name");
		// Lower-cased so that schema types match the case labels in DRBlock.getLucDocument, e.g.
		// Long becomes long.
		this.type = jField.getString("type").toLowerCase();
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getType()
	{
		return type;
	}
}
