package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The audio side of a transcoder session: the packets waiting for the decoder, the decoder's ring of sample
 * buffers and how many encoders still use each buffer, and one encode session for each destination.
 * Decoder frames are numbered from 0 up; frame n is held in buffer n % decoderTotalFrames until every encoder
 * that was handed it is done with it.
 */
public class TranscoderSessionAudio
{
	private Object lock = new Object();
	private Map<String, TranscoderSessionAudioEncode> encodes = new HashMap<String, TranscoderSessionAudioEncode>();

	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private MediaCodecInfoAudio codecInfo = null;
	private int decoderFilter = TranscoderSession.BEHINDFILTER_AUDIO_ALL;
	private int encoderCount = 0;
	private int passThroughCount = 0;

	private int decoderTotalFrames = 1;
	private long decoderSentFrames = 0L;
	private long decoderCurrentFrame = 0L;
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();

	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode();
		synchronized(lock)
		{
			encodes.put(name, encode);
		}
		return encode;
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized(lock)
		{
			packets.add(packetHolder);
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			return packets.isEmpty() ? null : packets.removeFirst();
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			return packets.isEmpty() ? null : packets.getFirst();
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			return packets.size() > 0 && getDecoderNextFrame() >= 0;
		}
	}

	/**
	 * the number of the next decoder frame, or -1 while every decoder buffer is still in use
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// frames that no encoder was handed are free as soon as they are sent
			while (decoderCurrentFrame < decoderSentFrames && !encoderFrameCounters.containsKey(Long.valueOf(decoderCurrentFrame)))
				decoderCurrentFrame++;

			if ((decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames)
				return decoderSentFrames;
			return -1L;
		}
	}

	public int getDecoderTotalFrames()
	{
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}

	public void setDecoderTotalFrames(int decoderTotalFrames)
	{
		synchronized(lock)
		{
			this.decoderTotalFrames = decoderTotalFrames;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized(lock)
		{
			decoderSentFrames++;
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			if (decoderCurrentFrame < decoderSentFrames)
			{
				encoderFrameCounters.remove(Long.valueOf(decoderCurrentFrame));
				decoderCurrentFrame++;
			}
		}
	}

	public void addEncoderFrameCounter(long frameNumber, int encoderCount)
	{
		synchronized(lock)
		{
			encoderFrameCounters.put(Long.valueOf(frameNumber), Integer.valueOf(encoderCount));
		}
	}

	public void markEncoderFrameDone(long frameNumber)
	{
		synchronized(lock)
		{
			Long key = Long.valueOf(frameNumber);
			Integer count = encoderFrameCounters.get(key);
			if (count == null)
				return;

			if (count.intValue() <= 1)
				encoderFrameCounters.remove(key);
			else
				encoderFrameCounters.put(key, Integer.valueOf(count.intValue() - 1));
		}
	}

	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			encoderFrameCounters.clear();
			decoderCurrentFrame = decoderSentFrames;
		}
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{
			this.decoderChannels = channels;
			this.decoderSampleRate = sampleRate;
		}
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	public int getEncoderCount()
	{
		synchronized(lock)
		{
			return encoderCount;
		}
	}

	public void setEncoderCount(int encoderCount)
	{
		synchronized(lock)
		{
			this.encoderCount = encoderCount;
		}
	}

	public int getPassThroughCount()
	{
		synchronized(lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized(lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}
}
