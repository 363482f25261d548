package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

// Fills a VOD chunk with the TS or packed audio form of the packets a media reader read for it
public class LiveStreamPacketizerCupertinoChunker
{
	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
	private int audioGroupCount = LiveStreamPacketizerCupertino.AUDIOGROUPCOUNT;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		packetizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
		packetizer.setEnableDataEvents(enableDataEvents);
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, boolean audioOnly,
							LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec,
							ID3Frames id3FramesHeader, ID3Frames id3FramesFooter, ICupertinoEncryptor encryptor)
	{
		int streamMode = packetizeAllStreamsAsTS ? LiveStreamPacketizerCupertino.STREAMMODE_TS : chunk.getStreamMode();
		boolean isTS = (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS);
		boolean encrypted = (encryptor != null && encryptor.isSampleEncryptor());
		packetizer.setEncryptor(encrypted ? encryptor : null);

		if (onChunkStartResetCounter)
			packetizer.resetCounters();

		long startTimecode = chunk.getStartTimecode();
		if (isTS)
			addBlock(chunk, packetizer.getTSHeader(audioOnly ? IVHost.CODEC_VIDEO_UNKNOWN : videoCodec, null, audioCodec, null, encrypted), 0);
		else
			addBlock(chunk, CupertinoTSPacketizer.getAudioID3TagHeader(packets.isEmpty() ? startTimecode * 90 : packets.get(0).getTimecode90(), audioCodec, null, encrypted), 0);

		addFrames(chunk, id3FramesHeader, isTS, startTimecode * 90);

		CupertinoPacketHolder audioGroup = null;
		for (CupertinoPacketHolder inHolder : packets)
		{
			AMFPacket packet = inHolder.getPacket();
			if (packet == null || packet.getSize() < 1)
				continue;

			int type = packet.getType();
			long timecode = packet.getAbsTimecode();
			if (type == IVHost.CONTENTTYPE_AUDIO)
			{
				CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, IVHost.CONTENTTYPE_AUDIO, FLVUtils.getAudioCodec(packet), FLVUtils.isAudioCodecConfig(packet), timecode, inHolder.getTimecode90());
				if (audioGroup == null)
					audioGroup = new CupertinoPacketHolder(null, IVHost.CONTENTTYPE_AUDIO, holder.getCodec(), false, timecode, inHolder.getTimecode90());
				audioGroup.addHolder(holder);
				if (audioGroup.getPacketCount() >= audioGroupCount)
				{
					addAudioGroup(chunk, audioGroup, streamMode);
					audioGroup = null;
				}
			}
			else if (type == IVHost.CONTENTTYPE_VIDEO && isTS && !audioOnly)
			{
				if (FLVUtils.isVideoCodecConfig(packet))
					packetizer.videoCodecConfigIngest(packet);
				else
				{
					CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, IVHost.CONTENTTYPE_VIDEO, FLVUtils.getVideoCodec(packet), false, timecode, inHolder.getTimecode90());
					byte[] bytes = packetizer.videoPacketToTS(holder);
					if (bytes != null)
					{
						chunk.incVideoCount();
						if (FLVUtils.isVideoKeyFrame(packet))
							chunk.incVideoKeyCount();
						addBlock(chunk, bytes, holder.getDataLen());
					}
				}
			}
			else if ((type == IVHost.CONTENTTYPE_DATA0 || type == IVHost.CONTENTTYPE_DATA3) && enableDataEvents)
			{
				ID3Frames frames = new ID3Frames();
				appContext.notifyVODListenerOnFillChunkDataPacket(index, item, chunk, audioOnly, packet, frames);
				addFrames(chunk, frames, isTS, inHolder.getTimecode90());
			}
		}

		if (audioGroup != null)
			addAudioGroup(chunk, audioGroup, streamMode);

		addFrames(chunk, id3FramesFooter, isTS, (startTimecode + chunk.getDuration()) * 90);
	}

	private final void addAudioGroup(LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder audioGroup, int streamMode)
	{
		byte[] bytes = null;
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
			bytes = packetizer.audioPacketsToMP3(audioGroup.getHolders());
		else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC)
			bytes = packetizer.audioPacketsToAAC(audioGroup.getHolders());
		else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AC3)
			bytes = packetizer.audioPacketsToAC3(audioGroup.getHolders());
		else
			bytes = packetizer.audioPacketsToTS(audioGroup.getHolders());

		if (bytes != null)
		{
			chunk.incAudioCount();
			addBlock(chunk, bytes, audioGroup.getDataLen());
		}
	}

	private final void addFrames(LiveStreamPacketizerCupertinoChunk chunk, ID3Frames frames, boolean isTS, long timecode90)
	{
		if (!enableDataEvents || frames == null || frames.isEmpty())
			return;

		addBlock(chunk, isTS ? packetizer.dataPacketsToTS(frames, timecode90) : packetizer.dataPacketsToAAC(frames), 0);
	}

	private final void addBlock(LiveStreamPacketizerCupertinoChunk chunk, byte[] bytes, int dataLen)
	{
		if (bytes == null)
			return;

		chunk.addBlock(bytes, 0, bytes.length);
		chunk.incDataSize(dataLen);
	}
}
