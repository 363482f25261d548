/*
 * Builds DvrChunk objects from DVR packet holders (audio, video, data) and from a single
 * onMetadata AMF packet. Each media method converts the holder into DvrMediaPacket objects that
 * carry the payload without its FLV tag header. It copies the holder's timecodes, codec info and
 * encryption entries onto the chunk and computes a bitrate from payload size and duration. The
 * chunk bytes are a generated MP4 moof/mdat header followed by every packet's payload fragments.
 * Timecodes and durations are multiplied by 10000 before they reach the fragment writer. The class
 * keeps no fields, so calls do not affect each other.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketConverter implements IDvrPacketConverter
{
	/**
	 * Copies the holder's packet, packet90 and UTC timecodes and its audio codec info onto the
	 * chunk. The bitrate goes both onto the chunk and into the chunk header. The same converted
	 * packet list feeds calculateBitrate and buildChunkBytes.
	 */
	@Override
	public DvrChunk createDvrAudioChunk(long dvrstartTimecode, int sequenceNumber, int duration, DvrPacketHolder packets)
	{
		final List<DvrMediaPacket> mediaPackets = this.toMediaPackets(packets);
		final long packetTimecode = packets.getPacketTimecode();
		final long packetTimecode90 = packets.getPacketTimecode90();
		final long utcStartTimecode = packets.getUtcTimecode();

		DvrChunk dvrChunk = new DvrChunk();
		dvrChunk.setDvrStart(dvrstartTimecode);
		dvrChunk.setDuration(duration);
		dvrChunk.setUtcStart(utcStartTimecode);
		dvrChunk.setPacketStart(packetTimecode);
		dvrChunk.setPacketStart90(packetTimecode90);
		
		// The cast requires the holder's codec info to be a MediaCodecInfoAudio; any other type
		// throws ClassCastException here.
		MediaCodecInfoAudio mcia = (MediaCodecInfoAudio)packets.getCodecInfo();
		dvrChunk.setMediaInfoAudio(mcia);
		
		final int bitrate = calculateBitrate(duration, mediaPackets);
		dvrChunk.setBitrate(bitrate);
		
		// The chunk gets its own holder rather than the packet holder's; when the packet holder is
		// null or has no entries, the chunk still receives an empty holder.
		DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder packetsEncryptionHolder = packets.getEncryptions();
		
		if(packetsEncryptionHolder != null && !CollectionUtils.isEmpty(packetsEncryptionHolder.getEncrypts()))
		{
			for(final IDvrEncryptionInfo e : packetsEncryptionHolder.getEncrypts())
			{
				encryptionHolder.addEncryption(e);
			}
		}
		
		dvrChunk.setEncrypts(encryptionHolder);
		// createMediaChunkHeader converts the holder again on its own, so the header describes the
		// same packets that buildChunkBytes appends after it.
		DvrChunkHeader chunkHeaders = this.createMediaChunkHeader(dvrstartTimecode, sequenceNumber, duration, bitrate, packets);
		byte[] data = this.buildChunkBytes(mediaPackets, chunkHeaders);
		dvrChunk.setBytes(data);
		return dvrChunk;
	}

	/**
	 * Concatenates the header fragment and then each packet's fragments, in list order, into one
	 * array. The header's mdat size must match the total payload appended here.
	 */
	private final byte[] buildChunkBytes(final List<DvrMediaPacket> mediaPackets, DvrChunkHeader header)
	{
		final PacketFragmentList pfl = new PacketFragmentList();
		pfl.addPacketFragment(header.getHeaderData());
		for (final DvrMediaPacket mp : mediaPackets)
		{
			final SmoothStreamingMediaPacket p = mp.getSmoothMediaPacket();

			for (final IPacketFragment pf : p.getFragmentList().getFragments())
			{
				pfl.addPacketFragment(pf);
			}
		}

		final byte[] data = pfl.toByteArray();
		return data;
	}

	/**
	 * Follows the same steps as createDvrAudioChunk, except that the codec info is cast to
	 * MediaCodecInfoVideo and stored with setMediaInfoVideo.
	 */
	@Override
	public DvrChunk createDvrVideoChunk(long dvrstartTimecode, int sequenceNumber, int duration, DvrPacketHolder packets)
	{
		final List<DvrMediaPacket> mediaPackets = this.toMediaPackets(packets);

		DvrChunk dvrChunk = new DvrChunk();
		
		final long packetTimecode = packets.getPacketTimecode();
		final long packetTimecode90 = packets.getPacketTimecode90();
		final long utcStartTimecode = packets.getUtcTimecode();

		dvrChunk.setDvrStart(dvrstartTimecode);
		dvrChunk.setDuration(duration);
		dvrChunk.setUtcStart(utcStartTimecode);

		dvrChunk.setPacketStart(packetTimecode);
		dvrChunk.setPacketStart90(packetTimecode90);
		
		MediaCodecInfoVideo mcia = (MediaCodecInfoVideo)packets.getCodecInfo();
		dvrChunk.setMediaInfoVideo(mcia);		

		final int bitrate = calculateBitrate(duration, mediaPackets);
		dvrChunk.setBitrate(bitrate);
		
		DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();
		
		DvrEncryptionInfoHolder packetsEncryptionHolder = packets.getEncryptions();
		
		if(packetsEncryptionHolder != null && !CollectionUtils.isEmpty(packetsEncryptionHolder.getEncrypts()))
		{
			for(IDvrEncryptionInfo einfo : packetsEncryptionHolder.getEncrypts())
			{
				encryptionHolder.addEncryption(einfo);
			}
		}
		
		dvrChunk.setEncrypts(encryptionHolder);
		
		DvrChunkHeader chunkHeaders = this.createMediaChunkHeader(dvrstartTimecode, sequenceNumber, duration, bitrate, packets);
		byte[] data = buildChunkBytes(mediaPackets, chunkHeaders);
		dvrChunk.setBytes(data);
		return dvrChunk;
	}

	/**
	 * Writes the boxes in nesting order: moof start, a chunk-header UUID box, a codec-info UUID
	 * box, mfhd, and a traf holding tfhd, trun, sdtp and a UUID box. It then closes traf and moof
	 * and writes an mdat header sized to mediaSize. Every writer returns the next write position.
	 * The buffer is pre-sized by getFragmentSize, so the writers and that size must stay in step.
	 * Any exception is logged and null is returned.
	 */
	private final DvrChunkHeader createMediaChunkHeader(final long dvrstartTimecode, final int sequenceNumber, final int duration, final int bitrate, DvrPacketHolder packets)
	{
		DvrChunkHeader header = null;
		
		try
		{
			final List<DvrMediaPacket> dvrMediaPackets = this.toMediaPackets(packets);
			final List<IMP4MediaPacket> mediaPackets = new ArrayList<IMP4MediaPacket>(dvrMediaPackets.size());
			
			for(final DvrMediaPacket dmp : dvrMediaPackets)
			{
				mediaPackets.add(dmp.getSmoothMediaPacket());
			}
	
			final MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			final MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = mediaPackets;
			// The list must hold at least one packet; an empty list throws here, the catch below
			// logs it, and the header is null. Example: a first packet timecode of 5,000,000 and a
			// duration of 2000 give 25,000,000.
			media.lastTimecode = mediaPackets.get(0).getTimecode() + duration *10000;
			media.timescaleAdjust = 1;
			media.sequenceNumber = sequenceNumber;
			// Start time and duration are scaled by the same factor of 10000 as the packet
			// timecodes in toSmoothPacket, so all of them share one unit.
			media.startTimecode = dvrstartTimecode *10000;
			media.duration = duration*10000;
			
			IMediaCodecInfo codecInfo = packets.getCodecInfo();
			
			final int fragmentSize = DvrChunkCreator.getFragmentSize(media, packets, false);
			final int mediaSize = DvrChunkCreator.getMediaSize(media);
	
			final byte buffer[] = new byte[fragmentSize];
	
			int pos = 0;
			pos = DvrChunkCreator.writeStartMOOF(buffer, pos, context);
			pos = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(buffer, pos, context, packets, dvrstartTimecode, duration, bitrate);
			pos = DvrChunkCreator.writeAtomUUIDCodecInfo(buffer, pos, context, codecInfo, packets.getCodec(), packets.getType());
			pos = DvrChunkCreator.writeAtomMFHD(buffer, pos, context, media);
			pos = DvrChunkCreator.writeStartTRAF(buffer, pos, context);
			pos = DvrChunkCreator.writeAtomTFHD(buffer, pos, context, media);
			pos = DvrChunkCreator.writeAtomTRUN(buffer, pos, context, media);
			pos = DvrChunkCreator.writeAtomSDTP(buffer, pos, context, media);	
			pos = DvrChunkCreator.writeAtomUUID(buffer, pos, context, media);
			pos = DvrChunkCreator.writeStopTRAF(buffer, pos, context);
			pos = DvrChunkCreator.writeStopMOOF(buffer, pos, context);
			pos = DvrChunkCreator.writeStartMDAT(buffer, pos, context);
			// Writes only the mdat box header, with mediaSize as the length of the body;
			// buildChunkBytes appends the body bytes later.
			pos = DvrChunkCreator.writeStopMDAT(buffer, pos, context, mediaSize);
	
			header = new DvrChunkHeader();
			
			header.setHeaderData(new PacketFragment(buffer, 0, fragmentSize));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.endsWith(27 - 46, "")+e.toString());
			e.printStackTrace();
		}
		
		return header;
	}

	/**
	 * Produces only a moof box that wraps one UUID box built from the AMF metadata packet, with no
	 * traf and no mdat. It returns null when any writer throws.
	 */
	private final DvrChunkHeader createMetadataChunkHeader(final long serverTimecode, final long packetTimecode, final AMFPacket metadataPacket)
	{
		DvrChunkHeader header = null;
		
		try
		{
			final MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			
			final int fragmentSize = DvrOnMetadataChunkWriter.getFragmentSize(metadataPacket);	
	
			final byte buffer[] = new byte[fragmentSize];
	
			int pos = 0;
			pos = DvrOnMetadataChunkWriter.writeStartMOOF(buffer, pos, context);
			
			pos = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(buffer, pos, context, metadataPacket);
			
			pos = DvrOnMetadataChunkWriter.writeStopMOOF(buffer, pos, context);
	
			header = new DvrChunkHeader();
			
			header.setHeaderData(new PacketFragment(buffer, 0, fragmentSize));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.endsWith(231 / 44, "")+e.toString());
			e.printStackTrace();
		}
		
		return header;
	}
		

	/**
	 * A non-group holder yields a one-element list. A group yields one entry per child holder, in
	 * child order, and an empty list when the children are null or empty.
	 */
	private final List<DvrMediaPacket> toMediaPackets(DvrPacketHolder packets)
	{
		List<DvrMediaPacket> mediaPackets = new ArrayList<DvrMediaPacket>();
		
		if (packets.isGroup() == false)
		{
			DvrMediaPacket mediaPacket = toMediaPacket(packets);
			mediaPackets.add(mediaPacket);
		}
		else
		{
			final List<DvrPacketHolder> holders = packets.getHolders();
			
			if(holders != null && !holders.isEmpty())
			{
				for(DvrPacketHolder ph : holders)
				{
					DvrMediaPacket mediaPacket = toMediaPacket(ph);
					mediaPackets.add(mediaPacket);
				}
			}
		}
		
		return mediaPackets;
	}
	
	/**
	 * Returns null for a group holder or when toSmoothPacket does not recognise the packet type.
	 * Otherwise it wraps the packet and stores the holder's Timecode90 value on it.
	 */
	private final DvrMediaPacket toMediaPacket(final DvrPacketHolder packets)
	{
		DvrMediaPacket mediaPacket = null;
		
		if (packets.isGroup() == false)
		{
			final AMFPacket ap = packets.getPacket();
			final SmoothStreamingMediaPacket packet = this.toSmoothPacket(ap);
			final long packetTimecode90 = packets.getPacketTimecode90();
			
			if (packet != null)
			{
				mediaPacket = new DvrMediaPacket(packet);
				mediaPacket.setTimecode90(packetTimecode90);
			}
		}
		return mediaPacket;
	}
	

	/**
	 * Splits an FLV-style tag body into a SmoothStreamingMediaPacket. The first data byte holds
	 * the flags, so the data must not be empty. Types other than video, audio and data return
	 * null.
	 */
	private final SmoothStreamingMediaPacket toSmoothPacket(final AMFPacket packet)
	{
		
		SmoothStreamingMediaPacket smoothPacket = null;
		final int type = packet.getType();
		final int packetSize = packet.getSize();
		// Example: an absolute timecode of 1500 becomes 15,000,000.
		final long timecode = packet.getAbsTimecode() * 10000;
		final byte data[] = packet.getData();

		final int flags = data[0] & 0xFF;

		if (type == IVHost.CONTENTTYPE_VIDEO)
		{
			final int frameType = FLVUtils.getFrameType(flags);
			final int videoCodecId = FLVUtils.getVideoCodec(flags);
			int ctts = 0;

			// carries a composition time offset
			if (videoCodecId == IVHost.CODEC_VIDEO_H264 && packetSize >= 5)
			{
				// For H.264 the composition offset comes from the tag header and gets the same
				// scaling; an offset of 40 becomes a CTTS of 400,000.
				final int videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(data);
				ctts = videoTimecodeOffset * 10000;
			}

			final PacketFragmentList pl = new PacketFragmentList();
		
			// Skips the 5-byte video tag header for every video codec. Example: a packetSize of
			// 1005 leaves a 1000-byte fragment that starts at offset 5.
			pl.addPacketFragment(new PacketFragment(data, 5, packetSize - 5));

			smoothPacket = new SmoothStreamingMediaPacket();

			smoothPacket.setType(IVHost.CONTENTTYPE_VIDEO);

			smoothPacket.getFragmentList().addPacketFragments(pl);
			smoothPacket.setTimecode(timecode);
			smoothPacket.setCTTS(ctts);
			smoothPacket.setFrameType(frameType);
		}
		else if (type == IVHost.CONTENTTYPE_AUDIO)
		{
			// Audio has a one-byte flags header. AAC adds a packet-type byte, so a 200-byte AAC
			// tag yields 198 bytes from offset 2, and a 200-byte non-AAC tag yields 199 bytes from
			// offset 1.
			int off = 1;
			final int audioCodecId = FLVUtils.getAudioCodec(flags);
			// has an extra header byte
			if (audioCodecId == IVHost.CODEC_AUDIO_AAC)
			{
				off = 2;
			}
			
			smoothPacket = new SmoothStreamingMediaPacket();

			smoothPacket.setType(IVHost.CONTENTTYPE_AUDIO);

			smoothPacket.setTimecode(timecode);
			
			IPacketFragment pf = new PacketFragment(data, off, packetSize - off);
			smoothPacket.getFragmentList().addPacketFragment(pf);
		}
		else if (type == IVHost.CONTENTTYPE_DATA)
		{
			smoothPacket = new SmoothStreamingMediaPacket();
			
			smoothPacket.setType(IVHost.CONTENTTYPE_DATA);

			smoothPacket.setTimecode(timecode);

			// Data packets keep their whole body, with no header bytes stripped.
			IPacketFragment pf = new PacketFragment(data, 0, packetSize);
			smoothPacket.getFragmentList().addPacketFragment(pf);
			
		}

		return smoothPacket;
	}

	/**
	 * Works like the audio and video methods but sets no codec info on the chunk. The header still
	 * reads the holder's codec info.
	 */
	@Override
	public DvrChunk createDvrDataChunk(long dvrStartTimecode, int sequence, int duration, DvrPacketHolder dvrPacketHolder)
	{

		final long packetTimecode = dvrPacketHolder.getPacketTimecode();
		final long packetTimecode90 = dvrPacketHolder.getPacketTimecode90();
		final long utcStartTimecode = dvrPacketHolder.getUtcTimecode();
		final List<DvrMediaPacket> mediaPackets = this.toMediaPackets(dvrPacketHolder);

		DvrChunk dvrChunk = new DvrChunk();
		
		dvrChunk.setDvrStart(dvrStartTimecode);
		dvrChunk.setDuration(duration);
		dvrChunk.setUtcStart(utcStartTimecode);
		
		dvrChunk.setPacketStart(packetTimecode);
		dvrChunk.setPacketStart90(packetTimecode90);

		final int bitrate = calculateBitrate(duration, mediaPackets);
		dvrChunk.setBitrate(bitrate);
		
		DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();
		
		DvrEncryptionInfoHolder packetsEncryptionHolder = dvrPacketHolder.getEncryptions();
		
		if(packetsEncryptionHolder != null && !CollectionUtils.isEmpty(packetsEncryptionHolder.getEncrypts()))
		{
			for(IDvrEncryptionInfo einfo : packetsEncryptionHolder.getEncrypts())
			{
				encryptionHolder.addEncryption(einfo);
			}
		}
		
		dvrChunk.setEncrypts(encryptionHolder);
	
		DvrChunkHeader chunkHeaders = this.createMediaChunkHeader(dvrStartTimecode, sequence, duration, bitrate, dvrPacketHolder);
		byte[] data = buildChunkBytes(mediaPackets, chunkHeaders);
		dvrChunk.setBytes(data);
		return dvrChunk;
	}	
	

	/**
	 * The chunk has zero duration, no bitrate and no encryption holder, and its bytes are only the
	 * metadata header buffer. PacketStart90 is packetTimecode times 90, so 1000 becomes 90,000.
	 */
	@Override
	public DvrChunk createDvrOnMetadataChunk(long serverTimecode, long packetTimecode, final AMFPacket packet)
	{
		final DvrChunk dvrChunk = new DvrChunk();
	
		dvrChunk.setPacketStart(packetTimecode);
		dvrChunk.setPacketStart90(packetTimecode * 90);
		
		dvrChunk.setDvrStart(serverTimecode);
		dvrChunk.setDuration(0);
		
		final DvrChunkHeader chunkHeader = this.createMetadataChunkHeader(serverTimecode, packetTimecode, packet);
		final IPacketFragment headerData = chunkHeader.getHeaderData();
		final byte[] data = headerData.getBuffer();
		dvrChunk.setBytes(data);
		return dvrChunk;
	}

	/**
	 * Sums the payload sizes in bytes and multiplies by 8 and by 1000 before dividing by duration.
	 * Example: 250,000 bytes over a duration of 2000 gives 1,000,000. A duration of zero or less
	 * returns 0 instead of dividing.
	 */
	private final int calculateBitrate(long duration, List<DvrMediaPacket> mediaPackets)
	{
		int bitrate = 0;
		
		long totalDataSize = 0;
		for(DvrMediaPacket mp : mediaPackets)
		{
			totalDataSize += mp.getSmoothMediaPacket().getSize();
		}
		
		if( duration > 0 )
		{
			bitrate = (int) ((totalDataSize*8*1000)/duration);
		}
		
		return bitrate;
	}

}
