package com.calvodex.dataengine.xnode.datarepository;

/**
 * Holds a block's current state and switches it. The first state's init runs when
 * the facade is made.
 */
public class DRBlockStateFacade extends DRBlockState
{
	/**
	 * Volatile so that state() and the forwarding methods see a switch made under changeTo's lock
	 * without taking it.
	 */
	private volatile DRBlockState state;
	
	public DRBlockStateFacade(final DRBlockState initialState) throws Exception
	{
		super("FACADE");
		this.state = initialState;
		// The first state gets null because it has no previous state.
		initialState.init(null);
	}
	
	public DRBlockState state()
	{
		return state;
	}
	
	/**
	 * The old state's beforeExit, the switch, the new state's init, then the old state's
	 * afterExit, so that what it writes carries the new state.
	 */
	protected synchronized void changeTo(final DRBlockState newState) throws Exception
	{
		final DRBlockState oldState = state;
		// If beforeExit throws, the old state stays current. If init throws, state already holds
		// the new one and afterExit never runs.
		oldState.beforeExit(newState);
		state = newState;
		newState.init(oldState);
		oldState.afterExit(newState);
	}
	
	@Override
	public String toString()
	{
		return state.toString();
	}
	
	@Override
	protected void beforeExit(final DRBlockState newState) throws Exception
	{
		state.beforeExit(newState);
	}
	
	@Override
	protected void afterExit(final DRBlockState newState) throws Exception
	{
		state.afterExit(newState);
	}
	
	@Override
	protected String blockPath()
	{
		return state.blockPath();
	}
}
