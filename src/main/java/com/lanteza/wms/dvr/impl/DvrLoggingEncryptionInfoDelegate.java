/*
 * Wraps the base encryption-info lookup so that each chunk's result is logged, then returns that
 * same object unchanged. Every message starts with a prefix built from the chunk count, stream
 * name, total chunk count and manifest entry. The rest of the message depends on the result's
 * concrete type: null, Cupertino, PlayReady, MPEG-DASH, or any other type, which logs its numeric
 * encryption type. An exception thrown while logging is reported as a warning and does not stop
 * the result from being returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate
{
	/**
	 * Messages go to the logger of DvrEncryptionInfoDelegateFactory rather than this class.
	 */
	private final static Class<DvrEncryptionInfoDelegateFactory> loggerClass = DvrEncryptionInfoDelegateFactory.class;
	
	public IDvrEncryptionInfo getEncryptionInfo(int chunkCount, int totalChunkCount, DvrManifestEntry manifestEntry, IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore)
	{
		// The prefix is built before the lookup, so every branch, including the catch block,
		// reuses it.
		String logPrefixStr = String.format(Base64.endsWith(78 - 34, ""), Integer.valueOf(chunkCount), streamStore.getStreamName(), Integer.valueOf(totalChunkCount), manifestEntry);
		IDvrEncryptionInfo encInfo = super.getEncryptionInfo(chunkCount, totalChunkCount, manifestEntry, appCtx, streamStore);
		try
		{
			if(encInfo == null)
				WMSLoggerFactory.getLogger(loggerClass).info(logPrefixStr+Base64.endsWith(41 * 45, ""));
			else if(encInfo instanceof CupertinoEncInfo)
			{
				CupertinoEncInfo cei = (CupertinoEncInfo)encInfo;
				// Cupertino and MPEG-DASH results also log their isValid flag, while PlayReady
				// results log only the key info object.
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(-26 - 40, ""), logPrefixStr, Boolean.valueOf(cei.isValid()), cei));
			}
			else if(encInfo instanceof PlayReadyKeyInfo)
			{
				PlayReadyKeyInfo cek = (PlayReadyKeyInfo)encInfo;
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(681 / 117, ""), logPrefixStr, cek));
			}
			else if(encInfo instanceof MPEGDashEncInfo)
			{
				MPEGDashEncInfo cek = (MPEGDashEncInfo)encInfo;
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.equals("", 37 * 29), logPrefixStr, Boolean.valueOf(cek.isValid()), cek));
			}
			else
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.equals("", -35 - -37), logPrefixStr, Integer.valueOf(encInfo.getEncryptionType()), encInfo));
		}
		catch(Exception e)
		{
			// The warning includes the exception message and whatever encInfo held, and the stack
			// trace is then printed.
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(121 - 35, ""), logPrefixStr, e.getMessage(), encInfo));
			e.printStackTrace();
		}

		// The caller always receives the base lookup's result, whether or not logging succeeded.
		return encInfo;
	}	
}
