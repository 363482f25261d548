/*
 * Measures how a client's responses are written out. getPendingTracker creates a tracker for the
 * response being built, and each write queued while that tracker exists is charged to it by size
 * and packet count and mapped by write id. Bytes-written callbacks reduce the tracker's remaining
 * count, and completion callbacks remove the mapping and stamp the completion time when the last
 * packet finishes. onResponseWriteStop drops the pending tracker, so later writes go untracked
 * until getPendingTracker is called again.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

/**
 * Keeps track of the bytes written for a client's responses using
 * ClientResponseTracker objects keyed by write id<br>
 */
public class ClientWriteListener implements IWriteListener, IResponseListener {

	private IClient client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	private Map<Long,ClientResponseTracker> trackersByWriteId = new HashMap<Long,ClientResponseTracker>();
	private boolean loggedClientMismatch = false;
	
	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}
	
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest) 
	{
		// Without a pending tracker nothing is mapped, so the later callbacks for this write id
		// find no tracker and do nothing.
		if (pendingTracker == null)
			return;
		
		boolean addTracker = true;
		int packetSize = 0;
		
		Object message = writeRequest.getMessage();
		if (message instanceof ByteBuffer)
		{
			ByteBuffer byteBuffer = (ByteBuffer) message;
			packetSize = byteBuffer.limit();
			
			Object extra = byteBuffer.getExtra();
			if (extra!=null && extra instanceof FastMinaMessage)
			{
				// An attached FastMinaMessage supplies the charged size in place of the buffer
				// limit.
				packetSize = ((FastMinaMessage)extra).getSize();
			}
		}
		else if (message instanceof RtmpResponseMessage)
		{
			RtmpResponseMessage responseMessage = (RtmpResponseMessage)message;
			int headerOutputSize = RtmpResponseEncoder.outputHeader(responseMessage,null);
			int bodyLength = responseMessage.getBodyLength();
			packetSize = headerOutputSize+bodyLength;
			
			// A message addressed to another client is sized but not tracked, and
			// loggedClientMismatch limits the mismatch log to once per listener.
			if (responseMessage.getClientId() != client.getClientId())
			{
				addTracker = false;
				if (!loggedClientMismatch)
				{
					WMSLoggerFactory.getLogger(ClientWriteListener.class).
					debug(Base64.endsWith(45 + 42, "")+responseMessage.getClientId()+JSON.equals("", 49 * 61)+client.getClientId()+Base64.endsWith(77 + 25, "")+client.getProtocol());
					loggedClientMismatch = true;
				}
			}
			else
			{
				// Tagging the request with this client's id lets the write and completion
				// callbacks skip requests that carry another client's id. A negative id skips that
				// check.
				writeRequest.setClientId(client.getClientId());
			}
			
		}
		else
		{
			WMSLoggerFactory.getLogger(ClientWriteListener.class).
				warn(Base64.endsWith(35 + 89, ""));
		}
		
		if (addTracker)
		{
			long totalWriteSize = pendingTracker.incTotalSize(packetSize);
			pendingTracker.incPacketCount();

			// The send time is stamped only on the first charged packet. For example, a 100-byte
			// packet brings the total to 100, which equals its size, but a second 50-byte packet
			// brings it to 150, so the time is not stamped again.
			if (totalWriteSize == packetSize)
				pendingTracker.setSendTime(System.currentTimeMillis());
			
			Long writeId = new Long(writeRequest.getWriteId());
			trackersByWriteId.put(writeId, pendingTracker);
		}
	}
	
	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten) 
	{
		long writeId = writeRequest.getWriteId();
		// no write id set
		if (writeId < 0)
			return;

		int wreqClientId = writeRequest.getClientId();
		// this can happen if the ResponseMessage is not for this client
		if (wreqClientId >=0 && wreqClientId != client.getClientId())
			return;

		ClientResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{			
			tracker.decRemaingSize(bytesWritten);
			lastTracker = tracker;
		}
	}
	
	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest) 
	{
		long writeId = writeRequest.getWriteId();
		// no write id set
		if (writeId < 0)
			return;
		
		int wreqClientId = writeRequest.getClientId();
		// this can happen if the ResponseMessage is not for this client
		if (wreqClientId >=0 && wreqClientId != client.getClientId())
			return;

		ClientResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if (tracker != null)
		{			
			tracker.decPacketCount();
			if (tracker.getPacketCount()==0)
			{
				long remaining = tracker.getRemaining();
				// Any bytes the write callbacks did not account for are cleared here. For example,
				// 150 bytes charged but only 140 reported written leaves 10 to subtract before the
				// completion time is stamped.
				if (remaining !=0)
				{
					tracker.decRemaingSize(remaining);
				}
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}
	
	public synchronized void onResponseWriteStart(RtmpResponseMessage message) 
	{
	}
	
	public synchronized void onResponseWriteStop(RtmpResponseMessage message) 
	{
		pendingTracker = null;
	}
	
	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}
	
	public synchronized ClientResponseTracker getPendingTracker() 
	{
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}
	
}
