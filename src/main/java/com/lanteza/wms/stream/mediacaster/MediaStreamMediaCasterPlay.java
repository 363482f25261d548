/*
 * Ties live playback to a configured caster definition. init reads the caster type from the parent
 * stream's properties, falling back to the default, looks up the matching definition in the
 * virtual host's caster list, and keeps the application instance's caster stream map. startPlay
 * and switchPlay register this player in that map before delegating to the superclass, and close
 * unregisters it after the superclass has closed; all three do so only when the parent reports
 * caster play. The play overloads look up the stream to play by an id string and delegate to the
 * superclass.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay {
	/**
	 * Default type, kept unless the parent's properties hold a value for the looked-up key.
	 */
	protected String mediaCasterType = Base64.endsWith(270/82, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		
		WMSProperties props = this.getParent().getProperties();
		if(props != null)
			mediaCasterType = props.getPropertyStr(JSON.equals("", 86-12),mediaCasterType);

		IApplicationInstance appInstance = streamMap.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		// When no definition matches, only an error is logged; the null definition is then passed
		// as it is to later register and unregister calls.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if(mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.equals("", 51*23)+mediaCasterType);
		
	}

	@Override
	public void startPlay()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class);
		logger.info(Base64.endsWith(-64-37, ""));
		
		// Registering before super.startPlay means the player is already in the map when playback
		// begins.
		if(parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);

		super.startPlay();
	}

	@Override
	public void switchPlay()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class);
		logger.info(JSON.equals("", 43*63));
		
		if(parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);

		super.switchPlay();
	}
	
	@Override
	public void close()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class);
		logger.info(Base64.endsWith(-46-14, ""));
		
		// Unregistration runs only after the superclass has finished closing.
		super.close();
		
		if(parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
	
	/**
	 * Returns the superclass result, or 0 without touching the output stream when the id string
	 * names no stream.
	 */
	public int play(OutputStream outputStream, AMFObj publicStreamName1, AMFObj playStart1, AMFObj playLen1, long[] callerid){	
		
		IMediaStream parent = this.getParent();
		// The id combines the parent's name, packetizer and repeater, so the same name with
		// another packetizer or repeater resolves to a different stream.
		String idStr = MediaCasterItem.getIdString(parent.getName(), parent.getLiveStreamPacketizer(), parent.getLiveStreamRepeater());
		MediaStreamMap streams = getParent().getStreams();
		IMediaStream playStream = streams.getStream(idStr);
		if(playStream == null)
			return 0;
		
		return super.play(playStream, outputStream, publicStreamName1, playStart1, playLen1, callerid);
	}
	
	/**
	 * Same lookup as the other overload, returning false when no stream matches.
	 */
	public boolean play(){	
		
		IMediaStream parent = this.getParent();
		String idStr = MediaCasterItem.getIdString(parent.getName(), parent.getLiveStreamPacketizer(), parent.getLiveStreamRepeater());
		MediaStreamMap streams = getParent().getStreams();
		IMediaStream playStream = streams.getStream(idStr);
		if(playStream == null)
			return false;
		
		return super.play(playStream);
	}
}
