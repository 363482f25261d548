/*
 * Keeps an ordered, sequence-numbered log of repeater holders and tracks the fragments they
 * describe, all guarded by a lock object the caller supplies. addRepeaterItem numbers each holder
 * and follows a fragment from its start event through media packets to its end event, parking it
 * by start time. The fragment counts as completed once a fragment-header event with the same start
 * time arrives. trim drops the oldest completed fragments and the log entries up to their last
 * sequence, and getRepeaterItems lets readers catch up from a sequence they already hold.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmoothStreamingRepeaterList
{
	/**
	 * Times are in holder startTime units; duration sums clamped gaps between successive events
	 * plus the end event's span, and the sequences are those of the start and end events.
	 */
	class FragmentHolder
	{
		long startTime = -1; // beginning of the fragment
		long lastTime = -1; // last of the packets
		long endTime = -1; // end of the fragment
		long duration = 0;
		long startSequence = -1;
		long endSequence = -1;
	}
	
	/**
	 * Every public method synchronizes on this caller-provided object, so other code locking the
	 * same object is serialized with this list.
	 */
	private Object lock = null;
	private int capacity = 0;
	
	private List<SmoothStreamingRepeaterHolder> repeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();
	/**
	 * Never reset, not even by a clear event, so sequences in repeaterItems stay consecutive and
	 * increasing, which getRepeaterItems relies on to index by subtraction.
	 */
	private long nextSequence = 0;
	private FragmentHolder currentFragment = null;
	private List<FragmentHolder> completedFragments = new ArrayList<FragmentHolder>();
	/**
	 * Sum of the durations in completedFragments, kept in step on add, remove and clear.
	 */
	private long fragmentsDuration = 0;
	/**
	 * Ended fragments awaiting their header event, keyed by fragment startTime; a second end for
	 * the same start time replaces the first.
	 */
	private Map<Long, FragmentHolder> pendingFragments = new HashMap<Long, FragmentHolder>();
	
	private int count = 0;
	
	public SmoothStreamingRepeaterList(Object lock, int capacity)
	{
		this.lock = lock;
		this.capacity = capacity;
	}

	/**
	 * Returns -1 when the log is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSeq = -1;
		
		synchronized (lock)
		{
			int size = repeaterItems.size();
			if (size > 0)
			{
				SmoothStreamingRepeaterHolder holder = repeaterItems.get(size-1);
				lastSeq = holder.getSequence();
			}
		}
		
		return lastSeq;
	}
	
	/**
	 * A negative lastSequence copies everything; otherwise copying starts at the item numbered
	 * lastSequence itself. E.g. first sequence 10 and lastSequence 12 give offset 2. A
	 * lastSequence already trimmed away gives a negative offset and nothing is added.
	 */
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> holderList, long lastSequence)
	{
		synchronized (lock)
		{
			if (lastSequence < 0)
				holderList.addAll(repeaterItems);
			else
			{
				int size = repeaterItems.size();
				if (size > 0)
				{
					SmoothStreamingRepeaterHolder holder = repeaterItems.get(0);
					int offset = (int)(lastSequence - holder.getSequence());
					if (offset >= 0)
					{
						for(int i=offset;i<size;i++)
							holderList.add(repeaterItems.get(i));
					}
				}
			}
		}
	}

	/**
	 * Example with limit maxLiveFragmentDurationMS*MILLISTOSILVERLIGHT equal to 5000, minFragments
	 * 2 and five fragments of 2000 (total 10000). Dropping the first leaves 8000 and the second
	 * 6000; dropping the third would leave 4000 <= 5000, so the loop stops with three kept. It
	 * never keeps fewer than minFragments.
	 */
	public void trim(int minFragments, int maxLiveFragmentDurationMS, long streamTime)
	{
		synchronized (lock)
		{
			if (completedFragments.size() > minFragments)
			{
				long lastFragment1 = completedFragments.get(completedFragments.size()-1).endTime;
			
				long maxFragmentTimeSpan = 3 * maxLiveFragmentDurationMS / 2;
		
				// compute the maximum sequence number of fragments to delete
				long maxFragmentSequenceToRemove = -1;
				
				int removeFragmentCount = completedFragments.size() - minFragments;
				for (int i = 0; i < removeFragmentCount; i++)
				{
					FragmentHolder fragmentInfo1 = completedFragments.get(0);
					if (fragmentsDuration - fragmentInfo1.duration <= maxLiveFragmentDurationMS * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT)
						break;
					else
					{
						fragmentsDuration -= fragmentInfo1.duration;
						completedFragments.remove(0);
					
						maxFragmentSequenceToRemove = Math.max(maxFragmentSequenceToRemove, fragmentInfo1.endSequence);
					}
				}
				
				// The pop loop ends because the header event that completed the last removed
				// fragment has a higher sequence than its endSequence and is still in the log.
				if (maxFragmentSequenceToRemove >= 0)
				{
					// remove items up to the first one past the removed fragments, then put that one back
					SmoothStreamingRepeaterHolder holder1;
					do
					{
						holder1 = repeaterItems.remove(0);
					}
					while (holder1.getSequence() <= maxFragmentSequenceToRemove);
					
					repeaterItems.add(0,holder1);
				}
				
			}
		}
	}
	
	public void addRepeaterItem(SmoothStreamingRepeaterHolder holder)
	{
		synchronized (lock)
		{
			int type = holder.getRepeaterType();
			// A clear event wipes the log and all fragment state, then is itself logged as the
			// first item with the next sequence.
			if (type == SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT)
			{
				repeaterItems.clear();
				completedFragments.clear();
				fragmentsDuration = 0;
				currentFragment = null;
				pendingFragments.clear();
			}
			
			holder.setSequence(nextSequence);
			nextSequence++;
	
			repeaterItems.add(holder);
			
			long startTime = holder.getStartTime();
			switch(type)
			{
				case SmoothStreamingRepeaterHolder.REPEATER_PLAYREADYKEYINFO:
					break;
				case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT:
					if (currentFragment != null)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.equals("", 48-21)+startTime);
					}
					
					// Any unfinished fragment is discarded after the warning; startSequence is
					// this holder's own sequence.
					currentFragment = new FragmentHolder();
					currentFragment.startTime = startTime;
					currentFragment.lastTime = startTime;
					currentFragment.startSequence = nextSequence-1;
					break;
				case SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET:
					if (currentFragment == null)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.equals("", 64+68)+startTime);
						break;
					}
					else if (currentFragment.startTime != startTime)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.endsWith(39*57, "")+currentFragment.startTime+""+startTime);
					}

					startTime = holder.getStartTime();
					// Example: a fragment started at 1000 with packets at 1000 and 1400 adds 0
					// then 400; an earlier time than lastTime adds 0.
					if (currentFragment.lastTime >= 0)
					{
						long diff = startTime - currentFragment.lastTime;
						if (diff < 0)
							diff = 0;
						
						currentFragment.duration += diff;
					}
					currentFragment.lastTime = startTime;
					break;
				case SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER:
                    // Completes the fragment parked by the end event with the same start time; a
                    // header with no match only stays in the log.
                    FragmentHolder fragment = pendingFragments.remove(Long.valueOf(startTime));
                    if (fragment != null) {
                        completedFragments.add(fragment);
                        fragmentsDuration += fragment.duration;
                    }	
					break;
				case SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT:
					if (currentFragment == null)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.equals("", 122+105)+startTime);
						break;
					}
					else if (currentFragment.startTime != startTime)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.equals("", 63+22)+currentFragment.startTime+""+startTime);
					}
					
					startTime = holder.getStartTime();
					// Adds the gap to this event, then endTime minus startTime; e.g. last time
					// 1000, end event at 1000 with endTime 3000 gives 0 + 2000.
					if (currentFragment.lastTime >= 0)
					{
						long diff = startTime - currentFragment.lastTime;
						if (diff < 0)
							diff = 0;
						
						currentFragment.duration += diff;
						
						diff = holder.getEndTime() - startTime;
						if (diff < 0)
							diff = 0;
						
						currentFragment.duration += diff;
					}
					
					if (currentFragment.duration < 0)
						currentFragment.duration = 0;
					currentFragment.endTime = holder.getEndTime();
					currentFragment.endSequence = nextSequence-1;
					// Parked rather than completed, so trim cannot count this fragment until its
					// header event arrives.
					pendingFragments.put(Long.valueOf(currentFragment.startTime), currentFragment);
					currentFragment = null;
                    
					break;
			}
			
		}
	}

}
