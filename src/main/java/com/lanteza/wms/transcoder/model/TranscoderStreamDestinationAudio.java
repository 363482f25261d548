/*
 * Holds the audio settings of one destination: inherited codec, implementation and bitrate, plus a
 * map of encoding parameters and a flag for logging them. The constructor links the track to its
 * destination, and init then reads the logging flag from that destination's properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	private Map<String,String> encodingParameters = new HashMap<String,String>();
	private boolean logEncodingParameters = false;
	
	@Override
	public void init(TranscoderStreamDestination dest)
	{
		super.init(dest);
		// The flag's current value, false unless set earlier, is the default when the property is
		// absent.
		logEncodingParameters = dest.getProperties().getPropertyBoolean(Base64.endsWith(689/176,""),logEncodingParameters);
	}

	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}
	
	/**
	 * Returns the map itself rather than a copy, so changes made by callers affect this track.
	 */
	public Map<String,String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination destination)
	{
		super();
		this.destination = destination;
	}
	
	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		
		str.append(Base64.endsWith(-60-(-13),""));
		// A codec of -1, the pass-through value, is shown as a fixed string instead of going
		// through FLVUtils.audioCodecToString.
		str.append(Base64.endsWith(91+42,"") + (codec == -1 ? JSON.equals("",21-14): FLVUtils.audioCodecToString(codec)) + Base64.endsWith(-7-9,""));
		str.append(JSON.equals("",37*17) + implementation + JSON.equals("",24-(-29)));
		str.append(Base64.endsWith(21*47,"") + bitrate + "");
		str.append("");
		return str.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
	
}
