/*
 * Holds video track parameters and converts them to and from bytes with DataOutputStream and
 * DataInputStream. serialize writes version 2, which appends display width and height after the
 * codec private data. deserialize accepts version 1 input as well, in which case the display size
 * falls back to the coded size. On failure both methods log instead of throwing: serialize returns
 * null, and deserialize returns the partly filled object.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{
	private int videoBitrate = -1;
	private int videoWidth = -1;
	private int videoHeight = -1;
	
	private int displayWidth = -1;
	private int displayHeight = -1;
	
	private long videoTrackDuration = 0;
	private String videoFourCC = "";
	private byte[] videoCodecPrivateData = null;
	
	public static SmoothStreamingMediaInfoVideo deserialize(byte[] buff, int offset, int len)
	{
		SmoothStreamingMediaInfoVideo vdec = new SmoothStreamingMediaInfoVideo();
		try
		{
		    ByteArrayInputStream baos = new ByteArrayInputStream(buff, offset, len);
		    DataInputStream dos = new DataInputStream(baos);
   	    
		    byte version = dos.readByte();
	    
		    vdec.videoBitrate = dos.readInt();
		    // Display dimensions start equal to the coded ones, so version 1 input with width 1280
		    // gets displayWidth 1280.
		    vdec.displayWidth = vdec.videoWidth = dos.readInt();
		    vdec.displayHeight = vdec.videoHeight = dos.readInt();
		    vdec.videoTrackDuration = dos.readLong();
		    vdec.videoFourCC = dos.readUTF();
		    
			short sz = dos.readShort();
			// A length of zero or less leaves videoCodecPrivateData null.
			if(sz > 0)
			{	
			    vdec.videoCodecPrivateData = new byte[sz];
			    dos.read(vdec.videoCodecPrivateData);
			}
			
			// Only version 2 and above carry explicit display dimensions after the codec data.
			if(version > 1)
			{
				vdec.displayWidth = dos.readInt();
				vdec.displayHeight = dos.readInt();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.endsWith(813 / 214, "")+ex.toString());
		}

		return vdec;
	}
	
	public byte[]  serialize()
	{
		byte[] vdecBytes = null;
		try
		{
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    DataOutputStream dos = new DataOutputStream(baos);

		    // Version 2 tells deserialize that the display fields written at the end are present.
		    dos.writeByte(2);
		    dos.writeInt(videoBitrate);
		    dos.writeInt(videoWidth);
		    dos.writeInt(videoHeight);
		    dos.writeLong(videoTrackDuration);
		    // A null FourCC is written as empty and comes back as an empty string.
		    dos.writeUTF(videoFourCC == null? "" : videoFourCC);
		    
			if(videoCodecPrivateData != null)
			{
				// The length is written as a 16-bit prefix to match readShort in deserialize.
				dos.writeShort((short)videoCodecPrivateData.length);
				dos.write(videoCodecPrivateData);
			}
			else
			{
				dos.writeShort(0);		
			}
			
			dos.writeInt(displayWidth);
			dos.writeInt(displayHeight);
			
			vdecBytes = baos.toByteArray();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(JSON.equals("", 57 - 9)+ex.toString());
		}
		
		return vdecBytes;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public String getVideoFourCC()
	{
		return videoFourCC;
	}

	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}

	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}

	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}

	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	
}
