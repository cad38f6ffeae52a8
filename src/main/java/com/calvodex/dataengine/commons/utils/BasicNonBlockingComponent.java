package com.calvodex.dataengine.commons.utils;

/**
 * The lifecycle of a component: each public call runs its protected counterpart and reports
 * success as a boolean.
 */
public abstract class BasicNonBlockingComponent
{
	public boolean start() throws Exception
	{
		return doStart();
	}
	
	public boolean stop() throws Exception
	{
		return doStop();
	}
	
	public boolean close() throws Exception
	{
		return doClose();
	}
	
	public boolean fail() throws Exception
	{
		return doFail();
	}
	
	/**
	 * Subclasses return false for a step that did not succeed, and exceptions pass to the caller
	 * unchanged.
	 */
	protected abstract boolean doStart() throws Exception;
	protected abstract boolean doStop() throws Exception;
	protected abstract boolean doClose() throws Exception;
	protected abstract boolean doFail() throws Exception;
}
