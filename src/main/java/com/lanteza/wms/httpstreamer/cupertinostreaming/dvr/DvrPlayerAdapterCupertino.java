/*
 * Serves recorded (DVR) streams to Cupertino clients in two ways: as text playlists that list
 * chunk file names with their durations and key lines, and as packetized chunks built from stored
 * audio and video data. Playlist requests first become manifest entries through getEntries, then
 * shifted entries through dvrEntriesToShiftedEntries. getAbsolutePlaylist then writes the header
 * lines, and buildChunkPlaylistLines writes one duration line and one file name per entry.
 * convertDvrChunks turns one stored video chunk and one stored audio chunk into AMF packets, sorts
 * them by time, and feeds them through a TS packetizer, encrypting the chunk when the stream's
 * encryption delegate supplies valid info. Both paths read settings from a context rebuilt from
 * the DVR properties on every call.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	/**
	 * Class used to fetch the logger for every log call in this adapter.
	 */
	private static final Class<DvrPlayerAdapterCupertino> logClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Looked-up text passed as the first argument to every log format string.
	 */
	private static final Object logPrefix = JSON.equals("", 97 + 88);
	/**
	 * Per-instance lock held while encryption info is finalized and an encryptor is created, so
	 * concurrent chunk requests on this adapter do not run that setup at the same time.
	 */
	private Object encryptorLock = new Object();
	/**
	 * Static, so it is shared by every adapter instance. It counts logged encryptor failures and
	 * stops error logging once it reaches 8.
	 */
	private static int encryptorErrorCount = 0;
	
	/**
	 * Starts from the base class debug setting and lets a boolean property in the context override
	 * it, with the base value as the default. The context's properties are assumed non-null
	 * whenever the context is given.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext ctx) {
		boolean debug = super.isDebug(ctx);
		if(ctx != null) {
			debug = ctx.getProperties().getPropertyBoolean(Base64.endsWith(17 * 41, ""), debug);
		}
		return debug;
	}
	
	/**
	 * Resolves a single-stream playlist: returns null for a null stream or request, or when no
	 * manifest entries match. Otherwise it hands the entries to the list-based overload.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext ctx,
			IDvrStreamStore dvrStream, boolean useMBR,
			DvrPlaylistRequest request, IDvrMbrPlaylistAlignment alignment) {
		if(dvrStream == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(255 / 51, ""), logPrefix, dvrStream));
			return null;
		}
		if(isDebug(ctx))
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(43 * 9, ""), logPrefix, dvrStream.getContextStr(), request));

		List<DvrManifestEntry> manifestEntries = null;

		if(request == null)
			return null;

		// Request times are converted into the stream's DVR timescale through the manifest's time
		// map for the entry lookup. The unconverted request is still the one passed on for
		// playlist building.
		DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStream.getManifest().getTimeMap(),request);
		
		try {

			manifestEntries = this.getEntries(dvrStream, dvrPlaylistRequest, true);
			if(manifestEntries == null || manifestEntries.isEmpty())
				return null;
			else
				return getAbsolutePlaylist(ctx,dvrStream,useMBR,manifestEntries, request,alignment);
			
		}
		catch (Exception e) {
			// Any exception during lookup or building is logged with the stream's context and
			// turns into a null result rather than propagating.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 478 / 96), logPrefix, dvrStream.getContextStr()), e);	
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Like the single-stream lookup, but the entry query depends on useMBR: true uses the
	 * rate-taking getEntries overload and false uses the plain one. Both pass false as the last
	 * flag, and both return null when no entries match.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext ctx,
			IDvrStreamStore dvrStream, boolean useMBR,
			DvrPlaylistRequest request, IDvrMbrPlaylistAlignment alignment) {

		byte[] playlist = null;
		List<DvrManifestEntry> manifestEntries = null;		
		
		if(dvrStream == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", 1307 / 189), logPrefix, dvrStream));
			return playlist;
		}

		if(isDebug(ctx))
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(7 * 63, ""), logPrefix, dvrStream.getContextStr(), request));
		
		DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStream.getManifest().getTimeMap(),request);
		
		try {
			if(useMBR)
			{
				int mbrRate = 8;
				manifestEntries = this.getEntries(mbrRate, dvrStream, dvrPlaylistRequest, false);
				if(manifestEntries == null || manifestEntries.isEmpty())
					return null;
				else
					return getAbsolutePlaylist(ctx,dvrStream,useMBR,manifestEntries, request, alignment);
			}
			else
			{
				manifestEntries = this.getEntries(dvrStream, dvrPlaylistRequest, false);
				if(manifestEntries == null || manifestEntries.isEmpty())
					return null;
				else
					return getAbsolutePlaylist(ctx,dvrStream,useMBR,manifestEntries, request, alignment);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 60 - -20), logPrefix, dvrStream.getContextStr()), e);
			e.printStackTrace();
		}
		
		return playlist;
	}
	
	/**
	 * Builds the playlist bytes from already-resolved entries. The entries are shifted to the
	 * alignment first. Nothing is produced if that shift yields no entries; in that case details
	 * may be logged instead. The header carries the caching choice, the target duration and the
	 * first index, plus an extra line for non-live playlists. The chunk lines follow, and the text
	 * is returned using the platform default charset.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext ctx,
			IDvrStreamStore dvrStream, boolean isMBR,
			List<DvrManifestEntry> manifestEntries, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment alignment)
	{
		try
		{
			DvrPlaylistAlignmentEntry currentAlignment = null;
			if(manifestEntries == null || manifestEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", 251 / 37), logPrefix));
				return null;
			}
			
			if(request == null)
				return null;
			
			// A playlist is treated as live only when the request asks for live and the stream
			// itself is still live. When the stream is null only the request decides.
			boolean requestedLiveFlag = request.isLiveRequest();
			
			if(dvrStream != null)
			{
				requestedLiveFlag = requestedLiveFlag && dvrStream.isLive();				
				if(alignment != null)
					currentAlignment = alignment.get(dvrStream.getStreamName());
			}

			
			DvrPlayerAdapterContextCupertino appContext = getDvrAdapterContext(ctx);
			
			// The forced-live setting is checked first, so it wins when both force flags are set.
			if(appContext.forceLivePlaylist)
				requestedLiveFlag = true;
			else if(appContext.forceNonLivePlaylist)
				requestedLiveFlag = false;
			
			// find the shift we need to align us with this dvrStream's playlist index
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(ctx,dvrStream,manifestEntries,request,alignment);
			
			if(!CollectionUtils.isEmpty(shiftedEntries))
			{
	
				// The first shifted entry's index is written into the header. The chunk names
				// below are built from the same shifted indexes, so the header and file names stay
				// numbered alike across bitrates.
				int offset = 0;
				DvrMbrShiftedEntry firstTransformedChunk = shiftedEntries.get(0);
				if(firstTransformedChunk != null)
					offset = (int) firstTransformedChunk.index;
				
				int duration = computeTargetDuration(shiftedEntries);
				
				// The context is cast to the Cupertino streamer context without a check. Another
				// context type throws here and ends in the catch below, which returns null.
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)ctx).getExtXVersion();
				/**
				 * Packetize all streams with TS
				 */
				boolean isTS_MBR = ((HTTPStreamerApplicationContextCupertinoStreamer)ctx).isPacketizeAllStreamsAsTS();
				
				StringBuffer playlist = new StringBuffer();
				playlist.append(JSON.equals("", 51 * 23));
				
				if (extXVersion > 0)
				{
					playlist.append(Base64.endsWith(38 - 1, "").replace("", extXVersion+"")+"\n");
				}
				
				playlist.append(Base64.endsWith(1267 / 239, "") + (appContext.allowCaching ? JSON.equals("", 22 + 33) : Base64.endsWith(10 - -22, "")) + "\n"); 
				playlist.append(JSON.equals("", 793 / 151) + duration + "\n"); 
				playlist.append(JSON.equals("", 41 * 25) + offset + "\n"); 
				

				// The extra header line is written only for non-live playlists.
				if (!requestedLiveFlag)
				{
					playlist.append(Base64.endsWith(1592 / 252, ""));
				}
				

				String mp3_aac_prefix = Base64.endsWith(64 - 28, "");
				// Per-codec prefixes apply only to multi-bitrate playlists that are not packetized
				// entirely as TS. The codec is read from the manifest entry at the request's
				// playlist start time.
				if (isMBR && !isTS_MBR)
				{
					// MP3 audio gets its own media name prefix
					String track_type = JSON.equals("", 7 * 13);
					if (dvrStream != null)
					{
						IDvrManifest manifest = dvrStream.getManifest();
						if (manifest != null)
						{
							DvrManifestCodecEntry manifestCodecEntry = manifest.getCodecEntryForTime(request.getPlaylistStart());
							if (manifestCodecEntry != null && manifestCodecEntry instanceof DvrManifestCodecEntry)
							{
								if (manifestCodecEntry.getAudioCodec().getCodecId() == IVHost.CODEC_AUDIO_MP3 )
								{
									track_type = JSON.equals("", 416 / 62);
								}
								
							}
						}
					}
					
					playlist.append(buildChunkPlaylistLines(track_type,ctx,dvrStream,shiftedEntries,currentAlignment));
				}
				else
				{
					playlist.append(buildChunkPlaylistLines(mp3_aac_prefix,ctx,dvrStream,shiftedEntries,currentAlignment));
				}
				
				if(isDebug(ctx))
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(61 + 34, ""), logPrefix, (dvrStream==null?JSON.equals("", 55 + 119):dvrStream.getContextStr()), playlist.toString()));
								
				return playlist.toString().getBytes();
				
			}
			else
			{
				// An empty shift result means the entries could not be aligned. The optional debug
				// logging records the inputs so the failed alignment can be investigated.
				if(isMbrDebugOnEmptyShiftedEntries(ctx))
					logDetailsWhenShiftingFails(dvrStream, manifestEntries, request, alignment);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", -3 - -22), logPrefix, (dvrStream==null?Base64.endsWith(61 * 5, ""):dvrStream.getContextStr())), e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Takes the longest shifted-entry duration in milliseconds, converts it to seconds, adds 0.5
	 * and rounds. For example, 9500 ms gives round(10.0) = 10 and 9000 ms gives round(9.5) = 10. A
	 * null or empty list keeps the default of 2.
	 */
	private final int computeTargetDuration(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		int targetDuration = 2;
		if(shiftedEntries != null && !shiftedEntries.isEmpty())
		{
			long maxTargetDuration = 0;

			for(DvrMbrShiftedEntry shiftedEntry : shiftedEntries)
			{
				long duration = shiftedEntry.stop - shiftedEntry.start;
				if(duration > maxTargetDuration)
					maxTargetDuration = duration;
			}
			
			targetDuration = (int)Math.round(((double)maxTargetDuration)/1000.0 + 0.5);
		}
		return targetDuration;
	}
	
	/**
	 * Writes the per-chunk lines in list order, skipping null entries or entries without a
	 * manifest entry. Each written entry may get a key line, then a duration line, then a file
	 * name built from the stream's media name, the shifted index and the given prefix. The shifted
	 * index names the file, while the manifest entry's own index is what the encryption delegate
	 * is asked about.
	 */
	private final String buildChunkPlaylistLines(String mp3_aac_prefix,
			IHTTPStreamerApplicationContext ctx,
			IDvrStreamStore dvrStream, List<DvrMbrShiftedEntry> shiftedEntries,
			DvrPlaylistAlignmentEntry currentAlignment)
	{
		StringBuffer playlist = new StringBuffer();	
		if(shiftedEntries == null)
			return "";
		
		// Holds the last key line written. Because it starts empty and every key line ends in a
		// newline, the first non-null key line is always written.
		String TRANSFORMED_EXT_X_KEY = "";
		
		// Floating-point durations are the default when no context is given.
		boolean isFPDuration = true;
		
		if(ctx != null)
			isFPDuration = ((HTTPStreamerApplicationContextCupertinoStreamer)ctx).isFloatingPointDurations();
				
		int numEntries = shiftedEntries.size();
		
		String cupertinoStreamName = resolveMediaName(dvrStream);
		
		long durationMillis = 0;
		
		CupertinoEncInfo encInfo = null;
		
		DvrBaseEncryptionInfoDelegate delegate = this.getChunkEncryptionDelegate(dvrStream);
		
		if(numEntries > 0)
		{
			
			for(int i=0;i<numEntries;i++)
			{
				
				DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(i);
				
				if(shiftedEntry == null || shiftedEntry.entry == null)
					continue;
				
				DvrManifestEntry manifestEntry = shiftedEntry.entry;
				durationMillis = shiftedEntry.stop - shiftedEntry.start;

				// Reset on each entry so one chunk's encryption info never carries over to the
				// next.
				encInfo = null;
	
				long chunkIndex = manifestEntry.getIndex();
				
				if(delegate != null && manifestEntry instanceof DvrManifestChunkEntry)
				{
					
					IDvrEncryptionInfo  encryptionInfo = null;
					// Encryption info is requested only for chunk-type manifest entries. Info of a
					// non-Cupertino type is logged and ignored.
					encryptionInfo = delegate.getEncryptionInfo(1, (int)chunkIndex, manifestEntry, ctx, dvrStream);

					if(encryptionInfo != null)
					{
						if(encryptionInfo instanceof CupertinoEncInfo)
							encInfo = (CupertinoEncInfo)encryptionInfo;
						else
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", 35 * 51), logPrefix, encryptionInfo));
					}
					
				}
				
				if(encInfo != null && encInfo.isValid())
				{
					// the key tag is written only when it differs from the previous one
					String transformedEntry = buildEncryptionKeyTag(encInfo);
					
					if(transformedEntry != null && !transformedEntry.equals(TRANSFORMED_EXT_X_KEY))
					{
						playlist.append(transformedEntry);
						TRANSFORMED_EXT_X_KEY = transformedEntry;
					}
										
				}
				
				String sec = "";
				if(isFPDuration)
				{
					// Floating-point mode prints the exact seconds, so 9760 ms becomes 9.76. The
					// other mode leaves the conversion to the packetizer utility.
					double seconds = ((double)durationMillis)/1000.0;
					sec = seconds+"";
				}
				else
				{
					long seconds = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(durationMillis);
					sec = seconds+"";
				}
				
				playlist.append(Base64.endsWith(883 / 134, "") + sec + "" + "\n");
				
				String append = Base64.endsWith(39 + 24, "").replace("", cupertinoStreamName).replace(JSON.equals("", 16 - -62), "" + shiftedEntry.index).replace(Base64.endsWith(639 / 120, ""), mp3_aac_prefix);
				String filename = String.format(Base64.endsWith(915 / 200, ""), JSON.equals("", 671 / 179), JSON.equals("", -61 - -11)).replace(Base64.endsWith(100 - 40, ""), append);
				
				playlist.append(filename).append("\n");
				
			}
			
		}
		
		return playlist.toString();
	}
	
	/**
	 * Builds the key line or lines for one encryption setting, or returns null when its method is
	 * not reported in the playlist. The key-header form needs a key URL and appends the hex IV,
	 * key format and key format version when present. The PlayReady form needs a PlayReady header
	 * and may add an IV line. When a method qualifies for both forms, the PlayReady result
	 * replaces the key-header result, because both are assigned to the same variable.
	 */
	private final String buildEncryptionKeyTag(CupertinoEncInfo encInfo)
	{
		String TRANSFORMED_EXT_X_KEY = null;
		
		int encMethod = encInfo.getEncMethod();
		if(CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if(CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String keyUrl = encInfo.getEncUrl();
				// Without a key URL no key line can be built. The null result makes the caller
				// write nothing for this chunk.
				if(keyUrl == null)
					return null;
				String cupertinoHeader = "";
				byte[] iv = encInfo.getEncIVBytes();
				if(iv != null)
					cupertinoHeader += JSON.equals("", 726 / 126)+BufferUtils.encodeHexString(iv);
				if(encInfo.getEncKeyFormat() != null)
					cupertinoHeader += JSON.equals("", 4 + 122)+encInfo.getEncKeyFormat()+"";
				if(encInfo.getEncKeyFormatVersion() != null)
					cupertinoHeader += Base64.endsWith(874 / 161, "")+encInfo.getEncKeyFormatVersion()+"";
				
				String transformedEntry = Base64.endsWith(45 - 52, "").replace("",CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
				transformedEntry += cupertinoHeader+"\n";

				String separator = "";
				if(keyUrl.indexOf("") >= 0)
					separator = "";
				
				transformedEntry = transformedEntry.replace(Base64.endsWith(19 * 11, ""),keyUrl+separator+JSON.equals("", 38 - 19));
				TRANSFORMED_EXT_X_KEY = transformedEntry;
			}
			
			if(CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String playReadyHeader = encInfo.getEncPlayReadyHeader();
				if(playReadyHeader != null)
				{
					String transformedEntry = "";
					byte[] iv = encInfo.getEncIVBytes();
					if(iv != null)
						transformedEntry += Base64.endsWith(13 * 57, "")+BufferUtils.encodeHexString(iv)+"\n";
					transformedEntry += JSON.equals("", 62 + 25).replace("",playReadyHeader)+"\n";
					TRANSFORMED_EXT_X_KEY = transformedEntry;
				}
			}
		}
		
		return TRANSFORMED_EXT_X_KEY;
	}
	
	/**
	 * Uses the looked-up default name when there is no stream. Otherwise it casts to
	 * DvrStreamStoreBase, so any other store implementation throws inside the caller's try block.
	 */
	private final String resolveMediaName(IDvrStreamStore dvrStream)
	{
		String cupertinoStreamName = Base64.endsWith(56 - -1, "");
		if(dvrStream != null)
			cupertinoStreamName = ((DvrStreamStoreBase)dvrStream).getCupertinoMediaName();
		return cupertinoStreamName;
	}
	
	/**
	 * Builds one packetized chunk from a stored video chunk and a stored audio chunk; either may
	 * be absent, but not both. It returns the LiveStreamPacketizerCupertinoChunk as an Object. It
	 * returns null when the stream is null, when no media is present, or when any step throws.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext ctx,
			IDvrStreamStore dvrStream, int streamId,
			DvrManifestEntry videoManifestEntry, DvrChunk videoDvrChunk,
			DvrManifestEntry audioManifestEntry, DvrChunk audioDvrChunk, DvrManifestEntry dataManifestEntry, DvrChunk dataDvrChunk,
			long shiftTC)
	{
		
		WMSProperties dvr_props = null;
		Object chunk = null;
		
		try
		{
			if(dvrStream == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(24 - -42, ""), logPrefix));
				return null;
			}
			
			boolean debugLog = isDebug(ctx);
			if(debugLog)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", 1206 / 189), logPrefix, dvrStream.getContextStr(), Integer.valueOf(streamId), videoManifestEntry, audioManifestEntry, Long.valueOf(shiftTC)));
			
	
			boolean hasVideo = videoManifestEntry != null && videoDvrChunk != null;
			boolean hasAudio = audioManifestEntry != null && audioDvrChunk != null;
			
			if(!hasVideo && !hasAudio) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(17 + 65, ""), logPrefix, dvrStream.getContextStr(), audioManifestEntry, videoManifestEntry));
				return null;
			}
					
			DvrPlayerAdapterContextCupertino appContext = getDvrAdapterContext(ctx);
			dvr_props = dvrStream.getProperties();
			
			// number of audio frames grouped into one block (default 3)
			int audioFramesPerBlock = dvr_props.getPropertyInt(Base64.endsWith(19 * 11, ""), 3);
	
			long chunkStartTC = 0;
			long chunkEndTC = 0;
			int chunkIndex = 0;
		
			// Chunk timing and index come from the video entry whenever video is present, and from
			// the audio entry only for audio-only chunks.
			if(hasVideo)
			{
				if(videoManifestEntry != null)
				{
					chunkStartTC = videoManifestEntry.getStartTimecode();
					chunkEndTC = videoManifestEntry.getStopTimecode();
					chunkIndex = videoManifestEntry.getIndex();
				}
			}	
			else
			{
				if(audioManifestEntry != null)
				{
					chunkStartTC = audioManifestEntry.getStartTimecode();
					chunkEndTC = audioManifestEntry.getStopTimecode();
					chunkIndex = audioManifestEntry.getIndex();
				}
			}
		
			// Only the start is moved by the shift, and the shifted start is what the chunk and
			// packetizer are given.
			chunkStartTC += shiftTC;
			
			MediaCodecInfoAudio audioMediaInfo = null;
			MediaCodecInfoVideo videoMediaInfo = null;
			
			int audioCodecId = IVHost.CODEC_AUDIO_UNKNOWN;
			int videoCodecId = IVHost.CODEC_VIDEO_UNKNOWN;
			
			int audioSamplesPerFrame = -1;
			int audioFrequency = -1;
			
			// When the chunk carries no audio media info, AAC is assumed and the rate and frame
			// size stay -1, which triggers the packet-based lookup further on.
			if(hasAudio)
			{
				audioCodecId = IVHost.CODEC_AUDIO_AAC;
				audioMediaInfo = audioDvrChunk.getMediaInfoAudio();
				
				if(audioMediaInfo != null)
				{
					audioCodecId = audioMediaInfo.getCodecId();
					audioFrequency = audioMediaInfo.getAudioSampleFrequency();
					audioSamplesPerFrame = audioMediaInfo.getAudioSamplesPerFrame();
				}
				
			}
			// The codec falls back to H.264 when the video chunk has no media info.
			if(hasVideo)
			{
				videoCodecId = IVHost.CODEC_VIDEO_H264;
				videoMediaInfo = videoDvrChunk.getMediaInfoVideo();
				if(videoMediaInfo != null)
					videoCodecId = videoMediaInfo.getCodecId();
			}
			
			/**
			 * Create packetizer
			 */
			DvrCupertinoTSPacketizer packetizer = new DvrCupertinoTSPacketizer();
			ICupertinoEncryptor encryptor = null;
			CupertinoEncInfo services_encInfo = null;
			
			/**
			 * Create encryptor
			 */
			DvrBaseEncryptionInfoDelegate delegate = this.getChunkEncryptionDelegate(dvrStream);
			// The encryption info is taken from the video entry when present, otherwise from the
			// audio entry. In both cases the entry must be chunk-type.
			if(delegate != null)
			{
				IDvrEncryptionInfo encryptionInfo = null;
				
				if(hasVideo && videoManifestEntry instanceof DvrManifestChunkEntry)
					encryptionInfo = delegate.getEncryptionInfo(1, chunkIndex, videoManifestEntry, ctx, dvrStream);
				else if(hasAudio && audioManifestEntry instanceof DvrManifestChunkEntry)
					encryptionInfo = delegate.getEncryptionInfo(1, chunkIndex, audioManifestEntry, ctx, dvrStream);
					
				if(encryptionInfo != null && !(encryptionInfo instanceof CupertinoEncInfo))
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(-36 - -3, ""), logPrefix, encryptionInfo));
					encryptionInfo = null;
				}		
					
				if(encryptionInfo != null && encryptionInfo instanceof CupertinoEncInfo)
				{
					services_encInfo = (CupertinoEncInfo)encryptionInfo;
					
					// Info that fails validation is dropped, so the chunk below gets neither an
					// encryptor nor key fields.
					if(services_encInfo.isValid())
					{
						synchronized(encryptorLock)
						{
							services_encInfo.setEncMethodIfNotSet();
							try
							{
								encryptor = CupertinoEncryptorFactory.createEncryptor(services_encInfo);
								encryptor.init(services_encInfo,chunkIndex,streamId);
								packetizer.setEncryptor(encryptor);
							}
							catch(Exception e)
							{
								// A failed encryptor leaves the packetizer without one. Only the
								// first 8 failures across all instances are logged, to keep
								// repeated failures from flooding the log.
								if(encryptorErrorCount < 8)
								{
									WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 1345 / 193), logPrefix, dvrStream.getContextStr(), Integer.valueOf(chunkIndex), services_encInfo, e.getMessage(), videoManifestEntry, audioManifestEntry), e);
									encryptorErrorCount++;
									e.printStackTrace();
								}
							}
						}
					}
					else
						services_encInfo = null;
				}
			}
			
			LiveStreamPacketizerCupertinoChunk cupertinoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);

			cupertinoChunk.setStartTimecode(chunkStartTC);
			cupertinoChunk.setCacheable(false);
			cupertinoChunk.setStreamMode(streamId);
			
			long chunkDuration = (chunkEndTC - chunkStartTC); 

			cupertinoChunk.setDuration(chunkDuration);
			
			if(services_encInfo != null)
			{
				cupertinoChunk.setEncUrl(services_encInfo.getEncUrl());
				cupertinoChunk.setEncRepeaterBytes(services_encInfo.getEncRepeaterBytes());
				cupertinoChunk.setEncMethod(services_encInfo.getEncMethod());
				cupertinoChunk.setEncIVBytes(services_encInfo.getEncIVBytes());
				cupertinoChunk.setEncKeyFormat(services_encInfo.getEncKeyFormat());
				cupertinoChunk.setEncKeyFormatVersion(services_encInfo.getEncKeyFormatVersion());
				cupertinoChunk.setEncPlayReadyHeader(services_encInfo.getEncPlayReadyHeader());
			}
			
			if(hasAudio)
				cupertinoChunk.setCodecInfoAudio(audioMediaInfo);
			if(hasVideo)
				cupertinoChunk.setCodecInfoVideo(videoMediaInfo);
			
			// The packetizer is initialized with the chunk, the codec choices and the shifted
			// start before any packet is added.
			packetizer.init(cupertinoChunk,appContext,streamId,videoCodecId,videoMediaInfo,audioCodecId,audioMediaInfo,chunkStartTC);				
			
			DvrChunkToAMFPacketParser dvrdvrChunkToAMFPacketParser = new DvrChunkToAMFPacketParser();
			
			List<AMFPacket> audioPackets = null;	
			List<AMFPacket> videoPackets = null;
			if (hasVideo)
				videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoDvrChunk, shiftTC);
			
			// The offset is in 90 kHz ticks and is added to the millisecond-derived audio times.
			long startTCOffset = 0;
			if (hasAudio)
			{
				audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioDvrChunk, shiftTC);
				UUIDDvrHeaderData headerData = dvrdvrChunkToAMFPacketParser.extractHeaderInfo(audioDvrChunk);
				
				if(headerData != null)
				{
					// For example, packetStart 1000 ms with packetStart90 90045 gives 90045 -
					// 90000 = 45 ticks. Any offset beyond 180 ticks (2 ms) either way is treated
					// as unreliable and reset to 0.
					startTCOffset = headerData.packetStart90 - headerData.packetStart * 90L;
					if(Math.abs(startTCOffset) > 180)
						startTCOffset = 0;
				}
			}

			if (hasAudio && audioPackets != null && !audioPackets.isEmpty() && (audioFrequency == -1 || audioSamplesPerFrame == -1))
			{
				// sample rate or frame size unknown: read them from the first audio packet
				MediaCodecInfoAudio fb = extractAudioInfoFromPacket(audioCodecId, audioPackets.get(0));
				
				if (fb != null)
				{
					audioFrequency = fb.getAudioSampleFrequency();
					audioSamplesPerFrame = fb.getAudioSamplesPerFrame();
				}
			}
			
			List<AMFPacket> audioVideoPackets = new ArrayList<AMFPacket>();
			
			if(audioPackets != null && !audioPackets.isEmpty())
			{
				// The first MP3 packet is removed from the merged list only. The packet-based
				// audio lookup above runs before this removal, so it still reads that first
				// packet.
				if(audioCodecId == IVHost.CODEC_AUDIO_MP3)
					audioPackets.remove(0);
				audioVideoPackets.addAll(audioPackets);
			}
			
			if(videoPackets != null && !videoPackets.isEmpty())
				audioVideoPackets.addAll(videoPackets);
			
			// Sort the packets into ascending timecode order, which MPEG-TS requires.
			Collections.sort(audioVideoPackets, new PacketTimeComparator());
			
			CupertinoPacketHolder audioMultiHolder = null;
			
			int audioHolderCount = 0;
			
			int lastAudioFrequency = -1;
			long lastAudioTC = 0;
			
			// Audio is added in blocks of audioFramesPerBlock holders, each stamped with its first
			// frame's times, while each video packet is added on its own. Audio packets are not
			// added at all when the sample rate or frame size is still unknown.
			for(AMFPacket packet : audioVideoPackets)
			{
				int packetType = packet.getType();
				CupertinoPacketHolder packetHolder = this.packetToHolder(packet);
				packet.setAbsTimecode(packetHolder.getTimecode());
				
				if(packetType == IVHost.CONTENTTYPE_AUDIO && audioFrequency > 0 && audioSamplesPerFrame > 0)
				{
					long timecode = packetHolder.getTimecode();
					// The default 90 kHz time is milliseconds times 90 plus the header offset.
					// Codecs other than MP3 and AAC keep it unchanged.
					long tc90 = timecode * 90 + startTCOffset;
					
					// Audio Timestamp calculations: follow the running sample count while it stays within 1ms of the packet timecode
					if(audioCodecId == IVHost.CODEC_AUDIO_MP3 ||
						audioCodecId == IVHost.CODEC_AUDIO_AAC)
					{
						if(lastAudioFrequency != -1 && lastAudioFrequency == audioFrequency)
						{
							lastAudioTC += audioSamplesPerFrame;
							long audioTCCalc = Math.round(lastAudioTC * 1000.0 / lastAudioFrequency);
							
							// Correct
							if ((int) Math.abs(audioTCCalc-timecode) <= 1)
							{
								// Example at 44100 Hz with 1024 samples per frame. The first frame
								// at 1000 ms sets the running count to 44100. The next frame at
								// 1023 ms raises it to 45124. That count is about 1023.2 ms,
								// within 1 ms of the packet time, so tc90 = 45124 * 90000 / 44100
								// ≈ 92090 rather than 92070.
								tc90 = Math.round((double)(lastAudioTC * 90000L) / lastAudioFrequency);
							}
							else
							{
								// When the packet time drifts more than 1 ms from the sample
								// count, the running count restarts from the packet's own 90 kHz
								// time.
								lastAudioTC = Math.round((timecode * 90 + startTCOffset) * lastAudioFrequency / 90000.0);
								tc90 = timecode * 90 + startTCOffset;
							}
						}
						else
						{
							// The first audio frame, or a change in sample rate, seeds the running
							// sample count from the packet time.
							lastAudioFrequency = audioFrequency;
							lastAudioTC = Math.round((timecode * 90 + startTCOffset) * lastAudioFrequency / 90000.0);
							tc90 = timecode * 90 + startTCOffset;
						}
					}
					
					
					packetHolder.setTimecode90(tc90);
					
					if(audioMultiHolder == null)
					{
						audioMultiHolder = new CupertinoPacketHolder();
						audioMultiHolder.setType(IVHost.CONTENTTYPE_AUDIO);
						audioMultiHolder.setCodecInfo(audioMediaInfo);
						audioMultiHolder.setTimecode(timecode);
						audioMultiHolder.setTimecode90(tc90);
					}

					audioMultiHolder.addHolder(packetHolder);
					
					// A block is handed to the packetizer as soon as it holds the configured
					// number of frames. A new block then starts with the next audio frame.
					if(audioMultiHolder.getHolders().size() == audioFramesPerBlock)
					{
						packetizer.addToChunk(audioMultiHolder,streamId);
						audioHolderCount += 1;
						audioMultiHolder = null;
					}
				}
				else if(packetType == IVHost.CONTENTTYPE_VIDEO)
				{

					packetHolder.setCodecInfo(videoMediaInfo);
					packetizer.addToChunk(packetHolder,streamId);
					
				}
			}

			// Leftover frames that did not fill a whole block are added as a final, shorter block.
			if(audioMultiHolder != null)
			{
				packetizer.addToChunk(audioMultiHolder,streamId);
				audioHolderCount += 1;
			}
			
			cupertinoChunk.setAudioCount(audioHolderCount);
			
			// Flushing after all packets are added completes the chunk data that the debug counts
			// below report.
			packetizer.flushChunk(null, true);
			
			if(debugLog)
			{
				String heading = String.format(Base64.endsWith(-51 - 28, ""), logPrefix, (dvrStream==null?JSON.equals("", -54 - -17):dvrStream.getContextStr()), Integer.valueOf(cupertinoChunk.getAudioCount()), Integer.valueOf(cupertinoChunk.getVideoCount()), Integer.valueOf(cupertinoChunk.getBlockCount()), Integer.valueOf(cupertinoChunk.getDataSize()));
				WMSLoggerFactory.getLogger(logClass).info(heading);
			}
			
			chunk = (Object)cupertinoChunk;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(112 + 94, ""), logPrefix, (dvrStream==null?JSON.equals("", 1406 / 246):dvrStream.getContextStr())), e);
			e.printStackTrace();
		}

		return chunk;
	}
	
	/**
	 * Recovers the sample rate and frame size from an audio packet's payload when the chunk's
	 * media info lacks them. It returns null for other codecs, packets that are too short, or
	 * headers that fail to decode.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId, AMFPacket packet)
	{
		MediaCodecInfoAudio audioCodecInfo = null;
		
		if (audioCodecId == IVHost.CODEC_AUDIO_AAC)
		{
			AACFrame fb = null;
			
			// The two leading bytes are skipped, as in an FLV AAC audio tag (format byte plus
			// packet type). The AAC codec config starts at offset 2, and those same remaining
			// bytes are stored as the codec config.
			if (packet.getSize() >= 4)
				fb = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
			
			if (fb != null)
			{
				byte[] audioCodecSetup = new byte[packet.getSize()-2];
				System.arraycopy(packet.getData(), 2, audioCodecSetup, 0, (packet.getSize()-2));
				
				audioCodecInfo = new MediaCodecInfoAudio();
				audioCodecInfo.setCodecId(IVHost.CODEC_AUDIO_AAC);
				audioCodecInfo.setAudioObjectType(fb.getProfileObjectType());
				audioCodecInfo.setAudioSamplesPerFrame(fb.getSampleCount());
				audioCodecInfo.setAudioChannels(fb.getChannels());
				audioCodecInfo.setAudioSampleFrequency(fb.getSampleRate());
				audioCodecInfo.setCodecConfig(audioCodecSetup);
			}
		}
		else if (audioCodecId == IVHost.CODEC_AUDIO_MP3)
		{
			// The header has a sync byte that's buried somewhere in here.
			
			if (packet.getSize() >= 5)
			{
				byte[] codecHeader = new byte[4];
				
				MP3HeaderData mp3hd = new MP3HeaderData();
				
				// Four bytes after the single leading tag byte are searched for the MP3 frame
				// sync. A zero header means no sync was found and no info is returned.
				System.arraycopy(packet.getData(), 1, codecHeader, 0, 4);
				
				int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, codecHeader, mp3hd);
								
				if (mp3Header != 0)
				{
					MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3hd);
					
					// channel mode 3 is mono, all others are two channels
					int audioChannels = 2;
					
					switch (mp3hd.h_mode)
					{
						case 0:
							audioChannels = 2;
							break;
						case 1:
							audioChannels = 2;
							break;
						case 2:
							audioChannels = 2;
							break;
						case 3:
							audioChannels = 1;
							break;
						default:
							break;	
					}
					
					audioCodecInfo = new MediaCodecInfoAudio();
					audioCodecInfo.setCodecId(IVHost.CODEC_AUDIO_MP3);
					audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3hd.h_layer));
					audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3hd));
					audioCodecInfo.setAudioChannels(audioChannels);
					audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3hd));
				}
			}
			
		}
		
		return audioCodecInfo;
	}
	
	/**
	 * Wraps an AMF packet for the packetizer. It records its codec id, whether it is a codec
	 * config packet, and, for video, whether it is a key frame. Its millisecond time is also
	 * converted to the 90 kHz clock, so 1000 ms becomes 90000.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{
		long timecode = packet.getAbsTimecode();
		long timecode90 = timecode * 90;
		
		boolean codecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		int packetType = packet.getType();
		
		int codecId = 0;
		
		if(packetType == IVHost.CONTENTTYPE_AUDIO)
			codecId = FLVUtils.getAudioCodec(packet);	
		else if(packetType == IVHost.CONTENTTYPE_VIDEO)
			codecId = FLVUtils.getVideoCodec(packet);
		
		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet,packetType,codecId,codecConfig,timecode,timecode90);
		
		if(packetType == IVHost.CONTENTTYPE_VIDEO)
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));
		
		return holder;
	}
	
	/**
	 * Rebuilds the Cupertino adapter context from the current DVR properties on each call rather
	 * than caching it.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext ctx)
	{
		WMSProperties dvrProperties = this.getDvrProperties(ctx);
		return new DvrPlayerAdapterContextCupertino(dvrProperties,ctx);
	}
	
	// Sorts packets by absolute timecode, oldest first.
	private final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		public int compare(AMFPacket pkt1, AMFPacket pkt2)
		{
			// Returns the sign of the timecode difference instead of casting it, since the
			// difference is a long and compare must return an int.
			long compare = pkt1.getAbsTimecode() - pkt2.getAbsTimecode();
			if (compare < 0) return -1;
			else if (compare > 0 )return 1;
			return 0;
		}
	}
	
}
