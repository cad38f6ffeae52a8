package com.calvodex.dataengine.xnode.datarepository.search.aggregation.fielddata;

import java.io.IOException;

/**
 * A field's value for a document of one segment, or null where the document has none.
 */
public interface FieldDocValues
{
	/**
	 * doc is the id within one segment, not within the whole index.
	 */
	public Object get(int doc) throws IOException;
}
