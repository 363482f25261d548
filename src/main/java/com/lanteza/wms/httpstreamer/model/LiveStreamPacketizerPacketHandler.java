/*
 * Turns a live stream's incoming AMF packets into chunks and hands them to an
 * ILiveStreamPacketizerChunkWriter. handlePacket can first reorder packets through a
 * LiveReceiverPacketSorter. The three-argument handlePacket then drops unusable packets, decodes
 * codec configuration, keeps audio timecodes in step with sample counts and wraps each packet in a
 * LiveStreamPacketizerPacketHolder carrying a 90 kHz PTS. handleHolder passes each holder to
 * handleHolderInternal. That method holds holders back in savedHolders until the codecs are known
 * or a chunk boundary is settled, then replays them and drives startChunk, addToChunk and endChunk
 * on the writer. setChunkWriter must be called before the first packet, because every codec
 * validity check goes through the writer.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Keeps per-stream packetizing state across calls. Timecodes, codec info, the saved-holder backlog
 * and the current chunk's bookkeeping all live in fields, so a single instance should serve a
 * single stream.
 */
public class LiveStreamPacketizerPacketHandler
{
	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";

    /**
     * The default mode. handleHolderInternal switches to STREAMMODE_AUDIO when the codecs lock
     * with no video codec, or when the writer does not packetize video. From then on, video
     * holders are skipped.
     */
    public static final int STREAMMODE_AUDIOVIDEO = 1;
    public static final int STREAMMODE_AUDIO = 2;

	/**
	 * Result of handleHolderInternal for one holder. saveHolder means the holder must be kept in
	 * savedHolders (or left at its head during replay). flushHolders means handleHolder should
	 * replay the saved holders now.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean flushHolders = false;
	}

    /*
     * Set to true to reset active chunks
     */
	protected boolean didStreamReset = false;

    /*
     * Used to wait until a video key frame occurs before chunking the video stream
     */
    protected boolean waitForKeyFrame = true;

    /*
     * Last timecodes for audio, video and data
     */

    protected long lastAudioTimecode = -1L;
    /**
     * Like lastAudioTimecode, -1 means no packet of that type has been accepted yet. Packets with
     * a lower timecode than this are dropped and counted as going backwards.
     */
    protected long lastVideoTimecode = -1L;
    /**
     * Data packets with a timecode below this are dropped silently; they are not counted like
     * audio and video.
     */
    protected long lastDataTimecode = -1L;

    /*
     * Used to stay in sync with AAC audio tracks by keeping track of timecodes based on sample count
     */

    protected AACFrame aacFrame = null;
    /**
     * lastAACTimecode is a position in samples at lastAACSampleRate, not in milliseconds. For
     * example, 48000 samples at 48000 Hz is 1000 ms.
     */
    protected int lastAACSampleRate = -1;
    protected long lastAACTimecode = -1L;
    protected boolean debugAACTimecodes = false;

    /*
     * Used to stay in sync with MP3 audio tracks by keeping track of timecodes based on sample count
     */

    protected int lastMP3SampleRate = -1;
    /**
     * Like lastAACTimecode, this counts samples at lastMP3SampleRate rather than milliseconds.
     */
    protected long lastMP3Timecode = -1L;
    protected boolean debugMP3Timecodes = false;
    /**
     * Scratch buffer and header object for decoding the 4-byte MP3 frame header. They are
     * allocated on the first MP3 packet that reaches the timing code and reused after that.
     */
    protected byte[] mp3HeaderBuf = null;
    protected MP3HeaderData mp3HeaderData = null;

    /*
     * Enable data events
     */
    protected boolean enableDataEvents = true;

    /*
     * Current group of audio packets being collected
     */
    protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;

    /*
     * Global codec config information for the entire stream
     */

    protected int videoCodec = IVHost.CODEC_VIDEO_UNKNOWN;
    protected int audioCodec = IVHost.CODEC_AUDIO_UNKNOWN;
    /**
     * Set once both codecs are known, or once the wait for them runs out. Before that, every
     * holder is parked in savedHolders.
     */
    protected boolean codecIsLocked = false;
    /**
     * Timecode of the first holder seen while unlocked. waitForCodecTime is measured from here.
     */
    protected long codecLockStartTimecode = -1L;

    /*
     * 1 = use audio/video
     * 2 = audio only
     */
    protected int streamMode = STREAMMODE_AUDIOVIDEO;
    
    /*
     * Holds packets that are not yet written to a chunk
     */

    protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
    
    /*
     * Number of audio packets to group together (grouping applies when greater than 1)
     */

    protected int audioGroupCount = 0;
    
    /*
     * Maximum time in milliseconds to wait until the codec info is decoded
     */

    protected int waitForCodecTime = 9000;

    /*
     * Target length of a chunk in milliseconds
     */

    protected int chunkDurationTarget = 10000;
    
    /*
     * Chunk duration tolerance in milliseconds
     */

    protected int chunkDurationTolerance = 500;

    /*
     * Maximum number of packets to hold while searching for a codec
     */

    protected int maxSaveHolderSize = 500;
    
    /*
     * Maximum number of key frames in a chunk
     */

    protected int maxChunkKeyCount = 50;
    
    /*
     * Use video PTS (timecode plus composition offset) for chunk breaks
     */

    protected boolean chunkBreakOnPTS = true;

    
    /*
     * Time in milliseconds to try sorting packets for better timecode order
     */

    protected int packetSortTime = 0;
    
    /*
     * API interface for writing video/audio data chunks
     */

    protected ILiveStreamPacketizerChunkWriter chunkWriter = null;

    /*
     * Sorts incoming packets by timecode
     */

   protected LiveReceiverPacketSorter packetSorter = null;

    /*
     * Variables used to collect metadata for the current chunk
     */

    protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
    protected boolean chunkCodecInfoAudioSent = false;
    protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
    protected boolean chunkCodecInfoVideoSent = false;
    /**
     * End timecode of the latest audio holder in the current GOP chunk. After a break key frame,
     * it shows when audio has caught up to the break.
     */
    protected long chunkLastAudioTimecode = -1L;

    /**
     * Start timecode of the key frame that ends the current chunk. From that point on, video
     * holders are saved until the chunk is flushed.
     */
    protected long chunkHitEndKeyTimecode = -1L;
    protected boolean chunkHitEndKey = false;
    
    /**
     * chunkStopKeyTimecode is the first multiple of chunkDurationTarget above the chunk's first
     * key frame timecode. For example, a key frame at 23500 with a target of 10000 gives
     * ((2)+1)*10000 = 30000.
     */
    protected long chunkStartTimecode = -1L;
    protected long chunkStartKeyTimecode = -1L;
    protected long chunkStopKeyTimecode = -1L;
    
    /**
     * Counts the key frames seen in the current chunk. Going over maxChunkKeyCount forces a break.
     */
    protected long chunkKeyCount = 0L;
    
    /**
     * isChunkOpen is true from startChunk until a flush. sendEndChunk defers endChunk until the
     * next non-skipped holder, so endChunk receives that holder's start timecode.
     */
    protected boolean isChunkOpen = false;
    protected boolean sendEndChunk = false;

    /*
     * Used to store the video codec config packet until a key frame arrives
     */

    protected AMFPacket saveVideoCodecConfig = null;

	/**
	 * Counts consecutive dropped backwards packets per type. Any accepted packet of that type
	 * resets the count, and a value above 10 triggers resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;

	/**
	 * When true, the next backwards packet of that type is logged. It is cleared after one warning
	 * and restored by doStreamReset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;

	/*
	 * Current codec info of the stream
	 */

	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;


	/**
	 * The sorter is replaced on every reset, so packets waiting in it are discarded.
	 */
	public LiveStreamPacketizerPacketHandler()
	{
        packetSorter = new LiveReceiverPacketSorter();
	}

    public void startStream(IMediaStream stream)
    {
    	// Resets the timing state before logging the stream context, so a restarted publish starts
    	// with no timecode history.
    	doStreamReset();
    	WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(59*27, "")+getContextStr(stream)+"");
    }

    public void resetStream(IMediaStream stream)
    {
    	doStreamReset();
    }

    /**
     * Clears only the backwards counters, the last audio and video timecodes and the key-frame
     * wait. Codec lock, saved holders, the data timecode, MP3/AAC sample tracking and chunk state
     * are left as they are.
     */
    protected void doStreamReset()
    {
    	lastAdjAudioTimecodeBackwardsCount=0;
    	lastAdjVideoTimecodeBackwardsCount=0;

    	lastAdjAudioTimecodeWarning=true;
    	lastAdjVideoTimecodeWarning=true;

    	lastAudioTimecode=-1;
    	lastVideoTimecode=-1;

        // Video is dropped again until the next key frame, so no chunk starts on an interframe
        // after a reset.
        waitForKeyFrame = true;

        // flush the current packet sorter
        packetSorter = new LiveReceiverPacketSorter();        
    }
    
    protected String getContextStr(IMediaStream stream)
    {
    	// Joins application name, application instance name and stream name, for log messages.
    	return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
    }

    
    /**
     * Entry point for each received packet. With packetSortTime of zero or less, packets go
     * straight through in arrival order.
     */
    public void handlePacket(IMediaStream stream, AMFPacket packet)
    {
        if (packetSortTime <= 0)
        {
            handlePacketSorted(stream, packet);        	
        }
        else
        {
            // Wall-clock milliseconds serve as the sorter's reference time. The sorter is queried
            // with packetSortTime to release the packets it has held long enough, which may
            // include none or several.
            long timecodeRef = System.currentTimeMillis();
        	packetSorter.addPacket(packet, timecodeRef);
            
    		List<AMFPacket> packetQueue = packetSorter.getPackets(timecodeRef, packetSortTime);
    		if (packetQueue.size() > 0)
    		{
    			for(AMFPacket amfPacket : packetQueue)
    			{
		            handlePacketSorted(stream, amfPacket);
    			}
    		}
    	}
    }

	/**
	 * Always passes isFromSavedHolder as false.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}
	
   /**
    * Classifies one packet, updates codec info and timing state, then emits a holder through
    * handleHolder. Any exception is logged and the packet is lost, but the backwards-count check
    * at the end still runs.
    */
   public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isFromSavedHolder)
    {
	    try
	    {
	        long absTimecode = packet.getAbsTimecode();
	        int type = packet.getType();
	        int payloadSize = packet.getSize();
	
	        // Zero-length packets are ignored completely and do not update any timecode.
	        if(payloadSize>0)
	        {
		        boolean isVideoKey = false;
		        boolean isCodecConfig = false;
		        boolean sendToHolder=true;
		        
		        // Until the codecs lock, the stream-level publish codec ids are polled on each
		        // packet. Once a codec is set here it is never changed.
		        if (!codecIsLocked)
		        {
			        if (videoCodec == IVHost.CODEC_VIDEO_UNKNOWN)
			        {
			            int vc = stream.getPublishVideoCodecId();
			
			            if (vc != IVHost.CODEC_VIDEO_UNKNOWN)
			            {
	                        videoCodec = vc;
	                        WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 127/37) + getContextStr(stream)
	                            + Base64.endsWith(254/57, "") + FLVUtils.videoCodecToString(vc) + Base64.endsWith(48-(-2), "")
	                            + isValidVideoCodec(vc));
			            }
			        }
			        
			        if (audioCodec == IVHost.CODEC_AUDIO_UNKNOWN)
			        {
			            int ac = stream.getPublishAudioCodecId();
			
			            if (ac != IVHost.CODEC_AUDIO_UNKNOWN)
			            {
	                        audioCodec = ac;
	                        WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 178/44) + getContextStr(stream)
	                            + Base64.endsWith(81-23, "") + FLVUtils.audioCodecToString(ac) + Base64.endsWith(1736/251, "")
	                            + isValidAudioCodec(ac));			
			            }
			        }
		        }

		        int videoCodecType = IVHost.CODEC_VIDEO_UNKNOWN;
		        int audioCodecType = IVHost.CODEC_AUDIO_UNKNOWN;

		        if (type == IVHost.CONTENTTYPE_VIDEO)
		        {
		        	isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
		        	isVideoKey = FLVUtils.isVideoKeyFrame(packet);

		        	// The codec id comes from the first payload byte, the FLV video tag header.
		        	videoCodecType = FLVUtils.getVideoCodec(packet.getFirstByte());

		        	// Packets whose codec the writer rejects are not forwarded, and they do not
		        	// end the key-frame wait.
		        	if (!isValidVideoCodec(videoCodecType))
		        	{
		        		sendToHolder = false;
		        	}
		        	else
		        	{
			        	if (isCodecConfig)
			        	{
			        		switch(videoCodecType)
			        		{
			        			// In FLV an H.264 config payload has a 5-byte header before the
			        			// AVCDecoderConfigurationRecord, which is why decoding starts at
			        			// offset 5. If decoding fails, codecInfoVideo keeps its previous
			        			// value.
			        			case IVHost.CODEC_VIDEO_H264:
					    			H264CodecConfigInfo h264Info = null;
					    			if (packet.getSize()>5)
					    				h264Info = H264Utils.decodeAVCC(packet.getData(), 5);
					    			if (h264Info != null)
					    			{
				    					// The record alone, without the 5-byte FLV header, is
				    					// stored as the codec config.
				    					byte[] avccBuf = new byte[packet.getSize()-5];
				    					System.arraycopy(packet.getData(), 5, avccBuf, 0, avccBuf.length);
					    			
				    					codecInfoVideo = new MediaCodecInfoVideo();
				    					codecInfoVideo.setCodecId(IVHost.CODEC_VIDEO_H264);
				    					codecInfoVideo.setVideoLevel(h264Info.levelIDC);
				    					codecInfoVideo.setVideoProfile(h264Info.profileIDC);
				    		        	codecInfoVideo.setVideoWidth(h264Info.width);
				    		        	codecInfoVideo.setVideoHeight(h264Info.height);
				    		        	codecInfoVideo.setDisplayWidth(h264Info.displayWidth);
				    		        	codecInfoVideo.setDisplayHeight(h264Info.displayHeight);
				    		        	codecInfoVideo.setFrameRate(h264Info.frameRate);
				    		        	codecInfoVideo.setCodecConfig(avccBuf);
					    			}
			        				break;
			        				
			        			// The WebM track data also follows the 5-byte header. Whatever the
			        			// WebM decoder returns replaces codecInfoVideo, which may be null.
			        			case IVHost.CODEC_VIDEO_VP8: // WebM track
		    						byte[] configData = packet.getData();
		    						codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(configData, 5, configData.length-5);  						
			        				break;
			        		}
			        	}
			        	
			            // Until the first key frame, all video is withheld.
			            if (waitForKeyFrame)
			            {
			            	if (isVideoKey)
			            		waitForKeyFrame = false;
			            	else
			            	{
			            		// don't send interframes until we wait for a key frame
			            		sendToHolder = false;

			            		// A config packet that arrives before the key frame is kept and
			            		// emitted just ahead of that key frame. Only the latest one is
			            		// kept.
			            		if (isCodecConfig)
			            			saveVideoCodecConfig = packet;
			            	}
			            }
		        	}
		        }
		        else
		        if (type == IVHost.CONTENTTYPE_AUDIO)
		        {
		        	isCodecConfig = FLVUtils.isAudioCodecConfig(packet);

		        	// The codec id comes from the FLV audio tag header byte.
		        	audioCodecType = FLVUtils.getAudioCodec(packet.getFirstByte());

		        	if (!isValidAudioCodec(audioCodecType))
		        	{
		        		sendToHolder = false;
		        	}
		        	else
		        	{
			        	if (isCodecConfig)
			        	{
			        		switch(audioCodecType)
			        		{
			        			// For AAC the config starts after the 2-byte FLV audio header
			        			// (format byte plus packet type). Requiring a size of 4 or more
			        			// leaves at least two config bytes. aacFrame is cleared first, so
			        			// a failed decode also stops the AAC sample-count timing below.
			        			case IVHost.CODEC_AUDIO_AAC:
					    			aacFrame = null;
					    			if (packet.getSize()>=4)
					    				aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
					    			if (aacFrame != null)
					    			{
				    					byte[] configBuf = new byte[packet.getSize()-2];
				    					System.arraycopy(packet.getData(), 2, configBuf, 0, configBuf.length);
					    			
				    					codecInfoAudio = new MediaCodecInfoAudio();
				    					codecInfoAudio.setCodecId(IVHost.CODEC_AUDIO_AAC);
				    					codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
				    					codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
					    				codecInfoAudio.setAudioChannels(aacFrame.getChannels());
					    				codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
					
				    					codecInfoAudio.setCodecConfig(configBuf);
					    			}
			        				break;
			        				
			        			case IVHost.CODEC_AUDIO_VORBIS: // WebM track
		    						byte[] configData = packet.getData();
		    						codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(configData, 2, configData.length-2);  						
			        				break;
			        		}
			        	}
			        	
			        	// MP3 has no separate config packet. The first packet whose 4 header bytes
			        	// after the tag byte decode sets the codec info once; later packets leave
			        	// it unchanged.
			        	if (audioCodecType == IVHost.CODEC_AUDIO_MP3)
			        	{
			        		if (codecInfoAudio == null && packet.getSize()>=5)
			        		{
			    				int objectType=0;
			    				int channels=0;
			    				int framesize=0;
			        			
				    			// decode the MP3 frame header to get the codec info
				                byte[] buf = new byte[4];
				                MP3HeaderData hdr = new MP3HeaderData();
				                System.arraycopy(packet.getData(), 1, buf, 0, buf.length);
				                // syncHeader returns 0 when the bytes are not a valid frame
				                // header. In that case no codec info is set and a later packet
				                // gets to try.
				                int headerInt = MP3BufferedDecoder.syncHeader((byte)0,buf,hdr);
				                if (headerInt != 0)
				                {
				                    MP3BufferedDecoder.decodeHeader(headerInt, 0, hdr);

			                        objectType = MP3Utils.layerToObjectType(hdr.h_layer);
			                        framesize=MP3BufferedDecoder.samples_per_frame(hdr);

		                    		// Of the four header modes, only mode 3 gives one channel.
		                    		// Every other value, including any not listed, stays at 2.
		                    		channels = 2;	// set default to stereo
			                        switch(hdr.h_mode)
			                        {
			                        	case 0: // stereo
			                        		channels=2;
			                        		break;
			                        		
			                        	case 1: // joint stereo
			                        		channels=2;
			                        		break;
			                        		
			                        	case 2: // dual channel
			                        		channels=2;
			                        		break;
			                        		
			                        	case 3: // mono
			                        		channels=1;
			                        		break;
			                        }
			                        
			                        codecInfoAudio = new MediaCodecInfoAudio();
			                        codecInfoAudio.setCodecId(IVHost.CODEC_AUDIO_MP3);
			        				codecInfoAudio.setAudioObjectType(objectType);
			        				codecInfoAudio.setAudioSamplesPerFrame(framesize);
			        				codecInfoAudio.setAudioChannels(channels);
			        				codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hdr));
				                }		
			        		}
			        	}
			        	else
			        	if (audioCodecType == IVHost.CODEC_AUDIO_AC3)
			        	{
			        		// AC3 info is also taken once, from the first frame that decodes from
			        		// the payload after the 1-byte tag header.
			        		if (codecInfoAudio == null)
			        		{
				        		if (packet.getSize()>=9)
				        		{
				        			AC3Frame frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize()-1);
				        			if (frame != null)
				        			{
				                        codecInfoAudio = new MediaCodecInfoAudio();
				                        codecInfoAudio.setCodecId(IVHost.CODEC_AUDIO_AC3);
				        				codecInfoAudio.setAudioObjectType(0);
				        				codecInfoAudio.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
				        				codecInfoAudio.setAudioChannels(frame.getChannels());
				        				codecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
				
				        				byte[] buf = AC3Utils.getCodecConfig(frame); 				
				
				        				codecInfoAudio.setCodecConfig(buf);
				        			}
				        		}
			        		}
			        	}
		        	}
		        }
		        else
		        if (type != IVHost.CONTENTTYPE_DATA)
		        	sendToHolder = false;

		        // Only video, audio and data packets that passed the checks above reach this
		        // point.
		        if (sendToHolder)
		        {
			        LiveStreamPacketizerPacketHolder packetHolder = null;
			        
			        if (type == IVHost.CONTENTTYPE_VIDEO)
			        {
				        // A video packet older than the last accepted one is dropped and counted.
				        // For example, last 5000 and packet 4980 gives count 1. Equal timecodes
				        // are accepted.
				        if (lastVideoTimecode >= 0 && absTimecode < lastVideoTimecode)
		    			{
		    				if (lastAdjVideoTimecodeWarning)
		    				{
		    					WMSLoggerFactory.getLogger(CLASS).warn(JSON.equals("", 1177/250) + getContextStr(stream) + JSON.equals("", 201/63) + absTimecode + "" + lastVideoTimecode);
			    				lastAdjVideoTimecodeWarning=false;
		    				}

		    				lastAdjVideoTimecodeBackwardsCount++;
		    			}
			        	else
			        	{
	                		lastVideoTimecode = absTimecode;
	    					lastAdjVideoTimecodeBackwardsCount=0;

	                		if (sendToHolder)
	                		{
	    			        	if (saveVideoCodecConfig != null)
	    			        	{
	    			            	// The saved config takes the key frame's timecode and is
	    			            	// marked as codec config, so it sorts and is written just
	    			            	// before the key frame.
	    			            	packetHolder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, IVHost.CONTENTTYPE_VIDEO, videoCodecType, true, absTimecode, absTimecode * 90L);
	    			        		saveVideoCodecConfig = null;
	    			        		handleHolder(packetHolder);
	    			        	}

			                	// PTS is on a 90 kHz clock, milliseconds times 90. For example,
			                	// 1000 ms gives 90000.
			                	packetHolder = new LiveStreamPacketizerPacketHolder(packet, IVHost.CONTENTTYPE_VIDEO, videoCodecType, isCodecConfig, absTimecode, absTimecode * 90L);
			                	packetHolder.setKey(isVideoKey);
			                	packetHolder.setCodecInfo(codecInfoVideo);
			                	
			                	handleHolder(packetHolder);
	                		}
			        	}
			        }
			        else
			        if (type == IVHost.CONTENTTYPE_AUDIO)
			        {
				        // Audio uses the same backwards rule as video: drop, count and warn once.
				        if (lastAudioTimecode >= 0 && absTimecode < lastAudioTimecode)
		    			{
		    				if (lastAdjAudioTimecodeWarning)
		    				{
			    				WMSLoggerFactory.getLogger(CLASS).warn(JSON.equals("", 427/81) + getContextStr(stream) + Base64.endsWith(44-8, "") + absTimecode + "" + lastAudioTimecode);
			    				lastAdjAudioTimecodeWarning=false;
		    				}
		    				
		    				lastAdjAudioTimecodeBackwardsCount++;
		    				
		    			}
			        	else
			        	{
			        		lastAudioTimecode = absTimecode;
    						lastAdjAudioTimecodeBackwardsCount=0;

			        		// Default PTS. The MP3 and AAC branches below replace it with a
			        		// sample-exact value when the packet's timecode agrees with the
			        		// predicted one.
			        		long ptsTimecode = absTimecode * 90L;

		        			// for MP3 keep the timecodes in sync with the sample count; reset them if the offset is more than 1ms
		        			if (payloadSize>=5 && audioCodecType == IVHost.CODEC_AUDIO_MP3)
		        			{
					        	if (mp3HeaderBuf == null)
					        	{
					        		mp3HeaderBuf = new byte[4];
					        		mp3HeaderData = new MP3HeaderData();
					        	}
					        	
                                System.arraycopy(packet.getData(),1,mp3HeaderBuf,0,mp3HeaderBuf.length);
			    				int headerInt = MP3BufferedDecoder.syncHeader((byte)0,mp3HeaderBuf,mp3HeaderData);
			    				if (headerInt != 0)
			    				{
			                        MP3BufferedDecoder.decodeHeader(headerInt, 0, mp3HeaderData);
			                        int frameSamples = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
			                        int currentSampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
						            // With an unchanged sample rate, the frame's sample position
						            // is predicted. For example, 44100 Hz with 1152 samples: 44100
						            // goes to 45252, which is 1026 ms. If the packet says 1025 to
						            // 1027, PTS becomes round(45252*90000/44100) = 92351 instead
						            // of 92340.
						            if (lastMP3SampleRate != -1 && lastMP3SampleRate == currentSampleRate)
						            {
							        	long nextMP3Timecode = lastMP3Timecode + frameSamples;
					                	long audioTimecode = Math.round((nextMP3Timecode * 1000.0) / lastMP3SampleRate);
					                	int diff = (int)Math.abs(audioTimecode - absTimecode);
					                    if (debugMP3Timecodes)
					                    	System.out.println(Base64.endsWith(15*53, "")+diff+Base64.endsWith(82-53, "")+audioTimecode+""+absTimecode+""+lastMP3SampleRate);
					                    if (diff <= 1)
					                    {
			                        		lastMP3Timecode = nextMP3Timecode;
			                        		ptsTimecode = Math.round((double)(nextMP3Timecode * 90000L) / lastMP3SampleRate);
					                    }
					                    else
					                    {
			                        		// Otherwise the sample position is resynced to the
			                        		// packet's own timecode, and PTS stays at ms*90.
			                        		lastMP3Timecode = Math.round((absTimecode * lastMP3SampleRate) / 1000.0);
						                    if (debugMP3Timecodes)
						                    	System.out.println(JSON.equals("", 101-15) + lastMP3Timecode);
					                    }
						            }
						            else
						            {
						            	// On the first MP3 frame or a change of sample rate,
						            	// tracking restarts from the packet timecode without
						            	// adjusting PTS.
						            	lastMP3SampleRate = currentSampleRate;
			                    		lastMP3Timecode = Math.round((absTimecode * lastMP3SampleRate) / 1000.0);
						            }
			    				}
		        			}
		        			else
		        			// for AAC keep the timecodes in sync with the sample count; reset them if the offset is more than 1ms
		        			if (!isCodecConfig && audioCodecType == IVHost.CODEC_AUDIO_AAC && aacFrame != null)
		        			{
					            if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
					            {
						        	// For example, at 48000 Hz and 1024 samples: 48000 goes to
						        	// 49024, which is 1021 ms. If the packet timecode is within 1
						        	// ms, PTS becomes 49024*90000/48000 = 91920.
						        	long nextAACTimecode = lastAACTimecode + aacFrame.getSampleCount();
						        	long audioTimecode = Math.round((nextAACTimecode * 1000.0) / lastAACSampleRate);
						        	int diff = (int)Math.abs(audioTimecode - absTimecode);
						            if (debugAACTimecodes)
						            	System.out.println(JSON.equals("", 100-76)+diff+Base64.endsWith(94+73, "")+audioTimecode+""+absTimecode+""+lastAACSampleRate);
			                        if (diff <= 1)
			                        {
			                    		lastAACTimecode = nextAACTimecode;
					                	ptsTimecode = Math.round((double)(nextAACTimecode * 90000L) / lastAACSampleRate);
			                        }
			                        else
			                        {
			                    		lastAACTimecode = Math.round((absTimecode * lastAACSampleRate) / 1000.0);
					                    if (debugAACTimecodes)
					                    	System.out.println(JSON.equals("", 33*3) + lastAACTimecode);
			                        }
					            }
					            else
					            {
	                        		lastAACSampleRate = aacFrame.getSampleRate();
	                        		lastAACTimecode = Math.round((absTimecode * lastAACSampleRate) / 1000.0);
					            }
		        			}

	    					if (sendToHolder)
	    					{
		    	                packetHolder = new LiveStreamPacketizerPacketHolder(packet, IVHost.CONTENTTYPE_AUDIO, audioCodecType, isCodecConfig, absTimecode, ptsTimecode);
		    	                packetHolder.setCodecInfo(codecInfoAudio);

		    	                // With a group count above 1, audio holders are gathered into a
		    	                // group holder that has no packet of its own and takes the first
		    	                // member's timecodes. It is emitted once it holds audioGroupCount
		    	                // members. A partly filled group waits for further audio.
		    	                if (audioGroupCount > 1)
		    	                {
			    	                if (audioGroupPacket == null)
			    	                {
			    		                audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, IVHost.CONTENTTYPE_AUDIO, audioCodecType, false, absTimecode, ptsTimecode);
			    		                audioGroupPacket.setCodecInfo(codecInfoAudio);
			    	                }

			    	                audioGroupPacket.addHolder(packetHolder);
			                	
			    	                if (audioGroupPacket.getPacketCount() >= audioGroupCount)
			    	                {
			        	                handleHolder(audioGroupPacket);
			            	            audioGroupPacket = null;
			            	        }
		    	                }
		    	                else
		    	                	handleHolder(packetHolder);
	    					}
			        	}
			        }
			        else
	        		if (type == IVHost.CONTENTTYPE_DATA)
	        		{
	                	// drop data events with timecodes going backwards
	                	if (lastDataTimecode < 0 || absTimecode >= lastDataTimecode)
	                	{	
	                		lastDataTimecode = absTimecode;
	                		if (sendToHolder)
	                		{
			                	packetHolder = new LiveStreamPacketizerPacketHolder(packet, IVHost.CONTENTTYPE_DATA, -1, isCodecConfig, absTimecode, absTimecode * 90L);
			                	packetHolder.setKey(isVideoKey);
			                	
			                	handleHolder(packetHolder);
	                		}
	                	}
	                }
		        }
	        }
	    }
	    catch(Exception ex)
	    {
	    	WMSLoggerFactory.getLogger(CLASS).error(JSON.equals("", 25*9) + ex.toString());
		    ex.printStackTrace();
	    }
    	
    	// More than 10 consecutive backwards packets of either type force a full resetStream. For
    	// example, the 11th dropped video packet in a row triggers it.
    	if (lastAdjAudioTimecodeBackwardsCount>10 || lastAdjVideoTimecodeBackwardsCount>10)
    	{
    		WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(25*59, "")+getContextStr(stream)+JSON.equals("", 55*19)+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+Base64.endsWith(593/90, ""));
    		lastAdjAudioTimecodeBackwardsCount=0;
    		lastAdjVideoTimecodeBackwardsCount=0;
    		resetStream(stream);
    	}
    }

    //
	// packet holder working code
    //
	
	public void handleHolder(LiveStreamPacketizerPacketHolder packetHolder)
	{
		try
		{
			HandlerHolderResult handlerHolderResult = handleHolderInternal(packetHolder,false,savedHolders.size());
			if (handlerHolderResult.saveHolder)
			{
				savedHolders.add(packetHolder);
			}
					
			if (handlerHolderResult.flushHolders)
			{
				int loopCount = 0;
				while(savedHolders.size() > 0)
				{
					packetHolder = savedHolders.get(0);
					
					handlerHolderResult = handleHolderInternal(packetHolder,true,0);
					if (handlerHolderResult.saveHolder)
					{
						loopCount++;
						if (loopCount > 100)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.equals("", -10-5));
							savedHolders.clear();
							break;
						}
					}
					else
					{
						loopCount = 0;
						savedHolders.remove(0);
					}
				}
			}
		}
		catch(Exception ex)
		{
	    	WMSLoggerFactory.getLogger(CLASS).error(JSON.equals("", 55*39) + ex.toString());
		    ex.printStackTrace();
		}
	}

	/**
	 * Decides what happens to one holder: park it, write it to the open chunk, or mark a chunk
	 * boundary. The result tells handleHolder whether to keep it and whether to replay the
	 * backlog.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder packetHolder, boolean isFromSavedHolders, int savedHoldersCount)
	{			
		HandlerHolderResult handlerHolderResult = new HandlerHolderResult();
		// startTimecode is the decode time in ms. For video with chunkBreakOnPTS, timecode adds
		// the composition offset, so boundaries follow presentation time.
		long startTimecode = packetHolder.getTimecode();
		long timecode = packetHolder.getTimecode();
		long timecodeOffset = 0L;
		if (packetHolder.getType() == IVHost.CONTENTTYPE_VIDEO && packetHolder.getPacket() != null)
			timecodeOffset = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());
		
		if (chunkBreakOnPTS)
			timecode += timecodeOffset;

		long endTimecode = startTimecode + packetHolder.getDuration();

		int codecType = packetHolder.getCodec();
		
		// While unlocked, every holder is saved and the method returns early. The holder that
		// triggers the lock is saved as well and flushed, so it is handled in order during the
		// replay.
		if (!codecIsLocked)
		{
			boolean sendForProcessing=false;

			if (codecLockStartTimecode == -1L)
				codecLockStartTimecode = startTimecode;
			
			if (videoCodec == IVHost.CODEC_VIDEO_UNKNOWN || audioCodec == IVHost.CODEC_AUDIO_UNKNOWN)
			{
				// Waiting continues while the backlog is within maxSaveHolderSize and within
				// waitForCodecTime of the first holder. For example, with a first holder at 2000
				// and a wait of 9000, a holder at 11001 still lacking a codec locks the stream.
				if (savedHoldersCount <= maxSaveHolderSize && (startTimecode - codecLockStartTimecode <= waitForCodecTime))
				{
					// save the packet since we have time to retrieve codec information
					handlerHolderResult.saveHolder = true;
					sendForProcessing = true;
				}
				else
				{
					// no time left to retrieve codec information
					codecIsLocked = true;
					handlerHolderResult.saveHolder = true;
					handlerHolderResult.flushHolders = true;
					sendForProcessing = true;
				}
			}
			else
			{				
				codecIsLocked = true;
				handlerHolderResult.saveHolder = true;
				handlerHolderResult.flushHolders = true;
				sendForProcessing = true;
			}
			
			if (sendForProcessing)
			{
				if (codecIsLocked)
				{
					// Needs chunkWriter to be set. Without a known video codec, or if the writer
					// does not packetize video, chunks are audio only.
					if (videoCodec == IVHost.CODEC_VIDEO_UNKNOWN || !chunkWriter.isPacketizeVideo())
						streamMode=STREAMMODE_AUDIO;
				}

				return handlerHolderResult;
			}
		}
		
		// skip packets with unused codecs
		boolean skipPacket = false;
		// Skipped holders return default flags, so they are neither written nor kept; during
		// replay they are removed. Data holders are never skipped.
		if (packetHolder.getType() == IVHost.CONTENTTYPE_AUDIO)
			skipPacket = !isValidAudioCodec(codecType);
		else
		if (packetHolder.getType() == IVHost.CONTENTTYPE_VIDEO)
			skipPacket = !isValidVideoCodec(codecType) || streamMode==STREAMMODE_AUDIO;
		
		if (!skipPacket)
		{
			// Closes the chunk marked by the previous flush, using this holder's start time, and
			// clears all per-chunk state before the holder opens the next chunk.
			if (sendEndChunk)
			{
				endChunk(startTimecode);

				chunkLastAudioTimecode = -1L;
				chunkHitEndKeyTimecode = -1L;
				chunkStartTimecode = -1L;
				chunkStartKeyTimecode = -1L;
				chunkStopKeyTimecode = -1L;
				chunkHitEndKey = false;

	    		chunkCodecInfoAudio=null;
	    		chunkCodecInfoAudioSent=false;
	    		chunkCodecInfoVideo=null;
	    		chunkCodecInfoVideoSent=false;

				chunkKeyCount = 0;

				sendEndChunk = false;
			}
			
			if (chunkStartTimecode == -1L)
				chunkStartTimecode = startTimecode;
			
			boolean chunkVideo = false;
			boolean chunkAudio = false;
			boolean chunkGOP = false;

			// Stream-level codecs pick the chunking rule: both valid means GOP chunks, only video
			// means key-frame chunks, and otherwise audio-only duration chunks.
			if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
				chunkGOP=true;
			else
			if (isValidVideoCodec(videoCodec))
				chunkVideo=true;
			else
				chunkAudio=true;

			boolean isVideoKey = false;

			// start using video and group by GOP
			if (chunkGOP)
			{
	    		if (packetHolder.getType() == IVHost.CONTENTTYPE_VIDEO)
	    		{
					// After a break key frame, every video holder is held for the next chunk.
					// isVideoKey is only set here, so a second key frame forces the flush below.
					if (chunkHitEndKey)
					{
		    			handlerHolderResult.saveHolder = true;
						isVideoKey = packetHolder.isKey();
		    		}
					else
	        		if (packetHolder.isKey())
	        		{
	        			// break chunk if codecs change between keyframes
	        			boolean chunkBreak = false;
	        			MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
	        			if (codecInfoVideo != null)
	        			{
	        				// break the chunk if codec config changes
	        				if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(codecInfoVideo))
	        					chunkBreak = true;
	        				
	        				if (chunkCodecInfoVideo == null)
	        					chunkCodecInfoVideo=codecInfoVideo;
	        			}
	        			
	        			if (didStreamReset)
	        			{
	        				// force a chunk break after a stream reset
	        				chunkBreak = true;
	        				didStreamReset=false;
	        			}

	        			chunkKeyCount++;

	        			if (chunkStartKeyTimecode < 0)
	        			{
	    					chunkStartKeyTimecode = timecode;
	    					chunkStopKeyTimecode = ((timecode / chunkDurationTarget) + 1) * chunkDurationTarget;
	        			}
	        			
	        			if (chunkBreak || chunkKeyCount > maxChunkKeyCount || startTimecode < chunkStartTimecode || timecode >= chunkStopKeyTimecode)
	        			{
		    				// The break key frame is saved, not written. On replay, it becomes the
		    				// first video of the next chunk.
		    				chunkHitEndKeyTimecode = startTimecode;
			    			chunkHitEndKey=true;
			    			handlerHolderResult.saveHolder=true;
		    			}
	        		}
				}
				else
	    		if (packetHolder.getType() == IVHost.CONTENTTYPE_AUDIO)
	    		{
	    			if (chunkCodecInfoAudio == null)
	    				chunkCodecInfoAudio = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
	    			
	    			// Audio ending before the break time is still written to the current chunk, so
	    			// the old chunk gets all audio up to its last key frame.
	    			chunkLastAudioTimecode = endTimecode; 
	    		}

	    		if (chunkHitEndKey)
	    		{
	    			// Flushes when the backlog is too large, another key frame arrives, or audio
	    			// reaches the break time. For example, with a break at 30000, audio ending at
	    			// 29980 is written, while audio ending at 30001 flushes and is saved for the
	    			// next chunk.
	    			if (savedHoldersCount > maxSaveHolderSize || isVideoKey || chunkLastAudioTimecode >= chunkHitEndKeyTimecode)
	    			{	    				
	    				handlerHolderResult.flushHolders=true;
	
	    				if (packetHolder.getType() == IVHost.CONTENTTYPE_AUDIO)
	    				{
				    		// save the audio packet so that it gets sent to the next GOP chunk
				    		handlerHolderResult.saveHolder=true;
	    				}
	    			}
	    		}
			}

			// video only chunk
			if (chunkVideo)
			{
				// In video-only chunks, the break key frame is saved and the flush happens at
				// once, since there is no audio to wait for.
				if (packetHolder.isKey())
				{
					int isChunkBreak = 0;

					// break chunk if codecs change between keyframes
					MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
					if (codecInfoVideo != null)
					{
						if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(codecInfoVideo))
						isChunkBreak|=1;
						
						if (chunkCodecInfoVideo == null)
							chunkCodecInfoVideo = codecInfoVideo;
					}
					
					if (didStreamReset)
					{
						isChunkBreak |= 1;
						didStreamReset=false;
					}
					
        			chunkKeyCount++;
        			
        			if (chunkStartKeyTimecode < 0)
        			{
    					chunkStartKeyTimecode = timecode;
    					chunkStopKeyTimecode = ((timecode / chunkDurationTarget) + 1) * chunkDurationTarget;
        			}

					if (isChunkBreak != 0 || chunkKeyCount > maxChunkKeyCount || startTimecode < chunkStartTimecode || timecode >= chunkStopKeyTimecode)
					{
						chunkHitEndKeyTimecode = startTimecode;
						chunkHitEndKey=true;
						handlerHolderResult.flushHolders=true;
						handlerHolderResult.saveHolder=true;
					}
				}
			}

			// audio only chunk
			if (chunkAudio)
			{
				long durationTimecode = endTimecode;
				// force a chunk break after a stream reset
				boolean forceSegoChange = false;
				if (didStreamReset)
				{
					forceSegoChange = true;
					didStreamReset=false;
				}
				
				// For audio only, the holder that reaches the target is still written before the
				// flush. For example, start 0, target 10000 and a holder ending at 10010 ends the
				// chunk after it.
				if (forceSegoChange || (savedHoldersCount > maxSaveHolderSize || durationTimecode < chunkStartTimecode) || (durationTimecode - chunkStartTimecode) >= chunkDurationTarget)
				{
					handlerHolderResult.flushHolders=true;
				}
			}			

			// Only holders not saved are written. The chunk opens lazily at chunkStartTimecode,
			// and codec info goes to the writer once per chunk.
			if (!handlerHolderResult.saveHolder)
			{
				if (!isChunkOpen)
				{
					startChunk(chunkStartTimecode);
					isChunkOpen = true;
				}

				// save the audio codec info
				if (packetHolder.getType() == IVHost.CONTENTTYPE_AUDIO && chunkCodecInfoAudio == null)
					chunkCodecInfoAudio = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
				
		    	if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
		    	{
		    		chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
		    		chunkCodecInfoAudioSent=true;
		    	}

		    	if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
		    	{
		    		chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
		    		chunkCodecInfoVideoSent=true;
		    	}

				// don't send unpacketized streams down
				boolean doSendPacket = true;
				// Holders for streams the writer does not packetize still count as handled; they
				// are just not added.
				switch(packetHolder.getType())
				{
					case IVHost.CONTENTTYPE_AUDIO:
						if (!chunkWriter.isPacketizeAudio())
							doSendPacket = false;
						break;
					case IVHost.CONTENTTYPE_VIDEO:
						if (!chunkWriter.isPacketizeVideo())
							doSendPacket = false;
						break;
					case IVHost.CONTENTTYPE_DATA:
						if (!chunkWriter.isPacketizeData())
							doSendPacket = false;
						break;
				}
				
				if (doSendPacket)
					addToChunk(packetHolder);
			}
			
			// A flush never calls endChunk directly. It leaves sendEndChunk set, so the close
			// happens when the next non-skipped holder arrives.
			if (handlerHolderResult.flushHolders)
			{
				if (isChunkOpen)
				{
					sendEndChunk = true;
					isChunkOpen = false;
				}
			}
		}
		
		return handlerHolderResult;
	}

	//
	// simple functions only so they can be overridden
	//
	
    protected void startChunk(long startTime)
    {
    	// The chunk header gets the stream mode and the stream-level codecs chosen at lock time.
    	chunkWriter.startChunk(streamMode, videoCodec, audioCodec, startTime);
    }

    
    protected void endChunk(long endTime)
    {
    	chunkWriter.endChunk(endTime);
    }

    protected void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
    {
    	chunkWriter.addToChunk(packetHolder);
    }
    
    
	//
	// getters and setters
	//

    public int getAudioGroupCount()
    {
    	return audioGroupCount;
    }
    
    /**
     * A value of 1 or less sends each audio holder on its own.
     */
    public void setAudioGroupCount(int audioGroupCount)
    {
    	this.audioGroupCount = audioGroupCount;
    }

    public int getWaitForCodecTime()
    {
    	return waitForCodecTime;
    }
    
    /**
     * Compared against holder timecodes in milliseconds, measured from the first unlocked holder.
     */
    public void setWaitForCodecTime(int waitForCodecTime)
    {
    	this.waitForCodecTime = waitForCodecTime;
    }
    
    public int getChunkDurationTarget()
    {
    	return chunkDurationTarget;
    }
    
    /**
     * Used as the boundary grid for key-frame chunks and as the length for audio-only chunks. It
     * must not be zero, because it is used as a divisor.
     */
    public void setChunkDurationTarget(int chunkDurationTarget)
    {
    	this.chunkDurationTarget = chunkDurationTarget;
    }

    public int getChunkDurationTolerance()
    {
    	return chunkDurationTolerance;
    }
    
    public void setChunkDurationTolerance(int chunkDurationTolerance)
    {
    	this.chunkDurationTolerance = chunkDurationTolerance;
    }
    
    /**
     * Must be set before any packet is handled. Codec validity, packetize flags and every chunk
     * call go through it.
     */
    public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
    {
    	this.chunkWriter = chunkWriter;
    }
    
	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Limits the backlog while waiting for codecs, and also while waiting for audio after a chunk
	 * break.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * A value above zero routes packets through the sorter, delaying them by up to that many
	 * milliseconds.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * When false, chunk boundaries use decode timecodes without the composition offset.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	/**
	 * Validity is decided by the writer. Codecs it rejects are dropped both in handlePacket and in
	 * handleHolderInternal.
	 */
	protected boolean isValidAudioCodec(int codecId)
	{
		return chunkWriter.isValidAudioCodec(codecId);
	}
	
	protected boolean isValidVideoCodec(int codecId)
	{
		return chunkWriter.isValidVideoCodec(codecId);
	}
}
