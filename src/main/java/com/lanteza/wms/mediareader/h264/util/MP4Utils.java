/*
 * Reads an MP4 elementary-stream descriptor payload from a random-access reader into an ESDSData
 * object. parseESDS moves the reader past fixed fields and reads each descriptor header through
 * readDescriptor, which takes a one-byte tag and then a variable-length size from
 * readDescriptorLength. The helpers share the caller's four-byte scratch buffer. Exceptions are
 * printed, and whatever was already filled in is returned.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	public static final int MP4_TAG_ESDS_DESCRIPTOR = 3;
	public static final int MP4_TAG_CONFIG_DESCRIPTOR = 4;
	public static final int MP4_TAG_SPEC_DESCRIPTOR = 5;
	
	// descriptor length is stored in up to four bytes of 7 bits each, high bit set means more follow
	static int readDescriptorLength(IRandomAccessReader io, byte[] buf)
	{
		int len = 0;
		// Caps the size at four bytes; once count reaches zero the loop stops even if the last
		// byte had its high bit set.
		int count = 4;
		int c = 0;
		try
		{
			do
			{
				c = count--;
				if (c==0)
					break;;
				io.read(buf, 0, 1);
				int b = BufferUtils.byteArrayToInt(buf, 0, 1);
				// Example: bytes 0x81 then 0x10 give (1 << 7) | 0x10 = 144.
				len = (len << 7) | (b & 0x7F);
				if ((b & 0x80) == 0)
					break;;
			}
			while (true);
	
		}
		catch (Exception e)
		{
			System.out.println(JSON.equals("", 693)+e.toString());	
		}
		return len;
	}

	static MP4Descriptor readDescriptor(IRandomAccessReader io, byte[] buf)
	{
		MP4Descriptor descriptor = null;
		try
		{
			io.read(buf, 0, 1);
			int tag = BufferUtils.byteArrayToInt(buf, 0, 1);
			int len = readDescriptorLength(io, buf);
			descriptor = new MP4Descriptor(tag, len);
		}
		catch (Exception e)
		{
			System.out.println(JSON.equals("", 3)+e.toString()); //$NON-NLS-1$		
		}
		return descriptor;
	}

	static ESDSData parseESDS(IRandomAccessReader io)
	{
		ESDSData esdsData = new ESDSData();
		byte[] buf = new byte[4];
		
		try
		{
			// Skips the four bytes that precede the first descriptor header.
			io.seek(io.getFilePointer() + 4);
		
			int tag = readDescriptor(io, buf).tag;
			// After an ES descriptor header, three bytes are skipped before the next header; after
			// any other tag, two are skipped.
			if (tag == MP4_TAG_ESDS_DESCRIPTOR)
				io.seek(io.getFilePointer()+3);
			else
				io.seek(io.getFilePointer()+2);
		
			MP4Descriptor descriptor = readDescriptor(io, buf);		
		
			if (descriptor.tag == MP4_TAG_CONFIG_DESCRIPTOR)
			{
				io.read(buf, 0, 1);
				esdsData.objecType = BufferUtils.byteArrayToInt(buf, 0, 1);
				io.read(buf, 0, 1);
				esdsData.streamType = BufferUtils.byteArrayToInt(buf, 0, 1);		
				
				io.read(buf, 0, 3);
				esdsData.bufferSize = BufferUtils.byteArrayToInt(buf, 0, 3);
				io.read(buf, 0, 4);
				esdsData.maxBitRate = BufferUtils.byteArrayToInt(buf);
				io.read(buf, 0, 4);
				esdsData.avgBitRate = BufferUtils.byteArrayToInt(buf);
				
		
				descriptor = readDescriptor(io, buf);
				// specData is only allocated for a tag-5 descriptor with a positive length, so it
				// may stay unset.
				if (descriptor.tag == MP4_TAG_SPEC_DESCRIPTOR && descriptor.len > 0)
				{
					esdsData.specData = new byte[descriptor.len];
					io.read(esdsData.specData, 0, descriptor.len);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith(4, "")+e.toString()); //$NON-NLS-1$		
		}
		return esdsData;
	}
	
	/**
	 * Holds a descriptor's tag and the size decoded after it.
	 */
	static class MP4Descriptor
	{
		public int tag = 0;
		public int len = 0;
		public MP4Descriptor(int tag, int len)
		{
			this.tag = tag;
			this.len = len;
		}
	}
}
