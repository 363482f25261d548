/*
 * Serves a stored media file as a chunked VOD index: init sets up a disconnected stream and reads
 * encryption settings, open attaches a media reader for the file, indexFile has that reader build
 * the item list and then settles the encryption info for each item, and fillChunk later fills and
 * optionally encrypts individual chunks. The reader field is shared by open, close, indexFile and
 * fillChunk and is guarded by one lock. The expected order is init, open, indexFile, then any
 * number of fillChunk calls, then close.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Set only by open, and only when the reader implements IMediaReaderCupertino; while it is
	 * null, indexFile and fillChunk skip the reader entirely.
	 */
	private IMediaReaderCupertino mediaReader = null;
	private Object lock = new Object();
	private String encUrlPrefix = null;
	private String encKeyUrl = null;
	/**
	 * There are separate header and footer ID3 frame sets for the combined rendition and for the
	 * audio-only rendition. fillChunk and getID3Bitrate pick between them by their audio flag.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();
	/**
	 * When true, key info comes from the module callbacks in indexFile and fillChunk instead of
	 * from the URL-prefix or utility lookups.
	 */
	private boolean encryptionEnabled = false;
	private String requestPath = null; 

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem chunkInfo, LiveStreamPacketizerCupertinoChunk chunk, boolean audio)
	{
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this, chunkInfo, chunk, audio);
		
		// These locals shadow the fields so the reader receives the frame set that matches the
		// requested rendition.
		ID3Frames id3FramesHeader = audio ? id3FramesHeaderAudio : this.id3FramesHeader;
		ID3Frames id3FramesFooter = audio ? id3FramesFooterAudio : this.id3FramesFooter;
		
		CupertinoEncInfo chunkEncInfo = chunkInfo.getEncInfo();
		ICupertinoEncryptor chunkEnc = null;
		// An encryptor is built only for items that indexFile gave encryption info. With
		// encryption enabled, the mode-3 callback first lets modules adjust that info for this
		// chunk index.
		if (chunkEncInfo != null)
		{
			if (encryptionEnabled)
			{
				this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, chunkEncInfo, chunk.getChunkIndex(), 3);
			}
	        chunkEnc = CupertinoEncryptorFactory.createEncryptor(chunkEncInfo);
	        chunkEnc.init(chunkEncInfo, chunk.getChunkIndex(), chunk.getStreamMode());
		}
		// The fill runs under the lock, so a concurrent close waits until it finishes before it
		// nulls the reader.
		synchronized(lock)
		{
			if (mediaReader != null)
				mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer) this.appContext,this,chunkInfo,chunk,audio,id3FramesHeader,id3FramesFooter,chunkEnc);
		}

		// Chunk-level encryptors run over the whole filled chunk afterwards; any other encryptor
		// is only handed to the reader. Whenever an encryptor was created, it is closed in both
		// cases.
		if (chunkEnc != null && chunkEnc.isChunkEncryptor())
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, chunkEnc);
		if (chunkEnc != null)
			chunkEnc.close();

		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkEnd(this, chunkInfo, chunk, audio);
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String requestPath, String streamExt, String streamName, long offset, long chunkTarget, TimedTextRequest timedTextRequest)
	{
		// The base init runs first. A disconnected stream with empty properties is then registered
		// against the instance's stream map, giving the reader a stream to bind to.
		super.init(appContext, httpStreamerSession, requestPath, streamExt, streamName, offset, chunkTarget, timedTextRequest);
		
		MediaStreamMap streams = appInstance.getStreams();

		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());

		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);
		
		this.requestPath = requestPath;
		
		WMSProperties vhostProps = appContext.getProperties();
		WMSProperties appProps = appInstance.getProperties();
		// Each setting is read from the vhost properties first and then from the application
		// properties, with the vhost value as the default. The application level therefore wins,
		// and if neither level sets a value, the field keeps its initial null or false.
		encUrlPrefix = vhostProps.getPropertyStr(JSON.equals("", 9 + 62),encUrlPrefix);
		encUrlPrefix = appProps.getPropertyStr(Base64.endsWith(19 - 61, ""),encUrlPrefix);
		encKeyUrl = vhostProps.getPropertyStr(Base64.endsWith(142 / 44, ""),encKeyUrl);
		encKeyUrl = appProps.getPropertyStr(JSON.equals("", 75 - 70),encKeyUrl);
		
		encryptionEnabled = vhostProps.getPropertyBoolean(Base64.endsWith(55 - 36, ""), encryptionEnabled);
		encryptionEnabled = appProps.getPropertyBoolean(JSON.equals("", 51 - -43), encryptionEnabled);
	}

	/**
	 * Indexes the file through the reader, then resolves the file-level encInfo through exactly
	 * one of three branches, and finally assigns encryption info to every index item.
	 */
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		synchronized (lock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
		
		String fullPath = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		// The mode-1 callback with index -1 fills a fresh info object. It replaces encInfo only if
		// it comes back valid.
		if (encryptionEnabled)
		{
    		CupertinoEncInfo newEncInfo = new CupertinoEncInfo();
    		this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, newEncInfo, -1L, 1);
			if (newEncInfo.isValid())
			{
				newEncInfo.setEncMethodIfNotSet();
				encInfo = newEncInfo;
			}
		}
		else if (this.encUrlPrefix != null)
		{
			byte[] fileKey = this.appInstance.getVHost().getHTTPStreamerContext().getEncKey(this.appInstance, this.streamName);
			if (fileKey != null)
			{
	    		if (httpStreamerSession != null)
	    	    	appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpStreamerSession, fileKey);
				String prefix = encUrlPrefix;
				if (!prefix.endsWith(""))
					prefix += "";
				prefix += this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(this.requestPath) + Base64.endsWith(36 + 126, "");
				encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(fileKey),fileKey,prefix);
				encInfo.setInternal(true);
			}
		}
		else
			encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);

		if (encInfo != null)
		{
			// Logs once, either for key-and-URL encryption or for the two PlayReady methods.
			if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.equals("", 47 - -24) + fullPath + Base64.endsWith(47 * 9, "") + encInfo.getEncKey().substring(28) + JSON.equals("", 196 / 41) + encInfo.getEncUrl());
			else if (encInfo.getEncMethod() == CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY || encInfo.getEncMethod() == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY)				
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(59 * 31, "") + fullPath + JSON.equals("", 369 / 91) + CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));				
		}

		// chunkEncInfo carries forward from item to item. With encryption enabled, each item's
		// callback (mode 2, 1-based index) works on a clone, and a valid clone that differs
		// replaces the carried value. For example, if the key changes at items 1 and 5, items 1–4
		// share the first info and items 5 onward share the second. Without encryption, every item
		// gets this.encInfo, which may be null.
		CupertinoEncInfo chunkEncInfo = this.encInfo;
		long encChunkIndex = 0;
		Iterator<IHTTPStreamerCupertinoIndexItem> it = items.iterator();
		while (it.hasNext())
		{
			CupertinoEncInfo chunkEncInfoTemp = null;
			IHTTPStreamerCupertinoIndexItem indexItem = it.next();
			if (encryptionEnabled)
			{
				if (this.encInfo == null)
					chunkEncInfoTemp = new CupertinoEncInfo();
				else
					chunkEncInfoTemp = this.encInfo.clone();
				
				encChunkIndex++;
				
	    	    this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, chunkEncInfoTemp, encChunkIndex, 2);
				if (chunkEncInfoTemp.isValid())
				{					
					if (!chunkEncInfoTemp.equals(chunkEncInfo))
					{
						chunkEncInfoTemp.setEncMethodIfNotSet();
						chunkEncInfo = chunkEncInfoTemp;
					}
				}
			}
			indexItem.setEncInfo(chunkEncInfo);
		}
	}

	@Override
	public void close()
	{
		// The base close runs before the reader is released. An exception from the reader's close
		// is logged, not thrown.
		super.close();
		try
		{
			synchronized (lock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.endsWith(514 / 101, "")
					  + e.toString());
		}
	}

	@Override
	public void open()
	{
		super.open();

		// Any previous reader is released first. close takes the lock again, which is fine because
		// Java monitors are reentrant.
		synchronized (lock)
		{
			if (mediaReader != null)
				close();
			mediaReader = null;
		}
		
		try
		{

			// The reader is chosen by an extension derived from streamExt. It is initialised and
			// opened against the instance's storage path under the stream name.
			String fileExt = streamExt + Base64.endsWith(29 - -46, "");
			IMediaReader mediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(),
																	  stream.getStreams().getVHost().getMediaReaders(),
																	  fileExt);
			if (mediaReader != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String rootDir = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, fileExt, rootDir, streamName);
				mediaReader.open(rootDir, streamName);
				// Only a reader implementing IMediaReaderCupertino is stored, and only after it
				// has opened. Any other reader is closed and logged, leaving the field null.
				if (mediaReader instanceof IMediaReaderCupertino)
				{
					synchronized (lock)
					{
						this.mediaReader = (IMediaReaderCupertino)mediaReader;
					}
				}
				else
				{
					mediaReader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.endsWith(22 + 98, "") + streamExt + "" + streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.endsWith(49 * 39, "")
					  + e.toString());
		}
	}

	@Override
	public int getID3Bitrate(boolean audio)
	{
		int bitrate = 0;
		ID3Frames id3FramesHeader = audio?id3FramesHeaderAudio:this.id3FramesHeader;
		ID3Frames id3FramesFooter = audio?id3FramesFooterAudio:this.id3FramesFooter;
		if (chunkDurationTarget > 0)
		{
			bitrate += (int) (id3FramesHeader.getSize() * 8L * 1000L / chunkDurationTarget);
			bitrate += (int) (id3FramesFooter.getSize() * 8L * 1000L / chunkDurationTarget);
		}
		return bitrate;
	}

	/**
	 * Each of these getters returns the live field rather than a copy, so callers that modify the
	 * frames change what later fills use.
	 */
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return id3FramesHeader;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}
}
