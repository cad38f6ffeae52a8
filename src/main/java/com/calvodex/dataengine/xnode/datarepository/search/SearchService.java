/*
 * Each public method opens the block's index folder and a DirectoryReader through readIndex, runs
 * one read, and closes both before returning, so every call sees the index as last committed.
 * Searches take a caller's Collector. The other methods return counts or a min/max pair, or write
 * the stored documents to a gzipped raw file.
 */
package com.calvodex.dataengine.xnode.datarepository.search;

import com.calvodex.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.dataengine.commons.file.GzipUtil;
import com.calvodex.dataengine.xnode.datarepository.DRBlock;

import com.opencsv.CSVWriter;

import java.nio.file.Paths;
import java.util.ArrayList;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.PointValues;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.json.JSONObject;

/**
 * Reads a block's committed index under <block path>luc-index.
 */
public class SearchService
{
	private interface IndexReading<T>
	{
		T read(DirectoryReader reader) throws Exception;
	}
	
	/**
	 * The folder is blockPath plus "luc-index" with no separator added, so blockPath must end with
	 * one; "/data/c1/main/b1/" gives "/data/c1/main/b1/luc-index". The reader closes before the
	 * directory, so nothing returned may keep using the reader.
	 */
	private static <T> T readIndex(final DRBlock block, final IndexReading<T> reading) throws Exception
	{
		try (final Directory directory = FSDirectory.open(Paths.get(block.blockPath() + "luc-index"));
				final DirectoryReader reader = DirectoryReader.open(directory))
		{
			return reading.read(reader);
		}
	}
	
	public static int getSegmentCount(final DRBlock block) throws Exception
	{
		// Each leaf is one segment.
		return readIndex(block, reader -> reader.leaves().size());
	}
	
	public static long getDocCount(final DRBlock block) throws Exception
	{
		// numDocs leaves out deleted documents.
		return readIndex(block, reader -> (long) reader.numDocs());
	}
	
	/**
	 * {"min": …, "max": …} of a long field, each -1 where the field has no value.
	 */
	public static JSONObject getMinMaxLongField(final String field, final DRBlock block) throws Exception
	{
		return readIndex(block, reader -> {
			// Either value is null when no document has points for the field, and that becomes -1.
			final byte[] min = PointValues.getMinPackedValue(reader, field);
			final byte[] max = PointValues.getMaxPackedValue(reader, field);
			// decodeDimension reads the long at offset 0, the first dimension; points 1577872800
			// and 1577876400 give min 1577872800 and max 1577876400.
			return new JSONObject().put("min", (min == null) ? -1L : LongPoint.decodeDimension(min, 0))
					.put("max", (max == null) ? -1L : LongPoint.decodeDimension(max, 0));
		});
	}
	
	public static void search(final DRBlock block, final Collector collector) throws Exception
	{
		readIndex(block, reader -> {
			// The query matches every live document, so the collector alone decides what counts.
			new IndexSearcher(reader).search(new MatchAllDocsQuery(), collector);
			return null;
		});
	}
	
	/**
	 * Writes the stored fields of every document as one tab-separated line in schema order,
	 * gzipped.
	 */
	public static void writeIndexToRawFile(final DRBlock block, final String gzPath) throws Exception
	{
		// The field list is read once, before the index opens, and fixes the column order of each
		// line.
		final ArrayList<DRIndexField> fields = block.dataRepository().getIndexFields();
		readIndex(block, reader -> {
			// null means the index has no deletions, so every doc below maxDoc is live.
			final Bits liveDocs = MultiFields.getLiveDocs(reader);
			// The writer closes inside the read, so the file is complete before the reader closes.
			try (final CSVWriter writer = GzipUtil.getGzipCsvWriter(gzPath, '\t'))
			{
				for (int doc = 0; doc < reader.maxDoc(); doc++)
				{
					if (liveDocs != null && !liveDocs.get(doc))
					{
						continue;
					}
					final Document document = reader.document(doc);
					final String[] line = new String[fields.size()];
					for (int i = 0; i < line.length; i++)
					{
						// A field not stored in the document gives null here.
						line[i] = document.get(fields.get(i).getName());
					}
					writer.writeNext(line, false);
				}
			}
			return null;
		});
	}
}
