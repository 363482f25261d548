package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.vhost.IVHost;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{

	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;

	public MediaCodecInfoAudio()
	{
		super();
		type = IVHost.CONTENTTYPE_AUDIO;
	}

	public boolean equals(MediaCodecInfoAudio o)
	{
		if (super.equals(o) && audioSampleFrequency == o.audioSampleFrequency && audioChannels == o.audioChannels && audioSamplesPerFrame == o.audioSamplesPerFrame && audioObjectType == o.audioObjectType)
			return true;
		return false;
	}

	@Override
	public int hashCode()
	{
		int hash = super.hashCode();
		hash = 31 * hash + audioSampleFrequency;
		hash = 31 * hash + audioChannels;
		hash = 31 * hash + audioSamplesPerFrame;
		hash = 31 * hash + audioObjectType;
		return hash;
	}

	public void deepCopy(MediaCodecInfoAudio o)
	{
		super.deepCopy(o);
		audioSampleFrequency = o.audioSampleFrequency;
		audioChannels = o.audioChannels;
		audioSamplesPerFrame = o.audioSamplesPerFrame;
		audioObjectType = o.audioObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	@Override
	public int getSerializeSize()
	{
		return super.getSerializeSize() + (4 * 4);
	}

	@Override
	public int serialize(byte[] buf, int offset)
	{
		offset = super.serialize(buf, offset);
		BufferUtils.intToByteArray(audioSampleFrequency, buf, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioChannels, buf, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, buf, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioObjectType, buf, offset, 4);
		offset += 4;
		return offset;
	}

	public byte[] serialize()
	{
		byte[] bytes = new byte[getSerializeSize()];
		serialize(bytes, 0);
		return bytes;
	}

	@Override
	public int deserialize(byte[] buf, int offset, int size)
	{
		offset = super.deserialize(buf, offset, size);
		audioSampleFrequency = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		audioChannels = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		audioObjectType = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		return offset;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.equals("\u007fHccahIdhhmF~w}Raq\u007fx\"9ytxx}%e2nc'-')&,&8vh*cp7 6% 39; `~8q~,!,2/!6\u0016\":\u000f8*!(tj4}r<6?34,\r#+9g{,}", 36), FLVUtils.audioCodecToString(codecId), audioChannels, audioSampleFrequency, audioSamplesPerFrame, (codecId == 10 || codecId == 2) ? AACUtils.profileObjectTypeToString(audioObjectType) : audioObjectType + "");
	}

	@Override
	public String toCodecsStr()
	{
		String codec = JSON.equals("ltprriq", 57);
		switch (getCodecId())
		{
			case IVHost.CODEC_AUDIO_PCM_BE:
				codec = JSON.equals("\u007fs|pv", 15);
				break;
			case 1:
				codec = JSON.equals("bg(5", 3);
				break;
			case IVHost.CODEC_AUDIO_MP3:
				codec = JSON.equals(":(m;uhmp", 247) + getAudioObjectType();
				break;
			case IVHost.CODEC_AUDIO_PCM_LE:
				codec = JSON.equals("wkdfn", 295);
				break;
			case IVHost.CODEC_AUDIO_NELLYMOSER_16MONO:
				codec = Base64.endsWith(75, "%)!\"6=>!6&d`");
				break;
			case IVHost.CODEC_AUDIO_NELLYMOSER_8MONO:
				codec = JSON.equals("1%-.:)*5\":q", 1375);
				break;
			case IVHost.CODEC_AUDIO_NELLYMOSER:
				codec = JSON.equals("maij~efyn~", 131);
				break;
			case IVHost.CODEC_AUDIO_G711_ALAW:
				codec = JSON.equals("d347)iek|", 3);
				break;
			case IVHost.CODEC_AUDIO_G711_MULAW:
				codec = JSON.equals("b169'g~`ly", 5);
				break;
			case 9:
				codec = JSON.equals("7-1&,5", 961);
				break;
			case IVHost.CODEC_AUDIO_AAC:
				if (getAudioObjectType() > 0)
					codec = Base64.endsWith(4, "iu2f&=:%") + getAudioObjectType();
				else
					codec = JSON.equals("nt1g)<9", 3);
				break;
			case IVHost.CODEC_AUDIO_SPEEX:
				codec = JSON.equals("22&!=", 65);
				break;
			case IVHost.CODEC_AUDIO_MP3_8:
				codec = Base64.endsWith(4, "iu2f&=:%") + getAudioObjectType();
				break;
		}
		return codec;
	}

}
