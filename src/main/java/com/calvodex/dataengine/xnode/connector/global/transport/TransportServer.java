/*
 * Sets out the calls a concrete network server must handle: an incoming request, an outgoing
 * response, and a channel exception. It also holds the TransportService that owns it, so
 * implementations can reach back to it, for example to look up request handlers.
 */
package com.calvodex.dataengine.xnode.connector.global.transport;

import com.calvodex.dataengine.commons.utils.BasicNonBlockingComponent;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

public abstract class TransportServer extends BasicNonBlockingComponent {

    private TransportService transportService;

    protected TransportServer(TransportService transportService) {
        this.transportService = transportService;
    }

    public TransportService transportService() {
        return this.transportService;
    }

    /**
     * Channel handlers pass each decoded request here once the channel has been authenticated.
     */
    public abstract void requestReceived(Channel channel, TransportRequest request) throws Exception;
    public abstract void sendResponse(Channel channel, TransportResponse response) throws Exception;
    public abstract void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception;

}
