/*
 * Relays segments from a San Jose live stream packetizer to a client output stream, framed as
 * packets. init records the stream, the packetizer and repeater names, and whether the application
 * instance holds the repeater packetizer. The first five-argument play call locks the repeater
 * streams when it does, and close unlocks them. Each play call looks up the packetizer, gathers
 * repeater items newer than lastSequence and passes them to sendRepeaterItems. sendRepeaterItems
 * serializes every item into packetOutput, which writes either a WOWZ-framed message or a chunked
 * header-and-body layout, reusing workBuffer sized to the client's send chunk size.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<SanJoseStreamerLiveRepeaterPlayer> playerClass = SanJoseStreamerLiveRepeaterPlayer.class;
	private IMediaStream stream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * The next sequence to request from the packetizer; -1 asks from the start and is restored
	 * whenever the packetizer id changes.
	 */
	private long lastSequence = -1L;

	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	
	/**
	 * Compared with the current packetizer id on each play, so that a replaced packetizer is
	 * detected.
	 */
	private int lastPacketizerId = -1;
	
	private boolean packetizerFound = true;
	
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean packetizerInInstance = false;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Ensures the repeater stream lock is attempted only on the first play call.
	 */
	private boolean firstPlay = true;
	
	public SanJoseStreamerLiveRepeaterPlayer()
	{
		super();
	}

	@Override
	public void init(IMediaStream inStream, MediaStreamMap rtpStreams)
	{
		super.init(inStream, rtpStreams);
		stream = inStream;

		packetizerName = stream.getLiveStreamPacketizer();
		
		repeaterName = stream.getLiveStreamRepeater();
		
		appInstance = rtpStreams.getAppInstance();
		// This decides whether the first play call locks repeater streams.
		packetizerInInstance = appInstance.containsLiveStreamPacketizer(repeaterName);		
	}
	
	@Override
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}
	
	/**
	 * workBuffer only grows: a request for 128 bytes followed by one for 64 keeps the 128-byte
	 * array.
	 */
	protected void checkWorkBuffer(int bufferSize)
	{
		boolean resetWorkBuffer = false;
		if (workBuffer == null)
			resetWorkBuffer = true;
		else if (workBuffer.length < bufferSize)
			resetWorkBuffer = true;
		
		if (resetWorkBuffer)
			workBuffer = new byte[bufferSize];			
	}

	public int play(IMediaStream inStream, OutputStream writer, AMFObj sendable, AMFObj msg, AMFObj alloc, long[] param1)
	{
		return 0;
	}
	
	/**
	 * Called repeatedly. Each call sends only the items after lastSequence and returns the total
	 * gathered from sendRepeaterItems.
	 */
	public int play(OutputStream rs, AMFObj alloc, AMFObj writer, AMFObj array, long[] bytes)
	{
		int count = 0;
		if(firstPlay)
		{
			if(packetizerInInstance)
			{
				String streamName = stream.getName();
				String mediaCasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String breakoutExt = JSON.equals("", -4 - 47);
				streamLock.lockRepeaterStreams(mediaCasterName, appInstance, packetizerName, repeaterName, breakoutExt);
			}
			firstPlay = false;
		}

		// The chunk size is reread on every call, so workBuffer keeps up with changes to the
		// client's chunk size.
		sendChunkSize = ((Client)stream.getClient()).getSendChunkSize();

		checkWorkBuffer(sendChunkSize);
		
		try
		{
			String streamName = stream.getName();
			ILiveStreamPacketizer livePacketizer = stream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);
			
			// A missing packetizer only clears packetizerFound and sends nothing, and a packetizer
			// of any other type is ignored.
			if (livePacketizer == null)
			{
				if (packetizerFound)
					packetizerFound = false;
			}
			else if (livePacketizer instanceof LiveStreamPacketizerSanJose)
			{
				packetizerFound = true;
				LiveStreamPacketizerSanJose cupertinoStreamPacketizer = (LiveStreamPacketizerSanJose)livePacketizer;

				List<SanJoseRepeaterHolder> segments = new ArrayList<SanJoseRepeaterHolder>();
				int packetizerId = cupertinoStreamPacketizer.getLiveStreamPacketizerId();
				// A new packetizer id restarts the sequence at -1 and puts a repeater message
				// first. Which message is used depends on whether an earlier id greater than zero
				// was seen.
				if (lastPacketizerId != packetizerId)
				{
					lastSequence = -1L;
					segments.add(SanJoseRepeaterHolder.createRepeaterMessage(lastPacketizerId > 0?Base64.endsWith(9 * 61, ""):Base64.endsWith(1071/238, "")));
				}
				lastPacketizerId = packetizerId;
				
				cupertinoStreamPacketizer.getRepeaterItemsSanJose(segments, lastSequence);
				 
				int cnt = segments.size();
				if (cnt > 0)
				{
					count += sendRepeaterItems(segments, rs, alloc, writer, array, bytes);
					// The next call resumes one past the last item sent; for example, a last
					// sequence of 41 makes the next request start from 42.
					lastSequence = segments.get(cnt - 1).getSequence() + 1;
				}
			}
			
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(playerClass).error(JSON.equals("", -44 - 62) + e.toString());
		}
		
		return count;
	}
	
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}
	
	private final int sendRepeaterItems(List<SanJoseRepeaterHolder> segments, OutputStream rs, AMFObj cupertinoSession, 
										AMFObj writer, AMFObj array, long[] bytes)
	{
		int count = 0;
		
		try
		{
			for (SanJoseRepeaterHolder item : segments)
			{
				SanJoseRepeaterHolderSerialized repeaterItem = item.serialize();
				// Items that serialize to null are skipped without stopping the loop.
				if(repeaterItem==null)
					continue;
			
				packetOutput(rs, 
							 repeaterItem.getHeader(),repeaterItem.getHoffset(),repeaterItem.getHlen(), 
							 repeaterItem.getData(),repeaterItem.getDoffset(),repeaterItem.getDlen(),
							 repeaterItem.getTimecode(), 
							 repeaterItem.getType(), writer, workBuffer,sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(playerClass).error(Base64.endsWith(-37 - -46, "") + e.toString());
		}
		
		
		return count;
	}

	/**
	 * rs carries the per-channel state (id, last absolute timecode, new flag, source id) that
	 * decides absolute versus delta timecodes and whether the source bytes are repeated. Returns
	 * the number of bytes counted as written; after an exception it returns whatever was counted
	 * before it.
	 */
	public int packetOutput(OutputStream out, byte[] header,int hoffset,int hlen, byte[] data,int doffset,int dlen, long ts, int type, AMFObj rs,byte[] work, int chunkSize) 
	{
		int count = 0;

		try
		{
			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
			
			int cid = rs.getId();
			int csid = 1;
			int len = hlen+dlen;
			boolean ta = rs.isNew();
			
			IFasterByteArrayWriteReference dataOut = null;
			if (out instanceof IFasterByteArrayWriteReference)
				dataOut = (IFasterByteArrayWriteReference)out;
			
			// The timecode is absolute when the channel is new or ts moved backwards, and
			// otherwise a delta. With a last absolute timecode of 1000, ts 1040 sends 40, while ts
			// 900 sends 900 as absolute.
			if (!ta)
				ta = ts < rs.getAbsTimecode();

			long timecode = ta ? ts : ts - rs.getAbsTimecode();
			rs.setAbsTimecodeLong(ts);
			rs.setNew(false);

			boolean newTimeCode = ta;

			// Keeps the low 24 bits and maps the all-ones value to 0; for example, 0x1000005
			// becomes 5.
			long typTimec = timecode & 0x00ffffff;
			if (typTimec == 0x00ffffff)
				typTimec = 0;

			// Protocol 4 is framed by the WOWZ session, and header and data then go out whole,
			// without chunk splitting. Every other protocol uses the byte layout built in work
			// below.
			if (protocol == 4)
			{
				WOWZSession wowzProtocol = IFasterByteArrayOutputStream.getWOWZSession(out);
				WOWZHeader wowzheader = new WOWZHeader();
				wowzheader.cid = cid;
				wowzheader.timecode = timecode;
				wowzheader.isTimecodeAbs = newTimeCode;
				wowzheader.size = len;
				wowzheader.type = type;
				wowzheader.src = csid;
				wowzheader.updateFlags();
				
				rs.setSize(len);
				rs.setType(type);
				rs.setTimecode(ta ? 0L : timecode);
				rs.setLastSentAbsTimecode(ta);
				rs.setSrc(csid);
				
				count += wowzProtocol.sendStart(out);
				count += wowzProtocol.writeHeader(out, wowzheader);
				if (len > 0)
				{
					if (dataOut != null)
					{
						if (hlen > 0)
							dataOut.write(header,hoffset,hlen,true);
						
						if (dlen > 0)
							dataOut.write(data,doffset,dlen,true);						
					}
					else
					{
						if (hlen > 0)
							out.write(header,hoffset,hlen);
						
						if (dlen > 0)
							out.write(data,doffset,dlen);						
					}					

					count += len;
				}
				count += wowzProtocol.sendStop(out);
			}
			else
			{
				boolean tcExt = false;
	
				int pos = 0;
	
				// The header in work is the cid byte, three big-endian timecode bytes, three
				// big-endian length bytes and the type byte. Four little-endian csid bytes follow
				// only for an absolute timecode or a changed source, so pos ends at 12 or 8.
				work[pos++] = (byte) (0xff & cid);
				
				// a full 24 bit timecode means the extended timecode follows the header
				if (typTimec >= 0x00ffffff)
				{
					work[pos++] = (byte) 255;
					work[pos++] = (byte) 255;
					work[pos++] = (byte) 255;
					tcExt = true;
				}
				else
				{
					work[pos++] = (byte) (0xff & (typTimec >> 16));
					work[pos++] = (byte) (0xff & (typTimec >> 8));
					work[pos++] = (byte) (0xff & (typTimec));
				}
	
				work[pos++] = (byte) (0xff & (len >> 16));
				work[pos++] = (byte) (0xff & (len >> 8));
				work[pos++] = (byte) (0xff & (len));
	
				work[pos++] = (byte) type;
	
				rs.setSize(len);
				rs.setType(type);
				rs.setTimecode(ta ? 0L : timecode);
	
				if (ta || rs.getSrc() != csid)
				{
					work[pos++] = (byte) (0xff & (csid));
					work[pos++] = (byte) (0xff & (csid >> 8));
					work[pos++] = (byte) (0xff & (csid >> 16));
					work[pos++] = (byte) (0xff & (csid >> 24));
	
					rs.setSrc(csid);
				}
				rs.setLastSentAbsTimecode(ta);
	
				// A cid of 0x40 or more goes into separate bytes in pktHeader as cid - 0x40, low
				// byte first, and work is then written from index 1. For example, 0x50 gives two
				// bytes with 0x10, and 0x150 gives three bytes with 0x10 then 0x01. The first byte
				// is 0x40 plus pkth - 2 only for the 8-byte form; otherwise it stays 0.
				if (cid >= 0x40)
				{
					int cid2 = cid - 0x40;
					int pkth = cid2 > 255 ? 3 : 2;
					byte[] pktHeader = new byte[pkth];
					if (pos < 12)
						pktHeader[0] = (byte) (0x40 + (pkth - 2));
					pktHeader[1] = (byte) (0xff & cid2);
					if (pkth == 3)
						pktHeader[2] = (byte) (0xff & (cid2 >> 8));
					
					
					
					if (dataOut != null)
					{
						dataOut.write(pktHeader,0,pkth,true);

						byte[] dataBuf = new byte[pos-1];
						System.arraycopy(work, 1, dataBuf, 0, pos-1);
						
						dataOut.write(dataBuf,0,dataBuf.length,true);
					}
					else
					{
						out.write(pktHeader,0,pkth);
						out.write(work,1,pos-1);
					}
					
					// The pos - 1 leaves out work[0], which pktHeader replaces.
					count += pos + pkth - 1;
				}
				else
				{
					// Only the 8-byte header form, without csid bytes, gets the 0x40 flag in its
					// first byte.
					if (pos < 12)
						work[0] |= 0x40;
					
					if (dataOut != null)
					{
						byte[] dataBuf = new byte[pos];
						System.arraycopy(work, 0, dataBuf, 0, pos);
						
						dataOut.write(dataBuf,0,dataBuf.length,true);
					}
					else
						out.write(work, 0, pos);
					count += pos;
				}
	
				// The extended timecode is written as four big-endian bytes right after the
				// header.
				if (tcExt)
				{
					work[0] = (byte) (0xff & (timecode >> 24));
					work[1] = (byte) (0xff & (timecode >> 16));
					work[2] = (byte) (0xff & (timecode >> 8));
					work[3] = (byte) (0xff & (timecode));
					pos = 4;
					if (dataOut != null)
					{
						byte[] dataBuf = new byte[pos];
						System.arraycopy(work, 0, dataBuf, 0, pos);
						
						dataOut.write(dataBuf,0,dataBuf.length,true);
					}
					else
						out.write(work,0,pos);
					
					count += pos;
				}
	
				// The body is header bytes then data bytes, cut into chunkSize pieces, and every
				// piece after the first is preceded by a 0xc0 continuation marker. For example,
				// hlen 10, dlen 300 and chunkSize 128 send 10+118, then 128, then 54. chunkSize
				// must be positive for the offsets to advance.
				if (len > 0)
				{
					int maxBodySize = len;
					int hOffset = 0;
					int dOffset = 0;
					
					do
					{
						if ((hOffset+dOffset) > 0)
						{
							if (cid >= 0x40)
							{
								int cid2 = cid - 0x40;
								int pkth = cid2 > 255 ? 3 : 2;
	
								work[0] = (byte) (0xc0 + (pkth - 2));
								work[1] = (byte) (0xff & cid2);
								if (pkth == 3)
									work[2] = (byte) (0xff & (cid2 >> 8));
								
								if (dataOut != null)
								{
									byte[] dataBuf = new byte[pkth];
									System.arraycopy(work, 0, dataBuf, 0, pkth);
									
									dataOut.write(dataBuf,0,dataBuf.length,true);
								}
								else
									out.write(work, 0, pkth);
								
								count += pkth;
							}
							else
							{
								work[0] = (byte) (0xc0 | (0xff & cid));
								
								if (dataOut != null)
								{
									byte[] dataBuf = new byte[1];
									System.arraycopy(work, 0, dataBuf, 0, 1);
									
									dataOut.write(dataBuf,0,dataBuf.length,true);
								}
								else
									out.write(work, 0, 1);
								count++;
							}
							if (tcExt)
							{
								work[0] = (byte) (0xff & (timecode >> 24));
								work[1] = (byte) (0xff & (timecode >> 16));
								work[2] = (byte) (0xff & (timecode >> 8));
								work[3] = (byte) (0xff & (timecode));
								pos = 4;
								
								
								if (dataOut != null)
								{
									byte[] dataBuf = new byte[pos];
									System.arraycopy(work, 0, dataBuf, 0, pos);
									
									dataOut.write(dataBuf,0,dataBuf.length,true);
								}
								else
									out.write(work,0,pos);
								
								count += pos;
							}
						}
	
						// Each piece is capped at the remaining body length, so the last piece can
						// be shorter than chunkSize.
						int send = chunkSize;
						if (send > (maxBodySize-(hOffset+dOffset)))
							send = maxBodySize-(hOffset+dOffset);
	
						if (send > 0 && hOffset < hlen)
						{
							int ls = send;
							if (ls > (hlen - hOffset))
								ls = hlen - hOffset;
							
							// Output header
							if (dataOut != null)
								dataOut.write(header,hoffset + hOffset, ls, true);
							else
								out.write(header,hoffset + hOffset, ls);
							
							hOffset += ls;
							count += ls;
							send -= ls;
						}
						if (send > 0 && dOffset < dlen)
						{
							int ls = send;
							if (ls > (dlen - dOffset))
								ls = dlen - dOffset;
							
							// Output data
							if (dataOut != null)
								dataOut.write(data, doffset+dOffset, ls, true);
							else
								out.write(data, doffset+dOffset, ls);
							
							dOffset += ls;
							count += ls;
							send -= ls;
						}
					}
					while ((hOffset+dOffset) < maxBodySize);
				}
				
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(playerClass).error(JSON.equals("", -29 - 13) + e.toString());
            // The error is logged and its stack trace printed, and the method then returns the
            // partial count.
            e.printStackTrace();
		}
		
		return count;
	}

}
