/*
 * Serves as the shared base for DVR player adapters. It reads debug switches from the streamer
 * context and the application's DVR properties, picks which versioned stream store to serve, and
 * clamps start and end times to the store's storage window. It also checks whether a playlist is
 * ready, fetches manifest entries for a request, estimates bitrate, and builds requests through a
 * configurable delegate. Its central job turns manifest entries into shifted entries: without an
 * alignment the entries pass straight through a time-window filter. With an alignment, the store's
 * aligner items supply per-item offsets for start times and playlist indices, and can pull entries
 * from alternate stores.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Declared abstract, so it is only ever used through a subclass; most helpers are protected or
 * static so subclasses and other code can reuse them.
 */
public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{

	/**
	 * Class handed to the logger factory by every static logging helper, so all messages share one
	 * logger.
	 */
	private static final Class<DvrPlayerAdapterBase> logClass = DvrPlayerAdapterBase.class;

	/**
	 * Prefix argument passed into the formatted warning when a loaded store has no stream manager.
	 */
	private static final Object logTag = Base64.endsWith(63 - 54, "");

	/**
	 * Fallback values for the four debug checks below, used when no context is given or no
	 * property overrides them.
	 */
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	protected boolean debugOnEmptyDvrShifted = false;
	protected boolean debugDvrDetailsOnRecordDNE = false;

	/**
	 * Checks both the streamer context properties and the application's DVR properties to determine if the player adapter is in debug mode.
	 */
	protected boolean isDebug(IHTTPStreamerApplicationContext httpAppContext) {
		// Starts from the field default; each property lookup passes the current value as its
		// fallback, so an application DVR property beats a streamer context property, which beats
		// the field.
		boolean traceEnabled = debug;

		if (httpAppContext != null) {
			WMSProperties httpContextCOnfig = httpAppContext.getProperties();

			// The property key comes from a shared string helper; the same layering repeats in the
			// other three debug checks.
			traceEnabled = httpContextCOnfig.getPropertyBoolean(JSON.equals("", 121 - 50), traceEnabled);

			WMSProperties appCOnfig = httpAppContext.getAppInstance().getDvrProperties();
			traceEnabled = appCOnfig.getPropertyBoolean(Base64.endsWith(51 * 47, ""), traceEnabled);
		}

		return traceEnabled;
	}

	/**
	 * Check to see if MBR Shift process is in debug mode or not
	 */

	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext httpAppContext) {
		// Same layering as isDebug, but seeded from debugDvrShifted; a null context returns the
		// field unchanged.
		boolean debugMode = debugDvrShifted;

		if (httpAppContext != null) {

			// streamer context properties
			WMSProperties httpContextProps = httpAppContext.getProperties();
			debugMode = httpContextProps.getPropertyBoolean(JSON.equals("", 16 + 35), debugMode);

			// application DVR properties
			WMSProperties appProps = httpAppContext.getAppInstance().getDvrProperties();
			debugMode = appProps.getPropertyBoolean(JSON.equals("", 42 - 59), debugMode);
		}

		return debugMode;
	}

	/**
	 * Check to see we should print debug information if our shifted list resulted in no dvr entries.
	 */

	protected boolean isMbrDebugOnEmptyShiftedEntries(IHTTPStreamerApplicationContext httpAppContext) {
		// Seeded from debugOnEmptyDvrShifted and overridden in the same order: context first, then
		// application DVR properties.
		boolean debugMode = debugOnEmptyDvrShifted;

		if (httpAppContext != null) {

			// streamer context properties
			WMSProperties httpContextProps = httpAppContext.getProperties();
			debugMode = httpContextProps.getPropertyBoolean(Base64.endsWith(11 * 37, ""), debugMode);

			// application DVR properties
			WMSProperties appProps = httpAppContext.getAppInstance().getDvrProperties();
			debugMode = appProps.getPropertyBoolean(JSON.equals("", -62 - -43), debugMode);
		}

		return debugMode;
	}

	/**
	 * Check to see if we should print additional detailed information if data is missing for a record during correlation on shift.
	 */

	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext httpAppContext) {
		// Seeded from debugDvrDetailsOnRecordDNE; when enabled, the shift code dumps aligner items
		// and store ranges after an alternate entry's lookup comes back empty.
		boolean debugMode = debugDvrDetailsOnRecordDNE;

		if (httpAppContext != null) {

			// streamer context properties
			WMSProperties httpContextProps = httpAppContext.getProperties();
			debugMode = httpContextProps.getPropertyBoolean(Base64.endsWith(-6 - 49, ""), debugMode);

			// application DVR properties
			WMSProperties appProps = httpAppContext.getAppInstance().getDvrProperties();
			debugMode = appProps.getPropertyBoolean(Base64.endsWith(110 - 72, ""), debugMode);
		}

		return debugMode;
	}

	/**
	 * Determine the stream name to use: the requested versioned store if it exists,
	 * else the default streaming store, else the highest versioned store.
	 */

	public String determineStreamVersion(IDvrStreamManager sm, String versionedStreamId)
	{
		// Stays null when the manager is null or none of the three lookups finds a store.
		String streamVer = null;
		IDvrStreamStore streamFile = null;
		if (sm != null) {

			// get primary stream if available
			int primaryVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamId);
			// The store is looked up by the full id only when a version number can be parsed from
			// it; otherwise the code falls straight to the default store.
			if (primaryVersion > -1) {
				streamFile = sm.getStreamStore(versionedStreamId);
			}
			if (streamFile == null) {
				streamFile = sm.getDefaultStreamingStore();
			}
			if (streamFile == null) {
				streamFile = sm.getHighestVersionedStore();
			}
			if (streamFile != null) {
				streamVer = streamFile.getStreamName();
			}
		}

		return streamVer;
	}

	protected long determineDvrStartTime(long playlistStart, IDvrStreamStore dvrStore)
	{

		// A missing store leaves the requested start untouched.
		if (dvrStore == null) {
			return playlistStart;
		}


		// 9: video, 8: audio
		int type = 9;
		// Video (9) is the default; audio (8) is used only when the store has audio and no video,
		// so a store with neither still uses 9.
		if (!dvrStore.hasVideo() && dvrStore.hasAudio()) {
			type = 8;
		}

		// Delegates to the typed overload, which also applies the storage-window clamp.
		return determineDvrStartTime(type, playlistStart, dvrStore);
	}

	protected long determineDvrEndTime(long playlistEnd, IDvrStreamStore dvrStore)
	{

		if (dvrStore == null) {
			return playlistEnd;
		}

		// 9: video, 8: audio
		int type = 9;
		if (!dvrStore.hasVideo() && dvrStore.hasAudio()) {
			type = 8;
		}

		// The end is only snapped to the nearest start time of the chosen type; unlike the start,
		// it is not clamped to the storage window.
		return dvrStore.getClosestStartTime(type, playlistEnd);
	}



	protected long determineDvrStartTime(int type, long playlistStart, IDvrStreamStore dvrStore)
	{

		// Starts from the requested time and moves forward only when that time is older than the
		// retained window.
		long startTime = playlistStart;

		if (dvrStore == null) {
			return playlistStart;
		}

		// if undefined. ignore this.
		int storageSeconds = dvrStore.getDvrStorageWindowSeconds();
		// A zero or negative window means storage is unbounded, so no clamp is applied.
		if (storageSeconds > 0) {
			long storeTime = dvrStore.getPurgeController().getCurrentTime();

			// The 1000L literal makes the multiplication long; for example, a current time of
			// 100000 ms and a 60-second window give a storeTime of 40000.
			storeTime -= (storageSeconds * 1000L);
			// A window longer than the elapsed time would go negative, so it is floored at 0.
			if (storeTime < 0) {
				storeTime = 0;
			}

			// Continuing the example, a playlistStart of 10000 is below 40000, so the start moves
			// up to 40000 before it is snapped.
			if (playlistStart < storeTime) {
				startTime = storeTime;
			}
		}

		// find our first start time
		startTime = dvrStore.getClosestStartTime(type, startTime);

		return startTime;
	}

	public boolean isPlaylistReady(IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest)
	{

		// An unloaded store is treated as not ready, not as an error.
		if (dvrStore == null || !dvrStore.isLoaded()) {
			return false;
		}

		// check for manager
		IDvrStreamManager dvrManager = dvrStore.getDvrManager();
		if (dvrManager == null) {
			// Logged as a warning because the store is loaded yet has no manager; the request is
			// simply reported as not ready.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", 61 * 31), logTag, dvrStore));
			return false;
		}

		IDvrManifest manifest = dvrStore.getManifest();
		if (manifest == null) {
			return false;
		}

		// A null request is replaced by a default one, so the readiness check still runs against
		// default times.
		if (playlistRequest == null) {
			playlistRequest = new DvrPlaylistRequest();
		}
		// Request times are mapped into the manifest's DVR time scale, because the entry counts
		// below work in that scale.
		DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);

		// ensure we have a valid playlist obj
		if (convertedPlaylistRequest == null) {
			convertedPlaylistRequest = new DvrPlaylistRequest();;
		}

		long playlistStart = convertedPlaylistRequest.getPlaylistStart();
		long playlistEnd = convertedPlaylistRequest.getPlaylistEnd();
		// Here audio is the default and video wins whenever it is present, so a store with neither
		// counts audio entries, unlike determineDvrStartTime.
		int type = 8;

		if (dvrStore.hasVideo()) {
			type = 9;
		}

		// if live
		int entryCount = 0;
		// The live flag is read from the original request, while the start and end times come from
		// the converted request.
		if (playlistRequest.isLiveRequest()) {
			entryCount = manifest.getNumberLiveEntries(type, playlistStart);
		} else {
			entryCount = manifest.getNumberRecordedEntries(type, playlistStart, playlistEnd);
		}

		// Ready means at least one entry of the chosen type falls in the requested range.
		return (entryCount > 0);
	}


	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStoreArr, DvrPlaylistRequest playlistRequest)
	{

		// A null or empty list is never ready.
		if (CollectionUtils.isEmpty(dvrStoreArr)) {
			return false;
		}

		// Every store must be ready; the first store that is not ends the loop with false.
		for (IDvrStreamStore dvrStore : dvrStoreArr) {

			// check if the stream is loaded.
			if (!isPlaylistReady(dvrStore, playlistRequest)) {
				return false;
			}
		}
		return true;
	}

	protected long calculateDuration(List<DvrMbrShiftedEntry> shiftedEntries)
	{

		long duration = 0L;
		// A null list gives 0 rather than throwing.
		if (shiftedEntries == null) {
			return 0;
		}

		int num = shiftedEntries.size();
		// Fewer than two entries gives 0, even when a single entry has its own length; for entries
		// spanning 1000–3000 and 3000–5000 the duration is 5000 − 1000 = 4000.
		if (num > 1) {
			DvrMbrShiftedEntry firstPacket = shiftedEntries.get(0);
			DvrMbrShiftedEntry lastPacket = shiftedEntries.get(num - 1);
			duration = (lastPacket.stop - firstPacket.start);
		}

		return duration;
	}

	/**
	 * 
	 * Calculate bitrate over a trailing set amount of media. The number of entries checked is limited to 5.
	 * If 5 are not available then the average is taken over the amount of entries avaialble.
	 * 
	 */
	public int calcBitrate(IDvrStreamStore dvrStreamStore, int type, long packetTime) {

		// Reads at most 5 recorded entries of the given type at or around packetTime, then
		// averages them; the store and its manifest must be non-null.
		List<DvrManifestEntry> entries = dvrStreamStore.getManifest().getRecordedEntriesWithLimit(type, packetTime, 5);

		return calcBitrate(entries);
	}

	public int calcBitrate(List<DvrManifestEntry> entries) {
		int bitRate = 0;

		// A null or empty list, or one with no chunk entries, gives a bitrate of 0.
		if (entries != null && !entries.isEmpty()) {

			long durationTotal = 0;
			long sizeTotal = 0;
			for (DvrManifestEntry entry : entries) {

				// Only chunk entries carry an artifact size, so any other entry type adds neither
				// size nor duration.
				if (entry instanceof DvrManifestChunkEntry) {
					DvrManifestChunkEntry chunk = (DvrManifestChunkEntry) entry;
					sizeTotal += chunk.getDvrArtifact().size;
					durationTotal += chunk.getDuration(); // milliseconds
				}
			}

			// duration expected to be in milliseconds. Need to convert to seconds.
			if (durationTotal > 0) {
				// Bytes are turned into bits (×8) and milliseconds into seconds (×1000); for
				// example, 500000 bytes over 4000 ms gives 500000·8·1000/4000 = 1000000 bits per
				// second.
				bitRate = (int) ((sizeTotal * 8L * 1000L) / durationTotal);
			}
		}

		return bitRate;

	}

	protected List<DvrManifestEntry> getEntries(IDvrStreamStore store, DvrPlaylistRequest playlistRequest, boolean isUtc)
	{

		if (store == null) {
			return null;
		}

		/*
		 * determine our appropriate playlist entry type. If we have video in playlist, use video, else use audio.
		 */
		List<DvrManifestEntry> entries = null;

		// Video is preferred over audio; a store with neither yields null rather than an empty
		// list.
		if (store.hasVideo()) {
			entries = getEntries(9, store, playlistRequest, isUtc);
		} else if (store.hasAudio()) {
			entries = getEntries(8, store, playlistRequest, isUtc);
		} else {
			return null;
		}

		return entries;
	}

	protected List<DvrManifestEntry> getEntries(int type, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest, boolean isUtc)
	{

		List<DvrManifestEntry> recordedArr = null;

		if (dvrStore == null) {
			return null;
		}

		IDvrManifest manifest = dvrStore.getManifest();

		// if we have no request
		if (playlistRequest == null) {
			// With no request, every live entry from time 0 is returned.
			return manifest.getLiveEntries(type, 0);
		}

		boolean isLiveReq = false;
		// A live request against a store that is no longer live is served as recorded entries
		// instead.
		if (playlistRequest.isLiveRequest() && dvrStore.isLive()) {
			isLiveReq = true;
		}

		// convert all times into dvr times.
		DvrPlaylistRequest dvrTimescaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore.getManifest().getTimeMap(), playlistRequest);

		IDvrManifest dvrManifest = manifest;

		// convert our start time to the expand start time version
		long playlistStart = dvrTimescaleRequest.getPlaylistStart();

		// In UTC mode, the manifest widens the start and end times through its expand methods
		// before the entries are fetched.
		if (isUtc) {
			playlistStart = dvrManifest.expandStartTime(type, playlistStart);
		}

		if (isLiveReq) {

			recordedArr = dvrManifest.getLiveEntries(type, playlistStart);

		} else {
			// Without an explicit end, recorded entries are fetched from the start onward, with no
			// upper bound.
			if (dvrTimescaleRequest.hasSpecifiedEnd()) {
				long playlistEnd = dvrTimescaleRequest.getPlaylistEnd();

				// convert our playlistEnd if we're in UTC mode
				if (isUtc) {
					playlistEnd = dvrManifest.expandEndTime(type, playlistEnd);
				}

				recordedArr = dvrManifest.getRecordedEntries(type, playlistStart, playlistEnd);
			} else {
				recordedArr = dvrManifest.getRecordedEntries(type, playlistStart);
			}

		}

		return recordedArr;
	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpContext)
	{

		// Never returns null: a missing context, application or DVR property set yields a fresh
		// empty property set, so callers can read properties without checking.
		WMSProperties props = new WMSProperties();
		if (httpContext == null) {
			return props;
		}

		IApplicationInstance appInstance = httpContext.getAppInstance();
		if (appInstance == null) {
			return props;
		}

		WMSProperties dvrProps = appInstance.getDvrProperties();
		if (dvrProps == null) {
			return props;
		}

		return dvrProps;
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrMediaSet, Map<String, String> queryStringParamMap)
	{

		// default delegate, replaced when a delegate class is configured
		DvrBasePlaylistRequestDelegate reqDelegate = new DvrBasePlaylistRequestDelegate();

		// Returned unchanged if the factory yields no delegate for the configured class.
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();

		// check for the appropriate delegate class
		String delegateClass = getDvrProperties(appContext).getPropertyStr(JSON.equals("", 107 + 19), "");
		if (!StringUtils.isEmpty(delegateClass)) {
			// A null result from the factory skips the delegate call, so the empty default request
			// is returned.
			reqDelegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateClass);
		}

		if (reqDelegate != null) {
			playlistRequest = reqDelegate.getDvrPlaylistRequest(appContext, dvrMediaSet, queryStringParamMap);
		}

		return playlistRequest;
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> dvrMediaSetArr, Map<String, String> queryStringParamMap)
	{

		// default delegate, replaced when a delegate class is configured
		DvrBasePlaylistRequestDelegate reqDelegate = new DvrBasePlaylistRequestDelegate();

		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();

		// check for the appropriate delegate class
		String delegateClass = getDvrProperties(appContext).getPropertyStr(Base64.endsWith(63 * 37, ""), "");
		if (!StringUtils.isEmpty(delegateClass)) {
			reqDelegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateClass);
		}

		if (reqDelegate != null) {
			playlistRequest = reqDelegate.getDvrPlaylistRequest(appContext, dvrMediaSetArr, queryStringParamMap);
		}

		return playlistRequest;
	}


	/**
	 * Returns the encryption delegate of the store's stream manager, or null if there is none.
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore dvrMediaSet)
	{

		// check for manager
		IDvrStreamManager dvrManager = null;

		DvrBaseEncryptionInfoDelegate encParamCreator = null;

		// Null at every step, whether the store, its manager or the manager's delegate is missing.
		if (dvrMediaSet != null) {

			dvrManager = dvrMediaSet.getDvrManager();

			// check for the appropriate delegate class
			if (dvrManager != null) {
				encParamCreator = dvrManager.getEncryptionDelegate();
			}
		}

		return encParamCreator;

	}

	/*
	 * converts our dvr properties into shifted entries
	 */

	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext context, IDvrStreamStore dvrStore, List<DvrManifestEntry> dvrEntries, DvrPlaylistRequest dvrPlaylistRequest,
			IDvrMbrPlaylistAlignment dvrPlaylistAlignment) {

		// Both debug switches are resolved from the context here, so the static overload can also
		// be called without one.
		boolean dvrDebugIsEnabled = isMbrShiftDebug(context);

		boolean dvrDebugDetailsOnRecordDNE = isDebugDetailsOnRecordDNE(context);

		return dvrEntriesToShiftedEntries(dvrDebugIsEnabled, dvrDebugDetailsOnRecordDNE, false, // never log to console here
				dvrStore, dvrEntries, dvrPlaylistRequest, dvrPlaylistAlignment);

	}

	/*
	 * conversion from DvrEntries to ShiftedEntries
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(
			final boolean dvrDebugIsEnabled, 
			final boolean dvrDebugDetailsOnRecordDNE, 
			final boolean dvrDebugLogToConsole,
			final IDvrStreamStore dvrStore, 
			final List<DvrManifestEntry> dvrEntries, 
			final DvrPlaylistRequest dvrPlaylistRequest,
			final IDvrMbrPlaylistAlignment dvrPlaylistAlignment) {

		// Always a non-null list; it stays empty when there are no entries or the store has no
		// alignment entry.
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();

		// Used only to label log messages; a null store gets a fixed label.
		String streamName = (dvrStore == null) ? Base64.endsWith(-23 - -61, "") : dvrStore.getContextStr();

		// dvrEntries must be non-null, because size() is called on it directly.
		int totalEntries = dvrEntries.size();

		// need at least 1 entry to get required data
		if (totalEntries > 0) {
			// The first entry's media type is used for every index lookup, and the first and last
			// entries' indices bound the range the aligner may fill.
			DvrManifestEntry firstEntryFrmStream = dvrEntries.get(0);
			int mediaType = firstEntryFrmStream.type;

			int firstStreamIndex = firstEntryFrmStream.getIndex();
			int lastStreamIndex = dvrEntries.get(totalEntries - 1).getIndex();

			/*
			 * collect time-range details for our dvr request
			 */
			IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME; // default to packet time
			// Without a request, the packet time scale and a start of 0 are used, so the window
			// checks pass almost every entry.
			long playlistStart = 0;
			if (dvrPlaylistRequest != null) {
				timeScale = dvrPlaylistRequest.getTimeScale();
				playlistStart = dvrPlaylistRequest.getPlaylistStart();
			}

			if (dvrPlaylistAlignment != null) {
				// The highwater is recalculated before the store's alignment entry is read, so the
				// items read below are up to date.
				dvrPlaylistAlignment.recalculateHighwater();

				// gain aligner for this store
				DvrPlaylistAlignmentEntry entry = dvrPlaylistAlignment.get(dvrStore.getStreamName());
				if (entry == null) {
					// A store that the alignment does not know produces no shifted entries at all.
					return shiftedEntries;
				}

				// extract aligner items
				List<DvrPlaylistAlignmentEntry.AlignerItem> itemArr = entry.getStoreItems();

				// The aligner items drive the result from here; the entries list supplies only the
				// media type and the index bounds.
				return dvrEntriesToShiftedEntries(dvrDebugIsEnabled, dvrDebugDetailsOnRecordDNE, dvrDebugLogToConsole, dvrStore, dvrPlaylistRequest, streamName, mediaType, firstStreamIndex, lastStreamIndex, timeScale,
						playlistStart, itemArr);
			} else {

				// Without an alignment, each non-null entry that passes both window checks keeps
				// its own index, start and stop times.
				for (int i = 0; i < totalEntries; i++) {
					DvrManifestEntry entryFrmStream = dvrEntries.get(i);

					if (entryFrmStream != null) {

						long entryStart = entryFrmStream.getStartTimecode();

						// ensure within range of dvr catalog request
						if (isEntryWithinTimeWindow(timeScale, playlistStart, entryFrmStream) && isWithinTimeWindow(timeScale, playlistStart, entryStart)) {

							long entryStop = entryFrmStream.getStopTimecode();

							long entryIdx = entryFrmStream.getIndex();

							// if we do not have a dvr playlist alignment, just create the entries in-order by index and matching timecodes
							shiftedEntries.add(new DvrMbrShiftedEntry(dvrStore, entryFrmStream, entryIdx, entryStart, entryStop));
						}
					}
				}
			}
		}

		return shiftedEntries;
	}

	/*
	 * conversion from DvrEntries to ShiftedEntries
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(
			final boolean dvrDebugIsEnabled, 
			final boolean dvrDebugDetailsOnRecordDNE, 
			final boolean dvrDebugLogToConsole,
			final IDvrStreamStore dvrStore, 
			final DvrPlaylistRequest dvrPlaylistRequest, 
			final String streamName, 
			final int mediaType, 
			final int firstStreamIndex, 
			final int lastStreamIndex,
			final IDvrConstants.DvrTimeScale timeScale, 
			final long playlistStart, 
			final List<DvrPlaylistAlignmentEntry.AlignerItem> storeItems) {



		// Filled in the order the aligner items are walked, beginning at the highwater item.
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<>();

		// When debug is on, the request parameters, the index bounds and every aligner item are
		// logged before any work starts.
		if (dvrDebugIsEnabled) {

			String logPrefix = Base64.endsWith(60 - 55, "") + streamName + "";
			String wtf = String.format(Base64.endsWith(41 - 23, ""), logPrefix, playlistStart, timeScale, dvrPlaylistRequest);
			logMessage(dvrDebugLogToConsole, wtf);


			wtf = String.format(JSON.equals("", 33 - 28), logPrefix, firstStreamIndex, lastStreamIndex);
			logMessage(dvrDebugLogToConsole, wtf);

			logAlignerItems(dvrDebugLogToConsole, logPrefix, storeItems);
		}

		// An empty item list yields an empty result, which is still logged when debug is on.
		int totalStoreItems = storeItems.size();
		if (totalStoreItems > 0) {

			// Index of the aligner item where processing begins; it stays 0 when the first item
			// already covers firstStreamIndex.
			int highwaterIndex = 0;
			/*
			 * If this request starts past the first aligner item, start from the last item
			 * whose store index is below the first stream index.
			 */
			if (firstStreamIndex > storeItems.get(0).storeIndex) {

				// Scans backwards and stops before item 0; for example, store indices [0, 100,
				// 200] with firstStreamIndex 150 reject item 2 (200) and pick item 1 (100).
				// Negative store indices are never chosen.
				for (int itemIdx = totalStoreItems - 1; itemIdx > 0; --itemIdx) {
					long storeIndex = storeItems.get(itemIdx).storeIndex;

					if (storeIndex >= 0 && storeIndex < firstStreamIndex) {
						highwaterIndex = itemIdx;
						break;
					}
				}
			}

			if (dvrDebugIsEnabled) {
				String wtf = String.format(JSON.equals("", 69 + 26), streamName, highwaterIndex, totalStoreItems);
				logMessage(dvrDebugLogToConsole, wtf);
			}

			/*
			 *for each item in the catalog:
			 */
			boolean foundComplete = false;

			// foundComplete lets the inner block loop end this outer loop too, once an index
			// passes lastStreamIndex.
			for (int itemIdx = highwaterIndex; itemIdx < totalStoreItems && !foundComplete; ++itemIdx) {

				DvrPlaylistAlignmentEntry.AlignerItem alignerItem = storeItems.get(itemIdx);

				/** 
				 * if the item is alternate-defined, get the appropriate entry from the appropriate store 
				 */

				DvrMbrAlternateEntry altEntry = alignerItem.altEntry;

				// An alternate item takes its entry from another store. Its start time is the
				// item's dvrStart, its stop is that start plus the entry's duration, and its
				// playlist index is the item's own.
				if (altEntry != null) {

					long altStartDvr = alignerItem.dvrStart;

					// ensure everything is within our requested time-window.
					if (isEntryWithinTimeWindow(timeScale, playlistStart, altEntry.entry) && isWithinTimeWindow(timeScale, playlistStart, altStartDvr)) {

						// The entry is looked up again by index in the alternate store, so a
						// missing record shows up here as null.
						DvrManifestEntry storeEntry = altEntry.store.getRecordedEntryByIndex(mediaType, altEntry.entry.getIndex());
						if (storeEntry != null) {

							long altStopTime = (altStartDvr + storeEntry.getDuration());
							DvrMbrShiftedEntry sEntry = new DvrMbrShiftedEntry(altEntry.store, storeEntry, alignerItem.playlistIndex, altStartDvr, altStopTime);

							if (dvrDebugIsEnabled) {
								logShiftedEntry(dvrDebugLogToConsole, streamName + JSON.equals("", 1532 / 254), sEntry);
							}

							shiftedEntries.add(sEntry);
						} else {
							// The missing-record message is logged even when debug is off; only
							// the extra detail dump below depends on its own flag.
							String wtf = String.format(JSON.equals("", 90 - 29), streamName, mediaType, altEntry);
							logMessage(dvrDebugLogToConsole, wtf);

							if (dvrDebugDetailsOnRecordDNE) {
								wtf = String.format(JSON.equals("", 682 / 158), streamName, dvrPlaylistRequest);
								logMessage(dvrDebugLogToConsole, wtf);

								// dump the aligner items and store data
								logAlignmentDetails(dvrDebugLogToConsole, storeItems, altEntry.store, altEntry.entry.getIndex());
							}
						}
					}
				} else if (itemIdx == totalStoreItems - 1) {

					// handle as the last aligner item for this stream
					long deltaDvrTicks = alignerItem.delta;
					// Offset from store index to playlist index; adding it to each entry's index
					// gives that entry's playlist position.
					long playlistToStoreDelta = (alignerItem.playlistIndex - alignerItem.storeIndex);

					// handle up to lastStreamIndex
					int startIndex = (int) Math.max(alignerItem.storeIndex, firstStreamIndex);

					// Runs through lastStreamIndex inclusive; indices whose lookup comes back null
					// are skipped.
					for (int streamIdx = startIndex; streamIdx <= lastStreamIndex; ++streamIdx) {

						DvrManifestEntry streamEntry = dvrStore.getRecordedEntryByIndex(mediaType, streamIdx);
						if (streamEntry != null) {
							long entryStartDvr = (streamEntry.dvrStart + deltaDvrTicks);

							// ensure everything is within our requested time-window.
							if (isEntryWithinTimeWindow(timeScale, playlistStart, streamEntry) && isWithinTimeWindow(timeScale, playlistStart, entryStartDvr)) {

								long entryStopDvr = (entryStartDvr + streamEntry.getDuration());

								long playlistIndex = streamEntry.getIndex() + playlistToStoreDelta;
								DvrMbrShiftedEntry sEntry = new DvrMbrShiftedEntry(dvrStore,
										streamEntry, playlistIndex, entryStartDvr, entryStopDvr);

								if (dvrDebugIsEnabled) {
									logShiftedEntry(dvrDebugLogToConsole, streamName + JSON.equals("", 642 / 93), sEntry);
								}

								shiftedEntries.add(sEntry);
							}
						}
					}

				} else {

					/** 
					 * for blocks/ojects with a total of N dvr entries, insert multiple shifted entries
					 */
					long playlistStop = storeItems.get(itemIdx + 1).playlistIndex;

					// A middle item covers the entries up to the next item's playlist index; for
					// example, playlistIndex 10 followed by 16 covers 6 store indices, from
					// storeIndex to storeIndex+5.
					long nStartDvrEntries = (playlistStop - alignerItem.playlistIndex);
					long deltaDvrTicks = alignerItem.delta;
					long playlistToStoreDelta = (alignerItem.playlistIndex - alignerItem.storeIndex);

					for (int j = 0; j < nStartDvrEntries; j++) {

						try {
							long index = alignerItem.storeIndex + j;
							// Indices below firstStreamIndex are skipped without stopping the
							// loop, because later indices may still fall in range.
							if (index >= firstStreamIndex) {
								if (index <= lastStreamIndex) {
									DvrManifestEntry streamEntry = dvrStore.getRecordedEntryByIndex(mediaType, (int) index);

									// we need to do a lookup for the specified index entry-- the store with stop times could be the wrong store, and have a null entry.
									if (streamEntry != null) {
										long entryStartDvr = (streamEntry.dvrStart + deltaDvrTicks);

										// ensure everything is within our requested time-window.
										if (isEntryWithinTimeWindow(timeScale, playlistStart, streamEntry) && isWithinTimeWindow(timeScale, playlistStart, entryStartDvr)) {

											long entryStopDvr = (entryStartDvr + streamEntry.getDuration());

											long playlistIndex = streamEntry.getIndex() + playlistToStoreDelta;
											DvrMbrShiftedEntry sEntry = new DvrMbrShiftedEntry(dvrStore,
													streamEntry, playlistIndex, entryStartDvr, entryStopDvr);

											if (dvrDebugIsEnabled) {
												logShiftedEntry(dvrDebugLogToConsole, streamName + Base64.endsWith(54 - 30, ""),  sEntry);
											}
											shiftedEntries.add(sEntry);
										}
									}
								} else {
									// if requested index is greater than our last streamIndex,
									// stop, since we don't need to process anymore.
									foundComplete = true;
									break;
								}
							}
						}catch(Exception ex) {
							// A failure on one index is logged only in debug mode, and the loop
							// goes on to the next index.
							if (dvrDebugIsEnabled) {
								String wtf = String.format(JSON.equals("", 66 - 28), streamName, ex.toString(), DebugUtils.stackTraceToString(ex));
								logMessage(dvrDebugLogToConsole, wtf);
							}
						}
					}
				}
			}
		}

		if (dvrDebugIsEnabled) {
			// The final result is logged as a whole, and an empty result gets a single marker
			// line.
			logShiftedEntries(dvrDebugLogToConsole, streamName, shiftedEntries);
		}

		return shiftedEntries;
	}

	private static void logMessage(boolean dvrDebugLoggToConsole, String msg) {
		// Null or empty messages are dropped before any output.
		if (StringUtils.isEmpty(msg)) {
			return;
		}

		if (dvrDebugLoggToConsole) {
			// Console output is used only when a caller asks for it; the adapter path always
			// passes false, so messages go to the logger at info level.
			System.out.println(msg);
		} else {
			WMSLoggerFactory.getLogger(logClass).info(msg);
		}
	}

	protected void logDetailsWhenShiftingFails(IDvrStreamStore dvrStore, List<DvrManifestEntry> dvrEntries, DvrPlaylistRequest dvrPlaylistRequest,
			IDvrMbrPlaylistAlignment dvrPlaylistAlignment) {

		// Everything here goes to the logger, never to the console.
		logStoreDetails(false, dvrStore);

		logStoreRecords(false, dvrEntries);

		// The conversion is run again with both debug flags forced on, only to produce its log
		// output; the returned list is discarded.
		dvrEntriesToShiftedEntries(true,true,false, dvrStore, dvrEntries, dvrPlaylistRequest, dvrPlaylistAlignment);
	}

	private static void logAlignmentDetails(boolean dvrDebugLoggToConsole, List<DvrPlaylistAlignmentEntry.AlignerItem> storeItems, IDvrStreamStore store, int streamIdx) {
		try {
			WMSLoggerFactory.getLogger(logClass);

			// Both the audio (8) and the video (9) entry at the failing index are fetched, so
			// either can be compared with the alternate entry that was expected.
			DvrManifestEntry streamEntry1 = store.getRecordedEntryByIndex(8, streamIdx);
			DvrManifestEntry streamEntry2 = store.getRecordedEntryByIndex(9, streamIdx);

			logMessage(dvrDebugLoggToConsole, JSON.equals("", 714 / 124));

			// entry which triggered the datapoint request
			logMessage(dvrDebugLoggToConsole, String.format(Base64.endsWith(47 * 53, ""), streamIdx, streamEntry1));
			logMessage(dvrDebugLoggToConsole, String.format(JSON.equals("", 11 * 41), streamIdx, streamEntry2));

			// record the surrounding values as well
			logStoreDetails(dvrDebugLoggToConsole, store);

			// record the surrounding values as well
			logAlignerItems(dvrDebugLoggToConsole, "", storeItems);
		} catch (Exception ex) {
			// Any failure while dumping is printed to standard error, so a logging problem never
			// breaks the caller.
			ex.printStackTrace();
		}

	}

	public static void logStoreDetails(boolean dvrDebugLoggToConsole, IDvrStreamStore dvrStore) {
		// Audio ranges are logged before video ranges; a store must be non-null here, because no
		// check is made.
		if (dvrStore.hasAudio()) {
			logStoreManifestRange(dvrDebugLoggToConsole, dvrStore, 8);
		}

		if (dvrStore.hasVideo()) {
			logStoreManifestRange(dvrDebugLoggToConsole, dvrStore, 9);
		}
	}


	/**
	 * Debug method that logs the manifest representation of each given entry.
	 * @param dvrDebugLoggToConsole  
	 * @param entryList
	 */

	public static void logStoreRecords(boolean dvrDebugLoggToConsole,  List<DvrManifestEntry> entryList) {
		try {
			// Each entry is logged in its manifest form; a failure, including one from a null
			// list, is printed to standard error and ends the dump.
			for (DvrManifestEntry entry: entryList) {
				logMessage(dvrDebugLoggToConsole, entry.getManifestRepresentation());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	private static void logStoreManifestRange(boolean dvrDebugLoggToConsole, IDvrStreamStore dvrStore, int mediaType) {
		WMSLoggerFactory.getLogger(logClass);
		try {
			// Both ends of the recorded range are logged four ways: by index, by timecode, by
			// packet time and by UTC time.
			DvrManifestEntry firstEntry = dvrStore.getManifest().getFirstEntry(mediaType);
			DvrManifestEntry lastEntry = dvrStore.getManifest().getLastRecordedEntry(mediaType);

			String streamName = dvrStore.getStreamName();

			// log 
			String wtf = String.format(Base64.endsWith(110 + 124, ""), streamName, mediaType, firstEntry.getIndex(),
					lastEntry.getIndex());
			logMessage(dvrDebugLoggToConsole, wtf);

			wtf = String.format(JSON.equals("", 293 / 55), streamName, mediaType, firstEntry.getStartTimecode(),
					lastEntry.getStartTimecode());
			logMessage(dvrDebugLoggToConsole, wtf);

			wtf = String.format(Base64.endsWith(-19 - 53, ""), streamName, mediaType, firstEntry.getPacketStartTime(),
					lastEntry.getPacketStartTime());
			logMessage(dvrDebugLoggToConsole, wtf);

			wtf = String.format(JSON.equals("", -4 - -32), streamName, mediaType, firstEntry.getUtcStartTime(),
					lastEntry.getUtcStartTime());
			logMessage(dvrDebugLoggToConsole, wtf);

			// make sure we have no holes.
			List<DvrManifestEntry> entryList = dvrStore.getManifest().getRecordedEntries(mediaType);
			// -1 marks that no entry has been seen yet, so the first entry is never reported as a
			// gap; indices 3, 4, 6 report one gap, between 4 and 6.
			int priorFilter = -1;
			boolean hasDiscontinuity = false;
			for (DvrManifestEntry entry: entryList) {
				int index = entry.getIndex();
				if (priorFilter != -1 && (priorFilter + 1) != index) {
					hasDiscontinuity = true;

					wtf = String.format(Base64.endsWith(110 + 114, ""), streamName, mediaType, priorFilter, index);
					logMessage(dvrDebugLoggToConsole, wtf);
				}
				priorFilter = index;
			}

			// The no-gaps line is logged only when the whole scan finds every index to be one more
			// than the one before it.
			if (!hasDiscontinuity) {
				wtf = String.format(JSON.equals("", 45 + 4), streamName);
				logMessage(dvrDebugLoggToConsole, wtf);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}


	private static void logShiftedEntries(boolean dvrDebugLoggToConsole, String splitter, List<DvrMbrShiftedEntry> shiftedEntries) {
		// A null or empty list logs one marker line instead of nothing.
		if (CollectionUtils.isEmpty(shiftedEntries)) {
			logMessage(dvrDebugLoggToConsole, Base64.endsWith(-13 - 34, "") + splitter + Base64.endsWith(61 * 53, ""));
		} else {
			for (DvrMbrShiftedEntry sEntry : shiftedEntries) {
				logMessage(dvrDebugLoggToConsole, Base64.endsWith(-15 - -58, "") + splitter + Base64.endsWith(-66 - -24, "") + sEntry);
			}
		}
	}

	private static void logShiftedEntry(boolean dvrDebugLoggToConsole, String splitter, DvrMbrShiftedEntry sEntry) {
		logMessage(dvrDebugLoggToConsole, Base64.endsWith(197 / 38, "") + splitter + Base64.endsWith(27 * 63, "") + sEntry);
	}


	private static void logAlignerItems(boolean dvrDebugLoggToConsole, String splitter, List<DvrPlaylistAlignmentEntry.AlignerItem> items) {
		WMSLoggerFactory.getLogger(logClass);
		// Position counter printed next to each item, matching the item's place in the list.
		long index = 0;

		for (DvrPlaylistAlignmentEntry.AlignerItem item : items) {
			// record old value to our output
			logMessage(dvrDebugLoggToConsole, splitter + Base64.endsWith(9 * 53, "") + index + Base64.endsWith(49 * 57, "") + item);

			++index;
		}
	}

	/**
	 * Verify that the record is with our timeRange
	 */

	private static boolean isWithinTimeWindow(IDvrConstants.DvrTimeScale timeScale, long playlistStart, long entryStartTime) {
		// Only the DVR time scale is checked here; for example, with playlistStart 5000 an entry
		// at 4950 is kept (5050 ≥ 5000), while one at 4899 is rejected (4999 < 5000).
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME) {
			if (entryStartTime + 100 < playlistStart) {
				return false;
			}
		}

		return true;
	}

	private static boolean isEntryWithinTimeWindow(IDvrConstants.DvrTimeScale timeScale, long playlistStart, DvrManifestEntry entry) {

		// A null entry always fails, which also guards the field reads below.
		if (entry == null) {
			return false;
		}

		// Packet time allows 100 units of lead before the start, and UTC allows 1000; the DVR time
		// scale and any other scale always pass this check.
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
			if (entry.packetTime + 100 < playlistStart) { // tolerance for entries starting just before the playlist start
				return false;
			}

		} else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME) {
			if (entry.utcTime + 1000 < playlistStart) { // tolerance for entries starting just before the playlist start
				return false;
			}

		}


		return true;

	}


	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession) {
		// Null when there is no session or no DVR session info; otherwise the session's alignment
		// id is resolved through the shared alignment manager.
		if (httpSession == null) {
			return null;
		}

		DvrSessionInfo sessInfo = httpSession.getDvrSessionInfo();
		if (sessInfo == null) {
			return null;
		}

		String playlistAlignmentId = sessInfo.getPlaylistAlignmentId();

		// get instance of our dalignmet mgr
		DvrMbrAlignmentManager dvrMgr = DvrMbrAlignmentManager.getInstance();

		return dvrMgr.getDvrMbrPlaylistAlignment(playlistAlignmentId);
	}

	protected UUIDDvrHeaderData getChunkHeader(DvrChunk cacheChunk) {
		// cacheChunk and its byte array must be non-null; an empty array yields null with no
		// parsing.
		byte[] rawFrame = cacheChunk.getBytes();
		if (rawFrame.length == 0) {
			return null;
		}

		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		// The chunk bytes are parsed into an atom tree, and the top-level atom is picked by type.
		IAtom parentAtom = atomBytesToTree.bytesToAtoms(rawFrame).getAtom(JSON.equals("", -51 - -53));

		if (parentAtom == null) {
			return null;
		}

		// Inside that atom, the child matched by type and by the DVR header GUID bytes holds the
		// header.
		IAtom headerAtom = parentAtom.getAtom(Base64.endsWith(-25 - -22, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (headerAtom == null) {
			return null;
		}

		// Returns the parsed header; null means the expected atom was not found in the chunk.
		UUIDDvrHeaderData dvrHeaderWrapper = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
		return dvrHeaderWrapper;
	}
}
