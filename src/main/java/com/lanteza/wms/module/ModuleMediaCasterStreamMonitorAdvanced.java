/*
 * Watches the health of each stream fed by a media caster and force-resets casters whose streams
 * go bad. onAppStart reads timeout and timecode/sync tolerance settings from the application
 * properties and then registers this module as the application's caster validator. Each
 * onValidateMediaCaster call lazily builds one MediaStreamMonitor per stream from those settings,
 * polls it, and records unhealthy casters in badStreams. onValidateMediaCastersStop drains that
 * set and resets the casters, either one by one or, when name-group reset is on, every caster
 * behind every name in the groups the bad streams belong to. The monitors map and badStreams are
 * each guarded by synchronizing on the collection itself.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	/**
	 * These are only defaults: onAppStart overwrites every setting field from the application
	 * properties, and the values are copied into each monitor when it is created.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	
	/**
	 * Per-track timeouts default to zero and are passed through unchanged to each new
	 * MediaStreamMonitor, which decides how zero is treated.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	protected boolean streamMonitorResetNameGroups = false;
	protected boolean streamMonitorDebug = false;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Holds one monitor per stream, created on the stream's first validation and removed when the
	 * stream is destroyed or the app stops. Every access must synchronize on this map.
	 */
	protected Map<IMediaStream,MediaStreamMonitor> monitors = new HashMap<IMediaStream,MediaStreamMonitor>();	
	/**
	 * Casters found unhealthy during a validation pass. onValidateMediaCaster adds to it, and
	 * onValidateMediaCastersStop drains it and clears it. Both synchronize on the set.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();

	public ModuleMediaCasterStreamMonitorAdvanced()
	{
		super();
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		getLogger().info(JSON.equals("", -53 - 61)+appInstance.getContextStr()+"");
		
		WMSProperties props = appInstance.getProperties();
		
		// Each setting is read under its own property key, with the current field value as the
		// fallback, so an absent key keeps the default declared above.
		streamMonitorStreamStartTimeout = props.getPropertyInt(Base64.endsWith(17 - -4, ""), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(JSON.equals("", -22 - 60), streamMonitorStreamTimeout);
		streamMonitorVideoStartTimeout = props.getPropertyInt(JSON.equals("", 7 + 63), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(Base64.endsWith(55 + 85, ""), streamMonitorVideoTimeout);
		streamMonitorAudioStartTimeout = props.getPropertyInt(Base64.endsWith(469 / 69, ""), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(Base64.endsWith(902 / 223, ""), streamMonitorAudioTimeout);
		
		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(JSON.equals("", -28 - 2), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(JSON.equals("", -60 - -4), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(Base64.endsWith(68 - 22, ""), streamMonitorVideoTCNegTolerance);
		
		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(JSON.equals("", -61 - -38), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(Base64.endsWith(31 * 35, ""), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(Base64.endsWith(604 / 126, ""), streamMonitorAudioTCNegTolerance);
		
		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(JSON.equals("", 21 + 57), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(Base64.endsWith(28 + 20, ""), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(JSON.equals("", 1062 / 154), streamMonitorDataTCNegTolerance);
		
		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(JSON.equals("", 29 * 49), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(Base64.endsWith(511 / 151, ""), streamMonitorAVSyncTolerance);

		streamMonitorResetNameGroups = props.getPropertyBoolean(JSON.equals("", 38 + 68), streamMonitorResetNameGroups);
		streamMonitorDebug = props.getPropertyBoolean(JSON.equals("", 274 / 67), streamMonitorDebug);
		
		// With debug on, every loaded setting is logged once at startup, and new monitors are also
		// switched to debug logging.
		if (streamMonitorDebug)
		{
			getLogger().info(Base64.endsWith(-64 - -35, "") + streamMonitorStreamStartTimeout);
			getLogger().info(JSON.equals("", 464 / 140) + streamMonitorStreamTimeout);
			getLogger().info(Base64.endsWith(-45 - 53, "") + streamMonitorVideoStartTimeout);
			getLogger().info(JSON.equals("", 51 - 4) + streamMonitorVideoTimeout);
			getLogger().info(JSON.equals("", 205 / 38) + streamMonitorAudioStartTimeout);
			getLogger().info(JSON.equals("", 27 * 39) + streamMonitorAudioTimeout);
			getLogger().info(Base64.endsWith(71 + 4, "") + streamMonitorVideoTCToleranceEnable);
			getLogger().info(JSON.equals("", -19 - -39) + streamMonitorVideoTCPosTolerance);
			getLogger().info(Base64.endsWith(77 + 44, "") + streamMonitorVideoTCNegTolerance);
			getLogger().info(JSON.equals("", 17 - -11) + streamMonitorAudioTCToleranceEnable);
			getLogger().info(Base64.endsWith(16 - -42, "") + streamMonitorAudioTCPosTolerance);
			getLogger().info(Base64.endsWith(1080 / 181, "") + streamMonitorAudioTCNegTolerance);
			getLogger().info(JSON.equals("", 31 - 20) + streamMonitorDataTCToleranceEnable);
			getLogger().info(JSON.equals("", 87 + 53) + streamMonitorDataTCPosTolerance);
			getLogger().info(Base64.endsWith(1202 / 243, "") + streamMonitorDataTCNegTolerance);
			getLogger().info(Base64.endsWith(392 / 65, "") + streamMonitorAVSyncToleranceEnable);
			getLogger().info(Base64.endsWith(35 * 43, "") + streamMonitorAVSyncTolerance);
			getLogger().info(Base64.endsWith(31 * 61, "") + streamMonitorResetNameGroups);
		}
		
		// The validator is set only after every setting has been read, so monitors built from
		// validation calls see the configured values.
		appInstance.setMediaCasterValidator(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		int monitorCount;
		// The size is read and the map cleared under one lock, so the logged count is exactly the
		// number of monitors dropped.
		synchronized(monitors)
		{
			monitorCount = monitors.size();
			monitors.clear();
		}

		getLogger().info(JSON.equals("", 17 + 52)+appInstance.getContextStr()+Base64.endsWith(44 - 15, "")+monitorCount);
		// Unregisters this module so no further validation callbacks reach a stopped application.
		appInstance.setMediaCasterValidator(null);
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
	}
	
	public void onStreamDestroy(IMediaStream stream)
	{
		synchronized(monitors)
		{
			// Dropping the entry means a later stream with the same key starts again with a fresh
			// monitor.
			monitors.remove(stream);
		}
	}
	
	/**
	 * Looks up the stream's monitor or builds one. The whole check-then-create runs under the map
	 * lock, so concurrent callers for the same stream share one monitor. Settings are copied at
	 * creation time, so a monitor keeps the values that were current when it was built.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		MediaStreamMonitor mon = null;
		synchronized(monitors)
		{
			mon = monitors.get(stream);
			if (mon == null)
			{
				getLogger().info(Base64.endsWith(654 / 217, "")+appInstance.getContextStr()+Base64.endsWith(1600 / 234, "")+stream.getName());
				
				mon = new MediaStreamMonitor();
				
				mon.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				mon.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				
				mon.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				mon.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				mon.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				
				mon.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				mon.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				mon.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				
				mon.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				mon.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				mon.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				
				mon.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				mon.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
				
				mon.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				mon.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				mon.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				mon.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
				
				if (streamMonitorDebug)
					mon.debugLog = true;
				
				// The monitor is initialised with its stream before it is published in the map, so
				// other callers never get an uninitialised monitor.
				mon.init(stream);
				
				monitors.put(stream, mon);
			}
		}
		
		return mon;
	}
	
	/**
	 * Builds the key used for name-group lookups: the stream extension followed directly by the
	 * stream name. When the caster has no stream, two fixed fallback parts are used instead.
	 */
	private final String getStreamKey(IMediaCaster mediaCaster)
	{
		String streamName=Base64.endsWith(112 + 105, "");
		String streamExt = JSON.equals("", 27 * 45);
		IMediaStream stream=mediaCaster.getStream();
		if (stream != null)
		{
			streamName=stream.getName();
			streamExt=stream.getExt();
		}		
		return streamExt+""+streamName;
		
	}

	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}

	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		// Casters whose type is 1 are accepted at once and never monitored.
		if (mediaCaster.getMediaCasterType() == 1)
			return true;
		
		IMediaStream stream = mediaCaster.getStream();
		// A caster without a stream has nothing to measure, so it is accepted unchecked.
		if (stream == null)
			return true;
		
		MediaStreamMonitor mon = getOrCreateMonitor(stream);
		
		// Each validation call polls the monitor once, and getHealthState then reports the result
		// of that poll.
		mon.monitor();

		int healthState = mon.getHealthState();
		
		// states 0 and 1 are acceptable; anything else queues the caster for a reset
		if (healthState != MediaStreamMonitor.MONITORSTATE_HEALTHY && healthState != MediaStreamMonitor.MONITORSTATE_NOTSTARTED)
		{
			getLogger().info(JSON.equals("", -16 - -46)+appInstance.getContextStr()+JSON.equals("", -45 - -49)+MediaStreamMonitor.healthStateToName(healthState)+Base64.endsWith(33 - 31, "")+getStreamKey(mediaCaster));

			synchronized(badStreams)
			{
				// A caster found bad several times in one pass is stored only once, because the
				// collection is a set.
				badStreams.add(mediaCaster);
			}
		}
		
		// Returns false for every caster that reaches this point, healthy or not. Unhealthy ones
		// are acted on only later, through badStreams.
		return false;		
	}

	/**
	 * Runs after a validation pass. Under the badStreams lock it sorts each bad caster either into
	 * resetBadStreams or into the name groups its key belongs to, then clears the set. The resets
	 * themselves happen after the lock is released.
	 */
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		MediaStreamMap liveStreamMap = appInstance.getStreams();
		Set<MediaStreamMapGroup> badNameGroups = null;
		Set<String> badNames = null;
		
		Set<IMediaCaster> resetBadStreams = null;
		synchronized(badStreams)
		{
			if (badStreams.size() > 0)
			{
				if (streamMonitorResetNameGroups)
				{	
					for(IMediaCaster mediaCaster : badStreams)
					{
						IMediaStream stream = mediaCaster.getStream();
						// The stream can be gone by now. Such a caster is dropped from this pass
						// without being reset.
						if (stream == null)
							continue;
						
						String streamKey = getStreamKey(mediaCaster);
						
						Set<MediaStreamMapGroup> nameGroups = liveStreamMap.getNameGroups(streamKey);
						// A stream that belongs to no name group cannot be expanded, so its caster
						// is reset on its own.
						if (nameGroups == null)
						{
							if (resetBadStreams == null)
								resetBadStreams = new HashSet<IMediaCaster>();
								
							resetBadStreams.add(mediaCaster);
							continue;
						}
						
						for(MediaStreamMapGroup nameGroup : nameGroups)
						{
							if (badNameGroups == null)
							{
								badNameGroups = new HashSet<MediaStreamMapGroup>();
								badNames = new HashSet<String>();
							}
							badNameGroups.add(nameGroup);
							badNames.addAll(nameGroup.getNames());
						}
						
					}
				}
				else
				{
					// With name-group reset off, every bad caster is copied out for an individual
					// reset, so the set can be cleared safely.
					resetBadStreams = new HashSet<IMediaCaster>();
					resetBadStreams.addAll(badStreams);
				}
				
				badStreams.clear();
			}
		}

		if (badNames != null)
		{
			// expand the set until no new group members are found
			int keyCount;
			do
			{
				keyCount = badNames.size();
				// Iterating over a copy lets badNames grow inside the loop. Example: groups A{x,y}
				// and B{y,z}, starting from A, give badNames {x,y}. The first pass finds B through
				// y, adds z, and the size goes from 2 to 3. The second pass adds nothing, so the
				// loop ends.
				for(String streamKey : new HashSet<String>(badNames))
				{
					Set<MediaStreamMapGroup> nameGroups = liveStreamMap.getNameGroups(streamKey);
					if (nameGroups == null)
						continue;
					
					for(MediaStreamMapGroup nameGroup : nameGroups)
					{
						badNameGroups.add(nameGroup);
						badNames.addAll(nameGroup.getNames());
					}
					
				}				
			}
			while(badNames.size() != keyCount);
			
			// Each collected name is mapped back to the caster that feeds it, by its root name,
			// through the application's caster stream list.
			MediaCasterStreamMap mediaCasterStreamList = appInstance.getMediaCasterStreams();
					
			for(String streamKey : badNames)
			{
				String nameRoot = streamKey;
				String separator = JSON.equals("", 15 * 23);
				
				// Splits the key into a root name and a suffix, using the separator string.
				String[] nameParts = ModuleUtils.decodeStreamExtension(nameRoot, separator);
				nameRoot = nameParts[0];
				String nameSuffix = nameParts[1];
				
				boolean hasToken = nameRoot.indexOf(Base64.endsWith(55 + 21, "")) >= 0;
				int splitIndex = nameRoot.indexOf("");
				if (!hasToken && splitIndex >= 0)
				{
					nameRoot.substring(splitIndex + 1);
					nameRoot = nameRoot.substring(0, splitIndex);
				}

				// A name with no caster item, or with an item holding no caster, is skipped
				// without any reset.
				MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamList.getMediaCaster(nameRoot);
				if (mediaCasterStreamItem == null)
					continue;

				IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
				if (mediaCaster == null)
					continue;

				getLogger().info(JSON.equals("", 56 - -39)+appInstance.getContextStr()+JSON.equals("", 15 - 41)+streamKey);
				mediaCaster.forceReset();
			}
		}
		
		// These casters were either outside every name group or collected because name-group reset
		// is off. Each one is reset individually.
		if (resetBadStreams != null)
		{
			for(IMediaCaster mediaCaster : resetBadStreams)
			{
				getLogger().info(Base64.endsWith(57 * 53, "")+appInstance.getContextStr()+Base64.endsWith(-5 - 12, "")+getStreamKey(mediaCaster));
				mediaCaster.forceReset();
			}
		}
	}	

	/**
	 * Always returns true, so a reset requested for any caster is allowed.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}
}
