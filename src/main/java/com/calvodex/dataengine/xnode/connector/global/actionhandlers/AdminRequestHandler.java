/*
 * Answers the single admin action "admin:port-show" with the configured connector port as {"port":
 * value}; every other action type throws UnsupportedOperationException.
 */
package com.calvodex.dataengine.xnode.connector.global.actionhandlers;

import com.calvodex.dataengine.xnode.bootstrap.Environment;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportRequest;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportResponse;

import org.json.JSONObject;

public class AdminRequestHandler implements TransportRequestHandler
{
	@Override
	public TransportResponse processRequest(TransportRequest request) throws Exception
	{
		switch(request.actionType())
		{
			case "admin:port-show":
				// The port is the Integer parsed by Environment.initialize.
				return TransportResponse.buildResponse(request, new JSONObject().put("port", Environment.XNODE_CONNECTOR_PORT.value()));
			default:
				throw new UnsupportedOperationException("Action '"+request.actionType()+"' not supported!");
		}
	}
}
