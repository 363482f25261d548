package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

// the finished fragments of one track (8 audio, 9 video, 18 data) of a live smooth stream, by start time (100ns units)
public class SmoothStreamingFragments
{
	private int type = 0;
	private Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private long duration = 0;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;

	private int smoothBufferTargetDuration = 50000;
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestTargetDuration = 24000;
	private int smoothManifestMinFragmentCount = 4;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			SmoothStreamingFragment oldFragment = fragments.put(new Long(startTimecode), fragment);
			if (oldFragment != null)
			{
				duration -= oldFragment.getDuration();
				WMSLoggerFactory.getLogger(SmoothStreamingFragments.class).warn("SmoothStreamingFragments.addFragment["+contextStr+"]: type "+type+" fragment replaced: "+startTimecode);
			}
			duration += fragment.getDuration();

			if (fragment.getMediaInfoAudio() != null)
				mediaInfoAudio = fragment.getMediaInfoAudio();
			if (fragment.getMediaInfoVideo() != null)
				mediaInfoVideo = fragment.getMediaInfoVideo();
		}
	}

	// drops the oldest fragments that end more than the buffer target duration before the terminal timecode (the last fragment start if negative),
	// keeping the minimum fragment count; the buffer holds at least what the manifest lists
	public void trim(long terminalTimecode)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return;
			if (terminalTimecode < 0)
				terminalTimecode = fragments.lastKey().longValue();

			long bufferDuration = Math.max(smoothBufferTargetDuration, smoothManifestTargetDuration) * (long)LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
			int minFragmentCount = Math.max(smoothBufferMinFragmentCount, smoothManifestMinFragmentCount);
			while(fragments.size() > minFragmentCount)
			{
				SmoothStreamingFragment firstFragment = fragments.firstEntry().getValue();
				if ((terminalTimecode - firstFragment.getStopTimecode()) <= bufferDuration)
					break;
				fragments.pollFirstEntry();
				duration -= firstFragment.getDuration();
			}
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
			duration = 0;
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	public long getDuration()
	{
		synchronized(lock)
		{
			return duration;
		}
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			return fragments.isEmpty() ? -1 : fragments.lastKey().longValue();
		}
	}

	// start of the first fragment, end of the last fragment and the time the last minFragmentCount fragments span; null if there are none
	public long[] getStartStopTimecodes(int minFragmentCount)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;

			long[] timecodes = new long[3];
			timecodes[0] = fragments.firstKey().longValue();
			timecodes[1] = fragments.lastEntry().getValue().getStopTimecode();

			int skipCount = Math.max(0, fragments.size() - minFragmentCount);
			for(Long startTimecode : fragments.keySet())
			{
				if (skipCount-- <= 0)
				{
					timecodes[2] = timecodes[1] - startTimecode.longValue();
					break;
				}
			}
			return timecodes;
		}
	}

	// start and stop of the fragments that start within [startTimecode, stopTimecode), at least the last minFragmentCount that start before stopTimecode
	public List<long[]> getTimeInfo(long startTimecode, long stopTimecode, int minFragmentCount)
	{
		List<long[]> timeInfo = new ArrayList<long[]>();
		synchronized(lock)
		{
			int firstIndex = -1;
			for(SmoothStreamingFragment fragment : fragments.headMap(new Long(stopTimecode)).values())
			{
				if (firstIndex < 0 && fragment.getStartTimecode() >= startTimecode)
					firstIndex = timeInfo.size();
				timeInfo.add(new long[]{fragment.getStartTimecode(), fragment.getStopTimecode()});
			}
			if (firstIndex < 0)
				firstIndex = timeInfo.size();
			firstIndex = Math.min(firstIndex, Math.max(0, timeInfo.size() - minFragmentCount));
			return new ArrayList<long[]>(timeInfo.subList(firstIndex, timeInfo.size()));
		}
	}

	public PacketFragmentList getFragmentBytes(long timecode, boolean allowClosest)
	{
		return getFragmentBytes(timecode, allowClosest, 0);
	}

	// the fragment that starts at timecode; else the nearest one if allowClosest or if it starts within timecodeTolerance (ms) of it
	public PacketFragmentList getFragmentBytes(long timecode, boolean allowClosest, int timecodeTolerance)
	{
		synchronized(lock)
		{
			Long key = new Long(timecode);
			SmoothStreamingFragment fragment = fragments.get(key);
			if (fragment == null && (allowClosest || timecodeTolerance > 0))
			{
				Long floorKey = fragments.floorKey(key);
				Long ceilingKey = fragments.ceilingKey(key);
				Long nearestKey = floorKey;
				if (nearestKey == null || (ceilingKey != null && (ceilingKey.longValue() - timecode) < (timecode - floorKey.longValue())))
					nearestKey = ceilingKey;

				if (nearestKey != null && (allowClosest || Math.abs(nearestKey.longValue() - timecode) <= timecodeTolerance * (long)LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT))
					fragment = fragments.get(nearestKey);
			}
			return fragment == null ? null : fragment.getFragmentList();
		}
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
