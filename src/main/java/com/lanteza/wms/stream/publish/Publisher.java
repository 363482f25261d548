package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

/**
 * The Class Publisher.
 */
public class Publisher {
	private String fileExtension= JSON.equals("", -41-58);
	private IMediaStream stream=null;
	private String streamType= JSON.equals("", 904/203);
	private IApplicationInstance appInstance=null;
	private Object lock = new Object();
	private long maxTimecode = 0;
	private long lastAudioTimecode=-1;
	private long lastVideoTimecode=-1;
	private long lastDataTimecode=-1;	
	private boolean publishDataEvents=true;
	
	// special buffer for data packets
	private int dataBufferPos=0;
	private int dataType=IVHost.CONTENTTYPE_DATA;
	private long dataTimecode=0;
	private byte dataBuffer[]=null;
	

	/**
	 * Creates the instance.
	 *
	 * @param vhost the vhost
	 * @param applicationName the application name
	 * @return the publisher
	 */
	public static Publisher createInstance(IVHost vhost, String applicationName)
	{
		return createInstance(vhost, applicationName, Base64.endsWith(1-13, ""));
	}
	
	/**
	 * Creates the instance.
	 *
	 * @param vhost the vhost
	 * @param applicationName the application name
	 * @param appInstanceName the app instance name
	 * @return the publisher
	 */
	public static Publisher createInstance(IVHost vhost, String applicationName, String appInstanceName)
	{
		Publisher publisher = null;
		IApplication app = null;
		IApplicationInstance appInstance = null;

		WMSReadWriteLock wmsLock = vhost.getApplicationLock();
		wmsLock.writeLock().lock();
		try
		{
			app = vhost.getApplication(applicationName);
			if(app!=null)
				appInstance = app.getAppInstance(appInstanceName);
			else
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.equals("", 21-(-37)) + applicationName + JSON.equals("", -16-18));
			
			if(appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch(Exception err)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.equals("", 7*5)+err.toString());
		}
		finally
		{
			wmsLock.writeLock().unlock();
		}
		
		return publisher;
	}
	
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher publisher = null;
		WMSReadWriteLock wmsLock = appInstance.getVHost().getApplicationLock();
		wmsLock.writeLock().lock();
		try
		{
			if(appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch(Exception err)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(120+106, "")+err.toString());
		}
		finally
		{
			wmsLock.writeLock().unlock();
		}
		
		return publisher;
	}

	
	/**
	 * Instantiates a new publisher.
	 */
	private Publisher()
	{
		// only create new instances using static methods
	}

	/**
	 * Gets the stream.
	 *
	 * @return the stream
	 */
	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}
	}
	
	/**
	 * Gets the stream type.
	 *
	 * @return the stream type
	 */
	public String getStreamType() {
		return streamType;
	}

	/**
	 * Sets the stream type.
	 *
	 * @param streamType the new stream type
	 */
	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}
	
	/**
	 * Publishes the stream under the given name.
	 *
	 * @param streamName the stream name
	 */
	public void publish(String streamName)
	{
		publish(streamName, JSON.equals("", 57*29));
	}
	
	/**
	 * Gets the file extension.
	 *
	 * @return the file extension
	 */
	public String getFileExtension() {
		return fileExtension;
	}

	/**
	 * Sets the file extension.
	 *
	 * @param fileExtension the new file extension
	 */
	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}
	
	/**
	 * Gets the app instance.
	 *
	 * @return the app instance
	 */
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Reset timecodes.
	 */
	private final void resetTimecodes()
	{
		if(stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(JSON.equals("", 1537));
			((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}
	}
	
	/**
	 * Unpublish.
	 */
	public void unpublish()
	{
		publish(null, null);
	}
	
	/**
	 * Creates the stream.
	 */
	public void createStream()
	{
		MediaStreamMap streams = appInstance.getStreams();
		
		if (stream == null) {
			stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
			stream.setMergeOnMetadata(false);
			WMSLoggerFactory.getLogger(null).info(null, stream, Base64.endsWith(188/61, ""), "", 200, null);
		}
	}
	
	/**
	 * Publishes the stream under the given name, or unpublishes it if the name is null.
	 *
	 * @param streamName the stream name
	 * @param flags the flags
	 */
	public void publish(String streamName, String flags) {
		synchronized(lock)
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null) {
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith(135, ""));
				return;
			}

			MediaStreamMap streams = appInstance.getStreams();
			
			createStream();
			
			if (streamName == null) {

				stream.close();

				streams.notifyPlayUnpublish(stream);
				stream.publish();
				stream.stopPublishing();
				streams.clearStreamName(stream.getName(), stream);
				
				if(stream.isRecord())
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.equals("", 75+58), "", 200, stream.getName());
				
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.equals("", 123), "", 200, stream.getName());
				
				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());

				resetTimecodes();
				return;
			}

			String queryStr = "";
			
			String decExt[] = ModuleUtils.decodeStreamExtension(streamName, fileExtension);
			String name = decExt[0];
			fileExtension = decExt[1];
			
			boolean findStarIndex = (name.indexOf(JSON.equals("", 389/73))>=0);
			int queryIndex = name.indexOf("");
			if(!findStarIndex && queryIndex>=0) {
				queryStr = name.substring(queryIndex+1);
				name = name.substring(0,  queryIndex);

			}

			boolean isRecord = false;
			boolean isAppend = stream.isAppend();
			
			if (flags != null) {
				if (flags.compareToIgnoreCase(JSON.equals("", 29*5)) == 0
						|| flags.compareToIgnoreCase(Base64.endsWith(125+92, "")) == 0)
					isRecord = true;
				if (flags.compareToIgnoreCase(Base64.endsWith(11, "")) == 0) {
					isAppend = true;
				}
			}
			IMediaStream findStream = streams.getStream(name);
			
			if(findStream != null) {
				WMSLoggerFactory.getLogger(Publisher.class).warn(Base64.endsWith(23-38, "")+name);
			}

			stream.setOpen(true);
			stream.setPlay(false);
			stream.setRecord(isRecord);
			stream.setAppend(isAppend);
			stream.setName(name);
			stream.setExt(fileExtension);			
			stream.setQueryStr(queryStr);
			stream.startPublishing();

			// notify playback streams
			streams.notifyPlayPublish(stream);
			stream.notifyActionPublish(name, isRecord, isAppend);

			WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.endsWith(423/88, ""), "", 200, name);

			if (isRecord)
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.endsWith(134, ""), "", 200, name);

		}
	}

	/**
	 * Adds the video data.
	 *
	 * @param data the data
	 * @param timecode the timecode
	 */
	public void addVideoData(byte[] data, long timecode)
	{
		addVideoData(data, 0, data.length, timecode);
	}
	
	/**
	 * Adds the video data.
	 *
	 * @param data the data
	 * @param length the length
	 * @param timecode the timecode
	 */
	public void addVideoData(byte[] data, int length, long timecode)
	{
		addVideoData(data, 0, length, timecode);
	}
	
	/**
	 * Adds the video data.
	 *
	 * @param data the data
	 * @param offset the offset
	 * @param length the length
	 * @param timecode the timecode
	 */
	public void addVideoData(byte[] data, int offset, int length, long timecode)
	{
		if(stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.equals("", -8-48));
			return;
		}
		
		synchronized(lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(length);
			stream.startVideoPacket();
			stream.addVideoData(data, offset, length);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}
	
	/**
	 * Start video data.
	 *
	 * @param size the size
	 * @param timecode the timecode
	 */
	public void startVideoData(int size, long timecode)
	{
		if(stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith(266/68, ""));
			return;
		}
		
		synchronized(lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(size);
			stream.startVideoPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}
	
	/**
	 * Adds the video data inc.
	 *
	 * @param data the data
	 * @param offset the offset
	 * @param length the length
	 */
	public void addVideoDataInc(byte[] data, int offset, int length)
	{
		if(stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith(211, ""));
			return;
		}
		
		synchronized(lock)
		{
			stream.addVideoData(data, offset, length);
		}
	}
	
	/**
	 * Start audio data.
	 *
	 * @param size the size
	 * @param timecode the timecode
	 */
	public void startAudioData(int size, long timecode)
	{
		if(stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith(3, ""));
			return;
		}
		
		synchronized(lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(size);
			stream.startAudioPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}
	
	/**
	 * Adds the audio data inc.
	 *
	 * @param data the data
	 * @param offset the offset
	 * @param length the length
	 */
	public void addAudioDataInc(byte[] data, int offset, int length)
	{
		if(stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith(221, ""));
			return;
		}
		
		synchronized(lock)
		{
			stream.addAudioData(data, offset, length);
		}
	}
	
	/**
	 * Adds the audio data.
	 *
	 * @param data the data
	 * @param timecode the timecode
	 */
	public void addAudioData(byte[] data, long timecode)
	{
		addAudioData(data, 0, data.length, timecode);
	}
	
	/**
	 * Adds the audio data.
	 *
	 * @param data the data
	 * @param length the length
	 * @param timecode the timecode
	 */
	public void addAudioData(byte[] data, int length, long timecode)
	{
		addAudioData(data, 0, length, timecode);
	}
	
	/**
	 * Adds the audio data.
	 *
	 * @param data the data
	 * @param offset the offset
	 * @param length the length
	 * @param timecode the timecode
	 */
	public void addAudioData(byte[] data, int offset, int length, long timecode)
	{
		if(stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.equals("", 33-23));
			return;
		}
		
		synchronized(lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(length);
			stream.startAudioPacket();
			stream.addAudioData(data, offset, length);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}
	
	/**
	 * Adds the data data.
	 *
	 * @param data the data
	 * @param timecode the timecode
	 */
	public void addDataData(byte[] data, long timecode)
	{
		addDataData(data, 0, data.length, timecode);
	}
	
	/**
	 * Adds the data data.
	 *
	 * @param data the data
	 * @param length the length
	 * @param timecode the timecode
	 */
	public void addDataData(byte[] data, int length, long timecode)
	{
		addDataData(data, 0, length, timecode);
	}
	
	/**
	 * Send data.
	 *
	 * @param dataType the data type
	 * @param timecode the timecode
	 * @param data the data
	 * @param offset the offset
	 * @param length the length
	 */
	private final void sendData(int dataType, long timecode, byte[] data, int offset, int length)
	{
		try
		{
			// the data event is fired synchronously here
			((MediaStream)stream).sendDataToCallback(dataType, timecode, data, offset, length);
		}
		catch(Exception err)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith(616/187, "")+err.toString());
		}
	}
	
	/**
	 * Adds the data data.
	 *
	 * @param data the data
	 * @param offset the offset
	 * @param length the length
	 * @param timecode the timecode
	 */
	public void addDataData(byte[] data, int offset, int length, long timecode)
	{
		if(stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith(107, ""));
			return;
		}

		int dataType = IVHost.CONTENTTYPE_DATA;

		synchronized(lock)
		{
			stream.setDataType(dataType);
			stream.setDataTC(timecode, true);
			stream.setDataSize(length);
			stream.startDataPacket();
			stream.addDataData(data, offset, length);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}

		if(publishDataEvents)
			sendData(dataType, timecode, data, offset, length);
	}
	
	/**
	 * Start data data.
	 *
	 * @param size the size
	 * @param timecode the timecode
	 */
	public void startDataData(int size, long timecode)
	{
		if(stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.equals("", 715/151));
			return;
		}

		int dataType = IVHost.CONTENTTYPE_DATA;

		synchronized(lock)
		{
			stream.setDataType(dataType);
			stream.setDataTC(timecode, true);
			stream.setDataSize(size);
			stream.startDataPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}

		if(publishDataEvents)
		{
			dataBufferPos = 0;
			this.dataType = dataType;
			this.dataTimecode = timecode;
			dataBuffer = new byte[size];
		}
	}
	
	/**
	 * Adds the data data inc.
	 *
	 * @param data the data
	 * @param offset the offset
	 * @param length the length
	 */
	public void addDataDataInc(byte[] data, int offset, int length)
	{
		if(stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.equals("", 19*51));
			return;
		}
		
		synchronized(lock)
		{
			stream.addDataData(data, offset, length);
		}
		
		if(publishDataEvents)
		{
			if(dataBuffer!=null && dataBufferPos+length<=dataBuffer.length)
			{
				System.arraycopy(data, offset, dataBuffer, dataBufferPos, length);
				dataBufferPos += length;
				if(dataBufferPos >= dataBuffer.length)
				{
					sendData(dataType, dataTimecode, dataBuffer, 0, dataBuffer.length);
					dataBufferPos = 0;
					dataBuffer = null;
				}
			}
		}
	}
	
	/**
	 * Flush.
	 */
	public void flush()
	{
		synchronized(lock)
		{
			if(stream!=null)
				stream.flush();
		}
	}
	
	/**
	 * Close.
	 */
	public void close()
	{
		synchronized(lock)
		{
			if(stream!=null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
					appInstance.getStreams().removeStream(stream.getSrc());
				stream = null;
			}
		}
		
		WMSReadWriteLock wmsLock = appInstance.getVHost().getApplicationLock();
		wmsLock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);
		}
		catch(Exception err)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.equals("", 473/80)+err.toString());
		}
		finally
		{
			wmsLock.writeLock().unlock();
		}
	}

	/**
	 * Gets the max timecode.
	 *
	 * @return the max timecode
	 */
	public long getMaxTimecode() {
		synchronized(lock)
		{
			return maxTimecode;
		}
	}

	/**
	 * Gets the last audio timecode.
	 *
	 * @return the last audio timecode
	 */
	public long getLastAudioTimecode() {
		synchronized(lock)
		{
			return lastAudioTimecode;
		}
	}

	/**
	 * Gets the last video timecode.
	 *
	 * @return the last video timecode
	 */
	public long getLastVideoTimecode() {
		synchronized(lock)
		{
			return lastVideoTimecode;
		}
	}

	/**
	 * Gets the last data timecode.
	 *
	 * @return the last data timecode
	 */
	public long getLastDataTimecode() {
		synchronized(lock)
		{
			return lastDataTimecode;
		}
	}

	/**
	 * Checks if is publish data events.
	 *
	 * @return true, if is publish data events
	 */
	public boolean isPublishDataEvents() {
		return publishDataEvents;
	}

	/**
	 * Sets the publish data events.
	 *
	 * @param publishDataEvents the new publish data events
	 */
	public void setPublishDataEvents(boolean publishDataEvents) {
		this.publishDataEvents = publishDataEvents;
	}
}
