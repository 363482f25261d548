package com.lanteza.wms.transcoder.model;

/**
 * The settings handed to the native session's vodTranscodeFrames (no caller sets any yet)
 */
public class TranscoderNativeVODTranscoderSettings
{
}
