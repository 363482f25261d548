package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CupertinoRepeaterHolder
{
	public static final int REPEATER_STARTCHUNK = 1;
	public static final int REPEATER_ENDCHUNK = 2;
	public static final int REPEATER_TSHOLDER = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_CODECINFOVIDEO = 5;
	public static final int REPEATER_CODECINFOAUDIO = 6;
	public static final int REPEATER_STARTCHUNKAUDIO = 11;
	public static final int REPEATER_ENDCHUNKAUDIO = 12;
	public static final int REPEATER_TSHOLDERAUDIO = 13;
	public static final int REPEATER_MSG = 100;

	private long sequence = -1;
	private int repeaterType = REPEATER_RESET;
	private int chunkId = -1;
	private long timecode = 0;
	private int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
	private int videoCodec = IVHost.CODEC_VIDEO_UNKNOWN;
	private int audioCodec = IVHost.CODEC_AUDIO_UNKNOWN;
	private int encMethod = CupertinoEncInfo.METHOD_NONE;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private CupertinoTSHolder holder = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private String repeaterMessage = null;

	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, long timecode,
									int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes,
									String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_STARTCHUNK;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_TSHOLDER;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_ENDCHUNK;
		this.chunkId = chunkId;
		this.timecode = timecode;
	}

	public static CupertinoRepeaterHolder createRepeaterMessage(String message)
	{
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(-1);
		holder.repeaterType = REPEATER_MSG;
		holder.repeaterMessage = message;
		return holder;
	}

	public CupertinoRepeaterHolderSerialized serialize()
	{
		CupertinoRepeaterHolderSerialized serialized = new CupertinoRepeaterHolderSerialized();
		serialized.timecode = timecode;
		serialized.type = IVHost.CONTENTTYPE_VIDEO;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(baos);

			// reserve the length header
			dataOutput.writeInt(0);

			dataOutput.writeByte(repeaterType);
			dataOutput.writeLong(sequence);
			dataOutput.writeInt(chunkId);
			dataOutput.writeLong(timecode);

			switch(repeaterType)
			{
				case REPEATER_STARTCHUNK:
				case REPEATER_STARTCHUNKAUDIO:
					dataOutput.writeInt(streamMode);
					dataOutput.writeInt(videoCodec);
					dataOutput.writeInt(audioCodec);
					dataOutput.writeInt(encMethod);
					writeString(dataOutput, encUrl);
					writeBytes(dataOutput, encRepeaterBytes);
					writeBytes(dataOutput, encIVBytes);
					writeString(dataOutput, encKeyFormat);
					writeString(dataOutput, encKeyFormatVersion);
					writeString(dataOutput, encPlayReadyHeader);
					break;
				case REPEATER_TSHOLDER:
				case REPEATER_TSHOLDERAUDIO:
					dataOutput.writeByte(holder.getType());
					dataOutput.writeInt(holder.getCodec());
					dataOutput.writeLong(holder.getTimecode90());
					dataOutput.writeBoolean(holder.isKey());
					dataOutput.writeInt(holder.getDataLen());
					serialized.data = holder.getBlock();
					serialized.doffset = holder.getOffset();
					serialized.dlen = holder.getLen();
					break;
				case REPEATER_CODECINFOVIDEO:
					writeBytes(dataOutput, codecInfoVideo == null ? null : codecInfoVideo.serialize());
					break;
				case REPEATER_CODECINFOAUDIO:
					writeBytes(dataOutput, codecInfoAudio == null ? null : codecInfoAudio.serialize());
					break;
				case REPEATER_MSG:
					writeString(dataOutput, repeaterMessage);
					break;
			}

			dataOutput.flush();
			byte[] header = baos.toByteArray();
			BufferUtils.intToByteArray(header.length - 4, header, 0, 4);

			serialized.header = header;
			serialized.hoffset = 0;
			serialized.hlen = header.length;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("serialize: " + e.toString());
			serialized = null;
		}

		return serialized;
	}

	public static CupertinoRepeaterHolder deserialize(byte[] buffer, int offset, int len)
	{
		CupertinoRepeaterHolder holder = null;

		try
		{
			if (len >= 4)
			{
				int headerLen = BufferUtils.byteArrayToInt(buffer, offset, 4);
				int pos = 4 + headerLen;
				if (pos > len)
				{
					WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("deserialize: header too long: " + headerLen + " of " + len);
					return null;
				}

				DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(buffer, offset + 4, headerLen));

				holder = new CupertinoRepeaterHolder(-1);
				holder.repeaterType = dataInput.readByte();
				holder.sequence = dataInput.readLong();
				holder.chunkId = dataInput.readInt();
				holder.timecode = dataInput.readLong();

				switch(holder.repeaterType)
				{
					case REPEATER_STARTCHUNK:
					case REPEATER_STARTCHUNKAUDIO:
						holder.streamMode = dataInput.readInt();
						holder.videoCodec = dataInput.readInt();
						holder.audioCodec = dataInput.readInt();
						holder.encMethod = dataInput.readInt();
						holder.encUrl = readString(dataInput);
						holder.encRepeaterBytes = readBytes(dataInput);
						holder.encIVBytes = readBytes(dataInput);
						holder.encKeyFormat = readString(dataInput);
						holder.encKeyFormatVersion = readString(dataInput);
						holder.encPlayReadyHeader = readString(dataInput);
						break;
					case REPEATER_TSHOLDER:
					case REPEATER_TSHOLDERAUDIO:
						int type = dataInput.readByte();
						int codec = dataInput.readInt();
						long timecode90 = dataInput.readLong();
						boolean key = dataInput.readBoolean();
						int dataLen = dataInput.readInt();
						byte[] block = new byte[len - pos];
						System.arraycopy(buffer, offset + pos, block, 0, block.length);
						holder.holder = new CupertinoTSHolder(type, codec, block, 0, block.length, holder.timecode, timecode90);
						holder.holder.setKey(key);
						holder.holder.setDataLen(dataLen);
						break;
					case REPEATER_CODECINFOVIDEO:
						byte[] videoBytes = readBytes(dataInput);
						if (videoBytes != null)
						{
							holder.codecInfoVideo = new MediaCodecInfoVideo();
							holder.codecInfoVideo.deserialize(videoBytes, 0, videoBytes.length);
						}
						break;
					case REPEATER_CODECINFOAUDIO:
						byte[] audioBytes = readBytes(dataInput);
						if (audioBytes != null)
						{
							holder.codecInfoAudio = new MediaCodecInfoAudio();
							holder.codecInfoAudio.deserialize(audioBytes, 0, audioBytes.length);
						}
						break;
					case REPEATER_MSG:
						holder.repeaterMessage = readString(dataInput);
						break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("deserialize: " + e.toString());
			holder = null;
		}

		return holder;
	}

	private static void writeString(DataOutputStream dataOutput, String value) throws IOException
	{
		dataOutput.writeBoolean(value != null);
		if (value != null)
			dataOutput.writeUTF(value);
	}

	private static String readString(DataInputStream dataInput) throws IOException
	{
		return dataInput.readBoolean() ? dataInput.readUTF() : null;
	}

	private static void writeBytes(DataOutputStream dataOutput, byte[] value) throws IOException
	{
		dataOutput.writeInt(value == null ? -1 : value.length);
		if (value != null)
			dataOutput.write(value);
	}

	private static byte[] readBytes(DataInputStream dataInput) throws IOException
	{
		int len = dataInput.readInt();
		if (len < 0)
			return null;
		byte[] value = new byte[len];
		dataInput.readFully(value);
		return value;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
