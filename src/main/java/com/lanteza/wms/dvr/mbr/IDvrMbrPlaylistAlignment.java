package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Set;

/**
 * Aligns the playlists of the DVR stores of a multi bitrate stream, so that their entries line up across bitrates.
 */
public interface IDvrMbrPlaylistAlignment
{
	public String getId();

	public WMSProperties getProperties();

	public void add(DvrPlaylistAlignmentEntry playlistAlignmentEntry);

	public DvrPlaylistAlignmentEntry get(String streamName);

	public int size();

	public int getAlignmentType();

	public IDvrConstants.DvrTimeScale getTimeScale();

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale);

	public int getMinimumGapSize();

	public Set<Long> getBitRates();

	public Set<Long> getLowerBitRates(Long bitRate);

	public Set<Long> getHigherBitRates(Long bitRate);

	public IDvrStreamStore getStore(Long bitRate);

	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitrate);

	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long index);

	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index);

	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long time);

	public void recalculateHighwater();
}
