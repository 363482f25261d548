package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

// reads the fields of the atoms that MP4FragmentWriter, DvrChunkCreator and DvrOnMetadataChunkWriter write
public class AtomDetailParser
{
	private static final int GUIDSIZE = 16;

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		return new MfhdData(BufferUtils.byteArrayToInt(data, 4, 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int version = data[0] & 0xFF;
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int trackId = BufferUtils.byteArrayToInt(data, 4, 4);
		int pos = 8;

		long baseDataOffset = -1;
		int sampleDescriptionIndex = -1;
		int defaultSampleDuration = -1;
		int defaultSampleSize = -1;
		int defaultSampleFlags = -1;
		if ((flags & 0x01) != 0)
		{
			baseDataOffset = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}
		if ((flags & 0x02) != 0)
		{
			sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x08) != 0)
		{
			defaultSampleDuration = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x10) != 0)
		{
			defaultSampleSize = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x20) != 0)
			defaultSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);

		return new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int version = data[0] & 0xFF;
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int sampleCount = BufferUtils.byteArrayToInt(data, 4, 4);
		int pos = 8;

		int dataOffset = -1;
		int firstSampleFlags = -1;
		if ((flags & 0x01) != 0)
		{
			dataOffset = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x04) != 0)
		{
			firstSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}

		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		for (int i = 0; i < sampleCount; i++)
		{
			int duration = -1;
			int size = -1;
			int sampleFlags = -1;
			int ctts = -1;
			if ((flags & 0x100) != 0)
			{
				duration = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x200) != 0)
			{
				size = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x400) != 0)
			{
				sampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x800) != 0)
			{
				ctts = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			records.add(new TrunDataRecord(duration, size, sampleFlags, ctts));
		}

		return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		byte[] sampleFlags = new byte[data.length - 4];
		System.arraycopy(data, 4, sampleFlags, 0, sampleFlags.length);
		return new SdtpData(data[0] & 0xFF, sampleFlags);
	}

	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUIDSIZE + 4;
		long startTime = BufferUtils.byteArrayToLong(data, pos, 8);
		long duration = BufferUtils.byteArrayToLong(data, pos + 8, 8);
		return new UUIDDurationData(duration, startTime);
	}

	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUIDSIZE + 4;
		int count = data[pos++] & 0xFF;
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = BufferUtils.byteArrayToLong(data, pos, 8);
			durations[i] = BufferUtils.byteArrayToLong(data, pos + 8, 8);
			pos += 16;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUIDSIZE + 4;
		int codec = BufferUtils.byteArrayToInt(data, pos, 2);
		pos += 2;
		int type = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int codecInfoLength = BufferUtils.byteArrayToInt(data, pos, 2);
		pos += 2;

		MediaCodecInfoBase codecInfo = null;
		if (codecInfoLength > 0)
		{
			// the serialized codec info starts with a version byte and the packet type
			int codecInfoType = BufferUtils.byteArrayToInt(data, pos + 1, 4);
			if (codecInfoType == IVHost.CONTENTTYPE_VIDEO)
				codecInfo = new MediaCodecInfoVideo();
			else if (codecInfoType == IVHost.CONTENTTYPE_AUDIO)
				codecInfo = new MediaCodecInfoAudio();
			// MediaCodecInfoVideo.deserialize compares its read position with the size, so the end is passed
			if (codecInfo != null)
				codecInfo.deserialize(data, pos, pos + codecInfoLength);
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUIDSIZE;
		int version = data[pos] & 0xFF;
		pos += 4;
		long dvrStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long realStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long packetStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long packetStart90 = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		int duration = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int bitrate = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;

		DvrEncryptionInfoHolder encrypts = null;
		if (pos + 4 <= data.length)
		{
			int encInfoSize = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			if (encInfoSize > 0 && pos + encInfoSize <= data.length)
			{
				byte[] encInfo = new byte[encInfoSize];
				System.arraycopy(data, pos, encInfo, 0, encInfoSize);
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(encInfo);
			}
		}

		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUIDSIZE + 4;
		int size = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		byte[] metadata = new byte[size];
		System.arraycopy(data, pos, metadata, 0, size);
		return new UUIDMetadataData(metadata);
	}

	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUIDSIZE;
		int version = data[pos] & 0xFF;
		int flags = BufferUtils.byteArrayToInt(data, pos + 1, 3);
		pos += 4;
		if ((flags & 0x01) != 0)
			pos += 4 + 16;					// algorithm id, iv size and key id
		int recordCount = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		byte[] records = new byte[data.length - pos];
		System.arraycopy(data, pos, records, 0, records.length);
		return new UUIDPlayReadyData(version, recordCount, flags, 0, records.length, records);
	}
}
