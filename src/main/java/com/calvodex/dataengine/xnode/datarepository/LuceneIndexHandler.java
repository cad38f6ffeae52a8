package com.calvodex.dataengine.xnode.datarepository;

import java.nio.file.Paths;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;

public class LuceneIndexHandler
{
	/**
	 * Opens a writer on the index folder, creating it when missing; the first commit makes an
	 * empty index readable at once.
	 */
	public static IndexWriter getIndexWriter(final String indexPath, final Analyzer analyzer) throws Exception
	{
		final IndexWriterConfig config = new IndexWriterConfig(analyzer);
		// CREATE_OR_APPEND keeps an existing index and creates one in a missing or empty folder.
		config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
		// The caller must close the writer, which holds the folder's write lock until then.
		final IndexWriter indexWriter = new IndexWriter(FSDirectory.open(Paths.get(indexPath)), config);
		indexWriter.commit();
		return indexWriter;
	}
}
