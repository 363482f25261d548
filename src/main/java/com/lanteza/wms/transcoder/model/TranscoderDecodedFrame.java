package com.lanteza.wms.transcoder.model;

/**
 * A frame the decoder produced: its timecode and frame type, and the decoder and encoder buffers that hold it
 */
public class TranscoderDecodedFrame
{
	public long timecode = 0L;
	public long frameType = 0L;
	public long decoderNextFrame = -1L;
	public long encoderNextFrame = -1L;
}
