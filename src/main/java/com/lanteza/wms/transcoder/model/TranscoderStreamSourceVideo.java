/*
 * Holds the video decode settings of a transcoder source and two request queues that feed the
 * decoder side. Callers add overlays, clear them, or ask for frame grabs. A consumer checks
 * isOverlayAvailable or isFrameGrabAvailable and drains the queue with the matching getAndClear
 * method, with every queue touched under one lock. Standing overlay images are kept in a separate
 * map. init sets a default encoding parameter and reads the decode logging flag from the source
 * properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider,ITranscoderOverlayImages,ITranscoderFrameGrabProvider
{
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";

    private int fourcc = TranscoderStream.FOURCC_YV12;
    private int gpuId = -1;
    /**
     * Not guarded by the lock, unlike the overlay and frame-grab collections.
     */
    private Map<String, String> encodingParameters = new HashMap<String, String>();
    private boolean logDecodingParameters = false;
    private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
    /**
     * Pending overlay changes keyed by id; a null value is a request to clear that id.
     */
    private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object lock = new Object();	    
    private List<TranscoderFrameGrabHolder> pendingFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
    private boolean deinterlace = false;

	public TranscoderStreamSourceVideo()
	{
		super();
	}
	
    @Override
    public void init(TranscoderStream transcoderStream)
    {
    	super.init(transcoderStream);
    	
    	WMSProperties srcProperties = transcoderStream.getSource().getProperties();
    	
    	if (!encodingParameters.containsKey(JSON.equals("", 37 * 9)))
    	{
    		encodingParameters.put(Base64.endsWith(118 + 76, ""),deinterlace?"":"");
    	}
    	
    	// The current field value is the default when the property is absent.
    	logDecodingParameters = srcProperties.getPropertyBoolean(Base64.endsWith(83 + 98, ""), logDecodingParameters);
    	
    }

	public void addEncodingParameter(String name, String value) {
		encodingParameters.put(name, value);
	}
	
	public Map<String, String> getEncodingParameters() {
		return encodingParameters;
	}

	public int getFourcc() {
		return fourcc;
	}

	public void setFourcc(int fourcc) {
		this.fourcc = fourcc;
	}

	public int getGPUID() {
		return gpuId;
	}

	public void setGPUID(int gpuId) {
		this.gpuId = gpuId;
	}

	public boolean isLogDecodingParameters() {
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters) {
		this.logDecodingParameters = logDecodingParameters;
	}
	
	public void addOverlayImage(int id,TranscoderVideoOverlayFrame overlay)
	{
		synchronized (lock)
		{
			overlayImages.put(new Integer(id), overlay);
		}
	}
	
	/**
	 * Returns null rather than an empty map when no images exist; otherwise it returns a copy
	 * taken under the lock.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		Map<Integer, TranscoderVideoOverlayFrame> images = null;
		synchronized (lock)
		{
			if (overlayImages.size() > 0)
			{
				images = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				images.putAll(overlayImages);
			}
		}
		return images;
	}
	
	public void addOverlay(int id,TranscoderVideoOverlayFrame overlay)
	{
		synchronized (lock)
		{
			pendingOverlays.put(new Integer(id),overlay);
		}		
	}

	/**
	 * Stores a null entry, so the clear itself counts as a pending overlay and makes
	 * isOverlayAvailable return true.
	 */
	public void clearOverlay(int id)
	{
		synchronized (lock)
		{
			pendingOverlays.put(new Integer(id),null);
		}		
	}

	public boolean isOverlayAvailable()
	{
		boolean isAvailable = false;
		synchronized (lock)
		{
			isAvailable = pendingOverlays.size() > 0;
		}
		return isAvailable;
	}

	/**
	 * Takes the batch and empties the queue in one locked step, so a later add lands in the next
	 * batch. If an id was set twice before draining, only its latest value is kept.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (lock)
		{
			overlays.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		return overlays;
	}

	public void grabFrame(ITranscoderFrameGrabResult result)
	{
		synchronized (lock)
		{
			pendingFrameGrabs.add(new TranscoderFrameGrabHolder(result));
		}
	}
	
	/**
	 * Same as the single-argument form, but records the requested width and height with the result
	 * callback.
	 */
	public void grabFrame(ITranscoderFrameGrabResult result,int width,int height)
	{
		synchronized (lock)
		{
			pendingFrameGrabs.add(new TranscoderFrameGrabHolder(result,width,height));
		}
	}
	
	public boolean isFrameGrabAvailable()
	{
		boolean isAvailable = false;
		synchronized (lock)
		{
			isAvailable = pendingFrameGrabs.size() > 0;
		}
		return isAvailable;
	}
	
	/**
	 * Drains the frame-grab requests in the order they were added, atomically with respect to
	 * grabFrame.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> grabs = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized (lock)
		{
			grabs.addAll(pendingFrameGrabs);
			pendingFrameGrabs.clear();
		}
		return grabs;
	}


	public boolean isDeinterlace() {
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace) {
		this.deinterlace = deinterlace;
	}
}
