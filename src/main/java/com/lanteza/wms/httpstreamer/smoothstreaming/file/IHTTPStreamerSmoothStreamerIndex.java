/*
 * Contract for a per-stream fragment index used by the smooth streaming session: a caller
 * initializes it with the session, application context, stream name, path, start time and total
 * duration, then calls open and indexFile before asking for fragments, and calls close when
 * finished.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	/**
	 * The session class passes its cache key as filePath, so an implementation sees the same
	 * string that the session uses to find it again.
	 */
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamName, String filePath, long startTime, long totalDuration);
	
	public void open();
	public void close();
	
	public void indexFile();
	public PacketFragmentList getFragment(int index, int streamType, long duration, boolean encryptBITS);
	
	public IHTTPStreamerSession getHttpStreamerSession();
	
	public String getStreamName();
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
	public PlayReadyEncryptor getPlayReadyEncryptorAudio();
	public PlayReadyEncryptor getPlayReadyEncryptorVideo();
	
	public long getIndexVideoStartTimecode();
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode);
	
	public String getTitleStr();
	public void setTitleStr(String titleStr);

	public IHTTPStreamerApplicationContext getAppContext();

	public String getPlaylistStr();

	public List<String> getStreamNames();
}
