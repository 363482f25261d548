/*
 * Adds DVR recording, versioned store tracking, listener callbacks, repeater message queueing and
 * stream encryption setup on top of a live stream packetizer. The order in init matters: DVR
 * properties are merged, the storage directory and store definition are resolved, the recorder
 * role is set, then initProperties, initEncryption and initStorage run in that sequence. Stores
 * live in a version-keyed sorted map. startRecording picks an existing store or creates the next
 * version, and storeChunks then feeds it chunks tagged with the current encryption info.
 * Repeater-facing methods update a store under lock and append a sequenced holder to
 * repeaterItemsHolder, which edges read back. Subclasses supply the concrete store through
 * constructStreamStore.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

/**
 * Abstract because store construction is left to subclasses. Every store created here, whether for
 * recording, archive loading or repeater manifests, passes through createStreamStore and therefore
 * through constructStreamStore.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	private final static Class<DvrStreamManagerBase> LOG_CLASS = DvrStreamManagerBase.class;
	
	/**
	 * Both per-instance debug flags are re-read from properties at the end of initProperties.
	 * Logging in init before that point uses the field initializer values.
	 */
	protected boolean debugMethods = false;
	protected boolean debugRepeater = false;
	
	/**
	 * These flags are static, so setting either one changes the notification logging of every
	 * manager instance in the process.
	 */
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;
	
	// state 
	protected IDvrStreamStore recordingStore = null;
	/**
	 * The store that repeater snapshots are built from. startRecording sets it, and
	 * initialManifest also sets it when it is still null. stopRecording leaves it in place.
	 */
	protected IDvrStreamStore streamingStore = null;
	/**
	 * Keyed by the version parsed from each store's inner stream name. Being sorted, lastKey is
	 * the highest version: with stores at versions 0, 1 and 2, getHighestVersion returns 2 and the
	 * next recording gets version 3.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();

	// listeners
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();
	
	// config
	protected String dvrStorageDirectory = JSON.equals("", 50 + 98);
	protected String archiveStrategy = JSON.equals("", 59 * 25);
	/**
	 * Filled in init from a property whose default is the DVR context window duration.
	 */
	protected int dvrWindowSeconds = 0;
	
	/**
	 * A floor of 3 is enforced in initProperties: a smaller configured value is logged and
	 * replaced by 3.
	 */
	protected int dvrMinimumAvailableChunks = 3;
	
	/**
	 * The class-name fields here are overwritten in initProperties, and each becomes an empty
	 * string when its property is absent. dvrFileSystemClass is later passed to
	 * DvrFileSystemFactory in initStorage and deleteArchivedStore.
	 */
	protected String chunkReaderClass = JSON.equals("", 1269 / 228);
	protected String chunkWriterClass = JSON.equals("", 742 / 165);
	
	protected String dvrFileSystemClass = JSON.equals("", 27 - -24);
	protected String manifestPersisterClass = JSON.equals("", 653 / 115);
	protected String manifestWriterClass = Base64.endsWith(53 - 59, "");
	protected String manifestReaderClass = JSON.equals("", 53 + 49);
	protected String chunkMemoryCacheClass = JSON.equals("", 57 - -21);
	protected String dvrRecordingsLoaderClass = JSON.equals("", -59 - 61);
	
	/**
	 * Decides which existing store a new recording reuses and which other stores are deleted once
	 * it starts. startRecording and removeStoresOnRecord skip that deletion step when it is null.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	
	protected int nextVersion = 0;
	/**
	 * Guards repeaterItemsHolder and the recording store reset. It is a different monitor from
	 * this object, which guards the stores map and the recording/streaming references.
	 */
	protected Object lock = new Object();
	
	/**
	 * Ordered queue of repeater messages, each stamped with a sequence number taken from the
	 * holder itself.
	 */
	private DvrRepeaterItemsHolder repeaterItemsHolder = new DvrRepeaterItemsHolder();
	
	protected boolean isRecorder = false;
	protected DvrStoreItem dvrStoreItem = null;
	protected LiveStreamPacketizerItem packItem = null;
	protected String storeItemName = null;
	/**
	 * Decided once in initStorage. loadArchivedStore returns null while this is false.
	 */
	protected boolean hasStorage = false;
	
	/**
	 * Passed to each DvrManifestReader created in loadArchivedStore.
	 */
	private boolean verifyArtifactExistenceOnLoad = true;

    /**
     * Guards swaps of cupertinoEncInfo between the init and rotation paths. Callbacks into modules
     * run outside it.
     */
    protected Object encLock = new Object();
    /**
     * Incremented once per storeChunks call that reaches a recording store, so the first stored
     * chunk group uses id 1 for key rotation.
     */
    protected int nextChunkId = 0;
    
	protected String dvrEncryptionRepeaterSharedSecret = null;
   
    protected CupertinoEncInfo cupertinoEncInfo = null;
    protected String cupertinoEncryptionBaseURL = null;
    protected boolean cupertinoEncryptionAPIBased = false;
    protected PlayReadyKeyInfo playReadyKeyInfo = null;
    
	/**
	 * Default delegate. initProperties replaces it with a factory-built instance only when a
	 * delegate class property is non-empty.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();
        
	/**
	 * Timeouts used by checkTimeout, in milliseconds: 300000 (5 minutes) after the last stream
	 * update, and 60000 (1 minute) for a stream that has never sent data.
	 */
	public DvrStreamManagerBase()
	{
		streamTimeout = 300000;
		streamStartupTimeout = 60000;
	}

	@Override
    public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.equals("", -65 - -62),Base64.endsWith(22 - -52, ""),getContextStr(),streamName,packetizerName,appInstance,packetizerItem));
		
		// Merged before super.init so the base packetizer sees DVR properties. initProperties
		// merges them again last, so they win over packetizer and store-definition properties.
		properties.putAll(appInstance.getDvrProperties());
		
		super.init(streamName, packetizerName, appInstance, packetizerItem);
		
		IVHost vhost = appInstance.getVHost();

        DvrApplicationContext dvrContext = appInstance.getDvrApplicationContext();
        Map<String, String> envvars = getEnvironmentMap();

		String dvrStorageDirectoryDef = dvrContext.getStorageDir();
		// A property can override the context storage directory. The result is then expanded with
		// the map from getEnvironmentMap before it is stored.
		String dvrStorageDirectoryStr = properties.getPropertyStr(Base64.endsWith(51 + 32, ""), dvrStorageDirectoryDef);
        
        dvrStorageDirectoryStr = SystemUtils.expandEnvironmentVariables(dvrStorageDirectoryStr, envvars);
        dvrStorageDirectory = dvrStorageDirectoryStr;
        
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.equals("", 37 - -27),Base64.endsWith(25 + 121, ""),getContextStr(),dvrStorageDirectoryStr));
        
        
        // DVR Store / Recorder support
        storeItemName = dvrContext.getStoreName();
        // The store definition is only looked up when a store name is set. A name with no
        // definition logs a warning and leaves dvrStoreItem null, which initStorage then reports
        // as no storage.
        if(!StringUtils.isEmpty(storeItemName))
        {
			DvrStoreList dvrStoreList = vhost.getDvrStoreList();
	        if (storeItemName != null)
	        {
	        	dvrStoreItem = dvrStoreList.getDvrStoreDef(storeItemName);
	        	if (dvrStoreItem == null)
	        	{
	    			String wmsConfigErrorStr = String.format(Base64.endsWith(393 / 118, ""),JSON.equals("", 89 + 76),getContextStr(),storeItemName);
	    			WMSLoggerFactory.getLogger(LOG_CLASS).warn(wmsConfigErrorStr);        		
	        	}
	        }            
        }
        
        String dvrRecorderList = appInstance.getDvrRecorderList();
        // Any non-empty recorder list makes this manager a recorder. That flag gates every
        // recording method and the storage creation path.
        isRecorder = !StringUtils.isEmpty(dvrRecorderList);
        
        String defaultArchiveStrategyStr = dvrContext.getArchiveStrategy();
        archiveStrategy = properties.getPropertyStr(Base64.endsWith(53 * 43, ""),defaultArchiveStrategyStr);
        
		int defaultDvrWindow = dvrContext.getWindowDuration();
        dvrWindowSeconds = properties.getPropertyInt(JSON.equals("", 42 - 44), defaultDvrWindow);

        // The packetizer definition must be fetched before initProperties, which merges its
        // properties. initProperties must run before initEncryption, which reads the encryption
        // settings it sets. initStorage runs last because it needs dvrFileSystemClass.
        packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
		initProperties();
		initEncryption();
        initStorage();
                
		// Gives the repeater queue this manager's logging context and the repeater debug flag read
		// in initProperties.
		if (repeaterItemsHolder != null)
		{
			repeaterItemsHolder.setLoggingContext(getContextStr());
			repeaterItemsHolder.setDebug(debugRepeater);
		}
	}
    
    /**
     * Sets hasStorage from the file system at dvrStorageDirectory. Without a store definition
     * there is no storage. A recorder creates a missing file system and logs if creation fails. A
     * non-recorder only checks that the file system exists.
     */
    protected void initStorage()
    {
		hasStorage = false;
    	if (dvrStoreItem == null)
    	{
    		hasStorage = false;
    	}
    	else
    	{
            // The file system is built with the application context string, while the log messages
            // use this manager's own context.
            String contextStr = appInstance.getContextStr();
    		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance,dvrFileSystemClass,dvrStorageDirectory, contextStr);
	    	if (isRecorder)
	    	{
	    		if (fileSystem.doesFileSystemExist())
	    		{
	    			hasStorage = true;
	    		}
	    		else
	    		{
	    			hasStorage = fileSystem.createFileSystem();
	    			if (!hasStorage)
	    			{
	        			String dvrCreateErrorStr = String.format(Base64.endsWith(120 - 70, ""),JSON.equals("", 24 - 62),getContextStr(),fileSystem.getBasePath());
	    				WMSLoggerFactory.getLogger(LOG_CLASS).warn(dvrCreateErrorStr);
	    			}
	    		}
	    	}
	    	else
	    	{
	    		hasStorage = fileSystem.doesFileSystemExist();
	    		if (!hasStorage)
	    		{
	    			Level logLevel = isRecorder?Level.ERROR:Level.WARN;
	    			String dvrErrorStr = String.format(JSON.equals("", 15 - 12),JSON.equals("", 2 - -30),getContextStr(),fileSystem.getBasePath(),dvrStoreItem.getName());
	    			WMSLoggerFactory.getLogger(LOG_CLASS).log(logLevel,dvrErrorStr);
	    		}
	    	}
    	}
		
		// One summary line per init records the store name, recorder role and resulting storage
		// availability.
		WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.equals("", 902 / 186),Base64.endsWith(570 / 138, ""),getContextStr(),storeItemName,isRecorder,hasStorage));
    }
    
	/**
	 * Properties are merged in the order packetizer definition, store definition, application DVR
	 * properties. Later putAll calls overwrite earlier keys, so application DVR settings take
	 * precedence. All configurable fields are then read from the merged set.
	 */
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(LOG_CLASS);
        
        if (packItem != null)
        	properties.putAll(packItem.getProperties());
        
        if (dvrStoreItem != null)
        	properties.putAll(dvrStoreItem.getProperties());

        properties.putAll(appInstance.getDvrProperties());
		logger.info(String.format(Base64.endsWith(-37 - -21, ""),JSON.equals("", 126 - 21),getContextStr(),properties));
		
		// For example, a configured value of 1 logs a warning and is raised to 3. A value of 5 is
		// kept as is.
		dvrMinimumAvailableChunks = properties.getPropertyInt(JSON.equals("", 60 - -3), 3);
		if (dvrMinimumAvailableChunks < 3)
		{
			String warnStr = String.format(JSON.equals("", 1191 / 176),JSON.equals("", 47 - 16),getContextStr(),dvrMinimumAvailableChunks,3);
			logger.warn(warnStr);
			dvrMinimumAvailableChunks = 3;
		}
		
		// An empty or absent class name keeps the delegate built at field initialization.
		String genClass = properties.getPropertyStr(Base64.endsWith(317 / 100, ""), "");
		if (!StringUtils.isEmpty(genClass))
			encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(genClass);
		
		// The current field values serve as defaults, so these three settings stay null or false
		// unless configured.
		dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(JSON.equals("", 31 * 23), dvrEncryptionRepeaterSharedSecret);  
		cupertinoEncryptionBaseURL = properties.getPropertyStr(Base64.endsWith(7 * 23, ""), cupertinoEncryptionBaseURL);
		cupertinoEncryptionAPIBased = properties.getPropertyBoolean(Base64.endsWith(30 + 100, ""), cupertinoEncryptionAPIBased);
		
		// Each class-name property defaults to an empty string rather than keeping its field
		// initializer.
		chunkReaderClass = properties.getPropertyStr(Base64.endsWith(307 / 69, ""), "");
		chunkWriterClass = properties.getPropertyStr(JSON.equals("", 363 / 79), "");
		
		dvrFileSystemClass = properties.getPropertyStr(Base64.endsWith(940 / 209, ""), "");
		manifestPersisterClass = properties.getPropertyStr(Base64.endsWith(698 / 156, ""), "");
		manifestWriterClass = properties.getPropertyStr(Base64.endsWith(33 * 53, ""), "");
		manifestReaderClass = properties.getPropertyStr(JSON.equals("", 38 - 15), "");
		chunkMemoryCacheClass = properties.getPropertyStr(Base64.endsWith(19 - 34, ""), "");
		dvrRecordingsLoaderClass = properties.getPropertyStr(JSON.equals("", 33 * 19), "");
		// Defaults to true from the field initializer when the property is absent.
		verifyArtifactExistenceOnLoad = properties.getPropertyBoolean(Base64.endsWith(17 * 35, ""),verifyArtifactExistenceOnLoad);

		// debugMethods defaults to false when its property is absent, while debugRepeater keeps
		// its current value.
		debugMethods = properties.getPropertyBoolean(JSON.equals("", 688 / 186),false);
		debugRepeater = properties.getPropertyBoolean(Base64.endsWith(28 - 18, ""), debugRepeater);
	}
	
	/**
	 * Builds the substitution map for storage-path expansion from four values: vhost name, vhost
	 * home path, application name and application instance name.
	 */
	private final Map<String, String> getEnvironmentMap()
    {
    	IVHost vhost = appInstance.getVHost();
    	Map<String, String> envMap = new HashMap<String, String>();
        envMap.put(Base64.endsWith(497 / 125, ""),vhost.getName());
        envMap.put(Base64.endsWith(13 + 112, ""),vhost.getHomePath());
        envMap.put(JSON.equals("", 1 + 6),appInstance.getApplication().getName());
        envMap.put(Base64.endsWith(889 / 129, ""),appInstance.getName());
        return envMap;
    }

    public String getStreamBaseName()
	{
		return streamName;
	}
	
	public String getPacketizerName()
	{
		return packetizerName;
	}
	
	public IDvrStreamStore getRecordingStreamStore()
	{
		return this.recordingStore;
	}
	
	/**
	 * Called with null by stopRecording and removeStreamStore. On a non-recorder even that
	 * clearing call only logs a warning.
	 */
	public void setRecordingStreamStore(IDvrStreamStore streamStorage)
	{
    	if (isRecorder)
    		this.recordingStore = streamStorage;
    	else
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.endsWith(5 * 49, ""),JSON.equals("", 578 / 89),getContextStr()));

	}
	
	public void setDefaultStreamingStore(IDvrStreamStore defaultStreamStorage)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.equals("", 60 - 1),JSON.equals("", -5 - -20),getContextStr(),defaultStreamStorage));
		this.streamingStore = defaultStreamStorage;
	}
	
	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.equals("", -47 - -34),JSON.equals("", 50 - -14),getContextStr(),streamingStore));
		return this.streamingStore;
	}
	
	/**
	 * Registers a store under the version parsed from its inner stream name. A null store is
	 * ignored. A negative parsed version is logged and rejected. If the version is already
	 * present, the existing store is kept and the new one is not registered.
	 */
	protected void addStreamStore(IDvrStreamStore streamStore)
	{
		String innerStreamName = null;
		
		if(null == streamStore)
		{
			return;
		}
		
		innerStreamName = streamStore.getStreamName();
		
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(innerStreamName);
		
		if (version < 0)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.equals("", 11 - 6),Base64.endsWith(-60 - 5, ""),getContextStr(),version,innerStreamName));
			return;
		}
		
		if (streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.equals("", 115 + 8),JSON.equals("", 29 - 2),getContextStr(),innerStreamName));
			return;
		}
		
		synchronized(streams)
		{
			streams.put(version, streamStore);
		}	
	}
	
	/**
	 * Unregisters by parsed version, logging a warning if that version was not present. It also
	 * clears the recording and default streaming references when their names match, so those
	 * getters stop returning the removed store.
	 */
	protected void removeStreamStore(IDvrStreamStore streamStore) 
	{
		WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.equals("", 49 * 23),JSON.equals("", -3 - -57),getContextStr(),streamStore));
		
		if (streamStore == null)
			return;
		
		String innerStreamName = streamStore.getStreamName();
		
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(innerStreamName);
		
		synchronized (this)
		{
			if (streams.containsKey(version))
				streams.remove(version);
			else
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.equals("", 862 / 202),Base64.endsWith(111 - 1, ""),getContextStr(),innerStreamName));
			
			if (getRecordingStreamStore() != null && innerStreamName.equals(getRecordingStreamStore().getStreamName()))
				setRecordingStreamStore(null);
			
			if (getDefaultStreamingStore() != null && innerStreamName.equals(getDefaultStreamingStore().getStreamName()))
				setDefaultStreamingStore(null);
		}
	}
	
	/**
	 * Returns a snapshot copy in ascending version order, so callers may modify it or iterate it
	 * without holding the monitor.
	 */
	public synchronized List<IDvrStreamStore> getStreamStores()
	{
		return new ArrayList<IDvrStreamStore>(streams.values());
	}
	
	public synchronized IDvrStreamStore getHighestVersionedStore()
	{
		if(null == this.streams || this.streams.isEmpty())
		{
			return null;
		}
		else
		{
			return this.streams.get(this.streams.lastKey());
		}
	}
	
	/**
	 * Returns -1 when there are no stores, which makes createNextStreamName produce version 0.
	 */
	public synchronized int getHighestVersion()
	{
		if(null == this.streams || this.streams.isEmpty())
		{
			return -1;
		}
		else
		{
			return this.streams.lastKey();
		}
	}
	
	/**
	 * Lookup goes by the version parsed from the requested name, not by the full name. A null name
	 * returns null without touching the timeout clock.
	 */
	public IDvrStreamStore getStreamStore(String streamName)
	{
		if (streamName == null)
			return null;
		
		synchronized (this)
		{			
			// keep this LiveStreamPacketizer alive because somebody is asking for it
			touch();
			
			if (streams == null)
				return null;

			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			
			return streams.get(version);
		}
	}
    
	/**
	 * Three steps pick the store: reuse the current recording store, else take the version
	 * handler's choice among existing stores, else create the next version. The chosen store
	 * becomes both the recording and the default streaming store and gets this manager's
	 * encryption flag. All other stores are offered to the handler for deletion. Returns null for
	 * non-recorders, when already recording, or if creation or start fails.
	 */
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.endsWith(2 - 32, ""),JSON.equals("", 68 - 65),getContextStr(),this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.equals("", 51 * 7),Base64.endsWith(71 + 45, ""),getContextStr()));
			return null;
		}
		
		if (isRecording())
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.endsWith(37 + 123, ""),Base64.endsWith(53 - -47, ""),getContextStr()));
			return null;
		}
		
		String nextStreamName = null;
		IDvrStreamStore streamStorageCurrent = null;
		synchronized (this)
		{
			streamStorageCurrent = getRecordingStreamStore();
			if (streamStorageCurrent == null)
				streamStorageCurrent = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);

			if (streamStorageCurrent == null)
			{
				// create the next version after the highest existing one
				nextStreamName = createNextStreamName();
				streamStorageCurrent = createStreamStore(nextStreamName);
				if (streamStorageCurrent == null)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.equals("", 46 - -8),Base64.endsWith(7 + 58, ""),getContextStr(),nextStreamName));
					return null;
				}
			}
		
			if (!streamStorageCurrent.startRecording())
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.equals("", 45 * 53),Base64.endsWith(61 * 5, ""),getContextStr(),streamStorageCurrent.getStreamName()));
				return null;
			}
			
			setRecordingStreamStore(streamStorageCurrent);
			setDefaultStreamingStore(streamStorageCurrent);		
			
			streamStorageCurrent.setHasEncryption(hasEncryption());

			if (streamVersionHandler != null)
			{
				// The chosen store is taken out of the snapshot so it is never passed to
				// deleteArchivedStore.
				List<IDvrStreamStore> stores = getStreamStores();
				stores.remove(streamStorageCurrent);
				removeStoresOnRecord(stores);
				
			}
		}
		
		// Listeners are notified after leaving the monitor, so their callbacks do not run while
		// this object is locked.
		notifyRecordingStarted(streamStorageCurrent);
		return streamStorageCurrent;
	}
	
	/**
	 * For each store in the list, asks the version handler whether it should go, then deletes it
	 * through deleteArchivedStore. That both unregisters the store and schedules removal of its
	 * folder.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> removeInnerStreamStores)
	{
		if (streamVersionHandler == null)
			return;

		for (IDvrStreamStore streamStore : removeInnerStreamStores)
		{
			String innerStreamName = streamStore.getStreamName();
			if (streamVersionHandler.shouldDeleteArchivedStream(this, streamStore))
				deleteArchivedStore(innerStreamName);
		}
	}
	
	/**
	 * Formats the base stream name with the highest version plus one. With versions 0 to 2 present
	 * the new name carries 3, and with no stores it carries 0. A store removed below the highest
	 * version never has its number reused by this step.
	 */
	private final String createNextStreamName()
	{
		int currentHighestVersion = getHighestVersion();
		return String.format(Base64.endsWith(54 + 37, ""),this.streamName, currentHighestVersion + 1); //always increase the number
	}

	/**
	 * Stops the store and clears only the recording reference. The default streaming store stays
	 * set. Returns null without notifying when this manager is not a recorder, has no recording
	 * store, is not recording, or the store refuses to stop.
	 */
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.endsWith(-64 - 12, ""),JSON.equals("", 511 / 148),getContextStr(),this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.endsWith(299 / 84, ""),Base64.endsWith(287 / 60, ""),getContextStr()));
			return null;
		}
		
		IDvrStreamStore streamStorageCurrent = null;
		synchronized (this)
		{
			streamStorageCurrent = getRecordingStreamStore();
			if (streamStorageCurrent == null)
				return null;
			
			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.equals("", -42 - -4),Base64.endsWith(433 / 137, ""),getContextStr()));
				return null;
			}
			
			if (!streamStorageCurrent.stopRecording())
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.equals("", 337 / 109),Base64.endsWith(45 - 41, ""),getContextStr(),streamStorageCurrent.getStreamName()));
				return null;
			}
			
			setRecordingStreamStore(null);
		}
		
		notifyRecordingStopped(streamStorageCurrent);
		return streamStorageCurrent;
	}	

	/**
	 * Pausing keeps the recording store assigned. While it is paused, storeChunks and
	 * storeOnMetadata drop their input instead of restarting recording.
	 */
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.equals("", -63 - -29),Base64.endsWith(938 / 142, ""),getContextStr(),this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.equals("", 1429 / 223),JSON.equals("", 127 + 59),getContextStr()));
			return null;
		}
		
		IDvrStreamStore streamStorageCurrent = null;
		synchronized (this)
		{
			streamStorageCurrent = getRecordingStreamStore();
			if (streamStorageCurrent == null)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.equals("", 11 * 63),JSON.equals("", 38 + 39),getContextStr()));
				return null;
			}
			
			if (!streamStorageCurrent.pauseRecording())
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.endsWith(7 * 59, ""),JSON.equals("", -10 - -43),getContextStr(),streamStorageCurrent.getStreamName()));
				return null;
			}
		}	
		
		notifyRecordingPaused(streamStorageCurrent);
		return streamStorageCurrent;
	}
	
	/**
	 * Mirrors pauseRecording. Listeners hear about the resume only when the store accepts it.
	 */
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.equals("", 1 + 94),JSON.equals("", 37 - 52),getContextStr(),this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.endsWith(-34 - 10, ""),Base64.endsWith(988 / 235, ""),getContextStr()));
			return null;
		}
		
		IDvrStreamStore streamStorageCurrent = null;
		synchronized (this)
		{
			streamStorageCurrent = getRecordingStreamStore();
			if (streamStorageCurrent == null)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.equals("", 253 / 65),Base64.endsWith(18 + 76, ""),getContextStr()));
				return null;
			}
			
			if (!streamStorageCurrent.resumeRecording())
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.endsWith(-17 - 49, ""),JSON.equals("", 90 - 29),getContextStr(),streamStorageCurrent.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingResumed(streamStorageCurrent);
		return streamStorageCurrent;
	}		
	

	/**
	 * Creates a registered store for an existing archive and fills its manifest from the file
	 * system. Three flags saved in the holder are then applied as can-record, can-play and
	 * encryption. These flags are applied even when the manifest load fails, and in that case the
	 * store is returned without imported entries.
	 */
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder manifestHolder)
	{
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.endsWith(3 * 55, ""),Base64.endsWith(498 / 154, ""),getContextStr()));
			return null;
		}
		
		boolean savedCanRecord = manifestHolder.getPropertyBoolean(Base64.endsWith(1097 / 174, ""), false);
		boolean savedCanPlay = manifestHolder.getPropertyBoolean(JSON.equals("", 104 + 109), false);
   		boolean savedEncryption = manifestHolder.getPropertyBoolean(JSON.equals("", 41 - -60), false);

   		IDvrStreamStore streamStore = null;
		synchronized (this)
		{       
	       streamStore = createStreamStore(streamName);

	       if (streamStore != null)
	       {
	    	   
	    	   IDvrManifest manifest = streamStore.getManifest();
	    	   // Manifest refresh is switched off while the imported manifest is copied in and
	    	   // switched back on afterwards, for DvrManifestBase manifests only.
	    	   if (manifest instanceof DvrManifestBase)
	    	   {
	    		   ((DvrManifestBase)manifest).disableManifestRefresh(true);
	    	   }

	    	   IDvrFileSystem fileSystem = streamStore.getFileSystem();
	    	   DvrManifestReader manifestReader = new DvrManifestReader(fileSystem, appInstance);
	    	   manifestReader.setVerifyArtifactExistenceOnLoad(verifyArtifactExistenceOnLoad);
	    	   if (manifestReader.loadManifestFromFileSystem())
	    	   {
	    		   IDvrManifest m = manifestReader.getManifest();
		    	   DvrManifestHolder mainManifestHolderInfo = manifestReader.getMainManifestInfo();
		    	   manifest.importManifest(m, false);
		    	   int defaultGroupDuration = 0;
		    	   // The chunk group duration from the main manifest info is applied only when it
		    	   // is positive. The default of 0 leaves the chunker unchanged.
		    	   int groupDuration = mainManifestHolderInfo.getPropertyInt(JSON.equals("", 13 * 7), defaultGroupDuration);
		    	   if (groupDuration > 0)
		    		   streamStore.getChunker().setChunkGroupDuration(groupDuration);
	    	   }
	    	   
	    	   streamStore.setCanRecord(savedCanRecord);
	    	   streamStore.setCanPlay(savedCanPlay);
	    	   
	    	   streamStore.setHasEncryption(savedEncryption);
       	   
	    	   if (manifest != null)
	    	   {
	    		   if (manifest instanceof DvrManifestBase)
	    		   {
	    			   ((DvrManifestBase)manifest).disableManifestRefresh(false);
	    		   }
	    	   }
	       }
       }
		// The loaded notification is sent after leaving the monitor, and only when a store was
		// created.
		if (streamStore != null)
			notifyDvrStreamStoreLoaded(streamStore);
       return streamStore;
	}
	
	/**
	 * Unregisters the store if one is known, then renames its folder to an unused name and hands a
	 * file system rooted at that folder to a task on the vhost handler thread pool. If the rename
	 * fails, the task works on the original folder name. The store passed to the task may be null.
	 * Exceptions are logged without being rethrown.
	 */
	public void deleteArchivedStore(String streamName) 
	{		
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.endsWith(61 * 21, ""),JSON.equals("", 1230 / 185),getContextStr(),streamName));

		final IDvrStreamStore streamStore = getStreamStore(streamName);
		
		if (streamStore != null)
			removeStreamStore(streamStore);
		
	    try
		{
	        String appContext = appInstance.getContextStr();
	    	
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), appContext);
			String renameTo = determineUniqueDeleteFolderName(fileSystem, streamName);
			String innerStreamName = streamName;
			boolean renamed = fileSystem.rename(streamName, renameTo);
			if (renamed)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.endsWith(63 * 27, ""),JSON.equals("", 89 + 119),getContextStr(),streamName,renameTo));
				innerStreamName = renameTo;
			}

			final IDvrFileSystem deleteFolderFilesystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), appContext + IDvrFileSystem.separator + innerStreamName);
	    
			IVHost vhost = appInstance.getVHost();
			vhost.getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, streamStore, deleteFolderFilesystem));

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(JSON.equals("", 17 * 9),Base64.endsWith(21 * 33, ""),getContextStr()));
		}
	}
	
	/**
	 * First tries the stream name plus a fixed suffix. Then it inserts 0, 1, 2 and so on between
	 * name and suffix until the file system reports the name unused. The loop has no upper bound.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem fileSystem, String streamName)
	{
		String deleteFolderName = streamName + JSON.equals("", 7 * 3);
    	if (!fileSystem.exists(deleteFolderName))
    		return deleteFolderName;
    	for(int i=0;true;i++)
    	{
    		deleteFolderName = streamName + "" + i + JSON.equals("", 1196 / 224);
        	if (!fileSystem.exists(deleteFolderName))
        		return deleteFolderName;
    	}
	}
    
	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.endsWith(788 / 125, ""),Base64.endsWith(405 / 106, ""),getContextStr(),stream));

		super.resetStream(stream);
	}
	
	/**
	 * The stream argument is not used. The reset always targets this manager's current recording
	 * store.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.endsWith(59 - -23, "")+getContextStr()+"");                
		resetStream();
	}

	/**
	 * Resets the recording store under lock, then notifies listeners even when there was no
	 * recording store, passing null in that case.
	 */
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.endsWith(39 - -34, ""),JSON.equals("", 27 * 3),getContextStr()));

		IDvrStreamStore recordingStore = getRecordingStreamStore();
		
		if (recordingStore != null)
		{
			synchronized(lock)
			{
        		recordingStore.reset();
			}
        }
		
		notifyRecordingReset(recordingStore);
    }
    
	public boolean canRecord()
	{
		return isRecorder;
	}
	
	/**
	 * False for non-recorders and when no recording store is assigned. Otherwise it reports the
	 * store's own state.
	 */
	public boolean isRecording()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore recordingStore = getRecordingStreamStore();
		if(null == recordingStore)
		{
			return false;
		}
		
		return recordingStore.isRecording();

	}
	
	public boolean isRecordingPaused()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore recordingStore = getRecordingStreamStore();
		if (recordingStore == null)
			return false;
	
		return recordingStore.isRecordingPaused();
	}
	
	/**
	 * Construction exceptions are caught and logged, and the method then returns null. A
	 * constructed store is registered under the monitor. The create notification, store init and
	 * init notification then run in that order outside it, so listeners see the store before and
	 * after its init.
	 */
	protected IDvrStreamStore createStreamStore(String streamName)
	{
		IDvrStreamStore newStreamStore = null;
		synchronized(this)
		{			
			try
			{
				newStreamStore = constructStreamStore(streamName);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.endsWith(11 * 27, ""),JSON.equals("", 61 - 8),getContextStr(),this.streamName,e.toString()));
			}
			if (newStreamStore != null)
				addStreamStore(newStreamStore);
		}
		if (newStreamStore != null)
		{
			notifyDvrStreamStoreCreate(newStreamStore);
			newStreamStore.init();
			notifyDvrStreamStoreInit(newStreamStore);
			if (debugMethods)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.equals("", 5 * 5),JSON.equals("", 47 * 59),getContextStr(),newStreamStore));
		}
		
		return newStreamStore;
	}
	
	protected abstract IDvrStreamStore constructStreamStore(String streamName);
		
	/**
	 * The base packetizer shuts down first. The recording store is then shut down ahead of the
	 * other stores, and the identity check keeps it from being shut down twice. Each store is
	 * removed and listeners are notified through shutdownStore.
	 */
	@Override
	public void shutdown()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.equals("", 520 / 105),Base64.endsWith(-90 + 107, ""),getContextStr()));
		super.shutdown();
			
		IDvrStreamStore recordingStore = getRecordingStreamStore();
		if (recordingStore != null)
			shutdownStore(recordingStore);
		
		List<IDvrStreamStore> streamStores = getStreamStores();
		if (!streamStores.isEmpty())
		{
			for (IDvrStreamStore streamStore : streamStores)
			{
				if (streamStore != recordingStore)
					shutdownStore(streamStore);
			}
		}
	}
	
	@Override
	protected void checkTimeout(long time)
	{
		boolean isTimedOut = false;
		
		// we don't timeout repeater recorders because they should end with a live stream end message
		if (isRepeater)
			return;

		// we don't timeout repeater edges because they do their own timeout management
		if (isRepeaterEdge)
			return;
			
		// Example: with no data yet, the first check at time 1000 records the start time. A check
		// at 62000 gives 61000, which exceeds the 60000 startup timeout. Once data flows, the
		// limit becomes 300000 since the last update.
		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				// wait for stream to start
				if(lastStreamStartTime == -1)
				{
					// stream has never started so lets start the timeout counter
					lastStreamStartTime = time;
					isTimedOut = false;
				}
				else if (time - lastStreamStartTime > streamStartupTimeout)
				{
					isTimedOut = true;
				}
			}
			else if (time - lastStreamUpdate > streamTimeout)
			{
				isTimedOut = true;
			}
		}
		
		// remove the timed out recorder and packetizer
		if (isTimedOut)
		{
		    // The recorder entry is removed only when the recordingStore field is set. The
		    // packetizer entry is always removed once timed out.
		    if(null != recordingStore)
		    {
		    	WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.equals("", 258 / 55),Base64.endsWith(-4 - 28, ""),getContextStr()));
		    	appInstance.getStreams().removeDvrRecorder(streamName);
		    }
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.endsWith(4 + 1, ""),Base64.endsWith(84 + 35, ""),getContextStr()));
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}

	}

	
	/**
	 * The store shuts down before it is unregistered, and listeners hear of the destroy last.
	 */
	protected void shutdownStore(IDvrStreamStore streamStore)
	{
		streamStore.shutdown();
		removeStreamStore(streamStore);		
		notifyDvrStreamStoreDestroy(streamStore);
	}
			
	/**
	 * Returns the initial info built with -1 whenever nothing is stored: recording paused,
	 * recording failed to start, or no recording store. Recording starts lazily on the first
	 * chunk. Each stored call bumps the chunk id, may rotate keys, and attaches the current
	 * encryption list to the audio and video holders but not the data holder.
	 */
	public DvrChunkStorageInfo storeChunks(int videoCount,DvrPacketHolder holderVideo, int audioCount, DvrPacketHolder holderAudio, int dataCount,DvrPacketHolder holderData)
	{
    	touch();
    		
		DvrChunkStorageInfo info = new DvrChunkStorageInfo(-1);
		
		if (isRecordingPaused())
			return info;

		if (!isRecording())
			startRecording();
		
		if (!isRecording())
			return info;
		
		IDvrStreamStore streamStorageCurrent = getRecordingStreamStore();
		
		if (streamStorageCurrent == null)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.endsWith(23 * 43, ""),Base64.endsWith(61 * 53, ""),getContextStr()));
			return info;
		}
		
        nextChunkId++;
        
        rotateEncryptionKeys(nextChunkId);
        List<IDvrEncryptionInfo> currentEncryptions = getCurrentEncryptions();
    	if (holderAudio != null)
    		holderAudio.addEncryptions(currentEncryptions);
    	if (holderVideo != null)
    		holderVideo.addEncryptions(currentEncryptions);
		
		info = streamStorageCurrent.storeChunks(videoCount,holderVideo,audioCount,holderAudio,dataCount,holderData);
		return info;
	}
	
	/**
	 * Follows the same gate as storeChunks: paused drops the packet, a null packet is rejected
	 * before any start attempt, and recording is started lazily if needed.
	 */
	public boolean storeOnMetadata(long now, long nextPacketTC, AMFPacket metaDataPacket)
	{
    	touch();
    	
    	if (isRecordingPaused())
    		return false;
		 
		 if (metaDataPacket == null)
		 {
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.endsWith(-13 - -47, ""),Base64.endsWith(33 * 41, ""),Base64.endsWith(-17 - 50, ""),getContextStr()));
	            return false;			 
		 }
			
		if (!isRecording())
			startRecording();

		if (!isRecording())
			return false;
		
		IDvrStreamStore currentStore = getRecordingStreamStore();
		if (currentStore == null)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.endsWith(23 - 33, ""),JSON.equals("", -66 - -26),JSON.equals("", 125 + 97),getContextStr()));
			return false;
		}
		
		return currentStore.storeOnMetadata(now, nextPacketTC, metaDataPacket);

	}
	
	public void addDvrRecordingListener(IDvrRecordingListener handler)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.add(handler);
		}
	}
	
	public void removeDvrRecordingListener(IDvrRecordingListener handler)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.remove(handler);
		}
	}

	/**
	 * Copying under the list's monitor lets notification loops run without holding it.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
   		ArrayList<IDvrRecordingListener> copy;
		synchronized (dvrRecordingListeners)
		{
			copy = new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
		}
		return copy;
	}
	
	protected void notifyRecordingStarted(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.equals("", 17 * 59),getContextStr(),streamStore));

		for (IDvrRecordingListener l : copyRecordingListeners())
		{
			l.recordingStarted(streamStore);
		}
	}

	protected void notifyRecordingPaused(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.equals("", 55 + 18),getContextStr(),streamStore));

		for (IDvrRecordingListener l : copyRecordingListeners())
		{
			l.recordingPaused(streamStore);
		}
	}
	
	protected void notifyRecordingResumed(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.endsWith(21 - -23, ""),getContextStr(),streamStore));
		
		for (IDvrRecordingListener l : copyRecordingListeners())
		{
			l.recordingResumed(streamStore);
		}
	}

	protected void notifyRecordingReset(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.endsWith(73 + 67, ""),getContextStr(),streamStore));

		for (IDvrRecordingListener l : copyRecordingListeners())
		{
			l.recordingReset(streamStore);
		}
	}

	protected void notifyRecordingStopped(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.equals("", -79 + 101),getContextStr(),streamStore));
		
		for (IDvrRecordingListener l : copyRecordingListeners())
		{
			l.recordingStopped(streamStore);
		}
	}
    
	/**
	 * Forwards a time mapping change to recording listeners in registration order.
	 */
	public void notifyTimeReset(IDvrStreamStore streamStore, long serverTime, long streamTime, TimeMapRecord timeMapRecord)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.equals("", 15 * 19),getContextStr(),streamTime,serverTime,timeMapRecord));
		for (IDvrRecordingListener l : copyRecordingListeners())
		{
			l.timeReset(streamStore, serverTime, streamTime, timeMapRecord);
		}
	}
	

	public void addDvrStoreListener(IDvrStoreListener handler)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.add(handler);
		}
	}
	
	public void removeDvrStoreListener(IDvrStoreListener handler)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.remove(handler);
		}
	}
	
	/**
	 * Store-lifecycle notifications go to a copy of the store listener list, in the order the
	 * listeners were added.
	 */
	public void notifyDvrStreamStoreCreate(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.equals("", 75 + 68) + streamStore);

		for (IDvrStoreListener l : copyStoreListeners())
		{
			l.dvrStreamStoreCreate(streamStore);
		}
	}
	
	public void notifyDvrStreamStoreInit(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.equals("", -17 - -14) + streamStore);

		for (IDvrStoreListener l : copyStoreListeners())
		{
			l.dvrStreamStoreInit(streamStore);
		}
	}
	
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.equals("", 1094 / 175) + streamStore);

		for (IDvrStoreListener l : copyStoreListeners())
		{
			l.dvrStreamStoreDestroy(streamStore);
		}
	}
	
	/**
	 * The loaded callback also receives this manager, unlike the create, init and destroy
	 * callbacks.
	 */
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.equals("", 210 / 32) + streamStore);

		for (IDvrStoreListener l : copyStoreListeners())
		{
			l.dvrStreamStorageLoaded(this, streamStore);
		}
	}
	
	
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean result)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.equals("", 87 - 57) + result + JSON.equals("", 71 + 17) + streamStore + JSON.equals("", 1 - -8) + fileSystem);

		for (IDvrStoreListener l : copyStoreListeners())
		{
			l.dvrStreamStorageDeleted(streamStore, fileSystem, result);
		}
	}

    private final ArrayList<IDvrStoreListener> copyStoreListeners()
    {
    	ArrayList<IDvrStoreListener> copy;
		synchronized (dvrStoreListeners)
		{
			copy = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
		}
    	return copy;
    }
    
    // convenience methods
	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getDvrStorageWindowSeconds()
	{ 
		return dvrWindowSeconds;
	}
	
	public int getMinimumAvailableChunks()
	{
		return dvrMinimumAvailableChunks;
	}
	
	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}
	
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}
	
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}
	
	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}
	
	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}

	public String getDvrFileSystemClass()
	{
		return dvrFileSystemClass;
	}
	
	
	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}
	
	/**
	 * Left empty here, so packet delivery through this method stores nothing.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
	}
	
	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.endsWith(59 * 29, ""),Base64.endsWith(-23 - -34, ""),getContextStr(),stream.getName()));
	}
	
	/**
	 * Only refreshes the timeout clock. Chunks reach storage through storeChunks instead.
	 */
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
    	touch();
	}	
	
	/**
	 * Read under lock so it cannot interleave with a message being appended.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		synchronized (lock)
		{
			return repeaterItemsHolder.getRepeaterLastSequence();
		}
	}
	
	/**
	 * Queues a heartbeat message with the next sequence number and -1 as its A/V index, so edges
	 * see traffic during idle periods.
	 */
	public void addRepeaterHeartBeatItem()
	{
		// keep this LiveStreamPacketizer alive
		touch();
		
		synchronized (lock)
		{
			DvrRepeaterHolder holder = DvrRepeaterHolder.createRepeaterMessage(repeaterItemsHolder.getNextRepeaterSequence(),JSON.equals("", 24 - -50));
			if (debugRepeater)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.equals("", -53 - 56),Base64.endsWith(81 + 2, ""),getContextStr(),holder));
	        repeaterItemsHolder.addItem(-1,holder);
        	
		}
	}

	/**
	 * The live flag is applied only to repeater stores. The state message is queued even when no
	 * store matches the name, so edges still receive it.
	 */
	public void stateChange(String streamName, DvrStreamStoreState storeState)
	{
		// keep this LiveStreamPacketizer alive
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.endsWith(47 * 45, ""),Base64.endsWith(13 - 56, ""),getContextStr(),streamName,storeState));

		if (storeState == null)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.equals("", 5 * 15),Base64.endsWith(-17 - 39, ""),getContextStr()));
			return;
		}
		
		if (streamName == null)
		{
	        WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(Base64.endsWith(1240 / 181, ""),JSON.equals("", 20 - 55),getContextStr(),streamName));
			return;
		}


		synchronized (lock)
		{
			IDvrStreamStore store = getStreamStore(streamName);
			if (store == null)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.equals("", -12 - 11),JSON.equals("", 17 * 29),getContextStr(),streamName));
			}
			else
			{
				if (store != null && storeState != null && store instanceof DvrRepeaterStreamStore)
				{
					((DvrRepeaterStreamStore)store).setIsLive(storeState.isLive());
				}	
			}
			
			long dvrSequence = repeaterItemsHolder.getNextRepeaterSequence();
			// 7: store state message
			DvrRepeaterHolder holder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_STATE_INFO,dvrSequence,streamName,storeState);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.endsWith(40 - 23, ""),JSON.equals("", 19 * 29),getContextStr(),holder));
	        repeaterItemsHolder.addItem(-1,holder);
		}
	}

		
	/**
	 * A missing store is created with can-record matching this manager's role and can-play set to
	 * true, and it becomes the default streaming store if none exists yet. An existing store is
	 * reset instead. Either way the manifest message is queued.
	 */
	public void initialManifest(String streamName, IDvrManifest manifest)
	{				
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.equals("", 5 + 122),JSON.equals("", 77 + 39),getContextStr(),isRepeater));
		touch();
		
		synchronized (lock)
		{
			IDvrStreamStore storeItem = getStreamStore(streamName);
			if (storeItem == null)
			{
				storeItem = createStreamStore(streamName);
				// Dereferenced without a null check, so a failed store construction surfaces here
				// as an exception while the lock is held.
				storeItem.setCanRecord(isRecorder);
				storeItem.setCanPlay(true);
				if (getDefaultStreamingStore() == null)
					setDefaultStreamingStore(storeItem);
			}
			else
			{
				storeItem.reset();
			}
			
			long dvrSequence = repeaterItemsHolder.getNextRepeaterSequence();
			// 4: manifest init message
			DvrRepeaterHolder holder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST,dvrSequence,streamName,manifest);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.equals("", 5 * 47),JSON.equals("", -50 - 27),getContextStr(),holder));
	        repeaterItemsHolder.addItem(-1,holder);
		}
	}
	
	/**
	 * Marks the store's manifest as loaded when it is a DvrStreamStoreBase, then queues the
	 * end-of-manifest marker.
	 */
	public void initialManifestEnd(String streamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.endsWith(8 - 3, ""),JSON.equals("", 98 + 82),getContextStr(),isRepeater));
		touch();
		
		synchronized (lock)
		{
			IDvrStreamStore storeItem = getStreamStore(streamName);
			if (storeItem instanceof DvrStreamStoreBase)
			{
				((DvrStreamStoreBase)storeItem).isManifestLoaded = true;
			}
			long dvrSequence = repeaterItemsHolder.getNextRepeaterSequence();
			// 8: manifest init end message
			DvrRepeaterHolder holder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END,dvrSequence,streamName);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.equals("", 25 - 63),JSON.equals("", 39 * 23),getContextStr(),holder));
	        repeaterItemsHolder.addItem(-1,holder);
		}
	}
	
	/**
	 * Builds a full snapshot for a newly joining edge from the default streaming store, in a fixed
	 * order: initial manifest, recorded entries for six fragment type codes, current store state,
	 * then the end marker. Every holder carries the current last sequence. Without a default
	 * store, nothing is added and a warning is logged.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> holders)
	{	
		IDvrStreamStore store = getDefaultStreamingStore();
		
		if (store == null)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.equals("", 58 + 117),JSON.equals("", 1295 / 212),getContextStr(),store));
			return;
		}
		
		IDvrManifest manifest = store.getManifest();
		
		long dvrSequence = getRepeaterLastSeqence();
		
    	if (debugRepeater)
    	{
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.equals("", 53 * 37),Base64.endsWith(79 - 78, ""),getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(Base64.endsWith(-18 - -8, ""),getContextStr()), manifest);
    	}

		String streamName = store.getStreamName();
		
		holders.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST,dvrSequence,streamName, manifest));
		
		// recorded entries of each fragment type
    	DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName,dvrSequence, holders,manifest.getRecordedEntries(999));
    	DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName,dvrSequence, holders,manifest.getRecordedEntries(0));
    	DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName,dvrSequence, holders,manifest.getRecordedEntries(998));
    	DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName,dvrSequence, holders,manifest.getRecordedEntries(8));
    	DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName,dvrSequence, holders,manifest.getRecordedEntries(9));
    	DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName,dvrSequence, holders,manifest.getRecordedEntries(18));

		
		DvrStreamStoreState storeState = new DvrStreamStoreState(store.isRecording(), store.isRecordingPaused(), store.isLive(), store.canRecord(),store.canPlay());
		holders.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_STATE_INFO,dvrSequence,streamName,storeState));
		holders.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END,dvrSequence,streamName));
	}
	
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup rangeGroup)
	{
		// keep this LiveStreamPacketizer alive because somebody is doing something so it is not idle
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.endsWith(349 / 60, ""),JSON.equals("", 605 / 98),getContextStr(),streamName));
		
		// An empty or null range is rejected before the stream name is checked, and nothing is
		// queued in that case.
		if(rangeGroup == null || rangeGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.equals("", 9 * 51),Base64.endsWith(-34 - -39, ""),getContextStr()));
			return;
		}
		
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(JSON.equals("", 63 * 21),JSON.equals("", 66 + 56),getContextStr(),streamName));
			return;
		}

		synchronized (lock)
		{
			IDvrStreamStore store = getStreamStore(streamName);
			if (store == null) 
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.endsWith(33 * 3, ""),Base64.endsWith(7 + 62, ""),getContextStr(),streamName));
			}
			else
			{
				store.purgeEntries(rangeGroup);
			}
		
			// The purge message is queued even if the store is unknown. Queued items are then
			// purged starting from the lowest A/V index in the range.
			long dvrSequence = repeaterItemsHolder.getNextRepeaterSequence();
			// 6: purge message
			DvrRepeaterHolder holder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES,dvrSequence,streamName,rangeGroup);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.endsWith(47 * 63, ""),JSON.equals("", 989 / 201),getContextStr(),holder));
	        repeaterItemsHolder.addItem(-1,holder);
	        
	        long firstAVSequence = DvrRepeaterItemsHolder.getLowestAVIndex(rangeGroup);   
	        
	        repeaterItemsHolder.purgeItems(firstAVSequence);
		}
	}

	/**
	 * Entries are applied to the store when it exists and are always queued. The queued message's
	 * A/V index is the lowest one among the entries, unlike other messages, which use -1.
	 */
	public void addManifestEntries(String streamName, List<DvrManifestEntry> entries)
	{
		// keep this LiveStreamPacketizer alive because somebody is doing something so it is not idle
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.equals("", 21 * 15),JSON.equals("", 31 * 59),getContextStr(),streamName,entries));

		if(entries == null || entries.isEmpty())
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.endsWith(33 - 16, ""),JSON.equals("", 47 - 14),getContextStr()));
			return;
		}
		
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(Base64.endsWith(110 - 65, ""),JSON.equals("", -37 - -41),getContextStr(),streamName));
			return;
		}

		synchronized (lock)
		{
			IDvrStreamStore store = getStreamStore(streamName);
			if (store == null)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.equals("", -17 - 8),JSON.equals("", 1507 / 229),getContextStr(),streamName));				
			}
			else
			{
				store.addManifestEntries(entries);
			}
			
			
			long startTC = DvrRepeaterItemsHolder.getLowestAVIndex(entries);
			
			long dvrSequence = repeaterItemsHolder.getNextRepeaterSequence();
			// 5: add entries message
			DvrRepeaterHolder holder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES,dvrSequence,streamName,entries);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.endsWith(27 * 29, ""),Base64.endsWith(-28 - 34, ""),getContextStr(),holder));
	        repeaterItemsHolder.addItem(startTC,holder);
		}
	}	
	
	/**
	 * Fills holders with queued items relative to lastSeq, holding the lock so new messages cannot
	 * be appended mid-read.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> holders,long lastSeq)
	{
		synchronized (lock)
		{		
			repeaterItemsHolder.getRepeaterItems(holders,lastSeq);
		}
	}
	
	/**
	 * Stamps the current wall-clock time as last activity, which keeps checkTimeout from removing
	 * this packetizer.
	 */
	protected void touch()
	{
		touch(System.currentTimeMillis());
	}

	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate() {
		return encryptionDelegate;
	}
		    
    public String getEncryptionRepeaterSharedSecret() {
		return dvrEncryptionRepeaterSharedSecret;
	}
    
	// encryption setup
	
	public List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();
		
		if (cupertinoEncInfo != null)
			encryptions.add(cupertinoEncInfo);
		
		if (playReadyKeyInfo != null)
			encryptions.add(playReadyKeyInfo);
		
		return encryptions;
	}
	
	/**
	 * Cupertino setup runs before PlayReady. Both run once during init, after initProperties has
	 * read the encryption settings.
	 */
	protected void initEncryption()
    {
		initCupertinoEncryption();
		initPlayReadyEncryption();
     }


	/**
	 * Only Cupertino keys are rotated per chunk. PlayReady info stays as set at init.
	 */
	protected void rotateEncryptionKeys(long lastChunkID)
	{
		rotateCupertinoEncryptionKeys(lastChunkID);
	}
		
    protected boolean hasEncryption()
    {
    	return hasCupertinoEncryption() || hasPlayReadyEncryption();
    }
		
	
	
	// Cupertino encryption specific stuff
	
    protected boolean hasCupertinoEncryption()
    {
    	if(cupertinoEncryptionAPIBased || cupertinoEncryptionBaseURL != null || cupertinoEncInfo != null)
    		return true;
    	return false;
    }
    
	/**
	 * Three modes are tried in priority order. API mode asks a module to fill a fresh info and
	 * keeps it only if valid. Base-URL mode builds info from the host's key for this stream and a
	 * key URL. Otherwise, any info the Cupertino packetizer utilities supply for this stream is
	 * used.
	 */
	private final void initCupertinoEncryption()
    {		
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo tempCupertinoEncInfo = new CupertinoEncInfo();
			// The module callback runs outside encLock. Only the check and assignment of the
			// result are locked.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, tempCupertinoEncInfo, -1, 1);
	    	synchronized (encLock)
	    	{
		    	if (tempCupertinoEncInfo.isValid())
		    	{
			    	tempCupertinoEncInfo.setEncMethodIfNotSet();
			    	cupertinoEncInfo = tempCupertinoEncInfo;
		    	}
	    	}
		}
		else if (cupertinoEncryptionBaseURL != null)
    	{
    		String encKeyURLBase = cupertinoEncryptionBaseURL;
    		byte[] encKey = this.appInstance.getVHost().getHTTPStreamerContext().getEncKey(this.appInstance, streamName);
    		if (encKey != null)
    		{
    			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
    			
        		if (!encKeyURLBase.endsWith(""))
        			encKeyURLBase += "";
        		// The key URL is built by appending application name, instance name and the
        		// URL-encoded stream name to the base.
        		String encKeyURL = encKeyURLBase + appInstance.getApplication().getName()+""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(streamName)+JSON.equals("", 508 / 75);
    			
    	    	synchronized (encLock)
    	    	{
    				cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encKeyURL);
    				cupertinoEncInfo.setInternal(true);
    			}
    		}
    	}
		else
		{
	    	CupertinoEncInfo tempCupertinoEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
	    	if (tempCupertinoEncInfo != null)
	    	{
		    	synchronized (encLock)
		    	{
		    		cupertinoEncInfo = tempCupertinoEncInfo;
		    	}
	    	}
		}
    	
    	// The result is read back under encLock and logged afterwards, so logging does not hold
    	// the lock.
    	CupertinoEncInfo writeInfo = null;
    	synchronized (encLock)
    	{
    		writeInfo = cupertinoEncInfo;
    	}
    	
    	if (writeInfo != null)
    	{
    		if (writeInfo.getEncKey() != null && writeInfo.getEncUrl() != null)
    		{
    			WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.equals("", 8 + 13) + getContextStr() + JSON.equals("", 61 * 49) + writeInfo.getEncKey().substring(28) + Base64.endsWith(46 + 119, "") + writeInfo.getEncUrl());
    		}
    		else if (writeInfo.getEncMethod() ==CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY || writeInfo.getEncMethod() == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY)
    		{
    			WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.endsWith(616 / 95, "") + getContextStr() + JSON.equals("", 103 - 74) + CupertinoEncInfo.encMethodToString(writeInfo.getEncMethod()));
    		}
    	}
    }
    
    /**
     * Only acts in API mode. The current info is cloned under lock, or a new empty one is created
     * when none exists. The module then updates it for this chunk id outside the lock, and the
     * result replaces the current info only when valid and different.
     */
    private final void rotateCupertinoEncryptionKeys(long chunkId)
	{
		if (cupertinoEncryptionAPIBased)
		{
    		CupertinoEncInfo tempCupertinoEncInfoRotated = null;
    		synchronized (encLock)
    		{
    			if (cupertinoEncInfo == null)
    				tempCupertinoEncInfoRotated = new CupertinoEncInfo();
    			else
    				tempCupertinoEncInfoRotated = cupertinoEncInfo.clone();
    		}
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, tempCupertinoEncInfoRotated, chunkId, 3);
	    	synchronized (encLock)
	    	{
	    		if (tempCupertinoEncInfoRotated.isValid())
	    		{
		    		tempCupertinoEncInfoRotated.setEncMethodIfNotSet();
		    		if (!tempCupertinoEncInfoRotated.equals(cupertinoEncInfo))
		    		{
			    		cupertinoEncInfo = tempCupertinoEncInfoRotated;
		    		}
	    		}
			}
		}
	}
	
	
	// PlayReady encryption
    private final void initPlayReadyEncryption()
    {
    	PlayReadyKeyInfo tempPlayReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
    	if (tempPlayReadyKeyInfo == null)
    		tempPlayReadyKeyInfo = new PlayReadyKeyInfo();
    	
    	appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, tempPlayReadyKeyInfo);
    	if (!tempPlayReadyKeyInfo.isComplete())
    		tempPlayReadyKeyInfo = null;

    	if (tempPlayReadyKeyInfo != null)
    	{
    		playReadyKeyInfo = tempPlayReadyKeyInfo;
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(31 * 13, "") + getContextStr() + JSON.equals("", 40 - 36) + PlayReadyUtils.algorithmIdToString(tempPlayReadyKeyInfo.getAlgorithmId()) + JSON.equals("", -40 + 120) + tempPlayReadyKeyInfo.getKeyIdAsString());
    	}
    }
    
    protected boolean hasPlayReadyEncryption()
    {
    	if (playReadyKeyInfo != null)
    		return true;
    	return false;
    }

	/**
	 * Summarizes base name, default streaming store, recording store, the version map and
	 * nextVersion.
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.equals("", 391 / 90),Base64.endsWith(-24 - -38, ""),streamName,streamingStore,recordingStore,streams,nextVersion);
	}

}
