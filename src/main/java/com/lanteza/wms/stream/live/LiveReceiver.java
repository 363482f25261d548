/*
 * Receives the chunks of a live stream's audio, video and data messages, assembles them into
 * AMFPacket objects, and publishes them in batches as a play list that players read through
 * getPlayPackets. Each add*Data call appends a chunk to the packet in progress. Once the packet is
 * complete, the call shifts its timecode, records codec information and configuration packets
 * keyed by timecode, and queues the packet either on pendingPackets or in the packet sorter. It
 * then passes the packet to the packetizer, transcoder and DVR runners through newPacket and calls
 * flushIfDue. Under flushLock, flushIfDue decides by timecode or wall-clock progress when
 * flushList copies the old play list, adds the new packets, trims them by latency and swaps the
 * result in through an AtomicReference. Those runners are built lazily. Until the stream has a
 * name, calls meant for them are queued in delayedCalls, and init must run before any other method
 * because it sets the stream, notifier and thread pool.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * An instance serves one stream, bound by init. The stream's publisher calls the start*Packet and
 * add*Data methods, and players read the published list and codec configs through the getters.
 */
public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{	
	private IMediaStream stream = null;
	/**
	 * Packets completed since the last flush while the sorter is off; flushList moves all of them
	 * into the new play list and then clears this list.
	 */
	private List pendingPackets = (List) new ArrayList();
	/**
	 * Newest key frame among pendingPackets; at the next flush it becomes lastKeyFrame and this
	 * field goes back to null.
	 */
	private AMFPacket pendingKeyFrame = null;
	/**
	 * videoPacket, audioPacket and dataPacket each hold a message still being assembled; they are
	 * null between messages and are set back to null after every completed one.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	/**
	 * Counts every packet sent of any type. It is stored as the packet's seq when the sorter is
	 * off and drives the refresh rule for maxTimecode.
	 */
	private long packetSeq = 0;
	/**
	 * Numbers the packets released by the sorter, so seq values in the play list keep increasing
	 * in the sorted order.
	 */
	private long sortedSeq = 0;
	/**
	 * Units are timecode milliseconds. With the defaults of 8000 and 200, trim's count cap works
	 * out to 8000 * 200 / 1000 = 1600 packets.
	 */
	private int maximumLiveLatency = 8000; 	// this limits how much latency can build up in the live stream
	/**
	 * A value of zero or less turns off the count cap in trim.
	 */
	private int maximumPacketsPerSecond = 200; // trim the packets to this rate
	/**
	 * Source id given to every AMFPacket this class creates for audio, video or data.
	 */
	private int src = 0;
	/**
	 * Added to every incoming audio or video timecode before any other use, so config keys, deltas
	 * and flush decisions all see the shifted value; negative values move media earlier.
	 */
	private int audioDelayMs = 0;
	private int videoDelayMs = 0;
	/**
	 * Last sent timecode of each type; -1 means none yet, which gives the first packet of that
	 * type a delta of 0.
	 */
	private long lastAudioTC = -1;
	private long lastVideoTC = -1;
	private long lastDataTC = -1;
	/**
	 * Copies of the lastFlush values, taken each time getPlayPackets is called.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	/**
	 * Snapshot of the last received timecodes, taken at every flush.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	private ThreadPool threadPool = null;
	private boolean threadedNotifyEnabled = false;
	/**
	 * When true, completed packets go to packetSorter and flushList pulls them using
	 * packetSorterWindow instead of taking pendingPackets.
	 */
	private boolean packetSorterEnabled = false;
	private int packetSorterWindow = 250;
	private LiveReceiverPacketSorter packetSorter = null;
	/**
	 * Milliseconds of timecode progress, or of wall-clock time, since the last threshold flush
	 * that make flushIfDue flush audio or video.
	 */
	private int flushThreshold = 50;
	/**
	 * Highest timecode passed to flushIfDue for audio or video, and its value at the last
	 * threshold flush; -1 means unset.
	 */
	private long currentTimecode = -1;
	private long lastFlushTimecode = -1;
	/**
	 * Wall-clock counterparts of currentTimecode and lastFlushTimecode.
	 */
	private long currentTimeMs = -1;
	private long lastFlushTimeMs = -1;
	private boolean debugEnabled = false;
	private long lastFlushTime = -1;
	private long lastDebugTimeMs = -1;
	/**
	 * Wall clock and timecode taken at the first flush after a reset; later flushes measure drift
	 * against them.
	 */
	private long baseRtTime = -1;
	private long baseTimecode = -1;
	private boolean debugTimecodes = false;							// DEBUG Toggle
	/**
	 * Wall-clock time elapsed minus timecode elapsed since the base pair was taken; positive means
	 * timecodes lag real time.
	 */
	private long timecodeOffset = 0;
	/**
	 * Counts consecutive trims whose front scan removed nothing; at 3, trim runs its deeper
	 * cleanup and resets the count.
	 */
	private int trimStreak = 0;
	private boolean trimmedOnce = false;
	/**
	 * Highest timecode seen for audio and video, with the packetSeq at which it was set; the pair
	 * lets the value drop after a backward timecode jump.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1L);
	private AtomicLong maxTimecodeSeq = new AtomicLong(-1L);
	/**
	 * Published play list. flushList always builds a fresh list and swaps it in, so a list a
	 * reader already holds is not changed by later flushes.
	 */
	private AtomicReference<List> playPackets = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> spareList = new AtomicReference<List>(new ArrayList());
	/**
	 * Newest key frame that has been published, set only by flushList.
	 */
	private AtomicReference<AMFPacket> lastKeyFrame = new AtomicReference<AMFPacket>(null);
	/**
	 * Latest rebuilt metadata packet. Later metadata can merge over it, and onStreamStart hands it
	 * to new players.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Set by two-byte video command frames: while videoHold is true, video packets are not sent
	 * on; videoRelease ends the hold.
	 */
	private boolean videoHold = false;
	private boolean videoRelease = false;
	/**
	 * Audio configuration packets keyed by timecode. A null value marks the point from which the
	 * codec has no config packet, and the map is also the lock for audioCodecConfigCount.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int audioCodecConfigCount = 0;
	private boolean notifyAudioCodecPending = true;	// notify codec info once for codecs without a config packet
	private boolean notifyVideoCodecPending = true;	// notify codec info once for codecs without a config packet
	private AtomicReference<AMFPacket> lastAudioCodecConfig = new AtomicReference<AMFPacket>(null);
	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoCodecConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoCodecConfig = new AtomicReference<AMFPacket>(null);
	/**
	 * Runners that forward packets to packetizers, transcoders and DVR recorders; each stays null
	 * when its create method finds nothing to attach.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	/**
	 * Each flag lets its create method run once, in initPacketizers.
	 */
	private boolean needPacketizers = true;
	private boolean needDvrRecorders = true;
	private boolean needTranscoders = true;
	
	/**
	 * Runner calls queued while the stream has no name, replayed in order by flushDelayedCalls.
	 */
	private List<PacketizerDelayHolder> delayedCalls = new ArrayList<PacketizerDelayHolder>();
	/**
	 * True until the first runner call that finds a named stream or more than 100 queued calls;
	 * after that, calls go straight to the runners.
	 */
	private boolean delaying = true;
	
	/**
	 * Codec ids taken from each completed packet's first byte; reset to unknown by resetTimecodes.
	 */
	private int videoCodecId = IVHost.CODEC_VIDEO_UNKNOWN;
	private int audioCodecId = IVHost.CODEC_AUDIO_UNKNOWN;
	private boolean logTimecodes = false;
	private ThreadedNotify notifier = null;
	
	private boolean fixFrameType = false;									// utility to fix invalid frame types for h264
	private boolean fixNalMix = false;										// fix mixed NAL length / start code data in the AVCC frame
	/**
	 * Passed unchanged to H264Utils.fixH264VideoNALLenStartcodeMix when fixNalMix is on.
	 */
	private int nalFixMode = 3;
	private boolean repairParamSets = false;								// repair/insert sps and pps sets into H264 video data if necessary
	
	/**
	 * License stuff
	 */
	private LicenseHolder licenseHolder = null;
	/**
	 * Lets exactly one first add*Data call, of any media type, perform license registration;
	 * tested and cleared under licenseLock.
	 */
	private boolean licenseCheckPending = true;
	private Object licenseLock = new Object();
	/**
	 * Serialises flushIfDue and flushList among the audio, video and data callers and the reset
	 * paths.
	 */
	private Object flushLock = new Object();
	
	/**
	 * Non-null only when timecode debugging was turned on in init; resets replace it with a fresh
	 * instance.
	 */
	private PacketTimecodeDebug timecodeDebug = null;
	
	/**
	 * When false, a data message whose leading string matches the fixed marker is used only to
	 * rebuild metadata and is not sent on.
	 */
	private boolean metadataPassThrough = false;
	/**
	 * When true, the data packet's buffer is replaced with the rebuilt metadata and the packet is
	 * sent even if it would otherwise be held back.
	 */
	private boolean replaceMetadataBuffer = false;
	private boolean logDataPackets = false;
	
	/**
	 * The only purpose of this private class is for timecode debugging. It sets up a wallclock 
	 * timer and a timecode timer and compares the two.
	 */
	private class PacketTimecodeDebug
	{
		/**
		 * For each media type, the first 30 packets update the wall-clock and timecode reference.
		 * Later packets log how far their timecode runs ahead of or behind that reference.
		 */
		long videoWallMs = -1;
		long videoTc = -1;
		int videoCount = 0;
		long audioWallMs = -1;
		long audioTc = -1;
		int audioCount = 0;
		long lastFlushMs = -1;
	}
	
	/**
	 * Holds a packetizer call that arrives before the stream has a name.
	 */
	private class PacketizerDelayHolder
	{
		/**
		 * Kind codes that flushDelayedCalls uses to choose which runner methods to replay.
		 */
		static final int METADATA = 1;
		static final int PACKET = 2;
		static final int RESETTIMECODE = 3;
		static final int CLOSE = 4;
		static final int SHUTDOWN = 5;
		
		private int kind = -1;
		private AMFPacket packet = null;
		/**
		 * The timecode and flag are filled only for METADATA entries and become handleOnMetadata's
		 * arguments.
		 */
		private long timecode = -1;
		private boolean flag = false;
		
		private PacketizerDelayHolder(int kind)
		{
			this.kind = kind;
		}
		
		private PacketizerDelayHolder(int kind, AMFPacket packet)
		{
			this.kind = kind;
			this.packet = packet;
		}
		
		private PacketizerDelayHolder(int kind, AMFPacket packet, long timecode, boolean flag)
		{
			this.kind = kind;
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
		}
	}
	
	/**
	 * Runnable that wakes the players of this stream. Each queued token is consumed by one pass
	 * that calls doIdle on every play client with the stream's name and on every RTSP play session
	 * for that name.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
        private IApplicationInstance appInstance = null;
        /**
         * Entries are null tokens, so only their count matters; all access is synchronized on the
         * list itself.
         */
        public List notifyQueue = new ArrayList();
        /**
         * True while no worker is running; it is read and written only under the notifyQueue lock,
         * which is how dispatchNotify knows to submit a new worker.
         */
        public boolean processingCompleted = true;
        
        ThreadedNotify(IMediaStream stream)
        {
            this.stream = stream;
            this.appInstance = stream.getStreams().getAppInstance();
        }
                
        public void run()
        {
        	List<IMediaStream> streams;
        	Client streamClient;
            List<RTPSession> rtpSessions;
            String streamName = "";
            int nCount;
            
            while(true)
            {
            	// The worker checks for an empty queue and sets processingCompleted in the same
            	// lock dispatchNotify holds when it adds a token. Without that, a token could
            	// arrive after the worker decided to stop and no worker would be started for it.
            	synchronized(notifyQueue)
				{
            		nCount = notifyQueue.size();
    				if (nCount == 0)
    				{
    					processingCompleted = true;
    					break;
    				}
    				notifyQueue.remove(0);
				}
            	
            	// The name is read on every pass, so a stream named after the notifier was built
            	// still finds its players.
            	streams = appInstance.getPlayStreamsByName(stream.getName());
            	if (streams != null)
            	{
            		for(IMediaStream playStream: streams)
            		{
            			// Play stream clients are cast to Client to reach doIdle, so every play
            			// client must be a Client.
            			streamClient = (Client)playStream.getClient();
            			streamClient.doIdle();	// wake up the client
            		}
            	}
            	
            	rtpSessions = appInstance.getRTPSessions();
            	
            	if(rtpSessions.size() > 0)
                {
            		RTPSession rtpSession;
            		RTPStream rtspStream;
                	streamName = stream.getName();
    				for(int i=0; i<rtpSessions.size(); i++)
    				{
    					rtpSession = rtpSessions.get(i);
    					rtspStream = rtpSession.getRTSPStream();
    					// Only RTSP sessions in play mode whose stream name matches exactly are
    					// woken.
    					if(rtspStream != null && rtspStream.isModePlay())
    					{
        					if (rtspStream.getStreamName() != null && rtspStream.getStreamName().equals(streamName))
        						rtpSession.doIdle();
    					}
                	}
                }
            }
        }
    }
	
	
	/**
	 * Builds the transcoders listed in the stream's transcoder setting. Each id must pass the
	 * application's transcoder control, be defined on the vhost and have the transcoder available;
	 * it is then created by the factory. For each transcoder with a license holder, a connection
	 * is validated against the license counters, the transcoder is shut down if that did not
	 * succeed, and it is registered with the server, attached to the stream and collected. If at
	 * least one was collected, a runner is made on the vhost handler pool.
	 */
	private final void createTranscoders()
	{
		int nTranscoderCount = 0;
		IApplicationInstance appInstance;
		IVHost vhost = null;
		LiveStreamTranscoderList srcList;
		LiveStreamTranscoderItem transItem;
		ILiveStreamTranscoder liveStreamTranscoder;
		Map streamTranscoders = new HashMap();
		String streamName;
		String transcoderList = stream.getLiveStreamTranscoderList();
		
		if (transcoderList != null && transcoderList.length() > 0)
		{
			appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
  				streamName = stream.getName();
  				vhost = appInstance.getVHost();
 	   			srcList = vhost.getLiveStreamTranscoderList();
 
 	   			transcoderList = transcoderList.replace("", "");
 	   			transcoderList = transcoderList.replace("", "");
				// The setting is split on a separator string obtained from a lookup; entries are
				// trimmed, and empty ones are skipped below.
				String transList[] = transcoderList.split(Base64.endsWith(-29 - 6, ""));
				String transId;
				
				LicenseHolder lh;
				int licenseType;
				for(int i=0;i<transList.length;i++)
				{
					// Blank entries, such as those from a trailing separator, fail the length
					// check and are ignored.
					transId = transList[i].trim();
					if (transId.length()  > 0 && appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transId, stream))
					{
						transItem = srcList.getLiveStreamTranscoderDef(transId);
						if (transItem != null && LiveStreamTranscoder.isTranscoderAvailable())
						{
							liveStreamTranscoder = LiveStreamTranscoderFactory.createInstance(stream, transItem);
							if (liveStreamTranscoder != null)
							{
								lh = liveStreamTranscoder.getLicenseHolder();
								if (lh != null)
								{
									boolean thisResult = false;
									if(liveStreamTranscoder.isTemplateLoaded())
									{
										try
										{
											// License type 0x01 picks the server-wide and
											// application counters used for transcoders.
											licenseType = 0x01;
											
											BigInteger cbi = (BigInteger)MediaStreamBase.sinfo.get(JSON.equals("", -17 - 56));
											BigInteger rbi = (BigInteger)MediaStreamBase.sinfo.get(JSON.equals("", -33 - 49));
											byte rb[] = cbi.toByteArray();
											byte cb[] = rbi.toByteArray();
		
											byte envbuf[] = new byte[ModuleConnect.lc.length];
											byte lensbuf[] = new byte[ModuleConnect.lc.length];
											
											System.arraycopy(ModuleConnect.lc, 0, envbuf, 0, ModuleConnect.lc.length);
											System.arraycopy(ModuleConnect.lc, 0, lensbuf, 0, ModuleConnect.lc.length);
											
											for (int j=0; j<lensbuf.length; j++)
												lensbuf[j] = (byte)(lensbuf[j] ^ rb[(j+11) % rb.length]);
											
											LicenseCounter serverCounter = Server.getInstance().getLicenseCounter(licenseType);
											LicenseCounter applicationCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
											
											
											// Validation and accept or reject run while holding
											// the server counter's monitor, so concurrent streams
											// cannot interleave their checks against the counters.
											synchronized(serverCounter)
											{
												boolean bServerAccept = applicationCounter.validateNewConnection(lh, envbuf);
												if (bServerAccept)
												{
													applicationCounter.acceptConnection(lh, lensbuf);
													thisResult = true;
												}
												else
												{
													applicationCounter.rejectConnection(lh, 0, lensbuf);
												}
											}
											// The next two loops rebuild buffers from the shared
											// table and end the process with status 1 at the first
											// byte that differs.
											if (envbuf != null)
											{
												byte envbuf2[] = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, envbuf2, 0, ModuleConnect.lc.length);

												for (int j=0; j<ModuleConnect.lc.length; j++)
												{
													envbuf2[j] = (byte)(envbuf2[j] ^ cb[(j+3) % cb.length]);
													envbuf2[j] = (byte)(envbuf2[j] ^ rb[(j+8) % rb.length]);
													envbuf2[j] = (byte)(envbuf2[j] ^ cb[(j+2) % cb.length]);
													envbuf2[j] = (byte)(envbuf2[j] ^ rb[(j+1) % rb.length]);
													 
													if (envbuf2[j] != envbuf[j])
													{
														WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.equals("", 32 + 105) + envbuf[j] + "" + envbuf2[j]); 
														System.exit(1);
													}
												}
											}
										
											if (lensbuf != null)
											{
												byte bufcomp[] = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, bufcomp, 0, ModuleConnect.lc.length);
	
												for (int j=0; j<ModuleConnect.lc.length; j++)
												{
													byte origByte = bufcomp[j];
													byte rbByte = bufcomp[j] = (byte)(bufcomp[j] ^ rb[(j+11) % rb.length]);
													byte cbByte = bufcomp[j] = (byte)(bufcomp[j] ^ cb[(j+8) % cb.length]);
													
													if (lensbuf[j] != bufcomp[j])
													{
														WMSLoggerFactory.getLogger(null).error(JSON.equals("", 35 - 4) + j + Base64.endsWith(1 - 42, "") + lensbuf[j] + Base64.endsWith(114 + 2, "") + bufcomp[j] + Base64.endsWith(96 + 71, "") + origByte + "" + rbByte + "" + cbByte + "" + JSON.equals("", 118 + 23) + rb.length + "" + cb.length + JSON.equals("", 410 / 81) + lensbuf.length + "" + ModuleConnect.lc.length + "" + bufcomp.length + ""); 
														System.exit(1);
													}
												}
											}
											// Reaching here without acceptance logs a warning with
											// the application context and stream name.
											if (!thisResult)
											{
												WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.endsWith(1042 / 194, ""), appInstance.getContextStr() + "" + streamName));
											}
										}
										catch(Exception e)
										{
										}
									}
									if (!thisResult)
									{
										try
										{
											// Shuts the transcoder down for this stream and tells
											// the application it was destroyed; errors here are
											// ignored.
											liveStreamTranscoder.shutdown(stream);
											stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
										}
										catch(Exception e)
										{
										}
									}
									try
									{
										BigInteger cbi = (BigInteger)MediaStreamBase.sinfo.get(JSON.equals("", 52 - 56));
										BigInteger rbi = (BigInteger)MediaStreamBase.sinfo.get(JSON.equals("", 19 - -33));
										byte rb[] = cbi.toByteArray();
										byte cb[] = rbi.toByteArray();
		
										byte envbuf[] = new byte[ModuleConnect.lc.length];
										
										System.arraycopy(ModuleConnect.lc, 0, envbuf, 0, ModuleConnect.lc.length);
										
										for (int j=0; j<envbuf.length; j++)
											envbuf[j] = (byte)(envbuf[j] ^ rb[(j+11) % rb.length]);
										
										
										// Registers the transcoder with the server, passing a
										// buffer derived from the shared table; the check below
										// can end the process if the buffer differs afterwards.
										Server.getInstance().registerLiveStreamTranscoder(liveStreamTranscoder, envbuf);
										
										if (envbuf != null)
										{
											byte bufcomp[] = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, bufcomp, 0, ModuleConnect.lc.length);
											
											for (int j=0; j<ModuleConnect.lc.length; j++)
											{
												bufcomp[j] = (byte)(bufcomp[j] ^ rb[(j+11) % rb.length]);
												bufcomp[j] = (byte)(bufcomp[j] ^ cb[(j+13) % cb.length]);

												if (bufcomp[j] != envbuf[j])
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.equals("", 23 + 102) + envbuf[j] + "" + bufcomp[j]); 
													System.exit(1);
												}
											}
										}
									}
									catch(Exception e)
									{
									}
									
									stream.putLiveStreamTranscoder(transId,liveStreamTranscoder);	// adds this transcoder to the stream
									// The collected map, keyed by transcoder id, becomes the
									// runner's set of transcoders.
									streamTranscoders.put(transId, liveStreamTranscoder);
									nTranscoderCount++;
								}
							}
						}
					}
				}
			}
		}
		
		if (nTranscoderCount > 0)
		{
			// vhost is non-null here, because a positive count means the branch that set it ran.
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(streamTranscoders);
		}
	}
	
	/**
	 * Picks the packetizer names from the stream's packetizer setting that pass the application's
	 * packetizer control, are defined on the vhost, are not repeaters and do not have a certain
	 * boolean property set. If any remain, a runner is made on the vhost handler pool.
	 */
	private final void createPacketizers()
	{
		int nPacketizerCount = 0;
		IApplicationInstance appInstance;
		IVHost vhost = null;
		LiveStreamPacketizerList srcList;
		LiveStreamPacketizerItem packetizerItem;
		Map streamPacketizers = new HashMap();
	
		String packetizerList = stream.getLiveStreamPacketizerList();

		if (packetizerList != null && packetizerList.length() > 0)
		{
			appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
  				stream.getName();
  				vhost = appInstance.getVHost();
 	   			srcList = vhost.getLiveStreamPacketizerList();
 
 	   			packetizerList = packetizerList.replace("", "");
 	   			packetizerList = packetizerList.replace("", "");
				// The setting is split on a separator string from a lookup, the same way as the
				// transcoder list.
				String packetizerNames[] = packetizerList.split(JSON.equals("", 83 + 21));
				
				for(int i=0;i<packetizerNames.length;i++)
				{
					String packetizerName = packetizerNames[i].trim();
					if (packetizerName.length()  > 0 && appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, stream))
					{
						packetizerItem = srcList.getLiveStreamPacketizerDef(packetizerName);
						
						boolean rightClass = false;
						
						if(packetizerItem != null)
						{
							// A definition qualifies only when it is not a repeater and a
							// looked-up boolean property is false or absent.
							rightClass = !packetizerItem.isRepeater() && !packetizerItem.getProperties().getPropertyBoolean(Base64.endsWith(28 - -37, ""), false);
						}
						
						if (packetizerItem != null && rightClass)
						{
							// Only the name is stored; its map value is null, so the runner
							// receives names without instances.
							streamPacketizers.put(packetizerName, null);
							nPacketizerCount++;
						}
					}
				}
			}
		}
		

		if (nPacketizerCount > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(streamPacketizers);
		}
	}
	
	/**
	 * Builds DVR recorders for the names in the stream's DVR setting that pass the application's
	 * DVR control and have a vhost definition. If a class named by a looked-up string cannot be
	 * loaded, it returns at once without creating anything. Each recorder comes from the stream
	 * set's getDvrRecorder with true as the last argument, and recorders with a license holder go
	 * through the same counter check as transcoders.
	 */
	private final void createDvrRecorders()
	{
		int nDvrRecorderCount = 0;
		IApplicationInstance appInstance;
		IVHost vhost = null;
		
   		try {
			Class.forName(Base64.endsWith(261 / 68, ""));
		} catch (ClassNotFoundException e) {
			return;
		}
   		
		DvrRecorderList srcList;
		ILiveStreamDvrRecorder liveStreamDvr;
		Map streamDvrs = new HashMap();
	
		String dvrRecorderList = stream.getDvrRecorderList();
		if (dvrRecorderList != null && dvrRecorderList.length() > 0)
		{
			appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
  				vhost = appInstance.getVHost();
 	   			srcList = vhost.getDvrRecorderList();
 
 	   			dvrRecorderList = dvrRecorderList.replace("", "");
 	   			dvrRecorderList = dvrRecorderList.replace("", "");
				String dvrRecorderNames[] = dvrRecorderList.split(JSON.equals("", -34 - -16));
				
				for(int i=0;i<dvrRecorderNames.length;i++)
				{
					String dvrRecorderName = dvrRecorderNames[i].trim();
					if (dvrRecorderName.length()  > 0 && appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrRecorderName, stream) && srcList.getDvrRecorderDef(dvrRecorderName) != null)
					{
						liveStreamDvr = stream.getStreams().getDvrRecorder(stream.getName(), dvrRecorderName, true);
						if (liveStreamDvr != null)
						{
							LicenseHolder lh;
							int licenseType;
						
							lh = liveStreamDvr.getLicenseHolder();
							if (lh != null)
							{
								boolean thisResult = false;
							
							
								// License type 0x03 picks the counters used for DVR recorders.
								licenseType = 0x03;
							
								BigInteger cbi = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(-13 - 29, ""));
								BigInteger rbi = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(80 + 68, ""));
								byte rb[] = cbi.toByteArray();
								byte cb[] = rbi.toByteArray();

								byte envbuf[] = new byte[ModuleConnect.lc.length];
								byte lensbuf[] = new byte[ModuleConnect.lc.length];
								
								System.arraycopy(ModuleConnect.lc, 0, envbuf, 0, ModuleConnect.lc.length);
								System.arraycopy(ModuleConnect.lc, 0, lensbuf, 0, ModuleConnect.lc.length);

								for (int j=0; j<lensbuf.length; j++)
									lensbuf[j] = (byte)(lensbuf[j] ^ rb[(j+11) % rb.length]);
								
								
								LicenseCounter serverCounter = Server.getInstance().getLicenseCounter(licenseType);
								LicenseCounter applicationCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
								
								
								// As with transcoders, the counter check runs while holding the
								// server counter's monitor.
								synchronized(serverCounter)
								{
									boolean bServerAccept = applicationCounter.validateNewConnection(lh, envbuf);
									if (bServerAccept)
									{
										applicationCounter.acceptConnection(lh, lensbuf);
										thisResult = true;
									}
									else
									{
										applicationCounter.rejectConnection(lh, 0, lensbuf);
										thisResult = false;
									}
								}
								if (envbuf != null)
								{
									byte envbuf2[] = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, envbuf2, 0, ModuleConnect.lc.length);
								
									for (int j=0; j<ModuleConnect.lc.length; j++)
									{
										envbuf2[j] = (byte)(envbuf2[j] ^ cb[(j+3) % cb.length]);
										envbuf2[j] = (byte)(envbuf2[j] ^ rb[(j+8) % rb.length]);
										envbuf2[j] = (byte)(envbuf2[j] ^ cb[(j+2) % cb.length]);
										envbuf2[j] = (byte)(envbuf2[j] ^ rb[(j+1) % rb.length]);
										 
										if (envbuf2[j] != envbuf[j])
										{
											WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.equals("", 988 / 155) + envbuf[j] + "" + envbuf2[j]); 
											System.exit(1);
										}
									}
								}
									
								if (lensbuf != null)
								{
									byte bufcomp[] = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, bufcomp, 0, ModuleConnect.lc.length);
									
									for (int j=0; j<ModuleConnect.lc.length; j++)
									{
										byte origByte = bufcomp[j];
										byte rbByte = bufcomp[j] = (byte)(bufcomp[j] ^ rb[(j+11) % rb.length]);
										byte cbByte = bufcomp[j] = (byte)(bufcomp[j] ^ cb[(j+8) % cb.length]);
											
										if (lensbuf[j] != bufcomp[j])
										{
											WMSLoggerFactory.getLogger(null).error(Base64.endsWith(12 - 8, "") + j + JSON.equals("", 1505 / 230) + lensbuf[j] + JSON.equals("", 17 + 15) + bufcomp[j] + JSON.equals("", 37 + 119) + origByte + "" + rbByte + "" + cbByte + "" + JSON.equals("", 403 / 116) + rb.length + "" + cb.length + Base64.endsWith(46 - -55, "") + lensbuf.length + "" + ModuleConnect.lc.length + "" + bufcomp.length + ""); 
											System.exit(1);
										}
									}
								}


								
								// A rejection only logs a warning here; the plain block after it
								// attaches the recorder in both cases.
								if(!thisResult)
								{
									WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(JSON.equals("", 42 - 5), appInstance.getContextStr() + "" + stream.getName()));
								}
								{
									stream.putDvrRecorder(dvrRecorderName,liveStreamDvr);
									streamDvrs.put(dvrRecorderName, liveStreamDvr);
									nDvrRecorderCount++;
								}
							}
						}
					}
				}
			}
		}

		if (nDvrRecorderCount > 0)
		{
			// vhost is non-null here, because recorders are counted only inside the branch that
			// set it.
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(streamDvrs);
		}
	}

	/**
	 * Adds a wake token and submits the notifier to the thread pool only if no worker is running,
	 * so bursts of flushes share one worker. When debug is on, it logs the play list size and the
	 * milliseconds since the last dispatch.
	 */
	private final void dispatchNotify()
    {
          boolean startWorker = false;
        
          synchronized(notifier.notifyQueue)
          {
             notifier.notifyQueue.add(null);
             if (notifier.processingCompleted)
             {
                 notifier.processingCompleted = false;
                 startWorker = true;
             }
          }
          
          if (startWorker)
             threadPool.execute(notifier);
          
          if (debugEnabled)
          {
        	  long now = System.currentTimeMillis();
        	  long elapsed = lastDebugTimeMs == -1 ? 0 : now - lastDebugTimeMs;
       	    lastDebugTimeMs = now;
              WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 3 * 27) + stream.getContextStr() + Base64.endsWith(121 + 86, "") + playPackets.get().size() + JSON.equals("", 37 * 45) + elapsed);
          }
     }

	/**
	 * Binds this receiver to its stream, creates the notifier and takes the vhost thread pool. It
	 * then reads stream properties: each property overrides its field only when present, because
	 * the field's current value is passed as the default. It also creates the timecode debugger
	 * and the packet sorter when those are enabled, and logs any audio or video delay.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		                                      
		notifier = new ThreadedNotify(this.stream);
		threadPool = this.stream.getStreams().getVHost().getThreadPool();
			
		// Sampled once, so a later change of the log level does not change which debug paths run.
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		
		WMSProperties props = this.stream.getProperties();
		if (props != null)
		{
			threadedNotifyEnabled = props.getPropertyBoolean(Base64.endsWith(51 * 35, ""), threadedNotifyEnabled);
			flushThreshold = props.getPropertyInt(Base64.endsWith(39 * 53, ""), flushThreshold);
			debugTimecodes = props.getPropertyBoolean(JSON.equals("", 92 - 72), debugTimecodes);
			
			packetSorterEnabled = props.getPropertyBoolean(JSON.equals("", -18 - 15), packetSorterEnabled);
			packetSorterWindow = props.getPropertyInt(JSON.equals("", 11 * 35), packetSorterWindow);
		
			audioDelayMs = props.getPropertyInt(JSON.equals("", 464 / 147), audioDelayMs);
			videoDelayMs = props.getPropertyInt(Base64.endsWith(44 - -64, ""), videoDelayMs);
			
			logTimecodes = props.getPropertyBoolean(JSON.equals("", 53 + 113), logTimecodes);
			
			fixFrameType = props.getPropertyBoolean(Base64.endsWith(61 * 13, ""), fixFrameType);
			fixNalMix = props.getPropertyBoolean(JSON.equals("", 39 * 29), fixNalMix);
			nalFixMode = props.getPropertyInt(Base64.endsWith(63 + 29, ""), nalFixMode);
			repairParamSets = props.getPropertyBoolean(Base64.endsWith(5 * 9, ""), repairParamSets);
			
			metadataPassThrough = props.getPropertyBoolean(JSON.equals("", 59 * 61), metadataPassThrough);
			replaceMetadataBuffer = props.getPropertyBoolean(Base64.endsWith(66 - 53, ""), replaceMetadataBuffer);
			logDataPackets = props.getPropertyBoolean(JSON.equals("", 29 - -53), logDataPackets);
			
			// Timecode debugging starts when a looked-up property is true, or when debug logging
			// and debugTimecodes are both on.
			if (props.getPropertyBoolean(Base64.endsWith(-50 - 33, ""), false) || (debugEnabled && this.debugTimecodes))
			{
				this.timecodeDebug = new PacketTimecodeDebug();
			}			
			
			if (audioDelayMs != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.endsWith(29 * 49, "") + this.stream.getSrc() + Base64.endsWith(47 * 47, "") + audioDelayMs);
			if (videoDelayMs != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.equals("", 55 * 51) + this.stream.getSrc() + JSON.equals("", -27 - 33) + videoDelayMs);

			if (packetSorterEnabled)
			{
				// The sorter is created only here and in resetTimecodes; add*Data uses it whenever
				// packetSorterEnabled is true.
				this.packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.equals("", 496 / 104) + this.stream.getSrc() + Base64.endsWith(20 + 32, "") + packetSorterWindow);
	
			}
		}
		
		if (debugEnabled) 
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.equals("", 800 / 202)+stream.getContextStr()+Base64.endsWith(37 * 61, "")+threadedNotifyEnabled);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.endsWith(41 - 32, "")+stream.getContextStr()+Base64.endsWith(9 * 55, "")+flushThreshold);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.equals("", 63 * 35)+stream.getContextStr()+Base64.endsWith(1559 / 242, "")+debugTimecodes);
		}
	}
	
	/**
	 * Creates the packetizer, DVR and transcoder runners, in that order, on their first call. Each
	 * flag is cleared only after its create method returns normally, so one that throws is tried
	 * again on the next call.
	 */
	protected void initPacketizers()
	{
	   if(this.needPacketizers)
	   {
		   this.createPacketizers();
		   this.needPacketizers = false;
	   }
		
	   if(this.needDvrRecorders)
	   {
		   this.createDvrRecorders();
		   this.needDvrRecorders = false;
	   }
	   
	   if(this.needTranscoders)
	   {
		   this.createTranscoders();
		   this.needTranscoders = false;
	   }

	}
	
	private final void addDelayedCall(PacketizerDelayHolder ph)
	{
		this.delayedCalls.add(ph);
	}
	
	/**
	 * Replays queued calls in arrival order to whichever runners exist now. An exception in one
	 * replay is logged and does not stop the rest, and the queue is emptied afterwards. PACKET
	 * replays reach all three runners, while METADATA, CLOSE and SHUTDOWN reach only the
	 * transcoder runner, matching the direct paths.
	 */
	private final void flushDelayedCalls()
	{
		if(this.delayedCalls.size() > 0)
		{
			for(PacketizerDelayHolder ph: this.delayedCalls)
			{
				try
				{
		    		switch(ph.kind)
		    		{
		    		 case PacketizerDelayHolder.METADATA:
		    			 if(this.transcoderRunner != null)
		    			 this.transcoderRunner.handleOnMetadata(ph.packet, ph.timecode, ph.flag);
		    			 break;
		    		 
		    		case PacketizerDelayHolder.PACKET:
		    		    if (this.packetizerRunner != null)
		    		        this.packetizerRunner.handlePacket(ph.packet);

		    		    if (this.transcoderRunner != null)
		    		        this.transcoderRunner.handlePacket(ph.packet);
		    		    
		    		    if (this.dvrRunner != null)
		    		        this.dvrRunner.handlePacket(ph.packet);
		    		    
		    		    break;
		    		 
		    		case PacketizerDelayHolder.RESETTIMECODE:
		    			if(this.packetizerRunner != null)
		    				this.packetizerRunner.resetTimecodes();
		    			if(this.transcoderRunner != null)
		    				this.transcoderRunner.resetTimecodes();
		    		    if (this.dvrRunner != null)
		    		        this.dvrRunner.resetTimecodes();
		    			break;
		    		case PacketizerDelayHolder.CLOSE:
		    			if(this.transcoderRunner != null)
		    				this.transcoderRunner.close();
		    			break;
		    		case PacketizerDelayHolder.SHUTDOWN:
		    			if(this.transcoderRunner != null)
		    				this.transcoderRunner.shutdown();
		    			break;
		    		default:
		    			break;
		    		}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.equals("", -40 - -6)+stream.getContextStr()+""+ph.kind+JSON.equals("", 55 * 13)+e.toString());
				}
			}
			this.delayedCalls.clear();
		}
	}
	
	/**
	 * Sends rebuilt metadata to the transcoder runner, or queues it. While delaying, a call on an
	 * unnamed stream with at most 100 entries queued is stored and goes no further. Any other call
	 * creates the runners, replays the queue and ends delaying for good. Example: 101 calls are
	 * queued at sizes 0 to 100; the next call sees size 101, logs a warning, flushes them and then
	 * forwards itself.
	 */
	protected void newOnMetadata(AMFPacket metaData, long timecode, boolean reset)
	{
		boolean doIt = true;
		
		if(this.delaying)
		{
			if(this.stream.getName().length() <= 0 && delayedCalls.size() <= 100)
			{
				this.addDelayedCall(new PacketizerDelayHolder(PacketizerDelayHolder.METADATA, metaData, timecode, reset));
				doIt = false;
			}
			else
			{
				if(delayedCalls.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(JSON.equals("", 61 - 24)+stream.getContextStr()+Base64.endsWith(-18 - -14, ""));
				
				if(this.delayedCalls.size() > 0)
				{
					initPacketizers();
					flushDelayedCalls();
				}
				
				this.delaying = false;
			}
		}
		
		if(doIt)
		{
			// Runners are created before the first forwarded call; after that, initPacketizers
			// does nothing.
			this.initPacketizers();
			
			if(this.transcoderRunner != null)
				this.transcoderRunner.handleOnMetadata(metaData, timecode, reset);
		}
	}
	

	/**
	 * Forwards a completed packet to the packetizer, transcoder and DVR runners in that order,
	 * using the same queue-while-unnamed gate as newOnMetadata.
	 */
	protected void newPacket(AMFPacket packet)
	{
		boolean doIt = true;
		
		if(this.delaying)
		{
			if(this.stream.getName().length() <= 0 && delayedCalls.size() <= 100)
			{
				this.addDelayedCall(new PacketizerDelayHolder(PacketizerDelayHolder.PACKET, packet));
				doIt = false;
			}
			else
			{
				if(delayedCalls.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(21 - 27, "")+stream.getContextStr()+Base64.endsWith(399 / 67, ""));

				if(this.delayedCalls.size() > 0)
				{
					initPacketizers();
					flushDelayedCalls();
				}
				this.delaying = false;
			}
		}

		if(doIt)
		{
		    this.initPacketizers();
		    
		    if(this.packetizerRunner != null)
		        this.packetizerRunner.handlePacket(packet);
			
			if(this.transcoderRunner != null)
				this.transcoderRunner.handlePacket(packet);
			
			if(this.dvrRunner != null)
			    this.dvrRunner.handlePacket(packet);
		}
	}
	
	/**
	 * Forwards a timecode reset to all three runners, queuing it under the same gate while the
	 * stream is unnamed.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean doIt = true;
		if(this.delaying)
		{
			if(this.stream.getName().length() <= 0 && delayedCalls.size() <= 100)
			{
				this.addDelayedCall(new PacketizerDelayHolder(PacketizerDelayHolder.RESETTIMECODE));
				doIt = false;
			}
			else
			{
				if(delayedCalls.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(-5 - -18, "")+stream.getContextStr()+JSON.equals("", 5 - 20));

				
				if(this.delayedCalls.size() > 0)
				{
					initPacketizers();
					flushDelayedCalls();
				}
				
				this.delaying = false;
			}
		}

		if(doIt)
		{
			this.initPacketizers();
			
			if(this.packetizerRunner != null)
				this.packetizerRunner.resetTimecodes();
			if(this.transcoderRunner != null)
				this.transcoderRunner.resetTimecodes();
			if(this.dvrRunner != null)
				this.dvrRunner.resetTimecodes();
		}
	}
	
	/**
	 * Flushes pending packets into the play list first, then clears every timing, trim and codec
	 * state, the play list, the key frame, the metadata and both config maps. Last, it passes the
	 * reset to the runners. packetSeq and sortedSeq are kept, unlike in close.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 578 / 112) + stream.getContextStr() + JSON.equals("", -27 - -64));
		// isData=true makes flushIfDue skip its threshold test, so the flush happens at once.
		flushIfDue(0, true);
		pendingPackets.clear();
		// A new sorter is created even when sorting is off, which drops any packets the old one
		// still held.
		packetSorter = new LiveReceiverPacketSorter();	
		pendingKeyFrame = null;
		currentTimecode = -1;
		lastFlushTimecode = -1;
		currentTimeMs = -1;
		lastFlushTimeMs  = -1;
		lastFlushTime = -1;
		lastDebugTimeMs = -1;
		lastAudioTC = -1;
		lastVideoTC = -1;
		lastDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		timecodeOffset = 0; 
		maxTimecode.set(-1L);
		maxTimecodeSeq.set(-1L);
		trimStreak = 0;
		trimmedOnce = false;
		
		this.videoHold = false;
		this.videoRelease = false;
		
		videoCodecId = IVHost.CODEC_VIDEO_UNKNOWN;
		audioCodecId = IVHost.CODEC_AUDIO_UNKNOWN;
		
		 baseTimecode = -1;
	     baseRtTime = -1;
	     
	  	// Replaced with an empty list, so readers after the reset do not see packets with the old
	  	// timecodes.
	  	playPackets.set(new ArrayList());
	  	lastKeyFrame.set(null);
	  	metadataPacket.set(null);
	  	
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		this.lastVideoCodecConfig.set(null);
		
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		this.lastAudioCodecConfig.set(null);
		
		notifyAudioCodecPending = true;
		notifyVideoCodecPending = true;
		
		if(this.timecodeDebug != null)
			this.timecodeDebug = this.new PacketTimecodeDebug();
		
		// Runs last, so the runners see the reset after this receiver's own state is cleared.
		this.resetTimecodePacketizer();
	}
	
	/**
	 * Returns the bytes still missing from the video message being assembled, or the caller's
	 * value when none is in progress.
	 */
	public int getVideoMissing(int videoMissing)
	{
		if (videoPacket != null)
			return videoPacket.getMissing();
		else
			return videoMissing;
	}

	public int getDataMissing(int dataMissing)
	{
		if (dataPacket != null)
			return dataPacket.getMissing();
		else
			return dataMissing;
	}
	

	public int getAudioMissing(int audioMissing)
	{
		if (audioPacket != null)
			return audioPacket.getMissing();
		else
			return audioMissing;
	}
	
	/**
	 * Creates a packet only when none is in progress, so the size given with the first chunk fixes
	 * the packet size and later chunks' sizes are ignored.
	 */
	private final void ensureAudioPacket(int dataSize)
	{
		if (audioPacket == null)
			audioPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, src, dataSize);
	}

	
	private final void ensureVideoPacket(int dataSize)
	{
		if (videoPacket == null)
			videoPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, src, dataSize);
	}


	private final void ensureDataPacket(int dataSize)
	{
		if (dataPacket == null)
			dataPacket = new AMFPacket(stream.getDataType(), src, dataSize);
	}

	
	/**
	 * Called at the start of each new video message; a packet still in progress is incomplete, so
	 * it is logged and thrown away.
	 */
	public void startVideoPacket()
	{
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.equals("", 59 - 55) + stream.getContextStr() + Base64.endsWith(13 * 47, ""));
			videoPacket = null;
		}
	}
	
	/**
	 * Appends a chunk to the video message in progress. The first add*Data call of any kind
	 * registers the license, and while the license holder is invalid every chunk is dropped. Once
	 * the packet is complete, the method shifts its timecode, handles command frames, records
	 * codec info and configs, can repair H.264 data, and sets the timecode delta and maxTimecode.
	 * It then queues the packet, forwards it and checks for a flush. Exceptions are logged, and
	 * the packet is dropped either way.
	 */
	public void addVideoData(byte[] data, int offset, int length, int dataSize , long timecode)
	{
		boolean valid = false;
		// The flag is tested and cleared under licenseLock, so if two first calls race, only one
		// registers.
		synchronized(licenseLock)
		{
			if(this.licenseCheckPending)
			{
				valid = true;
				this.licenseCheckPending = false;
			}
			
		}
		
		if(valid)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int features = 0x00;
			
			// For transcoder output streams, a hash of the stream's extension, its name, a stored
			// value from MediaStreamBase.sinfo and a looked-up suffix is compared with the
			// stream's stored tss; a match adds feature bit 0x08 to the license request.
			if(this.stream.isTranscodeResult())
			{
                BigInteger cbi = (BigInteger)MediaStreamBase.sinfo.get("");
                byte buf[] = cbi.toByteArray();
                String seed = stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(buf)+Base64.endsWith(483 / 113, "");
                byte b[] = seed.getBytes();
                int tss = Integer.MAX_VALUE;
                
                for (int i=0; i<b.length; i++){
                	// The shifted sum equals tss * 16777619 (1 + 2 + 16 + 128 + 256 + 16777216),
                	// wrapping on int overflow, and each byte is then XORed in.
                	tss = tss + (tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24);
                	tss = tss ^ (int)b[i];
    			}

    			// Clearing the sign bit makes the hash non-negative before it is compared with
    			// getTss.
    			tss = tss & Integer.MAX_VALUE;
    			
    			if (tss == ((MediaStream)this.stream).getTss())
    				features |= 0x08;
			}
			
			this.licenseHolder = stream.getStreams().addLicense(stream, features);
			if (this.licenseHolder != null && !this.licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.equals("", 699 / 137), appInstance.getContextStr() + "" + stream.getName()));

			}
		}
		
		// A null holder lets data through; only a holder that exists and is invalid blocks it.
		if(this.licenseHolder != null && !this.licenseHolder.isValid()) return;
		
		ensureVideoPacket(dataSize);
		
		// Processing waits until addData returns 0, which this code treats as "all bytes of the
		// message have arrived".
		if (videoPacket.addData(data, offset, length) == 0)
		{
			try
			{
				timecode += videoDelayMs;
				
				int videoCodecId = IVHost.CODEC_VIDEO_UNKNOWN;
				boolean skipPacket = false;
				boolean sendPacket = true;
				
				int firstByte = 0;
				int secondByte = 0;
				
				// try to find the codec id of this packet
				if (dataSize >= 1)
				{
					firstByte = videoPacket.getFirstByte();
					// In an FLV video tag, the low nibble of the first byte is the codec id and
					// the high nibble is the frame type.
					videoCodecId = firstByte & 0x0F;
				}
				
				// check if this the AAC/H.264 codec configuration
				if (dataSize >= 2)
				{
					// For H.264, the second byte is the AVC packet type: 0 is a sequence header
					// (the codec config) and 1 is NAL unit data.
					secondByte = videoPacket.getSecondByte();

				}
				
				// 0x50: frame type 5 = video info/command frame
				boolean isHeader = secondByte == 0;
				boolean isAACData = secondByte == 1;
					
				// A two-byte packet whose first byte has the 0x50 bits set is treated as a command
				// frame and skips config handling. Second byte 0 starts a hold and 1 requests a
				// release. Example: 0x57 0x00 starts the hold; 0x57 0x01 is itself still held
				// back, and the video after it is sent. A release frame that arrives with no hold
				// in force is sent like any other packet.
				if(dataSize == 2 && (firstByte & 0x50) == 0x50 && (isHeader || isAACData))
				{
					skipPacket = true;
					
					if(isHeader)
					{
						this.videoHold = true;
						this.videoRelease = false;
					}
					else if(isAACData)
					{
						this.videoRelease = true;
					}
				}
				
				if(this.videoHold)
					sendPacket = false;
				
				if(this.videoRelease)
					this.videoHold = false;
				
				// The id is stored under the videoCodecConfigs monitor, which getVideoCodecId also
				// uses.
				if(videoCodecId != IVHost.CODEC_VIDEO_UNKNOWN)
				{
		        	synchronized(videoCodecConfigs)
		        	{
		        		this.videoCodecId = videoCodecId;
		        	}
				}
				
				if (dataSize >= 2 && videoCodecId != IVHost.CODEC_VIDEO_UNKNOWN)
				{
					if(videoCodecId == IVHost.CODEC_VIDEO_H264)
					{
						// Length-prefix size from the AVC config in force at this timecode; it
						// falls back to 4 when no config is stored or none decodes.
						int lenSize = getNALUnitSizeLength(timecode);
						
						// Handles a packet that holds one length-prefixed NAL whose payload starts
						// with a 00 00 00 01 start code, which is Annex B data wrapped in a single
						// length. Example: with lenSize 4 and dataSize 20, the length at bytes 5
						// to 8 must equal 11, since the data starts at 9.
						if (!skipPacket && secondByte == 1 && dataSize > 13)			// nal fragment starts after 5 bytes
						{
							byte vdata[] = videoPacket.getData();
							int nalSize = BufferUtils.byteArrayToInt(vdata, 5, lenSize);
							int pos = 5 + lenSize;
							if (nalSize == (dataSize - pos))
							{
								if ((vdata[pos + 0] == 0) && (vdata[pos + 1] == 0) && (vdata[pos + 2] == 0) && (vdata[pos + 3] == 1))
								{
									// The new buffer keeps the 5 FLV header bytes and drops the
									// outer length prefix, so it is lenSize bytes shorter.
									byte svdata[] = new byte[dataSize - lenSize];
									System.arraycopy(vdata, 0, svdata, 0, 5);
									System.arraycopy(vdata, 5 + lenSize, svdata, 5, dataSize - (5 + lenSize));
									videoPacket.setDataBuffer(svdata);
									
									int segOffset = 5;
									int segStart = segOffset; // data starts after 5 flv bytes

									// Each start code found marks the end of the previous segment,
									// and that segment's 4-byte start code is overwritten with its
									// length excluding the prefix. Example: segments starting at 5
									// and 15 give a length of 15 - 5 - 4 = 6, written at offset 5.
									// Lengths are always 4 bytes here, the same size as the start
									// codes they replace.
									for (int i = segOffset + 4; i < svdata.length - 4; i++)
									{
										if ((svdata[i + 0] == 0) && (svdata[i + 1] == 0) && (svdata[i + 2] == 0) && (svdata[i + 3] == 1))
										{
											int l = (i - segStart) - 4;
											BufferUtils.intToByteArray(l, svdata, segStart, 4);
											segStart = i;
										}
									}
									
									// do last nal
									int l = (svdata.length - segStart) - 4;
									BufferUtils.intToByteArray(l, svdata, segStart, 4);
								}
							}
							
							// Current packet size, used as the bound for the later repair steps
							// and refreshed when a step replaces the buffer.
							int dnalLen = videoPacket.getSize();

							// The mixed length and start code fix runs only with 4-byte lengths. A
							// failure is logged and the packet keeps its data.
							if (lenSize == 4 && this.fixNalMix && dnalLen > 5)
							{
								try	{
									byte nalFixData[] = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize() - 5, this.nalFixMode);
									videoPacket.setDataBuffer(nalFixData);
								}catch(Exception ef)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.equals("", 96 + 30)+ef.toString());
								}
								
								dnalLen = videoPacket.getSize();
							}
							
							
							// Derives the frame type from the NAL data and rewrites the FLV
							// frame-type nibble when both values are in 1 to 3 and differ.
							// Example: first byte 0x27 with NAL type 1 becomes 0x17. firstByte is
							// updated too, so the parameter set repair sees the corrected type.
							if(fixFrameType && dnalLen > 5)
							{
								int nalType = -1;
								
								try	{ nalType = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize() - 5, lenSize); 
								}catch(Exception e)	{
									WMSLoggerFactory.getLogger(null).error(JSON.equals("", 35 + 2)+e.toString());
								}
							
								int currentParsedFrame = FLVUtils.getFrameType(firstByte);
								
								//  1=KEY_FRAME, 2=INTER_FRAME, 3=DISPOSABLE_INTER_FRAME
								if(currentParsedFrame != nalType && (currentParsedFrame >= 1 && currentParsedFrame <= 3 && nalType >= 1 && nalType <= 3))
								{
									byte dataBuff[] = videoPacket.getData();
									firstByte = dataBuff[0] = (byte)((dataBuff[0] & 0x0f) | (nalType << 4));
								}
							}
							
							// Walks the NAL units, noting type 9 (access unit delimiter), 7 (SPS)
							// and 8 (PPS), and records each unit's span, length prefix included,
							// without copying it. It then inserts a delimiter, and for key frames
							// any missing SPS or PPS, and rebuilds the buffer only when something
							// was inserted.
							if(this.repairParamSets && dnalLen > 5)
							{
								int frameType = FLVUtils.getFrameType(firstByte);
								byte dataBuff[] = videoPacket.getData();
								
								int nalPos = 5;
								int vpos = 0;
								boolean foundIDR = false;
								boolean foundSPS = false;
								boolean foundPPS = false;
								
								int idrPos = -1;
								int spsPos = -1;
								int ppsPos = -1;
								
								class TmpNALPtr
								{
									byte buf[] = null;
									int start = 0;
									int len;
									
									public TmpNALPtr(byte buf[],int start,int len)
									{
										this.buf = buf;
										this.start = start;
										this.len = len;
									}
								}
								List<TmpNALPtr> nalPtrs = new ArrayList<TmpNALPtr>();
								
								// Each step needs room for a length prefix plus one NAL header
								// byte; the type is the low 5 bits of that header byte.
								while((nalPos + lenSize + 1) <= dnalLen)
								{
									int nalPktSize = BufferUtils.byteArrayToInt(dataBuff, nalPos, lenSize);
									byte nalVal = (byte)(0x1F & dataBuff[nalPos+lenSize]);
									
									// foundIDR is set by NAL type 9, the access unit delimiter, so
									// a delimiter is inserted only when none is present.
									if(nalVal == 0x09)
									{
										idrPos = nalPos;
										foundIDR = true;
									}
									else if(nalVal == 0x07)
									{
										spsPos = nalPos;
										foundSPS = true;
									}
									else if(nalVal == 0x08)
									{
										foundPPS = true;
										ppsPos = nalPos;
									}
									
									nalPtrs.add(new TmpNALPtr(dataBuff, nalPos, nalPktSize + lenSize));
									
									nalPos += lenSize;
									nalPos += nalPktSize;
									
									if(nalPos >= dnalLen)
									   break;
								}
								
								boolean mutated = false;
								
								if(!foundIDR)	// insert an access unit delimiter NAL
								{
									// Built as a length prefix whose last byte is 2, then type 9,
									// then one byte: 0x10 for key frames, 0x50 for disposable
									// frames, otherwise 0x30. Example with lenSize 4 on a key
									// frame: 00 00 00 02 09 10.
									byte nbuff[] = new byte[lenSize + 2];
									nbuff[lenSize-1] = 2;
									nbuff[lenSize+0] = 9;
									nbuff[lenSize+1] = 0x30;
									
									if(frameType == FLVUtils.FLV_KFRAME)
										nbuff[lenSize+1] = 0x10;
									else if(frameType == FLVUtils.FLV_DFRAME)
										nbuff[lenSize+1] = 0x50;
									
									// Inserted at index 0, so the SPS and PPS inserted at indexes
									// 1 and 2 follow it.
									nalPtrs.add(0, new TmpNALPtr(nbuff, 0, nbuff.length));
									
									mutated = true;
								}

								// Key frames missing an SPS or PPS take them from the config
								// packet in force at this timecode; only the first PPS from the
								// config is used.
								if(frameType == FLVUtils.FLV_KFRAME && (!foundSPS || !foundPPS))
								{
									AMFPacket vCodecConfigPacket = getVideoCodecConfigPacket(timecode);
									if(vCodecConfigPacket != null)
									{
										byte lastVideoCodecConfig[] = vCodecConfigPacket.getData();
										if(lastVideoCodecConfig != null)
										{
											int lastVideoCodecConfigSize = vCodecConfigPacket.getSize();
											if(lastVideoCodecConfigSize > 5)
											{
												H264CodecConfigParts parts = H264Utils.breakApartAVCC(lastVideoCodecConfig, 5, lastVideoCodecConfigSize - 5);
												if(parts.sps != null && parts.ppss != null)
												{
													if(!foundSPS)
													{
														byte spsBuff[] = parts.sps;
														byte nbuff[] = new byte[lenSize + spsBuff.length];
														BufferUtils.intToByteArray(spsBuff.length, nbuff, 0, lenSize);
														nbuff[lenSize] = 7;
														// The SPS bytes are copied in starting right after
														// the length prefix, so they fill the rest of the
														// buffer.
														System.arraycopy(spsBuff, 0, nbuff, lenSize, spsBuff.length);
														// Index 1 puts the SPS after whatever entry comes
														// first, which is the inserted delimiter when one
														// was added.
														nalPtrs.add(1, new TmpNALPtr(nbuff, 0, nbuff.length));
														mutated = true;
													}
													if(!foundPPS)
													{
														byte ppsBuff[] = parts.ppss.get(0);
														byte nbuff[] = new byte[lenSize + ppsBuff.length];
														BufferUtils.intToByteArray(ppsBuff.length, nbuff, 0, lenSize);
														nbuff[lenSize] = 8;
														System.arraycopy(ppsBuff, 0, nbuff, lenSize, ppsBuff.length);
														nalPtrs.add(2, new TmpNALPtr(nbuff, 0, nbuff.length));
														mutated = true;
													}
												}
											}
										}
									}
								}
								
								// The new buffer is 5 header bytes plus every recorded span,
								// copied in list order. dataBuff still points at the old buffer,
								// so the spans can be copied from it after the packet's buffer is
								// replaced.
								if(mutated)
								{
									int tlen = 5;
									
									for(TmpNALPtr ptr: nalPtrs)	// calc the array size
										tlen += ptr.len;
									
									byte b2[] = new byte[tlen];
									
									videoPacket.setDataBuffer(b2);
									videoPacket.getSize();
									vpos = 0;

									System.arraycopy(dataBuff, 0, b2, vpos, 5);
									vpos += 5;
									

									for(int i=0;i<nalPtrs.size();i++)
									{
										TmpNALPtr ptr = nalPtrs.get(i);
										System.arraycopy(ptr.buf, ptr.start, b2, vpos, ptr.len);
										vpos += ptr.len;
									}

								}
								
							}
							
							// Only when SEI listeners exist: SEI messages are extracted and handed
							// to the stream, then written back into the packet if a listener
							// changed them.
							if(!stream.isVideoH264SEIListenerEmpty())
							{
								H264SEIMessages seiMsgs = H264SEIMessages.extractSEIMessages(videoPacket, lenSize);
								if(seiMsgs != null)
								{
									this.stream.notifyVideoH264Packet(videoPacket, seiMsgs);
									if(seiMsgs.isModified())
									seiMsgs.injectSEIMessages(this.videoPacket, lenSize);
								}
							}
							
						}

						// An H.264 sequence header is stored by timecode as the current config,
						// and codec info is sent. The packet object itself is stored, and a second
						// header at the same timecode replaces the first.
						if (!skipPacket && secondByte == 0)
						{
							int codecInfoId = 1;
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(timecode), videoPacket);
								lastVideoCodecConfig.set(videoPacket);
						        videoCodecConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(videoCodecId, videoPacket);
						}						
					}
					else if(videoCodecId == IVHost.CODEC_VIDEO_VP8)
					{
						if (!skipPacket && secondByte == 0)
						{
							int codecInfoId = 1;
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(timecode), videoPacket);
								lastVideoCodecConfig.set(videoPacket);
						        videoCodecConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(videoCodecId, videoPacket);
						}	
					}
					else if(videoCodecId == IVHost.CODEC_VIDEO_MPEG4)
					{
						if (!skipPacket && secondByte == 0)
						{
							int codecInfoId = 1;
							{
								synchronized(videoCodecConfigs)
								{
									videoCodecConfigs.put(new Long(timecode), videoPacket);
									lastVideoCodecConfig.set(videoPacket);
							        videoCodecConfigCount = videoCodecConfigs.size();
								}
								notifyCodecInfoVideo(videoCodecId, videoPacket);
							}
						}	
					}
					else if(videoCodecId == IVHost.CODEC_VIDEO_MPEG2)
					{
						if (!skipPacket && secondByte == 0)
						{
							int codecInfoId = 1;
							{
								synchronized(videoCodecConfigs)
								{
									videoCodecConfigs.put(new Long(timecode), videoPacket);
									lastVideoCodecConfig.set(videoPacket);
							        videoCodecConfigCount = videoCodecConfigs.size();
								}
								notifyCodecInfoVideo(videoCodecId, videoPacket);
							}
						}	
					}
					else
					{
						// record that this codec has no config packet
						if (lastVideoCodecConfig.get() != null)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(timecode), null);
								lastVideoCodecConfig.set(null);
						        videoCodecConfigCount = videoCodecConfigs.size();
							}
						}
						
						if (notifyVideoCodecPending)
						{
							notifyCodecInfoVideo(videoCodecId, videoPacket);
							notifyVideoCodecPending = false;
						}
					}
				}
				
				// The delta is measured from the last sent video packet, so held-back packets do
				// not move lastVideoTC.
				long tsDelta = lastVideoTC == -1 ? 0 : timecode - lastVideoTC;
				
				if (sendPacket){
				packetSeq++;
				lastVideoTC = timecode;
				// maxTimecode rises with larger timecodes and is also reset to the current one
				// when more than 10 packets have passed since it was last set. Example: max 5000
				// set at seq 100; after a jump back, a packet with timecode 40 at seq 111 makes
				// the max 40.
				if ( packetSeq - maxTimecodeSeq.get() > 10L || timecode > maxTimecode.get() )
				{ 
					maxTimecode.set(timecode);
					maxTimecodeSeq.set(packetSeq);
				}
				
				videoPacket.setTimecodes(tsDelta, timecode);
				
				if(this.timecodeDebug != null)
				{
					long cms = System.currentTimeMillis();
					if(this.timecodeDebug.videoCount < 30)
					{
						this.timecodeDebug.videoWallMs = cms;
						this.timecodeDebug.videoTc = timecode;
						this.timecodeDebug.videoCount++;
					}
					else
					{
						String hb = StringUtils.intToHexStr(videoPacket.getFirstByte() & 0x000000FF, 2);
						String ln = StringUtils.intToStr(dataSize, 5);
						
						// Drift against the reference: with reference wall 1000, reference
						// timecode 500, and now timecode 1500 at wall 1980, tdelta is +20, meaning
						// the timecode runs 20 ms ahead; positive values get a leading space.
						long tdelta = (this.timecodeDebug.videoWallMs + (timecode - this.timecodeDebug.videoTc)) - cms;
						String tdeltaStr = tdelta+"";
						if(tdelta > 0)
							tdeltaStr = " "+tdelta;
							
						String inf = JSON.equals("", 19 * 31) + stream.getContextStr() + JSON.equals("", 17 - 62) + hb + Base64.endsWith(1035 / 169, "") + ln + JSON.equals("", 1363 / 195)+timecode+""+tsDelta+JSON.equals("", -14 - -40) + cms + ""+tdeltaStr;
						if(this.debugEnabled)
							WMSLoggerFactory.getLogger(null).debug(inf);
						else
							WMSLoggerFactory.getLogger(null).info(inf);
					}
				}
				
				// With the sorter on, the packet gets its seq when the sorter releases it;
				// otherwise it is numbered now and joins pendingPackets.
				if(this.packetSorterEnabled)
				{
					this.packetSorter.addVideo(videoPacket, System.currentTimeMillis());
				}
				else
				{
					videoPacket.setSeq(packetSeq);
					pendingPackets.add(videoPacket);
				}
				
				// The newest key frame waits in pendingKeyFrame until the next flush publishes it.
				if (FLVUtils.isVideoKeyFrame(videoPacket))
				{
					pendingKeyFrame = videoPacket;
					if(this.logTimecodes)
					{
						long origTC = videoPacket.getAbsTimecode();
						long packetTC = origTC;
						
						if(videoCodecId == IVHost.CODEC_VIDEO_H264 && dataSize >= 5)
						{
							// For H.264 with at least 5 bytes, the log adds the 3 bytes at offset
							// 2, the FLV composition time offset, to show the presentation
							// timecode.
							origTC += BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
						}
						WMSLoggerFactory.getLogger(null).info(JSON.equals("", 38 - 13)+stream.getContextStr()+JSON.equals("", 57 - 1)+packetTC+Base64.endsWith(69 + 63, "")+origTC);
					}
				}
				 
				// The packet goes to the runners before the flush check; isData=false lets
				// flushIfDue apply its thresholds.
				newPacket(videoPacket);
				flushIfDue(timecode, false);
			  }
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 24 - 21)+stream.getContextStr()+JSON.equals("", 36 - 56)+e.toString());
			}
			
			// Cleared even after an exception, so the next chunk starts a new message.
			videoPacket = null;
		
		}
	}
	
	/**
	 * Builds audio codec info from a config packet, skipping the FLV header, and passes it to the
	 * stream's listeners. AAC, MP3 and Vorbis are parsed; other codecs get info with only the
	 * codec id. When parsing fails or returns nothing, no notification is sent, and listener
	 * exceptions are logged.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket configPacket)
	{
		MediaCodecInfoAudio caudio = null;
			
		switch(codecId)
		{
			case IVHost.CODEC_AUDIO_AAC :
				try
				{
					byte aacConfig[] = configPacket.getData();
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacConfig, 2);
					if(aacFrame != null)
					{
						// The AAC config follows the 2-byte FLV audio header (format byte, then
						// packet type).
						byte aacCodecConfig[] = new byte[aacConfig.length - 2];	// skip two flv bytes
						System.arraycopy(aacConfig, 2, aacCodecConfig, 0, aacCodecConfig.length);
						
						caudio = new MediaCodecInfoAudio();
						caudio.setCodecId(IVHost.CODEC_AUDIO_AAC);
						caudio.setAudioObjectType(aacFrame.getProfileObjectType());
						caudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						caudio.setAudioChannels(aacFrame.getChannels());
						caudio.setAudioSampleFrequency(aacFrame.getSampleRate());
						caudio.setCodecConfig(aacCodecConfig);
				}
				}catch(Exception ez)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.equals("", 45 * 45)+stream.getContextStr()+JSON.equals("", 15 * 37)+ez.toString());
				}
				break;
	
			case IVHost.CODEC_AUDIO_MP3 :
				try
				{
					byte mp3Config[] = configPacket.getData();
					// MP3 needs more than 5 bytes: the 1-byte FLV audio header plus the 4-byte
					// frame header read from offset 1.
					if(mp3Config.length > 1+4)
					{
						byte mp3Header[] = new byte[4];
						MP3HeaderData mp3head = new MP3HeaderData();
						System.arraycopy(mp3Config, 1, mp3Header, 0, 4);
						int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, mp3head);
						if (syncHeader != 0)
						{
							MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3head);
							
							int channels = 2;
							switch(mp3head.h_mode)
							{
								case 0:
									channels = 2;
									break;
								case 1:
									channels = 2;
									break;
								case 2:
									channels = 2;
									break;
								case 3:
									// MP3 channel mode 3 is single channel; modes 0 to 2 are
									// treated as two channels.
									channels = 1;
									break;
							}
							
							caudio = new MediaCodecInfoAudio();
							caudio.setCodecId(IVHost.CODEC_AUDIO_MP3);
							caudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3head.h_layer));
							caudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3head));
							caudio.setAudioChannels(channels);
							caudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3head));
						}
					}
				
				}catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.equals("", 78 + 69)+stream.getContextStr()+Base64.endsWith(468 / 101, "")+e.toString());
				}
				
				break;
				
			case IVHost.CODEC_AUDIO_VORBIS :
				try
				{
					byte webmConfig[] = configPacket.getData();
					// The Vorbis config is parsed as a WebM track starting after the 2 FLV header
					// bytes.
					caudio = WebMUtils.webmTrackToAudioCodecConfig(webmConfig, 2, webmConfig.length - 2);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.equals("", -2 - -11) + stream.getContextStr() + Base64.endsWith(49 - -63, "") + e.toString());
				}
				break;

			default:
				caudio = new MediaCodecInfoAudio();
				caudio.setCodecId(codecId);
				break;
		}
		
		if(caudio != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoAudio(caudio);
			}catch(Exception ez)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(31 + 86, "")+stream.getContextStr()+Base64.endsWith(1555 / 243, "")+ez.toString());
			}
		}
	}
	
	/**
	 * Builds video codec info from a config packet, skipping the 5 FLV header bytes (flags, packet
	 * type and the 3-byte composition time), and passes it to the stream's listeners. H.264, VP8,
	 * MPEG-4 and MPEG-2 are parsed; other codecs get info with only the codec id.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket videoConfigPacket)
	{
		MediaCodecInfoVideo mediaCodecInfoVideo = null;
		
		switch(codecId)
		{
			case IVHost.CODEC_VIDEO_H264 :
				try
				{
					byte videoInfo[] = videoConfigPacket.getData();
					H264CodecConfigInfo h264Config = H264Utils.decodeAVCC(videoInfo, 5);
					if(h264Config != null)
					{
						mediaCodecInfoVideo = new MediaCodecInfoVideo();
						byte h264CodecConfig[] = new byte[videoInfo.length - 5];	// skip five flv bytes
						System.arraycopy(videoInfo, 5, h264CodecConfig, 0, h264CodecConfig.length);

						mediaCodecInfoVideo.setCodecId(codecId);
						mediaCodecInfoVideo.setVideoLevel(h264Config.levelIDC);
						mediaCodecInfoVideo.setVideoProfile(h264Config.profileIDC);
						mediaCodecInfoVideo.setVideoWidth(h264Config.width);
						mediaCodecInfoVideo.setVideoHeight(h264Config.height);
						mediaCodecInfoVideo.setDisplayWidth(h264Config.displayWidth);
						mediaCodecInfoVideo.setDisplayHeight(h264Config.displayHeight);
						mediaCodecInfoVideo.setFrameRate(h264Config.frameRate);
						mediaCodecInfoVideo.setCodecConfig(h264CodecConfig);
					}
				}catch(Exception ey)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith(13 * 11, "")+stream.getContextStr()+Base64.endsWith(294 / 63, "")+ey.toString());
				}
				break;
				
			case IVHost.CODEC_VIDEO_VP8 :
				try
				{
					byte videoInfo[] = videoConfigPacket.getData();
					mediaCodecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(videoInfo, 5, videoInfo.length - 5);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.equals("", 770 / 131) + stream.getContextStr() + JSON.equals("", 33 * 15) + e.toString());
				}
				break;
				
			case IVHost.CODEC_VIDEO_MPEG4 :
				try
				{
					byte videoInfo[] = videoConfigPacket.getData();
					MPEG4CodecConfigInfo mpeg4Config = MPEG4Utils.decodeConfigBytes(videoInfo, 5, videoInfo.length - 5);
					if(mpeg4Config != null)
					{
						mediaCodecInfoVideo = new MediaCodecInfoVideo();
						byte mpeg4CodecConfig[] = new byte[videoInfo.length - 5];
						System.arraycopy(videoInfo, 5, mpeg4CodecConfig, 0, mpeg4CodecConfig.length);

						mediaCodecInfoVideo.setCodecId(codecId);
						mediaCodecInfoVideo.setVideoLevel(mpeg4Config.level);
						mediaCodecInfoVideo.setVideoProfile(mpeg4Config.profile);
						mediaCodecInfoVideo.setVideoWidth(mpeg4Config.frameWidth);
						mediaCodecInfoVideo.setVideoHeight(mpeg4Config.frameHeight);
						mediaCodecInfoVideo.setDisplayWidth(mpeg4Config.displayWidth);
						mediaCodecInfoVideo.setDisplayHeight(mpeg4Config.displayHeight);
						mediaCodecInfoVideo.setFrameRate(mpeg4Config.frameRate);
						mediaCodecInfoVideo.setCodecConfig(mpeg4CodecConfig);
					}
				}catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith(31 - -54, "")+stream.getContextStr()+Base64.endsWith(63 + 115, "")+e.toString());
				}
				break;
				
			case IVHost.CODEC_VIDEO_MPEG2 :
				try
				{
					byte videoInfo[] = videoConfigPacket.getData();
					MPEG2CodecConfigInfo mpeg2Config = MPEG2Utils.decodeConfigBytes(videoInfo, 5, videoInfo.length - 5);
					if(mpeg2Config != null)
					{
						mediaCodecInfoVideo = new MediaCodecInfoVideo();
						byte mpeg2CodecConfig[] = new byte[videoInfo.length - 5];
						System.arraycopy(videoInfo, 5, mpeg2CodecConfig, 0, mpeg2CodecConfig.length);

						mediaCodecInfoVideo.setCodecId(codecId);
						mediaCodecInfoVideo.setVideoLevel(mpeg2Config.level);
						mediaCodecInfoVideo.setVideoProfile(mpeg2Config.profile);
						mediaCodecInfoVideo.setVideoWidth(mpeg2Config.frameWidth);
						mediaCodecInfoVideo.setVideoHeight(mpeg2Config.frameHeight);
						mediaCodecInfoVideo.setDisplayWidth(mpeg2Config.displayWidth);
						mediaCodecInfoVideo.setDisplayHeight(mpeg2Config.displayHeight);
						mediaCodecInfoVideo.setFrameRate(mpeg2Config.frameRate);
						mediaCodecInfoVideo.setCodecConfig(mpeg2CodecConfig);
					}
				}catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.equals("", 62 - 58)+stream.getContextStr()+JSON.equals("", -5 - -54)+e.toString());
				}
				break;
				
			default:
				mediaCodecInfoVideo = new MediaCodecInfoVideo();
				mediaCodecInfoVideo.setCodecId(codecId);
				break;
		}
		
		if(mediaCodecInfoVideo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoVideo(mediaCodecInfoVideo);
			}catch(Exception ez)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(54 - -50, "")+stream.getContextStr()+JSON.equals("", 33 * 13)+ez.toString());
			}
		}
	}
	
	/**
	 * Throws away an incomplete data message, with a warning, when a new one starts.
	 */
	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(72 + 67, "") + stream.getContextStr() + Base64.endsWith(909 / 180, ""));
			dataPacket = null;
		}
	}
	
	/**
	 * Assembles a data message under the same license gate as video. When complete, it parses the
	 * AMF content to find and rebuild metadata, then sends the packet on unless it was held back.
	 * Every sent data packet forces an immediate flush, and data packets do not update
	 * maxTimecode.
	 */
	public void addDataData(byte[] data, int offset, int length, int dataSize , long timecode)
	{
		boolean valid = false;
		synchronized(licenseLock)
		{
			if(this.licenseCheckPending)
			{
				valid = true;
				this.licenseCheckPending = false;
			}
			
		}
		
		if(valid)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int features = 0x00;
			
			if(this.stream.isTranscodeResult())
			{
                BigInteger cbi = (BigInteger)MediaStreamBase.sinfo.get("");
                byte buf[] = cbi.toByteArray();
                String seed = stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(buf)+JSON.equals("", 15 * 29);
                byte b[] = seed.getBytes();
                int tss = Integer.MAX_VALUE;
                
                for (int i=0; i<b.length; i++){
                	tss = tss + (tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24);
                	tss = tss ^ (int)b[i];
    			}

    			tss = tss & Integer.MAX_VALUE;
    			
    			if (tss == ((MediaStream)this.stream).getTss())
    				features |= 0x08;
			}
			
			this.licenseHolder = stream.getStreams().addLicense(stream, features);
			if (this.licenseHolder != null && !this.licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.equals("", 7 + 14), appInstance.getContextStr() + "" + stream.getName()));

			}
		}
		
		if(this.licenseHolder != null && !this.licenseHolder.isValid()) return;
		
		ensureDataPacket(dataSize);
		
		if (dataPacket.addData(data, offset, length) == 0)
		{
			if(this.logDataPackets)
				WMSLoggerFactory.getLogger(null).info(JSON.equals("", 92 - 52)+stream.getContextStr()+Base64.endsWith(31 * 47, "")+timecode+JSON.equals("", 3 * 37)+dataPacket.getSize());
			
			boolean isDataFrame = false;
			boolean sendPacket = true;
			boolean useMerge = false;
			
			try
			{
				byte buf[] = dataPacket.getData();
				if(buf != null && buf.length > 0)
				{
					int ofs = 0;
					// A leading zero byte is skipped before the AMF items are parsed.
					if(buf[0] == 0x00)
						ofs ++;
					AMFDataList dl = new AMFDataList(buf, ofs, buf.length - ofs);
					if(dl.size() > 1 && dl.get(0).getType() == AMFData.DATA_TYPE_STRING)
					{
						String onmeta = dl.getString(0);
						// Merging follows the stream's setting, except for the marker form below,
						// which always merges.
						useMerge = stream.isMergeOnMetadata();
						// When the first string matches the fixed marker, it is removed. The
						// packet is held back unless pass-through is on, and the rebuilt metadata
						// is flagged as a reset for the transcoder.
						if(onmeta.equals(JSON.equals("", -20 + 53)))
						{
							if(!this.metadataPassThrough)
								sendPacket = false;
							isDataFrame = true;
							useMerge = true;
							dl.remove(0);
						}
						
						// Type 2 is the AMF string type. The metadata needs a name that matches,
						// ignoring case, a second marker, followed by an object or mixed array.
						if(dl.size() > 1 && dl.get(0).getType() == 2 && dl.getString(0).equalsIgnoreCase(JSON.equals("", 31 - 15)))
						{
							int t = dl.get(1).getType();
							if(t == AMFData.DATA_TYPE_OBJECT || t == AMFData.DATA_TYPE_MIXEDARRAY)
							{
								AMFDataObj mObj = new AMFDataObj();
								
								// Merging starts from the stored metadata's keys, and the new keys
								// are put afterwards so they win. Example: stored {width 640, fps
								// 30} and new {width 1280} give {width 1280, fps 30}.
								if(useMerge)
								{
									AMFPacket mp = metadataPacket.get();
									if(mp != null)
									{
										AMFDataList mpdl = null;
										try { mpdl = new AMFDataList(mp.getData()); } catch(Exception unused) { mpdl = null; }
										if(mpdl != null && mpdl.size() > 1)
										{
											
											int mt = mpdl.get(1).getType();
											if(mt == AMFData.DATA_TYPE_OBJECT)
											{
												AMFDataObj mpObj = (AMFDataObj)mpdl.get(1);
												List<String> keys = (List<String>)(List)mpObj.getKeys();										
												for(String k: keys)
													mObj.put(k, mpObj.get(k));												
											}
											else if(mt == AMFData.DATA_TYPE_MIXEDARRAY)
											{
												AMFDataMixedArray mpObj = (AMFDataMixedArray)(Object)mpdl.get(1);
												List<String> keys = (List<String>)(List)mpObj.getKeys();
												for(String k: keys)
													mObj.put(k, mpObj.get(k));
											}
										}
									}
								}
								
								if(t == AMFData.DATA_TYPE_OBJECT)
								{
									AMFDataObj mpObj = (AMFDataObj)dl.get(1);
									List<String> keys = (List<String>)(List)mpObj.getKeys();										
									for(String k: keys)
										mObj.put(k, mpObj.get(k));
								}
								else if(t == AMFData.DATA_TYPE_MIXEDARRAY)
								{

									AMFDataMixedArray mpObj = (AMFDataMixedArray)(Object)dl.get(1);
									List<String> keys = (List<String>)(List)mpObj.getKeys();
									for(String k: keys)
										mObj.put(k, mpObj.get(k));
								}

								AMFDataList odl = new AMFDataList();
								odl.add(new AMFDataItem(JSON.equals("", 39 * 35)));
								odl.add(mObj);
								// The merged object is serialized under a fixed name and wrapped
								// in a new data packet with source 0.
								byte odlBuf[] = odl.serialize();
								
								AMFPacket metaPacket = new AMFPacket(IVHost.CONTENTTYPE_DATA, 0, odlBuf.length);
								metaPacket.addData(odlBuf, 0, odlBuf.length);

								// The stream's listeners get the metadata first, then the
								// transcoder runner; the packet is then stored for merges and for
								// new players.
								stream.notifyActionOnMetaData(metaPacket);
								newOnMetadata(metaPacket, timecode, isDataFrame);
								metadataPacket.set(metaPacket);
								if(this.logDataPackets)
									WMSLoggerFactory.getLogger(null).info(JSON.equals("", 6 + 32) + stream.getContextStr() + JSON.equals("", 89 + 17) + timecode + JSON.equals("", 20 - -56) + dataPacket.getSize());
								
								if(this.replaceMetadataBuffer)
								{
									dataPacket.setDataBuffer(odlBuf);
									sendPacket = true;
								}
							}
						}
					}
				}
			}
			catch(Exception de)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(JSON.equals("", 33 * 39)+de.toString());
			}
			
			try
			{
				if(sendPacket)
				{
					long tsDelta = lastDataTC == -1 ? 0 : timecode - lastDataTC;
					
					if(this.logDataPackets)
						WMSLoggerFactory.getLogger(null).info(Base64.endsWith(23 + 96, "") + stream.getContextStr() + JSON.equals("", 55 - 18) + tsDelta + ""+timecode+JSON.equals("", -16 - -34)+dataPacket.getSize());
					lastDataTC = timecode;
					packetSeq++;
					dataPacket.setTimecodes(tsDelta, timecode);
	
					if(this.packetSorterEnabled)
						this.packetSorter.addData(dataPacket, System.currentTimeMillis());
					else
					{
						dataPacket.setSeq(packetSeq);
						pendingPackets.add(dataPacket);
					}
	
					newPacket(dataPacket);
					// isData=true flushes at once, so metadata reaches players without waiting for
					// the threshold.
					flushIfDue(timecode, true);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 34 - 8)+stream.getContextStr()+JSON.equals("", 48 + 106)+e.toString());
			}
			
			dataPacket = null;
		}
	}
	
	/**
	 * In FLV audio, the high nibble of the first byte is the sound format, and 0xA is AAC.
	 */
	public boolean isAAC(int firstByte)
	{
		return (firstByte & 0xF0) == 0xA0;
	}

	public boolean isH264(int firstByte)
	{
		return (firstByte & 0x0F) == IVHost.CODEC_VIDEO_H264;
	}

	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.equals("", 15 * 11)+stream.getContextStr()+Base64.endsWith(78 + 83, "")); 
			audioPacket = null;
		}
	}
	
	/**
	 * Assembles an audio message under the same license gate as video. When it is complete, the
	 * method shifts its timecode, records codec info and configs, sets the delta and maxTimecode,
	 * and then queues, forwards and flush-checks the packet. Audio has no hold state, so every
	 * completed audio packet is sent.
	 */
	public void addAudioData(byte[] data, int offset, int length, int dataSize , long timecode)
	{
		boolean valid = false;
		synchronized(licenseLock)
		{
			if(this.licenseCheckPending)
			{
				valid = true;
				this.licenseCheckPending = false;
			}
		}
		
		if(valid)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int features = 0x00;
			
			if(this.stream.isTranscodeResult())
			{
                BigInteger cbi = (BigInteger)MediaStreamBase.sinfo.get("");
                byte buf[] = cbi.toByteArray();
                String seed = stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(buf)+JSON.equals("", 44 + 40);
                byte b[] = seed.getBytes();
                int tss = Integer.MAX_VALUE;
                
                for (int i=0; i<b.length; i++){
                	tss = tss + (tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24);
                	tss = tss ^ (int)b[i];
    			}

    			tss = tss & Integer.MAX_VALUE;
    			
    			if (tss == ((MediaStream)this.stream).getTss())
    				features |= 0x08;
			}
			
			this.licenseHolder = stream.getStreams().addLicense(stream, features);
			if (this.licenseHolder != null && !this.licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.endsWith(9 + 33, ""), appInstance.getContextStr() + "" + stream.getName()));
			}
		}
		
		if(this.licenseHolder != null && !this.licenseHolder.isValid()) return;
		
		ensureAudioPacket(dataSize);
		if (audioPacket.addData(data, offset, length) == 0)
		{
			try
			{
				timecode += audioDelayMs;
				
				int audioCodecId = IVHost.CODEC_AUDIO_UNKNOWN;
				boolean sendPacket = true;
				
				int frameType = 0;
				int secondByte = 0;
	
				// try to find the codec id of this packet
				if (dataSize >= 1)
				{
					frameType = audioPacket.getFirstByte();
					// The codec id comes from the high nibble of the first byte, unlike video,
					// which uses the low nibble.
					audioCodecId = (frameType >> 4) & 0x0F;
				}
				
				// check if this the AAC/H.264 codec configuration
				if (dataSize >= 2)
				{
					secondByte = audioPacket.getSecondByte();
				}
				
				if(audioCodecId != IVHost.CODEC_AUDIO_UNKNOWN)
				{
		        	synchronized(audioCodecConfigs)
		        	{
		        		this.audioCodecId = audioCodecId;
		        	}
				}
				
				if (dataSize >= 2 && audioCodecId != IVHost.CODEC_AUDIO_UNKNOWN)
				{
					int codecInfoId = 1;
					if (audioCodecId == IVHost.CODEC_AUDIO_AAC)
					{
						// For AAC and Vorbis, a second byte of 0 marks a config packet; it is
						// stored by timecode and codec info is sent.
						if (secondByte == 0)
						{
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(timecode), audioPacket);
								lastAudioCodecConfig.set(audioPacket);
								
						        audioCodecConfigCount = audioCodecConfigs.size();
							}
							notifyCodecInfoAudio(audioCodecId, audioPacket);
							notifyAudioCodecPending = false;
						}
					}
					else if (audioCodecId == IVHost.CODEC_AUDIO_VORBIS)
					{
						if (secondByte == 0)
						{
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(timecode), audioPacket);
								lastAudioCodecConfig.set(audioPacket);
								
						        audioCodecConfigCount = audioCodecConfigs.size();
							}
							notifyCodecInfoAudio(audioCodecId, audioPacket);
							notifyAudioCodecPending = false;
						}
					}
					else
					{
						// record that this codec has no config packet
						if (lastAudioCodecConfig.get() != null)
						{
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(timecode), null);
								lastAudioCodecConfig.set(null);
								
						        audioCodecConfigCount = audioCodecConfigs.size();
							}
						}
						
						if (notifyAudioCodecPending)
						{
							notifyCodecInfoAudio(audioCodecId, audioPacket);
							notifyAudioCodecPending = false;
						}
					}
				}
	
				long tsDelta = lastAudioTC == -1 ? 0 : timecode - lastAudioTC;
					
				if (sendPacket)
				{
					packetSeq++;
					lastAudioTC = timecode;
					if ( packetSeq - maxTimecodeSeq.get() > 10L || timecode > maxTimecode.get() )
					{ 
						maxTimecode.set(timecode);
						maxTimecodeSeq.set(packetSeq);
					}
								
					audioPacket.setTimecodes(tsDelta, timecode);
					
					if(this.timecodeDebug != null)
					{
						long cms = System.currentTimeMillis();
						if(this.timecodeDebug.audioCount < 30)
						{
							this.timecodeDebug.audioWallMs = cms;
							this.timecodeDebug.audioTc = timecode;
							this.timecodeDebug.audioCount++;
						}
						else
						{
							String hb = StringUtils.intToHexStr(audioPacket.getFirstByte() & 0x000000FF, 2);
							String ln = StringUtils.intToStr(dataSize, 5);
							
							long tdelta = (this.timecodeDebug.audioWallMs + (timecode - this.timecodeDebug.audioTc)) - cms;
							String tdeltaStr = tdelta+"";
							if(tdelta > 0)
								tdeltaStr = " "+tdelta;
								
							String inf = Base64.endsWith(47 * 21, "") + stream.getContextStr() + JSON.equals("", 35 * 29) + hb + Base64.endsWith(-54 - 42, "") + ln + JSON.equals("", -18 - -42)+timecode+""+tsDelta+Base64.endsWith(437 / 94, "") + cms + ""+tdeltaStr;
							if(this.debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(inf);
							else
								WMSLoggerFactory.getLogger(null).info(inf);
						}
					}

					if(this.packetSorterEnabled)
						this.packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					else
					{
						audioPacket.setSeq(packetSeq);
						pendingPackets.add(audioPacket);
					}
					
					newPacket(audioPacket);
		    		flushIfDue(timecode, false);
				}
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(31 * 31, "")+stream.getContextStr()+JSON.equals("", -47 - -23)+e.toString());
			}
			audioPacket = null;
		}
	}
	
	/**
	 * Size of the current published play list.
	 */
	public int getPacketCount()
	{
		return playPackets.get().size();
	}
	
	/**
	 * Absolute timecode of the newest published packet, or -1 when the list is empty.
	 */
	public long getLastPacketTC()
	{
		long lastTC = -1;
		List l = playPackets.get();
		int lSize = l.size();
		if (lSize > 0)
		{
			AMFPacket lastPacket = (AMFPacket) l.get(lSize - 1);
			lastTC = lastPacket.getAbsTimecode();
		}
		return lastTC;
	}

	/**
	 * Absolute timecode of the oldest published packet, or -1 when the list is empty.
	 */
	public long getFirstPacketTC()
	{
		long lastTC = -1;
		List l = playPackets.get();
		int lSize = l.size();
		if (lSize > 0)
		{
			AMFPacket lastPacket = (AMFPacket) l.get(0);
			lastTC = lastPacket.getAbsTimecode();
		}
		return lastTC;
	}

	public AMFPacket getLastPacket()
	{
		List l = playPackets.get();
		int lSize = l.size();
		if (lSize > 0)
		{
			AMFPacket lastPacket = (AMFPacket) l.get(lSize - 1);
			return lastPacket;
		}
		return null;
	}
	
	/**
	 * Returns the current published list and records the last flushed timecodes as sent, on the
	 * assumption that the caller takes everything flushed so far. Any call, including the one in
	 * isPublishStreamReady, moves the sent marks.
	 */
	public List<AMFPacket> getPlayPackets()
	{
    	this.lastSentAudioTC = this.lastFlushAudioTC;
    	this.lastSentVideoTC = this.lastFlushVideoTC;
    	this.lastSentDataTC = this.lastFlushDataTC;

    	return playPackets.get();
	}
	
	/**
	 * Builds the next play list from a copy of the current one plus the packets released since the
	 * last flush. It then trims the list, records the flush timecodes, publishes the result and,
	 * when threaded notify is on, wakes players. Last, it updates the drift offset. It runs only
	 * from flushIfDue, under flushLock.
	 */
	private final void flushList(long currentTimecode, boolean isData, long rtNow)
	{
		List newList = new ArrayList();
		newList.addAll(playPackets.get()); 
		
		int tcnt = 0;
		AMFPacket lastKeyFrame = null;
		
		if(this.packetSorterEnabled)
		{
			// The sorter releases the packets whose window has passed at rtNow. They are
			// renumbered from sortedSeq, and the last key frame among them is published.
			List<AMFPacket> packets = this.packetSorter.getPackets(rtNow, this.packetSorterWindow);
			
			for(AMFPacket p: packets)
			{
				this.sortedSeq++;
				p.setSeq(this.sortedSeq);
				
				if (FLVUtils.isVideoKeyFrame(p))
					lastKeyFrame = p;
				
				newList.add(p);
				tcnt++;
			}
			
			if(lastKeyFrame != null)
				this.lastKeyFrame.set(lastKeyFrame);
		}
		else
		{
			newList.addAll(pendingPackets);
			tcnt = pendingPackets.size();
			pendingPackets.clear();
			if (pendingKeyFrame != null)
			{
				this.lastKeyFrame.set(pendingKeyFrame);
				pendingKeyFrame = null;
			}
		}
		
		// Trimming happens before publishing, so readers never see the untrimmed list.
		trim(newList);
		
		int scnt = newList.size();
		
		this.lastFlushAudioTC = lastAudioTC;
		this.lastFlushVideoTC = lastVideoTC;
		this.lastFlushDataTC = lastDataTC;

		playPackets.set(newList);
		
	
		if(this.threadedNotifyEnabled)
		{
			this.dispatchNotify();
		}
		
		long vtsdelta = 0;
	     
	    // Drift example: base wall 10000 and base timecode 0; a flush at wall 12050 with
	    // currentTimecode 2000 gives an offset of 50.
	    if(baseRtTime == -1)
	    {
        	baseRtTime = rtNow;
        	baseTimecode = this.currentTimecode; // save the first currentTimecode value
	    }
	    else
	    {
        	vtsdelta = (rtNow - baseRtTime) - (this.currentTimecode - baseTimecode);
	    }
	    
	    timecodeOffset = vtsdelta;
	    
	    if(this.timecodeDebug != null)
	    {
	    	long lastSeqSent = 0;
	    	
			int plSize = newList.size();
			if (newList.size() > 0)
				lastSeqSent = ((AMFPacket) newList.get(plSize - 1)).getSeq();
			
			long elapsed = 0;
			if(this.timecodeDebug.lastFlushMs >= 0)
				elapsed = rtNow - this.timecodeDebug.lastFlushMs;
			this.timecodeDebug.lastFlushMs = rtNow;
	    	
	    	String info = JSON.equals("", 17 + 86) + stream.getContextStr() + JSON.equals("", 59 * 5) + threadedNotifyEnabled + JSON.equals("", 449 / 102) + tcnt + JSON.equals("", 45 * 21) + scnt + JSON.equals("", 40 - -7) + vtsdelta + JSON.equals("", 89 + 117) + rtNow+""+elapsed+JSON.equals("", 61 - 34) + lastSeqSent;
	    	if(debugEnabled)
	    		WMSLoggerFactory.getLogger(null).debug(info);
	    	else
	    		WMSLoggerFactory.getLogger(null).info(info);
	    }
	}
	
	/**
	 * Flushes at once when isData is true. Otherwise it raises the high-water timecode, starts the
	 * last-flush marks on the first call, and flushes when the timecode or the wall clock has
	 * advanced by flushThreshold. Example with a threshold of 50: last flush at timecode 1000 and
	 * wall W; timecode 1030 at wall W+60 flushes because of the wall clock. Forced flushes do not
	 * move the marks.
	 */
	private final void flushIfDue(long currentTimecode, boolean isData)
	{
		boolean doFlush = isData;
		
		long ms = System.currentTimeMillis();
		
		// Holding the lock across both the decision and flushList keeps concurrent audio, video
		// and data calls from building lists from the same old list and losing packets.
		synchronized(flushLock)
		{
			if(!doFlush)
			{
				this.currentTimecode = currentTimecode > this.currentTimecode ? currentTimecode : this.currentTimecode;
				// On the first call both marks equal the current values, so the first packet does
				// not trigger a threshold flush.
				this.lastFlushTimecode = this.lastFlushTimecode == -1 ? this.currentTimecode : this.lastFlushTimecode;
				
				currentTimeMs = ms;
				lastFlushTimeMs = lastFlushTimeMs == -1 ? currentTimeMs : lastFlushTimeMs;
				
				doFlush = this.currentTimecode >= lastFlushTimecode + flushThreshold || currentTimeMs >= lastFlushTimeMs + flushThreshold;
							
				if(debugEnabled)
				WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(62 - 26, "") + stream.getContextStr() + JSON.equals("", 51 * 35) + doFlush + ""+threadedNotifyEnabled+""+flushThreshold+Base64.endsWith(16 - 22, "") + this.currentTimecode + ""+(lastFlushTimecode + flushThreshold) + JSON.equals("", -1 - 24)+currentTimeMs+""+(lastFlushTimeMs + flushThreshold));
			
				if(doFlush)
				{
					lastFlushTimecode = this.currentTimecode;
					lastFlushTimeMs = currentTimeMs;
				}
			}
			
			if(doFlush)
				flushList(currentTimecode, isData, ms);
		}
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrame.get();
	}

	/**
	 * Trims the list in place, in three steps. First, it drops leading packets older than the
	 * newest packet's timecode minus maximumLiveLatency. Second, after three calls in a row whose
	 * front scan removed nothing, it also removes everything up to the newest older packet
	 * anywhere in the list and caps the count. Third, it prunes the config maps once they exceed
	 * 10 entries. Example: newest 20000 and latency 8000 give a cutoff of 12000, and the front
	 * scan stops at the first packet at or after 12000.
	 */
	public void trim(List<AMFPacket> cl)
	{
		
		int trimCnt = 0;
		int tcnt = 0;
		
		int cSize = cl.size();
		if (cSize == 0)
			return;
		
		AMFPacket packet;
		long trimTime = -1;
		
		packet = cl.get(cSize - 1);
		trimTime = packet.getAbsTimecode() - maximumLiveLatency;

		while (cSize > 0)
		{
			packet = cl.get(0);
			if (packet.getAbsTimecode() < trimTime)
			{
				cl.remove(0);
				trimCnt++;
				tcnt++;
				cSize--;
				continue;
			}
			break;
		}
		
		if(trimCnt == 0)
			trimStreak++;
		else
		{
			trimStreak = 0;
			trimmedOnce = true;
		}
		
		// Out-of-order packets can hide older timecodes behind a newer first packet; this pass
		// finds the last one below the cutoff and removes it and everything before it.
		if(trimStreak >= 3 && cSize > 0)
		{
			int oldIdx;
			
			for(oldIdx=cSize - 1;oldIdx >= 0;oldIdx--)	// seek back to the newest old time code
			{
				packet = cl.get(oldIdx);
				if (packet.getAbsTimecode() < trimTime)
					break;
			}
			
			// If no packet was below the cutoff, oldIdx ends at -1 and nothing is removed.
			for(int i=0;i<=oldIdx;i++)		// clear out old timecodes
			{
				cl.remove(0);
				cSize--;
				tcnt++;
			}
			
			if(this.maximumPacketsPerSecond > 0)
			{
				// The count cap drops the oldest packets beyond latency times rate, for example
				// 8000 * 200 / 1000 = 1600.
				int maxPacketCount = (maximumLiveLatency * this.maximumPacketsPerSecond) / 1000;
				if(cSize > maxPacketCount)
				{
					while(cSize > maxPacketCount)
					{
						cl.remove(0);
						cSize--;
						tcnt++;
					}
				}
			}
			
			trimStreak = 0;
		}
		
		// Clear out codec configs older than the first packet, keeping two
		if (this.audioCodecConfigCount > 10)
		{
			try
			{
				if (cSize > 0)
				{
					long absTC = cl.get(0).getAbsTimecode();

					int minSize = 0;
					synchronized(audioCodecConfigs)
					{
						for (Long cTC : audioCodecConfigs.keySet())
						{
							if (cTC.longValue() < absTC)
								minSize++;
							else
								break;
						}
						
						minSize -= 2;
						for (int i = 0; i < minSize; i++)
						{
							Long key = audioCodecConfigs.firstKey();
							audioCodecConfigs.remove(key);
							if (audioCodecConfigs.size() <= 0)
								break;
						}
						audioCodecConfigCount = audioCodecConfigs.size();
					}
				}
			}catch(Exception cc)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(35 * 27, "") + cc.toString());
			}
		}
		if (this.videoCodecConfigCount > 10)
		{
			try {
				if (cl.size() > 0)
				{
					long keyTC = cl.get(0).getAbsTimecode();
					int minSize = 0;
					synchronized(videoCodecConfigs)
					{
						for (Long cTC : videoCodecConfigs.keySet())
						{
							if (cTC < keyTC)
								minSize++;
							else
								break;
						}
						minSize = minSize - 2;
						for (int i = 0; i < minSize; i++)
						{
							Long key = videoCodecConfigs.firstKey();
							videoCodecConfigs.remove(key);
							if (videoCodecConfigs.size() <= 0)
								break;
						}
						this.videoCodecConfigCount = videoCodecConfigs.size();
					}
				}
			}catch(Exception cc)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.equals("", 43 * 63) + cc.toString());
			}
		}
	}

    public void trim()
    {
    }
    
	public int getMaximumLiveLatency()
	{
		return this.maximumLiveLatency;
	}

	/**
	 * Takes effect at the next trim, for both the timecode cutoff and the count cap.
	 */
	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
		this.maximumLiveLatency = maximumLiveLatency;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}
	

	/**
	 * Shuts down only the transcoder runner, using the same queue-while-unnamed gate; packetizers,
	 * DVR and buffered packets are left as they are.
	 */
	public void shutdown()
	{
         boolean doIt = true;
		
		if(this.delaying)
		{
			if(this.stream.getName().length() <= 0 && delayedCalls.size() <= 100)
			{
				this.addDelayedCall(new PacketizerDelayHolder(PacketizerDelayHolder.SHUTDOWN));
				doIt = false;
			}
			else
			{
				if(delayedCalls.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(41 - 7, "")+stream.getContextStr()+JSON.equals("", 389 / 125));


				if(this.delayedCalls.size() > 0)
				{
					initPacketizers();
					flushDelayedCalls();
				}
				this.delaying = false;
			}
		}
		
		if(doIt)
		{
			if(this.transcoderRunner != null)
				this.transcoderRunner.shutdown();
		}
	}
	
	/**
	 * Closes the transcoder runner (queued while the stream is unnamed), forces a last flush, then
	 * clears the play list, codec configs and every timing and sequence counter. Unlike
	 * resetTimecodes, it does not forward a reset to the runners.
	 */
	public void close()
	{
		boolean doIt = true;
		
		if(this.delaying)
		{
			if(this.stream.getName().length() <= 0 && delayedCalls.size() <= 100)
			{
				this.addDelayedCall(new PacketizerDelayHolder(PacketizerDelayHolder.CLOSE));
				doIt = false;
			}
			else
			{
				if(delayedCalls.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(115 + 59, "")+stream.getContextStr()+JSON.equals("", -6 - -2));


				if(this.delayedCalls.size() > 0)
				{
					initPacketizers();
					flushDelayedCalls();
				}
				this.delaying = false;
			}
		}
		
		if(doIt)
		{
			if(this.transcoderRunner != null)
				this.transcoderRunner.close();
		}
		
		// The forced flush publishes what is pending just before the play list is replaced with an
		// empty one.
		flushIfDue(0, true);
		
		playPackets.set(new ArrayList());
		spareList.set(new ArrayList());
		lastKeyFrame.set(null);
		metadataPacket.set(null);
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		this.lastVideoCodecConfig.set(null);
		
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		this.lastAudioCodecConfig.set(null);
		
		pendingKeyFrame = null;
		pendingPackets.clear();
		packetSeq = 0;
		sortedSeq = 0;
		lastAudioTC = -1;
		lastVideoTC = -1;
		lastDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		
		this.videoHold = false;
		this.videoRelease = false;
		 
		this.baseRtTime = -1;
		this.baseTimecode = -1;
		
		lastFlushTime = -1;
		lastDebugTimeMs = -1;
		currentTimecode = -1;
		lastFlushTimecode = -1;
		timecodeOffset = 0;
		
		maxTimecode.set(-1L);
		maxTimecodeSeq.set(-1L);
		trimStreak = 0;
		trimmedOnce = false;
		
		if(this.timecodeDebug != null)
			this.timecodeDebug = this.new PacketTimecodeDebug();
	}

	public long getMaxTimecode()
	{
		return maxTimecode.get();
	}
	
	public long getTimecodeOffset()
	{
		return this.timecodeOffset;
	}
	
	/**
	 * Stores the largest last received timecode of any type, or 0 if none, as a global log value,
	 * but only when that value is not already set.
	 */
	public void updateLoggingValues()
	{
		long lastTC = Math.max(this.lastAudioTC, Math.max(this.lastVideoTC, this.lastDataTC));
		if (lastTC < 0)
			lastTC = 0;
		if(!WMSLoggerFactory.isGlobalLogValueSet(Base64.endsWith(1169 / 225, "")))
			WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 58 - -22), new Long(lastTC));
	}

	public long getLastReceivedAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return lastVideoTC;
	}
	
	public long getLastReceivedDataTC()
	{
		return lastDataTC;
	}
	

	public long getLastSentAudioTC()
	{
		return this.lastSentAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return this.lastSentVideoTC;
	}
	
	public long getLastSentDataTC()
	{
		return this.lastSentDataTC;
	}
	

	public long getLastFlushAudioTC()
	{
		return this.lastFlushAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return this.lastFlushVideoTC;
	}
	
	public long getLastFlushDataTC()
	{
		return this.lastFlushDataTC;
	}
	
	public long getLastFlushTimecode()
	{
		return this.lastFlushTimecode;
	}
	
	public long getLastFlushRTTimecode()
	{
		return this.lastFlushTimeMs;
	}
	
	public long getLastFlushTime()
	{
		return this.lastFlushTime;
	}
	
	/**
	 * Returns the audio config in force at a timecode: an exact key match, otherwise the latest
	 * entry before it, otherwise the earliest entry. The result may be null where a null entry was
	 * recorded. Example with keys 1000 and 5000: 5000 gives 5000, 3000 gives 1000, and 500 gives
	 * 1000.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket packet = null;
    	
		Long keyTC = new Long(timecode);
		
		synchronized(audioCodecConfigs)
		{
			if (audioCodecConfigs.size() > 0)
			{
				SortedMap<Long, AMFPacket> greaterEq = audioCodecConfigs.tailMap(keyTC);
				Long tailTC;
				
				if (greaterEq.size() > 0 && (tailTC = greaterEq.firstKey()).longValue() == timecode)
				{
					packet = greaterEq.get(tailTC);
				}
				else
				{
					SortedMap<Long, AMFPacket> lessThan = audioCodecConfigs.headMap(keyTC);
					if (lessThan.size() > 0)
						packet = lessThan.get(lessThan.lastKey());
					else
						packet = audioCodecConfigs.get(audioCodecConfigs.firstKey());
				}
			}
		}
		return packet;
	}

	/**
	 * Stores a config from outside and makes it the current one; an existing entry at the same
	 * timecode is replaced.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized(audioCodecConfigs)
        {
			audioCodecConfigs.put(new Long(timecode), packet);
			lastAudioCodecConfig.set(packet);
	        audioCodecConfigCount = audioCodecConfigs.size();
        }
	}
	
	/**
	 * Reads the NAL length-prefix size from the H.264 config in force at the timecode; returns 4
	 * when no config is stored or it does not decode.
	 */
	public int getNALUnitSizeLength(long timecode)
	{
		int lenSize = 4;
		AMFPacket vidConfig = getVideoCodecConfigPacket(timecode);
		
		if (vidConfig != null)
		{
			byte vidConfigBuf[] = vidConfig.getData();
			int vidConfigLen = vidConfig.getSize();
			if (vidConfigBuf != null && vidConfigLen > 5)
			{
				H264CodecConfigInfo info = H264Utils.decodeAVCC(vidConfigBuf, 5);
				if (info != null)
					lenSize = info.nalUnitLen;
			}
		}
		return lenSize;
	}
	
	/**
	 * Same lookup rule as getAudioCodecConfigPacket, over the video configs.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket packet = null;
		Long keyTC = new Long(timecode);
		
		synchronized(videoCodecConfigs)
		{
			if (videoCodecConfigs.size() > 0)
			{
				SortedMap<Long, AMFPacket> greaterEq = videoCodecConfigs.tailMap(keyTC);
				Long tailTC;
				
				if (greaterEq.size() > 0 && (tailTC = greaterEq.firstKey()).longValue() == timecode)
				{
					packet = greaterEq.get(tailTC);
				}
				else
				{
					SortedMap<Long, AMFPacket> lessThan = videoCodecConfigs.headMap(keyTC);
					if (lessThan.size() > 0)
						packet = lessThan.get(lessThan.lastKey());
					else
						packet = videoCodecConfigs.get(videoCodecConfigs.firstKey());
				}
			}		
		}
		return packet;	
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized(videoCodecConfigs)
        {
			videoCodecConfigs.put(new Long(timecode), packet);
			this.lastVideoCodecConfig.set(packet);
	        videoCodecConfigCount = videoCodecConfigs.size();
        }
	}

	/**
	 * Appends the stored metadata, if any, to the packets a new player receives at stream start.
	 */
	public void onStreamStart(List packets, long timecode)
	{
		AMFPacket metaData = metadataPacket.get();
		if(metaData != null)
			packets.add(metaData);
	}

	/**
	 * Forces a flush only when pendingPackets holds something; with the sorter on, that list stays
	 * empty, so this does nothing.
	 */
	public void flush()
	{
		if(this.pendingPackets.size() > 0)
		{
			flushIfDue(0, true);
		}
	}
	
	/**
	 * Looks up the named packetizer for this stream's name in the stream set.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), packetizerName, false);
	}
	
	/**
	 * Read under the same monitor that addVideoData uses when it sets the id.
	 */
	public int getVideoCodecId()
	{
		synchronized(videoCodecConfigs)
		{
			return this.videoCodecId;
		}
	}
	
	public int getAudioCodecId()
	{
		synchronized(audioCodecConfigs)
		{
			return this.audioCodecId;
		}
	}
	
	public void setVideoCodecId(int videoCodecId)
	{
        synchronized(audioCodecConfigs)
        {
            this.videoCodecId = videoCodecId;
        }
	}
	
    public void setAudioCodecId(int audioCodecId)
    {
    	synchronized(audioCodecConfigs)
        {
        	this.audioCodecId = audioCodecId;
        }
    }

	/**
	 * Scans the play list from newest to oldest for the latest audio and video packets with at
	 * least 2 bytes that are not codec configs. For each required type, the stream is ready only
	 * if the codec is known, at least one config is stored when the codec is AAC or H.264, and a
	 * frame of that type was found.
	 */
	public boolean isPublishStreamReady(boolean requireAudioFrame, boolean liveVideoFrame)
	{
		boolean result = true;
		
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		
		// Using getPlayPackets here also moves the sent timecode marks to the last flush.
		List playPackets = getPlayPackets();
		if (playPackets != null && playPackets.size() > 0)
		{
			AMFPacket packet = null;
			
			for (int i = playPackets.size() - 1; i >= 0; i--)
			{
				packet = (AMFPacket) playPackets.get(i);
				int packetType = packet.getType();
				if (packetType == IVHost.CONTENTTYPE_VIDEO)
				{
					if (videoPacket == null && packet.getSize() >= 2)
					{
						if (!FLVUtils.isVideoCodecConfig(packet))
							videoPacket = packet;
					}
				}
				else if (packetType == IVHost.CONTENTTYPE_AUDIO)
				{
					if (audioPacket == null && packet.getSize() >= 2)
					{
						if (!FLVUtils.isAudioCodecConfig(packet))
							audioPacket = packet;
					}
				}
				if (videoPacket != null && audioPacket != null)
					break;
			}
		}
		
		// check that live audio frame is available
		if(requireAudioFrame)
		{
			int audioCodecId = this.getAudioCodecId();
			if (audioCodecId != IVHost.CODEC_AUDIO_UNKNOWN)
			{
				if(audioCodecId == IVHost.CODEC_AUDIO_AAC)	// needs config info
				{
					synchronized(audioCodecConfigs)
					{
						int count = audioCodecConfigs.size();
						if(count <= 0)
							result = false;
					}
				}
			}
			else
				result = false;
			
			if(audioPacket == null)
				result = false;
		}
		
		if(liveVideoFrame)
		{
			int videoCodecId = this.getVideoCodecId();
			if (videoCodecId != IVHost.CODEC_VIDEO_UNKNOWN)
			{
				if(videoCodecId == IVHost.CODEC_VIDEO_H264) // needs the codec config
				{
					synchronized(videoCodecConfigs)
					{
						int count = videoCodecConfigs.size();
						if(count <= 0)
							result = false;
					}
				}
			}
			else
				result = false;
			
			if(videoPacket == null)
				result = false;
		}
		
        return result;
	}
	public int getMaximumPacketsPerSecond() {
		return maximumPacketsPerSecond;
	}
	
	/**
	 * Read by trim only in its deeper pass; a value of zero or less turns the count cap off.
	 */
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond) {
		this.maximumPacketsPerSecond = maximumPacketsPerSecond;
	}

}
