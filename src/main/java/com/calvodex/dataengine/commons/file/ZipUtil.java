package com.calvodex.dataengine.commons.file;

import java.io.File;

import net.lingala.zip4j.ZipFile;

public class ZipUtil
{
	/**
	 * Extracts the zip, password-protected or not, into destDir; the two options are not used and
	 * are null.
	 */
	public static void unZip(File zipFile, File destDir, Object option1, Object option2, String password) throws Exception
	{
		// A null or empty password opens the zip as unencrypted, and any other is handed to zip4j
		// as characters.
		char[] zipPassword = (password == null || password.isEmpty()) ? null : password.toCharArray();
		try(ZipFile zip = new ZipFile(zipFile, zipPassword))
		{
			zip.extractAll(destDir.getAbsolutePath());
		}
	}
}
