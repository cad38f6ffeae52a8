/*
 * First handler on a new connection: each message it reads must be a JSON string carrying
 * credentials. A request from a non-local address is refused when remote requests are turned off.
 * Matching credentials replace this handler with NettyTcpChannelMsgHandler, and every reply goes
 * back through the server's sendResponse.
 */
package com.calvodex.dataengine.xnode.connector.global.transport.netty;

import com.calvodex.dataengine.xnode.bootstrap.Environment;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportRequest;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportResponse;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

import org.json.JSONObject;

public class NettyTcpChannelAuthenticator extends ChannelDuplexHandler {

    private NettyTcpServer nettyServer;

    public NettyTcpChannelAuthenticator (NettyTcpServer nettyServer) {
        this.nettyServer = nettyServer;
    }

    @Override
    public void channelRead (ChannelHandlerContext ctx, Object msg) throws Exception {

        Channel channel = ctx.channel();
        // The message is expected to be a String already decoded by an earlier pipeline stage;
        // malformed JSON throws here and reaches exceptionCaught.
        JSONObject jMsg = new JSONObject((String) msg);

        final String username = jMsg.optString("username", null);
        final String password = jMsg.optString("password", null);
        // The same message is wrapped as a request so that the reply carries its request_id.
        final TransportRequest request = new TransportRequest(jMsg);

        // The cast assumes an IP socket channel, which is what the TCP server provides.
        InetSocketAddress remoteAddress = (InetSocketAddress) channel.remoteAddress();
        boolean isLocalAddress = isLocalAddress(remoteAddress.getAddress());
        boolean allowRemoteRequest = (boolean) Environment.XNODE_CONNECTOR_ACCEPT_REMOTE_REQUEST.value();

        // The address check runs before the credentials, so a remote client gets the "disabled"
        // error even with the right username and password.
        if (! isLocalAddress && allowRemoteRequest == false) {
            TransportResponse response = TransportResponse.buildErrorResponse(request, 1, "Remote request-processing disabled!!");
            nettyServer.sendResponse(ctx.channel(), response);
        }
        else if (username != null && password != null &&
                username.equals(Environment.XNODE_CONNECTOR_USERNAME.value()) &&
                password.equals(Environment.XNODE_CONNECTOR_PASSWORD.value())) {

            // The handler swap happens before the reply is sent; the next message from this
            // channel goes to the message handler, while this credential message is not passed on.
            ctx.pipeline().remove(this);
            ctx.pipeline().addLast("request_processor", new NettyTcpChannelMsgHandler (nettyServer));

            TransportResponse response = TransportResponse.buildResponse(request, new JSONObject().put("status", "authentication_success"));
            nettyServer.sendResponse(ctx.channel(), response);
        }
        else {
            // The channel stays open and this handler stays in place, so the client's next message
            // is taken as another login attempt.
            TransportResponse response = TransportResponse.buildErrorResponse(request, 1, "Authentication failed!");
            nettyServer.sendResponse(ctx.channel(), response);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        nettyServer.exceptionCaught(ctx, cause);
    }

    /**
     * Counts as local the wildcard address, loopback, or any address bound to a network interface
     * on this host, such as a client connecting through one of the machine's own LAN addresses. A
     * SocketException during the interface lookup makes the address count as remote.
     */
    private boolean isLocalAddress(InetAddress addr) {
        if (addr.isAnyLocalAddress() || addr.isLoopbackAddress())
            return true;
        // Check if the address is defined on any interface
        try {
            return NetworkInterface.getByInetAddress(addr) != null;
        } catch (SocketException e) {
            return false;
        }
    }
}
