/*
 * Plays stored media files for a stream by queuing one playlist node per requested name and
 * handing playback control to a PlaylistPlayer. init must run first, because it creates the
 * Playlist and a player bound to that playlist and to the parent stream. Before init, or after
 * shutdown nulls them, the control calls do nothing and return 0, false or 0.0, apart from the
 * parent-open checks in play and the stored buffer time. setName builds each node's file URL under
 * the application instance's stream storage path and refuses names that resolve outside it. The
 * throttled flag is only stored and returned here.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

public class MediaStreamFilePlay extends MediaStreamPlay
{
	/**
	 * Shared with playlistPlayer, which is built around this same instance in init; shutdown nulls
	 * both together.
	 */
	private Playlist playlist = null;
	private PlaylistPlayer playlistPlayer = null;
	private boolean throttled = true;

	public Playlist getPlaylist()
	{
		return playlist;
	}
	
	@Override
	public void init(IMediaStream parent, MediaStreamMap map)
	{
		super.init(parent, map);
		playlist = new Playlist();
		playlistPlayer = new PlaylistPlayer(playlist, parent);
	}

	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		if(playlistPlayer != null)
			playlistPlayer.switchName(name, oldName, streamExt, queryStr, playStart, playLen, playReset);
	}

	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		if (playlist == null)
			return;

		try
		{
			// Reset values 1 and 3 rewind the player and drop queued nodes before the new node is
			// added; other values append to the current playlist.
			if (playReset == 1 || playReset == 3)
			{
				reset(true);
				playlist.clear();
			}
			
			PlaylistNode node = new PlaylistNode();
			node.setName(name);
			node.setPlayStart(playStart);
			node.setPlayLen(playLen);
			node.setPlayReset(playReset);
			node.setStreamExt(streamExt);
			node.setQueryStr(queryStr);
			String storageFolder = parent.getStreams().getAppInstance().getStreamStoragePath();
			String fileName = name+"."+node.getStreamExt();
			// Example: storage "/media" and name "../etc/clip" with extension "mp4" resolve to
			// "/etc/clip.mp4", which lies outside the folder, so the throw goes to the catch below
			// and nothing is queued.
			if (!isInsideFolder(storageFolder, fileName))
				throw new IllegalArgumentException(fileName);
			String streamStoragePath = URLUtils.pathToFileURL(storageFolder);
			String urlStr = streamStoragePath+"/"+fileName;
			node.setURL(new URL(urlStr));
			// The player is started only for the first node, and before the add, so later names
			// just extend a playlist that is already playing.
			if (playlist.size() == 0)
				playlistPlayer.playStart();
			playlist.add(node);
		}
		catch (Exception e)
		{
			// Any failure here, such as a malformed URL or a rejected path, is logged and
			// swallowed, and no node is added; a reset already done above stays done.
			WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(JSON.equals("", 426 / 84)+e.toString());
		}
	}

	private static boolean isInsideFolder(String folder, String relative) throws IOException
	{
		// Canonical forms resolve ".." segments and symbolic links, so the prefix test compares
		// real locations; a null folder becomes the empty path, which resolves to the current
		// working directory.
		File base = new File(folder == null ? "" : folder).getCanonicalFile();
		File target = new File(base, relative).getCanonicalFile();
		// Path.startsWith compares whole name elements, so "/media2/x" does not count as inside
		// "/media".
		return target.toPath().startsWith(base.toPath());
	}

	public void seek(int timecode)
	{
		if (playlistPlayer != null)
			playlistPlayer.seek(timecode);
	}

	public void pause(int pause, long timecode)
	{
		if (playlistPlayer != null)
			playlistPlayer.pause(pause, timecode);
	}

	public void pauseRaw(int pause, long timecode)
	{
		if (playlistPlayer != null)
			playlistPlayer.pauseRaw(pause, timecode);
	}


	public int play(OutputStream req, AMFObj req_obj, AMFObj res_amfobj, AMFObj extend, long[] amfoffsetctx)
	{
		// Returns 0 without touching the player when the parent stream is closed.
		if(!parent.isOpen())
			return 0;
		
		if (playlistPlayer != null)
			return playlistPlayer.play(parent, req, req_obj, res_amfobj, extend, amfoffsetctx);
		return 0;
	}

	/**
	 * Reports true only when the stream is open and a player exists; nothing is started here.
	 */
	public boolean play()
	{
		if(!parent.isOpen())
			return false;
		
		if (playlistPlayer != null)
			return true;
		return false;
	}

	@Override
	public void setBufferTime(int bufferTime)
	{
		super.setBufferTime(bufferTime);
		if (playlistPlayer != null)
			playlistPlayer.setBufferTime(bufferTime);
	}

	public void resetNoLookup()
	{
		reset(true);
	}

	public void reset(boolean seekBack)
	{
		if (playlistPlayer != null)
			playlistPlayer.reset(seekBack);
	}

	/**
	 * Shuts the player down before clearing the playlist it reads from; afterwards the delegating
	 * methods do nothing until init runs again.
	 */
	public void shutdown()
	{
		if (playlistPlayer != null)
			playlistPlayer.shutdown();
		playlistPlayer = null;
		if (playlist != null)
			playlist.clear();
		playlist = null;
	}

	public void close()
	{

	}

	public void interruptPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.interruptPlay();
	}

	public void startPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.startPlay();
	}

	public void switchPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.switchPlay();
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	public void setThrottled(boolean throttled)
	{
		this.throttled = throttled;
	}

	public void updateLoggingValues()
	{
		if (playlistPlayer != null)
			playlistPlayer.updateLoggingValues();
	}

	public double length()
	{
		double duration = 0.0;
		if (playlistPlayer != null)
			duration = playlistPlayer.length();
		return duration;
	}

	public long size()
	{
		long bytesize = 0;
		if (playlistPlayer != null)
			bytesize = playlistPlayer.size();
		return bytesize;
	}
}
