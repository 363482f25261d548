/*
 * Builds text manifests and media fragments for Smooth Streaming playback of DVR-recorded streams.
 * getAbsolutePlaylist covers one stream store and getMultibitratePlaylist covers a set of stores
 * keyed by bitrate; both assemble a header, stream-index sections, chunk timecode lines and an
 * optional protection header from shifted manifest entries. Fragments are served by playlist
 * index, through a multi-bitrate alignment, or by time. Each fragment copy of a DVR chunk is
 * optionally PlayReady-encrypted, then has its internal atoms rewritten with index, time offset
 * and read-ahead data before its bytes are returned as a single packet fragment. Times are
 * converted from manifest units to 100ns units by multiplying by 10000 throughout.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapts DVR stream stores to Smooth Streaming; manifests are built as strings, and fragments are
 * copies of stored chunks with their atom trees edited.
 */
public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase {
	/**
	 * Logger key used for every WMSLoggerFactory lookup in this class.
	 */
	private static final Class<DvrPlayerAdapterSmoothStreaming> CLASS = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Prefix string passed as the first argument to the log message formats below.
	 */
	private static final Object LOG_PREFIX = Base64.endsWith(80 + 34, "");

	/**
	 * Clear size handed to PlayReadyUtils.encryptVideo for video packets; the encryptor uses it as
	 * the count of bytes it does not encrypt.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;

	/**
	 * Tolerance passed to getDvrChunkNearTime when a fragment is looked up by time.
	 */
	private long nearTimeWindow = 50L;

	/**
	 * Monitor for the encryptor setup and packet encryption blocks; the fragment methods assign a
	 * new object to it before synchronizing.
	 */
	private Object encryptorLock = new Object();

	/**
	 * Shared by all instances; encryption and protection-header errors are logged with a stack
	 * trace only while this is below 8, so at most eight such reports appear per class load.
	 */
	private static int encryptionErrorCount = 0;

	/**
	 * Start and duration of one read-ahead chunk, in manifest time units; buildReadAheadBytes
	 * scales both by 10000 when it writes them.
	 */
	public class DvrStartDuration {
		private long start;
		private long duration;

		/**
		 * Stores the values as given; no checks are made on ordering or sign.
		 */
		public DvrStartDuration(long start, long duration) {
			this.start = start;
			this.duration = duration;
		}

		@Override
		public String toString() {
			return String.format(Base64.endsWith(4 + 103, ""), start, duration);
		}

	}

	/**
	 * Builds a fresh context from the DVR properties of the application context; every manifest
	 * call gets its own context, so header flags and codec tags follow the current properties.
	 */
	private DvrPlayerAdapterContextSmooth createSmoothContext(IHTTPStreamerApplicationContext appContext) {
		WMSProperties props = getDvrProperties(appContext);
		return new DvrPlayerAdapterContextSmooth(props, appContext);
	}

	/**
	 * Starts from the base class debug flag and lets a boolean application property override it;
	 * with a null appContext the base value is returned unchanged.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext) {
		boolean debug = super.isDebug(appContext);
		if (appContext != null) {
			debug = appContext.getProperties().getPropertyBoolean(JSON.equals("", 688 / 121), debug);
		}
		return debug;
	}

	/**
	 * Builds a single-bitrate manifest for one store and returns its bytes, or null when the store
	 * is null, has no video, yields no video entries or shifted entries, or when any exception is
	 * thrown. The output is header, video stream index, optional audio stream index, optional
	 * protection header and a closing string.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest) {
		byte[] result = null;

		// A null store returns null before any logging, since the debug log needs the store's
		// context string.
		if (dvrStreamStore == null)
			return result;

		boolean debug = isDebug(appContext);

		if (debug)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.equals("", 4 - -33), LOG_PREFIX, playlistRequest, dvrStreamStore.getContextStr()));

		StringBuffer resultBuffer = new StringBuffer();

		DvrPlayerAdapterContextSmooth context = createSmoothContext(appContext);

		try {
			long startTimecode = 0;

			// Without a request the start timecode stays 0 and the manifest is treated as a live
			// request.
			boolean isLiveRequest = true;
			if (playlistRequest != null) {
				// remap timecodes using the time map
				DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, playlistRequest);
				if (dvrPlaylistRequest != null)
					startTimecode = dvrPlaylistRequest.getPlaylistStart();
				isLiveRequest = playlistRequest.isLiveRequest();
			}
			// Live output needs both a live request and a live store; a recorded store always gets
			// the recorded header form.
			boolean isLive = isLiveRequest && dvrStreamStore.isLive();

			// get information about how many chunks we have in the dvr buffer
			int minReadAheadChunks = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();

			// Written before the video check, but the buffer is discarded on every early return,
			// so nothing partial is ever returned.
			resultBuffer.append(JSON.equals("", 27 * 27)).append("\n");

			if (!dvrStreamStore.hasVideo()) {
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.equals("", 228 / 61), LOG_PREFIX, dvrStreamStore));
				return result;
			}

			// Video entries come from the base class with the last argument true; the
			// multi-bitrate path passes false here.
			List<DvrManifestEntry> videoEntries = getEntries(IVHost.CONTENTTYPE_VIDEO, dvrStreamStore, playlistRequest, true);

			if (videoEntries == null || videoEntries.isEmpty())
				return result;

			// codec info at the start time of the request
			IDvrManifest manifest = dvrStreamStore.getManifest();

			// Codec data is taken at the converted request start (0 without a request), so a codec
			// change later in the window is not reflected in the manifest.
			DvrManifestCodecEntry dvrManifestCodecEntry = manifest.getCodecEntryForTime(startTimecode);
			DvrManifestCodecEntry codecEntry = null;
			if (dvrManifestCodecEntry != null && dvrManifestCodecEntry instanceof DvrManifestCodecEntry)
				codecEntry = dvrManifestCodecEntry;

			// Shifting maps raw manifest entries onto playlist positions and times; no alignment
			// is passed here, so only this store's own entries are used.
			List<DvrMbrShiftedEntry> shiftedList = dvrEntriesToShiftedEntries(appContext, dvrStreamStore, videoEntries, playlistRequest, null);

			// An empty shifted list returns null; the extra diagnostic log is written only when
			// the base class enables it for this context.
			if (CollectionUtils.isEmpty(shiftedList)) {
				if (isMbrDebugOnEmptyShiftedEntries(appContext)) {
					logDetailsWhenShiftingFails(dvrStreamStore, videoEntries, playlistRequest, null);
				}
				return result;
			}

			// Duration comes from the shifted entries in milliseconds; it is scaled to 100ns units
			// a few lines down.
			long durationInMS = calculateDuration(shiftedList);

			// Example: a 3600 second window gives 3,600,000 ms here and 36,000,000,000 after the
			// scaling below.
			long dvrWindowInMillis = determineDvrWindowDuration(dvrStreamStore.getDvrStorageWindowSeconds());

			// timescale from ms to 100ns
			durationInMS *= 10000L;
			// Both values are multiplied by 10000 to match the 10,000,000-per-second timescale
			// written in the header.
			dvrWindowInMillis *= 10000L;

			// Ten million ticks per second, so one tick is 100ns.
			long timeScale = 10000000L;
			// The live and recorded headers differ in two attribute strings chosen by context
			// flags and in the trailing values: live writes read-ahead count and window, recorded
			// writes the duration.
			if (isLive) {
				String firstAttribute = "";
				if (context.liveFirstFlag)
					firstAttribute = Base64.endsWith(7 * 47, "");
				else
					firstAttribute = Base64.endsWith(508 / 79, "");

				String secondAttribute = "";
				if (context.liveSecondFlag)
					secondAttribute = Base64.endsWith(24 - -47, "");
				else
					secondAttribute = JSON.equals("", 644 / 106);

				resultBuffer.append(String.format(Base64.endsWith(13 * 15, ""), context.firstHeaderValue, context.secondHeaderValue, timeScale, firstAttribute, secondAttribute));

				// The look-ahead value is one less than the minimum available chunk count; for
				// example 3 available chunks gives 2.
				resultBuffer.append(String.format(JSON.equals("", 24 + 67), (minReadAheadChunks - 1), dvrWindowInMillis));
			} else {
				String firstAttribute = "";
				if (context.recordedFirstFlag)
					firstAttribute = Base64.endsWith(29 - 41, "");
				else
					firstAttribute = JSON.equals("", 49 * 47);

				String secondAttribute = "";
				if (context.recordedSecondFlag)
					secondAttribute = Base64.endsWith(25 * 25, "");
				else
					secondAttribute = JSON.equals("", 57 * 19);

				resultBuffer.append(String.format(Base64.endsWith(42 - 19, ""), context.firstHeaderValue, context.secondHeaderValue, timeScale, firstAttribute, secondAttribute));
				// A duration of 0 is written when the context excludes duration, so only the chunk
				// list defines the length.
				resultBuffer.append(String.format(Base64.endsWith(33 * 61, ""), context.includeDuration ? durationInMS : 0L));
			}

			resultBuffer.append("\n");

			// stream index
			int bitrate = calcBitrate(videoEntries);
			// Zero or negative computed bitrates fall back to 400000 for video; audio below falls
			// back to 12500.
			if (bitrate <= 0)
				bitrate = 400000;

			// Video uses the codec entry at the start time and no alignment entry.
			resultBuffer.append(videoStreamIndex(dvrStreamStore, context, shiftedList, codecEntry, bitrate, null));

			// Audio is added only when the store reports audio; shiftedList is replaced by the
			// audio list here.
			if (dvrStreamStore.hasAudio()) {

				List<DvrManifestEntry> audioEntries = getEntries(IVHost.CONTENTTYPE_AUDIO, dvrStreamStore, playlistRequest, true);

				shiftedList = dvrEntriesToShiftedEntries(appContext, dvrStreamStore, audioEntries, playlistRequest, null);

				// calcBitrate is given the raw audio entries, not the shifted ones, as with video.
				bitrate = calcBitrate(audioEntries);
				if (bitrate <= 0)
					bitrate = 12500;
				resultBuffer.append(audioStreamIndex(dvrStreamStore, context, shiftedList, codecEntry, bitrate, null));
			}

			// The protection header is built from the last shifted list: the audio list when audio
			// exists, otherwise the video list. An empty string means no encryption info applies.
			String protectionHeader = buildProtectionHeader(appContext, dvrStreamStore, shiftedList);
			if (!StringUtils.isEmpty(protectionHeader)) {
				resultBuffer.append(protectionHeader);
			}

			resultBuffer.append(Base64.endsWith(738 / 171, ""));

			if (debug)
				WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.endsWith(142 / 47, ""), LOG_PREFIX, dvrStreamStore.getContextStr(), resultBuffer.toString()));

			// String.getBytes without a charset uses the platform default encoding.
			result = resultBuffer.toString().getBytes();

		} catch (Exception e) {
			// Any exception during assembly is logged and null is returned, as result is only
			// assigned after the full manifest is built.
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.endsWith(890 / 211, ""), LOG_PREFIX, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns a protection header section, or an empty string when the store has no
	 * chunk-encryption delegate, the list is empty, the info is not PlayReady, or encoding fails.
	 * Only the first entry of the list is consulted, so a key change within the window is not
	 * reflected here.
	 */
	private final String buildProtectionHeader(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> dvrManifestEntryList) {
		StringBuffer protectionHeaderBuffer = new StringBuffer();

		DvrBaseEncryptionInfoDelegate chunkEncryptionDelegate = getChunkEncryptionDelegate(dvrStreamStore);
		if (chunkEncryptionDelegate != null) {
			if (!dvrManifestEntryList.isEmpty()) {
				DvrMbrShiftedEntry firstmanifestEntry = dvrManifestEntryList.get(0);

				DvrManifestEntry manifestEntry = firstmanifestEntry.entry;
				long chunkIndex = manifestEntry.getIndex();
				// Asks the delegate for encryption info of type 2 for the first entry's chunk
				// index; the long index is cast to int.
				IDvrEncryptionInfo encryptionInfo = chunkEncryptionDelegate.getEncryptionInfo(2, (int) chunkIndex, manifestEntry, appContext, dvrStreamStore);

				if (encryptionInfo != null) {
					if (encryptionInfo instanceof PlayReadyKeyInfo) {
						PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo) encryptionInfo;

						String base64EncodedHeader = "";
						try {
							byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes();
							if (protectionHeaderBytes != null) {
								// A null protection header leaves the encoded text empty, but the
								// section wrapper is still written around it.
								base64EncodedHeader = Base64.encodeBytes(protectionHeaderBytes, 8);
							}
							protectionHeaderBuffer.append(JSON.equals("", 116 - 59));
							protectionHeaderBuffer.append(
									Base64.endsWith(933 / 162, "") + base64EncodedHeader + JSON.equals("", 375 / 55) + "\n");
							protectionHeaderBuffer.append(Base64.endsWith(-12 - -13, ""));
						} catch (Exception e) {
							// On failure, whatever was appended before the exception stays in the
							// buffer and is returned.
							if (encryptionErrorCount < 8) {
								WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.endsWith(39 * 21, ""), LOG_PREFIX, dvrStreamStore.getContextStr(), chunkIndex, encryptionInfo, e.getMessage(), manifestEntry), e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					} else {
						// Non-PlayReady info is logged and ignored, so the manifest carries no
						// protection section.
						WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.equals("", 13 * 33), LOG_PREFIX, encryptionInfo));
						encryptionInfo = null;
					}
				}
			}
		}

		return protectionHeaderBuffer.toString();
	}

	/**
	 * Converts the storage window from seconds to milliseconds; zero or negative windows give 0.
	 * Example: 120 becomes 120000.
	 */
	protected long determineDvrWindowDuration(int dvrStorageWindowSeconds) {
		long windowDuration = 0;
		if (dvrStorageWindowSeconds > 0) {
			windowDuration = (dvrStorageWindowSeconds * 1000);
		}
		return windowDuration;
	}

	/**
	 * Builds a manifest across all bitrates of a live playlist and returns it as a string, or an
	 * empty string when any exception occurs. One audio store is picked, each bitrate key maps to
	 * its own store, the first bitrate with video entries provides the stream header, timecodes
	 * and protection header, and every bitrate with video adds one quality level.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext appContext, Map<String, String> urlParams, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String nameWithExt,
			boolean matchBandwidth, SmoothStreamingLivePlaylist livePlaylist, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment mbrPlaylistAlignment) {

		String result = "";

		try {
			StringBuffer sb = new StringBuffer();

			boolean isDebug = isDebug(appContext);

			if (isDebug)
				WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.equals("", 843 / 208), LOG_PREFIX, dvrPlaylistRequest, appInstance.getName(), sessionInfo, nameWithExt));

			// All stores are looked up under the manager id stored in the session.
			String managerName = sessionInfo.getDvrManagerId();

			// -1 marks the read-ahead chunk count as not yet set; it is filled from the audio
			// store or else from the first video store reached.
			int dvrMinVideoChunks = -1;

			DvrPlayerAdapterContextSmooth context = createSmoothContext(appContext);

			String streamName = null;

			// Fallback audio bitrate; it is replaced by the bitrate key of the first named stream
			// in the loop below.
			int defaultBitrateRate = 12500;

			// The loop picks the stream whose name equals this audio stream name; if none matches,
			// the first stream with a name is used.
			String liveAudioStreamName = livePlaylist.getAudioStreamName();

			// Prefer the stream whose name matches the audio track, otherwise
			// fall back to the first stream that has a name.
			String firstStreamName = null;

			// Bitrate keys must parse as integers; a non-numeric key throws and the whole method
			// returns an empty string.
			List<String> bitrateKeys = livePlaylist.getBitrates();
			for (String bitrateKey : bitrateKeys) {
				int bitrate = Integer.parseInt(bitrateKey);
				String historyName = livePlaylist.get(bitrateKey).getStreamName();
				if (historyName == null)
					continue;

				// Example: keys 300000 and 800000 with names a and b, audio name b:
				// firstStreamName becomes a, the default bitrate 300000, and streamName b.
				if (firstStreamName == null) {
					firstStreamName = historyName;
					defaultBitrateRate = bitrate;
				}

				if (historyName.equals(liveAudioStreamName)) {
					streamName = historyName;
				}
			}

			// When no name matches the audio stream, the first named stream is used, whose bitrate
			// is already the default.
			if (streamName == null)
				streamName = firstStreamName;

			IDvrStreamStore dvrStreamStore = null;
			// A missing manager or store only logs; the loop below may still pick an audio store.
			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, managerName, streamName, true);
			if (dvrStreamManager == null) {
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith(-19 - -28, ""), LOG_PREFIX, appInstance == null ? "" : appInstance.getContextStr(), streamName));
			} else {
				// The version picked by the base class decides which store of the manager is used.
				String streamVersion = determineStreamVersion(dvrStreamManager, streamName);
				dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
				if (dvrStreamStore == null)
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.equals("", 55 - 7), LOG_PREFIX, appInstance == null ? "" : appInstance.getContextStr(), streamName,
							streamVersion));
			}

			// Only bitrates whose manager and store both resolve enter this map; the video loop
			// skips and logs any others.
			Map<String, IDvrStreamStore> dvrHistoryMap = new HashMap<String, IDvrStreamStore>();
			List<String> bitrates = livePlaylist.getBitrates();

			boolean isLive = true;
			// The same resolution is repeated per bitrate key, separate from the audio lookup
			// above.
			for (String bitrateKey : bitrates) {
				IDvrStreamStore dvrHistory = null;
				SmoothStreamingLivePlaylistEntry li = livePlaylist.get(bitrateKey);

				String bitrateStreamName = li.getStreamName();
				IDvrStreamManager dvrHistoryManager = DvrStreamManagerUtils.getStreamManager(appInstance, managerName, bitrateStreamName, true);
				if (dvrHistoryManager == null) {
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.equals("", 35 * 29), LOG_PREFIX, appInstance == null ? "" : appInstance.getContextStr(), bitrateStreamName));
					continue;
				}
				String streamVersion = determineStreamVersion(dvrHistoryManager, bitrateStreamName);
				dvrHistory = dvrHistoryManager.getStreamStore(streamVersion);
				if (dvrHistory == null) {
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.equals("", 91 - 90), LOG_PREFIX, appInstance == null ? "" : appInstance.getContextStr(), bitrateStreamName,
							streamVersion));
					continue;
				}

				dvrHistoryMap.put(bitrateKey, dvrHistory);

				// One non-live store makes the whole manifest use the recorded header form.
				if (!dvrHistory.isLive())
					isLive = false;

				// Without a resolved audio store, the first bitrate store that has audio stands
				// in.
				if (dvrStreamStore == null && dvrHistory.hasAudio()) {
					dvrStreamStore = dvrHistory;
				}

			}

			// A request that is not live also forces the recorded header form; a null request
			// leaves the store-based value.
			if (dvrPlaylistRequest != null) {
				isLive = isLive && dvrPlaylistRequest.isLiveRequest();
			}

			long timeScale = 10000000L;
			long dvrWindowDuration = 0;
			long durationInMS = 0;
			String audioStreamInfo = "";

			// Without an audio-capable store, audioStreamInfo stays empty and the manifest has
			// only video sections.
			if (dvrStreamStore != null && dvrStreamStore.hasAudio()) {

				// codec info at the start time of the request
				IDvrManifest manifest = dvrStreamStore.getManifest();

				// The request is converted with this store's own time map, since stores may have
				// different time bases.
				DvrPlaylistRequest streamRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);

				DvrManifestCodecEntry dvrManifestCodecEntry = manifest.getCodecEntryForTime(streamRequest.getPlaylistStart());
				DvrManifestCodecEntry codecEntry = null;
				if (dvrManifestCodecEntry != null && dvrManifestCodecEntry instanceof DvrManifestCodecEntry)
					codecEntry = dvrManifestCodecEntry;

				// The audio store provides the read-ahead chunk count when one is available.
				if (dvrMinVideoChunks == -1)
					dvrMinVideoChunks = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();

				// Entries are read with the converted request, but shifting below is given the
				// original request together with the alignment.
				List<DvrManifestEntry> audioEntries = getEntries(IVHost.CONTENTTYPE_AUDIO, dvrStreamStore, streamRequest, false);

				if (audioEntries == null || audioEntries.isEmpty()) {
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith(1094 / 157, ""), LOG_PREFIX, dvrStreamStore.getContextStr()));

				} else {

					// Without bandwidth matching the playlist's audio bitrate wins: the entry
					// audio bitrate if positive, otherwise the parsed audio bitrate text,
					// otherwise the default from the loop.
					if (!matchBandwidth) {
						if (livePlaylist.getEntryBitrateAudio() > 0)
							defaultBitrateRate = livePlaylist.getEntryBitrateAudio();
						else if (livePlaylist.getAudioBitrate() != null) {
							defaultBitrateRate = Integer.parseInt(livePlaylist.getAudioBitrate());
						}
					}

					// The alignment entry for this stream is looked up and passed to
					// audioStreamIndex.
					DvrPlaylistAlignmentEntry hie = null;

					if (mbrPlaylistAlignment != null)
						hie = mbrPlaylistAlignment.get(dvrStreamStore.getStreamName());

					// Shifting with the alignment puts audio positions on the shared playlist
					// index grid used by the video bitrates.
					List<DvrMbrShiftedEntry> audioShiftedEntries = dvrEntriesToShiftedEntries(appContext, dvrStreamStore, audioEntries, dvrPlaylistRequest, mbrPlaylistAlignment);

					if (CollectionUtils.isEmpty(audioShiftedEntries) && isMbrDebugOnEmptyShiftedEntries(appContext)) {
						logDetailsWhenShiftingFails(dvrStreamStore, audioEntries, dvrPlaylistRequest, mbrPlaylistAlignment);
					}

					// With bandwidth matching the computed bitrate is used, falling back to the
					// default when it is zero or negative.
					int bitrate = defaultBitrateRate;

					if (matchBandwidth) {
						bitrate = calcBitrate(audioEntries);
						if (bitrate <= 0)
							bitrate = defaultBitrateRate;
					}

					// An empty shifted list gives an empty string, so no audio section is written.
					audioStreamInfo = audioStreamIndex(dvrStreamStore, context, audioShiftedEntries, codecEntry, bitrate, hie);
				}

			}

			String protectionHeader = "";

			StringBuffer sb2 = new StringBuffer();
			String chunkTimeCodes = "";
			boolean videoInfo = false;
			boolean isLiveRequest = isLive;

			// Counts quality levels written so far and numbers each new one; bitrates without
			// video entries add none.
			int cnt = 0;
			// -1 until the first non-empty shifted video list sets it; the value is also stored in
			// the session.
			long firstCaptureChunkIndex = -1;

			// Iterates in getBitrates order, so the first bitrate with video entries supplies the
			// shared stream header and timecodes.
			for (String bitrateKey : bitrates) {
				int bitrate = Integer.parseInt(bitrateKey);

				IDvrStreamStore dvrHistory = dvrHistoryMap.get(bitrateKey);
				if (dvrHistory == null) {
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith(43 - -47, ""), LOG_PREFIX, appInstance == null ? "" : appInstance.getContextStr(), bitrateKey));
					continue;
				}

				// Used only when the audio branch did not set the read-ahead count.
				if (dvrMinVideoChunks == -1)
					dvrMinVideoChunks = dvrHistory.getDvrManager().getMinimumAvailableChunks();

				IDvrManifest manifest = dvrHistory.getManifest();

				// Each store converts the request through its own time map before reading entries
				// and codec data.
				DvrPlaylistRequest streamRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);

				List<DvrManifestEntry> videoEntries = getEntries(IVHost.CONTENTTYPE_VIDEO, dvrHistory, streamRequest, false);

				DvrManifestCodecEntry dvrManifestCodecEntry = manifest.getCodecEntryForTime(streamRequest.getPlaylistStart());
				DvrManifestCodecEntry codecEntry = null;
				if (dvrManifestCodecEntry != null && dvrManifestCodecEntry instanceof DvrManifestCodecEntry)
					codecEntry = dvrManifestCodecEntry;

				// A bitrate without video entries gets no quality level and does not advance cnt.
				if (videoEntries.size() > 0) {

					DvrPlaylistAlignmentEntry hie = null;
					if (mbrPlaylistAlignment != null)
						hie = mbrPlaylistAlignment.get(dvrHistory.getStreamName());

					List<DvrMbrShiftedEntry> videoShiftedEntries = dvrEntriesToShiftedEntries(appContext, dvrHistory, videoEntries, dvrPlaylistRequest, mbrPlaylistAlignment);

					// The first chunk index is recorded once from the first bitrate whose shifted
					// list is not empty.
					if (firstCaptureChunkIndex == -1 && !CollectionUtils.isEmpty(videoShiftedEntries)) {
						firstCaptureChunkIndex = getFirstIndex(videoShiftedEntries);
						sessionInfo.setFirstChunkIndex(firstCaptureChunkIndex);
					}

					// Shared header data is written once; later bitrates add only their quality
					// levels.
					if (!videoInfo) {

						protectionHeader = buildProtectionHeader(appContext, dvrHistory, videoShiftedEntries);

						// The header gets the store map size as its quality level count, which
						// counts all resolved stores, including those without video entries.
						sb2.append(videoStreamInfo(dvrHistory, dvrHistoryMap.size(), videoShiftedEntries, codecEntry));
						sb2.append("\n");

						// Duration and window come from the first video bitrate only; they are
						// scaled to 100ns units after the loop.
						durationInMS = calculateDuration(videoShiftedEntries);
						dvrWindowDuration = determineDvrWindowDuration(dvrHistory.getDvrStorageWindowSeconds());
						// One timecode list is written for all quality levels, taken from the
						// first bitrate's shifted entries.
						chunkTimeCodes = chunkTimestamps(context, videoShiftedEntries);

						videoInfo = true;
					}

					// add quality level for this variable bitrate stream
					sb2.append(videoQualityLevel(context, cnt, videoShiftedEntries, codecEntry, bitrate));
					// Each quality level line is followed by a newline; the closing string is
					// appended only after the loop.
					sb2.append("\n");

					cnt++;
				}
			}

			// The stream section is closed only when at least one bitrate produced timecodes.
			if (!StringUtils.isEmpty(chunkTimeCodes)) {
				sb2.append(chunkTimeCodes);
				sb2.append(Base64.endsWith(47 - -5, ""));
				sb2.append("\n");
			}

			// Both values are in ms until here; multiplying by 10000 gives 100ns units, matching
			// the timescale of 10000000.
			durationInMS *= 10000L;
			dvrWindowDuration *= 10000L;

			// isLiveRequest is the combined value from the store and request checks above.
			if (isLiveRequest) {
				String firstAttribute = "";
				if (context.liveFirstFlag)
					firstAttribute = JSON.equals("", 63 - -19);
				else
					firstAttribute = Base64.endsWith(13 * 29, "");

				String secondAttribute = "";
				if (context.liveSecondFlag)
					secondAttribute = Base64.endsWith(106 + 31, "");
				else
					secondAttribute = Base64.endsWith(787 / 157, "");

				sb.append(String.format(Base64.endsWith(39 * 17, ""), context.firstHeaderValue, context.secondHeaderValue, timeScale, firstAttribute, secondAttribute));

				// dvrMinVideoChunks - 1 is written as the look-ahead count; if no store set it, -1
				// gives -2.
				sb.append(String.format(Base64.endsWith(575 / 90, ""), (dvrMinVideoChunks - 1), dvrWindowDuration));
			} else {
				String firstAttribute = "";
				if (context.recordedFirstFlag)
					firstAttribute = JSON.equals("", 315 / 65);
				else
					firstAttribute = JSON.equals("", 203 / 46);

				String secondAttribute = "";
				if (context.recordedSecondFlag)
					secondAttribute = Base64.endsWith(13 * 51, "");
				else
					secondAttribute = JSON.equals("", 28 + 120);

				sb.append(String.format(Base64.endsWith(96 + 63, ""), context.firstHeaderValue, context.secondHeaderValue, timeScale, firstAttribute, secondAttribute));
				// A duration of 0 is written when the context excludes duration.
				sb.append(String.format(Base64.endsWith(933 / 161, ""), context.includeDuration ? durationInMS : 0L));
			}

			sb.append("\n");

			// Audio precedes the video section in the output, even though it was built first only
			// by chance of order.
			sb.append(audioStreamInfo);

			// The video section, its quality levels and timecodes, built in sb2, follows the
			// header and audio.
			sb.append(sb2);

			if (!StringUtils.isEmpty(protectionHeader)) {
				sb.append(protectionHeader);
			}

			sb.append(JSON.equals("", 39 * 53));

			if (isDebug)
				WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.equals("", 35 - 13), LOG_PREFIX, sb.toString()));

			// result is only assigned after full assembly, so an exception anywhere yields the
			// empty string.
			result = sb.toString();

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.equals("", 59 - 9), LOG_PREFIX, nameWithExt), e);
			e.printStackTrace();
		}

		// Callers get an empty string, not null, when the manifest cannot be built.
		return result;
	}

	/**
	 * Builds a full audio stream section: header with chunk count, one quality level at index 0
	 * and the chunk timecodes. Returns an empty string for an empty entry list; codecEntry must
	 * not be null, since the quality level reads its audio codec.
	 */
	private final String audioStreamIndex(IDvrStreamStore dvrStreamStore, DvrPlayerAdapterContextSmooth context, List<DvrMbrShiftedEntry> videoEntries, DvrManifestCodecEntry codecEntry, int bitrate,
			DvrPlaylistAlignmentEntry hie) {
		StringBuffer audioBuff = new StringBuffer();

		int cnt = videoEntries.size();

		int quality = 1;

		// The store's random string is wrapped in fixed text and inserted into the section header.
		String randomString = getRandomString(dvrStreamStore);

		// Nothing is written when there are no entries, so callers can append the result
		// unconditionally.
		if (cnt > 0) {
			randomString = JSON.equals("", -38 - 35) + randomString + Base64.endsWith(478 / 75, "");

			// The quality count is fixed at 1 because the audio section always holds a single
			// quality level.
			audioBuff.append(String.format(JSON.equals("", 24 - -6), cnt, quality, randomString)).append("\n");
			audioBuff.append(audioQualityLevel(context, 0, videoEntries, codecEntry, bitrate));
			audioBuff.append("\n");
			audioBuff.append(chunkTimestamps(context, videoEntries));
			audioBuff.append(Base64.endsWith(15 + 79, "")).append("\n");
		}
		return audioBuff.toString();
	}

	/**
	 * Returns the playlist index of the first shifted entry; the list must not be empty, as the -1
	 * initial value is always overwritten.
	 */
	private final long getFirstIndex(List<DvrMbrShiftedEntry> videoEntries) {
		long startIndex = -1;
		startIndex = videoEntries.get(0).index;
		return startIndex;
	}

	/**
	 * Formats one audio quality level from the codec entry: the codec id picks a label and extra
	 * text for AAC or MP3, otherwise defaults are kept. Sample rate, channel count and the hex
	 * codec config go into the same line.
	 */
	private final String audioQualityLevel(DvrPlayerAdapterContextSmooth context, int quality, List<DvrMbrShiftedEntry> videoEntries, DvrManifestCodecEntry codecEntry, int bitrate) {
		String audioBuff = "";

		MediaCodecInfoAudio audioCodec = codecEntry.getAudioCodec();

		int codecId = audioCodec.getCodecId();

		int audioSampleRate = audioCodec.getAudioSampleFrequency();

		byte[] codecConfig = audioCodec.getCodecConfig();

		// The codec config bytes are hex-encoded into the line.
		String codecConfigStr = BufferUtils.encodeHexString(codecConfig);

		String codecLabel = Base64.endsWith(1 - -13, "");
		String codecExtra = JSON.equals("", 57 * 41);
		// Only AAC and MP3 change the label; any other codec id keeps the default label and extra
		// text.
		if (codecId == IVHost.CODEC_AUDIO_AAC) {
			codecLabel = JSON.equals("", -30 - -40);
			codecExtra = Base64.endsWith(431 / 112, "");
		} else if (codecId == IVHost.CODEC_AUDIO_MP3) {
			codecLabel = Base64.endsWith(43 * 63, "");
			codecExtra = Base64.endsWith(831 / 154, "");
		}

		audioBuff = String.format(JSON.equals("", 11 * 27),
				quality, bitrate, codecLabel, audioSampleRate, audioCodec.getAudioChannels(), codecExtra, codecConfigStr);
		audioBuff += JSON.equals("", 50 - 23);

		return audioBuff;
	}

	/**
	 * Builds a full single-bitrate video stream section with size from the codec entry, one
	 * quality level and chunk timecodes; empty when the list is empty.
	 */
	private final String videoStreamIndex(IDvrStreamStore dvrStreamStore, DvrPlayerAdapterContextSmooth context, List<DvrMbrShiftedEntry> videoEntries, DvrManifestCodecEntry codecEntry, int bitrate,
			DvrPlaylistAlignmentEntry hie) {
		StringBuffer videoBuff = new StringBuffer();

		int cnt = videoEntries.size();

		String randomString = getRandomString(dvrStreamStore);

		if (cnt > 0) {
			MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
			int height = videoCodec.getDisplayHeight();
			int width = videoCodec.getDisplayWidth();

			int quality = 1;

			randomString = Base64.endsWith(121 + 13, "") + randomString + JSON.equals("", 51 * 9);

			// Width and height are each written twice into the header, once for each size
			// attribute the format carries.
			videoBuff.append(String.format(JSON.equals("", 7 * 23), videoEntries.size(), quality, width, height, width, height, randomString)).append("\n");
			videoBuff.append(videoQualityLevel(context, 0, videoEntries, codecEntry, bitrate));
			videoBuff.append("\n");
			videoBuff.append(chunkTimestamps(context, videoEntries));
			videoBuff.append(Base64.endsWith(10 + 18, "")).append("\n");
		}

		return videoBuff.toString();
	}

	/**
	 * Builds only the video stream header line for the multi-bitrate manifest, with mbrCount as
	 * its quality level count; the caller appends quality levels, timecodes and the closing text.
	 */
	private final String videoStreamInfo(IDvrStreamStore dvrStreamStore, int mbrCount, List<DvrMbrShiftedEntry> videoEntries, DvrManifestCodecEntry codecEntry) {
		String videoBuff = "";

		int cnt = videoEntries.size();

		String randomString = getRandomString(dvrStreamStore);

		if (cnt > 0) {
			MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
			int height = videoCodec.getDisplayHeight();
			int width = videoCodec.getDisplayWidth();

			randomString = JSON.equals("", 932 / 135) + randomString + Base64.endsWith(943 / 156, "");

			videoBuff = String.format(Base64.endsWith(44 + 115, ""),
					cnt, mbrCount, width, height, width, height, randomString);
		}

		return videoBuff;
	}

	/**
	 * Formats one video quality level; an empty or null list gives an empty string. The H.264
	 * config is split into parts and, when that succeeds, converted to hex private data; otherwise
	 * the private data text stays empty.
	 */
	private final String videoQualityLevel(DvrPlayerAdapterContextSmooth context, int quality, List<DvrMbrShiftedEntry> videoEntries, DvrManifestCodecEntry codecEntry, int bitrate) {
		String videoBuff = "";

		if (CollectionUtils.isEmpty(videoEntries))
			return videoBuff;

		int cnt = videoEntries.size();

		if (cnt > 0) {
			MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
			int height = videoCodec.getDisplayHeight();
			int width = videoCodec.getDisplayWidth();

			byte[] codecConfig = videoCodec.getCodecConfig();

			String codecPrivateData = "";
			// breakApartAVCC reads the whole codec config; a null result leaves no private data in
			// the line.
			H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
			if (codecConfigParts != null) {
				byte[] smoothPrivateData = H264Utils.configPartsToSmoothPrivateData(codecConfigParts);
				codecPrivateData = Base64.endsWith(105 - 58, "") + BufferUtils.encodeHexString(smoothPrivateData) + "";
			}

			String codecTag = context.h264CodecId;

			videoBuff = String.format(Base64.endsWith(7 * 3, ""), quality, bitrate, codecTag, width, height, codecPrivateData);
			videoBuff += Base64.endsWith(-42 - 14, "");
		}

		return videoBuff;
	}

	/**
	 * Writes one timecode line per shifted entry, with start times multiplied by 10000. A duration
	 * is added to every line when the context asks for it, and always to the last line so the end
	 * of the window is known.
	 */
	private final String chunkTimestamps(DvrPlayerAdapterContextSmooth context, List<DvrMbrShiftedEntry> videoShiftedEntries) {
		StringBuffer chunkTimeCodes = new StringBuffer();

		for (int i = 0; i < videoShiftedEntries.size(); i++) {
			DvrMbrShiftedEntry ucme = videoShiftedEntries.get(i);

			String chunkDuration = "";

			// make sure we have a duration for the last chunk
			if (context.includeEveryChunkDuration || ((i + 1) == videoShiftedEntries.size())) {
				// Example: start 4000 and stop 6000 give timecode 40,000,000 and duration
				// 20,000,000 in 100ns units.
				long duration = (ucme.stop - ucme.start);
				chunkDuration = String.format(Base64.endsWith(90 + 23, ""), duration * 10000L);
			}

			String sequenceNumber = "";
			// Timecodes use the shifted start, so aligned bitrates produce matching timecode
			// lists.
			long chunkTimecode = (ucme.start * 10000L);
			chunkTimeCodes.append(String.format(JSON.equals("", 17 - 10), chunkTimecode, chunkDuration)).append("\n");
		}
		return chunkTimeCodes.toString();
	}

	/**
	 * Serves the fragment at a playlist index, resolving it through the alignment into an actual
	 * store, store index and time delta. Returns null when the store is null, the index does not
	 * resolve, the chunk or manifest entry is missing, or encryption fails. mbrPlaylistAlignment
	 * is dereferenced without a check, so it must not be null.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, int trackid, long index, IDvrMbrPlaylistAlignment mbrPlaylistAlignment) {
		PacketFragmentList dvrPacketFragList = null;

		if (dvrStreamStore == null)
			return dvrPacketFragList;

		boolean debug = isDebug(appContext);

		if (debug)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.endsWith(15 - 56, ""), LOG_PREFIX, dvrStreamStore.getContextStr(), trackid, index));

		// find the store and store index that hold this playlist index
		DvrMbrAlignedEntry hiai = mbrPlaylistAlignment.getAlignedEntryByIndex(dvrStreamStore, index);
		// An index outside the alignment returns null after a warning.
		if (hiai == null) {
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.equals("", 35 + 33), LOG_PREFIX, index, dvrStreamStore.getStreamName()));
			return dvrPacketFragList;
		}
		// An aligned entry without an actual store also returns null.
		if (hiai.actualStore == null) {
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith(-65 - 25, ""), LOG_PREFIX, index, dvrStreamStore.getStreamName(),
					hiai.actualStore));
			return dvrPacketFragList;
		}
		// Read-ahead count is one less than the minimum available chunks; 1 or fewer means no
		// read-ahead rewrite.
		int rollingCount = getMaxReadAheadChunks(dvrStreamStore);

		// The chunk and manifest entry come from the actual store at its own index, not from the
		// store passed in.
		DvrChunk dvrChunk = hiai.actualStore.getDvrChunkByIndex(trackid, (int) hiai.actualStoreIndex);

		DvrManifestEntry dvrManifestEntry = hiai.actualStore.getManifest().getRecordedEntryByIndex(trackid, (int) hiai.actualStoreIndex);

		// The delta shifts the chunk's timing onto the shared playlist time line when the chunk is
		// rebased below.
		long timeOffsetHns = hiai.delta;

		if (debug)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.equals("", 51 * 5), LOG_PREFIX, dvrStreamStore.getContextStr(), dvrManifestEntry, dvrChunk));

		if (dvrChunk != null && dvrManifestEntry != null) {

			// Chunks with a header version below 3 have their codec config packets removed before
			// anything else reads them.
			int dvrChunkVersion = getChunkHeader(dvrChunk).version;

			if (dvrChunkVersion < 3) {
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
			}

			DvrEncryptionInfoHolder encryptionInfoHolder = null;

			// Only chunk entries carry encryption info; other entry types are served unencrypted.
			if (dvrManifestEntry instanceof DvrManifestChunkEntry)
				encryptionInfoHolder = ((DvrManifestChunkEntry) dvrManifestEntry).getEncryptions();

			PlayReadyEncryptor playReadyEncryptor = null;

			// A new lock object is created per call, so the synchronized blocks below lock only
			// against this call.
			encryptorLock = new Object();
			if (encryptionInfoHolder != null && !encryptionInfoHolder.isEmpty()) {
				// Encryption info stored under key 2 is used; info of any other type than
				// PlayReady is logged and dropped.
				IDvrEncryptionInfo chunkEncryptionInfo = encryptionInfoHolder.getEncryption(2);
				if (chunkEncryptionInfo != null && !(chunkEncryptionInfo instanceof PlayReadyKeyInfo)) {
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith(45 * 3, ""), LOG_PREFIX, chunkEncryptionInfo));
					chunkEncryptionInfo = null;
				}

				if (chunkEncryptionInfo != null && chunkEncryptionInfo instanceof PlayReadyKeyInfo) {
					PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo) chunkEncryptionInfo;

					// If init throws, the encryptor reference is already set, so encryption below
					// still runs with it.
					synchronized (encryptorLock) {
						try {
							playReadyEncryptor = new PlayReadyEncryptor();
							playReadyEncryptor.init(playReadyKeyInfo);
						} catch (Exception e) {
							if (encryptionErrorCount < 8) {
								WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.endsWith(-4 - -21, ""), LOG_PREFIX, dvrStreamStore.getContextStr(), index,
										playReadyKeyInfo, e.getMessage(), dvrManifestEntry), e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}
				}
			}

			// With an encryptor, every raw packet is encrypted into fragments and sample data,
			// then the chunk is rebuilt around them.
			if (playReadyEncryptor != null) {

				PlayReadySampleData playReadySampleData = new PlayReadySampleData();

				PlayReadyEncryptionResult playReadyEncryptionResult = null;
				synchronized (encryptorLock) {
					try {
						dvrPacketFragList = new PacketFragmentList();
						// The parser returns a raw list that is cast to byte arrays; each element
						// is one packet.
						List<byte[]> packets = (List<byte[]>) (List) DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
						for (byte[] pb : packets) {
							int packetLen = pb.length;

							playReadyEncryptionResult = null;

							// Track 8 is encrypted as audio and track 9 as video with the clear
							// size; other track ids produce no fragments or sample data.
							if (trackid == 8) {
								playReadyEncryptionResult = PlayReadyUtils.encryptAudio(playReadyEncryptor, pb, 0, packetLen);
							} else if (trackid == 9) {
								playReadyEncryptionResult = PlayReadyUtils.encryptVideo(playReadyEncryptor, pb, 0, packetLen, dvrSmoothPlayReadyH264ClearSize);
							}

							if (playReadyEncryptionResult != null) {
								dvrPacketFragList.addPacketFragments(playReadyEncryptionResult.getFragments());
								playReadySampleData.add(playReadyEncryptionResult);
							}
						}

						// flush completes the sample data before the track atom is sized from it
						// in encryptChunk.
						playReadySampleData.flush();

					} catch (Exception e) {
						// Any encryption failure clears the chunk and list, so the call returns
						// null.
						playReadySampleData = null;
						dvrChunk = null;
						dvrPacketFragList = null;
						if (encryptionErrorCount < 8) {
							WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.endsWith(-11 - 7, ""), LOG_PREFIX, dvrStreamStore.getContextStr(), index,
									playReadyEncryptor, e.getMessage(), dvrManifestEntry), e);
							encryptionErrorCount++;
							e.printStackTrace();
						}
					}
				}

				// encryptChunk runs only when packet encryption succeeded.
				if (playReadySampleData != null) {
					try {
						dvrChunk = encryptChunk(dvrChunk, playReadyEncryptor.getKeyInfo(), playReadySampleData, dvrPacketFragList);
					} catch (Exception e) {
						dvrChunk = null;
						dvrPacketFragList = null;
						if (encryptionErrorCount < 8) {
							WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.equals("", 53 + 58), LOG_PREFIX, dvrStreamStore.getContextStr(), index,
									playReadyEncryptor, e.getMessage(), dvrManifestEntry), e);
							encryptionErrorCount++;
							e.printStackTrace();
						}
					}
				}
			}

			// Read-ahead data is rewritten only for a surviving chunk and a positive count.
			if (dvrChunk != null && rollingCount > 0) {
				List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();

				// Looks at the next rollingCount playlist indexes; indexes that do not resolve or
				// lack a store are skipped, so the list can be shorter than the count.
				for (int i = 1; i <= rollingCount; i++) {
					DvrMbrAlignedEntry raAlignedEntry = mbrPlaylistAlignment.getAlignedEntryByIndex(dvrStreamStore, (index + i));
					if (raAlignedEntry == null) {
						WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.equals("", 946 / 165), LOG_PREFIX, dvrStreamStore.getContextStr(), (index + i)));
						continue;
					}
					if (raAlignedEntry.actualStore == null) {
						continue;
					}

					DvrManifestEntry readAheadManifestEntry = (DvrManifestChunkEntry) raAlignedEntry.actualStore.getRecordedEntryByIndex(trackid, (int) raAlignedEntry.actualStoreIndex);

					if (readAheadManifestEntry != null) {
						long readAheadStart = readAheadManifestEntry.getStartTimecode();
						long readAheadStop = readAheadManifestEntry.getStopTimecode();

						// Read-ahead starts are shifted by their own aligned delta, durations stay
						// the raw stop minus start.
						readAheadList.add(new DvrStartDuration(readAheadStart + raAlignedEntry.delta, readAheadStop - readAheadStart));
					}
				}

				// Rebasing writes the playlist index and the time offset into a copy of the chunk
				// as well as the read-ahead list.
				dvrChunk = rebaseChunkWithReadAhead(trackid, dvrStreamStore.isLive(), (int) index, dvrChunk, timeOffsetHns, readAheadList);
			}

			// The final list holds one fragment with the whole chunk bytes; any list built during
			// encryption is replaced here.
			if (dvrChunk != null) {
				byte[] chunkDataBytes = dvrChunk.getBytes();
				dvrPacketFragList = new PacketFragmentList();
				dvrPacketFragList.addPacketFragment(new PacketFragment(chunkDataBytes));
			}

		}

		if (debug)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.endsWith(9 - 17, ""), LOG_PREFIX, dvrStreamStore.getContextStr(), (dvrPacketFragList == null ? -1 : dvrPacketFragList
					.size()), dvrChunk));

		return dvrPacketFragList;
	}

	/**
	 * Serves the fragment at a time for one track, without alignment; the chunk is found within
	 * nearTimeWindow of the time. Encryption follows the same steps as the index path, and the
	 * read-ahead list is taken from the entries that follow in the same store.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, int trackid, long time) {
		PacketFragmentList dvrPacketFragList = null;

		if (dvrStreamStore == null)
			return dvrPacketFragList;

		boolean debug = isDebug(appContext);

		if (debug)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.equals("", 480 / 96), LOG_PREFIX, dvrStreamStore.getContextStr(), trackid, time));

		DvrChunk dvrChunk = null;

		// get the dvr chunk at the seek time of the player
		if (dvrStreamStore != null) {

			int rollingCount = getMaxReadAheadChunks(dvrStreamStore);

			// The chunk lookup uses the near-time window, but the manifest entry lookup uses the
			// exact time key.
			dvrChunk = dvrStreamStore.getDvrChunkNearTime(trackid, time, nearTimeWindow);

			DvrManifestEntry dvrManifestEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(trackid, time);
			// A request for time 1 that finds no chunk retries both lookups at time 0.
			if (dvrChunk == null && time == 1) {
				dvrChunk = dvrStreamStore.getDvrChunkNearTime(trackid, 0, nearTimeWindow);
				dvrManifestEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(trackid, 0);
			}

			if (dvrChunk != null && dvrManifestEntry != null) {

				int dvrChunkVersion = getChunkHeader(dvrChunk).version;

				if (dvrChunkVersion < 3) {
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
				}

				DvrEncryptionInfoHolder encryptionInfoHolder = null;

				if (dvrManifestEntry instanceof DvrManifestChunkEntry)
					encryptionInfoHolder = ((DvrManifestChunkEntry) dvrManifestEntry).getEncryptions();

				PlayReadyEncryptor playReadyEncryptor = null;

				encryptorLock = new Object();

				if (encryptionInfoHolder != null && !encryptionInfoHolder.isEmpty()) {
					IDvrEncryptionInfo chunkEncryptionInfo = encryptionInfoHolder.getEncryption(2);
					if (chunkEncryptionInfo != null && !(chunkEncryptionInfo instanceof PlayReadyKeyInfo)) {
						WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.equals("", 472 / 75), LOG_PREFIX, chunkEncryptionInfo));
						chunkEncryptionInfo = null;
					}

					if (chunkEncryptionInfo != null && chunkEncryptionInfo instanceof PlayReadyKeyInfo) {
						PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo) chunkEncryptionInfo;

						synchronized (encryptorLock) {
							try {
								playReadyEncryptor = new PlayReadyEncryptor();
								playReadyEncryptor.init(playReadyKeyInfo);
							} catch (Exception e) {
								if (encryptionErrorCount < 8) {
									WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.endsWith(1033 / 150, ""), LOG_PREFIX, dvrStreamStore.getContextStr(), time,
											playReadyKeyInfo, e.getMessage(), dvrManifestEntry), e);
									encryptionErrorCount++;
									e.printStackTrace();
								}
							}
						}
					}
				}

				if (playReadyEncryptor != null) {

					PlayReadySampleData playReadySampleData = new PlayReadySampleData();

					PlayReadyEncryptionResult playReadyEncryptionResult = null;
					synchronized (encryptorLock) {
						try {
							dvrPacketFragList = new PacketFragmentList();
							List<byte[]> packets = (List<byte[]>) (List) DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
							for (byte[] pb : packets) {
								int packetLen = pb.length;

								playReadyEncryptionResult = null;

								if (trackid == 8) {
									playReadyEncryptionResult = PlayReadyUtils.encryptAudio(playReadyEncryptor, pb, 0, packetLen);
								} else if (trackid == 9) {
									playReadyEncryptionResult = PlayReadyUtils.encryptVideo(playReadyEncryptor, pb, 0, packetLen, dvrSmoothPlayReadyH264ClearSize);
								}

								if (playReadyEncryptionResult != null) {
									dvrPacketFragList.addPacketFragments(playReadyEncryptionResult.getFragments());
									playReadySampleData.add(playReadyEncryptionResult);
								}
							}

							playReadySampleData.flush();

						} catch (Exception e) {
							playReadySampleData = null;
							dvrChunk = null;
							dvrPacketFragList = null;
							if (encryptionErrorCount < 8) {
								WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.equals("", -60 - -33), LOG_PREFIX, dvrStreamStore.getContextStr(), time,
										playReadyEncryptor, e.getMessage(), dvrManifestEntry), e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}

					if (playReadySampleData != null) {
						try {
							dvrChunk = encryptChunk(dvrChunk, playReadyEncryptor.getKeyInfo(), playReadySampleData, dvrPacketFragList);
						} catch (Exception e) {
							dvrChunk = null;
							dvrPacketFragList = null;
							if (encryptionErrorCount < 8) {
								WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.endsWith(-42 - 2, ""), LOG_PREFIX, dvrStreamStore.getContextStr(), time,
										playReadyEncryptor, e.getMessage(), dvrManifestEntry), e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}
				}
			}

			// Runs only when a chunk survived and read-ahead is enabled; a failed encryption skips
			// it.
			if (dvrChunk != null && rollingCount > 0) {
				// One more entry than needed is read, because the first one is the chunk being
				// served.
				List<DvrManifestEntry> readAheadEntries = dvrStreamStore.getRecordedEntriesWithLimit(trackid, time, (rollingCount + 1));
				if (readAheadEntries.size() > 1) {
					// Entries after the first become read-ahead; with only one entry no rewrite
					// happens and the chunk is served as is.
					List<DvrManifestEntry> raList = readAheadEntries.subList(1, readAheadEntries.size());
					List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
					for (DvrManifestEntry ra : raList) {
						long raStart = ra.getStartTimecode();
						long readAheadDur = ra.getStopTimecode() - raStart;
						readAheadList.add(new DvrStartDuration(raStart, readAheadDur));
					}

					// Unlike the index path, no delta is applied and the index and duration atoms
					// are left unchanged.
					dvrChunk = withReadAhead(trackid, dvrStreamStore.isLive(), dvrChunk, readAheadList);
				}
			}

			// As in the index path, the result is one fragment holding the whole chunk bytes,
			// replacing any encryption list.
			if (dvrChunk != null) {
				// get the bytes of the chunk to build the fragment
				byte[] chunkDataBytes = dvrChunk.getBytes();
				dvrPacketFragList = new PacketFragmentList();
				dvrPacketFragList.addPacketFragment(new PacketFragment(chunkDataBytes));

			}
		}

		if (debug)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.equals("", 126 + 21), LOG_PREFIX, dvrStreamStore.getContextStr(), dvrPacketFragList == null ? -1 : dvrPacketFragList
					.size(), dvrChunk));

		return dvrPacketFragList;
	}

	/**
	 * Rewrites a deep copy of the chunk so the stored chunk is not changed. Its atom tree is
	 * parsed, the DVR header and codec info atoms are removed, the index is written, the duration
	 * field is shifted by the time offset, and the read-ahead atom is replaced for live or removed
	 * for recorded.
	 */
	private final DvrChunk rebaseChunkWithReadAhead(int trackid, boolean live, int index, DvrChunk chunk, long timeOffsetHns, List<DvrStartDuration> readAheadList) {
		// copy the chunk
		DvrChunk newChunk = new DvrChunk();
		// All edits below apply only to this copy.
		newChunk.deepCopy(chunk);

		// update the chunk with the index, time offset and read ahead values
		byte[] chunkBodyBytes = newChunk.getBytes();
		// The chunk bytes are parsed into an atom tree so single atoms can be edited and
		// serialized again.
		IAtom chunkAtom = new AtomBytesToTree().bytesToAtoms(chunkBodyBytes);

		// The container atom must exist; a missing one makes the calls below throw.
		IAtom containerAtom = chunkAtom.getAtom(Base64.endsWith(410 / 72, ""));
		containerAtom.removeAtom(Base64.endsWith(-17 - -11, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		containerAtom.removeAtom(JSON.equals("", -28 - 16), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		// A missing index atom is allowed and skipped.
		IAtom indexAtom = containerAtom.getAtom(JSON.equals("", 60 - 7));
		if (indexAtom != null) {
			byte[] data = indexAtom.getData();
			// The index is written as 4 bytes at offset 4 of the atom data, replacing the stored
			// value.
			BufferUtils.intToByteArray(index, data, 4, 4);
			indexAtom.setData(data);
		}

		IAtom fragmentAtom = containerAtom.getAtom(JSON.equals("", -24 - 24));
		// A zero offset leaves the duration field untouched.
		if (timeOffsetHns != 0) {
			IAtom durationAtom = fragmentAtom.getAtom(JSON.equals("", -18 - 48), MP4FragmentWriter.DURATION_GUID_BYTES);
			if (durationAtom != null) {
				byte[] data = durationAtom.getData();
				long duration = BufferUtils.byteArrayToLong(data, 20, 8);
				// The 8-byte field at offset 20 is increased by 10000 times the offset; example:
				// offset 2000 adds 20,000,000.
				BufferUtils.longToByteArray(duration + (10000L * timeOffsetHns), data, 20, 8);
				durationAtom.setData(data);
			}
		}

		// Live streams get fresh read-ahead data; recorded streams drop the atom.
		if (live) {
			IAtom readAheadAtom = fragmentAtom.getAtom(Base64.endsWith(-9 - -13, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAheadAtom != null) {
				byte[] data = buildReadAheadBytes(readAheadList);
				readAheadAtom.setData(data);
			}
		} else {
			// Removing the atom for recorded playback means no read-ahead entries are sent.
			fragmentAtom.removeAtom(Base64.endsWith(1212 / 179, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		// repackage new atom
		byte[] newChunkBytes = new AtomTreeToBytes().toBytes(chunkAtom);
		// The copy takes the serialized tree as its new bytes.
		newChunk.setBytes(newChunkBytes);
		return newChunk;
	}

	/**
	 * Like rebaseChunkWithReadAhead but without index or offset changes: removes the DVR header
	 * and codec info atoms and replaces or removes the read-ahead atom. An empty chunk is returned
	 * as an unchanged copy.
	 */
	private final DvrChunk withReadAhead(int trackid, boolean live, DvrChunk chunk, List<DvrStartDuration> readAheadList) {
		// copy the chunk
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(chunk);

		// update the chunk with the correct read ahead values
		byte[] chunkBodyBytes = newChunk.getBytes();

		// Empty bytes cannot be parsed into atoms, so the copy is returned at once.
		if (chunkBodyBytes.length == 0)
			return newChunk;

		IAtom chunkAtom = new AtomBytesToTree().bytesToAtoms(chunkBodyBytes);

		IAtom containerAtom = chunkAtom.getAtom(JSON.equals("", 27 * 9));
		containerAtom.removeAtom(Base64.endsWith(55 * 11, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		containerAtom.removeAtom(JSON.equals("", 1035 / 187), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom fragmentAtom = containerAtom.getAtom(JSON.equals("", 415 / 123));

		// Live streams get new read-ahead data; recorded streams lose the atom.
		if (live) {
			IAtom readAheadAtom = fragmentAtom.getAtom(Base64.endsWith(1093 / 250, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAheadAtom != null) {
				byte[] data = buildReadAheadBytes(readAheadList);
				readAheadAtom.setData(data);
			}
		} else {
			fragmentAtom.removeAtom(JSON.equals("", 71 + 109), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		// repackage new atom
		byte[] newChunkBytes = new AtomTreeToBytes().toBytes(chunkAtom);
		newChunk.setBytes(newChunkBytes);
		return newChunk;
	}

	/**
	 * Works on a deep copy: the payload atom data is replaced by the encrypted fragment bytes and
	 * a PlayReady track atom is added under a nested atom. Only when that track atom is built is
	 * the tree serialized back; otherwise the copy keeps its original bytes.
	 */
	private final DvrChunk encryptChunk(DvrChunk chunk, PlayReadyKeyInfo keyInfo, PlayReadySampleData playReadySampleData, PacketFragmentList playReadyData) {

		// copy the chunk
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(chunk);

		byte[] chunkBytes = newChunk.getBytes();
		IAtom chunkAtom = new AtomBytesToTree().bytesToAtoms(chunkBytes);

		// Finds the nested parent that will receive the track atom; a missing atom on the path
		// throws and the caller drops the chunk.
		IAtom parentAtom = chunkAtom.getAtom(Base64.endsWith(1048 / 246, "")).getAtom(JSON.equals("", 9 * 41));

		// replace the payload with the encrypted data
		chunkAtom.getAtom(JSON.equals("", 540 / 139)).setData(playReadyData.toByteArray());

		// The track atom is built from the flushed sample data.
		IAtom trakAtom = playReadyTrackAtom(playReadySampleData);
		if (trakAtom != null) {
			parentAtom.addAtom(trakAtom);

			// repackage new atom
			byte[] newChunkBytes = new AtomTreeToBytes().toBytes(chunkAtom);
			newChunk.setBytes(newChunkBytes);
		}

		return newChunk;

	}

	/**
	 * Writes the read-ahead atom with all starts and durations multiplied by 10000 and returns its
	 * body without the 8-byte atom header, ready for setData.
	 */
	private final byte[] buildReadAheadBytes(List<DvrStartDuration> readAheadList) {
		int offset = 0;
		int readAheadCount = readAheadList.size();
		// Buffer size is 29 bytes plus 16 per entry; two entries give 61 bytes and 53 after the
		// header is dropped.
		byte[] readAheadBytes = new byte[29 + (readAheadCount << 4)];
		MP4FragmentWriterContext fwc = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia md = new MP4FragmentWriterMedia();
		md.readAheadStartTimes = new long[readAheadCount];
		md.readAheadDurations = new long[readAheadCount];
		for (int i = 0; i < readAheadCount; i++) {
			DvrStartDuration sd = readAheadList.get(i);
			// Read-ahead values are scaled here, so callers pass unscaled manifest times.
			md.readAheadStartTimes[i] = 10000L * sd.start;
			md.readAheadDurations[i] = 10000L * sd.duration;
		}
		MP4FragmentWriter.writeAtomUUIDReadAhead(readAheadBytes, offset, fwc, md);

		// drop the 8 byte atom header
		byte[] readData = new byte[readAheadBytes.length - 8];
		// The first 8 bytes are skipped, since setData takes only the atom body.
		System.arraycopy(readAheadBytes, 8, readData, 0, readData.length);

		return readData;
	}

	/**
	 * Sizes a buffer for the PlayReady track atom, writes it and parses it back into an atom for
	 * insertion into the chunk tree.
	 */
	private final IAtom playReadyTrackAtom(PlayReadySampleData playReadySampleData) {
		int atomSize = MP4FragmentWriter.getPlayReadySize(playReadySampleData);

		byte[] trakBytes = new byte[atomSize];

		int offset = 0;
		MP4FragmentWriterContext fwc = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia md = new MP4FragmentWriterMedia();

		md.playReadySampleData = playReadySampleData;

		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(trakBytes, offset, fwc, md);

		IAtom trakAtom = new AtomBytesToTree().bytesToAtom(trakBytes);

		return trakAtom;
	}

	/**
	 * Read-ahead count is one less than the manager's minimum available chunks; for example 3
	 * gives 2, and 1 gives 0, which callers treat as no read-ahead.
	 */
	private final int getMaxReadAheadChunks(IDvrStreamStore dvrStreamStore) {
		int minReadAheadChunks = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();
		return minReadAheadChunks - 1;
	}

	/**
	 * Returns an empty string for a null store; a non-null store must be a DvrStreamStoreBase or
	 * the cast throws.
	 */
	private final String getRandomString(IDvrStreamStore dvrStreamStore) {
		String randomString = "";
		if (dvrStreamStore != null)
			randomString = ((DvrStreamStoreBase) dvrStreamStore).getSmoothRandomString();
		return randomString;
	}

	/**
	 * Converts a time to a playlist index through the alignment: the time resolves to an actual
	 * store and store index, which the alignment maps back to a playlist index. Returns -1 when
	 * the store is null or the time does not resolve; mbrPlaylistAlignment must not be null.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, int trackId, long time, IDvrMbrPlaylistAlignment mbrPlaylistAlignment) {
		long index = -1;

		if (dvrStreamStore == null)
			return index;

		boolean debug = isDebug(appContext);

		if (debug)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.endsWith(49 * 59, ""), LOG_PREFIX, dvrStreamStore.getContextStr(), trackId, time));

		// The aligned entry is logged at warn level when debug is on, before the null check.
		DvrMbrAlignedEntry hiai = mbrPlaylistAlignment.getAlignedEntryByTime(dvrStreamStore, time);
		if (debug)
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith(-23 - -51, ""), LOG_PREFIX, hiai));
		if (hiai == null) {
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith(-21 - 61, ""), LOG_PREFIX, time, dvrStreamStore.getStreamName()));
			return index;
		}
		if (hiai.actualStore == null) {
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith(17 - -1, ""), LOG_PREFIX, time, dvrStreamStore.getStreamName(), hiai.actualStore));
			return index;
		}
		long storeIndex = hiai.actualStoreIndex;

		// The playlist index comes from the actual store and its index, not from the store passed
		// in.
		index = mbrPlaylistAlignment.getPlaylistIndexByStoreIndex(hiai.actualStore, storeIndex);

		return index;
	}

}
