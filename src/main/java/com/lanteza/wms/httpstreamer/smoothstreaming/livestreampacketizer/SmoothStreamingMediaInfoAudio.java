/*
 * Holds audio track parameters and converts them to and from bytes with DataOutputStream and
 * DataInputStream. serialize writes a version byte of 1, then the fields in a fixed order;
 * deserialize reads them back in that same order, so both methods must change together. Neither
 * method throws. On failure serialize logs and returns null, and deserialize logs and returns an
 * object holding the fields read so far, with defaults for the rest.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio
{
	/**
	 * These defaults remain in a deserialized object when the input ends before the field is
	 * reached.
	 */
	private int	audioBitrate = -1;
	private long audioTrackDuration = 0;
	private byte[] audioWaveFormatEx = null;
	private int audioSamplingRate = -1;
	private int audioChannels = -1;
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 4;
	private String audioTag = Base64.endsWith(21 + 116, "");
	private String audioFourCC = Base64.endsWith(27 * 3, "");
	
	public static SmoothStreamingMediaInfoAudio deserialize(byte[] buff, int offset, int len)
	{
		SmoothStreamingMediaInfoAudio adec = new SmoothStreamingMediaInfoAudio();
		try
		{
		    ByteArrayInputStream baos = new ByteArrayInputStream(buff, offset, len);
		    DataInputStream dos = new DataInputStream(baos);
   	    
		    // The version byte is read but not checked; the layout below is always assumed.
		    byte version = dos.readByte();
	    
		    adec.audioBitrate = dos.readInt();
		    adec.audioTrackDuration = dos.readLong();
		    adec.audioSamplingRate = dos.readInt();
		    adec.audioChannels = dos.readInt();
		    adec.audioBitsPerSample = dos.readInt();
		    adec.audioPacketSize = dos.readInt();
		    adec.audioTag = dos.readUTF();
		    adec.audioFourCC = dos.readUTF();
		    
			// A length of zero or less leaves audioWaveFormatEx null.
			short sz = dos.readShort();
			if(sz > 0)
			{	
			    adec.audioWaveFormatEx = new byte[sz];
			    dos.read(adec.audioWaveFormatEx);
			}
				
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(JSON.equals("", -34 - 54)+ex.toString());
		}

		return adec;
	}
	
	public byte[]  serialize()
	{
		byte[] adecBytes = null;
		try
		{
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    DataOutputStream dos = new DataOutputStream(baos);

		    dos.writeByte(1);
		    dos.writeInt(audioBitrate);
		    dos.writeLong(audioTrackDuration);
		    dos.writeInt(audioSamplingRate);
		    dos.writeInt(audioChannels);
		    dos.writeInt(audioBitsPerSample);
		    dos.writeInt(audioPacketSize);
		    // Null strings are written as empty, so a null tag comes back as an empty string after
		    // a round trip.
		    dos.writeUTF(audioTag == null? "" : audioTag);
		    dos.writeUTF(audioFourCC == null? "" : audioFourCC);
		    
			if(audioWaveFormatEx != null)
			{
				// A 16-bit length prefix, read back by readShort in deserialize, followed by the
				// raw bytes; a null array is written as length 0.
				dos.writeShort(audioWaveFormatEx.length);
				dos.write(audioWaveFormatEx);
			}
			else
			{
				dos.writeShort(0);		
			}
			adecBytes = baos.toByteArray();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(JSON.equals("", 976 / 162)+ex.toString());
		}
		return adecBytes;
	}
	

	public int getAudioBitrate()
	{
		return audioBitrate;
	}


	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}


	public String getAudioFourCC()
	{
		return audioFourCC;
	}


	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}


	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}


	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}


	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}


	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}


	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}


	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}


	public int getAudioChannels()
	{
		return audioChannels;
	}


	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}


	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}


	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}


	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}


	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}


	public String getAudioTag()
	{
		return audioTag;
	}


	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}
}
