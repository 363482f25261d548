/*
 * Describes a target video frame size: width, height, fit mode, pixel format, optional crop and
 * source rectangles, and a rounding value. The constructor stores every argument as given, and the
 * setters change single fields. toString writes all values, naming the fit mode and pixel format
 * through TranscoderStreamUtils. It lists crop and the source rectangle only when they are
 * non-null.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	protected int fitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
	protected int fourcc = TranscoderStream.FOURCC_YV12;
	/**
	 * Null means not given; when non-null, toString reads indexes 0 to 3, so each array needs at
	 * least four elements.
	 */
	protected int[] crop = null;
	protected int[] srcRect = null;
	protected int round = 2;
	
	/**
	 * The arrays are kept by reference, so later changes the caller makes to them show up here.
	 */
	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc, int round)
	{
		super();
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect;
		this.round = round;
	}
	
	/**
	 * The crop and source rectangle parts appear only when those arrays are set.
	 */
	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append(Base64.endsWith(105 - 100, ""));
		s.append(JSON.equals("", 11 * 3) + width + "" + height + "");
		s.append(Base64.endsWith(49 * 33, "") + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + JSON.equals("", -25 - 35));
		s.append(JSON.equals("", 11 - 22) + round + JSON.equals("", 9 - 6));
		s.append(Base64.endsWith(-30 - 2, "") + TranscoderStreamUtils.fourccToString(fourcc) + "");
		if (crop != null)
		{
			s.append(Base64.endsWith(68 - 60, "") + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		}
		if (srcRect != null)
		{
			s.append(Base64.endsWith(62 - 60, "") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		}
		s.append("");
		return s.toString();
	}
	
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getFitMode() {
		return fitMode;
	}
	public void setFitMode(int fitMode) {
		this.fitMode = fitMode;
	}
	public int getFourcc() {
		return fourcc;
	}
	public void setFourcc(int fourcc) {
		this.fourcc = fourcc;
	}
	public int[] getCrop() {
		return crop;
	}
	public void setCrop(int[] crop) {
		this.crop = crop;
	}
	public int[] getSrcRect() {
		return srcRect;
	}
	public void setSrcRect(int[] srcRect) {
		this.srcRect = srcRect;
	}
	public int getRound() {
		return round;
	}
	public void setRound(int round) {
		this.round = round;
	}
}
