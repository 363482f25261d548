package com.lanteza.wms.transcoder.model;

public interface ITranscoderOverlayProvider
{
	public void addOverlay(int overlayIndex, TranscoderVideoOverlayFrame overlayFrame);
}
