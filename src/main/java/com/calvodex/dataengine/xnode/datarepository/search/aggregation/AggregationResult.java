/*
 * Renders one finished aggregation's outcome as a JSON object.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation;

import org.json.JSONObject;

public interface AggregationResult
{
	public JSONObject toJSON();
}
