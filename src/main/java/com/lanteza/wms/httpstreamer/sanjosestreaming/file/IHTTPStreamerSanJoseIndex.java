/*
 * Contract for index objects. It covers setup through init with the request details, a lifecycle
 * of open, indexFile, getChunk and close, rendition queries by name and bitrate, playlist and ABST
 * data access, and the play window, caption request and transcoder session.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String uri, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest captionRequest);
	public void indexFile(IHTTPStreamerSession httpSession);
	public void close();
	public void open();
	/**
	 * Takes a bitrate index plus a chunk number; the live implementation shown always returns
	 * null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrateIdx, long chunkIdx);
	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();

	public List<String> getStreamNames();
	public List<String> getStreamNamesRaw();
	public List<Long> getBitrates();
	public String getPlaylistStr();
	public byte[] getABSTData(String fileName);
	/**
	 * Despite the parameter name, the implementation shown looks the argument up as a bitrate
	 * string.
	 */
	public String bitrateStrToStreamName(String streamName);

	public long getPlayStart();
	public void setPlayStart(long playStart);
	public long getPlayDuration();
	public void setPlayDuration(long playDuration);
	public TimedTextRequest getCaptionRequest();
	public void setCaptionRequest(TimedTextRequest captionRequest);
	public TranscoderVODSession getTranscoderSession();
}
