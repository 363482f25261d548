package com.lanteza.wms.httpstreamer.model;

public class MediaReaderH264Chunk
{
}
