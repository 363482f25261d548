/*
 * Names files without templates or segment numbers: it passes the recorder's base file to
 * FileUtils.versionFile and returns that base file's absolute path, or null if any step throws.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

public class LiveStreamRecordSimpleFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	private static final Class<LiveStreamRecordSimpleFileVersionDelegate> CLASS = LiveStreamRecordSimpleFileVersionDelegate.class;

	public String getFilename(ILiveStreamRecord recorder)
	{
		String out = null;

		File file = null;
		try
		{
			file = new File(recorder.getBaseFilePath());
			FileUtils.versionFile(file);
			out = file.getAbsolutePath();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(-48-(-37), "") + e.toString());
		}

		return out;
	}
}
