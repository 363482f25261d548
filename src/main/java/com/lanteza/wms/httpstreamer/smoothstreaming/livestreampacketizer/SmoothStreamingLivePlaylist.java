package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// the renditions of a live smooth playlist (SMIL): video entries by bitrate in playlist order, and the audio rendition
public class SmoothStreamingLivePlaylist
{
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new HashMap<String, SmoothStreamingLivePlaylistEntry>();
	private List<String> bitrates = new ArrayList<String>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		if (entries.put(bitrate, entry) == null)
			bitrates.add(bitrate);
		entry.setIndex(bitrates.indexOf(bitrate));
	}

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		if (index < 0 || index >= bitrates.size())
			return null;
		return entries.get(bitrates.get(index));
	}

	public synchronized List<String> getBitrates()
	{
		return new ArrayList<String>(bitrates);
	}

	public synchronized List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for(String bitrate : bitrates)
			streamNames.add(entries.get(bitrate).getStreamName());
		return streamNames;
	}

	// replaces the bitrate keys named in the map by their new values, keeping the playlist order; a remap that would give two entries one key is not done
	public synchronized void remapBitrates(Map<String, String> bitratesMap)
	{
		Map<String, SmoothStreamingLivePlaylistEntry> newEntries = new HashMap<String, SmoothStreamingLivePlaylistEntry>();
		List<String> newBitrates = new ArrayList<String>();
		for(String bitrate : bitrates)
		{
			String newBitrate = bitratesMap.get(bitrate);
			if (newBitrate == null)
				newBitrate = bitrate;
			if (newEntries.put(newBitrate, entries.get(bitrate)) != null)
				return;
			newBitrates.add(newBitrate);
		}
		for(String bitrate : newBitrates)
			newEntries.get(bitrate).setBitrate(bitrate);
		entries = newEntries;
		bitrates = newBitrates;
	}

	public synchronized String getAudioStreamName()
	{
		return audioStreamName;
	}

	public synchronized void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public synchronized String getAudioBitrate()
	{
		return audioBitrate;
	}

	public synchronized void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public synchronized void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public synchronized int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public synchronized void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public synchronized void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public synchronized void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
