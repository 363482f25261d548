/*
 * Feeds a live repeater stream from its cupertino packetizer by writing packetizer items to an
 * output stream as framed packets. Each call to the five-argument play looks up the packetizer
 * and, when its id has changed, resets the sequence and queues a repeater message first. It then
 * collects items after lastSequence and sends them through sendRepeaterHolders to packetOutput.
 * packetOutput writes either a WOWZ-protocol packet through the session or an RTMP-style chunked
 * packet assembled in workBuffer, keeping per-channel timecode, size, type and source state in
 * playerAMFObj. The first play locks repeater streams when the repeater has its own packetizer,
 * and close unlocks them.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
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

public class CupertinoStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<CupertinoStreamerLiveRepeaterPlayer> logClass = CupertinoStreamerLiveRepeaterPlayer.class;
	
	private IMediaStream stream = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	/**
	 * Next sequence to ask the packetizer for; -1 after a packetizer change, before any item from
	 * the new one has been sent.
	 */
	private long lastSequence = -1;
	/**
	 * Scratch buffer for chunk headers, reused across calls and grown by checkWorkBuffer to at
	 * least the client's send chunk size.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer read last time; a different id signals a new packetizer instance.
	 */
	private int packetizerId = -1;
	private boolean cupertinoActive = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	/**
	 * Set in init; decides whether the first play locks repeater streams.
	 */
	private boolean repeaterHasPacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	
	public CupertinoStreamerLiveRepeaterPlayer()
	{
		super();
	}
	
	/**
	 * consumerMap must supply an app instance, since it is used at once to check for the
	 * repeater's packetizer.
	 */
	@Override
	public void init(IMediaStream stream, MediaStreamMap consumerMap)
	{
		super.init(stream, consumerMap);

		this.stream = stream;

		this.liveStreamPacketizer = stream.getLiveStreamPacketizer();
		this.liveStreamRepeater = stream.getLiveStreamRepeater();
		
		this.appInstance= consumerMap.getAppInstance();
		this.repeaterHasPacketizer = appInstance.containsLiveStreamPacketizer(this.liveStreamRepeater);
	}
	
	@Override
	public void close()
	{
		// Releases any lock taken on the first play before the base close.
		streamLock.unlockRepeaterStreams(appInstance);
		
		super.close();
	}
	
	/**
	 * The buffer only grows: a larger size reallocates, while a smaller or equal one keeps the
	 * current array. E.g. 4096 then 128 keeps the 4096-byte array.
	 */
	protected void checkWorkBuffer(int sendChunkSize)
	{
		boolean mustUpdate = false;
		
		if (workBuffer == null)
		{
			mustUpdate = true;
		}
		else if (workBuffer.length < sendChunkSize)
		{
			mustUpdate = true;
		}
		
		if (mustUpdate)
		{
			workBuffer = new byte[sendChunkSize];
		}
	}
	
	/**
	 * This overload sends nothing and reports 0 bytes.
	 */
	@SuppressWarnings("deprecation")
	public int play(IMediaStream reqStream, OutputStream out, AMFObj playerAMFObj, AMFObj headerAMFObj, AMFObj dataAMFObj, long[] timeCode)
	{
		return 0;
	}

	public int play(OutputStream out, AMFObj playerAMFObj, AMFObj headerAMFObj, AMFObj dataAMFObj, long[] timeCode)
	{
		int packetSize = 0;
		
		// The lock is attempted once, on the first call only, whatever its outcome.
		if(firstPlay)
		{
			if(repeaterHasPacketizer)
			{
				String streamName = stream.getName();
				String tempStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String streamContext = JSON.equals("", 9 * 17);
				this.streamLock.lockRepeaterStreams(tempStreamName, appInstance, liveStreamPacketizer, liveStreamRepeater, streamContext);
			}
			firstPlay = false;
		}
		
		Client client = (Client)stream.getClient();
		// Read on every call, so a client chunk size change applies to the next packets.
		sendChunkSize = client.getSendChunkSize();
		
		checkWorkBuffer(sendChunkSize);
		
		try
		{
			String streamName = stream.getName();
			MediaStreamMap mediaStreams = stream.getStreams();
			ILiveStreamPacketizer cupertinoPacketizer = mediaStreams.getLiveStreamPacketizer(streamName, liveStreamPacketizer, false);
			// With no packetizer nothing is sent and 0 is returned. packetizerId and lastSequence
			// are kept, so a packetizer that returns with the same id continues where it left off.
			if(cupertinoPacketizer == null)
			{
				if(cupertinoActive)
					cupertinoActive = false;
			}
			else if (cupertinoPacketizer instanceof LiveStreamPacketizerCupertino)
			{
				cupertinoActive = true;
				int liveStreamPacketizerId = cupertinoPacketizer.getLiveStreamPacketizerId();
				List<CupertinoRepeaterHolder> cupertinoRepeaterHolderList = new ArrayList<CupertinoRepeaterHolder>();
	
				// A new packetizer id restarts the sequence and puts a repeater message first in
				// the list. The message text depends on whether a packetizer with an id above 0
				// was seen before.
				if(packetizerId != liveStreamPacketizerId)
				{
					lastSequence = -1;
					String data = null;
					if(packetizerId > 0)
						data = Base64.endsWith(86 - 83, "");
					else
						data = JSON.equals("", 35 - 27);
					
					// add the repeater message
					cupertinoRepeaterHolderList.add(CupertinoRepeaterHolder.createRepeaterMessage(data));
				}
		
				packetizerId = liveStreamPacketizerId;
				
				LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)cupertinoPacketizer;
				
				// Appends the packetizer's items after the message, if any, starting from
				// lastSequence.
				liveStreamPacketizerCupertino.getRepeaterItems(cupertinoRepeaterHolderList, lastSequence);
	
				int nitems = cupertinoRepeaterHolderList.size();
				if(nitems > 0)
				{
					packetSize += sendRepeaterHolders(cupertinoRepeaterHolderList, out, playerAMFObj, headerAMFObj, dataAMFObj, timeCode);
					// The next request starts one past the last sequence sent, e.g. items 10 to 12
					// leave lastSequence at 13.
					lastSequence = cupertinoRepeaterHolderList.get(nitems-1).getSequence()+1;
				}
			}
		}
		catch(Exception e)
		{
			// On error the bytes counted so far are returned.
			WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", -34 - -54) + e.toString());
		}
			
		return packetSize;
	}

	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	
	/**
	 * Serializes each item, skips any that give null, and writes each one with the shared
	 * workBuffer and chunk size. An exception stops the rest of the list and is logged.
	 */
	private final int sendRepeaterHolders(List<CupertinoRepeaterHolder> cupertinoRepeaterHolderList, OutputStream out, AMFObj playerAMFObj, AMFObj headerAMFObj, AMFObj dataAMFObj, long[] timeCode) 
	{
		int packetSize = 0;

		try
		{
			for(int i=0; i<cupertinoRepeaterHolderList.size(); i++)
			{
				CupertinoRepeaterHolder item = cupertinoRepeaterHolderList.get(i);
				
				CupertinoRepeaterHolderSerialized serialized = item.serialize();
				if(serialized == null)
					continue;
	
				byte[] header = serialized.getHeader();
				int hoffset = serialized.getHoffset();
				int hlen = serialized.getHlen();
				
				byte[] data = serialized.getData();
	
				int doffset = serialized.getDoffset();
				int dlen = serialized.getDlen();
				long timecode = serialized.getTimecode();
				int type = serialized.getType();
				packetOutput(out, header, hoffset, hlen, data, doffset, dlen, timecode, type, playerAMFObj, workBuffer, sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(389 / 82, "") + e.toString());
		}
		return packetSize;
	}
	
	public int packetOutput(OutputStream out, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long timecode, int type, AMFObj playerAMFObj, byte[] workBuffer, int chunkSize)
	{
		int packetSize = 0;
		try
		{
			// Protocol 4 selects WOWZ framing; anything else gets the chunked header built below.
			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
			int cid = playerAMFObj.getId();
			int src = 1;
			int dataSize = hlen + dlen;

			// An absolute timecode is sent when the channel is new or time went backwards.
			// Otherwise the delta from the last absolute timecode is sent, e.g. 5040 after 5000
			// sends 40.
			boolean isTimecodeAbs = playerAMFObj.isNew();
			
			IFasterByteArrayWriteReference refWriteBytes = null;
			if(out instanceof IFasterByteArrayWriteReference)
				refWriteBytes = (IFasterByteArrayWriteReference)out;
			
			if(!isTimecodeAbs)
				isTimecodeAbs = timecode < playerAMFObj.getAbsTimecode();
			long absTimecode = timecode;
			if(isTimecodeAbs)
				timecode -= 0;
			else
				timecode -= playerAMFObj.getAbsTimecode();
			
			// The new absolute timecode is stored so the next packet's delta is measured from it.
			playerAMFObj.setAbsTimecodeLong(absTimecode);
			playerAMFObj.setNew(false);
	
			boolean largeTimecode = false;
			// Keeps the low 24 bits that fit the header, replacing the all-ones value with 0.
			long rtmpTimecode = timecode & 0x00ffffffL;
			int timecodePos = 0;
			if(rtmpTimecode == 0x00ffffffL)
			{
				rtmpTimecode = 0;
			}

			
			if(protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
				WOWZHeader wowzObj = new WOWZHeader();
				wowzObj.cid = cid;
				wowzObj.timecode = timecode;
				wowzObj.isTimecodeAbs = isTimecodeAbs;
				wowzObj.size = dataSize;
				wowzObj.type = type;
				wowzObj.src = src;
				// Header flags are derived from the fields just set, so they must all be assigned
				// first.
				wowzObj.updateFlags();
				
				//set object state
				playerAMFObj.setSize(dataSize);
				playerAMFObj.setType(type);
				if(isTimecodeAbs)
					playerAMFObj.setTimecode(0);
				else
					playerAMFObj.setTimecode(timecode);
				playerAMFObj.setLastSentAbsTimecode(isTimecodeAbs);
				playerAMFObj.setSrc(src); 
				
				packetSize += wowzSession.sendStart(out);
				packetSize += wowzSession.writeHeader(out, wowzObj);
				// Header bytes are written before data bytes and together count as dataSize.
				if(dataSize > 0)
				{
					if(refWriteBytes != null)
					{
						if(hlen > 0)
							refWriteBytes.write(header, hoffset, hlen, true);
						if(dlen > 0)
							refWriteBytes.write(data, doffset, dlen, true);
					}
					else
					{
						if(hlen > 0)
							out.write(header, hoffset, hlen);
						if(dlen > 0)
							out.write(data, doffset, dlen);
					}
					packetSize += dataSize;
					
				}
				packetSize += wowzSession.sendStop(out);
			}
			else
			{
				// Builds the header in workBuffer: a channel byte, 3 timecode bytes and 3 size
				// bytes, both big-endian, a type byte, then 4 source bytes low byte first when
				// needed. bi ends at 12 with the source id, or 8 without it.
				int bi=0;
				
				workBuffer[bi++] = (byte) (0x000000ff & cid);

				if (rtmpTimecode >= 0x00ffffffL)
				{
					workBuffer[bi++] = (byte) 0xff;
					workBuffer[bi++] = (byte) 0xff;
					workBuffer[bi++] = (byte) 0xff;
					largeTimecode = true;
				}
				else
				{
					workBuffer[bi++] = (byte) (0x000000ffL & ((rtmpTimecode) >> 16));
					workBuffer[bi++] = (byte) (0x000000ffL & ((rtmpTimecode) >> 8));
					workBuffer[bi++] = (byte) (0x000000ffL & (rtmpTimecode));
				}

				// E.g. a dataSize of 300 is written as 00 01 2C.
				workBuffer[bi++] = (byte) (0x000000ff & (dataSize >> 16));
				workBuffer[bi++] = (byte) (0x000000ff & (dataSize >> 8));
				workBuffer[bi++] = (byte) (0x000000ff & (dataSize));

				workBuffer[bi++] = (byte) type;
	
				//set object state
				playerAMFObj.setTimecode(isTimecodeAbs ? 0 : timecode);
				playerAMFObj.setSize(dataSize);
				playerAMFObj.setType(type);
				
				// The source id is written when the timecode is absolute or the source changed.
				if (isTimecodeAbs || playerAMFObj.getSrc() != src)
				{
					workBuffer[bi++] = (byte) (0x000000ff & src);
					workBuffer[bi++] = (byte) (0x000000ff & (src >> 8));
					workBuffer[bi++] = (byte) (0x000000ff & (src >> 16));
					workBuffer[bi++] = (byte) (0x000000ff & (src >> 24));
					playerAMFObj.setSrc(src);
				}
				playerAMFObj.setLastSentAbsTimecode(isTimecodeAbs);
				
				// Channel ids of 64 and up need a 2 or 3 byte basic header holding cid minus 64,
				// low byte first. E.g. cid 400 gives 336, written as 0x50 then 0x01. The first
				// byte stays 0 for the full 12-byte form, or gets 0x40 plus the length code for
				// the shorter one, and the one-byte channel slot in workBuffer is skipped by
				// writing from offset 1.
				if (cid >= 64)
				{
					int cidAdjusted = cid - 64;
					int cidLen = (cidAdjusted > 255) ? 3 : 2;
					byte[] cid1 = new byte[cidLen];
					if (bi < 12)
						cid1[0] = (byte) (0x00000040 + (cidLen - 2));
					cid1[1] = (byte) (0x000000ff & cidAdjusted);
					if(cidLen == 3)
						cid1[2] = (byte) (0x000000ff & (cidAdjusted >> 8));
					if(refWriteBytes != null)
					{
						refWriteBytes.write(cid1, 0, cidLen, true);
						byte[] sdata = new byte[bi-1];
						System.arraycopy(workBuffer, 1, sdata, 0, bi-1);
						refWriteBytes.write(sdata, 0, sdata.length, true);
					}
					else
					{
						out.write(cid1, 0, cidLen);
						out.write(workBuffer, 1, bi-1);
					}
					// Counts the header without its skipped slot, plus the longer basic header.
					packetSize += bi + cidLen - 1;
				}
				else
				{
					// Without the source id, 0x40 in the first byte marks the shorter header form.
					if (bi < 12)
						workBuffer[0] |= 0x00000040;
	
					if(refWriteBytes != null)
					{
						byte[] sdata = new byte[bi];
						System.arraycopy(workBuffer, 0, sdata, 0, bi);
						refWriteBytes.write(sdata, 0, sdata.length, true);
					}
					else
					{
						out.write(workBuffer, 0, bi);
					}
					packetSize += bi;
				}
				
				if(largeTimecode)
				{
					workBuffer[timecodePos+0] = (byte) (0x000000ffL & (timecode >> 24));
					workBuffer[timecodePos+1] = (byte) (0x000000ffL & (timecode >> 16));
					workBuffer[timecodePos+2] = (byte) (0x000000ffL & (timecode >> 8));
					workBuffer[timecodePos+3] = (byte) (0x000000ffL & timecode);
					
					if(refWriteBytes != null)
					{
						byte[] sdata = new byte[4];
						System.arraycopy(workBuffer, 0, sdata, 0, 4);
						refWriteBytes.write(sdata, 0, sdata.length, true);
					}
					else
					{
						out.write(workBuffer, 0, 4);
					}
					packetSize = 4;
				}
	
				// send data - chunked
				if (dataSize > 0)
				{
					// Header bytes go first, then data, with at most chunkSize bytes per chunk;
					// each chunk after the first starts with a continuation basic header that has
					// 0xc0 set. E.g. hlen 5, dlen 300 and chunkSize 128 give chunks of 128, 128
					// and 49 bytes.
					int dataLeft = hlen + dlen;
					int hsize = 0;
					int dsize = 0;
					int size = 0;
					do
					{
						if (hsize + dsize > 0)
						{
							// Continuation headers for high channel ids use the same 2 or 3 byte
							// layout as the first header.
							if (cid >= 64) // 2+
							{
								int cidAdjusted = cid - 64;
								int cidLen = (cidAdjusted > 255) ? 3 : 2;
								workBuffer[0] = (byte) (0x000000c0 + (cidLen - 2));
								workBuffer[1] = (byte) (0x000000ff & cidAdjusted);
								if(cidLen == 3)
									workBuffer[2] = (byte) (0x000000ff & (cidAdjusted >> 8));
								
								if(refWriteBytes != null)
								{
									byte[] sdata = new byte[cidLen];
									System.arraycopy(workBuffer, 0, sdata, 0, cidLen);
									refWriteBytes.write(sdata, 0, sdata.length, true);
								}
								else
								{
									out.write(workBuffer, 0, cidLen);
								}
								packetSize += cidLen;
							}
							else
							{
								workBuffer[0] = (byte) (0x000000c0 | (0x000000ff & cid));
	
								if(refWriteBytes != null)
								{
									byte[] sdata = new byte[1];
									System.arraycopy(workBuffer, 0, sdata, 0, 1);
									refWriteBytes.write(sdata, 0, sdata.length, true);
								}
								else
								{
									out.write(workBuffer, 0, 1);
								}
								packetSize += 1;
							}
							
							if(largeTimecode)
							{
								workBuffer[timecodePos+0] = (byte) (0x000000ffL & (timecode >> 24));
								workBuffer[timecodePos+1] = (byte) (0x000000ffL & (timecode >> 16));
								workBuffer[timecodePos+2] = (byte) (0x000000ffL & (timecode >> 8));
								workBuffer[timecodePos+3] = (byte) (0x000000ffL & timecode);
								
								if(refWriteBytes != null)
								{
									byte[] sdata = new byte[4];
									System.arraycopy(workBuffer, 0, sdata, 0, 4);
									refWriteBytes.write(sdata, 0, sdata.length, true);
								}
								else
								{
									out.write(workBuffer, 0, 4);
								}
								packetSize = 4;
							}
						}

						// send up to chunk size
						size = chunkSize;
						// The last chunk is cut to what remains.
						if(size > dataLeft - (hsize + dsize))
							size = dataLeft - (hsize +dsize);
						
						if (size > 0 && hsize < hlen)
						{
							int ssize = size;
							if (ssize > hlen - hsize)
								ssize = hlen - hsize;
							
							if(refWriteBytes != null)
								refWriteBytes.write(header, hoffset + hsize, ssize, true);
							else
								out.write(header, hoffset + hsize, ssize);
							hsize += ssize;
							packetSize += ssize;
							size -= ssize;
						}
	
						// Any room left in the chunk after the header bytes is filled with data.
						if (size > 0 && dsize < dlen)
						{
							int ssize = size;
							if (ssize > dlen - dsize)
								ssize = dlen - dsize;
							
							if(refWriteBytes != null)
								refWriteBytes.write(data, doffset + dsize, ssize, true);
							else
								out.write(data, doffset + dsize, ssize);
							dsize += ssize;
							packetSize += ssize;
							size -= ssize;
						}
					}
					while (hsize + dsize < dataLeft);
				}
			}
		}
		catch(Exception e)
		{
			// Errors are logged and the byte count reached so far is returned.
			WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 958 / 227) + e.toString());
			e.printStackTrace();
		}

		return packetSize;
	}
}
