package com.calvodex.dataengine.commons.utils;

/**
 * A service of the data engine: a component with a health state.
 */
public abstract class DEService extends BasicNonBlockingComponent
{
	/**
	 * Starts RED and is volatile so other threads see the latest state.
	 */
	private volatile HealthState health = HealthState.RED;
	
	protected void setHealth(HealthState health)
	{
		this.health = health;
	}
}
