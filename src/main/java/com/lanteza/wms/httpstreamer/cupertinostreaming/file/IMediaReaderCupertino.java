/*
 * Extends IMediaReader with the two steps a media reader performs for HTTP index streaming.
 * indexFile fills a given IHTTPStreamerCupertinoIndex, and fillChunk fills one chunk for one index
 * item. For that step fillChunk receives the streamer application context, the ID3 header and
 * footer frames, an iframe-only flag and an encryptor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderCupertino extends IMediaReader
{
	public static final String MEDIAREADER_POSTFIX = "cupertino";

	public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex);
	
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerAppContext, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk cupertinoChunk, boolean iframeOnly, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter, ICupertinoEncryptor encryptor);
	
}
