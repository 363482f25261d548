/*
 * Turns an MPEG transport stream, arriving either inside RTP or as bare TS datagrams, into timed
 * audio and video packets written to the server's tracks. handleRTPPacket strips an RTP header
 * when one is present, and handleRTPPacketInner walks the 188-byte TS packets, reassembling PAT
 * and PMT sections to learn which elementary PIDs carry audio, video and, optionally, SCTE-35
 * splice data. Audio PES payloads flow through startPesPacket, appendPesData and flushPesPacket,
 * which split AAC, MP3 or AC-3 frames before writing them. Video payloads flow through
 * startVideoFrame, appendVideoData and flushVideoFrame, which rewrite H.264 start codes, emit
 * codec config first and then write frames. All parsing state lives in unsynchronized instance
 * fields, so startup must run first and each instance handles one stream's packets in arrival
 * order.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final long SYSTEMTIME_ROLLOVERWINDOW = 2000;
	/**
	 * Low 33 bits, the width of a PES PTS or DTS in clock ticks; the value 8589934591 is about
	 * 26.5 hours at 90 kHz.
	 */
	public static final long SYSTEMTIME_ROLLOVERMASK = 0x1FFFFFFFFL;
	/**
	 * Bits 33 through 43 of a 90 kHz system-time value, the part above the PTS width; the
	 * system-time mapping hands this part to every RolloverLong as its high bits.
	 */
	public static final long SYSTEMTIME_HIGHMASK = 0xFFE00000000L;
	
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";

	/**
	 * Every TS packet is exactly this long; handleRTPPacketInner steps through a datagram in these
	 * units and warns when bytes are left that do not form a whole packet.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Size of a fixed RTP header with no CSRCs or extensions; handleRTPPacket looks for the sync
	 * byte at this offset to tell RTP-wrapped TS apart from bare TS.
	 */
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	public static final int TS_CONTINUITYOFFSET = 3;

	/**
	 * Splice command type codes; the SCTE-35 branch of handleRTPPacketInner compares one header
	 * byte with SPLICEINSERT, decodes only that case, and logs any other value without reading
	 * descriptors.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0x00;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x04;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 0x05;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 0x06;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x07;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xff;
	
	/**
	 * stream_type codes as they appear in PMT entries; they only take effect through the rows of
	 * STREAMTYPES_VIDEO and STREAMTYPES_AUDIO.
	 */
	public static final int STREAMTYPE_VIDEO_H264 = 0x1b;
	public static final int STREAMTYPE_VIDEO1_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO2_MPEG2 = 0x80;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;

	/**
	 * Rows of {stream type, codec id} searched by streamTypeToVideoCodec; a stream type absent
	 * from every row is not treated as video by parsePMT.
	 */
	public static final int[][] STREAMTYPES_VIDEO = {};
	
	public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0f;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11;
	public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;
	public static final int STREAMTYPE_AUDIO_AC3_1 = 0x06;
	public static final int STREAMTYPE_AUDIO_AC3_2 = 0x81;
	/**
	 * Rows of {stream type, codec id} searched by streamTypeToAudioCodec; parsePMT tries this
	 * table before the video one, so a type listed in both is taken as audio.
	 */
	public static final int[][] STREAMTYPES_AUDIO = {};


	private RTPSequence sequence = new RTPSequence();

	/**
	 * Registered on the RTCP handler in startup with this object as its timecode provider, which
	 * is what getAdjTimecode serves.
	 */
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Stays -1 until a sync point exists; getAdjTimecode returns -1 while it is negative.
	 */
	private long syncTimecode = -1;
	private long lastTimecode = -1;
	private boolean waitForFirstEnd = true;

	private int videoFrameCount = 0;
	
	/**
	 * PID from the PAT entry with program number 0; packets on it are only noted in verbose mode
	 * and never parsed.
	 */
	private int pmtPID = -1;
	/**
	 * PIDs of every nonzero program in the PAT; packets on these PIDs are reassembled into PMT
	 * sections and handed to parsePMT.
	 */
	private Set<Integer> pmtPIDs = new HashSet<Integer>();
	/**
	 * Elementary PIDs chosen by parsePMT; while both stay -1, audio and video payload packets fall
	 * through every branch and are ignored.
	 */
	private int videoPID = -1;
	private int audioPID = -1;
	/**
	 * PID, program and language filters from startup; -1 or null means no filter, so parsePMT
	 * picks the first suitable entry.
	 */
	private int configuredVideoPID = -1;
	private int configuredAudioPID = -1;
	private String audioLanguage = null;
	
	/**
	 * Compared with the program number of each PMT; it also enables switching to a newly selected
	 * PID when a later PMT names a different one.
	 */
	private int configuredProgramID = -1;
	
	private boolean verbose = false;

	private boolean unusedFlag = false;
	
	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;
	
	/**
	 * PTS of the PES that last started a video frame; a new PES carrying the same value extends
	 * that frame instead of starting another.
	 */
	private long lastPesTimecode = -1;
	/**
	 * Latest video PTS seen; a PES without a PTS leaves it unchanged, so such a PES matches
	 * lastPesTimecode and counts as an extension.
	 */
	private long pcrTimecode = -1;

	/**
	 * Set by parsePMT from the chosen audio entry and used by every frame splitter to pick AAC,
	 * MP3 or AC-3 handling.
	 */
	private int audioCodec = IVHost.CODEC_AUDIO_UNKNOWN;
	/**
	 * Payload length of the open audio PES after its header, or -1 when none is open;
	 * flushPesPacket only emits when pesBytesReceived equals it exactly.
	 */
	private int pesLength = -1;
	private int pesBytesReceived = 0;
	/**
	 * Stays true for AAC until the audio track holds codec config; the aligned output path writes
	 * nothing while it is true.
	 */
	private boolean firstFrame = true;
	/**
	 * Start time of the open audio PES in PES clock ticks, DTS when present and otherwise PTS;
	 * frame splitters add per-frame durations to a copy of it.
	 */
	private RolloverLong timestamp = new RolloverLong(33);
	private RTPPacket audioPacket = new RTPPacket();
	/**
	 * Header bytes still to drop from a single-frame aligned AAC PES: 7 for an ADTS header, 9 when
	 * a CRC follows; the rest carries into the next TS packet when the header is split.
	 */
	private int skipBytes = 0;
	/**
	 * Sampling-rate and channel indexes of the last ADTS header that produced codec config; -1
	 * forces config to be built from the first frame.
	 */
	private int audioRateIndex = -1;
	private int audioChannelIndex = -1;
	/**
	 * Set when new AAC codec config was stored on the audio track; flushPesPacket writes the
	 * config ahead of the next audio output and then clears it.
	 */
	private boolean codecConfigPending = false;
	/**
	 * 0 while unknown, 1 when the PES is longer than its first frame so the whole payload is
	 * buffered and split at flush, -1 when it holds one frame sent as fragments.
	 */
	private int sizeRelation = 0;
	private boolean audioIsAligned = true;
	private boolean videoIsAligned = true;
	/**
	 * Number of PES packets merged into the current video frame because they repeat its PTS; once
	 * it passes videoExtensionCountMax the next PES starts a new frame anyway.
	 */
	private int videoExtensionCount = 0;
	private int videoExtensionCountMax = 30;
	/**
	 * Set once a video frame has been started; flushes are skipped before that, so payload seen
	 * before the first frame start is never written.
	 */
	private boolean videoTimecodeSet = false;
	/**
	 * Unaligned video gathers the payload of the first two TS packets of a new PES here, so the
	 * first start code can be found even when it straddles two packets.
	 */
	private byte[] pendingVideoBuffer = null;
	private int pendingVideoLength = 0;
	private int pendingVideoPackets = 0;
	private long pendingVideoPts = 0;
	private long pendingVideoDts = 0;
	private int pendingVideoOffset = 0;
	
	/**
	 * Whole payload of a multi-frame or unaligned audio PES, allocated with room in front for
	 * audioRemainder.
	 */
	private byte[] audioBuffer = null;
	/**
	 * Unaligned audio bytes after the last complete frame; flushPesPacket copies them to the front
	 * of the next buffer so a frame split across PES packets is rebuilt.
	 */
	private byte[] audioRemainder = null;
	/**
	 * Largest audio frame seen; it bounds how large a leftover may be kept as audioRemainder.
	 */
	private int maxFrameSize = -1;

	private boolean loggedSkip = false;
	/**
	 * appendPesData, the audio path, keeps its continuity state here; flushPesPacket resets it for
	 * each PES.
	 */
	private int videoContinuityCounter = -1;
	private boolean videoContinuityOk = true;
	/**
	 * appendFrameData, the video path, keeps its continuity state here; flushVideoFrame reads the
	 * flag when dropIncompleteVideoFrames is on and resets both.
	 */
	private int audioContinuityCounter = -1;
	private boolean audioContinuityOk = true;
	private boolean dropIncompleteVideoFrames = false;
	private boolean logIncompleteVideoFrames = false;
	
	private int videoCodec = IVHost.CODEC_VIDEO_UNKNOWN;
	/**
	 * Bytes the current video frame should hold, taken from the PES length plus any extension PES;
	 * zero or less turns off the completeness check in flushVideoFrame.
	 */
	private int expectedFrameSize = -1;
	private int frameBytes = 0;
	/**
	 * Video frames are held back until codec config is found; it is only ever set false, so config
	 * is written once per instance.
	 */
	private boolean codecConfigNeeded = true;
	/**
	 * Timestamps of the current video frame, each a 33-bit rollover counter; hasDts and hasPts
	 * record which of dtsTimestamp and ptsTimestamp were set for this frame.
	 */
	private RolloverLong frameTimestamp = new RolloverLong(33);
	private RolloverLong dtsTimestamp = new RolloverLong(33);
	private boolean hasDts = false;
	private RolloverLong ptsTimestamp = new RolloverLong(33);
	private boolean hasPts = false;
	private RTPPacket videoPacket = new RTPPacket();
	private int videoFragmentCount = 0;
	private PendingFragment pendingChunk = new PendingFragment();
	private PacketFragment partialFragment = null;
	private int fragmentCount = 0;
	private boolean fragmentStarted = false;
	/**
	 * Elementary PIDs of any kind already logged by parsePMT, so each is reported once even though
	 * PMTs repeat.
	 */
	private Set<Integer> loggedAudioPids = new HashSet<Integer>();
	/**
	 * Program numbers already logged by parsePMT with their accepted or filtered status.
	 */
	private Set<Integer> loggedPmtPids = new HashSet<Integer>();

	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkBytes = 0;
	
	private ITranscode transcoder = null;
	
	private int currentPid = -1;
	/**
	 * Position of the TS packet being parsed, refreshed at the top of each pass of
	 * handleRTPPacketInner.
	 */
	private int packetIndex = -1;
	private byte[] packetData = null;
	private int packetDataOffset = 0;

	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;

	/**
	 * When on, H.264 frames are delayed by one in pendingBFrame so a frame followed by an earlier
	 * timecode can be moved between its neighbours.
	 */
	private boolean adjustBFrameTimecodes = false;
	private RTPPacket pendingBFrame = null;
	/**
	 * Largest timecode written through the B-frame adjustment; the midpoint for a moved frame is
	 * taken between it and the next frame.
	 */
	private long maxTimecode = -1;

	/**
	 * Enables picking a splice PID from the PMT; without it no splice section is ever parsed.
	 */
	private boolean scte35Enabled = false;
	
	private RolloverLong rolloverTimestamp = new RolloverLong(33);
	
	private byte[] scratchBuffer = null;
	
	private int unusedCounter = -1;
	private int unusedCount = 0;
	
	/**
	 * First PID whose PMT stream type is 0x86 while scte35Enabled is on; its packets go to the
	 * splice-section decoder.
	 */
	private int scte35Pid = -1;
	
	/**
	 * Limits repeated warnings from malformed input so a bad stream does not flood the log.
	 */
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	/**
	 * Reused header parser and four-byte scratch array for every MP3 sync attempt; created on
	 * first use.
	 */
	private MP3HeaderData mp3Header = null;
	private byte[] mp3HeaderBytes = null;
	
	/**
	 * Partial PMT sections keyed by the PMT PID, completed from later packets with the expected
	 * continuity counter.
	 */
	private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();
	/**
	 * Partial PAT section waiting for continuation packets, or null when none is open.
	 */
	private PATHolder patHolder = null;
	
	/**
	 * When on, media output waits until a PES time can be placed on the wall-clock scale without
	 * risk of rollover; systemTimeMapped records that this happened.
	 */
	private boolean mapTimeToSystemTime = false;
	/**
	 * Guard band in milliseconds kept away from both ends of the 33-bit range before mapping is
	 * accepted.
	 */
	private long mapTimeToSystemTimeWindow = 2000L;
	private boolean systemTimeMapped = false;

	/**
	 * Static, so one value shifts the PTS and DTS of every instance.
	 */
	public static long debugTSOffset = 0;
	
	/**
	 * Allows parsePMT to pick an AC-3 stream when no PID or language filter is set.
	 */
	private boolean importAC3 = false;
	
	/**
	 * Sets the shared offset added to every parsed PTS and DTS and prints the new value to
	 * standard output.
	 */
	public static void setDebugTSOffset(long v)
	{
		System.out.println(Base64.endsWith(832 / 217, "") + v);
		RTPDePacketizerMPEGTS.debugTSOffset = v;
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem packetizerItem)
	{
		super.init(rtpContext, packetizerItem);
		
		// Logs only at debug level; the base class init runs first so its settings, including
		// debugLog, are in place.
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 299 / 51));
	}
	
	/**
	 * Prepares the instance before any packet arrives: it loads the settings, reads the PID,
	 * program and language filters, sets up the packet templates, and hooks the RTCP timecode
	 * handler.
	 */
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		
		// Defaults come from the application properties first; the stream's own context then gets
		// a second pass through loadContextSettings and can override them.
		RTPDePacketizerMPEGTSContext ctx = new RTPDePacketizerMPEGTSContext();
		ctx.loadSettings(properties);
		loadContextSettings(ctx);
		scte35Enabled = properties.getPropertyBoolean(JSON.equals("", 53 * 27), scte35Enabled);

		RTPStream stream = track.getRTPStream();
		try
		{
			// Each filter's get receives the stream's own MPEG-TS setting as its default, so the
			// context value wins when present and the stream value otherwise.
			RTPDePacketizerMPEGTSContext ctx2 = stream.getRTPStreamContext().getDePacketizerMPEGTSContext();
			loadContextSettings(ctx2);
			this.configuredAudioPID = ctx2.audioPIDFilter.get(stream.getMPEGTSAudioPID());
			this.configuredVideoPID = ctx2.videoPIDFilter.get(stream.getMPEGTSVideoPID());
			this.configuredProgramID = ctx2.programIDFilter.get(stream.getMPEGTSProgramID());
			this.audioLanguage = ctx2.audioLanguageFilter.get(stream.getMPEGTSAudioLanguage());
		}
		catch (Exception e)
		{
			// When the stream context cannot be read, the stream's raw settings are used; with no
			// stream at all every filter stays off.
			if (stream != null)
			{
				this.configuredAudioPID = stream.getMPEGTSAudioPID();
				this.configuredVideoPID = stream.getMPEGTSVideoPID();
				this.configuredProgramID = stream.getMPEGTSProgramID();
				this.audioLanguage = stream.getMPEGTSAudioLanguage();
			}
		}

		if (audioIsAligned == false)
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith(-19 - -14, "") + audioIsAligned);
		if (videoIsAligned == false)
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith(-11 - 32, "") + videoIsAligned);
		if (adjustBFrameTimecodes)
			WMSLoggerFactory.getLogger(null).info(JSON.equals("", 35 * 27) + adjustBFrameTimecodes);
		if (dropIncompleteVideoFrames)
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith(55 - 53, ""));
		if (logIncompleteVideoFrames)
			WMSLoggerFactory.getLogger(null).info(JSON.equals("", 156 / 48));
		
		// Audio starts as AAC and video as H.264; parsePMT replaces both codecs once it picks the
		// elementary streams.
		audioPacket.setType(IVHost.CONTENTTYPE_AUDIO);
		audioPacket.setCodec(IVHost.CODEC_AUDIO_AAC);
		audioPacket.setFrameType(0x0F);
		audioPacket.setDebugLog(debugLog);

		videoPacket.setType(IVHost.CONTENTTYPE_VIDEO);
		videoPacket.setCodec(IVHost.CODEC_VIDEO_H264);
		videoPacket.setDebugLog(debugLog);

		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);

		// The app instance handler is set up after the timecode listener is added, so both hear
		// the same RTCP handler.
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	/**
	 * Copies each setting from the given context, passing the current field value as the default
	 * to each get, so a later call can override an earlier one.
	 */
	private final void loadContextSettings(RTPDePacketizerMPEGTSContext ctx)
	{
		audioIsAligned = ctx.audioIsAligned.get(audioIsAligned);
		videoIsAligned = ctx.videoIsAligned.get(videoIsAligned);
		adjustBFrameTimecodes = ctx.adjustBFrameTimecodes.get(adjustBFrameTimecodes);
		dropIncompleteVideoFrames = ctx.dropIncompleteVideoFrames.get(dropIncompleteVideoFrames);
		logIncompleteVideoFrames = ctx.logIncompleteVideoFrames.get(logIncompleteVideoFrames);
		videoExtensionCountMax = ctx.videoExtensionCountMax.get(videoExtensionCountMax);
		mapTimeToSystemTime = ctx.mapTimeToSystemTime.get(mapTimeToSystemTime);
		mapTimeToSystemTimeWindow = ctx.mapTimeToSystemTimeWindow.get(mapTimeToSystemTimeWindow);
		importAC3 = ctx.importAC3.get(importAC3);
	}
	
	/**
	 * Scans STREAMTYPES_AUDIO row by row and returns the codec of the first row whose type
	 * matches; -1 means not audio.
	 */
	protected int streamTypeToAudioCodec(int streamType)
	{
		for(int i = 0; i < STREAMTYPES_AUDIO.length; i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}
		return -1;
	}

	/**
	 * Same lookup over STREAMTYPES_VIDEO; -1 means not video, and parsePMT then tries the splice
	 * case.
	 */
	protected int streamTypeToVideoCodec(int streamType)
	{
		for(int i = 0; i < STREAMTYPES_VIDEO.length; i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		}
		return -1;
	}

	/**
	 * Accepts a track whose lowercased sample type starts with either of two prefixes; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		String sampleType = track.getSampleType();
		if (sampleType != null)
		{
			if (sampleType.toLowerCase().startsWith(Base64.endsWith(-4 - 37, "")) || sampleType.toLowerCase().startsWith(JSON.equals("", 709 / 200)))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the sync timecode converted by the RTCP handler to the track's timescale, or -1
	 * until a sync timecode exists and the handler reports time sync ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		return -1;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress inAddr, RTPTrack rtpTrack, byte[] buffer, int bufferOffset, int bufferLen)
	{
		super.handleRTCPPacket(inAddr, rtpTrack, buffer, bufferOffset, bufferLen);
	}
	
	public void shutdown(RTPTrack track)
	{
	}
	
	/**
	 * Reads the four-byte program entries of a PAT section body: program number 0 sets the network
	 * PID, and any other number adds its PID to pmtPIDs. Errors are logged and the entries read so
	 * far are kept.
	 */
	public void parsePAT(RTPTrack track, byte[] buffer, int bufferOffset, int bufferLen)
	{		
		try
		{
			int ptr = 0;
			// Callers pass the section body without its CRC, so for example 8 bytes give two
			// entries; a trailing partial entry is ignored.
			int count = bufferLen / 4;
			for(int i = 0; i < count; i++)
			{
				int programNum = BufferUtils.byteArrayToInt(buffer, bufferOffset + ptr, 2);
				ptr += 2;
				// The PID is the low 13 bits of the second pair; the top three reserved bits are
				// masked off.
				int pid = BufferUtils.byteArrayToInt(buffer, bufferOffset + ptr, 2) & 0x1fff;
				ptr += 2;
				if (programNum == 0)
					pmtPID = pid;
				else
					pmtPIDs.add(new Integer(pid));
				
				if(verbose)
				{
					System.out.println(Base64.endsWith(92 + 120, "") + programNum);
					System.out.println(JSON.equals("", 39 * 3) + Integer.toHexString(pid));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith(19 * 29, "") + e.toString());
		}
	}

	/**
	 * Parses the elementary stream entries of one PMT section and selects the audio, video and
	 * splice PIDs. The pid argument holds the program number, which is compared with the program
	 * filter, and sectionLength holds the program info length, which is skipped first.
	 */
	public void parsePMT(RTPTrack track, int pid, byte[] buffer, int bufferOffset, int bufferLen, int sectionLength)
	{	
		try
		{
			// The data starts at the program info descriptors, which are skipped by their length
			// so that ptr lands on the first stream entry.
			int ptr = 0 + sectionLength;
			
			int parsedAudioPid = -1;
			int parsedVideoPid = -1;
			
			// Each entry has a 1-byte stream type, a 13-bit PID and a 10-bit descriptor length,
			// followed by that many descriptor bytes.
			do
			{
				int streamType = buffer[bufferOffset + ptr++] & 0x00ff;
				int elementaryPid = BufferUtils.byteArrayToInt(buffer, bufferOffset + ptr, 2) & 0x1fff;
				ptr += 2;
				// length of the elementary stream descriptors that follow
				int es = BufferUtils.byteArrayToInt(buffer, bufferOffset + ptr, 2) & 0x3ff;
				ptr += 2;
				Set<String> languages = new HashSet<String>();
				String langList = "";
				if (es > 0)
				{
					int p3 = 0;
					// Walks tag and length descriptors while a two-byte header still fits inside
					// es, jumping over each body by its length.
					while(p3 + 2 <= es)
					{
						int dtag = buffer[bufferOffset + ptr + p3++] & 0xff;
						int dlen = buffer[bufferOffset + ptr + p3++] & 0xff;
						// 0x0A: language descriptor
						if (dtag == 0x0A && dlen >= 3)
						{
							// The three language bytes are lowercased and gathered both as a set
							// for matching and as a list for the log.
							String l = null;
							try
							{ l = new String(buffer, bufferOffset + ptr + p3, 3); } catch(Exception e) {}
							if (l != null)
							{
								l = l.toLowerCase();
								languages.add(l);
								if (langList.length() > 0)
									langList += "";
								langList += l;
							}
						}
						p3 += dlen;
						if (p3 >= es)
							break;
					}
					// ptr moves past the whole descriptor block by es, wherever the inner loop
					// stopped, so a malformed descriptor cannot shift the next entry.
					ptr += es;
				}
				
				if (langList.length() <= 0)
					langList = Base64.endsWith(-6 - -30, "");
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).info(Base64.endsWith(1525 / 219, "") + Integer.toHexString(elementaryPid) + Base64.endsWith(55 * 59, "") + Integer.toHexString(streamType) + Base64.endsWith(42 - 12, "") + langList);
				
				// With no program filter every program is accepted; otherwise only the one whose
				// program number matches.
				boolean found = false;
				if (configuredProgramID < 0 || configuredProgramID == pid)
					found = true;
				
				Integer key = new Integer(pid);
				Integer existingPid = new Integer(elementaryPid);
				
				// The program's status is logged once per program number, even for filtered
				// programs.
				if (!loggedPmtPids.contains(key))
				{
					WMSLoggerFactory.getLogger(null).info(JSON.equals("", -51 - -15) + (found ? JSON.equals("", 49 - -50) : Base64.endsWith(41 + 63, "")) + Base64.endsWith(-40 - -7, "") +
						Integer.toHexString(pid) + Base64.endsWith(45 + 120, "") + (configuredProgramID >= 0 ? (JSON.equals("", 1037 / 218) + Integer.toHexString(configuredProgramID)) : JSON.equals("", 1211 / 212)) + "");
					loggedPmtPids.add(key);
				}
				
				// continue in a do-while jumps to the ptr < bufferLen test; ptr already points at
				// the next entry, so a filtered entry is skipped cleanly.
				if (!found)
					continue;
				
				// A stream type is tried as audio first; only when it is not audio is it tried as
				// video, and then as splice data or logged as other.
				int audioCodec = streamTypeToAudioCodec(streamType);					
				int videoCodec = streamTypeToVideoCodec(streamType);
				
				if (audioCodec >= 0)
				{
					boolean selectAudio = false;								
					// Selection priority is an explicit PID, then a language match, then the first
					// audio entry of this PMT.
					if (configuredAudioPID >= 0)
					{
						if (configuredAudioPID == elementaryPid)
						{
							selectAudio = true;
						}
					}
					else if (audioLanguage != null)
					{
						if(languages.contains(audioLanguage.toLowerCase()))
							selectAudio = true;
					}
					else if(parsedAudioPid >= 0 || (audioCodec == IVHost.CODEC_AUDIO_AC3 && !importAC3))
						selectAudio = false;
					else
					{
						selectAudio = true;
						parsedAudioPid = elementaryPid;
					}

					if (selectAudio)
					{
						// Once audioPID is set, a later PMT only changes it when a program filter
						// is configured; the new PID then replaces the old one and the existing
						// audio track is kept.
						if (configuredProgramID >= 0 && audioPID >= 0 && audioPID != elementaryPid)
						{
							WMSLoggerFactory.getLogger(null).info(Base64.endsWith(-63 - 15, "") +
								Integer.toHexString(pid) + JSON.equals("", 17 + 69) + Integer.toHexString(elementaryPid) + JSON.equals("", 298 / 58) +
								(configuredAudioPID >= 0 ? (JSON.equals("", 12 + 109) + Integer.toHexString(configuredAudioPID)) :
									(audioLanguage != null ? (Base64.endsWith(19 * 17, "") + audioLanguage) : Base64.endsWith(55 * 61, "")))
								+ Base64.endsWith(-61 - -53, "") +
								FLVUtils.audioCodecToString(audioCodec) +
								"" + streamType + Base64.endsWith(20 - 36, "") + langList);
							track.getStream().setMPEGTSAudioPID(audioPID);
							audioPID = elementaryPid;
						}
						else if (audioPID == -1)
						{
							loggedAudioPids.add(existingPid);
							WMSLoggerFactory.getLogger(null).info(Base64.endsWith(37 - 25, "") + Integer.toHexString(pid) + Base64.endsWith(808 / 192, "") + Integer.toHexString(elementaryPid) + JSON.equals("", 48 - 7) +
								(configuredAudioPID >= 0 ?
									JSON.equals("", 45 * 51) + Integer.toHexString(configuredAudioPID) :
										(audioLanguage != null ? (Base64.endsWith(90 - 55, "") + audioLanguage) : JSON.equals("", 919 / 217))) + JSON.equals("", 63 * 17) +
										FLVUtils.audioCodecToString(audioCodec) +
										"" + streamType + JSON.equals("", -58 - 47) + langList);
							this.audioCodec = audioCodec;
							track.getStream().setMPEGTSAudioPID(audioPID);
							audioPID = elementaryPid;
							
							audioTrack = new RTPTrack(JSON.equals("", 512 / 125));
							track.getStream().addTrackInternal(audioTrack);
							audioTrack.setStream(track.getStream());
							audioTrack.setTrackType(8);
							setAudioCodecId(track, this.audioCodec);
							audioPacket.setCodec(this.audioCodec);
							RTPTrack videoTrack = track.getStream().getTrack(JSON.equals("", 63 * 3));
							
							if (videoTrack != null)
							{
								for(String trackInfoKey : videoTrack.getTrackInfoKeys())
								{
									String trackInfoValue = videoTrack.getTrackInfo(trackInfoKey);
									audioTrack.addTrackInfo(trackInfoKey, trackInfoValue);
								}
								audioTrack.extractCodecConfigFromTrackInfo();
							}
						}
					}
					
					// Logged once per elementary PID; the selection branch above adds the PID
					// first, so a chosen PID gets only its selection message.
					if (!loggedAudioPids.contains(existingPid))
					{
						WMSLoggerFactory.getLogger(null).info(Base64.endsWith(45 * 23, "") + 
								Integer.toHexString(pid) + JSON.equals("", 5 * 33) + Integer.toHexString(elementaryPid) + Base64.endsWith(9 + 110, "") +
								(configuredAudioPID >= 0 ?
									Base64.endsWith(-24 - 63, "") + Integer.toHexString(configuredAudioPID) :
										(audioLanguage != null ? (JSON.equals("", -31 - 37) + audioLanguage) : JSON.equals("", 13 * 61))) + Base64.endsWith(127 - 102, "") +
										FLVUtils.audioCodecToString(audioCodec) +
										"" + streamType + JSON.equals("", 847 / 242) + langList);
						loggedAudioPids.add(existingPid);
					}
				}
				else if (videoCodec >= 0)
				{
					boolean selectVideo = false;
					// Video selection uses an explicit PID, otherwise the first video entry of
					// this PMT; there is no language option.
					if (configuredVideoPID >= 0)
					{
						if (configuredVideoPID == elementaryPid)
						{
							selectVideo = true;
						}
					}
					else if (parsedVideoPid >= 0)
					{
						selectVideo = false;
					}
					else
					{
						selectVideo = true;
						parsedVideoPid = elementaryPid;
					}

					if (selectVideo)
					{
						// As with audio, a different video PID replaces the current one only under
						// a program filter, and the track is kept.
						if (configuredProgramID >= 0 && videoPID >= 0 && videoPID != elementaryPid)
						{
							WMSLoggerFactory.getLogger(null).info(Base64.endsWith(518 / 151, "") +
								Integer.toHexString(pid) + JSON.equals("", 17 * 63) + Integer.toHexString(elementaryPid) + Base64.endsWith(121 - 92, "") +
								(configuredVideoPID >= 0 ? (Base64.endsWith(117 / 33, "") + Integer.toHexString(configuredVideoPID)) : JSON.equals("", 49 - 39))
								+ Base64.endsWith(12 - 8, "") +
								FLVUtils.videoCodecToString(videoCodec) +
								"" + streamType);
							track.getStream().setMPEGTSVideoPID(videoPID);
							videoPID = elementaryPid;
						}
						else if (videoPID == -1)
						{
							WMSLoggerFactory.getLogger(null).info(Base64.endsWith(19 - 35, "") + Integer.toHexString(pid) + JSON.equals("", -55 - 23) + Integer.toHexString(elementaryPid) + Base64.endsWith(11 + 91, "") +
								(configuredVideoPID >= 0 ?
									JSON.equals("", 453 / 132) + Integer.toHexString(configuredVideoPID) :
										JSON.equals("", 247 / 57)) + JSON.equals("", 2 + 74) +
										FLVUtils.videoCodecToString(videoCodec) +
										"" + streamType);
							// The chosen video PID goes into the same logged set, so the generic
							// report below is skipped for it.
							loggedAudioPids.add(existingPid);
							this.videoCodec = videoCodec;
							track.getStream().setMPEGTSVideoPID(videoPID);
							videoPID = elementaryPid;
							
							videoTrack = new RTPTrack(JSON.equals("", -33 + 40));
							track.getStream().addTrackInternal(videoTrack);
							videoTrack.setStream(track.getStream());
							videoTrack.setTrackType(9);
							setVideoCodecId(track, this.videoCodec);
							videoPacket.setCodec(this.videoCodec);
							RTPTrack audioTrack = track.getStream().getTrack(JSON.equals("", 57 - 24));
							if (audioTrack != null)
							{
								for(String trackInfoKey : audioTrack.getTrackInfoKeys())
								{
									String trackInfoValue = audioTrack.getTrackInfo(trackInfoKey);
									videoTrack.addTrackInfo(trackInfoKey, trackInfoValue);
								}
								videoTrack.extractCodecConfigFromTrackInfo();
							}
						}
					}
					
					if (!loggedAudioPids.contains(existingPid))
					{
						WMSLoggerFactory.getLogger(null).info(JSON.equals("", 400 / 94) + 
								Integer.toHexString(pid) + JSON.equals("", 528 / 137) + Integer.toHexString(elementaryPid) + Base64.endsWith(-40 - -38, "") +
								(configuredVideoPID >= 0 ?
									JSON.equals("", 32 + 42) + Integer.toHexString(configuredVideoPID) :
										Base64.endsWith(5 * 53, "")) + Base64.endsWith(42 + 41, "") +
										FLVUtils.videoCodecToString(videoCodec) +
										"" + streamType);
						loggedAudioPids.add(existingPid);
					}
				}
				else
				{
					// stream_type 0x86 names the splice PID when scte35Enabled is on; only the
					// first such PID is kept, but every one is logged.
					if (scte35Enabled && streamType == 0x86)
					{
						if (!loggedAudioPids.contains(existingPid))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.endsWith(81 + 25, "") +
									Integer.toHexString(pid) + Base64.endsWith(1673 / 240, "") + Integer.toHexString(elementaryPid) + JSON.equals("", 1371 / 244) + streamType);
							loggedAudioPids.add(existingPid);
						}
						if (scte35Pid == -1)
							scte35Pid = elementaryPid;
					}
					else if (!loggedAudioPids.contains(existingPid))
					{
						WMSLoggerFactory.getLogger(null).info(JSON.equals("", 87 + 119) + Integer.toHexString(pid) + JSON.equals("", 22 - 61) + Integer.toHexString(elementaryPid) + JSON.equals("", 766 / 152) + streamType);
						loggedAudioPids.add(existingPid);
					}
				}
			} while (ptr < bufferLen);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(null).error(JSON.equals("", 48 - -52) + e.toString());
		}
	}

	/**
	 * Accepts both RTP-wrapped and bare TS datagrams. The base class sees the packet first; then,
	 * when the first byte is not a sync byte but the byte after a 12-byte header is, the RTP
	 * padding and header are stripped before TS parsing.
	 */
	@Override
	public void handleRTPPacket(SocketAddress inAddr, RTPTrack rtpTrack, byte[] buffer, int bufferOffset, int bufferLen)
	{
		super.handleRTPPacket(inAddr, rtpTrack, buffer, bufferOffset, bufferLen);
		
		// 200 bytes is one 188-byte TS packet plus the 12-byte RTP header, the smallest RTP
		// datagram that can hold TS data.
		if (buffer[bufferOffset] != TS_SYNCBYTE && bufferLen >= 200)
		{
			if (buffer[bufferOffset + TS_RTPHEADER] == TS_SYNCBYTE)
			{
				// Padding is removed before the header skip so that bufferLen counts only TS
				// bytes; skip counts every byte before the TS data, extensions included.
				bufferLen = removeRTPPadding(buffer, bufferOffset, bufferLen);
				
				int skip = skipRTPExtensions(buffer, bufferOffset, bufferLen, TS_RTPHEADER);
				
				bufferOffset += skip;
				bufferLen -= skip;
				
				// The stripping is logged once per instance, on the first datagram that needs it.
				if (!loggedSkip)
				{
					WMSLoggerFactory.getLogger(null).info(JSON.equals("", 45 - -36));
					loggedSkip = true;
				}
			}
		}
		
		handleRTPPacketInner(inAddr, rtpTrack, buffer, bufferOffset, bufferLen);
	}
	
	/**
	 * Result of splice_time: the 33-bit PTS when the time flag is set, and how many bytes the
	 * field used.
	 */
	class SpliceTime
	{
		boolean hasPts = false;
		long ptsTime = 0;
		int byteLength = 0;
		
		@Override
		public String toString()
		{
			return JSON.equals("", -16 - -3) + ptsTime;
		}
	}
	/**
	 * Reads a splice_time field: when bit 7 of the first byte is set, its low bit plus four more
	 * bytes form a 33-bit PTS and 5 bytes are consumed; otherwise 1 byte.
	 */
	protected SpliceTime splice_time(byte[] buffer, int bufferOffset)
	{
		SpliceTime res = new SpliceTime();
		int ptr = 0;
		
		boolean timeSpecified = (buffer[bufferOffset + ptr] & 0x80) == 0x80;
		if (timeSpecified)
		{
			res.ptsTime = (buffer[bufferOffset + ptr] & 0x01);
			ptr++;
			res.ptsTime <<= 8;
			res.ptsTime += (buffer[bufferOffset + ptr] & 0x000000ff);
			ptr++;
			res.ptsTime <<= 8;
			res.ptsTime += (buffer[bufferOffset + ptr] & 0x000000ff);
			ptr++;
			res.ptsTime <<= 8;
			res.ptsTime += (buffer[bufferOffset + ptr] & 0x000000ff);
			ptr++;
			res.ptsTime <<= 8;
			res.ptsTime += (buffer[bufferOffset + ptr] & 0x000000ff);
			ptr++;
		}
		else
			ptr++;
		
		res.byteLength = ptr;
		return res;
	}

	/**
	 * Fields of one splice descriptor: a 1-byte tag, a 1-byte length, a 4-byte identifier, any
	 * remaining private bytes, and totalLength as the bytes consumed.
	 */
	class SpliceDescriptor
	{
		int descriptorTag = 0;
		int descriptorLength = 0;
		long identifier = 0;
		byte[] privateBytes = null;
		int totalLength = 0;
		
		@Override
		public String toString()
		{
			return JSON.equals("", 905 / 149) + descriptorTag +
			JSON.equals("", 115 - 5) + descriptorLength +
			JSON.equals("", 39 + 66) + identifier +
			JSON.equals("", 1004 / 144) + (privateBytes == null ? JSON.equals("", -1 - -44) : DebugUtils.formatBytesShort(privateBytes));
		}
	}
	/**
	 * Reads one splice descriptor. For example, a length of 10 leaves 6 private bytes after the
	 * identifier, giving a totalLength of 12; a length of 4 or less reads no private bytes and
	 * gives a totalLength of 6.
	 */
	protected SpliceDescriptor splice_descriptor(byte[] buffer, int bufferOffset)
	{
		SpliceDescriptor res = new SpliceDescriptor();
		int ptr = 0;
		
		res.descriptorTag = buffer[bufferOffset + ptr] & 0xff;
		ptr++;
		res.descriptorLength = buffer[bufferOffset + ptr] & 0xff;
		ptr++;
		res.identifier = buffer[bufferOffset + ptr] & 0xff;
		ptr++;
		res.identifier <<= 8;
		res.identifier += buffer[bufferOffset + ptr] & 0xff;
		ptr++;
		res.identifier <<= 8;
		res.identifier += buffer[bufferOffset + ptr] & 0xff;
		ptr++;
		res.identifier <<= 8;
		res.identifier += buffer[bufferOffset + ptr] & 0xff;
		ptr++;
		if (res.descriptorLength > 4)
		{
			res.privateBytes = new byte[res.descriptorLength - 4];
			// A descriptor that runs past the buffer leaves the private bytes zeroed rather than
			// failing, while ptr still advances by the declared length.
			try { System.arraycopy(buffer, bufferOffset + ptr, res.privateBytes, 0, res.descriptorLength - 4); } catch(Exception e) {}
			ptr += res.descriptorLength - 4;
		}
		res.totalLength = ptr;
		
		return res;
	}
	
	/**
	 * Walks the datagram one 188-byte TS packet at a time. It parses the TS header and adaptation
	 * field, then routes the payload by PID to PAT reassembly, PMT reassembly, splice decoding, or
	 * the audio or video PES paths. Offsets inside a packet are relative to packetStart, which is
	 * relative to bufferOffset.
	 */
	protected void handleRTPPacketInner(SocketAddress inAddr, RTPTrack rtpTrack, byte[] buffer, int bufferOffset, int bufferLen)
	{
		int packetStart = 0;
		// For example, 1316 bytes give seven packets and a return right after the last one; 1320
		// bytes give seven packets and then the leftover warning below.
		while(packetStart + TS_PACKETLEN <= bufferLen)
		{
			int packetOffset = 0;
			int startOffset = packetOffset;
			
			packetIndex = packetStart + packetOffset;
			this.packetData = buffer;
			this.packetDataOffset = bufferOffset;
			
			int tsSyncByte = buffer[bufferOffset + packetStart + packetOffset];
			packetOffset++;
			
			// A packet without a sync byte is skipped whole and the next one is read at the
			// following 188-byte boundary; there is no search for a shifted sync.
			if (tsSyncByte != TS_SYNCBYTE)
			{
				if (loggingThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(109 + 9, "") + Integer.toHexString(0xff & tsSyncByte));
			}
			else
			{				
				// Header layout: the second byte holds the error, payload-start and priority bits
				// plus the top 5 PID bits, the third byte the low 8 PID bits, and the fourth byte
				// scrambling, adaptation control and the 4-bit continuity counter.
				boolean tsErrorIndicator = (buffer[bufferOffset + packetStart + packetOffset] & 0x80) == 0x80;
				boolean tsPayloadStart = (buffer[bufferOffset + packetStart + packetOffset] & 0x40) == 0x40;
				boolean tsTransportPriority = (buffer[bufferOffset + packetStart + packetOffset] & 0x20) == 0x20;
				int tsPid = (buffer[bufferOffset + packetStart + packetOffset] & 0x1f) << 8;
				packetOffset++;
				tsPid += (buffer[bufferOffset + packetStart + packetOffset] & 0x00ff);
				
				Integer tsPidKey = new Integer(tsPid);
				
				packetOffset++;
				int tsScrambling = (buffer[bufferOffset + packetStart + packetOffset] >> 6) & 0x03;
				int tsAdaptationFieldControl = (buffer[bufferOffset + packetStart + packetOffset] >> 4) & 0x03;
				int tsContinuityCounter = buffer[bufferOffset + packetStart + packetOffset] & 0x0f;
				
				packetOffset++;

				if (verbose)
				{
					System.out.println(JSON.equals("", 15 * 17) + Integer.toHexString(tsPid));
					System.out.println(Base64.endsWith(957 / 223, "") + Integer.toHexString(tsSyncByte));
					System.out.println(JSON.equals("", -3 - 49) + tsErrorIndicator);
					System.out.println(JSON.equals("", -2 - 30) + tsPayloadStart);
					System.out.println(Base64.endsWith(58 + 108, "") + tsTransportPriority);
					System.out.println(JSON.equals("", 81 - 77) + tsScrambling);
					System.out.println(JSON.equals("", 55 * 59) + tsAdaptationFieldControl);
					System.out.println(JSON.equals("", 12 + 69) + tsContinuityCounter);
				}

				// Adaptation field control 0 means neither an adaptation field nor a payload, so
				// the packet only causes a warning and is otherwise ignored.
				if (tsAdaptationFieldControl == 0x00 && loggingThrottle.doLog())
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.equals("", 21 * 5));
				}
				
				// Bit 0x02 means an adaptation field is present; bit 0x01, checked after it, means
				// a payload follows.
				if ((tsAdaptationFieldControl & 0x02) == 0x02)
				{
					// Get adaptation field length
					int adapLength = buffer[bufferOffset + packetStart + packetOffset] & 0x00ff;
					packetOffset++;
					// The length is clamped to the bytes left in the packet, so the payload test
					// further down can never start past the packet end.
					if (adapLength > TS_PACKETLEN - packetOffset)
						adapLength = TS_PACKETLEN - packetOffset;

					if (adapLength > 0)
					{
						int skipOffset = packetOffset;
						
						if (verbose)
							System.out.println(JSON.equals("", -28 - -3) + adapLength + JSON.equals("", 322 / 106) +
								DebugUtils.formatBytes(buffer, bufferOffset + packetStart + packetOffset, adapLength));

						// Adaptation field flags
						int adapFlags = buffer[bufferOffset + packetStart + packetOffset] & 0x00ff;
						boolean discontinuity = (buffer[bufferOffset + packetStart + packetOffset] & 0x80) == 0x80;
						boolean random_access = (buffer[bufferOffset + packetStart + packetOffset] & 0x40) == 0x40;
						boolean priority = (buffer[bufferOffset + packetStart + packetOffset] & 0x20) == 0x20;
						boolean pcrFlag = (buffer[bufferOffset + packetStart + packetOffset] & 0x10) == 0x10;
						boolean opcrFlag = (buffer[bufferOffset + packetStart + packetOffset] & 0x08) == 0x08;
						boolean splicingFlag = (buffer[bufferOffset + packetStart + packetOffset] & 0x04) == 0x04;
						boolean transportPrivateDataFlag = (buffer[bufferOffset + packetStart + packetOffset] & 0x02) == 0x02;
						boolean adaptationExtFlag = (buffer[bufferOffset + packetStart + packetOffset] & 0x01) == 0x01;

						long pcrBase = 0;
						long pcrExt = 0;
						long opcrBase = 0;
						long opcrExt = 0;
						packetOffset++;
						
						if (verbose)
						{
							System.out.println(Base64.endsWith(-7 - -50, "") + adapLength);
							System.out.println(JSON.equals("", 37 * 35) + Integer.toHexString(adapFlags));
							System.out.println(Base64.endsWith(49 * 31, "") + discontinuity);
							System.out.println(JSON.equals("", 60 - -23) + random_access);
							System.out.println(JSON.equals("", 43 * 59) + priority);
							System.out.println(JSON.equals("", 4 + 23) + pcrFlag);
							System.out.println(Base64.endsWith(19 * 49, "") + opcrFlag);
							System.out.println(JSON.equals("", 47 * 7) + splicingFlag);
							System.out.println(JSON.equals("", 13 * 63) + transportPrivateDataFlag);
							System.out.println(JSON.equals("", 45 * 13) + adaptationExtFlag);
						}
						
						// Pcr
						if (pcrFlag)
						{
							int pcrOffset = bufferOffset + packetStart + packetOffset;
							// The PCR base is the top 33 bits of five bytes, hence the shift by 7;
							// the 9-bit extension is the low bit of the fifth byte plus the sixth,
							// read as the next two bytes, so six bytes are consumed in all.
							pcrBase = (BufferUtils.byteArrayToLong(buffer, bufferOffset + packetStart + packetOffset, 5) >> 7);
							packetOffset += 4;
							pcrExt = ((BufferUtils.byteArrayToLong(buffer, bufferOffset + packetStart + packetOffset, 2) & 0x01ff));
							packetOffset += 2;
						}
						if (opcrFlag)
						{
							opcrBase = (BufferUtils.byteArrayToLong(buffer, bufferOffset + packetStart + packetOffset, 5) >> 7);
							packetOffset += 4;
							opcrExt = ((BufferUtils.byteArrayToLong(buffer, bufferOffset + packetStart + packetOffset, 2) & 0x01ff));
							packetOffset += 2;
						}

						if (verbose)
						{
							System.out.println(JSON.equals("", 43 * 37) + pcrBase);
							System.out.println(JSON.equals("", -61 - 9) + pcrExt);
							System.out.println(Base64.endsWith(-32 - -37, "") + opcrBase);
							System.out.println(JSON.equals("", 20 - 61) + opcrExt);
						}

						// Points of splices
						int spliceCountdown = 0;
						if (splicingFlag)
						{
							spliceCountdown = buffer[bufferOffset + packetStart + packetOffset] & 0x000000ff;
							packetOffset++;
						}

						if (verbose)
							System.out.println(JSON.equals("", 11 + 44) + spliceCountdown);

						// Transport private data
						byte[] transportPrivateData = null;
						if (transportPrivateDataFlag)
						{
							int transportPrivateDataLength = buffer[bufferOffset + packetStart + packetOffset] & 0x000000ff;
							packetOffset++;
							transportPrivateData = new byte[transportPrivateDataLength];
							try { System.arraycopy(buffer, bufferOffset + packetStart + packetOffset, transportPrivateData, 0, transportPrivateDataLength); } catch(Exception e) {}
							packetOffset += transportPrivateDataLength;
						}

						if (verbose && transportPrivateData != null)
							System.out.println(JSON.equals("", -64 - 63) + transportPrivateData.length + Base64.endsWith(35 * 37, "") +
									DebugUtils.formatBytesShort(transportPrivateData));

						// Adaptation extension
						int adaptationExtLen = 0;
						// The extension is skipped by its own length byte, and only when it starts
						// inside the declared adaptation field.
						if (adaptationExtFlag && packetOffset < skipOffset + adapLength)
						{
							adaptationExtLen = buffer[bufferOffset + packetStart + packetOffset] & 0x000000ff;
							packetOffset += adaptationExtLen + 1;
						}

						// The offset is reset to the declared end of the adaptation field, so
						// whatever the optional fields above consumed, the payload starts where
						// the header says.
						packetOffset = skipOffset + adapLength;
					}
				}

				// Payload handling needs the payload bit and at least one byte left after the
				// adaptation field.
				if ((tsAdaptationFieldControl & 0x01) == 0x01 && packetOffset < TS_PACKETLEN)
				{					
					if (tsPid == 0)	// program association table
					{
						if (verbose)
							System.out.println(Base64.endsWith(31 + 88, ""));

						// A continuation packet is copied only when its continuity counter is the
						// one expected; any gap drops the partial PAT section.
						if (!tsPayloadStart)
						{
							if (patHolder != null)
							{
								int patStart = packetOffset;
								int rem = TS_PACKETLEN - patStart;
								if (rem > 0 && patHolder.continuityCounter == tsContinuityCounter)
								{
									// The copy is clamped to the space left in the section buffer,
									// so the TS stuffing after a section's end is not copied.
									if (patHolder.offset + rem > patHolder.data.length)
										rem = patHolder.data.length - patHolder.offset;
									try { System.arraycopy(buffer, bufferOffset + packetStart + patStart, patHolder.data, patHolder.offset, rem); } catch(Exception e) {}
									patHolder.offset += rem;
									// The next expected counter wraps at 16; for example, a packet
									// with counter 15 makes the next expected value 0.
									patHolder.continuityCounter = (tsContinuityCounter + 1) % 16;
									if (patHolder.offset >= patHolder.data.length)
									{
										parsePAT(rtpTrack, patHolder.data, 0, patHolder.data.length);
										patHolder = null;
									}
								}
								else
								{
									patHolder = null;
								}
							}
						}
						else
						{
							// Get pointer field
							int tsPointerField = buffer[bufferOffset + packetStart + packetOffset] & 0x00ff;
							packetOffset++;

							// Skip pointer field
							packetOffset += tsPointerField;

							// Table id, section length and the header fields below are read only
							// for verbose output and the length check; the table id is not
							// compared.
							int tableId = buffer[bufferOffset + packetStart + packetOffset] & 0x00ff;
							packetOffset++;

							boolean sectionSyntax = (buffer[bufferOffset + packetStart + packetOffset] & 0x80) == 0x80;
							int sectionLength = (buffer[bufferOffset + packetStart + packetOffset] & 0x0f) << 8;
							packetOffset++;
							sectionLength += buffer[bufferOffset + packetStart + packetOffset] & 0x00ff;
							packetOffset++;

							int transportStreamID = BufferUtils.byteArrayToInt(buffer, bufferOffset + packetStart + packetOffset, 2);
							packetOffset += 2;

							int versionNumber = (buffer[bufferOffset + packetStart + packetOffset] >> 1) & 0x1f;
							boolean currentNext = (buffer[bufferOffset + packetStart + packetOffset] & 0x01) == 0x01;
							packetOffset++;

							int sectionNumber = buffer[bufferOffset + packetStart + packetOffset] & 0x00ff;
							packetOffset++;

							int lastSectionNumber = buffer[bufferOffset + packetStart + packetOffset] & 0x00ff;
							packetOffset++;
							
							if(verbose)
							{
								System.out.println(Base64.endsWith(3 * 11, "") + tableId);
								System.out.println(JSON.equals("", 49 + 85) + sectionSyntax);
								System.out.println(Base64.endsWith(492 / 158, "") + sectionLength);
								System.out.println(Base64.endsWith(214 / 65, "") + transportStreamID);
								System.out.println(JSON.equals("", 59 * 59) + versionNumber);
								System.out.println(JSON.equals("", 38 - 57) + currentNext);
								System.out.println(JSON.equals("", -15 - 58) + sectionNumber);
								System.out.println(Base64.endsWith(-46 - 53, "") + lastSectionNumber);
							}

							// The section length counts the bytes after the length field: five
							// header bytes, the program entries and a 4-byte CRC. Subtracting 9
							// leaves the entries only, so for example 13 gives one 4-byte entry.
							int dataRemaining = TS_PACKETLEN - packetOffset;
							sectionLength -= 9;		// take into account the 9 pre-data bytes of the section
							// Sections outside 1 to 5119 bytes, or packets with nothing left after
							// the header, drop both the section and any partial one.
							if (dataRemaining > 0 && sectionLength > 0 && sectionLength < 5120)
							{
								// A section longer than the rest of this packet is held in
								// patHolder and finished by continuation packets; otherwise it is
								// parsed straight from the packet.
								if (sectionLength > dataRemaining)
								{
									patHolder = new PATHolder();
									patHolder.data = new byte[sectionLength];
									try { System.arraycopy(buffer, bufferOffset + packetStart + packetOffset, patHolder.data, patHolder.offset, dataRemaining); } catch(Exception e) {}
									patHolder.offset += dataRemaining;
									patHolder.continuityCounter = (tsContinuityCounter + 1) % 16;
								}
								else
								{
									int dOffset = packetOffset;
									parsePAT(rtpTrack, buffer, bufferOffset + packetStart + dOffset, sectionLength);
									patHolder = null;
								}
							}
							else
							{
								patHolder = null;
							}
						}
					}
					else if (pmtPIDs.contains(tsPidKey))
					{
						if (verbose)
							System.out.println(Base64.endsWith(7 * 3, ""));
							
						// Program mapping table (PMT)
						if (!tsPayloadStart)
						{
							// A continuation without an open section, or with the wrong continuity
							// counter, drops whatever partial section this PID had.
							PMTHolder pmtHolder = pmtHolders.get(tsPidKey);
							boolean pmtDone = false;
							if (pmtHolder != null)
							{
								int pmtStart = packetOffset;
								int rem = TS_PACKETLEN - pmtStart;
								if (rem > 0 && pmtHolder.continuityCounter == tsContinuityCounter)
								{
									if (pmtHolder.offset + rem > pmtHolder.data.length)
										rem = pmtHolder.data.length - pmtHolder.offset;
									try { System.arraycopy(buffer, bufferOffset + packetStart + pmtStart, pmtHolder.data, pmtHolder.offset, rem); } catch(Exception e) {}
									pmtHolder.offset += rem;
									pmtHolder.continuityCounter = (tsContinuityCounter + 1) % 16;
									if (pmtHolder.offset >= pmtHolder.data.length)
									{
										parsePMT(rtpTrack, pmtHolder.programPid, pmtHolder.data, 0, pmtHolder.data.length, pmtHolder.sectionLength);
										pmtDone = true;
									}
								}
								else
								{
									pmtDone = true;
								}
							}
							else
							{
								pmtDone = true;
							}
							if (pmtDone)
							{
								pmtHolders.remove(tsPidKey);
							}
						}
						else
						{
							// Get pointer field
							int tsPointerField = buffer[bufferOffset + packetStart + packetOffset] & 0x00ff;
							packetOffset++;

							// Skip pointer field
							packetOffset += tsPointerField;

							int tableId = buffer[bufferOffset + packetStart + packetOffset] & 0x00ff;
							packetOffset++;

							boolean sectionSyntax = (buffer[bufferOffset + packetStart + packetOffset] & 0x80) == 0x80;
							int sectionLength = (buffer[bufferOffset + packetStart + packetOffset] & 0x0f) << 8;
							packetOffset++;
							sectionLength += buffer[bufferOffset + packetStart + packetOffset] & 0x00ff;
							packetOffset++;
							// Only the low 10 bits of the length are kept, limiting a section to
							// 1023 bytes.
							sectionLength &= 0x3ff;
							// offset2 marks the first byte counted by the section length, so the
							// header bytes read after it can be subtracted from that length.
							int offset2 = packetOffset;
							
							int programNumber = BufferUtils.byteArrayToInt(buffer, bufferOffset + packetStart + packetOffset, 2);
							packetOffset += 2;

							int versionNumber = (buffer[bufferOffset + packetStart + packetOffset] >> 1) & 0x1f;
							boolean currentNext = (buffer[bufferOffset + packetStart + packetOffset] & 0x01) == 0x01;
							packetOffset++;

							int sectionNumber = buffer[bufferOffset + packetStart + packetOffset] & 0x00ff;
							packetOffset++;

							int lastSectionNumber = buffer[bufferOffset + packetStart + packetOffset] & 0x00ff;
							packetOffset++;

							int pcr_pid = BufferUtils.byteArrayToInt(buffer, bufferOffset + packetStart + packetOffset, 2) & 0x1fff;
							packetOffset += 2;

							int programInfoLength = BufferUtils.byteArrayToInt(buffer, bufferOffset + packetStart + packetOffset, 2) & 0x3ff;
							packetOffset += 2;

							if(verbose)
							{
								System.out.println(Base64.endsWith(856 / 176, "") + tableId);
								System.out.println(Base64.endsWith(77 - 12, "") + sectionSyntax);
								System.out.println(JSON.equals("", 55 - 49) + sectionLength);
								System.out.println(Base64.endsWith(441 / 106, "") + programNumber);
								System.out.println(Base64.endsWith(48 + 28, "") + currentNext);
								System.out.println(JSON.equals("", 11 * 13) + sectionNumber);
								System.out.println(JSON.equals("", 4 + 34) + lastSectionNumber);
								System.out.println(Base64.endsWith(53 - -38, "") + Integer.toHexString(pcr_pid));
								System.out.println(Base64.endsWith(1323 / 204, "") + programInfoLength);
							}

							// The program number, version, section numbers, PCR PID and program
							// info length take 9 bytes, so dataOffset is 9 for any well-formed
							// section.
							int dataOffset = packetOffset - offset2;
							int sectionDataLength = 0;
							// the program info descriptors are skipped by parsePMT
							int dataStart = packetOffset;

							// Only table id 0x02, a program map section, is parsed; any other
							// table on a PMT PID is ignored.
							if (tableId == 0x02)
							{
								// For example, a section length of 23 gives 23 - 9 - 4 = 10 bytes
								// of program info and stream entries, which is two 5-byte entries
								// when the program info is empty.
								sectionDataLength = sectionLength - dataOffset - 4;		// 4 - CRC_32

								int rem = TS_PACKETLEN - dataStart;
								boolean pmtDone = false;
								if (rem > 0 && sectionDataLength > 0 && sectionDataLength < 5120)
								{
									if (sectionDataLength > rem)
									{
										PMTHolder pmtHolder = new PMTHolder();
										pmtHolder.data = new byte[sectionDataLength];
										pmtHolder.offset = 0;
										pmtHolder.continuityCounter = (tsContinuityCounter + 1) % 16;
										// The program number and program info length go into the
										// holder so that parsePMT gets the same arguments whether
										// or not the section spanned packets.
										pmtHolder.programPid = programNumber;
										pmtHolder.sectionLength = programInfoLength;
										try { System.arraycopy(buffer, bufferOffset + packetStart + dataStart, pmtHolder.data, pmtHolder.offset, rem); } catch(Exception e) {}
										pmtHolder.offset += rem;
										pmtHolders.put(tsPidKey, pmtHolder);
									}
									else
									{
										parsePMT(rtpTrack, programNumber, buffer, bufferOffset + packetStart + dataStart, sectionDataLength, programInfoLength);
										pmtDone = true;
									}
								}
								else
								{
									pmtDone = true;
								}
								if (pmtDone)
									pmtHolders.remove(tsPidKey);
							}
						}
					}
					else if (pmtPID != -1 && tsPid == pmtPID)
					{
						if (verbose)						
							System.out.println(JSON.equals("", 96 - 18));
					}
					else if (scte35Pid != -1 && tsPid == scte35Pid)
					{
						System.out.println(DebugUtils.formatBytes(buffer, bufferOffset + packetStart + packetOffset, TS_PACKETLEN - packetOffset));
						
						int offset = bufferOffset + packetStart + packetOffset;
						
						int tsPointerField = buffer[offset] & 0x000000ff;
						offset++;

						// Skip pointer field
						offset += tsPointerField;
						
						int table_ID = buffer[offset] & 0x000000ff;
						offset++;
						
						System.out.println(JSON.equals("", 63 * 27) + Integer.toHexString(0xff & table_ID));
						
						boolean section_syntax_indicator = (buffer[offset] & 0x80) == 0x80;
						boolean private_indicator = (buffer[offset] & 0x40) == 0x40;
						int section_length = (buffer[offset] & 0x0F) << 8;
						offset++;
						section_length += buffer[offset] & 0x000000ff;
						offset++;
						
						System.out.println(Base64.endsWith(314 / 65, "") + section_syntax_indicator);
						System.out.println(Base64.endsWith(-55 - -33, "") + private_indicator);
						System.out.println(JSON.equals("", -28 - -6) + section_length);
						
						int protocol_version = buffer[offset] & 0x000000ff;
						offset++;
						System.out.println(Base64.endsWith(43 * 3, "") + protocol_version);
						boolean encrypted_packet = (buffer[offset] & 0x80) == 0x80;
						int encryption_algorithm = (buffer[offset] >> 1) & 0x3f;
						System.out.println(JSON.equals("", 64 + 101) + encrypted_packet);
						System.out.println(Base64.endsWith(29 - 23, "") + encryption_algorithm);
						
						// The PTS adjustment is 33 bits: the low bit of this byte followed by four
						// more bytes.
						long pts_adjustment = (buffer[offset] & 0x01);
						offset++;
						pts_adjustment = (pts_adjustment << 8) + (buffer[offset] & 0x000000ff);
						offset++;
						pts_adjustment = (pts_adjustment << 8) + (buffer[offset] & 0x000000ff);
						offset++;
						pts_adjustment = (pts_adjustment << 8) + (buffer[offset] & 0x000000ff);
						offset++;
						pts_adjustment = (pts_adjustment << 8) + (buffer[offset] & 0x000000ff);
						offset++;
						System.out.println(JSON.equals("", 667 / 113) + pts_adjustment);
						
						int cw_index = buffer[offset] & 0x000000ff;
						offset++;
						System.out.println(JSON.equals("", 285 / 43) + cw_index);
						// One further byte is stepped over before the two bytes read as the 12-bit
						// tier.
						offset++;
						
						int tier = (buffer[offset] & 0x0f);
						offset++;
						tier = (tier << 8) + (buffer[offset] & 0x000000ff);
						offset++;
						System.out.println(JSON.equals("", 11 * 15) + tier);
						
						int splice_command_length = buffer[offset] & 0x000000ff;
						offset++;
						System.out.println(Base64.endsWith(-16 - -44, "") + splice_command_length);
						
						boolean isSupportedMessageType = true;
						
						// The byte read above is compared with the splice command type codes; only
						// a splice insert is decoded further.
						if (splice_command_length == SPLICECOMMANDTYPE_SPLICEINSERT)
						{
							long splice_event_id = (buffer[offset] & 0x000000ff);
							offset++;
							splice_event_id = (splice_event_id << 8) + (buffer[offset] & 0x000000ff);
							offset++;
							splice_event_id = (splice_event_id << 8) + (buffer[offset] & 0x000000ff);
							offset++;
							splice_event_id = (splice_event_id << 8) + (buffer[offset] & 0x000000ff);
							offset++;
							System.out.println(Base64.endsWith(166 / 35, "") + splice_event_id);
							
							int splice_event_cancel_indicator = (buffer[offset] >> 7) & 0x01;
							offset++;
							System.out.println(JSON.equals("", 55 * 9) + splice_event_cancel_indicator);
							// The remaining fields exist only when the event is not cancelled.
							if (splice_event_cancel_indicator == 0)
							{
								boolean out_of_network_indicator = (buffer[offset] & 0x80) == 0x80;
								boolean program_splice_flag = (buffer[offset] & 0x40) == 0x40;
								boolean duration_flag = (buffer[offset] & 0x20) == 0x20;
								boolean splice_immediate_flag = (buffer[offset] & 0x10) == 0x10;
								offset++;
								System.out.println(JSON.equals("", 116 - 104) + out_of_network_indicator);
								System.out.println(JSON.equals("", 6 + 61) + program_splice_flag);
								System.out.println(Base64.endsWith(348 / 57, "") + duration_flag);
								System.out.println(JSON.equals("", 49 - -42) + splice_immediate_flag);
								
								// A program-wide splice carries one splice time unless it is
								// immediate.
								if (program_splice_flag && !splice_immediate_flag)
								{
									SpliceTime spliceTime = splice_time(buffer, offset);
									offset += spliceTime.byteLength;
									System.out.println(Base64.endsWith(5 * 55, "") + spliceTime.ptsTime);
								}
								
								// A component splice lists tagged components instead, each with
								// its own splice time unless the splice is immediate.
								if (!program_splice_flag)
								{
									int component_count = buffer[offset] & 0x000000ff;
									offset++;
									System.out.println(Base64.endsWith(14 + 22, "") + component_count);
									for(int i = 0; i < component_count; i++)
									{
										int component_tag = buffer[offset] & 0x000000ff;
										offset++;
										System.out.println(JSON.equals("", 20 - 23) + i + Base64.endsWith(72 + 19, "") + component_tag);
										if (!splice_immediate_flag)
										{
											SpliceTime spliceTime = splice_time(buffer, offset);
											offset += spliceTime.byteLength;
											System.out.println(Base64.endsWith(40 + 119, "") + spliceTime.ptsTime);
										}
									}
								}
								
								// The break duration is a 33-bit value after the auto-return bit,
								// read the same way as a PTS.
								if (duration_flag)
								{
									boolean auto_return = (buffer[offset] & 0x80) == 0x80;
									System.out.println(JSON.equals("", 70 + 66) + auto_return);
									long break_duration = (buffer[offset] & 0x01);
									offset++;
									break_duration = (break_duration << 8) + (buffer[offset] & 0x000000ff);
									offset++;
									break_duration = (break_duration << 8) + (buffer[offset] & 0x000000ff);
									offset++;
									break_duration = (break_duration << 8) + (buffer[offset] & 0x000000ff);
									offset++;
									break_duration = (break_duration << 8) + (buffer[offset] & 0x000000ff);
									offset++;
									System.out.println(Base64.endsWith(11 + 33, "") + break_duration);
								}
								
								int unique_program_id = buffer[offset] & 0x000000ff;
								offset++;
								unique_program_id = (unique_program_id << 8) + (buffer[offset] & 0x000000ff);
								offset++;
								System.out.println(Base64.endsWith(207 / 51, "") + unique_program_id);
								
								int avail_num = buffer[offset] & 0x000000ff;
								System.out.println(Base64.endsWith(109 + 125, "") + avail_num);
								
								int avails_expected = buffer[offset] & 0x000000ff;
								System.out.println(Base64.endsWith(59 * 23, "") + avails_expected);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(63 * 51, "") + splice_command_length);
							isSupportedMessageType = false;
						}
						
						// The descriptor loop is read only for a decoded splice insert, since for
						// other commands the offset does not point at it.
						if (isSupportedMessageType)
						{
							int descriptor_loop_length = buffer[offset] & 0x000000ff;
							offset++;
							descriptor_loop_length = (descriptor_loop_length << 8) + (buffer[offset] & 0x000000ff);
							offset++;
							
							System.out.println(Base64.endsWith(753 / 193, "") + descriptor_loop_length);
							
							int index = 0;
							// Each descriptor takes at least 6 bytes, so the loop stops once fewer
							// remain; each pass subtracts the descriptor's totalLength.
							while(descriptor_loop_length >= 6)
							{
								SpliceDescriptor descriptor = splice_descriptor(buffer, offset);
								System.out.println(Base64.endsWith(104 + 5, "") + index + Base64.endsWith(75 - 65, "") + descriptor.toString());
								offset += descriptor.totalLength;
								descriptor_loop_length -= descriptor.totalLength;
								index++;
							}
						}
					}
					else if ((audioPID != -1 && tsPid == audioPID) || (videoPID != -1 && tsPid == videoPID))
					{
						int dataRemaining = TS_PACKETLEN - packetOffset;
						
						if (verbose)
						{
							if (tsPid == audioPID)
								System.out.println(Base64.endsWith(1121 / 177, ""));
							else if (tsPid == videoPID)
								System.out.println(Base64.endsWith(125 + 20, ""));
							else if (tsPid == scte35Pid)
								System.out.println(Base64.endsWith(-41 + 58, ""));
							else
								System.out.println(Base64.endsWith(101 + 94, ""));
						}
						
						int pesPacketLength = -1;
						long ptsNewTemp = -1;
						long dtsNewTemp = -1;
						// Only a packet that starts a PES carries a PES header; continuation
						// packets skip straight to the data write with the offset after the
						// adaptation field.
						if (tsPayloadStart)
						{
							// scan for remainder of previous frame
							int remainderLen = 0;
							int remainderStart = packetOffset;
							// Bytes before the first 00 00 01 belong to the previous PES and are
							// handed to the path for this PID before the new header is read; the
							// scan stops 3 bytes before the packet end.
							while(packetOffset < TS_PACKETLEN - 3 && (buffer[bufferOffset + packetStart + packetOffset] != 0 ||
									buffer[bufferOffset + packetStart + packetOffset + 1] != 0 || buffer[bufferOffset + packetStart + packetOffset + 2] != 1))
							{
								packetOffset++;
								remainderLen++;
							}
							
							if (remainderLen > 0)
							{
								// update remainder of current packet						
								if (tsPid == audioPID)
									appendPesData(rtpTrack, tsContinuityCounter, buffer, bufferOffset + packetStart + remainderStart, remainderLen);
								else if (tsPid == videoPID)
									appendVideoData(rtpTrack, tsContinuityCounter, buffer, bufferOffset + packetStart + remainderStart, remainderLen);
							}
							
							int pes_packet_start_code_prefix = BufferUtils.byteArrayToInt(buffer, bufferOffset + packetStart + packetOffset, 3);
							packetOffset += 3;
							int stream_id = buffer[bufferOffset + packetStart + packetOffset] & 0x00ff;
							packetOffset++;

							// pesPacketLength counts the bytes after the length field; below it is
							// reduced to the payload alone.
							pesPacketLength = BufferUtils.byteArrayToInt(buffer, bufferOffset + packetStart + packetOffset, 2);
							packetOffset += 2;
							
							int offset = packetOffset;
							int pes_scrambling_control = ((buffer[bufferOffset + packetStart + packetOffset] >> 4) & 0x03);
							boolean pes_priority = (buffer[bufferOffset + packetStart + packetOffset] & 0x08) == 0x08;
							boolean data_alignment_indicator = (buffer[bufferOffset + packetStart + packetOffset] & 0x04) == 0x04;
							boolean copyright = (buffer[bufferOffset + packetStart + packetOffset] & 0x02) == 0x02;
							boolean original_or_copy = (buffer[bufferOffset + packetStart + packetOffset] & 0x01) == 0x01;
							packetOffset++;
							
							int CONTROLBYTE2 = buffer[bufferOffset + packetStart + packetOffset] & 0x00ff;
	
							int pts_dts_flags = (buffer[bufferOffset + packetStart + packetOffset] >> 6) & 0x03;
							boolean escrFlag = (buffer[bufferOffset + packetStart + packetOffset] & 0x20) == 0x20;
							boolean esRateFlag = (buffer[bufferOffset + packetStart + packetOffset] & 0x10) == 0x10;
							boolean dsmTrickMode = (buffer[bufferOffset + packetStart + packetOffset] & 0x08) == 0x08;
							boolean additionalCopyInfo = (buffer[bufferOffset + packetStart + packetOffset] & 0x04) == 0x04;
							boolean crcFlag = (buffer[bufferOffset + packetStart + packetOffset] & 0x02) == 0x02;
							boolean pesExtension = (buffer[bufferOffset + packetStart + packetOffset] & 0x01) == 0x01;
							packetOffset++;
							
							// Every optional header field below must fit within this declared
							// length, which is what the realignment after them relies on.
							int pesHeaderDataLen = buffer[bufferOffset + packetStart + packetOffset] & 0x00ff;
							packetOffset++;

							int pesDataOffset = packetOffset;
							
							// Subtracting the header data and the 3 bytes of flags and length
							// leaves the payload; for example, a length of 2048 with 5 header
							// bytes gives 2040. A zero or too-small length is clamped to 0.
							pesPacketLength -= pesHeaderDataLen + 3;
							if (pesPacketLength < 0)
								pesPacketLength = 0;

							if (verbose)
							{
								System.out.println(JSON.equals("", 402 / 81) + Integer.toHexString(CONTROLBYTE2));
								System.out.println(JSON.equals("", 41 * 15) + pes_packet_start_code_prefix);
								System.out.println(JSON.equals("", 219 / 66) + Integer.toHexString(stream_id));
								System.out.println(Base64.endsWith(-4 - 57, "") + pesPacketLength);
								System.out.println(Base64.endsWith(67 - 24, "") + pes_scrambling_control);
								System.out.println(JSON.equals("", 25 * 63) + pes_priority);
								System.out.println(Base64.endsWith(-47 - -16, "") + data_alignment_indicator);
								System.out.println(JSON.equals("", 55 * 57) + copyright);
								System.out.println(Base64.endsWith(2 - 56, "") + original_or_copy);
								System.out.println(JSON.equals("", 63 * 49) + pts_dts_flags);
								System.out.println(JSON.equals("", 13 * 11) + escrFlag);
								System.out.println(JSON.equals("", 7 * 25) + esRateFlag);
								System.out.println(JSON.equals("", 113 - 101) + dsmTrickMode);
								System.out.println(Base64.endsWith(120 + 48, "") + additionalCopyInfo);
								System.out.println(Base64.endsWith(85 - 75, "") + crcFlag);
								System.out.println(JSON.equals("", -21 - -31) + pesExtension);
								System.out.println(JSON.equals("", 12 + 78) + pesHeaderDataLen);
													
								if (pesHeaderDataLen > 0)
								{
									byte[] pesHeaderData = new byte[pesHeaderDataLen];
									try { System.arraycopy(buffer, bufferOffset + packetStart + packetOffset, pesHeaderData, 0, pesHeaderData.length); } catch(Exception e) {}

									System.out.println(Base64.endsWith(44 - 20, "") + DebugUtils.formatBytes(pesHeaderData));
								}
							}
							
							// Flag bit 0x02 means a PTS follows, and 0x01 with it means a DTS
							// follows; a DTS is never read without a PTS.
							if ((pts_dts_flags & 0x02) == 0x02)
							{
								int offset2 = bufferOffset + packetStart + packetOffset;
								// Presentation time stamp	
								long ptsNew = 0;
								// A PTS is 33 bits split over 5 bytes with marker bits: 3, 8, 7, 8
								// and 7 bits, gathered by shifting each part into place.
								ptsNew += (buffer[bufferOffset + packetStart + packetOffset] >> 1) & 0x07;
								packetOffset++;
								ptsNew = (ptsNew << 8) + (buffer[bufferOffset + packetStart + packetOffset] & 0x00ff);
								packetOffset++;
								ptsNew = (ptsNew << 7) + ((buffer[bufferOffset + packetStart + packetOffset] >> 1) & 0x7f);
								packetOffset++;
								ptsNew = (ptsNew << 8) + (buffer[bufferOffset + packetStart + packetOffset] & 0x00ff);
								packetOffset++;
								ptsNew = (ptsNew << 7) + ((buffer[bufferOffset + packetStart + packetOffset] >> 1) & 0x7f);
								packetOffset++;
								// The shared debug offset is added to every parsed time, so all
								// later timestamps of every instance shift together.
								ptsNew += RTPDePacketizerMPEGTS.debugTSOffset;
								
								ptsNewTemp = ptsNew;
								
								int offset3 = bufferOffset + packetStart + packetOffset;
								
								if ((pts_dts_flags & 0x01) == 0x01)
								{
									// Decoding time stamp
									long dtsNew = 0;
									dtsNew += (buffer[bufferOffset + packetStart + packetOffset] >> 1) & 0x07;
									packetOffset++;
									dtsNew = (dtsNew << 8) + (buffer[bufferOffset + packetStart + packetOffset] & 0x00ff);
									packetOffset++;
									dtsNew = (dtsNew << 7) + ((buffer[bufferOffset + packetStart + packetOffset] >> 1) & 0x7f);
									packetOffset++;
									dtsNew = (dtsNew << 8) + (buffer[bufferOffset + packetStart + packetOffset] & 0x00ff);
									packetOffset++;
									dtsNew = (dtsNew << 7) + ((buffer[bufferOffset + packetStart + packetOffset] >> 1) & 0x7f);
									packetOffset++;
									dtsNew += RTPDePacketizerMPEGTS.debugTSOffset;
									
									dtsNewTemp = dtsNew;
								}
							}

							if (verbose)
								System.out.println(Base64.endsWith(903 / 151, "") + Integer.toHexString(tsPid) + Base64.endsWith(114 + 45, "") + pts_dts_flags + Base64.endsWith(-28 - -32, "") + ptsNewTemp + Base64.endsWith(28 - 18, "") + dtsNewTemp);

							int escrTime = 0;
							int escr_ext = 0;
							// ESCR takes 6 bytes: two reserved bits, then 3, 15 and 15 time bits
							// with markers between them, then a 9-bit extension.
							if (escrFlag)
							{
								byte[] bytes = new byte[6];
								try { System.arraycopy(buffer, bufferOffset + packetStart + packetOffset, bytes, 0, bytes.length); } catch(Exception e) {}
								packetOffset += bytes.length;
								BitReader bitReader = new BitReader(bytes);
								bitReader.skip(2);
								escrTime += bitReader.getInt(3); escrTime <<= 15;
								bitReader.skip(1);
								escrTime += bitReader.getInt(15); escrTime <<= 15;
								bitReader.skip(1);
								escrTime += bitReader.getInt(15);
								bitReader.skip(1);
								escr_ext += bitReader.getInt(9);
							}
							
							if (verbose)
								System.out.println(JSON.equals("", -2 - 15) + escrTime);
							
							int esRate = 0;
							// The ES rate is 22 bits between marker bits in 3 bytes, hence the
							// shift by 1 and the mask.
							if (esRateFlag)
							{
								esRate = BufferUtils.byteArrayToInt(buffer, bufferOffset + packetStart + packetOffset, 3) >> 1;
								packetOffset += 3;
								esRate &= 0x003fffff;
							}
							
							if (verbose)
								System.out.println(Base64.endsWith(34 - -40, "") + esRate);

							// The trick-mode and additional-copy fields take one byte each and are
							// only stepped over.
							if (dsmTrickMode)
							{
								packetOffset++;
							}
							if (additionalCopyInfo)
							{
								packetOffset++;
							}
							
							int previous_PES_packet_CRC = 0;
							if (crcFlag)
							{
								previous_PES_packet_CRC = BufferUtils.byteArrayToInt(buffer, bufferOffset + packetStart + packetOffset, 2);
								packetOffset += 2;
							}
							
							if (verbose)
								System.out.println(Base64.endsWith(1104 / 159, "") + previous_PES_packet_CRC);
							
							boolean pesPrivateDataFlag = false;
							boolean packHeaderFieldFlag = false;
							boolean programPacketSequenceCounterFlag = false;
							boolean pstdBufferFlag = false;
							boolean pesExtensionFlag2 = false;

							byte[] pesPrivateData = null; 
							byte[] packHeaderField = null;
							int programPacketSequenceCounter = 0; 
							int mpegIdentifier = 0; 
							int pstdBufferSize = 0; 
							byte[] pesExtensionField = null;
							
							// The PES extension begins with one flag byte; each field it announces
							// is read or skipped in this order.
							if (pesExtension)
							{
								pesPrivateDataFlag = (buffer[bufferOffset + packetStart + packetOffset] & 0x80) == 0x80;
								packHeaderFieldFlag = (buffer[bufferOffset + packetStart + packetOffset] & 0x40) == 0x40;
								programPacketSequenceCounterFlag = (buffer[bufferOffset + packetStart + packetOffset] & 0x20) == 0x20;
								pstdBufferFlag = (buffer[bufferOffset + packetStart + packetOffset] & 0x10) == 0x10;
								pesExtensionFlag2 = (buffer[bufferOffset + packetStart + packetOffset] & 0x01) == 0x01;
								packetOffset++;
								
								if (pesPrivateDataFlag)
								{
									// PES private data is a fixed 16 bytes.
									pesPrivateData = new byte[16];
									try { System.arraycopy(buffer, bufferOffset + packetStart + packetOffset, pesPrivateData, 0, pesPrivateData.length); } catch(Exception e) {}
									packetOffset += pesPrivateData.length;
								}
								
								if (packHeaderFieldFlag)
								{
									int pack_field_length = buffer[bufferOffset + packetStart + packetOffset] & 0x00ff;
									packetOffset++;
									packHeaderField = new byte[pack_field_length];
									if (pack_field_length > 0)
									{
										try { System.arraycopy(buffer, bufferOffset + packetStart + packetOffset, packHeaderField, 0, packHeaderField.length); } catch(Exception e) {}
										packetOffset += packHeaderField.length;
									}
								}
								
								if (programPacketSequenceCounterFlag)
								{
									programPacketSequenceCounter = buffer[bufferOffset + packetStart + packetOffset] & 0x007f;
									packetOffset++;
									mpegIdentifier = buffer[bufferOffset + packetStart + packetOffset] & 0x003f;
									packetOffset++;
								}

								// The scale bit picks the unit: set multiplies the low five bits
								// by 1024, clear by 128; for example, 3 with the bit set gives
								// 3072. One byte is consumed.
								if (pstdBufferFlag)
								{
									int i2 = buffer[bufferOffset + packetStart + packetOffset] & 0x001f;
									
									boolean pstdbuffersizeUnit = (buffer[bufferOffset + packetStart + packetOffset] & 0x20) == 0x20;
									if (pstdbuffersizeUnit)
									{
										pstdBufferSize = i2 << 10;
									}
									else
									{
										pstdBufferSize = i2 << 7;
									}
									packetOffset++;
								}
								
								if (pesExtensionFlag2)
								{
									int pesExtensionFieldLength = buffer[bufferOffset + packetStart + packetOffset] & 0x007f;
									packetOffset++;
									pesExtensionField = new byte[pesExtensionFieldLength];
									if (pesExtensionFieldLength > 0)
									{
										try { System.arraycopy(buffer, bufferOffset + packetStart + packetOffset, pesExtensionField, 0, pesExtensionField.length); } catch(Exception e) {}
										packetOffset += pesExtensionField.length;
									}
								}
							}
							
							if (verbose)
							{
								System.out.println(JSON.equals("", 106 - 88) + pesPrivateDataFlag);
								System.out.println(Base64.endsWith(152 / 35, "") + (pesPrivateData == null ? Base64.endsWith(471 / 100, "") : ("" + pesPrivateData.length + JSON.equals("", -22 - -17) + DebugUtils.formatBytesShort(pesPrivateData))));
								System.out.println(JSON.equals("", 40 - -51) + packHeaderFieldFlag);
								System.out.println(JSON.equals("", 15 * 37) + (packHeaderField == null ? Base64.endsWith(30 + 14, "") : ("" + packHeaderField.length + JSON.equals("", 21 * 29) + DebugUtils.formatBytesShort(packHeaderField))));
								System.out.println(Base64.endsWith(96 + 63, "") + programPacketSequenceCounterFlag);
								System.out.println(JSON.equals("", -3 - 49) + programPacketSequenceCounter);
								System.out.println(Base64.endsWith(49 + 95, "") + mpegIdentifier);
								System.out.println(JSON.equals("", 12 - 14) + pstdBufferFlag);
								System.out.println(JSON.equals("", -17 - -49) + pstdBufferSize);
								System.out.println(Base64.endsWith(688 / 228, "") + pesExtensionFlag2);
								System.out.println(JSON.equals("", 13 * 13) + (pesExtensionField == null ? JSON.equals("", 462 / 95) : ("" + pesExtensionField.length + Base64.endsWith(27 * 35, "") + DebugUtils.formatBytesShort(pesExtensionField))));
							}
							
							// When the parsed fields disagree with the declared header length, the
							// offset jumps to the declared end, and only an overrun is logged, so
							// the payload always starts where the header says.
							if (packetOffset - pesDataOffset != pesHeaderDataLen)
							{
								if (packetOffset - pesDataOffset > pesHeaderDataLen && loggingThrottle.doLog())
									WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(51 * 33, "") + (packetOffset - pesDataOffset) + "" + pesHeaderDataLen);
								packetOffset = pesDataOffset + pesHeaderDataLen;
							}
						}

						// An oversized header length cannot push the offset past the packet end;
						// the payload length then becomes 0.
						if (packetOffset > TS_PACKETLEN)
							packetOffset = TS_PACKETLEN;

						boolean writeData = true;
						if (mapTimeToSystemTime && !systemTimeMapped)
						{
							// currentTimeMillis times 90 puts wall-clock time in 90 kHz ticks.
							// normalized is its low 33 bits, and timestampValue swaps those bits
							// for the stream time; for example, system time 10*2^33 + 5,000,000
							// with stream time 7,000,000 gives 10*2^33 + 7,000,000.
							long renormalized = System.currentTimeMillis() * 90L;
							long normalized = renormalized & SYSTEMTIME_ROLLOVERMASK;
							long tsTime = dtsNewTemp >= 0 ? dtsNewTemp : ptsNewTemp;
							long timestampValue = renormalized + (tsTime - normalized);
							long timestampNormalized = timestampValue & SYSTEMTIME_ROLLOVERMASK;
							// With the default 2000 ms the guard band is 180,000 ticks at each end
							// of the 33-bit range.
							long window = mapTimeToSystemTimeWindow * 90L;
							
							// map only when the stream time, the mapped time and the system time are all out of the rollover window
							if (tsPayloadStart && (tsTime >= 0 && tsTime >= window && tsTime <= SYSTEMTIME_ROLLOVERMASK - window) && timestampNormalized >= window
									&& (timestampNormalized <= SYSTEMTIME_ROLLOVERMASK - window && normalized >= window && normalized <= SYSTEMTIME_ROLLOVERMASK - window))
							{
								systemTimeMapped = true;
								writeData = true;
								
								// In the example above, highMask is 10*2^33, which is then used as
								// the upper part of every later timestamp.
								long highMask = timestampValue & SYSTEMTIME_HIGHMASK;
								WMSLoggerFactory.getLogger(null).info(JSON.equals("", 583 / 160) + Long.toHexString(highMask));
								// Each rollover counter gets the same high bits so audio and video
								// land on the system-time scale together; this happens once per
								// instance.
								timestamp.setHighBits(highMask);
								frameTimestamp.setHighBits(highMask);
								dtsTimestamp.setHighBits(highMask);
								ptsTimestamp.setHighBits(highMask);
								rolloverTimestamp.setHighBits(highMask);
							}
							else
							{
								// Until mapping succeeds, every media payload is discarded,
								// including packets that do not start a PES.
								writeData = false;
							}
						}

						if (writeData)
						{
							if (tsPid == audioPID)
							{
								// A new PES first flushes the previous one, which only emits when
								// it arrived complete, then opens the next with its payload length
								// and time.
								if (tsPayloadStart)
								{
									// the start of a PES packet - flush existing, then start a new one
									flushPesPacket(rtpTrack);
										
									startPesPacket(rtpTrack, pesPacketLength, ptsNewTemp, dtsNewTemp);
								}
								
								// append data to current packet
								appendPesData(rtpTrack, tsContinuityCounter, buffer, bufferOffset + packetStart + packetOffset, TS_PACKETLEN - packetOffset);
							}
							else if (tsPid == videoPID)
							{
								// pcrTimecode holds the latest video PTS and is compared with
								// lastPesTimecode to spot PES packets that continue the same
								// frame.
								if (ptsNewTemp >= 0)
									pcrTimecode = ptsNewTemp;

								if (videoIsAligned)
								{
									if (tsPayloadStart)
									{
										// A PES repeating the last frame's PTS, within
										// videoExtensionCountMax repeats, adds its length to the
										// expected size instead of starting a frame.
										if (videoExtensionCount <= videoExtensionCountMax && lastPesTimecode == pcrTimecode)
										{
											if (videoTimecodeSet)
												addExpectedBytes(rtpTrack, pesPacketLength);
											videoExtensionCount++;
										}
										else
										{
											// the start of a video frame - flush existing, then start a new one
											if (videoTimecodeSet)
												flushVideoFrame(rtpTrack);
												
											// startVideoFrame receives the PTS as its third
											// argument and the DTS as its fourth.
											startVideoFrame(rtpTrack, pesPacketLength, ptsNewTemp, dtsNewTemp);
											videoTimecodeSet = true;
											lastPesTimecode = pcrTimecode;
											videoExtensionCount = 0;
										}
									}
									
									// append data to current frame
									appendVideoData(rtpTrack, tsContinuityCounter, buffer, bufferOffset + packetStart + packetOffset, TS_PACKETLEN - packetOffset);
								}
								else
								{
									// While collecting, each packet's payload is copied into the
									// pending buffer; after the second packet the buffer is split
									// at its first start code.
									if (pendingVideoBuffer != null)
									{
										try { System.arraycopy(buffer, bufferOffset + packetStart + packetOffset, pendingVideoBuffer, pendingVideoLength, TS_PACKETLEN - packetOffset); } catch(Exception e) {}
										pendingVideoLength += TS_PACKETLEN - packetOffset;
										pendingVideoPackets += 1;
										if (pendingVideoPackets >= 2)
										{
											// flush at the first start code found in the pending data
											int index = 0;
											while(index < pendingVideoLength - 2)
											{
												if (pendingVideoBuffer[index + 0] != 0 || pendingVideoBuffer[index + 1] != 0 ||
														pendingVideoBuffer[index + 2] != 1)
												{
													index++;
													continue;
												}
												
												// A zero before 00 00 01 makes a four-byte start
												// code, so the split moves back one byte to keep the
												// code whole.
												if (index > 0 && pendingVideoBuffer[index - 1] == 0)
													index--;

												// Bytes before the start code finish the previous
												// frame before it is flushed; the new frame then
												// starts with the pending PTS and DTS and an
												// expected size of 0.
												if (index > 0 && videoTimecodeSet)
													appendVideoData(rtpTrack, -1, pendingVideoBuffer, 0, index);
												if (videoTimecodeSet)
													flushVideoFrame(rtpTrack);
												startVideoFrame(rtpTrack, 0, pendingVideoPts, pendingVideoDts);
												videoTimecodeSet = true;
												
												appendVideoData(rtpTrack, -1, pendingVideoBuffer, index, pendingVideoLength - index);
												break;
											}

											// When no start code is found, the gathered bytes are
											// dropped along with the pending state.
											pendingVideoBuffer = null;
											pendingVideoPackets = 0;
											pendingVideoLength = 0;
										}
									}
									else
									{
										if (tsPayloadStart)
										{
											if (videoExtensionCount <= videoExtensionCountMax && lastPesTimecode == pcrTimecode)
											{
												if (videoTimecodeSet)
													addExpectedBytes(rtpTrack, 0);
												videoExtensionCount++;
											}
											else
											{
												pendingVideoOffset = pesPacketLength;
												pendingVideoPts = ptsNewTemp;
												pendingVideoDts = dtsNewTemp;
												// 1024 bytes holds the two payloads gathered, at
												// most 184 bytes each.
												pendingVideoBuffer = new byte[1024];	
												pendingVideoPackets = 0;
												pendingVideoLength = 0;
												try { System.arraycopy(buffer, bufferOffset + packetStart + packetOffset, pendingVideoBuffer, pendingVideoLength, TS_PACKETLEN - packetOffset); } catch(Exception e) {}
												pendingVideoLength += TS_PACKETLEN - packetOffset;
												pendingVideoPackets += 1;
												
												lastPesTimecode = pcrTimecode;
												videoExtensionCount = 0;
											}
										}
	
										// Only packets not diverted into the pending buffer go
										// straight into the current frame.
										if (pendingVideoBuffer == null)
										{
											// append data to current frame
											appendVideoData(rtpTrack, -1, buffer, bufferOffset + packetStart + packetOffset, TS_PACKETLEN - packetOffset);
										}
									}
								}
							}
						}
					}
				}
			}

			// next TS packet
			packetStart += TS_PACKETLEN;
			// Exactly consumed input returns here, so the warning below only fires for a trailing
			// partial packet or input shorter than one packet.
			if (packetStart == bufferLen)
				return;
			
		}

		if (loggingThrottle.doLog())
			WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(645 / 116, "") + (packetStart + TS_PACKETLEN) + "" + bufferLen);
	}
	
	/**
	 * Writes the audio PES just completed, when pesBytesReceived equals a positive pesLength.
	 * Unaligned audio scans the buffered bytes for frames and keeps a tail for the next PES;
	 * aligned audio splits the buffered PES by frame headers or writes the collected fragments as
	 * one frame. All PES state is reset afterwards, even when nothing was written.
	 */
	private final void flushPesPacket(RTPTrack rtpTrack)
	{
		try
		{
			if (pesLength > 0 && pesBytesReceived == pesLength)
			{
				int timescale = rtpTrack.getTimescale();
				// The PES time becomes milliseconds; for example, 900,000 ticks at a timescale of
				// 90000 gives 10,000 ms.
				long audioTimecode = Math.round(1000.0 * timestamp.get() / timescale);
				
				if (audioIsAligned == false && audioBuffer != null)
				{
					// restore previous remainder
					if (audioRemainder != null)
					{
						// appendPesData wrote the PES payload after a gap of the remainder's
						// length, so the leftover from the last PES fills that gap and a frame
						// split between PES packets becomes contiguous.
						try { System.arraycopy(audioRemainder, 0, audioBuffer, 0, audioRemainder.length); } catch(Exception e) {}
						audioRemainder = null;
					}

					int lastOffset = 0;
					long currentTimestamp = timestamp.get();
					if (this.audioCodec == IVHost.CODEC_AUDIO_AAC)
					{
						int offset = 0;
						int frameCount = 0;
						do
						{
							boolean codecConfigChanged = false;
							AACFrame frame = AACUtils.decodeFrame(audioBuffer, offset);
							if (frame == null)
							{
								offset += 1;
								continue;
							}

							int frameSize = frame.getSize();
							if (frameSize <= 0)
							{
								offset += 1;
								continue;
							}

							// A frame counts only when the two bytes after it can be read; a frame
							// at the very end is left for the remainder.
							if (offset + frameSize + 2 >= audioBuffer.length)
								break;

							// A frame is accepted only when an ADTS sync word, 0xFFF, starts right
							// after it, which rejects false syncs inside frame data.
							if ((audioBuffer[offset + frameSize + 0] & 0xff) == 0xff && (audioBuffer[offset + frameSize + 1] & 0xf0) == 0xf0)
							{									
								if (audioRateIndex >= 0)
									codecConfigChanged = !AACUtils.compareFrameParams(audioBuffer, offset, audioRateIndex, audioChannelIndex);
								else
									codecConfigChanged = true;
								
								// With a CRC present the ADTS header is 9 bytes instead of 7, so
								// two more bytes are skipped before the raw frame.
								int skip = 0;
								if (frame.isErrorBitsAbsent() == false)
									skip = 2;
								
								if (codecConfigChanged)
								{
									audioRateIndex = frame.getRateIndex();
									audioChannelIndex = frame.getChannelIndex();
									byte[] audioSpecificConfig = new byte[2];
									AACUtils.encodeAACCodecConfig(frame, audioSpecificConfig, 0);
									audioTrack.setCodecConfig(audioSpecificConfig);
									rtpTrack.getStream().resetSentMetadataFlag();
									codecConfigPending = true;
								}
								
								audioTimecode = Math.round(1000.0 * currentTimestamp / timescale);
								
								if (codecConfigPending)
								{
									if (this.audioCodec == IVHost.CODEC_AUDIO_AAC)
									{
										byte[] codecConfig = audioTrack.getCodecConfig();
										if(debugLog)
											WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(105 + 20, "") + DebugUtils.formatBytesShort(codecConfig));
										RTPUtils.writeCodecConfig(audioTrack, audioTimecode, codecConfig);
									}
									codecConfigPending = false;
								}
								
								audioPacket.clearFragments();
								audioPacket.setTimecode(audioTimecode);
								// The fragment holds only the raw AAC data: the frame minus its
								// 7-byte header and any CRC.
								PacketFragment fragment = new PacketFragment(audioBuffer, offset + 7 + skip, frameSize - 7 - skip);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, audioTimecode);

								// Each frame advances the time by its sample count in track ticks;
								// for example, 1024 samples at 48000 Hz on a 90000 timescale add
								// 1920.
								int sampleRate = frame.getSampleRate();
								if (sampleRate > 0)
									currentTimestamp += (long)(frame.getSampleCount() * timescale / sampleRate);
								else
									currentTimestamp += frame.getSampleCount();
								
								offset += frameSize;
								lastOffset = offset;

								maxFrameSize = Math.max(maxFrameSize, frameSize);
								frameCount++;
							}
							else
							{
								offset += 1;
							}

							if (offset >= audioBuffer.length - 7)
								break;
						} while(offset < audioBuffer.length - 7);
					}
					else if (this.audioCodec == IVHost.CODEC_AUDIO_MP3)
					{
						int offset = 0;
						int frameCount = 0;
						do
						{
							if (offset + 4 >= audioBuffer.length)
								break;
							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}
							try { System.arraycopy(audioBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length); } catch(Exception e) {}
							// A zero header means no MP3 sync at this offset, and the scan moves
							// on by one byte.
							int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
							if (header != 0)
							{
								MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
								// The code treats the computed size as excluding the 4-byte
								// header, so each frame spans frameSize + 4 bytes.
								int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
								if (frameSize <= 0)
									offset += 1;
								else if (offset + frameSize + 4 > audioBuffer.length)
								{
									// A frame running past the buffer ends the scan once one frame
									// was written, leaving it for the remainder; before that it is
									// taken as a false sync.
									if (frameCount > 0)
										break;
									offset += 1;
								}
								else
								{
									audioTimecode = Math.round(1000.0 * currentTimestamp / timescale);
									
									audioPacket.clearFragments();
									audioPacket.setTimecode(audioTimecode);
									PacketFragment fragment = new PacketFragment(audioBuffer, offset, frameSize + 4);
									audioPacket.addFragment(fragment);
									audioPacket.write(audioTrack, audioTimecode);

									int sampleRate = MP3BufferedDecoder.frequency(mp3Header);										
									int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
									
									// For example, 1152 samples at 44100 Hz on a 90000 timescale
									// add 2351 ticks after integer division.
									if (sampleRate > 0)
										currentTimestamp += (long)(sampleCount * timescale / sampleRate);
									else
										currentTimestamp += sampleCount;
									
									offset += frameSize + 4;
									lastOffset = offset;
									
									maxFrameSize = Math.max(maxFrameSize, frameSize);
									frameCount++;
								}
							}
							else
								offset += 1;
						} while(true);
					}
					else if (this.audioCodec == IVHost.CODEC_AUDIO_AC3)
					{
						int offset = 0;
						int frameCount = 0;
						while(offset + 8 < audioBuffer.length)
						{
							// AC-3 needs more than 8 bytes left to try a header; frames are
							// emitted whole, header included.
							AC3Frame data = AC3Utils.decodeAC3Frame(audioBuffer, offset, audioBuffer.length - offset);
							if (data == null)
							{
								offset += 1;
								continue;
							}

							int frameSize = data.getFrameSize();
							if (frameSize <= 0)
							{
								offset += 1;
								continue;
							}

							if (offset + frameSize > audioBuffer.length)
							{
								if (frameCount > 0)
									break;
								offset += 1;
							}
							else
							{
								audioTimecode = Math.round(1000.0 * currentTimestamp / timescale);
								
								audioPacket.clearFragments();
								audioPacket.setTimecode(audioTimecode);
								PacketFragment fragment = new PacketFragment(audioBuffer, offset, frameSize);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, audioTimecode);

								int sampleRate = data.getSampleRate();
								int sampleCount = data.getSamplesPerFrame();
								
								// For example, 1536 samples at 48000 Hz on a 90000 timescale add
								// 2880 ticks.
								if (sampleRate > 0)
									currentTimestamp += (long)(sampleCount * timescale / sampleRate);
								else
									currentTimestamp += sampleCount;
								
								offset += frameSize;
								lastOffset = offset;
								
								maxFrameSize = Math.max(maxFrameSize, frameSize);
								frameCount++;
							}
						}
					}
					
					// Bytes after the last complete frame are kept for the next PES.
					int audioRemainderLen = audioBuffer.length - lastOffset;
					if (audioRemainderLen > 0)
					{
						// A leftover larger than three of the largest frames seen is dropped
						// instead of kept; for example, with frames of up to 400 bytes, at most
						// 1200 bytes carry over.
						if (maxFrameSize <= 0 || audioRemainderLen <= maxFrameSize * 3)
						{
							audioRemainder = new byte[audioRemainderLen];
							try { System.arraycopy(audioBuffer, lastOffset, audioRemainder, 0, audioRemainder.length); } catch(Exception e) {}
						}
					}
					
					audioBuffer = null;
				}
				
				// For AAC the first-frame gate opens only once the audio track has codec config;
				// other codecs open it on the first complete PES.
				if (firstFrame)
				{
					if (audioCodec != IVHost.CODEC_AUDIO_AAC || audioTrack.isCodecConfig())
						firstFrame = false;
				}
				
				// Pending AAC config is written before any aligned frame of this PES, using the
				// PES start time.
				if (codecConfigPending)
				{
					if (this.audioCodec == IVHost.CODEC_AUDIO_AAC)
					{
						byte[] codecConfig = audioTrack.getCodecConfig();
						if(debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(43 * 35, "") + DebugUtils.formatBytesShort(codecConfig));
						RTPUtils.writeCodecConfig(audioTrack, audioTimecode, codecConfig);
					}
					codecConfigPending = false;
				}
				
				// The aligned path splits a buffered multi-frame PES here; a single-frame PES was
				// collected as fragments and goes out in the else branch.
				if (firstFrame == false && audioIsAligned)
				{
					if (audioBuffer != null)
					{
						long currentTimestamp = timestamp.get();
						
						int offset = 0;
						// audioRemaining counts the PES bytes left to split, starting from
						// everything received.
						int audioRemaining = pesBytesReceived;
						if (this.audioCodec == IVHost.CODEC_AUDIO_AAC)
						{
							do
							{
								// Seven bytes or fewer cannot hold an ADTS header plus data, so
								// splitting stops.
								if (audioRemaining <= 7)
									break;
								
								audioTimecode = Math.round(1000.0 * currentTimestamp / timescale);
								
								AACFrame frame = AACUtils.decodeFrame(audioBuffer, offset);
								if (frame == null)
									break;
								
								audioRemaining -= 7;
								offset += 7;
								
								int frameSize = frame.getSize();
								// Stops when the header reports a frame no longer than its header
								// or more data than the PES still holds.
								if (frameSize <= 7 || audioRemaining < frameSize - 7)
									break;
								
								if(debugLog)
									WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 101 - 62) + audioTimecode);
								
								int skip = 0;
								if (frame.isErrorBitsAbsent() == false)
									skip = 2;

								audioPacket.clearFragments();
								audioPacket.setTimecode(audioTimecode);
								// The offset is already past the 7-byte header, so only the CRC,
								// when present, is skipped here.
								PacketFragment fragment = new PacketFragment(audioBuffer, offset + skip, frameSize - 7 - skip);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, audioTimecode);
								
								audioRemaining -= frameSize - 7;
								offset += frameSize - 7;
								
								// The time is advanced only after checking for bytes left, so the
								// last frame's duration is not added.
								if (audioRemaining <= 0)
									break;
								
								int sampleRate = frame.getSampleRate();
								if (sampleRate > 0)
									currentTimestamp += (long)(frame.getSampleCount() * timescale / sampleRate);
								else
									currentTimestamp += frame.getSampleCount();
	
							} while(true);
						}
						else if (this.audioCodec == IVHost.CODEC_AUDIO_MP3)
						{
							// Splitting stops at the first place without MP3 sync or where a frame
							// would run past the buffer; the rest of the PES is dropped.
							do
							{
								if (offset + 4 >= audioBuffer.length)
									break;
									
								if (mp3Header == null)
								{
									mp3Header = new MP3HeaderData();
									mp3HeaderBytes = new byte[4];
								}
								try { System.arraycopy(audioBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length); } catch(Exception e) {}
								int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
								if (header == 0)
									break;

								MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
								int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
								if (frameSize <= 0 || offset + frameSize + 4 > audioBuffer.length)
									break;
	
								audioTimecode = Math.round(1000.0 * currentTimestamp / timescale);
								
								audioPacket.clearFragments();
								audioPacket.setTimecode(audioTimecode);
								PacketFragment fragment = new PacketFragment(audioBuffer, offset, frameSize + 4);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, audioTimecode);

								int sampleRate = MP3BufferedDecoder.frequency(mp3Header);										
								int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);

								if (sampleRate > 0)
									currentTimestamp += (long)(sampleCount * timescale / sampleRate);
								else
									currentTimestamp += sampleCount;
								
								audioRemaining -= frameSize + 4;
								offset += frameSize + 4;
							} while(audioRemaining > 0);
						}
						else if (this.audioCodec == IVHost.CODEC_AUDIO_AC3)
						{
							do
							{
								// AC-3 splitting stops at the first unreadable header or a frame
								// past the buffer end.
								if (offset + 8 >= audioBuffer.length)
									break;

								AC3Frame data = AC3Utils.decodeAC3Frame(audioBuffer, offset, audioBuffer.length - offset);
								if (data == null)
									break;
								
								int frameSize = data.getFrameSize();
								if (frameSize <= 0 || offset + frameSize > audioBuffer.length)
									break;
	
								audioTimecode = Math.round(1000.0 * currentTimestamp / timescale);
								
								audioPacket.clearFragments();
								audioPacket.setTimecode(audioTimecode);
								PacketFragment fragment = new PacketFragment(audioBuffer, offset, frameSize);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, audioTimecode);
									
								int sampleRate = data.getSampleRate();
								int sampleCount = data.getSamplesPerFrame();

								if (sampleRate > 0)
									currentTimestamp += (long)(sampleCount * timescale / sampleRate);
								else
									currentTimestamp += sampleCount;
								
								audioRemaining -= frameSize;
								offset += frameSize;
							} while(audioRemaining > 0);
						}
					}
					else
					{
						if(debugLog)
							WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 81 - 69) + audioTimecode);
						
						audioPacket.setTimecode(audioTimecode);
						audioPacket.write(audioTrack, audioTimecode);
					}
				}
			}
		}
		catch (Exception e) {}
		
		// Resetting pesLength to -1 means the flush at the next payload start, after appendPesData
		// already flushed, only clears state.
		pesLength = -1;
		pesBytesReceived = 0;
		audioPacket.clearFragments();
		sizeRelation = 0;
		audioBuffer = null;
		videoContinuityCounter = -1;
		videoContinuityOk = true;
	}

	/**
	 * Writes the video frame gathered since startVideoFrame, unless its byte count differs from
	 * the expected size or continuity failed with dropping on. It converts H.264 start codes to
	 * length prefixes, writes codec config once, and then writes the frame directly or through the
	 * MPEG-4, MPEG-2 or B-frame paths. All frame state is reset afterwards.
	 */
	private final void flushVideoFrame(RTPTrack rtpTrack)
	{
		try
		{
			// A frame with a known size that did not arrive whole is discarded, and so is one with
			// a continuity gap when dropIncompleteVideoFrames is on; both are logged only when
			// logIncompleteVideoFrames is on.
			if ((expectedFrameSize > 0 && frameBytes != expectedFrameSize) ||
					(dropIncompleteVideoFrames && !audioContinuityOk))
			{
				if (logIncompleteVideoFrames)
					WMSLoggerFactory.getLogger(null).warn(JSON.equals("", 363 / 70) + frameBytes + "" + expectedFrameSize + "" + audioContinuityOk + Base64.endsWith(84 + 40, "") + frameTimestamp.get());
			}
			else
			{
				int timescale = rtpTrack.getTimescale();

				long timecode = Math.round(1000.0 * frameTimestamp.get() / timescale);
				long timeOffset = 0;
				// With both times, the PTS becomes the timecode and DTS minus PTS the offset; for
				// example, PTS 93,600 and DTS 90,000 at 90000 give 1040 ms and an offset of -40.
				if (hasDts && hasPts)
				{
					long dts = Math.round(1000.0 * dtsTimestamp.get() / timescale);
					long pts = Math.round(1000.0 * ptsTimestamp.get() / timescale);
					timecode = pts;
					timeOffset = dts - pts;
				}
				
				// Start codes are rewritten before config extraction, so the packet is read with
				// 4-byte length prefixes from here on.
				if (videoCodec == IVHost.CODEC_VIDEO_H264)
					convertStartCodes(videoPacket);
	
				if (codecConfigNeeded)
				{
					byte[] codecConfig = null;
					
					switch (videoCodec)
					{
						case IVHost.CODEC_VIDEO_H264:
							codecConfig = videoTrack.getCodecConfig();
							// Without config on the track, SPS and PPS found in this frame are
							// formatted together with the track's profile level bytes.
							if (codecConfig == null)
							{
								RTPPacketCodecConfigInfo codecConfigInfo = videoPacket.getH264CodecConfigInfo(videoTrack);
								if (codecConfigInfo != null)
								{
									byte[] profileLevelBytes = rtpTrack.getProfileLevelIdBytes();
									codecConfig = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelBytes);
									if (debugLog)
										WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 317 / 70) + DebugUtils.formatBytesShort(codecConfig));
								}
							}
							break;
						case IVHost.CODEC_VIDEO_MPEG4:
							codecConfig = MPEG4Utils.extractCodecBytes(videoPacket);
							break;
						case IVHost.CODEC_VIDEO_MPEG2:
							codecConfig = MPEG2Utils.extractCodecBytes(videoPacket);
							break;
						default:
							break;
					}
					
					// Config is written with the frame's timecode ahead of the frame, and the
					// stream is told to resend its metadata.
					if (codecConfig != null)
					{
						videoTrack.setCodecConfig(codecConfig);
						rtpTrack.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(videoTrack, videoCodec, timecode, codecConfig);
						codecConfigNeeded = false;
					}
				}
	
				// Frames before the first config are dropped, so output begins at a frame that
				// carries or follows its config.
				if (codecConfigNeeded == false)
				{
					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 61 * 51) + timecode);
					
					videoPacket.setTimecode(timecode);
					videoPacket.setTimeoffset(timeOffset);

					// The B-frame path writes the previously held frame and holds a clone of this
					// one, so output always lags one frame.
					if (videoCodec == IVHost.CODEC_VIDEO_H264 && adjustBFrameTimecodes)
					{
						if (pendingBFrame != null)
						{
							long bFrameTimecode = pendingBFrame.getTimecode();
							// A held frame later than the current one moves to the midpoint and
							// keeps its original time as an offset; for example, max 1000, held
							// 1080 and current 1040 give mid 1020 and offset 60.
							if (timecode < bFrameTimecode)
							{
								long mid = (timecode + maxTimecode) / 2;
								long o = bFrameTimecode - mid;
								
								pendingBFrame.setTimecode(mid);
								pendingBFrame.setTimeoffset(o);
							}
							
							maxTimecode = Math.max(maxTimecode, pendingBFrame.getTimecode());
							pendingBFrame.write(videoTrack, pendingBFrame.getTimecode());
						}
						
						pendingBFrame = videoPacket.clone();
					}
					else
					{
						boolean writeData = true;
						List<RTPPacket> packets = null;
						
						videoPacket.setTimecodeMillis(timecode);
						switch (videoCodec)
						{
							case IVHost.CODEC_VIDEO_MPEG4:
								writeData = MPEG4Utils.formatPacket(videoPacket, null);
								break;
							case IVHost.CODEC_VIDEO_MPEG2:
								// MPEG-2 formatting may produce several packets, and an empty list
								// means nothing is written for this frame.
								packets = MPEG2Utils.formatPacket(videoPacket, timecode);
								writeData = (packets.size() > 0);
								break;
							default:
								break;
						}
	
						if (writeData)
						{
							if (packets != null)
							{
								for(RTPPacket packet : packets)
								{
									packet.setFixH264WrappingProblems(false);
									packet.write(videoTrack, packet.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged under the throttle with the track id; the frame is lost, but the
			// reset below still runs.
			if (loggingThrottle.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(11 * 49, "") + rtpTrack.getTrackId() + JSON.equals("", -23 - -63) + e.toString());
				e.printStackTrace();
			}
		}

		// The fields appendFrameData uses for continuity are reset here too, so each frame's check
		// starts over.
		expectedFrameSize = -1;
		frameBytes = 0;
		videoFragmentCount = 0;

		videoPacket.clearFragments();
		
		pendingChunk.clear();
		
		partialFragment = null;
		fragmentStarted = false;
		fragmentCount = 0;
		tempChunks.clear();
		tempChunkBytes = 0;
		audioContinuityCounter = -1;
		audioContinuityOk = true;
	}
	
	/**
	 * Opens a new audio PES: it records the payload length, clears the counters and buffers, sets
	 * the AAC header skip to 7, and uses the DTS as start time when present, otherwise the PTS.
	 */
	private final void startPesPacket(RTPTrack rtpTrack, int pesLen, long ptsNew, long dtsNew)
	{
		pesLength = pesLen;
		pesBytesReceived = 0;
		skipBytes = this.audioCodec == IVHost.CODEC_AUDIO_AAC ? 7 : 0;
		audioPacket.clearFragments();
		timestamp.set(dtsNew >= 0 ? dtsNew : ptsNew);
		sizeRelation = 0;
		audioBuffer = null;
	}

	/**
	 * Adds an extension PES length to the current frame's expected size; with an expected size of
	 * 0 from an unbounded PES, the added amount is also 0 for such PES.
	 */
	private final void addExpectedBytes(RTPTrack rtpTrack, int expected) 
	{
		expectedFrameSize += expected;
	}
	
	/**
	 * Begins a new video frame. The frame timestamp takes the fourth argument when non-negative,
	 * else the third, and keeps its old value when both are negative; the third argument is stored
	 * as the DTS and the fourth as the PTS, each flagged only when non-negative.
	 */
	private final void startVideoFrame(RTPTrack rtpTrack, int expected, long newDts, long newPts) 
	{
		expectedFrameSize = expected;
		frameBytes = 0;
		videoPacket.clearFragments();
		videoFragmentCount = 0;

		if (newDts >= 0 || newPts >= 0)
			frameTimestamp.set(newPts >= 0 ? newPts : newDts);
		
		hasDts = false;
		if (newDts >= 0)
		{
			dtsTimestamp.set(newDts);
			hasDts = true;
		}
		hasPts = false;
		if (newPts >= 0)
		{
			ptsTimestamp.set(newPts);
			hasPts = true;
		}
		
		pendingChunk.clear();
		
		partialFragment = null;
		fragmentStarted = false;
		fragmentCount = 0;

		tempChunks.clear();
		tempChunkBytes = 0;
	}
	
	/**
	 * Adds one TS payload to the open audio PES. Aligned audio inspects the first frame header to
	 * decide between buffering the whole PES and collecting header-stripped fragments, while
	 * unaligned audio always buffers. When the PES length is reached it flushes right away.
	 */
	private final void appendPesData(RTPTrack rtpTrack, int continuityCounter, byte[] buffer, int bufferOffset, int bufferLen)
	{
		// The counter must match the expected value modulo 16; for example, after counter 14 it
		// expects 15, then 16 % 16 = 0. A -1 counter skips the check.
		if (continuityCounter >= 0)
		{
			// check continuity
			if (videoContinuityCounter >= 0)
			{
				if ((videoContinuityCounter % 16) != continuityCounter)
				{
					videoContinuityOk = false;
				}
				videoContinuityCounter++;
			}
			else
			{
				videoContinuityCounter = continuityCounter + 1;
				videoContinuityOk = true;
			}
		}
		
		// Payload arriving before parsePMT created the audio track is dropped, but still counted
		// for continuity.
		if (this.audioTrack == null)
			return;
		
		// Data outside an open PES, or that would overrun its length, is dropped whole; for
		// example, with 2040 expected and 1936 received, a 184-byte payload gives 2120, so it is
		// dropped.
		if (pesLength < 0 || pesBytesReceived + bufferLen > pesLength)
			return;
		
		int audioFrameDataRemaining = bufferLen;
		int audioOffset = bufferOffset;

		if (audioIsAligned)
		{
			if (this.audioCodec == IVHost.CODEC_AUDIO_AAC)
			{
				boolean codecConfigChanged = false;
				AACFrame frame = null;
				// The frame header is inspected only in the first payload of a PES and only when a
				// full 7-byte ADTS header fits.
				if (pesBytesReceived == 0 && audioFrameDataRemaining >= 7)
				{
					frame = AACUtils.decodeFrame(buffer, audioOffset);

					if (audioRateIndex >= 0)
						codecConfigChanged = !AACUtils.compareFrameParams(buffer, audioOffset, audioRateIndex, audioChannelIndex);
					else
						codecConfigChanged = true;

					skipBytes = 7;
					if (frame != null)
					{
						if (frame.isErrorBitsAbsent() == false)
							skipBytes += 2;
					}
				}
				
				// The size comparison is made once per PES, from the first frame: a longer PES
				// holds several frames and must be split at flush.
				if (sizeRelation == 0)
				{
					if (frame != null)
						sizeRelation = pesLength > frame.getSize() ? 1 : -1;
				}
				
				if (codecConfigChanged && frame != null)
				{
					audioRateIndex = frame.getRateIndex();
					audioChannelIndex = frame.getChannelIndex();
					byte[] audioSpecificConfig = new byte[2];
					AACUtils.encodeAACCodecConfig(frame, audioSpecificConfig, 0);
					audioTrack.setCodecConfig(audioSpecificConfig);
					rtpTrack.getStream().resetSentMetadataFlag();
					codecConfigPending = true;
				}
			}
			else if (this.audioCodec == IVHost.CODEC_AUDIO_MP3)
			{
				if (pesBytesReceived == 0 && audioFrameDataRemaining >= 4)
				{
					if (mp3Header == null)
					{
						mp3Header = new MP3HeaderData();
						mp3HeaderBytes = new byte[4];
					}
					try { System.arraycopy(buffer, audioOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length); } catch(Exception e) {}
					int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
					if (header != 0)
					{
						MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						// MP3 frames are compared with their 4-byte header included, matching how
						// the splitters advance.
						sizeRelation = pesLength > (frameSize + 4) ? 1 : -1;
					}
				}
			}
			else if (this.audioCodec == IVHost.CODEC_AUDIO_AC3)
			{
				if (pesBytesReceived == 0 && audioFrameDataRemaining >= 8)
				{
					AC3Frame data = AC3Utils.decodeAC3Frame(buffer, audioOffset, audioFrameDataRemaining);
					if (data != null)
					{
						int frameSize = data.getFrameSize();
						sizeRelation = pesLength > frameSize ? 1 : -1;
					}
				}
			}
		}
		// Buffered bytes are written after any remainder gap, at their position within the PES
		// payload.
		if (audioIsAligned == false || sizeRelation > 0)
		{
			// The buffer is sized for the whole PES plus the remainder, so later payloads are
			// copied in without resizing.
			int offset = audioRemainder != null ? audioRemainder.length : 0;
			if (audioBuffer == null)
				audioBuffer  = new byte[pesLength + offset];
			try { System.arraycopy(buffer, bufferOffset, audioBuffer, offset + pesBytesReceived, bufferLen); } catch(Exception e) {}
		}
		else 
		{
			// The header skip can span TS packets: whatever this payload cannot cover carries over
			// into the next call.
			if (skipBytes > 0)
			{
				if (skipBytes <= audioFrameDataRemaining)
				{
					audioFrameDataRemaining -= skipBytes;
					audioOffset += skipBytes;
					skipBytes = 0;
				}
				else
				{
					skipBytes -= audioFrameDataRemaining;
					audioOffset += audioFrameDataRemaining;
					audioFrameDataRemaining = 0;
				}
			}
			
			if (audioFrameDataRemaining > 0)
			{					
				PacketFragment fragment = new PacketFragment(buffer, audioOffset, audioFrameDataRemaining);							
				audioPacket.addFragment(fragment);
			}
		}
		
		// Reaching the exact PES length flushes now instead of waiting for the next payload start.
		pesBytesReceived += bufferLen;
		if (pesBytesReceived == pesLength)
			flushPesPacket(rtpTrack);
	}
	
	/**
	 * Video payloads share appendFrameData, whose continuity state is reset per frame by
	 * flushVideoFrame.
	 */
	private final void appendVideoData(RTPTrack rtpTrack, int continuityCounter, byte[] buffer, int bufferOffset, int bufferLen)
	{
		appendFrameData(rtpTrack, continuityCounter, buffer, bufferOffset, bufferLen, false);
	}

	/**
	 * Reset in startVideoFrame and flushVideoFrame along with the other per-frame state.
	 */
	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int index = 0;
		
		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			index = 0;
		}
	}
	
	/**
	 * Rewrites Annex B start codes in a packet's fragments into 4-byte big-endian NAL lengths. A
	 * 3-byte code gets a zero byte inserted so it can hold a length, and each length is written
	 * once the next code, or the packet end, is known. The packet size is then set to the new
	 * total.
	 */
	private final void convertStartCodes(RTPPacket packet)
	{
		int packetLength = 0;
		
		int offset1 = -1;
		int offset2 = -1;
		int offset3 = -1;
		byte[] buffer3 = null;
		
		for(IPacketFragment fragment : packet.getFragments())
		{
			byte[] buf = fragment.getBuffer();
			int bufOff = fragment.getOffset();
			int bufLen = fragment.getLen();
			
			boolean updated = false;

			// a start code spans three bytes, so checking every third byte is enough to hit one
			for(int i = 0; i < bufLen; i += 3)
			{
				// A byte of 0 or 1 may be part of a start code, so the scan steps backwards from
				// it over at most three bytes looking for 00 00 01.
				if ((buf[bufOff + i] & 0xff) <= 1)
				{	
					boolean isStartCode = false;
					boolean hasExtra = false;
					
					int zeroCount = 0;
					int index = i;
					for(; (buf[bufOff + i] & 0xff) <= 1; i--)
					{
						if (i < bufLen - 2 && 
								(buf[bufOff + i + 0] == 0 &&
								buf[bufOff + i + 1] == 0) &&
								buf[bufOff + i + 2] == 1)
						{
							isStartCode = true;
							break;
						}
						
						if (++zeroCount > 2 || i <= 0)
							break;
					}
					
					// When no code is found the scan resumes from where it paused, still stepping
					// by three.
					if (!isStartCode)
					{
						i = index;
					}
					else
					{
						// A zero before the code makes it four bytes long, and those four bytes
						// can take the length directly.
						if (i > 0 && buf[bufOff + i - 1] == 0)
						{
							i--;
							hasExtra = true;
						}
						
						// The previous NAL's length is its distance to this code minus its 4-byte
						// prefix; for example, codes at absolute positions 0 and 20 give a length
						// of 16.
						if (offset1 >= 0)
							BufferUtils.intToByteArray(packetLength + i - (offset1 + offset2) - 4, buffer3, offset3 + offset2, 4);

						// The fragment is copied into a buffer one byte longer, with the zero
						// placed where the code started, and the scan continues in that buffer.
						if (hasExtra == false)
						{
							// insert a zero byte so the 3 byte start code can hold a 4 byte length
							int newLen = bufLen + 1;
							byte[] newBuf = new byte[newLen];
							int newOff = 0;
							
							if (i > 0)
							{
								try { System.arraycopy(buf, bufOff, newBuf, newOff, i); } catch(Exception e) {}
								newOff += i;
							}
							
							newBuf[newOff] = 0;
							newOff++;
							try { System.arraycopy(buf, bufOff + i, newBuf, newOff, bufLen - i); } catch(Exception e) {}
							newOff += bufLen - i;
							
							buf = newBuf;
							bufOff = 0;
							bufLen = newLen;
							
							updated = true;
						}

						// The position of this code, as bytes before this fragment plus its index
						// within it, is kept so its length can be written later.
						offset1 = packetLength;
						offset2 = i;
						offset3 = bufOff;
						buffer3 = buf;
						
						// Skips past the code so its bytes are not matched again.
						i += 2;
					}
				}
			}

			if (updated)
			{
				fragment.setBuffer(buf);
				fragment.setOffset(bufOff);
				fragment.setLen(bufLen);
			}
			packetLength += bufLen;
		}

		// The last NAL runs to the end of the packet, so its length is written from the final
		// total.
		if (offset1 >= 0)
			BufferUtils.intToByteArray(packetLength - (offset1 + offset2) - 4, buffer3, offset3 + offset2, 4);
		packet.setSize(packetLength);
	}
	
	/**
	 * Appends a video payload to the current frame, checking continuity with the fields reset per
	 * frame; a -1 counter, used by the unaligned path, skips the check.
	 */
	private final void appendFrameData(RTPTrack rtpTrack, int continuityCounter, byte[] buffer, int bufferOffset, int bufferLen, boolean audio)
	{
		if (continuityCounter >= 0)
		{
			// check continuity
			if (audioContinuityCounter >= 0)
			{
				if ((audioContinuityCounter % 16) != continuityCounter)
				{
					audioContinuityOk = false;
				}
				audioContinuityCounter++;
			}
			else
			{
				audioContinuityCounter = continuityCounter + 1;
				audioContinuityOk = true;
			}
		}

		IPacketFragment fragment = videoPacket.getLastFragment();
		if (fragment != null)
		{
			byte[] fragBuf = fragment.getBuffer();
			int fragLen = fragment.getLen();
			int fragOff = fragment.getOffset();
			if (fragLen > 0)
			{
				// When the last fragment ends in 0 or 1, a start code may be split across the
				// boundary, so the new data is merged into one buffer and convertStartCodes sees
				// the whole code.
				if ((fragBuf[fragOff + fragLen - 1] & 0xff) <= 1)
				{
					byte[] newBuf = new byte[fragLen + bufferLen];
					int newOff = 0;
					try { System.arraycopy(fragBuf, fragOff, newBuf, newOff, fragLen); } catch(Exception e) {}
					newOff += fragLen;
					try { System.arraycopy(buffer, bufferOffset, newBuf, newOff, bufferLen); } catch(Exception e) {}
					newOff += bufferLen;
					
					fragment.setBuffer(newBuf);
					fragment.setOffset(0);
					fragment.setLen(newOff);

					frameBytes += bufferLen;
					
					// The merged path extends the last fragment instead of adding one, so the
					// packet size is raised by hand.
					videoPacket.incSize(bufferLen);

					return;
				}
			}
		}
		
		fragment = new PacketFragment(buffer, bufferOffset, bufferLen);							
		videoPacket.addFragment(fragment);
		frameBytes += bufferLen;
	}
	
	/**
	 * Partial PAT section: the data sized from the section length, the bytes filled so far, and
	 * the continuity counter the next packet must carry.
	 */
	class PATHolder
	{
		private byte[] data = null;
		private int offset = 0;
		private int continuityCounter = -1;
	}

	/**
	 * Partial PMT section like PATHolder, with the program number and program info length kept for
	 * the final parsePMT call.
	 */
	class PMTHolder
	{
		private byte[] data = null;
		private int offset = 0;
		private int continuityCounter = -1;
		private int programPid = 0;
		private int sectionLength = 0;
	}
	
	/**
	 * A byte range referencing a buffer; tempChunks of these is cleared at each frame start and
	 * flush.
	 */
	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}

	/**
	 * Holds fields of one descriptor and formats them for logging.
	 */
	class H222Descriptor
	{		
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;
		public byte[] data;
		public int totalLen;

		@Override
		public String toString()
		{
			return JSON.equals("", 196 / 31) + descriptorTag + JSON.equals("", 103 + 26) + descriptorLen + Base64.endsWith(342 / 97, "") + systemId + JSON.equals("", 19 + 33) + Integer.toHexString(pid) + JSON.equals("", 833 / 124) + (data == null ? JSON.equals("", 3 * 17) : ("" + data.length + JSON.equals("", 95 + 59) + DebugUtils.formatBytesShort(data)));
		}
	}

}
