/*
 * Dispatches data-repository actions by type: defrosting a named block, and summing a field. Both
 * resolve the repository through auditLogDR, so a name that is missing, or that belongs to another
 * kind of repository, fails before any block is touched.
 */
package com.calvodex.dataengine.xnode.connector.global.actionhandlers;

import com.calvodex.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportRequest;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportResponse;
import com.calvodex.dataengine.xnode.datarepository.AuditLogDR;
import com.calvodex.dataengine.xnode.datarepository.DRBlock;
import com.calvodex.dataengine.xnode.datarepository.DataRepository;
import com.calvodex.dataengine.xnode.datarepository.DataRepositoryManager;
import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.dataengine.xnode.datarepository.search.SearchService;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.metrics.SumAggregator;

import org.json.JSONObject;

public class DataRepositoryRequestHandler implements TransportRequestHandler
{
	@Override
	public TransportResponse processRequest(TransportRequest request) throws Exception
	{
		switch(request.actionType())
		{
			case "dr:defrost-block":
				// The response body is the JSON that AuditLogDR.defrostBlock returns.
				return TransportResponse.buildResponse(request, auditLogDR(request).defrostBlock(request.getString("block_name")));
			case "dr:aggregate":
				return aggregate(request);
			default:
				throw new UnsupportedOperationException("Action '"+request.actionType()+"' not supported!");
		}
	}
	
	/**
	 * Sums a numeric field over every document of the repository's blocks that hold an index.
	 */
	private TransportResponse aggregate(TransportRequest request) throws Exception
	{
		AuditLogDR dataRepository = auditLogDR(request);
		JSONObject jAggregation = request.getJSONObject("aggregation");
		// Only "sum" is accepted; other types are refused before the field is looked up.
		if(!jAggregation.getString("type").equals("sum"))
		{
			throw new UnsupportedOperationException("Aggregation type '"+jAggregation.getString("type")+"' not supported!");
		}
		DRIndexField field = null;
		// The loop does not stop at a match, so if two index fields share the name, the last one
		// is used.
		for(DRIndexField indexField : dataRepository.getIndexFields())
		{
			if(indexField.getName().equals(jAggregation.getString("field")))
				field = indexField;
		}
		if(field == null)
		{
			throw new IllegalArgumentException("Field '"+jAggregation.getString("field")+"' not found in DataRepository '"+dataRepository.repositoryName()+"'!");
		}
		// business_hour_type is optional; without it, the search context gets null.
		Integer businessHourType = request.has("business_hour_type") ? request.getInt("business_hour_type") : null;
		// The whole aggregation object goes to SumAggregator as a map, so any keys besides type
		// and field are passed on to it too.
		SumAggregator aggregator = new SumAggregator(new ValuesSource.Numeric(field), new SearchContext(businessHourType, dataRepository.schema().getRangeField()), jAggregation.toMap());
		// One aggregator is shared by every HOT, COLD and DEFROST block, so the result built after
		// the loop covers all the blocks searched.
		for(DRBlock block : dataRepository.indexedBlocks())
		{
			SearchService.search(block, aggregator);
		}
		return TransportResponse.buildResponse(request, aggregator.buildAggregation().toJSON());
	}
	
	private AuditLogDR auditLogDR(TransportRequest request) throws Exception
	{
		DataRepository dataRepository = DataRepositoryManager.getDataRepository(request.getString("repository_name"));
		// instanceof is false for null, so an unknown name and a repository of another class give
		// the same not-found error.
		if(!(dataRepository instanceof AuditLogDR))
		{
			throw new IllegalArgumentException("DataRepository '"+request.getString("repository_name")+"' not found!");
		}
		return (AuditLogDR)dataRepository;
	}
}
