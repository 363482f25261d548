package com.lanteza.util;

/**
 * Names of the FLV audio and video codec ids
 */
public class MediaUtils
{
	public static String audioCodecTypeToString(int codecId)
	{
		return FLVUtils.audioCodecToString(codecId);
	}

	public static String videoCodecTypeToString(int codecId)
	{
		return FLVUtils.videoCodecToString(codecId);
	}
}
