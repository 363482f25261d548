package com.lanteza.wms.mediareader.webm;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

// reads Matroska/WebM track entries and hands their settings to the context's listener
public class WebMReaderParser
{
	private static long readUnsigned(byte[] value)
	{
		return BufferUtils.byteArrayToLong(value, 0, value.length);
	}

	private static double readFloat(byte[] value)
	{
		if (value.length == 4)
			return ByteBuffer.wrap(value).getFloat();
		if (value.length == 8)
			return ByteBuffer.wrap(value).getDouble();
		return 0.0;
	}

	// parses the elements from the current position; a Tracks element is entered, track entries are reported
	public static void parseTracks(WebMRandomAccessReaderBuffer buffer, WebMReaderContext ctx, int length)
	{
		long limit = Math.min(buffer.getFilePointer() + length, buffer.length());
		while (buffer.getFilePointer() < limit)
		{
			long elementStart = buffer.getFilePointer();
			long id = buffer.readVInt(true);
			long size = buffer.readVInt(false);
			if (id < 0 || size < 0)
				break;
			long dataEnd = Math.min(buffer.getFilePointer() + size, buffer.length());

			if (id == WebMConstants.MATROSKA_ID_TRACKS)
			{
				parseTracks(buffer, ctx, (int)(dataEnd - buffer.getFilePointer()));
				limit = Math.max(limit, dataEnd);
			}
			else if (id == WebMConstants.MATROSKA_ID_TRACKENTRY)
				parseTrackEntry(buffer, ctx, elementStart, dataEnd);

			buffer.seek(dataEnd);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer buffer, WebMReaderContext ctx, long entryStart, long entryEnd)
	{
		long trackNumber = 0;
		long trackUid = 0;
		long defaultDuration = 0;
		byte[] codec = null;
		String codecId = null;
		String codecName = null;
		byte[] codecPrivate = null;

		boolean isVideo = false;
		long width = 0;
		long height = 0;
		long[] displaySize = new long[2];
		double frameRate = 0.0;
		boolean interlaced = false;

		boolean isAudio = false;
		double samplingFrequency = 8000.0;
		double outputSamplingFrequency = 0.0;
		long channels = 1;
		long bitDepth = 0;

		while (buffer.getFilePointer() < entryEnd)
		{
			long id = buffer.readVInt(true);
			long size = buffer.readVInt(false);
			if (id < 0 || size < 0)
				break;
			long dataEnd = Math.min(buffer.getFilePointer() + size, entryEnd);

			if (id == WebMConstants.MATROSKA_ID_TRACKVIDEO || id == WebMConstants.MATROSKA_ID_TRACKAUDIO)
			{
				// settings of the track type are the children of this element
				isVideo |= id == WebMConstants.MATROSKA_ID_TRACKVIDEO;
				isAudio |= id == WebMConstants.MATROSKA_ID_TRACKAUDIO;
				continue;
			}

			byte[] value = buffer.readBytes((int)(dataEnd - buffer.getFilePointer()));
			if (id == WebMConstants.MATROSKA_ID_TRACKNUMBER)
				trackNumber = readUnsigned(value);
			else if (id == WebMConstants.MATROSKA_ID_TRACKUID)
				trackUid = readUnsigned(value);
			else if (id == WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION)
				defaultDuration = readUnsigned(value);
			else if (id == WebMConstants.MATROSKA_ID_CODECID)
			{
				codec = value;
				codecId = new String(value, StandardCharsets.UTF_8).trim();
			}
			else if (id == WebMConstants.MATROSKA_ID_CODECNAME)
				codecName = new String(value, StandardCharsets.UTF_8).trim();
			else if (id == WebMConstants.MATROSKA_ID_CODECPRIVATE)
				codecPrivate = value;
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH)
				width = readUnsigned(value);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT)
				height = readUnsigned(value);
			else if (id == WebMConstants.MATROSKA_ID_VIDEODISPLAYWIDTH)
				displaySize[0] = readUnsigned(value);
			else if (id == WebMConstants.MATROSKA_ID_VIDEODISPLAYHEIGHT)
				displaySize[1] = readUnsigned(value);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOFRAMERATE)
				frameRate = readFloat(value);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOFLAGINTERLACED)
				interlaced = readUnsigned(value) != 0;
			else if (id == WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ)
				samplingFrequency = readFloat(value);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOOUTSAMPLINGFREQ)
				outputSamplingFrequency = readFloat(value);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOCHANNELS)
				channels = readUnsigned(value);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOBITDEPTH)
				bitDepth = readUnsigned(value);
		}

		WebMReaderParserNotifyBase listener = ctx.getParserListener();
		if (listener == null)
			return;
		if (displaySize[0] <= 0 || displaySize[1] <= 0)
		{
			displaySize[0] = width;
			displaySize[1] = height;
		}
		if (isVideo)
			listener.onTrackVideo(trackNumber, entryStart, width, height, displaySize, frameRate, interlaced);
		if (isAudio)
			listener.onTrackAudio(samplingFrequency, outputSamplingFrequency > 0.0 ? outputSamplingFrequency : samplingFrequency, channels, bitDepth);
		listener.onTrack(trackNumber, trackUid, codec, defaultDuration, codecId, codecName, codecPrivate);
	}
}
