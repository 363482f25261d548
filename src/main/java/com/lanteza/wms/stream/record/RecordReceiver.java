/*
 * Reassembles audio, video and data packets that arrive in fragments, queues each finished packet
 * with its timecode, and passes the queued packets in time-based chunks to a
 * MediaStreamRecordWriter that runs on a single-thread executor. Each add*Data call fills a
 * per-kind ByteBuffer. When the buffer is full, flush*Packet stores the time as a delta from that
 * kind's previous packet and calls flushReadyPackets, which cuts a chunk once enough time has
 * built up and publishing is on. Packets timed past the chunk boundary are carried into the next
 * chunk. publish sends what remains as the last chunk, waits for the writer, records the duration
 * and resets all queue state. Codec ids taken from each packet's first byte are shared under
 * codecLock.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	public final static int RECORD_CHUNKTIME = 5000;

	IMediaStream stream = null;

	/**
	 * Packets being assembled: each is allocated at the announced packet size on its first
	 * fragment and set back to null once it is flushed or discarded.
	 */
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;

	/**
	 * Finished packets of the current chunk. Each list runs index for index with its times list,
	 * and dataTypes also runs with dataBuffers.
	 */
	private List audioBuffers = new ArrayList();
	private List videoBuffers = new ArrayList();
	private List dataBuffers = new ArrayList();

	/**
	 * The first entry ever stored for a kind is its absolute timecode. Every later entry is the
	 * delta from that kind's previous packet.
	 */
	private List audioTimes = new ArrayList();
	private List videoTimes = new ArrayList();	
	private List dataTimes = new ArrayList();
	private List dataTypes = new ArrayList();
	
	/**
	 * Absolute timecode of the last flushed packet of each kind, or -1 before the first one. It is
	 * used to compute deltas.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;
	
	/**
	 * first* is a kind's first stored value, and *EndTime is the running sum of stored values,
	 * which equals the latest absolute timecode. Both are -1 until that kind has a packet.
	 */
	private long audioEndTime = -1;		
	private long firstAudioTime = -1;
	private long videoEndTime = -1;		
	private long dataEndTime = -1;		
	private long firstVideoTime = -1;
	private long firstDataTime = -1;
	
	private int audioPacketCount = 0;	
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;		

	/**
	 * chunkStartTime is the absolute start of the chunk being filled, or -1 until one is chosen.
	 * minFirstTime is the earliest first time over the kinds that are present, set when the first
	 * chunk is cut.
	 */
	private long chunkStartTime = -1;
	private long minFirstTime = -1;

	private boolean firstChunk = true;
	/**
	 * Whether the first entry of each times list has already had timestampOffset subtracted. A
	 * kind that first appears after chunk one still gets the offset applied exactly once.
	 */
	private boolean audioTimesAdjusted = false;
	private boolean videoTimesAdjusted = false;
	private boolean dataTimesAdjusted = false;
	private long timestampOffset = 0;
	
	private long duration = 0;

	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;
	
	private boolean recording = true;
	private boolean publishing = false;

	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	
	private Object codecLock = new Object();
	private int videoCodecId = IVHost.CODEC_VIDEO_UNKNOWN;
	private int audioCodecId = IVHost.CODEC_AUDIO_UNKNOWN;
	
	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * One core thread and at most one thread, a 3000 ms idle keep-alive and an unbounded queue, so
	 * chunks are written one at a time in order. The executor is created lazily and cleared by
	 * shutdownExecutor, so a later session gets a new one.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
		return executor;
	}

	private final void shutdownExecutor()
	{
		// shutdown lets the task already submitted finish. The field is nulled even when shutdown
		// throws.
		if (executor != null)
		{
			try
			{ 
				executor.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(JSON.equals("", 37 * 45) + e.toString());
			}
		}
		executor = null;
	}
	
	/**
	 * The lowercased stream extension selects the writer type from the vhost's writers. The
	 * versionFile and waitForVideoKeyFrame flags are copied only here, so they must be set before
	 * the session's first packet.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		String ext = stream.getExt().toLowerCase();
		IMediaWriter mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
		mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return mediaWriter;
	}
	
	public void init()
	{
		recording = true;
	}

	public void startPublishing()
	{
		// A previous publish leaves recording false. That leftover state is cleared before a new
		// session starts.
		if (!recording)
			resetRecord();
		
		recording = true;
		publishing = true;
	}
	
	public void stopPublishing()
	{
		
	}
	
	/**
	 * Fresh lists are assigned rather than cleared, so lists already handed to recordWriter are
	 * not touched. Partial packet buffers, duration and codec ids are left as they are.
	 */
	public void resetRecord()
	{
		audioBuffers = new ArrayList();
		videoBuffers = new ArrayList();
		dataBuffers = new ArrayList();
		audioTimes = new ArrayList();
		videoTimes = new ArrayList();	
		dataTimes = new ArrayList();
		dataTypes = new ArrayList();
		
		lastAudioTime = -1;
		lastVideoTime = -1;
		lastDataTime = -1;
		
		audioEndTime = -1;		
		firstAudioTime = -1;
		videoEndTime = -1;		
		dataEndTime = -1;		
		firstVideoTime = -1;
		firstDataTime = -1;
		
		audioPacketCount = 0;	
		videoPacketCount = 0;
		dataPacketCount = 0;		

		chunkStartTime = -1;
		minFirstTime = -1;

		firstChunk = true;
		audioTimesAdjusted = false;
		videoTimesAdjusted = false;
		dataTimesAdjusted = false;
		timestampOffset = 0;
		mediaWriter = null;
		recordWriter = null;		
	}
	
	private final void ensureMediaWriter()
	{
		// Creates the writer pair once per session. If creation throws, mediaWriter stays null, so
		// the next packet tries again.
		if (mediaWriter != null)
			return;
		
		try
		{
			mediaWriter = createMediaWriter(stream);
			recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);
			duration = 0;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.endsWith(297 / 83, "") + e.toString());
			e.printStackTrace();
		}			
	}
	
	public void startVideoPacket() 
	{
		// An unfinished video packet is dropped with a warning, so the next fragments start a new
		// buffer.
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.equals("", 8 + 104));
			videoBuffer = null;
		}
	}

	public void addVideoData(byte[] data, int offset, int length, int videoPacketSize, long timecode)
	{
		ensureMediaWriter();
				
		try
		{	
			if (videoBuffer == null)
			{
				// The buffer holds exactly one packet. A fragment that would overfill it throws
				// BufferOverflowException, which the catch below logs.
				videoBuffer = ByteBuffer.allocate(videoPacketSize);
			}
			videoBuffer.put(data, offset, length);
			
			// The packet is complete only when the bytes received equal the announced size. For
			// example, a 300-byte packet arriving as 128, 128 and 44 bytes is flushed after the
			// third call. A zero-size packet is flushed at once without reading a codec.
			if (videoBuffer.position() == videoPacketSize)
			{
				// get video codec
				if (videoPacketSize > 0)
				{
					// The low four bits of the first byte give the video codec id; for example,
					// 0x17 gives 7.
					int codecId = videoBuffer.get(0) & 0x0F;
					synchronized(codecLock)
					{
						videoCodecId = codecId;
					}
				}
				flushVideoPacket(timecode);
			}
		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(JSON.equals("", -47 - -45) + e.toString());
			e.printStackTrace();
		}
	}
		
	public void startDataPacket() 
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.equals("", 120 - 5));
			dataBuffer = null;
		}
	}

	public void addDataData(byte[] data, int offset, int length, int dataPacketSize, long timecode)
	{
		ensureMediaWriter();
				
		try
		{	
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(dataPacketSize);
			
			dataBuffer.put(data, offset, length);

			if (dataBuffer.position() == dataPacketSize)
			{	
				boolean writeData = true;
				
				try
				{
					// a matching data packet carries metadata that goes to the writer instead of being recorded
					dataBuffer.flip();
					// The buffer was allocated at exactly dataPacketSize and is now full, so the
					// backing array is the whole packet.
					byte[] bytes = dataBuffer.array();

					if (bytes != null && bytes.length > 0)
					{
						int i = 0;
						
						// A single leading zero byte is skipped before AMF parsing.
						if (bytes[i] == 0)
							i++;
						
						AMFDataList list = new AMFDataList(bytes, i, bytes.length-i);
						if (list.size() >= 3)
						{	
							// A packet whose first two AMF values are strings matching two fixed
							// values carries metadata. Its third value's entries, from either an
							// object or a mixed array, are copied to the writer and the packet is
							// not queued.
							if (list.get(0).getType() == AMFData.DATA_TYPE_STRING && list.get(1).getType() == AMFData.DATA_TYPE_STRING)
							{
								String method = list.getString(0);
								String callback = list.getString(1);
								
								if (method.equals(Base64.endsWith(551 / 169, "")) && callback.equals(JSON.equals("", 33 * 17)))
								{
									writeData = false;
									
									if (list.get(2).getType() == AMFData.DATA_TYPE_OBJECT)
									{
										AMFDataObj amfObj = (AMFDataObj)list.get(2);
										for(String key : amfObj.getKeys())
										{
											AMFData metaValue = amfObj.get(key);
											// mediaWriter can be null when ensureMediaWriter
											// failed, and the entries are then dropped.
											if (mediaWriter != null)
												mediaWriter.putMetaData(key, metaValue);
										}
									}
									else if (list.get(2).getType() == AMFData.DATA_TYPE_MIXEDARRAY)
									{
										AMFDataMixedArray amfObj = (AMFDataMixedArray)list.get(2);
										for(String key : amfObj.getKeys())
										{
											AMFData metaValue = amfObj.get(key);
											if (mediaWriter != null)
												mediaWriter.putMetaData(key, metaValue);
										}
									}
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					// A parse failure leaves writeData true, so the packet is recorded as ordinary
					// data.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(JSON.equals("", 9 * 37) + e.toString());
				}
				
				// A metadata packet does not update lastDataTime, so the next data delta is
				// measured from the last recorded data packet.
				if (writeData)
					 flushDataPacket(timecode, stream.getDataType());
				else
					dataBuffer = null;
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(JSON.equals("", 43 + 42) + e.toString());
			e.printStackTrace();
		}
	}
	
	public void startAudioPacket() 
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.equals("", 735 / 137));
			audioBuffer = null;
		}
	}
	
	public void addAudioData(byte[] data, int offset, int length, int audioPacketSize, long timecode)
	{
		ensureMediaWriter();
				
		try
		{	
			if (audioBuffer == null)
			{
				audioBuffer = ByteBuffer.allocate(audioPacketSize);
			}
			
			if (length > 0)
				audioBuffer.put(data, offset, length);
			if (audioBuffer.position() == audioPacketSize)
			{
				// get audio codec
				if (audioPacketSize > 0)
				{
					// The high four bits of the first byte give the audio codec id. The mask
					// removes sign extension: 0xAF is -81 as a byte, shifts to 0xFA, and masks to
					// 10.
					int codecId = (audioBuffer.get(0) >> 4) & 0xf;
					synchronized(codecLock)
					{
						audioCodecId = codecId;
					}
				}
				flushAudioPacket(timecode);
			}
						
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.endsWith(100 + 52, "") + e.toString());
			e.printStackTrace();
		}
	}

	private final void flushVideoPacket(long timecode)
	{
		boolean lastVideoTimeWasEmpty = lastVideoTime == -1;
		// Timecodes 1000, 1040 and 1080 are stored as 1000, 40 and 40.
		long packetTimecode = lastVideoTimeWasEmpty ? 0 : (timecode - lastVideoTime);
		if (lastVideoTimeWasEmpty)
			packetTimecode = timecode;
		lastVideoTime = timecode;
		
		// When not recording, lastVideoTime still advances but the packet is dropped.
		if (recording)
		{
			// Rewinding lets the writer read the packet from its first byte.
			videoBuffer.rewind();
			videoBuffers.add(videoBuffer);
			videoTimes.add(new Long(packetTimecode));
			
			// -1 marks the other two kinds as absent in this call.
			flushReadyPackets(-1,  packetTimecode, -1);
		}
		videoBuffer = null;
	}

	private final void flushDataPacket(long timecode, int dataType)
	{
		boolean lastDataTimeWasEmpty = lastDataTime == -1;
		long packetTimecode = lastDataTimeWasEmpty ? 0 : (timecode - lastDataTime);
		if (lastDataTimeWasEmpty)
			packetTimecode = timecode;
		lastDataTime = timecode;
		
		if (recording)
		{
			dataBuffer.rewind();
			dataBuffers.add(dataBuffer);
			dataTimes.add(new Long(packetTimecode));
			// The data type is read from the stream at flush time and kept beside the buffer.
			dataTypes.add(new Integer(dataType));
			
			flushReadyPackets(-1, -1, packetTimecode);
		}
		dataBuffer = null;
	}

	private final void flushAudioPacket(long timecode)
	{
		boolean lastAudioTimeWasEmpty = lastAudioTime == -1;
		long packetTimecode = lastAudioTimeWasEmpty ? 0 : (timecode - lastAudioTime);
		if (lastAudioTimeWasEmpty)
			packetTimecode = timecode;
		lastAudioTime = timecode;
		
		if (recording)
		{
			audioBuffer.rewind();
			audioBuffers.add(audioBuffer);
			audioTimes.add(new Long(packetTimecode));
			
			// Audio follows the same delta scheme as video, and it is the only kind that passes
			// the first argument.
			flushReadyPackets(packetTimecode, -1, -1);
		}
		audioBuffer = null;
	}

	private final void flushReadyPackets(long audioPacketTimestep, long videoPacketTimestep, long dataPacketTimestep)
	{
		ensureMediaWriter();
		
		// A chunk spans at least 5000 ms, or the stream's buffer time if that is longer.
		int bufferTime = Math.max(5000, stream.getBufferTime());

		// initialized audio state variables (if needed)
		if (audioPacketTimestep >= 0)
		{
			audioPacketCount++;
			
			if (firstAudioTime == -1)
	     	{
	     		firstAudioTime = audioPacketTimestep;
	     		audioEndTime = audioPacketTimestep;
	     	}
	     	else
	     	{
	    		 audioEndTime += audioPacketTimestep;
	     	}			
	     	
		}
		// initialized video state variables (if needed)
		else if (videoPacketTimestep >= 0)
		{
			videoPacketCount++;
			
			if (firstVideoTime == -1)
	     	{
				firstVideoTime = videoPacketTimestep;
				videoEndTime = videoPacketTimestep;
	     	}
	     	else
	     	{
	    		 videoEndTime += videoPacketTimestep;
	     	}
		}
		// initialized data state variables (if needed)
		else if (dataPacketTimestep >= 0)
		{
			dataPacketCount++;
			
			if (firstDataTime == -1)
	     	{
	     		firstDataTime = dataPacketTimestep;
	     		dataEndTime = dataPacketTimestep;
	     	}
	     	else
	     	{
	    		 dataEndTime += dataPacketTimestep;
	     	}			
		}
		
		// set the start time for this chunk based on the accumulated times
		if (chunkStartTime == -1 && audioPacketCount > 0 && videoPacketCount > 0 && dataPacketCount > 0)
			chunkStartTime = Math.min(Math.min(firstAudioTime, firstVideoTime), firstDataTime);
		
		// set the start time for this chunk based on the accumulated times - if the we haven't started
		if (chunkStartTime == -1)
		{
			// Otherwise only the first kind present, checked in the order audio, video, data, is
			// used. It sets the start once it spans more than bufferTime; for example, audio from
			// 1000 with a 5000 ms buffer sets the start when audioEndTime passes 6000.
			if (audioPacketCount > 0)
			{
		     	if (audioEndTime > firstAudioTime + bufferTime)
		     		chunkStartTime = firstAudioTime;
			}
			else if (videoPacketCount > 0)
			{
				if (videoEndTime > firstVideoTime + bufferTime)
					chunkStartTime = firstVideoTime;
			}
			else if (dataPacketCount > 0)
			{
				if (dataEndTime > firstDataTime + bufferTime)
					chunkStartTime = firstDataTime;
			}
		}
     	
		// Nothing is handed over until startPublishing. A kind with no packets counts as
		// Long.MAX_VALUE, so it cannot hold the chunk back.
		if (publishing && chunkStartTime >= 0)
		{	
			long audioEndTime = (audioPacketCount > 0) ? this.audioEndTime : Long.MAX_VALUE;	
			long videoEndTime = (videoPacketCount > 0) ? this.videoEndTime : Long.MAX_VALUE;
			long dataEndTime = (dataPacketCount > 0) ? this.dataEndTime : Long.MAX_VALUE;

			// are we past the chunk time
			if (Math.min(audioEndTime, videoEndTime) >= chunkStartTime + bufferTime)
			{
				// get a count of packets we are sending
		     	int outAudioPacketCount = audioTimes.size();
		     	int outVideoPacketCount = videoTimes.size();
		     	int outDataPacketCount = dataTimes.size();

		     	// adjust the timecodes to start at zero
				if (firstChunk)
				{
					minFirstTime = Math.min(((audioPacketCount > 0) ? firstAudioTime : Long.MAX_VALUE), Math.min(((videoPacketCount > 0) ? firstVideoTime : Long.MAX_VALUE), ((dataPacketCount > 0) ? firstDataTime : Long.MAX_VALUE)));

					timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);
					audioTimesAdjusted = outAudioPacketCount > 0;
					videoTimesAdjusted = outVideoPacketCount > 0;
					dataTimesAdjusted = outDataPacketCount > 0;
				}
				// A kind first seen in a later chunk has its absolute first entry reduced by the
				// same offset; for example, with an offset of 1000, a first video time of 7000
				// becomes 6000.
				if (!audioTimesAdjusted && outAudioPacketCount > 0)
				{
					long time = ((Long)audioTimes.get(0)).longValue();
					audioTimes.set(0, new Long(time - timestampOffset));
					audioTimesAdjusted = true;
				}
				if (!videoTimesAdjusted && outVideoPacketCount > 0)
				{
					long time = ((Long)videoTimes.get(0)).longValue();
					videoTimes.set(0, new Long(time - timestampOffset));
					videoTimesAdjusted = true;
				}
				if (!dataTimesAdjusted && outDataPacketCount > 0)
				{
					long time = ((Long)dataTimes.get(0)).longValue();
					dataTimes.set(0, new Long(time - timestampOffset));
					dataTimesAdjusted = true;
				}

				// switch current data "out" buffer with the data still in the "in" buffer
				List curAudioBuffers = audioBuffers;
				List curVideoBuffers = videoBuffers;
				List curDataBuffers = dataBuffers;
				List curAudioTimes = audioTimes;
				List curVideoTimes = videoTimes;
				List curDataTimes = dataTimes;
				List curDataTypes = dataTypes;
				audioBuffers = new ArrayList();     	
				videoBuffers = new ArrayList();
				dataBuffers = new ArrayList();
				audioTimes = new ArrayList();     	
				videoTimes = new ArrayList();
				dataTimes = new ArrayList();
				dataTypes = new ArrayList();
				
				ListIterator it1 = null;
				ListIterator it2 = null;
				ListIterator it3 = null;
				
				// for this new packet group - look for audio past the start of the next packet group
				it1 = curAudioTimes.listIterator(curAudioTimes.size());
				it2 = curAudioBuffers.listIterator(curAudioBuffers.size());
				while(it1.hasPrevious() && it2.hasPrevious())
				{
					Object timeObj = it1.previous();
					Object bufferObj = it2.previous();
					long time = ((Long)timeObj).longValue();					
					// are we past the start of the next packet group yet
					if (minFirstTime + time < (chunkStartTime + bufferTime))
						break;
					audioTimes.add(0, timeObj);		     		
		     		audioBuffers.add(0, bufferObj);		     		
					it1.remove();
					it2.remove();
				}
				// for this new packet group - look for video past the start of the next packet group
				it1 = curVideoTimes.listIterator(curVideoTimes.size());
				it2 = curVideoBuffers.listIterator(curVideoBuffers.size());
				while(it1.hasPrevious() && it2.hasPrevious())
				{
					Object timeObj = it1.previous();
					Object bufferObj = it2.previous();
					long time = ((Long)timeObj).longValue();					
					// are we past the start of the next packet group yet
					if (minFirstTime + time < (chunkStartTime + bufferTime))
						break;
					videoTimes.add(0, timeObj);		     		
		     		videoBuffers.add(0, bufferObj);		     		
					it1.remove();
					it2.remove();
				}
				// for this new packet group - look for data past the start of the next packet group
				it1 = curDataTimes.listIterator(curDataTimes.size());
				it3 = curDataTypes.listIterator(curDataTypes.size());
				it2 = curDataBuffers.listIterator(curDataBuffers.size());
				// Data keeps three lists aligned: times, types and buffers.
				while(it1.hasPrevious() && it2.hasPrevious() && it3.hasPrevious())
				{
					Object timeObj = it1.previous();
					Object typeObj = it3.previous();
					Object bufferObj = it2.previous();
					long time = ((Long)timeObj).longValue();					
					// are we past the start of the next packet group yet
					if (minFirstTime + time < (chunkStartTime + bufferTime))
						break;
					dataTimes.add(0, timeObj);		     	
					dataTypes.add(0, typeObj);		     	
		     		dataBuffers.add(0, bufferObj);		     		
					it1.remove();
					it2.remove();
					it3.remove();
				}
				
				// write out the data ... this will process after we return out of this method
				if (recordWriter != null)
				{
					synchronized(recordWriter)
					{
						recordWriter.add(
							curAudioBuffers, curVideoBuffers, curDataBuffers, 
							curAudioTimes, curVideoTimes, curDataTimes, curDataTypes, 
							firstChunk, false
						);
						// setRunning(true) is set before submitting, so a chunk added before the
						// task starts does not submit the writer a second time.
						if (!recordWriter.isRunning())
						{
							recordWriter.setRunning(true);
							getExecutor().execute(recordWriter);
						}
					}					
				}
				
				// only first packet when we have a "next" packet will we subtract the minimum time
				firstChunk = false;

				// initialize for the next packet group
				chunkStartTime = chunkStartTime + bufferTime;				
			}
		}
	}
	
	/**
	 * Bytes still needed to finish the current packet. For example, a 300-byte packet with 128
	 * bytes buffered needs 172, and the full size is returned when no packet is in progress.
	 */
	public int getAudioMissing(int audioSize)
	{
		if (audioBuffer != null)	
			audioSize -= audioBuffer.position();
		return audioSize;
	}

	/**
	 * Same calculation for the video packet being assembled.
	 */
	public int getVideoMissing(int videoSize)
	{
		if (videoBuffer != null)	
			videoSize -= videoBuffer.position();
		return videoSize;
		
	}

	/**
	 * Same calculation for the data packet being assembled.
	 */
	public int getDataMissing(int dataSize)
	{
		if (dataBuffer != null)	
			dataSize -= dataBuffer.position();
		return dataSize;
	}

	public void publish()
	{
		try
		{
			// Only runs when at least one packet was flushed since the last reset.
			if (recording && (audioPacketCount + videoPacketCount + dataPacketCount > 0))
			{
				ensureMediaWriter();
				
				if (recordWriter != null)
				{
					synchronized(recordWriter)
					{
						// adjust the timecodes to start at zero
				     	int outAudioPacketCount = audioTimes.size();
				     	int outVideoPacketCount = videoTimes.size();
				     	int outDataPacketCount = dataTimes.size();
						// If no chunk has been cut yet, these lists are the first chunk and fix
						// the offset. Otherwise only late-appearing kinds get their first entry
						// adjusted.
						if (firstChunk && (outAudioPacketCount + outVideoPacketCount + outDataPacketCount > 0))
						{
							minFirstTime = Math.min(((audioPacketCount > 0) ? firstAudioTime : Long.MAX_VALUE), Math.min(((videoPacketCount > 0) ? firstVideoTime : Long.MAX_VALUE), ((dataPacketCount > 0) ? firstDataTime : Long.MAX_VALUE)));
							timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);
							audioTimesAdjusted = outAudioPacketCount > 0;
							videoTimesAdjusted = outVideoPacketCount > 0;
							dataTimesAdjusted = outDataPacketCount > 0;
						}
						else
						{
							if (!audioTimesAdjusted && outAudioPacketCount > 0)
							{
								long time = ((Long)audioTimes.get(0)).longValue();
								audioTimes.set(0, new Long(time - timestampOffset));
								audioTimesAdjusted = true;
							}
							if (!videoTimesAdjusted && outVideoPacketCount > 0)
							{
								long time = ((Long)videoTimes.get(0)).longValue();
								videoTimes.set(0, new Long(time - timestampOffset));
								videoTimesAdjusted = true;
							}
							if (!dataTimesAdjusted && outDataPacketCount > 0)
							{
								long time = ((Long)dataTimes.get(0)).longValue();
								dataTimes.set(0, new Long(time - timestampOffset));
								dataTimesAdjusted = true;
							}
						}
						// write out the data ... this will process after we return out of this method
						recordWriter.add(
							audioBuffers, videoBuffers, dataBuffers, 
							audioTimes, videoTimes, dataTimes, dataTypes, 
							firstChunk, true
						);
						if (!recordWriter.isRunning())
						{
							recordWriter.setRunning(true);
							getExecutor().execute(recordWriter);
						}
					}
					// wait releases the monitor and returns once the writer object is notified.
					// The duration is then read after the writer has stopped.
					synchronized(recordWriter)
					{
						if (recordWriter.isRunning())
							recordWriter.wait();
					}
					shutdownExecutor();
					duration = recordWriter.getDuration();
				}	
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.endsWith(-48 - 28, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			recording = false;
			publishing = false;
			resetRecord();
		}
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Runs only when the global logging value is set. For one specific mode it publishes the file
	 * path, last path segment, file size and length; any other mode publishes zero size and
	 * length.
	 */
	public void updateLoggingValues()
	{
		String loggingMode = (String)WMSLoggerFactory.getGlobalLogValue(Base64.endsWith(11 - 20, ""));
		if (loggingMode != null)
		{
			long size = 0;
			double len = 0;
			
			if (loggingMode.equals(Base64.endsWith(49 - 47, "")))
			{			
				File f = stream.getStreamFileForRead();
				String fullpath = f.getPath();
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(27 * 53, ""),fullpath);

				String fileName = "";
		    	// The file name is the last piece of the path after splitting on a fixed pattern.
		    	// An empty name is not published.
		    	String remain[] = fullpath.split(JSON.equals("", 495 / 150));
		    	if(remain.length>0)
		    		fileName = remain[remain.length-1];
				
				if(fileName.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(1347 / 246, ""),fileName);

				// A missing file reports size 0, and the length is duration divided by 1000.
				size = f.exists() ? f.length() : 0;
				len = duration/(double)1000;
				
				WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 345 / 86),new Long(size));
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-11 + 79, ""),new Double(len));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(63 * 63, ""),new Long(size));
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(51 + 103, ""),new Double(len));
			}
		}		
	}
	
	public double length()
	{
		// Returns duration divided by 1000; for example, 12500 gives 12.5.
		return duration/(double)1000;
	}
	
	public long size()
	{
		// Returns 0 when there is no file or it does not exist.
		long size = 0;
		File f = stream.getStreamFileForRead();
		if (f != null)
			size = (f.exists()) ? f.length() : 0;
		
		return size;
    }

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		// Read only when the writer is created, so a change takes effect in the next session.
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		// Like versionFile, this is copied to the writer only when the writer is created.
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	public int getVideoCodecId()
	{
		// The codec ids are written by the packet-receiving thread, so reads take codecLock.
		synchronized(codecLock)
		{
			return videoCodecId;
		}
	}
	public int getAudioCodecId()
	{
		synchronized(codecLock)
		{
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId)
	{
		// A value set here is replaced when the next complete video packet arrives.
		synchronized(codecLock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		// A value set here is replaced when the next complete audio packet arrives.
		synchronized(codecLock)
		{
			this.audioCodecId = audioCodecId;
		}
	}
		
}
