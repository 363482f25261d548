/*
 * Turns a live stream into stored media fragments and a live manifest text. Packets enter through
 * internalHandlePacket and go to a SmoothStreamingPacketHandler, which calls back into the
 * per-track methods. For audio and video the order is startFragment, media packets, endFragment,
 * then setFragmentHeader. A pending fragment waits in a map keyed by its start timecode until the
 * header arrives; then it becomes a stored fragment, the store is trimmed and updateISMCXML
 * rebuilds the manifest. Each audio or video step is also queued as a sequenced repeater item
 * under one shared lock, and cached manifest parts are read through getters synchronized on
 * ismcXMLLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Factor between milliseconds and fragment timecode units: a 24000 ms target times 10000 gives
	 * 240,000,000 units, and a fragment duration of 20,000,000 divided by it logs as 2000.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;
	
	/**
	 * One store per content type. updateISMCXML and the get*Packet methods read these stores, and
	 * each store is trimmed whenever addFragment adds to it.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(IVHost.CONTENTTYPE_VIDEO);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(IVHost.CONTENTTYPE_AUDIO);
	/**
	 * Fragments still being built, keyed by start timecode. An entry lives from startFragment
	 * until setFragmentHeader removes it; a second start at the same timecode replaces the earlier
	 * entry through HashMap.put.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();

	/**
	 * Cached manifest text and its parts. updateISMCXML rewrites them together under ismcXMLLock,
	 * and they keep their last values whenever all three stores are empty.
	 */
	protected String xmlISMC = JSON.equals("", 37 * 47);
	protected String xmlSmoothStreamingMedia = "";
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
	protected Object ismcXMLLock = new Object();
	/**
	 * Drives the fragment callbacks; internalResetStream replaces it with a fresh instance.
	 */
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();
		
	/**
	 * Defaults that init may override from properties. smoothManifestTargetDuration is in
	 * milliseconds and is multiplied by MILLISTOSILVERLIGHT before it is compared with timecodes.
	 */
	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = 4;
	protected int smoothManifestTargetDuration = 24000;
	protected int smoothManifestMinFragmentCount = 4;
	protected int smoothRepeaterTargetDuration = 24000;
	protected int smoothRepeaterMinFragmentCount = 4;
	protected int smoothPlayReadyH264ClearSize = 5;
	protected int smoothFragmentTargetAudioDuration = 2000;
	protected int smoothFragmentMaximumAudioDuration = 20000;
	
	/**
	 * Per-track fragment ids counting up from 0. Nothing in this class resets them, so clearing a
	 * track keeps ids rising, and the log limit in setFragment*Header counts from the first
	 * fragment ever made.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;	
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = 0;
	protected boolean alignAudioWithVideo = false;
		
	/**
	 * One lock guards both repeater lists, repeaterSeq and the PlayReady key and encryptor fields.
	 * Adding an item and bumping the counter therefore happen as one step.
	 */
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Counts every repeater item added to either list, so audio and video share one rising
	 * sequence.
	 */
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;
	/**
	 * Uses the manifest lock, so data track changes and manifest rebuilds cannot interleave.
	 */
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	
	/**
	 * Set through setPlayReadKeyInfo. While it is null, updateISMCXML writes no protection section
	 * and both encryptors are null.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	protected String contextStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;

	/**
	 * Lets a caller hold the manifest lock while reading several xml getters, so all parts come
	 * from the same rebuild.
	 */
	public Object getManifestLock()
	{
		return ismcXMLLock;
	}
	
	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(IVHost.CONTENTTYPE_DATA);
	protected long nextFragmentIdData = 0;
	protected boolean xmlIsLiveData = false;
	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
	private String randomId = "";
	/**
	 * Read in init and written into the manifest header after multiplying by MILLISTOSILVERLIGHT;
	 * the default 0 writes 0.
	 */
	private long dvrWindowDuration = 0L;


	/**
	 * Both repeater lists get the same lock object that addAudioRepeaterItem and
	 * addVideoRepeaterItem synchronize on.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}
	
	/**
	 * Configures in order: super.init, property reads, store limits for all three stores, random
	 * id, PlayReady key. The packet handler is initialised last, after every setting has its final
	 * value.
	 */
	@Override
	public void init(String streamName, String afName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerData)
	{
		super.init(streamName, afName, appInstance, packetizerData);

		// The context is requested with the create flag set. updateISMCXML later casts it to the
		// smooth streamer context when rewriting the video fourCC.
		this.appContext = appInstance.getHTTPStreamerApplicationContext(Base64.endsWith(1431 / 210, ""), true);
		this.contextStr = appInstance.getContextStr()+""+streamName;
		
		WMSProperties props = getProperties();
		WMSProperties appProperties = appInstance.getProperties();
		// Each read passes the field's current value as the default, so a missing property leaves
		// the initial value in place.
		this.readAheadSize = props.getPropertyInt(Base64.endsWith(19 * 59, ""), this.readAheadSize);
		this.smoothBufferTargetDuration = props.getPropertyInt(Base64.endsWith(383 / 97, ""), smoothBufferTargetDuration);
		this.smoothMinimumVideoFragmentDuration = props.getPropertyInt(Base64.endsWith(301 / 69, ""), smoothMinimumVideoFragmentDuration);
		this.smoothManifestTargetDuration = props.getPropertyInt(Base64.endsWith(514 / 79, ""), smoothManifestTargetDuration);
		this.smoothRepeaterTargetDuration = props.getPropertyInt(Base64.endsWith(17 * 9, ""), smoothRepeaterTargetDuration);
		this.smoothBufferMinFragmentCount = props.getPropertyInt(Base64.endsWith(-64 - -52, ""), smoothBufferMinFragmentCount);
		this.smoothManifestMinFragmentCount = props.getPropertyInt(Base64.endsWith(57 * 51, ""), smoothManifestMinFragmentCount);
		this.smoothRepeaterMinFragmentCount = props.getPropertyInt(Base64.endsWith(-28 - 32, ""), smoothRepeaterMinFragmentCount);
		this.dvrWindowDuration = props.getPropertyLong(Base64.endsWith(888 / 216, ""), this.dvrWindowDuration);
		this.smoothPlayReadyH264ClearSize = props.getPropertyInt(JSON.equals("", 782 / 229), smoothPlayReadyH264ClearSize);
		
		this.smoothFragmentTargetAudioDuration = props.getPropertyInt(JSON.equals("", 1092 / 178), smoothFragmentTargetAudioDuration);
		this.smoothFragmentMaximumAudioDuration = props.getPropertyInt(JSON.equals("", -62 - -11), smoothFragmentMaximumAudioDuration);
		this.alignAudioWithVideo = props.getPropertyBoolean(JSON.equals("", 71 - 51), alignAudioWithVideo);
		
		// Two keys are read for maxChunkLogCount and again for packetSortTime. The second read
		// uses the first result as its default, so the second key wins when both are set.
		this.maxChunkLogCount = props.getPropertyInt(JSON.equals("", 446 / 74), maxChunkLogCount);
		this.maxChunkLogCount = props.getPropertyInt(Base64.endsWith(27 - -35, ""), maxChunkLogCount);
		this.packetSortTime = props.getPropertyInt(JSON.equals("", 61 * 61), packetSortTime);
		this.packetSortTime = props.getPropertyInt(Base64.endsWith(846 / 135, ""), packetSortTime);

		// Packetizer properties are read first and application properties second, so an
		// application value overrides a packetizer value. The same order applies to
		// dataEventFrequency and to both manifest version numbers.
		this.enableDataEvents = props.getPropertyBoolean(JSON.equals("", 1240 / 210), this.enableDataEvents);
		this.enableDataEvents = appProperties.getPropertyBoolean(JSON.equals("", 36 - 41), this.enableDataEvents);

		this.dataEventFrequency = props.getPropertyInt(Base64.endsWith(334 / 85, ""), this.dataEventFrequency);
		this.dataEventFrequency = appProperties.getPropertyInt(JSON.equals("", 1012 / 146), this.dataEventFrequency);

		// The same four limits and context string go to the video, audio and data stores, so all
		// three trim by the same rules.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(this.contextStr);
		
		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(this.contextStr);
		
		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(this.contextStr);

		this.smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.endsWith(-47 - 23, ""), this.smoothStreamingMediaMajorVersion);
		this.smoothStreamingMediaMinorVersion = props.getPropertyInt(JSON.equals("", 468 / 99), this.smoothStreamingMediaMinorVersion);
		this.smoothStreamingMediaMajorVersion = appProperties.getPropertyInt(JSON.equals("", 23 * 27), this.smoothStreamingMediaMajorVersion);
		this.smoothStreamingMediaMinorVersion = appProperties.getPropertyInt(JSON.equals("", 31 - -55), this.smoothStreamingMediaMinorVersion);
		
		// The random-id flag passes through four reads, each defaulting to the previous result,
		// and the last application-property read decides. When it is set, randomId becomes a fixed
		// prefix plus 8 random characters; updateISMCXML inserts it into every stream index
		// element.
		boolean propRandomId = props.getPropertyBoolean(Base64.endsWith(21 - -49, ""), false);
		propRandomId = appProperties.getPropertyBoolean(Base64.endsWith(31 - 34, ""), propRandomId);
		propRandomId = props.getPropertyBoolean(Base64.endsWith(105 + 2, ""), propRandomId);
		if (appProperties.getPropertyBoolean(JSON.equals("", 29 + 74), propRandomId))
		{
			this.randomId = Base64.endsWith(802 / 227, "")+HTTPStreamerUtils.getRandomString(8)+"";
		}
		
		// Key info comes from the utility lookup or starts empty, and the module hook may fill it.
		// Only a complete result is kept; otherwise setPlayReadKeyInfo is never called and the
		// encryptors stay null.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (playReadyKeyInfo == null)
		{
			playReadyKeyInfo = new PlayReadyKeyInfo();
		}
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKeyInfo);
		if(playReadyKeyInfo.isComplete() == false)
		{
			playReadyKeyInfo = null;
		}
		
		if (playReadyKeyInfo != null)
		{
			this.setPlayReadKeyInfo(playReadyKeyInfo);
		}
		
		this.packetHandler.init(this);
	}
	
	/**
	 * Swaps in the key info and builds separate audio and video encryptors from it under the
	 * repeater lock; null clears both encryptors. The info line is logged after the lock is
	 * released and only for a non-null key.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		synchronized(this.reapeaterItemsLock)
		{
			this.playReadyKeyInfo = playReadyKeyInfo;
			if (playReadyKeyInfo != null)
			{
				this.playReadyEncryptorAudio = new PlayReadyEncryptor();
				this.playReadyEncryptorAudio.init(playReadyKeyInfo);
				
				this.playReadyEncryptorVideo = new PlayReadyEncryptor();
				this.playReadyEncryptorVideo.init(playReadyKeyInfo);
			}
			else
			{
				this.playReadyEncryptorAudio = null;
				this.playReadyEncryptorVideo = null;
			}
		}
		
		if (playReadyKeyInfo != null)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.endsWith(34 + 38, "")+this.contextStr
					+JSON.equals("", 42 + 38)+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+Base64.endsWith(846 / 156, "")+playReadyKeyInfo.getKeyIdAsString());
		}
	}
		
	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		// Same lock as the writer, so a reader never sees the key from one call mixed with
		// encryptors from another.
		synchronized(this.reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		this.packetHandler.startStream(stream);
	}	
	
	/**
	 * Discards the old handler and its state and builds a new one. It then clears the audio and
	 * video stores and pending maps; each clear also queues a CLEARFRAGMENT repeater item. Data
	 * fragments and the fragment id counters are left as they are.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.equals("", 28 - -3)+stream.getContextStr() +"");
		this.packetHandler = new SmoothStreamingPacketHandler();
		this.packetHandler.init(this);
		clearFragmentAudio();
		clearFragmentVideo();
	}	
	
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// The same wall-clock value is passed to touch and given to the handler as the packet's
		// arrival time.
		long ts = System.currentTimeMillis();
		this.touch(ts);
		this.packetHandler.handlePacket(ts, stream, amfPacket);
	}

	public long getRepeaterAudioLastSeqence()
	{
		return this.repeaterListAudio.getRepeaterLastSeqence();
	}
	
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long afterSeq)
	{
		this.repeaterListAudio.getRepeaterItems(repeaterItems, afterSeq);
	}
	
	public long getRepeaterVideoLastSeqence()
	{
		return this.repeaterListVideo.getRepeaterLastSeqence();
	}
	
	public long getRepeaterLastSeqence()
	{
		// Returns the combined audio and video counter, read under the lock that guards its
		// increments.
		synchronized(this.reapeaterItemsLock)
		{
			return this.repeaterSeq;
		}
	}
	
	
	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long afterSeq)
	{
		this.repeaterListVideo.getRepeaterItems(repeaterItems, afterSeq);
	}
	
	/**
	 * Adds the item and bumps repeaterSeq under one lock. Only endFragmentAudio passes doTrim
	 * true. The trim gets the minimum count, the target duration and getMinLastStartTimecode,
	 * which is read while the lock is held.
	 */
	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder repeaterItem, boolean doTrim)
	{
		synchronized(this.reapeaterItemsLock)
		{
			this.repeaterListAudio.addRepeaterItem(repeaterItem);
			repeaterSeq++;		
			if (doTrim)
				this.repeaterListAudio.trim(this.smoothRepeaterMinFragmentCount, this.smoothRepeaterTargetDuration, getMinLastStartTimecode());
		}
	}
	
	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder repeaterItem, boolean doTrim)
	{
		synchronized(this.reapeaterItemsLock)
		{
			this.repeaterListVideo.addRepeaterItem(repeaterItem);
			repeaterSeq++;			
			if (doTrim)
				this.repeaterListVideo.trim(this.smoothRepeaterMinFragmentCount, this.smoothRepeaterTargetDuration, getMinLastStartTimecode());
		}
	}
	
	/**
	 * Turns a pending fragment into a stored one. The stop time is start plus duration, so
	 * endFragment must already have set the duration: start 100,000,000 with duration 20,000,000
	 * gives stop 120,000,000. Header bytes go first, then each frame's fragments in arrival order.
	 * The store is keyed by start timecode and trimmed against terminalTimecode before the
	 * manifest is rebuilt.
	 */
	private final void addFragment(SmoothStreamingFragments smoothStreamingFragments, SmoothStreamingPendingFragment pendingFrag, SmoothStreamingFragmentHeader frgHeader, long terminalTimecode)
	{
		SmoothStreamingFragment smoothStreamingFragment = new SmoothStreamingFragment();
		smoothStreamingFragment.setStartTimecode(pendingFrag.startTime);
		smoothStreamingFragment.setStopTimecode(pendingFrag.startTime+pendingFrag.duration);
		smoothStreamingFragment.setMediaInfoAudio(pendingFrag.mediaInfoAudio);
		smoothStreamingFragment.setMediaInfoVideo(pendingFrag.mediaInfoVideo);
		smoothStreamingFragment.setDuration(pendingFrag.duration);
		
		PacketFragmentList fragmentList = smoothStreamingFragment.getFragmentList();
		fragmentList.addPacketFragment(frgHeader.getHeaderData());
		for(IMP4MediaPacket frame : pendingFrag.frames)
		{
			fragmentList.addPacketFragments(frame.getFragmentList());
		}
		
		smoothStreamingFragments.addFragment(smoothStreamingFragment.getStartTimecode(), smoothStreamingFragment);
		smoothStreamingFragments.trim(terminalTimecode);
		updateISMCXML();
	}
	
	/**
	 * Drops pending and stored audio, then rebuilds the manifest; the rebuild leaves the old text
	 * if video and data are empty too. The CLEARFRAGMENT item lets repeater readers clear their
	 * copies as well.
	 */
	public void clearFragmentAudio()
	{
		this.pendingAudioFragments.clear();
		this.audioFragments.clear();		
		updateISMCXML();
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(IVHost.CONTENTTYPE_AUDIO);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT);
		addAudioRepeaterItem(repeaterItem, false);
	}
	
	/**
	 * Takes the next id and queues STARTFRAGMENT. Later calls for this fragment must pass the same
	 * startTime, because that value is the map key.
	 */
	public void startFragmentAudio(long startTime)
	{
		SmoothStreamingPendingFragment pendingFrag = new SmoothStreamingPendingFragment();
		pendingFrag.startTime = startTime;
		pendingFrag.fragmentId = nextFragmentIdAudio++;
		pendingAudioFragments.put(new Long(startTime), pendingFrag);
		
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFrag.fragmentId);
		repeaterItem.setType(IVHost.CONTENTTYPE_AUDIO);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT);
		repeaterItem.setStartTime(startTime);
		addAudioRepeaterItem(repeaterItem, false);
	}
	
	public void addFragmentAudioMediaPacket(long startTime, SmoothStreamingMediaPacket pkt)
	{
		// A null packet is ignored silently. A packet whose startTime has no pending fragment,
		// because it was never started or a header already closed it, is logged and dropped with
		// no repeater item.
		if (pkt != null)
		{
			SmoothStreamingPendingFragment pendingFrag = pendingAudioFragments.get(new Long(startTime));
			if (pendingFrag != null)
			{
				pendingFrag.frames.add(pkt);
				SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
				repeaterItem.setFragmentId(pendingFrag.fragmentId);
				repeaterItem.setType(IVHost.CONTENTTYPE_AUDIO);
				repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET);
				repeaterItem.setStartTime(startTime);
				repeaterItem.setMediaPacket(pkt);
				addAudioRepeaterItem(repeaterItem, false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.endsWith(35 + 85, "")+getContextStr()+Base64.endsWith(32 - 42, "")+startTime);
			}
		}
	}
	
	/**
	 * Returns the earlier of the two tracks' last fragment start timecodes and treats values of 0
	 * or less as an absent track. Audio 0 and video 5,000 gives 5,000; audio 3,000 and video 5,000
	 * gives 3,000; both absent gives -1. The result is the trim bound for the stores and the
	 * repeater lists.
	 */
	private final long getMinLastStartTimecode()
	{
		long lastAudioStartTimecode = this.audioFragments.getLastStartTimecode();
		long lastVideoStartTimecode = this.videoFragments.getLastStartTimecode();
		if (lastAudioStartTimecode>0 && lastVideoStartTimecode>0)
			return Math.min(lastAudioStartTimecode, lastVideoStartTimecode);
		else if (lastAudioStartTimecode>0)
			return lastAudioStartTimecode;
		else if (lastVideoStartTimecode>0)
			return lastVideoStartTimecode;
		else
			return -1;
	}
	
	public void setFragmentAudioHeader(long startTime, SmoothStreamingFragmentHeader frgHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		// Removing the entry means a repeated header call for the same start time does nothing.
		// The trim bound is computed before this fragment joins the store.
		SmoothStreamingPendingFragment pendingFrag = pendingAudioFragments.remove(new Long(startTime));
		if (pendingFrag != null)
		{
			pendingFrag.mediaInfoAudio = mediaInfoAudio;
			addFragment(audioFragments, pendingFrag, frgHeader, getMinLastStartTimecode());

			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFrag.fragmentId);
			repeaterItem.setType(IVHost.CONTENTTYPE_AUDIO);
			repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setFragmentHeader(frgHeader);
			repeaterItem.setMediaInfoAudio(mediaInfoAudio);
			addAudioRepeaterItem(repeaterItem, false);

			// A negative maxChunkLogCount turns logging off and 0 logs every fragment. A value n
			// logs fragment ids 0 through n, so the default 10 logs the first 11 fragments.
			int logChunkCount = this.maxChunkLogCount;
			if (logChunkCount >= 0 && (logChunkCount==0 || pendingFrag.fragmentId<=logChunkCount))
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.endsWith(720 / 219, "")+getContextStr()+JSON.equals("", -61 - -59)+pendingFrag.fragmentId+Base64.endsWith(71 + 41, "") + pendingFrag.frames.size()+Base64.endsWith(29 * 33, "")+pendingFrag.duration/MILLISTOSILVERLIGHT);       	
			}
		}
	}
	
	/**
	 * Sums the gaps between consecutive frame timecodes, plus the gap from the last frame to
	 * endtime, and replaces a negative gap with the last non-negative one. Frames 0, 400, 300, 700
	 * with endtime 1100 give gaps 400, 400 (for -100), 400 and 400, a total of 1600. With no
	 * frames it returns 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFrag, long endtime)
	{
		long totalTime = 0;
		long lastTimecode = -1;
		long lastCtts = 0;
		
		for(IMP4MediaPacket frame : pendingFrag.frames)
		{
			long timecode = frame.getTimecode();
			if (lastTimecode >= 0)
			{
				long ctts = timecode-lastTimecode;
				if (ctts < 0)
					ctts = lastCtts;
				else
					lastCtts = ctts;
				totalTime += ctts;				
			}
			lastTimecode = timecode;
		}
		
		if (lastTimecode >= 0)
		{
			long timecode = endtime;
			long ctts = timecode-lastTimecode;
			if (ctts < 0)
				ctts = lastCtts;
			totalTime += ctts;				
		}

		return totalTime;
	}
	
	public void endFragmentAudio(long startTime, long endTime)
	{
		// The entry stays in the map after this call; only setFragmentAudioHeader removes it. A
		// negative endTime minus startTime falls back to recalculateDuration.
		SmoothStreamingPendingFragment pendingFrag = pendingAudioFragments.get(new Long(startTime));
		if (pendingFrag != null)
		{
			pendingFrag.duration = endTime-startTime;
			if (pendingFrag.duration < 0)
				pendingFrag.duration = recalculateDuration(pendingFrag, endTime);

			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFrag.fragmentId);
			repeaterItem.setType(IVHost.CONTENTTYPE_AUDIO);
			repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setEndTime(endTime);
			// Passes true, so this is the only audio step that trims the repeater list.
			addAudioRepeaterItem(repeaterItem, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.endsWith(54 + 92, "")+getContextStr()+Base64.endsWith(9 * 61, "")+startTime);       	
		}
	}
	
	public void clearFragmentVideo()
	{
		// Same steps as clearFragmentAudio, for video.
		this.pendingVideoFragments.clear();
		this.videoFragments.clear();		
		updateISMCXML();
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(IVHost.CONTENTTYPE_VIDEO);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT);
		addVideoRepeaterItem(repeaterItem, false);
	}	
	
	/**
	 * Same as startFragmentAudio, using the video map and the video id counter.
	 */
	public void startFragmentVideo(long startTime)
	{
		SmoothStreamingPendingFragment pendingFrag = new SmoothStreamingPendingFragment();
		pendingFrag.startTime = startTime;
		pendingFrag.fragmentId = nextFragmentIdVideo++;
		pendingVideoFragments.put(new Long(startTime), pendingFrag);
		
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFrag.fragmentId);
		repeaterItem.setType(IVHost.CONTENTTYPE_VIDEO);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT);
		repeaterItem.setStartTime(startTime);
		addVideoRepeaterItem(repeaterItem, false);
	}
	
	public void addFragmentVideoMediaPacket(long startTime, SmoothStreamingMediaPacket pkt)
	{
		// Same rules as addFragmentAudioMediaPacket: a null packet is ignored, and a packet with
		// an unknown start time is logged and dropped.
		if (pkt != null)
		{
			SmoothStreamingPendingFragment pendingFrag = pendingVideoFragments.get(new Long(startTime));
			if (pendingFrag != null)
			{
				pendingFrag.frames.add(pkt);
				SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
				repeaterItem.setFragmentId(pendingFrag.fragmentId);
				repeaterItem.setType(IVHost.CONTENTTYPE_VIDEO);
				repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET);
				repeaterItem.setStartTime(startTime);
				repeaterItem.setMediaPacket(pkt);
				addVideoRepeaterItem(repeaterItem, false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.endsWith(17 * 15, "")+getContextStr()+JSON.equals("", 49 + 91)+startTime);
			}
		}
	}
	
	public void setFragmentVideoHeader(long startTime, SmoothStreamingFragmentHeader frgHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		// Same as the audio header step: removing the entry makes repeats no-ops, and the trim
		// bound is taken before the fragment is added.
		SmoothStreamingPendingFragment pendingFrag = pendingVideoFragments.remove(new Long(startTime));
		if (pendingFrag != null)
		{
			pendingFrag.mediaInfoVideo = mediaInfoVideo;
			addFragment(videoFragments, pendingFrag, frgHeader, getMinLastStartTimecode());

			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFrag.fragmentId);
			repeaterItem.setType(IVHost.CONTENTTYPE_VIDEO);
			repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setFragmentHeader(frgHeader);
			repeaterItem.setMediaInfoVideo(mediaInfoVideo);
			addVideoRepeaterItem(repeaterItem, false);
			
			int logChunkCount = this.maxChunkLogCount;
			// Same log limit as audio: negative turns logging off, 0 logs every fragment, n logs
			// ids 0 through n.
			if (logChunkCount >= 0 && (logChunkCount==0 || pendingFrag.fragmentId<=logChunkCount))
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.equals("", 1563 / 224)+getContextStr()+Base64.endsWith(75 - 51, "")+pendingFrag.fragmentId+JSON.equals("", 52 - 28) + pendingFrag.frames.size()+Base64.endsWith(-31 + 98, "")+pendingFrag.duration/MILLISTOSILVERLIGHT);       	
			}
		}
	}
	
	public void endFragmentVideo(long startTime, long endTime)
	{
		// Same as endFragmentAudio. The entry stays until the header arrives, and only this video
		// step trims the repeater list.
		SmoothStreamingPendingFragment pendingFrag = this.pendingVideoFragments.get(new Long(startTime));
		if (pendingFrag != null)
		{
			pendingFrag.duration = endTime-startTime;
			if (pendingFrag.duration < 0)
				pendingFrag.duration = recalculateDuration(pendingFrag, endTime);

			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFrag.fragmentId);
			repeaterItem.setType(IVHost.CONTENTTYPE_VIDEO);
			repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setEndTime(endTime);
			addVideoRepeaterItem(repeaterItem, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.equals("", 423 / 100)+getContextStr()+JSON.equals("", 5 * 25)+startTime);       	
		}
	}
	
	/**
	 * Rebuilds every manifest part. When all three stores are empty it does nothing, so the
	 * previous text stays. Track pieces are built under each store's own lock, then all cached
	 * fields are swapped in one block under ismcXMLLock. An exception is logged and leaves the
	 * previous values.
	 */
	public void updateISMCXML()
	{
		try
		{
			String ISMCXml = "";
			String streamIndexVideoXml = "";
			String qualityLevelVideoXml = "";
			StringBuffer samplesVideoXml = new StringBuffer();
			String streamIndexAudioXml = "";
			String qualityLevelAudioXml = "";
			StringBuffer samplesAudioXml = new StringBuffer();
			StringBuffer samplesDataXml = new StringBuffer();
			StringBuffer protectionXml = new StringBuffer();
			StringBuffer dataTracksXml = new StringBuffer();
			
			int videoFragmentCount = this.videoFragments.size();
			int audioFragmentCount = this.audioFragments.size();
			int dataFragmentCount = this.dataFragments.size();
			if (videoFragmentCount > 0 || audioFragmentCount > 0 || dataFragmentCount > 0)
			{
				long[] audioStartStopTimecodes = this.audioFragments.getStartStopTimecodes(this.smoothManifestMinFragmentCount);
				long[] videoStartStopTimecodes = this.videoFragments.getStartStopTimecodes(this.smoothManifestMinFragmentCount);
				
				// The window length starts at the target duration in timecode units and is raised
				// to element 2 of either track's start/stop array when that is larger. Example:
				// 24000 ms gives 240,000,000, and a track value of 300,000,000 lifts the window to
				// 300,000,000.
				long thvorig = ((long)this.smoothManifestTargetDuration)*(long)MILLISTOSILVERLIGHT;
				long thvalt = thvorig;
				if (audioStartStopTimecodes != null)
					thvalt = Math.max(thvalt, audioStartStopTimecodes[2]);
				if (videoStartStopTimecodes != null)
					thvalt = Math.max(thvalt, videoStartStopTimecodes[2]);
				thvorig = thvalt;

				// Fits a window of length thvorig against the tracks' start and stop timecodes.
				// With one track it ends at that track's stop, clamped at 0: a video stop of
				// 100,000,000 with a 240,000,000 window gives start 0 and stop 240,000,000. With
				// neither track, both ends stay -1.
				long startTimecode = -1;
				long stopTimecode = -1;
				if (audioStartStopTimecodes == null)
				{
					if (videoStartStopTimecodes != null)
					{
						stopTimecode = videoStartStopTimecodes[1];
						startTimecode = stopTimecode-thvorig;
						if (startTimecode<0)
						{
							startTimecode = 0;
							stopTimecode = startTimecode+thvorig;
						}
					}
				}
				else
				{
					if (videoStartStopTimecodes == null)
					{
						stopTimecode = audioStartStopTimecodes[1];
						startTimecode = stopTimecode-thvorig;
						if (startTimecode<0)
						{
							startTimecode = 0;
							stopTimecode = startTimecode+thvorig;
						}
					}
					else
					{
						// With both tracks, the window starts from their overlap. Audio 0 to
						// 300,000,000 and video 50,000,000 to 280,000,000 overlap for 230,000,000,
						// less than 240,000,000, so stop becomes 290,000,000. That is not past the
						// later stop of 300,000,000, so it is kept.
						startTimecode = Math.max(audioStartStopTimecodes[0], videoStartStopTimecodes[0]);
						stopTimecode = Math.min(audioStartStopTimecodes[1], videoStartStopTimecodes[1]);
						long thvcurrent = stopTimecode-startTimecode;
						if (thvcurrent >= thvorig)
						{
							startTimecode = stopTimecode-thvorig;
							if (startTimecode<0)
							{
								startTimecode = 0;
								stopTimecode = startTimecode+thvorig;
							}
						}
						else if (thvcurrent>0)
						{
							stopTimecode = startTimecode+thvorig;
							if (stopTimecode > Math.max(audioStartStopTimecodes[1], videoStartStopTimecodes[1]))
							{
								stopTimecode = Math.max(audioStartStopTimecodes[1], videoStartStopTimecodes[1]);
								startTimecode = stopTimecode-thvorig;
								if (startTimecode<0)
								{
									startTimecode = 0;
									stopTimecode = startTimecode+thvorig;
								}
							}
						}
						else
						{
							// With no overlap (thvcurrent 0 or less), the window ends at the later
							// of the two stops, clamped at 0 like the other cases.
							stopTimecode = Math.max(audioStartStopTimecodes[1], videoStartStopTimecodes[1]);
							startTimecode = stopTimecode-thvorig;
							if (startTimecode<0)
							{
								startTimecode = 0;
								stopTimecode = startTimecode+thvorig;
							}
						}
					}
				}
				
				// Header element carrying both version numbers, readAheadSize and the DVR window
				// multiplied by MILLISTOSILVERLIGHT.
				String smoothStreamingMediaXmlStr = JSON.equals("", 25 - 50)
						+ this.smoothStreamingMediaMajorVersion + Base64.endsWith(30 + 11, "")
						+ this.smoothStreamingMediaMinorVersion
						+ JSON.equals("", 944 / 230)
						+ this.readAheadSize + Base64.endsWith(3 + 35, "") + this.dvrWindowDuration*MILLISTOSILVERLIGHT
						+ JSON.equals("", -32 - -10) + "\n";
				
				if (audioFragmentCount > 0)
				{
	                // Holding the store lock keeps the media info and the time list consistent
	                // while this track's text is built.
	                synchronized(this.audioFragments.getLock())
	                {
	    				SmoothStreamingMediaInfoAudio mediaInfoAudio = this.audioFragments.getMediaInfoAudio();
	    				
						streamIndexAudioXml = JSON.equals("", 111 - 30) + this.randomId + JSON.equals("", 17 + 81)
								+ Base64.endsWith(113 - 35, "") + Base64.endsWith(27 + 52, "")
								+ Base64.endsWith(-9 - 11, "") + Base64.endsWith(99 / 31, "") + "\n";

						// The codec private data attribute is written only when the wave format
						// bytes exist, hex-encoded with BufferUtils.
						String CodecPrivateData = "";
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							CodecPrivateData = JSON.equals("", -29 - -63)+BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx())+"";

						String fourCC = mediaInfoAudio.getAudioFourCC();
						qualityLevelAudioXml = JSON.equals("", -31 - 32) + fourCC + Base64.endsWith(19 * 33, "")
								+ mediaInfoAudio.getAudioSamplingRate() + Base64.endsWith(71 + 19, "")
								+ mediaInfoAudio.getAudioChannels()
								+ JSON.equals("", 49 * 43)
								+ mediaInfoAudio.getAudioBitsPerSample() + JSON.equals("", 53 * 37)
								+ mediaInfoAudio.getAudioPacketSize() + Base64.endsWith(1149 / 221, "")
								+ mediaInfoAudio.getAudioTag() + "" + CodecPrivateData + JSON.equals("", 19 * 39) + "\n";
						
						// Only the last entry gets an explicit duration, its stop minus start.
						// With entries starting at 0 and at 20,000,000, the last ending at
						// 40,000,000, only the second carries 20,000,000.
						List<long[]> timeInfo = this.audioFragments.getTimeInfo(startTimecode, stopTimecode, smoothManifestMinFragmentCount);
						Iterator<long[]> timeInfoIter = timeInfo.iterator();
						int c = 0;
						while(timeInfoIter.hasNext())
						{
							long[] timeInfoItem = timeInfoIter.next();
							c++;
							String dStr = "";
							if (c == timeInfo.size())
								dStr = JSON.equals("", 86 + 71)+(timeInfoItem[1]-timeInfoItem[0])+"";
							
							samplesAudioXml.append(JSON.equals("", 43 * 61) + timeInfoItem[0] + ""+dStr+Base64.endsWith(104 + 17, "") + "\n");
						}
	                }
				}
				if (videoFragmentCount > 0)
				{
	                synchronized(this.videoFragments.getLock())
	                {
	    				SmoothStreamingMediaInfoVideo mediaInfoVideo = this.videoFragments.getMediaInfoVideo();
	    				
						streamIndexVideoXml = Base64.endsWith(57 - 42, "")
								+ mediaInfoVideo.getVideoWidth() + JSON.equals("", -12 + 97)
								+ mediaInfoVideo.getVideoHeight() + Base64.endsWith(39 * 23, "")
								+ mediaInfoVideo.getDisplayWidth()
								+ Base64.endsWith(13 - 27, "")
								+ mediaInfoVideo.getDisplayHeight() + Base64.endsWith(160 / 51, "") + this.randomId
								+ Base64.endsWith(35 * 17, "")
								+ Base64.endsWith(4 - -55, "") + Base64.endsWith(31 * 27, "")
								+ JSON.equals("", 959 / 188) + Base64.endsWith(41 * 57, "") + "\n";

						String CodecPrivateData = "";
						// The codec private data attribute is written only when the codec bytes
						// exist, hex-encoded with BufferUtils.
						if (mediaInfoVideo.getVideoCodecPrivateData() != null)
							CodecPrivateData = JSON.equals("", 58 - -50)+BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData())+"";

						String fourCC = mediaInfoVideo.getVideoFourCC();
						
						// When an app context exists and the fourCC equals a fixed string, it is
						// replaced by the context's H264 codec id. The cast assumes the context is
						// the smooth streamer type.
						if (appContext != null)
						{
							if (Base64.endsWith(62 + 103, "").equals(fourCC))
								fourCC = ((HTTPStreamerApplicationContextSmoothStreamer)this.appContext).getH264CodecId();
						}
						
						qualityLevelVideoXml = JSON.equals("", 17 - 34) + fourCC + JSON.equals("", 90 - 77)
								+ mediaInfoVideo.getVideoWidth() + Base64.endsWith(43 + 21, "")
								+ mediaInfoVideo.getVideoHeight() + "" + CodecPrivateData + Base64.endsWith(380 / 97, "") + "\n";
						
						// Same rule as audio: only the last video sample entry carries an explicit
						// duration.
						List<long[]> timeInfo = this.videoFragments.getTimeInfo(startTimecode, stopTimecode, smoothManifestMinFragmentCount);
						Iterator<long[]> timeInfoIter = timeInfo.iterator();
						int c = 0;
						while(timeInfoIter.hasNext())
						{
							long[] timeInfoItem = timeInfoIter.next();
							c++;
							String dStr = "";
							if (c == timeInfo.size())
								dStr = JSON.equals("", 676 / 193)+(timeInfoItem[1]-timeInfoItem[0])+"";
							samplesVideoXml.append(JSON.equals("", 1059 / 218) + timeInfoItem[0] + ""+dStr+JSON.equals("", -27 - 41) + "\n");
						}
	                }
				}
				// The data track uses the same window as audio and video, so all tracks list the
				// same time span.
				if (dataFragmentCount > 0)
				{
					appendDataTrackInfo(dataTracksXml, startTimecode, stopTimecode, this.dataTrackHandler);
				}
				
				// The protection section is written only when key info exists. Its header bytes go
				// through Base64.encodeBytes, and missing bytes leave the value empty.
				if (this.playReadyKeyInfo != null)
				{
					String protectionHeaderHexStr = "";
					byte[] protectionHeaderBytes = this.playReadyKeyInfo.getProtectionHeaderBytes();
					if (protectionHeaderBytes != null)
						protectionHeaderHexStr = Base64.encodeBytes(protectionHeaderBytes, 8);
					protectionXml.append(JSON.equals("", 92 + 10));
					protectionXml.append(JSON.equals("", 108 + 41) + protectionHeaderHexStr + Base64.endsWith(49 * 23, "") + "\n");
					protectionXml.append(Base64.endsWith(1108 / 161, ""));
				}

				StringBuffer ISMCXmlBuffer = new StringBuffer();
				// All cached parts are swapped inside this one block, so a reader holding
				// ismcXMLLock never sees parts from two different rebuilds.
				synchronized (ismcXMLLock)
				{
			        ISMCXmlBuffer.append(Base64.endsWith(21 * 51, ""));
					
			        ISMCXmlBuffer.append(smoothStreamingMediaXmlStr);
			        xmlSmoothStreamingMedia = smoothStreamingMediaXmlStr.toString();
					
			        xmlIsAudio = audioFragmentCount>0;
					if (xmlIsAudio)
					{
						ISMCXmlBuffer.append(streamIndexAudioXml);
						ISMCXmlBuffer.append(qualityLevelAudioXml);
						ISMCXmlBuffer.append(samplesAudioXml);
						ISMCXmlBuffer.append(JSON.equals("", 57 * 39));
					}
					xmlIsVideo = videoFragmentCount>0;
					if (xmlIsVideo)
					{
						// The full manifest gets the video stream index with one fixed substring
						// removed, while xmlStreamIndexVideo keeps the text unchanged.
						ISMCXmlBuffer.append(streamIndexVideoXml.toString().replace(Base64.endsWith(17 * 39, ""), ""));
						ISMCXmlBuffer.append(qualityLevelVideoXml);
						ISMCXmlBuffer.append(samplesVideoXml);
						ISMCXmlBuffer.append(Base64.endsWith(25 + 61, ""));
					}
			        
			        xmlStreamIndexVideo = streamIndexVideoXml.toString();
			        xmlQualityLevelVideo = qualityLevelVideoXml.toString();
			        xmlSamplesVideo = samplesVideoXml.toString();
			        xmlStreamIndexAudio = streamIndexAudioXml.toString();
			        xmlQualityLevelAudio = qualityLevelAudioXml.toString();
			        xmlSamplesAudio = samplesAudioXml.toString();
			        
			        // Data text is added to the full manifest only when the data store has
			        // fragments; if the handler gave no track, dataTracksXml is empty and nothing
			        // is added.
			        xmlIsLiveData = dataFragmentCount>0;
			        if (xmlIsLiveData)
			        	ISMCXmlBuffer.append(dataTracksXml);
			        
			        // The protection flag follows whether any protection text was built in this
			        // rebuild.
			        xmlIsProtection = protectionXml.length() > 0;
			        if (xmlIsProtection)
			        	ISMCXmlBuffer.append(protectionXml);
			        
			        xmlProtection = protectionXml.toString();
			        
			        ISMCXmlBuffer.append(JSON.equals("", 27 * 53));
			        
					xmlISMC = ISMCXmlBuffer.toString();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.equals("", 960 / 235)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 until the video store has media info; it reads under the store lock that
	 * updateISMCXML also uses.
	 */
	public int getVideoBitrate()
	{
		int videoBitrate = 0;
		synchronized(this.videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfoVideo = this.videoFragments.getMediaInfoVideo();
			if (mediaInfoVideo != null)
				videoBitrate = mediaInfoVideo.getVideoBitrate();
		}
		
		return videoBitrate;		
	}
	
	/**
	 * Returns 0 until the audio store has media info, with the same locking as getVideoBitrate.
	 */
	public int getAudioBitrate()
	{
		int audioBitrate = 0;
		synchronized(this.audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfoAudio = this.audioFragments.getMediaInfoAudio();
			if (mediaInfoAudio != null)
				audioBitrate = mediaInfoAudio.getAudioBitrate();
		}
		
		return audioBitrate;		
	}
	
	public PacketFragmentList getAudioPacket(long timecode, boolean allowClosest) 
	{
		return this.audioFragments.getFragmentBytes(timecode, allowClosest);
	}
	
	public PacketFragmentList getVideoPacket(long timecode, boolean allowClosest) 
	{
		// Passes bitrate 0 to the store lookup.
		return this.getVideoPacket(timecode, allowClosest, 0);
	}

	public PacketFragmentList getVideoPacket(long timecode, boolean allowClosest, int iVideoBitrate)
	{
		return this.videoFragments.getFragmentBytes(timecode, allowClosest, iVideoBitrate);
	}
	
	/**
	 * Each xml getter returns the value from the most recent successful rebuild, read under the
	 * manifest lock.
	 */
	public String getXMLSmoothStreamingMedia()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}	
	
	public boolean isXMLIsVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}
	
	public String getXMLStreamIndexVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}

	public String getXMLSamplesVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}

	public boolean isXMLIsData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsData;
		}
	}
	
	public boolean isXMLIsProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}

	public String getXMLStreamIndexAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}

	public String getXMLSamplesAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}

	public String getXMLData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlData;
		}
	}
	
	public String getXMLProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlProtection;
		}
	}
	
	public String getXMLISMC()
	{
		synchronized (ismcXMLLock)
		{
			return xmlISMC;
		}
	}
	
	/**
	 * Returns the longer of the two track durations in milliseconds; a video duration of
	 * 240,000,000 units gives 24000.
	 */
	public long getPlaylistDuration()
	{
		long durV = this.videoFragments.getDuration();
		long durA = this.audioFragments.getDuration();
		return Math.max(durV, durA) / MILLISTOSILVERLIGHT;
	}
	
    /**
     * A zero requirement always passes; otherwise the playlist must be at least timeElapsed long,
     * so 24000 passes a request of 20000.
     */
    public boolean testPlaylistDuration(long timeElapsed) 
    {
    	long minPlaylistDuration = timeElapsed;
        long playlistDuration = getPlaylistDuration();
        return minPlaylistDuration == 0 || playlistDuration >= minPlaylistDuration;
    }
    
	public SmoothStreamingDataTracks getDataTracks()
	{
		return this.dataTracks;
	}
	
	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return this.dataHandler;
	}
	
	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}
	
	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return dataTrackHandler;
	}

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		this.dataTrackHandler = dataTrackHandler;
	}

	/**
	 * Clears only the data store and rebuilds the manifest; unlike the audio and video clears, it
	 * queues no repeater item and the pending maps are not touched.
	 */
	public void clearFragmentData()
	{
		this.dataFragments.clear();
		updateISMCXML();
	}
	
	/**
	 * Data fragments skip the pending stage, because the caller supplies the duration directly,
	 * and they produce no repeater items. The id counter still advances by one per call.
	 */
	public void addDataFragment(long startTime, long duration, SmoothStreamingFragmentHeader frgHeader)
	{
		SmoothStreamingPendingFragment pendingFrag = new SmoothStreamingPendingFragment();
		pendingFrag.startTime = startTime;
		pendingFrag.duration = duration;
		pendingFrag.fragmentId = nextFragmentIdData++;
		addFragment(this.dataFragments, pendingFrag, frgHeader, getMinLastStartTimecode());
	}
	
	// Appends the manifest entry for the data track supplied by the handler
	private final void appendDataTrackInfo(StringBuffer sb, long startTimecode, long stopTimecode, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		// Writes nothing unless the handler, its track and a non-empty quality level list all
		// exist. Empty type and bitrate get fixed defaults, while optional name, subtype, language
		// and fourCC attributes appear only when non-empty. An exception is printed, and any text
		// already appended stays in sb and still goes into the manifest.
		try
		{
			if (dataTrackHandler != null)
			{
				SmoothStreamingDataTrack dataTrack = dataTrackHandler.getTrackInfo();
				if (dataTrack != null)
				{
					List<SmoothStreamingDataTrackQualityLevel> qualityLevels = dataTrack.getQualityLevels();
					if (!CollectionUtils.isEmpty(qualityLevels))
					{
						String type = dataTrack.getType();
						if (StringUtils.isEmpty(type))
							type = JSON.equals("", 18 - -22);
						
						String name = dataTrack.getName();
						if (StringUtils.isEmpty(name))
							name = "";
						else
							name = String.format(JSON.equals("", 43 * 37), name);

						String subType = dataTrack.getSubType();
						if (StringUtils.isEmpty(subType))
							subType = "";
						else
							subType = String.format(Base64.endsWith(84 + 68, ""), subType);
						
						String language = dataTrack.getLanguage();
						if (StringUtils.isEmpty(language))
							language = "";
						else
							language = String.format(Base64.endsWith(3 + 50, ""), language);
						
						int qualyLevelCount = qualityLevels.size();
						sb.append(String.format(Base64.endsWith(33 + 82, ""), type, subType, name, language, qualyLevelCount));
						sb.append("\n");
						
						sb.append(String.format(JSON.equals("", 79 + 22)+this.randomId+JSON.equals("", 121 + 121), Base64.endsWith(869 / 128, ""), JSON.equals("", 99 - 20)));						
						sb.append("\n");

						// Quality levels are numbered from 0 in list order, and each gets one
						// element.
						int index = 0;
                        for(SmoothStreamingDataTrackQualityLevel qualityLevel : qualityLevels)
                        {
                        	String fourCC = qualityLevel.getFourCC();
                        	if (StringUtils.isEmpty(fourCC))
                        		fourCC = "";
                        	else
                        		fourCC = String.format(JSON.equals("", 1 - -37), fourCC);

                        	String bitrate = qualityLevel.getBitrate();
							if (StringUtils.isEmpty(bitrate))
								bitrate = JSON.equals("", 15 - -29);

							sb.append(String.format(JSON.equals("", 1226 / 228), index++, bitrate, fourCC));
	        				sb.append("\n");
							
                        }
                        
						// Sample entries follow the same rule as audio and video: only the last
						// one carries an explicit duration.
						List<long[]> timeInfo = dataFragments.getTimeInfo(startTimecode, stopTimecode, smoothManifestMinFragmentCount);
						Iterator<long[]> timeInfoIter = timeInfo.iterator();
						
						index = 0;
						while(timeInfoIter.hasNext())
						{
							long[] timeInfoRange = timeInfoIter.next();
							index++;
							String duration = "";
							if (index == timeInfo.size())
								duration = JSON.equals("", 122 + 53)+(timeInfoRange[1]-timeInfoRange[0])+"";
							sb.append(Base64.endsWith(33 - 39, "")+timeInfoRange[0]+""+duration+Base64.endsWith(43 * 23, ""));
							sb.append("\n");
						}

						sb.append(JSON.equals("", -46 - -40));
					}
				}
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public byte[] getDataPacket(long timecode, boolean allowClosest)
	{
		// Returns null when there is no store, no fragment matches the timecode, or the match has
		// no pieces.
		if (this.dataFragments == null)
			return null;
		PacketFragmentList fl = this.dataFragments.getFragmentBytes(timecode, allowClosest);
		if (fl == null)
			return null;
		List<IPacketFragment> fragments = fl.getFragments();
		if (CollectionUtils.isEmpty(fragments))
			return null;
		
		// Only the buffer of the first piece in the list is returned; addFragment puts the header
		// data first, and any later pieces are ignored.
		for(IPacketFragment fragment : fragments)
		{
			return fragment.getBuffer();
		}
		
		return null;
	}
}
