/*
 * Records a live stream into MP4 files through a QTWriterContext, which writes the media file plus
 * a temp file and has QTWriterUtils merge them and write the moov atom on close. startRecording
 * opens the output and starts a worker thread. Each work() call reads new packets from the
 * stream's play list and picks a start packet. It then filters the packets, makes their timecodes
 * relative to that start, and appends audio, H.264 video and data samples to the matching tracks.
 * Splitting by size, duration, schedule or timecode discontinuity closes the current file and
 * opens the next name from the file version delegate. File handles, tracks and per-segment flags
 * are shared by these paths and guarded by writeLock.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabParser;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class LiveStreamRecorderMP4 extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMP4> logClass = LiveStreamRecorderMP4.class;
	
	/**
	 * The output file; sample data is appended to it after the header or the loaded content.
	 */
	private RandomAccessFile mediaRaf = null;
	/**
	 * Temp output handed to the writer context; QTWriterUtils.flush merges it into mediaRaf when
	 * the file is closed.
	 */
	private RandomAccessFile tmpRaf = null;
	private File tmpFile = null;
	
	/**
	 * Absolute timecode of the packet the recording starts on, or -1 until one is chosen; written
	 * timecodes are relative to it.
	 */
	private long startTimecode = -1;
	/**
	 * Video packets are dropped until a keyframe arrives after each reset, so a file never starts
	 * on a dependent frame.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Sequence number of the last packet examined in the play list; work() resumes just after it.
	 */
	private long lastSeq = -1;
	/**
	 * Both counters are used only while choosing the start packet and build up across work() calls
	 * until one is found.
	 */
	private int videoFrameCount = 0;
	private int packetCount = 0;
	
	private QTWriterContext writerContext = null;

	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;

	/**
	 * One-shot flags, set again by resetState for each segment; videoSeen is not reset, so it
	 * covers the whole recorder.
	 */
	private boolean needAudioCodecInfo = true;
	private boolean needVideoCodecInfo = true;
	private boolean needDataCodecConfig = true;
	private boolean needAudioStart = true;
	private boolean needVideoStart = true;
	private boolean needOnTimeCoordInfo = true;
	private boolean videoSeen = false;
	
	private boolean warnUnsupportedAudio = true;
	private boolean warnUnsupportedVideo = true;
	
	/**
	 * Bytes of FLV tag header stripped before a payload is written: 1 by default, 2 once AAC is
	 * seen, 5 for H.264.
	 */
	private int videoHeaderSize = 1;
	private int audioHeaderSize = 1;
	/**
	 * Duration already in the file when appending; added to cue point timecodes so they match
	 * positions in the whole file.
	 */
	private long appendDurationMillis = 0;
	
	/**
	 * Lets closeOutputFiles send the write-complete and segment-end notices only once per file
	 * opened.
	 */
	private boolean segmentActive = true;

	private boolean recordOnMetaData = false;
	
	/**
	 * Type of the start packet; if it is audio, the first audio sample is written at timecode 0.
	 */
	private int startPacketType;
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	private boolean warnAudioOutOfOrder = true;
	private boolean warnVideoOutOfOrder = true;

	/**
	 * A recording is only written while both the media and temp files are open.
	 */
	private final boolean hasOpenFiles()
	{
		return (mediaRaf != null && tmpRaf != null);
	}
	
	private final void closeOutputFiles()
	{
	    synchronized(writeLock)
	    {
    		// Flush and the moov atom must be written before the handles close; without a writer
    		// context nothing is finalized.
    		if (writerContext != null && mediaRaf != null && tmpRaf != null)
    		{
    			QTWriterUtils.flush(mediaRaf, tmpRaf, writerContext);
    			QTWriterUtils.writeMOOVAtom(mediaRaf, writerContext);
    		}
    
    		if (mediaRaf != null)
    		{
    			try
    			{
    				mediaRaf.close();
    			}
    			catch (Exception e)
    			{
    			}
    		}
    		mediaRaf = null;
    
    		if (tmpRaf != null)
    		{
    			try
    			{
    				tmpRaf.close();
    			}
    			catch (Exception e)
    			{
    			}
    		}
    		tmpRaf = null;
    
    		// The temp file is only scratch space, so it is removed once merged.
    		if (tmpFile != null && tmpFile.exists())
    		{
    			try
    			{
    				tmpFile.delete();
    			}
    			catch (Exception e)
    			{
    			}
    		}
    		tmpFile = null;
	    
			// openFile sets segmentActive again, so each opened file gets at most one completion
			// notice.
			if (stream != null && segmentActive)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, new File(filePath));
				notifySegmentEnd(this);
				segmentActive = false;
			}
	    }
	}
	
	private final void openFile(File fOut, boolean appendFile)
	{
		try
		{
			// An append request is honored only if the file already exists; otherwise a new file
			// is written.
			if (appendFile)
				appendFile = fOut.exists();

			segmentActive = true;

			writerContext = new QTWriterContext();
			writerContext.setOutPath(fOut.getAbsolutePath());

			// Temp file sits beside the output under a name derived from its path; any stale copy
			// is deleted so it starts empty.
			tmpFile = new File(fOut.getAbsolutePath() + JSON.equals("", 37*57));
			if (tmpFile.exists())
			{
				try
				{
					tmpFile.delete();
				}
				catch (Exception e)
				{
				}
			}
			mediaRaf = new WowzaRandomAccessFile(fOut, Base64.endsWith(78+73,""));
			tmpRaf = new WowzaRandomAccessFile(tmpFile, JSON.equals("", 41-58));
			writerContext.setTmpOut(tmpRaf);	
			
			notifySegmentStart(this);

			if (mediaRaf != null && tmpRaf != null)
			{
				if (appendFile)
				{
					// If the existing file cannot be loaded for append it is truncated to zero
					// length.
					if (!QTWriterUtils.loadForAppend(mediaRaf, tmpRaf, writerContext))
					{
						try {mediaRaf.setLength(0);} catch(Exception e) {}
					}
					else
						this.appendDurationMillis = writerContext.getAppendDurationMillis();
				}

				if (!writerContext.isAppend())
					QTWriterUtils.writeNewFileHeader(mediaRaf, writerContext);
					
				// Both files are positioned at their end, so later samples go after the header or
				// the loaded content.
				mediaRaf.seek(mediaRaf.length());
				tmpRaf.seek(tmpRaf.length());
			}
			
			currentOutputFile = fOut.getAbsolutePath();
		}
		catch (Exception e)
		{
			// On failure the error is logged, currentOutputFile is left unchanged and fields set
			// so far stay as they are.
			WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 1027/151)+contextStr+Base64.endsWith(88+39,"")+fOut+JSON.equals("", 273/48)+e.toString());
		}
	}

	@Override
	public void onPublish()
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.equals("", 967/165)+contextStr+"");

		synchronized(writeLock)
		{
    		this.resetState();
    
    		File fOut = new File(baseFilePath);
    
    		openFile(fOut, true);
		}
	}
	
	@Override
	public void onUnPublish()
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.equals("", 84-26)+contextStr+"");

		synchronized(writeLock)
		{
			this.closeOutputFiles();
			this.resetState();
		}
	}
	
	private final void stopWorker(boolean waitForStop)
	{
		synchronized(writeLock)
		{
			// Only the quit request takes writeLock; the wait loop below runs outside it, because
			// work() and workStop() both need that lock.
			if (worker != null)
				worker.quit();
		}
		
		if (worker != null && waitForStop)
		{
			// Polls every millisecond until the worker reports it is no longer running.
			while(worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(583/117,"")+contextStr+JSON.equals("", 352/103)+e.toString());
				}
			}			
		}
	}
	
	@Override
	public void startRecording(IMediaStream stream, boolean appendFile)
	{
		this.startRecording(stream, null, appendFile, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean appendFile)
	{
		this.startRecording(stream, filePath, appendFile, null);
	}

	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String, Object>recorderParams, long segmentSize)
	{
		this.segmentSize = segmentSize;
		// splitType 2 means split by size, 3 by duration and 1 by schedule; all three pass
		// splitMode 1, which turns on splitting at timecode discontinuities.
		splitType = 2;
		startRecording(stream, filePath, false, recorderParams, 1);
	}


	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object>recorderParams, long segmentDuration)
	{
		this.segmentDuration = segmentDuration;
		splitType = 3;
		startRecording(stream, filePath, false, recorderParams, 1);
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object>recorderParams, String segmentSchedule)
	{
		// The scheduler is parsed and started with this recorder as its event handler before the
		// recording opens.
		this.segmentScheduler = CrontabParser.parseString(segmentSchedule, debugLog);
		this.segmentScheduler.setEventHandler(this);
		this.segmentScheduler.setLastRun();
		this.segmentScheduler.start();
		splitType = 1;
		startRecording(stream, filePath, false, recorderParams, 1);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean appendFile, Map<String, Object>recorderConfig)
	{
		this.startRecording(stream, filePath, appendFile, recorderConfig, 0);
	}

	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean appendFile, Map<String, Object>recorderConfig, int splitMode)
	{
		try
		{
			stopWorker(false);
			worker = null;	
			
			closeOutputFiles();
			this.stream = stream;
			this.appendFile = appendFile;

			// With no path given, the file is taken from the stream's own write location for its
			// name and query string.
			if (filePath == null)
				this.filePath = stream.getStreamFileForWrite(stream.getName(), Base64.endsWith(86+28,""), stream.getQueryStr()).getAbsolutePath();
			else
				this.filePath = filePath;

			debug(logClass, Base64.endsWith(4+75,"")+this.filePath);
			
			// baseFilePath is kept unversioned; onPublish reopens it.
			this.baseFilePath = this.filePath;
			
			this.recordStartTime = DateTime.now();
			this.segmentNumber = 0;
			
			streamNotifier = new LiveStreamRecordActionNotifier(this);
			this.stream.addClientListener(streamNotifier);

			this.startTimecode = -1;
			this.waitingForKeyFrame = true;
			this.lastSeq = -1;
			this.videoFrameCount = 0;
			this.packetCount = 0;

			// splitMode 0 leaves splitOnTcDiscontinuity as it was.
			if (splitMode == 1)
				splitOnTcDiscontinuity = true;
			else if (splitMode == 2)
				splitOnTcDiscontinuity = false;
			
			boolean appendRecording = false;
			File fOut = new File(this.filePath);
			// Appending needs three things: an append request, an existing file and no splitting.
			// Example: appendFile true and file present, but splitType 3, gives a new file.
			if (this.appendFile && (fOut.exists() && splitType == 0))
				appendRecording = true;
			
			// Without versioning the old file is deleted. With versioning, a new name comes from
			// the delegate when splitting or when the file exists.
			if (!appendRecording)
			{
				if (!this.versionFile)
				{
					try
					{
						fOut.delete();
					}
					catch (Exception e)
					{
					
					}
				}
				else if ((this.versionFile && splitType != 0) || (splitType == 0 && fOut.exists()))
				{
					if (fileVersionDelegate == null)
						fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
					
					fOut = new File(fileVersionDelegate.getFilename(this));
					this.filePath = fOut.getAbsolutePath();
				}
			}

			openFile(fOut, appendRecording);
			this.file = fOut;
			
			// The worker starts only if both files opened; otherwise nothing is recorded.
			if (this.hasOpenFiles())
			{
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 325/80)+contextStr+JSON.equals("", -53-(-36))+e.toString()); 
			e.printStackTrace();
		}
	}

	@Override
	public void stopRecording()
	{
		try
		{
			debug(logClass, Base64.endsWith(1081/230,"")+this.filePath);
			
			if (segmentScheduler != null)
				segmentScheduler.stop();
			
			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 64+116)+contextStr+JSON.equals("", 45+119)+e.toString()); 
			e.printStackTrace();
		}
	}
	
	private final void resetState()
	{
	    synchronized(writeLock)
	    {
    		startTimecode = -1;
    		waitingForKeyFrame = true;
    		lastSeq = -1;
    		videoFrameCount = 0;
    		packetCount = 0;
    		
    		needAudioCodecInfo = true;
    		needVideoCodecInfo = true;
    		needDataCodecConfig = true;
    		needAudioStart = true;
    		needVideoStart = true;
    		needOnTimeCoordInfo = true;
    
    		writerContext = null;
    		audioTrack = null;
    		videoTrack = null;
    		dataTrack = null;
    		
    		warnUnsupportedAudio = true;
    		warnUnsupportedVideo = true;
    		
    		appendDurationMillis = 0;
    		
    		audioOutOfOrderCount = 0;
    		videoOutOfOrderCount = 0;
    		
    		warnAudioOutOfOrder = true;
    		warnVideoOutOfOrder = true;
    	
    		lastAudioTimecode = -1;
    		lastVideoTimecode = -1;
    		lastDataTimecode = -1;
    		
    		currentDuration = 0;
    		currentSize = 0;
	    }
	}

	@Override
	public void workStop()
	{
		synchronized(writeLock)
		{
			closeOutputFiles();
			
			if (streamNotifier != null)
			{
				stream.removeClientListener(streamNotifier);
				streamNotifier = null;
			}
		}
	}

	/**
	 * Source of packets for work(); protected so another packet source can be supplied.
	 */
	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}
	
	@Override
	public void work()
	{
	    synchronized(writeLock)
	    {
    		if (stream == null || !hasOpenFiles())
    			return;
    		
    		List<AMFPacket> list = getPlayPackets();
    		if (list == null)
    			return;
    
    		int len = list.size();
    		if (len == 0)
    			return;
    
    		AMFPacket packet = null;
    		packet = list.get(0);
    		long firstSeq = packet.getSeq();
    		
    		// Resume index is lastSeq minus the first listed sequence plus one. Example: first
    		// 100, lastSeq 104 gives index 5. Negative means the list moved past lastSeq, so start
    		// at 0; an index at or past len means nothing is new.
    		int ii = 0;
    		if (lastSeq == -1)
    			ii = 0;
    		else
    			ii = (int)(lastSeq-firstSeq+1L);
    		
    		if (ii < 0)
    			ii = 0;
    		
    		if (ii >= len)
    			return;
    		
    		// Scans backward from the newest packet. Without start-on-keyframe, the newest audio
    		// or video packet starts the recording. Otherwise the newest video keyframe starts it,
    		// or an audio packet once more than 20 audio/video packets have been counted with no
    		// video frame.
    		if (startTimecode == -1)
    		{
    			for(int ip=len-1;ip>=0;ip--)
    			{
    				packet = list.get(ip);
    				int packetType = packet.getType();
    				if (packetType == IVHost.CONTENTTYPE_VIDEO || packetType == IVHost.CONTENTTYPE_AUDIO)
    				{
    					packetCount++;
    					if (!isStartOnKeyFrame())
    					{
    						ii = ip;
    						startTimecode = packet.getAbsTimecode();
    						startPacketType = packet.getType();
    						break;
    					}
    					else if (packetType == IVHost.CONTENTTYPE_VIDEO)
    					{
    						videoFrameCount++;
    						if (FLVUtils.isVideoKeyFrame(packet))
    						{
                                ii = ip;
                                startTimecode = packet.getAbsTimecode();
                                startPacketType = packet.getType();
                                break;
    						}
    					}
    					else
    					{
    						if (videoFrameCount == 0 && packetCount > 20)
    						{
                                ii = ip;
                                startTimecode = packet.getAbsTimecode();
                                startPacketType = packet.getType();
                                break;  							
    						}
    					}
    					
    				}
    			}
    		}
    		
    		// With no start found, nothing is written; lastSeq stays unchanged, so these packets
    		// are scanned again next time.
    		if (startTimecode < 0)
    			return;
    		
		
			for(int ip=ii;ip<len;ip++)
			{
				packet = list.get(ip);
				
				int packetType = packet.getType();
				// lastSeq advances before any filtering, so skipped packets are never revisited.
				lastSeq = packet.getSeq();
				byte[] audioBody = packet.getData();
				int packetSize = packet.getSize();
				
				if (packetType == IVHost.CONTENTTYPE_VIDEO)
					videoSeen = true;

				// Data packets are dropped when data recording is off, and onMetaData packets are
				// dropped unless recordOnMetaData is set.
				if ((packetType == IVHost.CONTENTTYPE_DATA0 || packetType == IVHost.CONTENTTYPE_DATA3) &&
						(!recordData || (!recordOnMetaData && FLVUtils.isOnMetadataPacket(packet))))
					continue;
				
				if (packetSize <= 0)
					continue;
				
				int tagData = packet.getFirstByte();

				boolean writePacket = true;
				if (waitingForKeyFrame && packetType == IVHost.CONTENTTYPE_VIDEO)
				{
					writePacket = false;
					if (FLVUtils.isVideoKeyFrame(packet))
					{
						writePacket = true;
						waitingForKeyFrame = false;
					}
				}
				
				if (packetType == IVHost.CONTENTTYPE_VIDEO && packetSize >= 2)
				{
					int avcPacketType = packet.getSecondByte();
					// Two-byte video packets matching these header bits and a second byte of 0 or
					// 1 hold only their header and are not written.
					if (packetSize == 2 && (tagData & 0x50) == 0x50 && (avcPacketType == 0 || avcPacketType == 1))
						writePacket = false;
					
					// only H.264 NAL unit packets are written
					if (FLVUtils.getVideoCodec(tagData) == IVHost.CODEC_VIDEO_H264 && avcPacketType != 1)
						writePacket = false;
				}				
				do 
				{
					if (packetType == IVHost.CONTENTTYPE_AUDIO && packetSize >= 2)
					{
						int aacPacketType = packet.getSecondByte();
						// only raw AAC packets are written
						if (FLVUtils.getAudioCodec(tagData) == IVHost.CODEC_AUDIO_AAC && aacPacketType != 1)
							writePacket = false;
					}
				} while(false);
				
				if (!writePacket)
					continue;
				
		        // Example: start 5000 and packet 7500 give timecode 2500.
		        long timecode = (packet.getAbsTimecode()-startTimecode);
		        
		        currentDuration = timecode;
   	        	currentSize = file.length() + packet.getSize();

		        // Once set, splitNow stays set until splitSegment clears it. Example for size:
		        // segmentSize 10000000, file 9999500 and packet 600 trigger a split. For duration,
		        // timecode 60000 with segmentDuration 60000 triggers one.
		        if (!splitNow)
		        {
		        	switch(splitType)
		        	{
		        		case 2:
		        			if ((file.length() + packet.getSize()) > segmentSize)
		        				splitNow = true;
		        			break;
		        		case 3:
		        			if (timecode >= segmentDuration)
		        				splitNow = true;
		        			break;
		        	}
		        }

		        if (packetType == IVHost.CONTENTTYPE_AUDIO)
		        {
		        	// An out-of-order audio packet is warned about once, counted and ends this
		        	// pass. Since lastSeq already points at it, the next pass resumes after it.
		        	if (lastAudioTimecode >= 0 && packet.getAbsTimecode() < lastAudioTimecode)
		        	{
		        		if (warnAudioOutOfOrder)
		        		{
		        			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.endsWith(56-(-35),"")+contextStr+JSON.equals("", 44+39)+packet.getAbsTimecode()+""+lastAudioTimecode); 
		        			warnAudioOutOfOrder = false;
		        		}
	        			audioOutOfOrderCount++;
		        		break;
		        	}
		        	lastAudioTimecode = packet.getAbsTimecode();
		        	audioOutOfOrderCount = 0;
		        	
		        	int tagCodec = FLVUtils.getAudioCodec(tagData);
	         		if (tagCodec == IVHost.CODEC_AUDIO_AAC || tagCodec == IVHost.CODEC_AUDIO_MP3 || tagCodec == IVHost.CODEC_AUDIO_SPEEX)
	         		{
	         			// Audio starts a split only if the stream has never carried video;
	         			// otherwise splits wait for a video keyframe.
	         			if (splitNow && !videoSeen)
	         			{
	        				debug(logClass, Base64.endsWith(77+48,"")+timecode+Base64.endsWith(57*25,"")+file.getName()+JSON.equals("", 31*25)+file.length()+Base64.endsWith(1074/156,"")+packetSize);
	        				splitSegment(packet);
	         			}
	         			
	         			// Codec info is extracted once per segment into the audio track; MP3 and
	         			// Speex keep the current audioHeaderSize, which is 1 unless AAC was seen
	         			// earlier.
	         			if (needAudioCodecInfo)
	        			{
	        				if (tagCodec == IVHost.CODEC_AUDIO_AAC)
		             		{
		        				audioHeaderSize = 2;
	             				if (audioTrack == null)
	        						audioTrack = writerContext.getAudioTrack();
	             				QTWriterUtils.extractAACCodecInfoFromStream(stream, audioTrack, packet.getAbsTimecode());
		             		}
	        				else if (tagCodec == IVHost.CODEC_AUDIO_MP3)
		             		{
	             				if (audioTrack == null)
	        						audioTrack = writerContext.getAudioTrack();
	             				QTWriterUtils.extractMP3CodecInfoFromPacket(audioBody, audioTrack);
		             		}
	        				else if (tagCodec == IVHost.CODEC_AUDIO_SPEEX)
		             		{
	             				if (audioTrack == null)
	        						audioTrack = writerContext.getAudioTrack();
	        					QTWriterUtils.extractSpeexCodecInfoFromPacket(audioBody, audioTrack);
		             		}
	        				
		     				needAudioCodecInfo = false;
	        			}
	         			
	     				// If the recording started on an audio packet, its first sample is placed
	     				// at zero.
	     				if (needAudioStart)
	    	            {
	     					if (startPacketType == IVHost.CONTENTTYPE_AUDIO)
	     						timecode = 0;
	    	        	    needAudioStart = false;
	    	            }
		
	     				// Writes the payload after the header, with the millisecond timecode
	     				// converted to track units.
	     				audioTrack.addPacket(mediaRaf, audioBody, audioHeaderSize, packetSize-audioHeaderSize, false, audioTrack.millisToTimecode(timecode));
	         		}
			    	else
		    		{
	            		// Unsupported codecs are skipped, with one warning per segment.
	            		if (warnUnsupportedAudio)
            			{
	            			String audioCodecStr = MediaUtils.audioCodecTypeToString(tagCodec);
	            			WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(117-112,"")+contextStr+JSON.equals("", -51-(-50))+audioCodecStr);
	            			warnUnsupportedAudio = false;
            			}
		    		}
		        }
				else if (packetType == IVHost.CONTENTTYPE_DATA0 || packetType == IVHost.CONTENTTYPE_DATA3)
				{
					// out-of-order data packets are skipped
					if (lastDataTimecode >= 0 && packet.getAbsTimecode() < lastDataTimecode)
		        	{
		        		continue;
		        	}
		        	lastDataTimecode = packet.getAbsTimecode();

	        		if (needDataCodecConfig)
					{
	        			// The data track is configured once per segment with sample type 3 and a
	        			// timescale of 1000, so its units are milliseconds.
	        			if (dataTrack == null)
	        				dataTrack = writerContext.getDataTrack();
	        			if (dataTrack != null)
	        			{
		        			QTWriterContextTrackCodecConfig wtc = new QTWriterContextTrackCodecConfig();
		        			wtc.addDataType(JSON.equals("", 5*21));
		        			wtc.addDataType(JSON.equals("", 39*53));
		        			dataTrack.addCodecConfig(wtc);
		        			dataTrack.setSampleType(3);
		        			dataTrack.setTimescale(1000);
		        			needDataCodecConfig = false;
	        			}
					}
	        		
	        		// A timing-coordination packet at time 0 is written once per segment, before
	        		// the first data sample.
	        		if (this.needOnTimeCoordInfo)
	        		{
	        			byte[] onTimeCoordInfoPacketBytes = dataTrack.getOnTimeCoordInfoPacket(0.0);
        				if (onTimeCoordInfoPacketBytes != null)
        				{
        					dataTrack.addPacket(mediaRaf, onTimeCoordInfoPacketBytes, 0, onTimeCoordInfoPacketBytes.length, false, dataTrack.millisToTimecode(0));
        				}
        				needOnTimeCoordInfo = false;
	        		}
        			
        			// Cue point timecodes are rewritten to their position in the file. Example:
        			// appendDurationMillis 30000 and timecode 1500 give 31500. When null is
        			// returned, the original packet is written.
        			AMFPacket updatedPacket = FLVUtils.updateOnCuePointTimecode(packet, timecode + appendDurationMillis);
					if (updatedPacket != null)
					{
        				packet = updatedPacket;
        				audioBody = packet.getData();
				    	packetSize = packet.getSize();
					}
        			
        			dataTrack.addPacket(mediaRaf, audioBody, 0, packetSize, false, dataTrack.millisToTimecode(timecode));
	         	}
			    else if (packetType == IVHost.CONTENTTYPE_VIDEO)
			    {
			    	// Out-of-order video is handled as audio is: one warning, a count, and the
			    	// pass ends.
			    	if (lastVideoTimecode >= 0 && packet.getAbsTimecode() < lastVideoTimecode)
		        	{
			    		if (warnVideoOutOfOrder)
		        		{
		        			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.equals("", 45*23)+contextStr+Base64.endsWith(25*25,"")+packet.getAbsTimecode()+""+lastVideoTimecode); 
		        			warnVideoOutOfOrder = false;
		        		}
		        		videoOutOfOrderCount++;
		        		break;
		        	}
		        	lastVideoTimecode = packet.getAbsTimecode();
		        	videoOutOfOrderCount = 0;
		        	
		        	int tagCodec = FLVUtils.getVideoCodec(tagData);
		        	if (tagCodec == IVHost.CODEC_VIDEO_H264)
					{
						boolean keyframe = FLVUtils.isVideoKeyFrame(packet);
				         
				         if (keyframe)
				         {
				        	// Splits happen only on keyframes, so the new file starts with a
				        	// decodable frame. The reset clears the tracks, so the flags below
				        	// fetch them from the new context.
				        	if (splitNow)
				        	{
				        		debug(logClass, Base64.endsWith(26-(-59),"")+timecode+Base64.endsWith(58+15,"")+file.getName()+JSON.equals("", 567/132)+file.length()+Base64.endsWith(19*25,"")+packetSize);
				        		splitSegment(packet);
				        	}
				        }
							
				        if (needVideoCodecInfo)
				        {
							if (tagCodec == IVHost.CODEC_VIDEO_H264)
							{
								// H.264 payloads start after a 5-byte header.
								videoHeaderSize = 5;
								if (videoTrack == null)
									videoTrack = writerContext.getVideoTrack();
								QTWriterUtils.extractH264CodecInfoFromStream(stream, videoTrack, packet.getAbsTimecode());
							}
							
							needVideoCodecInfo = false;
				        }
	        			
		     			if (needVideoStart)
			            {
		    				if (moveFirstVideoFrameToZero)
		    					timecode = 0;
		    				needVideoStart = false;
			            }
		        		
			         	// dt is the composition offset in track units. It is computed as the
			         	// difference of two converted timecodes so that its rounding matches the
			         	// sample's own timestamp. Example: timecode 1000 and offset 66 give dt =
			         	// ts(1066) - ts(1000).
			         	long dt = 0;
				        if (tagCodec == IVHost.CODEC_VIDEO_H264 && packetSize > 5)
						{
							long offset = FLVUtils.getVideoTimecodeOffset(audioBody);
							if (offset != 0)
							{
								long t1 = timecode + offset;
								long ts1 = videoTrack.millisToTimecode(t1);
								long ts2 = videoTrack.millisToTimecode(timecode);
								dt = ts1 - ts2;
							}
						}
		
						videoTrack.addPacket(mediaRaf, audioBody, videoHeaderSize, packetSize-videoHeaderSize, keyframe, videoTrack.millisToTimecode(timecode), dt);
					}            		
		        	else
		    		{
	            		if (warnUnsupportedVideo)
            			{
	            			String videoCodecStr = MediaUtils.videoCodecTypeToString(tagCodec);
	            			WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(41*23,"")+contextStr+JSON.equals("", 619/116)+videoCodecStr);
	            			warnUnsupportedVideo = false;
            			}
		    		}
			    }
	        }
			
			// An in-order packet resets its type's count, and each out-of-order packet ends a
			// pass. So more than 10 in a row is treated as a discontinuity: last timecodes are
			// cleared so new packets are accepted, and a new segment may start at the last packet
			// read.
			if (audioOutOfOrderCount > 10 || videoOutOfOrderCount > 10)
			{
	        	WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", 49*15)+contextStr+JSON.equals("", 23*61)+audioOutOfOrderCount+""+videoOutOfOrderCount+JSON.equals("", 3-(-8))); 
	        	audioOutOfOrderCount = 0;
	        	videoOutOfOrderCount = 0;
	        	
        		audioOutOfOrderCount = 0;
	        	videoOutOfOrderCount = 0;
        		
	        	warnAudioOutOfOrder = true;
        		warnVideoOutOfOrder = true;
        	
        		lastAudioTimecode = -1;
        		lastVideoTimecode = -1;
        		lastDataTimecode = -1;
				
				if (splitOnTcDiscontinuity)
				{
		        	WMSLoggerFactory.getLogger(logClass).info(JSON.equals("", 53*59)+contextStr+JSON.equals("", 45*63));
		        	          
					splitSegment(packet);
				}
			}
	    }
	}
	
	/**
	 * Whether onMetaData packets are written into the data track; it is not cleared by resetState.
	 */
	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}
	
	/**
	 * Starts the next segment. lastSeq survives the reset so the play list scan continues,
	 * segmentNumber is bumped before the delegate names the file, and an existing file of that
	 * name is deleted. The new file opens without append, and its start timecode is the packet
	 * that caused the split.
	 */
	private final void splitSegment(AMFPacket packet)
	{
		long lastSeqSaved = this.lastSeq;
		
		this.closeOutputFiles();
		this.resetState();
		this.lastSeq  = lastSeqSaved;
		
		segmentNumber++;
		
		if (fileVersionDelegate == null)
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();

		file = new File(fileVersionDelegate.getFilename(this));
		filePath = file.getAbsolutePath();
	    debug(logClass, JSON.equals("", 9*23)+filePath);

	    if (file.exists())
	    {
	    	try
	    	{
	    		file.delete();
	    	}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", 27*5)+contextStr+Base64.endsWith(74+37,"")+e);
	    	}
	    }
	    
	    openFile(file, false);
	
	    startTimecode = packet.getAbsTimecode();
	    splitNow = false;
	}
}
