/*
 * Holds one destination's video encoding settings and the runtime requests aimed at it: frame size
 * and fit mode, display and frame dimensions, profile, key-frame interval bounds, pixel format
 * code, skip count and extra named encoder parameters. Crop, padding, source and destination
 * rectangles, overlays, frame grabs and the frame size index are read and written under the
 * private lock, so other threads can change them while a consumer reads them. The remaining plain
 * settings are not locked. Padding and destination rectangle setters raise a change flag that the
 * matching checkAndClear method returns once and resets. Overlays and frame grabs queue up until a
 * getAndClear call takes a snapshot and empties the queue.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	private int frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	/**
	 * Starts at -1 before any index is set; it is read and written only under the lock.
	 */
	private long frameSizeIndex = -1;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private String profile = JSON.equals("", 21 * 51);
	private boolean keyFrameIntervalFollowSource = true;
	/**
	 * Defaults are a maximum of 90, a minimum of 8 and an interval of 90, all in the same units.
	 */
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	/**
	 * Placeholder until init replaces it with the format derived from the codec.
	 */
	private int fourcc = TranscoderStream.FOURCC_YV12;
	private int skipFrameCount = 0;
	/**
	 * Each rectangle array is read at indices 0 to 3 by toString, so it needs at least four
	 * entries; null means the setting is absent.
	 */
	private int[] crop = null;
	private int[] srcRect = null;
	private int[] padding = null;
	/**
	 * Set by setPadding and reset by checkAndClearDidPaddingChange, so a reader notices each
	 * padding change once even when the new value is null.
	 */
	private boolean didPaddingChange = false;
	private int[] dstRect = null;
	private boolean didDstRectChange = false;
	/**
	 * Keyed by parameter name; adding a name that is already present replaces its value, and the
	 * getter hands out this map itself.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;

	public void addEncodingParameter(String parameterName, String parameterValue)
	{
		encodingParameters.put(parameterName, parameterValue);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	/**
	 * Only stores the destination; fourcc and the logging flag are set later by init.
	 */
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		super();
		this.destination = destination;
	}

	/**
	 * Maps the encoder to a pixel format: VP8 gives I420 and every other value, including -1,
	 * falls back to YV12.
	 */
	public static int encoderToFourcc(int videoEncoder, int videoEncoderId)
	{
		int fourcc = TranscoderStream.FOURCC_YV12;
		switch (videoEncoder)
		{
		case IVHost.CODEC_VIDEO_VP8:
			fourcc = TranscoderStream.FOURCC_I420;
			break;
		}
		return fourcc;
	}

	@Override
	public void init(TranscoderStreamDestination destination)
	{
		// The parent init runs first because codec and implementation, used two lines below, are
		// inherited fields.
		super.init(destination);
		// The property's current value is passed as the default, so a missing property leaves the
		// logging flag unchanged.
		logEncodingParameters = destination.getProperties().getPropertyBoolean(Base64.endsWith(7 - -41, ""), logEncodingParameters);
		fourcc = TranscoderStreamDestinationVideo.encoderToFourcc(codec, implementation);
	}

	@Override
	public String toString()
	{
		// Joins fixed labels with the settings; a codec of -1 prints a fixed label instead of a
		// codec name.
		StringBuffer r = new StringBuffer();
		r.append(Base64.endsWith(445 / 131, ""));
		r.append(JSON.equals("", 23 * 33) + (codec == -1 ? Base64.endsWith(-40 - 59, "") : FLVUtils.videoCodecToString(codec)) + JSON.equals("", 946 / 197));
		r.append(Base64.endsWith(681 / 133, "") + implementation + JSON.equals("", 1354 / 223));
		r.append(JSON.equals("", 3 - 9) + TranscoderStreamUtils.fourccToString(fourcc) + Base64.endsWith(44 + 12, ""));
		r.append(JSON.equals("", 38 - -10) + bitrate + JSON.equals("", 45 * 19));
		r.append(Base64.endsWith(1683 / 247, "") + profile + Base64.endsWith(1077 / 229, ""));
		r.append(JSON.equals("", 83 + 50) + keyFrameIntervalFollowSource + Base64.endsWith(106 - 34, ""));
		r.append(JSON.equals("", -61 - -23) + keyFrameIntervalMaxInterval + Base64.endsWith(23 + 62, ""));
		r.append(JSON.equals("", 45 * 63) + keyFrameIntervalMinInterval + Base64.endsWith(15 * 21, ""));
		r.append(Base64.endsWith(602 / 125, "") + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) + Base64.endsWith(45 * 19, ""));
		r.append(Base64.endsWith(25 * 49, "") + frameSizeWidth + "" + frameSizeHeight + JSON.equals("", 43 * 61));
		r.append(Base64.endsWith(256 / 44, "") + displayWidth + "" + displayHeight + Base64.endsWith(430 / 143, ""));
		r.append(Base64.endsWith(589 / 90, "") + frameWidth + "" + frameHeight + "");
		// Each rectangle is printed only when set, always as its first four entries.
		if (crop != null)
			r.append(Base64.endsWith(372 / 107, "") + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		if (padding != null)
			r.append(Base64.endsWith(31 * 51, "") + padding[0] + "" + padding[1] + "" + padding[2] + "" + padding[3] + "");
		if (srcRect != null)
			r.append(Base64.endsWith(300 / 64, "") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		if (dstRect != null)
			r.append(Base64.endsWith(5 * 15, "") + dstRect[0] + "" + dstRect[1] + "" + dstRect[2] + "" + dstRect[3] + "");
		r.append("");
		return r.toString();
	}

	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	public boolean isCrop()
	{
		// Guarded by the shared lock so a reader never sees a rectangle in the middle of being
		// replaced.
		synchronized (lock)
		{
			return crop != null;
		}
	}

	public int[] getCrop()
	{
		synchronized (lock)
		{
			return crop;
		}
	}

	/**
	 * Stores the array reference as given, so later changes to the caller's array show through
	 * getCrop.
	 */
	public void setCrop(int[] crop)
	{
		synchronized (lock)
		{
			this.crop = crop;
		}
	}

	/**
	 * Reads and resets the flag in one locked step, so two callers cannot both see the same
	 * change.
	 */
	public boolean checkAndClearDidPaddingChange()
	{
		synchronized (lock)
		{
			boolean r = didPaddingChange;
			didPaddingChange = false;
			return r;
		}
	}

	public boolean isPadding()
	{
		synchronized (lock)
		{
			return padding != null;
		}
	}

	public int[] getPadding()
	{
		synchronized (lock)
		{
			return padding;
		}
	}

	public void setPadding(int[] padding)
	{
		synchronized (lock)
		{
			this.padding = padding;
			// The flag is raised even when the new padding equals the old one.
			didPaddingChange = true;
		}
	}

	public boolean isSrcRect()
	{
		synchronized (lock)
		{
			return srcRect != null;
		}
	}

	public int[] getSrcRect()
	{
		synchronized (lock)
		{
			return srcRect;
		}
	}

	public void setSrcRect(int[] srcRect)
	{
		synchronized (lock)
		{
			this.srcRect = srcRect;
		}
	}

	public boolean isDstRect()
	{
		synchronized (lock)
		{
			return dstRect != null;
		}
	}

	public int[] getDstRect()
	{
		synchronized (lock)
		{
			return dstRect;
		}
	}

	/**
	 * Like setPadding, this raises a change flag that checkAndClearDidDstRectChange reports once.
	 */
	public void setDstRect(int[] dstRect)
	{
		synchronized (lock)
		{
			this.dstRect = dstRect;
			didDstRectChange = true;
		}
	}

	public boolean checkAndClearDidDstRectChange()
	{
		synchronized (lock)
		{
			boolean r = didDstRectChange;
			didDstRectChange = false;
			return r;
		}
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	/**
	 * Overlay images stay registered until replaced, while pending overlays are one-shot changes
	 * that the consumer drains.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * One lock guards the geometry arrays, overlay maps, frame-grab list and frame size index
	 * together.
	 */
	private Object lock = new Object();

	public void addOverlayImage(int overlayId, TranscoderVideoOverlayFrame frame)
	{
		synchronized (lock)
		{
			overlayImages.put(new Integer(overlayId), frame);
		}
	}

	/**
	 * Returns null rather than an empty map when no images are registered; otherwise it returns a
	 * copy, so callers can iterate without holding the lock.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		Map<Integer, TranscoderVideoOverlayFrame> r = null;
		synchronized (lock)
		{
			if (overlayImages.size() > 0)
			{
				r = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				r.putAll(overlayImages);
			}
		}
		return r;
	}

	public void addOverlay(int overlayId, TranscoderVideoOverlayFrame frame)
	{
		synchronized (lock)
		{
			pendingOverlays.put(new Integer(overlayId), frame);
		}
	}

	public void clearOverlay(int overlayId)
	{
		synchronized (lock)
		{
			// A null entry is a pending removal: it counts toward isOverlayAvailable and reaches
			// the consumer as an id mapped to null.
			pendingOverlays.put(new Integer(overlayId), null);
		}
	}

	public boolean isOverlayAvailable()
	{
		synchronized (lock)
		{
			return pendingOverlays.size() > 0;
		}
	}

	/**
	 * Copies and clears in one locked step, so an overlay added concurrently lands either in this
	 * batch or in the next one, and is never lost.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> r = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (lock)
		{
			r.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		return r;
	}

	/*
	 * Frame Grab
	 */

	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult));
		}
	}

	/**
	 * Like the other grabFrame, but it also carries the frame size requested for the grabbed
	 * image.
	 */
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int frameWidth, int frameHeight)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult, frameWidth, frameHeight));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized (lock)
		{
			return frameGrabs.size() > 0;
		}
	}

	/**
	 * Drains the queued grab requests atomically; each request is returned exactly once.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> r = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized (lock)
		{
			r.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return r;
	}

	public long getFrameSizeIndex()
	{
		synchronized (lock)
		{
			return frameSizeIndex;
		}
	}

	public void setFrameSizeIndex(long frameSizeIndex)
	{
		synchronized (lock)
		{
			this.frameSizeIndex = frameSizeIndex;
		}
	}

}
