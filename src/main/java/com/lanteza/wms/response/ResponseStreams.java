package com.lanteza.wms.response;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The play streams of a client that have media waiting to be sent.
 */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		if (!streams.contains(stream))
			streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return streams.size() > 0;
	}

	/**
	 * Writes the waiting media of each stream through its player
	 * @return bytes written
	 */
	public int output(OutputStream out, Client client)
	{
		List<IMediaStream> outputStreams = null;
		synchronized(this)
		{
			outputStreams = new ArrayList<IMediaStream>(streams);
			streams.clear();
		}

		int sent = 0;
		for(IMediaStream stream : outputStreams)
		{
			IMediaStreamPlay player = stream.getPlayer();
			if (player != null)
				sent += player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), new long[8]);
		}
		return sent;
	}
}
