/*
 * Provides static helpers for media streams. Four of them open a media reader for a live stream or
 * a file name and derive its duration in seconds or its average bitrate. Two writers send one
 * media packet onto an output stream, either through a WOWZ session or as RTMP chunks. One loader
 * fills a stream list from an XML file. The writers share state through the AMFObj given for the
 * chunk stream: they read its new flag, its last stream id and its last absolute timecode, then
 * update size, type, timecode and source, so calls for one chunk stream must reuse one AMFObj in
 * send order. Errors are logged and swallowed, so failures show up only as zero results or partial
 * byte counts.
 */
package com.lanteza.wms.util;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamUtils
{
	/**
	 * Picks a reader by the stream's extension from the virtual host's reader list and points it
	 * at the application's storage path. Returns its duration converted from milliseconds to
	 * seconds, e.g. 90500 gives 90.5. Returns 0.0 when no reader matches the extension or when any
	 * step throws; the exception is logged with the application and the stream name.
	 */
	public static double getStreamLength(IMediaStream stream)
	{		
		double streamLength = 0.0;
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();
		
		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(),stream.getExt());
			if(mediaReader != null)
			{
				String streamFilePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, stream.getExt(), streamFilePath, stream.getName());
				streamLength = mediaReader.getDuration()/1000.0;
				mediaReader.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(com.lanteza.util.Base64.endsWith(13+104,"")+appInstance+""+streamName+com.lanteza.util.Base64.endsWith(108-9,"")+e.toString());
		}		

		return streamLength;
	}

	/**
	 * Bitrate is the reader's length times eight divided by the duration in seconds. E.g. a length
	 * of 1,250,000 with a duration of 10000 ms gives 1,000,000.
	 */
	public static double getStreamBitrate(IMediaStream stream)
	{		
		double bitrate = 0.0;
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();
		
		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(),stream.getExt());
			if(mediaReader != null)
			{
				String streamFilePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, stream.getExt(), streamFilePath, stream.getName());
				double streamLength = mediaReader.getDuration()/1000.0;
				long streamFileLength = mediaReader.getLength();
				// A zero duration leaves the result at 0.0 rather than dividing by zero.
				if(streamLength != 0.0)
					bitrate = (streamFileLength*8.0)/streamLength;
				mediaReader.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(com.lanteza.util.JSON.equals("",47*39)+appInstance+""+streamName+com.lanteza.util.JSON.equals("",-51-(-43))+e.toString());
		}		

		return bitrate;
	}

	/**
	 * Duration lookup for a file with no connected stream. The file name is split into base name
	 * and extension, and a disconnected stream is built and named so the reader has a stream to
	 * init with. The result is in seconds, or 0.0 when no reader matches or an error occurs.
	 */
	public static double getStreamLength(IApplicationInstance appInstance, String fileName)
	  {
		  double streamLength = 0.0;
		  
		  // Index 0 is used as the stream name and index 1 as the extension that selects the
		  // reader.
		  String[] fileInfo = ModuleUtils.decodeStreamExtension(fileName, com.lanteza.util.JSON.equals("",49*21));
	
		  String streamName = fileInfo[0];
		  String streamExt = fileInfo[1];
		  String customFileSuffix = "";
		  String customFilePrefix = null;					
	
		  boolean isKnownExt = streamName.indexOf(com.lanteza.util.Base64.endsWith(5*47,"")) >= 0;
		  int startPrivateFileNamepos = streamName.indexOf("");
	
		  // Without the marker, the name is cut at startPrivateFileNamepos. The part before that
		  // position stays the stream name, and the part after the separator character becomes the
		  // custom suffix passed to setName.
		  if (!isKnownExt && startPrivateFileNamepos >= 0)
		  {
			  customFileSuffix = streamName.substring(startPrivateFileNamepos + 1);
			  streamName = streamName.substring(0, startPrivateFileNamepos);
		  }
	
		  try
		  {
			  IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(),streamExt);
			  if(mediaReader != null)
			  {
				  MediaStreamMap streams = appInstance.getStreams();
				  WMSProperties props = new WMSProperties();
				  // The disconnected stream is initialized against the application's stream map
				  // and given the parsed name, extension and suffix with a null prefix. The
				  // reader's init then resolves the file from it.
				  IMediaStream stream = new MediaStreamDisconnected();
				  stream.init(streams, 0, props);
				  stream.setName(streamName, customFilePrefix, streamExt, customFileSuffix, 0.0D, -1.0D, 1);
				  
				  mediaReader.init(appInstance, stream, streamExt, appInstance.getStreamStoragePath(), streamName);
				  streamLength = mediaReader.getDuration()/1000.0;
				  mediaReader.close();
			  }
		  }
		  catch(Exception e)
		  {
			  WMSLoggerFactory.getLogger(StreamUtils.class).error(com.lanteza.util.Base64.endsWith(210/48,"")+appInstance+""+streamName+com.lanteza.util.Base64.endsWith(43*11,"")+e.toString());
		  }		
	
		  return streamLength;
	  }

	/**
	 * File-name variant of the bitrate calculation. It parses the name and builds the disconnected
	 * stream as the duration variant does, then divides length times eight by seconds. The result
	 * stays 0.0 for a zero duration, no matching reader or any exception.
	 */
	public static double getStreamBitrate(IApplicationInstance appInstance, String fileName)
	  {
		  double bitrate = 0.0;
		  
		  String[] fileInfo = ModuleUtils.decodeStreamExtension(fileName, com.lanteza.util.Base64.endsWith(312/46,""));
	
		  String streamName = fileInfo[0];
		  String streamExt = fileInfo[1];
		  String customFileSuffix = "";
		  String customFilePrefix = null;					
	
		  boolean isKnownExt = streamName.indexOf(com.lanteza.util.Base64.endsWith(2-(-22),"")) >= 0;
		  int startPrivateFileNamepos = streamName.indexOf("");
	
		  if (!isKnownExt && startPrivateFileNamepos >= 0)
		  {
			  customFileSuffix = streamName.substring(startPrivateFileNamepos + 1);
			  streamName = streamName.substring(0, startPrivateFileNamepos);
		  }
	
		  try
		  {
			  IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(),streamExt);
			  if(mediaReader != null)
			  {
				  MediaStreamMap streams = appInstance.getStreams();
				  WMSProperties props = new WMSProperties();
				  IMediaStream stream = new MediaStreamDisconnected();
				  stream.init(streams, 0, props);
				  stream.setName(streamName, customFilePrefix, streamExt, customFileSuffix, 0.0D, -1.0D, 1);
				  
				  mediaReader.init(appInstance, stream, streamExt, appInstance.getStreamStoragePath(), streamName);
				  double streamLength = mediaReader.getDuration()/1000.0;
				  long streamFileLength = mediaReader.getLength();
				  if(streamLength != 0.0)
					  bitrate = (streamFileLength*8.0)/streamLength;
				  mediaReader.close();
			  }
		  }
		  catch(Exception e)
		  {
			  WMSLoggerFactory.getLogger(StreamUtils.class).error(com.lanteza.util.JSON.equals("",-86+100)+appInstance+""+streamName+com.lanteza.util.Base64.endsWith(17+79,"")+e.toString());
		  }		
	
		  return bitrate;
	  }


	/**
	 * Writes one packet whose timecode, size and type are read from the packet header array. The
	 * timecode is written as given, not as a delta. Over WOWZ it sends a start marker, a header,
	 * the payload and a stop marker. Otherwise it builds an RTMP chunk header in buf, which needs
	 * room for 12 bytes, and sends data in chunkSize slices. Returns the count accumulated in wc,
	 * which is whatever was counted so far if an exception occurs.
	 */
	public static int directOutput(
			byte[] data, int packet[], 
			boolean forceAbsMode, int src,
			OutputStream stream, 
			AMFObj amfObj,
			byte[] buf, int chunkSize)
	{
		int wc = 0;
		try
		{
			// Masking reads the int slot as unsigned, so a stored -1 becomes 4294967295 instead of
			// a negative timecode.
			long timecode = (long)packet[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] & 0xFFFFFFFFL;
			int size = packet[FLVUtils.FLV_CHUNKHEADER_ISIZE];
			int type = packet[FLVUtils.FLV_CHUNKHEADER_ITYPE];
			int protocol = IFasterByteArrayOutputStream.getProtocol(stream);
			int cid = amfObj.getId();
			
			boolean isNew = amfObj.isNew();
			// The new flag is cleared right after it is read. Only the first packet on this chunk
			// stream is therefore absolute unless forceAbsMode is set.
			boolean isAbsTimecode = isNew | forceAbsMode;
			boolean fourByteTimecode = false;
			amfObj.setNew(false);

			if (protocol == RtmpSessionInfo.PROTOCOL_WOWZ)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(stream);
				WOWZHeader head = new WOWZHeader();
				head.cid = cid;
				head.timecode = timecode;
				head.isTimecodeAbs = isAbsTimecode;
				head.size = size;
				head.type = type;
				head.src = src;
				head.updateFlags();
				
				amfObj.setSize(size);
				amfObj.setType(type);
				amfObj.setTimecode(timecode);
				amfObj.setLastSentAbsTimecode(isNew);
				amfObj.setSrc(src);

				wc += wowzSession.sendStart(stream);
				wc += wowzSession.writeHeader(stream, head);
				if (size > 0)
				{
					stream.write(data, 0, size);
					wc += size;
				}
				wc += wowzSession.sendStop(stream);
			}
			else
			{
				// create RTMP header based on packet sizes and timecodes
				int pos = 0;
				
				// Byte 0 starts as the chunk stream id, and its format bits are set later once the
				// header length is known.
				buf[pos++] = (byte)(0xff & cid);

				// Timecodes from 0xFFFFFF up don't fit three bytes. The field is filled with FF FF
				// FF and the full 32-bit value is sent after the header, e.g. 0x01000000 is
				// followed by 01 00 00 00.
				if (timecode >= 0x00FFFFFF)
				{
					fourByteTimecode = true;
					buf[pos++] = (byte)0xff;
					buf[pos++] = (byte)0xff;
					buf[pos++] = (byte)0xff;
				}
				else
				{
					buf[pos++] = (byte)(0xFF & (timecode >> 16));
					buf[pos++] = (byte)(0xFF & (timecode >>  8));
					buf[pos++] = (byte)(0xFF & timecode);
				}

				// Message length goes in three big-endian bytes, so only the low 24 bits of size
				// are kept.
				buf[pos++] = (byte)(0xff & (size >>  16));
				buf[pos++] = (byte)(0xff & (size >>   8));
				buf[pos++] = (byte)(0xff & size);

				buf[pos++] = (byte)type;

				amfObj.setSize(size);
				amfObj.setType(type);
				amfObj.setTimecode(timecode);
				
				// The stream id is added in four little-endian bytes only for an absolute timecode
				// or when it differs from the id last sent on this chunk stream. That makes the
				// header 12 bytes instead of 8.
				if (isAbsTimecode || amfObj.getSrc() != src)
				{
					buf[pos++] = (byte)(0xff & (src));
					buf[pos++] = (byte)(0xff & (src >>   8));
					buf[pos++] = (byte)(0xff & (src >>  16));
					buf[pos++] = (byte)(0xff & (src >>  24));

					amfObj.setSrc(src);
				}
				
				// Ids of 64 and above need a second basic-header byte holding cid-64, e.g. cid 70
				// gives 6. buf0 therefore replaces byte 0 of buf. Its first byte has low bits 0,
				// selecting the two-byte form, and is 0x40 for an 8-byte header or 0 for a 12-byte
				// one.
				if (cid >= 64)
				{
					byte buf0[] = new byte[2];
					
					if (pos < 12)
						buf0[0] = (byte)((64)&0xff);
					
					buf0[1] = (byte)((cid-64) & 0xff);

					stream.write(buf0, 0, 2);
					stream.write(buf, 1, pos-1);
										
					wc+=(pos+1);
				}
				else
				{
					// Setting 0x40 marks the shorter 8-byte header. A full 12-byte header keeps
					// the top bits at zero.
					if (pos < 12)
						buf[0] |= (byte)((64)&0xff);
					
					stream.write(buf, 0, pos);				
					wc+=pos;
				}

				// The extended timecode follows the message header directly. buf is reused for it
				// because the header has already been written.
				if (fourByteTimecode)
				{
					buf[0] = (byte)(0xFF & (timecode >> 24));
					buf[1] = (byte)(0xFF & (timecode >> 16));
					buf[2] = (byte)(0xFF & (timecode >>  8));
					buf[3] = (byte)(0xFF & (timecode));
					stream.write(buf, 0, 4);

					wc = 4;
				}
	
				// Every slice after the first gets a one- or two-byte continuation header with top
				// bits 0xC0, plus the extended timecode again when one was used. E.g. size 300
				// with chunkSize 128 sends 128, 128 and 44 bytes.
				if (size > 0)
				{
					int len = size;
					int ofs=0;
					do
					{
						if (ofs > 0)
						{
							if (cid >= 64)
							{
								buf[0] = (byte)0xc0;
								buf[1] = (byte)((cid-64) & 0xff);
								stream.write(buf, 0, 2);

								wc += 2;
							}
							else
							{	
								buf[0] = (byte)((0xff & cid)|0xc0);
								stream.write(buf, 0, 1);
								
								wc++;
							}
							
							if (fourByteTimecode)
							{
								buf[0] = (byte)(0xFF & (timecode >> 24));
								buf[1] = (byte)(0xFF & (timecode >> 16));
								buf[2] = (byte)(0xFF & (timecode >>  8));
								buf[3] = (byte)(0xFF & (timecode));
								stream.write(buf, 0, 4);
	
								wc = 4;
							}
						}
						// The last slice is trimmed to the bytes left.
						int l = chunkSize;
						if (l > len-ofs)
							l = (len-ofs);
			
						stream.write(data, ofs, l);

						wc+=l;

						ofs+=l;
					} while (ofs != len);	
				}	
				
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(com.lanteza.util.JSON.equals("",19*35)+e.toString());
			e.printStackTrace();
		}

		return wc;
	}

	/**
	 * Overload that permits writing through a write reference whenever the output stream
	 * implements one.
	 */
	public static int packetOutput(
			OutputStream dos, IMediaStream stream, 
			AMFPacket packet, long absTimecode, AMFObj amfObj, 
			byte[] buf, int chunkSize)
	{
		return packetOutput(dos, stream, packet, absTimecode, amfObj, buf, chunkSize, true);
	}
	
	/**
	 * Sends an AMFPacket using the chunk stream id from amfObj and the message stream id from
	 * stream.getSrc(). Unlike directOutput, it derives the timecode from absTimecode and the last
	 * absolute value held in amfObj. When allowBAORef is set and dos implements
	 * IFasterByteArrayWriteReference, every write goes through that reference with flag true.
	 * Header bytes are copied out of buf into new arrays for it, while the payload array is passed
	 * as is.
	 */
	public static int packetOutput(
			OutputStream dos, IMediaStream stream, 
			AMFPacket packet, long absTimecode, AMFObj amfObj, 
			byte[] buf, int chunkSize, boolean allowBAORef)
	{		
		int wc = 0;
		try
		{
			byte[] pdata = packet.getData();
			
			int protocol = IFasterByteArrayOutputStream.getProtocol(dos);
			int chunkStreamID = amfObj.getId();
			int streamID = stream.getSrc();
			
			int size = 0;
			// A packet with no data is sent as a header with size 0.
			if(pdata!=null)
				size = pdata.length;
			int type = packet.getType();
			
			IFasterByteArrayWriteReference fbaos = null;
			if (allowBAORef)
			{
				if (dos instanceof IFasterByteArrayWriteReference)
					fbaos = (IFasterByteArrayWriteReference)dos;
			}
			
			boolean isAbsTimecode = amfObj.isNew();
			boolean fourByteTimecode = false;
 			if (!isAbsTimecode)
			{
				// A timecode earlier than the last one cannot be a non-negative delta, so it
				// forces an absolute header. E.g. last 5000 and now 4800 sends 4800 as absolute.
				isAbsTimecode = absTimecode < amfObj.getAbsTimecode();
			}

			// E.g. a last absolute value of 5000 and now 5040 gives a delta of 40. The new
			// absolute value is stored for the next call in either case.
			long timecode = isAbsTimecode ? absTimecode : (absTimecode - amfObj.getAbsTimecode());
			amfObj.setAbsTimecodeLong(absTimecode);
			// Only the low 24 bits go in the header field, e.g. 0x01000010 is sent as 0x000010. A
			// value whose low 24 bits are all ones is sent as 0.
			long timecode24 = timecode & 0x00FFFFFF;
			if (timecode24 == 0x00FFFFFF)
				timecode24 = 0;

			amfObj.setNew(false);

			if (protocol == RtmpSessionInfo.PROTOCOL_WOWZ)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(dos);
				WOWZHeader head = new WOWZHeader();
				head.cid = chunkStreamID;
				head.timecode = timecode;
				head.isTimecodeAbs = isAbsTimecode;
				head.size = size;
				head.type = type;
				head.src = streamID;				
				head.updateFlags();
				
				amfObj.setSize(size);
				amfObj.setType(type);
				// Absolute headers store 0 as the last delta, and relative ones store the delta
				// sent.
				amfObj.setTimecode(isAbsTimecode ? 0L : timecode);
				amfObj.setLastSentAbsTimecode(isAbsTimecode);
				amfObj.setSrc(streamID);

				wc += wowzSession.sendStart(dos);
				wc += wowzSession.writeHeader(dos, head);
				if (size > 0)
				{
					if (fbaos != null)
						fbaos.write(pdata, 0, pdata.length, true);
					else 
						dos.write(pdata, 0, pdata.length);
					
					wc += size;
				}
				wc += wowzSession.sendStop(dos);
			}
			else
			{
				// create RTMP header based on packet sizes and timecodes
				int pos = 0;
				
				buf[pos++] = (byte)(0xff & chunkStreamID);

				if (timecode24 >= 0x00FFFFFF)
				{
					fourByteTimecode = true;
					buf[pos++] = (byte)0xff;
					buf[pos++] = (byte)0xff;
					buf[pos++] = (byte)0xff;
				}
				else
				{
					buf[pos++] = (byte)(0xFF & (timecode24 >> 16));
					buf[pos++] = (byte)(0xFF & (timecode24 >>  8));
					buf[pos++] = (byte)(0xFF & (timecode24));
				}

				buf[pos++] = (byte)(0xff & (size >>  16));
				buf[pos++] = (byte)(0xff & (size >>   8));
				buf[pos++] = (byte)(0xff & size);

				buf[pos++] = (byte)type;

				amfObj.setSize(size);
				amfObj.setType(type);
				amfObj.setTimecode(isAbsTimecode ? 0L : timecode);

				// The stream-id rule is the same as in directOutput: the id is added for absolute
				// headers or a changed stream id.
				if (isAbsTimecode || amfObj.getSrc() != streamID)
				{
					buf[pos++] = (byte)(0xff & (streamID));
					buf[pos++] = (byte)(0xff & (streamID >>   8));
					buf[pos++] = (byte)(0xff & (streamID >>  16));
					buf[pos++] = (byte)(0xff & (streamID >>  24));

					amfObj.setSrc(streamID);
				}
				
				amfObj.setLastSentAbsTimecode(isAbsTimecode);

				// Ids from 64 use two basic-header bytes when cid-64 fits one byte, and three
				// otherwise, low byte first. The first byte's low bits, 0 or 1, pick the form.
				// E.g. cid 400 gives 336 = 0x150, sent as 0x41 0x50 0x01 for an 8-byte header.
				if (chunkStreamID >= 64)
				{
					int csidbytecount = 1 + (((chunkStreamID-64) > 0xFF) ? 2 : 1);
					byte buf0[] = new byte[csidbytecount];
					if(pos<12)
						buf0[0] = (byte)((64+csidbytecount-2)&0xff);
					buf0[1] = (byte)((chunkStreamID-64) & 0xff);
					if(csidbytecount == 3)
						buf0[2] = (byte)((chunkStreamID-64)>>8 & 0xff);
					
					if (fbaos != null)
					{
						fbaos.write(buf0, 0, buf0.length, true);
						byte buf1[] = new byte[pos-1];
						System.arraycopy(buf, 1, buf1, 0, buf1.length);
						fbaos.write(buf1, 0, buf1.length, true);
					}
					else
					{
						dos.write(buf0, 0, buf0.length);
						dos.write(buf, 1, pos-1);
					}

					wc += (buf0.length + pos - 1);
				}
				else
				{
					
					if (pos < 12)
						buf[0] |= (byte)((64)&0xff);
					
					if (fbaos != null)
					{
						byte buf1[] = new byte[pos];
						System.arraycopy(buf, 0, buf1, 0, buf1.length);
						fbaos.write(buf1, 0, buf1.length, true);
					}
					else
					{
						dos.write(buf, 0, pos);				
					}
					wc += pos;
				}

				if (fourByteTimecode)
				{
					buf[0] = (byte)(0xFF & (timecode >> 24));
					buf[1] = (byte)(0xFF & (timecode >> 16));
					buf[2] = (byte)(0xFF & (timecode >>  8));
					buf[3] = (byte)(0xFF & (timecode));

					if (fbaos != null)
					{
						byte buf1[] = new byte[4];
						System.arraycopy(buf, 0, buf1, 0, buf1.length);
						fbaos.write(buf1, 0, buf1.length, true);
					}
					else 
					{
						dos.write(buf, 0, 4);
					}
	
					wc = 4;
				}
	
				if (size > 0)
				{	
					// A payload that fits one chunk is written in a single call with no
					// continuation headers.
					if (size<=chunkSize)
					{
						if (fbaos != null)
							fbaos.write(pdata, 0, pdata.length, true);
						else
							dos.write(pdata, 0, pdata.length);
						wc += pdata.length;
					}
					else
					{
						// Larger payloads are sliced as in directOutput. Continuation headers are
						// 0xC0, or 0xC1 for the three-byte id form, followed by the id bytes.
						int len = pdata.length;
						int ofs=0;
						do
						{
							if (ofs > 0)
							{
								if (chunkStreamID >= 64)
								{
									int csidbytecount = 1 + (((chunkStreamID-64) > 0xFF) ? 2 : 1);
									buf[0] = (byte)((192+csidbytecount-2)&0xff);
									buf[1] = (byte)((chunkStreamID-64) & 0xff);
									if(csidbytecount == 3)
										buf[2] = (byte)((chunkStreamID-64)>>8 & 0xff);

									if (fbaos != null)
									{
										byte buf0[] = new byte[csidbytecount];
										System.arraycopy(buf, 0, buf0, 0, buf0.length);
										fbaos.write(buf0, 0, buf0.length, true);
									}
									else 
									{
										dos.write(buf, 0, csidbytecount);
									}
									wc += csidbytecount;
								}
								else
								{	
									buf[0] = (byte)((0xff & chunkStreamID)|0xc0);
									
									if (fbaos != null)
									{
										byte buf0[] = new byte[1];
										System.arraycopy(buf, 0, buf0, 0, buf0.length);
										fbaos.write(buf0, 0, buf0.length, true);
									}
									else
									{
										dos.write(buf, 0, 1);
									}
									
									wc++;
								}
								
								if (fourByteTimecode)
								{
									buf[0] = (byte)(0xFF & (timecode >> 24));
									buf[1] = (byte)(0xFF & (timecode >> 16));
									buf[2] = (byte)(0xFF & (timecode >>  8));
									buf[3] = (byte)(0xFF & (timecode));

									if (fbaos != null)
									{
										byte buf1[] = new byte[4];
										System.arraycopy(buf, 0, buf1, 0, buf1.length);
										fbaos.write(buf1, 0, buf1.length, true);
									}
									else 
									{
										dos.write(buf, 0, 4);
									}

									wc = 4;
								}
							}
							int l = chunkSize;
							if (l > len-ofs)
								l = (len-ofs);
				
							if (fbaos != null)
								fbaos.write(pdata, ofs, l, true);
							else
								dos.write(pdata, ofs, l);
	
							wc+=l;
	
							ofs+=l;
						} while (ofs != len);	
					}
				}
				
			}
		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(com.lanteza.util.Base64.endsWith(-61-(-10),"")+e.toString());
			e.printStackTrace();
		}

		return wc;
	}	
	
	/**
	 * Parses the XML file at configDirPath and adds one StreamItem per element matched by the
	 * streams expression to the stream list's definitions, keyed by name. An element is used only
	 * when it has name, play class and source children. Description and properties are attached
	 * after the item is put. Any parse or XPath error is logged and leaves items already added in
	 * place.
	 */
	public static void loadConfigFile(StreamList streamList, String configDirPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(com.lanteza.util.Base64.endsWith(1205/254,"")+configDirPath);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are switched off, so entity references in
			// the file are not resolved against outside resources.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = factory.newDocumentBuilder().parse(configDirPath);
			
	        XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
	        String XPATH_STREAMS_ELEMENT = com.lanteza.util.JSON.equals("",61*9);
	        String XPATH_PROPERTIES_ELEMENT = com.lanteza.util.JSON.equals("",55+121);
	      			
		 	if (doc != null)
		 	{
		 		Element rootElement = doc.getDocumentElement();        	
		 	
		 		XPathExpression xpathStreams = xpath.compile(XPATH_STREAMS_ELEMENT);
		 		XPathExpression xpathProperties = xpath.compile(XPATH_PROPERTIES_ELEMENT);
		 		
				NodeList streamsNode = (NodeList) xpathStreams.evaluate(rootElement, XPathConstants.NODESET);
				if (streamsNode != null)
				{
					for (int s = 0; s < streamsNode.getLength(); s++)
					{
						Node streamNode = streamsNode.item(s);
						
						// The cast expects the streams expression to select elements only. Any
						// other node type throws and ends the whole load in the catch.
						Element streamElem = (Element)streamNode;
						
						Node streamNameNode = XMLUtils.getNodeByTagName(streamElem, com.lanteza.util.Base64.endsWith(53*19,""));
						Node streamPlayClassNode = XMLUtils.getNodeByTagName(streamElem, com.lanteza.util.Base64.endsWith(3*9,""));
						Node streamSourceNode = XMLUtils.getNodeByTagName(streamElem, com.lanteza.util.JSON.equals("",-46-(-4)));

						if(streamNameNode != null && streamPlayClassNode != null && streamSourceNode != null)
						{
							String name = XMLUtils.getNodeValue(streamNameNode);							
							String playClass = XMLUtils.getNodeValue(streamPlayClassNode);
							String source = XMLUtils.getNodeValue(streamSourceNode);
							// A source equal, ignoring case, to the configured keyword is stored
							// as null in the item.
							if(source.compareToIgnoreCase(com.lanteza.util.JSON.equals("",371/98)) == 0)
								source = null;
							
							StreamItem streamItem = new StreamItem(name,playClass,source);
							streamList.getStreamDefs().put(name, streamItem);
							
							Element streamDescriptionNode = (Element)XMLUtils.getNodeByTagName(streamElem, com.lanteza.util.Base64.endsWith(67-51,""));
							if(streamDescriptionNode != null)
								streamItem.setDescription(XMLUtils.getNodeValue(streamDescriptionNode));
							
							WMSProperties props = streamItem.getProperties();

							// The properties expression is evaluated relative to this stream's
							// node, so only that stream's properties load into the item.
							NodeList propList = (NodeList) xpathProperties.evaluate(streamNode, XPathConstants.NODESET);
							if (propList != null)
								XMLUtils.loadConfigProperies(propList, props);
								
							WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamItem.toString());
						}
						
					}
				}
				else
				{
					// Reached when the streams expression yields null; the file path and the
					// expression are logged.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(com.lanteza.util.JSON.equals("",43*25)+configDirPath+com.lanteza.util.Base64.endsWith(57-(-37),"")+XPATH_STREAMS_ELEMENT+com.lanteza.util.JSON.equals("",116+21));
				}
		 	}					
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(com.lanteza.util.Base64.endsWith(49*53,"")+configDirPath+com.lanteza.util.Base64.endsWith(686/185,"")+e.toString());
			e.printStackTrace();
		}
		
	}
		
	
}
