/*
 * Runnable that hands a grabbed frame to the grab result kept in a TranscoderFrameGrabHolder.
 * Running it does nothing when the frame or the result is null, and any exception from the
 * callback is logged instead of escaping run.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;

public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder holder = null;
	private TranscoderNativeVideoFrame frame = null;
	
	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder holder, TranscoderNativeVideoFrame frame)
	{
		this.holder = holder;
		this.frame = frame;
	}

	@Override
	public void run()
	{
		if (frame != null && holder.grabResult != null)
		{
	        try
	        {
	        	// Calls onGrabFrame on whatever thread executes this runnable.
	        	holder.grabResult.onGrabFrame(frame);				
	        }
	        catch (Exception e)
	        {
	        	WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", 39 * 23) + e.toString());
	        }
		}
	}
}
