package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Puts the packets that a session's encoders produce back in timecode order, one queue for each destination.
 * The audio, video and data encoders run apart, so their packets come in out of order; a packet is held until
 * the source has moved bufferSize milliseconds past it, or it has waited bufferSize milliseconds, and the queues
 * are looked at every flushInterval milliseconds. Released packets go to their sorter sender.
 */
public class TranscoderPacketSorterSession extends Thread
{
	private TranscoderSession transcoderSession = null;
	private Object lock = new Object();
	private int bufferSize = 750;
	private int flushInterval = 75;
	private String sorterName = null;
	private boolean running = true;

	private long audioSubmitTimecode = -1L;
	private long videoSubmitTimecode = -1L;
	private long dataSubmitTimecode = -1L;

	private Map<String, List<TranscoderPacketSorterHolder>> destinationQueues = new HashMap<String, List<TranscoderPacketSorterHolder>>();

	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	public void addAudioSubmitTimecode(long timecode)
	{
		synchronized(lock)
		{
			audioSubmitTimecode = Math.max(audioSubmitTimecode, timecode);
		}
	}

	public void addVideoSubmitTimecode(long timecode)
	{
		synchronized(lock)
		{
			videoSubmitTimecode = Math.max(videoSubmitTimecode, timecode);
		}
	}

	public void addDataSubmitTimecode(long timecode)
	{
		synchronized(lock)
		{
			dataSubmitTimecode = Math.max(dataSubmitTimecode, timecode);
		}
	}

	public void addAudioPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	public void addVideoPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	public void addDataPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	private void addPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		holder.sortAddTime = System.currentTimeMillis();
		synchronized(lock)
		{
			List<TranscoderPacketSorterHolder> queue = destinationQueues.get(destinationName);
			if (queue == null)
			{
				queue = new ArrayList<TranscoderPacketSorterHolder>();
				destinationQueues.put(destinationName, queue);
			}

			// after the last packet whose timecode is not greater, so packets of equal timecode keep their order
			int index = queue.size();
			while (index > 0 && queue.get(index - 1).packetTimecode > holder.packetTimecode)
				index--;
			queue.add(index, holder);
		}
	}

	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
		interrupt();
	}

	@Override
	public void run()
	{
		while (true)
		{
			synchronized(lock)
			{
				if (!running)
					break;
			}

			try
			{
				Thread.sleep(flushInterval);
			}
			catch (InterruptedException e)
			{
			}

			flush(false);
		}

		// send what is left
		flush(true);
	}

	private void flush(boolean flushAll)
	{
		List<TranscoderPacketSorterHolder> released = new ArrayList<TranscoderPacketSorterHolder>();
		synchronized(lock)
		{
			long submitTimecode = Math.max(audioSubmitTimecode, Math.max(videoSubmitTimecode, dataSubmitTimecode));
			long currentTime = System.currentTimeMillis();
			for (List<TranscoderPacketSorterHolder> queue : destinationQueues.values())
			{
				while (queue.size() > 0)
				{
					TranscoderPacketSorterHolder holder = queue.get(0);
					if (!flushAll && (submitTimecode - holder.packetTimecode) < bufferSize && (currentTime - holder.sortAddTime) < bufferSize)
						break;
					released.add(queue.remove(0));
				}
			}
		}

		Set<ITranscoderWorkerSorterSender> senders = new LinkedHashSet<ITranscoderWorkerSorterSender>();
		for (TranscoderPacketSorterHolder holder : released)
		{
			holder.sorterSender.addSorterPacket(holder);
			senders.add(holder.sorterSender);
		}
		for (ITranscoderWorkerSorterSender sender : senders)
			sender.runIfNeeded();
	}
}
