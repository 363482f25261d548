package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * A DVR manifest held in memory: one DvrChannelManifest per channel type, the time map among them.
 */
public abstract class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> loggerClass = DvrManifestBase.class;

	// 9 video, 8 audio, 18 data, 0 onMetadata, 999 codecs, 998 time map
	protected static final int[] CHANNEL_TYPES = {9, 8, 18, 0, 999, 998};
	// entries of the chunk channels kept for the players after they are purged
	protected static final int CHUNK_RETAIN_COUNT = 10;

	protected final TreeMap<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	protected boolean isManifestRefreshDisabled = false;

	private int nextChunkIndex = 0;
	private int nextCodecIndex = 0;
	private int nextMetadataIndex = 0;
	private int nextTimeMapIndex = 0;

	public DvrManifestBase()
	{
		for (int type : CHANNEL_TYPES)
		{
			channels.put(type, createChannel(type));
		}
	}

	protected DvrChannelManifest createChannel(int type)
	{
		switch (type)
		{
		case 998:
			return new DvrTimeMap();
		case 8:
		case 9:
		case 18:
			return new DvrChannelManifest(type, false, CHUNK_RETAIN_COUNT, 0);
		default:
			return new DvrChannelManifest(type, false, 1, 0);
		}
	}

	protected void setContextStr(String contextStr)
	{
		for (DvrChannelManifest channel : channels.values())
		{
			channel.setContextStr(contextStr);
		}
	}

	// the channel of the type, or an empty one for a type this manifest doesn't hold
	private final DvrChannelManifest channel(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		if (channel == null)
			channel = new DvrChannelManifest(type, false, 1, 0);
		return channel;
	}

	public void initialize()
	{
	}

	public void refreshManifest()
	{
	}

	/**
	 * While disabled, refreshManifest() doesn't write the manifest out (used while a store is being loaded)
	 */
	public void disableManifestRefresh(boolean disable)
	{
		this.isManifestRefreshDisabled = disable;
	}

	public void addToManifest(List<DvrManifestEntry> manifestEntryList)
	{
		addEntries(manifestEntryList);
	}

	protected synchronized void addEntries(List<DvrManifestEntry> manifestEntryList)
	{
		if (manifestEntryList == null)
			return;

		for (DvrManifestEntry entry : manifestEntryList)
		{
			DvrChannelManifest channel = channels.get(entry.getType());
			if (channel == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn("DvrManifestBase.addEntries: unknown entry type: " + entry.getType());
				continue;
			}
			channel.addToManifest(entry);
			updateNextIndex(entry.getType(), entry.getIndex());
		}
	}

	private final void updateNextIndex(int type, int index)
	{
		switch (type)
		{
		case 999:
			nextCodecIndex = Math.max(nextCodecIndex, index + 1);
			break;
		case 998:
			nextTimeMapIndex = Math.max(nextTimeMapIndex, index + 1);
			break;
		case 0:
			nextMetadataIndex = Math.max(nextMetadataIndex, index + 1);
			break;
		default:
			nextChunkIndex = Math.max(nextChunkIndex, index + 1);
			break;
		}
	}

	public void importManifest(IDvrManifest manifest, boolean persist)
	{
		for (int type : CHANNEL_TYPES)
		{
			List<DvrManifestEntry> entries = manifest.getRecordedEntries(type);
			if (persist)
				addToManifest(entries);
			else
				addEntries(entries);
		}
	}

	public synchronized byte[] serialize(boolean skipEntries)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			dos.writeByte(1);
			dos.writeInt(channels.size());
			for (DvrChannelManifest channel : channels.values())
			{
				byte[] bytes = channel.serialize(skipEntries);
				dos.writeInt(channel.getType());
				dos.writeInt(bytes.length);
				dos.write(bytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("DvrManifestBase.serialize: " + e.toString());
		}
		return baos.toByteArray();
	}

	public synchronized void deserialize(byte[] bytes)
	{
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		try
		{
			buffer.get();		// version
			int count = buffer.getInt();
			for (int i = 0; i < count; i++)
			{
				int type = buffer.getInt();
				byte[] channelBytes = new byte[buffer.getInt()];
				buffer.get(channelBytes);
				DvrChannelManifest channel = createChannel(type);
				channel.deserialize(channelBytes);
				channels.put(type, channel);
				if (!channel.isEmpty())
					updateNextIndex(type, channel.getLastRecordedIndex());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("DvrManifestBase.deserialize: " + buffer.capacity() + "/" + buffer.position() + ": " + e.toString());
		}
	}

	/**
	 * @return the live entries of each channel that end before the purge time; the channels of codecs,
	 * onMetadata and time map keep the entry that is still in effect at that time
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long purgeTime)
	{
		DvrManifestEntryRangeGroup rangeGroup = new DvrManifestEntryRangeGroup();
		for (DvrChannelManifest channel : channels.values())
		{
			int type = channel.getType();
			DvrManifestEntryRange range;
			if (type == 8 || type == 9 || type == 18)
				range = channel.getLiveRangeEndingBeforeTime(purgeTime);
			else
				range = channel.getLiveRangeEndingBeforeTime(purgeTime, true);
			if (!range.isEmpty())
				rangeGroup.addRange(range);
		}
		return rangeGroup;
	}

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup location)
	{
		List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		if (location == null)
			return purged;

		for (DvrManifestEntryRange range : location.ranges)
		{
			DvrChannelManifest channel = channels.get(range.getType());
			if (channel != null && !range.isEmpty())
				purged.addAll(channel.purge(range.getEndIndex()));
		}
		return purged;
	}

	public boolean hasVideo()
	{
		return !channel(9).isEmpty();
	}

	public boolean hasAudio()
	{
		return !channel(8).isEmpty();
	}

	public boolean hasData()
	{
		return !channel(18).isEmpty();
	}

	public boolean hasOnMetadata()
	{
		return !channel(0).isEmpty();
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		return channels.get(type);
	}

	public IDvrTimeMap getTimeMap()
	{
		return (IDvrTimeMap)channels.get(998);
	}

	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return (channel == null ? -1 : channel.getDvrTime());
	}

	public synchronized int getNextChunkIndex()
	{
		return nextChunkIndex;
	}

	public synchronized int getNextCodecIndex()
	{
		return nextCodecIndex;
	}

	public synchronized int getNextMetadataIndex()
	{
		return nextMetadataIndex;
	}

	public synchronized int getNextTimeMapIndex()
	{
		return nextTimeMapIndex;
	}

	// the entry of the channel in effect at the time: the last one starting at or before it, else the first one
	private final DvrManifestEntry getEntryInEffect(int type, long dvrTime)
	{
		DvrChannelManifest channel = channel(type);
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		if (entry == null)
			entry = channel.getFirstEntry();
		return entry;
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		return (DvrManifestCodecEntry)getEntryInEffect(999, dvrTime);
	}

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime)
	{
		return (DvrManifestOnMetadataEntry)getEntryInEffect(0, dvrTime);
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		return channel(type).getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey)
	{
		return channel(type).getRecordedEntryByTimeKey(timeKey);
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		return channel(type).getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		return channel(type).getLastRecordedEntry();
	}

	public long getClosestStartTime(int type, long timecode)
	{
		return channel(type).getClosestStartTime(timecode);
	}

	public long getRecordedDuration(int type)
	{
		return channel(type).getRecordedDuration();
	}

	public long expandStartTime(int type, long startTime)
	{
		return channel(type).expandStartTime(startTime);
	}

	public long expandEndTime(int type, long endTime)
	{
		return channel(type).expandEndTime(endTime);
	}

	public int getNumberLiveEntries(int type, long timecode)
	{
		return channel(type).getNumberLiveEntries(timecode);
	}

	public int getNumberRecordedEntries(int type, long startTime, long endTime)
	{
		return channel(type).getNumberRecordedEntries(startTime, endTime);
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long timecode)
	{
		return channel(type).getLiveEntries(timecode);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long timecode, int limit)
	{
		return channel(type).getLiveEntriesWithLimit(timecode, limit);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		return channel(type).getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime)
	{
		return channel(type).getRecordedEntries(startTime);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime)
	{
		return channel(type).getRecordedEntries(startTime, endTime);
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit)
	{
		return channel(type).getRecordedEntriesWithLimit(startTime, limit);
	}
}
