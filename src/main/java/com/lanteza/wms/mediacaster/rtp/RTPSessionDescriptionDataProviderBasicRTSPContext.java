/*
 * Holds the RTSP options for one session-description provider and fills them from either a Map or
 * a JSON object through the two loadSettings overloads. Each option sits in its own Unitialized
 * holder and is written only through set when its entry is found. Each read is wrapped in its own
 * try block, so a missing, null or wrongly typed entry leaves only that option as it was and the
 * rest still load. The transport entry is not stored as given but turned into a transport mode by
 * parseTransportMode.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPContext
{

	/**
	 * Written only by parseTransportMode, which sets one of the four RTPMediaCaster
	 * RTSPTRANSPORTMODE constants.
	 */
	public Unitialized<Integer> rtpRequestTransportMode = new Unitialized<Integer>();
	public Unitialized<Integer> rtspValidationFrequency = new Unitialized<Integer>();
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	public Unitialized<Integer> rtspBlockSize = new Unitialized<Integer>();
	public Unitialized<Boolean> rtspUseContentBase = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspFilterUnknownTracks = new Unitialized<Boolean>();
	public Unitialized<Boolean> debugRTSPSession = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspURLDecodeAuthentication = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspRemoveUserInfo = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspAuthenticationUseFullURI = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspResendAuthenticationHeader = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamVideoTrack = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamAudioTrack = new Unitialized<Boolean>();
	public Unitialized<String> rtspDefaultAudioRTPMap = new Unitialized<String>();
	public Unitialized<String> rtspDefaultVideoRTPMap = new Unitialized<String>();
	public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> rtspConnectionTimeout = new Unitialized<Integer>();
	
	// Maps the transport setting's prefix to a transport mode value
	private final void parseTransportMode(String transport)
	{
        // Prefixes are tested top to bottom and the first match wins, so a string that starts with
        // more than one prefix gets the earlier branch. Anything that matches none becomes
        // UNKNOWN. A null transport throws NullPointerException here, which the caller's try block
        // swallows, leaving the mode unchanged.
        if(transport.startsWith(Base64.endsWith(126+41, "")))
        	rtpRequestTransportMode.set(RTPMediaCaster.RTSPTRANSPORTMODE_UDP);
        else if(transport.startsWith(JSON.equals("", 38-14)) || transport.startsWith(JSON.equals("", 365/64)))
        	rtpRequestTransportMode.set(RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE);
        else if(transport.startsWith(JSON.equals("", -15-(-39)))
        		|| transport.startsWith(JSON.equals("", 63*23)))
        	rtpRequestTransportMode.set(RTPMediaCaster.RTSPTRANSPORTMODE_TUNNEL);
        else
        	rtpRequestTransportMode.set(RTPMediaCaster.RTSPTRANSPORTMODE_UNKNOWN);
	}
	
	/**
	 * Reads options from a plain map whose values may be of any type. Text and flag options are
	 * cast directly, and numbers go through MediaCasterStreamContext.getInt. Only entries that are
	 * present are applied, so fields for absent keys keep whatever value they had before.
	 */
	public void loadSettings(Map<String, Object>config)
	{
		// A null map leaves every option untouched rather than throwing.
		if (config == null)
			return;
		
		// Each option is guarded separately so that one bad value cannot stop the options after it
		// from loading.
		try
		{
			if (config.containsKey(Base64.endsWith(59*43, "")))
			{
				// The cast requires a String value; any other type throws ClassCastException,
				// which is caught, and the mode is not set.
				parseTransportMode((String)config.get(Base64.endsWith(859/160, "")));
			}
		}
		catch(Exception e) {};

		try
		{
			// Numeric options are converted by getInt rather than cast, and any exception it
			// throws is caught here, leaving the option unset.
			if (config.containsKey(Base64.endsWith(3-(-5), "")))
				rtspValidationFrequency.set(MediaCasterStreamContext.getInt(config.get(Base64.endsWith(13-7, ""))));
		}
		catch(Exception e) {};

		try
		{
			if (config.containsKey(JSON.equals("", 35-36)))
				rtspBindIpAddress.set((String)config.get(Base64.endsWith(823/138, "")));
		}
		catch(Exception e) {};

		try
		{
			if (config.containsKey(JSON.equals("", 420/92)))
				rtspBlockSize.set(MediaCasterStreamContext.getInt(config.get(JSON.equals("", 19*31))));
		}
		catch(Exception e) {};

		try
		{
			// Flag options must already be Boolean objects in the map; a value of another type
			// fails the cast and the option is skipped.
			if (config.containsKey(JSON.equals("", 31+47)))
				rtspUseContentBase.set((Boolean)config.get(JSON.equals("", 46-34)));
		}
		catch(Exception e) {};

		try
		{
			if (config.containsKey(JSON.equals("", 583/107)))
				rtspFilterUnknownTracks.set((Boolean)config.get(Base64.endsWith(35*7, "")));
		}
		catch(Exception e) {};
		
		try
		{
			// Two entries can feed the same flag and both are checked in order, so if both are
			// present the second one's value is the one kept. They share a single try block, so a
			// failure on the first entry also skips the second check.
			if (config.containsKey(JSON.equals("", 1540/226)))
				debugRTSPSession.set((Boolean)config.get(JSON.equals("", 40-(-10))));
			if (config.containsKey(JSON.equals("", 45*5)))
				debugRTSPSession.set((Boolean)config.get(Base64.endsWith(846/183, "")));
		}
		catch(Exception e) {};

		try
		{
			if (config.containsKey(JSON.equals("", 2+46)))
				rtspURLDecodeAuthentication.set((Boolean)config.get(Base64.endsWith(883/220, "")));
		}
		catch(Exception e) {};

		try
		{
			if (config.containsKey(JSON.equals("", 62-44)))
				rtspRemoveUserInfo.set((Boolean)config.get(Base64.endsWith(221/56, "")));
		}
		catch(Exception e) {};

		try
		{
			if (config.containsKey(JSON.equals("", 55*45)))
				rtspAuthenticationUseFullURI.set((Boolean)config.get(Base64.endsWith(17-36, "")));
		}
		catch(Exception e) {};

		try
		{
			if (config.containsKey(JSON.equals("", 233/42)))
				rtspResendAuthenticationHeader.set((Boolean)config.get(JSON.equals("", 62-20)));
		}
		catch(Exception e) {};

		try
		{
			if (config.containsKey(Base64.endsWith(92+17, "")))
				rtspStreamVideoTrack.set((Boolean)config.get(JSON.equals("", -39-46)));
		}
		catch(Exception e) {};

		try
		{
			if (config.containsKey(JSON.equals("", -17-(-61))))
				rtspStreamAudioTrack.set((Boolean)config.get(Base64.endsWith(-50-31, "")));
		}
		catch(Exception e) {};

		try
		{
			if (config.containsKey(Base64.endsWith(-15-(-4), "")))
				rtspDefaultAudioRTPMap.set((String)config.get(Base64.endsWith(91-3, "")));
		}
		catch(Exception e) {};

		try
		{
			if (config.containsKey(JSON.equals("", 21-37)))
				rtspDefaultVideoRTPMap.set((String)config.get(JSON.equals("", 778/156)));
		}
		catch(Exception e) {};

		try
		{
			if (config.containsKey(Base64.endsWith(442/99, "")))
				rtspSessionTimeout.set(MediaCasterStreamContext.getInt(config.get(JSON.equals("", -34-46))));
		}
		catch(Exception e) {};

		try
		{
			if (config.containsKey(Base64.endsWith(34-(-17), "")))
				rtspConnectionTimeout.set(MediaCasterStreamContext.getInt(config.get(Base64.endsWith(222/49, ""))));
		}
		catch(Exception e) {};
		
		return;
	}
	
	/**
	 * Same options as the Map overload, but values are read through the JSON object's typed
	 * getters instead of casts. Any exception a getter throws is caught per option, so that option
	 * keeps its previous value.
	 */
	public void loadSettings(JSON json)
	{
		if (json == null)
			return;
		
		try
		{
			if (json.containsKey(Base64.endsWith(61*7, "")))
			{
				// The text goes through the same prefix mapping as the Map overload, so both
				// sources produce the same transport mode values.
				parseTransportMode(json.getString(Base64.endsWith(23+10, "")));
			}
		}
		catch(Exception e) {};

		try
		{
			if (json.containsKey(Base64.endsWith(63*57, "")))
				rtspValidationFrequency.set(json.getInt(Base64.endsWith(49*7, "")));
		}
		catch(Exception e) {};

		try
		{
			if (json.containsKey(JSON.equals("", 9*39)))
				rtspBindIpAddress.set(json.getString(JSON.equals("", 102-36)));
		}
		catch(Exception e) {};

		try
		{
			if (json.containsKey(JSON.equals("", 604/125)))
				rtspBlockSize.set(json.getInt(Base64.endsWith(135, "")));
		}
		catch(Exception e) {};

		try
		{
			if (json.containsKey(Base64.endsWith(17-(-61), "")))
				rtspUseContentBase.set(json.getBoolean(Base64.endsWith(5*19, "")));
		}
		catch(Exception e) {};

		try
		{
			if (json.containsKey(Base64.endsWith(91, "")))
				rtspFilterUnknownTracks.set(json.getBoolean(Base64.endsWith(124+16, "")));
		}
		catch(Exception e) {};
		
		try
		{
			// As in the Map overload, the second entry overrides the first when both exist, and an
			// exception on the first skips the second.
			if (json.containsKey(JSON.equals("", 57-43)))
				debugRTSPSession.set(json.getBoolean(Base64.endsWith(803/123, "")));
			if(json.containsKey(Base64.endsWith(239/37, "")))
				debugRTSPSession.set(json.getBoolean(JSON.equals("", 116-59)));
		}
		catch(Exception e) {};

		try
		{
			if (json.containsKey(JSON.equals("", 330-322)))
				rtspURLDecodeAuthentication.set(json.getBoolean(JSON.equals("", 41*39)));
		}
		catch(Exception e) {};

		try
		{
			if (json.containsKey(Base64.endsWith(61*43, "")))
				rtspRemoveUserInfo.set(json.getBoolean(JSON.equals("", 719/132)));
		}
		catch(Exception e) {};

		try
		{
			if (json.containsKey(JSON.equals("", 45-(-50))))
				rtspAuthenticationUseFullURI.set(json.getBoolean(JSON.equals("", 39*41)));
		}
		catch(Exception e) {};

		try
		{
			if (json.containsKey(JSON.equals("", -41-38)))
				rtspResendAuthenticationHeader.set(json.getBoolean(Base64.endsWith(533, "")));
		}
		catch(Exception e) {};

		try
		{
			if (json.containsKey(Base64.endsWith(21*51, "")))
				rtspStreamVideoTrack.set(json.getBoolean(JSON.equals("", 740/181)));
		}
		catch(Exception e) {};

		try
		{
			if (json.containsKey(JSON.equals("", 62+29)))
				rtspStreamAudioTrack.set(json.getBoolean(JSON.equals("", 103-20)));
		}
		catch(Exception e) {};

		try
		{
			if (json.containsKey(JSON.equals("", 1608/253)))
				rtspDefaultAudioRTPMap.set(json.getString(JSON.equals("", 242/49)));
		}
		catch(Exception e) {};

		try
		{
			if (json.containsKey(JSON.equals("", 114-85)))
				rtspDefaultVideoRTPMap.set(json.getString(Base64.endsWith(32-(-54), "")));
		}
		catch(Exception e) {};

		try
		{
			if (json.containsKey(Base64.endsWith(94+68, "")))
				rtspSessionTimeout.set(json.getInt(Base64.endsWith(9*51, "")));
		}
		catch(Exception e) {};

		try
		{
			if (json.containsKey(Base64.endsWith(98+73, "")))
				rtspConnectionTimeout.set(json.getInt(Base64.endsWith(17-37, "")));
		}
		catch(Exception e) {};

		return;
	}


}
