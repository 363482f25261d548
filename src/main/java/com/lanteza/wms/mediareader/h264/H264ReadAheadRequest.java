/*
 * Collects packets per track type into arrays indexed by sample number relative to the first
 * sample added, then run() merges them by file offset and reads each run of adjacent packets into
 * one buffer with a single seek and read. Each packet is given its position in that buffer and
 * whether it lies past the read-ahead trigger. Callers add packets, set the file stream and
 * trigger, and run the request. waitForComplete blocks until run() has set complete and notified,
 * after which getReadAheadPacket looks packets up by type and sample. clear() resets counters but
 * keeps the arrays and buffer for reuse.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.vhost.IVHost;

public class H264ReadAheadRequest implements Runnable {
	
	/**
	 * Initial slot count of each per-type array and the amount it grows by when a sample index
	 * reaches its end.
	 */
	public static final int BLOCKSIZE = 100;
	
	H264ReadAheadPacket[] audioPackets = null;
	long audioStart = 0;
	int audioCount = 0;
	
	H264ReadAheadPacket[] videoPackets = null;
	long videoStart = 0;
	int videoCount = 0;

	H264ReadAheadPacket[] dataPackets = null;
	long dataStart = 0;
	int dataCount = 0;
	
	/**
	 * One buffer shared by every packet of a run; it survives clear() and is only replaced when a
	 * run needs more bytes.
	 */
	private byte[] buffer = null;
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	/**
	 * Compared in run() against each packet's position in the buffer, not against its file offset.
	 */
	private long readAheadTrigger = 0;
	private H264CursorPosition cursorPosition = null;
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;

	public H264CursorPosition getCursorPosition() {
		return cursorPosition;
	}
	
	public H264ReadAheadRequest() {

	}
	
	/**
	 * Arrays, buffer, data track and handler are kept; stale entries stay in the arrays but are
	 * hidden because look-ups are bounded by the zeroed counts.
	 */
	public void clear()
	{
		audioStart = 0;
		audioCount = 0;
		videoStart = 0;
		videoCount = 0;
		dataStart = 0;
		dataCount = 0;
		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;
	}
	
	public void setCursorPosition(H264CursorPosition cursorPosition) {
		this.cursorPosition = cursorPosition;
	}
	
	/**
	 * Slot index is sample minus the first sample added for that type, so samples of one type are
	 * expected in consecutive order; the count doubles as the look-up bound.
	 */
	public void addPacket(int type, long sample, long foffset, long size, long desc)
	{
		H264ReadAheadPacket addme = new H264ReadAheadPacket(type, sample, foffset, size, desc);
		// anything else = data
		if (type == IVHost.CONTENTTYPE_AUDIO) {
			if (audioPackets == null) {
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			}
			
			if (audioCount == 0) {
				audioStart = sample;
			}
			
			// Example: audioStart 500 and sample 503 give index 3.
			int index = (int)(sample - audioStart);
			// Grows by one block only, e.g. index 100 in a 100-slot array yields a 200-slot array.
			if (index >= audioPackets.length) {
				H264ReadAheadPacket[] np = new H264ReadAheadPacket[audioPackets.length+BLOCKSIZE];
				System.arraycopy(audioPackets, 0, np, 0, audioPackets.length);
				audioPackets = np;
			}
			
			audioPackets[index] = addme;
			audioCount++;
		}
		else if (type == IVHost.CONTENTTYPE_VIDEO) {
			if (videoPackets == null) {
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
			}
			
			if (videoCount == 0) {
				videoStart = sample;
			}
			
			int index = (int)(sample - videoStart);
			if (index >= videoPackets.length) {
				H264ReadAheadPacket[] np = new H264ReadAheadPacket[videoPackets.length+BLOCKSIZE];
				System.arraycopy(videoPackets, 0, np, 0, videoPackets.length);
				videoPackets = np;
			}
			
			videoPackets[index] = addme;
			videoCount++;
		}
		else {
			if (dataPackets == null) {
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];
			}
			
			if (dataCount == 0) {
				dataStart = sample;
			}
			
			int index = (int)(sample - dataStart);
			if (index >= dataPackets.length) {
				H264ReadAheadPacket[] np = new H264ReadAheadPacket[dataPackets.length+BLOCKSIZE];
				System.arraycopy(dataPackets, 0, np, 0, dataPackets.length);
				dataPackets = np;
			}
			
			dataPackets[index] = addme;
			dataCount++;
		}
	}

	public void setReadAheadTrigger(long offset)
	{
		this.readAheadTrigger = offset;
	}
	public void setFileStream(IRandomAccessReader fileStream)
	{
	   this.fileStream = fileStream;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	/**
	 * Returns null for any sample outside start to start+count-1 of its type.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int type, long sample) {
		
		if (type == IVHost.CONTENTTYPE_AUDIO) {
			int index = (int)(sample - audioStart);
			if (index >= 0 && index < audioCount)
				return audioPackets[index];
		}
		else if (type == IVHost.CONTENTTYPE_VIDEO) {
			int index = (int)(sample - videoStart);
			if (index >= 0 && index < videoCount) 
				return videoPackets[index];
		}
		else {
			int index = (int)(sample - dataStart);
			if (index >= 0 && index < dataCount) {
				// For data packets, bytes the handler returns replace the packet's bytes in a
				// clone with offset 0 and size set to their length, so the stored packet and
				// shared buffer are not changed; a null result returns the stored packet as is.
				H264ReadAheadPacket ahead = dataPackets[index];
				if (dataDataToAMFHandler != null) {
					byte[] buf = dataDataToAMFHandler.dataDataToAMF(sample, dataTrack, dataPackets[index].getBuffer(), dataPackets[index].getBufferOffet(), (int)dataPackets[index].getSize());
					if (buf != null) {
						ahead = ahead.clone();
						ahead.buffer = buf;
						ahead.boffset = 0;
						ahead.size = buf.length;
					}
				}
				return ahead;
			}
				
		}

		return null;
	}
	
	/**
	 * The unlocked check is a fast path; complete is checked again under the monitor, because
	 * run() sets it and notifies while holding the same monitor, so a notify sent earlier is not
	 * waited for.
	 */
	public void waitForComplete() {
		if (complete)
			return;
		
		synchronized(this) {
			if (!complete) {
				try {
					this.wait();
				}
				catch(Exception e) {
					// Any exception from wait, such as an interruption, is logged and the method
					// returns.
					WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(Base64.endsWith(-40 - 62, "")+e.toString());
				}
			}
		}
		
	}
	
	@Override
	public void run() {
		// The whole run holds this object's monitor, which is what lets waitForComplete's locked
		// re-check work.
		synchronized(this) {
		
			H264ReadAheadPacket[] saPackets = new H264ReadAheadPacket[audioCount+videoCount+dataCount];
			
			int vindex = 0, aindex = 0, dindex= 0, i = 0;
			long totalsize = 0;
			
			// merge the three packet lists ordered by file offset
			do {
				// An exhausted list reports Long.MAX_VALUE so it never wins; on equal offsets
				// audio is taken before video, and video before data.
				long v = vindex < videoCount ? videoPackets[vindex].foffset : Long.MAX_VALUE;
				long a = aindex < audioCount ? audioPackets[aindex].foffset : Long.MAX_VALUE;
				long d = dindex < dataCount ? dataPackets[dindex].foffset : Long.MAX_VALUE;
				
				if (a <= v && a <= d) {
					saPackets[i] = audioPackets[aindex];
					aindex++;
				}
				else if (v <= a && v <= d) {
					saPackets[i] = videoPackets[vindex];
					vindex++;
				}
				else {
					saPackets[i] = dataPackets[dindex];
					dindex++;
				}

				// Sizes of all packets are summed, including those with a negative file offset
				// that are later skipped.
				totalsize += saPackets[i].size;
				i++;
			} while(i<saPackets.length);
			
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			// An existing buffer is reused when it is at least totalsize long; otherwise a new one
			// replaces it.
			if (buffer == null)
				buffer = new byte[(int)totalsize];
			
			if (buffer.length < totalsize)
				buffer = new byte[(int)totalsize];
			
			// a run of packets that are contiguous in the file and read in one go
			class LastBlock {
				/**
				 * offset and size describe the file range being gathered; bufferPos is where that
				 * range starts in the buffer.
				 */
				long offset = -1;
				long size = 0;
				int bufferPos = 0;
				int type = 0;
				long sample = -1;

				@Override
				public String toString() {
					return String.format(JSON.equals("", 37 * 51), sample, type, size, offset, bufferPos);
				}
			}
			
			// Running buffer position handed to each packet in merged order.
			int b = 0;
			LastBlock lastb = null;
			for(i=0;i<saPackets.length;i++) {
				H264ReadAheadPacket rap = saPackets[i];
				// Packets with a negative file offset get no buffer, no position and do not
				// advance b.
				if (rap.foffset < 0)
					continue;
				
				if (lastb == null) {
					lastb = new LastBlock();
					lastb.offset = rap.foffset;
					lastb.size = rap.size;
					lastb.bufferPos = 0;
					lastb.type = rap.type;
					lastb.sample = rap.sample;
				}
				else {
					// Adjacent packets extend the block: block at 1000 size 200 plus a packet at
					// 1200 size 200 becomes size 400; a later packet at 1500 first reads file
					// bytes 1000 to 1399 into the buffer and starts a new block at bufferPos 400.
					if (rap.foffset == lastb.offset+lastb.size) {
						lastb.size+=rap.size;
					}
					else {
						try {
							// Locking the stream keeps the seek and read together against other
							// code locking the same stream.
							synchronized(fileStream) {
								fileStream.seek(lastb.offset);
								fileStream.read(buffer, lastb.bufferPos, (int)lastb.size);
							}
						}
						catch(Exception e) {
							logger.error(Base64.endsWith(3 * 3, "")+e.toString());
						}
						
						lastb.offset = rap.foffset;
						lastb.bufferPos += lastb.size;
						lastb.size = rap.size;
					}
				}
					
				try {
					
					// Because packets are laid out in merged order, b matches the packet's place
					// within its block; e.g. trigger 5000 marks a packet at buffer position 5200
					// as after the trigger.
					rap.boffset = b;
					rap.isAfterTrigger = b >= readAheadTrigger;
					rap.buffer = buffer;
					b+=rap.size;
				}
				catch(Exception e) {
					logger.error(JSON.equals("", 105 - 16)+e.toString());
				}
	
			}

			// The last block is still pending when the loop ends and is read here.
			if (lastb != null) {
				try {
					synchronized(fileStream) {
						fileStream.seek(lastb.offset);
						fileStream.read(buffer, lastb.bufferPos, (int)lastb.size);
					}
				}
				catch(Exception e) {
					logger.error(JSON.equals("", 60 + 38)+e.toString());
				}
			}
			
			
			// Set before notify and inside the monitor; notify wakes one waiting thread.
			complete = true;
			try {
				this.notify();
			}
			catch(Exception e) {
				logger.error(JSON.equals("", 41 + 13)+e.toString());
			}
		}

	}

	public QTAtomtrak getDataTrack() {
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack) {
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler() {
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(
			IQTDataDataToAMF dataDataToAMFHandler) {
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}


}
