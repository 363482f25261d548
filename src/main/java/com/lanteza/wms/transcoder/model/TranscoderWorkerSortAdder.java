/*
 * Publishes packets that a packet sorter has already ordered to one destination's publisher.
 * Senders queue holders with addSorterPacket under the session data lock. run drains the queue in
 * FIFO order and sends each holder by content type to addVideo, addAudio or addData. Each of these
 * writes the holder's fragments to the publisher under the destination lock. addSorterPacket only
 * queues and does not call runIfNeeded itself.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Guarded by this.lock, the session data lock. It is appended by addSorterPacket and drained
	 * from index 0 by run.
	 */
	List<TranscoderPacketSorterHolder> holderQueue = new ArrayList<TranscoderPacketSorterHolder>();
	String destinationName = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;

	/**
	 * @category Initialization
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination transcoderStreamDestination)
	{
		super.init(liveStreamTranscoder);
		this.destinationName = transcoderStreamDestination.getName();
		this.sessionData = this.transcodingSession.getSessionData();
		this.sessionDestination = this.transcodingSession.getSessionDestination(this.destinationName);
		this.lock = this.sessionData.getLock();
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(this.lock)
		{
			if (!this.active)
				return false;

			if (this.holderQueue.size() > 0)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Only enqueues the holder; scheduling the worker is left to the caller.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder sorterPacket)
	{
		synchronized(this.lock)
		{
			this.holderQueue.add(sorterPacket);
		}
	}
	
	/**
	 * Starts a video packet with the fragment list size and timecode, then appends each fragment
	 * in list order. For three fragments that is one startVideoData call followed by three
	 * addVideoDataInc calls. The result is true even when the publisher is null, and false only on
	 * an exception.
	 */
	public boolean addVideo(TranscoderPacketSorterHolder holder)
	{
		boolean result = false;
		
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher sessionDestinationPublisher = sessionDestination.getPublisher();
				if (sessionDestinationPublisher != null)
				{
					sessionDestinationPublisher.startVideoData(holder.fragmentList.size(), holder.packetTimecode);
					// The double cast through the raw List reinterprets the fragment list's
					// element type without a copy. It is unchecked at compile time.
					for(IPacketFragment frag : (List<IPacketFragment>)(List)holder.fragmentList.getFragmentsInternal())
					{
						sessionDestinationPublisher.addVideoDataInc(frag.getBuffer(), frag.getOffset(), frag.getLen());
					}
				}
				
				result = true;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.endsWith(63*3, "") + this.destinationName + JSON.equals("", 23*37) + ex.toString());
		}
		
		return result;
	}
	

	/**
	 * Same sequence as addVideo but with the audio publisher calls.
	 */
	public boolean addAudio(TranscoderPacketSorterHolder holder)
	{
		boolean result = false;
		
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher sessionDestinationPublisher = sessionDestination.getPublisher();
				if (sessionDestinationPublisher != null)
				{
					sessionDestinationPublisher.startAudioData(holder.fragmentList.size(), holder.packetTimecode);
					for(IPacketFragment frag : (List<IPacketFragment>)(List)holder.fragmentList.getFragmentsInternal())
					{
						sessionDestinationPublisher.addAudioDataInc(frag.getBuffer(), frag.getOffset(), frag.getLen());
					}
				}
				
				result = true;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.equals("", 530/112) + this.destinationName + Base64.endsWith(59*37, "") + ex.toString());
		}
			
		return result;
	}
	
	/**
	 * Same sequence as addVideo with the data publisher calls; it also prints the stack trace on
	 * failure.
	 */
	public boolean addData(TranscoderPacketSorterHolder holder)
	{
		boolean result = false;

		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher sessionDestinationPublisher = sessionDestination.getPublisher();
				if (sessionDestinationPublisher != null)
				{
					sessionDestinationPublisher.startDataData(holder.fragmentList.size(), holder.packetTimecode);
					for(IPacketFragment frag : (List<IPacketFragment>)(List)holder.fragmentList.getFragmentsInternal())
					{
						sessionDestinationPublisher.addDataDataInc(frag.getBuffer(), frag.getOffset(), frag.getLen());
					}
				}
				
				result = true;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.equals("", 1048/231) + this.destinationName + JSON.equals("", 1006/153) + ex.toString());
			ex.printStackTrace();
		}
		
		return result;
	}
	
	public void run()
	{
		// Unlike the other workers, run has no maxCycleCount limit and drains the whole queue in
		// one pass.
		while (true)
		{
			TranscoderPacketSorterHolder holder = null;
			
			synchronized(this.lock)
			{
				if (this.holderQueue.size() > 0)
					holder = this.holderQueue.remove(0);
				else
				{
					// The empty check and clearing isRunning happen under the same lock
					// addSorterPacket uses, so an add cannot slip in between them unseen.
					this.isRunning = false;
					break;
				}
			}
			
			// Holders of any other content type are removed and dropped without a log entry.
			switch(holder.packetType)
			{
			case IVHost.CONTENTTYPE_VIDEO:
				addVideo(holder);
				break;
			case IVHost.CONTENTTYPE_AUDIO:
				addAudio(holder);
				break;
			case IVHost.CONTENTTYPE_DATA:
				addData(holder);
				break;
			}
		}

		return;
	}
}
