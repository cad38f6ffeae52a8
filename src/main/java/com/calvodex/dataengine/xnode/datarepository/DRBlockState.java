package com.calvodex.dataengine.xnode.datarepository;

import org.apache.lucene.index.IndexWriter;

/**
 * A named state of a DRBlock. beforeExit refuses the moves the state does not allow; the members
 * that only some states need do nothing here.
 */
public abstract class DRBlockState
{
	private final String name;
	
	protected DRBlockState(final String name)
	{
		this.name = name;
	}
	
	/**
	 * Blocks compare states by this name, so each state needs a distinct one.
	 */
	@Override
	public String toString()
	{
		return name;
	}
	
	protected void init(final DRBlockState oldState) throws Exception
	{
	}
	
	protected abstract void beforeExit(final DRBlockState newState) throws Exception;
	
	protected abstract void afterExit(final DRBlockState newState) throws Exception;
	
	protected abstract String blockPath();
	
	/**
	 * Null unless overridden, so callers of the base version get no writer.
	 */
	protected IndexWriter indexWriter() throws Exception
	{
		return null;
	}
	
	protected void commitIndexWriter() throws Exception
	{
	}
	
	protected void closeIndexWriter() throws Exception
	{
	}
	
	protected int docCount()
	{
		return 0;
	}
	
	protected void mergeIndex() throws Exception
	{
	}
}
