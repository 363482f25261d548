package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.Collection;
import java.util.List;

public class DvrMbrUtils
{
	// how far the packet clocks of the stores may drift apart (against UTC) for packet time alignment
	private static final long MAXIMUM_CLOCK_SKEW = 1000;

	/**
	 * The stores of a multi bitrate stream are aligned by packet time when their packet clocks run together,
	 * that is when each store's latest time mapping gives the same UTC minus packet time; else by UTC time.
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(Collection<IDvrStreamStore> stores)
	{
		boolean haveOffset = false;
		long firstOffset = 0;
		for (IDvrStreamStore store : stores)
		{
			IDvrManifest manifest = store.getManifest();
			IDvrTimeMap timeMap = (manifest == null ? null : manifest.getTimeMap());
			if (timeMap == null)
				continue;
			List<TimeMapRecord> records = timeMap.getTimeMap();
			if (records.isEmpty())
				continue;
			TimeMapRecord record = records.get(records.size() - 1);
			if (record.utcTimecode < 0)
				return IDvrConstants.DvrTimeScale.PACKET_TIME;
			long offset = record.utcTimecode - record.packetTimecode;
			if (!haveOffset)
			{
				firstOffset = offset;
				haveOffset = true;
			}
			else if (Math.abs(offset - firstOffset) > MAXIMUM_CLOCK_SKEW)
			{
				return IDvrConstants.DvrTimeScale.UTC_TIME;
			}
		}
		return IDvrConstants.DvrTimeScale.PACKET_TIME;
	}
}
