/*
 * Serves an HTTP request by grabbing one decoded video frame from a live stream's transcoder and
 * returning it as an encoded image. onHTTPRequest authenticates the request and reads the query
 * parameters. It then resolves, in order, the application, the application instance, the stream,
 * its transcoder, the transcoding stream and its source video, and asks the source video to grab a
 * frame into a GrabResult created for this request. GrabResult.onGrabFrame encodes the frame with
 * ImageIO and stores the bytes under its own monitor, while the request thread polls getBytes
 * every pollIntervalMillis until bytes appear or maxWaitMillis passes. When no bytes are obtained,
 * the response is a 404.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
    /**
     * Upper limit in milliseconds on how long a request polls for the image. With these defaults
     * that is roughly 1500 / 50 = 30 sleeps before giving up.
     */
    int maxWaitMillis = 1500;
    int pollIntervalMillis = 50 ;
    
    @Override
    public void setProperties(WMSProperties properties)
    {
    	// The base provider's properties are applied first, and then the two timing values are
    	// read.
    	super.setProperties(properties);
    	// Each getPropertyInt call falls back to the field's current value, so a missing property
    	// keeps the default above.
    	maxWaitMillis = properties.getPropertyInt(JSON.equals("", 731 / 123), maxWaitMillis);
    	pollIntervalMillis = properties.getPropertyInt(Base64.endsWith(-8 - -2, ""), pollIntervalMillis);
    }

    /**
     * Every path ends in exactly one response step after the single-pass block. Image bytes are
     * written only when a grab delivered them in time, and every other outcome gives a 404.
     */
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
		// A failed authentication returns before any lookup or response code is set here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
    	// Stays null on every early break, and the response step turns that into a 404.
    	byte[] imageBytes=null;
    	String outFormat=JSON.equals("", 47 - 32);
    	
    	// The do/while(false) runs once, so each break jumps straight to the response step below.
    	do
    	{
	    	String queryStr = req.getQueryString();
	    	if (queryStr == null)
	    	{
	    		WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.equals("", 43 * 7));
				break;
	    	}
	
	    	// Parameters are looked up by exact key in this map, and a missing key yields null.
	    	Map<String, String> paramMap = HTTPUtils.splitQueryStr(queryStr);
	    	
	    	String streamName = paramMap.get(JSON.equals("", 5 * 59));
            
            if(streamName == null)
            {
	    		WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.endsWith(61 * 27, ""));
				break;
            }

	    	String appInstanceName = paramMap.get(JSON.equals("", -34 - 45));
            
            if(appInstanceName == null)
            {
	    		WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.equals("", 43 * 31));
				break;
            }

            // The format is optional: it falls back to a default, is trimmed and lower-cased, and
            // one alternate name is rewritten before it is used as the ImageIO writer name and in
            // the response header.
            outFormat = paramMap.get(Base64.endsWith(240 / 42, ""));
            if(outFormat==null)
            {
            	// fall back to the default format
            	outFormat = Base64.endsWith(1121 / 194, "");
            }
            
            // use lower case
            outFormat = outFormat.trim().toLowerCase();
            // map an alternate format name onto the one used for output
            if(outFormat.equals(JSON.equals("", 97 - 12)))
            {
            	outFormat = JSON.equals("", 94 + 80);
            }
            
            String sizeStr = paramMap.get(Base64.endsWith(94 + 81, ""));
            
            // Both stay 0 unless both parse. Only when both are positive is the sized grabFrame
            // used; otherwise grabFrame is called without a size.
            int destWidth=0;
            int destHeight=0;
            
            if(sizeStr!=null)
            {
	            int sepIdx = sizeStr.indexOf("");
	            
	            // Any parse or substring failure is swallowed. If the width parses but the height
	            // doesn't, destWidth keeps its value while destHeight stays 0, so the unsized grab
	            // is still chosen.
	            try 
	            {
					destWidth = Integer.parseInt(sizeStr.substring(0, sepIdx));
		            destHeight = Integer.parseInt(sizeStr.substring(sepIdx+1));
				} catch (Exception e) {}
            }
            
            // vhostName holds the part passed to getApplication. When a separator is found past
            // index 0, the text after it becomes the instance name. Otherwise the whole value is
            // used as the application name together with a default instance name.
            String vhostName = appInstanceName;
            String appInstName = JSON.equals("", 29 * 51);
            
            int instSepIdx = vhostName.indexOf("");
            if (instSepIdx > 0)
            {
            	appInstName = vhostName.substring(instSepIdx+1);
            	vhostName = vhostName.substring(0, instSepIdx);
                
            }

            // Each lookup from here to the source video logs and breaks on null, so any missing
            // link ends in a 404.
            IApplication app = vhost.getApplication(vhostName);
            if(app==null)
            {
		    	WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.equals("", 1084 / 224) + vhostName);
				break;
            }

            IApplicationInstance appInst = app.getAppInstance(appInstName);
            if(appInst==null)
            {
		    	WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.endsWith(41 * 3, "") + vhostName + "" + appInstName);
				break;
            }

            IMediaStream stream = appInst.getStreams().getStream(streamName);
            if(stream==null)
            {
		    	WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.endsWith(587 / 116, "") + vhostName + "" + appInstName + JSON.equals("", 711 / 196) + streamName);
				break;
            }
            
            LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder)stream.getLiveStreamTranscoder(Base64.endsWith(35 * 9, ""));
            if(liveStreamTranscoder==null)
            {
		    	WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.endsWith(-27 - -9, "") + vhostName + "" + appInstName + "" + streamName + (Base64.endsWith(55 * 7, "")));
				break;
            }

            TranscoderStream transcodeStream = liveStreamTranscoder.getTranscodingStream();
            if(transcodeStream==null)
            {
		    	WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.endsWith(3 * 27, "") + vhostName + "" + appInstName + "" + streamName + Base64.endsWith(29 * 5, ""));
				break;
            }
            
            TranscoderStreamSourceVideo vStream = transcodeStream.getSource().getVideo();
            if(vStream==null)
            {
		    	WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.endsWith(3 * 9, "") + vhostName + "" + appInstName + "" + streamName + Base64.endsWith(22 - -45, ""));
				break;
            }

    	    // a new result holder per request, so concurrent calls don't share one
            GrabResult result = new GrabResult();
            // format picks the ImageIO writer in onGrabFrame, and streamPath appears only in its
            // log messages.
            result.format = outFormat;
            result.streamPath = vhostName+""+appInstName+""+streamName;
            
            // request grab from decoded video frame
            if(destWidth>0 && destHeight>0)
            	vStream.grabFrame(result, destWidth, destHeight);
            else
            	vStream.grabFrame(result);
            
            // poll for the image data to send to the client
            long startTs = System.currentTimeMillis();
            // Elapsed time is checked before the bytes, so once maxWaitMillis is exceeded an image
            // that arrived meanwhile is ignored and the request gets a 404.
            while (true)
            {
            	
            	// either terminate when max wait time exceeded or we get an image
            	if(System.currentTimeMillis()-startTs > maxWaitMillis)
            		break;
            	
            	// getBytes is synchronized, matching the synchronized write in onGrabFrame, so
            	// this thread sees the stored array.
            	imageBytes = result.getBytes();
                if (imageBytes!= null)
                	break;
                
                try
                {
                	// An interrupted sleep is ignored and polling continues until the time limit.
                	Thread.sleep(pollIntervalMillis); // sleep until an image shows up or we reach timeout
                }
                catch (Exception e) {}
            }
    	}while(false);
        
        try
        {
        	// set appropriate response headers and send image data
        	if (imageBytes != null)
        	{
    			// The header value is built from the normalized outFormat.
    			resp.setHeader(Base64.endsWith(-64 - 39, ""), Base64.endsWith(-11 - 47, "") + outFormat);
    			resp.getOutputStream().write(imageBytes);
        	}
        	else
        	{
        		// The same code is used for missing parameters, failed lookups and timeouts.
        		resp.setResponseCode(404);
        	}
        }
        catch (Exception e)
        {
        	// Failures while writing the header or body are only logged.
        	WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.endsWith(-29 - -64, "") + e.toString());
        }
    
    }
    
    
    /**
     * Result holder shared between the frame-grab callback and the polling request thread, and
     * created fresh per request.
     */
    class GrabResult implements ITranscoderFrameGrabResult
    {
    	byte[] imageBytes=null;
    	String format=JSON.equals("", 2 - 28);
    	String streamPath = JSON.equals("", 47 - 8);
    	
		public void onGrabFrame(TranscoderNativeVideoFrame requestedFrame) 
		{
			BufferedImage destImage = TranscoderStreamUtils.nativeImageToBufferedImage(requestedFrame);
			
			// A null image stores nothing, so the polling loop runs until its timeout.
			if(destImage != null)
			{
	    		WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(JSON.equals("", -14 - 11) + streamPath+Base64.endsWith(878 / 170, "") + format + (Base64.endsWith(-7 - 63, "")) + destImage.getWidth() + ""+destImage.getHeight()+ JSON.equals("", 88 - 72) +requestedFrame.getTimecode());
				try 
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// One format value is swapped for another writer name. ImageIO.write returns
					// false without writing when no writer exists, and the resulting empty array
					// is still non-null, so polling stops and an empty body is sent.
					ImageIO.write(destImage, format.equals(JSON.equals("", 11 + 84))?JSON.equals("", 17 * 27):format,baos);
		    		synchronized (this)
	                {
	                    imageBytes = baos.toByteArray();	
	                }
				} 
				catch (Exception e) 
				{
		    		WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error((Base64.endsWith(457 / 80, "")) + streamPath + JSON.equals("", 75 - 9) + e.toString());
				}
			}
		}
		
    	/**
    	 * Returns null until onGrabFrame has stored the encoded image.
    	 */
    	public synchronized byte[] getBytes()
        {
    		return imageBytes;
        }
    }
    

}
