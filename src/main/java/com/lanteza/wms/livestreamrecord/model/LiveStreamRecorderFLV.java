/*
 * Records a live stream into FLV files, either one file or a series of segments split by size,
 * duration, an external schedule or a timecode break. A startRecording overload resolves the
 * output path, opens the file, writes an FLV header with the given metadata and starts a daemon
 * worker. The worker repeatedly calls work(), which picks up packets from the stream's play list
 * after the last written sequence number, filters them and writes them as FLV tags. Publish,
 * unpublish and segment splits close and reopen files through shared state guarded by writeLock.
 * closeFile patches the final duration into the file and fires the write-complete and segment-end
 * notifications.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabParser;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class LiveStreamRecorderFLV extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMP4> CLASS = LiveStreamRecorderMP4.class;
	
	/**
	 * Null whenever no file is open; work() writes nothing while it is null.
	 */
	private FileOutputStream outputStream = null;
	/**
	 * Offset added to every written tag timecode so an appended file or a republished stream
	 * continues where the previous data ended.
	 */
	private long baseTimecode = 0;
	/**
	 * Absolute timecode that maps to zero in the current file; -1 means the starting packet has
	 * not been chosen yet.
	 */
	private long segmentStartTimecode = -1;
	/**
	 * While true, video packets that are not key frames are dropped, so each file opens on a key
	 * frame.
	 */
	private boolean awaitingKeyFrame = true;
	/**
	 * Sequence number of the last packet consumed from the play list; -1 means start from the
	 * first packet available.
	 */
	private long lastSeq = -1;
	/**
	 * Timecode of the last tag written, including baseTimecode; -1 means nothing has been written
	 * since the last reset.
	 */
	private long recordedTimecode = -1;
	/**
	 * Video packets seen while scanning backwards for a start packet; counts stay across work()
	 * calls until resetState.
	 */
	private int videoPacketCount = 0;
	private int scannedPacketCount = 0;
	/**
	 * Set after each reset so the stream's codec config packet is written once before the first
	 * audio or video tag of a file.
	 */
	private boolean needAudioConfig = true;	
	private boolean needVideoConfig = true;
	private boolean videoWritten = false;
	/**
	 * Guards closeFile so the segment-end notifications fire once per opened file.
	 */
	private boolean segmentOpen = true;
	private Map<String, Object> metadata = null;
	/**
	 * Last accepted audio, video and data timecodes, used to reject packets that go backwards in
	 * time; -1 means none yet.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastCuePointTimecode = -1;
	/**
	 * Number of consecutive backwards packets; above 10 in one work() pass the ordering state is
	 * reset.
	 */
	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	/**
	 * Each out-of-order warning is logged once until the ordering state is reset.
	 */
	private boolean warnAudioOrder = true;
	private boolean warnVideoOrder = true;

	private final void closeFile()
	{
		// Decides whether the close steps after the lock run, so nothing is notified when no file
		// was open or close failed.
		boolean fileClosed = false;
    	synchronized(writeLock)
    	{    		
	        if (outputStream != null)
	        {
	            try
	            {
	                outputStream.close();
        			fileClosed = true;
	            }
	            catch (Exception e)
	            {
	                WMSLoggerFactory.getLogger(CLASS).error(contextStr+Base64.endsWith(153,"")+e.toString());
	            }
	        }
	
	        // Cleared even when close threw, so the stream is never reused.
	        outputStream = null;
    	}
    	
        if (fileClosed)
        {
        	File file = new File(filePath);
	        if (recordedTimecode != -1)
	        {
	            // FLV duration is in seconds, e.g. a recordedTimecode of 90500 writes 90.5.
	            double secs = ((double)recordedTimecode)/1000.0;
	            if (file.exists())
	            	FLVUtils.writeDuration(file, secs);
	        }
	        	
	        if (stream != null && segmentOpen)
	        {
	        	stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, file);
	        	notifySegmentEnd(this);
	        	segmentOpen = false;
	        }
        } 		
	}
	
	
	private final void openFile(File file, boolean append)
	{
		try
		{
			// A failure is only logged, leaving outputStream as it was; callers check it for null
			// before writing.
			outputStream = new FileOutputStream(file, append);
	        notifySegmentStart(this);
	    	segmentOpen = true;
	    	currentOutputFile = file.getAbsolutePath();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(contextStr+Base64.endsWith(3,"")+file+Base64.endsWith(205,"")+e.toString());
		}		
	}
	
    /**
     * Asks the worker to quit while holding writeLock, so it cannot stop in the middle of a work()
     * pass; with wait set, it then polls every millisecond until the thread has finished.
     */
    private final void stopWorker(boolean wait)
    {
        synchronized(writeLock)
        {
            if (worker != null)
                worker.quit();
        }

        if (worker != null && wait)
        {
            while(worker.running())
            {
                try
                {
                    Thread.sleep(1);
                }
                catch (Exception e)
                {
		            WMSLoggerFactory.getLogger(CLASS).error(contextStr+JSON.equals("",4)+e.toString());
                }
            }
        }    	
    }

	@Override
    public void startRecording(IMediaStream stream, boolean append)
    {
        // The overloads without a splitOnTc argument pass 0, keeping the current
        // timecode-discontinuity setting.
        this.startRecording(stream, null, append, null);
    }	
	
	@Override
    public void startRecording(IMediaStream stream, String path, boolean append)
    {
        this.startRecording(stream, path, append, null);
    }
    
	@Override    
    public void startRecordingSegmentBySize(IMediaStream stream, String path, Map<String, Object> arguments, long size)
    {
        // Segment modes store their limit and split type, never append, and pass 1 so a timecode
        // discontinuity also starts a new segment.
        this.segmentSize = size;
        this.splitType = 2;
        this.startRecording(stream, path, false, arguments, 1);
    }
	
	@Override    
    public void startRecordingSegmentByDuration(IMediaStream stream, String path, Map<String, Object> arguments, long duration)
    {
        this.segmentDuration = duration;
        this.splitType = 3;
        this.startRecording(stream, path, false, arguments, 1);
    }

	@Override	
	public void startRecordingSegmentBySchedule(IMediaStream stream, String path, Map<String, Object> arguments, String segmentSchedule)
	{
	    // The parsed schedule is started with this recorder as its event handler; splits happen
	    // when the splitNow field is set, which work() checks on each written packet.
	    segmentScheduler = CrontabParser.parseString(segmentSchedule, debugLog);
	    segmentScheduler.setEventHandler(this);
	    segmentScheduler.setLastRun();
	    segmentScheduler.start();
	    
	    splitType = 1;		
        this.startRecording(stream, path, false, arguments, 1);
	}
	
	@Override	
	public void startRecording(IMediaStream stream, String path, boolean append, Map<String, Object> arguments)
	{
		this.startRecording(stream, path, append, arguments, 0);
	}
		
	@Override	
    public void startRecording(IMediaStream stream, String path, boolean append, Map<String, Object> arguments, int splitOnTc)
    {
        try
        {
        	// Any previous recording is stopped without waiting and its file closed before the
        	// fields are reused.
        	stopWorker(false);
        	worker = null;
        	closeFile();
        	
            this.stream = stream;
            this.appendFile = append;
            if (path == null)
            	this.filePath = stream.getStreamFileForWrite(stream.getName(),Base64.endsWith(343,""), stream.getQueryStr()).getAbsolutePath();
            else
	            this.filePath = path;
            this.baseFilePath = this.filePath;
            this.recordStartTime = DateTime.now();
            segmentNumber = 0;
            
            // The listener is registered on each start; workStop removes it.
            streamNotifier = new LiveStreamRecordActionNotifier(this);
            this.stream.addClientListener(streamNotifier);
            
            segmentStartTimecode = -1;
            awaitingKeyFrame = true;
            lastSeq = -1;
            recordedTimecode = -1;
            baseTimecode = 0;
            videoPacketCount = 0;
            scannedPacketCount=0;
            
            // 1 forces splitting on timecode discontinuity, 2 disables it, anything else keeps the current setting
            if (splitOnTc == 1)
            	splitOnTcDiscontinuity = true;
            else if(splitOnTc == 2)
            	splitOnTcDiscontinuity = false;

            boolean isNewFile = false;
            File file = new File(filePath);
        	// Appending continues only for unsegmented recordings of an existing file: the last
        	// tag timecode becomes the base, the file is opened in append mode and no new header
        	// is written.
        	if (append && (file.exists() && splitType == 0))
            {
            	baseTimecode = FLVUtils.getLastTC(file);
    			isNewFile = true;
            }

        	// Without versioning an existing file is overwritten; with versioning a new name comes
        	// from the delegate when segmenting or when the file already exists.
        	if (!isNewFile)
        	{
                if (!versionFile)
                {
                    try
                    {
                        file.delete();                    
                    }
                    catch (Exception e)
                    {
                    	
                    }
                }
                else if ((versionFile && splitType != 0) || (splitType == 0 && file.exists()))
                {
                	if (fileVersionDelegate == null)
                		fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
                	
                	file = new File(fileVersionDelegate.getFilename(this));
                	filePath=file.getAbsolutePath();
                }        		        		
        	}
        	
        	openFile(file, isNewFile);
        	
        	this.file = file;
        	
            // The worker only starts if the file opened; the metadata is kept so each later
            // segment gets the same header.
            if (outputStream != null)
            {
            	if (!isNewFile)
            	{
            		if (this.stream != null)
            			this.stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(this.stream, arguments); 
            		this.metadata = arguments;
            		FLVUtils.writeHeader(outputStream, 0.0, arguments);                	
            	}

	            worker = new LiveStreamRecorderWorker(this);
	            worker.setDaemon(true);
	            worker.start();            
            }
                
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(contextStr+Base64.endsWith(117,"")+e.toString());
            e.printStackTrace();
        }
    }
    
    @Override
    public void stopRecording()
    {
        try
        {
        	// The scheduler is stopped first so it cannot request a split while the worker is
        	// stopping; the file itself is closed through workStop.
        	if (segmentScheduler != null)
        		segmentScheduler.stop();
        	
        	stopWorker(true);
        	worker = null;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(contextStr+Base64.endsWith(70,"")+e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Prepares state for a new file or publish while keeping the timeline: e.g. if 60000 ms were
     * recorded, the next data is written from 60000. splitSegment resets baseTimecode to zero
     * afterwards.
     */
    private final void resetState()
    {
    	synchronized(writeLock)
    	{
	        if (recordedTimecode != -1)
	            baseTimecode = recordedTimecode;
	
	        segmentStartTimecode = -1;
	        awaitingKeyFrame = true;
	        lastSeq = -1;
	        recordedTimecode = -1;
	        videoPacketCount = 0;
	        scannedPacketCount=0;
	        needAudioConfig = true;
	        needVideoConfig = true;
	        this.audioOutOfOrderCount = 0;
	        this.videoOutOfOrderCount = 0;
	        warnAudioOrder = true;
	        warnVideoOrder = true;
	        
	        lastAudioTimecode = -1;
	        lastVideoTimecode = -1;
	        lastCuePointTimecode = -1;
    		// currentDuration and currentSize describe the open segment, so they restart at zero.
    		currentDuration = 0;
    		currentSize = 0;
    	}
    }
    
	/**
	 * A new publish reopens the current path in append mode, so data from the republished stream
	 * follows on in the same file.
	 */
	@Override
	public void onPublish()
	{
    	synchronized(writeLock)
    	{
	    	resetState();
	    	openFile(new File(filePath), true);
    	}
    }
	
	@Override
	public void onUnPublish()
	{
    	synchronized(writeLock)
    	{
	        // Closes and notifies first, so the duration is written before resetState folds
	        // recordedTimecode into baseTimecode.
	        closeFile();
	    	resetState();
    	}
    }
	
	@Override
	public void workStop()
	{
    	// Called when the worker stops: the file is closed and the listener added in
    	// startRecording removed.
    	synchronized(writeLock)
    	{
	        closeFile();
    	}
        
    	if (streamNotifier != null)
    	{
	        stream.removeClientListener(streamNotifier);
	        streamNotifier = null;
    	}
    }
	
	/**
	 * Packets are read through this method so a subclass can give work() another packet source.
	 */
	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}
	
	/**
	 * Each pass runs under writeLock and handles only packets not yet written, found by sequence
	 * number.
	 */
	@Override
    public void work()
    {
    	synchronized(writeLock)
    	{
	        if (stream != null && outputStream != null)
	        {
	        	List<AMFPacket> playPackets = getPlayPackets();
	            if (playPackets != null)
	            {
	                int len = playPackets.size();
	                if (len != 0)
	                {
	                    AMFPacket packet = playPackets.get(0);
	                    long firstSeq = packet.getSeq();
	                    // Index of the first unwritten packet: e.g. with first sequence 100 and
	                    // lastSeq 104, pos is 5. If the list has moved past lastSeq the index is
	                    // negative and writing resumes at the oldest packet held.
	                    int pos = lastSeq == -1 ? 0 : (int)(lastSeq - firstSeq + 1);
	                    if (pos < 0)
	                        pos = 0;
	
	                    if (pos < len)
	                    {
	                        // The start packet is chosen by scanning from the newest packet back:
	                        // without start-on-key-frame the newest audio or video packet is used;
	                        // otherwise the newest video key frame. If no video has been seen
	                        // after more than 20 scanned packets, an audio packet is used so
	                        // audio-only streams still record.
	                        if (segmentStartTimecode == -1)
	                        {
	                        	// scan backwards for the packet to start recording from
	                        	for(int i=len-1; i>=0; i--)
	                        	{
	                        		packet = playPackets.get(i);
	                        		int type = packet.getType();
	                        		if (type == IVHost.CONTENTTYPE_VIDEO || type == IVHost.CONTENTTYPE_AUDIO)
	                        		{
	                        			scannedPacketCount++;
	                        			if (!isStartOnKeyFrame())
	                        			{
	                        				pos = i;
	                        				segmentStartTimecode = packet.getAbsTimecode();
	                        				break;
	                        			}
	                        			else if (type == IVHost.CONTENTTYPE_VIDEO)
	                        			{
	                        				videoPacketCount++;
	                        				if (FLVUtils.isVideoKeyFrame(packet))
	                        				{
	                        					pos = i;
	                        					segmentStartTimecode = packet.getAbsTimecode();
	                        					break;
	                        				}
	                        			}
	                        			else if (videoPacketCount==0 && scannedPacketCount>20)
	                        			{
	                        				pos = i;
	                        				segmentStartTimecode = packet.getAbsTimecode();
	                        				break;
	                        			}	                        				
	                        		}
	                        	}
	                        }

	                        // If no start packet was found this pass, nothing is written and
	                        // lastSeq is unchanged, so the next pass scans again.
	                        if (segmentStartTimecode >= 0)
	                        {
		                        while (pos < len)
		                        {
		                        	boolean isChunkValid = true;
		                            
		                            packet = playPackets.get(pos);
		                            pos++;
		                            int packetType = packet.getType();
		                            // lastSeq moves past every examined packet, including skipped
		                            // ones, so none is considered twice.
		                            lastSeq = packet.getSeq();
		            				int packetLen = packet.getSize();

		            				// skip data that isn't being recorded
		            				if (!isRecordData() && packetType != IVHost.CONTENTTYPE_VIDEO && packetType != IVHost.CONTENTTYPE_AUDIO)
		            					continue;
		
		                            if (packetType == IVHost.CONTENTTYPE_VIDEO)
		                            	videoWritten = true;
		                            
		                            if (awaitingKeyFrame && packetType == IVHost.CONTENTTYPE_VIDEO)
		                            {	        
		                                if (!FLVUtils.isVideoKeyFrame(packet))
		                                    isChunkValid = false;
		                                else
		                                    awaitingKeyFrame = false;
		                            }
		
		                            if (packetType == IVHost.CONTENTTYPE_VIDEO && packetLen >= 2)
		                            {
		                                int firstByte = packet.getFirstByte();
		                                int secondByte = packet.getSecondByte();
		
		                                // Two-byte video packets matching this header mask with a
		                                // second byte of 0 or 1 carry no frame data and are
		                                // dropped.
		                                if (packetLen == 2 && ((firstByte&0x50) == 0x50) && (secondByte == 0 || secondByte == 1))
		                                    isChunkValid = false;
		
		                                // only its NALU packets are written
		                                if (FLVUtils.getVideoCodec(firstByte) == IVHost.CODEC_VIDEO_H264 && secondByte != 1)
		                                    isChunkValid = false;
		                            }
		
		                            if (packetType == IVHost.CONTENTTYPE_AUDIO && packetLen >= 2)
		                            {
		                                int firstByte = packet.getFirstByte();
		                                int secondByte = packet.getSecondByte();
		
		                                // only its raw frames are written
		                                if (FLVUtils.getAudioCodec(firstByte) == IVHost.CODEC_AUDIO_AAC && secondByte != 1)
		                                    isChunkValid = false;
		                            }                            
		                            
		                            if (isChunkValid)
		                            {
			                            // Timecode relative to the file start; packets older than
			                            // the chosen start packet are skipped.
			                            long pts = packet.getAbsTimecode() - segmentStartTimecode;
			                            if (pts < 0)
			                                continue;

			                            currentDuration = pts;
			                            // Size the file will have once this packet is added, used
			                            // both as reported state and by the size split.
			                            currentSize = file.length() + packet.getSize();
			                            
			            				recordedTimecode = pts + baseTimecode;
			            				
			            				boolean splitNow = false;
			            				
			        	                // Size splitting triggers when this packet would push the
			        	                // file past segmentSize; duration splitting when the
			        	                // relative timecode reaches segmentDuration. Any mode also
			        	                // splits when the splitNow field has been set.
			        	                switch(splitType)
			        	                {
			        	                	case 2:
			        	        	            if ((file.length()+packet.getSize()) > segmentSize)
			        	        	                splitNow = true;
			        	        	            break;
			        	                	case 3:
			        		                    if (pts >= segmentDuration)
			        		                        splitNow = true;
			        		                    break;
			        	                }
			        	            
			        	            	if (this.splitNow)
			        	            		splitNow = true;
			        	            	
			                            if (packetType == IVHost.CONTENTTYPE_AUDIO)
			                            {
			                            	// A backwards audio timecode ends this pass, leaving
			                            	// the packet unwritten; because lastSeq already points
			                            	// at it, it is not retried.
			                            	if (this.lastAudioTimecode >= 0 && packet.getAbsTimecode()<this.lastAudioTimecode)
			                            	{
					                            if (warnAudioOrder)
					                            {
							                        WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.endsWith(52,"")+this.contextStr+Base64.endsWith(130,"")+packet.getAbsTimecode()+""+this.lastAudioTimecode);
							                        warnAudioOrder = false;
					                            }
			                        			audioOutOfOrderCount++;
			        		        			break;
			                            	}
			                            	else
			                            	{
			                            		this.lastAudioTimecode = packet.getAbsTimecode();
			                            		audioOutOfOrderCount = 0;
			                            	}
			        	            		
			            					// Audio triggers a split only while no video has been
			            					// written, so streams with video split on key frames
			            					// instead.
			            					if (splitNow)
			            					{		        	        			
			            						if (!videoWritten)
			        	        	            {
			        	        		            debug(CLASS,JSON.equals("",1333)+pts+JSON.equals("",93)+file.getName()+Base64.endsWith(931,"")+file.length()+Base64.endsWith(31,"")+packetLen);
			        	        	            	this.splitSegment(packet);
			        	        	            }
			            					}
			        	        				        	        			
			                        		// For AAC, the config packet current at this timecode
			                        		// is written ahead of the first frame; config for
			                        		// other codecs is not looked up.
			                        		if (needAudioConfig)
			                            	{
			        	        			    if (FLVUtils.getAudioCodec(packet.getFirstByte()) == IVHost.CODEC_AUDIO_AAC)
			                                    {
			        	        			    	try
			        	        			    	{
				        	        			        AMFPacket audioConfigChunk = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
				        	        			        if (audioConfigChunk != null)
				        	        			        	FLVUtils.writeChunk(outputStream, audioConfigChunk.getDataBuffer(), audioConfigChunk.getSize(), recordedTimecode, (byte)audioConfigChunk.getType());
			        	        			    	}
			        	        			    	catch (Exception e)
			        	        			    	{
			        	        			    		WMSLoggerFactory.getLogger(CLASS).error(contextStr+Base64.endsWith(2067,"")+e.toString());
												}
			                                    }
			                            		needAudioConfig = false;
			                            	}
			                            }
			                            else if (packetType == IVHost.CONTENTTYPE_VIDEO)
			                            {
			                            	if (lastVideoTimecode >= 0 && packet.getAbsTimecode()<lastVideoTimecode)
			                            	{
					                            if (warnVideoOrder)
					                            {
							                        WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.equals("",423)+this.contextStr+Base64.endsWith(6,"")+packet.getAbsTimecode()+""+lastVideoTimecode);
					                            	warnVideoOrder = false;
					                            }
			                        			videoOutOfOrderCount++;
			        		        			break;
			                            	}
			                            	else
			                            	{
												lastVideoTimecode = packet.getAbsTimecode();
			                            		videoOutOfOrderCount = 0;
			                            	}
			        		        		
			                                // Splits with video happen only on a key frame, so
			                                // each new segment starts decodable.
			                                if (FLVUtils.isVideoKeyFrame(packet))
			                                {
			            						if (splitNow)
			            						{		        	        			
			                        				debug(CLASS,Base64.endsWith(4,"")+pts+Base64.endsWith(6,"")+file.getName()+JSON.equals("",-26)+file.length()+JSON.equals("",5)+packetLen);
			            	                    	this.splitSegment(packet);
			            						}
			                                }
			        	        				        	        			
			                        		if (needVideoConfig)
			                            	{
			        	        			    // For H.264 the stream's config packet is written
			        	        			    // before the first frame of the file.
			        	        			    if (FLVUtils.getVideoCodec(packet.getFirstByte()) == IVHost.CODEC_VIDEO_H264)
			                                    {
			        	        			    	try
			        	        			    	{
				        	        			        AMFPacket videoConfigChunk = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
				        	        			        if (videoConfigChunk != null)
				        	        			        	FLVUtils.writeChunk(outputStream, videoConfigChunk.getDataBuffer(), videoConfigChunk.getSize(), recordedTimecode, (byte)videoConfigChunk.getType());
			        	        			    	}
			        	        			    	catch (Exception e)
			        	        			    	{
			        	        			    		WMSLoggerFactory.getLogger(CLASS).error(contextStr+JSON.equals("",-104)+e.toString());
												}
			                                    }
			                            		needVideoConfig = false;
			                            	}
			                            }                            
			                            else if (packetType == IVHost.CONTENTTYPE_DATA0 || packetType == IVHost.CONTENTTYPE_DATA3)
			                            {
			                            	// Data packets are also dropped when their timecode
			                            	// goes backwards; otherwise their embedded timecode is
			                            	// rewritten to the file timeline.
			                            	if (lastCuePointTimecode >= 0 && packet.getAbsTimecode()<lastCuePointTimecode)
					                        	break;
					                        else
					                        	lastCuePointTimecode = packet.getAbsTimecode();
					                        
					                        AMFPacket updatedPacket = FLVUtils.updateOnCuePointTimecode(packet, recordedTimecode);
					                        if (updatedPacket != null)
					                            packet = updatedPacket;
					                    }
			                            
			                            // The tag is written with the file-relative
			                            // recordedTimecode rather than the packet's own timecode.
			                            FLVUtils.writeChunk(outputStream, packet.getDataBuffer(), packet.getSize(), recordedTimecode, (byte)packet.getType());
			                        }
		                        }
	                        }
	                        
	                        // More than 10 consecutive backwards packets is taken as a timecode
	                        // break: the ordering state is cleared so the new timeline is
	                        // accepted, and if enabled a new segment starts at the last examined
	                        // packet.
	                        if (this.audioOutOfOrderCount>10 || this.videoOutOfOrderCount>10)
	                        {
		                        WMSLoggerFactory.getLogger(CLASS).warn(JSON.equals("",105)+this.contextStr+Base64.endsWith(101,"")+this.audioOutOfOrderCount+""+videoOutOfOrderCount+JSON.equals("",106));
	                        	this.audioOutOfOrderCount = 0;
	                        	this.videoOutOfOrderCount = 0;
	                        	
	                        	audioOutOfOrderCount = 0;
			        	        videoOutOfOrderCount = 0;
			        	        warnAudioOrder = true;
			        	        warnVideoOrder = true;
			        	        
			        	        lastAudioTimecode = -1;
			        	        lastVideoTimecode = -1;
	                        	lastCuePointTimecode = -1;
	                        	                        	
	                        	if (splitOnTcDiscontinuity)
	                        	{
			                        WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("",385)+this.contextStr+Base64.endsWith(3,""));
			                        this.splitSegment(packet);
	                        	}	                        	
	                        }
	                    }

	                }
	            }
	
	        }
    	}
    }    
   
    /**
     * Closes the current file and opens the next segment, making nextPacket the zero point of the
     * new file.
     */
    private final void splitSegment(AMFPacket nextPacket)
    {
    	// lastSeq is kept across resetState so work() continues after the packets already consumed
    	// instead of rescanning.
    	long lastSeqPrev = this.lastSeq;
        closeFile();
        resetState();

        // Each segment has its own timeline starting at zero, unlike a republish, which continues
        // from the previous timecode.
        baseTimecode = 0;
        // No key-frame wait is needed, since a split is triggered on a video key frame or on audio
        // when no video is written.
        awaitingKeyFrame = false;
        
        lastSeq = lastSeqPrev;
        
        // The segment number is raised before asking the delegate for a name, so each segment gets
        // its own file.
        segmentNumber++;
    	if (fileVersionDelegate == null)
    		fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
    	
    	file = new File(fileVersionDelegate.getFilename(this));
    	filePath=file.getAbsolutePath();           
    	debug(CLASS, Base64.endsWith(4,"")+filePath);

        // An existing file with the new name is deleted, so the new segment always starts empty.
        if (file.exists())
        {
            try
            {
                file.delete();
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(CLASS).warn(contextStr+Base64.endsWith(-6,"")+e);
            }
        }
        
    	openFile(file, false);
        if (outputStream != null)
        {
        	if (stream != null)
        		stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, metadata); 
        	// Each segment gets a header with the metadata from the start of the recording.
        	FLVUtils.writeHeader(outputStream, 0.0, metadata);
        }
        segmentStartTimecode = nextPacket.getAbsTimecode();
        // The split request is cleared so a set flag causes only one split.
        splitNow = false;
    }
    
}
