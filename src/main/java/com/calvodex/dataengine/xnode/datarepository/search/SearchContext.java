package com.calvodex.dataengine.xnode.datarepository.search;

/**
 * What one aggregate request searches with: the business hour type (1 inside, 2 outside, else
 * all) and the field that holds each document's time.
 */
public class SearchContext
{
	/**
	 * Boxed and may be null. Aggregator.isValidTime unboxes it, so a null there throws.
	 */
	private final Integer businessHourType;
	/**
	 * isValidTime reads this field's values as epoch seconds.
	 */
	private final String filterField;
	
	public SearchContext(final Integer businessHourType, final String filterField)
	{
		this.businessHourType = businessHourType;
		this.filterField = filterField;
	}
	
	public Integer businessHourType()
	{
		return businessHourType;
	}
	
	public String filterField()
	{
		return filterField;
	}
}
