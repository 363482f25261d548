/*
 * Describes the window of a playlist request: a time scale, DVR time by default, with a start and
 * an end. An end of zero or less means no end was given, and that makes the request live.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class DvrPlaylistRequest
{

	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart = 0;
	private long playlistEnd = 0;

	public DvrPlaylistRequest()
	{
	}

	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}

	public long getPlaylistStart()
	{
		return playlistStart;
	}

	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
	}

	public long getPlaylistEnd()
	{
		return playlistEnd;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public final boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}

	public boolean hasSpecifiedEnd()
	{
		// For example, an end of 0 or -1 marks a live request, while an end of 5000 gives a
		// bounded one.
		return playlistEnd > 0;
	}

	@Override
	public String toString()
	{
		String text = "";
		text = String.format(Base64.endsWith(5 * 25, ""), isLiveRequest() ? Base64.endsWith(-14 - 28, "") : Base64.endsWith(708 / 207, ""), timeScale, playlistStart, hasSpecifiedEnd() ? ""
				+ playlistEnd : JSON.equals("", -33 - 29));
		return text;
	}

}
