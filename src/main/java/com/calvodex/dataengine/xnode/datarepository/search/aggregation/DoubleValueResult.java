/*
 * Holds one aggregation's id, type and double outcome, and renders them under the keys "id",
 * "type" and "value".
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation;

import org.json.JSONObject;

public class DoubleValueResult implements AggregationResult
{
	private final String id;
	private final String type;
	private final double value;
	
	public DoubleValueResult(final String id, final String type, final double value)
	{
		this.id = id;
		this.type = type;
		this.value = value;
	}
	
	@Override
	public JSONObject toJSON()
	{
		// org.json rejects a NaN or infinite value here with a JSONException.
		return new JSONObject().put("id", id).put("type", type).put("value", value);
	}
}
