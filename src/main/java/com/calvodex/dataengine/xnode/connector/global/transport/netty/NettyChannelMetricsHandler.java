/*
 * Netty inbound handler that tracks the live channels in a concurrent set, plus two counters:
 * channels open now, and channels opened since creation. Activation adds a channel and
 * deactivation removes it, and the counters change only when the set actually changes. close()
 * shuts every tracked channel at once and then empties the set.
 */
package com.calvodex.dataengine.xnode.connector.global.transport.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NettyChannelMetricsHandler extends ChannelInboundHandlerAdapter {

    /**
     * The set is backed by a ConcurrentHashMap because channel events can arrive on several
     * event-loop threads at once.
     */
    final Set<Channel> openChannels = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final AtomicLong openChannelsMetric = new AtomicLong();
    /**
     * Only ever incremented, so it counts every distinct channel activation over the handler's
     * life.
     */
    private final AtomicLong totalChannelsMetric = new AtomicLong();
    private final static Logger LOGGER = LogManager.getLogger("NetTrace");

    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        LOGGER.info("Network channel OPENED : { " + ctx.channel() + " }");
        // add() returns false for a channel that is already tracked, which keeps a repeated
        // activation event from being counted twice.
        final boolean added = openChannels.add(ctx.channel());
        if (added) {
            this.openChannelsMetric.incrementAndGet();
            this.totalChannelsMetric.incrementAndGet();
        }
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Decrements only if the channel was tracked, so the open count never drops for a channel
        // that was never counted.
        final boolean removed = openChannels.remove(ctx.channel());
        if (removed) {
            this.openChannelsMetric.decrementAndGet();
        }
        LOGGER.info("Network channel CLOSED : { " + ctx.channel() + " }");
        super.channelInactive(ctx);
    }

    public long numberOfOpenChannels() {
        return this.openChannelsMetric.longValue();
    }

    public long totalChannels() {
        return this.totalChannelsMetric.longValue();
    }

    /**
     * A close failure is logged, not rethrown, and the set is cleared in either case.
     */
    public void close() {
        try {
            closeChannels(openChannels);
        }
        catch (IOException e) {
            LOGGER.info("EXCEPTION while closing channels " + e);
        }
        openChannels.clear();
    }

    /**
     * Starts every close before waiting on any of them, so channels shut down in parallel rather
     * than one after another. Null and already-closed channels are skipped. If any close call
     * throws, that error is attached as suppressed to a single IOException, which is thrown only
     * after all pending closes have finished.
     */
    public static void closeChannels(Collection<Channel> channels) throws IOException {
        IOException closingExceptions = null;
        final List<ChannelFuture> futures = new ArrayList<>();
        for (final Channel channel : channels) {
            try {
                if (channel != null && channel.isOpen()) {
                    futures.add(channel.close());
                }
            } catch (Exception e) {
                if (closingExceptions == null) {
                    closingExceptions = new IOException("failed to close channels");
                }
                closingExceptions.addSuppressed(e);
            }
        }
        for (final ChannelFuture future : futures) {
            future.awaitUninterruptibly();
        }
        if (closingExceptions != null) {
            throw closingExceptions;
        }
    }

}
