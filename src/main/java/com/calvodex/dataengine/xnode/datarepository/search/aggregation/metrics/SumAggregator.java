/*
 * Sums a numeric field's double values over the documents a search collects and reports the total
 * as one DoubleValueResult. getLeafCollector is called once per index segment and returns a
 * collector whose collect adds each document's value into the shared sum field, so the total grows
 * across all segments before buildAggregation reads it. When businessHourType is 1 or 2, a
 * document is added only if isValidTime accepts it against that segment's filterField values.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.metrics;

import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.Aggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.DoubleValueResult;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.LeafBucketCollector;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.search.LeafCollector;

public class SumAggregator extends Aggregator
{
	private ValuesSource.Numeric valuesSource;
	/**
	 * Running total shared by every leaf collector handed out; it is set to zero only in the
	 * constructor and otherwise only added to, so it covers all segments collected.
	 */
	private double sum;

	public SumAggregator(final ValuesSource.Numeric valuesSource, final SearchContext context, final Map<String, Object> metaData) throws IOException
	{
		super(context, metaData);

		this.valuesSource = valuesSource;
		sum = 0;
	}

	@Override
	public LeafCollector getLeafCollector(final LeafReaderContext ctx) throws IOException
	{
		// Values are fetched per segment because the doc ids later passed to collect are relative
		// to ctx.
		final FieldDocValues docValues = valuesSource.doubleValues(ctx);

		if (businessHourType != null && (businessHourType == 1 || businessHourType == 2)) {
			// Sorted-numeric values of filterField for this segment, passed with each doc id to
			// isValidTime.
			final SortedNumericDocValues filterDocValues = DocValues.getSortedNumeric(ctx.reader(), filterField);

			return new LeafBucketCollector(ctx) {
				@Override
				public void collect(int doc) throws IOException {
					if (isValidTime(filterDocValues, doc)) {
						final Double value = (Double) docValues.get(doc);
						// A document whose value is null adds nothing; e.g. values 2.5, null and
						// 4.0 give a sum of 6.5.
						if (value != null) {
							sum += value;
						}
					}
				}
			};
		}

		return new LeafBucketCollector(ctx) {
			@Override
			public void collect(int doc) throws IOException
			{
				// The value is cast to Double, so doubleValues must return Double objects or null
				// here.
				final Double value = (Double) docValues.get(doc);

				if (value != null) {
					sum += value;
				}
			}
		};
	}

	public boolean needsScores()
	{
		return false;
	}

	@Override
	public AggregationResult buildAggregation()
	{
		// With no values source the result is 0.0 rather than the running sum.
		if (valuesSource == null) {
			return new DoubleValueResult(id(), aggregationType(), 0.0);
		}

		return new DoubleValueResult(id(), aggregationType(), sum);
	}
}
