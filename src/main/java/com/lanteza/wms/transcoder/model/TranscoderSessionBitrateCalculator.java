package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

/**
 * Measures the source stream's audio and video bitrates (bits per second) from the sizes and timecodes of
 * its packets, over the first calculateDuration milliseconds of the stream
 */
public class TranscoderSessionBitrateCalculator
{
	private long calculateDuration = 5000L;
	private boolean calculating = true;

	private long firstTimecode = -1L;
	private long lastTimecode = -1L;
	private long audioBytes = 0L;
	private long videoBytes = 0L;
	private long audioBitrate = 0L;
	private long videoBitrate = 0L;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		synchronized(this)
		{
			calculating = true;
			firstTimecode = -1L;
			lastTimecode = -1L;
			audioBytes = 0L;
			videoBytes = 0L;
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(this)
		{
			if (!calculating)
				return;

			int type = packet.getType();
			if (type != IVHost.CONTENTTYPE_AUDIO && type != IVHost.CONTENTTYPE_VIDEO)
				return;

			long timecode = packet.getAbsTimecode();
			if (firstTimecode < 0)
				firstTimecode = timecode;
			lastTimecode = Math.max(lastTimecode, timecode);

			if (type == IVHost.CONTENTTYPE_AUDIO)
				audioBytes += packet.getSize();
			else
				videoBytes += packet.getSize();

			long duration = lastTimecode - firstTimecode;
			if (duration >= calculateDuration)
			{
				audioBitrate = (audioBytes * 8L * 1000L) / duration;
				videoBitrate = (videoBytes * 8L * 1000L) / duration;
				calculating = false;
			}
		}
	}

	public boolean isCalculating()
	{
		synchronized(this)
		{
			return calculating;
		}
	}

	public void setCalculating(boolean calculating)
	{
		synchronized(this)
		{
			this.calculating = calculating;
		}
	}

	public long getAudioBitrate()
	{
		synchronized(this)
		{
			return audioBitrate;
		}
	}

	public long getVideoBitrate()
	{
		synchronized(this)
		{
			return videoBitrate;
		}
	}
}
