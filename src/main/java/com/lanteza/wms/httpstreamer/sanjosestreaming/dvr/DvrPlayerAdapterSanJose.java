/*
 * Turns recorded DVR data into what an HTTP fragment-streaming player requests: a binary bootstrap
 * box of nested size-prefixed boxes listing fragment runs, text manifests for one stream or for
 * several bitrates, and media chunks assembled from stored audio, video and data chunks. Playlist
 * requests are converted to the store's time scale, turned into manifest entries by the base
 * class's getEntries, and for the bootstrap and multi-bitrate paths shifted into
 * DvrMbrShiftedEntry values before anything is written. Media conversion parses each DvrChunk into
 * AMF packets, emits a synthetic codec-config packet per track, then wraps every packet as an
 * RTMP-style block that may be encrypted before it is appended to a
 * LiveStreamPacketizerSanJoseChunk. Settings come from a DvrPlayerAdapterContextSanJose built per
 * call; the only state kept between calls is the bootstrap counter and the encryptor field.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Player adapter whose public methods each build one response from an IDvrStreamStore, reading the
 * DVR properties afresh through createContext on every call.
 */
public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;

	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";

	/**
	 * When non-null, each block passed through encryptAndAddTSHolder is replaced by its encrypted
	 * bytes; while null, blocks are appended unchanged.
	 */
	private SanJoseEncryptor encryptor = null;

	/**
	 * Written into each bootstrap box and then incremented, so successive buildAbst calls on one
	 * adapter carry increasing values; as an int it wraps to negative after Integer.MAX_VALUE
	 * boxes.
	 */
	private int packetCounter = 0;

	/**
	 * Starts from the base class flag and lets an application property override it, passing the
	 * base value as the fallback argument; a null context keeps the base result.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpAppCtx)
	{
		boolean isDebug = super.isDebug(httpAppCtx);

		if (httpAppCtx != null)
			isDebug = httpAppCtx.getProperties().getPropertyBoolean(Base64.endsWith(15 * 61, ""), isDebug);

		return isDebug;
	}

	/**
	 * Converts one holder into an RTMP-style block and hands it on; audio and video holders
	 * flagged as codec config are dropped, data holders are always converted, and a null block
	 * adds nothing. The synthetic holders from generateVideoConfigHolder and
	 * generateAudioConfigHolder are built with that flag false, so they pass this filter while
	 * config packets parsed from the chunk do not. Only video copies the key-frame flag, which
	 * addBlockToChunk uses for the key count.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder pktHolder)
	{
		if (pktHolder.getType() == IVHost.CONTENTTYPE_AUDIO)
		{
			if (!pktHolder.isCodecConfig())
			{
				byte[] bytes = SanJoseUtilities.holderToRTMPBlock(pktHolder);
				if (bytes != null)
				{
					// The holder spans the whole new array; dataLen is copied separately so the
					// chunk's data size counts the holder's payload length, not the block length.
					SanJoseTSHolder holder = new SanJoseTSHolder(pktHolder.getType(), pktHolder.getCodec(), bytes, 0, bytes.length, pktHolder.getTimecode());
					holder.setDataLen(pktHolder.getDataLen());
					encryptAndAddTSHolder(chunk, holder);
				}
			}
		}
		else if (pktHolder.getType() == IVHost.CONTENTTYPE_VIDEO)
		{
			if (!pktHolder.isCodecConfig())
			{
				byte[] bytes = SanJoseUtilities.holderToRTMPBlock(pktHolder);
				if (bytes != null)
				{
					SanJoseTSHolder holder = new SanJoseTSHolder(pktHolder.getType(), pktHolder.getCodec(), bytes, 0, bytes.length, pktHolder.getTimecode());
					holder.setDataLen(pktHolder.getDataLen());
					if (pktHolder.getType() == IVHost.CONTENTTYPE_VIDEO)
						holder.setKey(pktHolder.isKey());

					encryptAndAddTSHolder(chunk, holder);
				}
			}
		}
		else
		{
			byte[] bytes = SanJoseUtilities.holderToRTMPBlock(pktHolder);
			if (bytes != null)
			{
				SanJoseTSHolder holder = new SanJoseTSHolder(pktHolder.getType(), pktHolder.getCodec(), bytes, 0, bytes.length, pktHolder.getTimecode());
				holder.setDataLen(pktHolder.getDataLen());
				encryptAndAddTSHolder(chunk, holder);
			}
		}
	}

	/**
	 * A null holder is ignored. With an encryptor, the holder's slice goes to encryptChunk and,
	 * when bytes come back, the holder is repointed at the whole returned array (offset 0, full
	 * length); a null result keeps the original block. The data length is left as it was, so the
	 * chunk's data size still counts the unencrypted payload.
	 */
	private final void encryptAndAddTSHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (holder != null)
		{
			if (encryptor != null)
			{
				// encrypt bytes
				byte[] bytes = holder.getBlock();
				int boffset = holder.getOffset();
				int sz = holder.getLen();

				byte[] rbytes = encryptor.encryptChunk(bytes, boffset, sz, true);

				if (rbytes != null)
				{
					holder.setBlock(rbytes);
					holder.setOffset(0);
					holder.setLen(rbytes.length);
				}
			}

			addBlockToChunk(chunk, holder);
		}
	}

	/**
	 * Bumps the per-type counters before appending: audio count, video count plus key count for
	 * key-flagged video, and nothing for data blocks. A null chunk drops the holder.
	 */
	private final void addBlockToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (chunk != null)
		{
			byte[] block = holder.getBlock();

			switch (holder.getType())
			{
				case IVHost.CONTENTTYPE_AUDIO:
					chunk.incAudioCount();
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					chunk.incVideoCount();
					if (holder.isKey())
						chunk.incVideoKeyCount();
					break;
				default:
					break;
			}

			// Offset and length come from the holder rather than the array because encryption may
			// have swapped the array in.
			chunk.addBlock(block, holder.getOffset(), holder.getLen());
			chunk.incDataSize(holder.getDataLen());
		}
	}

	/**
	 * Null store yields null. The time-scaled request is used only to pick entries through
	 * getEntries (third argument false here, true on the single-stream path), while buildAbst
	 * receives the original request together with the alignment. No manifest, no entries or any
	 * exception all end in null, an exception being logged with the store's context string.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext httpAppCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment alignment)
	{
		try
		{
			if (dvrStore == null)
				return null;

			if (alignment != null)
				alignment.get(dvrStore.getStreamName());

			IDvrManifest manifest = dvrStore.getManifest();
			if (manifest != null)
			{
				DvrPlaylistRequest normalRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);
				List<DvrManifestEntry> entries = getEntries(dvrStore, normalRequest, false);

				if (entries == null || entries.isEmpty())
					return null;
				else
					return buildAbst(httpAppCtx, dvrStore, entries, dvrStore.getStreamName(), request, alignment);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 9 * 57), Base64.endsWith(41 * 41, ""), dvrStore.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Same flow as getMultiBitratePlaylistAbst without alignment: the time-scaled request selects
	 * entries, and buildAbst gets the original request and a null alignment.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext httpAppCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest request)
	{
		try
		{
			if (dvrStore == null)
				return null;

			IDvrManifest manifest = dvrStore.getManifest();
			if (manifest == null)
				return null;

			DvrPlaylistRequest normalRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);
			List<DvrManifestEntry> entries = getEntries(dvrStore, normalRequest, true);

			if (entries == null || entries.isEmpty())
				return null;

			return buildAbst(httpAppCtx, dvrStore, entries, dvrStore.getStreamName(), request, null);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 943 / 174), Base64.endsWith(3 * 19, ""), dvrStore.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Serialises the shifted entries into an outer box holding header fields and server and
	 * quality tables, an inner per-track box, and a fragment run table. Each box reserves a
	 * four-byte size slot that writeAtomSize back-fills once its contents are written, so the
	 * inner box closes first and the outer box last. Times go out in ctx.timeScale units. Returns
	 * null when there are no entries, no store, shifting gives nothing, or writing throws.
	 */
	private final byte[] buildAbst(IHTTPStreamerApplicationContext httpAppCtx, IDvrStreamStore dvrStore, List<DvrManifestEntry> entries, String streamName, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment alignment)
	{
		boolean isDebug = isDebug(httpAppCtx);

		if (CollectionUtils.isEmpty(entries))
			return null;

		if (dvrStore == null)
			return null;

		DvrPlayerAdapterContextSanJose ctx = createContext(httpAppCtx);

		long duration = -1;
		// Factor from milliseconds to box units: a timeScale of 1000 gives 1.0, while 90000 gives
		// 90, so a 2000 ms start becomes 180000.
		double timeScale = (double) ctx.timeScale / 1000.00;

		// Number of tracks used both for sizing and in the inner box; it starts at 1 and is only
		// advanced after its value has been copied into trackCount.
		int trackId = 1;

		// Entries are moved onto the shifted timeline; on the single-stream path the alignment is
		// null. The detail log for an empty result is written only when the context enables it.
		List<DvrMbrShiftedEntry> mbrEntries = dvrEntriesToShiftedEntries(httpAppCtx, dvrStore, entries, request, alignment);
		if (CollectionUtils.isEmpty(mbrEntries))
		{
			if (isMbrDebugOnEmptyShiftedEntries(httpAppCtx))
				logDetailsWhenShiftingFails(dvrStore, entries, request, alignment);

			return null;
		}

		int nentries = mbrEntries.size();

		// True only when both the request and the store are live; it sets the 0x20 bit of the
		// profile byte.
		boolean playbackComplete = request.isLiveRequest();
		if (dvrStore != null)
			playbackComplete = playbackComplete && dvrStore.isLive();

		SanJoseRandomAccessBuffer raBuffer = null;
		try
		{
			String leScheme = JSON.equals("", 77 + 126);
			String leHost = "";
			String leApp = "";
			String leKeyword = "";
			String leFile = "";

			// The last entry's start becomes the current media time, and both ends are logged when
			// debugging.
			DvrMbrShiftedEntry de1 = mbrEntries.get(0);
			DvrMbrShiftedEntry de2 = mbrEntries.get(mbrEntries.size() - 1);

			if (isDebug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", -29 - 3), dvrStore.getContextStr(), de1));
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", 13 + 63), dvrStore.getContextStr(), de2));
			}

			// size estimation
			int boxSize = 0;
			// The estimate only sizes the buffer handed to SanJoseRandomAccessBuffer; the fragment
			// table is counted at 16 bytes per shifted entry even though buildFragmentEntries may
			// merge entries, so the written box can be smaller.
			boxSize += 8; // box size and type
			boxSize += 4; // version and flags
			boxSize += 4; // counter
			boxSize += 1; // profile
			boxSize += 4; // timescale
			boxSize += 8; // current media time
			boxSize += 8; // smpte offset

			// Strings are counted with getABSTStringLength, while the writes below use
			// String.getBytes() in the platform default charset.
			boxSize += SanJoseUtilities.getABSTStringLength(streamName);
			boxSize += 1;
			boxSize += 1;
			boxSize += 1;

			boxSize += SanJoseUtilities.getABSTStringLength(leScheme) + SanJoseUtilities.getABSTStringLength(leHost) + SanJoseUtilities.getABSTStringLength(leApp);
			boxSize += 1;

			// inner box
			boxSize += 8; // box size and type
			boxSize += 4; // version and flags
			boxSize += 1;
			boxSize += SanJoseUtilities.getABSTStringLength(leKeyword);
			boxSize += 4; // number of tracks
			boxSize += 8 * trackId;

			boxSize += 1;

			// fragment table
			boxSize += 8; // box size and type
			boxSize += 4; // version and flags
			boxSize += 4; // timeScale
			boxSize += 1;
			boxSize += SanJoseUtilities.getABSTStringLength(leFile);
			boxSize += 4; // number of fragment entries

			// Per fragment entry: 4-byte id, 8-byte start, 4-byte duration; 10 entries add 160
			// bytes.
			boxSize += nentries * (4 + 8 + 4);

			raBuffer = new SanJoseRandomAccessBuffer(boxSize);

			byte[] byte4 = new byte[4];
			byte[] byte8 = new byte[8];

			// Position of the outer size slot, back-filled as the very last step.
			long abstBoxStartSize = raBuffer.getFilePointer();
			// reserve the box size, written at the end
			raBuffer.write(byte4);

			// BoxType
			raBuffer.write(Base64.endsWith(7 * 19, "").getBytes());
			// BoxVersion - 8 bits
			BufferUtils.longToByteArray(1, byte4, 0, 1);
			raBuffer.write(byte4, 0, 1);

			// BoxFlags - 24 bits
			BufferUtils.longToByteArray(0, byte4, 0, 3);
			raBuffer.write(byte4, 0, 3);

			// counter - 4 bytes
			BufferUtils.intToByteArray(packetCounter++, byte4, 0, 4);
			// Counter value is read before the increment, so the first box from a new adapter
			// carries 0.
			raBuffer.write(byte4);

			// The profile byte packs islive shifted left by 6, 0x20 when playbackComplete and 1
			// when flags; with islive 0 and flags true it is 0x21 (33) for a complete live stream
			// and 0x01 otherwise.
			int islive = 0;
			boolean flags = true;

			// profile, live and flag bits in one byte
			int bsProfile = (islive << 6) + (playbackComplete ? 0x20 : 0) + (flags ? 1 : 0);

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", -46 - 31), dvrStore.getContextStr(), islive, playbackComplete, flags, bsProfile));

			BufferUtils.intToByteArray(bsProfile, byte4, 0, 1);
			raBuffer.write(byte4, 0, 1);

			// timescale
			BufferUtils.longToByteArray(ctx.timeScale, byte8, 0, 4);
			raBuffer.write(byte8, 0, 4);

			long currentMediaTime = 0;

			// Last entry start scaled and rounded: factor 1.0 with a start of 125000 ms writes
			// 125000.
			currentMediaTime = Math.round(timeScale * de2.start);

			BufferUtils.longToByteArray(currentMediaTime, byte8, 0, 8);
			raBuffer.write(byte8);

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", 691 / 126), dvrStore.getContextStr(), currentMediaTime));

			long smpteTimeCodeOffset = 0;
			BufferUtils.longToByteArray(smpteTimeCodeOffset, byte8, 0, 8);
			raBuffer.write(byte8);

			// Stream name bytes are followed by a zero terminator and then the fixed count bytes.
			raBuffer.write(streamName.getBytes());

			byte empty = 0;
			raBuffer.write(empty);

			empty = 1;
			raBuffer.write(empty);

			int ServerEntryCount = 0;
			raBuffer.write(ServerEntryCount);

			int QualityEntryCount = 1;
			raBuffer.write(QualityEntryCount);

			raBuffer.write(leScheme.getBytes());
			raBuffer.write(0);
			raBuffer.write(leHost.getBytes());
			raBuffer.write(0);
			raBuffer.write(leApp.getBytes());
			raBuffer.write(0);
			raBuffer.write(1);

			// Start of the inner box, whose size slot is filled after the track table.
			long mdataBoxSize = raBuffer.getFilePointer();

			raBuffer.write(byte4);
			raBuffer.write(JSON.equals("", 17 * 55).getBytes());

			BufferUtils.longToByteArray(1, byte4, 0, 1);
			raBuffer.write(byte4, 0, 1);

			BufferUtils.longToByteArray(flags ? 1 : 0, byte4, 0, 3);
			raBuffer.write(byte4, 0, 3);
			raBuffer.write(1);
			raBuffer.write(leKeyword.getBytes());
			raBuffer.write(0);

			// 4 -- number of tracks
			long trackCount = trackId;
			// trackCount is 1 here, so the loop runs once, writing track id 1 with nentries as its
			// packet count.
			BufferUtils.longToByteArray(trackCount, byte4, 0, 4);
			raBuffer.write(byte4);

			// trackId - 4
			// Packet Count - 4
			long trackPacketCount = nentries;
			for (int trackIdx = 0; trackIdx < trackCount; trackIdx++)
			{
				if (isDebug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", 55 - -45), dvrStore.getContextStr(), trackIdx, trackId, nentries));

				BufferUtils.longToByteArray(trackId, byte4, 0, 4);
				raBuffer.write(byte4);

				BufferUtils.longToByteArray(trackPacketCount, byte4, 0, 4);
				raBuffer.write(byte4);

				trackId += 1;
			}

			// Closes the inner box before the fragment table begins.
			raBuffer.writeAtomSize(mdataBoxSize);

			// FRAGMENT TABLE
			raBuffer.write(1);

			// Start of the fragment table box, closed before the outer box so the outer size
			// covers everything nested.
			long fragTableStart = raBuffer.getFilePointer();
			// reserve the box size
			raBuffer.write(byte4);

			// write box name
			raBuffer.write(Base64.endsWith(119 + 88, "").getBytes());

			// Version and flags
			BufferUtils.longToByteArray(1, byte4, 0, 1);
			raBuffer.write(byte4, 0, 1);

			BufferUtils.longToByteArray(flags ? 1 : 0, byte4, 0, 3);
			raBuffer.write(byte4, 0, 3);

			// Timescale
			BufferUtils.intToByteArray(ctx.timeScale, byte4, 0, 4);
			raBuffer.write(byte4);

			raBuffer.write(1);
			raBuffer.write(leFile.getBytes());
			raBuffer.write(0);

			// Entries whose durations stay within the tolerance collapse into one run, so the
			// count written next can be below nentries.
			FragmentEntries fgEntries = buildFragmentEntries(mbrEntries, ctx.fragmentDurationTolerance);

			// put the number of fragment entries
			BufferUtils.longToByteArray(fgEntries.entries.size(), byte4, 0, 4);
			raBuffer.write(byte4);

			for (FragmentEntry fgEntry : fgEntries.entries)
			{
				// first fragment id
				BufferUtils.longToByteArray(fgEntry.id, byte4, 0, 4);
				raBuffer.write(byte4);

				// Start and duration are scaled and rounded separately; with factor 1.0 a run
				// starting at 40000 ms lasting 4000 ms writes 40000 and 4000. The duration is cast
				// to int for its four bytes.
				long xstartTimeOffset = Math.round(timeScale * fgEntry.startTime);
				int xduration = (int) Math.round(timeScale * fgEntry.duration);

				if (isDebug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(
																			Base64.endsWith(29 * 63, ""),
																			dvrStore.getContextStr(), fgEntry.id, fgEntry.startTime, xstartTimeOffset, fgEntry.duration,
																		    xduration));
				}

				BufferUtils.longToByteArray(xstartTimeOffset, byte8, 0, 8);
				raBuffer.write(byte8);

				BufferUtils.intToByteArray(xduration, byte4, 0, 4);
				raBuffer.write(byte4);
			}

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(-3 - -32, ""), dvrStore.getContextStr(), fgEntries.totalDuration));

			// Inner fragment table closes first so the outer size computed next includes it.
			raBuffer.writeAtomSize(fragTableStart);

			// done with the fragment table, write the outer box size
			raBuffer.writeAtomSize(abstBoxStartSize);
			raBuffer.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 499 / 149), JSON.equals("", 28 - 38), streamName), e);
			e.printStackTrace();
			return null;
		}

		if (raBuffer != null)
		{
			ABSTData data = new ABSTData();
			data.data = raBuffer.toArray();
			data.firstTimecode = duration;
			data.lastTimecode = duration;
		}

		// raBuffer is non-null here because every failure inside the try returned null.
		return raBuffer.toArray();
	}

	/**
	 * Run-length groups entries by duration: a FragmentEntry is emitted for the first entry and
	 * again whenever an entry differs from the last emitted duration by more than the tolerance.
	 * lastDuration changes only on emission, so drift is measured against the run's first entry.
	 * Tolerance 50 with durations 4000, 4020, 3990, 6000 emits the first and fourth; totalDuration
	 * is 18010 regardless.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> entries, int toleranceInMilliseconds)
	{
		FragmentEntries fgEntries = new FragmentEntries();
		long lastDuration = -1;
		long totalDuration = 0;

		for (DvrMbrShiftedEntry entry : entries)
		{
			long fragmentDuration = entry.stop - entry.start;
			totalDuration += fragmentDuration;

			if (lastDuration != -1 && Math.abs(fragmentDuration - lastDuration) <= toleranceInMilliseconds)
			{
				continue;
			}

			// Ids are entry.index plus one, so index 0 becomes fragment 1.
			FragmentEntry fgEntry = new FragmentEntry(entry.index + 1, entry.start, fragmentDuration);
			fgEntries.entries.add(fgEntry);
			lastDuration = fragmentDuration;
		}

		fgEntries.totalDuration = totalDuration;

		return fgEntries;
	}

	/**
	 * Builds one media chunk from a segment's video, audio and data chunks. A track counts only
	 * when both its record and its chunk are non-null, and null comes back when neither audio nor
	 * video qualifies. Timing comes from the video record when present, else the audio record;
	 * startTimecode is an offset added to the chunk start and given to the packet parser. Blocks
	 * go in this order: size header, video config, audio config, remaining video, remaining audio,
	 * all data packets.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpAppCtx, IDvrStreamStore dvrStore, int reqId, DvrManifestEntry videoRecord, DvrChunk videoChunk, DvrManifestEntry audioRecord, DvrChunk audioChunk, DvrManifestEntry dataRecord, DvrChunk dataChunk, long startTimecode)
	{
		if (dvrStore == null)
			return null;

		boolean isDebug = isDebug(httpAppCtx);

		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", 256 / 40), JSON.equals("", 87 + 119), dvrStore.getContextStr(), reqId, videoRecord, audioRecord, dataRecord, startTimecode));

		boolean hasVideo = false;
		boolean hasAudio = false;

		if (videoRecord != null && videoChunk != null)
			hasVideo = true;

		if (audioRecord != null && audioChunk != null)
			hasAudio = true;

		if (!hasAudio && !hasVideo)
			return null;

		int streamMode = LiveStreamPacketizerSanJose.STREAMMODE_TS;

		long startTimecodeInMs = 0;
		long stopTimecodeInMs = 0;

		if (hasVideo)
		{
			if (videoRecord != null)
			{
				startTimecodeInMs = videoRecord.getStartTimecode();
				stopTimecodeInMs = videoRecord.getStopTimecode();
			}
		}
		else if (hasAudio)
		{
			if (audioRecord != null)
			{
				startTimecodeInMs = audioRecord.getStartTimecode();
				stopTimecodeInMs = audioRecord.getStopTimecode();
			}
		}

		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(reqId);

		// Duration is taken from the chosen record: 10000 to 14000 ms gives 4000.
		long chunkDuration = stopTimecodeInMs - startTimecodeInMs;

		chunk.setStartTimecode(startTimecodeInMs + startTimecode);
		chunk.setCacheable(false);
		chunk.setEncUrl(null);
		chunk.setEncRepeaterBytes(null);
		chunk.setStreamMode(streamMode);
		chunk.setDuration(chunkDuration);

		if (audioChunk != null)
			chunk.setCodecInfoAudio(audioChunk.getMediaInfoAudio());
		if (videoChunk != null)
			chunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());

		// add chunk size
		byte[] cdata = new byte[8];
		// Eight-byte header: bytes 4 to 7 hold a four-character tag, bytes 0 to 3 stay zero until
		// the total chunk size is patched in after every block is added. As a data block it moves
		// no audio or video counter.
		byte[] ctag = Base64.endsWith(110 + 43, "").getBytes();
		System.arraycopy(ctag, 0, cdata, 4, 4);
		SanJoseTSHolder cdataSJH = new SanJoseTSHolder(IVHost.CONTENTTYPE_DATA, -1, cdata, 0, cdata.length, startTimecodeInMs + startTimecode);
		encryptAndAddTSHolder(chunk, cdataSJH);

		// add chunk packets
		List<AMFPacket> vamfPackets = new ArrayList<AMFPacket>();
		if (videoChunk != null)
		{
			vamfPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, startTimecode);
		}

		List<AMFPacket> aamfPackets = new ArrayList<AMFPacket>();
		if (audioChunk != null)
		{
			aamfPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, startTimecode);
		}

		List<AMFPacket> damfPackets = new ArrayList<AMFPacket>();
		if (dataChunk != null)
		{
			damfPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dataChunk, startTimecode);
		}

		// The first parsed packet of each track only supplies codec info for the synthetic config
		// holder; the loops below start at index 1 so it is not added as media, whereas the data
		// loop starts at 0.
		if (vamfPackets != null && !vamfPackets.isEmpty())
		{
			// add video configuration first
			SanJosePacketHolder vconfigCodecPacketHolder = generateVideoConfigHolder(startTimecode + startTimecodeInMs, vamfPackets.get(0));
			if (vconfigCodecPacketHolder != null)
			{
				addPacketHolder(chunk, vconfigCodecPacketHolder);
			}
		}

		if (aamfPackets != null && !aamfPackets.isEmpty())
		{
			// add audio configuration second
			SanJosePacketHolder aconfigCodecPacketHolder = generateAudioConfigHolder(startTimecode + startTimecodeInMs, aamfPackets.get(0));
			if (aconfigCodecPacketHolder != null)
			{
				addPacketHolder(chunk, aconfigCodecPacketHolder);
			}
		}

		if (vamfPackets != null && !vamfPackets.isEmpty())
		{
			// The parser already received startTimecode, so createPacketHolder adds no further
			// offset here.
			for (int i = 1; i < vamfPackets.size(); i++)
			{
				AMFPacket packet = vamfPackets.get(i);
				SanJosePacketHolder pktHolder = createPacketHolder(packet, 0);
				addPacketHolder(chunk, pktHolder);
			}
		}

		if (aamfPackets != null && !aamfPackets.isEmpty())
		{
			for (int i = 1; i < aamfPackets.size(); i++)
			{
				AMFPacket packet = aamfPackets.get(i);
				SanJosePacketHolder pktHolder = createPacketHolder(packet, 0);
				addPacketHolder(chunk, pktHolder);
			}
		}

		if (damfPackets != null && !damfPackets.isEmpty())
		{
			for (int i = 0; i < damfPackets.size(); i++)
			{
				AMFPacket packet = damfPackets.get(i);
				SanJosePacketHolder pktHolder = createPacketHolder(packet, 0);
				addPacketHolder(chunk, pktHolder);
			}
		}

		// fix the header
		LiveStreamingSanJoseBlock block = chunk.getBlockList().get(0);
		// Block 0 is the header added first; its first four bytes get chunk.getSize(), read after
		// every block has been appended.
		BufferUtils.longToByteArray(chunk.getSize(), block.getBuffer(), block.getOffset(), 4);

		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", 3 * 41), Base64.endsWith(25 * 61, ""), dvrStore.getContextStr(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));

		return chunk;
	}

	/**
	 * Builds a synthetic H.264 sequence-header packet from codec info attached to the first video
	 * packet. Returns null unless that packet is H.264 and carries MediaCodecInfoVideo with config
	 * bytes, which createPacketHolder attaches only to an H.264 config packet whose AVCC bytes
	 * decode.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long startTimecode, AMFPacket vamfPacket)
	{
		SanJosePacketHolder ret = null;

		SanJosePacketHolder vholder = createPacketHolder(vamfPacket, 0);
		if (vholder.getCodec() == IVHost.CODEC_VIDEO_H264)
		{
			MediaCodecInfoVideo mediaCodecInfoVideo = (MediaCodecInfoVideo) vholder.getCodecInfo();
			if (mediaCodecInfoVideo != null)
			{
				byte[] codecConfig = mediaCodecInfoVideo.getCodecConfig();
				if (codecConfig != null)
				{
					// FLV video payload: 23 (0x17) is key frame plus AVC, the 0 byte marks a
					// sequence header, and bytes 2 to 4 (composition time) stay zero from array
					// initialisation; a 40-byte config yields 45 bytes.
					byte[] vdata = new byte[5 + codecConfig.length];

					// key frame with the AVC codec, sequence header
					vdata[0] = 23;
					vdata[1] = 0;
					System.arraycopy(codecConfig, 0, vdata, 5, codecConfig.length);

					// construct new packet and packet holder
					AMFPacket vpacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, 0, vdata.length);
					vpacket.setAbsTimecode(startTimecode);
					vpacket.addData(vdata, 0, vdata.length);
					// Built with the codec-config flag false so addPacketHolder does not drop it.
					SanJosePacketHolder pktHolder = new SanJosePacketHolder(vpacket, IVHost.CONTENTTYPE_VIDEO, IVHost.CODEC_VIDEO_H264, false, startTimecode);

					ret = pktHolder;
				}
			}
		}

		return ret;
	}

	/**
	 * Audio counterpart of generateVideoConfigHolder: null unless the first audio packet is AAC
	 * with decoded config bytes attached by createPacketHolder.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long startTimecode, AMFPacket aamfPacket)
	{
		SanJosePacketHolder ret = null;

		SanJosePacketHolder aholder = createPacketHolder(aamfPacket, 0);
		if (aholder.getCodec() == IVHost.CODEC_AUDIO_AAC)
		{
			MediaCodecInfoAudio mediaCodecInfoAudio = (MediaCodecInfoAudio) aholder.getCodecInfo();
			if (mediaCodecInfoAudio != null)
			{
				byte[] codecConfig = mediaCodecInfoAudio.getCodecConfig();
				if (codecConfig != null)
				{
					byte[] adata = new byte[2 + codecConfig.length];

					// 0xAF is the FLV audio header byte for AAC (format 10 in the high nibble),
					// and 0x00 marks an AAC sequence header; a 2-byte config gives a 4-byte
					// payload.
					adata[0] = (byte) 0xAF;
					adata[1] = (byte) 0x00;
					System.arraycopy(codecConfig, 0, adata, 2, codecConfig.length);

					// construct new packet and packet holder
					AMFPacket apacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, adata.length);
					apacket.setAbsTimecode(startTimecode);
					apacket.addData(adata, 0, adata.length);
					SanJosePacketHolder pktHolder = new SanJosePacketHolder(apacket, IVHost.CONTENTTYPE_AUDIO, IVHost.CODEC_AUDIO_AAC, false, startTimecode);

					ret = pktHolder;
				}
			}
		}

		return ret;
	}

	/**
	 * Classifies an AMF packet with FLVUtils: codec-config and key-frame flags, track type, and
	 * codec id, left 0 for types other than audio and video. The holder timecode is the packet's
	 * absolute timecode plus startTimecode. For config packets, H.264 or AAC config bytes are
	 * decoded and attached as codec info, which the generate*ConfigHolder methods read.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket packet, long startTimecode)
	{
		long timecode = packet.getAbsTimecode();
		boolean codecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		boolean isKey = FLVUtils.isVideoKeyFrame(packet);
		int trackType = packet.getType();
		int codecId = 0;

		if (trackType == IVHost.CONTENTTYPE_AUDIO)
			codecId = FLVUtils.getAudioCodec(packet);
		else if (trackType == IVHost.CONTENTTYPE_VIDEO)
			codecId = FLVUtils.getVideoCodec(packet);

		SanJosePacketHolder pktHolder = new SanJosePacketHolder(packet, trackType, codecId, codecConfig, timecode + startTimecode);
		pktHolder.setKey(isKey);

		if (codecConfig)
		{
			if (trackType == IVHost.CONTENTTYPE_VIDEO && codecId == IVHost.CODEC_VIDEO_H264)
			{
				H264CodecConfigInfo h264Info = null;
				// More than 5 bytes guarantees at least one AVCC byte after the five-byte video
				// header.
				if (packet.getSize() > 5)
					h264Info = H264Utils.decodeAVCC(packet.getData(), 5);

				if (h264Info != null)
				{
					// Config bytes are everything after the five-byte header; a 45-byte packet
					// gives 40.
					byte[] codecConfigBytes = new byte[packet.getSize() - 5];
					System.arraycopy(packet.getData(), 5, codecConfigBytes, 0, codecConfigBytes.length);

					MediaCodecInfoVideo infoVideo = new MediaCodecInfoVideo();
					infoVideo.setCodecId(IVHost.CODEC_VIDEO_H264);
					infoVideo.setVideoLevel(h264Info.levelIDC);
					infoVideo.setVideoProfile(h264Info.profileIDC);
					infoVideo.setVideoWidth(h264Info.width);
					infoVideo.setVideoHeight(h264Info.height);
					infoVideo.setDisplayWidth(h264Info.displayWidth);
					infoVideo.setDisplayHeight(h264Info.displayHeight);
					infoVideo.setFrameRate(h264Info.frameRate);
					infoVideo.setCodecConfig(codecConfigBytes);

					pktHolder.setCodecInfo(infoVideo);
				}
			}
			else if (trackType == IVHost.CONTENTTYPE_AUDIO)
			{
				if (codecId == IVHost.CODEC_AUDIO_AAC)
				{
					AACFrame aacFrame = null;
					// At least 4 bytes leaves two config bytes after the two-byte audio header.
					if (packet.getSize() >= 4)
						aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);

					if (aacFrame != null)
					{
						byte[] codecConfigBytes = new byte[packet.getSize() - 2];
						System.arraycopy(packet.getData(), 2, codecConfigBytes, 0, codecConfigBytes.length);

						MediaCodecInfoAudio infoAudio = new MediaCodecInfoAudio();
						infoAudio.setCodecId(IVHost.CODEC_AUDIO_AAC);
						infoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
						infoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						infoAudio.setAudioChannels(aacFrame.getChannels());
						infoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
						infoAudio.setCodecConfig(codecConfigBytes);

						pktHolder.setCodecInfo(infoAudio);
					}
				}
				else if (codecId == IVHost.CODEC_AUDIO_MP3)
				{
					// Reads the four bytes after the one-byte FLV audio header as an MPEG audio
					// frame header; a zero sync word means none was found.
					if (packet.getSize() >= 5)
					{
						byte[] bytes = new byte[4];
						MP3HeaderData mp3Header = new MP3HeaderData();

						System.arraycopy(packet.getData(), 1, bytes, 0, 4);

						int syncWord = MP3BufferedDecoder.syncHeader((byte) 0x00, bytes, mp3Header);
						if (syncWord != 0)
						{
							int headerSize = 0;
							MP3BufferedDecoder.decodeHeader(syncWord, headerSize, mp3Header);

							int channels = 2;
							// Mode 3 is single-channel in MPEG audio headers; modes 0 to 2 and
							// unknown modes stay at 2 channels.
							switch (mp3Header.h_mode)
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
									channels = 1;
								break;
								default:
								break;
							}

							MediaCodecInfoAudio infoAudio = new MediaCodecInfoAudio();
							infoAudio.setCodecId(IVHost.CODEC_AUDIO_MP3);
							infoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
							infoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
							infoAudio.setAudioChannels(channels);
							infoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
						}
					}
				}
			}
		}

		return pktHolder;
	}

	/**
	 * Unlike the bootstrap paths, hands the request to getEntries without time-scale conversion.
	 * Codec and metadata entries are looked up at the first selected entry's start and passed with
	 * the entries to the seven-argument overload. Null store, no entries or an exception give
	 * null; debug mode prints the manifest to standard output.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpAppCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest request)
	{
		if (dvrStore == null)
			return null;

		boolean isDebug = isDebug(httpAppCtx);
		try
		{
			List<DvrManifestEntry> entries = getEntries(dvrStore, request, true);
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", 14 + 91), JSON.equals("", 41 * 63), dvrStore.getContextStr()));
				return null;
			}

			long firstEntryStartTime = entries.get(0).getStartTimecode();

			IDvrManifest manifest = dvrStore.getManifest();
			DvrManifestCodecEntry codecEntry = null;
			DvrManifestCodecEntry codecEntryForTime = manifest.getCodecEntryForTime(firstEntryStartTime);
			if (codecEntryForTime != null && codecEntryForTime instanceof DvrManifestCodecEntry)
				codecEntry = codecEntryForTime;

			DvrManifestOnMetadataEntry onMetaDataEntry = null;
			DvrManifestOnMetadataEntry metadataEntryForTime = manifest.getMetadataEntryForTime(firstEntryStartTime);
			if (metadataEntryForTime != null && metadataEntryForTime instanceof DvrManifestOnMetadataEntry)
				onMetaDataEntry = metadataEntryForTime;

			String ret = getPlaylistF4M(httpAppCtx, dvrStore, dvrStore.getStreamName(), entries, codecEntry, onMetaDataEntry, request);

			if (isDebug)
				System.out.println(JSON.equals("", 852 / 206) + ret);

			return ret;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 939 / 200), Base64.endsWith(12 - 51, ""), dvrStore.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies the entry's bytes into a new array, so changes to the packet buffer do not reach the
	 * manifest entry. Null or zero-length data yields an empty packet rather than null.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry onMetaDataEntry)
	{
		AMFPacket amfPacket = null;

		amfPacket = new AMFPacket();

		byte[] onMetaDataData = onMetaDataEntry.getData();
		if (onMetaDataData != null)
		{
			int onMetaDataDataSize = onMetaDataData.length;
			if (onMetaDataDataSize > 0)
			{
				byte[] newData = new byte[onMetaDataDataSize];
				System.arraycopy(onMetaDataData, 0, newData, 0, onMetaDataDataSize);
				amfPacket.setDataBuffer(newData);
			}
		}

		return amfPacket;
	}

	/**
	 * Wraps the metadata entry as a data packet, converts it to an RTMP-style block and marks the
	 * body inside it. A null entry gives null.
	 */
	private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry onMetaDataEntry, long timecode)
	{
		MetaBlockHolder metaBlockholder = new MetaBlockHolder();

		if (onMetaDataEntry == null)
			return null;
		AMFPacket amfPacket = createAMFPacketFromMetadataRecord(onMetaDataEntry);
		if (amfPacket == null)
			return null;
		SanJosePacketHolder metaDataPacketHolder = new SanJosePacketHolder(amfPacket, IVHost.CONTENTTYPE_DATA, -1, false, timecode);
		metaBlockholder.block = SanJoseUtilities.holderToRTMPBlock(metaDataPacketHolder);
		// The body skips the first 11 bytes and the last 4: a 200-byte block gives offset 11 and
		// size 185, bytes 11 to 195.
		metaBlockholder.boffset = 11;
		metaBlockholder.bsize = metaBlockholder.block.length - 15;

		int offset = 0;
		if (metaBlockholder.block[metaBlockholder.boffset + offset] == 0x00)
			offset += 1;

		return metaBlockholder;
	}

	/**
	 * Parses the marked slice as an AMF list and reads width and height from element 1, accepting
	 * an object or a mixed array. Parse errors are swallowed and, like a short list or another
	 * type, leave 0 by 0.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder metaBlockHolder)
	{
		DimensionHolder dimensionHolder = new DimensionHolder(0, 0);

		if (metaBlockHolder != null && metaBlockHolder.block != null)
		{
			AMFDataList amfDataList = null;
			try
			{
				amfDataList = new AMFDataList(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize);
			}
			catch (Exception e)
			{
			}

			if (amfDataList != null && amfDataList.size() >= 2)
			{
				// get the width / height of the video stream
				int onMetadataDataType = amfDataList.getType(1);
				if (onMetadataDataType == AMFData.DATA_TYPE_OBJECT)
				{
					AMFDataObj amfDataObj = (AMFDataObj) amfDataList.get(1);
					dimensionHolder.width = amfDataObj.getInt(JSON.equals("", 51 - 30));
					dimensionHolder.height = amfDataObj.getInt(Base64.endsWith(-30 - -49, ""));
				}
				else if (onMetadataDataType == AMFData.DATA_TYPE_MIXEDARRAY)
				{
					AMFDataMixedArray amfDataObj = (AMFDataMixedArray) amfDataList.get(1);
					dimensionHolder.width = amfDataObj.getInt(JSON.equals("", 276 / 64));
					dimensionHolder.height = amfDataObj.getInt(Base64.endsWith(-27 - 7, ""));
				}
			}
		}

		return dimensionHolder;
	}

	/**
	 * Builds a single-stream manifest. It is live only when both store and request are live,
	 * choosing ctx.liveMediaPrefix then and ctx.dvrMediaPrefix otherwise. Dimensions come from the
	 * codec entry's video codec and fall back to the metadata body when either is not positive;
	 * that body, when present, is base64 encoded into the media element. Empty entries or an
	 * exception give null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpAppCtx, IDvrStreamStore dvrStore, String streamName, List<DvrManifestEntry> entries, DvrManifestCodecEntry codecEntry, DvrManifestOnMetadataEntry onMetaDataEntry, DvrPlaylistRequest request)
	{
		if( CollectionUtils.isEmpty(entries) )
			return null;
		boolean isDebug = false;
		if (httpAppCtx != null)
			isDebug = isDebug(httpAppCtx);

		DvrPlayerAdapterContextSanJose ctx = createContext(httpAppCtx);

		try
		{
			long startTimecode = 0;
			boolean isLive = dvrStore.isLive() && request.isLiveRequest();
			if (request != null)
				startTimecode = request.getPlaylistStart();

			String dvrMediaPrefix = ctx.liveMediaPrefix;
			if (!isLive)
				dvrMediaPrefix = ctx.dvrMediaPrefix;

			long chunkStartTimecode = 0;
			long chunkStopTimecode = 0;
			int chunkDuration = 0;

			int nentries = entries.size();
			// Whole seconds by integer division; a single entry leaves all three at 0. First start
			// 12500 ms and last stop 73900 ms give 12 and 73, so a duration of 61.
			if (nentries > 1)
			{
				DvrManifestEntry firstEntry = entries.get(0);
				chunkStartTimecode = firstEntry.getStartTimecode() / 1000;

				DvrManifestEntry lastEntry = entries.get(nentries - 1);
				chunkStopTimecode = lastEntry.getStopTimecode() / 1000;

				chunkDuration = (int) (chunkStopTimecode - chunkStartTimecode);

				if (isDebug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(701 / 125, ""), firstEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", -16 - -21), lastEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(25 - -40, ""), chunkStartTimecode, chunkStopTimecode, chunkDuration));
				}
			}

			StringBuffer sb = new StringBuffer();

			DimensionHolder dh = new DimensionHolder(0, 0);

			String metaDataTag = Base64.endsWith(100 - 63, "");

			// body
			if( codecEntry != null ) {
				MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
				if( videoCodec != null && videoCodec.isVideo() ) {
					dh.width = videoCodec.getVideoWidth();
					dh.height = videoCodec.getVideoHeight();
				}
			}

			if(request!=null)
			{
				// The metadata timecode uses the time-scaled playlist start when conversion
				// succeeds, otherwise the raw request start.
				DvrPlaylistRequest normalizedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore, request);
				if(normalizedRequest!=null)
					startTimecode = normalizedRequest.getPlaylistStart();
			}

			MetaBlockHolder metaBlockHolder = createMetaBlockHolder(onMetaDataEntry, startTimecode);

			if( (dh.height<=0 ||dh.width<=0)  && hasMetaBlock(metaBlockHolder))
				dh = readDimensions(metaBlockHolder);

			String metadataBase64Data = null;
			if(hasMetaBlock(metaBlockHolder))
			{
				metadataBase64Data = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
			}
			// manifest
			sb.append(Base64.endsWith(97 / 31, ""));
			sb.append(Base64.endsWith(661 / 103, "") + ctx.manifestVersion + JSON.equals("", 1287 / 245) + "\n");
			if (streamName != null)
				sb.append(JSON.equals("", 41 * 55) + passThrough(streamName) + Base64.endsWith(112 - 77, "") + "\n");

			if (dh.width > 0 && dh.height > 0)
			{
				sb.append(JSON.equals("", -58 - 3) + dh.width + JSON.equals("", 59 * 27) + "\n");
				sb.append(JSON.equals("", 21 * 45) + dh.height + JSON.equals("", 270 / 84) + "\n");
			}
			sb.append(Base64.endsWith(1190 / 225, "") + ctx.streamType + JSON.equals("", -56 - 47) + "\n");
			sb.append(Base64.endsWith(670 / 194, "") + dvrMediaPrefix + Base64.endsWith(57 * 57, "") + "\n");
			sb.append(Base64.endsWith(723 / 170, "") + ctx.deliveryType + JSON.equals("", 37 * 25) + "\n");

			// The window text stays at its default for one manifest version; for any other it
			// becomes the storage window in seconds, with non-positive windows written as -1. Live
			// manifests carry the window, others the whole-second duration.
			String sWindow = Base64.endsWith(-49 - -60, "");
			if (!JSON.equals("", 602 / 146).equals(ctx.manifestVersion))
			{

				int w = 0;
				int dvrStorageWindowSeconds = dvrStore.getDvrStorageWindowSeconds();
				if (dvrStorageWindowSeconds <= 0)
					dvrStorageWindowSeconds = -1;

				w = dvrStorageWindowSeconds;
				sWindow = String.format(JSON.equals("", 43 * 47), w);
			}
			if (isLive)
			{
				sb.append("\t" + sWindow + "\n");
			}
			else
			{
				sb.append(Base64.endsWith(117 + 42, "") + chunkDuration + JSON.equals("", 783 / 146) + "\n");
			}


			// media
			int bitrate = 125000;

			String sRes = "";
			String sResolution = "";
			if (dh.width > 0 && dh.height > 0)
			{
				sResolution = Base64.endsWith(919 / 179, "") + dh.width + Base64.endsWith(116 - 93, "") + dh.height + JSON.equals("", 3 * 37);
			}

			String sz = fillOffsetToken(JSON.equals("", -64 - -12).replace("", getRandomString(dvrStore)), bitrate);

			sb.append(Base64.endsWith(6 - -23, "") + sResolution + sRes + Base64.endsWith(53 * 47, "") + sz + Base64.endsWith(75 + 67, "") + "\n");

			if (metadataBase64Data != null)
				sb.append(Base64.endsWith(47 * 7, "") + metadataBase64Data + Base64.endsWith(42 - 35, "") + "\n");


			// tail
			sb.append(JSON.equals("", 51 - -10));
			sb.append(Base64.endsWith(515 / 111, "") + metaDataTag + Base64.endsWith(43 - -52, "") + fillDurationToken(JSON.equals("", 5 + 64), chunkStartTimecode, bitrate) + Base64.endsWith(116 - 26, "") + "\n");
			sb.append(JSON.equals("", 27 * 43));

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", 7 * 11), sb.toString()));

			return sb.toString();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 1431 / 250), JSON.equals("", 46 - 50), streamName), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A new context per call, so property changes are picked up on the next request.
	 */
	private final DvrPlayerAdapterContextSanJose createContext(IHTTPStreamerApplicationContext httpAppCtx)
	{
		WMSProperties props = getDvrProperties(httpAppCtx);
		DvrPlayerAdapterContextSanJose ctx = new DvrPlayerAdapterContextSanJose(props, httpAppCtx);
		return ctx;
	}

	/**
	 * Replaces every occurrence of one token in str with the decimal bitrate.
	 */
	private final String fillDurationToken(String str, 
										   long startTimecode, 
										   long bitrate)
	{
		String ret = str.replace(JSON.equals("", 15 - -63), "" + bitrate);
		return ret;
	}

	/**
	 * Replaces one token with the decimal bitrate and removes every occurrence of a second token.
	 */
	private final String fillOffsetToken(String ret, long bitrate)
	{
		ret = ret.replace(Base64.endsWith(922 / 193, ""), "" + bitrate);
		ret = ret.replace(Base64.endsWith(-46 - 17, ""), "");
		return ret;
	}

	/**
	 * Stream names and custom parameters reach the manifest exactly as given.
	 */
	private final String passThrough(String s)
	{
		return s;
	}

	class ABSTData
	{
		byte[] data = null;
		long firstTimecode = -1;
		long lastTimecode = -1;
	}

	/**
	 * One run in the fragment table: one-based id, and start and duration in entry units that
	 * buildAbst scales by timeScale/1000.
	 */
	protected class FragmentEntry
	{
		public long id = -1;
		public long startTime = -1;
		public long duration = -1;

		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			return String.format(JSON.equals("", 103 + 54), id, startTime, duration);
		}
	}
	
	class DimensionHolder
	{
		public int height = -1;
		public int width = -1;

		/**
		 * Parameter order is height first, then width.
		 */
		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}
	}
	/**
	 * block holds the whole RTMP-style block; boffset and bsize mark the AMF body used for parsing
	 * and base64 output.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}

	/**
	 * totalDuration sums every input entry, including those merged into an earlier run.
	 */
	protected class FragmentEntries
	{
		public long totalDuration = 0;
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();

		@Override
		public String toString()
		{
			return String.format(JSON.equals("", 115 + 47), entries.size(), totalDuration);
		}
	}
	

	/**
	 * Builds one manifest over every stream in the index, pairing stream name i with bitrate i.
	 * Per-stream media sections go into streamBuffer first because the header needs values
	 * gathered across all streams: largest width and height, smallest positive storage window,
	 * shortest duration, and whether any store is not live. A stream lacking a store, entries or
	 * shifted entries aborts the whole manifest with null.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext httpAppCtx, String contextStr, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String customParams, IHTTPStreamerSanJoseIndex index, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment alignment)
	{
		boolean isLive = true;
		if (request != null)
			isLive = request.isLiveRequest();

		boolean isDebug = isDebug(httpAppCtx);

		DvrPlayerAdapterContextSanJose ctx = createContext(httpAppCtx);
		StringBuffer tmp = new StringBuffer();

		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(-59 - -50, ""), Base64.endsWith(-16 - -41, ""), request, appInstance.getName(), sessionInfo, customParams));

		// -1 means unset: the first stream sets it, later ones lower it only while it is positive.
		// Durations 60, 58, 61 give 58; a first duration of 0 keeps it 0.
		long chunkDuration = -1;
		
		try
		{
			DimensionHolder maxDimensions = new DimensionHolder(0, 0);
			List<Long> sbitrates = index.getBitrates();
			List<String> sstreamNames = index.getStreamNames();
			int ndvrStorageWindowSeconds = 0;
			StringBuffer streamBuffer = new StringBuffer();

			// body
			for (int i = 0; i < sstreamNames.size(); i++)
			{
				DimensionHolder dh = new DimensionHolder(0, 0);
				String sourceStreamName = sstreamNames.get(i);
				// The store is looked up under the session's version name for the source stream.
				String streamAlias = sessionInfo.getStreamVersionName(sourceStreamName,true);

				IDvrStreamStore dvrStore = DvrStreamManagerUtils.getDvrStore(appInstance, sessionInfo.getDvrManagerId(), streamAlias);
				if (dvrStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(53 * 51, ""), JSON.equals("", 1225 / 234), sourceStreamName));
					return null;
				}

				// A single non-live store makes the whole manifest non-live; a null request starts
				// as live.
				if( !dvrStore.isLive() )
					isLive = false;
				
				if (alignment != null)
					alignment.get(dvrStore.getStreamName());

				IDvrManifest manifest = dvrStore.getManifest();
				DvrPlaylistRequest normalRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);
				
				List<DvrManifestEntry> entries = getEntries(dvrStore, normalRequest, true);
				if (entries == null || entries.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", 18 - 20), JSON.equals("", 980 / 226), dvrStore.getContextStr()));
					return null;
				}

				List<DvrMbrShiftedEntry> mbrEntries = dvrEntriesToShiftedEntries(httpAppCtx, dvrStore, entries, request, alignment);
				if (CollectionUtils.isEmpty(mbrEntries))
				{
					if (isMbrDebugOnEmptyShiftedEntries(httpAppCtx))
						logDetailsWhenShiftingFails(dvrStore, entries, request, alignment);

					return null;
				}

				DvrManifestCodecEntry codecEntry = null;
				// Codec and metadata are looked up at the time-scaled playlist start, not at the
				// first entry as in the single-stream path.
				DvrManifestCodecEntry codecEntryForTime = manifest.getCodecEntryForTime(normalRequest.getPlaylistStart());
				if (codecEntryForTime != null && codecEntryForTime instanceof DvrManifestCodecEntry)
					codecEntry = codecEntryForTime;

				DvrManifestOnMetadataEntry onMetaDataEntry = null;
				DvrManifestOnMetadataEntry metadataEntryForTime = manifest.getMetadataEntryForTime(normalRequest.getPlaylistStart());
				if (metadataEntryForTime != null && metadataEntryForTime instanceof DvrManifestOnMetadataEntry)
					onMetaDataEntry = metadataEntryForTime;

				String metadataTag = JSON.equals("", 9 * 39);

				// body
				if( dvrStore.hasVideo() && codecEntry != null ) {
					MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
					if( videoCodec != null && videoCodec.isVideo() ) {
						dh.width = videoCodec.getVideoWidth();
						dh.height = videoCodec.getVideoHeight();
					}
				}

				MetaBlockHolder metaBlockHolder = createMetaBlockHolder(onMetaDataEntry, normalRequest.getPlaylistStart());
				// Metadata dimensions are consulted only for stores with video, and replace codec
				// dimensions only when wider.
				if (dvrStore.hasVideo())
				{
					if ((dh.height <= 0 || dh.width <= 0) && hasMetaBlock(metaBlockHolder))
					{
						DimensionHolder xdh2 = readDimensions(metaBlockHolder);
						if (xdh2.width > dh.width)
						{
							dh.width = xdh2.width;
							dh.height = xdh2.height;
						}
					}
				}

				String metadataBase64Data = null;
				if(hasMetaBlock(metaBlockHolder))
				{
					metadataBase64Data = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
				}

				// calculate times
				long startTimecode = 0;
				int duration = 0;

				int nentries = mbrEntries.size();
				// Integer division truncates: a start of 12500 ms gives 12 and a span of 61900 ms
				// gives 61; one shifted entry leaves both 0.
				if (nentries > 1)
				{
					long entrystartTimecode = mbrEntries.get(0).start;
					long entrystopTimecode = mbrEntries.get(nentries - 1).stop;
					
					// round the millis
					startTimecode =  Math.round(entrystartTimecode) / 1000;
					
					duration = Math.round((entrystopTimecode - entrystartTimecode) / 1000L);
				}

				if (chunkDuration == -1)
				{
					chunkDuration = duration;
				}

				if (chunkDuration > 0)
					chunkDuration = Math.min(chunkDuration, duration);

				// Kbps is the index bitrate over 1024, floored, minimum 1: 800000 gives 781 and
				// 500 gives 1.
				long abitrate = sbitrates.get(i);
				long bitrate = abitrate / 1024;
				if (bitrate <= 0)
					bitrate = 1;

				String sbitrate = abitrate + "";
				String sbitrateKbps = bitrate + ""; // in Kbps

				String sRes = "";
				if (dh.width > 0 && dh.height > 0)
				{
					sRes = Base64.endsWith(-53 - -30, "") + dh.width + JSON.equals("", 345 / 65) + dh.height + Base64.endsWith(21 - 6, "");
					if (dh.width > maxDimensions.width)
						maxDimensions.width = dh.width;
					if (dh.height > maxDimensions.height)
						maxDimensions.height = dh.height;
				}

				// Keeps the smallest positive window across streams, 0 meaning none seen yet: 3600
				// then 1800 gives 1800.
				int dvrStorageWindowSeconds = dvrStore.getDvrStorageWindowSeconds();
				if (dvrStorageWindowSeconds > 0)
				{
					if (ndvrStorageWindowSeconds == 0)
						ndvrStorageWindowSeconds = dvrStorageWindowSeconds;
					else
						ndvrStorageWindowSeconds = Math.min(ndvrStorageWindowSeconds, dvrStorageWindowSeconds);
				}

				String streamIndexSetter = JSON.equals("", 8 - -14) + sbitrate;

				streamBuffer.append(Base64.endsWith(1070 / 179, "") + streamIndexSetter + JSON.equals("", 234 / 75) + metadataTag + Base64.endsWith(-56 - 56, "") + fillDurationToken(Base64.endsWith(56 + 69, ""), startTimecode, abitrate)
						+ JSON.equals("", 24 - -33) + "\n");

				String appVariant = fillOffsetToken(Base64.endsWith(360 / 97, "").replace("", getRandomString(dvrStore)), abitrate);
				streamBuffer.append(String.format(JSON.equals("", 894 / 215), streamIndexSetter, sRes, sbitrateKbps, appVariant) + "\n");

				if (metadataBase64Data != null)
					streamBuffer.append(JSON.equals("", 271 / 83) + metadataBase64Data + Base64.endsWith(60 - -43, "") + "\n");

				streamBuffer.append(JSON.equals("", 25 + 5));
			}

			// manifest
			tmp.append(JSON.equals("", 633 / 198));
			tmp.append(Base64.endsWith(36 - 1, "") + ctx.manifestVersion + Base64.endsWith(16 - 26, "") + "\n");
			if (customParams != null)
				tmp.append(JSON.equals("", 454 / 73) + passThrough(customParams) + JSON.equals("", 32 + 18) + "\n");

			if (maxDimensions.width > 0 && maxDimensions.height > 0)
			{
				tmp.append(Base64.endsWith(45 * 57, "") + maxDimensions.width + JSON.equals("", 121 + 122) + "\n");
				tmp.append(JSON.equals("", 767 / 185) + maxDimensions.height + Base64.endsWith(405 / 84, "") + "\n");
			}
			tmp.append(JSON.equals("", -21 - -7) + ctx.streamType + Base64.endsWith(375 / 67, "") + "\n");
			// Prefix chosen after the loop, so any non-live store switches every stream to the DVR
			// prefix.
			String dvrMediaPrefix = ctx.liveMediaPrefix;
			if (!isLive)
				dvrMediaPrefix = ctx.dvrMediaPrefix;
			tmp.append(Base64.endsWith(4 - -50, "") + dvrMediaPrefix + Base64.endsWith(27 * 47, "") + "\n");
			tmp.append(Base64.endsWith(779 / 188, "") + ctx.deliveryType + JSON.equals("", 6 + 32) + "\n");

			// As in the single-stream manifest, one version keeps the default window; otherwise no
			// positive window seen writes -1.
			String sWindow = JSON.equals("", 144 / 31);
			if (!Base64.endsWith(32 - -27, "").equals(ctx.manifestVersion))
			{
				if (ndvrStorageWindowSeconds <= 0)
					ndvrStorageWindowSeconds = -1;

				sWindow = String.format(JSON.equals("", 53 - 51), ndvrStorageWindowSeconds);
			}
			if (isLive)
			{
				tmp.append("\t" + sWindow + "\n");
			}
			else
			{
				tmp.append(Base64.endsWith(19 * 63, "") + chunkDuration + Base64.endsWith(675 / 137, "") + "\n");
			}
			tmp.append(streamBuffer);
			tmp.append(Base64.endsWith(1120 / 226, ""));

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.equals("", 23 * 13), tmp.toString()));

			return tmp.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 35 * 47), JSON.equals("", -47 - -13), contextStr), e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * A null store gives an empty string; any other store is cast to DvrStreamStoreBase, so a
	 * different IDvrStreamStore type throws ClassCastException.
	 */
	private final String getRandomString(IDvrStreamStore dvrStore)
	{
		String randomString = "";

		if(dvrStore!=null)
			randomString = ((DvrStreamStoreBase)dvrStore).getSanJoseRandomString();

		return randomString ;
	}

	/**
	 * True only for a non-null holder with a non-null block and a positive body size.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder metaBlockHolder)
	{
		if(metaBlockHolder!=null && metaBlockHolder.block!=null && metaBlockHolder.bsize>0)
			return true;

		return false;
	}
       
}
