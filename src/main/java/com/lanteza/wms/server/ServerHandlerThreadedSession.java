/*
 * Runs handler callbacks for one session on an Executor, one at a time and in the order they were
 * added. addEvent appends under lock and submits this Runnable only while the queued flag is
 * false. run drains the queue and clears the flag under the same lock at the moment it finds the
 * queue empty, so a concurrently added event is either polled by the running loop or starts a new
 * submission. The protocol field decides, through isThreaded, whether callers use this queue at
 * all.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{

	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;
	private boolean queued = false;
	private Object lock = new Object();
	/**
	 * Starts as unknown, so isThreaded is false until setProtocol is given one of the four listed
	 * ids.
	 */
	private int protocol = RtmpSessionInfo.PROTOCOL_UNKNOWN;

	// events of these protocol ids are handed to the executor
	public boolean isThreaded()
	{
		return protocol==RtmpSessionInfo.PROTOCOL_RTMP || protocol==RtmpSessionInfo.PROTOCOL_WOWZ
			|| protocol==RtmpSessionInfo.PROTOCOL_MEDIACASTER || protocol==RtmpSessionInfo.PROTOCOL_NETCONNECTION;
	}

	public boolean isProtocolUnknown()
	{
		return protocol==RtmpSessionInfo.PROTOCOL_UNKNOWN;
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();

	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
	{
		super();
		this.session = session;
		this.handler = handler;
		this.executor = executor;
	}	

	public void addEvent(int type, Object obj, IdleStatus status, Throwable cause)
	{
		synchronized(lock)
		{
			// an idle event directly after another idle event is dropped
			boolean dup = false;
			// Example: with [message, idle] queued a new idle is dropped, but with [idle, message]
			// it is added, since only the last entry is checked.
			if(type==5 && events.size()>0)
			{
				if(events.getLast().getType()==5)
					dup = true;
			}
			
			if(!dup)
			{
				ServerHandlerEvent msg = new ServerHandlerEvent(type,obj,status,cause);
				events.add(msg);
				// Submission happens only on the false-to-true change of queued, so one session
				// never has two active runs draining its queue.
				if(!queued)
				{
					queued = true;
					executor.execute(this);
				}
			}
		}
	}
	
	public void run()
	{
		while(true)
		{
			Object resp = null;
			ServerHandlerEvent msg = null;
			synchronized(lock)
			{
				msg = events.poll();
				if(msg==null)
				{
					queued = false;
					return;
				}
			}
			
			// Handler calls run outside the lock, so addEvent is not held up by slow handlers; an
			// exception is logged at debug level and the loop moves on to the next event.
			try
			{
				switch(msg.getType())
				{
				case 1:
					handler.sessionCreated(session);
					break;
				case 2:
					handler.sessionOpened(session);
					break;
				case 3:
					handler.sessionClosed(session);
					break;
				case 4:
					handler.messageReceived(session, msg.getMessage());
					break;
				case 5:
					handler.sessionIdle(session, msg.getStatus());
					break;
				case 6:
					handler.exceptionCaught(session, msg.getCause());
					break;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(JSON.equals("", 23 * 27) + e.toString());
			}
		}
	}	
}
