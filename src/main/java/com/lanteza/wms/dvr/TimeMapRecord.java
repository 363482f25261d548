/*
 * Holds one time mapping point that ties a DVR time to a packet timecode and a UTC timecode, with
 * an optional name, and writes it to or reads it from a byte buffer. serialize and deserialize
 * share one layout: a version byte, four 8-byte longs in field order, a 4-byte name length, then
 * the name bytes. getSerializeSize gives the space serialize needs for that layout.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	/**
	 * Carried through serialize, deserialize, equals and hashCode, though no accessor exposes it.
	 */
	private long reserved = 0;
	public long utcTimecode = 0;
	public String name = null;
	
	
	public TimeMapRecord() {
	}
	
	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode) {
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
	}
	
	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name) {
		this(dvrTime, packetTimecode,utcTimecode);
		this.name = name;
	}
	
	/**
	 * Compares the four time fields only; name takes no part in the result.
	 */
	public boolean equals(TimeMapRecord other) {
		return dvrTime == other.dvrTime && packetTimecode == other.packetTimecode && reserved == other.reserved && utcTimecode == other.utcTimecode;
	}
	
	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = super.hashCode();
		result = PRIME*result + ((int)dvrTime); // truncating the long values to int is sufficient for hashing
		result = PRIME*result + ((int)packetTimecode);
		result = PRIME*result + ((int)reserved);
		result = PRIME*result + ((int)utcTimecode);
		result = PRIME*result + ((name == null) ? 0 : name.hashCode());
		return result;
	}
	
	public long getDvrTime() {
		return dvrTime;
	}
	
	public long getPacketTimecode() {
		return packetTimecode;
	}
	
	public long getUtcTimecode() {
		return utcTimecode;
	}
	
	public String getName() {
		return name;
	}
	
	public int getSerializeSize() {
		// Four 8-byte longs, one version byte, a 4-byte length and the name characters; for name
		// "abc" that is 32+1+4+3 = 40.
		return 8+8+8+8+1+4+(name != null ? name.length() : 0);
	}
	
	/**
	 * Writes from index on and returns the index just past the record, so records can be written
	 * back to back; buf needs getSerializeSize() bytes free from index.
	 */
	public int serialize(byte[] buf, int index) {
		int streamVersion = 1;
		buf[index++] = (byte) streamVersion;
		
		BufferUtils.longToByteArray(dvrTime, buf, index, 8);
		index += 8;
		BufferUtils.longToByteArray(packetTimecode, buf, index, 8);
		index += 8;
		BufferUtils.longToByteArray(reserved, buf, index, 8);
		index += 8;
		BufferUtils.longToByteArray(utcTimecode, buf, index, 8);
		index += 8;
		int length = 0;
		if (name != null) {
			length = name.length(); 
		}
		// Written even when name is null, as 0, so the reader always finds the length field.
		BufferUtils.intToByteArray(length, buf, index, 4);
		index += 4;
		if (name != null) {
			byte bNames[] = name.getBytes();
			System.arraycopy(bNames, 0, buf, index, length);
			index += length;
		}
		return index;
	}
	
	/**
	 * Returns the index just past the record; the version byte is read but not checked. When the
	 * stored name length is 0, name keeps whatever value it held before.
	 */
	public int deserialize(byte[] buf, int index, int length) {
		int streamVersion = buf[index++];
		
		dvrTime = BufferUtils.byteArrayToLong(buf, index, 8);
		index += 8;
		packetTimecode = BufferUtils.byteArrayToLong(buf, index, 8);
		index += 8;
		reserved = BufferUtils.byteArrayToLong(buf, index, 8);
		index += 8;
		utcTimecode = BufferUtils.byteArrayToLong(buf, index, 8);
		index += 8;
		
		int lengthNames = BufferUtils.byteArrayToInt(buf, index, 4);
		index += 4;
		if (lengthNames > 0) {
			byte bName[] = new byte[lengthNames];
			System.arraycopy(buf, index, bName, 0, lengthNames);
			name = new String(bName);
			index += lengthNames;
		}
		
		return index;
	}

	public String toString() {
		return String.format(com.lanteza.util.Base64.endsWith(982/142, ""), dvrTime, utcTimecode, packetTimecode);
	}
}
