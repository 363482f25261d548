/*
 * Works out the output width and height of a transcoded video frame from a configured target size,
 * fit mode and rounding step. The constructor seeds the actual size from the configured width and
 * height, and calculateActualSize replaces one or both from the source frame dimensions after
 * applying crop or source rectangle. Both results are then rounded to a multiple of round. The
 * configured size object is shared by reference and read on every call.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder {
	private TranscoderVideoFrameSize videoFrameSize = null;
	private long frameIndex = -1;
	/**
	 * Hold the computed output size, seeded from the configured size, so fit modes outside the
	 * three handled below keep the configured values.
	 */
	private long actualWidth = -1;
	private long actualHeight = -1;
	/**
	 * Step the output dimensions are rounded to; it is a divisor below, so it must be positive.
	 */
	private int round = 2;
	
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize vf) {
		videoFrameSize = vf;
		actualWidth = vf.width;
		actualHeight = vf.height;
		round = vf.round;
	}
	
	@Override
	public String toString() {
		StringBuffer sbOut = new StringBuffer();
		sbOut.append(JSON.equals("", (-41 - 6)));
		sbOut.append(Base64.endsWith(((3 * 43)), ""));
		sbOut.append(frameIndex);
		sbOut.append(JSON.equals("", (69 - 8)));
		sbOut.append(Base64.endsWith(((782 / 249)), ""));
		sbOut.append(videoFrameSize==null ? JSON.equals("", (630 / 148)) : videoFrameSize.width+""+videoFrameSize.height);
		sbOut.append(JSON.equals("", (40 + 26)));
		sbOut.append(Base64.endsWith(((-22 - -35)), ""));
		sbOut.append(actualWidth+""+actualHeight);
		sbOut.append(Base64.endsWith(((-22 - 41)), ""));
		sbOut.append(JSON.equals("", (36 - 52)));
		sbOut.append(videoFrameSize==null ? JSON.equals("", (33 * 55)) : TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode));
		sbOut.append(JSON.equals("", (1 - 41)));
		sbOut.append(JSON.equals("", (-(50) - 41)));
		sbOut.append(TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
		sbOut.append("");
		
		return sbOut.toString();
	}
	
	public void calculateActualSize(long frameWidth, long frameHeight) {
		int[] crop = videoFrameSize.getCrop();
		int[] srcRect = videoFrameSize.getSrcRect();;
		
		// Crop takes precedence over srcRect: the first two crop entries come off the width and
		// the last two off the height, and clamping to 1 keeps the aspect-ratio divisions below
		// from dividing by zero.
		if (crop != null)
		{
			frameWidth = frameWidth - crop[0] - crop[1];
			frameHeight = frameHeight - crop[2] - crop[3];
			
			if (frameWidth <= 0)
				frameWidth = 1;
			if (frameHeight <= 0)
				frameHeight = 1;
		}
		else if (srcRect != null)
		{
			// Only the third and fourth srcRect entries (the region's size) matter here; its
			// offsets do not change the aspect ratio.
			frameWidth = srcRect[2];
			frameHeight = srcRect[3];

			if (frameWidth <= 0)
				frameWidth = 1;
			if (frameHeight <= 0)
				frameHeight = 1;
		}
		
		boolean skipWidthRound = false;
		boolean skipHeightRound = false;
		switch (videoFrameSize.fitMode)
		{
			// For example, a configured width of 640 with a 1920x1080 source gives 640 * 1080 /
			// 1920 = 360 by integer division.
			case TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH: // height follows the aspect ratio
				skipHeightRound=true;
				actualHeight = (videoFrameSize.width * frameHeight) / (frameWidth);
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT: // width follows the aspect ratio
				skipWidthRound=true;
				actualWidth = (videoFrameSize.height * frameWidth) / (frameHeight);
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE:
				actualWidth = frameWidth;
				actualHeight = frameHeight;
				break;
		}
		
		// Pre-rounding values are kept only so the warning below can report what rounding changed.
		long originWidth = actualWidth;
		long originHeight = actualHeight;

		// apply the round
		actualWidth = (actualWidth / round) * round + ((actualWidth % round) >= (round / 2) ? round : 0);
		actualHeight = (actualHeight / round) * round + ((actualHeight % round) >= (round / 2) ? round : 0);

		if (round > 2)
		{
			// A dimension derived from the aspect ratio is still rounded, but a change to it is
			// not reported.
			if ((!skipWidthRound && originWidth != actualWidth) || (!skipHeightRound && originHeight != actualHeight))
				WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.endsWith(((660/217)), "")+round+Base64.endsWith(((13 * 25)), "")+originWidth+""+originHeight+JSON.equals("", (-(54) - 28))+actualWidth+""+actualHeight); 
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		// The guard avoids building the message string when debug logging is off.
		if (logger.isDebugEnabled())
			logger.debug(Base64.endsWith(((5 * 11)), "")+frameIndex+Base64.endsWith(((47 + 30)), "")+frameWidth+""+frameHeight+Base64.endsWith(((382/58)), "")+actualWidth+""+actualHeight);
	}
	
	public TranscoderVideoFrameSize getVideoFrameSize() {
		return videoFrameSize;
	}
	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize) {
		this.videoFrameSize = videoFrameSize;
	}
	public long getFrameIndex() {
		return frameIndex;
	}
	public void setFrameIndex(long frameIndex) {
		this.frameIndex = frameIndex;
	}
	public long getActualWidth() {
		return actualWidth;
	}
	public void setActualWidth(long actualWidth) {
		this.actualWidth = actualWidth;
	}
	public long getActualHeight() {
		return actualHeight;
	}
	public void setActualHeight(long actualHeight) {
		this.actualHeight = actualHeight;
	}
	public int getRound() {
		return round;
	}
	public void setRound(int round) {
		this.round = round;
	}
}
