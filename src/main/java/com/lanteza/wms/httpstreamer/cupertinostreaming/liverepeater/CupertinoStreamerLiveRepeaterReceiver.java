/*
 * Rebuilds a Cupertino packetizer on the receiving side of a repeated live stream from serialized
 * holders that arrive as video data. addVideoData gathers pieces into a buffer until it holds
 * inClock bytes, deserializes it into a CupertinoRepeaterHolder, and the holder's type selects a
 * packetizer call such as starting, filling or ending a video or audio chunk. init must run first,
 * because it sets the stream, application instance, stream name and packetizer name that later
 * calls use. The first video data after init or a reset recreates the packetizer as a repeater
 * edge, and close and resetTimecodes re-arm that step.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private final static Class<CupertinoStreamerLiveRepeaterReceiver>	CLASS	= CupertinoStreamerLiveRepeaterReceiver.class;

	private IMediaStream												stream	= null;
	/**
	 * Bytes of the one serialized holder now arriving; null between holders, created by the first
	 * piece and dropped once inClock bytes have come in.
	 */
	private byte[]														videoBuffer				= null;
	/**
	 * Starts as the stream's own name and is replaced in init by the source name; it is the key
	 * for every packetizer lookup and removal.
	 */
	private String														streamName				= null;
	private String														packetizerName			= null;
	private IApplicationInstance										appInstance			= null;
	private int															chunkTsCount			= 0;
	private int															chunkAudioTsCount		= 0;
	/**
	 * While true, the next addVideoData call recreates the packetizer before copying data; cleared
	 * right after that and set again by internalResetStream.
	 */
	private boolean														needsRepeaterEdge	= true;

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;
		appInstance = stream.getStreams().getAppInstance();
		streamName = this.stream.getName();
		
		// The name part of the parsed id names the source; if it contains the marker string it is
		// treated as an encoded URL, otherwise it is used as is.
		String sourceStreamInfo = MediaCasterItem.parseIdString(streamName).getName();
		// an encoded stream URL is decoded back to the stream name
		if (sourceStreamInfo.indexOf(Base64.endsWith(41 * 27, "")) >= 0)
		{
			String streamNameSrc = LiveMediaStreamURL.decodeURLToStreamName(sourceStreamInfo);
			// If decoding returns null, streamName keeps the stream's own name.
			if (streamNameSrc != null)
				streamName = streamNameSrc;
		}
		else
			streamName = sourceStreamInfo;
		
		packetizerName = this.stream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		// Joins application name, instance name and stream name with empty separators; used only
		// in log lines.
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}
	
	/**
	 * Drops any partly gathered holder, zeroes the chunk counters and arms needsRepeaterEdge so
	 * the packetizer is rebuilt on the next video data.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(13 * 7, "") + getContextStr() + "" + packetizerName);
		videoBuffer = null;
		chunkTsCount = 0;
		chunkAudioTsCount = 0;
		needsRepeaterEdge = true;
	}

	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 11 * 49) + getContextStr() + "" + streamName + "" + packetizerName);

		// The packetizer is removed before the reset, so a later addVideoData starts from a fresh
		// one.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	/**
	 * Removal and recreation run under the map's packetizer lock, so other code holding that lock
	 * never sees the name without a packetizer; the create flag true makes the lookup build a new
	 * one.
	 */
	private final void resetPacketizer()
	{
		MediaStreamMap streams = this.stream.getStreams();
		WMSLoggerFactory.getLogger(CLASS).info(JSON.equals("", 33 * 45) + getContextStr() + "" + streamName + "" + this.packetizerName);
		
		synchronized (streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer lsp = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			lsp.setRepeaterEdge(true);
		}
	}


	public int getAudioMissing(int inClock)
	{
		// Bytes still needed before audioLevel reaches inClock, e.g. inClock 100 and audioLevel 40
		// give 60.
		int result = inClock - audioLevel;
		return result;
	}

	public int getDataMissing(int inClock)
	{
		int result = inClock - dataLevel;
		return result;
	}

	public int getVideoMissing(int inClock)
	{
		int result = inClock - videoLevel;
		return result;
	}

	public void addAudioData(byte[] inBuf, int inStart, int inLen, int inClock, long inDTS)
	{
		// Audio bytes are not kept, only counted, and the count wraps to zero on reaching inClock,
		// e.g. 60 then 40 with inClock 100 leaves 0.
		audioLevel += inLen;
		if (audioLevel >= inClock)
			audioLevel = 0;
	}

	public void addDataData(byte[] inBuf, int inStart, int inLen, int inClock, long inDTS)
	{
		dataLevel += inLen;
		if (dataLevel >= inClock)
			dataLevel = 0;

	}

	/**
	 * inClock is the full size of one serialized holder; the buffer is sized once per holder, so a
	 * different inClock on later pieces does not resize it.
	 */
	private final void ensureVideoBuffer(int inClock)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[inClock];
			videoLevel = 0;
		}
	}

	public void addVideoData(byte[] inBuf, int inStart, int inLen, int inClock, long inDTS)
	{
		if (needsRepeaterEdge)
		{
			resetPacketizer();
			needsRepeaterEdge = false;
		}

		ensureVideoBuffer(inClock);
		try
		{
			// Each piece is placed at the current fill level; if the copy throws, the error is
			// logged and videoLevel still advances by inLen.
			System.arraycopy(inBuf, inStart, videoBuffer, videoLevel, inLen);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(53 * 27, "") + getContextStr() + "" + packetizerName + Base64.endsWith(1094 / 212, "") + e.toString());
		}
		videoLevel += inLen;

		int type = -1;
		try
		{
			// A holder is handled only once all its bytes are in, e.g. inClock 1000 with pieces of
			// 400, 400 and 200 triggers on the third call.
			if (videoLevel >= inClock && videoBuffer != null)
			{
				MediaStreamMap streams = stream.getStreams();
				ILiveStreamPacketizer packetizerBase = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				// A packetizer of any other type leaves the holder unused, though the buffer is
				// still cleared below.
				if(packetizerBase != null && packetizerBase instanceof LiveStreamPacketizerCupertino)
				{
				LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino) packetizerBase;
				packetizer.touch(System.currentTimeMillis());
				{
					// The whole buffer is decoded; a null result skips dispatch.
					CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
					if (holder != null)
					{
						type = holder.getRepeaterType();

						switch (type)
						{
							case CupertinoRepeaterHolder.REPEATER_STARTCHUNK: // start video chunk
								packetizer.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(),
										holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader());
								break;

							case CupertinoRepeaterHolder.REPEATER_ENDCHUNK: // end video chunk
								// chunkTsCount counts holders added since the last chunk end.
								chunkTsCount = 0;
								packetizer.endChunkTS(holder.getTimecode());
								break;

							case CupertinoRepeaterHolder.REPEATER_TSHOLDER: // video holder
								chunkTsCount++;
								packetizer.addToChunkTS(holder.getHolder());
								break;

							case CupertinoRepeaterHolder.REPEATER_RESET:
								packetizer.resetStream();
								break;

							case CupertinoRepeaterHolder.REPEATER_CODECINFOVIDEO:
								packetizer.setCodecInfoVideo(holder.getCodecInfoVideo());
								break;
								
							case CupertinoRepeaterHolder.REPEATER_CODECINFOAUDIO:
								packetizer.setCodecInfoAudio(holder.getCodecInfoAudio());
								break;
								

							case CupertinoRepeaterHolder.REPEATER_STARTCHUNKAUDIO:
								packetizer.startChunkAudioTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(),
										holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader());
								break;

							case CupertinoRepeaterHolder.REPEATER_ENDCHUNKAUDIO:
								chunkAudioTsCount = 0;
								packetizer.endChunkAudioTS(holder.getTimecode());
								break;

							case CupertinoRepeaterHolder.REPEATER_TSHOLDERAUDIO:
								chunkAudioTsCount++;
								packetizer.addToChunkAudioTS(holder.getHolder());
								break;
								
							case CupertinoRepeaterHolder.REPEATER_MSG:
								String repeaterMessage = holder.getRepeaterMessage();
								// On a matching message the packetizer is rebuilt as a repeater
								// edge, the same steps as resetPacketizer but using the map
								// already fetched.
								if(repeaterMessage.equals(Base64.endsWith(45 + 44, "")))
								{
									synchronized (streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName, packetizerName);
										ILiveStreamPacketizer lsp = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
										lsp.setRepeaterEdge(true);
										LiveStreamPacketizerCupertino cp = (LiveStreamPacketizerCupertino) lsp;
									}
								}
								break;
								
							default:
								// Unknown holder types are logged with the type and context and
								// otherwise ignored.
								WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(335 / 68, "") + type + "" + getContextStr() + "" + packetizerName + "");
								break;
						}

					}
				}
				}	// if packetizer
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(1398 / 214, "") + type + "" + getContextStr() + "" + packetizerName + Base64.endsWith(1434 / 252, "") + e.toString());
		}

		// After a full holder, whether handled, skipped or failed, the buffer and level are
		// cleared so the next piece starts a new holder.
		if (videoLevel >= inClock)
		{
			videoLevel = 0;
			videoBuffer = null;
		}
	}
}
