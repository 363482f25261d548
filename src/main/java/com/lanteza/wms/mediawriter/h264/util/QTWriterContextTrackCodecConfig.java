/*
 * Holds the codec setup for one track of a QuickTime-style writer: raw H.264 and AAC configuration
 * bytes, plus the video size, audio rate, channel count and item count taken from them. The H.264
 * and AAC setters decode their bytes and copy the width/height or rate/channels into the plain
 * fields, while the MP3 and Speex methods fill the audio fields by inspecting a frame instead.
 * Later calls overwrite values set by earlier ones, so whichever setter or extractor runs last
 * wins. The item count follows either the data type list or the entries found in pre-formatted
 * bytes, depending on which was set last.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.speex.SpeexUtils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
	private byte[] h264CodecConfig = null;
	private byte[] aacCodecConfig = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;
	private byte[] bytes = null;

	/**
	 * Each added type raises itemCount to the list size, replacing the default of 1.
	 */
	private List<String> dataTypes = new ArrayList<String>();
	
	/**
	 * -1 means no video size is known yet; only a decoded H.264 config or the setters change it.
	 */
	private int videoHeight = -1;
	private int videoWidth = -1;

	/**
	 * Stays 0 until a config, frame or setter provides a rate, while the channel count starts at
	 * 2.
	 */
	private int audioSampleRate = 0;
	private int audioChannelCount = 2;
	
	private int itemCount = 1;
	
	public void addDataType(String dataType) {
		dataTypes.add(dataType);
		itemCount = dataTypes.size();
	}
	
	public List<String> getDataTypes() {
		// The caller gets a new list, so changes to it do not reach this object's list.
		List<String> dataTypesCopy = new ArrayList<String>();
		dataTypesCopy.addAll(dataTypes);
		return dataTypesCopy;
	}
	
	/**
	 * The pre-formatted bytes come only from setBytes; no codec setter touches them.
	 */
	public boolean isPreFormatted() {
		return bytes != null;
	}
	
	public byte[] getBytes() {
		return bytes;
	}
	
	// Counts the size-prefixed entries in the buffer
	private final int countEntries(byte[] bytes) {
		
		// Walks from offset 0, reading a 4-byte size at each entry and jumping by it. For 20 bytes
		// holding sizes 12 and 8, it counts at 0, jumps to 12, counts again, then stops because
		// 12+8 reaches the end, giving 2. A size of 0 or less stops the walk, and the last entry
		// is counted even if its size runs past the end.
		int count=0;
		int offset=0;
		
		while(offset+4<=bytes.length) {
			long size = BufferUtils.byteArrayToLong(bytes, offset, 4);
			if (size<=0)
				break;
			long next = offset + size;
			count++;
			if (next>=bytes.length)
				break;
			offset = (int)next;
		}
		
		return count;
	}
	
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
		// A null array leaves itemCount at its earlier value.
		if (bytes != null)
			itemCount = countEntries(bytes);
	}
	
	public H264CodecConfigInfo getH264CodecConfigInfo() {
		return h264CodecConfigInfo;
	}

	public void setH264CodecConfig(byte[] h264CodecConfig)
	{
		this.h264CodecConfig = h264CodecConfig;
		// A null config clears the decoded info but keeps the last width and height.
		if (h264CodecConfig != null)
			h264CodecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);
		else
			h264CodecConfigInfo = null;
		
		// If decoding fails, width and height keep their earlier values.
		if(h264CodecConfigInfo != null)
		{
			videoWidth = h264CodecConfigInfo.width;
			videoHeight = h264CodecConfigInfo.height;
			
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(JSON.equals("", -56-41) + h264CodecConfigInfo.toString()); 
		}
	}

	public void setAACCodecConfig(byte[] aacCodecConfig)
	{
		this.aacCodecConfig = aacCodecConfig;
		
		// Decoding starts at offset 0 of the given bytes; a null config clears the frame but not
		// the audio fields.
		if (aacCodecConfig != null)
			aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
		else
			aacFrame = null;
		
		if(aacFrame != null)
		{
			audioChannelCount = aacFrame.getChannels();
			audioSampleRate = aacFrame.getSampleRate();

			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(JSON.equals("", 113+95) + aacFrame.toString()); 
		}
	}
	
	public void extractAudioDataFromMP3Frame(byte[] buffer) {
		try {
			// The header is looked for from the start of the buffer; a sync result of 0 means no
			// header was found and the audio fields stay unchanged.
			MP3HeaderData mp3HeaderData = new MP3HeaderData();
			int sync = MP3BufferedDecoder.syncHeader((byte) 0, buffer, mp3HeaderData);
			if (sync != 0) {
				MP3BufferedDecoder.decodeHeader(sync, 0, mp3HeaderData);
				// MP3 header mode 3 is single channel, so it maps to 1 channel and every other
				// mode to 2.
				audioChannelCount = mp3HeaderData.h_mode == 3 ? 1 : 2;
				audioSampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.endsWith(-49-(-42), "") + audioChannelCount + JSON.equals("", 393/67) + audioSampleRate); 
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(JSON.equals("", 520/86) + e.toString());
			e.printStackTrace();
		}
	}

	public void extractAudioDataFromSpeexFrame(byte[] buffer) {
		try {
			// Only a packet that passes validation sets the audio fields, always to 1 channel at
			// 16000 Hz.
			if (SpeexUtils.validatePacket(buffer, 0, buffer.length)) {
				audioChannelCount = 1;
				audioSampleRate = 16000;
				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.endsWith(-48-12, "") + audioChannelCount + JSON.equals("", 3-(-10)) + audioSampleRate); 
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(Base64.endsWith(71+33, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] getH264CodecConfig() {
		return h264CodecConfig;
	}
	
	public byte[] getAACCodecConfig() {
		return aacCodecConfig;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}
}
