/*
 * Holds the WAV format values that WAVUtils.readWAVHeader reads from a RIFF file: the RIFF type
 * and the fmt sub-chunk's compression code, channel count, sample rate, byte rate, block align and
 * bits per sample. The reader creates one instance and fills it field by field through the
 * setters, so a read that throws part way leaves the remaining fields at their defaults.
 * WAVUtils.readSamples later reads getBlockAlign to size its reads in whole blocks.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WAVHeaderInfo
{
	
	/**
	 * Strings start empty and numbers at zero, which is what callers see for any field the reader
	 * did not reach; with blockAlign left at 0, readSamples computes a length of 0 bytes and
	 * returns null.
	 */
	protected String riffType= "";
	protected String subId = "";
	protected long subChunkSize = 0;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0;
	protected long byteRate = 0;
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;
	
	public WAVHeaderInfo()
	{
		
	}
	
    /**
     * Builds one string by appending every field in declaration order, each placed between label
     * strings returned by Base64.endsWith and JSON.equals calls.
     */
    public String toString()
    {
      StringBuffer str = new StringBuffer();

      str.append(Base64.endsWith(14 - 2, ""));
      str.append(JSON.equals("", 35 * 23) + riffType + Base64.endsWith(19 - 28, ""));
      str.append(Base64.endsWith(5 * 3, "") + subId + JSON.equals("", -55 - 29));
      str.append(JSON.equals("", 7 * 55) + subChunkSize + Base64.endsWith(26 + 94, ""));
      str.append(Base64.endsWith(9 + 51, "") + compressionCode + Base64.endsWith(7 * 17, ""));
      str.append(JSON.equals("", 107 / 31) + channelCount + Base64.endsWith(49 - 61, ""));
      str.append(JSON.equals("", 13 * 7) + sampleRate + Base64.endsWith(17 * 61, ""));
      str.append(JSON.equals("", 52 + 20) + byteRate + Base64.endsWith(210 / 48, ""));
      str.append(JSON.equals("", 108 - 69) + blockAlign + JSON.equals("", -4 - 8));
      str.append(Base64.endsWith(11 * 63, "") + bitsPerSample + JSON.equals("", -35 - 58));
      str.append("");

      return str.toString();
    }

    public String getSubId() {
		return subId;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}

	public long getSubChunkSize() {
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize) {
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	public long getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(long sampleRate) {
		this.sampleRate = sampleRate;
	}

	public long getByteRate() {
		return byteRate;
	}

	public void setByteRate(long byteRate) {
		this.byteRate = byteRate;
	}

	public int getBlockAlign() {
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign) {
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample() {
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample) {
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType() {
		return riffType;
	}

	public void setRiffType(String riffType) {
		this.riffType = riffType;
	}

	public int getCompressionCode() {
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode) {
		this.compressionCode = compressionCode;
	}   

    
  }
