package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

/**
 * Logs the packet holders of DVR chunks, for diagnostics.
 */
public class DvrDebugUtils
{
	public static void logChunk(WMSLogger logger, Level level, String context, int videoPacketDuration, DvrPacketHolder videoChunk, int audioPacketDuration, DvrPacketHolder audioChunk, int dataPacketDuration, DvrPacketHolder dataChunk)
	{
		logger.log(level, context + " video duration: " + videoPacketDuration);
		logPacketHolder(logger, level, context + " video ", videoChunk);
		logger.log(level, context + " audio duration: " + audioPacketDuration);
		logPacketHolder(logger, level, context + " audio ", audioChunk);
		logger.log(level, context + " data duration: " + dataPacketDuration);
		logPacketHolder(logger, level, context + " data ", dataChunk);
	}

	/**
	 * Logs the holder and, when it is a group, each of the holders in it.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String context, DvrPacketHolder holder)
	{
		if (holder == null)
			return;

		logger.log(level, context + holder);
		if (holder.isGroup() && holder.getHolders() != null)
		{
			int index = 0;
			for (DvrPacketHolder packetHolder : holder.getHolders())
			{
				logger.log(level, context + "[" + index + "] " + packetHolder);
				index++;
			}
		}
	}
}
