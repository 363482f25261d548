package com.lanteza.wms.httpstreamer.model;

public interface IHTTPStreamerSessionNotify
{
	public void onHTTPStreamerSessionCreate(IHTTPStreamerSession httpSession);
	public void onHTTPStreamerSessionDestroy(IHTTPStreamerSession httpSession);
}
