/*
 * Holds a block's identity and meta values, and hands all state-dependent work to its current
 * state object. blockPath and index work go through currentBlockStateAction, while changeStateTo
 * asks the facade to switch and then writes the state file. The mutable meta fields are volatile,
 * so a value set by one thread, such as the refresh timer, is seen by the others. getLucDocument
 * and getEncoding are helpers for subclasses that read raw records into the index.
 */
package com.calvodex.dataengine.xnode.datarepository;

import com.calvodex.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.dataengine.xnode.database.DBManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.SortedNumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.util.NumericUtils;

/**
 * A block of a data repository: its own Lucene index, raw data and meta row, in the state that
 * its facade holds.
 */
public abstract class DRBlock
{
	public interface State
	{
	}
	
	private final DataRepository dataRepository;
	private final String blockName;
	private final int version;
	/**
	 * AuditLogDR takes the largest of these to number the next HOT block.
	 */
	private final int metaIndex;
	private volatile String status;
	private volatile Long creationTime;
	private volatile long rangeFrom;
	private volatile long rangeTo;
	private volatile int docCount;
	private volatile long size;
	private volatile long rawSize;
	private volatile boolean merged;
	private volatile String rawDataFilePath;
	private volatile String zipPassword;
	
	protected DRBlock(final DataRepository dataRepository, final String blockName, final int version, final String status,
			final Long creationTime, final int metaIndex, final boolean isNew)
	{
		this.dataRepository = dataRepository;
		this.blockName = blockName;
		this.version = version;
		this.status = status;
		this.creationTime = creationTime;
		this.metaIndex = metaIndex;
	}
	
	protected abstract DRBlockState blockState(final DRBlock.State state);
	
	public abstract DRBlockState currentBlockStateAction();
	
	public abstract DRBlockState currentBlockStateFacade();
	
	public abstract void updateStateFile() throws Exception;
	
	public abstract boolean isOlderThan(int noDays) throws Exception;
	
	public void changeStateTo(final DRBlock.State state) throws Exception
	{
		((DRBlockStateFacade) currentBlockStateFacade()).changeTo(blockState(state));
		// The state file is written only after the facade has switched; if changeTo throws, the
		// file keeps the old state.
		updateStateFile();
	}
	
	public String blockPath()
	{
		return currentBlockStateAction().blockPath();
	}
	
	public void updateToMetaFile(final boolean main) throws Exception
	{
		// Each call opens and closes its own store connection; main chooses which meta table is
		// written.
		try (final Connection connection = DBManager.getStoreConnection())
		{
			dataRepository.persistenceHandler().updateToMetaFile(connection, this, main);
		}
	}
	
	/**
	 * Each field is stored; long and double fields are also indexed as points and kept as sorted
	 * numeric doc values, string fields are indexed as they are.
	 */
	protected Document getLucDocument(final String[] line, final ArrayList<DRIndexField> fields)
	{
		final Document doc = new Document();
		// Columns are paired with fields by position, so extra values in line are ignored, and a
		// line shorter than the field list throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.size(); i++)
		{
			final String name = fields.get(i).getName();
			doc.add(new StoredField(name, line[i]));
			switch (fields.get(i).getType())
			{
				case "long":
					// For example, "42" gives point 42 and doc value 42; non-numeric text throws
					// NumberFormatException, and no document is returned.
					final long longValue = Long.parseLong(line[i]);
					doc.add(new LongPoint(name, longValue));
					doc.add(new SortedNumericDocValuesField(name, longValue));
					break;
				case "double":
					final double doubleValue = Double.parseDouble(line[i]);
					doc.add(new DoublePoint(name, doubleValue));
					// Doc values hold longs, so the double is mapped to a long with the same
					// ordering, e.g. -1.5 still sorts below 2.0.
					doc.add(new SortedNumericDocValuesField(name, NumericUtils.doubleToSortableLong(doubleValue)));
					break;
				default:
					// Any other type, such as string, is indexed as one untokenized term that
					// matches only as a whole; its value is stored once, by the StoredField above.
					doc.add(new StringField(name, line[i], Field.Store.NO));
			}
		}
		return doc;
	}
	
	/**
	 * UTF-16LE where the file starts with that byte-order mark, else UTF-8.
	 */
	protected Charset getEncoding(final String path) throws Exception
	{
		try (final InputStream in = new FileInputStream(path))
		{
			// The second byte is read only when the first is 0xFF, so an empty or one-byte file
			// gives UTF-8.
			return (in.read() == 0xFF && in.read() == 0xFE) ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_8;
		}
	}
	
	public DataRepository dataRepository()
	{
		return dataRepository;
	}
	
	public String blockName()
	{
		return blockName;
	}
	
	public int version()
	{
		return version;
	}
	
	public int metaIndex()
	{
		return metaIndex;
	}
	
	public String status()
	{
		return status;
	}
	
	public void status(final String status)
	{
		this.status = status;
	}
	
	public Long creationTime()
	{
		return creationTime;
	}
	
	public void creationTime(final long creationTime)
	{
		this.creationTime = creationTime;
	}
	
	public long rangeFrom()
	{
		return rangeFrom;
	}
	
	public void rangeFrom(final long rangeFrom)
	{
		this.rangeFrom = rangeFrom;
	}
	
	public long rangeTo()
	{
		return rangeTo;
	}
	
	public void rangeTo(final long rangeTo)
	{
		this.rangeTo = rangeTo;
	}
	
	public int docCount()
	{
		return docCount;
	}
	
	public void docCount(final int docCount)
	{
		this.docCount = docCount;
	}
	
	public long size()
	{
		return size;
	}
	
	public void size(final long size)
	{
		this.size = size;
	}
	
	public long rawSize()
	{
		return rawSize;
	}
	
	public void rawSize(final long rawSize)
	{
		this.rawSize = rawSize;
	}
	
	public boolean isMerged()
	{
		return merged;
	}
	
	public void isMerged(final boolean merged)
	{
		this.merged = merged;
	}
	
	public String rawDataFilePath()
	{
		return rawDataFilePath;
	}
	
	public void rawDataFilePath(final String rawDataFilePath)
	{
		this.rawDataFilePath = rawDataFilePath;
	}
	
	public String zipPassword()
	{
		return zipPassword;
	}
	
	public void zipPassword(final String zipPassword)
	{
		this.zipPassword = zipPassword;
	}
}
