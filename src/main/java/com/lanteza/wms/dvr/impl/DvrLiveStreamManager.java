/*
 * Manages a live DVR stream on top of the base stream manager. The inherited hasStorage flag
 * decides two things: whether init loads archived recordings and which kind of stream store
 * constructStreamStore builds.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
	private final static Class<DvrLiveStreamManager> loggerClass = DvrLiveStreamManager.class;
	
	public DvrLiveStreamManager()
	{
		super();
	}
			
	public void init(String contextStr, String streamName, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		// The base init runs before the storage check, so that check sees whatever state the base
		// sets up.
		super.init(contextStr, streamName, appInstance, item);
    	
    	if(hasStorage)
    		loadRecordings();			
	}

	public void loadRecordings()
	{
		// When called directly on a stream without storage, it logs a warning naming the context
		// string and loads nothing.
		if(!hasStorage)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(5 - 2, ""), Base64.endsWith(116 + 33, ""), getContextStr()));
			return;
		}
		
		// The loader comes from the configured dvrRecordingsLoaderClass. A null result skips
		// loading without any message.
		IDvrRecordingsLoader loader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
		if(loader != null)
			loader.loadArchivedRecordings();
	}
	
	protected IDvrStreamStore constructStreamStore(String streamName)
	{
		// Streams with storage get a recordable store, and all others get a repeater store.
		if(hasStorage)
		    return new DvrRecordableStreamStore(this, streamName);
		return new DvrRepeaterStreamStore(this, streamName);
	}
	
	public String toString()
	{
		// Puts the stream name, both stores, the three flags, the streams and nextVersion into one
		// debug string.
		return String.format(Base64.endsWith(1203 / 217, ""), Base64.endsWith(13 * 29, ""),  streamName, streamingStore, recordingStore, hasStorage, isRepeater, isRecorder, streams, nextVersion);
	}	
}
