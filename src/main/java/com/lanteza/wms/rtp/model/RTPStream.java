/*
 * Manages one RTP/RTSP stream on the server: its tracks, the server media stream it feeds or
 * reads, its UDP transport, and settings layered from the application and stream-type
 * configuration. A caller builds it with a context and id, then sets the session and names. It
 * then calls createStream to make a clientless media stream, describe to build the SDP answer and
 * the track list, and play or record to start delivery. shutdown releases everything at the end.
 * Most mutable state is guarded by streamLock, which createStream also hands to the RTP player, so
 * player work and these methods serialize on one monitor. idle is polled to enforce the RTSP
 * session timeout and to drive the player for play streams.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class RTPStream {
    /**
     * Where an extra SDP line is placed: at session level, in the audio media section, or in the
     * video media section. describe filters rtspExtraLines by these values, and the single MPEG-TS
     * section also takes the video-placed lines.
     */
    public final static int SDPLOCATION_STREAM = 0;
    public final static int SDPLOCATION_AUDIO = 1;
    public final static int SDPLOCATION_VIDEO = 2;

    /**
     * The mode is fixed by the first play or record call, because startPlayback only replaces
     * MODE_UNKNOWN. After that only setMode can change it.
     */
    public final static int MODE_UNKNOWN = 0;
    public final static int MODE_PLAY = 1;
    public final static int MODE_PUBLISH = 2;

    /**
     * Ways to time audio against video. avSyncNameToId maps names to these, and isAVSyncNonSR is
     * true for the system clock and RTP timecode methods.
     */
    public final static int AVSYNCMETHODS_UNKNOWN = 0;
    public final static int AVSYNCMETHODS_SENDERREPORT = 1;
    public final static int AVSYNCMETHODS_SYSTEMCLOCK = 2;
    public final static int AVSYNCMETHODS_RTPTIMECODE = 3;

    // fields from SDP file
    public final static String STREAMINFO_SESSIONPROTOCOLVERSION = "";
    public final static String STREAMINFO_SESSIONPORIGIN = "";
    public final static String STREAMINFO_SESSIONNAME = "";
    public final static String STREAMINFO_SESSIONINFORMATION = "";
    public final static String STREAMINFO_SESSIONURI = "uri";
    public final static String STREAMINFO_SESSIONEMAILADDRESS = "";
    public final static String STREAMINFO_SESSIONPHONENUMBER = "";
    public final static String STREAMINFO_SESSIONCONNECTIONDATA = "";
    public final static String STREAMINFO_SESSIONBANDWIDTH = "";
    public final static String STREAMINFO_SESSIONTIMING = "";
    public final static String STREAMINFO_SESSIONREPEATTIMES = "";
    public final static String STREAMINFO_SESSIONTIMEZONES = "";
    public final static String STREAMINFO_SESSIONATTRIBUTES = "";

    /**
     * Tracks keyed by track id, filled by describe, switchSetupToMPEGTS or addTrack. They drive
     * describe, play, pause, RTP-Info and shutdown. internalTracks are used only by
     * getMetadataPacket, which prefers them when any exist.
     */
    private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
    private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
    /**
     * Maps a track type to a track id; only addTrackId and getTrackId touch it.
     */
    private Map<String, String> trackIds = new HashMap<String, String>();
    private RTPSession session = null;
    private RTPContext rtpContext = null;
    private IMediaStream stream = null;
    private String streamId = null;
    /**
     * Monitor for most mutable state. createStream gives it to the RTP player, so the player and
     * this object serialize on the same lock.
     */
    private Object streamLock = new Object();
    private boolean resyncAudioVideoOnSR = false;

    private Map<String, String> streamInfo = new HashMap<String, String>();
    private Map<String, String> streamAttributes = new HashMap<String, String>();
    /**
     * Ids of tracks whose first packet has already triggered a metadata injection.
     * checkSendMetadata adds to it and resetSentMetadataFlag empties it.
     */
    private Set<String> sentMetadataTrackIds = new HashSet<String>();

    // client and session info
    private String streamType = null;
    private String host = null;
    private String outHost = null;
    private String appName = Base64.endsWith(-23 + 73, "");
    private String appInstanceName = Base64.endsWith(27 - 61, "");
    private String streamName = JSON.equals("", 21 * 21);
    private String streamNameLogging = Base64.endsWith(73 + 60, "");
    private String streamExt = Base64.endsWith(9 * 9, "");
    private String streamQueryStr = "";

    private String rtspBindIpAddress = null;
    private String rtspConnectionIpAddress = Base64.endsWith(165 / 38, "");
    private String rtspConnectionAddressType = Base64.endsWith(84 - 64, "");

    private String rtspOriginIpAddress = JSON.equals("", 861 / 178);
    private String rtspOriginAddressType = Base64.endsWith(680 / 156, "");
    private boolean rtspAlwaysUseSDPPorts = false;

    private long streamSessionId = -1;
    private long streamSessionVersion = -1;
    private String streamSessionIp = null;

    /**
     * SSRC checking defaults to on and address checking to off. In this class they are only stored
     * and exposed through their getters and setters.
     */
    private boolean checkSSRC = true;
    private boolean checkIpAddr = false;
    private IUDPTransport udpTransport = null;

    /**
     * Initial sync method. createStream replaces it with the application's method, and
     * startPlayback switches to the system clock when at most one track exists.
     */
    private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
    /**
     * Milliseconds; createStream replaces it with the application instance's value.
     */
    private int maxRTCPWaitTime = 10000;

    private int mpegtsVideoPID = -1;
    private int mpegtsAudioPID = -1;
    private int mpegtsAudioBitrate = -1;
    private int mpegtsVideoBitrate = -1;
    private String mpegtsAudioLanguage = null;
    private int mpegtsProgramID = -1;

    private boolean rtsp = false;
    private boolean rtspPull = false;

    private int mode = MODE_UNKNOWN;
    private String transportMode = null;

    /**
     * Captured at construction. getNormalizedNTPTimecode offsets stream timecodes from it, and
     * firstTimecode stays -1 until the first timecode arrives.
     */
    private long startTimeMillis = System.currentTimeMillis();
    private long firstTimecode = -1;

    /**
     * repeaterLock serves only as the monitor for lockRepeaterStreams and unlockRepeaterStreams.
     * repeaterLocked makes the acquire happen once per stream.
     */
    private List<String> repeaterLock = new ArrayList<String>();
    private List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
    private boolean repeaterLocked = false;

    /**
     * Set once initProperties has loaded settings. streamReadyTimeout is in milliseconds; a value
     * of 0 or less turns off the forced-ready path in isPublishStreamReady.
     */
    private boolean propertiesInitialized = false;
    private int streamReadyTimeout = 10000;
    private String metadataProviderClass = null;
    private boolean forceMPEGTSOut = false;
    private boolean mpegtsOut = false;
    private boolean forceRTSPInterleaved = false;

    /**
     * Whether isPublishStreamReady needs an audio frame or a video frame to be present.
     * lockRepeaterStreams can override both from media caster settings.
     */
    private boolean waitForAudio = true;
    private boolean waitForVideo = true;

    private String rtspSessionName = null;
    private String rtspSessionDescription = null;
    /**
     * Extra SDP lines added through putRTSPSessionExtraLine. describe writes each one into the
     * section its sdpLocation names.
     */
    private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();

    private boolean sendSDESEvents = true;

    private int interleavePortCounter = 0; // next port number to allocate to a RTP stream TCP interleaved channel

    /**
     * Selects the media source. When true, it is a stream published under streamName; otherwise it
     * is mediaReader over a stored file. It starts false and changes through setLive or the
     * stream-type setting in initProperties.
     */
    private boolean live = false;
    /**
     * The VOD reader, created in createStream when RTSP VOD is enabled and the stream is not live.
     * shutdown closes it and sets it back to null.
     */
    private IMediaReader mediaReader = null;
    private boolean enableRTSPVOD = true;
    /**
     * Milliseconds without a touch after which idle closes the session. A value of 0 or less turns
     * the check off.
     */
    private int rtspSessionTimeout = 90000;
    private boolean rtpIgnoreProfileLevelId = false;
    private boolean rtpIgnoreSPropParameterSets = false;
    private int rtspMaximumPendingWriteBytes = 0;

    /**
     * touchCount rises on each touch. lastTouchCount and lastTouchTime hold the count seen at the
     * last timeout check and when it was seen; both are -1 before the first check.
     */
    private long touchCount = 0;
    private Object touchLock = new Object();
    private long lastTouchCount = -1;
    private long lastTouchTime = -1;

    /**
     * paused starts true and is cleared by play and record. streamStarted marks that the media
     * stream was opened once, so later play calls renotify or seek instead of opening it again.
     */
    private boolean paused = true;
    private boolean resetPlayStream = false;
    private boolean streamStarted = false;

    /**
     * Millisecond timecodes for VOD. The start is where the reader was actually positioned, last
     * starts equal to it, and playLen is the requested stop time or 0 to play to the end.
     */
    private long vodStartTimeTC = 0L; // seek position before PLAY
    private long vodLastTimeTC = 0L;
    private long vodPlayLen = 0L;

    /**
     * Non-null when output goes to a configured destination instead of a client. It forces the SDP
     * mode and the multicast addresses in describe, and it stops idle and startPlayback from
     * driving a client playback.
     */
    private RTPDestination rtpDestination = null;
    private String sdpLang = Base64.endsWith(43 * 5, "");

    private int udpManagedDeliveryDelay = 0;
    private int udpManagedDeliveryCount = 0;
    private boolean blockUDPOut = false;
    /**
     * Stream-level overrides that initProperties applies after the application settings, so they
     * win over them.
     */
    private RTPStreamContext rtpStreamContext = null;

    /**
     * Stores only the context and id. getAppInstance needs a session and both application names,
     * so createStream and describe cannot succeed until those are set.
     */
    public RTPStream(RTPContext rtpContext, String streamId) {
        this.rtpContext = rtpContext;
        this.streamId = streamId;
    }

    public RTPContext getRTPContext() {
        return rtpContext;
    }

    public Object getStreamLock() {
        return streamLock;
    }

    /**
     * Sets the track's back-reference before storing it; a track with an existing id replaces the
     * old one.
     */
    public void addTrack(RTPTrack track) {
        synchronized (streamLock) {
            track.setStream(this);
            tracks.put(track.getTrackId(), track);
        }
    }

    /**
     * Returns the removed track or null. The track's back-reference to this stream is left as it
     * was.
     */
    public RTPTrack removeTrack(String trackId) {
        RTPTrack track = null;
        synchronized (streamLock) {
            track = tracks.remove(trackId);
        }
        return track;
    }

    /**
     * Internal tracks are kept apart from the public map. describe, play, pause and shutdown
     * ignore them, and only getMetadataPacket reads them.
     */
    public void addTrackInternal(RTPTrack track) {
        synchronized (streamLock) {
            track.setStream(this);
            internalTracks.put(track.getTrackId(), track);
        }
    }

    public RTPTrack removeTrackInternal(String trackId) {
        RTPTrack track = null;
        synchronized (streamLock) {
            track = internalTracks.remove(trackId);
        }
        return track;
    }

    /**
     * Only the public track map is emptied; internal tracks and track ids stay.
     */
    public void clearTracks() {
        synchronized (streamLock) {
            tracks.clear();
        }
    }

    /**
     * Byte counts are dropped when no media stream exists yet or after shutdown.
     */
    public void incrementMediaInBytes(long mediaInBytes) {
        synchronized (streamLock) {
            if (stream != null)
                stream.incrementMediaInBytes(mediaInBytes);
        }
    }

    /**
     * A track matches when the given id ends with the track's id or equals it ignoring case, so a
     * full setup URL ending in the id finds the track. Iteration follows hash order. When several
     * ids match, for example tracks "1" and "11" for a request ending in "11", which one is
     * returned is not fixed.
     */
    public RTPTrack sloppyGetTrack(String trackId) {
        RTPTrack ret = null;
        synchronized (streamLock) {
            Iterator<RTPTrack> trks = tracks.values().iterator();
            while (trks.hasNext()) {
                RTPTrack track = trks.next();
                if (trackId.endsWith(track.getTrackId()))
                    ret = track;
                else if (trackId.equalsIgnoreCase(track.getTrackId()))
                    ret = track;
                if (ret != null)
                    break;
            }
        }
        return ret;
    }

    /**
     * Exact key lookup, unlike sloppyGetTrack.
     */
    public RTPTrack getTrack(String trackId) {
        RTPTrack track = null;
        synchronized (streamLock) {
            track = tracks.get(trackId);
        }
        return track;
    }

    public void addTrackId(String trackType, String trackId) {
        synchronized (streamLock) {
            trackIds.put(trackType, trackId);
        }
    }

    public String getTrackId(String trackType) {
        String ret = null;
        synchronized (streamLock) {
            ret = trackIds.get(trackType);
        }
        return ret;
    }

    /**
     * Returns a copy made under the lock, so callers can iterate while tracks change.
     */
    public List<String> getTrackNames() {
        List<String> trackNames = new ArrayList<String>();
        synchronized (streamLock) {
            trackNames.addAll(tracks.keySet());
        }
        return trackNames;
    }

    public RTPSession getSession() {
        return session;
    }

    /**
     * Written without streamLock, while getVHost reads it under the lock. A session must be set
     * before getAppInstance can resolve anything.
     */
    public void setSession(RTPSession session) {
        this.session = session;
    }

    public String getStreamId() {
        return streamId;
    }

    public IMediaStream getStream() {
        IMediaStream ret = null;
        synchronized (streamLock) {
            ret = stream;
        }
        return ret;
    }

    /**
     * Returns the first audio track in hash order, or null. With more than one audio track, which
     * one is returned is not fixed.
     */
    public RTPTrack getAudioTrack() {
        RTPTrack audioTrack = null;
        synchronized (streamLock) {
            Iterator<RTPTrack> trackIter = tracks.values().iterator();

            while (trackIter.hasNext()) {
                RTPTrack track = trackIter.next();
                if (track.isAudio()) {
                    audioTrack = track;
                    break;
                }
            }
        }

        return audioTrack;
    }

    public RTPTrack getVideoTrack() {
        RTPTrack videoTrack = null;
        synchronized (streamLock) {
            Iterator<RTPTrack> trackIter = tracks.values().iterator();

            while (trackIter.hasNext()) {
                RTPTrack track = trackIter.next();
                if (track.isVideo()) {
                    videoTrack = track;
                    break;
                }
            }
        }
        return videoTrack;
    }

    /**
     * Returns the first track that reports itself as a stream track. getRTPInfo produces no
     * RTP-Info when such a track exists.
     */
    public RTPTrack getStreamTrack() {
        RTPTrack streamTrack = null;
        synchronized (streamLock) {
            Iterator<RTPTrack> trackIter = tracks.values().iterator();

            while (trackIter.hasNext()) {
                RTPTrack track = trackIter.next();
                if (track.isStreamTrack()) {
                    streamTrack = track;
                    break;
                }
            }
        }

        return streamTrack;
    }

    /**
     * A later put with the same key replaces the value. Null values are stored but skipped when
     * metadata is built.
     */
    public void addStreamInfo(String key, String val) {
        synchronized (streamLock) {
            streamInfo.put(key, val);
        }
    }

    public String getStreamInfo(String key) {
        String ret = null;
        synchronized (streamLock) {
            ret = streamInfo.get(key);
        }
        return ret;
    }

    public void addStreamAttribute(String key, String val) {
        synchronized (streamLock) {
            streamAttributes.put(key, val);
        }
    }

    /**
     * Reads the session under the lock but asks it for the virtual host outside the lock. Returns
     * null until setSession has been called.
     */
    public IVHost getVHost() {
        IVHost ret = null;
        RTPSession tmpSession = null;
        synchronized (streamLock) {
            tmpSession = session;
        }

        if (tmpSession != null)
            ret = tmpSession.getVHost();

        return ret;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Reads the field without streamLock, so the answer can change right after it returns.
     */
    public boolean streamExists() {
        return stream != null;
    }

    // external way of waiting for a stream to be ready for PLAYs
    public boolean isPublishStreamReady() {
        // Decides in this order. No media caster type means ready, and a missing application
        // instance means not ready. A non-live stream is ready at once. A live stream needs the
        // published stream by name: it is ready once its elapsed time passes streamReadyTimeout,
        // otherwise only when the stream reports ready and the frames demanded by waitForAudio and
        // waitForVideo exist.
        boolean ret = false;

        String mediaCasterType = getMediaCasterType();
        if (mediaCasterType == null)
            ret = true;
        else {
            IApplicationInstance appInstance = getAppInstance();
            if (appInstance == null) {
                ret = false;
            } else {
                boolean isPlayable = isLive();
                if (!isPlayable)
                    ret = true;
                else {
                    IMediaStream mediaStream = null;
                    IMediaReader mr = null;
                    if (isPlayable) {
                        mediaStream = appInstance.getStreams().getStream(getStreamName());
                        if (mediaStream == null)
                            return ret;
                    } else {
                        mr = mediaReader;
                        if (mr == null)
                            return ret;
                    }

                    // Example: with the default 10000 ms and a stream that has run 12000 ms, the
                    // result is true even with no frames yet, so a waiting PLAY is not blocked
                    // forever.
                    if (streamReadyTimeout > 0 && mediaStream.getElapsedTime().getTime() > streamReadyTimeout) {
                        ret = true;
                    } else {
                        boolean streamIsReady = mediaStream.isPublishStreamReady(waitForAudio, waitForVideo);
                        if (streamIsReady) {
                            AMFPacket[] packets = null;
                            // Only slots 0 and 1 are read here: the newest audio frame and the
                            // newest video frame, which skip AAC and H.264 codec config packets.
                            packets = getLastPacketsByType(mediaStream);

                            AMFPacket audioPacket = packets[0];
                            AMFPacket videoPacket = packets[1];

                            // A kind that is not waited for always counts as good. A kind that is
                            // waited for needs a frame of that kind.
                            boolean audioIsGood = !waitForAudio || (waitForAudio && audioPacket != null);
                            boolean videoIsGood = !waitForVideo || (waitForVideo && videoPacket != null);

                            // we want REALLY to wait for a non Config packet
                            ret = (audioIsGood && videoIsGood);
                        } else
                            ret = false;
                    }
                }
            }
        }
        return ret;
    }

    // prevent stream contention. lock the stream for our exclusive use
    public void lockRepeaterStreams(List<String> streamNames) {
        // The monitor and flag let the acquire run once per stream. A second call returns at once,
        // even if the first call acquired nothing.
        synchronized (repeaterLock) {
            if (repeaterLocked)
                return;

            repeaterLocked = true;

            String mediaCasterType = getMediaCasterType();
            if (mediaCasterType != null) {
                IApplicationInstance appInstance = getAppInstance();
                IVHost vhost = appInstance.getVHost();
                MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
                MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
                // Reads a boolean property of the caster definition, defaulting to false. When it
                // is set, each source name is mapped through MediaStreamMediaCasterUtils, and the
                // mapped name also becomes this stream's name.
                boolean isUniqueInstance = mediaCasterItem != null && mediaCasterItem.getProperties().getPropertyBoolean(
                        Base64.endsWith(-49 - 39, ""), false);

                if (mediaCasterItem == null) {
                    WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(
                            Base64.endsWith(29 * 9, "") + mediaCasterType);
                } else {
                    // Each wait flag is read from the caster definition first and then from the
                    // application's media caster properties, with the current value as the
                    // fallback each time. The application value therefore wins when it is present.
                    waitForAudio = mediaCasterItem.getProperties().getPropertyBoolean(
                            Base64.endsWith(-11 - -51, ""), waitForAudio);
                    waitForAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(
                            JSON.equals("", 59 * 23), waitForAudio);
                    waitForVideo = mediaCasterItem.getProperties().getPropertyBoolean(
                            JSON.equals("", 1094 / 222), waitForVideo);
                    waitForVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(
                            JSON.equals("", -60 - -33), waitForVideo);

                    // All names are acquired under the caster map's write lock, so no other
                    // session can acquire the same source in between. Null results are not kept,
                    // so unlock releases only what was really acquired.
                    WMSReadWriteLock lock = mediaCasterStreams.getLock();
                    lock.writeLock().lock();
                    try {
                        for (String srcStreamName : streamNames) {
                            if (isUniqueInstance) {
                                srcStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null,
                                        srcStreamName);
                                setStreamName(srcStreamName);
                            }

                            MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.acquire(srcStreamName,
                                    mediaCasterItem);
                            if (mediaCasterStreamItem != null) {
                                repeaterStreamItems.add(mediaCasterStreamItem);
                            }
                        }
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(
                                Base64.endsWith(51 - 47, "") + e.toString());
                    } finally {
                        lock.writeLock().unlock();
                    }

                    // Logs every requested name after the lock is released, whether or not its
                    // acquire succeeded.
                    for (String streamName : streamNames) {
                        WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(
                                JSON.equals("", 53 * 31) + streamName);
                    }
                }
            }
        }
    }

    // unlock the streams so they can be used by other writers
    public void unlockRepeaterStreams() {
        // Does nothing if locking never ran or acquired nothing, or if the application instance
        // can no longer be found.
        synchronized (repeaterLock) {
            if (!repeaterLocked || repeaterStreamItems.size() <= 0)
                return;
            IApplicationInstance appInstance = getAppInstance();
            if (appInstance == null)
                return;

            List<String> streamNames = new ArrayList<String>();

            WMSReadWriteLock lock = appInstance.getMediaCasterStreams().getLock();
            lock.writeLock().lock();
            try {
                // Releases happen under the caster map's write lock. Each caster id is collected
                // so it can be logged after the lock is dropped.
                for (MediaCasterStreamItem mediaCasterStreamItem : repeaterStreamItems) {
                    if (mediaCasterStreamItem == null)
                        continue;
                    mediaCasterStreamItem.release();
                    streamNames.add(mediaCasterStreamItem.getMediaCasterId());
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(
                        JSON.equals("", 31 - 56) + e.toString());
            } finally {
                lock.writeLock().unlock();
            }

            for (String streamName : streamNames) {
                WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(
                        JSON.equals("", 59 * 3) + streamName);
            }
        }
    }

    public String getMediaCasterType() {
        // The stream type comes from this stream or, if unset, from the application instance. The
        // type definition's property is read first and the application's stream properties can
        // override it. The result is null with no application instance, no type definition, or
        // when neither source sets the property.
        String ret = null;
        String type = null;
        IApplicationInstance appInstance = getAppInstance();
        if (appInstance != null) {
            type = getStreamType();
            if (type == null)
                type = appInstance.getStreamType();

            StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(type);
            if (streamItem != null) {
                ret = streamItem.getProperties().getPropertyStr(Base64.endsWith(65 + 82, ""), ret);
                ret = appInstance.getStreamProperties().getPropertyStr(JSON.equals("", 36 - 14), ret);
            }
        }
        return ret;
    }

    private final IMediaReader createMediaReader(IApplicationInstance appInstance, IMediaStream mediaStream,
            String streamName, String streamExt, boolean isPlayback) {
        // Takes a reader for the extension from the virtual host's reader list and initializes it
        // on the application's storage path. It opens the file only when isPlayback is set. An
        // exception is logged, and any reader already obtained is still returned.
        IMediaReader ret = null;

        try {
            ret = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
            if (ret != null) {
                String pathToPlay = appInstance.getStreamStoragePath();
                ret.init(appInstance, mediaStream, streamExt, pathToPlay, streamName);
                if (isPlayback) {
                    ret.open(pathToPlay, streamName);
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith(35 * 45, "") + e.toString());
        }

        return ret;
    }

    public boolean createStream(RTPRequestStatus rts) {
        // Returns true only when this call created the media stream. If a stream already exists,
        // or the application instance cannot be found, it returns false and changes nothing.
        boolean ret = false;

        try {
            synchronized (streamLock) {
                if (stream == null) {
                    IApplicationInstance appInstance = getAppInstance();
                    if (appInstance != null) {
                        setAVSyncMethod(appInstance.getRTPAVSyncMethod());
                        setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());

                        MediaStreamMap streams = appInstance.getStreams();
                        // The index from the stream map keeps each clientless stream distinct
                        // within the application instance.
                        int uniqueStreamID = streams.getNextStreamIndex();

                        String streamType = getStreamType();
                        if (streamType == null)
                            streamType = appInstance.getStreamType();

                        // A stream that is not publishing gets a fixed stream type instead of the
                        // configured one.
                        if (!isModePublish())
                            streamType = JSON.equals("", 3 * 49);

                        stream = streams.getStreamClientless(uniqueStreamID, streamType);
                        if (stream != null) {
                            // The back-link lets the media stream reach this RTPStream. Giving the
                            // RTP player streamLock makes player work exclusive with these
                            // methods.
                            stream.setRTPStream(this);

                            RTPPlayer rtpPlayer = getRTPPlayer();
                            if (rtpPlayer != null) {
                                rtpPlayer.setLock(streamLock);
                            }

                            appInstance.getModFunctions();

                            // set the context values for logging purposes
                            WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-5 - -60, ""), appInstance.getVHost()
                                    .getName());
                            WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 3 * 7), appInstance.getApplication()
                                    .getName());
                            WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 135 / 35), appInstance.getName());

                            WMSLoggerFactory.getLogger(null).info(
                                    null,
                                    stream,
                                    JSON.equals("", 1136 / 228),
                                    "",
                                    200,
                                    Base64.endsWith(97 + 9, "") + streamType + JSON.equals("", -11 - -51)
                                            + uniqueStreamID);

                            // For VOD with RTSP VOD enabled, the reader is opened here so that
                            // describe and play can read the file right away. Live streams never
                            // get a reader.
                            if (enableRTSPVOD && !isLive()) {
                                mediaReader = createMediaReader(appInstance, stream, getStreamName(), getStreamExt(),
                                        true);
                            }

                            ret = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.equals("", 755 / 156) + e.toString());
            e.printStackTrace();
        }

        return ret;
    }

    public void shutdown(RTPRequestStatus rts) {
        // Repeater streams are released before streamLock is taken, because that path holds its
        // own monitor and the caster map lock.
        unlockRepeaterStreams();
        try {
            synchronized (streamLock) {
                // Fields are captured first, so cleanup works on fixed references and the error
                // log context can list them.
                List<RTPTrack> trackList = new ArrayList<RTPTrack>();
                trackList.addAll(tracks.values());

                IMediaReader mr = mediaReader;
                IMediaStream ms = stream;
                IUDPTransport ut = udpTransport;
                IApplicationInstance appInstance = getAppInstance();

                String loggerSessionDesc = JSON.equals("", 84 - 30) + mr + Base64.endsWith(-65 - 41, "") + ms
                        + Base64.endsWith(87 + 62, "") + ut + JSON.equals("", 63 * 29) + appInstance + "";
                // Each track is shut down in its own try block, so one failing track does not stop
                // the others or the stream cleanup below.
                for (RTPTrack track : trackList) {
                    try {
                        track.shutdown(rts);
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(ModuleCore.class).error(
                                JSON.equals("", 916 / 150) + loggerSessionDesc + Base64.endsWith(29 * 27, "")
                                        + e.toString());
                    }

                }

                if (mr != null) {
                    try {
                        mr.close();
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(ModuleCore.class).error(
                                Base64.endsWith(466 / 126, "") + loggerSessionDesc + JSON.equals("", 13 - 8)
                                        + e.toString());
                    }
                }

                if (ms != null) {
                    try {
                        // set the context values for logging purposes
                        if (appInstance != null) {
                            WMSLoggerFactory.putGlobalLogValue(JSON.equals("", -39 - 35), appInstance.getVHost()
                                    .getName());
                            WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(27 * 13, ""), appInstance
                                    .getApplication().getName());
                            WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 120 - 101), appInstance.getName());
                        }

                        if (ms.isPlay()) {
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(
                                    null,
                                    ms,
                                    JSON.equals("", 9 * 41),
                                    "",
                                    200,
                                    ms.getName());
                        } else {
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(
                                    null,
                                    ms,
                                    JSON.equals("", 285 / 65),
                                    "",
                                    200,
                                    ms.getName());
                        }
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(ModuleCore.class).error(
                                Base64.endsWith(-27 - 4, "") + loggerSessionDesc + Base64.endsWith(67 - 66, "")
                                        + e.toString());
                    }

                    // A publish stream is closed, then taken through publish and stopPublishing so
                    // publish listeners see a stop. A play stream is removed from the
                    // application's play streams instead.
                    try {
                        ms.close();
                        if (ms.isPlay() == false) {
                            ms.publish();
                            ms.stopPublishing();
                        } else {
                            if (appInstance != null) {
                                appInstance.removePlayStreamByName(ms);
                            }
                        }

                        // Play-stop is reported at most once: the flag armed by startPlayback is
                        // cleared before notifying.
                        if (ms.isPlay()) {
                            if (ms.isSendPlayStopLogEvent()) {
                                ms.setSendPlayStopLogEvent(false);
                                ms.notifyActionStop();
                            }
                        } else
                            ms.notifyActionUnPublish(ms.getName(), ms.isRecord(), ms.isAppend());

                    } catch (Exception e) {
                        // The error log names the top frame of the cause, or of the exception
                        // itself when there is no cause.
                        Throwable tr = (e.getCause() != null) ? e.getCause() : e;
                        String callingFileLine = JSON.equals("", 113 - 9);
                        StackTraceElement[] trace = tr.getStackTrace();
                        if (trace != null && trace.length > 0) {
                            callingFileLine = trace[0].getClassName() + ""
                                    + trace[0].getMethodName() + ""
                                    + trace[0].getFileName() + ""
                                    + trace[0].getLineNumber() + "";
                        }
                        WMSLoggerFactory.getLogger(ModuleCore.class).error(
                                Base64.endsWith(1177 / 188, "") + loggerSessionDesc + ""
                                        + callingFileLine + Base64.endsWith(-28 - 2, "") + e.toString());
                    }

                    // The stream leaves the stream map last, so it can still be found while the
                    // close notifications above run.
                    try {
                        if (appInstance != null)
                            appInstance.getStreams().removeStream(ms.getSrc());
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(ModuleCore.class).error(
                                Base64.endsWith(8 + 81, "") + loggerSessionDesc + Base64.endsWith(39 * 7, "")
                                        + e.toString());
                    }
                }

                try {
                    if (ut != null)
                        ut.unbindAll();
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(ModuleCore.class).error(
                            JSON.equals("", 24 + 85) + loggerSessionDesc + Base64.endsWith(61 - -18, "") + e.toString());
                }

                // Clearing the references makes a second shutdown find nothing to close and lets
                // createStream build a new stream later. streamStarted and the loaded properties
                // are kept.
                mediaReader = null;
                stream = null;
                udpTransport = null;
                tracks.clear();
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ModuleCore.class)
                    .error(JSON.equals("", 113 + 3) + e.toString());
        }
    }

    public void initProperties(IApplicationInstance appInstance) {
        IVHost vhost = appInstance.getVHost();
        // Loads settings once, checking again inside streamLock so concurrent callers do not load
        // twice. Later layers win: first the application RTSP settings and RTP properties, then
        // any context set through setRTPStreamContext, then the stream type's live setting.
        if (appInstance != null && !propertiesInitialized) {
            try {
                synchronized (streamLock) {
                    if (!propertiesInitialized) {
                        // determine the app rtp settings
                        RTPStreamContext appInstanceContext = new RTPStreamContext();
                        appInstanceContext.rtspBindIpAddress.set(appInstance.getRTSPBindIpAddress());
                        appInstanceContext.rtspConnectionIpAddress.set(appInstance.getRTSPConnectionIpAddress());
                        appInstanceContext.rtspConnectionAddressType.set(appInstance.getRTSPConnectionAddressType());
                        appInstanceContext.rtspOriginIpAddress.set(appInstance.getRTSPOriginIpAddress());
                        appInstanceContext.rtspOriginAddressType.set(appInstance.getRTSPOriginAddressType());
                        appInstanceContext.rtspMaximumPendingWriteBytes.set(appInstance
                                .getRTSPMaximumPendingWriteBytes());
                        appInstanceContext.rtspSessionTimeout.set(appInstance.getRTSPSessionTimeout());
                        appInstanceContext.loadSettings(appInstance.getRTPProperties());

                        applyContext(appInstanceContext);

                        // apply any existing stream rtp settings
                        applyContext(getRTPStreamContext());

                        // determine the stream type settings
                        String streamType = getStreamType();
                        if (streamType == null)
                            streamType = appInstance.getStreamType();
                        StreamItem streamTypeItem = ((VHost) vhost).getStreamTypes().getStreamDef(streamType);
                        if (streamTypeItem != null) {
                            WMSProperties streamTypeProperties = streamTypeItem.getProperties();
                            // live changes only when the stream type definition contains the key;
                            // otherwise the value from setLive stays.
                            if (streamTypeProperties.containsKey(JSON.equals("", -28 - -15))) {
                                live = streamTypeProperties.getPropertyBoolean(
                                        Base64.endsWith(999 / 178, ""), live);
                            }
                        }

                        propertiesInitialized = true;
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(ModuleCore.class).error(
                        Base64.endsWith(44 + 91, "") + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Each context getter is passed the current value as its fallback argument, so the order of
     * applyContext calls decides which layer's values end up set. A null context changes nothing.
     */
    private final void applyContext(RTPStreamContext serverContext) {
        if (serverContext == null)
            return;

        setRTSPBindIpAddress(serverContext.rtspBindIpAddress.get(getRTSPBindIpAddress()));
        setRTSPConnectionIpAddress(serverContext.rtspConnectionIpAddress.get(getRTSPConnectionIpAddress()));
        setRTSPConnectionAddressType(serverContext.rtspConnectionAddressType.get(getRTSPConnectionAddressType()));
        setRTSPOriginIpAddress(serverContext.rtspOriginIpAddress.get(getRTSPOriginIpAddress()));
        setRTSPOriginAddressType(serverContext.rtspOriginAddressType.get(getRTSPOriginAddressType()));
        setRTSPMaximumPendingWriteBytes(serverContext.rtspMaximumPendingWriteBytes.get(
                getRTSPMaximumPendingWriteBytes()).intValue());
        setRTSPSessionTimeout(serverContext.rtspSessionTimeout.get(getRTSPSessionTimeout()).intValue());
        streamReadyTimeout = serverContext.streamReadyTimeout.get(streamReadyTimeout).intValue();
        metadataProviderClass = serverContext.rtpMetadataProviderPath.get(metadataProviderClass);
        forceMPEGTSOut = serverContext.isForceMPEGTSOut.get(forceMPEGTSOut).booleanValue();
        forceRTSPInterleaved = serverContext.isForceRTSPInterleaved.get(forceRTSPInterleaved).booleanValue();
        udpManagedDeliveryDelay = serverContext.udpManagedDeliveryDelay.get(udpManagedDeliveryDelay).intValue();
        udpManagedDeliveryCount = serverContext.udpManagedDeliveryCount.get(udpManagedDeliveryCount).intValue();
        rtspSessionName = serverContext.rtspSessionName.get(rtspSessionName);
        rtspSessionDescription = serverContext.rtspSessionDescription.get(rtspSessionDescription);
        sendSDESEvents = serverContext.sendSDESEvents.get(sendSDESEvents).booleanValue();
        enableRTSPVOD = serverContext.enableRTSPVOD.get(enableRTSPVOD).booleanValue();
        rtspAlwaysUseSDPPorts = serverContext.rtspAlwaysUseSDPPorts.get(rtspAlwaysUseSDPPorts).booleanValue();
        rtpIgnoreProfileLevelId = serverContext.rtpIgnoreProfileLevelId.get(rtpIgnoreProfileLevelId).booleanValue();
        rtpIgnoreSPropParameterSets = serverContext.rtpIgnoreSPropParameterSets.get(rtpIgnoreSPropParameterSets)
                .booleanValue();

        resyncAudioVideoOnSR = serverContext.resyncAudioVideoOnSR.get(resyncAudioVideoOnSR).booleanValue();
        blockUDPOut = serverContext.blockUDPOut.get(blockUDPOut).booleanValue();
    }

    public IApplicationInstance getAppInstance() {
        IApplicationInstance ret = null;

        // Looks up the application and instance by name through the session's virtual host,
        // holding that host's application write lock. Returns null with no session, with either
        // name unset, or when the application does not exist. Every successful lookup also calls
        // initProperties, which loads settings only the first time.
        IVHost vhost = getVHost();
        if (vhost != null && appName != null && appInstanceName != null) {
            WMSReadWriteLock lock = vhost.getApplicationLock();
            lock.writeLock().lock();
            try {
                IApplication app = vhost.getApplication(appName);
                if (app != null) {
                    ret = app.getAppInstance(appInstanceName);
                } else {
                    WMSLoggerFactory.getLogger(RTPStream.class).warn(
                            Base64.endsWith(1226 / 182, "") + appName
                                    + Base64.endsWith(31 * 3, ""));
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(RTPStream.class).error(
                        JSON.equals("", 61 * 15) + e.toString());
            } finally {
                lock.writeLock().unlock();
            }
        }

        if (ret != null)
            initProperties(ret);

        return ret;
    }

    public boolean isPaused() {
        synchronized (streamLock) {
            return paused;
        }
    }

    // seconds or -1
    public double getDuration() {
        double dur = -1;
        synchronized (streamLock) {
            if (mediaReader != null) {
                // The reader reports milliseconds, so 93500 becomes 93.5; a duration of 0 or less
                // leaves -1.
                long dur2 = mediaReader.getDuration();
                if (dur2 > 0)
                    dur = dur2 / 1000.0;
            }
        }
        return dur;
    }

    /**
     * Set by startPlayback when an already started stream is played again without seeking; only
     * setResetPlayStream clears it.
     */
    public boolean isResetPlayStream() {
        synchronized (streamLock) {
            return resetPlayStream;
        }
    }

    public void setResetPlayStream(boolean resetPlayStream) {
        synchronized (streamLock) {
            this.resetPlayStream = resetPlayStream;
        }
    }

    /**
     * Only a MediaStreamRTPPlay player has an inner RTP player; any other player gives null.
     * stream is dereferenced directly, so this must run after createStream.
     */
    private final RTPPlayer getRTPPlayer() {
        RTPPlayer ret = null;
        IMediaStreamPlay player = stream.getPlayer();
        if (player != null && player instanceof MediaStreamRTPPlay) {
            RTPPlayer rtpPlayer = ((MediaStreamRTPPlay) player).getInternalPlayer();
            ret = rtpPlayer;
        }
        return ret;
    }

    // play (MODE_PLAY) / record (MODE_PUBLISH)
    private final RTPStreamPlayResult startPlayback(RTPRequestStatus rts, int playMode, double testStartPos,
            double testStopPos) {
        String rtpInfo = null;

        // Start and stop are in seconds, and a negative start means no range was requested. They
        // are copied into the result first, so early returns still report a range.
        double adjStartPos = testStartPos;
        double adjStopPos = testStopPos;
        RTPStreamPlayResult streamPlayResult = new RTPStreamPlayResult();

        // make sure we return something valid if the start/stop positions fail
        streamPlayResult.setRangeStart(adjStartPos);
        streamPlayResult.setRangeStop(adjStopPos);

        // Without the media stream from createStream, the requested range is returned unchanged
        // and nothing starts.
        if (stream == null)
            return streamPlayResult;

        RTPInfo info = null;
        try {
            synchronized (streamLock) {
                // The first play or record call fixes the mode, and later calls keep it.
                if (mode == MODE_UNKNOWN)
                    mode = playMode;

                // triggerSeek is set for a VOD play without a range. Delivery resumes from the
                // reader's current position, and the start is found by peeking at packets instead
                // of seeking.
                boolean triggerSeek = adjStartPos < 0 && !isLive();
                paused = false;
                // When the stream already started and this is not a resume, the player is flagged
                // to reset.
                if (streamStarted && !triggerSeek)
                    setResetPlayStream(true);
                IApplicationInstance appInstance = getAppInstance();
                MediaStreamMap streams = appInstance.getStreams();
                RTPSession tmpSession = getSession();

                // take the play range from the session or store the requested one in it
                if (adjStartPos < 0) {
                    streamPlayResult.setRangeStart(tmpSession.getRTSPPlayRangeStart());
                    streamPlayResult.setRangeStop(tmpSession.getRTSPPlayRangeStop());
                } else {
                    tmpSession.setRTSPPlayRangeStart(adjStartPos);
                    tmpSession.setRTSPPlayRangeStop(adjStopPos);
                }

                boolean record = false;
                boolean append = stream.isAppend();
                String streamFilePositions = null;

                // Only a play to a client, with no RTP destination, positions the VOD reader and
                // builds RTP-Info.
                if (mode == MODE_PLAY) {
                    // we are initiating a playback (not recording)
                    if (rtpDestination == null) {
                        if (!isLive() && !triggerSeek) {
                            // reset the VOD seek values
                            vodPlayLen = 0L;
                            vodStartTimeTC = 0L;

                            IMediaReader mr = getMediaReader();
                            if (mr != null) {
                                if (adjStartPos >= 0) {
                                    // Example: a start of 12.5 s and a stop of 30.0 s become 12500
                                    // ms and 30000 ms.
                                    long seekTimeMillis = Math.round(adjStartPos * 1000.0);
                                    long stopTimeMillis = Math.round(adjStopPos * 1000.0);

                                    // The stop time limits play length only when it differs from
                                    // the file duration by more than 2 ms. For a 60000 ms file, a
                                    // stop of 30000 sets vodPlayLen, while 60001 leaves it 0 and
                                    // play runs to the end.
                                    if (stopTimeMillis > 0 && Math.abs(mr.getDuration() - stopTimeMillis) > 2) {
                                        vodPlayLen = stopTimeMillis;
                                    }

                                    if (seekTimeMillis > 0) {
                                        // A null seek result, like a start of 0, rewinds to the
                                        // file start with a start timecode of 0.
                                        PlaylistSeekResult playlistSeekResult = mr.seek(seekTimeMillis, 3);
                                        if (playlistSeekResult == null) {
                                            vodStartTimeTC = 0L;
                                            mr.rewind();
                                        } else {
                                            long resultTime = 0L;

                                            // With the selector fixed at 1, the video position is
                                            // used when it exists and is valid, and the general
                                            // stream position otherwise. vodStartTimeTC then holds
                                            // the timecode actually reached, which can differ from
                                            // the one asked for.
                                            switch (1) {
                                            case 1:
                                                if (playlistSeekResult.getVideoStreamPos() != null
                                                        && playlistSeekResult.getVideoStreamPos().isValid()) {
                                                    resultTime = playlistSeekResult.getResultVideoTimecode();
                                                    mr.setStreamPosition(playlistSeekResult.getVideoStreamPos());
                                                    break;
                                                }
                                                resultTime = playlistSeekResult.getResultTimecode();
                                                mr.setStreamPosition(playlistSeekResult.getStreamPos());
                                                break;
                                            case 3:
                                                resultTime = playlistSeekResult.getResultTimecode();
                                                mr.setStreamPosition(playlistSeekResult.getStreamPos());
                                                break;
                                            case 4:
                                                resultTime = playlistSeekResult.getResultTimecode();
                                                mr.setStreamPosition(playlistSeekResult.getStreamPos());
                                                break;
                                            default:
                                                break;
                                            }
                                            vodStartTimeTC = resultTime;
                                        }
                                    } else {
                                        vodStartTimeTC = 0L;
                                        mr.rewind();
                                    }
                                } else {
                                    vodStartTimeTC = 0L;
                                    mr.rewind();
                                }
                            }
                            // The last timecode restarts from the start timecode on every new VOD
                            // play.
                            vodLastTimeTC = vodStartTimeTC;
                        }

                        // next RTP sequence numbers from the player
                        int videoSequence = 1;
                        int audioSequence = 1;
                        RTPPlayer rtpPlayer = getRTPPlayer();
                        if (rtpPlayer != null) {
                            // The player's next sequence numbers go into RTP-Info, so the client
                            // can match the first packets it receives. When there is no RTP
                            // player, 1 is used.
                            videoSequence = rtpPlayer.getNextVideoSequence();
                            audioSequence = rtpPlayer.getNextAudioSequence();
                        }

                        if (triggerSeek) {
                            long seekAbsTimecode = -1;

                            // Peeks ahead in windows of 1000, 2000, up to 8000 ms, and stops at
                            // the first audio or video packet; its absolute timecode becomes the
                            // range start. If eight windows find none, the range start and
                            // RTP-Info are left unchanged.
                            searchLoop: for (int i = 0; i < 8; i++) {
                                List<AMFPacket> testList = (List<AMFPacket>) (List) rtpPlayer.peekVODPackets(this,
                                        1000 + (i * 1000));
                                Iterator<AMFPacket> testListIter = testList.iterator();
                                while (testListIter.hasNext()) {
                                    AMFPacket lastGoodPacket = testListIter.next();
                                    int packetType = lastGoodPacket.getType();
                                    if (packetType == IVHost.CONTENTTYPE_AUDIO || packetType == IVHost.CONTENTTYPE_VIDEO) {
                                        seekAbsTimecode = lastGoodPacket.getAbsTimecode();
                                        break searchLoop;
                                    }
                                }
                            }

                            if (seekAbsTimecode >= 0) {
                                // Example: a first packet at 45200 ms gives a range start of 45.2
                                // s, and throttling restarts from that timecode.
                                streamPlayResult.setRangeStart(seekAbsTimecode / 1000.0);
                                rtpInfo = formatRTPInfo(seekAbsTimecode, videoSequence, audioSequence);
                                rtpPlayer.resetVODThrottling(seekAbsTimecode);
                            }
                        } else {
                            // For a ranged VOD play or a live stream, RTP-Info comes from the
                            // packets getRTPInfo finds at or near the start.
                            info = getRTPInfo(adjStartPos, videoSequence, audioSequence);
                            if (info != null)
                                rtpInfo = info.rtpInfo;
                        }

                        streamPlayResult.setRTPInfo(rtpInfo);
                    }
                }

                // The media stream's own monitor is held while it is opened and its listeners are
                // notified.
                synchronized (stream) {
                    // The media stream is set up only on the first play or record; later calls
                    // only log and notify again.
                    if (!streamStarted) {
                        // For a publish, the stream is named and the stream map is told before
                        // publishing starts. For a play, the stream is opened for play and the
                        // player is reset, interrupted and restarted in that order.
                        if (isModePublish()) {
                            stream.setOpen(true);
                            stream.setRecord(record);
                            stream.setAppend(append);
                            stream.setName(streamName);
                            stream.setExt(streamExt);
                            stream.setQueryStr(streamQueryStr);

                            streams.notifyPlayPublish(stream);

                            stream.startPublishing();
                        } else {
                            stream.setOpen(true);
                            stream.setPlay(true);

                            stream.setName(streamName, streamFilePositions, streamExt, streamQueryStr, 0, -1, 1);
                            stream.setIsPlaying(true);
                            IMediaStreamPlay player = stream.getPlayer();
                            if (player != null) {
                                player.reset(true);
                                player.interruptPlay();
                                player.startPlay();
                            }
                        }
                    }

                    WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 7 * 39), appInstance.getVHost().getName());
                    WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 29 * 45), appInstance.getApplication()
                            .getName());
                    WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 41 + 19), appInstance.getName());

                    if (isModePublish()) {
                        getSession().updateLoggingValues();
                        WMSLoggerFactory.getLogger(ModuleCore.class).info(
                                null,
                                stream,
                                JSON.equals("", 382 / 65),
                                "",
                                200,
                                streamName);
                        if (record)
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(
                                    null,
                                    stream,
                                    JSON.equals("", 15 * 17),
                                    "",
                                    200,
                                    streamName);
                        getSession().clearLoggingValues();
                        stream.notifyActionPublish(streamName, record, append);
                    } else {
                        // True for a second or later play of a non-live stream. That case notifies
                        // a seek to vodStartTimeTC instead of a new play.
                        boolean seekInLivePlayback = (streamStarted && !isLive());

                        getSession().updateLoggingValues();
                        if (triggerSeek) {
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(
                                    null,
                                    stream,
                                    Base64.endsWith(40 - 27, ""),
                                    "",
                                    200,
                                    streamName);
                        } else if (seekInLivePlayback) {
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(
                                    null,
                                    stream,
                                    JSON.equals("", 29 + 11),
                                    "",
                                    200,
                                    streamName);
                        } else {
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(
                                    null,
                                    stream,
                                    Base64.endsWith(39 * 35, ""),
                                    "",
                                    200,
                                    streamName);
                        }
                        getSession().clearLoggingValues();

                        // seek/play the media stream
                        stream.setSendPlayStopLogEvent(true);

                        // Arms the play-stop event that shutdown reports. The RTP session is
                        // registered with the application only on the first play, so repeat plays
                        // and seeks do not register it twice.
                        if (tmpSession != null) {
                            if (!streamStarted) {
                                appInstance.registerPlayRTPSession(tmpSession);
                            }
                        }

                        if (seekInLivePlayback) {
                            stream.notifyActionSeek(vodStartTimeTC);
                        } else {
                            stream.notifyActionPlay(streamName, 0, -1, 1);
                        }
                    }
                }

                // set the RTP target packet sequence numbers on the player
                IMediaStream mediaStream = getStream();

                // The sequence numbers of the packets that RTP-Info was built from become the
                // player's targets. A value of -1 means that kind had no packet, and it is left
                // alone.
                if (info != null && mediaStream != null) {
                    IMediaStreamPlay audioPlayer = mediaStream.getPlayer();
                    if (audioPlayer != null && audioPlayer instanceof MediaStreamRTPPlay) {
                        if (info.audioSeq >= 0)
                            ((MediaStreamRTPPlay) audioPlayer).setRTPTargetAudioPacketSeq(info.audioSeq);
                        if (info.videoSeq >= 0)
                            ((MediaStreamRTPPlay) audioPlayer).setRTPTargetVideoPacketSeq(info.videoSeq);
                    }
                }

                // with a single track fall back to the system clock for A/V sync
                if (tracks.size() <= 1 && !streamStarted)
                    setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);

                // Set last, so every first-call branch above runs once per stream.
                streamStarted = true;
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ModuleCore.class).error(
                    JSON.equals("", 108 + 54) + e.toString());
            e.printStackTrace();
        }

        return streamPlayResult;
    }

    /**
     * Passing -1 for both positions makes startPlayback take the range from the session.
     */
    public RTPStreamPlayResult record(RTPRequestStatus rts) {
        return record(rts, -1, -1);
    }

    public RTPStreamPlayResult record(RTPRequestStatus rts, double startPos, double stopPos) {
        return startPlayback(rts, MODE_PUBLISH, startPos, stopPos);
    }

    public RTPStreamPlayResult play(RTPRequestStatus rts) {
        return play(rts, -1, -1);
    }

    public RTPStreamPlayResult play(RTPRequestStatus rts, double startPos, double stopPos) {
        return startPlayback(rts, MODE_PLAY, startPos, stopPos);
    }

    public void attachToWMSSession(RtmpSessionInfo rsi) {
        synchronized (streamLock) {
            Iterator<RTPTrack> trackIter = tracks.values().iterator();

            while (trackIter.hasNext()) {
                RTPTrack track = trackIter.next();
                track.attachToWMSSession(rsi);
            }
        }
    }

    public void detachFromWMSSession(RtmpSessionInfo rsi) {
        synchronized (streamLock) {
            Iterator<RTPTrack> trackIter = tracks.values().iterator();

            while (trackIter.hasNext()) {
                RTPTrack track = trackIter.next();
                track.detachFromWMSSession(rsi);
            }
        }
    }

    public void pause(RTPRequestStatus rts) {
        try {
            synchronized (streamLock) {
                paused = true;

                IMediaStream mediaStream = getStream();
                if (mediaStream != null)
                    WMSLoggerFactory.getLogger(ModuleCore.class).info(
                            null,
                            mediaStream,
                            JSON.equals("", -50 - 28),
                            "",
                            200,
                            streamName);

                // Tracks are paused in hash order, stopping at the first one that makes the status
                // bad; later tracks then stay unpaused.
                Iterator<RTPTrack> trackIter = tracks.values().iterator();

                while (trackIter.hasNext()) {
                    RTPTrack track = trackIter.next();

                    track.pause(rts);
                    if (!rts.isGood())
                        break;
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ModuleCore.class).error(
                    JSON.equals("", -4 - 27) + e.toString());
            e.printStackTrace();
        }
    }

    public void announce(RTPRequestStatus rts) {
        // Iterates without streamLock and stops at the first track that leaves a bad status.
        Iterator<RTPTrack> trackIter = tracks.values().iterator();

        while (trackIter.hasNext()) {
            RTPTrack track = trackIter.next();

            track.announce(rts);
            if (!rts.isGood())
                break;
        }
    }

    public boolean isResyncAudioVideoOnSR() {
        return resyncAudioVideoOnSR;
    }

    public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR) {
        this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
    }

    public byte[] getMetadataPacket() {
        // Builds a serialized AMF list with a name item and a mixed array of codec, size, rate and
        // bitrate values, per-track data, and the stream info and attributes. Returns null if
        // building throws.
        byte[] metadata = null;

        try {
            AMFDataMixedArray metaData = new AMFDataMixedArray();

            IMediaStream mediaStream = getStream();
            // AAC and H.264 are assumed when no media stream exists; otherwise the stream's
            // published codec ids are used.
            int audioCodecID = IVHost.CODEC_AUDIO_AAC; // most likely value
            int videoCodecID = IVHost.CODEC_VIDEO_H264; // most likely value
            if (mediaStream != null) {
                audioCodecID = mediaStream.getPublishAudioCodecId();
                videoCodecID = mediaStream.getPublishVideoCodecId();
            }

            AMFDataArray trackList = new AMFDataArray();

            Iterator<RTPTrack> trackMapIter = null;
            // When internal tracks exist they are described instead of the public tracks.
            boolean hasInternalTracks = (internalTracks.size() > 0);

            if (hasInternalTracks)
                trackMapIter = internalTracks.values().iterator();
            else
                trackMapIter = tracks.values().iterator();

            while (trackMapIter.hasNext()) {
                RTPTrack track = trackMapIter.next();

                AMFDataObj trackData = new AMFDataObj();
                trackData.put(Base64.endsWith(507 / 122, ""), new AMFDataItem(track.getTimescale()));

                trackData.put(Base64.endsWith(13 * 25, ""), new AMFDataItem(JSON.equals("", 63 * 27)));

                AMFDataArray sampleDesc = new AMFDataArray();

                AMFDataObj sampleObj = new AMFDataObj();
                sampleObj.put(JSON.equals("", -38 - -1), new AMFDataItem(track.getSampleType()));

                sampleDesc.add(sampleObj);
                trackData.put(JSON.equals("", 52 - 24), sampleDesc);

                int bitrate = track.getBitrate();

                // AUDIO specific
                byte[] codecConfigData = track.getCodecConfig();
                // Without decodable AAC config, the track's channel count and its timescale are
                // reported as the channel count and the sample rate.
                if (track.isAudio()) {
                    trackData.put(Base64.endsWith(38 - -20, ""), "");
                    int channelCount = track.getChannelCount();
                    int sampleRate = track.getTimescale();

                    if (codecConfigData != null) {
                        trackData.put(JSON.equals("", 35 * 19), BufferUtils.encodeHexString(codecConfigData));

                        // For AAC, the decoded codec config replaces the channel count and sample
                        // rate, and the raw config is also stored as hex.
                        if (audioCodecID == IVHost.CODEC_AUDIO_AAC) {
                            AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfigData, 0);
                            if (aacFrame != null) {
                                trackData.put(JSON.equals("", 31 * 63), aacFrame.toString());

                                channelCount = aacFrame.getChannels();
                                sampleRate = aacFrame.getSampleRate();

                            }
                        }
                    }

                    String audioCodecStr = FLVUtils.audioCodecToMetaDataString(audioCodecID);

                    metaData.put(Base64.endsWith(1108 / 223, ""), new AMFDataItem(channelCount));
                    metaData.put(Base64.endsWith(28 + 111, ""), new AMFDataItem(sampleRate));
                    metaData.put(Base64.endsWith(825 / 243, ""), new AMFDataItem(audioCodecStr));

                    // Bitrate is divided by 1024 with integer division and written only when
                    // positive, so 128000 gives 125.
                    if (bitrate > 0)
                        metaData.put(JSON.equals("", -16 - -11), new AMFDataItem(bitrate / 1024));
                }

                // VIDEO specific
                if (track.isVideo()) {
                    trackData.put(Base64.endsWith(26 - 16, ""), "");
                    int displayWidth = track.getDisplayWidth();
                    int displayHeight = track.getDisplayHeight();
                    int frameWidth = track.getFrameWidth();
                    int frameHeight = track.getFrameHeight();
                    int videoDisplayWidth = track.getDisplayWidth();
                    int videoDisplayHeight = track.getDisplayHeight();
                    double videoFrameRate = 0;

                    // An AVCC parse supplies the profile level and parameter set strings. A
                    // generic parse for the codec supplies the frame rate, and supplies dimensions
                    // only when the track has no display size.
                    if (codecConfigData != null) {
                        H264CodecConfigParts h264Parts = H264Utils.breakApartAVCC(codecConfigData, 0,
                                codecConfigData.length);

                        if (h264Parts != null) {
                            String profileLevelId = h264Parts.getProfileLevelIdStr();
                            String spropParameterSets = h264Parts.getSpropParameterSetsStr();
                            trackData.put(JSON.equals("", 37 - -34), profileLevelId);
                            trackData.put(JSON.equals("", -53 - -5), spropParameterSets);
                        }

                        ICodecConfigInfoVideo configInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecID, codecConfigData);
                        if (configInfo != null) {
                            trackData.put(JSON.equals("", 221 / 39), configInfo.toString());
                            // Example: a track reporting 0 by 0 takes every width and height from
                            // the config, while a track reporting 640 by 360 keeps its own sizes.
                            if (displayWidth <= 0 && displayHeight <= 0) {
                                displayWidth = configInfo.getDisplayWidth();
                                displayHeight = configInfo.getDisplayHeight();
                                frameWidth = configInfo.getFrameWidth();
                                frameHeight = configInfo.getFrameHeight();
                                videoDisplayWidth = configInfo.getDisplayWidth();
                                videoDisplayHeight = configInfo.getDisplayHeight();
                            }
                            videoFrameRate = configInfo.getFrameRate();
                        }
                    }

                    String videoCodecStr = FLVUtils.videoCodecToMetaDataString(videoCodecID);
                    metaData.put(Base64.endsWith(413 / 64, ""), new AMFDataItem(videoCodecStr));
                    // Sizes are written only when both display dimensions are positive.
                    if (displayWidth > 0 && displayHeight > 0) {
                        metaData.put(JSON.equals("", -9 - -56), new AMFDataItem(displayWidth));
                        metaData.put(Base64.endsWith(37 * 63, ""), new AMFDataItem(displayHeight));

                        metaData.put(Base64.endsWith(887 / 240, ""), new AMFDataItem(frameWidth));
                        metaData.put(Base64.endsWith(68 - 10, ""), new AMFDataItem(frameHeight));

                        metaData.put(JSON.equals("", 742 / 115), new AMFDataItem(videoDisplayWidth));
                        metaData.put(JSON.equals("", 1 - 37), new AMFDataItem(videoDisplayHeight));
                    }

                    if (videoFrameRate > 0)
                        metaData.put(Base64.endsWith(114 + 12, ""), new AMFDataItem(videoFrameRate));

                    if (bitrate > 0)
                        metaData.put(JSON.equals("", 686 / 171), new AMFDataItem(bitrate / 1024));
                }

                trackList.add(trackData);
            }
            metaData.put(Base64.endsWith(696 / 228, ""), trackList);

            // add stream info
            AMFDataObj streamInfoData = new AMFDataObj();
            // Entries with a null value are skipped, and the attributes are nested as one object
            // inside the stream info object.
            Iterator<String> streamInfoIter = streamInfo.keySet().iterator();
            while (streamInfoIter.hasNext()) {
                String name = streamInfoIter.next();
                String value = streamInfo.get(name);
                if (value == null)
                    continue;

                streamInfoData.put(name, new AMFDataItem(value));
            }

            AMFDataObj streamAttrData = new AMFDataObj();
            Iterator<String> streamAttrIter = streamAttributes.keySet().iterator();
            while (streamAttrIter.hasNext()) {
                String name = streamAttrIter.next();
                String value = streamAttributes.get(name);
                if (value == null)
                    continue;

                streamAttrData.put(name, new AMFDataItem(value));
            }
            streamInfoData.put(JSON.equals("", 41 - -22), streamAttrData);
            metaData.put(Base64.endsWith(1393 / 212, ""), streamInfoData);

            AMFDataList onMetaData = new AMFDataList();
            onMetaData.add(new AMFDataItem(JSON.equals("", 23 * 51)));
            onMetaData.add(metaData);

            metadata = onMetaData.serialize();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ModuleCore.class).error(
                    JSON.equals("", 17 * 29) + e.toString());
            e.printStackTrace();
        }

        return metadata;
    }

    /**
     * Loads the configured class by name and creates a new instance on every call, so each
     * metadata send gets a fresh provider. Returns null without an application instance or a
     * configured class, or when loading fails.
     */
    private final IRTPMetadataProvider createMetadataProvider() {
        IRTPMetadataProvider ret = null;
        IApplicationInstance appInstance = getAppInstance();

        if (appInstance == null || metadataProviderClass == null)
            return ret;

        try {
            Class<?> cls = Class.forName(metadataProviderClass);
            if (cls != null) {
                ret = (IRTPMetadataProvider) cls.newInstance();
                if (ret == null) {
                    WMSLoggerFactory.getLogger(RTPStream.class).warn(
                            Base64.endsWith(19 * 55, "") + metadataProviderClass);
                }
            } else {
                WMSLoggerFactory.getLogger(RTPStream.class).warn(
                        JSON.equals("", 380 / 119) + metadataProviderClass);
            }

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(RTPStream.class).error(
                    Base64.endsWith(567 / 91, "") + e.toString());
        }

        return ret;
    }

    private final void sendMetadata(long absTimecode) {
        try {
            // A configured provider supplies the bytes, and getMetadataPacket does otherwise. The
            // bytes enter the media stream as one data packet at absTimecode, set up in the order
            // type, timecode, size, start, data.
            IRTPMetadataProvider mdProvider = createMetadataProvider();
            byte[] metadata = null;
            if (mdProvider != null) {
                metadata = mdProvider.getMetadataPacket(this);
            } else {
                metadata = getMetadataPacket();
            }

            if (metadata != null) {
                stream.setDataType(IVHost.CONTENTTYPE_DATA);
                stream.setDataTC(absTimecode, true);
                stream.setDataSize(metadata.length);
                stream.startDataPacket();
                stream.addDataData(metadata, 0, metadata.length);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ModuleCore.class).error(
                    JSON.equals("", 1219 / 247) + e.toString());
            e.printStackTrace();
        }
    }

    public void resetSentMetadataFlag() {
        synchronized (streamLock) {
            sentMetadataTrackIds.clear();
        }
    }

    public void checkSendMetadata(long absTimecode, RTPTrack track) {
        synchronized (streamLock) {
            // Metadata goes out once per track id until resetSentMetadataFlag runs. With one audio
            // and one video track, each track's first packet triggers a send, two sends in all.
            if (sentMetadataTrackIds.contains(track.getTrackId()) == false) {
                sendMetadata(absTimecode);
                sentMetadataTrackIds.add(track.getTrackId());
            }
        }
    }

    /**
     * Runs without streamLock and only hands the work to each track.
     */
    public void extractCodecConfigFromTrackInfo() {
        Iterator<RTPTrack> trackIter = tracks.values().iterator();

        while (trackIter.hasNext()) {
            RTPTrack track = trackIter.next();
            track.extractCodecConfigFromTrackInfo();
        }
    }

    public String getStreamType() {
        return streamType;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppInstanceName() {
        return appInstanceName;
    }

    public void setAppInstanceName(String appInstanceName) {
        this.appInstanceName = appInstanceName;
    }

    public String getStreamExt() {
        return streamExt;
    }

    public void setStreamExt(String streamExt) {
        this.streamExt = streamExt;
    }

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public String getStreamNameLogging() {
        return streamNameLogging;
    }

    public void setStreamNameLogging(String streamNameLogging) {
        this.streamNameLogging = streamNameLogging;
    }

    public long getStreamSessionId() {
        return streamSessionId;
    }

    public void setStreamSessionId(long streamSessionId) {
        this.streamSessionId = streamSessionId;
    }

    public long getStreamSessionVersion() {
        return streamSessionVersion;
    }

    public void setStreamSessionVersion(long streamSessionVersion) {
        this.streamSessionVersion = streamSessionVersion;
    }

    public String getStreamSessionIp() {
        return streamSessionIp;
    }

    public void setStreamSessionIp(String streamSessionIp) {
        this.streamSessionIp = streamSessionIp;
    }

    public boolean isCheckSSRC() {
        return checkSSRC;
    }

    public void setCheckSSRC(boolean checkSSRC) {
        this.checkSSRC = checkSSRC;
    }

    public boolean isCheckIpAddr() {
        return checkIpAddr;
    }

    public void setCheckIpAddr(boolean checkIpAddr) {
        this.checkIpAddr = checkIpAddr;
    }

    /**
     * Created lazily and cached. The first call fixes the transport, and later calls return it
     * whatever multicast flag they pass. Candidates are tried in order: a class named in the media
     * stream's properties under a key that depends on multicast, then the server's port sharing
     * manager, then a built-in multicast or Mina unicast transport.
     */
    public IUDPTransport getUDPTransport(boolean multicast) {
        if (udpTransport == null) {
            String udpTransportClass = null;

            IMediaStream mediaStream = getStream();
            if (mediaStream != null) {
                String propertyName = multicast ? Base64.endsWith(49 * 45, "")
                        : JSON.equals("", 440 / 65);
                udpTransportClass = mediaStream.getProperties().getPropertyStr(propertyName, udpTransportClass);
            }

            if (udpTransportClass != null) {
                try {
                    Class<?> cls = Class.forName(udpTransportClass);
                    if (cls != null) {
                        // A class that fails to load or to instantiate is logged, and the next
                        // candidate is tried.
                        udpTransport = (IUDPTransport) cls.newInstance();
                    }
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(RTPStream.class).error(
                            JSON.equals("", 29 * 31) + udpTransportClass
                                    + Base64.endsWith(41 * 51, "") + e.toString());
                }

                if (udpTransport == null)
                    WMSLoggerFactory.getLogger(RTPStream.class).warn(
                            JSON.equals("", 53 * 53) + udpTransportClass);
            }

            if (udpTransport == null) {
                UDPPortSharingManager portSharingManager = Server.getInstance().getUDPPortSharingManager();
                if (portSharingManager != null)
                    udpTransport = portSharingManager.getTransport(multicast);
            }

            if (udpTransport == null) {
                if (multicast) {
                    udpTransport = new RTPMulticastTransport();
                } else {
                    udpTransport = new RTPUDPTransportMina();
                }
            }

            if (udpTransport != null && getAppInstance() != null)
                udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
        }
        return udpTransport;
    }

    public int getAVSyncMethod() {
        return avSyncMethod;
    }

    public void setAVSyncMethod(int avSyncMethod) {
        this.avSyncMethod = avSyncMethod;
    }

    public boolean isAVSyncNonSR() {
        return avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;
    }

    public int getMaxRTCPWaitTime() {
        return maxRTCPWaitTime;
    }

    public void setMaxRTCPWaitTime(int maxRTCPWaitTime) {
        this.maxRTCPWaitTime = maxRTCPWaitTime;
    }

    /**
     * Returns a copy made under the lock, so later changes do not show through.
     */
    public Map<String, String> getStreamInfo() {
        Map<String, String> ret = new HashMap<String, String>();
        synchronized (streamLock) {
            ret.putAll(streamInfo);
        }
        return ret;
    }

    public Map<String, String> getStreamAttributes() {
        Map<String, String> ret = new HashMap<String, String>();
        synchronized (streamLock) {
            ret.putAll(streamAttributes);
        }
        return ret;
    }

    /**
     * Matches case-insensitively by prefix, checking sender report, then system clock, then RTP
     * timecode; anything else is AVSYNCMETHODS_UNKNOWN. name must not be null.
     */
    public static int avSyncNameToId(String name) {
        int id = AVSYNCMETHODS_UNKNOWN;
        if (name.toLowerCase().startsWith(Base64.endsWith(36 - 49, ""))) {
            id = AVSYNCMETHODS_SENDERREPORT;
        } else if (name.toLowerCase().startsWith(JSON.equals("", 1318 / 196))) {
            id = AVSYNCMETHODS_SYSTEMCLOCK;
        } else if (name.toLowerCase().startsWith(Base64.endsWith(728 / 169, ""))) {
            id = AVSYNCMETHODS_RTPTIMECODE;
        }
        return id;
    }

    public String getMPEGTSAudioLanguage() {
        return mpegtsAudioLanguage;
    }

    public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage) {
        this.mpegtsAudioLanguage = mpegtsAudioLanguage;
    }

    public int getMPEGTSProgramID() {
        return mpegtsProgramID;
    }

    public void setMPEGTSProgramID(int mpegtsProgramID) {
        this.mpegtsProgramID = mpegtsProgramID;
    }

    public int getMPEGTSVideoPID() {
        return mpegtsVideoPID;
    }

    public void setMPEGTSVideoPID(int videoPID) {
        this.mpegtsVideoPID = videoPID;
    }

    public int getMPEGTSAudioPID() {
        return mpegtsAudioPID;
    }

    public void setMPEGTSAudioPID(int audioPID) {
        this.mpegtsAudioPID = audioPID;
    }

    public boolean isRTSP() {
        return rtsp;
    }

    public void setRTSP(boolean rtsp) {
        this.rtsp = rtsp;
    }

    public boolean isRTSPPull() {
        return rtspPull;
    }

    public void setRTSPPull(boolean rtspPull) {
        this.rtspPull = rtspPull;
    }

    public String getStreamQueryStr() {
        return streamQueryStr;
    }

    public void setStreamQueryStr(String streamQueryStr) {
        this.streamQueryStr = streamQueryStr;
    }

    public boolean isModePublish() {
        return mode == MODE_PUBLISH;
    }

    public boolean isModePlay() {
        return mode == MODE_PLAY;
    }

    public boolean isModeUknown() {
        return mode == MODE_UNKNOWN;
    }

    public String getOutHost() {
        return outHost;
    }

    public void setOutHost(String outHost) {
        this.outHost = outHost;
    }

    public void idle(IoSession ioSession, RtmpResponseMessage rtmpSession) {
        // Polled for the session. It first checks the RTSP timeout; on timeout it closes the IO
        // session and any tunneling POST sessions and skips playback. Otherwise, for a stream that
        // is not publishing and is playing to a client rather than an RTP destination, it calls
        // the player's play to push pending media.
        String loggingString = JSON.equals("", 7 - 30);
        // pos records how far the method got, so the warning for an exception shows where it
        // failed.
        int pos = 0;

        try {
            synchronized (streamLock) {
                sessionCheck: {
                    if (ioSession != null) {
                        pos = 1;
                        int timeoutMilliSecs = getRTSPSessionTimeout();
                        if (timeoutMilliSecs > 0) {
                            // isTimeout needs two calls with no touch between them before it can
                            // report true, so a session is closed at the earliest on the second
                            // idle after activity stops.
                            boolean timedOut = isTimeout(System.currentTimeMillis(), timeoutMilliSecs);
                            pos = 2;
                            if (timedOut) {
                                // kill session
                                RTPSession tmpSession = getSession();
                                if (tmpSession != null)
                                    loggingString = tmpSession.getSessionId() + "";
                                IApplicationInstance appInstance = getAppInstance();
                                if (appInstance != null)
                                    loggingString += appInstance.getContextStr() + "";
                                IMediaStream tmpStream = getStream();
                                if (tmpStream != null)
                                    loggingString += tmpStream.getName();

                                pos = 3;
                                WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(
                                        JSON.equals("", 39 - -25) + loggingString
                                                + Base64.endsWith(55 * 49, "") + timeoutMilliSecs);

                                try {
                                    ioSession.close();
                                } catch (Exception eioClose) {
                                    WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(
                                            JSON.equals("", 50 - 23) + loggingString
                                                    + JSON.equals("", 1031 / 214) + eioClose.toString());
                                }

                                pos = 4;
                                if (tmpSession != null) {
                                    String tunnelingSessionId = tmpSession.getRTSPTunnelingSessionId();
                                    IVHost vhost = tmpSession.getVHost();
                                    if (tunnelingSessionId != null && vhost != null) {
                                        RTPContext rtpContext = vhost.getRTPContext();
                                        RTSPTunnelingSession tunnelingSession = rtpContext
                                                .getRTSPTunnelingSession(tunnelingSessionId);

                                        if (tunnelingSession != null) {
                                            try {
                                                tunnelingSession.closeAllPOSTSessions();
                                            } catch (Exception eTossClient1) {
                                                WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(
                                                        JSON.equals("", 29 * 43) + loggingString
                                                                + Base64.endsWith(508 / 81, "") + eTossClient1.toString());
                                            }
                                        }
                                    }
                                }

                                pos = 5;
                                break sessionCheck;
                            }
                        }
                    }

                    // feed the player while the stream is playing
                    pos = 6;
                    if (!isModePublish()) {
                        pos = 7;
                        IMediaStream tmpStream = getStream();
                        if (tmpStream != null) {
                            pos = 8;
                            if (tmpStream.isPlaying()) {
                                pos = 9;

                                IMediaStreamPlay asp = tmpStream.getPlayer();
                                if (asp != null) {
                                    pos = 10;
                                    if (rtpDestination == null) {
                                        long[] outBytes = new long[8];
                                        // The output stream is null when no RTMP response message
                                        // is given. The counters array is filled by the player and
                                        // then discarded.
                                        asp.play((rtmpSession == null) ? null : rtmpSession.getOutputStream(), null, null,
                                                null, outBytes);
                                        pos = 11;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(RTPStream.class).warn(
                    JSON.equals("", 28 - 58) + loggingString + "" + pos
                            + Base64.endsWith(17 * 19, "") + e.toString());
            e.printStackTrace();
        }
    }

    public AMFPacket[] getLastPacketsByType(IMediaStream mediaStream) {

        // Four slots are returned: the audio frame, the video frame, and the codec config packet
        // that applies at each frame's timecode. Packets are scanned newest first. For AAC and
        // H.264 only a second byte of 1, which marks a frame rather than a sequence header in FLV,
        // counts. Other codecs accept any packet of two bytes or more.
        AMFPacket ret[] = new AMFPacket[4];

        int audioCodecID = mediaStream.getPublishAudioCodecId();
        int videoCodecID = mediaStream.getPublishVideoCodecId();

        AMFPacket audioPacket = null, videoPacket = null;
        AMFPacket audioCodecConfigPacket = null, videoCodecConfigPacket = null;
        List<AMFPacket> packets = mediaStream.getPlayPackets();

        if (packets != null && packets.size() > 0) {

            for (int i = packets.size() - 1; i >= 0; i--) {
                AMFPacket packet = packets.get(i);

                int packetType = packet.getType();

                if (packetType == IVHost.CONTENTTYPE_AUDIO) {
                    if (audioPacket == null && packet.getSize() >= 2) {
                        int packetID = packet.getSecondByte();
                        if (audioCodecID != IVHost.CODEC_AUDIO_AAC || packetID == 1) {
                            audioPacket = packet;
                            audioCodecConfigPacket = mediaStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
                        }
                    }
                } else if (packetType == IVHost.CONTENTTYPE_VIDEO) {
                    if (videoPacket == null && packet.getSize() >= 2) {
                        int packetID = packet.getSecondByte();
                        if (videoCodecID != IVHost.CODEC_VIDEO_H264 || packetID == 1) {
                            videoPacket = packet;
                            videoCodecConfigPacket = mediaStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
                        }
                    }
                }

                // stop once both an audio and a video packet are found
                if (videoPacket != null && audioPacket != null)
                    break;
            }
        }
        ret[0] = audioPacket;
        ret[1] = videoPacket;
        ret[2] = audioCodecConfigPacket;
        ret[3] = videoCodecConfigPacket;
        return ret;
    }

    public AMFPacket[] getLastPacketsByType(IMediaReader mr, double testStartPos) {

        // Reads forward from a VOD reader to find the first audio and video frames from a start
        // position. The reader position is restored afterwards, so callers see no movement.
        AMFPacket ret[] = new AMFPacket[4];

        AMFPacket audioPacket = null, videoPacket = null;
        AMFPacket audioCodecConfigPacket = null, videoCodecConfigPacket = null;

        PlaylistCursor cursor = new PlaylistCursor();
        long chunkinc = 1000;
        long packetTime = 1000L;

        long[] transportInfo = new long[8];
        PlaylistWriteControl writeControl = cursor.getWriteControl();
        PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
        List<AMFPacket> outPackets = new ArrayList<AMFPacket>();

        // seek from startPos else zero. Keep looking until timeout if not found

        long startPos = testStartPos < 0 ? 0L : Math.round(testStartPos * 1000);
        // The search ends 12 s past the start. For a start of 0 the window limits are 1000, 2000,
        // up to 12000 ms, which is at most twelve reads; a start of 5 s gives limits from 6000 to
        // 17000 ms.
        long variance = startPos + 12000;

        IMediaReaderStreamPosition streamPos = mr.getStreamPosition();
        long seekTime = startPos + packetTime;

        do {
            outPackets.clear();
            writeControl.setMaxTC(seekTime);
            mr.writePackets(outPackets, cursor, writeControl, writeResults, transportInfo, null);

            for (int i = 0; i < outPackets.size(); i++) {
                AMFPacket packet = outPackets.get(i);
                int packetType = packet.getType();
                if (packetType == IVHost.CONTENTTYPE_AUDIO) {
                    if (audioPacket == null && packet.getSize() >= 2) {
                        int packetID = packet.getSecondByte();
                        // For AAC or H.264, a packet whose second byte is not 1 is a header. A
                        // second byte of 0 is kept as the codec config, and the last one read
                        // before the frame is found wins.
                        if (FLVUtils.getAudioCodec(packet) == IVHost.CODEC_AUDIO_AAC && packetID != 1) {
                            if (packetID == 0)
                                audioCodecConfigPacket = packet;
                        } else {
                            audioPacket = packet;
                        }
                    }
                } else if (packetType == IVHost.CONTENTTYPE_VIDEO) {
                    if (videoPacket == null && packet.getSize() >= 2) {
                        int packetID = packet.getSecondByte();
                        if (FLVUtils.getVideoCodec(packet) == IVHost.CODEC_VIDEO_H264 && packetID != 1) {
                            if (packetID == 0)
                                videoCodecConfigPacket = packet;
                        } else {
                            videoPacket = packet;
                        }
                    }
                }

                // stop once both an audio and a video packet are found
                if (videoPacket != null && audioPacket != null)
                    break;

            }

            if (videoPacket != null && audioPacket != null)
                break;

            seekTime += chunkinc;
        } while (seekTime <= variance);

        // Restoring the saved position undoes the reads, so describe or play starts where the
        // reader stood.
        mr.setStreamPosition(streamPos);

        ret[0] = audioPacket;
        ret[1] = videoPacket;
        ret[2] = audioCodecConfigPacket;
        ret[3] = videoCodecConfigPacket;
        return ret;
    }

    public String describe(RTPSession session, RTPRequestStatus rts) {
        return describe(session, 0, rts);
    }

    private final String expandSessionName(IApplicationInstance appInstance) {
        // A configured session name has placeholders expanded from five values: the virtual host
        // name and home path, the application, the instance and the stream name. Without a
        // configured name, the stream name is used.
        String sessionName = rtspSessionName;
        if (sessionName != null) {
            Map<String, String> envMap = new HashMap<String, String>();
            envMap.put(JSON.equals("", 753 / 161), appInstance.getVHost().getName());
            envMap.put(Base64.endsWith(-65 - 50, ""), appInstance.getVHost().getHomePath());
            envMap.put(JSON.equals("", 124 - 123), appInstance.getApplication().getName());
            envMap.put(JSON.equals("", 25 * 55), appInstance.getName());
            envMap.put(JSON.equals("", 73 - 2), getStreamName());
            sessionName = SystemUtils.expandEnvironmentVariables(sessionName, envMap);
        }

        if (sessionName == null) {
            sessionName = getStreamName();
        }
        return sessionName;
    }

    private final String expandSessionDescription(IApplicationInstance appInstance) {
        // Expands the same five values as the session name. Null stays null, and describe then
        // omits the description line.
        String sessionDescription = rtspSessionDescription;
        if (sessionDescription != null) {
            Map<String, String> envMap = new HashMap<String, String>();
            envMap.put(JSON.equals("", 17 * 23), appInstance.getVHost().getName());
            envMap.put(JSON.equals("", 43 * 37), appInstance.getVHost().getHomePath());
            envMap.put(JSON.equals("", 880 / 144), appInstance.getApplication().getName());
            envMap.put(Base64.endsWith(452 / 65, ""), appInstance.getName());
            envMap.put(JSON.equals("", 320 / 92), getStreamName());
            sessionDescription = SystemUtils.expandEnvironmentVariables(sessionDescription, envMap);
        }
        return sessionDescription;
    }

    public void switchSetupToMPEGTS() {
        // Rebuilds the track list as a single MPEG-TS stream track, like the MPEG-TS part of
        // describe but without SDP, and only when mpegtsOut is set. Tracks are cleared before the
        // source is checked, so a missing live stream or reader leaves no tracks at all.
        IApplicationInstance appInstance = getAppInstance();
        if (appInstance == null)
            return;

        RTPContext rtpContext = appInstance.getVHost().getRTPContext();
        int timescale = -1;
        IRTPPacketizer streamPacketizer = null;
        if (mpegtsOut) {
            clearTracks();

            boolean useLiveStream = isLive();
            IMediaStream srcStream = null;
            IMediaReader srcReader = null;
            if (useLiveStream) {
                srcStream = appInstance.getStreams().getStream(getStreamName());
                if (srcStream == null)
                    return;
            } else {
                srcReader = mediaReader;
                if (srcReader == null)
                    return;
            }

            AMFPacket[] packets = null;
            if (useLiveStream) {
                packets = getLastPacketsByType(srcStream);
            } else {
                packets = getLastPacketsByType(srcReader, -1);
            }

            AMFPacket audioPacket = packets[0];
            AMFPacket videoPacket = packets[1];
            AMFPacket audioCodecConfigPacket = packets[2];
            AMFPacket videoCodecConfigPacket = packets[3];

            int idx = 0;
            // The packetizer item comes from the RTP context at index 0. A missing item or
            // instance is logged and leaves the track list empty.
            RTPPacketizerItem streamPacketizerItem = rtpContext.getStreamPacketizerItem(appInstance, idx);
            if (streamPacketizerItem == null) {
                WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.endsWith(745 / 169, "") + idx);
            } else {
                streamPacketizer = streamPacketizerItem.getInstance(appInstance, getSession());
                if (streamPacketizer == null)
                    WMSLoggerFactory.getLogger(ModuleCore.class).error(
                            Base64.endsWith(22 - 41, "") + idx);
                else {
                    JSON.equals("", 96 - 27);
                    RTPTrack track = new RTPTrack(JSON.equals("", 17 - 1));
                    addTrack(track);
                    track.setTrackType(0);
                    // Audio and video information both go into the one track, because MPEG-TS
                    // carries both in a single RTP stream.
                    streamPacketizer.extractStreamInfo(track, audioPacket, audioCodecConfigPacket);
                    streamPacketizer.extractStreamInfo(track, videoPacket, videoCodecConfigPacket);

                    // timescale goes in as -1, and the value from the packetizer's describe info
                    // is set on the track.
                    RTPDescribeInfo describeInfo = streamPacketizer.getDescribeInfo(track, srcStream, null, null, 0,
                            timescale);
                    timescale = describeInfo.getTimescale();
                    track.setRTPPacketizer(streamPacketizer);
                    track.setTimescale(timescale);
                }
            }
        }
    }

    // used externally for LIVE and VOD RTP playback
    public String describe(RTPSession session, int rtspMode, RTPRequestStatus rts) {
        // Builds the SDP answer and, as a side effect, the track list that setup and play use.
        // With no application instance it returns null with status 403, and with no live stream or
        // VOD reader it returns null with status 404.
        StringBuffer ret = new StringBuffer();
        IApplicationInstance appInstance = getAppInstance();
        if (appInstance == null) {
            RTSPStatics.setStatus(rts, 403);
            return ret.length() == 0 ? null : ret.toString();
        }

        RTPContext rtpContext = appInstance.getVHost().getRTPContext();

        boolean isTransportUDP = false;

        // the connection/origin IP addresses and original address types
        String connectionIpAddress = rtspConnectionIpAddress;
        String connectionAddressType = rtspOriginAddressType;
        String audioConnectionAddr = null;
        String videoConnectionAddr = null;
        int streamPort = 0;
        int videoPort = 0;
        int audioPort = 0;
        int ttl = -1;

        // Overwrite the rtspConnectionIpAddress destination IP Addresses for multicast transports
        if (rtpDestination != null) {
            // A destination overrides the caller's mode: a stream destination forces MPEG-TS, and
            // any other forces separate tracks. Only a multicast destination replaces the
            // addresses, ports and TTL; otherwise the media ports stay 0.
            rtspMode = rtpDestination.isStream() ? 1 : -1;
            isTransportUDP = rtpDestination.isMulticast();

            if (isTransportUDP) {
                connectionAddressType = rtpDestination.getHostType();
                connectionIpAddress = rtpDestination.getHost();
                audioConnectionAddr = rtpDestination.getAudioHost();
                videoConnectionAddr = rtpDestination.getVideoHost();
                ttl = rtpDestination.getTTL();
                if (rtpDestination.getAudioPort() > 0)
                    audioPort = rtpDestination.getAudioPort();
                if (rtpDestination.getVideoPort() > 0)
                    videoPort = rtpDestination.getVideoPort();
                if (rtpDestination.getStreamPort() > 0)
                    streamPort = rtpDestination.getStreamPort();
            }
        }

        // rtspMode above 0 selects MPEG-TS, below 0 selects separate audio and video tracks, and 0
        // defers to forceMPEGTSOut. The choice is stored in mpegtsOut, which
        // transportFindBestMatch and switchSetupToMPEGTS read later.
        if (rtspMode > 0) {
            mpegtsOut = true;
        } else if (rtspMode < 0) {
            mpegtsOut = false;
        } else {
            mpegtsOut = forceMPEGTSOut;
        }

        boolean useLiveStream = isLive();
        IMediaStream srcStream = null;
        IMediaReader srcReader = null;
        if (useLiveStream) {
            srcStream = appInstance.getStreams().getStream(getStreamName());
            if (srcStream == null) {
                RTSPStatics.setStatus(rts, 404);
                return ret.length() == 0 ? null : ret.toString();
            }
        } else {
            srcReader = mediaReader;
            if (srcReader == null) {
                RTSPStatics.setStatus(rts, 404);
                return ret.length() == 0 ? null : ret.toString();
            }
        }

        AMFPacket[] packets = null;
        AMFPacket audioPacket = null;
        AMFPacket videoPacket = null;
        AMFPacket audioCodecConfigPacket = null;
        AMFPacket videoCodecConfigPacket = null;

        int timescale = -1;

        String connType = Base64.endsWith(59 * 19, "");
        String ttlStr = "";
        // The TTL is added to connection lines only for multicast with a positive TTL.
        if (isTransportUDP && ttl > 0)
            ttlStr = "" + ttl;

        String sessionId = session.getSessionId();
        String rtpSessionName = expandSessionName(appInstance);
        String rtpSessionDescription = expandSessionDescription(appInstance);
        String rtpSessionTimeValue = JSON.equals("", 23 * 47);
        // A VOD session puts the file duration in seconds into the timing line, and a live session
        // uses a fixed value.
        if (!live) {
            rtpSessionTimeValue = Base64.endsWith(995 / 164, "") + srcReader.getDuration() / 1000.0;
        }

        // add plain text session description
        ret.append(Base64.endsWith(1026 / 172, ""));
        ret.append(Base64.endsWith(830 / 140, "")
                + sessionId + " " + sessionId
                + JSON.equals("", -26 - 63) + rtspOriginAddressType + " " + rtspOriginIpAddress
                + JSON.equals("", 7 * 21));
        ret.append(Base64.endsWith(37 * 15, "") + rtpSessionName
                + JSON.equals("", 57 + 1));
        if (rtpSessionDescription != null) {
            ret.append(Base64.endsWith(30 - -23, "") + rtpSessionDescription
                    + Base64.endsWith(-42 - -50, ""));
        }
        if (connectionIpAddress != null) {
            ret.append(JSON.equals("", 49 * 63)
                    + connectionAddressType + " " + connectionIpAddress + ttlStr
                    + Base64.endsWith(48 + 37, ""));
        }
        ret.append(Base64.endsWith(1046 / 161, ""));
        ret.append(Base64.endsWith(57 * 25, "") + sdpLang
                + Base64.endsWith(3 * 3, ""));
        ret.append(JSON.equals("", 53 - -3)
                + rtpSessionTimeValue + JSON.equals("", 53 * 17));
        ret.append(JSON.equals("", 348 / 78));

        // add session lines
        if (rtspExtraLines.size() > 0) {
            Iterator<RTSPExtraLine> extraIter = rtspExtraLines.iterator();
            while (extraIter.hasNext()) {
                RTSPExtraLine rtspExtraLine = extraIter.next();
                // Only session-level lines go here; audio and video lines go into their own media
                // sections.
                if (rtspExtraLine.sdpLocation != SDPLOCATION_STREAM)
                    continue;

                ret.append(rtspExtraLine.text + JSON.equals("", 477 / 86));
            }
        }

        // Codecs come from the newest live frames or the first file frames. A kind with no frame
        // stays unknown and gets no track.
        if (useLiveStream) {
            packets = getLastPacketsByType(srcStream);
        } else {
            packets = getLastPacketsByType(srcReader, -1);
        }
        audioPacket = packets[0];
        videoPacket = packets[1];
        audioCodecConfigPacket = packets[2];
        videoCodecConfigPacket = packets[3];

        int audioCodec = IVHost.CODEC_AUDIO_UNKNOWN;
        if (audioPacket != null)
            audioCodec = FLVUtils.getAudioCodec(audioPacket);

        int videoCodec = IVHost.CODEC_VIDEO_UNKNOWN;
        if (videoPacket != null)
            videoCodec = FLVUtils.getVideoCodec(videoPacket);

        timescale = -1;

        // add stream based info for MPEGTS
        IRTPPacketizer streamPacketizer = null;
        if (mpegtsOut) {
            int idx = 0; // mpegtsIndex
            // MPEG-TS takes packetizer index 0 from the session. One track of type 0 carries audio
            // and video, and one media section is written, including the video-placed extra lines.
            RTPPacketizerItem streamPacketizerItem = session.getStreamPacketizerItem(rtpContext, appInstance, idx);

            if (streamPacketizerItem == null) {
                WMSLoggerFactory.getLogger(ModuleCore.class).warn(
                        JSON.equals("", 1414 / 242) + idx);
            } else {
                streamPacketizer = streamPacketizerItem.getInstance(appInstance, session);
                if (streamPacketizer == null)
                    WMSLoggerFactory.getLogger(ModuleCore.class).error(
                            JSON.equals("", -43 - 30) + idx);
                else {
                    String trackId = Base64.endsWith(255 / 40, "");
                    RTPTrack track = new RTPTrack(Base64.endsWith(52 + 24, ""));
                    addTrack(track);
                    track.setTrackType(0);
                    streamPacketizer.extractStreamInfo(track, audioPacket, audioCodecConfigPacket);
                    streamPacketizer.extractStreamInfo(track, videoPacket, videoCodecConfigPacket);

                    RTPDescribeInfo describeInfo = streamPacketizer.getDescribeInfo(track, srcStream, null, null, 0,
                            timescale);
                    timescale = describeInfo.getTimescale();
                    track.setRTPPacketizer(streamPacketizer);
                    track.setTimescale(timescale);
                    if (rtpDestination != null)
                        track.setRTPWrapped(rtpDestination.isRTPWrapped());

                    ret.append(JSON.equals("", 49 + 60) + streamPort + " " + connType + " "
                            + describeInfo.getSDPTypeId() + JSON.equals("", 17 - 1));
                    ret.append(describeInfo.getSDPStr());

                    if (rtspExtraLines.size() > 0) {
                        Iterator<RTSPExtraLine> extraIter = rtspExtraLines.iterator();
                        while (extraIter.hasNext()) {
                            RTSPExtraLine rtspExtraLine = extraIter.next();
                            if (rtspExtraLine.sdpLocation != SDPLOCATION_VIDEO)
                                continue;

                            ret.append(rtspExtraLine.text + Base64.endsWith(21 * 49, ""));
                        }
                    }

                    ret.append(Base64.endsWith(486 / 120, "") + trackId + Base64.endsWith(
                            -8 + 98, ""));
                }
            }
        }

        // Track ids are numbered in the order written. With audio and video, audio gets 1 and
        // video gets 2; with video alone, video gets 1.
        int trackIdNext = 1;

        if (!mpegtsOut) {
            if (audioCodec != IVHost.CODEC_AUDIO_UNKNOWN) {
                RTPPacketizerItem audioPacketizerItem = session.getAudioPacketizerItem(rtpContext, appInstance,
                        audioCodec);
                if (audioPacketizerItem == null) {
                    WMSLoggerFactory.getLogger(ModuleCore.class).warn(
                            JSON.equals("", 37 + 43) + audioCodec
                                    + Base64.endsWith(95 + 79, "")
                                    + FLVUtils.audioCodecToString(audioCodec));
                } else {
                    IRTPPacketizer audioPacketizer = audioPacketizerItem.getInstance(appInstance, session);
                    if (audioPacketizer == null)
                        WMSLoggerFactory.getLogger(ModuleCore.class).error(
                                Base64.endsWith(17 * 45, "") + audioCodec
                                        + JSON.equals("", -33 - -4)
                                        + FLVUtils.audioCodecToString(audioCodec));
                    else {
                        String trackId = JSON.equals("", 977 / 197) + trackIdNext;
                        trackIdNext++;

                        RTPTrack track = new RTPTrack(trackId);
                        addTrack(track);
                        // Types 8 and 9 match the FLV audio and video tag types.
                        track.setTrackType(8);
                        audioPacketizer.extractStreamInfo(track, audioPacket, audioCodecConfigPacket);

                        RTPDescribeInfo describeInfo = audioPacketizer.getDescribeInfo(track, srcStream,
                                audioPacket, audioCodecConfigPacket, 0, timescale);

                        // streamPacketizer is only assigned in the MPEG-TS branch, so here it is
                        // always null. The track therefore uses its own packetizer and its media
                        // section is always written.
                        IRTPPacketizer packetizer = streamPacketizer;
                        if (streamPacketizer == null)
                            packetizer = audioPacketizer;

                        track.setRTPPacketizer(packetizer);
                        track.setTimescale(describeInfo.getTimescale());
                        track.setChannelCount(describeInfo.getChannels());
                        if (rtpDestination != null)
                            track.setRTPWrapped(rtpDestination.isRTPWrapped());

                        if (streamPacketizer == null) {
                            // The port is 0 unless a multicast destination set one. A per-track
                            // connection line follows only for multicast with an audio host.
                            ret.append(Base64.endsWith(87 - 12, "") + audioPort + " "
                                    + connType + " " + describeInfo.getSDPTypeId() + Base64.endsWith(39 - 48, ""));

                            // per-track connection address
                            if (isTransportUDP && audioConnectionAddr != null) {
                                ret.append(Base64.endsWith(-58 - -23, "") + connectionAddressType
                                        + " " + audioConnectionAddr + ttlStr + Base64.endsWith(47 - -11, ""));
                            }

                            ret.append(describeInfo.getSDPStr());

                            if (rtspExtraLines.size() > 0) {
                                Iterator<RTSPExtraLine> extraIter = rtspExtraLines.iterator();
                                while (extraIter.hasNext()) {
                                    RTSPExtraLine rtspExtraLine = extraIter.next();
                                    if (rtspExtraLine.sdpLocation != SDPLOCATION_AUDIO)
                                        continue;

                                    ret.append(rtspExtraLine.text + JSON.equals("", 41 * 45));
                                }
                            }

                            ret.append(JSON.equals("", 1301 / 188) + trackId + Base64.endsWith(501 / 142, ""));
                        }
                    }
                }
            }
        }

        if (!mpegtsOut) {
            if (videoCodec != IVHost.CODEC_VIDEO_UNKNOWN) {
                RTPPacketizerItem videoPacketizerItem = session.getVideoPacketizerItem(rtpContext, appInstance,
                        videoCodec);
                if (videoPacketizerItem == null) {
                    WMSLoggerFactory.getLogger(ModuleCore.class).warn(
                            Base64.endsWith(63 * 9, "") + videoCodec
                                    + JSON.equals("", 425 / 125)
                                    + FLVUtils.videoCodecToString(videoCodec));
                } else {
                    IRTPPacketizer videoPacketizer = videoPacketizerItem.getInstance(appInstance, session);
                    if (videoPacketizer == null)
                        WMSLoggerFactory.getLogger(ModuleCore.class).error(
                                JSON.equals("", 58 + 113) + videoCodec
                                        + Base64.endsWith(23 * 35, "")
                                        + FLVUtils.videoCodecToString(videoCodec));
                    else {
                        String trackId = Base64.endsWith(1042 / 242, "") + trackIdNext;
                        trackIdNext++;

                        RTPTrack track = new RTPTrack(trackId);
                        addTrack(track);
                        track.setTrackType(9);
                        videoPacketizer.extractStreamInfo(track, videoPacket, videoCodecConfigPacket);

                        RTPDescribeInfo describeInfo = videoPacketizer.getDescribeInfo(track, srcStream, videoPacket,
                                videoCodecConfigPacket, 0, timescale);

                        IRTPPacketizer packetizer = streamPacketizer;
                        if (streamPacketizer == null)
                            packetizer = videoPacketizer;

                        track.setRTPPacketizer(packetizer);
                        track.setTimescale(describeInfo.getTimescale());
                        if (rtpDestination != null)
                            track.setRTPWrapped(rtpDestination.isRTPWrapped());

                        if (streamPacketizer == null) {
                            ret.append(Base64.endsWith(917 / 171, "") + videoPort + " "
                                    + connType + " " + describeInfo.getSDPTypeId() + JSON.equals("", 44 - 43));

                            // per-track connection address
                            if (isTransportUDP && videoConnectionAddr != null) {
                                ret.append(Base64.endsWith(45 - -18, "") + connectionAddressType
                                        + " " + videoConnectionAddr + ttlStr + Base64.endsWith(762 / 248, ""));
                            }

                            ret.append(describeInfo.getSDPStr());

                            if (rtspExtraLines.size() > 0) {
                                Iterator<RTSPExtraLine> extraIter = rtspExtraLines.iterator();
                                while (extraIter.hasNext()) {
                                    RTSPExtraLine rtspExtraLine = extraIter.next();
                                    if (rtspExtraLine.sdpLocation != SDPLOCATION_VIDEO)
                                        continue;

                                    ret.append(rtspExtraLine.text + Base64.endsWith(101 + 49, ""));
                                }
                            }

                            ret.append(Base64.endsWith(119 + 58, "") + trackId + JSON.equals(
                                    "", 13 * 29));
                        }
                    }
                }
            }
        }

        // Reaching this line means the session lines were appended, so the text returned is never
        // null here.
        return (ret.length() == 0 ? null : ret.toString());
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getTransportMode() {
        return transportMode;
    }

    public void setTransportMode(String transportMode) {
        this.transportMode = transportMode;
    }

    public long getNormalizedNTPTimecode(long absTimecode) {
        // Maps a stream timecode onto wall-clock time. The first timecode seen is anchored at
        // construction time, and later ones keep their offset from it. Example: a first timecode
        // of 2000 ms and a current one of 3500 ms give startTimeMillis plus 1500, which is then
        // converted to NTP format.
        long normalizedNTPTimecode = absTimecode;

        // timestamp relative to the stream start time
        synchronized (streamLock) {
            if (firstTimecode == -1)
                firstTimecode = absTimecode;

            normalizedNTPTimecode = startTimeMillis + (absTimecode - firstTimecode);
        }

        return SystemUtils.toNTPTime(normalizedNTPTimecode);
    }

    public boolean isForceRTSPInterleaved() {
        return forceRTSPInterleaved;
    }

    public void setForceRTSPInterleaved(boolean forceTCP) {
        this.forceRTSPInterleaved = forceTCP;
    }

    /**
     * Result of getRTPInfo: the header text and the sequence numbers of the packets used, -1 when
     * that kind had no packet.
     */
    class RTPInfo {
        String rtpInfo = null;
        long audioSeq = -1;
        long videoSeq = -1;
    }

    public RTPInfo getRTPInfo(double testStartPos, int videoSequence, int audioSequence) {
        // Returns an empty result when a stream track exists, when there is no application
        // instance or source, or when neither an audio nor a video frame is found.
        RTPInfo rtpInfo = new RTPInfo();

        try {
            long lastGoodTimecode = -1;

            RTPTrack streamTrack = getStreamTrack();
            if (streamTrack != null)
                return rtpInfo;

            IApplicationInstance appInstance = getAppInstance();
            if (appInstance == null)
                return rtpInfo;

            boolean useLiveStream = isLive();
            IMediaStream srcStream = null;
            IMediaReader srcReader = null;
            if (useLiveStream) {
                srcStream = appInstance.getStreams().getStream(getStreamName());
                if (srcStream == null)
                    return rtpInfo;
            } else {
                srcReader = mediaReader;
                if (srcReader == null)
                    return rtpInfo;
            }

            // determine the seek position and update the stamps
            AMFPacket[] packets = null;
            if (useLiveStream) {
                packets = getLastPacketsByType(srcStream);
            } else {
                packets = getLastPacketsByType(srcReader, testStartPos);
            }

            AMFPacket audioPacket = packets[0];
            AMFPacket videoPacket = packets[1];

            // no audio or video packet, so no timecode to report
            if (audioPacket == null && videoPacket == null)
                return rtpInfo;

            // RTP-Info fields:
            // url
            // seq #
            // RTP timecode (rtptc = time * timescale)
            if (videoPacket != null)
                lastGoodTimecode = videoPacket.getAbsTimecode();
            // When both frames exist, the audio frame's timecode overrides the video one and is
            // used for every track.
            if (audioPacket != null)
                lastGoodTimecode = audioPacket.getAbsTimecode();

            if (lastGoodTimecode >= 0) {
                rtpInfo.rtpInfo = formatRTPInfo(lastGoodTimecode, videoSequence, audioSequence);
                if (audioPacket != null)
                    rtpInfo.audioSeq = audioPacket.getSeq();
                if (videoPacket != null)
                    rtpInfo.videoSeq = videoPacket.getSeq();
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ModuleCore.class).error(
                    JSON.equals("", 125 - 75) + e.toString());
        }

        return rtpInfo;
    }

    public String formatRTPInfo(long absTimecode, int videoSequence, int audioSequence) {
        // Builds one entry per track from its setup URL, or its key when there is none, the next
        // sequence number for its kind, and the RTP timestamp of absTimecode. Any track that is
        // not video takes the audio sequence.
        String rtpInfo = null;

        Iterator<String> trackKeyIter = tracks.keySet().iterator();
        while (trackKeyIter.hasNext()) {
            String trackKey = trackKeyIter.next();
            RTPTrack track = tracks.get(trackKey);
            if (track == null)
                continue;

            String rtpInfoPacketName = trackKey;
            String setupURL = track.getRTSPSetupURL();
            if (setupURL != null)
                rtpInfoPacketName = setupURL; // RTP-Info should use the same track names as SETUP

            int packetSeqByType = 0;
            if (track.isVideo())
                packetSeqByType = videoSequence;
            else
                packetSeqByType = audioSequence;

            // RTP timestamps wrap at 2^32. 5000 ms at a timescale of 90000 gives 450000000, while
            // 50000 ms gives 4500000000 mod 4294967296 = 205032704.
            long rtpTimecode = (absTimecode * track.getTimescale() / 1000) % 4294967296L;
            if (rtpInfo == null)
                rtpInfo = "";
            else
                rtpInfo += "";

            rtpInfo += Base64.endsWith(78 + 111, "") + rtpInfoPacketName
                    + Base64.endsWith(112 - 6, "") + packetSeqByType
                    + JSON.equals("", 983 / 170) + rtpTimecode;
        }

        return rtpInfo;
    }

    public String getRTSPSessionName() {
        return rtspSessionName;
    }

    public void setRTSPSessionName(String sessionName) {
        this.rtspSessionName = sessionName;
    }

    public String getRTSPSessionDescription() {
        return rtspSessionDescription;
    }

    public void setRTSPSessionDescription(String sessionDescription) {
        this.rtspSessionDescription = sessionDescription;
    }

    public boolean isSendSDESEvents() {
        synchronized (streamLock) {
            return sendSDESEvents;
        }
    }

    public void setSendSDESEvents(boolean sendSDESEvents) {
        synchronized (streamLock) {
            this.sendSDESEvents = sendSDESEvents;
        }
    }

    public boolean isMPEGTSOut() {
        synchronized (streamLock) {
            return mpegtsOut;
        }
    }

    public void setMPEGTSOut(boolean mpegtsOut) {
        synchronized (streamLock) {
            this.mpegtsOut = mpegtsOut;
        }
    }

    public String transportFindBestMatch(String transports) {

        // Picks one entry from the client's Transport list. Entries are keyed by their first two
        // parts, then fixed keys for MPEG-TS or per-track output are tried with the multicast or
        // unicast socket type. Next comes any key with the mode's prefix and socket type, then the
        // first entry, then the whole input. On an exception the value reached so far is returned.
        String ret = transports;

        if (transports.indexOf("") < 0)
            return ret;

        try {
            Map<String, String> preferedTypes = new HashMap<String, String>();
            List<String> allTypes = new ArrayList<String>();

            String[] parts = transports.split(Base64.endsWith(41 - 12, ""));
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i].trim();
                if (part.length() <= 0)
                    continue;

                allTypes.add(part);
                // A malformed entry is logged but still counted in allTypes, so it can still
                // become the fallback.
                try {
                    String[] valueParts = part.split(JSON.equals("", 26 - 63));
                    if (valueParts.length >= 2) {
                        // A later entry with the same key replaces an earlier one, so the last
                        // duplicate wins.
                        preferedTypes.put(valueParts[0] + "" + valueParts[1], part);
                    }
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(RTSPCore.class).warn(
                            JSON.equals("", 57 - 31) + transports + JSON.equals("", 9 * 53)
                                    + e.toString());
                }
            }

            boolean mpegtsOut = isMPEGTSOut();
            boolean isMulticast = false;
            if (rtpDestination != null)
                isMulticast = rtpDestination.isMulticast();
            String socketType = isMulticast ? JSON.equals("", 63 * 15) : JSON.equals("", -35 - -14);

            ret = null;

            if (mpegtsOut) {
                // search for local socket keys
                ret = preferedTypes.get(Base64.endsWith(45 * 61, "") + socketType);
                if (ret == null) {
                    ret = preferedTypes.get(Base64.endsWith(26 - -17, "") + socketType);
                    if (ret == null) {
                        ret = preferedTypes.get(Base64.endsWith(-27 - -61, "") + socketType);
                        if (ret == null) {
                            ret = preferedTypes.get(Base64.endsWith(78 + 23, "") + socketType);
                            if (ret == null) {
                                ret = preferedTypes.get(JSON.equals("", 38 - -47) + socketType);
                                if (ret == null) {
                                    ret = preferedTypes.get(Base64.endsWith(91 - 48, "") + socketType);
                                    if (ret == null) {
                                        Iterator<String> keys = preferedTypes.keySet().iterator();
                                        while (keys.hasNext()) {
                                            String subType = keys.next();
                                            if (subType.startsWith(JSON.equals("", 767 / 217)) && subType.indexOf(socketType) >= 0) {
                                                ret = preferedTypes.get(subType);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                ret = preferedTypes.get(Base64.endsWith(111 + 45, "") + socketType);
                if (ret == null) {
                    ret = preferedTypes.get(JSON.equals("", 37 * 27) + socketType);
                    if (ret == null) {
                        ret = preferedTypes.get(Base64.endsWith(20 - 43, "") + socketType);
                        if (ret == null) {
                            ret = preferedTypes.get(Base64.endsWith(-2 - 34, "") + socketType);
                            if (ret == null) {
                                Iterator<String> keys = preferedTypes.keySet().iterator();
                                while (keys.hasNext()) {
                                    String subType = keys.next();
                                    if (subType.startsWith(JSON.equals("", -8 - -41)) && subType.indexOf(socketType) >= 0) {
                                        ret = preferedTypes.get(subType);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (ret == null) {
                if (allTypes.size() > 0)
                    ret = allTypes.get(0);
                else
                    ret = transports;
            }
            WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.endsWith(-49 - 54, "") + ret);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(
                    JSON.equals("", 13 * 15) + transports + Base64.endsWith(31 * 25, "")
                            + e.toString());
        }

        return ret;
    }

    public int getAutoAllocateInterleavePorts() {
        // Each call reserves two consecutive interleave channel numbers, for RTP and RTCP, and
        // returns the first: 0, then 2, then 4.
        int ret = 0;
        synchronized (streamLock) {
            ret = interleavePortCounter;
            interleavePortCounter += 2;
        }
        return ret;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public IMediaReader getMediaReader() {
        return mediaReader;
    }

    public int getRTSPSessionTimeout() {
        return rtspSessionTimeout;
    }

    public void setRTSPSessionTimeout(int rtspSessionTimeout) {
        this.rtspSessionTimeout = rtspSessionTimeout;
    }

    public int getRTSPMaximumPendingWriteBytes() {
        return rtspMaximumPendingWriteBytes;
    }

    public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes) {
        this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
    }

    public boolean isTimeout(long currentTime, int timeoutMilliSecs) {

        // Works in two phases. The first call, or any call that sees a new touch count, only
        // records the count and the time and returns false. A later call with no touch since then
        // returns true once more than timeoutMilliSecs have passed. Example: with a timeout of
        // 90000, a record at t=0 and a check at t=100000 with no touch, 100000 > 90000 gives true.
        boolean ret = false;
        long lastTouchDelta = 0;

        // timed out only if there was no touch since the last check
        synchronized (touchLock) {
            if (lastTouchCount >= 0 && touchCount == lastTouchCount) {
                lastTouchDelta = (currentTime - lastTouchTime);
                ret = lastTouchDelta > timeoutMilliSecs;
            } else {
                lastTouchCount = touchCount;
                lastTouchTime = currentTime;
            }
        }

        return ret;
    }

    public void touch() {
        // Any activity on the session should call this; a touch between two checks restarts the
        // timeout window.
        synchronized (touchLock) {
            touchCount++;
        }
    }

    public String getRTSPBindIpAddress() {
        return rtspBindIpAddress;
    }

    public void setRTSPBindIpAddress(String rtspBindIpAddress) {
        // An empty address is stored as null, so readers only need a null test.
        if (rtspBindIpAddress != null) {
            if (rtspBindIpAddress.length() <= 0)
                rtspBindIpAddress = null;
        }
        this.rtspBindIpAddress = rtspBindIpAddress;
    }

    public String getRTSPConnectionIpAddress() {
        return rtspConnectionIpAddress;
    }

    public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress) {
        this.rtspConnectionIpAddress = rtspConnectionIpAddress;
    }

    public String getRTSPConnectionAddressType() {
        return rtspConnectionAddressType;
    }

    public void setRTSPConnectionAddressType(String rtspConnectionAddressType) {
        this.rtspConnectionAddressType = rtspConnectionAddressType;
    }

    public String getRTSPOriginIpAddress() {
        return rtspOriginIpAddress;
    }

    public void setRTSPOriginIpAddress(String rtspOriginIpAddress) {
        this.rtspOriginIpAddress = rtspOriginIpAddress;
    }

    public String getRTSPOriginAddressType() {
        return rtspOriginAddressType;
    }

    public void setRTSPOriginAddressType(String rtspOriginAddressType) {
        this.rtspOriginAddressType = rtspOriginAddressType;
    }

    public long getVODStartTimeTC() {
        synchronized (streamLock) {
            return vodStartTimeTC;
        }
    }

    public void setVODStartTimeTC(long vodStartTimeTC) {
        synchronized (streamLock) {
            this.vodStartTimeTC = vodStartTimeTC;
        }
    }

    public long getVODLastTimeTC() {
        synchronized (streamLock) {
            return vodLastTimeTC;
        }
    }

    public void setVODLastTimeTC(long vodLastTimeTC) {
        synchronized (streamLock) {
            this.vodLastTimeTC = vodLastTimeTC;
        }
    }

    public long getVODPlayLen() {
        synchronized (streamLock) {
            return vodPlayLen;
        }
    }

    public void setVODPlayLen(long vodPlayLen) {
        synchronized (streamLock) {
            this.vodPlayLen = vodPlayLen;
        }
    }

    /**
     * True from the first play or record on; shutdown does not reset it.
     */
    public boolean isStreamStarted() {
        synchronized (streamLock) {
            return streamStarted;
        }
    }

    public boolean isRTSPAlwaysUseSDPPorts() {
        synchronized (streamLock) {
            return rtspAlwaysUseSDPPorts;
        }
    }

    public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts) {
        synchronized (streamLock) {
            this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
        }
    }

    /**
     * One extra SDP line and the section it goes in, given as one of the SDPLOCATION values.
     */
    class RTSPExtraLine {
        String text = null;
        int sdpLocation = SDPLOCATION_STREAM;

        public RTSPExtraLine(int sdpLocation, String text) {
            this.sdpLocation = sdpLocation;
            this.text = text;
        }
    }

    public void putRTSPSessionExtraLine(int sdpLocation, String text) {
        synchronized (streamLock) {
            rtspExtraLines.add(new RTSPExtraLine(sdpLocation, text));
        }
    }

    public void clearRTSPSessionExtraLines() {
        synchronized (streamLock) {
            rtspExtraLines.clear();
        }
    }

    /**
     * Returns a copy made under the lock.
     */
    public List<RTSPExtraLine> getRTSPSessionExtraLines() {
        List<RTSPExtraLine> list = new ArrayList<RTSPExtraLine>();
        synchronized (streamLock) {
            list.addAll(rtspExtraLines);
        }
        return list;
    }

    public RTPDestination getRTPDestination() {
        synchronized (streamLock) {
            return rtpDestination;
        }
    }

    /**
     * describe reads this, so it must be set before describe for the destination's mode and
     * addresses to apply.
     */
    public void setRTPDestination(RTPDestination rtpDestination) {
        synchronized (streamLock) {
            this.rtpDestination = rtpDestination;
        }
    }

    public String getSDPLang() {
        synchronized (streamLock) {
            return sdpLang;
        }
    }

    public void setSDPLang(String lang) {
        synchronized (streamLock) {
            this.sdpLang = lang;
        }
    }

    public boolean isRTPIgnoreProfileLevelId() {
        return rtpIgnoreProfileLevelId;
    }

    public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId) {
        this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
    }

    public int getUDPManagedDeliveryDelay() {
        return udpManagedDeliveryDelay;
    }

    public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay) {
        this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
    }

    public int getUDPManagedDeliveryCount() {
        return udpManagedDeliveryCount;
    }

    public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount) {
        this.udpManagedDeliveryCount = udpManagedDeliveryCount;
    }

    public boolean isForceMPEGTSOut() {
        return forceMPEGTSOut;
    }

    public void setForceMPEGTSOut(boolean forceMPEGTSOut) {
        this.forceMPEGTSOut = forceMPEGTSOut;
    }

    public boolean isBlockUDPOut() {
        return blockUDPOut;
    }

    public void setBlockUDPOut(boolean blockUDPOut) {
        this.blockUDPOut = blockUDPOut;
    }

    public int getMPEGTSAudioBitrate() {
        return mpegtsAudioBitrate;
    }

    public void setMPEGTSAudioBitrate(int audioBitrate) {
        this.mpegtsAudioBitrate = audioBitrate;
    }

    public int getMPEGTSVideoBitrate() {
        return mpegtsVideoBitrate;
    }

    public void setMPEGTSVideoBitrate(int videoBitrate) {
        this.mpegtsVideoBitrate = videoBitrate;
    }

    public boolean isRTPIgnoreSPropParameterSets() {
        return rtpIgnoreSPropParameterSets;
    }

    public void setRTPIgnoreSPropParameterSets(boolean rtpIgnoreSPropParameterSets) {
        this.rtpIgnoreSPropParameterSets = rtpIgnoreSPropParameterSets;
    }

    /**
     * Read only during initProperties' one-time load, so a context set after settings were loaded
     * is not applied by this class.
     */
    public RTPStreamContext getRTPStreamContext()
    {
        synchronized(streamLock)
        {
            return rtpStreamContext;
        }
    }

    public void setRTPStreamContext(RTPStreamContext rtpStreamContext)
    {
        synchronized(streamLock)
        {
            this.rtpStreamContext = rtpStreamContext;
        }
    }
}
