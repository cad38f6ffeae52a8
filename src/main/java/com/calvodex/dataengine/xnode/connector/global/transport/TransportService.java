/*
 * Owns the TCP server and a table of request handlers that are chosen by action prefix. Its
 * lifecycle hooks start, stop, close or fail the server and set the service's health to match. The
 * handlers are registered in the constructor, so getTransportRequestHandler can be used as soon as
 * the object is built.
 */
package com.calvodex.dataengine.xnode.connector.global.transport;

import com.calvodex.dataengine.commons.utils.DEService;
import com.calvodex.dataengine.commons.utils.HealthState;
import com.calvodex.dataengine.xnode.connector.global.actionhandlers.AdminRequestHandler;
import com.calvodex.dataengine.xnode.connector.global.actionhandlers.DataRepositoryRequestHandler;
import com.calvodex.dataengine.xnode.connector.global.actionhandlers.TransportRequestHandler;
import com.calvodex.dataengine.xnode.connector.global.transport.netty.NettyTcpServer;

import java.util.HashMap;
import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TransportService extends DEService {

    /**
     * Created during field initialisation and passed this before the constructor body has run, so
     * the server must not use the service's handlers while it is being constructed.
     */
    private NettyTcpServer globalTcpServer = new NettyTcpServer(this);
    /**
     * Keys are action prefixes such as "admin:", not full action names.
     */
    private HashMap<String, TransportRequestHandler> requestHandlers = new HashMap<>();
    private final static Logger LOGGER = LogManager.getLogger("NetTrace");

    public TransportService() {
        initRequestHandlers();
    }

    public void initRequestHandlers() {
        registerRequestHandler("admin:", new AdminRequestHandler());
        registerRequestHandler("dr:", new DataRepositoryRequestHandler());
    }

    /**
     * Registering a prefix that is already in the table replaces the earlier handler.
     */
    public void registerRequestHandler(String actionKey, TransportRequestHandler handler) {
        requestHandlers.put(actionKey, handler);
    }

    /**
     * Returns the first key that actionId starts with: "dr:query" finds the "dr:" handler. HashMap
     * order is not defined, so if two prefixes overlap (say "dr:" and "dr:x") either one may be
     * picked. A null actionId throws NullPointerException, and an id with no match throws
     * NoSuchElementException.
     */
    public TransportRequestHandler getTransportRequestHandler(String actionId) {
        TransportRequestHandler requestHandler = null;
        for(String key : requestHandlers.keySet()) {
            if (actionId.startsWith(key)) {
                requestHandler = requestHandlers.get(key);
                break;
            }
        }
        if (requestHandler == null) {
            throw new NoSuchElementException("Request handler for actionid '" + actionId + "' not found!");
        }
        return requestHandler;
    }

    @Override
    protected boolean doStart() throws Exception {
        boolean status = false;
        try {
            status = globalTcpServer.start();
            // Health turns GREEN only on a successful start; a false result leaves the health as
            // it was.
            if (status) {
                super.setHealth(HealthState.GREEN);
            }
            return status;
        } catch (Throwable e) {
            // A start that throws marks the service RED and logs it, then rethrows so the
            // lifecycle caller sees the failure.
            super.setHealth(HealthState.RED);
            LOGGER.error("EXCEPTION : Unable to start TransportServer service : " + e.getMessage());
            throw e;
        }
    }

    @Override
    protected boolean doStop() throws Exception {
        boolean status = globalTcpServer.stop();
        // Health is set to RED whatever the server's stop result was.
        super.setHealth(HealthState.RED);
        LOGGER.info("STOPPING TransportService, isStopped : " + status);
        return status;
    }

    @Override
    protected boolean doClose () throws Exception {
        boolean status = globalTcpServer.close();
        super.setHealth(HealthState.RED);
        LOGGER.info("CLOSING TransportService, isClosed : " + status);
        return status;
    }

    @Override
    protected boolean doFail() throws Exception {
        boolean status = globalTcpServer.fail();
        super.setHealth(HealthState.RED);
        return status;
    }
}
