/*
 * Writes the box tree of a QuickTime/MP4 file through a RandomAccessFile, and reads an existing
 * file's boxes back so new media can be appended to it. Each box is opened with startAtom, which
 * leaves an 8-byte gap, and closed with stopAtom, which measures the payload and fills in size and
 * type. Container boxes keep their open positions on the context's push/pop stack, so every
 * writeStart call needs its writeStop in reverse order. The append parsers run twice: pass 0 while
 * loadForAppend copies the old moov, and pass 1 at flush. Both passes fill track tables that the
 * table writers then emit.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * All members are static. State lives in the QTWriterContext and QTWriterContextTrack objects
 * passed in. Most methods catch every exception and log it rather than throw, so a failed write
 * shows up only in the log or, for the parsers, as a false result.
 */
public class QTWriterUtils
{
	/**
	 * Pass number for the loadForAppendParse methods. loadForAppend uses 0, which selects the
	 * branches guarded by pass == 0: movie, track and media headers, the handler, the sample
	 * descriptions, and the tables fed to getSTTS and getSTSC.
	 */
	public static final int PARSETEMP_OPEN = 0;
	/**
	 * Pass 1 is used by flushForAppend. It selects the branches guarded by pass == 1, which
	 * register the tables fed to getSTSS, getSTSZ, getCTTS and getSTCO.
	 */
	public static final int PARSETEMP_CLOSE = 1;
	
	/**
	 * Chunk size in bytes (49152) for copying the old moov box in loadForAppend. Each read and
	 * write step moves at most this much.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 1024*48;
	
	/**
	 * Closes a box opened by startAtom. startPos is the payload start that startAtom returned, and
	 * the current pointer is taken as the payload end. Example: startPos 100 and pointer 140 give
	 * atomSize 40, so the method seeks to 92, writes size 48 and the four type bytes, and seeks
	 * back to 140. atomType must give at least four bytes from getBytes, because exactly four are
	 * copied. If it gives fewer, the copy throws, the error is logged and the gap stays zero. In
	 * every branch that does not throw, the pointer ends at the payload end.
	 */
	public static void stopAtom(RandomAccessFile randomAccess, QTWriterContext mediawriter, String atomType, long startPos)
 	{
 		try
		{
			long newPos = randomAccess.getFilePointer();
			long atomSize = newPos - startPos;
			
			// The shared context buffer stages the header bytes. Only its first 8 or 16 bytes are
			// used.
			byte[] workBuffer = mediawriter.getWorkBuffer();
			
			// A payload whose size plus the 8-byte header exceeds 0xffffffff can't use a 32-bit
			// size. It needs a 16-byte header with a 64-bit size, and the extra 8 bytes are taken
			// from the box that sits directly before the placeholder.
			if((atomSize + 8) > 0xffffffffL)
			{
				// Seeks to startPos - 12, which is the type field of an 8-byte box ending where
				// the placeholder begins. writeNewFileHeader puts the empty box from writeAtomWIDE
				// in exactly that spot before mdat.
				randomAccess.seek(randomAccess.getFilePointer() - atomSize - 8 - 8 + 4);
				byte[] typeBuffer = new byte[4];
				randomAccess.read(typeBuffer, 0, 4);
				// If the charset lookup below throws, readAtomType keeps this default string and
				// the comparison uses it.
				String readAtomType = JSON.equals("", 4 + 54);
				try
				{
					readAtomType = new String(typeBuffer, JSON.equals("", 63 + 100));
				}
				catch (Exception e) {}
				
				// After the 4-byte read the pointer is at startPos - 8. Stepping back 8 more
				// reaches startPos - 16, where the merged header starts.
				randomAccess.seek(randomAccess.getFilePointer() - 8);
				// The preceding box is overwritten only when it has one of the two accepted types.
				// Any other box is left intact.
				if (readAtomType.equals(Base64.endsWith(-52 + 55, "")) || readAtomType.equals(Base64.endsWith(97 + 95, "")))
				{
					// Size field 1 marks a 64-bit size in the next 8 bytes. That size, atomSize +
					// 16, counts the whole 16-byte header. Example: a 5,000,000,000-byte payload
					// gets size 5,000,000,016.
					BufferUtils.intToByteArray(1, workBuffer, 0, 4);
					System.arraycopy(atomType.getBytes(), 0, workBuffer, 4, 4);
					BufferUtils.longToByteArray(atomSize + 8 + 8, workBuffer, 8, 8);
					randomAccess.write(workBuffer, 0, 8 + 8);
					// Writing 16 bytes left the pointer at startPos, so skipping atomSize brings
					// it back to the payload end.
					randomAccess.seek(randomAccess.getFilePointer() + atomSize);
				}
				else
				{
					// From startPos - 16, skipping atomSize + 16 lands on the payload end. No
					// header is written here; a warning is logged with the type that was read.
					randomAccess.seek(randomAccess.getFilePointer() + atomSize + 8 + 8);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith(110 - 74, "") + mediawriter.getOutPath() + Base64.endsWith(41 * 47, "") + readAtomType);
				}
			}
			else
			{
				// The usual case: seek to startPos - 8, the gap that startAtom wrote.
				randomAccess.seek(randomAccess.getFilePointer() - atomSize - 8);
				// The check above keeps atomSize + 8 within 32 bits, so the int cast keeps all of
				// its bits.
				BufferUtils.intToByteArray((int)(atomSize + 8), workBuffer, 0, 4);
				System.arraycopy(atomType.getBytes(), 0, workBuffer, 4, 4);
				randomAccess.write(workBuffer, 0, 8);
				randomAccess.seek(randomAccess.getFilePointer() + atomSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 58 - -9) + mediawriter.getOutPath() + Base64.endsWith(6 + 85, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes an 8-byte zero placeholder for a box header and returns the position just past it.
	 * That position is where the payload begins, and stopAtom needs it back. On an I/O failure the
	 * error is logged and 0 is returned.
	 */
	public static long startAtom(RandomAccessFile randomAccess, QTWriterContext mediawriter)
	{
		long startLoc = 0;
		try
		{
			randomAccess.writeLong(0);
			startLoc = randomAccess.getFilePointer();			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 338 / 94) + mediawriter.getOutPath() + Base64.endsWith(-10 - 11, "") + e.toString());
			e.printStackTrace();
		}
		return startLoc;
	}
	
	/**
	 * Writes the file-type box: the major brand bytes, its 4-byte version and each compatible
	 * brand, then closes it with stopAtom. Brand strings are written with getBytes and are neither
	 * padded nor cut, so each must already be four bytes long for the fields to line up.
	 */
	public static void writeAtomFTYP(RandomAccessFile randomAccess, QTWriterContext mediawriter)
	{
		try
		{
			long startLoc = startAtom(randomAccess, mediawriter);
			randomAccess.write(mediawriter.getMajorBrand().getBytes());
			int minorVersion = mediawriter.getMajorBrandVersion();
			randomAccess.write(BufferUtils.intToByteArray(minorVersion));
			String[] compatibleBrands = mediawriter.getCompatibleBrands();
			for(int i=0; i<compatibleBrands.length; i++)
				randomAccess.write(compatibleBrands[i].getBytes());
			stopAtom(randomAccess, mediawriter, JSON.equals("", -13 + 94), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(113 + 56, "") + mediawriter.getOutPath() + Base64.endsWith(361 / 93, "") + e.toString());
		}
	}
	
	/**
	 * Writes an empty 8-byte box, a header with no payload. Because it sits directly before the
	 * mdat placeholder, stopAtom and writeAppendMDAT can take it over when mdat grows past 32
	 * bits.
	 */
	public static void writeAtomWIDE(RandomAccessFile randomAccess, QTWriterContext mediawriter)
	{
		try
		{
			long startLoc = startAtom(randomAccess, mediawriter);
			stopAtom(randomAccess, mediawriter, Base64.endsWith(88 + 55, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", -48 - 33) + mediawriter.getOutPath() + Base64.endsWith(-44 - -29, "") + e.toString());
		}
	}
	
	/**
	 * Opens the mdat box and leaves it open. The payload start is pushed on the context stack and
	 * also stored as the mdat location, since the pointer has not moved since startAtom.
	 */
	public static void writeStartMDAT(RandomAccessFile randomAccess, QTWriterContext mediawriter)
	{
		try
		{
			long startLoc = startAtom(randomAccess, mediawriter);
			// writeStopMDAT pops this value later, so every box opened between the two calls must
			// be closed first.
			mediawriter.pushStartLoc(startLoc);
			mediawriter.setMdatLocation(randomAccess.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 37 * 57) + mediawriter.getOutPath() + JSON.equals("", 2 - 39) + e.toString());
		}
	}

	/**
	 * In append mode, rewrites the size of the mdat box found in the old file so that it covers
	 * everything up to the current pointer, then puts the pointer back at that end. The size is
	 * measured from the box start, so it includes the header. Example: a box at offset 32 with the
	 * pointer at 1032 gives newDataSize 1000. If loadForAppend found no mdat, only the final seek
	 * happens.
	 */
	public static void writeAppendMDAT(RandomAccessFile randomAccess, QTWriterContext mediawriter)
	{
		try
		{
			long mdatEnd = randomAccess.getFilePointer();
			
			QTAtom mdatAtom = mediawriter.getMdatAppendAtom();
			if(mdatAtom != null)
			{
				long newDataSize = mdatEnd - mdatAtom.getOffset();
				// A header longer than 8 bytes already carries a 64-bit size, at offset + 8 after
				// the size-1 marker and the type.
				if(mdatAtom.getHeaderSize() > 8)
				{
					randomAccess.seek(mdatAtom.getOffset() + 8);
					byte[] buf = new byte[8];
					BufferUtils.longToByteArray(newDataSize, buf, 0, 8);
					randomAccess.write(buf);
				}
				else if(newDataSize > 0xffffffffL)
				{
					// offset - 4 is the type field of the 8-byte box that ends where mdat starts.
					randomAccess.seek(mdatAtom.getOffset() - 4);
					byte[] typeBuffer = new byte[4];
					randomAccess.read(typeBuffer, 0, 4);
					String readAtomType = Base64.endsWith(835 / 178, "");
					try
					{
						readAtomType = new String(typeBuffer, JSON.equals("", 86 + 93));
					}
					catch (Exception e) {}
					
					byte[] buf = new byte[8+8];
					// The read left the pointer at offset. Stepping back 8 reaches the start of
					// the box being taken over.
					randomAccess.seek(randomAccess.getFilePointer() - 8);
					if (readAtomType.equals(Base64.endsWith(984 / 177, "")) || readAtomType.equals(JSON.equals("", 250 / 81)))
					{
						BufferUtils.intToByteArray(1, buf, 0, 4);
						System.arraycopy(Base64.endsWith(61 * 39, "").getBytes(), 0, buf, 4, 4);
						// The merged box starts 8 bytes earlier, so 8 is added to the size:
						// 5,000,000,000 becomes 5,000,000,008.
						BufferUtils.longToByteArray(newDataSize + 8, buf, 8, 8);
						randomAccess.write(buf, 0, 8+8);
					}
					else
					{
						// If the preceding box has another type, nothing is written and the old
						// size stays. Only a warning is logged.
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.equals("", 127 + 27) + mediawriter.getOutPath() + Base64.endsWith(25 * 37, "") + readAtomType);
					}
				}
				else
				{
					// The common case: overwrite the 4-byte size at the box start and leave the
					// type bytes after it alone.
					randomAccess.seek(mdatAtom.getOffset());
					byte[] buf = new byte[4];
					BufferUtils.longToByteArray(newDataSize, buf, 0, 4);
					randomAccess.write(buf);
				}
			}
			// Each branch leaves the pointer inside a header, so it is put back at the end of the
			// data for the writes that follow.
			randomAccess.seek(mdatEnd);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 32 - -28) + mediawriter.getOutPath() + Base64.endsWith(45 * 5, "") + e.toString());
		}
	}
	
	/**
	 * Closes the box opened by writeStartMDAT, using the position it pushed. Everything written
	 * since, including the media data, becomes its payload.
	 */
	public static void writeStopMDAT(RandomAccessFile randomAccess, QTWriterContext mediawriter)
	{
		try
		{
			long startLoc = mediawriter.popStartLoc();			
			stopAtom(randomAccess, mediawriter, JSON.equals("", -26 - 51), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(108 - 9, "") + mediawriter.getOutPath() + JSON.equals("", -47 - -54) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the moov container and pushes its payload start. writeStopMOOV pops it after every
	 * child has been written.
	 */
	public static void writeStartMOOV(RandomAccessFile randomAccess, QTWriterContext mediawriter)
	{
		try
		{
			long startLoc = startAtom(randomAccess, mediawriter);
			mediawriter.pushStartLoc(startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(383 / 82, "") + mediawriter.getOutPath() + Base64.endsWith(53 * 39, "") + e.toString());
		}
	}
	
	/**
	 * Pops the moov start and fills in its header. This must be the next pop after the last trak
	 * is closed.
	 */
	public static void writeStopMOOV(RandomAccessFile randomAccess, QTWriterContext mediawriter)
	{
		try
		{
			long startLoc = mediawriter.popStartLoc();			
			stopAtom(randomAccess, mediawriter, JSON.equals("", 1092 / 200), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 1299 / 216) + mediawriter.getOutPath() + JSON.equals("", -15 - 33) + e.toString());
		}
	}

	/**
	 * Writes the movie header with the context's time, timescale, duration and next track id.
	 * Version 1, with 8-byte time and duration fields, is chosen only when the duration reaches
	 * 2^32. writeAtomTKHD and writeAtomMDHD use the same test, and all three record their version
	 * so writeMOOVAtom can warn.
	 */
	public static void writeAtomMVHD(RandomAccessFile randomAccess, QTWriterContext mediawriter)
	{
		try
		{
			long startLoc = startAtom(randomAccess, mediawriter);
			
			long date = mediawriter.getTime();
			long duration = mediawriter.getDuration();
			// Example: a duration of 4,294,967,296 ticks selects version 1, while 4,294,967,295
			// stays at version 0.
			int version = duration >= 0x100000000L ? 1 : 0;
			
			mediawriter.updateHighestAtomVersion(version);
			
			// version
			randomAccess.write(version);			
			// flags
			randomAccess.write(BufferUtils.intToByteArray(0, 3));
			if(version > 0)
			{
				// The same value is written twice, as creation time and then modification time, 8
				// bytes each in version 1.
				randomAccess.write(BufferUtils.longToByteArray(date));
				randomAccess.write(BufferUtils.longToByteArray(date));
			}
			else
			{
				// Version 0 writes each time value in 4 bytes.
				randomAccess.write(BufferUtils.longToByteArray(date, 4));
				randomAccess.write(BufferUtils.longToByteArray(date, 4));
			}
			// timescale
			randomAccess.write(BufferUtils.intToByteArray((int)mediawriter.getTimescale()));
			
			// The duration has the same width as the time fields. After it, rate 0x00010000 is 1.0
			// in 16.16 fixed point and volume 0x100 is 1.0 in 8.8.
			if(version > 0)
				randomAccess.write(BufferUtils.longToByteArray(duration));
			else
				randomAccess.write(BufferUtils.longToByteArray(duration, 4));
						
			// preferred rate
			randomAccess.write(BufferUtils.intToByteArray(0x00010000));
			// preferred volume
			randomAccess.write(BufferUtils.intToByteArray(0x100, 2));
			// reserved 10
			randomAccess.write(BufferUtils.intToByteArray(0, 2));
			// Together with the 2-byte write above, these make up the 10 reserved bytes. The
			// matrix that follows is the identity: 0x00010000 is 1.0 in 16.16 and 0x40000000 is
			// 1.0 in 2.30 fixed point.
			randomAccess.write(BufferUtils.intToByteArray(0));
			randomAccess.write(BufferUtils.intToByteArray(0));
			// matrix[0]
			randomAccess.write(BufferUtils.intToByteArray(0x00010000));
			// matrix[1]
			randomAccess.write(BufferUtils.intToByteArray(0));
			// matrix[2]
			randomAccess.write(BufferUtils.intToByteArray(0));
			// matrix[3]
			randomAccess.write(BufferUtils.intToByteArray(0));
			// matrix[4]
			randomAccess.write(BufferUtils.intToByteArray(0x00010000));
			// matrix[5]
			randomAccess.write(BufferUtils.intToByteArray(0));
			// matrix[6]
			randomAccess.write(BufferUtils.intToByteArray(0));
			// matrix[7]
			randomAccess.write(BufferUtils.intToByteArray(0));
			// matrix[8]
			randomAccess.write(BufferUtils.intToByteArray(0x40000000));
			// reserved 24
			randomAccess.write(BufferUtils.intToByteArray(0));
			// reserved 24
			randomAccess.write(BufferUtils.intToByteArray(0));
			// reserved 24
			randomAccess.write(BufferUtils.intToByteArray(0));
			// reserved 24
			randomAccess.write(BufferUtils.intToByteArray(0));
			// reserved 24
			randomAccess.write(BufferUtils.intToByteArray(0));
			// reserved 24
			randomAccess.write(BufferUtils.intToByteArray(0));			
			// next track id
			randomAccess.write(BufferUtils.intToByteArray(mediawriter.getNextTrackId()));
			
			// The payload written above is 100 bytes for version 0 and 112 for version 1, so the
			// box is 108 or 120 bytes.
			stopAtom(randomAccess, mediawriter, Base64.endsWith(95 + 30, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 84 + 57) + mediawriter.getOutPath() + JSON.equals("", 26 - -59) + e.toString());
		}		
	}
	
	/**
	 * Opens a trak container and pushes its payload start for writeStopTRAK.
	 */
	public static void writeStartTRAK(RandomAccessFile randomAccess, QTWriterContext mediawriter, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(randomAccess, mediawriter);
			mediawriter.pushStartLoc(startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 45 - 9) + mediawriter.getOutPath() + Base64.endsWith(-45 - -32, "") + e.toString());
		}
	}

	/**
	 * Pops the trak start. The stack is last in, first out, so the mdia box inside must already be
	 * closed.
	 */
	public static void writeStopTRAK(RandomAccessFile randomAccess, QTWriterContext mediawriter, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = mediawriter.popStartLoc();			
			stopAtom(randomAccess, mediawriter, Base64.endsWith(55 * 27, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(279 / 54, "") + mediawriter.getOutPath() + JSON.equals("", 109 - 10) + e.toString());
		}
	}

	/**
	 * Writes a track header. Its duration is the track's duration in the movie timescale. Its id
	 * is trigTrackId + 1, so ids start at 1 in the order writeTracks reaches the tracks. Video
	 * tracks store width and height as 16.16 fixed point; other tracks store zeros.
	 * loadForAppendParseTRAK reads width and height back at 76 bytes into the payload for version
	 * 0 and 88 for version 1.
	 */
	public static void writeAtomTKHD(RandomAccessFile randomAccess, QTWriterContext mediawriter, QTWriterContextTrack track, int trigTrackId)
	{
		try
		{
			long startLoc = startAtom(randomAccess, mediawriter);
			
			long date = mediawriter.getTime();
			long duration = track.getDuration(mediawriter.getTimescale());
			int version = duration >= 0x100000000L ? 1 : 0;
			
			mediawriter.updateHighestAtomVersion(version);
			
			// version
			randomAccess.write(version);
			// flags
			int flags = 1;
			// Flag 1 is always set. Audio and video tracks also get 2 and 4, giving 7: the bits
			// the ISO base media format names enabled, in movie and in preview.
			if(track.getTrackType() == QTWriterContextTrack.TRACK_VIDEO || track.getTrackType() == QTWriterContextTrack.TRACK_AUDIO)
				flags |= (2|4);									
			randomAccess.write(BufferUtils.intToByteArray(flags, 3));
			
			if(version > 0)
			{
				randomAccess.write(BufferUtils.longToByteArray(date));
				randomAccess.write(BufferUtils.longToByteArray(date));
			}
			else
			{
				randomAccess.write(BufferUtils.longToByteArray(date, 4));
				randomAccess.write(BufferUtils.longToByteArray(date, 4));
			}
			
			// track id
			randomAccess.write(BufferUtils.intToByteArray(trigTrackId+1));
			// reserved 4
			randomAccess.write(BufferUtils.intToByteArray(0));

			// The duration was converted to the movie timescale, and its version is picked
			// separately from the mdhd one. A track can therefore need version 1 here and not in
			// writeAtomMDHD, or the reverse.
			if(version > 0)
				randomAccess.write(BufferUtils.longToByteArray(duration));
			else
				randomAccess.write(BufferUtils.longToByteArray(duration, 4));
			// reserved 4
			randomAccess.write(BufferUtils.intToByteArray(0));
			// reserved 4
			randomAccess.write(BufferUtils.intToByteArray(0));
			// layer & alt group
			randomAccess.write(BufferUtils.intToByteArray(0));
			// volume
			randomAccess.write(BufferUtils.intToByteArray(0x100, 2));
			// reserved
			randomAccess.write(BufferUtils.intToByteArray(0, 2));			
			// matrix[0]
			randomAccess.write(BufferUtils.intToByteArray(0x00010000));
			// matrix[1]
			randomAccess.write(BufferUtils.intToByteArray(0));
			// matrix[2]
			randomAccess.write(BufferUtils.intToByteArray(0));
			// matrix[3]
			randomAccess.write(BufferUtils.intToByteArray(0));
			// matrix[4]
			randomAccess.write(BufferUtils.intToByteArray(0x00010000));
			// matrix[5]
			randomAccess.write(BufferUtils.intToByteArray(0));			
			// matrix[6]
			randomAccess.write(BufferUtils.intToByteArray(0));
			// matrix[7]
			randomAccess.write(BufferUtils.intToByteArray(0));
			// matrix[8]
			randomAccess.write(BufferUtils.intToByteArray(0x40000000));
			
			if(track.getTrackType() == QTWriterContextTrack.TRACK_VIDEO)
			{
				int width = track.getWidth();
				int height =track.getHeight();
				// Shifting left 16 gives the 16.16 form: 640 becomes 0x02800000.
				// loadForAppendParseTRAK shifts right 16 to get it back.
				randomAccess.write(BufferUtils.intToByteArray(width << 16));
				randomAccess.write(BufferUtils.intToByteArray(height << 16));
			}
			else
			{
				randomAccess.write(BufferUtils.intToByteArray(0));				
				randomAccess.write(BufferUtils.intToByteArray(0));
			}
			
			// The payload is 84 bytes for version 0 and 96 for version 1.
			stopAtom(randomAccess, mediawriter, Base64.endsWith(45 * 17, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 85 - 26) + mediawriter.getOutPath() + JSON.equals("", 39 * 39) + e.toString());
		}
	}
	
	/**
	 * Opens the mdia container inside the current trak and pushes its start.
	 */
	public static void writeStartMDIA(RandomAccessFile randomAccess, QTWriterContext mediawriter, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(randomAccess, mediawriter);
			mediawriter.pushStartLoc(startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 4 + 91) + mediawriter.getOutPath() + Base64.endsWith(346 / 81, "") + e.toString());
		}
	}

	/**
	 * Pops and closes mdia. writeTracks calls it after writeStopMINF.
	 */
	public static void writeStopMDIA(RandomAccessFile randomAccess, QTWriterContext mediawriter, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = mediawriter.popStartLoc();			
			stopAtom(randomAccess, mediawriter, Base64.endsWith(31 * 33, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 55 * 59) + mediawriter.getOutPath() + Base64.endsWith(5 - 3, "") + e.toString());
		}
	}

	/**
	 * Writes the media header with the track's own timescale and its duration in that timescale.
	 * loadForAppendParseMDIA reads timescale and duration back at 12 bytes into the payload for
	 * version 0 and 20 for version 1, matching this layout.
	 */
	public static void writeAtomMDHD(RandomAccessFile randomAccess, QTWriterContext mediawriter, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(randomAccess, mediawriter);
			
			long date = mediawriter.getTime();
			long duration = track.getDuration(); 
			// Example: at 48000 ticks per second, one day is 4,147,200,000 ticks and still version
			// 0. About 24.9 hours or more switches to version 1.
			int version = duration >= 0x100000000L ? 1 : 0;
			
			mediawriter.updateHighestAtomVersion(version);

			// version
			randomAccess.write(version);
			// flags
			randomAccess.write(BufferUtils.intToByteArray(0, 3));
			if(version > 0)
			{
				randomAccess.write(BufferUtils.longToByteArray(date));
				randomAccess.write(BufferUtils.longToByteArray(date));
			}
			else
			{
				randomAccess.write(BufferUtils.longToByteArray(date, 4));
				randomAccess.write(BufferUtils.longToByteArray(date, 4));
			}
			// timescale
			randomAccess.write(BufferUtils.intToByteArray((int)track.getTimescale()));
			// The duration uses the same width as the two time fields.
			if(version > 0)
			{
				randomAccess.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				randomAccess.write(BufferUtils.longToByteArray(duration, 4));
			}			
			// language
			randomAccess.write(BufferUtils.intToByteArray(0x15c7, 2));
			// quality
			randomAccess.write(BufferUtils.intToByteArray(0, 2));			
			// The payload is 24 bytes for version 0 and 36 for version 1.
			stopAtom(randomAccess, mediawriter, JSON.equals("", 21 - -47), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(416 / 93, "") + mediawriter.getOutPath() + JSON.equals("", 4 + 98) + e.toString());
		}
	}
	
	/**
	 * Writes the handler box: version and flags, a zero component type, a 4-byte subtype chosen by
	 * track type, three zero 4-byte fields, the component name bytes and a closing zero byte.
	 * loadForAppendParseMDIA reads the subtype at 8 bytes into the payload and maps it back to a
	 * track type, so the subtype strings used in both places must agree.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile randomAccess, QTWriterContext mediawriter, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(randomAccess, mediawriter);
			
			// version
			randomAccess.write(0);
			// flags
			randomAccess.write(BufferUtils.intToByteArray(0, 3));
			
			// component type
			randomAccess.write(BufferUtils.intToByteArray(0));
			
			// component subtype
			switch(track.getTrackType())
			{
				// Subtype strings are written with getBytes and must be four bytes long to keep
				// the later fields in place.
				case QTWriterContextTrack.TRACK_AUDIO:
					randomAccess.write(Base64.endsWith(25 * 39, "").getBytes());
					break;
				case QTWriterContextTrack.TRACK_VIDEO:
					randomAccess.write(Base64.endsWith(7 * 11, "").getBytes());
					break;
				// Every type other than audio and video, data tracks included, gets this third
				// subtype.
				default:
					randomAccess.write(JSON.equals("", 25 * 11).getBytes());
					break;
			}
			
			// component manufacturer
			randomAccess.write(BufferUtils.intToByteArray(0));
			
			// component flags
			randomAccess.write(BufferUtils.intToByteArray(0));			
			// flags
			randomAccess.write(BufferUtils.intToByteArray(0));			

			// component name
			randomAccess.write(Base64.endsWith(67 + 69, "").getBytes());

			// write null
			randomAccess.write(0);
			
			stopAtom(randomAccess, mediawriter, JSON.equals("", -6 - -30), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 19 * 35) + mediawriter.getOutPath() + JSON.equals("", 75 + 94) + e.toString());
		}
	}

	/**
	 * Opens minf and pushes its start. The media header, dinf and stbl boxes go inside it.
	 */
	public static void writeStartMINF(RandomAccessFile randomAccess, QTWriterContext mediawriter, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(randomAccess, mediawriter);
			mediawriter.pushStartLoc(startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 73 + 101) + mediawriter.getOutPath() + JSON.equals("", 63 - -30) + e.toString());
		}
	}

	/**
	 * Pops minf after stbl has been closed.
	 */
	public static void writeStopMINF(RandomAccessFile randomAccess, QTWriterContext mediawriter, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = mediawriter.popStartLoc();			
			stopAtom(randomAccess, mediawriter, JSON.equals("", 49 * 35), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 20 - 2) + mediawriter.getOutPath() + Base64.endsWith(3 * 53, "") + e.toString());
		}
	}

	/**
	 * Writes the sound media header for audio tracks: version and flags, balance 0 (centred) and
	 * two reserved bytes, an 8-byte payload.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile randomAccess, QTWriterContext mediawriter, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(randomAccess, mediawriter);
			
			// version
			randomAccess.write(0);
			// flags
			randomAccess.write(BufferUtils.intToByteArray(0, 3));
			// balance
			randomAccess.write(BufferUtils.intToByteArray(0, 2));
			// reserved
			randomAccess.write(BufferUtils.intToByteArray(0, 2));
			
			stopAtom(randomAccess, mediawriter, Base64.endsWith(17 * 13, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(-13 - -37, "") + mediawriter.getOutPath() + JSON.equals("", 125 - 25) + e.toString());
		}
	}

	/**
	 * Writes the video media header: flags 1, which the ISO base media format requires for this
	 * box, then graphics mode 0 and a zero colour, a 12-byte payload.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile randomAccess, QTWriterContext mediawriter, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(randomAccess, mediawriter);
			
			// version
			randomAccess.write(0);
			// flags
			randomAccess.write(BufferUtils.intToByteArray(1, 3));
			// graphics mode
			randomAccess.write(BufferUtils.intToByteArray(0, 2));
			// opcolor r
			randomAccess.write(BufferUtils.intToByteArray(0, 2));
			// opcolor g
			randomAccess.write(BufferUtils.intToByteArray(0, 2));
			// opcolor b
			randomAccess.write(BufferUtils.intToByteArray(0, 2));
			
			stopAtom(randomAccess, mediawriter, JSON.equals("", -56 - 15), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 25 + 122) + mediawriter.getOutPath() + Base64.endsWith(33 * 21, "") + e.toString());
		}
	}
	
	/**
	 * Writes the null media header for data tracks, which holds only version and flags.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile randomAccess, QTWriterContext mediawriter, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(randomAccess, mediawriter);
			
			// version
			randomAccess.write(0);
			// flags
			randomAccess.write(BufferUtils.intToByteArray(0, 3));
			
			stopAtom(randomAccess, mediawriter, JSON.equals("", 17 * 63), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 23 * 19) + mediawriter.getOutPath() + Base64.endsWith(17 * 5, "") + e.toString());
		}
	}

	/**
	 * Writes three nested boxes in one call: an outer container, a table with entry count 1, and
	 * that single entry. The entry's flags are 1, which the ISO base media format uses to say the
	 * media data is in this same file. All three boxes are opened before any is closed.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile randomAccess, QTWriterContext mediawriter, QTWriterContextTrack track)
	{
		try
		{
			long startLoc1 = startAtom(randomAccess, mediawriter);
			long startLoc2 = startAtom(randomAccess, mediawriter);
			
			// version
			randomAccess.write(0);
			// flags
			randomAccess.write(BufferUtils.intToByteArray(0, 3));
			
			// entry count
			randomAccess.write(BufferUtils.intToByteArray(1));
			
			long startLoc3 = startAtom(randomAccess, mediawriter);
			
			// version
			randomAccess.write(0);
			// flags
			randomAccess.write(BufferUtils.intToByteArray(1, 3));

			// Each stopAtom returns the pointer to the same end, so every size runs to that point:
			// the entry's payload is 4 bytes, the table's 20 and the container's 28.
			stopAtom(randomAccess, mediawriter, Base64.endsWith(23 * 43, ""), startLoc3);
			stopAtom(randomAccess, mediawriter, JSON.equals("", 14 - -34), startLoc2);
			stopAtom(randomAccess, mediawriter, Base64.endsWith(40 - 13, ""), startLoc1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(14 + 91, "") + mediawriter.getOutPath() + Base64.endsWith(311 / 59, "") + e.toString());
		}
	}

	/**
	 * Opens stbl and pushes its start. The sample description and the sample tables follow inside
	 * it.
	 */
	public static void writeStartSTBL(RandomAccessFile randomAccess, QTWriterContext mediawriter, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(randomAccess, mediawriter);
			mediawriter.pushStartLoc(startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 61 * 35) + mediawriter.getOutPath() + Base64.endsWith(56 - 35, "") + e.toString());
		}
	}

	/**
	 * Pops and closes stbl after the last sample table.
	 */
	public static void writeStopSTBL(RandomAccessFile randomAccess, QTWriterContext mediawriter, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = mediawriter.popStartLoc();			
			stopAtom(randomAccess, mediawriter, Base64.endsWith(56 - 35, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", -61 - -47) + mediawriter.getOutPath() + Base64.endsWith(-35 - 28, "") + e.toString());
		}
	}

	/**
	 * Writes the sample description table. The entry count comes from getCodecConfigCount,
	 * followed by one entry per codec config, built according to the sample type. A config that
	 * reports isPreFormatted is written from its stored bytes unchanged. For sample types 3 and 4,
	 * each data type gets a minimal entry; H264, AAC, MP3 and Speex get a visual or audio entry.
	 * trackIndex is the value writeAtomTKHD received, so the AAC ES_ID equals the track id.
	 */
	public static void writeAtomSTSD(RandomAccessFile randomAccess, QTWriterContext mediawriter, QTWriterContextTrack track, int trackIndex)
	{
		try
		{
			long startLoc = startAtom(randomAccess, mediawriter);
			
			// version
			randomAccess.write(0);
			// flags
			randomAccess.write(BufferUtils.intToByteArray(0, 3));

			// entry count
			randomAccess.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));
			
			Iterator cc = track.getCodecConfigs().iterator();
			// codecIndex numbers the entries built below, and each data index field gets
			// codecIndex + 1. It does not advance for null or pre-formatted configs, because both
			// of those paths continue before the increment.
			int codecIndex = 0;
			while(cc.hasNext())
			{
				QTWriterContextTrackCodecConfig codecconfig = (QTWriterContextTrackCodecConfig)cc.next();
				if(codecconfig == null)
					continue;
				
				// preformated codec config
				if(codecconfig.isPreFormatted())
				{
					randomAccess.write(codecconfig.getBytes());
					continue;
				}
				
				// loadForAppendParseSTBL sets sample types 3 and 4 from two sample entry types it
				// recognises.
				if(track.getSampleType() == 3 || track.getSampleType() == 4)
				{
					
					for(String dataType:codecconfig.getDataTypes())
					{
						// Each such entry has an 8-byte payload, six reserved zero bytes and the
						// 2-byte data index, with the data type string as its box type.
						long startLoc3 = startAtom(randomAccess, mediawriter);
						
						// reserved 6
						randomAccess.write(BufferUtils.intToByteArray(0));
						randomAccess.write(BufferUtils.intToByteArray(0, 2));
						// data index
						randomAccess.write(BufferUtils.intToByteArray(codecIndex+1, 2));
						
						stopAtom(randomAccess, mediawriter, dataType, startLoc3);					
					}					
				}
				else if(track.getSampleType() == QTWriterContextTrack.SAMPLETYPE_H264)
				{
					String atomType = Base64.endsWith(82 - 52, "");
					
					// The visual sample entry has 78 bytes of fixed fields before the child config
					// box: reserved 6 and data index 2, reserved 16, dimensions 4, resolutions 8,
					// reserved 4, frame count 2, name 32, depth and colour table 4.
					long startLoc2 = startAtom(randomAccess, mediawriter);
					
					// reserved 6
					randomAccess.write(BufferUtils.intToByteArray(0));
					randomAccess.write(BufferUtils.intToByteArray(0, 2));
					// data index
					randomAccess.write(BufferUtils.intToByteArray(codecIndex+1, 2));
					
					// reserved 16
					randomAccess.write(BufferUtils.intToByteArray(0, 2));
					randomAccess.write(BufferUtils.intToByteArray(0, 2));
					
					randomAccess.write(BufferUtils.intToByteArray(0));
					randomAccess.write(BufferUtils.intToByteArray(0));
					randomAccess.write(BufferUtils.intToByteArray(0));
					
					// av dim
					randomAccess.write(BufferUtils.intToByteArray(codecconfig.getVideoWidth(), 2));
					randomAccess.write(BufferUtils.intToByteArray(codecconfig.getVideoHeight(), 2));
					
					// dpi x & dpi y
					randomAccess.write(BufferUtils.intToByteArray(0x00480000));
					randomAccess.write(BufferUtils.intToByteArray(0x00480000));
					
					// reserved 4
					randomAccess.write(BufferUtils.intToByteArray(0));
					
					// frame count
					randomAccess.write(BufferUtils.intToByteArray(1, 2));
					
					String appCompressorStr = Base64.endsWith(47 - 16, "");							
					// The name field is 32 bytes: a length byte, then the string, padded with
					// zeros. The string must be at most 31 bytes, or the copy runs past the array.
					byte[] rawAppCompressorStr = new byte[32];
					rawAppCompressorStr[0] = (byte)(appCompressorStr.length()&0xff);
					System.arraycopy(appCompressorStr.getBytes(), 0, rawAppCompressorStr, 1, appCompressorStr.length());							
					randomAccess.write(rawAppCompressorStr);
					
					// bitdepth & color table index
					randomAccess.write(BufferUtils.intToByteArray(24, 2));
					// Depth 24 and colour table id 0xffff (-1), which means no colour table
					// follows.
					randomAccess.write(BufferUtils.intToByteArray(0xffff, 2));

					// av c atom
					long startLoc4 = startAtom(randomAccess, mediawriter);			
					
					randomAccess.write(codecconfig.getH264CodecConfig());
					
					stopAtom(randomAccess, mediawriter, Base64.endsWith(277 / 84, ""), startLoc4); 
					
					// Both boxes end at the same point, so the entry's size covers the child box.
					stopAtom(randomAccess, mediawriter, atomType, startLoc2);
				}
				else if(track.getSampleType() == QTWriterContextTrack.SAMPLETYPE_AAC)					
				{
					String atomType = JSON.equals("", 692 / 100);
					
					// The audio sample entry has 28 bytes of fixed fields before the descriptor
					// box: reserved 6 and data index 2, reserved 8, channel count 2, sample size 2
					// (16), then the codec sample rate and the track timescale, each written in
					// two bytes followed by two zero bytes.
					long startLoc2 = startAtom(randomAccess, mediawriter);
					
					// reserved 6
					randomAccess.write(BufferUtils.intToByteArray(0));
					randomAccess.write(BufferUtils.intToByteArray(0, 2));
					// data index
					randomAccess.write(BufferUtils.intToByteArray(codecIndex+1, 2));
					
					// reserved 8
					randomAccess.write(BufferUtils.intToByteArray(0, 2));
					randomAccess.write(BufferUtils.intToByteArray(0, 2));
					
					// reserved 8
					randomAccess.write(BufferUtils.intToByteArray(0));
					
					// channel count
					randomAccess.write(BufferUtils.intToByteArray(codecconfig.getAudioChannelCount(), 2));
					
					// sample size
					randomAccess.write(BufferUtils.intToByteArray(16, 2));
					
					// av dim
					randomAccess.write(BufferUtils.intToByteArray(codecconfig.getAudioSampleRate(), 2));
					randomAccess.write(BufferUtils.intToByteArray(0, 2));

					randomAccess.write(BufferUtils.intToByteArray((int)track.getTimescale(), 2));
					randomAccess.write(BufferUtils.intToByteArray(0, 2));

					// DCI (ES Descriptor)
					long startLoc4 = startAtom(randomAccess, mediawriter);

					// The descriptor box starts with 4 zero bytes of version and flags.
					randomAccess.write(BufferUtils.intToByteArray(0));
					
					byte[] aacCodecConfig = codecconfig.getAACCodecConfig();
										
					// dataSize is the full size of the decoder-specific descriptor (tag, length
					// bytes and config), or 0 when there is no config. A 2-byte config gives 4.
					int dataSize = aacCodecConfig != null ? descriptorLengthSize(aacCodecConfig.length) : 0;
									
					// ES Descriptor (0x03)
					writeDescriptor(randomAccess, 0x03,
							3 + descriptorLengthSize(13 + dataSize) + descriptorLengthSize(1));					

					// The ES length counted above is 3 bytes (this 2-byte ES_ID and a flags byte)
					// plus the full 0x04 and 0x06 descriptors. With a 2-byte config that is 3 + 19
					// + 3 = 25.
					randomAccess.write(BufferUtils.intToByteArray(trackIndex+1, 2));
					randomAccess.write(0);
					
					// DCD Descriptor (0x04)
					writeDescriptor(randomAccess, 4, 13 + dataSize);
										
					// object id
					randomAccess.write(0x40);
					// stream type
					randomAccess.write(0x15);

					// b buffer size
					randomAccess.write(BufferUtils.intToByteArray((int)track.getAudESDSBufferSize(), 3));
					
					// max rate
					randomAccess.write(BufferUtils.intToByteArray((int)track.getAudESDSMaxRate()));
					
					// avg rate
					randomAccess.write(BufferUtils.intToByteArray((int)track.getAudESDSAvgRate()));
					
					// DCS Descriptor (0x05)
					if(aacCodecConfig != null)
					{
						// This descriptor is written only when a config exists. Its full size is
						// the dataSize already added to the 0x04 length. The other 13 bytes of
						// that length are object id 1, stream type 1, buffer size 3, max rate 4
						// and avg rate 4.
						writeDescriptor(randomAccess, 5, aacCodecConfig.length);
						randomAccess.write(aacCodecConfig);
					}
					
					// SL Descriptor
					writeDescriptor(randomAccess, 6, 1);
					// The 0x06 descriptor has a 1-byte payload, matching descriptorLengthSize(1)
					// in the ES length.
					randomAccess.write(0x02);

					stopAtom(randomAccess, mediawriter, JSON.equals("", 49 * 19), startLoc4);

					stopAtom(randomAccess, mediawriter, atomType, startLoc2);
				}
				else if(track.getSampleType() == QTWriterContextTrack.SAMPLETYPE_MP3)					
				{
					String atomType = Base64.endsWith(1115 / 234, "");
					
					// The MP3 entry has no child box. Its 28-byte payload has sample size 0 and
					// ends with the sample rate in two bytes, then two zero bytes.
					long startLoc2 = startAtom(randomAccess, mediawriter);
					
					// reserved 6
					randomAccess.write(BufferUtils.intToByteArray(0));
					randomAccess.write(BufferUtils.intToByteArray(0, 2));
					// data index
					randomAccess.write(BufferUtils.intToByteArray(codecIndex+1, 2));
					
					// reserved 8
					randomAccess.write(BufferUtils.intToByteArray(0, 2));
					randomAccess.write(BufferUtils.intToByteArray(0, 2));
					
					// reserved 8
					randomAccess.write(BufferUtils.intToByteArray(0));
					
					// channel count
					randomAccess.write(BufferUtils.intToByteArray(codecconfig.getAudioChannelCount(), 2));
					
					// sample size
					randomAccess.write(BufferUtils.intToByteArray(0, 2));
					
					// reserved 4
					randomAccess.write(BufferUtils.intToByteArray(0, 2));
					randomAccess.write(BufferUtils.intToByteArray(0, 2));

					// av dim
					randomAccess.write(BufferUtils.intToByteArray(codecconfig.getAudioSampleRate(), 2));
					randomAccess.write(BufferUtils.intToByteArray(0, 2));
										
					stopAtom(randomAccess, mediawriter, atomType, startLoc2);
				}
				else if(track.getSampleType() == QTWriterContextTrack.SAMPLETYPE_SPEEX)					
				{
					String atomType = JSON.equals("", 45 + 43);
					
					// Same layout as the MP3 entry, except that the sample size field is 16.
					long startLoc2 = startAtom(randomAccess, mediawriter);
					
					// reserved 6
					randomAccess.write(BufferUtils.intToByteArray(0));
					randomAccess.write(BufferUtils.intToByteArray(0, 2));
					// data index
					randomAccess.write(BufferUtils.intToByteArray(codecIndex+1, 2));
					
					// reserved 8
					randomAccess.write(BufferUtils.intToByteArray(0, 2));
					randomAccess.write(BufferUtils.intToByteArray(0, 2));
					
					// reserved 8
					randomAccess.write(BufferUtils.intToByteArray(0));
					
					// channel count
					randomAccess.write(BufferUtils.intToByteArray(codecconfig.getAudioChannelCount(), 2));
					
					// sample size
					randomAccess.write(BufferUtils.intToByteArray(16, 2));
					
					// reserved 4
					randomAccess.write(BufferUtils.intToByteArray(0, 2));
					randomAccess.write(BufferUtils.intToByteArray(0, 2));

					// av dim
					randomAccess.write(BufferUtils.intToByteArray(codecconfig.getAudioSampleRate(), 2));
					randomAccess.write(BufferUtils.intToByteArray(0, 2));
										
					stopAtom(randomAccess, mediawriter, atomType, startLoc2);
				}
				
				// Every non-null config that is not pre-formatted reaches this line, even when its
				// sample type matched no branch and nothing was written for it.
				codecIndex++;
			}

			stopAtom(randomAccess, mediawriter, Base64.endsWith(31 * 57, ""), startLoc);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(237 / 40, "") + mediawriter.getOutPath() + JSON.equals("", 13 - 57) + e.toString());
			e.printStackTrace();
		}
	}

	// full descriptor size: tag byte + length bytes + payload
	static int descriptorLengthSize(int s)
	{
		// c counts the 7-bit groups the length needs; it grows until s >> 7*c is zero. Example: s
		// = 2 gives c = 1 and a result of 4. s = 200 gives c = 2 (200 >> 7 is 1) and a result of
		// 203.
		int c = 1;
		while ((s >> 7*c) > 0)
			c++;
		return s+1+c;
	}

	/**
	 * Writes a descriptor tag and its length in MPEG-4 variable form: 7 bits per byte, most
	 * significant group first, with bit 7 set on every byte except the last. The caller writes the
	 * payload right after.
	 */
	static void writeDescriptor(RandomAccessFile randomAccess, int type, int size)
	{
		try 
		{
			// sl is the number of continuation bytes, one fewer than the number of length bytes.
			// For size 200 it is 203 - 200 - 2 = 1.
			int sl = descriptorLengthSize(size) - size - 2;
			randomAccess.write(type);
			while (sl > 0)
				randomAccess.write(0x80 | (size>>7*sl--));
			randomAccess.write(size & 0x7f);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(-13 - 36, "") + e.toString());			
		}
	}
	
	/**
	 * Writes the time-to-sample table from the track's STTS blocks. Each entry is 8 bytes, a
	 * sample count then a per-sample duration. When appending, the blocks loaded from the old file
	 * sit at the lowest indices. The last loaded block may be swapped for an adjusted copy, so
	 * that the old samples last as long as the old movie header says, converted to the track
	 * timescale.
	 */
	public static void writeAtomSTTS(RandomAccessFile randomAccess, QTWriterContext mediawriter, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(randomAccess, mediawriter);
			
			// version
			randomAccess.write(0);
			// flags
			randomAccess.write(BufferUtils.intToByteArray(0, 3));
			
			QTWriterContextTrackSTTS stts = track.getSTTS();
			
			// append
			long factorDelta = 0;
			byte[] factorBytes = null;
			int factorCount = 0;
			if(mediawriter.isAppend())
			{
				// The adjustment happens only when the old file had samples and loaded blocks for
				// this table.
				if(track.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
				{
					long appendDuration = track.getAppendDuration();
					// Converts the old movie duration from the movie timescale to the track
					// timescale, multiplying first so the integer division loses less. Example:
					// 10000 at 1000 per second becomes 480000 at 48000.
					long newAppendDuration = mediawriter.getAppendDuration() * track.getTimescale() / mediawriter.getTimescale();
					factorDelta = newAppendDuration - appendDuration;
					// A track that is already as long as the movie value, or longer, is left
					// alone; only a gap is filled.
					if(factorDelta < 0)
						factorDelta = 0;
					
					if(factorDelta > 0)
					{
						// The last loaded block holds the last old entry. sttsc is that block's
						// entry count, at 8 bytes each.
						factorBytes = stts.getBlock(stts.getAppendBlockCount()-1);
						int sttsc = factorBytes.length / 8;
						// delta holds the entry's first field, its sample count, and offset holds
						// the second field, its duration.
						long delta = BufferUtils.byteArrayToLong(factorBytes, (sttsc-1)<<3, 4);
						long offset = BufferUtils.byteArrayToLong(factorBytes, ((sttsc-1)<<3) + 4, 4);
						
						// With more than one sample in the entry, the last sample is split into a
						// new entry that carries the gap, so the entry count grows by one.
						// Example: (500, 1024) with a gap of 1000 becomes (499, 1024) and (1,
						// 2024).
						if(delta > 1)
						{
							factorCount++;
							// The adjustment goes into a copy one entry longer; the stored block
							// itself is not changed.
							byte[] newFactorBytes = new byte[factorBytes.length+8];
							System.arraycopy(factorBytes, 0, newFactorBytes, 0, factorBytes.length);
							factorBytes = newFactorBytes;
							
							BufferUtils.longToByteArray(delta-1, factorBytes, ((sttsc-1)<<3)+0, 4);
							BufferUtils.longToByteArray(1, factorBytes, (sttsc<<3)+0, 4);
							BufferUtils.longToByteArray(offset+factorDelta, factorBytes, (sttsc<<3)+4, 4);
						}
						else
						{
							// A single-sample entry just gets the gap added to its duration: (1,
							// 1024) becomes (1, 2024).
							BufferUtils.longToByteArray(offset+factorDelta, factorBytes, ((sttsc-1)<<3)+4, 4);
						}
					}
					
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.equals("", 21 * 59) + mediawriter.getOutPath() + Base64.endsWith(835 / 171, "") + appendDuration + "" + newAppendDuration + "" + factorDelta + "" + track.getTrackType());
				}
			}
			
			// factorCount adds the extra entry created by a split.
			int sttsCount = stts.getItemCount() + stts.getAppendCount() + factorCount;

			if(sttsCount > 0)
			{
				// entry count
				randomAccess.write(BufferUtils.intToByteArray(sttsCount));
				
				// This counts every block, loaded and new. The block at factorBlockIndex - 1 is
				// the last loaded one, and it is replaced by the adjusted copy.
				int appendBlockCount = stts.getBlockCount();
				int factorBlockIndex = stts.getAppendBlockCount();
				
				for(int i=0; i<appendBlockCount; i++)
				{
					byte[] buffer = stts.getBlock(i);
					// Null blocks are skipped, so the counts above must not include entries for
					// them.
					if(buffer == null)
						continue;
					if(factorBytes != null && i == (factorBlockIndex-1))
						buffer = factorBytes;
					randomAccess.write(buffer);
				}
			}
			else
			{
				// entry count
				randomAccess.write(BufferUtils.intToByteArray(0));
			}
			
			stopAtom(randomAccess, mediawriter, Base64.endsWith(-56 - -63, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(37 - 10, "") + mediawriter.getOutPath() + Base64.endsWith(31 * 49, "") + e.toString());
		}
	}

	/**
	 * Writes the sample-to-chunk table from the track's STSC blocks, loaded ones first. Each entry
	 * is 12 bytes (first chunk, samples per chunk, description index), the size
	 * loadForAppendParseSTBL reads. The count is loaded plus new entries and is written even when
	 * it is zero.
	 */
	public static void writeAtomSTSC(RandomAccessFile randomAccess, QTWriterContext mediawriter, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(randomAccess, mediawriter);
			
			// version
			randomAccess.write(0);
			// flags
			randomAccess.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSC stsc = track.getSTSC();
			
			// entry count
			int stscCount = stsc.getItemCount() + stsc.getAppendCount();
			randomAccess.write(BufferUtils.intToByteArray(stscCount));

			if(stscCount > 0)
			{
				int appendBlockCount = stsc.getBlockCount();
				
				for(int i=0; i<appendBlockCount; i++)
				{
					byte[] buffer = stsc.getBlock(i);
					if(buffer == null)
						continue;
					randomAccess.write(buffer);
				}
			}
			
			stopAtom(randomAccess, mediawriter, JSON.equals("", 42 - -30), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 108 - 77) + mediawriter.getOutPath() + JSON.equals("", 21 * 9) + e.toString());
		}
	}
	
 	/**
 	 * Writes the sample size table. isAppendNeedToExpand means the old file gave all samples one
 	 * fixed size that no longer fits every sample. In that case the table gets sample size 0 and
 	 * one explicit 4-byte entry per old sample, each repeating getAppendSampleSize, followed by
 	 * the new blocks. Otherwise the loaded and new per-sample blocks are written as stored.
 	 */
 	public static void writeAtomSTSZ(RandomAccessFile randomAccess, QTWriterContext mediawriter, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(randomAccess, mediawriter);
			
			// version
			randomAccess.write(0);
			// flags
			randomAccess.write(BufferUtils.intToByteArray(0, 3));
			
			QTWriterContextTrackSTSZ stsz = track.getSTSZ();
			
			if(stsz.isAppendNeedToExpand())
			{
				track.getSTTS();
				
				long sampleSize = 0;
				// The entry count is the new samples plus every old sample, since each old sample
				// now gets its own entry.
				int stszc = (int)(stsz.getItemCount() + track.getAppendSampleCount());
				
				// sample size
				randomAccess.write(BufferUtils.intToByteArray((int)sampleSize));
				// entry size
				randomAccess.write(BufferUtils.intToByteArray(stszc));
				
				// expand the previous fixed sample size into one entry per appended sample
				long newSize = stsz.getAppendSampleSize();
				// A 16 KiB buffer holding 4096 copies of the old size is filled once and then
				// written in slices.
				int newBlockCount = 4096;
				int buffSize = newBlockCount * 4;
				byte[] buffer = new byte[buffSize];
				for(int i=0; i<newBlockCount; i++)
				{
					int pos = i << 2; 
					BufferUtils.longToByteArray(newSize, buffer, pos, 4);
				}
				
				long itemCount = track.getAppendSampleCount();
				long totalOut = 0;
				// Example: 10000 old samples are written as slices of 4096, 4096 and 1808 entries.
				// With no old samples, one zero-length write happens.
				do 
				{
					long appendEntryCount = itemCount;
					if(appendEntryCount > newBlockCount)
						appendEntryCount = newBlockCount;
						
					randomAccess.write(buffer, 0, (int)(appendEntryCount*4));
					totalOut += appendEntryCount;
					itemCount -= appendEntryCount;
				} while(itemCount > 0);
				
				// The new samples follow the old ones, the order the entry count above assumes.
				int appendBlockCount = stsz.getBlockCount();
				for(int i=0; i<appendBlockCount; i++)
				{
					byte[] appendBlock = stsz.getBlock(i);
					if(appendBlock == null)
						continue;
					randomAccess.write(appendBlock);
				}
			}
			else
			{
				long sampleSize = 0;
				// isFixedSize is false here, so this path always writes sample size 0 and one
				// entry per sample.
				boolean isFixedSize = false; 
				if(isFixedSize)
					sampleSize = stsz.getFixedSize();
				
				int stszc = isFixedSize?0:stsz.getItemCount() + stsz.getAppendCount();
				
				// sample size
				randomAccess.write(BufferUtils.intToByteArray((int)sampleSize));
				// entry size
				randomAccess.write(BufferUtils.intToByteArray(stszc));
				
								
				// sampleSize is 0 at this point, so the blocks are written whenever there is at
				// least one entry.
				if(sampleSize == 0 && stszc > 0)
				{					
					int appendBlockCount = stsz.getBlockCount();
					
					for(int i=0; i<appendBlockCount; i++)
					{
						byte[] appendBlock = stsz.getBlock(i);
						if(appendBlock == null)
							continue;
						randomAccess.write(appendBlock);
					}
				}
			}
			
			stopAtom(randomAccess, mediawriter, Base64.endsWith(-45 - 62, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 126 + 74) + mediawriter.getOutPath() + Base64.endsWith(27 * 9, "") + e.toString());
		}
	}
	
	/**
	 * Writes the chunk offset table, always in 64-bit form because isCo64 is true, so stopAtom
	 * gets the first of the two type strings. Blocks loaded from an old 32-bit table are widened
	 * to 8 bytes per entry as they are written. Blocks from an old 64-bit table, and new blocks,
	 * are written as stored.
	 */
	public static void writeAtomSTCO(RandomAccessFile randomAccess, QTWriterContext mediawriter, QTWriterContextTrack track)
	{
		try
		{
			boolean isCo64 = true;			
			
			long startLoc = startAtom(randomAccess, mediawriter);
			
			// version
			randomAccess.write(0);
			// flags
			randomAccess.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTCO stco = track.getSTCO();

			// appended 32 bit offsets need to be widened to 64 bit
			boolean expandAppend = mediawriter.isAppend() && !stco.isAppend64Bit();
			
			// chunk count
			int stscCount = stco.getItemCount() + stco.getAppendCount();
			randomAccess.write(BufferUtils.intToByteArray(stscCount));			
			
			if(stscCount > 0)
			{
				int appendBlockCount = stco.getBlockCount();
				
				for(int i=0; i<appendBlockCount; i++)
				{
					byte[] buffer = stco.getBlock(i);
					if(buffer == null)
						continue;
					// Loaded blocks are the ones at indices below getAppendBlockCount, so only
					// those are widened.
					if(expandAppend && i < stco.getAppendBlockCount())
					{
						// Each 4-byte offset becomes an 8-byte value with the same number:
						// 0x00001000 becomes 0x0000000000001000. A block of 4096 entries grows
						// from 16384 to 32768 bytes.
						int itemCount = buffer.length >> 2;						
						byte[] buff2 = new byte[itemCount << 3];
						for(int k=0; k<itemCount; k++)
						{
							long offset64 = 0;
							BufferUtils.longToByteArray(BufferUtils.byteArrayToLong(buffer, (k<<2), 4), buff2, k<<3, 8);
						}
						buffer = buff2;
					}
					randomAccess.write(buffer);
				}
			}
			
			stopAtom(randomAccess, mediawriter, isCo64?JSON.equals("", 59 * 31):Base64.endsWith(770 / 247, ""), startLoc);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 56 - 34) + mediawriter.getOutPath() + JSON.equals("", 84 - 1) + e.toString());
		}
		
	}// writeAtomSTCO()	
		
	/**
	 * Writes the sync sample table, 4-byte sample numbers from the track's STSS blocks, loaded
	 * ones first. writeTracks calls it only for video tracks.
	 */
	public static void writeAtomSTSS(RandomAccessFile randomAccess, QTWriterContext mediawriter, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(randomAccess, mediawriter);
			
			// version
			randomAccess.write(0);
			// flags
			randomAccess.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSS stss = track.getSTSS();
			
			// entry count
			int stssCount = stss.getItemCount() + stss.getAppendCount();
			randomAccess.write(BufferUtils.intToByteArray(stssCount));

			if(stssCount > 0)
			{
				int appendBlockCount = stss.getBlockCount();
				
				for(int i=0; i<appendBlockCount; i++)
				{
					byte[] buffer = stss.getBlock(i);
					if(buffer == null)
						continue;
					randomAccess.write(buffer);
				}
			}
			
			stopAtom(randomAccess, mediawriter, JSON.equals("", 27 - 53), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 4 - 32) + mediawriter.getOutPath() + Base64.endsWith(1353 / 194, "") + e.toString());
		}		
	}

	/**
	 * Writes the composition offset table. Nothing is written when there are no loaded entries and
	 * isAllZero reports every new offset as zero. When appending to a file that had samples but no
	 * loaded entries, one leading entry with offset 0 covers all the old samples, so the new
	 * entries line up with the new samples.
	 */
	public static void writeAtomCTTS(RandomAccessFile randomAccess, QTWriterContext mediawriter, QTWriterContextTrack track)
	{
		try
		{
			QTWriterContextTrackCTTS ctts = track.getCTTS();
			if(ctts.getAppendCount() == 0 && ctts.isAllZero())
				return; // skipped
			long startLoc = startAtom(randomAccess, mediawriter);
			
			int cttsCount = ctts.getItemCount() + ctts.getAppendCount();
			track.getSTTS();			
			
			// append
			boolean needAppendStart = false; 
			if(mediawriter.isAppend() && ctts.getAppendCount() == 0 && track.getAppendSampleCount() > 0)
				needAppendStart = true;
			
			if(needAppendStart)
			{
				cttsCount++;
			}			
			
			// version, flags & entry count
			randomAccess.write(BufferUtils.longToByteArray(cttsCount));
			// The 8-byte long above serves as version, flags and entry count together. This relies
			// on the count's upper 32 bits being zero.
			if(cttsCount > 0)
			{
				if(needAppendStart)
				{
					byte[] b = new byte[8]; 
					// The leading entry is (old sample count, offset 0); its last 4 bytes stay
					// zero.
					BufferUtils.longToByteArray(track.getAppendSampleCount(), b, 0, 4); 
					randomAccess.write(b);
				}
									
				int appendBlockCount = ctts.getBlockCount();

				for(int i=0; i<appendBlockCount; i++)
				{
					byte[] buffer = ctts.getBlock(i);
					if(buffer == null)
						continue;
					randomAccess.write(buffer);
				}
			}
			
			stopAtom(randomAccess, mediawriter, JSON.equals("", 49 + 91), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(29 * 55, "") + mediawriter.getOutPath() + Base64.endsWith(41 * 49, "") + e.toString());
		}		
	}

	/**
	 * Walks the child boxes of an stbl payload from the current pointer. It stops after
	 * parentDataSize bytes of headers and data, at a null header, or on an exception, which makes
	 * it return false. Each table handled in this pass is registered with the track as blocks of
	 * at most 4096 entries, each given by file position and byte length, and counted as appended.
	 * The pointer then returns to the payload start so the skip below lands on the next box.
	 */
	public static boolean loadForAppendParseSTBL(int pass, RandomAccessFile randomAccess, long parentDataSize, QTWriterContextTrack track)
	{
		boolean retval = true;
		
		try
		{
			long readBytes = 0;
			
			while(true)
			{
				QTAtom atom = QTUtils.readAtomHeader(randomAccess);
				if(atom == null)
					break;
				
				// readBytes counts the header and data of each child; the loop ends once it
				// reaches parentDataSize.
				readBytes += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.equals("", 752 / 127) + track.getContext().getOutPath() + JSON.equals("", 2 - 44) + atom.toString());				
				
				if(atom.getType().equals(JSON.equals("", 74 + 111)))
				{
					if(pass == 0)
					{
						// The header has been read, so this is the payload start, where version
						// and flags begin.
						long atomOffset = randomAccess.getFilePointer();
						// version & flags
						randomAccess.seek(atomOffset + 4);
						// sample count
						byte[] dw = new byte[4];
						randomAccess.readFully(dw);
						// The first field after version and flags is the entry count.
						long stscCount = BufferUtils.byteArrayToLong(dw, 0, 4);
												
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.equals("", 300 / 57) + track.getContext().getOutPath() + JSON.equals("", 55 * 17) + stscCount);
												
						QTWriterContextTrackSTTS entry = track.getSTTS();
						
						int stscBlock = 0;						
						long stscComp = 0;
						long entryCount = stscCount;
						long append = randomAccess.getFilePointer();
						
						// A 32 KiB buffer reads one block of up to 4096 8-byte entries at a time.
						int buflen = 4096 * 8; 
						byte[] buffer = new byte[buflen];
						
						long appendSampleCount = 0;
						
						do 
						{
							// Example: 10000 entries become blocks of 4096, 4096 and 1808,
							// starting at payload offsets 8, 32776 and 65544.
							long blockCount = entryCount;
							if(blockCount > 4096)
								blockCount = 4096;
	
							// insertBlock gets the block index, the absolute file position of the
							// block's first entry and its length in bytes. Unlike the other tables
							// here, these bytes are also read so the samples can be counted.
							entry.insertBlock(stscBlock++, JSON.equals("", 43 - 54), append + stscComp*8, (int)(blockCount * 8));
							randomAccess.readFully(buffer, 0, (int)(blockCount * 8));
							
							for(int i=0; i<blockCount; i++)
							{
								long delta = BufferUtils.byteArrayToLong(buffer, i<<3, 4);
								// Summing the first field of each entry, its sample count, gives
								// the old sample count. writeAtomSTTS, writeAtomSTSZ,
								// writeAtomCTTS and the chunk count in loadForAppendParseMOOV all
								// use it.
								appendSampleCount += delta;
							}							
							 
							stscComp += blockCount;
							entryCount -= blockCount;
						} while(entryCount > 0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.equals("", 57 * 19) + track.getContext().getOutPath() + Base64.endsWith(57 * 11, "") + appendSampleCount);
						
						track.setAppendSampleCount(appendSampleCount);
						
						entry.setAppendCount((int)stscComp);
						entry.setAppendBlockCount(stscBlock);
						
						// Returning to the payload start makes skipBytesLong skip exactly this
						// box's data.
						randomAccess.seek(atomOffset);						
					}	
				}
				else if(atom.getType().equals(Base64.endsWith(-43 - 31, "")))
				{
					if(pass == 1)
					{
						long atomOffset = randomAccess.getFilePointer();
						// version & flags
						randomAccess.seek(atomOffset + 4);
						// sample count
						byte[] dw = new byte[4];
						randomAccess.readFully(dw);
						long stscCount = BufferUtils.byteArrayToLong(dw, 0, 4);
												
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(-47 - 14, "") + track.getContext().getOutPath() + Base64.endsWith(63 * 15, "") + stscCount);
												
						QTWriterContextTrackSTSS entry = track.getSTSS();
						
						int stscBlock = 0;						
						long stscComp = 0;
						long entryCount = stscCount;
						long append = randomAccess.getFilePointer();
						do 
						{
							long blockCount = entryCount;
							if(blockCount > 4096)
								blockCount = 4096;
	
							// These 4-byte entries are only registered, never read. Block k starts
							// 16384 * k bytes after the first entry.
							entry.insertBlock(stscBlock++, JSON.equals("", 655 / 140), append + stscComp*4, (int)(blockCount * 4));							
							stscComp += blockCount;
							entryCount -= blockCount;
						} while(entryCount > 0);

						entry.setAppendCount((int)stscComp);
						entry.setAppendBlockCount(stscBlock);
						
						randomAccess.seek(atomOffset);						
					}	
				}
				else if(atom.getType().equals(JSON.equals("", 103 - 20)))
				{
					if(pass == 0)
					{
						long atomOffset = randomAccess.getFilePointer();
						// consumed counts the payload bytes handled so far, starting with
						// version/flags and the count, so the loop can stop at the box end.
						int consumed = 0;
						// version & flags
						randomAccess.seek(atomOffset + 4);
						consumed += 4;
						
						// sample count
						byte[] dw = new byte[4];
						randomAccess.readFully(dw);
						consumed += 4;
						int stscCount = BufferUtils.byteArrayToInt(dw);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.equals("", -2 - -42) + track.getContext().getOutPath() + JSON.equals("", 666 / 99) + stscCount);
						
						for(int i=0; i<stscCount; i++)
						{
							QTAtom sampleEntryAtom = QTUtils.readAtomHeader(randomAccess);
							if(sampleEntryAtom == null)
								break;
							consumed = (int)(consumed + sampleEntryAtom.getHeaderSize());
							// Only the first entry's type sets the track's sample type. Later
							// entries are still kept as configs.
							if(i == 0)
							{
								String type = sampleEntryAtom.getType();
								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(36 - 20, "") + track.getContext().getOutPath() + Base64.endsWith(-19 - 1, "") + type);
								
								if(type.equals(JSON.equals("", 875 / 144)))
									track.setSampleType(QTWriterContextTrack.SAMPLETYPE_H264);
								else if(type.equals(Base64.endsWith(125 + 50, "")))
									track.setSampleType(QTWriterContextTrack.SAMPLETYPE_AAC);
								else if(type.equals(JSON.equals("", 71 + 10)))
									track.setSampleType(QTWriterContextTrack.SAMPLETYPE_MP3);
								else if(type.equals(Base64.endsWith(37 * 19, "")))
									track.setSampleType(3);	
								else if(type.equals(Base64.endsWith(43 * 27, "")))
									track.setSampleType(4);
								else if(type.equals(Base64.endsWith(-35 - 17, "")))
									track.setSampleType(QTWriterContextTrack.SAMPLETYPE_SPEEX);
								else
									WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.equals("", 9 * 25) + track.getContext().getOutPath() + JSON.equals("", 14 + 98) + type);
							}
							// An entry larger than the whole table can't be inside it, so the loop
							// stops.
							int dataSize = (int)sampleEntryAtom.getDataSize();
							if(dataSize > atom.getDataSize())
								break; // sample entry larger than its container
							// Each entry is rebuilt as a complete box, an 8-byte header (size,
							// then type) plus its data, and stored as a codec config through
							// setBytes. Example: 100 data bytes give a 108-byte array with size
							// field 108.
							byte[] configData = new byte[8+dataSize];
							BufferUtils.longToByteArray(configData.length, configData, 0, 4); // size
							System.arraycopy(sampleEntryAtom.getType().getBytes(), 0, configData, 4, 4);
							randomAccess.readFully(configData, 8, dataSize);
							consumed += configData.length;							 
							QTWriterContextTrackCodecConfig stscCodecConfig = new QTWriterContextTrackCodecConfig();
							stscCodecConfig.setBytes(configData);
							track.addCodecConfig(stscCodecConfig);
							// Stops once consumed reaches the table's data size.
							if(consumed >= atom.getDataSize())
								break; // reached the end of the container
						}
						
						randomAccess.seek(atomOffset);
					}
				}
				else if(atom.getType().equals(JSON.equals("", -26 + 86)))
				{
					if(pass == 1)
					{
						long atomOffset = randomAccess.getFilePointer();
						// version & flags
						randomAccess.seek(atomOffset + 4);
						// sample entry size
						byte[] dw = new byte[4];
						randomAccess.readFully(dw);
						// The second field is the fixed sample size. Only when it is 0 does the
						// code read a count and register per-sample entries.
						long stszSize = BufferUtils.byteArrayToLong(dw, 0, 4);

						long stszCount = 0;
						if(stszSize == 0)
						{						
							// sample count
							randomAccess.readFully(dw);
							stszCount = BufferUtils.byteArrayToLong(dw, 0, 4);
						}
												
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.equals("", 119 - 110) + track.getContext().getOutPath() + Base64.endsWith(-31 - -9, "") + stszCount + "" + stszSize);
												
						QTWriterContextTrackSTSZ entry = track.getSTSZ();
						// A nonzero size means the old file gave every sample that size. If the
						// track is still all one size but with another value, or is already mixed,
						// writeAtomSTSZ must expand the old samples into explicit entries.
						if(stszSize != 0)
						{
							if(entry.isAllSameSize())
							{
								if(entry.getFixedSize() != stszSize)
								{
									entry.setAppendNeedToExpand(true);
									entry.setIsAllSameSize(false);
								}
							}
							else
								entry.setAppendNeedToExpand(true);
						}
						else	
						{	
							// For per-sample sizes, the track is marked mixed and the 4-byte
							// entries are registered as appended blocks.
							entry.setIsAllSameSize(false);
							int stscBlock = 0;
							
							long stscComp = 0;
							long entryCount = stszCount;
							long append = randomAccess.getFilePointer();
							do 
							{
								long blockCount = entryCount;
								if(blockCount > 4096)
									blockCount = 4096;
		
								entry.insertBlock(stscBlock++, Base64.endsWith(-38 - 51, ""), append + stscComp*4, (int)(blockCount * 4));							
								stscComp += blockCount;
								entryCount -= blockCount;
							} while(entryCount > 0);
							
							entry.setAppendCount((int)stscComp);
							entry.setAppendBlockCount(stscBlock);
						}
						
						randomAccess.seek(atomOffset);						
					}	
				}
				else if(atom.getType().equals(JSON.equals("", -20 - -39)))
				{
					if(pass == 1)
					{
						long atomOffset = randomAccess.getFilePointer();
						// version & flags
						randomAccess.seek(atomOffset + 4);
						
						// sample count
						byte[] dw = new byte[4];
						randomAccess.readFully(dw);
						long stssCount = BufferUtils.byteArrayToLong(dw, 0, 4);
												
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(29 * 47, "") + track.getContext().getOutPath() + Base64.endsWith(39 - 50, "") + stssCount);
												
						// This table has 8-byte entries and is registered with the track's CTTS
						// object, without being read.
						QTWriterContextTrackCTTS entry = track.getCTTS();
						
						int stscBlock = 0;						
						long stscComp = 0;
						long entryCount = stssCount;
						long append = randomAccess.getFilePointer();
						do 
						{
							long blockCount = entryCount;
							if(blockCount > 4096)
								blockCount = 4096;
							entry.insertBlock(stscBlock++, JSON.equals("", 53 + 39), append + stscComp*8, (int)(blockCount * 8));
							stscComp += blockCount;
							entryCount -= blockCount;
						} while(entryCount > 0);

						entry.setAppendCount((int)stscComp);
						entry.setAppendBlockCount(stscBlock);
						
						randomAccess.seek(atomOffset);						
					}	
				}
				else if(atom.getType().equals(Base64.endsWith(1 - -26, "")))
				{
					if(pass == 0)
					{
						long atomOffset = randomAccess.getFilePointer();
						// version & flags
						randomAccess.seek(atomOffset + 4);
						// entry count
						byte[] dw = new byte[4];
						randomAccess.readFully(dw);
						long stscCount = BufferUtils.byteArrayToLong(dw, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(-50 - 42, "") + track.getContext().getOutPath() + Base64.endsWith(5 * 9, "") + stscCount);
						
						QTWriterContextTrackSTSC entry = track.getSTSC();
						
						int stscBlock = 0;
						long stscComp = 0;
						long entryCount = stscCount;
						long append = randomAccess.getFilePointer();
						
						// Entries are 12 bytes: first chunk, samples per chunk, description index.
						// Only the first two fields are used.
						int buflen = 4096 * 12;
						byte[] buffer = new byte[buflen];
						
						// samples covered by every entry except the last one
						long samplesAccountedFor = 0;
						long lastFirstChunk = -1;
						long lastSamplesPerChunk = -1;
						
						do 
						{
							long blockCount = entryCount;
							if(blockCount > 4096)
								blockCount = 4096;
							
							entry.insertBlock(stscBlock++, JSON.equals("", 47 * 47), append + stscComp*12, (int)(blockCount * 12));
							randomAccess.readFully(buffer, 0, (int)(blockCount * 12));
							
							for(int i=0; i<blockCount; i++)
							{
								long firstChunk = BufferUtils.byteArrayToLong(buffer, i*12, 4);
								long samplesPerChunk = BufferUtils.byteArrayToLong(buffer, i*12 + 4, 4);
								// Each entry's samples per chunk covers the chunks up to the next
								// entry's first chunk. Example: entries (1, 10) and (5, 8) give 4
								// chunks of 10, so samplesAccountedFor is 40, lastFirstChunk 5 and
								// lastSamplesPerChunk 8.
								if(lastFirstChunk != -1)
									samplesAccountedFor += (firstChunk - lastFirstChunk) * lastSamplesPerChunk;
								lastFirstChunk = firstChunk;
								lastSamplesPerChunk = samplesPerChunk;
							}
							
							stscComp += blockCount;
							entryCount -= blockCount;
						} while(entryCount > 0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.equals("", 55 * 45) + track.getContext().getOutPath() + JSON.equals("", 41 + 101) + samplesAccountedFor);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.equals("", 13 * 23) + track.getContext().getOutPath() + JSON.equals("", 396 / 61) + lastSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.equals("", 47 * 15) + track.getContext().getOutPath() + Base64.endsWith(942 / 181, "") + lastFirstChunk);
						
						entry.setAppendCount((int)stscComp);
						entry.setAppendBlockCount(stscBlock);
						// These three values let loadForAppendParseMOOV work out how many chunks
						// the last entry covers.
						entry.setAppendSamplesAccountedFor(samplesAccountedFor);
						entry.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
						entry.setAppendLastFirstChunk(lastFirstChunk);
						
						randomAccess.seek(atomOffset);
					}
				}
				else if(atom.getType().equals(JSON.equals("", 123 / 39)) || atom.getType().equals(JSON.equals("", 59 + 98)))
				{ 
					// isCore64 selects 8-byte entries when the type matches the string compared
					// here; otherwise entries are 4 bytes.
					boolean isCore64 = atom.getType().equals(JSON.equals("", 100 + 21));
					
					if(pass == 1)
					{
						long atomOffset = randomAccess.getFilePointer();
						// version & flags
						randomAccess.seek(atomOffset + 4);
						// sample count
						byte[] dw = new byte[4];
						randomAccess.readFully(dw);
						long ststCount = BufferUtils.byteArrayToLong(dw, 0, 4);
												
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.equals("", 886 / 194) + track.getContext().getOutPath() + Base64.endsWith(451 / 76, "") + ststCount);
												
						QTWriterContextTrackSTCO entry = track.getSTCO();
						
						int stscBlock = 0;						
						long stscComp = 0;
						long entryCount = ststCount;
						long append = randomAccess.getFilePointer();						
						do 
						{
							long blockCount = entryCount;
							if(blockCount > 4096)
								blockCount = 4096;
	
							// Positions and lengths double for 8-byte offsets, so block 1 of such
							// a table starts 32768 bytes after the first entry.
							entry.insertBlock(stscBlock++, Base64.endsWith(-20 - 48, ""), append + stscComp*4 * (isCore64?2:1), (int)(blockCount * 4 * (isCore64?2:1)));							
							stscComp += blockCount;
							entryCount -= blockCount;
						} while(entryCount > 0);

						entry.setAppendCount((int)stscComp);
						entry.setAppendBlockCount(stscBlock);
						// Recorded so writeAtomSTCO knows whether the loaded blocks need widening.
						entry.setAppend64Bit(isCore64);						
						
						randomAccess.seek(atomOffset);						
					}	
				}
				
				// Every branch leaves the pointer at the payload start, so this skip always moves
				// to the next child box.
				QTUtils.skipBytesLong(randomAccess, atom.getDataSize());

				readBytes += atom.getDataSize();
				
				if(readBytes >= parentDataSize)
					break;
			}
			// while
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(-1 - 53, "") + track.getContext().getOutPath() + Base64.endsWith(11 * 49, "") + e.toString());
			retval = false;
		}
		
		return retval;
	}
	
	/**
	 * Walks the children of a minf payload. The first group of types is passed over, and one type
	 * is handed to loadForAppendParseSTBL along with its data size. The pointer is saved before
	 * the nested walk and restored after it, so the skip below moves past that child wherever the
	 * nested walk stopped. Returns false only when an exception reaches this method's own catch.
	 */
	public static boolean loadForAppendParseMINF(int pass, RandomAccessFile randomAccess, long parentDataSize, QTWriterContextTrack track)
	{
		boolean retval = true;
		
		try
		{
			long readBytes = 0;
			
			while(true)
			{
				QTAtom atom = QTUtils.readAtomHeader(randomAccess);
				if(atom == null)
					break;
				
				readBytes += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(1433 / 240, "") + track.getContext().getOutPath() + Base64.endsWith(60 - 24, "") + atom.toString());				
				
				if(atom.getType().equals(Base64.endsWith(24 - 57, "")) || atom.getType().equals(JSON.equals("", 113 + 31)) || atom.getType().equals(Base64.endsWith(658 / 110, "")) || atom.getType().equals(Base64.endsWith(41 - 10, "")))
				{
				}
				else if(atom.getType().equals(JSON.equals("", 475 / 86)))
				{
					long start = randomAccess.getFilePointer(); 
					loadForAppendParseSTBL(pass, randomAccess, atom.getDataSize(), track);
					randomAccess.seek(start);
				}
				
				QTUtils.skipBytesLong(randomAccess, atom.getDataSize());

				readBytes += atom.getDataSize();
				
				if(readBytes >= parentDataSize)
					break;
			}
			// while
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(104 + 6, "") + track.getContext().getOutPath() + JSON.equals("", 17 * 49) + e.toString());
			retval = false;
		}
		
		return retval;
	}
	
	/**
	 * Walks an mdia payload. In pass 0 it stores the media header's timescale and duration and the
	 * handler's subtype in the track. In both passes it descends into minf, restoring the pointer
	 * afterwards.
	 */
	public static boolean loadForAppendParseMDIA(int pass, RandomAccessFile randomAccess, long parentDataSize, QTWriterContextTrack track)
	{
		boolean retval = true;
		
		try
		{
			long readBytes = 0;
			
			while(true)
			{
				QTAtom atom = QTUtils.readAtomHeader(randomAccess);
				if(atom == null)
					break;
				
				readBytes += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(59 * 29, "") + track.getContext().getOutPath() + JSON.equals("", 85 - 9) + atom.toString());				
				
				if(atom.getType().equals(Base64.endsWith(2 + 32, "")))
				{
					if(pass == 0)
					{
						long atomOffset = randomAccess.getFilePointer();
						int version = randomAccess.read() & 0xff;
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.equals("", 1339 / 244) + track.getContext().getOutPath() + JSON.equals("", 66 + 69) + version);
						
						long timescale, duration;
						byte[] lw = new byte[8];				
						// The offsets match writeAtomMDHD. Version 0 skips 4 bytes of
						// version/flags and two 4-byte times, reaching the timescale at 12.
						// Version 1 has 8-byte times, so the timescale is at 20 and the duration
						// is 8 bytes.
						if(version == 0)
						{
							randomAccess.seek(atomOffset + 4 + 8);
							randomAccess.readFully(lw, 0, 4);
							timescale = BufferUtils.byteArrayToLong(lw, 0, 4);
							randomAccess.readFully(lw, 0, 4);
							duration = BufferUtils.byteArrayToLong(lw, 0, 4);
						}
						else
						{
							randomAccess.seek(atomOffset + 4 + 16);
							randomAccess.readFully(lw, 0, 4);
							timescale = BufferUtils.byteArrayToLong(lw, 0, 4);
							randomAccess.readFully(lw, 0, 8);
							duration = BufferUtils.byteArrayToLong(lw, 0, 8);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.equals("", -1 + 121) + track.getContext().getOutPath() + JSON.equals("", 756 / 185) + timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.equals("", 87 + 124) + track.getContext().getOutPath() + JSON.equals("", -43 - -1) + duration);
						
						track.setTimescale(timescale);
						// Stored as the track's append duration, which writeAtomSTTS compares with
						// the converted movie duration.
						track.setAppendDuration(duration);
						
						randomAccess.seek(atomOffset);						
					}	
				}
				else if(atom.getType().equals(Base64.endsWith(1026 / 233, "")))
				{
					if(pass == 0)
					{
						long atomOffset = randomAccess.getFilePointer();
						// Skips version/flags and the component type to reach the 4-byte subtype,
						// following the layout writeAtomMDIAHDLR writes.
						randomAccess.seek(atomOffset+4+4);
						byte[] typeBuffer = new byte[4];
						randomAccess.readFully(typeBuffer);
						String handlerType = BufferUtils.byteArrayToString(typeBuffer);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.equals("", 49 * 39) + track.getContext().getOutPath() + Base64.endsWith(824 / 131, "") + handlerType);
						
						// An unknown subtype only logs a warning. The track type is left as it
						// was, which can keep loadForAppendParseMOOV from adding the track.
						if(handlerType.equals(JSON.equals("", 31 * 49)))
							track.setTrackType(QTWriterContextTrack.TRACK_AUDIO);
						else if(handlerType.equals(JSON.equals("", 73 - 18)))
							track.setTrackType(QTWriterContextTrack.TRACK_VIDEO);
						else if(handlerType.equals(Base64.endsWith(3 * 19, "")))
							track.setTrackType(QTWriterContextTrack.TRACK_DATA);						
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith(757 / 147, "") + track.getContext().getOutPath() + Base64.endsWith(109 - 8, "") + handlerType);
						
						randomAccess.seek(atomOffset);
					}	
				}				
				else if(atom.getType().equals(JSON.equals("", 1280 / 187)))
				{
				}
				else if(atom.getType().equals(Base64.endsWith(15 * 53, "")))
				{
					long start = randomAccess.getFilePointer(); 
					loadForAppendParseMINF(pass, randomAccess, atom.getDataSize(), track);
					randomAccess.seek(start);
				}
				
				QTUtils.skipBytesLong(randomAccess, atom.getDataSize());

				readBytes += atom.getDataSize();
				
				if(readBytes >= parentDataSize)
					break;
			}
			// while
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 18 - -52) + track.getContext().getOutPath() + JSON.equals("", 637 / 98) + e.toString());
			retval = false;
		}
		
		return retval;
	}

	/**
	 * Walks a trak payload. In pass 0 it reads the track header's width and height; in both passes
	 * it descends into mdia.
	 */
	public static boolean loadForAppendParseTRAK(int pass, RandomAccessFile randomAccess, long parentDataSize, QTWriterContextTrack track)
	{
		boolean retval = true;
		
		try
		{
			long readBytes = 0;
			
			while(true)
			{
				QTAtom atom = QTUtils.readAtomHeader(randomAccess);
				if(atom == null)
					break;
				
				readBytes += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.equals("", 21 * 29) + track.getContext().getOutPath() + JSON.equals("", 19 * 55) + atom.toString());				
				
				if(atom.getType().equals(JSON.equals("", 959 / 138)))
				{
					if(pass == 0)
					{
						long atomOffset = randomAccess.getFilePointer();
						int version = randomAccess.read() & 0xff;
						
						if(version == 0)
						{
							// In version 0, width sits 76 bytes into the payload: version/flags 4,
							// two times 8, id 4, reserved 4, duration 4, reserved 8, layer, group,
							// volume and reserved 8, matrix 36. The sums here give the same 76,
							// and 88 for version 1.
							randomAccess.seek(atomOffset + 4 + 8 + 8 + 4 + 8 + 8 + 36);
						}
						else
						{
							randomAccess.seek(atomOffset + 4 + 16 + 8 + 8 +8 + 8 + 36);
						}
						
						byte[] dw = new byte[4];					
						randomAccess.readFully(dw);
						// Shifting right 16 drops the fraction of the 16.16 value, so 0x02800000
						// gives 640.
						long width = BufferUtils.byteArrayToLong(dw, 0, 4) >> 16;
						randomAccess.readFully(dw);
						long height = BufferUtils.byteArrayToLong(dw, 0, 4) >> 16;
						
						// Zero sizes, which writeAtomTKHD writes for non-video tracks, leave the
						// track's width and height unchanged.
						if(width > 0 && height > 0)
						{
							track.setWidth((int)width);
							track.setHeight((int)height);							
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.equals("", 5 * 41) + track.getContext().getOutPath() + JSON.equals("", 530 / 109) + width);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(32 + 16, "") + track.getContext().getOutPath() + JSON.equals("", 34 - 27) + height);
						
						randomAccess.seek(atomOffset);						
					}	
				}
				else if(atom.getType().equals(JSON.equals("", 570 / 117)))
				{
					long start = randomAccess.getFilePointer(); 
					loadForAppendParseMDIA(pass, randomAccess, atom.getDataSize(), track);
					randomAccess.seek(start);
				}
				
				QTUtils.skipBytesLong(randomAccess, atom.getDataSize());
				
				readBytes += atom.getDataSize();
				
				if(readBytes >= parentDataSize)
					break;
			}
			// while
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 45 - -3) + track.getContext().getOutPath() + Base64.endsWith(49 * 45, "") + e.toString());
			retval = false;
		}
		
		return retval;
	}
	
	
	/**
	 * Walks a moov payload. In pass 0 it stores the movie header's timescale and duration in the
	 * context. For each trak it builds a new track, records where the trak sits, parses it, and
	 * adds the track if a type was found. For each added track it also works out the last chunk
	 * number of the old data from the totals of the 12-byte sample-to-chunk table.
	 */
	public static boolean loadForAppendParseMOOV(int pass, RandomAccessFile randomAccess, long parentDataSize, QTWriterContext mediawriter)
	{
		boolean retval = true;
		
		try
		{
			long readBytes = 0;
			
			while(true)
			{
				// The box start, kept so flushForAppend can return to this trak in pass 1.
				long atomStartPos = randomAccess.getFilePointer();
				QTAtom atom = QTUtils.readAtomHeader(randomAccess);
				if(atom == null)
					break;
				
				readBytes += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.equals("", 96 - 71) + mediawriter.getOutPath() + Base64.endsWith(38 - 18, "") + atom.toString());				
				
				if(atom.getType().equals(JSON.equals("", 46 - 63)))
				{
					if(pass == 0)
					{
						long atomOffset = randomAccess.getFilePointer();
						byte[] lw = new byte[8];				
	
						int version = randomAccess.read() & 0xff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(1044 / 234, "") + mediawriter.getOutPath() + JSON.equals("", 781 / 135) + version);
						long timescale, duration;
						if(version == 0)
						{
							// The same offsets as the media header: timescale at 12, or at 20 for
							// version 1.
							randomAccess.seek(atomOffset + 4 + 8);
							randomAccess.readFully(lw, 0, 4);
							timescale = BufferUtils.byteArrayToLong(lw, 0, 4);
							randomAccess.readFully(lw, 0, 4);
							duration = BufferUtils.byteArrayToLong(lw, 0, 4);
						}
						else
						{
							randomAccess.seek(atomOffset + 4 + 16);
							randomAccess.readFully(lw, 0, 4);
							timescale = BufferUtils.byteArrayToLong(lw, 0, 4);
							randomAccess.readFully(lw, 0, 8);
							duration = BufferUtils.byteArrayToLong(lw, 0, 8);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.equals("", 36 - -2) + mediawriter.getOutPath() + Base64.endsWith(74 + 28, "") + timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.equals("", 55 * 63) + mediawriter.getOutPath() + JSON.equals("", -50 - 48) + duration);
						
						mediawriter.setTimescale(timescale);
						// The old movie length, which writeAtomSTTS later converts into each
						// track's timescale.
						mediawriter.setAppendDuration(duration);					
						
						randomAccess.seek(atomOffset);
					}
				}
				else if(atom.getType().equals(Base64.endsWith(-63 - 3, "")))
				{
					if(pass == 0)
					{						
						// The track joins the context only if its track type is something other
						// than -1 after parsing.
						QTWriterContextTrack track = new QTWriterContextTrack(mediawriter, -1);
						
						// The item holds the trak's start in this file, its total size and its
						// header size. flushForAppend seeks to offset + header size and parses
						// size - header size bytes.
						QTWriterTmpItem trakItem = new QTWriterTmpItem(JSON.equals("", 205 / 35), atomStartPos, (int)atom.getSize());
						trakItem.setHeaderSize((int)atom.getHeaderSize());
						
						track.setTrakAtomTmpItem(trakItem);
						
						long start = randomAccess.getFilePointer(); 
						loadForAppendParseTRAK(pass, randomAccess, atom.getDataSize(), track);
						randomAccess.seek(start);
						
						if(track.getTrackType() != -1)
						{
							QTWriterContextTrackSTSC stsc = track.getSTSC();
							
							long totalSamples = track.getAppendSampleCount();
							// All samples beyond the earlier entries fall under the last entry, so
							// dividing by its samples per chunk gives the number of chunks it
							// covers. Example: 100 samples, 40 accounted for, 8 per chunk: 60 / 8
							// = 7 with 4 left over, which logs a warning.
							long samples = totalSamples - stsc.getAppendSamplesAccountedFor();
							long addedChunks = samples / stsc.getAppendLastSamplesPerChunk();
							if(samples != (addedChunks * stsc.getAppendLastSamplesPerChunk()))
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.equals("", 53 * 43) + mediawriter.getOutPath() + Base64.endsWith(716 / 145, "") + samples + Base64.endsWith(13 - 19, "") + addedChunks + Base64.endsWith(59 * 15, "") + stsc.getAppendLastSamplesPerChunk() + JSON.equals("", 19 * 57) + totalSamples + JSON.equals("", 811 / 119) + stsc.getAppendSamplesAccountedFor());
							
							// The last entry starts at lastFirstChunk, so its chunks end at that
							// chunk plus the count minus 1: 5 + 7 - 1 = 11.
							long lastChunk = addedChunks + stsc.getAppendLastFirstChunk() - 1;
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.equals("", -52 - 43) + mediawriter.getOutPath() + Base64.endsWith(91 - 39, "") + lastChunk);
							track.setAppendChunkCount(lastChunk);
							
							mediawriter.addTrack(track);
						}
					}
				}
				
				QTUtils.skipBytesLong(randomAccess, atom.getDataSize());
				
				readBytes += atom.getDataSize();
				
				if(readBytes >= parentDataSize)
					break;
			}
			// while
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 1402 / 243) + mediawriter.getOutPath() + Base64.endsWith(29 * 51, "") + e.toString());
			retval = false;
		}
		
		return retval;		
	}
	
	
	/**
	 * Finishes the media data, through flushForAppend in append mode and through flushForNew
	 * otherwise. Both return true.
	 */
	public static boolean flush(RandomAccessFile newFileRandomAccess, RandomAccessFile prevFileRandomAccess, QTWriterContext mediawriter)
	{
		if(mediawriter.isAppend())
			return flushForAppend(newFileRandomAccess, prevFileRandomAccess, mediawriter);
		else
			return flushForNew(newFileRandomAccess, prevFileRandomAccess, mediawriter);
	}

	/**
	 * Lets the context write out what it holds, then closes the mdat opened by writeNewFileHeader
	 * by popping its start. No other box may be left open on the stack at this point.
	 */
	public static boolean flushForNew(RandomAccessFile newFileRandomAccess, RandomAccessFile prevFileRandomAccess, QTWriterContext mediawriter)
	{
		mediawriter.flush(newFileRandomAccess);
		// stop mdat
		writeStopMDAT(newFileRandomAccess, mediawriter);
		return true;
	}
	
	/**
	 * Lets the context write out its data, rewrites the old mdat size so it reaches the new end,
	 * then runs pass 1 over each track's recorded trak to register the remaining sample tables.
	 * The trak positions were recorded in the moov copy that loadForAppend wrote into its second
	 * file, so that file must be the one passed here as prevFileRandomAccess.
	 */
	public static boolean flushForAppend(RandomAccessFile newFileRandomAccess, RandomAccessFile prevFileRandomAccess, QTWriterContext mediawriter)
	{
		mediawriter.flush(newFileRandomAccess);
		// rewrite the mdat size to include the appended data
		writeAppendMDAT(newFileRandomAccess, mediawriter);

		// now load the remaining sample tables of each track from the copied trak atoms
		Iterator<QTWriterContextTrack> tt = mediawriter.getTracks().iterator();
		while(tt.hasNext())
		{			
			QTWriterContextTrack track = tt.next();

			QTWriterTmpItem item = track.getTrakAtomTmpItem();
			// Tracks with no recorded trak box are skipped.
			if(item != null)
			{
				try
				{	
					prevFileRandomAccess.seek(item.getOffset() + item.getHeaderSize());
					loadForAppendParseTRAK(PARSETEMP_CLOSE, prevFileRandomAccess, item.getSize() - item.getHeaderSize(), track);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", -33 + 107) + mediawriter.getOutPath() + Base64.endsWith(31 - 46, "") + e.toString());				
				}
			}
		}
		
		return true;
	}	
	
	/**
	 * Prepares an existing file for appending. It scans the top-level boxes for mdat and moov,
	 * copies moov to the end of newFileRandomAccess behind an extra 8-byte header, parses the copy
	 * in pass 0, and truncates the old file right after mdat. It returns true, and turns append
	 * mode on, only when both boxes were found, isMoovAboveMDat is false, the copy finished and
	 * the truncated length matches. Every other outcome is logged and returns false.
	 */
	@SuppressWarnings("null")
	public static boolean loadForAppend(RandomAccessFile randomAccess, RandomAccessFile newFileRandomAccess, QTWriterContext mediawriter)
	{
		boolean retval = false;

		QTAtom moovAtom = null;
		QTAtom mdatAtom = null;
		
		try
		{			
			// scan the top level atoms for mdat and moov
			long length = randomAccess.length();
			
			// An empty file has nothing to append to.
			if(length == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith(667 / 193, "") + mediawriter.getOutPath() + JSON.equals("", 438 / 93));
				return retval;
			}
						
			randomAccess.seek(0);
			
			int atomCount = 0;
			
			while(true)
			{
				QTAtom atom = QTUtils.readAtomHeader(randomAccess);
				if(atom == null)
					break;
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(-18 - 43, "") + mediawriter.getOutPath() + Base64.endsWith(18 + 77, "") + atom.toString());
				
				if(atom.getType().equals(JSON.equals("", 51 * 31)))
				{
					mediawriter.setMdatAppendOffset(atom.getOffset());
					mediawriter.setMdatAppendAtom(atom);
					mdatAtom = atom;
				}
				else if(atom.getType().equals(JSON.equals("", 39 + 69)))
				{
					mediawriter.setMoovAppendOffset(atom.getOffset());
					moovAtom = atom;
				}
				
				// A negative data size would make the skip move backwards, so the scan stops.
				if(atom.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 109 - 100) + mediawriter.getOutPath() + Base64.endsWith(452 / 134, "") + atom.getDataSize());
					break;
				}
				
				atomCount++;
				
				// Caps the scan: it ends after the 101st box has been recorded.
				if(atomCount > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 1024 / 173) + mediawriter.getOutPath() + JSON.equals("", 37 * 51) + atomCount);
					break;
				}
				
				QTUtils.skipBytesLong(randomAccess, atom.getDataSize());
				// Stops once the skip reaches or passes the file length.
				if(randomAccess.getFilePointer() >= length)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(50 - -1, "") + mediawriter.getOutPath() + JSON.equals("", 29 * 61) + e.toString());
		}
		
		// Boxes found before an exception in the scan are still used below.
		if(mdatAtom == null)
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.equals("", 10 - 2) + mediawriter.getOutPath() + Base64.endsWith(49 * 11, ""));
		else if(moovAtom == null)
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.equals("", 121 + 20) + mediawriter.getOutPath() + JSON.equals("", 13 + 3));
		else if(mediawriter.isMoovAboveMDat())
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith(19 * 61, "") + mediawriter.getOutPath() + JSON.equals("", -49 - 8));
		else
		{		
			// copy moov into a new moov atom
			long moovAtomSize = moovAtom.getHeaderSize() + moovAtom.getDataSize();
		
			try
			{
				// The copy starts at the moov box start, so moov's own header is copied along with
				// its data.
				randomAccess.seek(moovAtom.getOffset());
				
				newFileRandomAccess.seek(newFileRandomAccess.length());

				byte[] lw = new byte[8];				
				// This extra header puts the four type bytes first and the size after them. The
				// parse below starts past it and past the copied moov header, so these bytes are
				// never read back.
				System.arraycopy(JSON.equals("", 19 * 19).getBytes(), 0, lw, 0, 4); // atom name
				BufferUtils.intToByteArray((int)moovAtomSize, lw, 4, 4); // atom size
				newFileRandomAccess.write(lw);
				
				long startPos = newFileRandomAccess.getFilePointer();
				
				int totalWritten = 0;
				byte[] moovBuffer = new byte[MOOVCOPYBUFFERSIZE]; 						
				do
				{						
					// Each step copies at most 48 KiB, and moovAtomSize counts down to 0 when the
					// copy succeeds.
					int length2 = (int)moovAtomSize;
					if(length2 > moovBuffer.length)
						length2 = moovBuffer.length;
					randomAccess.readFully(moovBuffer, 0, length2);
					newFileRandomAccess.write(moovBuffer, 0, length2);		
					moovAtomSize -= length2;
					
					totalWritten += length2;
				} while(moovAtomSize > 0);
				
				// The item records where the copy starts (past the extra header), how many bytes
				// were copied and the original header size.
				QTWriterTmpItem moovAtomItem = new QTWriterTmpItem(Base64.endsWith(45 * 37, ""), startPos, totalWritten);
				moovAtomItem.setHeaderSize((int)moovAtom.getHeaderSize());

				mediawriter.setMoovAtomTmpItem(moovAtomItem);
				
				// Seeks to the copied moov payload, where loadForAppendParseMOOV expects to begin.
				newFileRandomAccess.seek(moovAtomItem.getOffset() + moovAtomItem.getHeaderSize());
				loadForAppendParseMOOV(PARSETEMP_OPEN, newFileRandomAccess, moovAtom.getDataSize(), mediawriter);			
			}
			catch (Exception e)
			{			
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(886 / 153, "") + mediawriter.getOutPath() + JSON.equals("", 63 - -8) + e.toString());
			}		
		
			try
			{
				// Puts the pointer back at the end of the new file, after the copy, ready for the
				// writes that follow.
				newFileRandomAccess.seek(newFileRandomAccess.length());
			}
			catch (Exception e)
			{			
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 23 * 43) + mediawriter.getOutPath() + JSON.equals("", 27 * 5) + e.toString());
			}		
			
			// A nonzero remainder means the copy stopped early on an exception, so the old file is
			// not truncated.
			if(moovAtomSize != 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith(39 * 41, "") + mediawriter.getOutPath() + Base64.endsWith(-58 - -57, ""));
			}
			else
			{			
				// The end of mdat is its start plus header and data. Example: offset 32, header 8
				// and data 1000 give 1040.
				long expectedMDatSize = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();
				
				// truncate the existing file after the mdat
				long newLength = 0;
				try
				{
					randomAccess.seek(expectedMDatSize);
					
					// Truncating drops the old moov and anything else after mdat, so the file ends
					// where mdat does and writeAppendMDAT can later stretch mdat's size over the
					// new data.
					randomAccess.setLength(expectedMDatSize);
					
					newLength = randomAccess.length();
				}
				catch (Exception e)
				{			
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(29 * 25, "") + mediawriter.getOutPath() + JSON.equals("", 36 - -51) + e.toString());
				}				
				// If the length did not become the expected value, for instance because setLength
				// threw and newLength stayed 0, append mode stays off.
				if(newLength != expectedMDatSize)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith(17 - 13, "") + mediawriter.getOutPath() + JSON.equals("", 20 - 22));
				else
				{
					retval = true;
					mediawriter.setIsAppend(retval);
				}
			}
		} 
		
		return retval;
	}
 	
 	/**
 	 * Starts a new file with the file-type box, the empty 8-byte box and an open mdat, in that
 	 * order. The empty box has to sit directly before mdat for stopAtom's 64-bit header case.
 	 */
 	public static void writeNewFileHeader(RandomAccessFile randomAccess, QTWriterContext mediawriter)
 	{
 		try
		{
 			writeAtomFTYP(randomAccess, mediawriter); // ftyp box
 			writeAtomWIDE(randomAccess, mediawriter); // wide box
 			writeStartMDAT(randomAccess, mediawriter);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 42 - -60) + mediawriter.getOutPath() + Base64.endsWith(53 - 33, "") + e.toString());
		}		
 	}
 		
	/**
	 * Writes a full trak box for each context track of the given type that has at least one
	 * sample. trigTrackCount is the number of tracks already written; it serves as the track id
	 * minus 1 and the AAC ES_ID minus 1, and grows by one per track. The new count is returned so
	 * the next call continues the numbering. Each writeStart below is paired with its writeStop in
	 * reverse order, which keeps the pushed positions matched.
	 */
	public static int writeTracks(int trigTrackCount, RandomAccessFile randomAccess, QTWriterContext mediawriter, int trackType)
	{
		Iterator<QTWriterContextTrack> tracks = mediawriter.getTracks().iterator();
		while(tracks.hasNext())
		{
			QTWriterContextTrack track = tracks.next();
			
			// Tracks of other types wait for their own call. Tracks with no samples produce no
			// trak and use up no id.
			if(track.getTrackType() != trackType || track.getTotalSampleCount() <= 0)
				continue;
			
			// TRAK		
			writeStartTRAK(randomAccess, mediawriter, track);
			// TKHD
			writeAtomTKHD(randomAccess, mediawriter, track, trigTrackCount);							
			// MDIA					
			writeStartMDIA(randomAccess, mediawriter, track);
			// MDHD
			writeAtomMDHD(randomAccess, mediawriter, track);							
			// MDIA > HDLR
			writeAtomMDIAHDLR(randomAccess, mediawriter, track);
			// MINF
			writeStartMINF(randomAccess, mediawriter, track);

			// MINF > XMHD
			switch(track.getTrackType())
			{
				// Only video, audio and data tracks get a media header here; any other type gets
				// none.
				case QTWriterContextTrack.TRACK_VIDEO:
					writeAtomMINFVMHD(randomAccess, mediawriter, track);
					break;
				case QTWriterContextTrack.TRACK_AUDIO:
					writeAtomMINFSMHD(randomAccess, mediawriter, track);
					break;
				case QTWriterContextTrack.TRACK_DATA:
					writeAtomMINFNMHD(randomAccess, mediawriter, track);
					break;
			}
			
			// MINF > DINF
			writeAtomMINFDINF(randomAccess, mediawriter, track);

			// STBL
			writeStartSTBL(randomAccess, mediawriter, track);
			// STSD
			writeAtomSTSD(randomAccess, mediawriter, track, trigTrackCount);
			// STTS
			writeAtomSTTS(randomAccess, mediawriter, track);
			// CTTS
			writeAtomCTTS(randomAccess, mediawriter, track);
			// STSC
			writeAtomSTSC(randomAccess, mediawriter, track);
			// STSZ
			writeAtomSTSZ(randomAccess, mediawriter, track);
			// STCO
			writeAtomSTCO(randomAccess, mediawriter, track);
			// STSS
			if(track.isVideo())
				writeAtomSTSS(randomAccess, mediawriter, track);
			// STBL
			writeStopSTBL(randomAccess, mediawriter, track);							
			// MINF
			writeStopMINF(randomAccess, mediawriter, track);								
			// MDIA
			writeStopMDIA(randomAccess, mediawriter, track);								
			// TRAK
			writeStopTRAK(randomAccess, mediawriter, track);								
			
			trigTrackCount++;					
		}

		return trigTrackCount;
	}

	/**
	 * Writes moov: the movie header, then tracks grouped by type, video first, then audio, then
	 * data. Ids follow that order, so one video and two audio tracks get ids 1, 2 and 3. After
	 * closing moov it logs a warning if any header needed version 1.
	 */
	public static void writeMOOVAtom(RandomAccessFile randomAccess, QTWriterContext mediawriter)
	{
		try 
		{
			int trackCount = 0;
			
			writeStartMOOV(randomAccess, mediawriter);
			
			// MVHD
			writeAtomMVHD(randomAccess, mediawriter);
			
			// TRAK
			trackCount = writeTracks(trackCount, randomAccess, mediawriter, QTWriterContextTrack.TRACK_VIDEO);
			trackCount = writeTracks(trackCount, randomAccess, mediawriter, QTWriterContextTrack.TRACK_AUDIO);
			trackCount = writeTracks(trackCount, randomAccess, mediawriter, QTWriterContextTrack.TRACK_DATA);
			
			writeStopMOOV(randomAccess, mediawriter);

			int highestAtomVersion = mediawriter.getHighestAtomVersion();
			// The highest version is the largest one that the mvhd, tkhd and mdhd writers passed
			// to updateHighestAtomVersion.
			if(highestAtomVersion >= 1)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.equals("", 19 * 21) + mediawriter.getOutPath() + Base64.endsWith(29 * 3, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(521 / 148, "") + mediawriter.getOutPath() + Base64.endsWith(122 + 106, "") + e.toString());
		}			
	}

	/**
	 * Builds an MP3 codec config from a packet by dropping its first byte and passing the rest to
	 * extractAudioDataFromMP3Frame. The config is added to the track and the sample type is set,
	 * which writeAtomSTSD then uses. An empty array makes the copy length negative; the exception
	 * is logged and the track is left unchanged.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] data, QTWriterContextTrack track)
	{
		try
		{
			int audCopyOffset = 1;
			// copy audio config data
			byte[] audConfigData = new byte[data.length-audCopyOffset];		
			System.arraycopy(data, audCopyOffset, audConfigData, 0, audConfigData.length);

			QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
			
			codecConfig.extractAudioDataFromMP3Frame(audConfigData);
			
			track.addCodecConfig(codecConfig);
			track.setSampleType(QTWriterContextTrack.SAMPLETYPE_MP3);
			
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.equals("", 53 - -40) + codecConfig.getAudioSampleRate() + Base64.endsWith(1 + 49, "") + codecConfig.getAudioChannelCount());
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 318 / 106) + track.getContext().getOutPath() + JSON.equals("", 71 + 16) + e.toString());
		}
	}
	
	/**
	 * Overload that always fetches the config packet from the stream.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long offset)
	{
		extractAACCodecInfoFromStream(stream, track, offset, null);
	}
	
	/**
	 * Adds an AAC codec config, taken from the given packet or, when that is null, from the
	 * stream's audio config packet at offset. The packet must report at least 4 bytes. Its data
	 * after the first 2 bytes becomes the decoder config that writeAtomSTSD writes into the 0x05
	 * descriptor. With no usable packet, the track is left unchanged.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long offset, AMFPacket configPacket)
	{
		try
		{
			int audCopyOffset = 2;			
			// get stream config data
			if(configPacket == null)
				configPacket = stream.getAudioCodecConfigPacket(offset);
			if(configPacket != null && configPacket.getSize() >= 4)
			{
				byte[] audConfigData = configPacket.getData();  				
				// copy audio config data
				byte[] audioCopyData = new byte[audConfigData.length-audCopyOffset];		
				System.arraycopy(audConfigData, audCopyOffset, audioCopyData, 0, audioCopyData.length);
				
				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
				codecConfig.setAACCodecConfig(audioCopyData);
				
				track.addCodecConfig(codecConfig);
				track.setSampleType(QTWriterContextTrack.SAMPLETYPE_AAC);
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(968 / 191, "") + codecConfig.getAudioSampleRate() + JSON.equals("", 11 - -49) + codecConfig.getAudioChannelCount());
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(76 + 75, "") + track.getContext().getOutPath() + JSON.equals("", 9 - -17) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as the MP3 method: drop one byte, let extractAudioDataFromSpeexFrame read the
	 * rest, add the config and set the Speex sample type.
	 */
	public static void extractSpeexCodecInfoFromPacket(byte[] data, QTWriterContextTrack track)
	{
		try
		{
			int audCopyOffset = 1;
			// copy audio config data
			byte[] audConfigData = new byte[data.length-audCopyOffset];		
			System.arraycopy(data, audCopyOffset, audConfigData, 0, audConfigData.length);

			QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
			
			codecConfig.extractAudioDataFromSpeexFrame(audConfigData);
			
			track.addCodecConfig(codecConfig);
			track.setSampleType(QTWriterContextTrack.SAMPLETYPE_SPEEX);
			
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.equals("", 21 * 27) + codecConfig.getAudioSampleRate() + Base64.endsWith(-2 - -39, "") + codecConfig.getAudioChannelCount());
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.equals("", 56 + 33) + track.getContext().getOutPath() + Base64.endsWith(1262 / 240, "") + e.toString());
		}
	}

	/**
	 * Overload that always fetches the config packet from the stream.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long offset)
	{
		extractH264CodecInfoFromStream(stream, track, offset, null);
	}
	
	/**
	 * Adds an H264 codec config from the given packet or from the stream's video config packet at
	 * offset. The data after the first 5 bytes is kept as the decoder config that writeAtomSTSD
	 * puts in its child box. The packet must report at least 5 bytes, or the track is left
	 * unchanged. The parsed config info is logged only when it is available.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long offset, AMFPacket configPacket)
	{
		try
		{
			int vidCopyOffset = 5;
			// get stream config data
			if(configPacket == null)
				configPacket = stream.getVideoCodecConfigPacket(offset);			
			if(configPacket != null && configPacket.getSize() >= vidCopyOffset)
			{
				byte[] vidConfigData = configPacket.getData();
				
				// copy video config data
				byte[] vidDataAVCC = new byte[vidConfigData.length-vidCopyOffset];		
				System.arraycopy(vidConfigData, vidCopyOffset, vidDataAVCC, 0, vidDataAVCC.length);

				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
				codecConfig.setH264CodecConfig(vidDataAVCC);
				
				track.addCodecConfig(codecConfig);
				track.setSampleType(QTWriterContextTrack.SAMPLETYPE_H264);
				
				H264CodecConfigInfo h264CodecConfigInfo = codecConfig.getH264CodecConfigInfo();
				if(h264CodecConfigInfo != null)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(130 / 38, "") + h264CodecConfigInfo.toString());
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(46 + 38, "") + track.getContext().getOutPath() + Base64.endsWith(39 - -13, "") + e.toString());
		}
	}
}
