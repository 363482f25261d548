package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.vhost.IVHost;

// Writes the audio and video packets of a DVR chunk into one Cupertino chunk (TS or packed audio)
public class DvrCupertinoTSPacketizer extends CupertinoTSPacketizer
{
	private LiveStreamPacketizerCupertinoChunk chunk = null;
	private ICupertinoEncryptor encryptor = null;

	@Override
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		super.setEncryptor(encryptor);
		this.encryptor = encryptor;
	}

	public void init(LiveStreamPacketizerCupertinoChunk chunk, DvrPlayerAdapterContextCupertino appContext, int streamMode, int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, long timecode)
	{
		this.chunk = chunk;

		boolean encrypted = encryptor != null && encryptor.isSampleEncryptor();
		byte[] bytes = null;
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
			bytes = getTSHeader(videoCodecId, videoCodecInfo, audioCodecId, audioCodecInfo, encrypted);
		else
			bytes = getAudioID3TagHeader(timecode * 90, audioCodecId, audioCodecInfo, encrypted);

		flushChunk(new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, bytes, 0, bytes.length, timecode, timecode * 90), false);
	}

	public void addToChunk(CupertinoPacketHolder holder, int streamMode)
	{
		byte[] bytes = null;
		if (holder.getType() == IVHost.CONTENTTYPE_AUDIO)
		{
			if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
				bytes = audioPacketsToMP3(holder.getHolders());
			else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC)
				bytes = audioPacketsToAAC(holder.getHolders());
			else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AC3)
				bytes = audioPacketsToAC3(holder.getHolders());
			else
				bytes = audioPacketsToTS(holder.getHolders());
			if (bytes != null)
				chunk.incAudioCount();
		}
		else if (holder.getType() == IVHost.CONTENTTYPE_VIDEO && streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
		{
			if (holder.isCodecConfig())
				videoCodecConfigIngest(holder.getPacket());
			else
			{
				bytes = videoPacketToTS(holder);
				if (bytes != null)
				{
					chunk.incVideoCount();
					if (holder.isKey())
						chunk.incVideoKeyCount();
				}
			}
		}

		if (bytes != null)
		{
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(holder.getType(), holder.getCodec(), bytes, 0, bytes.length, holder.getTimecode(), holder.getTimecode90());
			tsHolder.setDataLen(holder.getDataLen());
			flushChunk(tsHolder, false);
		}
	}

	// adds the block to the chunk; chunk encryptors (AES-128) encrypt the whole chunk once it is flushed
	public void flushChunk(CupertinoTSHolder tsHolder, boolean flush)
	{
		if (tsHolder != null)
		{
			chunk.addBlock(tsHolder.getBlock(), tsHolder.getOffset(), tsHolder.getLen());
			chunk.incDataSize(tsHolder.getDataLen());
		}
		if (flush && encryptor != null && encryptor.isChunkEncryptor())
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
	}
}
