/*
 * Records a live stream by repeatedly copying the stream's buffered play packets into a media
 * writer chosen by type, on a daemon worker thread. startRecording resets the session state, opens
 * the writer and starts the worker, whose work() calls pick a starting packet and then forward
 * each new packet by sequence number. Written timecodes are rebased to the starting packet plus a
 * time base, so a republish continues the same timeline in append mode. The worker and the publish
 * callbacks share the packet state under writeLock. The segmenting and split requests only log a
 * warning.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveStreamRecorderMediaWriter extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMediaWriter> writerClass = LiveStreamRecorderMediaWriter.class;

	/**
	 * Offset added to every written timecode; resetState sets it to the last written timecode so a
	 * new publish continues after the previous one.
	 */
	private long timeBase = 0;
	/**
	 * Absolute timecode of the first packet written; -1 means no starting packet has been chosen
	 * yet.
	 */
	private long startTimecode = -1;
	private boolean waitForVideoKeyFrame = true;

	/**
	 * Sequence number of the last packet examined, or -1 before any, used to resume after it on
	 * the next work() call.
	 */
	private long lastSeq = -1;
	private long lastTimecode = -1;

	/**
	 * These counters persist across work() calls until a reset, so the fallback to an audio start
	 * can trigger after packets seen over several calls.
	 */
	private int videoPacketCount = 0;
	private int mediaPacketCount = 0;
	/**
	 * Cleared once the first audio or video packet of a session has been seen, so codec config is
	 * looked up at most once per session.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;

	/**
	 * Passed to the writer with each batch and cleared by every flush, whether or not anything was
	 * written.
	 */
	boolean firstWrite = true;

	private WriterContext writerContext = new WriterContext();
	private IMediaWriter mediaWriter = null;
	private String mediaWriterType = null;

	/**
	 * Batches buffers between flushes in parallel lists, where each buffer's index matches the
	 * index of its timecode.
	 */
	class WriterContext
	{
		LiveStreamRecorderMediaWriter owner = LiveStreamRecorderMediaWriter.this;

		List<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> videoBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> dataBuffers = new ArrayList<ByteBuffer>();
		List<Long> audioTimecodes = new ArrayList<Long>();
		List<Long> videoTimecodes = new ArrayList<Long>();
		List<Long> dataTimecodes = new ArrayList<Long>();
		int pendingCount = 0;

		public void addAudio(ByteBuffer audioBuffer, long timecode)
		{
			audioBuffers.add(audioBuffer);
			audioTimecodes.add(new Long(timecode));
			pendingCount++;
		}

		public void addVideo(ByteBuffer videoBuffer, long timecode)
		{
			videoBuffers.add(videoBuffer);
			videoTimecodes.add(new Long(timecode));
			pendingCount++;
		}

		public void addData(ByteBuffer dataBuffer, long timecode)
		{
			dataBuffers.add(dataBuffer);
			dataTimecodes.add(new Long(timecode));
			pendingCount++;
		}

		/**
		 * With no writer, the batch is still cleared, so any queued packets are dropped.
		 */
		final void flush(boolean doFlush)
		{
			if (owner.mediaWriter != null && (pendingCount > 0 || doFlush))
				owner.mediaWriter.writePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, owner.firstWrite, doFlush);

			owner.firstWrite = false;

			pendingCount = 0;
			audioBuffers.clear();
			videoBuffers.clear();
			dataBuffers.clear();
			audioTimecodes.clear();
			videoTimecodes.clear();
			dataTimecodes.clear();
		}

	}

	public void setMediaWriterType(String mediaWriterType)
	{
		this.mediaWriterType = mediaWriterType;
	}

	/**
	 * Forces a final write with doFlush true before dropping the writer; work() then does nothing
	 * until openWriter runs again.
	 */
	private final void closeWriter()
	{
		writerContext.flush(true);
		this.mediaWriter = null;
	}

	/**
	 * setAppend is called on the stream before the factory builds the writer for it.
	 */
	private final void openWriter(boolean appendToFile)
	{
		stream.setAppend(appendToFile);
		mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), mediaWriterType, stream);
		mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
	}

	/**
	 * The wait loop polls every millisecond outside writeLock, so a worker inside work(), which
	 * needs that lock, can finish and stop running.
	 */
	private final void stopWorker(boolean wait)
	{
		synchronized (writeLock)
		{
			if (worker != null)
				worker.quit();
		}

		if (worker != null && wait)
		{
			while (worker.running())
			{
				try { Thread.sleep(1); }
				catch (Exception e) { WMSLoggerFactory.getLogger(writerClass).error(contextStr+Base64.endsWith(78-61, "")+e.toString()); }
			}
		}
	}

	@Override
	public void startRecording(IMediaStream stream, boolean appendStream)
	{
		startRecording(stream, null, appendStream, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean appendStream)
	{
		startRecording(stream, filePath, appendStream, null);
	}

	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String, Object> params, long segmentSize)
	{
	    // No segmented recording is started; the request is only logged.
	    WMSLoggerFactory.getLogger(writerClass).warn(contextStr+Base64.endsWith(86+33, ""));
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object> params, long segmentDuration)
	{
	    WMSLoggerFactory.getLogger(writerClass).warn(contextStr+JSON.equals("",62+101));
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object> params, String segmentSchedule)
	{
	    WMSLoggerFactory.getLogger(writerClass).warn(contextStr+JSON.equals("",8+42));
	}

	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean appendStream, Map<String, Object> params, int segmentationType)
	{
	    WMSLoggerFactory.getLogger(writerClass).warn(contextStr+Base64.endsWith(708/107, ""));
	}

	/**
	 * Stops the previous worker without waiting and flushes its writer before rebinding to the new
	 * stream. With a null filePath the stream's own write file is used. Any exception is logged
	 * and swallowed, which can leave the worker not started.
	 */
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean appendStream, Map<String, Object> params)
	{
		try
		{
			stopWorker(false);
			worker = null;
			closeWriter();

			this.stream = stream;
			this.appendFile = appendStream;
			if (filePath == null)
				this.filePath = stream.getStreamFileForWrite().getAbsolutePath();
			else
				this.filePath = filePath;

			this.currentOutputFile = this.filePath;

			streamNotifier = new LiveStreamRecordActionNotifier(this);
			this.stream.addClientListener(streamNotifier);

			startTimecode = -1;
			waitForVideoKeyFrame = true;
			lastSeq = -1;
			lastTimecode = -1;
			timeBase = 0;
			videoPacketCount = 0;
			mediaPacketCount = 0;

			openWriter(appendStream);

			worker = new LiveStreamRecorderWorker(this);
			worker.setDaemon(true);
			worker.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(writerClass).error(contextStr+JSON.equals("", 474/130)+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void stopRecording()
	{
		try
		{
			if (segmentScheduler != null)
				segmentScheduler.stop();
			// Waits until the worker thread has stopped running before dropping it.
			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(writerClass).error(contextStr+JSON.equals("", 224/42)+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void splitRecordingNow()
	{
	    // No split happens; the request is only logged.
	    WMSLoggerFactory.getLogger(writerClass).warn(contextStr+JSON.equals("", 1595/234));
	}

	/**
	 * Carries the timeline forward: if a session ends with lastTimecode 5000, timeBase becomes
	 * 5000; if the next session's last offset is 3000, lastTimecode becomes 8000 and that becomes
	 * the next base.
	 */
	private final void resetState()
	{
		synchronized (writeLock)
		{
			if (lastTimecode != -1)
				timeBase = lastTimecode;
			startTimecode = -1;
			waitForVideoKeyFrame = true;
			lastSeq = -1;
			lastTimecode = -1;
			videoPacketCount = 0;
			mediaPacketCount = 0;
			audioConfigPending = true;
			videoConfigPending = true;
			firstWrite = true;
		}
	}

	@Override
	public void onPublish()
	{
		// The writer reopens in append mode so a new publish adds to the existing output.
		synchronized (writeLock)
		{
			resetState();
			openWriter(true);
		}
	}

	@Override
	public void onUnPublish()
	{
		// Closing first lets the final flush use the current firstWrite flag before the reset sets
		// it back to true.
		synchronized (writeLock)
		{
			closeWriter();
			resetState();
		}
	}

	@Override
	public void workStop()
	{
		synchronized (writeLock)
		{
			// Flushes the writer under the lock, then detaches the listener that startRecording
			// added.
			closeWriter();
		}

		if (streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
	}

	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}

	/**
	 * Each call resumes after lastSeq, relying on consecutive sequence numbers: with firstSeq 100
	 * and lastSeq 104, i is 5, the packet after the last one seen. A lastSeq older than the buffer
	 * gives a negative i and restarts at 0; i at or past n means nothing new.
	 */
	@Override
	public void work()
	{
		synchronized (writeLock)
		{
			if (stream == null || mediaWriter == null)
				return;
			List<AMFPacket> playPackets = getPlayPackets();
			if (playPackets == null)
				return;
			int n = playPackets.size();
			if (n == 0)
				return;

			AMFPacket amfPacket = null;
			long firstSeq = playPackets.get(0).getSeq();
			int i = lastSeq == -1 ? 0 : (int) (lastSeq - firstSeq + 1);

			if (i < 0)
				i = 0;

			if (i >= n)
				return;

			// The scan runs backward, so the newest qualifying packet wins: the newest media
			// packet when not starting on a keyframe, else the newest video keyframe. If no video
			// has been counted and more than 20 media packets have been, an audio packet starts
			// the recording.
			if (startTimecode == -1)
			{
				// write the first video keyframe we find
				for (int j = n - 1; j >= 0; j--)
				{
					amfPacket = playPackets.get(j);
					int amfPacketType = amfPacket.getType();
					if (amfPacketType != IVHost.CONTENTTYPE_VIDEO && amfPacketType != IVHost.CONTENTTYPE_AUDIO)
						continue;

					mediaPacketCount++;

					if (!isStartOnKeyFrame())
					{
						i = j;
						startTimecode = amfPacket.getAbsTimecode();
						break;
					}
					else if (amfPacketType == IVHost.CONTENTTYPE_VIDEO)
					{
						videoPacketCount++;
						if (FLVUtils.isVideoKeyFrame(amfPacket))
						{
							i = j;
							startTimecode = amfPacket.getAbsTimecode();
							break;
						}
					}
					else if (videoPacketCount == 0 && mediaPacketCount > 20)
					{
						i = j;
						startTimecode = amfPacket.getAbsTimecode();
						break;
					}
				}
			}

			// If no start was found, nothing is queued, though the flush below still runs.
			if (startTimecode >= 0)
			{
				for (int j = i; j < n; j++)
				{
					amfPacket = playPackets.get(j);
					int amfPacketType = amfPacket.getType();

					// lastSeq advances before any filtering, so skipped packets are not examined
					// again.
					lastSeq = amfPacket.getSeq();
					int size = amfPacket.getSize();

					if (!isRecordData() && amfPacketType != IVHost.CONTENTTYPE_VIDEO && amfPacketType != IVHost.CONTENTTYPE_AUDIO)
						continue;

					// two-byte video info/command packets are not written
					boolean isAV = true;
					if (amfPacketType == IVHost.CONTENTTYPE_VIDEO && size >= 2)
					{
						int firstByte = amfPacket.getFirstByte();
						int secondByte = amfPacket.getSecondByte();

						if (size == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0x00 || secondByte == 0x01))
							isAV = false;
					}

					if (!isAV)
						continue;

					// Packets stamped before the starting packet are dropped.
					long offsetTime = amfPacket.getAbsTimecode() - startTimecode;

					if (offsetTime < 0)
						continue;

					lastTimecode = offsetTime + timeBase;

					switch(amfPacketType)
					{
						case IVHost.CONTENTTYPE_VIDEO:
							// Before the first video packet, H.264 decoder config is fetched from
							// the stream and queued ahead of it with the same timecode; the flag
							// is cleared even for other codecs or on failure.
							if (videoConfigPending)
							{
								if (FLVUtils.getVideoCodec(amfPacket.getFirstByte()) == IVHost.CODEC_VIDEO_H264)
								{
									try
									{
										AMFPacket configPacket = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
										if (configPacket != null)
											writerContext.addVideo(configPacket.getDataBuffer(), lastTimecode);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(writerClass).error(contextStr+Base64.endsWith(682/195, "")+e.toString());
									}
								}
								videoConfigPending = false;
							}
							break;
						case IVHost.CONTENTTYPE_AUDIO:
							// Same one-time lookup for AAC audio config before the first audio
							// packet.
							if (audioConfigPending)
							{
								if (FLVUtils.getAudioCodec(amfPacket.getFirstByte()) == IVHost.CODEC_AUDIO_AAC)
								{
									try
									{
										AMFPacket configPacket = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
										if (configPacket != null)
											writerContext.addAudio(configPacket.getDataBuffer(), lastTimecode);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(writerClass).error(contextStr+Base64.endsWith(74+61, "")+e.toString());
									}
								}
								audioConfigPending = false;
							}
							break;
					}

					// Cue point timecodes in both data formats are rewritten to the rebased
					// timecode; when the helper returns null the original packet is kept.
					if (amfPacketType == IVHost.CONTENTTYPE_DATA3)
					{
						AMFPacket onCuePointPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, lastTimecode);
						if (onCuePointPacket != null)
							amfPacket = onCuePointPacket;
					}
					else if (amfPacketType == IVHost.CONTENTTYPE_DATA0)
					{
						AMFPacket onCuePointPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, lastTimecode);
						if (onCuePointPacket != null)
							amfPacket = onCuePointPacket;
					}

					switch(amfPacketType)
					{
						case IVHost.CONTENTTYPE_AUDIO:
							writerContext.addAudio(amfPacket.getDataBuffer(), lastTimecode);
							break;
						case IVHost.CONTENTTYPE_VIDEO:
							writerContext.addVideo(amfPacket.getDataBuffer(), lastTimecode);
							break;
						// Any other packet type reaches here only when isRecordData() let it
						// through.
						default:
							writerContext.addData(amfPacket.getDataBuffer(), lastTimecode);
							break;
					}
				}
			}

			// Writes the batch only if something was queued.
			writerContext.flush(false);
		}
	}
}
