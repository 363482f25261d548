package com.lanteza.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers
 */
public class FileUtils
{
	public static void closeQuietly(Closeable closeable)
	{
		try
		{
			if (closeable != null)
				closeable.close();
		}
		catch (IOException e)
		{
		}
	}

	public static void copyFile2(File source, File destination) throws IOException
	{
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Deletes the directory with all it holds
	 */
	public static boolean deleteDirectory(File directory)
	{
		File[] files = directory.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isDirectory())
					deleteDirectory(file);
				else
					file.delete();
			}
		}
		return directory.delete();
	}

	/**
	 * Calls fileProcess for every file below the directory
	 */
	public static void traverseDirectory(File directory, IFileProcess fileProcess)
	{
		File[] files = directory.listFiles();
		if (files == null)
			return;
		for (File file : files)
		{
			if (file.isDirectory())
				traverseDirectory(file, fileProcess);
			else
				fileProcess.onFile(file);
		}
	}

	/**
	 * Replaces the characters that a file name may not hold by '_'
	 */
	public static String toValidFilename(String name)
	{
		return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_");
	}

	/**
	 * Renames an existing file to the first free name of the form name_N.ext, so that its name is free again
	 */
	public static void versionFile(File file)
	{
		if (!file.exists())
			return;
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = dot < 0 ? name : name.substring(0, dot);
		String extension = dot < 0 ? "" : name.substring(dot);
		File versioned = null;
		for (int version = 0; versioned == null || versioned.exists(); version++)
			versioned = new File(file.getParentFile(), base + "_" + version + extension);
		file.renameTo(versioned);
	}
}
