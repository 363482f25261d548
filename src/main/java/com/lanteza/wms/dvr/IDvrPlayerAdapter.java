package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

/**
 * Builds the playlists of an HTTP streaming format out of DVR stores.
 */
public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager sm, String versionedStreamId);

	public boolean isPlaylistReady(IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest);

	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStoreArr, DvrPlaylistRequest playlistRequest);

	public int calcBitrate(IDvrStreamStore dvrStreamStore, int type, long packetTime);

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrMediaSet, Map<String, String> queryStringParamMap);

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> dvrMediaSetArr, Map<String, String> queryStringParamMap);

	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession);
}
