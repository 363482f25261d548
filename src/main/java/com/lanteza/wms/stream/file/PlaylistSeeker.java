/*
 * Runs a reader seek on its own thread and coalesces requests. seek records the newest target and
 * marks a restart, and run keeps seeking until no newer request arrived during the last seek. Only
 * then does it publish the requested and resulting timecodes to the shared cursor, under the
 * stream's lock, and flag the cursor to resume playing and refill its buffer.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

// Performs a playlist seek asynchronously and hands the result to the cursor

public class PlaylistSeeker implements Runnable
{
	private boolean running = false;
	private boolean seekPending = false;
	private long seekTime;
	private boolean restartRequested = false;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private int seekType = PlaylistPlayer.SEEKTYPE_NONE;
	private IMediaStream stream = null;
	
	public PlaylistSeeker(IMediaStream stream, IMediaReader structure, PlaylistCursor cursor)
	{
		this.stream = stream;
		this.reader = structure;
		this.cursor = cursor;
	}
	
	public void run()
	{
		long nextSeekTime = 0L;
		long resultTimecode = 0L;
		PlaylistSeekResult res = null;

		synchronized(this)
		{
			running = true;
			nextSeekTime = seekTime;
			// Clearing the flag here keeps the seek that triggered this run from causing a second
			// pass by itself.
			restartRequested = false;
		}

		while (true)
		{
			long reqTimecode = nextSeekTime;		
			// An unpause seek passes mode 1 to the reader; every other type passes mode 3.
			res = reader.seek(nextSeekTime, seekType == PlaylistPlayer.SEEKTYPE_UNPAUSE ? 1 : 3);
			if (res == null)
			{
				// With no seek result, the reader is rewound and the result timecode is reported
				// as 0.
				resultTimecode = 0L;
				reader.rewind();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(JSON.equals("", 20 + 19));
			}
			else
			{
				resultTimecode = res.getResultTimecode();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(JSON.equals("", 333 / 81)+res.getResultTimecode());
			}
			synchronized(this)
			{
				// a new seek arrived while seeking: seek again to the latest location
				if (restartRequested)
				{
					nextSeekTime = seekTime;
					restartRequested = false;
					continue;
				}

				running = false;
				seekPending = false;

				// Locks nest seeker first, then stream; code that takes them in the other order
				// can deadlock against this.
				synchronized(stream)
				{
					cursor.setSeeking(false);
					cursor.setInterruptPlay();
					cursor.setSeekType(seekType);
					cursor.addSeekType(seekType);
					cursor.setSeekReqLocation(nextSeekTime);
					cursor.setSeekResLocation(resultTimecode);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setStartPlaying(true);
					cursor.setFillBuffer(true);
				}
			}
			return;
		}
	}
	
	public synchronized void seek(long location, int seekType)
	{
		// The cursor is marked seeking at once and cleared only when run publishes a result.
		cursor.setSeeking(true);
		seekTime = location;
		this.seekType = seekType;
		restartRequested = true;
	}

}
