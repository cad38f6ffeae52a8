package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorer;

/**
 * Collects the documents of one segment; scores are not used.
 */
public abstract class LeafBucketCollector implements LeafCollector
{
	protected final LeafReaderContext ctx;
	
	public LeafBucketCollector(final LeafReaderContext ctx)
	{
		this.ctx = ctx;
	}
	
	/**
	 * Subclasses still have to implement collect(int).
	 */
	@Override
	public void setScorer(final Scorer scorer)
	{
	}
}
