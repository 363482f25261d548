package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerCupertinoUtils
{
	private static final String KEYFILE_EXTENSION = ".key";

	public static long millisToSecondsDuration(long millis)
	{
		return (millis + 500) / 1000;
	}

	public static long millisToSecondsCeilDuration(long millis)
	{
		return (millis + 999) / 1000;
	}

	public static String streamModeToFileExtension(int streamMode)
	{
		switch(streamMode)
		{
			case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
				return LiveStreamPacketizerCupertino.STREAMMODE_MP3_FILEEXTENSION;
			case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
				return LiveStreamPacketizerCupertino.STREAMMODE_AAC_FILEEXTENSION;
			case LiveStreamPacketizerCupertino.STREAMMODE_AC3:
				return LiveStreamPacketizerCupertino.STREAMMODE_AC3_FILEEXTENSION;
		}
		return LiveStreamPacketizerCupertino.STREAMMODE_TS_FILEEXTENSION;
	}

	public static int chunkFilenameToStreamMode(String filename)
	{
		if (filename.endsWith(LiveStreamPacketizerCupertino.STREAMMODE_TS_FILEEXTENSION))
			return LiveStreamPacketizerCupertino.STREAMMODE_TS;
		if (filename.endsWith(LiveStreamPacketizerCupertino.STREAMMODE_MP3_FILEEXTENSION))
			return LiveStreamPacketizerCupertino.STREAMMODE_MP3;
		if (filename.endsWith(LiveStreamPacketizerCupertino.STREAMMODE_AAC_FILEEXTENSION))
			return LiveStreamPacketizerCupertino.STREAMMODE_AAC;
		if (filename.endsWith(LiveStreamPacketizerCupertino.STREAMMODE_AC3_FILEEXTENSION))
			return LiveStreamPacketizerCupertino.STREAMMODE_AC3;
		return LiveStreamPacketizerCupertino.STREAMMODE_TS;
	}

	// the chunk index is the last run of digits in the file name before its extension
	public static int chunkFilenameToIndex(String filename)
	{
		String name = filename.substring(filename.lastIndexOf('/') + 1);
		int end = name.lastIndexOf('.');
		if (end < 0)
			end = name.length();
		while (end > 0 && !Character.isDigit(name.charAt(end - 1)))
			end--;
		int start = end;
		while (start > 0 && Character.isDigit(name.charAt(start - 1)))
			start--;
		if (start == end || (end - start) > 9)
			return -1;
		return Integer.parseInt(name.substring(start, end));
	}

	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfo)
	{
		return codecInfo == null ? null : codecInfo.toCodecsStr();
	}

	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfo, int codecStringFormatId)
	{
		return codecInfoAudioToCodecsStr(codecInfo);
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfo, int codecStringFormatId)
	{
		return codecInfoVideoToCodecsStr(codecInfo, codecStringFormatId, false);
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfo, int codecStringFormatId, boolean forceH264BaselineProfile)
	{
		if (codecInfo == null)
			return null;

		if (forceH264BaselineProfile && codecInfo.getCodecId() == IVHost.CODEC_VIDEO_H264)
		{
			MediaCodecInfoVideo baselineInfo = new MediaCodecInfoVideo();
			baselineInfo.deepCopy(codecInfo);
			baselineInfo.setVideoProfile(66);
			codecInfo = baselineInfo;
		}
		return codecInfo.toCodecsStr();
	}

	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo codecInfo)
	{
		if (codecInfo == null || codecInfo.getDisplayWidth() <= 0 || codecInfo.getDisplayHeight() <= 0)
			return null;
		return codecInfo.getDisplayWidth() + "x" + codecInfo.getDisplayHeight();
	}

	// chunk encryptors (AES-128) encrypt the whole chunk as one stream
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, ICupertinoEncryptor encryptor)
	{
		List<LiveStreamingCupertinoBlock> blocks = chunk.getBlockList();
		List<LiveStreamingCupertinoBlock> encBlocks = new ArrayList<LiveStreamingCupertinoBlock>();
		int count = blocks.size();
		for(int i=0;i<count;i++)
		{
			LiveStreamingCupertinoBlock block = blocks.get(i);
			byte[] encBytes = encryptor.encryptChunk(block.getBuffer(), block.getOffset(), block.getLen(), i == count-1);
			if (encBytes != null && encBytes.length > 0)
				encBlocks.add(new LiveStreamingCupertinoBlock(encBytes, 0, encBytes.length));
		}
		chunk.setBlockList(encBlocks);
	}

	// AES-128 key and key URL from the stream's key file in the application's key folder
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		File keyFile = new File(appInstance.getStreamKeyPath() + "/" + streamName + KEYFILE_EXTENSION);
		if (!keyFile.exists())
			return null;

		Map<String, String> keys = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
		byte[] encKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(keys.get(CupertinoEncInfo.KEYPARAMPREFIX + "key"));
		String encUrl = keys.get(CupertinoEncInfo.KEYPARAMPREFIX + "url");
		if (encKeyBytes == null || encUrl == null)
			return null;

		return new CupertinoEncInfo(BufferUtils.encodeHexString(encKeyBytes), encKeyBytes, encUrl);
	}
}
