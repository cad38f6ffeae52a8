/*
 * Parses a repository schema from JSON once, in the constructor, and afterwards only hands out
 * what it read. The index fields keep their JSON array order, which is the column order that block
 * indexing pairs with each record.
 */
package com.calvodex.dataengine.commons.datarepository;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A repository's schema: its name, its range field (epoch seconds) and its index fields in order.
 */
public class DRSchema
{
	private final String schemaName;
	private final String rangeField;
	private final ArrayList<DRIndexField> indexFields = new ArrayList<>();
	
	public DRSchema(JSONObject jSchema)
	{
		this.schemaName = jSchema.getString("schema_name");
		this.rangeField = jSchema.getString("range_field");
		JSONArray jFields = jSchema.getJSONArray("index_fields");
		for(int i = 0; i < jFields.length(); i++)
		{
			indexFields.add(new DRIndexField(jFields.getJSONObject(i)));
		}
	}
	
	public String getSchemaName()
	{
		return schemaName;
	}
	
	public String getRangeField()
	{
		return rangeField;
	}
	
	/**
	 * Returns the list itself, so a caller that adds or removes fields changes this schema.
	 */
	public ArrayList<DRIndexField> getIndexFields()
	{
		return indexFields;
	}
}
