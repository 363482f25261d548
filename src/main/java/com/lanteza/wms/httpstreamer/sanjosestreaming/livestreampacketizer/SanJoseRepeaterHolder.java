package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SanJoseRepeaterHolder
{
	public static final int REPEATER_STARTCHUNK = 1;
	public static final int REPEATER_ENDCHUNK = 2;
	public static final int REPEATER_TSHOLDER = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_CODECINFOVIDEO = 5;
	public static final int REPEATER_CODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	public static final int REPEATER_MSG = 100;

	private long sequence = -1;
	private int repeaterType = REPEATER_RESET;
	private int chunkId = -1;
	private long timecode = 0;
	private int streamMode = LiveStreamPacketizerSanJose.STREAMMODE_TS;
	private int videoCodec = IVHost.CODEC_VIDEO_UNKNOWN;
	private int audioCodec = IVHost.CODEC_AUDIO_UNKNOWN;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private SanJoseTSHolder holder = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private String repeaterMessage = null;

	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_STARTCHUNK;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_TSHOLDER;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_ENDCHUNK;
		this.chunkId = chunkId;
		this.timecode = timecode;
	}

	public static SanJoseRepeaterHolder createRepeaterMessage(String message)
	{
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(-1);
		holder.repeaterType = REPEATER_MSG;
		holder.repeaterMessage = message;
		return holder;
	}

	public static String repeaterTypeToString(int repeaterType)
	{
		switch(repeaterType)
		{
			case REPEATER_STARTCHUNK:
				return "startchunk";
			case REPEATER_ENDCHUNK:
				return "endchunk";
			case REPEATER_TSHOLDER:
				return "tsholder";
			case REPEATER_RESET:
				return "reset";
			case REPEATER_CODECINFOVIDEO:
				return "codecinfovideo";
			case REPEATER_CODECINFOAUDIO:
				return "codecinfoaudio";
			case REPEATER_METADATA:
				return "metadata";
			case REPEATER_MSG:
				return "msg";
		}
		return "unknown(" + repeaterType + ")";
	}

	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized serialized = new SanJoseRepeaterHolderSerialized();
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
					dataOutput.writeInt(streamMode);
					dataOutput.writeInt(videoCodec);
					dataOutput.writeInt(audioCodec);
					writeString(dataOutput, encUrl);
					writeBytes(dataOutput, encRepeaterBytes);
					break;
				case REPEATER_TSHOLDER:
				case REPEATER_METADATA:
					dataOutput.writeByte(holder.getType());
					dataOutput.writeInt(holder.getCodec());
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
			WMSLoggerFactory.getLogger(SanJoseRepeaterHolder.class).error("serialize: " + e.toString());
			serialized = null;
		}

		return serialized;
	}

	public static SanJoseRepeaterHolder deserialize(byte[] buffer, int offset, int len)
	{
		SanJoseRepeaterHolder holder = null;

		try
		{
			if (len >= 4)
			{
				int headerLen = BufferUtils.byteArrayToInt(buffer, offset, 4);
				int pos = 4 + headerLen;
				if (pos > len)
				{
					WMSLoggerFactory.getLogger(SanJoseRepeaterHolder.class).error("deserialize: header too long: " + headerLen + " of " + len);
					return null;
				}

				DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(buffer, offset + 4, headerLen));

				holder = new SanJoseRepeaterHolder(-1);
				holder.repeaterType = dataInput.readByte();
				holder.sequence = dataInput.readLong();
				holder.chunkId = dataInput.readInt();
				holder.timecode = dataInput.readLong();

				switch(holder.repeaterType)
				{
					case REPEATER_STARTCHUNK:
						holder.streamMode = dataInput.readInt();
						holder.videoCodec = dataInput.readInt();
						holder.audioCodec = dataInput.readInt();
						holder.encUrl = readString(dataInput);
						holder.encRepeaterBytes = readBytes(dataInput);
						break;
					case REPEATER_TSHOLDER:
					case REPEATER_METADATA:
						int type = dataInput.readByte();
						int codec = dataInput.readInt();
						boolean key = dataInput.readBoolean();
						int dataLen = dataInput.readInt();
						byte[] block = new byte[len - pos];
						System.arraycopy(buffer, offset + pos, block, 0, block.length);
						holder.holder = new SanJoseTSHolder(type, codec, block, 0, block.length, holder.timecode);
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
			WMSLoggerFactory.getLogger(SanJoseRepeaterHolder.class).error("deserialize: " + e.toString());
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

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public SanJoseTSHolder getHolder()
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
