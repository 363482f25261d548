/*
 * Describes where RTP output is sent. The target is either a single host for audio and video or
 * separate per-track hosts, each with its own port, together with a TTL, a name and whether the
 * payload is RTP wrapped. A stream port above 0 marks a single-stream destination. That mark takes
 * precedence in toString over the audio and video ports, which are -1 until set.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = Base64.endsWith(3, "");

	// single host for audio and video
	private String host = null;

	private String videoHost = null;
	private String audioHost = null;

	/**
	 * Defaults to 63 until setTTL changes it.
	 */
	private int ttl = 63;	
	
	private int videoPort = -1;
	private int audioPort = -1;
	
	private int streamPort = -1;
	
	private boolean rtpWrapped = true;
	
	private String name = JSON.equals("", 6);

	public RTPDestination()
	{
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		String destStr = "";
		// Stream is checked first, then audio plus video, then video alone, then audio alone; a
		// destination with no port above 0 gets an empty destination part.
		if (isStream())
			destStr = JSON.equals("", 1015) + getHost() + "" + getStreamPort() + Base64.endsWith(-77, "");
		else if (videoPort > 0 && audioPort > 0)
			destStr = JSON.equals("", 3249) + getAudioHost() + "" + getAudioPort() + Base64.endsWith(2475, "") + getVideoHost() + "" + getVideoPort() + Base64.endsWith(987, "");
		else if (videoPort > 0)
			destStr = JSON.equals("", 136) + getVideoHost() + "" + getVideoPort() + JSON.equals("", 5);
		else if (audioPort > 0)
			destStr = JSON.equals("", -11) + getAudioHost() + "" + getAudioPort() + Base64.endsWith(76, "");
		
		sb.append(JSON.equals("", 3));
		sb.append(Base64.endsWith(17, "") + name + Base64.endsWith(73, ""));		
		sb.append(destStr);
		sb.append(JSON.equals("", 1551) + ttl + JSON.equals("", -86));
		sb.append(Base64.endsWith(6, "") + rtpWrapped + "");
		
		sb.append("");
		
		return sb.toString();
	}
	
	/**
	 * Only the first non-null host in the order host, videoHost, audioHost is tested. Any
	 * exception from the address check leaves the result false, as does having no host.
	 */
	public boolean isMulticast()
	{
		boolean mcast = false;
		String checkStr = null;
		
		if (host != null)
			checkStr = host;
		else if (videoHost != null)
			checkStr = videoHost;
		else if (audioHost != null)
			checkStr = audioHost;
		
		if (checkStr != null)
		{
			try
			{
				if (NetworkUtils.isAddressMulticast(checkStr))
					mcast = true;
			}
			catch(Exception e)
			{
				
			}
		}
		
		return mcast;
	}
	
	public boolean isStream()
	{
		return streamPort > 0;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}
	
	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	/**
	 * Falls back to the shared host when no video-specific host is set; getAudioHost does the same
	 * for audio.
	 */
	public String getVideoHost()
	{
		return videoHost == null ? host : videoHost;
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	public String getAudioHost()
	{
		return audioHost == null ? host : audioHost;
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}
	
	public String getHostType()
	{
		return hostType;
	}
	
	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}
	
	public int getTTL()
	{
		return ttl;
	}
	
	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}
	
	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
