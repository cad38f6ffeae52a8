/*
 * Supplies per-segment field values to aggregators. Numeric reads a long or double field back as
 * doubles through a FieldDocValues callback that gives null for documents without a value.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation;

import com.calvodex.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.util.NumericUtils;

public abstract class ValuesSource
{
	/**
	 * The values of a long or double field, read from its sorted numeric doc values.
	 */
	public static class Numeric extends ValuesSource
	{
		private final DRIndexField field;
		
		public Numeric(final DRIndexField field)
		{
			this.field = field;
		}
		
		public FieldDocValues doubleValues(final LeafReaderContext ctx) throws IOException
		{
			// When the segment has no doc values for the field, Lucene gives an empty instance, so
			// every lookup returns null.
			final SortedNumericDocValues docValues = DocValues.getSortedNumeric(ctx.reader(), field.getName());
			final boolean isDouble = field.getType().equals("double");
			return doc -> {
				// advanceExact only moves forward, so a caller must ask for the documents of one
				// segment in increasing order.
				if (!docValues.advanceExact(doc))
				{
					return null;
				}
				// Only the smallest of a document's values is read.
				final long value = docValues.nextValue();
				// Doubles are stored as sortable longs and are decoded back; for a long field, 42
				// becomes 42.0.
				return isDouble ? NumericUtils.sortableLongToDouble(value) : (double) value;
			};
		}
	}
}
