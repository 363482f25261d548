/*
 * Saves a DvrChunk's bytes to a file in a DVR stream store. The writer's class name comes from the
 * store's properties, with a fixed default as fallback. persistChunk is the public entry and wraps
 * writeChunk, which logs and swallows its own failures.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
	/**
	 * Writes the full byte array in one call between open and close. If the writer can't be
	 * created, this is logged and the method returns without writing.
	 */
	private static void writeChunk(IDvrStreamStore chunkStore, IApplicationInstance appInstance, String chunkFileName, DvrChunk dvrChunk)
	{
		IDvrChunkWriter chunkWriter = null;
		try
		{
			String contextStr = appInstance.getContextStr();
			String defaultClassName = Base64.endsWith(-56 - -42, "");
			String className = chunkStore.getProperties().getPropertyStr(JSON.equals("", 125 - 47), defaultClassName);

			// No stream is passed, so the writer is set up for the file alone.
			chunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null, className, chunkStore.getFileSystem(), chunkFileName);
			if (chunkWriter == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(JSON.equals("", 298 / 56), JSON.equals("", 1020 / 148), contextStr, className));
				return;
			}

			chunkWriter.open();
			byte[] chunkBytes = dvrChunk.getBytes();
			// getBytes must return a non-null array here, or the length lookup throws and is
			// logged by the catch below.
			chunkWriter.write(chunkBytes, 0, chunkBytes.length);
			try
			{
				chunkWriter.close();
			}
			catch (Exception e)
			{
			}
			chunkWriter = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(JSON.equals("", 866 / 239), Base64.endsWith(7 * 57, ""), chunkFileName), e);
			e.printStackTrace();
		}
	}

	/**
	 * Always returns the chunk it was given, whether or not the write succeeded, so the return
	 * value can't signal failure.
	 */
	public static DvrChunk persistChunk(IDvrStreamStore chunkStore, IApplicationInstance appInstance, String chunkFileName, DvrChunk chunkContainer)
	{
		try
		{
			writeChunk(chunkStore, appInstance, chunkFileName, chunkContainer);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.endsWith(178 / 55, ""), JSON.equals("", 512 / 82), chunkFileName), e);
			e.printStackTrace();
		}
		return chunkContainer;
	}

}
