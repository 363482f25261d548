/*
 * Accepts a ShoutCast stream in chunks through addData and splits it into a text header, audio
 * bytes and length-prefixed metadata blocks. The header is collected until a four-byte line-break
 * terminator, then parsed to choose MP3 or AAC and the metadata interval, and it may trigger a
 * redirect. Audio bytes go into a growing buffer that decodeMp3 or decodeAac scans for frames,
 * which are handed to the IShoutCastFrameReceiver along with header and metadata maps. addData and
 * reset share one lock over the parse state. When a decode method reports repeated bad frames,
 * addData schedules a ForceReset on the receiver's handler thread pool.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{	
	/**
	 * Upper bound on an MP3 frame size computed in decodeMp3; a larger value is treated as a bad
	 * frame and counted in errorCount.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	
	/**
	 * Bytes (10240) that must be buffered before the first-chunk sync search runs in decodeMp3 or
	 * decodeAac.
	 */
	public static final int SYNCBLOCKSIZE = 10*1024;
	
	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;
		
	/**
	 * Set by readHeader or readMetadata once their block is complete, which lets addData pass the
	 * following bytes as audio; addData clears it when an audio interval ends, so the next byte is
	 * read as a metadata length.
	 */
	private boolean blockReady = false;
	/**
	 * Header bytes seen so far without a terminator, prepended to the next chunk by readHeader.
	 */
	private byte[] pendingHeader = null;
	private byte[] headerBytes = null;
	
	/**
	 * Holds bytesBuffered valid bytes, and readPosition is the next unread offset; each decode
	 * pass shifts out consumed bytes and returns readPosition to 0.
	 */
	private byte[] audioBuffer = null;
	private long bytesBuffered=0;
	private long readPosition=0;
	
	/**
	 * Filled in place by MP3BufferedDecoder.syncHeader and decodeHeader for each candidate frame.
	 */
	private MP3HeaderData mp3Header = new MP3HeaderData();
	
	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;		
	
	/**
	 * Sliding four-byte window holding the candidate MP3 sync word.
	 */
	private byte[] syncBuffer = new byte[4];
		
	private Object lock = new Object();
	
	/**
	 * True until SYNCBLOCKSIZE bytes are buffered and a start position is found; a bad frame sets
	 * it again so the next call searches for sync once more.
	 */
	private boolean firstChunk = true;
	
	/**
	 * Shared map that parseHeaders clears and refills; decodeMp3 later reads a bitrate value from
	 * it.
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	/**
	 * Audio bytes between metadata blocks; 0 means the body is treated as one continuous audio
	 * stream.
	 */
	private int metaInterval = 0;
	private int bytesSinceMeta = 0;
	private boolean readingHeader = true;
	
	private int soundFormat = SOUNDFORMAT_MP3;
	
	private boolean codecConfigPending = true;
	
	private long lastWarningTime = -1;
	
	private int errorCount = 0;
	
	/**
	 * -1 means the metadata length byte has not been read yet.
	 */
	private int metadataLength = -1;
	private byte[] metadataBuffer = null;
	private int metadataRead = 0;
	
	/**
	 * frameReceiver may be null, and every callback checks it; receiver supplies the character
	 * encoding, stream name, redirect, force reset and thread pool.
	 */
	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}

	/**
	 * Returns true on the first call, and afterwards only when more than 5000 ms have passed since
	 * the last true result. For example, with the last report at 10000, a call at 14000 returns
	 * false and a call at 15001 returns true and records 15001.
	 */
	public boolean sendWarningReport(long curTime)
	{
		boolean sendit = false;

		if (lastWarningTime == -1)
		{
			sendit = true;
			lastWarningTime = curTime;
		}
		else if (curTime-lastWarningTime > 5000)
		{
			sendit = true;
			lastWarningTime = curTime;
		}
		
		return sendit;
	}
	
	/**
	 * Drops buffered audio and the pending header under the lock and returns to MP3 with a pending
	 * AAC codec config; firstChunk, readingHeader, metaInterval and errorCount keep their values.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			blockReady = false;
			headerBytes = null;
			pendingHeader = null;
			
			audioBuffer = null;
			bytesBuffered=0;
			readPosition=0;
			soundFormat = SOUNDFORMAT_MP3;
			codecConfigPending=true;
			
			mp3Header = new MP3HeaderData();
		}
	}
	
	/**
	 * Calls receiver.forceReset from a pool thread and ignores any exception it throws.
	 */
	class ForceReset implements Runnable
	{
		public void run()
		{
			try
			{
				if (receiver != null)
					receiver.forceReset();
			}
			catch(Exception ex)
			{}
		}
	}
	
	/**
	 * Loops until all len bytes are consumed. Each pass feeds the header or metadata reader when
	 * no block is ready, then sends audio up to the next metadata boundary to the decoder. For
	 * example, with metaInterval 8192, bytesSinceMeta 8000 and 500 bytes left, 192 bytes are
	 * decoded and blockReady is cleared. The remaining 308 bytes then start with a metadata length
	 * byte.
	 */
	public void addData(byte[] bytes, int off, int len)
	{
		boolean reset = false;
		synchronized(lock)
		{
			try
			{
				int bytesUsed = 0;

				do
				{
					if (!blockReady)
					{
						if (readingHeader)
						{
							// Returns only the bytes of this chunk up to and including the header
							// terminator, so any audio after it is handled later in the same pass.
							bytesUsed += readHeader(bytes, off+bytesUsed, len-bytesUsed);
							if (blockReady)
							{
								// readingHeader goes false, so later blocks are metadata;
								// resetHeader zeroes bytesSinceMeta so interval counting starts
								// right after the header.
								processHeader(headerBytes);
								readingHeader = false;
								resetHeader();
							}
						}
						else
						{
							bytesUsed += readMetadata(bytes, off+bytesUsed, len-bytesUsed);
							if (blockReady)
							{
								// parseMetadata reads metadataBuffer, which readMetadata has just
								// filled.
								parseMetadata(headerBytes);
								resetMetadata();	
							}
						}						
					}

					if (bytesUsed < len)
					{
						if (metaInterval > 0)
						{
							int remaining = len - bytesUsed;

							if(remaining >= metaInterval-bytesSinceMeta)
								remaining = metaInterval - bytesSinceMeta;
							
							// A failed decode only flags a reset; the bytes are still counted, so
							// the metadata boundary stays aligned.
							switch(soundFormat)
							{
								case SOUNDFORMAT_MP3:
									if (remaining > 0)
									{
										if (!decodeMp3(bytes, off+bytesUsed, remaining))
											reset = true;									
									}
									break;
								case SOUNDFORMAT_AAC:
									if (remaining > 0)
									{
										if (!decodeAac(bytes, off+bytesUsed, remaining))
											reset = true;
									}
									break;
							}
									
							bytesUsed += remaining;
							bytesSinceMeta+=remaining;
							
							// The interval is complete, so the next byte in the stream is a
							// metadata length byte.
							if (bytesSinceMeta == metaInterval)
							{
								blockReady = false;
								bytesSinceMeta=0;
							}
						}
						else
						{
							//we don't have a meta interval so treat counting as continous stream decode all bytes we have
							// update overall count (total)
							switch(soundFormat)
							{ 
								case SOUNDFORMAT_MP3:
									if (!decodeMp3(bytes, off+bytesUsed, len-bytesUsed))
										reset = true;							
									break;
								case SOUNDFORMAT_AAC:
									if (!decodeAac(bytes, off+bytesUsed, len-bytesUsed))
										reset = true;									
									break;
							}
								
							// Everything left in the chunk has gone to the decoder, which ends the
							// loop.
							bytesUsed += len-bytesUsed;
						}						
					}
				}
				while(bytesUsed != len);
			}
			catch(Exception ex)
			{
				// An exception abandons the rest of this chunk; the bytes are not retried.
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.equals("", 40 + 116)+ex.toString());
				ex.printStackTrace();
			}
		}
		
		// The force reset is scheduled after the lock is released and on every failing call, while
		// the warning is rate limited.
		if (reset)
		{
			long curTime = System.currentTimeMillis();
			if (sendWarningReport(curTime))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.equals("", 15 * 7)+receiver.getStream().getName()+JSON.equals("", 55 * 7));
			
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
	}
	
	private final void resetMetadata()
	{
		metadataLength=-1;
		metadataBuffer=null;
		metadataRead = 0;
	}
	
	/**
	 * The first byte gives the block length in 16-byte units: 0x03 gives 48 bytes, and 0x00 gives
	 * an empty block that is ready as soon as the length byte is consumed. A block split across
	 * chunks accumulates in metadataBuffer through metadataRead.
	 */
	private final int readMetadata(byte[] bytes, int off, int len)
	{
		int bytesUsed = 0;
		
		if (metadataLength == -1)
		{
			// the length byte counts 16-byte blocks
			metadataLength = bytes[off] & 0xff;
			metadataLength <<= 4;
			metadataBuffer = new byte[metadataLength];
			metadataRead = 0;
			bytesUsed+=1;
			off+=1;
			len-=1;
		}
		
		// Copies at most what the block still needs, so bytes after it are left for the audio
		// path.
		int remaining = len;
		if (remaining > metadataLength-metadataRead)
			remaining = metadataLength-metadataRead;
		
		if (remaining > 0)
		{
			System.arraycopy(bytes, off, metadataBuffer, metadataRead, remaining);
			metadataRead+=remaining;
			bytesUsed+=remaining;
		}

		if (metadataRead == metadataLength)
			blockReady = true;
		
		return bytesUsed;
	}
		
	/**
	 * Decodes metadataBuffer with the receiver's encoding and splits it into tokens, each split
	 * once into a key and a value. A value wrapped in single quotes, such as 'Song', is stored as
	 * Song.
	 */
	private final void parseMetadata(byte[] bytes)
	{
		if (metadataBuffer != null && metadataBuffer.length > 0)
		{
			try
			{
				Map<String, String> metaMap = new HashMap<String, String>();
				
				String metaStr = new String(metadataBuffer, receiver.getCharacterEncoding());
				
				String[] tokens = metaStr.split(JSON.equals("", -12 - -55));
				
				for(int i=0; i<tokens.length; i++)
				{
					String value = tokens[i].trim();
					if (value.length() > 0)
					{
						int pos = value.indexOf("");
						if (pos > 0)
						{
							String k = value.substring(0, pos);
							String v = value.substring(pos+1);
							
							if (v.length() >= 2 && v.charAt(0) == '\'' && v.charAt(v.length()-1) == '\'')
								v = v.substring(1, v.length()-1);
							
							metaMap.put(k, v);
						}
					}
				}
				
				// The callback is made only when at least one pair was found.
				if (metaMap.size() > 0 && frameReceiver != null)
					frameReceiver.onMetaData(metaMap);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.equals("", 35 * 55)+ex.toString());
			}
		}
	}
	
	private final void resetHeader()
	{
		headerBytes = null;
		bytesSinceMeta = 0;
	}
	
	/**
	 * Searches the carried-over and new bytes together for CR LF CR LF, four LFs or four CRs;
	 * headerBytes excludes the terminator. For example, with 100 pending bytes and the terminator
	 * at index 150, it returns 150 - 100 + 4 = 54 bytes taken from this chunk.
	 */
	private final int readHeader(byte[] bytes, int off, int len)
	{
		int bytesUsed = 0;
		int headerLen = 0;
		byte[] pendingBytes = null;
		
		if (pendingHeader != null)
		{
			// handle header that is streaming over 2 buffers
			bytesUsed = pendingHeader.length;
			pendingBytes = new byte[pendingHeader.length+len];
			System.arraycopy(pendingHeader, 0, pendingBytes, 0, pendingHeader.length);
			System.arraycopy(bytes, off, pendingBytes, pendingHeader.length, len);
			pendingHeader = null;
		}
		else
		{
			pendingBytes = new byte[len];
			System.arraycopy(bytes, off, pendingBytes, 0, len);					
		}
		
		int i;
		for(i=0; i<=pendingBytes.length-4; i++)
		{
			if ((pendingBytes[i] == 0x0d && pendingBytes[i+1] == 0x0a && pendingBytes[i+2] == 0x0d && pendingBytes[i+3] == 0x0a)||
				(pendingBytes[i] == 0x0a && pendingBytes[i+1] == 0x0a && pendingBytes[i+2] == 0x0a && pendingBytes[i+3] == 0x0a)||
				(pendingBytes[i] == 0x0d && pendingBytes[i+1] == 0x0d && pendingBytes[i+2] == 0x0d && pendingBytes[i+3] == 0x0d))
			{
				headerLen = i;
				blockReady = true;
				break;
			}			
		}

		if (!blockReady)
		{
			// save as pendingHeader to be added next time
			pendingHeader = pendingBytes;
			// With no match, the loop stops at i = length - 3, so headerLen is length - 4 and the
			// returned count equals len: the whole chunk is held as pending.
			headerLen = i - 1;
		}
		else
		{
			// header received so get bytes
			pendingHeader = null;
			headerBytes = new byte[headerLen];
			System.arraycopy(pendingBytes, 0, headerBytes, 0, headerLen);
		}
		
		// bytes carried over from an earlier call were already counted
		bytesUsed = headerLen - bytesUsed;
		bytesUsed+=4;
		
		return bytesUsed;
	}
	
	/**
	 * Derives the sound format and metadata interval from the parsed header, then acts on the
	 * status fields by forwarding the headers, redirecting or logging.
	 */
	private final void processHeader(byte[] bytes)
	{
		Map<String, String> shoutcastHeaders = parseHeaders(bytes);
		
		String httpDetail = shoutcastHeaders.get(JSON.equals("", 27 * 25));	
		String httpCode = shoutcastHeaders.get(Base64.endsWith(103 - 18, ""));
		// headers is the same map object that parseHeaders returned as shoutcastHeaders.
		String contentType = headers.get(JSON.equals("", 24 - 50));

		// Format and interval are recomputed from each header; a non-numeric interval leaves
		// metaInterval at 0.
		soundFormat = SOUNDFORMAT_MP3;
		if (contentType != null)
		{
			contentType = contentType.toLowerCase();
			if (contentType.startsWith(Base64.endsWith(72 + 77, "")))
				soundFormat = SOUNDFORMAT_AAC;
		}
		
		metaInterval = 0;
		String metaIntervalStr = shoutcastHeaders.get(Base64.endsWith(51 * 19, ""));
		if (metaIntervalStr != null)
		{
			try
			{
				metaInterval = Integer.parseInt(metaIntervalStr);
			}
			catch(Exception ex)
			{}
		}
		
		// Without both status fields, only format and interval are applied.
		if (httpDetail == null || httpCode == null)
			return;
		
		if (httpDetail.toLowerCase().startsWith(Base64.endsWith(-40 - -36, "")) == false)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.endsWith(42 + 112, "")+receiver.getStream().getName()+JSON.equals("", -64 - -63)+(String)shoutcastHeaders.get(Base64.endsWith(1625 / 243, "")));
			
			if (httpCode.startsWith("") && frameReceiver != null)
				frameReceiver.onHeaderData(shoutcastHeaders);
		}
		else
		{
			// Only this code follows the location header through receiver.doRedirect; other codes
			// are forwarded or logged.
			if (httpCode.equals(Base64.endsWith(77 + 56, "")))
			{
				String loc = shoutcastHeaders.get(Base64.endsWith(-46 - -24, ""));
				if (loc != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.endsWith(21 * 51, "")+receiver.getStream().getName()+Base64.endsWith(12 - -61, "")+loc);
					receiver.doRedirect(loc);
				}
			}
			else if (httpCode.equals(JSON.equals("", -15 - 10)))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.equals("", 27 - 19)+receiver.getStream().getName()+JSON.equals("", 8 - 54));
				if (frameReceiver != null)
					frameReceiver.onHeaderData(shoutcastHeaders);
			}
			else
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.endsWith(71 - 64, "")+receiver.getStream().getName()+JSON.equals("", 1085 / 186)+httpCode);
		}	
	}
	
	/**
	 * Clears and refills the shared headers map. The first line is stored whole and as three
	 * space-separated tokens under fixed keys. Each later line that splits into exactly two parts
	 * is stored with a lowercased key; other lines are dropped.
	 */
	private final Map<String, String> parseHeaders(byte[] bytes)
	{
		headers.clear();
		
		String[] lines = null;
		
		try
		{
			String s1 = new String(bytes, receiver.getCharacterEncoding());
			// Line endings are normalised to \n before splitting; the empty lines this produces
			// are skipped below.
			String s2 = s1.replace(JSON.equals("", -54 - 53), "\n");
			String s3 = s2.replace("\r", "\n");
			
			lines = s3.split("\n");
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.equals("", 473 / 116)+ex.toString());
		}
		
		if (lines != null)
		{		
			for(int i=0; i<lines.length; i++)
			{
				if (lines[i].length() != 0)
				{
					if (i==0)
					{
						try
						{
							// A first line with fewer than three tokens throws here, is logged,
							// and keeps whatever puts already succeeded.
							String[] tokens = lines[i].split(" ");
							headers.put(JSON.equals("", 21 - 10), lines[i]);
							headers.put(Base64.endsWith(1331 / 200, ""), tokens[0]);
							headers.put(JSON.equals("", 68 + 103), tokens[1]);
							headers.put(Base64.endsWith(120 - 67, ""), tokens[2]);
						}
						catch(Exception ex)
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.equals("", -63 - -56)+ex.toString());
						}
					}
					else
					{
						try
						{
							String[] tokens = lines[i].split(Base64.endsWith(23 * 31, ""));
							if (tokens.length != 2)
								tokens = lines[i].split("");

							if (tokens.length == 2)
							{
								headers.put(tokens[0].toLowerCase(), tokens[1]);
							}									
						}
						catch(Exception ex)
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.equals("", 15 + 37)+ex.toString());
						}
					}
				}
			}
		}
		
		return headers;
	}
	
	/**
	 * Advances readPosition by len; callers check the available byte count before calling.
	 */
	private final void copyBuffered(byte[] bytes, int off, int len)
	{
		System.arraycopy(audioBuffer, (int)readPosition, bytes, off, len);
		readPosition+=len;
	}
	
	private final long getReadPosition()
	{
		return readPosition;
	}
	
	private final void setReadPosition(long pos)
	{
		readPosition = pos;
	}
	
	private final long getAvailableBytes()
	{
		return bytesBuffered-readPosition;
	}
	
	/**
	 * Channel count comes from the mode, with mode 3 giving 1 and the others 2. The ms byte starts
	 * at 0x22 + channels - 1 and is ORed with a frequency band: stereo 44100 gives 0x23 | 0x0C =
	 * 0x2F, and mono 16000 gives 0x22 | 0x08 = 0x2A.
	 */
	private final void emitMp3Frame(MP3HeaderData mpegHeader, int syncHeader, int frameSize)
	{			
    	int sample_frequency = 0;
    	int frequency = MP3BufferedDecoder.frequency(mpegHeader);
    	int samples_per_frame = MP3BufferedDecoder.samples_per_frame(mpegHeader);
    	
    	switch(mpegHeader.h_mode)
    	{
    		case 0x0:
    			sample_frequency = 2;
    			break;
    		case 0x1:
    			sample_frequency = 2;
    			break;
    		case 0x2:
    			sample_frequency = 2;
    			break;
    		case 0x3:
    			sample_frequency = 1;
    			break;
    		default:
    			break;
    	}
    	
    	byte[] assumedSyncAndHeader = new byte[4];
    	byte[] ms = new byte[1];						

    	ms[0] = (byte) 0x22;
    	ms[0] += (sample_frequency - 1);	// Mono / Stereo
    	
    	if (frequency > 22050)	
    	{
    		ms[0] |= 0x0C;
    	}
    	else if (frequency > 11025)
    	{
    		ms[0] |= 0x08;
    	}
    	else if (frequency > 8000)
    	{
    		ms[0] |= 0x04;
    	}
    	
		// Writes the 32-bit sync header big-endian into four bytes.
		assumedSyncAndHeader[3] = (byte)(0xFF & (syncHeader));
		assumedSyncAndHeader[2] = (byte)(0xFF & (syncHeader >> 8));
		assumedSyncAndHeader[1] = (byte)(0xFF & (syncHeader >> 16));
		assumedSyncAndHeader[0] = (byte)(0xFF & (syncHeader >> 24));

		byte[] mp3Frame = new byte[frameSize];
		// Copies the frameSize bytes that follow the four sync bytes already read into syncBuffer.
		copyBuffered(mp3Frame, 0, frameSize);
		
		if (frameReceiver != null)
			frameReceiver.onFrameMP3(frequency, samples_per_frame, sample_frequency, assumedSyncAndHeader, ms, mp3Frame);
	}
	 
	/**
	 * Appends the bytes to audioBuffer, finds a start position once enough data is buffered, then
	 * hands complete frames to the receiver. It returns false only after more than five
	 * undecodable frames in total.
	 */
	private final boolean decodeAac(byte[] bytes, int off, int len)
	{
		boolean good = true;
		
		try
		{
			if (audioBuffer == null)
				audioBuffer = new byte[len];
	
			// The buffer grows to exactly the needed size: with 300 bytes buffered, 1000 arriving
			// and a length of 800, a 1300-byte array replaces it.
			if (audioBuffer.length < bytesBuffered + len)	
			{
				byte[] newBuffer = new byte[(int)(bytesBuffered + len)];
				System.arraycopy(audioBuffer, 0, newBuffer, 0, (int)bytesBuffered);
				audioBuffer = newBuffer;
			}
			
			System.arraycopy(bytes, off, audioBuffer, (int)bytesBuffered, len);
	
			bytesBuffered += len;
	
			// if we haven't received minimum amount then just keep receiving
			if (firstChunk)
			{
				if (bytesBuffered < SYNCBLOCKSIZE)
					return good;

				setReadPosition(AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bytesBuffered));
				firstChunk = false;
			}
	
			long remaining = getAvailableBytes();
			
			int framesProcessed = 0;
			
			// No decode is attempted with fewer than seven bytes available.
			while (remaining >= 7) 
			{
				AACFrame aacFrame = AACUtils.decodeFrame(audioBuffer, getReadPosition());
				
				// A failed frame triggers a fresh start search on a later call; leftover bytes are
				// kept by the compaction below.
				if (aacFrame == null)
				{
					firstChunk = true;
					
					errorCount++;
					
					if (errorCount > 5)
					{
						long curTime = System.currentTimeMillis();
						if (sendWarningReport(curTime))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.equals("", -47 - -3)+receiver.getStream().getName()+Base64.endsWith(839 / 150, ""));
						
						good = false;
					}
					else
					{
						long curTime = System.currentTimeMillis();
						if (sendWarningReport(curTime))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.endsWith(17 * 49, "")+receiver.getStream().getName()+Base64.endsWith(47 * 15, ""));
					}					
					break;
				}
				
				// An incomplete frame is left in the buffer for the next call.
				if (remaining < aacFrame.getSize())
				{
					break;
				}
				
				if (codecConfigPending)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(aacFrame, audioBuffer, getReadPosition());
		
					codecConfigPending = false;
				}
	
				if (frameReceiver != null)
					frameReceiver.onFrameAAC(aacFrame, audioBuffer, getReadPosition());
						
				setReadPosition(getReadPosition() + aacFrame.getSize());
				
				framesProcessed+=1;
				
				remaining = getAvailableBytes();
			}
			
			if (framesProcessed > 0 && frameReceiver != null)
				frameReceiver.onTrim();
			
			// Moves unread bytes to the front: with 5000 bytes buffered and readPosition 4600, 400
			// bytes move and bytesBuffered becomes 400.
			System.arraycopy(audioBuffer, (int)readPosition, audioBuffer, 0, (int)(bytesBuffered - readPosition));
			bytesBuffered -= readPosition;
			readPosition = 0;
		}
		catch(Exception ex)
		{
			// An exception is logged, rate limited, but does not by itself make the method return
			// false.
			long curTime = System.currentTimeMillis();
			if (sendWarningReport(curTime))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.equals("", -22 - 12)+off+JSON.equals("", 672 / 191)+len+Base64.endsWith(37 * 31, "")+ex.toString());
			ex.printStackTrace();			
		}
		
		return good;
	}
	
    /**
     * Buffers like decodeAac, then slides a four-byte window through the data, validating each
     * sync header and emitting complete frames.
     */
    private final boolean decodeMp3(byte[] bytes, int off, int len)
    {
		boolean good = true;
		
		try
		{
			if (audioBuffer == null)
				audioBuffer = new byte[len];
	
			if (audioBuffer.length < bytesBuffered + len)				
			{
				byte[] newBuffer = new byte[(int)(bytesBuffered + len)];
				System.arraycopy(audioBuffer, 0, newBuffer, 0, (int)bytesBuffered);
				audioBuffer = newBuffer;
			}	
			
			System.arraycopy(bytes, off, audioBuffer, (int)bytesBuffered, len);
	
			bytesBuffered += len;
	
			// if we haven't received minimum amount then just keep receiving
			if (firstChunk)
			{
				if (bytesBuffered < SYNCBLOCKSIZE)
					return good;
				
				int br = -1;
				// A header bitrate that does not parse is passed as -1, and a negative start
				// position is treated as 0.
				String bitrateStr = headers.get(JSON.equals("", 747 / 238));
				if (bitrateStr != null)
				{
					try
					{
						br = Integer.parseInt(bitrateStr);
					}
					catch(Exception ex)
					{
						br = -1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(JSON.equals("", 62 + 19)+bitrateStr);
					}
				}
				
				int firstChunkPos = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bytesBuffered, br);
				if (firstChunkPos < 0)
					firstChunkPos = 0;
				setReadPosition(firstChunkPos);
				firstChunk = false;
			}
	
	    	long remaining = getAvailableBytes();
	    	
	    	int framesProcessed = 0;
	    	
	    	// With fewer than four bytes available nothing is consumed.
	    	if (remaining >= 4)
	    	{
				copyBuffered(syncBuffer, 0, 4);
	
				remaining -= 4;
				
				while (true)
				{
					int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, syncBuffer, mp3Header);
					if (syncHeader != 0)
					{
						MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3Header);
	
						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						int samples_per_frame = MP3BufferedDecoder.samples_per_frame(mp3Header);
						int br = mp3Header.bitrate_instant();
						// A zero or oversized frame size, bitrate or sample count is treated as a
						// false sync.
						if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE ||
								br <= 0 || samples_per_frame <= 0)
						{
							firstChunk = true;
							
							errorCount++;
							
							if (errorCount > 5)
							{
								long curTime = System.currentTimeMillis();
								if (sendWarningReport(curTime))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.equals("", 63 * 61)+receiver.getStream().getName()+JSON.equals("", 827 / 127));
								
								good = false;
							}
							else
							{
								long curTime = System.currentTimeMillis();
								if (sendWarningReport(curTime))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.equals("", 41 * 37)+receiver.getStream().getName()+JSON.equals("", 568 / 116));
							}							
							break;
						}
	
						// Requires the frame body plus four further bytes. Otherwise the read
						// position is rewound over the sync bytes so the next call starts at this
						// header.
						if (remaining < (frameSize+4))
						{
							setReadPosition(getReadPosition() - 4);
							break;
						}
								
						emitMp3Frame(mp3Header, syncHeader, frameSize);
						framesProcessed+=1;
						// Trace for frameSize 413 and remaining 500: after the frame and three
						// bytes remaining is 84, then after the shift and one more byte it is 83.
						// The window now holds the four bytes right after the frame.
						copyBuffered(syncBuffer, 1, 3);
						
						remaining -= (frameSize + 3);
					}
					else
					{
						long curTime = System.currentTimeMillis();
						if (sendWarningReport(curTime))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.endsWith(8 + 73, "")+receiver.getStream().getName()+JSON.equals("", 55 * 61));
					}
					
					// Stops when no unread byte is left to shift into the window.
					if (remaining == 0)
						break;
	
				    syncBuffer[0] = syncBuffer[1];
				    syncBuffer[1] = syncBuffer[2];
				    syncBuffer[2] = syncBuffer[3];
					copyBuffered(syncBuffer, 3, 1);
	
					remaining--;
				}
	    	}
	    	
			if (framesProcessed > 0 && frameReceiver != null)
				frameReceiver.onTrim();
	
			// Compacts the buffer exactly as decodeAac does, so readPosition is 0 for the next
			// call.
			System.arraycopy(audioBuffer, (int)readPosition, audioBuffer, 0, (int)(bytesBuffered - readPosition));
			bytesBuffered -= readPosition;
			readPosition = 0;
		}
		catch(Exception ex)
		{
			long curTime = System.currentTimeMillis();
			if (sendWarningReport(curTime))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.endsWith(13 * 27, "")+off+JSON.equals("", -10 - -31)+len+Base64.endsWith(76 + 76, "")+ex.toString());
			ex.printStackTrace();			
		}
		
		
		return good;
    }
}
