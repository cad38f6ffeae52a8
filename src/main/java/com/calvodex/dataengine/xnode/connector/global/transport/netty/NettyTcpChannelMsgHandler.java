/*
 * Pipeline handler for authenticated channels: it parses each incoming string as JSON, wraps it as
 * a TransportRequest, and passes it to the server together with the channel, so the reply can go
 * back on that channel. Errors in this pipeline stage are passed on to the server as well.
 */
package com.calvodex.dataengine.xnode.connector.global.transport.netty;

import com.calvodex.dataengine.xnode.connector.global.transport.TransportRequest;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import org.json.JSONObject;

public class NettyTcpChannelMsgHandler extends ChannelDuplexHandler {

    private NettyTcpServer nettyServer;

    public NettyTcpChannelMsgHandler(NettyTcpServer nettyServer) {
        this.nettyServer = nettyServer;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception{
        // A message that is not valid JSON throws here, and Netty routes that exception to
        // exceptionCaught below.
        JSONObject jMsg = new JSONObject((String) msg);
        TransportRequest request = new TransportRequest(jMsg);
        nettyServer.requestReceived(ctx.channel(), request);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        nettyServer.exceptionCaught(ctx,cause);
    }
}
