/*
 * Carries one live Smooth Streaming repeater event (fragment start, media packet, fragment header,
 * fragment end, PlayReady key info or a text message) and converts it to and from bytes. serialize
 * builds a length-prefixed header with a compression-level byte, type, repeaterType, sequence,
 * fragmentId, startTime and the per-type fields. The bulk media or header bytes are not copied in;
 * they are referenced separately. deserialize reads that header back and takes whatever bytes
 * follow it in the same buffer as that bulk payload. The two switch statements must stay in step:
 * every field written for a repeaterType has to be read back in the same order and width.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

public class SmoothStreamingRepeaterHolder
{
	/**
	 * Event codes stored in repeaterType; they are written as one byte and readByte sign-extends,
	 * so they round-trip only while in 0..127.
	 */
	public static final int REPEATER_STARTFRAGMENT=1;
	public static final int REPEATER_ADDFRAGMENTMEDIAPACKET=2;
	public static final int REPEATER_SETFRAGMENTHEADER=3;
	public static final int REPEATER_ENDFRAGMENT=4;
	public static final int REPEATER_CLEARFRAGMENT=5;
	public static final int REPEATER_PLAYREADYKEYINFO=6;
	public static final int REPEATER_MSG=100;

	private int type = 0;
	private int repeaterType = 0;

	/**
	 * Both start at -1 until set; SmoothStreamingRepeaterList overwrites sequence when the holder
	 * is added to its log.
	 */
	private long sequence = -1;
	private long fragmentId = -1;
	private long startTime = 0;
	private String repeaterMessage = null;
	private long endTime = 0;
	
	/**
	 * Only the fields matching repeaterType are filled: mediaPacket for ADDFRAGMENTMEDIAPACKET,
	 * and the two media infos plus fragmentHeader for SETFRAGMENTHEADER.
	 */
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	
	private PlayReadyKeyInfo playReadyKeyInfo = null;

	/**
	 * Builds a REPEATER_MSG holder; sequence, fragmentId and startTime keep their defaults until
	 * set.
	 */
	public static SmoothStreamingRepeaterHolder createRepeaterMessage(String message)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_MSG);
		holder.setRepeaterMessage(message);
		return holder;
	}
	
	/**
	 * Expects bb from offset to hold a 4-byte header length, then that many header bytes, then any
	 * payload. Under 4 bytes, or a header length larger than what remains, yields a holder with
	 * all defaults (repeaterType 0). A read error part way is logged and the partly filled holder
	 * is returned, so the result is never null.
	 */
	public static SmoothStreamingRepeaterHolder deserialize(byte[] bb, int offset, int length)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		
		try
		{
			if (length >= 4)
			{
				int pos = 0;
				
				int msgLength = BufferUtils.byteArrayToInt(bb, offset+pos,4);
				pos += 4;
				
				// Example: length 40 with msgLength 27 passes since 27 <= 36; msgLength 40 fails
				// and is only logged.
				if (msgLength > length-pos)
				{
					WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(Base64.endsWith(197/41, "")+msgLength+""+length);
				}
				else
				{
					// The header stream is bounded to msgLength bytes so per-type reads cannot run
					// into the payload; pos then moves past the header to where the payload
					// starts.
					ByteArrayInputStream bais = new ByteArrayInputStream(bb, offset+pos,msgLength);
					DataInputStream dataInput = new DataInputStream(bais);
		
					pos = pos + msgLength;
					
					dataInput.readByte();	// header compression level
					holder.type = dataInput.readByte();
					holder.repeaterType = dataInput.readByte();
					
					holder.sequence = dataInput.readLong();
					holder.fragmentId = dataInput.readLong();
					holder.startTime = dataInput.readLong();
					
					switch(holder.repeaterType)
					{
						case REPEATER_STARTFRAGMENT:
							// nothing to read
							break;
						case REPEATER_ADDFRAGMENTMEDIAPACKET:
							holder.mediaPacket = new SmoothStreamingMediaPacket();
							long timecode = dataInput.readLong();
							holder.mediaPacket.setTimecode(timecode);
							holder.mediaPacket.setFrameType(dataInput.readByte());
							holder.mediaPacket.setType(dataInput.readByte());
							// The media bytes are referenced in place, from just after the header
							// to the end of the given length, not copied.
							holder.mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(bb,offset+pos,length-pos));
							break;
						case REPEATER_SETFRAGMENTHEADER:
							
							// A zero length means no audio info was written; the video length just
							// below follows the same rule.
							int miaLength = dataInput.readShort();
							if (miaLength > 0)
							{
								byte[] miaBuf = new byte[miaLength];
								dataInput.read(miaBuf);
								holder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(miaBuf, 0, miaBuf.length);
							}

							int mivLength = dataInput.readShort();
							if (mivLength > 0)
							{
								byte[] mivBuf = new byte[mivLength];
								dataInput.read(mivBuf);
								holder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(mivBuf, 0, mivBuf.length);
							}
							
							holder.fragmentHeader = new SmoothStreamingFragmentHeader();
							// The rest of the buffer after the header is the raw fragment header,
							// referenced in place like media packet data.
							PacketFragment pf = new PacketFragment(bb,offset+pos,length-pos);
							holder.fragmentHeader.setHeaderData(pf);
							break;
						case REPEATER_ENDFRAGMENT:
							holder.endTime = dataInput.readLong();
							break;
						case REPEATER_PLAYREADYKEYINFO:
							String licenseURL = null;
							byte[] keyId = null;
							byte[] checksum = null;

							// Key info reads get their own catch so a truncated record still
							// yields a PlayReadyKeyInfo with whatever was read and the unread
							// parts left null.
							try
							{
								licenseURL = dataInput.readUTF();
								// An empty URL maps back to null, undoing serialize's substitution
								// of an empty string for a missing URL.
								if (licenseURL != null && licenseURL.length() <= 0)
									licenseURL=null;
								
								short keyIdLength = dataInput.readShort();
								if (keyIdLength > 0)
								{
									keyId = new byte[keyIdLength];
									dataInput.read(keyId);
								}
								
								short checksumLength = dataInput.readShort();
								if (checksumLength > 0)
								{
									checksum = new byte[checksumLength];
									dataInput.read(checksum);
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(Base64.endsWith(-23-(-19), "")+e.toString());
							}

							holder.playReadyKeyInfo = new PlayReadyKeyInfo();
							holder.playReadyKeyInfo.setLicenseURL(licenseURL);
							holder.playReadyKeyInfo.setKeyId(keyId);
							holder.playReadyKeyInfo.setChecksum(checksum);
							break;
						case REPEATER_MSG:
							holder.repeaterMessage = dataInput.readUTF();
							break;
						default:
							break;
					}
	
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(JSON.equals("", 3+17)+e.toString());
		}
		
		return holder;
	}
	
	/**
	 * The header, hoffset and hlen fields receive the encoded header; data, doffset and dlen, when
	 * set, reference the bulk bytes, which must be sent right after the header for deserialize to
	 * find them. On an encoding error the error is logged and header stays unset.
	 */
	public SmoothStreamingRepeaterHolderSerialized serialize()
	{
		SmoothStreamingRepeaterHolderSerialized repeaterHolderSerialized = new SmoothStreamingRepeaterHolderSerialized();
		repeaterHolderSerialized.timecode = getTimecode();
		// The content type is fixed to video for every event, whatever repeaterType holds.
		repeaterHolderSerialized.type = IVHost.CONTENTTYPE_VIDEO;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			DataOutputStream dataOutput = new DataOutputStream(baos);

			// reserve the length header
			dataOutput.writeInt(0);

			// Fixed prefix: 4-byte length, compression byte, type, repeaterType and three longs,
			// 31 bytes before any per-type fields.
			dataOutput.writeByte(1);	// header compression level
			dataOutput.writeByte(type);
			dataOutput.writeByte(repeaterType);

			dataOutput.writeLong(sequence);
			dataOutput.writeLong(fragmentId);
			dataOutput.writeLong(startTime);

			// Types with no case here, such as REPEATER_CLEARFRAGMENT, carry only the fixed
			// prefix; deserialize's default case likewise reads nothing more.
			switch(repeaterType)
			{
				case REPEATER_STARTFRAGMENT:
					// nothing to write
					break;
				case REPEATER_ADDFRAGMENTMEDIAPACKET:
					dataOutput.writeLong(mediaPacket.getTimecode());
					dataOutput.writeByte(mediaPacket.getFrameType());
					dataOutput.writeByte(mediaPacket.getType()&0xFF);
					
					PacketFragmentList pfl = mediaPacket.getFragmentList();
					List<IPacketFragment> pfts = pfl.getFragments();
					int size=pfts.size();
					// A single fragment is passed by reference with no copy; with zero fragments
					// data stays unset.
					if (size == 1)
					{
						IPacketFragment pft = pfts.get(0);
						repeaterHolderSerialized.data = pft.getBuffer();
						repeaterHolderSerialized.doffset = pft.getOffset();
						repeaterHolderSerialized.dlen = pft.getLen();
					}
					// packet included more than one buffer.  create one if possible
					else if (size > 1)
					{
						// Fragments are copied end to end in list order into a buffer sized by
						// pfl.size(); e.g. fragments of 100 and 60 bytes land at offsets 0 and
						// 100.
						byte[] buf = new byte[pfl.size()];
						repeaterHolderSerialized.data = buf;
						repeaterHolderSerialized.doffset = 0;
						repeaterHolderSerialized.dlen = buf.length;
						
						int offset = 0;
						for (IPacketFragment pft : pfts)
						{
							System.arraycopy(pft.getBuffer(), pft.getOffset(), buf, offset, pft.getLen());
							offset += pft.getLen();
						}
					}
					break;
				case REPEATER_SETFRAGMENTHEADER:
				{
					byte[] miaData = null;
					byte[] mivData = null;
					
					// Each info is prefixed by a short length, with 0 meaning absent, matching the
					// zero-length checks in deserialize.
					if (mediaInfoAudio != null)
						miaData = mediaInfoAudio.serialize();
					if (mediaInfoVideo != null)
						mivData = mediaInfoVideo.serialize();
					
					if (miaData != null)
					{
						dataOutput.writeShort(miaData.length);
						dataOutput.write(miaData);
					}
					else
						dataOutput.writeShort(0);

					if (mivData != null)
					{
						dataOutput.writeShort(mivData.length);
						dataOutput.write(mivData);
					}
					else
						dataOutput.writeShort(0);
					
					// fragmentHeader must be set for this type; its bytes become the payload only
					// when non-empty.
					PacketFragment pf = fragmentHeader.getHeaderData();
					if (pf.getLen() > 0)
					{
						repeaterHolderSerialized.data = pf.getBuffer();
						repeaterHolderSerialized.doffset = pf.getOffset();
						repeaterHolderSerialized.dlen = pf.getLen();
					}
				}
				break;
				case REPEATER_ENDFRAGMENT:
					dataOutput.writeLong(endTime);
					break;
				case REPEATER_PLAYREADYKEYINFO:
				{
					String licenseURL = null;
					byte[] keyId = null;
					byte[] checksum = null;

					if (playReadyKeyInfo != null)
					{
						licenseURL = playReadyKeyInfo.getLicenseURL();
						keyId = playReadyKeyInfo.getKeyId();
						checksum = playReadyKeyInfo.getChecksum();
					}
					
					// writeUTF needs a string, so a missing URL goes out empty and is turned back
					// into null on read.
					if (licenseURL == null)
						licenseURL = "";
					dataOutput.writeUTF(licenseURL);

					if (keyId != null)
					{
						dataOutput.writeShort(keyId.length);
						dataOutput.write(keyId);
					}
					else
						dataOutput.writeShort(0);

					if (checksum != null)
					{
						dataOutput.writeShort(checksum.length);
						dataOutput.write(checksum);
					}
					else
						dataOutput.writeShort(0);
					
					break;
				}	
				case REPEATER_MSG:
					dataOutput.writeUTF(repeaterMessage);
					break;
			}
			
			// The header length, excluding the 4-byte prefix itself, is patched in once everything
			// is written; e.g. a STARTFRAGMENT header is 31 bytes and stores 27.
			byte[] hdrData = baos.toByteArray();
			int hdrDataLen = hdrData.length;
			BufferUtils.intToByteArray(hdrDataLen-4, hdrData, 0,4);
			
			repeaterHolderSerialized.header = hdrData;
			repeaterHolderSerialized.hoffset = 0;
			repeaterHolderSerialized.hlen = hdrDataLen;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(JSON.equals("", -48-(-56))+e.toString());
			e.printStackTrace();
		}
		
		return repeaterHolderSerialized;
	}

	public int getRepeaterType()
	{
		return this.repeaterType;
	}
	
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}
	
	public int getType()
	{
		return this.type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	/**
	 * Integer division by MILLISTOSILVERLIGHT, the same factor trim in SmoothStreamingRepeaterList
	 * multiplies its millisecond limit by; any startTime below that factor gives 0.
	 */
	public long getTimecode()
	{
		return this.startTime/LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
	}
	
	public long getStartTime()
	{
		return this.startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return this.endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return this.mediaPacket;
	}
	
	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}
	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}
	
	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}
	
	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}
	
	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}
}
