package com.calvodex.dataengine.xnode.connector.global.actionhandlers;

import com.calvodex.dataengine.xnode.connector.global.transport.TransportRequest;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportResponse;

/**
 * Answers the requests whose action starts with the key it is registered under; an action it does
 * not know is an exception.
 */
public interface TransportRequestHandler
{
	/**
	 * Throws rather than returning an error response, and the shown handlers throw
	 * UnsupportedOperationException for unknown actions.
	 */
	public TransportResponse processRequest(TransportRequest request) throws Exception;
}
