/*
 * Decodes a live stream's video packets for a transcoding session and hands the decoded frames to
 * the session's scaler worker. Packets come in through handlePacket and are queued in the session
 * under the shared session lock. run drains that queue, applies the decoder filter and the
 * key-frame wait, and calls decodePacket outside the lock. The first codec-config packet creates
 * the native decoder, allocates encoder buffers and sets up the encoders, in that order; media
 * packets are skipped until both setup flags clear. Decoded output is matched to input timecodes
 * through a first-in, first-out list of pending frame records.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	/**
	 * Source settings used when the decoder is created: fourcc, GPU id, encoding parameters and
	 * logging flags.
	 */
	private TranscoderStreamSourceVideo streamSource = null;
	private TranscoderSessionVideo sessionVideo = null;
	/**
	 * May be null; decoded frames are then counted but not forwarded.
	 */
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	
	/**
	 * Both flags start true and are cleared only inside decodePacket while handling a codec-config
	 * packet; until then no media frame reaches the native decoder.
	 */
	private boolean decoderSetupPending = true;
	private boolean encoderSetupPending = true;
	/**
	 * First-in, first-out records of timecode and frame type. One is added per frame submitted to
	 * the native decoder, and the oldest is removed when the decoder reports an output frame, so
	 * output is paired with input in submission order.
	 */
	private List<TranscoderDecodedFrame> decodedFrames = new ArrayList<TranscoderDecodedFrame>();

	/**
	 * Must run before any other call: it takes the session's video lock as this worker's lock, so
	 * packet intake, run and frame-count updates all synchronize with the rest of the video
	 * session.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSource)
	{
		super.init(liveStreamTranscoder);
		
		this.sessionVideo = transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();
		this.streamSource = streamSource;
		this.videoScalerWorker = transcodingSession.getVideoScalerWorker();
	}
	
	/**
	 * Creates the native encoder buffer sets, then registers one buffer per configured output
	 * frame size, derived from the source size. If set creation throws or returns non-zero, no
	 * sizes are added. A size whose add call fails keeps its previous frame index, and the loop
	 * moves on.
	 */
	public void allocateEncoderBuffers(long width, long height)
	{
		long ret = 0;
		try
		{
			ret = nativeSession.videoEncoderBufferSetsCreate(this.nativeObj, sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("", 877 / 179) + e.toString());
		}
		if (ret != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 14 + 46) + sessionVideo.getEncoderTotalFrames());
			return;
		}
		
		try
		{
			List<TranscoderVideoFrameSizeHolder> videoFrameSizeList = sessionVideo.getEncoderFrameSizes();
			for(TranscoderVideoFrameSizeHolder videoFrameSizeHolder : videoFrameSizeList)
			{
				// Each holder resolves its own width and height from the source size, so the
				// actual size passed to the native add reflects that holder's rules.
				videoFrameSizeHolder.calculateActualSize(width, height);

				TranscoderLongByReference frameIndexRef = new TranscoderLongByReference();
            	// -1 marks the index as not yet assigned; if the native call leaves it negative,
            	// the size is skipped even when ret is 0.
            	frameIndexRef.value = -1L;
            	TranscoderVideoFrameSize videoFrameSize = videoFrameSizeHolder.getVideoFrameSize();
            	try
            	{
            		ret = nativeSession.videoEncoderBufferAdd(nativeObj,
            				videoFrameSizeHolder.getActualWidth(),
            				videoFrameSizeHolder.getActualHeight(),
            				videoFrameSize.getFitMode(),
            				videoFrameSize.getFourcc(),
            				frameIndexRef);
            		doNativeLogging();
            	}
            	catch (Exception e)
            	{
            		WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("", 14 - -2) + videoFrameSizeHolder.toString() + JSON.equals("", 49 - 19) + e.toString());
            	}
            	// After an exception, ret may still hold 0 from an earlier call, but the index
            	// stays -1, so this check still skips the size.
            	if (ret != 0 || frameIndexRef.value < 0)
            	{
            		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(-25 - -13, "") + videoFrameSizeHolder.toString() + JSON.equals("", 11 + 82));
            		continue;
            	}

            	videoFrameSizeHolder.setFrameIndex(frameIndexRef.value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("", -22 - 1) + e.toString());
		}
	}
	
	/**
	 * Configures the native decoder in a fixed order: create it with the codec's implementation
	 * and the source fourcc, set the GPU, apply the encoding parameters, optionally log current
	 * values, initialize, then allocate the decoder frame buffers. A failed native step is only
	 * logged, and the next step still runs.
	 */
	private final void createDecoder(int codecID)
	{
		try
		{
			long ret = 0;
			ret = nativeSession.videoDecoderCreate(nativeObj, codecID, liveStreamTranscoder.getDecoderVideoImplementation(codecID), streamSource.getFourcc());
            doNativeLogging();
            if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", -47 - -9) + ret);
            			
			ret = nativeSession.videoDecoderSetGPUID(nativeObj, streamSource.getGPUID());
            doNativeLogging();
            if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(1598 / 240, "") + ret);
            
			Map<String, String> encParams = streamSource.getEncodingParameters();
			// Only a non-empty map is resolved; the resolved values for implementation 0 are
			// pushed to the decoder as one array.
			if (encParams != null && encParams.size() > 0)
			{
				List<TranscoderNativeParameterValue> parameters = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(encParams, 0);
				if (parameters != null && parameters.size() > 0)
				{
					TranscoderNativeParameterValue[] params = parameters.toArray(new TranscoderNativeParameterValue[parameters.size()]);
					ret = nativeSession.videoDecoderSetParameterValues(nativeObj, params);
					doNativeLogging();
					if (ret != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(-8 + 64, "") + ret);
				}
			}
			
			if (streamSource.isLogDecodingParameters())
			{
    			// Reads back the full parameter list for implementation 0. When the read succeeds,
    			// it logs each parameter's type, description, group, name and value.
    			List<TranscoderNativeParameterHolder> outval = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
    			if (outval != null && outval.size() > 0)
    			{
    				TranscoderNativeParameterValue[] decodeParams = outval.toArray(new TranscoderNativeParameterValue[outval.size()]);
    				ret = nativeSession.videoDecoderGetParameterValues(nativeObj, decodeParams);
    				doNativeLogging();
    				if (ret != 0)
    					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", -65 - -40) + ret);
					else
					{ 
    					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
    					logger.info(JSON.equals("", -64 - -8));
						for(int index = 0; index < decodeParams.length; index++)
						{
	    					TranscoderNativeParameterHolder nativeParameter = (TranscoderNativeParameterHolder)decodeParams[index];
							logger.info(Base64.endsWith(190 / 54, "") + nativeParameter.dataTypeToString() + Base64.endsWith(21 * 35, "") + nativeParameter.getDescription());
							logger.info(nativeParameter.getGroupName() + "" + nativeParameter.getVariableName() + Base64.endsWith(147 / 38, "") + nativeParameter.valueToString());
						}
					}
    			}
			}
            
			ret = nativeSession.videoDecoderInitialize(nativeObj);
            doNativeLogging();
            if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 12 - -24) + ret);
			
			// The buffer count equals the ring size decodePacket uses, which picks a slot as
			// decoderNextFrame modulo this total.
			ret = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
            doNativeLogging();
            if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(15 - -45, "") + ret);
			
    		MediaCodecInfoVideo videoCodecInfo = sessionVideo.getCodecInfo();
			StringBuffer texferConfigInfo = new StringBuffer();
	    	if (videoCodecInfo != null)
	    	{
				texferConfigInfo.append(Base64.endsWith(30 - 19, "") + FLVUtils.videoCodecToString(videoCodecInfo.getCodecId()) + JSON.equals("", 878 / 173));
				// FLV codec id 7 is H.264, so its profile and level are printed through the H.264
				// name helpers; other codecs print the raw numbers.
				texferConfigInfo.append(Base64.endsWith(1195 / 225, "") + (videoCodecInfo.getCodecId() == 7 ?
						H264Utils.profileIDCToString(videoCodecInfo.getVideoProfile()) :
						videoCodecInfo.getVideoProfile() + "")+Base64.endsWith(-2 - 51, ""));
				texferConfigInfo.append(JSON.equals("", 963 / 149) + (videoCodecInfo.getCodecId() == 7 ?
						H264Utils.levelIDCToString(videoCodecInfo.getVideoLevel()) :
						videoCodecInfo.getVideoLevel() + "")+Base64.endsWith(-49 - 10, ""));
				texferConfigInfo.append(JSON.equals("", 658 / 112) + videoCodecInfo.getVideoWidth()+""+ videoCodecInfo.getVideoHeight() + JSON.equals("", 719 / 125));
				texferConfigInfo.append(Base64.endsWith(240 / 38, "") + videoCodecInfo.getDisplayWidth()+""+ videoCodecInfo.getDisplayHeight() + JSON.equals("", 7 * 61));
				texferConfigInfo.append(JSON.equals("", -4 + 12) + videoCodecInfo.getFrameRate());
	    	}
	    	// Logged even when the codec info is null, in which case the summary is empty.
	    	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + texferConfigInfo.toString() + "", null, Base64.endsWith(1217 / 186, ""), "", 200, liveStreamTranscoder.getStreamName());
	    	
	    	streamSource.setLogStop(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.equals("", 99 - 34) + e.toString());
		}
	}
	
	/**
	 * Under the lock, reports work only while the worker is active and the session says decoder
	 * work is queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return sessionVideo.isDecoderWorkWaiting();
		}
	}
	
	/**
	 * Wraps and queues every incoming packet in the session, then wakes the worker; holding the
	 * lock keeps the queue and run state consistent with run.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(amfPacket));
			runIfNeeded();
		}
	}
	
	/**
	 * Advancing the session's current decoder frame may free a frame for decoding, so the worker
	 * is woken again.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * Each pass handles one packet, or one output poll while a packet is still in process. All
	 * stop checks run under the lock: inactive, cycle budget used up, no free decoder frame (a
	 * negative next frame), or an empty queue. Each clears isRunning and calls runIfNeeded before
	 * leaving the loop. decodePacket runs outside the lock so intake is not blocked. Exceptions
	 * are logged and the loop continues.
	 */
	public void run()
	{
		int cycleCount = 0;
		
		while(true)
		{
	    	try
	    	{
	    		AMFPacket amfPacket = null;
	    		long decoderNextFrame = -1;
	    		boolean processFrame = true;
	    		
				synchronized(lock)
				{
			        if (!active || cycleCount > maxCycleCount)
			        {
			        	isRunning = false;
			        	runIfNeeded();
			        	break;
			        }

			        decoderNextFrame = sessionVideo.getDecoderNextFrame();
			        if (decoderNextFrame < 0)
			        {
			        	isRunning = false;
			        	runIfNeeded();
			        	break;
			        }
			        
					// While the native decoder still holds a packet, nothing new is popped;
					// amfPacket stays null, and decodePacket only polls for output.
					if (!sessionVideo.isPacketInProcess())
					{
						TranscoderAMFPacketHolder amfPacketHolder = sessionVideo.popPacket();
						if (amfPacketHolder == null)
						{
				        	isRunning = false;
				        	runIfNeeded();
				        	break;
						}
						
						amfPacket = amfPacketHolder.packet;
						
						if (amfPacket != null)
						{
							if (!FLVUtils.isVideoCodecConfig(amfPacket))
							{
								boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
								boolean lastVideoKeyFrame = sessionVideo.isLastDecodeKeyFrame();
								
								int decoderFilter = sessionVideo.getDecoderFilter();
								// Filter 255 drops every non-config frame. Filter 1 keeps key
								// frames and the frame right after one, e.g. key, delta, delta
								// gives process, process, drop. Codec-config packets skip all
								// filtering.
								if (decoderFilter == 255 ||
										(decoderFilter == 1 &&
										!isVideoKeyFrame && !lastVideoKeyFrame))
									processFrame = false;
								else if (sessionVideo.isWaitForKeyFrame())
								{
									if (!isVideoKeyFrame)
										processFrame = false;
									else
										sessionVideo.setWaitForKeyFrame(false);
								}
							}
						}
					}
					
					// Only processed passes count toward maxCycleCount, so dropped frames do not
					// use up the budget.
					if (processFrame)
						cycleCount++;
				}

				if (processFrame)
					decodePacket(amfPacket, decoderNextFrame);
			}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.endsWith(566 / 111, "") + e.toString());
	    	}
		}
	}

	/**
	 * Reads a frame-rate string from the source stream's RTP video track info. Returns 0.0 when
	 * there is no stream, RTP stream or track, when the value is missing, or when it does not
	 * parse.
	 */
	private final double getTrackFrameRate()
	{
		double frameRate = 0.0;
		IMediaStream stream = liveStreamTranscoder.getStream();
		if (stream != null)
		{
			RTPStream rtpStream = stream.getRTPStream();
			if (rtpStream != null)
			{
				RTPTrack videoTrack = rtpStream.getVideoTrack();
				if (videoTrack != null)
				{
					String str = videoTrack.getTrackInfo(Base64.endsWith(45 - 1, ""));
					if (str != null)
					{
						try	{ frameRate = Double.parseDouble(str); }
						catch (Exception ex) {} 
					}
				}
			}
		}
		
		return frameRate;
	}
	
	/**
	 * With a packet, this handles pass-through, codec-config setup and submission of the media
	 * frame. Then, with or without a packet, it polls the native decoder into slot
	 * decoderNextFrame modulo the decoder total. Polling stops once the decoder reports input
	 * consumed or an output frame.
	 */
	private final void decodePacket(AMFPacket amfPacket, long decoderNextFrame)
	{
		try
		{
			long ret = 0;
			long decoderTotalFrames = sessionVideo.getDecoderTotalFrames();

    		if (amfPacket != null)
    		{
    			// Non-video packets are ignored entirely, including the output poll.
    			if (amfPacket.getType() != IVHost.CONTENTTYPE_VIDEO)
    				return;

    			boolean processDecoderPackets = true;
    			// Every pass-through encoder gets the packet. If no encoder needs decoded frames,
    			// decoding is skipped, the frame is counted as sent and all encoder work is marked
    			// done, which keeps the session counters moving.
    			if (sessionVideo.getPassThroughCount() > 0)
    			{
    		    	Iterator<TranscoderWorkerVideoEncoder> videoEncoderIterator = transcodingSession.getVideoEncoderWorkers().iterator();
    		    	int pendingEncoderCount = 0;
    		    	while (videoEncoderIterator.hasNext())
    		    	{
    					TranscoderWorkerVideoEncoder encoderWorker = videoEncoderIterator.next();
    		            if (!encoderWorker.isPassThrough())
    		            {
    		            	pendingEncoderCount++;
    		                continue;
    		            }

    		            encoderWorker.addPassThroughPacket(amfPacket);
    		    	}
    		    	if (pendingEncoderCount == 0)
    		    	{
    		    		processDecoderPackets = false;
    	        		sessionVideo.incDecoderSentFrames();
    	        		sessionVideo.markEncoderAllFramesDone();
                	}
    			}
    			
        		boolean isVideoCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
        		boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
        		// Config packets leave the last-key-frame state that run's filter relies on
        		// unchanged.
        		if (!isVideoCodecConfig)
        			sessionVideo.setLastDecodeKeyFrame(isVideoKeyFrame);
        		
        		byte[] inbuffer = amfPacket.getData();
    			int inSize = amfPacket.getSize();
    			// The payload is read from offset 5 throughout, so a packet of five or fewer bytes
    			// returns before the output poll.
    			if (inSize <= 5)
    				return;
    			
    			long inTimecode = amfPacket.getAbsTimecode();
    			long inTimecodeAdjustment = FLVUtils.getVideoTimecodeOffset(amfPacket);
    			
    			long inFrameType = FLVUtils.getFrameType(inbuffer[0]);
    			int inCodecID = FLVUtils.getVideoCodec(inbuffer[0]);
    			
       			// Adds the packet's video timecode offset to the absolute timecode, e.g. 1000 + 33
       			// = 1033; this value goes into the frame record and the native add.
       			inTimecode += inTimecodeAdjustment;
    			    			
    			// Each supported codec case parses the config, stores it on the session, builds
    			// codec info holding a copy of the config bytes, and publishes it. An unknown
    			// codec or unparsed config leaves size and frame rate at 0.
    			if (isVideoCodecConfig)
    			{
    				double frameRate = 0.0;
    		        int clientWidth = 0;
    		        int clientHeight = 0;
    		        MediaCodecInfoVideo videoCodecInfo = null;
    		        
    				switch(inCodecID)
    				{
    					case IVHost.CODEC_VIDEO_MPEG4:
    					{
    						MPEG4CodecConfigInfo codecConfig = MPEG4Utils.decodeConfigBytes(inbuffer, 5, inbuffer.length - 5);
    						if (codecConfig != null)
    						{
    							System.out.println(JSON.equals("", 284 / 68) + codecConfig.toString());
    							sessionVideo.setDecoderConfigInfo(codecConfig);

    							videoCodecInfo = new MediaCodecInfoVideo();
		    					byte[] conf = new byte[inbuffer.length - 5];
		    					System.arraycopy(inbuffer, 5, conf, 0, conf.length);
		    					
    							videoCodecInfo.setCodecId(inCodecID);
    							videoCodecInfo.setVideoLevel(codecConfig.level);
    							videoCodecInfo.setVideoProfile(codecConfig.profile);
    							videoCodecInfo.setVideoWidth(codecConfig.frameWidth);
    							videoCodecInfo.setVideoHeight(codecConfig.frameHeight);
    							videoCodecInfo.setDisplayWidth(codecConfig.displayWidth);
    							videoCodecInfo.setDisplayHeight(codecConfig.displayHeight);
    							videoCodecInfo.setFrameRate(codecConfig.frameRate);
    							videoCodecInfo.setCodecConfig(conf);
    							
    							clientWidth = codecConfig.displayWidth;
    							clientHeight = codecConfig.displayHeight;
    							frameRate = codecConfig.frameRate;
    							
    							sessionVideo.setCodecInfo(videoCodecInfo);
    							liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
    						}
    						break;
    					}
    					case IVHost.CODEC_VIDEO_H264:
    					{
    						H264CodecConfigInfo codecConfig = H264Utils.decodeAVCC(inbuffer, 5);
    						if (codecConfig != null)
    						{
    							sessionVideo.setDecoderConfigInfo(codecConfig);

    							videoCodecInfo = new MediaCodecInfoVideo();
		    					byte[] conf = new byte[inbuffer.length - 5];
		    					System.arraycopy(inbuffer, 5, conf, 0, conf.length);
		    					
    							videoCodecInfo.setCodecId(inCodecID);
    							videoCodecInfo.setVideoLevel(codecConfig.levelIDC);
    							videoCodecInfo.setVideoProfile(codecConfig.profileIDC);
    							videoCodecInfo.setVideoWidth(codecConfig.width);
    							videoCodecInfo.setVideoHeight(codecConfig.height);
    							videoCodecInfo.setDisplayWidth(codecConfig.displayWidth);
    							videoCodecInfo.setDisplayHeight(codecConfig.displayHeight);
    							videoCodecInfo.setFrameRate(codecConfig.frameRate);
    							videoCodecInfo.setCodecConfig(conf);
    							
    							clientWidth = codecConfig.displayWidth;
    							clientHeight = codecConfig.displayHeight;
    							frameRate = codecConfig.frameRate;
    							
    							sessionVideo.setCodecInfo(videoCodecInfo);
    							liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
    						}
    						break;
    					}
    					case IVHost.CODEC_VIDEO_MPEG2:
    					{
    						MPEG2CodecConfigInfo codecConfig = MPEG2Utils.decodeConfigBytes(inbuffer, 5, inbuffer.length - 5);
    						if (codecConfig != null)
    						{
    							sessionVideo.setDecoderConfigInfo(codecConfig);

    							videoCodecInfo = new MediaCodecInfoVideo();
		    					byte[] conf = new byte[inbuffer.length - 5];
		    					System.arraycopy(inbuffer, 5, conf, 0, conf.length);
		    					
    							videoCodecInfo.setCodecId(inCodecID);
    							videoCodecInfo.setVideoLevel(codecConfig.level);
    							videoCodecInfo.setVideoProfile(codecConfig.profile);
    							videoCodecInfo.setVideoWidth(codecConfig.frameWidth);
    							videoCodecInfo.setVideoHeight(codecConfig.frameHeight);
    							videoCodecInfo.setDisplayWidth(codecConfig.displayWidth);
    							videoCodecInfo.setDisplayHeight(codecConfig.displayHeight);
    							videoCodecInfo.setFrameRate(codecConfig.frameRate);
    							videoCodecInfo.setCodecConfig(conf);
    							
    							clientWidth = codecConfig.displayWidth;
    							clientHeight = codecConfig.displayHeight;
    							frameRate = codecConfig.frameRate;
    							
    							sessionVideo.setCodecInfo(videoCodecInfo);
    							liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
    						}
    						break;
    					}
    				}
    				
    				// The frame rate falls back in order: config value, then RTP track info, then
    				// the stream's source frame rate, which is logged as a warning.
    				if (frameRate <= 0.0)
    				{
    					// try the RTP video track's frame rate
    					double trackFrameRate = getTrackFrameRate();
    					if (trackFrameRate > 0.0)
    						frameRate = trackFrameRate;
    				}
    				
    				if (frameRate <= 0.0)
    				{
    					frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
    					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", -33 - 33) + liveStreamTranscoder.getContextStr() + JSON.equals("", 82 + 89) + frameRate);
    				}
    				
    				double maxSourceFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
    				// A rate above a positive configured maximum is replaced by the source stream
    				// frame rate, e.g. with a maximum of 60, a parsed 120 becomes that rate.
    				if (maxSourceFrameRate > 0.0 && frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
    				{
    					frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(728 / 156, "") + liveStreamTranscoder.getContextStr() + JSON.equals("", -34 - -1) + maxSourceFrameRate + Base64.endsWith(41 * 7, "") + frameRate);
    				}
    				
    				// The native decoder is created only when at least one encoder exists. Setup
    				// runs once, and encoder buffers are allocated only when the display size is
    				// known.
    				if (sessionVideo.getEncoderCount() > 0)
    				{
		    			if (decoderSetupPending)
		    			{
		    				createDecoder(inCodecID);
		    				if (clientWidth > 0 && clientHeight > 0)
		    					allocateEncoderBuffers(clientWidth, clientHeight);
		                    decoderSetupPending = false;
		    			}
		    			
	                	// Every config packet is fed to the decoder, not only the first; a failure
	                	// returns before encoder setup.
	                	ret = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, inbuffer, 5, inSize - 5);
	        			doNativeLogging();
	                	if (ret != 0)
	                	{
		    				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 18 - 3) + ret);
		    				return;
	                	}
    				}
                	
                	// Each encoder gets the source size and frame rate and is set up once; if the
                	// first config parsed nothing, they receive zeros.
                	if (encoderSetupPending)
		    		{
                		Iterator<TranscoderWorkerVideoEncoder> videoEncoderIterator = transcodingSession.getVideoEncoderWorkers().iterator();
                		while(videoEncoderIterator.hasNext())
                		{
                			TranscoderWorkerVideoEncoder encoderWorker = videoEncoderIterator.next();
                			encoderWorker.setSourceVideoParams(clientWidth, clientHeight, frameRate);
                			encoderWorker.setupEncoder();
                		}
		    			encoderSetupPending = false;
		    		}
    			}
    			
    			if (!processDecoderPackets || isVideoCodecConfig)
    				return;
    			
    			// With no encoders, decoderSetupPending stays true, so media frames are never
    			// submitted.
    			if (decoderSetupPending || encoderSetupPending)
    				return;

    			sessionVideo.notifyOnBeforeDecodeFrame(streamSource, frameCount);
    			
    			// The record is queued before the native add, so records line up with the
    			// decoder's output order.
    			TranscoderDecodedFrame frameInfo = new TranscoderDecodedFrame();
    			frameInfo.timecode = inTimecode;
    			frameInfo.frameType = inFrameType;
    			decodedFrames.add(frameInfo);
    			
    			ret = nativeSession.videoDecoderAddFrame(nativeObj, inbuffer, 5, inSize - 5, inTimecode, inFrameType);
    			doNativeLogging();
    			
    			// Marks the packet as in process, so run stops popping packets until the decoder
    			// sets flag bit 1.
    			sessionVideo.setPacketInProcess(true);
    			sessionVideo.notifyOnAfterDecodeFrame(streamSource, frameCount);
    			frameCount++;
    			
    		}
    		
    		// Bit 1 means input consumed; bits 2 and 4 together mean a decoded frame is ready; bit
    		// 8 is read as a key frame. The loop exits on either event, so with no packet in
    		// flight it keeps polling until one appears.
    		TranscoderLongByReference outFlags = new TranscoderLongByReference();
    		while(true)
    		{
    			outFlags.value = 0;
    			// The slot wraps over the decoder ring, e.g. next frame 10 with 8 total frames
    			// uses slot 2.
    			nativeSession.videoDecoderDecode(nativeObj, decoderNextFrame % decoderTotalFrames, outFlags);
    			doNativeLogging();
    			
    			TranscoderDecodedFrame decodedFrame = null;
    			boolean inputDone = false;
    			if ((outFlags.value & 1) == 1)
				{
					sessionVideo.setPacketInProcess(false);
    				inputDone = true;
				}

    			if ((outFlags.value & 2) == 2)
    			{
        			if ((outFlags.value & 4) == 4)
        			{
	        			// An output frame with no pending record is neither counted nor forwarded.
	        			if (decodedFrames.size() > 0)
	        				decodedFrame = decodedFrames.remove(0);
	        			
	        			boolean keyFrame = ((outFlags.value & 8) == 8)?true:false;
	        				
	        			// The counter update and the handoff to the scaler happen under the shared
	        			// lock; the frame carries the next-frame number it was decoded for.
	        			synchronized(lock)
	        			{
	        				if (decodedFrame != null)
	        				{
	            				sessionVideo.incDecoderSentFrames();
	            				
		        				if (videoScalerWorker != null)
		        				{
		            				decodedFrame.decoderNextFrame = decoderNextFrame;
		        					videoScalerWorker.addDecodedFrame(decodedFrame);
		        				}
	        				}
	        			}
	        			
	        			inputDone = true;
        			}
    			}

    			if (inputDone)
    				break;
    		}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(40 - -32, "") + e.toString());
			e.printStackTrace();
		}
	}

}
