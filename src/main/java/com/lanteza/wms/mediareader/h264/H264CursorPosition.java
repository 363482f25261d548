package com.lanteza.wms.mediareader.h264;

public class H264CursorPosition
{
	long videoSample = -1;
	long audioSample = -1;
	long dataSample = -1;
	boolean vAtEnd = false;
	boolean aAtEnd = false;
	boolean dAtEnd = false;
}
