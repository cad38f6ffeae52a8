/*
 * Two health levels; a DEService starts at RED until it sets another.
 */
package com.calvodex.dataengine.commons.utils;

public enum HealthState
{
	GREEN,
	RED
}
