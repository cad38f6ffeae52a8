package com.calvodex.dataengine.xnode.datarepository.search.aggregation;

import com.calvodex.dataengine.xnode.bootstrap.Environment;
import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;

import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.search.Collector;

/**
 * A Lucene collector that builds one aggregation, named by the "id" and "type" of its meta data.
 */
public abstract class Aggregator implements Collector
{
	protected final Integer businessHourType;
	protected final String filterField;
	/**
	 * The "id" and "type" values must be Strings or the casts throw. A missing key gives null.
	 */
	private final Map<String, Object> metaData;
	
	protected Aggregator(final SearchContext context, final Map<String, Object> metaData) throws IOException
	{
		this.businessHourType = context.businessHourType();
		this.filterField = context.filterField();
		this.metaData = metaData;
	}
	
	public String id()
	{
		return (String) metaData.get("id");
	}
	
	public String aggregationType()
	{
		return (String) metaData.get("type");
	}
	
	/**
	 * Whether the document's time (epoch seconds) falls inside business hours, Monday to Friday in
	 * this machine's time zone, for type 1, or outside them for type 2; a document without a time
	 * is neither.
	 */
	protected boolean isValidTime(final SortedNumericDocValues timeDocValues, final int doc) throws IOException
	{
		if (!timeDocValues.advanceExact(doc))
		{
			return false;
		}
		// Only the first, smallest value is used. Doc ids must rise within a segment, since
		// advanceExact cannot go back.
		final ZonedDateTime time = Instant.ofEpochSecond(timeDocValues.nextValue()).atZone(ZoneId.systemDefault());
		final boolean inside = time.getDayOfWeek() != DayOfWeek.SATURDAY && time.getDayOfWeek() != DayOfWeek.SUNDAY
				&& time.getHour() >= (int) Environment.XNODE_BUSINESS_HOUR_START.value()
				&& time.getHour() < (int) Environment.XNODE_BUSINESS_HOUR_END.value();
		// Any type other than 1 selects outside hours here.
		return (businessHourType == 1) == inside;
	}
	
	public abstract AggregationResult buildAggregation();
}
