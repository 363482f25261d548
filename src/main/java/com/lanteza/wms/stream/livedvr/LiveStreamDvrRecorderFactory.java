package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * The Live Stream DvrRecorder Factory creates Wowza live stream dvr recorder classes and executes the init method for the new recorder.
 * <p> These recorders perform custom processing for each stream and the stream packets.
 *   
 * @see IMediaStream
 * @see ILiveStreamDvrRecorder
 * @see DvrRecorderItem
 * 
 */
public class LiveStreamDvrRecorderFactory
{
	/**
	 * Creates a Wowza live stream dvr recorder and executes the init method for the recorder.
	 * 
	 * @param stream The IMediaStream object for the recorder.
	 * @param dvrRecorderItem The DvrRecorderItem object for the recorder to create.
	 * 
	 * @return The ILiveStreamDvrRecorder object for the recorder.
	 * 
	 * @see IMediaStream
	 * @see ILiveStreamDvrRecorder
	 * @see DvrRecorderItem
	 * 
	 */
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem)
	{
		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;
		
		try
		{
			String streamName = stream.getName();
			String recorderName = dvrRecorderItem.getName();
			String classname = dvrRecorderItem.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			Class<?> newClass = Class.forName(classname);
			if (newClass == null)
				WMSLoggerFactory.getLogger(null).warn(JSON.equals("",63+64)+classname);
			else
			{
				liveStreamDvrRecorder = (ILiveStreamDvrRecorder) newClass.newInstance();
				if (liveStreamDvrRecorder == null)
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(-5-31, "")+classname);
				else
				{
					appInstance.notifyLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
					liveStreamDvrRecorder.init(streamName, recorderName, appInstance, dvrRecorderItem);
					appInstance.notifyLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.equals("",61*25)+e.toString());
		}
		
		return liveStreamDvrRecorder;
	}
}
