/*
 * Runs one live transcoding session: it builds decoder, scaler, encoder, data and sort-adder
 * workers from the stream's source and destination settings, routes incoming audio, video and data
 * packets to them, and tears them down again. init must run before any other call; it reads tuning
 * properties, creates and initializes the native transcoder instance, starts the optional packet
 * sorter and registers each enabled destination by name in the worker maps and in the shared
 * video, audio and data session objects. handlePacket and handleOnMetadata then initialize
 * destinations on the first call, learn the source codecs and bitrates, and about once per second
 * measure how far decoding lags so frame-dropping filter levels can be raised or lowered.
 * Bitrates, codecs and packet counters are guarded by one lock object, while the map accessors
 * synchronize on the map they read. shutdown stops the sorter, waits for the workers, destroys the
 * native instance and then shuts down the destinations.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession
{
	/**
	 * Video behind-filter levels, ordered from no dropping to video off; updateBehindFilter picks
	 * one from the averaged lag and applies it to the decoder filter and the encoders' skip count.
	 */
	public static final int BEHINDFILTER_VIDEO_ALL = 0;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY = 4;
	public static final int BEHINDFILTER_VIDEO_OFF = 255;
	/**
	 * Audio has only two levels: decode everything, or switch decoding off once lag passes
	 * audioFilterOffThreshold.
	 */
	public static final int BEHINDFILTER_AUDIO_ALL = 0;
	public static final int BEHINDFILTER_AUDIO_OFF = 255;

	/**
	 * Indexes into the array returned by getEncoderCounts; TRANSCODERCOUNT_TOTAL is the array
	 * length, not a slot.
	 */
	public static final int TRANSCODERCOUNT_AUDIO = 0;
	public static final int TRANSCODERCOUNT_VIDEO = 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public static final int TRANSCODERCOUNT_TOTAL = 3;

	/**
	 * Guards the source bitrate and codec fields, the packet counters, the last-received time and
	 * the active timeout, and is exposed through getLock.
	 */
	private Object lock = new Object();

	/**
	 * Milliseconds shutdownWorkers waits for deactivated workers to stop before logging a warning
	 * and giving up.
	 */
	private int waitForShutdownTimeout = 3000;

	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();

    private LiveStreamTranscoder liveStreamTranscoder = null;

    /**
     * Handle of the native transcoder instance; 0 means none was created or it has been destroyed,
     * and shutdown only destroys a non-zero handle.
     */
    private long nativeObj = 0L;

    private TranscoderStream transcoderStream = null;
	
    private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
    private TranscoderWorkerVideoScaler videoScalerWorker = null;
    private TranscoderWorkerAudioDecoder audioDecoderWorker = null;

    /**
     * Worker maps are keyed by destination name, so a second enabled destination with the same
     * name replaces the earlier entry.
     */
    private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkers = new HashMap<String, TranscoderWorkerVideoEncoder>();
    private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkers = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdderWorkers = new HashMap<String, TranscoderWorkerSortAdder>();

	/**
	 * One context per enabled destination, filled by init and driven by the init, reset, close and
	 * shutdown loops.
	 */
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();

	private TranscoderSessionVideo sessionVideo=new TranscoderSessionVideo();
	private TranscoderSessionAudio sessionAudio=new TranscoderSessionAudio();
	private TranscoderSessionData sessionData=new TranscoderSessionData();
	
	// destinations are initialized on the first packet or metadata received
	private boolean initialMetadataPending = true;

	/**
	 * Stays null unless the transcoder has packet sorting turned on; every use checks for null.
	 */
	private TranscoderPacketSorterSession packetSorter = null;

	/**
	 * Behind-filter state: last measurement time, minimum spacing between measurements, a
	 * five-slot ring of recent lag samples with their running sum, and the total number of samples
	 * taken.
	 */
	private long lastBehindFilterTime = -1L;
	private long behindFilterIntervalMs = 1000L;
	private long[] behindFilterWindow = new long[5];
	private long behindFilterSum = 0L;
	private long behindFilterCount = 0L;
	
	private boolean behindFilterDisabled = false;

	/**
	 * Default lag thresholds in milliseconds; init may override each from properties, and a value
	 * of 0 or less disables that level's check.
	 */
	private int videoFilterLevel1Threshold = 1500;
	private int videoFilterLevel2Threshold = 2500;
	private int videoFilterLevel3Threshold = 3500;
	private int videoFilterLevel4Threshold = 4000;
	private int videoFilterKeyOnlyThreshold = 6000;
	
	private int audioFilterOffThreshold = 12000;
	
	/**
	 * Minimum milliseconds between overlay image update checks; lastOverlayCheckTime stays -1
	 * until the first packet.
	 */
	private int overlayCheckFrequency = 750;
	private long lastOverlayCheckTime = -1L;
	
	/**
	 * Cycling-filter test mode state: each step lasts filterCycleMillis, and filterCycleIndex
	 * picks a synthetic lag value from an eleven-step cycle.
	 */
	private int filterCycleMillis = 20000;
	private long filterCycleStartTime = -1L;
	private int filterCycleIndex = 0;
	
	private boolean cyclingFilterEnabled = false;
	private boolean logFilterDetails = false;
	

	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();

	/**
	 * Current applied levels, compared with each newly computed level so the decoder and encoders
	 * are only touched on a change.
	 */
	private int videoFilterLevel = BEHINDFILTER_VIDEO_ALL;
	private int audioFilterLevel = BEHINDFILTER_AUDIO_ALL;
	
	private boolean sourceInfoPending = true;

	private long sourceVideoBitrate = -1L;
	private long sourceAudioBitrate = -1L;

	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;

	/**
	 * Both stay UNKNOWN until handlePacket learns them; once set they are never changed.
	 */
	private int sourceAudioCodec = IVHost.CODEC_AUDIO_UNKNOWN;
	private int sourceVideoCodec = IVHost.CODEC_VIDEO_UNKNOWN;

	/**
	 * Set to true at start and cleared after the first unsupported-codec warning, so each media
	 * type warns at most once.
	 */
	private boolean audioCodecWarned = true;
	private boolean videoCodecWarned = true;
	
	/**
	 * Extra context text per native log context, filled through addLogContextMap and read by
	 * doNativeLogging.
	 */
	private Map<String, String> logContextMap = new HashMap<String, String>();

	private long mediaPacketsAudioProcessed = 0L;
	private long mediaPacketsVideoProcessed = 0L;
	private long mediaPacketsLastReceivedTimecode = -1;
	/**
	 * Milliseconds after the last decoded media packet during which isSessionActive still reports
	 * true.
	 */
	private long sessionActiveTimeout = 500;
    
    public TranscoderSession()
	{
	}
    
    /**
     * Must be called once before packets arrive. Native setup failures are caught and logged, and
     * setup of the sorter, destinations and workers goes on even when no native instance exists.
     */
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
    {
    	this.liveStreamTranscoder = liveStreamTranscoder;
    	this.transcoderStream = transcoderStream;
    	
    	// The bitrate calculator needs the transcoder and stream before calculateBitrate can feed
    	// it packets.
    	bitrateCalculator.init(liveStreamTranscoder, transcoderStream);

        WMSProperties props = liveStreamTranscoder.getProperties();
		
		// Each property lookup passes the current field value as the default, so unset properties
		// keep the defaults declared above.
		behindFilterDisabled = props.getPropertyBoolean(JSON.equals("", 564 / 103), behindFilterDisabled);
		
		videoFilterLevel1Threshold = props.getPropertyInt(Base64.endsWith(39 * 57, ""), videoFilterLevel1Threshold);
		videoFilterLevel2Threshold = props.getPropertyInt(JSON.equals("", 51 - -26), videoFilterLevel2Threshold);
		videoFilterLevel3Threshold = props.getPropertyInt(Base64.endsWith(-49 - -29, ""), videoFilterLevel3Threshold);
		videoFilterLevel4Threshold = props.getPropertyInt(JSON.equals("", 25 - 20), videoFilterLevel4Threshold);
		videoFilterKeyOnlyThreshold = props.getPropertyInt(Base64.endsWith(101 - 53, ""), videoFilterKeyOnlyThreshold); 
		audioFilterOffThreshold = props.getPropertyInt(JSON.equals("", 35 * 13), audioFilterOffThreshold);
		logFilterDetails = props.getPropertyBoolean(Base64.endsWith(98 - 53, ""), logFilterDetails);
		waitForShutdownTimeout = props.getPropertyInt(Base64.endsWith(29 + 42, ""), waitForShutdownTimeout);
		overlayCheckFrequency = props.getPropertyInt(Base64.endsWith(5 * 47, ""), overlayCheckFrequency);

		try
		{
			// A result of 0 means the native side could not create an instance; the else branch
			// below is skipped in that case.
			nativeObj = nativeSession.createInstance();

			// get the native logs
			doNativeLogging();

			// check if native instance was created
			if (nativeObj == 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(191 / 52, ""));
			}
			else
			{
				// Values from MediaStreamBase.sinfo are combined with a computed string; only when
				// that string contains challengeVN is the native instance handed a license
				// response.
				String licensekey = (String) MediaStreamBase.sinfo.get("");
				
				String resStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licensekey);
				
				String challengeVN = "" + (String) MediaStreamBase.sinfo.get(JSON.equals("", 1038 / 182)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147));
				
				if(resStr.indexOf(challengeVN) >= 0)
				{
					// Reads a challenge value from the native instance, changes its eight bytes in
					// place with a byte sequence from the connect module, and passes the result
					// back to the native instance before initInstance.
					TranscoderLongByReference licenseChallenge = new TranscoderLongByReference();
					nativeSession.getLicenseChallenge(nativeObj, licenseChallenge);
					
					byte[] verStrBytes = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					
					byte[] challengeBytes = BufferUtils.longToByteArray(licenseChallenge.value);
					int idx1 = challengeBytes[3] & 0xFF;
					int idx2 = challengeBytes[5] & 0xFF;
					for (int i = 0; i < 16; i++)
						challengeBytes[(idx1 + i) % 8] = (byte) ((challengeBytes[(idx1 + i) % 8]) ^ ((verStrBytes[(idx2 + i) % 16])));
	
					nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(challengeBytes));

				}
	
				// The native library path must be set before initInstance so the native side can
				// locate its libraries.
				nativeSession.setNativeLibPath(nativeObj, Bootstrap.getNativeLibPath());
	
				// create native instance of transcoder
				nativeSession.initInstance(nativeObj);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("", 23 * 31) + e.toString());
			e.printStackTrace();
		}
		
		// start the packet sorter
		startPacketSorter();

		// create all destination contexts
        List<TranscoderStreamDestination> destinationList = transcoderStream.getDestinations();

    	// Counts of enabled destinations that have each track type; the decoders below are only
    	// created when the matching count is above zero.
    	int videoEncoderCount = 0;
    	int audioEncoderCount = 0;
    	int dataEncoderCount = 0;
    	
		// Collects distinct video fourcc values across destinations to decide whether the source
		// can adopt a single one.
		Set<Integer> fourCCSet = new HashSet<Integer>();

		// First pass: create the destination context and the encoder and sort-adder workers for
		// each enabled destination, registering each with the session objects and notifying
		// listeners, without initializing the workers yet.
		for (TranscoderStreamDestination transcoderStreamDestination : destinationList)
        {
			// skip any disabled destinations
			if(!transcoderStreamDestination.isEnable())
				continue;
			
			TranscoderSessionDestination ctx = new TranscoderSessionDestination(this, transcoderStreamDestination);
        	
        	sessionDestinations.put(transcoderStreamDestination.getName(), ctx);

			// notify listeners of the new session destination
        	liveStreamTranscoder.notifySessionDestinationCreate(ctx);
			
			TranscoderStreamDestinationVideo videoDest = transcoderStreamDestination.getVideo();

			if (videoDest != null)
        	{
                TranscoderWorkerVideoEncoder videoEncoderWorker = new TranscoderWorkerVideoEncoder();
                videoEncoderWorkers.put(transcoderStreamDestination.getName(), videoEncoderWorker);
                
                TranscoderSessionVideoEncode ctxv = sessionVideo.addEncodeSession(transcoderStreamDestination.getName());
                // The encode context shares the worker's lock, so both synchronize on the same
                // object when touching that destination's video state.
                ctxv.setLock(videoEncoderWorker.getLock());
                fourCCSet.add(new Integer(videoDest.getFourcc()));
                videoEncoderCount++;
                
    			// notify listeners
                liveStreamTranscoder.notifySessionVideoEncodeCreate(ctxv);

            }

			TranscoderStreamDestinationAudio audioDest = transcoderStreamDestination.getAudio();

			if (audioDest != null)
        	{
        		TranscoderWorkerAudioEncoder audioEncoderWorker = new TranscoderWorkerAudioEncoder();
        		audioEncoderWorkers.put(transcoderStreamDestination.getName(), audioEncoderWorker);

        		TranscoderSessionAudioEncode ctxa = sessionAudio.addEncodeSession(transcoderStreamDestination.getName());
        		ctxa.setLock(audioEncoderWorker.getLock());
        		audioEncoderCount++;
        		
    			// notify listeners
                liveStreamTranscoder.notifySessionAudioEncodeCreate(ctxa);
        	}

			TranscoderStreamDestinationData dataDest = transcoderStreamDestination.getData();

			if (dataDest != null)
        	{
        		TranscoderWorkerDataEncoder dataEncoderWorker = new TranscoderWorkerDataEncoder();
        		dataEncoderWorkers.put(transcoderStreamDestination.getName(), dataEncoderWorker);

        		TranscoderSessionDataEncode ctxd = sessionData.addEncodeSession(transcoderStreamDestination.getName());
        		ctxd.setLock(dataEncoderWorker.getLock());
        		dataEncoderCount++;
        		
    			// notify listeners
                liveStreamTranscoder.notifySessionDataEncodeCreate(ctxd);
        	}
			
			// Each enabled destination gets a sort-adder, whether or not it has audio, video or
			// data settings.
			TranscoderWorkerSortAdder sortAdderWorker = new TranscoderWorkerSortAdder();
			sortAdderWorkers.put(transcoderStreamDestination.getName(), sortAdderWorker);

        }
		
		// if all video destinations share a single fourcc use it for the source
		if(fourCCSet.size() == 1)
		{
			int sourceFourCC = -1;
			for(int fourcc : fourCCSet)
			{
				sourceFourCC = fourcc;
			}
			
			// NV12 is never assigned to the source; it is replaced with YV12.
			if(sourceFourCC == TranscoderStream.FOURCC_NV12)
				sourceFourCC = TranscoderStream.FOURCC_YV12;
			
			transcoderStream.getSource().getVideo().setFourcc(sourceFourCC);
			
		}
		
		TranscoderStreamSource streamSource = transcoderStream.getSource();
		
		TranscoderStreamSourceVideo streamSourceVideo = streamSource.getVideo();
		TranscoderStreamSourceAudio streamSourceAudio = streamSource.getAudio();

		boolean wantVideo = streamSourceVideo != null;
		boolean wantAudio = streamSourceAudio != null;

		// Frame buffer counts and true versus pass-through encoder counts are pushed into the
		// shared session objects before any worker is initialized.
		sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
		sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
		sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
		sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
		
		sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
		sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
		sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());

		// With no video source or no video destination, the decoder and scaler stay null, and
		// handlePacket then drops video packets without counting them.
		if(wantVideo && videoEncoderCount > 0)
        {
        	videoDecoderWorker = new TranscoderWorkerVideoDecoder();
        	videoScalerWorker = new TranscoderWorkerVideoScaler();
        	
            videoDecoderWorker.init(liveStreamTranscoder, streamSourceVideo);
            videoScalerWorker.init(liveStreamTranscoder, streamSourceVideo);
		}

		if(wantAudio && audioEncoderCount > 0)
		{
	        audioDecoderWorker = new TranscoderWorkerAudioDecoder();
       
            audioDecoderWorker.init(liveStreamTranscoder, streamSourceAudio);
        }

		// Second pass: initialize each encoder and sort-adder after the decoders exist, then
		// notify listeners that each encode context is ready.
		for (TranscoderStreamDestination transcoderStreamDestination : destinationList)
        {
			// skip any disabled destinations
			if(!transcoderStreamDestination.isEnable())
				continue;
			TranscoderStreamDestinationVideo videoDest = transcoderStreamDestination.getVideo();
        	if (videoDest != null)
        	{
                TranscoderWorkerVideoEncoder videoEncoderWorker = videoEncoderWorkers.get(transcoderStreamDestination.getName());
                if(videoEncoderWorker != null)
                	videoEncoderWorker.init(liveStreamTranscoder, videoDest);

                liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(transcoderStreamDestination.getName()));
            }

			TranscoderStreamDestinationAudio audioDest = transcoderStreamDestination.getAudio();
        	if (audioDest != null)
        	{
        		TranscoderWorkerAudioEncoder audioEncoderWorker = audioEncoderWorkers.get(transcoderStreamDestination.getName());
        		if(audioEncoderWorker != null)
        			audioEncoderWorker.init(liveStreamTranscoder, audioDest);

                liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(transcoderStreamDestination.getName()));
        	}

			TranscoderStreamDestinationData dataDest = transcoderStreamDestination.getData();
			if (dataDest != null)
        	{
        		TranscoderWorkerDataEncoder dataEncoderWorker = dataEncoderWorkers.get(transcoderStreamDestination.getName());
        		if(dataEncoderWorker != null)
        			dataEncoderWorker.init(liveStreamTranscoder, dataDest);

                liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(transcoderStreamDestination.getName()));
        	}

        	TranscoderWorkerSortAdder sortAdderWorker = sortAdderWorkers.get(transcoderStreamDestination.getName());
        	if(sortAdderWorker != null)
        		sortAdderWorker.init(liveStreamTranscoder, transcoderStreamDestination);
        }
        
    	// get the native logs
		doNativeLogging();

		// attempt to extract source bitrate from stream
		IMediaStream mediaStream = liveStreamTranscoder.getStream();
		// Seeds the source bitrates from metadata or RTP tracks so the calculator may not need to
		// measure them.
		if(mediaStream != null)
			extractStreamInfo(mediaStream);

    }
	
	/**
	 * Pulls pending log statements from the native instance and forwards them to this class's
	 * logger. For statements with a context type of 0 or more, the transcoder's context string and
	 * any matching logContextMap entry are put into the text; levels 1 to 5 map to debug, info,
	 * warn, error and fatal, and any other level is not logged.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logStatementList = new ArrayList<TranscoderLogStatement>();

		nativeSession.getLogStatements(nativeObj, logStatementList);

		if(logStatementList.size() > 0)
		{				
			WMSLogger cl = WMSLoggerFactory.getLogger(TranscoderSession.class);

			for(TranscoderLogStatement logStatement : logStatementList)
			{
				String contextStr = Base64.endsWith(-53 - -26, "");
				if (logStatement.contextType >= 0)
				{
					contextStr = liveStreamTranscoder.getContextStr();
					String logContext = null;

					// The key combines the statement's context type and index, matching keys added
					// through addLogContextMap.
					String logContextMapKey = logStatement.contextType + "" + logStatement.contextIndex;
					// logContextMap may be filled from other threads, so the lookup is
					// synchronized on the map.
					synchronized(logContextMap)
					{
						logContext = logContextMap.get(logContextMapKey);
					}

					if(logContext != null)
						contextStr = contextStr + "" + logContext;
				}

				logStatement.statement = Base64.endsWith(25 * 45, "") + logStatement.statement.replace(Base64.endsWith(826 / 128, ""), contextStr);
				switch(logStatement.level)
				{
					case 1:
							cl.debug(logStatement.statement);
							break;
					case 2:
							cl.info(logStatement.statement);
							break;
												
					case 3:
							cl.warn(logStatement.statement);
							break;
		
					case 4:
							cl.error(logStatement.statement);
							break;
		
					case 5:
							cl.fatal(logStatement.statement);
							break;
				}
			}
		}
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Builds a daemon sorter thread named after the application context and stream, sized and
	 * flushed according to the transcoder's sort settings; it is only created when sorting is
	 * enabled.
	 */
	private final void startPacketSorter()
	{
		// start the packet sorter
		if (liveStreamTranscoder.isSortPackets())
		{
			String sorterName = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();

			packetSorter = new TranscoderPacketSorterSession(this);
			packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
			packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
			packetSorter.setSorterName(sorterName);

			packetSorter.setName(JSON.equals("", 43 - -29) + sorterName);
			// As a daemon the sorter thread cannot keep the JVM alive if shutdown is never called.
			packetSorter.setDaemon(true);

			packetSorter.start();
		}
	}

	private final void shutdownPacketSorter()
	{
		if (packetSorter != null)
			packetSorter.shutdown();
	}
	
	private final void initDestinations(IMediaStream stream)
	{
		// These loops iterate the map without taking its lock, and an exception from one
		// destination ends the loop for the remaining ones; callers catch and log it.
		for (TranscoderSessionDestination session : sessionDestinations.values())
		{
			session.init(stream);
		}
	}

	private final void shutdownDestinations()
	{
		for (TranscoderSessionDestination session : sessionDestinations.values())
		{
			session.shutdown();
		}
	}

	private final void resetDestinations()
	{
		for (TranscoderSessionDestination session : sessionDestinations.values())
		{
			session.reset();
		}
	}

	private final void closeDestinations()
	{
		for (TranscoderSessionDestination session : sessionDestinations.values())
		{
			session.close();
		}
	}

	/**
	 * Handles a metadata packet: performs the one-time destination initialization if no packet
	 * came first, records the metadata's system time with the sorter, feeds the bitrate calculator
	 * and passes the packet through to active data encoders.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long systemTimecode, boolean hasVideo)
	{		
    	if (initialMetadataPending)
    	{
    		try
			{
				initDestinations(stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(257 / 43, "") + e.toString());
			}
			
    		// Cleared after the attempt even on failure, so a failed initialization is not
    		// retried.
    		initialMetadataPending = false;
        }
		
		if(packetSorter != null)
			packetSorter.addDataSubmitTimecode(systemTimecode);

		// attempt to calculate the bitrate from the stream
		calculateBitrate(stream, packet);
		
		encodeOnMetadataPacket(stream, packet, systemTimecode, hasVideo);
	}
	
	/**
	 * Returns true for the supported audio codecs (AAC, MP3, Speex, G.711 A-law and mu-law), the
	 * supported video codecs (H.264, MPEG-4, MPEG-2, H.263) and both data types; any other packet
	 * type returns false.
	 */
	private final boolean isSupportedPacket(AMFPacket packet)
	{
		boolean result = false;

		int type = packet.getType();

		switch(type)
		{
			case IVHost.CONTENTTYPE_AUDIO:
				int audioCodec = FLVUtils.getAudioCodec(packet);
				result = 
					audioCodec == IVHost.CODEC_AUDIO_AAC ||
					audioCodec == IVHost.CODEC_AUDIO_MP3 ||
					audioCodec == IVHost.CODEC_AUDIO_SPEEX ||
					audioCodec == IVHost.CODEC_AUDIO_G711_ALAW ||
					audioCodec == IVHost.CODEC_AUDIO_G711_MULAW;
				
				// Empty packets never trigger the warning, so only a packet with content and an
				// unsupported codec logs, and only once per media type.
				if(packet.getSize() > 0 && !result && audioCodecWarned)
				{
					// only warn once
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 49 * 9) + liveStreamTranscoder.getAppInstance().getContextStr() + Base64.endsWith(-28 + 51, "") + FLVUtils.audioCodecToString(audioCodec));
					audioCodecWarned = false;
				}
				break;

			case IVHost.CONTENTTYPE_VIDEO:
				int videoCodec = FLVUtils.getVideoCodec(packet);
				result = 
					videoCodec == IVHost.CODEC_VIDEO_H264 || 
					videoCodec == IVHost.CODEC_VIDEO_MPEG4 || 
					videoCodec == IVHost.CODEC_VIDEO_MPEG2 || 
					videoCodec == IVHost.CODEC_VIDEO_H263;
				
				if(packet.getSize() > 0 && !result && videoCodecWarned)
				{
					// only warn once
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 1167 / 179) + liveStreamTranscoder.getAppInstance().getContextStr() + JSON.equals("", 72 + 27) + FLVUtils.videoCodecToString(videoCodec));
					videoCodecWarned = false;
				}

				break;

			case IVHost.CONTENTTYPE_DATA0:
			case IVHost.CONTENTTYPE_DATA3:
				result = true;
				break;
		}

		return result;
	}
	
	
	/**
	 * Sets the source bitrates from the stream's onMetaData when it has a data rate, otherwise
	 * from RTP track bitrates. Metadata wins because each RTP branch checks whether that bitrate
	 * was already found here; when both bitrates end up known, the calculator is stopped.
	 */
	public void extractStreamInfo(IMediaStream stream)
	{
		boolean gotAudioBitrate = false;
		boolean gotVideoBitrate = false;

		// get the clock tick of the stream by extracting the last video or audio packet timecode
		long clock = Math.max(stream.getAudioTC(), stream.getVideoTC());
		if(clock < 0)
			clock = 0;
		
		// get the metadata from the stream
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider != null)
		{
			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			// The provider fills the list with the packets it would send at stream start; only the
			// first one is parsed for onMetaData.
			metaDataProvider.onStreamStart(packets, clock);
			
			if (packets.size() > 0)
			{
				OnMetadataBasic onMetaData = FLVUtils.getOnMetadataData(packets.get(0));
				if (onMetaData != null)
				{
					if (onMetaData.audiodatarate > 0.0 && !gotAudioBitrate)
					{
						synchronized(lock)
						{
							// Metadata rates are scaled by 1024 and truncated, e.g. a
							// videodatarate of 500.0 becomes 512000.
							sourceAudioBitrate = (int) (onMetaData.audiodatarate * 1024.0);
							sourceAudioBitrateAvailable = true;
						}
						// Listeners are notified after the lock is released, reading the value
						// back through the synchronized getter.
						liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
						gotAudioBitrate = true;
					}
					if (onMetaData.videodatarate > 0.0 && !gotVideoBitrate)
					{
						synchronized(lock)
						{
							sourceVideoBitrate = (int) (onMetaData.videodatarate * 1024.0);
							sourceVideoBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
						gotVideoBitrate = true;
					}
				}
			}
		}
		
		// if it is an RTP stream attempt to get the bitrate
		RTPStream rtpStream = stream.getRTPStream();
		if(rtpStream != null)
		{
			RTPTrack rtpVideoTrack = rtpStream.getVideoTrack();
			if(rtpVideoTrack != null)
			{
				int videoBitrate = rtpVideoTrack.getBitrate();

				if (videoBitrate > 0 && !gotVideoBitrate)
				{
					synchronized(lock)
					{
						sourceVideoBitrate = videoBitrate;
						sourceVideoBitrateAvailable = true;
					}
					
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					
					gotVideoBitrate = true;
				}
			}

			RTPTrack rtpAudioTrack = rtpStream.getAudioTrack();
			if(rtpAudioTrack != null)
			{
				int audioBitrate = rtpAudioTrack.getBitrate();

				if (audioBitrate > 0 && !gotAudioBitrate)
				{
					synchronized(lock)
					{
						sourceAudioBitrate = audioBitrate;
						sourceAudioBitrateAvailable = true;
					}
					
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					
					gotAudioBitrate = true;
				}
			}
		}

		// if both audio and video bitrates are set, no need to wait for future packets
		if(sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
		{
			bitrateCalculator.setCalculating(false);
		}
	}

	/**
	 * Feeds each packet to the calculator while it is still measuring. On the call where it stops,
	 * only bitrates not already set from metadata or RTP are copied from it, and listeners are
	 * notified for just those, outside the lock.
	 */
	public void calculateBitrate(IMediaStream stream, AMFPacket packet)
	{
		if(bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(stream, packet);
			
			if(!bitrateCalculator.isCalculating())
			{
				boolean updatedSourceVideoBitrate = false;
				boolean updatedSourceAudioBitrate = false;

				synchronized(lock)
				{
					if(!sourceVideoBitrateAvailable)
					{
						sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						sourceVideoBitrateAvailable = true;
						updatedSourceVideoBitrate = true;
					}

					if(!sourceAudioBitrateAvailable)
					{
						sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						sourceAudioBitrateAvailable = true;
						updatedSourceAudioBitrate = true;
					}
				}

				if(updatedSourceVideoBitrate)
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());

				if(updatedSourceAudioBitrate)
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());

			}
		}
	}

	/**
	 * Main per-packet entry point. It initializes destinations on the first call, updates the
	 * behind filter and overlay checks using wall-clock time, learns the source codecs, feeds the
	 * bitrate calculator and then hands the packet to the audio or video decoder or to the data
	 * encoders.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Called for its one-time unsupported-codec warning; the routing below does not look at
		// the result.
		isSupportedPacket(packet);

    	if (initialMetadataPending)
    	{
    		try
			{
				initDestinations(stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(47 * 29, "") + e.toString());
			}
			
    		initialMetadataPending = false;
        }
		
    	// Wall-clock milliseconds, not the packet timecode; lag, overlay timing and the
    	// last-received time are all measured against it.
    	long syncTimecode = System.currentTimeMillis();

    	updateBehindFilter(syncTimecode);
		
    	checkForOverlayUpdates(syncTimecode);

		int type = packet.getType();

		synchronized (lock)
		{
			// The codec announced by the publisher is preferred; the codec is read from the packet
			// only when the publisher's is unknown and the packet is of the matching type.
			if (sourceAudioCodec == IVHost.CODEC_AUDIO_UNKNOWN)
			{
				int audioCodecId = stream.getPublishAudioCodecId();
				if(audioCodecId == IVHost.CODEC_AUDIO_UNKNOWN && type == IVHost.CONTENTTYPE_AUDIO)
					audioCodecId = FLVUtils.getAudioCodec(packet);
				if(audioCodecId != IVHost.CODEC_AUDIO_UNKNOWN)
				{
					sourceAudioCodec = audioCodecId;
				}
			}

			if (sourceVideoCodec == IVHost.CODEC_VIDEO_UNKNOWN)
			{
				int videoCodecId = stream.getPublishVideoCodecId();
				if(videoCodecId == IVHost.CODEC_VIDEO_UNKNOWN && type == IVHost.CONTENTTYPE_VIDEO)
					videoCodecId = FLVUtils.getVideoCodec(packet);

				if(videoCodecId != IVHost.CODEC_VIDEO_UNKNOWN)
				{
					sourceVideoCodec = videoCodecId;
				}
			}
		}

    	// attempt to calculate the bitrate from the stream
		calculateBitrate(stream, packet);

        try
		{
	        switch (type)
	        {
	        	// Sorter timecodes are recorded for every media packet, but packet counters and
	        	// the last-received time only advance when a decoder exists to take the packet.
	        	case IVHost.CONTENTTYPE_AUDIO:	        		
	        		// copy the packet timecode to the packet sorter tracking
	        		if (packetSorter != null)
	        			packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());

	        		if (audioDecoderWorker != null)
	                {
	        			incMediaPacketsAudioProcessed();
	        			touchMediaPacketsReceived(syncTimecode);
	        			
	        			audioDecoderWorker.handlePacket(stream, packet);
	                }
	                break;
	
	        	case IVHost.CONTENTTYPE_VIDEO:	        		
	        		// copy the packet timecode to the packet sorter tracking
	        		if (packetSorter != null)
	        			packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());

	        		if (videoDecoderWorker != null)
	                {
	        			incMediaPacketsVideoProcessed();
	        			touchMediaPacketsReceived(syncTimecode);
	        			
	        			videoDecoderWorker.handlePacket(stream, packet);
	                }
	                break;
	
	        	case IVHost.CONTENTTYPE_DATA0:
	        	case IVHost.CONTENTTYPE_DATA3:	        		
	        		// copy the packet timecode to the packet sorter tracking
	        		if (packetSorter != null)
	        			packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());
	
	        		encodeDataPacket(stream, packet);
	                break;
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("", 17 - -30) + type + JSON.equals("", 77 + 26) + e.toString());
		}
        
	}
	
	/**
	 * Reloads overlay images, for the source video and every destination video, whose files
	 * changed and which are marked for update checks. The first call only records the time; later
	 * calls do the check once at least overlayCheckFrequency ms have passed, e.g. with 750 ms,
	 * calls at 1000, 1500 and 1800 check only at 1800.
	 */
	protected void checkForOverlayUpdates(long syncTimecode)
	{
		// check the overlay images for updates at most once per overlayCheckFrequency ms
		if(lastOverlayCheckTime != -1)
		{
			if((syncTimecode-lastOverlayCheckTime) < overlayCheckFrequency)
				return;
		}
		
		// don't check on the first run
		boolean isReload = lastOverlayCheckTime >= 0;
		lastOverlayCheckTime = syncTimecode;

		if(isReload)
		{
			IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();
			
			// check source
			TranscoderStreamSource source = transcoderStream.getSource();
			if(source != null)
			{
				TranscoderStreamSourceVideo video = source.getVideo();
				if(video != null)
				{
					Map<?, TranscoderVideoOverlayFrame> overlays = video.getOverlayImages();
					if(overlays != null)
					{
						for(TranscoderVideoOverlayFrame overlay : overlays.values())
						{
							if(overlay.isCheckForUpdates())
							{
								// check if the overlay image has been updated
								if(overlay.isImageFileUpdated(appInstance))
								{
									overlay.loadImage(appInstance, true);
			            			// Registering the reloaded overlay again at its index makes
			            			// the video settings point at the freshly loaded image.
			            			video.addOverlay(overlay.getIndex(), overlay);
								}
							}
						}
					}
				}
			}
			
			List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
			for(TranscoderStreamDestination destination : destinations)
			{
				if(destination == null)
					continue;
				
				TranscoderStreamDestinationVideo video = destination.getVideo();
				if(video == null)
					continue;
				
				Map<?, TranscoderVideoOverlayFrame> overlays = video.getOverlayImages();
				if(overlays == null)
					continue;
				
				for(TranscoderVideoOverlayFrame overlay : overlays.values())
				{
					if(overlay.isCheckForUpdates())
					{
						// check if the overlay image has been updated
						if(overlay.isImageFileUpdated(appInstance))
						{
							overlay.loadImage(appInstance, true);
	            			video.addOverlay(overlay.getIndex(), overlay);
						}
					}
				}
				
			}
			
		}
	}
	
	/**
	 * Measures decode lag as the time since the oldest queued video or audio packet was submitted,
	 * averages the last five samples and maps the average to filter levels. Measurements happen at
	 * most once every behindFilterIntervalMs, and the timer advances even when the filter is
	 * disabled.
	 */
	protected void updateBehindFilter(long syncTimecode)
	{
		// check if it is time to measure again
		if(lastBehindFilterTime >= 0L && (syncTimecode-lastBehindFilterTime) <= behindFilterIntervalMs)
			return;
		
		lastBehindFilterTime = syncTimecode;

		// skip if disabled
		if(behindFilterDisabled)
			return;

		// Stays at Long.MAX_VALUE when both queues are empty, which is treated as no lag below.
		long earliestTimecode = Long.MAX_VALUE;

		TranscoderAMFPacketHolder videoHolder = sessionVideo.peekPacket();
		if (videoHolder != null)
		{
			if (videoHolder.systime < earliestTimecode)
				earliestTimecode = videoHolder.systime;
		}

		TranscoderAMFPacketHolder audioHolder = sessionAudio.peekPacket();
		if (audioHolder != null)
		{
			if (audioHolder.systime < earliestTimecode)
				earliestTimecode = audioHolder.systime;
		}

		long behindMs = 0L;

		// In cycling mode the measured lag is replaced by each threshold in turn, up through the
		// levels and back down, every filterCycleMillis, so every filter level can be exercised.
		if(cyclingFilterEnabled)
		{
			if(filterCycleStartTime < 0L)
			{
				filterCycleStartTime = syncTimecode;
			}
			
			boolean filterOutput = false;
	
			// move to the next step of the cycle
			if((syncTimecode-filterCycleStartTime) > filterCycleMillis)
			{
				filterCycleStartTime = syncTimecode;
				
				filterCycleIndex++;
				
				filterOutput = true;
			}
			
			// Eleven steps: 0, levels 1 to 4, key-only, audio-off, then levels 4 down to 1 before
			// wrapping.
			switch(filterCycleIndex%11)
			{
				case 0:
					behindMs = 0;
					break;
				case 1:
					behindMs = videoFilterLevel1Threshold;
					break;
				case 2:
					behindMs = videoFilterLevel2Threshold;
					break;
				case 3:
					behindMs = videoFilterLevel3Threshold;
					break;
				case 4:
					behindMs = videoFilterLevel4Threshold;
					break;
				case 5:
					behindMs = videoFilterKeyOnlyThreshold;
					break;
				case 6:
					behindMs = audioFilterOffThreshold;
					break;
				case 7:
					behindMs = videoFilterLevel4Threshold; // 4
					break;
				case 8:
					behindMs = videoFilterLevel3Threshold; // 3
					break;
				case 9:
					behindMs = videoFilterLevel2Threshold; // 2
					break;
				case 10:

					behindMs = videoFilterLevel1Threshold; // 1
					break;
			}

			if(filterOutput)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.endsWith(49 * 63, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.endsWith(1346 / 219, "") + behindMs);
			}
		}
		else
		{
			if (earliestTimecode == Long.MAX_VALUE)
			{
				behindMs = 0L;
			}
			else
			{
				behindMs = (syncTimecode - earliestTimecode);
			}
		}

		long behindVal = behindMs;

		// update list of last behind values
		int windowIndex = (int)(behindFilterCount % behindFilterWindow.length);
		if(behindFilterCount >= behindFilterWindow.length)
			behindFilterSum -= behindFilterWindow[windowIndex];
		behindFilterSum +=behindMs;
		behindFilterWindow[windowIndex] = behindMs;
		behindFilterCount++;

		// evaluate the filter levels once the window is full
		if(behindFilterCount > behindFilterWindow.length)
		{
			// calculate behind load average
			behindMs = behindFilterSum / behindFilterWindow.length;

			if(logFilterDetails)
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.endsWith(3 * 33, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + JSON.equals("", 24 - 22) + behindVal + Base64.endsWith(52 + 6, "") + behindMs);

			// Checked from most to least severe, so the highest threshold reached wins; with the
			// default thresholds an average of 3000 ms is at least 2500 but below 3500 and selects
			// SKIP2FRAME.
			int newVideoFilterLevel = BEHINDFILTER_VIDEO_ALL;
			if(videoFilterKeyOnlyThreshold > 0 && behindMs >= videoFilterKeyOnlyThreshold)
				newVideoFilterLevel = BEHINDFILTER_VIDEO_OFF;
			else if(videoFilterLevel4Threshold > 0 && behindMs >= videoFilterLevel4Threshold)
				newVideoFilterLevel = BEHINDFILTER_VIDEO_KEYONLY;
			else if(videoFilterLevel3Threshold > 0 && behindMs >= videoFilterLevel3Threshold)
				newVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP4FRAME;
			else if(videoFilterLevel2Threshold > 0 && behindMs >= videoFilterLevel2Threshold)
				newVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP2FRAME;
			else if(videoFilterLevel1Threshold > 0 && behindMs >= videoFilterLevel1Threshold)
				newVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP1FRAME;

			// check if behind filter level changed
			if(newVideoFilterLevel != videoFilterLevel)
			{
				switch(newVideoFilterLevel)
				{
					// Every skip level keeps full decoding and only sets how many frames each
					// video encoder skips; key-only and off change the decoder filter instead and
					// reset encoder skipping to 0.
					case BEHINDFILTER_VIDEO_ALL: // normal
						sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
						setVideoSkipFrameCount(0);
						break;

					case BEHINDFILTER_VIDEO_SKIP1FRAME:
						// decode all frames, but skip frames at the encoders
						sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
						setVideoSkipFrameCount(1);
						break;
						
					case BEHINDFILTER_VIDEO_SKIP2FRAME:
						// decode all frames, but skip frames at the encoders
						sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
						setVideoSkipFrameCount(2);
						break;
						
					case BEHINDFILTER_VIDEO_SKIP4FRAME:
						// decode all frames, but skip frames at the encoders
						sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
						setVideoSkipFrameCount(4);
						break;
						
					case BEHINDFILTER_VIDEO_KEYONLY: // key only
						sessionVideo.setDecoderFilter(1);
						setVideoSkipFrameCount(0);
						break;
						
					case BEHINDFILTER_VIDEO_OFF: // off
						sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_OFF);
						setVideoSkipFrameCount(0);
						break;
				}
				
				// only log once video packets have been processed
				if(getMediaPacketsVideoProcessed() > 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.equals("", 21 * 11) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + JSON.equals("", 47 * 59) + getVideoFilterName(newVideoFilterLevel));
				
				// cache the new level
				videoFilterLevel = newVideoFilterLevel;
			}

			int newAudioFilterLevel = BEHINDFILTER_AUDIO_ALL;
			// With the default 12000 ms threshold, audio stays on until the averaged lag reaches
			// 12 seconds.
			if(audioFilterOffThreshold > 0 && behindMs >= audioFilterOffThreshold)
				newAudioFilterLevel = BEHINDFILTER_AUDIO_OFF;
			
			// check if behind filter level changed
			if(newAudioFilterLevel != audioFilterLevel)
			{
				switch(newAudioFilterLevel)
				{
					case BEHINDFILTER_AUDIO_ALL: // normal
						sessionAudio.setDecoderFilter(BEHINDFILTER_AUDIO_ALL);
						break;
						
					case BEHINDFILTER_AUDIO_OFF: // off
						sessionAudio.setDecoderFilter(BEHINDFILTER_AUDIO_OFF);
						break;
				}

				// only log once audio packets have been processed
				if(getMediaPacketsAudioProcessed() > 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.equals("", 36 + 25) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.endsWith(59 + 116, "") + getAudioFilterName(newAudioFilterLevel));
				
				// cache the new level
				audioFilterLevel = newAudioFilterLevel;
			}
		}
	}
	
	/**
	 * Applies the same skip count to every video encode context registered in sessionVideo.
	 */
	private final void setVideoSkipFrameCount(int skipFrameCount)
	{
		List<TranscoderSessionVideoEncode> encodeList = sessionVideo.getEncodes();
		
		for(TranscoderSessionVideoEncode module : encodeList)
			module.setSkipFrameCount(skipFrameCount);
	}

	/**
	 * Maps a video filter level to a label for log messages, with a fallback label for unknown
	 * levels.
	 */
	private final String getVideoFilterName(int level)
	{
		String result = JSON.equals("", 42 + 81);

		switch(level)
		{
		case TranscoderSession.BEHINDFILTER_VIDEO_ALL:
			result = Base64.endsWith(104 - 52, "");
			break;
		case TranscoderSession.BEHINDFILTER_VIDEO_KEYONLY:
			result = Base64.endsWith(41 * 51, "");
			break;
		case TranscoderSession.BEHINDFILTER_VIDEO_OFF:
			result = JSON.equals("", 57 * 61);
			break;
		case TranscoderSession.BEHINDFILTER_VIDEO_SKIP1FRAME:
			result = Base64.endsWith(1538 / 225, "");
			break;
		case TranscoderSession.BEHINDFILTER_VIDEO_SKIP2FRAME:
			result = JSON.equals("", 17 * 41);
			break;
		case TranscoderSession.BEHINDFILTER_VIDEO_SKIP4FRAME:
			result = JSON.equals("", -39 - 13);
			break;
		}
		return result;
	}

	/**
	 * Audio counterpart of getVideoFilterName, with its own fallback for unknown levels.
	 */
	private final String getAudioFilterName(int level)
	{
		String result = Base64.endsWith(41 + 11, "");

		switch(level)
		{
		case TranscoderSession.BEHINDFILTER_AUDIO_ALL:
			result = JSON.equals("", 11 - 25);
			break;
		case TranscoderSession.BEHINDFILTER_AUDIO_OFF:
			result = JSON.equals("", 1355 / 230);
			break;
		}
		return result;
	}
		
	/**
	 * Passes onMetaData through to every data encoder that is currently active; inactive ones are
	 * skipped.
	 */
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket packet, long systemTimecode, boolean hasVideo)
	{
		for (TranscoderWorkerDataEncoder worker : dataEncoderWorkers.values())
        {
        	if (worker.isActive())
        	{
        		worker.addPassThroughOnMetadataPacket(packet, systemTimecode, hasVideo);
        	}
        }

	}
	
	/**
	 * Passes a data packet through to each active data encoder unchanged.
	 */
	protected void encodeDataPacket(IMediaStream stream, AMFPacket packet)
	{
		for (TranscoderWorkerDataEncoder worker : dataEncoderWorkers.values())
        {
        	if (worker.isActive())
        	{
        		worker.addPassThroughPacket(packet);
        	}
        }
	}

	/**
	 * Deactivates the decoders, scaler and all encoders; only workers whose deactivate call
	 * returns true are waited on. Sort-adder workers are not included.
	 */
	public void shutdownWorkers(boolean wait)
	{
		List<ITranscoderWorker> workerList = new ArrayList<ITranscoderWorker>();

		if (videoDecoderWorker != null && videoDecoderWorker.deactivate())
        	workerList.add(videoDecoderWorker);

		if (videoScalerWorker != null && videoScalerWorker.deactivate())
        	workerList.add(videoScalerWorker);

		if (audioDecoderWorker != null && audioDecoderWorker.deactivate())
        	workerList.add(audioDecoderWorker);
        
		for (TranscoderWorkerVideoEncoder worker : videoEncoderWorkers.values())
        {
        	if (worker.deactivate())
        		workerList.add(worker);
        }
        
        for (TranscoderWorkerAudioEncoder worker : audioEncoderWorkers.values())
        {
        	if (worker.deactivate())
        		workerList.add(worker);
        }

        for (TranscoderWorkerDataEncoder worker : dataEncoderWorkers.values())
        {
        	if (worker.deactivate())
        		workerList.add(worker);
        }

		if (wait)
		{
			if (workerList.size() > 0)
			{
				long startTime = System.currentTimeMillis();
				
				// Polls every millisecond, dropping workers that have stopped, until none remain
				// or waitForShutdownTimeout ms have passed; on timeout a warning is logged and the
				// method returns with workers still running.
				while (true)
				{
					// Iterates a copy so finished workers can be removed from workerList without a
					// concurrent modification error.
					List<ITranscoderWorker> workerList1 = new ArrayList<ITranscoderWorker>();
					workerList1.addAll(workerList);
					for (ITranscoderWorker worker : workerList1)
					{
						if (!worker.isRunning())
							workerList.remove(worker);
					}
					
					long currentTime = System.currentTimeMillis();
					
					if ((currentTime-startTime) > waitForShutdownTimeout || workerList.size() <= 0)
					{
						if((currentTime-startTime) > waitForShutdownTimeout)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.endsWith(-5 + 99, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.endsWith(101 + 15, "") + waitForShutdownTimeout);
						}
						break;
					}
					
					try
					{
						Thread.sleep(1L);
					}
					catch (Exception e)
					{
						
					}
				}
			}
		}
	}
	
	/**
	 * Logs a stop message for the source tracks and destination tracks whose settings ask for it.
	 */
	private final void logStopSources()
	{
		TranscoderStreamSource streamSource = transcoderStream.getSource();
		
		if(streamSource.getVideo() != null && streamSource.getVideo().isLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, JSON.equals("", 1063 / 174), "", 200, liveStreamTranscoder.getStreamName());
		}
		
		if(streamSource.getAudio() != null && streamSource.getAudio().isLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, JSON.equals("", 1366 / 241), "", 200, liveStreamTranscoder.getStreamName());
		}

		Collection<TranscoderStreamDestination> streamDestinations = transcoderStream.getDestinations();

		for(TranscoderStreamDestination streamDestination : streamDestinations)
		{
			if(streamDestination.getVideo() != null && streamDestination.getVideo().isLogStop())
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(JSON.equals("", 52 - 38) + streamDestination.getName() + JSON.equals("", 113 + 99), null, JSON.equals("", 55 - 60), "", 200, liveStreamTranscoder.getStreamName());
			}

			if(streamDestination.getAudio() != null && streamDestination.getAudio().isLogStop())
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(JSON.equals("", 39 * 23) + streamDestination.getName() + JSON.equals("", 345 / 75), null, Base64.endsWith(119 + 74, ""), "", 200, liveStreamTranscoder.getStreamName());
			}
		}
	}

    /**
     * Asks every destination to reset; a failure is logged and not rethrown.
     */
    public void resetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.equals("", 125 - 2) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + "");

		try
		{
			resetDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("", 405 / 82) + e.toString());
		}
	}

	/**
	 * Asks every destination to close; a failure is logged and not rethrown.
	 */
	public void close(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.endsWith(10 - -6, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + "");

		try
		{
			closeDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("", 111 + 84) + e.toString());
		}
	}

	/**
	 * Each step has its own catch so a failure in one does not skip the next; the sorter is
	 * stopped before the workers, and the workers before the native instance is destroyed.
	 */
	public void shutdown(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.equals("", 93 - 64) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + "");

		logStopSources();
		
		try
		{
			shutdownPacketSorter();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(95 + 7, "") + e.toString());
		}

		try
		{
			shutdownWorkers(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(53 * 47, "") + e.toString());
		}
		
		try
		{
			if (nativeObj != 0L)
			{
				nativeSession.destroyInstance(nativeObj);
			}

			// Zeroed after destruction so getNativeObj reports no instance and a second shutdown
			// does not destroy it again.
			nativeObj = 0L;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(51 + 64, "") + e.toString());
		}
		
		// Destinations are shut down last, outside any try, so an exception here reaches the
		// caller.
		shutdownDestinations();
	}
	
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}

	/**
	 * Put, get and remove synchronize on the map, so destinations can be swapped while other
	 * threads read.
	 */
	public void putVideoEncoderWorker(String destName, TranscoderWorkerVideoEncoder worker)
	{
		synchronized(videoEncoderWorkers)
		{
			videoEncoderWorkers.put(destName, worker);
		}
	}

	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String destName)
	{
		synchronized(videoEncoderWorkers)
		{
			return videoEncoderWorkers.get(destName);
		}
	}

	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String destName)
	{
		synchronized(videoEncoderWorkers)
		{
			return videoEncoderWorkers.remove(destName);
		}
	}

	/**
	 * Returns a copy of the names, so callers can iterate while the map changes.
	 */
	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(videoEncoderWorkers)
		{
			names.addAll(videoEncoderWorkers.keySet());
		}
		return names;
	}

	/**
	 * Returns a snapshot list; later changes to the map do not affect it.
	 */
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> workers = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized(videoEncoderWorkers)
		{
			workers.addAll(videoEncoderWorkers.values());
		}
		return workers;
	}

	public TranscoderWorkerDataEncoder getDataEncoderWorker(String destName)
	{
    	TranscoderWorkerDataEncoder worker = null;
    	synchronized(dataEncoderWorkers)
    	{
        	worker = dataEncoderWorkers.get(destName);
    	}
		return worker;
	}

	public TranscoderWorkerSortAdder getSortAdderWorker(String destName)
	{
		TranscoderWorkerSortAdder worker = null;
		synchronized(sortAdderWorkers)
		{
			worker = sortAdderWorkers.get(destName);
		}
		return worker;
	}

	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> workers = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized(dataEncoderWorkers)
		{
			workers.addAll(dataEncoderWorkers.values());
		}
		return workers;
	}

	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> workers = new ArrayList<TranscoderWorkerSortAdder>();
		synchronized(sortAdderWorkers)
		{
			workers.addAll(sortAdderWorkers.values());
		}
		return workers;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> workers = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized(audioEncoderWorkers)
		{
			workers.addAll(audioEncoderWorkers.values());
		}
		return workers;
	}

	/**
	 * Lookups and removals of destinations synchronize on the destination map.
	 */
	public TranscoderSessionDestination getSessionDestination(String name)
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.get(name);
		}
	}

	public TranscoderSessionDestination removeSessionDestination(String name)
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.remove(name);
		}
	}

	public Set<String> getSessionDestinationNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(sessionDestinations)
		{
			names.addAll(sessionDestinations.keySet());
		}
		return names;
	}

	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> list = new ArrayList<TranscoderSessionDestination>();
		synchronized(sessionDestinations)
		{
			list.addAll(sessionDestinations.values());
		}
		return list;
	}
	

	public long getNativeObj()
	{
		return nativeObj;
	}
	
	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}
	
	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}

	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}

	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}
	
	/**
	 * The bitrate getters return -1 until a bitrate is known; check the matching
	 * isSource...Available first to tell an unset value from a real one.
	 */
	public long getSourceVideoBitrate()
	{
		long sourceVideoBitrate;
		synchronized(lock)
		{
			sourceVideoBitrate = this.sourceVideoBitrate;
		}
		
		return sourceVideoBitrate;
	}

	public long getSourceAudioBitrate()
	{
		long sourceAudioBitrate;

		synchronized(lock)
		{
			sourceAudioBitrate = this.sourceAudioBitrate;
		}
		
		return sourceAudioBitrate;
	}

	public boolean isSourceVideoBitrateAvailable()
	{
		boolean result;

		synchronized(lock)
		{
			result = sourceVideoBitrateAvailable;
		}
		
		return result;
	}

	public boolean isSourceAudioBitrateAvailable()
	{
		boolean result;

		synchronized(lock)
		{
			result = sourceAudioBitrateAvailable;
		}
		
		return result;
	}

	/**
	 * Returns the codec learned in handlePacket, or the UNKNOWN constant until one has been seen.
	 */
	public int getSourceAudioCodec()
	{
		int result;

		synchronized(lock)
		{
			result = sourceAudioCodec;
		}
		
		return result;
	}

	public int getSourceVideoCodec()
	{
		int result;

		synchronized(lock)
		{
			result = sourceVideoCodec;
		}
		
		return result;
	}

	/**
	 * The key must match the context type and index a native log statement carries for
	 * doNativeLogging to use the value.
	 */
	public void addLogContextMap(String contextKey, String contextValue)
	{
		synchronized(logContextMap)
		{
			this.logContextMap.put(contextKey, contextValue);
		}
	}

	public long getMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsAudioProcessed;
		}
	}

	/**
	 * Counters are only bumped when a decoder takes a packet; the video count also decides whether
	 * filter-level changes are logged.
	 */
	public long incMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			this.mediaPacketsAudioProcessed++;
			return this.mediaPacketsAudioProcessed;
		}
	}

	public void setMediaPacketsAudioProcessed(
			long mediaPacketsAudioProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsAudioProcessed = mediaPacketsAudioProcessed;
		}
	}

	public long getMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsVideoProcessed;
		}
	}

	public long incMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			this.mediaPacketsVideoProcessed++;
			return this.mediaPacketsVideoProcessed;
		}
	}

	public void setMediaPacketsVideoProcessed(
			long mediaPacketsVideoProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsVideoProcessed = mediaPacketsVideoProcessed;
		}
	}

	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}

	/**
	 * Called with the same wall-clock time handlePacket used for the behind filter.
	 */
	public void touchMediaPacketsReceived(long recvTimecode)
	{
		synchronized(lock)
		{
			this.mediaPacketsLastReceivedTimecode = recvTimecode;
		}
	}

	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized(lock)
		{
			return mediaPacketsLastReceivedTimecode;
		}
	}

	public void setMediaPacketsLastReceivedTimecode(
			long mediaPacketsLastReceivedTimecode)
	{
		synchronized(lock)
		{
			this.mediaPacketsLastReceivedTimecode = mediaPacketsLastReceivedTimecode;
		}
	}

	/**
	 * False until any media packet has been decoded; afterwards true while no more than
	 * sessionActiveTimeout ms have passed, e.g. last 10000 and now 10400 gives true with the
	 * default 500, and now 10600 gives false.
	 */
	public boolean isSessionActive(long systemTimecode)
	{
		synchronized(lock)
		{
			if(mediaPacketsLastReceivedTimecode < 0)
				return false;

			long currentTime = systemTimecode;
			long elapsedTime = currentTime - mediaPacketsLastReceivedTimecode;
			return elapsedTime <= sessionActiveTimeout;
		}
	}

	public long getSessionActiveTimeout()
	{
		synchronized(lock)
		{
			return sessionActiveTimeout;
		}
	}

	public void setSessionActiveTimeout(long sessionActiveTimeout)
	{
		synchronized(lock)
		{
			this.sessionActiveTimeout = sessionActiveTimeout;
		}
	}

	public int getDestinationCount()
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.size();
		}
	}

	/**
	 * Counts destinations by which encoders are in use: both, audio only or video only. A
	 * destination with neither is not counted, e.g. one with both, one video-only and one idle
	 * give [0, 1, 1].
	 */
	public int[] getEncoderCounts()
	{
		int result[] = new int[TRANSCODERCOUNT_TOTAL];
		
		// loop through each destination and get the transcoderworkers
		List<String> destinationNames = new ArrayList<String>();

		// get the names from the session destinations
		synchronized(sessionDestinations)
		{
		// Names are copied first so the encoder lookups below do not run while iterating the live
		// key set.
		destinationNames.addAll(sessionDestinations.keySet());
		}
		
		for(String destinationName : destinationNames)
		{
			TranscoderWorkerAudioEncoder audioEncoder = null;
			TranscoderWorkerVideoEncoder videoEncoder = null;

			// get the transcoder workers
			synchronized(sessionDestinations)
			{
				audioEncoder = audioEncoderWorkers.get(destinationName);
				videoEncoder = videoEncoderWorkers.get(destinationName);
			}
			
			boolean isAudio = audioEncoder != null ? audioEncoder.isEncoderInUse() : false;
			boolean isVideo = videoEncoder != null ? videoEncoder.isEncoderInUse() : false;

			if(isAudio && isVideo)
				result[TRANSCODERCOUNT_AUDIOVIDEO]++;
			else if(isAudio)
				result[TRANSCODERCOUNT_AUDIO]++;
			else if(isVideo)
				result[TRANSCODERCOUNT_VIDEO]++;
		}

		return result;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public int getOverlayCheckFrequency()
	{
		return overlayCheckFrequency;
	}

	public void setOverlayCheckFrequency(int overlayCheckFrequency)
	{
		this.overlayCheckFrequency = overlayCheckFrequency;
	}
}
