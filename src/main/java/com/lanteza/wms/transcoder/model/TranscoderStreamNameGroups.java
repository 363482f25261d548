/*
 * Holds a container's stream name groups keyed by name and sends each group once its metadata is
 * ready. init snapshots the groups, initializes each one and checks it, sends the ready ones that
 * have members, and hands the rest to a DelayStart daemon thread. That thread polls the remaining
 * groups, starts a timeout clock once the session has processed enough packets, and sends each
 * group when it becomes ready or times out with a known bitrate. After the timeout it logs what is
 * still missing and exits. Map access happens under a lock that each added group also adopts.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	protected Object 							lock = new Object();
	protected Map<String, TranscoderStreamNameGroup>	members = new HashMap<String, TranscoderStreamNameGroup>();
	protected DelayStart 						delayStart = null;
	
    /**
     * Polling thread for groups that were not ready at init. It removes each group from its list
     * as soon as it is sent.
     */
    class DelayStart extends Thread
    {
    	List<TranscoderStreamNameGroup> 	groups = null;
    	/**
    	 * Sleep between polls; the timeout default is replaced by the transcoder's configured
    	 * value in init.
    	 */
    	int                    				pollIntervalMs = 75;
    	long                 				timeoutMs = 5000;
    	LiveStreamTranscoder 				transcoder = null;
    	boolean 							running = true;

        @Override
        public void run()
        {
        	// A negative value means the timeout clock has not started yet.
        	long startTimeMs = -1;
            
            do
            {
            	long currentTimeMs = System.currentTimeMillis();
            	
            	if (startTimeMs < 0)
            	{
	            	TranscoderSession streamSession = transcoder.getTranscodingSession();
	            	if (streamSession != null)
	            	{
	            		// The clock starts when audio and video have each processed more than 2
	            		// packets, or either one more than 15. With 0 audio and 16 video packets
	            		// it still starts, so a single-track stream is not left waiting forever.
	            		if (streamSession.getMediaPacketsAudioProcessed() > 2 && streamSession.getMediaPacketsVideoProcessed() > 2)
	            		{
	            			startTimeMs = currentTimeMs;
	            		}
	            		else if (streamSession.getMediaPacketsAudioProcessed() > 15 || streamSession.getMediaPacketsVideoProcessed() > 15)
	            		{
	            			startTimeMs = currentTimeMs;
	            		}
	            	}
            	}
                
                // Iterates over a copy so that removing a sent group from this.groups does not
                // break the loop.
                List<TranscoderStreamNameGroup>	groups = new ArrayList<TranscoderStreamNameGroup>();
                groups.addAll(this.groups);
                
                for (TranscoderStreamNameGroup group : groups)
                {
                	TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
                    group.checkRediness(rediness);
                    // With timeoutMs 5000 and a clock started at 1000, a poll at 6001 gives 5001 >
                    // 5000. The group is then sent if only its codec ids or size are missing, but
                    // not while its bitrate is.
                    if (rediness.isReady() || (startTimeMs >= 0 && (currentTimeMs  - startTimeMs) > timeoutMs && rediness.isBitrateOk()))
                    {
                    	group.send(transcoder);
                    	this.groups.remove(group);
                    } 
                    if (!running)
                    	break;
                }

                // Once timed out, the groups that are still unsent are logged with their missing
                // items and the thread stops without sending them.
                if (startTimeMs >= 0 && (currentTimeMs  - startTimeMs) > timeoutMs)
                {
                	for (TranscoderStreamNameGroup group : this.groups)
                    {
                        TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
                        group.checkRediness(rediness);
                        
                        StringBuffer buff = new StringBuffer();
                        buff.append(JSON.equals("", 630 / 122));
                        buff.append(transcoder.getContextStr());
                        buff.append(Base64.endsWith(-28 - -49, ""));
                        buff.append(group.getName());
                        buff.append(JSON.equals("", 97 - 29));
                        buff.append(rediness);
                        buff.append("");
                        
                        WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(buff.toString());
                    }

                    break;
                }
                
                // Stops when every group has been sent or shutdown has cleared running.
                if (this.groups.size() <= 0 || !running)
                    break;

                // An interrupted sleep is ignored and the loop carries on.
                try {Thread.sleep(pollIntervalMs);}catch(Exception e){}
            }
            while (running);

            // Clears the outer reference so the container no longer points at a finished thread.
            TranscoderStreamNameGroups.this.delayStart = null;
        }
    }
    
    /**
     * Snapshots the groups under the lock, then initializes and checks them outside it.
     */
    public void init(LiveStreamTranscoder transcoder,TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroup> members = new ArrayList<TranscoderStreamNameGroup>();
		
		synchronized(lock)
		{
			members.addAll(this.members.values());
		}

		List<TranscoderStreamNameGroup> notReady = new ArrayList<TranscoderStreamNameGroup>();
        
		for (TranscoderStreamNameGroup nameGroup : members)
		{
			nameGroup.init(transcoder, transcoderStream);

			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			nameGroup.checkRediness(rediness);
			
			// Groups with no members are neither sent nor queued for the delayed start.
			if (nameGroup.getMemberCount() > 0)
			{
				if (rediness.isReady())
					nameGroup.send(transcoder);
				else
					notReady.add(nameGroup);
			}
        }

        // The thread only starts when at least one group is waiting, and it takes its timeout from
        // the transcoder setting.
        if (notReady.size() > 0)
        {
        	delayStart = new TranscoderStreamNameGroups.DelayStart();
            delayStart.setName(JSON.equals("", 724 / 125)+transcoder.getContextStr()+"");
            delayStart.setDaemon(true);
            delayStart.groups = notReady;
            delayStart.timeoutMs = transcoder.getStreamNameGroupDelayStartTimeout();
            delayStart.transcoder = transcoder;
            delayStart.start();
        } 
	}
    
    /**
     * Stopping is cooperative: the thread sees running=false after its current group or its next
     * sleep. Every group is shut down whether or not it was sent.
     */
    public void shutdown(LiveStreamTranscoder transcoder)
	{
    	if (delayStart != null)
    		delayStart.running = false;
    	delayStart = null;
    	
    	List<TranscoderStreamNameGroup> m = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			m.addAll(members.values());
		}
		for (TranscoderStreamNameGroup nameGroup : m)
		{
			nameGroup.shutdown(transcoder);
		}
	}
    
    /**
     * Keyed by the group's name at the time of adding, so a duplicate name replaces the earlier
     * group. The group is given this container's lock to share.
     */
    public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
    	synchronized(lock)
    	{
    		members.put(nameGroup.getName(), nameGroup);
    		nameGroup.setLock(lock);
    	}
	}
 
    /**
     * Removes by the group's current name, which finds nothing if the name changed after adding.
     */
    public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup nameGroup)
    {
    	TranscoderStreamNameGroup rem = null;
    	synchronized(lock)
    	{
    		rem = members.remove(nameGroup.getName());
    	}
    	return rem;
    }
    
    public TranscoderStreamNameGroup removeNameGroup(String name)
	{
    	TranscoderStreamNameGroup rem = null;
    	synchronized(lock)
    	{
    		rem = members.remove(name);
    	}
    	return rem;
	}
    
    public TranscoderStreamNameGroup getNameGroup(String name)
    {
    	TranscoderStreamNameGroup rem = null;
    	synchronized(lock)
    	{
    		rem = members.get(name);
    	}
    	return rem;
    }
    
    /**
     * Returns a copy, so the caller can iterate it while groups are added or removed.
     */
    public Set<String> getNameGroupNames()
    {
    	Set<String> names = new HashSet<String>();
    	synchronized(lock)
    	{
    		names.addAll(members.keySet());
    	}
    	return names;
    }
    
    /**
     * Snapshot list in map order; later changes to the container do not affect it.
     */
    public List<TranscoderStreamNameGroup> getNameGroups()
    {
    	List<TranscoderStreamNameGroup> groups = new ArrayList<TranscoderStreamNameGroup>();
    	synchronized(lock)
    	{
    		groups.addAll(members.values());
    	}
    	return groups;
    }

}
