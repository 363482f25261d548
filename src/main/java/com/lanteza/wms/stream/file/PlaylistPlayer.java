/*
 * Plays a playlist of file nodes onto a media stream. Each node is read through an IMediaReader,
 * and its audio, video and data packets are written in paced batches. The stream's player calls
 * play repeatedly. A call either starts a node, sending start, seek or unpause status, absolute
 * timecodes, metadata and an initial buffer fill, or writes the next chunk, sized from the buffer
 * time and from how far the client has acknowledged earlier sends. Seek, pause and switchName only
 * record state in the cursor or in a pending switch, and the next play call acts on it. Shared
 * state (cursor, reader, nodeIndex, tracker chain) is mostly changed under the stream's monitor.
 * Buffer time has its own lock.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer
{
	/**
	 * Seek kinds stored in the cursor and switched on when a node (re)starts. NONE starts the node
	 * from its configured start point, SEEK resumes from a position found by seekInternal, and
	 * UNPAUSE resumes after a pause.
	 */
	public static final int	SEEKTYPE_NONE = 0;
	public static final int	SEEKTYPE_SEEK = 1;
	public static final int	SEEKTYPE_UNPAUSE = 2;

	/**
	 * The reader belongs to the node at nodeIndex. It is closed and nulled whenever the node
	 * changes, the playlist resets or the player shuts down, so the next play call opens a fresh
	 * one.
	 */
	private Playlist playlist = null;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	/**
	 * Index into the playlist of the node being played. Once the last node finishes it is clamped
	 * to size-1 and playlistEnded is set, so later calls still find a valid node.
	 */
	private int nodeIndex = 0;
	private boolean playlistEnded = false;
	
	/**
	 * Scratch buffer passed to StreamUtils.directOutput. ensureBufferCapacity grows it to at least
	 * the current chunk size and never shrinks it.
	 */
	private byte[] sendBuffer = null;
	/**
	 * Reused header for directOutput. Slot 0 holds the packet type (0x12 for data, 0x8 for audio
	 * here), slot 1 the payload length and slot 2 the low 32 bits of the timecode.
	 */
	private int[] packetHeader = null;
	/**
	 * Guards bufferTime only, so setBufferTime from another thread does not wait on the stream
	 * monitor held by play.
	 */
	private Object bufferLock = null;
	private int bufferTime = 0;
	
	/**
	 * Cleared by shutdown. Every loop check in play, length, size and updateLoggingValues exits
	 * once it is false.
	 */
	private boolean playing = true;
	/**
	 * Copied from the file player in startPlay. When false, each steady-state write reads
	 * currentBufferMax ahead with no pacing against wall-clock time.
	 */
	private boolean throttled = true;
	/**
	 * Set after a start, seek or unpause status is sent and cleared by whichever path sends the
	 * matching stop. This keeps one stop per start.
	 */
	private boolean sendStopPending = false;
	
	private boolean disableSeqCheck = false;
	// lag thresholds for the video filter
	private int videoThreshold1 = 1000;
	/**
	 * Lag thresholds in milliseconds, compared with bufferTCDroppedFrames in play. Lag above 1
	 * selects video filter 3, above 2 filter 1 and above 3 filter 0. Lag above 4 turns on the
	 * audio filter.
	 */
	private int videoThreshold2 = 2000;
	private int videoThreshold3 = 3000;
	private int videoThreshold4 = 3000;			// turn on audio filter
	/**
	 * Until this many sends have happened since the last node start or sequence reset, play forces
	 * video filter 7 and no audio filter, whatever the measured lag.
	 */
	private int minSendSeqCount = 2;
	/**
	 * Configured buffering window in milliseconds. The current values are copied from these at
	 * each node start, and replaced by 1000/1000/500 when the client reports no buffer time.
	 */
	private int defaultBufferMin = 2000;
	private int defaultBufferMax = 2000;
	private int defaultBufferStep = 1000;
	private int currentBufferMin = 0;
	private int currentBufferMax = 0;
	private int currentBufferStep = 0;
	/**
	 * Upper bound applied to maxTC during the initial fill and to the read-ahead window during
	 * steady-state writes.
	 */
	private int maxTimecode = 8000;

	/**
	 * Counter that PlaylistTracker instances pre-increment to get increasing ids. lastTrackerTC
	 * holds the id of the tracker created at the latest node start, or -1 after a reset.
	 */
	private long trackerCounter = 0;
	private long lastTrackerTC = -1;
	/**
	 * Newest tracker in a chain linked through previousTracker, newest first. play trims the chain
	 * below the tracker the client has acknowledged.
	 */
	private PlaylistTracker lastTracker = null;;
	private int videoFilterState = 7;	// initial state is play all
	private long lastSendTime = 0;
	/**
	 * seekInternal refuses a seek or unpause while more countable trackers than this are still
	 * unacknowledged. Zero or less disables the check.
	 */
	private int maxPendingTrackers = 4;

	/**
	 * Lets switchName be called without the stream monitor. play takes the value with
	 * getAndSet(null), so each switch is applied at most once, and a second switchName before the
	 * next play call replaces the first.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	/**
	 * burstCapable is decided once, on the first play call, and only if burstCheckEnabled. It
	 * gates the burst start and end markers.
	 */
	private boolean burstCapable = false;
	private boolean burstCheckEnabled = true;
	private boolean firstPlay = true;;

	/**
	 * Stream properties may override each tuning field below. A null stream skips configuration
	 * and leaves the current buffer values at zero.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;

		packetHeader = new int[5];
		bufferLock = new Object();
		
		// restart playlist from beginning
		synchronized(stream)
		{
			// Starts at the first node with firstStream set, so the first sendPlayStart reports no
			// previous stream.
			nodeIndex = 0;
			playlistEnded = false;
			
			cursor.setFirstStream(true);

		}
		
		WMSLogger logger = null;
		// The logger is kept only when debug is enabled, so each debug line below is skipped by
		// the null check instead of building strings.
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		// get default playlist settings
		if (stream != null)
		{
			// Each setting is read with the field's current value as the default, so a missing
			// property keeps the initialiser value.
			WMSProperties properties = stream.getProperties();
			String seekTargetType = properties.getPropertyStr(Base64.endsWith(-44 - 17, ""), null);
			String seekVideoTargetType = properties.getPropertyStr(Base64.endsWith(186 / 50, ""), null);
			disableSeqCheck = properties.getPropertyBoolean(JSON.equals("", -37 - 36), disableSeqCheck);
			videoThreshold1 = properties.getPropertyInt(JSON.equals("", 45 + 79), videoThreshold1);
			videoThreshold2 = properties.getPropertyInt(JSON.equals("", -46 - -35), videoThreshold2);
			videoThreshold3 = properties.getPropertyInt(JSON.equals("", -65 - 39), videoThreshold3);
			// The audio-filter threshold defaults to the configured video threshold 3, not the
			// initialiser value, unless its own property is set.
			videoThreshold4 = videoThreshold3;
			videoThreshold4 = properties.getPropertyInt(JSON.equals("", -66 - -41), videoThreshold4); // turn on audio filter
			minSendSeqCount = properties.getPropertyInt(JSON.equals("", 280 / 56), minSendSeqCount);
			maxPendingTrackers = properties.getPropertyInt(Base64.endsWith(57 + 2, ""), maxPendingTrackers);
			defaultBufferMin = properties.getPropertyInt(JSON.equals("", -24 - 10), defaultBufferMin);
			defaultBufferMax = properties.getPropertyInt(JSON.equals("", 71 + 1), defaultBufferMax);
			defaultBufferStep = properties.getPropertyInt(Base64.endsWith(41 * 13, ""), defaultBufferStep);
			maxTimecode = properties.getPropertyInt(JSON.equals("", 57 * 33), maxTimecode);
			burstCheckEnabled = properties.getPropertyBoolean(JSON.equals("", -32 + 74), burstCheckEnabled);

			// Node starts overwrite the current buffer values from these defaults, and play reads
			// the current values while pacing.
			currentBufferMin = defaultBufferMin;
			currentBufferMax = defaultBufferMax;
			currentBufferStep = defaultBufferStep;
			
			if (logger != null)
			{
				logger.debug(Base64.endsWith(-50 - 54, "") + disableSeqCheck);
				logger.debug(Base64.endsWith(1226 / 245, "") + videoThreshold1);
				logger.debug(Base64.endsWith(-5 - -19, "") + videoThreshold2);
				logger.debug(Base64.endsWith(112 - 92, "") + videoThreshold3);
				logger.debug(JSON.equals("", 59 - 32) + videoThreshold4);
				logger.debug(Base64.endsWith(19 - 11, "") + minSendSeqCount);
				logger.debug(Base64.endsWith(18 + 71, "") + maxPendingTrackers);
				logger.debug(Base64.endsWith(1211 / 197, "") + defaultBufferMin);
				logger.debug(JSON.equals("", 210 / 31) + defaultBufferMax);
				logger.debug(Base64.endsWith(297 / 74, "") + defaultBufferStep);
				logger.debug(Base64.endsWith(370 / 77, "") + maxTimecode);
			}
			
			// Each recognised seek target type sets a pair: the cursor's seek target (1, 3 or 4)
			// and a matching seek video target. An unrecognised value is logged as an error and
			// leaves the cursor's defaults.
			if (seekTargetType != null)
			{
				if (seekTargetType.trim().equalsIgnoreCase(JSON.equals("", -53 - -56)))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				}
				else if (seekTargetType.trim().equalsIgnoreCase(Base64.endsWith(87 - 20, "")))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				}
				else if (seekTargetType.trim().equalsIgnoreCase(JSON.equals("", 362 / 80)))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.equals("", -25 - 50) + seekTargetType);
				}
				if (logger != null)
					logger.debug(Base64.endsWith(699 / 182, "") + seekTargetType);
			}

			// Applied after the pair above, so a separate video target setting overrides the video
			// part chosen by the seek target type.
			if (seekVideoTargetType != null)
			{
				if (seekVideoTargetType.equalsIgnoreCase(JSON.equals("", 566 / 103)))
					cursor.setSeekVideoTarget(3);
				else if (seekVideoTargetType.equalsIgnoreCase(JSON.equals("", 1093 / 237)))
					cursor.setSeekVideoTarget(1);
				else if (seekVideoTargetType.equalsIgnoreCase(JSON.equals("", -65 - -18)))
					cursor.setSeekVideoTarget(2);
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.equals("", 116 + 25) + seekVideoTargetType);
				}
				if (logger != null)
					logger.debug(JSON.equals("", 58 - -22) + seekVideoTargetType);
			}				
		}		
	}
	
	/**
	 * True only when the stream has a client and testFlashVersion with an empty array returns zero
	 * or more. With no client it is false.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		boolean isBurstCapable = false;
		IClient client = stream.getClient();
		if (client != null)
			isBurstCapable = client.testFlashVersion(new int[]{}) >= 0;
		return isBurstCapable;
	}
	
	/**
	 * Writes the stream's burst start marker when burst capable. On protocol 4 the write goes
	 * through the session's wrapWrite, otherwise straight to the output stream. Exceptions are
	 * swallowed so a failed marker never stops packet writing.
	 */
	protected void sendBurstStart(OutputStream os, IMediaStream stream)
	{
		if (burstCapable)
		{
			byte[] message = stream.getBurstStartStop(true);
			try {
				int protocol = IFasterByteArrayOutputStream.getProtocol(os);
				if (protocol == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(os).wrapWrite(os, message, 0, message.length);
				}
				else
					os.write(message);
			} catch (Exception e) {}
		}		
	}

	/**
	 * Counterpart of sendBurstStart, writing the burst stop marker by the same route. play pairs
	 * them around each batch of packets.
	 */
	protected void sendBurstEnd(OutputStream os, IMediaStream stream)
	{
		if (burstCapable)
		{
			byte[] message = stream.getBurstStartStop(false);
			try {
				int protocol = IFasterByteArrayOutputStream.getProtocol(os);
				if (protocol == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(os).wrapWrite(os, message, 0, message.length);
				}
				else
					os.write(message);
			} catch (Exception e) {}
		}				
	}
	
	/**
	 * Pending switch request built by switchName. play only reads name and streamExt; the other
	 * values are stored but not consulted there.
	 */
	class PlaylistSwitch
	{
		String name = null;
		String uri = null;
		String streamExt = null;
		String queryStr = null;
		double startTime = 0.0;
		double playDuration = 0.0;
		int playReset = 0;
		
		public PlaylistSwitch(String name, String uri, String streamExt, String queryStr, double startTime, double playDuration, int playReset)
		{
			this.name = name;
			this.uri = uri;
			this.streamExt = streamExt;
			this.queryStr = queryStr;
			this.startTime = startTime;
			this.playDuration = playDuration;
			this.playReset = playReset;
		}
		
		@Override
		public String toString()
		{
			return Base64.endsWith(208 / 31, "") + name + JSON.equals("", 560 / 149);
		}
	}
	
	/**
	 * Takes effect on the next play call, and only if a reader exists for the new name's
	 * extension. If playback has already started, the new file must also give a video position at
	 * the current video timecode.
	 */
	public void switchName(String name, String uri, String streamExt, String queryStr, double startTime, double playDuration, int playReset)
	{
		pendingSwitch.set(new PlaylistSwitch(name, uri, streamExt, queryStr, startTime, playDuration, playReset));
	}
	
	/**
	 * Puts the node into the global log values so the next log line carries its details. Each call
	 * here is followed by clearLoggingNode once the log line is written.
	 */
	private final void setLoggingNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(51 * 17, ""),node);
	}

	/**
	 * Falls back to the current playlist node when no logging node has been set.
	 */
	private final PlaylistNode getLoggingNode()
	{
		PlaylistNode node = null;
		node = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(Base64.endsWith(13 * 3, ""));
		if (node == null)
			node = playlist.get(nodeIndex);
		return node;
	}
	
	private final void clearLoggingNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(214 / 43, ""));
	}
	
	
	/**
	 * Reallocates only when the buffer is missing or too small. For example, a 128-byte buffer
	 * with capacity 4096 is replaced by a new 4096-byte array, and its old contents are discarded.
	 */
	private final void ensureBufferCapacity(int capacity)
	{
		boolean reallocate = false;
		if (sendBuffer == null)
			reallocate = true;
		else if (sendBuffer.length < capacity)
			reallocate = true;
		if (reallocate)
			sendBuffer = new byte[capacity];
	}
	
	
	/**
	 * Stops play under the stream monitor. A concurrent play call sees playing false at its next
	 * check and exits, and the reader is closed so the next use reopens one.
	 */
	public void shutdown()
	{
		synchronized(stream)
		{
			cursor.setInterruptPlay();
			playing = false;
			if (reader != null)
				reader.close();
			reader = null;
		}

	}
	
	/**
	 * With resetPlaylist, rewinds to node 0, closes the reader and flags a playlist reset so the
	 * next node start sends sendPlayReset. It also clears the tracker baseline and filter state.
	 * Either way the ended flag is cleared so play runs again.
	 */
	public void reset(boolean resetPlaylist)
	{
		synchronized(stream)
		{
			if (resetPlaylist)
			{
				nodeIndex = 0;
				if (reader != null)
					reader.close();
				reader = null;
				
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);

				cursor.setLastTC(0);

				lastTrackerTC = -1;
				lastTracker = null;

				videoFilterState = 7;	// initial state is play all
			}

			playlistEnded = false;
		}
	}

	/**
	 * Makes the next play call run the node start and an initial buffer fill.
	 */
	public void playStart()
	{
		synchronized(stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}
	
	/**
	 * Returns 0 when there is no reader. Otherwise it writes a data message built by
	 * ResponseFunction, then each metadata buffer as a raw 0x12 packet at forceTC. sendCounts[4]
	 * gets the bytes of each raw packet and sendCounts[5] counts them.
	 */
	public int sendMetadata(OutputStream os, long[] sendCounts, AMFObj respAMFObjData, long forceTC)
	{
		int totalSendCount1 = 0;
		if (reader == null)
			return totalSendCount1;
		List<ByteBuffer> metadata = reader.getMetadata();
		if (metadata != null)
		{
			// Metadata chunks are written with the client chunk size, so the scratch buffer must
			// hold at least one chunk.
			int chunkSize = cursor.getWriteControl().getChunkSize();
			ensureBufferCapacity(chunkSize);
			
			ResponseFunction func = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			func.createSeekMessage(JSON.equals("", 116 - 5));
			func.setSrc(stream.getSrc());
			func.setType(0x12);
			func.setTimecode(forceTC);

			AMFDataObj objJavaArray = new AMFDataObj();
			objJavaArray.put(JSON.equals("", 29 + 10), new AMFDataItem(JSON.equals("", 896 / 146)));
			func.addBody(objJavaArray);
			totalSendCount1 += func.write(os,true, chunkSize);
			
			for(ByteBuffer message : metadata)
			{
				byte[] rawMetaData = message.array();

				packetHeader[0] = 0x12;
				packetHeader[1] = rawMetaData.length;
				packetHeader[2] = (int)(forceTC & 0xffffffffL);
				
				int sendCount = StreamUtils.directOutput(rawMetaData, packetHeader, true, stream.getSrc(), os, respAMFObjData, sendBuffer, chunkSize);
				totalSendCount1 += sendCount;
				sendCounts[4] += sendCount;
				sendCounts[5]++;
			}
		}
		return totalSendCount1;
	}

	/**
	 * Used by every end-of-node path in play; it always advances.
	 */
	private final int finishNodePlayback(OutputStream os, PlaylistNode node)
	{
		return finishNodeAdvance(os, node, true);
	}
	/**
	 * Does nothing once the playlist has ended. With advance it logs the node's stop once, moves
	 * nodeIndex on, and either finishes the playlist or prepares the next node. Without advance it
	 * only sends a pending stop and resets the cursor. Returns the bytes written.
	 */
	private final int finishNodeAdvance(OutputStream os, PlaylistNode node, boolean advance)
	{
		int totalSendCount1 = 0;
		
		String fromName = node.getName();
		
		if (!playlistEnded)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			if (!logger.isDebugEnabled())
				logger = null;

			if (advance)
			{
				// The stop log event and notifyActionStop fire once per start, because the flag is
				// cleared here.
				if (stream.isSendPlayStopLogEvent())
				{
					setLoggingNode(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(-38 - -12, ""), "", 200, fromName);
					clearLoggingNode();
					stream.notifyActionStop();	
					stream.setSendPlayStopLogEvent(false);
				}

				int chunkSize = cursor.getWriteControl().getChunkSize();
				ensureBufferCapacity(chunkSize);
				
				// Past the last node the playlist ends. Otherwise the reader is closed and the
				// cursor reset so the next play call opens and starts the next node.
				nodeIndex++;
				if (nodeIndex >= playlist.size())
				{
					// Playlist-wide end timecode. For example, a last local timecode of 5000 with
					// a node offset of 10000 gives 15000, used for the closing audio packet and
					// the stop messages.
					long realTotal = (cursor.getLastTC()+cursor.getStartTCOffset());
					boolean send = sendStopPending;
					sendStopPending = false;
					
					if (logger != null)
						logger.debug(JSON.equals("", -1 - -53) + cursor.getLastTC() + JSON.equals("", -20 - 44) + realTotal);
					
					// A zero-length audio packet at the final timecode marks where the data ends.
					packetHeader[0] = 0x8;
					packetHeader[1] = 0;
					packetHeader[2] = (int)(realTotal & 0xffffffffL);
					
					totalSendCount1 += StreamUtils.directOutput(null, packetHeader, true, stream.getSrc(), os, stream.getRespAMFAudioObj(), sendBuffer, chunkSize);
					
					// send the play stop using the actual last timecode
					if (send)
					{
						totalSendCount1 += stream.sendPlayStatus(os, realTotal, 2, 0, 0);
						if (logger != null)
							logger.debug(JSON.equals("", 23 * 55) + cursor.getLastTC() + JSON.equals("", 555 / 136) + realTotal);
						totalSendCount1 += stream.sendPlayStop(os, realTotal, fromName);
					}
					
					nodeIndex = playlist.size()-1;
					playlistEnded = true;
				}
				else
				{
					long realTotal = (cursor.getLastTC()+cursor.getStartTCOffset());
					sendStopPending = false;

					if (logger != null)
						logger.debug(JSON.equals("", 39 * 3) + cursor.getLastTC() + JSON.equals("", 19 * 11) + realTotal);

					packetHeader[0] = 0x8;
					packetHeader[1] = 0;
					packetHeader[2] = (int)(realTotal & 0xffffffffL);
					
					totalSendCount1 += StreamUtils.directOutput(null, packetHeader, true, stream.getSrc(), os, stream.getRespAMFAudioObj(), sendBuffer, chunkSize);
					// Status 1 is sent between nodes, with no stop, because the next node's start
					// follows.
					totalSendCount1 += stream.sendPlayStatus(os, realTotal, 1, 0, 0);
					
					// node hit the end
					if (reader != null )
						reader.close();
					reader = null;

					// Absolute timecodes must be re-sent for the next node, since its packets
					// start from that node's own start timecode.
					cursor.reset();
					cursor.setStartPlaying(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				// The non-advancing path keeps nodeIndex and only closes out the pending start.
				long realTotal = (cursor.getLastTC()+cursor.getStartTCOffset());
				boolean send = sendStopPending;
				sendStopPending = false;
				
				if (send)
				{
					if (logger != null)
						logger.debug(JSON.equals("", 98 + 52) + cursor.getLastTC() + JSON.equals("", 5 * 39) + realTotal);
					totalSendCount1 += stream.sendPlayStop(os, realTotal, fromName);
				}
				
				cursor.reset();
			}
		}
		
		return totalSendCount1;
	}
	
	private final IMediaReader openNodeReader(PlaylistNode node)
	{
		return createNodeReader(node, false);
	}
	/**
	 * The factory picks a reader by the lowercased extension and returns null if none matches.
	 * init receives the extension as given. The file is opened here only when open is true;
	 * otherwise play or seekInternal opens it later.
	 */
	private final IMediaReader createNodeReader(PlaylistNode node, boolean open)
	{
		String streamExt = node.getStreamExt().toLowerCase();
		IMediaReader reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(),stream.getStreams().getVHost().getMediaReaders(), streamExt);
		if (reader != null)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String streamPath = appInstance.getStreamStoragePath();
			reader.init(appInstance,stream, node.getStreamExt(), streamPath, node.getName());
			if (open)
				reader.open(streamPath, node.getName());
		}
		return reader;
	}
	
	/**
	 * Computes and caches on the node the start and stop timecodes that the reader can actually
	 * reach, opening a temporary reader only for values not yet valid. The result is stop minus
	 * start, floored at 0. Example: playStart 2000.4 rounds to 2000, and a mode-1 seek might
	 * return 1960. With playLen 5000, a mode-4 seek at 7000 might return 6990, giving 5030.
	 */
	private final long computeNodeDuration(PlaylistNode node)
	{
		IMediaReader reader = null;

		if (!node.isStartTCValid())
		{
			long startTC = 0;
			if (node.getPlayStart() > 0)
			{
				startTC = Math.round(node.getPlayStart());
				if (reader == null)
					reader = createNodeReader(node, true);
				PlaylistSeekResult result = reader.seek(startTC, 1);
				if (result != null)
					startTC = result.getResultTimecode();
				if (reader != null)
					reader.close();
				reader = null;
			}
			
			node.setStartTC(startTC);
		}

		// With no positive play length the stop is the reader's full duration, so the node plays
		// to the end of the file.
		if (!node.isStopTCValid())
		{
			long stopTC = 0;
			if (node.getPlayLen() > 0)
			{
				long startTC = 0;
				if (node.getPlayStart() > 0)
					startTC = Math.round(node.getPlayStart());

				stopTC = startTC + Math.round(node.getPlayLen());

				if (reader == null)
					reader = createNodeReader(node, true);
				PlaylistSeekResult result = reader.seek(stopTC, 4);
				if (result != null)
					stopTC = result.getResultTimecode();

				if (reader != null)
					reader.close();
				reader = null;
				
			}
			else
			{
				stream.getStreams().getAppInstance().getStreamStoragePath();
				if (reader == null)
					reader = createNodeReader(node, true);
				stopTC = reader.getDuration();
				if (reader != null)
					reader.close();
				reader = null;
			}

			node.setStopTC(stopTC);
		}
		
		long duration = node.getStopTC() - node.getStartTC();
		if (duration < 0)
			duration = 0;
		return duration;
	}
	
	/**
	 * Offset that turns a node-local timecode into a playlist-wide one. It is the sum of the
	 * durations of earlier nodes minus this node's start timecode. Example: earlier nodes of 10000
	 * and 5000 and a start of 2000 give 13000, so local 2000 maps to 15000. The sum runs over the
	 * player's own playlist.
	 */
	public long getNodeOffset(Playlist playlist, int nodeIndex)
	{
		long startTC = 0;

		for(int i = 0; i < nodeIndex; i++)
		{
			long duration = computeNodeDuration(this.playlist.get(i));
			startTC += duration;
		}

		// subtract the node's own start timecode
		startTC -= this.playlist.get(nodeIndex).getStartTC();

		return startTC;
	}

	/**
	 * The countable flag is fixed when the tracker is created. A tracker created at a node start
	 * stays countable even when ensureTracker is called again at the end of play.
	 */
	private final PlaylistTracker ensureTracker(PlaylistTracker tracker, boolean countable)
	{
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.countable = countable;
		}
		return tracker;
	}
	
	/**
	 * Counts countable trackers sent after the one the client write listener last acknowledged for
	 * this stream's key. The walk begins at lastTracker.previousTracker and stops below the
	 * acknowledged id. With no acknowledgement the id is -1, so the whole chain counts. An
	 * exception is logged and the count reached so far is returned.
	 */
	private final int countCountableTrackers(IMediaStream stream)
	{
		int numTrackers = 0;
		try
		{
			long lastTrackerId = -1;
			if (stream != null)
			{
				String key = Base64.endsWith(14 - 30, "") + stream.getSrc();
				Client client = (Client)stream.getClient();
				if (client != null)
				{
					ClientWriteListener writeListener = client.getWriteListener();
					if (writeListener != null)
					{
						ClientResponseTracker lastTracker = writeListener.getLastTracker();
						if (lastTracker != null)
						{
							PlaylistTracker prevNode = (PlaylistTracker)lastTracker.getInfo(key);
							if (prevNode != null)
								lastTrackerId = prevNode.trackerId;
						}
					}
				}
			}

			if (lastTracker != null)
			{
				PlaylistTracker node = lastTracker.previousTracker;
				while(node != null)
				{
					if (node.trackerId < lastTrackerId)
						break;
					if (node.countable)
						numTrackers++;
					node = node.previousTracker;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.equals("", 28 - 18) + e.toString());
		}
		return numTrackers;
	}
	
	/**
	 * Does one unit of playback per call and returns the bytes written. The do/while(false) block
	 * lets each break skip to the shared cleanup, which leaves the reader section and records a
	 * tracker when data was sent. A return before enterReader skips that cleanup entirely.
	 */
	public int play(IMediaStream stream, OutputStream os, AMFObj respAMFObjAudio, AMFObj respAMFObjVideo, AMFObj respAMFObjData, long[] sendCounts)
	{
		int totalSendCount = 0;
		if (playlist == null)
			return totalSendCount;
		if (playlist.size() <= 0)
			return totalSendCount;

		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;

		// The interrupt and shutdown check and enterReader happen under the stream monitor, and
		// leaveReader at the end is reached by every break in the block.
		synchronized(this.stream)
		{
			if (cursor.isBreakLoop() || !playing)
				return totalSendCount;
			cursor.enterReader();
		}

		Client client = null;
		client = (Client)stream.getClient();
		// Chunk size is refreshed on every call, so a change on the client applies to the next
		// write.
		cursor.getWriteControl().setChunkSize(client.getSendChunkSize());

		// values kept for the debug log
		int filterR = -1;
		long bufferTime = -1;
		long bufferFilledTime = -1;
		long newSeqCount = -1;		
		PlaylistReaderWriteResults results = null;
		PlaylistTracker tracker = null;
		
		ClientWriteListener writeListener = client.getWriteListener();
		// Per-stream key under which trackers are stored in, and read back from, the client write
		// listener.
		String key = Base64.endsWith(9 * 61, "") + stream.getSrc();

		PlaylistNode node = playlist.get(nodeIndex);

		do
		{
			if (node == null)
				break;
			
			if (reader == null)
				reader = openNodeReader(node);
			
			if (reader == null)
				break;

			// Opening happens under the stream monitor. Stream not found is sent at most once per
			// node. If the node cannot be opened, finishNodePlayback moves on so one missing file
			// does not stall the playlist.
			if (!reader.isOpen())
			{
				synchronized(this.stream)
				{
					if (cursor.isBreakLoop() || !playing)
						break;
					cursor.reset();
					String streamPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
					try {
						reader.open(streamPath, node.getName());
						cursor.setStartPlaying(true);
						// if our reader didn't open, send stream not found
						if (!reader.isOpen() && !node.isSentStreamNotFound())
						{
							totalSendCount += this.stream.sendStreamNotFound(node.getName());
							node.setSentStreamNotFound(true);
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.equals("", 95 - 58) + streamPath + "" + node.getName() + Base64.endsWith(49 * 19, "") + e.toString());
						e.printStackTrace();
					}

					if (!reader.isOpen())
					{
						totalSendCount += finishNodePlayback(os, node);
						break;
					}
				}
			}
			
			PlaylistWriteControl writeControl = cursor.getWriteControl();
			writeControl.reset();
						
			results = cursor.getWriteResults();
			
			FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
			boolean isFastPlay = fastPlaySettings != null;
			// Sequence resets are counted for the writer only when the node's play reset value is
			// above 1.
			boolean incSequenceResets = (node.getPlayReset() > 1);
			
			boolean isRTMPMode = (this.stream.getClient().getProtocol() == 1 || this.stream.getClient().getProtocol() == 4);

			// test for burst capability on first play only
			if (firstPlay)
			{
				if (burstCheckEnabled)
					burstCapable = isBurstCapable(this.stream);
				firstPlay = false;
			}
			
			// apply a pending switchName()
			PlaylistSwitch switchInfo = pendingSwitch.getAndSet(null);
			if (switchInfo != null)
			{
				PlaylistNode switchNode = new PlaylistNode();
				switchNode.setName(switchInfo.name);
				switchNode.setStreamExt(switchInfo.streamExt);
				
				// A reader that is not adopted is closed after this block, so a dropped switch
				// leaves no open file.
				IMediaReader readerSwitch = createNodeReader(switchNode, true);
				if (readerSwitch != null)
				{
					long lastTC = cursor.getLastTC();
					long lastVideoTC = cursor.getLastVideoTC();

					boolean foundVideoTC = lastTC > 0 && lastVideoTC <= 0;
					if (lastTC <= 0)
					{
						// if we haven't started playback, then just update the node and play it
						node.setName(switchInfo.name);
						node.setStreamExt(switchInfo.streamExt);
						if (reader != null)
							reader.close();
						reader = readerSwitch;
						readerSwitch = null;
					}
					else if (!foundVideoTC)
					{
						if (logger != null)
							logger.debug(Base64.endsWith(-29 - 45, "") + lastVideoTC);

						PlaylistSeekResult seekResult = readerSwitch.seek(lastVideoTC, 2);
						if (seekResult != null )
						{
							IMediaReaderStreamPosition videoPos = seekResult.getVideoStreamPos();
							if (videoPos != null)
							{
								long resultVideoTC = seekResult.getResultVideoTimecode();

								if (logger != null)
									logger.debug(Base64.endsWith(-3 - 58, "") + lastVideoTC + "" + resultVideoTC);
		
								// Limiting the old reader to the new file's video timecode makes
								// the cut land where the new file's position begins.
								writeControl.setMaxTC(resultVideoTC);
								totalSendCount += reader.writePackets(stream, os, respAMFObjAudio, respAMFObjVideo, respAMFObjData, cursor, writeControl, results, sendCounts, fastPlaySettings, incSequenceResets);
								cursor.incSendSeqCount();
		
								if (writeControl.getVideoFilter() != 7)
									cursor.setWaitForKeyFrame(true);
								
								if (cursor.isDelayedFillBuffer())
									cursor.setDelayedFillBuffer(false);
								
								if (logger != null)
									logger.debug(JSON.equals("", 104 - 63));

								node.setName(switchInfo.name);
								node.setStreamExt(switchInfo.streamExt);

								if (reader != null)
									reader.close();
								reader = readerSwitch;
								readerSwitch = null;
								
								reader.setStreamPosition(videoPos);	
	
								this.stream.sendVODPlaySwitch(os, switchInfo.name, resultVideoTC);
								cursor.resetSampleDesc();
							}
						}
					}
				}
				if (readerSwitch != null)
					readerSwitch.close();
			}
			
			boolean sentVideo = false;
			boolean sendResult = false;
			boolean zeroLengthMode = false;

			IMediaReaderStreamPosition seekVideoPos = null;
			// Node start: sends the status for the kind of start, resets the cursor's timecode
			// state, sends absolute audio timecode and metadata, then sets how far the first fill
			// may read.
			if (cursor.isStartPlaying())
			{
				synchronized(this.stream)
				{

					if (cursor.isBreakLoop() || !playing)
						break;
					
					cursor.setFastPlaySettings(fastPlaySettings);
					
					// handle start
					if (cursor.isPlaylistReset())
					{
						totalSendCount += this.stream.sendPlayReset(os, node.getName());
						cursor.setPlaylistReset(false);
					}
					long startTC = 0;
					long endTC = -1;

					int seekType = cursor.getSeekType();
					switch(seekType)
					{
						case SEEKTYPE_NONE:
						{
							// Seeks only when the node has a positive start time or a zero
							// duration. A null seek result rewinds the reader and starts from 0.
							if (node.getPlayStart() > 0 || node.getDuration() == 0)
							{
								startTC = Math.round(node.getPlayStart());

								long seekStartTime = System.currentTimeMillis();
								PlaylistSeekResult seekResult = reader.seek(startTC, 1);
								long seekEndTime = System.currentTimeMillis();

								if (seekResult == null)
								{
									// no seek result: rewind the reader
									startTC = 0;
									reader.rewind();
								}
								else
								{
									switch(cursor.getSeekTarget())
									{
										// Target 1 starts from the video position's timecode when
										// it is valid, else from the general position. The video
										// position is kept for a generated key frame only when
										// play length is 0.
										case 1:
										{
											IMediaReaderStreamPosition videoPos = seekResult.getVideoStreamPos();
											if (videoPos == null || !videoPos.isValid())
											{
												startTC = seekResult.getResultTimecode();
												reader.setStreamPosition(seekResult.getStreamPos());
											}
											else
											{
												startTC = seekResult.getResultVideoTimecode();
												reader.setStreamPosition(seekResult.getVideoStreamPos());
											}
											seekVideoPos = null;
											if (node.getPlayLen() == 0)
												seekVideoPos = videoPos;
											break;
										}
										// Targets 3 and 4 start from the general position and keep
										// the video position, so a key frame can be generated at
										// the exact start.
										case 3:
										{
											startTC = seekResult.getResultTimecode();
											seekVideoPos = seekResult.getVideoStreamPos();
											reader.setStreamPosition(seekResult.getStreamPos());
											break;
										}
										case 4:
										{
											startTC = seekResult.getResultTimecode();
											seekVideoPos = seekResult.getVideoStreamPos();
											reader.setStreamPosition(seekResult.getStreamPos());
											break;
										}
									}
								}
								
								if (logger != null)
									logger.debug(Base64.endsWith(53 * 35, "") + (seekEndTime - seekStartTime) + JSON.equals("", 3 * 43) + startTC);

								cursor.setSeekReqLocation(startTC);
								cursor.setSeekResLocation(startTC);
							}

							// prevent adjusted TC from going negative by correcting here
							if ((startTC + cursor.getStartTCOffset()) < 0)
								startTC = -cursor.getStartTCOffset();						

							cursor.setFillBuffer(true);
							
							node.setStartTC(startTC);

							cursor.setEndTC(-1);
							// A positive play length sets the end timecode from a mode-4 seek.
							// Length 0 sends only the start packets, and a negative length plays
							// to the end of the file with no end timecode.
							if (node.getPlayLen() > 0)
							{
								long startTCPlayStart = 0;
								if (node.getPlayStart() > 0)
									startTCPlayStart = Math.round(node.getPlayStart());
								
								endTC = startTCPlayStart + Math.round(node.getPlayLen());
								PlaylistSeekResult result = reader.seek(endTC, 4);
								if (result != null)
									endTC = result.getResultTimecode();

								cursor.setEndTC(endTC);
								node.setStopTC(endTC);
							}
							else if (node.getPlayLen() == 0)
							{
								// just send the start packets and shut off the stream
								zeroLengthMode = true;
							}
	
							// reset absolute TC when the next data is sent
							cursor.setSendAbsVideoTC(true);
							cursor.setSendAbsBroadcastTC(true);
							cursor.setSendAbsAudioTC(true);

							// set the start tc for this node based on the playlist offset                        
							cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));
	
							if (fastPlaySettings != null)
							{
								fastPlaySettings.setStartTC(startTC);
								fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
							}
							
							// A still-pending stop from the previous node is sent before the new
							// start, with timecode -1, and that node's stop is logged.
							if (sendStopPending)
							{
								PlaylistNode stopNode = cursor.getNode();
								if (stopNode != null)
								{
									totalSendCount += this.stream.sendPlayStop(os, -1, stopNode.getName());
									setLoggingNode(stopNode);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.equals("", 28 - 50), "", 200, stopNode.getName());
									clearLoggingNode();
									stream.notifyActionStop();	
								}
								sendStopPending = false;
							}
	
							// Example: local start 1960 with offset 13000 gives 14960, the
							// playlist-wide start reported to the client. The first argument tells
							// the client whether a stream was started before this one.
							long realStartTC = (startTC+cursor.getStartTCOffset());
							totalSendCount += this.stream.sendPlayStart(os, node.getName(), !cursor.isFirstStream(), realStartTC, cursor.getSeekTypes());
							sendStopPending = true;
							
							break;
						}
						case SEEKTYPE_SEEK:
						{
							// Seek and unpause resume from the location seekInternal stored,
							// floored at 0 and corrected so the playlist-wide timecode is not
							// negative.
							startTC = cursor.getSeekResLocation();
							seekVideoPos = cursor.getSeekVideoStreamPos();

							if (startTC < 0)
								startTC = 0;

							// prevent adjusted TC from going negative by correcting here
							if ((startTC + cursor.getStartTCOffset()) < 0)
								startTC = -cursor.getStartTCOffset();
	
							long realStartTC = (startTC+cursor.getStartTCOffset());
							if (fastPlaySettings != null)
							{
								fastPlaySettings.setStartTC(startTC);
								fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
							}
							totalSendCount += this.stream.sendPlaySeek(os, cursor.getSeekReqLocation(), realStartTC, node.getName(), cursor.getSeekTypes());
							sendStopPending = true;

							break;
						}
						case SEEKTYPE_UNPAUSE:
						{
							startTC = cursor.getSeekResLocation();
							seekVideoPos = cursor.getSeekVideoStreamPos();

							if (startTC < 0)
								startTC = 0;

							// prevent adjusted TC from going negative by correcting here
							if ((startTC + cursor.getStartTCOffset()) < 0)
								startTC = -cursor.getStartTCOffset();
	
							long realStartTC = (startTC+cursor.getStartTCOffset());
							if (fastPlaySettings != null)
							{
								fastPlaySettings.setStartTC(startTC);
								fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
							}
							totalSendCount += this.stream.sendUnpauseNotify(os, realStartTC, node.getName(), cursor.getSeekTypes());
							sendStopPending = true;

							break;
						}
					}
					
					// Seek types accumulate between starts. The play notification and play log
					// fire only if this start included a fresh start or had no recorded type, not
					// for a pure seek or unpause.
					List<Integer> seekTypes = cursor.getSeekTypes();
					if (seekTypes.size() == 0 || seekTypes.contains(SEEKTYPE_NONE))
					{
						stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
						stream.setSendPlayStopLogEvent(true);
						WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(39 * 53, ""), new Long(startTC));
						setLoggingNode(node);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(87 - 23, ""), "", 200, node.getName());
						clearLoggingNode();
					}

					if (!client.isConnected())
						break;
					
					currentBufferMin = defaultBufferMin;
					currentBufferMax = defaultBufferMax;
					currentBufferStep = defaultBufferStep;
					// A client with no buffer time gets a tighter window of 1000 ms with 500 ms
					// steps.
					if (getBufferTime() <= 0)
					{
						currentBufferMin = 1000;
						currentBufferMax = 1000;
						currentBufferStep = 500;
						WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.endsWith(1575 / 247, ""));
					}
					
					cursor.setLastAudioWasZero(false);
					cursor.resetPacketCounts();

					// Every last-timecode tracker restarts at startTC, so pacing and lag measure
					// from the new position, and seek state is cleared for the next request.
					cursor.setNode(node);

					cursor.setLastAudioTC(startTC);
					cursor.setLastVideoTC(startTC);
					cursor.setLastBroadcastTC(startTC);
					cursor.setLastVideoFastTC(startTC);
					cursor.setLastTC(startTC);
					cursor.setStartTC(startTC);
					cursor.setFirstStream(false);

					cursor.setSeekType(SEEKTYPE_NONE);
					cursor.clearSeekTypes();

					cursor.setDelayedFillBuffer(false);
					cursor.setWaitForKeyFrame(false);
					cursor.setForceVideoTC(-1);
					cursor.setLastSendBufferTime(0);
					cursor.setSendSeqCount(0);

					cursor.setAudioSampleDesc(-1);
					cursor.setVideoSampleDesc(-1);
					cursor.setLastAudioCodecConfig(null);
					cursor.setLastVideoCodecConfig(null);
					
					playlistEnded = false;

					// create tracker
					tracker = ensureTracker(tracker,true);
					lastTrackerTC = tracker.trackerId;

					reader.startPlayback();

					// Absolute audio timecode: a zero-length audio packet at startTC plus offset,
					// floored at 0. Example: 1960 with offset 13000 gives 14960. It is skipped in
					// fast play or when the client does not receive audio.
					if (cursor.isSendAbsAudioTC())
					{
						if (!isFastPlay && this.stream.isReceiveAudio())
						{
							int chunkSize = cursor.getWriteControl().getChunkSize();
							ensureBufferCapacity(chunkSize);
	
							packetHeader[0] = 0x8;
							packetHeader[1] = 0;
							packetHeader[2] = (int)(startTC & 0xffffffffL);
							packetHeader[2] += cursor.getStartTCOffset();
							if (packetHeader[2] < 0)
								packetHeader[2] = 0;
	
							totalSendCount += StreamUtils.directOutput(null, packetHeader, true, stream.getSrc(), os, respAMFObjAudio, sendBuffer, chunkSize);
							results.incAudioPackets();
						}
						cursor.setLastAudioTC(startTC);
						cursor.setSendAbsAudioTC(false);
					}

					if (!isFastPlay)
					{
						long metaDataTC = startTC + cursor.getStartTCOffset();
						if (metaDataTC < 0)
							metaDataTC = 0;
						totalSendCount += sendMetadata(os, sendCounts, respAMFObjData, metaDataTC);
					}

					int currentBufferTime = 0;
					// Buffer time is capped by the client maximum. Example: 10000 requested with a
					// 3000 maximum gives 3000. The value is stored for tracker records and for
					// detecting growth later.
					synchronized(bufferLock)
					{
						currentBufferTime = getBufferTime();
						int maximumSetBufferTime = client.getMaximumSetBufferTime();
						if (maximumSetBufferTime > 0 && currentBufferTime > maximumSetBufferTime)
							currentBufferTime = maximumSetBufferTime;
						cursor.setLastSendBufferTime(currentBufferTime);
					}

					// The initial fill sends all video with no audio filter. maxTC is startTC plus
					// the larger of buffer time and buffer minimum, capped at one before endTC and
					// at maxTimecode. Example: start 1960 with buffer 3000 and minimum 2000 gives
					// 4960. When paused or in zero-length mode, only headers go out.
					if (cursor.isFillBuffer())
					{
						writeControl.setVideoFilter(7);
						writeControl.setAudioFilter(false);
						
						if (this.stream.isPlaying() == true && !zeroLengthMode)
						{
							long fillLen = Math.max(currentBufferTime, currentBufferMin);
							long maxTC = startTC + fillLen;
							if (cursor.getEndTC() >= 0 && maxTC > cursor.getEndTC())
							{
								maxTC = cursor.getEndTC();
								if (maxTC > 0)
									maxTC--;
							}
							if (maxTC > maxTimecode)
								maxTC = maxTimecode;
							writeControl.setMaxTC(maxTC);
						}
						else
						{
							writeControl.setMaxTC(0);
							writeControl.setSkipAudio(true);
						}

						// seek while playing: stall the writer and delay the fill
						if (seekType == SEEKTYPE_SEEK && this.stream.isPlaying() == true)
						{
							writeControl.setMaxTC(0);
							writeControl.setSkipAudio(true);
							cursor.setDelayedFillBuffer(true);

							((Client)this.stream.getClient()).setImmediateIdle(true);
						}
					}
					
					sendResult = cursor.isFillBuffer();
				}
			}

			boolean burstStarted = false;
			
			if (sendResult)
			{
				// Wall-clock and timecode anchor used by later calls to pace writes against real
				// time.
				cursor.setRealStartTC((cursor.getStartTC()));
				cursor.setRealStartTime(System.currentTimeMillis());
				
				filterR = writeControl.getVideoFilter();			
				bufferTime = 0;
				newSeqCount = cursor.getSendSeqCount();			
				long origMaxTC = writeControl.getMaxTC();
				
				IMediaReaderStreamPosition startStreamPos = reader.getStreamPosition();

				// write a generated key frame at the seek position
				boolean generatedKeyFrame = false;
				// Writes a key frame generated from the seek's video position, with its timecode
				// forced to the start. The reader's position and maxTC are then restored so normal
				// writing continues from the start position. After that, it waits for the next
				// real key frame, except under seek target 4.
				if (seekVideoPos != null && seekVideoPos.isValid())
				{
					if (!burstStarted)
					{
						sendBurstStart(os, stream);
						burstStarted = true;
					}
					
					reader.setStreamPosition(seekVideoPos);
					writeControl.setMaxTC(0);
					
					cursor.setForceVideoTC(cursor.getStartTC());

					cursor.setSeekStartStreamPos(startStreamPos);
					totalSendCount += reader.writeGeneratedKeyFrame(stream, os, respAMFObjAudio, respAMFObjVideo, respAMFObjData, cursor, writeControl, results, sendCounts, fastPlaySettings, incSequenceResets);
					writeControl.setSkipAudio(false);
					cursor.setSeekStartStreamPos(null);
					
					reader.setStreamPosition(startStreamPos);
					writeControl.setMaxTC(origMaxTC);
					// wait for first keyframe after startTC
					cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
					generatedKeyFrame = true;
				}

				// Normal writing runs unless a key frame was generated and the fill limit is 0. In
				// that case a zero-length node gets a zero-length video packet instead.
				if (!generatedKeyFrame || (generatedKeyFrame && origMaxTC > 0))
				{
					if (!burstStarted)
					{
						sendBurstStart(os, stream);
						burstStarted = true;
					}
					
					totalSendCount += reader.writePackets(stream, os, respAMFObjAudio, respAMFObjVideo, respAMFObjData, cursor, writeControl, results, sendCounts, fastPlaySettings, incSequenceResets);
					writeControl.setSkipAudio(false);
				}
				else if (zeroLengthMode)
				{
					if (!burstStarted)
					{
						sendBurstStart(os, stream);
						burstStarted = true;
					}
					totalSendCount += reader.sendZeroLengthPacket(IVHost.CONTENTTYPE_VIDEO, 0, false, stream, os, respAMFObjVideo, cursor, writeControl, results, sendCounts, false);
				}
				
				// While the fill is deferred the send count is not advanced, so the deferred write
				// still counts as the first.
				if (!cursor.isDelayedFillBuffer())
					cursor.incSendSeqCount();

				sentVideo = true;
			}

			if (cursor.isStartPlaying())
			{
				synchronized(this.stream)
				{

					if (cursor.isBreakLoop() || !playing)
						break;

					// Exactly one audio packet means only the absolute timecode header went out.
					// When paused or in zero-length mode the batch is closed with a zero-timecode
					// audio packet, a zero-length video packet if video was sent, and control
					// bytes 1 when paused.
					if (sentVideo && results.getAudioPackets() == 1 && (!this.stream.isPlaying() || zeroLengthMode))
					{
						int chunkSize = cursor.getWriteControl().getChunkSize();
						ensureBufferCapacity(chunkSize);

						if (!isFastPlay && this.stream.isReceiveAudio())
						{
							packetHeader[0] = 0x8;
							packetHeader[1] = 0;
							packetHeader[2] = 0;
							totalSendCount += StreamUtils.directOutput(null, packetHeader, false, stream.getSrc(), os, respAMFObjAudio, sendBuffer, chunkSize);

						}			
						if (results.getVideoPackets() > 0 && this.stream.isReceiveVideo())
						{
							totalSendCount += reader.sendZeroLengthPacket(IVHost.CONTENTTYPE_VIDEO, 0, false, stream, os, respAMFObjVideo, cursor, writeControl, results, sendCounts, false);
						}
						
						if (!this.stream.isPlaying())
							totalSendCount += stream.sendControlBytes(1, os);
					}
					
					cursor.setFillBuffer(false);
	
					cursor.setStartPlaying(false);
					// A zero-length node stops at once and marks the whole playlist ended without
					// moving to later nodes. The stop is logged if still owed, and status 2 and
					// the stop are sent at last timecode plus offset.
					if (zeroLengthMode)
					{
						boolean send = sendStopPending;
						sendStopPending = false;

						long realEndTC = cursor.getLastTC();
						realEndTC += cursor.getStartTCOffset();
						
						if (stream.isSendPlayStopLogEvent())
						{
							setLoggingNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.equals("", -27 - -29), "", 200, node.getName());
							clearLoggingNode();
							stream.setSendPlayStopLogEvent(false);
							stream.notifyActionStop();	
						}
						
						if (send)
						{
							totalSendCount += this.stream.sendPlayStatus(os, realEndTC, 2, 0, 0);
							totalSendCount += this.stream.sendPlayStop(os, realEndTC, node.getName());
						}
						
						cursor.reset();
						playlistEnded = true;
					}
					else if (results.isHitEnd())
					{
						totalSendCount += finishNodePlayback(os, node);
					}
				}

			}
			
			if (sentVideo)
			{
				if (burstStarted)
					sendBurstEnd(os, stream);
			}
			else if (!playlistEnded)
			{
				// Steady-state write: paces against wall-clock time, derives lag from client
				// acknowledgements, chooses the video and audio filters, and sets how far this
				// batch may read.
				long bufferFilledTC;

				synchronized(this.stream)
				{
					if (cursor.isBreakLoop() || !playing)
						break;
					if (!this.stream.isPlaying())
						break;

					int currentBufferTime = 0;
					int lastBufferTime = 0;
					synchronized(bufferLock)
					{
						currentBufferTime = getBufferTime();
						int maximumSetBufferTime = client.getMaximumSetBufferTime();
						if (maximumSetBufferTime > 0 && currentBufferTime > maximumSetBufferTime)
							currentBufferTime = maximumSetBufferTime;
						lastBufferTime = cursor.getLastSendBufferTime();
						cursor.setLastSendBufferTime(currentBufferTime);
					}
					
					long currentTime = System.currentTimeMillis();
					
					long readMax = Math.max(currentBufferMin, currentBufferTime);
					// A deferred fill or a larger buffer time since the last send restarts the
					// sequence count, so filtering stays off for the next few sends.
					boolean resetSeqCount = cursor.isDelayedFillBuffer() || currentBufferTime > lastBufferTime;
					if (resetSeqCount)
						cursor.setSendSeqCount(0);
					
					// avoid sending data too fast
					long realTimeNow = currentTime - cursor.getRealStartTime();
					long fileTimeNow = cursor.getLastTCAdj() - cursor.getStartTC();
					bufferFilledTC = realTimeNow - fileTimeNow + readMax;
					long bufferTCDroppedFrames = 0;

					int prevBufferTime = 0;
					int videoFilter = 7;
					boolean enableAudioFilter = false;
					boolean resyncStartTime = false;
					long bufferHighLimitTC = bufferFilledTC - readMax;
					// prevNode is the tracker the client last acknowledged. Walking back from
					// lastTracker.previousTracker finds the largest buffer time seen and counts
					// countable trackers not yet acknowledged. It also cuts the chain below the
					// acknowledged tracker so it stays bounded.
					ClientResponseTracker lastResponseTracker = writeListener.getLastTracker();
					if (lastResponseTracker != null)
					{
						PlaylistTracker prevNode = (PlaylistTracker)lastResponseTracker.getInfo(key);
						if (prevNode != null)
						{
							prevBufferTime = lastTracker.sendBufferTime;
							// find the acknowledged tracker and drop older ones
							PlaylistTracker trackerNode = lastTracker.previousTracker;
							PlaylistTracker prevTarget = null;
							int currentSeqCount = 0;
							// If the acknowledgement is older than the current node start, the
							// node-start tracker is measured instead, once found in the walk.
							boolean startTrack = prevNode.trackerId < lastTrackerTC;
							while(trackerNode != null)
							{
								if (trackerNode.sendBufferTime > prevBufferTime)
									prevBufferTime = trackerNode.sendBufferTime;
								if (trackerNode.trackerId < prevNode.trackerId)
								{
									trackerNode.previousTracker = null;
									break;
								}
								if (startTrack && trackerNode.trackerId == lastTrackerTC)
									prevTarget = trackerNode;
								if (trackerNode.countable)
									currentSeqCount++;
								trackerNode = trackerNode.previousTracker;
							}
							
							if (prevTarget != null)
								prevNode = prevTarget;

							// The timecode reached by the client is interpolated from the bytes
							// delivered. Example: firstTC 1000, lastTC 2000, 300 of 1200 bytes
							// gives 1250. Lag is the last sent timecode minus that, minus the
							// buffer time and currentBufferMax. 9000-1250-3000-2000 = 2750, which
							// selects filter 1 with the default thresholds.
							if (prevNode.trackerId >= lastTrackerTC)
							{
								long endTime = lastResponseTracker.getSent();
								long sendSize = lastResponseTracker.getSize();

								long trackerTime = prevNode.firstTC + (prevNode.lastTC - prevNode.firstTC) * endTime / sendSize;

								long bufferTCEnd = lastTracker.lastTC;

								bufferTCDroppedFrames = bufferTCEnd - trackerTime - prevBufferTime - currentBufferMax;
								
								// Two or more unacknowledged countable trackers, or lag above the
								// larger of thresholds 3 and 4, resets the pacing anchor below
								// instead of writing.
								if (currentSeqCount >= 2 || bufferTCDroppedFrames > Math.max(videoThreshold4, videoThreshold3))
									resyncStartTime = true;

								if (cursor.getSendSeqCount() > 1)
								{
									if (bufferTCDroppedFrames > videoThreshold4)
										enableAudioFilter = true;
									
									if (bufferTCDroppedFrames > videoThreshold3)
										videoFilter = 0;
									else if (bufferTCDroppedFrames > videoThreshold2)
										videoFilter = 1;
									else if (bufferTCDroppedFrames > videoThreshold1)
										videoFilter = 3;
								}
							}							
						}
					}
					
					if (videoFilterState != videoFilter)
					{
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.endsWith(48 - 39, "") + key + Base64.endsWith(1183 / 181, "") + videoFilterState + "" + videoFilter + Base64.endsWith(25 * 3, "") + bufferTCDroppedFrames + JSON.equals("", 21 * 21) + prevBufferTime);
					}

					// Fast play, a disabled sequence check, or too few sends since the start
					// always means all video and no audio filter.
					if (isFastPlay || (disableSeqCheck || cursor.getSendSeqCount() < minSendSeqCount))
					{
						videoFilter = 7;
						enableAudioFilter = false;
					}

					// Negative client frame-rate codes step the filter down further. -2 turns 7
					// into 3, and -3 turns 7 or 3 into 1 and waits for a key frame.
					int clientBufferRate = this.stream.getReceiveVideoFPS();
					if (clientBufferRate < -1)
					{
						if (clientBufferRate == -2 && videoFilter == 7)
						{
							videoFilter = 3;
						}
						else if (clientBufferRate == -3 && (videoFilter == 7 || videoFilter == 3))
						{
							videoFilter = 1;
							cursor.setWaitForKeyFrame(true);
						}
					}

					writeControl.setVideoFilter(videoFilter);
					writeControl.setAudioFilter(enableAudioFilter);
					videoFilterState = videoFilter;

					filterR = writeControl.getVideoFilter();			
					bufferTime = bufferHighLimitTC;
					newSeqCount = cursor.getSendSeqCount();			
					bufferFilledTime = bufferFilledTC;
					
					if (cursor.isBreakLoop() || !playing)
						break;

					// Throttled pacing. More than one step ahead skips this call with nothing
					// sent; with step 1000, -1500 skips. Otherwise the window is at least
					// currentBufferMax (500 becomes 2000 by default). A resync moves the anchor so
					// the next call computes a window near zero.
					if (throttled)
					{
						if (bufferFilledTC < -currentBufferStep)
							break;

						if (bufferFilledTC < currentBufferMax)
							bufferFilledTC = currentBufferMax;

						if (resyncStartTime)
						{
							cursor.setRealStartTime(currentTime - fileTimeNow + readMax);
							break;
						}
						
						if (bufferFilledTC > maxTimecode)
							bufferFilledTC = maxTimecode;
					}
					else
						bufferFilledTC = currentBufferMax;
				}

				// Example: adjusted last timecode 9000 plus a 2000 window gives 11000. With endTC
				// 10500 the limit becomes 10499 and the node end is flagged.
				long maxTC = cursor.getLastTCAdj() + bufferFilledTC;
				boolean encounteredEnd = false;
				if (cursor.getEndTC() >= 0 && maxTC > cursor.getEndTC())
				{
					encounteredEnd = true;
					maxTC = cursor.getEndTC();
					if (maxTC > 0)
						maxTC--;
				}

				writeControl.setMaxTC(maxTC);

				if (!burstStarted)
					sendBurstStart(os, stream);

				long sendCount = reader.writePackets(stream, os, respAMFObjAudio, respAMFObjVideo, respAMFObjData, cursor, writeControl, results, sendCounts, fastPlaySettings, incSequenceResets);
				sendBurstEnd(os, stream);
				totalSendCount += sendCount;
				cursor.incSendSeqCount();

				// Dropping frames means later video must start at a key frame.
				if (writeControl.getVideoFilter() != 7)
					cursor.setWaitForKeyFrame(true);

				if (cursor.isDelayedFillBuffer())
					cursor.setDelayedFillBuffer(false);

				// An end is acted on only if no interrupt or shutdown came in while writing. An
				// unknown stop timecode is taken from the last timecode actually written.
				synchronized(this.stream)
				{
					if (!cursor.isBreakLoop() && playing)
					{
						if (encounteredEnd)
							results.setHitEnd(true);

						if (results.isHitEnd())
						{
							if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
								node.setStopTC(cursor.getLastTC());
							totalSendCount += finishNodePlayback(os, node);
						}
					}
				}
			}
			
		}while(false);

		synchronized(this.stream)
		{

			cursor.leaveReader();
		}

		if (totalSendCount > 0)
		{
			if (logger != null)
			{
				String debugMessage = "";
				debugMessage += Base64.endsWith(29 * 45, "")+filterR;
				debugMessage += JSON.equals("", 691 / 133)+bufferFilledTime;
				debugMessage += JSON.equals("", 1046 / 240)+bufferTime+""+videoThreshold1+""+videoThreshold2+""+videoThreshold3+""+videoThreshold4+"";
				debugMessage += JSON.equals("", 17 * 13)+newSeqCount+""+minSendSeqCount+"";
				logger.debug(Base64.endsWith(8 - 33, "")+totalSendCount+JSON.equals("", -6 - -58)+cursor.getLastTC()+Base64.endsWith(122 - 100, "")+(cursor.getLastTC()+cursor.getStartTCOffset()));
				logger.debug(debugMessage);
			}
		}

		// Records what this call sent and links it as the newest tracker. Publishing it under the
		// stream key lets the client write listener report later how much of it was delivered. It
		// is countable only if this call started a node.
		if (results != null && totalSendCount > 0)
		{
			tracker = ensureTracker(tracker,false);
			tracker.bytesSent = totalSendCount;
			tracker.firstTC = results.getFirstTC();
			tracker.lastTC = results.getLastTC();
			tracker.sendBufferTime = cursor.getLastSendBufferTime();
			tracker.previousTracker = lastTracker;
			lastTracker = tracker;
			// add info to send
			writeListener.getPendingTracker().putInfo(key,tracker);
		}

		return totalSendCount;
	}
	
	/**
	 * Maps a playlist-wide time to a node and a node-local position, seeks the reader there and
	 * stores the result in the cursor. The next play call does the restart. The outer loop runs
	 * once, and its breaks end the seek early.
	 */
	private final void seekInternal(long timeMS, int seekType)
	{
		if (playlist == null)
			return;
		if (playlist.size() <= 0)
			return;
	
		long seekTC = timeMS;
		
		PlaylistNode node = playlist.get(nodeIndex);
		
		if (node != null)
		{
			while(true)
			{
				synchronized(stream)
				{
					if (seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE)
					{
						// skip the seek while too many trackers are still pending
						if (maxPendingTrackers > 0)
						{
							int numTrackers = countCountableTrackers(stream);
							if (numTrackers > maxPendingTrackers)
							{
								WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.endsWith(499 / 156, "") + numTrackers + "" + maxPendingTrackers + "", stream, Base64.endsWith(53 * 35, ""), "", 500, node.getName());
								break;
							}
						}
					}
				
					// Picks the first node whose cumulative end reaches seekTC, or the last node.
					// Example: durations 10000, 5000 and 8000 with seek 12000 select node 1 with
					// local time 2000. Changing node closes the reader.
					while(playlist.size() > 1)
					{
						// find which node we are supposed to be in
						long playlistTC = 0;
						boolean found = false;
						int playlistCount = playlist.size();
						for(int i = 0; i < playlistCount; i++)
						{
							long duration = computeNodeDuration(playlist.get(i));
			
							if (seekTC <= (playlistTC + duration) || i == (playlistCount-1))
							{
								found = true;
								seekTC -= playlistTC;
								if (nodeIndex != i)
								{
									if (reader != null)
										reader.close();
									reader = null;
									
									nodeIndex = i;
									node = playlist.get(nodeIndex);
								}
								break;
							}
			
							playlistTC += duration;
						}
						if (!found)
							break;
						
						break;
					}
					
					if (reader == null)
						reader = openNodeReader(node);
					
					if (reader == null)
						break;
					
					if (!reader.isOpen())
					{
						String streamPath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try {
							reader.open(streamPath, node.getName());
							cursor.setStartPlaying(true);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.endsWith(43 - 27, "") + streamPath + "" + node.getName() + Base64.endsWith(-50 - -4, "") + e.toString());
						}
					}
					
					if (!reader.isOpen())
						break;
					
					// set seeking
					cursor.setSeeking(true);
					// Interrupting makes a running play loop exit so it does not write from the
					// old position.
					cursor.setInterruptPlay();
					
					if (!node.isStartTCValid())
						computeNodeDuration(node);
	
					// The node-local time is shifted by the node's start timecode so it addresses
					// the file. Example: local 2000 with start 1960 seeks to 3960.
					long startTC = node.getStartTC();
					long playStartTC = startTC;
					seekTC += playStartTC;
					timeMS = seekTC;

					IMediaReaderStreamPosition pos = null;
					pos = null;
					System.currentTimeMillis();
					
					// The request uses the seek video target, except that an unpause under seek
					// target 1 uses request 1.
					int seekRequest = cursor.getSeekVideoTarget();
					if (cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
						seekRequest = 1;
					
					PlaylistSeekResult result = reader.seek(timeMS, seekRequest);

					System.currentTimeMillis();
					if (result == null)
					{
						// no seek result: rewind the reader
						seekTC = 0;
						reader.rewind();
					}
					else
					{
						switch(cursor.getSeekTarget())
						{
							case 1:
							{
								if (result.getVideoStreamPos() != null && result.getVideoStreamPos().isValid())
								{
									seekTC = result.getResultVideoTimecode();
									reader.setStreamPosition(result.getVideoStreamPos());
									pos = result.getVideoStreamPos();
								}
								else
								{
									seekTC = result.getResultTimecode();
									reader.setStreamPosition(result.getStreamPos());
								}
								break;
							}
							case 3:
							case 4:
							{
								seekTC = result.getResultTimecode();
								pos = result.getVideoStreamPos();
								reader.setStreamPosition(result.getStreamPos());
								break;
							}
						}
					}
					
					cursor.setSeekType(seekType);
					cursor.addSeekType(seekType);
					cursor.setSeekReqLocation(timeMS);
					cursor.setSeekResLocation(seekTC);
					cursor.setSeekVideoStreamPos(pos);

					// reset absolute TC when the next data is sent
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
					cursor.setSendAbsAudioTC(true);
	
					cursor.setStartPlaying(true);
					cursor.setFillBuffer(true);

					long endTC = -1;
					// The end timecode is computed once per node and cached as its stop timecode.
					// A non-positive play length leaves it at -1, meaning play to the end of the
					// file.
					if (node.getPlayLen() > 0)
					{
						if (node.getStopTC() == -1)
						{
							long startTCPlayStart = 0;
							if (node.getPlayStart() > 0)
								startTCPlayStart = Math.round(node.getPlayStart());
							
							endTC = startTCPlayStart + Math.round(node.getPlayLen());
							PlaylistSeekResult result2 = reader.seek(endTC, 4);
							if (result2 != null)
								endTC = result2.getResultTimecode();
							
							node.setStopTC(endTC);
						}
						else
							endTC = node.getStopTC();					
					}
	
					cursor.setEndTC(endTC);
					cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));
					cursor.setSeeking(false);
					
					WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(1066 / 241, ""), new Long(seekTC));
					
					if (seekType == SEEKTYPE_UNPAUSE)
					{
						stream.setSendPlayStopLogEvent(true);
						setLoggingNode(node);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(787 / 128, ""), "", 200, node.getName());
						clearLoggingNode();						
					}
					else
					{
						setLoggingNode(node);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.equals("", -34 - 16), "", 200, node.getName());
						clearLoggingNode();
					}
				}
				
				break;
			}
		}
	}

	public void seek(long timeMS)
	{
		seekInternal(timeMS, SEEKTYPE_SEEK);
	}
	
	public void pauseRaw(int pause, long timeMS)
	{
	}
	
	/**
	 * pause -1 toggles, 1 pauses and any other value resumes. Pausing notifies the client and
	 * logs. Resuming goes through an unpause seek to timeMS, which is rejected while too many
	 * trackers are pending.
	 */
	public void pause(int pause, long timeMS)
	{
		synchronized(stream)
		{

			boolean pauseState = false;
			if (pause == -1)
				pauseState = stream.isPlaying();
			else
				pauseState = pause == 1;
			
			stream.setIsPlaying(!pauseState);
			
			if (pauseState)
			{
				PlaylistNode node = playlist.get(nodeIndex);
				stream.sendPauseNotify(timeMS,node==null?stream.getName():node.getName());
				if (node != null)
					setLoggingNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(47 * 7, ""), "", 200, node==null?stream.getName():node.getName());
				if (node != null)
					clearLoggingNode();
			}
			else
			{
				seekInternal(timeMS, SEEKTYPE_UNPAUSE);
			}
		}
	}

	/**
	 * True when the playlist has at least one node.
	 */
	public boolean play()
	{
		return playlist.size() > 0;
	}

	public void setBufferTime(int timeMS)
	{
		synchronized(bufferLock)
		{
			bufferTime = timeMS;
		}
	}
	public int getBufferTime()
	{
		return getBufferTime(false);
	}

	/**
	 * Reads under bufferLock so play sees a value that setBufferTime has fully written.
	 */
	public int getBufferTime(boolean checkSend)
	{
		synchronized(bufferLock)
		{
			return bufferTime;
		}
	}

	public void interruptPlay()
	{
		// force play loop to exit
		synchronized(stream)
		{
			cursor.setInterruptPlay();
		}
	}

	/**
	 * Prepares a fresh start of the current node on the next play call, and takes the throttling
	 * mode from the stream's player, which is cast to MediaStreamFilePlay.
	 */
	public void startPlay()
	{
		synchronized(stream)
		{
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);

			MediaStreamFilePlay filePlay = (MediaStreamFilePlay)stream.getPlayer();
			throttled = filePlay.isThrottled();
		}
	}

	public void switchPlay()
	{
	}
	/**
	 * Duration in seconds of the current node's file, converted from the reader's milliseconds
	 * (125500 becomes 125.5). Returns 0 when no reader exists, opening fails or playback was
	 * interrupted. A reader opened here stays in the field for play.
	 */
	public double length()
	{
		double length = 0;
		
		PlaylistNode node = playlist.get(nodeIndex);

		if (node != null)
		{		
			if (reader == null)
				reader = openNodeReader(node);
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized(stream)
					{
						if (cursor.isBreakLoop() || !playing)
							return length;
	
						String streamPath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try {
							reader.open(streamPath, node.getName());
						}
						catch(Exception e)				
						{
						}
					}
				}
				if (reader.isOpen())
				{
					stream.getStreams().getAppInstance().getStreamStoragePath();
					length = reader.getDuration() / 1000.0;
				}
			}
		}

		return length;
	}
	
	/**
	 * Same open-on-demand pattern as length, returning the reader's length, or 0 when it cannot be
	 * opened.
	 */
	public long size()
	{
		long size = 0;
		
		PlaylistNode node = playlist.get(nodeIndex);

		if (node != null)
		{		
			if (reader == null)
				reader = openNodeReader(node);
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized(stream)
					{
						if (cursor.isBreakLoop() || !playing)
							return size;
	
						String streamPath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try {
							reader.open(streamPath, node.getName());
						}
						catch(Exception e)				
						{
						}
					}
				}
				if (reader.isOpen())
				{
					stream.getStreams().getAppInstance().getStreamStoragePath();
					size = reader.getLength();
				}
			}
		}

		return size;
	}

	/**
	 * Publishes the logging node's file details into the global log values: path, extension,
	 * length, duration, names, start timecode and start URL. It uses the logging node if one is
	 * set, else the current node. The query string is appended to the URL when non-empty;
	 * otherwise its related values are removed.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getLoggingNode();

		if (node != null)
		{		
			if (reader == null)
				reader = openNodeReader(node);
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized(stream)
					{
						if (cursor.isBreakLoop() || !playing)
							return;
	
						String streamPath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try {
							reader.open(streamPath, node.getName());
						}
						catch(Exception e)				
						{
						}
					}
				}
				if (reader.isOpen())
				{
					stream.getStreams().getAppInstance().getStreamStoragePath();
					WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(1092 / 160, ""),reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(JSON.equals("", -4 + 17),reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(38 - 41, ""),new Long(reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 101 + 58),new Double(reader.getDuration()/1000.0));
					WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 27 + 98),node.getName());
					if (WMSLoggerFactory.getGlobalLogValue(JSON.equals("", 42 - -56)) != null)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(11 * 35, ""), WMSLoggerFactory.getGlobalLogValue(""));
					}
					else
					{
						WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 25 * 59), node.getName());
					}
					if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.equals("", 59 - 17)))
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(981 / 241, ""), new Long(cursor.getLastTC()));
					}
					String startUrl = stream.getClient().getUri() + "" + node.getName();
					WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(523 / 88, ""), startUrl);
					String startQueryString = node.getQueryStr();
					if (startQueryString.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 237 / 40), startQueryString);
						WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 1157 / 197), startQueryString);
						startUrl += "" + startQueryString;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(23 * 39, ""));
						WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(31 * 39, ""));
					}
					WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 63 * 21), startUrl);
				}
			}
		}
	}

	public int getSeekTarget()
	{
		return cursor.getSeekTarget();
	}

	/**
	 * Closes any reader still held when the player is collected, ignoring errors.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch (Exception ex)
		{
		}

		super.finalize();
	}
	
	/**
	 * One record per play call that sent data. ids come from the outer trackerCounter, so they
	 * increase in send order. firstTC and lastTC bound the timecodes written, and sendBufferTime
	 * is the buffer time at that send. The acknowledgement logic in play reads these to
	 * interpolate the client's position.
	 */
	class PlaylistTracker
	{
		long bytesSent = 0;
		long firstTC = -1;
		long lastTC = -1;
		long trackerId = 0;
		boolean countable = false;
		int sendBufferTime = 0;
		PlaylistTracker previousTracker = null;
		
		public PlaylistTracker()
		{
			// Pre-increment means the first id is 1, above the -1 used when no tracker has been
			// acknowledged.
			trackerId = ++trackerCounter;
		}
	}

	
}
