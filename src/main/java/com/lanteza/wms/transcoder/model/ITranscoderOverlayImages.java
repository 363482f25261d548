package com.lanteza.wms.transcoder.model;

public interface ITranscoderOverlayImages
{
	public void addOverlayImage(int overlayIndex, TranscoderVideoOverlayFrame overlayFrame);
}
