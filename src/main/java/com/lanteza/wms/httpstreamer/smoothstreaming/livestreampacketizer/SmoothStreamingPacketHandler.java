/*
 * Converts a live stream's FLV-style video, audio and data packets into Smooth Streaming fragments
 * for the packetizer held in smoothStreamingPacketizer. handlePacket can reorder packets through a
 * LiveReceiverPacketSorter before handlePacketSorted converts each millisecond timecode, adds
 * H.264, AAC or MP3 samples to a pending fragment per track, closes that fragment at a key frame
 * or a duration limit, and passes each sample and fragment boundary to the packetizer. Closed
 * fragments wait in a queue until readAheadSize later fragments exist. The build*FragmentHeaders
 * methods then write the MP4 moof and mdat header for the oldest fragment, using the start times
 * and durations of the fragments after it. init must run before startStream, because clearState
 * calls into the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
	/**
	 * Split AVC configuration. The pre-version-2 video path needs it to delimit NAL units, and
	 * video frames are dropped until it exists. It is set from a sequence-header packet or fetched
	 * from the stream, and clearState does not clear it.
	 */
	protected H264CodecConfigParts h264CodecConfigPart										= null;
	/**
	 * Decoded AVC settings. Only a sequence-header packet sets this, and its nalUnitLen gives the
	 * byte width of each NAL length prefix; until it is set, frames are assumed to use 4-byte
	 * prefixes.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo										= null;
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio									= new SmoothStreamingMediaInfoAudio();
	protected int audioSamplesPerFrame														= 1024;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo									= new SmoothStreamingMediaInfoVideo();

	/**
	 * The fragment that is collecting samples for each track. It is null before the first accepted
	 * sample and again right after a fragment closes, which tells the code below to open a new
	 * one.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment							= null;
	protected SmoothStreamingPendingFragment pendingAudioFragment							= null;
	/**
	 * Closed fragments waiting for their header. A header can only be built once readAheadSize
	 * later fragments are queued here, because it carries their start times and durations.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments					= new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments					= new ArrayList<SmoothStreamingPendingFragment>();

	/**
	 * clearState sets this so video frames are dropped until the first key frame. resetStream
	 * leaves it as it is.
	 */
	protected boolean waitingForKeyFrame 													= true;
	/**
	 * Last accepted timecode per track in output units, or -1 if none yet. A packet earlier than
	 * this is dropped and counted instead of being added.
	 */
	protected long lastAdjAudioTimecode														= -1;
	protected long lastAdjVideoTimecode														= -1;
	/**
	 * Each backwards-timecode warning is logged once per track until the next reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning											= true;
	protected boolean lastAdjVideoTimecodeWarning											= true;
	protected boolean lastAudioCodecWarning													= true;
	/**
	 * Consecutive dropped backwards packets per track. More than 10 on either track triggers
	 * resetStream at the end of handlePacketSorted, and a forward packet sets the count back to 0.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount										= 0;
	protected int lastAdjVideoTimecodeBackwardsCount										= 0;
	/**
	 * Set once any H.264 frame arrives. When the packetizer's alignAudioWithVideo is on, this
	 * switches audio to breaking on video key frames.
	 */
	protected boolean videoExists															= false;
	/**
	 * Set on every accepted video key frame and cleared when an audio fragment closes, so in
	 * aligned mode each audio break follows a new key frame.
	 */
	protected boolean videoHitKeyFrame														= false;
	/**
	 * Counts video breaks put off because the fragment was still shorter than the minimum. The
	 * fourth request in a row goes ahead, and closing a fragment resets the count.
	 */
	protected int videoMinDurationSkipBreakCount											= 0;
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer					= null;
	protected PlayReadyEncryptor playReadyEncryptorAudio									= null;
	protected PlayReadyEncryptor playReadyEncryptorVideo									= null;

	/**
	 * Holds the durations of the first three video fragments closed after clearState, for a single
	 * length check.
	 */
	protected long fragmentDurations[] = new long[3];
	protected int fragmentDurationIndex = 0;
	
	/**
	 * Only used when the packetizer's packetSortTime is positive. Both reset paths replace it, so
	 * any packets held inside it are discarded.
	 */
	protected LiveReceiverPacketSorter packetSorter 		= new LiveReceiverPacketSorter();
	/**
	 * Data-track fragments waiting for readAheadSize later ones before their header can be
	 * written.
	 */
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	
	/**
	 * Source time in milliseconds of the last data-track callback, or -1 before the first.
	 */
	protected long lastLiveDataRequestTimecode = -1;
	
	/**
	 * Must be called before startStream, because clearState calls the packetizer to clear its
	 * current audio and video fragments.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}
	
	/**
	 * Full reset for a new stream. All timing and pending fragments are dropped, together with the
	 * packetizer's current fragments, before the context is logged.
	 */
	public void startStream(IMediaStream stream)
	{
		clearState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.equals("", 28 - -64)+smoothStreamingPacketizer.getContextStr()+"");
	}
	
	/**
	 * Lighter reset used after a run of backwards timecodes. Timecode tracking and the sorter
	 * start over, but pending fragments, waitingForKeyFrame, videoExists and codec info are kept,
	 * so fragments continue from the next packet on the new timeline.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Returns all per-stream state to its starting values, except the codec configuration and
	 * media info, which carry over. Pending and queued fragments are dropped without being sent to
	 * the packetizer.
	 */
	private final void clearState()
	{
		waitingForKeyFrame = true;
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioCodecWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		videoExists = false;
		videoHitKeyFrame = false;
		// A new array also re-arms the single fragment-length check, since fragmentDurationIndex
		// goes back to 0 too.
		this.fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();
		
		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		pendingDataFragments.clear();
		
		// Keeps the packetizer from holding open fragments that this handler no longer tracks.
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}
	
	/**
	 * Used when a fragment's end timecode is earlier than its start. It sums the gaps between
	 * consecutive frame timecodes, replacing each negative gap with the last non-negative one,
	 * then adds the gap to curTimecode the same way. For frames at 0, 400, 300 and 700 with
	 * curTimecode 1100, the gaps are 400, 400 (in place of -100), 400 and 400, for a total of
	 * 1600. An empty fragment gives 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long curTimecode)
	{
		
		long duration = 0;
		long lastTimecode = -1;
		long lastTimecodeDelta = 0;
		for (IMP4MediaPacket packet : pendingFragment.frames)
		{
			long timecode = packet.getTimecode();
			if (lastTimecode >= 0)
			{
				long delta = timecode - lastTimecode;
				// A negative gap before any non-negative one counts as 0, because
				// lastTimecodeDelta starts at 0.
				if (delta < 0)
					delta = lastTimecodeDelta;
				else
					lastTimecodeDelta = delta;
				duration += delta;
			}
			lastTimecode = timecode;
		}

		if (lastTimecode >= 0)	
		{
			long delta = curTimecode - lastTimecode;
			if (delta < 0)
				delta = lastTimecodeDelta;
			duration += delta;
		}
		return duration;
	}

	/**
	 * With no sort window, each packet goes straight through. Otherwise the packet is buffered,
	 * and every packet the sorter releases for this receiveTime and window is handled in the order
	 * returned, all with the current receiveTime.
	 */
	public void handlePacket(long receiveTime, IMediaStream stream, AMFPacket packet)
	{
		if (smoothStreamingPacketizer.packetSortTime<=0)
		{
			handlePacketSorted(receiveTime, stream, packet);
		}
		else
		{
			packetSorter.addPacket(packet, receiveTime);
			List<AMFPacket> packets = packetSorter.getPackets(receiveTime, smoothStreamingPacketizer.packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket p:packets)
					handlePacketSorted(receiveTime, stream, p);
			}
		}
	}
	
	/**
	 * Handles one packet. Its millisecond absolute timecode is scaled by MILLISTOSILVERLIGHT, a
	 * data-track callback fires if one is due, and the sample goes into the video or audio pending
	 * fragment, after that fragment is closed if a break is due. An exception is logged and
	 * abandons the packet, but the backwards-timecode check after the try block still runs.
	 */
	public void handlePacketSorted(long receiveTime, IMediaStream stream, AMFPacket packet)
	{
	 	int packetType = packet.getType();
	 	
	 	int size = packet.getSize();

		long absTimecode = packet.getAbsTimecode();
		long timecode = absTimecode * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;

    	try
    	{				        	
    		if (smoothStreamingPacketizer.enableDataEvents)
    		{
    			// Callbacks fire on the first packet of any type and then whenever absTimecode has
    			// moved at least dataEventFrequency ms past the last one. With a frequency of 2000
    			// and the last callback at 10000, a packet at 11999 does nothing and one at 12000
    			// fires.
    			if (lastLiveDataRequestTimecode==-1 || absTimecode>=(lastLiveDataRequestTimecode+smoothStreamingPacketizer.dataEventFrequency))
    			{
    				performDataTrackCallbacks(absTimecode);
    				lastLiveDataRequestTimecode = absTimecode;
    			}
    			
    		}
    		
    		if (packetType == IVHost.CONTENTTYPE_VIDEO)
    		{
    	    	// FLV video tags carry five header bytes before the payload: codec and frame type,
    	    	// the AVC packet type, and a three-byte composition time offset. Shorter packets
    	    	// are ignored.
    	    	if (size >= 5)
    	    	{
					byte data[] = packet.getData();
					int headerOffset = 5;
					int lengthLessHeader = size - headerOffset;

					int flvTagDataByte0 = (0xFF & data[0]);
    	    		int flvTagDataByte1 = (0xFF & data[1]);

    	    		int videoCodec 	= FLVUtils.getVideoCodec(flvTagDataByte0);
    	    		if (videoCodec == IVHost.CODEC_VIDEO_H264)
    	    		{
	    	    		if (videoCodec == IVHost.CODEC_VIDEO_H264)
	    	    		{
	    	    			// AVC packet type 1 is a coded frame. Type 0, handled in the branch
	    	    			// below, is the sequence header.
	    	    			if (flvTagDataByte1 == 1)
	    	    			{
	    	    				int frameType = FLVUtils.getFrameType(flvTagDataByte0);
	    	    				videoExists = true;
	    	    				
	        	    			int videoTimecodeOffset = 0;

	    	    				// The composition offset in milliseconds, scaled like the
	    	    				// timecode, becomes the sample's CTTS.
	    	    				if (videoCodec == IVHost.CODEC_VIDEO_H264 && size >= 5)
	    	    					videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(data) * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
	    	    				
	    	    				// wait for first key frame
	    	    				if (waitingForKeyFrame==true && frameType != 1)
	    	    				{
	    	    					// waiting for key frame...
	    	    				}
	    	    				else
	    	    				{
	        	    				// Frame type 1 is a key frame. Reaching this branch also ends
	        	    				// the wait for a key frame, so inter frames after it are
	        	    				// accepted.
	        	    				if (frameType == 1)
	        	    					videoHitKeyFrame = true;
	        	    				
	    	    					waitingForKeyFrame = false;
	    	    					
	    	    					// check if avc codec config was received
		    	    				if (h264CodecConfigPart == null)
		    	    				{
		    	    					// If no sequence header has been seen here, the stream's
		    	    					// stored config packet is used. Its first five bytes are
		    	    					// the FLV tag header, hence the start offset of 5 and the
		    	    					// size minus 5.
		    	    					AMFPacket codecConfigPacket = stream.getVideoCodecConfigPacket(absTimecode);
		    	    					if (codecConfigPacket != null)
		    	    					{
	    	    							byte avcData[] = codecConfigPacket.getData();
	    	    							h264CodecConfigPart = H264Utils.breakApartAVCC(avcData, 5, codecConfigPacket.getSize()-5);	    	    							
		    	    					}
		    	    				}
		    	    				
		    	    				// Without split codec config the frame is dropped entirely,
		    	    				// before any fragment logic runs.
		    	    				if (h264CodecConfigPart != null)
		    	    				{

			    	    				// break current fragment and start a new one?
			        	    			boolean outputFragment = false;
			      	    				if (pendingVideoFragment != null)
			      	    				{
			      	    					// IDR frames start new fragments
			      	    					if (frameType == 1 && pendingVideoFragment.frames.size() > 0)
			      	    					{
			      	    						// Only a key frame that arrives after samples have
			      	    						// been collected ends the fragment. The same key
			      	    						// frame then opens the next fragment in the block
			      	    						// further down.
			      	    						outputFragment = true;
			      	    					}
	
			      	    					if (outputFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration>0)
			      	    					{				      	    						
			      	    						// Example: with a 2000 ms minimum, a break requested
			      	    						// 1500 ms into the fragment is put off. A zero or
			      	    						// negative duration never postpones the break.
			      	    						long duration = timecode - pendingVideoFragment.startTime;
			      	    						if (duration > 0 && duration < (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT))
			      	    						{
			      	    							// waiting until a minimum duration of video data has been accumulated before outputting fragment
			      	    							videoMinDurationSkipBreakCount++;
			      	    							// The first three requests in a row are postponed
			      	    							// and the fourth is honoured, so short key-frame
			      	    							// intervals cannot hold a fragment open without
			      	    							// limit.
			      	    							if (videoMinDurationSkipBreakCount < 4)
			      	    								outputFragment = false;
			      	    						}
			  	    						}
			      	    				}
	
			      	    				if (outputFragment)
			      	    				{
			      	    					// Duration runs from the fragment's start to this key
			      	    					// frame. If the key frame is earlier than the start,
			      	    					// the duration is rebuilt from the frame gaps instead.
			      	    					pendingVideoFragment.duration = timecode - pendingVideoFragment.startTime;
			      	    					if (pendingVideoFragment.duration < 0)
			      	    						pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, timecode);
			      	    					pendingVideoFragments.add(pendingVideoFragment);
			      	    					// The packetizer hears that the fragment ended before
			      	    					// its header exists. The header arrives later through
			      	    					// setFragmentVideoHeader, once enough later fragments
			      	    					// have closed.
			      	    					smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, timecode);
			      	    					videoMinDurationSkipBreakCount = 0;

				      	    				//check to see if fragment are too long
				      	    				fragmentDurations[fragmentDurationIndex % fragmentDurations.length] = pendingVideoFragment.duration;
				      	    				fragmentDurationIndex++;
				      	    				// This is true only once, at the third fragment closed
				      	    				// after clearState, because the index keeps rising
				      	    				// past the array length afterwards.
				      	    				if (fragmentDurationIndex == fragmentDurations.length)
				      	    				{
				      	    					String fragmentsDurationStr = "";
				      	    					boolean fragmentsOK = true;
				      	    					for(int i=0;i<fragmentDurations.length;i++)
				      	    					{	
				      	    						if (i > 0)
				      	    							fragmentsDurationStr += ""; 
				      	    						// Dividing by 1,000,000 as a long and then by 10.0
				      	    						// gives seconds to one decimal, truncated.
				      	    						// 41,999,999 becomes 41, then 4.1, which fails the
				      	    						// 4.1 s limit; 40,999,999 gives 4.0, which passes.
				      	    						double duration = fragmentDurations[i] / 1000000L / 10.0;
				      	    						if (duration >= 4.1)
				      	    							fragmentsOK = false;
				      	    						fragmentsDurationStr += (duration + "");
				      	    					}
					      	    				// The three durations are logged at info level when
					      	    				// all are under 4.1 s, and as a warning otherwise.
					      	    				if (fragmentsOK)
					      	    					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.endsWith(564 / 107, "")+smoothStreamingPacketizer.getContextStr()+JSON.equals("", 40 + 33)+fragmentsDurationStr+"");
					      	    				else
					      	    					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.endsWith(-2 - -20, "")+smoothStreamingPacketizer.getContextStr()+JSON.equals("", 21 - 8)+fragmentsDurationStr+"");
				      	    				}
			      	    					
			      	    					// Normally this gives one header per closed fragment,
			      	    					// for the fragment readAheadSize places back. Each
			      	    					// header goes to the packetizer with the current video
			      	    					// media info.
			      	    					Map<Long, SmoothStreamingFragmentHeader> headerList = buildVideoFragmentHeaders(pendingVideoFragments);
			      	    					Iterator<Long> iterator = headerList.keySet().iterator();
			      	    					while(iterator.hasNext())
			      	    					{
			      	    						Long startTime = iterator.next();
			      	    						SmoothStreamingFragmentHeader smoothStreamingFragmentHeader = headerList.get(startTime);
			      	    						smoothStreamingPacketizer.setFragmentVideoHeader(startTime, smoothStreamingFragmentHeader, mediaInfoVideo);
			      	    					}
			      	    					
			      	    					headerList.clear();
			      	    					// Setting this to null makes the block below open a
			      	    					// new fragment at this key frame.
			      	    					pendingVideoFragment = null;
			      	    				}
		      	    				
			      	    				
			      	    				// create new fragment if there isn't one
			      	    				if (pendingVideoFragment == null)								
			      	    				{
			      	    					// A new fragment starts at this packet's timecode,
			      	    					// because its startTime is still -1. The packetizer is
			      	    					// told before any sample is added.
			      	    					pendingVideoFragment = new SmoothStreamingPendingFragment();
			      	    					if (pendingVideoFragment.startTime==-1)
			      	    						pendingVideoFragment.startTime = timecode;
			      	    					smoothStreamingPacketizer.startFragmentVideo(timecode);
			      	    					// When encrypting, each fragment collects per-sample
			      	    					// encryption data, which is later written into its
			      	    					// header.
			      	    					if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
			      	    						pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
			      	    				}
	
			      	    				// check for timecode going backwards
			      	    				if (lastAdjVideoTimecode >= 0 && timecode < lastAdjVideoTimecode)
			      	    				{
			      	    					// Logs the backwards jump, with both timecodes, only
			      	    					// once until the next reset.
			      	    					if (lastAdjVideoTimecodeWarning)
			      	    					{
				      	    					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.endsWith(1555 / 243, "")+smoothStreamingPacketizer.getContextStr()+Base64.endsWith(20 + 2, "")+timecode+""+lastAdjVideoTimecode);
			      	    						lastAdjVideoTimecodeWarning = false;
			      	    					}
			      	    					// The backwards frame is dropped, and
			      	    					// lastAdjVideoTimecode keeps the later value, so
			      	    					// following frames are compared against it.
			      	    					lastAdjVideoTimecodeBackwardsCount++;
			      	    				}
			      	    				else
			      	    				{
			      	    					lastAdjVideoTimecode = timecode;
			      	    					lastAdjVideoTimecodeBackwardsCount = 0;
	
			      	    					// Without decoded config, NAL length prefixes are
			      	    					// assumed to be 4 bytes already, so no conversion is
			      	    					// done.
			      	    					int nalUnitLengthSize = 4;
			      	    					if (h264CodecConfigInfo != null)
			      	    						nalUnitLengthSize = h264CodecConfigInfo.nalUnitLen;
			      	    					
			      	    					// smooth uses 4 byte delimiters so return a new byte array if needed
			      	    					if (nalUnitLengthSize != 4)
			      	    					{
			      	    						// When conversion succeeds, the returned array holds
			      	    						// only the payload, so offset 0 and its full length
			      	    						// replace the FLV header offset. On null, the
			      	    						// original bytes and offsets are kept.
			      	    						byte fixedData[] = H264Utils.fixNALUnitSizeLen(data, headerOffset, lengthLessHeader, nalUnitLengthSize, 4);
			      	    						if (fixedData != null)
			      	    						{
			      	    							data = fixedData;
			      	    							headerOffset = 0;
			      	    							lengthLessHeader = data.length;
			      	    						}
			      	    					}
			      	    					
					      	    			PacketFragmentList fragmentList = null;
					      	    			// Version 2 and later keep the length-prefixed NAL
					      	    			// units as one payload, encrypted if a PlayReady video
					      	    			// encryptor is set. Earlier versions get delimited NAL
					      	    			// units built with the codec config parts.
					      	    			if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
					      	    			{
					      	    				if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
					      	    				{
					      	    					PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, data, headerOffset, lengthLessHeader, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
					      	    					// A null encryption result leaves fragmentList null,
					      	    					// so the frame is neither sent nor stored.
					      	    					if (encryptionResult != null)
					      	    					{
					      	    						fragmentList = encryptionResult.getFragments();
					      	    						pendingVideoFragment.playReadySampleData.add(encryptionResult);
					      	    					}
					      	    				}
					      	    				else
					      	    				{
					      	    					fragmentList = new PacketFragmentList();
					      	    					fragmentList.addPacketFragment(new PacketFragment(data, headerOffset, lengthLessHeader));
					      	    				}
					      	    			}
					      	    			else
					      	    			{
					      	    				fragmentList = H264Utils.breakH264PacketIntoDelimitedNALUnits(data, headerOffset, lengthLessHeader, frameType, h264CodecConfigPart);
					      	    			}

				      	    				if (fragmentList != null)
				      	    				{
				      	    					SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
					      	    				mediaPacket.setType(packet.getType());
					      	    				mediaPacket.getFragmentList().addPacketFragments(fragmentList);
			
					      	    				mediaPacket.setTimecode(timecode);
			
					      	    				// composition time offset
					      	    				mediaPacket.setCTTS(videoTimecodeOffset);
					      	    				
					      	    				mediaPacket.setFrameType(frameType);

					      	    				// The sample goes to the packetizer under its
					      	    				// fragment's start time. It is also kept locally so
					      	    				// the fragment's header can later describe it.
					      	    				smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, mediaPacket);					      	    			
			
					      	    				pendingVideoFragment.frames.add(mediaPacket);
					      	    				// The accumulated size is what computeBitrate later
					      	    				// adds up.
					      	    				pendingVideoFragment.size += fragmentList.size();
				      	    				}
			      	    				}
	    	    					}
	    	    				}
	    	    			}
	    	    			else if (flvTagDataByte1 == 0)
	    	    			{
	    	    				// avc codec config
	    	    				h264CodecConfigPart = H264Utils.breakApartAVCC(data, headerOffset, lengthLessHeader);
	    	    				// The sequence header replaces the split config and also supplies
	    	    				// the frame dimensions and the NAL length size used for later
	    	    				// frames.
	    	    				h264CodecConfigInfo = H264Utils.decodeAVCC(data, headerOffset);
	    	    				if (h264CodecConfigPart != null)
	    	    				{
	    	    					// Codec private data for the media info is set only when the
	    	    					// config split succeeded.
	    	    					byte[] codecPrivateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
	    	    					mediaInfoVideo.setVideoCodecPrivateData(codecPrivateData);
	    	    				}
	    	    				mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
	    	    				mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
	    	    				mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
	    	    				mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
	    	    				mediaInfoVideo.setVideoFourCC(JSON.equals("", 817 / 185));
	    	    			}
	    	    		}
    	    		}
    	    	}
    		}
   			else if (packetType == IVHost.CONTENTTYPE_AUDIO)
    		{
    			// Audio tags have one header byte, and AAC tags add a packet type byte, so at
    			// least two bytes are needed.
    			if (size >= 2)
    			{
					byte data[] = packet.getData();

					int flvTagDataByte0 = (0xFF & data[0]);
    	    		int flvTagDataByte1 = (0xFF & data[1]);
					
    	    		int audioCodec = FLVUtils.getAudioCodec(flvTagDataByte0);
    	    		if (audioCodec == IVHost.CODEC_AUDIO_AAC || audioCodec == IVHost.CODEC_AUDIO_MP3)
    	    		{
    	    			// AAC packets whose type is not 1 (raw frame) carry no samples. Only type
    	    			// 0, the config, is parsed; any other type is ignored.
    	    			if (audioCodec == IVHost.CODEC_AUDIO_AAC && flvTagDataByte1 != 1)
    	    			{
    	    				if (flvTagDataByte1 == 0)
    	    				{
        	    				// The AAC config starts after the two tag bytes. Sample rate and
        	    				// channel count come from it, and samples are taken as 16-bit, so
        	    				// the block size is channels × 2, for example 4 for stereo.
        	    				AACFrame frameCfg = AACUtils.decodeAACCodecConfig(data, 2);
        	    				if (frameCfg != null)
        	    				{    	
        	    					mediaInfoAudio.setAudioSamplingRate(frameCfg.getSampleRate());
        	    					mediaInfoAudio.setAudioChannels(frameCfg.getChannels());
        	    					mediaInfoAudio.setAudioBitsPerSample(16);
	        	    				mediaInfoAudio.setAudioPacketSize(frameCfg.getChannels() << 1);
        	    				}
        	    				
        	    				mediaInfoAudio.setAudioFourCC(JSON.equals("", 9 * 43));
        	    				mediaInfoAudio.setAudioTag(Base64.endsWith(-10 - -60, ""));
        	    				
    	    			        // The WAVEFORMATEX data is what lets audio samples past the check
    	    			        // below.
    	    			        byte[] waveFormatExData = AACUtils.codecConfigToWaveFormatEX(data, 2, size-2);
    	    			        mediaInfoAudio.setAudioWaveFormatEx(waveFormatExData);
	    	    			}
    	    			}
    	    			else
    	    			{
	    	    			// MP3 has no separate config packet, so the config is built once from
	    	    			// the first frame of at least five bytes. The four bytes after the
	    	    			// one-byte tag header are the MPEG frame header.
	    	    			if (audioCodec == IVHost.CODEC_AUDIO_MP3 && mediaInfoAudio.getAudioWaveFormatEx() == null && size >= 5)
	    	    			{
	    	    				byte mpegAudioData[] = new byte[4];
	    	    				System.arraycopy(data, 1, mpegAudioData, 0, mpegAudioData.length);
	    	    				byte[] waveFormatExData = MP3Utils.mp3FrameToWaveFormatEX(mpegAudioData);
	    	    				if (waveFormatExData != null)
	    	    				{
		    	    				mediaInfoAudio.setAudioWaveFormatEx(waveFormatExData);
	    	    				}

	    	    				// decode audio header
	    	    				int channels 					= 2;
	    	    				// These defaults only matter if the header decodes. If no sync is
	    	    				// found, the media info rate and channels are left unset.
	    	    				int frequency 					= 44100;
	    	    				MP3HeaderData headerData = new MP3HeaderData();
	    	    				int head = MP3BufferedDecoder.syncHeader((byte)0, mpegAudioData, headerData);
	    	    				if (head != 0)
	    	    				{
	    	    		            MP3BufferedDecoder.decodeHeader(head, 0, headerData);
	    	    					
	    	    		            frequency = MP3BufferedDecoder.frequency(headerData);
	    	    		            
	    	    		            // calculate channels
	    	    		            channels = 2;
	    	    		            // MPEG channel mode 3 is single channel, and the other three
	    	    		            // modes are two channels.
	    	    		            switch (headerData.h_mode)
	    	    		            {
	    	    		            	case 0: // stereo
	    	    		            		channels = 2;
	    	    	    					break;
	    	    		            	case 1: // joint stereo
	    	    		            		channels = 2;
	    	    	    					break;
	    	    		            	case 2: // dual channel
	    	    		            		channels = 2;
	    	    	    					break;
	    	    		            	case 3: // single channel
	    	    		            		channels = 1;
	    	    	    					break;
	    	    		            }
	    	    		            
        	    					mediaInfoAudio.setAudioSamplingRate(frequency);
        	    					mediaInfoAudio.setAudioChannels(channels);
        	    					mediaInfoAudio.setAudioBitsPerSample(16);
	        	    				mediaInfoAudio.setAudioPacketSize(channels << 1);
	    	    				}

	    	    				mediaInfoAudio.setAudioFourCC(JSON.equals("", 53 * 21));
	    	    				// Layers below 3 get a different tag and trigger a one-time
	    	    				// warning naming the layer.
	    	    				mediaInfoAudio.setAudioTag(headerData.h_layer < 3 ? JSON.equals("", -12 - 25) : Base64.endsWith(1050 / 250, ""));

	    	    				if (headerData.h_layer < 3)
	    	    				{
		    	    				String layerName = JSON.equals("", 120 + 76)+MP3Utils.layerToObjectType(headerData.h_layer);

		    	    				if (lastAudioCodecWarning)
		    	    				{
		    	    					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.equals("", -14 - -54)+stream.getContextStr()+JSON.equals("", 11 * 41)+layerName+JSON.equals("", -24 - -19));
		    	    					lastAudioCodecWarning = false;
		    	    				}
	    	    				}
	    	    			}

	    	    			// skip audio packet if no media info exists yet
	    	    			if (mediaInfoAudio.getAudioWaveFormatEx() != null)
	    	    			{
		    	    			// break current fragment and start a new one?
		        	    		boolean outputFragment = false;
		      	    			// No break check is done for the very first sample, which opens
		      	    			// the first fragment below.
		      	    			if (pendingAudioFragment != null)
		    	    			{
		      	    				// With video present and alignment on, audio breaks once it
		      	    				// has samples and either a video key frame arrived since the
		      	    				// last audio break or the accumulated sample time exceeds the
		      	    				// maximum. Otherwise it breaks when the timecode falls before
		      	    				// the fragment start or has run more than the target duration
		      	    				// past it.
		      	    				if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
		      	    					outputFragment = pendingAudioFragment.startTime >= 0 && pendingAudioFragment.frames.size() > 0 &&(videoHitKeyFrame || pendingAudioFragment.durationAccum > (smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT));
		      	    				else
		      	    					outputFragment = pendingAudioFragment.startTime >= 0 && (timecode < pendingAudioFragment.startTime || (timecode - pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT));
		    	    			
		    	    				if (outputFragment)
		    	    				{
		    	    					// Clearing the key-frame signal makes the next aligned
		    	    					// audio break wait for another key frame.
		    	    					videoHitKeyFrame = false;
		      	    					pendingAudioFragment.duration = timecode - pendingAudioFragment.startTime;
		      	    					if (pendingAudioFragment.duration < 0)
		      	    						pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, timecode);
		      	    					pendingAudioFragments.add(pendingAudioFragment);
		    	    					smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, timecode);

		      	    					// Works the same way as for video: usually one finished
		      	    					// header per call, for the fragment readAheadSize places
		      	    					// back, sent with the audio media info.
		      	    					Map<Long,SmoothStreamingFragmentHeader> headerList = buildAudioFragmentHeaders(pendingAudioFragments);
		      	    					Iterator<Long> iterator = headerList.keySet().iterator();
		      	    					while(iterator.hasNext())
		      	    					{
		      	    						Long startTime = iterator.next();
		      	    						SmoothStreamingFragmentHeader smoothStreamingFragmentHeader = headerList.get(startTime);
		      	    						smoothStreamingPacketizer.setFragmentAudioHeader(startTime, smoothStreamingFragmentHeader, mediaInfoAudio);
		      	    					}

		      	    					headerList.clear();
		    	    					pendingAudioFragment = null;
		    	    				}
		    	    			}

		    	    			// create new fragment if there isn't one
		    	    			if (pendingAudioFragment == null)
		    	    			{
	    	    					// A new fragment starts at this packet's timecode and is
	    	    					// announced to the packetizer before the sample is added.
	    	    					pendingAudioFragment = new SmoothStreamingPendingFragment();
	      	    					if (pendingAudioFragment.startTime==-1)
	      	    						pendingAudioFragment.startTime = timecode;
		    	    				smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
		    	    				if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
		    	    					pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
		    	    			}

		    	    			// check for timecode going backwards
	    	    				if (lastAdjAudioTimecode >= 0 && timecode < lastAdjAudioTimecode)
	    	    				{
	    	    					// Logs the backwards jump, with both timecodes, only once
	    	    					// until the next reset.
	    	    					if (lastAdjAudioTimecodeWarning)
	    	    					{
		    	    					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.endsWith(834 / 131, "")+smoothStreamingPacketizer.getContextStr()+JSON.equals("", 24 + 101)+timecode+""+lastAdjAudioTimecode);
	    	    						lastAdjAudioTimecodeWarning = false;
	    	    					}
	    	    					// The backwards packet is dropped and not added to
	    	    					// durationAccum.
	    	    					lastAdjAudioTimecodeBackwardsCount++;
	    	    				}
	    	    				else
	    	    				{
	          	    				// calculate duration of the packet
		    	    				if (lastAdjAudioTimecode >= 0)
		    	    				{
		    	    					// Gaps between accepted audio timecodes add up in
		    	    					// durationAccum, which drives the maximum-duration break
		    	    					// in aligned mode.
		    	    					long dur = timecode - lastAdjAudioTimecode;
		    	    					if (dur <= 0)
		    	    					{
		    	    						int sampleRate = 48000;
		    	    						if (mediaInfoAudio != null)
		    	    							sampleRate = mediaInfoAudio.getAudioSamplingRate();
		    	    						// Equal timecodes give no gap, so a nominal integer
		    	    						// quotient is used instead: 48000 / 1024 = 46, or
		    	    						// 44100 / 1024 = 43 with the stream's rate.
		    	    						dur = sampleRate / audioSamplesPerFrame;
		    	    					}
		    	    					pendingAudioFragment.durationAccum += dur;
		    	    				}
		    	    				lastAdjAudioTimecode = timecode;
	    	    					lastAdjAudioTimecodeBackwardsCount = 0;
		    	    					
		    	    				// The payload starts after two header bytes for AAC and one
		    	    				// for MP3.
		    	    				int headerLen = audioCodec == IVHost.CODEC_AUDIO_AAC ? 2 : 1;
	
	      	    					SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
		    	    				mediaPacket.setType(packet.getType());
		    	    				mediaPacket.setTimecode(timecode);

			      	    			if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
			      	    			{			      	    				
			      	    				// Encrypted audio replaces the packet's fragment list with
			      	    				// the encrypted pieces and records the sample's encryption
			      	    				// data in the fragment.
			      	    				PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, data, headerLen, size-headerLen);
			      	    				if (encryptionResult != null)
			      	    				{
						      	    		mediaPacket.setFragmentList(encryptionResult.getFragments());
			      	    					pendingAudioFragment.playReadySampleData.add(encryptionResult);
			      	    				}
			      	    			}
			      	    			else
			      	    			{
				      	    			mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(data, headerLen, size-headerLen));
			      	    			}

		    	    				// The packet is registered with the packetizer and also kept
		    	    				// locally, for the header and the bitrate estimate.
		    	    				smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, mediaPacket);
		    	    							    	    			
		    	    				pendingAudioFragment.frames.add(mediaPacket);
		    	    				pendingAudioFragment.size += mediaPacket.getSize();
	    	    				}
	    	    			}
    	    			}
    	    		}
    			}
    		}
    		else if (packetType == IVHost.CONTENTTYPE_DATA0 || packetType == IVHost.CONTENTTYPE_DATA3)
    		{
    			// Script data tags go to the packetizer's data handler, but only while data events
    			// are on.
    			if (smoothStreamingPacketizer.enableDataEvents)
    			{
     				IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
    				if (dataHandler != null)
    				{
    					dataHandler.onFillChunkDataPacket(packet);
    				}
    			}
    		}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.endsWith(340 / 109, "")+e.toString());
			e.printStackTrace();
		}
    	
    	// if too many packets are going backwards, then reset the stream and start again
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			// More than 10 consecutive dropped packets on either track means the timeline has
			// jumped back. resetStream clears the last timecodes so the next packet is accepted on
			// the new timeline.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.equals("", 70 + 117)+smoothStreamingPacketizer.getContextStr()+Base64.endsWith(783 / 184, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount+JSON.equals("", 118 + 118));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Bits per second over all given fragments, taking durations as units of 1/10,000,000 s. For
	 * example, 500,000 bytes over 20,000,000 units gives 500,000 × 8 × 10,000,000 / 20,000,000 =
	 * 2,000,000. Zero total duration gives 0.
	 */
	private final int computeBitrate(List<SmoothStreamingPendingFragment> list)
	{
		int bitrate = 0;
		{
			long totalDuration = 0;
			long totalSize = 0;
			for(SmoothStreamingPendingFragment pendingFragment: list)
			{
				totalDuration += pendingFragment.duration;
				totalSize += pendingFragment.size;
			}
			if (totalDuration > 0)
				bitrate = (int)(((totalSize * 8 * 10000000) / totalDuration));
		}
		return bitrate;
	}

	/**
	 * Drains the list down to readAheadSize entries. For each oldest fragment removed, it writes a
	 * moof describing its samples plus the mdat box header sized for their data. Sample bytes are
	 * not written here, because they already went to the packetizer packet by packet. The result
	 * maps each fragment's start time to its header.
	 */
	private final Map<Long,SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> list)
	{
		Map<Long,SmoothStreamingFragmentHeader> headerList = new HashMap<Long,SmoothStreamingFragmentHeader>();
		// Example: with readAheadSize 2, nothing is built until a third fragment has closed. The
		// first one is then removed, and the next two supply its read-ahead start times and
		// durations.
		while(list.size() > smoothStreamingPacketizer.readAheadSize)
    	{
    		// estimate bitrate if not yet known
   			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
   				int bitrate = computeBitrate(list);
   				if (bitrate > 0)
   				{
   					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.equals("", 57 * 49)+smoothStreamingPacketizer.getContextStr()+JSON.equals("", 100 + 37)+bitrate);
   					mediaInfoVideo.setVideoBitrate(bitrate);
   				}
			}
   			
    		try
    		{
    	    	SmoothStreamingPendingFragment firstFragment = list.remove(0);
    	    	// The next queued fragment's start time marks where this fragment's samples end.
    	    	long lastTimecode = list.get(0).startTime;
    	    	
      	    	// initialize the frame writer context
    	    	MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();

    	    	// initialize the media structure
    	    	MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
    	    	media.packets = firstFragment.frames;
    	    	media.lastTimecode = lastTimecode;
    	    	media.timescaleAdjust = 1;
    	    	media.playReadySampleData = firstFragment.playReadySampleData;
    	    	// Buffered encryption data is flushed before the box writers read it.
    	    	if (media.playReadySampleData != null)
	    	    	media.playReadySampleData.flush();

    	    	media.startTimecode = firstFragment.startTime;
				media.duration = firstFragment.duration;
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
				{
					media.readAheadStartTimes[i] = list.get(i).startTime;
					media.readAheadDurations[i] = list.get(i).duration;
				}

				// setup data buffer
    			int fragmentSize = MP4FragmentWriter.getFragmentSize(media, false);
    			int mediaSize = MP4FragmentWriter.getMediaSize(media);
    			byte[] mediaData = new byte[fragmentSize];

    			// write the fragment
				int offset = 0;
    			// The boxes are nested in this order: moof, holding mfhd and a traf with its
    			// children, then the mdat header. Each call returns the offset where the next box
    			// starts.
    			offset = MP4FragmentWriter.writeStartMOOF(mediaData, offset, writerContext);
    			offset = MP4FragmentWriter.writeAtomMFHD(mediaData, offset, writerContext, media);
    			offset = MP4FragmentWriter.writeStartTRAF(mediaData, offset, writerContext);
    			offset = MP4FragmentWriter.writeAtomTFHD(mediaData, offset, writerContext, media);
    			offset = MP4FragmentWriter.writeAtomTRUN(mediaData, offset, writerContext, media);
    			offset = MP4FragmentWriter.writeAtomSDTP(mediaData, offset, writerContext, media);
    	    	if (media.playReadySampleData != null)
	    			offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(mediaData, offset, writerContext, media);
    			offset = MP4FragmentWriter.writeAtomUUID(mediaData, offset, writerContext, media);
    			offset = MP4FragmentWriter.writeStopTRAF(mediaData, offset, writerContext);
    			offset = MP4FragmentWriter.writeStopMOOF(mediaData, offset, writerContext);
    			offset = MP4FragmentWriter.writeStartMDAT(mediaData, offset, writerContext);
    			offset = MP4FragmentWriter.writeStopMDAT(mediaData, offset, writerContext, mediaSize);

    			// fragment header
    			SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
    			PacketFragment headerFragment = new PacketFragment(mediaData,0,fragmentSize);
				fragmentHeader.setHeaderData(headerFragment);
				// The key matches the start time the packetizer used for this fragment's samples.
				headerList.put(new Long(firstFragment.startTime), fragmentHeader);
    		}
    		catch(Exception e)
    		{
    			// A failure loses only this fragment's header, because the fragment was already
    			// removed, so the loop moves on to the next one.
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.equals("", 29 + 76)+e.toString());
    			e.printStackTrace();
    		}
    	}		

		return headerList;
	}

	
	/**
	 * The audio version of buildVideoFragmentHeaders, with the same box sequence and read-ahead
	 * rule, but it sets the audio bitrate.
	 */
	private final Map<Long,SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> list)
	{
		Map<Long,SmoothStreamingFragmentHeader> headerList = new HashMap<Long,SmoothStreamingFragmentHeader>();
		while(list.size() > smoothStreamingPacketizer.readAheadSize)
    	{
    		// estimate bitrate if not yet known
   			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
   				// The audio bitrate is estimated once, over all audio fragments still queued.
   				int bitrate = computeBitrate(list);
   				if (bitrate > 0)
				{
   					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.endsWith(14 - 60, "")+smoothStreamingPacketizer.getContextStr()+JSON.equals("", 116 + 112)+bitrate);
   					mediaInfoAudio.setAudioBitrate(bitrate);
    			}
    	    } 
   			
    		try
    		{
    	    	SmoothStreamingPendingFragment firstFragment = list.remove(0);
    	    	long lastTimecode = list.get(0).startTime;
    	    	
      	    	// initialize the frame writer context
    	    	MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();

    	    	// initialize the media structure
    	    	MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
    	    	media.packets = firstFragment.frames;
    	    	media.lastTimecode = lastTimecode;
    	    	media.timescaleAdjust = 1;
    	    	media.playReadySampleData = firstFragment.playReadySampleData;
    	    	if (media.playReadySampleData != null)
	    	    	media.playReadySampleData.flush();

    	    	media.startTimecode = firstFragment.startTime;
				media.duration = firstFragment.duration;
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
				{
					media.readAheadStartTimes[i] = list.get(i).startTime;
					media.readAheadDurations[i] = list.get(i).duration;
				}

				// setup data buffer
    			int fragmentSize = MP4FragmentWriter.getFragmentSize(media, false);
    			int mediaSize = MP4FragmentWriter.getMediaSize(media);
    			byte[] mediaData = new byte[fragmentSize];

    			// write the fragment
				int offset = 0;
    			offset = MP4FragmentWriter.writeStartMOOF(mediaData, offset, writerContext);
    			offset = MP4FragmentWriter.writeAtomMFHD(mediaData, offset, writerContext, media);
    			offset = MP4FragmentWriter.writeStartTRAF(mediaData, offset, writerContext);
    			offset = MP4FragmentWriter.writeAtomTFHD(mediaData, offset, writerContext, media);
    			offset = MP4FragmentWriter.writeAtomTRUN(mediaData, offset, writerContext, media);
    			offset = MP4FragmentWriter.writeAtomSDTP(mediaData, offset, writerContext, media);
    	    	if (media.playReadySampleData != null)
	    			offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(mediaData, offset, writerContext, media);
    			offset = MP4FragmentWriter.writeAtomUUID(mediaData, offset, writerContext, media);
    			offset = MP4FragmentWriter.writeStopTRAF(mediaData, offset, writerContext);
    			offset = MP4FragmentWriter.writeStopMOOF(mediaData, offset, writerContext);
    			offset = MP4FragmentWriter.writeStartMDAT(mediaData, offset, writerContext);
    			offset = MP4FragmentWriter.writeStopMDAT(mediaData, offset, writerContext, mediaSize);

    			// fragment header
	    		SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
    			PacketFragment headerFragment = new PacketFragment(mediaData,0,fragmentSize);
				fragmentHeader.setHeaderData(headerFragment);
				headerList.put(new Long(firstFragment.startTime), fragmentHeader);
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.endsWith(222 / 32, "")+e.toString());
    			e.printStackTrace();
    		}
    	}		
		
		return headerList;
	}


	/**
	 * Builds a text-track fragment for each data fragment removed once readAheadSize later ones
	 * exist: moof boxes, then an mdat header followed directly by the payload string's bytes. A
	 * null payload becomes an empty string.
	 */
	private final Map<Long,SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> list)
	{
		Map<Long,SmoothStreamingFragmentHeader> headerList = null;
		headerList = new HashMap<Long,SmoothStreamingFragmentHeader>();
		while(list.size() > smoothStreamingPacketizer.readAheadSize)
		{
    		try
    		{
				SmoothStreamingPendingDataFragment firstFragment = list.remove(0);
				String dataPayload = firstFragment.dataPayload;
				if (dataPayload == null)
					dataPayload = "";
				long startTime = firstFragment.startTime;
				long duration = firstFragment.duration;
				
      	    	// initialize the frame writer context
    	    	MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();

    	    	// initialize the media structure
    	    	MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
    	    	media.timescaleAdjust = 1;
    	    	media.startTimecode = startTime;
				media.duration = duration;
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				// Read-ahead times come from the data fragments after the one removed, as for the
				// media tracks.
				for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
				{
					media.readAheadStartTimes[i] = list.get(i).startTime;
					media.readAheadDurations[i] = list.get(i).duration;
				}

				// setup data buffer
				int len = dataPayload.length();
    			// The buffer is the payload length plus the writer's own box sizes.
    			int fragmentSize = len + MP4TextTrackFragmentWriter.getFragmentSize(media);

    			byte[] mediaData = new byte[fragmentSize];
    			int offset = 0;
    			offset = MP4TextTrackFragmentWriter.writeStartMOOF(mediaData, offset,  writerContext);
    			offset = MP4TextTrackFragmentWriter.writeAtomMFHD(mediaData, offset,  writerContext, media);
    			offset = MP4TextTrackFragmentWriter.writeStartTRAF(mediaData, offset,  writerContext);
    			offset = MP4TextTrackFragmentWriter.writeAtomTFHD(mediaData, offset,  writerContext, media);
    			offset = MP4TextTrackFragmentWriter.writeAtomTRUN(mediaData, offset,  writerContext, media);
    			offset = MP4TextTrackFragmentWriter.writeAtomSDTP(mediaData, offset,  writerContext, media);
    			offset = MP4TextTrackFragmentWriter.writeAtomUUID(mediaData, offset,  writerContext, media);
    			offset = MP4TextTrackFragmentWriter.writeStopTRAF(mediaData, offset,  writerContext);
    			offset = MP4TextTrackFragmentWriter.writeStopMOOF(mediaData, offset,  writerContext);
    			
    			{
	    			offset = MP4TextTrackFragmentWriter.writeStartMDAT(mediaData, offset,  writerContext);
	    			
	    			// write message data
	    			int dataOffset = offset;
	    			// The payload is copied to where the mdat header ended, after that header has
	    			// been sized from the payload length.
	    			offset = MP4TextTrackFragmentWriter.writeStopMDAT(mediaData, offset,  writerContext, len);
	    			System.arraycopy(dataPayload.getBytes(), 0, mediaData, dataOffset, dataPayload.length());
    			}

    			// fragment header
	    		SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
    			PacketFragment headerFragment = new PacketFragment(mediaData,0,fragmentSize);
				fragmentHeader.setHeaderData(headerFragment);
				headerList.put(new Long(firstFragment.startTime), fragmentHeader);
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.endsWith(609 / 132, "")+e.toString());
    			e.printStackTrace();
    		}
    	}		
		
		return headerList;
	}

	/**
	 * Asks the data-track handler for the payload at this millisecond timecode, and queues a
	 * fragment that starts then and lasts one dataEventFrequency period. Headers for queued
	 * fragments with enough later ones go to the packetizer, each with that same period as its
	 * duration. Nothing happens without a handler.
	 */
	public void performDataTrackCallbacks(long timecode)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
		if (dataTrackHandler == null)
			return;
		
		String dataPayload = dataTrackHandler.getTrackData(timecode);

		long duration = smoothStreamingPacketizer.dataEventFrequency*LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
		SmoothStreamingPendingDataFragment pendingDataFragment = new SmoothStreamingPendingDataFragment();

		pendingDataFragment.startTime = timecode * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
		pendingDataFragment.duration = duration;
		pendingDataFragment.dataPayload = dataPayload;
		pendingDataFragments.add(pendingDataFragment);		

		Map<Long, SmoothStreamingFragmentHeader> headerList = buildDataFragmentHeaders(pendingDataFragments);
		Iterator<Long> iterator = headerList.keySet().iterator();
		while(iterator.hasNext())
		{
			Long startTime = iterator.next();
			SmoothStreamingFragmentHeader smoothStreamingFragmentHeader = headerList.get(startTime);
			smoothStreamingPacketizer.addDataFragment(startTime, duration, smoothStreamingFragmentHeader);
		}

		headerList.clear();
	}

}
