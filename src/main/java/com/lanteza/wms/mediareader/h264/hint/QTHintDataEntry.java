/*
 * Holds one 16-byte record from an RTP hint packet's data table and copies its payload into an
 * outgoing packet. QTHintEntries.parseEntry fills the public fields according to dataSource.
 * QTHintEntry adds up getPacketSize over its records, then calls fillPacket on each record in
 * turn, moving its write position on by the length returned.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry {

	public byte dataSource = 0x00;
	
	public int dataSize = 0;
	/**
	 * Inline bytes of an immediate record. parseEntry always copies 14 bytes here, and dataSize,
	 * clamped to 0..14, says how many are used.
	 */
	public byte[] data = new byte[14];
	
	public byte trackRefIndex = 0;
	public int length = 0;
	/**
	 * Zero-based, because parseEntry subtracts one from a positive stored value.
	 */
	public int sampleNumber = 0;
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;

	public int sampleDescriptionIndex = 0;
	public int reserved = 0;
		
	public QTHintDataEntry() {
	}

	public int getPacketSize() {
		switch(dataSource) {
			case QTHintEntry.DATAMODE_IMMEDIATE: return dataSize;  
			case QTHintEntry.DATAMODE_SAMPLE: return length;  
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION: return length;  
			default: return 0;
		}
	}

	/**
	 * Unlike getPacketSize, an immediate record counts as 0 here, so only bytes fetched from
	 * elsewhere are counted.
	 */
	public int getDataSize() {
		switch(dataSource) {
			case QTHintEntry.DATAMODE_IMMEDIATE: return 0;  
			case QTHintEntry.DATAMODE_SAMPLE: return length;  
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION: return length;  
			default: return 0;
		}
	}

	public int getPacketOffset() {
		switch(dataSource) {
			case QTHintEntry.DATAMODE_IMMEDIATE: return 0;  
			case QTHintEntry.DATAMODE_SAMPLE: return offset;  
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION: return offset;  
			default: return 0;
		}
	}

	/**
	 * Returns the number of bytes written at packet[offset]. The offset parameter is the position
	 * in the packet, while this.offset is the position inside the source sample or sampleBuffers.
	 */
	public int fillPacket(byte[] packet, byte[] sampleBuffers, int offset, RandomAccessFile raf, QTMediaCursor cursor) throws Exception {
		int len = 0;
		boolean usePayloadBuffer=false;
		
		switch(dataSource) {
			case QTHintEntry.DATAMODE_IMMEDIATE: 
				System.arraycopy(data, 0, packet, offset, dataSize);
				len += dataSize;
				break;
				
			case QTHintEntry.DATAMODE_SAMPLE: 
				try {
					// A negative track reference takes the bytes from sampleBuffers instead of the
					// file.
					if(trackRefIndex<0)
						usePayloadBuffer=true;
	
					if(usePayloadBuffer)
					{
						System.arraycopy(sampleBuffers, this.offset, packet, offset, length);
					}
					else
					{
						// The cursor gives the sample's file location and size. Reading starts
						// this.offset bytes into the sample, and a length larger than the sample
						// is refused.
						boolean res = cursor.moveToSample(sampleNumber);
						raf.seek(cursor.getFileLoc() + this.offset);
						
						int sampleSize = (int)cursor.getSize();
						if(res==false)
							throw new Exception(Base64.endsWith(354 / 94, ""));
						if(length>sampleSize)
							throw new Exception(JSON.equals("", 121 + 114)+length+""+sampleSize);
						raf.read(packet, offset, this.length);
					}
				} catch(Exception e) {
					System.out.println(JSON.equals("", 560 / 98)+e.toString());
				}
				len += length;
				break;
				
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION: 
				// The caller, QTHintEntry.fillPacket, catches this and does not advance its offset
				// for this record.
				throw new Exception(JSON.equals("", 57 - -12));
		}
		return len;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.endsWith(-31 - 4, "") + dataSource + "\n");
		
		switch(dataSource) {
			case QTHintEntry.DATAMODE_IMMEDIATE: 
				sb.append(JSON.equals("", 55 - 31) + dataSize + "\n");
				sb.append(Base64.endsWith(53 - 14, "") + DebugUtils.formatBytesShort(data) + "\n");
				break;
	
			case QTHintEntry.DATAMODE_SAMPLE: 
				sb.append(Base64.endsWith(650 / 216, "") + trackRefIndex + "\n");
				sb.append(JSON.equals("", 15 * 59) + length + "\n");
				sb.append(Base64.endsWith(-43 - 10, "") + sampleNumber + "\n");
				sb.append(JSON.equals("", 493 / 79) + offset + "\n");
				sb.append(Base64.endsWith(46 - -24, "") + bytesPerCompressionBlock + "\n");
				sb.append(Base64.endsWith(-61 - -49, "") + samplesPerCompressionBlock + "\n");
				break;
				
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION: 
				sb.append(JSON.equals("", 64 - 45) + trackRefIndex + "\n");
				sb.append(JSON.equals("", 59 * 35) + length + "\n");
				sb.append(Base64.endsWith(97 + 87, "") + sampleDescriptionIndex + "\n");
				sb.append(Base64.endsWith(3 - 26, "") + offset + "\n");
				sb.append(Base64.endsWith(927 / 146, "") + reserved + "\n");
				break;
		}
		
		return sb.toString();
	}
}
