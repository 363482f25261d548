/*
 * Measures how a response is written through a MINA session by tying each queued write request to
 * a response tracker. A caller gets the tracker from getPendingTracker, which creates it on
 * demand. While it stays pending, each queued request adds its byte size and one packet to it and
 * is filed under its write id. Partial writes lower the tracker's remaining size. Completion
 * removes the id and, once the last packet finishes, clears any remainder and stamps the complete
 * time. onResponseWriteStop ends this, so later writes go untracked.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
    private RTPSession						session = null;
    private RTPResponseTracker			pendingTracker = null;
    private RTPResponseTracker			lastTracker = null;
    /**
     * Maps each write id to the tracker that was pending when the request was queued; entries
     * leave on completion or on unhook.
     */
    private Map<Long, RTPResponseTracker>	trackersByWriteId = new HashMap<Long, RTPResponseTracker>();
    private boolean							active = false;
    
    public RTPWriteListener(RTPSession session)
    {
    	this.session = session;
    }
    
    public synchronized void unhook()
    {
    	session = null;
    	pendingTracker = null;
    	lastTracker = null;
    	trackersByWriteId.clear();
    }
    
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest request)
	{
    	if (pendingTracker != null)
    	{
    		int dataSize = 0;

    		boolean write = true;
    		
    		Object message = request.getMessage();
    		// Messages that are not a ByteBuffer are logged and counted with size zero.
    		if (message instanceof ByteBuffer)
    			dataSize = ((ByteBuffer)message).limit();
    		else
    			WMSLoggerFactory.getLogger(null).warn(JSON.equals("", 16 - -31));

    		if (write)
    		{
    			long totalSize = pendingTracker.incTotalSize(dataSize);
    			pendingTracker.incPacketCount();
    			// The total equals this request's size only when nothing was counted before it, so
    			// the send time marks the first counted bytes.
    			if (totalSize == dataSize)
    				pendingTracker.setSendTime(System.currentTimeMillis());
    			
    			trackersByWriteId.put(new Long(request.getWriteId()), pendingTracker);
    		}
    	}
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest request, long writeLen)
	{
		long writeId = request.getWriteId();
		// Negative write ids are never looked up and are skipped.
		if (writeId < 0)
			return;
		
		RTPResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(writeLen);
			lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest request)
	{
		long writeId = request.getWriteId();
		if (writeId < 0)
			return;
		
		RTPResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();
			// Once every counted packet has completed, any leftover remaining size is cleared so
			// the tracker reads zero.
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if (remaining != 0)
					tracker.decRemaingSize(remaining);
				
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}
	
	public synchronized void onResponseWriteStart(RtmpResponseMessage msg)
	{
	}
	
	public synchronized void onResponseWriteStop(RtmpResponseMessage msg)
	{
    	pendingTracker = null;
	}
    
    public synchronized RTPResponseTracker getLastTracker()
    {
    	return lastTracker;
    }
	
    public synchronized RTPResponseTracker getPendingTracker()
    {
    	if (pendingTracker == null)
    		pendingTracker = new RTPResponseTracker();
    	return pendingTracker;
    }
}
