/*
 * Streams gzip-compressed, separator-delimited records through opencsv with quoting and escaping
 * turned off on both sides, so each field is read and written exactly as it lies between
 * separators. A read handle wraps the reader for one file. mergeGzipFiles opens one writer for the
 * destination and drains each source handle into it in turn.
 */
package com.calvodex.dataengine.commons.file;

import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVWriter;
import com.opencsv.ICSVParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads and writes gzipped files of separated records; fields are taken as they are, with no
 * quoting and no escaping.
 */
public class GzipUtil
{
	public GzipCsvReadHandle getGzipCsvReadHandle(String path, String charset, char separator) throws IOException
	{
		return new GzipCsvReadHandle(path, charset, separator);
	}
	
	public static CSVWriter getGzipCsvWriter(String path, char separator) throws IOException
	{
		// The gzip trailer is written only when this writer is closed, so a writer that is never
		// closed leaves an incomplete file.
		return new CSVWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(path)), StandardCharsets.UTF_8),
				separator, CSVWriter.NO_QUOTE_CHARACTER, CSVWriter.NO_ESCAPE_CHARACTER, "\n");
	}
	
	/**
	 * Writes the records of all the files, in order, into one gzip file and returns how many.
	 */
	public long mergeGzipFiles(File[] files, String destPath, char separator) throws Exception
	{
		long count = 0;
		// An empty files array still creates destPath as an empty gzip file and returns 0.
		try(CSVWriter writer = getGzipCsvWriter(destPath, separator))
		{
			for(File file : files)
			{
				// Each source handle is closed before the next file is opened, so only one input
				// file is open at a time.
				try(GzipCsvReadHandle handle = getGzipCsvReadHandle(file.getAbsolutePath(), "UTF-8", separator))
				{
					String record[];
					while((record = handle.readNext()) != null)
					{
						writer.writeNext(record, false);
						count++;
					}
				}
			}
		}
		return count;
	}
	
	public static class GzipCsvReadHandle implements AutoCloseable
	{
		private final CSVReader reader;
		
		/**
		 * Private, so handles come only from getGzipCsvReadHandle; an unknown charset name makes
		 * Charset.forName throw.
		 */
		private GzipCsvReadHandle(String path, String charset, char separator) throws IOException
		{
			reader = new CSVReaderBuilder(new InputStreamReader(new GZIPInputStream(new FileInputStream(path)), Charset.forName(charset)))
					.withCSVParser(new CSVParserBuilder().withSeparator(separator).withQuoteChar(ICSVParser.NULL_CHARACTER)
							.withEscapeChar(ICSVParser.NULL_CHARACTER).withIgnoreQuotations(true).build())
					.build();
		}
		
		/**
		 * The next record's fields, or null at the end.
		 */
		public String[] readNext() throws Exception
		{
			return reader.readNext();
		}
		
		@Override
		public void close() throws IOException
		{
			reader.close();
		}
	}
}
