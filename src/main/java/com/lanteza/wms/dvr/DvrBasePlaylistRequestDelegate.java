package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns an HTTP request for a DVR playlist into a DvrPlaylistRequest. The base delegate requests everything
 * that the stores hold: from their first entry, to their last one unless a store is still live.
 */
public class DvrBasePlaylistRequestDelegate
{
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore dvrStreamStore, Map<String, String> queryMap)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStore);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpStreamerContext, List<IDvrStreamStore> dvrStreamStoreList, Map<String, String> queryMap)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStoreList);
	}

	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore dvrStreamStore)
	{
		List<IDvrStreamStore> dvrStreamStoreList = new ArrayList<IDvrStreamStore>();
		dvrStreamStoreList.add(dvrStreamStore);
		return getDefaultPlaylistRequest(timeScale, dvrStreamStoreList);
	}

	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> dvrStreamStoreList)
	{
		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
		if (dvrStreamStoreList == null)
			return request;

		long playlistStart = -1;
		long playlistEnd = -1;
		boolean isLive = false;
		for (IDvrStreamStore dvrStreamStore : dvrStreamStoreList)
		{
			IDvrManifest manifest = (dvrStreamStore == null ? null : dvrStreamStore.getManifest());
			if (manifest == null)
				continue;

			int type = (dvrStreamStore.hasVideo() ? 9 : 8);
			DvrManifestEntry firstEntry = manifest.getFirstEntry(type);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(type);
			if (firstEntry == null || lastEntry == null)
				continue;

			long start = getStartTime(timeScale, firstEntry);
			long end = getStartTime(timeScale, lastEntry) + lastEntry.getDuration();
			playlistStart = (playlistStart < 0 ? start : Math.min(playlistStart, start));
			playlistEnd = Math.max(playlistEnd, end);
			isLive |= dvrStreamStore.isLive();
		}

		if (playlistStart >= 0)
			request.setPlaylistStart(playlistStart);
		if (!isLive && playlistEnd > 0)
			request.setPlaylistEnd(playlistEnd);
		return request;
	}

	private final long getStartTime(IDvrConstants.DvrTimeScale timeScale, DvrManifestEntry entry)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return entry.getPacketStartTime();
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return entry.getUtcStartTime();
		return entry.getStartTimecode();
	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpContext)
	{
		IApplicationInstance appInstance = (httpContext == null ? null : httpContext.getAppInstance());
		WMSProperties dvrProps = (appInstance == null ? null : appInstance.getDvrProperties());
		return (dvrProps == null ? new WMSProperties() : dvrProps);
	}
}
