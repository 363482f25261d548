package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A DVR chunk: the bytes of one stored fragment together with its timing, codec and encryption information.
 */
public class DvrChunk
{
	private static final Class<DvrChunk> loggerClass = DvrChunk.class;
	private static final byte SERIALIZE_CURRENT_VERSION = 1;

	private byte[] bytes = null;
	private long dvrStart = -1;
	private long utcStart = -1;
	private long packetStart = -1;
	private long packetStart90 = -1;
	private int duration = 0;
	private int bitrate = 0;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private DvrEncryptionInfoHolder encrypts = null;

	public DvrChunk()
	{
	}

	/**
	 * Make this chunk a copy of the given one, with its own copies of the bytes and codec information.
	 */
	public void deepCopy(DvrChunk chunk)
	{
		this.bytes = (chunk.bytes == null ? null : chunk.bytes.clone());
		this.dvrStart = chunk.dvrStart;
		this.utcStart = chunk.utcStart;
		this.packetStart = chunk.packetStart;
		this.packetStart90 = chunk.packetStart90;
		this.duration = chunk.duration;
		this.bitrate = chunk.bitrate;
		this.mediaInfoAudio = null;
		if (chunk.mediaInfoAudio != null)
		{
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(chunk.mediaInfoAudio);
		}
		this.mediaInfoVideo = null;
		if (chunk.mediaInfoVideo != null)
		{
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(chunk.mediaInfoVideo);
		}
		this.encrypts = null;
		if (chunk.encrypts != null)
		{
			this.encrypts = new DvrEncryptionInfoHolder();
			this.encrypts.addEncryptions(chunk.encrypts.getEncrypts());
		}
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}

	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}

	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}

	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public void setEncrypts(DvrEncryptionInfoHolder encrypts)
	{
		this.encrypts = encrypts;
	}

	/**
	 * Serialize this chunk (for the repeater); skipBytes leaves out the chunk bytes.
	 */
	public byte[] serialize(boolean skipBytes)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			dos.writeByte(SERIALIZE_CURRENT_VERSION);
			dos.writeLong(dvrStart);
			dos.writeLong(utcStart);
			dos.writeLong(packetStart);
			dos.writeLong(packetStart90);
			dos.writeInt(duration);
			dos.writeInt(bitrate);
			if (mediaInfoAudio == null)
			{
				dos.writeInt(0);
			}
			else
			{
				byte[] data = new byte[mediaInfoAudio.getSerializeSize()];
				mediaInfoAudio.serialize(data, 0);
				dos.writeInt(data.length);
				dos.write(data);
			}
			if (mediaInfoVideo == null)
			{
				dos.writeInt(0);
			}
			else
			{
				byte[] data = new byte[mediaInfoVideo.getSerializeSize()];
				mediaInfoVideo.serialize(data, 0);
				dos.writeInt(data.length);
				dos.write(data);
			}
			if (encrypts == null || encrypts.isEmpty())
			{
				dos.writeInt(0);
			}
			else
			{
				byte[] data = encrypts.serialize();
				dos.writeInt(data.length);
				dos.write(data);
			}
			if (skipBytes || bytes == null)
			{
				dos.writeInt(0);
			}
			else
			{
				dos.writeInt(bytes.length);
				dos.write(bytes);
			}
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("DvrChunk.serialize: " + e.toString());
		}
		return baos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		try
		{
			buffer.get();		// version
			dvrStart = buffer.getLong();
			utcStart = buffer.getLong();
			packetStart = buffer.getLong();
			packetStart90 = buffer.getLong();
			duration = buffer.getInt();
			bitrate = buffer.getInt();
			mediaInfoAudio = null;
			byte[] block = readBlock(buffer);
			if (block != null)
			{
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(block, 0, block.length);
			}
			mediaInfoVideo = null;
			block = readBlock(buffer);
			if (block != null)
			{
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(block, 0, block.length);
			}
			encrypts = null;
			block = readBlock(buffer);
			if (block != null)
			{
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(block);
			}
			bytes = readBlock(buffer);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("DvrChunk.deserialize: " + buffer.capacity() + "/" + buffer.position() + ": " + e.toString());
		}
	}

	private static byte[] readBlock(ByteBuffer buffer)
	{
		int length = buffer.getInt();
		if (length <= 0)
			return null;
		byte[] block = new byte[length];
		buffer.get(block, 0, length);
		return block;
	}

	@Override
	public String toString()
	{
		return "DvrChunk[dvrStart:" + dvrStart + " packetStart:" + packetStart + " utcStart:" + utcStart + " duration:" + duration + " bitrate:" + bitrate + " size:" + (bytes == null ? 0 : bytes.length) + "]";
	}
}
