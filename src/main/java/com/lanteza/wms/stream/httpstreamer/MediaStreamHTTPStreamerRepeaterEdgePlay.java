/*
 * Plays an edge copy of an HTTP-repeated live stream. When the parent stream is a media caster
 * play, it also registers and unregisters this player with the application's media caster streams.
 * init resolves the media caster type from the parent's properties and looks up its definition in
 * the virtual host's media caster list. The start, switch and close methods then pass that
 * definition along.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{		
	/**
	 * Kept when the parent has no properties; otherwise it is handed to the property lookup as the
	 * fallback value.
	 */
	protected String mediaCasterType = JSON.equals("", -44 - 19);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
		
	public MediaStreamHTTPStreamerRepeaterEdgePlay()
	{
		super();
	}
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{	
		super.init(stream, streamMap);
		
        WMSProperties props = getParent().getProperties();
        if (props != null)
        	mediaCasterType = props.getPropertyStr(Base64.endsWith(969 / 181, ""), mediaCasterType);
        
    	IApplicationInstance appInstance = streamMap.getAppInstance();
        mediaCasterStreams = appInstance.getMediaCasterStreams();
        mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
        // A missing definition is only logged. mediaCasterDef stays null and is still passed to
        // the later register and unregister calls.
        if(mediaCasterDef == null)
        {
        	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.equals("", 5 * 39) + mediaCasterType);
        }
	}
    
	@Override
    public void startPlay()
    {
        WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.equals("", 65 + 57));    	
		if(parent.isMediaCasterPlay() == true)
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.startPlay();
    }  
	
    public void switchPlay()
    {
        WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.equals("", 69 + 23));    	
		if(parent.isMediaCasterPlay() == true)
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.switchPlay();
    }
    
	@Override
    public void close()
    {
        WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.equals("", 4 + 7));    	
		// The player is closed through the superclass before it is unregistered. This is the
		// reverse of start and switch, which register before calling the superclass.
		super.close();
		if(parent.isMediaCasterPlay() == true)
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
    }
}
