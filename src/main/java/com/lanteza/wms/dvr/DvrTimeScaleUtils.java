package com.lanteza.wms.dvr;

public class DvrTimeScaleUtils
{
	/**
	 * @return the playlist request with its times converted to DVR time through the store's time map
	 */
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		if (store == null || store.getManifest() == null)
			return null;
		return convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
	}

	/**
	 * @return the playlist request with its times converted to DVR time through the time map; a request in DVR
	 * time is returned as it is, null when there is no request or no time map to convert it
	 */
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null)
			return null;

		IDvrConstants.DvrTimeScale timeScale = request.getTimeScale();
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;

		if (timeMap == null)
			return null;

		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		dvrRequest.setPlaylistStart(timeMap.toDvr(request.getPlaylistStart(), timeScale));
		if (request.hasSpecifiedEnd())
			dvrRequest.setPlaylistEnd(timeMap.toDvr(request.getPlaylistEnd(), timeScale));
		return dvrRequest;
	}
}
