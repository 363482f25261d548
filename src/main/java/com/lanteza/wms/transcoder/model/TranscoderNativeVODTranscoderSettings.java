package com.lanteza.wms.transcoder.model;

/**
 * The settings handed to the native session's vodTranscodeFrames
 */
public class TranscoderNativeVODTranscoderSettings
{
}
