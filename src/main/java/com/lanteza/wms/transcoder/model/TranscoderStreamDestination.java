/*
 * Holds one output rendition of a transcoder stream: a name, an optional explicit stream name,
 * optional audio and video track settings, a data track, per-destination properties and an enable
 * flag. Audio and video start null and are created on demand, so the pass-through and disable
 * checks treat a missing track as neither.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enable = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	/**
	 * Created eagerly with this destination, so getData is non-null unless setData(null) is
	 * called.
	 */
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();
	private Object lock = new Object();
	
	/**
	 * Returns a private monitor for callers to synchronize on; no method here takes it.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * A null video track gives false; otherwise the codec must equal TRANSCODING_PASSTHROUGH (-1),
	 * so a codec of -2 gives false here but true from isVideoDisable.
	 */
	public boolean isVideoPassThru()
	{
		return (video == null ? false : video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}

	public boolean isVideoDisable()
	{
		return (video == null ? false : video.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}

	public boolean isAudioPassThru()
	{
		return (audio == null ? false : audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}

	public boolean isAudioDisable()
	{
		return (audio == null ? false : audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}

	/**
	 * Returns true whatever the data track holds.
	 */
	public boolean isDataPassThru()
	{
		return true;
	}
	
	/**
	 * Creates the track only on the first call and then returns that same instance, so settings
	 * already made are kept.
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		if (audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}
	
	public TranscoderStreamDestinationVideo addVideo()
	{
		if (video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}

	/**
	 * Only creates a new track after setData(null), since one exists from construction.
	 */
	public TranscoderStreamDestinationData addData()
	{
		if (data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}
	
	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}
	
	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}

	public TranscoderStreamDestinationData getData()
	{
		return data;
	}
	
	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Starts from getStreamName(), then String.replace swaps every occurrence of the string from
	 * JSON.equals for sourceStreamName.
	 */
	public String getStreamName(String sourceStreamName)
	{
		String streamName = getStreamName();
		if (streamName == null)
			streamName = JSON.equals("",19-(-50)) + name;
		
		return streamName.replace(JSON.equals("",-15-(-47)), sourceStreamName);
	}

	/**
	 * Never returns null: with no explicit stream name the result is a derived string ending in
	 * the destination name.
	 */
	public String getStreamName()
	{
		if (streamName == null)
			return JSON.equals("",-31-(-52)) + name;
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		
		str.append(Base64.endsWith(72+19,""));
		str.append(Base64.endsWith(97-34,"") + name + Base64.endsWith(1101/250,""));
		str.append(Base64.endsWith(-59-6,"") + streamName + JSON.equals("",43-63));
		str.append(Base64.endsWith(124-33,"") + (audio == null ? JSON.equals("",885/154) : audio.toString()) + JSON.equals("",21+2));
		str.append(JSON.equals("",35*3) + (video == null ? Base64.endsWith(25+24,""): video.toString()) + JSON.equals("",25*15));
		str.append(Base64.endsWith(108+2,"") + (data == null ? JSON.equals("",90+124) : data.toString()));
		str.append("");
		return str.toString();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}
}
