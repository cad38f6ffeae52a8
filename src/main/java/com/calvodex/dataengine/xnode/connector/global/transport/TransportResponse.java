/*
 * Builds the reply that goes back for one request, tagged with that request's id. Subclasses
 * supply the response body through castToJSON(), and toJSON() wraps it in a fixed envelope. The
 * two static factories cover the usual cases: a caller-built success body, or an error body made
 * from a code and a message.
 */
package com.calvodex.dataengine.xnode.connector.global.transport;

import java.io.PrintStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.io.IoBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TransportResponse {

    private final long requestId;
    private final String actionType;

    /**
     * Shares the "NetTrace" logger name with the rest of the transport package, so serialization
     * failures show up beside the network trace.
     */
    private final static Logger LOGGER = LogManager.getLogger("NetTrace");

    protected TransportResponse(long requestId, String actionType) {
        this.requestId = requestId;
        this.actionType = actionType;
    }

    /**
     * Supplies only the inner body; the envelope around it is added by toJSON().
     */
    public abstract JSONObject castToJSON() throws JSONException;

    public long requestId() {
        return this.requestId;
    }

    public String actionType() {
        return this.actionType;
    }

    /**
     * Final so that every response keeps the same shape: request id 7 with body {"status":"ok"}
     * becomes {"request_id":7,"response":{"status":"ok"}}. The action type is kept on the object
     * but is not written into the JSON.
     */
    public final JSONObject toJSON() throws JSONException {
        JSONObject jResponse = new JSONObject();
        jResponse.put("request_id", requestId);
        jResponse.put("response", castToJSON());
        return jResponse;
    }

    @Override
    public String toString() {
        // Returns null instead of throwing when serialization fails; the stack trace goes to the
        // NetTrace logger.
        String str = null;
        try {
            str = toJSON().toString();
        } catch (JSONException e) {
            e.printStackTrace(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(), true));
        }
        return str;
    }

    public static TransportResponse buildResponse(TransportRequest request, JSONObject jResponse) throws Exception {
        // The anonymous subclass holds on to jResponse itself, so changes made to that object
        // after this call appear in every later toJSON().
        return new TransportResponse (request.requestId(), request.actionType()) {
            @Override
            public JSONObject castToJSON() throws JSONException {
                return jResponse;
            }
        };
    }

    public static TransportResponse buildErrorResponse(TransportRequest request, int errorCode, String errorMsg) throws Exception {
        return new TransportResponse (request.requestId(), request.actionType()) {
            @Override
            public JSONObject castToJSON() throws JSONException {
                // A new object is built on each call, so repeated serialization always sees the
                // current errorCode and errorMsg.
                JSONObject jErrResponse = new JSONObject();
                jErrResponse.put("error_code", errorCode);
                jErrResponse.put("error_msg", errorMsg);
                return jErrResponse;
            }
        };
    }

}
