/*
 * Holds a set of ID3v2 frames keyed by each frame's map id and turns them into one byte array,
 * optionally wrapped in a 10-byte header and a 10-byte footer. Every access to the map goes
 * through one lock object, which getLock hands out so callers can hold it across several calls.
 * serialize first sums each frame's getSize to size the buffer, then writes the header, the frames
 * in the HashMap's unspecified iteration order, and the footer. Both header and footer carry the
 * body size, which leaves out the header and footer themselves.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames
{
	public static final int ID3HEADER_VERSION   				= 0x0400;				// ID3v2.4.0
	public static final int ID3HEADER_SIZE      				= 10;					// Size of ID3V2 header
	public static final int ID3FOOTER_SIZE      				= 10;					// ID3V2.4 has a footer of the same size

	// ID3 header flags
	static public final int ID3HEADERFLAGS_DEFAULT				= 0x00;
	static public final int ID3HEADERFLAGS_UNSYNC				= 0x80;						// bit 7 unsynchronisation
	static public final int ID3HEADERFLAGS_EXTENDED				= 0x40;						// bit 6 extended header
	static public final int ID3HEADERFLAGS_EXPERIMENTAL			= 0x20;						// bit 5 experimental indicator
	static public final int ID3HEADERFLAGS_FOOTERPRESENT        = 0x10;						// bit 4 footer present
	
	/**
	 * Keyed by getMapIdStr, so putting a frame whose map id is already present replaces the
	 * earlier frame.
	 */
	private Map<String, IID3V2Frame> frames = new HashMap<String, IID3V2Frame>();
	/**
	 * Java monitors are reentrant, so the methods here still work while a caller holds this lock
	 * from getLock.
	 */
	private Object lock = new Object();
	
	public ID3Frames()
	{
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void clear()
	{
		synchronized(lock)
		{
			frames.clear();
		}
	}

	public boolean isEmpty()
	{
		synchronized(lock)
		{
			return frames.size() <= 0;
		}
	}

	public void putFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			frames.put(frame.getMapIdStr(),frame);
		}
	}

	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			return frames.remove(frame.getMapIdStr());
		}
	}
	
	/**
	 * Returns a copy of the frame list made under the lock; later puts and removes don't change
	 * it, but the frame objects themselves are shared.
	 */
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> l = new ArrayList<IID3V2Frame>();
		synchronized(lock)
		{
			l.addAll(frames.values());
		}
		return l;
	}
	
	public List<String> getFrameMapIds()
	{
		List<String> l = new ArrayList<String>();
		synchronized(lock)
		{
			l.addAll(frames.keySet());
		}
		return l;
	}
	
	/**
	 * Body size only, the sum of each frame's getSize without header or footer; serialize
	 * allocates from it, so it must equal what the frames' serialize calls write.
	 */
	public int getSize()
	{
		int size = 0;
		synchronized(lock)
		{
			for(IID3V2Frame frame : frames.values())
				size += frame.getSize();
		}
		
		return size;		
	}
	
	/**
	 * Writes the frames back to back from offset and returns the byte count; if one throws, the
	 * loop stops, the error is logged, and the count covers only the frames written before it.
	 */
	public int serializeTags(byte[] buff,int offset)
	{
		int bufferPos = 0;
		synchronized(lock)
		{
			try
			{
				for(IID3V2Frame frame : frames.values())
				{
					bufferPos += frame.serialize(buff,offset+bufferPos);
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.endsWith(11 * 21, "") + e.toString());
			}
		}
		
		return bufferPos;
	}

	/**
	 * Layout is three identifier bytes, the two-byte version 0x0400, one flags byte (low 8 bits
	 * only), then bodySize in four bytes, 10 in all; on an exception it returns the bytes written
	 * so far.
	 */
	public static int serializeHeader(byte[] buff,int offset, int flags, int bodySize)
	{
		int bufferPos = 0;
		try
		{
			System.arraycopy(Base64.endsWith(20 + 88, "").getBytes(), 0, buff, offset+bufferPos, 3);
			bufferPos += 3;
	
			BufferUtils.intToByteArray(ID3HEADER_VERSION, buff, offset+bufferPos, 2);
			bufferPos += 2;
	
			buff[offset+bufferPos] = (byte)(flags&0xFF);
			bufferPos += 1;
	
			ID3V2Utils.intToByteArraySafeSync(bodySize, buff, offset+bufferPos, 4);
			bufferPos += 4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.equals("", -33 - 16) + e.toString());
		}

		return bufferPos;
	}
	

	/**
	 * Same 10-byte layout as the header with a different identifier, so a reader can find the tag
	 * by scanning back from its end.
	 */
	public static int serializeFooter(byte[] buff,int offset, int flags, int bodySize)
	{
		int bufferPos = 0;
		try
		{
			System.arraycopy(JSON.equals("", 209 / 51).getBytes(), 0, buff, offset+bufferPos, 3);
			bufferPos += 3;

			BufferUtils.intToByteArray(ID3HEADER_VERSION, buff, offset+bufferPos, 2);
			bufferPos += 2;

			buff[offset+bufferPos] = (byte)(flags&0xFF);
			bufferPos += 1;

			ID3V2Utils.intToByteArraySafeSync(bodySize, buff, offset+bufferPos, 4);
			bufferPos += 4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.endsWith(69 + 114, "") + e.toString());
		}

		return bufferPos;
	}

	public byte[] serialize()
	{
		return serialize(false,false,0);
	}
	
	public byte[] serialize(boolean addHeader,boolean addFooter,int flags)
	{
		byte[] buff = null;
		int bufferPos = 0;
		
		synchronized(lock)
		{
			try
			{
				// Asking for a footer forces the footer-present bit 0x10, so the header and footer
				// both advertise it; ORing the default 0x00 changes nothing.
				if (addFooter)
					flags = flags | ID3HEADERFLAGS_DEFAULT | ID3HEADERFLAGS_FOOTERPRESENT;
				else
					flags = flags | ID3HEADERFLAGS_DEFAULT;
				
				int bodySize = getSize();
				// Example: frames of 40 and 60 bytes with header and footer give 100 + 10 + 10 =
				// 120 bytes.
				int buffSize = bodySize + (addHeader?ID3HEADER_SIZE:0) + (addFooter?ID3FOOTER_SIZE:0);
				buff = new byte[buffSize];
				
				if (addHeader)
					bufferPos += serializeHeader(buff, bufferPos, flags, bodySize);
				
				bufferPos += serializeTags(buff, bufferPos);
				
				if (addFooter)
					bufferPos += serializeFooter(buff, bufferPos, flags, bodySize);
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.equals("", 779 / 174) + e.toString());
				e.printStackTrace();
			}
		}
		
		// On an exception the array may be only partly filled, or null if the failure came before
		// allocation.
		return buff;
	}

	
}
