package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The DVR stream manager of one stream of application "dvr", with the state its init() takes from the
 * application's configuration (no storage, so its stores are the manifest-only repeater stores).
 */
public class DvrStreamManagerFixture extends DvrLiveStreamManager
{
	public DvrStreamManagerFixture(String streamName, int dvrWindowSeconds)
	{
		this.appInstance = applicationInstance();
		this.streamName = streamName;
		this.dvrWindowSeconds = dvrWindowSeconds;
	}

	public IDvrStreamStore createStore(String versionedStreamName)
	{
		IDvrStreamStore store = createStreamStore(versionedStreamName);
		setDefaultStreamingStore(store);
		return store;
	}

	/**
	 * Store one chunk of video and audio in the store's manifest as DvrStreamStoreBase.storeChunks does (its packet
	 * converter needs the smooth packetizer's packets): a time map entry at a time reset, the chunk entries at the
	 * DVR time of the store's time mapper, a codec entry for the first chunk, handed to the manager's addManifestEntries.
	 */
	public void storeChunk(IDvrStreamStore store, boolean timeReset, long packetTime, long utcTime, int duration)
	{
		IDvrManifest manifest = store.getManifest();
		DvrTimeMapper timeMapper = ((DvrStreamStoreBase)store).getTimeMapper();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		int chunkIndex = manifest.getNextChunkIndex();
		if (timeReset)
		{
			long dvrTime = manifest.getDvrTime(9);
			timeMapper.setMapping(dvrTime, packetTime);
			entries.add(new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), chunkIndex, dvrTime, packetTime, utcTime, new TimeMapRecord(dvrTime, packetTime, utcTime)));
		}
		long dvrStart = timeMapper.getDvrTime(packetTime);
		for (int type : new int[] {9, 8})
		{
			DvrChunkArtifact artifact = new DvrChunkArtifact(store.getChunker().determineChunkGroupIdentifier(dvrStart), type + "-" + chunkIndex, 1000 + chunkIndex);
			entries.add(new DvrManifestChunkEntry(type, chunkIndex, dvrStart, dvrStart + duration, packetTime, utcTime, artifact));
		}
		if (manifest.getCodecEntryForTime(dvrStart) == null)
		{
			MediaCodecInfoVideo videoCodec = new MediaCodecInfoVideo();
			videoCodec.setVideoWidth(640);
			videoCodec.setVideoHeight(360);
			entries.add(new DvrManifestCodecEntry(manifest.getNextCodecIndex(), dvrStart, packetTime, utcTime, null, videoCodec));
		}
		addManifestEntries(store.getStreamName(), entries);
	}

	private static IApplicationInstance applicationInstance()
	{
		final IApplication application = (IApplication)Proxy.newProxyInstance(IApplication.class.getClassLoader(), new Class<?>[] {IApplication.class},
				(proxy, method, args) -> (method.getName().equals("getName") ? "dvr" : defaultValue(method.getReturnType())));
		return (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class<?>[] {IApplicationInstance.class},
				(proxy, method, args) -> {
					switch (method.getName())
					{
					case "getApplication":
						return application;
					case "getName":
						return "_definst_";
					case "getContextStr":
						return "dvr/_definst_";
					case "getDvrApplicationContext":
						return new DvrApplicationContext((IApplicationInstance)proxy);
					case "getDvrProperties":
						return new WMSProperties();
					default:
						return defaultValue(method.getReturnType());
					}
				});
	}

	private static Object defaultValue(Class<?> type)
	{
		return (type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null);
	}
}
