package com.calvodex.dataengine.commons.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread it makes by the prefix and a running number, e.g. requestHandler-1.
 */
public class CommonThreadFactory implements ThreadFactory
{
	private final String prefix;
	private final AtomicInteger count = new AtomicInteger();
	
	public CommonThreadFactory(String prefix)
	{
		this.prefix = prefix;
	}
	
	@Override
	public Thread newThread(Runnable runnable)
	{
		// Numbers start at 1 and are unique per factory, since the atomic counter is incremented
		// before use.
		return new Thread(runnable, prefix + "-" + count.incrementAndGet());
	}
}
