package com.lanteza.wms.mediareader.mp3;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

public class MP3StreamPosition implements IMediaReaderStreamPosition
{
}
