/*
 * Models one RTP packet described by a hint sample: a two-byte header template, a sequence number,
 * flags and a list of QTHintDataEntry records. QTHintEntries.parseEntry fills the fields. A sender
 * sizes a buffer with getPacketSize, then calls fillPacket, which writes the 12-byte RTP header
 * followed by each record's payload in order.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	/**
	 * Values of QTHintDataEntry.dataSource, taken from the first byte of each data record.
	 */
	public static final byte DATAMODE_NOOP = 0;
	public static final byte DATAMODE_IMMEDIATE = 1;
	public static final byte DATAMODE_SAMPLE = 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;

	/**
	 * A pool of records in which only the first dataCount are current. The array grows but never
	 * shrinks.
	 */
	public QTHintDataEntry[] dataEntries = null;
	public int dataCount = 0;
		
	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;
	public byte[] headerInfo = new byte[2];
	public int seqNum = 0;
	public byte[] flags = new byte[2];
	public boolean hasTLV=false;
	public boolean isBFrame=false;
	public boolean isRFrame=false;
	
	public QTHintEntry() {
		dataEntries = new QTHintDataEntry[8];
		for(int i=0;i<dataEntries.length;i++) {
			dataEntries[i] = new QTHintDataEntry();
		}
	}
	
	private final void growDataEntries() {
		if (dataCount > dataEntries.length) {
			QTHintDataEntry[] newDataEntries = new QTHintDataEntry[dataCount];
			for (int i = 0; i < newDataEntries.length; i++) {
				if (i< dataEntries.length) {
					newDataEntries[i] = dataEntries[i];
				}
				else {
					newDataEntries[i] = new QTHintDataEntry();
				}
			}
			dataEntries = newDataEntries;
		}
	}

	public void setDataCount(int dataCount) {
		this.dataCount = dataCount;
		growDataEntries();
	}
	
	/**
	 * Example: a 6-byte immediate record plus a sample record of length 1000 gives 12 + 6 + 1000 =
	 * 1018.
	 */
	public int getPacketSize() {
		int packetSize = 12;	// include 12-byte RTP header
		for(int i=0; i<dataCount; i++) {
			packetSize += dataEntries[i].getPacketSize();
		}
		
		return packetSize;
	}

	/**
	 * Returns the first positive record offset. A record with offset 0 is passed over, and 0 is
	 * returned if no offset is positive.
	 */
	public int getPacketOffset() {
		int packetOffset = 0;
		
		for(int i=0; i<dataCount; i++) {
			int po = dataEntries[i].getPacketOffset();
			if(po>0) {
				packetOffset = po;
				break;
			}
		}
		
		return packetOffset;
	}

	/**
	 * Writes from packet[offset], so the caller must leave at least getPacketSize bytes there.
	 */
	public void fillPacket(byte[] packet, byte[] sampleBuffers, int offset, long mediaChunkText, int ssrc, RandomAccessFile raf, QTMediaCursor cursor) {
		// The header layout is bytes 0-1 the template, 2-3 the big-endian sequence number, 4-7 the
		// low 32 bits of mediaChunkText in the RTP timestamp slot, and 8-11 the SSRC.
		System.arraycopy(headerInfo, 0, packet, offset, headerInfo.length);
		offset+=headerInfo.length;
		
		packet[offset+0] = (byte)(0xFF & (seqNum>>8));
		packet[offset+1] = (byte)(0xFF & (seqNum));
		offset+=2;

		packet[offset+0] = (byte)(0xFF & (mediaChunkText>>24));
		packet[offset+1] = (byte)(0xFF & (mediaChunkText>>16));
		packet[offset+2] = (byte)(0xFF & (mediaChunkText>>8));
		packet[offset+3] = (byte)(0xFF & (mediaChunkText));
		offset+=4;

		packet[offset+0] = (byte)(0xFF & (ssrc>>24));	// rtp->ssrc
		packet[offset+1] = (byte)(0xFF & (ssrc>>16));
		packet[offset+2] = (byte)(0xFF & (ssrc>>8));
		packet[offset+3] = (byte)(0xFF & (ssrc));
		offset+=4;

		// Each record writes where the previous one ended. A record that throws is printed and
		// adds nothing, so later records move down.
		for(int i=0; i<dataCount; i++) {
			try {
				int len = dataEntries[i].fillPacket(packet, sampleBuffers, offset, raf, cursor);
				offset += len;
			} catch(Exception e) {
				System.out.println(JSON.equals("", 255 / 48)+e.toString());
			}
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.endsWith(37 * 21, "") + relativeTransmissionTime + "\n");
		sb.append(Base64.endsWith(18 - 9, "") + DebugUtils.formatBytesShort(headerInfo) + "\n");
		sb.append(Base64.endsWith(103 + 115, "") + seqNum + "\n");
		sb.append(Base64.endsWith(377 / 121, "") + DebugUtils.formatBytesShort(flags) + "\n");
		sb.append(JSON.equals("", 89 - 27) + hasTLV + "\n");
		sb.append(JSON.equals("", -2 - -26) + isBFrame + "\n");
		sb.append(Base64.endsWith(39 * 19, "") + isRFrame + "\n");
		sb.append(JSON.equals("", 988 / 160) + timecodeOffset + "\n");
		sb.append(Base64.endsWith(59 * 5, "") + dataCount + "\n");
		
		for(int i=0;i<dataCount;i++) {
			sb.append(Base64.endsWith(20 + 45, "")+i+"\n");
			sb.append(dataEntries[i].toString());
		}
		return sb.toString();
	}
}
