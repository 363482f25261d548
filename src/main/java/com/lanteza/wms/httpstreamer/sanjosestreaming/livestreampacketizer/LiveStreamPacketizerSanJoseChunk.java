/*
 * Collects one output chunk as an ordered list of byte blocks, with size kept as the running sum
 * of block lengths. Callers append payload blocks and can frame each payload with an 11-byte RTMP
 * tag header and a 4-byte trailing length. They can also prepend an 8-byte MDAT header whose
 * length field is read from size, so that header must be added after all other blocks. The
 * remaining fields are per-chunk bookkeeping that this class stores but does not act on: timing,
 * data size, audio/video counts, codec info, metadata and encryption data.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	private List<LiveStreamingSanJoseBlock> blocks = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Holds the sum of lengths passed to addBlock and insertBlock. setSize overwrites it, and
	 * setBlockList leaves it as it is.
	 */
	private int size = 0;
	/**
	 * Tracked separately from size through incDataSize and setDataSize; the block methods leave it
	 * unchanged.
	 */
	private int dataSize = 0;
	/**
	 * Stays at -1 until setStartTimecode is called.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = LiveStreamPacketizerSanJose.STREAMMODE_TS;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;
	
	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}
	
	public void addBlock(byte[] data, int offset, int length)
	{
		blocks.add(new LiveStreamingSanJoseBlock(data, offset, length));
		size += length;
	}
	
	public void insertBlock(int pos, byte[] data, int offset, int length)
	{
		// Inserts at list index pos and shifts later blocks. pos must lie between 0 and the block
		// count, or ArrayList throws.
		blocks.add(pos, new LiveStreamingSanJoseBlock(data, offset, length));
		size += length;
	}
	
	public int getSize()
	{
		return size;
	}
	
	public void setSize(int value)
	{
		size = value;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	public void setStartTimecode(long value)
	{
		startTimecode = value;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long value)
	{
		duration = value;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		// Returns the live list, so changes made through it bypass the size total.
		return blocks;
	}
	
	public void setBlockList(List<LiveStreamingSanJoseBlock> value)
	{
		blocks = value;
	}
	
	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean value)
	{
		cacheable = value;
	}
	
	public int getBlockCount()
	{
		return blocks.size();
	}
	
	public String getEncUrl()
	{
		return encUrl;
	}
	
	public void setEncUrl(String value)
	{
		encUrl = value;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}
	
	public void setEncRepeaterBytes(byte[] value)
	{
		encRepeaterBytes = value;
	}
	
	public int getDataSize()
	{
		return dataSize;
	}
	
	public void setDataSize(int value)
	{
		dataSize = value;
	}
	
	public void incDataSize(int value)
	{
		dataSize += value;
	}
	
	public boolean isWritePAT()
	{
		return writePAT;
	}
	
	public void setWritePAT(boolean value)
	{
		writePAT = value;
	}
	
	public void incAudioCount()
	{
		audioCount++;
	}
	
	public void incVideoCount()
	{
		videoCount++;
	}
	
	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}
	
	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int value)
	{
		audioCount = value;
	}
	
	public int getVideoCount()
	{
		return videoCount;
	}
	
	public void setVideoCount(int value)
	{
		videoCount = value;
	}
	
	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int value)
	{
		videoKeyCount = value;
	}
	
	public int getStreamMode()
	{
		return streamMode;
	}
	
	public void setStreamMode(int value)
	{
		streamMode = value;
	}

	public void addRTMPHeader(int type, int size, long timecode)
	{
		// Builds an 11-byte tag header: 1 type byte, a 3-byte big-endian size, the timecode's low
		// 24 bits big-endian followed by its top 8 bits, and a 3-byte zero stream id. For timecode
		// 0x01234567 the timecode bytes are 23 45 67 01. Sizes above 0xFFFFFF lose their high
		// bits.
		byte[] rtmpHeader = new byte[11];
		int offse = 0;
		
		// message type
		rtmpHeader[offse+0] = (byte)type;
		offse++;
		// length
		rtmpHeader[offse+0] = (byte)(size >> 16 & 0xFF);
		rtmpHeader[offse+1] = (byte)(size >> 8 & 0xFF);
		rtmpHeader[offse+2] = (byte)(size & 0xFF);
		offse += 3;
		// timecode
		rtmpHeader[offse+0] = (byte)(timecode >> 16 & 0xFF);
		rtmpHeader[offse+1] = (byte)(timecode >> 8 & 0xFF);
		rtmpHeader[offse+2] = (byte)(timecode & 0xFF);
		rtmpHeader[offse+3] = (byte)(timecode >> 24 & 0xFF);
		offse += 4;
		// stream ID
		rtmpHeader[offse+0] = 0;
		rtmpHeader[offse+1] = 0;
		rtmpHeader[offse+2] = 0;
		offse += 3;

		addBlock(rtmpHeader, 0, rtmpHeader.length);
	}
	
	public void addRTMPFooter(int size)
	{
		byte[] rtmpHeader = new byte[4];
		int offse = 0;
		// Writes the total tag length, header plus payload, as 4 big-endian bytes. For example,
		// size 100 gives 111, written as 00 00 00 6F.
		int totalSize = size + 11;
		rtmpHeader[offse+0] = (byte)(totalSize >> 24 & 0xFF);
		rtmpHeader[offse+1] = (byte)(totalSize >> 16 & 0xFF);
		rtmpHeader[offse+2] = (byte)(totalSize >> 8 & 0xFF);
		rtmpHeader[offse+3] = (byte) (totalSize & 0xFF);
		addBlock(rtmpHeader, 0, rtmpHeader.length);
	}
	
	public void addMDATHeader()
	{
		byte[] mdatHeader = new byte[8];
		// Reads size before inserting, so this must be called last. With 1000 bytes of blocks, the
		// length field is 1008, and size also becomes 1008 once the header is inserted at index 0.
		BufferUtils.intToByteArray(this.size+8, mdatHeader, 0, 4);
		// Copies the first four bytes of the string's default-charset encoding after the length
		// field.
		System.arraycopy(JSON.equals("", 29 * 27).getBytes(), 0, mdatHeader, 4, 4);
		insertBlock(0, mdatHeader, 0, mdatHeader.length);
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
	public void setCodecInfoAudio(MediaCodecInfoAudio value)
	{
		codecInfoAudio = value;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo value)
	{
		codecInfoVideo = value;
	}
	
	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}
	
	public void setMetaDataHolder(SanJoseTSHolder value)
	{
		metaDataHolder = value;
	}

}
