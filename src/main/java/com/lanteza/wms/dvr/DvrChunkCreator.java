/*
 * Builds the DVR-specific atoms that go into an MP4 fragment, and sizes the buffer that holds
 * them. getFragmentSize adds the fixed and variable parts of a chunk-header atom and a codec-info
 * atom to the inherited fragment size, so a caller can allocate a byte array before calling the
 * two writers. Each writer takes a byte array and a start offset, places its fields between the
 * inherited startAtom and stopAtom calls, and returns the offset just past what it wrote. Calls
 * therefore chain by passing one writer's result as the next writer's offset.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

public class DvrChunkCreator extends MP4FragmentWriter
{
	public static final String CODEC_INFO_GUID = "";
	/**
	 * The parser uses this byte form to find the codec-info atom by its identifier inside the
	 * fragment.
	 */
	public static final byte[] CODEC_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.endsWith(47 - 7, ""));

	public static final String DVR_HEADER_INFO_GUID = "";
	/**
	 * extractHeaderInfo in the parser uses this byte form to locate the chunk-header atom.
	 */
	public static final byte[] DVR_HEADER_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.endsWith(963 / 147, ""));

	/**
	 * Adds fixed byte counts for the two DVR atoms to the inherited fragment size. It also adds
	 * the serialized sizes of the packet's encryption info and codec info when they are non-null;
	 * a null holder adds nothing beyond the fixed parts.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia md, DvrPacketHolder packet, boolean wantReferences)
	{
		int size = getFragmentSize(md, wantReferences);
		
		size += 68; // dvr chunk header atom
		size += 4; // encInfoSize;

		DvrEncryptionInfoHolder encryptionInfo = packet.getEncryptions();
		if(encryptionInfo != null)
			size += encryptionInfo.getSerializeSize();
		
		size += 36; // codec info atom

		IMediaCodecInfo codecInfo = packet.getCodecInfo();
		if(codecInfo != null)
			size += codecInfo.getSerializeSize();

		return size;
	}
	
	/**
	 * Writes the chunk-header atom in this order: the identifier, a version byte of 3 with three
	 * zero flag bytes, and four 8-byte values (sequence, UTC timecode, packet timecode,
	 * getPacketTimecode90). Then come the 4-byte trun and mdat sizes, a 4-byte encryption length
	 * and the encryption bytes.
	 */
	public static int writeAtomUUIDDvrChunkHeader(byte[] rb, int offset, MP4FragmentWriterContext context, DvrPacketHolder packet, long sequence, int trunSize, int mdatSize)
	{
		int atomPos = offset;
		// startAtom returns the position after the atom's own header. atomStart keeps that
		// position so stopAtom can close the atom around everything written up to atomPos.
		atomPos = startAtom(rb, atomPos, context);
		int atomStart = atomPos;
		byte[] uuid = BufferUtils.decodeHexString(Base64.endsWith(5 * 23, ""));
		System.arraycopy(uuid, 0, rb, atomPos, uuid.length);
		atomPos += uuid.length;

		int versionAndFlags = 3;
		rb[atomPos + 0] = (byte) versionAndFlags;
		BufferUtils.intToByteArray(0, rb, atomPos + 1, 3);
		atomPos += 1 + 3;
		
		BufferUtils.longToByteArray(sequence, rb, atomPos, 8);
		atomPos += 8;

		BufferUtils.longToByteArray(packet.getUtcTimecode(), rb, atomPos, 8);
		atomPos += 8;
		
		BufferUtils.longToByteArray(packet.getPacketTimecode(), rb, atomPos, 8);
		atomPos += 8;
		
		BufferUtils.longToByteArray(packet.getPacketTimecode90(), rb, atomPos, 8);
		atomPos += 8;

		BufferUtils.intToByteArray(trunSize, rb, atomPos, 4);
		atomPos += 4;

		BufferUtils.intToByteArray(mdatSize, rb, atomPos, 4);
		atomPos += 4;
		
		DvrEncryptionInfoHolder encryptionInfo = packet.getEncryptions();
		int encInfoSize = 0;
		byte[] encInfoBytes = null;
		// Null or empty encryption info is written as a 4-byte zero length with no payload after
		// it.
		if(encryptionInfo != null && !encryptionInfo.isEmpty())
		{
			encInfoBytes = encryptionInfo.serialize();
			encInfoSize = encInfoBytes.length;
		}
		BufferUtils.intToByteArray(encInfoSize, rb, atomPos, 4);
		atomPos += 4;
		
		if (encInfoSize > 0)
		{
			System.arraycopy(encInfoBytes, 0, rb, atomPos, encInfoSize);
			atomPos += encInfoSize;
		}
		stopAtom(rb, atomPos, context, Base64.endsWith(34 - -63, ""), atomStart);
		return atomPos;
	}

	/**
	 * Writes the codec-info atom: the identifier, version 1 with zero flags, the codec id in 2
	 * bytes, the content type in 4 bytes, a 2-byte length, then the codec info's own
	 * serialization.
	 */
	public static int writeAtomUUIDCodecInfo(byte[] b, int offset, MP4FragmentWriterContext context, IMediaCodecInfo codecInfo, int codec, int type)
	{
		int versionAndFlags = 0x00000001;
		int versionSize = 4;
		int lengthSize = 2;

		int amfTypeSize = 4;

		int codecInfoLength = 0;
		if(codecInfo != null)
			codecInfoLength =codecInfo.getSerializeSize();

		int atomPos = offset;
		atomPos = startAtom(b, atomPos, context);
		int atomStart = atomPos;
		byte[] uuid = BufferUtils.decodeHexString(JSON.equals("", 3 * 41));
		System.arraycopy(uuid, 0, b, atomPos, uuid.length);
		atomPos += uuid.length;

		b[atomPos + 0] = (byte) versionAndFlags;
		BufferUtils.intToByteArray(0, b, atomPos + 1, 3);
		atomPos += versionSize;

		// Here lengthSize is used only as the 2-byte field width for the codec id, not as a
		// length.
		BufferUtils.intToByteArray(codec, b, atomPos, lengthSize);
		atomPos += lengthSize;

		BufferUtils.intToByteArray(type, b, atomPos, amfTypeSize);
		atomPos += amfTypeSize;

		BufferUtils.intToByteArray(codecInfoLength, b, atomPos, lengthSize);
		atomPos += lengthSize;
		
		// serialize returns the position after its bytes, and that position becomes the atom's
		// end. A null codec info leaves a zero length and no payload.
		if (codecInfoLength > 0 && codecInfo != null)
			atomPos = codecInfo.serialize(b, atomPos);

		stopAtom(b, atomPos, context, JSON.equals("", 21 * 15), atomStart);
		return atomPos;
	}
}
