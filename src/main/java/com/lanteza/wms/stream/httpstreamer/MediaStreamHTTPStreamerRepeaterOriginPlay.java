/*
 * Plays the origin side of an HTTP-repeated live stream through a player object picked at run
 * time. init puts a placeholder player in place. initLiveStreamRepeating follows the parent
 * stream's application instance and virtual host to the packetizer definition named by the id. It
 * loads the player class that definition names by reflection and stores the new instance in the
 * inherited player field. Each failed step ends the method early, leaving the placeholder or
 * earlier player in use.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamHTTPStreamerRepeaterOriginPlay()
	{
		super();
	}
	
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// Set before the superclass init, so the player field holds an object from the start, even
		// when repeating is never configured.
		player = new NullLivePlayer();
		super.init(parent, streams);
	}
	
	@Override
	public void initLiveStreamRepeating(String streamName, String liveStreamPacketizerId)
	{
		super.initLiveStreamRepeating(streamName, liveStreamPacketizerId);
		try
		{
			IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
			// These first three null checks return without logging; the later failures are all
			// logged.
			if (appInstance == null)
				return;
			
			IVHost vhost = appInstance.getVHost();
			if (vhost == null)
				return;
			
			LiveStreamPacketizerList livePacketizerList = vhost.getLiveStreamPacketizerList();
			if (livePacketizerList == null)
				return;
			
			LiveStreamPacketizerItem livePacketizerDef = livePacketizerList.getLiveStreamPacketizerDef(liveStreamPacketizerId);
			if (livePacketizerDef == null)
			{
				// props for stream packetizer not found
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.equals("", 3 - 46) + liveStreamPacketizerId);
				return;
			}
						
			String playerClassName = livePacketizerDef.getLiveRepeaterPlayerClass();
			if (playerClassName == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.equals("", -29 - -56) + playerClassName);
				return;
			}	
			else
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(Base64.endsWith(490 / 105, "") + playerClassName);				
			}

			ILivePlayer livePlayer = null;			
			try
			{
				Class<?> livePlayerClass = Class.forName(playerClassName);
				if (livePlayerClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.endsWith(321 / 64, "") + playerClassName);
					return;
				}
				
				// Requires a public no-argument constructor and a class implementing ILivePlayer.
				// A failure is logged, and livePlayer stays null for the check below.
				livePlayer = (ILivePlayer)livePlayerClass.newInstance();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.endsWith(-36 - 51, "") + e.toString());
			}
			
			if (livePlayer == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.equals("", 20 + 76) + playerClassName);
				return;
			}
			
			// The player is stored before its init receives this stream's parent and stream map.
			// An exception from init is logged by the outer catch while the new player stays
			// assigned.
			super.player = livePlayer;
			livePlayer.init(parent, streams);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(JSON.equals("", 41 * 47) + e.toString());
		}
	}
}
