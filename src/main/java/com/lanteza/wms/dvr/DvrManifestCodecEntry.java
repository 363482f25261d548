/*
 * Manifest entry marking the audio and video codec in effect from a timecode. It writes itself as
 * binary for the factory to read back, and as manifest text in which each codec is Base64 encoded.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> loggerClass = DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;
	
	public DvrManifestCodecEntry(int index, long startTimecode, long packetStartTime, long utcStartTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// Type 999 is the code the factory maps back to a codec entry; passing the start timecode
		// as the stop gives a duration of zero.
		super(999, index, startTimecode, startTimecode, packetStartTime, utcStartTime);
		
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}
	
	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}
	
	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}

	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// For version 2 this writes the version byte, type, index, start, packet time and UTC
			// time (33 bytes), then video and audio, each as a 4-byte length plus data. No stop
			// timecode is written, and the factory reads the fields in this order.
			dos.writeByte(SERIALIZE_CURRENT_VERSION);

			dos.writeInt(type);	// type at the beginning
			
			dos.writeInt(index);
			
			dos.writeLong(dvrStart);
			
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);
			
			if(videoCodec == null)
			{
				// A missing codec is written as length 0, which the factory reads back as null.
				dos.writeInt(0);
			}
			else
			{
				int codecSize = videoCodec.getSerializeSize();
				byte[] data = new byte[codecSize];
				videoCodec.serialize(data, 0);
				dos.writeInt(codecSize);
				dos.write(data);
			}

			if(audioCodec == null)
			{
				dos.writeInt(0);
			}
			else
			{
				int codecSize = audioCodec.getSerializeSize();
				byte[] data = new byte[codecSize];
				audioCodec.serialize(data, 0);
				dos.writeInt(codecSize);
				dos.write(data);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(-35 + 46, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * This method returns the string representation of CodecEntry for dvr manifest file
	 *
	 * @return String representation of object
	 */
	@Override
	public String getManifestRepresentation()
	{
		// A null codec becomes an empty string through encodeBytes rather than failing.
		String codecinfo = String.format(Base64.endsWith(43 + 38, ""), JSON.equals("", 719 / 177), encodeBytes(audioCodec == null ? null : audioCodec.serialize()), Base64.endsWith(-41 - -39, ""), encodeBytes(videoCodec == null ? null : videoCodec.serialize()));
		return getCommonInitialTextRepString() + codecinfo + Base64.endsWith(33 * 39, "");
	}

	@Override
	public String toString()
	{
		return String.format(JSON.equals("", -54 - 19),
				Base64.endsWith(17 * 39, ""), type,
				index,
				dvrStart,
				dvrStop,
				videoCodec,
				audioCodec);
	}
}
