/*
 * Runs a Netty TCP server that frames incoming bytes as JSON objects, decodes them to strings,
 * passes them through an authenticator handler, and runs each request on a fixed pool of handler
 * threads before writing the response's string form back to the channel. The lifecycle hooks
 * inherited from TransportServer drive the work: start builds the pool and bootstrap and binds to
 * the configured port, while stop and fail close the listening channel and shut down the event
 * loop groups and the pool. The pool and the bind future are shared state between startServer,
 * requestReceived and stopServer.
 */
package com.calvodex.dataengine.xnode.connector.global.transport.netty;

import com.calvodex.dataengine.commons.concurrent.CommonThreadFactory;
import com.calvodex.dataengine.xnode.bootstrap.Environment;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportRequest;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportResponse;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportServer;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportService;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.oio.OioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.oio.OioServerSocketChannel;
import io.netty.handler.codec.json.JsonObjectDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.io.PrintStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.io.IoBuilder;

/*
 *   A class representing TCP server based on Netty.
 */

public class NettyTcpServer extends TransportServer
{
	/*
	 *   Fields
	 */
	
	public static final String 			TCP_SERVER_WORKER_THREAD_NAME_PREFIX = "tcp_server_worker";
	/**
	 * Event loop size for both modes; the blocking mode adds one thread for the accepting channel.
	 */
	protected final int 				eventLoopThreadCount = 5;
	/**
	 * Size of the request handler pool, read from configuration and clamped in the constructor.
	 */
	protected       int 				requestHandlerThreadCount;
	/**
	 * Bounds for the clamp: a configured 2 becomes 5, a configured 50 becomes 30, and 12 stays 12.
	 */
	protected final int 				requestHandlerMinThreadCount = 5;
	protected final int 				requestHandlerMaxThreadCount = 30;
	
	/**
	 * Bind result kept by startServer; stopServer reaches the listening channel through it.
	 */
	private ChannelFuture channelFuture;
	/**
	 * Runs request processing off the event loop threads so slow handlers do not stall socket I/O.
	 */
	private ExecutorService executorService;
	/**
	 * Only one of the two groups is created, depending on blocking mode; stopServer shuts down
	 * whichever is non-null.
	 */
	private OioEventLoopGroup oioEventLoopGroup = null;
	private NioEventLoopGroup nioEventLoopGroup = null;
	
	private static final Logger LOGGER = LogManager.getLogger("NetTrace");

	/*
	 *   Constructors
	 */
	
	//  Init the transport service and clamp the request handler thread count to the allowed range
    public NettyTcpServer(TransportService transportService)
    {
		super(transportService);
		// The configured value is unboxed as an Integer, so any other type fails here with
		// ClassCastException.
		requestHandlerThreadCount = (int)Environment.XNODE_CONNECTOR_TCP_NETTY_WORKER_COUNT.value();
		if(requestHandlerThreadCount < requestHandlerMinThreadCount)
			requestHandlerThreadCount = requestHandlerMinThreadCount;
		if(requestHandlerThreadCount > requestHandlerMaxThreadCount)
			requestHandlerThreadCount = requestHandlerMaxThreadCount;
    }

	/*
	 *	Methods
	 */
	
	@Override
	protected boolean doStart() throws Exception
	{
		return startServer("NettyTCPServer");
	}
	
	@Override
	protected boolean doStop() throws Exception
	{
		return stopServer();
	}
	
	@Override
	protected boolean doClose() throws Exception
	{
		return true;
	}
	
	@Override
	protected boolean doFail() throws Exception
	{
		// A failure releases the same resources as a normal stop.
		return stopServer();
	}
	
	/*
	 *   Start the Netty TCP server
	 */
	private boolean startServer(String name) throws Exception
	{
		// Set only after the bind completes; any exception is rethrown instead of returning false.
		boolean serverStarted = false;
		ServerBootstrap serverBootstrap = null;
		
		try
		{
			LOGGER.info("Going to start TCP server...");
			// Created before binding so that the first accepted connection already has threads to
			// run its requests.
			executorService = Executors.newFixedThreadPool(requestHandlerThreadCount, new CommonThreadFactory("requestHandler"));
	        serverBootstrap = createServerBootstrap(name);
			// sync blocks until the bind finishes and rethrows a bind failure, such as a port in
			// use, which sends control to the catch block.
			channelFuture = serverBootstrap.bind((int)Environment.XNODE_CONNECTOR_PORT.value()).sync();
			LOGGER.info("TCP server started at port : "+Environment.XNODE_CONNECTOR_PORT.value());
			if (null != channelFuture)
				serverStarted = true;
		}
		catch(Exception exception)
		{
			// Releases the pool and event loop group so a failed start leaves no threads running;
			// the exception then goes to the caller.
			if(executorService != null)
				executorService.shutdown();
			if((serverBootstrap != null) && (serverBootstrap.config() != null) && (serverBootstrap.config().group() != null))
				serverBootstrap.config().group().shutdownGracefully();
			throw exception;
		}
		
		return serverStarted;
	}
	
	/*
	 *   Stop the Netty TCP server
	 */
	private boolean stopServer() throws Exception
	{
		LOGGER.info("Going to shutdown TCP server...");
		// Closes the listening socket and waits for the close to finish before shutting down the
		// event loop that served it.
		if (null != channelFuture && null != channelFuture.channel())
		{
			channelFuture.channel().disconnect();
			channelFuture.channel().close();
			channelFuture.channel().closeFuture().sync();
			channelFuture.channel().eventLoop().shutdownGracefully().sync();
		}
        // Remaining group threads are shut down gracefully without waiting for them to end.
        if(nioEventLoopGroup != null)
    		nioEventLoopGroup.shutdownGracefully();
        if(oioEventLoopGroup != null)
        	oioEventLoopGroup.shutdownGracefully();
        // Lets queued requests finish but accepts no new ones.
        if(executorService != null)
        	executorService.shutdown();
        LOGGER.info("TCP server shutdown");
        return true;
    }

	private ServerBootstrap createServerBootstrap(String name)
	{
        boolean blockingServer = (boolean)Environment.XNODE_CONNECTOR_TCP_BLOCKING_SERVER.value();
        ServerBootstrap b = new ServerBootstrap();
		// The blocking flag selects OIO classes, otherwise NIO.
		if (blockingServer)
        {
        	/*
        	 *   In case of blocking, only one event loop group (OioEventLoopGroup) is used.
        	 *   Each channel takes a thread of its own, so the accepting channel gets one more.
        	 */
        	oioEventLoopGroup = new OioEventLoopGroup(eventLoopThreadCount + 1);
        	b.group(oioEventLoopGroup);
            b.channel(OioServerSocketChannel.class);
        }
        else
        {
			/*
			 *   In case of non-blocking, a single NioEventLoopGroup both accepts incoming connections
			 *   and handles the traffic of the accepted connections.
			 */

        	/*
        	 *   Calling the no-args constructor, indirectly creates no. of threads = 2 * availableCores
			 *   By making it 5, we maintain event loop threads = 5
        	 */
			nioEventLoopGroup = new NioEventLoopGroup(eventLoopThreadCount);
            b.group(nioEventLoopGroup);
            b.channel(NioServerSocketChannel.class);
        }

	    b.childHandler(new ServerChannelInitializer(name));
        boolean reuseAddress = (boolean)Environment.XNODE_CONNECTOR_TCP_REUSE_ADDRESS.value();
        // Set with option, not childOption, so it applies to the listening socket only.
        b.option(ChannelOption.SO_REUSEADDR, reuseAddress);
        // Throws IllegalStateException if the group, channel type or child handler is missing.
        b.validate();
        return b;
	}
	
	@Override
	public void requestReceived(final Channel channel, final TransportRequest request) throws Exception
	{
		try
		{
			// Each request is handled on a pool thread; every path tries to send something back:
			// the handler result, an error response with code 1, or a log entry when no response
			// exists.
			executorService.submit(
				new Runnable()
				{
					public void run()
					{
						TransportResponse response = null;
						try
						{
		    				// A request lacking mandatory parameters is turned into an error
		    				// response by the catch below.
		    				if (!request.hasMandatoryParams())
		    				{
								throw new Exception("Mandatory request parameter not found in request!");
		    				}
		    				else
		    				{
								response = transportService().getTransportRequestHandler(request.actionType()).processRequest(request);
		    				}
						}
						catch(Throwable e)
						{
							try
							{
								// If building the error response also fails, response stays null
								// and the finally block logs the null case.
								response = TransportResponse.buildErrorResponse(request, 1, e.toString());
							}
							catch(Throwable ex)
							{
								ex.printStackTrace();
							}
							// Routes the stack trace into the logger through a stream built by
							// IoBuilder.
							e.printStackTrace(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(), true));
						}
						finally
						{
							try
							{
								// Null when processRequest returned null or the error response
								// could not be built.
								if(response != null)
								{
									sendResponse(channel, response);
								}
								else
								{
									// Something fishy
									LOGGER.error("EXCEPTION : TransportResponse set to null for request : "+request.getRequest());
								}
							}
							catch(Throwable e)
							{
								e.printStackTrace(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(), true));
							}
						}
					}
				});
		}
		catch(Throwable e)
		{
			// Reached when submission itself fails, such as RejectedExecutionException once the
			// pool is shut down; the error response is then sent from the calling thread.
			try
			{
				TransportResponse response = TransportResponse.buildErrorResponse(request, 1, e.toString());
				sendResponse(channel, response);
			}
			catch(Throwable ex)
			{
				ex.printStackTrace(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(), true));
			}
		}
	}
	
	@Override
	public void sendResponse(Channel channel, TransportResponse response) throws Exception
	{
	    // The string passes through the StringEncoder in the pipeline; no delimiter is appended,
	    // so the peer relies on JSON object boundaries.
	    channel.writeAndFlush(response.toString());
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception
	{
	    LOGGER.error("NettyTcpServer.exceptionCaught Error : ["+cause.getMessage()+"]");
		cause.printStackTrace();
		// Closing the context closes the connection that raised the exception.
		ctx.close();
	}

	/**
	 * Builds the pipeline of each accepted connection.
	 */
	protected class ServerChannelInitializer extends ChannelInitializer<Channel>
	{
		protected final	String				name;

		protected ServerChannelInitializer(String name)
		{
			this.name = name;
		}
		
		@Override
		protected void initChannel(Channel ch) throws Exception
		{
            // Inbound order matters: metrics, JSON framing, string decoding, then the
            // authenticator sees whole JSON strings; StringEncoder serves outbound writes.
            ch.pipeline().addLast("open_channels", new NettyChannelMetricsHandler());
            // The limit is in bytes: a configured 4 gives 4*1024*1024 = 4194304, and a larger JSON
            // object fails decoding.
            ch.pipeline().addLast(new JsonObjectDecoder(((int)Environment.XNODE_CONNECTOR_TCP_JSON_DECODE_SIZE_MB.value())*1024*1024));
			ch.pipeline().addLast(new StringDecoder());
			// The authenticator gets this server instance, giving it access to the server's
			// request and response methods.
			ch.pipeline().addLast("authenticator", new NettyTcpChannelAuthenticator(NettyTcpServer.this));
			ch.pipeline().addLast(new StringEncoder());
		}
		
		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception
		{
		    LOGGER.error("NettyTcpServer.ServerChannelInitializer Error : ["+cause.getMessage()+"]");
			// Delegates to the outer handler, which logs and closes the connection.
			NettyTcpServer.this.exceptionCaught(ctx, cause);
		}
	}
}
