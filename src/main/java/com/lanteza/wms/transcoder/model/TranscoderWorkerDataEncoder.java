/*
 * Queues pass-through data packets and onMetaData packets for one transcoding destination and
 * sends them on a worker thread. The add methods append a holder to a shared queue under the
 * session data lock and call runIfNeeded. run takes holders off the queue one at a time under that
 * lock, then sends each one outside the lock. Data packets go either into the session's packet
 * sorter, tagged with this destination's sort-adder worker, or straight to the destination
 * publisher. After every holder, the session destination is asked to send its onMetaData update.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationData destinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	private long lastTimecode = -1;
	/**
	 * FIFO queue guarded by this.lock. Producers append at the tail and run removes from the head,
	 * so packets leave in arrival order.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = true;
	private ITranscoderWorkerSorterSender sortAdderWorker = null;

	/**
	 * @category Initialization
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData destinationData)
	{
		super.init(liveStreamTranscoder);
		
		this.destinationName = destinationData.getDestination().getName();
		this.sessionData = transcodingSession.getSessionData();
		this.sessionDestination = transcodingSession.getSessionDestination(this.destinationName);
		this.sortAdderWorker = transcodingSession.getSortAdderWorker(this.destinationName);
		// The lock is the session data lock, which is the same object the sort-adder worker takes
		// from the same session data. Queue access here and in that worker is therefore
		// serialised.
		this.lock = this.sessionData.getLock();
		this.passThrough = destinationData.isPassThrough();

		this.destinationData = destinationData;
	}
	
	public void addPassThroughOnMetadataPacket(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrameString)
	{
		synchronized(this.lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(onMetadataPacket,timecode,isSetDataFrameString));
			runIfNeeded();
		}
	}
	
	public void addPassThroughOnMetadataUpdate(AMFPacket onMetaDataPacket)
	{
		synchronized(this.lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(onMetaDataPacket));
			runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		// onMetaData packets are dropped on this path, so they reach the destination only through
		// the metadata add methods and updateOnMetadata.
		if (FLVUtils.isOnMetadataPacket(packet))
			return;

		synchronized(this.lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		// Returns false while the worker is inactive, even if frames are still queued.
		synchronized(this.lock)
		{
			if (!this.active)
				return false;

			if (this.frameQueue.size() > 0)
				return true;
		}
		
		return false;
	}
	
	public String getName()
	{
		return this.destinationName;
	}
	
	public void setName(String destinationName)
	{
		this.destinationName = destinationName;
	}
	
	/**
	 * Returns false and logs on any exception instead of rethrowing, so one bad packet does not
	 * stop the run loop.
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrameString)
	{
		boolean result = false;
		
		try
		{
			this.sessionDestination.updateOnMetadata(onMetadataPacket,timecode,isSetDataFrameString);

			result = true;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("", 61*17) + this.destinationName + JSON.equals("", 105-91) + ex.toString());
			ex.printStackTrace();
		}
		
		return result;
	}
	
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean result = false;
		
		try
		{
			TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
			// With a sorter, the payload is copied as a single data fragment keyed by its absolute
			// timecode. The sorter can then order it against audio and video before the sort-adder
			// worker named as sender publishes it.
			if (packetSorterSession != null)
			{
				TranscoderPacketSorterHolder dataPacket = new TranscoderPacketSorterHolder(this.sortAdderWorker, IVHost.CONTENTTYPE_DATA, packet.getAbsTimecode());
				dataPacket.addFragment(packet.getData(), 0, packet.getSize());
				packetSorterSession.addDataPacket(this.destinationName, dataPacket);				
			}
			else
			{
				// Without a sorter, the packet is written under the destination lock. If the
				// publisher is null, the packet is dropped but the result is still true.
				synchronized(this.sessionDestination.getLock())
				{
					Publisher sessionDestinationPublisher = this.sessionDestination.getPublisher();
					if (sessionDestinationPublisher != null)
						sessionDestinationPublisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}

			result = true;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(49*9, "") + this.destinationName + Base64.endsWith(262/63, "") + ex.toString());
			ex.printStackTrace();
		}
		        
		return result;
	}
	
	public void run()
	{
		int count = 0;

		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder encoderFrame = null;
				
				synchronized(this.lock)
				{
					// This caps the frames sent per run. With maxCycleCount 10, count goes 0 to 10
					// through eleven pops, and the check 11 > 10 then ends the run so runIfNeeded
					// can reschedule it.
					if (!this.active || count > this.maxCycleCount)
					{
						// isRunning is cleared before runIfNeeded so that call sees the worker as
						// idle.
						this.isRunning = false;
						runIfNeeded();
						return;
					}

					if (this.frameQueue.size() > 0)
					{
						count++;
						encoderFrame = this.frameQueue.remove(0);
					}
					else
					{
						this.isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				// Sending happens after the queue lock is released, so producers adding packets
				// are not blocked by sorter or publisher calls.
				if (encoderFrame.packet != null)
					sendPassThroughPacket(encoderFrame.packet);
				if (encoderFrame.onMetadataPacket != null)
					sendPassThroughOnMetadataPacket(encoderFrame.onMetadataPacket,encoderFrame.timecode,encoderFrame.isSetDataFrame);
				// Called after every holder, whatever it carried.
				this.sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.equals("", 13+36) + ex.toString());
				ex.printStackTrace();
			}
		}
	}

	public boolean isPassThrough()
	{
		return this.passThrough;
	}
}
