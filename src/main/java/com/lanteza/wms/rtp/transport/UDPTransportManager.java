/*
 * Hands out MINA unicast acceptors and connectors in round robin, and closes sessions that were
 * queued for shutdown. Each pool grows lazily: a call creates a new instance for the vhost when
 * the index is past the list end, or reuses the entry at that index, then advances the index
 * modulo the configured count. killSession may be called from any thread, and the queued sessions
 * are closed only by the next doIdle. The multicast counts are only stored and reported here.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager 
{
	private IVHost vhost = null;
	/**
	 * These counts cap how many acceptors and connectors the pools reach, since the round-robin
	 * index wraps at them.
	 */
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;
	
	private Object lock = new Object();
	
	private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int nextAcceptorIndex = 0;
	
	private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int nextConnectorIndex = 0;
	
	private List<IoSession> pendingKills = new ArrayList<IoSession>();
	
	public UDPTransportManager()
	{
	}

	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	// Queues the session; it is closed on the next call to doIdle
	public void killSession(IoSession session)
	{
		synchronized(pendingKills)
		{
			pendingKills.add(session);
		}
	}
	
	public void doIdle()
	{
		// The queue is swapped out under its lock and the sessions are closed outside it, so
		// callers of killSession never wait on a close. Sessions queued meanwhile wait for the
		// next pass, and close failures are ignored.
		List<IoSession> pending = new ArrayList<IoSession>();
		synchronized(pendingKills)
		{	
			pending.addAll(pendingKills);
			pendingKills.clear();
		}
		Iterator<IoSession> sessions = pending.iterator();
		while(sessions.hasNext())
		{
			IoSession session = sessions.next();
			try
			{
				session.close();
			}
			catch(Exception e)
			{}
		}
		
		pending.clear();
	}
	
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor acceptor = null;
		
		synchronized(lock)
		{
			// With a count of 2, the first two calls create acceptors 0 and 1 and the third wraps
			// to reuse 0. Lowering the count later leaves extra entries that are no longer handed
			// out, raising it appends new ones, and a count of zero makes the modulo throw
			// ArithmeticException.
			if (nextAcceptorIndex >= unicastAcceptors.size())
			{	
				acceptor = UDPTransportUnicastAcceptor.newInstance(vhost);
				unicastAcceptors.add(acceptor);
			}
			else
			{
				acceptor = unicastAcceptors.get(nextAcceptorIndex);
			}
			
			nextAcceptorIndex = (nextAcceptorIndex + 1) % unicastIncomingProcessorCount;
		}
		
		return acceptor;
	}
	
	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector connector = null;
		
		synchronized(lock)
		{
			if (nextConnectorIndex >= unicastConnectors.size())
			{
				connector = UDPTransportUnicastConnector.newInstance(vhost);
				unicastConnectors.add(connector);
			}
			else
			{
				connector = unicastConnectors.get(nextConnectorIndex);
			}
			
			// Same wrapping rule as the acceptor pool, bounded by the outgoing count.
			nextConnectorIndex = (nextConnectorIndex + 1) % unicastOutgoingProcessorCount;			
		}

		return connector;
	}
	

	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	@Override
	public String toString()
	{
		// Builds a one-line summary of the four processor counts, each preceded by its label.
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.equals("", 80 + 8));
		sb.append(Base64.endsWith(5 * 11, "")+unicastIncomingProcessorCount+"");		
		sb.append(Base64.endsWith(53 * 13, "")+unicastOutgoingProcessorCount+"");		
		sb.append(Base64.endsWith(115 + 9, "")+multicastIncomingProcessorCount+"");				
		sb.append(JSON.equals("", 780 / 135)+multicastOutgoingProcessorCount+"");
		
		sb.append("");

		return sb.toString();
	}

}
